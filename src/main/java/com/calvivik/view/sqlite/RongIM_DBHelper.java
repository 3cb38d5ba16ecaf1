/*
 * Keeps a second SQLite database per user, named "RongIM" plus the dataBaseName preference, for
 * the chat tables. The static getSQLDatabase opens that file on first use or after the preference
 * changes, and creates the five tables when they are missing. db() is overridden to return it, so
 * every query, insert, update and delete inherited from EM_DBHelper runs against this database.
 * The handle is shared static state, guarded by the class lock.
 */
package com.calvivik.view.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calvivik.pad.EMobileApplication;

/**
 * The chat's own message database, beside the per-user one: it holds the RCT tables (messages,
 * conversations, users, sessions, groups), keyed by id. MessageDatabaseManager uses it when the
 * messages are not kept in the per-user database (ActivityUtil.getCoverInstall()).
 */
public class RongIM_DBHelper extends EM_DBHelper {

	private static RongIM_DBHelper helper;

	private static SQLiteDatabase rongDatabase;

	/**
	 * In createTable, a column name with no space gets type text, while entries such as "user_id
	 * primary key" carry their own constraint and are used as written.
	 */
	private static final String[] MESSAGE_COLUMNS = {"target_id", "category_id", "message_direction", "clazz_name",
			"content", "sender_id", "send_time", "send_status", "read_status", "extra_content", "receive_time",
			"extra_column1", "extra_column2", "extra_column3", "extra_column4", "extra_column5", "extra_column6"};

	private static final String[] CONVERSATION_COLUMNS = {"target_id", "category_id", "conversation_title", "is_top",
			"draft_message", "last_time", "top_time", "extra_column1", "extra_column2", "extra_column3",
			"extra_column4", "extra_column5", "extra_column6"};

	private static final String[] USER_COLUMNS = {"user_id primary key", "user_name", "block_push", "category_id",
			"user_settings", "update_time", "remark_name", "portrait_url", "extra_column1", "extra_column2",
			"extra_column3", "extra_column4", "extra_column5", "extra_column6"};

	private static final String[] SESSION_COLUMNS = {"target_id primary key", "category_id", "session_id", "session_time"};

	private static final String[] GROUP_COLUMNS = {"group_id primary key", "category_id", "admin_id", "block_push",
			"create_time", "group_name", "group_settings", "remark_names", "portrait_urls", "member_names",
			"member_ids", "member_count", "invite_status", "extra_column1", "extra_column2", "extra_column3",
			"extra_column4", "extra_column5", "extra_column6"};

	public static synchronized RongIM_DBHelper getRongIM_DBHelper() {
		if (helper == null) {
			helper = new RongIM_DBHelper();
		}
		return helper;
	}

	/**
	 * With an empty or missing preference, the name is just "RongIM".
	 */
	private static String databaseName() {
		String name = EMobileApplication.mPref == null ? "" : EMobileApplication.mPref.getString("dataBaseName", "");
		return "RongIM" + name;
	}

	/**
	 * Whether the current user's chat database is there.
	 */
	public static boolean exist(Context con) {
		return con.getDatabasePath(databaseName()).exists();
	}

	public static boolean tabbleIsExist(String tableName, SQLiteDatabase db) {
		if (tableName == null || db == null) {
			return false;
		}
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("select count(*) from sqlite_master where type = 'table' and name = ?",
					new String[]{tableName});
			// count(*) always yields one row, so the count alone decides the result; null input or
			// a failed query gives false.
			return cursor.moveToFirst() && cursor.getInt(0) > 0;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * The chat database of the user who is logged in, opened (and its tables made) on first use.
	 */
	public static synchronized SQLiteDatabase getSQLDatabase() {
		String name = databaseName();
		// Matching the end of the path against the current name makes a changed dataBaseName
		// preference reopen the matching file. The old handle is closed first so that two stay
		// open.
		if (rongDatabase == null || !rongDatabase.isOpen() || !rongDatabase.getPath().endsWith("/" + name)) {
			if (rongDatabase != null && rongDatabase.isOpen()) {
				rongDatabase.close();
			}
			rongDatabase = open(EMobileApplication.mApplication, name);
			// Every table is made with "if not exists", so reopening an existing file keeps its
			// rows.
			createTable(TableConstant.RCT_Message, "id integer primary key autoincrement", MESSAGE_COLUMNS);
			createTable(TableConstant.RCT_Conversation, "id integer primary key autoincrement", CONVERSATION_COLUMNS);
			createTable(TableConstant.RCT_USER, null, USER_COLUMNS);
			createTable(TableConstant.RCT_SESSION, null, SESSION_COLUMNS);
			createTable(TableConstant.RCT_GROUP, null, GROUP_COLUMNS);
		}
		return rongDatabase;
	}

	private static void createTable(String table, String key, String[] columns) {
		// A null key starts the list with the first column; for SESSION_COLUMNS this gives
		// "target_id primary key, category_id text, session_id text, session_time text".
		StringBuilder sb = new StringBuilder(key == null ? "" : key);
		for (String column : columns) {
			sb.append(sb.length() == 0 ? "" : ", ").append(column).append(column.contains(" ") ? "" : " text");
		}
		rongDatabase.execSQL("create table if not exists " + table + " (" + sb + ")");
	}

	@Override
	protected SQLiteDatabase db() {
		// Without this override, the inherited EM_DBHelper methods would use the per-user database
		// instead.
		return getSQLDatabase();
	}
}
