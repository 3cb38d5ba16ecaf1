package com.calvivik.view.bean;

import java.util.List;

/**
 * One page of a workflow list.
 */
public class WorkflowsPage {
	public List<WorkflowItem> WorkflowItems;
	public String pagecount;
	public String pageindex;
	public String pagesize;
	public String count;
	public String ishavenext;
	public String ishavepre;
}
