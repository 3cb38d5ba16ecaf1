/*
 * Shows and handles a form for creating, editing, finishing or deleting one schedule entry, hosted
 * in the right pane of WorkCenterPadActivity. initView fills the widgets from the Bundle
 * arguments, chiefly the CalInfo under "object". The date, time, reminder and recipient fields are
 * shared state: pickers, dialogs and the result screens write them, and checkSchedual and sure
 * read them. sure and doDelete run off the UI thread through activity.doAsync and call the server
 * URL with module 4. They then mirror the outcome into the local SCHEDULEDATA table or the device
 * calendar, broadcast "RefreshCal" and remove the fragment.
 */
package com.valberen.view.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.HrMainActivity;
import com.calvivik.pad.R;
import com.calvivik.pad.WorkCenterPadActivity;
import com.calvivik.view.AddCalSelectActivity;
import com.calvivik.view.adapter.NumericWheelAdapter;
import com.calvivik.view.base.BaseFragment;
import com.calvivik.view.bean.CaItem;
import com.calvivik.view.bean.CalInfo;
import com.calvivik.view.bean.CalType;
import com.calvivik.view.http.EMobileHttpClient;
import com.calvivik.view.http.EMobileHttpClientData;
import com.calvivik.view.sqlite.EM_DBHelper;
import com.calvivik.view.sqlite.SQLTransaction;
import com.calvivik.view.task.Callback;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.CalUtil;
import com.calvivik.view.util.Constants;
import com.calvivik.view.widget.WheelView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/*
 * 描述：右侧日程编辑或新增
 */
@SuppressLint("CutPasteId")
public class AddCalFragment extends BaseFragment implements View.OnClickListener  {
	/**
	 * Root view inflated in onCreateView; every widget lookup goes through it, so initView must
	 * run only after inflation.
	 */
	private View view;
	
	private View top_back;
	private View delete_layout;
	private View delete;
	private View accomplish_layout;
	private View accomplish;
	private View sure;
	private View menu;
	private TextView title;
	private View receiver_layouot;
	private TextView receiver;
	private View type_layout;
	private TextView type_value;
	
	private EditText cal_title;
	private EditText descriptor;
	
	private View important;
	// 1：一般，2：重要，3：紧急
	private TextView important_content;
	private TextView begin_day;
	private TextView end_day;
	private TextView begin_time;
	private TextView end_time;
	private TextView begin_week;
	private TextView end_week;
	
	private TextView alarm_text;
	private View tip_select;
	private View before_layout;
	private TextView before_text_tip;
	private View after_layout;
	private TextView after_text_tip;
	private TextView how_long_text;
	
	/**
	 * True for a new entry: sure then sends "create" instead of "edit", and the delete and finish
	 * buttons stay hidden.
	 */
	private boolean isAdd;
	// 日志详细信息
	private CalInfo calInfo;
	/**
	 * Read from the arguments and put into every server URL and into the delete broadcast.
	 */
	private String scopeid = "";
	/**
	 * Request code for AddCalSelectActivity (importance, reminder type, schedule type); the result
	 * code then says which picker answered.
	 */
	private final int REQUEST_CODE = 100;
	/**
	 * Request code for the people picker; only an OK result triggers selectPeopleChanged.
	 */
	private final int REQUEST_CODE_HR = 101;
	
	/**
	 * Sent as the "type" extra to AddCalSelectActivity and matched against resultCode in
	 * onActivityResult, so these values must agree with what that screen returns.
	 */
	private final int IMPORTANT = 0;
	private final int TIP_TYPE = 1;
	private final int TYPE = 2;
	private final int START_OR_END = 2;
	private final int HOW_LONG = 3;
	/**
	 * Replaced in initView by the first type from the local database, which may be null.
	 */
	private CalType type = new CalType();
	private String type_id;
	
	/**
	 * Dates hold {year, month 1–12, day}, times hold {hour 0–23, minute}; the pickers subtract 1
	 * from the month because Calendar months start at 0.
	 */
	public int[] eventBeginDate = new int [3];
	public int[] eventBeginTime = new int [2];
	public int[] eventEndDate = new int [3];
	public int[] eventEndTime = new int [2];
	
	/**
	 * Reminder offsets as {days, hours, minutes}; the wheels limit them to 0–10, 0–23 and 0–59,
	 * and sure turns them into minutes.
	 */
	private int[] before = new int [] {0,0,0};
	private int[] after = new int [] {0,0,0};
	/**
	 * Importance 1 to 3; openSelect passes value−1 as the picker's selected index.
	 */
	private int important_value = 1;
	// 提醒方式 其中 1：不提醒，2：短信，3：邮件，4：本地日程
	private int alarm_value = 1;
	/**
	 * Recipient IDs and names, each comma separated and kept in the same order.
	 */
	private StringBuffer selects_user = new StringBuffer("");
	private StringBuffer selects_user_name= new StringBuffer("");
	// 当前是否可以点击确定按钮
	private boolean sureBtnEnable = true;
	// 是否可编辑
	private boolean canEdit;
	private boolean shouldAddRelaodData=false;
	
	/**
	 * Inflates the form without a parent and wires it in initView before returning it.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {	
		super.onCreateView(inflater, container, savedInstanceState);
		
		view = inflater.inflate(R.layout.add_cal_layout, null);
		initView();
		return view;
	}
	
	/**
	 * Looks up ids inside this fragment's own view rather than the host activity's.
	 */
	private View findViewById(int id){
		return view.findViewById(id);
	}
	
