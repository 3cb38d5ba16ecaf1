/*
 * Shows the navigation menu from the static WorkCenterActivity.navItems, which every count, item
 * and row call reads directly. Each row shows a label, an unread badge, a selected background, an
 * icon, and a divider where the group changes.
 */
package com.calvivik.view.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvivik.pad.R;
import com.calvivik.view.AsynImage.cache.ImageLoader;
import com.calvivik.view.WorkCenterActivity;
import com.calvivik.view.bean.MenuItem;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.Constants;

import java.util.List;

@SuppressLint("InflateParams") 
public class WorkCenterLeftAdapter extends BaseAdapter {
	
	private Context context;
	
	private ImageLoader imageLoader;
	
	public WorkCenterLeftAdapter(Context context, List<MenuItem> navItems) {
		this.context = context;
		imageLoader = ImageLoader.getInstance(context);
	}
	
	@Override
	public int getCount() {
		// A null static list counts as empty.
		return WorkCenterActivity.navItems == null ? 0 : WorkCenterActivity.navItems.size();
	}
	
	@Override
	public Object getItem(int position) {
		return WorkCenterActivity.navItems.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		if (null == convertView) {
			holder = new Holder();
			convertView = View.inflate(context, R.layout.work_center_left_item, null);
			convertView.getLayoutParams();
			holder.image = (ImageView) convertView.findViewById(R.id.image);
			holder.lable = (TextView) convertView.findViewById(R.id.lable);
			holder.unread = (TextView) convertView.findViewById(R.id.unread);
			holder.bottom_line = (ImageView)convertView.findViewById(R.id.bottom_line);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		// Guards against the static list changing between getCount and getView.
		if (WorkCenterActivity.navItems!=null&&position<WorkCenterActivity.navItems.size()) {
			MenuItem item = WorkCenterActivity.navItems.get(position);
			holder.lable.setText(item.lable);
			// The badge is hidden when unread is "0" or empty.
			if ("0".equals(item.unread)||ActivityUtil.isNull(item.unread)) {
				holder.unread.setVisibility(View.GONE);//没数据，直接把这个隐藏
			} else {
				holder.unread.setVisibility(View.VISIBLE);
				holder.unread.setText(item.unread);
			}
			// The divider is hidden first and shown only when the next item's group differs. The
			// last row and null groups never get one.
			holder.bottom_line.setVisibility(View.INVISIBLE);
			if (position+1<WorkCenterActivity.navItems.size()) {
				MenuItem nextItem = WorkCenterActivity.navItems.get(position+1);
				if (item.group!=null&&!item.group.equals(nextItem.group)) {
					holder.bottom_line.setVisibility(View.VISIBLE);
				}
			}
			// The background is set in both branches so recycled rows drop an old selection.
			if ((item.hasSelected)) { 
				convertView.setBackgroundResource(R.color.work_center_select_bg);
			} else {
				convertView.setBackgroundResource(R.color.transparent);
			}
			if (ActivityUtil.isNull(item.iconname)) {
				int imgId = ActivityUtil.getDeaalutImageResId(item);
				holder.image.setImageResource(imgId);
			}
			else {
				// The icon URL is the server address up to "/client.do" plus iconname. Without
				// that text, indexOf returns -1 and substring throws.
				String image = Constants.serverAdd.substring(0, Constants.serverAdd.indexOf("/client.do"))+item.iconname;
				imageLoader.DisplayImage(image, holder.image, false, R.drawable.work_center_undo);
			}
		}
		
		return convertView;
	}
	
	public List<MenuItem> getNavItems() {
		return WorkCenterActivity.navItems;
	}
	
	class Holder {
		ImageView image;
		TextView lable;
		TextView unread;
		ImageView bottom_line;
	}
	
}
