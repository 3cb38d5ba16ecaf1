/*
 * Shows the document channels in a sortable grid, one centred TextView per channel. A drag is
 * applied by exchange, which moves the item inside the same list the caller holds and redraws.
 */
package com.calvivik.view.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calvivik.view.base.DocDragBaseFragment;
import com.calvivik.view.bean.ChannelItem;

import java.util.ArrayList;

/**
 * Channels of the document screens in the sortable grid. A channel that is not custom names a
 * string resource, as in DocDragBaseFragment.changeChannels.
 */
public class DragAdapter extends BaseAdapter {

	private DocDragBaseFragment fragment;
	private ArrayList<ChannelItem> channelList;

	public DragAdapter(DocDragBaseFragment fragment, ArrayList<ChannelItem> channelList) {
		this.fragment = fragment;
		this.channelList = channelList;
	}

	/**
	 * Returns the list itself, so moves made by exchange are seen through the caller's reference.
	 */
	public ArrayList<ChannelItem> getChannnelLst() {
		return channelList;
	}

	public void setChannelList(ArrayList<ChannelItem> channelList) {
		this.channelList = channelList;
	}

	/**
	 * Moves the channel dragged from dragPosition to dropPosition.
	 */
	public void exchange(int dragPosition, int dropPosition) {
		// A drop on the same cell or at any index outside the list is ignored and nothing is
		// redrawn.
		if (dragPosition == dropPosition || dragPosition < 0 || dropPosition < 0
				|| dragPosition >= getCount() || dropPosition >= getCount()) {
			return;
		}
		// Remove then insert moves rather than swaps: dragging 0 to 2 in [A,B,C,D] gives
		// [B,C,A,D].
		ChannelItem item = channelList.remove(dragPosition);
		channelList.add(dropPosition, item);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return channelList == null ? 0 : channelList.size();
	}

	@Override
	public Object getItem(int position) {
		return channelList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Context context = fragment.getActivity();
		// Recycled views are the TextViews built below, so the cast holds; styling is set only
		// when a view is created.
		TextView view = (TextView) convertView;
		if (view == null) {
			view = new TextView(context);
			view.setGravity(Gravity.CENTER);
			view.setPadding(8, 16, 8, 16);
			view.setTextColor(0xFF333333);
		}
		ChannelItem item = channelList.get(position);
		if (item.isCustom()) {
			view.setText(item.getName());
		} else {
			// getIdentifier returns 0 when no string of that name exists, and then the raw name is
			// shown.
			int id = context.getResources().getIdentifier(item.getName(), "string", context.getPackageName());
			view.setText(id == 0 ? item.getName() : context.getString(id));
		}
		return view;
	}

}
