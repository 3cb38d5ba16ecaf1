/*
 * Shows a checkable list of string maps, each drawn from its "show1" text and its "selected" flag,
 * and keeps the chosen rows in idItem keyed by "id" in selection order. A tap flips the row's
 * flag, updates idItem and posts message 1000 to the handler. arg1 is 1 for a selection, 0 for a
 * single-mode deselect and -1 for a multi-mode deselect. In single mode, choosing a row drops any
 * earlier choice. getSelected copies idItem's rows into the application-wide selected list.
 */
package com.calvivik.pad.adapter;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class CommonListAdapter extends BaseAdapter {

	private ArrayList<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
	private LayoutInflater layoutInflater;
	private boolean isSingleMode;
	/**
	 * The insertion order of this map is the order rows were picked, and getSelected keeps it; a
	 * later put for an existing id keeps that id's first position.
	 */
	private LinkedHashMap<String, Map<String, String>> idItem = new LinkedHashMap<String, Map<String, String>>();
	private Handler mHandler;

	public CommonListAdapter(Handler mHandler, Activity mActivity, boolean isSingleMode) {
		this.mHandler = mHandler;
		this.isSingleMode = isSingleMode;
		this.layoutInflater = LayoutInflater.from(mActivity);
	}

	/**
	 * Appends the maps themselves, not copies, so flag changes made here are seen by whoever else
	 * holds them.
	 */
	public void add(ArrayList<Map<String, String>> list) {
		dataList.addAll(list);
		notifyDataSetChanged();
	}

	public void clear() {
		dataList.clear();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return dataList == null ? 0 : dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.common_list_item, null);

			holder = new ViewHolder();
			holder.checkBox = (Button) convertView.findViewById(R.id.check_box);
			holder.nameTextView = (TextView) convertView.findViewById(R.id.user_name);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final Button checkBox = holder.checkBox;
		holder.nameTextView.setText(dataList.get(position).get("show1"));
		// Rows that arrive already flagged "1" join idItem only when first drawn, so a preselected
		// row that is never scrolled into view is absent from getSelected.
		if ("1".equals(dataList.get(position).get("selected"))) {
			idItem.put(dataList.get(position).get("id"), dataList.get(position));
			holder.checkBox.setBackgroundResource(R.drawable.check_box_selected);
		} else {
			holder.checkBox.setBackgroundResource(R.drawable.check_box_unselected);
		}
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Message message = new Message();
				message.what = 1000;
				// position is final and captured, so each listener acts on the row bound when the
				// view was last drawn; a recycled view gets a new listener on each getView.
				if (!"1".equals(dataList.get(position).get("selected"))) {
					if (isSingleMode) {// 单选模式，清除之前的选择状态数据
						resetStatus();
					}
					message.arg1 = 1;

					dataList.get(position).put("selected", "1");
					setSelected(dataList.get(position));
					checkBox.setBackgroundResource(R.drawable.check_box_selected);

				} else {
					if (isSingleMode) {// 单选模式，清除之前的选择状态数据
						resetStatus();
						message.arg1 = 0;
					} else {
						message.arg1 = -1;
					}
					dataList.get(position).put("selected", "0");
					clearSelected(dataList.get(position));
					checkBox.setBackgroundResource(R.drawable.check_box_unselected);
				}
				mHandler.sendMessage(message);
			}
		});
		return convertView;
	}

	/**
	 * Clears only the first row found with flag "1" and refreshes the list. In single mode at most
	 * one row is flagged, so that row is the previous choice.
	 */
	private void resetStatus() {
		for (int i = 0; i < dataList.size(); i++) {
			if ("1".equals(dataList.get(i).get("selected"))) {
				dataList.get(i).put("selected", "0");
				notifyDataSetChanged();
				break;
			}
		}
	}

	private void clearSelected(Map<String, String> item) {
		String id = item.get("id");
		idItem.remove(id);
	}

	/**
	 * In single mode the map is emptied first, leaving just this row.
	 */
	private void setSelected(Map<String, String> item) {
		String id = item.get("id");
		if (isSingleMode) {
			idItem.clear();
		}
		idItem.put(id, item);
	}

	/**
	 * Returns the live map, so callers see later changes and can alter the selection.
	 */
	public Map<String, Map<String, String>> getHistorySelected() {
		return idItem;
	}

	public void getSelected() {
		ArrayList<Map<String, String>> selectArrayList = new ArrayList<Map<String, String>>();
		for (Map.Entry<String, Map<String, String>> entry : idItem.entrySet()) {
			selectArrayList.add(entry.getValue());
		}
		EMobileApplication.mApplication.setSelectedList(selectArrayList);
	}

	static class ViewHolder {
		public Button checkBox;
		public TextView nameTextView;
	}

}
