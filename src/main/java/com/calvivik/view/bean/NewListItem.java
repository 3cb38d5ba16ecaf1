package com.calvivik.view.bean;

/**
 * Description: 新闻<br>
 */
public class NewListItem {
	/**
	 * One news list row; every field, including time, is held as text.
	 */
	public String id;
	public String subject;
	public String image;
	public String description;
	/** 未读 为1 */
	public String isnew;
	/** 时间 */
	public String time;

}
