/*
 * Runs as an Android background service that logs into an XMPP server through Smack. It keeps that
 * connection alive across network changes and turns incoming packets into local database rows,
 * broadcasts and status-bar notifications. onStartCommand does one of three things: reopens the
 * app from a notification tap, starts a login for a loginID extra, or closes the connection when
 * no ID is given. loginXmpp registers packetListener and connectionListener on the shared
 * connection from XmppConnection. After authentication it posts message 1 to mHandler, which sends
 * presence and the startup queries. packetListener hands chat bodies to HtmlRegexpUtils together
 * with mHandler and code 1001 or 1002, and it updates recent contacts and notifications through
 * filterHtml, filterAmap and showWeiXinNotification.
 */
package com.calvivik.pad.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.util.Xml;
import android.widget.Toast;

import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.R;
import com.calvivik.view.LoginActivity;
import com.calvivik.view.bean.ChatGroupBean;
import com.calvivik.view.bean.ShareFile;
import com.calvivik.view.common.FaceConversionUtil;
import com.calvivik.view.sqlite.EM_DBHelper;
import com.calvivik.view.sqlite.SQLTransaction;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.Constants;
import com.calvivik.view.util.StringUtil;
import com.calvivik.view.xmpp.AccountUsersIQ;
import com.calvivik.view.xmpp.AuthorityIQ;
import com.calvivik.view.xmpp.BDPushIQ;
import com.calvivik.view.xmpp.BaseIq;
import com.calvivik.view.xmpp.ClientKeyIQ;
import com.calvivik.view.xmpp.GroupInfoIQ;
import com.calvivik.view.xmpp.HtmlRegexpUtils;
import com.calvivik.view.xmpp.QueryAccountIQ;
import com.calvivik.view.xmpp.QueryAuthorityIQ;
import com.calvivik.view.xmpp.QueryClientKeyIQ;
import com.calvivik.view.xmpp.QueryGroupIQ;
import com.calvivik.view.xmpp.QueryLoginIDByIDIQ;
import com.calvivik.view.xmpp.QuerySharedFileIQ;
import com.calvivik.view.xmpp.RequestGroupIQ;
import com.calvivik.view.xmpp.ShareFileInfoIQ;
import com.calvivik.view.xmpp.UserInfoIQ;
import com.calvivik.view.xmpp.UsersOnlineIQ;
import com.calvivik.view.xmpp.XmppConnection;
import com.calvivik.view.xmpp.XmppGroups;

