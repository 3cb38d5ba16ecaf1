// Stand-in for the RongCloud IM SDK (io.rong.imkit.model.UIConversation): a conversation as the conversation list shows it.
package io.rong.imkit.model;

import android.text.Spannable;
import android.text.SpannableString;

import io.rong.imkit.RongContext;
import io.rong.imlib.model.Conversation;

public class UIConversation {
	private Conversation conversation;
	private Spannable conversationContent;

	/**
	 * gatherState is ignored in this stub; the SDK uses it to show a type's conversations gathered
	 * into one row.
	 */
	public static UIConversation obtain(Conversation conversation, boolean gatherState) {
		UIConversation c = new UIConversation();
		c.conversation = conversation;
		c.conversationContent = conversation.getLatestMessage() == null ? new SpannableString("")
				: RongContext.getInstance().getSummary(conversation.getLatestMessage());
		return c;
	}

	public Conversation getConversation() {
		return conversation;
	}

	public String getConversationTargetId() {
		return conversation.getTargetId();
	}

	public Conversation.ConversationType getConversationType() {
		return conversation.getConversationType();
	}

	public String getUIConversationTitle() {
		return conversation.getConversationTitle();
	}

	public Spannable getConversationContent() {
		return conversationContent;
	}

	public void setConversationContent(Spannable conversationContent) {
		this.conversationContent = conversationContent;
	}
}
