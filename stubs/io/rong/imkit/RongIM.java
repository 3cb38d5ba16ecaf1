// Stand-in for the RongCloud IM kit (io.rong.imkit.RongIM): the app's entry to chat. It hands connection, messages and
// discussions to RongIMClient, runs the send listener around each message the kit sends, keeps the behaviour listeners
// the conversation screens call, reports the unread total, and opens conversations through rong://<package>/conversation/
// <type>?targetId=… intents.
package io.rong.imkit;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.util.Arrays;
import java.util.List;

import io.rong.imkit.model.UIConversation;
import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imkit.widget.provider.InputProvider;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Discussion;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;
import io.rong.message.LocationMessage;

public class RongIM {

	/**
	 * UNKNOWN is the only code in this stub, so every failed send reports it; the kit's enum has
	 * further codes, such as for a sender blocked by the receiver or not in the discussion or
	 * group.
	 */
	public enum SentMessageErrorCode {
		UNKNOWN
	}

	public interface ConversationBehaviorListener {
		boolean onUserPortraitClick(Context context, Conversation.ConversationType conversationType, UserInfo user);

		boolean onUserPortraitLongClick(Context context, Conversation.ConversationType conversationType, UserInfo user);

		boolean onMessageClick(Context context, View view, Message message);

		boolean onMessageLinkClick(Context context, String link);

		boolean onMessageLongClick(Context context, View view, Message message);
	}

	public interface ConversationListBehaviorListener {
		boolean onConversationPortraitClick(Context context, Conversation.ConversationType conversationType, String targetId);

		boolean onConversationPortraitLongClick(Context context, Conversation.ConversationType conversationType, String targetId);

		boolean onConversationLongClick(Context context, View view, UIConversation conversation);

		boolean onConversationClick(Context context, View view, UIConversation conversation);
	}

	/** Picks a place for the location plug-in; the callback sends it to the open conversation. */
	public interface LocationProvider {
		void onStartLocation(Context context, LocationCallback callback);

		interface LocationCallback {
			void onSuccess(LocationMessage message);

			void onFailure(String message);
		}
	}

	public interface OnReceiveUnreadCountChangedListener {
		void onMessageIncreased(int count);
	}

	public interface OnSendMessageListener {
		Message onSend(Message message);

		boolean onSent(Message message, SentMessageErrorCode errorCode);
	}

	private static final RongIM sInstance = new RongIM();
	private static ConversationListBehaviorListener conversationListBehaviorListener;
	private static LocationProvider locationProvider;

	private ConversationBehaviorListener conversationBehaviorListener;
	private OnSendMessageListener sendMessageListener;
	private OnReceiveUnreadCountChangedListener unreadCountListener;
	private List<Conversation.ConversationType> unreadCountTypes;
	private int lastUnreadCount = -1;
	private boolean newComingMessageIcon;

	public static void init(Context context) {
		RongContext.init(context);
		RongContext.getInstance().getEventBus().register(sInstance);
	}

	public static RongIM getInstance() {
		return sInstance;
	}

	public static void connect(String token, RongIMClient.ConnectCallback callback) {
		RongIMClient.connect(token, callback);
	}

	public static void registerMessageType(Class<? extends MessageContent> type) {
		RongIMClient.registerMessageType(type);
	}

	public static void registerMessageTemplate(IContainerItemProvider.MessageProvider<?> provider) {
		RongContext.getInstance().registerMessageTemplate(provider);
	}

	public static void resetInputExtensionProvider(Conversation.ConversationType type, InputProvider.ExtendProvider[] providers) {
		RongContext.getInstance().setExtendProviders(type, providers);
	}

	public static void setLocationProvider(LocationProvider provider) {
		locationProvider = provider;
	}

	public static LocationProvider getLocationProvider() {
		return locationProvider;
	}

	public static void setConversationListBehaviorListener(ConversationListBehaviorListener listener) {
		conversationListBehaviorListener = listener;
	}

	public static ConversationListBehaviorListener getConversationListBehaviorListener() {
		return conversationListBehaviorListener;
	}

	public RongIMClient getRongIMClient() {
		return RongIMClient.getInstance();
	}

	public void disconnect(boolean receivePush) {
		// The receivePush flag is ignored here, unlike the kit, where true keeps push
		// notifications arriving after the disconnect and false stops them.
		RongIMClient.getInstance().disconnect();
	}

	public RongIMClient.ConnectionStatusListener.ConnectionStatus getCurrentConnectionStatus() {
		return RongIMClient.getInstance().getCurrentConnectionStatus();
	}

	public void setConversationBehaviorListener(ConversationBehaviorListener listener) {
		conversationBehaviorListener = listener;
	}

	public ConversationBehaviorListener getConversationBehaviorListener() {
		return conversationBehaviorListener;
	}

	public void setSendMessageListener(OnSendMessageListener listener) {
		sendMessageListener = listener;
	}

	public void setOnReceiveUnreadCountChangedListener(OnReceiveUnreadCountChangedListener listener,
			Conversation.ConversationType... types) {
		unreadCountListener = listener;
		unreadCountTypes = Arrays.asList(types);
		lastUnreadCount = -1;
		onEventMainThread((Conversation) null);
	}

	public void enableNewComingMessageIcon(boolean enable) {
		newComingMessageIcon = enable;
	}

	/** Whether an open message list follows a message that comes in. */
	public boolean isNewComingMessageIconEnabled() {
		return newComingMessageIcon;
	}

	/**
	 * The body is empty here, so the flag has no effect; in the kit it turns on the conversation
	 * screen's icon for unread new messages.
	 */
	public void enableUnreadMessageIcon(boolean enable) {
	}

