package com.calvivik.view.bean;

import java.io.Serializable;
import java.util.List;

/**
 * One sign-in record shown on the sign map list.
 */
public class MapTimeBean implements Serializable {
	public String operateDate;
	public String operateTime;
	public String latitude;
	public String longitude;
	public String address;
	public String remark;
	public boolean isAttendanceSign;
	public List<String> urls;
}
