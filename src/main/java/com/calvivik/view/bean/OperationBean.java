/*
 * A serializable holder for one operation of a workflow form: its type, name, a callback, two
 * further callback functions and a forward operation key. It only stores and returns the strings
 * set on it. Nothing here checks them or links them to each other.
 */
package com.calvivik.view.bean;

import java.io.Serializable;

/**
 * One operation (button) of a workflow form: type, name, the callback script and forward settings.
 */
public class OperationBean implements Serializable {
	/**
	 * The serial version is fixed, so serialized copies stay readable only while the field names
	 * and types stay the same.
	 */
	private static final long serialVersionUID = 1L;

	private String type;
	private String name;
	private String callback;
	private String callbackFunction1;
	private String callbackFunction2;
	/**
	 * The all-lowercase name is used as written in both accessor names.
	 */
	private String forwardoperationkey;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCallback() {
		return callback;
	}

	public void setCallback(String callback) {
		this.callback = callback;
	}

	public String getCallbackFunction1() {
		return callbackFunction1;
	}

	public void setCallbackFunction1(String callbackFunction1) {
		this.callbackFunction1 = callbackFunction1;
	}

	public String getCallbackFunction2() {
		return callbackFunction2;
	}

	public void setCallbackFunction2(String callbackFunction2) {
		this.callbackFunction2 = callbackFunction2;
	}

	public String getForwardoperationkey() {
		return forwardoperationkey;
	}

	public void setForwardoperationkey(String forwardoperationkey) {
		this.forwardoperationkey = forwardoperationkey;
	}
}
