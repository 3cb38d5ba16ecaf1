/*
 * Builds the per-user SQLite schema through the EM_DBHelper singleton. checkSHUDB is the entry
 * point: it either creates the named database and has initSHUDB build every table, or opens the
 * existing one and, in the openfire module, adds the RCT_* tables when neither RCT_USER nor the
 * RongIM database is found. Each create method fills a column-name-to-SQL-type map, nearly all
 * "text", and hands it to the helper with a TableConstant name. No create call passes a database,
 * so they all act on whatever database the helper currently holds; checkSHUDB must open or create
 * it first. Along the way checkSHUDB sets the ActivityUtil "cover install" flag, which initSHUDB
 * reads to decide whether to build the RCT tables.
 */
package com.calvivik.view.sqlite;

import android.content.Context;

import com.calvivik.pad.EMobileApplication;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.Constants;
import com.calvivik.view.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

public class EM_DataBase {
	/**
	 * Schema version passed both to createDatabase on the new-database path and to openDatabase on
	 * the existing-database path.
	 */
	private static final int viersion = 11;

	/**
	 * Makes sure the database named db_name is ready for the current contact. If there is no
	 * current contactItem, or its id or db_name is empty, it returns at once: nothing is created
	 * or opened and the cover-install flag keeps its old value.
	 */
	public static void checkSHUDB(Context con, String db_name) {
		if (Constants.contactItem == null || StringUtil.isEmpty(Constants.contactItem.id) || StringUtil.isEmpty(db_name))
			return;
		// Chooses between the create path and the open path.
		boolean userTableIsExist = EM_DBHelper.getEMDBHelper().exist(con, db_name);
		if (!userTableIsExist) {
			// On a fresh database the flag is false in the openfire module, so initSHUDB goes on
			// to build the RCT tables. Otherwise it is true and initSHUDB skips them.
			if (Constants.config.isOpenfireModule) {
				ActivityUtil.setCoverInstall(false);
			} else {
				ActivityUtil.setCoverInstall(true);
			}
			// A newly created database always resets the "hr_asy" preference to false. commit()
			// writes synchronously, so the value is stored before any table is built.
			EMobileApplication.mPref.edit().putBoolean("hr_asy", false).commit();
			// 创建数据库及表
			EM_DBHelper.getEMDBHelper().createDatabase(con, db_name, viersion);
			EM_DataBase.initSHUDB(con);

		} else {
			// 打开数据库
			EM_DBHelper.getEMDBHelper().openDatabase(con, db_name, viersion);
			if (Constants.config.isOpenfireModule) {
				// Only RCT_USER is checked. Its presence is treated as the RCT tables being
				// present in this database.
				boolean isRCT_Exsit = RongIM_DBHelper.tabbleIsExist(TableConstant.RCT_USER,
						EM_DBHelper.getEMDBHelper().getSQLDatabase());
				// Checks, through RongIM_DBHelper, for a database separate from the one just
				// opened.
				boolean isRY_Exsit = RongIM_DBHelper.exist(con);
				// The contact guard repeats the check at the top of the method. The five RCT
				// tables are created only when RCT_USER is missing here and the RongIM database is
				// also absent.
				if (Constants.contactItem != null && !StringUtil.isEmpty(Constants.contactItem.id)
						&& !isRCT_Exsit && !isRY_Exsit) {
					EM_DataBase.createRCT_Message();
					EM_DataBase.createRCT_Conversation();
					EM_DataBase.createRCT_USER();
					EM_DataBase.createRCT_SESSION();
					EM_DataBase.createRCT_GROUP();
				}
				// Outcomes: RCT_USER present gives false. RCT_USER missing and the RongIM database
				// present gives true. Both missing gives false, because the tables were just
				// created above.
				if (isRCT_Exsit) {// 检查下RCT表是否存在
					ActivityUtil.setCoverInstall(false);
				} else {
					if (isRY_Exsit) {
						ActivityUtil.setCoverInstall(true);
					} else {
						ActivityUtil.setCoverInstall(false);
					}

				}
			} else {
				// Outside the openfire module, an existing database always marks a cover install.
				ActivityUtil.setCoverInstall(true);
			}

		}
	}


