/*
 * Draws a gray vertical line down the full height of a RelativeLayout, offset from the left by a
 * dimension resource.
 */
package com.calvivik.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.calvivik.pad.R;

public class RelativeLayoutWithLeftLine extends RelativeLayout {
    private int offset= 10;
	public RelativeLayoutWithLeftLine(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The dimension resource replaces the default of 10 px, so offset is always in pixels from
		// here on.
		offset = this.getResources().getDimensionPixelSize(R.dimen.map_left_offset);
	}


	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Paint paint = new Paint();
		paint.setColor(Color.parseColor("#808080"));
		paint.setAntiAlias(true);
		// Like any ViewGroup, this only runs if the layout has a background or
		// setWillNotDraw(false) was called.
		canvas.drawLine(offset, 0, offset,this.getHeight(),  paint);
	}
}
