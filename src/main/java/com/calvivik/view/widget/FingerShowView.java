package com.calvivik.view.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows handwritten characters (one bitmap each) like text: left to right, wrapping to a new line
 * when a character does not fit, with a cursor after the last one. When the page is full,
 * cannotDraw is set. The caller keeps up to three pages in pageDatas under manyCurIndex.
 */
public class FingerShowView extends View {

	/** Whether the cursor is drawn (it is left out of saved images). */
	public static boolean isDrawCursor = true;
	private static final int LINE_HEIGHT = 80;

	public List<Bitmap> bitmaps = new ArrayList<Bitmap>();
	public Map<Integer, List<Bitmap>> pageDatas = new HashMap<Integer, List<Bitmap>>();
	public int manyCurIndex;
	/** Set while bitmaps is being swapped; nothing is drawn meanwhile. */
	public boolean stopDraw;
	/** Set when the pages were turned backwards. */
	public boolean isClickToBack;
	public boolean cannotDraw;
	private Bitmap cacheBitmap;
	private int xLocation;
	private int yLocation;
	private int lines;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public FingerShowView(Context context) {
		super(context);
	}

	public FingerShowView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Shows the given list, which stays shared with the caller. */
	public void setDataBitmaps(List<Bitmap> bitmaps) {
		this.bitmaps = bitmaps;
		invalidate();
	}

	/** Replaces the characters shown, e.g. from a saved instance state. */
	public void setBitmaps(ArrayList<Bitmap> list) {
		bitmaps.clear();
		if (list != null) {
			bitmaps.addAll(list);
		}
		invalidate();
	}

	/** Lays the characters out and draws them into the bitmap that getBitmap returns. */
	public void loop() {
		int width = Math.max(getWidth(), 1);
		int height = Math.max(getHeight(), LINE_HEIGHT);
		if (cacheBitmap == null || cacheBitmap.getWidth() != width || cacheBitmap.getHeight() != height) {
			cacheBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		}
		Canvas canvas = new Canvas(cacheBitmap);
		canvas.drawColor(Color.WHITE);
		int x = 0;
		int y = 0;
		int rowHeight = LINE_HEIGHT;
		lines = 1;
		cannotDraw = false;
		for (Bitmap b : new ArrayList<Bitmap>(bitmaps)) {
			if (x > 0 && x + b.getWidth() > width) {
				x = 0;
				y += rowHeight;
				rowHeight = LINE_HEIGHT;
				lines++;
			}
			if (y + Math.max(b.getHeight(), LINE_HEIGHT) > height) {
				cannotDraw = true;
				break;
			}
			canvas.drawBitmap(b, x, y, paint);
			x += b.getWidth();
			rowHeight = Math.max(rowHeight, b.getHeight());
		}
		if (x >= width && !cannotDraw) {
			x = 0;
			y += rowHeight;
			rowHeight = LINE_HEIGHT;
			lines++;
			cannotDraw = y + LINE_HEIGHT > height;
		}
		xLocation = x;
		yLocation = Math.min(y + rowHeight, height);
		if (isDrawCursor && !cannotDraw) {
			paint.setColor(Color.BLUE);
			paint.setStrokeWidth(3);
			canvas.drawLine(x + 2, y + 8, x + 2, y + LINE_HEIGHT - 8, paint);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (stopDraw || getWidth() == 0) {
			return;
		}
		loop();
		canvas.drawBitmap(cacheBitmap, 0, 0, null);
	}

	public Bitmap getBitmap() {
		return cacheBitmap;
	}

	public int getbitmapWidth() {
		return cacheBitmap == null ? getWidth() : cacheBitmap.getWidth();
	}

	/** Where the next character goes on its line. */
	public int getxLocation() {
		return xLocation;
	}

	/** Bottom of the written lines. */
	public int getyLocation() {
		return yLocation;
	}

	public int getLines() {
		return lines;
	}
}
