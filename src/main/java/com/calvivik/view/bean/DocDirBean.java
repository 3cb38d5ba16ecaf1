/*
 * Serializable directory entry with an id, a document count, a name, docnew and a create flag,
 * each private behind a getter and setter.
 */
package com.calvivik.view.bean;

import java.io.Serializable;

public class DocDirBean implements Serializable{
	/**
	 * A fixed serial id keeps earlier serialized instances readable as long as the class stays
	 * compatible.
	 */
	private static final long serialVersionUID = -6536404019044486992L;
	/**
	 * 流程id
	 */
	private String id;
	/**
	 * 文档数
	 */
	private String docall;
	/**
	 * 名称
	 */
	private String categoryname;
	private String docnew;
	/**
	 * cancreate has no initializer, so it reads false until setCancreate(true) is called.
	 */
	private boolean cancreate;
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	/**
	 * docall holds the count as text, so callers that need a number must parse it and handle null.
	 */
	public String getDocall() {
		return docall;
	}
	public void setDocall(String docall) {
		this.docall = docall;
	}
	public String getCategoryname() {
		return categoryname;
	}
	public void setCategoryname(String categoryname) {
		this.categoryname = categoryname;
	}
	public String getDocnew() {
		return docnew;
	}
	public void setDocnew(String docnew) {
		this.docnew = docnew;
	}
	public boolean isCancreate() {
		return cancreate;
	}
	public void setCancreate(boolean cancreate) {
		this.cancreate = cancreate;
	}
}
