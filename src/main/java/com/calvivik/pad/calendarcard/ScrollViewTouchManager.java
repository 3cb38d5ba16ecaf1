/*
 * Holds two touch flags, both initially true, shared through one lazily created instance.
 * CalendarCard reads canScrollTouch when intercepting touches and clears it when an out-of-month
 * cell is clicked. canWeekPagerTouch is only stored and returned here.
 */
package com.calvivik.pad.calendarcard;

public class ScrollViewTouchManager {
	
	public static ScrollViewTouchManager instance;
	
	private ScrollViewTouchManager(){}
	
	public static ScrollViewTouchManager getInstance(){
		if(instance == null){
			instance = new ScrollViewTouchManager();
		}
		return instance;
	}

	private boolean canScrollTouch = true;
	
	/**
	 * 默认为true，为false时月历card拦截触摸事件
	 */
	public boolean isCanScrollTouch() {
		return canScrollTouch;
	}

	public void setCanScrollTouch(boolean canScrollSlding) {
		this.canScrollTouch = canScrollSlding;
	}
	
	private boolean canWeekPagerTouch = true;

	public boolean isCanWeekPagerTouch() {
		return canWeekPagerTouch;
	}

	public void setCanWeekPagerTouch(boolean canWeekPagerTouch) {
		this.canWeekPagerTouch = canWeekPagerTouch;
	}
	
	

}
