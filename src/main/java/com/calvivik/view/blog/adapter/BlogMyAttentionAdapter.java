/*
 * Lists the users the current user follows. Each row shows an avatar, name, job title, sub name
 * and department, plus a toggle that cancels or restores the follow. A tap sends the request on a
 * new background thread. On status "1" it posts back through the Activity's UI thread, records the
 * user in cancelledAttentions, and repaints the row only if the row still shows that user. getView
 * reads the same set on every bind, so toggle state survives row recycling. The context must be an
 * Activity, because the callbacks cast it.
 */
package com.calvivik.view.blog.adapter;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvivik.pad.R;
import com.calvivik.view.AsynImage.cache.ImageLoader;
import com.calvivik.view.adapter.SwipeBaseAdapter;
import com.calvivik.view.blog.common.AttentionInfo;
import com.calvivik.view.http.EMobileHttpClientData;
import com.calvivik.view.util.Constants;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class BlogMyAttentionAdapter extends SwipeBaseAdapter {
	
	private Context mContext;
	private ImageLoader mImageLoader;
	private String moduleid;
	private String scopeid;
	private List<AttentionInfo> attentionDatas;
	/**
	 * Membership compares AttentionInfo by reference, not equals, so two entries holding equal
	 * data are tracked separately. The set outlives the row views; it is the only record of
	 * toggles made in this adapter.
	 */
	private final Set<AttentionInfo> cancelledAttentions = Collections.newSetFromMap(new IdentityHashMap<AttentionInfo, Boolean>());
	public BlogMyAttentionAdapter(Context context, String moduleid, String scopeid, List<AttentionInfo> attentionDatas) {
		this.mContext = context;
		this.moduleid = moduleid;
		this.scopeid = scopeid;
		this.attentionDatas = attentionDatas;
		mImageLoader = ImageLoader.getInstance(context);
	}
	
	@Override
	public void addAll(List addList) {
		// Appends to the list passed to the constructor, so the caller's list grows too, then
		// redraws.
		attentionDatas.addAll(addList);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null list counts as empty.
		return attentionDatas == null ? 0 : attentionDatas.size();
	}

	@Override
	public Object getItem(int pos) {
		return attentionDatas == null ? pos : attentionDatas.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.blog_pad_my_attention_item, null);
			
			holder.ivIcon = (ImageView) convertView.findViewById(R.id.blog_my_blog_view_my_attention_item_iv_icon);
			holder.tvName = (TextView) convertView.findViewById(R.id.blog_my_blog_view_my_attention_item_tv_name);
			holder.tvJobTitle = (TextView) convertView.findViewById(R.id.blog_my_blog_view_my_attention_item_tv_jobTitle);
			holder.tvSubName = (TextView) convertView.findViewById(R.id.blog_my_blog_view_my_attention_item_tv_subName);
			holder.tvDepartment = (TextView) convertView.findViewById(R.id.blog_my_blog_view_my_attention_item_tv_deptName);
			holder.llCancelLayout = (LinearLayout) convertView.findViewById(R.id.blog_my_blog_view_my_attention_item_ll_cancelLayout);
			
			holder.ivCancel = (ImageView) convertView.findViewById(R.id.blog_my_blog_view_my_attention_item_iv_cancel);
			holder.tvCancel = (TextView) convertView.findViewById(R.id.blog_my_blog_view_my_attention_item_tv_text);
			
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		final AttentionInfo attentionInfo = attentionDatas.get(position);
		final ImageView imageView = holder.ivCancel;
		final TextView textView = holder.tvCancel;
		if(attentionInfo.getImageUrl()!= null){
			// The image path is percent-encoded so its slashes and query characters stay inside
			// the url parameter; thumbnail=1 is sent with every request.
			String url = Constants.serverAdd.replace("client", "downloadpic") + "?url=" + Uri.encode(attentionInfo.getImageUrl()) + "&thumbnail=1";
			mImageLoader.DisplayImage(url, holder.ivIcon, isSliding());
		}else{
			holder.ivIcon.setImageResource(R.drawable.widget_dface_loading);
		}
		holder.tvName.setText(attentionInfo.getUserName());
		// Concatenating with "" turns a null field into the text "null" rather than an empty view.
		holder.tvJobTitle.setText(""+ attentionInfo.getJobTitle());
		holder.tvSubName.setText(""+ attentionInfo.getSubName());
		holder.tvDepartment.setText(""+ attentionInfo.getDeptName());
		
		// Chooses the icon, text and tag for this bind from the shared set; users who were never
		// toggled default to the cancel button.
		final boolean cancelled = cancelledAttentions.contains(attentionInfo);
		imageView.setImageResource(cancelled ? R.drawable.blog_pad_add : R.drawable.blog_pad_cancel);
		textView.setText(cancelled ? "添加关注" : mContext.getResources().getString(R.string.cancel_attention));
		// Records which item this recycled row currently shows; the callbacks compare against it
		// before touching the views.
		holder.attentionInfo = attentionInfo;
		final ViewHolder boundHolder = holder;
		
		final LinearLayout linearLayout = holder.llCancelLayout;
		// Every bind resets a recycled row to the state recorded for its user with the matching icon and text.
		// Otherwise a row last toggled would show stale state for a different user.
		linearLayout.setTag(cancelled ? "Add" : "Cancel");
		// A new listener is set on each bind, so it captures this bind's attentionInfo and this
		// row's views.
		linearLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				// The tag, set at bind or by the last successful callback, decides the request:
				// "Cancel" unfollows and "Add" follows again.
				final String tag = (String) view.getTag();
				final View v = view;
				// 状态 "1" 代表成功
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							JSONObject jsStatus = null;
							if(tag.equals("Cancel")){
								 jsStatus = EMobileHttpClientData.sendCancelAttentionRequest(Constants.contactItem.id, moduleid, scopeid, attentionInfo.getUserId());
								 // Only a status of "1" counts as success; a null response or any
								 // other status leaves the row as it was. A missing "status" key
								 // throws and lands in the catch below.
								 if(jsStatus != null && jsStatus.getString("status").equals("1")){
										((Activity)mContext).runOnUiThread(new Runnable() {
											public void run() {
												// The set is updated before the identity check, so
												// the new state is kept even if the row now shows
												// another user; the next bind of this user displays
												// it.
												cancelledAttentions.add(attentionInfo);
												// This is a reference check. If the row was rebound
												// while the request ran, its views belong to someone
												// else and are left alone.
												if (boundHolder.attentionInfo != attentionInfo) {
													return;
												}
												v.setTag("Add");
												imageView.setImageResource(R.drawable.blog_pad_add);
												textView.setText("添加关注");
											}
										});
									}
							}else if(tag.equals("Add")){
								jsStatus = EMobileHttpClientData.sendAddAttentionRequest(Constants.contactItem.id, moduleid, scopeid, attentionInfo.getUserId());
								if(jsStatus != null && jsStatus.getString("status").equals("1")){
									((Activity)mContext).runOnUiThread(new Runnable() {
										public void run() {
											cancelledAttentions.remove(attentionInfo);
											if (boundHolder.attentionInfo != attentionInfo) {
												return;
											}
											v.setTag("Cancel");
											imageView.setImageResource(R.drawable.blog_pad_cancel);
											textView.setText(mContext.getResources().getString(R.string.cancel_attention));
										}
									});
								}
							}
						} catch (Exception e) {
							// Any failure, network or JSON, is only printed; the row keeps its
							// previous state and tag.
							e.printStackTrace();
						}
					}
				}).start();
			}
		});
		
		return convertView;
	}
	
	/**
	 * Cached on the row view's tag so findViewById runs only when a row is inflated.
	 */
	class ViewHolder {

		public LinearLayout llCancelLayout;
		public AttentionInfo attentionInfo;
		public ImageView ivCancel;
		public TextView tvCancel;
		public ImageView ivIcon;
		public TextView tvName;
		public TextView tvJobTitle;
		public TextView tvSubName;
		public TextView tvDepartment;
	
	}

}
