/*
 * Backs the side-slide jump menu in the work centre with a list of WorkCenterMenuBean. Each row
 * shows a title, an unread badge and a selection marker. Its background drawable comes from
 * getLayoutBackgroudId, which rounds the corners of the first and last rows so the list looks like
 * one rounded panel. Label colour depends on whether the item can be checked and whether it is
 * checked.
 */
package com.calvivik.view.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvivik.pad.R;
import com.calvivik.view.AsynImage.cache.ImageLoader;
import com.calvivik.view.bean.WorkCenterMenuBean;
import com.calvivik.view.util.ActivityUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 工作中间侧滑跳转菜单
 *
 */
public class MenuAdapter extends BaseAdapter{

	private List<WorkCenterMenuBean> list = new ArrayList<WorkCenterMenuBean>();
	private Context context;
	private ImageLoader mImageLoader ;
	public MenuAdapter(Context context,List<WorkCenterMenuBean> list) {
		  this.context = context;
		  // The list passed in replaces the empty default list, and getCount and getItem read it
		  // directly.
		  this.list = list;
		  mImageLoader = ImageLoader.getInstance(context);
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		 return position;
	}
	
	class Holder{
		View   layout;                 //菜单布局
		ImageView image;               //菜单图标
		TextView  lable;               //菜单标题
		TextView  unread;              //未读状态个数
		View selected_img;             //选中框图标
		View bottom_line;              //隔离线
	}

	public View getView(int position, View view, ViewGroup parent) {
		Holder holder = null;
		if(view == null) {
			holder = new Holder();
			view = View.inflate(context, R.layout.work_center_tip, null);
			holder.layout = view.findViewById(R.id.layout);
			holder.image = (ImageView)view.findViewById(R.id.image);
			holder.lable = (TextView)view.findViewById(R.id.lable);
			holder.unread = (TextView)view.findViewById(R.id.unread);
			holder.selected_img = view.findViewById(R.id.selected_img);
			holder.bottom_line = view.findViewById(R.id.bottom_line);
			view.setTag(holder);
		} else {
			holder = (Holder) view.getTag();
		}
		WorkCenterMenuBean bean = list.get(position);
		// The background is chosen from the row's position and selection together, so a recycled
		// row never keeps a previous row's corner shape.
		holder.layout.setBackgroundResource(getLayoutBackgroudId(position,bean.isSelected()));
		if(bean != null){
			holder.lable.setText(bean.getTitle());
			// The badge is hidden when the unread text is judged empty by ActivityUtil.isNull;
			// otherwise the raw string is shown as given.
			if(ActivityUtil.isNull(bean.getUnread())) {
				holder.unread.setVisibility(View.GONE);
			} else {
				holder.unread.setVisibility(View.VISIBLE);
				holder.unread.setText(bean.getUnread());
			}
			if(bean.isSelected()) {
				holder.selected_img.setVisibility(View.VISIBLE);
			} else {
				holder.selected_img.setVisibility(View.INVISIBLE);
			}
			// Only a checkable but unchecked item gets a red label; every other case uses the
			// work-centre black.
			if(bean.isCanChecked()){//是否可以点击
				if(bean.isChecked()){//是否选中
					holder.lable.setTextColor(context.getResources().getColor(R.color.work_center_black));
				} else {
					holder.lable.setTextColor(context.getResources().getColor(R.color.red));
				}
			} else {
				holder.lable.setTextColor(context.getResources().getColor(R.color.work_center_black));
			}
		}
		return view;
	}
	
	/**
	 * 根据位置获取菜单背景id
	 */
	private int getLayoutBackgroudId(int position,boolean isSelected) {
		if(isSelected){
			// A one-item list is both first and last, so it gets the fully rounded drawable. With
			// three items, position 0 gets the top variant, position 2 the bottom variant and
			// position 1 the square middle one. Selection only swaps in the matching _select
			// variant.
			if( position == 0 && position == list.size()-1) {
				return R.drawable.pop_connner_select;
			} else if(position == 0) {
				return R.drawable.pop_connner_top_select;
			} else if(position == list.size()-1) {
				return R.drawable.pop_connner_bottom_select;
			} else {
				return R.drawable.pop_connner_none_select;
			}	
		}else{
			if( position == 0 && position == list.size()-1) {
				return R.drawable.pop_connner;
			} else if(position == 0) {
				return R.drawable.pop_connner_top;
			} else if(position == list.size()-1) {
				return R.drawable.pop_connner_bottom;
			} else {
				return R.drawable.pop_connner_none;
			}	
		}
		
	}

}
