package com.megvii.livenesslib.util;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * The screen's size in pixels, read once by the face screen for sizing the camera preview.
 */
public class Screen {

	public static int mWidth;
	public static int mHeight;

	public static void initialize(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		mWidth = dm.widthPixels;
		mHeight = dm.heightPixels;
	}
}
