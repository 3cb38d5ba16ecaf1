/*
 * Shows a timeline of sign-in records (MapTimeBean) inside a SignFragment: time, remark, address
 * and a grid of photo thumbnails for each. When built with no records, one placeholder bean stands
 * in and every row is drawn with the empty-state layout until addAll brings real data. Tapping an
 * address opens or refreshes the map fragment in the WorkCenterPadActivity for that record's day
 * and coordinates. Tapping a thumbnail opens the cached picture file. The context must be a
 * WorkCenterPadActivity, since onClick casts it.
 */
package com.calvivik.view.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valberen.view.fragment.SignFragment;
import com.calvivik.pad.R;
import com.calvivik.pad.WorkCenterPadActivity;
import com.calvivik.view.AsynImage.cache.ImageLoader;
import com.calvivik.view.bean.MapTimeBean;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.CalUtil;
import com.calvivik.view.util.Constants;
import com.calvivik.view.widget.MapTimeLayout;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.math.NumberUtils;

public class MapTimeAdatper extends SwipeBaseAdapter implements View.OnClickListener{

	private List<MapTimeBean> listItemList;
	private Context context;
	private ImageLoader mImageLoader;
	private boolean isDataNone;
	private SignFragment fragment;
	/**
	 * Circle colours for the timeline node: green for attendance sign-ins, blue for other records.
	 */
	private int colorBlue;
	private int colorGreen;

	public MapTimeAdatper(Context context,SignFragment fragment,final List<MapTimeBean> listItemList) {
		this.context = context;
		this.fragment = fragment;
		// The placeholder keeps getCount at 1 so the empty-state row is drawn. isDataNone is set
		// only here and is cleared by addAll.
		if(listItemList ==null || listItemList.isEmpty()){
			isDataNone = true;
			this.listItemList = new ArrayList<MapTimeBean>(1);
			this.listItemList.add(new MapTimeBean());
		}else{
			this.listItemList = listItemList;
		}
		mImageLoader = ImageLoader.getInstance(context);
		colorBlue = Color.parseColor("#40C8EF");
		colorGreen = Color.parseColor("#9ACD8D");
	}

	public int getCount() {
		return listItemList.size();
	}

	public Object getItem(int position) {
		return listItemList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}
	
	class Holder {
		private MapTimeLayout map_time_layout;
		private TextView sign_time;
		private TextView context_text;
		private TextView address_text;
		private ImageView bottom_no_margin_line;
		private LinearLayout time_layout;
		private LinearLayout image_grid_layout;
	}

