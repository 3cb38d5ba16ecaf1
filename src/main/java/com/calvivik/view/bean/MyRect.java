package com.calvivik.view.bean;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * A rectangle outline spanned by the first touch point and the finger.
 */
public class MyRect extends Action {

	public MyRect(float x, float y, int size, int color) {
		super(x, y, size, color);
	}

	@Override
	public void draw(Canvas canvas) {
		canvas.drawRect(Math.min(startX, stopX), Math.min(startY, stopY), Math.max(startX, stopX), Math.max(startY, stopY), paint(Paint.Style.STROKE));
	}
}
