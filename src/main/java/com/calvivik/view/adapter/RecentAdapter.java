package com.calvivik.view.adapter;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valberen.view.fragment.WeXinMainFragment;
import com.calvivik.pad.R;
import com.calvivik.pad.WorkCenterPadActivity;
import com.calvivik.view.AsynImage.cache.ImageLoader;
import com.calvivik.view.bean.ChatGroupBean;
import com.calvivik.view.bean.RecentBean;
import com.calvivik.view.sqlite.SQLTransaction;
import com.calvivik.view.util.Constants;
import com.calvivik.view.util.DateUtil;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class RecentAdapter extends BaseAdapter
{
	private LayoutInflater layoutInflater;
	private ArrayList<RecentBean> dataList;
	private WeXinMainFragment mFragment;
	private int mRightWidth = 0;
	private boolean mBusy = false;
	private ImageLoader mImageLoader;

	public RecentAdapter(ArrayList<RecentBean> dataList, WeXinMainFragment mFragment, int mRightWidth)
	{
		this.dataList = dataList;
		this.mFragment = mFragment;
		layoutInflater = LayoutInflater.from(mFragment.getActivity());
		mImageLoader = ImageLoader.getInstance(mFragment.getActivity());
		this.mRightWidth = mRightWidth;
	}

	public ArrayList<RecentBean> getDataList()
	{
		return dataList;
	}
	
	public void setDataList(ArrayList<RecentBean> dataList)
	{
		this.dataList = dataList;
	}
	
	@Override
	public int getCount()
	{
		return dataList == null ? 0 : dataList.size();
	}
	
	@Override
	public Object getItem(int position)
	{
		return dataList.get(position);
	}
	
	
	@Override
	public long getItemId(int position)
	{
		return position;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder = null;
		if (convertView == null)
		{
			convertView = layoutInflater.inflate(R.layout.recent_chat_item, null);
			holder = new ViewHolder();
			holder.userFace1 = (ImageView) convertView.findViewById(R.id.head_image1);
            holder.userFace2 = (ImageView) convertView.findViewById(R.id.head_image2);
            holder.userFace3 = (ImageView) convertView.findViewById(R.id.head_image3);
            holder.userFace4 = (ImageView) convertView.findViewById(R.id.head_image4);
            holder.bottomHeadLayout = (LinearLayout)convertView.findViewById(R.id.bottom_header_layout);
			holder.firstTextView = (TextView) convertView.findViewById(R.id.first_textview);
			holder.secondeTextView = (TextView) convertView.findViewById(R.id.second_textview);
			holder.badgeTextView = (TextView) convertView.findViewById(R.id.badge_text);
			holder.describeTextView = (TextView) convertView.findViewById(R.id.describe_textview);
			
			holder.item_left = convertView.findViewById(R.id.item_left);
			holder.item_right = convertView.findViewById(R.id.item_right);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		
		LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		holder.item_left.setLayoutParams(lp1);
		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(mRightWidth, LinearLayout.LayoutParams.MATCH_PARENT);
		holder.item_right.setLayoutParams(lp2);
		
		final RecentBean personMap = dataList.get(position);

		// 时间
		holder.describeTextView.setText(DateUtil.dateFormat(personMap.getItems().get("create_time")));
		
		// 联系类型
		if (personMap.getItems().get("contact_type").equals("0"))
		{
			holder.userFace1.setVisibility(View.VISIBLE);
			holder.userFace1.setImageResource(R.drawable.widget_dface_loading);
			holder.userFace2.setVisibility(View.GONE);
			holder.bottomHeadLayout.setVisibility(View.GONE);
			// 姓名
			holder.secondeTextView.setText((CharSequence) personMap.getItems().get("Name"));
			// 头像异步
			if( personMap.getItems().get("HeaderURL") != null && personMap.getItems().get("HeaderURL").trim().length() > 0 ){
				String imageUrl = Constants.serverAdd.replace("client", "downloadpic")+"?url="+personMap.getItems().get("HeaderURL")+"&thumbnail=1";
				mImageLoader.DisplayImage(imageUrl, holder.userFace1, mBusy);
		    }
		}
		else if (personMap.getItems().get("contact_type").equals("1"))
		{
			String groupName = personMap.getItems().get("subject");
			if (groupName == null || groupName.trim().length() == 0)
			{
				groupName = personMap.getItems().get("group_name").substring(0, personMap.getItems().get("group_name").indexOf("|||"));
			}
			holder.secondeTextView.setText(groupName);

			displayHeaders(holder, position);
		}
		else if (personMap.getItems().get("contact_type").equals("2"))
		{
			holder.userFace1.setVisibility(View.VISIBLE);
			holder.userFace1.setImageResource(R.drawable.recente_borastcast);
			holder.userFace2.setVisibility(View.GONE);
			holder.bottomHeadLayout.setVisibility(View.GONE);
			holder.secondeTextView.setText("广播");
		}
		// 描述
		if (personMap.getItems().get("contact_type").equals("1") || personMap.getItems().get("contact_type").equals("2"))
		{
			if (!StringUtils.isBlank((CharSequence) personMap.getItems().get("last_message")))
			{
				holder.firstTextView.setText(personMap.getItems().get("from_name") + ":" + personMap.getItems().get("last_message"));
			}
			else
			{
				holder.firstTextView.setText("");
			}
		}
		else
		{
			holder.firstTextView.setText((CharSequence) personMap.getItems().get("last_message"));
		}
		// 提醒数量
		int unread = NumberUtils.toInt(personMap.getItems().get("unread_num"), 0);
		if (unread <= 0)
		{
			holder.badgeTextView.setVisibility(View.GONE);
		}
		else if (unread > 99)
		{
			holder.badgeTextView.setText("99+");
			holder.badgeTextView.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.badgeTextView.setText((CharSequence) personMap.getItems().get("unread_num"));
			holder.badgeTextView.setVisibility(View.VISIBLE);
		}

		holder.item_right.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				itemDelete(position);
			}
		});
		
		return convertView;
	}

	private void displayHeaders(ViewHolder holder, int index)
	{
		ArrayList<String> urls = dataList.get(index).getHeadUrls();
		switch (urls.size())
		{
		case 0:
			holder.userFace1.setVisibility(View.GONE);
			holder.userFace2.setVisibility(View.GONE);
			holder.bottomHeadLayout.setVisibility(View.GONE);
			break;
		case 1:
			holder.userFace1.setVisibility(View.VISIBLE);
			mImageLoader.DisplayImage(urls.get(0), holder.userFace1,mBusy);
			holder.userFace2.setVisibility(View.GONE);
			holder.bottomHeadLayout.setVisibility(View.GONE);
			break;
		case 2:
			holder.userFace1.setVisibility(View.GONE);
			holder.userFace2.setVisibility(View.GONE);
			holder.bottomHeadLayout.setVisibility(View.VISIBLE);
			mImageLoader.DisplayImage(urls.get(0), holder.userFace3,mBusy);
			mImageLoader.DisplayImage(urls.get(1), holder.userFace4,mBusy);
			break;
		default:
			holder.userFace1.setVisibility(View.GONE);
			holder.userFace2.setVisibility(View.VISIBLE);
			holder.bottomHeadLayout.setVisibility(View.VISIBLE);
			mImageLoader.DisplayImage(urls.get(0), holder.userFace2,mBusy);
			mImageLoader.DisplayImage(urls.get(1), holder.userFace3,mBusy);
			mImageLoader.DisplayImage(urls.get(2), holder.userFace4,mBusy);
			break;
		}
	}

	static class ViewHolder
	{
		public ImageView userFace1, userFace2, userFace3, userFace4;
		public LinearLayout bottomHeadLayout;
		public TextView firstTextView;
	    public TextView secondeTextView;
	    public TextView badgeTextView;
	    public TextView describeTextView;
		public View item_left;
		public View item_right;
	}
	
	public void setFlagBusy(boolean busy) {
		mBusy = busy;
	}
	
	private void itemDelete(final int position)
	{
		RecentBean personMap = dataList.get(position);
		Intent intent = new Intent("com.calvivik.pad.WeXinMainActivity");
		intent.putExtra("packType", 3);
		if ("0".equals(personMap.getItems().get("contact_type")))
		{
			SQLTransaction.getInstance().deleteRecordByChatId(personMap.getItems().get("loginid"));
			mFragment.getActivity().sendBroadcast(intent);
		}
		else if ("1".equals(personMap.getItems().get("contact_type")))
		{
			SQLTransaction.getInstance().deleteRecordByChatId(personMap.getItems().get("_id"));
			mFragment.getActivity().sendBroadcast(intent);
		}
		else if ("2".equals(personMap.getItems().get("contact_type")))
		{
			SQLTransaction.getInstance().deleteRecordByChatId("notice");
			mFragment.getActivity().sendBroadcast(intent);
		}
	}
	
	public void onItemClick(int position)
	{
		RecentBean personMap = dataList.get(position);
		int unread = NumberUtils.toInt(personMap.getItems().get("unread_num"), 0);
		if ("0".equals(personMap.getItems().get("contact_type")))
		{
			if (unread > 0)
			{
				SQLTransaction.getInstance().updateRecentByLoginId(personMap.getItems().get("loginid"));
			}
			mFragment.detailId = personMap.getItems().get("ID");
			Bundle bundle = new Bundle();
			bundle.putInt("chatType", 0);
			bundle.putString("loginid", personMap.getItems().get("loginid"));
			((WorkCenterPadActivity) mFragment.getActivity()).addFragment("12", "", "", "", "12," + mFragment.detailId, R.id.right, true, bundle);
		}
		else if ("1".equals(personMap.getItems().get("contact_type")))
		{
			if (unread > 0)
			{
				SQLTransaction.getInstance().updateRecentByLoginId(personMap.getItems().get("_id"));
			}
			mFragment.detailId = personMap.getItems().get("_id");
			Bundle bundle = new Bundle();
			bundle.putInt("chatType", 1);
			ChatGroupBean chatGroupBean = new ChatGroupBean();
			chatGroupBean.setGroupId(personMap.getItems().get("_id"));
			chatGroupBean.setGroupName(personMap.getItems().get("group_name"));
			chatGroupBean.setSubject(personMap.getItems().get("subject"));
			chatGroupBean.setJointime(personMap.getItems().get("join_time"));
			chatGroupBean.setType(personMap.getItems().get("group_type"));
			bundle.putSerializable("room", chatGroupBean);
			((WorkCenterPadActivity) mFragment.getActivity()).addFragment("12", "", "", "", "12," + mFragment.detailId, R.id.right, true, bundle);
		}
		else if ("2".equals(personMap.getItems().get("contact_type")))
		{
			SQLTransaction.getInstance().updateRecentByLoginId("notice");
			mFragment.detailId = "notice";
			Bundle bundle = new Bundle();
			bundle.putInt("chatType", 2);
			((WorkCenterPadActivity) mFragment.getActivity()).addFragment("12", "", "", "", "12," + mFragment.detailId, R.id.right, true, bundle);
		}
		if (unread > 0)
		{
			Intent intent = new Intent("com.calvivik.pad.WeXinMainActivity");
			intent.putExtra("packType", 3);
			mFragment.getActivity().sendBroadcast(intent);
		}
	}

}
