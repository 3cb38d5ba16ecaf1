/*
 * Exercises EM_DBHelper, a singleton over a per-user database. Each test opens alice's database,
 * then creates tables and writes and reads rows by table name and SQL fragments. It also runs
 * MessageDatabaseManager and EM_DataBase against the same database. The cases covered are message
 * ids after a delete, removing a group member, and the chat tables of a reopened database.
 */
package com.calvivik.view.sqlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.TextMessage;

import com.calvivik.view.util.Constants;

/** The per-user database as the HR sync and the contact screens use it. */
@RunWith(RobolectricTestRunner.class)
public class EM_DBHelperTest {

	private final EM_DBHelper db = EM_DBHelper.getEMDBHelper();

	@Before
	public void open() {
		// Opens or creates the database named "127001alice" at version 11 before each test.
		db.createDatabase(RuntimeEnvironment.getApplication(), "127001alice", 11);
	}

	/**
	 * A sync row with ID and loginid, and a Name equal to the loginid.
	 */
	private Map<String, Object> person(String id, String loginid) {
		Map<String, Object> row = new HashMap<String, Object>();
		row.put("ID", id);
		row.put("loginid", loginid);
		row.put("Name", loginid);
		return row;
	}

	@Test
	public void syncedRowsReplaceTheTableWhole() {
		Map<String, String> columns = new HashMap<String, String>();
		columns.put("ID", "text");
		columns.put("loginid", "text");
		columns.put("Name", "text");
		columns.put("selectdNum", "integer default 0");
		db.creadTableAutoincrementKey("HrmResource", columns);
		Map<String, String> old = new HashMap<String, String>();
		old.put("ID", "9");
		// A row the sync must not keep.
		assertTrue(db.insert("HrmResource", old));

		db.creadTableAutoincrementKey("HrmResource_temp", columns);
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		rows.add(person("1", "Alice"));
		rows.add(person("2", "bob"));
		db.insertObject("HrmResource_temp", rows);
		Map<String, String> lower = new HashMap<String, String>();
		// The value is an SQL expression applied to the column, not a literal; with a null where
		// every row is updated, so "Alice" becomes "alice".
		lower.put("loginid", "lower(loginid)");
		db.updateFun("HrmResource_temp", lower, null);
		// The temp table replaces HrmResource and drops the old row with ID 9, so two rows remain.
		db.dropTableAndRename("HrmResource");

		assertEquals(2, db.query("HrmResource", null, null, null, null).size());
		// where clauses come with and without their keyword, orders with and without "order by"
		assertEquals("1", db.query("HrmResource", null, " where loginid ='alice' ", null, null).get(0).get("ID"));
		assertEquals("2", db.query("HrmResource", null, "loginid = 'bob'", null, "Name").get(0).get("ID"));
		// Sorted by name in descending order, bob comes before alice.
		assertEquals("bob", db.query("HrmResource", null, null, null, " order by Name desc").get(0).get("Name"));
	}

	@Test
	public void countersGrowAndValuesAreStoredAsGiven() {
		Map<String, String> columns = new HashMap<String, String>();
		columns.put("contact_id", "text");
		columns.put("last_message", "text");
		columns.put("unread_num", "integer default 0");
		db.creadTableAutoincrementKey(TableConstant.RECENT_CONTACT, columns);
		Map<String, String> row = new HashMap<String, String>();
		row.put("contact_id", "7");
		db.insert(TableConstant.RECENT_CONTACT, row);

		Map<String, String> plusOne = new HashMap<String, String>();
		// " +1" is appended to the column, so two calls take unread_num from 0 to 2.
		plusOne.put("unread_num", " +1");
		db.updateColumnNumber(TableConstant.RECENT_CONTACT, plusOne, " where contact_id ='7'");
		db.updateColumnNumber(TableConstant.RECENT_CONTACT, plusOne, " where contact_id ='7'");
		Map<String, String> text = new HashMap<String, String>();
		// Quotes in a value must be stored as given and must not break the statement.
		text.put("last_message", "it's ' done");
		assertTrue(db.update(TableConstant.RECENT_CONTACT, text, "contact_id = '7'"));

		// queryBySql returns every column as a String, which is why the integer reads as "2".
		Map<String, String> stored = db.queryBySql("select * from RecentContact").get(0);
		assertEquals("2", stored.get("unread_num"));
		assertEquals("it's ' done", stored.get("last_message"));
		assertTrue(db.delete(TableConstant.RECENT_CONTACT, "contact_id = '7'"));
		// A query on a missing table returns an empty list instead of throwing.
		assertFalse(db.queryBySql("select * from missing_table").size() > 0);
	}

