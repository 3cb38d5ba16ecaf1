/*
 * Carries one chat group as plain serializable fields that are set and read through accessors,
 * with nothing validated or derived. The two lists are stored and returned by reference, so
 * changing a returned list changes the bean's own list. Both lists stay null until they are set,
 * and nothing keeps users and headerUrls the same length.
 */
package com.calvivik.view.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One chat group: id, name, subject, type, join time, members and member head urls.
 */
public class ChatGroupBean implements Serializable {
	private static final long serialVersionUID = 1L;

	private String groupId;
	private String groupName;
	private String subject;
	private String type;
	/**
	 * Join time kept as raw text; this class neither parses nor checks its format.
	 */
	private String jointime;
	private ArrayList<String> users;
	private ArrayList<String> headerUrls;

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getJointime() {
		return jointime;
	}

	public void setJointime(String jointime) {
		this.jointime = jointime;
	}

	public ArrayList<String> getUsers() {
		return users;
	}

	public void setUsers(ArrayList<String> users) {
		this.users = users;
	}

	public ArrayList<String> getHeaderUrls() {
		return headerUrls;
	}

	public void setHeaderUrls(ArrayList<String> headerUrls) {
		this.headerUrls = headerUrls;
	}
}
