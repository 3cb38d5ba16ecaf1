/*
 * A ScrollView that leaves multi-pointer touches to its children and turns exceptions from the
 * base touch handling into a false result.
 */
package com.calvivik.pad.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class NoMoreTouchScrollView extends ScrollView {
	public NoMoreTouchScrollView(Context context, AttributeSet paramAttributeSet) {
		super(context, paramAttributeSet);
	}	
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean res = false;
		try {
			// Two or more pointers leave res false, so nothing is intercepted.
			if (ev.getPointerCount() <= 1) {
				res = super.onInterceptTouchEvent(ev);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return res;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean res = false;
		try {
			// An IllegalArgumentException from super is swallowed, and the event counts as not
			// handled.
			res = super.onTouchEvent(ev);
		} catch (IllegalArgumentException iae) {

		}
		return res;
	}
}
