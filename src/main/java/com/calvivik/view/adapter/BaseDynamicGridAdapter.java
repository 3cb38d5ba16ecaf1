package com.calvivik.view.adapter;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.Collections;
import java.util.List;

/**
 * Base of the adapters of the drag-to-sort app grid. The caller's list is kept by reference, so
 * deletes made through getItems() and reorders made by the grid change that list.
 */
public abstract class BaseDynamicGridAdapter extends BaseAdapter {

	protected Context mContext;

	private List<Object> items;

	@SuppressWarnings("unchecked")
	protected BaseDynamicGridAdapter(Context context, List<?> items, int columnCount) {
		this.mContext = context;
		this.items = (List<Object>) items;
	}

	public List<Object> getItems() {
		return items;
	}

	/**
	 * Moves the item at originalPosition to newPosition, shifting the items between.
	 */
	public void reorderItems(int originalPosition, int newPosition) {
		if (originalPosition < 0 || newPosition < 0 || originalPosition >= items.size() || newPosition >= items.size()) {
			return;
		}
		if (originalPosition < newPosition) {
			Collections.rotate(items.subList(originalPosition, newPosition + 1), -1);
		} else if (originalPosition > newPosition) {
			Collections.rotate(items.subList(newPosition, originalPosition + 1), 1);
		}
		notifyDataSetChanged();
	}

	public boolean canReorder(int position) {
		return position >= 0 && position < items.size();
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

}
