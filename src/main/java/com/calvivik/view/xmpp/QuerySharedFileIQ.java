package com.calvivik.view.xmpp;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Asks the chat server for the files shared in a room, answered by a ShareFileInfoIQ.
 */
public class QuerySharedFileIQ extends IQ {

	private String roomID;

	public QuerySharedFileIQ(String roomID) {
		this.roomID = roomID;
	}

	@Override
	public String getChildElementXML() {
		return "<query xmlns=\"http://jabber.org/protocol/muc/room#sharefile\"><roomid>" + StringUtils.escapeForXML(roomID)
				+ "</roomid></query>";
	}

}
