/*
 * Callback receiving a CheckableLayout day cell and its CardGridItem when rendered.
 */
package com.calvivik.view.calendarcard;

public interface OnItemRender {
	public void onRender(CheckableLayout cell, CardGridItem item);
}
