/*
 * Open and closed differ only in child visibility: every child is VISIBLE while opened and GONE
 * otherwise. The state is applied when a child is added, after inflation, and on each change
 * through showContent(). A click on the handler flips the state; the open listener runs after the
 * content is shown and the close listener after it is hidden. The change is immediate, and no
 * animation runs.
 */
package com.calvivik.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SlidingDrawer;

/**
 * Drawer whose content (the children of this layout) opens and closes when its handler view is
 * tapped. It starts closed; the listeners hear each change. Its touch view keeps its own click
 * listener.
 */
public class ClickSldingDrawer extends LinearLayout {

	private boolean opened;
	private SlidingDrawer.OnDrawerOpenListener onDrawerOpenListener;
	private SlidingDrawer.OnDrawerCloseListener onDrawerCloseListener;

	/**
	 * One click listener that flips the state, shared by every view passed to setHandlerView.
	 */
	private final OnClickListener toggle = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (opened) {
				animateClose();
			} else {
				animateOpen();
			}
		}
	};

	public ClickSldingDrawer(Context context) {
		super(context);
		setOrientation(VERTICAL);
	}

	public ClickSldingDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		// A new child takes the current state, so content added while the drawer is closed stays
		// hidden.
		child.setVisibility(opened ? View.VISIBLE : View.GONE);
		super.addView(child, index, params);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Applies the state to all children once inflation has finished.
		showContent();
	}

	private void showContent() {
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setVisibility(opened ? View.VISIBLE : View.GONE);
		}
	}

	public void setHandlerView(View handlerView) {
		handlerView.setOnClickListener(toggle);
	}

	public void setTouchView(View touchView) {
	}

	public void setOnDrawerOpenListener(SlidingDrawer.OnDrawerOpenListener onDrawerOpenListener) {
		this.onDrawerOpenListener = onDrawerOpenListener;
	}

	public void setOnDrawerCloseListener(SlidingDrawer.OnDrawerCloseListener onDrawerCloseListener) {
		this.onDrawerCloseListener = onDrawerCloseListener;
	}

	public boolean isOpened() {
		return opened;
	}

	private void animateOpen() {
		opened = true;
		showContent();
		if (onDrawerOpenListener != null) {
			onDrawerOpenListener.onDrawerOpened();
		}
	}

	public void animateClose() {
		close();
	}

	public void close() {
		// Closing a drawer that is already closed does nothing and calls no listener.
		if (!opened) {
			return;
		}
		opened = false;
		showContent();
		if (onDrawerCloseListener != null) {
			onDrawerCloseListener.onDrawerClosed();
		}
	}
}
