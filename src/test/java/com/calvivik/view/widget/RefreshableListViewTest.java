package com.calvivik.view.widget;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Pull-to-refresh of the lists: only a pull past the header's height starts a refresh. */
@RunWith(RobolectricTestRunner.class)
public class RefreshableListViewTest {

	private int refreshes;

	private static void touch(RefreshableListView list, int action, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, 10, y, 0);
		list.onTouchEvent(event);
		event.recycle();
	}

	private void pull(RefreshableListView list, float distance) {
		touch(list, MotionEvent.ACTION_DOWN, 5);
		touch(list, MotionEvent.ACTION_MOVE, 5 + distance / 2);
		touch(list, MotionEvent.ACTION_MOVE, 5 + distance);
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
		float header = 60 * RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density;
		// The pull counts half, so twice the header height is needed.
		pull(list, header);
		assertEquals(0, refreshes);
		pull(list, header * 3);
		assertEquals(1, refreshes);
		// While the refresh runs, another pull starts nothing.
		pull(list, header * 3);
		assertEquals(1, refreshes);
		list.onRefreshComplete();
		pull(list, header * 3);
		assertEquals(2, refreshes);
	}
}
