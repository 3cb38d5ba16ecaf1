/*
 * Shows a calendar screen: a month pager and a week pager sit above a list of the seven days of
 * the selected week, and each day's schedules are read from the local SCHEDULEDATA table. Pager
 * callbacks and the shared handler calHander keep month, week, the year.month label and the list
 * in step, and every list rebuild derives the week from CalManager's current calendar. Server data
 * is fetched by changeSchedule, reLoadData or pull-to-refresh and written locally, and then an
 * UPDATE_VIEW message redraws the markers and the list. A failed fetch calls reLogin, which
 * afterwards redoes the step recorded in `type`. The title pop-up switches between own,
 * subordinate and all schedules, and operaterId and isShare carry that choice into every server
 * request.
 */
package com.valberen.view.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.R;
import com.calvivik.pad.WorkCenterPadActivity;
import com.calvivik.view.LoginActivity;
import com.calvivik.view.WorkCenterActivity;
import com.calvivik.view.adapter.CalAdapter;
import com.calvivik.view.adapter.WorkCenterCalListAdapter;
import com.calvivik.view.adapter.WorkCenterContionPopAdapter;
import com.calvivik.view.base.BaseFragment;
import com.calvivik.view.bean.CalInfo;
import com.calvivik.view.bean.CalListItem;
import com.calvivik.view.bean.WorkCenterBean;
import com.calvivik.view.bean.WorkCenterMenuBean;
import com.calvivik.view.calendarcard.CalManager;
import com.calvivik.view.calendarcard.CalendarCard;
import com.calvivik.view.calendarcard.CalendarCardPager;
import com.calvivik.view.calendarcard.CardGridItem;
import com.calvivik.view.calendarcard.CheckableLayout;
import com.calvivik.view.calendarcard.ScrollViewTouchManager;
import com.calvivik.view.calendarcard.WeekCalendarCard;
import com.calvivik.view.calendarcard.WeekViewPager;
import com.calvivik.view.common.MobileVersion;
import com.calvivik.view.http.EMobileHttpClient;
import com.calvivik.view.http.EMobileHttpClientData;
import com.calvivik.view.sqlite.EM_DBHelper;
import com.calvivik.view.sqlite.SQLTransaction;
import com.calvivik.view.task.Callback;
import com.calvivik.view.task.EMobileTask;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.CalUtil;
import com.calvivik.view.util.Constants;
import com.calvivik.view.util.SettingsManager;
import com.calvivik.view.widget.BaseSwipeListViewListener;
import com.calvivik.view.widget.ChangeOtherTextView;
import com.calvivik.view.widget.MyScroll;
import com.calvivik.view.widget.OrderView;
import com.calvivik.view.widget.PopLayout;
import com.calvivik.view.widget.RefreshableCalListView;
import com.calvivik.view.widget.SwipeListView;
import com.calvivik.view.widget.TopViewPageLinearlayout;
import com.calvivik.view.widget.WorkCenterPopWindow;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 系统日程表模块
 */
public class CalFragment extends BaseFragment implements TextWatcher {
	
	/** 同步到本地 */
	private final int SYNCHRO_TO_LOACAL_FLAG = 0;
	/** 同步到服务器 */
	private final int SYNCHRO_TO_PC_FLAG = 1;
	
	/**
	 * Values for `type`, which reLoginedCallback reads after a successful re-login to decide what
	 * to redo; reLoadData(true) is the only place that changes it, setting TYPE_RELOAD_DATA.
	 */
	private static final String TYPE_REFRESH = "TYPE_REFRESH";
	private static final String TYPE_RELOAD_DATA = "TYPE_RELOAD_DATA";
	private static final String TYPE_UPDATA_VIEW = "TYPE_UPDATA_VIEW";
	
	/**
	 * Set by synChroCal on its background thread and sent as the RELOAD_DATA message object: false
	 * after syncing to local, true after uploading to the server. reLoadData's parameter and a
	 * local in onActivityResult share this name but are separate variables.
	 */
	private boolean sholudGetDataFromSeriver;
	
	/**
	 * Starts as TYPE_REFRESH, so a re-login before any server reload only re-attaches the
	 * pull-to-refresh listener.
	 */
	private String type = TYPE_REFRESH;

	private View fragView;
	
	/** 所有本地日程 */
	private List<CalInfo> allShedules = new ArrayList<CalInfo>(1);
	/** 日程列表 */
	private List<CalListItem> list = new ArrayList<CalListItem>();
	/** 日程列表，包括头部 */
	private RefreshableCalListView listView;
	
	/**
	 * Looked up in initView and not used again in the code shown here.
	 */
	private View cal_head;
	/**
	 * OrderView drives the stay/inner view switching; its static currLine holds the highlighted
	 * row of the month card.
	 */
	private OrderView orderView;
	
	/** 标识是否为本页面第一次加载 */
	private boolean isFirst = true;
	/**
	 * True while an animated scroll is running, which stops a finger-up in scrollListener from
	 * starting a second animation; STOP_SCROLL_UP and STOP_SCROLL_DOWN clear it.
	 */
	private boolean isScroll = false;
	/**
	 * Message codes handled by calHander. The same handler is given to both pagers through
	 * setCalHander; codes such as UPDATE_MONTH_FROM_WEEK, MONTH_NEXT and CURR_MONTH are never sent
	 * from this class itself.
	 */
	private final int BOTTOM_SCROLL = 1;
	private final int TOP_SCROLL = 2;
	private final int STOP_SCROLL_UP = 3;
	private final int STOP_SCROLL_DOWN = 4;
	private final int UPDATE_MONTH_FROM_WEEK = 5;
	private final int MONTH_NEXT = 6;
	private final int CURR_MONTH = 7;

	private final int REFRESH_LISTVIEW = 8;
	private final int INIT_PAGER_DATA = 9;
	private final int RELOAD_DATA = 10;
	private final int UPDATE_VIEW = 11;
	/**
	 * scroll_div is the pixel step of each animated scroll tick; scroll_min is the drag distance
	 * in pixels that a finger must exceed to flip to the other end.
	 */
	private final int scroll_div = 20;
	private final int scroll_min = 30;
	
	/**
	 * Month pager; onPageSelected on it keeps curr_month_position and currMonthView current.
	 */
	private CalendarCardPager month_pager;

	private WeekViewPager week_pager;
	
	private MyScroll scrollview;
	private LinearLayout bottom_content;
	private View handler_view;
	private LinearLayout content_parent;
	private ChangeOtherTextView time;
	private CalAdapter calAdater;
	/** 当前选中的顶部的week的下标 */
	private int curr_week_positon = 2000;
	/** 当前选中的顶部的month的下标 */
	private int curr_month_position = 0;
	private int month_change_state = 0;
	/** 标识月份变化是否由点击引起 */
	private boolean isMonthChangedFromClick;
	/** 当前选择的日期在listview中的位置 */
	private int listSelectedPosition = 0;
	/** 当月视图中当前所在的行 */
	private int currHighInMonthView = 0;
	/** 当月视图，包括name和body */
	private View month_parent;
	/** 周视图上添加的顶部的view */
	private TopViewPageLinearlayout theviewstay; 
	/** 当前显示的本月视图 */
	private CalendarCard currMonthView;
	/** 当前显示的本周视图 */
	private WeekCalendarCard currWeekView;
	/** 短listview的高度 */
	private int shortListViewHigh;
	/** 长listview的高度 */
	private int hightListViewHigh;
	
	/** 主titleTextView */
	private TextView titleText;
	/** 下拉筛选 */
	private WorkCenterPopWindow pop;
	/**
	 * Rebuilt by setSubListViewUploadData for each subordinate load and re-pointed at the filtered
	 * rows by onTextChanged, so a tap indexes the rows currently shown.
	 */
	private SwipeClickListener swipeClickListener;
	/** 头部View */
	private View head;
	private View leftview;
	private View rightview;
	private SwipeListView sub_listview;
	/** 下属Layout */
	private View sub_layout;
	
	private View sub_search_layout;
	private EditText sub_condition_text;
	
	/** 筛选下属Adatper */
	private WorkCenterCalListAdapter subAdatper;
	
	/**
	 * Spinner view shown with a loading animation while subordinates are queried;
	 * setSubListViewUploadData hides it.
	 */
	private View sub_loading;
	private WorkCenterPopWindow schedualPop;
	private View hr_head_layout;
	
	/**
	 * Singleton flags that gate scroll-view and week-pager touches; this class turns them off and
	 * back on around page changes.
	 */
	private ScrollViewTouchManager scrollViewCanSldingManager = ScrollViewTouchManager.getInstance();
	
	/**
	 * Set in onDestroy; updateView's callback returns early once it is true, so no redraw touches
	 * a destroyed view.
	 */
	private boolean isActivityFinish=false;
	private ProgressDialog progressDialog;
	
	private int flag;//同步标志
	private String tipTitle;
	/**
	 * Number of week rows a month card is treated as having; the height formulas in
	 * onWindowFocusChanged divide the month height by it to get one row.
	 */
	public static int countLine = 6;
	
	/** 当前选择的日程表，可以是当前人或者下属 */
	public String operaterId = "";
	
	/**
	 * "1" selects everyone's schedules (set by the all-schedules choice); empty otherwise.
	 * reLoadData clears it whenever operaterId is not empty, and clears operaterId when it is "1".
	 */
	public String isShare = "";
	
