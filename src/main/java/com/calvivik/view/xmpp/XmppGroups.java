/*
 * A lazily created, process-wide map from room id to its MultiUserChat, with every method
 * synchronized on the instance so threads share it. putMuChat replaces any chat under the same id,
 * and getMuChatByID gives null for an id never stored or removed.
 */
package com.calvivik.view.xmpp;

import org.jivesoftware.smackx.muc.MultiUserChat;

import java.util.HashMap;

/**
 * The rooms the signed-in user has joined, by room id.
 */
public class XmppGroups {

	private static XmppGroups groups;

	private final HashMap<String, MultiUserChat> muChats = new HashMap<String, MultiUserChat>();

	private XmppGroups() {
	}

	/**
	 * Synchronized on the class, so racing threads still create only one instance.
	 */
	public static synchronized XmppGroups getGroups() {
		if (groups == null) {
			groups = new XmppGroups();
		}
		return groups;
	}

	public synchronized MultiUserChat getMuChatByID(String groupID) {
		return muChats.get(groupID);
	}

	public synchronized void putMuChat(String groupID, MultiUserChat muChat) {
		muChats.put(groupID, muChat);
	}

	public synchronized void removeMuChat(String groupID) {
		muChats.remove(groupID);
	}

	public synchronized void clear() {
		muChats.clear();
	}

}
