/*
 * Builds an IQ that creates a group. The constructor puts groupName, the member ids as a JSON
 * array and method createGroup into JSON, and escapes &, < and > in it. It then wraps the result
 * in a query element of the group namespace and keeps it for getChildElementXML.
 */
package com.calvivik.view.push.xmppIQ;

import com.calvivik.view.util.StringUtil;

import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 创建群组
 */
public class CreateGroupIQ extends IQ {

    private String xmlString = null;

    public CreateGroupIQ(String groupName, List<String> selectIds) {
        setPacketID(StringUtil.getUid());
        StringBuilder buf = new StringBuilder();
        buf.append("<query xmlns=\"http://weaver.com.cn/group\">");
        JSONObject json = new JSONObject();
        try {
            json.putOpt("groupName", groupName);
            JSONArray jsonArr = new JSONArray(selectIds);
            json.putOpt("members", jsonArr);
            json.putOpt("method", "createGroup");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Without escaping, a group name such as A<B would open a false tag inside the query;
        // escaped, it is sent as A&lt;B and read back as A<B.
        buf.append(escapeXml(json.toString()));
        buf.append("</query>");
        this.xmlString = buf.toString();
        this.toXML();
    }

    @Override
    public CharSequence getChildElementXML() {
        return xmlString;
    }

    private static String escapeXml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
