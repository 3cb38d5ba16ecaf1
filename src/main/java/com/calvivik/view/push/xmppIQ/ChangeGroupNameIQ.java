/*
 * Builds an IQ that renames a group, sending method changeGroupName, groupId and groupName as JSON
 * inside a query element. The JSON is escaped first, so a name holding &, < or > does not break
 * the surrounding XML.
 */
package com.calvivik.view.push.xmppIQ;

import com.calvivik.view.util.StringUtil;

import org.jivesoftware.smack.packet.IQ;
import org.json.JSONObject;

/**
 * 更新群名称
 */
public class ChangeGroupNameIQ extends IQ {

    private String xmlString = null;

    public ChangeGroupNameIQ(String groupId, String groupName) {
        setPacketID(StringUtil.getUid());
        StringBuilder buf = new StringBuilder();
        buf.append("<query xmlns=\"http://weaver.com.cn/group\">");
        JSONObject json = new JSONObject();
        try {
            json.putOpt("method", "changeGroupName");
            json.putOpt("groupId", groupId);
            json.putOpt("groupName", groupName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        buf.append(escapeXmlText(json.toString()));
        buf.append("</query>");
        this.xmlString = buf.toString();
        this.toXML();
    }

    @Override
    public CharSequence getChildElementXML() {
        return xmlString;
    }

    /**
     * & is replaced first, so the & in the &lt; and &gt; made later is not escaped a second time;
     * for example a<b&c becomes a&lt;b&amp;c.
     */
    private static String escapeXmlText(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

}
