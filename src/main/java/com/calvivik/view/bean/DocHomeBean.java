/*
 * Serializable document record holding a status id, status, creation date, owner details, type,
 * subject, login id, document id and two flags, each private with a getter and setter. The field
 * declarations come after the accessors, which Java allows. Every string starts null and both
 * booleans start false.
 */
package com.calvivik.view.bean;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so Java computes one from the class shape; adding or removing a
 * member changes it, and data serialized with the old shape can then no longer be read.
 */
public class DocHomeBean implements Serializable {

	private String docstatusid;

	public String getDocstatusid() {
		return docstatusid;
	}

	public void setDocstatusid(String docstatusid) {
		this.docstatusid = docstatusid;
	}

	public String getDoccreatedate() {
		return doccreatedate;
	}

	public void setDoccreatedate(String doccreatedate) {
		this.doccreatedate = doccreatedate;
	}

	public String getDocstatus() {
		return docstatus;
	}

	public void setDocstatus(String docstatus) {
		this.docstatus = docstatus;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String getOwnerid() {
		return ownerid;
	}

	public void setOwnerid(String ownerid) {
		this.ownerid = ownerid;
	}

	public String getDoctype() {
		return doctype;
	}

	public void setDoctype(String doctype) {
		this.doctype = doctype;
	}

	public String getOwnermobile() {
		return ownermobile;
	}

	public void setOwnermobile(String ownermobile) {
		this.ownermobile = ownermobile;
	}

	public String getDocsubject() {
		return docsubject;
	}

	public void setDocsubject(String docsubject) {
		this.docsubject = docsubject;
	}

	public String getLoginid() {
		return loginid;
	}

	public void setLoginid(String loginid) {
		this.loginid = loginid;
	}

	public String getDocid() {
		return docid;
	}

	public void setDocid(String docid) {
		this.docid = docid;
	}

	/**
	 * The accessor names repeat the is prefix, so bean tools derive a property named isfavourite
	 * from isIsfavourite and setIsfavourite.
	 */
	public boolean isIsfavourite() {
		return isfavourite;
	}

	public void setIsfavourite(boolean isfavourite) {
		this.isfavourite = isfavourite;
	}

	/**
	 * isIsnew and setIsnew likewise map to a property named isnew.
	 */
	public boolean isIsnew() {
		return isnew;
	}

	public void setIsnew(boolean isnew) {
		this.isnew = isnew;
	}

	/**
	 * 创建时间
	 */
	private String doccreatedate;
	/**
	 * 文档确认状态
	 */
	private String docstatus;
	/**
	 * 文档所有者名称
	 */
	private String owner;
	/**
	 * 文档所有者ID
	 */
	private String ownerid;
	/**
	 * 文档类型
	 */
	private String doctype;
	/**
	 * 文档所有者手机
	 */
	private String ownermobile;
	/**
	 * 名字
	 */
	private String docsubject;
	/**
	 * 文档所有者登陆号
	 */
	private String loginid;
	/**
	 * 文档ID
	 */
	private String docid;
	/**
	 * 是否收藏
	 */
	private boolean isfavourite;
	/**
	 * isnew has no initializer and stays false until setIsnew(true) is called.
	 */
	private boolean isnew;

}