	/**
	 * Requires arguments carrying a CalInfo under "object", because calInfo is used without a null
	 * check. It reads the arguments, binds the widgets, fills them from calInfo and then branches
	 * on isAdd.
	 */
	private void initView() {
		Bundle intent = getArguments();
		shouldAddRelaodData=intent.getBoolean("shouldAddRelaodData",false);
		scopeid = intent.getString("scopeid");
		
		isAdd = intent.getBoolean("isAdd",false);
		delete_layout = findViewById(R.id.delete_layout);
		delete = findViewById(R.id.delete);
		delete_layout.setOnClickListener(this);
		accomplish_layout = findViewById(R.id.accomplish_layout);
		accomplish = findViewById(R.id.accomplish);
		accomplish_layout.setOnClickListener(this);
		top_back = findViewById(R.id.top_back);
		top_back.setOnClickListener(this);
		receiver_layouot = findViewById(R.id.receiver_layouot);
		receiver_layouot.setOnClickListener(this);
		receiver = (TextView) findViewById(R.id.receiver);
		type_layout = findViewById(R.id.type_layout);
		type_layout.setOnClickListener(this);
		type_value = (TextView) findViewById(R.id.type_value);
		
		//获得默认新建
		type = EM_DBHelper.getEMDBHelper().queryFirstType();
		if(type!=null){
			type_value.setText(type.getName());
			type_id = type.getId();
		}
		
		
		menu = findViewById(R.id.menu);
		menu.setVisibility(View.INVISIBLE);
		sure = findViewById(R.id.sure);
		sure.setVisibility(View.VISIBLE);
		sure.setOnClickListener(this);
		cal_title = (EditText) findViewById(R.id.cal_title);
		
		title = (TextView) findViewById(R.id.title);
		title.setText(intent.getString("title"));
		descriptor = (EditText) findViewById(R.id.descriptor);
		alarm_text = (TextView) findViewById(R.id.alarm_text);
		
		important = findViewById(R.id.important);
		important.setOnClickListener(this);
		important_content = (TextView) findViewById(R.id.important_content);
		begin_day = (TextView) findViewById(R.id.begin_day);
		begin_day.setOnClickListener(this);
		end_day = (TextView) findViewById(R.id.end_day);
		end_day.setOnClickListener(this);
		begin_week = (TextView) findViewById(R.id.begin_week);
		end_week = (TextView) findViewById(R.id.end_week);
		begin_time = (TextView) findViewById(R.id.begin_time);
		begin_time.setOnClickListener(this);
		end_time = (TextView) findViewById(R.id.end_time);
		end_time.setOnClickListener(this);
		
		tip_select = findViewById(R.id.tip_select);
		tip_select.setOnClickListener(this);
		before_layout = findViewById(R.id.before_layout);
		before_layout.setOnClickListener(this);
		before_text_tip = (TextView) findViewById(R.id.start_text_tip);
		after_layout = findViewById(R.id.after_layout);
		after_layout.setOnClickListener(this);
		after_text_tip = (TextView) findViewById(R.id.after_text_tip);
		
		// Start and end strings are split into the shared arrays; each date is shown as month and
		// day with localized suffixes, plus the weekday.
		calInfo = (CalInfo) intent.getSerializable("object");
		cal_title.setText(calInfo.getTitle());
		descriptor.setText(calInfo.getNotes());
		
		
		String startStr = calInfo.getStartdate();
		String endStr = calInfo.getEnddate();
		eventBeginDate = CalUtil.getDateArr(startStr);
		eventBeginTime = CalUtil.getTimeArr(startStr);
		begin_day.setText(CalUtil.getNumberStr(eventBeginDate[1]) + getString(R.string.month) + CalUtil.getNumberStr(eventBeginDate[2]) + getString(R.string.day)); 
		begin_week.setText(CalUtil.getWeekFromYearMonthDay(eventBeginDate[0], eventBeginDate[1], eventBeginDate[2]));
		begin_time.setText(CalUtil.getTimeText(eventBeginTime[0], eventBeginTime[1]));
		
		eventEndDate = CalUtil.getDateArr(endStr);
		eventEndTime = CalUtil.getTimeArr(endStr);
		end_time.setText(CalUtil.getTimeText(eventEndTime[0], eventEndTime[1]));
		end_day.setText(CalUtil.getNumberStr(eventEndDate[1]) + getString(R.string.month) + CalUtil.getNumberStr(eventEndDate[2]) + getString(R.string.day)); 
		end_week.setText(CalUtil.getWeekFromYearMonthDay(eventEndDate[0], eventEndDate[1], eventEndDate[2]));
		
		// A null touser is treated as no recipients.
		selects_user = new StringBuffer(calInfo.getTouser() == null?"":calInfo.getTouser());
		
		// 将ID转换成名字
		if(!ActivityUtil.isNull(selects_user.toString())){
			String [] selectedIDs = selects_user.toString().split(",");
			if(selectedIDs!=null&&selectedIDs.length>0){
				for(int i=0;i<selectedIDs.length;i++){
					String userId = selectedIDs[i];
					String userName = SQLTransaction.getInstance().queryNameByID(userId);
					userName = userName == null?"":userName;
					if(i == selectedIDs.length-1){
						selects_user_name.append(userName);
					} else {
						selects_user_name.append(userName).append(",");
					}
				}
			}
		} else {
			// With no recipients, the current user from Constants.contactItem becomes the default.
			selects_user_name = new StringBuffer(Constants.contactItem.lastname);
			selects_user = new StringBuffer(Constants.contactItem.id);
		}
		receiver.setText(selects_user_name.toString());
		
		if(isAdd){
			delete_layout.setVisibility(View.GONE);
			accomplish_layout.setVisibility(View.GONE);
			//如果是新增设置默认时间为当前时间
			if(ActivityUtil.isNull(calInfo.getStartdate())&&ActivityUtil.isNull(calInfo.getEnddate())){
				Calendar cal = Calendar.getInstance();
				int year = cal.get(Calendar.YEAR);
				int month = cal.get(Calendar.MONTH);
				int day = cal.get(Calendar.DATE);
				eventEndDate[0] = eventBeginDate[0] = year;
				eventEndDate[1] = eventBeginDate[1] = month + 1;
				eventEndDate[2] = eventBeginDate[2] = day;
				CalUtil.getWeekString(cal);
				String start = CalUtil.getNumberStr(month + 1) + getString(R.string.month) + CalUtil.getNumberStr(day) + getString(R.string.day);
				int hour = cal.get(Calendar.HOUR_OF_DAY);
				int minute = cal.get(Calendar.MINUTE);
				eventEndTime[0] = eventBeginTime[0] = hour;
				eventEndTime[1] = eventBeginTime[1] = minute;
				String startTimeTip = CalUtil.getTimeText(hour, minute);
				begin_day.setText(start);
				end_day.setText(start);
				begin_week.setText(CalUtil.getWeekString(cal,0));
				end_week.setText(CalUtil.getWeekString(cal,0));
				begin_time.setText(startTimeTip);
				end_time.setText(startTimeTip);
			}
			
			// A new entry starts as "no reminder", matching alarm_value's default of 1.
			alarm_text.setText(getResources().getString(R.string.not_remind));
			View bottom_layout = findViewById(R.id.bottom_layout);
			bottom_layout.setVisibility(View.GONE);
		} else {
			// Edit mode: the type comes from calInfo and its display name from the local database.
			type_id = calInfo.getScheduletype();
			String type_name = EM_DBHelper.getEMDBHelper().querySchudeleType(type_id);
			type_value.setText(type_name);
			
			// urgentlevel "1", "2" or "3" picks the label; any other value keeps importance 1 and
			// the layout's text.
			if("1".equals(calInfo.getUrgentlevel())) {
				important_value = 1;
				important_content.setText(getResources().getString(R.string.general));
			} else if("2".equals(calInfo.getUrgentlevel())) {
				important_value = 2;
				important_content.setText(getResources().getString(R.string.important));
			} else if("3".equals(calInfo.getUrgentlevel())) {
				important_value = 3;
				important_content.setText(getResources().getString(R.string.emergency));
			}
			// A null or non-numeric alarmtype is only logged and alarm_value stays 1. Reminder
			// type 4 (local calendar) shows only the "before" row, since a device-calendar
			// reminder uses only the start offset.
			try {
				alarm_value = Integer.parseInt(calInfo.getAlarmtype());
				if(alarm_value == 1) {
					alarm_text.setText(getResources().getString(R.string.not_remind));
				} else if(alarm_value == 2) {
					alarm_text.setText(getResources().getString(R.string.message));
					before_layout.setVisibility(View.VISIBLE);
					after_layout.setVisibility(View.VISIBLE);
				} else if(alarm_value == 3) {
					alarm_text.setText(getResources().getString(R.string.email));
					before_layout.setVisibility(View.VISIBLE);
					after_layout.setVisibility(View.VISIBLE);
				} else if(alarm_value == 4) {
					alarm_text.setText(getResources().getString(R.string.local_agenda));
					before_layout.setVisibility(View.VISIBLE);
					after_layout.setVisibility(View.GONE);
				} 
			} catch(Exception e) {
				e.printStackTrace();
			}
			// Stored reminder minutes are split back into {days, hours, minutes} for the wheels
			// and labels.
			before = CalUtil.getYearMonthDayFromMin(calInfo.getAlarmstart());
			after = CalUtil.getYearMonthDayFromMin(calInfo.getAlarmend());
			
			// Only canEdit "1" allows changes; otherwise the inputs are disabled, save and delete
			// are hidden and onClick ignores most taps.
			canEdit = "1".equals(calInfo.getCanEdit());
			if(!canEdit){
				delete_layout.setVisibility(View.GONE);
				sure.setVisibility(View.INVISIBLE);
				cal_title.setEnabled(false);
				descriptor.setEnabled(false);
				alarm_text.setEnabled(false);
			}
			// The finish button follows canFinish alone, so even a read-only entry can be
			// finished.
			if("1".equals(calInfo.getCanFinish())){
				accomplish_layout.setVisibility(View.VISIBLE);
			} else {
				accomplish_layout.setVisibility(View.GONE);
			}
		}
		// For example, {1,2,30} shows as "1天2时30分".
		before_text_tip.setText(before[0] + "天" + before[1] + "时" + before[2] + "分");
		after_text_tip.setText(after[0] + "天" + after[1] + "时" + after[2] + "分");
	}
	
