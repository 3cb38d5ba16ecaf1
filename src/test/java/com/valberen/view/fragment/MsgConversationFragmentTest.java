package com.valberen.view.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.R;
import com.calvivik.pad.TestEnv;
import com.calvivik.pad.WorkCenterPadActivity;
import com.calvivik.pad.workflow.MainFlowFragment;
import com.calvivik.view.DiscussionTitleActivity;
import com.calvivik.view.DocScreens;
import com.calvivik.view.MsgReadDetailActivity;
import com.calvivik.view.NewNoticeEditActivity;
import com.calvivik.view.ResendListActivity;
import com.calvivik.view.RongIMLocationActivity;
import com.calvivik.view.SelectImageActivity;
import com.calvivik.view.ShareActivity;
import com.calvivik.view.push.xmpp.XmppConnection;
import com.calvivik.view.rongmessage.RCPublicNoticeMessage;
import com.calvivik.view.sqlite.EM_DBHelper;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import io.rong.imkit.RongIM;
import io.rong.imkit.model.UIConversation;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Discussion;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.ImageMessage;
import io.rong.message.LocationMessage;
import io.rong.message.TextMessage;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Chat between two seeded users on the stand-in server, through the conversation screen and its kit. */
@RunWith(RobolectricTestRunner.class)
public class MsgConversationFragmentTest {

	/**
	 * The main screen that open() started last. It is static because open() is static, so it is
	 * also the value that tests after an open() call pass to switchUser or inspect for started
	 * activities; it keeps a stale value until the next open().
	 */
	private static ActivityController<WorkCenterPadActivity> current;

	/** Messages still coming to the last user would reach the next test's screens before it starts. */
	@After
	public void disconnectChat() {
		// Runs after every test, including failed ones, so a later test starts with no chat
		// connection left over.
		RongIMClient.getInstance().disconnect();
	}

