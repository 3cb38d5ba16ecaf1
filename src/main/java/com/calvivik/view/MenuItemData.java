package com.calvivik.view;

import android.graphics.drawable.LevelListDrawable;

/**
 * The items of a grid menu: one level list holding the icon of item i at level i, the item
 * texts, and how many items there are.
 */
public class MenuItemData {
	public LevelListDrawable levelListDrawable;
	public String[] texts;
	public int count;

	public MenuItemData(LevelListDrawable levelListDrawable, String[] texts, int count) {
		this.levelListDrawable = levelListDrawable;
		this.texts = texts;
		this.count = count;
	}
}
