package com.calvivik.view.util;

import android.content.Context;
import android.webkit.CookieManager;

import com.calvivik.pad.EMobileApplication;

import org.apache.http.cookie.Cookie;

import java.util.List;

/**
 * Hands the session cookies of the HTTP client to the WebViews, so that server pages open
 * logged in.
 */
public class WebViewCookieManager {

	/** Sets the cookies for the server address. */
	public static void setCookie(Context context) {
		setCookie(context, Constants.serverAdd);
	}

	/** Sets the cookies for url. */
	public static void setCookie(Context context, String url) {
		if (url == null || url.length() == 0 || EMobileApplication.mClient == null) {
			return;
		}
		List<Cookie> cookies = EMobileApplication.mClient.getCookieStore().getCookies();
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		for (Cookie cookie : cookies) {
			String value = cookie.getName() + "=" + cookie.getValue() + "; path="
					+ (cookie.getPath() == null ? "/" : cookie.getPath());
			cookieManager.setCookie(url, value);
		}
		cookieManager.flush();
	}
}
