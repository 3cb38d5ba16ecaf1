package com.calvivik.view.listener;

/**
 * Told which entry of an action sheet was tapped, by the entry's id.
 */
public interface OnSheetMyItemClickListner {
	public void onClickItem(int id);
}
