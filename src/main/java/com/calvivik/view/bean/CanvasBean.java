package com.calvivik.view.bean;

/**
 * Size of a workflow chart canvas, as sent by the server.
 */
public class CanvasBean {
	private String maxWidth;
	private String maxHeight;

	public String getMaxWidth() {
		return maxWidth;
	}

	public void setMaxWidth(String maxWidth) {
		this.maxWidth = maxWidth;
	}

	public String getMaxHeight() {
		return maxHeight;
	}

	public void setMaxHeight(String maxHeight) {
		this.maxHeight = maxHeight;
	}
}
