/*
 * Supplies the column names for the tables of a local SQLite database as string constants, grouped
 * into one nested class per table or record kind. No nested class has methods or instance state;
 * each holds only public static final String fields, so code that builds tables or queries can
 * read a name such as TableFiledName.SCHEDULEDATA.title instead of repeating the literal, and no
 * call order applies. Because each field is a compile-time constant, Java copies its value into
 * every class that reads it, so a changed value takes effect only in code that is compiled again.
 * A changed value also renames the column, so it no longer matches a table already created under
 * the old name.
 */
package com.calvivik.view.sqlite;

/**
 * @类名：TableFiledName
 * @description：本地数据库字段建表类
 *
 */

public class TableFiledName {

    /**
     * Like most nested classes here this is an inner class, not a static one. Java still lets it
     * hold these compile-time String constants, and they are read through the class name with no
     * instance of either class. Per the existing field comments, SCHEDULEDATA.scheduletype holds a
     * tag id, which is the value stored in this class's id column.
     */
    public final class SCHEDULETYPE {

        /**
         * id: 日程标签id(服务端自定义)
         * name: 日程标签名称
         * color: 日程标签颜色
         */
        public static final String id = "id";
        public static final String name = "name";
        public static final String color = "color";
    }

    /**
     * Every value here is spelled exactly like its identifier, so the column string can be read
     * off the field name. Most values are lower case, but calId, canEdit and canFinish keep their
     * capitals. SQLite matches column names without regard to case, so hand-written SQL that says
     * calid still reaches the calId column.
     */
    public final class SCHEDULEDATA {

        /**
         * 日程表字段，均为String类型
         * <p/>
         * id: 日程id
         * mid:
         * eid:
         * calId: 默认是0
         * canEdit / canFinish: 判断能否编辑、完成日程
         * <p/>
         * scheduletype: 标签id
         * creator: 用户名
         * creatorid: 用户编号
         * title: 标题
         * <p/>
         * location: 地点
         * notes: 描述
         * <p/>
         * urgentlevel: 紧急程度
         * alarmtype: 提醒模式(闹钟，短信等)
         * alarmway: 提前时间，可与alarmdates匹配
         * alarmstart / alarmend: 提醒起止
         * alarmdates: 可与alarmway匹配按此时间提醒
         * <p/>
         * startdate: 开始时间
         * enddate: 结束时间
         * <p/>
         * lastmodified: 最后修改时间
         * createdate: 创建时间
         * touser: 用户名
         */

        public static final String id = "id";
        public static final String mid = "mid";
        public static final String eid = "eid";
        public static final String calId = "calId";
        public static final String canEdit = "canEdit";
        public static final String canFinish = "canFinish";

        public static final String scheduletype = "scheduletype";
        public static final String creator = "creator";
        public static final String creatorid = "creatorid";
        public static final String title = "title";

        public static final String location = "location";
        public static final String notes = "notes";

        public static final String urgentlevel = "urgentlevel";
        public static final String alarmtype = "alarmtype";
        /**
         * The existing comments pair alarmway with alarmdates. Any code that changes how one of
         * them is read has to treat the other the same way.
         */
        public static final String alarmway = "alarmway";
        public static final String alarmstart = "alarmstart";
        public static final String alarmend = "alarmend";
        public static final String alarmdates = "alarmdates";

        public static final String startdate = "startdate";
        public static final String enddate = "enddate";
        public static final String lastmodified = "lastmodified";
        public static final String createdate = "createdate";
        public static final String touser = "touser";
    }

    /**
     * Values mix snake_case (contact_id, receive_login_id) and camelCase (categoryId, isUnRead),
     * so the constant name does not show how the column is spelled. Use the constant rather than
     * retyping the string. contact_id and receive_login_id are the same strings as in
     * MessageRecord, so SQL that joins these two tables can compare columns of equal name.
     */
    public final class RecentContact {/******************************聊天会话列表字段*********************************************/

