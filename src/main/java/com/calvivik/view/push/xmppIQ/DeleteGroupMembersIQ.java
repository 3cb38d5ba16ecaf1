/*
 * Builds an IQ asking the server to remove users from a group. The constructor packs groupId, the
 * member ids as a JSON array and method deleteGroupUsers into JSON inside a query element of the
 * group namespace. getChildElementXML returns that string.
 */
package com.calvivik.view.push.xmppIQ;

import com.calvivik.view.util.StringUtil;

import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 删除群聊人员
 */
public class DeleteGroupMembersIQ extends IQ {

    private String xmlString = null;

    //设置要删除成员的群组id
    public DeleteGroupMembersIQ(String groupId, List<String> selectIds) {
        setPacketID(StringUtil.getUid());
        StringBuilder buf = new StringBuilder();
        buf.append("<query xmlns=\"http://weaver.com.cn/group\">");
        JSONObject json = new JSONObject();
        try {
            json.putOpt("groupId", groupId);
            // The array keeps the list's order, so ids [u1, u2] become ["u1","u2"].
            JSONArray jsonArr = new JSONArray(selectIds);
            json.putOpt("members", jsonArr);
            json.putOpt("method", "deleteGroupUsers");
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
