// Stand-in for the RongCloud IM SDK (io.rong.imlib.model.Message): one message of a conversation with its state.
package io.rong.imlib.model;

import android.os.Parcel;
import android.os.Parcelable;

import io.rong.imlib.RongIMClient;

public class Message implements Parcelable {

	public enum MessageDirection {
		SEND, RECEIVE
	}

	public enum SentStatus {
		/**
		 * RECEIVED and READ carry 50 and 60 in this stub, where the SDK numbers them 40 and 50, so
		 * a raw value saved by the SDK can map to a different status here.
		 */
		SENDING(10), FAILED(20), SENT(30), RECEIVED(50), READ(60);

		private int value;

		SentStatus(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		public static SentStatus setValue(int code) {
			for (SentStatus s : values()) {
				if (s.value == code)
					return s;
			}
			return SENT;
		}
	}

	/** Bit 1: read, bit 2: listened (voice played). */
	public static class ReceivedStatus {
		private int flag;

		public ReceivedStatus(int flag) {
			this.flag = flag;
		}

		public int getFlag() {
			return flag;
		}

		public boolean isRead() {
			return (flag & 1) == 1;
		}

		public void setRead() {
			flag |= 1;
		}

		public boolean isListened() {
			return (flag & 2) == 2;
		}

		public void setListened() {
			flag |= 2;
		}
	}

	private Conversation.ConversationType conversationType;
	private String targetId;
	private int messageId;
	private MessageDirection messageDirection;
	private String senderUserId;
	private ReceivedStatus receivedStatus = new ReceivedStatus(0);
	private SentStatus sentStatus;
	private long receivedTime;
	private long sentTime;
	private String objectName;
	private MessageContent content;
	private String extra;

	public Message() {
	}

	public static Message obtain(String targetId, Conversation.ConversationType type, MessageContent content) {
		Message m = new Message();
		m.targetId = targetId;
		m.conversationType = type;
		m.content = content;
		m.objectName = RongIMClient.getObjectName(content);
		return m;
	}

	public Conversation.ConversationType getConversationType() {
		return conversationType;
	}

	public void setConversationType(Conversation.ConversationType conversationType) {
		this.conversationType = conversationType;
	}

	public String getTargetId() {
		return targetId;
	}

	public void setTargetId(String targetId) {
		this.targetId = targetId;
	}

	public int getMessageId() {
		return messageId;
	}

	public void setMessageId(int messageId) {
		this.messageId = messageId;
	}

	public MessageDirection getMessageDirection() {
		return messageDirection;
	}

	public void setMessageDirection(MessageDirection messageDirection) {
		this.messageDirection = messageDirection;
	}

	public String getSenderUserId() {
		return senderUserId;
	}

	public void setSenderUserId(String senderUserId) {
		this.senderUserId = senderUserId;
	}

	public ReceivedStatus getReceivedStatus() {
		return receivedStatus;
	}

	public void setReceivedStatus(ReceivedStatus receivedStatus) {
		this.receivedStatus = receivedStatus;
	}

	public SentStatus getSentStatus() {
		return sentStatus;
	}

	public void setSentStatus(SentStatus sentStatus) {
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

	public String getObjectName() {
		return objectName;
	}

	public void setObjectName(String objectName) {
		this.objectName = objectName;
	}

	public MessageContent getContent() {
		return content;
	}

	public void setContent(MessageContent content) {
		this.content = content;
	}

	public String getExtra() {
		return extra;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(conversationType == null ? null : conversationType.name());
		dest.writeString(targetId);
		dest.writeInt(messageId);
		dest.writeString(messageDirection == null ? null : messageDirection.name());
		dest.writeString(senderUserId);
		dest.writeInt(receivedStatus == null ? 0 : receivedStatus.getFlag());
		dest.writeInt(sentStatus == null ? 0 : sentStatus.getValue());
		dest.writeLong(receivedTime);
		dest.writeLong(sentTime);
		dest.writeString(objectName);
		dest.writeString(extra);
		dest.writeByteArray(content == null ? null : content.encode());
	}

	public static final Creator<Message> CREATOR = new Creator<Message>() {
		@Override
		public Message createFromParcel(Parcel in) {
			Message m = new Message();
			String type = in.readString();
			m.conversationType = type == null ? null : Conversation.ConversationType.valueOf(type);
			m.targetId = in.readString();
			m.messageId = in.readInt();
			String direction = in.readString();
			m.messageDirection = direction == null ? null : MessageDirection.valueOf(direction);
			m.senderUserId = in.readString();
			m.receivedStatus = new ReceivedStatus(in.readInt());
			int sent = in.readInt();
			m.sentStatus = sent == 0 ? null : SentStatus.setValue(sent);
			m.receivedTime = in.readLong();
			m.sentTime = in.readLong();
			m.objectName = in.readString();
			m.extra = in.readString();
			byte[] data = in.createByteArray();
			m.content = data == null ? null : RongIMClient.decode(m.objectName, data);
			return m;
		}

		@Override
		public Message[] newArray(int size) {
			return new Message[size];
		}
	};
}
