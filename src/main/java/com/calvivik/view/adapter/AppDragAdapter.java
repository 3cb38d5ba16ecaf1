/*
 * Grid adapter that draws each MenuItem as a tile with an icon, a label, an unread badge and an
 * edit button. In delete or add mode, tapping the edit button removes the item from this grid and
 * moves it between two lists saved with ObjectToFile under "SHOW_APP_DATA" and "HIDE_APP_DATA".
 * isShowInApp decides the direction. The public mode flags are read on each bind, so a change
 * shows only after the grid rebinds.
 */
package com.calvivik.view.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.R;
import com.calvivik.view.AsynImage.cache.ImageLoader;
import com.calvivik.view.bean.MenuItem;
import com.calvivik.view.common.ObjectToFile;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.Constants;
import com.calvivik.view.widget.DynamicGridView;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * 拖动式功能适配器
 */

public class AppDragAdapter extends BaseDynamicGridAdapter implements View.OnClickListener{
	/**
	 * Icon drawn on every tile's edit button, applied on each bind.
	 */
	public int editImageResid=R.drawable.grid_item_del;
	
	public boolean isDelMode;
	public boolean isAddMode;
	public boolean isShowInApp;

	/**
	 * Pixel size given to the badge while it is hidden.
	 */
	private int unreadResSize;
	private DisplayMetrics dm;
	private DynamicGridView gridView;
	public AppDragAdapter(Context context, List<?> items, DynamicGridView grid,int columnCount) {
		super(context, items,columnCount);
		// The context must be an Activity, or this cast throws.
		dm = ActivityUtil.getDisplayMetrics((Activity) mContext) ;
		this.gridView = grid;
		unreadResSize = mContext.getResources().getDimensionPixelSize(R.dimen.create_offset_heith);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder menuHolder ;
		if(convertView == null){
			convertView = View.inflate(mContext, R.layout.app_grid_item, null);
			menuHolder = new Holder();
			convertView.findViewById(R.id.line_bottom).setVisibility(View.VISIBLE);
			convertView.findViewById(R.id.line_right).setVisibility(View.VISIBLE);
			menuHolder.image=(ImageView) convertView.findViewById(R.id.image);
			menuHolder.lable =(TextView) convertView.findViewById(R.id.lable);
			menuHolder.unread =(TextView) convertView.findViewById(R.id.unread);
			menuHolder.grid_item_edit=(ImageView) convertView.findViewById(R.id.grid_item_edit); 
			// Tiles are a quarter of the screen width wide, and a fifth taller than that: 1080 px
			// gives 270 by 324.
			final int length = dm.widthPixels/4;
			AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(length, length+length/5);
			convertView.setLayoutParams(layoutParams);
			convertView.setTag(menuHolder);
		}else{
			menuHolder = (Holder) convertView.getTag();
		}
		
		final MenuItem item = (MenuItem) getItem(position);
		// Set again on every bind because views are recycled; onClick reads the position back from
		// this string tag.
		menuHolder.grid_item_edit.setOnClickListener(this);
		///////////////////////删除按钮Tag
		menuHolder.grid_item_edit.setTag(position+"");
		
		//////////////////////设置View 背景
		convertView.setBackgroundResource(R.drawable.apppress);
		
		menuHolder.image.setVisibility(View.VISIBLE);
		menuHolder.lable.setVisibility(View.VISIBLE);
		// Without an icon name a local default is used, and -1 means there is none, so the image
		// is hidden.
		if(ActivityUtil.isNull(item.iconname)){
			int imageResid =ActivityUtil.getDeaalutImageResId(item);
			if(imageResid==-1){
				menuHolder.image.setVisibility(View.INVISIBLE);
				menuHolder.image.setImageResource(R.drawable.work_center_undo);
			}
			else{
				menuHolder.image.setVisibility(View.VISIBLE);
				menuHolder.image.setImageResource(imageResid);
			}
		}
		else{
			menuHolder.image.setVisibility(View.VISIBLE);
			String imgurl = "";
			try {
				// Takes the server address up to "/client.do" and appends the icon name; if that
				// marker is absent, substring throws and the URL stays empty.
				imgurl = Constants.serverAdd.substring(0, Constants.serverAdd.indexOf("/client.do"))+item.iconname;
			} catch (Exception e) {
				e.printStackTrace();
			}
			int	imageResid =ActivityUtil.getDeaalutImageResId(item);
			ImageLoader.getInstance(mContext).DisplayImage(imgurl,  menuHolder.image,false,imageResid);
		}
		ViewGroup.LayoutParams lp = menuHolder.unread.getLayoutParams();
		// Both branches reset size, minimum size, text and visibility, so a recycled view keeps no
		// badge state from another item.
		if("0".equals(item.unread) || ActivityUtil.isNull(item.unread)){
			lp.width=unreadResSize;
			lp.height=unreadResSize;
			menuHolder.unread.setMinWidth(0);
			menuHolder.unread.setMinHeight(0);
			menuHolder.unread.setVisibility(View.INVISIBLE);
			menuHolder.unread.setText("");
			
		}else{
			lp.width=ViewGroup.LayoutParams.WRAP_CONTENT;
			lp.height=ViewGroup.LayoutParams.WRAP_CONTENT;
			menuHolder.unread.setVisibility(View.VISIBLE);
			menuHolder.unread.setText(item.unread);
			menuHolder.unread.setMinWidth(mContext.getResources().getDimensionPixelSize(R.dimen.work_center_bottom_tipdiv));
			menuHolder.unread.setMinHeight(mContext.getResources().getDimensionPixelSize(R.dimen.work_center_offset));
		}
		menuHolder.unread.setLayoutParams(lp);
		menuHolder.grid_item_edit.setImageResource(editImageResid);
		// Shown in delete mode for items whose component is not "more", or in add mode for items
		// whose component is not "add"; an empty component never shows it.
		boolean flag = false;
		if((isDelMode && 
				(!"more".equals(item.component)) && 
				(!ActivityUtil.isNull(item.component))) || 
				(isAddMode && 
				(!"add".equals(item.component)) && 
				!ActivityUtil.isNull(item.component))){
			//编辑模式符合条件显示编辑按钮
			flag = true;
		}
		if(flag){
			menuHolder.grid_item_edit.setVisibility(View.VISIBLE);
		
		}else{
			menuHolder.grid_item_edit.setVisibility(View.INVISIBLE);
		}
		menuHolder.lable.setText(item.lable);
		return convertView;
	}
	class Holder{
		ImageView image;
		TextView lable;
		TextView unread;
		ImageView grid_item_edit;
	}

