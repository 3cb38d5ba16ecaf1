/*
 * Serializable holder for one follow group's id, owner user id, name and member count, all kept as
 * strings with plain getters and setters and no checks.
 */
package com.calvivik.view.blog.common;

import java.io.Serializable;

/**
 * A group of followed users, with its member count.
 */
public class AttentionGroup implements Serializable {

	/**
	 * Fixed so serialized copies still read back after compatible field changes.
	 */
	private static final long serialVersionUID = 1L;

	private String id;
	private String userId;
	private String groupName;
	private String count;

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

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getCount() {
		return count;
	}

	public void setCount(String count) {
		this.count = count;
	}
}
