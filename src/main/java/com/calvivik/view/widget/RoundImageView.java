/*
 * Clips the image's normal drawing to a circle centred in the view, with the shorter side as its
 * diameter. The path is rebuilt on every draw, so a resized view gets a fresh circle.
 */
package com.calvivik.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that shows its picture cut to a circle, as used for head portraits.
 */
public class RoundImageView extends ImageView {

	private final Path clip = new Path();

	public RoundImageView(Context context) {
		super(context);
	}

	public RoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RoundImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth();
		int h = getHeight();
		// A zero-sized view draws nothing at all, not even the unclipped image.
		if (w == 0 || h == 0) {
			return;
		}
		clip.reset();
		clip.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(clip);
		// The save/restore pair stops the clip from affecting whatever the canvas draws after this
		// view.
		super.onDraw(canvas);
		canvas.restore();
	}
}