	@Override
	public void onClick(View v) {
		try {
			if(v.getTag()!=null){
				// A non-numeric tag becomes -1, and the bounds check rejects positions outside the
				// current list.
				int position = NumberUtils.toInt(v.getTag().toString(),-1);
				if(position>=0&&position<getCount()){
					List<Object >datas = getItems();
					MenuItem item = (MenuItem) datas.get(position);
					// Removes the first element equal to the item, then refreshes the grid before
					// saving.
					datas.remove(item);
					notifyDataSetChanged();
					// Saves the remaining list as shown and appends the removed item to the end of
					// the hidden list, starting a new list when none was saved.
					if(isShowInApp){
						//应用中心删除了
						ObjectToFile.writeObject(datas,"SHOW_APP_DATA");

						ArrayList<MenuItem> hideApps = (ArrayList<MenuItem>) ObjectToFile.readObject("HIDE_APP_DATA");
						if(hideApps==null) hideApps = new ArrayList<MenuItem>();
						hideApps.add(hideApps.size(), item);
						ObjectToFile.writeObject(hideApps,"HIDE_APP_DATA");
					}
					else{
						//隐藏入口中删除了
						ObjectToFile.writeObject(datas,"HIDE_APP_DATA");

						ArrayList<MenuItem> showApps = (ArrayList<MenuItem>) ObjectToFile.readObject("SHOW_APP_DATA");
						if(showApps==null) showApps = new ArrayList<MenuItem>();
						// Inserts before the last element, so that element stays last: size 5
						// gives index 4, and an empty list gives index 0.
						showApps.add(Math.max(showApps.size()-1, 0), item);
						ObjectToFile.writeObject(showApps,"SHOW_APP_DATA");
						// Sets both preference flags; commit writes each one synchronously.
						EMobileApplication.mPref.edit().putBoolean("notifyAppAdapterData", true).commit();
						EMobileApplication.mPref.edit().putBoolean("showAppDataChange", true).commit();
					}
				}
			}
		} catch (Exception e) {
			// Any failure, such as a bad cast or an error writing a file, is only printed.
			e.printStackTrace();
		}
	}
}
