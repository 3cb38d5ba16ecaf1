package com.calvivik.view.rongmessage;

import org.json.JSONException;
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
		this(parse(data));
	}

	/** A message of this shape with more fields reads them from the same body. */
	protected ContentExtraMessage(JSONObject json) {
		content = json.optString("content", null);
		extra = json.optString("extra", null);
	}

	/** The JSON body of data; an empty one where data is no JSON. */
	protected static JSONObject parse(byte[] data) {
		try {
			return new JSONObject(new String(data, "UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
			return new JSONObject();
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

	/** The JSON body; a message with more fields adds them. */
	protected JSONObject toJson() throws JSONException {
		return new JSONObject().putOpt("content", content).putOpt("extra", extra);
	}

	@Override
	public byte[] encode() {
		try {
			return toJson().toString().getBytes("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
