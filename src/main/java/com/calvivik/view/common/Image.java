package com.calvivik.view.common;

import android.graphics.Bitmap;

/**
 * A picture being filtered: a working copy of its pixels (ARGB ints, row by row) and the bitmap
 * they are written back to by copyPixelsFromBuffer.
 */
public class Image {

	public Bitmap destImage;

	public final int width;

	public final int height;

	public final int[] colorArray;

	public Image(Bitmap source) {
		width = source.getWidth();
		height = source.getHeight();
		destImage = source.copy(Bitmap.Config.ARGB_8888, true);
		colorArray = new int[width * height];
		destImage.getPixels(colorArray, 0, width, 0, 0, width, height);
	}

	/** Writes the working pixels into destImage. */
	public void copyPixelsFromBuffer() {
		destImage.setPixels(colorArray, 0, width, 0, 0, width, height);
	}

	public Bitmap getImage() {
		return destImage;
	}

	static int clamp(int value) {
		return value < 0 ? 0 : (value > 255 ? 255 : value);
	}

	static int rgb(int alpha, int r, int g, int b) {
		return (alpha << 24) | (clamp(r) << 16) | (clamp(g) << 8) | clamp(b);
	}
}
