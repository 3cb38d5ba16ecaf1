package com.calvivik.view.common;

import android.content.Context;

import java.io.File;

/**
 * Deletes the cached files of the application (internal and external cache folders) at logout.
 */
public class DataCleanManager {

	public static void cleanApplicationData(Context context) {
		deleteChildren(context.getCacheDir());
		deleteChildren(context.getExternalCacheDir());
	}

	private static void deleteChildren(File dir) {
		if (dir == null || !dir.isDirectory()) {
			return;
		}
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				deleteChildren(file);
			}
			file.delete();
		}
	}
}
