/*
 * Posts login and other methods to the test server's client.do through EMobileHttpClient and
 * checks the parsed replies. After login the session is kept in the client. Errors come back as
 * JSON carrying an errorno. syncData replies are turned into maps of plain values.
 */
package com.calvivik.view.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.TestEnv;

import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The application's HTTP client against the stand-in server: the login session and error replies. */
@RunWith(RobolectricTestRunner.class)
public class EMobileHttpClientTest {

	private final String url = TestEnv.serverAddress() + "/client.do";

	private JSONObject login(EMobileHttpClient client, String user, String password) throws Exception {
		return client.postAndGetJson(url, new BasicNameValuePair("method", "login"),
				new BasicNameValuePair("loginid", user), new BasicNameValuePair("password", password),
				new BasicNameValuePair("isneedmoulds", "0"), null);
	}

	@Test
	public void sessionOfTheLoginGoesWithLaterRequestsOnly() throws Exception {
		// This is the application's shared client, so the login's session is stored in the same
		// client the app itself uses.
		EMobileHttpClient client = EMobileApplication.mClient;
		assertTrue(login(client, "bob", "bob1").has("sessionkey"));
		// verifysession answers "1" while the request carries the session from the login.
		assertEquals("1", client.get(url + "?method=verifysession").trim());
		// the request without the session is refused as the server refuses a lost session
		JSONObject lost = client.getAndGetJsonWithNoSession(url + "?method=logout");
		assertEquals("005", lost.getString("errorno"));
		// The request sent without the session leaves the stored session in place.
		assertEquals("1", client.get(url + "?method=verifysession").trim());
	}

	@Test
	public void wrongPasswordComesBackAsTheServersError() throws Exception {
		// A fresh client, holding no session from other tests.
		JSONObject reply = login(new EMobileHttpClient(), "alice", "wrong");
		assertFalse(reply.has("sessionkey"));
		assertEquals("101", reply.getString("errorno"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void syncReplyBecomesPlainValues() throws Exception {
		EMobileHttpClient client = new EMobileHttpClient();
		String key = login(client, "carol", "carol1").getString("sessionkey");
		// post2 parses the reply into a Map; the session key comes from the login reply and is
		// sent as an ordinary parameter.
		Map<String, Object> reply = client.post2(url, new BasicNameValuePair("type", "HrmResource"),
				new BasicNameValuePair("sessionkey", key), new BasicNameValuePair("method", "syncData"));
		assertTrue(reply.get("timestamp") instanceof String);
		List<Map<String, Object>> rows = (List<Map<String, Object>>) reply.get("data");
		assertFalse(rows.isEmpty());
		// Every value in the first row is a String or null.
		for (Object value : rows.get(0).values()) {
			assertTrue(value == null || value instanceof String);
		}
	}
}
