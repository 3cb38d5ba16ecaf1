/*
 * Pages through weeks with a WeekPagerAdapter and ties vertical drags to an outer ScrollView and
 * ListView. init builds the adapter from the handler and schedule list stored here and opens page
 * 2000, so setCalHander and setAllShedules must be called before init. Touches are handled only
 * while ScrollViewTouchManager allows it. A mostly vertical drag lowers scrollView's offset by 3
 * px per move event. On release, mHandler steps the offset back to zero 20 px every 10 ms and then
 * sets the list to shortListViewHigh.
 */
package com.calvivik.view.calendarcard;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ScrollView;

import com.calvivik.view.bean.CalInfo;

import java.util.ArrayList;
import java.util.List;

public class WeekViewPager extends ViewPager {

	private ScrollView scrollView;
	private ListView listView;
	private Handler calHander;
	private Context context;
	private WeekPagerAdapter weekPagerAdapter;
	private boolean isNotDoTouch = false;
	/**
	 * The number of pixels removed per animation step, so an offset of 100 returns to the top in
	 * five steps.
	 */
	private final int scroll_div = 20;
	private final int BOTTOM_SCROLL = 1;
	private final int TOP_SCROLL = 2;
	private final int STOP_SCROLL = 3;
	private int shortListViewHigh;
	private boolean isScroll = false;
	private List<CalInfo> allShedules = new ArrayList<CalInfo>(1);
	private ScrollViewTouchManager scrollViewCanSldingManager = ScrollViewTouchManager.getInstance();

	public WeekViewPager(Context context) {
		super(context);
		this.context = context;
	}

	public WeekViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public WeekViewPager(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);
		this.context = context;
	}

	/**
	 * Does nothing until setListView has been called.
	 */
	private void setListHigh(int high) {
		if (listView != null) {
			ViewGroup.LayoutParams lp = listView.getLayoutParams();
			lp.height = high;
			listView.setLayoutParams(lp);
		}
	}

	public void setScrollView(ScrollView scrollView) {
		this.scrollView = scrollView;
	}

	public void init() {
		if (getAdapter() != null) {
			getAdapter();
		}
		weekPagerAdapter = new WeekPagerAdapter(context);// 传入上下文初始化week_card
		weekPagerAdapter.setCalHander(calHander);
		weekPagerAdapter.setAllShedules(allShedules);
		setAdapter(weekPagerAdapter);// viewpager通过adapter得到view
		// Opens on WeekPagerAdapter.offWeek, which leaves 2000 pages to swipe back through.
		setCurrentItem(2000);
	}

	public List<CalInfo> getAllShedules() {
		return allShedules;
	}

	public void setAllShedules(List<CalInfo> allShedules) {
		this.allShedules = allShedules;
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
	}

	public void setAdapterViewVisable(int visibility) {
		if (weekPagerAdapter != null) {
			weekPagerAdapter.setViewViisble(visibility);
		}
	}
	

	private boolean isScrolled;
	private float xDistance, yDistance, xLast, yLast;

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean result = true;

		// While the manager disallows touches, the event is reported as handled without reaching
		// the pager, so the whole gesture is swallowed.
		if (scrollViewCanSldingManager.isCanWeekPagerTouch()) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				xDistance = yDistance = 0f;
				xLast = ev.getX();
				yLast = ev.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				final float curX = ev.getX();
				final float curY = ev.getY();

				// Movement is summed as absolute values since ACTION_DOWN, so direction is judged
				// over the whole drag. For example, moves of (2,5) and (1,8) total x=3 and y=13,
				// which counts as vertical.
				xDistance += Math.abs(curX - xLast);
				yDistance += Math.abs(curY - yLast);
				xLast = curX;
				yLast = curY;

				if ((xDistance < yDistance) && yDistance > 10) {
					scrollView.scrollTo(0, scrollView.getScrollY() - 3);
					isScrolled = true;
				}
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// The return animation starts only if this gesture actually nudged the scroll
				// view.
				if (isScrolled == true) {
					scrollToTop();
					isScrolled = false;
				}
				break;
			}
			// The event is still passed to ViewPager after this tracking, so horizontal paging
			// keeps working during vertical handling.
			result = super.dispatchTouchEvent(ev);
		}
		return result;
	}

	private Runnable toTopRunnable = new Runnable() {

		@Override
		public void run() {
			// Each run lowers the offset by scroll_div. While it stays positive, TOP_SCROLL
			// schedules the next run; otherwise the view is snapped to the top and STOP_SCROLL
			// ends the animation.
			scrollView.scrollTo(0, scrollView.getScrollY() - scroll_div);
			if (scrollView.getScrollY() > 0) {
				mHandler.sendEmptyMessage(TOP_SCROLL);
			} else {
				scrollView.fullScroll(ScrollView.FOCUS_UP);
				mHandler.sendEmptyMessage(STOP_SCROLL);
			}
		}
	};

	private void scrollToTop() {
		mHandler.post(toTopRunnable);
		// Marks the animation as running; STOP_SCROLL clears the mark.
		isScroll = true;

	}

	/**
	 * Built when the field is initialised, so it runs on the looper of the thread that constructs
	 * the pager.
	 */
	Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == TOP_SCROLL) {
				mHandler.postDelayed(toTopRunnable, 10);
			} else if (msg.what == STOP_SCROLL) {
				isScroll = false;
				// The list height is shortened only after the scroll view has reached the top.
				setListHigh(shortListViewHigh);
			}
			return false;
		}
	});

	public void setShortListViewHigh(int shortListViewHigh) {
		this.shortListViewHigh = shortListViewHigh;
	}

	public void setListView(ListView listView) {
		this.listView = listView;
	}

	public void setCalHander(Handler calHander) {
		this.calHander = calHander;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Exceptions from ViewPager's handling are printed and swallowed, and false is returned in
		// every case.
		try {
			if (scrollViewCanSldingManager.isCanWeekPagerTouch()) {
				super.onTouchEvent(ev);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	

	class YScrollDetecotr extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			float dis_x = distanceX, dis_y = distanceY;
			// Returns true when the signed horizontal distance is more than twice the vertical
			// one, or when the movement lies less than 60 degrees from horizontal; for example, 10
			// and 10 gives 45 degrees, which is true.
			double r = Math.atan2(Math.abs(dis_y), Math.abs(dis_x));
			double phi = 180.0 * r / Math.PI;
			return dis_x > 2 * dis_y || phi < 60;
		}
	}
}
