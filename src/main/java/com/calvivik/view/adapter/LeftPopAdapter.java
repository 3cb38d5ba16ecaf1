/*
 * Lists the modules held in the static WorkCenterActivity.navItems, reading that list on every
 * call instead of copying it, so the rows follow its current contents.
 */
package com.calvivik.view.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calvivik.view.WorkCenterActivity;
import com.calvivik.view.bean.MenuItem;

/**
 * Rows of the left pop-up menu: the modules of WorkCenterActivity.navItems, whose positions
 * BaseFragment's item listener reads back.
 */
public class LeftPopAdapter extends BaseAdapter {

	private Context context;

	public LeftPopAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		// A null list shows no rows.
		return WorkCenterActivity.navItems == null ? 0 : WorkCenterActivity.navItems.size();
	}

	@Override
	public Object getItem(int position) {
		return WorkCenterActivity.navItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflated without a parent, as a one-line platform item.
			convertView = View.inflate(context, android.R.layout.simple_list_item_1, null);
		}
		MenuItem item = WorkCenterActivity.navItems.get(position);
		((TextView) convertView.findViewById(android.R.id.text1)).setText(item.lable);
		return convertView;
	}

}
