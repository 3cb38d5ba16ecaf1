/*
 * Builds an IQ for leaving a group. It carries only method exitGroup and groupId, as JSON in a
 * query element of the group namespace, which getChildElementXML returns.
 */
package com.calvivik.view.push.xmppIQ;

import com.calvivik.view.util.StringUtil;

import org.jivesoftware.smack.packet.IQ;
import org.json.JSONObject;

/**
 * 退出群聊
 */
public class ExitGroupIQ extends IQ {

    private String xmlString = null;

    public ExitGroupIQ(String groupId) {
        setPacketID(StringUtil.getUid());
        StringBuilder buf = new StringBuilder();
        buf.append("<query xmlns=\"http://weaver.com.cn/group\">");
        JSONObject json = new JSONObject();
        try {
            json.putOpt("method", "exitGroup");
            // putOpt leaves groupId out when it is null, so the body is then just
            // {"method":"exitGroup"}.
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
