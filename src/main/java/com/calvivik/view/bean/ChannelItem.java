/*
 * Serializable holder of a channel's id and name, plus a custom flag that starts true; id and name
 * are public fields and also have accessors.
 */
package com.calvivik.view.bean;

import java.io.Serializable;

public class ChannelItem implements Serializable {
	/**
	 * The fixed serial id lets instances serialized earlier still be read after compatible changes
	 * to the class.
	 */
	private static final long serialVersionUID = -6465237897027410019L;

	public String id;
	public String name;
	/**
	 * 是否允许定制
	 */
	private boolean custom = true;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String paramString) {
		this.name = paramString;
	}

	public String toString() {
		return "ChannelItem [id=" + this.id + ", name=" + this.name;
	}

	/**
	 * custom stays true unless setCustom(false) is called.
	 */
	public boolean isCustom() {
		return custom;
	}

	public void setCustom(boolean custom) {
		this.custom = custom;
	}

}
