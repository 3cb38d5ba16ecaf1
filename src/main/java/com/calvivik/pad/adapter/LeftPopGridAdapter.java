/*
 * Copies each item's label into a string list once, when the adapter is built, and serves that
 * list as the grid's cells, so later changes to the item list are not seen.
 * NewActionPopGridAdapter passes an empty list and then fills labels itself.
 */
package com.calvivik.pad.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calvivik.view.bean.MenuItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Cells of the main screen's pop-up grid of one group's modules, each showing its label; positions
 * index the list handed in.
 */
public class LeftPopGridAdapter extends BaseAdapter {

	protected List<String> labels = new ArrayList<String>();

	public LeftPopGridAdapter(List<MenuItem> items) {
		for (MenuItem mi : items) {
			labels.add(mi.lable);
		}
	}

	@Override
	public int getCount() {
		return labels.size();
	}

	@Override
	public Object getItem(int position) {
		return labels.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// A recycled cell is reused as it is; only a new one is inflated from the platform's
			// one-text row, whose text1 view gets the label.
			convertView = View.inflate(parent.getContext(), android.R.layout.simple_list_item_1, null);
		}
		((TextView) convertView.findViewById(android.R.id.text1)).setText(labels.get(position));
		return convertView;
	}
}
