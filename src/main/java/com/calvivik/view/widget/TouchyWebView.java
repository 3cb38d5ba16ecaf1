package com.calvivik.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;

/**
 * WebView that keeps the touches it gets: while it is touched, neither its parents nor the
 * layout given as parent (e.g. a pull-to-refresh container) take the gesture over.
 */
public class TouchyWebView extends WebView {

	public android.view.View parent;

	public TouchyWebView(Context context) {
		super(context);
	}

	public TouchyWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		ViewParent p = getParent();
		if (p != null) {
			p.requestDisallowInterceptTouchEvent(true);
		}
		if (parent instanceof ViewGroup) {
			((ViewGroup) parent).requestDisallowInterceptTouchEvent(true);
		}
		return super.onTouchEvent(event);
	}
}
