/*
 * Holds the detail of one document as plain fields filled through setters and read through
 * getters, with no value parsed, checked or derived. Dates and times are split into separate
 * strings, and counters are strings too, so callers must parse them to get numbers. The deletion
 * right is text, while the reply and favourite rights are booleans, so each is read in its own
 * way. The items list is stored and handed out by reference and stays null until it is set.
 */
package com.calvivik.view.bean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Detail of one document: title, urls, owner, dates, counters, rights and attachment rows.
 */
public class DocDetailBean {
	private String title;
	private String viewurl;
	private String contenturl;
	private String creator;
	/**
	 * Creation date and time are held in two fields, so a display that needs both must join them.
	 */
	private String createdDate;
	private String createdTime;
	private String lastModifiedDate;
	private String lastModifiedTime;
	private String lastModifier;
	private String ownerId;
	private String ownerName;
	/**
	 * Read count is held as text and no conversion happens here, so a non-numeric value passes
	 * through unchanged.
	 */
	private String readedSum;
	private String feedbackSum;
	private String directory;
	private String ownerHeaderUrl;
	/**
	 * Kept as a string, unlike canreply; this class gives it no true or false meaning.
	 */
	private String candel;
	private boolean canreply;
	private boolean isfavourite;
	/**
	 * Each row is a map from string keys to string values; which keys appear depends on whoever
	 * fills the bean.
	 */
	private ArrayList<Map<String,String>> items;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getViewurl() {
		return viewurl;
	}

	public void setViewurl(String viewurl) {
		this.viewurl = viewurl;
	}

	public String getContenturl() {
		return contenturl;
	}

	public void setContenturl(String contenturl) {
		this.contenturl = contenturl;
	}

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public String getCreatedDate() {
		return createdDate;
	}

	public void setCreatedDate(String createdDate) {
		this.createdDate = createdDate;
	}

	public String getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(String createdTime) {
		this.createdTime = createdTime;
	}

	public String getLastModifiedDate() {
		return lastModifiedDate;
	}

	public void setLastModifiedDate(String lastModifiedDate) {
		this.lastModifiedDate = lastModifiedDate;
	}

	public String getLastModifiedTime() {
		return lastModifiedTime;
	}

	public void setLastModifiedTime(String lastModifiedTime) {
		this.lastModifiedTime = lastModifiedTime;
	}

	public String getLastModifier() {
		return lastModifier;
	}

	public void setLastModifier(String lastModifier) {
		this.lastModifier = lastModifier;
	}

	public String getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(String ownerId) {
		this.ownerId = ownerId;
	}

	public String getOwnerName() {
		return ownerName;
	}

	public void setOwnerName(String ownerName) {
		this.ownerName = ownerName;
	}

	public String getReadedSum() {
		return readedSum;
	}

	public void setReadedSum(String readedSum) {
		this.readedSum = readedSum;
	}

	public String getFeedbackSum() {
		return feedbackSum;
	}

	public void setFeedbackSum(String feedbackSum) {
		this.feedbackSum = feedbackSum;
	}

	public String getDirectory() {
		return directory;
	}

	public void setDirectory(String directory) {
		this.directory = directory;
	}

	public String getOwnerHeaderUrl() {
		return ownerHeaderUrl;
	}

	public void setOwnerHeaderUrl(String ownerHeaderUrl) {
		this.ownerHeaderUrl = ownerHeaderUrl;
	}

	public String getCandel() {
		return candel;
	}

	public void setCandel(String candel) {
		this.candel = candel;
	}

	public boolean isCanreply() {
		return canreply;
	}

	public void setCanreply(boolean canreply) {
		this.canreply = canreply;
	}

	/**
	 * The getter repeats the is prefix because the field itself is named isfavourite.
	 */
	public boolean isIsfavourite() {
		return isfavourite;
	}

	public void setIsfavourite(boolean isfavourite) {
		this.isfavourite = isfavourite;
	}

	public ArrayList<Map<String,String>> getItems() {
		return items;
	}

	public void setItems(ArrayList<Map<String,String>> items) {
		this.items = items;
	}
}
