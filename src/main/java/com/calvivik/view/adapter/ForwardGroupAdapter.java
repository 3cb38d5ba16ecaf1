/*
 * Shows a list of chat groups as forward targets, each row with a name and up to three member
 * avatars. getView binds one ChatGroupBean, showing its subject or a name taken from the group
 * name, and displayHeaders picks an avatar layout by how many header URLs the group has. Tapping a
 * row opens a confirm dialog. On confirm, the group and the bundle passed to the constructor go to
 * a new chat fragment in WorkCenterPadActivity's right pane.
 */
package com.calvivik.view.adapter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvivik.pad.R;
import com.calvivik.pad.WorkCenterPadActivity;
import com.calvivik.view.AsynImage.cache.ImageLoader;
import com.calvivik.view.bean.ChatGroupBean;

import java.util.ArrayList;

public class ForwardGroupAdapter extends BaseAdapter {
	
	private ArrayList<ChatGroupBean> dataList = null;
	private FragmentActivity mActivity ;
	private LayoutInflater layoutInflater;
	private ImageLoader mImageLoader;
	private boolean mBusy = false;
	/**
	 * Passed on unchanged under the "forward" key when a forward is confirmed.
	 */
	private Bundle bundle;

	public ForwardGroupAdapter(ArrayList<ChatGroupBean> dataList,
			FragmentActivity mActivity,Bundle bundle) {
		this.dataList = dataList;
		this.mActivity = mActivity;
		layoutInflater = LayoutInflater.from(this.mActivity);
		mImageLoader = ImageLoader.getInstance(mActivity);
		this.bundle = bundle;
	}

	public ArrayList<ChatGroupBean> getDataList() {
		return dataList;
	}

	/**
	 * Replaces the list but does not call notifyDataSetChanged; the caller must do that.
	 */
	public void setDataList(ArrayList<ChatGroupBean> dataList) {
		this.dataList = dataList;
	}

	@Override
	public int getCount() {
		return this.dataList == null ? 0 : this.dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return this.dataList.get(position);
	}

	/**
	 * The id is just the position, so ids change when the list changes.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = layoutInflater.inflate(
					R.layout.group_chat_item, null);
			holder = new ViewHolder();
			holder.userFace1 = (ImageView) convertView
					.findViewById(R.id.head_image1);
			holder.userFace2 = (ImageView) convertView
					.findViewById(R.id.head_image2);
			holder.userFace3 = (ImageView) convertView
					.findViewById(R.id.head_image3);
			holder.userFace4 = (ImageView) convertView
					.findViewById(R.id.head_image4);
			holder.bottomHeadLayout = (LinearLayout) convertView
					.findViewById(R.id.bottom_header_layout);
			holder.firstTextView = (TextView) convertView.findViewById(R.id.first_textview);
			holder.paddingView = convertView.findViewById(R.id.padding_view);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Every row but the last shows the padding view.
		if (position < dataList.size() - 1) {
			holder.paddingView.setVisibility(View.VISIBLE);
		} else {
			holder.paddingView.setVisibility(View.GONE);
		}
		
		final ChatGroupBean chatGroupBean = dataList.get(position);
		// A blank subject falls back to the group name cut before its last "|||". For example,
		// "Sales|||42" shows "Sales". A name without "|||" is shown whole.
		// getSubject must not return null.
		if(chatGroupBean.getSubject().trim().length() >0){
			holder.firstTextView.setText(chatGroupBean.getSubject());
		}else{
			String orginalName = org.apache.commons.lang3.StringUtils.substringBeforeLast(chatGroupBean.getGroupName(), "|||");
			holder.firstTextView.setText(orginalName);
		}
		

		displayHeaders(holder, position);
		// The listener is set again on each bind, so a reused row forwards to the group it shows
		// now, not the one it was made for.
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 转发消息
				forwardDialog(chatGroupBean);
			}
		});
		return convertView;
	}
	
	/**
	 * 转发至其他会话
	 * @param chatGroupBean
	 */
	private void forwardDialog(final ChatGroupBean chatGroupBean){
		String groupName;
		if(chatGroupBean.getSubject().trim().length() >0){
			groupName = chatGroupBean.getSubject();
		}else{
			groupName = org.apache.commons.lang3.StringUtils.substringBeforeLast(chatGroupBean.getGroupName(), "|||");
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setMessage("确认转发到"+groupName+"吗？");
		
		builder.setTitle("提示");

		// On confirm, builds a fresh Bundle with the group under "room", the constructor's bundle
		// under "forward" and chatType 1. It then asks the activity for a fragment in R.id.right,
		// with the tag "12," plus the group id. mActivity must be a WorkCenterPadActivity or the
		// cast throws.
		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Bundle bundle = new Bundle();
				bundle.putSerializable("room", chatGroupBean);
				bundle.putBundle("forward", ForwardGroupAdapter.this.bundle);
				bundle.putInt("chatType", 1);
				((WorkCenterPadActivity) mActivity).addFragment("12", "",
						"", "", "12," + chatGroupBean.getGroupId(),
						R.id.right, true, bundle);
			}
		});

		builder.setNegativeButton("取消",
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		builder.create().show();
	}
	
	
	/**
	 * Picks the avatar layout by URL count. 0 hides all. 1 shows userFace1 alone. 2 shows the
	 * bottom row with userFace3 and userFace4. 3 or more show userFace2 over that bottom row, so a
	 * group with 5 URLs shows the first three and drops the rest. userFace1 and userFace2 are set
	 * in every case for reused rows.
	 */
	private void displayHeaders(ViewHolder holder, int position) {
		ArrayList<String> urls = dataList.get(position).getHeaderUrls();
		switch (urls.size()) {
		case 0:
			holder.userFace1.setVisibility(View.GONE);
			holder.userFace2.setVisibility(View.GONE);
			holder.bottomHeadLayout.setVisibility(View.GONE);
			break;
		case 1:
			holder.userFace1.setVisibility(View.VISIBLE);
			holder.userFace2.setVisibility(View.GONE);
			holder.bottomHeadLayout.setVisibility(View.GONE);
			mImageLoader.DisplayImage(urls.get(0), holder.userFace1, mBusy);
			break;
		case 2:
			holder.userFace1.setVisibility(View.GONE);
			holder.userFace2.setVisibility(View.GONE);
			holder.bottomHeadLayout.setVisibility(View.VISIBLE);
			mImageLoader.DisplayImage(urls.get(0), holder.userFace3, mBusy);
			mImageLoader.DisplayImage(urls.get(1), holder.userFace4, mBusy);
			break;
		default:
			holder.userFace1.setVisibility(View.GONE);
			holder.userFace2.setVisibility(View.VISIBLE);
			holder.bottomHeadLayout.setVisibility(View.VISIBLE);
			mImageLoader.DisplayImage(urls.get(0), holder.userFace2, mBusy);
			mImageLoader.DisplayImage(urls.get(1), holder.userFace3, mBusy);
			mImageLoader.DisplayImage(urls.get(2), holder.userFace4, mBusy);
			break;
		}
	}

	/**
	 * Static, so it holds no link to the adapter.
	 */
	static class ViewHolder {
		public ImageView userFace1, userFace2, userFace3, userFace4;
		public TextView firstTextView;
		public LinearLayout bottomHeadLayout;
		public View paddingView;
	}
}
