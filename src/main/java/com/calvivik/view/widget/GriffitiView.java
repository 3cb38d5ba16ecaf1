/*
 * Free-drawing canvas. A down event starts a DrawPath whose Paint copies the current FingerMatrix
 * colour and width, moves extend it, and an up commits it to mPaintList. onDraw paints white, then
 * every committed stroke, then the stroke in progress. Each stroke keeps its own Paint, so a later
 * change to FingerMatrix affects only new strokes.
 */
package com.calvivik.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Whiteboard for free drawing with the FingerMatrix pen. The strokes of the shown page are in
 * mPaintList; the caller keeps the pages (up to three) in pageDatas under manyCurIndex.
 */
public class GriffitiView extends View {

	/** One stroke and the pen it was drawn with. */
	public static class DrawPath {
		public Path path;
		public Paint paint;
	}

	/**
	 * Kept pages keyed by index; within this class they are only cleared, by emptyAll.
	 */
	public Map<Integer, List<DrawPath>> pageDatas = new HashMap<Integer, List<DrawPath>>();
	public int manyCurIndex;
	public List<DrawPath> mPaintList = new ArrayList<DrawPath>();
	/**
	 * The stroke being drawn; null between an up and the next down.
	 */
	private DrawPath current;
	private float lastX;
	private float lastY;

	public GriffitiView(Context context) {
		super(context);
	}

	public GriffitiView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.WHITE);
		for (DrawPath drawPath : mPaintList) {
			canvas.drawPath(drawPath.path, drawPath.paint);
		}
		if (current != null) {
			canvas.drawPath(current.path, current.paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				current = new DrawPath();
				current.path = new Path();
				current.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
				current.paint.setStyle(Paint.Style.STROKE);
				current.paint.setStrokeJoin(Paint.Join.ROUND);
				current.paint.setStrokeCap(Paint.Cap.ROUND);
				current.paint.setColor(FingerMatrix.colorValue);
				current.paint.setStrokeWidth(FingerMatrix.penSizeValue);
				current.path.moveTo(x, y);
				// A tiny segment so that a tap with no move still draws a dot.
				current.path.lineTo(x + 0.1f, y);
				break;
			case MotionEvent.ACTION_MOVE:
				if (current != null) {
					// Midpoint smoothing: the previous point is the control point and the midpoint
					// is the end. For example, with a last point of (10, 0) and a current point of
					// (20, 10), the control is (10, 0) and the end is (15, 5).
					current.path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
				}
				break;
			case MotionEvent.ACTION_UP:
				if (current != null) {
					// Finishes the curve at the lift point, which the smoothing stops short of.
					current.path.lineTo(x, y);
					mPaintList.add(current);
					current = null;
				}
				break;
			default:
				break;
		}
		lastX = x;
		lastY = y;
		invalidate();
		return true;
	}

	public boolean isDrawEmpty() {
		return mPaintList.isEmpty();
	}

	/** Takes back the last stroke. */
	public void revocation() {
		if (!mPaintList.isEmpty()) {
			// Removes the most recently committed stroke; a stroke still being drawn is not
			// affected.
			mPaintList.remove(mPaintList.size() - 1);
			invalidate();
		}
	}

	/** Clears the page shown and all kept pages. */
	public void emptyAll() {
		mPaintList.clear();
		// The page lists are emptied in place, so any other holder of those lists sees them
		// cleared.
		for (List<DrawPath> page : pageDatas.values()) {
			if (page != null) {
				page.clear();
			}
		}
		invalidate();
	}

	public List<DrawPath> getmPaintList() {
		return mPaintList;
	}
}
