/*
 * Drives the News module through the tablet main screen under Robolectric. Each test logs in,
 * opens News from the navigation items or the Apps page, and polls with TestEnv.await until the
 * centre or right pane holds the expected fragment with a view. It then checks that pane's texts
 * against what the server returns. System properties set before a login change what the server
 * offers, and each is cleared in a finally block. Two tests host one NewsItemFragment on its own
 * and interrupt its first load, by pausing or by hiding it, and still expect the column's row.
 */
package com.valberen.view.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.R;
import com.calvivik.pad.TestEnv;
import com.calvivik.pad.WorkCenterPadActivity;
import com.calvivik.pad.WorkCenterPadActivityTest;
import com.calvivik.view.DocCommentFragment;
import com.calvivik.view.DocScreens;
import com.calvivik.view.DocDetailFragment;
import com.calvivik.view.DocForSuperSearchFragment;
import com.calvivik.view.DocSuperSearchActivity;
import com.calvivik.view.WorkCenterActivity;
import com.calvivik.view.adapter.AppDragAdapter2;
import com.calvivik.view.base.BaseActivity;
import com.calvivik.view.bean.ListItem;
import com.calvivik.view.bean.MenuItem;
import com.calvivik.view.widget.DynamicGridView;
import com.calvivik.view.util.Constants;

import io.rong.imlib.RongIMClient;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

