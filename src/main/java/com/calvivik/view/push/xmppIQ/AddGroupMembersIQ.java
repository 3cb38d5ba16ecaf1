/*
 * Builds an IQ asking the server to add users to a group. The constructor puts groupId, the member
 * ids as a JSON array and method addGroupUsers into a JSON object, then wraps it in a query
 * element of the group namespace. getChildElementXML returns the stored string.
 */
package com.calvivik.view.push.xmppIQ;

import com.calvivik.view.util.StringUtil;

import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 增加群聊中的人员IQ类
 */
public class AddGroupMembersIQ extends IQ {

    private String xmlString = null;

    //设置选择新增成员的群组id
    public AddGroupMembersIQ(String groupId, List<String> selectIds) {
        // Each request gets its own stanza id, so the server's reply can be matched to it.
        setPacketID(StringUtil.getUid());
        StringBuilder buf = new StringBuilder();
        buf.append("<query xmlns=\"http://weaver.com.cn/group\">");
        JSONObject json = new JSONObject();
        try {
            json.putOpt("groupId", groupId);
            JSONArray jsonArr = new JSONArray(selectIds);
            json.putOpt("members", jsonArr);
            json.putOpt("method", "addGroupUsers");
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
