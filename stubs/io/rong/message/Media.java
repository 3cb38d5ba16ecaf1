// Part of the RongCloud IM SDK stand-in: moves a media file in and out of the base64 text a message carries.
package io.rong.message;

import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import io.rong.imkit.RongContext;

class Media {

	/** The file behind a file: uri as base64, or null. */
	static String read(Uri uri) {
		if (uri == null || uri.getPath() == null || (uri.getScheme() != null && !"file".equals(uri.getScheme())))
			return null;
		File file = new File(uri.getPath());
		if (!file.isFile())
			return null;
		try {
			InputStream in = new FileInputStream(file);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			in.close();
			return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** Writes base64 data to a cache file named after its content and returns its uri, or null. */
	static Uri write(String base64, String suffix) {
		if (base64 == null || base64.length() == 0 || RongContext.getInstance() == null)
			return null;
		try {
			byte[] data = Base64.decode(base64, Base64.DEFAULT);
			File dir = new File(RongContext.getInstance().getCacheDir(), "rong");
			dir.mkdirs();
			File file = new File(dir, Integer.toHexString(base64.hashCode()) + "_" + data.length + suffix);
			if (!file.exists()) {
				OutputStream out = new FileOutputStream(file);
				out.write(data);
				out.close();
			}
			return Uri.fromFile(file);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
