package com.calvivik.view.bean;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * A straight line from the first touch point to the finger.
 */
public class MyLine extends Action {

	public MyLine(float x, float y, int size, int color) {
		super(x, y, size, color);
	}

	@Override
	public void draw(Canvas canvas) {
		canvas.drawLine(startX, startY, stopX, stopY, paint(Paint.Style.STROKE));
	}
}
