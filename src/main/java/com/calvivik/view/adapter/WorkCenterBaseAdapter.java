package com.calvivik.view.adapter;

import android.widget.BaseAdapter;

import com.calvivik.view.bean.WorkCenterListItem;

import java.util.List;

/**
 * Base of the work center setting lists: the rows are the given items.
 */
public abstract class WorkCenterBaseAdapter extends BaseAdapter {

	protected List<WorkCenterListItem> list;

	public WorkCenterBaseAdapter(List<WorkCenterListItem> list) {
		this.list = list;
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

}
