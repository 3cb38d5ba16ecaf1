/*
 * Builds one row per calendar day: a title coloured by whether the day is today, an add button,
 * and either a placeholder or a stack of schedule entries. Each bind clears the row's inner layout
 * and inflates one entry view per CalInfo, setting its separator lines, urgency icon, start time,
 * title and reminder text. Clicks go through the hosting Activity: on a WorkCenterPadActivity they
 * open fragments in the R.id.right container, keyed by module "4" and the scope id. The fragment
 * supplies the operator id used as the default recipient of a new entry.
 */
package com.calvivik.view.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valberen.view.fragment.CalFragment;
import com.calvivik.pad.R;
import com.calvivik.pad.WorkCenterPadActivity;
import com.calvivik.view.AddCalActivity;
import com.calvivik.view.bean.CalInfo;
import com.calvivik.view.bean.CalListItem;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.Constants;

import java.util.ArrayList;
import java.util.List;

public class CalAdapter extends BaseAdapter{
	
	private Activity context;
	
	private List<CalListItem> list = new ArrayList<CalListItem>();
	
	
	
	/**
	 * Passed into every add and detail request, so they act in the same scope.
	 */
	private String scopeid = "";
	
	public CalFragment fragment  ;
	
	
	
	/**
	 * The add button opens the add fragment on a WorkCenterPadActivity, and on any other screen
	 * (view.CalActivity) the add screen for request 100. Item clicks act only on the pad screen.
	 */
	public CalAdapter(Activity context,CalFragment fragment,List<CalListItem> list,String scopeid) {
		this.context = context;
		this.fragment = fragment;
		// The list is kept by reference; setList swaps it without calling notifyDataSetChanged, so
		// a caller has to refresh the view itself.
		this.list = list;
		this.scopeid = scopeid;
	}
	
	public List<CalListItem> getList() {
		return list;
	}

	public void setList(List<CalListItem> list) {
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int index) {
		return list.get(index);
	}

	@Override
	public long getItemId(int index) {
		return index;
	}
	
