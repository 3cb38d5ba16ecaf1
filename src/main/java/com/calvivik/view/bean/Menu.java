/*
 * Serializable menu entry with an id, url, display name, two drawable resource ids and two tag
 * strings.
 */
package com.calvivik.view.bean;

import java.io.Serializable;

public class Menu implements Serializable {
	private static final long serialVersionUID = 1L;
	public String id;

	public String url;

	public String displayname;

	/**
	 * Unset resource ids stay 0, which Android does not treat as a valid resource id.
	 */
	public int imageResId;

	public int selectedImageResId;
	/**
	 * 是否进入默认列表 defalultitem==01为默认列表
	 */
	public String defaultItem;
	/**
	 * 使用“防误删标识”来区分哪些是本地模块默认生成的
	 */
	public String modileTag;
}
