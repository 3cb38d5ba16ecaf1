// Stand-in for the RongCloud IM SDK (io.rong.imlib.model.Conversation): one conversation as the local store keeps it.
package io.rong.imlib.model;

public class Conversation {

	public enum ConversationType {
		NONE(0, "none"), PRIVATE(1, "private"), DISCUSSION(2, "discussion"), GROUP(3, "group"), CHATROOM(4, "chatroom"),
		SYSTEM(6, "system"), APP_PUBLIC_SERVICE(7, "app_public_service"), PUBLIC_SERVICE(8, "public_service");

		private int value;
		private String name;

		ConversationType(int value, String name) {
			this.value = value;
			this.name = name;
		}

		public int getValue() {
			return value;
		}

		public String getName() {
			return name;
		}
	}

	public enum ConversationNotificationStatus {
		DO_NOT_DISTURB(0), NOTIFY(1);

		private int value;

		ConversationNotificationStatus(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	public enum PublicServiceType {
		UNKNOWN(0), APP_PUBLIC_SERVICE(7), PUBLIC_SERVICE(8);

		private int value;

		PublicServiceType(int value) {
			this.value = value;
		}

		public static PublicServiceType setValue(int code) {
			for (PublicServiceType t : values()) {
				if (t.value == code)
					return t;
			}
			return UNKNOWN;
		}
	}

	private ConversationType conversationType;
	private String targetId;
	private String conversationTitle;
	private String draft;
	private boolean top;
	private int unreadMessageCount;
	private MessageContent latestMessage;
	private int latestMessageId;
	private String senderUserId;
	private Message.ReceivedStatus receivedStatus;
	private Message.SentStatus sentStatus;
	private long receivedTime;
	private long sentTime;

	public static Conversation obtain(ConversationType type, String targetId, String title) {
		Conversation c = new Conversation();
		c.conversationType = type;
		c.targetId = targetId;
		c.conversationTitle = title;
		return c;
	}

	public ConversationType getConversationType() {
		return conversationType;
	}

	public void setConversationType(ConversationType conversationType) {
		this.conversationType = conversationType;
	}

	public String getTargetId() {
		return targetId;
	}

	public void setTargetId(String targetId) {
		this.targetId = targetId;
	}

	public String getConversationTitle() {
		return conversationTitle;
	}

	public void setConversationTitle(String conversationTitle) {
		this.conversationTitle = conversationTitle;
	}

	public String getDraft() {
		return draft;
	}

	public void setDraft(String draft) {
		this.draft = draft;
	}

	public boolean isTop() {
		return top;
	}

	public void setTop(boolean top) {
		this.top = top;
	}

	public int getUnreadMessageCount() {
		return unreadMessageCount;
	}

	public void setUnreadMessageCount(int unreadMessageCount) {
		this.unreadMessageCount = unreadMessageCount;
	}

	public MessageContent getLatestMessage() {
		return latestMessage;
	}

	public void setLatestMessage(MessageContent latestMessage) {
		this.latestMessage = latestMessage;
	}

	public int getLatestMessageId() {
		return latestMessageId;
	}

	public void setLatestMessageId(int latestMessageId) {
		this.latestMessageId = latestMessageId;
	}

	/**
	 * This stub gives no way to read back the sender id, received status or sent status set here,
	 * unlike RongCloud's Conversation, which has getters for all three.
	 */
	public void setSenderUserId(String senderUserId) {
		this.senderUserId = senderUserId;
	}

	public void setReceivedStatus(Message.ReceivedStatus receivedStatus) {
		this.receivedStatus = receivedStatus;
	}

	public void setSentStatus(Message.SentStatus sentStatus) {
		this.sentStatus = sentStatus;
	}

	public long getReceivedTime() {
		return receivedTime;
	}

	public void setReceivedTime(long receivedTime) {
		this.receivedTime = receivedTime;
	}

	public long getSentTime() {
		return sentTime;
	}

	public void setSentTime(long sentTime) {
		this.sentTime = sentTime;
	}
}