	@Override
	public View getView(int i, View convertView, ViewGroup parent) {
		ViewHolder vh = null;
		if(convertView == null){
			convertView = View.inflate(context, R.layout.cal_list_item, null);
			vh = new ViewHolder();
			vh.time = (TextView) convertView.findViewById(R.id.time);
			vh.layout = (LinearLayout) convertView.findViewById(R.id.layout);
			vh.none = convertView.findViewById(R.id.none);
			vh.add_image = convertView.findViewById(R.id.add_image);//+添加按钮
			convertView.setTag(vh);
		}else{
			vh = (ViewHolder) convertView.getTag();
		}
		
		CalListItem item = list.get(i);
		vh.time.setText(item.getTitle());
		// Today's title is blue (#0d9add); any other day's is grey (#8c8c8c).
		if(list.get(i).isToday()){
			vh.time.setTextColor(Color.parseColor("#0d9add"));
		}else{
			vh.time.setTextColor(Color.parseColor("#8c8c8c"));
		}
		
		//添加按钮动作
		vh.add_image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(!(context instanceof WorkCenterPadActivity)){
					Intent intent = new Intent(context, AddCalActivity.class);
					intent.putExtra("calInfo", new CalInfo());
					intent.putExtra("isAdd", true);
					intent.putExtra("title", "新建日程");
					intent.putExtra("scopeid", scopeid);
					context.startActivityForResult(intent, 100);
					return;
				}
				String type = "4";//CalInfo
				((WorkCenterPadActivity)context).removeRightAll();
				Bundle bundle = new Bundle();
				bundle.putString("moduleid", type);
				bundle.putString("scopeid", scopeid);
				bundle.putString("title", context.getResources().getString(R.string.create_schedule));
				CalInfo info = new CalInfo();
				String tousername = fragment.operaterId;
				// When the fragment has no operator, the new entry's recipient falls back to the
				// current user's contact id.
				if(ActivityUtil.isNull(fragment .operaterId)){//若无操作者，就设置为当前用户
					tousername = Constants.contactItem.id;
				}
				info.setTouser(tousername);
				bundle.putSerializable("object", info );
				// The fragment tag "4,<scopeid>,create" marks the create screen; detail screens
				// instead end in the entry id.
				bundle.putBoolean("isAdd", true);
				((WorkCenterPadActivity)context).addFragment(type, scopeid, 
						context.getResources().getString(R.string.create_schedule),"", 
						    type + "," + scopeid + ",create",R.id.right,false,bundle);
						
			}
		});
		
		if(list.get(i).isHasSchedule()){//有日程
			vh.none.setVisibility(View.GONE);
			vh.layout.setVisibility(View.VISIBLE);
			
			// Old entry views are always removed first, so the zero-child check that follows
			// always passes and a recycled row never keeps another day's entries.
			if(vh.layout.getChildCount() > 0){//移除之前的数据
				vh.layout.removeAllViews();
			}
			
			//刷新日程的View
			if(vh.layout.getChildCount() == 0){//当没有子view的时候，才加载
				
				List<CalInfo> daySchedule = list.get(i).getInfo();//当前天数下的日程
				
				// If the day is flagged as having schedules but the list is null or empty, the
				// placeholder stays hidden and the row shows no entries.
				if(daySchedule!=null && !daySchedule.isEmpty()){//有日程数据
					
					for(int y=0;y<daySchedule.size();y++){
						final CalInfo calInfo = daySchedule.get(y);
						RelativeLayout cal_item = (RelativeLayout) View.inflate(context, R.layout.cal_item_pad, null);
						
						View top_line = cal_item.findViewById(R.id.top_line);
						View bottom_line = cal_item.findViewById(R.id.bottom_line);
						View bottom_dotted_line = cal_item.findViewById(R.id.bottom_dotted_line);
						//顶头及收尾的时候要从新定义样式
						if(y==0){
							top_line.setVisibility(View.VISIBLE);
							bottom_dotted_line.setVisibility(View.GONE);
						}else{
							top_line.setVisibility(View.GONE);
							bottom_dotted_line.setVisibility(View.VISIBLE);
						}
						
						if(y == (daySchedule.size()-1)){
							bottom_line.setVisibility(View.VISIBLE);
							bottom_dotted_line.setVisibility(View.GONE);
						}else{
							bottom_line.setVisibility(View.GONE);
							bottom_dotted_line.setVisibility(View.VISIBLE);
						}
						
						ImageView urg_degree = (ImageView) cal_item.findViewById(R.id.urg_degree);
						// Urgency "2" and "3" swap in their own icons; any other value keeps the
						// normal icon set here.
						urg_degree.setImageResource(R.drawable.cal_pad_normal);
						if("2".equals(calInfo.getUrgentlevel())){
							urg_degree.setImageResource(R.drawable.cal_pad_important);
						}else if("3".equals(calInfo.getUrgentlevel())){
							urg_degree.setImageResource(R.drawable.cal_pad_jinji);
						}
						
						TextView start_time = (TextView) cal_item.findViewById(R.id.start_time);
						TextView title = (TextView) cal_item.findViewById(R.id.title);
						start_time.setText(calInfo.getStartdate());//开始时间
						title.setText(calInfo.getTitle());//内容
						
						//设置提醒时间和提醒类型 开始
						String alarmtypeStr=calInfo.getAlarmtype();
						if(!ActivityUtil.isNull(alarmtypeStr)){
							TextView alarmtype = (TextView) cal_item.findViewById(R.id.alarmtype);
							
							// Reminder kinds 1 to 4 map to the no-reminder, message, email and
							// local agenda texts.
							if("1".endsWith(alarmtypeStr)){
								alarmtype.setText(context.getResources().getString(R.string.not_remind));
							}else if("2".endsWith(alarmtypeStr)){
								alarmtype.setText(context.getResources().getString(R.string.message));
							}else if("3".endsWith(alarmtypeStr)){
								alarmtype.setText(context.getResources().getString(R.string.email));
							}else if("4".endsWith(alarmtypeStr)){
								alarmtype.setText(context.getResources().getString(R.string.local_agenda));
							}
						}
						
						String alarmstart=calInfo.getAlarmstart();
						// A value of "0" minutes is treated as no reminder, the same as an empty
						// value.
						if("0".equals(alarmstart)){alarmstart=null;}
						String alarmend=calInfo.getAlarmend();
						if("0".equals(alarmend)){alarmend=null;}
						
						// The minutes line appears only when a start or end reminder is set and
						// the kind is not "1"; for example start "15" with end "0" gives
						// "开始前:15分钟".
						if((!ActivityUtil.isNull(alarmstart) || !ActivityUtil.isNull(alarmend) )
								 && (alarmtypeStr == null || !"1".endsWith(alarmtypeStr))){//提醒时间
							TextView alarm_time = (TextView) cal_item.findViewById(R.id.alarm_time);
							alarm_time.setVisibility(View.VISIBLE);
							if(ActivityUtil.isNull(alarmstart)){
								alarm_time.setText("结束前:"+alarmend+"分钟");
							}else if(ActivityUtil.isNull(alarmend)){
								alarm_time.setText("开始前:"+alarmstart+"分钟");
							}else{
								alarm_time.setText("开始前:"+alarmstart+"分钟"+"   结束前:"+alarmend+"分钟");
							}
						}
						//设置提醒时间和提醒类型 结束
						
						
						cal_item.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								// The detail fragment is tagged "4,<scopeid>,<entry id>" and
								// receives the CalInfo itself in its bundle.
								if(context instanceof WorkCenterPadActivity){
									Bundle bundle = new Bundle();
									bundle.putSerializable("object", calInfo);
									((WorkCenterPadActivity)context).addFragment("4", scopeid, 
											calInfo.getTitle(), "", 
											    "4,"+scopeid+","+calInfo.getId(),R.id.right,true,bundle);
								}
							}
						});
						
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						vh.layout.addView(cal_item, params);
					}
				}
				
			}
			
		}else{
			vh.none.setVisibility(View.VISIBLE);
			vh.layout.setVisibility(View.GONE);
		}
		
		return convertView;
	}
	
	/**
	 * Returns hour and minute from a "date time" string, e.g. "x 09:30:00" gives "09:30"; input
	 * without a space-separated time part throws inside the try and yields an empty string.
	 */
	private String getStartTime(String formatTime){
		String time = "";
		try {
			String[] sdate = formatTime.split(" ");
			String[] timeL = sdate[1].split(":");
			time = timeL[0]+":"+timeL[1];
		} catch (Exception e) {
			e.printStackTrace();
		}
		return time;
	}
	
	class ViewHolder{
		TextView time;
		LinearLayout layout;
		View none;
		View add_image;
	}
	
}
