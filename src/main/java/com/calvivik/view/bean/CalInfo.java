/*
 * Plain data holder for one calendar entry; each field is read and written only through its own
 * getter and setter, none of which checks or converts the value, so an instance carries whatever
 * its loader put in. Dates are kept three ways side by side: the startdate and enddate strings,
 * the dtstart and dtend longs, and the split year, month and day ints. Nothing here keeps them in
 * step.
 */
package com.calvivik.view.bean;

import java.io.Serializable;

/**
 * One schedule (calendar event), from the server, the local schedule table or the device calendar.
 */
public class CalInfo implements Serializable {
	/**
	 * The fixed serialVersionUID lets Java serialization read back an instance written before
	 * fields were added or removed; fields missing from the stream come back as null or 0.
	 */
	private static final long serialVersionUID = 1L;

	private String id;
	private String calId;
	private String title;
	private String notes;
	private String description;
	private String startdate;
	private String enddate;
	private String touser;
	private String urgentlevel;
	private String alarmtype;
	private String alarmstart;
	private String alarmend;
	private String scheduletype;
	private String creatorid;
	/**
	 * canEdit and canFinish are strings rather than booleans, so callers must test their text;
	 * they stay null until set.
	 */
	private String canEdit;
	private String canFinish;
	private String customAppPackage;
	/**
	 * dtstart and dtend default to 0 until set, and setting them leaves startdate and enddate
	 * untouched, and the reverse.
	 */
	private long dtstart;
	private long dtend;
	/**
	 * The split date fields start at 0 and accept any int; nothing checks that a month or day is
	 * in range or that the end falls after the start.
	 */
	private int start_year;
	private int start_month;
	private int start_day;
	private int end_year;
	private int end_month;
	private int end_day;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCalId() {
		return calId;
	}

	public void setCalId(String calId) {
		this.calId = calId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getStartdate() {
		return startdate;
	}

	public void setStartdate(String startdate) {
		this.startdate = startdate;
	}

	public String getEnddate() {
		return enddate;
	}

	public void setEnddate(String enddate) {
		this.enddate = enddate;
	}

	public String getTouser() {
		return touser;
	}

	public void setTouser(String touser) {
		this.touser = touser;
	}

	public String getUrgentlevel() {
		return urgentlevel;
	}

	public void setUrgentlevel(String urgentlevel) {
		this.urgentlevel = urgentlevel;
	}

	public String getAlarmtype() {
		return alarmtype;
	}

	public void setAlarmtype(String alarmtype) {
		this.alarmtype = alarmtype;
	}

	public String getAlarmstart() {
		return alarmstart;
	}

	public void setAlarmstart(String alarmstart) {
		this.alarmstart = alarmstart;
	}

	public String getAlarmend() {
		return alarmend;
	}

	public void setAlarmend(String alarmend) {
		this.alarmend = alarmend;
	}

	public String getScheduletype() {
		return scheduletype;
	}

	public void setScheduletype(String scheduletype) {
		this.scheduletype = scheduletype;
	}

	public String getCreatorid() {
		return creatorid;
	}

	public void setCreatorid(String creatorid) {
		this.creatorid = creatorid;
	}

	public String getCanEdit() {
		return canEdit;
	}

	public void setCanEdit(String canEdit) {
		this.canEdit = canEdit;
	}

	public String getCanFinish() {
		return canFinish;
	}

	public void setCanFinish(String canFinish) {
		this.canFinish = canFinish;
	}

	public String getCustomAppPackage() {
		return customAppPackage;
	}

	public void setCustomAppPackage(String customAppPackage) {
		this.customAppPackage = customAppPackage;
	}

	/**
	 * Returns 0 for an entry whose dtstart was never set, which a caller cannot tell apart from
	 * one explicitly set to 0.
	 */
	public long getDtstart() {
		return dtstart;
	}

	public void setDtstart(long dtstart) {
		this.dtstart = dtstart;
	}

	public long getDtend() {
		return dtend;
	}

	public void setDtend(long dtend) {
		this.dtend = dtend;
	}

	public int getStart_year() {
		return start_year;
	}

	public void setStart_year(int start_year) {
		this.start_year = start_year;
	}

	public int getStart_month() {
		return start_month;
	}

	public void setStart_month(int start_month) {
		this.start_month = start_month;
	}

	public int getStart_day() {
		return start_day;
	}

	public void setStart_day(int start_day) {
		this.start_day = start_day;
	}

	public int getEnd_year() {
		return end_year;
	}

	public void setEnd_year(int end_year) {
		this.end_year = end_year;
	}

	public int getEnd_month() {
		return end_month;
	}

	public void setEnd_month(int end_month) {
		this.end_month = end_month;
	}

	public int getEnd_day() {
		return end_day;
	}

	public void setEnd_day(int end_day) {
		this.end_day = end_day;
	}
}
