/*
 * Page of NewsItem entries in news, together with paging values kept as strings; news stays null
 * until set.
 */
package com.calvivik.view.bean;

import java.util.List;

public class NewsPage {
	public String pageindex;

	public String pagesize;

	public String pagecount;

	public String count;

	public String ishavepre;

	public String ishavenext;

	public List<NewsItem> news;
}
