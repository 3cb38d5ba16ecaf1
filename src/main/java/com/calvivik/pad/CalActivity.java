/*
 * Shows a schedule calendar as a month pager and a week pager above a seven-day schedule list, all
 * driven from one Handler, calHander, which both pagers receive and which processes scroll,
 * page-change and reload messages. The selected date lives in
 * CalManager.getInstance().getCalWeek(). Each list rebuild reads that week from the local
 * SCHEDULEDATA table, one query per day, and wraps the result in a new CalAdapter. Screen heights
 * and the list view itself are created only on the first onWindowFocusChanged, after initView has
 * wired the pagers. A server reload replaces the table and then posts UPDATE_VIEW, which refreshes
 * the visible cards and the list.
 */
package com.calvivik.pad;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvivik.pad.adapter.CalAdapter;
import com.calvivik.pad.calendarcard.CalManager;
import com.calvivik.pad.calendarcard.CalendarCard;
import com.calvivik.pad.calendarcard.CalendarCardPager;
import com.calvivik.pad.calendarcard.CardGridItem;
import com.calvivik.pad.calendarcard.CheckableLayout;
import com.calvivik.pad.calendarcard.ScrollViewTouchManager;
import com.calvivik.pad.calendarcard.WeekCalendarCard;
import com.calvivik.pad.calendarcard.WeekViewPager;
import com.calvivik.pad.widget.MyScroll;
import com.calvivik.pad.widget.OrderView;
import com.calvivik.pad.widget.RefreshableCalListView;
import com.calvivik.pad.widget.SlideMenu;
import com.calvivik.pad.widget.TopViewPageLinearlayout;
import com.calvivik.view.bean.CalInfo;
import com.calvivik.view.bean.CalListItem;
import com.calvivik.view.http.EMobileHttpClient;
import com.calvivik.view.sqlite.EM_DBHelper;
import com.calvivik.view.task.Callback;
import com.calvivik.view.task.EMobileTask;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.CalUtil;
import com.calvivik.view.util.Constants;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

