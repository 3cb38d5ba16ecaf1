/*
 * Hosts the document centre and its child screens in a BaseActivity through DocScreens, then polls
 * with TestEnv.await until their ListViews show expected document titles. Each test logs in first.
 * Helpers find child fragments by type, wait for a list to contain some text, and count column
 * pages. The tests cover the column and directory tabs, filtering a directory, reloads of the
 * column list kept with ObjectToFile, and first fetches interrupted by a pause or by hiding the
 * page, which must run again on resume or when shown again.
 */
package com.valberen.view.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.graphics.ColorUtils;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.R;
import com.calvivik.pad.TestEnv;
import com.calvivik.view.DocScreens;
import com.calvivik.view.base.BaseActivity;
import com.calvivik.view.bean.ChannelItem;
import com.calvivik.view.common.ObjectToFile;
import com.calvivik.view.util.Constants;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The document centre (module 2) lists the stand-in server's documents by column and by directory. */
@RunWith(RobolectricTestRunner.class)
public class DocumentFragmentTest {

	@Before
	public void logIn() throws Exception {
		// Runs before each test, so every screen fetches its lists with a fresh session.
		TestEnv.logIn("alice", "alice1");
	}

	private static Bundle module(String moduleid) {
		// Arguments the screens read: the module id, scope 1 and a title.
		Bundle b = new Bundle();
		b.putString("moduleid", moduleid);
		b.putString("scopeid", "1");
		b.putString("title", "Documents");
		return b;
	}

