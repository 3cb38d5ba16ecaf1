/*
 * Stand-in for iFlytek MSC's com.iflytek.cloud.SpeechUtility (vendor speech SDK, not served by any
 * registry): the application's one-time set-up call. It keeps the given parameters; there is no
 * engine to start.
 */
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {

	private static SpeechUtility utility;

	private final String params;

	private SpeechUtility(String params) {
		this.params = params;
	}

	public static synchronized SpeechUtility createUtility(Context context, String params) {
		utility = new SpeechUtility(params);
		return utility;
	}

	public static synchronized SpeechUtility getUtility() {
		return utility;
	}

	public String getParameter(String key) {
		if (params == null) {
			return null;
		}
		for (String pair : params.split(",")) {
			int eq = pair.indexOf('=');
			if (eq > 0 && pair.substring(0, eq).trim().equals(key)) {
				return pair.substring(eq + 1).trim();
			}
		}
		return null;
	}
}
