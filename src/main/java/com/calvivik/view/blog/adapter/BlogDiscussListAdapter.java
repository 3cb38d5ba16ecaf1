/*
 * Shows the comments on one blog as list rows and lets the current user delete their own newest
 * comment. getView fills each row and wires two actions: tapping the comment area opens a
 * BlogDiscussPopMenu for that comment, and the delete control, when shown, asks for confirmation
 * through showDialog. A confirmed delete calls the server on a worker thread. runOnUiThread then
 * reports the status on the UI thread, drops the last list entry and broadcasts the removed id.
 */
package com.calvivik.view.blog.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvivik.pad.R;
import com.calvivik.view.AsynImage.cache.ImageLoader;
import com.calvivik.view.blog.BlogConstant;
import com.calvivik.view.blog.CustomTagHandle;
import com.calvivik.view.blog.common.BlogInfo;
import com.calvivik.view.blog.common.DiscussInfo;
import com.calvivik.view.blog.pop.BlogDiscussPopMenu;
import com.calvivik.view.http.EMobileHttpClientData;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.Constants;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class BlogDiscussListAdapter extends BaseAdapter{

	private Context mContext;
	private String moduleid,scopeid;
	private BlogInfo blogInfo;
	private List<DiscussInfo> mDatas;
	private ImageLoader mImageLoader;
	private int requestCode;
	
	public BlogDiscussListAdapter(Context mContext, String moduleid, String scopeid, List<DiscussInfo> mDatas,BlogInfo blogInfo,int requestCode) {
		this.mContext = mContext;
		this.moduleid = moduleid;
		this.scopeid = scopeid;
		this.mDatas = mDatas;
		mImageLoader = ImageLoader.getInstance(mContext);
		this.blogInfo = blogInfo;
		this.requestCode = requestCode;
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
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder viewHolder;
		if(convertView == null){
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.blog_discuss_list_item, null);
			viewHolder.ivIcon = (ImageView) convertView.findViewById(R.id.blog_discuss_list_item_iv_icon);
			viewHolder.tvName = (TextView) convertView.findViewById(R.id.blog_discuss_list_item_tv_name);
			viewHolder.tvTime = (TextView) convertView.findViewById(R.id.blog_discuss_list_item_tv_time);
			viewHolder.tvContext = (TextView) convertView.findViewById(R.id.blog_discuss_list_item_tv_content);
			viewHolder.llDiscuss = (LinearLayout) convertView.findViewById(R.id.blog_discuss_list_item_ll_discusslayout);
			viewHolder.llDelete = (LinearLayout) convertView.findViewById(R.id.blog_discuss_list_item_ll_delete);
			viewHolder.tvPrivate = (TextView) convertView.findViewById(R.id.blog_discuss_list_item_tv_private);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		final DiscussInfo info = mDatas.get(position);
		String name = info.getName();
		viewHolder.tvName.setText(name);
		
		try {
			// Expects createDate as "yyyy-MM-dd". Integer.valueOf drops leading zeros, so the
			// parts "03" and "07" are shown as 3 and 7, each followed by its localized unit. A
			// null or malformed value skips the whole block, and the time text is then cleared.
			String[] dateParts = info.getCreateDate().split("-");
			int y = Integer.valueOf(dateParts[0]);
			int m = Integer.valueOf(dateParts[1]);
			int d = Integer.valueOf(dateParts[2]);
			String timeInfo = y+mContext.getResources().getString(R.string.year)+m+mContext.getResources().getString(R.string.month)+d+mContext.getResources().getString(R.string.day)
					+" "+info.getCreateTime();
			// A null comment type throws here and lands in the catch, so the time text is blanked
			// even when the date parsed; type "1" appends the localized private-comment label.
			if(info.getCommentType().equals("1")){
				timeInfo+="("+mContext.getResources().getString(R.string.private_comment)+")"; 
			}
			viewHolder.tvTime.setText(timeInfo);
		} catch (Exception e) {
			viewHolder.tvTime.setText("");
		}
		if(info.getImageUrl() != null){
			String iconPathString = Constants.serverAdd.replace("client", "downloadpic")+"?url="+Uri.encode(info.getImageUrl())+"&thumbnail=1";
			mImageLoader.DisplayImage(iconPathString, viewHolder.ivIcon,false);
		}else{
			viewHolder.ivIcon.setImageResource(R.drawable.widget_dface_loading);
		}
		// Content is parsed as HTML, with CustomTagHandle given the tags Html does not handle
		// itself, and LinkMovementMethod makes links in it respond to taps; null content shows as
		// the text "null".
		viewHolder.tvContext.setText(Html.fromHtml(""+info.getContent(), null,new CustomTagHandle(mContext)));
		viewHolder.tvContext.setClickable(true);
		viewHolder.tvContext.setMovementMethod(LinkMovementMethod.getInstance());
		
		// Listeners are set on every bind, not only on inflation, so a recycled row acts on its
		// current DiscussInfo rather than the one it was built for.
		viewHolder.llDiscuss.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				BlogDiscussPopMenu popMenu = new BlogDiscussPopMenu(mContext, info,blogInfo,requestCode,moduleid, scopeid);
				popMenu.showAsDropDown(v);
			}
		});
		// Delete is offered only on the last row, only within ten minutes of creation and only to
		// the comment's author; date and time are joined with a space to match the pattern
		// showDeleteIcon parses.
		if(position == mDatas.size() - 1 && showDeleteIcon(info.getCreateDate()+" "+info.getCreateTime()) && info.getUserId().equals(Constants.contactItem.id)){
			viewHolder.llDelete.setVisibility(View.VISIBLE);
		}else{
			viewHolder.llDelete.setVisibility(View.GONE);
		}
		viewHolder.llDelete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDialog(mContext.getString(R.string.prompt), "确认删除评论？", info);
			}
		});
		
		return convertView;
	}
	
	/**
	 * The negative button has no listener and only dismisses the dialog; the positive button
	 * starts a worker thread because Android does not allow the network call on the UI thread.
	 */
	private void showDialog(String tip, String message,final DiscussInfo info){
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext); 
		builder.setTitle(tip); 
		builder.setMessage(message); 
		builder.setNegativeButton(mContext.getResources().getString(R.string.cancel), null); 
		builder.setPositiveButton(mContext.getResources().getString(R.string.sure), new DialogInterface.OnClickListener() { 
	    @Override
	    public void onClick(DialogInterface dialog, int which) { 
	 
	    new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						String discussId = info.getDiscussantId();
						if(discussId == null || discussId.equals("")){
							discussId = "0";
						}
						// Any exception here, such as a failed request or a reply without a status
						// field, becomes an empty status, which the UI step reports as a failed
						// delete.
						String status = EMobileHttpClientData.deleteBlogComment(Constants.contactItem.id, moduleid, scopeid, info.getId(), discussId).getString("status");
						runOnUiThread(status);
					} catch (Exception e) {
						runOnUiThread("");
					}
				}
			}).start();
	    } 
	    }); 
		AlertDialog alertDialog = builder.create(); 
		alertDialog.show(); 
	}
	
	/**
	 * mContext must be an Activity for this cast. Status "1" means deleted, "-1" and "-2" are the
	 * refusals for a newer comment and for the ten-minute limit, and anything else is a general
	 * failure.
	 */
	private void runOnUiThread(final String status) {
		((Activity) mContext).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if(status.equals("1")){
					ActivityUtil.DisplayToast(mContext, "删除评论成功！");
					if(mDatas.size() > 0){
						// Removes the last entry rather than searching for the deleted comment,
						// which lines up because delete is only offered on the last row; the size
						// check skips removal and broadcast when the list is already empty.
						String id = mDatas.remove(mDatas.size()-1).getId();
						notifyDataSetChanged();
						Intent intent = new Intent();
						intent.setAction("com.calvivik.pad.blog.broadcast");
						intent.putExtra("RequestCode", BlogConstant.SEND_BROADCAST_CODE_4_DELETE_COMMENT);
						intent.putExtra("ID", id);
						mContext.sendBroadcast(intent);
					}
				}else if(status.equals("-1")){
					ActivityUtil.DisplayToast(mContext, "有新的评论，不能删除。");
				}else if(status.equals("-2")){
					ActivityUtil.DisplayToast(mContext, "评论时间超过10分钟，不能删除。");
				}else{
					ActivityUtil.DisplayToast(mContext, "删除失败。");
				}
			}
		});
	}
	
	/**
	 * Returns true when the parsed time is less than 600000 ms before now: created at 10:00:00 and
	 * checked at 10:09:59 gives 599000 and true, while 10:10:00 gives exactly 600000 and false. A
	 * future time also gives true, and a string that fails to parse logs the error and gives
	 * false.
	 */
	private  boolean showDeleteIcon(String date1) {
		final int TEN_MIN = 10*60*1000;
		boolean retboolean = false;
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		try {
			Date dt1 = df.parse(date1);
			Date dt2 = Calendar.getInstance().getTime();
			if (dt2.getTime()-dt1.getTime() < TEN_MIN) { 
				retboolean = true;
			}
		} catch (Exception exception) {
				exception.printStackTrace();
			}
		return retboolean; 
	}
	
	class ViewHolder{
		public ImageView ivIcon;
		public TextView tvName;
		public TextView tvTime;
		public TextView tvContext;
		public TextView tvPrivate;
		public LinearLayout llDiscuss;
		public LinearLayout llDelete;
	}

}
