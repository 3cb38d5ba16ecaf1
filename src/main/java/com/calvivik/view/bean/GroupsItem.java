package com.calvivik.view.bean;

/**
 * One module group of the application list.
 */
public class GroupsItem {
	public String id;
	public String name;
	public String description;
	public String iconname;
	public String showorder;
}
