package com.calvivik.view.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One node of an organisation tree (subcompany, department or person): text shown, value (id),
 * icon, head url, check and expand state, parent and children.
 */
public class Node implements Serializable {
	private static final long serialVersionUID = 1L;

	private String text;
	private String value;
	private String headUrl;
	private String supSubCompanyID;
	/** Drawable id of the icon, -1 for none. */
	private int icon = -1;
	private boolean checked;
	private boolean hasCheckBox = true;
	private boolean expanded = true;
	private boolean haveSubCom;
	private boolean haveSubDepart;
	private boolean com;
	/** Set by setLeaf; while null a node is a leaf when it has no children. */
	private Boolean leaf;
	private Node parent;
	private List<Node> children = new ArrayList<Node>();

	public Node(String text, String value) {
		this.text = text;
		this.value = value;
	}

	public String getText() {
		return text;
	}

	public String getValue() {
		return value;
	}

	public String getHeadUrl() {
		return headUrl;
	}

	public void setHeadUrl(String headUrl) {
		this.headUrl = headUrl;
	}

	public String getSupSubCompanyID() {
		return supSubCompanyID;
	}

	public void setSupSubCompanyID(String supSubCompanyID) {
		this.supSubCompanyID = supSubCompanyID;
	}

	public int getIcon() {
		return icon;
	}

	public void setIcon(int icon) {
		this.icon = icon;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public boolean hasCheckBox() {
		return hasCheckBox;
	}

	public void setCheckBox(boolean hasCheckBox) {
		this.hasCheckBox = hasCheckBox;
	}

	public boolean isExpanded() {
		return expanded;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	public boolean isHaveSubCom() {
		return haveSubCom;
	}

	public void setHaveSubCom(boolean haveSubCom) {
		this.haveSubCom = haveSubCom;
	}

	public boolean isHaveSubDepart() {
		return haveSubDepart;
	}

	public void setHaveSubDepart(boolean haveSubDepart) {
		this.haveSubDepart = haveSubDepart;
	}

	public boolean isCom() {
		return com;
	}

	public void setCom(boolean com) {
		this.com = com;
	}

	public boolean isLeaf() {
		return leaf != null ? leaf.booleanValue() : children.isEmpty();
	}

	public void setLeaf(boolean leaf) {
		this.leaf = Boolean.valueOf(leaf);
	}

	public void setParent(Node parent) {
		this.parent = parent;
	}

	public List<Node> getChildren() {
		return children;
	}

	public void add(Node child) {
		children.add(child);
	}

	public boolean isRoot() {
		return parent == null;
	}

	/** 0 for the root, else one more than the parent's level. */
	public int getLevel() {
		return parent == null ? 0 : parent.getLevel() + 1;
	}

	/** True when any ancestor is collapsed, so this node is hidden. */
	public boolean isParentCollapsed() {
		if (parent == null) {
			return false;
		}
		return !parent.isExpanded() || parent.isParentCollapsed();
	}
}
