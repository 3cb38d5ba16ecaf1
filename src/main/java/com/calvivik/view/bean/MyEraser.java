/*
 * Builds an eraser stroke as a path that grows with each move and wipes the pixels under it when
 * drawn.
 */
package com.calvivik.view.bean;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

/**
 * A free-hand stroke that clears what was drawn under the finger on the overlay.
 */
public class MyEraser extends Action {
	private final Path path = new Path();

	public MyEraser(float x, float y, int size, int color) {
		super(x, y, size, color);
		// The path starts at the touch-down point so that the first move adds a segment from it.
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
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(size);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
		// CLEAR mode sets the covered pixels to transparent instead of painting them, so no color
		// is set.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		canvas.drawPath(path, paint);
	}
}
