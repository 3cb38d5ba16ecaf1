/*
 * Keeps one shared instance holding the selected week date, the selected month date and the week
 * pager, and tracks the range of years whose schedule data is loaded. Setting the week date stores
 * a copy. When the workflow view setting is "1" and both year bounds are nonzero, it also loads
 * the year just past an edge of that range on a background thread. setMonthCal stores the date and
 * rebuilds the registered week pager. The year bounds must be set from outside before any load can
 * start.
 */
package com.calvivik.pad.calendarcard;

import com.calvivik.pad.FrameActivity;
import com.calvivik.view.bean.MenuItem;
import com.calvivik.view.util.CalUtil;
import com.calvivik.view.util.Constants;

import java.util.Calendar;

public class CalManager {
	
	private static CalManager calManager;
	
	private CalManager(){};
	
	public static CalManager getInstance(){
		if(calManager == null){
			calManager = new CalManager();
		}
		return calManager;
	}
	
	private Calendar cal_week;
	
	/**
	 * Starts at the current time on first use and always hands out a clone, so callers cannot
	 * change the stored week date.
	 */
	public Calendar getCalWeek() {
		if (cal_week == null) {
			cal_week = Calendar.getInstance();
		}
		return (Calendar)cal_week.clone();
	}

	public WeekViewPager getWeekViewPager() {
		return weekViewPager;
	}

	public void setWeekViewPager(WeekViewPager weekViewPager) {
		this.weekViewPager = weekViewPager;
	}

	/**
	 * Example: with max year M and a selected year of M, M+1 exceeds M, so the range (M+1)-01-01
	 * to (M+2)-01-01 is requested. The min-year branch runs only when the max branch does not, so
	 * at most one year is requested per call.
	 */
	public void setCalWeek(Calendar cal_week) {
		this.cal_week = (Calendar) cal_week.clone();
		if(isLoadingData){
			return;
		}
		if(!"1".equals(Constants.config.workflowview)){
			return;
		}
		if(schedualDataMaxYear == 0 || schedualDataMinYear == 0){
			return;
		}
		int curYear = cal_week.get(Calendar.YEAR);
		if(curYear + 1 > schedualDataMaxYear){
			final String fromdate = curYear + 1 + "-01-01";
			final String enddate = curYear + 2 + "-01-01";
			final int curYear2 = curYear;
			loadData(curYear2, fromdate, enddate,true);
		}else if(curYear -1 < schedualDataMinYear){
			final String fromdate = curYear - 1 + "-01-01";
			final String enddate = curYear + "-01-01";
			final int curYear2 = curYear;
			loadData(curYear2, fromdate, enddate,false);
		}
	}
	/**
	 * The busy flag blocks further loads until the thread finishes. A bound moves by one year only
	 * when the update reports success, so a failed year is requested again on a later call.
	 */
	private void loadData(final int curYear2,
			final String fromdate, final String enddate,final boolean isChangedMax) {
		isLoadingData = true;
		new Thread(){
			@Override
			public void run() {
				boolean resutl = CalUtil.updateSchduleDate(getScopeId(), fromdate, enddate);
				if(resutl){
					if(isChangedMax){
						schedualDataMaxYear = curYear2 + 1;
					}else{
						schedualDataMinYear = curYear2 - 1;
					}
				}
				isLoadingData = false;
			}
		}.start();
	}
	
	/**
	 * Returns the scope of the first navigation item whose module is "4", or an empty string when
	 * none matches or the workflow view is not "1".
	 */
	private String getScopeId(){
		if("1".equals(Constants.config.workflowview)){
			for(MenuItem mi : FrameActivity.navItems){
				if(mi.module.equals("4")){
					return mi.scope;
				}
			}
		}
		return "";
	}
	
	/**
	 * Returns the stored object itself, unlike getCalWeek, so a caller's changes alter the month
	 * date.
	 */
	public Calendar getMonthCal() {
		if (cal_month == null) {
			cal_month = Calendar.getInstance();
		}
		return cal_month;
	}

	public void setMonthCal(Calendar cal) {
		cal_month = cal;
		if (weekViewPager != null) {
			weekViewPager.init();
		}
	}

	private Calendar cal_month;
	private WeekViewPager weekViewPager;
	
	
	
	private volatile int schedualDataMaxYear;
	private volatile int schedualDataMinYear;
	private volatile boolean isLoadingData = false;

	public int getSchedualDataMaxYear() {
		return schedualDataMaxYear;
	}

	public void setSchedualDataMaxYear(int schedualDataMaxYear) {
		this.schedualDataMaxYear = schedualDataMaxYear;
	}

	public int getSchedualDataMinYear() {
		return schedualDataMinYear;
	}

	public void setSchedualDataMinYear(int schedualDataMinYear) {
		this.schedualDataMinYear = schedualDataMinYear;
	}
}
