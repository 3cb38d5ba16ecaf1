// Stand-in for the RongCloud IM SDK client (io.rong.imlib.RongIMClient). Instead of RongCloud's servers it talks to the
// small relay in the company server (<server root>/rong/connect|send|pull|read|discussion|user, see stubs/server), keeps
// each user's messages, conversations and unread counts in memory, apart (as the device keeps them per user), and
// decodes contents through the registered MessageContent classes (@MessageTag). Every change is posted on RongContext's
// event bus so the lists and RongIM's listeners follow.
// With the company's own chat server (the program's config isOpenfireModule), the kit hands on to the program as the
// kit it was built with does: MessageService connects over XMPP and stores what comes in, MessageDatabaseManager
// answers conversations, messages, unread counts and discussions from EM_DBHelper, and XmppClient sends.
package io.rong.imlib;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.calvivik.pad.EMobileApplication;
import com.calvivik.view.push.MessageService;
import com.calvivik.view.push.xmpp.OnMessageSendStatueCallBack;
import com.calvivik.view.push.xmpp.XmppClient;
import com.calvivik.view.push.xmpp.XmppConnection;
import com.calvivik.view.sqlite.MessageDatabaseManager;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.Constants;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.rong.imkit.RongContext;
import io.rong.imkit.userInfoCache.RongUserInfoManager;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Discussion;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;
import io.rong.message.DiscussionNotificationMessage;
import io.rong.message.ImageMessage;
import io.rong.message.InformationNotificationMessage;
import io.rong.message.LocationMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

public class RongIMClient {

	public enum ErrorCode {
		/**
		 * Three codes only, where the SDK's ErrorCode has many more. Every failure here is
		 * reported as one of these three.
		 */
		UNKNOWN(-1), RC_CONN_SERVER_UNAVAILABLE(31009), BIZ_ERROR_DATABASE_ERROR(33002);

		private int code;

		ErrorCode(int code) {
			this.code = code;
		}

		public int getValue() {
			return code;
		}
	}

	public interface ConnectionStatusListener {
		enum ConnectionStatus {
			NETWORK_UNAVAILABLE, CONNECTED, CONNECTING, DISCONNECTED, KICKED_OFFLINE_BY_OTHER_CLIENT, TOKEN_INCORRECT
		}

		void onStatusChange(ConnectionStatus status);
	}

	public static abstract class ResultCallback<T> {
		public abstract void onSuccess(T t);

		public abstract void onError(ErrorCode errorCode);
	}

	public static abstract class OperationCallback {
		public abstract void onSuccess();

		public abstract void onError(ErrorCode errorCode);
	}

	public static abstract class ConnectCallback extends ResultCallback<String> {
		public abstract void onTokenIncorrect();
	}

	public static abstract class CreateDiscussionCallback extends ResultCallback<String> {
	}

	public static abstract class SendMessageCallback {
		public abstract void onSuccess(Integer messageId);

		public abstract void onError(Integer messageId, ErrorCode errorCode);
	}

	/** Told of a picture message once it is stored, with the listener its uploader reports to. */
	public static abstract class SendImageMessageWithUploadListenerCallback {
		public abstract void onAttached(Message message, UploadImageStatusListener listener);

		public abstract void onSuccess(Message message);

		public abstract void onError(Message message, ErrorCode errorCode);
	}

	/** Handed to whoever uploads a picture: progress shows on the message, success sends it with the remote uri. */
	public static class UploadImageStatusListener {
		private Message message;
		private IRongCallback.ISendMessageCallback callback;

		public UploadImageStatusListener(Message message, IRongCallback.ISendMessageCallback callback) {
			this.message = message;
			this.callback = callback;
		}

		public void update(int progress) {
			getInstance().progress.put(message.getMessageId(), progress);
			getInstance().changed(message);
		}

		public void success(Uri remoteUri) {
			getInstance().progress.remove(message.getMessageId());
			((ImageMessage) message.getContent()).setRemoteUri(remoteUri);
			getInstance().send(message, callback, null, null);
		}

		public void error() {
			getInstance().progress.remove(message.getMessageId());
			if (openfire())
				MessageDatabaseManager.getInstance().setMessageSentStatus(message.getMessageId(), Message.SentStatus.FAILED.getValue());
			getInstance().sent(message, ErrorCode.UNKNOWN, callback, null, null);
		}
	}

