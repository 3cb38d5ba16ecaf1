/*
 * Moves ink selections and text through the Android system clipboard. A node copy stores only the
 * Uri returned by ClipBoard.set, labelled with a custom MIME type plus the standard uri-list type,
 * and paste(Context, int) gives that Uri back. Text copies and paste(Context) use plain text. Each
 * paste reads only the first item of the primary clip and returns null when the description lacks
 * a matching MIME type.
 */
package com.elnovex.eink.util;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Rect;
import android.net.Uri;

import com.elnovex.eink.data.GraphicsNode;
import com.elnovex.eink.data.clip.ClipBoard;

public class ClipBoardUtils {
	public static void copy(Context context, GraphicsNode[] node, Rect selectionRect) {
		
		// Any exception, whether from ClipBoard.set or from the clipboard service, is printed and
		// swallowed, so the caller gets no signal that the copy failed.
		try { 
			Uri uri = ClipBoard.set(node, selectionRect);
	        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
	        ClipData.Item item = new ClipData.Item(uri);
	        String[] mimes = new String[]{"vnd.android.item/eben_clip", ClipDescription.MIMETYPE_TEXT_URILIST};
	        ClipData clipData = new ClipData("ink data", mimes, item);
	        clipboardManager.setPrimaryClip(clipData);
		} catch (Exception e) {
				e.printStackTrace();
		}
	}

	public static void copy(Context context, String copyStr) {
		ClipboardManager manager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		// A null string is ignored rather than stored as a clip.
		if (manager == null || copyStr == null) {
			return;
		}
		ClipData.Item  item = new ClipData.Item(copyStr);
		ClipData clipData = new ClipData(new ClipDescription("select_text", new String[]{ ClipDescription.MIMETYPE_TEXT_PLAIN} ),item);
		manager.setPrimaryClip(clipData);
	}
	
	public static String paste(Context context) {
		ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clipData = clipboardManager.getPrimaryClip();
		if (clipData != null && clipData.getItemCount() != 0) {
			ClipData.Item  item = clipData.getItemAt(0);
			ClipDescription  descrip = clipData.getDescription();
			// HTML clips also count, and getText returns their text form; an item without text
			// yields null.
			if (descrip != null && (descrip.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN) ||
					descrip.hasMimeType(ClipDescription.MIMETYPE_TEXT_HTML)) && item != null) {
				CharSequence charSequence = item.getText();
				if (charSequence != null) {
					return charSequence.toString();
				}
			}
		}
		return null;
	}

	public static Uri paste(Context context, int tag) {
		ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clipData = clipboardManager.getPrimaryClip();
		if (clipData != null && clipData.getItemCount() != 0) {
			ClipData.Item  item = clipData.getItemAt(0);
			ClipDescription  descrip = clipData.getDescription();
			// Either type is enough, so a uri-list clip from another app also returns its first
			// item's Uri, which is null if that item holds only text.
			if (descrip != null && (descrip.hasMimeType(ClipDescription.MIMETYPE_TEXT_URILIST) || descrip.hasMimeType("vnd.android.item/eben_clip"))
					&& item != null) {
				return item.getUri();
			} 
		}
		return null;
	}
	
	public static boolean isHasPasteContent(Context context) {
		ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clipData = clipboardManager.getPrimaryClip();
		if (clipData != null && clipData.getItemCount() != 0) {
			ClipDescription  descrip = clipData.getDescription();
			// Only text types count, so a node clip made by copy(Context, GraphicsNode[], Rect),
			// which carries the custom and uri-list types, reports false here.
			if (descrip != null && (descrip.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN) ||
					descrip.hasMimeType(ClipDescription.MIMETYPE_TEXT_HTML))){
				return true;
			}
		}
		return false;
	}
}
