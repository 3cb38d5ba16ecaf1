package com.calvivik.view.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * File helpers of the upload screens: a file's bytes, the local path of a picked document and a
 * path's file name.
 */
public class FileUtils {

	public static byte[] file2byte(File file) {
		return com.calvivik.view.common.FileUtils.getFileBytes(file);
	}

	/**
	 * The file path of a picked document: a file: uri's path, the _data column of a content: uri,
	 * or else a copy of its content in the cache folder under its display name.
	 */
	public static String getPath(Context context, Uri uri) throws Exception {
		if (uri == null) {
			return null;
		}
		if ("file".equalsIgnoreCase(uri.getScheme()) || uri.getScheme() == null) {
			return uri.getPath();
		}
		String name = "upload";
		Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					int data = cursor.getColumnIndex("_data");
					if (data >= 0 && cursor.getString(data) != null) {
						return cursor.getString(data);
					}
					int display = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
					if (display >= 0 && cursor.getString(display) != null) {
						name = cursor.getString(display);
					}
				}
			} finally {
				cursor.close();
			}
		}
		File out = new File(context.getCacheDir(), getFileName(name));
		InputStream in = context.getContentResolver().openInputStream(uri);
		FileOutputStream os = null;
		try {
			os = new FileOutputStream(out);
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				os.write(buf, 0, n);
			}
		} finally {
			in.close();
			if (os != null) {
				os.close();
			}
		}
		return out.getAbsolutePath();
	}

	/** The part of a path after its last "/". */
	public static String getFileName(String path) {
		if (path == null) {
			return null;
		}
		return path.substring(path.lastIndexOf('/') + 1);
	}
}