	public View getView( int position, View convertView, ViewGroup parent) {
		 View view = null;
		// The empty-state layout is inflated fresh on each call and convertView is not reused.
		if(isDataNone){
			view = View.inflate(context,R.layout.none_sign_layout,null);
		}else{
			Holder holder = null;
			if (convertView == null) {
				view = View.inflate(context, R.layout.map_time_item, null);
				holder = new Holder();
				holder.map_time_layout = (MapTimeLayout) view.findViewById(R.id.content_layout);
				holder.time_layout = (LinearLayout) view.findViewById(R.id.time_layout);
				holder.image_grid_layout = (LinearLayout) view.findViewById(R.id.image_grid_layout);
				holder.sign_time = (TextView) view.findViewById(R.id.sign_time);
				holder.context_text = (TextView) view.findViewById(R.id.context_text);
				holder.address_text = (TextView) view.findViewById(R.id.address_text);
				holder.bottom_no_margin_line = (ImageView) view.findViewById(R.id.bottom_no_margin_line);
				view.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
				view = convertView;
			}
			MapTimeBean item = listItemList.get(position);
			holder.sign_time.setText(item.operateDate+" "+item.operateTime);
			holder.context_text.setText(item.remark);
			holder.address_text.setText(item.address);
			// The address view's tag carries "date,latitude,longitude", which onClick splits on
			// commas to rebuild the map query.
			holder.address_text.setTag(item.operateDate+","+item.latitude+","+item.longitude);
			holder.address_text.setOnClickListener(this);
			if(item.isAttendanceSign){
				holder.time_layout.setBackgroundResource(R.drawable.map_time_background_grey);
				holder.map_time_layout.setCircleColor(colorGreen);
			}else{
				holder.time_layout.setBackgroundResource(R.drawable.map_time_background);
				holder.map_time_layout.setCircleColor(colorBlue);
			}
			// Only the last row shows the bottom line that closes off the timeline.
			if(position == listItemList.size()-1)
				holder.bottom_no_margin_line.setVisibility(View.VISIBLE);
			else
				holder.bottom_no_margin_line.setVisibility(View.GONE);
			if(item.urls !=null && !item.urls.isEmpty()){
				holder.image_grid_layout.setVisibility(View.VISIBLE);
				// Old rows are removed first, because a recycled view would otherwise keep the
				// previous record's thumbnails.
				holder.image_grid_layout.removeAllViews();
				// Three thumbnails per row, rounded up: 7 urls give 7/3 = 2 rows, plus 1 for the
				// remainder of 1, so 3 rows.
				int rows = item.urls.size() / 3;
				if(item.urls.size() % 3 != 0)
					rows++;
				LinearLayout.LayoutParams params =  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,context.getResources().getDimensionPixelSize(R.dimen.map_grid_image_height));
				params.setMargins(0,0,0, 0);
				for(int i=0;i<rows;i++){		
					 LinearLayout viewItem = (LinearLayout)View.inflate(context, R.layout.map_grid_item, null);
					 for(int j=0;j<viewItem.getChildCount();j++){
						 ImageView child =(ImageView)viewItem.getChildAt(j);
						 // Flattens row i and column j into the url index: row 2, column 0 maps to
						 // index 6. Cells past the last url are made INVISIBLE so they still take
						 // up grid space.
						 int index = i*3+j;
						 if(index < item.urls.size()){
							 String imageId = item.urls.get(index);
							 child.setVisibility(View.VISIBLE);
							 child.setOnClickListener(this);
							 // The thumbnail URL is built from Constants.serverAdd with "client"
							 // swapped for "downloadpic", plus thumbnail=1 and the file id. The
							 // same string is kept as the tag so a tap can find the cached file.
							 String imageUrl = Constants.serverAdd.replace("client", "downloadpic")+"?thumbnail=1&fileid="+imageId;
							 child.setTag(imageUrl);
							 mImageLoader.DisplayImage(imageUrl,child,isSliding(),R.drawable.blog_photo_failure);
						 }else{
							 child.setVisibility(View.INVISIBLE);
						 }						
					 }
					 holder.image_grid_layout.addView(viewItem,params);
				}
			}else{
				holder.image_grid_layout.setVisibility(View.GONE);
			}
		}
		return view;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.address_text: {
			String tagMsg = v.getTag().toString();
			String[] str = tagMsg.split(",");
			// The record's date bounds the map query to that whole day, from 00:00:00 to 23:59:59.
			String dateStr = ActivityUtil.getStringFromArray(str, 0);
			String mapBeginTime = dateStr+" 00:00:00";
			String mapEndTiem = dateStr+" 23:59:59";
			CalUtil.getDateArr(dateStr);
			double listClickAddLatitude = NumberUtils.toDouble(ActivityUtil.getStringFromArray(str, 1), 0);
			double listClickAddlongitude = NumberUtils.toDouble(ActivityUtil.getStringFromArray(str, 2), 0);
			boolean hasMapOpened = false;
			// Checks whether any fragment already in the activity's right pane is a SignFragment,
			// which decides between refreshing it and rebuilding the pane.
			if(((WorkCenterPadActivity) context).rightFragments !=null){
				for(Fragment obj : ((WorkCenterPadActivity) context).rightFragments){
					if (obj instanceof SignFragment) {
						hasMapOpened = true;
					}
				}
			}
			Bundle bundle = new Bundle();
			bundle.putString("operaterId", fragment.operaterId);
			bundle.putBoolean("isTimeMode", false);
			bundle.putBoolean("shouldMapInitLoadData", true);
			bundle.putString("mapBeginTime", mapBeginTime);
			bundle.putString("mapEndTiem", mapEndTiem);
			bundle.putDouble("listClickAddLatitude", listClickAddLatitude);
			bundle.putDouble("listClickAddlongitude", listClickAddlongitude);
	    	// If a map is already open, the fragment is added and a "refreshTodayMapData"
	    	// broadcast carries the same bundle to listeners. Otherwise the right pane is cleared
	    	// and only the fragment is added.
	    	if(hasMapOpened){
	    		((WorkCenterPadActivity) context).addFragment("17", fragment.getScopeid(),  fragment.titleText.getText() == null?"":fragment.titleText.getText().toString(), "", fragment.getModuleid()+","+fragment.getScopeid(), R.id.right, true, bundle);
	    		Intent intent = new Intent("refreshTodayMapData");
	    		intent.putExtra("bundle", bundle);
		    	context.sendBroadcast(intent);
	    	}else{
	    		((WorkCenterPadActivity) context).removeRightAll();
	    		((WorkCenterPadActivity) context).addFragment("17", fragment.getScopeid(),  fragment.titleText.getText() == null?"":fragment.titleText.getText().toString(), "", fragment.getModuleid()+","+fragment.getScopeid(), R.id.right, true, bundle);
	    	}
			break;
		}
		case R.id.first_image:
		case R.id.second_image:
		case R.id.third_image:{
			// Untagged images are ignored. The tag is the thumbnail URL, which is mapped to its
			// path in the image loader's file cache.
			if(v.getTag()!=null)
				ActivityUtil.openPicture(context,mImageLoader.getFileCache().getSavePath(v.getTag().toString()));
		}
		}
	}

	@Override
	public void addAll(List addList) {
		// If the adapter was built empty, the placeholder bean is dropped once records arrive.
		if(isDataNone && !addList.isEmpty()){
			isDataNone = false;
			listItemList.clear();
		}
		// An empty addList leaves the placeholder in place, so the empty-state row stays.
		listItemList.addAll(addList);
		notifyDataSetChanged();
	}
}