	/**
	 * Creates the 18 base tables, then the five RCT tables only when the cover-install flag is
	 * false and the openfire module is on. The con argument is not used. Because the method is
	 * public, a caller other than checkSHUDB must open a database in the helper and set the flag
	 * first.
	 */
	public static void initSHUDB(Context con) {
		createContentInfo();// 消息记录
		createRecentInfo();// 最近联系人
		createChatGroupInfo();
		createChatGroupPerson();
		createGroupShareFile();
		createHrmResource();// 联系人
		// Besides creating SyncInfo, this call inserts seed rows into it.
		createSyncInfo(); // 更新时间表
		createSchedule(); // 日程表
		createRecentBrowse(); // 最近浏览联系人
		createPustSet();//消息提醒设置
		createSyncData();
		createRongPublicNotic(); // 公共号推送通知栏
		createFlowStatus();
		createAtMsgData();
		createDingWork();
		createDingWorkReply();
		createQuitMember(); //退群成员
		createReadMsg(); //已读未读

		// When called from checkSHUDB's create path, this flag was just set to false exactly when
		// the openfire module is on.
		if (!ActivityUtil.getCoverInstall()) {
			if (Constants.config.isOpenfireModule) {
				createRCT_Message();
				createRCT_Conversation();
				createRCT_USER();
				createRCT_SESSION();
				createRCT_GROUP();
			}
		}

	}

	/**
	 * Read-receipt table with eight text columns.
	 */
	private static void createReadMsg() {

		// A HashMap keeps no insertion order, so the helper receives these columns in hash order,
		// not in the listed order. The same holds for every create method here, so address columns
		// by name.
		Map<String, String> fileds = new HashMap<String, String>();
		String[] TEXT_FILEDS = {"conversation_id", "msg_send_id", "has_read_user_ids", "msg_only_uuid",
				"msg_reciver_ids", "extra1", "extra2", "extra3"};// 已读回执
		for (int i = 0; i < TEXT_FILEDS.length; i++) {
			fileds.put(TEXT_FILEDS[i], TableConstant.FILED_TYPE_TEXT);
		}
		EM_DBHelper.getEMDBHelper().creadTableAutoincrementKey(TableConstant.MessageReadStatus, fileds);

	}

	/**
	 * 创建ant工作流程设置表
	 */
	private static void createPustSet() {
		// Table name is TableConstant.PUSHSET, "WorkFlowType". It has five text columns plus an
		// integer "dsporder"; none of the names collide, so no put overrides another.
		Map<String, String> fileds = new HashMap<String, String>();
		String[] TEXT_FILEDS = {"id", "isParent", "checked", "name", "parent"};//消息设置表
		for (int i = 0; i < TEXT_FILEDS.length; i++) {
			fileds.put(TEXT_FILEDS[i], TableConstant.FILED_TYPE_TEXT);
		}
		fileds.put("dsporder", TableConstant.FILED_TYPE_INTEGER);
		EM_DBHelper.getEMDBHelper().creadTableAutoincrementKey(TableConstant.PUSHSET, fileds);
	}

	/**
	 * 创建ant工作流程设置表
	 */
	public static void createPustSetTemp() {
		// Same columns as createPustSet. The literal "WorkFlowType_temp" equals PUSHSET plus
		// "_temp", so it must be changed by hand if PUSHSET changes. initSHUDB does not call this
		// method.
		Map<String, String> fileds = new HashMap<String, String>();
		String[] TEXT_FILEDS = {"id", "isParent", "checked", "name", "parent"};
		for (int i = 0; i < TEXT_FILEDS.length; i++) {
			fileds.put(TEXT_FILEDS[i], TableConstant.FILED_TYPE_TEXT);
		}
		fileds.put("dsporder", TableConstant.FILED_TYPE_INTEGER);
		EM_DBHelper.getEMDBHelper().creadTableAutoincrementKey("WorkFlowType_temp", fileds);
	}

