package com.calvivik.view.bean;

/**
 * One picture waiting for upload: its key in the form and its local path.
 */
public class Upload {
	public String uploadKey;
	public String path;
}
