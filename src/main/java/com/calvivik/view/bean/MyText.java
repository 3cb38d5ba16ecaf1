package com.calvivik.view.bean;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * A text typed by the user, drawn with its top left corner at the given point; moving it moves
 * the text.
 */
public class MyText extends Action {
	private final float fontSize;
	private final String text;

	public MyText(float x, float y, float fontSize, int color, String text) {
		super(x, y, (int) fontSize, color);
		this.fontSize = fontSize;
		this.text = text;
	}

	@Override
	public void draw(Canvas canvas) {
		if (text == null) {
			return;
		}
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(color);
		paint.setTextSize(fontSize);
		float y = stopY - paint.ascent();
		for (String line : text.split("\n")) {
			canvas.drawText(line, stopX, y, paint);
			y += paint.getFontSpacing();
		}
	}
}
