/*
 * Builds the HR tables the organization adapter reads, fills them with one company, one
 * sub-company, one department and two people, then checks how WorkCenterOrganizationAdapter
 * expands and collapses rows. The adapter loads on its own and reports back through the Handler
 * passed to it. That Handler's handleMessage sets the loaded flag, which the test polls with
 * TestEnv.await before reading any row.
 */
package com.calvivik.view.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.calvivik.pad.TestEnv;
import com.calvivik.view.bean.Node;
import com.calvivik.view.sqlite.EM_DBHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/** The address book's organization tree, read from the synced HR tables and opened a level per tap. */
@RunWith(RobolectricTestRunner.class)
public class OrganizationTreeTest {

	/**
	 * Written by the handler on the main looper and read by the await poll; it stays false until a
	 * message with what equal to 100 arrives.
	 */
	private boolean loaded;

	/**
	 * Every column is declared as text, in the order given, since LinkedHashMap keeps insertion
	 * order.
	 */
	private static void table(String name, String... columns) {
		Map<String, String> fields = new LinkedHashMap<String, String>();
		for (String column : columns) {
			fields.put(column, "text");
		}
		EM_DBHelper.getEMDBHelper().creadTableAutoincrementKey(name, fields);
	}

	/**
	 * Takes alternating column and value arguments: row(t, "ID", "1") sets ID to 1. An odd count
	 * throws ArrayIndexOutOfBoundsException on the last column name.
	 */
	private static void row(String table, String... pairs) {
		Map<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < pairs.length; i += 2) {
			map.put(pairs[i], pairs[i + 1]);
		}
		EM_DBHelper.getEMDBHelper().insert(table, map);
	}

	@Test
	public void departmentsOpenAndCloseUnderTheCompany() throws Exception {
		// The database must be created before table and row run, since both go through the same
		// EM_DBHelper instance.
		EM_DBHelper.getEMDBHelper().createDatabase(RuntimeEnvironment.getApplication(), "127001alice", 11);
		table("HrmCompany", "ID", "Name");
		table("HrmSubCompany", "ID", "Name", "supSubCompanyID", "showorder");
		table("HrmDepartment", "ID", "Name", "SubCompanyID", "supDepartmentID", "showorder");
		table("HrmResource", "ID", "Name", "loginid", "SubCompanyID", "DepartmentID", "HeaderURL", "showorder");
		row("HrmCompany", "ID", "1", "Name", "Acme");
		row("HrmSubCompany", "ID", "10", "Name", "HQ", "supSubCompanyID", "0", "showorder", "1");
		row("HrmDepartment", "ID", "100", "Name", "Sales", "SubCompanyID", "10", "supDepartmentID", "0", "showorder", "1");
		row("HrmResource", "ID", "1000", "Name", "alice", "loginid", "alice", "SubCompanyID", "10", "DepartmentID", "100", "showorder", "1");
		row("HrmResource", "ID", "1001", "Name", "bob", "loginid", "bob", "SubCompanyID", "10", "DepartmentID", "100", "showorder", "2");

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Any other message value sets the flag back to false.
				loaded = msg.what == 100;
			}
		};
		WorkCenterOrganizationAdapter adapter = new WorkCenterOrganizationAdapter(activity, handler, null, null, false);
		TestEnv.await("the tree loaded", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return loaded;
			}
		});

		// Trace: two rows at first, with HQ at row 1. Opening HQ returns null and adds Sales,
		// giving 3. Opening Sales at row 2 adds alice and bob, giving 5, with bob at row 4.
		// Tapping Sales again closes it, back to 3.
		assertEquals(2, adapter.getCount());
		assertEquals("HQ", ((Node) adapter.getItem(1)).getText());
		assertNull(adapter.doClick(1));
		assertEquals(3, adapter.getCount());
		adapter.doClick(2);
		assertEquals(5, adapter.getCount());
		assertEquals("bob", ((Node) adapter.getItem(4)).getText());
		adapter.doClick(2);
		assertEquals(3, adapter.getCount());
	}
}
