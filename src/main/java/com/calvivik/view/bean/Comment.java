/*
 * Models one discussion reply as a tree node that may point to a parent and holds a list of child
 * replies. Most fields are public and also have accessors, so both routes read and write the same
 * values. Parent and children are kept separately: add does not set the child's parent, and
 * setParent does not append to the parent's list. Callers must keep both sides in step for
 * getLevel to match the list structure.
 */
package com.calvivik.view.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One reply of a document discussion, with its children (replies to it) and parent.
 */
public class Comment implements Serializable {
	private static final long serialVersionUID = 1L;

	public String id;
	public String name;
	public String date;
	public String content;
	public String headerUrl;
	public String replyuserid;
	public String replymainid;
	public String replytype;
	public String rownername;
	public boolean favorite;
	public boolean canread;
	public boolean canreply;
	public boolean isHave;
	public boolean isPraised;
	public boolean isLoading;
	public int praiseCount;
	public String[] aboutImgs;
	/**
	 * Null for a top-level reply; getLevel follows this link recursively, so every chain must end
	 * at a null parent.
	 */
	private Comment parent;
	private List<Comment> children = new ArrayList<Comment>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getHeaderUrl() {
		return headerUrl;
	}

	public void setHeaderUrl(String headerUrl) {
		this.headerUrl = headerUrl;
	}

	public boolean isFavorite() {
		return favorite;
	}

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}

	public boolean isCanread() {
		return canread;
	}

	public void setCanread(boolean canread) {
		this.canread = canread;
	}

	public boolean isCanreply() {
		return canreply;
	}

	public void setCanreply(boolean canreply) {
		this.canreply = canreply;
	}

	public Comment getParent() {
		return parent;
	}

	public void setParent(Comment parent) {
		this.parent = parent;
	}

	/** The replies to this comment, in the order they were added; never null. */
	public List<Comment> getChildren() {
		return children;
	}

	public void add(Comment child) {
		children.add(child);
	}

	/** 0 for a comment without parent, else one more than its parent's level. */
	public int getLevel() {
		// Example: a reply to a reply to a top-level comment gets 0 for the top, then 1, then 2.
		return parent == null ? 0 : parent.getLevel() + 1;
	}
}
