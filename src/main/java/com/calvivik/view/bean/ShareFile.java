/*
 * A plain holder for one shared file, keeping its id, name, size, creation time, uploader name and
 * login id as strings. Unlike several sibling beans, it is not Serializable.
 */
package com.calvivik.view.bean;

/**
 * One file shared in a chat group.
 */
public class ShareFile {
	private String fileID;
	private String fileName;
	/**
	 * Size is kept as text, so no unit or number format is imposed here. Whatever text is set
	 * comes back unchanged.
	 */
	private String fileSize;
	/**
	 * Time is also text, and it is never parsed here.
	 */
	private String createTime;
	private String fileUpLoaderName;
	private String loginID;

	public String getFileID() {
		return fileID;
	}

	public void setFileID(String fileID) {
		this.fileID = fileID;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileSize() {
		return fileSize;
	}

	public void setFileSize(String fileSize) {
		this.fileSize = fileSize;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getFileUpLoaderName() {
		return fileUpLoaderName;
	}

	public void setFileUpLoaderName(String fileUpLoaderName) {
		this.fileUpLoaderName = fileUpLoaderName;
	}

	public String getLoginID() {
		return loginID;
	}

	public void setLoginID(String loginID) {
		this.loginID = loginID;
	}
}
