package com.calvivik.view.push.xmpp;

/**
 * Told whether a chat request was answered. XmppClient sets messageId to the request's packet id
 * and fails the callback once it has waited two minutes past sendTime, its creation time.
 */
public abstract class OnMessageSendStatueCallBack {

	public String messageId;

	public long sendTime = System.currentTimeMillis();

	public abstract void onScuccess(String messageId, Object obj);

	public abstract void onFailed(String messageId, Object obj);

}
