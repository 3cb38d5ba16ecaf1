/*
 * SET IQ that registers a user id and a channel id, with a fixed android client type. Both go
 * inside a query element that the constructor builds once, and getChildElementXML returns that
 * element unchanged.
 */
package com.calvivik.view.xmpp;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public class BDPushIQ extends IQ {

    private String positionElement;

    public BDPushIQ(String userid,String channelid) {
        StringBuilder sb=new StringBuilder();
        sb.append("<query xmlns=\"http://weaver.com.cn/ecology/token\">");
        // Both ids are XML-escaped before being placed in their elements.
        sb.append("<userid>"+StringUtils.escapeForXML(userid)+"</userid>");
        sb.append("<channelid>"+StringUtils.escapeForXML(channelid)+"</channelid>");
        sb.append("<clienttype>android</clienttype>");
        sb.append("</query>");
        setPositionElement(sb.toString());
        // The toXML result is not kept. setType comes after this call, so the SET type applies
        // only to later serialisation.
        toXML();
        setType(Type.SET);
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
