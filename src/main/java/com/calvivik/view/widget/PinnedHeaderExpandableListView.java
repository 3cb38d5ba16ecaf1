/*
 * Draws a group title pinned at the top of an expandable list. The header view is not a child of
 * the list: onMeasure and onLayout size and place it by hand, and dispatchDraw draws it over the
 * rows when headerVisible is set. configureHeaderView runs on every scroll and layout; it maps the
 * first visible row to its group and child and lets the adapter pick one of three states, where
 * pushed-up slides the header above the top. A touch that goes down on the header is taken over
 * entirely, and releasing it there collapses the pinned group.
 */
package com.calvivik.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * Expandable list whose top shows the title of the group being scrolled through; the next group's
 * row pushes it up. Tapping the pinned title collapses that group. The adapter says, through
 * HeaderAdapter, whether the title is gone, shown or being pushed up at a position.
 */
public class PinnedHeaderExpandableListView extends ExpandableListView implements AbsListView.OnScrollListener {

	/**
	 * Values that HeaderAdapter.getHeaderState returns.
	 */
	public static final int PINNED_HEADER_GONE = 0;
	public static final int PINNED_HEADER_VISIBLE = 1;
	public static final int PINNED_HEADER_PUSHED_UP = 2;

	public interface HeaderAdapter {
		public int getHeaderState(int groupPosition, int childPosition);

		public void configureHeader(View header, int groupPosition, int childPosition, int alpha);

		public void setGroupClickStatus(int groupPosition, int status);

		public int getGroupClickStatus(int groupPosition);
	}

	/**
	 * Measured, laid out and drawn by this view itself, never added as a child.
	 */
	private View headerView;
	private boolean headerVisible;
	private int headerWidth;
	private int headerHeight;
	private HeaderAdapter headerAdapter;
	/**
	 * Set on ACTION_DOWN when the touch starts on the visible header; the whole gesture is then
	 * handled by onTouchEvent.
	 */
	private boolean headerDown;

	public PinnedHeaderExpandableListView(Context context) {
		super(context);
		setOnScrollListener(this);
	}

	public PinnedHeaderExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnScrollListener(this);
	}

	public void setHeaderView(View view) {
		headerView = view;
		if (view != null) {
			view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
		requestLayout();
	}

	@Override
	public void setAdapter(ExpandableListAdapter adapter) {
		super.setAdapter(adapter);
		// An adapter that is not a HeaderAdapter leaves headerAdapter null, so no header is ever
		// shown.
		headerAdapter = adapter instanceof HeaderAdapter ? (HeaderAdapter) adapter : null;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (headerView != null) {
			// Uses the MATCH_PARENT and WRAP_CONTENT params given in setHeaderView.
			measureChild(headerView, widthMeasureSpec, heightMeasureSpec);
			headerWidth = headerView.getMeasuredWidth();
			headerHeight = headerView.getMeasuredHeight();
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (headerView != null) {
			headerView.layout(0, 0, headerWidth, headerHeight);
			configureHeaderView(getFirstVisiblePosition());
		}
	}

	private void configureHeaderView(int position) {
		if (headerView == null || headerAdapter == null || getExpandableListAdapter() == null
				|| getExpandableListAdapter().getGroupCount() == 0) {
			headerVisible = false;
			return;
		}
		// Turns the flat list position into a packed group and child; a position outside every
		// group gives a negative group.
		long packed = getExpandableListPosition(position);
		int groupPosition = ExpandableListView.getPackedPositionGroup(packed);
		int childPosition = ExpandableListView.getPackedPositionChild(packed);
		if (groupPosition < 0) {
			headerVisible = false;
			return;
		}
		switch (headerAdapter.getHeaderState(groupPosition, childPosition)) {
			case PINNED_HEADER_GONE:
				headerVisible = false;
				break;
			case PINNED_HEADER_VISIBLE:
				headerAdapter.configureHeader(headerView, groupPosition, childPosition, 255);
				// Lays the header out again only when it has moved, so repeated scroll callbacks
				// cost nothing.
				if (headerView.getTop() != 0) {
					headerView.layout(0, 0, headerWidth, headerHeight);
				}
				headerVisible = true;
				break;
			case PINNED_HEADER_PUSHED_UP:
				View first = getChildAt(0);
				// The first row's bottom marks where the next group's row begins: header height 60
				// and bottom 25 give y = -35, so the header spans -35..25 and touches that row.
				int bottom = first == null ? headerHeight : first.getBottom();
				int y = bottom < headerHeight ? bottom - headerHeight : 0;
				headerAdapter.configureHeader(headerView, groupPosition, childPosition, 255);
				if (headerView.getTop() != y) {
					headerView.layout(0, y, headerWidth, headerHeight + y);
				}
				headerVisible = true;
				break;
			default:
				break;
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (headerVisible) {
			drawChild(canvas, headerView, getDrawingTime());
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			headerDown = headerVisible && ev.getY() <= headerView.getBottom();
		}
		if (headerDown && ev.getAction() == MotionEvent.ACTION_DOWN) {
			// Intercepting the down keeps the row under the header from getting the touch.
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (headerDown) {
			// The collapse happens only if the finger is released over the header.
			if (ev.getAction() == MotionEvent.ACTION_UP && ev.getY() <= headerView.getBottom()) {
				int group = ExpandableListView.getPackedPositionGroup(getExpandableListPosition(getFirstVisiblePosition()));
				if (group >= 0 && isGroupExpanded(group)) {
					collapseGroup(group);
					// Status 0 is recorded for the collapsed group, and the list then scrolls to
					// its group row.
					headerAdapter.setGroupClickStatus(group, 0);
					setSelectedGroup(group);
				}
			}
			// Every event of the gesture is consumed, so the list neither scrolls nor clicks a
			// row.
			return true;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		configureHeaderView(firstVisibleItem);
		invalidate();
	}
}
