/*
 * Connects the app to an XMPP server through Smack and turns what arrives into RongIM message
 * objects. start checks the current connection and, if a login is needed, closes the old
 * connection on a background task; loginEmessage then starts a worker thread that runs loginXmpp
 * with up to five attempts. packetListener receives every packet. For chat messages it converts
 * the JSON body with resetXmpp2RYMsg and setJson2Content, stores the result through initMsgData
 * and passes it to receiverListener. Work on the UI side goes to mHandler as numbered messages: 1
 * after login, 2 for IQ and headline results, 3 for notification text, 4 to ring and wake the
 * screen, 5 when the account signed in elsewhere. connectionListener turns Smack connection events
 * into RongIMClient status changes and event-bus posts, so setConnectCallBack and
 * setOnReciveMessageListener need to be called before a login can finish.
 */
package com.calvivik.view.push;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.R;
import com.calvivik.pad.WorkCenterPadActivity;
import com.calvivik.view.push.xmpp.OnMessageSendStatueCallBack;
import com.calvivik.view.push.xmpp.XmppClient;
import com.calvivik.view.push.xmpp.XmppConnection;
import com.calvivik.view.rongmessage.AttachmentDownLoadMsg;
import com.calvivik.view.rongmessage.CommonNotifyMsg;
import com.calvivik.view.rongmessage.CustomShareMessage;
import com.calvivik.view.rongmessage.MsgStatusTagMessage;
import com.calvivik.view.rongmessage.QuiteDiscussionMsg;
import com.calvivik.view.rongmessage.RCPublicNoticeMessage;
import com.calvivik.view.rongmessage.ShareUserInfoCardMsg;
import com.calvivik.view.sqlite.EM_DBHelper;
import com.calvivik.view.sqlite.MessageDatabaseManager;
import com.calvivik.view.sqlite.RongIM_DBHelper;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.AppClose;
import com.calvivik.view.util.Constants;
import com.calvivik.view.util.StringUtil;
import com.calvivik.view.widget.NewRichContentMessage;

import io.rong.imkit.RongContext;
import io.rong.imkit.userInfoCache.RongUserInfoManager;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.RongIMClient.ConnectionStatusListener.ConnectionStatus;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Conversation.ConversationType;
import io.rong.imlib.model.Discussion;
import io.rong.imlib.model.Message.ReceivedStatus;
import io.rong.imlib.model.Message.SentStatus;
import io.rong.imlib.model.MessageContent;
import io.rong.message.DiscussionNotificationMessage;
import io.rong.message.ImageMessage;
import io.rong.message.InformationNotificationMessage;
import io.rong.message.LocationMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackAndroid;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Presence.Type;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A process-wide singleton that holds the login thread, the two callbacks and the Smack listeners
 * that every login attempt attaches to the shared XmppConnection.
 */
public class MessageService {

    /**
     * The login worker started by loginEmessage; both start and loginEmessage skip creating
     * another one while this one is still alive.
     */
    private Thread thread = null;

    /**
     * Created lazily by getInstance, which does no locking, so the first caller's thread also
     * creates mHandler.
     */
    private static MessageService instance = null;

    /**
     * Receives "contactItem.id|ryudid" when a login completes, or at once from start when the user
     * is already logged in.
     */
    private ActivityUtil.ConnectCallBack connectCallBack;

    /**
     * Gets each converted chat message together with its remaining burn-after-reading seconds;
     * packetListener calls it with no null check, inside a try that swallows the exception.
     */
    private MessageDatabaseManager.OnReceiveMessageListener receiverListener;

    /**
     * Set to true by mHandler case 1 after a confirmed login; only setHasConnectedOnce changes it
     * otherwise.
     */
    private boolean hasConnectedOnce = false;

    public void setHasConnectedOnce(boolean hasConnectedOnce) {
        this.hasConnectedOnce = hasConnectedOnce;
    }

    public boolean hasConnectedOnce() {
        return hasConnectedOnce;
    }

