/*
 * Callback given a WheelView with its previous and new values when they change.
 */
package com.calvivik.pad.widget;

import com.calvivik.view.widget.WheelView;

public interface OnWheelChangedListener {
	
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
