/*
 * Builds a free-hand stroke as a path extended on each move and drawn in the action's color and
 * size.
 */
package com.calvivik.view.bean;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * A free-hand stroke following the finger.
 */
public class MyPath extends Action {
	private final Path path = new Path();

	public MyPath(float x, float y, int size, int color) {
		super(x, y, size, color);
		// Starting at the touch-down point lets the first lineTo draw from it.
		path.moveTo(x, y);
	}

	@Override
	public void move(float x, float y) {
		super.move(x, y);
		path.lineTo(x, y);
	}

	@Override
	public void draw(Canvas canvas) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(color);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(size);
		// Round caps and joins smooth the corners between the short segments that each move adds.
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
		canvas.drawPath(path, paint);
	}
}
