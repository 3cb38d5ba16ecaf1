/*
 * Serializable sub-directory entry that carries the same directory fields as DocDirBean and also a
 * nested DocHomeBean in bean.
 */
package com.calvivik.view.bean;

import java.io.Serializable;

public class DocDirectoryBean implements Serializable {
	private static final long serialVersionUID = -7443734840283099153L;
	/**
	 * DocHomeBean also implements Serializable, so serializing this object writes the nested bean
	 * too; a null bean is written as null.
	 */
	private DocHomeBean bean;
	/**
	 * 是否能创建
	 */
	private boolean cancreate;
	private String docall;
	private String categoryname;
	private String docnew;
	/**
	 * 子目录id
	 */
	private String id;

	public DocHomeBean getBean() {
		return bean;
	}

	/**
	 * The given reference is stored directly, so later edits to that DocHomeBean are seen through
	 * getBean.
	 */
	public void setBean(DocHomeBean bean) {
		this.bean = bean;
	}

	/**
	 * cancreate reads false until it is set.
	 */
	public boolean isCancreate() {
		return cancreate;
	}

	public void setCancreate(boolean cancreate) {
		this.cancreate = cancreate;
	}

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

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

}