	/** Taps the directory Policies in the top directories' list and returns its list once it shows the given title. */
	private static Fragment openPolicies(final Fragment directories, Fragment top, final String title) throws Exception {
		final ListView dirs = (ListView) top.getView().findViewById(R.id.lsit_view);
		// The row must be laid out before touchRow can hit it.
		TestEnv.await("the directory rows laid out", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return DocScreens.laidOutRow(dirs, "Policies") != null;
			}
		});
		DocScreens.touchRow(dirs, "Policies");
		TestEnv.await("the list", new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				// The directory's list is the child fragment tagged "1". The wait succeeds only
				// once that list contains the title, not merely once the fragment exists.
				Fragment shown = directories.getChildFragmentManager().findFragmentByTag("1");
				return shown != null && lists(shown, title).call();
			}
		});
		return directories.getChildFragmentManager().findFragmentByTag("1");
	}

	private static Callable<Boolean> lists(final Fragment f, final String text) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return f.getView() != null && DocScreens.rows((ListView) f.getView().findViewById(R.id.lsit_view)).contains(text);
			}
		};
	}

	/** Waits for a child fragment of type to list text. */
	private static Fragment waitListing(final Fragment parent, final Class<?> type, final String text) throws Exception {
		// A one-element array lets the anonymous Callable hand the match back. If several children
		// match, the last one in the manager's order wins.
		final Fragment[] found = new Fragment[1];
		TestEnv.await("the document screen", new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				for (Fragment f : parent.getChildFragmentManager().getFragments()) {
					if (type.isInstance(f) && f.getView() != null && lists(f, text).call()) {
						found[0] = f;
					}
				}
				return found[0] != null;
			}
		});
		return found[0];
	}

	/** Waits for parent to show a child fragment of type. */
	private static Fragment waitChild(final Fragment parent, final Class<?> type) throws Exception {
		TestEnv.await("the page", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Both the child and its view are required, because callers look up views in it
				// straight away.
				return child(parent, type) != null && child(parent, type).getView() != null;
			}
		});
		return child(parent, type);
	}

	private static Fragment child(Fragment parent, Class<?> type) {
		// getFragments is checked for null before looping, and when no child matches, the method
		// returns null.
		if (parent.getChildFragmentManager().getFragments() != null) {
			for (Fragment f : parent.getChildFragmentManager().getFragments()) {
				if (type.isInstance(f)) {
					return f;
				}
			}
		}
		return null;
	}

	@Test
	public void directorysFilterFindsATitleWithAnAmpersand() throws Exception {
		// a document of the directory Policies whose title holds an ampersand
		EMobileApplication.mClient.getAndGetJson(Constants.serverAdd.replace("/client.do", "")
				+ "/mobile/plugin/2/operDocJSON.jsp?operation=createdoc&docsubject=R%26D+travel+rules&seccategory=1");
		// The subject was sent with %26, the URL encoding of an ampersand, so the server stores
		// the title with a literal ampersand.
		DocumentFragment centre = new DocumentFragment();
		BaseActivity host = DocScreens.host(centre, module("2"));
		waitChild(centre, DocCapitalFragment.class);
		// The second radio button switches the centre to its directories tab.
		host.findViewById(R.id.doc_main_rb2).performClick();
		final Fragment directories = waitChild(centre, DocDirectoryFragment.class);
		final Fragment policies = openPolicies(directories, waitListing(directories, DirectoryItemFragment.class, "Policies"), "R&D travel rules");
		((EditText) policies.getView().findViewById(R.id.condition_text)).setText("R&D");
		// The filter text itself holds an ampersand. The wait passes only if the filter matches it
		// literally and drops the other document of the directory.
		TestEnv.await("the document found, and only it", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				String rows = DocScreens.rows((ListView) policies.getView().findViewById(R.id.lsit_view));
				return rows.contains("R&D travel rules") && !rows.contains("Year-end meeting");
			}
		});
	}

	@Test
	public void columnsAndDirectoriesListTheirDocuments() throws Exception {
		DocumentFragment centre = new DocumentFragment();
		BaseActivity host = DocScreens.host(centre, module("2"));
		Fragment columns = waitChild(centre, DocCapitalFragment.class);
		// the first column of the server ("Company news") lists module 2's document of that column
		Fragment column = waitListing(columns, DocHomeItem.class, "Leave request form guide");
		// A document of another column must not appear in this column's list.
		assertFalse(DocScreens.rows((ListView) column.getView().findViewById(R.id.lsit_view)).contains("Travel expense policy"));

		// the directories tab lists the top directories, and a directory its sub-directory and documents
		host.findViewById(R.id.doc_main_rb2).performClick();
		final Fragment directories = waitChild(centre, DocDirectoryFragment.class);
		// Waiting for the Forms row shows the top directories are listed before Policies is
		// tapped.
		Fragment policies = openPolicies(directories, waitListing(directories, DirectoryItemFragment.class, "Forms"), "Year-end meeting on 28 December");
		String inPolicies = DocScreens.rows((ListView) policies.getView().findViewById(R.id.lsit_view));
		assertTrue(inPolicies, inPolicies.contains("Travel") && inPolicies.contains("Office closed on 1 January"));
		// the path's crumb of Policies (after the root's) reads dark on a light grey
		TextView crumb = (TextView) ((ViewGroup) ((ViewGroup) directories.getView().findViewById(R.id.doc_directory)).getChildAt(1)).getChildAt(0);
		// The crumb is the first child of child 1 of R.id.doc_directory, and its background must
		// be a ColorDrawable for this cast to work.
		int behind = ((ColorDrawable) crumb.getBackground()).getColor();
		// A luminance above 0.5 means a light background, and a contrast ratio of at least 3 keeps
		// the text legible against it.
		assertTrue(ColorUtils.calculateLuminance(behind) > 0.5 && ColorUtils.calculateContrast(crumb.getCurrentTextColor(), behind) >= 3);
	}

	@Test
	public void firstOpenShowsTheFirstColumnsPageAlone() throws Exception {
		DocumentFragment centre = new DocumentFragment();
		DocScreens.host(centre, module("2"));
		Fragment columns = waitChild(centre, DocCapitalFragment.class);
		waitListing(columns, DocHomeItem.class, "Leave request form guide");
		// The first open must create exactly one column page.
		assertEquals(1, pages(columns));
	}

	@Test
	public void reloadOverAnEmptiedColumnListAddsOnePage() throws Exception {
		DocumentFragment centre = new DocumentFragment();
		DocScreens.host(centre, module("2"));
		final DocCapitalFragment columns = (DocCapitalFragment) waitChild(centre, DocCapitalFragment.class);
		waitListing(columns, DocHomeItem.class, "Leave request form guide");
		// the kept column list emptied, as a column's page asks when the server refuses its list
		ObjectToFile.writeObject(new ArrayList<ChannelItem>(), columns.getStringChannelsID());
		// The columns screen's kept list is emptied under its own key, and dataChange then reloads
		// from the server.
		columns.dataChange();
		TestEnv.await("the column list kept again", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// 3 is the number of columns the reload writes back once the server answers.
				return ((List<?>) ObjectToFile.readObject(columns.getStringChannelsID())).size() == 3;
			}
		});
		// the page it held is removed, and the one page the reload adds is all that is left
		assertEquals(1, pages(columns));
	}

	/** How many column pages the columns' screen holds. */
	private static int pages(Fragment columns) {
		int n = 0;
		// Only DocHomeItem children count as pages; other child fragments are ignored.
		for (Fragment f : columns.getChildFragmentManager().getFragments()) {
			if (f instanceof DocHomeItem) {
				n++;
			}
		}
		return n;
	}

	@Test
	public void reloadAfterASecondColumnWasOpenedKeepsOnePage() throws Exception {
		DocumentFragment centre = new DocumentFragment();
		DocScreens.host(centre, module("2"));
		DocCapitalFragment columns = (DocCapitalFragment) waitChild(centre, DocCapitalFragment.class);
		waitListing(columns, DocHomeItem.class, "Leave request form guide");
		// replaceFragment("2") opens a second column's page before the reload. After the reload's
		// transactions run, one page must remain.
		columns.replaceFragment("2");
		columns.dataChange();
		// Runs the pending fragment transactions now, so pages counts the state after dataChange.
		columns.getChildFragmentManager().executePendingTransactions();
		assertEquals(1, pages(columns));
	}

	@Test
	public void reloadWithTwoColumnsFewerKeepsTheMineColumn() throws Exception {
		DocumentFragment centre = new DocumentFragment();
		DocScreens.host(centre, module("2"));
		final DocCapitalFragment columns = (DocCapitalFragment) waitChild(centre, DocCapitalFragment.class);
		waitListing(columns, DocHomeItem.class, "Leave request form guide");
		// two more columns kept than the server now lists, the mine column last
		List<ChannelItem> kept = (List<ChannelItem>) ObjectToFile.readObject(columns.getStringChannelsID());
		// Inserting twice at index 2 places the two new columns at indices 2 and 3 and keeps the
		// mine column last. The 3 kept columns become 5.
		kept.add(2, new ChannelItem());
		kept.add(2, new ChannelItem());
		kept.get(2).setId("8");
		kept.get(3).setId("9");
		ObjectToFile.writeObject(kept, columns.getStringChannelsID());
		columns.dataChange();
		TestEnv.await("the column list kept again", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// A size under 5 shows that the reload has rewritten the kept list.
				return ((List<?>) ObjectToFile.readObject(columns.getStringChannelsID())).size() < 5;
			}
		});
		kept = (List<ChannelItem>) ObjectToFile.readObject(columns.getStringChannelsID());
		// After the reload, the mine column with id -4 must still be the last entry.
		assertEquals("-4", kept.get(kept.size() - 1).getId());
	}

	@Test
	public void aPauseDuringTheFirstColumnFetchFetchesAgainOnResume() throws Exception {
		ActivityController<BaseActivity> screen = Robolectric.buildActivity(BaseActivity.class).setup();
		DocCapitalFragment columns = new DocCapitalFragment();
		columns.setArguments(module("2"));
		// commitNow attaches the page at once, so the pause and resume reach it while its first
		// fetch may still be running.
		screen.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, columns).commitNow();
		screen.pause().resume();
		// the column list fetched again adds the first column's page
		waitChild(columns, DocHomeItem.class);
	}

	@Test
	public void hidingDuringTheFirstColumnFetchFetchesAgainWhenShown() throws Exception {
		DocCapitalFragment columns = new DocCapitalFragment();
		DocScreens.host(columns, module("2"));
		// the document centre's pager turns to another tab and back
		columns.setUserVisibleHint(false);
		columns.setUserVisibleHint(true);
		waitChild(columns, DocHomeItem.class);
	}

	@Test
	public void aPauseDuringAColumnsFirstLoadLoadsAgainOnResume() throws Exception {
		ActivityController<BaseActivity> screen = Robolectric.buildActivity(BaseActivity.class).setup();
		DocHomeItem page = new DocHomeItem();
		page.SetOnDocHomeObject("2", "1", "1", null);
		screen.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
		screen.pause().resume();
		TestEnv.await("the column's documents", lists(page, "Leave request form guide"));
	}

	@Test
	public void hidingDuringAColumnsFirstLoadLoadsAgainWhenShown() throws Exception {
		DocHomeItem page = new DocHomeItem();
		page.SetOnDocHomeObject("2", "1", "1", null);
		DocScreens.host(page, null);
		page.setUserVisibleHint(false);
		page.setUserVisibleHint(true);
		TestEnv.await("the column's documents", lists(page, "Leave request form guide"));
	}

	@Test
	public void aPauseDuringTheFavouritesFirstLoadLoadsAgainOnResume() throws Exception {
		// Marks document 203 as a favourite, so the favourites list has a row. The finally block
		// undoes this, leaving the server as the other tests expect.
		String collect = Constants.serverAdd.replace("/client.do", "") + "/mobile/plugin/2/operDocJSON.jsp?documentid=203&operation=";
		EMobileApplication.mClient.getAndGetJson(collect + "docollect");
		try {
			ActivityController<BaseActivity> screen = Robolectric.buildActivity(BaseActivity.class).setup();
			DocFavoriteFragment favourites = new DocFavoriteFragment();
			favourites.setArguments(module("2"));
			screen.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, favourites).commitNow();
			// as the centre's pager does when the tab is chosen
			favourites.setUserVisibleHint(true);
			// The pause and resume come after the page has been made visible, so the reload on
			// resume is what must fill the list.
			screen.pause().resume();
			TestEnv.await("the favourite", lists(favourites, "Travel expense policy"));
		} finally {
			EMobileApplication.mClient.getAndGetJson(collect + "undocollect");
		}
	}
}
