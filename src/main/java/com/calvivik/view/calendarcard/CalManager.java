/*
 * Holds calendar state shared by every calendar view: a selected week date, a selected month date,
 * a registered week pager, and the range of years whose schedule data is already loaded.
 * setCalWeek stores a copy of the date. When the config value equals "1" and both year bounds are
 * nonzero, a selected year within one year of either bound starts a background load of the next
 * year outward, and the bound widens when that load succeeds. setMonthCal re-initializes the
 * registered week pager, so month selection flows through to the week view.
 */
package com.calvivik.view.calendarcard;

import com.calvivik.view.WorkCenterActivity;
import com.calvivik.view.bean.MenuItem;
import com.calvivik.view.util.CalUtil;
import com.calvivik.view.util.Constants;

import java.util.Calendar;
import java.util.Iterator;

public class CalManager {
    /**
     * Created lazily by getInstance and shared by all callers afterwards.
     */
    private static CalManager calManager = null;

    /**
     * Kept private so getCalWeek can hand out clones and callers never change the stored week
     * date.
     */
    private Calendar cal_week;

    private Calendar cal_month;

    private WeekViewPager weekViewPager;

    /**
     * Written by the loader thread and read on the caller's thread, hence volatile. Zero means
     * unknown, and setCalWeek loads nothing until both bounds are set through their setters.
     */
    private volatile int schedualDataMaxYear;
    private volatile int schedualDataMinYear;
    /**
     * Set before the loader thread starts and cleared when it ends, so at most one load runs at a
     * time.
     */
    private volatile boolean isLoadingData = false;

    private CalManager() {

    }

    public static CalManager getInstance() {
        if (calManager == null) {
            calManager = new CalManager();
        }
        return calManager;
    }

    /**
     * Defaults to the current time on first use and always returns a copy.
     */
    public Calendar getCalWeek() {
        if (cal_week == null) {
            cal_week = Calendar.getInstance();
        }
        return (Calendar) (cal_week.clone());
    }

    public void setCalWeek(Calendar cal_week) {
        this.cal_week = (Calendar) cal_week.clone();
        if (!isLoadingData
                && "1".equals(Constants.config.workflowview)
                && schedualDataMaxYear != 0 && schedualDataMinYear != 0) {
            int curYear = cal_week.get(Calendar.YEAR);
            // If the max bound is year Y and a date in Y is chosen, Y+1 > Y, so it loads from the
            // start of Y+1 to the start of Y+2 and, on success, the max becomes Y+1. The upper
            // check comes first, so one call loads in at most one direction.
            if (curYear + 1 > schedualDataMaxYear) {
                final int curYear_a = curYear;
                String fromdate = (curYear_a + 1) + "-01-01";
                String enddate = (curYear_a + 2) + "-01-01";
                loadData(curYear_a, fromdate, enddate, true);
            }
            // 如果点击向前翻日历，重新去拉取数据
            else if (curYear - 1 < schedualDataMinYear) {
                final int curYear_a = curYear;
                String fromdate = (curYear_a - 1) + "-01-01";
                String enddate = (curYear_a) + "-01-01";
                loadData(curYear_a, fromdate, enddate, false);
            }
        }
    }

    /**
     * The new bound is computed from curYear, not the old bound, so a jump of several years moves
     * the bound straight to one year past the chosen year.
     */
    private void loadData(final int curYear, final String fromdate,
            final String enddate,final boolean isChangedMax) {
        isLoadingData = true;
        new Thread() {
            public void run() {
                boolean resutl = CalUtil.updateSchduleDate(getScopeId(),
                        fromdate, enddate);
                if (resutl) {
                    if (isChangedMax) {
                        CalManager.this.schedualDataMaxYear = curYear + 1;
                    } else {
                        CalManager.this.schedualDataMinYear = curYear - 1;
                    }
                }
                // Cleared whether or not the update succeeded, so a failed year is requested again
                // on the next setCalWeek.
                isLoadingData = false;
            }
        }.start();

    }

    /**
     * Returns the scope of the first nav item whose module is "4". Returns an empty string when
     * the config value is not "1" or when no item matches.
     */
    private String getScopeId() {
        if ("1".equals(Constants.config.workflowview)) {
            Iterator<MenuItem> iterator = WorkCenterActivity.navItems
                    .iterator();
            MenuItem mi;
            while (iterator.hasNext()) {
                mi = iterator.next();
                if (mi.module.equals("4")) {
                    return mi.scope;
                }
            }

        }
        return "";
    }

    /**
     * Unlike getCalWeek, this returns the stored instance itself, so a caller's changes alter the
     * shared month date.
     */
    public Calendar getMonthCal() {
        if (cal_month == null) {
            cal_month = Calendar.getInstance();
        }
        return cal_month;
    }

    /**
     * Stores the caller's Calendar without copying it, then rebuilds the week pager so it follows
     * the new month.
     */
    public void setMonthCal(Calendar cal) {
        this.cal_month = cal;
        if (weekViewPager != null) {
            weekViewPager.init();
        }
    }

    public WeekViewPager getWeekViewPager() {
        return weekViewPager;
    }

    public void setWeekViewPager(WeekViewPager weekViewPager) {
        this.weekViewPager = weekViewPager;
    }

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
