/*
 * Builds an IQ that reads the push setting for one target. targetType and targetId go as JSON into
 * a query element of the pushSetting namespace, which getChildElementXML returns.
 */
package com.calvivik.view.push.xmppIQ;

import com.calvivik.view.util.StringUtil;

import org.jivesoftware.smack.packet.IQ;
import org.json.JSONObject;

public class GetPushSettingIQ extends IQ{
    private String xmlString = null;

    public GetPushSettingIQ(String targetType, String targetId){
        setPacketID(StringUtil.getUid());
        StringBuilder buf = new StringBuilder();
        buf.append("<query xmlns=\"http://weaver.com.cn/pushSetting\">");
        JSONObject json = new JSONObject();
        try {
            // A null argument is dropped by putOpt instead of being sent as a JSON null.
            json.putOpt("targetType", targetType);
            json.putOpt("targetId", targetId);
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
