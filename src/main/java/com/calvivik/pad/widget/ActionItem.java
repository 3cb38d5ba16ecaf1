package com.calvivik.pad.widget;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * One entry of a QuickAction: a title under an icon, and what a tap on it does.
 */
public class ActionItem {

	private String title;
	private Drawable icon;
	private View.OnClickListener listener;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Drawable getIcon() {
		return icon;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public View.OnClickListener getOnClickListener() {
		return listener;
	}

	public void setOnClickListener(View.OnClickListener listener) {
		this.listener = listener;
	}
}
