/*
 * Horizontal scroll view that, inside WorkCenterPadActivity, links itself to the StateFragment
 * shown by MainFlowFragment in the activity's current right fragment. A touch marks this view as
 * that page's mTouchView. Later scroll changes are handed to the page only while this view is
 * still the one marked, so among several such views only the last one touched reaches the page. In
 * any other activity, scrolling goes to the default HorizontalScrollView handling.
 */
package com.calvivik.view.widget;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

import com.calvivik.pad.WorkCenterPadActivity;
import com.calvivik.pad.workflow.MainFlowFragment;
import com.calvivik.pad.workflow.StateFragment;
import com.calvivik.view.base.BaseFragment;

public class CHScrollView extends HorizontalScrollView {
	
	/**
	 * Each constructor casts the context to Activity, so building this view with a non-Activity
	 * context throws ClassCastException.
	 */
	Activity activity;

	public CHScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.activity = (Activity) context;
		
	}

	public CHScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.activity = (Activity) context;
	}

	public CHScrollView(Context context) {
		super(context);
		this.activity = (Activity) context;
	}
	
	/**
	 * The mark is set before normal touch handling, so it is already in place when the scroll
	 * changes that this gesture causes arrive.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (activity instanceof WorkCenterPadActivity) {
			Fragment fragment = ((WorkCenterPadActivity)activity).getCurrentRightFragment();
			if (fragment != null && fragment instanceof MainFlowFragment) {
				BaseFragment bf = ((MainFlowFragment) fragment).getCurrentFragment();
				if (bf != null && bf instanceof StateFragment) {
					((StateFragment)bf).mTouchView = this;
				}
			}
		}
		return super.onTouchEvent(ev);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		if (activity instanceof WorkCenterPadActivity) {
			Fragment fragment = ((WorkCenterPadActivity)activity).getCurrentRightFragment();
			if (fragment != null && fragment instanceof MainFlowFragment) {
				BaseFragment bf = ((MainFlowFragment) fragment).getCurrentFragment();
				// Views not last touched are ignored here. Inside WorkCenterPadActivity, the
				// superclass method is not called on either path.
				if (bf != null && bf instanceof StateFragment && ((StateFragment)bf).mTouchView == this) {
					((StateFragment)bf).onScrollChanged(l, t, oldl, oldt);
				}
			}
		
		} else {
			super.onScrollChanged(l, t, oldl, oldt);
		}
	}

	
}
