/*
 * IQ asking for one user's information by id. The constructor wraps the escaped id in an id
 * element inside a user query, and getChildElementXML returns that stored string with the type
 * left at the IQ default.
 */
package com.calvivik.view.xmpp;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public class QueryUserInfoIQ extends IQ {

    private String positionElement;

    public QueryUserInfoIQ(String id) {
        StringBuilder sb=new StringBuilder();
        // The id is escaped, so markup characters in it cannot break the query element.
        sb.append("<id>"+StringUtils.escapeForXML(id)+"</id>");

        setPositionElement("<query xmlns=\"http://weaver.com.cn/ecology/user\">" + sb.toString() + "</query>");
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
