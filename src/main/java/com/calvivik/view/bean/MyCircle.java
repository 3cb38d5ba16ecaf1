package com.calvivik.view.bean;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * A circle outline around the first touch point, through the finger.
 */
public class MyCircle extends Action {

	public MyCircle(float x, float y, int size, int color) {
		super(x, y, size, color);
	}

	@Override
	public void draw(Canvas canvas) {
		canvas.drawCircle(startX, startY, (float) Math.hypot(stopX - startX, stopY - startY), paint(Paint.Style.STROKE));
	}
}
