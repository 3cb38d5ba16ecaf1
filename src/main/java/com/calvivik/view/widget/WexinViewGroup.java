/*
 * Lays the children out side by side as a horizontal strip of slots, each as wide and tall as this
 * view, and shows one slot by scrolling this view's own content (scrollX) rather than moving the
 * children. snapToScreen clamps the index, records it in currentScreen and starts the Scroller.
 * computeScroll, which the framework calls while drawing after an invalidate, then steps scrollX
 * frame by frame until the Scroller finishes. onLayout reads currentScreen to put the same page
 * back in view after a size change.
 */
package com.calvivik.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Pages side by side, each as wide as this view; snapToScreen slides to one of them.
 */
public class WexinViewGroup extends ViewGroup {

	private final Scroller scroller;
	private int currentScreen;

	public WexinViewGroup(Context context) {
		this(context, null);
	}

	public WexinViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Every child is forced to exactly this view's measured size, whatever its own layout
		// params ask for.
		int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(width, height);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int left = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// A GONE child takes no slot, so the children after it shift one page to the left.
			if (child.getVisibility() != GONE) {
				child.layout(left, 0, left + width, b - t);
				left += width;
			}
		}
		// Only after a size change with no slide running: the scroll position is derived again
		// from currentScreen so the same page stays in view, e.g. screen 2 at width 480 gives
		// scrollX 960.
		if (changed && scroller.isFinished()) {
			scrollTo(currentScreen * width, 0);
		}
	}

	public void snapToScreen(int whichScreen) {
		// With no children, min(whichScreen, -1) and then max(0, ...) give 0.
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		currentScreen = whichScreen;
		int delta = whichScreen * getWidth() - getScrollX();
		// The slide lasts half the distance in milliseconds, e.g. from scrollX 0 to screen 1 at
		// width 720: delta 720, 360 ms; a zero delta gives a zero duration.
		scroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) / 2);
		invalidate();
	}

	@Override
	public void computeScroll() {
		// computeScrollOffset is true while the slide runs; each frame moves the content and asks
		// for another draw, which calls computeScroll again.
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();
		}
	}
}
