/*
 * Shows a checkbox list over WorkCenterListItem entries. A tap flips the item's checked flag in
 * the shared list and then redraws. set_layout becomes visible when any item is checked and
 * invisible once the last checked item is cleared.
 */
package com.calvivik.view.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvivik.pad.R;
import com.calvivik.view.bean.WorkCenterListItem;

import java.util.List;

/**
 * 
 * 测试
 * 
 *
 */
public class WorkCenterTestAdapter extends WorkCenterBaseAdapter {
	
	private Context context;
	private List<WorkCenterListItem> list;
	/**
	 * May be null; every visibility change checks for that.
	 */
	private View set_layout;
	
	public WorkCenterTestAdapter(Context context, List<WorkCenterListItem> list,View layout) {
		// Passes the same list to the base adapter so both read the same entries.
		super(list);
		this.context = context;
		this.list = list;
		super.list = list;
		this.set_layout = layout;
	}
	
	/**
	 * 获取视图
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		//当前所在位置
		final int currIndex = position;
		
		Holder holder = null;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.center_work_item, null);
			holder = new Holder();
			holder.check_image = (ImageView) convertView.findViewById(R.id.check_image);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		
		holder.title.setText(list.get(position).getTitle()); //获取标题
		
		// The image is set in both branches so a recycled row never keeps an old state.
		if (list.get(position).isChecked()) {
			holder.check_image.setImageResource(R.drawable.check_box_selected);
		} else {
			holder.check_image.setImageResource(R.drawable.check_box_unselected);
		}
		
		//点击复选框时
		holder.check_image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				if (list.get(currIndex).isChecked()) {
					//本来是被选中的，点击后，取消选中状态
					list.get(currIndex).setChecked(false);
					boolean change = false;
					//遍历list
					for (WorkCenterListItem listItem : list) {
						if (listItem.isChecked()) {
							change = true;
							break;
						}
					}
					if (!change) {
						if (set_layout != null) {
							set_layout.setVisibility(View.INVISIBLE);
						}
					}
				} else {
					//本来是未被选中的，点击后，状态变为已选状态
					list.get(currIndex).setChecked(true);
					if (set_layout != null) {
						if (set_layout.getVisibility() != View.VISIBLE) {
							set_layout.setVisibility(View.VISIBLE);
						}
					}
				}
				
				// Redraws every row so the checkbox images match the flags.
				notifyDataSetChanged(); //刷新
				
			}
		});
		
		return convertView;
	}
	
	class Holder {
		ImageView  check_image;  //选中图片
		TextView title; //标题
	}
	
}