        public final static String MODULE = "module";
        public final static String FROM_NAME = "from_name";
        public final static String SCOPE = "scope";
        public final static String CATEGORY_ID = "categoryId";
        public final static String CONTACT_ID = "contact_id";
        public final static String RECEIVE_LOGIN_ID = "receive_login_id";
        public final static String NOTICE_URL = "notice_url";
        public final static String LAST_MESSAGE = "last_message";
        public final static String CREATE_TIME = "create_time";
        public final static String TYPE_ID = "typeId";
        public final static String CATEGORY_TITLE = "categoryTitle";
        public final static String URGENT_LEVEL = "urgentLevel";
        public final static String INVISIBLE = "invisible";
        public final static String IS_NOT_WEI_XIN = "isNotWeiXin";
        public final static String CONTACT_TYPE = "contact_type";
        public final static String IS_UNREAD = "isUnRead";
        public final static String SORT_TIME = "sortTime";
        public final static String DETAIL = "detail";
        /**
         * The identifier and the column differ in spelling. The column is unread_num, and SQL
         * written by hand must use that string.
         */
        public final static String UNREADE_NUM = "unread_num";

    }

    /**
     * Group rows are keyed by the column _id, while ChatGroupPerson and GroupShareFile name their
     * group reference group_id. A join between them therefore compares _id on this side with
     * group_id on the other.
     */
    public final class ChatGroup {/************************* 群组数据库 *********************************************/

        /**
         * GROUP_ID is stored under _id, not group_id. Renaming it changes the key column of this
         * table only.
         */
        public final static String GROUP_ID = "_id";
        //具体的工作内容
        public final static String SUBJECT = "subject";
        public final static String GROUP_NAME = "group_name";
        public final static String GROUP_TYPE = "group_type";

        public final static String HEADER_URL = "header_url";
        /**
         * 0为在导航界面显示的群.1为在通讯录中
         */
        public final static String IS_SHOW = "is_show";

        public final static String JOIN_TIME = "join_time";

    }

    /**
     * Only two columns exist, a person id and a group id. group_id is the same string as
     * GroupShareFile.GROUP_ID, so both tables can be filtered by one group value with the same
     * column name.
     */
    public final class ChatGroupPerson {/***************** 群组人员数据库 ****************************************************/

        public final static String PERSON_ID = "person_id";

        public final static String GROUP_ID = "group_id";

    }

    /**
     * Describes a cached group file: its id, uploader id and name, file name, size, creation time
     * and the group it belongs to. create_time is the same string used by RecentContact and
     * RCT_GROUP.
     */
    public final class GroupShareFile {


        /** ********************** 群共享文件缓存数据库 ************************************************/
        public final static String FILE_ID = "file_id";
        /**
         * 文件上传者的ID
         */
        public final static String LOGIN_ID = "login_id";
        /**
         * 文件名称
         */
        public final static String FILE_NAME = "file_name";
        public final static String CREATE_TIME = "create_time";
        public final static String FILE_UPLOADER_NAME = "file_uploader_name";
        public final static String FILE_SIZE = "file_size";
        public final static String GROUP_ID = "group_id";
    }

    /**
     * Chat message columns. CONTENT_IMG_L is stored as content_big_img, so its identifier does not
     * give the column spelling. contact_id and receive_login_id match RecentContact.
     */
    public final class MessageRecord {


        public final static String HEAD_PIC = "head_pic";
        public final static String MODIFIED_DATE = "modified_date";
        public final static String SEND_STATUS = "send_status";
        public final static String CONTACT_ID = "contact_id";
        public final static String CONTENT = "content";
        public final static String CONTENT_IMG_L = "content_big_img";
        public final static String CREATE_DATE = "create_date";
        public final static String CREATE_TYPE = "create_type";
        public final static String FROM_LOGIN_ID = "from_login_id";
        public final static String IS_SHOW_PROGRESS = "is_show_progress";
        public final static String RECEIVE_LOGIN_ID = "receive_login_id";
        public final static String CONTENT_TYPE = "content_type";
        public final static String UUID = "uuid";

    }

