/*
 * Serializable contact record made of public strings: the directory-entry details plus a pinyin
 * name, department id, mobilecall and loginid.
 */
package com.calvivik.view.bean;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so Java computes one from the class shape, and that value
 * changes when fields are added or removed.
 */
public class ContactItem implements Serializable {
	public String id;
	public String lastname;
	public String sex;
	public String dept;
	public String subcom;
	public String jobtitle;
	public String mobile;
	public String telephone;
	public String email;
	public String status;
	public String location;
	public String manager;
	public String msgerurl;
	public String pyName;

	public String deptId;
	/**
	 * 强制返回联系人；
	 */
	public String mobilecall;
	/**
	 * 为了IM存进数据库方便 多增加的。
	 */
	public String loginid;
}
