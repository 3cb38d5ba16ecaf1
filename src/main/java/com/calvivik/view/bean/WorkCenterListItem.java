package com.calvivik.view.bean;

/**
 * One selectable row of the work center list.
 */
public class WorkCenterListItem {
	private String title;
	private boolean checked;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
