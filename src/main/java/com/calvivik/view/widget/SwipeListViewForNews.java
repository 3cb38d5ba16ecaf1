package com.calvivik.view.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * SwipeListView of the news list, whose header holds a ViewPagerForListView. The pager keeps its
 * own horizontal drags (it asks the list not to intercept them), so header rows never swipe.
 */
public class SwipeListViewForNews extends SwipeListView {

	public SwipeListViewForNews(Context context) {
		super(context);
	}

	public SwipeListViewForNews(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SwipeListViewForNews(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
