package com.calvivik.view.xmpp;

/**
 * Asks the chat server for the user with the given id; the reply carries the user's login id.
 */
public class QueryLoginIDByIDIQ extends QueryUserInfoIQ {

	public QueryLoginIDByIDIQ(String id) {
		super(id);
	}

}
