package com.calvivik.view.AsynImage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.calvivik.pad.EMobileApplication;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;

/**
 * Fetches images over the application's HTTP client, so that images the server only hands to a
 * logged-in session load too.
 */
public class ApacheUtility {

	/**
	 * The image's bytes, or null when it can't be fetched.
	 */
	public static InputStream GetImageByUrl(String url) {
		try {
			HttpEntity entity = EMobileApplication.mClient.getHttpEntity(url);
			if (entity == null) {
				return null;
			}
			return new ByteArrayInputStream(EntityUtils.toByteArray(entity));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Downloads the image and decodes it; the caller stores it under filePath/fileName.
	 */
	public static Bitmap GetBitmapByUrl(String url, String filePath, String fileName) {
		InputStream is = GetImageByUrl(url);
		if (is == null) {
			return null;
		}
		return BitmapFactory.decodeStream(is);
	}

	/**
	 * Saves the image at url into the file at path.
	 */
	public static void DownLoadImgUrl(String url, String path) throws Exception {
		InputStream is = GetImageByUrl(url);
		if (is == null) {
			return;
		}
		File file = new File(path);
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		FileOutputStream fos = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[4096];
			int len;
			while ((len = is.read(buffer)) != -1) {
				fos.write(buffer, 0, len);
			}
		} finally {
			fos.close();
			is.close();
		}
	}
}
