package com.calvivik.view.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.calvivik.pad.EMobileApplication;
import com.calvivik.view.bean.ScreenInfo;

/**
 * Decodes pictures at a reduced size for lists, thumbnails and backgrounds.
 */
public class ImageUtils {

	/** The bounds of the image in data, with nothing decoded yet. */
	public static BitmapFactory.Options decodeSample(byte[] data) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		return options;
	}

	/** Decodes data with the largest power-of-two reduction that still covers reqWidth x reqHeight. */
	public static Bitmap decodeSampledBitmapFromByteArray(byte[] data, BitmapFactory.Options options, int reqWidth,
			int reqHeight) {
		options.inSampleSize = sampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}

	private static int sampleSize(int width, int height, int reqWidth, int reqHeight) {
		int sample = 1;
		if (reqWidth <= 0 || reqHeight <= 0) {
			return sample;
		}
		while (width / (sample * 2) >= reqWidth && height / (sample * 2) >= reqHeight) {
			sample *= 2;
		}
		return sample;
	}

	/** Decodes data at 1/sampleSize of its size; null when there are none. */
	public static Bitmap getBitmap(byte[] data, int sampleSize) {
		if (data == null || data.length == 0) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = Math.max(sampleSize, 1);
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}

	/** The PNG bytes of a drawable. */
	public static byte[] getBytes(Drawable drawable) {
		return ImageUtil.getBytes(ImageUtil.getBitmap(drawable));
	}

	public static Drawable getDrawable(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		return new BitmapDrawable(EMobileApplication.mApplication.getResources(), bitmap);
	}

	/** The picture at path, null when it cannot be read. */
	public static Bitmap getBitmapByPath(String path) {
		return BitmapFactory.decodeFile(path);
	}

	/** A chat thumbnail of the picture at path, about a quarter of the screen wide. */
	public static Drawable getThumbNailDrawable(ScreenInfo screenInfo, String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0) {
			return null;
		}
		int width = screenInfo.getWidthPixels() / 4;
		options.inSampleSize = sampleSize(options.outWidth, options.outHeight, width,
				width * options.outHeight / options.outWidth);
		options.inJustDecodeBounds = false;
		return getDrawable(BitmapFactory.decodeFile(path, options));
	}
}
