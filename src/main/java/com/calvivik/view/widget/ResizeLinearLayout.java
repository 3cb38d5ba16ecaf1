/*
 * Forwards each size change the framework reports through onSizeChanged to one optional listener,
 * after the base layout has handled it. The listener gets the new and old width and height in
 * pixels.
 */
package com.calvivik.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * LinearLayout that reports its size changes (e.g. when the soft keyboard shows or hides).
 */
public class ResizeLinearLayout extends LinearLayout {

	private OnResizeListener onResizeListener;

	public ResizeLinearLayout(Context context) {
		super(context);
	}

	public ResizeLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public interface OnResizeListener {
		public void OnResize(int w, int h, int oldw, int oldh);
	}

	public void setOnResizeListener(OnResizeListener onResizeListener) {
		this.onResizeListener = onResizeListener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// With no listener set, size changes are simply absorbed; setting a listener replaces the
		// previous one.
		if (onResizeListener != null) {
			onResizeListener.OnResize(w, h, oldw, oldh);
		}
	}
}
