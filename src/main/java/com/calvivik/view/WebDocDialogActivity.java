package com.calvivik.view;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valberen.view.fragment.BaseDialogActivity;
import com.valberen.view.fragment.WebViewFragment;
import com.calvivik.pad.R;

/**
 * The network-disk document chooser of the chat's document button: the "url" extra is shown in
 * a centred dialog-sized web view with the session cookie.
 */
public class WebDocDialogActivity extends BaseDialogActivity {
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_view_page);
		((TextView) findViewById(R.id.title)).setText(R.string.document);
		webView = (WebView) findViewById(R.id.web_view);
		WebViewFragment.setUpWebView(webView, (ProgressBar) findViewById(R.id.web_progress));
		findViewById(R.id.top_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		WebViewFragment.load(this, webView, getIntent().getStringExtra("url"));
	}

	@Override
	protected void onDestroy() {
		webView.destroy();
		super.onDestroy();
	}
}