	/**
	 * Index values stored in the title pop-up items; onItemClick in doTitle branches on them.
	 */
	private final int MY_CAL = 0;
	private final int SUBORDINATE_CAL = 1;
	private final int All_CAL = 2;
	
	/**
	 * Subordinate rows as maps read by key "ID", "Name" and "subNum"; loadSubData fills it only
	 * while empty, and loadSubDataFroChile replaces it.
	 */
	private ArrayList<Map<String, String>> subList = new ArrayList<Map<String, String>>(1);
	
	/**
	 * Stack of manager ids for drilling into subordinates; the top_back button pops the last id
	 * and reloads for the new last one, or for the current user once the stack is empty.
	 */
	public List<String> parentIds = new LinkedList<String>();
	
	
	/**
	 * Built with only a callback, so it runs on the looper of the thread that creates the
	 * fragment; both scroll runnables and every message code below run there.
	 */
	private Handler calHander = new Handler(new Handler.Callback() {
		
		// Always returns false, so Handler's own handleMessage also runs after each branch.
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what==BOTTOM_SCROLL) {
				// Re-posting the runnable every 10 ms turns one BOTTOM_SCROLL or TOP_SCROLL into a
				// stepped scroll animation until the runnable sends a stop code.
				calHander.postDelayed(toBottomRunnable, 10);
			} else if (msg.what == TOP_SCROLL) {
				calHander.postDelayed(toTopRunnable, 10);
			} else if (msg.what == STOP_SCROLL_UP) {
				// Back at the top the month card is visible, so the list takes its short height;
				// at the bottom it takes the tall one.
				isScroll = false;
				setListViewHigh(shortListViewHigh);
			} else if (msg.what == STOP_SCROLL_DOWN) {
				isScroll = false;
				setListViewHigh(hightListViewHigh);
			} else if (msg.what == UPDATE_MONTH_FROM_WEEK) {
				
				// The message carries the newly chosen day as a Calendar in obj and the list row
				// to select in arg2.
				if (currMonthView != null && msg.obj != null
						&& (msg.obj instanceof Calendar)) {
					// 根据一周的改变来设置月的改变
					monthChangeFromeWeek((Calendar) msg.obj);
					refreshListFromeSelectWeek(msg.arg2);
					
					// 1.月份变更则新建月份的视图，2.设置列表的选中。
					currMonthView.setCheckFromWeek((Calendar) msg.obj);
					// 更新日历模块
					upDateTime((Calendar) msg.obj);
				}
				
			} else if (msg.what == MONTH_NEXT) {
				if (month_pager != null
						&& msg.obj != null) {
					isMonthChangedFromClick = true;
					// obj is compared as text, so a Boolean or a String "true"/"false" both work:
					// true moves one month forward, false one back, anything else leaves the page.
					if ("true".equals(msg.obj.toString())) {
						month_pager.setCurrentItem(curr_month_position + 1);
					} else if ("false".equals(msg.obj.toString())) {
						month_pager.setCurrentItem(curr_month_position - 1);
					}
					if (currMonthView != null) 
						currMonthView.setCheckFromNextMonth(msg.arg2, msg.arg1);
					
					CalManager manager = CalManager.getInstance();
					// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting one gives
					// the list row, since rows start on Sunday; a Wednesday (4) selects row 3.
					listSelectedPosition = manager.getCalWeek().get(Calendar.DAY_OF_WEEK) - 1;
					getDateCalDate();
					calAdater = null;
					calAdater = new CalAdapter(activity, CalFragment.this, list, scopeid);
					listView.setAdapter(calAdater);
					// Row 0 is not set explicitly because a newly set adapter already starts at
					// the first row.
					if (listSelectedPosition > 0) {
						listView.setSelection(listSelectedPosition);
					}
					currHighInMonthView = OrderView.currLine;
					// Cleared only after the rebuild, so later swipes of the month pager again
					// rebuild the list from onPageSelected.
					isMonthChangedFromClick = false;
					scrollViewCanSldingManager.setCanScrollTouch(true);
				} 
			} else if (msg.what == CURR_MONTH) {
				if (listView == null)
					return false;
				// arg1 is the month-card row of the tapped day; only a different row needs a new
				// week in the list.
				int cellLine = msg.arg1;
				CalManager manager = CalManager.getInstance();
				listSelectedPosition = manager.getCalWeek().get(Calendar.DAY_OF_WEEK) - 1;
				if (cellLine == currHighInMonthView) {
					listView.setSelection(listSelectedPosition);
				} else {
					getDateCalDate();
					calAdater = null;
					calAdater = new CalAdapter(activity, CalFragment.this, list, scopeid);
					listView.setAdapter(calAdater);
					if (listSelectedPosition > 0) {
						listView.setSelection(listSelectedPosition);
					}
					currHighInMonthView = cellLine;
				}
			}  else if (msg.what == REFRESH_LISTVIEW) {
			
			} else if (msg.what == INIT_PAGER_DATA) {
				// Moves both pagers to index 2000 once the list exists, matching
				// curr_week_positon's start value.
				month_pager.setCurrentItem(2000);
				week_pager.setCurrentItem(2000);
			} else if (msg.what == RELOAD_DATA) {
				// Only a true flag (after uploading to the server) starts a server reload; after a
				// sync to local nothing is reloaded here.
				if ("true".equals(msg.obj.toString())) {
					reLoadData(true);
				}
			} else if (msg.what == UPDATE_VIEW) {
				// Also posted by onResume, pull-to-refresh and reLoadData's success callback.
				updateView();
			}
			return false;
		}
	});
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Called before the layout exists; onViewCreated later sizes the list through
		// onWindowFocusChanged.
		super.onCreateView(inflater, container, savedInstanceState);
		fragView = inflater.inflate(R.layout.work_center_caldar, null);
		// Marks the fragment as loaded at once, since the first data fetch starts right here
		// through changeSchedule.
		setHasFirstDataLoaded(true);
		setTag(this.moduleid);
		
		initView();
		IntentFilter filter = new IntentFilter();
		filter.addAction("RefreshCal");
		// The "RefreshCal" broadcast redraws from the local table without a server fetch;
		// onDestroy unregisters it.
		activity.registerReceiver(receiver, filter);
		// operaterId and isShare start empty, so the first fetch is for the current user's own
		// schedules.
		changeSchedule(operaterId, isShare);
		return fragView;
	}
	
	/**
	 * Animates back to the top (month view) only while the week card is absent or invisible and
	 * the fragment is not hidden.
	 */
	public void scrollToUp() {
		if (scrollview != null && 
				(currWeekView == null || currWeekView.getVisibility() == View.INVISIBLE)
				&& !isHidden()) {
			scrollToTop();
		}
	}
	
	@Override
	public void updateMenu() {
		if (updateMenuListener != null) {
			if (menuDatas.isEmpty() && CalUtil.hasLocalCal(activity)) {
				menuDatas.add(new WorkCenterMenuBean(this.moduleid, this.scopeid, getString(R.string.to_local), R.drawable.workcenter_schedule_tomobile));
				menuDatas.add(new WorkCenterMenuBean(this.moduleid, this.scopeid, getString(R.string.local_to_sevice), R.drawable.workcenter_schedule_toserver));
			}
			updateMenuListener.onUpdateMenu(menuDatas);
		}
	}
	
	private View findViewById(int id) {
		return fragView.findViewById(id);
	}
	
	/**
	 * The pop-up is built once and reused, so whether the sync entries appear is decided by
	 * hasLocalCal at first opening only.
	 */
	private void showPopMenu() {
		if (pop == null) {
			final List<WorkCenterBean> addressContonts = new ArrayList<WorkCenterBean>(1);
			addressContonts.add(new WorkCenterBean(getString(R.string.create_schedule)));
			if (CalUtil.hasLocalCal(activity)) {
				addressContonts.add(new WorkCenterBean(getString(R.string.to_local)));
				addressContonts.add(new WorkCenterBean(getString(R.string.local_to_sevice)));
			}
			final WorkCenterContionPopAdapter contionPopAdapter = new WorkCenterContionPopAdapter(activity, addressContonts, false);
			View view = LayoutInflater.from(activity).inflate(R.layout.contion_pop, null);
			PopLayout poplayout = (PopLayout)view.findViewById(R.id.poplayout);
			poplayout.setNorrowLeftPadding(getResources().getDimensionPixelSize(R.dimen.main_user_message));
			pop = new WorkCenterPopWindow(activity,
					contionPopAdapter,view,
					R.dimen.work_center_top_pop_width);
			pop.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					pop.dismiss();
					// Items are matched by their displayed string, so each branch must compare
					// against the same resource string used to build addressContonts.
					final WorkCenterBean bean = addressContonts.get(position);
					if (bean != null) {
						if (bean.getName().equals(activity.getString(R.string.create_schedule))) {
							Bundle bundle = new Bundle();
							bundle.putString("moduleid", moduleid);
							bundle.putString("scopeid", scopeid);
							bundle.putString("title", bean.getName());
							CalInfo info = new CalInfo();
							bundle.putSerializable("object", info);
							// An empty CalInfo with isAdd true opens the editor for a new schedule
							// in the right-hand pane; the tag "moduleid,scopeid,create" names that
							// pane.
							bundle.putBoolean("isAdd", true);
							((WorkCenterPadActivity)activity).addFragment(
									CalFragment.this.moduleid, 
									CalFragment.this.scopeid,
									bean.getName(),
									"",
									CalFragment.this.moduleid+","+CalFragment.this.scopeid+",create", 
									R.id.right, 
									false,
									bundle);
						} else if (bean.getName().equals(activity.getString(R.string.to_local))) {
							// 0 and 1 equal SYNCHRO_TO_LOACAL_FLAG and SYNCHRO_TO_PC_FLAG, which
							// synChroCal checks.
							confirSynDialog(0, activity.getString(R.string.to_local)+"？");
						} else if (bean.getName().equals(activity.getString(R.string.local_to_sevice))) {
							confirSynDialog(1, activity.getString(R.string.local_to_sevice)+"？");
						} 
					}
				}
			});
		}
		
		WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		// The pop-up's horizontal offset is 35 percent of the screen width minus its own width; on
		// a 1000 px wide screen with a 300 px pop-up, x is 350 - 300 = 50.
		int widthcenter = wm.getDefaultDisplay().getWidth()*35/100;
		int x = widthcenter-getResources()
			.getDimensionPixelSize(R.dimen.work_center_top_pop_width);
		// y is the pointer height minus the border line, used negated so the pop-up's pointer
		// overlaps the header.
		int y = getResources().getDimensionPixelSize(R.dimen.pop_norrow)
			-getResources().getDimensionPixelSize(R.dimen.pop_line_size);
		pop.showAsDropDown(head, x, -y);
	}
	
	@SuppressWarnings("deprecation")
	private void initView() {
		// Subordinate views are set up first; the top_back handler below relies on hr_head_layout,
		// found next.
		initSubView();
		hr_head_layout = findViewById(R.id.hr_head_layout);
		hr_head_layout.setVisibility(View.GONE);
		findViewById(R.id.top_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Popping the last id then reloading for the new last id steps one manager level
				// up; an empty stack reloads for the current user and hides the back bar.
				if (!parentIds.isEmpty()) {
					parentIds.remove(parentIds.size() - 1);
				}
				if (parentIds.isEmpty()) {
					hr_head_layout.setVisibility(View.GONE);
					loadSubDataFroChile("", true);
				} else {
					String proParentId = parentIds.get(parentIds.size() - 1);
					loadSubDataFroChile(proParentId, true);
				}
			}
		});
		head = findViewById(R.id.top_head);
		leftview = findViewById(R.id.leftview);
		rightview = findViewById(R.id.rightview);
		
		rightview.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showPopMenu();
			}
		});
		
		titleText = (TextView)findViewById(R.id.title);
		titleText.setText(R.string.my_schedule);
		titleText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				doTitle(titleText);
			}
		});
		// Draws the down arrow beside the title; setWorkCenterTitleRightDrawable only does so
		// while no subordinate is selected.
		setWorkCenterTitleRightDrawable(R.drawable.navigationbar_arrow_down);
		
		isActivityFinish =false;
		allShedules=CalUtil.loadAllLocalScheduleDate(activity);
		cal_head=findViewById(R.id.cal_head);
		TextView time_display=(TextView) findViewById(R.id.time_display);
		time = (ChangeOtherTextView) findViewById(R.id.time);
		time.setChangeText(time_display);
		Calendar cal = Calendar.getInstance();
		// The label shows year.month; monthChangeFromeWeek parses it back by splitting on the dot.
		upDateTime(cal);
		
		handler_view = findViewById(R.id.handler_view);
		bottom_content = (LinearLayout) findViewById(R.id.bottom_content);
		content_parent = (LinearLayout)findViewById(R.id.content_parent);
		orderView=(OrderView)findViewById(R.id.refreshview);
		month_pager = (CalendarCardPager) findViewById(R.id.calendarCard1);
		month_parent=findViewById(R.id.month_parent);
		// The handler and schedules must be in place before init, which builds the cards.
		month_pager.setCalHander(calHander);
		month_pager.setAllShedules(allShedules);
		month_pager.init();
		month_pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int postion) {
				// Cards are looked up by the page index used as their view id, so the card for
				// page p is findViewById(p).
				curr_month_position = postion;
				View child = month_pager.findViewById(postion);
				if (child !=null && child instanceof CalendarCard) {
					currMonthView = (CalendarCard)child; 
					// While the week strip is visible the week pager drives the month card's
					// checked cell, so the first-day check and row reset are skipped.
					if (theviewstay != null && theviewstay.getVisibility() == View.VISIBLE) {
						return;
					}
					((CalendarCard) child).setFirstDayChecked(time);
					
					// OrderView.currLine becomes today's row in a month that contains today,
					// otherwise the first row.
					if (((CalendarCard) child).isHasToday()) {
						OrderView.currLine = ((CalendarCard)child).getTodayLine();
					} else {
						OrderView.currLine = 0;
					}
					currHighInMonthView = OrderView.currLine;
				}
				
				// A swipe (not a MONTH_NEXT click) rebuilds the list for CalManager's current week
				// here.
				if (!isMonthChangedFromClick) {
					CalManager manager = CalManager.getInstance();
					listSelectedPosition = manager.getCalWeek().get(Calendar.DAY_OF_WEEK) - 1;
					getDateCalDate();
					calAdater = new CalAdapter(activity, CalFragment.this, list, scopeid);
					listView.setAdapter(calAdater);
					if (listSelectedPosition > 0) {
						listView.setSelection(listSelectedPosition);
					}
					currHighInMonthView = OrderView.currLine;
				}
				scrollToUp();
			}

		});
		theviewstay = (TopViewPageLinearlayout)findViewById(R.id.theviewstay3);
		scrollview = (MyScroll)findViewById(R.id.scrollview);
		week_pager = (WeekViewPager)findViewById(R.id.week_pager);
		week_pager.setCalHander(calHander);
		week_pager.setAllShedules(allShedules);
		week_pager.init();
		week_pager.setScrollView(scrollview);
		week_pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	
			}

			@Override
			public void onPageSelected(int postion) {
				// Week-pager touch is blocked until a background thread re-enables it one second
				// later, so fast repeated swipes cannot land during the update.
				scrollViewCanSldingManager.setCanWeekPagerTouch(false);
				curr_week_positon = postion;
				View child = week_pager.findViewById(postion);
				
				if (child != null && child instanceof WeekCalendarCard) {
					WeekCalendarCard card = (WeekCalendarCard)child;
					currWeekView = card; 
					
					// pageChangedChecked sets the checked cell of the new week; that cell's date
					// then updates the month page and the year.month label.
					currWeekView.pageChangedChecked(); 
					
					CheckableLayout cell = card.getCurrCheckedCell();
					if (cell != null && cell.getTag()!=null
							&& (cell.getTag() instanceof CardGridItem)) {
						Calendar cal = ((CardGridItem) cell.getTag()).getDate();
						monthChangeFromeWeek(cal);
						upDateTime(cal);
					}
					card.setFirstDayChecked();
					
					// In week mode the month card and the list also follow the checked day; the
					// Calendar is cloned because refreshListViewWithCal clears the one it
					// receives.
					if (theviewstay != null && theviewstay.getVisibility() == View.VISIBLE) {
						
						if (cell != null && cell.getTag()!=null && (cell.getTag() instanceof CardGridItem)) {
							Calendar cal = ((CardGridItem) cell.getTag()).getDate();
							// 设置月份的联动
							currMonthView.setCheckFromWeek(cal);
							// 列表的切换
							refreshListViewWithCal((Calendar)cal.clone());
							
							currHighInMonthView = OrderView.currLine;
						}
						
					} 
					card.getMonthNotChanged();
				}
				
				try {
					// The sleep runs on a plain thread, so the flag is re-set off the main thread
					// after 1000 ms.
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								Thread.sleep(1000);
								
								scrollViewCanSldingManager.setCanWeekPagerTouch(true);
							 } catch (InterruptedException e) {
							 e.printStackTrace(); 
							} 
						}
					}).start();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		theviewstay.setWeekPager(week_pager);
		CalManager.getInstance().setWeekViewPager(week_pager);
		scrollview.setOnTouchListener(scrollListener);
		// OrderView swaps the pinned week strip (theviewstay) and the month pager in and out as
		// the scroll view passes the month area.
		orderView.setStayView(month_parent, scrollview, new OrderView.StayViewListener() {
			 
			@Override
			public void onStayViewShow() {
				theviewstay.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onStayViewGone() {
				theviewstay.setVisibility(View.INVISIBLE);
			}
			
			@Override
			public void onInnerViewShow() {
				month_pager.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onInnerViewGone() {
				month_pager.setVisibility(View.INVISIBLE);
			}
		});
	}
	
	private void initSubView() {
		// The search bar is stretched to the full screen width and kept invisible until
		// subordinates have loaded.
		sub_layout = findViewById(R.id.sub_layout);
		sub_loading = findViewById(R.id.loading);
		sub_listview = (SwipeListView)findViewById(R.id.userListView);
		initSwipeListView(sub_listview);
		sub_listview.removeFooterView();
		final DisplayMetrics dm = ActivityUtil.getDisplayMetrics(activity);
		sub_search_layout = findViewById(R.id.search);
		sub_search_layout.getLayoutParams().width = dm.widthPixels;
		sub_search_layout.setVisibility(View.INVISIBLE);
		sub_condition_text = (EditText) findViewById(R.id.condition_text);
		sub_condition_text.addTextChangedListener(this);
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		try {
			if (s != null && s.toString().trim().length() > 0) {
				ArrayList<Map<String, String>> list = new ArrayList<Map<String, String>>();
				list = ActivityUtil.filterByKeyContact(s.toString(), subList);
				swipeClickListener.setDatas(list);
				subAdatper = new WorkCenterCalListAdapter(activity, CalFragment.this, list, list, scopeid);
			} else {
				subAdatper = new WorkCenterCalListAdapter(activity, CalFragment.this, subList, subList, scopeid);
				swipeClickListener.setDatas(subList);
			}
			sub_listview.setAdapter(subAdatper);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Queries people whose managerID equals parentId, or the current user's id when parentId is
	 * null or empty, adds each one's subNum, and replaces this.subList with the result.
	 */
	public void loadSubDataFroChile(final String parentId, final boolean shouldRemoveHistory) {
		ArrayList<Map<String, String>> subList = new ArrayList<Map<String, String>>();
		if (subList.isEmpty()) {
			sub_loading.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.loading_animation));
			new AsyncTask<Void, Void, ArrayList<Map<String, String>>>() {
				@Override
				protected ArrayList<Map<String, String>> doInBackground(Void... params) {
					ArrayList<Map<String, String>> subList = new ArrayList<Map<String, String>>(1);
					String mangagerId = parentId;
					if (ActivityUtil.isNull(mangagerId)) {
						mangagerId = Constants.contactItem.id;
					}
					// Builds the filter as a managerID = '...' string for
					// queryHRAllPeopelForWorkCenter.
					subList = SQLTransaction.getInstance().queryHRAllPeopelForWorkCenter("managerID = '"+mangagerId+"'");
					for (int i = 0; i < subList.size();i++) {
						Map<String, String> people = subList.get(i);
						String subNum = SQLTransaction.getInstance().getSubNum(people.get("ID"));
						people.put("subNum", subNum);
					}
					return subList;
				}

				@Override
				protected void onPostExecute(ArrayList<Map<String, String>> result) {
					// A drill-down (false) shows the back bar; top_back passes true and leaves it
					// as it is.
					if (!shouldRemoveHistory) {
						hr_head_layout.setVisibility(View.VISIBLE);
					}
					CalFragment.this.subList = result;
					setSubListViewUploadData();
				}
			}.execute();
		} else {
			setSubListViewUploadData();
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
	}
	
	/**
	 * All swipe settings come from the SettingsManager singleton; the two offsets are stored in dp
	 * and converted to pixels here.
	 */
	private void initSwipeListView(SwipeListView listView) {
		SettingsManager settings = SettingsManager.getInstance();
		listView.setSwipeMode(settings.getSwipeMode());
		listView.setSwipeActionLeft(settings.getSwipeActionLeft());
		listView.setSwipeActionRight(settings.getSwipeActionRight());
		listView.setOffsetLeft(ActivityUtil.convertDpToPixel(activity, settings.getSwipeOffsetLeft()));
		listView.setOffsetRight(ActivityUtil.convertDpToPixel(activity, settings.getSwipeOffsetRight()));
		listView.setAnimationTime(settings.getSwipeAnimationTime());
		listView.setSwipeOpenOnLongPress(settings.isSwipeOpenOnLongPress());
	}
	
	/** 下拉筛选 */
	public boolean doTitle(TextView view) {
		// Builds the schedule-scope pop-up once, with "my schedule" preselected. Choosing "mine"
		// shows the create menu and resets the selection; "subordinate" shows the subordinate list
		// and leaves operaterId unchanged until a person is tapped; "all" sets isShare to "1".
		// Always returns false.
		if (schedualPop == null) {
			final List<WorkCenterBean> schudualContonts = new ArrayList<WorkCenterBean>(1);
			schudualContonts.add(new WorkCenterBean(getString(R.string.my_schedule), true, MY_CAL));
			schudualContonts.add(new WorkCenterBean(getString(R.string.subordinate_schedule), SUBORDINATE_CAL));
			schudualContonts.add(new WorkCenterBean(getString(R.string.all_schedule), All_CAL));
			final WorkCenterContionPopAdapter schedualPopAdapter = new WorkCenterContionPopAdapter(activity, schudualContonts, true);
			schedualPop = new WorkCenterPopWindow(activity, schedualPopAdapter, R.layout.contion_pop,R.dimen.work_center_top_pop_width);
			schedualPop.setTextView(view);
			schedualPop.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Exactly one item is marked selected, the tapped one, before the adapter is
					// refreshed.
					for (int i = 0;i<schudualContonts.size();i++) {
						WorkCenterBean bean = schudualContonts.get(i);
						if (position==i) {
							bean.setSelected(true);
						} else {
							bean.setSelected(false);
						}
					}
					schedualPopAdapter.notifyDataSetChanged();

					if (schudualContonts.get(position).getIndex()==MY_CAL) {
						rightview.setVisibility(View.VISIBLE);
						sub_layout.setVisibility(View.GONE);
						setOperaterId("", "");
					} else if (schudualContonts.get(position).getIndex()==SUBORDINATE_CAL) {
						rightview.setVisibility(View.GONE);
						sub_layout.setVisibility(View.VISIBLE);
						loadSubData();
					} else {
						rightview.setVisibility(View.GONE);
						setOperaterId("", "1");
						sub_layout.setVisibility(View.GONE);
					}
					// title is the inherited field that getCalTitle returns.
					title = schudualContonts.get(position).getName();
					titleText.setText(title);
					schedualPop.dismiss();
				}
			});
			
			schedualPop.setOnDismissListener(new WorkCenterPopWindow.onDismissListener() {
				@Override
				public void onDismiss() {
					setWorkCenterTitleRightDrawable(R.drawable.navigationbar_arrow_down);
				}
			});
		}

		// Centres the pop-up under the title: with a 300 px pop-up and a 200 px title, x = -(300 -
		// 200) / 2 = -50.
		int x = -(getResources().getDimensionPixelSize(R.dimen.work_center_top_pop_width)-view.getWidth())/2;
		int y = 0;
		schedualPop.showAsDropDown(view, x, y);
		setWorkCenterTitleRightDrawable(R.drawable.navigationbar_arrow_up);
		return false;
	}
	
	
	
	/**
	 * Queries subordinates only while subList is empty; later calls redisplay the cached rows. The
	 * manager id is operaterId, or the current user's id when it is empty.
	 */
	public void loadSubData() {
		if (subList == null)
			subList = new ArrayList<Map<String, String>>(1);
		if (subList.isEmpty()) {
			sub_loading.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.loading_animation));
			new AsyncTask<Void, Void, ArrayList<Map<String, String>>>() {
				@Override
				protected ArrayList<Map<String, String>> doInBackground(Void... params) {
					ArrayList<Map<String, String>> subList = new ArrayList<Map<String, String>>(1);
					String mangagerId = CalFragment.this.operaterId;
					if (ActivityUtil.isNull(mangagerId)) {
						mangagerId = Constants.contactItem.id;
					}
					subList = SQLTransaction.getInstance().queryHRAllPeopelForWorkCenter("managerID = '"+mangagerId+"'");
					for (int i = 0; i < subList.size();i++) {
						Map<String, String> people = subList.get(i);
						String subNum = SQLTransaction.getInstance().getSubNum(people.get("ID"));
						people.put("subNum", subNum);
					}
					return subList;
				}

				@Override
				protected void onPostExecute(ArrayList<Map<String, String>> result) {
					// Rows are appended to the existing subList, so the adapter and listener built
					// next see them.
					if (result != null && !result.isEmpty()) {
						subList.addAll(result);
					}
					setSubListViewUploadData();
				}
			}.execute();
		} else {
			setSubListViewUploadData();
		}
	}
	
	/**
	 * Each call makes a new adapter and a new swipe listener bound to the current subList,
	 * replacing any filtered view.
	 */
	private void setSubListViewUploadData() {
		sub_search_layout.setVisibility(View.VISIBLE);
		sub_loading.setVisibility(View.GONE);
		sub_loading.setAnimation(null);
		sub_listview.setVisibility(View.VISIBLE);
		subAdatper = new WorkCenterCalListAdapter(activity, this, subList, subList, scopeid);
		subAdatper.setShouldShowChartHint(false);
		sub_listview.setAdapter(subAdatper);
		swipeClickListener = new SwipeClickListener(subList);
		sub_listview.setSwipeListViewListener(swipeClickListener);
	}
	
	/**
	 * First refreshes schedule markers on the current and neighbouring month and week cards and
	 * rebuilds the list from the local table. Then fetches one year either side of today for
	 * selectUser and isShare in the background, and on completion hides the subordinate list and
	 * redraws through reLoadData(false).
	 */
	public void changeSchedule(final String selectUser, final String isShare) {
		if (currMonthView != null) 
			currMonthView.updateHasSchedule();
		CalendarCard priMonthView = (CalendarCard)month_pager.findViewById(curr_month_position-1);
		if (priMonthView!=null) 
			priMonthView.updateHasSchedule();
		
		CalendarCard nextMonthView = (CalendarCard)month_pager.findViewById(curr_month_position+1);
		if (nextMonthView!=null) 
			nextMonthView.updateHasSchedule();
		
		WeekCalendarCard currWeekView = (WeekCalendarCard)week_pager.findViewById(curr_week_positon);
		if(currWeekView != null){
			// updateHasSchedule on the week card returns the row to select in the list.
			listSelectedPosition = currWeekView.updateHasSchedule();
			
			WeekCalendarCard preWeekView = (WeekCalendarCard)week_pager.findViewById(curr_week_positon - 1);
			if(preWeekView != null){
				preWeekView.updateHasSchedule();
			}
			
			WeekCalendarCard priNextView = (WeekCalendarCard)week_pager.findViewById(curr_week_positon + 1);
			if(priNextView != null){
				priNextView.updateHasSchedule();
			}
			getDateCalDate();
			calAdater = null;
			calAdater = new CalAdapter(activity, CalFragment.this, list, scopeid);
			listView.setAdapter(calAdater);
			if  (listSelectedPosition > 0) {
				listView.setSelection(listSelectedPosition);
			}
		}
		
		EMobileTask.doAsync(activity, getString(R.string.prompt), getString(R.string.load_push_shedcual_data), new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				ActivityUtil.updateSchduleDate(activity, scopeid, CalUtil.getPreYearTime(Calendar.getInstance()),
						CalUtil.getNextYearTime(Calendar.getInstance()), selectUser, isShare);

				// The result is unused; the callback below ignores its value.
				return null;
			}
		}, new Callback<Boolean>() {
			@Override
			public void onCallback(Boolean pCallbackValue) {
				sub_layout.setVisibility(View.GONE);
				reLoadData(false);
				scrollToUp();
			}
		}, false);
	}

	
	/**
	 * Nulls become empty strings, and changeSchedule runs only when the id or the share flag
	 * actually changes; picking "my schedule" twice in a row fetches once.
	 */
	private void setOperaterId(String id, String isShare) {
		if (id == null)
			id = "";
		if (isShare == null)
			isShare = "";
		if (!id.equals(operaterId) || !isShare.equals(this.isShare)) {
			operaterId = id;
			this.isShare = isShare;
			changeSchedule(operaterId, this.isShare);
		}
	}
	
	public void setWorkCenterTitleRightDrawable(int drawId) {
		// The icon is only changed while no subordinate is selected; a drawId of -1 removes it.
		if (ActivityUtil.isNull(operaterId)) {
			Drawable img_off2 = null;
			if (drawId != -1) {
				img_off2 = this.getResources().getDrawable(drawId);
				img_off2.setBounds(0,0, img_off2.getMinimumWidth(),img_off2.getMinimumHeight());
			}
			titleText.setCompoundDrawables(null, null, img_off2, null);
		}
	}
	/**
	 * "RefreshCal" only redraws from the local table: reLoadData(false) skips the server and posts
	 * UPDATE_VIEW.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("RefreshCal".equals(intent.getAction())) {
				reLoadData(false);
			}
		}
	};
	
	/**
	 * Runs its body once, guarded by isFirst. The scrollable area is the screen height minus the
	 * status bar, one month row, the work-centre header and the calendar header. With a 600 px
	 * month and countLine 6, one row is 100 px and the upper content is 500 px, so the short list
	 * is height - 500 - handler and the tall list is height - 100 + handler + half the stay view.
	 */
	public void onWindowFocusChanged() {
		if (isFirst) {
			int workCenterHead = getResources().getDimensionPixelSize(R.dimen.work_center_head_hight);
			int month_pagerHigh = getResources().getDimensionPixelSize(
					R.dimen.work_center_cal_month_height);
			int calHeadHight = getResources().getDimensionPixelSize(R.dimen.size_list_image);
			int handlerViewHight = getResources().getDimensionPixelSize(R.dimen.list_item_first_char_padding);
			int theviewstayHight = getResources().getDimensionPixelSize(R.dimen.work_center_stay_view_height);
			
			Rect rect= new Rect();
			activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
			int top = rect.top;
			int height = activity.getWindowManager().getDefaultDisplay().getHeight() - top
			- month_pagerHigh / countLine - workCenterHead-calHeadHight;
			
			// 设置可滑动的内容布局的高度，
			ViewGroup.LayoutParams params = bottom_content.getLayoutParams();
			params.height = height;
			bottom_content.setLayoutParams(params);
			// 上部内容的高度，滑动结束的位置
			int upContentHigh = month_pagerHigh / countLine * (countLine - 1);
			
			// listView is created only here; code that touches it before this has run finds it
			// null.
			listView = (RefreshableCalListView)View.inflate(activity, R.layout.cal_refresh_listview, null);
			listView.setonRefreshListener(onRefreshListener);
			week_pager.setListView(listView);
			// 列表的高度
			shortListViewHigh = height - upContentHigh - handlerViewHight;
			week_pager.setShortListViewHigh(shortListViewHigh);
			hightListViewHigh = height - month_pagerHigh / countLine+handlerViewHight +
			theviewstayHight/2;
			
			ViewGroup.LayoutParams listParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, shortListViewHigh);
			bottom_content.addView(listView, listParams);
			listView.setFadingEdgeLength(0);
			
			// Builds the first week's rows and selects the row of the current weekday.
			getDateCalDate();
			calAdater = new CalAdapter(activity, this, list, scopeid);
			listView.setAdapter(calAdater);
			listView.setSelection(listSelectedPosition);
			
			scrollview.setTouchToChildView(bottom_content);
			scrollview.setOffHigh(workCenterHead+calHeadHight);
			// Moving the pagers is posted as a message so it runs after this layout pass.
			Message msg=new Message();
			msg.what = INIT_PAGER_DATA;
			calHander.sendMessage(msg);
			isFirst = false;
		}
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Called from onViewCreated despite its name; isFirst keeps later calls from adding a
		// second list.
		onWindowFocusChanged();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * 先去数据，在更新列表
	 */
	@SuppressLint("NewApi")
	private void getDateCalDateWithCal(Calendar calendar) {
		// Fills list with the Sunday-to-Saturday week containing the given day, one row per day
		// with that day's schedules. The caller's Calendar is cloned, and the rows are titled
		// without the space used by getDateCalDate.
		if (list != null) {
			list.clear();
		}
		Calendar cal = (Calendar) calendar.clone();
		int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
		listSelectedPosition = dayOfWeek - 1;
		// Steps back to Sunday: a Wednesday (DAY_OF_WEEK 4) moves back 3 days.
		cal.add(Calendar.DATE, -(dayOfWeek - 1));
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);

		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		for (int i = 0; i < 7; i++) {
			
			CalListItem listItem = new CalListItem();
			if (CalUtil.isToday(cal)) {
				listItem.setTitle(getString(R.string.today) + CalUtil.getWeekString(cal , 0));
				listItem.setToday(true);
			} else {
				listItem.setTitle(CalUtil.getNumberStr((cal.get(Calendar.MONTH) + 1))
						+ "-" + CalUtil.getNumberStr((cal.get(Calendar.DATE))) + CalUtil.getWeekString(cal, 0));
			}
			String start_dateTime = format.format(cal.getTime());
			Calendar endOfDay = (Calendar) cal.clone();
			endOfDay.set(Calendar.HOUR, 23);
			endOfDay.set(Calendar.MINUTE, 59);
			endOfDay.set(Calendar.SECOND, 59);
			String end_dateTime = format.format(endOfDay.getTime());
			// A schedule is included when it starts before the day ends and ends after the day
			// starts, so a schedule spanning several days appears on each of them.
			String where = "startdate<=Datetime('" + end_dateTime + "') and enddate>=Datetime('" + start_dateTime + "')";
			// Within a day, schedules come earliest first, and among equal starts the higher
			// urgentlevel comes first.
			String order = "startdate asc ,urgentlevel desc ";
			List<CalInfo> daySchedule = EM_DBHelper.getEMDBHelper().queryCal(
					"SCHEDULEDATA", null, where, null, order);
			if (daySchedule != null && !daySchedule.isEmpty()) {
				listItem.setHasSchedule(true);
				listItem.setInfo(daySchedule);
			} else {
				listItem.setHasSchedule(false);
			}
			list.add(listItem);
			cal.add(Calendar.DATE, 1);
		}
		cal.clear();
	}
	
	/**
	 * Same as getDateCalDateWithCal but for CalManager's current week; the shared Calendar is
	 * cloned so it is not moved to Sunday.
	 */
	@SuppressLint("NewApi")
	private void getDateCalDate() {
		if (list != null) {
			list.clear();
		}
		CalManager manager = CalManager.getInstance();
		Calendar cal = (Calendar) manager.getCalWeek().clone();
		int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
		listSelectedPosition = dayOfWeek - 1;
		cal.add(Calendar.DATE, -(dayOfWeek - 1));
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);

		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		for (int i = 0; i < 7; i++) {
			
			CalListItem listItem = new CalListItem();
			if (CalUtil.isToday(cal)) {
				listItem.setTitle(getString(R.string.today) + CalUtil.getWeekString(cal , 0));
				listItem.setToday(true);
			} else {
				listItem.setTitle(CalUtil.getNumberStr((cal.get(Calendar.MONTH) + 1))
						+ "-" + CalUtil.getNumberStr((cal.get(Calendar.DATE))) + " " +  CalUtil.getWeekString(cal, 0));
			}
			String start_dateTime = format.format(cal.getTime());
			Calendar endOfDay = (Calendar) cal.clone();
			endOfDay.set(Calendar.HOUR_OF_DAY, 23);
			endOfDay.set(Calendar.MINUTE, 59);
			endOfDay.set(Calendar.SECOND, 59);
			String end_dateTime = format.format(endOfDay.getTime());
			String where = "startdate<=Datetime('" + end_dateTime + "') and enddate>=Datetime('" + start_dateTime + "')";
			String order = "startdate asc ,urgentlevel desc ";
			List<CalInfo> daySchedule = EM_DBHelper.getEMDBHelper().queryCal(
					"SCHEDULEDATA", null, where, null, order);
			if (daySchedule != null && !daySchedule.isEmpty()) {
				listItem.setHasSchedule(true);
				listItem.setInfo(daySchedule);
			} else {
				listItem.setHasSchedule(false);
			}
			list.add(listItem);
			cal.add(Calendar.DATE, 1);
		}
		cal.clear();
	}

	/**
	 * Only moves the selection; the rows are assumed to already hold the right week.
	 */
	private void refreshListFromeSelectWeek(int i) {
		if (listView != null && calAdater != null) {
			listView.setSelection(i);
		}
	}
	
	private void refreshListView() {
		if (listView != null && calAdater != null) {
			CalManager manager = CalManager.getInstance();
			listSelectedPosition = manager.getCalWeek().get(Calendar.DAY_OF_WEEK) - 1;
			getDateCalDate();

			calAdater = null;
			calAdater = new CalAdapter(activity, this, list, scopeid);
			listView.setAdapter(calAdater);
			if  (listSelectedPosition > 0) {
				listView.setSelection(listSelectedPosition);
			}
		}
	}
	
	/**
	 * Clears the Calendar it is given, so callers pass a clone.
	 */
	private void refreshListViewWithCal(Calendar cal) {
		if (listView != null && calAdater != null) {
			getDateCalDateWithCal(cal);

			cal.clear();
			calAdater = null;
			calAdater = new CalAdapter(activity, this, list, scopeid);
			listView.setAdapter(calAdater);
		}
	}
	
	/**
	 * Compares the day with the year.month label and moves the month pager at most one page: a
	 * later year or month goes forward, an earlier one back, and a label without exactly one dot
	 * is ignored.
	 */
	private void monthChangeFromeWeek(Calendar cal) {
		if (time != null && cal != null && month_pager != null) {
			String[] split = time.getText().toString().split("\\.");
			if (split.length==2) {
				int cal_year = cal.get(Calendar.YEAR);
				int curr_year = Integer.parseInt(split[0]);
				if (cal_year > curr_year) {
					month_pager.setCurrentItem(curr_month_position + 1);
				} else if (cal_year==curr_year) {
					int cal_month = (cal.get(Calendar.MONTH)+1);
					int curr_month = Integer.parseInt(split[1]);
					if (cal_month > curr_month) {
						month_pager.setCurrentItem(curr_month_position + 1);
					}
					if (cal_month < curr_month) {
						month_pager.setCurrentItem(curr_month_position - 1);
					}
				} else if (cal_year < curr_year) {
					month_pager.setCurrentItem(curr_month_position - 1);
				}
			}
		}
	}

	
	/**
	 * Writes year.month, with the month taken from the 0-based MONTH field plus one and formatted
	 * by getNumberStr.
	 */
	private void upDateTime(Calendar cal) {
		if (time != null && cal != null) {
			String year = cal.get(Calendar.YEAR)+"";
			String month = CalUtil.getNumberStr((cal.get(Calendar.MONTH)+1));
			time.setText(year+"."+month);
		}
	}
	
	/**
	 * Pull-to-refresh fetches from the first day of the month before CalManager's week to the last
	 * day of the month after it. For a week in month 5 that is day 1 of month 4 at 00:00:00
	 * through the last day of month 6 at 23:59:59; Calendar's lenient fields roll month 0 minus 1
	 * into the previous year.
	 */
	private RefreshableCalListView.OnRefreshListener onRefreshListener = new RefreshableCalListView.OnRefreshListener() {
		@Override
		public void onRefresh() { 
			EMobileTask.doAsync(activity, null, null, new Callable<Boolean>() {
				@Override
				public Boolean call() throws Exception {
					SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					CalManager manager = CalManager.getInstance();
					
					Calendar beginCal = (Calendar) manager.getCalWeek().clone();
					beginCal.set(Calendar.MONTH, beginCal.get(Calendar.MONTH) - 1);
					beginCal.set(Calendar.DAY_OF_MONTH, 1);
					beginCal.set(Calendar.HOUR_OF_DAY, 0);
					beginCal.set(Calendar.MINUTE, 0);
					beginCal.set(Calendar.SECOND, 0);
					String monthBeginTime = format.format(beginCal.getTime());
					
					Calendar endCal = (Calendar) manager.getCalWeek().clone();
					endCal.add(Calendar.MONTH, 1);
					// getActualMaximum is read after the month is advanced, so it gives the last
					// day of that following month.
					endCal.set(Calendar.DAY_OF_MONTH, endCal.getActualMaximum(Calendar.DATE));
					endCal.set(Calendar.HOUR_OF_DAY, 23);
					endCal.set(Calendar.MINUTE, 59);
					endCal.set(Calendar.SECOND, 59);
					String monthEndTime = format.format(endCal.getTime());
					
					return CalUtil.listRefreshMonthData(activity, scopeid, monthBeginTime, monthEndTime, operaterId, isShare);
				}
			}, new Callback<Boolean>() {
				@Override
				public void onCallback(Boolean pCallbackValue) {
					listView.onRefreshComplete();
					// Success redraws through UPDATE_VIEW; false shows a reconnecting toast and
					// logs in again, and an exception also logs in again.
					if (pCallbackValue) {
						Message msg = new Message();
						msg.what = UPDATE_VIEW;
						calHander.sendMessage(msg);
						
					} else {
						Toast.makeText(activity, "重连中，请稍候刷新...", Toast.LENGTH_LONG).show();
						reLogin();
					} 
				}
			}, new Callback<Exception>() {
				@Override
				public void onCallback(Exception pCallbackValue) {
					listView.onRefreshComplete();
					reLogin();
				}
			});
		}
	};
	
	/**
	 * With false it only posts a redraw, since the Callable returns true at once. With true it
	 * records TYPE_RELOAD_DATA for reLogin, fetches a year either side of CalManager's week for
	 * the current selection, and replaces every SCHEDULEDATA row with the response.
	 */
	private void reLoadData(final boolean sholudGetDataFromSeriver) {
		if (sholudGetDataFromSeriver) {
			type = TYPE_RELOAD_DATA;
		}
		doAsync(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				try {
					if (sholudGetDataFromSeriver) {
						List<String> ids = CalUtil.hasLocalCal(activity) ? new ArrayList<String>(1) :null;
						// Without a scope there is nothing to request, so it counts as success and
						// the view is just redrawn.
						if (CalFragment.this.scopeid == null || "".equals(CalFragment.this.scopeid))
							return true;
						// A selected person overrides the share flag, and the share flag clears
						// the person, so the request never carries both; these field writes also
						// change later requests.
						if (!"".equals(operaterId)) {
							isShare = "";
						}
						
						if ("1".equals(isShare)) {
							operaterId = "";
						}
						String className = Constants.serverAdd + "?method=getjson&module=4"
								+"&scope="+CalFragment.this.scopeid
								+"&func=list&fromdate="+CalUtil.getPreYearTime(CalManager.getInstance().getCalWeek())
								+"&enddate="+CalUtil.getNextYearTime(CalManager.getInstance().getCalWeek())
								+"&sessionkey="+Constants.sessionKey
								+"&selectUser="+operaterId
								+"&isShare="+isShare;
						// The dates contain a space between date and time, which is encoded here
						// so the URL stays valid.
						className = className.replaceAll(" ", "%20");
						EMobileHttpClient client = EMobileHttpClient.getInstance(activity);
						JSONObject json = client.getAndGetJson(className);
						
						// A missing "data" array throws here. The catch below then returns false,
						// so no redraw is posted and the callback logs in again.
						JSONArray datas = json.getJSONArray("data");
						// Delete and inserts share one transaction: setTransactionSuccessful is
						// reached only after every row is inserted, so a failure part way leaves
						// the previous rows in place.
						EM_DBHelper.getEMDBHelper().getSQLDatabase().beginTransactionNonExclusive();
						try {
						EM_DBHelper.getEMDBHelper().delete("SCHEDULEDATA", null);
						for (int i =0 ;i < datas.length(); i++) {
							JSONObject obj = (JSONObject)datas.get(i);
							Map<String, String> map = new HashMap<String, String>();
							String id = ActivityUtil.getDataFromJson(obj, "id");
							String alarmstart = ActivityUtil.getDataFromJson(obj, "alarmstart");
							if (ids != null)
								ids.add(id);
							map.put("id", id);
							map.put("title", ActivityUtil.getDataFromJson(obj, "title", true));
							map.put("startdate", ActivityUtil.getDataFromJson(obj, "startdate"));
							String enddateValue = ActivityUtil.getDataFromJson(obj, "enddate");
							// A missing end date is replaced by a fixed far-future value, so the
							// schedule matches the day-overlap query for every day from its start.
							if (enddateValue==null || "".equals(enddateValue))
								enddateValue = "2999-12-31 00:00:00";
							map.put("enddate", enddateValue);
							map.put("createdate", ActivityUtil.getDataFromJson(obj, "createdate"));
							map.put("creatorid", ActivityUtil.getDataFromJson(obj, "creatorid"));
							map.put("creator", ActivityUtil.getDataFromJson(obj, "creator"));
							map.put("notes", ActivityUtil.getDataFromJson(obj, "notes", true));
							map.put("urgentlevel", ActivityUtil.getDataFromJson(obj, "urgentlevel"));
							map.put("touser", ActivityUtil.getDataFromJson(obj, "touser"));
							map.put("scheduletype", ActivityUtil.getDataFromJson(obj, "scheduletype"));
							map.put("alarmtype", ActivityUtil.getDataFromJson(obj, "alarmtype"));
							
							map.put("alarmstart", alarmstart);
							map.put("alarmend", ActivityUtil.getDataFromJson(obj, "alarmend"));
							
							map.put("canFinish", ActivityUtil.getDataFromJson(obj, "canFinish"));
							map.put("canEdit", ActivityUtil.getDataFromJson(obj, "canEdit"));
							EM_DBHelper.getEMDBHelper().insert("SCHEDULEDATA", map);
							map.clear();
						}
						EM_DBHelper.getEMDBHelper().getSQLDatabase().setTransactionSuccessful();
						} finally {
						EM_DBHelper.getEMDBHelper().getSQLDatabase().endTransaction();
						}
					}
					return true;
				} catch (Exception e) {
					e.printStackTrace();
				}
				return false;
			}
		}, new Callback<Boolean>() {
			@Override
			public void onCallback(Boolean pCallbackValue) {
				if (pCallbackValue) {
					Message msg = new Message();
					msg.what = UPDATE_VIEW;
					calHander.sendMessage(msg);
				} else {
					reLogin();
				}
			}
		}, new Callback<Exception>() {
			@Override
			public void onCallback(Exception pCallbackValue) {
				reLogin();
			}
		},false,activity.getString(R.string.update_data));
	}
	
	/**
	 * Waits one second in the background, then, unless onDestroy came meanwhile, redraws markers and
	 * the list with a dialog shown. Exceptions are ignored.
	 */
	private void updateView() {
		doAsync(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				try {
					Thread.sleep(1000);
					return true;
				} catch (Exception e) {
					e.printStackTrace();
				}
				return false;
			}
		}, new Callback<Boolean>() {
			@Override
			public void onCallback(Boolean pCallbackValue) {
				// Checked after the one-second wait, since the fragment may have been destroyed
				// during it.
				if (isActivityFinish) {
					return;
				}
				Toast.makeText(activity, getString(R.string.calendar_data_update_success), Toast.LENGTH_LONG).show();
				if (currMonthView != null) 
					currMonthView.updateHasSchedule();
				CalendarCard priMonthView = (CalendarCard)month_pager.findViewById(curr_month_position-1);
				if (priMonthView!=null) 
					priMonthView.updateHasSchedule();
				
				CalendarCard nextMonthView = (CalendarCard)month_pager.findViewById(curr_month_position+1);
				if (nextMonthView!=null) 
					nextMonthView.updateHasSchedule();
				
				WeekCalendarCard currWeekView = (WeekCalendarCard)week_pager.findViewById(curr_week_positon);
				if(currWeekView != null){
					// The current week card's updateHasSchedule returns the row to select; the
					// neighbours only refresh their markers.
					listSelectedPosition = currWeekView.updateHasSchedule();
					
					WeekCalendarCard preWeekView = (WeekCalendarCard)week_pager.findViewById(curr_week_positon - 1);
					if(preWeekView != null){
						preWeekView.updateHasSchedule();
					}
					
					WeekCalendarCard priNextView = (WeekCalendarCard)week_pager.findViewById(curr_week_positon + 1);
					if(priNextView != null){
						priNextView.updateHasSchedule();
					}
					getDateCalDate();
					calAdater = null;
					calAdater = new CalAdapter(activity, CalFragment.this, list, scopeid);
					listView.setAdapter(calAdater);
					if  (listSelectedPosition > 0) {
						listView.setSelection(listSelectedPosition);
					}
				}
			}
		}, new Callback<Exception>() {
			@Override
			public void onCallback(Exception pCallbackValue) {
				
			}
		},true,activity.getString(R.string.update_data));
	}
	
	
	/**
	 * Returns the title set by the scope pop-up.
	 */
	public String getCalTitle() {
		return title;
	}
	@Override
	public String getScopeid() {
		return scopeid;
	}
	
	/**
	 * Changes only the height of the existing layout params; listView must already exist.
	 */
	private void setListViewHigh(int high) {
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = high;
		listView.setLayoutParams(params);
	}
	
	@Override
	public void onDestroy() {
		// The flag is set before unregistering so a pending updateView callback returns early;
		// unregistering a receiver that is not registered throws, which is caught and printed.
		try {
			isActivityFinish = true;
			activity.unregisterReceiver(receiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}
	
	/**
	 * Only stored and returned here.
	 */
	private boolean isOpenNewActivity;
	public boolean isOpenNewActivity() {
		return isOpenNewActivity;
	}

	public void setOpenNewActivity(boolean isOpenNewActivity) {
		this.isOpenNewActivity = isOpenNewActivity;
	}

	@Override
	public boolean equalsTag(String moduleid, String scopeid) {
		if (ActivityUtil.isNull(moduleid)) {
			return false;
		}
		if (moduleid.equals(this.tag)) {
			return true;
		}
		return false;
	}

	@Override
	public View leftMenuId() {
		return leftview;
	}
	
	/**
	 * Maps taps in the subordinate list to a person. Positions are shifted down by one before
	 * indexing datas, so position 1 selects datas[0], and position 0 or any position beyond the
	 * rows is ignored.
	 */
	class SwipeClickListener extends BaseSwipeListViewListener {
		
		private ArrayList<Map<String, String>> datas = new ArrayList<Map<String,String>>(1);
		
		public SwipeClickListener(ArrayList<Map<String, String>> datas) {
			this.datas = datas;
		}

		@Override
		public void onClickFrontView(int position) {
			int reallyPosition = position -1;
			if (reallyPosition>=0&&reallyPosition<datas.size()) {
				Map<String, String> people = datas.get(reallyPosition);
				titleText.setText(people.get("Name")+activity.getString(R.string.s_schedule));
				// Switches to that person's schedules: the title shows their Name, and
				// setOperaterId reloads unless the same person is already selected.
				setOperaterId(people.get("ID"), "");
			}
		}
		
		public void setDatas(ArrayList<Map<String, String>> datas) {
			this.datas = datas;
		}
		
		
	}
	
	/**
	 * Passes no dialog title; showDialog decides whether EMobileTask shows its progress dialog
	 * with the given message.
	 */
	protected <T> void doAsync(Callable<T> pCallable, Callback<T> pCallback, Callback<Exception> pExceptionCallback, boolean showDialog, String message) {
		EMobileTask.doAsync(activity, null, message, pCallable, pCallback, pExceptionCallback, false, showDialog);
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result with requestCode 100 and resultCode 1 reloads: a null data Intent fetches from
		// the server, while a non-null one only redraws from the local table.
		if (requestCode == 100 && resultCode == 1) {
			boolean sholudGetDataFromSeriver = true;
			if (data != null) {
				sholudGetDataFromSeriver = false;
			} 
			reLoadData(sholudGetDataFromSeriver);
		} 
		super.onActivityResult(requestCode, resultCode, data);
		
		// Runs for every result, not only the matched one.
		scrollToUp();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The static flag on WorkCenterPadActivity requests a redraw on resume; it is not reset
		// here.
		if (WorkCenterPadActivity.isCalRefresh) {
			Message msg = new Message();
			msg.what = UPDATE_VIEW;
			calHander.sendMessage(msg);
		}
		scrollToUp();
	}

	
	private Runnable toBottomRunnable = new Runnable() {
		@Override
		public void run() {
			
			// Moves 20 px per tick until the bottom of content_parent is in view, then snaps with
			// fullScroll and sends STOP_SCROLL_DOWN to switch to the tall list. With 10 ms between
			// ticks, 400 px of travel takes 20 ticks.
			scrollview.scrollTo(0, scrollview.getScrollY() + scroll_div);
			// 未滑动到底部则继续滑动
			if (scrollview.getScrollY() + scrollview.getHeight() < content_parent.getMeasuredHeight()) {
				calHander.sendEmptyMessage(BOTTOM_SCROLL);
			} else {
				scrollview.fullScroll(View.FOCUS_DOWN);
				calHander.sendEmptyMessage(STOP_SCROLL_DOWN);
			}
		}
	};
	
	private Runnable toTopRunnable = new Runnable() {
		@Override
		public void run() {
			// Moves up 20 px per tick while the scroll offset is above 0, then snaps to the top
			// and sends STOP_SCROLL_UP for the short list.
			scrollview.scrollTo(0, scrollview.getScrollY() - scroll_div);
			if (scrollview.getScrollY() > 0) {
				calHander.sendEmptyMessage(TOP_SCROLL);
			} else {
				scrollview.fullScroll(View.FOCUS_UP);
				calHander.sendEmptyMessage(STOP_SCROLL_UP);
			}
		}
	};
	
	private void scrollToBottom() {
		// isScroll is set right after posting; the runnable does not run before this method
		// returns, because it runs later on the handler's thread.
		calHander.post(toBottomRunnable);
		isScroll = true;
	}
	
	private void scrollToTop () {
		calHander.post(toTopRunnable);
		isScroll = true;
	}
	
	/**
	 * On finger-up decides which end to animate to, unless an animation is already running. An
	 * upward drag over 30 px goes to the bottom (week view) and a shorter one snaps back to the
	 * top; a downward drag does the reverse. An unchanged y does nothing. Returning false leaves
	 * the scroll view's own touch handling in place.
	 */
	private View.OnTouchListener scrollListener =  new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_UP:
				if (!isScroll && theviewstay != null) {
					if (scrollview.getTouchY() > event.getY()) {
						//向上滑
						if (scrollview.getTouchY() - event.getY() > scroll_min) {
							scrollToBottom();
						} else {
							scrollToTop();
						}
					} else if (event.getY() > scrollview.getTouchY()) {
						//向下滑
						if (event.getY() - scrollview.getTouchY() > scroll_min) {
							scrollToTop();
						} else {
							scrollToBottom();
						}
					}
				}
				break;
			default:
				break;
			}
			return false;
		}
	};


	/**
	 * Re-login with the default flag, used by every fetch failure in this class.
	 */
	public void reLogin() {
		reLogin(true);
	}
	
	public void reLogin(boolean reLogin) {
		// Uses the application's stored credentials; when the user name is empty it falls back to
		// the preference "username", while the password comes from the application in both cases.
		String userName = EMobileApplication.mApplication.getUserName();
		String passWord = EMobileApplication.mApplication.getPassWord();
		if (userName == null || userName.equals("")) {
			userName = EMobileApplication.mPref.getString("username", null);
			passWord = EMobileApplication.mApplication.getPassWord();
		}
		doAsync(asyncReLoginCallable(userName, passWord, reLogin), asyncReLoginCallback(), asyncReLoginExceptionCallback(), false, this.getResources().getString(R.string.login_loading));
	}
	
	/**
	 * Collects client, device and locale details into Constants and fills in the server address if
	 * empty. Then, when the server version is above 4.5, logs in and stores the returned modules
	 * and returns true; otherwise it turns off auto-login, opens LoginActivity and returns false.
	 */
	private Callable<Boolean> asyncReLoginCallable(final String userName, final String passWord, final boolean reLogin) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				String clientVersion = ActivityUtil.getVersionName(activity);
				String deviceid = ActivityUtil.getDeviceId(activity);
				TelephonyManager telephonyManager = (TelephonyManager) activity
						.getSystemService(Context.TELEPHONY_SERVICE);
				String token = telephonyManager.getSimSerialNumber(); // SIM卡序列号
				String clientOs = Build.ID; // clientOs
				String clientOsVer = Build.VERSION.RELEASE; // clientOsVer
				String language = Locale.getDefault().getLanguage(); // language
				String country = Locale.getDefault().getCountry(); // country
				
				Constants.clientVersion = clientVersion;
				Constants.deviceid = deviceid;
				Constants.token = token;
				Constants.clientOs = clientOs;
				Constants.clientOsVer = clientOsVer;
				Constants.language = language;
				Constants.country = country;
				Constants.user = userName;
				Constants.pass = passWord;
				if (Constants.serverAdd == null || Constants.serverAdd.equals("")){
					String serverAdd = EMobileApplication.mPref.getString("serverAdd", null);
					if(serverAdd.indexOf("https://")!=-1){
						 Constants.serverAdd = serverAdd + "/client.do";
					}else{
						if(serverAdd.indexOf("http://")!=-1){
							Constants.serverAdd = serverAdd + "/client.do";
						}else{
							Constants.serverAdd = "http://" + serverAdd + "/client.do";
						}
					}	
				}
				
				EMobileHttpClientData.getConfig(clientVersion, Constants.serverAdd);
				if (new MobileVersion(Constants.serverVersion).compareTo("4.5")>0){
					
					EMobileHttpClient.getInstance(activity);
					WorkCenterActivity.navItems = (List) EMobileHttpClientData.login(getActivity(), userName, passWord, clientVersion, deviceid,
							token, clientOs, clientOsVer, language, country, "", "","",true).get("modules");
					return true;
				} else {
					SharedPreferences.Editor editor = EMobileApplication.mPref.edit();
					editor.putBoolean("autoLogin", false);
					editor.commit();
					Intent mainIntent = new Intent(activity, LoginActivity.class);
					startActivity(mainIntent);
					return false;
				}
			}
		};
	}

	/**
	 * Only a true result continues; false has already opened LoginActivity inside the Callable.
	 */
	private Callback<Boolean> asyncReLoginCallback() {
		return new Callback<Boolean>() {
			@Override
			public void onCallback(Boolean logined) {
				if (logined) {
					reLoginedCallback();
				}
			}
		};
	}

	/**
	 * TYPE_REFRESH only re-attaches the pull-to-refresh listener rather than refreshing again;
	 * TYPE_RELOAD_DATA repeats the server reload.
	 */
	public void reLoginedCallback() {
		if (type.equals(TYPE_REFRESH)) {
			listView.setonRefreshListener(onRefreshListener);
		} else if (type.equals(TYPE_RELOAD_DATA)) {
			reLoadData(true);
		} else if (type.equals(TYPE_UPDATA_VIEW)) {
			updateView();
		}
	}

	private Callback<Exception> asyncReLoginExceptionCallback() {
		return new Callback<Exception>() {
			@Override
			public void onCallback(Exception e) {
				String message = "" + e.getMessage();
				int errorNoIndex = message.indexOf("@");
				if (errorNoIndex > 0) {
					message = message.substring(0, errorNoIndex);
				}
				final int startIndex = message.indexOf(":");
				final int endIndex = message.indexOf("(");
				if (startIndex > 0 && endIndex > 0 && endIndex > startIndex) {
					message = message.substring(startIndex + 1, endIndex);
				}
				if (!(e instanceof IllegalStateException)) {
					final String toastText = message;
					// The callback may run off the main thread, so the toast is posted to the UI
					// thread.
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(activity, toastText, Toast.LENGTH_LONG).show();
						}
					});
				}
				Intent mainIntent = new Intent(activity, LoginActivity.class);
				SharedPreferences.Editor editor = EMobileApplication.mPref.edit();
				editor.putBoolean("hasLogined", false);
				editor.commit();
				startActivity(mainIntent);
				activity.finish();
			}
		};
	}
	
	/**
	 * Asks for confirmation; only the positive button starts synChroCal with the same flag and
	 * message, and cancel does nothing.
	 */
	public void confirSynDialog(final int flag, final String tipTitle) {
		this.flag=flag;
		this.tipTitle=tipTitle;
		AlertDialog.Builder buidler=new AlertDialog.Builder(getActivity());
		buidler.setTitle(getResources().getString(R.string.prompt));
		buidler.setMessage(tipTitle);
		buidler.setPositiveButton(getResources().getString(R.string.sure), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				synChroCal(flag, tipTitle);
			}
		});
		buidler.setNegativeButton(getResources().getString(R.string.cancel), null);
		buidler.create();
		buidler.show();
	}

	/**
	 * Flag 0 copies schedules to the local calendar and flag 1 uploads the local calendar with
	 * scopeid. The shared field records whether a server reload must follow, and the success
	 * callback passes it to RELOAD_DATA, so only an upload triggers a refetch. A caught error
	 * returns false and shows the failure toast.
	 */
	private void synChroCal(final int flag, final String tipTitle){
		Toast.makeText(getActivity(), activity.getString(R.string.start_sync), Toast.LENGTH_SHORT).show();
		doAsync(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				try {
					if(flag == SYNCHRO_TO_LOACAL_FLAG){
						CalUtil.synchronToLocal(getActivity());
						sholudGetDataFromSeriver = false;
					}else if(flag == SYNCHRO_TO_PC_FLAG){
						CalUtil.synchronToEcology(getActivity(),scopeid);
						sholudGetDataFromSeriver = true;
					}					
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
				return true;
			}
		}, new Callback<Boolean>() {
			@Override
			public void onCallback(Boolean pCallbackValue) {
				if (pCallbackValue) {
					Toast.makeText(activity, activity.getString(R.string.synchronized_success), Toast.LENGTH_SHORT).show();
					if(null != calHander){
						Message msg = new Message();
						msg.what = RELOAD_DATA;
						// The Boolean is autoboxed into obj; RELOAD_DATA compares its toString
						// with "true".
						msg.obj = sholudGetDataFromSeriver;
						calHander.sendMessage(msg);
					}
				} else {
					Toast.makeText(activity, activity.getString(R.string.Synchronized_failure), Toast.LENGTH_SHORT).show();
				}
			}
		}, new Callback<Exception>() {
			@Override
			public void onCallback(Exception pCallbackValue) {
				pCallbackValue.printStackTrace();
				Toast.makeText(activity, activity.getString(R.string.Synchronized_failure), Toast.LENGTH_SHORT).show();
			}
		}, false, tipTitle);
	}
	
	@Override
	public void firstNotLoadedDestroy() {
		
	}
}