	/** The main screen opens the conversation that the kit's rong:// intent names. */
	private static MsgConversationFragment open(String targetId, Conversation.ConversationType type) throws Exception {
		// Each call builds a fresh main screen and overwrites current; the screen that was there
		// before is not destroyed here.
		current = startMain();
		// The conversation type's name in lower case is the path segment, the same place where the
		// discussion tests write "discussion" directly, and the target id travels as the targetId
		// query parameter.
		current.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("rong://com.calvivik.pad/conversation/"
				+ type.getName().toLowerCase() + "?targetId=" + targetId)));
		// Runs the intent handling and the fragment change that follows it, so that shown() finds
		// the conversation fragment already attached.
		shadowOf(Looper.getMainLooper()).idle();
		return shown(current, MsgConversationFragment.class);
	}

	/** The device changes hands: the main screen closes, the next user logs in and the chat connects. */
	private static void switchUser(ActivityController<WorkCenterPadActivity> main, String user, String password) throws Exception {
		// The old main screen is destroyed before the next login, so its chat callbacks and
		// fetches do not run under the next user.
		main.pause().stop().destroy();
		TestEnv.logInAndConnectChat(user, password);
	}

	/**
	 * Reads up to 100 messages of one conversation from the chat client's local store, with -1 as
	 * the starting message id; the forwarding test reads index 0 of this list as the newest
	 * message.
	 */
	private static List<Message> history(Conversation.ConversationType type, String targetId) {
		return RongIMClient.getInstance().getHistoryMessages(type, targetId, -1, 100);
	}

	/**
	 * Waits until the conversation holds at least count messages and every one of them has SENT
	 * status, so an earlier message still on its way also holds the wait.
	 */
	private static void waitSent(final Conversation.ConversationType type, final String targetId, final int count) throws Exception {
		TestEnv.await("the message sent", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				List<Message> list = history(type, targetId);
				// Fewer messages than asked for: e.g. count 3 with only the text and the picture
				// stored keeps waiting.
				if (list.size() < count)
					return false;
				for (Message m : list) {
					if (m.getSentStatus() != Message.SentStatus.SENT)
						return false;
				}
				return true;
			}
		});
	}

	/**
	 * The native graphics mode draws real bitmaps, which the bubble colour checks read pixel by
	 * pixel.
	 */
	@Test
	@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
	public void textPictureAndPlaceReachTheOtherWhoseReadingGoesBack() throws Exception {
		// The sender logs in first; everything the chat screen sends here goes out from this
		// account.
		TestEnv.logInAndConnectChat("carol", "carol1");
		// Seeded user 2, converted by rongId into the target id that the chat client uses.
		final String bob = TestEnv.rongId("2");
		MsgConversationFragment chat = open(bob, Conversation.ConversationType.PRIVATE);
		View bar = chat.getView();
		type(bar, "Lunch at noon?");

		// An 8 by 8 PNG written into the app's cache directory, so that a real image file exists
		// at the path handed to sendImageMessage.
		File picture = new File(EMobileApplication.mApplication.getCacheDir(), "menu.png");
		FileOutputStream out = new FileOutputStream(picture);
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// The picture is sent directly through the utility, not through the picture picker, so no
		// picker screen has to run.
		assertTrue(ActivityUtil.sendImageMessage(picture.getPath(), Conversation.ConversationType.PRIVATE, bob, chat.getActivity()));

		// the location plug-in opens the map screen, and the place picked there is sent
		clickText(bar, "+");
		// clickText("+") opened the plug-in panel above; this picks the location plug-in by its
		// label.
		clickText(bar, chat.getString(R.string.rc_message_content_location));
		Intent map = shadowOf(chat.getActivity()).getNextStartedActivity();
		assertEquals(RongIMLocationActivity.class.getName(), map.getComponent().getClassName());
		// The map screen is never run; the location it would return is fed straight to the
		// callback the application kept, as if a place had been picked.
		EMobileApplication.mApplication.getLastLocationCallback().onSuccess(
				LocationMessage.obtain(31.23, 121.47, "People's Square", Uri.parse("http://example.invalid/map.png")));
		// Three: the text, the picture and the place.
		waitSent(Conversation.ConversationType.PRIVATE, bob, 3);
		// the text reads on carol's sent bubble
		int sent = bubbleContrastOf(text(chat.getView(), "Lunch at noon?"), 3.9);
		// the picture, sent once uploaded, is the latest and so shows on bob's screen
		String extra = null;
		// Keeps the extra of the last image message; its JSON holds the msg_id that the server's
		// read list and the local MsgReadStatus table both key on.
		for (Message m : history(Conversation.ConversationType.PRIVATE, bob)) {
			if (m.getContent() instanceof ImageMessage)
				extra = ((ImageMessage) m.getContent()).getExtra();
		}
		// This uuid ties the picture to its read record in the checks that follow.
		final String uuid = new JSONObject(extra).getString("msg_id");

		// bob sees the three with an unread count, and reading them tells carol
		switchUser(current, "bob", "bob1");
		final String carol = TestEnv.rongId("3");
		final List<MessageContent> got = new ArrayList<MessageContent>();
		// The list is cleared on each poll, so the count is of matches in the newest history only
		// and cannot pile up across polls.
		TestEnv.await("the messages", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				got.clear();
				for (Message m : history(Conversation.ConversationType.PRIVATE, carol)) {
					// The picture counts only once it has a remote uri, i.e. once the upload has
					// finished; the text and the place match on their content.
					if (m.getContent() instanceof TextMessage && "Lunch at noon?".equals(((TextMessage) m.getContent()).getContent())
							|| m.getContent() instanceof ImageMessage && ((ImageMessage) m.getContent()).getRemoteUri() != null
							|| m.getContent() instanceof LocationMessage && "People's Square".equals(((LocationMessage) m.getContent()).getPoi()))
						got.add(m.getContent());
				}
				return got.size() == 3;
			}
		});
		// Before the chat is opened every message in it is unread, so the unread count equals the
		// whole history's size.
		assertEquals(history(Conversation.ConversationType.PRIVATE, carol).size(),
				RongIMClient.getInstance().getConversation(Conversation.ConversationType.PRIVATE, carol).getUnreadMessageCount());

		// the place reads its name in the chat, and a tap on it opens the map screen
		View withCarol = open(carol, Conversation.ConversationType.PRIVATE).getView();
		// the text reads on bob's received bubble too, whose hue tells it from a sent one
		assertTrue(huesApart(sent, bubbleContrastOf(text(withCarol, "Lunch at noon?"), 3.9)) >= 30);
		// Tapping the place's name in the chat is what starts the map screen.
		text(withCarol, "People's Square").performClick();
		// current here is the main screen started by the open() call above.
		assertEquals(RongIMLocationActivity.class.getName(), shadowOf(current.get()).getNextStartedActivity().getComponent().getClassName());
		// Opening the conversation has marked it read on the device.
		assertEquals(0, RongIMClient.getInstance().getConversation(Conversation.ConversationType.PRIVATE, carol).getUnreadMessageCount());
		TestEnv.await("the reading on the server", new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				// The server's base address is serverAdd without its "/client.do" part; the
				// getmsgread answer lists, per sent message, its uuid and the ids that read it.
				JSONArray reads = EMobileApplication.mClient.postAndGetJson(Constants.serverAdd.replace("/client.do", "")
						+ "/mobile/plugin/rong/postjson.jsp", new BasicNameValuePair("operation", "getmsgread"),
						new BasicNameValuePair("sendid", "3")).getJSONArray("list");
				for (int i = 0; i < reads.length(); i++) {
					if (uuid.equals(reads.getJSONObject(i).getString("uuid")))
						return "2".equals(reads.getJSONObject(i).getJSONArray("readids").optString(0));
				}
				return false;
			}
		});

		// alice uses the device a while; bob, back, still has his chat with carol, read
		current.pause().stop().destroy();
		TestEnv.logInAndConnectChat("alice", "alice1");
		TestEnv.logInAndConnectChat("bob", "bob1");
		// The read state survives other users' logins: the unread count is still zero.
		assertEquals(0, RongIMClient.getInstance().getConversation(Conversation.ConversationType.PRIVATE, carol).getUnreadMessageCount());

		// carol's message centre fetches who read what she sent
		TestEnv.logIn("carol", "carol1");
		// Asks the server who read the sender's messages; the poll below watches its result land
		// in the local table.
		ActivityUtil.getMsgReadIdsFromWeb(null);
		final String sql = "select has_read_user_ids from MsgReadStatus where msg_only_uuid = '" + uuid + "'";
		TestEnv.await("the messages received", new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				ArrayList<Map<String, String>> rows = EM_DBHelper.getEMDBHelper().queryBySql(sql);
				// String.valueOf turns a missing column into the text "null", so contains() is
				// called safely and just returns false until the ids arrive.
				return !rows.isEmpty() && String.valueOf(rows.get(0).get("has_read_user_ids")).contains(bob);
			}
		});
	}

	@Test
	public void onATurkishDeviceTheChatAndItsPicturePickerOpen() throws Exception {
		TestEnv.logInAndConnectChat("carol", "carol1");
		// The default locale is saved so the finally block can put it back; without that every
		// later test in the same JVM would run in Turkish.
		Locale given = Locale.getDefault();
		// Turkish maps the letter i to upper and lower case differently from English, so any
		// locale-dependent case conversion on the way to the picker runs under it here.
		Locale.setDefault(new Locale("tr", "TR"));
		try {
			View bar = open(TestEnv.rongId("2"), Conversation.ConversationType.PRIVATE).getView();
			clickText(bar, "+");
			clickText(bar, bar.getContext().getString(R.string.picture));
			String last = null;
			// Drains every activity the main screen started and keeps the class name of the last
			// one that names a component; intents with no component leave last unchanged.
			for (Intent next; (next = shadowOf(current.get()).getNextStartedActivity()) != null; )
				last = next.getComponent() == null ? last : next.getComponent().getClassName();
			assertEquals(SelectImageActivity.class.getName(), last);
		} finally {
			Locale.setDefault(given);
		}
	}

	/**
	 * A discussion of three is made, renamed through its title screen, and one member leaves it
	 * from the settings.
	 */
	@Test
	public void discussionOfThreeIsRenamedAndOneLeaves() throws Exception {
		TestEnv.logInAndConnectChat("alice", "alice1");
		ActivityController<WorkCenterPadActivity> main = startMain();
		RongIM.getInstance().createDiscussionChat(main.get(), Arrays.asList(TestEnv.rongId("2"), TestEnv.rongId("3")), "Bob,Carol");
		final String id = deliver(main);
		MsgConversationFragment chat = shown(main, MsgConversationFragment.class);
		// The creator and the two invited users.
		assertEquals(3, discussion(id).getMemberIdList().size());

		// the settings screen hands the discussion to the title screen
		rename(id, "Lunch club");
		assertEquals("Lunch club", discussion(id).getName());
		// The new name shows both on the server's discussion and in the title bar of the open
		// chat.
		assertEquals("Lunch club", ((TextView) chat.getView().findViewById(R.id.title)).getText().toString());

		// carol leaves through the chat's settings
		switchUser(main, "carol", "carol1");
		// A new main screen for the member who is about to leave; the old one was destroyed in
		// switchUser.
		main = startMain();
		main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("rong://com.calvivik.pad/conversation/discussion?targetId=" + id)));
		shadowOf(Looper.getMainLooper()).idle();
		// The menu opens the chat's settings through another started intent, which deliver passes
		// back to the main screen; its return value is not needed here.
		shown(main, MsgConversationFragment.class).getView().findViewById(R.id.menu_layout).performClick();
		deliver(main);
		// the settings' members row opens the members: Back, each row's Delete, Creator on alice's row only
		shown(main, ConversationSettingFragment.class).getView().findViewById(R.id.rl_discussion_content).performClick();
		// The members row starts a separate activity; it is built here from the intent the main
		// screen started.
		Intent opened = shadowOf(main.get()).getNextStartedActivity();
		final Activity members = Robolectric.buildActivity(com.calvivik.view.ShowDiscussionMemberActivity.class, opened).setup().get();
		TestEnv.await("the members", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				ListView list = (ListView) members.findViewById(R.id.list_view);
				// The member count leaves out header and footer views, so 3 means exactly the
				// three members.
				return list.getAdapter() != null && list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 3;
			}
		});
		assertEquals("Back", ((TextView) members.findViewById(R.id.top_back)).getText().toString());
		ListView memberList = (ListView) members.findViewById(R.id.list_view);
		String creators = "";
		// Every row has a Delete button and a Creator label with the same text; only the label's
		// visibility tells the creator apart.
		for (int i = memberList.getHeaderViewsCount(); i < memberList.getHeaderViewsCount() + 3; i++) {
			View row = memberList.getAdapter().getView(i, null, memberList);
			assertEquals("Delete", ((TextView) row.findViewById(R.id.bt_delete)).getText().toString());
			TextView creator = (TextView) row.findViewById(R.id.tv_createor);
			assertEquals("Creator", creator.getText().toString());
			if (creator.getVisibility() == View.VISIBLE) {
				creators += ((TextView) row.findViewById(R.id.lastname)).getText();
			}
		}
		// The visible labels' names joined: a single name here means exactly one row shows
		// Creator, e.g. two visible labels would join two names and fail.
		assertEquals("Alice Wang", creators);
		members.finish();
		// The settings' delete button takes the current user out of the discussion.
		shown(main, ConversationSettingFragment.class).getView().findViewById(R.id.de_fr_delete).performClick();
		final String carol = TestEnv.rongId("3");
		TestEnv.await("the member gone", new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				// Asks the server again on each poll until the leaver's id is gone from the member
				// list.
				return !discussion(id).getMemberIdList().contains(carol);
			}
		});
		assertEquals(2, discussion(id).getMemberIdList().size());
		// The leaver's device no longer holds the conversation at all.
		assertEquals(null, RongIMClient.getInstance().getConversation(Conversation.ConversationType.DISCUSSION, id));
	}

	@Test
	public void messageCentreListsAChatWithItsUnreadCountAndOpensIt() throws Exception {
		TestEnv.logInAndConnectChat("carol", "carol1");
		String bob = TestEnv.rongId("2");
		// Sent with no callbacks; waitSent then polls the history for the SENT status.
		RongIMClient.getInstance().sendMessage(Conversation.ConversationType.PRIVATE, bob, TextMessage.obtain("In the office today?"), null, null, null, null);
		waitSent(Conversation.ConversationType.PRIVATE, bob, 1);

		// No main screen was started for the sender, so logging the receiver in needs no
		// switchUser.
		TestEnv.logInAndConnectChat("bob", "bob1");
		ActivityController<WorkCenterPadActivity> main = startMain();
		String carol = TestEnv.rongId("3");
		// The row must show an unread count of 1 and the sender's name before it is tapped and
		// opened.
		View row = openUnreadRow(main, carol, "Carol Zhang");
		assertNotNull(text(row, "In the office today?"));
		// Opening the chat from its row clears the unread count.
		assertEquals(0, RongIMClient.getInstance().getConversation(Conversation.ConversationType.PRIVATE, carol).getUnreadMessageCount());
	}

	@Test
	public void workflowToDoReachesTheMessageCentreAndOpensTheFlow() throws Exception {
		TestEnv.logIn("alice", "alice1");
		// Submits a new request in workflow 20 through the server page directly; the returned
		// stream is closed unread, only the side effect matters.
		EMobileApplication.mClient.postAndGetInputStream(Constants.serverAdd.replace("/client.do", "") + "/mobile/plugin/1/view.jsp",
				new BasicNameValuePair("workflowid", "20"), new BasicNameValuePair("op", "submit"),
				new BasicNameValuePair("f_title", "Hotel in Lyon"), new BasicNameValuePair("sessionkey", Constants.sessionKey)).close();

		// bob, its first approver, finds it under the workflow type's sender in his message centre
		TestEnv.logInAndConnectChat("bob", "bob1");
		ActivityController<WorkCenterPadActivity> main = startMain();
		ListView list = conversations(main);
		// The workflow's row in the message centre has a target id built from the workflow id,
		// "wf" and the ryudid stored for the logged-in user.
		int at = rowOf(list, "20|wf|" + EMobileApplication.mPref.getString("ryudid", ""));
		list.performItemClick(list.getAdapter().getView(at, null, list), at, at);
		shadowOf(Looper.getMainLooper()).idle();
		final View messages = shown(main, WorkMessageMainFragment.class).getView();
		final int[] row = {-1};
		TestEnv.await("the row", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				ListView flows = (ListView) messages.findViewById(R.id.list_view);
				// Headers and footers are skipped; the last row whose title matches is kept.
				for (int i = flows.getHeaderViewsCount(); i < flows.getAdapter().getCount() - flows.getFooterViewsCount(); i++) {
					View v = flows.getAdapter().getView(i, null, flows);
					if ("To do: Hotel in Lyon".equals(((TextView) v.findViewById(R.id.title)).getText().toString()))
						row[0] = i;
				}
				return row[0] >= 0;
			}
		});
		ListView flows = (ListView) messages.findViewById(R.id.list_view);
		// Tapping the to-do row is what opens the flow's own fragment.
		flows.performItemClick(flows.getAdapter().getView(row[0], null, flows), row[0], row[0]);
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(shown(main, MainFlowFragment.class));
	}

	/**
	 * A discussion message read by one of two members: the sender's read detail lists one reader
	 * and one who has not read.
	 */
	@Test
	public void senderSeesWhoReadHerDiscussionMessage() throws Exception {
		TestEnv.logInAndConnectChat("alice", "alice1");
		ActivityController<WorkCenterPadActivity> main = startMain();
		RongIM.getInstance().createDiscussionChat(main.get(), Arrays.asList(TestEnv.rongId("2"), TestEnv.rongId("3")), "Budget");
		final String id = deliver(main);
		type(shown(main, MsgConversationFragment.class).getView(), "Numbers by Monday");
		waitSent(Conversation.ConversationType.DISCUSSION, id, 1);
		// Only this discussion's rows that carry a uuid, so rows without a message key are left
		// out.
		final String sql = "select msg_only_uuid, has_read_user_ids from MsgReadStatus where conversation_id = '" + id + "' and msg_only_uuid is not null";
		TestEnv.await("the stored row", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !EM_DBHelper.getEMDBHelper().queryBySql(sql).isEmpty();
			}
		});
		final String uuid = EM_DBHelper.getEMDBHelper().queryBySql(sql).get(0).get("msg_only_uuid");

		// bob opens the discussion and so reads it; carol does not
		switchUser(main, "bob", "bob1");
		// The message must be in the receiver's store before the chat opens, so that opening it
		// counts as reading it.
		TestEnv.await("the message", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return history(Conversation.ConversationType.DISCUSSION, id).size() == 1;
			}
		});
		open(id, Conversation.ConversationType.DISCUSSION);
		TestEnv.await("the reading on the server", new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				JSONArray reads = EMobileApplication.mClient.postAndGetJson(Constants.serverAdd.replace("/client.do", "")
						+ "/mobile/plugin/rong/postjson.jsp", new BasicNameValuePair("operation", "getmsgread"),
						new BasicNameValuePair("sendid", "1")).getJSONArray("list");
				for (int i = 0; i < reads.length(); i++) {
					if (uuid.equals(reads.getJSONObject(i).getString("uuid")))
						return reads.getJSONObject(i).getJSONArray("readids").length() == 1;
				}
				return false;
			}
		});

		// alice's message centre fetches who read what she sent; the read detail opens on her message's uuid, as its read count does
		switchUser(current, "alice", "alice1");
		startMain();
		TestEnv.await("the readers", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Idles the main looper for a second per poll, letting posts scheduled with a
				// delay run while the readers are fetched.
				ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
				ArrayList<Map<String, String>> rows = EM_DBHelper.getEMDBHelper().queryBySql(sql);
				return !rows.isEmpty() && String.valueOf(rows.get(0).get("has_read_user_ids")).contains(TestEnv.rongId("2"));
			}
		});
		// The read detail screen is built directly with the message's uuid, the same key the read
		// count works from.
		Intent started = new Intent().putExtra("Msg_Only_UUID", uuid);
		final MsgReadDetailActivity detail = Robolectric.buildActivity(MsgReadDetailActivity.class, started).setup().get();
		TestEnv.await("the readers loaded", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return detail.findViewById(R.id.loading_layout).getVisibility() == View.GONE;
			}
		});
		ListView people = (ListView) detail.findViewById(R.id.list_view);
		// The first row after the headers is the not-read group and the next one the read group,
		// each with its count and a person's name.
		View unread = people.getAdapter().getView(people.getHeaderViewsCount(), null, people);
		View read = people.getAdapter().getView(people.getHeaderViewsCount() + 1, null, people);
		// The count text is the app's format string with 1 filled in, so the check holds in any
		// language the strings are given in.
		assertEquals(String.format(detail.getString(R.string.not_read), 1), ((TextView) unread.findViewById(R.id.confirm_num)).getText().toString());
		assertEquals("Carol Zhang", ((TextView) unread.findViewById(R.id.name1)).getText().toString());
		assertEquals(String.format(detail.getString(R.string.has_read), 1), ((TextView) read.findViewById(R.id.confirm_num)).getText().toString());
		assertEquals("Bob Li", ((TextView) read.findViewById(R.id.name1)).getText().toString());
	}

	@Test
	public void eachDiscussionMessageKeepsOneReadRow() throws Exception {
		TestEnv.logInAndConnectChat("alice", "alice1");
		ActivityController<WorkCenterPadActivity> main = startMain();
		RongIM.getInstance().createDiscussionChat(main.get(), Arrays.asList(TestEnv.rongId("2"), TestEnv.rongId("3")), "Rota");
		final String id = deliver(main);
		View chat = shown(main, MsgConversationFragment.class).getView();
		type(chat, "Who takes Monday?");
		waitSent(Conversation.ConversationType.DISCUSSION, id, 1);
		type(chat, "And Tuesday?");
		waitSent(Conversation.ConversationType.DISCUSSION, id, 2);
		// distinct counts messages; the query without it, below, counts rows.
		final String sql = "select distinct msg_only_uuid from MsgReadStatus where conversation_id = '" + id + "' and msg_only_uuid is not null";
		TestEnv.await("the stored rows", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return EM_DBHelper.getEMDBHelper().queryBySql(sql).size() == 2;
			}
		});
		// one more answer from the server, so that every earlier one has been handled
		discussion(id);
		// Without distinct the count must still be 2, so no message got a second row; e.g. one
		// duplicate would make it 3.
		assertEquals(2, EM_DBHelper.getEMDBHelper().queryBySql(sql.replace("distinct ", "")).size());
	}

	/**
	 * The creator posts a notice through the plug-in; it reaches the server and the other member,
	 * and reads on both bubbles.
	 */
	@Test
	public void creatorPostsANoticeToTheGroup() throws Exception {
		TestEnv.logInAndConnectChat("alice", "alice1");
		ActivityController<WorkCenterPadActivity> main = startMain();
		RongIM.getInstance().createDiscussionChat(main.get(), Arrays.asList(TestEnv.rongId("2"), TestEnv.rongId("3")), "Board");
		final String id = deliver(main);
		View chat = shown(main, MsgConversationFragment.class).getView();
		clickText(chat, "+");
		clickText(chat, main.get().getString(R.string.notice));
		final ShadowActivity.IntentForResult[] edit = new ShadowActivity.IntentForResult[1];
		final ActivityController<WorkCenterPadActivity> host = main;
		TestEnv.await("the notice editor", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Started-for-result intents with other request codes are skipped; only the one
				// with code 1111 is the notice editor.
				edit[0] = shadowOf(host.get()).getNextStartedActivityForResult();
				while (edit[0] != null && edit[0].requestCode != 1111)
					edit[0] = shadowOf(host.get()).getNextStartedActivityForResult();
				return edit[0] != null;
			}
		});
		// The editor runs as its own activity built from the intent the chat started.
		Activity editor = Robolectric.buildActivity(NewNoticeEditActivity.class, edit[0].intent).setup().get();
		((EditText) editor.findViewById(R.id.notice_input)).setText("Standup moves to ten");
		editor.findViewById(R.id.sure).performClick();
		// The editor's result is handed back to the main screen by hand, which runs its result
		// handling and sends the notice.
		shadowOf(main.get()).receiveResult(edit[0].intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		TestEnv.await("the notice", new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				JSONObject notices = EMobileApplication.mClient.postAndGetJson(Constants.serverAdd.replace("/client.do", "")
						+ "/mobile/plugin/rong/postjson.jsp", new BasicNameValuePair("operation", "getgroupnotice"),
						new BasicNameValuePair("targetid", id));
				// Exactly one notice on the server, with the typed text.
				return notices.getJSONArray("list").length() == 1
						&& "Standup moves to ten".equals(notices.getJSONArray("list").getJSONObject(0).getString("content"));
			}
		});
		// the notice reads in alice's chat, on her sent bubble
		int sent = noticeReadsOnItsBubble(chat, "Standup moves to ten");

		// The creator's main screen is closed before the other member logs in.
		switchUser(main, "bob", "bob1");
		TestEnv.await("the notice", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				List<Message> got = history(Conversation.ConversationType.DISCUSSION, id);
				// The member's store holds one message, a notice message carrying the same text.
				return got.size() == 1 && got.get(0).getContent() instanceof RCPublicNoticeMessage
						&& "Standup moves to ten".equals(((RCPublicNoticeMessage) got.get(0).getContent()).getContent());
			}
		});
		// and in bob's, on a received bubble of a clearly different hue
		int received = noticeReadsOnItsBubble(open(id, Conversation.ConversationType.DISCUSSION).getView(), "Standup moves to ten");
		// A received notice bubble must stand at least 60 degrees of hue away from the sent one.
		assertTrue(huesApart(sent, received) >= 60);
	}

	@Test
	public void memberOpensTheNoticeHistoryOfADiscussion() throws Exception {
		TestEnv.logInAndConnectChat("alice", "alice1");
		ActivityController<WorkCenterPadActivity> main = startMain();
		RongIM.getInstance().createDiscussionChat(main.get(), Arrays.asList(TestEnv.rongId("2"), TestEnv.rongId("3")), "Safety");
		final String id = deliver(main);
		// A notice is posted to the server directly for this discussion, so the member later has
		// one to fetch.
		EMobileApplication.mClient.postAndGetJson(Constants.serverAdd.replace("/client.do", "") + "/mobile/plugin/rong/postjson.jsp",
				new BasicNameValuePair("operation", "addgroupnotice"), new BasicNameValuePair("targetid", id),
				new BasicNameValuePair("content", "Fire drill at three"), new BasicNameValuePair("sendid", "1"),
				new BasicNameValuePair("date", "2026-12-15 09:00:00"));
		// A text in the discussion gives it a conversation row in the member's message centre for
		// rowOf to find.
		RongIMClient.getInstance().sendMessage(Conversation.ConversationType.DISCUSSION, id, TextMessage.obtain("Read the notice"), null, null, null, null);
		waitSent(Conversation.ConversationType.DISCUSSION, id, 1);

		// bob opens the discussion from his message centre, which fetches its notices
		switchUser(main, "bob", "bob1");
		final ActivityController<WorkCenterPadActivity> bob = startMain();
		ListView list = conversations(bob);
		int at = rowOf(list, id);
		list.performItemClick(list.getAdapter().getView(at, null, list), at, at);
		// Tapping the row opens the chat through a started intent, which deliver passes to the
		// main screen.
		deliver(bob);
		TestEnv.await("the notices", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Waits until the fetched notices are stored in the local notice table for this
				// discussion.
				return !EM_DBHelper.getEMDBHelper().queryBySql("select * from PushblicNotic where conversationId = '" + id + "'").isEmpty();
			}
		});

		// the notice button shows the notices; a tap on one opens the history
		final View chat = shown(bob, MsgConversationFragment.class).getView();
		// The notice button shows the notice bar; the wait below lasts until that bar's view
		// exists.
		chat.findViewById(R.id.iv_notice).performClick();
		TestEnv.await("the notice bar", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return chat.findViewById(R.id.rl_notice_parent) != null;
			}
		});
		chat.findViewById(R.id.rl_notice_parent).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Tapping the bar replaces the chat with the notice history fragment.
		final ListView notices = (ListView) shown(bob, ConversationNoticeFragment.class).getView().findViewById(R.id.list_view);
		TestEnv.await("the notices listed", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// At least one row beyond the headers, i.e. at least one notice listed.
				return notices.getAdapter().getCount() > notices.getHeaderViewsCount();
			}
		});
		View row = notices.getAdapter().getView(notices.getHeaderViewsCount(), null, notices);
		assertEquals("Fire drill at three", ((TextView) row.findViewById(R.id.title)).getText().toString());
	}

	/**
	 * A member who did not create the discussion taps the notice plug-in: a toast refuses, and no
	 * editor opens.
	 */
	@Test
	public void memberWhoDidNotMakeTheGroupMayNotPostANotice() throws Exception {
		TestEnv.logInAndConnectChat("alice", "alice1");
		ActivityController<WorkCenterPadActivity> main = startMain();
		RongIM.getInstance().createDiscussionChat(main.get(), Arrays.asList(TestEnv.rongId("2"), TestEnv.rongId("3")), "Team");
		String id = deliver(main);
		switchUser(main, "bob", "bob1");
		main = startMain();
		main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("rong://com.calvivik.pad/conversation/discussion?targetId=" + id)));
		shadowOf(Looper.getMainLooper()).idle();
		View chat = shown(main, MsgConversationFragment.class).getView();
		clickText(chat, "+");
		clickText(chat, main.get().getString(R.string.notice));
		final String refused = main.get().getString(R.string.can_not_send_notice);
		TestEnv.await("the refusal", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The latest toast must carry exactly the app's refusal string.
				return refused.equals(ShadowToast.getTextOfLatestToast());
			}
		});
		ShadowActivity.IntentForResult started = shadowOf(main.get()).getNextStartedActivityForResult();
		// Any other started-for-result intents are drained; none with code 1111 may remain.
		while (started != null && started.requestCode != 1111)
			started = shadowOf(main.get()).getNextStartedActivityForResult();
		assertEquals(null, started);
	}

	@Test
	public void messageIsForwardedToAnotherChat() throws Exception {
		TestEnv.logInAndConnectChat("alice", "alice1");
		ActivityController<WorkCenterPadActivity> main = startMain();
		final String carol = TestEnv.rongId("3");
		// Starts a private chat, whose screen arrives as a started intent for deliver.
		RongIM.getInstance().startPrivateChat(main.get(), carol, "Carol");
		deliver(main);
		type(shown(main, MsgConversationFragment.class).getView(), "Hello Carol");
		waitSent(Conversation.ConversationType.PRIVATE, carol, 1);

		// The forward list is built with the message to forward as the content_msg extra.
		Activity forward = Robolectric.buildActivity(ResendListActivity.class,
				new Intent().putExtra("content_msg", TextMessage.obtain("Minutes: ship on Friday"))).setup().get();
		ListView list = (ListView) forward.findViewById(R.id.lv_conversation);
		// Only the one conversation made above is listed.
		assertEquals(1, list.getAdapter().getCount());
		// a search that loses a letter widens again: Carol ("carolzhang") matches "c" after "cz"
		EditText search = (EditText) forward.findViewById(R.id.condition_text);
		// "cz" matches no conversation, and removing the letter must widen the filter again, back
		// to one match for "c".
		search.setText("cz");
		assertEquals(0, list.getAdapter().getCount());
		search.setText("c");
		assertEquals(1, list.getAdapter().getCount());
		list.getAdapter().getView(0, null, list).performClick();
		// Tapping a conversation asks for confirmation; the positive button sends the forward.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitSent(Conversation.ConversationType.PRIVATE, carol, 2);

		switchUser(main, "carol", "carol1");
		final String alice = TestEnv.rongId("1");
		TestEnv.await("the forward", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				List<Message> got = history(Conversation.ConversationType.PRIVATE, alice);
				// Index 0 of the history is read as the newest message, the forwarded one.
				return got.size() == 2 && "Minutes: ship on Friday".equals(((TextMessage) got.get(0).getContent()).getContent());
			}
		});
	}

	@Test
	public void flowCardSharedIntoAChatOpensTheFlow() throws Exception {
		TestEnv.logInAndConnectChat("alice", "alice1");
		ActivityController<WorkCenterPadActivity> main = startMain();
		final String bob = TestEnv.rongId("2");
		RongIM.getInstance().startPrivateChat(main.get(), bob, "Bob");
		deliver(main);
		type(shown(main, MsgConversationFragment.class).getView(), "See the request");
		waitSent(Conversation.ConversationType.PRIVATE, bob, 1);

		// the flow screen's share button
		Activity share = Robolectric.buildActivity(ShareActivity.class, new Intent().putExtra("title", "Travel request")
				.putExtra("url", Constants.serverAdd + "?method=getpage&module=1&scope=0&detailid=101")
				.putExtra("moduleid", "1").putExtra("scopeid", "0").putExtra("detailid", "101")
				.putExtra("share_msg_type", "CUSTOM_SHARE_MSG_TYPE_WORKFLOW")).setup().get();
		ListView list = (ListView) share.findViewById(R.id.recent_chat_listview);
		// The first recent conversation is the private chat made above.
		list.getAdapter().getView(0, null, list).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitSent(Conversation.ConversationType.PRIVATE, bob, 2);

		switchUser(main, "bob", "bob1");
		main = startMain();
		final String alice = TestEnv.rongId("1");
		RongIM.getInstance().startPrivateChat(main.get(), alice, "Alice");
		deliver(main);
		TestEnv.await("the messages", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return history(Conversation.ConversationType.PRIVATE, alice).size() == 2;
			}
		});
		MsgConversationFragment chat = shown(main, MsgConversationFragment.class);
		ListView messages = (ListView) chat.getView().findViewById(R.id.rc_list);
		View card = null;
		// Rows are built fresh from the adapter; the last one holding a flow card is kept.
		for (int i = 0; i < messages.getAdapter().getCount(); i++) {
			View row = messages.getAdapter().getView(i, null, messages);
			if (row.findViewById(R.id.custom_flow_msg) != null)
				card = row.findViewById(R.id.custom_flow_msg);
		}
		assertEquals("Travel request", ((TextView) card).getText().toString());
		// its bubble holds the title and the kind, and no placeholder
		assertEquals("Travel request " + main.get().getString(R.string.flow),
				DocScreens.text(card.getRootView().findViewById(R.id.rl_parent)).trim().replaceAll("\\s+", " "));
		// Tapping the card opens the flow in the main screen.
		card.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(shown(main, MainFlowFragment.class));
	}

	@Test
	public void overTheCompanysChatServerATextAndADiscussionGoOverXmpp() throws Exception {
		// The external chat server is started by a shell script, and the test needs its exit code
		// to be 0.
		assertEquals("stand-in chat server started", 0, new ProcessBuilder("bash", "stubs/prosody/start.sh").inheritIO().start().waitFor());
		// This system property puts the app onto its XMPP path; the finally block clears it and
		// closes the connection so later tests do not inherit either.
		System.setProperty("standin.openfireModule", "true");
		try {
			TestEnv.logInOnLoginScreen("bob");
			awaitOnline("2");
			TestEnv.logInOnLoginScreen("alice");
			awaitOnline("1");
			final String bob = TestEnv.rongId("2");
			type(open(bob, Conversation.ConversationType.PRIVATE).getView(), "Lunch at noon?");
			waitSent(Conversation.ConversationType.PRIVATE, bob, 1);

			// a discussion made from the chat is kept in the phone's database and renamed there
			RongIM.getInstance().createDiscussionChat(current.get(), Arrays.asList(bob), "Lunch");
			final String id = deliver(current);
			rename(id, "Lunch club");
			// The rename is also stored in the device's own conversation table.
			assertEquals("Lunch club", EM_DBHelper.getEMDBHelper().queryBySql("select conversation_title from RCT_CONVERSATION"
					+ " where target_id = '" + id + "'").get(0).get("conversation_title"));

			// bob, back on the device, finds the text in his message centre and opens it
			TestEnv.logInOnLoginScreen("bob");
			awaitOnline("2");
			ActivityController<WorkCenterPadActivity> main = startMain();
			String alice = TestEnv.rongId("1");
			openUnreadRow(main, alice, "Alice Wang");
			assertNotNull(text(shown(main, MsgConversationFragment.class).getView(), "Lunch at noon?"));
			assertEquals(0, RongIMClient.getInstance().getConversation(Conversation.ConversationType.PRIVATE, alice).getUnreadMessageCount());
		} finally {
			System.clearProperty("standin.openfireModule");
			XmppConnection.closeConnection();
		}
	}

	/** The main screen's chat is signed in to the chat server as this seeded user. */
	private static void awaitOnline(final String id) throws Exception {
		// Online means both: the chat kit reports CONNECTED and the XMPP connection is logged in
		// as this user's chat id.
		TestEnv.await("the chat connected", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return RongIM.getInstance().getCurrentConnectionStatus() == RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED
						&& XmppConnection.isLogin(TestEnv.rongId(id));
			}
		});
	}

	/**
	 * The main screen, once its first page (the message centre and the address pane) is shown and its chat
	 * token has come back: a fetch left under way would connect its user over the next user's login.
	 */
	private static ActivityController<WorkCenterPadActivity> startMain() throws Exception {
		// setup() runs the activity through create, start and resume.
		final ActivityController<WorkCenterPadActivity> main = Robolectric.buildActivity(WorkCenterPadActivity.class).setup();
		TestEnv.await("the main screen", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Not ready while a token fetch runs, or while the preference keyed by the stored
				// ryudid value is still empty.
				if (main.get().isGetingToken || EMobileApplication.mPref.getString(EMobileApplication.mPref.getString("ryudid", ""), "").isEmpty())
					return false;
				List<Fragment> shown = main.get().getSupportFragmentManager().getFragments();
				// getFragments() is checked for null as well as for an address pane among the
				// shown fragments.
				for (int i = 0; shown != null && i < shown.size(); i++) {
					if (shown.get(i) instanceof AddressShowFragment)
						return true;
				}
				return false;
			}
		});
		return main;
	}

	/** The message centre's list of conversations, once the main screen shows it. */
	private static ListView conversations(final ActivityController<WorkCenterPadActivity> main) throws Exception {
		// The list is filled from inside the poll, so an array carries it out of the anonymous
		// class.
		final ListView[] list = new ListView[1];
		TestEnv.await("the list", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Every main-screen fragment is looked at; a message list fragment whose view
				// exists gives the list.
				for (Fragment f : main.get().getSupportFragmentManager().getFragments()) {
					if (f instanceof MessageListFragment && f.getView() != null)
						list[0] = (ListView) f.getView().findViewById(R.id.rc_conversation_list);
				}
				return list[0] != null;
			}
		});
		return list[0];
	}

	/** The position of the conversation with this target in the list, once it is listed. */
	private static int rowOf(final ListView list, final String targetId) throws Exception {
		// -1 means not yet listed; the wait lasts until some row's target id matches.
		final int[] at = {-1};
		TestEnv.await("the row", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				for (int i = 0; i < list.getAdapter().getCount(); i++) {
					// Each adapter item is a UIConversation; the last matching row is kept.
					if (targetId.equals(((UIConversation) list.getAdapter().getItem(i)).getConversationTargetId()))
						at[0] = i;
				}
				return at[0] >= 0;
			}
		});
		return at[0];
	}

	/** Hands the rong:// or ecology:// intent the screens started to the (singleTask) main screen; its target id. */
	/** Types text in a conversation's input bar and sends it. */
	private static void type(View bar, String text) {
		((EditText) bar.findViewById(R.id.rc_edit_text)).setText(text);
		// The send button sends whatever the input field holds.
		bar.findViewById(R.id.rc_send_toggle).performClick();
	}

	private static String deliver(final ActivityController<WorkCenterPadActivity> main) throws Exception {
		final Intent[] started = new Intent[1];
		TestEnv.await("the next screen", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Intent next = shadowOf(main.get()).getNextStartedActivity();
				// Started intents with no data uri are skipped; the first with one is the screen
				// to deliver.
				while (next != null && next.getData() == null)
					next = shadowOf(main.get()).getNextStartedActivity();
				started[0] = next;
				return next != null;
			}
		});
		// Passed as a new intent, as a singleTask screen gets it, rather than as a new activity.
		main.newIntent(started[0]);
		shadowOf(Looper.getMainLooper()).idle();
		// The target id comes from the intent's targetId query parameter.
		return started[0].getData().getQueryParameter("targetId");
	}

	/**
	 * Returns the last fragment of the given type among the main screen's fragments and fails the
	 * test if there is none.
	 */
	private static <T extends Fragment> T shown(ActivityController<WorkCenterPadActivity> main, Class<T> type) {
		T found = null;
		for (Fragment f : main.get().getSupportFragmentManager().getFragments()) {
			if (type.isInstance(f))
				found = type.cast(f);
		}
		assertNotNull(found);
		return found;
	}

	private static Discussion discussion(String id) throws Exception {
		final Discussion[] got = new Discussion[1];
		// The chat kit answers asynchronously; onSuccess stores the discussion for the wait below.
		RongIM.getInstance().getDiscussion(id, new RongIMClient.ResultCallback<Discussion>() {
			@Override
			public void onSuccess(Discussion discussion) {
				got[0] = discussion;
			}

			@Override
			public void onError(RongIMClient.ErrorCode errorCode) {
			}
		});
		// An error leaves got[0] null, so the wait does not end on it.
		TestEnv.await("the answer", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return got[0] != null;
			}
		});
		return got[0];
	}

	private static TextView text(View root, String text) {
		// Visits views breadth first and returns the first TextView whose whole text matches, or
		// null.
		for (View v : all(root)) {
			if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
				return (TextView) v;
		}
		return null;
	}

	private static void clickText(View root, String text) {
		for (View v : all(root)) {
			if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
				// A label with no click listener of its own has its parent clicked instead, as
				// with labels inside clickable containers.
				if (v.hasOnClickListeners())
					v.performClick();
				else
					((View) v.getParent()).performClick();
				return;
			}
		}
		// No matching text anywhere fails the test, naming the text.
		throw new AssertionError("no " + text);
	}

	private static List<View> all(View root) {
		List<View> list = new ArrayList<View>();
		list.add(root);
		// An index loop, because the list grows while it is walked; a for-each loop would throw on
		// the additions.
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i) instanceof ViewGroup) {
				ViewGroup g = (ViewGroup) list.get(i);
				for (int j = 0; j < g.getChildCount(); j++)
					list.add(g.getChildAt(j));
			}
		}
		return list;
	}

	/** The discussion's title screen (from its settings): the new name typed and confirmed. */
	private static void rename(String id, String name) throws Exception {
		// The title screen gets the discussion as the server gives it now.
		final DiscussionTitleActivity title = Robolectric.buildActivity(DiscussionTitleActivity.class,
				new Intent().putExtra("discussion", discussion(id))).setup().get();
		((EditText) title.findViewById(R.id.et_title)).setText(name);
		title.findViewById(R.id.srue).performClick();
		TestEnv.await("the title screen closing", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The screen finishes once the new name is confirmed.
				return title.isFinishing();
			}
		});
	}

	/** The message centre's row of the chat with id shows one unread message and the person's name; tapped, it opens the chat. */
	private static View openUnreadRow(ActivityController<WorkCenterPadActivity> main, String id, String name) throws Exception {
		ListView list = conversations(main);
		int at = rowOf(list, id);
		View row = list.getAdapter().getView(at, null, list);
		// "1" is the unread count the row shows.
		assertNotNull(text(row, "1"));
		assertNotNull(text(row, name));
		list.performItemClick(row, at, at);
		// The started intent must name the same conversation as the row.
		assertEquals(id, deliver(main));
		assertNotNull(shown(main, MsgConversationFragment.class));
		return row;
	}

	/** The chat's row showing this notice: its text against its bubble reads at 4.5:1 or more; the bubble's colour. */
	private static int noticeReadsOnItsBubble(final View chat, final String notice) throws Exception {
		final TextView[] shown = new TextView[1];
		TestEnv.await("the notice row", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Rows are built fresh from the adapter, with no reuse, and the last one whose
				// text matches the notice is kept.
				ListView messages = (ListView) chat.findViewById(R.id.rc_list);
				for (int i = 0; messages.getAdapter() != null && i < messages.getAdapter().getCount(); i++) {
					TextView t = text(messages.getAdapter().getView(i, null, messages), notice);
					if (t != null)
						shown[0] = t;
				}
				return shown[0] != null;
			}
		});
		// Notices need the 4.5:1 contrast.
		return bubbleContrastOf(shown[0], 4.5);
	}

	/** The bubble that a text of a conversation sits on: asserts that the text, its alpha laid over the
	 *  bubble as drawn, reads at least min:1 (WCAG), and gives the bubble's colour. */
	private static int bubbleContrastOf(TextView text, double min) {
		View bubble = (View) text.getParent();
		// Walks up from the text to the first ancestor with a background, which is taken as the
		// bubble.
		while (bubble.getBackground() == null)
			bubble = (View) bubble.getParent();
		// The bubble's background must be a BitmapDrawable; its top-left pixel stands as the
		// bubble's colour.
		int back = ((android.graphics.drawable.BitmapDrawable) bubble.getBackground()).getBitmap().getPixel(0, 0);
		int ink = text.getCurrentTextColor();
		float a = android.graphics.Color.alpha(ink) / 255f;
		// The text colour's alpha is blended over the bubble: e.g. alpha 128 gives a of about
		// 0.502, and red 0 over red 255 draws as about 0.502·0 + 0.498·255 = 127.
		int drawn = android.graphics.Color.rgb(Math.round(a * android.graphics.Color.red(ink) + (1 - a) * android.graphics.Color.red(back)),
				Math.round(a * android.graphics.Color.green(ink) + (1 - a) * android.graphics.Color.green(back)),
				Math.round(a * android.graphics.Color.blue(ink) + (1 - a) * android.graphics.Color.blue(back)));
		// ColorUtils gives the WCAG contrast ratio, from 1 to 21, of the drawn text colour against
		// the bubble.
		double ratio = android.support.v4.graphics.ColorUtils.calculateContrast(drawn, back);
		assertTrue(Integer.toHexString(ink) + " on " + Integer.toHexString(back) + ": " + ratio, ratio >= min);
		// The assertion message shows both colours in hex and the ratio; the bubble colour is
		// returned for the hue checks.
		return back;
	}

	/** How far apart two colours' hues stand, in degrees. */
	private static float huesApart(int one, int other) {
		float[] a = new float[3], b = new float[3];
		// HSV index 0 is the hue, in degrees from 0 to 360.
		android.graphics.Color.colorToHSV(one, a);
		android.graphics.Color.colorToHSV(other, b);
		float apart = Math.abs(a[0] - b[0]);
		// The gap wraps around the colour circle: hues 350 and 10 give 340, then min(340, 20) =
		// 20.
		return Math.min(apart, 360 - apart);
	}
}
