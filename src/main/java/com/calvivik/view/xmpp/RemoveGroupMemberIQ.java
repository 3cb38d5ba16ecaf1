/*
 * IQ that removes one member from a group. The constructor stores a removeuser query holding the
 * escaped room id and login id, and getChildElementXML returns that string.
 */
package com.calvivik.view.xmpp;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public class RemoveGroupMemberIQ extends IQ {
    private String positionElement;

    public RemoveGroupMemberIQ(String groupID, String loginID) {
        StringBuilder sb=new StringBuilder();
        sb.append("<roomid>"+StringUtils.escapeForXML(groupID)+"</roomid>");
        sb.append("<loginid>"+StringUtils.escapeForXML(loginID)+"</loginid>");

        setPositionElement("<query xmlns=\"http://jabber.org/protocol/muc/room#removeuser\">" + sb.toString() + "</query>");
        // The toXML result is not kept; no type is set, so the IQ default applies when the packet
        // is serialised.
        toXML();
    }

    public String getPositionElement() {
        return positionElement;
    }

    public void setPositionElement(String positionElement) {
        this.positionElement = positionElement;
    }

    @Override
    public String getChildElementXML() {
        return getPositionElement();
    }
}
