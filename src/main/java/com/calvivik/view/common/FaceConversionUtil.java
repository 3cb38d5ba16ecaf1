package com.calvivik.view.common;

import android.content.Context;
import android.text.SpannableString;

/**
 * Turns chat text into what the message list shows. The app ships no emoticon images, so the
 * text is shown as written.
 */
public class FaceConversionUtil {

	private static FaceConversionUtil instance;

	public static synchronized FaceConversionUtil getInstace() {
		if (instance == null) {
			instance = new FaceConversionUtil();
		}
		return instance;
	}

	/** The text of a message bubble. */
	public SpannableString getExpressionString(Context context, String text) {
		return new SpannableString(text == null ? "" : text);
	}

	/** The text of a message for the recent-chat list. */
	public StringBuffer getExpressionToString(String text) {
		return new StringBuffer(text == null ? "" : text);
	}
}
