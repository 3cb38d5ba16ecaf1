/*
 * Serializable workflow list entry made of public strings and two booleans; isnew here is a
 * string, not a boolean.
 */
package com.calvivik.view.bean;

import java.io.Serializable;

public class FlowListItem implements Serializable {
	public String creater;
	public String createtime;
	/**
	 * 设置未读,后台接口需要
	 */
	public String scopeid;
	/**
	 * 是否为新建，列表中的一个选项
	 */
	public boolean isCheckSubmit;

	/**
	 * canmultisubmit, like isCheckSubmit above, has no initializer and reads false until assigned.
	 */
	public boolean canmultisubmit;

	public String formsignaturemd5;

	public String creatorid;

	public String f_weaver_belongto_userid;

	public String f_weaver_belongto_usertype;

	public String itemid;

	public String moduleid;

	public String name;

	public String url;

	/**
	 * Because isnew is text, callers compare its string value rather than test it as a flag.
	 */
	public String isnew;
	/**
	 * 流程的type_id,与搜索流程新建的分类，有关联
	 */
	public String wftype;

}
