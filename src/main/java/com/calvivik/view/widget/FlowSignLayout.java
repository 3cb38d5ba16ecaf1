/*
 * A RelativeLayout that paints a vertical line the full height of the view, offset from the left
 * edge by a dimension resource and coloured from resources.
 */
package com.calvivik.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.calvivik.pad.R;

public class FlowSignLayout extends RelativeLayout{
	private Paint paint = new Paint();
	private int marginLeft;
	private int lineWith;

	public FlowSignLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(getResources().getColor(R.color.line_gre));
		marginLeft = getResources().getDimensionPixelSize(R.dimen.sign_left_margin);
		lineWith = getResources().getDimensionPixelSize(R.dimen.underlin2);
		// A ViewGroup skips onDraw unless told it draws; the line needs no background.
		setWillNotDraw(false);
	}
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		paint.setAntiAlias(true);
		// Spans x from marginLeft to marginLeft + lineWith; for example, a margin of 20px and a
		// width of 2px fill columns 20 and 21 from top to bottom. Children are drawn after onDraw,
		// so they cover the line where they overlap.
		Rect rect = new Rect(marginLeft, 0, marginLeft + lineWith, getHeight());
		canvas.drawRect(rect, paint);
	}

}
