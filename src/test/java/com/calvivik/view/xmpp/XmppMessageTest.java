/*
 * Checks what the chat client extracts from XMPP data. An online-users IQ is serialised with
 * getChildElementXML and parsed back through OnlineProvider, and the user ids must survive the
 * round trip. Rich-text and map message bodies are turned by HtmlRegexpUtils into row maps posted
 * to a main-looper Handler under the given what codes. The test then reads those rows'
 * content_type, content and sender fields.
 */
package com.calvivik.view.xmpp;

import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Xml;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Chat over XMPP: what the client reads out of the packets and message bodies it receives. */
@RunWith(RobolectricTestRunner.class)
public class XmppMessageTest {

	@Test
	public void onlineUsersComeBackFromTheirXml() throws Exception {
		UsersOnlineIQ sent = new UsersOnlineIQ();
		sent.addUser("alice");
		// The ampersand checks that escaping on the way out and unescaping on the way in
		// round-trip.
		sent.addUser("b&b");
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new StringReader(sent.getChildElementXML()));
		// Moves the parser onto the first tag, where the provider expects to start.
		parser.next();
		UsersOnlineIQ read = (UsersOnlineIQ) new OnlineProvider().parseIQ(parser);
		assertEquals(Arrays.asList("alice", "b&b"), read.getOnlineUserIDs());
		assertEquals(0, read.getIqType());
	}

	@Test
	public void receivedBodiesBecomeMessageRecordRows() {
		final List<Message> got = new ArrayList<Message>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Copies the message, because the looper recycles the original once handleMessage
				// returns.
				got.add(Message.obtain(msg));
			}
		};
		// The body holds a span of text and a paragraph with an image. Two rows are expected: the
		// text with content_type 0, then the image with type 1, whose content is its source
		// attribute.
		HtmlRegexpUtils.filterHtml("<TextFlow xmlns=\"http://ns.adobe.com/textLayout/2008\"><span>hi bob</span>"
				+ "<p><img source=\"a.jpg\"/></p></TextFlow>", "alice", "2024-01-02 03:04:05", handler, 1001, "alice", "bob");
		// A map body becomes one row of type 3, with the address as content and the latLon pair in
		// content_big_img.
		HtmlRegexpUtils.parserAmapPosition("<Map><address>Main St 1</address><latLon>30.5,120.1</latLon></Map>", "g1",
				"2024-01-02 03:04:06", handler, 1002, "carol", "bob");
		// Both results are posted, and arrive only when the looper is idled, in posting order, as
		// got.get(0) and got.get(1) assume.
		ShadowLooper.idleMainLooper();

		assertEquals(1001, got.get(0).what);
		@SuppressWarnings("unchecked")
		List<Map<String, String>> text = (List<Map<String, String>>) got.get(0).obj;
		assertEquals(2, text.size());
		assertEquals("0", text.get(0).get("content_type"));
		assertEquals("hi bob", text.get(0).get("content"));
		assertEquals("1", text.get(1).get("content_type"));
		assertEquals("a.jpg", text.get(1).get("content"));
		assertEquals("alice", text.get(0).get("contact_id"));
		assertEquals("2024-01-02 03:04:05", text.get(0).get("create_date"));

		assertEquals(1002, got.get(1).what);
		@SuppressWarnings("unchecked")
		Map<String, String> place = ((List<Map<String, String>>) got.get(1).obj).get(0);
		assertEquals("3", place.get("content_type"));
		assertEquals("Main St 1", place.get("content"));
		assertEquals("30.5,120.1", place.get("content_big_img"));
		assertEquals("carol", place.get("from_login_id"));
	}
}
