/*
 * Holds one chart line's point lists and pass marker as raw strings with getters and setters.
 */
package com.calvivik.view.bean;

/**
 * One connecting line of a workflow chart.
 */
public class Line {
	private String points;
	/**
	 * Kept alongside points; this class does not derive one from the other.
	 */
	private String newPoints;
	private String ispass;

	public String getPoints() {
		return points;
	}

	public void setPoints(String points) {
		this.points = points;
	}

	public String getNewPoints() {
		return newPoints;
	}

	public void setNewPoints(String newPoints) {
		this.newPoints = newPoints;
	}

	public String getIspass() {
		return ispass;
	}

	public void setIspass(String ispass) {
		this.ispass = ispass;
	}
}
