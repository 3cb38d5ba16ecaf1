/*
 * Binds menu items to square grid cells with an icon, label, unread badge and edit badge, and
 * moves an item between its group's stored shown and hidden lists when its edit badge is tapped.
 * getView tags each edit badge with its position as a string and registers the adapter as the
 * badge's listener. onClick reads that tag back, removes the item from the adapter's data,
 * refreshes the grid, and rewrites the stored lists keyed by "SHOW_APP_DATA" or "HIDE_APP_DATA"
 * plus the item's group. The public isDelMode, isAddMode and isShowInApp flags are set from
 * outside; they decide which badges show and which way an item moves.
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
 * app Adapter
 * 
 */
public class AppDragAdapter2 extends BaseDynamicGridAdapter implements View.OnClickListener {
	/**
	 * Holds the list passed to the constructor, cast to MenuItem; getitems returns this same
	 * reference.
	 */
	private List<MenuItem> items = new ArrayList<MenuItem>();
	/**是否正在删除模式*/
    public boolean isDelMode;
    /**是否正在添加模式*/
    public boolean isAddMode;
	/**是否在应用中显示*/
    public boolean isShowInApp;
    private DisplayMetrics dm=null;
	/** 编辑按钮的图片  */
    public int editImageResid = R.drawable.grid_item_del;
    
    /** 分组ID */
    public String group;
    
    private int unreadResSize ;//未读数的图标高度

	private DynamicGridView gridView;
	
	/***
	 * constructor
	 * @param context
	 * @param items
	 * @param gridView
	 * @param columnCount
	 */
    public AppDragAdapter2(Context context, List<?> items, DynamicGridView gridView, int columnCount) {
        super(context, items, columnCount);
        this.gridView=gridView;
        this.items=(List<MenuItem>) items;
        // The context must be an Activity because the display metrics are read from it; the cast
        // fails for any other context.
        dm = ActivityUtil.getDisplayMetrics((Activity) mContext);
        unreadResSize = mContext.getResources().getDimensionPixelSize(R.dimen.create_offset_heith);
    }

    public List<MenuItem> getitems() {
    	return items;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
    	Holder holder = null;
        if (convertView == null) {
        	convertView = View.inflate(mContext, R.layout.app_grid_item, null);
        	holder = new Holder();
        	holder.image = (ImageView) convertView.findViewById(R.id.image);
        	holder.lable = (TextView) convertView.findViewById(R.id.lable);
        	holder.unread = (TextView) convertView.findViewById(R.id.unread);
        	holder.grid_item_edit = (ImageView) convertView.findViewById(R.id.grid_item_edit);
        	// Each cell is a square one fifth of the screen width, e.g. 1080 px wide gives 216 x
        	// 216 px; the size is set only on first inflation, since recycled views keep their
        	// layout params.
        	int gridWidth = dm.widthPixels / 5;
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(gridWidth, gridWidth);
        	convertView.setLayoutParams(params );
        	convertView.setTag(holder);
        } else {
        	holder = (Holder) convertView.getTag();
        }
        MenuItem mi = (MenuItem) getItem(position);
        
        // The position is stored as a string tag on every bind, so a recycled badge always carries
        // its current position; onClick parses it back.
        holder.grid_item_edit.setOnClickListener(this);
        holder.grid_item_edit.setTag(position+"");
        
       	convertView.setBackgroundResource(R.drawable.apppress);
       	// This resets a recycled view that an earlier bind hid in the resId ==
       	// -1 branch.
       	holder.image.setVisibility(View.VISIBLE);
       	holder.lable.setVisibility(View.VISIBLE);
        
        group = mi.group;
        // Without a configured icon the local default from ActivityUtil is used; -1 means there is
        // none, so the image is hidden while a placeholder is still set.
        if(ActivityUtil.isNull(mi.iconname)){
        	int resId = ActivityUtil.getDeaalutImageResId(mi);
        	if(resId == -1){
        		holder.image.setVisibility(View.INVISIBLE);
        		holder.image.setImageResource(R.drawable.work_center_undo);
        	}else{
        		holder.image.setVisibility(View.VISIBLE);
        		holder.image.setImageResource(resId);
        	}
        }else{//若有配置图标
        	holder.image.setVisibility(View.VISIBLE);
        	String url="";
        	 try {
				// The base is whatever precedes "/client.do" in the server address, with iconname
				// appended; if that marker is absent, substring throws, the catch leaves url
				// empty, and the loader is called with an empty URL and the local default image
				// id.
				url = Constants.serverAdd.substring(0,Constants.serverAdd.indexOf("/client.do"))+ mi.iconname;
			} catch (Exception e) {
				e.printStackTrace();
			}
			int resId = ActivityUtil.getDeaalutImageResId(mi);//本地默认图片
            ImageLoader.getInstance(mContext).DisplayImage(url,holder.image,false,resId);
        }
        
        //显示数量
        if ("0".equals(mi.unread) || ActivityUtil.isNull(mi.unread)) {
        	holder.unread.setVisibility(View.INVISIBLE);
        	holder.unread.setText("");
		}else{
			// The number is shown when the config flag is set or the component is "-3" or "-5";
			// otherwise the badge is shown with no text, as a plain dot.
			if(Constants.config.appshowsizeorpoint || "-3".equals(mi.component) || "-5".equals(mi.component)){
				holder.unread.setVisibility(View.VISIBLE);
				holder.unread.setText(mi.unread);
			}else{//红点显示
				holder.unread.setVisibility(View.VISIBLE);
				holder.unread.setText("");
			}
		}
        
        holder.grid_item_edit.setImageResource(editImageResid);
        
        // In delete mode every item shows the badge except the "more" entry and items with no
        // component; add mode does the same but excludes the "add" entry.
        boolean isShow = ((isDelMode && !"more".equals(mi.component) && !ActivityUtil.isNull(mi.component))//如果不是更多图标
             || (isAddMode &&  !"add".equals(mi.component) && !ActivityUtil.isNull(mi.component)));//如果不是添加图标
        
        if (isShow) {
        	holder.grid_item_edit.setVisibility(View.VISIBLE);
		} else {
			holder.grid_item_edit.setVisibility(View.INVISIBLE);
		}
        
        holder.lable.setText(mi.lable);
        
        return convertView;
    }
    

