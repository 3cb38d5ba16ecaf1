package com.calvivik.view.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.calvivik.pad.EMobileApplication;
import com.calvivik.view.bean.CaItem;
import com.calvivik.view.bean.CalInfo;
import com.calvivik.view.bean.CalType;
import com.calvivik.view.bean.PushSetBean;
import com.calvivik.view.bean.WorkCenterBean;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The per-user database (named by the dataBaseName preference: server and user). EM_DataBase
 * says which tables it holds; this class creates them from the column lists it is given and
 * runs the queries and changes the callers ask for. A where clause may come with or without its
 * "where" keyword, an order with or without "order by". Values to store are bound as
 * parameters.
 */
public class EM_DBHelper {

	/** The autoincrement key every table made by creadTableAutoincrementKey gets. */
	public static final String AUTO_KEY = "recodeId";

	private static EM_DBHelper helper;

	private static SQLiteDatabase emDatabase;

	public static synchronized EM_DBHelper getEMDBHelper() {
		if (helper == null) {
			helper = new EM_DBHelper();
		}
		return helper;
	}

	/**
	 * The open database. When the process was restarted after login, the database the login
	 * chose is opened again.
	 */
	public static synchronized SQLiteDatabase getSQLDatabase() {
		if (emDatabase == null || !emDatabase.isOpen()) {
			String name = EMobileApplication.mPref == null ? "" : EMobileApplication.mPref.getString("dataBaseName", "");
			if (name.length() > 0 && EMobileApplication.mApplication != null) {
				emDatabase = open(EMobileApplication.mApplication, name);
			}
		}
		return emDatabase;
	}

	protected SQLiteDatabase db() {
		return getSQLDatabase();
	}

	static SQLiteDatabase open(Context con, String db_name) {
		File file = con.getDatabasePath(db_name);
		file.getParentFile().mkdirs();
		return SQLiteDatabase.openOrCreateDatabase(file, null);
	}

	public boolean exist(Context con, String db_name) {
		return con.getDatabasePath(db_name).exists();
	}

	public synchronized void createDatabase(Context con, String db_name, int version) {
		closeDB();
		emDatabase = open(con, db_name);
		emDatabase.setVersion(version);
	}

	public synchronized void openDatabase(Context con, String db_name, int version) {
		closeDB();
		emDatabase = open(con, db_name);
		if (emDatabase.getVersion() != version) {
			emDatabase.setVersion(version);
		}
	}

	public synchronized void closeDB() {
		if (emDatabase != null && emDatabase.isOpen()) {
			emDatabase.close();
		}
		emDatabase = null;
	}

