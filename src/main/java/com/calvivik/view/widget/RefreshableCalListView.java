package com.calvivik.view.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Pull-to-refresh list of the calendar's events (RefreshableListView with its OnRefreshListener).
 */
public class RefreshableCalListView extends RefreshableListView {

	public RefreshableCalListView(Context context) {
		super(context);
	}

	public RefreshableCalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RefreshableCalListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** The calendar selects its days by their index in the week; the pull header stands before them. */
	@Override
	public void setSelection(int position) {
		super.setSelection(position + getHeaderViewsCount());
	}
}
