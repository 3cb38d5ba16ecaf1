/*
 * Shared flags, both true at first, that views check before handling touches. CalendarCard takes
 * every touch while canScrollTouch is false. canWeekPagerTouch is only stored and returned here.
 */
package com.calvivik.view.calendarcard;

public class ScrollViewTouchManager {

	/**
	 * Public and created lazily by getInstance.
	 */
	public static ScrollViewTouchManager instance;
	private boolean canScrollTouch = true;
	private boolean canWeekPagerTouch = true;
	private ScrollViewTouchManager() {

	}

	public static ScrollViewTouchManager getInstance() {
		if (instance == null) {
			instance = new ScrollViewTouchManager();
		}
		return instance;
	}

	public boolean isCanScrollTouch() {
		return canScrollTouch;
	}

	public void setCanScrollTouch(boolean canScrollSlding) {
		this.canScrollTouch = canScrollSlding;
	}

	public boolean isCanWeekPagerTouch() {
		return canWeekPagerTouch;
	}

	public void setCanWeekPagerTouch(boolean canWeekPagerTouch) {
		this.canWeekPagerTouch = canWeekPagerTouch;
	}
	

}
