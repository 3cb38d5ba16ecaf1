package com.calvivik.view.bean;

import java.io.Serializable;

/**
 * One slide of the news pager: document id, caption and image url.
 */
public class PagerBean implements Serializable {
	private String docid;
	private String text;
	private String url;

	public String getDocid() {
		return docid;
	}

	public void setDocid(String docid) {
		this.docid = docid;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