    /**
     * Values keep mixed capitals (ID, Name, HeaderURL, DepartmentName) and do not always follow
     * the identifiers. For example, F_P_Y_NAME is FullPYName, P_Y_NAME is PYName and MOBILE_CALL
     * is mobilecall. SQLite ignores case in column names, but code that reads result columns by
     * exact string should take the value from these constants.
     */
    public final class HrmResource {/****************************** 人员字段***********************************/
        public final static String ID = "ID";
        public final static String NAME = "Name";
        public final static String HEADER_URL = "HeaderURL";
        public final static String SHOW_ORDER = "showorder";
        public final static String SELECTED_ORDER = "SelectedOrder";
        public final static String SELCTED = "selected";
        public final static String DEPARTMENT_NAME = "DepartmentName";
        public final static String TITLE = "title";
        public final static String LOGIN_ID = "loginid";
        public final static String EMAIL = "email";
        public final static String TEL = "tel";
        public final static String MOBILE_CALL = "mobilecall";
        public final static String LOCATINO_NAME = "locationName";
        public final static String MANAGER_NAME = "managerName";
        public final static String P_Y_NAME = "PYName";
        public final static String F_P_Y_NAME = "FullPYName";
        public final static String MOBILE = "mobile";
        public final static String SELECTED_NUM = "selectdNum";
        public final static String STATUS_NAME = "statusName";
        /**
         * 分部ID
         */
        public final static String SUB_COMPANY_ID = "SubCompanyID";
        /**
         * SubCompanyID and SubCompanyName are the same strings as HrmDepartment.SUB_COMPANY_ID and
         * SUB_COMPANY_NAME, so person and department rows use equal column names for their
         * sub-company.
         */
        public final static String SUB_COMPANY_NAME = "SubCompanyName";
        /**
         * 领导ID
         */
        public final static String MANAGER_ID = "managerID";
        /**
         * 部门ID
         */
        public final static String DEPARTMENT_ID = "DepartmentID";

    }

    /**
     * ID and Name are the same strings used by HrmResource, HrmSubCompany, HrmDepartment and
     * HrmGroup. A query joining any two of these tables must qualify the column with its table
     * name to avoid an ambiguous-column error in SQLite.
     */
    public final class HrmCompany {

        /************************** 公司 ***************************************************/
        public final static String ID = "ID";
        public final static String NAME = "Name";

    }

    /**
     * SHOW_ORDER is the lower-case showorder, like the ones in HrmResource and HrmDepartment,
     * while companyID and supSubCompanyID keep camelCase. Both the id and the name of the related
     * sub-company are kept as columns, so showing one needs no second lookup.
     */
    public final class HrmSubCompany {/************************** 分部 ***************************************************/

        public final static String ID = "ID";
        public final static String NAME = "Name";
        public final static String SUP_SUB_COMPANY_ID = "supSubCompanyID";
        public final static String COMPANY_ID = "companyID";
        public final static String SHOW_ORDER = "showorder";
        public final static String SUP_SUB_COMPANY_NAME = "supSubCompanyName";
    }

    /**
     * Like HrmSubCompany, each row keeps both an id and a name for the related department
     * (supDepartmentID, supDepartmentName) and for its sub-company. When one of these names
     * changes in its own table, the copy here has to be written again to stay equal.
     */
    public final class HrmDepartment {
        public final static String ID = "ID";
        public final static String NAME = "Name";
        public final static String SUP_DEPARTMENT_ID = "supDepartmentID";
        public final static String SUP_DEPARTMENT_NAME = "supDepartmentName";
        public final static String SHOW_ORDER = "showorder";
        public final static String SUB_COMPANY_ID = "SubCompanyID";
        public final static String SUB_COMPANY_NAME = "SubCompanyName";


    }

    /**
     * UserID is the same string as HrmGroupMember.USER_ID. A join of the two tables on that column
     * therefore has to name the table of each side.
     */
    public final class HrmGroup {/************************** 群组 ***************************************************/

