/*
 * Serializable holder for one place of a blog entry: address text, latitude, longitude and time,
 * all strings, so any map or distance use must parse the coordinates first and handle text that is
 * not a number.
 */
package com.calvivik.view.blog.common;

import java.io.Serializable;

/**
 * A place the writer signed a blog entry from.
 */
public class BlogLocation implements Serializable {

	/**
	 * Fixed for serialization compatibility.
	 */
	private static final long serialVersionUID = 1L;

	private String locationAddress;
	private String latitude;
	private String longitude;
	private String createTime;

	public String getLocationAddress() {
		return locationAddress;
	}

	public void setLocationAddress(String locationAddress) {
		this.locationAddress = locationAddress;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}
}
