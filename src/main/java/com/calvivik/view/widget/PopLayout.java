/*
 * RelativeLayout whose draw paints only a filled triangle in pop_color. Because draw does not call
 * super.draw, neither the background nor any children are painted. Arrow position and height get
 * defaults from the view's size on the first draw, and setNorrowLeftPadding can set the position
 * beforehand.
 */
package com.calvivik.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.calvivik.pad.R;

public class PopLayout extends RelativeLayout {

	private Paint paint;
	private int offset = 0;
	private int norrowLeftPadding;
	private int arrowHeith = 0;
	private int centerHalfWidth = 0;

	public PopLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PopLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		offset = context.getResources().getDimensionPixelSize(
				R.dimen.pop_offset);
		centerHalfWidth = context.getResources().getDimensionPixelSize(
				R.dimen.center_half);

		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(getResources().getColor(R.color.pop_color));
		paint.setStrokeWidth(context.getResources().getDimensionPixelSize(
				R.dimen.pop_line_size));
	}

	@Override
	public void draw(Canvas canvas) {
		// Enables anti-aliasing and bitmap filtering for everything drawn on this canvas.
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
				Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

		// Zero means unset, so the apex defaults to the horizontal center. The value is measured
		// from the right edge, and once set it is not recomputed on later resizes.
		if (norrowLeftPadding == 0) {
			norrowLeftPadding = getWidth() / 2;
		}

		// Defaults to the full view height, and like the padding it is kept after the first draw.
		if (arrowHeith == 0) {
			arrowHeith = getHeight();
		}

		// Apex at (width - padding, offset), base corners half the center width to either side at
		// offset + arrow height. With width 100, height 20, offset 0 and half width 10, the points
		// are apex (50,0) and base (40,20) to (60,20).
		Path path = new Path();
		path.moveTo(getWidth() - norrowLeftPadding - centerHalfWidth, offset
				+ arrowHeith);
		path.lineTo(getWidth() - norrowLeftPadding, offset);
		path.lineTo(getWidth() - norrowLeftPadding + centerHalfWidth, offset
				+ arrowHeith);
		path.close();

		canvas.drawPath(path, paint);
	}

	/**
	 * Does not invalidate, so a new value shows only at the next redraw.
	 */
	public void setNorrowLeftPadding(int norrowLeftPadding) {
		this.norrowLeftPadding = norrowLeftPadding;
	}

}
