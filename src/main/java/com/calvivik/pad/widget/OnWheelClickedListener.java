/*
 * Callback given a WheelView and the index of the item clicked in it.
 */
package com.calvivik.pad.widget;

import com.calvivik.view.widget.WheelView;

public interface OnWheelClickedListener {
	
	void onItemClicked(WheelView wheel, int itemIndex);
}