	/** The unread total of the watched types goes to the unread listener whenever it changes. */
	public void onEventMainThread(Message message) {
		onEventMainThread((Conversation) null);
	}

	public void onEventMainThread(Conversation conversation) {
		if (unreadCountListener == null)
			return;
		int count = 0;
		for (Conversation c : RongIMClient.getInstance().getConversationList(
				unreadCountTypes.toArray(new Conversation.ConversationType[unreadCountTypes.size()])))
			count += c.getUnreadMessageCount();
		if (count != lastUnreadCount) {
			lastUnreadCount = count;
			unreadCountListener.onMessageIncreased(count);
		}
	}

	// ---------------------------------------------------------------- messages

	/** Runs the send listener, keeps the message and sends it; onSent follows the relay's answer. */
	public void sendMessage(Message message, String pushContent, String pushData, final IRongCallback.ISendMessageCallback callback) {
		// pushContent and pushData are dropped in this stub, unlike the kit, which uses them for
		// the push notification that an offline receiver gets.
		if (sendMessageListener != null) {
			message = sendMessageListener.onSend(message);
			if (message == null)
				return;
		}
		final Message sending = message;
		RongIMClient.getInstance().attach(sending);
		if (callback != null)
			callback.onAttached(sending);
		RongIMClient.getInstance().send(sending, callback, null, new Runnable() {
			@Override
			public void run() {
				if (sendMessageListener != null)
					sendMessageListener.onSent(sending,
							sending.getSentStatus() == Message.SentStatus.FAILED ? SentMessageErrorCode.UNKNOWN : null);
			}
		});
	}

	/** Runs the send listener and keeps the picture message; the app uploads it and the listener's success sends it. */
	public void sendImageMessage(Message message, String pushContent, String pushData,
			final RongIMClient.SendImageMessageWithUploadListenerCallback callback) {
		// Here too pushContent and pushData go unused, whereas the kit puts them into the
		// receiver's push notification.
		if (sendMessageListener != null) {
			message = sendMessageListener.onSend(message);
			if (message == null)
				return;
		}
		final Message sending = message;
		RongIMClient.getInstance().attach(sending);
		callback.onAttached(sending, new RongIMClient.UploadImageStatusListener(sending, new IRongCallback.ISendMessageCallback() {
			@Override
			public void onAttached(Message message) {
			}

			@Override
			public void onSuccess(Message message) {
				callback.onSuccess(message);
				if (sendMessageListener != null)
					sendMessageListener.onSent(message, null);
			}

			@Override
			public void onError(Message message, RongIMClient.ErrorCode errorCode) {
				callback.onError(message, errorCode);
				if (sendMessageListener != null)
					sendMessageListener.onSent(message, SentMessageErrorCode.UNKNOWN);
			}
		}));
	}

	public void deleteMessages(int[] messageIds, RongIMClient.ResultCallback<Boolean> callback) {
		boolean deleted = RongIMClient.getInstance().deleteMessages(messageIds);
		if (callback != null)
			callback.onSuccess(deleted);
	}

	public void setMessageReceivedStatus(int messageId, Message.ReceivedStatus receivedStatus, RongIMClient.ResultCallback<Boolean> callback) {
		boolean set = RongIMClient.getInstance().setMessageReceivedStatus(messageId, receivedStatus);
		if (callback != null)
			callback.onSuccess(set);
	}

	public Conversation getConversation(Conversation.ConversationType type, String targetId) {
		return RongIMClient.getInstance().getConversation(type, targetId);
	}

	// ---------------------------------------------------------------- discussions

	public void getDiscussion(String discussionId, RongIMClient.ResultCallback<Discussion> callback) {
		RongIMClient.getInstance().getDiscussion(discussionId, callback);
	}

	public void setDiscussionName(String discussionId, String name, RongIMClient.OperationCallback callback) {
		RongIMClient.getInstance().setDiscussionName(discussionId, name, callback);
	}

	/** Creates the discussion with the given members, then opens it. */
	public void createDiscussionChat(final Context context, List<String> userIds, final String title) {
		RongIMClient.getInstance().createDiscussion(title, userIds, new RongIMClient.CreateDiscussionCallback() {
			@Override
			public void onSuccess(String discussionId) {
				startDiscussionChat(context, discussionId, title);
			}

			@Override
			public void onError(RongIMClient.ErrorCode errorCode) {
			}
		});
	}

	// ---------------------------------------------------------------- screens

	public void startPrivateChat(Context context, String targetId, String title) {
		startConversation(context, Conversation.ConversationType.PRIVATE, targetId, title);
	}

	public void startDiscussionChat(Context context, String targetId, String title) {
		startConversation(context, Conversation.ConversationType.DISCUSSION, targetId, title);
	}

	public void startConversation(Context context, Conversation.ConversationType type, String targetId, String title) {
		RongIMClient.getInstance().obtainConversation(type, targetId, title);
		start(context, Uri.parse("rong://" + context.getApplicationInfo().packageName).buildUpon()
				.appendPath("conversation").appendPath(type.getName())
				.appendQueryParameter("targetId", targetId).appendQueryParameter("title", title).build());
	}

	public void startPublicServiceProfile(Context context, Conversation.ConversationType type, String targetId) {
		start(context, Uri.parse("rong://" + context.getApplicationInfo().packageName).buildUpon()
				.appendPath("publicServiceProfile").appendPath(type.getName())
				.appendQueryParameter("targetId", targetId).build());
	}

	private static void start(Context context, Uri uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		intent.setPackage(context.getPackageName());
		if (!(context instanceof android.app.Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}
}
