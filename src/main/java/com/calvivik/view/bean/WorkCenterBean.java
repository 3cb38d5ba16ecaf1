package com.calvivik.view.bean;

/**
 * One choice of a work center pop list: its text, whether it is the selected one, and an index
 * the screen uses to tell the choices apart.
 */
public class WorkCenterBean {
	private String name;
	private boolean selected;
	private int index;

	public WorkCenterBean(String name) {
		this(name, false, 0);
	}

	public WorkCenterBean(String name, int index) {
		this(name, false, index);
	}

	public WorkCenterBean(String name, boolean selected) {
		this(name, selected, 0);
	}

	public WorkCenterBean(String name, boolean selected, int index) {
		this.name = name;
		this.selected = selected;
		this.index = index;
	}

	public String getName() {
		return name;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public int getIndex() {
		return index;
	}
}
