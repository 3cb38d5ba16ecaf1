/*
 * Ids are collected through addUser or the returned list, and childXML writes each as a user
 * element in list order, duplicates included.
 */
package com.calvivik.view.xmpp;

import org.jivesoftware.smack.util.StringUtils;

import java.util.ArrayList;

/**
 * The ids of the users that are online (iqType 0), as OnlineProvider reads them.
 */
public class UsersOnlineIQ extends BaseIq {

	private ArrayList<String> onlineUserIDs = new ArrayList<String>();

	public ArrayList<String> getOnlineUserIDs() {
		return onlineUserIDs;
	}

	public void addUser(String id) {
		onlineUserIDs.add(id);
	}

	@Override
	public String childXML() {
		StringBuilder sb = new StringBuilder();
		sb.append("<users xmlns=\"urn:calvivik:xmpp:online\">");
		for (String id : onlineUserIDs) {
			// Each id is escaped, as it goes into an attribute value.
			sb.append("<user id=\"").append(StringUtils.escapeForXML(id)).append("\"/>");
		}
		sb.append("</users>");
		return sb.toString();
	}

}
