package com.calvivik.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * Horizontal scroll view of the document channel tabs; callers read its scroll range to keep
 * the selected tab in sight.
 */
public class DocHorizontalScrollView extends HorizontalScrollView {

	public DocHorizontalScrollView(Context context) {
		super(context);
	}

	public DocHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public int computeHorizontalScrollRange() {
		return super.computeHorizontalScrollRange();
	}
}
