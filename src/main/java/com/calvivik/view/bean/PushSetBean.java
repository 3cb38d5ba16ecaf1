package com.calvivik.view.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * One workflow type of the push settings tree: id, name, parent id, whether its new items are
 * pushed, check and expand state, parent and children.
 */
public class PushSetBean {
	private String flowId;
	private String name;
	private String parentId;
	private boolean pushed = true;
	private boolean checkAllChilds = true;
	private boolean hasCheckBox = true;
	private boolean expanded = true;
	/** Set by setLeaf; while null a node is a leaf when it has no children. */
	private Boolean leaf;
	private PushSetBean parent;
	private List<PushSetBean> children = new ArrayList<PushSetBean>();

	public String getFlowId() {
		return flowId;
	}

	public void setFlowId(String flowId) {
		this.flowId = flowId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public boolean isPushed() {
		return pushed;
	}

	public void setPushed(boolean pushed) {
		this.pushed = pushed;
	}

	public boolean isCheckAllChilds() {
		return checkAllChilds;
	}

	public void setCheckAllChilds(boolean checkAllChilds) {
		this.checkAllChilds = checkAllChilds;
	}

	public boolean hasCheckBox() {
		return hasCheckBox;
	}

	public void setHasCheckBox(boolean hasCheckBox) {
		this.hasCheckBox = hasCheckBox;
	}

	public boolean isExpanded() {
		return expanded;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	public boolean isLeaf() {
		return leaf != null ? leaf.booleanValue() : children == null || children.isEmpty();
	}

	public void setLeaf(boolean leaf) {
		this.leaf = Boolean.valueOf(leaf);
	}

	public PushSetBean getParent() {
		return parent;
	}

	public void setParent(PushSetBean parent) {
		this.parent = parent;
	}

	public List<PushSetBean> getChildren() {
		return children;
	}

	public void setChildren(List<PushSetBean> children) {
		this.children = children;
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
