/*
 * Calendar day cell that layers extra drawing around its text. A today image and a filled green
 * selection circle go under the text, and a small schedule dot goes over it near the bottom. The
 * flags chosen through the setters decide what is drawn. Size values are static, taken from the
 * first cell drawn at a non-zero size and shared by every cell afterwards, so all cells draw at
 * that cell's dimensions.
 */
package com.calvivik.view.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.CheckedTextView;

import com.calvivik.pad.R;

public class CalCheckedTextView extends CheckedTextView {
	
	private Bitmap bitmap;
	private boolean isCheckedCell;
	private boolean hasSchedule = false;
	private boolean isToday = false;
	/**
	 * Dot radius in pixels, read from resources by the first instance constructed and then shared
	 * by all instances.
	 */
	private static int cicleSize;
	/**
	 * Cached on the first draw that sees a non-zero size. A draw at zero size leaves it 0, so the
	 * next draw tries again.
	 */
	private static int height;
	private static int width;
	/**
	 * Square with sides equal to the cell height, centred horizontally, used for the today image.
	 * It is built once per instance; for example, width 80 and height 60 give left 10 and right
	 * 70.
	 */
	private Rect rect;
	
	public CalCheckedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (cicleSize == 0) {
			cicleSize = context.getResources().getDimensionPixelSize(R.dimen.schedual_cicle);
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// This turns on anti-aliasing and bitmap filtering for everything drawn on this canvas,
		// including the text drawn by super.
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		if (height == 0) {
			height = getHeight();
		}
		if (width == 0) {
			width = getWidth();
		}
		if (rect == null) {
			rect = new Rect(width / 2 - height / 2, 0, width / 2 + height / 2 , height);
		}
		// The order sets the layering: the image and the selection circle sit under the text, and
		// the schedule dot sits over it.
		drawToday(canvas);
		drawChecked(canvas);
		super.onDraw(canvas);
		drawSchedule(canvas);
	}
	
	private void drawToday(Canvas canvas) {
		if (isToday) {
			// The bitmap is decoded lazily while the cell is today and recycled as soon as it is
			// not, so only today cells hold it.
			if (bitmap == null) {
				bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.cal_tody);
			}
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			canvas.drawBitmap(bitmap, null, rect, paint); 
		} else {
			if (bitmap != null) {
				bitmap.recycle();
				bitmap = null;
			}
		}
		
	}
	
	private void drawSchedule(Canvas canvas) {
		if (hasSchedule) {
			Paint paint = getDrawPaint("#45c2a0");
			// On a selected cell the dot turns white so it stands out against the green selection
			// circle.
			if (isCheckedCell) {
				paint.setColor(Color.parseColor("#ffffff"));
			}
			int half_width = width / 2 ;
			// The dot centre sits three radii above the bottom. For example, height 60 and radius
			// 4 put the centre at 48, so the dot spans 44 to 52.
			int point_height = height - cicleSize * 3;
			canvas.drawCircle(half_width, point_height, cicleSize, paint);
		}
	}

	private void drawChecked(Canvas canvas) {
		if (isCheckedCell) {
			int half_height = height / 2;
			int half_width = width / 2;
			// A radius of half the height makes the circle touch both the top and the bottom of
			// the cell.
			canvas.drawCircle(half_width, half_height, half_height, getDrawPaint("#45c2a0"));
		}
	}
	
	private Paint getDrawPaint(String color) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.parseColor(color));
		return paint;
	}
	
	public boolean isCheckedCell() {
		return isCheckedCell;
	}
	public void setCheckedCell(boolean isCheckedCell) {
		this.isCheckedCell = isCheckedCell;
		invalidate();
	}
	
	public boolean isHasSchedule() {
		return hasSchedule;
	}

	/**
	 * Unlike the other setters this one does not invalidate, so the new value shows only on the
	 * next redraw.
	 */
	public void setHasSchedule(boolean hasSchedule) {
		this.hasSchedule = hasSchedule;
	}

	public boolean isToday() {
		return isToday;
	}

	public void setToday(boolean isToday) {
		this.isToday = isToday;
		invalidate();
	}


}
