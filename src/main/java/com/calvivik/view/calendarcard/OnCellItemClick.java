/*
 * Callback for a tapped calendar cell, given its view and CardGridItem.
 */
package com.calvivik.view.calendarcard;

import android.view.View;

public interface OnCellItemClick {
	public void onCellClick(View v, CardGridItem item);
}
