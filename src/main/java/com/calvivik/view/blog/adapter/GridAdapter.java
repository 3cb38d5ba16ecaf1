/*
 * Shows picked bitmaps in a GridView and appends an "add picture" cell while there are 8 or fewer
 * images. datas and keyList are parallel lists supplied by the caller: index i of one matches
 * index i of the other. The delete icon removes the same index from both lists, and that key from
 * Bimp.selectedMap, then redraws.
 */
package com.calvivik.view.blog.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.calvivik.pad.R;
import com.calvivik.view.blog.photo.Bimp;

import java.util.ArrayList;
import java.util.List;

/**
 * 图片列表适配器 此类是直接用于GridView显示
 */
public class GridAdapter extends BaseAdapter {
	
	
	private Context mContext;
	private boolean isShowDeleteIcon;	//是否显示图片右上角的删除图标
	private List<Bitmap> datas = new ArrayList<Bitmap>();
	
	private List<String> keyList = new ArrayList<String>();

	public boolean isShowDeleteIcon() {
		return isShowDeleteIcon;
	}

	public void setShowDeleteIcon(boolean isShowDeleteIcon) {
		this.isShowDeleteIcon = isShowDeleteIcon;
	}

	public void setDatas(List<Bitmap> list) {
		datas = list;
	}
	public void setKeyList(List<String> list) {
		keyList = list;
	}

	public GridAdapter(Context c) {
		this.mContext = c;
	}

	public int getCount() {
		// A null list yields no cells. With 0 to 8 images there is one extra add cell, so 3 images
		// give 4 cells; with 9 or more every cell is an image, so 9 gives 9.
		return datas == null ? 0 : datas.size() > 8 ? datas.size() : datas.size() + 1;
	}

	public Object getItem(int pos) {
		return null;
	}

	public long getItemId(int pos) {
		return 0;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.blog_grid_item, null);
			
			holder.imageView = (ImageView) convertView.findViewById(R.id.blog_grid_item_imageView);
			holder.ivDelete = (ImageView) convertView.findViewById(R.id.blog_grid_item_delete);
			convertView.setTag(holder);
		}else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		// Above 8 images there is no add cell, so every position maps straight to a bitmap.
		if (datas.size() > 8) {
			holder.imageView.setBackgroundDrawable(new BitmapDrawable(mContext.getResources(), datas.get(position)));
			if(isShowDeleteIcon){
				holder.ivDelete.setVisibility(View.VISIBLE);
			}else {
				holder.ivDelete.setVisibility(View.GONE);
			}
		}else {
			// The cell one past the last image is the add cell; it never shows a delete icon.
			if (position == datas.size()) {
				holder.imageView.setBackgroundResource(R.drawable.blog_addpic_unfocused);
				holder.ivDelete.setVisibility(View.GONE);
				if (position >= 9) {
					holder.imageView.setVisibility(View.GONE);
				}
			} else {
				holder.imageView.setBackgroundDrawable(new BitmapDrawable(mContext.getResources(), datas.get(position)));
				if(isShowDeleteIcon){
					holder.ivDelete.setVisibility(View.VISIBLE);
				}else {
					holder.ivDelete.setVisibility(View.GONE);
				}
			}
		}
		
		// The listener is re-created on every bind so it captures the current position; deleting
		// by index relies on datas and keyList staying aligned.
		holder.ivDelete.setOnClickListener(new View.OnClickListener() {	//为删除按钮添加事件监听器
			@Override
			public void onClick(View v) {
				// The key is read from keyList before keyList.remove runs; reversing these lines
				// would remove the wrong key from the map.
				Bimp.selectedMap.remove(keyList.get(position));
				datas.remove(position);
				keyList.remove(position);
				notifyDataSetChanged();
			}
		});
		return convertView;
	}
	class ViewHolder{
		ImageView imageView, ivDelete;
	}
}
