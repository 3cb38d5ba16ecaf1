/*
 * Shows a contact list with alphabetic section headers and per-row selection check boxes. Each
 * header and divider is worked out by comparing the first character of PYName with the previous
 * and next rows. The grouping therefore relies on dataList being ordered by that field. Selecting
 * or deselecting writes "selected" to both the row map and the database, then posts messages 1000
 * and 1001 to the fragment's handler. A row tap either toggles selection in multi-choice mode or
 * opens a chat detail fragment. allDataList is used only to clear all selections.
 */
package com.calvivik.view.adapter;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valberen.view.fragment.WeXinMainFragment;
import com.calvivik.pad.R;
import com.calvivik.pad.WorkCenterPadActivity;
import com.calvivik.view.AsynImage.cache.ImageLoader;
import com.calvivik.view.sqlite.SQLTransaction;
import com.calvivik.view.util.Constants;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ContactsListAdapter extends BaseAdapter {
	// 方便取的listitem文件信息
	private LayoutInflater layoutInflater;
	/**
	 * The click handlers read and write the fragment's isMultiChoice and detailId fields directly.
	 */
	private WeXinMainFragment mFragment;
	private ImageLoader mImageLoader;
	/**
	 * Passed as the third argument of each DisplayImage call. setFlagBusy changes it only for rows
	 * bound afterwards.
	 */
	private boolean mBusy = false;
	private Handler mHandler;
	/**
	 * dataList holds the rows on screen, while allDataList is the set that setAllUnselect resets.
	 * A null argument leaves the field null, and getCount then reports 0.
	 */
	private ArrayList<Map<String,String>> dataList;
	private ArrayList<Map<String,String>> allDataList;

	public ContactsListAdapter(WeXinMainFragment mActivity, Handler mHandler, ArrayList<Map<String,String>> dataList,ArrayList<Map<String,String>> allDataList) {
		layoutInflater = LayoutInflater.from(mActivity.getActivity());
		mFragment = mActivity;
		this.mHandler = mHandler;
		mImageLoader = ImageLoader.getInstance(mActivity.getActivity());
		if(dataList != null){
			this.dataList = dataList;
		}
		if(allDataList != null){
			this.allDataList = allDataList;
		}
	}
	
	@Override
	public int getCount() {
		return dataList == null ? 0 : dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.wechat_hr_list_item,null);
			viewHolder = new ViewHolder();
			viewHolder.checkBox = (ImageView) convertView.findViewById(R.id.check_box);				//多选框
			viewHolder.firstCharHintTextView = (TextView) convertView.findViewById(R.id.text_first_char_hint);	//一级目录
			viewHolder.nameTextView = (TextView) convertView.findViewById(R.id.user_name);			//人员姓名
			viewHolder.userFace = (ImageView) convertView.findViewById(R.id.user_face);				//头像 
			viewHolder.paddingView = convertView.findViewById(R.id.padding_view);					//底部padding view
			viewHolder.underLine = convertView.findViewById(R.id.under_line);						//二级目录分割线
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Every row except the last shows the bottom padding view.
		if(position < (dataList.size()-1)){
			viewHolder.paddingView.setVisibility(View.VISIBLE);
		} else {
			viewHolder.paddingView.setVisibility(View.GONE);
		}
		final Map<String, String> people = dataList.get(position);
		
		String nameText = people.get("Name");						//人员姓名
		viewHolder.nameTextView.setText(nameText);					//设置人员姓名
		// '#' stands in for a missing or blank PYName, both for this row and its neighbours, so
		// consecutive such rows share a single "#" header. Example: PYNames "an", "bo", "bei" give
		// header A at row 0, header B at row 1 and no header at row 2.
		char currentChar = '#';										//本次循环的字母
		char preChar ='#';											//上一个循环的字母
		if(position-1 >= 0){										//算出上一个循环的字母是否存在
			if(dataList.get(position-1).get("PYName") != null 
					&& dataList.get(position-1).get("PYName").trim().length() > 0){
				preChar = dataList.get(position-1).get("PYName").charAt(0);
			} else {
				preChar = '#';
			}
		}
		if(people.get("PYName") != null && people.get("PYName").trim().length() > 0 ){
			// Blank is tested on the trimmed value, but charAt(0) reads the untrimmed one. A
			// PYName with a leading space therefore groups under ' '.
			currentChar = people.get("PYName").charAt(0);
		}
		//如果本次循环的字母与前一个循环的字母不同，就显示一级目录
		if(currentChar != preChar){
			viewHolder.firstCharHintTextView.setVisibility(View.VISIBLE);
			viewHolder.firstCharHintTextView.setText(String.valueOf(currentChar).toUpperCase(Locale.getDefault()));
		} else {
			viewHolder.firstCharHintTextView.setVisibility(View.GONE);
		}
		char nextChar = '#';									//下一个循环的字母
		// The underline is shown only when the next row shares this row's first character, so it
		// never appears after the last row or the last row of a group. Example: "bo" followed by
		// "bei" shows it, and "bei" followed by "chen" hides it.
		if(position+1 < dataList.size()){						//算出下一个循环的字母是否存在
			if(position+1 >= 0){
				if(dataList.get(position+1).get("PYName") != null 
						&& dataList.get(position+1).get("PYName").trim().length() > 0){
					nextChar = dataList.get(position+1).get("PYName").charAt(0);
				} else {
					nextChar = '#';
				}
			}
			//如果本次循环的字母与下一个循环的字母相同，就显示二级目录分割线
			if(currentChar != nextChar){
				viewHolder.underLine.setVisibility(View.GONE);
			} else {
				viewHolder.underLine.setVisibility(View.VISIBLE);
			}
		} else {
			viewHolder.underLine.setVisibility(View.GONE);
		}
		// Only the string "1" counts as selected; null or any other value shows the empty box.
		if("1".equals(people.get("selected"))){
			viewHolder.checkBox.setImageResource(R.drawable.check_box_selected);
		} else {
			viewHolder.checkBox.setImageResource(R.drawable.check_box_unselected);
		}
		// The placeholder is set first so a recycled row never shows the previous contact's face
		// while the image loads or when there is no HeaderURL.
		viewHolder.userFace.setImageResource(R.drawable.widget_dface_loading);
		if (people.get("HeaderURL") != null && people.get("HeaderURL").trim().length() > 0) {
			String iconUrl = Constants.serverAdd.replace("client", "downloadpic") + "?url=" + people.get("HeaderURL") + "&thumbnail=1";
			mImageLoader.DisplayImage(iconUrl,viewHolder.userFace, mBusy);
		}
		// These final copies let the listeners update this row's check icon after binding.
		final ImageView checkView = viewHolder.checkBox;
		final ImageView iView = viewHolder.userFace;
		
		//监听多选框点击事件
		checkView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checks run in order: a blank loginid shows a toast, then the user's own ID shows
				// a toast, and only then does the tap toggle selection. A check-box tap also turns
				// on multi-choice mode for later row taps.
				if(!StringUtils.isBlank(people.get("loginid"))){
					String id = people.get("ID");
					if(!Constants.contactItem.id.equals(id)){
						mFragment.isMultiChoice = true;
						if(!"1".equals(people.get("selected"))){//没选中的状态
							// state is true whenever the face view was found. Selecting then posts
							// what=1000 with arg2=0 followed by an empty 1001. Deselecting posts
							// what=1000 with arg2=1.
							boolean state = (iView == null) ? false : true;
							if(state){
								Message msg = new Message();
								msg.what = 1000;
								msg.arg2 = 0;
								mHandler.sendMessage(msg);
								mHandler.sendEmptyMessage(1001);
							}
							SQLTransaction.getInstance().updateHrmResource(people.get("ID"), "1");
							people.put("selected", "1");
							checkView.setImageResource(R.drawable.check_box_selected);
						} else {
							people.put("selected", "0");
							SQLTransaction.getInstance().updateHrmResource(people.get("ID"), "0");
							checkView.setImageResource(R.drawable.check_box_unselected);
							Message msg = new Message();
							msg.what = 1000;
							msg.arg2 = 1;
							mHandler.sendMessage(msg);
						}
					}else{
						Toast.makeText(mFragment.getActivity(), "自己无法和自己聊天", Toast.LENGTH_SHORT).show();
					}
				}else{
					Toast.makeText(mFragment.getActivity(), "没有登录帐号，无法进入聊天", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		//监听每个Item的点击事件
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!StringUtils.isBlank(people.get("loginid"))){
					String id = people.get("ID");
					if(!Constants.contactItem.id.equals(id)){
						// In multi-choice mode a row tap behaves like the check box. Otherwise the
						// contact opens in R.id.right as fragment "12" with key "12,<ID>", and is
						// skipped when detailId already equals this ID so a repeat tap does not
						// stack it. The host is cast to WorkCenterPadActivity.
						if(mFragment.isMultiChoice){  //是否开启多选
							if(!"1".equals(people.get("selected"))){//没选中的状态
								boolean state = (iView == null) ? false : true;
								if(state){
									Message msg = new Message();
									msg.what = 1000;
									msg.arg2 = 0;
									mHandler.sendMessage(msg);
									mHandler.sendEmptyMessage(1001);
								}
								SQLTransaction.getInstance().updateHrmResource(people.get("ID"), "1");
								people.put("selected", "1");
								checkView.setImageResource(R.drawable.check_box_selected);
							} else {
								people.put("selected", "0");
								SQLTransaction.getInstance().updateHrmResource(people.get("ID"), "0");
								checkView.setImageResource(R.drawable.check_box_unselected);
								Message msg = new Message();
								msg.what = 1000;
								msg.arg2 = 1;
								mHandler.sendMessage(msg);
							}
						}else if(!id.equals(mFragment.detailId)) {
							mFragment.detailId = id;
							Bundle bundle = new Bundle();
							bundle.putString("loginid", people.get("loginid"));
							((WorkCenterPadActivity)mFragment.getActivity()).addFragment("12", "", "", "", "12,"
									+ mFragment.detailId, R.id.right, true, bundle);
						}
					}else{
						Toast.makeText(mFragment.getActivity(), "自己无法和自己聊天", Toast.LENGTH_SHORT).show();
					}
				}else{
					Toast.makeText(mFragment.getActivity(), "没有登录帐号，无法进入聊天", Toast.LENGTH_SHORT).show();
				}
			}
		});
		return convertView;
	}
	
	/**
	 * Only the stored flag changes; rows already bound keep the value they were drawn with.
	 */
	public void setFlagBusy(boolean state){
		this.mBusy = state;
	}
	
	public ImageLoader getImageLoader(){
		return mImageLoader;
	}
	
	/**
	 * Only the maps are cleared, not the database rows written by updateHrmResource. Rows on
	 * screen reflect the change after notifyDataSetChanged only where dataList holds the same map
	 * objects as allDataList.
	 */
	public void setAllUnselect(){
		for(int i = 0; i < allDataList.size(); i++){
			allDataList.get(i).put("selected", "0");
		}
		this.notifyDataSetChanged();
	}
	
	static class ViewHolder {
		public ImageView checkBox;
		public TextView firstCharHintTextView;
		public TextView nameTextView;
		public ImageView userFace;
		public View paddingView;
		public View underLine;
	}
}
