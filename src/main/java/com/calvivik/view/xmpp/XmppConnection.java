package com.calvivik.view.xmpp;

/**
 * The chat connection under the name the group-chat screens use; it is the same shared connection
 * as com.calvivik.view.push.xmpp.XmppConnection.
 */
public class XmppConnection extends com.calvivik.view.push.xmpp.XmppConnection {

	private XmppConnection() {
	}

}