        public final static String ID = "ID";
        public final static String NAME = "Name";
        public final static String GROUP_TYPE = "groupType";
        public final static String USER_ID = "UserID";

    }

    /**
     * Membership rows hold only a GroupID and a UserID, both capitalised. GroupID differs from the
     * ID column of HrmGroup that it is compared with.
     */
    public final class HrmGroupMember {/************************** 群组人员***************************************************/
        public final static String GROUP_ID = "GroupID";
        public final static String USER_ID = "UserID";

    }

    /**
     * One row per ID with a syncType and the time of the last sync. The column strings are
     * identical to those of WorkPlanType.
     */
    public final class SyncInfo {

        public final static String ID = "ID";
        public final static String SYNC_TYPE = "syncType";
        public final static String SYNC_LAST_TIME = "syncLastTime";

    }

    /**
     * These are the same three strings as SyncInfo, so both classes describe tables of the same
     * shape. Changing a value in one class does not change the other.
     */
    public final class WorkPlanType {
        public final static String ID = "ID";
        public final static String SYNC_TYPE = "syncType";
        public final static String SYNC_LAST_TIME = "syncLastTime";
    }

    /**
     * Identifiers differ from the stored strings. flowId is stored as id, isPush as checked, and
     * parentId as parent. Read the value, not the field name, when writing SQL by hand for this
     * table.
     */
    public final class PUSHSET {/************** 推送用(消息设置勿扰模式用)*********************************************************/
        public final static String name = "name";
        public final static String flowId = "id";
        public final static String isPush = "checked";
        public final static String dsporder = "dsporder";
        public final static String parentId = "parent";
        public final static String isParent = "isParent";
    }

    /**
     * One of the three static nested classes here. Six generic extra_column1 to extra_column6
     * columns follow the named ones, a set that RCT_GROUP, RCT_Conversation and RCT_Message repeat
     * under the same names.
     */
    public static final class RCT_USER {

        //用户表
        public static final String USER_ID = "user_id";
        public static final String USER_NAME = "user_name";
        public static final String PORTRAIT_URL = "portrait_url";
        public static final String REMARK_NAME = "remark_name";
        public static final String USER_SETTINGS = "user_settings";
        public static final String BLOCK_PUSH = "block_push";
        public static final String UPDATE_TIME = "update_time";
        public static final String CATEGORY_ID = "category_id";
        public static final String EXTRA_COLUMN1 = "extra_column1";
        public static final String EXTRA_COLUMN2 = "extra_column2";
        public static final String EXTRA_COLUMN3 = "extra_column3";
        public static final String EXTRA_COLUMN4 = "extra_column4";
        public static final String EXTRA_COLUMN5 = "extra_column5";
        public static final String EXTRA_COLUMN6 = "extra_column6";

    }

    /**
     * member_ids, member_names, remark_names and portrait_urls are plural single columns. Each
     * holds the whole collection for a group in one text value, with the format set by the code
     * that writes it.
     */
    public static final class RCT_GROUP {
        //群组表
        public static final String GROUP_ID = "group_id";
        public static final String GROUP_NAME = "group_name";
        public static final String PORTRAIT_URLS = "portrait_urls";
        public static final String MEMBER_IDS = "member_ids";
        public static final String MEMBER_NAMES = "member_names";
        public static final String REMARK_NAMES = "remark_names";
        public static final String CREATE_TIME = "create_time";
        public static final String ADMIN_ID = "admin_id";
        public static final String BLOCK_PUSH = "block_push";
        public static final String GROUP_SETTINGS = "group_settings";
        public static final String MEMBER_COUNT = "member_count";
        public static final String INVITE_STATUS = "invite_status";
        public static final String CATEGORY_ID = "category_id";
        public static final String EXTRA_COLUMN1 = "extra_column1";
        public static final String EXTRA_COLUMN2 = "extra_column2";
        public static final String EXTRA_COLUMN3 = "extra_column3";
        public static final String EXTRA_COLUMN4 = "extra_column4";
        public static final String EXTRA_COLUMN5 = "extra_column5";
        public static final String EXTRA_COLUMN6 = "extra_column6";

    }

