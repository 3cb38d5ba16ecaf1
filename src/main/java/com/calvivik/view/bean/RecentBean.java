package com.calvivik.view.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One row of the recent chats list: the row values and the head urls.
 */
public class RecentBean implements Serializable {
	private static final long serialVersionUID = 1L;

	private Map<String,String> items;
	private ArrayList<String> headUrls;

	public Map<String,String> getItems() {
		return items;
	}

	public void setItems(Map<String,String> items) {
		this.items = items;
	}

	public ArrayList<String> getHeadUrls() {
		return headUrls;
	}

	public void setHeadUrls(ArrayList<String> headUrls) {
		this.headUrls = headUrls;
	}
}
