/*
 * Drives RefreshableListView with synthetic touch streams to check when a pull fires the refresh
 * listener, and that a pull is never taken for a row click. Every listener registered here bumps
 * the shared refreshes counter. The pull helper feeds a down, ten evenly spaced moves and an up,
 * all at x 10. The first test compares pulls of one and three header heights, before and after
 * onRefreshComplete; the second checks that a plain tap clicks a row while a long pull refreshes
 * without clicking.
 */
package com.calvivik.view.widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Pull-to-refresh of the lists: only a pull past the header's height starts a refresh. */
@RunWith(RobolectricTestRunner.class)
public class RefreshableListViewTest {

	/**
	 * Counts onRefresh calls. JUnit makes a new test instance per method, so the count starts at
	 * zero in each test.
	 */
	private int refreshes;

	private static void touch(RefreshableListView list, int action, float y) {
		long now = SystemClock.uptimeMillis();
		// Only y matters for a pull, so x is fixed at 10. The event is recycled once dispatched,
		// because MotionEvent objects come from a shared pool.
		MotionEvent event = MotionEvent.obtain(now, now, action, 10, y, 0);
		list.dispatchTouchEvent(event);
		event.recycle();
	}

	private void pull(RefreshableListView list, float distance) {
		touch(list, MotionEvent.ACTION_DOWN, 5);
		// Ten equal steps: with distance 300 the finger passes y 35, 65, up to 305, instead of
		// jumping to the end in one move.
		for (int i = 1; i <= 10; i++) {
			touch(list, MotionEvent.ACTION_MOVE, 5 + distance * i / 10);
		}
		touch(list, MotionEvent.ACTION_UP, 5 + distance);
	}

	@Test
	public void refreshesOnlyAfterALongEnoughPull() {
		RefreshableListView list = new RefreshableListView(RuntimeEnvironment.getApplication());
		list.setAdapter(new ArrayAdapter<String>(RuntimeEnvironment.getApplication(), android.R.layout.simple_list_item_1,
				new String[] { "a", "b" }));
		list.layout(0, 0, 400, 800);
		list.setonRefreshListener(new RefreshableListView.OnRefreshListener() {
			public void onRefresh() {
				refreshes++;
			}
		});
		// 60 dp converted to pixels. At density 1.0 this is 60, so the first pull travels 60 px
		// and the later pulls 180 px each.
		float header = 60 * RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density;
		// The pull counts half, so twice the header height is needed.
		pull(list, header);
		// 60 px of travel counts as 30, which is under the header height, so no refresh starts.
		assertEquals(0, refreshes);
		pull(list, header * 3);
		assertEquals(1, refreshes);
		// While the refresh runs, another pull starts nothing.
		pull(list, header * 3);
		assertEquals(1, refreshes);
		// Ends the running refresh, and the next long pull is then accepted again.
		list.onRefreshComplete();
		pull(list, header * 3);
		assertEquals(2, refreshes);
	}

	@Test
	public void aPullClicksNoRowButATapDoes() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RefreshableListView list = new RefreshableListView(activity);
		list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, new String[] { "a", "b", "c" }));
		final StringBuilder clicked = new StringBuilder();
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				clicked.append(parent.getItemAtPosition(position));
			}
		});
		list.setonRefreshListener(new RefreshableListView.OnRefreshListener() {
			public void onRefresh() {
				refreshes++;
			}
		});
		activity.setContentView(list);
		// Runs the first layout so that the rows exist before any touch lands on them.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// The click is posted after the pressed state's time, so the looper runs on after each touch.
		touch(list, MotionEvent.ACTION_DOWN, 5);
		touch(list, MotionEvent.ACTION_UP, 5);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals("a", clicked.toString());
		// The same three-header pull that refreshed in the first test: exactly one refresh and no
		// new row click are expected.
		pull(list, 3 * 60 * activity.getResources().getDisplayMetrics().density);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(1, refreshes);
		assertEquals("a", clicked.toString());
	}
}
