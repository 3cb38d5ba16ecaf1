package com.calvivik.view.bean;

import java.util.ArrayList;

/**
 * One workflow type of the create-workflow list, with the workflows of that type.
 */
public class CreateFlowMainBean {
	private String id;
	private String typename;
	private ArrayList<CreateFlowChildBean> childBeans = new ArrayList<CreateFlowChildBean>();

	public void setId(String id) {
		this.id = id;
	}

	public String getTypename() {
		return typename;
	}

	public void setTypename(String typename) {
		this.typename = typename;
	}

	public ArrayList<CreateFlowChildBean> getChildBeans() {
		return childBeans;
	}

	public void addCreateFlowChildBean(CreateFlowChildBean bean) {
		childBeans.add(bean);
	}
}
