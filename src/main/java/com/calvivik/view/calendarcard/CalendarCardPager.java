/*
 * A ViewPager of month cards fed by a CardPagerAdapter. init builds the adapter and passes it the
 * handler and schedule list held here. setCalHander and setAllShedules therefore affect pages only
 * when called before init. onTouchEvent lets ViewPager handle each event but reports it as
 * unconsumed.
 */
package com.calvivik.view.calendarcard;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.calvivik.view.bean.CalInfo;

import java.util.ArrayList;
import java.util.List;

public class CalendarCardPager extends ViewPager {
	private CardPagerAdapter mCardPagerAdapter;
	private Context context;
	private List<CalInfo> allShedules=new ArrayList<CalInfo>(1);
	private Handler calHander;

	/**
	 * The int argument is ignored.
	 */
	public CalendarCardPager(Context context, AttributeSet attrs,int i){
		super(context,attrs);
		this.context=context;
	}
	public CalendarCardPager(Context context, AttributeSet attrs){
		super(context,attrs);
		this.context=context;
	}
	public CalendarCardPager(Context context) {
		super(context);
		this.context = context;
	}

	public void setCalHander(Handler calHander) {
		this.calHander = calHander;
	}

	/**
	 * Each call replaces the adapter.
	 */
	public void init() {
		mCardPagerAdapter = new CardPagerAdapter(context);
		mCardPagerAdapter.setCalHander(calHander);
		mCardPagerAdapter.setAllShedules(allShedules);
		this.setAdapter(mCardPagerAdapter);
	}

	public CardPagerAdapter getCardPagerAdapter() {
		return mCardPagerAdapter;
	}
	
	public List<CalInfo> getAllShedules() {
		return allShedules;
	}
	public void setAllShedules(List<CalInfo> allShedules) {
		this.allShedules = allShedules;
	}
	@Override
	public boolean onTouchEvent(MotionEvent arg0) {
		super.onTouchEvent(arg0);
		return false;
		
	}

}
