package com.calvivik.pad;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

/**
 * The left panel of the pad frame (FrameActivity): open, it shows its content (the login or the
 * module list); closed, the content is gone and the right area has the width.
 */
public class Panel extends LinearLayout {

	public Panel(Context context) {
		super(context);
	}

	public Panel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Opens or closes the panel; animate slides the content in or out as it changes. */
	public void setOpen(boolean open, boolean animate) {
		int visibility = open ? View.VISIBLE : View.GONE;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == visibility) {
				continue;
			}
			if (animate) {
				child.startAnimation(AnimationUtils.loadAnimation(getContext(),
						open ? android.R.anim.slide_in_left : android.R.anim.slide_out_right));
			}
			child.setVisibility(visibility);
		}
	}
}
