/*
 * Shows a selectable list of string maps and tracks which ones are chosen, in single or multiple
 * selection mode. Each map supplies display text under "show1" and "show2", a "selected" flag of
 * "1" or anything else, and an "id". The chosen maps are also kept in an insertion-ordered map
 * keyed by id. Tapping a row flips its flag, updates that map, redraws the check box and sends
 * message 1000 to the given Handler; getSelected hands the chosen maps to the application object.
 */
package com.calvivik.view.adapter;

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
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 通用选择列表的Adapter
 *
 */
public class CommonListAdapter extends BaseAdapter {

	private ArrayList<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
	private LayoutInflater layoutInflater;
	private boolean isSingleMode;
	private Handler mHandler;

	/** 通过id获取完整item */
	private LinkedHashMap<String, Map<String, String>> idItem = new LinkedHashMap<String, Map<String, String>>();

	public CommonListAdapter(Handler mHandler, Activity mActivity,
			boolean isSingleMode) {
		this.mHandler = mHandler;
		this.isSingleMode = isSingleMode;
		this.layoutInflater = LayoutInflater.from(mActivity);
	}

	/** 增加数据 */
	public void add(ArrayList<Map<String, String>> itemList) {
		// The caller's maps are stored by reference, so selection changes write into them.
		dataList.addAll(itemList);
		notifyDataSetChanged();
	}

	/** 清除所有数据 */
	public void clear() {
		// Only the rows are cleared; idItem keeps its entries.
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
		ViewHolder holder;
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.common_list_item,
					null);
			holder = new ViewHolder();
			holder.checkBox = (Button) convertView.findViewById(R.id.check_box);
			holder.nameTextView = (TextView) convertView.findViewById(io.rong.imkit.R.id.user_name);
			holder.detailView = (TextView) convertView.findViewById(R.id.detail_name);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		String txt1 = dataList.get(position).get("show1");
		// Blank text and the literal string "null" both count as missing: the name is emptied and
		// the detail line is hidden.
		if (!StringUtils.isBlank(txt1) && !"null".equals(txt1)) {
			holder.nameTextView.setText(txt1);
		} else {
			holder.nameTextView.setText("");
		}

		String txt2 = dataList.get(position).get("show2");
		if (!StringUtils.isBlank(txt2) && !"null".equals(txt2)) {
			holder.detailView.setText(txt2);
			holder.detailView.setVisibility(View.VISIBLE);
		} else {
			holder.detailView.setVisibility(View.GONE);
		}

		final Button checkBox = holder.checkBox;
		// Rows already flagged "1" are put into idItem when they are bound, so preselected items
		// are counted only after they have been displayed.
		if ("1".equals(dataList.get(position).get("selected"))) {
			idItem.put(dataList.get(position).get("id"), dataList.get(position));
			holder.checkBox.setBackgroundResource(R.drawable.check_box_selected);
		} else {
			holder.checkBox.setBackgroundResource(R.drawable.check_box_unselected);
		}

		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Message msg = new Message();
				msg.what = 1000;
				// msg.arg1 tells the handler the result: 1 when selected, 0 when deselected in
				// single mode, -1 when deselected in multiple mode.
				if (!"1".equals(dataList.get(position).get("selected"))) {
					// In single mode the previous choice's flag is cleared first, and setSelected
					// then empties idItem, so at most one id remains.
					if (isSingleMode) {
						resetStatus();
					}
					msg.arg1 = 1;
					dataList.get(position).put("selected", "1");
					setSelected(dataList.get(position));
					checkBox.setBackgroundResource(R.drawable.check_box_selected);
				} else {
					if (isSingleMode) {
						resetStatus();
						msg.arg1 = 0;
					} else {
						msg.arg1 = -1;
					}
					dataList.get(position).put("selected", "0");
					clearSelected(dataList.get(position));
					checkBox.setBackgroundResource(R.drawable.check_box_unselected);
				}
				// 发送更新信息
				mHandler.sendMessage(msg);

			}
		});

		return convertView;
	}

	static class ViewHolder {
		public TextView nameTextView;
		public TextView detailView;
		public Button checkBox;
	}

	/** 移除单选模式的上次选中的内容 */
	private void resetStatus() {
		// Stops at the first flagged row, which is enough while single mode keeps only one flag
		// set; the redraw updates that row's check box.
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

	private void setSelected(Map<String, String> item) {
		String id = item.get("id");
		if (isSingleMode) {
			idItem.clear();
		}
		idItem.put(id, item);
	}

	/**
	 * 已选择项id
	 * 
	 * @return
	 */
	public Map<String, Map<String, String>> getHistorySelected() {
		// Returns the live map itself; rows sharing an id collapse into one entry.
		return idItem;
	}

	/** 将已选择的内容保存到Application */
	public void getSelected() {
		// Values come out in the order their ids were first inserted.
		ArrayList<Map<String, String>> selectArrayList = new ArrayList<Map<String, String>>();
		Iterator<Map.Entry<String, Map<String, String>>> iterator = idItem.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, Map<String, String>> entry = iterator
					.next();
			Map<String, String> item = entry.getValue();
			selectArrayList.add(item);
		}
		EMobileApplication.mApplication.setSelectedList(selectArrayList);
	}
}
