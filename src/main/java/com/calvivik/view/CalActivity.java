/*
 * Shows a month calendar pager and a week calendar pager above a list of seven day rows for the
 * selected week, with each row's schedules read from the local SQLite table SCHEDULEDATA. Pagers,
 * the side-menu fragment and the scroll runnables all report through the one Handler, calHander,
 * which applies view changes on the main thread. The shared week date comes from the CalManager
 * singleton, and the list is rebuilt from it by getDateCalDate. Layout heights and the list view
 * itself are created once, in the first onWindowFocusChanged, so listView is null before that.
 * Reloading replaces the local table with server JSON inside a transaction, then UPDATE_VIEW
 * redraws schedule marks and the list.
 */
package com.calvivik.view;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.R;
import com.calvivik.view.adapter.CalAdapter;
import com.calvivik.view.bean.CalInfo;
import com.calvivik.view.bean.CalListItem;
import com.calvivik.view.bean.ScreenInfo;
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
import com.calvivik.view.slidemenu.SlidingMenu;
import com.calvivik.view.slidemenu.app.SlidingFragmentActivity;
import com.calvivik.view.sqlite.EM_DBHelper;
import com.calvivik.view.task.EMobileTask;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.CalUtil;
import com.calvivik.view.util.Constants;
import com.calvivik.view.widget.MyScroll;
import com.calvivik.view.widget.OrderView;
import com.calvivik.view.widget.RefreshableCalListView;
import com.calvivik.view.widget.TopViewPageLinearlayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A sliding-menu activity that also handles clicks on its own top-bar buttons: the menu, back and
 * add views.
 */
public class CalActivity extends SlidingFragmentActivity implements View.OnClickListener {
	private static final String TYPE_REFRESH = "TYPE_REFRESH";//上拉刷新日程数据
	private static final String TYPE_RELOAD_DATA = "TYPE_RELOAD_DATA";//重新请求服务器加载日程数据
	private static final String TYPE_UPDATA_VIEW = "TYPE_UPDATA_VIEW";//编辑过数据 需要更新显示的数据(进入编辑页面初始化时使用)
	
	private String type = TYPE_REFRESH; //当前用户操作动作 用于获取数据后传递依据
	
	/**
	 * Number of rows a month card is split into when its height is turned into a row height; for
	 * example, a 600 px pager gives 100 px per row.
	 */
	public static int countLine = 6;// Calendar显示6周的天数
	private View menu;// 标题的侧滑菜单
	private View top_back; // top返回键
	private View add;// top上的添加按钮
	private TextView title_text;// 显示顶部标题
	private String scopeid = "";// 顶部菜单的id
	private String title;// 顶部菜单
	private List<CalInfo> allShedules = new ArrayList<CalInfo>(1); //本地全部日程数据
	private SlidingMenu sm;// 侧滑菜单对象
	private boolean isOpenNewActivity;// 是否打开新页面
	private CalendarCard currMonthView;//当前月月日历对象
	private WeekCalendarCard currWeekView;//当前周日历对象

