/*
 * A long press is timed by hand: ACTION_DOWN posts startDrag after the long-press timeout, and
 * moving beyond the touch slop or lifting first stops it. startDrag snapshots the row under the
 * press and hides it. From then on, onInterceptTouchEvent claims the gesture, onTouchEvent tracks
 * lastY, the target row and edge scrolling, and dispatchDraw paints the snapshot. layoutChildren
 * keeps the dragged row hidden as rows are laid out during scrolling, and stopDrag clears the
 * state and reports the move.
 */
package com.calvivik.view.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * List whose rows are sorted by dragging: a long press lifts a row, it follows the finger, and
 * lifting the finger reports drop(from, to) in adapter positions to the DropListener, which
 * moves the data.
 */
public class DragSortListView extends ListView {

	private DropListener dropListener;
	/**
	 * List positions that count headers; both are INVALID_POSITION when no drag is running.
	 */
	private int dragPosition = INVALID_POSITION;
	private int targetPosition = INVALID_POSITION;
	private Bitmap hoverBitmap;
	private float downY;
	private float lastY;
	private float offsetY;
	private boolean moved;
	/**
	 * Touch slop in pixels; it also sets the edge scroll step, which is twice the slop.
	 */
	private final int slop;
	private final Paint hoverPaint = new Paint();

	private final Runnable startDrag = new Runnable() {
		@Override
		public void run() {
			int position = pointToPosition(getWidth() / 2, (int) downY);
			// The child index is the position minus the first visible position, since only visible
			// rows exist as children.
			View row = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
			// A press that has already moved, that missed every row, or that landed on a header or
			// footer starts no drag.
			if (moved || row == null || position < getHeaderViewsCount()
					|| position >= getCount() - getFooterViewsCount()) {
				return;
			}
			dragPosition = position;
			targetPosition = position;
			if (row.getWidth() > 0 && row.getHeight() > 0) {
				hoverBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
				row.draw(new Canvas(hoverBitmap));
			}
			offsetY = downY - row.getTop();
			row.setVisibility(View.INVISIBLE);
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			invalidate();
		}
	};

	public DragSortListView(Context context) {
		this(context, null);
	}

	public DragSortListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		slop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public interface DropListener {
		public void drop(int from, int to);
	}

	public void setDropListener(DropListener dropListener) {
		this.dropListener = dropListener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downY = ev.getY();
			lastY = downY;
			moved = false;
			// Removing before posting leaves only one pending start, for the newest press.
			removeCallbacks(startDrag);
			postDelayed(startDrag, ViewConfiguration.getLongPressTimeout());
		} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(ev.getY() - downY) > slop) {
			moved = true;
		} else if (ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
			removeCallbacks(startDrag);
		}
		// Once a drag has started, every further event goes to onTouchEvent instead of to the
		// rows.
		return dragPosition != INVALID_POSITION || super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_MOVE:
				lastY = ev.getY();
				if (Math.abs(lastY - downY) > slop) {
					moved = true;
				}
				if (dragPosition != INVALID_POSITION) {
					int position = pointToPosition(getWidth() / 2, (int) lastY);
					if (position != INVALID_POSITION && position >= getHeaderViewsCount()
							&& position < getCount() - getFooterViewsCount()) {
						targetPosition = position;
					}
					// The top and bottom eighths of the list scroll by twice the slop on each
					// move; on an 800 px list, the finger above 100 px scrolls up and below 700 px
					// scrolls down.
					if (lastY < getHeight() / 8) {
						smoothScrollBy(-slop * 2, 0);
					} else if (lastY > getHeight() * 7 / 8) {
						smoothScrollBy(slop * 2, 0);
					}
					invalidate();
					return true;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				removeCallbacks(startDrag);
				if (dragPosition != INVALID_POSITION) {
					stopDrag(ev.getActionMasked() == MotionEvent.ACTION_UP);
					return true;
				}
				break;
			default:
				break;
		}
		return super.onTouchEvent(ev);
	}

	private void stopDrag(boolean drop) {
		// The header count is subtracted to give adapter positions; with one header, list
		// positions 3 and 5 give drop(2, 4).
		int from = dragPosition - getHeaderViewsCount();
		int to = targetPosition - getHeaderViewsCount();
		dragPosition = INVALID_POSITION;
		targetPosition = INVALID_POSITION;
		hoverBitmap = null;
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setVisibility(View.VISIBLE);
		}
		invalidate();
		// The listener is called after the rows are visible again; a cancel reports nothing.
		if (drop && dropListener != null) {
			dropListener.drop(from, to);
		}
	}

	@Override
	protected void layoutChildren() {
		super.layoutChildren();
		for (int i = 0; i < getChildCount(); i++) {
			// Child i is list position first visible plus i, and the child at the dragged position
			// stays hidden.
			getChildAt(i).setVisibility(getFirstVisiblePosition() + i == dragPosition ? View.INVISIBLE : View.VISIBLE);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (hoverBitmap != null) {
			hoverPaint.setAlpha(200);
			canvas.drawBitmap(hoverBitmap, 0, lastY - offsetY, hoverPaint);
		}
	}
}
