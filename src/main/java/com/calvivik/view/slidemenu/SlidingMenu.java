package com.calvivik.view.slidemenu;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Layout with a menu behind the content: opening the menu slides the content aside, leaving
 * behindOffset pixels of it in sight; tapping that visible part closes the menu again. The menu
 * is on the left (MODE LEFT) or on the right (RIGHT) of the screen.
 */
public class SlidingMenu extends FrameLayout {

	public static final int LEFT = 0;
	public static final int RIGHT = 1;

	private final FrameLayout behind;
	private final FrameLayout above;
	private int mode = LEFT;
	private int behindOffset;
	private boolean fadeEnabled = true;
	private boolean menuShowing;

	public SlidingMenu(Context context) {
		super(context);
		behind = new FrameLayout(context);
		above = new FrameLayout(context) {
			@Override
			public boolean onInterceptTouchEvent(MotionEvent ev) {
				return menuShowing || super.onInterceptTouchEvent(ev);
			}

			@Override
			public boolean onTouchEvent(MotionEvent ev) {
				if (menuShowing) {
					if (ev.getAction() == MotionEvent.ACTION_UP) {
						showContent();
					}
					return true;
				}
				return super.onTouchEvent(ev);
			}
		};
		behind.setVisibility(View.INVISIBLE);
		addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setContent(View view) {
		above.removeAllViews();
		above.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMenu(View view) {
		behind.removeAllViews();
		behind.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		int width = right - left;
		int menuWidth = Math.max(0, width - behindOffset);
		if (mode == RIGHT) {
			behind.layout(width - menuWidth, 0, width, bottom - top);
		} else {
			behind.layout(0, 0, menuWidth, bottom - top);
		}
		if (menuShowing) {
			above.setTranslationX(openTranslation());
		}
	}

	private float openTranslation() {
		int menuWidth = Math.max(0, getWidth() - behindOffset);
		return mode == RIGHT ? -menuWidth : menuWidth;
	}

	public void setMode(int mode) {
		this.mode = mode;
		requestLayout();
	}

	public void setBehindOffset(int behindOffset) {
		this.behindOffset = behindOffset;
		requestLayout();
	}

	public void setFadeEnabled(boolean fadeEnabled) {
		this.fadeEnabled = fadeEnabled;
	}

	/**
	 * How the content may be dragged to open the menu. This menu opens by toggle only, which is
	 * mode 2 (none), the mode its caller sets.
	 */
	public void setTouchModeAbove(int touchModeAbove) {
	}

	public boolean isMenuShowing() {
		return menuShowing;
	}

	public void showMenu() {
		menuShowing = true;
		behind.setVisibility(View.VISIBLE);
		behind.setAlpha(fadeEnabled ? 0f : 1f);
		behind.animate().alpha(1f).setDuration(250);
		above.animate().translationX(openTranslation()).setDuration(250);
	}

	public void showContent() {
		menuShowing = false;
		above.animate().translationX(0).setDuration(250).withEndAction(new Runnable() {
			@Override
			public void run() {
				if (!menuShowing) {
					behind.setVisibility(View.INVISIBLE);
				}
			}
		});
	}

	public void toggle() {
		if (menuShowing) {
			showContent();
		} else {
			showMenu();
		}
	}
}