/** The news module: its columns, a column's items, and an item opened in the right pane, with its comments. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class NewsFragmentTest {

	/** Messages still coming to this user would reach the next test's screens before it starts. */
	@After
	public void disconnectChat() {
		RongIMClient.getInstance().disconnect();
	}

	@Before
	public void pauseFrames() {
		// the news header's loading spinner never ends
		ShadowChoreographer.setPaused(true);
	}

	@Test
	public void newsItemOpensTheServersDocument() throws Exception {
		// openItem waits until the right pane shows the item's detail, and the owner field checked
		// here is read from that detail view.
		final WorkCenterPadActivity main = TestEnv.logInOnLoginScreen("alice");
		assertEquals("Carol Zhang", ((TextView) openItem(main).getView().findViewById(R.id.owner_name)).getText().toString());
	}

	@Test
	public void itemsCommentsShowEachReplyUnderTheCommentItAnswers() throws Exception {
		// the server takes replies as documents (newdocreply 0): comments open as a thread
		System.setProperty("standin.newdocreply", "0");
		try {
			// bob comments on the item, and replies to his comment, as the reply screen posts them
			TestEnv.logIn("bob", "bob1");
			// The base is serverAdd with its /client.do part removed, followed by the plugin path.
			// docsubject is URL-encoded, so Which+form%3F arrives as "Which form?".
			String post = Constants.serverAdd.replace("/client.do", "") + "/mobile/plugin/2/operDocJSON.jsp?operation=createdoc&docsubject=";
			// The docid returned for this first post becomes the replydocid of the second post,
			// which makes that post a reply to the comment.
			String comment = EMobileApplication.mClient.getAndGetJson(post + "Which+form%3F&replydocid=204").getString("docid");
			EMobileApplication.mClient.getAndGetJson(post + "The+new+one&replydocid=" + comment);

			// The second login, as alice, goes through the login screen. Bob's posts were sent
			// earlier through the shared mClient.
			final WorkCenterPadActivity main = TestEnv.logInOnLoginScreen("alice");
			openItem(main).getView().findViewById(R.id.feedback_sum).performClick();
			// A final copy that the anonymous Callable below can read.
			final String commentId = comment;
			TestEnv.await("the reply under the comment", new Callable<Boolean>() {
				public Boolean call() {
					Fragment right = main.getCurrentRightFragment();
					// The comment's view is found by its tag, the docid. While the right pane
					// holds another fragment or has no view yet, shown stays null and the poll
					// keeps waiting.
					View shown = right instanceof DocCommentFragment && right.getView() != null ? right.getView().findViewWithTag(commentId) : null;
					// Both texts must appear inside the one tagged view, and that is what places
					// the reply under its comment.
					return shown != null && DocScreens.text(shown).contains("Which form?") && DocScreens.text(shown).contains("The new one");
				}
			});
		} finally {
			System.clearProperty("standin.newdocreply");
		}
	}

	@Test
	public void withoutTheDocumentCentreNewsListsItsOwnItems() throws Exception {
		// a server without the document centre (newdoc 0): News is the plain list, which asks for its rows through getwfpages
		System.setProperty("standin.newdoc", "0");
		try {
			final WorkCenterPadActivity main = TestEnv.logInOnLoginScreen("bob");
			// Fetches the server's own list for module 2, scope 1 with the current session key.
			// Its subjects, in order, are what the centre list must show.
			JSONArray held = EMobileApplication.mClient.getAndGetJson(Constants.serverAdd + "?method=getlist&module=2&scope=1&sessionkey="
					+ Constants.sessionKey).getJSONArray("list");
			List<String> news = new ArrayList<String>();
			for (int i = 0; i < held.length(); i++) {
				news.add(held.getJSONObject(i).getString("subject"));
			}
			// News is opened through the Apps page tile here, while openNews clicks the navigation
			// item instead.
			tapApp(main, "News");
			TestEnv.await("the news list's rows", new Callable<Boolean>() {
				public Boolean call() {
					Fragment centre = main.getCurrentCenterFragment();
					// Waiting for a non-empty listItems avoids comparing before the rows arrive.
					// If the server list were empty, this wait would never pass.
					return centre instanceof ListFragment && !((ListFragment) centre).listItems.isEmpty();
				}
			});
			ListFragment list = (ListFragment) main.getCurrentCenterFragment();
			List<String> rows = new ArrayList<String>();
			for (ListItem row : list.listItems) {
				rows.add(row.getName());
			}
			// List equality compares element by element, so the rows must follow the server's
			// order as well as match its subjects.
			assertEquals(news, rows);
			// a tapped row opens its document's page on the right
			DocScreens.tapRow((ListView) list.getView().findViewById(R.id.list_view), news.get(0));
			TestEnv.await("the document's page", new Callable<Boolean>() {
				public Boolean call() {
					return main.getCurrentRightFragment() instanceof WebViewFragment && main.getCurrentRightFragment().getView() != null;
				}
			});
			// The WebView's shadow records the last URL loaded. That URL must ask for getpage with
			// the first held row's id in module 2.
			String url = shadowOf((WebView) main.getCurrentRightFragment().getView().findViewById(R.id.web_view)).getLastLoadedUrl();
			assertTrue(url, url.contains("&method=getpage&detailid=" + held.getJSONObject(0).getString("id") + "&module=2&"));
			// The same URL is fetched outside the WebView and decoded as UTF-8. The page must
			// carry the first subject as an h3 heading.
			assertTrue(new String(TestEnv.fetch(url, null), "UTF-8").contains("<h3>" + news.get(0) + "</h3>"));
		} finally {
			System.clearProperty("standin.newdoc");
		}
	}

	@Test
	public void headersSearchListsWhatItFinds() throws Exception {
		final WorkCenterPadActivity main = TestEnv.logInOnLoginScreen("alice");
		Fragment news = openNews(main);
		// the page is added over the centre pane's last page: its own background hides that one
		assertNotNull(news.getView().getBackground());
		news.getView().findViewById(R.id.sup_search).performClick();
		// The search button starts DocSuperSearchActivity for a result. The shadow returns that
		// intent so the activity can be built from it.
		Intent search = shadowOf(main).getNextStartedActivityForResult().intent;
		DocSuperSearchActivity searching = Robolectric.buildActivity(DocSuperSearchActivity.class, search).setup().get();
		((EditText) searching.findViewById(R.id.theme_edit)).setText("policy");
		searching.findViewById(R.id.search_button).performClick();
		// Activities built separately by Robolectric do not pass results to each other, so the
		// search's result code and intent are handed to main here.
		shadowOf(main).receiveResult(search, shadowOf(searching).getResultCode(), shadowOf(searching).getResultIntent());
		TestEnv.await("the documents found", new Callable<Boolean>() {
			public Boolean call() {
				Fragment right = main.getCurrentRightFragment();
				return right instanceof DocForSuperSearchFragment && right.getView() != null
						&& DocScreens.rows((ListView) right.getView().findViewById(R.id.lsit_view)).contains("Travel expense policy");
			}
		});
	}

	/** Opens the News module on the main screen and taps the first column's item; returns the document it shows. */
	private static Fragment openItem(final WorkCenterPadActivity main) throws Exception {
		final Fragment page = openNews(main);
		// a tap on the closed row's right part, over the owner's actions, opens the item
		DocScreens.touchRow(list(column(page)), "Leave request form guide");
		TestEnv.await("the document in the right pane", new Callable<Boolean>() {
			public Boolean call() {
				Fragment right = main.getCurrentRightFragment();
				// Checking the title as well as the type stops a detail fragment that still shows
				// another document from passing the wait.
				return right instanceof DocDetailFragment && right.getView() != null
						&& "Leave request form guide".equals(((TextView) right.getView().findViewById(R.id.doc_detail_title)).getText().toString());
			}
		});
		return main.getCurrentRightFragment();
	}

	/** Opens the News module on the main screen; returns its page once the first column lists its item. */
	private static Fragment openNews(final WorkCenterPadActivity main) throws Exception {
		MenuItem news = null;
		// If several items are labelled News, the last one wins. If none is, news stays null and
		// the assertNotNull below fails.
		for (MenuItem item : WorkCenterActivity.navItems) {
			if ("News".equals(item.lable)) {
				news = item;
			}
		}
		assertNotNull(news);
		// Calls the activity's click handler directly instead of tapping the navigation views.
		main.onItemClick(news);
		TestEnv.await("the news page", new Callable<Boolean>() {
			public Boolean call() {
				return main.getCurrentCenterFragment() instanceof NewsFragment && main.getCurrentCenterFragment().getView() != null;
			}
		});
		// Captured once the page has a view, so the next poll checks the children of this same
		// page.
		final Fragment page = main.getCurrentCenterFragment();
		// the server's first column ("Company news") lists its item
		TestEnv.await("the first column's items", new Callable<Boolean>() {
			public Boolean call() {
				return column(page) != null && DocScreens.laidOutRow(list(column(page)), "Leave request form guide") != null
						&& DocScreens.text(page.getView().findViewById(R.id.hsv_view)).contains("Notices");
			}
		});
		return page;
	}

	/** Taps the tile of that label on the main screen's Apps page. */
	private static void tapApp(final WorkCenterPadActivity main, final String label) throws Exception {
		// app_center opens the Apps page in the right pane. The wait also needs appGrid to find a
		// grid that holds the label.
		main.findViewById(R.id.app_center).performClick();
		TestEnv.await("the Apps page", new Callable<Boolean>() {
			public Boolean call() {
				Fragment apps = main.getCurrentRightFragment();
				return apps instanceof AppFragment && apps.getView() != null && WorkCenterPadActivityTest.appGrid(apps.getView(), label) != null;
			}
		});
		DynamicGridView grid = WorkCenterPadActivityTest.appGrid(main.getCurrentRightFragment().getView(), label);
		// Tiles are matched by adapter position, and getChildAt(i) relies on the grid's children
		// starting at position 0.
		List<?> items = ((AppDragAdapter2) grid.getAdapter()).getItems();
		for (int i = 0; i < items.size(); i++) {
			if (label.equals(((MenuItem) items.get(i)).lable)) {
				// Every tile with that label is clicked, not only the first one.
				grid.performItemClick(grid.getChildAt(i), i, i);
			}
		}
	}

	/**
	 * Returns the first child fragment that is a NewsItemFragment with a view, or null while none
	 * has one. The loop guard also covers getFragments returning null.
	 */
	private static NewsItemFragment column(Fragment page) {
		List<Fragment> children = page.getChildFragmentManager().getFragments();
		for (int i = 0; children != null && i < children.size(); i++) {
			if (children.get(i) instanceof NewsItemFragment && children.get(i).getView() != null) {
				return (NewsItemFragment) children.get(i);
			}
		}
		return null;
	}

	private static ListView list(Fragment column) {
		return (ListView) column.getView().findViewById(R.id.lsit_view);
	}

	@Test
	public void aPauseDuringAColumnsFirstLoadLoadsAgainOnResume() throws Exception {
		// Added with commitNow so the column is attached at once; the pause and resume then follow
		// straight after, during its first load.
		NewsItemFragment column = companyNews();
		ActivityController<BaseActivity> screen = Robolectric.buildActivity(BaseActivity.class).setup();
		screen.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, column).commitNow();
		screen.pause().resume();
		awaitItem(column);
	}

	@Test
	public void hidingDuringAColumnsFirstLoadLoadsAgainWhenShown() throws Exception {
		NewsItemFragment column = companyNews();
		// Hosts the column with no second argument. The visibility hint is then dropped and
		// restored straight away.
		DocScreens.host(column, null);
		column.setUserVisibleHint(false);
		column.setUserVisibleHint(true);
		awaitItem(column);
	}

	/** The first column ("Company news") of module 2, as the news page adds it, for alice. */
	private static NewsItemFragment companyNews() throws Exception {
		TestEnv.logIn("alice", "alice1");
		// The callbacks are inert: dataChange does nothing, so only the column's own list is
		// checked afterwards.
		return new NewsItemFragment("2", "1", "1", new NewsItemFragment.Callbacks() {
			public void dataChange() {
			}

			public String getKeyWord() {
				return "";
			}
		});
	}

	private static void awaitItem(final NewsItemFragment column) throws Exception {
		TestEnv.await("the column's item", new Callable<Boolean>() {
			public Boolean call() {
				// Passes once the row is present, however many loads that took.
				return DocScreens.rows(list(column)).contains("Leave request form guide");
			}
		});
	}
}
