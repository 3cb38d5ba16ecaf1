/*
 * Sends server requests and chat messages over the shared XmppConnection and tracks a callback for
 * each one until a reply, a send failure or a timeout settles it. Each request method checks the
 * connection, builds a packet, copies its id into the callback's messageId, registers the callback
 * through operationMessageCallBackList(1, …) and then sends. If the connection is down, the
 * callback fails at once. Replies come back through operationMessageCallBackList(2, msg), matched
 * by id. The first registration starts a TimeOutThread that posts to outTimeHandler every 60
 * seconds, and each post runs a sweep (operation 3) that fails callbacks older than 120 seconds.
 */
package com.calvivik.view.push.xmpp;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.calvivik.view.exception.ServerMessageException;
import com.calvivik.view.exception.TimeOutException;
import com.calvivik.view.push.xmppIQ.AddGroupMembersIQ;
import com.calvivik.view.push.xmppIQ.ChangeGroupNameIQ;
import com.calvivik.view.push.xmppIQ.CreateGroupIQ;
import com.calvivik.view.push.xmppIQ.DeleteGroupMembersIQ;
import com.calvivik.view.push.xmppIQ.ExitGroupIQ;
import com.calvivik.view.push.xmppIQ.GetGroupMembersIQ;
import com.calvivik.view.push.xmppIQ.GetPushSettingIQ;
import com.calvivik.view.push.xmppIQ.GetUserOnLineStatusIQ;
import com.calvivik.view.push.xmppIQ.PushRegisterIQ;
import com.calvivik.view.push.xmppIQ.PushSettingIQ;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.StringUtil;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;
import io.rong.message.ImageMessage;
import io.rong.message.LocationMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

import java.util.LinkedList;
import java.util.List;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;
import org.json.JSONObject;

public class XmppClient {

    /**
     * Callbacks awaiting a reply, keyed by their messageId. Entries leave it when a matching reply
     * arrives (operation 2), when the sweep finds them too old (operation 3), or when a send
     * method's catch removes them after a send error.
     */
    private List<OnMessageSendStatueCallBack> messagesCallBackList = new LinkedList<OnMessageSendStatueCallBack>();

    /**
     * Lazily created single instance; every public entry point is reached through getInstance().
     */
    private static XmppClient instance;