	/**
	 * Recently browsed contacts. It stores 13 text columns, all of them also present in
	 * HrmResource.
	 */
	private static void createRecentBrowse() {
		Map<String, String> fileds = new HashMap<String, String>();
		String[] TEXT_FILEDS = {"ID", "mobile", "tel", "email", "Name", "DepartmentName", "SubCompanyName", "title",
				"HeaderURL", "managerName", "statusName", "PYName", "locationName"};
		for (int i = 0; i < TEXT_FILEDS.length; i++) {
			fileds.put(TEXT_FILEDS[i], TableConstant.FILED_TYPE_TEXT);
		}
		EM_DBHelper.getEMDBHelper().creadTableAutoincrementKey(TableConstant.RECENTBROWSE, fileds);
	}

	/**
	 * Twenty text columns, then startdate and enddate declared "datetime" (which SQLite gives
	 * numeric affinity) and urgentlevel as integer.
	 */
	private static void createSchedule() {
		Map<String, String> fileds = new HashMap<String, String>();
		String[] TEXT_FILEDS = {"id", "mid", "eid", "title", "location", "notes", "lastmodified", "creatorid",
				"creator", "createdate", "alarmway", "alarmdates", "touser", "alarmtype", "scheduletype", "alarmstart",
				"alarmend", "canFinish", "canEdit", "calId"};
		for (int i = 0; i < TEXT_FILEDS.length; i++) {
			fileds.put(TEXT_FILEDS[i], TableConstant.FILED_TYPE_TEXT);
		}
		fileds.put("startdate", TableConstant.FILED_TYPE_DATETIME);
		fileds.put("enddate", TableConstant.FILED_TYPE_DATETIME);
		fileds.put("urgentlevel", TableConstant.FILED_TYPE_INTEGER);
		EM_DBHelper.getEMDBHelper().creadTableAutoincrementKey(TableConstant.SCHEDULEDATA, fileds);

	}

	/**
	 * Builds "WorkPlanType_temp", which matches SCHEDULETYPE plus "_temp". Unlike most tables
	 * here, "id" is declared integer.
	 */
	public static void createScheduleTypeTemp() {
		Map<String, String> fileds = new HashMap<String, String>();
		String[] TEXT_FILEDS = {"name", "color"};
		for (int i = 0; i < TEXT_FILEDS.length; i++) {
			fileds.put(TEXT_FILEDS[i], TableConstant.FILED_TYPE_TEXT);
		}
		fileds.put("id", TableConstant.FILED_TYPE_INTEGER);
		EM_DBHelper.getEMDBHelper().creadTableAutoincrementKey("WorkPlanType_temp", fileds);
	}

	/**
	 * 聊天群组列表
	 */
	private static void createChatGroupInfo() {
		Map<String, String> fileds = new HashMap<String, String>();
		// "_id" is just another text column in this map, stored alongside whatever key the
		// helper's autoincrement call adds.
		String[] TEXT_FILEDS = {"_id", "group_name", "group_type", "join_time", "subject", "header_url", "is_show"};
		for (int i = 0; i < TEXT_FILEDS.length; i++) {
			fileds.put(TEXT_FILEDS[i], TableConstant.FILED_TYPE_TEXT);
		}
		EM_DBHelper.getEMDBHelper().creadTableAutoincrementKey(TableConstant.CHAT_GROUP, fileds);

	}

	/**
	 * 群组成员表
	 */
	private static void createChatGroupPerson() {
		Map<String, String> fileds = new HashMap<String, String>();
		String[] TEXT_FILEDS = {"group_id", "person_id"};
		for (int i = 0; i < TEXT_FILEDS.length; i++) {
			fileds.put(TEXT_FILEDS[i], TableConstant.FILED_TYPE_TEXT);

		}
		EM_DBHelper.getEMDBHelper().creadTableAutoincrementKey(TableConstant.CHAT_GROUP_PERSON, fileds);

	}