	private static String columnsSql(Map<String, String> fileds) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : fileds.entrySet()) {
			sb.append(", ").append(e.getKey()).append(' ').append(e.getValue());
		}
		return sb.toString();
	}

	/**
	 * A new table (an older one of that name is dropped) keyed by primaryKey.
	 */
	public void creadTable(String table, String primaryKey, Map<String, String> fileds) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : fileds.entrySet()) {
			sb.append(sb.length() == 0 ? "" : ", ").append(e.getKey()).append(' ').append(e.getValue());
			if (e.getKey().equals(primaryKey)) {
				sb.append(" primary key");
			}
		}
		db().execSQL("drop table if exists " + table);
		db().execSQL("create table " + table + " (" + sb + ")");
	}

	/**
	 * A new table (an older one of that name is dropped) with the autoincrement key recodeId.
	 */
	public void creadTableAutoincrementKey(String table, Map<String, String> fileds) {
		db().execSQL("drop table if exists " + table);
		creadTableAutoincrementKeyIfNotExist(table, fileds);
	}

	public void creadTableAutoincrementKeyIfNotExist(String table, Map<String, String> fileds) {
		db().execSQL("create table if not exists " + table + " (" + AUTO_KEY
				+ " integer primary key autoincrement" + columnsSql(fileds) + ")");
	}

	/**
	 * One index on each of the columns.
	 */
	public void createIndex(String table, String... columns) {
		for (String column : columns) {
			db().execSQL("create index if not exists idx_" + table + "_" + column + " on " + table + " (" + column + ")");
		}
	}

	/**
	 * Replaces table with what was loaded into table_temp.
	 */
	public void dropTableAndRename(String table) {
		db().execSQL("drop table if exists " + table);
		db().execSQL("alter table " + table + "_temp rename to " + table);
	}

	static String whereSql(String where) {
		if (where == null || where.trim().length() == 0) {
			return "";
		}
		String w = where.trim();
		String lower = w.toLowerCase(Locale.US);
		if (lower.startsWith("where ") || lower.startsWith("order by") || lower.startsWith("limit ")) {
			return " " + w;
		}
		return " where " + w;
	}

	private static String orderSql(String order) {
		if (order == null || order.trim().length() == 0) {
			return "";
		}
		String o = order.trim();
		return o.toLowerCase(Locale.US).startsWith("order by") ? " " + o : " order by " + o;
	}

	private static String selectSql(String table, List<String> columns, String where, String groupBy, String order) {
		StringBuilder cols = new StringBuilder();
		if (columns == null || columns.isEmpty()) {
			cols.append('*');
		} else {
			for (String c : columns) {
				cols.append(cols.length() == 0 ? "" : ",").append(c);
			}
		}
		String group = groupBy == null || groupBy.trim().length() == 0 ? "" : " group by " + groupBy;
		return "select " + cols + " from " + table + whereSql(where) + group + orderSql(order);
	}

	/**
	 * The rows of the query, each a map from column name to its text; no rows when the query
	 * fails.
	 */
	public ArrayList<Map<String, String>> queryBySql(String sql) {
		ArrayList<Map<String, String>> result = new ArrayList<Map<String, String>>();
		Cursor cursor = null;
		try {
			cursor = db().rawQuery(sql, null);
			String[] names = cursor.getColumnNames();
			while (cursor.moveToNext()) {
				Map<String, String> row = new java.util.HashMap<String, String>();
				for (int i = 0; i < names.length; i++) {
					row.put(names[i], cursor.getString(i));
				}
				result.add(row);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	public ArrayList<Map<String, String>> query(String table, List<String> columns, String where, String groupBy, String order) {
		return queryBySql(selectSql(table, columns, where, groupBy, order));
	}

	public boolean insert(String table, Map<String, String> map) {
		ContentValues values = new ContentValues();
		for (Map.Entry<String, String> e : map.entrySet()) {
			values.put(e.getKey(), e.getValue());
		}
		return db().insert(table, null, values) != -1;
	}

	public boolean insertObject(String table, Map<String, Object> map) {
		ContentValues values = new ContentValues();
		for (Map.Entry<String, Object> e : map.entrySet()) {
			values.put(e.getKey(), e.getValue() == null ? null : String.valueOf(e.getValue()));
		}
		return db().insert(table, null, values) != -1;
	}

	/**
	 * Inserts all rows in one transaction.
	 */
	public void insertObject(String table, List<Map<String, Object>> list) {
		SQLiteDatabase database = db();
		database.beginTransaction();
		try {
			for (Map<String, Object> row : list) {
				insertObject(table, row);
			}
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
	}

	public void insetHResouce(String table, List<Map<String, Object>> list) {
		insertObject(table, list);
	}

	public boolean delete(String table, String where) {
		try {
			db().execSQL("delete from " + table + whereSql(where));
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Sets each column to its value, in the rows where matches; whereArgs fill where's ? marks.
	 */
	public boolean update(String table, Map<String, String> fileds, String where, String... whereArgs) {
		if (fileds == null || fileds.isEmpty()) {
			return false;
		}
		StringBuilder sb = new StringBuilder();
		String[] args = new String[fileds.size()];
		int i = 0;
		for (Map.Entry<String, String> e : fileds.entrySet()) {
			sb.append(i == 0 ? "" : ", ").append(e.getKey()).append(" = ?");
			args[i++] = e.getValue();
		}
		SQLiteStatement statement = null;
		try {
			statement = db().compileStatement("update " + table + " set " + sb + whereSql(where));
			for (int j = 0; j < args.length; j++) {
				if (args[j] == null) {
					statement.bindNull(j + 1);
				} else {
					statement.bindString(j + 1, args[j]);
				}
			}
			for (int j = 0; j < whereArgs.length; j++) {
				statement.bindString(args.length + j + 1, whereArgs[j]);
			}
			statement.executeUpdateDelete();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (statement != null) {
				statement.close();
			}
		}
	}

	public boolean updateColumnNumber2(String table, Map<String, String> fileds, String where) {
		return update(table, fileds, where);
	}

	/**
	 * Changes each column by the arithmetic its entry gives, e.g. selectdNum " +1"; whereArgs fill
	 * where's ? marks.
	 */
	public boolean updateColumnNumber(String table, Map<String, String> fileds, String where, String... whereArgs) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : fileds.entrySet()) {
			sb.append(sb.length() == 0 ? "" : ", ").append(e.getKey()).append(" = ").append(e.getKey()).append(e.getValue());
		}
		return exec("update " + table + " set " + sb + whereSql(where), (Object[]) whereArgs);
	}

	/**
	 * Sets each column to the SQL expression its entry gives, e.g. loginid "lower(loginid)".
	 */
	public boolean updateFun(String table, Map<String, String> fileds, String where) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : fileds.entrySet()) {
			sb.append(sb.length() == 0 ? "" : ", ").append(e.getKey()).append(" = ").append(e.getValue());
		}
		return exec("update " + table + " set " + sb + whereSql(where));
	}

	private boolean exec(String sql, Object... args) {
		try {
			db().execSQL(sql, args);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Schedule rows as calendar entries.
	 */
	public List<CalInfo> queryCal(String table, List<String> columns, String where, String groupBy, String order) {
		List<CalInfo> list = new ArrayList<CalInfo>();
		for (Map<String, String> row : query(table, columns, where, groupBy, order)) {
			CalInfo info = new CalInfo();
			info.setId(row.get("id"));
			info.setCalId(row.get("calId"));
			info.setTitle(row.get("title"));
			info.setNotes(row.get("notes"));
			info.setStartdate(row.get("startdate"));
			info.setEnddate(row.get("enddate"));
			info.setTouser(row.get("touser"));
			info.setUrgentlevel(row.get("urgentlevel"));
			info.setAlarmtype(row.get("alarmtype"));
			info.setAlarmstart(row.get("alarmstart"));
			info.setAlarmend(row.get("alarmend"));
			info.setScheduletype(row.get("scheduletype"));
			info.setCreatorid(row.get("creatorid"));
			info.setCanEdit(row.get("canEdit"));
			info.setCanFinish(row.get("canFinish"));
			list.add(info);
		}
		return list;
	}

	/**
	 * The schedule types matching where, as choices; the one with id type_id is checked.
	 */
	public List<CaItem> queryCalType(String type_id, String where) {
		List<CaItem> list = new ArrayList<CaItem>();
		for (Map<String, String> row : query(TableConstant.SCHEDULETYPE, null, where, null, "id")) {
			String id = row.get("id");
			list.add(new CaItem(row.get("name"), id, id != null && id.equals(type_id)));
		}
		return list;
	}

	/**
	 * The first schedule type, or null when there is none.
	 */
	public CalType queryFirstType() {
		ArrayList<Map<String, String>> rows = query(TableConstant.SCHEDULETYPE, null, null, null, "id");
		if (rows.isEmpty()) {
			return null;
		}
		CalType type = new CalType();
		type.setId(rows.get(0).get("id"));
		type.setName(rows.get(0).get("name"));
		return type;
	}

	/**
	 * The name of the schedule type with that id, or "" when there is none.
	 */
	public String querySchudeleType(String type_id) {
		Cursor cursor = null;
		try {
			cursor = db().rawQuery("select name from " + TableConstant.SCHEDULETYPE + " where id = ?", new String[]{type_id});
			return cursor.moveToFirst() ? cursor.getString(0) : "";
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Contact groups as choices: the group's name, with its id as the index.
	 */
	public ArrayList<WorkCenterBean> queryForAddress(String table, List<String> columns, String where, String groupBy, String order) {
		ArrayList<WorkCenterBean> list = new ArrayList<WorkCenterBean>();
		for (Map<String, String> row : query(table, columns, where, groupBy, order)) {
			int id;
			try {
				id = Integer.parseInt(row.get("ID"));
			} catch (NumberFormatException e) {
				id = 0;
			}
			list.add(new WorkCenterBean(row.get("Name"), id));
		}
		return list;
	}

	/**
	 * Workflow types of the push settings, each with its parent's id.
	 */
	public List<PushSetBean> queryPushSet(String table, List<String> columns, String where, String groupBy, String order) {
		List<PushSetBean> list = new ArrayList<PushSetBean>();
		for (Map<String, String> row : query(table, columns, where, groupBy, order)) {
			PushSetBean bean = new PushSetBean();
			bean.setFlowId(row.get("id"));
			bean.setName(row.get("name"));
			bean.setParentId(row.get("parent"));
			list.add(bean);
		}
		return list;
	}
}
