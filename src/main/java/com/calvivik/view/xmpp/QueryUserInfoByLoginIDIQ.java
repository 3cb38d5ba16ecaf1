/*
 * IQ asking for one user's information by login id. The constructor wraps the escaped id in a
 * loginid element inside a user query, and getChildElementXML returns that stored string with the
 * type left at the IQ default, GET.
 */
package com.calvivik.view.xmpp;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public class QueryUserInfoByLoginIDIQ extends IQ {

    private String positionElement;

    public QueryUserInfoByLoginIDIQ(String loginid) {
        StringBuilder sb=new StringBuilder();
        sb.append("<loginid>"+StringUtils.escapeForXML(loginid)+"</loginid>");

        setPositionElement("<query xmlns=\"http://weaver.com.cn/ecology/user\">" + sb.toString() + "</query>");
    }

    public String getPositionElement() {
        return positionElement;
    }

    /**
     * Replacing the stored element changes exactly what getChildElementXML sends.
     */
    public void setPositionElement(String positionElement) {
        this.positionElement = positionElement;
    }

    @Override
    public String getChildElementXML() {
        return getPositionElement();
    }
}
