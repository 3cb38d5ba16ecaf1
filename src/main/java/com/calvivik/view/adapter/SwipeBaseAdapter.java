package com.calvivik.view.adapter;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the list adapters shown in swipe and pull-to-refresh lists. Subclasses put their rows
 * in datas; the list view sets the sliding flag while it scrolls, and rows pass it to the image
 * loader as the busy flag.
 */
public abstract class SwipeBaseAdapter extends BaseAdapter {

	protected List datas = new ArrayList();

	private boolean isSliding;

	public List getDatas() {
		return datas;
	}

	public void addAll(List list) {
		if (datas == null) {
			datas = new ArrayList();
		}
		if (list != null) {
			datas.addAll(list);
		}
		notifyDataSetChanged();
	}

	public boolean isSliding() {
		return isSliding;
	}

	public void setSliding(boolean isSliding) {
		this.isSliding = isSliding;
	}

	@Override
	public int getCount() {
		return datas == null ? 0 : datas.size();
	}

	@Override
	public Object getItem(int position) {
		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

}