	@Override
	public void onClick(View view) {
		try{
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(activity.getCurrentFocus().getApplicationWindowToken(), 0);
		} catch(Exception e){
			e.printStackTrace();
		}
		
		// For an existing read-only entry only finish goes on; back still closes the pane and
		// every other tap is ignored.
		if(!isAdd&&!canEdit&& R.id.accomplish_layout != view.getId()){
			if(view.getId() == R.id.top_back&&activity instanceof WorkCenterPadActivity){
				((WorkCenterPadActivity)activity).removeRightFragMent(this);
			}
			return;
		}
		switch (view.getId()) {
			case R.id.top_back:
				// The pane is closed only when the host is WorkCenterPadActivity.
				if(activity instanceof WorkCenterPadActivity){
					((WorkCenterPadActivity)activity).removeRightFragMent(this);
				}
			break;
			case R.id.delete_layout : 
				deleteOrAccomplish(getResources().getString(R.string.sure_del_cal), "del");
			break;
			case R.id.sure: 
				// Saves only after validation, as "create" for a new entry and "edit" otherwise.
				if(checkSchedual()){
					if(isAdd){
						sure("create");
					} else {
						sure("edit");
					}
				}
				
			break;
			case R.id.accomplish_layout:
				deleteOrAccomplish(getResources().getString(R.string.sure_over_cal), "over");
				break;
			
			case R.id.receiver_layouot: 
				selectPeople();
			break;
			case R.id.type_layout: 
				selectType();
		    break;
			case R.id.important:
				// The picker receives a zero-based index, so importance 2 preselects item 1.
				openSelect(IMPORTANT, important_value-1);
		    break;
			case R.id.begin_day:
				selectDate(begin_day, begin_week, true);
			    break;
			case R.id.end_day:
				selectDate(end_day, end_week, false);
			    break;
			case R.id.begin_time:
				selectTime(begin_time, true);
			    break;
			case R.id.end_time:
				selectTime(end_time, false);
			    break;
			
			case R.id.tip_select:
				openSelect(TIP_TYPE, alarm_value-1);
			    break;
			case R.id.before_layout:
				selectBeginOrEnd(true);
			    break;
			case R.id.after_layout:
				selectBeginOrEnd(false);
			    break;
			default:
		    break;
		}
	}
	
