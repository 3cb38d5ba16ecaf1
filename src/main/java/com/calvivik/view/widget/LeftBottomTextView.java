package com.calvivik.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

public class LeftBottomTextView extends TextView {

	private Paint paint = new Paint();
	private boolean hasBlue = false;
	public LeftBottomTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public boolean isHasBlue() {
		return hasBlue;
	}

	/**
	 * Does not invalidate, so the bar appears or goes away at the next redraw.
	 */
	public void setHasBlue(boolean hasBlue) {
		this.hasBlue = hasBlue;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		// 画最下面横线
		paint.setColor(Color.parseColor("#D3D3D3"));
		canvas.drawLine(0, getHeight() - 2, getWidth(), getHeight() - 2, paint);
		// 画左边蓝色竖线
		if (hasBlue) {
			paint.setColor(Color.parseColor("#017afd"));
			canvas.drawRect(0, 0, 8, getHeight(), paint);
		}
	}

}
