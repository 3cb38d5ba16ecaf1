/*
 * A HorizontalScrollView that never intercepts touches carrying more than one pointer. Any
 * exception from the superclass's intercept step is printed and treated as "not intercepted", and
 * an IllegalArgumentException from touch handling is silently dropped.
 */
package com.calvivik.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class  NoMoreTouchHorizontialScrollView extends HorizontalScrollView {
	public NoMoreTouchHorizontialScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean intercepted = false;
		try {
			// With two or more pointers down, it returns false without asking super, so the
			// children get the gesture.
			if (ev.getPointerCount() > 1)
				return intercepted;
			intercepted = super.onInterceptTouchEvent(ev);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return intercepted;
	}

	/**
	 * Scrolling runs in super, and its result is returned. An IllegalArgumentException
	 * from super is dropped.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean res = false;
		try {
			res = super.onTouchEvent(ev);
		} catch (IllegalArgumentException e) {
		}
		return res;
	}
}
