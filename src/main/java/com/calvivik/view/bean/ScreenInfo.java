package com.calvivik.view.bean;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * The size in pixels of the display an activity shows on, read once when made.
 */
public class ScreenInfo {
	private int widthPixels;
	private int heightPixels;

	public ScreenInfo(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		widthPixels = metrics.widthPixels;
		heightPixels = metrics.heightPixels;
	}

	public int getWidthPixels() {
		return widthPixels;
	}

	public void setWidthPixels(int widthPixels) {
		this.widthPixels = widthPixels;
	}

	public int getHeightPixels() {
		return heightPixels;
	}
}
