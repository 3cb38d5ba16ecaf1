/*
 * Binds a list of AttentionInfo records to rows of a swipe-aware list, each row showing an avatar,
 * a user name, a job title, a sub name and a department. The list passed in is held by reference,
 * so addAll appends to the caller's own list and then refreshes the view. getCount and getItem
 * guard against a null list, and getView is only reached for positions below getCount.
 */
package com.calvivik.view.blog.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvivik.pad.R;
import com.calvivik.view.AsynImage.cache.ImageLoader;
import com.calvivik.view.adapter.SwipeBaseAdapter;
import com.calvivik.view.blog.common.AttentionInfo;
import com.calvivik.view.util.Constants;

import java.util.List;

public class BlogAttentionMeAdapter extends SwipeBaseAdapter{

	private Context mContext;
	private String moduleid,scopeid;
	private List<AttentionInfo> mDatas;
	private ImageLoader mImageLoader;
	
	public BlogAttentionMeAdapter(Context mContext, String moduleid, String scopeid, List<AttentionInfo> mDatas) {
		this.mContext = mContext;
		this.moduleid = moduleid;
		this.scopeid = scopeid;
		this.mDatas = mDatas;
		mImageLoader = ImageLoader.getInstance(mContext);
	}
	
	@Override
	public void addAll(List addList){
		mDatas.addAll(addList);
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return mDatas == null ? 0 : mDatas.size();
	}

	@Override
	public Object getItem(int position) {
		return mDatas == null ? position : mDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder viewHolder;
		// A new row inflates the layout and looks up its five child views once; a recycled row
		// gets its holder back from the tag, so findViewById is not repeated.
		if(convertView == null){
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.blog_attention_me_item, null);
			viewHolder.ivIcon = (ImageView) convertView.findViewById(R.id.blog_my_blog_view_my_attention_item_iv_icon);
			viewHolder.tvName = (TextView) convertView.findViewById(R.id.blog_my_blog_view_my_attention_item_tv_name);
			viewHolder.tvJobTitle = (TextView) convertView.findViewById(R.id.blog_my_blog_view_my_attention_item_tv_jobTitle);
			viewHolder.tvSubName = (TextView) convertView.findViewById(R.id.blog_my_blog_view_my_attention_item_tv_subName);
			viewHolder.tvDepartment = (TextView) convertView.findViewById(R.id.blog_my_blog_view_my_attention_item_tv_deptName);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		AttentionInfo attentionInfo = mDatas.get(position);
		if(attentionInfo.getImageUrl() != null){
			// Builds the thumbnail address by replacing each "client" in the server address with
			// "downloadpic", then adding the image path encoded by Uri.encode (for example "a b/c"
			// becomes "a%20b%2Fc") and thumbnail=1.
			String iconPathString = Constants.serverAdd.replace("client", "downloadpic")+"?url="+Uri.encode(attentionInfo.getImageUrl())+"&thumbnail=1";
			mImageLoader.DisplayImage(iconPathString, viewHolder.ivIcon, isSliding());
		}else{
			// Rows without an image URL get the placeholder drawable, which also replaces any
			// avatar left from the row's previous item.
			viewHolder.ivIcon.setImageResource(R.drawable.widget_dface_loading);
		}
		viewHolder.tvName.setText(attentionInfo.getUserName());
		// Concatenating with an empty string turns a null field into the text "null" instead of
		// passing null to setText.
		viewHolder.tvJobTitle.setText(""+attentionInfo.getJobTitle());
		viewHolder.tvSubName.setText(""+attentionInfo.getSubName());
		viewHolder.tvDepartment.setText(""+attentionInfo.getDeptName());
		
		return convertView;
	}

	class ViewHolder{
		public ImageView ivIcon;
		public TextView tvName;
		public TextView tvJobTitle;
		public TextView tvSubName;
		public TextView tvDepartment;
	}
	
}
