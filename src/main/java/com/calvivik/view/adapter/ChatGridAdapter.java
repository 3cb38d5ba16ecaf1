/*
 * Fills the participant grid of a group-chat settings screen. Each map is either a member or a
 * pseudo-tile whose "loginid" is "add", "del" or "none". The hosting fragment must implement
 * FuncItem; it decides delete mode and admin status and receives the tile callbacks. In delete
 * mode, tapping a non-admin avatar passes that member to viewPagerChange. Otherwise a tap opens
 * the person's info in WorkCenterPadActivity. The add tile opens HrMainActivity for a result with
 * request code 1000.
 */
package com.calvivik.view.adapter;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.valberen.view.fragment.ChatBaseFragment;
import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.HrMainActivity;
import com.calvivik.pad.R;
import com.calvivik.pad.WorkCenterPadActivity;
import com.calvivik.view.AsynImage.cache.ImageLoader;
import com.calvivik.view.sqlite.SQLTransaction;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.Constants;

import java.util.List;
import java.util.Map;

/**
 * 群聊设置参与人适配器
 */
public class ChatGridAdapter extends BaseAdapter {
	/**
	 * Callbacks the adapter expects from its fragment. isDelete and isAdmin are read at bind time
	 * and again at click time. changeMode is called when the "del" tile is tapped.
	 */
	public interface FuncItem {
		public boolean isDelete();
		public boolean isAdmin(String loginId);
		public void viewPagerChange(Map<String, String> item);
		public int getFunBtnCount();
		public void changeMode();
	}
	private List<Map<String, String>> data;
	private LayoutInflater inflater; 
	private ChatBaseFragment mFragment;
	private FuncItem deleteItem;
	private int textColor;
	
	/**
	 * The fragment is cast to FuncItem, so a fragment that does not implement it throws
	 * ClassCastException here. A null headerColor falls back to white; a non-null one must be a
	 * string Color.parseColor accepts, or construction fails.
	 */
	public ChatGridAdapter(List<Map<String, String>> data, ChatBaseFragment mFragment, String headerColor) {
		super();
		this.data = data;
		this.mFragment = mFragment;
		this.inflater = mFragment.getActivity().getLayoutInflater();
		this.deleteItem = (FuncItem) mFragment;
		if(headerColor != null){
			this.textColor = Color.parseColor(headerColor);
		}else{
			this.textColor = Color.WHITE;
		}
	}
	
	public int getCount() {
		return data != null ? data.size() : 0;
	}

	public Object getItem(int position) {
		return (data != null)? data.get(position) : null;
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Views are recycled through ViewHolder. Every branch below therefore sets the visibility of
	 * each child it shows, because a reused cell keeps the state of the member it showed last.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.group_grid_item, null);
			holder.headerImageView = (ImageView) convertView.findViewById(R.id.grid_item_image);
			holder.functButton = (ImageButton) convertView.findViewById(R.id.grid_item_func);
			holder.nameTextView = (TextView) convertView.findViewById(R.id.grid_item_label);
			holder.deleteView = convertView.findViewById(R.id.deleteLayout);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		final Map<String, String> userMap = data.get(position);
		// The delete badge appears only in delete mode and only for non-admins. The add, del and
		// none branches below hide it again whatever this step chose.
		if(deleteItem.isDelete()){
			if(deleteItem.isAdmin(userMap.get("loginid"))){
				holder.deleteView.setVisibility(View.GONE);
			} else {
				holder.deleteView.setVisibility(View.VISIBLE);
			}
			
		}else{
			holder.deleteView.setVisibility(View.GONE);
		}
		holder.nameTextView.setText(userMap.get("Name"));
		holder.nameTextView.setTextColor(textColor);
		
