/*
 * Shows a grid of picked bitmaps, each with an optional delete icon, followed by an "add" cell
 * while fewer than maxSize pictures are held. datas and keyList are parallel lists: entry i of
 * keyList names bitmap i. Deleting a cell removes both entries and the key from the owning
 * activity's selectedMap.
 */
package com.calvivik.view.adapter;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.calvivik.pad.MapSignFeedBackActivity;
import com.calvivik.pad.R;

import java.util.ArrayList;
import java.util.List;

public class SignGridAdapter extends BaseAdapter {

	/**
	 * Parallel to keyList; both must stay the same length, because delete removes the same index
	 * from each.
	 */
	private  List<Bitmap> datas = new ArrayList<Bitmap>();
	private List<String> keyList = new ArrayList<String>();
	private MapSignFeedBackActivity  activity;
    private boolean isShowDeleteIcon;
    /**
     * Once datas reaches this count, the "add" cell is no longer counted or drawn.
     */
    private int maxSize = 9;
	public SignGridAdapter(MapSignFeedBackActivity _activity) {
		activity = _activity;
	}
	
	public List<String> getKeyList() {
		return keyList;
	}
	
	public void setMaxSize(int maxSize) {
		this.maxSize = maxSize;
	}
	
	public boolean isShowDeleteIcon() {
		return isShowDeleteIcon;
	}

	public void setShowDeleteIcon(boolean isShowDeleteIcon) {
		this.isShowDeleteIcon = isShowDeleteIcon;
	}

	/**
	 * Stores the caller's list itself, so later changes made through either side are seen by both.
	 */
	public void setDatas(List<Bitmap> datas) {
		this.datas = datas;
	}
	
	public void setKeyList(List<String> keyList) {
		this.keyList = keyList;
	}
	@Override
	public int getCount() {
		// Below maxSize one extra cell holds the add button, and a null list gives 0.
		return datas == null?0:(datas.size() >= maxSize?datas.size():datas.size() + 1);
	}

	@Override
	public Object getItem(int position) {
		// Cells are addressed only by position; there is no item object or stable id.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
        if(convertView == null){
        	viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(activity).inflate(R.layout.blog_grid_item, null);
            viewHolder.imageView = (ImageView) convertView.findViewById(R.id.blog_grid_item_imageView);
            viewHolder.ivDelete =  (ImageView) convertView.findViewById(R.id.blog_grid_item_delete);
            convertView.setTag(viewHolder);
		}
		else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
        
		// At or above maxSize every cell shows a bitmap. Below it, the cell at datas.size() shows
		// the add button.
		if (datas.size() >= maxSize) {
			// At the limit, getCount equals datas.size(), so position always indexes a real bitmap
			// here.
			viewHolder.imageView.setBackgroundDrawable(new BitmapDrawable(activity.getResources(), datas.get(position)));
			if (isShowDeleteIcon) {
				viewHolder.ivDelete.setVisibility(View.VISIBLE);
			}else {
				viewHolder.ivDelete.setVisibility(View.GONE);
			}
		}else {
			if (position == datas.size()) {// 添加一个添加按钮
				viewHolder.imageView.setBackgroundResource(R.drawable.blog_addpic_unfocused);
				viewHolder.ivDelete.setVisibility(View.GONE);
				if (position >= maxSize)
					viewHolder.imageView.setVisibility(View.GONE);
			} else{
				viewHolder.imageView.setBackgroundDrawable(new BitmapDrawable(activity.getResources(), datas.get(position)));
				if (isShowDeleteIcon) {
					viewHolder.ivDelete.setVisibility(View.VISIBLE);
				}else {
					viewHolder.ivDelete.setVisibility(View.GONE);
				}
			}
		}
       
        // A new listener is attached on each bind with the final position. Worked case: deleting
        // position 2 of 5 drops index 2 from all three collections, shifts the later pictures down
        // by one, and the redraw rebinds them.
        viewHolder.ivDelete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if (activity.selectedMap != null)
					activity.selectedMap.remove(keyList.get(position));
				datas.remove(position);
				keyList.remove(position);
				notifyDataSetChanged();
			}
		});
		return convertView;
	}
	
	class ViewHolder{
		public ImageView imageView;
		public ImageView ivDelete;
	}

}
