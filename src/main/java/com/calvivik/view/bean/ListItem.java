/*
 * Serves as one generic row for many module lists. It has fixed ids, texts and an icon, plus
 * eleven numbered string slots, para1 to para11, whose meaning is set by the code that fills them.
 * All fields are mutable and unchecked, and the class gives no slot a fixed meaning, so the same
 * slot may hold different data in different lists. Every value is a string except the preload
 * flag.
 */
package com.calvivik.view.bean;

import java.io.Serializable;

/**
 * One row of a module list (workflow, document, news, contacts...): ids, texts, icon and up to eleven extra values.
 */
public class ListItem implements Serializable {
	/**
	 * Fixed serialization version for this class's serialized form.
	 */
	private static final long serialVersionUID = 1L;

	private String itemid;
	private String moduleid;
	private String scopeid;
	private String name;
	private String desc;
	private String desc1;
	/**
	 * The new marker is held as text rather than a boolean; its values come from whoever fills the
	 * row.
	 */
	private String isnew;
	private String iconStr;
	/**
	 * Starts false until setIsPreLoaded is called.
	 */
	private boolean isPreLoaded;
	/**
	 * First of eleven untyped extra slots; each starts null and is stored and returned exactly as
	 * given.
	 */
	private String para1;
	private String para2;
	private String para3;
	private String para4;
	private String para5;
	private String para6;
	private String para7;
	private String para8;
	private String para9;
	private String para10;
	private String para11;

	public String getItemid() {
		return itemid;
	}

	public void setItemid(String itemid) {
		this.itemid = itemid;
	}

	public String getModuleid() {
		return moduleid;
	}

	public void setModuleid(String moduleid) {
		this.moduleid = moduleid;
	}

	public String getScopeid() {
		return scopeid;
	}

	public void setScopeid(String scopeid) {
		this.scopeid = scopeid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getDesc1() {
		return desc1;
	}

	public void setDesc1(String desc1) {
		this.desc1 = desc1;
	}

	public String getIsnew() {
		return isnew;
	}

	public void setIsnew(String isnew) {
		this.isnew = isnew;
	}

	public String getIconStr() {
		return iconStr;
	}

	public void setIconStr(String iconStr) {
		this.iconStr = iconStr;
	}

	/**
	 * Uses the get prefix rather than is, so code looking for isPreLoaded by bean naming will not
	 * find it.
	 */
	public boolean getIsPreLoaded() {
		return isPreLoaded;
	}

	public void setIsPreLoaded(boolean isPreLoaded) {
		this.isPreLoaded = isPreLoaded;
	}

	public String getPara1() {
		return para1;
	}

	public void setPara1(String para1) {
		this.para1 = para1;
	}

	public String getPara2() {
		return para2;
	}

	public void setPara2(String para2) {
		this.para2 = para2;
	}

	public String getPara3() {
		return para3;
	}

	public void setPara3(String para3) {
		this.para3 = para3;
	}

	public String getPara4() {
		return para4;
	}

	public void setPara4(String para4) {
		this.para4 = para4;
	}

	public String getPara5() {
		return para5;
	}

	public void setPara5(String para5) {
		this.para5 = para5;
	}

	public String getPara6() {
		return para6;
	}

	public void setPara6(String para6) {
		this.para6 = para6;
	}

	public String getPara7() {
		return para7;
	}

	public void setPara7(String para7) {
		this.para7 = para7;
	}

	public String getPara8() {
		return para8;
	}

	public void setPara8(String para8) {
		this.para8 = para8;
	}

	public String getPara9() {
		return para9;
	}

	public void setPara9(String para9) {
		this.para9 = para9;
	}

	public String getPara10() {
		return para10;
	}

	public void setPara10(String para10) {
		this.para10 = para10;
	}

	public String getPara11() {
		return para11;
	}

	public void setPara11(String para11) {
		this.para11 = para11;
	}
}