	/**
	 * 创建群组共享文件表
	 */
	private static void createGroupShareFile() {
		Map<String, String> fileds = new HashMap<String, String>();
		String[] TEXT_FILEDS = {"group_id", "create_time", "file_id", "file_name", "file_size", "file_uploader_name",
				"login_id"};
		for (int i = 0; i < TEXT_FILEDS.length; i++) {
			fileds.put(TEXT_FILEDS[i], TableConstant.FILED_TYPE_TEXT);

		}
		EM_DBHelper.getEMDBHelper().creadTableAutoincrementKey(TableConstant.GROUP_SHARE_FILE, fileds);

	}

	/**
	 * 创建最近联系人表
	 */
	private static void createRecentInfo() {
		Map<String, String> fileds = new HashMap<String, String>();
		String[] TEXT_FILEDS = {"contact_id", "contact_type", "last_message", "from_name", "create_time",
				"receive_login_id"};
		for (int i = 0; i < TEXT_FILEDS.length; i++) {
			fileds.put(TEXT_FILEDS[i], TableConstant.FILED_TYPE_TEXT);

		}
		fileds.put("unread_num", TableConstant.FILED_TYPE_INTEGER);
		EM_DBHelper.getEMDBHelper().creadTableAutoincrementKey(TableConstant.RECENT_CONTACT, fileds);
		// Both lookup columns used by recent-contact queries are passed to createIndex. Any index
		// layout beyond that is left to the helper.
		EM_DBHelper.getEMDBHelper().createIndex(TableConstant.RECENT_CONTACT, "contact_id", "receive_login_id");
	}

	/**
	 * 消息记录
	 */
	private static void createContentInfo() {
		Map<String, String> fileds = new HashMap<String, String>();
		String[] TEXT_FILEDS = {"contact_id", "from_login_id", "head_pic", "content_type", "content",
				"content_big_img", "uuid", "send_status", "create_date", "is_show_progress", "create_type",
				"modified_date", "receive_login_id"};
		for (int i = 0; i < TEXT_FILEDS.length; i++) {
			fileds.put(TEXT_FILEDS[i], TableConstant.FILED_TYPE_TEXT);

		}
		EM_DBHelper.getEMDBHelper().creadTableAutoincrementKey(TableConstant.MESSAGE_RECORD, fileds);
		// Indexes the message table on the same pair of columns as RecentContact.
		EM_DBHelper.getEMDBHelper().createIndex(TableConstant.MESSAGE_RECORD, "contact_id", "receive_login_id");
	}

	/**
	 * 创建人力资源 联系人表
	 */
	public static void createHrmResource() {
		// Twenty-two text columns plus "selectdNum". Its type string "integer default 0" is passed
		// as one value, so the default clause reaches the column definition through the type. This
		// main table gets no index, unlike its _temp twin.
		Map<String, String> fileds = new HashMap<String, String>();
		String[] TEXT_FILEDS = {"DepartmentID", "DepartmentName", "email", "HeaderURL", "ID", "managerID", "managerName",
				"mobile", "Name", "PYName", "FullPYName", "statusName", "SubCompanyID", "SubCompanyName", "tel",
				"title", "selected", "loginid", "showorder", "SelectedOrder", "locationName", "mobilecall"};
		for (int i = 0; i < TEXT_FILEDS.length; i++) {
			fileds.put(TEXT_FILEDS[i], TableConstant.FILED_TYPE_TEXT);
		}
		fileds.put("selectdNum", TableConstant.FILED_TYPE_INTEGER + " default 0");
		EM_DBHelper.getEMDBHelper().creadTableAutoincrementKey(TableConstant.HRM_RESOURCE, fileds);
	}

