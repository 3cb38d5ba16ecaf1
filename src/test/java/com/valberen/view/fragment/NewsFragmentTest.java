package com.valberen.view.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.calvivik.pad.R;
import com.calvivik.pad.TestEnv;
import com.calvivik.pad.WorkCenterPadActivity;
import com.calvivik.view.DocScreens;
import com.calvivik.view.DocDetailFragment;
import com.calvivik.view.WorkCenterActivity;
import com.calvivik.view.bean.MenuItem;

import io.rong.imlib.RongIMClient;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

/** The news module (job 6): its columns, a column's items, and an item opened in the right pane. */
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
		final WorkCenterPadActivity main = TestEnv.logInOnLoginScreen("alice");
		MenuItem news = null;
		for (MenuItem item : WorkCenterActivity.navItems) {
			if ("News".equals(item.lable)) {
				news = item;
			}
		}
		assertNotNull(news);
		main.onItemClick(news);
		TestEnv.await("the news page", new Callable<Boolean>() {
			public Boolean call() {
				return main.getCurrentCenterFragment() instanceof NewsFragment && main.getCurrentCenterFragment().getView() != null;
			}
		});
		final Fragment page = main.getCurrentCenterFragment();
		// the server's first column ("Company news") lists its item
		TestEnv.await("the first column's items", new Callable<Boolean>() {
			public Boolean call() {
				return column(page) != null && DocScreens.laidOutRow(list(column(page)), "Leave request form guide") != null
						&& DocScreens.text(page.getView().findViewById(R.id.hsv_view)).contains("Notices");
			}
		});
		DocScreens.touchRow(list(column(page)), "Leave request form guide");
		TestEnv.await("the document in the right pane", new Callable<Boolean>() {
			public Boolean call() {
				Fragment right = main.getCurrentRightFragment();
				return right instanceof DocDetailFragment && right.getView() != null
						&& "Leave request form guide".equals(((TextView) right.getView().findViewById(R.id.doc_detail_title)).getText().toString());
			}
		});
		assertEquals("Carol Zhang", ((TextView) main.getCurrentRightFragment().getView().findViewById(R.id.owner_name)).getText().toString());
	}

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
}
