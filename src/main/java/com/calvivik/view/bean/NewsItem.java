package com.calvivik.view.bean;

/**
 * Description: 新闻item<br>
 */
public class NewsItem {
	/**
	 * 知识ID
	 */
	public String docid;
	/**
	 * 标题
	 */
	public String docsubject;
	/**
	 * 图片
	 */
	public String docimg;
	/**
	 * 创建者
	 */
	public String owner;
	/**
	 * 是否是新消息
	 */
	public String isnew;
	/**
	 * 创建时间
	 */
	public String createtime;

}