public class CalActivity extends BaseSlideMenuActivity implements
		View.OnClickListener {
	/**
	 * Flags passed from onClick through confirSynDialog to synChroCal to choose the sync
	 * direction; only SYNCHRO_TO_PC_FLAG triggers a server reload after success.
	 */
	private final int SYNCHRO_TO_LOACAL_FLAG = 0;
	private final int SYNCHRO_TO_PC_FLAG = 1;
	private SlideMenu mSlideMenu;
	private String scopeid = "";
	private String title;
	private TextView title_text;
	private View menu, add, head, top_back, cal_head;
	private TextView time;
	private LinearLayout bottom_content;
	private LinearLayout content_parent;
	private TopViewPageLinearlayout theviewstay;
	private View handler_view;
	private MyScroll scrollview;
	private CalendarCardPager month_pager;
	private WeekViewPager week_pager;

	private CalendarCard currMonthView;
	private WeekCalendarCard currWeekView;

	private ProgressDialog progressDialog;// 进度条
	private OrderView orderView;
	private RefreshableCalListView listView;

	private CalAdapter calAdater;
	/**
	 * Loaded once in initView from CalUtil, and the same list object is handed to both the month
	 * and the week pager.
	 */
	private List<CalInfo> allShedules = new ArrayList<CalInfo>(1);
	/**
	 * Rows of the schedule list; getDateCalDate and getDateCalDateWithCal clear it and refill it
	 * with exactly seven items, Sunday first, before a new CalAdapter is built over it.
	 */
	private List<CalListItem> list = new ArrayList<CalListItem>();

	/**
	 * Rows in a month page; heights are derived from it, e.g. a 600 px month pager gives 600 / 6 =
	 * 100 px per row.
	 */
	public static int countLine = 6;// 月模式时，总共多少行

	/**
	 * Makes the layout and list setup in onWindowFocusChanged run once; it is cleared at the end
	 * of that block.
	 */
	private boolean isFirst = true;
	/**
	 * True while a toBottomRunnable or toTopRunnable chain is running; STOP_SCROLL_UP and
	 * STOP_SCROLL_DOWN reset it, and ACTION_UP snapping is ignored until then.
	 */
	private boolean isScroll = false;
	/**
	 * Both heights are computed in onWindowFocusChanged and applied by setListViewHigh when an
	 * auto-scroll stops.
	 */
	private int shortListViewHigh;// 月模式时，listView的高度
	private int hightListViewHigh;// 周模式时，listView的高度

	/**
	 * Message codes for calHander; both pagers receive the handler, so these codes can also arrive
	 * from their code.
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

	private final int scroll_div = 20;// 一次滚动的速度
	/**
	 * Pixel threshold for ACTION_UP: a drag longer than 30 px snaps in the drag direction, a
	 * shorter one snaps back.
	 */
	private final int scroll_min = 30;// 触发滚动的最小值
	/**
	 * Starts at 2000, the same page INIT_PAGER_DATA moves both pagers to; the week onPageSelected
	 * listener keeps it current.
	 */
	private int curr_week_positon = 2000;// 设置一个默认值
	/**
	 * Index of the shown month page; MONTH_NEXT, monthChangeFromeWeek and updateView use it plus
	 * or minus one for neighbouring months.
	 */
	private int curr_month_position = 0;// 月
	private int month_change_state = 0;

	/**
	 * Row of the selected weekday, DAY_OF_WEEK minus one, so Sunday is 0 and Saturday is 6; it is
	 * used to scroll the list.
	 */
	private int listSelectedPosition = 0;

	private View month_parent;

	/**
	 * Week row of the month card that the list currently shows; CURR_MONTH compares it with the
	 * tapped row to decide between a reselect and a rebuild.
	 */
	private int currHighInMonthView = 0;// 记录CalendarView的当前高度

	/**
	 * Shared singleton whose touch flags are switched here around page changes.
	 */
	private ScrollViewTouchManager scrollViewCanSldingManager = ScrollViewTouchManager
			.getInstance();

	/**
	 * Set by finish(); doAsync and the sync callbacks then use MainActivity.mainActivity as their
	 * context.
	 */
	private boolean isActivityFinish = false;

	/**
	 * Runs on the thread that created the activity. It returns false, so the Handler's own
	 * handleMessage still runs after this callback.
	 */
	private Handler calHander = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == BOTTOM_SCROLL) {// 滚动至底部
				// Each step reposts the runnable after 10 ms; the runnable sends BOTTOM_SCROLL
				// again until the bottom is reached, which forms the loop.
				calHander.postDelayed(toBottomRunnable, 10);
			} else if (msg.what == TOP_SCROLL) {// 滚动至顶部
				calHander.postDelayed(toTopRunnable, 10);
			} else if (msg.what == STOP_SCROLL_UP) {
				// After scrolling up, the list shrinks to the month-mode height; STOP_SCROLL_DOWN
				// below grows it to the week-mode height.
				isScroll = false;
				setListViewHigh(shortListViewHigh);
			} else if (msg.what == STOP_SCROLL_DOWN) {
				isScroll = false;
				setListViewHigh(hightListViewHigh);
			} else if (msg.what == UPDATE_MONTH_FROM_WEEK) {
				// msg.obj is the date picked in the week pager and msg.arg2 is the list row to
				// select.
				if (currMonthView != null && msg.obj != null
						&& msg.obj instanceof Calendar) {
					// Must run before upDateTime, because monthChangeFromeWeek compares the date
					// with the header text that still shows the old month.
					monthChangeFromeWeek((Calendar) msg.obj);

					refreshListFromeSelectWeek(msg.arg2);
					currMonthView.setCheckFromWeek((Calendar) msg.obj);
					upDateTime((Calendar) msg.obj);
				}
			} else if (msg.what == MONTH_NEXT) {
				// msg.obj "true" moves one month forward and "false" moves one month back. The
				// flag stays set while the page changes, so the month onPageSelected listener
				// skips its own list rebuild and this branch rebuilds the list once.
				if (month_pager != null && msg.obj != null) {
					isMonthChangedFromClick = true;
					if ("true".equals(msg.obj.toString())) {
						month_pager.setCurrentItem(curr_month_position + 1);
					} else if ("false".equals(msg.obj.toString())) {
						month_pager.setCurrentItem(curr_month_position - 1);
					}
					if (currMonthView != null) {
						currMonthView.setCheckFromNextMonth(msg.arg2, msg.arg1);
					}

					CalManager manager = CalManager.getInstance();
					// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so a Wednesday (4)
					// selects row 3.
					listSelectedPosition = manager.getCalWeek()
							.get(Calendar.DAY_OF_WEEK) - 1;
					getDateCalDate();
					calAdater = null;
					calAdater = new CalAdapter(CalActivity.this, list, scopeid);
					listView.setAdapter(calAdater);
					// Row 0 is not selected explicitly, so for a Sunday the new adapter's list
					// stays at its initial position.
					if (listSelectedPosition > 0)
						listView.setSelection(listSelectedPosition);

					// Records the row recorded in OrderView.currLine as the week now shown in the
					// list.
					currHighInMonthView = OrderView.currLine;

					isMonthChangedFromClick = false;
					scrollViewCanSldingManager.setCanScrollTouch(true);
				}
			} else if (msg.what == CURR_MONTH) {
				if (listView != null) {
					// msg.arg1 is the row of the tapped cell. If it matches the row already shown,
					// the list only scrolls to the weekday. Otherwise the week changed and the
					// list is rebuilt.
					int cellLine = msg.arg1;

					CalManager manager = CalManager.getInstance();
					listSelectedPosition = manager.getCalWeek().get(
							Calendar.DAY_OF_WEEK) - 1;

					if (cellLine == currHighInMonthView) {
						listView.setSelection(listSelectedPosition);

					} else {
						getDateCalDate();
						calAdater = null;
						calAdater = new CalAdapter(CalActivity.this, list,
								scopeid);
						listView.setAdapter(calAdater);
						if (listSelectedPosition > 0)
							listView.setSelection(listSelectedPosition);
						currHighInMonthView = cellLine;
					}
				}
			} else if (msg.what == REFRESH_LISTVIEW) {
				// 无需处理
			} else if (msg.what == INIT_PAGER_DATA) {
				// Sent from onWindowFocusChanged, so both pagers jump to their page 2000 only
				// after the first layout pass.
				month_pager.setCurrentItem(2000);
				week_pager.setCurrentItem(2000);
			} else if(msg.what == RELOAD_DATA){
                // Only the string "true" triggers a server reload; any other value is ignored.
                if("true".equals(msg.obj.toString())){
                    reLoadData(true);
                }
            }else if(msg.what == UPDATE_VIEW){
				updateView();
			}
			return false;
		}
	});
	private boolean isOpenNewActivity;

	@Override
	public void onContentChanged() {
		super.onContentChanged();
		setSlideRole(R.layout.caldar);
		setSlideRole(R.layout.layout_primary_menu);
		setSlideRole(R.layout.cal_menu_layout);
		
		WindowManager.LayoutParams p = getWindow().getAttributes(); // 获取窗口当前的参数值
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		p.width = dm.widthPixels - FrameActivity.navmenu.getWidth() ; // 宽度为屏幕宽度减去导航菜单宽度
		
		p.gravity=Gravity.RIGHT;
		getWindow().setAttributes(p);
		mSlideMenu = getSlideMenu();
		initView();
		initSlidingMenu();

	}

	/**
	 * Direction 1 and edge sliding configure the side menu. The two sync entries are made visible
	 * and clickable only when CalUtil.hasLocalCal reports a local calendar.
	 */
	private void initSlidingMenu() {

		mSlideMenu.setSlideDirection(1);
		mSlideMenu.setSecondaryShadowWidth(0f);
		mSlideMenu.setEdgeSlideEnable(true);

		// 创建日程
		View create_cal = findViewById(R.id.create_cal);
		create_cal.setOnClickListener(this);
		
		if(CalUtil.hasLocalCal(this)){
			//E-Mobile日程同步至本地
			View to_local=findViewById(R.id.to_local);
			to_local.setVisibility(View.VISIBLE);
			to_local.setOnClickListener(this);
			//本地日程同步至E-Mobile
			View local_to_sevice=findViewById(R.id.local_to_sevice);
			local_to_sevice.setVisibility(View.VISIBLE);
			local_to_sevice.setOnClickListener(this);			
		}

	}

	/**
	 * Reads the "scope" and "title" extras, finds the views and wires both pagers and their page
	 * listeners. listView is not created here; it is inflated later in onWindowFocusChanged.
	 */
	private void initView() {
		isActivityFinish = false;
		// 初始化数据
		Intent intent = getIntent();
		scopeid = intent.getStringExtra("scope");
		title = intent.getStringExtra("title");

		menu = findViewById(R.id.menu);
		menu.setOnClickListener(this);
		top_back = findViewById(R.id.top_back);
		top_back.setOnClickListener(this);

		allShedules = CalUtil.loadAllLocalScheduleDate(this);

		title_text = (TextView) findViewById(R.id.title);
		title_text.setText(title);
		add = findViewById(R.id.add);
		add.setOnClickListener(this);
		head = findViewById(R.id.head);
		cal_head = findViewById(R.id.cal_head);
		time = (TextView) findViewById(R.id.time);
		Calendar cal = Calendar.getInstance();
		upDateTime(cal);
		handler_view = findViewById(R.id.handler_view);
		bottom_content = (LinearLayout) findViewById(R.id.bottom_content);
		content_parent = (LinearLayout) findViewById(R.id.content_parent);
		orderView = (OrderView) findViewById(R.id.refreshview);

		month_pager = (CalendarCardPager) findViewById(R.id.calendarCard1);
		month_parent = findViewById(R.id.month_parent);
		// The handler and schedule list are handed over before init, so the pagers have both when
		// they build their pages.
		month_pager.setCalHander(calHander);
		month_pager.setAllShedules(allShedules);
		month_pager.init();

		month_pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Each page view is found by using its position as a view id.
				curr_month_position = position;
				// 根据position 获取当前显示的view
				View child = month_pager.findViewById(position);
				if (child != null && child instanceof CalendarCard) {
					currMonthView = (CalendarCard) child;
					// While the week overlay is visible, the month pager is in the background, so
					// the first-day check and the list rebuild are skipped.
					if (theviewstay != null
							&& theviewstay.getVisibility() == View.VISIBLE) {
						return;
					} else {
						((CalendarCard) child).setFirstDayChecked(time);

						// OrderView.currLine becomes the row holding today, or 0 when this month
						// has no today.
						if (((CalendarCard) child).isHasToday()) {
							OrderView.currLine = ((CalendarCard) child)
									.getTodayLine();
						} else {
							OrderView.currLine = 0;
						}
						currHighInMonthView = OrderView.currLine;
					}
				}
				// Page changes caused by MONTH_NEXT set isMonthChangedFromClick, and that branch
				// rebuilds the list itself; here the rebuild happens only for swipes.
				if (!isMonthChangedFromClick) {
					CalManager manager = CalManager.getInstance();
					listSelectedPosition = manager.getCalWeek().get(
							Calendar.DAY_OF_WEEK) - 1;

					getDateCalDate();

					calAdater = new CalAdapter(CalActivity.this, list, scopeid);
					listView.setAdapter(calAdater);
					if (listSelectedPosition > 0)
						listView.setSelection(listSelectedPosition);
					currHighInMonthView = OrderView.currLine;
				}

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}

		});

		// 周半透明viewpage
		theviewstay = (TopViewPageLinearlayout) findViewById(R.id.theviewstay3);

		scrollview = (MyScroll) findViewById(R.id.scrollview);
		week_pager = (WeekViewPager) findViewById(R.id.week_pager);

		week_pager.setCalHander(calHander);
		week_pager.setAllShedules(allShedules);
		week_pager.init();
		
		week_pager.setScrollView(scrollview);

		week_pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				
				// Week-pager touch is disabled on each page change; the thread started below turns
				// it back on after 1000 ms.
				scrollViewCanSldingManager.setCanWeekPagerTouch(false);
				
				curr_week_positon = position;
				// 根据position 获取当前显示的view
				View child = week_pager.findViewById(position);

				if (child != null && child instanceof WeekCalendarCard) {
					WeekCalendarCard card = (WeekCalendarCard) child;
					currWeekView = card;
					currWeekView.pageChangedChecked();
					CheckableLayout cell = card.getCurrCheckedCell();
					Calendar cal;
					// The checked cell's CardGridItem tag carries its date; when it exists, the
					// month pager follows the week across a month boundary and the header is
					// updated.
					if (cell != null && cell.getTag() != null
							&& cell.getTag() instanceof CardGridItem) {
						cal = (Calendar) ((CardGridItem) cell.getTag())
								.getDate();
						monthChangeFromeWeek((Calendar) cal);
						upDateTime((Calendar) cal);
					}

					card.setFirstDayChecked();

					// In week mode the month card mirrors the selection and the list is rebuilt
					// for that week. A clone is passed because refreshListViewWithCal clears its
					// argument.
					if (theviewstay != null
							&& theviewstay.getVisibility() == View.VISIBLE) {
						if (cell != null && cell.getTag() != null
								&& cell.getTag() instanceof CardGridItem) {
							cal = (Calendar) ((CardGridItem) cell.getTag())
									.getDate();
							currMonthView.setCheckFromWeek((Calendar) cal);
							refreshListViewWithCal((Calendar) cal.clone());
							currHighInMonthView=OrderView.currLine;
						}
					}

					card.getMonthNotChanged();
				}

				try {
					// The sleep runs off the main thread so the UI keeps responding during the
					// 1000 ms lockout.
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

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}

		});

		// Both the overlay and CalManager need the week pager so that they can work with it later.
		theviewstay.setWeekPager(week_pager);
		CalManager.getInstance().setWeekViewPager(week_pager);
		scrollview.setOnTouchListener(scrollListener);

		// OrderView shows or hides the week overlay and the month pager through these callbacks as
		// the scroll view moves.
		orderView.setStayView(month_parent, scrollview,
				new OrderView.StayViewListener() {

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

	/**
	 * Only moves the list to a row and reloads no data; it does nothing until the list and adapter
	 * exist.
	 */
	private void refreshListFromeSelectWeek(int postion) {
		if (listView != null && calAdater != null) {
			listView.setSelection(postion);
		}
	}

	/**
	 * Rebuilds the list for the CalManager week and scrolls to its weekday, as the handler
	 * branches do.
	 */
	private void refreshListView() {
		if (listView != null && calAdater != null) {
			CalManager manager = CalManager.getInstance();
			listSelectedPosition = manager.getCalWeek()
					.get(Calendar.DAY_OF_WEEK) - 1;

			getDateCalDate();
			calAdater = null;
			calAdater = new CalAdapter(CalActivity.this, list, scopeid);
			listView.setAdapter(calAdater);
			if (listSelectedPosition > 0)
				listView.setSelection(listSelectedPosition);
		}
	}

	/**
	 * Clears the Calendar it is given after use, so callers must pass a copy.
	 */
	private void refreshListViewWithCal(Calendar cal) {
		if (listView != null && calAdater != null) {
			getDateCalDateWithCal(cal);
			cal.clear();
			calAdater = null;
			calAdater = new CalAdapter(CalActivity.this, list, scopeid);
			listView.setAdapter(calAdater);
		}
	}

	/**
	 * Parses the "year.month" header written by upDateTime and moves the month pager by one page
	 * toward the given date. For example, header "Y.12" and a date in month 1 of year Y+1 give a
	 * greater year, so the pager moves +1. A header that does not split into two parts leaves the
	 * pager unchanged.
	 */
	private void monthChangeFromeWeek(Calendar cal) {
		if (time != null && cal != null && month_pager != null) {
			String[] str = time.getText().toString().split("\\.");
			if (str.length == 2) {
				int cal_year = cal.get(Calendar.YEAR);
				int curr_year = Integer.parseInt(str[0]);
				if (cal_year > curr_year) {
					month_pager.setCurrentItem(curr_month_position + 1);
				} else if (cal_year == curr_year) {
					int cal_month = cal.get(Calendar.MONTH) + 1;
					int curr_month = Integer.parseInt(str[1]);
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
	 * Writes the header without zero padding, e.g. Calendar month index 2 becomes "Y.3";
	 * monthChangeFromeWeek parses this format back.
	 */
	private void upDateTime(Calendar cal) {
		if (time != null && cal != null) {
			String year = cal.get(Calendar.YEAR) + "";
			String month = (cal.get(Calendar.MONTH) + 1) + "";
			time.setText(year + "." + month);
		}
	}

	/**
	 * View heights are only measured once the window has focus, so the list is sized and created
	 * here, guarded by isFirst. Example: display 800, status top 25, month pager 600 (row 100),
	 * head 50, cal_head 40 give height 800 - 25 - 100 - 50 - 40 = 585. upContentHigh = 100 * 5 =
	 * 500.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (isFirst) {
			Rect rect = new Rect();
			View view = getWindow().getDecorView(); // 获取当前屏幕
			view.getWindowVisibleDisplayFrame(rect); // 获取程序显示区域
			
			int top = rect.top;
			
			int height = getWindowManager().getDefaultDisplay().getHeight() - top;

			
			height = height - month_pager.getHeight() / countLine
					- head.getHeight() - cal_head.getHeight();

			ViewGroup.LayoutParams params = bottom_content.getLayoutParams();
			params.height = height;
			bottom_content.setLayoutParams(params);

			// 月模式时，根据屏幕自动适配listView的高度
			int upContentHigh = (month_pager.getHeight() / countLine)
					* (countLine - 1);
			
			
			listView = (RefreshableCalListView) View.inflate(this,
					R.layout.cal_refresh_listview, null);
			// Pull-to-refresh runs in the background. The range runs from 00:00:00 on the first
			// day of the month before the selected week to 23:59:59 on the last day of the month
			// after it. For example, a week in month 5 refreshes month 4 through month 6.
			listView.setonRefreshListener(new RefreshableCalListView.OnRefreshListener() {
				@Override
				public void onRefresh() {
					EMobileTask.doAsync(CalActivity.this, null, null, new Callable<Boolean>() {
						public Boolean call() throws Exception {
							SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							CalManager manager=CalManager.getInstance();
							Calendar monthCal= (Calendar) manager.getCalWeek().clone();
							monthCal.set(Calendar.MONTH, monthCal.get(Calendar.MONTH) - 1);
							monthCal.set(Calendar.DATE, 1);
							monthCal.set(Calendar.HOUR_OF_DAY, 0);
							monthCal.set(Calendar.MINUTE, 0);
							monthCal.set(Calendar.SECOND, 0);
							String monthBeginTime=dateFormat.format(monthCal.getTime());
							
							
							Calendar monthCal2= (Calendar) manager.getCalWeek().clone();
							monthCal2.add(Calendar.MONTH, 1);
							monthCal2.set(Calendar.DATE, monthCal2.getActualMaximum(Calendar.DATE));
							monthCal2.set(Calendar.HOUR_OF_DAY, 23);
							monthCal2.set(Calendar.MINUTE, 59);
							monthCal2.set(Calendar.SECOND, 59);
							String monthEndTime=dateFormat.format(monthCal2.getTime());
							return CalUtil.listRefreshMonthData(scopeid, monthBeginTime, monthEndTime);
						}
					}, new Callback<Boolean>() {

						@Override
						public void onCallback(Boolean pCallbackValue) {
							// The refresh indicator is closed on both success and exception; only
							// a true result posts UPDATE_VIEW.
							listView.onRefreshComplete();
							if (pCallbackValue) {
								Message msg = new Message();
								msg.what = UPDATE_VIEW;
								calHander.sendMessage(msg);
							} 
						}

					}, new Callback<Exception>() {
						public void onCallback(Exception pCallbackValue) {
							listView.onRefreshComplete();
						}
					});
				}
			});

			week_pager.setListView(listView);

			// With handler_view at 20 px and the example above, the month-mode list is 585 - 500 -
			// 20 = 65 px. With a 80 px overlay, the week-mode list is 585 - 100 + 20 + 40 = 545
			// px.
			shortListViewHigh = height - upContentHigh - handler_view
					.getHeight();
			week_pager.setShortListViewHigh(shortListViewHigh);
			hightListViewHigh = height - month_pager.getHeight() / countLine
					+ handler_view.getHeight() + theviewstay.getHeight() / 2;
			// The list starts at the short height, which is month mode.
			ViewGroup.LayoutParams listParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					shortListViewHigh);
			bottom_content.addView(listView, listParams);

			listView.setFadingEdgeLength(0);
			// 获取日历数据

			getDateCalDate();
			calAdater = new CalAdapter(this, list, scopeid);
			listView.setAdapter(calAdater);
			listView.setSelection(listSelectedPosition);
			scrollview.setTouchToChildView(bottom_content);
			scrollview.setOffHigh(head.getHeight() + cal_head.getHeight());
			
			// Posted rather than done inline, so the pager jump is processed on a later pass of
			// the message loop after this callback returns.
			Message msg = new Message();
			msg.what = INIT_PAGER_DATA;
			calHander.sendMessage(msg);
			
			isFirst = false;
		}
	}

	/**
	 * Fills list with the seven days, Sunday to Saturday, of the week containing cal. A Wednesday
	 * (DAY_OF_WEEK 4) steps back 3 days and sets listSelectedPosition to 3. Each day queries
	 * SCHEDULEDATA for rows whose start is not after the day's end and whose end is not before its
	 * start, so an event spanning days appears on each of them. The rows are ordered by start time
	 * and then by descending urgent level.
	 */
	@SuppressLint("NewApi")
	private void getDateCalDateWithCal(Calendar cal) {

		if (list != null) {
			list.clear();
		}
		Calendar tempCal = (Calendar) cal.clone();
		int dayOfWeek = tempCal.get(Calendar.DAY_OF_WEEK);
		listSelectedPosition = dayOfWeek - 1;
		// 计算周日是多少号
		tempCal.add(Calendar.DATE, -(dayOfWeek - 1));
		tempCal.set(Calendar.HOUR_OF_DAY, 0);
		tempCal.set(Calendar.MINUTE, 0);
		tempCal.set(Calendar.SECOND, 0);

		SimpleDateFormat format = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		for (int i = 0; i < 7; i++) {
			CalListItem listItem = new CalListItem();

			if (CalUtil.isToday(tempCal)) {
				// Today's row gets the "today" title and flag; other rows show month, day and
				// weekday.
				listItem.setTitle("今天  星期" + CalUtil.getWeekString(tempCal));
				listItem.setToday(true);
			} else {
				listItem.setTitle((tempCal.get(Calendar.MONTH) + 1) + "月"
						+ tempCal.get(Calendar.DATE) + "日星期"
						+ CalUtil.getWeekString(tempCal));
			}

			String start_dateTime = format.format(tempCal.getTime());

			Calendar temp = (Calendar) tempCal.clone();

			temp.set(Calendar.HOUR, 23);
			temp.set(Calendar.MINUTE, 59);
			temp.set(Calendar.SECOND, 59);
			String end_dateTime = format.format(temp.getTime());

			String where = "startdate<=Datetime('"
					+ end_dateTime + "') and enddate>=Datetime('"
					+ start_dateTime + "')";
			String order = "startdate asc " + "," + "urgentlevel desc ";
			List<CalInfo> daySchedule = EM_DBHelper.getEMDBHelper()
					.queryCal("SCHEDULEDATA", null, where, null,
							order);

			if (daySchedule != null && !daySchedule.isEmpty()) {
				listItem.setHasSchedule(true);
				listItem.setInfo(daySchedule);
			} else {
				listItem.setHasSchedule(false);
			}

			list.add(listItem);
			tempCal.add(Calendar.DATE, 1);
		}

		// Clears only the local clone; the caller's Calendar was cloned at entry.
		tempCal.clear();
	}

	@SuppressLint("NewApi")
	private void getDateCalDate() {
		if (list != null) {
			list.clear();
		}
		CalManager manager = CalManager.getInstance();
		Calendar cal = (Calendar) manager.getCalWeek().clone();
		int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
		listSelectedPosition = dayOfWeek - 1;
		// 计算周日是多少号
		cal.add(Calendar.DATE, -(dayOfWeek - 1));
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);

		SimpleDateFormat format = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");

		for (int i = 0; i < 7; i++) {
			CalListItem listItem = new CalListItem();

			if (CalUtil.isToday(cal)) {
				listItem.setTitle("今天  星期" + CalUtil.getWeekString(cal));
				listItem.setToday(true);
			} else {
				listItem.setTitle((cal.get(Calendar.MONTH) + 1) + "月"
						+ cal.get(Calendar.DATE) + "日星期"
						+ CalUtil.getWeekString(cal));
			}

			String start_dateTime = format.format(cal.getTime());

			Calendar temp = (Calendar) cal.clone();

			temp.set(Calendar.HOUR_OF_DAY, 23);
			temp.set(Calendar.MINUTE, 59);
			temp.set(Calendar.SECOND, 59);
			String end_dateTime = format.format(temp.getTime());

			String where = "startdate<=Datetime('"
					+ end_dateTime + "') and enddate>=Datetime('"
					+ start_dateTime + "')";
			List<CalInfo> daySchedule = EM_DBHelper.getEMDBHelper()
					.queryCal("SCHEDULEDATA", null, where, null,
							"startdate asc " + "," + "urgentlevel desc ");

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
	 * Delegates to EMobileTask with this activity as context, or with MainActivity.mainActivity
	 * once finish() has run, so late tasks still get a live context.
	 */
	protected <T> void doAsync(Callable<T> pCallable, Callback<T> pCallback,
			Callback<Exception> pExceptionCallback, boolean showDialog, String message) {
		Context context = this;
		// 界面已关闭时改用主界面作为上下文
		if (context == null || isActivityFinish) {
			context = MainActivity.mainActivity;
		}
		EMobileTask.doAsync(context, null, message, pCallable, pCallback, pExceptionCallback, false, showDialog);
	}

	/**
	 * Scrolls 20 px per step and loops through BOTTOM_SCROLL until the view's bottom reaches
	 * content_parent's measured height. It then snaps fully down and sends STOP_SCROLL_DOWN, which
	 * restores the week-mode list height. For example, 400 px of travel takes 20 steps.
	 */
	private Runnable toBottomRunnable = new Runnable() {
		public void run() {
			scrollview.scrollTo(0, scrollview.getScrollY() + 20);
			if (scrollview.getScrollY() + scrollview.getHeight() < content_parent
					.getMeasuredHeight()) {
				calHander.sendEmptyMessage(BOTTOM_SCROLL);
				return;
			} else {
				scrollview.fullScroll(View.FOCUS_DOWN);
				calHander.sendEmptyMessage(STOP_SCROLL_DOWN);
				return;
			}
		}
	};

	/**
	 * Mirrors toBottomRunnable upward until the scroll Y reaches 0, then snaps to the top and
	 * sends STOP_SCROLL_UP.
	 */
	private Runnable toTopRunnable = new Runnable() {
		public void run() {
			scrollview.scrollTo(0, scrollview.getScrollY() - 20);
			if (scrollview.getScrollY() > 0) {
				calHander.sendEmptyMessage(TOP_SCROLL);
				return;
			} else {
				scrollview.fullScroll(View.FOCUS_UP);
				calHander.sendEmptyMessage(STOP_SCROLL_UP);
				return;
			}
		}
	};

	/**
	 * On ACTION_UP, compares the touch-down Y stored by the scroll view with the release Y. For
	 * example, down 300 and up 250 is a 50 px upward drag over 30, so the view goes to the bottom;
	 * an upward drag of 20 px falls back to the top. Equal Y values leave the view as it is.
	 * Returning false lets the scroll view still handle the event.
	 */
	private View.OnTouchListener scrollListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				break;
			case MotionEvent.ACTION_MOVE:
				break;
			case MotionEvent.ACTION_UP:
				// 抬起时根据滑动距离决定滚动到顶部或底部
				if (!isScroll && theviewstay != null) {
					// 滑动距离
					float top = 0f;
					if (scrollview.getTouchY() > event.getY()) {
						top = scrollview.getTouchY() - event.getY();
						// 大于界值30-->跳转
						if (top > scroll_min) {
							scrollToBottom();
						} else {
							scrollToTop();
						}
					} else if (event.getY() > scrollview.getTouchY()) {
						top = event.getY() - scrollview.getTouchY();
						if (top > scroll_min) {
							scrollToTop();
						} else {
							scrollToBottom();
						}
					}

				}
				break;

			case R.id.open:
				mSlideMenu.open(true, true);
				break;

			case R.id.close:
				mSlideMenu.close(true);
				break;
			}
			return false;
		}
	};

	/**
	 * Needs listView's layout params, which exist only after it is added to bottom_content in
	 * onWindowFocusChanged.
	 */
	private void setListViewHigh(int high) {
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = high;
		listView.setLayoutParams(params);
	}

	public String getCalTitle() {
		return this.title;
	}

	/**
	 * 获取scopeId
	 */
	public String getScopeid() {
		return scopeid;
	}

	private boolean isMonthChangedFromClick = false;

	/**
	 * create_cal starts AddCalActivity with request code 100, which onActivityResult watches for.
	 * The sync entries ask for confirmation first.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.create_cal:
			mSlideMenu.close(true);
			Intent calAdd = new Intent(this, AddCalActivity.class);
			calAdd.putExtra("isAdd", true);
			calAdd.putExtra("title", "新建日程");
			calAdd.putExtra("scopeid", scopeid);

			startActivityForResult(calAdd, 100);
			break;
		case R.id.to_local:
			mSlideMenu.close(true);
			confirSynDialog(SYNCHRO_TO_LOACAL_FLAG,"同步E-Mobile日程 到您手机？");
			break;
		case R.id.local_to_sevice:
			mSlideMenu.close(true);
			confirSynDialog(SYNCHRO_TO_PC_FLAG,"同步您手机日程到E-Mobile？");
			break;
		case R.id.top_back:
			finish();
			break;
		case R.id.menu:
			if (mSlideMenu.isOpen()) {
				mSlideMenu.close(true);
			} else
				mSlideMenu.open(true, true);
			break;

		default:
			break;
		}
	}

    /**
     * Only the positive button starts synChroCal; the negative button just dismisses the dialog.
     */
    private void confirSynDialog(final int flag, final String tipTitle) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.prompt));
        builder.setMessage(tipTitle);
        builder.setPositiveButton(getResources().getString(R.string.sure), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
               synChroCal(flag,tipTitle);
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel), null);
        builder.create();
        builder.show();
    }

    /**同步日历数据**/
	private void synChroCal(final int flag,String tipTitle) {
		Toast.makeText(this, "开始同步", 2000).show();
		doAsync(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				boolean result = false;
				try {
					if (flag == SYNCHRO_TO_LOACAL_FLAG) {// 同步到本地
						CalUtil.synchronToLocal(isActivityFinish?MainActivity.mainActivity:CalActivity.this);
					} else if (flag == SYNCHRO_TO_PC_FLAG) {// 同步到服务器
						CalUtil.synchronToEcology(isActivityFinish?MainActivity.mainActivity:CalActivity.this,scopeid);
					}
					result = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
				return result;
			}
		}, new Callback<Boolean>() {
			@Override
			public void onCallback(Boolean pCallbackValue) {
				if (pCallbackValue) {
					Toast.makeText(isActivityFinish?MainActivity.mainActivity:CalActivity.this, "同步成功", 2000).show();
                    if (flag == SYNCHRO_TO_PC_FLAG){
                        reLoadData(true);
                    }
				} else {
					Toast.makeText(isActivityFinish?MainActivity.mainActivity:CalActivity.this, "同步失败", 2000).show();
				}
			}
		}, new Callback<Exception>() {
			@Override
			public void onCallback(Exception pCallbackValue) {
                pCallbackValue.printStackTrace();
				Toast.makeText(isActivityFinish?MainActivity.mainActivity:CalActivity.this, "同步失败", 2000).show();
			}
		}, false,tipTitle);
	}

	/**
	 * 是否打开了详情界面
	 * @return
	 */
	public boolean isOpenNewActivity() {
		return isOpenNewActivity;
	}

	/**
	 * 记录打开的详情页面
	 * @param isOpenNewActivity
	 */
	public void setOpenNewActivity(boolean isOpenNewActivity) {
		this.isOpenNewActivity = isOpenNewActivity;
	}

    /**
     * Request 100 with result code 1 triggers a reload: with no returned Intent, the data is
     * fetched from the server; with one, the fetch is skipped and only the view is refreshed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 100){
            if(resultCode == 1){
                boolean sholudGetDataFromSeriver = true;
                if(data != null) {
                    sholudGetDataFromSeriver = false;
                }
                reLoadData(sholudGetDataFromSeriver);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * With false, the task returns true at once and only UPDATE_VIEW runs. Otherwise it fetches
     * JSON for the scope over a range from CalUtil.getPreYearTime to CalUtil.getNextYearTime, with
     * spaces encoded as %20. An empty or null scopeid skips the fetch and still reports success.
     */
    private void reLoadData(final boolean sholudGetDataFromSeriver){
		doAsync(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                if(!sholudGetDataFromSeriver){
                    return true;
                }
                try {
                    List<String> ids = null;
                    if(CalUtil.hasLocalCal(getBaseContext())){
                        ids = new ArrayList<String>(1);
                    }

                    if (scopeid != null && !"".equals(scopeid)) {
                        Calendar weekCalendar = CalManager.getInstance().getCalWeek();
                        String dataUrl = (Constants.serverAdd
                                + "?method=getjson&module=4&scope="
                                + scopeid + "&func=list&fromdate="
                                + CalUtil.getPreYearTime(weekCalendar) + "&enddate="
                                + CalUtil.getNextYearTime(weekCalendar) + "&sessionkey="
                                + Constants.sessionKey).replaceAll(" ", "%20");
                        EMobileHttpClient client = EMobileHttpClient.getInstance(MainActivity.mainActivity);
                        JSONObject jsonObj = client.getAndGetJson(dataUrl);
                        JSONArray datas = jsonObj.getJSONArray("data");
                        // Delete and inserts share one transaction: if any step throws,
                        // endTransaction runs without success, the old rows remain, and the task
                        // returns false with the failure toast.
                        EM_DBHelper.getSQLDatabase().beginTransaction();
                        try {
                        EM_DBHelper.getEMDBHelper().delete("SCHEDULEDATA",null);
                        for(int i = 0;i < datas.length(); i++){
                            JSONObject obj = (JSONObject) datas.get(i);
                            Map<String,String> map = new HashMap<String, String>();
                            String id = ActivityUtil.getDataFromJson(obj,"id");
                            String alarmstart = ActivityUtil.getDataFromJson(obj,"alarmstart");
                            if(ids != null)ids.add(id);
                            map.put("id", id);
                            map.put("title", ActivityUtil.getDataFromJson(obj,"title",true));
                            map.put("startdate", ActivityUtil.getDataFromJson(obj, "startdate"));
                            map.put("enddate", ActivityUtil.getDataFromJson(obj, "enddate"));
                            map.put("createdate", ActivityUtil.getDataFromJson(obj, "createdate"));
                            map.put("creatorid", ActivityUtil.getDataFromJson(obj, "creatorid"));
                            map.put("creator", ActivityUtil.getDataFromJson(obj, "creator"));
                            map.put("notes", ActivityUtil.getDataFromJson(obj, "notes",true));
                            map.put("urgentlevel", ActivityUtil.getDataFromJson(obj, "urgentlevel"));
                            map.put("touser", ActivityUtil.getDataFromJson(obj, "touser"));
                            map.put("scheduletype",ActivityUtil.getDataFromJson(obj,"scheduletype"));
                            map.put("alarmtype", ActivityUtil.getDataFromJson(obj, "alarmtype"));
                            map.put("alarmstart", alarmstart);
                            map.put("alarmend", ActivityUtil.getDataFromJson(obj, "alarmend"));
                            map.put("canFinish",ActivityUtil.getDataFromJson(obj,"canFinish"));
                            map.put("canEdit",ActivityUtil.getDataFromJson(obj,"canEdit"));
                            EM_DBHelper.getEMDBHelper().insert("SCHEDULEDATA", map);
                            map.clear();
                        }
                        EM_DBHelper.getSQLDatabase().setTransactionSuccessful();
                        } finally {
                            EM_DBHelper.getSQLDatabase().endTransaction();
                        }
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
                    Message msg = new Message();
                    msg.what = UPDATE_VIEW;
                    calHander.sendMessage(msg);
                } else {
                    Toast.makeText(CalActivity.this, "日历数据更新失败", 1).show();
                }
            }
        }, new Callback<Exception>() {
            @Override
            public void onCallback(Exception pCallbackValue) {
            }
        },false,"更新日程数据");
	}

    /**
     * 更新视图
     */
    private void updateView(){
        // Skipped once finish() has run. The one-second background wait shows a dialog before the
        // refresh.
        if(!isActivityFinish){
            doAsync(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    try{
                        Thread.sleep(1000);
                    }catch (Exception e){
                        e.printStackTrace();
                        return false;
                    }
                    return true;
                }
            },new Callback<Boolean>() {
                @Override
                public void onCallback(Boolean pCallbackValue) {
					Toast.makeText(CalActivity.this, "日历数据更新成功", Toast.LENGTH_LONG).show();
                    // Schedule markers are refreshed on the current month card and its neighbours;
                    // pages not found by id are skipped.
                    if(currMonthView != null)currMonthView.updateHasSchedule();
                    CalendarCard priMonthView = (CalendarCard) month_pager.findViewById(curr_month_position - 1);
                    if(priMonthView != null)priMonthView.updateHasSchedule();
                    CalendarCard nextMonthView = (CalendarCard) month_pager.findViewById(curr_month_position + 1);
					if (nextMonthView != null)nextMonthView.updateHasSchedule();
					WeekCalendarCard currWeekView = (WeekCalendarCard) week_pager.findViewById(curr_week_positon);
					
					// The list is rebuilt only when the current week card is found; its
					// updateHasSchedule result becomes the row to select.
					if(currWeekView != null){
						
						listSelectedPosition = currWeekView.updateHasSchedule();
						
						WeekCalendarCard preWeekView = (WeekCalendarCard) week_pager.findViewById(curr_week_positon - 1);
						if(preWeekView != null)preWeekView.updateHasSchedule();
						WeekCalendarCard priNextView = (WeekCalendarCard) week_pager.findViewById(curr_week_positon + 1);
						if(priNextView != null)priNextView.updateHasSchedule();
						
						getDateCalDate();
	                    calAdater = null;
	                    calAdater = new CalAdapter(CalActivity.this, list, scopeid);
	                    listView.setAdapter(calAdater);
	                    if (listSelectedPosition > 0)
	                        listView.setSelection(listSelectedPosition);
					}
				}
            },new Callback<Exception>() {
                @Override
                public void onCallback(Exception pCallbackValue) {
                }
            },true,"更新视图");
        }
    }

    @Override
	public void onBackPressed() {
		finish();
	}

	/**
	 * The flag is set before super.finish so async callbacks that finish later switch to
	 * MainActivity.mainActivity.
	 */
	@Override
	public void finish() {
		isActivityFinish = true;
		super.finish();
	}

	/**
	 * Sets isScroll so that touch releases are ignored until the posted scroll chain sends its
	 * STOP message.
	 */
	private void scrollToBottom() {
		calHander.post(toBottomRunnable);
		isScroll = true;
	}

	private void scrollToTop() {
		calHander.post(toTopRunnable);
		isScroll = true;
	}
}
