/*
 * Holds one attachment's fields behind plain getters and setters and gives attachments an order
 * for sorting. compareTo checks the creation-time strings first and looks at the titles only when
 * those are equal, with a shared null-aware helper doing both comparisons.
 */
package com.calvivik.view.bean;

import java.io.Serializable;

/**
 * One attachment of a workflow or document: id, title, type, author, creation time and download url.
 * Attachments sort by creation time, oldest first, then by title.
 */
public class Attachment implements Serializable, Comparable<Attachment> {
	private static final long serialVersionUID = 1L;

	private String fileId;
	private String fileTitle;
	private String filetype;
	private String fileAuthor;
	private String fileCreatetime;
	private String fileUrl;

	public String getFileId() {
		return fileId;
	}

	public void setFileId(String fileId) {
		this.fileId = fileId;
	}

	public String getFileTitle() {
		return fileTitle;
	}

	public void setFileTitle(String fileTitle) {
		this.fileTitle = fileTitle;
	}

	public String getFiletype() {
		return filetype;
	}

	public void setFiletype(String filetype) {
		this.filetype = filetype;
	}

	public String getFileAuthor() {
		return fileAuthor;
	}

	public void setFileAuthor(String fileAuthor) {
		this.fileAuthor = fileAuthor;
	}

	public String getFileCreatetime() {
		return fileCreatetime;
	}

	public void setFileCreatetime(String fileCreatetime) {
		this.fileCreatetime = fileCreatetime;
	}

	public String getFileUrl() {
		return fileUrl;
	}

	public void setFileUrl(String fileUrl) {
		this.fileUrl = fileUrl;
	}

	@Override
	public int compareTo(Attachment another) {
		// Creation times are compared as plain strings, character by character, so the order is
		// chronological only when every value uses the same fixed-width format.
		int c = compare(fileCreatetime, another.fileCreatetime);
		return c != 0 ? c : compare(fileTitle, another.fileTitle);
	}

	/**
	 * Null sorts before any non-null string, and two nulls count as equal, so entries lacking a
	 * time or title never throw here.
	 */
	private static int compare(String a, String b) {
		if (a == null) {
			return b == null ? 0 : -1;
		}
		return b == null ? 1 : a.compareTo(b);
	}
}