	/**
	 * Same 22 text columns and selectdNum as createHrmResource, in "HrmResource_temp". Six
	 * columns, including ID, loginid and FullPYName, are passed to createIndex.
	 */
	public static void createHrmResourceTemp() {
		Map<String, String> fileds = new HashMap<String, String>();
		String[] TEXT_FILEDS = {"DepartmentID", "DepartmentName", "email", "HeaderURL", "ID", "managerID", "managerName",
				"mobile", "Name", "PYName", "FullPYName", "statusName", "SubCompanyID", "SubCompanyName", "tel",
				"title", "selected", "loginid", "showorder", "SelectedOrder", "locationName", "mobilecall"};
		for (int i = 0; i < TEXT_FILEDS.length; i++) {
			fileds.put(TEXT_FILEDS[i], TableConstant.FILED_TYPE_TEXT);
		}
		fileds.put("selectdNum", TableConstant.FILED_TYPE_INTEGER + " default 0");
		EM_DBHelper.getEMDBHelper().creadTableAutoincrementKey(TableConstant.HRM_RESOURCE + "_temp", fileds);
		EM_DBHelper.getEMDBHelper().createIndex(TableConstant.HRM_RESOURCE + "_temp", "ID", "loginid", "selected",
				"SubCompanyID", "DepartmentID", "FullPYName");
	}

	/**
	 * 创建独立版 用户自定义的部门
	 */
	public static void createHrmDepartmentTemp() {
		// Department table in "HrmDepartment_temp", with indexes on the company and
		// parent-department columns used to walk the tree.
		Map<String, String> fileds = new HashMap<String, String>();
		String[] TEXT_FILEDS = {"ID", "Name", "SubCompanyID", "SubCompanyName", "supDepartmentID", "supDepartmentName",
				"showorder"};

		for (int i = 0; i < TEXT_FILEDS.length; i++) {
			fileds.put(TEXT_FILEDS[i], TableConstant.FILED_TYPE_TEXT);
		}
		EM_DBHelper.getEMDBHelper().creadTableAutoincrementKey(TableConstant.HRM_DEPARTMENT + "_temp", fileds);
		EM_DBHelper.getEMDBHelper().createIndex(TableConstant.HRM_DEPARTMENT + "_temp", "SubCompanyID",
				"supDepartmentID");
	}


	/**
	 * Sub-company table in "HrmSubCompany_temp", indexed on its parent id.
	 */
	public static void createHrmSubCompanyTemp() {
		Map<String, String> fileds = new HashMap<String, String>();
		String[] TEXT_FILEDS = {"ID", "Name", "supSubCompanyID", "supSubCompanyName", "companyID", "showorder"};
		for (int i = 0; i < TEXT_FILEDS.length; i++) {
			fileds.put(TEXT_FILEDS[i], TableConstant.FILED_TYPE_TEXT);
		}
		EM_DBHelper.getEMDBHelper().creadTableAutoincrementKey(TableConstant.HRM_SUB_COMPANY + "_temp", fileds);
		EM_DBHelper.getEMDBHelper().createIndex(TableConstant.HRM_SUB_COMPANY + "_temp", "supSubCompanyID");
	}

	/**
	 * Group table in "HrmGroup_temp", with four text columns.
	 */
	public static void createHrmGroupTemp() {
		Map<String, String> fileds = new HashMap<String, String>();
		String[] TEXT_FILEDS = {"ID", "Name", "groupType", "UserID"};
		for (int i = 0; i < TEXT_FILEDS.length; i++) {
			fileds.put(TEXT_FILEDS[i], TableConstant.FILED_TYPE_TEXT);
		}
		EM_DBHelper.getEMDBHelper().creadTableAutoincrementKey(TableConstant.HRM_GROUP + "_temp", fileds);
	}

