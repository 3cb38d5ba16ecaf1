/*
 * Stand-in for the repackaged PullToRefreshWebView (com.stay.pull.lib, a source library that no
 * registry serves): a WebView that reloads its page when it is dragged down past a threshold while
 * already at its top.
 */
package com.stay.pull.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class PullToRefreshWebView extends WebView {

	private static final int PULL_DP = 80;

	private float mDownY = -1;

	public PullToRefreshWebView(Context context) {
		super(context);
	}

	public PullToRefreshWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = getScrollY() == 0 ? event.getY() : -1;
			break;
		case MotionEvent.ACTION_UP:
			if (mDownY >= 0 && getScrollY() == 0
					&& event.getY() - mDownY > PULL_DP * getResources().getDisplayMetrics().density) {
				reload();
			}
			mDownY = -1;
			break;
		case MotionEvent.ACTION_CANCEL:
			mDownY = -1;
			break;
		default:
			break;
		}
		return super.onTouchEvent(event);
	}
}
