package com.calvivik.view.base;

import android.content.Intent;

/**
 * An activity shown inside a tab host gets the results of the activities it started through its
 * host, here.
 */
public interface OnTabActivityResultListener {
	public void onTabActivityResult(int requestCode, int resultCode, Intent data);
}
