/*
 * Serializable holder for one user's id, name, picture URL, department, sub name, job title, sex
 * and new flag, all kept as strings exactly as set; no field is checked or parsed.
 */
package com.calvivik.view.blog.common;

import java.io.Serializable;

/**
 * A user in the blog attention lists (followed or following).
 */
public class AttentionInfo implements Serializable {

	/**
	 * Fixed so serialized copies still read back after compatible field changes.
	 */
	private static final long serialVersionUID = 1L;

	private String userId;
	private String userName;
	/**
	 * Stored as given; nothing here checks that it is a well-formed URL.
	 */
	private String imageUrl;
	private String deptName;
	private String subName;
	private String jobTitle;
	private String sex;
	private String isNew;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getDeptName() {
		return deptName;
	}

	public void setDeptName(String deptName) {
		this.deptName = deptName;
	}

	public String getSubName() {
		return subName;
	}

	public void setSubName(String subName) {
		this.subName = subName;
	}

	public String getJobTitle() {
		return jobTitle;
	}

	public void setJobTitle(String jobTitle) {
		this.jobTitle = jobTitle;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public void setIsNew(String isNew) {
		this.isNew = isNew;
	}
}
