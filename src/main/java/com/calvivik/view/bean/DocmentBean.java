package com.calvivik.view.bean;

/**
 * One document that can be picked: name and url.
 */
public class DocmentBean {
	private String name;
	private String url;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
