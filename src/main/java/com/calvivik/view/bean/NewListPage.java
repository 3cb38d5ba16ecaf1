/*
 * One page of news list items, with every paging value such as index, size, count and
 * previous/next kept as a string; lists stays null until assigned.
 */
package com.calvivik.view.bean;

import java.util.List;

/**
 * Description: 新闻列表<br>
 */
public class NewListPage {

	public String pageindex;

	public String pagesize;

	public String pagecount;

	public String count;

	public String ishavepre;

	public String ishavenext;

	public List<NewListItem> lists;

}
