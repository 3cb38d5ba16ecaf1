/*
 * One page of contacts: the item list plus paging values such as index, size, count and
 * previous/next flags, all kept as strings.
 */
package com.calvivik.view.bean;

import java.util.List;

public class ContactsPage {
	public List<ContactItem> contactItems;
	public String count;
	public String ishavenext;
	public String ishavepre;
	public String pagecount;
	public String pageindex;
	public String pagesize;
}
