// Stand-in for the RongCloud IM SDK (io.rong.imkit.model.Event): the events posted on RongContext's event bus.
package io.rong.imkit.model;

import java.util.List;

import io.rong.imlib.model.Conversation;

public class Event {

	/** A voice message was played. */
	public static class MessageListenedEvent {
		private Conversation.ConversationType conversationType;
		private String targetId;
		private int messageId;

		public MessageListenedEvent(Conversation.ConversationType conversationType, String targetId, int messageId) {
			this.conversationType = conversationType;
			this.targetId = targetId;
			this.messageId = messageId;
		}
	}

	/** Voice input started or ended. */
	public static class VoiceInputOperationEvent {
		public static final int STATUS_DEFAULT = 0;
		public static final int STATUS_INPUTING = 1;
		private int status;

		public VoiceInputOperationEvent(int status) {
			this.status = status;
		}

		public int getStatus() {
			return status;
		}
	}

	/** Workflow messages of a conversation were deleted. */
	public static class deleteFlowMessageEvent {
		private String targetId;
		private List<String> flowIds;

		public deleteFlowMessageEvent(String targetId, List<String> flowIds) {
			this.targetId = targetId;
			this.flowIds = flowIds;
		}
	}

	/** Online status of users: statusTypes holds one entry per user id, at the same index. */
	public static class setUserOnlineStatusEvent {
		private List<String> userIds;
		private List<?> statusTypes;

		public setUserOnlineStatusEvent(List<String> userIds, List<?> statusTypes) {
			this.userIds = userIds;
			this.statusTypes = statusTypes;
		}

		public List<String> getUserIds() {
			return userIds;
		}

		@SuppressWarnings("unchecked")
		public <T> List<T> getStatusTypes() {
			return (List<T>) statusTypes;
		}
	}
}
