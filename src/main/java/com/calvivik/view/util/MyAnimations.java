package com.calvivik.view.util;

import android.content.Context;

/**
 * Distances of the fan-out buttons of the opinion pop-up, from the screen density.
 */
public class MyAnimations {

	private static int xOffset = 15;
	private static int yOffset = -13;

	/** Scales the button offsets to the density of context's screen. */
	public static void initOffset(Context context) {
		float density = context.getResources().getDisplayMetrics().density;
		xOffset = (int) (10.667 * density);
		yOffset = -(int) (8.667 * density);
	}
}
