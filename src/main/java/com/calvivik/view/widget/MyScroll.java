package com.calvivik.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

/**
 * Calendar scroll view. It remembers where the last touch went down (getTouchY) and, once it is
 * scrolled to its end, leaves touches on the child view given to setTouchToChildView (the list
 * under the month) to that child. offHigh is the height above this view on the screen.
 */
public class MyScroll extends ScrollView {

	private float touchY;
	private View touchToChildView;
	private int offHigh;

	public MyScroll(Context context) {
		super(context);
	}

	public MyScroll(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public float getTouchY() {
		return touchY;
	}

	public void setTouchToChildView(View touchToChildView) {
		this.touchToChildView = touchToChildView;
	}

	public void setOffHigh(int offHigh) {
		this.offHigh = offHigh;
	}

	/** True when the touch is on the child view and this view can scroll no further down. */
	private boolean touchOnChild(MotionEvent ev) {
		if (touchToChildView == null || canScrollVertically(1)) {
			return false;
		}
		float y = ev.getRawY() - offHigh + getScrollY();
		int top = 0;
		for (View v = touchToChildView; v != null && v != this; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
			top += v.getTop();
		}
		return y >= top && y <= top + touchToChildView.getHeight();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			touchY = ev.getY();
		}
		if (touchOnChild(ev)) {
			return false;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			touchY = ev.getY();
		}
		return super.onTouchEvent(ev);
	}
}
