package com.calvivik.view.bean;

/**
 * One choice of a bottom action sheet: the text shown, its text colour (null for the sheet's
 * default) and the id handed back when it is picked.
 */
public class SheetItem {
	private String name;
	private String color;
	private int id;

	public SheetItem(String name, String color, int id) {
		this.name = name;
		this.color = color;
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public String getColor() {
		return color;
	}

	public int getId() {
		return id;
	}
}