    /**
     * Private so getInstance() is the only way to obtain a client.
     */
    private XmppClient() {
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static XmppClient getInstance() {
        if (null == instance) {
            instance = new XmppClient();
        }
        return instance;
    }

    /*****************
     * 获取用户在线状态
     ******************/
    public synchronized void getUserOnLineStatus(List<String> ids, OnMessageSendStatueCallBack priCallBack) {
        // The online status is not returned here. A GET IQ carrying the ids is sent, and the
        // answer reaches the callback later through operation 2 under the IQ's packet id.
        OnMessageSendStatueCallBack callBack = priCallBack;
        GetUserOnLineStatusIQ iq = null;
        try {
            // Both the connected flag and a non-null connection are required. Otherwise the
            // callback fails immediately, reporting whatever messageId it already held, because no
            // packet id exists yet.
            if (XmppConnection.isConnected() && XmppConnection.getConnection() != null) {
                iq = new GetUserOnLineStatusIQ(ids);
                iq.setType(IQ.Type.GET);
                if (null != callBack) {
                    // The packet id becomes the callback's key, so the reply with that id is the
                    // one that will settle this callback.
                    callBack.messageId = iq.getPacketID();
                    // Registered before sendPacket so the entry is already in the list when a
                    // reply with this id is processed.
                    operationMessageCallBackList(1, callBack);
                }
                XmppConnection.getConnection().sendPacket(iq);
            } else {
                if (null != callBack) {
                    ServerMessageException ex = new ServerMessageException("xmpp is not connected");
                    callBack.onFailed(callBack.messageId, ex);
                }
            }
        } catch (Exception e) {
            // Any exception, including one from sendPacket, is only printed. A callback that was
            // already registered stays in the list until a reply or the timeout sweep removes it.
            e.printStackTrace();
        }
    }

    /****************
     * 创建群组
     ******************/
    public synchronized void createGroup(String groupName, List<String> selectIds, OnMessageSendStatueCallBack priCallBack) {
        // A SET IQ carrying the new group's name and member ids, using the same register-then-send
        // flow as getUserOnLineStatus.
        OnMessageSendStatueCallBack callBack = priCallBack;
        CreateGroupIQ iq = null;
        try {
            if (XmppConnection.isConnected() && XmppConnection.getConnection() != null) {
                iq = new CreateGroupIQ(groupName, selectIds);
                iq.setType(IQ.Type.SET);
                if (null != callBack) {
                    callBack.messageId = iq.getPacketID();
                    operationMessageCallBackList(1, callBack);
                }
                XmppConnection.getConnection().sendPacket(iq);
            } else {
                if (null != callBack) {
                    ServerMessageException ex = new ServerMessageException("xmpp is not connected");
                    callBack.onFailed(callBack.messageId, ex);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*****************
     * 获取群组成员
     ******************/
    public synchronized void getGroupMembers(String groupId, OnMessageSendStatueCallBack priCallBack) {
        // A GET IQ for one group's member list; the members reach the callback through operation
        // 2.
        OnMessageSendStatueCallBack callBack = priCallBack;
        GetGroupMembersIQ iq = null;
        try {
            if (XmppConnection.isConnected() && XmppConnection.getConnection() != null) {
                iq = new GetGroupMembersIQ(groupId);
                iq.setType(IQ.Type.GET);
                if (null != callBack) {
                    callBack.messageId = iq.getPacketID();
                    operationMessageCallBackList(1, callBack);
                }
                XmppConnection.getConnection().sendPacket(iq);
            } else {
                if (null != callBack) {
                    ServerMessageException ex = new ServerMessageException("xmpp is not connected");
                    callBack.onFailed(callBack.messageId, ex);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*****************
     * 修改群组名称
     ******************/
    public synchronized void changeGroupName(String groupId, String groupName, OnMessageSendStatueCallBack priCallBack) {
        // A SET IQ that renames the group identified by groupId.
        OnMessageSendStatueCallBack callBack = priCallBack;
        ChangeGroupNameIQ iq = null;
        try {
            if (XmppConnection.isConnected() && XmppConnection.getConnection() != null) {
                iq = new ChangeGroupNameIQ(groupId, groupName);
                iq.setType(IQ.Type.SET);
                if (null != callBack) {
                    callBack.messageId = iq.getPacketID();
                    operationMessageCallBackList(1, callBack);
                }
                XmppConnection.getConnection().sendPacket(iq);
            } else {
                if (null != callBack) {
                    ServerMessageException ex = new ServerMessageException("xmpp is not connected");
                    callBack.onFailed(callBack.messageId, ex);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*****************
     * 添加群组成员
     ******************/
    public synchronized void addGroupMembers(String groupId, List<String> selectIds, OnMessageSendStatueCallBack priCallBack) {
        // A SET IQ adding the selected ids to the group.
        OnMessageSendStatueCallBack callBack = priCallBack;
        AddGroupMembersIQ iq = null;
        try {
            if (XmppConnection.isConnected() && XmppConnection.getConnection() != null) {
                iq = new AddGroupMembersIQ(groupId, selectIds);
                iq.setType(IQ.Type.SET);
                if (null != callBack) {
                    callBack.messageId = iq.getPacketID();
                    operationMessageCallBackList(1, callBack);
                }
                XmppConnection.getConnection().sendPacket(iq);
            } else {
                if (null != callBack) {
                    ServerMessageException ex = new ServerMessageException("xmpp is not connected");
                    callBack.onFailed(callBack.messageId, ex);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*****************
     * 删除群组成员
     ******************/
    public synchronized void deleteGroupMembers(String groupId, List<String> selectIds, OnMessageSendStatueCallBack priCallBack) {
        // A SET IQ removing the selected ids from the group.
        OnMessageSendStatueCallBack callBack = priCallBack;
        DeleteGroupMembersIQ iq = null;
        try {
            if (XmppConnection.isConnected() && XmppConnection.getConnection() != null) {
                iq = new DeleteGroupMembersIQ(groupId, selectIds);
                iq.setType(IQ.Type.SET);
                if (null != callBack) {
                    callBack.messageId = iq.getPacketID();
                    operationMessageCallBackList(1, callBack);
                }
                XmppConnection.getConnection().sendPacket(iq);
            } else {
                if (null != callBack) {
                    ServerMessageException ex = new ServerMessageException("xmpp is not connected");
                    callBack.onFailed(callBack.messageId, ex);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*****************
     * 退出群组
     ******************/
    public synchronized void exitGroupMembers(String groupId, OnMessageSendStatueCallBack priCallBack) {
        // A SET IQ asking the server to take the current user out of the group.
        OnMessageSendStatueCallBack callBack = priCallBack;
        ExitGroupIQ iq = null;
        try {
            if (XmppConnection.isConnected() && XmppConnection.getConnection() != null) {
                iq = new ExitGroupIQ(groupId);
                iq.setType(IQ.Type.SET);
                if (null != callBack) {
                    callBack.messageId = iq.getPacketID();
                    operationMessageCallBackList(1, callBack);
                }
                XmppConnection.getConnection().sendPacket(iq);
            } else {
                if (null != callBack) {
                    ServerMessageException ex = new ServerMessageException("xmpp is not connected");
                    callBack.onFailed(callBack.messageId, ex);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*****************
     * 注册推送类型
     ******************/
    public synchronized void registPushType(Context ctx, OnMessageSendStatueCallBack priCallBack) {
        // Unlike its siblings, this method catches only SmackException.NotConnectedException, so
        // any other exception thrown while building or sending the PushRegisterIQ reaches the
        // caller.
        OnMessageSendStatueCallBack callBack = priCallBack;
        try {
            if (XmppConnection.isConnected() && XmppConnection.getConnection() != null) {
                PushRegisterIQ iq = new PushRegisterIQ(ctx);
                if (null != callBack) {
                    callBack.messageId = iq.getPacketID();
                    operationMessageCallBackList(1, callBack);
                }
                iq.setType(IQ.Type.SET);
                XmppConnection.getConnection().sendPacket(iq);
            } else {
                if (null != callBack) {
                    ServerMessageException ex = new ServerMessageException("xmpp is not connected");
                    callBack.onFailed(callBack.messageId, ex);
                }
            }
        } catch (SmackException.NotConnectedException e1) {
            e1.printStackTrace();
        }
    }

    /*****************
     * 设置单人或者群组的提醒模式
     ******************/
    public synchronized void setIsPush(String targetType, String targetId, int pushValue, OnMessageSendStatueCallBack priCallBack) {

        // An empty type or id returns before any callback work, so the callback is neither
        // registered nor failed.
        if (StringUtil.isEmpty(targetType) || StringUtil.isEmpty(targetId)) {
            return;
        }
        OnMessageSendStatueCallBack callBack = priCallBack;
        PushSettingIQ iq = null;
        try {
            if (XmppConnection.isConnected() && XmppConnection.getConnection() != null) {
                // The PushSettingIQ carries the target type, the target id and the integer
                // pushValue; its packet id keys the callback.
                iq = new PushSettingIQ(targetType, targetId, pushValue);
                if (null != callBack) {
                    callBack.messageId = iq.getPacketID();
                    operationMessageCallBackList(1, callBack);
                }
                iq.setType(IQ.Type.SET);
                XmppConnection.getConnection().sendPacket(iq);
            } else {
                if (null != callBack) {
                    ServerMessageException ex = new ServerMessageException("xmpp is not connected");
                    callBack.onFailed(callBack.messageId, ex);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*****************
     * 获取单人或者群组的提醒模式
     ******************/
    public synchronized void getPushSetting(String targetType, String targetId, OnMessageSendStatueCallBack priCallBack) {
        // As in setIsPush, empty arguments return silently without touching the callback.
        if (StringUtil.isEmpty(targetType) || StringUtil.isEmpty(targetId)) {
            return;
        }
        OnMessageSendStatueCallBack callBack = priCallBack;
        GetPushSettingIQ iq = null;
        try {
            if (XmppConnection.isConnected() && XmppConnection.getConnection() != null) {
                iq = new GetPushSettingIQ(targetType, targetId);
                if (null != callBack) {
                    callBack.messageId = iq.getPacketID();
                    operationMessageCallBackList(1, callBack);
                }
                iq.setType(IQ.Type.GET);
                XmppConnection.getConnection().sendPacket(iq);
            } else {
                if (null != callBack) {
                    ServerMessageException ex = new ServerMessageException("xmpp is not connected");
                    callBack.onFailed(callBack.messageId, ex);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 发送群组消息(简单文本类型)
     */
    public void sendMulMessage(String groupId, String content, OnMessageSendStatueCallBack priCallBack) {
        // A null text returns without calling the callback.
        if (null == content)
            return;
        // Wraps the text in a TextMessage with extra "extra" and hands it to the MessageContent
        // overload, which does the sending and callback handling.
        TextMessage messge = new TextMessage(content);
        messge.setExtra("extra");
        this.sendMulMessage(groupId, messge, priCallBack);
    }

    /**
     * 发送群组消息
     */
    public synchronized void sendMulMessage(String groupId, MessageContent content, OnMessageSendStatueCallBack priCallBack) {
        // A null content returns with no callback; a non-null content follows the full send path.
        if (null == content) {
            return;
        }
        OnMessageSendStatueCallBack callBack = priCallBack;
        if (XmppConnection.isConnected() && XmppConnection.getConnection() != null) {
            ChatManager cm = ChatManager.getInstanceFor(XmppConnection.getConnection());
            // Group address is the group id plus "@group." and the server domain, e.g. "42"
            // becomes "42@group." + SERVER_DOMAIN.
            Chat newchat = cm.createChat(groupId + "@group."
                    + XmppConnection.SERVER_DOMAIN, null);

            // The id is generated locally and set as the packet id, so the callback key and the id
            // on the wire are the same value.
            String messageId = StringUtil.getUid();
            try {
                // A MessageContent class without a MessageTag annotation makes tag null. The
                // exception is printed and the callback is failed.
                MessageTag tag = content.getClass().getAnnotation(MessageTag.class);
                String tagStr = tag.value();
                // The body is the content's own JSON encoding with "objectName" (the tag value)
                // and "sendTime" (epoch milliseconds) added.
                JSONObject json = new JSONObject(
                        new String(content.encode()));
                json.putOpt("objectName", tagStr);
                json.putOpt("sendTime", System.currentTimeMillis());
                if ("RC:LBSMsg".equals(tagStr) || "RC:ImgMsg".equals(tagStr) || "RC:VcMsg".equals(tagStr)) {
                    String url;
                    if ("RC:LBSMsg".equals(tagStr)) {
                        LocationMessage locationMessage = (LocationMessage) content;
                        url = locationMessage.getImgUri().getPath();
                        json.put("content", ActivityUtil.imageToBase64(url.replace("file:///", "")));
                    } else if ("RC:ImgMsg".equals(tagStr)) {
                        ImageMessage img = (ImageMessage) content;
                        // For images the thumbnail URI is read, not the full image.
                        url = img.getThumUri().getPath();
                        json.put("content", ActivityUtil.imageToBase64(url.replace("file:///", "")));
                    } else {
                        VoiceMessage voice = (VoiceMessage) content;
                        url = voice.getUri().getPath();
                        json.put("content", ActivityUtil.imageToBase64(url.replace("file:///", "")));
                    }
                }

                // A chat-type stanza addressed to the chat's participant and tied to the chat's
                // thread id, so it travels in that thread.
                org.jivesoftware.smack.packet.Message sendMessage = new org.jivesoftware.smack.packet.Message(newchat.getParticipant(), org.jivesoftware.smack.packet.Message.Type.chat);
                sendMessage.setPacketID(messageId);
                sendMessage.setThread(newchat.getThreadID());
                sendMessage.setBody(json.toString());
                // Registered before sending. If sendMessage then throws, the callback is removed
                // from the list and failed.
                if (null != callBack) {
                    callBack.messageId = messageId;
                    operationMessageCallBackList(1, callBack);
                }
                newchat.sendMessage(sendMessage);
            } catch (Exception e) {
                // The inner try keeps an exception thrown by the callback's own onFailed from
                // escaping this method.
                try {
                    e.printStackTrace();
                    if (null != callBack) {
                        messagesCallBackList.remove(callBack);
                        // The failure reports the locally generated messageId, which is the same
                        // id the callback was registered under.
                        callBack.onFailed(messageId, new ServerMessageException("send xmpp message failed"));
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        } else {
            // The callback fails with the messageId it already held, since a new id is generated
            // only when connected.
            if (null != callBack) {
                ServerMessageException ex = new ServerMessageException("xmpp is not connected");
                callBack.onFailed(callBack.messageId, ex);
            }
        }
    }

    /**
     * 发送单人消息(简单文本类型)
     */
    public void sendSingleMessage(String toUser, String content, OnMessageSendStatueCallBack priCallBack) {
        // A null text returns without calling the callback.
        if (null == content)
            return;
        // Same wrapping as the group text overload, delegating to the one-to-one MessageContent
        // send.
        TextMessage messge = new TextMessage(content);
        messge.setExtra("extra");
        this.sendSingleMessage(toUser, messge, priCallBack);
    }

    /**
     * 发送单人消息
     */
    public synchronized void sendSingleMessage(String toUser, MessageContent content, OnMessageSendStatueCallBack priCallBack) {
        // A null content returns before any callback work.
        if (null == content) {
            return;
        }
        OnMessageSendStatueCallBack callBack = priCallBack;
        if (XmppConnection.isConnected() && XmppConnection.getConnection() != null) {
            String messageId = StringUtil.getUid();
            ChatManager cm = ChatManager.getInstanceFor(XmppConnection.getConnection());
            // One-to-one address is the user id plus "@" and the server domain, with no group
            // subdomain.
            Chat newchat = cm.createChat(toUser + "@" + XmppConnection.SERVER_DOMAIN, null);
            try {
                // Building the body, attaching media and registering follow the same steps as the
                // group send.
                MessageTag tag = content.getClass().getAnnotation(MessageTag.class);
                String tagStr = tag.value();
                JSONObject json = new JSONObject(new String(content.encode()));
                json.putOpt("objectName", tagStr);
                json.putOpt("sendTime", System.currentTimeMillis());
                if ("RC:LBSMsg".equals(tagStr) || "RC:ImgMsg".equals(tagStr) || "RC:VcMsg".equals(tagStr)) {
                    String url;
                    if ("RC:LBSMsg".equals(tagStr)) {
                        LocationMessage locationMessage = (LocationMessage) content;
                        url = locationMessage.getImgUri().getPath();
                        json.put("content", ActivityUtil.imageToBase64(url.replace("file:///", "")));
                    } else if ("RC:ImgMsg".equals(tagStr)) {
                        ImageMessage img = (ImageMessage) content;
                        url = img.getThumUri().getPath();
                        json.put("content", ActivityUtil.imageToBase64(url.replace("file:///", "")));
                    } else {
                        VoiceMessage voice = (VoiceMessage) content;
                        url = voice.getUri().getPath();
                        json.put("content", ActivityUtil.imageToBase64(url.replace("file:///", "")));
                    }
                }
                // A chat-type stanza sent in the new chat's thread, carrying the locally generated
                // id as its packet id.
                org.jivesoftware.smack.packet.Message sendMessage = new org.jivesoftware.smack.packet.Message(newchat.getParticipant(), org.jivesoftware.smack.packet.Message.Type.chat);
                sendMessage.setPacketID(messageId);
                sendMessage.setThread(newchat.getThreadID());
                sendMessage.setBody(json.toString());
                if (null != callBack) {
                    callBack.messageId = messageId;
                    operationMessageCallBackList(1, callBack);
                }
                newchat.sendMessage(sendMessage);
            } catch (Exception e) {
                // Unlike the group send, onFailed here is not wrapped in its own try, so an
                // exception from the callback propagates to the caller.
                e.printStackTrace();
                if (null != callBack) {
                    messagesCallBackList.remove(callBack);
                    callBack.onFailed(messageId, new ServerMessageException("send xmpp message failed"));
                }
            }
        } else {
            if (null != callBack) {
                ServerMessageException ex = new ServerMessageException("xmpp is not connected");
                callBack.onFailed(callBack.messageId, ex);
            }
        }
    }

    /**
     * 发送消息确认
     */
    public synchronized void sendSureMessage(String toUser, String messageId) {
        // Sends a headline stanza whose packet id is the acknowledged message's id to a "confirm."
        // address derived from toUser. No callback is registered, so nothing tracks whether it
        // arrives.
        try {
            if (XmppConnection.isConnected() && XmppConnection.getConnection() != null) {

                // Stays empty when toUser contains "group" but has no "@", and the stanza is then
                // built with an empty address.
                String reallToUser = "";

                // A null toUser throws here and is caught by the outer catch, so nothing is sent.
                if (toUser.contains("group")) {
                    if (toUser.contains("@group")) {
                        reallToUser = toUser.split("@group")[0] + "@confirm." + XmppConnection.SERVER_DOMAIN;
                    } else if (toUser.contains("@confirm.group")) {
                        reallToUser = toUser.split("@confirm.group")[0] + "@confirm." + XmppConnection.SERVER_DOMAIN;
                    } else if (toUser.contains("@")) {
                        // Any other address containing "group" keeps only its local part, e.g.
                        // "groupbot@x" becomes "groupbot@confirm." + SERVER_DOMAIN.
                        reallToUser = toUser.split("@")[0] + "@confirm." + XmppConnection.SERVER_DOMAIN;
                    }
                } else {
                    if (!toUser.contains("@confirm")) {
                        reallToUser = toUser.replaceFirst("@", "@confirm.");
                    } else {
                        reallToUser = toUser;
                    }
                    if (reallToUser.endsWith("/mobile")) {
                        reallToUser = reallToUser.replace("/mobile", "");
                    }
                    if (reallToUser.contains("auxiliaryservice")) {
                        String replaceStr = reallToUser.replace("auxiliaryservice.", "");
                        if (replaceStr.contains("/")) {
                            reallToUser = replaceStr.split("/")[0];
                        }
                    }
                }
                org.jivesoftware.smack.packet.Message sendMessage = new org.jivesoftware.smack.packet.Message(reallToUser, org.jivesoftware.smack.packet.Message.Type.headline);
                sendMessage.setPacketID(messageId);
                // The inner catch only prints send errors, and there is no callback to notify.
                try {
                    XMPPConnection conn = XmppConnection.getConnection();
                    conn.sendPacket(sendMessage);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Non-null while a sweep thread is running. It is read and written only inside the
     * synchronized operationMessageCallBackList, which makes start and stop decisions under one
     * lock.
     */
    private Thread timeOutThread;

    /**
     * 执行消息回调列表的操作方法
     *
     * @param operation 1 Add 2 Scuccess 3 TimeOut
     */
    public synchronized void operationMessageCallBackList(int operation, Object obj) {
        // Operation 1 casts obj to a callback and operation 2 casts it to an Android Message. Any
        // other code does nothing, and a wrong obj type ends in the catch, which only prints the
        // error.
        try {
            switch (operation) {
                case 1:
                    // The thread is started on demand, so no timer runs while nothing has ever
                    // been registered or after a sweep found the list empty.
                    if (timeOutThread == null) {
                        timeOutThread = new TimeOutThread();
                        timeOutThread.start();
                    }
                    messagesCallBackList.add((OnMessageSendStatueCallBack) obj);
                    break;
                case 2:
                    Message msg = (Message) obj;
                    String messageId = "";
                    if (msg.getData() == null) {
                        messageId = "";
                    } else {
                        // The reply id comes from the "messageId" entry of the message's data
                        // bundle and defaults to "", so a reply without one matches only a
                        // callback whose messageId is "".
                        messageId = msg.getData().getString("messageId", "");
                    }
                    List<OnMessageSendStatueCallBack> defaultCallbackList = new LinkedList<OnMessageSendStatueCallBack>();
                    // The loop walks a copy, so removing the matched callback from the live list
                    // does not disturb the iteration.
                    defaultCallbackList.addAll(messagesCallBackList);
                    // only the first callback with this id is answered
                    for (OnMessageSendStatueCallBack callBack : defaultCallbackList) {
                        if (messageId.equals(callBack.messageId)) {
                            // msg.obj is passed through unchanged as the result, and the callback
                            // is removed only after onScuccess returns.
                            callBack.onScuccess(messageId, msg.obj);
                            messagesCallBackList.remove(callBack);
                            break;
                        }
                    }

                    break;
                case 3:
                    if (null != messagesCallBackList && !messagesCallBackList.isEmpty()) {
                        // A callback fails when more than 120000 ms have passed since its
                        // sendTime. Because sweeps run every 60 s, one registered just after a
                        // sweep fails on the third sweep, about 180 s later.
                        long currTime = System.currentTimeMillis();
                        // Expired callbacks are collected first and removed after the loop,
                        // because removing from the LinkedList inside the for-each would throw
                        // ConcurrentModificationException.
                        List<OnMessageSendStatueCallBack> failedList = new LinkedList<OnMessageSendStatueCallBack>();
                        for (OnMessageSendStatueCallBack callBack : messagesCallBackList) {
                            if (currTime - callBack.sendTime > 1000 * 120) {
                                TimeOutException ex = new TimeOutException("send xmpp message time out");
                                callBack.onFailed(callBack.messageId, ex);
                                failedList.add(callBack);
                            }
                        }
                        for (OnMessageSendStatueCallBack failedItem : failedList) {
                            messagesCallBackList.remove(failedItem);
                        }
                        failedList.clear();

                    } else {
                        // With no callbacks pending, the thread is stopped and the field is cleared
                        // so that the next add (operation 1) starts a new TimeOutThread.
                        if (timeOutThread != null) {
                            // Interrupting makes the thread's sleep throw InterruptedException,
                            // which run() catches, ending the loop.
                            timeOutThread.interrupt();
                        }
                        timeOutThread = null;
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Built without a Looper argument, so it binds to the Looper of the thread that first calls
     * getInstance(). That thread must have a Looper, and each sweep runs on it rather than on
     * TimeOutThread.
     */
    private Handler outTimeHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            // The posted message carries no data; every tick runs one timeout sweep.
            operationMessageCallBackList(3, null);
        }

        ;
    };

    /**
     * An inner class, so it reaches the outer instance's outTimeHandler and never touches the
     * callback list directly.
     */
    class TimeOutThread extends Thread {
        @Override
        public void run() {
            try {
                do {
                    // Ticks every 60 s; sleep comes first, so the first sweep happens a minute
                    // after the thread starts.
                    sleep(1000 * 60);
                    outTimeHandler.sendEmptyMessage(0);
                } while (true);
            } catch (Exception e) {
                // The interrupt from the sweep's stop branch lands here and ends the thread, after
                // which the next registration starts a fresh one.
                e.printStackTrace();
            }
        }
    }
}