	/**
	 * 
	 * 描述：删除或完成日程
	 */
	private void deleteOrAccomplish(String title,final String operation) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.prompt);
		builder.setMessage(title);
		builder.setNegativeButton(getResources().getString(R.string.cancel), null);
		builder.setPositiveButton(getResources().getString(R.string.sure), new android.content.DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				doDelete(operation);
			}
        });
		builder.show();
	}
	
	/**
	 * 
	 * 描述：删除或完成日程
	 */
	private void doDelete(final String operation) {
		activity.doAsync(
	    		new Callable<Boolean>() {
	    			@Override
	    			public Boolean call() throws Exception {
	    				boolean b;
	    				// An entry linked to a device calendar event, on a device with a local
	    				// calendar, is removed from that calendar only, and the server is not
	    				// called.
	    				if(CalUtil.hasLocalCal(activity) && isLocalCal()){
	    					b = CalUtil.deleteEvent(activity, calInfo.getCalId());
	    				} else {
	    					if(calInfo == null) {
	    						b = false;
	    					} else {
	    						String detailid = calInfo.getId() == null?"":calInfo.getId();
	    						// Delete and finish share this URL and differ only in the
	    						// operation parameter.
	    						String url = Constants.serverAdd + "?method=postjson&module=" + 4 + "&scope=" + scopeid + "&operation="+ operation +"&detailid=" + detailid + "&sessionkey=" + Constants.sessionKey;
	    						EMobileHttpClient client = EMobileHttpClient.getInstance(activity);
	    						String result = ActivityUtil.getDataFromJson(client.getAndGetJson(url), "result");
	    						String creatorid = calInfo.getCreatorid();
	    						// Server results "1" and "2" count as success; anything else
	    						// fails.
	    						if(!"1".equals(result)&&!"2".equals(result)) {
	    							b = false;
	    						} else {
	    							// Finishing an entry someone else created only needs the
	    							// server's success; the local copies are kept.
	    							if("over".equals(operation) && !Constants.contactItem.id.equals(creatorid)){
	    								b = true;
	    							} else {
	    								// Otherwise the linked device event, if any, and the local
	    								// SCHEDULEDATA row are removed; sqlEscapeString quotes the
	    								// id so it is matched as a string literal.
	    								if(CalUtil.hasLocalCal(activity)) {
	    									String calId = CalUtil.getEventIdFromSchedualId(activity, detailid);
	    									if(!ActivityUtil.isNull(calId)) {
	    										CalUtil.deleteEvent(activity, calId);
	    									}
	    								}
	    								CalUtil.deleteCal("id=" + DatabaseUtils.sqlEscapeString(detailid));
	    								b = true;
	    							}
	    						} 
	    					}
	    				}
	    				return b;	    				
	    			}
	    		},

	    		new Callback<Boolean>() {
	    			@Override
	    			public void onCallback(Boolean pCallbackValue) {
	    				// On success the calendar list is refreshed, the pane is closed and the
	    				// web-view list is told to drop the entry. That last broadcast uses
	    				// operation "delete" for both "del" and "over". The cast assumes the host
	    				// is WorkCenterPadActivity.
	    				if(pCallbackValue){
	    					activity.DisplayToast(getResources().getString(R.string.cal_success));
	    					Intent intent = new Intent("RefreshCal");
							activity.sendBroadcast(intent);
	    					((WorkCenterPadActivity)activity).removeRightFragMent(AddCalFragment.this);
	    					Intent it=new Intent("com.calvivik.pad.updatalistformWebView");
	    					it.putExtra("moduleid", moduleid);
	    					it.putExtra("scopeid", scopeid);
	    					it.putExtra("detailid", calInfo.getId());
	    					it.putExtra("operation", "delete");
	    					activity.sendBroadcast(it);
	    				}else{
	    					activity.DisplayToast(getResources().getString(R.string.cal_failed));
	    				}
	    			}
	    		},

	    		new Callback<Exception>() {
	    			@Override
	    			public void onCallback(Exception pCallbackValue) {
	    			}
	    		},

	    		true, getResources().getString(R.string.processing));
	}
	
	/**
	 * Runs only after the people picker returns OK, and only if selectPeople set isSelectPeople.
	 * It rebuilds both lists from the "SelectedOrder" rows. For example, two rows give "7,9" and
	 * "Ann,Bob". If the query returns null, the old selection is kept, but the flag is still
	 * cleared.
	 */
	private void selectPeopleChanged() {
		EMobileApplication.mPref.getString("operationStatus", "2");
		if(isSelectPeople)
		{
			ArrayList<Map<String, String>> peoples = SQLTransaction.getInstance().selectedList("SelectedOrder");
			if(peoples!=null){
				selects_user = null;
				selects_user = new StringBuffer("");
				selects_user_name = null;
				selects_user_name = new StringBuffer("");
				for (int i=0;i<peoples.size();i++) {
					if (i<peoples.size()-1) {
						selects_user.append(peoples.get(i).get("ID"));
						selects_user.append(",");
						selects_user_name.append(peoples.get(i).get("Name"));
						selects_user_name.append(",");
					} else {
						selects_user.append(peoples.get(i).get("ID"));
						selects_user_name.append(peoples.get(i).get("Name"));
					}
				}
			}
			if (receiver != null) {
				receiver.setText(selects_user_name);
			}
			isSelectPeople = false;
		}
	}
	
	/**
	 * 
	 * 描述：选择人
	 */
	private boolean isSelectPeople;
	/**
	 * Recipients cannot change for local-calendar entries. Otherwise the picker's selection table
	 * is reset, each current ID is marked selected with its 1-based position, multi-select is
	 * enabled and HrMainActivity is opened.
	 */
	private void selectPeople() {
		// 本地日程
		if(isLocalCal() || alarm_value == 4){
			activity.DisplayToast(getResources().getString(R.string.local_cannot_edit));
		} else {
			isSelectPeople = true;
			SQLTransaction.getInstance().resetPeopleUnseletect();
			//对touser列表转换参与者设置成选中
			String[] selectedIDs = selects_user.toString().split(",");
			if(selectedIDs!=null&&selectedIDs.length>0){
				for(int i=0;i<selectedIDs.length;i++){
					SQLTransaction.getInstance().updateHrmResource(selectedIDs[i],"1",(i+1)+"");
				}
			}
			EMobileApplication.mPref.edit().putBoolean("isSingleSelecte", false).commit();
			
			// 执行跳转
			Intent intent = new Intent(activity,HrMainActivity.class);
			intent.putExtra("isFromAddCal", true);
			startActivityForResult(intent, REQUEST_CODE_HR);
		}
	}
	
	/**
	 * 
	 * 描述：选择类型
	 */
	private void selectType() {
		if(isLocalCal() || alarm_value == 4){
			activity.DisplayToast(getResources().getString(R.string.local_cannot_edit));
			return;
		}
		Intent intent = new Intent(activity, AddCalSelectActivity.class);
		intent.putExtra("type", TYPE);
		intent.putExtra("type_id", type_id);
		intent.putExtra("isAdd", isAdd);
		startActivityForResult(intent, REQUEST_CODE);
	}
	
	/**
	 * 
	 * 描述：选择提前时间
	 */
	private void selectBeginOrEnd(final boolean isBegin) {
		AlertDialog.Builder build = new AlertDialog.Builder(activity);
		View  wheel = View.inflate(activity, R.layout.wheel, null);
		final WheelView day_wheel = (WheelView) wheel.findViewById(R.id.day_wheel);
		NumericWheelAdapter numericWheelAdapter = new NumericWheelAdapter(activity,0, 10);
		day_wheel.setViewAdapter(numericWheelAdapter);
		
		final WheelView hour_wheel = (WheelView) wheel.findViewById(R.id.hour_wheel);
		numericWheelAdapter = new NumericWheelAdapter(activity,0, 23);
		hour_wheel.setViewAdapter(numericWheelAdapter);
		
		final WheelView miu_wheel = (WheelView) wheel.findViewById(R.id.miu_wheel);
		numericWheelAdapter = new NumericWheelAdapter(activity,0, 59);
		miu_wheel.setViewAdapter(numericWheelAdapter);
		
		if(isBegin){
			build.setTitle(getResources().getString(R.string.before));
			day_wheel.setCurrentItem(before[0]);
			hour_wheel.setCurrentItem(before[1]);
			miu_wheel.setCurrentItem(before[2]);
		}else {
			build.setTitle(getResources().getString(R.string.after));
			day_wheel.setCurrentItem(after[0]);
			hour_wheel.setCurrentItem(after[1]);
			miu_wheel.setCurrentItem(after[2]);
		}
		build.setView(wheel);

		build.setPositiveButton(getResources().getString(R.string.sure), new android.content.DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(isBegin){
					before[0] = day_wheel.getCurrentItem();
					before[1] = hour_wheel.getCurrentItem();
					before[2] = miu_wheel.getCurrentItem();
					before_text_tip.setText(before[0] + "天" + before[1] + "时" + before[2] + "分");
				}else {
					after[0] = day_wheel.getCurrentItem();
					after[1] = hour_wheel.getCurrentItem();
					after[2] = miu_wheel.getCurrentItem();
					after_text_tip.setText(after[0] + "天" + after[1] + "时" + after[2] + "分");
				}
			}
        });
		build.setNegativeButton(getResources().getString(R.string.cancel), new android.content.DialogInterface.OnClickListener() {
            @Override
			public void onClick(DialogInterface dialog, int which) {
            }
        });  
		build.show();
	}
	
	/**
	 * 
	 * 描述：创建和编辑日志
	 */
	private void sure(final String operation) {
		activity.doAsync(
	    		new Callable<Boolean>() {
	    			@Override
	    			public Boolean call() throws Exception {
	    				String title = cal_title.getText().toString() == null ? "" : cal_title.getText().toString();
	    				String notes = descriptor.getText().toString() == null ? "" : descriptor.getText().toString();
	    				String startdate = CalUtil.getTimeStr(eventBeginDate, eventBeginTime);
	    				String enddate = CalUtil.getTimeStr(eventEndDate, eventEndTime);
	    				String url = Constants.serverAdd + "?method=postjson&module=" + 4 + "&scope=" + scopeid + "&operation="+ operation +"&sessionkey=" + Constants.sessionKey;
	    				String detailid = "";
	    				if(calInfo != null){
	    					detailid = calInfo.getId() == null ? "" : calInfo.getId();
	    				}
	    				// 这里先转换成分钟，然后把天时分显示出来就好了
	    				int alarstart = CalUtil.getMinFromDate(before[0], before[1], before[2]);
	    				int alarmend = CalUtil.getMinFromDate(after[0], after[1], after[2]);
	    				boolean b;
	    				// In local-calendar mode, importance becomes 1 and the only recipient the
	    				// current user; these fields stay changed for the rest of the fragment's
	    				// life.
	    				if(alarm_value == 4){
	    					important_value = 1;
	    					selects_user = new StringBuffer(Constants.contactItem.id);
	    				}
	    				// 修改本地提醒
	    				if(alarm_value == 4 && !isAdd && CalUtil.hasLocalCal(activity)){
	    					String eventId = CalUtil.schedualInCalEventId(calInfo.getId(), activity);
	    					if(!ActivityUtil.isNull(eventId)) {
	    						b = CalUtil.updateLocalCal(activity, eventId, title, notes, eventBeginDate, eventBeginTime, eventEndDate, eventEndTime, alarstart);
	    					} else {
	    						b = CalUtil.addEvent(activity, title, notes, eventBeginDate, eventBeginTime, eventEndDate, eventEndTime, alarstart, calInfo.getId());
	    					}
	    				} else {
	    					JSONObject json = new JSONObject();
		    				// For a local-calendar entry, the device event's update result is
		    				// returned right after the server call, without checking the server
		    				// result or updating SCHEDULEDATA.
		    				if("edit".equals(operation)) {
		    					json = EMobileHttpClientData.doCal(url,detailid,title,notes,startdate,enddate, important_value +"", selects_user.toString(), type_id,alarm_value+"",alarstart+"",alarmend+"");
		    					if(isLocalCal()) {
		    						return CalUtil.updateLocalCal(activity, calInfo.getCalId(), title, notes, eventBeginDate, eventBeginTime, eventEndDate, eventEndTime, alarstart);
		    					}
		    				} else {
		    					// A new local-calendar entry is sent to the server as "no
		    					// reminder" with zero offsets, since its reminder lives in the
		    					// device calendar. The server must still return result "1", and
		    					// its detailid links the new device event.
		    					int tempAlarmValue = alarm_value;
	    						int tempAlarstart = alarstart;
	    						int tempAlarmEnd = alarmend;
	    						if(tempAlarmValue == 4) {
	    							tempAlarmValue = 1;
	    							tempAlarstart = 0;
	    							tempAlarmEnd = 0;
	    						}
		    					json = EMobileHttpClientData.doCal(url,detailid,title,notes,startdate,enddate,important_value +"", selects_user.toString(), type_id,tempAlarmValue +"",tempAlarstart +"",tempAlarmEnd +"");
		    					// 本地创建日程要重新获取detaiId
		    					if(alarm_value == 4){
		    						if(!"1".equals(ActivityUtil.getDataFromJson(json, "result"))) {
		    							return false;
		    						}
		    						String result_detailid = ActivityUtil.getDataFromJson(json, "detailid");
		    						return CalUtil.addEvent(activity, title, notes, eventBeginDate, eventBeginTime, eventEndDate, eventEndTime, alarstart, result_detailid);
		    					}
		    				} 
	    					// On result "1", a new entry's returned data is inserted under the
	    					// server's detailid inside a transaction. If data is empty the
	    					// transaction ends without success, so nothing is committed. An edit
	    					// updates the row with the escaped detailid.
	    					String result = ActivityUtil.getDataFromJson(json, "result");
		    				if("1".equals(result)) {
		    					if(isAdd){
		    						EM_DBHelper.getEMDBHelper().getSQLDatabase().beginTransactionNonExclusive();
		    						try {
			    						String data = ActivityUtil.getDataFromJson(json, "data");
			    						if(!ActivityUtil.isNull(data)){
			    							Map<String,String> map = getCalToMap(new JSONObject(data));
			    							map.put("id", ActivityUtil.getDataFromJson(json, "detailid"));
			    							EM_DBHelper.getEMDBHelper().insert("SCHEDULEDATA", map);
			    							EM_DBHelper.getEMDBHelper().getSQLDatabase().setTransactionSuccessful();
			    						}
		    						} finally {
		    							EM_DBHelper.getEMDBHelper().getSQLDatabase().endTransaction();
		    						}
		    					} else {
		    						Map<String,String> map = getCalToMap(new JSONObject(ActivityUtil.getDataFromJson(json, "data")));
			    					String where = " where id = " + DatabaseUtils.sqlEscapeString(detailid);
			    					EM_DBHelper.getEMDBHelper().update("SCHEDULEDATA", map, where);
		    					}
		    					b = true;
		    				}else{
		    					b = false;
		    				}
	    				}

	    				return b;	    				
	    			}

	    			// Copies the server's "data" fields into a column map for SCHEDULEDATA; title
	    			// and notes are read with the extra true flag. The map grows past its initial
	    			// capacity of 1 as needed.
	    			private Map<String, String> getCalToMap(JSONObject json) {
	    				Map<String,String> map = new HashMap<String,String>(1);
    					map.put("title", ActivityUtil.getDataFromJson(json, "title",true));
    					map.put("startdate", ActivityUtil.getDataFromJson(json, "startdate"));
    					map.put("enddate", ActivityUtil.getDataFromJson(json, "enddate"));
    					map.put("createdate", ActivityUtil.getDataFromJson(json, "createdate"));
    					map.put("creatorid", ActivityUtil.getDataFromJson(json, "creatorid"));
    					map.put("creator", ActivityUtil.getDataFromJson(json, "creator"));
    					map.put("notes", ActivityUtil.getDataFromJson(json, "notes",true));
    					map.put("urgentlevel", ActivityUtil.getDataFromJson(json, "urgentlevel"));
    					map.put("touser", ActivityUtil.getDataFromJson(json, "touser"));
    					map.put("scheduletype", ActivityUtil.getDataFromJson(json, "scheduletype"));
    					map.put("alarmtype", ActivityUtil.getDataFromJson(json, "alarmtype"));
    					map.put("alarmstart", ActivityUtil.getDataFromJson(json, "alarmstart"));
    					map.put("alarmend", ActivityUtil.getDataFromJson(json, "alarmend"));
    					map.put("canFinish", ActivityUtil.getDataFromJson(json, "canFinish"));
    					map.put("canEdit", ActivityUtil.getDataFromJson(json, "canEdit"));
	    				return map;
	    			}
	    		},

	    		new Callback<Boolean>() {
	    			@Override
	    			public void onCallback(Boolean pCallbackValue) {
	    				// On success the calendar list is refreshed and the pane closed; on
	    				// failure the form stays open.
	    				if(pCallbackValue){
	    					activity.DisplayToast(getResources().getString(R.string.cal_success));
	    					if(alarm_value == 4 && !isAdd){
	    					}
	    					new Intent();
	    					Intent intent = new Intent("RefreshCal");
	    					activity.sendBroadcast(intent);
	    					((WorkCenterPadActivity)activity).removeRightFragMent(AddCalFragment.this);
	    				}else{
	    					activity.DisplayToast(getResources().getString(R.string.cal_failed));
	    				}
	    			}
	    		},

	    		new Callback<Exception>() {
	    			// Runs on exceptions from the background work and sets sureBtnEnable back to
	    			// true.
	    			@Override
					public void onCallback(Exception pCallbackValue) {
						sureBtnEnable = true;
    				}
	    		},

	    		true,getResources().getString(R.string.processing));
	}

	/**
	 * 
	 * 描述：校验参数
	 */
	private boolean checkSchedual() {
		boolean bl = false;
		try{
			if(cal_title.getText() == null || "".equals(cal_title.getText().toString())){
				activity.DisplayToast(getResources().getString(R.string.title_null));
				return false;
			} else {
				String startTIme = CalUtil.getTimeStr(eventBeginDate, eventBeginTime);
				String endTime = CalUtil.getTimeStr(eventEndDate, eventEndTime);
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Calendar startCal = Calendar.getInstance();
				startCal.setTime(df.parse(startTIme));
				Calendar endCal = Calendar.getInstance();
				endCal.setTime(df.parse(endTime));
				int result = startCal.compareTo(endCal);

				if(result>=0){
					activity.DisplayToast(getResources().getString(R.string.start_time_end_time_error));
					return false;
				}
				bl = true;
			}
		} catch(Exception e){
			e.printStackTrace();
		}
		return bl;
	} 
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * 选择时间
	 */
	private void selectTime(final TextView show, final boolean isBegin) {
		Calendar c = Calendar.getInstance();
		if(isBegin){
			c.set(eventBeginDate[0], eventBeginDate[1] - 1, eventBeginDate[2], eventBeginTime[0], eventBeginTime[1]);
		}else {
			c.set(eventEndDate[0], eventEndDate[1] - 1, eventEndDate[2], eventEndTime[0], eventEndTime[1]);
		}
		new TimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				show.setText(CalUtil.getTimeText(hourOfDay, minute));
				if(isBegin){
					eventBeginTime[0] = hourOfDay;
					eventBeginTime[1] = minute;
				}else {
					eventEndTime[0] = hourOfDay;
					eventEndTime[1] = minute;
				}
			}
		}, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true).show();
	}
	
	/**
	 * 选择日期
	 */
	private void selectDate(final TextView showDate, final TextView showWeek, final boolean isBegin) {
		try{
			Calendar c = Calendar.getInstance();
			if(isBegin){
				c.set(eventBeginDate[0], eventBeginDate[1] - 1, eventBeginDate[2]);
			}else {
				c.set(eventEndDate[0], eventEndDate[1] - 1, eventEndDate[2]);
			}
			new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int year,int monthOfYear, int dayOfMonth) {
					Calendar cal = Calendar.getInstance();
					cal.set(Calendar.YEAR, year);
					cal.set(Calendar.MONTH, monthOfYear);
					cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
					String text = CalUtil.getNumberStr(monthOfYear+1) + activity.getString(R.string.month) + CalUtil.getNumberStr(dayOfMonth) + activity.getString(R.string.day);
					showDate.setText(text);
					showWeek.setText(CalUtil.getWeekString(cal,0));
					if(isBegin){
						eventBeginDate[0] = year;
						eventBeginDate[1] = monthOfYear + 1;
						eventBeginDate[2] = dayOfMonth;
					}else {
						eventEndDate[0] = year;
						eventEndDate[1] = monthOfYear + 1;
						eventEndDate[2] = dayOfMonth;
					}
				}
			}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
		} catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * 描述：判断是否是本地日程
	 */
	private boolean isLocalCal() {
		return !isAdd && calInfo != null && calInfo.getCalId() != null && !"".equals(calInfo.getCalId());
	}
	
	/**
	 * Importance (type 0) is blocked for local entries and in local-calendar mode. Reminder type
	 * (1) is blocked only for local entries, so the user can switch back out of mode 4.
	 */
	private void openSelect(int type, int selected) {
		boolean canEidt;
		if(type == 1){
			canEidt = isLocalCal();
		} else {
			canEidt= isLocalCal() || (alarm_value == 4);
		}
		if(canEidt){
			activity.DisplayToast(getResources().getString(R.string.local_cannot_edit));
		} else {
			Intent intent = new Intent(activity, AddCalSelectActivity.class);
			intent.putExtra("type", type);
			intent.putExtra("selected", selected);
			intent.putExtra("isAdd", isAdd);
			startActivityForResult(intent, REQUEST_CODE);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(REQUEST_CODE_HR == requestCode && resultCode == Activity.RESULT_OK) {
			selectPeopleChanged();
		} else if(requestCode == REQUEST_CODE&&data!=null&&data.getSerializableExtra("CaItem")!=null&&data.getSerializableExtra("CaItem") instanceof CaItem){
			CaItem item = (CaItem) data.getSerializableExtra("CaItem");
			switch (resultCode) {
			case IMPORTANT: 
				important_content.setText(item.getName());
				// The item's value must parse as an integer; it becomes the importance 1 to 3.
				important_value = Integer.parseInt(item.getValue());
				break;
			case TIP_TYPE: 
				// Reminder type 1 clears both offsets and hides both rows. Type 4 shows only
				// "before", and for a new entry it also clears the recipients, resets importance
				// and hides the type text. Types 2 and 3 show both rows.
				alarm_value = Integer.parseInt(item.getValue());
				type_value.setVisibility(View.VISIBLE);
				
				// 1：不提醒，2：短信，3：邮件，4，本地日程
				if(alarm_value == 1){
					alarm_text.setText(getResources().getString(R.string.not_remind));
					before_layout.setVisibility(View.GONE);
					after_layout.setVisibility(View.GONE);
					before = new int [] {0,0,0};
					after = new int [] {0,0,0};
				} else if(alarm_value == 4) {
					before_layout.setVisibility(View.VISIBLE);
					after_layout.setVisibility(View.GONE);
					alarm_text.setText(getResources().getString(R.string.local_agenda));
					// 如果是新建日程的话就改为默认选中
					if(isAdd){
						before = new int [] {0,0,0};
						after = new int [] {0,0,0};
					    selects_user = new StringBuffer("");
					    selects_user_name = new StringBuffer("");
						receiver.setText("");
						important_value = 1;
						important_content.setText(getResources().getString(R.string.general));
						// 日程类型
						type_value.setVisibility(View.INVISIBLE);
					}
				} else {
					if(alarm_value == 2){
						alarm_text.setText(getResources().getString(R.string.message));
					} else if(alarm_value == 3){
						alarm_text.setText(getResources().getString(R.string.email));
					}
					before_layout.setVisibility(View.VISIBLE);
					after_layout.setVisibility(View.VISIBLE);
				}
				break;
			case TYPE:
				// Stores the chosen type id for the next save and shows its name.
				type_id = item.getValue();  
				type_value.setText(item.getName());
				break;
			default:
				break;
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data); 
		}
	}

	/**
	 * The form has no left menu, and the remaining base-class hooks need no work here.
	 */
	@Override
	public View leftMenuId() {
		return null;
	}

	@Override
	public void firstNotLoadedDestroy() {
		
	}

	@Override
	public void updateMenu() {
		
	}
	
}
