/*
 * Plain mutable holder of one directory entry's details; every field is a public string with no
 * default and no behaviour.
 */
package com.calvivik.view.bean;

public class AddressItem {
	public String dept;
	public String email;
	public String id;
	public String jobtitle;
	public String lastname;
	public String location;
	public String manager;
	public String mobile;
	public String msgerurl;
	public String sex;
	public String status;
	public String subcom;
	public String telephone;
}
