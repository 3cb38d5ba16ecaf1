package com.calvivik.view.adapter;

/**
 * One row of PackageAdapter: a name and a package name.
 */
public class PackageItem {

	private String name;
	private String packageName;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

}
