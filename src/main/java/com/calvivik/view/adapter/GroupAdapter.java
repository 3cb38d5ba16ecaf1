package com.calvivik.view.adapter;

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

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class GroupAdapter extends BaseAdapter
{
	private LayoutInflater layoutInflater;
	private ArrayList<ChatGroupBean> dataList;
	private WeXinMainFragment mFragment;
	private ImageLoader mImageLoader;
	private boolean mBusy = false;

	public GroupAdapter(ArrayList<ChatGroupBean> dataList, WeXinMainFragment mFragment)
	{
		this.dataList = dataList;
		this.mFragment = mFragment;
		layoutInflater = LayoutInflater.from(mFragment.getActivity());
		mImageLoader = ImageLoader.getInstance(mFragment.getActivity());
	}

	public ArrayList<ChatGroupBean> getDataList()
	{
		return dataList;
	}

	public void setDataList(ArrayList<ChatGroupBean> dataList)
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
			convertView = layoutInflater.inflate(R.layout.group_chat_item, null);
			holder = new ViewHolder();
			holder.userFace1 = (ImageView) convertView.findViewById(R.id.head_image1);
            holder.userFace2 = (ImageView) convertView.findViewById(R.id.head_image2);
            holder.userFace3 = (ImageView) convertView.findViewById(R.id.head_image3);
            holder.userFace4 = (ImageView) convertView.findViewById(R.id.head_image4);
            holder.bottomHeadLayout = (LinearLayout)convertView.findViewById(R.id.bottom_header_layout);
			holder.firstTextView = (TextView) convertView.findViewById(R.id.first_textview);
			holder.paddingView = convertView.findViewById(R.id.padding_view);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}

		if (position < dataList.size() - 1)
		{
			holder.paddingView.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.paddingView.setVisibility(View.GONE);
		}

		final ChatGroupBean chatGroupBean = dataList.get(position);
		// 姓名
		if (!StringUtils.isBlank(chatGroupBean.getSubject()))
		{
			holder.firstTextView.setText(chatGroupBean.getSubject());
		}
		else
		{
			String orginalName = StringUtils.substringBeforeLast(chatGroupBean.getGroupName(), "|||");
			holder.firstTextView.setText(orginalName);
		}
		
		displayHeaders(holder, position);
		convertView.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				mFragment.detailId = chatGroupBean.getGroupId();
				Bundle bundle = new Bundle();
				bundle.putInt("chatType", 1);
				bundle.putSerializable("room", chatGroupBean);
				((WorkCenterPadActivity) mFragment.getActivity()).addFragment("12", "", "", "", "12," + mFragment.detailId, R.id.right, true, bundle);
			}
		});
		return convertView;
	}

	static class ViewHolder
	{
		public ImageView userFace1, userFace2, userFace3, userFace4;
		public LinearLayout bottomHeadLayout;
		public TextView firstTextView;
		public View paddingView;
	}
	
	private void displayHeaders(ViewHolder holder, int position){
		ArrayList<String> urls = dataList.get(position).getHeaderUrls();
		switch(urls.size()){
		case 0:
			holder.userFace1.setVisibility(View.GONE);
			holder.userFace2.setVisibility(View.GONE);
			holder.bottomHeadLayout.setVisibility(View.GONE);
			break;
		case 1:
			holder.userFace1.setVisibility(View.VISIBLE);
			holder.userFace2.setVisibility(View.GONE);
			holder.bottomHeadLayout.setVisibility(View.GONE);
			mImageLoader.DisplayImage(urls.get(0), holder.userFace1,mBusy);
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
}
