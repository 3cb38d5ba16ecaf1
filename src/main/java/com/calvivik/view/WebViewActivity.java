package com.calvivik.view;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valberen.view.fragment.WebViewFragment;
import com.calvivik.pad.R;
import com.calvivik.view.base.BaseActivity;

/**
 * A full screen web page: the "url" extra (a path below the server root or a full address) is
 * shown with the session cookie, under the "title" extra. Back goes back in the page history
 * first.
 */
public class WebViewActivity extends BaseActivity {
	/** Path of the clip an audio recording made for the page; cleared by AudioRecordActivity. */
	public static String currentRecordPath;

	protected WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_view_page);
		String title = getIntent().getStringExtra("title");
		((TextView) findViewById(R.id.title)).setText(title == null ? "" : title);
		webView = (WebView) findViewById(R.id.web_view);
		WebViewFragment.setUpWebView(webView, (ProgressBar) findViewById(R.id.web_progress));
		findViewById(R.id.top_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		String url = getIntent().getStringExtra("url");
		if (url != null && url.length() > 0) {
			WebViewFragment.load(this, webView, url);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		webView.destroy();
		super.onDestroy();
	}
}
