/*
 * Adds row swiping to the pull-refresh, load-more list by routing touches through one
 * SwipeListViewTouchListener, which holds every swipe setting and the open-row state. The setters
 * here only store values on that listener. Interception, the view's own touch handling and layout
 * each hand events or re-placement to it. An adapter observer clears the open and chosen rows
 * whenever the data changes.
 */
package com.calvivik.view.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

/**
 * Pull-to-refresh, load-more list whose rows can be swiped open. A row's layout holds an
 * R.id.back view under an R.id.front view; see SwipeListViewTouchListener.
 */
public class SwipeListView extends PullRefreshAndBottomLoadListView {

	/**
	 * These values are used by setSwipeMode and returned by onChangeSwipeMode; NONE keeps a row
	 * from starting a swipe.
	 */
	public static final int SWIPE_MODE_NONE = 0;
	public static final int SWIPE_MODE_BOTH = 1;
	public static final int SWIPE_MODE_RIGHT = 2;
	public static final int SWIPE_MODE_LEFT = 3;

	/**
	 * These set what a row does when released past half its open distance on the given side.
	 */
	public static final int SWIPE_ACTION_REVEAL = 0;
	public static final int SWIPE_ACTION_DISMISS = 1;
	public static final int SWIPE_ACTION_CHOICE = 2;
	public static final int SWIPE_ACTION_NONE = 3;

	private SwipeListViewTouchListener touchListener;
	/**
	 * The adapter is kept so the observer can be unregistered from it when another adapter is set.
	 */
	private BaseAdapter observed;

	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			// Open and chosen rows are stored by position, which no longer matches after a data
			// change, so both are dropped.
			touchListener.reset();
			if (touchListener.swipeListViewListener != null) {
				touchListener.swipeListViewListener.onListChanged();
			}
		}
	};

	public SwipeListView(Context context) {
		super(context);
		touchListener = new SwipeListViewTouchListener(this);
	}

	public SwipeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchListener = new SwipeListViewTouchListener(this);
	}

	public SwipeListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		touchListener = new SwipeListViewTouchListener(this);
	}

	/** Gives a row its own left offset; a value of 0 or less keeps that row from swiping. */
	public interface OffSet {
		public int leftOffSet(int position);
	}

	@Override
	public void setAdapter(BaseAdapter adapter) {
		if (observed != null) {
			observed.unregisterDataSetObserver(observer);
		}
		super.setAdapter(adapter);
		observed = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		touchListener.reset();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		// Down and move events go to the listener first. When it claims one, the list intercepts,
		// so the rest of a drag on a row's front view comes to onTouchEvent instead of the child.
		if ((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) && touchListener.onTouch(this, ev)) {
			return true;
		}
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			// A row's view took this tap: the listener only drops its pending long press.
			MotionEvent cancel = MotionEvent.obtain(ev);
			// Only a copy is changed into a cancel; the original event still reaches
			// super.onInterceptTouchEvent unchanged, and the copy is recycled right after.
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			touchListener.onTouch(this, cancel);
			cancel.recycle();
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// DOWN is skipped here because the framework always runs onInterceptTouchEvent on a down,
		// so the listener has already seen it.
		if (ev.getActionMasked() != MotionEvent.ACTION_DOWN && touchListener.onTouch(this, ev)) {
			// Once the listener takes an event, the base list gets a cancel instead, so it drops
			// its own scroll or click tracking for this gesture.
			MotionEvent cancel = MotionEvent.obtain(ev);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			super.onTouchEvent(cancel);
			cancel.recycle();
			return true;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	protected void layoutChildren() {
		super.layoutChildren();
		// After rows are laid out, and possibly recycled for other positions, each visible front
		// view is moved back to its stored open or closed place.
		touchListener.placeRows();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		// The check on totalItemCount keeps an empty list from reporting. With firstVisibleItem 0
		// and 5 of 5 rows visible, both onFirstListItem and onLastListItem fire, and they fire
		// again on each scroll callback while that end stays in view.
		if (touchListener != null && touchListener.swipeListViewListener != null && totalItemCount > 0) {
			if (firstVisibleItem == 0) {
				touchListener.swipeListViewListener.onFirstListItem();
			}
			if (firstVisibleItem + visibleItemCount >= totalItemCount) {
				touchListener.swipeListViewListener.onLastListItem();
			}
		}
	}

	public void closeOpenedItems() {
		touchListener.closeOpenedItems();
	}

	public void setSwipeListViewListener(SwipeListViewListener swipeListViewListener) {
		touchListener.swipeListViewListener = swipeListViewListener;
	}

	public void setLongPressedListener(SwipeListViewTouchListener.LongPressedListener longPressedListener) {
		touchListener.longPressedListener = longPressedListener;
	}

	public void setOffSet(OffSet offSet) {
		touchListener.offSet = offSet;
	}

	public void setSwipeMode(int swipeMode) {
		touchListener.swipeMode = swipeMode;
	}

	public void setSwipeActionLeft(int swipeActionLeft) {
		touchListener.swipeActionLeft = swipeActionLeft;
	}

	public void setSwipeActionRight(int swipeActionRight) {
		touchListener.swipeActionRight = swipeActionRight;
	}

	/** Width of the front view that stays in sight when a row is open to the left. */
	public void setOffsetLeft(float offsetLeft) {
		touchListener.offsetLeft = offsetLeft;
	}

	/** Left offset for rows whose back view shows a single action. */
	public void setOffsetLeft2(float offsetLeft2) {
		touchListener.offsetLeft2 = offsetLeft2;
	}

	public void setOffsetRight(float offsetRight) {
		touchListener.offsetRight = offsetRight;
	}

	public void setAnimationTime(long animationTime) {
		// An animation time of zero or less falls back to 200 ms.
		touchListener.animationTime = animationTime > 0 ? animationTime : 200;
	}

	public void setSwipeOpenOnLongPress(boolean swipeOpenOnLongPress) {
		touchListener.swipeOpenOnLongPress = swipeOpenOnLongPress;
	}
}
