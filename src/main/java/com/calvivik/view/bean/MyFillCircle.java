package com.calvivik.view.bean;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * A filled circle around the first touch point, through the finger.
 */
public class MyFillCircle extends Action {

	public MyFillCircle(float x, float y, int size, int color) {
		super(x, y, size, color);
	}

	@Override
	public void draw(Canvas canvas) {
		canvas.drawCircle(startX, startY, (float) Math.hypot(stopX - startX, stopY - startY), paint(Paint.Style.FILL));
	}
}
