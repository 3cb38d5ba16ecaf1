package com.calvivik.view.widget;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Side menu of the work centre; while it is open, touches on the content are not passed on.
 */
public class ResideMenu extends FrameLayout {

	private boolean opened;

	public ResideMenu(Context context) {
		super(context);
	}

	public boolean isOpened() {
		return opened;
	}
}
