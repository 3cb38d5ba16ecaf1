/*
 * Supplies WeekCalendarCard pages to a ViewPager whose page count is Integer.MAX_VALUE, so swiping
 * is effectively endless. A page number maps to a week by its distance from offWeek: page p shows
 * CalManager's month calendar moved by 7*(p - offWeek) days. Pages below 3 are empty placeholders.
 * The handler and schedule list given to the adapter are passed on to every card it builds.
 */
package com.calvivik.view.calendarcard;

import android.content.Context;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.calvivik.view.bean.CalInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class WeekPagerAdapter extends PagerAdapter {
	private int currIndex = 0;
	private Calendar sldingCal;
	private Handler calHander;
	private boolean should_update_weekcal_manager = true;
	private Context context;
	private int first_count = 0;
	private int curr_positon = 0;
	private int curr_position;
	private boolean isFirstShow = true;
	private boolean isLast;
	private List<String> lastWeekPosition = new ArrayList<String>(1);
	private List<CalInfo> allShedules = new ArrayList<CalInfo>(1);
	private int viewViisble = WeekCalendarCard.INVISIBLE;
	/**
	 * The page index that shows the week of CalManager's month calendar itself; WeekViewPager
	 * opens on this page.
	 */
	public static final int offWeek = 2000;

	public WeekPagerAdapter(Context context) {
		this.context = context;
	}

	@Override
	public void destroyItem(View collection, int position, Object view) {
		((ViewPager) collection).removeView((View) view);

	}

	@Override
	public void finishUpdate(View collection) {

	}

	@Override
	public int getCount() {
		return Integer.MAX_VALUE;
	}

	@Override
	public boolean isViewFromObject(View view, Object arg1) {
		return view == ((View) arg1);
	}

	@Override
	public void restoreState(android.os.Parcelable state, ClassLoader loader) {

	}

	@Override
	public android.os.Parcelable saveState() {
		return null;
	}

	@Override
	public void startUpdate(View arg0) {

	}

	@Override
	public Object instantiateItem(View collection, int position) {
		// position goes to the constructor because the card's init already uses it to decide
		// whether to inflate the week grid.
		WeekCalendarCard week_card = new WeekCalendarCard(context, position);
		// 位置小于3的页面只放一个空布局view
		if (position < 3) {
			week_card.setPosition(position);
			((ViewPager) collection).addView(week_card, 0);
		} else {
			CalManager calManager = CalManager.getInstance();
			Calendar cal = (Calendar) calManager.getMonthCal().clone();
			// For example, position 1998 moves the calendar back 14 days, which is two weeks
			// before the anchor week.
			cal.add(Calendar.DATE, 7 * (position - offWeek));
			// The flag is cleared once page 2000 is built, so a later rebuild of that page checks
			// Sunday instead of the anchor weekday.
			if (isFirstShow && position == 2000) {
				isFirstShow = false;
				week_card.setFirstShow(true);
			} else {
				week_card.setFirstShow(false);
			}
			week_card.setAllShedules(allShedules);
			week_card.setCalHander(calHander);
			week_card.setId(position);
			week_card.setPosition(position);
			week_card.setDateDisplay(cal);
			week_card.setViewViisble(viewViisble);
			week_card.notifyChanges();// 刷新当前页的日期内容
			((ViewPager) collection).addView(week_card, 0);
			curr_position = position;
		}
		return week_card;

	}

	public List<CalInfo> getAllShedules() {
		return allShedules;
	}

	public void setAllShedules(List<CalInfo> allShedules) {
		this.allShedules = allShedules;
	}

	public void setCalHander(Handler calHander) {
		this.calHander = calHander;
	}

	/**
	 * 计算日期为星期几（星期一为1，星期日为7）
	 */
	private int getDayInWeek(Calendar cal) {
		// Converts a Sunday-first DAY_OF_WEEK into a Monday-first number: Sunday, which is 1,
		// becomes 7, and Monday, which is 2, becomes 1.
		int result = cal.get(Calendar.DAY_OF_WEEK);
		if (result != 1) {
			result = result - 1;
		} else {
			result = 7;
		}
		return result;
	}

	public void setViewViisble(int viewViisble) {
		this.viewViisble = viewViisble;
	}

}
