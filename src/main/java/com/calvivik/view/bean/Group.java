/*
 * Holds one group box of a workflow chart as text fields. Position, size and direction stay
 * strings, so any numeric use needs parsing.
 */
package com.calvivik.view.bean;

/**
 * One group box of a workflow chart.
 */
public class Group {
	private String text;
	/**
	 * x, y, width and height are raw strings; nothing here checks that they are numeric.
	 */
	private String x;
	private String y;
	private String width;
	private String height;
	private String direction;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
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

	public String getDirection() {
		return direction;
	}

	public void setDirection(String direction) {
		this.direction = direction;
	}
}
