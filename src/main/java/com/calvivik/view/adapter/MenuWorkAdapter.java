package com.calvivik.view.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvivik.pad.R;
import com.calvivik.view.bean.WorkCenterMenuBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 新建列表
 *
 */
public class MenuWorkAdapter extends BaseAdapter {
	
	private List<WorkCenterMenuBean> lists = new ArrayList<WorkCenterMenuBean>();
	private Activity activity;
	private boolean showChecked;
	
	/**
	 * The list is kept by reference. A null list yields a count of 0.
	 */
	public MenuWorkAdapter(Activity activity,List<WorkCenterMenuBean> lists){
		this.activity = activity;
		this.lists = lists;
	}

	public int getCount() {
		return lists != null?lists.size():0;
	}

	public Object getItem(int position) {
		return lists != null?lists.get(position):null;
	}

	public long getItemId(int position) {
		return position;
	}
	
	class Holder{
		ImageView image;
		TextView text;
		View checked;
		
	}

	public View getView(int position, View view, ViewGroup parent) {
		Holder holder = null;
		if(view == null){
			view = View.inflate(activity, R.layout.create_list_item, null);
			holder = new Holder();
			holder.image=(ImageView)view.findViewById(R.id.image);
			holder.text=(TextView)view.findViewById(R.id.text);
			holder.checked=view.findViewById(R.id.checked);
			view.setTag(holder);
		}else{
			holder = (Holder) view.getTag();
		}
        if(lists.get(position).getUnread() !=null && !"".equals(lists.get(position).getUnread())){
			TextView  tv_blog_unread=(TextView)view.findViewById(R.id.tv_blog_unread);
			tv_blog_unread.setVisibility(View.VISIBLE);
			tv_blog_unread.setText(lists.get(position).getUnread());
		}
		// Positions outside the list hide the icon, text and checkmark instead of binding an item.
		if(lists != null && position <lists.size()){
			WorkCenterMenuBean item = lists.get(position);
			holder.image.setVisibility(View.VISIBLE);
			holder.text.setVisibility(View.VISIBLE);
			// An icon id of 0 means no icon, so the default flow icon is used.
			holder.image.setImageResource(item.getIcon() == 0 ? R.drawable.work_center_new_liucheng
					: item.getIcon());
			// The item with id 0 shows the localized "all" label instead of its title.
			if(item.getId() ==0){
				holder.text.setText(activity.getResources().getString(R.string.all));
			}else{
				holder.text.setText(item.getTitle());
			}
			// The checkmark needs both showChecked and the item's own selection.
			if(showChecked && item.isSelected()){
				holder.checked.setVisibility(View.VISIBLE);
			}else{
				holder.checked.setVisibility(View.GONE);
			}
		}else{
			holder.image.setVisibility(View.GONE);
			holder.text.setVisibility(View.GONE);
			holder.checked.setVisibility(View.GONE);
		}	
		return view;
	}

	/**
	 * This does not refresh the list. It takes effect on the next getView, for example after
	 * notifyDataSetChanged.
	 */
	public void setShowChecked(boolean s){
		this.showChecked = s;
	}
}
