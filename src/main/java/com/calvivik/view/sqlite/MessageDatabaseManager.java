/*
 * Keeps chat messages, conversations, group records and notification settings in a local SQLite
 * store, and converts rows to and from io.rong Message, Conversation and Discussion objects.
 * Nearly every method picks its database with ActivityUtil.getCoverInstall(): RongIM_DBHelper when
 * true, EM_DBHelper otherwise. Messages carry an integer id in extra_column6, assigned by
 * getRYMessageId when MessageOperate stores them, and the readers fall back to the row id when
 * that column is empty. Group changes go to XmppClient first and touch local tables only in its
 * success callback. Private-chat notification settings live in a file written through
 * ObjectToFile.
 */
package com.calvivik.view.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.R;
import com.calvivik.pad.WorkCenterPadActivity;
import com.calvivik.view.AsynImage.util.FileManager;
import com.calvivik.view.common.ObjectToFile;
import com.calvivik.view.push.MessageService;
import com.calvivik.view.push.xmpp.OnMessageSendStatueCallBack;
import com.calvivik.view.push.xmpp.XmppClient;
import com.calvivik.view.rongmessage.AttachmentDownLoadMsg;
import com.calvivik.view.rongmessage.CustomShareMessage;
import com.calvivik.view.rongmessage.RCPublicNoticeMessage;
import com.calvivik.view.rongmessage.ShareUserInfoCardMsg;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.Constants;
import com.calvivik.view.util.StringUtil;
import com.calvivik.view.widget.NewRichContentMessage;

import id.zelory.compressor.Compressor;

import io.rong.imkit.RongContext;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Discussion;
import io.rong.imlib.model.MessageContent;
import io.rong.message.DiscussionNotificationMessage;
import io.rong.message.ImageMessage;
import io.rong.message.InformationNotificationMessage;
import io.rong.message.LocationMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.math.NumberUtils;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 本地消息数据库管理类，可以看作是隔绝逻辑层同数据库操作的一个同一的处理类
 */
public class MessageDatabaseManager {
    /**
     * Shared instance, created by the first getInstance call. The methods keep no working state in
     * it, since every read and write goes through the static database helpers or XmppClient.
     */
    private static MessageDatabaseManager instance;
    public Context context;
    private OnDataBaseOperateListener dataBaseListener;
    /**
     * Operator codes for MessageOperate(int, ...). Only INSERT leads to a write; the other three
     * values reach the default branch and do nothing.
     */
    public final static int INSERT = 1;//录入
    public final static int DELETE = 2;//删除
    public final static int UPDATE = 3;//更新
    public final static int CHECK = 4;//查找

    /**
     * Public, so callers may build their own instances. Such instances behave like the shared one,
     * because all work goes through the static database helpers and XmppClient rather than
     * instance fields.
     */
    public MessageDatabaseManager() {

    }

    /**
     * Returns the shared instance, creating it on the first call; both return statements hand back
     * the same field.
     */
    public static MessageDatabaseManager getInstance() {
        if (instance == null) {
            instance = new MessageDatabaseManager();
            return instance;
        }

        return instance;
    }

    /**
     * 更新消息
     *
     * @param messageid 消息id
     * @param status    消息发送状态
     */
    public static void updateMessageList(String messageid, String status) {
        // Matches the message by the id stored in extra_column6, which is the value MessageOperate
        // returns, and writes status unchanged into send_status. Every where clause given to
        // updateColumnNumber2 in this class starts with the word where, while those given to
        // delete never do; new calls keep to that form.
        String where = " where extra_column6 ='" + sqlText(messageid) + "'";
        Map<String, String> fileds = new HashMap<>();
        fileds.put("send_status", status);
        if (ActivityUtil.getCoverInstall()) {
            RongIM_DBHelper.getRongIM_DBHelper().updateColumnNumber2("RCT_MESSAGE", fileds, where);
        } else {
            EM_DBHelper.getEMDBHelper().updateColumnNumber2("RCT_MESSAGE", fileds, where);
        }
    }


