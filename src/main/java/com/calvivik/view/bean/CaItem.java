package com.calvivik.view.bean;

import java.io.Serializable;

/**
 * One choice of a calendar option list (urgency, remind type...): the text shown, the value sent
 * to the server and whether it is checked.
 */
public class CaItem implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	private String value;
	private boolean checked;

	public CaItem(String name, String value, boolean checked) {
		this.name = name;
		this.value = value;
		this.checked = checked;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
