package com.calvivik.view.bean;

import io.rong.imlib.RongIMClient;

/**
 * One chat picture being uploaded: its local path, the file id the server gives back, the upload
 * progress in percent and the listener told of progress and success.
 */
public class IdPath {
	public String path;
	public String imageId;
	public int progress;
	public RongIMClient.UploadImageStatusListener uploadListener;
}
