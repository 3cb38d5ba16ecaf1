/*
 * Plain public-field holder for a module group's description, id, icon name, showorder text and
 * name.
 */
package com.calvivik.view.bean;

/**
 * 服务器上筛选出模块组的判断标准 标识 type =9
 * 
 */
public class ModuleGroup {

	public String description;

	public String id;

	public String iconname;

	public String showorder;

	public String name;

}
