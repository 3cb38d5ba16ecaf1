/*
 * Runs the app's chat against a local XMPP server. setUp starts the server through a script and
 * logs alice in, which fills Constants.config with the chat domain. alice then connects through
 * MessageService, while bob and carol use plain Smack connections that record each message body as
 * JSON. Callbacks and lists are filled on other threads and checked by polling through
 * TestEnv.await, so the shared lists are synchronized. The tests cover one-to-one messages, online
 * status, sent times, group creation, renaming and membership, a shared file, and the failure when
 * no chat connection is open.
 */
package com.calvivik.view.push.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.calvivik.pad.TestEnv;
import com.calvivik.view.http.CustomMultipartEntity;
import com.calvivik.view.http.EMobileHttpClientData;
import com.calvivik.view.push.MessageService;
import com.calvivik.view.sqlite.MessageDatabaseManager;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.Constants;

import io.rong.imlib.model.Discussion;
import io.rong.message.TextMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The Openfire chat against the stand-in chat server (stubs/prosody, started here when
 * it does not answer yet): alice on the app, bob and carol on their own phones (plain XMPP
 * connections).
 */
@RunWith(RobolectricTestRunner.class)
public class XmppChatTest {

	/**
	 * Every phone opened by phone() is added here, so tearDown can disconnect each one.
	 */
	private final List<XMPPTCPConnection> phones = new ArrayList<XMPPTCPConnection>();

	@Before
	public void setUp() throws Exception {
		Process p = new ProcessBuilder("bash", "stubs/prosody/start.sh").inheritIO().start();
		// The script must exit with 0; any other code fails the test before the login.
		assertEquals("stand-in chat server started", 0, p.waitFor());
		TestEnv.logIn("alice", "alice1");
		// what the login reply names: openfireHost 127.0.0.1, openfireDomain localhost
		assertEquals("localhost", Constants.config.openfireDomain);
	}

	@After
	public void tearDown() throws Exception {
		// The phones are closed first, then the app's own connection through
		// XmppConnection.closeConnection.
		for (XMPPTCPConnection phone : phones) {
			phone.disconnect();
		}
		XmppConnection.closeConnection();
	}

	/** Another user's phone, signed in as "<id>|<ryudid>". */
	private XMPPTCPConnection phone(String id, String password, final List<JSONObject> received) throws Exception {
		ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", 5222, "localhost");
		XMPPTCPConnection phone = new XMPPTCPConnection(config);
		phone.addPacketListener(new PacketListener() {
			@Override
			public void processPacket(Packet packet) {
				// Only messages with a body are kept; each body is parsed as JSON, and the
				// sender's address is added under "from" so tests can check who sent it.
				if (packet instanceof Message && ((Message) packet).getBody() != null) {
					try {
						JSONObject body = new JSONObject(((Message) packet).getBody());
						body.put("from", packet.getFrom());
						received.add(body);
					} catch (Exception e) {
						// A body that is not JSON is printed and left out of the list.
						e.printStackTrace();
					}
				}
			}
		}, null);
		phone.connect();
		// The resource "mobile" appears in the full address that the online status reports below.
		phone.login(TestEnv.rongId(id), password, "mobile");
		phones.add(phone);
		return phone;
	}

