/*
 * Holds one node of a workflow chart as string fields with getters and setters. Geometry, type,
 * image name and several operator name fields arrive as text and are stored unparsed, so any
 * numeric or list use has to convert them first.
 */
package com.calvivik.view.bean;

/**
 * One node of a workflow chart: position, size, type and operators.
 */
public class NodeChart {
	private String nodeName;
	private String nodeType;
	/**
	 * Only the image name is stored here; loading the image is left to other code.
	 */
	private String imgName;
	/**
	 * Coordinates and size are strings, so drawing needs to parse them; a blank or non-numeric
	 * value is not caught here.
	 */
	private String x;
	private String y;
	private String width;
	private String height;
	private String operatorName;
	/**
	 * The operator, not-operator and view-operator name fields are kept as separate strings; this
	 * class neither splits them nor relates them to operatorName.
	 */
	private String operatorNames;
	private String notOperatorNames;
	private String viewOperatorNames;
	/**
	 * Stored as text like the other fields; nothing here maps it to a fixed set of values.
	 */
	private String operatortType;

	public String getNodeName() {
		return nodeName;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	public String getNodeType() {
		return nodeType;
	}

	public void setNodeType(String nodeType) {
		this.nodeType = nodeType;
	}

	public String getImgName() {
		return imgName;
	}

	public void setImgName(String imgName) {
		this.imgName = imgName;
	}

	public String getX() {
		return x;
	}

	public void setX(String x) {
		this.x = x;
	}

	public String getY() {
		return y;
	}

	public void setY(String y) {
		this.y = y;
	}

	public String getWidth() {
		return width;
	}

	public void setWidth(String width) {
		this.width = width;
	}

	public String getHeight() {
		return height;
	}

	public void setHeight(String height) {
		this.height = height;
	}

	public String getOperatorName() {
		return operatorName;
	}

	public void setOperatorName(String operatorName) {
		this.operatorName = operatorName;
	}

	public String getOperatorNames() {
		return operatorNames;
	}

	public void setOperatorNames(String operatorNames) {
		this.operatorNames = operatorNames;
	}

	public String getNotOperatorNames() {
		return notOperatorNames;
	}

	public void setNotOperatorNames(String notOperatorNames) {
		this.notOperatorNames = notOperatorNames;
	}

	public String getViewOperatorNames() {
		return viewOperatorNames;
	}

	public void setViewOperatorNames(String viewOperatorNames) {
		this.viewOperatorNames = viewOperatorNames;
	}

	public String getOperatortType() {
		return operatortType;
	}

	public void setOperatortType(String operatortType) {
		this.operatortType = operatortType;
	}
}