	private LinearLayout content_parent;// 周日历和下层日程列表的父布局
	private OrderView orderView;
	private CalendarCardPager month_pager;
	private WeekViewPager week_pager;
	private LinearLayout bottom_content;
	private View head;// 标题
	private View cal_head;// 天布局
	private TextView time;// 当前月
	private View handler_view;
	private TopViewPageLinearlayout theviewstay;// 上下滑动显示出来的周日历
	private MyScroll scrollview;
	private RefreshableCalListView listView;// 月日历/周日历 下层的日程列表
	private List<CalListItem> list = new ArrayList<CalListItem>();//要显示的日程数据列表
	private CalAdapter calAdater;//日程数据显示适配器
	private ProgressDialog progressDialog;
	private int shortListViewHigh;
	private int hightListViewHigh;
	private boolean isFirst = true;//是否第一次显示日历页面
	private boolean isScroll = false; 
	/**
	 * Values of Message.what that calHander dispatches on; some messages come from inside this
	 * class, and others come from the pagers and menu that receive the handler.
	 */
	private final int BOTTOM_SCROLL = 1;
	private final int TOP_SCROLL = 2;
	private final int STOP_SCROLL_UP = 3;
	private final int STOP_SCROLL_DOWN = 4;
	private final int UPDATE_MONTH_FROM_WEEK = 5;//周日历翻页 引起月日历变化
	private final int MONTH_NEXT = 6; //月日历翻页
	private final int CURR_MONTH = 7; //回到当前月
	private final int REFRESH_LISTVIEW = 8;//显示日程列表数据
	private final int INIT_PAGER_DATA = 9;
	private final int RELOAD_DATA = 10;
	private final int UPDATE_VIEW = 11;
	/**
	 * Pixels moved per step of the snap-scroll runnables.
	 */
	private final int scroll_div = 20;
	/**
	 * Minimum finger travel, in pixels, for a swipe to count as a real move; for example, a 25 px
	 * swipe up is below 30 and snaps back to the top.
	 */
	private final int scroll_min = 30;
	/**
	 * Matches the item that INIT_PAGER_DATA selects in both pagers. Cards are found with
	 * findViewById(position), so this index also locates the current week card.
	 */
	private int curr_week_positon = 2000;
	private int curr_month_position = 0;
	private int month_change_state = 0;
	/**
	 * Index 0 to 6 into the seven-day list, taken as DAY_OF_WEEK - 1, so Sunday is 0 and Saturday
	 * is 6.
	 */
	private int listSelectedPosition = 0;
	/**
	 * Month-card row whose week the list currently shows. CURR_MONTH compares it with the
	 * requested row to decide whether the list must be rebuilt.
	 */
	private int currHighInMonthView = 0;
	private View month_parent;
	private ScrollViewTouchManager scrollViewCanSldingManager = ScrollViewTouchManager.getInstance();
	/**
	 * True while MONTH_NEXT moves the month pager, so that onPageSelected skips its own list
	 * rebuild and the handler does it once.
	 */
	private boolean isMonthChangedFromClick;
	/**
	 * Set in finish(); updateView checks it and does nothing once the activity is closing.
	 */
	private boolean isActivityFinish = false;
	/**
	 * Returning false from this callback lets Handler.handleMessage run as well, and that method
	 * is not overridden here. All branches run on the main thread, so the fields they share need
	 * no locking.
	 */
	private Handler calHander = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == BOTTOM_SCROLL) {
				// Re-posting with a 10 ms delay makes a step loop that ends when the runnable
				// sends a STOP message instead of this one.
				calHander.postDelayed(toBottomRunnable, 10);
			} else if (msg.what == TOP_SCROLL) {
				calHander.postDelayed(toTopRunnable, 10);
			}

			else if (msg.what == STOP_SCROLL_UP) {
				// Clearing isScroll lets the next finger-up start a new snap. The short height is
				// the one the list uses in month layout.
				isScroll = false;
				setListViewHigh(shortListViewHigh);
			} else if (msg.what == STOP_SCROLL_DOWN) {
				isScroll = false;
				setListViewHigh(hightListViewHigh);
			} else if (msg.what == UPDATE_MONTH_FROM_WEEK) {
				if(currMonthView != null){
					// obj is the date picked in the week card and arg2 is its list index; the
					// month page may turn, the list only moves its selection, and the title
					// follows the date.
					if(msg.obj != null && msg.obj instanceof Calendar){
			   			monthChangeFromeWeek((Calendar) msg.obj);
	  					refreshListFromeSelectWeek(msg.arg2);
						currMonthView.setCheckFromWeek((Calendar) msg.obj);
						upDateTime((Calendar) msg.obj);
					}
				}
			}
			else if (msg.what == MONTH_NEXT) {
				if(month_pager != null && msg.obj != null){
					isMonthChangedFromClick = true;//此时不刷新月日历 只刷新daylistview
					// "true" turns to the next month and "false" to the previous one; any other
					// value leaves the page but the list is still rebuilt below.
					if("true".equals(msg.obj.toString())){
						month_pager.setCurrentItem(curr_month_position + 1);
					}else if("false".equals(msg.obj.toString())){
						month_pager.setCurrentItem(curr_month_position - 1);
					}
					if(currMonthView != null){
						currMonthView.setCheckFromNextMonth(msg.arg2,msg.arg1);
					}
   					CalManager manager = CalManager.getInstance();
   					// For example, a week date on a Wednesday gives DAY_OF_WEEK 4 and selects list
   					// row 3.
   					listSelectedPosition = manager.getCalWeek().get(Calendar.DAY_OF_WEEK) - 1;//当前天
   					getDateCalDate();
   					calAdater = null;
   					calAdater = new CalAdapter(CalActivity.this, null, list,scopeid);
   					listView.setAdapter(calAdater);
   					// Row 0 is already at the top, so no selection is set for it.
   					if(listSelectedPosition > 0){
   						listView.setSelection(listSelectedPosition);
   					}
   					// OrderView.currLine is a static value that the month card sets; copying it
   					// records which week row the list now reflects.
   					currHighInMonthView = OrderView.currLine;
					isMonthChangedFromClick = false;
					// Touch handling is re-enabled through ScrollViewTouchManager once the page
					// change and list rebuild are done.
					scrollViewCanSldingManager.setCanScrollTouch(true);
				}
			}
			else if(msg.what == CURR_MONTH){
				if(listView != null){
					// arg1 is the month-card row that holds the target day. If it is the row
					// already shown, the week data is unchanged and only the selection moves.
					int cellLine = msg.arg1;
					CalManager manager = CalManager.getInstance();
					listSelectedPosition = manager.getCalWeek().get(Calendar.DAY_OF_WEEK) - 1;//当前天
					if(cellLine == currHighInMonthView){
						listView.setSelection(listSelectedPosition);
					}else{
	   					getDateCalDate();
	   					calAdater = null;
	   					calAdater = new CalAdapter(CalActivity.this, null, list,scopeid);
	   					listView.setAdapter(calAdater);
	   					if(listSelectedPosition > 0){
	   						listView.setSelection(listSelectedPosition);
	   					}
	   					currHighInMonthView = cellLine;
					}
				}
			}
			else if(msg.what == REFRESH_LISTVIEW){
			}
			else if(msg.what == INIT_PAGER_DATA){
				// Both pagers start on item 2000. This message is sent at the end of the first
				// layout pass, after listView exists, so the page-selected listeners can rebuild
				// the list.
				month_pager.setCurrentItem(2000);
				week_pager.setCurrentItem(2000);
			}
			else if(msg.what == RELOAD_DATA){
				// obj must be present. Only "true" starts a reload, and that reload fetches from
				// the server.
				if("true".equals(msg.obj.toString())){
					reLoadData(true);
				}
			}
			else if(msg.what == UPDATE_VIEW){
				updateView();
			}
			return false;
		}
	});
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("wcstest", "CalActivity onCreate.....");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.caldar);
		initSlidingMenu(savedInstanceState);
		initView();
	}

	/**
	 * 初始化侧滑菜单
	 * @param savedInstanceState
	 */
	private void initSlidingMenu(Bundle savedInstanceState) {
		
		Intent intent = getIntent();
		// Either extra may be null. reLoadData only makes a server request when scopeid is
		// non-null and non-empty.
		scopeid = intent.getStringExtra("scopeid");
		title = intent.getStringExtra("title");
		setBehindContentView(R.layout.menu_frame);
		CalMenuFragment fragment = new CalMenuFragment();
		fragment.setScopeid(scopeid);
		// The menu fragment gets the handler, so its actions arrive as messages on calHander.
		fragment.setCalHander(calHander);
		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.menu_frame,
						fragment).commit();

		sm = getSlidingMenu();
		fragment.setSm(sm);
		sm.setMode(SlidingMenu.RIGHT);
		ScreenInfo screenInfo = new ScreenInfo(this);
		// The menu leaves a third of the screen width showing; for example, a 1080 px wide screen
		// keeps 360 px of content visible.
		sm.setBehindOffset(screenInfo.getWidthPixels() / 3);
		// 渐入渐出
		sm.setFadeEnabled(false);
		sm.setTouchModeAbove(2);
	}
	
	private void initView() {

		// Loads every local schedule once. The same list object is handed to both pagers before
		// their init() calls.
		isActivityFinish = false;
		menu = findViewById(R.id.menu);
		menu.setOnClickListener(this);
		top_back = findViewById(R.id.top_back);
		top_back.setOnClickListener(this);
		
		allShedules = CalUtil.loadAllLocalScheduleDate(CalActivity.this);
		
		title_text = (TextView) findViewById(R.id.title);
		title_text.setText(title);

		add = findViewById(R.id.add);
		add.setOnClickListener(this);

		head = findViewById(R.id.head);
		cal_head = findViewById(R.id.cal_head);
		time = (TextView) findViewById(R.id.time);
		Calendar cal = Calendar.getInstance();
		// The title text is year, a dot, then the month string. monthChangeFromeWeek later parses
		// this text back, so the two formats must stay in step.
		upDateTime(cal);
		
		// 当前view是否在viewpage中被选中显示的view的第一个
		handler_view = findViewById(R.id.handler_view);
		bottom_content = (LinearLayout) findViewById(R.id.bottom_content);
		content_parent = (LinearLayout) findViewById(R.id.content_parent);
		orderView = (OrderView) findViewById(R.id.refreshview);
		month_pager = (CalendarCardPager) findViewById(R.id.calendarCard1);
		month_parent = findViewById(R.id.month_parent);
		
		month_pager.setCalHander(calHander);
		month_pager.setAllShedules(allShedules);
		month_pager.init();
		// Month cards are looked up with findViewById(position), which relies on each card's view
		// id being its pager position.
		month_pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				curr_month_position = position;
				View child = month_pager.findViewById(position);
				if(child != null && child instanceof CalendarCard){
					currMonthView = (CalendarCard) child;
					// While the week strip is visible, the week listener drives the list, so this
					// return also skips the list rebuild below.
					if(theviewstay != null && theviewstay.getVisibility() == View.VISIBLE){
						return;
					}
					((CalendarCard)child).setFirstDayChecked(time);
					if(((CalendarCard)child).isHasToday()){
						// The list starts on today's row if this month holds today, otherwise on
						// row 0.
						OrderView.currLine = ((CalendarCard)child).getTodayLine();
					}else{
						OrderView.currLine = 0;
					}
					currHighInMonthView = OrderView.currLine;
				}
				if(!isMonthChangedFromClick){
   					CalManager manager = CalManager.getInstance();
   					listSelectedPosition = manager.getCalWeek().get(Calendar.DAY_OF_WEEK) - 1;//当前周 天
   					getDateCalDate();
   					calAdater = new CalAdapter(CalActivity.this, null, list,scopeid);
   					listView.setAdapter(calAdater);
   					if(listSelectedPosition > 0){
   						listView.setSelection(listSelectedPosition);//当前天
   					}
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
				// Week paging is blocked for one second after each page change. A background
				// thread turns it back on.
				scrollViewCanSldingManager.setCanWeekPagerTouch(false); //翻页后暂停周日历触摸 1秒后恢复
				curr_week_positon = position;
				View child = week_pager.findViewById(position);
				if(child != null && child instanceof WeekCalendarCard){
					WeekCalendarCard card = ((WeekCalendarCard)child);
					currWeekView = card;
					currWeekView.pageChangedChecked();
					CheckableLayout cell = card.getCurrCheckedCell();
					// A cell's tag holds its CardGridItem. Its date can turn the month pager one
					// page and updates the title.
					if(cell != null && cell.getTag() != null && cell.getTag() instanceof CardGridItem){
						Calendar cal = ((CardGridItem) cell.getTag()).getDate();
						monthChangeFromeWeek(cal);
						upDateTime(cal);
					}
					card.setFirstDayChecked();
					// With the week strip visible, the month card's check and the list follow the
					// week. A clone is passed because refreshListViewWithCal clears the calendar
					// it gets.
					if(theviewstay != null && theviewstay.getVisibility() == View.VISIBLE){
						if(cell != null && cell.getTag() != null && cell.getTag() instanceof CardGridItem){
							Calendar cal = ((CardGridItem) cell.getTag()).getDate();
							currMonthView.setCheckFromWeek(cal);
   							refreshListViewWithCal((Calendar) cal.clone());
   							currHighInMonthView = OrderView.currLine;
						}
					}
					card.getMonthNotChanged();
				}
					try {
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
					} catch (Exception e1) {
						e1.printStackTrace();
					}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
		
		theviewstay.setWeekPager(week_pager);
		// Registers the week pager in the CalManager singleton, so other code can reach it through
		// CalManager.
		CalManager.getInstance().setWeekViewPager(week_pager);
		
		scrollview.setOnTouchListener(scrollListener);

		// stayview为显示出来的顶部日历 viewgroup
		// innerview为stayview显示时隐藏的日期 view
		orderView.setStayView(month_parent, scrollview,	new OrderView.StayViewListener() {
					@Override
					public void onStayViewShow() {
						// 周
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
	 * The list already covers the whole week, so only the selection moves; nothing happens before
	 * the adapter exists.
	 */
	private void refreshListFromeSelectWeek(int position) {
		if (listView != null && calAdater != null) {
			listView.setSelection(position);//只刷新list 已经在view中设置过了
		}
	}
	
	/**
	 * Rebuilds the seven-day list from the CalManager week date and selects that weekday, but only
	 * after onWindowFocusChanged has created the list and adapter.
	 */
	private void refreshListView() {
		if (listView != null && calAdater != null) {
			CalManager manager = CalManager.getInstance();
			listSelectedPosition = manager.getCalWeek().get(Calendar.DAY_OF_WEEK) - 1;//当前天
			getDateCalDate();
			calAdater = null;
			calAdater = new CalAdapter(CalActivity.this, null, list,scopeid);
			listView.setAdapter(calAdater);
			if(listSelectedPosition > 0){
				listView.setSelection(listSelectedPosition);//当前天
			}
		}
	}
	
	/**
	 * Builds the list from the given date, then clears that Calendar, so callers must pass a copy
	 * they no longer need.
	 */
	private void refreshListViewWithCal(Calendar cal) {
		if (listView != null && calAdater != null) {
			getDateCalDateWithCal(cal);
			cal.clear();
			calAdater = null;
			calAdater = new CalAdapter(CalActivity.this, null, list,scopeid);
			listView.setAdapter(calAdater);
		}
	}
	
	/**
	 * Compares the date with the year and month parsed from the title and turns the month pager at
	 * most one page toward it. For example, a title in December and a date in January of the next
	 * year gives cal_year > curr_year, so the pager goes to curr_month_position + 1.
	 */
	private void monthChangeFromeWeek(Calendar cal) {
		if(time == null || cal == null || month_pager == null){
			return;
		}
		// The dot is escaped because split takes a regex. Any title without exactly one dot makes
		// the method return without paging.
		String str[] = time.getText().toString().split("\\.");
		if(str == null || str.length != 2){
			return;
		}else{
			int cal_year = cal.get(Calendar.YEAR);
			int curr_year = Integer.parseInt(str[0]);
			if(cal_year > curr_year){
				month_pager.setCurrentItem(curr_month_position + 1);
			}
			else if(cal_year == curr_year){
				int cal_month = cal.get(Calendar.MONTH) + 1;
				int curr_month = Integer.parseInt(str[1]);
				if(cal_month > curr_month){
					month_pager.setCurrentItem(curr_month_position + 1);
				}
				if(cal_month < curr_month){
					month_pager.setCurrentItem(curr_month_position - 1);
				}
			}
			else if(cal_year < curr_year){
				month_pager.setCurrentItem(curr_month_position - 1);
			}
		}
	}
	
	private void upDateTime(Calendar cal) {
		if(time != null && cal != null){
			String year = cal.get(Calendar.YEAR)+"";
			String month = CalUtil.getNumberStr(cal.get(Calendar.MONTH)+1);
			time.setText(year + "." + month);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (isFirst) {
			Rect rect = new Rect();
			this.getWindow().getDecorView()
					.getWindowVisibleDisplayFrame(rect);
			int top = rect.top;
			int height = getWindowManager().getDefaultDisplay().getHeight()
					- top  - month_pager.getHeight()/countLine - head.getHeight() -cal_head.getHeight();
			ViewGroup.LayoutParams params = bottom_content
					.getLayoutParams();
			params.height = height;

			bottom_content.setLayoutParams(params);
			//month 当前layout中除去当前天这一行的总高度
			int upContentHigh = month_pager.getHeight() /countLine * (countLine - 1);
			// The list view is created here and nowhere else in this class, and the week pager
			// receives the same instance.
			listView = (RefreshableCalListView) View.inflate(this,
					R.layout.cal_refresh_listview, null);
			listView.setonRefreshListener(onRefreshListener);
			week_pager.setListView(listView);
			
			/** shortListViewHigh：月日历链表高度 向下滑动后ListView设置的高度*/
			/** hightListViewHigh：周日历时ListView设置的高度*/
			shortListViewHigh = height - upContentHigh - handler_view.getHeight();
			week_pager.setShortListViewHigh(shortListViewHigh);
			hightListViewHigh = height - month_pager.getHeight()/countLine + handler_view.getHeight()
					+ theviewstay.getHeight()/2;
			
			ViewGroup.LayoutParams listParams = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, shortListViewHigh);
			bottom_content.addView(listView, listParams);
			listView.setFadingEdgeLength(0);

			getDateCalDate();
			calAdater = new CalAdapter(this, null, list,scopeid);
			listView.setAdapter(calAdater);
			// Runs after addView with a fixed height, so setSelection acts on a list whose height
			// is known.
			listView.setSelection(listSelectedPosition);//此时应该listview的布局高度已定 设置当前选项应该有效

			scrollview.setTouchToChildView(bottom_content);
			// The scroll view's offset limit is the height of the title and weekday header.
			scrollview.setOffHigh(head.getHeight() + cal_head.getHeight());// 初始化限制高度
			
			Message msg = new Message();
			msg.what = INIT_PAGER_DATA;
			calHander.sendMessage(msg);
			
			isFirst = false;
		}
	}
	
	@SuppressLint("NewApi")
	private void getDateCalDateWithCal(Calendar cal) {
		if (list != null) {
			list.clear();
		}
		Calendar tempCal = (Calendar) cal.clone();
		int dayOfWeek = tempCal.get(Calendar.DAY_OF_WEEK);
		listSelectedPosition =  dayOfWeek - 1;
		tempCal.add(Calendar.DAY_OF_MONTH, -(dayOfWeek - 1));
		tempCal.set(Calendar.HOUR_OF_DAY, 0);
		tempCal.set(Calendar.MINUTE, 0);
		tempCal.set(Calendar.SECOND, 0);
		// Dates are formatted as yyyy-MM-dd HH:mm:ss, and the query below compares them with
		// SQLite Datetime().
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		for (int i = 0; i < 7; i++) {
			CalListItem listItem = new CalListItem();
			String title = null;
			if(CalUtil.isToday(tempCal)){
				title = "今天  星期" + CalUtil.getWeekString(tempCal);
				listItem.setToday(true);
			}else{
				title = CalUtil.getNumberStr(tempCal.get(Calendar.MONTH) + 1) +//MONTH +1让其等于真实月份，返回的结果string
									"月" + 
									(CalUtil.getNumberStr(tempCal.get(Calendar.DATE))) + "日" + 
									"星期" + CalUtil.getWeekString(tempCal);		
			}
			listItem.setTitle(title);
			String start_dateTime = format.format(tempCal.getTime());
			Calendar temp = (Calendar) tempCal.clone();
			temp.set(Calendar.HOUR, 23);
			temp.set(Calendar.MINUTE, 59);
			temp.set(Calendar.SECOND, 59);
			String end_dateTime = format.format(temp.getTime());
			// Selects every schedule that overlaps the day, so an event spanning several days
			// appears on each of them. Results are ordered by start time, then by urgent level
			// from high to low.
			String where = "startdate<=Datetime('"+end_dateTime+"') and enddate>=Datetime('"+start_dateTime+"')";
			String order = "startdate asc ,urgentlevel desc ";
			List<CalInfo> daySchedule = EM_DBHelper.getEMDBHelper().queryCal("SCHEDULEDATA",
					null, where, null, order);
			
			// A day with no rows is marked as having no schedule, and its info is left unset.
			if(daySchedule == null || daySchedule.isEmpty()){
				listItem.setHasSchedule(false);
			}else{
				listItem.setHasSchedule(true);
				listItem.setInfo(daySchedule);
			}
			
			list.add(listItem);
			// Calendar.add rolls the month and year over, so a week that crosses a month end still
			// yields seven consecutive days.
			tempCal.add(Calendar.DAY_OF_MONTH, 1);//add后应自动变换了月日年等字段
		}
		tempCal.clear();
	}
	
	@SuppressLint("NewApi")
	private void getDateCalDate() {
		if (list != null) {
			list.clear();
		}
		CalManager manager = CalManager.getInstance();
		// Cloned so that walking through the week does not move the shared CalManager date.
		Calendar cal = (Calendar) manager.getCalWeek().clone();
		
		int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
		listSelectedPosition =  dayOfWeek - 1;
		cal.add(Calendar.DAY_OF_MONTH, -(dayOfWeek - 1));
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		for (int i = 0; i < 7; i++) {
			CalListItem listItem = new CalListItem();
			String title = null;
			
			if(CalUtil.isToday(cal)){
				title = "今天  星期" + CalUtil.getWeekString(cal);
				listItem.setToday(true);
			}else{
				title = CalUtil.getNumberStr(cal.get(Calendar.MONTH)+1) + "月" + 
										CalUtil.getNumberStr(cal.get(Calendar.DATE)) + "日" + 
										"星期" + CalUtil.getWeekString(cal);
			}
			listItem.setTitle(title);
			String start_dateTime = format.format(cal.getTime());
			Calendar temp = (Calendar) cal.clone();
			temp.set(Calendar.HOUR_OF_DAY, 23);
			temp.set(Calendar.MINUTE, 59);
			temp.set(Calendar.SECOND, 59);
			String end_dateTime = format.format(temp.getTime());

			String where = "startdate<=Datetime('"+end_dateTime+"') and enddate>=Datetime('"+start_dateTime+"')";
			String order = "startdate asc ,urgentlevel desc ";
			List<CalInfo> daySchedule = EM_DBHelper.getEMDBHelper().queryCal("SCHEDULEDATA",
					null, where, null, order);
			if(daySchedule == null || daySchedule.isEmpty()){
				listItem.setHasSchedule(false);
			}else{
				listItem.setHasSchedule(true);
				listItem.setInfo(daySchedule);
			}
			list.add(listItem);
			cal.add(Calendar.DAY_OF_MONTH, 1);//add后应自动变换了月日年等字段
		}
		cal.clear();
	}
	
	/**
	 * Passes the callable and both callbacks, plus the showDialog flag and message, to
	 * EMobileTask.doAsync, with this activity as the context.
	 */
	protected <T> void doAsync(Callable<T> pCallable, com.calvivik.view.task.Callback<T> pCallback, com.calvivik.view.task.Callback<Exception> pExceptionCallback, boolean showDialog , String message){
		EMobileTask.doAsync(this, null, message, pCallable, pCallback, pExceptionCallback,false,showDialog);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// Request 100 comes from the add button, and result code 1 from that screen. Returned data
		// means the local table is already current, so only the view is redrawn. No data means a
		// full fetch from the server.
		if(requestCode == 100 && resultCode == 1){
			boolean sholudGetDataFromSeriver = true;
			if(data != null){
				sholudGetDataFromSeriver = false;
			}
			reLoadData(sholudGetDataFromSeriver);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * With false, the callable returns true at once and only UPDATE_VIEW runs. With true, the
	 * server's schedules replace the local table.
	 */
	private void reLoadData(final boolean sholudGetDataFromSeriver){
		
		if(sholudGetDataFromSeriver){
			type = TYPE_RELOAD_DATA;
		}
		
		doAsync(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				boolean rs=false;	
				try {	
					if(!sholudGetDataFromSeriver){
						rs =true;
					}else{
						List<String> ids = null;
						if(CalUtil.hasLocalCal(getBaseContext())){
							ids = new ArrayList<String>(1);
						}
						
						if(scopeid != null && !"".equals(scopeid)){
							Calendar weekCalendar = CalManager.getInstance().getCalWeek();
							// The date range runs from CalUtil.getPreYearTime to
							// CalUtil.getNextYearTime around the week date. Spaces in the URL are
							// replaced with %20.
							String url = (Constants.serverAdd + "?method=getjson&module=4&scope="+scopeid+
									"&func=list&fromdate="+CalUtil.getPreYearTime(weekCalendar)+"&enddate="+CalUtil.getNextYearTime(weekCalendar)+"&sessionkey="+Constants.sessionKey)
									.replaceAll(" ", "%20");
							EMobileHttpClient client = EMobileHttpClient
									.getInstance(CalActivity.this);
							JSONObject json = client.getAndGetJson(url);
							JSONArray datas = json.getJSONArray("data");
							// Deleting all rows and inserting the server rows in one transaction
							// means a failure part way through leaves the old rows in place.
							EM_DBHelper.getEMDBHelper().getSQLDatabase().beginTransactionNonExclusive();
							EM_DBHelper.getEMDBHelper().delete("SCHEDULEDATA", null);
							JSONObject obj;
							for(int i = 0; i < datas.length(); i++){
								obj = (JSONObject) datas.get(i);
								Map<String, String> map = new HashMap<String,String>();
								String id = ActivityUtil.getDataFromJson(obj, "id");
								String alarmstart = ActivityUtil.getDataFromJson(obj, "alarmstart");
								if(ids != null){
									ids.add(id); //服务器返回的所有新的数据id
								}
								
								map.put("id", id);
								map.put("title", ActivityUtil.getDataFromJson(obj, "title",true));
								map.put("startdate", ActivityUtil.getDataFromJson(obj, "startdate"));
								map.put("enddate", ActivityUtil.getDataFromJson(obj, "enddate"));
								map.put("createdate", ActivityUtil.getDataFromJson(obj, "createdate"));
								map.put("creatorid", ActivityUtil.getDataFromJson(obj, "creatorid"));
								map.put("creator", ActivityUtil.getDataFromJson(obj, "creator"));
								map.put("notes", ActivityUtil.getDataFromJson(obj, "notes",true));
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
							EM_DBHelper.getEMDBHelper().getSQLDatabase().endTransaction();
						}
					
					// rs is also true when scopeid is empty, so the view is redrawn from the
					// unchanged local data.
					rs=true;
					}
				}catch (Exception e) {
					// Ending the transaction without setTransactionSuccessful rolls back the
					// delete and any inserts. rs then stays false, so no UPDATE_VIEW is sent.
					if(EM_DBHelper.getEMDBHelper().getSQLDatabase().inTransaction()){
						EM_DBHelper.getEMDBHelper().getSQLDatabase().endTransaction();
					}
					e.printStackTrace();
				}
				return rs;
			}
		}, new com.calvivik.view.task.Callback<Boolean>(){
			public void onCallback(Boolean pCallbackValue) {
				if (pCallbackValue) {
					Message msg = new Message();
					msg.what = UPDATE_VIEW;
					calHander.sendMessage(msg);
				}
			}
		}, new com.calvivik.view.task.Callback<Exception>(){
			@Override
			public void onCallback(Exception pCallbackValue) {
				
			}
		} , false , "更新日程数据");
	}
	
	/**
	 * Waits one second on a background task, then redraws schedule marks on the current, previous
	 * and next month cards and week cards, and rebuilds the list.
	 */
	private void updateView(){
		if(!isActivityFinish){
			doAsync(new Callable<Boolean>() {
				public Boolean call() throws Exception {
					boolean rs=false;
					try {
		    			Thread.sleep(1000);
		    			rs=true;
					}catch (Exception e) {
						e.printStackTrace();
					}
					return rs;
				}
			}, new com.calvivik.view.task.Callback<Boolean>(){
				public void onCallback(Boolean pCallbackValue) {
						Toast.makeText(CalActivity.this, "日历数据更新成功", Toast.LENGTH_LONG).show();
						if(currMonthView != null){
							currMonthView.updateHasSchedule();
						}
						// Neighbour cards are found by pager position and may be null if the pager
						// has not created them.
						CalendarCard priMonthView = (CalendarCard) month_pager.findViewById(curr_month_position - 1);
						if(priMonthView != null){
							priMonthView.updateHasSchedule();
						}
						CalendarCard nextMonthView = (CalendarCard) month_pager.findViewById(curr_month_position + 1);
						if(nextMonthView != null){
							nextMonthView.updateHasSchedule();
						}
						
						WeekCalendarCard currWeekView = (WeekCalendarCard) week_pager.findViewById(curr_week_positon);
						if(currWeekView != null){
							// The current week card returns the row to select, and that value
							// replaces listSelectedPosition.
							listSelectedPosition = currWeekView.updateHasSchedule();
							
							WeekCalendarCard preWeekView = (WeekCalendarCard) week_pager.findViewById(curr_week_positon - 1);
							if(preWeekView != null){
								preWeekView.updateHasSchedule();
							}
							WeekCalendarCard priNextView = (WeekCalendarCard) week_pager.findViewById(curr_week_positon + 1);
							if(priNextView != null){
								priNextView.updateHasSchedule();
							}
							
							// The list is rebuilt only when the current week card is found.
							getDateCalDate();
		   					calAdater = null;
		   					calAdater = new CalAdapter(CalActivity.this, null, list,scopeid);
		   					listView.setAdapter(calAdater);
		   					if(listSelectedPosition > 0){
		   						listView.setSelection(listSelectedPosition);
		   					}
						}
				}
			}, new com.calvivik.view.task.Callback<Exception>(){public void onCallback(Exception pCallbackValue) {}}, true, "更新数据");
		}
	}
	

	
	public String getCalTitle(){
		return title;
	}
	
	public String getScopeid(){
		return scopeid;
	}
	


	/**
	 * Scrolls down 20 px per step until the visible bottom reaches the content height. For
	 * example, scrollY 120, height 800 and content 1000 gives 920 < 1000, so it steps again. At
	 * the end it snaps fully down, and the list takes the tall height.
	 */
	private Runnable toBottomRunnable = new Runnable() {
		@Override
		public void run() {
			scrollview.scrollTo(0, scrollview.getScrollY() + scroll_div);
			if (scrollview.getScrollY() + scrollview.getHeight() < content_parent
					.getMeasuredHeight()) {
				calHander.sendEmptyMessage(BOTTOM_SCROLL);
			} else {
				scrollview.fullScroll(View.FOCUS_DOWN);
				calHander.sendEmptyMessage(STOP_SCROLL_DOWN);
			}
		}
	};
	/**
	 * Scrolls up 20 px per step while scrollY is above zero. Then it snaps to the top, and the
	 * list takes the short height.
	 */
	private Runnable toTopRunnable = new Runnable() {
		@Override
		public void run() {
			scrollview.scrollTo(0, scrollview.getScrollY() - scroll_div);
			if (scrollview.getScrollY() > 0) {
				calHander.sendEmptyMessage(TOP_SCROLL);
			} else {
				scrollview.fullScroll(View.FOCUS_UP);
				calHander.sendEmptyMessage(STOP_SCROLL_UP);
			}
		}
	};
	

	/**
	 * Pull-to-refresh fetches from the first day of the month before the week date's month to the
	 * last second of the month after it.
	 */
	private RefreshableCalListView.OnRefreshListener onRefreshListener = new RefreshableCalListView.OnRefreshListener() {
		public void onRefresh() {
			EMobileTask.doAsync(CalActivity.this, null, null, new Callable<Boolean>() {
				public Boolean call() throws Exception {
					SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					CalManager manager = CalManager.getInstance();
					Calendar cal1 = (Calendar) manager.getCalWeek().clone();//这里cal应该是周日历对应的周，不应该是显示的月日历
					// Setting MONTH to one less works in January too, because lenient Calendar
					// turns -1 into December of the year before.
					cal1.set(Calendar.MONTH,cal1.get(Calendar.MONTH) - 1);
					cal1.set(Calendar.DAY_OF_MONTH, 1);
					cal1.set(Calendar.HOUR_OF_DAY, 0);
					cal1.set(Calendar.MINUTE, 0);
					cal1.set(Calendar.SECOND, 0);
					String fromDate = format.format(cal1.getTime());
					
					Calendar cal2 = (Calendar) manager.getCalWeek().clone();//这里cal应该是周日历对应的周，不应该是显示的月日历
					cal2.add(Calendar.MONTH, 1);
					// The maximum is read after the month is advanced, so it is the length of that
					// next month.
					cal2.set(Calendar.DAY_OF_MONTH, cal2.getActualMaximum(Calendar.DAY_OF_MONTH));
					cal2.set(Calendar.HOUR_OF_DAY, 23);
					cal2.set(Calendar.MINUTE, 59);
					cal2.set(Calendar.SECOND, 59);
					String endDate = format.format(cal2.getTime());
					
					return CalUtil.listRefreshMonthData(CalActivity.this, scopeid, 
							fromDate, endDate, "", "");
				}
			}, new com.calvivik.view.task.Callback<Boolean>() {
				public void onCallback(final Boolean pCallbackValue) {
					listView.onRefreshComplete();
					Log.i("wcstest", "pCallbackValue == " + pCallbackValue);
					// On success the view redraws. On failure, if the server version compares at
					// or below "4.5", auto-login is turned off and the login screen opens.
					if (pCallbackValue) {
						Message msg = new Message();
						msg.what = UPDATE_VIEW;
						calHander.sendMessage(msg);
					}else{
						MobileVersion serverVer = new MobileVersion(Constants.serverVersion);
						if(serverVer.compareTo("4.5") <= 0){
							SharedPreferences.Editor editor = EMobileApplication.mPref.edit();
							editor.putBoolean("autoLogin", false);
							editor.commit();
							Intent mainIntent = new Intent(CalActivity.this,
									LoginActivity.class);
							
							startActivity(mainIntent);
						}
					}
				}
			}, new com.calvivik.view.task.Callback<Exception>() {
				// Failure only closes the refresh header; nothing is reloaded.
				public void onCallback(Exception pCallbackValue) {
					listView.onRefreshComplete();
				}
			});
		}
	};

	/**
	 * On finger-up, the Y that scrollview.getTouchY reports is compared with the release Y. A
	 * swipe up of more than 30 px snaps down, and a shorter one snaps back up. Downward swipes
	 * work the other way, and an equal Y does nothing. Returning false lets the scroll view still
	 * handle the event.
	 */
	private View.OnTouchListener scrollListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {

			case MotionEvent.ACTION_UP:
				if (!isScroll) {
					if (theviewstay == null) {
						return false;
					}
					if (scrollview.getTouchY() > event.getY()) {
						if (scrollview.getTouchY() - event.getY() > scroll_min) {
							scrollToBottom();
						} else {
							scrollToTop();
						}
					} else if (event.getY() > scrollview.getTouchY()) {
						if (event.getY() - scrollview.getTouchY() > scroll_min) {
							scrollToTop();
						} else {
							scrollToBottom();
						}
					}
				}
				break;
			}
			return false;
		}
	};
	

	/**
	 * isScroll stays true until a STOP message, so finger-ups during the animation start no second
	 * snap.
	 */
	private void scrollToBottom() {
		calHander.post(toBottomRunnable);
		isScroll = true;
	}

	private void scrollToTop() {
		calHander.post(toTopRunnable);
		isScroll = true;
	}


	/**
	 * Changes only the height of the existing layout params.
	 */
	private void setListViewHigh(int high) {
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = high;
		listView.setLayoutParams(params);
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.menu:
			toggle();
			break;
		case R.id.top_back:
			finish();
			break;
		// Opens the editor with a blank CalInfo under request 100; onActivityResult handles the
		// result.
		case R.id.add:
			Intent intent = new Intent(this, AddCalActivity.class);
			intent.putExtra("calInfo", new CalInfo());
			intent.putExtra("isAdd", true);
			intent.putExtra("title", title);
			intent.putExtra("scopeid", scopeid);
			startActivityForResult(intent, 100);
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onBackPressed() {
		// Goes through finish() so that isActivityFinish is set.
		this.finish();
	}
	
	@Override
	public void finish() {
		// Set before super.finish() so that an updateView that starts after this does nothing.
		isActivityFinish = true;
		super.finish();
	}

	public boolean isOpenNewActivity() {
		return isOpenNewActivity;
	}

	public void setOpenNewActivity(boolean isOpenNewActivity) {
		this.isOpenNewActivity = isOpenNewActivity;
	}

}
