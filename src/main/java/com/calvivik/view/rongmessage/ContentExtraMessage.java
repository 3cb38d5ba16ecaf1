package com.calvivik.view.rongmessage;

import org.json.JSONObject;

import io.rong.imlib.model.MessageContent;

/**
 * A message whose JSON body is {content, extra}: the text shown and the JSON of its details. The messages of
 * that shape (attachment, public notice, person card, rich text, Ding command, leaving a discussion) differ only
 * in their tag.
 */
public abstract class ContentExtraMessage extends MessageContent {
	private String content;
	private String extra;

	protected ContentExtraMessage() {
	}

	protected ContentExtraMessage(byte[] data) {
		try {
			JSONObject json = new JSONObject(new String(data, "UTF-8"));
			content = json.optString("content", null);
			extra = json.optString("extra", null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getExtra() {
		return extra;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}

	@Override
	public byte[] encode() {
		JSONObject json = new JSONObject();
		try {
			json.putOpt("content", content);
			json.putOpt("extra", extra);
			return json.toString().getBytes("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
