/*
 * Holds one calendar type as a serializable pair of string id and display name, with plain
 * accessors and no checks.
 */
package com.calvivik.view.bean;

import java.io.Serializable;

/**
 * One calendar type: id and display name.
 */
public class CalType implements Serializable {
	/**
	 * Fixed serialization version for this class's serialized form.
	 */
	private static final long serialVersionUID = 1L;

	private String id;
	private String name;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
