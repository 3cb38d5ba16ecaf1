package com.calvivik.view.bean;

import com.amap.api.maps.model.LatLng;

/**
 * One sign-in place shown as a marker on the sign map: position, number shown on the marker,
 * address, remark, time and attached picture ids.
 */
public class SignMark {
	public LatLng lat;
	public String index;
	public String address;
	public String remark;
	public String operateDate;
	public String operateTime;
	public String attachmentIds;
}
