/*
 * Serializable holder for one blog entry: author details, dates and times, mood, content in three
 * forms, image ids, flags and the comeFrom value, plus its lists of places and comments. Every
 * scalar is a string stored as given, so flags such as isHasLocation, isNew and isReplenish must
 * be compared as strings, and nothing ties isHasLocation to whether locationList holds anything.
 */
package com.calvivik.view.blog.common;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One micro-blog entry as the blog list requests return it, with its comments and places.
 */
public class BlogInfo implements Serializable {

	/**
	 * Fixed so serialized copies, lists included, still read back after compatible field changes;
	 * BlogLocation and DiscussInfo are Serializable too, which serializing the lists needs.
	 */
	private static final long serialVersionUID = 1L;

	private String id;
	private String userId;
	private String name;
	private String duty;
	private String managerId;
	private String imageUrl;
	private String workDate;
	private String createDate;
	private String createTime;
	private String lastUpdatetime;
	private String mood;
	private String exponent;
	private String content;
	/**
	 * content, htmlContent and textContent are independent fields; setting one does not update the
	 * others.
	 */
	private String htmlContent;
	private String textContent;
	/**
	 * All image ids sit in this one string; any splitting into single ids happens outside this
	 * class.
	 */
	private String imageIds;
	private String isHasLocation;
	private String comeFrom;
	private String isNew;
	private String isReplenish;
	/**
	 * Null until set; the getter returns and the setter keeps this very list, not a copy, so a
	 * caller that edits it edits the entry.
	 */
	private ArrayList<BlogLocation> locationList;
	/**
	 * Same sharing as locationList: comments added to the returned list show up in this entry and
	 * in any later serialization of it.
	 */
	private ArrayList<DiscussInfo> discussInfos;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDuty() {
		return duty;
	}

	public void setDuty(String duty) {
		this.duty = duty;
	}

	public String getManagerId() {
		return managerId;
	}

	public void setManagerId(String managerId) {
		this.managerId = managerId;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getWorkDate() {
		return workDate;
	}

	public void setWorkDate(String workDate) {
		this.workDate = workDate;
	}

	public String getCreateDate() {
		return createDate;
	}

	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getLastUpdatetime() {
		return lastUpdatetime;
	}

	public void setLastUpdatetime(String lastUpdatetime) {
		this.lastUpdatetime = lastUpdatetime;
	}

	public String getMood() {
		return mood;
	}

	public void setMood(String mood) {
		this.mood = mood;
	}

	public String getExponent() {
		return exponent;
	}

	public void setExponent(String exponent) {
		this.exponent = exponent;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getHtmlContent() {
		return htmlContent;
	}

	public void setHtmlContent(String htmlContent) {
		this.htmlContent = htmlContent;
	}

	public String getTextContent() {
		return textContent;
	}

	public void setTextContent(String textContent) {
		this.textContent = textContent;
	}

	public String getImageIds() {
		return imageIds;
	}

	public void setImageIds(String imageIds) {
		this.imageIds = imageIds;
	}

	public String getIsHasLocation() {
		return isHasLocation;
	}

	public void setIsHasLocation(String isHasLocation) {
		this.isHasLocation = isHasLocation;
	}

	public String getComeFrom() {
		return comeFrom;
	}

	public void setComeFrom(String comeFrom) {
		this.comeFrom = comeFrom;
	}

	public String getIsNew() {
		return isNew;
	}

	public void setIsNew(String isNew) {
		this.isNew = isNew;
	}

	public String getIsReplenish() {
		return isReplenish;
	}

	public void setIsReplenish(String isReplenish) {
		this.isReplenish = isReplenish;
	}

	public ArrayList<BlogLocation> getLocationList() {
		return locationList;
	}

	public void setLocationList(ArrayList<BlogLocation> locationList) {
		this.locationList = locationList;
	}

	public ArrayList<DiscussInfo> getDiscussInfos() {
		return discussInfos;
	}

	public void setDiscussInfos(ArrayList<DiscussInfo> discussInfos) {
		this.discussInfos = discussInfos;
	}
}
