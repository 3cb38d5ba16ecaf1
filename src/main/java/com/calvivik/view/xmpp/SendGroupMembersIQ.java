/*
 * IQ that adds members to a room. Each constructor builds an adduser query with the escaped room
 * id and a users list of loginid elements, and stores it once; getChildElementXML returns that
 * string, with the type left at the IQ default.
 */
package com.calvivik.view.xmpp;

import java.util.ArrayList;
import java.util.Map;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public class SendGroupMembersIQ extends IQ {
    private String positionElement;

    /**
     * Takes each login id from its map's loginid key, then appends myLoginID last when it is not
     * null. Two maps plus the caller's own id give three loginid entries.
     */
    public SendGroupMembersIQ(String roomID, ArrayList<Map<String, String>> addUserList, String myLoginID) {
        StringBuilder sb=new StringBuilder();
        sb.append("<query xmlns=\"http://jabber.org/protocol/muc/room#adduser\">");
        sb.append("<roomid>"+StringUtils.escapeForXML(roomID)+"</roomid>");
        sb.append("<users>");
        for (Map<String, String> map:addUserList){
            sb.append("<loginid>");
            sb.append(StringUtils.escapeForXML(map.get("loginid")));
            sb.append("</loginid>");
        }
        // A null myLoginID adds nothing, leaving only the listed users.
        if (myLoginID!=null){
            sb.append("<loginid>");
            sb.append(StringUtils.escapeForXML(myLoginID));
            sb.append("</loginid>");
        }
        sb.append("</users>");
        sb.append("</query>");

        setPositionElement(sb.toString());
        toXML();
    }

    /**
     * Uses the map's keys as login ids and ignores its values; the entries follow the map's key
     * iteration order.
     */
    public SendGroupMembersIQ(String roomID, Map<String,String> selectMap)
    {
        StringBuilder sb=new StringBuilder();
        sb.append("<query xmlns=\"http://jabber.org/protocol/muc/room#adduser\">");
        sb.append("<roomid>"+StringUtils.escapeForXML(roomID)+"</roomid>");
        sb.append("<users>");
        for (String key: selectMap.keySet()){
            sb.append("<loginid>");
            sb.append(StringUtils.escapeForXML(key));
            sb.append("</loginid>");
        }
        sb.append("</users>");
        sb.append("</query>");

        setPositionElement(sb.toString());
        // The toXML result is not kept; the stored query string is what getChildElementXML
        // returns.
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
