/*
 * Passes this class's fixed library name and resource path to Library, so callers can install and
 * load AesHmac without repeating them.
 */
package com.elnovex.utils.latest.encryption;

import android.content.Context;

import com.elnovex.utils.latest.Library;

public final class AesLibrary {
	
	private static final String LIBRARY_NAME = "AesHmac";
	private static final String RES_PATH = "/com/elnovex/utils/latest/encryption";

	public static void install(Context context) {
		Library.install(context, RES_PATH, LIBRARY_NAME, 1);
	}
	
	/**
	 * Only the name goes to Library.load, without the Context or resource path.
	 */
	public static void load() {
		Library.load(LIBRARY_NAME);
	}
}