    /**
     * 从指定的Cursor 中按照指定column 去取指定column 的值
     *
     * @param cursor 游标
     * @param column 列名
     */
    private static String getValue(Cursor cursor, String column) {
        // Starts as empty text, so a failed lookup such as a column absent from the cursor also
        // yields empty text, and a stored literal null is folded to empty as well. Callers that
        // pass the result to Integer.parseInt or Long.parseLong throw on empty text, so an empty
        // column still aborts their parsing.
        String temp = "";
        try {
            temp = cursor.getString(cursor.getColumnIndex(column));
            if (temp == null || "null".equals(temp)) {
                temp = "";
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return temp;
    }

    /**
     * 将字符串值用于 SQL 字符串常量时，把其中的单引号加倍
     *
     * @param value 原始值
     */
    private static String sqlText(String value) {
        // Doubles each single quote so the value stays one SQL string literal: O'Neil becomes
        // O''Neil inside the quotes. A null value stays null and, once concatenated into a query,
        // becomes the text null.
        return value == null ? null : value.replace("'", "''");
    }


    /**
     * 接收到消息之后对QB消息数据表的相关操作
     *
     * @param operator
     * @param category_id
     * @param message
     * @param message_direction
     */
    public void MessageOperate(int operator,
            String category_id,
            Message message,
            String message_direction) {
        try {
            // The XMPP body must be a JSON object. A body that fails to parse throws here and is
            // swallowed by the catch below, so nothing is stored.
            JSONObject json = new JSONObject(message.getBody());
            switch (operator) {
                case INSERT:
                    Map<String, String> map = new HashMap<>();
                    // target_id and sender_id both take the sender address, so these rows are
                    // grouped under the peer who sent them.
                    map.put("target_id", message.getFrom());
                    map.put("category_id", category_id);
                    map.put("content", json.optString("content"));
                    map.put("clazz_name", json.optString("objectName"));
                    map.put("message_direction", message_direction);
                    // Stored as unread with send_status 0. The unread counters pick these rows up
                    // because they look for read_status 0.
                    map.put("read_status", "0");
                    // optLong yields 0 for a missing or non-numeric key, so such a message is
                    // stored with time 0 and sorts before every timed message.
                    map.put("receive_time", "" + json.optLong("receivedTime"));
                    map.put("sender_id", message.getFrom());
                    map.put("send_time", "" + json.optLong("sendTime"));
                    map.put("send_status", "0");
                    // This writes the database chosen by the cover-install flag. No
                    // extra_column6 is set, so readers fall back to the row id for these messages.
                    if (ActivityUtil.getCoverInstall()) {
                        RongIM_DBHelper.getRongIM_DBHelper().insert("RCT_MESSAGE", map);
                    } else {
                        // Only the EM_DBHelper path wraps the insert in a non-exclusive
                        // transaction; the RongIM_DBHelper path inserts directly.
                        EM_DBHelper.getEMDBHelper().getSQLDatabase().beginTransactionNonExclusive();
                        EM_DBHelper.getEMDBHelper().insert("RCT_MESSAGE",
                                map);
                        EM_DBHelper.getEMDBHelper().getSQLDatabase().setTransactionSuccessful();
                        EM_DBHelper.getEMDBHelper().getSQLDatabase().endTransaction();
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 通过消息搜索相关聊天联系人
     *
     * @param message 消息字符串
     */
    public boolean SearchMessageByContent(String message) {
        // Returns true when at least one stored message contains the text anywhere in its content;
        // null or empty input returns false without a query. Inside LIKE, the characters % and _
        // in the search text act as wildcards, matching any run of characters or any single
        // character.
        boolean hasSearch = false;
        if (!StringUtil.isEmpty(message)) {
            String sql = "select target_id from RCT_MESSAGE where content like '%" + sqlText(message) +
                    "%'";
            List<Map<String, String>> resultList;
            if (ActivityUtil.getCoverInstall()) {
                resultList = RongIM_DBHelper.getRongIM_DBHelper().queryBySql(sql);
            } else {
                resultList = EM_DBHelper.getEMDBHelper().queryBySql(sql);
            }
            // Only the number of rows matters; the target ids the query returns are not used
            // further.
            if (resultList.size() > 0) {
                hasSearch = true;
            }

        }
        return hasSearch;
    }


    /**
     * 将消息存入相应数据库消息表
     *
     * @param message
     * @param category_id
     * @return
     */
    public int MessageOperate(io.rong.imlib.model.Message message, String category_id) {

        try {

            // Return values: -2 for the control types listed below, which are never stored; the
            // new extra_column6 id once the row is written; 0 when anything throws, including a
            // null object name, which fails at the first equals call.
            String dataName = message.getObjectName();
            // These six FW: object names are refused before any id is reserved or any row written,
            // so they never reach RCT_MESSAGE through this method.
            if (dataName.equals("FW:CountMsg") || dataName.equals("FW:CMDMsg")
                    || dataName.equals("FW:SyncQuitGroup") || dataName.equals("FW:SysMsg")
                    || dataName.equals("FW:InfoNtf") || dataName.equals("FW:ClearUnreadCount")) {
                //fw:ClearUnreadCount清除未读消息的类型
                return -2;
            } else {
                MessageContent content = message.getContent();
                Map<String, String> map = new HashMap<String, String>();
                // The id comes from getRYMessageId before the insert, so it is one more than the
                // largest stored extra_column6. The same string is parsed back into the return
                // value at the end of this branch.
                map.put("extra_column6", "" + getRYMessageId());
                map.put("target_id", message.getTargetId());
                map.put("category_id", category_id);
                // Only outgoing image and location messages get their picture embedded as base64
                // before encoding. Incoming messages of these types, and every other type, are
                // encoded exactly as they arrived.
                if ((content instanceof ImageMessage
                        && message.getMessageDirection() == io.rong.imlib.model.Message.MessageDirection.SEND)
                        || (content instanceof LocationMessage
                        && message.getMessageDirection() == io.rong.imlib.model.Message.MessageDirection.SEND)
                        ) {
                    MessageContent msg;
                    if (content instanceof ImageMessage) {
                        ImageMessage tImageMessage = (ImageMessage) content;
                        //存储数据时，将图片的地址转换为base64数据
                        String base64code;
                        // An image that already carries base64 keeps it, so the file is read only
                        // when base64 is missing.
                        if (StringUtil.isEmpty(tImageMessage.getBase64())) {
                            String imgPath = tImageMessage.getThumUri().getPath().replace("file:///",
                                    "");
                            base64code = ActivityUtil.imageToBase64(imgPath);
                            tImageMessage.setBase64(base64code);
                        }

                        msg = tImageMessage;

                    } else {
                        LocationMessage tLocationMessage = (LocationMessage) content;
                        Uri imgUri = tLocationMessage.getImgUri();
                        String base64code;
                        // A location without an image URI is stored with whatever base64 it
                        // already holds.
                        if (imgUri != null) {
                            String imgPath = imgUri.getPath().replace("file:///", "");
                            base64code = ActivityUtil.imageToBase64(imgPath);
                            tLocationMessage.setBase64(base64code);
                        }
                        msg = tLocationMessage;
                    }
                    // encode() gives bytes that new String decodes with the platform charset,
                    // which is UTF-8 on Android; this matches the getBytes("UTF-8") used when rows
                    // are read back.
                    map.put("content", new String(msg.encode()));

                } else {
                    map.put("content", new String(content.encode()));
                }

                map.put("clazz_name", message.getObjectName());
                if (message.getMessageDirection() == io.rong.imlib.model.Message.MessageDirection.RECEIVE) {
                    // Direction is stored as 1 for received and 0 otherwise. Every reader here
                    // treats exactly 0 as SEND and any other value as RECEIVE.
                    map.put("message_direction", "1");
                } else {
                    map.put("message_direction", "0");
                }
                // Discussion notifications and sent messages are stored as read. A received
                // message counts as read only when its target is the conversation currently open
                // in WorkCenterPadActivity, so unread counts grow only for messages arriving in
                // other conversations.
                if (dataName.equals("RC:DizNtf")) {
                    map.put("read_status", "1");
                } else if (io.rong.imlib.model.Message.MessageDirection.RECEIVE == message
                        .getMessageDirection()) {
                    if (message.getTargetId()
                               .equals(WorkCenterPadActivity.currentConversationTargetID)) {
                        map.put("read_status", "1");
                    } else {
                        map.put("read_status", "0");
                    }
                } else {
                    map.put("read_status", "1");
                }
                map.put("receive_time", "" + message.getReceivedTime());
                map.put("sender_id", message.getSenderUserId());
                map.put("send_time", "" + message.getSentTime());
                // Received rows take the RECEIVED status value. Sent rows keep their own status,
                // and SENT is stored when the message has none.
                if (io.rong.imlib.model.Message.MessageDirection.RECEIVE == message.getMessageDirection()) {
                    map.put("send_status", "" + io.rong.imlib.model.Message.SentStatus.RECEIVED.getValue());
                } else {
                    if (message.getSentStatus() != null) {
                        map.put("send_status", "" + message.getSentStatus().getValue());
                    } else {
                        map.put("send_status", "" + io.rong.imlib.model.Message.SentStatus.SENT.getValue());
                    }

                }
                if (ActivityUtil.getCoverInstall()) {
                    RongIM_DBHelper.getRongIM_DBHelper().insert("RCT_MESSAGE", map);
                } else {
                    EM_DBHelper.getEMDBHelper().getSQLDatabase().beginTransactionNonExclusive();
                    EM_DBHelper.getEMDBHelper().insert("RCT_MESSAGE", map);
                    EM_DBHelper.getEMDBHelper().getSQLDatabase().setTransactionSuccessful();
                    EM_DBHelper.getEMDBHelper().getSQLDatabase().endTransaction();
                }

                //对于发送消息，如果会话联系人不存在，新建一个会话
                if (message.getMessageDirection() == io.rong.imlib.model.Message.MessageDirection.SEND) {
                    String targetid = message.getTargetId();
                    boolean isexist = searchConversationByTargetId(targetid);
                    if (!isexist) {
                        // A private target gets its row at once, with category 1 and a name from
                        // ActivityUtil.getNameByRYID. Any other type calls getDiscussion, which
                        // fetches the members over XMPP and writes the conversation and group rows
                        // later in its callback, after this method has already returned.
                        if (message.getConversationType() == Conversation.ConversationType.PRIVATE) {
                            String userName = ActivityUtil.getNameByRYID(targetid, null);
                            Conversation conversation = Conversation.obtain(
                                    Conversation.ConversationType.PRIVATE, targetid,
                                    userName
                            );
                            conversation.setSentTime(System.currentTimeMillis());
                            insertConversationTable(conversation, "1");
                        } else {
                            //群组处理
                            getDiscussion(targetid, null);
                        }
                    }
                }

                // Example: if the largest stored extra_column6 was 41, the map holds 42 and 42 is
                // returned; setMessageSentStatus, setMessageReceivedStatus, deleteMessage and
                // getMessage then find this row by that id.
                return Integer.parseInt(map.get("extra_column6"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return 0;
    }

    /**
     * 查找存储指定会话联系人
     *
     * @param conversation
     * @param catgoryid
     */
    private void insertConversationTable(Conversation conversation, String catgoryid) {

        // Skips the insert when a row with the same target_id already exists, so calling this
        // twice for one target writes only one row.
        boolean isexist = MessageDatabaseManager.getInstance()
                                                .searchConversationByTargetId(
                                                        conversation.getTargetId());
        if (!isexist) {
            Map<String, String> map = new HashMap<>();
            // catgoryid is stored as given; getconversationType later reads 1 as PRIVATE and 2 as
            // DISCUSSION.
            map.put("category_id", catgoryid);
            map.put("conversation_title", conversation.getConversationTitle());
            // The draft column is written only for a non-empty draft; is_top starts at 0 and
            // last_time at the current time in milliseconds.
            if (StringUtil.isNotEmpty(conversation.getDraft())) {
                map.put("draft_message", conversation.getDraft());
            }
            map.put("is_top", "0");
            map.put("target_id", conversation.getTargetId());
            map.put("last_time", Long.toString(System.currentTimeMillis()));
            if (ActivityUtil.getCoverInstall()) {
                RongIM_DBHelper.getRongIM_DBHelper()
                               .insert("RCT_CONVERSATION", map);
            } else {
                EM_DBHelper.getEMDBHelper().getSQLDatabase().beginTransactionNonExclusive();
                EM_DBHelper.getEMDBHelper().insert("RCT_CONVERSATION", map);
                EM_DBHelper.getEMDBHelper().getSQLDatabase().setTransactionSuccessful();
                EM_DBHelper.getEMDBHelper().getSQLDatabase().endTransaction();
            }

        }

    }

    /**
     * 获取所有会话联系人
     */
    public List<Conversation> getConversationList() {
        List<Conversation> conversation = new ArrayList<Conversation>();
        // The query has no ORDER BY, so conversations come back in whatever order the database
        // yields; getNewPriAndDisConversationList and getConversationListByType are the readers
        // that sort by time.
        String sql =
                "select target_id,category_id,conversation_title,draft_message,is_top from RCT_CONVERSATION";
        Cursor rsqli = null;
        try {
            if (ActivityUtil.getCoverInstall()) {
                rsqli = RongIM_DBHelper.getRongIM_DBHelper()
                                       .getSQLDatabase()
                                       .rawQuery(sql, null);
            } else {
                rsqli = EM_DBHelper.getEMDBHelper()
                                   .getSQLDatabase()
                                   .rawQuery(sql, null);
            }

            // moveToFirst is false on an empty result, which leaves the list empty. Each pass
            // resets to the first row and then moves i rows forward, landing on row i.
            if (rsqli.moveToFirst()) {

                for (int i = 0; i < rsqli.getCount(); i++) {
                    rsqli.moveToFirst();
                    rsqli.move(i); // move to Row
                    Conversation t_con = new Conversation();
                    t_con.setTargetId(getValue(rsqli, "target_id"));
                    // getValue never returns null, so getconversationType always receives text; an
                    // unknown or empty category maps to NONE.
                    t_con.setConversationType(getconversationType(getValue(rsqli,
                            "category_id")));
                    t_con.setConversationTitle(getValue(rsqli,
                            "conversation_title"));
                    t_con.setDraft(getValue(rsqli, "draft_message"));
                    String isTop = getValue(rsqli, "is_top");
                    // Only the exact text 1 marks a pinned conversation; empty or any other value
                    // unpins.
                    if (isTop.equals("1")) {
                        t_con.setTop(true);
                    } else {
                        t_con.setTop(false);
                    }
                    conversation.add(t_con);
                }
            }

        } catch (Exception e) {
            // A failure part way returns the conversations built so far, and the cursor is closed
            // in finally on every path.
            e.printStackTrace();
        } finally {
            if (rsqli != null) {
                rsqli.close();
            }
        }

        return conversation;
    }

    /**
     * 根据ID，获取会话类型
     * @param catgoryid　分类ID
     */
    private Conversation.ConversationType getconversationType(String catgoryid) {
        // Maps the stored category text: 1 PRIVATE, 2 DISCUSSION, 3 GROUP, 4 CHATROOM, 5
        // PUBLIC_SERVICE, 6 SYSTEM, anything else NONE. The argument must be non-null, since
        // equals is called on it.
        Conversation.ConversationType conversationType;
        if (catgoryid.equals("1")) {
            conversationType = Conversation.ConversationType.PRIVATE;
        } else if (catgoryid.equals("2")) {
            conversationType = Conversation.ConversationType.DISCUSSION;
        } else if (catgoryid.equals("3")) {
            conversationType = Conversation.ConversationType.GROUP;
        } else if (catgoryid.equals("4")) {
            conversationType = Conversation.ConversationType.CHATROOM;
        } else if (catgoryid.equals("5")) {
            conversationType = Conversation.ConversationType.PUBLIC_SERVICE;
        } else if (catgoryid.equals("6")) {
            conversationType = Conversation.ConversationType.SYSTEM;
        } else {
            conversationType = Conversation.ConversationType.NONE;
        }
        return conversationType;
    }


    /**
     * 通过targetID 来获取会话联系人,(OpenIM)
     *
     * @param targetid
     * @param catgoryid
     */
    public Conversation getConversionByTargetID(String targetid, String catgoryid) {

        EMobileApplication.mPref.getString("ryudid", "");

        ArrayList<Map<String, String>> resultList;
        Conversation t_con;
        //OA原本没有的数据
        if (ActivityUtil.isNull(catgoryid)) {
            t_con = new Conversation();
            return t_con;
        } else {
            String sql =
                    "select target_id,category_id,conversation_title,draft_message, is_top,last_time, top_time from RCT_CONVERSATION  where target_id = '"
                            + sqlText(targetid) + "'";
            if (ActivityUtil.getCoverInstall()) {
                resultList = RongIM_DBHelper.getRongIM_DBHelper().queryBySql(sql);
            } else {
                resultList = EM_DBHelper.getEMDBHelper().queryBySql(sql);
            }

            t_con = new Conversation();
            t_con.setTargetId(targetid);
            // A stored row supplies pin state, draft, title, type and last_time. This method
            // catches nothing, so a non-numeric last_time makes Long.parseLong throw to the
            // caller.
            if (resultList.size() > 0) {
                String isTop = resultList.get(0).get("is_top");
                if (isTop.equals("1")) {
                    t_con.setTop(true);
                } else {
                    t_con.setTop(false);
                }
                t_con.setDraft(resultList.get(0).get("draft_message"));

                t_con.setConversationTitle(resultList.get(0)
                                                     .get("conversation_title"));
                t_con.setConversationType(getconversationType(resultList.get(0)
                        .get("category_id")));
                t_con.setSentTime(Long.parseLong(
                        resultList.get(0).get("last_time")));
            } else if (resultList.size() == 0) {
                // With no stored row and category 1, the target id must contain a pipe, and the
                // part before it is looked up for a name: u123|abc is looked up as u123. An id
                // without a pipe makes indexOf return -1 and substring throw. Category 2 yields a
                // DISCUSSION with the current time; other categories leave the type unset.
                if (catgoryid.equals("1")) {
                    int index = targetid.indexOf("|");
                    String realId = targetid.substring(0, index);
                    t_con.setConversationType(Conversation.ConversationType.PRIVATE);
                    t_con.setConversationTitle(
                            SQLTransaction.getInstance().queryNameByID(realId));
                    t_con.setSentTime(System.currentTimeMillis());
                } else if (catgoryid.equals("2")) {
                    t_con.setConversationType(Conversation.ConversationType.DISCUSSION);
                    t_con.setSentTime(System.currentTimeMillis());
                }
            }

            // When the target has messages, the latest one overrides the time set above: its
            // received time for an incoming message, its sent time for an outgoing one.
            List<io.rong.imlib.model.Message> tmsg = getLastMessage(targetid);
            if (tmsg.size() > 0) {
                t_con.setLatestMessage(tmsg.get(0).getContent());
                t_con.setLatestMessageId(tmsg.get(0).getMessageId());
                t_con.setSenderUserId(tmsg.get(0).getSenderUserId());
                if (tmsg.get(0).getMessageDirection() == io.rong.imlib.model.Message.MessageDirection.RECEIVE) {
                    t_con.setSentTime(tmsg.get(0).getReceivedTime());
                } else {
                    t_con.setSentTime(tmsg.get(0).getSentTime());
                }
                t_con.setReceivedStatus(tmsg.get(0).getReceivedStatus());
            }
        }
        return t_con;
    }

    /**
     * 删除与移除会话联系人
     *
     * @param conversationType
     * @param targetId
     * @return
     */
    public boolean removeConversation(final Conversation.ConversationType conversationType,
            final String targetId) {
        // For a discussion the RCT_GROUP row is deleted first. The target's messages are always
        // cleared, and the return value reflects only the final delete of the RCT_CONVERSATION
        // row.
        boolean isRemoved = false;
        String where1 = " target_id" + " ='" + sqlText(targetId) + "'";
        if (conversationType == Conversation.ConversationType.DISCUSSION) {
            String where = " group_id='" + sqlText(targetId) + "'";
            if (ActivityUtil.getCoverInstall()) {
                RongIM_DBHelper.getRongIM_DBHelper().delete("RCT_GROUP", where);
            } else {
                EM_DBHelper.getEMDBHelper().delete("RCT_GROUP", where);
            }
        }
        clearMessagebyTargetid(targetId);
        if (ActivityUtil.getCoverInstall()) {
            isRemoved = RongIM_DBHelper.getRongIM_DBHelper()
                                       .delete("RCT_CONVERSATION", where1);
        } else {
            isRemoved = EM_DBHelper.getEMDBHelper()
                                   .delete("RCT_CONVERSATION", where1);
        }
        return isRemoved;
    }

    /**
     * 设置指定联系人会话置顶或取消置顶
     * @param conversationType
     * @param targetid
     * @param isTop
     */
    public boolean setConversationTopStatus(Conversation.ConversationType conversationType,
            String targetid, String isTop) {
        // isTop is stored as given. Readers count only the text 1 as pinned, so any other value
        // unpins the conversation.
        String where = " where target_id" + " ='" + sqlText(targetid) + "'";
        Map<String, String> fileds = new HashMap<String, String>();
        fileds.put("is_top", isTop);
        boolean isValid = false;
        if (ActivityUtil.getCoverInstall()) {
            isValid = RongIM_DBHelper.getRongIM_DBHelper()
                                     .updateColumnNumber2("RCT_CONVERSATION",
                                             fileds, where);
        } else {
            isValid = EM_DBHelper.getEMDBHelper()
                                 .updateColumnNumber2("RCT_CONVERSATION",
                                         fileds, where);
        }
        return isValid;
    }

    /**
     * 获取指定会话的未读消息数
     * @param conversationType
     * @param targetid
     * @return
     */
    public int getUnreadCountById(Conversation.ConversationType conversationType, String targetid) {
        // The target id is a bound argument, so no quoting is needed. Only rows with read_status 0
        // are counted; messages marked 1 or with any other flag are left out.
        String sql =
                "select read_status from RCT_MESSAGE where target_id = ?"
                        + " and read_status ='0'";
        int unreadCount = 0;
        Cursor rsl = null;

        try {
            if (ActivityUtil.getCoverInstall()) {
                rsl = RongIM_DBHelper.getRongIM_DBHelper()
                                     .getSQLDatabase()
                                     .rawQuery(sql, new String[]{targetid});
            } else {
                rsl = EM_DBHelper.getEMDBHelper()
                                 .getSQLDatabase()
                                 .rawQuery(sql, new String[]{targetid});
            }

            // The count is the number of matched rows; an empty result fails moveToFirst and
            // leaves 0.
            if (rsl.moveToFirst()) {

                unreadCount = rsl.getCount();

            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (rsl != null) {
                rsl.close();
            }
        }

        return unreadCount;
    }

    /**
     * 获取旧消息
     *
     * @param targetId
     * @param objectname
     * @param count
     * @param oldestMessageId
     * @return
     */
    public List<io.rong.imlib.model.Message> getOlderMessages(String targetId, String objectname, int count,
            int oldestMessageId) {
        List<io.rong.imlib.model.Message> message = new ArrayList<>();
        List<io.rong.imlib.model.Message> result_list = new ArrayList<>();


        String where;
        String[] whereArgs;
        // An empty object name means all message types; otherwise only rows with exactly that
        // clazz_name are read.
        if (StringUtil.isEmpty(objectname)) {
            where = " target_id = ?";
            whereArgs = new String[]{targetId};
        } else {
            where =
                    " target_id = ? and clazz_name = ?";
            whereArgs = new String[]{targetId, objectname};
        }

        String sql = "select id,target_id,sender_id,receive_time,send_time,clazz_name,"
                + "message_direction,send_status,read_status,category_id,content,extra_column6"
                + " from RCT_MESSAGE where " + where + " order by send_time";
        Cursor rsl = null;

        try {

            if (ActivityUtil.getCoverInstall()) {
                rsl =
                        RongIM_DBHelper.getRongIM_DBHelper().getSQLDatabase().rawQuery(sql, whereArgs);
            } else {
                rsl = EM_DBHelper.getEMDBHelper().getSQLDatabase().rawQuery(sql, whereArgs);
            }

            if (rsl.moveToFirst()) {
                for (int i = 0; i < rsl.getCount(); i++) {
                    rsl.moveToFirst();
                    rsl.move(i); // move to Row
                    io.rong.imlib.model.Message msgObj = new io.rong.imlib.model.Message();

                    String extra_column6 =
                            getValue(rsl, "extra_column6");
                    // Rows stored by the XMPP MessageOperate have no extra_column6, so their row
                    // id serves as the message id instead.
                    if (StringUtil.isEmpty(extra_column6)) {
                        msgObj.setMessageId(Integer.parseInt(
                                getValue(rsl, "id")));
                    } else {
                        msgObj.setMessageId(Integer.parseInt(extra_column6));
                    }

                    msgObj.setTargetId(getValue(rsl, "target_id"));
                    msgObj.setSenderUserId(getValue(rsl, "sender_id"));
                    msgObj.setReceivedTime(
                            Long.parseLong(getValue(rsl, "receive_time")));
                    msgObj.setSentTime(
                            Long.parseLong(getValue(rsl, "send_time")));
                    msgObj.setExtra(msgObj.getMessageId() + "");
                    // The three object names tested below are dropped from the result entirely
                    // rather than returned with empty content.
                    String className = getValue(rsl, "clazz_name");
                    //不正常的datatype类型处理
                    if (className.equals("FW:CountMsg") || className.equals("FW:SysMsg")
                            || className.equals("FW:InfoNtf")) {
                        //跳过一些各自用于同步消息的消息类型
                        continue;
                    } else {
                        msgObj.setObjectName(className);
                        if (getValue(rsl, "message_direction")
                                .equals("0")) {
                            msgObj.setMessageDirection(
                                    io.rong.imlib.model.Message.MessageDirection.SEND);
                        } else {
                            msgObj.setMessageDirection(
                                    io.rong.imlib.model.Message.MessageDirection.RECEIVE);
                        }
                        // send_status and read_status must parse as integers. A failing parse here
                        // lies outside the inner try, so it reaches the outer catch and ends the
                        // whole scan; rows read before it are still returned.
                        String sendStatus = getValue(rsl, "send_status");
                        io.rong.imlib.model.Message.SentStatus sStatus =
                                io.rong.imlib.model.Message.SentStatus.setValue(
                                        Integer.parseInt(sendStatus));
                        msgObj.setSentStatus(sStatus);
                        String categoryid = getValue(rsl, "category_id");
                        if ("1".equals(categoryid)) {
                            msgObj.setConversationType(Conversation.ConversationType.PRIVATE);
                        } else if ("2".equals(categoryid)) {
                            msgObj.setConversationType(Conversation.ConversationType.DISCUSSION);
                        }
                        String flag = getValue(rsl, "read_status");
                        msgObj.setReceivedStatus(
                                new io.rong.imlib.model.Message.ReceivedStatus(Integer.parseInt(
                                        flag)));
                        String jsonByte = getValue(rsl,
                                "content");
                        MessageContent thismsg = null;
                        try {
                            byte[] str = jsonByte.getBytes("UTF-8");
                            // Content is decoded by object name. An unknown name, or a decode that
                            // throws, leaves the content null while the message itself is still
                            // added to the list.
                            if (msgObj.getObjectName().equals("RC:TxtMsg")) {
                                thismsg = new TextMessage(str);
                            } else if (msgObj.getObjectName().equals("RC:ImgMsg")) {
                                ImageMessage img = new ImageMessage(str);
                                // 发送消息时候，直接将图片转存为Base64编码，接收消息时候将Base64编码进行压缩
                                if (msgObj.getMessageDirection() == io.rong.imlib.model.Message.MessageDirection.RECEIVE) {
                                    //接收方式的数据存储
                                    //从Base64文件中获取图片路径
                                    File tFile = ActivityUtil
                                            .getPathFromBase64File(RongContext.getInstance(),
                                                    img.getBase64(),
                                                    System.currentTimeMillis() + ".jpg");
                                    // For a received image the stored base64 has just been written
                                    // to a new .jpg named by the current time. A non-empty file is
                                    // compressed to JPEG at quality 95 and height at most 1024
                                    // into FileManager.getCompresssSaveFilePath(), and the thumb
                                    // URI points at the compressed copy. A null or empty file, or
                                    // a compressor error, leaves the thumb from the stored
                                    // content.
                                    if (tFile != null) {
                                        // 利用 compressor
                                        // 来进行图的压缩，利于节省内存
                                        try {
                                            if (tFile.length() > 0) {
                                                File compressedFile = new Compressor.Builder(
                                                        RongContext.getInstance())
                                                        .setQuality(95).setMaxHeight(1024)
                                                        .setMaxHeight(1024)
                                                        .setCompressFormat(Bitmap.CompressFormat.JPEG)
                                                        .setDestinationDirectoryPath(
                                                                FileManager.getCompresssSaveFilePath())
                                                        .build()
                                                        .compressToFile(tFile);
                                                Uri uri1 = Uri.parse(
                                                        "file:///" + compressedFile.getPath());
                                                img.setThumUri(uri1);
                                            }
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }

                                    }
                                } else {
                                    //发送方式，消息状态修复
                                    if (msgObj.getSentStatus() == io.rong.imlib.model.Message.SentStatus.SENDING) {
                                        // A sent image still marked SENDING when it is reloaded is
                                        // shown as SENT.
                                        msgObj.setSentStatus(io.rong.imlib.model.Message.SentStatus.SENT);
                                    }
                                    String path = img.getBase64();
                                    // The thumb is rebuilt from base64 only when the stored
                                    // message has no thumb URI and does carry base64; it then goes
                                    // through the same file write and compression as a received
                                    // image.
                                    if (img.getThumUri() == null
                                            && StringUtil.isNotEmpty(path)
                                            ) {
                                        File tFile = ActivityUtil
                                                .getPathFromBase64File(
                                                        RongContext.getInstance(), path,
                                                        System.currentTimeMillis() + ".jpg");
                                        if (tFile != null) {
                                            //利用 compressor 来进行图的压缩，利于节省内存
                                            try {
                                                if (tFile.length() > 0) {
                                                    File compressedFile
                                                            = new Compressor.Builder(
                                                            RongContext.getInstance())
                                                            .setQuality(95).setMaxHeight(1024)
                                                            .setMaxHeight(1024)
                                                            .setCompressFormat(Bitmap.CompressFormat
                                                                    .JPEG)
                                                            .setDestinationDirectoryPath(
                                                                    FileManager.getCompresssSaveFilePath())
                                                            .build()
                                                            .compressToFile(tFile);

                                                    Uri uri1 = Uri.parse(
                                                            "file:///" + compressedFile.getPath());
                                                    img.setThumUri(uri1);
                                                }
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                        }


                                    }

                                }

                                thismsg = img;

                            } else if (msgObj.getObjectName()
                                             .equals("RC:LBSMsg")) {
                                // Location snapshots are written out from base64 to a new .jpg on
                                // every read, whatever the direction, and that file becomes the
                                // image URI.
                                LocationMessage img = new LocationMessage(str);
                                String imgUrl = ActivityUtil.getPathFromBase64(
                                        RongContext.getInstance(), img.getBase64(),
                                        System.currentTimeMillis() + ".jpg");
                                Uri imgUri = Uri.parse("file:///" + imgUrl);
                                img.setImgUri(imgUri);
                                thismsg = img;
                            } else if (msgObj.getObjectName()
                                             .equals("RC:VcMsg")) {
                                // Voice data is written from base64 to a new file with the .arm
                                // extension, and its URI is set on the message.
                                VoiceMessage voiceMsg = new VoiceMessage(str);
                                String voiceUrl = ActivityUtil.getPathFromBase64(
                                        RongContext.getInstance(), voiceMsg.getBase64(),
                                        System.currentTimeMillis() + ".arm");
                                Uri uri = Uri.parse("file:///" + voiceUrl);
                                voiceMsg.setUri(uri);
                                thismsg = voiceMsg;
                            } else if (msgObj.getObjectName()
                                             .equals("FW:attachmentMsg")) {
                                thismsg = new AttachmentDownLoadMsg(str);
                            } else if (msgObj.getObjectName()
                                             .equals("FW:CustomShareMsg")) {
                                thismsg = new CustomShareMessage(str);
                            } else if (msgObj.getObjectName()
                                             .equals("FW:PersonCardMsg")) {
                                thismsg = new ShareUserInfoCardMsg(str);
                            } else if (msgObj.getObjectName()
                                             .equals("RC:DizNtf")) {
                                // A discussion notification is rebuilt from the type and extension
                                // fields of the stored JSON. type must parse as an integer, and
                                // the row's sender becomes the operator.
                                JSONObject json = new JSONObject(jsonByte);
                                String type = ActivityUtil.getDataFromJson(json, "type");
                                String extension = ActivityUtil.getDataFromJson(json, "extension");
                                thismsg = new DiscussionNotificationMessage();
                                ((DiscussionNotificationMessage) thismsg).setHasReceived(true);
                                ((DiscussionNotificationMessage) thismsg).setType(
                                        Integer.parseInt(type));
                                ((DiscussionNotificationMessage) thismsg).setExtension(extension);
                                ((DiscussionNotificationMessage) thismsg).setOperator(
                                        msgObj.getSenderUserId());
                            } else if (msgObj.getObjectName()
                                             .equals("RC:PublicNoticeMsg")) {
                                thismsg = new RCPublicNoticeMessage(str);
                            } else if (msgObj.getObjectName()
                                             .equals("FW:richTextMsg")) {
                                thismsg = new NewRichContentMessage(str);
                            } else if (msgObj.getObjectName()
                                             .equals("RC:InfoNtf")) {
                                thismsg = new InformationNotificationMessage(str);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        msgObj.setContent(thismsg);
                        message.add(msgObj);

                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (rsl != null) {
                rsl.close();
            }

        }

        // After reversing, index 0 holds the newest message.
        Collections.reverse(message);

        // With oldestMessageId -1 the slice starts at 0; otherwise it starts at the last position
        // holding that id, which is included, or at 0 when the id is absent. Example with 50
        // messages and count 20: the id at index 10 gives indices 10 to 29, and -1 gives the 20
        // newest. When fewer than count messages remain from the start, as with the id at index
        // 40, the whole list of 50 is returned.
        int startPosition = 0;
        int endPosition = 0;
        if (oldestMessageId != -1) {
            for (int i = 0; i < message.size(); i++) {
                if (message.get(i).getMessageId() == oldestMessageId) {
                    startPosition = i;
                    endPosition = i;
                }
            }
        }
        if (message.size() >= endPosition + count) {
            for (int i = startPosition; i < (startPosition + count); i++) {
                result_list.add(message.get(i));
            }
        } else {
            result_list = message;
        }
        return result_list;
    }


    /**
     * 批量获取最新的一条单聊会话信息及群组信息（目标ID，会话标题，消息，发送人id,第一条未读消息清除获取）
     *
     * @return
     */
    public List<Conversation> getNewPriAndDisConversationList() {
        //查询更新置顶会话列表的列表信息，并且由最新消息存在时间来排序
        List<Conversation> allTopRCList = new ArrayList<Conversation>();
        List<Conversation> allRCList = new ArrayList<Conversation>();
        String primaryKey;
        // The message table's key column is named id in the RongIM_DBHelper database and recodeId
        // in the EM_DBHelper one; getMessagePrimaryKey applies the same rule.
        if (ActivityUtil.getCoverInstall()) {
            primaryKey = "id";
        } else {
            primaryKey = "recodeId";
        }
        // Subquery A groups messages by target, for targets that have a conversation row, keeps
        // the row whose send_time is that target's latest, and joins it back by key to get its
        // content and the conversation fields. UNREAD counts read_status 0 rows per target, and
        // the left join keeps conversations without unread rows, whose count comes back empty. A
        // conversation with no messages at all has no row in A and is left out.
        String sql = "select A.*, UNREAD.unread_count from (select RCT_CONVERSATION.target_id,"
                + "RCT_CONVERSATION.category_id,RCT_CONVERSATION.conversation_title,"
                + "RCT_CONVERSATION.draft_message, RCT_CONVERSATION.is_top,"
                + "RCT_CONVERSATION.extra_column4,RCT_MESSAGE.content,RCT_MESSAGE.send_time,"
                + "RCT_MESSAGE.sender_id,RCT_MESSAGE.clazz_name,   RCT_MESSAGE.send_status"
                + " from RCT_MESSAGE,( select target_id," + primaryKey
                + " from RCT_MESSAGE where target_id in (select target_id from RCT_CONVERSATION)"
                + " group by target_id having max(send_time) = send_time) G_RCT_MESSAGE,"
                + "RCT_CONVERSATION where RCT_MESSAGE.target_id = G_RCT_MESSAGE.target_id and RCT_MESSAGE."
                + primaryKey + " = G_RCT_MESSAGE." + primaryKey
                + " and RCT_CONVERSATION.target_id = G_RCT_MESSAGE.target_id) A"

                + "        left join        (select target_id, count(" + primaryKey
                + ") as unread_count from RCT_MESSAGE where read_status = 0 group by target_id ) UNREAD"

                + "        on UNREAD.target_id = A.target_id";
        ArrayList<Map<String, String>> result = new ArrayList<>();
        try {
            if (ActivityUtil.getCoverInstall()) {
                result = RongIM_DBHelper.getRongIM_DBHelper().queryBySql(sql);
            } else {
                result = EM_DBHelper.getEMDBHelper().queryBySql(sql);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            // A failed query leaves the empty list, so an error yields an empty result rather than
            // an exception.
            if (result.size() > 0) {
                for (int i = 0; i < result.size(); i++) {
                    Map<String, String> rowmap = result.get(i);
                    Conversation t_con = new Conversation();
                    String target_id = rowmap.get("target_id");
                    Conversation.ConversationType conversationType = getconversationType(
                            rowmap.get("category_id"));
                    t_con.setTargetId(target_id);
                    t_con.setConversationType(conversationType);
                    t_con.setConversationTitle(
                            rowmap.get("conversation_title"));
                    t_con.setDraft(rowmap.get("draft_message"));
                    // An empty or non-numeric unread count becomes 0 through NumberUtils.toInt.
                    t_con.setUnreadMessageCount(
                            NumberUtils.toInt(rowmap.get("unread_count"), 0));
                    String content = rowmap.get("extra_column4");
                    String sender_id = rowmap.get("sender_id");
                    MessageContent msg = getMessageContent(
                            rowmap.get("content"),
                            rowmap.get("clazz_name"), sender_id);
                    t_con.setLatestMessage(msg);
                    t_con.setSenderUserId(sender_id);
                    // send_time must be numeric; a parse failure is caught outside the loop,
                    // dropping that row and every row after it.
                    t_con.setSentTime(Long.parseLong(
                            rowmap.get("send_time")));
                    String sendTag = rowmap.get("send_status");
                    // An unparsable send_status falls back to the value 30 before conversion.
                    t_con.setSentStatus(
                            io.rong.imlib.model.Message.SentStatus.setValue(NumberUtils.toInt(
                                    sendTag, 30)));
                    // Pinned conversations and the rest go to separate lists. Each list is sorted
                    // newest first and the pinned list is placed in front, so pinning outranks
                    // recency.
                    String isTop = rowmap.get("is_top");
                    if (isTop.equals("1")) {
                        t_con.setTop(true);
                        allTopRCList.add(t_con);
                    } else {
                        t_con.setTop(false);
                        allRCList.add(t_con);
                    }
                }

            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        // 把会话加到RC数组中经过排序后显示
        sortConversationListData(allRCList);
        sortConversationListData(allTopRCList);
        if (allTopRCList.size() > 0) {
            allRCList.addAll(0, allTopRCList);
        }

        return allRCList;
    }

    /**
     * 消息排序
     *
     * @param allRCList
     */
    private void sortConversationListData(List<Conversation> allRCList) {
        Collections.sort(allRCList, new Comparator<Conversation>() {
            @Override
            public int compare(Conversation lhs, Conversation rhs) {
                // Sorts newest first. Example: times 100, 300 and 200 come out as 300, 200, 100;
                // equal times compare as 0 and keep their relative order.
                return getTime(rhs) > getTime(lhs) ? 1 : (getTime(rhs) < getTime(lhs)) ? -1 : 0;
            }

            // Uses the sent time, falling back to the received time when the sent time is 0.
            public long getTime(Conversation item) {
                long sendTime;
                try {
                    sendTime = item.getSentTime();
                    if (sendTime == 0L) {
                        sendTime = item.getReceivedTime();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    sendTime = System.currentTimeMillis();
                }
                return sendTime;
            }
        });
    }

    /**
     * 从消息json获取消息体
     *
     * @param jsonStr
     * @param className
     * @param sender_id
     * @return
     */
    private MessageContent getMessageContent(String jsonStr, String className, String sender_id) {
        // Unlike the message readers, nothing is written to files here, so image, location and
        // voice content come back without local URIs. An unknown class name, null input or a
        // decode error returns null.
        MessageContent thismsg = null;
        try {
            byte[] str = jsonStr.getBytes("UTF-8");
            if (className.equals("RC:TxtMsg")) {
                thismsg = new TextMessage(str);
            } else if (className.equals("RC:ImgMsg")) {
                thismsg = new ImageMessage(str);
            } else if (className.equals("RC:LBSMsg")) {
                thismsg = new LocationMessage(str);
            } else if (className.equals("RC:VcMsg")) {
                thismsg = new VoiceMessage(str);
            } else if (className.equals("FW:attachmentMsg")) {
                thismsg = new AttachmentDownLoadMsg(str);
            } else if (className.equals("FW:CustomShareMsg")) {
                thismsg = new CustomShareMessage(str);
            } else if (className.equals("FW:PersonCardMsg")) {
                thismsg = new ShareUserInfoCardMsg(str);
            } else if (className.equals("RC:DizNtf")) {
                // type and extension come from the stored JSON; type must parse as an integer, and
                // the given sender becomes the operator.
                JSONObject json = new JSONObject(jsonStr);
                String type = ActivityUtil.getDataFromJson(json, "type");
                String extension = ActivityUtil.getDataFromJson(json, "extension");
                thismsg = new DiscussionNotificationMessage();
                ((DiscussionNotificationMessage) thismsg).setHasReceived(true);
                ((DiscussionNotificationMessage) thismsg).setType(Integer.parseInt(type));
                ((DiscussionNotificationMessage) thismsg).setExtension(extension);
                ((DiscussionNotificationMessage) thismsg).setOperator(sender_id);
            } else if (className.equals("RC:PublicNoticeMsg")) {
                thismsg = new RCPublicNoticeMessage(str);
            } else if (className.equals("FW:richTextMsg")) {
                thismsg = new NewRichContentMessage(str);
            } else if (className.equals("RC:InfoNtf")) {
                thismsg = new InformationNotificationMessage(str);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return thismsg;
    }

    /**
     * 根据类型批量获取最新的会话信息及群组信息（目标ID，会话标题，消息，发送人id,第一条未读消息清除获取）
     *
     * @return
     */
    public List<Conversation> getConversationListByType(int[] type) {
        //查询更新置顶会话列表的列表信息，并且由最新消息存在时间来排序
        List<Conversation> allTopRCList = new ArrayList<Conversation>();
        List<Conversation> allRCList = new ArrayList<Conversation>();
        // One query runs per requested category; the category number is compared as text against
        // category_id.
        for (int i = 0; i < type.length; i++) {
            String sql = "select target_id,category_id,conversation_title,draft_message,"
                    + "last_time,is_top from RCT_CONVERSATION where category_id ='" + type[i]
                    + "'";
            ArrayList<Map<String, String>> result = new ArrayList<Map<String, String>>();
            // The catch for this try is per category, so a failure in one category keeps the rows
            // already collected and carries on with the next category.
            try {
                if (ActivityUtil.getCoverInstall()) {
                    result = RongIM_DBHelper.getRongIM_DBHelper().queryBySql(sql);
                } else {
                    result = EM_DBHelper.getEMDBHelper().queryBySql(sql);
                }
                if (result.size() > 0) {
                    for (int j = 0; j < result.size(); j++) {
                        Map<String, String> rowmap = result.get(j);
                        Conversation t_con = new Conversation();
                        t_con.setTargetId(rowmap.get("target_id"));
                        t_con.setConversationType(getconversationType(
                                rowmap.get("category_id")));
                        t_con.setConversationTitle(
                                rowmap.get("conversation_title"));
                        t_con.setDraft(rowmap.get("draft_message"));
                        // last_time is the fallback time; it is replaced below by the latest
                        // message's sent time when the target has messages.
                        t_con.setSentTime(Long.parseLong(
                                rowmap.get("last_time")));

                        List<io.rong.imlib.model.Message> tmsg = getLastMessage(t_con.getTargetId());
                        if (tmsg.size() > 0) {
                            // A conversation whose latest message has no decodable content, such
                            // as an unknown object name, is skipped and does not appear in the
                            // result.
                            if (tmsg.get(0).getContent() == null) {
                                continue;
                            }
                            t_con.setLatestMessage(tmsg.get(0).getContent());
                            t_con.setLatestMessageId(tmsg.get(0).getMessageId());
                            t_con.setSenderUserId(tmsg.get(0).getSenderUserId());
                            t_con.setSentTime(tmsg.get(0).getSentTime());
                            // Unlike getConversionByTargetID, the sent time is used for both
                            // directions here.
                            t_con.setReceivedStatus(tmsg.get(0).getReceivedStatus());

                        }
                        String isTop = rowmap.get("is_top");

                        if (isTop.equals("1")) {
                            t_con.setTop(true);
                            allTopRCList.add(t_con);
                        } else {
                            t_con.setTop(false);
                            allRCList.add(t_con);
                        }
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // 把会话加到RC数组中经过排序后显示
        Collections.sort(allRCList, new Comparator<Conversation>() {
            @Override
            public int compare(Conversation lhs, Conversation rhs) {
                return getTime(rhs) > getTime(lhs) ? 1 : (getTime(rhs) < getTime(lhs)) ? -1 : 0;
            }

            public long getTime(Conversation item) {
                long sendTime;
                try {
                    sendTime = item.getSentTime();
                    if (sendTime == 0L) {
                        sendTime = item.getReceivedTime();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    sendTime = System.currentTimeMillis();
                }
                return sendTime;
            }
        });
        if (allTopRCList.size() > 0) {
            allRCList.addAll(0, allTopRCList);
        }

        return allRCList;
    }

    /**
     * 根据会话类型删除对应的会话列表
     *
     * @param type
     */
    public boolean clearConversation(int[] type) {
        // Deletes the conversation rows of each listed category but leaves their messages in
        // RCT_MESSAGE. Returns false when any delete reported false and true otherwise, including
        // for an empty array.
        boolean deleteSucess = true;
        List<Boolean> sString = new ArrayList<>();
        for (int typeid : type) {
            String where = " category_id ='" + typeid + "'";
            if (ActivityUtil.getCoverInstall()) {
                sString.add(RongIM_DBHelper.getRongIM_DBHelper()
                                           .delete("RCT_CONVERSATION",
                                                   where));
            } else {
                sString.add(EM_DBHelper.getEMDBHelper()
                                       .delete("RCT_CONVERSATION",
                                               where));
            }

        }

        for (Boolean bo : sString) {
            if (!bo) {
                deleteSucess = false;
                break;
            } else {
                deleteSucess = true;
            }
        }

        return deleteSucess;
    }


    /**
     * 获取会话列表中的未读消息总数
     *
     * @return
     */
    public int getUnreadCount(int[] type) {
        // Counts unread rows only for targets that still have a conversation row, while
        // getTotalUnreadCount counts them all. The result is read under a key spelled exactly like
        // the selected expression, count(id) or count(recodeId), so the select text and the key
        // must change together.
        String primaryKey = getMessagePrimaryKey();
        String sql = "select count(" + primaryKey + ")"
                + " from RCT_MESSAGE where read_status = 0  and target_id in (select target_id from RCT_CONVERSATION)";
        ArrayList<Map<String, String>> result = new ArrayList<>();
        try {
            if (ActivityUtil.getCoverInstall()) {
                sql = "select count(id) from RCT_MESSAGE where read_status = 0  and target_id in (select target_id from RCT_CONVERSATION)";
                result = RongIM_DBHelper.getRongIM_DBHelper().queryBySql(sql);
            } else {
                result = EM_DBHelper.getEMDBHelper().queryBySql(sql);
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
        // Empty or failed results give 0, and a non-numeric count also gives 0 through
        // NumberUtils.toInt.
        return ((result != null) && !result.isEmpty())
                ? (ActivityUtil.getCoverInstall() ? NumberUtils.toInt(
                result.get(0).get("count(id)"), 0)
                : NumberUtils.toInt(result.get(0).get("count(" + primaryKey + ")"), 0)) : 0;
    }

    /**
     * 获取列表总的未读消息条数的总数
     *
     * @return
     */
    public int getTotalUnreadCount() {
        // Counts every unread message in the table, whether or not its target still has a
        // conversation row.
        String sql = "select read_status from RCT_MESSAGE where read_status='0'";
        Cursor rsl = null;
        int unreadCount = 0;
        try {
            if (ActivityUtil.getCoverInstall()) {
                rsl =
                        RongIM_DBHelper.getRongIM_DBHelper().getSQLDatabase().rawQuery(sql, null);
            } else {
                rsl = EM_DBHelper.getEMDBHelper().getSQLDatabase().rawQuery(sql, null);
            }

            if (rsl.moveToFirst()) {

                unreadCount = rsl.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (rsl != null) {
                rsl.close();
            }
        }
        return unreadCount;
    }

    /**
     * 获取用作新消息ID的数值（按消息表中已有最大ID加一计算）
     *
     * @return
     */
    public int getRYMessageId() {
        // The new id is one more than the largest id stored in extra_column6, so after deletes it
        // still repeats no stored message's id. A table holding no such id gives 0. The starting value 1
        // survives only when the query throws.
        int msgId = 1;
        // Example: stored ids 3, 9 and 41 give next_id 42. The cast to integer makes the
        // comparison numeric, so 10 outranks 9, which a text comparison would not.
        String sql = "select ifnull(max(cast(extra_column6 as integer)), -1) + 1 as next_id from RCT_MESSAGE";
        try {
            ArrayList<Map<String, String>> result;
            if (ActivityUtil.getCoverInstall()) {
                result = RongIM_DBHelper.getRongIM_DBHelper().queryBySql(sql);

            } else {
                result = EM_DBHelper.getEMDBHelper().queryBySql(sql);
            }
            // The result is read under the next_id alias given in the query.
            msgId = Integer.parseInt(result.get(0).get("next_id"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return msgId;
    }

    /**
     * 移除会话联系人的消息
     *
     * @param targetid
     */
    public boolean clearMessagebyTargetid(String targetid) {
        boolean deleteSucess = false;
        // Deletes every message of the target in one statement; the return value is whatever the
        // helper reports.
        String where = " target_id ='" + sqlText(targetid) + "'";
        if (ActivityUtil.getCoverInstall()) {
            deleteSucess = RongIM_DBHelper.getRongIM_DBHelper()
                                          .delete("RCT_MESSAGE", where);
        } else {
            deleteSucess = EM_DBHelper.getEMDBHelper()
                                      .delete("RCT_MESSAGE", where);
        }

        return deleteSucess;
    }


    /**
     * 通过消息ID获取消息发送时间
     *
     * @param messageid
     * @return
     */
    public String getSendTimeByMessageId(String messageid) {
        List<Map<String, String>> result = new ArrayList<>();
        // When no message has this id, the current time in milliseconds is returned as text
        // instead.
        String sendtime = System.currentTimeMillis() + "";
        String sql = "select send_time from RCT_MESSAGE where extra_column6 ='" + sqlText(messageid) + "'";
        if (ActivityUtil.getCoverInstall()) {
            result = RongIM_DBHelper.getRongIM_DBHelper().queryBySql(sql);
        } else {
            result = EM_DBHelper.getEMDBHelper().queryBySql(sql);
        }

        if (result.size() != 0) {
            sendtime = result.get(0).get("send_time");
        }
        return sendtime;
    }

    /**
     * 设置短讯、讨论组名称
     *
     * @param groupid
     * @param groupName
     */
    public void setDiscussionName(final String groupid, final String groupName,
            final OnDataBaseOperateListener listener) {
        // The rename goes to the server first, and local tables change only in its success
        // callback. listener must be non-null, since every path calls it.
        XmppClient.getInstance()
                  .changeGroupName(groupid, groupName, new OnMessageSendStatueCallBack() {
                      @Override
                      public void onScuccess(String sucess, Object obj) {
                          boolean isSuccess;
                          boolean isTrue;
                          String where = " where group_id ='" + sqlText(groupid)
                                  + "'";
                          Map<String, String> fileds = new HashMap<>();
                          fileds.put("group_name", groupName);
                          // Both the RCT_GROUP name and the conversation title must update for
                          // success; either one failing reports code 2, as does a server failure.
                          if (ActivityUtil.getCoverInstall()) {
                              isSuccess = RongIM_DBHelper.getRongIM_DBHelper()
                                                         .updateColumnNumber2(
                                                                 "RCT_GROUP",
                                                                 fileds, where);
                          } else {
                              isSuccess = EM_DBHelper.getEMDBHelper()
                                                     .updateColumnNumber2(
                                                             "RCT_GROUP",
                                                             fileds, where);
                          }

                          isTrue = setConversationTitle(groupid, groupName);
                          if (isSuccess && isTrue) {
                              listener.onOperateSuccess();
                          } else {
                              listener.onOperateFailed(2);
                          }
                      }

                      @Override
                      public void onFailed(String failed, Object obj) {
                          listener.onOperateFailed(2);
                      }
                  });

    }

    /**
     * 从讨论组踢出群成员
     *
     * @param groupid
     * @param userid
     * @param listener
     */
    public void removeDiscussionMember(final String groupid, String userid,
            final OnDataBaseOperateListener listener) {
        List<String> ids = new ArrayList<String>();
        ids.add(userid);
        XmppClient.getInstance()
                  .deleteGroupMembers(groupid, ids, new OnMessageSendStatueCallBack() {

                      @Override
                      public void onScuccess(String sucess, Object obj) {
                          // The server reply lists the remaining members separated by commas; they
                          // are stored separated by newlines, the member_ids format used
                          // throughout this class.
                          Map<String, String> xmppdata = ActivityUtil.getXmppCallbackData(obj);
                          String members = xmppdata.get("members");
                          String insertMembers = members.replace(",", "\n");
                          // The listener is told of success before the local member list is
                          // rewritten.
                          listener.onOperateSuccess();
                          boolean isSucess;
                          String where = " where group_id ='" + sqlText(groupid)
                                  + "'";
                          Map<String, String> fileds = new HashMap<>();
                          fileds.put("member_ids", insertMembers);
                          if (ActivityUtil.getCoverInstall()) {
                              isSucess = RongIM_DBHelper.getRongIM_DBHelper()
                                                        .updateColumnNumber2(
                                                                "RCT_GROUP",
                                                                fileds, where);
                          } else {
                              isSucess = EM_DBHelper.getEMDBHelper()
                                                    .updateColumnNumber2(
                                                            "RCT_GROUP", fileds,
                                                            where);
                          }
                          while (!isSucess) {
                              if (ActivityUtil.getCoverInstall()) {
                                  isSucess = RongIM_DBHelper.getRongIM_DBHelper()
                                                            .updateColumnNumber2(
                                                                    "RCT_GROUP",
                                                                    fileds, where);
                              } else {
                                  isSucess = EM_DBHelper.getEMDBHelper()
                                                        .updateColumnNumber2(
                                                                "RCT_GROUP",
                                                                fileds, where);
                              }
                          }

                      }

                      @Override
                      public void onFailed(String failed, Object obj) {
                          listener.onOperateFailed(2);
                      }
                  });

    }

    //============================================Group============================================

    /**
     * 退出讨论组,并删除讨论组会话
     *
     * @param groupid
     * @param userid
     * @param listener
     */
    public void quitDiscussion(final String groupid, String userid,
            final OnDataBaseOperateListener listener) {
        List<String> ids = new ArrayList<String>();
        ids.add(userid);
        // On server success the listener is called first, then removeConversation deletes the
        // RCT_GROUP row, the target's messages and its conversation row. A server failure reports
        // code 2 and changes nothing locally.
        XmppClient.getInstance()
                  .exitGroupMembers(groupid, new OnMessageSendStatueCallBack() {

                      @Override
                      public void onScuccess(String sucess, Object obj) {
                          listener.onOperateSuccess();
                          removeConversation(Conversation.ConversationType.DISCUSSION, groupid);
                          clearMessagebyTargetid(groupid);
                      }

                      @Override
                      public void onFailed(String failed, Object obj) {
                          listener.onOperateFailed(2);
                      }
                  });
    }

    /**
     * 删除讨论组成员
     *
     * @param groupid
     * @param userid
     */
    public void deleteGroupMember(String groupid, String userid) {

        // A row for the group must exist; this method catches nothing, so result.get(0) throws to
        // the caller when none does.
        String where = " where group_id ='" + sqlText(groupid) + "'";
        Map<String, String> fileds = new HashMap<String, String>();
        String sql = "select member_ids,member_count from RCT_GROUP " + where;
        List<Map<String, String>> result = new ArrayList<Map<String, String>>();
        if (ActivityUtil.getCoverInstall()) {
            result = RongIM_DBHelper.getRongIM_DBHelper().queryBySql(sql);
        } else {
            result = EM_DBHelper.getEMDBHelper().queryBySql(sql);
        }
        String oldids = result.get(0).get("member_ids");
        String count = result.get(0).get("member_count");
        String newIds = oldids;
        // member_ids is newline-separated. Example with members a, b and c: removing a leaves b
        // and c, removing b leaves a and c, and a sole member a leaves empty text.
        if (oldids != null && oldids.contains(userid)) {
            String[] idstr = oldids.split("\n");
            if (idstr.length == 1 && idstr[0].equals(userid)) {
                newIds = "";
            } else if (idstr[0].equals(userid)) {
                newIds = oldids.replace(userid + "\n", "");
            } else {
                newIds = oldids.replace("\n" + userid, "");
            }

        }

        fileds.put("member_ids", newIds);
        // member_count must parse as an integer and is lowered by one when the user was removed.
        int removed = (newIds != null && !newIds.equals(oldids)) ? 1 : 0;
        fileds.put("member_count", (Integer.parseInt(count) - removed) + "");
        if (ActivityUtil.getCoverInstall()) {
            RongIM_DBHelper.getRongIM_DBHelper()
                           .updateColumnNumber2("RCT_GROUP", fileds,
                                   where);
        } else {
            EM_DBHelper.getEMDBHelper()
                       .updateColumnNumber2("RCT_GROUP", fileds,
                               where);
        }

    }

    /**
     * 创建短讯，并插入相应的短讯会话表，讨论组信息表
     *
     * @param groupName
     * @param userIdList
     * @param callback
     */
    public void createDiscussion(final String groupName, final List<String> userIdList,
            final CreateDiscussionCallback
                    callback) {
        // The group is created on the server first. The callback object must be a JSONObject with
        // groupId and admins, and the creator id comes from admins through
        // ActivityUtil.getRYUserId.
        XmppClient.getInstance()
                  .createGroup(groupName, userIdList, new OnMessageSendStatueCallBack() {

                      @Override
                      public void onScuccess(String sucess, Object obj) {
                          try {
                              String createId;
                              JSONObject OBJ = (JSONObject) obj;
                              String groupId = ActivityUtil.getDataFromJson(OBJ, "groupId");
                              String admins = ActivityUtil.getDataFromJson(OBJ, "admins");
                              createId = ActivityUtil.getRYUserId(admins);
                              Conversation con = new Conversation();
                              con.setTargetId(groupId);
                              con.setConversationType(Conversation.ConversationType.DISCUSSION);
                              con.setConversationTitle(groupName);
                              // The conversation row is written with category 2 and the group row
                              // with all given members before the caller's callback receives the
                              // Discussion.
                              insertConversationTable(con, "2");
                              insertGroupTable(groupId, groupName, "2", createId, userIdList, "0",
                                      System.currentTimeMillis());

                              Discussion dis = new Discussion(groupId, groupName, createId, true,
                                      userIdList);
                              if (callback != null) {
                                  callback.onComplete(dis);
                              }
                          } catch (Exception ex) {
                              ex.printStackTrace();
                              callback.onFailure(2);

                          }
                      }

                      @Override
                      public void onFailed(String failed, Object obj) {
                          // A server failure only shows the create_failure toast; the callback
                          // receives neither onComplete nor onFailure.
                          Toast.makeText(RongContext.getInstance(),

                                  RongContext.getInstance().getString(R.string.create_failure),
                                  Toast.LENGTH_SHORT).show();
                      }
                  });
    }

    /**
     * 根据联系人获取最新的一条会话内容
     *
     * @param targetId　联系人ID
     */
    public List<io.rong.imlib.model.Message> getLastMessage(String targetId) {
        // Returns a list of at most one message, the target's newest by send_time, or an empty
        // list when the target has none or the query fails. The target id is a bound argument.
        String sql = "select extra_column6,id,target_id,sender_id,receive_time,send_time,"
                + "clazz_name,read_status,message_direction,send_status,category_id,content"
                + " from RCT_MESSAGE where target_id = ?"
                + " order by send_time desc limit 1";
        Cursor rsl = null;
        List<io.rong.imlib.model.Message> msgList = new ArrayList<io.rong.imlib.model.Message>();
        try {

            if (ActivityUtil.getCoverInstall()) {
                rsl =
                        RongIM_DBHelper.getRongIM_DBHelper().getSQLDatabase().rawQuery(sql, new String[]{targetId});
            } else {
                rsl = EM_DBHelper.getEMDBHelper().getSQLDatabase().rawQuery(sql, new String[]{targetId});
            }

            if (rsl.moveToFirst()) {
                for (int i = 0; i < rsl.getCount(); i++) {
                    rsl.moveToFirst();
                    rsl.move(i); // move to Row

                    // 默认的Messageid 是sqlite中的自增id，与本地存储的聊天记录会出现冲突，
                    // 这里用extra_column6中的消息id代替接口中的 messageid
                    io.rong.imlib.model.Message message = new io.rong.imlib.model.Message();
                    String extra_column6 = getValue(rsl, "extra_column6");
                    if (StringUtil.isEmpty(extra_column6)) {
                        message.setMessageId(
                                Integer.parseInt(getValue(rsl, "id")));
                    } else {
                        message.setMessageId(Integer.parseInt(extra_column6));
                    }

                    message.setTargetId(getValue(rsl, "target_id"));
                    message.setSenderUserId(getValue(rsl, "sender_id"));
                    message.setReceivedTime(
                            Long.parseLong(getValue(rsl, "receive_time")));
                    message.setSentTime(Long.parseLong(getValue(rsl, "send_time")));
                    message.setExtra(message.getMessageId() + "");
                    message.setObjectName(getValue(rsl, "clazz_name"));
                    int flag = Integer.parseInt(getValue(rsl,
                            "read_status"));
                    message.setReceivedStatus(new io.rong.imlib.model.Message.ReceivedStatus(flag));
                    if (getValue(rsl, "message_direction").equals("0")) {
                        message.setMessageDirection(io.rong.imlib.model.Message.MessageDirection.SEND);
                    } else {
                        message.setMessageDirection(io.rong.imlib.model.Message.MessageDirection.RECEIVE);
                    }
                    // The final sent status depends only on the stored text: 0 gives FAILED and
                    // any other value SENT. The setValue call still requires the text to parse as
                    // an integer, or the row is lost to the outer catch.
                    message.setSentStatus(io.rong.imlib.model.Message.SentStatus.setValue(Integer.parseInt(getValue(
                            rsl, "send_status"))));
                    if (getValue(rsl, "send_status").equals("0")) {
                        message.setSentStatus(io.rong.imlib.model.Message.SentStatus.FAILED);
                    } else {
                        message.setSentStatus(io.rong.imlib.model.Message.SentStatus.SENT);
                    }
                    String categoryid =
                            getValue(rsl, "category_id");
                    if ("1".equals(categoryid)) {
                        message.setConversationType(Conversation.ConversationType.PRIVATE);
                    } else if ("2".equals(categoryid)) {
                        message.setConversationType(Conversation.ConversationType.DISCUSSION);
                    }
                    String jsonByte = getValue(rsl, "content");
                    MessageContent thismsg = null;
                    try {
                        byte[] str = jsonByte.getBytes("UTF-8");
                        // Content decoding matches getMessageContent, so media messages come back
                        // without local file URIs.
                        if (message.getObjectName().equals("RC:TxtMsg")) {
                            thismsg = new TextMessage(str);
                        } else if (message.getObjectName().equals("RC:ImgMsg")) {
                            thismsg = new ImageMessage(str);
                        } else if (message.getObjectName().equals("RC:LBSMsg")) {
                            thismsg = new LocationMessage(str);
                        } else if (message.getObjectName().equals("RC:VcMsg")) {
                            thismsg = new VoiceMessage(str);
                        } else if (message.getObjectName().equals("FW:attachmentMsg")) {
                            thismsg = new AttachmentDownLoadMsg(str);
                        } else if (message.getObjectName().equals("FW:CustomShareMsg")) {
                            thismsg = new CustomShareMessage(str);
                        } else if (message.getObjectName().equals("FW:PersonCardMsg")) {
                            thismsg = new ShareUserInfoCardMsg(str);
                        } else if (message.getObjectName().equals("RC:DizNtf")) {
                            JSONObject json = new JSONObject(jsonByte);
                            String type = ActivityUtil.getDataFromJson(json, "type");
                            String extension = ActivityUtil.getDataFromJson(json, "extension");
                            thismsg = new DiscussionNotificationMessage();
                            ((DiscussionNotificationMessage) thismsg).setHasReceived(true);
                            ((DiscussionNotificationMessage) thismsg).setType(Integer.parseInt(type));
                            ((DiscussionNotificationMessage) thismsg).setExtension(extension);
                            ((DiscussionNotificationMessage) thismsg).setOperator(message.getSenderUserId());
                        } else if (message.getObjectName().equals("RC:PublicNoticeMsg")) {
                            thismsg = new RCPublicNoticeMessage(str);
                        } else if (message.getObjectName().equals("FW:richTextMsg")) {
                            thismsg = new NewRichContentMessage(str);
                        } else if (message.getObjectName().equals("RC:InfoNtf")) {
                            thismsg = new InformationNotificationMessage(str);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    message.setContent(thismsg);
                    msgList.add(message);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (rsl != null) {
                rsl.close();

            }

        }
        return msgList;
    }

    /**
     * 根据消息 ＩＤ获取当前消息
     *
     * @param messageid
     */
    public io.rong.imlib.model.Message getMessage(String messageid) {
        // Looks the message up by its extra_column6 id; when no row matches, or the helper returns
        // null, an empty Message is returned rather than null.
        String sql = "select extra_column6,id,target_id,sender_id,receive_time,send_time,"
                + "clazz_name,read_status,message_direction,send_status,category_id,content"
                + " from RCT_MESSAGE where extra_column6='" + sqlText(messageid) + "'";

        List<Map<String, String>> result;
        io.rong.imlib.model.Message message = new io.rong.imlib.model.Message();
        if (ActivityUtil.getCoverInstall()) {
            result = RongIM_DBHelper.getRongIM_DBHelper().queryBySql(sql);
        } else {
            result = EM_DBHelper.getEMDBHelper().queryBySql(sql);
        }

        if (result != null && result.size() > 0) {
            String extra_column6 = result.get(0).get("extra_column6");
            if (StringUtil.isEmpty(extra_column6)) {
                message.setMessageId(
                        Integer.parseInt(result.get(0).get("id")));
            } else {
                message.setMessageId(Integer.parseInt(extra_column6));
            }
            message.setTargetId(result.get(0).get("target_id"));
            message.setSenderUserId(result.get(0).get("sender_id"));
            message.setReceivedTime(
                    Long.parseLong(result.get(0).get("receive_time")));
            message.setSentTime(Long.parseLong(result.get(0).get("send_time")));
            message.setExtra(message.getMessageId() + "");
            message.setObjectName(result.get(0).get("clazz_name"));
            // read_status and the other numeric columns must parse; this method catches nothing
            // outside the content decoding, so a bad value throws to the caller.
            int flag = Integer.parseInt(result.get(0).get("read_status"));
            message.setReceivedStatus(new io.rong.imlib.model.Message.ReceivedStatus(flag));
            if (result.get(0).get("message_direction").equals("0")) {
                message.setMessageDirection(io.rong.imlib.model.Message.MessageDirection.SEND);
            } else {
                message.setMessageDirection(io.rong.imlib.model.Message.MessageDirection.RECEIVE);
            }
            message.setSentStatus(io.rong.imlib.model.Message.SentStatus.setValue(Integer.parseInt(result.get(0)
                    .get("send_status"))));
            // As in getLastMessage, a stored send_status 0 reads as FAILED and anything else as
            // SENT.
            if (result.get(0).get("send_status").equals("0")) {
                message.setSentStatus(io.rong.imlib.model.Message.SentStatus.FAILED);
            } else {
                message.setSentStatus(io.rong.imlib.model.Message.SentStatus.SENT);
            }
            String categoryid =
                    result.get(0).get("category_id");
            if ("1".equals(categoryid)) {
                message.setConversationType(Conversation.ConversationType.PRIVATE);
            } else if ("2".equals(categoryid)) {
                message.setConversationType(Conversation.ConversationType.DISCUSSION);
            }
            String jsonByte = result.get(0).get("content");
            MessageContent thismsg = null;
            try {
                byte[] str = jsonByte.getBytes("UTF-8");
                if (message.getObjectName().equals("RC:TxtMsg")) {
                    thismsg = new TextMessage(str);
                } else if (message.getObjectName().equals("RC:ImgMsg")) {
                    thismsg = new ImageMessage(str);
                } else if (message.getObjectName().equals("RC:LBSMsg")) {
                    thismsg = new LocationMessage(str);
                } else if (message.getObjectName().equals("RC:VcMsg")) {
                    thismsg = new VoiceMessage(str);
                } else if (message.getObjectName().equals("FW:attachmentMsg")) {
                    thismsg = new AttachmentDownLoadMsg(str);
                } else if (message.getObjectName().equals("FW:CustomShareMsg")) {
                    thismsg = new CustomShareMessage(str);
                } else if (message.getObjectName().equals("FW:PersonCardMsg")) {
                    thismsg = new ShareUserInfoCardMsg(str);
                } else if (message.getObjectName().equals("RC:DizNtf")) {
                    JSONObject json = new JSONObject(jsonByte);
                    String type = ActivityUtil.getDataFromJson(json, "type");
                    String extension = ActivityUtil.getDataFromJson(json, "extension");
                    thismsg = new DiscussionNotificationMessage();
                    ((DiscussionNotificationMessage) thismsg).setHasReceived(true);
                    ((DiscussionNotificationMessage) thismsg).setType(Integer.parseInt(type));
                    ((DiscussionNotificationMessage) thismsg).setExtension(extension);
                    ((DiscussionNotificationMessage) thismsg).setOperator(message.getSenderUserId());
                } else if (message.getObjectName().equals("RC:PublicNoticeMsg")) {
                    thismsg = new RCPublicNoticeMessage(str);
                } else if (message.getObjectName().equals("FW:richTextMsg")) {
                    thismsg = new NewRichContentMessage(str);
                } else if (message.getObjectName().equals("RC:InfoNtf")) {
                    thismsg = new InformationNotificationMessage(str);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            message.setContent(thismsg);
        }
        return message;
    }

    /**
     * 清除所有消息的未读状态
     *
     * @param targetid
     */
    public boolean clearMessagesUnreadStatus(String targetid) {
        boolean isCleared = false;
        // Marks every unread message of the target as read; rows already read are not touched.
        String where = " where target_id ='" + sqlText(targetid) + "'"
                + " and read_status = '0'";
        Map<String, String> fileds = new HashMap<String, String>();
        fileds.put("read_status", "1");
        if (ActivityUtil.getCoverInstall()) {
            isCleared = RongIM_DBHelper.getRongIM_DBHelper()
                                       .updateColumnNumber2("RCT_MESSAGE",
                                               fileds, where);
        } else {
            isCleared = EM_DBHelper.getEMDBHelper()
                                   .updateColumnNumber2("RCT_MESSAGE", fileds,
                                           where);
        }

        return isCleared;
    }

    /**
     * 设置指定ID的消息接收状态
     *
     * @param messageid
     * @param flag
     */
    public boolean setMessageReceivedStatus(int messageid, int flag) {
        boolean isSeted = false;
        // The int id is matched as text against extra_column6. flag is stored as given; the unread
        // queries count only the value 0, so any other flag takes the message out of them.
        String where = " where extra_column6 ='" + messageid + "'";
        Map<String, String> fileds = new HashMap<String, String>();
        fileds.put("read_status", flag + "");
        if (ActivityUtil.getCoverInstall()) {
            isSeted = RongIM_DBHelper.getRongIM_DBHelper()
                                     .updateColumnNumber2("RCT_MESSAGE",
                                             fileds, where);
        } else {
            isSeted = EM_DBHelper.getEMDBHelper()
                                 .updateColumnNumber2("RCT_MESSAGE",
                                         fileds, where);
        }

        return isSeted;
    }

    /**
     * 设置指定ID的消息发送状态
     *
     * @param messageid
     * @param flag
     */
    public boolean setMessageSentStatus(int messageid, int flag) {
        boolean isSeted = false;
        // getLastMessage and getMessage read a stored 0 as FAILED and any other value as SENT,
        // while getOlderMessages and getMessageAfterId convert the stored number with
        // SentStatus.setValue.
        String where = " where extra_column6 ='" + messageid + "'";
        Map<String, String> fileds = new HashMap<String, String>();
        fileds.put("send_status", flag + "");
        if (ActivityUtil.getCoverInstall()) {
            isSeted = RongIM_DBHelper.getRongIM_DBHelper()
                                     .updateColumnNumber2("RCT_MESSAGE",
                                             fileds, where);
        } else {
            isSeted = EM_DBHelper.getEMDBHelper()
                                 .updateColumnNumber2("RCT_MESSAGE",
                                         fileds, where);
        }

        return isSeted;
    }

    /**
     * 通过消息ID，根据指定ID数组来批量删除消息
     *
     * @param messageIds
     * @return
     */
    public boolean deleteMessage(int[] messageIds) {
        // Deletes one id at a time and stops at the first delete that reports false, returning
        // false with earlier deletes already done. An empty array returns true.
        boolean deleteSucess = true;
        for (int i = 0; i < messageIds.length; i++) {
            String where = " extra_column6=" + "'" + messageIds[i] +
                    "'";
            if (ActivityUtil.getCoverInstall()) {
                deleteSucess = RongIM_DBHelper.getRongIM_DBHelper()
                                              .delete("RCT_MESSAGE", where);
            } else {
                deleteSucess = EM_DBHelper.getEMDBHelper()
                                          .delete("RCT_MESSAGE", where);
            }

            if (!deleteSucess) {
                break;
            }

        }
        return deleteSucess;

    }

    /**
     * 根据消息ID删除
     * @param msg_id
     * @param targetId
     */
    public void deleteMessageByMsgId(String msg_id, String targetId) {
        // The pattern expects the quotes around msg_id and around its value to be
        // backslash-escaped, as they are when a JSON object is kept as a string field inside the
        // content; with id 77 such a nested msg_id of 77 matches. Only rows of the given target
        // are deleted.
        String where = " " + "content like '%\"msg_id\\\":\\\"" + sqlText(msg_id) +
                "\\\"%' and target_id = '" + sqlText(targetId) + "'";
        if (ActivityUtil.getCoverInstall()) {
            RongIM_DBHelper.getRongIM_DBHelper().delete("RCT_MESSAGE", where);
        } else {
            EM_DBHelper.getEMDBHelper().delete("RCT_MESSAGE", where);
        }
    }

    /**
     * 插入指定用户
     * @param userid
     * @param category_id
     * @param block_push
     */
    public void insertMember(String userid, String category_id, String block_push) {
        // No existence check is made before the insert, so each call adds a row.
        Map<String, String> map = new HashMap<>();
        map.put("user_id", userid);
        map.put("category_id", category_id);
        map.put("block_push", block_push);
        if (ActivityUtil.getCoverInstall()) {
            RongIM_DBHelper.getRongIM_DBHelper().insert("RCT_USER", map);
        } else {
            EM_DBHelper.getEMDBHelper().getSQLDatabase().beginTransactionNonExclusive();
            EM_DBHelper.getEMDBHelper().insert("RCT_USER", map);
            EM_DBHelper.getEMDBHelper().getSQLDatabase().setTransactionSuccessful();
            EM_DBHelper.getEMDBHelper().getSQLDatabase().endTransaction();
        }
    }

    /**
     * 查找并插入相应的数据到RCT_GROUP(临时短讯
     *
     * @param groupId
     * @param groupName
     * @param category_id
     * @param admin_id
     * @param ids
     * @param block_push
     * @param createTime
     */
    public void insertGroupTable(String groupId, String groupName, String category_id,
            String admin_id, List<String> ids, String block_push, long createTime) {

        // Nothing is written when a row for the group already exists, so the stored members, name
        // and settings are kept.
        boolean existResult = searchGroupTableById(groupId);
        if (!existResult) {
            StringBuilder sb = new StringBuilder();
            // Members are joined with newlines and the trailing newline removed: a list of a and b
            // becomes a, newline, b with member_count 2. ids must be non-empty, since
            // deleteCharAt(-1) throws when no newline exists.
            for (String sps : ids) {
                sb.append(sps + "\n");
            }
            int index = sb.lastIndexOf("\n");
            sb.deleteCharAt(index);

            String members = sb.toString();
            Map<String, String> map = new HashMap<>();
            map.put("group_id", groupId);
            map.put("group_name", groupName);
            map.put("category_id", category_id);
            map.put("member_count", "" + ids.size());
            map.put("admin_id", admin_id);
            map.put("member_ids", members);
            map.put("block_push", block_push);
            map.put("create_time", Long.toString(createTime));
            if (ActivityUtil.getCoverInstall()) {
                RongIM_DBHelper.getRongIM_DBHelper().insert("RCT_GROUP", map);
            } else {
                EM_DBHelper.getEMDBHelper().getSQLDatabase().beginTransactionNonExclusive();
                EM_DBHelper.getEMDBHelper().insert("RCT_GROUP", map);
                EM_DBHelper.getEMDBHelper().getSQLDatabase().setTransactionSuccessful();
                EM_DBHelper.getEMDBHelper().getSQLDatabase().endTransaction();
            }

        }

    }

    /**
     * 获取本地短讯或讨论组
     */
    public Discussion getLocalDiscussion(String discussionId) {
        // Returns null when the group has no row. Otherwise the Discussion gets a null name, the
        // stored admin id as creator and the newline-separated members split back into a list.
        Discussion dis = null;
        List<String> userIds = new ArrayList<String>();
        String where = " where group_id ='" + sqlText(discussionId) + "'";
        String sql = "select member_ids,admin_id from RCT_GROUP" + where;
        List<Map<String, String>> result = new ArrayList<Map<String, String>>();

        if (ActivityUtil.getCoverInstall()) {
            result = RongIM_DBHelper.getRongIM_DBHelper().queryBySql(sql);
        } else {
            result = EM_DBHelper.getEMDBHelper().queryBySql(sql);
        }

        if (!result.isEmpty()) {
            String s = result.get(0).get("member_ids");
            String createId = result.get(0).get("admin_id");
            String[] sps = s.split("\n");
            for (int i = 0; i < sps.length; i++) {
                userIds.add(sps[i]);
            }
            dis = new Discussion(discussionId, null, createId, true, userIds);
        }
        return dis;
    }


    /**
     * 获取讨论组及对应成员
     *
     * @param discussionId
     */
    public void getDiscussion(final String discussionId,
            final CreateDiscussionCallback callback) {

        // On server success the reply is passed to the callback and written locally; on server
        // failure the local RCT_GROUP row answers instead.
        XmppClient.getInstance()
                  .getGroupMembers(discussionId, new OnMessageSendStatueCallBack() {
                      @Override
                      public void onScuccess(String sucess, Object obj) {
                          Map<String, String> xmppdata = null;
                          JSONArray membersAr = null;
                          JSONArray adminsAr = null;
                          String groupId = null;
                          try {
                              // A reply missing groupId, or holding invalid admins or members
                              // JSON, ends here with failure code 2 and nothing is written.
                              xmppdata = ActivityUtil.getXmppCallbackData(obj);
                              groupId = xmppdata.get("groupId");
                              adminsAr = new JSONArray(xmppdata.get("admins"));
                              membersAr = new JSONArray(xmppdata.get("members"));
                          } catch (Exception ex) {
                              ex.printStackTrace();
                              if (callback != null) {
                                  callback.onFailure(2);
                              }
                              return;
                          }

                          // Only the first admin is kept, as the creator, and every member id goes
                          // through ActivityUtil.getRYUserId.
                          String admins = ActivityUtil.getRYUserId(adminsAr.optString(0));
                          String groupName = xmppdata.get("groupName");
                          List<String> ids = new ArrayList<String>();
                          StringBuilder sb = new StringBuilder();
                          for (int i = 0; i < membersAr.length(); i++) {
                              String ryUserId = ActivityUtil.getRYUserId(membersAr.optString(i));
                              ids.add(ryUserId);
                              sb.append(ryUserId + "\n");
                          }
                          Discussion dis = new Discussion(groupId, groupName, admins, true, ids);
                          // The callback receives the Discussion before the local tables are
                          // updated.
                          if (callback != null) {
                              callback.onComplete(dis);
                          }

                          // The member string drops its trailing newline; an empty member list
                          // makes lastIndexOf return -1 and substring throw.
                          int index = sb.lastIndexOf("\n");
                          String memberstr = sb.substring(0, index);
                          //插入短讯内容
                          boolean groupIdExist = searchGroupTableById(groupId);
                          // An existing group row gets the new title, admin, name and members. A
                          // new group first gets a conversation row when none exists, then its
                          // group row, so the conversation list can show it.
                          if (groupIdExist) {
                              setConversationTitle(groupId, groupName);
                              updateGroupTableById(groupId, admins, groupName, memberstr,
                                      ids.size());

                          } else {
                              //判断会话联系人表是否存在相应短讯
                              boolean conversationIsExist = searchConversationByTargetId(groupId);
                              if (!conversationIsExist) {
                                  Conversation conversation = Conversation.obtain(
                                          Conversation.ConversationType.DISCUSSION, groupId,
                                          groupName
                                  );
                                  insertConversationTable(conversation, Conversation
                                          .ConversationType.DISCUSSION.getValue() + "");
                                  insertGroupTable(groupId, groupName, "2", admins, ids, "0",
                                          System.currentTimeMillis());
                              } else {
                                  insertGroupTable(groupId, groupName, "2", admins, ids, "0",
                                          System.currentTimeMillis());
                              }

                          }

                      }

                      @Override
                      public void onFailed(String failed, Object obj) {
                          // Without a server answer the stored row supplies name, admin and
                          // members. When there is no stored row the callback is not called at
                          // all; an error while reading reports code 2.
                          List<String> userIds = new ArrayList<String>();
                          try {
                              List<Map<String, String>> result = new ArrayList<Map<String, String>>();
                              String sql = "select group_name,admin_id,member_ids from RCT_GROUP where group_id='"
                                      + sqlText(discussionId) + "'";
                              if (ActivityUtil.getCoverInstall()) {
                                  result = RongIM_DBHelper.getRongIM_DBHelper().queryBySql(sql);
                              } else {
                                  result = EM_DBHelper.getEMDBHelper().queryBySql(sql);
                              }
                              if (result.size() > 0) {

                                  Map<String, String> map = result.get(0);
                                  String name = map.get("group_name");
                                  String createId = map.get("admin_id");
                                  String idlist =
                                          map.get("member_ids");
                                  String[] sps = idlist.split("\n");
                                  for (String id : sps) {
                                      userIds.add(id);
                                  }
                                  Discussion dis = new Discussion(discussionId, name, createId,
                                          true, userIds);
                                  if (callback != null) {
                                      callback.onComplete(dis);
                                  }
                              }

                          } catch (Exception e) {
                              e.printStackTrace();
                              if (callback != null) {
                                  callback.onFailure(2);
                              }
                          }
                      }
                  });
    }

    /**
     * 设置会话中联系人标题
     * @param targetId
     * @param title
     */
    private boolean setConversationTitle(String targetId, String title) {
        // Updates the title of the conversation row for the target and returns the helper's
        // result.
        String where = " where target_id ='" + sqlText(targetId) + "'";
        Map<String, String> fileds = new HashMap<String, String>();
        fileds.put("conversation_title", title);
        boolean isSetTitle = false;
        if (ActivityUtil.getCoverInstall()) {
            isSetTitle = RongIM_DBHelper.getRongIM_DBHelper()
                                        .updateColumnNumber2(
                                                "RCT_CONVERSATION",
                                                fileds, where);
        } else {
            isSetTitle = EM_DBHelper.getEMDBHelper()
                                    .updateColumnNumber2("RCT_CONVERSATION",
                                            fileds, where);
        }

        return isSetTitle;
    }

    /**
     * 注册接受消息监听
     *
     * @param listener
     */
    public void setOnReceiveMessageListener(OnReceiveMessageListener listener) {
        // Only forwards the listener to MessageService; this class keeps no reference to it.
        MessageService.getInstance().setOnReciveMessageListener(listener);
    }


    /**
     * Listener type accepted by setOnReceiveMessageListener and handed on to MessageService.
     */
    public interface OnReceiveMessageListener {
        /**
         * @param message 收到的消息实体。
         * @param left    剩余未拉取消息数目。
         * @return
         */
        boolean onReceived(io.rong.imlib.model.Message message, int left);
    }


    /**
     * 创建短信或讨论组回调接口
     */
    public interface CreateDiscussionCallback {
        void onComplete(Discussion discussion);

        /**
         * Error codes passed here by this class: 2 from createDiscussion and getDiscussion, 1 from
         * getDiscussionTitle.
         */
        void onFailure(int errorCode);
    }

    /**
     * 数据库操作结果回调接口
     */
    public interface OnDataBaseOperateListener {
        void onOperateSuccess();

        /**
         * Every failure this class reports through this method uses the code 2.
         */
        void onOperateFailed(int i);
    }

    /**
     * 通过指定的ID 来更新群组表
     *
     * @param groupId
     * @param admins
     * @param groupName
     * @param memberstr
     * @param size
     */
    private void updateGroupTableById(String groupId, String admins, String groupName,
            String memberstr, int size) {
        // Overwrites admin, name, member list and count of the group's row in one update;
        // member_count is the size of the list the caller passes.
        String where = " where group_id ='" + sqlText(groupId) + "'";
        Map<String, String> fileds = new HashMap<String, String>();
        fileds.put("admin_id", admins);
        fileds.put("group_name", groupName);
        fileds.put("member_ids", memberstr);
        fileds.put("member_count", "" + size);
        if (ActivityUtil.getCoverInstall()) {
            RongIM_DBHelper.getRongIM_DBHelper()
                           .updateColumnNumber2("RCT_GROUP", fileds, where);
        } else {
            EM_DBHelper.getEMDBHelper()
                       .updateColumnNumber2("RCT_GROUP", fileds, where);
        }
    }

    /**
     * 为一个讨论组添加用户
     *
     * @param groupid
     * @param memberids
     */
    public boolean addGroupMember(String groupid, List<String> memberids) {
        // A row for the group must exist, since result.get(0) throws otherwise. Each new id is
        // appended after a newline without a duplicate check, so a and b plus c gives a, b, c on
        // three lines; member_count is not changed. A null or empty list returns false without
        // writing.
        boolean isAdded = false;
        String where = " where group_id ='" + sqlText(groupid) + "'";
        Map<String, String> fileds = new HashMap<String, String>();
        String sql = "select member_ids from RCT_GROUP" + where;

        List<Map<String, String>> result = new ArrayList<Map<String, String>>();

        if (ActivityUtil.getCoverInstall()) {
            result = RongIM_DBHelper.getRongIM_DBHelper().queryBySql(sql);
        } else {
            result = EM_DBHelper.getEMDBHelper().queryBySql(sql);
        }

        String oldids = result.get(0).get("member_ids");
        if (memberids == null || memberids.size() == 0) {
            isAdded = false;
        } else {
            for (int i = 0; i < memberids.size(); i++) {
                oldids += "\n" + memberids.get(i);
            }
            fileds.put("member_ids", oldids);
            if (ActivityUtil.getCoverInstall()) {
                isAdded = RongIM_DBHelper.getRongIM_DBHelper()
                                         .updateColumnNumber2("RCT_GROUP",
                                                 fileds, where);
            } else {
                isAdded = EM_DBHelper.getEMDBHelper()
                                     .updateColumnNumber2("RCT_GROUP",
                                             fileds, where);
            }
        }

        return isAdded;
    }

    /**
     * 检查指定联系人会话是否存在
     *
     * @param targetid
     */
    public boolean searchConversationByTargetId(String targetid) {
        // True when a conversation row with exactly this target id exists.
        List<Map<String, String>> result = new ArrayList<Map<String, String>>();
        String sql =
                "select target_id,category_id,conversation_title from RCT_CONVERSATION  where target_id = '"
                        + sqlText(targetid) + "'";
        if (ActivityUtil.getCoverInstall()) {
            result = RongIM_DBHelper.getRongIM_DBHelper().queryBySql(sql);
        } else {
            result = EM_DBHelper.getEMDBHelper().queryBySql(sql);
        }

        return result.size() > 0;
    }

    /**
     * 插入讨论组会话及讨论组信息
     *
     * @param json
     * @param targetid
     */
    public void insertConversationAndDiscussionTable(JSONObject json, String targetid) {
        // The operator becomes the creator and heads the member list; extension holds
        // comma-separated member ids, each converted with ActivityUtil.getRYUserId.
        try {
            ActivityUtil.getDataFromJson(json, "objectName");
            String operator = ActivityUtil.getDataFromJson(json, "operator");
            String createId = ActivityUtil.getRYUserId(operator);
            String extension = ActivityUtil.getDataFromJson(json, "extension");
            EMobileApplication.mPref.getString("ryudid", "");
            String[] idarray = extension.split(",");
            List<String> userIdList = new ArrayList<String>();
            userIdList.add(createId);
            StringBuilder sb = new StringBuilder();
            // The title joins the names that could be resolved, separated by commas. If no name
            // resolves, lastIndexOf returns -1, substring throws, and the catch below leaves both
            // tables unwritten.
            for (String userid : idarray) {
                userIdList.add(ActivityUtil.getRYUserId(userid));
                String name = ActivityUtil.getUserNameByRYID(userid);
                if (StringUtil.isNotEmpty(name)) {
                    sb.append(name + ",");
                }
            }
            int index = sb.lastIndexOf(",");
            String title = sb.substring(0, index);
            if (!TextUtils.isEmpty(title)) {
                // Titles longer than 40 characters are cut to their first 39: a 45-character title
                // keeps 39.
                if (title.length() > 40) {
                    title = title.substring(0, 39);
                }
            }
            // No existence check is made for the conversation row; insertGroupTable does check for
            // the group row.
            Map<String, String> maps = new HashMap<String, String>();
            maps.put("category_id", "2");
            maps.put("conversation_title", title);
            maps.put("is_top", "0");
            maps.put("target_id", targetid);
            maps.put("last_time", Long.toString(System.currentTimeMillis()));
            if (ActivityUtil.getCoverInstall()) {
                RongIM_DBHelper.getRongIM_DBHelper()
                               .insert("RCT_CONVERSATION", maps);
            } else {
                EM_DBHelper.getEMDBHelper().getSQLDatabase().beginTransactionNonExclusive();
                EM_DBHelper.getEMDBHelper().insert("RCT_CONVERSATION", maps);
                EM_DBHelper.getEMDBHelper().getSQLDatabase().setTransactionSuccessful();
                EM_DBHelper.getEMDBHelper().getSQLDatabase().endTransaction();
            }

            insertGroupTable(targetid, title, "2", createId, userIdList, "0",
                    System.currentTimeMillis());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 通过群组ID判断群组是否存在
     *
     * @param groupId
     */
    private boolean searchGroupTableById(String groupId) {
        // True when RCT_GROUP holds a row with this group id.
        List<Map<String, String>> result = new ArrayList<Map<String, String>>();
        String sql = "select admin_id from RCT_GROUP where group_id ='" + sqlText(groupId) + "'";

        if (ActivityUtil.getCoverInstall()) {
            result = RongIM_DBHelper.getRongIM_DBHelper().queryBySql(sql);
        } else {
            result = EM_DBHelper.getEMDBHelper().queryBySql(sql);
        }

        return result.size() > 0;
    }

    /**
     * 修改短讯或讨论组标题
     *
     * @param groupName
     * @param groupId
     */
    public void setGroupAndConversationTitle(String groupName, String groupId) {
        // Changes only the local titles in RCT_CONVERSATION and RCT_GROUP; unlike
        // setDiscussionName, the server is not contacted.
        setConversationTitle(groupId, groupName);
        String where = " where group_id ='" + sqlText(groupId) + "'";
        Map<String, String> fileds = new HashMap<String, String>();
        fileds.put("group_name", groupName);
        if (ActivityUtil.getCoverInstall()) {
            RongIM_DBHelper.getRongIM_DBHelper()
                           .updateColumnNumber2("RCT_GROUP", fileds, where);
        } else {
            EM_DBHelper.getEMDBHelper()
                       .updateColumnNumber2("RCT_GROUP", fileds, where);
        }

    }

    /**
     * 将地图消息的缩略图，以base64存储
     *
     * @param messageid
     * @param discussionId
     * @param message
     */
    public void setLocationMessageThumData(String messageid, String
            discussionId, LocationMessage message) {
        // Rewrites one stored message of the target with the snapshot image embedded as base64.
        // The image URI must be non-null, and the file at its path is read for the base64.
        String where =
                " where target_id ='" + sqlText(discussionId) + "'" + " and extra_column6 ='" + sqlText(messageid) + "'";
        Map<String, String> fileds = new HashMap<>();
        String path = message.getImgUri().getPath().replace("file:///", "");
        String base64 = ActivityUtil.imageToBase64(path);
        message.setBase64(base64);
        fileds.put("content", new String(message.encode()));
        if (ActivityUtil.getCoverInstall()) {
            RongIM_DBHelper.getRongIM_DBHelper()
                           .updateColumnNumber2("RCT_MESSAGE", fileds, where);
        } else {
            EM_DBHelper.getEMDBHelper()
                       .updateColumnNumber2("RCT_MESSAGE", fileds, where);
        }

    }

    /**
     * 设置消息接收通知策略
     *
     * @param type
     * @param targetId
     * @param notifyStatus
     * @param callback
     */
    public void setConversationNotificationStatus(final int type, final String targetId, final int
            notifyStatus, final ConversationResultCallback callback) {
        int i;
        //设置接收通知，服务端 0 为接收通知，1 为屏蔽
        if (Conversation.ConversationNotificationStatus.NOTIFY.getValue() == notifyStatus) {
            i = 0;
        } else {
            i = 1;
        }
        final int i1 = i;
        // The server is told first; on success the callback's onComplete runs before the local
        // store is updated.
        XmppClient.getInstance()
                  .setIsPush(type + "", targetId, i1, new OnMessageSendStatueCallBack() {
                      @Override
                      public void onScuccess(String sucess, Object obj) {
                          if (callback != null) {
                              callback.onComplete(notifyStatus);
                          }
                          // Private conversations keep their setting in a file holding a list of
                          // one-entry maps from target id to 0 or 1. An existing entry is
                          // overwritten, otherwise a new map is appended, and the whole list is
                          // written back.
                          if (type == Conversation.ConversationType.PRIVATE.getValue()) {
                              String string_name = "private_conversation_notify_status";
                              List<Map<String, String>> maps =
                                      (List<Map<String, String>>) ObjectToFile.readObject(
                                              string_name);
                              if (maps != null) {
                                  String flag = null;
                                  for (Map<String, String> i : maps) {
                                      if (i.containsKey(targetId)) {
                                          flag = "1";
                                          i.put(targetId, "" + i1);
                                          break;
                                      }
                                  }
                                  if (StringUtil.isEmpty(flag)) {
                                      Map<String, String> map = new HashMap<>();
                                      map.put(targetId, "" + i1);
                                      maps.add(map);
                                  }
                                  ObjectToFile.writeObject(maps, string_name);
                              } else {
                                  List<Map<String, String>> newdatas = new ArrayList<>();
                                  Map<String, String> map = new HashMap<>();
                                  map.put(targetId, "" + i1);
                                  newdatas.add(map);
                                  ObjectToFile.writeObject(newdatas, string_name);
                              }

                          } else {
                              // Other types store the 0 or 1 in RCT_GROUP.block_push; when that
                              // update fails, the callback also receives onFailure after the
                              // onComplete already given.
                              boolean result = setGroupPushType(targetId, i1);
                              if (!result) {
                                  if (callback != null) {
                                      callback.onFailure(RongIMClient.ErrorCode.BIZ_ERROR_DATABASE_ERROR.getValue());
                                  }
                              }
                          }
                      }

                      @Override
                      public void onFailed(String failed, Object obj) {
                          if (callback != null) {
                              callback.onFailure(RongIMClient.ErrorCode.RC_CONN_SERVER_UNAVAILABLE.getValue());
                          }
                      }
                  });
    }

    /**
     * 获取消息接收通知策略
     *
     * @param type
     * @param targetId
     * @param callback
     */
    public void getConversationNotificationStatus(Conversation.ConversationType
            type, final String targetId, final ConversationResultCallback callback) {
        // Private settings are read from the file first; a target not in it is asked of the
        // server, and the answer is appended to the file and reported. The value reported is the
        // stored code, 0 for receive and 1 for block, not a ConversationNotificationStatus value.
        if (type == Conversation.ConversationType.PRIVATE) {

            List<Map<String, String>> maps = new ArrayList<>();
            try {
                String string_name = "private_conversation_notify_status";
                List<Map<String, String>> mapdata = (List<Map<String, String>>) ObjectToFile
                        .readObject(string_name);
                if (mapdata != null) {
                    maps.addAll(mapdata);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            //检查状态值列表中是否存在
            if (maps != null && maps.size() > 0) {
                String block_push = null;
                for (Map<String, String> map : maps) {
                    if (map.containsKey(targetId)) {
                        String value = map.get(targetId);
                        block_push = value;
                        // Long.parseLong throws on a non-numeric stored value.
                        callback.onComplete(Long.parseLong(value));
                        break;
                    }
                }
                if (StringUtil.isEmpty(block_push)) {
                    getServiceChatNotifyStatus(type, targetId, new ResultCallback() {
                        @Override
                        public void onComplete(String block_push, String targetId) {

                            Map<String, String> map = new HashMap<>();
                            map.put(targetId, block_push);
                            if (maps != null) {
                                maps.add(map);
                                String string_name = "private_conversation_notify_status";
                                ObjectToFile.writeObject(maps, string_name);
                            } else {
                                List<Map<String, String>> newdatas = new ArrayList<>();
                                newdatas.add(map);
                                ObjectToFile.writeObject(newdatas, "private_conversation_notify_status");
                            }

                            callback.onComplete(Long.parseLong(block_push));
                        }

                        @Override
                        public void onFailure() {
                            // A server failure reports 0, the receive code, and caches nothing.
                            callback.onComplete(0);
                        }
                    });
                }

            } else {
                getServiceChatNotifyStatus(type, targetId, new ResultCallback() {
                    @Override
                    public void onComplete(String block_push, String targetId) {

                        Map<String, String> map = new HashMap<>();
                        map.put(targetId, block_push);
                        if (maps != null) {
                            maps.add(map);
                            String string_name = "private_conversation_notify_status";
                            ObjectToFile.writeObject(maps, string_name);
                        } else {
                            List<Map<String, String>> newdatas = new ArrayList<>();
                            newdatas.add(map);
                            ObjectToFile.writeObject(newdatas, "private_conversation_notify_status");
                        }

                        callback.onComplete(Long.parseLong(block_push));
                    }

                    @Override
                    public void onFailure() {
                        callback.onComplete(0);
                    }
                });
            }

        } else {
            // Other types read RCT_GROUP.block_push, and a non-numeric value reports 0. With no
            // group row the callback is called only on the RongIM_DBHelper path; the EM_DBHelper
            // path gives no answer.
            String sql =
                    "select block_push from RCT_GROUP where group_id ='" + sqlText(targetId) + "'";

            List<Map<String, String>> result;
            if (ActivityUtil.getCoverInstall()) {
                result = RongIM_DBHelper.getRongIM_DBHelper().queryBySql(sql);
            } else {
                result = EM_DBHelper.getEMDBHelper().queryBySql(sql);
            }

            if (result != null && result.size() > 0) {
                String block_push = result.get(0).get("block_push");
                callback.onComplete(NumberUtils.toInt(block_push, 0));
            } else {
                if (ActivityUtil.getCoverInstall()) {
                    callback.onComplete(0);
                }
            }
        }


    }

    public boolean getConversationNotificationStatus(String targetId, Conversation
            .ConversationType conversationType) {
        // Returns whether notifications are on: a stored 1 means blocked and gives false, while
        // any other value, no entry, no file or no group row gives true.
        if (Conversation.ConversationType.PRIVATE == conversationType) {
            String string_name = "private_conversation_notify_status";
            List<Map<String, String>> maps = (List<Map<String, String>>) ObjectToFile.readObject(
                    string_name);
            if (maps != null && maps.size() > 0) {
                for (Map<String, String> map : maps) {
                    if (map.containsKey(targetId)) {
                        String string = map.get(targetId);
                        if (string.equals("1")) {
                            return false;
                        } else {
                            return true;
                        }
                    }
                }
                return true;
            }
        } else {
            try {
                String sql =
                        "select block_push from RCT_GROUP where group_id ='" + sqlText(targetId) + "'";
                List<Map<String, String>> result;
                if (ActivityUtil.getCoverInstall()) {
                    result = RongIM_DBHelper.getRongIM_DBHelper().queryBySql(sql);
                } else {
                    result = EM_DBHelper.getEMDBHelper().queryBySql(sql);
                }

                if (result != null && result.size() > 0) {
                    return !result.get(0).get("block_push").equals("1");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    public interface ResultCallback {
        /**
         * Receives pushValue and targetId as read from the server reply.
         */
        void onComplete(String block_push, String targetId);

        void onFailure();
    }

    private void getServiceChatNotifyStatus(Conversation.ConversationType type, String targetid,
            final ResultCallback callback) {
        XmppClient.getInstance()
                  .getPushSetting(type.getValue() + "", targetid, new OnMessageSendStatueCallBack() {
                      @Override
                      public void onScuccess(String sucess, Object obj) {
                          // A success without a reply object calls neither callback method.
                          if (obj != null) {
                              JSONObject object = (JSONObject) obj;
                              String pushValue = ActivityUtil.getDataFromJson(object, "pushValue");
                              String targetId = ActivityUtil.getDataFromJson(object, "targetId");
                              callback.onComplete(pushValue, targetId);
                          }
                      }

                      @Override
                      public void onFailed(String failed, Object obj) {
                          callback.onFailure();
                      }
                  });
    }

    /**
     * 设置短讯是否接受消息
     *
     * @param targetID
     * @param notifyStatus
     */
    private boolean setGroupPushType(String targetID, int notifyStatus) {
        // Stores the server code, 0 for receive or 1 for block, in block_push of the group's row.
        String where = " where group_id ='" + sqlText(targetID) + "'";
        Map<String, String> fileds = new HashMap<String, String>();
        fileds.put("block_push", "" + notifyStatus);
        boolean result;
        if (ActivityUtil.getCoverInstall()) {
            result = RongIM_DBHelper.getRongIM_DBHelper()
                                    .updateColumnNumber2("RCT_GROUP", fileds,
                                            where);
        } else {
            result = EM_DBHelper.getEMDBHelper()
                                .updateColumnNumber2("RCT_GROUP", fileds,
                                        where);
        }

        return result;
    }

    //============================================Callback============================================

    /**
     * 设置消息接收通知标识状态接口
     *
     */
    public interface ConversationResultCallback {
        /**
         * @param status 消息是否接收通知
         */
        void onComplete(long status);

        /**
         * Receives RongIMClient.ErrorCode values: BIZ_ERROR_DATABASE_ERROR when the local write
         * fails, RC_CONN_SERVER_UNAVAILABLE when the server call fails.
         */
        void onFailure(int errorCode);
    }

    /**
     * 获取短讯标题
     *
     * @param groupId
     */
    public String getConversationTitle(String groupId) {
        String sql = "select group_name from RCT_GROUP where group_id ='" + sqlText(groupId) + "'";

        List<Map<String, String>> result;
        // Unlike most methods, EM_DBHelper is used only when cover install is off and
        // Constants.config.isOpenfireModule is on; every other case reads RongIM_DBHelper. Returns
        // null when no row exists.
        if (!ActivityUtil.getCoverInstall() && Constants.config.isOpenfireModule) {
            result = EM_DBHelper.getEMDBHelper().queryBySql(sql);
        } else {
            result = RongIM_DBHelper.getRongIM_DBHelper().queryBySql(sql);
        }
        String groupName = null;

        if (result != null && result.size() > 0) {
            String block_push = result.get(0).get("group_name");
            groupName = block_push;

        }

        return groupName;
    }

    /**
     * 获取短讯名称
     *
     * @param targetId
     * @param callback
     */
    public void getDiscussionTitle(String targetId, final CreateDiscussionCallback callback) {
        // Same server fetch and parsing as getDiscussion, but nothing is written locally, and
        // every failure reports code 1.
        XmppClient.getInstance()
                  .getGroupMembers(targetId, new OnMessageSendStatueCallBack() {
                      @Override
                      public void onScuccess(String sucess, Object obj) {
                          Map<String, String> xmppdata = null;
                          JSONArray membersAr = null;
                          JSONArray adminsAr = null;
                          String groupId = null;
                          try {
                              xmppdata = ActivityUtil.getXmppCallbackData(obj);
                              groupId = xmppdata.get("groupId");
                              adminsAr = new JSONArray(xmppdata.get("admins"));
                              membersAr = new JSONArray(xmppdata.get("members"));
                          } catch (Exception ex) {
                              ex.printStackTrace();
                              if (callback != null) {
                                  callback.onFailure(1);
                              }
                              return;
                          }

                          String admins = ActivityUtil.getRYUserId(adminsAr.optString(0));
                          String groupName = xmppdata.get("groupName");
                          List<String> ids = new ArrayList<String>();
                          for (int i = 0; i < membersAr.length(); i++) {
                              String ryUserId = ActivityUtil.getRYUserId(membersAr.optString(i));
                              ids.add(ryUserId);
                          }
                          Discussion dis = new Discussion(groupId, groupName, admins, true, ids);
                          if (callback != null) {
                              callback.onComplete(dis);
                          }

                      }

                      @Override
                      public void onFailed(String failed, Object obj) {
                          System.out.println();
                          if (callback != null) {
                              callback.onFailure(1);
                          }
                      }
                  });

    }

    //============================================Draft============================================

    /**
     * 清除任一指定会话中的草稿
     *
     * @param conversation
     */
    public boolean clearTextMessageDraft(Conversation conversation) {
        String where = " where target_id ='" + sqlText(conversation
                .getTargetId()) + "'";
        Map<String, String> fileds = new HashMap<String, String>();
        // Clearing stores empty text, not null, so getTextMessageDraft then returns empty text.
        fileds.put("draft_message", "");
        boolean result;
        if (ActivityUtil.getCoverInstall()) {
            result = RongIM_DBHelper.getRongIM_DBHelper()
                                    .updateColumnNumber2("RCT_CONVERSATION",
                                            fileds, where);
        } else {
            result = EM_DBHelper.getEMDBHelper()
                                .updateColumnNumber2("RCT_CONVERSATION",
                                        fileds, where);
        }

        return result;
    }

    /**
     * 获取草稿消息Text
     *
     * @param conversation
     */
    public String getTextMessageDraft(Conversation conversation) {
        // Returns null when the target has no conversation row.
        String sql = "select draft_message from RCT_CONVERSATION where target_id ='"
                + sqlText(conversation.getTargetId()) + "'";
        List<Map<String, String>> result;
        if (ActivityUtil.getCoverInstall()) {
            result = RongIM_DBHelper.getRongIM_DBHelper().queryBySql(sql);
        } else {
            result = EM_DBHelper.getEMDBHelper().queryBySql(sql);
        }

        String draftMessage = null;
        if (result != null && result.size() > 0) {
            String block_push = result.get(0).get("draft_message");
            draftMessage = block_push;
        }

        return draftMessage;
    }

    /**
     * 保存指定会话草稿
     *
     * @param conversation
     * @param content
     */
    public boolean saveTextMessageDraft(Conversation conversation, String content) {
        // Only an existing conversation row is updated, so a target without one keeps no draft.
        String where = " where target_id ='" + sqlText(conversation
                .getTargetId()) + "'";
        Map<String, String> fileds = new HashMap<String, String>();
        fileds.put("draft_message", content);
        boolean result;
        if (ActivityUtil.getCoverInstall()) {
            result = RongIM_DBHelper.getRongIM_DBHelper()
                                    .updateColumnNumber2("RCT_CONVERSATION",
                                            fileds, where);
        } else {
            result = EM_DBHelper.getEMDBHelper()
                                .updateColumnNumber2("RCT_CONVERSATION",
                                        fileds, where);
        }

        return result;
    }

    /**
     * 执行指定sql，并将查询结果解析为消息列表
     *
     * @param sql
     * @param targetId
     * @param sendtime
     */
    private static List<io.rong.imlib.model.Message> getMessageFromSql(String sql,
            String targetId, String sendtime) {
        List<io.rong.imlib.model.Message> msgList = new ArrayList<>();
        Cursor rsl = null;
        try {
            // The database choice differs from most methods: RongIM_DBHelper is used when cover
            // install is on or Constants.config.isOpenfireModule is off, and EM_DBHelper only
            // otherwise.
            if (ActivityUtil.getCoverInstall() || !Constants.config.isOpenfireModule) {
                rsl =
                        RongIM_DBHelper.getRongIM_DBHelper().getSQLDatabase().rawQuery(sql, null);
            } else {
                rsl = EM_DBHelper.getEMDBHelper().getSQLDatabase().rawQuery(sql, null);
            }

            // Row mapping, the skipped object names and the abort on an unparsable status follow
            // getOlderMessages.
            if (rsl.moveToFirst()) {
                for (int i = 0; i < rsl.getCount(); i++) {
                    rsl.moveToFirst();
                    rsl.move(i); // move to Row

                    // 默认的Messageid 是sqlite中的自增id，与本地存储的聊天记录会出现冲突，
                    // 这里用extra_column6中的消息id代替接口中的 messageid
                    io.rong.imlib.model.Message message = new io.rong.imlib.model.Message();
                    String extra_column6 = getValue(rsl, "extra_column6");
                    if (StringUtil.isEmpty(extra_column6)) {
                        message.setMessageId(
                                Integer.parseInt(getValue(rsl, "id")));
                    } else {
                        message.setMessageId(Integer.parseInt(extra_column6));
                    }

                    message.setTargetId(getValue(rsl, "target_id"));
                    message.setSenderUserId(getValue(rsl, "sender_id"));
                    message.setReceivedTime(Long.parseLong(getValue(rsl,
                            "receive_time")));
                    message.setSentTime(Long.parseLong(getValue(rsl, "send_time")));
                    message.setExtra(message.getMessageId() + "");
                    String objectName = getValue(rsl, "clazz_name");
                    if (objectName.equals("FW:CountMsg") || objectName.equals("FW:SysMsg")
                            || objectName.equals("FW:InfoNtf")) {
                        //跳过一些各自用于同步消息的消息类型
                        continue;
                    } else {
                        message.setObjectName(objectName);
                        if (getValue(rsl, "message_direction")
                                .equals("0")) {
                            message.setMessageDirection(
                                    io.rong.imlib.model.Message.MessageDirection.SEND);
                        } else {
                            message.setMessageDirection(
                                    io.rong.imlib.model.Message.MessageDirection.RECEIVE);
                        }
                        String sendStatus = getValue(rsl, "send_status");
                        io.rong.imlib.model.Message.SentStatus sStatus =
                                io.rong.imlib.model.Message.SentStatus.setValue(
                                        Integer.parseInt(sendStatus));
                        message.setSentStatus(sStatus);
                        String categoryid = getValue(rsl, "category_id");
                        if ("1".equals(categoryid)) {
                            message.setConversationType(Conversation.ConversationType.PRIVATE);
                        } else if ("2".equals(categoryid)) {
                            message.setConversationType(Conversation.ConversationType.DISCUSSION);
                        }
                        String flag = getValue(rsl, "read_status");
                        message.setReceivedStatus(
                                new io.rong.imlib.model.Message.ReceivedStatus(Integer.parseInt(
                                        flag)));
                        String jsonByte = getValue(rsl, "content");
                        MessageContent thismsg = null;
                        try {
                            byte[] str = jsonByte.getBytes("UTF-8");
                            if (message.getObjectName().equals("RC:TxtMsg")) {
                                thismsg = new TextMessage(str);
                            } else if (message.getObjectName().equals("RC:ImgMsg")) {
                                ImageMessage imag = new ImageMessage(str);
                                // Unlike getOlderMessages, images are not compressed here. The
                                // stored base64 is written straight to a new file named after the
                                // current time and a random suffix, and the thumb points at that file.
                                if (message.getMessageDirection() == io.rong.imlib.model.Message.MessageDirection.RECEIVE) {
                                    String imgUrl = ActivityUtil.getPathFromBase64(
                                            RongContext.getInstance(), imag.getBase64(),
                                            System.currentTimeMillis() + "_" + UUID.randomUUID() + ".jpg");
                                    Uri imgUri = Uri.parse("file:///" + imgUrl);
                                    imag.setThumUri(imgUri);
                                } else {
                                    //发送方式，消息状态修复
                                    if (message.getSentStatus() == io.rong.imlib.model.Message.SentStatus.SENDING) {
                                        message.setSentStatus(io.rong.imlib.model.Message.SentStatus.SENT);
                                    }
                                    String path = imag.getBase64();
                                    if (imag.getThumUri() == null && StringUtil.isNotEmpty(path)) {
                                        String tFilePath = ActivityUtil.getPathFromBase64(
                                                RongContext.getInstance(), path,
                                                System.currentTimeMillis() + "_" + UUID.randomUUID() + ".jpg");
                                        Uri imgUri = Uri.parse("file:///" + tFilePath);
                                        imag.setThumUri(imgUri);

                                    }

                                }

                                thismsg = imag;

                            } else if (message.getObjectName()
                                              .equals("RC:LBSMsg")) {
                                // Location and voice data are written out from base64 on every
                                // read, each time to a new file made unique by the time and a
                                // random UUID.
                                LocationMessage locationmsg = new LocationMessage(str);
                                String imgUrl = ActivityUtil.getPathFromBase64(
                                        RongContext.getInstance(), locationmsg.getBase64(),
                                        System.currentTimeMillis() + "_" + UUID.randomUUID() + ".jpg");
                                Uri imgUri = Uri.parse("file:///" + imgUrl);
                                locationmsg.setImgUri(imgUri);
                                thismsg = locationmsg;
                            } else if (message.getObjectName()
                                              .equals("RC:VcMsg")) {
                                VoiceMessage voicemsg = new VoiceMessage(str);
                                String voiceUrl = ActivityUtil.getPathFromBase64(
                                        RongContext.getInstance(), voicemsg.getBase64(),
                                        System.currentTimeMillis() + "_" + UUID.randomUUID() + ".arm");
                                Uri imgUri = Uri.parse("file:///" + voiceUrl);
                                voicemsg.setUri(imgUri);
                                thismsg = voicemsg;
                            } else if (message.getObjectName()
                                              .equals("FW:attachmentMsg")) {
                                thismsg = new AttachmentDownLoadMsg(str);
                            } else if (message.getObjectName()
                                              .equals("FW:CustomShareMsg")) {
                                thismsg = new CustomShareMessage(str);
                            } else if (message.getObjectName()
                                              .equals("FW:PersonCardMsg")) {
                                thismsg = new ShareUserInfoCardMsg(str);
                            } else if (message.getObjectName()
                                              .equals("RC:DizNtf")) {
                                JSONObject json = new JSONObject(jsonByte);
                                String type = ActivityUtil.getDataFromJson(json, "type");
                                String extension = ActivityUtil.getDataFromJson(json, "extension");
                                thismsg = new DiscussionNotificationMessage();
                                ((DiscussionNotificationMessage) thismsg).setHasReceived(true);
                                ((DiscussionNotificationMessage) thismsg).setType(
                                        Integer.parseInt(type));
                                ((DiscussionNotificationMessage) thismsg).setExtension(extension);
                                ((DiscussionNotificationMessage) thismsg).setOperator(
                                        message.getSenderUserId());
                            } else if (message.getObjectName()
                                              .equals("RC:PublicNoticeMsg")) {
                                thismsg = new RCPublicNoticeMessage(str);
                            } else if (message.getObjectName()
                                              .equals("FW:richTextMsg")) {
                                thismsg = new NewRichContentMessage(str);
                            } else if (message.getObjectName()
                                              .equals("RC:InfoNtf")) {
                                thismsg = new InformationNotificationMessage(str);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        message.setContent(thismsg);
                        msgList.add(message);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (rsl != null) {
                rsl.close();
            }

        }
        return msgList;
    }

    /**
     * 获取指定联系人某一时间之后（含）的历史消息，不足30条时补充该时间之前的消息
     *
     * @param targetId
     * @param sendtime
     */
    public static List<io.rong.imlib.model.Message> getMessageAfterId(String targetId,
            String sendtime) {
        // The first query returns the target's messages from sendtime on, oldest first.
        String sql = "select extra_column6,id,target_id,sender_id,receive_time,send_time,"
                + "clazz_name,message_direction,send_status,category_id,read_status,content"
                + " from RCT_MESSAGE where target_id = '" + sqlText(targetId) + "' and send_time >= '"
                + sqlText(sendtime) + "' order by send_time";
        List<io.rong.imlib.model.Message> messageslo = getMessageFromSql(sql, targetId, sendtime);
        // Fewer than 30 are topped up from earlier messages. Example: 12 found gives a second
        // query for the 18 newest earlier ones, read newest first, reversed to oldest first and
        // placed in front, with 18 saved as key_location. With 30 or more, or no earlier messages,
        // key_location keeps its old value.
        if (messageslo.size() < 30) {
            int count = 30 - messageslo.size();
            String sql2 = "select extra_column6,id,target_id,sender_id,receive_time,send_time,"
                    + "clazz_name,message_direction,send_status,category_id,read_status,content"
                    + " from RCT_MESSAGE where target_id = '" + sqlText(targetId) + "' and send_time < '"
                    + sqlText(sendtime) + "' order by send_time desc limit 0," + count;
            List<io.rong.imlib.model.Message> messagesback = getMessageFromSql(sql2, targetId,
                    sendtime);
            if (messagesback.size() > 0) {
                EMobileApplication.mPref.edit()
                                        .putInt("key_location", messagesback.size())
                                        .commit();
                // 为了显示列表位置，把消息按照时间顺序，由前到后排列。
                Collections.reverse(messagesback);
                messageslo.addAll(0, messagesback);

            }

        }
        return messageslo;

    }

    /**
     * 获取消息表主键，已适应不同版本的数据库
     *
     * @return 主键名称
     */
    public String getMessagePrimaryKey() {
        // Key column of RCT_MESSAGE: id for the RongIM_DBHelper database, recodeId for the
        // EM_DBHelper one; an exception from the flag check also gives recodeId.
        try {
            if (ActivityUtil.getCoverInstall()) {
                return "id";
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return "recodeId";
    }

    /**
     * 为了处理撤销效果的操作
     *
     * @param infomessage
     * @param msgId
     * @param targetId
     */
    public void updateMessageForWithDraw(InformationNotificationMessage infomessage, String msgId,
            String targetId) {
        if (StringUtil.isNotEmpty(msgId)) {
            // A row matches when its extra_column6 equals the id, or when its content's msg_id
            // equals the id.
            String selectsql = " where (extra_column6='" + sqlText(msgId) + "' or content like '%\"msg_id\\\":\\\"" +
                    sqlText(msgId) + "\\\"%') and " + "target_id = '" + sqlText(targetId) + "'";
            String keyId = getMessagePrimaryKey();
            // Looking up one primary key with limit 1 and then updating by that key means only a
            // single row is rewritten, even when the match above hits several.
            String sql = "select " + keyId + " from RCT_MESSAGE " +
                    selectsql + " limit 1";
            List<Map<String, String>> data;
            if (ActivityUtil.getCoverInstall()) {
                data = RongIM_DBHelper.getRongIM_DBHelper().queryBySql(sql);
            } else {
                data = EM_DBHelper.getEMDBHelper().queryBySql(sql);
            }

            if (data != null && !data.isEmpty()) {
                String increateId = data.get(0).get(keyId);
                if (StringUtil.isNotEmpty(increateId)) {
                    String where = " where " + keyId + " = '" + sqlText(increateId) + "'";
                    Map<String, String> fileds = new HashMap<>();
                    // The row takes the notification's content and the RC:InfoNtf type and is
                    // marked read, so it leaves the unread counts and decodes as an
                    // InformationNotificationMessage.
                    fileds.put("content", new String(infomessage.encode()));
                    fileds.put("clazz_name", "RC:InfoNtf");
                    fileds.put("read_status", "1");
                    if (ActivityUtil.getCoverInstall()) {
                        RongIM_DBHelper.getRongIM_DBHelper()
                                       .updateColumnNumber2("RCT_MESSAGE", fileds, where);
                    } else {
                        EM_DBHelper.getEMDBHelper()
                                   .updateColumnNumber2("RCT_MESSAGE", fileds, where);
                    }

                }

            }

        }

    }

    /**
     * 将指定消息的类型改为 FW:CancelCloudMsg
     *
     * @param msgId
     */
    public static void updateMessageForCommonTypeMsg(String msgId) {

        // No target filter applies, so every row in any conversation whose extra_column6 or nested
        // msg_id matches gets the new type. None of the readers here decode FW:CancelCloudMsg, so
        // such rows load with null content.
        String wh = " where extra_column6='" + sqlText(msgId) + "' or content like '%\"msg_id\\\":\\\"" + sqlText(msgId) +
                "\\\"%'";
        Map<String, String> fileds = new HashMap<>();
        fileds.put("clazz_name", "FW:CancelCloudMsg");
        if (ActivityUtil.getCoverInstall()) {
            RongIM_DBHelper.getRongIM_DBHelper()
                           .updateColumnNumber2("RCT_MESSAGE", fileds, wh);
        } else {
            EM_DBHelper.getEMDBHelper()
                       .updateColumnNumber2("RCT_MESSAGE", fileds, wh);
        }

    }

    /**
     * 更新图片消息
     */
    public void updateImgMessage(String messageid, String status, ImageMessage imageMessage) {
        // Does nothing unless the image's extra is JSON holding a msg_id; the literal text null
        // counts as absent, and a JSON error is caught.
        String extra = imageMessage.getExtra();
        if (StringUtil.isNotEmpty(extra)) {
            try {
                JSONObject jsonObject = new JSONObject(extra);
                String msg_id = ActivityUtil.getDataFromJson(jsonObject, "msg_id");
                if (!StringUtil.isEmpty(msg_id) && !"null".equals(msg_id)) {
                    // Rows are matched by content whose msg_id equals this id, not by
                    // extra_column6.
                    String where = " where " + "content like '%\"msg_id\\\":\\\"" + sqlText(msg_id) + "\\\"%'";
                    Map<String, String> fileds = new HashMap<>();
                    //存储数据时，将图片的地址转换为base64数据
                    String base64code = imageMessage.getBase64();
                    // Base64 is filled from the thumb file only when missing and a thumb URI
                    // exists; the status and the re-encoded content then replace those of every
                    // matching row.
                    if (StringUtil.isEmpty(base64code) && imageMessage.getThumUri() != null) {
                        String imgPath = imageMessage.getThumUri().getPath()
                                                     .replace("file:///", "");
                        base64code = ActivityUtil.imageToBase64(imgPath);
                        imageMessage.setBase64(base64code);
                    }
                    fileds.put("send_status", status);
                    fileds.put("content",
                            new String(imageMessage.encode()));
                    if (ActivityUtil.getCoverInstall()) {
                        RongIM_DBHelper.getRongIM_DBHelper()
                                       .updateColumnNumber2("RCT_MESSAGE", fileds, where);
                    } else {
                        EM_DBHelper.getEMDBHelper()
                                   .updateColumnNumber2("RCT_MESSAGE", fileds, where);
                    }

                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }

    }

    /**
     * 删除数据库中json字符串中包含有相同detail值的记录
     *
     * @param targetId
     * @param deleteIds
     */
    public void deleteflowMessage(String targetId, List<String> deleteIds) {
        // All deletes share one transaction, begun exclusive on RongIM_DBHelper and non-exclusive
        // on EM_DBHelper.
        if (ActivityUtil.getCoverInstall()) {
            RongIM_DBHelper.getRongIM_DBHelper().getSQLDatabase().beginTransaction();
        } else {
            EM_DBHelper.getEMDBHelper().getSQLDatabase().beginTransactionNonExclusive();
        }

        for (String detailid : deleteIds) {
            // The pattern needs backslash-escaped quotes around detail and its value and a comma
            // right after; with id 15, a nested detail of 15 followed by a comma matches, while
            // 150 does not, since the escaped closing quote must follow the id directly.
            String where = " " + "target_id = '" + sqlText(targetId) + "' and content like '%\"detail\\\":" +
                    "\\\"" + sqlText(detailid) + "\\\",%'";
            if (ActivityUtil.getCoverInstall()) {
                RongIM_DBHelper.getRongIM_DBHelper()
                               .delete("RCT_MESSAGE", where);
            } else {
                EM_DBHelper.getEMDBHelper().delete("RCT_MESSAGE", where);
            }

        }

        if (ActivityUtil.getCoverInstall()) {
            RongIM_DBHelper.getRongIM_DBHelper().getSQLDatabase().setTransactionSuccessful();
            RongIM_DBHelper.getRongIM_DBHelper().getSQLDatabase().endTransaction();
        } else {
            EM_DBHelper.getEMDBHelper().getSQLDatabase().setTransactionSuccessful();
            EM_DBHelper.getEMDBHelper().getSQLDatabase().endTransaction();
        }

    }


}