		//判断图标类型
		if("add".equals(userMap.get("loginid"))){
			//添加图标
			holder.functButton.setBackgroundResource(R.drawable.grid_add);
			holder.functButton.setVisibility(View.VISIBLE);
			holder.headerImageView.setVisibility(View.GONE);
			holder.deleteView.setVisibility(View.GONE);
		} else if ("del".equals(userMap.get("loginid"))){
			//删除图标
			holder.functButton.setBackgroundResource(R.drawable.grid_del);
			holder.functButton.setVisibility(View.VISIBLE);
			holder.headerImageView.setVisibility(View.GONE);
			holder.deleteView.setVisibility(View.GONE);
		} else if ("none".equals(userMap.get("loginid"))){
			holder.functButton.setVisibility(View.GONE);
			// INVISIBLE rather than GONE keeps the empty cell's space in the grid, so the "none"
			// tile acts as a blank spacer.
			holder.headerImageView.setVisibility(View.INVISIBLE);
			holder.deleteView.setVisibility(View.GONE);
		} else {
			holder.functButton.setVisibility(View.GONE);
			holder.headerImageView.setVisibility(View.VISIBLE);
			if (userMap.get("HeaderURL") != null && userMap.get("HeaderURL").trim().length() > 0) {
				// The download address is derived by replacing every "client" in
				// Constants.serverAdd with "downloadpic". HeaderURL and thumbnail=1 are then
				// appended as query parameters.
				String iconUrl = Constants.serverAdd.replace("client", "downloadpic") + "?url=" + userMap.get("HeaderURL") + "&thumbnail=1";
				ImageLoader.getInstance(mFragment.getActivity()).DisplayImage(iconUrl,holder.headerImageView, false);
			} else {
				// The placeholder is needed because a recycled ImageView may still hold the
				// previous member's avatar.
				holder.headerImageView.setImageResource(R.drawable.widget_dface_loading);
			}
		}
		
		//删除模式下点击头像移除非管理员成员，否则查看人员信息
		holder.headerImageView.setOnClickListener(new View.OnClickListener() {
			// This listener is rebuilt on each bind so it captures this position's userMap. Delete
			// mode is checked when the tap happens, not when the cell was drawn.
			public void onClick(View view) {
				if(deleteItem.isDelete()){
					if(!deleteItem.isAdmin(userMap.get("loginid"))){
						deleteItem.viewPagerChange(userMap);
					}
				}else{
					showPersonInfo(userMap.get("ID"));
				}
			}
		});
		//点击添加、删除图标监听
		holder.functButton.setOnClickListener(new View.OnClickListener() {
			// The button is visible only on the add and del tiles, so only those two values are
			// handled.
			public void onClick(View v) {
				if (userMap.get("loginid").equals("add")){
					// Before picking people, single-select is switched off in preferences and all
					// previous selections are reset. The result comes back to the fragment under
					// request code 1000.
					EMobileApplication.mPref.edit().putBoolean("isSingleSelecte", false).commit();
					SQLTransaction.getInstance().resetPeopleUnseletect();
					mFragment.startActivityForResult(new Intent(mFragment.getActivity(), HrMainActivity.class),
							1000);
				} else if (userMap.get("loginid").equals("del")){
					deleteItem.changeMode();
				}
			}
		});
		return convertView;
	}
	
	/**
	 * 查看人员信息
	 */
	public void showPersonInfo(final String userId) {
		// With a usable id, the info page opens only when the host is a WorkCenterPadActivity. It
		// is added into R.id.right with tag "6" and key "6,<userId>", and the two host layouts are
		// swapped. Other hosts get no visible effect.
		if (ActivityUtil.isNull(userId)) {
			ActivityUtil.DisplayToast(mFragment.getActivity(), "找不到人员id");
		} else {
			Bundle bundle = new Bundle();
			bundle.putString("userId", userId);
			bundle.putBoolean("shouldShowBack", true);
			if(mFragment.getActivity() instanceof WorkCenterPadActivity){
				((WorkCenterPadActivity)mFragment.getActivity()).addFragment("6", "", "", "", "6," + userId,
						R.id.right, false, bundle);
				((WorkCenterPadActivity)mFragment.getActivity()).new_layout.setVisibility(View.INVISIBLE);
				((WorkCenterPadActivity)mFragment.getActivity()).create_in.setVisibility(View.VISIBLE);
			}
		}
	}
	
	public class ViewHolder{
		public ImageView headerImageView;
		public ImageButton functButton;
		public TextView nameTextView;
		public View deleteView;
	}
}
