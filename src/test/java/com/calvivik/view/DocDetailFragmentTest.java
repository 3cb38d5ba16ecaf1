/*
 * Drives the document detail fragment and its neighbouring document screens against the test
 * server as a logged-in user. Each test hosts a fragment in a plain screen through
 * DocScreens.host, waits with TestEnv.await for the server's answers to appear, and then checks
 * counts, lists, toasts or activity results. The open helper is the common entry point: it waits
 * for the title and the WebView body, then ends the page load by hand so the fragment reaches its
 * loaded state. Requests go through the shared EMobileApplication.mClient under whichever user
 * logged in last, so tests that act as a second user log back in before opening the fragment.
 */
package com.calvivik.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.R;
import com.calvivik.pad.TestEnv;
import com.calvivik.view.base.BaseActivity;
import com.calvivik.view.bean.Comment;
import com.calvivik.view.util.Constants;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** A document opened in the right pane: its replies, a reply and a praise, and favourites. */
@RunWith(RobolectricTestRunner.class)
public class DocDetailFragmentTest {

	/**
	 * Runs before each test, so every test starts as the first user; a test that switches users
	 * does so inside its own body.
	 */
	@Before
	public void logIn() throws Exception {
		TestEnv.logIn("alice", "alice1");
	}

	/**
	 * Builds the arguments the document fragments read: a fixed moduleid and scopeid plus the
	 * given documentid. The favourites tab is given an empty id.
	 */
	private static Bundle doc(String documentid) {
		Bundle b = new Bundle();
		b.putString("moduleid", "2");
		b.putString("scopeid", "1");
		b.putString("documentid", documentid);
		return b;
	}

