/*
 * Mutable holder for one calendar list row: a title, a list of CalInfo entries, and two flags,
 * each read and written through a getter and setter.
 */
package com.calvivik.view.bean;

import java.util.List;

public class CalListItem {
	private boolean isToday;
	private boolean hasSchedule;

	/** 日期和星期几 */
	private String title;
	/** 日程信息 */
	private List<CalInfo> info;

	/**
	 * The field isToday has the getter isToday and the setter setToday, so bean tools that name
	 * properties from accessors see a property called today.
	 */
	public boolean isToday() {
		return isToday;
	}

	public void setToday(boolean isToday) {
		this.isToday = isToday;
	}

	public boolean isHasSchedule() {
		return hasSchedule;
	}

	public void setHasSchedule(boolean hasSchedule) {
		this.hasSchedule = hasSchedule;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public List<CalInfo> getInfo() {
		return info;
	}

	/**
	 * The passed list reference is stored as is, so later changes the caller makes to that list
	 * show through getInfo.
	 */
	public void setInfo(List<CalInfo> info) {
		this.info = info;
	}

}
