package com.calvivik.pad.widget;

public interface OnWheelClickedListener {
	
	/**
	 * Receives the clicked wheel and the index of the clicked item.
	 */
	void onItemClicked(WheelView wheel, int itemIndex);
}