import java.io.IOException;
import java.io.StringReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang3.math.NumberUtils;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackAndroid;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.util.Base64Encoder;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MessageService extends Service{
	/**
	 * Set to true when a start intent carries a loginID and to false when one arrives without it.
	 * A notification tap reads it to choose between the work-center activity and LoginActivity.
	 */
	private boolean isLogin;
	/**
	 * Taken from EMobileApplication.mPref in onCreate. Android runs onCreate before any
	 * onStartCommand, so every later path sees it assigned.
	 */
	private SharedPreferences preferences;
	static {
		// Class.forName initializes ReconnectionManager, so its static setup runs once before any
		// connection is created here. A failure is only printed and the service still loads.
		try {
			Class.forName("org.jivesoftware.smack.ReconnectionManager");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Built on the thread that creates the service, so handleMessage runs there. The login thread,
	 * the connection listener and Smack's packet callbacks use it to move work onto that thread.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// msg.obj holds one map per message row, and each row is inserted into MessageRecord.
			// One broadcast then carries the whole list, keyed by the first row's contact_id. For
			// example, two rows from contact "alice" give two inserts and one broadcast with
			// loginid "alice". An empty list stores nothing and broadcasts nothing.
			case 1001:
				//单聊 
				ArrayList<Map<String, String>> list = (ArrayList<Map<String, String>>) msg.obj;
				for(int i=0;i<list.size();i++){
					SQLTransaction.getInstance().insert("MessageRecord", list.get(i));
				}
				if(list.size()>0){
				   Intent i=new Intent("com.calvivik.pad.WeChatActivity");
				   i.putExtra("loginid",list.get(0).get("contact_id"));
				   i.putExtra("data", list);
				   sendBroadcast(i);
				}
				break;
			// Same flow as 1001, but the broadcast goes to the group screen with the first row's
			// contact_id as groupId.
			case 1002:
				//群聊
				ArrayList<Map<String, String>> list2 = (ArrayList<Map<String, String>>) msg.obj;
				for(int i=0;i<list2.size();i++){
					SQLTransaction.getInstance().insert("MessageRecord", list2.get(i));
				}
				if(list2.size()>0){
					Intent i=new Intent("com.calvivik.pad.WeChatGroupActivity");
					i.putExtra("groupId",list2.get(0).get("contact_id"));
					i.putExtra("data", list2);
					sendBroadcast(i);
				}
				
				break;
				// Posted after a login authenticates and after every successful reconnection. The
				// group cache is cleared first, so the GroupInfoIQ reply (case 4 in
				// packetListener) rejoins each room instead of treating it as already joined.
				case 1:
					XmppGroups.getGroups().clear();
					XMPPConnection conn = XmppConnection.getConnection();
					QueryGroupIQ iq = new QueryGroupIQ();
					iq.setType(IQ.Type.GET);
					
					QueryAuthorityIQ queryAuthorityIQ=new QueryAuthorityIQ();
					queryAuthorityIQ.setType(IQ.Type.GET);
					
					QueryAccountIQ qurAccountIQ=new QueryAccountIQ();
					qurAccountIQ.setType(IQ.Type.GET);
					
					QueryClientKeyIQ queryClientKeyIQ=new QueryClientKeyIQ();
					queryClientKeyIQ.setType(IQ.Type.GET);
					
					// The push ids can be null if they were never stored. BDPushIQ is built and
					// sent with whatever these reads return.
					String userid = preferences.getString("BDUserId", null);
					String channelid = preferences.getString("BDChannelId", null);
					BDPushIQ bdPushIQ = new BDPushIQ(userid, channelid);
					Presence presence = new Presence(Presence.Type.available);
					presence.setPriority(50);
					
					// All six packets are built regardless, but they go out only if the connection
					// is up. Presence is sent first, so the server sees this resource as available
					// before the queries arrive. A failure partway stops the remaining sends and
					// is only printed.
					if(conn.isConnected()){
						try {
							conn.sendPacket(presence);
							conn.sendPacket(iq);
							conn.sendPacket(queryAuthorityIQ);
							conn.sendPacket(qurAccountIQ);
							conn.sendPacket(queryClientKeyIQ);
							conn.sendPacket(bdPushIQ);
						} catch (SmackException.NotConnectedException e) {
							e.printStackTrace();
						} catch (Exception e1) {
							e1.printStackTrace();
						}
					}
					break;
				// Posted by connectionClosedOnError when the error text contains "conflict". It
				// tells the main screen through a broadcast and shows a long toast.
				case 2 :
					sendBroadcast(new Intent("com.calvivik.pad.WeXinMainActivity.conflict"));
					Toast.makeText(MessageService.this, "微信已在其他设备登录", Toast.LENGTH_LONG).show();
					break;
			}
		}
	};

	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		preferences = EMobileApplication.mPref;
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(connectionReceiver, filter);
	}

	@Override
	public void onDestroy() {
		if (connectionReceiver != null) {
			unregisterReceiver(connectionReceiver);
		}
		super.onDestroy();
	}

	/**
	 * On each connectivity change it scans every network. At the first one in CONNECTED state, it
	 * reconnects on a new thread and returns, because connect blocks and Android forbids network
	 * work on the main thread. If no network is connected, the connection is dropped synchronously
	 * instead. When XmppConnection has no connection yet, nothing happens.
	 */
	BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final XMPPTCPConnection connection = XmppConnection.getConnection();
			if (connection != null) {
				ConnectivityManager connectivityManager = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				if (connectivityManager != null) {
					final NetworkInfo[] networkInfo = connectivityManager
							.getAllNetworkInfo();
					for (int i = 0; i < networkInfo.length; i++) {
						NetworkInfo ni = networkInfo[i];
						NetworkInfo.State state = ni.getState();
						if (NetworkInfo.State.CONNECTED == state) {
							new Thread(new Runnable() {
								@Override
								public void run() {
									try {
										if (!connection.isConnected()) {
											connection.connect();
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}).start();
							return;
						}
					}
				}
				try {
					connection.disconnect();
				} catch (SmackException.NotConnectedException e) {
					e.printStackTrace();
				}
			}
		};
	};
	
	
	/**
	 * A static switch shared by every instance; showWeiXinNotification posts nothing while it is
	 * false. It defaults to true.
	 */
	public static boolean isSendNotify = true;
	
	/**
	 * loginID is stored lowercased. It is used for the room nickname in case 4 and to skip this
	 * user's own group messages.
	 */
	private String loginID,password;
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// fromPush is set by the PendingIntent that showWeiXinNotification builds, so a
			// notification tap lands here.
			boolean fromPush = intent.getBooleanExtra("fromPush", false);
			if(fromPush){
				// Opens the work-center activity by component name, then broadcasts the chat
				// target. Type 0 adds the contact's loginid, type 1 adds the serialized room, and
				// type 2 sends only chatType.
				if (isLogin) {
					Intent intent0 = new Intent();
					intent0.setComponent(new ComponentName(getPackageName(),
							getPackageName() + ".WorkCenterPadActivity"));
					intent0.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
							| Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent0);
					Intent i = new Intent(ActivityUtil.CHAT_PUSHACTION);
					
					Bundle bundle=new Bundle();
					bundle.putInt("chatType", intent.getIntExtra("type", -1));
					switch (intent.getIntExtra("type", -1)) {
					case 0:
						bundle.putString("loginid", intent.getStringExtra("loginid"));
						break;
					case 1:
						bundle.putSerializable("room", intent.getSerializableExtra("room"));
						break;
					}
					i.putExtra("bundle", bundle);
					sendBroadcast(i);
				} else {
					// Reuses the tapped intent with all its extras and retargets it at
					// LoginActivity, so the chat target survives the login screen.
					intent.setClass(MessageService.this, LoginActivity.class);
					startActivity(intent);
				}
				return super.onStartCommand(intent, flags, startId);
			}
			final String idStr = intent.getStringExtra("loginID");
			// Presence of a loginID extra selects the login path. The ID is lowercased first, for
			// example "Alice" becomes "alice". If XmppConnection already reports that ID as logged
			// in, nothing else happens.
			if (idStr != null) {
				isLogin = true;
				loginID = org.apache.commons.lang3.StringUtils.lowerCase(intent.getStringExtra("loginID"));
				final boolean islogin = XmppConnection.isLogin(loginID);
				if (islogin) {
					return super.onStartCommand(intent, flags, startId);
				}
				
				password = intent.getStringExtra("password");
				preferences.edit().putString(Constants.contactItem.id, loginID).commit();
				// closeConnection runs on a background thread. onPostExecute then runs on the main
				// thread, so the old connection is closed before loginEmessage starts the new
				// login. Calling loginEmessage directly could race the close.
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						XmppConnection.closeConnection();
						return null;
					}
					@Override
					protected void onPostExecute(Void result) {
						loginEmessage(loginID, password);
						super.onPostExecute(result);
					}
				}.execute();
				
			
			}else{
				// A start intent without loginID acts as logout: isLogin is cleared and the
				// connection is closed on another thread.
				isLogin = false;
				Log.e("startcommond", "断开");
				XmppConnection.closeConnectionWithThread();
			}
			return super.onStartCommand(intent, flags, startId);
		}
		return START_STICKY;
	}

	/**
	 * synchronized covers only creating and starting the thread; the login itself runs
	 * unsynchronized on that new thread.
	 */
	private synchronized void loginEmessage(final String userID, final String userPassword) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				loginXmpp(userID, userPassword);
			}
		});
		thread.start();
	}

	/**
	 * Makes up to five attempts, sleeping 10 seconds after each failure. Setting i to 5 ends the
	 * loop once login returns. For example, two failures then a success gives i values 1, 2, then
	 * 5, about 20 seconds of waiting. An XMPPException also closes the connection before the
	 * retry; other exceptions do not.
	 */
	private void loginXmpp(String username, String password) {
		int i = 0;
		while(i<5){
			try {
				XMPPConnection conn = XmppConnection.getConnection();
				SmackAndroid.init(this.getApplicationContext());
				// Only packets of these types reach packetListener; every other packet is ignored
				// by this service.
				conn.addPacketListener(packetListener, new PacketFilter() {
					@Override
					public boolean accept(Packet packet) {
						return packet instanceof BaseIq||packet instanceof Presence || packet instanceof org.jivesoftware.smack.packet.Message||packet instanceof GroupInfoIQ
								||packet instanceof AuthorityIQ||packet instanceof ShareFileInfoIQ
								||packet instanceof ClientKeyIQ||packet instanceof AccountUsersIQ;
					}

				});
				conn.connect();
				// connectionListener is attached only after connect succeeds. It is not attached
				// when connect throws and the attempt goes to a catch block.
				if (conn.isConnected()) {
					conn.addConnectionListener(connectionListener);
				}
				// Logs in with the resource name "mobile". Message 1, which sends presence and the
				// queries, is posted only when the connection then reports it is authenticated.
				conn.login(username, password,"mobile");
				i = 5;
				if (conn.isAuthenticated()) {
					mHandler.sendEmptyMessage(1);
				}
			} catch (XMPPException e) {
				i++;
				e.printStackTrace();
				Log.e("xmpplogin", String.valueOf(e.getMessage()));
				XmppConnection.closeConnectionWithThread();
				try {
					Thread.sleep(10*1000);
				} catch (InterruptedException ie) {
					ie.printStackTrace();
				}
			} catch (Exception e) {
				i++;
				try {
					Thread.sleep(10*1000);
				} catch (InterruptedException ie) {
					ie.printStackTrace();
				}
				e.printStackTrace();
			}
			Log.e("times", i+"");
		}
	}

	/**
	 * Reacts to connection events. Only a successful reconnect, a conflict error and a normal
	 * close change state; the other callbacks only log.
	 */
	private final ConnectionListener connectionListener = new ConnectionListener() {

		@Override
		public void reconnectionSuccessful() {
			Log.e("xmpp", "来自连接监听,conn重连成功");
			// Reconnection restores the socket but not the presence and queries, so message 1 is
			// posted to send them again.
			mHandler.sendEmptyMessage(1);
		}
		
		@Override
		public void reconnectionFailed(Exception e) {
			Log.e("xmpp", "来自连接监听,conn失败："+e.getMessage());
			
		}
		
		@Override
		public void reconnectingIn(int arg0) {
			Log.e("xmpp", "来自连接监听,conn重连中..."+arg0);
		}
		
		@Override
		public void connectionClosedOnError(Exception e) {
			Log.e("xmpp", "非正常关闭异常:" + e.getMessage());
			// Only an error text containing "conflict" triggers the conflict message and a close.
			// A timeout is only logged, and a null message does nothing beyond the first log line.
			if (e.getMessage() != null && e.getMessage().contains("conflict")) {
				mHandler.sendEmptyMessage(2);
				XmppConnection.closeConnectionWithThread();
			}else if(e.getMessage() != null && e.getMessage().contains("Connection timed out")){
				Log.e("xmpp", " 连接超时:" + e.getMessage());
			}
		}
		
		@Override
		public void connectionClosed() {
			Log.e("xmpp", "来自连接监听,conn正常关闭");
			// Removes both listeners from the connection after a normal close; loginXmpp adds them
			// again on the next login.
			XmppConnection.getConnection().removePacketListener(packetListener);
			XmppConnection.getConnection().removeConnectionListener(this);
		}

		@Override
		public void authenticated(XMPPConnection arg0) {
			Log.e("xmpp", "authenticated");
		}

		@Override
		public void connected(XMPPConnection arg0) {
			Log.e("xmpp", "connected");
		}
	};

	/**
	 * Dispatches by packet class in a fixed order: Presence, BaseIq, Message, AuthorityIQ,
	 * ShareFileInfoIQ, ClientKeyIQ, AccountUsersIQ. A packet matching an earlier branch never
	 * reaches a later one.
	 */
	private final PacketListener packetListener = new PacketListener() {

		@Override
		public void processPacket(Packet packet) {

			if (packet instanceof Presence) {
				Presence presence = (Presence) packet;
				//不是来自自己的（to和from必须不相同才是有效组）
				if (presence
						.getType() != Presence.Type.error
						&& !StringUtils.parseName(
								presence.getFrom()).equals(
								StringUtils
										.parseName(presence
												.getTo()))) {
					//来自群聊
					if (presence.getFrom().contains(
							"conference.")) {
						String groupID = StringUtils
								.parseName(presence
										.getFrom());
						//已不在该群，清理本地数据
						if (presence.getType() == Presence.Type.unavailable) {
							SQLTransaction.getInstance().updateGroupIsShow("0", groupID);
							SQLTransaction.getInstance().deleteRecentByGroupID(groupID);
							XmppGroups.getGroups().removeMuChat(groupID);
							Intent intent = new Intent(
									"com.calvivik.pad.WeXinMainActivity");
							intent.putExtra("packType",
									4);
							sendBroadcast(intent);
							Intent intent2 = new Intent("com.calvivik.pad.WeChatGroupActivity.finish");
							intent2.putExtra("groupId", groupID);
							sendBroadcast(intent2);
						}else{
							//presence extensions if is null  send message for query group detail
							Collection<PacketExtension> coll=presence.getExtensions();
						    // An available room presence with no extensions prompts a fresh group
						    // query. Its reply is handled by case 4 below.
						    if(coll==null||coll.size()==0){
						    	  
						    	QueryGroupIQ iq = new QueryGroupIQ();
								iq.setType(IQ.Type.GET);
								try {
									XmppConnection.getConnection().sendPacket(iq);
								} catch (SmackException.NotConnectedException e1) {
									e1.printStackTrace();
								}
						    }
							 
						}
						
					}
				}
			}else
			if (packet instanceof BaseIq) {
				BaseIq response = (BaseIq) packet;
				// Selects by getIqType; only types 0, 1 and 4 are handled and any other value is
				// ignored.
				switch(response.getIqType()){
				case 0:
					UsersOnlineIQ usersOnlineIQ = (UsersOnlineIQ) response;
					// The online-user list is broadcast only when it is non-empty.
					if(usersOnlineIQ.getOnlineUserIDs().size() > 0){
						Intent intent = new Intent("com.calvivik.pad.WeXinMainActivity");
						intent.putExtra("packType", response.getIqType());
						intent.putExtra("userIDs", usersOnlineIQ.getOnlineUserIDs());
						sendBroadcast(intent);
					}
					break;
				case 1:
					UserInfoIQ userInfoIQ = (UserInfoIQ) response;
					HashMap<String, String> userMap = userInfoIQ.getUserProperties();
					Intent userInfo = new Intent("com.calvivik.pad.WeXinMainActivity");
					userInfo.putExtra("packType", response.getIqType());
					userInfo.putExtra("userInfo", userMap);
					sendBroadcast(userInfo);
					// Stores a preference whose key is the user's id and whose value is their
					// loginid. For example, id "123" maps to "alice", so other code can turn an id
					// into a login name.
					preferences.edit().putString(userMap.get("id"),userMap.get("loginid")).commit();
					break;
					
				case 4:
					// Every group is first marked hidden (a null id means all rows). Each group in
					// the reply then has its ChatGroup and ChatGroupPerson rows deleted and
					// reinserted with is_show "1". As a result, groups missing from the reply stay
					// hidden.
					GroupInfoIQ groupInfoIQ = (GroupInfoIQ) response;
					SQLTransaction.getInstance().updateGroupIsShow("0", null);
					// The deletes and inserts for all groups run inside one database transaction,
					// committed after the loop.
					EM_DBHelper.getEMDBHelper().getSQLDatabase().beginTransactionNonExclusive();
					for (ChatGroupBean chatGroupBean : groupInfoIQ
							.getGroupList()) {
						String groupWhere = "_id ="
								+ DatabaseUtils.sqlEscapeString(chatGroupBean
										.getGroupId())
								+ " ";
						EM_DBHelper.getEMDBHelper().delete("ChatGroup",
								groupWhere);
						
						String groupPersonWhere = "group_id ="
								+ DatabaseUtils.sqlEscapeString(chatGroupBean
								.getGroupId())
								+ " ";
						EM_DBHelper.getEMDBHelper().delete("ChatGroupPerson",
								groupPersonWhere);
						Map<String, String> groupFields = new HashMap<String, String>();
						groupFields.put("_id", chatGroupBean
								.getGroupId());
						groupFields.put("group_name", chatGroupBean
								.getGroupName());
						groupFields.put("join_time", chatGroupBean
								.getJointime());
						groupFields.put("subject", chatGroupBean
								.getSubject());
						groupFields.put("group_type", chatGroupBean
								.getType());
						groupFields.put("is_show","1");
						EM_DBHelper.getEMDBHelper().insert(
								"ChatGroup", groupFields);
						// Writes one ChatGroupPerson row for each user id in the group's user
						// list.
						for (int i = 0; i < chatGroupBean
								.getUsers().size(); i++) {

							Map<String, String> personFields = new HashMap<String, String>();
							personFields.put("person_id",
									chatGroupBean
											.getUsers()
											.get(i));
							personFields.put("group_id",
									chatGroupBean
											.getGroupId());
							EM_DBHelper.getEMDBHelper()
									.insert("ChatGroupPerson",
											personFields);
						}
						Intent intent8 = new Intent(
								"com.calvivik.pad.RoomMembersActivity");
						sendBroadcast(intent8);
						// Joins only rooms missing from the XmppGroups cache. The nickname is
						// loginID plus "||mobile", and the groupchat branch strips that suffix
						// back off.
						if(XmppGroups.getGroups()
								.getMuChatByID(chatGroupBean
										.getGroupId())==null){
							MultiUserChat muc = new MultiUserChat(
									XmppConnection.getConnection(),
									chatGroupBean.getGroupId()
											+ "@conference." +XmppConnection.SERVER_DOMAIN);
							DiscussionHistory history = new DiscussionHistory();
							// join_time is read as epoch milliseconds. NumberUtils.toLong returns
							// 0 for null or non-numeric text, so a join_time like "abc" asks for
							// history since the epoch.
							Date timeDate = new Date(NumberUtils.toLong(chatGroupBean.getJointime(), 0l));
							history.setSince(timeDate);
							try {
								// Waits up to 5000 ms for the room to answer. The room is cached
								// only if the join succeeds; on failure it is only logged, and it
								// will be retried on the next group query.
								muc.join(
										loginID+"||mobile",
										null, history, 5000);
								
								XmppGroups.getGroups().putMuChat(
										chatGroupBean.getGroupId(),
										muc);
							} catch (XMPPException e) {
								Log.e("room",
										e.getMessage());
								e.printStackTrace();
							} catch (SmackException.NoResponseException e) {
								e.printStackTrace();
							} catch (SmackException.NotConnectedException e) {
								e.printStackTrace();
							}
						}else{
							// Re-marks an already-joined group as shown. The row inserted above
							// already has is_show "1".
							SQLTransaction.getInstance().updateGroupIsShow("1",chatGroupBean.getGroupId());
						}

						

					}
					EM_DBHelper.getEMDBHelper().getSQLDatabase().setTransactionSuccessful();
					EM_DBHelper.getEMDBHelper().getSQLDatabase().endTransaction();
					Intent intent3 = new Intent(
							"com.calvivik.pad.WeXinMainActivity");
					intent3.putExtra("packType",
							4);
					sendBroadcast(intent3);
					break;
				}
			}else
			if (packet instanceof org.jivesoftware.smack.packet.Message) {
				org.jivesoftware.smack.packet.Message message = (org.jivesoftware.smack.packet.Message) packet;
				if (message.getType() == org.jivesoftware.smack.packet.Message.Type.normal
						|| message.getType() == org.jivesoftware.smack.packet.Message.Type.chat) {
					String fromId = StringUtils.parseName(message.getFrom());
					String toId = StringUtils.parseName(message.getTo());
					String messageString = message.getBody();
					if (messageString == null || messageString.indexOf("|[|(time)|]|") < 0) {
						return;
					}
					String content = messageString.substring(0,
							messageString.indexOf("|[|(time)|]|"));
					String time = messageString.substring(messageString
							.indexOf("|[|(time)|]|") + "|[|(time)|]|".length());
					String decoderContent = Base64Encoder.getInstance().decode(content);
					// Image and voice payloads go only to StringUtil.XmlParser. This branch does
					// no recent-contact update, notification or broadcast for them.
					if (decoderContent.startsWith("<img")
							|| decoderContent.startsWith("<voice")) {
						StringUtil.XmlParser(decoderContent);
					} else if (decoderContent.startsWith("<TextFlow")) {
						// HtmlRegexpUtils gets mHandler and 1001, so the rows it builds are stored
						// and broadcast on the handler thread. filterHtml then updates the
						// recent-contact list with type "0" for the sender.
						HtmlRegexpUtils.filterHtml(decoderContent, fromId,
								time, mHandler, 1001,toId,toId);
						filterHtml(decoderContent, fromId, "0", null,
								time,toId);
						Intent intent = new Intent(
								"com.calvivik.pad.WeXinMainActivity");
						intent.putExtra("packType",
								3);
						sendBroadcast(intent);
					} else if (decoderContent.startsWith("<notice")) {
						// Notices are recorded under the fixed contact id "notice" with type "2".
						// The sender's display name is looked up and stored with the entry.
						HtmlRegexpUtils.filterHtml(decoderContent,
								"notice", time, mHandler, 1001,fromId,toId);
						String name=SQLTransaction.getInstance().queryNameByLoginID(fromId);
						filterHtml(decoderContent, "notice",
								"2", name, time,toId);
						Intent intent = new Intent(
								"com.calvivik.pad.WeXinMainActivity");
						intent.putExtra("packType",
								3);
						sendBroadcast(intent);
						
					} else if (decoderContent.startsWith("<Map")) {
						HtmlRegexpUtils.parserAmapPosition(decoderContent, fromId, time, mHandler, 1001,toId,toId);
						filterAmap(decoderContent, fromId, "0",
								null, time,toId);
						
						Intent intent = new Intent(
								"com.calvivik.pad.WeXinMainActivity");
						intent.putExtra("packType",
								3);
						sendBroadcast(intent);
					} 

				}else if(message.getType()==org.jivesoftware.smack.packet.Message.Type.groupchat){
					
					String groupId=StringUtils.parseName(message.getFrom());
					String resourceId=StringUtils.parseResource(message.getFrom());
					String toId=StringUtils.parseName(message.getTo());
					resourceId = resourceId.replace("||mobile", "");
					String subject = message.getSubject();
					String decoderContent=org.apache.commons.lang3.StringUtils.defaultString(message.getBody(), "");
					//群主题被修改
					if(subject != null&& subject.trim().length() > 0){
						SQLTransaction
						.getInstance()
						.updateSubjectByGroupID(
								subject,
								groupId);
						Intent intent = new Intent(
								"com.calvivik.pad.WeXinMainActivity");
						intent.putExtra("packType",
								4);
						sendBroadcast(intent);
						Intent intent4 = new Intent(
								"com.calvivik.pad.subjectChange");
						intent4.putExtra("roomID", groupId);
						intent4.putExtra("subject", subject);
						sendBroadcast(intent4);
					}else if(decoderContent.startsWith("<fileupdate")){
						// A "<fileupdate" body triggers a shared-file query for the room. Its
						// reply is handled by the ShareFileInfoIQ branch.
						QuerySharedFileIQ querySharedFileIQ=new QuerySharedFileIQ(groupId);
						try {
							XmppConnection.getConnection().sendPacket(querySharedFileIQ);
						} catch (SmackException.NotConnectedException e) {
							e.printStackTrace();
						}
					}
					
					//防自循环
					else if(!resourceId.equals(toId)){
						//不存在该群
						if(XmppGroups.getGroups().getMuChatByID(groupId)==null){
							return;
						}else if(resourceId == null
								|| resourceId.trim().length() == 0){
							return;//没发送人
						}else if(resourceId.trim().equals(loginID)||resourceId.trim().equals(loginID+"||mobile")){
							return;//自发送
						}else if(decoderContent.startsWith("<img")
								|| decoderContent
										.startsWith("<voice")){
							StringUtil.XmlParser(decoderContent);
						}else if(decoderContent
									.startsWith("<TextFlow")){
								// Replayed history carries a delay stamp, so its original time is
								// used; live messages use the current time. The same instant is
								// formatted twice: in local time for storage, and as a UTC ISO
								// form for RequestGroupIQ. In UTC+8, for example, a stamp of 08:00
								// UTC gives "…16:00:00" and "…T08:00:00Z".
								Date date;
								DelayInformation inf = (DelayInformation) message
										.getExtension("x","jabber:x:delay");
								if (inf != null) {
									date = inf.getStamp();
								} else {
									date=new Date();
								}
								
								DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.getDefault());
								DateFormat df2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'",Locale.getDefault());
								String time = df.format(date);
								df2.setTimeZone(TimeZone.getTimeZone("UTC"));
								String time1 = df2.format(date);
								// The display name falls back to the raw sender id when no person
								// row matches.
								Map<String, String> map=SQLTransaction.getInstance().queryPersonByLoginID(resourceId);
								String name = resourceId;
								if(map!=null){
									name=map.get("Name");
								}
								HtmlRegexpUtils.filterHtml(decoderContent, groupId, time, mHandler, 1002,resourceId,toId);
								filterHtml(decoderContent,
										groupId,
										"1", name, time,toId);
								Intent intent = new Intent(
										"com.calvivik.pad.WeXinMainActivity");
								intent.putExtra("packType",
										3);
								sendBroadcast(intent);
                                 //获取群离线消息
								RequestGroupIQ rgIQ = new RequestGroupIQ(
										time1, groupId);
								XMPPConnection conn = XmppConnection
										.getConnection();
								if (conn.isConnected()) {
									try {
										conn.sendPacket(rgIQ);
									} catch (SmackException.NotConnectedException e) {
										e.printStackTrace();
									}
								}
							}else if(decoderContent.startsWith("<Map")){
								// Handles a location payload the same way as the text branch. It
								// uses parserAmapPosition and filterAmap instead of the HTML
								// parsers.
								Date date;
								DelayInformation inf = (DelayInformation) message
										.getExtension("x","jabber:x:delay");
								if (inf != null) {
									date=inf.getStamp();
								}else{
									date=new Date();
								}
								
								DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.getDefault());
								DateFormat df2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'",Locale.getDefault());
								String time = df.format(date);
								df2.setTimeZone(TimeZone.getTimeZone("UTC"));
								String time1 = df2.format(date);
								Map<String, String> map=SQLTransaction.getInstance().queryPersonByLoginID(resourceId);
								String name = resourceId;
								if(map!=null){
									name=map.get("Name");
								}
								HtmlRegexpUtils.parserAmapPosition(decoderContent, groupId, time, mHandler, 1002,resourceId,toId);
								filterAmap(decoderContent,
										groupId,
										"1", name, time,toId);
								
								Intent intent = new Intent(
										"com.calvivik.pad.WeXinMainActivity");
								intent.putExtra("packType",
										3);
								sendBroadcast(intent);
								
								RequestGroupIQ rgIQ = new RequestGroupIQ(
										time1, groupId);
								XMPPConnection conn = XmppConnection
										.getConnection();
								if (conn.isConnected()) {
									try {
										conn.sendPacket(rgIQ);
									} catch (SmackException.NotConnectedException e) {
										e.printStackTrace();
									}
								}
						}
						
					
					} 
				}
			} else if (packet instanceof AuthorityIQ) {
				AuthorityIQ authorityIQ = (AuthorityIQ) packet;
				// Saves the server's authority flag under "cast_authority".
				preferences.edit().putBoolean("cast_authority", authorityIQ.isAuthoritiy()).commit();
			}else if (packet instanceof ShareFileInfoIQ) {
				// Replaces the room's GroupShareFile rows: all old rows are deleted, then one row
				// is inserted per file. An empty list simply clears them. The broadcast carries
				// the file count and the room id.
				ShareFileInfoIQ shareFileInfoIQ = (ShareFileInfoIQ) packet;
				ArrayList<ShareFile> shareFiles = shareFileInfoIQ.getShareArrayList();
				String groupID = shareFileInfoIQ.getGroupID();
				String groupWhere = "group_id ="
						+ DatabaseUtils.sqlEscapeString(groupID) + " ";
				EM_DBHelper.getEMDBHelper().delete(
						"GroupShareFile", groupWhere);
				for(ShareFile file : shareFiles){
					final Map<String, String> map = new HashMap<String, String>();
					map.put("group_id",groupID);
					map.put("create_time",file.getCreateTime());
					map.put("file_id",file.getFileID());
					map.put("file_name",file.getFileName());
					map.put("file_size",file.getFileSize());
					map.put("file_uploader_name",file.getFileUpLoaderName());
					map.put("login_id",file.getLoginID());
					EM_DBHelper.getEMDBHelper().insert(
							"GroupShareFile", map);
				}
				Intent intent = new Intent(
						"com.calvivik.pad.shareFileInfo");
				intent.putExtra("size", shareFiles.size());
				intent.putExtra("roomID",groupID
						);
				sendBroadcast(intent);
			
			}else if(packet instanceof ClientKeyIQ){
				ClientKeyIQ clientKeyIQ = (ClientKeyIQ) packet;
				// Saves the key from the server under "subPassWord".
				preferences.edit().putString("subPassWord", clientKeyIQ.getClientKey()).commit();
			}else if(packet instanceof AccountUsersIQ){

				AccountUsersIQ accountUsersIQ = (AccountUsersIQ) packet;
				// Sends one QueryLoginIDByIDIQ per listed id. A send failure is printed and the
				// loop moves on to the next id.
				Iterator<String> iterator = accountUsersIQ.getOnlineUserIDs().iterator();
				while(iterator.hasNext()){
					String id = iterator.next();
					QueryLoginIDByIDIQ queryLoginIDByIDIQ = new QueryLoginIDByIDIQ(id);
					queryLoginIDByIDIQ.setType(IQ.Type.GET);
					try {
						XmppConnection.getConnection().sendPacket(queryLoginIDByIDIQ);
					} catch (SmackException.NotConnectedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	};
	/**
	 * Reads pull-parser events until the closing TextFlow tag. Each img tag, voice tag and
	 * non-blank span writes one recent-contact update and one notification, so a flow with two
	 * spans and an image produces three of each. Span text goes through FaceConversionUtil. The
	 * boolean passed on is whether contactLoginId equals the chat id the application reports as
	 * currently open.
	 */
	private void filterHtml(String decodeXmlString, String contactLoginId, String type,
			String contactName, String time,String toId) {
		String chatWithId = EMobileApplication.mApplication
				.getChatToLoginId();
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(new StringReader(decodeXmlString));
			boolean lastFlag = false;
			while (!lastFlag) {
				int eventType = parser.next();
				if (eventType == XmlPullParser.START_TAG) {
					if (parser.getName().equals("img")) {
						SQLTransaction.getInstance()
								.inserOrUpdateRecentContact(
										contactLoginId,
										type,
										"[图片]",
										contactLoginId
												.equals(chatWithId) ? true
												: false,contactName,time,toId);
						showWeiXinNotification("[图片]", contactLoginId, type);

					} else if (parser.getName().equals("span")) {
						String value = parser.nextText();
						if (value != null && value.trim().length() > 0) {
							StringBuffer content = FaceConversionUtil
									.getInstace().getExpressionToString(value);
							SQLTransaction.getInstance()
									.inserOrUpdateRecentContact(
											contactLoginId,
											type,
											content.toString(),
											contactLoginId
													.equals(chatWithId)? true
													: false,contactName,time,toId);
							showWeiXinNotification(content.toString(),
									contactLoginId, type);
						}
					} else if (parser.getName().equals("voice")) {
						SQLTransaction.getInstance()
								.inserOrUpdateRecentContact(
										contactLoginId,
										type,
										"[语音]",
										contactLoginId
												.equals(chatWithId) ? true
												: false,contactName,time,toId);
						showWeiXinNotification("[语音]", contactLoginId, type);
					}
				} else {
					if (eventType == XmlPullParser.END_TAG
							&& parser.getName().equals("TextFlow")) {
						lastFlag = true;
					}
				}
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes a single recent-contact update with a fixed location label and raises one
	 * notification. This happens when the closing Map tag is reached, whatever address or latLon
	 * children came before it.
	 */
	private void filterAmap(String decodeXmlString,String contactLoginId,String type,String contactName,String time,String toId){
		String chatWithId = EMobileApplication.mApplication.getChatToLoginId();
		Map<String, String> aMap = new HashMap<String, String>();
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(new StringReader(decodeXmlString));
			boolean isEnd = false;
			while(!isEnd){
				int eventType = parser.next();
				if(eventType == XmlPullParser.START_TAG){
					if(parser.getName().equals("address")){
						String address = parser.nextText();
						aMap.put("content", address);
					}else if(parser.getName().equals("latLon")){
						String latLon = parser.nextText();
						aMap.put("content_big_img", latLon);
					}
				}else{
					if(eventType == XmlPullParser.END_TAG && parser.getName().equals("Map")){
						isEnd = true;
						SQLTransaction.getInstance()
						.inserOrUpdateRecentContact(
								contactLoginId,
								type,
								"[位置]",
								contactLoginId
										.equals(chatWithId) ? true : false,contactName,time,toId);
					    showWeiXinNotification("[位置]",
								contactLoginId, type);
					}
				}
				
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Posts nothing unless the global isSendNotify switch, the per-contact "notice"+id preference
	 * and "noticeAll" all allow it; both preferences default to true. Type "0" looks up a person,
	 * "1" needs a stored group or is dropped, and "2" is a broadcast. The tap intent targets this
	 * service with fromPush set, so onStartCommand decides where to go.
	 */
	private void showWeiXinNotification(String decodeXmlString,
			String contactLoginId, String type) {
		if (isSendNotify&&preferences.getBoolean("notice"+contactLoginId,true)&&preferences.getBoolean("noticeAll",true)) {
			NotificationManager m_NotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			Notification notification = new Notification();
			notification.icon = R.drawable.icon;
			// API level 17 and above gets the notify drawable; older versions keep the app icon.
			if(Build.VERSION.SDK_INT>=17){
				notification.icon = R.drawable.notify;
			}
			Intent intent = new Intent();

			if ("0".equals(type)) {
				Map<String, String> map = SQLTransaction.getInstance()
						.queryPersonByLoginID(contactLoginId);
				intent.putExtra("loginid", contactLoginId);
				intent.putExtra("type", 0);
				notification.tickerText = (map != null ? map.get("Name") : contactLoginId) + "来了1条消息";
				
			} else if ("1".equals(type)) {
				Map<String, String> map = SQLTransaction.getInstance()
						.queryGroupByGroupID(contactLoginId);
				if (map == null) {
					return;
				}
				intent.putExtra("type", 1);
				ChatGroupBean chatGroupBean=new ChatGroupBean();
				chatGroupBean.setGroupId(map.get("_id"));
				chatGroupBean.setGroupName(map.get("group_name"));
				chatGroupBean.setSubject(map.get("subject"));
				chatGroupBean.setJointime(map.get("join_time"));
				chatGroupBean.setType(map.get("group_type"));
				intent.putExtra("room", chatGroupBean);
				notification.tickerText = map.get("subject")
						+ "来了1条消息";
				
			}else if("2".equals(type)){
				notification.tickerText = "来了1条广播";
				intent.putExtra("type", 2);
			}
			intent.putExtra("fromPush", true);
			intent.setClass(MessageService.this, MessageService.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			notification.defaults = Notification.DEFAULT_ALL;
			notification.flags = notification.flags
					| Notification.FLAG_AUTO_CANCEL;
			notification.flags = notification.flags
					| Notification.FLAG_SHOW_LIGHTS;
			notification.audioStreamType = -1;
			// The current time in milliseconds, cast to int, serves as both the PendingIntent
			// request code and the notification id. Successive notifications therefore get
			// different ids and stay side by side instead of replacing one another.
			final int flagId = (int) System.currentTimeMillis();
			PendingIntent contentIntent = PendingIntent
					.getService(MessageService.this,
							flagId, intent,
							PendingIntent.FLAG_UPDATE_CURRENT);
			notification.setLatestEventInfo(this, "新消息",
					decodeXmlString, contentIntent);
			m_NotificationManager.notify(flagId,
					notification);
			
		}
	}
	
}
