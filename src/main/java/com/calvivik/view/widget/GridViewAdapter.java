/*
 * Binds a MenuItemData to a grid. The count and labels come from it, and each cell is a centred
 * TextView showing its label with the level-list image for its position above it.
 */
package com.calvivik.view.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calvivik.view.MenuItemData;

/**
 * Items of a menu grid: item i is texts[i] under the image at level i of the level list.
 */
public class GridViewAdapter extends BaseAdapter {

	private final Context context;
	private final MenuItemData data;

	public GridViewAdapter(Context context, MenuItemData data) {
		this.context = context;
		this.data = data;
	}

	@Override
	public int getCount() {
		return data.count;
	}

	@Override
	public Object getItem(int position) {
		return data.texts[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses a recycled TextView when one is given, otherwise creates one.
		TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
		view.setGravity(Gravity.CENTER);
		view.setText(data.texts[position]);
		Drawable icon = null;
		if (data.levelListDrawable != null) {
			// setLevel changes the one shared level-list drawable, so each cell takes its own new
			// drawable from the current child's constant state instead of sharing that child.
			data.levelListDrawable.setLevel(position);
			Drawable current = data.levelListDrawable.getCurrent();
			if (current != null && current.getConstantState() != null) {
				icon = current.getConstantState().newDrawable();
			}
		}
		view.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
		return view;
	}
}
