/*
 * Shared string constants for the SQLite layer: column type names that become column definitions,
 * and table names used by EM_DataBase. HR_TABLE_NAMES lists the tables whose last sync time is
 * seeded into SyncInfo.
 */
package com.calvivik.view.sqlite;

/**
 * 数据库表 字段 常量
 */
public class TableConstant {
	/**
	 * Put verbatim into column definitions. A type value can carry extra SQL, as in "integer
	 * default 0".
	 */
	public static final String FILED_TYPE_INTEGER = "integer";
	public static final String FILED_TYPE_REAL = "real";
	public static final String FILED_TYPE_TEXT = "text";
	public static final String FILED_TYPE_DATETIME = "datetime";

	/**
	 * 最近联系人
	 */
	public static final String RECENT_CONTACT = "RecentContact";

	/**
	 *群组表
	 */
	public static final String CHAT_GROUP = "ChatGroup";

	/**
	 * 群成员表
	 */
	public static final String CHAT_GROUP_PERSON = "ChatGroupPerson";

	/**
	 * 共享文件表
	 */
	public static final String GROUP_SHARE_FILE = "GroupShareFile";

	/**
	 * 消息记录表
	 */
	public static final String MESSAGE_RECORD = "MessageRecord";
	/**
	 * 消息已读/未读
	 */
	public static final String MessageReadStatus = "MsgReadStatus";

	/**
	 * 日程表
	 */
	public  static final String SCHEDULEDATA = "SCHEDULEDATA";
	/**
	 * 日程类型表
	 */
	public static final String SCHEDULETYPE ="WorkPlanType";

	/**
	 * 通讯录相关表
	 */
	public static final String HRM_RESOURCE = "HrmResource";
	/**
	 * Temp variants are named by appending "_temp" to these values.
	 */
	public static final String HRM_DEPARTMENT = "HrmDepartment";
	public static final String HRM_SUB_COMPANY = "HrmSubCompany";
	public static final String HRM_GROUP = "HrmGroup";
	public static final String HRM_COMPANY = "HrmCompany"; // 公司表
	public static final String HRM_GROUP_MEMBER = "HrmGroupMember";


	/**
	 * Eight entries, each seeded as one SyncInfo row. PUSHSET is declared further down but is a
	 * compile-time constant, so this array gets "WorkFlowType", not null.
	 */
	public static final String[] HR_TABLE_NAMES = {
			HRM_RESOURCE,//人力资源联系人表
			HRM_DEPARTMENT, //部门
			HRM_SUB_COMPANY, //分部
			HRM_GROUP, //群组
			HRM_COMPANY, //公司表
			HRM_GROUP_MEMBER, // 群成员
			SCHEDULETYPE, //日程类型
			TableConstant.PUSHSET}; //流程提醒设置
	/**
	 * 更新时间表
	 */
	public static final String SYNC_INFO = "SyncInfo";

	public static final String RECENTBROWSE ="RecentBrowse";  //最近浏览人的表
	public static final String WorkCenterListData = "WorkCenterListData";//工作中心+服务界面中的数据
	public static final String QUIT_MEMBER = "QuitMembers";//离开群组的成员

	public static final String Pushblic_Notic = "PushblicNotic";

	public static final String Sync_Data = "SyncData";

	/**
	 * createPustSetTemp spells out "WorkFlowType_temp" instead of deriving it from this value.
	 */
	public static final String PUSHSET = "WorkFlowType";

	public static final String FlowStatus = "FlowStatus";   //插入服务界面和事物项的表

	public static final String AtMsgData =  "AtMsgData";
	public static final String DingWork = "DingWork";//ding 工作主表
	public static final String DingWorkReply = "DingReply";//ding 回复表

	/**
	 * rong 数据库表
	 */
	public static final String RCT_Message = "RCT_MESSAGE";
	/**
	 * checkSHUDB tests RCT_USER to decide whether all five RCT tables need creating.
	 */
	public static final String RCT_GROUP = "RCT_GROUP";
	public static final String RCT_SESSION = "RCT_SESSION";
	public static final String RCT_USER = "RCT_USER";
	public static final String RCT_Conversation = "RCT_CONVERSATION";


}
