package com.calvivik.view.xmpp;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Removes a file from the files shared in a room.
 */
public class DeleteSharedFileIQ extends IQ {

	private String fileID;

	public DeleteSharedFileIQ(String fileID) {
		this.fileID = fileID;
	}

	@Override
	public String getChildElementXML() {
		return "<query xmlns=\"http://jabber.org/protocol/muc/room#deletefile\"><fileid>" + StringUtils.escapeForXML(fileID)
				+ "</fileid></query>";
	}

}
