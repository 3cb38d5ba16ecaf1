/*
 * Serializable news document record holding a subject, summary, id, image, creation date, owner
 * details and an isnew flag, each private with a getter and setter.
 */
package com.calvivik.view.bean;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so Java computes one from the class shape, and that value
 * shifts when members change.
 */
public class NewBean implements Serializable {

	/**
	 * 明细题头
	 */
	private String docsubject;
	/**
	 * 摘要
	 */
	private String summary;
	/**
	 * docid and docimg start null like the other strings and are stored exactly as passed.
	 */
	private String docid;
	private String docimg;
	/**
	 * 创建日期
	 */
	private String doccreatedate;
	/**
	 * 创建人ID
	 */
	private String ownerid;
	/**
	 * 创建人名字
	 */
	private String owner;
	/**
	 * 创建人ID(登陆id)
	 */
	private String ownerloginid;
	/**
	 * 创建人手机
	 */
	private String ownermobile;
	/**
	 * 是否读过
	 */
	private boolean isnew;

	public String getDocid() {
		return docid;
	}

	public void setDocid(String docid) {
		this.docid = docid;
	}

	public String getDocsubject() {
		return docsubject;
	}

	public void setDocsubject(String docsubject) {
		this.docsubject = docsubject;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getDocimg() {
		return docimg;
	}

	public void setDocimg(String docimg) {
		this.docimg = docimg;
	}

	public String getDoccreatedate() {
		return doccreatedate;
	}

	public void setDoccreatedate(String doccreatedate) {
		this.doccreatedate = doccreatedate;
	}

	public String getOwnerid() {
		return ownerid;
	}

	public void setOwnerid(String ownerid) {
		this.ownerid = ownerid;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String getOwnerloginid() {
		return ownerloginid;
	}

	public void setOwnerloginid(String ownerloginid) {
		this.ownerloginid = ownerloginid;
	}

	public String getOwnermobile() {
		return ownermobile;
	}

	public void setOwnermobile(String ownermobile) {
		this.ownermobile = ownermobile;
	}

	/**
	 * isIsnew and setIsnew give bean tools a property named isnew; the field starts false until
	 * set.
	 */
	public boolean isIsnew() {
		return isnew;
	}

	public void setIsnew(boolean isnew) {
		this.isnew = isnew;
	}

}
