/*
 * SET IQ built on Smack's Time packet that overrides its child element. It sends a room query
 * holding the room id and a last time value, both escaped.
 */
package com.calvivik.view.xmpp;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.time.packet.Time;

public class RequestGroupIQ extends Time {

	private String time;
	private String roomID;

	public RequestGroupIQ(String time, String roomID) {
		this.time = time;
		this.roomID = roomID;
		setType(IQ.Type.SET);
		// The toXML result is not kept; setType has already run, so any later serialisation
		// carries SET.
		toXML();
	}

	@Override
	public String getChildElementXML() {
		StringBuffer sb = new StringBuffer();
		sb.append("<query xmlns=\"http://jabber.org/protocol/muc/room\">");
		sb.append("<roomid>");
		sb.append(StringUtils.escapeForXML(roomID));
		sb.append("</roomid>");
		sb.append("<lasttime>");
		sb.append(StringUtils.escapeForXML(time));
		sb.append("</lasttime>");
		sb.append("</query>");
		return sb.toString();
	}

}
