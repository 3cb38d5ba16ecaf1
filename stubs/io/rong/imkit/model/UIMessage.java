// Stand-in for the RongCloud IM SDK (io.rong.imkit.model.UIMessage): a message as the message list shows it, with its
// upload progress and sender details.
package io.rong.imkit.model;

import io.rong.imkit.userInfoCache.RongUserInfoManager;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;

public class UIMessage extends Message {

	public static UIMessage obtain(Message message) {
		UIMessage m = new UIMessage();
		m.setConversationType(message.getConversationType());
		m.setTargetId(message.getTargetId());
		m.setMessageId(message.getMessageId());
		m.setMessageDirection(message.getMessageDirection());
		m.setSenderUserId(message.getSenderUserId());
		m.setReceivedStatus(message.getReceivedStatus());
		m.setSentStatus(message.getSentStatus());
		m.setReceivedTime(message.getReceivedTime());
		m.setSentTime(message.getSentTime());
		m.setObjectName(message.getObjectName());
		m.setContent(message.getContent());
		m.setExtra(message.getExtra());
		return m;
	}

	/**
	 * The SDK's UIMessage keeps its progress in a field that setProgress fills, while this stub
	 * has no setter and asks RongIMClient for the progress by message id on each call.
	 */
	public int getProgress() {
		return RongIMClient.getInstance().getProgress(getMessageId());
	}

	public UserInfo getUserInfo() {
		return RongUserInfoManager.getInstance().getUserInfo(getSenderUserId());
	}
}
