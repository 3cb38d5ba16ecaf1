/*
 * A holder for one row of a list: an int type, an int icon, and first title, second title and
 * detail strings. Each is stored and returned unchanged.
 */
package com.calvivik.view.bean;

/**
 * One row of the voice assistant list.
 */
public class SpeechDemoBean {
	private int type;
	/**
	 * Icon is an int, so when unset it is 0 rather than null.
	 */
	private int icon;
	private String firstTitle;
	private String secondTitle;
	private String detail;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getIcon() {
		return icon;
	}

	public void setIcon(int icon) {
		this.icon = icon;
	}

	public String getFirstTitle() {
		return firstTitle;
	}

	public void setFirstTitle(String firstTitle) {
		this.firstTitle = firstTitle;
	}

	public String getSecondTitle() {
		return secondTitle;
	}

	public void setSecondTitle(String secondTitle) {
		this.secondTitle = secondTitle;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}
}
