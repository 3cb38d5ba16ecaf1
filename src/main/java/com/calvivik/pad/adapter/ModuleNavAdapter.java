package com.calvivik.pad.adapter;

import android.view.View;
import android.view.ViewGroup;

import com.calvivik.pad.R;
import com.calvivik.view.bean.MenuItem;

/**
 * A tab's module list: row 0 opens the pop-up of all its modules (MouduleNavClickListener), the
 * rows after it are the modules; currentIndex is the row of the module shown, marked selected.
 */
public class ModuleNavAdapter extends ModuleNavShowAllAdapter {

	public static int currentIndex = 1;

	public ModuleNavAdapter(String type) {
		super(type);
	}

	@Override
	public int getCount() {
		return items.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		return position == 0 ? null : items.get(position - 1);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row;
		if (position == 0) {
			row = bindRow(convertView, parent, parent.getResources().getString(R.string.all), "", "");
		} else {
			MenuItem mi = items.get(position - 1);
			row = bindRow(convertView, parent, mi.lable, mi.module, mi.scope);
		}
		row.setSelected(position == currentIndex);
		return row;
	}
}
