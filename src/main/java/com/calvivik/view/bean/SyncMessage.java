package com.calvivik.view.bean;

/**
 * One message row to be written to the local message store.
 */
public class SyncMessage {
	public String sender_id;
	public String targetId;
	public String categoryId;
	public String receive_time;
	public String send_time;
	public String clazz_name;
}
