/*
 * Bundles the values a workflow screen is opened with into one mutable object that is set field by
 * field and read back unchanged.
 */
package com.calvivik.view.bean;

import android.app.Activity;

/**
 * What a workflow screen is opened with: url, title, module and scope ids and flags.
 */
public class FlowBean {
	private String url;
	private String title;
	private String moduleid;
	private String scopeid;
	/**
	 * Both flags default to false until they are set.
	 */
	private boolean fromRelative;
	private boolean newWorkFlow;
	/**
	 * Holds a strong reference to an Activity, so that activity stays reachable for as long as
	 * this bean is.
	 */
	private Activity activity;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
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

	public boolean isFromRelative() {
		return fromRelative;
	}

	public void setFromRelative(boolean fromRelative) {
		this.fromRelative = fromRelative;
	}

	public boolean isNewWorkFlow() {
		return newWorkFlow;
	}

	public void setNewWorkFlow(boolean newWorkFlow) {
		this.newWorkFlow = newWorkFlow;
	}

	public android.app.Activity getActivity() {
		return activity;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}
}
