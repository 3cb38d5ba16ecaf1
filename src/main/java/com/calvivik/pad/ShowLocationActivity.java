/*
 * Shows a location page for one discussion inside a WebView. The window is narrowed to the screen
 * width minus the navigation menu and pinned to the right edge. The page address is derived from
 * the configured server address. Both the top-left button and a first Back press close the
 * activity.
 */
package com.calvivik.pad;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.calvivik.pad.widget.RemoteImageView;
import com.calvivik.view.base.BaseLoginedActivity;
import com.calvivik.view.util.AppClose;
import com.calvivik.view.util.Constants;

/**
 * 定位
 *
 */
public class ShowLocationActivity extends BaseLoginedActivity {
	public ShowLocationActivity locationActivity = null;
	private RemoteImageView logo;
	private TextView EMobileVersion;
	private Button ok;
	private String gps = "";
	private String discussid = "";
	private String url = "";

	@Override
	public boolean _onCreate(Bundle savedInstanceState) {
		AppClose.getInstance().Add(this);
		locationActivity = this;
		setContentView(R.layout.location_webview);
		// The discussion id is read before the base setup. If the extra is absent, string
		// concatenation appends the literal text "null" to the query.
		discussid = getIntent().getStringExtra("discussid");
		if (super._onCreate(savedInstanceState)) {
			WindowManager.LayoutParams p = getWindow().getAttributes();
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			// Example: with a 1280-pixel-wide display and a 200-pixel navigation menu, the window
			// becomes 1080 pixels wide and sits against the right edge.
			int width = dm.widthPixels - FrameActivity.navmenu.getWidth();
			p.width = width;
			p.gravity = Gravity.RIGHT;
			getWindow().setAttributes(p);
			WebView webView = (WebView) findViewById(R.id.location_webview);

			webView.setWebViewClient(new WebViewClient());
			webView.setEnabled(true);
			WebSettings webSettings = webView.getSettings();// 设置是否支持WebView多窗口
			webSettings.setSupportMultipleWindows(true);
			webSettings.setJavaScriptEnabled(true);// 设置是否支持JS
			webSettings.setLoadsImagesAutomatically(true);
			webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
			// 设置缩放
			webSettings.setBuiltInZoomControls(true);
			String s = Constants.serverAdd.substring(0, Constants.serverAdd
					.indexOf("client.do"));
			String url = s + "blog/showLocation.jsp?discussid=" + discussid;
			webView.loadUrl(url);
			ok = (Button) findViewById(R.id.btn_webview_top_leftBtn2);
			ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					finish();
				}
			});
			return true;
		} else
			return false;

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first Back event finishes the activity; repeated events from a held key and all
		// other keys get the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}


}
