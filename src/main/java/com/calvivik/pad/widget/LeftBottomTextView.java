/*
 * A TextView that draws a divider line across its bottom and, while hasBlue is set, an 8-pixel bar
 * down its left edge.
 */
package com.calvivik.pad.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

public class LeftBottomTextView extends TextView {

	private Paint paint = new Paint();
	private boolean hasBlue = false;

	public boolean isHasBlue() {
		return hasBlue;
	}

	/**
	 * No invalidate here; the change shows on the next redraw.
	 */
	public void setHasBlue(boolean hasBlue) {
		this.hasBlue = hasBlue;
	}

	public LeftBottomTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		paint.setColor(Color.parseColor("#D3D3D3"));
		// Placed 2 pixels above the bottom so the line falls inside the view.
		canvas.drawLine(0, this.getHeight() - 2, this.getWidth(),
				this.getHeight() - 2, paint);
		
		if (hasBlue) {
			
			paint.setColor(Color.parseColor("#017afd"));
			// Drawn after the divider, so it covers the divider's left end.
			canvas.drawRect(0, 0, 8, this.getHeight(), paint);
		}
	}
}
