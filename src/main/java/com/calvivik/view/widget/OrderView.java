package com.calvivik.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

/**
 * Calendar body that keeps the selected week in sight: when the month view (the stay view, six
 * rows) is scrolled so far that row currLine leaves the top, the listener is told to show the
 * fixed week bar and hide the month pager, and the reverse when it comes back.
 */
public class OrderView extends LinearLayout {

	/** Row of the month view that holds the selected day. */
	public static int currLine;
	private static final int ROWS = 6;

	private View stayView;
	private MyScroll scrollView;
	private StayViewListener stayViewListener;
	private Boolean stayShown;

	public OrderView(Context context) {
		super(context);
	}

	public OrderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public interface StayViewListener {
		public void onStayViewShow();

		public void onStayViewGone();

		public void onInnerViewShow();

		public void onInnerViewGone();
	}

	public void setStayView(View stayView, MyScroll scrollView, StayViewListener stayViewListener) {
		this.stayView = stayView;
		this.scrollView = scrollView;
		this.stayViewListener = stayViewListener;
		scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
			@Override
			public void onScrollChanged() {
				check();
			}
		});
	}

	private void check() {
		if (stayView == null || stayViewListener == null || stayView.getHeight() == 0) {
			return;
		}
		int rowHeight = stayView.getHeight() / ROWS;
		boolean show = scrollView.getScrollY() > stayView.getTop() + currLine * rowHeight;
		if (stayShown != null && stayShown.booleanValue() == show) {
			return;
		}
		stayShown = Boolean.valueOf(show);
		if (show) {
			stayViewListener.onStayViewShow();
			stayViewListener.onInnerViewGone();
		} else {
			stayViewListener.onStayViewGone();
			stayViewListener.onInnerViewShow();
		}
	}
}
