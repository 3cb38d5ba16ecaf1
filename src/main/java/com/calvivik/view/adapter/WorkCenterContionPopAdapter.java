/*
 * Fills a popup menu list with WorkCenterBean items, each row showing the item's name with white
 * text when it is selected and gray text otherwise. The row background depends on both the
 * selected flag and the row's place in the list: the first and last rows get top and bottom corner
 * shapes, and a single row gets both. Rows reuse their ViewHolder through the view tag.
 */
package com.calvivik.view.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calvivik.pad.R;
import com.calvivik.view.bean.WorkCenterBean;

import java.util.List;

/**
 * @description 设置当前item的颜色状态
 */

public class WorkCenterContionPopAdapter extends BaseAdapter {
	private Context context;
	private List<WorkCenterBean> itemList;
	private boolean needSelcteItem;

	public WorkCenterContionPopAdapter(Context context, List<WorkCenterBean> itemList,boolean needSelcteItem) {
		this.context = context;
		this.itemList = itemList;
		this.needSelcteItem = needSelcteItem;
	}

	@Override
	public int getCount() {
		// itemList must not be null, as getCount reads its size directly.
		return itemList.size();
	}

	@Override
	public Object getItem(int position) {
		return itemList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;

		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.work_center_pomenu_item, null);
			viewHolder = new ViewHolder();
			viewHolder.layout = convertView.findViewById(R.id.layout);
			viewHolder.groupItem = (TextView) convertView.findViewById(R.id.textView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		WorkCenterBean contionGroupItemBean = itemList.get(position);
		viewHolder.groupItem.setText(contionGroupItemBean.getName());
		// The background is set on every bind, so a recycled row never keeps the previous item's
		// shape or selected state.
		viewHolder.layout.setBackgroundResource(getLayoutBackgroudId(position, contionGroupItemBean.isSelected()));

		if (itemList.get(position).isSelected()) {
			viewHolder.groupItem.setTextColor(Color.parseColor("#ffffff"));
		} else {
			viewHolder.groupItem.setTextColor(Color.parseColor("#505050"));// 灰一
		}

		return convertView;
	}
	
	/**
	 * For example, with three items, position 0 gets the top shape, position 1 the plain middle
	 * shape and position 2 the bottom shape; a single item gets the shape rounded at both ends.
	 * Each shape has a selected variant.
	 */
	private int getLayoutBackgroudId(int position,boolean isSelected) {
		if (isSelected) {
			if (position == 0 && position == (itemList.size() - 1)) {
				return R.drawable.pop_connner_select;
			} else if (position == 0) {
				return R.drawable.pop_connner_top_select;
			} else if (position == (itemList.size() - 1)) {
				return R.drawable.pop_connner_bottom_select;
			} else {
				return R.drawable.pop_connner_none_select;
			}
		} else {
			if (position == 0 && position == (itemList.size() - 1)) {
				return R.drawable.pop_connner;
			} else if (position == 0) {
				return R.drawable.pop_connner_top;
			} else if (position == (itemList.size() - 1)) {
				return R.drawable.pop_connner_bottom;
			} else {
				return R.drawable.pop_connner_none;
			}
		}
	}

	private final class ViewHolder {
		TextView groupItem;
		View layout;
	}
}
