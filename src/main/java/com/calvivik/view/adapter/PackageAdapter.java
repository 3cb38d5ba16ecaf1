/*
 * Shows PackageItem rows in a two-line platform layout, name above package name. addAll takes a
 * raw List, so any list is accepted, but getView casts each element to PackageItem.
 */
package com.calvivik.view.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of PackageItem, each showing its name over its package name; pages are appended.
 */
public class PackageAdapter extends BaseAdapter {

	private Context context;
	private List<PackageItem> items = new ArrayList<PackageItem>();

	public PackageAdapter(Context context) {
		this.context = context;
	}

	@SuppressWarnings("unchecked")
	public void addAll(List list) {
		// Appends, keeping earlier pages, and redraws after each call.
		items.addAll(list);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// simple_list_item_2 supplies text1 and text2 for the two lines.
			convertView = View.inflate(context, android.R.layout.simple_list_item_2, null);
		}
		PackageItem item = items.get(position);
		((TextView) convertView.findViewById(android.R.id.text1)).setText(item.getName());
		((TextView) convertView.findViewById(android.R.id.text2)).setText(item.getPackageName());
		return convertView;
	}

}
