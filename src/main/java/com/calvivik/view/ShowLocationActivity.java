/*
 * Shows a discussion's location page in a WebView. The page address is the server address up to
 * "client.do" followed by "blog/showLocation.jsp?discussid=" and the id from the intent. The view
 * is set up only when the base _onCreate succeeds, and the top button or a first back press closes
 * the screen.
 */
package com.calvivik.view;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.calvivik.pad.R;
import com.calvivik.view.base.BaseActivity;
import com.calvivik.view.util.Constants;
import com.calvivik.view.widget.RemoteImageView;

public class ShowLocationActivity extends BaseActivity {
	private TextView ok;
	public ShowLocationActivity locationActivity = null;
	private TextView EMobileVersion;
	private String gps = "";
	private RemoteImageView logo;
    private String discussid="";
    private String url ="";
	
	@Override
	public boolean _onCreate(Bundle savedInstanceState) {
		boolean isSuccess = false;
		locationActivity = this;
		setContentView(R.layout.location_webview);
		// A missing extra leaves this null, and the URL then ends in "discussid=null".
		discussid = this.getIntent().getStringExtra("discussid");
		
		if (super._onCreate(savedInstanceState)) {
			WebView webView = (WebView)findViewById(R.id.location_webview);
			webView.setWebViewClient(new WebViewClient());
			webView.setEnabled(true);
			WebSettings webSettings = webView.getSettings();
			webSettings.setSupportMultipleWindows(true);
			webSettings.setJavaScriptEnabled(true);
			webSettings.setLoadsImagesAutomatically(true);
			// The page is fetched from the network on each load rather than from cache.
			webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
			// For example, ".../client.do" with discussid 42 becomes
			// ".../blog/showLocation.jsp?discussid=42".
			String serverUrl = Constants.serverAdd.substring(0, Constants.serverAdd
	                .indexOf("client.do"))
	                + "blog/showLocation.jsp?discussid=" + discussid;
			webView.loadUrl(serverUrl);
			ok = (TextView) findViewById(R.id.btn_webview_top_leftBtn2);
			ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					finish();
				}
			});
			

			isSuccess = true;
		}
		return isSuccess;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// Back closes the screen rather than stepping through WebView history. Auto-repeats of a
		// held key go to the base handler.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			finish();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
}
