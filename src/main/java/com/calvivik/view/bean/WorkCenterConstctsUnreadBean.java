/*
 * Holds a category id, module id and scope as mutable strings, set together by the constructor.
 */
package com.calvivik.view.bean;

public class WorkCenterConstctsUnreadBean {
	private String categoryid;
	private String moduleid;
	private String scope ;
	/**
	 * The modulteid argument fills moduleid; none of the three values is checked for null or
	 * empty.
	 */
	public WorkCenterConstctsUnreadBean(String categoryid, String modulteid, String scope) {
		super();
		this.categoryid = categoryid;
		this.moduleid = modulteid;
		this.scope = scope;
	}
	public String getCategoryid() {
		return categoryid;
	}
	public void setCategoryid(String categoryid) {
		this.categoryid = categoryid;
	}
	public String getModuleid() {
		return moduleid;
	}
	public void setModuleid(String moduleid) {
		this.moduleid = moduleid;
	}
	public String getScope() {
		return scope;
	}
	public void setScope(String scope) {
		this.scope = scope;
	}
}
