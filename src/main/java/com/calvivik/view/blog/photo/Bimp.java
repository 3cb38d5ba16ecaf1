package com.calvivik.view.blog.photo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;

/**
 * The pictures picked for the post being written, keyed by file path in pick order, and the
 * sampling used to load them.
 */
public class Bimp {

	/** Longest side, in pixels, that revitionImageSize leaves a picture at or under. */
	private static final int MAX_SIDE = 1000;

	public static LinkedHashMap<String, Bitmap> selectedMap = new LinkedHashMap<String, Bitmap>();

	/**
	 * Loads the picture at path, halved as often as needed so neither side exceeds 1000 pixels.
	 */
	public static Bitmap revitionImageSize(String path) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		InputStream in = new BufferedInputStream(new FileInputStream(path));
		try {
			BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
		int sample = 1;
		while ((options.outWidth / sample) > MAX_SIDE || (options.outHeight / sample) > MAX_SIDE) {
			sample *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		in = new BufferedInputStream(new FileInputStream(path));
		try {
			return BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
	}

	public static void clearDatas() {
		selectedMap.clear();
	}

}