	private static final RongIMClient sInstance = new RongIMClient();
	private static final Map<String, Class<? extends MessageContent>> messageTypes = new HashMap<String, Class<? extends MessageContent>>();

	static {
		for (Class<? extends MessageContent> type : Arrays.asList(TextMessage.class, ImageMessage.class, VoiceMessage.class,
				LocationMessage.class, InformationNotificationMessage.class, DiscussionNotificationMessage.class)) {
			registerMessageType(type);
		}
	}

	/** Sets the status without posting it: the caller (the app's push service) posts it itself. */
	public final ConnectionStatusListener mStatusListener = new ConnectionStatusListener() {
		@Override
		public void onStatusChange(ConnectionStatus status) {
			RongIMClient.this.status = status;
		}
	};

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/** the connected user's store; each user's is kept apart, as the device keeps them per user */
	private Store store = new Store();
	private final Map<String, Store> stores = new HashMap<String, Store>();
	/** the application (the device's data) the stores are kept for */
	private EMobileApplication storesFor;
	private final Map<Integer, Integer> progress = new HashMap<Integer, Integer>();
	private final Map<String, Discussion> discussions = new HashMap<String, Discussion>();
	private ConnectionStatusListener.ConnectionStatus status = ConnectionStatusListener.ConnectionStatus.DISCONNECTED;
	private String token;
	private String userId;
	private int lastMessageId;
	/** the connects under way (the program and a screen may connect at once) */
	private final List<Thread> connectors = new ArrayList<Thread>();
	private volatile Thread puller;

	/** One user's messages, conversations, their messages' relay ids and the last relay message seen. */
	private static class Store {
		/**
		 * All of a store lives only in memory, so messages, conversations and unread counts are
		 * lost with the process. The SDK keeps them in a local database.
		 */
		final List<Message> messages = new ArrayList<Message>();
		final Map<String, Conversation> conversations = new LinkedHashMap<String, Conversation>();
		final Map<Integer, Long> remoteIds = new HashMap<Integer, Long>();
		long since;
	}

	public static RongIMClient getInstance() {
		return sInstance;
	}

	public static void registerMessageType(Class<? extends MessageContent> type) {
		MessageTag tag = type.getAnnotation(MessageTag.class);
		if (tag != null)
			messageTypes.put(tag.value(), type);
	}

	private static int flagOf(MessageContent content) {
		MessageTag tag = content.getClass().getAnnotation(MessageTag.class);
		return tag == null ? MessageTag.ISCOUNTED : tag.flag();
	}

	public static String getObjectName(MessageContent content) {
		MessageTag tag = content == null ? null : content.getClass().getAnnotation(MessageTag.class);
		return tag == null ? null : tag.value();
	}

