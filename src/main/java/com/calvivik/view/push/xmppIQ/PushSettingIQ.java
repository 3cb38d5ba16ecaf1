/*
 * Builds an IQ that changes the push setting for one target. It sends targetType, targetId and
 * pushValue as JSON in a query element of the pushSetting namespace, which getChildElementXML
 * returns.
 */
package com.calvivik.view.push.xmppIQ;

import com.calvivik.view.util.StringUtil;

import org.jivesoftware.smack.packet.IQ;
import org.json.JSONObject;

public class PushSettingIQ extends IQ{
    private String xmlString = null;

    public PushSettingIQ(String targetType, String targetId, int pushValue){
        setPacketID(StringUtil.getUid());
        StringBuilder buf = new StringBuilder();
        buf.append("<query xmlns=\"http://weaver.com.cn/pushSetting\">");
        JSONObject json = new JSONObject();
        try {
            json.putOpt("targetType", targetType);
            json.putOpt("targetId", targetId);
            // pushValue is sent as a string, so 1 goes out as "pushValue":"1", not as a number.
            json.putOpt("pushValue", pushValue+"");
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