    /**
     * Only drops the reference, without interrupting a thread that is still running, so that the
     * next start or loginEmessage sees null and may launch a new worker.
     */
    public void destoryLoginThread() {
        try {
            if (thread != null) {
                thread = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The first call fixes which looper mHandler uses, because the handler is built with the
     * instance on the calling thread.
     */
    public static MessageService getInstance() {
        if (instance == null) {
            instance = new MessageService();
        }
        return instance;
    }

    /**
     * If a connection is already up and logged in as this user, reports success without
     * reconnecting; otherwise closes the old connection off the main thread and logs in afresh.
     */
    public void start(String userid, String passWord) {
        Log.e("wzc", "MessageService--start()--userid=" + userid);
        // Both checks must pass; a live connection for another user falls through to the reconnect
        // path.
        if (XmppConnection.isConnected() && XmppConnection.isLogin(userid)) {
            // 避免崩溃，加上对回调是否为空判断
            if (connectCallBack != null) {
                connectCallBack.onSuccess(Constants.contactItem.id + "|" + EMobileApplication.mPref.getString("ryudid", ""));
            }
        } else {
            // With a missing credential nothing happens and no callback fires, so the caller gets
            // neither success nor failure.
            if (userid == null || passWord == null) {
                return;
            }

            // This check is not synchronized; loginEmessage checks again under its own lock before
            // creating the thread.
            if (thread == null || !thread.isAlive()) {
                Log.e("?????", "AsyncTask()");
                new AsyncTask<Void, Void, Void>() {
                    protected Void doInBackground(Void... params) {
                        // Closing the connection may block on the network, which is why it runs in
                        // doInBackground.
                        XmppConnection.closeConnection();
                        return null;
                    }

                    protected void onPostExecute(Void result) {
                        // onPostExecute runs on the main thread once the old connection is closed,
                        // so the new login always starts after the close.
                        loginEmessage(userid, passWord);
                        super.onPostExecute(result);
                    }
                }.execute();
            }
        }
    }

    /**
     * Synchronized so that two callers cannot both see a dead thread and start two workers; it
     * does nothing while the shared connection reports connected.
     */
    private synchronized void loginEmessage(final String loginID, final String password) {
        XMPPTCPConnection connection = XmppConnection.getConnection();
        if (connection != null && connection.isConnected()) {

        } else {
            if (thread == null || !thread.isAlive()) {
                thread = new Thread(new Runnable() {
                    public void run() {
                        loginXmpp(loginID, password);
                    }
                });
                thread.start();
            }

        }
    }

    /**
     * Tries to connect and log in up to five times, waiting one second after each failure.
     * Example: three IOExceptions and then a good login gives time 1, 2, 3, then time is set to 5
     * and case 1 is posted. Five failures leave isSuccess false and report DISCONNECTED. If login
     * returns without throwing but the connection is not authenticated, the loop still ends with
     * isSuccess true and nothing is posted.
     */
    private void loginXmpp(String loginID, String password) {
        int time = 0;
        boolean isSuccess = false;
        while (time < 5) {
            try {
                // Fetched again on every attempt, because closeConnectionWithThread in the catch
                // may replace the shared connection.
                XMPPConnection connection = XmppConnection.getConnection();
                SmackAndroid.init(EMobileApplication.mApplication.getApplicationContext());
                // 监听数据
                connection.addPacketListener(packetListener, new PacketFilter() {
                    @Override
                    public boolean accept(Packet packet) {
                        return true;
                    }
                });
                // Throws for network or server errors; those land in the generic catch below and
                // count as one attempt.
                connection.connect();
                if (connection.isConnected()) {
                    // connectionListener is attached only after connect succeeds; connectionClosed
                    // removes it again, so each new login has to add it back.
                    connection.addConnectionListener(connectionListener);
                }
                String mutiMessage = EMobileApplication.mPref.getString("mutiMessage", "");
                // 登录设备类型
                String resrouce = "mobile";
                // A stored mutiMessage of "3" logs in with resource "pad"; every other value,
                // including none, uses "mobile".
                if ("3".equals(mutiMessage)) {
                    resrouce = "pad";
                }
                connection.login(loginID, password, resrouce);
                // Setting time to 5 ends the while loop after this pass, even when the
                // authentication check below fails.
                time = 5;
                isSuccess = true;
                if (connection.isAuthenticated()) {
                    // Case 1 of mHandler finishes the login on the handler's thread: presence,
                    // callback and push registration.
                    mHandler.sendEmptyMessage(1);
                    return;
                }
            } catch (XMPPException e) {
                time++;
                e.printStackTrace();
                Log.e("xmpplogin", String.valueOf(e.getMessage()));
                // The connection is closed before the next attempt, so each retry starts from a
                // new connection.
                XmppConnection.closeConnectionWithThread();

                // 登录不成功, 延时后重连
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }

                // A SASL not-authorized failure stops the retries at once: it writes an empty
                // string under the key named by the stored ryudid and posts case 5, the same path
                // used when another device takes the session.
                if (e != null && e.getMessage() != null && e.getMessage().contains("SASLError using PLAIN: not-authorized")) {
                    String ryudid = EMobileApplication.mPref.getString("ryudid", "");
                    if (StringUtil.isNotEmpty(ryudid)) {
                        EMobileApplication.mPref.edit().putString(ryudid, "").commit();
                    }

                    mHandler.sendEmptyMessage(5);
                    return;
                }
            } catch (Exception e) {
                // 登录不成功, 延时后重连
                time++;
                // Any other exception, such as a Smack or I/O error, also counts one attempt and
                // waits one second before the loop tries again.
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                e.printStackTrace();
            }
            Log.e("times", time + "");
        }

        // Reached only after all five attempts failed; the disconnect is reported only if the
        // connection is really down.
        if (!isSuccess) {
            try {
                XMPPConnection connection = XmppConnection.getConnection();
                if (!connection.isConnected()) {
                    RongIMClient.getInstance().mStatusListener.onStatusChange(ConnectionStatus.DISCONNECTED);
                    // 通知ui层断开连接
                    RongContext.getInstance().getEventBus().post(ConnectionStatus.DISCONNECTED);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on Smack's listener thread for every packet and sorts it by kind: the raw SASL failure,
     * IQ results, headline and chat messages, then presences. Anything that touches UI is posted
     * to mHandler, and any exception is caught at the end, so one bad packet does not affect the
     * next one.
     */
    protected final PacketListener packetListener = new PacketListener() {

        @Override
        public void processPacket(Packet packet) throws SmackException.NotConnectedException {

            try {

                // 处理在另一台设备登录情况下
                if ("<failure xmlns=\"urn:ietf:params:xml:ns:xmpp-sasl\"><not-authorized/></failure>".equals(packet.toString())) {
                    String ryudid = EMobileApplication.mPref.getString("ryudid", "");
                    if (StringUtil.isNotEmpty(ryudid)) {
                        EMobileApplication.mPref.edit().putString(ryudid, "").commit();
                    }
                    mHandler.sendEmptyMessage(5);
                } else if (packet != null && packet instanceof IQ) {
                    // 处理消息发送返回的数据是否成功
                    try {
                        IQ iq = (IQ) packet;
                        // Only RESULT IQs are passed on; error and get or set IQs are ignored
                        // here.
                        if (IQ.Type.RESULT.equals(iq.getType())) {
                            Message handMessage = new Message();
                            handMessage.what = 2;
                            // With no child element, obj stays null but the message is still sent,
                            // so the receiver gets only the packet id.
                            if (iq.getChildElementXML() != null) {
                                // The closing query tag is removed and the rest is parsed as JSON:
                                // text mentioning onlineUsers or offlineUsers as an array,
                                // anything else as an object. A parse error skips sending for this
                                // IQ.
                                String objStr = iq.getChildElementXML().toString().replace("</query>", "");
                                if (objStr.contains("onlineUsers") || objStr.contains("offlineUsers")) {
                                    JSONArray jsonArray = new JSONArray(objStr);
                                    handMessage.obj = jsonArray;
                                } else {
                                    JSONObject json = new JSONObject(objStr);
                                    handMessage.obj = json;
                                }
                            }
                            Bundle bundle = new Bundle();
                            // The packet id goes in the messageId extra so that
                            // XmppClient.operationMessageCallBackList can match the result to a
                            // request it sent.
                            bundle.putString("messageId", packet.getPacketID());
                            handMessage.setData(bundle);
                            mHandler.sendMessage(handMessage);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (packet != null && packet instanceof org.jivesoftware.smack.packet.Message && packet.getPacketID() != null) {

                    if (org.jivesoftware.smack.packet.Message.Type.headline.equals(((org.jivesoftware.smack.packet.Message) packet).getType())) {
                        try {

                            // Headline messages are passed on as the raw Smack packet under the
                            // same what code 2 as IQ results.
                            Message handMessage = new Message();
                            handMessage.obj = packet;
                            handMessage.what = 2;
                            Bundle bundle = new Bundle();
                            bundle.putString("messageId", packet.getPacketID());
                            handMessage.setData(bundle);
                            mHandler.sendMessage(handMessage);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e("headline", e.toString());
                        }
                    } else if (org.jivesoftware.smack.packet.Message.Type.chat.equals(((org.jivesoftware.smack.packet.Message) packet).getType())) {
                        // 处理消息的消息推送
                        if (((org.jivesoftware.smack.packet.Message) packet).getBody() != null) {

                            try {
                                // The chat body is a JSON object whose objectName picks the
                                // handling. Every return inside this try also skips the receipt
                                // sent after it, so only messages that reach the end, or throw,
                                // are acknowledged.
                                JSONObject json = new JSONObject(((org.jivesoftware.smack.packet.Message) packet).getBody());
                                boolean shouldPush = false;
                                String objectName = ActivityUtil.getDataFromJson(json, "objectName");
                                boolean isOwnerQuite = false;

                                // Discussion notifications change the local group tables before
                                // the message itself is converted. The group id is the part of
                                // from after "/", and extension carries the affected user ids or
                                // the new title.
                                if ("RC:DizNtf".equals(objectName)) {
                                    // 群组修改成员消息
                                    String type = ActivityUtil.getDataFromJson(json, "type");
                                    String from = ((org.jivesoftware.smack.packet.Message) packet).getFrom();
                                    String groupId = ActivityUtil.getStringFromArray(from.split("/"), 1);
                                    String extension = ActivityUtil.getDataFromJson(json, "extension");
                                    // Type 1 either creates the group locally from this JSON, when
                                    // the group is unknown, or adds the listed members to the
                                    // existing one.
                                    if ("1".equals(type)) {
                                        // 判断本地是否存在此群组
                                        boolean isExist = MessageDatabaseManager.getInstance().searchConversationByTargetId(groupId);
                                        if (!isExist) {

                                            String operator = ActivityUtil.getDataFromJson(json, "operator");
                                            if (operator.contains(Constants.contactItem.id + "|")) {
                                            }
                                            MessageDatabaseManager.getInstance().insertConversationAndDiscussionTable(json, groupId);

                                        } else {
                                            // 群组成员添加
                                            List<String> ids = new ArrayList<String>();
                                            // Example: extension "u1|a,u2|b" gives two ids, each
                                            // mapped through getRYUserId; without a comma the
                                            // whole extension is treated as one id.
                                            if (extension.contains(",")) {
                                                String[] addIds = extension.split(",");
                                                for (String str : addIds) {
                                                    ids.add(ActivityUtil.getRYUserId(str));
                                                }
                                            } else {
                                                String id = ActivityUtil.getRYUserId(extension);
                                                ids.add(id);
                                            }

                                            MessageDatabaseManager.getInstance().addGroupMember(groupId, ids);
                                        }

                                    } else if ("2".equals(type)) {
                                        // 群组成员删除成员
                                        MessageDatabaseManager.getInstance().deleteGroupMember(groupId, ActivityUtil.getRYUserId(extension));
                                    } else if ("3".equals(type)) {
                                        // 群主信息变更
                                        MessageDatabaseManager.getInstance().setGroupAndConversationTitle(extension, groupId);
                                        // The Rong user-info cache is refreshed so that open
                                        // screens show the new title; a failure there does not
                                        // stop the database change already made.
                                        try {
                                            RongUserInfoManager.getInstance().setDiscussionInfo(new Discussion(groupId, extension));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    } else if ("4".equals(type)) {
                                        // 群组成员主动退出
                                        String ryUserId = ActivityUtil.getRYUserId(extension);
                                        // Only when the user who left is the current account
                                        // ("contactItem.id|ryudid") is the conversation removed;
                                        // isOwnerQuite then keeps initMsgData from saving this
                                        // notice again.
                                        if ((Constants.contactItem.id + "|" + EMobileApplication.mPref.getString("ryudid", "")).equals(ryUserId)) {
                                            isOwnerQuite = true;
                                            MessageDatabaseManager.getInstance().removeConversation(ConversationType.DISCUSSION, groupId);
                                        }

                                    } else if ("6".equals(type)) {
                                        // 群组成员同意加入群
                                        return;
                                    } else if ("7".equals(type)) {
                                        // 群组成员申请加入群
                                        return;
                                    }
                                } else if ((packet.getFrom() != null && packet.getFrom().contains("confirm.")) || "FW:CountMsg".equals(objectName)) {

                                } else if ("FW:SysMsg".equals(objectName)) {
                                    // 系统消息，无需存储到本地
                                    return;
                                } else if ("FW:InfoNtf".equals(objectName)) {
                                    return;
                                } else if ("RC:InfoNtfVote".equals(objectName)) {
                                    return;
                                } else if ("FW:CancelCloudMsg".equals(objectName)) {
                                    return;
                                } else if ("FW:CustomMsg".equals(objectName)) {
                                    // 震动
                                    return;
                                } else if ("FW:CustomShareMsgVote".equals(objectName)) {
                                    return;
                                } else {
                                    // 执行震动，默认为文字信息，还有其他消息多态
                                    shouldPush = true;
                                }

                                String fromStr = ((org.jivesoftware.smack.packet.Message) packet).getFrom();

                                // Messages from the auxiliaryservice domain are acknowledged and
                                // dropped before conversion.
                                if (StringUtil.isNotEmpty(fromStr) && fromStr.contains("@auxiliaryservice")) {
                                    XmppClient.getInstance().sendSureMessage(packet.getFrom(), packet.getPacketID());
                                    return;
                                }

                                // Read before conversion; it is 0 when the time extension or its
                                // left value is absent or not a number.
                                int leftCount = requestMessageLeft(((org.jivesoftware.smack.packet.Message) packet));
                                // 最新消息回调
                                final io.rong.imlib.model.Message msg = resetXmpp2RYMsg(((org.jivesoftware.smack.packet.Message) packet));

                                try {
                                    // When msg is null, getTargetId throws, the exception is
                                    // caught, and the null check below ends processing instead.
                                    if (msg.getTargetId().startsWith("s_") || msg.getTargetId().startsWith("a_")) {
                                        XmppClient.getInstance().sendSureMessage(packet.getFrom(), packet.getPacketID());
                                        return;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // Shared items whose sharetype is pdoc or folder are dropped
                                // without storage or receipt; if the extra cannot be parsed the
                                // message goes on as usual.
                                if (msg != null && msg.getContent() instanceof CustomShareMessage) {
                                    try {
                                        MessageContent content = msg.getContent();
                                        CustomShareMessage shareMessage = (CustomShareMessage) content;

                                        String extra = shareMessage.getExtra();
                                        JSONObject obj = new JSONObject(extra);
                                        String shareType = ActivityUtil.getDataFromJson(obj, "sharetype");
                                        if (shareType.equals("pdoc")) {
                                            return;
                                        }

                                        if (shareType.equals("folder")) {
                                            return;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                // A null msg means setJson2Content had no content for this
                                // objectName; processing stops without a receipt.
                                if (msg == null) {
                                    return;
                                }

                                // Status, command, quit-sync and clear-unread messages, and the
                                // notice of the user's own exit, are passed on without being
                                // saved; all others are saved and given the row id initMsgData
                                // returns, which is 0 if nothing was stored.
                                if (!"FW:CountMsg".equals(objectName) && !"FW:CMDMsg".equals(objectName) && !"FW:SyncQuitGroup".equals(objectName) && !"FW:InfoNtf".equals(objectName) && !"FW:SysMsg".equals(objectName)
                                        && !"FW:ClearUnreadCount".equals(objectName) && !isOwnerQuite) {
                                    String extra = ActivityUtil.getDataFromJson(json, "extra");
                                    int messageId = initMsgData(msg, extra);
                                    msg.setMessageId(messageId);
                                }

                                // In the foreground the app only rings and wakes the screen, and
                                // only when the screen is off; in the background it shows a
                                // notification, but only for conversations whose notification flag
                                // is set.
                                if (shouldPush) {
                                    if (PushManager.getInstance().isRunningForground(EMobileApplication.mApplication.getApplicationContext())) {
                                        PowerManager pm = (PowerManager) EMobileApplication.mApplication.getApplicationContext().getSystemService(Context.POWER_SERVICE);
                                        if (!pm.isScreenOn()) {
                                            mHandler.sendEmptyMessage(4);
                                        }
                                    } else {
                                        boolean isPush = MessageDatabaseManager.getInstance().getConversationNotificationStatus(msg.getTargetId(), msg.getConversationType());
                                        if (isPush) {
                                            Message handMessage_push = new Message();
                                            handMessage_push.what = 3;
                                            // The notification text comes from
                                            // parsePushMsgFromJson and may be empty for object
                                            // names it does not format.
                                            handMessage_push.obj = parsePushMsgFromJson(((org.jivesoftware.smack.packet.Message) packet));
                                            mHandler.sendMessage(handMessage_push);
                                        }
                                    }
                                }

                                // Called for every message that gets this far, whether it was
                                // stored or not.
                                receiverListener.onReceived(msg, leftCount);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Acknowledges the packet id back to the sender; chat messages with no
                        // body are acknowledged too.
                        XmppClient.getInstance().sendSureMessage(packet.getFrom(), packet.getPacketID());
                    }

                } else if (packet != null && packet instanceof Presence) {
                    Presence presence = (Presence) packet;
                    Type type = presence.getType(); // 类型available, unavailable
                    String fromStr = presence.getFrom();
                    String lowryudid = EMobileApplication.mPref.getString("ryudid", "").toLowerCase();
                    // The sender must contain both "contactItem.id|" plus the lowercased ryudid
                    // and "/pc" to count as the user's own desktop login.
                    boolean isLoginPc = StringUtil.isNotEmpty(fromStr) && Constants.contactItem != null && fromStr.contains(Constants.contactItem.id + "|" + lowryudid) && fromStr.contains("/pc");
                    if (!isLoginPc) {
                        // 判断和当前聊天页是否相同
                        String currentConversationId = WorkCenterPadActivity.currentConversationTargetID;
                        // The open conversation id is lowercased before the prefix test, while
                        // fromStr is used as it arrives; a null fromStr throws here and the outer
                        // catch ends handling.
                        if (StringUtil.isNotEmpty(currentConversationId) && fromStr.startsWith(currentConversationId.toLowerCase())) {
                            String status = presence.getStatus();
                            // An unavailable presence is used only if its status text carries an
                            // offlineUsers array, an available one only if it carries onlineUsers;
                            // other statuses change nothing.
                            if (Type.unavailable == type) {
                                if (StringUtil.isNotEmpty(status) && status.contains("offlineUsers")) {
                                    JSONArray jsonArray = new JSONArray(status);
                                    ActivityUtil.initOnlineStatusData(jsonArray);
                                }
                            } else if (Type.available == type) {
                                if (StringUtil.isNotEmpty(status) && status.contains("onlineUsers")) {
                                    JSONArray jsonArray = new JSONArray(status);
                                    ActivityUtil.initOnlineStatusData(jsonArray);
                                }
                            }
                        }
                    }

                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    };

    /**
     * Runs on the looper of the thread that created the singleton and carries out the numbered
     * requests posted by the login thread and the Smack listeners.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message message) {
            switch (message.what) {

                case 1:
                    // 登录成功
                    XMPPConnection conn = XmppConnection.getConnection();
                    // The login is confirmed again, because the connection may have dropped
                    // between posting and handling.
                    if (conn.isConnected()) {
                        // 设置hasConnectedOnce
                        setHasConnectedOnce(true);
                        try {
                            // connectCallBack is used without a null check; a missing callback
                            // throws here and the catch skips the presence and push registration
                            // below.
                            connectCallBack.onSuccess(Constants.contactItem.id + "|" + EMobileApplication.mPref.getString("ryudid", ""));
                            Presence presence = new Presence(Type.available);
                            // Priority 1 is set on the available presence announced after login;
                            // connected and reconnectionSuccessful announce the same presence.
                            presence.setPriority(1);
                            conn.sendPacket(presence);
                            XmppClient.getInstance().registPushType(EMobileApplication.mApplication.getApplicationContext(), new OnMessageSendStatueCallBack() {

                                @Override
                                public void onScuccess(String msg, Object extra) {

                                }

                                @Override
                                public void onFailed(String msg, Object extra) {
                                    // A failed push-type registration is tried exactly once more,
                                    // with no callback, so a second failure is not retried.
                                    XmppClient.getInstance().registPushType(EMobileApplication.mApplication.getApplicationContext(), null);
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case 2:// 发送消息
                    XmppClient.getInstance().operationMessageCallBackList(2, message);
                    break;
                case 3:
                    // obj is the notification text built by parsePushMsgFromJson, sent through
                    // PushManager.pushMessage.
                    if (message.obj != null) {
                        PushManager.getInstance().pushMessage(EMobileApplication.mApplication.getApplicationContext(), message.obj.toString());
                    }
                    break;
                case 4:
                    // 有未读消息
                    try {
                        // Plays the system default notification sound; errors such as a missing
                        // ringtone are caught so the screen wake still runs.
                        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        Ringtone rt = RingtoneManager.getRingtone(EMobileApplication.mApplication.getApplicationContext(), notification);
                        rt.play();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // 亮屏操作
                    try {
                        PowerManager pm = (PowerManager) EMobileApplication.mApplication.getApplicationContext().getSystemService(Context.POWER_SERVICE);
                        if (!pm.isScreenOn()) {
                            // The wake lock is taken and released at once; ACQUIRE_CAUSES_WAKEUP
                            // turns the screen on, and ON_AFTER_RELEASE lets it stay on a little
                            // longer after release.
                            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "bright");
                            wl.acquire();
                            wl.release();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 5:// 被其他设备登录

                    // Clearing the thread reference lets a later start launch a new login worker.
                    destoryLoginThread();

                    RongContext.getInstance().getEventBus().post(ConnectionStatus.DISCONNECTED);
                    RongIMClient.getInstance().mStatusListener.onStatusChange(ConnectionStatus.DISCONNECTED);

                    // Only the first WorkCenterPadActivity found among the open activities is
                    // asked to fetch a connection token again; its isGetingToken flag is cleared
                    // before that call.
                    ArrayList<Activity> activitys = AppClose.getInstance().getActivitys();
                    if (activitys != null && !activitys.isEmpty()) {
                        for (Activity avt : activitys) {
                            if (avt instanceof WorkCenterPadActivity) {
                                // 重新获取数据
                                SharedPreferences mPref = EMobileApplication.mPref;
                                String mPrefRYToken = mPref.getString("ryudid", "");
                                ((WorkCenterPadActivity) avt).isGetingToken = false;
                                ((WorkCenterPadActivity) avt).getConnectToken(mPref, mPrefRYToken);
                                break;
                            }
                        }
                    }

                    break;
            }
        };
    };

    /**
     * Mirrors Smack connection events into RongIMClient's status listener and, for some events,
     * the RongContext event bus, so the UI shows connecting, connected or disconnected.
     */
    private final ConnectionListener connectionListener = new ConnectionListener() {

        @Override
        public void reconnectionSuccessful() {
            Log.e("xmpp", "来自连接监听,conn重连成功");
            // 重连成功后, 重新发送在线状态
            try {
                // After an automatic reconnect, availability is announced again before CONNECTED
                // is reported.
                Presence presence = new Presence(Type.available);
                presence.setPriority(1);
                XmppConnection.getConnection().sendPacket(presence);
            } catch (Exception e) {
                e.printStackTrace();
            }
            RongIMClient.getInstance().mStatusListener.onStatusChange(ConnectionStatus.CONNECTED);
            RongContext.getInstance().getEventBus().post(ConnectionStatus.CONNECTED);
        }

        @Override
        public void reconnectionFailed(Exception arg0) {
            Log.e("xmpp", "来自连接监听,conn失败：" + arg0.getMessage());
            // DISCONNECTED is reported only if the client does not already show it, so repeated
            // failures give one status change.
            if (RongIMClient.getInstance().getCurrentConnectionStatus() != ConnectionStatus.DISCONNECTED) {
                // 通知ui层断开连接
                RongIMClient.getInstance().mStatusListener.onStatusChange(ConnectionStatus.DISCONNECTED);
            }
        }

        @Override
        public void reconnectingIn(int arg0) {
            Log.e("xmpp", "来自连接监听,conn重连中..." + arg0);
            // arg0 is the number of seconds until the next reconnect attempt, as Smack reports it.
            RongIMClient.getInstance().mStatusListener.onStatusChange(ConnectionStatus.CONNECTING);

            RongContext.getInstance().getEventBus().post(ConnectionStatus.CONNECTING);

        }

        @Override
        public void connectionClosed() {
            Log.e("xmpp", "来自连接监听,conn正常关闭");
            // Both listeners are removed from the connection, so any later login has to attach
            // them again, as loginXmpp does on each attempt.
            XmppConnection.getConnection().removePacketListener(packetListener);
            // 注销当前请求
            XmppConnection.getConnection().removeConnectionListener(this);
            if (RongIMClient.getInstance().getCurrentConnectionStatus() != ConnectionStatus.DISCONNECTED) {
                // 通知ui层断开连接
                RongIMClient.getInstance().mStatusListener.onStatusChange(ConnectionStatus.DISCONNECTED);
            }
        }

        @Override
        public void connectionClosedOnError(Exception arg0) {
            Log.e("xmpp", "非正常关闭异常:" + arg0.getMessage());
            // A stream conflict means the same account took over the session. With mutiMessage
            // empty or "0" the connection is closed and KICKED_OFFLINE_BY_OTHER_CLIENT is
            // reported; with "1", "2" or "3" the stored value is cleared and case 5 asks for a new
            // token; any other value does nothing.
            if (arg0.getMessage() != null && arg0.getMessage().contains("conflict")) {
                String mutiMessage = EMobileApplication.mPref.getString("mutiMessage", "");
                if (StringUtil.isEmpty(mutiMessage) || "0".equals(mutiMessage)) {
                    XmppConnection.closeConnectionWithThread();
                    RongIMClient.getInstance().mStatusListener.onStatusChange(ConnectionStatus.KICKED_OFFLINE_BY_OTHER_CLIENT);
                } else if ("1".equals(mutiMessage) || "3".equals(mutiMessage) || "2".equals(mutiMessage)) {
                    // 此时提示被其他设备登录
                    String ryudid = EMobileApplication.mPref.getString("ryudid", "");
                    if (StringUtil.isNotEmpty(ryudid)) {
                        EMobileApplication.mPref.edit().putString(ryudid, "").commit();
                    }
                    mHandler.sendEmptyMessage(5);
                }

            } else if (arg0.getMessage() != null && arg0.getMessage().contains("Connection timed out")) {
                Log.e("xmpp", " 连接超时:" + arg0.getMessage());
                if (RongIMClient.getInstance().getCurrentConnectionStatus() != ConnectionStatus.DISCONNECTED) {
                    // 通知ui层断开连接
                    RongIMClient.getInstance().mStatusListener.onStatusChange(ConnectionStatus.DISCONNECTED);
                }
            }
        }

        @Override
        public void authenticated(XMPPConnection arg0) {
            Log.e("xmpp", "authenticated");
            // Reports CONNECTED to the status listener only; the event-bus post for this case is
            // made by connected and reconnectionSuccessful.
            RongIMClient.getInstance().mStatusListener.onStatusChange(ConnectionStatus.CONNECTED);
        }

        @Override
        public void connected(XMPPConnection arg0) {
            Log.e("xmpp", "connected");
            try {
                // The presence is sent as soon as the socket connects, before a login; sendPacket
                // errors are caught.
                Presence presence = new Presence(Type.available);
                presence.setPriority(1);
                arg0.sendPacket(presence);
            } catch (Exception e) {
                e.printStackTrace();
            }
            XMPPTCPConnection mConnection = XmppConnection.getConnection();
            // connected fires before the login has finished, so CONNECTED is reported here only
            // when the connection is already authenticated as well.
            if (mConnection.isConnected() && mConnection.isAuthenticated()) {
                RongIMClient.getInstance().mStatusListener.onStatusChange(ConnectionStatus.CONNECTED);
                // 通知ui层成功
                RongContext.getInstance().getEventBus().post(ConnectionStatus.CONNECTED);
            }

        }
    };

    /**
     * Makes sure a conversation row exists for the message's target, then stores the message and
     * returns its row id, or 0 when nothing was stored. Example: two bodies whose extra carries
     * the same msg_id give an id for the first and 0 for the second, because
     * SearchMessageByContent finds the stored one.
     */
    private int initMsgData(io.rong.imlib.model.Message msg, String extra) {

        ConversationType type = msg.getConversationType();

        // 不用管群组创建消息
        if (!msg.getObjectName().equals("RC:DizNtf")) {

            // 搜索本地是否存在会话列表
            boolean isexist = MessageDatabaseManager.getInstance().searchConversationByTargetId(msg.getTargetId());
            if (!isexist) {

                // 不存在添加会话，如果是讨论组，存入讨论组信息
                String targetId = msg.getTargetId();
                String name = "";
                // Only private conversations get a title from getNameByRYID; other types are
                // inserted with an empty title.
                if (type == ConversationType.PRIVATE) {
                    name = ActivityUtil.getNameByRYID(targetId, extra);
                }
                Map<String, String> map = new HashMap<String, String>();
                // category_id holds the numeric ConversationType value, and last_time is the
                // current time in milliseconds.
                map.put("category_id", type.getValue() + "");
                map.put("conversation_title", name);
                map.put("is_top", "0");
                map.put("target_id", targetId);
                map.put("last_time", Long.toString(System.currentTimeMillis()));
                // getCoverInstall picks which database gets the new conversation row; the
                // EM_DBHelper path wraps its insert in a non-exclusive transaction.
                if (ActivityUtil.getCoverInstall()) {
                    RongIM_DBHelper.getRongIM_DBHelper().insert("RCT_CONVERSATION", map);
                } else {
                    EM_DBHelper.getEMDBHelper().getSQLDatabase().beginTransactionNonExclusive();
                    EM_DBHelper.getEMDBHelper().insert("RCT_CONVERSATION", map);
                    EM_DBHelper.getEMDBHelper().getSQLDatabase().setTransactionSuccessful();
                    EM_DBHelper.getEMDBHelper().getSQLDatabase().endTransaction();
                }

                if (msg.getConversationType() == ConversationType.DISCUSSION) {
                    // For a new discussion, getDiscussion is called with the target id and a null
                    // callback.
                    MessageDatabaseManager.getInstance().getDiscussion(targetId, null);
                }
            }

        }

        int msgId = 0;

        // With an extra, a message is stored only if its msg_id is not already present, and an
        // extra that is not valid JSON stores nothing; without an extra the message is always
        // stored.
        if (StringUtil.isNotEmpty(extra)) {
            JSONObject obj;
            try {
                obj = new JSONObject(extra);
                String msg_id = obj.optString("msg_id");
                boolean exist = MessageDatabaseManager.getInstance().SearchMessageByContent(msg_id);
                if (!exist) {
                    msgId = MessageDatabaseManager.getInstance().MessageOperate(msg, type.getValue() + "");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            msgId = MessageDatabaseManager.getInstance().MessageOperate(msg, type.getValue() + "");
        }

        return msgId;

    }

    /**
     * 获取数据库中的发送人姓名,并返回XX(群名称):内容
     *
     * @param message :从服务器接收到的消息体
     */
    private String parsePushMsgFromJson(org.jivesoftware.smack.packet.Message message) {

        StringBuffer result = new StringBuffer();
        String name = "";

        try {
            boolean isGroup = false;
            String userId = message.getFrom();
            JSONObject json = new JSONObject(message.getBody());
            String objectName = ActivityUtil.getDataFromJson(json, "objectName");

            // For group senders only the part before "@group" is kept, so the user id below comes
            // from the sender's full JID.
            if (userId.contains("@group")) {
                userId = userId.split("@group")[0];
                isGroup = true;
            }

            // The user id is everything before the first "|"; a sender without "|" makes substring
            // throw, and the catch returns the text built so far.
            userId = userId.substring(0, userId.indexOf("|"));

            // Single quotes in the id are doubled so the value stays inside the SQL string
            // literal.
            String sql = "select Name from HrmResource where ID ='" + userId.replace("'", "''") + "'";
            Log.d("sql", sql);

            ArrayList<Map<String, String>> data = EM_DBHelper.getEMDBHelper().queryBySql(sql);

            if (!data.isEmpty()) {
                name = data.get(0).get("Name");
            }

            if (isGroup) {

                String targetId = ActivityUtil.getStringFromArray(message.getFrom().split("/"), 1);

                Conversation conversation = MessageDatabaseManager.getInstance().getConversionByTargetID(targetId, "2");
                // The group title is read from the conversation of type "2"; when it is empty the
                // prefix is just "Name:".
                String groupName = conversation.getConversationTitle();
                if (StringUtil.isEmpty(groupName)) {
                    result.append(name + ":");
                } else {
                    result.append(name + "(" + groupName + ")" + ":");
                }
            } else {
                // A private sender with no name found gets no prefix at all, so the text starts
                // with the content.
                if (StringUtil.isEmpty(name)) {

                } else {
                    result.append(name + ":");
                }
            }

            if ("RC:ImgMsg".equals(objectName)) {
                result.append("[" + EMobileApplication.mApplication.getApplicationContext().getString(R.string.picture) + "]");
            } else if ("RC:LBSMsg".equals(objectName)) {
                result.append("[" + EMobileApplication.mApplication.getApplicationContext().getString(R.string.location) + "]");
            } else if ("RC:VcMsg".equals(objectName)) {
                result.append("[" + EMobileApplication.mApplication.getApplicationContext().getString(R.string.speech) + "]");
            } else if ("FW:PersonCardMsg".equals(objectName)) {

                String extraStr = ActivityUtil.getDataFromJson(json, "extra");

                // The card text is "[label" then ":" and the card holder's name when found, then
                // "]".
                result.append("[" + EMobileApplication.mApplication.getApplicationContext().getString(R.string.Personnel_card));

                JSONObject extra = new JSONObject(extraStr);
                if (extra != null) {

                    String hrmCardid = ActivityUtil.getDataFromJson(extra, "hrmCardid");

                    // The card holder id from extra is quoted the same way as the sender id above.
                    String sql1 = "select Name from HrmResource where ID ='" + String.valueOf(hrmCardid).replace("'", "''") + "'";

                    ArrayList<Map<String, String>> data1 = EM_DBHelper.getEMDBHelper().queryBySql(sql1);

                    name = data1.isEmpty() ? "" : data1.get(0).get("Name");

                    if (StringUtil.isEmpty(name)) {

                    } else {
                        result.append(":" + name);
                    }

                }
                result.append("]");
            } else if ("FW:attachmentMsg".equals(objectName)) {
                result.append("[" + EMobileApplication.mApplication.getApplicationContext().getString(R.string.appendix) + "]");
            } else if ("FW:CustomShareMsg".equals(objectName)) {
                // Shared items show the label, a workflow or document label chosen by sharetype,
                // then the content, all inside brackets.
                result.append("[" + EMobileApplication.mApplication.getApplicationContext().getString(R.string.doc_share_text));

                String extraStr = ActivityUtil.getDataFromJson(json, "extra");
                JSONObject extra = new JSONObject(extraStr);
                if (extra != null) {
                    String shareType = ActivityUtil.getDataFromJson(extra, "sharetype");
                    if ("workflow".equals(shareType)) {
                        result.append(EMobileApplication.mApplication.getApplicationContext().getString(R.string.flow) + ":");
                    } else if ("doc".equals(shareType)) {
                        result.append(EMobileApplication.mApplication.getApplicationContext().getString(R.string.news_or_doc) + ":");
                    }
                }

                String docName = ActivityUtil.getDataFromJson(json, "content");

                result.append(docName + "]");

            } else if ("FW:CustomMsg".equals(objectName)) {
                // A shake message puts its content before the shake_you text.
                String docName = ActivityUtil.getDataFromJson(json, "content");

                result.append(docName);
                result.append(EMobileApplication.mApplication.getApplicationContext().getString(R.string.shake_you));
            } else if ("FW:richTextMsg".equals(objectName)) {
                result.append(EMobileApplication.mApplication.getApplicationContext().getString(R.string.rc_message_content_rich_text));

                String docName = ActivityUtil.getDataFromJson(json, "content");

                result.append(docName);
            } else if ("RC:TxtMsg".equals(objectName)) {
                String content = ActivityUtil.getDataFromJson(json, "content");
                result.append(content);
            } else {
                // An objectName not listed above yields an empty string, even if a name prefix was
                // already added.
                return "";
            }

        } catch (Exception e) {
            try {
                e.printStackTrace();
            } catch (Exception ex) {
            }
        }

        return result.toString();
    }

    /**
     * Converts a Smack chat message into a RongIM Message: content from the body, then target,
     * conversation type, sender, direction and sent time read from the from and to addresses. It
     * returns null only when setJson2Content gives no content; if something later throws, the
     * partly filled message is still returned.
     */
    private io.rong.imlib.model.Message resetXmpp2RYMsg(org.jivesoftware.smack.packet.Message message) {
        io.rong.imlib.model.Message msg = new io.rong.imlib.model.Message();
        String from = message.getFrom();
        try {
            JSONObject json = new JSONObject(message.getBody());

            String extra = "";
            ConversationType type = ConversationType.PRIVATE;
            String targetId = "";
            // 1，获取会话类型，接受人ID
            String objectName = ActivityUtil.getDataFromJson(json, "objectName");
            String sendId = "";
            // 设置内容
            MessageContent content = setJson2Content(objectName, json);

            // A null content, such as a withdraw notice or FW:ClearUnreadCount, ends conversion,
            // and packetListener then drops the message.
            if (content == null) {
                return null;
            }

            // Group senders look like "sender@group.../groupId": the target is the part after "/",
            // and the sender is the local part, or the operator field for discussion
            // notifications.
            if (from != null && from.contains("@group")) {
                type = ConversationType.DISCUSSION;

                targetId = ActivityUtil.getStringFromArray(from.split("/"), 1);

                String xmppsendId;
                if (objectName.equals("RC:DizNtf")) {
                    xmppsendId = ActivityUtil.getDataFromJson(json, "operator");
                } else {
                    xmppsendId = ActivityUtil.getStringFromArray(from.split("@"), 0);
                }

                sendId = ActivityUtil.initMessageSendId(xmppsendId);

            } else if (from != null && from.contains("@confirm")) {

                String indexStr = ActivityUtil.getStringFromArray(from.split("/"), 1);
                String xmSendId = ActivityUtil.getStringFromArray(from.split("@"), 0);

                if (from.contains("@confirm.group")) {
                    type = ConversationType.DISCUSSION;
                    targetId = indexStr;
                } else {
                    type = ConversationType.PRIVATE;
                    targetId = ActivityUtil.getRYUserId(indexStr);
                }

                sendId = ActivityUtil.initMessageSendId(xmSendId);

            } else if (StringUtil.isNotEmpty(from) && from.contains("@auxiliaryservice")) {// 消息助手
                // Example: from "x|y|z/w" splits into "x", "y" and "z/w". The target comes from
                // "y@auxiliaryservice", and the sender is "w", because "y" has no "/" and the part
                // after the first "/" in the whole address is used.
                String[] splitStr = from.split("\\|");
                targetId = ActivityUtil.getRYUserId(splitStr[1] + "@auxiliaryservice");
                type = ConversationType.PRIVATE;

                String str = splitStr[splitStr.length - 2];
                if ("RC:DizNtf".equals(objectName)) {
                    sendId = str;
                } else {
                    if (str.contains("/")) {
                        sendId = str.split("/")[1];
                    } else {
                        sendId = from.split("/")[1];
                    }
                }
                sendId = ActivityUtil.initMessageSendId(sendId);


            } else {
                // A plain sender is a private chat, so target and sender are the same converted
                // id.
                String xmppsendId = ActivityUtil.getStringFromArray(from.split("@"), 0);
                String newSendId = ActivityUtil.initMessageSendId(xmppsendId);
                targetId = newSendId;
                sendId = newSendId;
            }

            // 获取消息体
            extra = ActivityUtil.getDataFromJson(json, "extra");

            // 添加群组属性
            if (StringUtil.isNotEmpty(extra) && extra.contains("isPrivate")) {
                // A "|private" suffix is added to the target whenever the extra text contains
                // isPrivate.
                targetId = targetId + "|" + "private";
            }
            msg.setTargetId(targetId);
            msg.setObjectName(objectName);
            msg.setContent(content);
            msg.setReceivedTime(System.currentTimeMillis());

            // For confirmation copies the message counts as sent when the sender equals the local
            // part of the to address, ignoring case, and as received otherwise.
            if (from.contains("@confirm")) {
                String ToStr = message.getTo();
                String messageTo = ToStr.split("@")[0];
                if (sendId.equalsIgnoreCase(messageTo)) {
                    msg.setMessageDirection(io.rong.imlib.model.Message.MessageDirection.SEND);
                    msg.setSentStatus(SentStatus.SENT);
                } else {
                    msg.setMessageDirection(io.rong.imlib.model.Message.MessageDirection.RECEIVE);
                    msg.setSentStatus(SentStatus.RECEIVED);
                }

            } else if (sendId.equals(targetId) && from.endsWith("/pc") && sendId.startsWith(Constants.contactItem.id + "|")) {
                // 自己在pc端发出的消息，标记为已发送
                msg.setMessageDirection(io.rong.imlib.model.Message.MessageDirection.SEND);
                msg.setSentStatus(SentStatus.SENT);
            } else {

                msg.setMessageDirection(io.rong.imlib.model.Message.MessageDirection.RECEIVE);
                msg.setSentStatus(SentStatus.RECEIVED);
            }

            // 根据回调时间返回消息的获取时间
            DefaultPacketExtension extension = (DefaultPacketExtension) message.getExtension("time", "urn:xmpp:time");
            DelayInformation delay = ((DelayInformation) message.getExtension("delay", "urn:xmpp:delay"));
            if (extension != null) {
                Collection<String> names = extension.getNames();
                if (names.contains("stamp")) {
                    String stamp = extension.getValue("stamp");
                    // The stamp is expected with millisecond precision; a stamp in another form
                    // makes parse throw and the method returns the message as filled so far.
                    SimpleDateFormat SD = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                    SD.setTimeZone(TimeZone.getTimeZone("UTC"));
                    Date date = SD.parse(stamp);
                    // The pattern quotes 'Z', so it is matched as a literal, and the stamp is read
                    // in UTC.
                    long time = date.getTime();
                    msg.setSentTime(time);
                } else {
                    if (delay != null) {
                        Date stamp = delay.getStamp();
                        if (stamp != null) {
                            long time = stamp.getTime();
                            msg.setSentTime(time);
                        } else {
                            String sendTime = ActivityUtil.getDataFromJson(json, "sendTime");
                            if (StringUtil.isNotEmpty(sendTime)) {
                                // sendTime must be a decimal millisecond count; any other text
                                // throws and leaves the time unset on the returned message.
                                msg.setSentTime(Long.parseLong(sendTime));
                            } else {
                                msg.setSentTime(System.currentTimeMillis());
                            }
                        }
                    } else {
                        String sendTime = ActivityUtil.getDataFromJson(json, "sendTime");
                        if (StringUtil.isNotEmpty(sendTime)) {
                            msg.setSentTime(Long.parseLong(sendTime));
                        } else {
                            msg.setSentTime(System.currentTimeMillis());
                        }
                    }
                }
            } else {
                if (delay != null) {
                    Date stamp = delay.getStamp();
                    if (stamp != null) {
                        long time = stamp.getTime();
                        msg.setSentTime(time);
                    } else {
                        String sendTime = ActivityUtil.getDataFromJson(json, "sendTime");
                        if (StringUtil.isNotEmpty(sendTime)) {
                            msg.setSentTime(Long.parseLong(sendTime));
                        } else {
                            msg.setSentTime(System.currentTimeMillis());
                        }
                    }
                } else {
                    String sendTime = ActivityUtil.getDataFromJson(json, "sendTime");
                    if (StringUtil.isNotEmpty(sendTime)) {
                        msg.setSentTime(Long.parseLong(sendTime));
                    } else {
                        msg.setSentTime(System.currentTimeMillis());
                    }
                }
            }
            msg.setConversationType(type);
            msg.setSenderUserId(sendId);
            // Every converted message starts with a ReceivedStatus built from flag 0.
            msg.setReceivedStatus(new ReceivedStatus(0));

        } catch (Exception e) {
            e.printStackTrace();
        }

        return msg;
    }

    /**
     * 获取消息的阅后即焚剩余阅读时间
     *
     * @param message
     */
    private int requestMessageLeft(org.jivesoftware.smack.packet.Message message) {
        // Reads the left attribute of the urn:xmpp:time extension as whole seconds; a missing
        // extension or a non-numeric value leaves 0.
        int left = 0;
        try {
            DefaultPacketExtension extension = (DefaultPacketExtension) message.getExtension("time", "urn:xmpp:time");
            String leftStr = extension.getValue("left");
            left = Integer.parseInt(leftStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return left;
    }

    public void setConnectCallBack(ActivityUtil.ConnectCallBack callBack) {
        this.connectCallBack = callBack;
    }

    public void setOnReciveMessageListener(MessageDatabaseManager.OnReceiveMessageListener listener) {
        this.receiverListener = listener;
    }

    /**
     * 设置消息类型
     */
    private MessageContent setJson2Content(String objectName, JSONObject json) {

        MessageContent msg = null;

        MessageContent content;

        try {

            // extra is read once, because almost every content type keeps it.
            String extra = ActivityUtil.getDataFromJson(json, "extra");
            if ("RC:TxtMsg".equals(objectName)) {
                String content1 = ActivityUtil.getDataFromJson(json, "content");
                content = new TextMessage(content1);
                ((TextMessage) content).setExtra(extra);
                return content;

            } else if ("RC:ImgMsg".equals(objectName)) {
                String content1 = ActivityUtil.getDataFromJson(json, "content");
                ImageMessage img = new ImageMessage();

                String imageUri = ActivityUtil.getDataFromJson(json, "imageUri");
                // When the body has no imageUri, the imgUrl field of the extra JSON is used
                // instead; if extra is not JSON the whole conversion returns null.
                if (StringUtil.isEmpty(imageUri)) {
                    JSONObject obj = new JSONObject(extra);
                    if (obj.has("imgUrl")) {
                        imageUri = obj.optString("imgUrl");
                    }
                }
                img.setBase64(content1);
                // The base64 content is saved as a thumbnail file named after the current time in
                // milliseconds, and its file URI is kept next to the remote URI.
                Uri thume = Uri.parse("file:///"
                        + ActivityUtil.getPathFromBase64(RongContext.getInstance(), content1,
                        System.currentTimeMillis() + ".jpg"));
                img.setRemoteUri(Uri.parse(imageUri));
                img.setThumUri(thume);
                img.setExtra(extra);

                return img;

            } else if ("RC:LBSMsg".equals(objectName)) {

                String latitude = ActivityUtil.getDataFromJson(json, "latitude");
                String longitude = ActivityUtil.getDataFromJson(json, "longitude");
                String poi = ActivityUtil.getDataFromJson(json, "poi");
                String content1 = ActivityUtil.getDataFromJson(json, "content");

                String path = ActivityUtil.getPathFromBase64(RongContext.getInstance(), content1,
                        System.currentTimeMillis() + ".jpg");

                // Latitude and longitude must parse as doubles; otherwise the outer catch returns
                // null. The preview image comes from the base64 content, as for images.
                LocationMessage location = LocationMessage.obtain(Double.parseDouble(latitude),
                        Double.parseDouble(longitude), poi, Uri.parse("file:///" + path));
                location.setBase64(content1);
                location.setExtra(extra);

                return location;

            } else if ("RC:VcMsg".equals(objectName)) {

                String duration = ActivityUtil.getDataFromJson(json, "duration");
                String content1 = ActivityUtil.getDataFromJson(json, "content");

                // Voice content is written to a file with the ".arm" suffix, and duration must be
                // an integer or the conversion returns null.
                String path = ActivityUtil.getPathFromBase64(RongContext.getInstance(), content1,
                        System.currentTimeMillis() + ".arm");
                VoiceMessage voice = VoiceMessage.obtain(Uri.parse("file:///" + path),
                        Integer.parseInt(duration));
                voice.setBase64(content1);
                voice.setExtra(extra);
                return voice;

            } else if ("FW:attachmentMsg".equals(objectName)) {

                String content1 = ActivityUtil.getDataFromJson(json, "content");

                AttachmentDownLoadMsg attach = new AttachmentDownLoadMsg();
                attach.setContent(content1);
                attach.setExtra(extra);
                return attach;

            } else if ("FW:CustomShareMsg".equals(objectName)) {

                String content1 = ActivityUtil.getDataFromJson(json, "content");
                CustomShareMessage shareMsg = new CustomShareMessage();
                shareMsg.setContent(content1);

                shareMsg.setExtra(extra);

                return shareMsg;

            } else if ("FW:CustomMsg".equals(objectName)) {
                // 抖动

                return null;

            } else if ("FW:PersonCardMsg".equals(objectName)) {

                String content1 = ActivityUtil.getDataFromJson(json, "content");

                ShareUserInfoCardMsg cardMsg = new ShareUserInfoCardMsg();
                cardMsg.setContent(content1);

                cardMsg.setExtra(extra);

                return cardMsg;

            } else if ("RC:DizNtf".equals(objectName)) {

                String operator = ActivityUtil.getDataFromJson(json, "operator");
                String extension = ActivityUtil.getDataFromJson(json, "extension");
                String type = ActivityUtil.getDataFromJson(json, "type");

                String ryudid = EMobileApplication.mPref.getString("ryudid", "");
                DiscussionNotificationMessage notificationMessage = new DiscussionNotificationMessage();
                // Any lowercased copy of the stored ryudid in the extension is replaced by the
                // stored spelling, so member ids match local records.
                extension = extension.replace(ryudid.toLowerCase(), EMobileApplication.mPref.getString("ryudid", ""));
                notificationMessage.setExtension(extension);

                notificationMessage.setOperator(ActivityUtil.getRYUserId(operator));

                // type must be an integer such as 1 to 4; otherwise the catch returns null and the
                // notification is dropped.
                notificationMessage.setType(Integer.parseInt(type));

                notificationMessage.setHasReceived(true);

                return notificationMessage;

            } else if ("FW:CountMsg".equals(objectName)) {
                // 未读消息通知回执
                MsgStatusTagMessage countMsg = new MsgStatusTagMessage();

                String content1 = ActivityUtil.getDataFromJson(json, "content");
                countMsg.setContent(content1);

                return countMsg;

            }else if ("RC:PublicNoticeMsg".equals(objectName)) {

                RCPublicNoticeMessage notice = new RCPublicNoticeMessage();
                String content1 = ActivityUtil.getDataFromJson(json, "content");
                notice.setContent(content1);

                notice.setExtra(extra);

                msg = notice;

            } else if ("FW:CMDMsg".equals(objectName)) {

                CommonNotifyMsg com = new CommonNotifyMsg();
                String content1 = ActivityUtil.getDataFromJson(json, "content");
                com.setContent(content1);

                com.setExtra(extra);

                msg = com;

            } else if ("FW:SyncQuitGroup".equals(objectName)) {


                QuiteDiscussionMsg quite = new QuiteDiscussionMsg();
                String content1 = ActivityUtil.getDataFromJson(json, "content");
                quite.setContent(content1);
                quite.setExtra(extra);

                msg = quite;

            } else if ("FW:ClearUnreadCount".equals(objectName)) {
                return null;
            } else if ("FW:richTextMsg".equals(objectName)) {

                NewRichContentMessage richMsg = new NewRichContentMessage();
                String content1 = ActivityUtil.getDataFromJson(json, "content");
                richMsg.setContent(content1);

                richMsg.setExtra(extra);

                msg = richMsg;
            } else if ("RC:InfoNtf".equals(objectName)) {
                // 撤回通知不生成消息
                try {
                    JSONObject obj = new JSONObject(extra);
                    String notiType = ActivityUtil.getDataFromJson(obj, "notiType");
                    // A notice whose extra has notiType noti_withdraw produces no message; other
                    // notices keep only their extra and have empty text.
                    if (StringUtil.isNotEmpty(notiType) && notiType.equals("noti_withdraw")) {
                        return null;

                    } else {
                        InformationNotificationMessage message = new InformationNotificationMessage("");
                        message.setExtra(extra);
                        msg = message;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            } else if ("FW:InfoNtf".equals(objectName)) {
            } else if ("FW:CancelCloudMsg".equals(objectName)) {
                // 接受云的撤回信息
                return null;
            }

            // Branches that set msg end up here; FW:InfoNtf and unknown names leave msg null.
            content = msg;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return content;

    }
}
