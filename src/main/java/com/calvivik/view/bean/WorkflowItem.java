/*
 * A serializable row of a workflow list. Its fields are public, so they can be filled directly.
 * Getters cover only some fields, and status is the only one with a setter.
 */
package com.calvivik.view.bean;

import java.io.Serializable;

/**
 * One row of a workflow (to-do) list, as read from the server.
 */
public class WorkflowItem implements Serializable {
	/**
	 * The serial version is fixed, so serialized copies remain compatible while the field names
	 * and types stay the same.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * All fields are public strings, including isnew and implev. Any code can read or write them
	 * without going through the accessors.
	 */
	public String wfid;
	public String wftitle;
	public String wftype;
	public String creator;
	public String createrid;
	public String creatermobile;
	public String creatorpic;
	public String createtime;
	public String recivetime;
	public String status;
	public String isnew;
	public String implev;
	public String category;
	public String scope;
	public String module;
	public String url;

	public String getWfid() {
		return wfid;
	}

	public String getWftitle() {
		return wftitle;
	}

	public String getCreator() {
		return creator;
	}

	public String getCreaterid() {
		return createrid;
	}

	public String getCreatermobile() {
		return creatermobile;
	}

	public String getRecivetime() {
		return recivetime;
	}

	public String getStatus() {
		return status;
	}

	/**
	 * This is the only setter, so status is the only field changed through an accessor.
	 */
	public void setStatus(String status) {
		this.status = status;
	}

	public String getCategory() {
		return category;
	}

	public String getScope() {
		return scope;
	}

	public String getModule() {
		return module;
	}
}
