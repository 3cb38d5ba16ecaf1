/*
 * A vertical ScrollView that never intercepts touches carrying more than one pointer. Any
 * exception from the superclass's intercept step is printed and treated as "not intercepted", and
 * an IllegalArgumentException from touch handling is silently dropped.
 */
package com.calvivik.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class  NoMoreTouchScrollView extends ScrollView {
	public NoMoreTouchScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

    @Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean intercepted = false;
		try {
			// Multi-finger events skip super and return false, leaving them to the children.
			if (ev.getPointerCount() > 1)
				return intercepted;
			intercepted = super.onInterceptTouchEvent(ev);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return intercepted;
	}

    /**
     * Delegates scrolling to super and reports what super reports. An
     * IllegalArgumentException is ignored.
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