	/**
	 * Group membership pairs in "HrmGroupMember_temp".
	 */
	public static void createHrmGroupMemberTemp() {
		Map<String, String> fileds = new HashMap<String, String>();
		String[] TEXT_FILEDS = {"GroupID", "UserID"};
		for (int i = 0; i < TEXT_FILEDS.length; i++) {
			fileds.put(TEXT_FILEDS[i], TableConstant.FILED_TYPE_TEXT);
		}
		EM_DBHelper.getEMDBHelper().creadTableAutoincrementKey(TableConstant.HRM_GROUP_MEMBER + "_temp", fileds);
	}

	/**
	 * 创建更新时间表
	 */
	private static void createSyncInfo() {
		// After creating SyncInfo, inserts one row for each of the 8 HR_TABLE_NAMES entries, with
		// syncLastTime "0" and ID left unset. Each call adds 8 more rows. The method is private
		// and called from initSHUDB, which checkSHUDB runs only for a newly created database.
		Map<String, String> fileds = new HashMap<String, String>();
		String[] TEXT_FILEDS = {"ID", "syncType", "syncLastTime"};
		for (int i = 0; i < TEXT_FILEDS.length; i++) {
			fileds.put(TEXT_FILEDS[i], TableConstant.FILED_TYPE_TEXT);
		}
		EM_DBHelper.getEMDBHelper().creadTableAutoincrementKey(TableConstant.SYNC_INFO, fileds);
		for (int i = 0; i < TableConstant.HR_TABLE_NAMES.length; i++) {
			Map<String, String> syncFileds = new HashMap<String, String>();
			syncFileds.put("syncType", TableConstant.HR_TABLE_NAMES[i]);
			syncFileds.put("syncLastTime", "0");
			EM_DBHelper.getEMDBHelper().insert(TableConstant.SYNC_INFO, syncFileds);
		}
	}

	/**
	 * 创建公司表临时表
	 */
	public static void createHrmCompanyTemp() {
		// Company table in "HrmCompany_temp", holding just ID and Name.
		Map<String, String> fileds = new HashMap<String, String>();
		String[] TEXT_FILEDS = {"ID", "Name"};
		for (int i = 0; i < TEXT_FILEDS.length; i++) {
			fileds.put(TEXT_FILEDS[i], TableConstant.FILED_TYPE_TEXT);
		}
		EM_DBHelper.getEMDBHelper().creadTableAutoincrementKey(TableConstant.HRM_COMPANY + "_temp", fileds);
	}


	/**
	 * Eleven text columns whose names all also appear in RCT_MESSAGE. Public, and also called from
	 * initSHUDB.
	 */
	public static void createSyncData() {
		Map<String, String> fileds = new HashMap<String, String>();
		String[] TEXT_FILEDS = {
				"category_id",
				"clazz_name",
				"content",
				"extra_column1",
				"message_direction",
				"read_status",
				"receive_time",
				"send_status",
				"send_time",
				"sender_id",
				"target_id"
		};

		for (int i = 0; i < TEXT_FILEDS.length; i++) {
			fileds.put(TEXT_FILEDS[i], TableConstant.FILED_TYPE_TEXT);
		}
		EM_DBHelper.getEMDBHelper().creadTableAutoincrementKey(TableConstant.Sync_Data, fileds);
	}


	/**
	 * 创建公共号推送通知表
	 */
	private static void createRongPublicNotic() {
		// Column names, including "extral" and "readSatue", must match exactly what readers of
		// PushblicNotic query.
		Map<String, String> fileds = new HashMap<String, String>();
		String[] TEXT_FILEDS = {"conversationId", "extral", "extra2", "extra3", "msgContent", "readSatue", "sendId",
				"sendTime", "userId"};
		for (int i = 0; i < TEXT_FILEDS.length; i++) {
			fileds.put(TEXT_FILEDS[i], TableConstant.FILED_TYPE_TEXT);
		}
		EM_DBHelper.getEMDBHelper().creadTableAutoincrementKey(TableConstant.Pushblic_Notic, fileds);
	}

