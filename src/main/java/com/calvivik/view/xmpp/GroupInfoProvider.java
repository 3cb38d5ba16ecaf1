/*
 * Provider that turns a rooms reply into a GroupInfoIQ tagged with iqType 4. While walking the
 * events it keeps the current room bean and member list across iterations. It attaches the list at
 * the closing users tag, adds the bean at the closing room tag, and stops at the closing rooms
 * tag.
 */
package com.calvivik.view.xmpp;

import com.calvivik.view.bean.ChatGroupBean;

import java.util.ArrayList;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class GroupInfoProvider implements IQProvider {
	/**
	 * 解析服务器返回的群组信息，生成GroupInfoIQ
	 */
	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		boolean done = false;
		GroupInfoIQ groupInfoIQ = new GroupInfoIQ();
		groupInfoIQ.setIqType(4);
		// State carried between events: the room being built and its member list, each replaced
		// when a new room or users tag starts.
		ChatGroupBean bean = null;
		ArrayList<String> users = null;
		while (!done) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				// Each room start tag creates a fresh bean from its five attributes.
				if (parser.getName().equals("room")) { // 群
					bean = new ChatGroupBean();
					bean.setGroupName(parser.getAttributeValue("", "name"));
					bean.setGroupId(parser.getAttributeValue("", "id"));
					bean.setJointime(parser.getAttributeValue("", "jointime"));
					bean.setSubject(parser.getAttributeValue("", "subject"));
					bean.setType(parser.getAttributeValue("", "type"));
				}else if (parser.getName().equals("users")) { 
					users = new ArrayList<String>();
				}else if (parser.getName().equals("user")){//某个人员
					// Appends to the list created by the latest users start tag, so a user tag
					// must come after one.
					users.add(parser.getAttributeValue("", "loginid"));
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				if (parser.getName().equals("rooms")) { // 结束
					done = true;
				}
				else if (parser.getName().equals("users")) { // 人员
					// The member list is attached when users closes, before the room is added at
					// the closing room tag.
					bean.setUsers(users);
				}
				else if (parser.getName().equals("room")) { // 群
					groupInfoIQ.addGroup(bean);
				}
			}
		}
		return groupInfoIQ;
	}
}
