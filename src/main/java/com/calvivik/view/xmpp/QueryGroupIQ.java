package com.calvivik.view.xmpp;

import org.jivesoftware.smack.packet.IQ;

/**
 * Asks the chat server for the rooms the user belongs to, answered by a GroupInfoIQ.
 */
public class QueryGroupIQ extends IQ {

	@Override
	public String getChildElementXML() {
		return "<rooms xmlns=\"http://jabber.org/protocol/muc/room\"/>";
	}

}
