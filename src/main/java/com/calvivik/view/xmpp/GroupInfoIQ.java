/*
 * IQ carrying a list of ChatGroupBean groups. GroupInfoProvider fills it through addGroup.
 * childXML serialises it as rooms: one room element per group, carrying its name, id, jointime,
 * type and subject, followed by a users list of loginid entries.
 */
package com.calvivik.view.xmpp;

import com.calvivik.view.bean.ChatGroupBean;

import java.util.ArrayList;

import org.jivesoftware.smack.util.StringUtils;

/**
 * 群组信息IQ
 */
public class GroupInfoIQ extends BaseIq {
	private ArrayList<ChatGroupBean> groupList = new ArrayList<ChatGroupBean>();

	public ArrayList<ChatGroupBean> getGroupList() {
		return groupList;
	}

	public void setGroupList(ArrayList<ChatGroupBean> groupList) {
		this.groupList = groupList;
	}
	
	public void addGroup(ChatGroupBean chatGroupBean){
		groupList.add(chatGroupBean);
	}

	@Override
	public String childXML() {
		// An empty list yields null rather than an empty rooms element.
		if (groupList.size() > 0) {
			StringBuffer sBuffer = new StringBuffer();
			sBuffer.append("<rooms xmlns=\"http://jabber.org/protocol/muc/room\">");
			for (ChatGroupBean cgb : groupList) {
				// Every attribute value is escaped. The empty xmlns undeclares the default
				// namespace, so room does not inherit the namespace of rooms.
				sBuffer.append("<room xmlns=\"\" name=\""
						+ StringUtils.escapeForXML(cgb.getGroupName()) + "\" id=\""
						+ StringUtils.escapeForXML(cgb.getGroupId()) + "\"" +" jointime=\""+StringUtils.escapeForXML(cgb.getJointime())+"\" type=\""+StringUtils.escapeForXML(cgb.getType())+"\" subject=\""+StringUtils.escapeForXML(cgb.getSubject())+"\">");
				sBuffer.append("<users>");
				// One user element per entry in the bean's user list; a group with two members
				// writes two user elements.
				for (int i = 0; i < cgb.getUsers().size(); i++) {
					sBuffer.append("<user loginid=\"" + StringUtils.escapeForXML(cgb.getUsers().get(i))
							+ "\"/>");
				}
				sBuffer.append("</users></room>");
			}
			sBuffer.append("</rooms>");
			return sBuffer.toString();
		} else {
			return null;
		}
	}
}