	private static void createFlowStatus() {
		Map<String, String> fileds = new HashMap<String, String>();

		// One of these columns shares its name with the table, "FlowStatus".
		String[] TEXT_FILEDS = {"FlowStatus", "module", "scope", "detail", "last_message", "from_name", "create_time",
				"target_id", "extra1", "belongto", "currentnodeid"};

		for (int i = 0; i < TEXT_FILEDS.length; i++) {
			fileds.put(TEXT_FILEDS[i], TableConstant.FILED_TYPE_TEXT);
		}
		EM_DBHelper.getEMDBHelper().creadTableAutoincrementKey(TableConstant.FlowStatus, fileds);

	}

	/**
	 * Eleven columns would be miscounted here; this table has five text columns keyed by the
	 * message UUID and target.
	 */
	private static void createAtMsgData() {
		Map<String, String> fileds = new HashMap<String, String>();
		String[] TEXT_FILEDS = {"At_Msg_UUID", "target_Id", "Send_User_id", "extra1", "extra2"};
		for (int i = 0; i < TEXT_FILEDS.length; i++) {
			fileds.put(TEXT_FILEDS[i], TableConstant.FILED_TYPE_TEXT);
		}
		EM_DBHelper.getEMDBHelper().creadTableAutoincrementKey(TableConstant.AtMsgData, fileds);
	}

	/**
	 * Eleven text columns for the DingWork table.
	 */
	private static void createDingWork() {
		Map<String, String> fileds = new HashMap<String, String>();

		String[] TEXT_FILEDS = {"conversationid", "ding_confirm", "ding_content", "ding_sendId", "ding_time",
				"ding_reciver", "messageId", "service_ding_msgId", "extral", "extra2", "extra3"};

		for (int i = 0; i < TEXT_FILEDS.length; i++) {
			fileds.put(TEXT_FILEDS[i], TableConstant.FILED_TYPE_TEXT);
		}
		EM_DBHelper.getEMDBHelper().creadTableAutoincrementKey(TableConstant.DingWork, fileds);

	}

	/**
	 * Six text columns, linked to DingWork through servicer_dingId.
	 */
	private static void createDingWorkReply() {
		Map<String, String> fileds = new HashMap<String, String>();

		String[] TEXT_FILEDS = {"servicer_dingId", "reply_user_id", "reply_date", "reply_content", "extra1", "extra2"};

		for (int i = 0; i < TEXT_FILEDS.length; i++) {
			fileds.put(TEXT_FILEDS[i], TableConstant.FILED_TYPE_TEXT);
		}
		EM_DBHelper.getEMDBHelper().creadTableAutoincrementKey(TableConstant.DingWorkReply, fileds);

	}

	/**
	 * Same columns as HrmResource except "mobilecall" (21 text columns), plus selectdNum with
	 * default 0.
	 */
	public static void createQuitMember() {
		Map<String, String> fileds = new HashMap<String, String>();
		String[] TEXT_FILEDS = {"DepartmentID", "DepartmentName", "email", "HeaderURL", "ID", "managerID", "managerName",
				"mobile", "Name", "PYName", "FullPYName", "statusName", "SubCompanyID", "SubCompanyName", "tel",
				"title", "selected", "loginid", "showorder", "SelectedOrder", "locationName"};
		for (int i = 0; i < TEXT_FILEDS.length; i++) {
			fileds.put(TEXT_FILEDS[i], TableConstant.FILED_TYPE_TEXT);
		}
		fileds.put("selectdNum", TableConstant.FILED_TYPE_INTEGER + " default 0");
		EM_DBHelper.getEMDBHelper().creadTableAutoincrementKey(TableConstant.QUIT_MEMBER, fileds);
	}



