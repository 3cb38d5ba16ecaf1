/*
 * Properties are put into the map that getUserProperties returns and written by childXML as
 * attributes of one user element.
 */
package com.calvivik.view.xmpp;

import org.jivesoftware.smack.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * The properties of one user (iqType 1), such as "id" and "loginid".
 */
public class UserInfoIQ extends BaseIq {

	private HashMap<String, String> userProperties = new HashMap<String, String>();

	public HashMap<String, String> getUserProperties() {
		return userProperties;
	}

	@Override
	public String childXML() {
		StringBuilder sb = new StringBuilder();
		sb.append("<user xmlns=\"urn:calvivik:xmpp:userinfo\"");
		for (Map.Entry<String, String> entry : userProperties.entrySet()) {
			// Keys become attribute names as they are, only values are escaped; HashMap iteration
			// gives the attributes no fixed order.
			sb.append(' ').append(entry.getKey()).append("=\"").append(StringUtils.escapeForXML(entry.getValue())).append('"');
		}
		sb.append("/>");
		return sb.toString();
	}

}
