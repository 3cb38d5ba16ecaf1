/*
 * Serializable holder for one comment: its id, author id, name and picture URL, dates and time,
 * text, comment type, the discussantId and beDiscussantId values and comeFrom. All are strings
 * stored as given; BlogInfo carries a list of these, so they are serialized along with the entry.
 */
package com.calvivik.view.blog.common;

import java.io.Serializable;

/**
 * One comment on a blog entry.
 */
public class DiscussInfo implements Serializable {

	/**
	 * Fixed so comments inside a serialized BlogInfo still read back after compatible field
	 * changes.
	 */
	private static final long serialVersionUID = 1L;

	private String id;
	private String userId;
	private String name;
	private String imageUrl;
	private String workDate;
	private String createDate;
	private String createTime;
	private String content;
	/**
	 * Kept as a string; this class neither checks nor interprets the type value.
	 */
	private String commentType;
	private String discussantId;
	private String beDiscussantId;
	private String comeFrom;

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

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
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

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getCommentType() {
		return commentType;
	}

	public void setCommentType(String commentType) {
		this.commentType = commentType;
	}

	public String getDiscussantId() {
		return discussantId;
	}

	public void setDiscussantId(String discussantId) {
		this.discussantId = discussantId;
	}

	public void setBeDiscussantId(String beDiscussantId) {
		this.beDiscussantId = beDiscussantId;
	}

	public void setComeFrom(String comeFrom) {
		this.comeFrom = comeFrom;
	}
}
