/*
 * Replaces the primary clip with text as a plain-text clip labelled "text", through the clipboard
 * service of the given context.
 */
package com.calvivik.view.common;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/**
 * Puts text on the clipboard.
 */
public class CopyOrPaste {

	public static void copy(String text, Context context) {
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
	}
}
