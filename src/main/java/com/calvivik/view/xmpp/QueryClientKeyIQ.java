package com.calvivik.view.xmpp;

/**
 * Asks the chat server for this client's key: a clientkey element with an empty value, answered
 * by a ClientKeyIQ that holds the key.
 */
public class QueryClientKeyIQ extends ClientKeyIQ {

	public QueryClientKeyIQ() {
		super("");
	}

}
