package com.calvivik.view.bean;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * One drawing step on the annotation overlay: it starts at the first touch point, follows the
 * finger through move, and paints itself on a canvas.
 */
public abstract class Action {
	protected float startX;
	protected float startY;
	protected float stopX;
	protected float stopY;
	protected int size;
	protected int color;

	protected Action(float x, float y, int size, int color) {
		this.startX = x;
		this.startY = y;
		this.stopX = x;
		this.stopY = y;
		this.size = size;
		this.color = color;
	}

	public abstract void draw(Canvas canvas);

	public void move(float x, float y) {
		stopX = x;
		stopY = y;
	}

	/** A paint in this action's colour and size. */
	protected Paint paint(Paint.Style style) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(color);
		paint.setStyle(style);
		paint.setStrokeWidth(size);
		return paint;
	}
}