	/** A chat message is deleted, then another arrives: deleting the new one leaves the older ones. */
	@Test
	public void aMessageStoredAfterADeleteHasAnIdOfItsOwn() {
		EM_DataBase.createRCT_Message();
		MessageDatabaseManager chats = MessageDatabaseManager.getInstance();
		// MessageOperate returns the stored message's id, which is used below to delete it.
		int first = chats.MessageOperate(received("one"), "1");
		chats.MessageOperate(received("two"), "1");
		chats.deleteMessage(new int[] { first });
		// If "three" got the same id as "two", deleting it would remove "two" as well; only "two"
		// must remain.
		int third = chats.MessageOperate(received("three"), "1");
		chats.deleteMessage(new int[] { third });

		List<Map<String, String>> left = db.queryBySql("select content from RCT_MESSAGE where target_id = 'bob'");
		assertEquals(1, left.size());
		assertTrue(left.get(0).get("content").contains("two"));
	}

	/** A removal notice for someone the local group does not list leaves its members as they are. */
	@Test
	public void removingANonMemberKeepsTheGroupsMembers() {
		EM_DataBase.createRCT_GROUP();
		Map<String, String> group = new HashMap<String, String>();
		group.put("group_id", "g1");
		// Members are kept as ids joined by newlines, with their count stored alongside.
		group.put("member_ids", "alice\nbob");
		group.put("member_count", "2");
		db.insert("RCT_GROUP", group);

		// carol is not listed, so the ids and the count must stay as they were.
		MessageDatabaseManager.getInstance().deleteGroupMember("g1", "carol");

		Map<String, String> stored = db.queryBySql("select member_ids,member_count from RCT_GROUP where group_id = 'g1'").get(0);
		assertEquals("alice\nbob", stored.get("member_ids"));
		assertEquals("2", stored.get("member_count"));
	}

	/** Back in the company's chat mode, the user's database opened again gets the chat tables, not the one open before. */
	@Test
	public void aReopenedDatabaseInChatModeGetsItsOwnChatTables() {
		db.createDatabase(RuntimeEnvironment.getApplication(), "127001bob", 11);
		// bob's database is opened, then alice's, so alice's database is the open one before the
		// check.
		db.createDatabase(RuntimeEnvironment.getApplication(), "127001alice", 11);
		String id = Constants.contactItem.id;
		boolean chat = Constants.config.isOpenfireModule;
		// Chat mode with user id 2; both values are restored in finally so other tests keep the
		// originals.
		Constants.contactItem.id = "2";
		Constants.config.isOpenfireModule = true;
		try {
			// checkSHUDB must open bob's database again and create its chat tables, and the check
			// below tests for RCT_USER among them.
			EM_DataBase.checkSHUDB(RuntimeEnvironment.getApplication(), "127001bob");
		} finally {
			Constants.contactItem.id = id;
			Constants.config.isOpenfireModule = chat;
		}
		assertTrue(RongIM_DBHelper.tabbleIsExist(TableConstant.RCT_USER, EM_DBHelper.getSQLDatabase()));
	}

	/**
	 * An incoming private text from "bob", the target id that the RCT_MESSAGE query filters on.
	 */
	private static Message received(String text) {
		Message message = Message.obtain("bob", Conversation.ConversationType.PRIVATE, TextMessage.obtain(text));
		message.setMessageDirection(Message.MessageDirection.RECEIVE);
		return message;
	}
}
