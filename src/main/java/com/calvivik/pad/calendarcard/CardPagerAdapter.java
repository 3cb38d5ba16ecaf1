/*
 * Feeds a ViewPager with CalendarCard month pages. Page p shows the current month shifted by p −
 * 2000 months, so page 2000 is this month and page 1999 the one before. Only pages above 3 get the
 * click handler, the date and the schedule list and are filled; lower pages are added without a
 * date. Each page object is the card view itself, and no pager state is saved or restored.
 */
package com.calvivik.pad.calendarcard;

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

	private Context mContext;
	
	/**
	 * Page index of the current month: page offMonth + n shows the month n months later.
	 */
	public static final int offMonth = 2000;
	/***
	 *抛出 card  item点击事件
	 */
	private Handler calHander;
	/**
	 * all shedule data, 用于向month card传递allshedule 对象
	 */
	private List<CalInfo> allShedules  = new ArrayList<CalInfo>(1);
	

	public CardPagerAdapter(Context ctx) {
		mContext = ctx;
	}

	

	@Override
	public Object instantiateItem(View collection, int position) {
		// CalendarCard builds its grid from position 3, but only positions above 3 get a date and
		// are filled here.
		CalendarCard card = new CalendarCard(mContext,position);
		if(position>3){
			card.setId(position);
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.MONTH, position-offMonth);
			card.setCalHander(calHander);
			card.setDateDisplay(cal);
			card.setAllShedules(allShedules);
			card.notifyChanges();
			((ViewPager) collection).addView(card, 0);
		}else{
			card.setId(position);
			((ViewPager) collection).addView(card, 0);
		}
		return card;
	}

	public void setCalHander(Handler calHander) {
		this.calHander = calHander;
	}

	@Override
	public int getCount() {
		// 足够大的数值
		return Integer.MAX_VALUE;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the card itself, so an identity check matches a page to its
		// view.
		return view == object;
	}

	@Override
	public void finishUpdate(View container) {
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
	}

	@Override
	public Parcelable saveState() {
		return null;
	}

	@Override
	public void startUpdate(View container) {
	}

	@Override
	public void destroyItem(View collection, int position, Object view) {
		((ViewPager) collection).removeView((View) view);
	}

	public List<CalInfo> getAllShedules() {
		return allShedules;
	}

	public void setAllShedules(List<CalInfo> allShedules) {
		this.allShedules = allShedules;
	}
}
