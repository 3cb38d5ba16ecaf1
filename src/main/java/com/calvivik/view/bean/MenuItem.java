/*
 * Serializable menu item with ids, urls, a label, count fields, scope, group, module, icon name, a
 * selection flag and unread and component strings, all public.
 */
package com.calvivik.view.bean;

import java.io.Serializable;

/**
 * unread=0表示已读,id是请求的参数，scope是请求的参数，设置未读需要也需要使用
 * 
 */
public class MenuItem implements Serializable {
	public String id;

	public String url;

	public String lable;

	public String andr_url;
	public String andr;

	// 消息模块红点计数的url
	public String counturl;

	/**
	 * count is text, so it must be parsed before any arithmetic, and it may be null.
	 */
	public String count;

	public String scope;

	public String group;
	/**
	 * 相对应模块名称（消息需要使用）
	 */
	public String module;
	/**
	 * 图标名，用于花瓣型应用界面指定，图标
	 */
	public String iconname;
	/**
	 * 自定义组BEAN 中保存当前是否选中
	 */
	public boolean hasSelected;
	/**
	 * office的标识
	 */
	public String unread;
	/**
	 * component的标识
	 */
	public String component;

}