    class Holder {
        ImageView image;
    	TextView lable;
        TextView unread;
        ImageView grid_item_edit;
    }
    

	/**
     * 点击
     */
	@Override
	public void onClick(View v) {
		try {
			if(v.getTag()!=null){
				// An unparseable tag becomes -1 and, like any index outside the current data, is
				// ignored, so a stale tag left after removals does nothing.
				int position=NumberUtils.toInt(v.getTag().toString(),-1);
				if(position >=0 && position <getCount()){
					List<Object> datas=getItems();
					MenuItem item=(MenuItem) datas.get(position);
					datas.remove(item);
					
					notifyDataSetChanged();
					
					// The group's flag is set before either branch writes its files.
					EMobileApplication.mPref.edit().putBoolean("SHOW_APP_DATA"+item.group, true).commit();
					// When showing in the app, the remaining data becomes the group's shown list
					// and the removed item is appended to the end of the hidden list, which starts
					// empty if none was stored.
					if (isShowInApp) {
						ObjectToFile.writeObject(datas, "SHOW_APP_DATA" + item.group);
						ArrayList<MenuItem> list = (ArrayList<MenuItem>) ObjectToFile.readObject("HIDE_APP_DATA" + item.group);
						if(list == null){ list = new ArrayList<MenuItem>(); }
			               list.add(list.size(), item);
						ObjectToFile.writeObject(list, "HIDE_APP_DATA" + item.group);
					} else {
						
						//只保存同一分组的数据
						List<MenuItem> sortdatas = new ArrayList<MenuItem>();
						// Otherwise the remaining data is stored as the hidden list, keeping only
						// entries in the removed item's group; an entry whose cast or group
						// comparison throws is skipped.
						if(datas.size() != 0){
							for(int i=0;i<datas.size();i++){
								try {
									MenuItem singleitem = (MenuItem) datas.get(i);
								    if(singleitem.group.equals(item.group)){
								    	sortdatas.add(singleitem);
								    }
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							ObjectToFile.writeObject(sortdatas, "HIDE_APP_DATA" + item.group);
						}else{
							ObjectToFile.writeObject(datas, "HIDE_APP_DATA" + item.group);
						}
						// The item is appended to the group's shown list, and the group id is
						// recorded in modifyGroupsIDs.
						ArrayList<MenuItem> list = (ArrayList<MenuItem>) ObjectToFile.readObject("SHOW_APP_DATA" + item.group);
						if(list == null){ list = new ArrayList<MenuItem>(); }
			               list.add(list.size(), item);
						ObjectToFile.writeObject(list, "SHOW_APP_DATA" + item.group);
						EMobileApplication.modifyGroupsIDs.add(item.group);
					}
					
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
