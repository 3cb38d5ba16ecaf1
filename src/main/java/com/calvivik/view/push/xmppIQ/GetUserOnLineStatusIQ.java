/*
 * Builds an IQ asking for users' online status, putting the id list's toString text straight into
 * a query element of the status namespace.
 */
package com.calvivik.view.push.xmppIQ;

import com.calvivik.view.util.StringUtil;

import java.util.List;

import org.jivesoftware.smack.packet.IQ;

public class GetUserOnLineStatusIQ extends IQ{
    private String xmlString = null;

    public GetUserOnLineStatusIQ(List<String> ids){
        setPacketID(StringUtil.getUid());
        // An ArrayList of u1 and u2 is written as [u1, u2], without quotes; a null list throws
        // NullPointerException here.
        xmlString = "<query xmlns=\"http://weaver.com.cn/status\">" + ids.toString() + "</query>";
        this.toXML();
    }

    @Override
    public CharSequence getChildElementXML() {
        return xmlString;
    }
}
