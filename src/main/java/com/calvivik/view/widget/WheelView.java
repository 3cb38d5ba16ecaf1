/*
 * The wheel's position is currentItem plus scrollingOffset, and scrollBy keeps them in step by
 * folding each whole item height of offset into currentItem, clamped to the adapter's range. A
 * drag calls scrollBy directly on each move. A fling runs the Scroller, and computeScroll feeds
 * its change per frame to scrollBy. Both end in justify, which snaps to the nearest item. onDraw
 * asks the adapter for the views around currentItem, each slot reusing its cached view, and draws
 * them shifted by the offset between two lines around the middle row.
 */
package com.calvivik.view.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.calvivik.pad.adapter.WheelViewAdapter;

/**
 * Vertical wheel that shows five items of its adapter around the current one. Dragging or
 * flinging turns it; when it stops, the item nearest the middle becomes the current item.
 */
public class WheelView extends LinearLayout {

	private static final int VISIBLE_ITEMS = 5;

	private WheelViewAdapter viewAdapter;
	private int currentItem;
	/** Offset of the wheel from the current item, in pixels; positive moves items down. */
	private int scrollingOffset;
	private int itemHeight;
	private float lastY;
	private VelocityTracker velocityTracker;
	private final Scroller scroller;
	private int lastScrollerY;
	private final Paint centerPaint = new Paint();
	/**
	 * One slot per drawn row: the five visible rows plus a partly shown one above and below; slot
	 * k holds the view of item currentItem + k - 3 and is handed back to the adapter for reuse.
	 */
	private final View[] cache = new View[VISIBLE_ITEMS + 2];

	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			// Only a redraw: the cached item height and currentItem are kept.
			invalidate();
		}
	};

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// LinearLayout skips onDraw when it has no background; without this the wheel paints
		// nothing.
		setWillNotDraw(false);
		scroller = new Scroller(context);
		centerPaint.setColor(Color.rgb(0x33, 0x99, 0xff));
		centerPaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
	}

	public void setViewAdapter(WheelViewAdapter viewAdapter) {
		if (this.viewAdapter != null) {
			this.viewAdapter.unregisterDataSetObserver(observer);
		}
		this.viewAdapter = viewAdapter;
		if (viewAdapter != null) {
			viewAdapter.registerDataSetObserver(observer);
		}
		// Dropping the height and the views makes the next measure or draw take both from the new
		// adapter.
		itemHeight = 0;
		for (int i = 0; i < cache.length; i++) {
			cache[i] = null;
		}
		requestLayout();
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int index) {
		if (viewAdapter == null || viewAdapter.getItemsCount() == 0) {
			return;
		}
		// E.g. index 12 with 10 items gives 9; the offset is reset so the item rests exactly in
		// the middle.
		currentItem = Math.max(0, Math.min(index, viewAdapter.getItemsCount() - 1));
		scrollingOffset = 0;
		invalidate();
	}

	private View itemView(int index, int slot, int width) {
		// Rows above item 0 or below the last item get the adapter's empty item. The view is
		// measured at the given width with free height and laid out at the origin; onDraw places
		// it by translating the canvas.
		View view = index >= 0 && index < viewAdapter.getItemsCount()
				? viewAdapter.getItem(index, cache[slot], this)
				: viewAdapter.getEmptyItem(cache[slot], this);
		if (view == null) {
			return null;
		}
		cache[slot] = view;
		view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		view.layout(0, 0, width, view.getMeasuredHeight());
		return view;
	}

	private int itemHeight() {
		// Measured once from item 0 in slot 0 and cached, with 40 px when that view is missing or
		// has no height. While the wheel has no width yet the value is returned but not cached, so
		// it is measured again at the real width.
		if (itemHeight == 0 && viewAdapter != null) {
			int width = getMeasuredWidth();
			View view = itemView(0, 0, Math.max(width, 1));
			int height = view == null || view.getMeasuredHeight() == 0 ? 40 : view.getMeasuredHeight();
			if (width == 0) {
				return height;
			}
			itemHeight = height;
		}
		return itemHeight == 0 ? 40 : itemHeight;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
			// Without an exact height the wheel asks for five rows, e.g. 5 * 48 = 240, cut to the
			// limit when the spec is AT_MOST.
			int h = itemHeight() * VISIBLE_ITEMS;
			if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
				h = Math.min(h, MeasureSpec.getSize(heightMeasureSpec));
			}
			setMeasuredDimension(getMeasuredWidth(), h);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (viewAdapter == null) {
			return;
		}
		int h = itemHeight();
		int center = getHeight() / 2;
		// half is 3, so rows -3 to +3 are drawn.
		int half = VISIBLE_ITEMS / 2 + 1;
		for (int i = -half; i <= half; i++) {
			View view = itemView(currentItem + i, i + half, getWidth());
			if (view == null) {
				continue;
			}
			canvas.save();
			// Top of row i is center - h/2 + i*h + offset: with height 240 and h 48, row 0 starts
			// at 96, row -1 at 48, and an offset of 10 moves every row down 10.
			canvas.translate(0, center - h / 2 + i * h + scrollingOffset);
			view.draw(canvas);
			canvas.restore();
		}
		canvas.drawLine(0, center - h / 2, getWidth(), center - h / 2, centerPaint);
		canvas.drawLine(0, center + h / 2, getWidth(), center + h / 2, centerPaint);
	}

	/** Turns the wheel by dy pixels, moving the current item as whole items pass the middle. */
	private void scrollBy(int dy) {
		int count = viewAdapter.getItemsCount();
		int h = itemHeight();
		scrollingOffset += dy;
		// Integer division truncates toward zero, so an item is passed only once the offset
		// reaches a full h either way. Trace with h 48, currentItem 5, offset 40 and dy 20: offset
		// 60, passed 1, target 4, offset left 12.
		int passed = scrollingOffset / h;
		int target = currentItem - passed;
		// Past either end the offset is held so that, after subtracting passed * h below, the
		// wheel overshoots the first or last item by at most half an item.
		if (target < 0) {
			passed = currentItem;
			target = 0;
			scrollingOffset = Math.min(scrollingOffset, passed * h + h / 2);
		} else if (target >= count) {
			passed = currentItem - count + 1;
			target = count - 1;
			scrollingOffset = Math.max(scrollingOffset, passed * h - h / 2);
		}
		scrollingOffset -= passed * h;
		currentItem = target;
		invalidate();
	}

	private void justify() {
		int h = itemHeight();
		// Past half an item the wheel moves on to the neighbour: scrollBy makes the offset exactly
		// one h, which folds in with no remainder, e.g. h 48, offset 30, scrollBy(18) gives 48 and
		// the item before. A smaller offset is simply dropped, snapping back.
		if (Math.abs(scrollingOffset) > h / 2) {
			scrollBy(scrollingOffset > 0 ? h - scrollingOffset : -h - scrollingOffset);
		}
		scrollingOffset = 0;
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The touch is consumed even when nothing happens, so it does not fall through to views
		// behind.
		if (!isEnabled() || viewAdapter == null || viewAdapter.getItemsCount() == 0) {
			return true;
		}
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// A touch stops a running fling so the wheel follows the finger from where it is.
				scroller.forceFinished(true);
				lastY = event.getY();
				if (getParent() != null) {
					// Keeps a scrolling parent from taking the vertical drag over.
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				// Each move turns the wheel by the finger's change in y since the last event; the
				// int cast drops fractions.
				scrollBy((int) (event.getY() - lastY));
				lastY = event.getY();
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Velocity in pixels per second; the tracker is recycled at each gesture's end and
				// a new one is obtained at the next touch.
				velocityTracker.computeCurrentVelocity(1000);
				int velocity = (int) velocityTracker.getYVelocity();
				velocityTracker.recycle();
				velocityTracker = null;
				if (Math.abs(velocity) > ViewConfiguration.get(getContext()).getScaledMinimumFlingVelocity()) {
					lastScrollerY = 0;
					// The fling starts at y 0 with wide bounds; only the change of y between
					// frames is used, measured against lastScrollerY, reset just above.
					scroller.fling(0, 0, 0, velocity, 0, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
					postInvalidateOnAnimation();
				} else {
					justify();
				}
				break;
			default:
				break;
		}
		return true;
	}

	@Override
	public void computeScroll() {
		// Each frame turns the wheel by the Scroller's step; when the fling has ended, justify
		// snaps to the nearest item.
		if (!scroller.isFinished() && scroller.computeScrollOffset()) {
			int y = scroller.getCurrY();
			scrollBy(y - lastScrollerY);
			lastScrollerY = y;
			if (scroller.isFinished()) {
				justify();
			} else {
				postInvalidateOnAnimation();
			}
		}
	}
}
