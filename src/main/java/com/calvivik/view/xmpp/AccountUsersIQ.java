/*
 * IQ holding a list of user id strings: AccountProvider fills it through addUser, and
 * getChildElementXML writes it back as a namespaced users element with one user element per id.
 */
package com.calvivik.view.xmpp;

import java.util.ArrayList;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public class AccountUsersIQ extends IQ {
    private ArrayList<String> onlineUserIDs = new ArrayList<String>();

    public ArrayList<String> getOnlineUserIDs() {
        return onlineUserIDs;
    }

    /**
     * Replaces the list reference, so later addUser calls go into the list passed in.
     */
    public void setOnlineUserIDs(ArrayList<String> onlineUserIDs) {
        this.onlineUserIDs = onlineUserIDs;
    }
    
    public void addUser(String id){
    	this.onlineUserIDs.add(id);
    }
    
	@Override
	public String getChildElementXML() {
		StringBuilder sb = new StringBuilder();
		sb.append("<users xmlns=\"http://weaver.com.cn/ecology/account\">");
		for (int i = 0; i < this.onlineUserIDs.size(); i++) {
			// Each id is XML-escaped, so an id containing & is written as &amp;. An empty list
			// gives only the opening and closing users tags.
			sb.append("<user id=\"" + StringUtils.escapeForXML(this.onlineUserIDs.get(i)) + "\"/>");
		}
		sb.append("</users>");
		return sb.toString();
	}		
}
