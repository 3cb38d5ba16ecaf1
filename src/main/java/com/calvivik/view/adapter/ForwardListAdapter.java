package com.calvivik.view.adapter;

import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valberen.view.fragment.ForwardFragment;
import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.R;
import com.calvivik.view.AsynImage.cache.ImageLoader;
import com.calvivik.view.sqlite.SQLTransaction;
import com.calvivik.view.util.Constants;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

public class ForwardListAdapter extends BaseAdapter
{
	private ArrayList<Map<String, String>> dataList;
	private LayoutInflater layoutInflater;
	private Handler mHandler;
	private boolean mBusy = false;
	private ImageLoader mImageLoader;
	
	private ArrayList<Map<String, String>> allDataList;
	
	public ArrayList<Map<String, String>> getDataList()
	{
		return dataList;
	}
	
	public void setDataList(ArrayList<Map<String, String>> dataList)
	{
		this.dataList = dataList;
	}
	
	/**
	 * 返回全部列表的数据
	 */
	public ArrayList<Map<String, String>> getAllDataList()
	{
		return allDataList;
	}
	
	public void setAllDataList(ArrayList<Map<String, String>> allDataList)
	{
		this.allDataList = allDataList;
	}

	public ForwardListAdapter(ForwardFragment mFragment, Handler mHandler, ArrayList<Map<String, String>> dataList,
			ArrayList<Map<String, String>> allDataList)
	{
		layoutInflater = LayoutInflater.from(mFragment.getActivity());
		this.mHandler = mHandler;
		mImageLoader = ImageLoader.getInstance(mFragment.getActivity());
		if(dataList != null)
		{
			this.dataList = dataList;
		}
		if(allDataList != null)
		{
			this.allDataList = allDataList;
		}
	}

	@Override
	public int getCount()
	{
		return dataList == null ? 0 : dataList.size();
	}
	
	@Override
	public Object getItem(int arg0)
	{
		return dataList == null ? arg0 : dataList.get(arg0);
	}

	@Override
	public long getItemId(int arg0)
	{
		return arg0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder = null;
		if (convertView == null)
		{
			convertView = layoutInflater.inflate(R.layout.hr_list_item, null);
			holder = new ViewHolder();
			holder.checkBox = (ImageView) convertView.findViewById(R.id.check_box);
			holder.firstCharHintTextView = (TextView) convertView.findViewById(R.id.text_first_char_hint);
			holder.nameTextView = (TextView) convertView.findViewById(R.id.user_name);
			holder.userFace = (ImageView) convertView.findViewById(R.id.user_face);
			holder.paddingView = convertView.findViewById(R.id.padding_view);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}

		final Map<String, String> people = dataList.get(position);
		// 姓名
		holder.nameTextView.setText(people.get("Name"));
		char lastChar;
		if((position-1) >= 0){
			if(dataList.get(position-1).get("PYName") != null && dataList.get(position-1).get("PYName").trim().length() > 0)
			{
				lastChar = dataList.get(position-1).get("PYName").charAt(0);
			}
			else
			{
				lastChar = '#';
			}
		}else{
			lastChar = '#';
		}
		
		char currentChar;
		if(people.get("PYName") != null && people.get("PYName").trim().length() > 0)
		{
			currentChar = people.get("PYName").charAt(0);
		}
		else
		{
			currentChar = '#';
		}
		if (currentChar != lastChar)
		{
			holder.firstCharHintTextView.setVisibility(View.VISIBLE);
			holder.firstCharHintTextView.setText(String.valueOf(currentChar).toUpperCase(Locale.getDefault()));
		}
		else
		{
			holder.firstCharHintTextView.setVisibility(View.GONE);
		}
		
		if (position < dataList.size() - 1)
		{
			holder.paddingView.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.paddingView.setVisibility(View.GONE);
		}
		
		// 选框
		if( "1".equals(people.get("selected")) ){
			holder.checkBox.setImageResource(R.drawable.check_box_selected);
		}else{
			holder.checkBox.setImageResource(R.drawable.check_box_unselected);
		}

		holder.userFace.setImageResource(R.drawable.widget_dface_loading);
	    // 头像异步
        if( people.get("HeaderURL") != null && people.get("HeaderURL").trim().length() > 0 ){
        	String imageUrl = Constants.serverAdd.replace("client", "downloadpic")+"?url="+people.get("HeaderURL")+"&thumbnail=1";
        	mImageLoader.DisplayImage(imageUrl, holder.userFace, mBusy);
        }

		
		final ImageView checkBox = holder.checkBox;
		final ImageView iView = holder.userFace;
		convertView.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View arg0)
			{
				if( !"1".equals(people.get("selected")) ){
					if( iView != null ){
				        Message message = new Message();
						message.what = 1000;
						message.arg2 = 0;
						mHandler.sendMessage(message);
						
						mHandler.sendEmptyMessage(1001);
					}
					
				    if( EMobileApplication.mPref.getBoolean("isSingleSelecte", false) ){
				    	//取消全部联系人的选中状态，并重置数据库中的选中状态
				    	updateSingle();
				    	SQLTransaction.getInstance().resetPeopleUnseletect();
				    	
				    	int lastSelectedID = getLastSelected();
				    	if( lastSelectedID != -1 ){
				    		dataList.get(lastSelectedID).put("selected", "0");
				    	}
						notifyDataSetChanged();
				    }
				    
					SQLTransaction.getInstance().updateHrmResource(people.get("ID"), "1");
					people.put("selected", "1");
					checkBox.setImageResource(R.drawable.check_box_selected);
				}else{
					people.put("selected", "0");
					SQLTransaction.getInstance().updateHrmResource(people.get("ID"), "0");
					checkBox.setImageResource(R.drawable.check_box_unselected);
					
					Message message = new Message();
					message.what = 1000;
					message.arg2 = 1;
					mHandler.sendMessage(message);
				}
			}
		});
		return convertView;
	}

	static class ViewHolder
	{
		public ImageView checkBox;
		public TextView firstCharHintTextView;
		public TextView nameTextView;
		public ImageView userFace;
		public View paddingView;
	}
	
	public void setFlagBusy(boolean busy) {
		mBusy = busy;
	}
	
	public ImageLoader getImageLoader() {
		return mImageLoader;
	}
	
	private int getLastSelected(){
		int m = -1;
		for(int i=0; i<dataList.size(); ++i){
			//选中
			if( "1".equals(dataList.get(i).get("selected")) ){
				m = i;
				break;
			}
		}
		return m;
	}
	
	private void updateSingle(){
		for(int i=0; i<allDataList.size(); ++i){
			allDataList.get(i).put("selected", "0");
		}
	}
	
	/**
	 * 更新全部列表的选择状态，标记为未勾选
	 */
	public void setAllUnselect()
	{
		for(int i=0; i<dataList.size(); ++i){
			dataList.get(i).put("selected", "0");
    	}
	}
	
}
