/*
 * Both public methods read the body with a pull parser, build one row per item through row, and
 * hand the list to send, which posts it to the handler. Each row gets a fresh uuid, the given time
 * and ids, and "0" for create_type and send_status. A parse error prints its stack trace, and the
 * rows built before it are still sent, so a non-null handler gets a message even when the list is
 * empty.
 */
package com.calvivik.view.xmpp;

import android.os.Handler;
import android.os.Message;
import android.util.Xml;

import com.calvivik.view.util.StringUtil;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Turns a received chat body into MessageRecord rows and hands them to the handler (message
 * what, obj the rows). A TextFlow gives one row per text span (content_type 0), picture (1) and
 * voice clip (2); a Map gives one location row (3) with the address and "lat,lon".
 */
public class HtmlRegexpUtils {

	public static void filterHtml(String content, String contactId, String time, Handler handler, int what,
			String fromLoginId, String receiveLoginId) {
		ArrayList<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(content));
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					String name = parser.getName();
					// nextText reads the span's text; blank spans are skipped, and a span holding
					// child elements makes nextText throw, ending the parse there.
					if ("span".equals(name)) {
						String text = parser.nextText();
						if (text != null && text.trim().length() > 0) {
							rows.add(row("0", text, contactId, time, fromLoginId, receiveLoginId));
						}
					} else if ("img".equals(name)) {
						// Picture and voice rows hold the source attribute, null when the element
						// has none.
						rows.add(row("1", parser.getAttributeValue(null, "source"), contactId, time, fromLoginId, receiveLoginId));
					} else if ("voice".equals(name)) {
						rows.add(row("2", parser.getAttributeValue(null, "source"), contactId, time, fromLoginId, receiveLoginId));
					}
				}
				// After nextText the parser stands on the span's end tag, so this moves past it.
				eventType = parser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		send(handler, what, rows);
	}

	public static void parserAmapPosition(String content, String contactId, String time, Handler handler, int what,
			String fromLoginId, String receiveLoginId) {
		ArrayList<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		String address = null;
		String latLon = null;
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(content));
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					// A later address or latLon element overwrites an earlier one.
					if ("address".equals(parser.getName())) {
						address = parser.nextText();
					} else if ("latLon".equals(parser.getName())) {
						latLon = parser.nextText();
					}
				}
				eventType = parser.next();
			}
			// The row is built even when either element is missing, holding null for it; an error
			// before this point sends an empty list instead.
			Map<String, String> row = row("3", address, contactId, time, fromLoginId, receiveLoginId);
			row.put("content_big_img", latLon);
			rows.add(row);
		} catch (Exception e) {
			e.printStackTrace();
		}
		send(handler, what, rows);
	}

	private static Map<String, String> row(String contentType, String content, String contactId, String time,
			String fromLoginId, String receiveLoginId) {
		Map<String, String> map = new HashMap<String, String>();
		// A fresh id for each row, even when rows come from the same body.
		map.put("uuid", StringUtil.getUid());
		map.put("create_date", time);
		map.put("content_type", contentType);
		map.put("content", content);
		map.put("contact_id", contactId);
		map.put("from_login_id", fromLoginId);
		map.put("receive_login_id", receiveLoginId);
		map.put("create_type", "0");
		map.put("send_status", "0");
		return map;
	}

	private static void send(Handler handler, int what, ArrayList<Map<String, String>> rows) {
		if (handler != null) {
			// obtainMessage sets what and obj; with a null handler the rows are dropped.
			Message msg = handler.obtainMessage(what, rows);
			handler.sendMessage(msg);
		}
	}

}
