/*
 * Collects advanced document search criteria (subject text, creator and owner person, creator and
 * owner department, and a creation-time preset or date range) into one Bundle and hands it back to
 * the calling screen. Person choices go out through selectPerson and come back in onResume, keyed
 * by selectPersonMode. Department choices come back in onActivityResult under request codes 100
 * and 101. The time preset popup is built by showCreateSelectDate with a SelectAdapter, and the
 * last preset reveals the start and end date fields. A long press clears a chosen value after
 * confirmation, and the search button packs everything into the result Intent.
 */
package com.calvivik.view;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.valberen.view.fragment.BaseDialogActivity;
import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.HrMainActivity;
import com.calvivik.pad.R;
import com.calvivik.view.sqlite.SQLTransaction;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.Constants;
import com.calvivik.view.util.StringUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * 文档 高级查询
 */
public class DocSuperSearchActivity extends BaseDialogActivity implements
		View.OnClickListener, View.OnLongClickListener {
	
	/**
	 * Each array holds year, 1-based month and day; a zero year means no date chosen yet, so the
	 * picker opens on today.
	 */
	public int eventBeginDate[] = new int[3];
	public int eventEndDate[] = new int[3];
	/**
	 * The position of each label becomes the "createdate" value sent with the search, so index 6
	 * (the specified-date entry) is what enables the start and end dates.
	 */
	private List<String> createTimes = new ArrayList<String>(1);
	private PopupWindow timePop;
	private SelectAdapter dataeAdapter;
	private View create_data_image;
	private View data_layout;
	private TextView create_start_text;
	private TextView create_end_text;
	private TextView create_data_text;
	private TextView creator_text;
	private TextView owner_text;
	private EditText theme_edit;
	private TextView creator_dept;
	private TextView owner_dept;
	private View selectButton_layout;
	private ImageView select_image;
	/**
	 * Defaults to 0, the first label added in onCreate, so a search with no time choice sends "0".
	 */
	private int selctCreateTimesIndex = 0;
	/**
	 * Filled gradually by the pickers and emptied key by key by clearSelectedDialog; only the
	 * search button reads it as a whole.
	 */
	private Bundle searchvValues = new Bundle();
	private String moduleid;
	private String scopeid;
	private String title;
	/**
	 * Chooses the result code (101 or 102) and allows the creator name to be prefilled from the
	 * "createId" extra.
	 */
	private boolean isFromSelectDoc;
	/**
	 * 0 means no person pick is pending; 1 means the creator is being picked, and 2 means the
	 * owner. onResume uses this value to decide where the picked person goes.
	 */
	private int selectPersonMode = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.docment_super_search);
		moduleid = getIntent().getStringExtra("moduleid");
		scopeid = getIntent().getStringExtra("scopeid");
		title=getIntent().getStringExtra("title");
		isFromSelectDoc = getIntent().getBooleanExtra("isFromSelectDoc", false);
		
		create_data_image = findViewById(R.id.create_data_image);
		data_layout = findViewById(R.id.data_layout);
		// The date range row stays hidden until the last time preset is tapped in SelectAdapter.
		data_layout.setVisibility(View.GONE);//默认不显示
		//数据绑定
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.search_button).setOnClickListener(this);
		findViewById(R.id.cance_button).setOnClickListener(this);
		View creator_layout = findViewById(R.id.creator_layout);
		creator_layout.setOnClickListener(this);
		creator_layout.setOnLongClickListener(this);
		creator_text = (TextView) findViewById(R.id.creator_text);
		View creator_depart = findViewById(R.id.creator_depart);
		creator_depart.setOnClickListener(this);
		creator_depart.setOnLongClickListener(this);
		creator_dept = (TextView) findViewById(R.id.creator_dept);
		
		// Only the name is shown here; no "createrid" is stored, which is why the creator long
		// press also checks the visible text.
		if (!ActivityUtil.isNull(getIntent().getStringExtra("createId"))&&isFromSelectDoc) {
			String id = getIntent().getStringExtra("createId");
			creator_text.setText(SQLTransaction.getInstance().queryNameByID(id));
		}

		View owner_layout = findViewById(R.id.owner_layout);
		owner_layout.setOnClickListener(this);
		owner_layout.setOnLongClickListener(this);
		owner_text = (TextView) findViewById(R.id.owner_text);
		View onwer_depart = findViewById(R.id.onwer_depart);
		onwer_depart.setOnClickListener(this);
		onwer_depart.setOnLongClickListener(this);
		owner_dept = (TextView) findViewById(R.id.owner_dept);
		
		create_start_text = (TextView) findViewById(R.id.create_start_text);
		create_start_text.setOnClickListener(this);

		create_end_text = (TextView) findViewById(R.id.create_end_text);
		create_end_text.setOnClickListener(this);
		//主题
		theme_edit = (EditText) findViewById(R.id.theme_edit);
		create_data_text = (TextView) findViewById(R.id.create_data_text);
		selectButton_layout = findViewById(R.id.selectButton_layout);
		selectButton_layout.setOnClickListener(this);
		
		select_image = (ImageView) findViewById(R.id.select_image);
		// 查找创建时间
		createTimes.add(getResources().getString(R.string.all));
		createTimes.add(getResources().getString(R.string.today));
		createTimes.add(getResources().getString(R.string.this_week));
		createTimes.add(getResources().getString(R.string.this_month));
		createTimes.add(getResources().getString(R.string.this_season));
		createTimes.add(getResources().getString(R.string.this_year));
		createTimes.add(getResources().getString(R.string.the_specified_date));

	}

	@Override
	public void onResume() {

		// Resume also happens after returning from the department picker, so the mode guard keeps
		// the person result from being applied at the wrong time.
		if (selectPersonMode != 0) {
			// Only entry 0 is used, matching the single-select flag that selectPerson sets before
			// launching.
			ArrayList<Map<String, String>> peoples = SQLTransaction.getInstance().selectedList("SelectedOrder");
			if (selectPersonMode == 1) {
				if (peoples.size() > 0) {
					creator_text.setText(peoples.get(0).get("Name"));
					searchvValues.putString("createrid", peoples.get(0).get("ID"));
				}
			} 
			else if(selectPersonMode == 2){
				if (peoples.size() > 0) {
					owner_text.setText(peoples.get(0).get("Name"));
					searchvValues.putString("ownerid", peoples.get(0).get("ID"));
				} 
			}
			// Resetting to 0 makes the next resume a no-op and lets a new creator or owner click
			// start another pick.
			selectPersonMode = 0;
		}
		super.onResume();
	}

	/**
	 * 弹一个选择框
	 */
	private PopupWindow showCreateSelectDate(PopupWindow pop, List list,
			TextView showText, View showView, final ImageView arrowImage) {
		// The first call builds and shows the popup; later calls only toggle it, so the caller
		// must keep the returned instance (timePop) or a new popup is built on every tap.
		if (pop == null) {
			arrowImage.setImageResource(R.drawable.document_more_up);
			dataeAdapter = new SelectAdapter(list, showText);
			LinearLayout view = (LinearLayout) View.inflate(
					DocSuperSearchActivity.this, R.layout.pop, null);
			ListView listView = (ListView) view
					.findViewById(R.id.poplist);
			listView.setAdapter(dataeAdapter);
			DisplayMetrics display=ActivityUtil.getDisplayMetrics(DocSuperSearchActivity.this);
			// Full screen width is taken from the display metrics, and the height wraps the list.
			pop = new PopupWindow(view,display.widthPixels,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			pop.setFocusable(true);
			pop.setTouchable(true);
			pop.setOutsideTouchable(true);
			listView.requestFocus();
			// A background drawable is set together with outside touchability so that touches
			// outside the popup can dismiss it.
			pop.setBackgroundDrawable(new BitmapDrawable());
			pop.showAsDropDown(showView, 0, getResources()
					.getDimensionPixelSize(R.dimen.work_center_line_height));
			// The arrow flips back down on every dismissal, whether caused by an item tap or an
			// outside touch.
			pop.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					arrowImage.setImageResource(R.drawable.document_more_down);
				}
			});
		} else {
			if (pop.isShowing()) {
				pop.dismiss();
				
			} else if (!pop.isShowing()) {
				arrowImage.setImageResource(R.drawable.document_more_up);
				pop.showAsDropDown(showView, 0, getResources()
						.getDimensionPixelSize(R.dimen.work_center_line_height));
			}
		}
		return pop;
	}

	/**
	 * 选择时间
	 */
	private void selectDate(final TextView show, final boolean isBegin) {
		try {

			// The stored month is 1-based, so 1 is subtracted for Calendar; a stored month 3
			// becomes Calendar month 2.
			Calendar c = Calendar.getInstance();
			if (isBegin) {
				if (eventBeginDate[0] != 0) {
					c.set(eventBeginDate[0], eventBeginDate[1] - 1,
							eventBeginDate[2]);
				}
			} else {
				if (eventEndDate[0] != 0) {
					c.set(eventEndDate[0], eventEndDate[1] - 1,
							eventEndDate[2]);
				}
			}
			new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int year,
						int monthOfYear, int dayOfMonth) {
					Calendar cal = Calendar.getInstance();
					cal.set(Calendar.YEAR, year);
					cal.set(Calendar.MONTH, monthOfYear);
					cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
					if (isBegin) {
						eventBeginDate[0] = year;
						eventBeginDate[1] = monthOfYear + 1;
						eventBeginDate[2] = dayOfMonth;
					} else {
						eventEndDate[0] = year;
						eventEndDate[1] = monthOfYear + 1;
						eventEndDate[2] = dayOfMonth;
					}
					// No zero padding: picker month index 0 and day 5 give "-1-5" after the year.
					// This text is sent as startdate or enddate.
					show.setText(year + "-" + (monthOfYear + 1) + "-"
							+ dayOfMonth);
				}
			}, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
					c.get(Calendar.DAY_OF_MONTH)).show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// 接收部门选择返回值
		super.onActivityResult(requestCode, resultCode, intent);
		// A cancelled pick leaves the earlier department and its label unchanged.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// 100 is the creator department and 101 the owner department, matching the
			// startActivityForResult calls in onClick.
			case 100:
				creator_dept.setText(intent.getStringExtra("Name"));
				searchvValues.putString("createrdept", intent.getStringExtra("ID"));
				break;
			case 101:
				owner_dept.setText(intent.getStringExtra("Name"));
				searchvValues.putString("ownerdept", intent.getStringExtra("ID"));
				break;
			}
		}
	}

	/**
	 * 弹一个选择栏的适配器
	 */
	class SelectAdapter extends BaseAdapter {
		private List<String> lists = new ArrayList<String>(1);
		private TextView showText;

		/**
		 * The adapter keeps the caller's list reference, so comparing its size with createTimes
		 * identifies the time list.
		 */
		public SelectAdapter(List<String> createTimes, TextView showText) {
			this.lists = createTimes;
			this.showText = showText;
		}

		@Override
		public int getCount() {

			return lists.size();
		}

		@Override
		public Object getItem(int position) {

			return lists.get(position);
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			Holder holder = null;
			if (convertView == null) {
				convertView = View.inflate(DocSuperSearchActivity.this, R.layout.doc_select, null);
				holder = new Holder();
				holder.textView = (TextView) convertView.findViewById(R.id.text);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			holder.textView.setText(lists.get(position));
			// The listener is attached again on every bind, so a recycled row always uses its
			// current position.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only the time list stores the index and closes timePop, which already exists
					// because its popup is showing; any other list just updates the label.
					if (lists.size() == createTimes.size()) {
						timePop.dismiss();
						selctCreateTimesIndex = position;
						// The last entry (index 6) shows the date row; the other presets hide it.
						if (position == lists.size() - 1) {
							data_layout.setVisibility(View.VISIBLE);
						} else {
							data_layout.setVisibility(View.GONE);//不显示那个时间选择
						}
					}
					showText.setText(lists.get(position));
				}
			});
			
			return convertView;

		}

		class Holder {
			TextView textView;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
		case R.id.cance_button:
			// Cancel, back and search all write "2" under "operationStatus" before the screen
			// closes.
			EMobileApplication.mPref.edit().putString("operationStatus", "2").commit();
			finish();
			break;
		case R.id.search_button:
			EMobileApplication.mPref.edit().putString("operationStatus", "2").commit();
			searchvValues.putString("module", moduleid);
			searchvValues.putString("scope", scopeid);
			searchvValues.putString("sessionkey", Constants.sessionKey);
			String threme = theme_edit.getText().toString().trim();
			searchvValues.putString("docsubject", threme);
			// The preset is sent as its index in text form; for example, the this-week label at
			// index 2 gives "2".
			searchvValues.putString("createdate", selctCreateTimesIndex + "");
			// Dates are added only for the specified-date preset; with any other preset, the date
			// fields are ignored even if filled.
			if (selctCreateTimesIndex == 6) {
				String startdate = create_start_text.getText().toString().trim();
				searchvValues.putString("startdate", startdate);
				String enddate = create_end_text.getText().toString().trim();
				searchvValues.putString("enddate", enddate);
			} 
			Intent intent = new Intent();
			intent.putExtra("values", searchvValues);
			intent.putExtra("title", title);
			// The caller can tell the two entry paths apart: 101 when opened from document
			// selection, 102 otherwise.
			if (isFromSelectDoc) {
				setResult(101, intent);
			} else {
				setResult(102, intent);
			}
			finish();
			break;
		case R.id.selectButton_layout:// 创建时间
			timePop = showCreateSelectDate(timePop, createTimes, create_data_text, create_data_image,select_image);
			break;
		case R.id.create_start_text:
			selectDate(create_start_text, true);
			break;
		case R.id.create_end_text:
			selectDate(create_end_text, false);
			break;
		case R.id.creator_depart:
			Intent intentCreateDepart = new Intent(this, OrganizationForDeptActivity.class);
			startActivityForResult(intentCreateDepart, 100);
			break;
		case R.id.onwer_depart:
			Intent intentOnwerDepart = new Intent(this, OrganizationForDeptActivity.class);
			startActivityForResult(intentOnwerDepart, 101);
			break;
		case R.id.creator_layout:
			// The mode check ignores repeat taps while a pick is already pending.
			if (selectPersonMode == 0) {
				selectPersonMode = 1;
				selectPerson();
			}
			break;
		case R.id.owner_layout:// 选择所有人
			if (selectPersonMode == 0) {
				selectPersonMode = 2;
				selectPerson();
			}
			break;
		}
	}

	private void selectPerson() {
		// Earlier selections are reset and single-select is set so that onResume reads only the
		// newly picked person.
		SQLTransaction.getInstance().resetPeopleUnseletect();
		EMobileApplication.mPref.edit().putBoolean("isSingleSelecte", true).commit();
		
		int hrmShowCode = EMobileApplication.mPref.getInt("hrmbtnshow", 1);
		Intent intent = new Intent(this, HrMainActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	/**
	 * Returning true for the four handled views consumes the press; other views return false.
	 */
	@Override
	public boolean onLongClick(View v) {
		boolean flag = true;
		switch (v.getId()) {
		case R.id.creator_layout:
			// The creator also counts as set when only a prefilled name is shown, because onCreate
			// displays a name without storing "createrid".
			if (searchvValues.getString("createrid") != null || StringUtil.isNotEmpty(creator_text.getText().toString().trim())) {
				clearSelectedDialog(0);
			}
			break;
		case R.id.owner_layout:
			if (searchvValues.getString("ownerid") != null) {
				clearSelectedDialog(1);
			}
			break;
		case R.id.creator_depart:
			if (searchvValues.getString("createrdept") != null) {
				clearSelectedDialog(2);
			}
			break;
		case R.id.onwer_depart:
			if (searchvValues.getString("ownerdept") != null) {
				clearSelectedDialog(3);
			}
			break;
		default:
			flag = false;
			break;
		}
		return flag;
	}

	/**
	 * Type 0 to 3 means creator, owner, creator department and owner department; confirming
	 * removes that key and clears its label, while cancel changes nothing.
	 */
	private void clearSelectedDialog(final int type) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getResources().getString(R.string.doc_super_clear_data));
		builder.setTitle(getResources().getString(R.string.prompt));
		builder.setPositiveButton(getResources().getString(R.string.sure),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								switch (type) {
								case 0:
									searchvValues.remove("createrid");
									creator_text.setText(null);
									break;
								case 1:
									searchvValues.remove("ownerid");
									owner_text.setText(null);
									break;
								case 2:
									searchvValues.remove("createrdept");
									creator_dept.setText(null);
									break;
								case 3:
									searchvValues.remove("ownerdept");
									owner_dept.setText(null);
									break;
								}
							}
						});

		builder.setNegativeButton(getResources().getString(R.string.cancel), null);
		builder.create().show();
	}

}
