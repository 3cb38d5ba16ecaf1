/*
 * Presents a form for creating or editing one schedule entry, filled from a CalInfo passed in the
 * launching intent, and saves it through the server, the local SCHEDULEDATA table and, for
 * reminder type 4, the device calendar. initView loads the entry into the date and time arrays,
 * reminder offsets and receiver buffers. The pickers, dialogs and child screens then update those
 * same fields, and sure or doDelete read them back on a background task started through doAsync.
 * Selection screens report back through onActivityResult, while the receiver choice is read in
 * onResume from a shared preference flag and a selection table. Whether the form accepts input
 * depends on isAdd, canEdit and whether the entry belongs to the device calendar.
 */
package com.calvivik.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.HrMainActivity;
import com.calvivik.pad.R;
import com.calvivik.view.adapter.NumericWheelAdapter;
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
import com.calvivik.view.widget.RecleImageView;
import com.calvivik.view.widget.WheelView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * The activity is its own click listener, so every tappable view is routed through the single
 * onClick switch.
 */
@SuppressLint("CutPasteId")
public class AddCalActivity extends BaseActivity implements
		android.view.View.OnClickListener {

	/**
	 * Entry being shown or created; initView reads its fields directly, so the launching intent
	 * must supply it under the key calInfo.
	 */
	private CalInfo calInfo;
	/**
	 * Scope value taken from the intent and placed in every server URL built here.
	 */
	private String scopeid = "";
	/**
	 * True when creating: it selects the create operation, hides delete and finish, and keeps the
	 * form editable whatever canEdit says.
	 */
	private boolean isAdd;
	private View top_back;
	private View sure;

	private EditText cal_title;

	private TextView type_value;

	private EditText descriptor;

	private View tip_select;

		private TextView begin_time;

	
	private TextView end_time;

		private TextView begin_day;

		private TextView end_day;

	/**
	 * Request code shared by both selection screens; onActivityResult hands results with any other
	 * code to the superclass.
	 */
	private final int REQUEST_CODE = 100;

	/**
	 * IMPORTANT, TIP_TYPE and TYPE are sent as the selection kind and come back as the result code
	 * that onActivityResult switches on.
	 */
	private final int IMPORTANT = 0;

	private final int TIP_TYPE = 1;

	private final int TYPE = 2;
	private final int START_OR_END = 2;
	private final int HOW_LONG = 3;

	private View tip_type;

	private View important;

	private TextView important_content;

	private TextView tip_text;

	private ImageView tip_pic;

	private TextView alarm_text;

	private TextView title;

	private View menu;

	/**
	 * Set from the entry's canEdit being "1"; when false and not adding, only the back and
	 * accomplish clicks take effect.
	 */
	private boolean canEdit;

	private CalType type = new CalType();

	private View delete;

	private View delete_layout;

	private View accomplish;

	private RecleImageView important_image;

	private View receiver_layouot;
	private TextView receiver;
	private View type_layout;

	private View before_layout;
	private TextView how_long_text;
	private View after_layout;
	private View tip_content;
	private View accomplish_layout;
	/**
	 * Id of the chosen schedule type, sent with every save; it stays null if no type is stored and
	 * none is picked.
	 */
	private String type_id;

	/**
	 * Begin date as year, month counted from 1, and day; the month is shifted to Calendar's
	 * 0-based form only where a Calendar is built.
	 */
	public int[] eventBeginDate = new int[3];
	/**
	 * Begin time as hour of day (0-23) and minute.
	 */
	public int[] eventBeginTime = new int[2];

	/**
	 * End date and time use the same layouts as the begin arrays.
	 */
	public int[] eventEndDate = new int[3];
	public int[] eventEndTime = new int[2];
	private TextView before_text_tip;
	/**
	 * Reminder offset before the start as days, hours and minutes, matching the three wheels; it
	 * is converted to total minutes on save.
	 */
	private int[] before = new int[] { 0, 0, 0 };
	/**
	 * Reminder offset after the end, in the same days, hours, minutes layout as before.
	 */
	private int[] after = new int[] { 0, 0, 0 };
	private TextView after_text_tip;

	/**
	 * Urgency level 1, 2 or 3, sent as a string; openSelect passes it minus one as the selected
	 * index.
	 */
	private int important_value = 1;
	/**
	 * Reminder type 1 to 4: 1 shows the not_remind label, 2 message, 3 email, and 4 local_agenda,
	 * which also writes the entry to the device calendar.
	 */
	private int alarm_value = 1;

	/**
	 * Comma-separated receiver ids; position i lines up with position i of selects_user_name.
	 */
	private StringBuffer selects_user = new StringBuffer("");
	private StringBuffer selects_user_name = new StringBuffer("");
	/**
	 * Set when the people picker is opened, so onResume reads the selection only after returning
	 * from that screen.
	 */
	private boolean isSelectPeople;
	private boolean sureBtnEnable = true;
	private boolean shouldAddRelaodData = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The entry animation is set before the layout is inflated.
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_cal_layout);
		initView();
	}

	/**
	 * Binds every view and listener first, then loads the entry from the intent; this order
	 * matters because the receiver, urgency and reminder branches write into the views found
	 * earlier.
	 */
	private void initView() {
		Intent intent = getIntent();
		shouldAddRelaodData = intent.getBooleanExtra("shouldAddRelaodData", false);
		scopeid = intent.getStringExtra("scopeid");
		isAdd = intent.getBooleanExtra("isAdd", false);

		delete_layout = findViewById(R.id.delete_layout);
		delete = findViewById(R.id.delete);
		delete.setOnClickListener(this);
		
		accomplish_layout = findViewById(R.id.accomplish_layout);
		accomplish = findViewById(R.id.accomplish);
		accomplish.setOnClickListener(this);

		top_back = findViewById(R.id.top_back);
		top_back.setOnClickListener(this);

		receiver_layouot = findViewById(R.id.receiver_layouot);
		receiver_layouot.setOnClickListener(this);
		receiver = (TextView) findViewById(R.id.receiver);

		type_layout = findViewById(R.id.type_layout);
		type_layout.setOnClickListener(this);
		type_value = (TextView) findViewById(R.id.type_value);

		// Defaults to the first stored type; when editing, type_id is overwritten below with the
		// entry's own type.
		type = EM_DBHelper.getEMDBHelper().queryFirstType();
		if (type != null) {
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
		title.setText(intent.getStringExtra("title"));

		descriptor = (EditText) findViewById(R.id.descriptor);

		// tip_type and tip_select both refer to the view with id tip_select.
		tip_type = findViewById(R.id.tip_select);
		tip_type.setOnClickListener(this);

		
		alarm_text = (TextView) findViewById(R.id.alarm_text);
		tip_pic = (ImageView) findViewById(R.id.tip_pic);
		tip_content = findViewById(R.id.tip_content);

		important = findViewById(R.id.important);
		important.setOnClickListener(this);

		important_content = (TextView) findViewById(R.id.important_content);
		important_image = (RecleImageView) findViewById(R.id.important_image);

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

		// tip_text is bound to the alarm_text view.
		tip_text = (TextView) findViewById(R.id.alarm_text);

		
		before_layout = findViewById(R.id.before_layout);
		before_layout.setOnClickListener(this);
		before_text_tip = (TextView) findViewById(R.id.start_text_tip);

		
		after_layout = findViewById(R.id.after_layout);
		after_layout.setOnClickListener(this);
		after_text_tip = (TextView) findViewById(R.id.after_text_tip);

		// The entry's start and end strings are split into the arrays; for a new entry with no
		// dates these values are replaced further down by the current time.
		calInfo = (CalInfo) intent.getSerializableExtra("calInfo");
		cal_title.setText(calInfo.getTitle());
		descriptor.setText(calInfo.getNotes());

		String startStr = calInfo.getStartdate();
		String endStr = calInfo.getEnddate();
		eventBeginDate = CalUtil.getDateArr(startStr);
		eventBeginTime = CalUtil.getTimeArr(startStr);
		// The label is the month and day formatted by getNumberStr, joined by escaped literal
		// text, followed by the weekday computed for that date.
		begin_day.setText(CalUtil.getNumberStr(eventBeginDate[1]) + "\u6708" + CalUtil.getNumberStr(eventBeginDate[2]) + "\u65e5\u5468" + 
		CalUtil.getWeekFromYearMonthDay(eventBeginDate[0],eventBeginDate[1],eventBeginDate[2]));
		begin_time.setText(CalUtil.getTimeText(eventBeginTime[0],
				eventBeginTime[1]));

		eventEndDate = CalUtil.getDateArr(endStr);
		eventEndTime = CalUtil.getTimeArr(endStr);
		end_time.setText(CalUtil.getTimeText(eventEndTime[0], eventEndTime[1]));
		end_day.setText(CalUtil.getNumberStr(eventEndDate[1]) + "\u6708" + CalUtil.getNumberStr(eventEndDate[2]) + "\u65e5\u5468" + 
				CalUtil.getWeekFromYearMonthDay(eventEndDate[0],eventEndDate[1],eventEndDate[2]));

		// A null touser is treated as an empty receiver list.
		selects_user = new StringBuffer(calInfo.getTouser() == null ? ""
				: calInfo.getTouser());
		// Names are looked up one id at a time, and an unknown id contributes an empty name, so
		// both lists keep the same positions; for ids "3,7" where 7 is unknown, the name string
		// ends with a comma and nothing after it.
		if (!ActivityUtil.isNull(selects_user.toString())) {
			String[] selectedIDs = selects_user.toString().split(",");
			if (selectedIDs != null && selectedIDs.length > 0) {
				for (int i = 0; i < selectedIDs.length; i++) {
					String userId = selectedIDs[i];
					String userName = SQLTransaction.getInstance()
							.queryNameByID(userId);
					if (userName == null) {
						userName = "";
					}
					if (i == selectedIDs.length - 1) {
						selects_user_name.append(userName);
					} else {
						selects_user_name.append(userName);
						selects_user_name.append(",");
					}
				}
			}
		} else {
			// With no stored receivers, the current user from Constants.contactItem becomes the
			// default receiver.
			selects_user_name = new StringBuffer(Constants.contactItem.lastname);
			selects_user = new StringBuffer(Constants.contactItem.id);
		}

		receiver.setText(selects_user_name.toString());

		if (isAdd) {
			delete_layout.setVisibility(View.GONE);
			accomplish_layout.setVisibility(View.GONE);
			// Only when both dates are empty is the entry seeded with the current moment; begin
			// and end then hold identical values, so checkSchedual refuses to save until one of
			// them is changed.
			if (ActivityUtil.isNull(calInfo.getStartdate())
					&& ActivityUtil.isNull(calInfo.getEnddate())) {

				Calendar cal = Calendar.getInstance();
				int year = cal.get(Calendar.YEAR);
				int monthOfYear = cal.get(Calendar.MONTH);
				int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
				eventBeginDate[0] = year;
				eventEndDate[0] = year;
				eventBeginDate[1] = eventEndDate[1] = monthOfYear + 1;
				eventBeginDate[2] = eventEndDate[2] = dayOfMonth;

				CalUtil.getWeekString(cal);
				String beginStr = CalUtil.getNumberStr(monthOfYear + 1)
						+ getString(R.string.month)
						+ CalUtil.getNumberStr(dayOfMonth)
						+ getString(R.string.day)+ CalUtil.getWeekString(cal, 0);

				int hourOfDay = cal.get(Calendar.HOUR_OF_DAY);
				int minOfHour = cal.get(Calendar.MINUTE);
				eventBeginTime[0] = eventEndTime[0] = hourOfDay;
				eventBeginTime[1] = eventEndTime[1] = minOfHour;
				String startTimeTip = CalUtil.getTimeText(hourOfDay, minOfHour);
				begin_day.setText(beginStr);
				end_day.setText(beginStr);
				begin_time.setText(startTimeTip);
				end_time.setText(startTimeTip);
			}
			// New entries start with the no-reminder label, while alarm_value keeps its default of
			// 1.
			alarm_text.setText(getResources().getString(R.string.not_remind));
			View bottom_layout = findViewById(R.id.bottom_layout);
			bottom_layout.setVisibility(View.GONE);
		} else {
			// When editing, the type, urgency and reminder come from the stored entry.
			type_id = calInfo.getScheduletype();
			String type_name = EM_DBHelper.getEMDBHelper().querySchudeleType(
					type_id);
			type_value.setText(type_name);

			// Urgency "1", "2" and "3" each set both the label and the marker colour; any other
			// value leaves important_value at 1 and the layout's defaults in place.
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
				important_image.setPaintColor(getResources().getColor(
						R.color.urgent_red));
				important_content.setText(getResources().getString(
						R.string.emergency));
			}
			important_image.invalidate();

			// A non-numeric alarm type throws here; the exception is only logged and alarm_value
			// stays 1. Types 2 and 3 show both offset rows, and type 4 shows only the before row.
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
					alarm_text.setText(getResources().getString(R.string.email));
					before_layout.setVisibility(View.VISIBLE);
					after_layout.setVisibility(View.VISIBLE);
				} else if (alarm_value == 4) {
					tip_text.setText(getResources().getString(R.string.local_agenda));
					alarm_text.setText(getResources().getString(R.string.local_agenda));
					before_layout.setVisibility(View.VISIBLE);
					after_layout.setVisibility(View.GONE);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			// Stored offsets are minute counts; getYearMonthDayFromMin splits them into the days,
			// hours and minutes shown by the wheels.
			before = CalUtil
					.getYearMonthDayFromMin(calInfo.getAlarmstart());
			after = CalUtil.getYearMonthDayFromMin(calInfo.getAlarmend());

			// A non-editable entry becomes read-only: no delete, no save button, disabled text
			// fields, and the reminder shown through tip_content.
			canEdit = "1".equals(calInfo.getCanEdit());
			if (!canEdit) {
				delete_layout.setVisibility(View.GONE);
				sure.setVisibility(View.INVISIBLE);
				cal_title.setEnabled(false);
				descriptor.setEnabled(false);
				tip_content.setVisibility(View.VISIBLE);
				alarm_text.setVisibility(View.INVISIBLE);
				tip_pic.setBackgroundResource(R.drawable.cal_dwon);
			}

			// The finish action is offered only when the entry's canFinish is "1".
			if ("1".equals(calInfo.getCanFinish())) {
				accomplish_layout.setVisibility(View.VISIBLE);
			} else {
				accomplish_layout.setVisibility(View.GONE);
			}

		}

		// The offset labels are written for both new and existing entries, so a new entry shows
		// zero in all three parts.
		before_text_tip.setText(before[0] + "\u5929" + before[1] + "\u65f6" + before[2]
				+ "\u5206");
		after_text_tip.setText(after[0] + "\u5929" + after[1] + "\u65f6" + after[2] + "\u5206");
	}

	/**
	 * Close paths in this class call finish, so the exit animation is applied right after
	 * super.finish().
	 */
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

	/**
	 * Hides the soft keyboard from the focused view, if there is one, before dispatching the
	 * click.
	 */
	@Override
	public void onClick(View v) {

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		View focus = getCurrentFocus();
		if (focus != null) {
			imm.hideSoftInputFromWindow(focus.getApplicationWindowToken(),
					0);
		}

		// Clicks act when adding, when the entry is editable, or on the accomplish button; a
		// read-only entry otherwise reacts only to back.
		if (isAdd || canEdit || R.id.accomplish == v.getId()) {
			switch (v.getId()) {
			case R.id.begin_day:
				selectDate(begin_day, true);
				break;
			case R.id.end_day:
				selectDate(end_day, false);
				break;
			case R.id.begin_time:
				selectTime(begin_time, true);
				break;
			case R.id.end_time:
				selectTime(end_time, false);
				break;
			case R.id.type_layout:
				selectType();
				break;
			case R.id.receiver_layouot:
				selectPeople();
				break;
			case R.id.top_back:
				setResult(RESULT_CANCELED);
				finish();
				break;
			case R.id.sure:
				// Saving goes ahead only after checkSchedual accepts the title and the time order.
				if (checkSchedual()) {
					if (isAdd) {
						sure("create");
					} else {
						sure("edit");
					}
				}
				break;
			case R.id.delete:
				deleteOrAccomplish(getResources().getString(R.string.sure_del_cal), "del");
				break;
			case R.id.accomplish:
				deleteOrAccomplish(getResources().getString(R.string.sure_over_cal), "over");
				break;
			case R.id.important:
				// Stored values are 1-based, while the selection screen receives a 0-based index;
				// for example, urgency 2 opens with index 1.
				openSelect(IMPORTANT, important_value - 1);
				break;
			case R.id.tip_select:
				openSelect(TIP_TYPE, alarm_value - 1);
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
		} else {
			if (v.getId() == R.id.top_back) {
				setResult(RESULT_CANCELED);
				finish();
			}
		}

	}

	/**
	 * Asks for confirmation; only the positive button starts doDelete, and the operation "del" or
	 * "over" is passed unchanged into the request URL.
	 */
	private void deleteOrAccomplish(String title, final String operation) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setNegativeButton(getResources().getString(R.string.cancel), null);
		builder.setPositiveButton(getResources().getString(R.string.sure), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				doDelete(operation);
			}
		});
		builder.show();
	}

	private void doDelete(final String operation) {
		doAsync(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// An entry from the device calendar is removed there by its calId, without
				// contacting the server.
				if (CalUtil.hasLocalCal(AddCalActivity.this)
						&& isLocalCal()) {
					return CalUtil.deleteEvent(AddCalActivity.this,
							calInfo.getCalId());
				} else {
					if(calInfo == null){
						return false;
					}
					String detailid = calInfo.getId() == null ? "" : calInfo.getId();
					// The request carries the operation, the entry id (empty if null) and the
					// session key as query parameters.
					String url = Constants.serverAdd
							+ "?method=postjson" + "&module=4" + "&scope="
							+ scopeid + "&operation=" + operation+ "&detailid=" + detailid
							+ "&sessionkey=" + Constants.sessionKey ;
					EMobileHttpClient http = EMobileHttpClient
							.getInstance(AddCalActivity.this);
					
					JSONObject datajson = http.getAndGetJson(url);
					String result = ActivityUtil.getDataFromJson(
							datajson, "result");
					String creatorid = calInfo.getCreatorid();
					
					// A result of "1" or "2" counts as success. Local copies are removed unless
					// the operation is "over" and the current user is not the creator, in which
					// case the entry stays stored locally.
					if("1".equals(result) || "2".equals(result)){
						if(!"over".equals(operation) || Constants.contactItem.id.equals(creatorid)){
							if(CalUtil.hasLocalCal(AddCalActivity.this)){
								String calId = CalUtil.getEventIdFromSchedualId(AddCalActivity.this, detailid);
								if(!ActivityUtil.isNull(calId)){
									CalUtil.deleteEvent(AddCalActivity.this, calId);
								}
							}
							// The id is escaped with sqlEscapeString before it is placed in the
							// where clause.
							CalUtil.deleteCal("id="+DatabaseUtils.sqlEscapeString(detailid));
						}
						return true;
					}
					return false;
				}
			}
		}, new Callback<Boolean>() {
			// Result code 1 tells the caller that something changed; in either case the screen
			// closes.
			public void onCallback(Boolean pCallbackValue) {
				if (pCallbackValue) {
					DisplayToast(getResources().getString(R.string.cal_success));
					Intent intent = new Intent();
					setResult(1, intent);
				} else {
					DisplayToast(getResources().getString(R.string.cal_failed));
					setResult(RESULT_CANCELED);
				}
				finish();
			}
		}, new Callback<Exception>() {
			public void onCallback(Exception pCallbackValue) {
			}
		}, true, getResources().getString(R.string.processing));
	}

	/**
	 * Reads the people picker's outcome: the receiver buffers are rebuilt only when the picker was
	 * opened from here and the preference operationStatus (default "2") is "0".
	 */
	@Override
	protected void onResume() {
		super.onResume();
		String operationStatus = EMobileApplication.mPref.getString(
				"operationStatus", "2");
		if (isSelectPeople && "0".equals(operationStatus)) {

			ArrayList<Map<String, String>> peoples = SQLTransaction
					.getInstance().selectedList("SelectedOrder");
			if (peoples != null) {
				selects_user = null;
				selects_user = new StringBuffer("");
				selects_user_name = null;
				selects_user_name = new StringBuffer("");
				// Builds comma-joined ids and names in the table's order with no trailing comma;
				// two rows with ids 4 and 9 give "4,9".
				for (int i = 0; i < peoples.size(); i++) {
					if (i < peoples.size() - 1) {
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
			// Cleared so that a later resume does not read the selection again.
			isSelectPeople = false;
		}
	}

	/**
	 * Open only for server entries whose reminder type is not 4. The selection table is reset and
	 * each current id is marked selected with its 1-based order, so the picker starts from the
	 * existing receivers; onResume reads the outcome.
	 */
	private void selectPeople() {
		if (!isLocalCal() && alarm_value != 4) {
			isSelectPeople = true;
			SQLTransaction.getInstance().resetPeopleUnseletect();
			String[] selectedIDs = selects_user.toString().split(",");
			if (selectedIDs != null && selectedIDs.length > 0) {
				for (int i = 0; i < selectedIDs.length; i++) {
					SQLTransaction.getInstance().updateHrmResource(
							selectedIDs[i], "1", (i + 1) + "");
				}
			}
			// The picker is put into multi-select mode through the shared preference before it
			// starts.
			EMobileApplication.mPref.edit().putBoolean("isSingleSelecte", false)
					.commit();
			startActivity(new Intent(this, HrMainActivity.class));
		} else {
			DisplayToast(getResources().getString(R.string.local_cannot_edit));
		}
	}

	/**
	 * Has the same restriction as selectPeople; passes the current type_id and isAdd, and the
	 * choice comes back as the TYPE result.
	 */
	private void selectType() {
		if(!isLocalCal() && alarm_value != 4){
			Intent intent = new Intent(this, AddCalSelectActivity.class);
			intent.putExtra("type", TYPE);
			intent.putExtra("type_id", type_id);
			intent.putExtra("isAdd", isAdd);
			startActivityForResult(intent, REQUEST_CODE);
		}else{
			DisplayToast(getResources().getString(R.string.local_cannot_edit));
		}
	}

	/**
	 * Shows day (0-10), hour (0-23) and minute (0-59) wheels preset from before or after; wheel
	 * positions are used directly as values, since each range starts at 0.
	 */
	private void selectBeginOrEnd(final boolean isBegin) {

		AlertDialog.Builder build = new AlertDialog.Builder(this);
		View wheel = View.inflate(this, R.layout.wheel, null);
		final WheelView day_wheel = (WheelView) wheel
				.findViewById(R.id.day_wheel);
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
		// Only the positive button copies the wheel positions back and refreshes the label; cancel
		// leaves the offsets unchanged.
		build.setPositiveButton(getResources().getString(R.string.sure),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (isBegin) {
							before[0] = day_wheel.getCurrentItem();
							before[1] = hour_wheel.getCurrentItem();
							before[2] = miu_wheel.getCurrentItem();
							before_text_tip.setText(before[0] + "\u5929" + before[1]
									+ "\u65f6" + before[2] + "\u5206");
						} else {
							after[0] = day_wheel.getCurrentItem();
							after[1] = hour_wheel.getCurrentItem();
							after[2] = miu_wheel.getCurrentItem();
							after_text_tip.setText(after[0] + "\u5929" + after[1]
									+ "\u65f6" + after[2] + "\u5206");
						}
					}
				});
		build.setNegativeButton(getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		build.show();

	}

	/**
	 * Runs its Callable on doAsync's background task and returns whether the save succeeded; the
	 * Boolean callback then reports the outcome and closes the screen.
	 */
	private void sure(final String operation) {
		doAsync(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				String titleStr = cal_title.getText().toString() == null ? "" : cal_title.getText().toString();
				String descriptorStr =  descriptor.getText().toString() == null ? "" :  descriptor.getText().toString();

				String startTime = CalUtil.getTimeStr(eventBeginDate, eventBeginTime);
				String endTime = CalUtil.getTimeStr(eventEndDate, eventEndTime);

				String url = Constants.serverAdd
						+ "?method=postjson" + "&module=4" + "&scope="
						+ scopeid + "&operation=" + operation
						 + "&sessionkey=" + Constants.sessionKey ;
				String detailid = "";
				if(calInfo != null){
					detailid = calInfo.getId() == null ? "" : calInfo.getId();
				}
				// Offsets are converted to total minutes by getMinFromDate before they are sent.
				int alarstart = CalUtil.getMinFromDate(before[0], before[1], before[2]);
				int alarmend = CalUtil.getMinFromDate(after[0], after[1], after[2]);
				
				// Type-4 entries are saved with urgency 1 and with only the current user as
				// receiver.
				if (alarm_value == 4) {
					important_value = 1;
					selects_user = new StringBuffer(Constants.contactItem.id);
				}
				
				// editing an entry kept in the local calendar
				if((alarm_value == 4) && !isAdd){
					// With a device calendar, the server is not contacted: the event linked to the
					// entry id is updated, or a new one is created if none is linked. Without a
					// device calendar, execution falls through to the server path.
					if(CalUtil.hasLocalCal(AddCalActivity.this)){
						String schedualInCalEventId = CalUtil.schedualInCalEventId(calInfo.getId(),AddCalActivity.this);
						if(!ActivityUtil.isNull(schedualInCalEventId)){
							return CalUtil.updateLocalCal(AddCalActivity.this,schedualInCalEventId,titleStr,descriptorStr,
									eventBeginDate,eventBeginTime,eventEndDate,eventEndTime,alarstart);
						}else{
							return CalUtil.addEvent(AddCalActivity.this,titleStr,descriptorStr,
									eventBeginDate,eventBeginTime,eventEndDate,eventEndTime,alarstart,calInfo.getId());
						}
					}
				}
				
				JSONObject json = new JSONObject();
				// Edits send the real reminder type and offsets; for an entry from the device
				// calendar, the local event is then updated and its result is returned instead of
				// the server's.
				if ("edit".equals(operation)) {
					json = EMobileHttpClientData.doCal(url, detailid, titleStr, descriptorStr,
							startTime, endTime,
							"" + important_value,
							selects_user.toString(), type_id,
							""+ alarm_value, "" + alarstart, "" + alarmend);
					if(isLocalCal()){
						return CalUtil.updateLocalCal(AddCalActivity.this,calInfo.getCalId(),titleStr,descriptorStr,
								eventBeginDate,eventBeginTime,eventEndDate,eventEndTime,alarstart);
					}
				} else {
					// On creation, a type-4 entry goes to the server as type 1 with zero offsets;
					// the before offset is used only for the device event added afterwards.
					int tempAlarmValue = alarm_value;
					int alarstartTemp = alarstart;
					int alarmendTemp = alarmend;
					if(tempAlarmValue == 4){
						tempAlarmValue = 1;
						alarstartTemp = 0;
						alarmendTemp = 0;
					}
					json = EMobileHttpClientData.doCal(url, detailid, titleStr, descriptorStr,
							startTime, endTime,
							"" + important_value,
							selects_user.toString(), type_id,
							"" + tempAlarmValue, "" + alarstartTemp, "" + alarmendTemp);
					if(alarm_value == 4){
						// The device event is added only after the server returns "1", and it is
						// tagged with the returned detailid, the same id that later edits use to
						// look it up.
						if(!"1".equals(ActivityUtil.getDataFromJson(json, "result"))) {
							return false;
						}
						String result_detailid = ActivityUtil.getDataFromJson(json, "detailid");
						return CalUtil.addEvent(AddCalActivity.this,titleStr,descriptorStr,
								eventBeginDate,eventBeginTime,eventEndDate,eventEndTime,alarstart,result_detailid);
					}
				}
				

				String result = ActivityUtil.getDataFromJson(json, "result");

				// On result "1", the local SCHEDULEDATA table is updated to match the data object
				// the server returns.
				if ("1".equals(result)) {
					if (isAdd) {
						// The insert runs inside a transaction that is marked successful only when
						// data is present, so an empty data field commits nothing; endTransaction
						// runs in finally in every case.
						EM_DBHelper.getEMDBHelper().getSQLDatabase()
								.beginTransactionNonExclusive();
						try {
						
						String data = ActivityUtil.getDataFromJson(json, "data");
						if(!ActivityUtil.isNull(data)){
							Map<String, String> map = getCalToMap(new JSONObject(data));
							map.put("id", ActivityUtil.getDataFromJson(
									json, "detailid"));
							EM_DBHelper.getEMDBHelper().insert(
									"SCHEDULEDATA", map);
							EM_DBHelper.getEMDBHelper().getSQLDatabase()
									.setTransactionSuccessful();
						}
						} finally {
							EM_DBHelper.getEMDBHelper().getSQLDatabase()
									.endTransaction();
						}
					} else {
						// Edits update the row whose id equals the escaped detailid.
						Map<String, String> map = getCalToMap(new JSONObject(
								ActivityUtil.getDataFromJson(json, "data")));
						String where = " where id = " + DatabaseUtils.sqlEscapeString(detailid);
						EM_DBHelper.getEMDBHelper().update("SCHEDULEDATA", map,
								where);
					}
					return true;
				} else {
					return false;
				}
			}

			// Copies the server's entry fields into the SCHEDULEDATA column names; title and notes
			// are read with the extra true argument of getDataFromJson and the other fields
			// without it. The caller adds the id column.
			private Map<String, String> getCalToMap(JSONObject json) {
				Map<String, String> map = new HashMap<String, String>(1);
				map.put("title",
						(ActivityUtil.getDataFromJson(json, "title", true)));
				map.put("startdate",
						ActivityUtil.getDataFromJson(json, "startdate"));
				map.put("enddate",
						ActivityUtil.getDataFromJson(json, "enddate"));
				map.put("createdate",
						ActivityUtil.getDataFromJson(json, "createdate"));
				map.put("creatorid",
						ActivityUtil.getDataFromJson(json, "creatorid"));
				map.put("creator",
						ActivityUtil.getDataFromJson(json, "creator"));
				map.put("notes",
						(ActivityUtil.getDataFromJson(json, "notes", true)));
				map.put("urgentlevel",
						ActivityUtil.getDataFromJson(json, "urgentlevel"));
				map.put("touser",
						ActivityUtil.getDataFromJson(json, "touser"));
				map.put("scheduletype",
						ActivityUtil.getDataFromJson(json, "scheduletype"));
				map.put("alarmtype",
						ActivityUtil.getDataFromJson(json, "alarmtype"));
				map.put("alarmstart",
						ActivityUtil.getDataFromJson(json, "alarmstart"));
				map.put("alarmend",
						ActivityUtil.getDataFromJson(json, "alarmend"));
				map.put("canFinish",
						ActivityUtil.getDataFromJson(json, "canFinish"));
				map.put("canEdit",
						ActivityUtil.getDataFromJson(json, "canEdit"));
				return map;
			}

		}, new Callback<Boolean>() {
			// On success the caller gets result code 1, except for type-4 edits, which set
			// RESULT_CANCELED and call finish first.
			public void onCallback(Boolean pCallbackValue) {
				if (pCallbackValue) {
					DisplayToast(getResources().getString(R.string.cal_success));
					if(alarm_value == 4 && !isAdd){
						setResult(RESULT_CANCELED);
						finish();
					}
					Intent intent = new Intent();
					setResult(1, intent);
				} else {
					DisplayToast(getResources().getString(R.string.cal_failed));
					setResult(RESULT_CANCELED);
				}
				finish();
			}
		}, new Callback<Exception>() {
			public void onCallback(Exception pCallbackValue) {
				// This error callback resets sureBtnEnable and does not close the screen.
				sureBtnEnable = true;
			}
		}, true, getResources().getString(R.string.processing));
	}

	/**
	 * Returns true only for a non-empty title and a start strictly before the end; equal times
	 * show the same error as a reversed range. Any parse or other exception is logged and yields
	 * false with no message. For example, begin 10:00 and end 09:30 on the same day give compareTo
	 * greater than zero and the error toast.
	 */
	private boolean checkSchedual() {
		try {
			if (cal_title.getText() == null || "".equals(cal_title.getText().toString())) {
				DisplayToast(getResources().getString(R.string.title_null));
				return false;
			}
			String startTime = CalUtil.getTimeStr(eventBeginDate, eventBeginTime);
			String endTime = CalUtil.getTimeStr(eventEndDate, eventEndTime);
			@SuppressLint("SimpleDateFormat")
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Calendar startCal = Calendar.getInstance();
			startCal.setTime(df.parse(startTime));
			Calendar endCal = Calendar.getInstance();
			endCal.setTime(df.parse(endTime));
			int result = startCal.compareTo(endCal);
			if (result < 0) {
				return true;
			} else if (result == 0) {
				DisplayToast(getResources().getString(R.string.start_time_end_time_error));
				return false;
			} else {
				DisplayToast(getResources().getString(R.string.start_time_end_time_error));
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Back always cancels and closes, whatever the edit mode.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(RESULT_CANCELED);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}


	/**
	 * Seeds the picker from the stored arrays, with the month minus one because Calendar months
	 * are 0-based. The dialog runs in 24-hour mode and writes the hour and minute back into the
	 * begin or end array.
	 */
	private void selectTime(final TextView show, final boolean isBegin) {
		Calendar c = Calendar.getInstance();
		if (isBegin) {
			c.set(eventBeginDate[0], eventBeginDate[1] - 1, eventBeginDate[2],
					eventBeginTime[0], eventBeginTime[1]);
		} else {
			c.set(eventEndDate[0], eventEndDate[1] - 1, eventEndDate[2],
					eventEndTime[0], eventEndTime[1]);
		}
		new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				show.setText(CalUtil.getTimeText(hourOfDay, minute));
				if (isBegin) {
					eventBeginTime[0] = hourOfDay;
					eventBeginTime[1] = minute;
				} else {
					eventEndTime[0] = hourOfDay;
					eventEndTime[1] = minute;
				}
			}

		}, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true).show();
	}

	/**
	 * The picker's monthOfYear is 0-based and is stored plus one, so choosing the sixth month
	 * gives 5 and stores 6. The date is not checked against the other end here; checkSchedual does
	 * that on save.
	 */
	private void selectDate(final TextView show, final boolean isBegin) {
		try {
			Calendar c = Calendar.getInstance();

			if (isBegin) {
				c.set(eventBeginDate[0], eventBeginDate[1] - 1,
						eventBeginDate[2]);
			} else {
				c.set(eventEndDate[0], eventEndDate[1] - 1, eventEndDate[2]);
			}
			new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
				public void onDateSet(DatePicker view, int year,
						int monthOfYear, int dayOfMonth) {
					// A fresh Calendar holding the chosen date supplies the weekday for the label.
					Calendar cal = Calendar.getInstance();
					cal.set(Calendar.YEAR, year);
					cal.set(Calendar.MONTH, monthOfYear);
					cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);

					String text = CalUtil.getNumberStr(monthOfYear + 1)
							+ getString(R.string.month)
							+ CalUtil.getNumberStr(dayOfMonth)
							+ getString(R.string.day) + CalUtil.getWeekString(cal, 0);
					show.setText(text);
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

			}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * An entry counts as from the device calendar only when editing and calInfo carries a
	 * non-empty calId; new entries never do.
	 */
	private boolean isLocalCal() {
		return !isAdd && calInfo != null && calInfo.getCalId() != null && !"".equals(calInfo.getCalId());
	}

	/**
	 * Decides whether the selector may open. The reminder type (1) is refused only for
	 * device-calendar entries, while urgency is also refused whenever the reminder type is 4. The
	 * flag canEidt is true when the selector is refused.
	 */
	private void openSelect(int type, int selected) {
		
		boolean canEidt = false;
		if (type == 1) {
			canEidt = isLocalCal();
		} else {
			canEidt = (isLocalCal() || (alarm_value == 4));
		}
		if (!canEidt) {
			Intent intent = new Intent(AddCalActivity.this,
					AddCalSelectActivity.class);
			intent.putExtra("type", type);
			intent.putExtra("selected", selected);
			intent.putExtra("isAdd", isAdd);
			startActivityForResult(intent, REQUEST_CODE);
		} else {
			DisplayToast(getResources().getString(R.string.local_cannot_edit));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results without a CaItem go to the
		// superclass.
		if (requestCode == REQUEST_CODE && data != null
				&& data.getSerializableExtra("CaItem") != null
				&& data.getSerializableExtra("CaItem") instanceof CaItem) {

			CaItem caItem = (CaItem) data.getSerializableExtra("CaItem");
			// The result code names the selector that answered: 0 is urgency, 1 is reminder type
			// and 2 is schedule type. For the first two, the CaItem value is parsed as an int.
			switch (resultCode) {
			case IMPORTANT:
				important_content.setText(caItem.getName());
				important_value = Integer.parseInt(caItem.getValue());
				if (important_value == 1) {
					important_image.setPaintColor(Color.parseColor("#BFBEBF"));
				} else if (important_value == 2) {
					important_image.setPaintColor(Color.parseColor("#FFCD5C"));
				} else if (important_value == 3) {
					important_image.setPaintColor(getResources().getColor(
							R.color.urgent_red));
				}
				important_image.invalidate();
				break;
			case TIP_TYPE:

				tip_text.setText(caItem.getName());
				tip_text.setTag(caItem);
				// Changing the reminder type resets the offset rows: type 1 hides both and zeroes
				// the offsets, types 2 and 3 show both, and type 4 shows only the before row.
				alarm_value = Integer.parseInt(caItem.getValue());
				// The type label is shown again on every reminder change; only a type-4 choice
				// while adding hides it.
				type_value.setVisibility(View.VISIBLE);
				if (alarm_value == 1) {
					alarm_text.setText(getResources().getString(R.string.not_remind));
					before_layout.setVisibility(View.GONE);
					after_layout.setVisibility(View.GONE);
					before = new int[] { 0, 0, 0 };
					after = new int[] { 0, 0, 0 };
				} else if(alarm_value == 4) {
					before_layout.setVisibility(View.VISIBLE);
					after_layout.setVisibility(View.GONE);
					alarm_text.setText(getResources().getString(R.string.local_agenda));
					// When adding, choosing type 4 also clears the offsets and receivers, resets
					// urgency to 1 with its colour and label, and hides the type label.
					if(isAdd){
						before = new int[] { 0, 0, 0 };
						after = new int[] { 0, 0, 0 };
						selects_user = new StringBuffer("");
						selects_user_name = new StringBuffer("");
						receiver.setText("");
						important_value = 1;
						important_image.setPaintColor(Color.parseColor("#BFBEBF"));
						important_image.invalidate();
						important_content.setText(getResources().getString(R.string.general));
						type_value.setVisibility(View.INVISIBLE);
					}
				} else {
					if(alarm_value == 2){
						alarm_text.setText(getResources().getString(R.string.message));
					}else if(alarm_value == 3){
						alarm_text.setText(getResources().getString(R.string.email));
					}
					before_layout.setVisibility(View.VISIBLE);
					after_layout.setVisibility(View.VISIBLE);
				}
				break;
			case TYPE:
				// The schedule type is kept as the string value and is not parsed.
				type_id = caItem.getValue();
				type_value.setText(caItem.getName());
				break;
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
