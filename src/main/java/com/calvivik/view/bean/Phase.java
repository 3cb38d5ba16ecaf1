/*
 * A serializable name and value pair for one phrase. Both strings are stored and returned
 * unchanged, and both are null until set.
 */
package com.calvivik.view.bean;

import java.io.Serializable;

/**
 * One common phrase: name and value.
 */
public class Phase implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	private String value;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