    /**
     * Only four columns: a session id, the target it points to, its time and a category id.
     */
    public static final class RCT_SESSION {
        //最近会话表
        public static final String SESSION_ID = "session_id";
        public static final String TARGET_ID = "target_id";
        public static final String SESSION_TIME = "session_time";
        public static final String CATEGORY_ID = "category_id";

    }

    /**
     * target_id and category_id are the same strings as in RCT_Message and RCT_SESSION, so
     * conversations and their messages can be matched on equal column names. is_top together with
     * top_time keeps the pinned state and its time.
     */
    public final class RCT_Conversation {//会话表
        public static final String TARGET_ID = "target_id";
        public static final String CONVERSATION_TITILE = "conversation_title";
        public static final String IS_TOP = "is_top";
        public static final String TOP_TIME = "top_time";
        public static final String LAST_TIME = "last_time";
        public static final String DRAFT_MESSAGE = "draft_message";
        public static final String CATEGORY_ID = "category_id";
        public static final String EXTRA_COLUMN1 = "extra_column1";
        public static final String EXTRA_COLUMN2 = "extra_column2";
        public static final String EXTRA_COLUMN3 = "extra_column3";
        public static final String EXTRA_COLUMN4 = "extra_column4";
        public static final String EXTRA_COLUMN5 = "extra_column5";
        public static final String EXTRA_COLUMN6 = "extra_column6";

    }

    /**
     * Holds both send_time and receive_time, together with separate send_status, read_status and
     * message_direction columns. Each message row therefore carries its own state, independent of
     * RCT_Conversation.
     */
    public final class RCT_Message {/*******************IM消息表************************************/

        public static final String ID = "id";
        public static final String CATEGORY_ID = "category_id";
        public static final String TARGET_ID = "target_id";
        public static final String SENDER_ID = "sender_id";
        public static final String CLAZZ_NAME = "clazz_name";
        public static final String CONTENT = "content";
        public static final String EXTRA_CONTENT = "extra_content";
        public static final String SEND_TIME = "send_time";
        public static final String RECEIVE_TIME = "receive_time";
        public static final String MESSAGE_DIRECTION = "message_direction";
        public static final String SEND_STATUS = "send_status";
        public static final String READ_STATUS = "read_status";
        public static final String EXTRA_COLUMN1 = "extra_column1";
        public static final String EXTRA_COLUMN2 = "extra_column2";
        public static final String EXTRA_COLUMN3 = "extra_column3";
        public static final String EXTRA_COLUMN4 = "extra_column4";
        public static final String EXTRA_COLUMN5 = "extra_column5";
        public static final String EXTRA_COLUMN6 = "extra_column6";

    }

    /**
     * Every column here is also a column of RCT_Message under the same string. SyncData lacks only
     * id, extra_content and extra_column2 to extra_column6, so a row from one table maps field for
     * field onto the other.
     */
    public final class SyncData {//同步数据表
        public static final String CATEGORY_ID = "category_id";
        public static final String TARGET_ID = "target_id";
        public static final String SENDER_ID = "sender_id";
        public static final String CLAZZ_NAME = "clazz_name";
        public static final String CONTENT = "content";
        public static final String SEND_TIME = "send_time";
        public static final String RECEIVE_TIME = "receive_time";
        public static final String MESSAGE_DIRECTION = "message_direction";
        public static final String SEND_STATUS = "send_status";
        public static final String READ_STATUS = "read_status";
        public static final String EXTRA_COLUMN1 = "extra_column1";

    }

    /**
     * Values are camelCase (userId, msgContent, conversationId), unlike the snake_case
     * conversation_id used by MsgReadStatus. Queries across the two tables must use each table's
     * own spelling.
     */
    public final class PushblicNotic {//公告通知用

