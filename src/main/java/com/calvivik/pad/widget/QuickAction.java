package com.calvivik.pad.widget;

import android.view.View;
import android.widget.TextView;

/**
 * A row of ActionItems popped up below the view it was made for (e.g. camera or album).
 */
public class QuickAction extends NailPopAction {

	private View anchor;

	public QuickAction(View anchor) {
		super(anchor.getContext());
		this.anchor = anchor;
	}

	public void addActionItem(ActionItem item) {
		TextView view = new TextView(anchor.getContext());
		view.setText(item.getTitle());
		view.setCompoundDrawablesWithIntrinsicBounds(null, item.getIcon(), null, null);
		view.setOnClickListener(item.getOnClickListener());
		addQuickAction(view);
	}

	public void show() {
		show(anchor);
	}
}
