/*
 * Binds a list of Account entries to rows for switching the user, one row per entry in list order.
 * getView inflates the row layout once and caches its child views in a Hodler stored as the row's
 * tag, and recycled rows reuse that tag. Each bind fills the name, job title and department text,
 * shows a check mark for the current account, loads the head picture through the ImageLoader, and
 * indents the divider according to the row's position.
 */
package com.calvivik.view.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvivik.pad.R;
import com.calvivik.view.AsynImage.cache.ImageLoader;
import com.calvivik.view.bean.Account;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.Constants;

import java.util.List;

//玩表事务中心切换用户adapter
public class WorkCenterAccoutAdapter extends BaseAdapter{

	private Context context;
	private List<Account> list;
	private ImageLoader imageLoader;
	public WorkCenterAccoutAdapter(Context context,List<Account> list){
		this.context = context;
		this.list = list;
		// The loader is obtained once here and used for every row's head picture.
		imageLoader = ImageLoader.getInstance(context);
	}
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so an item's id changes if the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Hodler mHodler;
    	if (convertView == null) {
    		convertView = View.inflate(context, R.layout.work_center_accont_item, null);
			mHodler = new Hodler();
			mHodler.head_img = (ImageView)convertView.findViewById(R.id.head_img);
			mHodler.name = (TextView) convertView.findViewById(R.id.name);
			mHodler.depart_sub = (TextView) convertView.findViewById(R.id.depart_sub);
			mHodler.ischecked = convertView.findViewById(R.id.ischecked);
			mHodler.jobtitle = (TextView) convertView.findViewById(R.id.jobtitle);
			mHodler.bottom_line = convertView.findViewById(R.id.bottom_line);
			convertView.setTag(mHodler);
		} else {
			mHodler = (Hodler)convertView.getTag();
		}
    	
    	Account accout = list.get(position);
    	mHodler.name.setText(accout.username);//用户名
    	mHodler.jobtitle.setText(accout.jobtitle);//职位
    	
		// Department and sub company are joined with a slash, so dept "Sales" and subcom "East"
		// give "Sales/East"; with no subcom only dept shows.
		String depart_sub_str = accout.dept;
		if(!ActivityUtil.isNull(accout.subcom)){
    		depart_sub_str +="/"+accout.subcom;
    	}
		mHodler.depart_sub.setText(depart_sub_str);
    	
    	String iscur = accout.iscur;
    	// Both branches set visibility because a recycled row would otherwise keep the previous
    	// account's check mark; iscur "1" marks the current account.
    	if("1".equals(iscur)){
    		mHodler.ischecked.setVisibility(View.VISIBLE);
    	}else{
    		mHodler.ischecked.setVisibility(View.INVISIBLE);
    	}
    	
    	if(!ActivityUtil.isNull(accout.headerpic)){
    		// String.replace swaps every occurrence of "client" in the server address for
    		// "downloadpic", then the header path is appended as the url query parameter.
    		String imageUrl = Constants.serverAdd.replace("client", "downloadpic");
    		imageUrl +="?url="+accout.headerpic;
    		imageLoader.DisplayImage(imageUrl, mHodler.head_img, false,R.drawable.widget_dface_loading);
    	}else{
    		mHodler.head_img.setImageResource(R.drawable.widget_dface_loading);
    	}
    	// The last row's divider gets no left padding, and every other row's divider is indented
    	// by work_center_offset.
    	if(position == list.size()-1){
    		mHodler.bottom_line.setPadding(0, 0, 0, 0);
    	}else{
    		mHodler.bottom_line.setPadding(context.getResources().getDimensionPixelSize(R.dimen.work_center_offset), 0, 0, 0);
    	}
		return convertView;
	}
	
	class Hodler{
		ImageView head_img;//头像
		TextView name;//姓名
		TextView depart_sub;//分部／部门
		TextView jobtitle;
		View bottom_line;
		//当前用户
		View ischecked;
		
	}

}
