/*
 * Describes one work-center menu entry: module and scope ids, title, url, target, icon resource,
 * unread text, image url, and show, select and check flags. Every constructor with arguments
 * reaches the two-argument one through a chain, so title and icon are set first and ids and check
 * fields are layered on after. The class is Serializable, and every field is a String, int or
 * boolean, so the whole entry can be serialized.
 */
package com.calvivik.view.bean;

import java.io.Serializable;

public class WorkCenterMenuBean implements Serializable {
	private String moduleid;
	private String scopeid;
	private String title;
	private String url;
	private String target;
	private int icon;
	/**
	 * Kept as a String; nothing here parses it or treats it as a number.
	 */
	private String unread;
	/**
	 * Defaults to true, unlike the other flags, so every constructor yields a visible entry until
	 * setShow(false) is called.
	 */
	private boolean isShow = true;
	private String imageUrl;
	/**
	 * Separate from isChecked; the two flags are never updated together.
	 */
	private boolean isSelected;
	private boolean isChecked;
	/**
	 * Only the constructors that take a checked flag set this; with any other constructor it stays
	 * 0.
	 */
	private int checkedICon;
	/**
	 * Stays 0 unless set by a constructor with an id argument or by setId; the four- and
	 * six-argument forms leave it at 0.
	 */
	private int id;
	/**
	 * Set only by the eight-argument constructor or setCanChecked, and not tied to isChecked, so
	 * isChecked can be true while this is false.
	 */
	private boolean canChecked;

	public WorkCenterMenuBean() {

	}

	public WorkCenterMenuBean(String title, int icon) {
		this.title = title;
		this.icon = icon;
	}

	public WorkCenterMenuBean(String moduleid, String scopeid, String title, int icon) {
		this(title, icon);
		this.moduleid = moduleid;
		this.scopeid = scopeid;
	}

	public WorkCenterMenuBean(String moduleid, String scopeid, String title, int icon, int id) {
		this(moduleid, scopeid, title, icon);
		this.id = id;
	}

	public WorkCenterMenuBean(String moduleid, String scopeid, String title, int icon, boolean isChecked, int checkedICon, int id) {
		this(moduleid, scopeid, title, icon);
		this.isChecked = isChecked;
		this.checkedICon = checkedICon;
		this.id = id;
	}
	/**
	 * Like the seven-argument form but also sets canChecked; here the boolean order is isChecked,
	 * then canChecked.
	 */
	public WorkCenterMenuBean(String moduleid, String scopeid, String title, int icon, boolean isChecked, boolean canChecked, int checkedICon, int id) {
		this(moduleid, scopeid, title, icon);
		this.isChecked = isChecked;
		this.canChecked = canChecked;
		this.checkedICon = checkedICon;
		this.id = id;
	}

	/**
	 * Same as the seven-argument form except that id is left at 0.
	 */
	public WorkCenterMenuBean(String moduleid, String scopeid, String title, int icon, boolean isChecked, int checkedICon) {
		this(moduleid, scopeid, title, icon);
		this.isChecked = isChecked;
		this.checkedICon = checkedICon;
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

	public String getModuleid() {
		return moduleid;
	}

	public void setModuleid(String moduleid) {
		this.moduleid = moduleid;
	}

	public String getScopeid() {
		return scopeid;
	}

	public void setScopeid(String scopeid) {
		this.scopeid = scopeid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public int getIcon() {
		return this.icon;
	}

	public void setIcon(int icon) {
		this.icon = icon;
	}

	public String getUnread() {
		return unread;
	}

	public void setUnread(String unread) {
		this.unread = unread;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public boolean isChecked() {
		return isChecked;
	}

	public void setChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}

	public int getCheckedICon() {
		return checkedICon;
	}

	public void setCheckedICon(int checkedICon) {
		this.checkedICon = checkedICon;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public boolean isShow() {
		return isShow;
	}

	public void setShow(boolean isShow) {
		this.isShow = isShow;
	}

	public boolean isCanChecked() {
		return canChecked;
	}

	public void setCanChecked(boolean canChecked) {
		this.canChecked = canChecked;
	}
}