	/**
	 * 创建 rong 数据库 RCT_Message 表
	 */
	public static void createRCT_Message() {
		// Eighteen text columns, including the "id" column.
		Map<String, String> fileds = new HashMap<String, String>();
		String[] TEXT_FILEDS = {
				"id",
				"target_id",
				"category_id",
				"message_direction",
				"clazz_name",
				"content",
				"sender_id",
				"send_time",
				"send_status",
				"read_status",
				"extra_content",
				"receive_time",
				"extra_column1",
				"extra_column2",
				"extra_column3",
				"extra_column4",
				"extra_column5",
				"extra_column6"
		};
		for (int i = 0; i < TEXT_FILEDS.length; i++) {
			fileds.put(TEXT_FILEDS[i], TableConstant.FILED_TYPE_TEXT);
		}
		//创建表，如果已经存在就不创建
		EM_DBHelper.getEMDBHelper().creadTableAutoincrementKeyIfNotExist(TableConstant.RCT_Message, fileds);
	}

	/**
	 * 创建 rong 数据库 RCT_GROUP 表
	 */
	public static void createRCT_GROUP() {
		Map<String, String> fileds = new HashMap<String, String>();
		// "block_push" is listed twice. The map keeps one key per name, so the table gets a single
		// block_push column.
		String[] TEXT_FILEDS = {
				"group_id",
				"category_id",
				"admin_id",
				"block_push",
				"block_push",
				"create_time",
				"group_name",
				"group_settings",
				"remark_names",
				"portrait_urls",
				"member_names",
				"member_ids",
				"member_count",
				"invite_status",
				"extra_column1",
				"extra_column2",
				"extra_column3",
				"extra_column4",
				"extra_column5",
				"extra_column6"
		};
		for (int i = 0; i < TEXT_FILEDS.length; i++) {
			fileds.put(TEXT_FILEDS[i], TableConstant.FILED_TYPE_TEXT);
		}
		//创建表
		EM_DBHelper.getEMDBHelper().creadTable(TableConstant.RCT_GROUP, "group_id", fileds);
	}

	/**
	 * 创建 rong 数据库 RCT_SESSION 表
	 */
	public static void createRCT_SESSION() {
		Map<String, String> fileds = new HashMap<String, String>();
		String[] TEXT_FILEDS = {
				"target_id",
				"category_id",
				"session_id",
				"session_time"
		};
		for (int i = 0; i < TEXT_FILEDS.length; i++) {
			fileds.put(TEXT_FILEDS[i], TableConstant.FILED_TYPE_TEXT);
		}
		//创建表
		EM_DBHelper.getEMDBHelper().creadTable(TableConstant.RCT_SESSION, "target_id", fileds);
	}

	/**
	 * 创建 rong 数据库 RCT_USER 表
	 */
	public static void createRCT_USER() {
		Map<String, String> fileds = new HashMap<String, String>();
		String[] TEXT_FILEDS = {
				"user_id",
				"user_name",
				"block_push",
				"category_id",
				"user_settings",
				"update_time",
				"remark_name",
				"portrait_url",
				"extra_column1",
				"extra_column2",
				"extra_column3",
				"extra_column4",
				"extra_column5",
				"extra_column6"
		};
		for (int i = 0; i < TEXT_FILEDS.length; i++) {
			fileds.put(TEXT_FILEDS[i], TableConstant.FILED_TYPE_TEXT);
		}
		//创建表
		EM_DBHelper.getEMDBHelper().creadTable(TableConstant.RCT_USER, "user_id", fileds);
	}


	/**
	 * 创建 rong 数据库 RCT_Conversation 表
	 */
	public static void createRCT_Conversation() {
		Map<String, String> fileds = new HashMap<String, String>();
		String[] TEXT_FILEDS = {
				"target_id",
				"category_id",
				"conversation_title",
				"is_top",
				"draft_message",
				"last_time",
				"top_time",
				"extra_column1",
				"extra_column2",
				"extra_column3",
				"extra_column4",
				"extra_column5",
				"extra_column6"
		};
		for (int i = 0; i < TEXT_FILEDS.length; i++) {
			fileds.put(TEXT_FILEDS[i], TableConstant.FILED_TYPE_TEXT);
		}
		//创建表
		EM_DBHelper.getEMDBHelper().creadTableAutoincrementKeyIfNotExist(TableConstant.RCT_Conversation, fileds);


	}


}
