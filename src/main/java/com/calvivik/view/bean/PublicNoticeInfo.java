/*
 * Plain holder of one notice's sender, target, id, content, send time and read status.
 */
package com.calvivik.view.bean;

public class PublicNoticeInfo {

	public String sendId;
	public String targetId;
	public String noticeId;
	public String content;
	public String sendTime;
	public String readStatus;
	public PublicNoticeInfo() {

	}
}
