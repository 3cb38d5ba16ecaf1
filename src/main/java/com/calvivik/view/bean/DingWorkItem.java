/*
 * Record of one message with its receivers and replies; its equals and hashCode both depend only
 * on dingId and sendId.
 */
package com.calvivik.view.bean;

import java.util.List;

public class DingWorkItem {
	public String id;
	public String dingId;
	public String dingContent;
	public String dingTime;
	public String msgId;
	public String scopeid;
	public String sendId;
	public String sendUserName;
	public List<ReciverItem> dingRecivers;
	public List<DingReplysItem> dingReplys;

	/**
	 * DingReplysItem is an inner, non-static class, so each instance needs an enclosing
	 * DingWorkItem to be created.
	 */
	public class DingReplysItem {
		public String ReplyContent;
		public String ReplyDingId;
		public String ReplyHeadurl;
		public String ReplyTime;
		public String ReplyUserId;
		public String ReplyUserName;
	}

	/**
	 * obj is cast without a type check, and dingId is dereferenced, so callers must pass a
	 * DingWorkItem and dingId must be non-null; sendId is compared null-safely.
	 */
	@Override
	public boolean equals(Object obj) {
		 
		DingWorkItem tDingWorkItem = (DingWorkItem) obj;
		return dingId.equals(tDingWorkItem.dingId) && (sendId == null ? tDingWorkItem.sendId == null : sendId.equals(tDingWorkItem.sendId));
	 
	}

	@Override
	public int hashCode() {
		// The hash is taken from the concatenated text; for example dingId "7" and sendId "12"
		// hash the string "712", and a null sendId adds the text "null".
		return (dingId+sendId).hashCode();
	}
}
