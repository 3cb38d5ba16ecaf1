/*
 * Custom view that draws one dot per page and marks the current page with full opacity. setCount
 * and setCurrIndex trigger a redraw, while setModle only stores the mode, which takes effect at
 * the next draw. Nothing is drawn when the count is zero or one.
 */
package com.calvivik.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.calvivik.pad.R;

public class PagerIndexView extends View {

	static public int Vertical_Modle = 0;
	static public int Horizontal_Modle = 1;

	private Paint paint = new Paint();
	private int count;
	private int currIndex;
	private int yoff = 40;
	private int modle = Vertical_Modle;
	private Context context;
	private int currColor;
	private int color;
	private int radius;

	public PagerIndexView(Context context,
			AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		currColor = context.getResources().getColor(R.color.white);
		color = context.getResources().getColor(R.color.grey6);
		paint.setColor(color);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setAntiAlias(true);
		radius=getResources().getDimensionPixelSize(R.dimen.pager_index);
	}

	@Override
	protected void onDraw(Canvas canvas) {

		if (count > 1) {
			if (modle == Vertical_Modle) {
				drawVertical(canvas);
			} else {
				drawHorizontal(canvas);
			}
		}
	}

	private void drawHorizontal(Canvas canvas) {
		try {

			int offset = 50;

			int y = getHeight() / 2;

			// Horizontal mode uses one fixed colour and marks the current dot only by alpha: 255
			// for the current dot, 102 for the rest.
			paint.setColor(Color.parseColor("#6c778a"));

			int center = getWidth() / 2;

			// Even counts shift the split point half a step right so the row stays centered. Width
			// 200, count 4: halfBegingX 125, the left loop puts indices 2,1,0 at 125,75,25 and the
			// right loop puts 3 at 175. Count 3: indices 1,0 at 100,50 and 2 at 150.
			int halfBegingX = (count % 2) == 0 ? center + (offset / 2) : center;

			int halfCount = count / 2;

			int addleft = 0;

			for (int i = halfCount; i >= 0; i--) {
				if (i == currIndex) {
					paint.setAlpha(255);
				} else {
					paint.setAlpha(102);
				}
				canvas.drawCircle(halfBegingX - (addleft * offset), y, radius, paint);
				addleft++;
			}
			int addright = 1;
			for (int i = halfCount + 1; i < count; i++) {
				if (i == currIndex) {
					paint.setAlpha(255);
				} else {
					paint.setAlpha(102);
				}
				canvas.drawCircle(halfBegingX + (addright * offset), y, radius, paint);
				addright++;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void drawVertical(Canvas canvas) {
		try {
			int x = getWidth() / 2;
			int y = getHeight() - 40;
			for (int i = count - 1; i >= 0; i--) {
				// The colour is reset on every pass because the current dot switches it to
				// currColor.
				paint.setColor(color);
				paint.setAlpha(153);
				if (i == currIndex) {
					paint.setColor(currColor);
					paint.setAlpha(255);
				}
				// The last index sits 40px above the bottom and each lower index is yoff higher.
				// Height 200, count 3: i=2 at 160, i=1 at 120, i=0 at 80, so page 0 is the topmost
				// dot.
				int yPoint = (y - ((count - i - 1) * yoff));
				canvas.drawCircle(x, yPoint, radius, paint);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	public void setModle(int modle) {
		this.modle = modle;
	}

	public void setCurrIndex(int currIndex) {
		this.currIndex = currIndex;
		invalidate();
	}

	public void setCount(int count) {
		this.count = count;
		invalidate();
	}


}
