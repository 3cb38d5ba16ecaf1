package com.calvivik.view.widget.stickygridheaders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * Adapter of a StickyGridHeadersGridView: items with the same header id, next to each other,
 * form a section under one header view.
 */
public interface StickyGridHeadersSimpleAdapter extends ListAdapter {

	public long getHeaderId(int position);

	public View getHeaderView(int position, View convertView, ViewGroup parent);
}
