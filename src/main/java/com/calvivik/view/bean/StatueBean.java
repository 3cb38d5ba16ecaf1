/*
 * A holder for one row of a workflow state list: node name, user name, status, status flag,
 * receiving and operating times, an interval and a colour. All are strings, set and returned
 * unchanged, with no checks.
 */
package com.calvivik.view.bean;

/**
 * One row of a workflow state list.
 */
public class StatueBean {
	private String nodeName;
	private String username;
	private String status;
	private String statusFlag;
	private String receivingTime;
	private String operateTime;
	/**
	 * The field name is used as spelled. Its getter and setter follow the same spelling, so
	 * anything reading it by property name must use it too.
	 */
	private String intervel;
	/**
	 * Colour is plain text. Nothing here checks its format.
	 */
	private String color;

	public String getNodeName() {
		return nodeName;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getStatusFlag() {
		return statusFlag;
	}

	public void setStatusFlag(String statusFlag) {
		this.statusFlag = statusFlag;
	}

	public String getReceivingTime() {
		return receivingTime;
	}

	public void setReceivingTime(String receivingTime) {
		this.receivingTime = receivingTime;
	}

	public String getOperateTime() {
		return operateTime;
	}

	public void setOperateTime(String operateTime) {
		this.operateTime = operateTime;
	}

	public String getIntervel() {
		return intervel;
	}

	public void setIntervel(String intervel) {
		this.intervel = intervel;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}
}
