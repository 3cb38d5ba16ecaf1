package com.calvivik.view.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager placed in a list header: while it is dragged sideways, the list does not take the
 * gesture over.
 */
public class ViewPagerForListView extends ViewPager {

	private float downX;
	private float downY;

	public ViewPagerForListView(Context context) {
		super(context);
	}

	public ViewPagerForListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = ev.getX();
				downY = ev.getY();
				getParent().requestDisallowInterceptTouchEvent(true);
				break;
			case MotionEvent.ACTION_MOVE:
				// A mostly vertical drag is left to the list.
				getParent().requestDisallowInterceptTouchEvent(
						Math.abs(ev.getX() - downX) >= Math.abs(ev.getY() - downY));
				break;
			default:
				break;
		}
		return super.dispatchTouchEvent(ev);
	}
}
