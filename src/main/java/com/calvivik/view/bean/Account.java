package com.calvivik.view.bean;

import java.io.Serializable;

/**
 * One login account kept on this device, as listed by the server's account list.
 */
public class Account implements Serializable {
	private static final long serialVersionUID = 1L;

	public String userid;
	public String username;
	public String jobtitle;
	public String dept;
	public String subcom;
	public String iscur;
	public String belongtoshow;
	public String headerpic;
	public boolean ismaster;
}
