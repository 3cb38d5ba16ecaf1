package com.calvivik.view.widget;

import android.graphics.Color;

/**
 * Pen settings shared by the handwriting views: colour and stroke width.
 */
public class FingerMatrix {

	public static int colorValue = Color.RED;
	public static int penSizeValue = 8;
}
