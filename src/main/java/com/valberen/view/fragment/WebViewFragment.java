package com.valberen.view.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calvivik.pad.R;
import com.calvivik.pad.WorkCenterPadActivity;
import com.calvivik.view.base.BaseFragment;
import com.calvivik.view.util.Constants;
import com.calvivik.view.util.WebViewCookieManager;

/**
 * The pane for any module or link that has a url and no screen of its own: it shows the page in
 * a WebView with the session cookie set. The arguments are those of WorkCenterPadActivity's
 * addFragment ("url", "title", "moduleid", "fragmentLocation", "isFromApp").
 */
public class WebViewFragment extends BaseFragment {
	/** Path of the clip an audio recording made for the page; cleared by AudioRecordActivity. */
	public static String currentRecordPath;
	/** True when the page is a document (modules 2 and 3). */
	public boolean isDocDetail;

	private View view;
	private WebView webView;
	private TextView titleView;
	private boolean fromApp;
	private int fragmentLocation;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		view = inflater.inflate(R.layout.web_view_page, null);
		titleView = (TextView) view.findViewById(R.id.title);
		titleView.setText(title);
		webView = (WebView) view.findViewById(R.id.web_view);
		setUpWebView(webView, (ProgressBar) view.findViewById(R.id.web_progress));
		Bundle bundle = getArguments();
		String url = null;
		if (bundle != null) {
			url = bundle.getString("url");
			fromApp = bundle.getBoolean("isFromApp", false);
			fragmentLocation = bundle.getInt("fragmentLocation", R.id.right);
		}
		isDocDetail = "2".equals(moduleid) || "3".equals(moduleid);
		view.findViewById(R.id.top_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
		if (url != null && url.length() > 0) {
			loadUrl(url);
		}
		return view;
	}

	/** Shows url (a path below the server root, or a full address) with the session cookie. */
	public void loadUrl(String url) {
		load(getActivity(), webView, url);
	}

	public boolean isFromApp() {
		return fromApp;
	}

	private void close() {
		if (webView.canGoBack()) {
			webView.goBack();
		} else if (getActivity() instanceof WorkCenterPadActivity) {
			if (fragmentLocation == R.id.center) {
				((WorkCenterPadActivity) getActivity()).removeCenterFragMent(this);
			} else {
				((WorkCenterPadActivity) getActivity()).removeRightFragMent(this);
			}
		}
	}

	@Override
	public View leftMenuId() {
		return null;
	}

	@Override
	public void firstNotLoadedDestroy() {
	}

	@Override
	public void updateMenu() {
	}

	@Override
	public void onDestroy() {
		if (webView != null) {
			webView.destroy();
		}
		super.onDestroy();
	}

	/** A path that starts with "/" is taken below the server root (the address without "/client.do"). */
	public static String fullUrl(String url) {
		if (url != null && url.startsWith("/")) {
			return Constants.serverAdd.replace("/client.do", "") + url;
		}
		return url;
	}

	/** Scripts and storage on, links stay in the view, progress shown in the bar until the page is loaded. */
	@SuppressLint("SetJavaScriptEnabled")
	public static void setUpWebView(WebView webView, final ProgressBar progress) {
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setBuiltInZoomControls(true);
		settings.setDisplayZoomControls(false);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				WebViewCookieManager.setCookie(view.getContext(), url);
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				progress.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				progress.setVisibility(View.GONE);
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				progress.setProgress(newProgress);
			}
		});
	}

	/** Loads url into webView with the session cookie set for it. */
	public static void load(Context context, WebView webView, String url) {
		String fullUrl = fullUrl(url);
		WebViewCookieManager.setCookie(context, fullUrl);
		webView.loadUrl(fullUrl);
	}
}
