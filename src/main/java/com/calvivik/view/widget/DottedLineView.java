package com.calvivik.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.calvivik.pad.R;

/**
 * Draws #d2d2d2 rectangles along the view. Each is doteWidth pixels wide and as tall as the view,
 * with a gap as wide before the next.
 */
public class DottedLineView extends View {

	// 点的宽度
	private int doteWidth;
	// 画笔
	private Paint paint;

	public DottedLineView(Context context, AttributeSet attrs) {
		super(context, attrs);
		doteWidth = context.getResources().getDimensionPixelSize(
				R.dimen.dotted_line_width);
		paint = new Paint();
		paint.setColor(Color.parseColor("#d2d2d2"));
		paint.setAntiAlias(true);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Turns on anti-aliasing and bitmap filtering for every draw on this canvas.
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
				Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		if (doteWidth <= 0) {
			return;
		}
		for (int i = 0; i < getWidth(); i += 2 * doteWidth) {
			int left = i;
			Rect rect = new Rect(left, 0, i + doteWidth, getHeight());
			canvas.drawRect(rect, paint);
		}
	}

}
