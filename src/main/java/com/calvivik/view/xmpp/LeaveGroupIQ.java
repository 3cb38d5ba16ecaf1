package com.calvivik.view.xmpp;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Takes a user out of a room on the chat server; without a login id, the signed-in user leaves.
 */
public class LeaveGroupIQ extends IQ {

	private String roomID;
	private String loginID;

	public LeaveGroupIQ(String roomID, String loginID) {
		this.roomID = roomID;
		this.loginID = loginID;
	}

	@Override
	public String getChildElementXML() {
		StringBuilder sb = new StringBuilder();
		sb.append("<query xmlns=\"http://jabber.org/protocol/muc/room#leave\">");
		sb.append("<roomid>").append(StringUtils.escapeForXML(roomID)).append("</roomid>");
		if (loginID != null) {
			sb.append("<loginid>").append(StringUtils.escapeForXML(loginID)).append("</loginid>");
		}
		sb.append("</query>");
		return sb.toString();
	}

}
