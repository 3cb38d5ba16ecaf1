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

public class CardPagerAdapter extends PagerAdapter {
	/**
	 * Position that shows the current month. Position p shows month p - 2000, so 2001 is next
	 * month and 1999 is last month.
	 */
	public static final int offMonth = 2000;
	private Context mContext;
	private List<CalInfo> allShedules = new ArrayList<CalInfo>(1);
	private Handler calHander;

	public CardPagerAdapter(Context ctx) {
		this.mContext = ctx;
	}

	@Override
	public int getCount() {
		// Effectively unbounded, so paging can go far in either direction.
		return Integer.MAX_VALUE;
	}

	/**
	 * Create the page for the given position. The adapter is responsible for
	 * adding the view to the container given here, although it only must ensure
	 * this is done by the time it returns from {@link #finishUpdate}.
	 * 
	 * @param collection
	 *            The containing View in which the page will be shown.
	 * @param position
	 *            The page position to be instantiated.
	 * @return Returns an Object representing the new page.
	 */
	@Override
	public Object instantiateItem(View collection, final int position) {
		// Only positions above 3 get a date, handler and filled cells. Lower positions are added
		// with just their id.
		CalendarCard card = new CalendarCard(mContext, position);
		if (position > 3) {
			card.setId(position);
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.MONTH, position - offMonth);

			card.setCalHander(calHander);
			card.setDateDisplay(cal);
			card.setAllShedules(allShedules);
			card.notifyChanges();
			((ViewPager) collection).addView(card, 0);

		}

		else {
			card.setId(position);
			((ViewPager) collection).addView(card, 0);
		}

		return card;

	}

	public void setCalHander(Handler calHander) {
		this.calHander = calHander;
	}

	public List<CalInfo> getAllShedules() {
		return allShedules;
	}

	public void setAllShedules(List<CalInfo> allShedules) {
		this.allShedules = allShedules;
	}

	/**
	 * Remove a page for the given position. The adapter is responsible for
	 * removing the view from its container, although it only must ensure this
	 * is done by the time it returns from {@link #finishUpdate}.
	 * 
	 * @param collection
	 *            The containing View from which the page will be removed.
	 * @param position
	 *            The page position to be removed.
	 * @param view
	 *            The same object that was returned by
	 *            {@link #instantiateItem(View, int)}.
	 */
	@Override
	public void destroyItem(View collection, int position, Object view) {
		((ViewPager) collection).removeView((View) view);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Valid because instantiateItem returns the card view itself.
		return view == object;
	}

	@Override
	public void finishUpdate(View arg0) {
	}

	@Override
	public void restoreState(Parcelable arg0, ClassLoader arg1) {
	}

	@Override
	public Parcelable saveState() {
		// No pager state is saved.
		return null;
	}

	@Override
	public void startUpdate(View arg0) {

	}

}
