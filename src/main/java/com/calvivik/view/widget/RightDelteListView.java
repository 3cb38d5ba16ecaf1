/*
 * Lets one row at a time be scrolled left by up to rightViewWidth pixels, so a panel laid past its
 * right edge comes into view. onInterceptTouchEvent records the down point and takes the gesture
 * once it becomes a horizontal drag. onTouchEvent follows the finger and snaps the row open or
 * shut on release. layoutChildren scrolls every row except openRow back to zero.
 */
package com.calvivik.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * List whose rows hide a delete view of getRightViewWidth() pixels past their right edge.
 * Swiping a row to the left shows it, swiping back or tapping the row hides it again; one row
 * is open at a time.
 */
public class RightDelteListView extends ListView {

	private final int rightViewWidth;
	private final int slop;
	private View touchRow;
	private View openRow;
	private float downX;
	private float downY;
	private int startScroll;
	private boolean swiping;

	public RightDelteListView(Context context) {
		this(context, null);
	}

	public RightDelteListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// This is 80 dp in pixels; at density 2.0 the panel is 160 px wide.
		rightViewWidth = (int) (80 * context.getResources().getDisplayMetrics().density);
		slop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public int getRightViewWidth() {
		return rightViewWidth;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = ev.getX();
				downY = ev.getY();
				swiping = false;
				int position = pointToPosition((int) downX, (int) downY);
				touchRow = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
				startScroll = touchRow == null ? 0 : touchRow.getScrollX();
				// While a row is open, a touch on any other row only closes it; returning true
				// keeps the children from acting on that touch.
				if (openRow != null && openRow != touchRow) {
					openRow.scrollTo(0, 0);
					openRow = null;
					return true;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				// The drag must pass the touch slop and be more horizontal than vertical, so
				// vertical list scrolling still works.
				if (touchRow != null && Math.abs(ev.getX() - downX) > slop
						&& Math.abs(ev.getX() - downX) > Math.abs(ev.getY() - downY)) {
					swiping = true;
					return true;
				}
				break;
			default:
				break;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_MOVE:
				// The interception test is repeated here because, when no child takes the down,
				// later events come straight here without passing onInterceptTouchEvent.
				if (!swiping && touchRow != null && Math.abs(ev.getX() - downX) > slop
						&& Math.abs(ev.getX() - downX) > Math.abs(ev.getY() - downY)) {
					swiping = true;
				}
				if (swiping) {
					// Starting from startScroll lets an open row be dragged back: a row open at
					// 160 that the finger moves 50 px right ends at 110.
					int x = startScroll + (int) (downX - ev.getX());
					touchRow.scrollTo(Math.max(0, Math.min(x, rightViewWidth)), 0);
					return true;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (swiping) {
					swiping = false;
					// The row snaps at half its width: with 160 px, a release past 80 opens it,
					// otherwise it closes.
					boolean open = touchRow.getScrollX() > rightViewWidth / 2;
					touchRow.scrollTo(open ? rightViewWidth : 0, 0);
					openRow = open ? touchRow : null;
					return true;
				}
				// A tap on the open row left of its last rightViewWidth pixels closes it; taps
				// within those pixels are left to the list's normal handling.
				if (openRow != null && openRow == touchRow && downX < getWidth() - rightViewWidth) {
					openRow.scrollTo(0, 0);
					openRow = null;
					return true;
				}
				break;
			default:
				break;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	protected void layoutChildren() {
		super.layoutChildren();
		// Rows are recycled during layout, so a scrolled view reused for another item would show
		// that item already open.
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child != openRow && child.getScrollX() != 0) {
				child.scrollTo(0, 0);
			}
		}
	}
}
