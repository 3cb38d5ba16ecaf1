package com.calvivik.view.bean;

import java.io.Serializable;

/**
 * One search condition (workflow type) of the advanced list search.
 */
public class ListCondition implements Serializable {
	private static final long serialVersionUID = 1L;

	public String flowId;
	public String name;
	public String parentId;
	public boolean isParent;
	public boolean isSelected;
}