	/** Opens the document and lets its page finish loading, which shows the menu and praise buttons. */
	private static DocDetailFragment open(String documentid, final String title) throws Exception {
		final DocDetailFragment detail = new DocDetailFragment();
		DocScreens.host(detail, doc(documentid));
		// The title and the WebView arrive only after the server answers, so both are polled.
		// Checking just the title could find content_layout still empty, and the lines below would
		// then have no page to act on.
		TestEnv.await("the document loaded", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return title.equals(text(detail, R.id.doc_detail_title))
						&& ((ViewGroup) detail.getView().findViewById(R.id.content_layout)).getChildAt(0) instanceof WebView;
			}
		});
		// The body page is the first child of content_layout, as the wait above made sure.
		WebView page = (WebView) ((ViewGroup) detail.getView().findViewById(R.id.content_layout)).getChildAt(0);
		// Robolectric's WebView renders nothing, so the client's onPageFinished is called by hand
		// with the last URL loaded, as the end of a real load would call it.
		shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
		return detail;
	}

	/**
	 * Reads a TextView's text. It throws if the id names another kind of view, or if the fragment
	 * has no view yet.
	 */
	private static String text(Fragment f, int id) {
		return ((TextView) f.getView().findViewById(id)).getText().toString();
	}

	/**
	 * Builds a condition for TestEnv.await that holds once the newest toast reads exactly text. An
	 * older toast with the same text also satisfies it until another toast replaces it.
	 */
	private static Callable<Boolean> toast(final String text) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		};
	}

	@Test
	public void documentOpensWithItsReplies() throws Exception {
		// bob replied to the travel policy
		TestEnv.logIn("bob", "bob1");
		// The reply is saved directly through the reply JSP as the second user, not through the
		// UI, so the detail opened next must count it. The service base is serverAdd with its
		// /client.do suffix removed.
		EMobileApplication.mClient.getAndGetJson(Constants.serverAdd.replace("/client.do", "")
				+ "/mobile/plugin/2/reply/operDocReplyJSON.jsp?operation=saveReply&newdocreply=1&replyid=203&documentid=203"
				+ "&replytype=0&docsubject=Receipts+go+to+finance");
		// Logs back in as the first user so the fragment reads the document as that user.
		TestEnv.logIn("alice", "alice1");

		DocDetailFragment detail = open("203", "Travel expense policy");
		// The count appears in parentheses; "(1)" expects this to be the only reply to document
		// 203 on the server.
		assertEquals("(1)", text(detail, R.id.feedback_sum));

		Bundle comments = doc("203");
		// The reply list takes the same document arguments plus isComment and canreply, both set
		// to true.
		comments.putBoolean("isComment", true);
		comments.putBoolean("canreply", true);
		final DocCommentNewFragment replies = new DocCommentNewFragment();
		DocScreens.host(replies, comments);
		TestEnv.await("the replies", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Rows are read through the adapter, so the check works even if the list is never
				// laid out.
				return DocScreens.rows((ListView) replies.getView().findViewById(R.id.list_view)).contains("Receipts go to finance");
			}
		});
	}

	@Test
	public void replyAndPraiseAreSaved() throws Exception {
		DocDetailFragment detail = open("204", "Leave request form guide");
		assertEquals("(0)", text(detail, R.id.praise_sum));
		// the news test may have replied to this document before
		int replies = Integer.parseInt(text(detail, R.id.feedback_sum).replaceAll("\\D", ""));

		// Digits only are kept, so "(3)" becomes 3, which is the base for the check after
		// reopening.
		detail.getView().findViewById(R.id.feed_back_btn).performClick();
		// Robolectric records the started activity instead of starting it. The reply screen is
		// then built from that same intent, so it receives the fragment's extras.
		Intent reply = shadowOf(detail.getActivity()).getNextStartedActivity();
		assertEquals(DocFeedBackActivity.class.getName(), reply.getComponent().getClassName());
		final ActivityController<DocFeedBackActivity> feedback = Robolectric.buildActivity(DocFeedBackActivity.class, reply).setup();
		((EditText) feedback.get().findViewById(R.id.input_edittext)).setText("Use the new form from January");
		feedback.get().findViewById(R.id.comfirm).performClick();
		// Finishing is the sign that the server accepted the reply; the result code and intent are
		// read only after it.
		TestEnv.await("the reply sent", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return feedback.get().isFinishing();
			}
		});
		assertEquals(Activity.RESULT_OK, shadowOf(feedback.get()).getResultCode());
		// the document's reply list adds the saved reply as the server answered it
		Comment saved = (Comment) shadowOf(feedback.get()).getResultIntent().getSerializableExtra("comment");
		// The saved Comment carries the logged-in user's lastname from Constants.contactItem,
		// joined to the typed text.
		assertEquals(Constants.contactItem.lastname + ": Use the new form from January", saved.name + ": " + saved.content);

		detail.getView().findViewById(R.id.praise).performClick();
		// A final copy of detail so the anonymous Callable can read it.
		final DocDetailFragment shown = detail;
		// The praise count moves from the "(0)" checked at opening to "(1)" only after the server
		// answers, so it is polled.
		TestEnv.await("the praise counted", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "(1)".equals(text(shown, R.id.praise_sum));
			}
		});

		// opened again, the document shows the saved reply and praise
		DocDetailFragment again = open("204", "Leave request form guide");
		// On reopening, the reply count must be exactly one more than the value read at the start,
		// and the praise count must still be one.
		assertEquals("(" + (replies + 1) + ")", text(again, R.id.feedback_sum));
		assertEquals("(1)", text(again, R.id.praise_sum));
	}

	@Test
	public void documentIsAddedToAndRemovedFromFavourites() throws Exception {
		DocDetailFragment detail = open("203", "Travel expense policy");
		BaseActivity host = (BaseActivity) detail.getActivity();

		detail.getView().findViewById(R.id.menu).performClick();
		// Each tap on the menu opens a new PopupWindow, so the latest one is fetched after the
		// tap.
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		menu.getContentView().findViewById(R.id.doc_favorite).performClick();
		// The success toast is awaited before the favourites tab is checked, because the tab must
		// see the server's updated list.
		TestEnv.await("favourite toast", toast(host.getString(R.string.doc_favorite_success)));
		favouritesTabLists("Travel expense policy");

		detail.getView().findViewById(R.id.menu).performClick();
		// The same menu item now removes the favourite, which the different toast text confirms.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.doc_favorite).performClick();
		TestEnv.await("undo favourite toast", toast(host.getString(R.string.undo_favorite_success)));
		// what the favourites tab asks the server for
		String favourites = EMobileApplication.mClient.getAndGetJson(Constants.serverAdd + "?method=getjson&module=2&func=favorite&pageindex=1").toString();
		// The whole JSON reply is searched as text, so the subject appearing anywhere in it fails
		// the check.
		assertFalse(favourites, favourites.contains("Travel expense policy"));
	}

	@Test
	public void documentNoLongerThereSaysSoAndCloses() throws Exception {
		// a document deleted since the list was loaded: the server answers its error
		final DocDetailFragment detail = new DocDetailFragment();
		// Document 9999 is expected not to exist on the test server. The host screen is returned
		// so the test can watch it finish.
		final BaseActivity host = DocScreens.host(detail, doc("9999"));
		// The toast shows the server's own error text, so this check depends on the server's exact
		// wording.
		TestEnv.await("the server's error shown", toast("no such document"));
		TestEnv.await("the screen closed", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return host.isFinishing();
			}
		});
	}

	/** Waits for the favourites tab of the document centre to list subject. */
	private static void favouritesTabLists(final String subject) throws Exception {
		// This favourites fragment comes from the com.valberen.view.fragment package and is hosted
		// the same way as the detail fragment.
		final com.valberen.view.fragment.DocFavoriteFragment tab = new com.valberen.view.fragment.DocFavoriteFragment();
		DocScreens.host(tab, doc(""));
		// as the centre's pager does when the tab is chosen
		tab.setUserVisibleHint(true);
		TestEnv.await("the favourites tab", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// This list's id is lsit_view, not the list_view used by the reply list.
				return DocScreens.rows((ListView) tab.getView().findViewById(R.id.lsit_view)).contains(subject);
			}
		});
	}
}
