package com.calvivik.view.bean;

import java.io.Serializable;

/**
 * One receiver of a ding message and whether they confirmed it.
 */
public class ReciverItem implements Serializable {
	private static final long serialVersionUID = 1L;

	public String id;
	public String userid;
	public String userName;
	public String headUrl;
	public String confirm;
}