	/** Signs alice's app in to the chat server as the Openfire chat does. */
	private List<io.rong.imlib.model.Message> connectAlice() throws Exception {
		// Filled from the chat service's callback, so it is synchronized; the one-slot array lets
		// the anonymous callback hand back the connected id.
		final List<io.rong.imlib.model.Message> received = Collections.synchronizedList(new ArrayList<io.rong.imlib.model.Message>());
		final String[] connected = new String[1];
		MessageService service = MessageService.getInstance();
		service.setConnectCallBack(new ActivityUtil.ConnectCallBack() {
			@Override
			public void onSuccess(String userId) {
				connected[0] = userId;
			}
		});
		service.setOnReciveMessageListener(new MessageDatabaseManager.OnReceiveMessageListener() {
			@Override
			public boolean onReceived(io.rong.imlib.model.Message message, int left) {
				received.add(message);
				return true;
			}
		});
		// Starts the app's connection with alice's id and password; it completes later, which
		// onSuccess signals.
		service.start(TestEnv.rongId("1"), "alice1");
		TestEnv.await("the connection", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return connected[0] != null;
			}
		});
		assertEquals(TestEnv.rongId("1"), connected[0]);
		return received;
	}

	private static class Reply extends OnMessageSendStatueCallBack {
		/**
		 * result stays null until onScuccess runs, and a null payload becomes "" so an answer
		 * without data still ends the wait.
		 */
		Object result;
		boolean failed;

		@Override
		public void onScuccess(String msg, Object obj) {
			result = obj == null ? "" : obj;
		}

		@Override
		public void onFailed(String msg, Object obj) {
			failed = true;
		}

		/**
		 * Polls until either callback has run, then fails the test unless that callback was
		 * onScuccess.
		 */
		Object await() throws Exception {
			TestEnv.await("the answer", new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return result != null || failed;
				}
			});
			assertTrue("the chat server answered", result != null);
			return result;
		}
	}

	private static void waitForCount(final List<?> list, final int count) throws Exception {
		TestEnv.await("the messages", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list.size() >= count;
			}
		});
		// If too few messages came, the check after the wait reports how many did.
		assertTrue("got " + list.size() + " of " + count, list.size() >= count);
	}

	@Test
	public void twoUsersChatAndSeeEachOtherOnline() throws Exception {
		List<JSONObject> bobGot = Collections.synchronizedList(new ArrayList<JSONObject>());
		XMPPTCPConnection bob = phone("2", "bob1", bobGot);
		List<io.rong.imlib.model.Message> aliceGot = connectAlice();

		Reply status = new Reply();
		// Asks about bob, who is connected, and carol, who has no phone in this test.
		XmppClient.getInstance().getUserOnLineStatus(Arrays.asList(TestEnv.rongId("2"), TestEnv.rongId("3")), status);
		JSONArray online = (JSONArray) status.await();
		// The first entry lists online users by their full address including the resource, and the
		// second lists offline users by their bare address.
		assertEquals("2|emobile@localhost/mobile", online.getJSONObject(0).getJSONArray("onlineUsers").getString(0));
		assertEquals("3|emobile@localhost", online.getJSONObject(1).getJSONArray("offlineUsers").getString(0));

		Reply sent = new Reply();
		XmppClient.getInstance().sendSingleMessage(TestEnv.rongId("2"), "hello bob", sent);
		sent.await();
		waitForCount(bobGot, 1);
		// The app sends JSON bodies with the message type in objectName and the text in content.
		assertEquals("RC:TxtMsg", bobGot.get(0).getString("objectName"));
		assertEquals("hello bob", bobGot.get(0).getString("content"));

		// bob answers with a plain XMPP chat message to alice's id at the localhost domain, in the
		// same JSON form.
		Message answer = new Message(TestEnv.rongId("1") + "@localhost", Message.Type.chat);
		answer.setBody(new JSONObject().put("objectName", "RC:TxtMsg").put("content", "hi alice").toString());
		bob.sendPacket(answer);
		waitForCount(aliceGot, 1);
		assertEquals("hi alice", ((TextMessage) aliceGot.get(0).getContent()).getContent());
		// The target is bob's id, without any domain or resource.
		assertEquals(TestEnv.rongId("2"), aliceGot.get(0).getTargetId());
	}

	@Test
	public void messageStampedInUtcKeepsItsSentTimeOutsideChina() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// A zone away from UTC; it is restored in finally so later tests see the original default.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
		try {
			XMPPTCPConnection bob = phone("2", "bob1", new ArrayList<JSONObject>());
			List<io.rong.imlib.model.Message> aliceGot = connectAlice();

			Message answer = new Message(TestEnv.rongId("1") + "@localhost", Message.Type.chat);
			answer.setBody(new JSONObject().put("objectName", "RC:TxtMsg").put("content", "sent at ten").toString());
			DefaultPacketExtension time = new DefaultPacketExtension("time", "urn:xmpp:time");
			// An XMPP time extension carries a UTC stamp, and the stored sent time must equal that
			// instant's epoch milliseconds whatever the default zone is.
			time.setValue("stamp", "2026-01-05T10:00:00.000Z");
			answer.addExtension(time);
			bob.sendPacket(answer);
			waitForCount(aliceGot, 1);
			assertEquals(Instant.parse("2026-01-05T10:00:00Z").toEpochMilli(), aliceGot.get(0).getSentTime());
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void groupNamedWithAnAmpersandIsCreated() throws Exception {
		connectAlice();
		Reply created = new Reply();
		// The name contains &, < and >, which XML needs escaped, and the reply must give it back
		// unchanged.
		XmppClient.getInstance().createGroup("R&D <2026>", new ArrayList<String>(), created);
		assertEquals("R&D <2026>", ((JSONObject) created.await()).getString("groupName"));
	}

	@Test
	public void requestFailsAtOnceWithoutAChatConnection() {
		Reply renamed = new Reply();
		// alice never connected here, and failed is read right after the call, so the failure must
		// be reported before changeGroupName returns.
		XmppClient.getInstance().changeGroupName("g1", "Trip", renamed);
		assertTrue(renamed.failed);
	}

	@Test
	public void groupIsCreatedRenamedGetsAndLosesAMemberAndSharesAFile() throws Exception {
		List<JSONObject> bobGot = Collections.synchronizedList(new ArrayList<JSONObject>());
		List<JSONObject> carolGot = Collections.synchronizedList(new ArrayList<JSONObject>());
		phone("2", "bob1", bobGot);
		phone("3", "carol1", carolGot);
		connectAlice();
		MessageDatabaseManager chats = MessageDatabaseManager.getInstance();

		final Discussion[] created = new Discussion[1];
		// A group whose only invited member is bob, created through the app's database manager.
		chats.createDiscussion("Trip", new ArrayList<String>(Arrays.asList(TestEnv.rongId("2"))),
				new MessageDatabaseManager.CreateDiscussionCallback() {
					@Override
					public void onComplete(Discussion discussion) {
						created[0] = discussion;
					}

					@Override
					public void onFailure(int errorCode) {
					}
				});
		TestEnv.await("the group", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return created[0] != null;
			}
		});
		String group = created[0].getId();
		waitForCount(bobGot, 1);
		assertEquals("RC:DizNtf", bobGot.get(0).getString("objectName"));
		// The creation notice reaches bob from alice's id at the group.localhost domain, with the
		// group id as the resource.
		assertEquals(TestEnv.rongId("1") + "@group.localhost/" + group, bobGot.get(0).getString("from"));

		final List<String> done = Collections.synchronizedList(new ArrayList<String>());
		// One listener serves both database operations, and done collects their outcomes in order.
		MessageDatabaseManager.OnDataBaseOperateListener listener = new MessageDatabaseManager.OnDataBaseOperateListener() {
			@Override
			public void onOperateSuccess() {
				done.add("ok");
			}

			@Override
			public void onOperateFailed(int i) {
				done.add("failed " + i);
			}
		};
		chats.setDiscussionName(group, "Trip to Hangzhou", listener);
		waitForCount(done, 1);
		assertEquals("ok", done.get(0));
		// The local conversation, looked up with type "2", carries the new title.
		assertEquals("Trip to Hangzhou", chats.getConversionByTargetID(group, "2").getConversationTitle());

		Reply added = new Reply();
		XmppClient.getInstance().addGroupMembers(group, Arrays.asList(TestEnv.rongId("3")), added);
		JSONObject members = (JSONObject) added.await();
		// Three members: alice, bob and now carol.
		assertEquals(3, members.getJSONArray("members").length());
		XmppClient.getInstance().sendMulMessage(group, "see you at eight", null);
		// carol receives one message before the group text, so the group text is her second.
		waitForCount(carolGot, 2);
		assertEquals("see you at eight", carolGot.get(1).getString("content"));

		chats.removeDiscussionMember(group, TestEnv.rongId("3"), listener);
		waitForCount(done, 2);
		assertEquals("ok", done.get(1));
		waitForCount(carolGot, 3);
		// Her third message, sent after the removal, has type "2".
		assertEquals("2", carolGot.get(2).getString("type"));

		// a file shared in the group, as the group's file screen uploads it, and bob fetches it
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "plan.txt");
		FileOutputStream out = new FileOutputStream(file);
		out.write("day 1: West Lake".getBytes("UTF-8"));
		out.close();
		// A multipart body with the file name and the file, as the upload expects; the progress
		// reports are ignored.
		CustomMultipartEntity entity = new CustomMultipartEntity(new CustomMultipartEntity.ProgressListener() {
			@Override
			public void transferred(long num) {
			}
		});
		entity.addPart("uploadFileName", new StringBody("plan.txt"));
		entity.addPart("uploadFile", new FileBody(file));
		// The upload returns the new document's id, and download.do serves the same bytes under
		// that id.
		String docId = EMobileHttpClientData.uploadSharedFiles("12", "", group, "text/plain", "plan.txt", entity);
		assertNotNull(docId);
		InputStream in = new URL(TestEnv.serverAddress() + "/download.do?fileid=" + docId).openStream();
		assertEquals("day 1: West Lake", new String(in.readAllBytes(), "UTF-8"));
		in.close();
	}
}
