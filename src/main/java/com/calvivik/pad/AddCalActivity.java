/*
 * Shows a side panel for creating or editing one schedule entry, then saves or removes it on the
 * server, in the local SCHEDULEDATA table, in the device calendar, or in some combination of
 * these. initView fills every field, either from the current time when the "isAdd" extra is set or
 * from a passed CalInfo. The click handlers open pickers and selection screens that write back
 * into the shared date, time, reminder, importance and receiver fields. sure checks the input
 * through checkSchedual and then hands the save to doAsync, while doDelete does the same for
 * finishing or deleting an entry. Results come back through onActivityResult for selections made
 * in AddCalSelectActivity, and through onResume for people chosen in OrganizationActivity.
 */
package com.calvivik.pad;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.calvivik.pad.adapter.NumericWheelAdapter;
import com.calvivik.pad.widget.RecleImageView;
import com.calvivik.pad.widget.WheelView;
import com.calvivik.view.base.BaseActivity;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;

@SuppressLint("CutPasteId")
public class AddCalActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Read once in initView from the intent. It picks whether the fields start at the current time
	 * or come from calInfo, and whether sure sends "create" or "edit".
	 */
	private boolean isAdd;// 是否是新加日程的跳转

	private View top_back, sure, menu;

	private TextView title, receiver, type_value,
	// 接收人
			begin_day, end_day, begin_time, end_time,
			// 开始结束时间
			alarm_text, how_long_text, tip_text,
			// 提醒事件以及架构和类型的显示
			before_text_tip, after_text_tip// 选择时间之后的提示
			;
	private EditText cal_title, descriptor;

	private View delete, receiver_layouot, type_layout,
	// 接收人和类型
			tip_type, tip_content,// 提醒方式
			important,// 是否重要
			before_layout, after_layout,
			// 选择时间之后的容器
			tip_select, scroll, accomplish;

	private TextView important_content;// 是否重要

	private RecleImageView important_image;// 是否重要的圆点
	private ImageView tip_pic;

	/**
	 * Used for every start of AddCalSelectActivity. onActivityResult tells the selections apart by
	 * the result code (IMPORTANT, TIP_TYPE or TYPE), which echoes the "type" extra, and not by
	 * this request code.
	 */
	private final int REQUEST_CODE = 100;
	// 重要程度，提醒方式,类型,重置的日子
	private final int IMPORTANT = 0, TIP_TYPE = 1, TYPE = 2, START_OR_END = 2,
			HOW_LONG = 3;

	/**
	 * Stays null while adding. isLocalCal, doDelete and the save path therefore check it or only
	 * read it on the edit path.
	 */
	private CalInfo calInfo;// 传递过来的日程

	private CalType type = new CalType();
	/**
	 * Each date array holds year, 1-based month and day, and each time array holds hour and
	 * minute. The pickers subtract 1 from the month to build a Calendar, and CalUtil.getTimeStr
	 * turns the arrays into the strings sent and compared on save.
	 */
	public int eventBeginDate[] = new int[3], eventBeginTime[] = new int[2],
			eventEndDate[] = new int[3], eventEndTime[] = new int[2];// 存放开始时间
	/**
	 * Each array holds days, hours and minutes, in the ranges the wheels offer (0–10, 0–23, 0–59).
	 * CalUtil.getMinFromDate converts them into the alarmstart and alarmend values.
	 */
	private int before[] = new int[3], after[] = new int[3]// 提醒时间需要添加的意思
	;

	/**
	 * important_value runs from 1 to 3. alarm_value is 1 for no reminder, 2 for message, 3 for
	 * email and 4 for local agenda. openSelect receives value minus 1 as the preselected index, so
	 * importance 2 opens with index 1.
	 */
	private int important_value = 1, alarm_value = 1;// 重要程度以及类型需要添加的

	/**
	 * selects_user holds comma-separated receiver IDs, and selects_user_name holds the matching
	 * names in the same order. onResume rebuilds both together.
	 */
	private StringBuffer selects_user = new StringBuffer(""),
			selects_user_name = new StringBuffer("");// 标示用户选中的值

	/**
	 * Only the edit path sets this, to true when calInfo reports "1". For new entries it stays
	 * false, and isAdd is what lets their clicks through.
	 */
	private boolean canEdit;// 是否可以编辑

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout must be set before initView looks up its views.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_cal_layout);
		getWindow().setBackgroundDrawable(
				new ColorDrawable(getResources().getColor(R.color.grey)));
		initView();
	}

	/**
	 * Comes from the "scope" intent extra and goes into the scope parameter of both the save URL
	 * and the delete URL.
	 */
	private String scopeid = "";

	private void initView() {

		// The window is narrowed by the width of FrameActivity's navigation menu and pinned to the
		// right. For example, a 1280 px screen with a 300 px menu gives a 980 px panel.
		WindowManager.LayoutParams p = getWindow().getAttributes();

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		p.width = dm.widthPixels - FrameActivity.navmenu.getWidth();

		p.gravity = Gravity.RIGHT;
		getWindow().setAttributes(p);
		Intent intent = getIntent();
		scopeid = intent.getStringExtra("scopeid");
		isAdd = intent.getBooleanExtra("isAdd", false);

		delete = findViewById(R.id.delete);
		delete.setOnClickListener(this);
		accomplish = findViewById(R.id.accomplish);
		accomplish.setOnClickListener(this);

		top_back = (View) findViewById(R.id.top_back);
		top_back.setOnClickListener(this);

		receiver_layouot = findViewById(R.id.receiver_layouot);
		receiver_layouot.setOnClickListener(this);

		receiver = (TextView) findViewById(R.id.receiver);

		type_layout = findViewById(R.id.type_layout);
		type_layout.setOnClickListener(this);
		type_value = (TextView) findViewById(R.id.type_value);
		// The first stored type is the default. When no type exists, type_id stays null and the
		// label keeps its layout text.
		type = EM_DBHelper.getEMDBHelper().queryFirstType();
		if (type != null) {
			type_value.setText(type.getName());
			type_id = type.getId();
		}
		scroll = findViewById(R.id.scroll);

		menu = findViewById(R.id.menu);
		// The header menu button is replaced by the confirm button. The read-only edit case below
		// hides that button again.
		menu.setVisibility(View.INVISIBLE);
		sure = findViewById(R.id.sure);
		sure.setVisibility(View.VISIBLE);
		sure.setOnClickListener(this);

		cal_title = (EditText) findViewById(R.id.cal_title);
		title = (TextView) findViewById(R.id.title);
		title.setText(intent.getStringExtra("title"));

		descriptor = (EditText) findViewById(R.id.descriptor);

		tip_type = findViewById(R.id.tip_type);
		tip_type.setOnClickListener(this);

		alarm_text = (TextView) findViewById(R.id.alarm_text);

		tip_pic = (ImageView) findViewById(R.id.tip_pic);

		tip_content = findViewById(R.id.tip_content);

		important = findViewById(R.id.important);
		important.setOnClickListener(this);

		important_content = (TextView) findViewById(R.id.important_content);
		important_image = (RecleImageView) findViewById(R.id.important_image);

		// 初始时间，顺便把容器以及操作按钮也初始化完成
		begin_day = (TextView) findViewById(R.id.begin_day);
		begin_day.setOnClickListener(this);

		end_day = (TextView) findViewById(R.id.end_day);
		end_day.setOnClickListener(this);

		begin_time = (TextView) findViewById(R.id.begin_time);
		begin_time.setOnClickListener(this);

		end_time = (TextView) findViewById(R.id.end_time);
		end_time.setOnClickListener(this);

		tip_select = findViewById(R.id.tip_select);
		tip_select.setOnClickListener(this);

		tip_text = (TextView) findViewById(R.id.tip_text);

		before_layout = findViewById(R.id.before_layout);
		before_layout.setOnClickListener(this);
		before_text_tip = (TextView) findViewById(R.id.start_text_tip);
		after_layout = findViewById(R.id.after_layout);
		after_layout.setOnClickListener(this);
		after_text_tip = (TextView) findViewById(R.id.after_text_tip);
		// New entry: nothing exists yet to delete or finish, so both buttons are hidden, and start
		// and end both default to now.
		if (isAdd) {
			delete.setVisibility(View.GONE);
			accomplish.setVisibility(View.GONE);
			Calendar cal = Calendar.getInstance();
			// Calendar.MONTH is 0-based, so 1 is added before storing and displaying. A March date
			// is stored as 3.
			int year = cal.get(Calendar.YEAR),
					month = cal.get(Calendar.MONTH) + 1, day = cal
							.get(Calendar.DAY_OF_MONTH);
			eventBeginDate[0] = eventEndDate[0] = year;
			eventBeginDate[1] = eventEndDate[1] = month;
			eventBeginDate[2] = eventEndDate[2] = day;
			String week = CalUtil.getWeekString(cal);
			String dayStr = month + "月" + day + "日" + "周" + week;
			int hour = cal.get(Calendar.HOUR_OF_DAY), miu = cal
					.get(Calendar.MINUTE);
			eventBeginTime[0] = eventEndTime[0] = hour;
			eventBeginTime[1] = eventEndTime[1] = miu;
			// Minutes are not zero-padded, so 9:05 is shown as "9:5". The same format is used
			// everywhere the time is displayed.
			String timeStr = hour + ":" + miu;

			begin_day.setText(dayStr);
			end_day.setText(dayStr);
			begin_time.setText(timeStr);
			end_time.setText(timeStr);

			alarm_text.setText(getResources().getString(R.string.not_remind));

			// A new entry is addressed to the current contact alone until people are picked.
			selects_user = new StringBuffer(Constants.contactItem.id);
			selects_user_name = new StringBuffer(Constants.contactItem.lastname);
			receiver.setText(selects_user_name);
		} else {
			// Edit path. The date and time arrays are replaced by the values CalUtil parses out of
			// the entry's start and end strings.
			calInfo = (CalInfo) intent
					.getSerializableExtra("calInfo");

			cal_title.setText(calInfo.getTitle());
			descriptor.setText(calInfo.getNotes());

			String start = calInfo.getStartdate();
			String end = calInfo.getEnddate();

			eventBeginDate = CalUtil.getDateArr(start);
			eventBeginTime = CalUtil.getTimeArr(start);
			begin_day.setText(eventBeginDate[1]
					+ "月"
					+ eventBeginDate[2]
					+ "日"
					+ "周"
					+ CalUtil.getWeekFromYearMonthDay(eventBeginDate[0],
							eventBeginDate[1], eventBeginDate[2]));
			begin_time.setText(eventBeginTime[0] + ":" + eventBeginTime[1]);

			eventEndDate = CalUtil.getDateArr(end);
			eventEndTime = CalUtil.getTimeArr(end);
			end_time.setText(eventEndTime[0] + ":" + eventEndTime[1]);
			end_day.setText(eventEndDate[1]
					+ "月"
					+ eventEndDate[2]
					+ "日"
					+ "周"
					+ CalUtil.getWeekFromYearMonthDay(eventEndDate[0],
							eventEndDate[1], eventEndDate[2]));
			// For server entries, each receiver ID is looked up by name. The loop stops at the
			// first ID that has no name, so the name list can end up shorter than the ID list and
			// end with a comma. For IDs "5,7" where 7 is unknown, the names read "Name5,".
			if (!isLocalCal()) {
				selects_user = new StringBuffer(calInfo.getTouser());
				String[] selectedIDs = selects_user.toString().split(",");

				if (selectedIDs != null && selectedIDs.length > 0)
					// 所有选中的数据
					for (int i = 0; i < selectedIDs.length; i++) {
						String id = selectedIDs[i];
						String name = SQLTransaction.getInstance()
								.queryNameByID(id);
						if (name == null) {
							break;
						}
						if (i == selectedIDs.length - 1) {
							selects_user_name.append(name);
						} else {
							selects_user_name.append(name);
							selects_user_name.append(",");
						}
					}
			} else {
				// Device calendar entries always show the current contact as the receiver.
				selects_user_name = new StringBuffer(Constants.contactItem.lastname);
				selects_user = new StringBuffer(Constants.contactItem.id);
			}
			receiver.setText(selects_user_name.toString());

			type_id = calInfo.getScheduletype();
			String type_name = EM_DBHelper.getEMDBHelper().querySchudeleType(type_id);

			type_value.setText(type_name);

			// Urgent levels "1", "2" and "3" set the label and the dot color. Any other value
			// keeps the default value of 1 and the layout's look.
			if ("1".equals(calInfo.getUrgentlevel())) {
				important_value = 1;
				important_content.setText(getResources().getString(
						R.string.general));
				important_image.setPaintColor(Color.parseColor("#BFBEBF"));
			} else if ("2".equals(calInfo.getUrgentlevel())) {
				important_value = 2;
				important_image.setPaintColor(Color.parseColor("#FFCD5C"));
				important_content.setText(getResources().getString(
						R.string.important));
			} else if ("3".equals(calInfo.getUrgentlevel())) {
				important_value = 3;
				important_image.setPaintColor(Color.parseColor("#CB82FF"));
				important_content.setText(getResources().getString(
						R.string.emergency));
			}
			important_image.invalidate();

			// If the alarm type cannot be parsed, parseInt throws before alarm_value is assigned,
			// so it stays 1. Types 2 and 3 show both offset rows. Type 4 shows only the "before"
			// row.
			try {
				alarm_value = Integer.parseInt(calInfo.getAlarmtype());
				if (alarm_value == 1) {
					tip_text.setText(getResources().getString(
							R.string.not_remind));
					alarm_text.setText(getResources().getString(
							R.string.not_remind));
				} else if (alarm_value == 2) {
					tip_text.setText(getResources().getString(R.string.message));
					alarm_text.setText(getResources().getString(
							R.string.message));
					before_layout.setVisibility(View.VISIBLE);
					after_layout.setVisibility(View.VISIBLE);
				} else if (alarm_value == 3) {
					tip_text.setText(getResources().getString(R.string.email));
					alarm_text
							.setText(getResources().getString(R.string.email));
					before_layout.setVisibility(View.VISIBLE);
					after_layout.setVisibility(View.VISIBLE);
				} else if (alarm_value == 4) {
					tip_text.setText(getResources().getString(
							R.string.local_agenda));
					alarm_text.setText(getResources().getString(
							R.string.local_agenda));
					before_layout.setVisibility(View.VISIBLE);
					after_layout.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// The stored alarm start and end are converted back into day, hour and minute triples
			// for the wheels and the summary texts.
			before = CalUtil.getYearMonthDayFromMin(calInfo.getAlarmstart());
			after = CalUtil.getYearMonthDayFromMin(calInfo.getAlarmend());

			// Read-only entries lose the delete and confirm buttons and their text inputs, and the
			// reminder section is shown expanded.
			canEdit = "1".equals(calInfo.getCanEdit());
			if (!canEdit) {
				delete.setVisibility(View.GONE);
				sure.setVisibility(View.INVISIBLE);
				cal_title.setEnabled(false);
				descriptor.setEnabled(false);
				tip_content.setVisibility(View.VISIBLE);
				alarm_text.setVisibility(View.INVISIBLE);
				tip_pic.setBackgroundResource(R.drawable.cal_dwon);
			}

			// The finish button is shown only when the entry reports canFinish "1".
			if ("1".equals(calInfo.getCanFinish())) {
				accomplish.setVisibility(View.VISIBLE);
			} else {
				accomplish.setVisibility(View.GONE);
			}
		}
		// Both paths end here. For a new entry the arrays are still zero, so both texts read
		// "0天0时0分".
		before_text_tip.setText(before[0] + "天" + before[1] + "时" + before[2]
				+ "分");

		after_text_tip.setText(after[0] + "天" + after[1] + "时" + after[2]
				+ "分");
	}

	@Override
	public void onClick(View v) {
		// The soft keyboard is closed before any click is handled, so a picker does not open
		// underneath it.
		InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		manager.hideSoftInputFromWindow(v
				.getApplicationWindowToken(), 0);

		// 不可编辑的日程只响应完成和返回
		if (isAdd || canEdit || R.id.accomplish == v.getId()) {
			// This switch runs for new entries, for editable entries, and for the finish button on
			// any entry. Otherwise only the back button below responds.
			switch (v.getId()) {
			case R.id.begin_day:// 开始日期
				selectDate(begin_day, true);
				break;
			case R.id.begin_time:// 开始时间
				selectTime(begin_time, true);
				break;
			case R.id.end_day:// 结束日期
				selectDate(end_day, false);
				break;
			case R.id.end_time:// 结束时间
				selectTime(end_time, false);
				break;
			case R.id.receiver_layouot:// 接收人
				selectPeople();
				break;
			case R.id.type_layout:// 类型
				selectType();
				break;
			case R.id.important:// 是否重要
				// The current importance goes in as a 0-based index.
				openSelect(IMPORTANT, important_value - 1);
				break;
			case R.id.tip_type:// 提醒方式容器
				// Toggles the reminder section. alarm_text is visible only while the section is
				// collapsed, and the arrow image changes to match.
				if (tip_content.getVisibility() == View.VISIBLE) {
					tip_content.setVisibility(View.GONE);
					alarm_text.setVisibility(View.VISIBLE);
					tip_pic.setBackgroundResource(R.drawable.cal_right);
				} else {
					tip_content.setVisibility(View.VISIBLE);
					alarm_text.setVisibility(View.INVISIBLE);
					tip_pic.setBackgroundResource(R.drawable.cal_dwon);
				}
				scroll.setBackgroundColor(getResources()
						.getColor(R.color.grey));
				scroll.invalidate();
				break;
			case R.id.tip_select:// 提醒方式
				openSelect(TIP_TYPE, alarm_value - 1);
				break;
			case R.id.before_layout:// 提醒之前的时间
				selectBeginOrEnd(true);
				break;
			case R.id.after_layout:// 提醒之后的时间
				selectBeginOrEnd(false);
				break;
			// "over" and "del" become the operation parameter of the server call in doDelete.
			case R.id.accomplish:// "确定完成"活动
				deleteOrAccomplish(
						getResources().getString(R.string.sure_over_cal),
						"over");
				break;
			case R.id.delete:// 删除"确定删除"活动
				deleteOrAccomplish(
						getResources().getString(R.string.sure_del_cal), "del");
				break;
			case R.id.top_back:// 返回
				// Result 0 tells the caller nothing changed. The save and delete callbacks set 1
				// on success.
				setResult(0);
				finish();
				break;
			case R.id.sure:// 确定
				// The operation string decides between the edit and create branches inside sure.
				if (isAdd) {
					sure("create");
				} else {
					sure("edit");
				}
				break;
			}
		} else if (v.getId() == R.id.top_back) {
			setResult(0);
			finish();
		}
	}

	/**
	 * Only the positive button goes on to doDelete. The negative button has no listener, so it
	 * just dismisses the dialog.
	 */
	private void deleteOrAccomplish(String title, final String operation) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setNegativeButton(
				getResources().getString(R.string.cancel), null);
		builder.setPositiveButton(
				getResources().getString(R.string.sure),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						doDelete(operation);
					}
				});
		builder.show();
	}

	private void doDelete(final String operation) {
		// The Callable does the work and returns success. The first Callback receives that Boolean
		// and closes the screen. doAsync also gets the processing message.
		doAsync(new Callable<Boolean>() {

			@Override
			public Boolean call() throws Exception {
				// 删除服务端 并且删除本地
				if (CalUtil.hasLocalCal(AddCalActivity.this)) {
					// A device calendar entry is removed from the calendar only, and the method
					// returns without contacting the server.
					if (isLocalCal()) {
						// 删除在日历的项目
						return CalUtil.deleteEvent(AddCalActivity.this,
								calInfo.getCalId());
					}
				}

				// The server path needs an existing entry. Without one it reports failure.
				if (calInfo == null)
					return false;
				String id = calInfo.getId() == null ? "" : calInfo.getId();
				// detailid carries the entry id. An id of null is sent as an empty value.
				String url = Constants.serverAdd
						+ "?method=postjson&module=4&scope=" + scopeid
						+ "&operation=" + operation + "&detailid=" + id
						+ "&sessionkey=" + Constants.sessionKey;

				EMobileHttpClient client = EMobileHttpClient.getInstance(AddCalActivity.this);
				String result = ActivityUtil.getDataFromJson(
						client.getAndGetJson(url), "result");

				String creatorid = calInfo.getCreatorid();
				// The server's "result" counts as success when it is "1" or "2". Local cleanup is
				// skipped only when finishing ("over") an entry whose creator is someone other
				// than the current contact. Deleting, or finishing one's own entry, also removes
				// the linked calendar event and the SCHEDULEDATA row.
				if ("1".equals(result) || "2".equals(result)) {
					// 成功

					if (!("over".equals(operation) && !Constants.contactItem.id
							.equals(creatorid))) {
						// 存在于日历的删除列
						if (CalUtil.hasLocalCal(AddCalActivity.this)) {
							// The calendar event linked to this schedule id is looked up and
							// deleted only if one was found.
							String calEventId = CalUtil.getEventIdFromSchedualId(
									AddCalActivity.this, id);
							if (!ActivityUtil.isNull(calEventId)) {
								CalUtil.deleteEvent(AddCalActivity.this, calEventId);
							}
						}
						// 成功以后 删除id为detailid的数据
						CalUtil.deleteCal("id=" + DatabaseUtils.sqlEscapeString(id));
					}
					return true;
				} else {
					return false;
				}

			}
		}, new Callback<Boolean>() {

			@Override
			public void onCallback(Boolean pCallbackValue) {
				// On success the caller receives result 1. On failure it receives 0. The screen
				// closes in both cases.
				if (pCallbackValue) {
					// 刷新此时日历管理的列表
					DisplayToast(getResources().getString(R.string.cal_success));
					Intent intent = new Intent();
					setResult(1, intent);
				} else {
					DisplayToast(getResources().getString(R.string.cal_failed));
					setResult(0);
				}
				finish();

			}

		}, new Callback<Exception>() {

			@Override
			public void onCallback(Exception pCallbackValue) {

			}
		}, true, getResources().getString(R.string.processing));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// "operationStatus" defaults to "2". Only "0", read after returning from people selection,
		// makes the selected rows get applied.
		String noClick = EMobileApplication.mPref.getString("operationStatus",
				"2");
		// The flag is cleared only inside this block. If the status is not "0", the next resume
		// checks again.
		if (isSelectPeople && "0".equals(noClick)) {
			
			ArrayList<Map<String, String>> selectPersonList = SQLTransaction
					.getInstance().selectedList("SelectedOrder");
			
			// Each row of the "SelectedOrder" list gives an "ID" and a "Name". They are joined
			// with commas in row order, so three rows give "a,b,c". A null list keeps the previous
			// receivers.
			if (selectPersonList != null) {
				// 所有选中的数据
				selects_user = null;
				selects_user = new StringBuffer("");
				selects_user_name = null;
				selects_user_name = new StringBuffer("");
				for (int i = 0; i < selectPersonList.size(); i++)
					if (i < selectPersonList.size() - 1) {
						selects_user.append(selectPersonList.get(i).get("ID"));
						selects_user.append(",");
						selects_user_name.append(selectPersonList.get(i).get(
								"Name"));
						selects_user_name.append(",");
					} else {
						selects_user.append(selectPersonList.get(i).get("ID"));
						selects_user_name.append(selectPersonList.get(i).get(
								"Name"));

					}
			}
			
			if (receiver != null)
				receiver.setText(selects_user_name);
			isSelectPeople = false;
		}
	}

	/**
	 * Set by selectPeople right before OrganizationActivity starts. It lets onResume tell a return
	 * from that screen apart from other resumes.
	 */
	private boolean isSelectPeople = false;

	// 选择人
	private void selectPeople() {
		// Device calendar entries and local agenda reminders keep the current contact as their
		// only receiver.
		if (isLocalCal() || alarm_value == 4) {
			// 不可以编辑
			DisplayToast(getResources().getString(R.string.local_cannot_edit));
		} else {
			isSelectPeople = true;
			// All people are first marked unselected, then each current receiver is marked
			// selected with order i+1. This way the organization screen opens with the existing
			// picks in their order.
			SQLTransaction.getInstance().resetPeopleUnseletect();
			String[] selectedIDs = selects_user.toString().split(",");

			if (selectedIDs != null && selectedIDs.length > 0)
				// 所有选中的数据
				for (int i = 0; i < selectedIDs.length; i++)
					SQLTransaction.getInstance().updateHrmResource(
							selectedIDs[i], "1", (i + 1) + "");

			// Multi-select mode is written to preferences before the screen starts. That screen
			// gives no result, and its picks come back through onResume.
			EMobileApplication.mPref.edit()
					.putBoolean("isSingleSelecte", false).commit();
			Intent intent = new Intent(this, OrganizationActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * Set from the first stored type, from calInfo, or from a TYPE selection. It is sent to the
	 * server as the schedule type and written to the local row.
	 */
	private String type_id;

	// 选择类型
	private void selectType() {
		// Same guard as selectPeople. The current type_id is passed along, and the pick returns
		// through onActivityResult with result code TYPE.
		if (isLocalCal() || alarm_value == 4) {
			// 不可以编辑
			DisplayToast(getResources().getString(R.string.local_cannot_edit));
		} else {
			Intent intent = new Intent(this, AddCalSelectActivity.class);
			intent.putExtra("type", TYPE);
			intent.putExtra("type_id", type_id);
			intent.putExtra("isAdd", isAdd);
			startActivityForResult(intent, REQUEST_CODE);
			overridePendingTransition(R.anim.up_in, R.anim.up_out);
		}
	}

	private void selectBeginOrEnd(final boolean isBegin) {
		// Builds one dialog for either offset. isBegin picks which array the three wheels read
		// from and write back to.
		AlertDialog.Builder build = new AlertDialog.Builder(this);
		View wheel = View.inflate(this, R.layout.wheel, null);

		final WheelView day_wheel = (WheelView) wheel
				.findViewById(R.id.day_wheel);
		// The wheels start at 0, so each wheel index equals the stored value. Index 3 on the day
		// wheel means 3 days.
		day_wheel.setViewAdapter(new NumericWheelAdapter(this, 0, 10));

		final WheelView hour_wheel = (WheelView) wheel
				.findViewById(R.id.hour_wheel);
		hour_wheel.setViewAdapter(new NumericWheelAdapter(this, 0, 23));

		final WheelView miu_wheel = (WheelView) wheel
				.findViewById(R.id.miu_wheel);
		miu_wheel.setViewAdapter(new NumericWheelAdapter(this, 0, 59));

		if (isBegin) {
			build.setTitle(getResources().getString(R.string.before));
			day_wheel.setCurrentItem(before[0]);
			hour_wheel.setCurrentItem(before[1]);
			miu_wheel.setCurrentItem(before[2]);
		} else {
			build.setTitle(getResources().getString(R.string.after));
			day_wheel.setCurrentItem(after[0]);
			hour_wheel.setCurrentItem(after[1]);
			miu_wheel.setCurrentItem(after[2]);
		}

		build.setView(wheel);
		build.setPositiveButton(
				getResources().getString(R.string.sure),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only confirming writes the wheel positions back and refreshes the
						// matching summary text. Cancel leaves the arrays unchanged.
						if (isBegin) {
							before[0] = day_wheel.getCurrentItem();
							before[1] = hour_wheel.getCurrentItem();
							before[2] = miu_wheel.getCurrentItem();

							before_text_tip.setText(before[0] + "天" + before[1]
									+ "时" + before[2] + "分");
						} else {
							after[0] = day_wheel.getCurrentItem();
							after[1] = hour_wheel.getCurrentItem();
							after[2] = miu_wheel.getCurrentItem();

							after_text_tip.setText(after[0] + "天" + after[1]
									+ "时" + after[2] + "分");
						}

					}
				});
		build.setNegativeButton(
				getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {

					}
				});
		build.show();
	}

	private void sure(final String operation) {

		// Nothing is sent unless the title is present and the start is not after the end.
		if (!checkSchedual()) {
			return;
		}

		doAsync(new Callable<Boolean>() {

			@Override
			public Boolean call() throws Exception {
				String title = cal_title.getText().toString() == null ? ""
						: cal_title.getText().toString();// 日历标题
				String notes = descriptor.getText().toString() == null ? ""
						: descriptor.getText().toString();// 日历描述

				// 时间转化
				String startdate = CalUtil
						.getTimeStr(eventBeginDate, eventBeginTime);
				String enddate = CalUtil.getTimeStr(eventEndDate, eventEndTime);

				// The id is not part of this URL. EMobileHttpClientData.doCal receives it
				// separately.
				String url = Constants.serverAdd
						+ "?method=postjson&module=4&scope=" + scopeid
						+ "&operation=" + operation + "&sessionkey="
						+ Constants.sessionKey;

				// 修改的话 需要id,删除也是这个
				String id = "";
				if (calInfo != null) {
					id = calInfo.getId() == null ? "" : calInfo.getId();// 日历id
				}

				// The day, hour and minute triples are converted here, and the results are used
				// both for the server and for the calendar event's reminder.
				int alarstart = CalUtil.getMinFromDate(before[0], before[1],
						before[2]), alarmend = CalUtil.getMinFromDate(after[0],
						after[1], after[2]);

				// A local agenda reminder always saves with importance 1 and the current contact
				// as its only receiver.
				if (alarm_value == 4) {
					// 本地日程屏蔽所有的事件
					important_value = 1;
					selects_user = new StringBuffer(Constants.contactItem.id);
				}

				// Editing a local agenda entry when a device calendar is present never contacts
				// the server. It updates the linked calendar event or, if none exists yet, adds
				// one tied to the entry id.
				if (alarm_value == 4 && !isAdd && CalUtil.hasLocalCal(AddCalActivity.this)) {
					// 修改本地日程 只适用于本地日程提醒以及edit修改关于本地提醒的日历日程
					String calendarEventId = CalUtil.schedualInCalEventId(
							calInfo.getId(), AddCalActivity.this);
					if (!ActivityUtil.isNull(calendarEventId)) {
						return CalUtil.updateLocalCal(AddCalActivity.this,
								calendarEventId, title, notes, eventBeginDate,
								eventBeginTime, eventEndDate, eventEndTime,
								alarstart);
					} else {

						// 基于网络数据发来的本地事项虽已存在到本地数据库
						// 但是尚未加入至系统以及第三方日历软件
						return CalUtil.addEvent(AddCalActivity.this, title, notes,
								eventBeginDate, eventBeginTime, eventEndDate,
								eventEndTime, alarstart, calInfo.getId());

					}

				} else {
					// On edit the server is always called. For a device calendar entry, the method
					// then returns the calendar update's result instead of the server's result.
					JSONObject json = new JSONObject();
					if ("edit".equals(operation)) {

						json = EMobileHttpClientData.doCal(url, id, title, notes, startdate, enddate,
								important_value + "", selects_user.toString(),
								type_id, alarm_value + "", alarstart + "",
								alarmend + "");

						if (isLocalCal()) {
							// 修改本地日历
							return CalUtil.updateLocalCal(AddCalActivity.this,
									calInfo.getCalId(), title, notes,
									eventBeginDate, eventBeginTime,
									eventEndDate, eventEndTime, alarstart);
						}

					} else {
						// On create, a local agenda reminder is sent to the server as "no
						// reminder" with zero offsets. The reminder then lives only in the
						// calendar event added below, which is tied to the detailid the server
						// returned.
						int tempAlarmValue = alarm_value;
						int tempAlarmStart = alarstart;
						int tempAlarmEnd = alarmend;
						if (tempAlarmValue == 4) {
							tempAlarmValue = 1;
							tempAlarmStart = 0;
							tempAlarmEnd = 0;
						}
						json = EMobileHttpClientData.doCal(url, id, title, notes, startdate, enddate,
								important_value + "", selects_user.toString(),
								type_id, tempAlarmValue + "", tempAlarmStart
								+ "", tempAlarmEnd + "");

						if (alarm_value == 4) {
							String result_detailid = ActivityUtil
									.getDataFromJson(json, "detailid");
							return CalUtil.addEvent(AddCalActivity.this, title, notes,
									eventBeginDate, eventBeginTime,
									eventEndDate, eventEndTime, alarstart,
									result_detailid);
						}

					}

					// Here only "1" counts as success. An edited entry also has its SCHEDULEDATA
					// row rewritten with the same values that were sent, and its title and notes
					// go through ActivityUtil.transferredString.
					String result = ActivityUtil.getDataFromJson(json,
							"result");
					if ("1".equals(result)) {
						if (!isAdd) {// 不是添加的保存到数据库
							Map<String, String> values = new HashMap<String, String>();
							values.put("title",
									ActivityUtil.transferredString(title));
							values.put("startdate", startdate);
							values.put("enddate", enddate);
							values.put("notes",
									ActivityUtil.transferredString(notes));
							values.put("urgentlevel", important_value + "");
							values.put("touser", selects_user.toString());
							values.put("scheduletype", type_id);
							values.put("alarmtype", alarm_value + "");
							values.put("alarmstart", alarstart + "");
							values.put("alarmend", alarmend + "");

							// The id is quoted by sqlEscapeString before it goes into the where
							// clause.
							String where = " where id = "
									+ DatabaseUtils.sqlEscapeString(id);
							EM_DBHelper.getEMDBHelper().update("SCHEDULEDATA",
									values,
									where);
						}
						return true;
					} else {

						return false;
					}

				}

			}
		}, new Callback<Boolean>() {

			@Override
			public void onCallback(Boolean pCallbackValue) {

				// A success toast is shown for every success.
				if (pCallbackValue) {
					AddCalActivity.this.DisplayToast(getResources().getString(
							R.string.cal_success));
					// An edited local agenda entry sets result 0 and calls finish before the code
					// below also runs.
					if (alarm_value == 4 && !isAdd) {
						setResult(0);
						finish();
					}
					if (isAdd) {

						setResult(1);
					} else {
						Intent data = new Intent();
						setResult(1, data);
					}

				} else {
					AddCalActivity.this.DisplayToast(getResources().getString(
							R.string.cal_failed));
					setResult(0);
				}
				finish();
			}

		}, new Callback<Exception>() {

			@Override
			public void onCallback(Exception pCallbackValue) {

			}
		}, true, getResources().getString(R.string.processing));
	}

	private boolean checkSchedual() {
		// Stays false unless every check passes. If the title is empty, the order is wrong, or an
		// exception is thrown, the result is false.
		boolean isCheck = false;
		try {
			if (cal_title.getText() != null
					&& !"".equals(cal_title.getText().toString())) {
				// 判断开始时间和结束时间的大小之分
				String startdate = CalUtil
						.getTimeStr(eventBeginDate, eventBeginTime);
				String enddate = CalUtil.getTimeStr(eventEndDate, eventEndTime);

				// The strings from CalUtil.getTimeStr are parsed with this pattern. A string that
				// does not match throws, which is caught below, and the check fails.
				SimpleDateFormat df = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				Calendar sd = Calendar.getInstance();
				sd.setTime(df.parse(startdate));
				Calendar ed = Calendar.getInstance();
				ed.setTime(df.parse(enddate));
				// Equal start and end times pass. For example, a start of 10:30 and an end of
				// 10:00 on the same day give a positive result, and the check fails with a toast.
				int result = sd.compareTo(ed);
				if (result > 0) {
					// 开始时间应小于结束时间
					DisplayToast(getResources().getString(
							R.string.start_time_end_time_error));
				} else {
					isCheck = true;
				}
			} else {
				// 标题不能为空
				DisplayToast(getResources().getString(R.string.title_null));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isCheck;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key always closes the screen with result 0 and consumes the event.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(0);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	// 选择时间
	private void selectTime(final TextView show, final boolean isBegin) {

		// 获取日期
		Calendar c = Calendar.getInstance();
		// The picker opens at the stored time for the chosen end of the entry. The month is turned
		// back to Calendar's 0-based form.
		if (isBegin)
			c.set(eventBeginDate[0], eventBeginDate[1] - 1, eventBeginDate[2],
					eventBeginTime[0], eventBeginTime[1]);
		else
			c.set(eventEndDate[0], eventEndDate[1] - 1, eventEndDate[2],
					eventEndTime[0], eventEndTime[1]);
		// The last argument makes the picker use the 24-hour format. Choosing a time updates the
		// label and the matching time array, and the date is left as it was.
		TimePickerDialog timedlg = new TimePickerDialog(this,
				new TimePickerDialog.OnTimeSetListener() {

					@Override
					public void onTimeSet(TimePicker view, int hourOfDay,
							int minute) {
						show.setText(hourOfDay + ":" + minute);
						if (isBegin) {
							eventBeginTime[0] = hourOfDay;
							eventBeginTime[1] = minute;
						} else {
							eventEndTime[0] = hourOfDay;
							eventEndTime[1] = minute;
						}
					}
				}, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true);
		timedlg.show();

	}

	// 选择日期

	private void selectDate(final TextView show, final boolean isBegin) {
		try {
			// 获取日期
			Calendar c = Calendar.getInstance();
			// The day picker opens at the stored date. An end date before the start date is
			// accepted here and is rejected only by checkSchedual when saving.
			if (isBegin)
				c.set(eventBeginDate[0], eventBeginDate[1] - 1,
						eventBeginDate[2]);
			else
				c.set(eventEndDate[0], eventEndDate[1] - 1, eventEndDate[2]);
			DatePickerDialog datedlg = new DatePickerDialog(this,
					new DatePickerDialog.OnDateSetListener() {
						public void onDateSet(DatePicker view, int year,
								int monthOfYear, int dayOfMonth) {
							// A separate Calendar is built from the chosen date only to get the
							// weekday for the label.
							Calendar cal = Calendar.getInstance();
							cal.set(Calendar.YEAR, year);
							cal.set(Calendar.MONTH, monthOfYear);
							cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
							String week = CalUtil.getWeekString(cal);
							String day = (monthOfYear + 1) + "月" + dayOfMonth
									+ "日" + "周" + week;
							show.setText(day);
							// monthOfYear is 0-based, so 1 is added before storing, matching the
							// 1-based layout of the arrays.
							if (isBegin) {
								eventBeginDate[0] = year;
								eventBeginDate[1] = monthOfYear + 1;
								eventBeginDate[2] = dayOfMonth;
							} else {
								eventEndDate[0] = year;
								eventEndDate[1] = monthOfYear + 1;
								eventEndDate[2] = dayOfMonth;
							}
						}
					}, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
					c.get(Calendar.DAY_OF_MONTH));
			datedlg.show();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 *
	 * @Title: isLocalCal
	 * @Description: 是否属于本地日程
	 * @return boolean 返回类型 flase 表明属于网络日程 true 表明属于本地日历日程
	 */
	private boolean isLocalCal() {
		// True only when editing an entry whose calId is not empty. That calId is the calendar
		// event id passed to CalUtil.deleteEvent and CalUtil.updateLocalCal.
		return !isAdd && calInfo != null && calInfo.getCalId() != null
				&& !"".equals(calInfo.getCalId());
	}

	// 打开选择页面
	private void openSelect(int type, int selected) {

		// A true value here blocks the selection. Changing the reminder type is blocked only for
		// device calendar entries. The other selections are also blocked while the reminder is a
		// local agenda.
		boolean canEidt = false;
		if (type == TIP_TYPE) {// 需要提醒
			canEidt = isLocalCal();
		} else {
			canEidt = isLocalCal() || alarm_value == 4;
		}
		if (canEidt) {
			// 是否是本地的日历
			DisplayToast(getResources()
					.getString(R.string.local_cannot_edit));
		} else {
			Intent intent = new Intent(this, AddCalSelectActivity.class);
			intent.putExtra("type", type);
			intent.putExtra("selected", selected);
			intent.putExtra("isAdd", isAdd);
			startActivityForResult(intent, REQUEST_CODE);
			overridePendingTransition(R.anim.up_in, R.anim.up_out);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a returned CaItem is handled. Any other result, including a cancel without data,
		// goes to super.
		if (requestCode == REQUEST_CODE && data != null
				&& data.getSerializableExtra("CaItem") != null
				&& data.getSerializableExtra("CaItem") instanceof CaItem) {
			CaItem item = (CaItem) data.getSerializableExtra("CaItem");
			// The result code carries the selection kind set in openSelect or selectType, and
			// item.getValue() carries the chosen value as a number string.
			switch (resultCode) {
			case IMPORTANT:// 等级
				important_content.setText(item.getName());
				important_value = Integer.parseInt(item.getValue());

				// Levels 1, 2 and 3 use the same three dot colors as initView.
				if (important_value == 1) {
					important_image.setPaintColor(Color.parseColor("#BFBEBF"));
				} else if (important_value == 2) {
					important_image.setPaintColor(Color.parseColor("#FFCD5C"));
				} else if (important_value == 3) {
					important_image.setPaintColor(Color.parseColor("#CB82FF"));
				}
				important_image.invalidate();

				break;
			case TIP_TYPE:// 提醒
				tip_text.setText(item.getName());
				// The label's tag keeps the whole chosen item.
				tip_text.setTag(item);
				alarm_value = Integer.parseInt(item.getValue());
				// The type label is shown again here because choosing a local agenda while adding
				// hides it.
				type_value.setVisibility(View.VISIBLE);

				// No reminder hides both offset rows and zeroes both arrays, so the next save
				// sends zero offsets.
				if (alarm_value == 1) {
					alarm_text.setText(getResources().getString(
							R.string.not_remind));
					before_layout.setVisibility(android.view.View.GONE);
					after_layout.setVisibility(android.view.View.GONE);
					before = new int[3];
					after = new int[3];
				} else if (alarm_value == 4) {
					// 本地事项的处理方式
					before_layout.setVisibility(android.view.View.VISIBLE);
					after_layout.setVisibility(android.view.View.GONE);

					// When adding, a local agenda clears the receivers and resets importance to 1.
					// When editing, both offset arrays keep their values and alarm_text is not
					// changed.
					if (isAdd) {
						// 新建时重置提醒时间、接收人、重要程度和类型显示
						before = new int[3];
						after = new int[3];

						alarm_text.setText(getResources().getString(
								R.string.local_agenda));

						selects_user = new StringBuffer("");
						selects_user_name = new StringBuffer("");
						receiver.setText("");
						important_value = 1;
						important_image
								.setPaintColor(Color.parseColor("#BFBEBF"));
						important_image.invalidate();
						important_content.setText(getResources().getString(
								R.string.general));
						type_value.setVisibility(View.INVISIBLE);

					}

				} else {
					// Message and email both show both offset rows and keep the offsets chosen
					// earlier.
					if (alarm_value == 2) {
						alarm_text.setText(getResources().getString(
								R.string.message));
					} else if (alarm_value == 3) {
						alarm_text.setText(getResources().getString(
								R.string.email));
					}
					before_layout.setVisibility(android.view.View.VISIBLE);
					after_layout.setVisibility(android.view.View.VISIBLE);
				}

				break;
			case TYPE:// 类型
				// The chosen type's value becomes type_id. It is sent and stored as the schedule
				// type on the next save.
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

}