	/** The content of a registered object name, built by its byte[] constructor; null when unknown. */
	public static MessageContent decode(String objectName, byte[] data) {
		Class<? extends MessageContent> type = messageTypes.get(objectName);
		if (type == null)
			return null;
		try {
			return type.getConstructor(byte[].class).newInstance(data);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	// ---------------------------------------------------------------- connection

	public static void connect(final String token, final ConnectCallback callback) {
		if (openfire())
			sInstance.connectOpenfire(token, callback);
		else
			sInstance.doConnect(token, callback);
	}

	/** The program's config names its own chat server: MessageService and MessageDatabaseManager stand behind the kit. */
	private static boolean openfire() {
		return Constants.config != null && Constants.config.isOpenfireModule;
	}

	/** Logs in to XMPP as "<id>|<ryudid>" with the token; what comes in reaches the lists and the screens. */
	private void connectOpenfire(final String token, final ConnectCallback callback) {
		this.token = token;
		setStatus(ConnectionStatusListener.ConnectionStatus.CONNECTING);
		MessageService.getInstance().setConnectCallBack(new ActivityUtil.ConnectCallBack() {
			@Override
			public void onSuccess(final String id) {
				userId = id;
				new Thread(new Runnable() {
					@Override
					public void run() {
						knowUser(id);
					}
				}).start();
				setStatus(ConnectionStatusListener.ConnectionStatus.CONNECTED);
				if (callback != null)
					callback.onSuccess(id);
			}
		});
		MessageService.getInstance().setOnReciveMessageListener(new MessageDatabaseManager.OnReceiveMessageListener() {
			@Override
			public boolean onReceived(Message message, int left) {
				knowUser(message.getSenderUserId());
				changed(message);
				return true;
			}
		});
		MessageService.getInstance().start(Constants.contactItem.id + "|" + EMobileApplication.mPref.getString("ryudid", ""), token);
	}

	private void doConnect(final String token, final ConnectCallback callback) {
		setStatus(ConnectionStatusListener.ConnectionStatus.CONNECTING);
		Thread connector = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject result = request("connect", "token", token);
					if (!result.has("userId")) {
						setStatus(ConnectionStatusListener.ConnectionStatus.TOKEN_INCORRECT);
						if (callback != null)
							mainHandler.post(new Runnable() {
								@Override
								public void run() {
									callback.onTokenIncorrect();
								}
							});
						return;
					}
					synchronized (RongIMClient.this) {
						RongIMClient.this.token = token;
						userId = result.getString("userId");
						if (storesFor != EMobileApplication.mApplication) {
							stores.clear();
							storesFor = EMobileApplication.mApplication;
						}
						store = stores.get(userId);
						if (store == null) {
							store = new Store();
							stores.put(userId, store);
						}
					}
					knowUser(userId);
					pullOnce();
					setStatus(ConnectionStatusListener.ConnectionStatus.CONNECTED);
					startPulling();
					if (callback != null)
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								callback.onSuccess(userId);
							}
						});
				} catch (Exception e) {
					e.printStackTrace();
					setStatus(ConnectionStatusListener.ConnectionStatus.NETWORK_UNAVAILABLE);
					if (callback != null)
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								callback.onError(ErrorCode.RC_CONN_SERVER_UNAVAILABLE);
							}
						});
				}
			}
		});
		synchronized (connectors) {
			connectors.add(connector);
		}
		connector.start();
	}

	/**
	 * After this returns, nothing of the connection arrives in this stub, not even as a
	 * notification. The SDK's disconnect keeps push notifications coming, and only its logout
	 * stops them.
	 */
	public void disconnect() {
		if (openfire())
			XmppConnection.closeConnectionWithThread();
		// the connects under way end first (the puller they start is ended below), then a pull under way,
		// so nothing of this connection arrives after it
		List<Thread> connects;
		synchronized (connectors) {
			connects = new ArrayList<Thread>(connectors);
			connectors.clear();
		}
		for (Thread c : connects)
			awaitEnd(c);
		Thread t;
		synchronized (this) {
			t = puller;
			puller = null;
		}
		if (t != null)
			t.interrupt();
		awaitEnd(t);
		setStatus(ConnectionStatusListener.ConnectionStatus.DISCONNECTED);
	}

	private static void awaitEnd(Thread t) {
		try {
			if (t != null)
				t.join(5000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public ConnectionStatusListener.ConnectionStatus getCurrentConnectionStatus() {
		return status;
	}

	public String getCurrentUserId() {
		return userId;
	}

	private void setStatus(final ConnectionStatusListener.ConnectionStatus newStatus) {
		status = newStatus;
		if (RongContext.getInstance() != null)
			RongContext.getInstance().getEventBus().post(newStatus);
	}

	private synchronized void startPulling() {
		if (puller != null)
			return;
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				while (puller == Thread.currentThread()) {
					try {
						// This polls the relay once a second. The SDK holds one long connection on
						// which the server pushes messages, so here a message shows after up to
						// about a second plus the request time.
						Thread.sleep(1000);
						pullOnce();
					} catch (InterruptedException e) {
						return;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
		t.setDaemon(true);
		puller = t;
		t.start();
	}

	/** Fetches the messages after the last one seen and stores them; read notices mark the sender's own messages. */
	private void pullOnce() throws Exception {
		JSONObject result = request("pull?token=" + URLEncoder.encode(token, "UTF-8") + "&since=" + store.since);
		JSONArray list = result.optJSONArray("messages");
		for (int i = 0; list != null && i < list.length(); i++) {
			JSONObject item = list.getJSONObject(i);
			long remoteId = item.getLong("messageId");
			Message message = null;
			synchronized (this) {
				if (remoteId <= store.since)
					continue;
				store.since = remoteId;
				String objectName = item.getString("objectName");
				if ("RC:ReadNtf".equals(objectName)) {
					long read = new JSONObject(item.getString("content")).getLong("messageId");
					for (Message m : store.messages) {
						Long id = store.remoteIds.get(m.getMessageId());
						if (id != null && id <= read && m.getMessageDirection() == Message.MessageDirection.SEND
								&& m.getSentStatus() == Message.SentStatus.SENT) {
							m.setSentStatus(Message.SentStatus.READ);
							message = m;
						}
					}
					changed(message);
					continue;
				}
				MessageContent content = decode(objectName, item.getString("content").getBytes("UTF-8"));
				if (content == null)
					continue;
				message = new Message();
				message.setConversationType(Conversation.ConversationType.valueOf(item.getString("conversationType")));
				message.setTargetId(item.getString("targetId"));
				message.setSenderUserId(item.getString("senderUserId"));
				message.setObjectName(objectName);
				message.setContent(content);
				message.setMessageDirection(Message.MessageDirection.RECEIVE);
				message.setSentStatus(Message.SentStatus.RECEIVED);
				message.setSentTime(item.getLong("sentTime"));
				message.setReceivedTime(System.currentTimeMillis());
				message.setMessageId(++lastMessageId);
				store.remoteIds.put(message.getMessageId(), remoteId);
				int flag = flagOf(content);
				if ((flag & MessageTag.ISPERSISTED) != 0)
					add(message, (flag & MessageTag.ISCOUNTED) == MessageTag.ISCOUNTED);
				// a discussion first heard of gets its name from the relay
				if (message.getConversationType() == Conversation.ConversationType.DISCUSSION
						&& !discussions.containsKey(message.getTargetId()))
					getDiscussion(message.getTargetId(), null);
			}
			knowUser(message.getSenderUserId());
			changed(message);
		}
	}

	/** Keeps the name and portrait that the company server registered for a user the kit does not know yet. */
	private void knowUser(String id) {
		if (id == null || RongUserInfoManager.getInstance().getUserInfo(id) != null)
			return;
		try {
			JSONObject user = request("user", "token", token, "userId", id);
			if (user.has("userId"))
				RongUserInfoManager.getInstance().setUserInfo(new UserInfo(id, user.optString("name"),
						Uri.parse(user.optString("portraitUri"))));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// ---------------------------------------------------------------- store

	private static String key(Conversation.ConversationType type, String targetId) {
		return type + "/" + targetId;
	}

	/** Keeps a message and brings its conversation up to date. */
	private synchronized void add(Message message, boolean unread) {
		store.messages.add(message);
		String key = key(message.getConversationType(), message.getTargetId());
		Conversation c = store.conversations.remove(key);
		if (c == null)
			c = Conversation.obtain(message.getConversationType(), message.getTargetId(), null);
		store.conversations.put(key, c);
		c.setLatestMessage(message.getContent());
		c.setLatestMessageId(message.getMessageId());
		c.setSenderUserId(message.getSenderUserId());
		c.setSentStatus(message.getSentStatus());
		c.setReceivedStatus(message.getReceivedStatus());
		c.setSentTime(message.getSentTime());
		c.setReceivedTime(message.getReceivedTime());
		if (unread)
			c.setUnreadMessageCount(c.getUnreadMessageCount() + 1);
	}

	/** Tells the lists and listeners on the main thread that a message or conversation changed. */
	private void changed(final Object what) {
		if (what == null || RongContext.getInstance() == null)
			return;
		RongContext.getInstance().getEventBus().post(what);
	}

	public synchronized int getProgress(int messageId) {
		Integer p = progress.get(messageId);
		return p == null ? 0 : p;
	}

	public synchronized Conversation getConversation(Conversation.ConversationType type, String targetId) {
		if (openfire()) {
			MessageDatabaseManager chats = MessageDatabaseManager.getInstance();
			if (!chats.searchConversationByTargetId(targetId))
				return null;
			Conversation c = chats.getConversionByTargetID(targetId, String.valueOf(type.getValue()));
			c.setUnreadMessageCount(chats.getUnreadCountById(type, targetId));
			return c;
		}
		return store.conversations.get(key(type, targetId));
	}

	/** A conversation the user opened without messages yet, so that its title shows in the list once it has some. */
	public synchronized Conversation obtainConversation(Conversation.ConversationType type, String targetId, String title) {
		String key = key(type, targetId);
		Conversation c = store.conversations.get(key);
		if (c == null) {
			c = Conversation.obtain(type, targetId, title);
			store.conversations.put(key, c);
		} else if (title != null && title.length() > 0) {
			c.setConversationTitle(title);
		}
		return c;
	}

	public List<Conversation> getConversationList() {
		return getConversationList(Conversation.ConversationType.values());
	}

	/** Conversations with messages, top ones first, then the latest first. */
	public synchronized List<Conversation> getConversationList(Conversation.ConversationType... types) {
		List<Conversation.ConversationType> wanted = Arrays.asList(types);
		List<Conversation> list = new ArrayList<Conversation>();
		if (openfire()) {
			// kept in the program's order: top ones first, then the latest first
			for (Conversation c : MessageDatabaseManager.getInstance().getNewPriAndDisConversationList()) {
				if (wanted.contains(c.getConversationType()) && c.getLatestMessage() != null)
					list.add(c);
			}
			return list;
		}
		for (Conversation c : store.conversations.values()) {
			if (wanted.contains(c.getConversationType()) && c.getLatestMessage() != null)
				list.add(c);
		}
		Collections.sort(list, new Comparator<Conversation>() {
			@Override
			public int compare(Conversation a, Conversation b) {
				if (a.isTop() != b.isTop())
					return a.isTop() ? -1 : 1;
				return Long.valueOf(Math.max(b.getSentTime(), b.getReceivedTime())).compareTo(
						Math.max(a.getSentTime(), a.getReceivedTime()));
			}
		});
		return list;
	}

	public synchronized int getTotalUnreadCount() {
		if (openfire())
			return MessageDatabaseManager.getInstance().getTotalUnreadCount();
		int count = 0;
		for (Conversation c : store.conversations.values())
			count += c.getUnreadMessageCount();
		return count;
	}

	public List<Message> getHistoryMessages(Conversation.ConversationType type, String targetId, int oldestMessageId, int count) {
		return getHistoryMessages(type, targetId, null, oldestMessageId, count);
	}

	/** Up to count messages older than oldestMessageId (-1: from the latest), the latest first. */
	public synchronized List<Message> getHistoryMessages(Conversation.ConversationType type, String targetId, String objectName,
			int oldestMessageId, int count) {
		if (openfire())
			return MessageDatabaseManager.getInstance().getOlderMessages(targetId, objectName, count, oldestMessageId);
		List<Message> list = new ArrayList<Message>();
		for (int i = store.messages.size() - 1; i >= 0 && list.size() < count; i--) {
			Message m = store.messages.get(i);
			if (m.getConversationType() == type && m.getTargetId().equals(targetId)
					&& (oldestMessageId < 0 || m.getMessageId() < oldestMessageId)
					&& (objectName == null || objectName.equals(m.getObjectName())))
				list.add(m);
		}
		return list;
	}

	/** Marks the conversation's received messages read and sends the read receipt for the latest of them. */
	public boolean clearMessagesUnreadStatus(final Conversation.ConversationType type, final String targetId) {
		// This stub also sends a read receipt. The SDK's clearMessagesUnreadStatus only clears the
		// local unread state, and a read receipt there is a separate call.
		if (openfire()) {
			MessageDatabaseManager chats = MessageDatabaseManager.getInstance();
			// only a change is told, so that a list reloading on it does not loop
			if (chats.getUnreadCountById(type, targetId) > 0 && chats.clearMessagesUnreadStatus(targetId))
				changed(Conversation.obtain(type, targetId, null));
			return true;
		}
		Long latest = null;
		synchronized (this) {
			Conversation c = store.conversations.get(key(type, targetId));
			if (c == null)
				return false;
			boolean unread = c.getUnreadMessageCount() > 0;
			c.setUnreadMessageCount(0);
			for (Message m : store.messages) {
				if (m.getConversationType() == type && m.getTargetId().equals(targetId)
						&& m.getMessageDirection() == Message.MessageDirection.RECEIVE && !m.getReceivedStatus().isRead()) {
					m.getReceivedStatus().setRead();
					latest = store.remoteIds.get(m.getMessageId());
				}
			}
			// only a change is told, so that a list reloading on it does not loop
			if (unread || latest != null)
				changed(c);
		}
		if (latest != null) {
			final long readId = latest;
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						request("read", "token", token, "conversationType", type.name(), "targetId", targetId, "messageId",
								String.valueOf(readId));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
		return true;
	}

	public synchronized boolean setMessageReceivedStatus(int messageId, Message.ReceivedStatus receivedStatus) {
		if (openfire())
			return MessageDatabaseManager.getInstance().setMessageReceivedStatus(messageId, receivedStatus.getFlag());
		for (Message m : store.messages) {
			if (m.getMessageId() == messageId) {
				m.setReceivedStatus(receivedStatus);
				return true;
			}
		}
		return false;
	}

	public boolean deleteMessages(int[] messageIds) {
		if (openfire())
			return MessageDatabaseManager.getInstance().deleteMessage(messageIds);
		List<Message> removed = new ArrayList<Message>();
		synchronized (this) {
			for (int id : messageIds) {
				for (int i = store.messages.size() - 1; i >= 0; i--) {
					if (store.messages.get(i).getMessageId() == id)
						removed.add(store.messages.remove(i));
				}
			}
			for (Conversation c : store.conversations.values()) {
				List<Message> rest = getHistoryMessages(c.getConversationType(), c.getTargetId(), -1, 1);
				c.setLatestMessage(rest.isEmpty() ? null : rest.get(0).getContent());
				c.setLatestMessageId(rest.isEmpty() ? 0 : rest.get(0).getMessageId());
			}
		}
		for (Message m : removed)
			changed(m);
		return !removed.isEmpty();
	}

	public void removeConversation(Conversation.ConversationType type, String targetId, ResultCallback<Boolean> callback) {
		Conversation c;
		synchronized (this) {
			if (openfire() && MessageDatabaseManager.getInstance().removeConversation(type, targetId))
				c = Conversation.obtain(type, targetId, null);
			else
				c = store.conversations.remove(key(type, targetId));
			// The conversation's messages are deleted here as well. The SDK's removeConversation
			// only takes the conversation off the list and keeps its messages.
			for (int i = store.messages.size() - 1; i >= 0; i--) {
				Message m = store.messages.get(i);
				if (m.getConversationType() == type && m.getTargetId().equals(targetId))
					store.messages.remove(i);
			}
		}
		changed(Conversation.obtain(type, targetId, null));
		if (callback != null)
			callback.onSuccess(c != null);
	}

	// ---------------------------------------------------------------- sending

	public void sendMessage(Conversation.ConversationType type, String targetId, MessageContent content, String pushContent,
			String pushData, SendMessageCallback callback, ResultCallback<Message> resultCallback) {
		Message message = Message.obtain(targetId, type, content);
		attach(message);
		if (resultCallback != null)
			resultCallback.onSuccess(message);
		send(message, null, callback, null);
	}

	/** Stores a message about to be sent, as SENDING. */
	public void attach(Message message) {
		synchronized (this) {
			message.setMessageId(++lastMessageId);
			message.setSenderUserId(userId);
			message.setMessageDirection(Message.MessageDirection.SEND);
			message.setSentStatus(Message.SentStatus.SENDING);
			message.setSentTime(System.currentTimeMillis());
			if (message.getObjectName() == null)
				message.setObjectName(getObjectName(message.getContent()));
			if (openfire())
				message.setMessageId(MessageDatabaseManager.getInstance().MessageOperate(message,
						String.valueOf(message.getConversationType().getValue())));
			else if ((flagOf(message.getContent()) & MessageTag.ISPERSISTED) != 0)
				add(message, false);
		}
		changed(message);
	}

	/** Sends a stored message through the relay; the callbacks and the after-send hook run on the main thread. */
	public void send(final Message message, final IRongCallback.ISendMessageCallback callback,
			final SendMessageCallback sendCallback, final Runnable afterSend) {
		if (openfire()) {
			sendOverXmpp(message, callback, sendCallback, afterSend);
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				ErrorCode error = null;
				try {
					JSONObject result = request("send", "token", token, "conversationType", message.getConversationType().name(),
							"targetId", message.getTargetId(), "objectName", message.getObjectName(), "content",
							new String(message.getContent().encode(), "UTF-8"));
					if (result.has("messageId")) {
						synchronized (RongIMClient.this) {
							store.remoteIds.put(message.getMessageId(), result.getLong("messageId"));
							message.setSentTime(result.getLong("sentTime"));
							message.setSentStatus(Message.SentStatus.SENT);
						}
					} else {
						error = ErrorCode.UNKNOWN;
					}
				} catch (Exception e) {
					e.printStackTrace();
					error = ErrorCode.RC_CONN_SERVER_UNAVAILABLE;
				}
				sent(message, error, callback, sendCallback, afterSend);
			}
		}).start();
	}

	/** Sends a stored message to its user or group over XMPP through the program's XmppClient; the server's answer marks it sent. */
	private void sendOverXmpp(final Message message, final IRongCallback.ISendMessageCallback callback,
			final SendMessageCallback sendCallback, final Runnable afterSend) {
		OnMessageSendStatueCallBack answer = new OnMessageSendStatueCallBack() {
			@Override
			public void onScuccess(String messageId, Object obj) {
				message.setSentStatus(Message.SentStatus.SENT);
				MessageDatabaseManager.getInstance().setMessageSentStatus(message.getMessageId(), Message.SentStatus.SENT.getValue());
				sent(message, null, callback, sendCallback, afterSend);
			}

			@Override
			public void onFailed(String messageId, Object obj) {
				MessageDatabaseManager.getInstance().setMessageSentStatus(message.getMessageId(), Message.SentStatus.FAILED.getValue());
				sent(message, ErrorCode.RC_CONN_SERVER_UNAVAILABLE, callback, sendCallback, afterSend);
			}
		};
		if (message.getConversationType() == Conversation.ConversationType.DISCUSSION)
			XmppClient.getInstance().sendMulMessage(message.getTargetId(), message.getContent(), answer);
		else
			XmppClient.getInstance().sendSingleMessage(message.getTargetId(), message.getContent(), answer);
	}

	/** Tells the lists, the callbacks and the after-send hook (on the main thread) how a send ended. */
	private void sent(final Message message, final ErrorCode errorCode, final IRongCallback.ISendMessageCallback callback,
			final SendMessageCallback sendCallback, final Runnable afterSend) {
		if (errorCode != null)
			message.setSentStatus(Message.SentStatus.FAILED);
		synchronized (this) {
			Conversation c = store.conversations.get(key(message.getConversationType(), message.getTargetId()));
			if (c != null && c.getLatestMessageId() == message.getMessageId())
				c.setSentStatus(message.getSentStatus());
		}
		changed(message);
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (callback != null) {
					if (errorCode == null)
						callback.onSuccess(message);
					else
						callback.onError(message, errorCode);
				}
				if (sendCallback != null) {
					if (errorCode == null)
						sendCallback.onSuccess(message.getMessageId());
					else
						sendCallback.onError(message.getMessageId(), errorCode);
				}
				if (afterSend != null)
					afterSend.run();
			}
		});
	}

	// ---------------------------------------------------------------- discussions

	public void createDiscussion(String name, List<String> userIds, final CreateDiscussionCallback callback) {
		ResultCallback<Discussion> created = new ResultCallback<Discussion>() {
			@Override
			public void onSuccess(Discussion discussion) {
				if (callback != null)
					callback.onSuccess(discussion.getId());
			}

			@Override
			public void onError(ErrorCode errorCode) {
				if (callback != null)
					callback.onError(errorCode);
			}
		};
		if (openfire())
			MessageDatabaseManager.getInstance().createDiscussion(name, userIds, discussion(created));
		else
			discussion("create", null, name, userIds, created);
	}

	public void getDiscussion(String discussionId, ResultCallback<Discussion> callback) {
		if (openfire())
			MessageDatabaseManager.getInstance().getDiscussion(discussionId, discussion(callback));
		else
			discussion("get", discussionId, null, null, callback);
	}

	public void addMemberToDiscussion(String discussionId, List<String> userIds, final OperationCallback callback) {
		if (!openfire()) {
			discussion("add", discussionId, null, userIds, operation(callback));
			return;
		}
		// the group's server tells every member, and MessageService adds them to the kept discussion
		XmppClient.getInstance().addGroupMembers(discussionId, userIds, new OnMessageSendStatueCallBack() {
			@Override
			public void onScuccess(String messageId, Object obj) {
				if (callback != null)
					callback.onSuccess();
			}

			@Override
			public void onFailed(String messageId, Object obj) {
				if (callback != null)
					callback.onError(ErrorCode.UNKNOWN);
			}
		});
	}

	public void removeMemberFromDiscussion(String discussionId, String userId, OperationCallback callback) {
		if (openfire())
			MessageDatabaseManager.getInstance().removeDiscussionMember(discussionId, userId, operated(callback));
		else
			discussion("remove", discussionId, null, Collections.singletonList(userId), operation(callback));
	}

	public void quitDiscussion(String discussionId, OperationCallback callback) {
		if (openfire())
			MessageDatabaseManager.getInstance().quitDiscussion(discussionId, userId, operated(callback));
		else
			discussion("quit", discussionId, null, null, operation(callback));
	}

	public void setDiscussionName(String discussionId, String name, OperationCallback callback) {
		if (openfire())
			MessageDatabaseManager.getInstance().setDiscussionName(discussionId, name, operated(callback));
		else
			discussion("rename", discussionId, name, null, operation(callback));
	}

	/** The program's discussion answer handed on to the kit's callback. */
	private static MessageDatabaseManager.CreateDiscussionCallback discussion(final ResultCallback<Discussion> callback) {
		return new MessageDatabaseManager.CreateDiscussionCallback() {
			@Override
			public void onComplete(Discussion discussion) {
				if (callback != null)
					callback.onSuccess(discussion);
			}

			@Override
			public void onFailure(int errorCode) {
				if (callback != null)
					callback.onError(ErrorCode.UNKNOWN);
			}
		};
	}

	/** The program's operation answer handed on to the kit's callback. */
	private static MessageDatabaseManager.OnDataBaseOperateListener operated(final OperationCallback callback) {
		return new MessageDatabaseManager.OnDataBaseOperateListener() {
			@Override
			public void onOperateSuccess() {
				if (callback != null)
					callback.onSuccess();
			}

			@Override
			public void onOperateFailed(int i) {
				if (callback != null)
					callback.onError(ErrorCode.UNKNOWN);
			}
		};
	}

	/** The discussion last fetched with this id, or null. */
	public synchronized Discussion getCachedDiscussion(String discussionId) {
		return discussions.get(discussionId);
	}

	private static ResultCallback<Discussion> operation(final OperationCallback callback) {
		return new ResultCallback<Discussion>() {
			@Override
			public void onSuccess(Discussion discussion) {
				if (callback != null)
					callback.onSuccess();
			}

			@Override
			public void onError(ErrorCode errorCode) {
				if (callback != null)
					callback.onError(errorCode);
			}
		};
	}

	private void discussion(final String op, final String discussionId, final String name, final List<String> userIds,
			final ResultCallback<Discussion> callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Discussion discussion = null;
				try {
					StringBuilder ids = new StringBuilder();
					for (int i = 0; userIds != null && i < userIds.size(); i++)
						ids.append(i > 0 ? "," : "").append(userIds.get(i));
					JSONObject result = request("discussion", "token", token, "op", op, "discussionId",
							discussionId == null ? "" : discussionId, "name", name == null ? "" : name, "userIds", ids.toString());
					if (result.has("discussionId")) {
						List<String> members = new ArrayList<String>();
						JSONArray array = result.optJSONArray("memberIds");
						for (int i = 0; array != null && i < array.length(); i++)
							members.add(array.getString(i));
						discussion = new Discussion(result.getString("discussionId"), result.optString("name", null),
								result.optString("creatorId", null), true, members);
						synchronized (RongIMClient.this) {
							discussions.put(discussion.getId(), discussion);
							Conversation c = store.conversations.get(key(Conversation.ConversationType.DISCUSSION, discussion.getId()));
							if (c != null && discussion.getName() != null) {
								c.setConversationTitle(discussion.getName());
								changed(c);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				final Discussion found = discussion;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (callback == null)
							return;
						if (found != null)
							callback.onSuccess(found);
						else
							callback.onError(ErrorCode.UNKNOWN);
					}
				});
			}
		}).start();
	}

	// ---------------------------------------------------------------- relay

	/** The company server root the app logged in to: the address without "/client.do". */
	private static String base() {
		String address = Constants.serverAdd;
		int end = address.indexOf("/client.do");
		return end < 0 ? address : address.substring(0, end);
	}

	/** GET <base>/rong/<op> without params, else a form POST of the name/value pairs; the JSON answer. */
	private static JSONObject request(String op, String... params) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(base() + "/rong/" + op).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(20000);
		if (params.length > 0) {
			StringBuilder body = new StringBuilder();
			for (int i = 0; i + 1 < params.length; i += 2) {
				body.append(i > 0 ? "&" : "").append(params[i]).append('=')
						.append(URLEncoder.encode(params[i + 1] == null ? "" : params[i + 1], "UTF-8"));
			}
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
		}
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0)
			data.write(buf, 0, n);
		in.close();
		conn.disconnect();
		return new JSONObject(new String(data.toByteArray(), "UTF-8"));
	}
}