        public static final String USER_ID = "userId";
        public static final String MSG_CONTENT = "msgContent";
        public static final String SEND_TIME = "sendTime";
        public static final String CONVERSATION_ID = "conversationId";
        public static final String READ_STATUE = "readSatue";
        public static final String SEND_ID = "sendId";
        public static final String EXTRAL1 = "extral";
        public static final String EXTRAL2 = "extra2";
        public static final String EXTRAL3 = "extra3";

    }

    /**
     * Several strings (module, from_name, scope, last_message, detail, create_time) equal
     * RecentContact's, so code that reads both tables can use the same column strings for these
     * fields.
     */
    public final class FlowStatus {/**************************** 流程状态多级模式 ******************************/
        /**
         * The field has the same name as its enclosing class, so other code reads it as
         * FlowStatus.FlowStatus.
         */
        public static final String FlowStatus = "FlowStatus";
        public static final String MODULE = "module";
        public static final String FROM_NAME = "from_name";
        public static final String SCOPE = "scope";

        public static final String LAST_MESSAGE = "last_message";
        public static final String BELONG_TO = "belongto";
        public static final String CURRENTNODEID = "currentnodeid";
        public static final String DETAIL = "detail";
        public static final String CREATE_TIME = "create_time";
        public static final String TARGET_ID = "target_id";
        public static final String EXTRAL1 = "extra1";

    }

    /**
     * msg_reciver_ids and has_read_user_ids are each single columns listing several user ids. Read
     * state is found by comparing the two lists for one msg_only_uuid.
     */
    public final class MsgReadStatus {/*********消息已读状态**************************/
        public static final String MSG_SEND_ID = "msg_send_id";
        public static final String MSG_RECIVER_IDS = "msg_reciver_ids";
        public static final String HAS_READ_IDS = "has_read_user_ids";
        public static final String CONVERSATION_ID = "conversation_id";
        public static final String MSG_ONLY_UUID = "msg_only_uuid";
        public static final String EXTRAL1 = "extra1";
        public static final String EXTRAL2 = "extra2";
        public static final String EXTRAL3 = "extra3";

    }

    /**
     * Column values keep mixed capitals and underscores: Send_User_id, target_Id and At_Msg_UUID.
     * SQLite accepts any case for them in SQL.
     */
    public final class AtMsgData {/***************@消息数据处理*********************************/

        public static final String SEND_USER_ID = "Send_User_id";
        public static final String CONVERSATION_TARGET_ID = "target_Id";
        public static final String AT_MSG_UUID = "At_Msg_UUID";

        public static final String EXTRAL1 = "extra1";
        public static final String EXTRAL2 = "extra2";

    }

    /**
     * messageId and service_ding_msgId are two separate id columns. DingWorkReply links its
     * replies through servicer_dingId, which is spelled differently from service_ding_msgId.
     */
    public final class DingWork {/************************* 钉工作消息用 ****************************/
        public static final String MESSAGEID = "messageId";
        public static final String DING_CONFIRM = "ding_confirm";
        public static final String DING_TIME = "ding_time";
        public static final String DING_CONTENT = "ding_content";
        public static final String DINGR_RECIVER = "ding_reciver";
        public static final String SERVICE_DING_MSG_ID = "service_ding_msgId";
        public static final String CONVERSATIONID = "conversationid";
        public static final String DING_SEND_ID = "ding_sendId";
        public static final String EXTRAL1 = "extral";
        public static final String EXTRAL2 = "extra2";
        public static final String EXTRAL3 = "extra3";

    }

    /**
     * Holds each reply's content, replying user and date against servicer_dingId, plus two spare
     * columns, extra1 and extra2.
     */
    public final class DingWorkReply {/************钉工作回复消息处理 */

        public static final String SERVICER_DING_ID = "servicer_dingId";
        public static final String REPLY_CONTENT = "reply_content";
        public static final String REPLY_USER_ID = "reply_user_id";
        public static final String REPLY_DATE = "reply_date";
        public static final String EXTRAL1 = "extra1";
        public static final String EXTRAL2 = "extra2";


    }

}
