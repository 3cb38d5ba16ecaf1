/*
 * Builds an IQ asking for a group's members. The body is JSON holding only groupId, with no method
 * key, inside a query element of the group namespace, and getChildElementXML returns it.
 */
package com.calvivik.view.push.xmppIQ;

import com.calvivik.view.util.StringUtil;

import org.jivesoftware.smack.packet.IQ;
import org.json.JSONObject;

/**
 * 查出群聊中的人员IQ类
 */
public class GetGroupMembersIQ extends IQ {

    private String xmlString = null;

    public GetGroupMembersIQ(String groupId) {
        setPacketID(StringUtil.getUid());
        StringBuilder buf = new StringBuilder();
        buf.append("<query xmlns=\"http://weaver.com.cn/group\">");
        JSONObject json = new JSONObject();
        try {
            // For groupId g1 the query element holds {"groupId":"g1"}.
            json.putOpt("groupId", groupId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        buf.append(json.toString());
        buf.append("</query>");
        this.xmlString = buf.toString();
        this.toXML();
    }

    @Override
    public CharSequence getChildElementXML() {
        return xmlString;
    }

}
