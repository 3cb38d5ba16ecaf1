/*
 * Reads and cleans up handwriting message bodies, which start with HAND_WRITE_TAG followed by
 * colon-separated file paths. deleteEnote checks the tag, gets the note and background paths from
 * getHandWriteInfo, and deletes each non-empty one through removeFile.
 */
package com.elnovex.utils;

import android.text.TextUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class HandwriteUtils {
	public static final String HAND_WRITE_TAG = "#hand&$write/";
	public static final String HAND_WRITE_DIVIDER = ":";
	public static final String HAND_WRITE_ENOTE_PATH = "enote_path";
	public static final String HAND_WRITE_ENOTE_BACKGROUND_PATH = "enote_background_path";

	public static boolean isHandWriteMms(String body) {
		return !TextUtils.isEmpty(body) && body.startsWith(HAND_WRITE_TAG);
	}
	
	/**
	 * Segment 0 of the split is the tag, so "#hand&$write/:a.png:b.png" yields note "a.png" and
	 * background "b.png". A missing path maps to null, further segments are ignored, and a path
	 * holding a colon is cut in two. body must be non-null.
	 */
	public static Map<String,String> getHandWriteInfo(String body) {
		Map<String,String> result = new HashMap<String, String>();
		String enotePath = null;
		String backgroudPath = null;
		String[] contents = body.split(HAND_WRITE_DIVIDER);
		if (contents != null && contents.length > 1) {
			final int length = contents.length;
			if (length == 2) {
				enotePath = contents[1];
			} else if (length > 2) {
				enotePath = contents[1];
				backgroudPath = contents[2];
			}
		}
		result.put( HAND_WRITE_ENOTE_PATH, enotePath);
		result.put(HAND_WRITE_ENOTE_BACKGROUND_PATH,backgroudPath);
		return result;
	}
	
	/**
	 * True only when the file existed and was deleted.
	 */
	public static boolean removeFile(String path){
		boolean result = false;
		if(!TextUtils.isEmpty(path)){
			File f = new File(path);
			if(f.exists()){
				result = f.delete();
			}
		}
		return result;
	}
	
	public static void deleteEnote(String body){
		if(HandwriteUtils.isHandWriteMms(body)){
			Map<String,String> info = HandwriteUtils.getHandWriteInfo(body);
			String enote = info.get(HandwriteUtils.HAND_WRITE_ENOTE_PATH);
			String background = info.get(HandwriteUtils.HAND_WRITE_ENOTE_BACKGROUND_PATH);
			if(!TextUtils.isEmpty(enote)){
				removeFile(enote);
			}
			if(!TextUtils.isEmpty(background)){
				removeFile(background);
			}
		}
	}
}
