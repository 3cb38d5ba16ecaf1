package com.calvivik.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.calvivik.view.calendarcard.WeekViewPager;

/**
 * Week bar that stays on top of the calendar while the month is scrolled away. Touches on it
 * are handed to the week pager, so swiping the bar turns the weeks.
 */
public class TopViewPageLinearlayout extends LinearLayout {

	private WeekViewPager weekPager;

	public TopViewPageLinearlayout(Context context) {
		super(context);
	}

	public TopViewPageLinearlayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setWeekPager(WeekViewPager weekPager) {
		this.weekPager = weekPager;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (weekPager != null && getVisibility() == VISIBLE) {
			weekPager.dispatchTouchEvent(event);
			return true;
		}
		return super.onTouchEvent(event);
	}
}
