/*
 * Public-field holder of an entry's id, scope, component, label, url, icon name and module.
 */
package com.calvivik.view.bean;

public class QuickNews {

	public String id;
	public String scope;
	public String componentid;
	public String label;
	public String url;
	public String iconName;
	public String module;

	public QuickNews() {

	}
}
