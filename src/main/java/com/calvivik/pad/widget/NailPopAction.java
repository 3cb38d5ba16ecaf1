package com.calvivik.pad.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

/**
 * Pop-up pinned below the view it is shown at, holding the views added to it (e.g. the main
 * screen's grid of modules or of new actions). Touching outside closes it.
 */
public class NailPopAction extends PopupWindow {

	private LinearLayout content;

	public NailPopAction(Context context) {
		super(context);
		content = new LinearLayout(context);
		setContentView(content);
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setOutsideTouchable(true);
		// Without a background drawable the pop-up does not close on outside touches.
		setBackgroundDrawable(new BitmapDrawable());
	}

	public void addQuickAction(View view) {
		content.addView(view);
	}

	public void show(View anchor) {
		showAsDropDown(anchor);
	}
}
