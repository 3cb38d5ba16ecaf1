/*
 * Local-database access layer for a chat and office app. It covers people and the org tree,
 * selection state while picking people, chat groups and members, the recent-contact list with
 * unread counts, message and notice records, ding work items, and public notices. Nearly every
 * method builds a SQL string or where clause from its arguments and hands it to the shared
 * EM_DBHelper instance, which returns rows as maps of column name to string value. Several methods
 * read static state in Constants (contactItem, lowerUser(), serverAdd), so the logged-in user must
 * be set before they run. Two methods bypass the helper and open a per-sender SQLite file
 * directly.
 */
package com.calvivik.view.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.calvivik.view.bean.ChatGroupBean;
import com.calvivik.view.bean.DingWorkItem;
import com.calvivik.view.bean.RecentBean;
import com.calvivik.view.bean.ReciverItem;
import com.calvivik.view.bean.SyncMessage;
import com.calvivik.view.bean.WorkCenterBean;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.CalUtil;
import com.calvivik.view.util.Constants;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class SQLTransaction {
  /**
   * Lazily created shared instance returned by getInstance; the class keeps no other state, so
   * every call works on the same helper-backed database.
   */
  private static SQLTransaction sqlTransaction = null;
  
  public static SQLTransaction getInstance() {
    if (sqlTransaction == null)
      sqlTransaction = new SQLTransaction(); 
    return sqlTransaction;
  }
  
  /**
   * Returns one page of ding items where ID is the sender or a receiver. Each item is then filled
   * with its replies and its receiver list, so one page costs one query, plus two per item, plus
   * two name and face lookups per reply and per receiver.
   */
  public List<DingWorkItem> queryNumberDingdataById(String ID, int indexPage, int pagesize) {
    List<DingWorkItem> ItemList = new ArrayList<>();
    // indexPage is 1-based. For example, page 3 with pagesize 20 gives startIndex 40, so the SQL
    // ends "limit 40,20".
    int startIndex = (indexPage - 1) * pagesize;
    // A ding is stored as one DingWork row per receiver. Grouping on the message columns folds
    // those rows into one item and keeps the largest recodeId, and sorting by it descending puts
    // the newest ding first.
    String sql = "select max(recodeId) as recodeId,conversationid,ding_content,ding_sendId,ding_time,messageId,service_ding_msgId from DingWork where ding_sendId = '" + ID + "' or ding_reciver = '" + ID + "' " + "group by messageId,conversationid,ding_content,ding_sendId,ding_time,messageId,service_ding_msgId " + "order by recodeId desc " + "limit " + startIndex + "," + pagesize;
    ArrayList<Map<String, String>> Pagedata = EM_DBHelper.getEMDBHelper().queryBySql(sql);
    for (Map<String, String> map : Pagedata) {
      DingWorkItem dingWorkItem = new DingWorkItem();
      dingWorkItem.id = map.get("recodeId");
      dingWorkItem.scopeid = map.get("conversationid");
      dingWorkItem.dingContent = map.get("ding_content");
      dingWorkItem.sendId = map.get("ding_sendId");
      // The stored ding_time is passed through CalUtil.transTimeStr before being kept on the item.
      dingWorkItem.dingTime = CalUtil.transTimeStr(map.get("ding_time"));
      dingWorkItem.msgId = map.get("messageId");
      dingWorkItem.dingId = map.get("service_ding_msgId");
      // Replies are fetched by the server-side ding id (service_ding_msgId), not by the local
      // recodeId.
      List<DingWorkItem.DingReplysItem> ReplyData = queryReplyDataByDingId(dingWorkItem, dingWorkItem.dingId);
      dingWorkItem.dingReplys = ReplyData;
      // Lists every distinct receiver and confirm pair for this ding. A receiver whose rows carry
      // two different ding_confirm values therefore appears twice.
      String sql1 = "select distinct ding_reciver,ding_confirm from DingWork where service_ding_msgId = '" + dingWorkItem.dingId + "'  order by recodeId desc ";
      ArrayList<Map<String, String>> ReciverData = EM_DBHelper.getEMDBHelper().queryBySql(sql1);
      List<ReciverItem> dingRecivers = new ArrayList<>();
      for (Map<String, String> Recivermap : ReciverData) {
        ReciverItem ReItem = new ReciverItem();
        ReItem.confirm = Recivermap.get("ding_confirm");
        ReItem.userid = Recivermap.get("ding_reciver");
        // Both lookups query HrmResource by ID and yield null when the receiver has no row there.
        String faceUrl = getInstance().queryFaceUrlByID(ReItem.userid);
        String userName = getInstance().queryNameByID(ReItem.userid);
        ReItem.headUrl = faceUrl;
        ReItem.userName = userName;
        dingRecivers.add(ReItem);
      } 
      dingWorkItem.dingRecivers = dingRecivers;
      ItemList.add(dingWorkItem);
    } 
    return ItemList;
  }
  
  /**
   * Loads the replies for one ding, newest row first. dingWorkItem is needed only as the enclosing
   * instance for constructing the inner DingReplysItem objects.
   */
  public List<DingWorkItem.DingReplysItem> queryReplyDataByDingId(DingWorkItem dingWorkItem, String dingId) {
    List<DingWorkItem.DingReplysItem> ReplyList = new ArrayList<>();
    // distinct removes identical reply rows. Two replies that differ only in recodeId count as
    // identical here and collapse into one.
    String sql = "select distinct servicer_dingId,reply_user_id,reply_content,reply_date from DingReply where servicer_dingId = '" + dingId + "'  order by recodeId desc ";
    ArrayList<Map<String, String>> data = EM_DBHelper.getEMDBHelper().queryBySql(sql);
    for (Map<String, String> map : data) {
      DingWorkItem.DingReplysItem item = dingWorkItem.new DingReplysItem();
      item.ReplyContent = map.get("reply_content");
      item.ReplyTime = CalUtil.transTimeStr(map.get("reply_date"));
      item.ReplyUserId = map.get("reply_user_id");
      // Name and face come from HrmResource by the reply author's ID; either is null when no row
      // matches.
      item.ReplyUserName = getInstance().queryNameByID(item.ReplyUserId);
      item.ReplyHeadurl = getInstance().queryFaceUrlByID(item.ReplyUserId);
      // ReplyDingId is set from the argument rather than from the row, though the where clause
      // makes the two equal.
      item.ReplyDingId = dingId;
      ReplyList.add(item);
    } 
    return ReplyList;
  }
  
  /**
   * Same paging, grouping and enrichment as queryNumberDingdataById, but limited to dings sent by
   * userid.
   */
  public List<DingWorkItem> queryMyDingById(String userid, int indexPage, int pagesize) {
    List<DingWorkItem> ItemList = new ArrayList<>();
    int startIndex = (indexPage - 1) * pagesize;
    String sql = "select max(recodeId) as recodeId,conversationid,ding_content,ding_sendId,ding_time,messageId,service_ding_msgId from DingWork where ding_sendId = '" + userid + "' " + "group by messageId,conversationid,ding_content,ding_sendId,ding_time,messageId,service_ding_msgId " + "order by recodeId desc " + "limit " + startIndex + "," + pagesize;
    ArrayList<Map<String, String>> Pagedata = EM_DBHelper.getEMDBHelper().queryBySql(sql);
    for (Map<String, String> map : Pagedata) {
      DingWorkItem dingWorkItem = new DingWorkItem();
      dingWorkItem.id = map.get("recodeId");
      dingWorkItem.scopeid = map.get("conversationid");
      dingWorkItem.dingContent = map.get("ding_content");
      dingWorkItem.sendId = map.get("ding_sendId");
      dingWorkItem.dingTime = CalUtil.transTimeStr(map.get("ding_time"));
      dingWorkItem.msgId = map.get("messageId");
      dingWorkItem.dingId = map.get("service_ding_msgId");
      List<DingWorkItem.DingReplysItem> ReplyData = queryReplyDataByDingId(dingWorkItem, dingWorkItem.dingId);
      dingWorkItem.dingReplys = ReplyData;
      String sql1 = "select distinct ding_reciver,ding_confirm from DingWork where service_ding_msgId = '" + dingWorkItem.dingId + "'  order by recodeId desc ";
      ArrayList<Map<String, String>> ReciverData = EM_DBHelper.getEMDBHelper().queryBySql(sql1);
      List<ReciverItem> dingRecivers = new ArrayList<>();
      for (Map<String, String> Recivermap : ReciverData) {
        ReciverItem ReItem = new ReciverItem();
        ReItem.confirm = Recivermap.get("ding_confirm");
        ReItem.userid = Recivermap.get("ding_reciver");
        String faceUrl = getInstance().queryFaceUrlByID(ReItem.userid);
        String userName = getInstance().queryNameByID(ReItem.userid);
        ReItem.headUrl = faceUrl;
        ReItem.userName = userName;
        dingRecivers.add(ReItem);
      } 
      dingWorkItem.dingRecivers = dingRecivers;
      ItemList.add(dingWorkItem);
    } 
    return ItemList;
  }
  
  /**
   * Same as queryNumberDingdataById, but limited to dings where userid is a receiver. Grouping
   * still yields one item per ding even when the user has several receiver rows.
   */
  public List<DingWorkItem> queryReciverDingById(String userid, int indexPage, int pagesize) {
    List<DingWorkItem> ItemList = new ArrayList<>();
    int startIndex = (indexPage - 1) * pagesize;
    String sql = "select max(recodeId) as recodeId,conversationid,ding_content,ding_sendId,ding_time,messageId,service_ding_msgId from DingWork where ding_reciver = '" + userid + "' " + "group by messageId,conversationid,ding_content,ding_sendId,ding_time,messageId,service_ding_msgId " + "order by recodeId desc " + "limit " + startIndex + "," + pagesize;
    ArrayList<Map<String, String>> Pagedata = EM_DBHelper.getEMDBHelper().queryBySql(sql);
    for (Map<String, String> map : Pagedata) {
      DingWorkItem dingWorkItem = new DingWorkItem();
      dingWorkItem.id = map.get("recodeId");
      dingWorkItem.scopeid = map.get("conversationid");
      dingWorkItem.dingContent = map.get("ding_content");
      dingWorkItem.sendId = map.get("ding_sendId");
      dingWorkItem.dingTime = CalUtil.transTimeStr(map.get("ding_time"));
      dingWorkItem.msgId = map.get("messageId");
      dingWorkItem.dingId = map.get("service_ding_msgId");
      List<DingWorkItem.DingReplysItem> ReplyData = queryReplyDataByDingId(dingWorkItem, dingWorkItem.dingId);
      dingWorkItem.dingReplys = ReplyData;
      String sql1 = "select distinct ding_reciver,ding_confirm from DingWork where service_ding_msgId = '" + dingWorkItem.dingId + "'  order by recodeId desc ";
      ArrayList<Map<String, String>> ReciverData = EM_DBHelper.getEMDBHelper().queryBySql(sql1);
      List<ReciverItem> dingRecivers = new ArrayList<>();
      for (Map<String, String> Recivermap : ReciverData) {
        ReciverItem ReItem = new ReciverItem();
        ReItem.confirm = Recivermap.get("ding_confirm");
        ReItem.userid = Recivermap.get("ding_reciver");
        String faceUrl = getInstance().queryFaceUrlByID(ReItem.userid);
        String userName = getInstance().queryNameByID(ReItem.userid);
        ReItem.headUrl = faceUrl;
        ReItem.userName = userName;
        dingRecivers.add(ReItem);
      } 
      dingWorkItem.dingRecivers = dingRecivers;
      ItemList.add(dingWorkItem);
    } 
    return ItemList;
  }
  
  /**
   * Fetches HrmResource rows whose ID is in Ids, ordered by PYName then Name.
   */
  public ArrayList<Map<String, String>> queryPersonByID(List<String> Ids) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < Ids.size(); i++) {
      // Each id is followed by a closing quote, and every id except the last also gets "or ID= '".
      // For example, ["a","b"] builds " where ID ='a'or ID= 'b' ".
      sb.append(Ids.get(i)).append("'");
      if (i < Ids.size() - 1) {
        sb.append("or ");
        sb.append("ID= '");
      } 
    } 
    String where = " where ID ='" + sb.toString() + " ";
    ArrayList<Map<String, String>> result = EM_DBHelper.getEMDBHelper().query("HrmResource", null, where, null, " order by PYName,Name");
    return result;
  }
  
  /**
   * Counts the HrmResource rows whose managerID equals userId and returns the count as text. A
   * blank userId, no result row, or any exception all return "".
   */
  public String getSubNum(String userId) {
    if (!ActivityUtil.isNull(userId)) {
      Cursor cursor = null;
      try {
        String sql = "select count(ID) from HrmResource where managerID = '" + userId + "'";
        cursor = EM_DBHelper.getEMDBHelper().getSQLDatabase().rawQuery(sql, null);
        if (cursor.moveToNext()) {
          String count = cursor.getString(0);
          if (count == null)
            count = ""; 
          return count;
        } 
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        if (cursor != null)
          cursor.close(); 
      } 
    } 
    return "";
  }
  
  /**
   * where is inserted as-is after "where", so the caller must pass a complete SQL condition
   * without the keyword. The column list includes selected, unlike the no-argument overload.
   */
  public ArrayList<Map<String, String>> queryHRAllPeopelForWorkCenter(String where) {
    String sql = "select ID,Name,PYName,FullPYName,HeaderURL, SubCompanyName,DepartmentName, title, mobile, tel, email,  managerName,statusName,locationName,managerID,DepartmentID,selected  from HrmResource  where " + where + " order by PYName,Name";
    ArrayList<Map<String, String>> personList = EM_DBHelper.getEMDBHelper().queryBySql(sql);
    return personList;
  }
  
  /**
   * Returns every RecentBrowse row, highest recodeId first.
   */
  public ArrayList<Map<String, String>> getRecentListData() {
    return EM_DBHelper.getEMDBHelper().query("RecentBrowse", null, null, null, " order by recodeId desc ");
  }
  
  /**
   * id is not quoted, so callers comparing a text column must pass the value with its quotes. If
   * the query throws, the method reports true, the same as when a row is found.
   */
  public static boolean hasRecordInTable(String tableName, String idColumn, String id) {
    try {
      String where = " where " + idColumn + " = " + id;
      ArrayList<Map<String, String>> list = EM_DBHelper.getEMDBHelper().query(tableName, null, where, null, null);
      if (list != null && !list.isEmpty())
        return true; 
      return false;
    } catch (Exception e) {
      e.printStackTrace();
      return true;
    } 
  }
  
  /**
   * A negative offSize returns the whole conversation; otherwise only the newest offSize rows are
   * returned.
   */
  public ArrayList<Map<String, String>> getContent(String MessageRecord, int offSize) {
    String where = null;
    if (offSize < 0) {
      where = "where contact_id='" + MessageRecord + "' order by recodeId desc ";
    } else {
      where = "where contact_id='" + MessageRecord + "' order by recodeId desc limit 0," + offSize + " ";
    } 
    ArrayList<Map<String, String>> list = EM_DBHelper.getEMDBHelper().query("MessageRecord", null, where, null, null);
    // The query returns newest first, and reversing gives chronological order. For example, with
    // recodeIds 1 to 10 and offSize 3, the query yields 10,9,8 and the caller receives 8,9,10.
    Collections.reverse(list);
    return list;
  }
  
  /**
   * Like the two-argument getContent, but limited to rows received by myLogin and joined with the
   * sender's HrmResource row via from_login_id = loginid. The inner join drops messages whose
   * sender has no HrmResource row.
   */
  public ArrayList<Map<String, String>> getContent(String MessageRecord, int offSize, String myLogin) {
    String sql = null;
    if (offSize < 0) {
      // group by recodeId keeps one row per message when several HrmResource rows share a loginid.
      sql = "select * from MessageRecord inner join HrmResource on from_login_id = loginid where contact_id='" + MessageRecord + "' and receive_login_id= '" + myLogin + "' group by recodeId order by recodeId desc ";
    } else {
      sql = "select * from MessageRecord inner join HrmResource on from_login_id = loginid where contact_id='" + MessageRecord + "' and receive_login_id= '" + myLogin + "' group by recodeId order by recodeId desc limit 0," + offSize + " ";
    } 
    ArrayList<Map<String, String>> list = EM_DBHelper.getEMDBHelper().queryBySql(sql);
    Collections.reverse(list);
    return list;
  }
  
  /**
   * Notice messages for myLogin. Both branches sort by recodeId ascending without reversing, so a
   * limit keeps the oldest offSize notices, not the newest.
   */
  public ArrayList<Map<String, String>> getNoticeContent(int offSize, String myLogin) {
    String sql = null;
    if (offSize <= -1) {
      // The left join keeps notices whose sender is missing from HrmResource; those rows have null
      // HeaderURL, Name and ID.
      sql = "select MessageRecord.recodeId,MessageRecord.content,MessageRecord.content_type,MessageRecord.create_date,MessageRecord.content_big_img,HrmResource.HeaderURL,HrmResource.Name,HrmResource.ID from MessageRecord left join HrmResource on MessageRecord.from_login_id = HrmResource.loginid where MessageRecord.contact_id ='notice'  and MessageRecord.receive_login_id='" + myLogin + "'  order by MessageRecord.recodeId ";
    } else {
      sql = "select MessageRecord.recodeId,MessageRecord.content,MessageRecord.content_type,MessageRecord.create_date,MessageRecord.content_big_img,HrmResource.HeaderURL,HrmResource.Name,HrmResource.ID from MessageRecord left join HrmResource on MessageRecord.from_login_id = HrmResource.loginid where MessageRecord.contact_id ='notice'  and MessageRecord.receive_login_id='" + myLogin + "'  order by MessageRecord.recodeId limit 0," + offSize + " ";
    } 
    ArrayList<Map<String, String>> list = EM_DBHelper.getEMDBHelper().queryBySql(sql);
    return list;
  }
  
  public boolean insert(String tableName, Map<String, String> list) {
    // Thin delegate; the map's keys are column names and its values are the strings to store.
    return EM_DBHelper.getEMDBHelper().insert(tableName, list);
  }
  
  /**
   * Changes only send_status, on every row in tableName whose uuid matches.
   */
  public boolean updateContent(String tableName, String UUID, String updateValue) {
    Map<String, String> fileds = new HashMap<>();
    fileds.put("send_status", updateValue);
    String where = " where uuid = '" + UUID + "' ";
    return EM_DBHelper.getEMDBHelper().update(tableName, fileds, where);
  }
  
  public ArrayList<Map<String, String>> queryHrmGroup() {
    // Dereferences Constants.contactItem, so the logged-in contact must already be set.
    String where = " where UserID = '" + Constants.contactItem.id + "'";
    ArrayList<Map<String, String>> qlist = EM_DBHelper.getEMDBHelper().query("HrmGroup", null, where, null, null);
    return qlist;
  }
  
  public ArrayList<WorkCenterBean> queryHrmGroupForAddress() {
    String where = " where UserID = '" + Constants.contactItem.id + "'";
    // Same filter as queryHrmGroup, but the helper's queryForAddress maps the rows into
    // WorkCenterBean objects.
    ArrayList<WorkCenterBean> qlist = EM_DBHelper.getEMDBHelper().queryForAddress("HrmGroup", null, where, null, null);
    return qlist;
  }
  
  public ArrayList<Map<String, String>> queryRecentContracts() {
    // People picked at least once before, ordered by PYName then selectdNum.
    String where = " where selectdNum > 0 order by PYName,selectdNum ";
    ArrayList<Map<String, String>> qlist = EM_DBHelper.getEMDBHelper().query("HrmResource", null, where, null, null);
    return qlist;
  }
  
  /**
   * Applies the " +1" value to selectdNum for every currently selected person. It goes through
   * updateColumnNumber, the same call inserOrUpdateRecentContact uses to raise unread_num, rather
   * than the plain update.
   */
  public void updateRecentSelectedPeople() {
    String where = " where selected ='1'";
    Map<String, String> fileds = new HashMap<>();
    fileds.put("selectdNum", " +1");
    EM_DBHelper.getEMDBHelper().updateColumnNumber("HrmResource", fileds, where);
  }
  
  public void updateLastPeopleStatus() {
    // Marks with selectdNum = 1 every HrmResource_temp row whose ID has a positive selectdNum in
    // HrmResource.
    String sql = " update HrmResource_temp set selectdNum = 1 where ID in( select HrmResource.ID from HrmResource where HrmResource.selectdNum >0 )";
    EM_DBHelper.getEMDBHelper().getSQLDatabase().execSQL(sql);
  }
  
  /**
   * Returns null when no one is logged in. Otherwise returns everyone in the logged-in user's
   * department, ordered by PYName.
   */
  public ArrayList<Map<String, String>> queryMyDepartContracts() {
    ArrayList<Map<String, String>> qlist = null;
    if (Constants.contactItem != null) {
      if (ActivityUtil.isNull(Constants.contactItem.deptId))
        Constants.contactItem.deptId = getInstance().getLoginedDeptId(); 
      String where = " where DepartmentID ='" + Constants.contactItem.deptId + "' order by PYName";
      qlist = EM_DBHelper.getEMDBHelper().query("HrmResource", null, where, null, null);
    } 
    return qlist;
  }
  
  public ArrayList<Map<String, String>> querySubordinates() {
    // Direct reports of the logged-in user.
    String where = " where managerID ='" + Constants.contactItem.id + "' order by PYName";
    ArrayList<Map<String, String>> qlist = EM_DBHelper.getEMDBHelper().query("HrmResource", null, where, null, null);
    return qlist;
  }
  
  public ArrayList<Map<String, String>> queryHrmResourceByGroup(String groupID) {
    // Members of an HrmGroup, resolved through HrmGroupMember.UserID to HrmResource.ID.
    String sql = "select HrmResource.loginid,HrmResource.ID,HrmResource.Name,HrmResource.PYName,HrmResource.HeaderURL, HrmResource.SubCompanyName,HrmResource.DepartmentName, HrmResource.title, HrmResource.mobile, HrmResource.tel, HrmResource.email,  HrmResource.managerName,HrmResource.statusName, HrmResource.DepartmentID,HrmResource.managerID,HrmResource.locationName,HrmResource.selected from HrmResource inner join HrmGroupMember on HrmResource.ID = HrmGroupMember.UserID where HrmGroupMember.GroupID = '" + groupID + "' order by HrmResource.PYName";
    ArrayList<Map<String, String>> personList = EM_DBHelper.getEMDBHelper().queryBySql(sql);
    return personList;
  }
  
  /**
   * Like the one-argument form, but with fewer columns and, when id is not null, that person
   * excluded.
   */
  public ArrayList<Map<String, String>> queryHrmResourceByGroup(String groupID, String id) {
    String sql = null;
    if (id != null) {
      // Sorting by the first PYName character, then Name, orders people alphabetically by initial
      // only; within one initial they follow Name, not the full pinyin.
      sql = "select HrmResource.loginid,HrmResource.ID,HrmResource.Name,HrmResource.PYName,HrmResource.HeaderURL, HrmResource.selected from HrmResource inner join HrmGroupMember on HrmResource.ID = HrmGroupMember.UserID where HrmGroupMember.GroupID = '" + groupID + "' and HrmResource.ID !='" + id + "' order by substr(HrmResource.PYName,1,1),HrmResource.Name";
    } else {
      sql = "select HrmResource.loginid,HrmResource.ID,HrmResource.Name,HrmResource.PYName,HrmResource.HeaderURL, HrmResource.selected from HrmResource inner join HrmGroupMember on HrmResource.ID = HrmGroupMember.UserID where HrmGroupMember.GroupID = '" + groupID + "' order by substr(HrmResource.PYName,1,1),HrmResource.Name";
    } 
    ArrayList<Map<String, String>> personList = EM_DBHelper.getEMDBHelper().queryBySql(sql);
    return personList;
  }
  
  public ArrayList<Map<String, String>> queryHRAllPeopel() {
    // Every person, with only the columns a selection list reads.
    String sql = "select HrmResource.loginid,HrmResource.ID,HrmResource.Name,HrmResource.PYName,HrmResource.HeaderURL, HrmResource.selected from HrmResource  order by substr(HrmResource.PYName,1,1),HrmResource.Name";
    ArrayList<Map<String, String>> personList = EM_DBHelper.getEMDBHelper().queryBySql(sql);
    return personList;
  }
  
  /**
   * Returns "" when no user id is set or no HrmResource row matches; otherwise the DepartmentID of
   * the first matching row.
   */
  public String getLoginedDeptId() {
    String deptId = "";
    if (!ActivityUtil.isNull(Constants.contactItem.id)) {
      String sql = "select HrmResource.DepartmentID from HrmResource where HrmResource.ID = '" + Constants.contactItem.id + "'";
      ArrayList<Map<String, String>> result = EM_DBHelper.getEMDBHelper().queryBySql(sql);
      if (result != null && !result.isEmpty())
        deptId = result.get(0).get("DepartmentID"); 
    } 
    return deptId;
  }
  
  /**
   * A blank userId returns an empty list without querying. Otherwise returns that person's profile
   * columns; the order by has no effect on a single-ID match.
   */
  public ArrayList<Map<String, String>> getRecentListDataByUerId(String userId) {
    ArrayList<Map<String, String>> personList;
    if (ActivityUtil.isNull(userId)) {
      personList = new ArrayList<>();
    } else {
      String sql = "select HrmResource.ID,HrmResource.Name,HrmResource.PYName,HrmResource.HeaderURL, HrmResource.SubCompanyName,HrmResource.DepartmentName, HrmResource.title, HrmResource.mobile, HrmResource.tel, HrmResource.email,  HrmResource.managerName,HrmResource.statusName, HrmResource.DepartmentID,HrmResource.managerID,HrmResource.locationName  from HrmResource  where HrmResource.ID = '" + userId + "' order by HrmResource.PYName";
      personList = EM_DBHelper.getEMDBHelper().queryBySql(sql);
    } 
    return personList;
  }
  
  /**
   * Same as getRecentListDataByUerId plus the mobilecall column.
   */
  public ArrayList<Map<String, String>> getDataByUerId(String userId) {
    ArrayList<Map<String, String>> personList;
    if (ActivityUtil.isNull(userId)) {
      personList = new ArrayList<>();
    } else {
      String sql = "select HrmResource.ID,HrmResource.Name,HrmResource.PYName,HrmResource.HeaderURL, HrmResource.SubCompanyName,HrmResource.DepartmentName, HrmResource.title, HrmResource.mobile, HrmResource.tel, HrmResource.email,  HrmResource.managerName,HrmResource.statusName, HrmResource.DepartmentID,HrmResource.managerID,HrmResource.locationName,HrmResource.mobilecall  from HrmResource  where HrmResource.ID = '" + userId + "' order by HrmResource.PYName";
      personList = EM_DBHelper.getEMDBHelper().queryBySql(sql);
    } 
    return personList;
  }
  
  public ArrayList<Map<String, String>> queryHRAllPeopelForWorkCenter() {
    // Unfiltered counterpart of queryHRAllPeopelForWorkCenter(String). It omits the selected
    // column and uses initial-then-Name ordering.
    String sql = "select HrmResource.ID,HrmResource.Name,HrmResource.PYName,HrmResource.FullPYName,HrmResource.HeaderURL, HrmResource.SubCompanyName,HrmResource.DepartmentName, HrmResource.title, HrmResource.mobile, HrmResource.tel, HrmResource.email,  HrmResource.managerName,HrmResource.statusName, HrmResource.DepartmentID,HrmResource.managerID,HrmResource.locationName  from HrmResource  order by substr(HrmResource.PYName,1,1),HrmResource.Name";
    ArrayList<Map<String, String>> personList = EM_DBHelper.getEMDBHelper().queryBySql(sql);
    return personList;
  }
  
  /**
   * A null exceptID returns everyone. Otherwise that ID is excluded; an empty string is not null,
   * so it still takes the excluding branch.
   */
  public ArrayList<Map<String, String>> queryHRAllPeopel(String exceptID) {
    String sql = null;
    if (exceptID != null) {
      sql = "select HrmResource.loginid,HrmResource.ID,HrmResource.Name,HrmResource.PYName,HrmResource.HeaderURL, HrmResource.selected from HrmResource where HrmResource.ID !='" + exceptID + "' order by substr(HrmResource.PYName,1,1),HrmResource.Name";
    } else {
      sql = "select HrmResource.loginid,HrmResource.ID,HrmResource.Name,HrmResource.PYName,HrmResource.HeaderURL, HrmResource.selected from HrmResource order by substr(HrmResource.PYName,1,1),HrmResource.Name";
    } 
    ArrayList<Map<String, String>> personList = EM_DBHelper.getEMDBHelper().queryBySql(sql);
    return personList;
  }
  
  public ArrayList<Map<String, String>> queryORGNTopName() {
    String orderBy = " order by ID ";
    // Top-level company rows, ordered by ID.
    ArrayList<Map<String, String>> result = EM_DBHelper.getEMDBHelper().query("HrmCompany", null, null, null, orderBy);
    return result;
  }
  
  public ArrayList<Map<String, String>> queryORGNSubCompany(String supSubCompanyID) {
    String where = " where supSubCompanyID = '" + supSubCompanyID + "'";
    // showorder is stored as text and cast to integer, so "10" sorts after "9" rather than before
    // "2".
    String orderBy = " order by supSubCompanyID,cast(showorder as integer),Name";
    ArrayList<Map<String, String>> result = EM_DBHelper.getEMDBHelper().query("HrmSubCompany", null, where, null, orderBy);
    return result;
  }
  
  public int queryORGNSubCompanyCount(String supSubCompanyID) {
    // count(*) without grouping always yields one row, so the isEmpty check guards only against
    // the helper returning no rows.
    String sql = "select count(*) as count from HrmSubCompany where supSubCompanyID = '" + supSubCompanyID + "'";
    ArrayList<Map<String, String>> list = EM_DBHelper.getEMDBHelper().queryBySql(sql);
    int count = 0;
    if (!list.isEmpty()) {
      String ret = list.get(0).get("count");
      count = Integer.parseInt(ret);
    } 
    return count;
  }
  
  public ArrayList<Map<String, String>> queryORGNDepartment(String supSubCompanyID, String supDepartmentID) {
    // Departments are matched on both their sub-company and parent department; top-level
    // departments need whatever parent id the data stores for them.
    String where = " where SubCompanyID = '" + supSubCompanyID + "' and supDepartmentID = '" + supDepartmentID + "'";
    String orderBy = " order by SubCompanyID,supDepartmentID,cast(showorder as integer),Name";
    ArrayList<Map<String, String>> result = EM_DBHelper.getEMDBHelper().query("HrmDepartment", null, where, null, orderBy);
    return result;
  }
  
  public int queryORGNDepartmentCount(String supSubCompanyID, String supDepartmentID) {
    String sql = "select count(*) as count from HrmDepartment where SubCompanyID = '" + supSubCompanyID + "' and supDepartmentID = '" + supDepartmentID + "'";
    ArrayList<Map<String, String>> list = EM_DBHelper.getEMDBHelper().queryBySql(sql);
    int count = 0;
    if (!list.isEmpty()) {
      String ret = list.get(0).get("count");
      count = Integer.parseInt(ret);
    } 
    return count;
  }
  
  public int queryORGNPeopleCount(String subCompanyID, String departmentID) {
    // Counts people in one department of one sub-company; Integer.parseInt throws if the helper
    // returns a non-numeric count.
    String sql = "select count(*) as count from HrmResource where SubCompanyID = '" + subCompanyID + "' and DepartmentID = '" + departmentID + "'";
    ArrayList<Map<String, String>> list = EM_DBHelper.getEMDBHelper().queryBySql(sql);
    int count = 0;
    if (!list.isEmpty()) {
      String ret = list.get(0).get("count");
      count = Integer.parseInt(ret);
    } 
    return count;
  }
  
  public ArrayList<Map<String, String>> queryORGNPeople(String subCompanyID, String departmentID, String exceptLoginId) {
    String where = null;
    // A null, empty or whitespace-only exceptLoginId means no exclusion. Otherwise that login id
    // is left out, for example to hide the current user.
    if (!StringUtils.isBlank(exceptLoginId)) {
      where = " where SubCompanyID = '" + subCompanyID + "' and DepartmentID = '" + departmentID + "' and loginid!='" + exceptLoginId + "' ";
    } else {
      where = " where SubCompanyID = '" + subCompanyID + "' and DepartmentID = '" + departmentID + "'";
    } 
    ArrayList<Map<String, String>> result = EM_DBHelper.getEMDBHelper().query("HrmResource", null, where, null, " order by cast(showorder as integer)");
    return result;
  }
  
  public void updateHrmResource(String id, String value) {
    // Sets the selected flag without touching SelectedOrder.
    updateHrmResource(id, value, null);
  }
  
  /**
   * Writes selected for one person and, when order is not null, SelectedOrder as well.
   */
  public void updateHrmResource(String id, String value, String order) {
    Map<String, String> fileds = new HashMap<>();
    fileds.put("selected", value);
    if (order != null)
      fileds.put("SelectedOrder", order); 
    String where = " where ID = '" + id + "'";
    EM_DBHelper.getEMDBHelper().update("HrmResource", fileds, where);
  }
  
  /**
   * Returns the highest numeric SelectedOrder among selected people, or 0 when there are none.
   * Empty and non-numeric values are skipped. For example, orders "1", "", "3" and "x" give 3.
   */
  public int getSelectMaxOrderIndex() {
    int maxIndex = 0;
    ArrayList<Map<String, String>> list = selectedList();
    if (list != null && list.size() > 0)
      for (Map<String, String> map : list) {
        String selectOrder = map.get("SelectedOrder");
        if (selectOrder == null || selectOrder.equals(""))
          continue; 
        try {
          // The value is parsed twice; a NumberFormatException from either parse lands in the
          // empty catch and skips that row.
          if (maxIndex > Integer.valueOf(selectOrder).intValue())
            continue; 
          maxIndex = Integer.valueOf(selectOrder).intValue();
        } catch (NumberFormatException numberFormatException) {}
      }  
    return maxIndex;
  }
  
  public int getSelectedCount() {
    // Number of people currently flagged selected='1'.
    String sql = "select count(*) as count from HrmResource where selected ='1'";
    ArrayList<Map<String, String>> list = EM_DBHelper.getEMDBHelper().queryBySql(sql);
    int count = 0;
    if (!list.isEmpty()) {
      String ret = list.get(0).get("count");
      count = Integer.parseInt(ret);
    } 
    return count;
  }
  
  public ArrayList<Map<String, String>> selectedList() {
    return selectedList(null);
  }
  
  /**
   * order is a column name spliced into cast(... as integer), so rows sort numerically ascending
   * by that column. With order null, rows come back in the helper's default order.
   */
  public ArrayList<Map<String, String>> selectedList(String order) {
    String where = null;
    if (order == null) {
      where = " where selected ='1'";
    } else {
      where = " where selected ='1' order by cast(" + order + " as integer) asc";
    } 
    ArrayList<Map<String, String>> selectedList = EM_DBHelper.getEMDBHelper().query("HrmResource", null, where, null, null);
    return selectedList;
  }
  
  public ArrayList<Map<String, String>> selectedLoginIDList(boolean loginNotNull) {
    ArrayList<String> columns = new ArrayList<>();
    columns.add("loginid");
    columns.add("ID");
    columns.add("Name");
    String where = null;
    // loginNotNull keeps only people with a non-empty login id. In SQL, NULL != '' is not true, so
    // rows with a NULL loginid are dropped as well.
    if (loginNotNull) {
      where = " where selected ='1' and loginid !='' ";
    } else {
      where = " where selected ='1' ";
    } 
    ArrayList<Map<String, String>> selectedList = EM_DBHelper.getEMDBHelper().query("HrmResource", columns, where, null, null);
    return selectedList;
  }
  
  /**
   * Clears selected and SelectedOrder on every HrmResource row, since the where clause is null.
   */
  public void resetPeopleUnseletect() {
    Map<String, String> fileds = new HashMap<>();
    fileds.put("selected", "0");
    fileds.put("SelectedOrder", "");
    EM_DBHelper.getEMDBHelper().update("HrmResource", fileds, null);
  }
  
  public void updateSyncLastTime(String tableName, String time) {
    Map<String, String> fileds = new HashMap<>();
    fileds.put("syncLastTime", time);
    // SyncInfo has one row per syncType; this records when that table was last synced.
    String where = " where syncType ='" + tableName + "' ";
    EM_DBHelper.getEMDBHelper().update("SyncInfo", fileds, where);
  }
  
  /**
   * First HeaderURL for the ID, or null when there is no match; callers in this class store the
   * null as-is.
   */
  public String queryFaceUrlByID(String id) {
    ArrayList<String> columns = new ArrayList<>();
    columns.add("HeaderURL");
    String where = " where ID ='" + id + "' ";
    ArrayList<Map<String, String>> result = EM_DBHelper.getEMDBHelper().query("HrmResource", columns, where, null, null);
    return (result.size() > 0) ? result.get(0).get("HeaderURL") : null;
  }
  
  public String queryNameByID(String id) {
    ArrayList<String> columns = new ArrayList<>();
    columns.add("Name");
    String where = " where ID ='" + id + "' ";
    ArrayList<Map<String, String>> result = EM_DBHelper.getEMDBHelper().query("HrmResource", columns, where, null, null);
    return (result.size() > 0) ? result.get(0).get("Name") : null;
  }
  
  /**
   * Looks up by login id rather than HrmResource.ID; returns null when there is no match.
   */
  public String queryNameByLoginID(String loginID) {
    ArrayList<String> columns = new ArrayList<>();
    columns.add("Name");
    String where = " where loginid ='" + loginID + "' ";
    ArrayList<Map<String, String>> result = EM_DBHelper.getEMDBHelper().query("HrmResource", columns, where, null, null);
    return (result.size() > 0) ? result.get(0).get("Name") : null;
  }
  
  public Map<String, String> queryGroupByGroupID(String groupID) {
    // Chat groups are keyed by _id; returns the first match or null.
    String where = " where _id ='" + groupID + "' ";
    ArrayList<Map<String, String>> result = EM_DBHelper.getEMDBHelper().query("ChatGroup", null, where, null, null);
    return (result.size() > 0) ? result.get(0) : null;
  }
  
  public Map<String, String> queryPersonByLoginID(String loginId) {
    String where = " where loginid ='" + loginId + "' ";
    ArrayList<Map<String, String>> result = EM_DBHelper.getEMDBHelper().query("HrmResource", null, where, null, null);
    return (result.size() > 0) ? result.get(0) : null;
  }
  
  public boolean deleteLocalDB(Context con, String dbName) {
    // The helper's connection is closed before the file is deleted; the result is
    // Context.deleteDatabase's success flag.
    EM_DBHelper.getEMDBHelper().closeDB();
    return con.deleteDatabase(dbName);
  }
  
  /**
   * Builds the recent-conversation list for myLoginID from three sources, then sorts them together
   * by create_time.
   */
  public ArrayList<RecentBean> queryRecentContacts(String myLoginID) {
    ArrayList<RecentBean> result = new ArrayList<>();
    // One-to-one chats (contact_type '0') are joined to HrmResource by login id; the inner join
    // drops contacts with no person row. group by keeps one entry per login id.
    String sql = "select HrmResource.loginid,HrmResource.PYName,HrmResource.Name,HrmResource.HeaderURL,HrmResource.ID,RecentContact.create_time,RecentContact.last_message,RecentContact.unread_num,RecentContact.contact_type from RecentContact inner join HrmResource on RecentContact.contact_id = HrmResource.loginid where RecentContact.contact_type ='0' and RecentContact.receive_login_id ='" + myLoginID + "'  group by HrmResource.loginid";
    for (Map<String, String> map : EM_DBHelper.getEMDBHelper().queryBySql(sql)) {
      RecentBean recentBean = new RecentBean();
      recentBean.setItems(map);
      result.add(recentBean);
    } 
    // Group chats (contact_type '1') are included only while the group is visible (is_show '1');
    // each also gets its members' avatar URLs.
    String groupSql = "select ChatGroup._id,ChatGroup.group_name,ChatGroup.group_type,ChatGroup.subject,RecentContact.last_message,RecentContact.from_name,RecentContact.create_time,RecentContact.unread_num,RecentContact.contact_type from RecentContact inner join ChatGroup on RecentContact.contact_id = ChatGroup._id where RecentContact.contact_type ='1' and ChatGroup.is_show ='1' and RecentContact.receive_login_id ='" + myLoginID + "'  group by ChatGroup._id";
    ArrayList<Map<String, String>> groupList = EM_DBHelper.getEMDBHelper().queryBySql(groupSql);
    for (Map<String, String> map : groupList) {
      RecentBean recentBean = new RecentBean();
      recentBean.setItems(map);
      ArrayList<String> headUrls = getInstance().queryHeaderUrlsByGroupID(map.get("_id"));
      recentBean.setHeadUrls(headUrls);
      result.add(recentBean);
    } 
    // The notice entry has no person or group to join, so its RecentContact row is added as-is.
    String where = " where contact_id ='notice' and RecentContact.receive_login_id ='" + myLoginID + "' ";
    ArrayList<Map<String, String>> noticeList = EM_DBHelper.getEMDBHelper().query("RecentContact", null, where, null, null);
    for (Map<String, String> map : noticeList) {
      RecentBean recentBean = new RecentBean();
      recentBean.setItems(map);
      result.add(recentBean);
    } 
    // Newest first; entries without a parsable time go last
    Collections.sort(result, new Comparator<RecentBean>() {
          // One SimpleDateFormat per comparator instance, used only within this sort. A
          // create_time that is missing or fails to parse yields a null date.
          SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
          
          private Date getCreateDate(RecentBean m) {
            Date date = null;
            if (m != null && m.getItems().get("create_time") != null)
              try {
                date = this.sdf.parse(m.getItems().get("create_time"));
              } catch (ParseException parseException) {} 
            return date;
          }
          
          @Override
          public int compare(RecentBean o1, RecentBean o2) {
            Date d1 = getCreateDate(o1);
            Date d2 = getCreateDate(o2);
            // Newer dates come first, because the comparison is d2 against d1. A null date sorts
            // after any real date, and two nulls compare equal. For example, entries at 10:00,
            // null and 12:00 end up as 12:00, 10:00, null.
            return (d1 == null && d2 == null) ? 0 : 
              ((d1 == null) ? 1 : ((d2 == null) ? -1 : d2.compareTo(d1)));
          }
        });
    return result;
  }
  
  /**
   * Total unread count across all conversations for myLogid, as badge text. For example, a sum of
   * 150 gives "99+". A null sum (no rows) becomes 0 through NumberUtils.toInt.
   */
  public String queryUnreadSum(String myLogid) {
    String sql = "select sum(unread_num) as count from RecentContact where receive_login_id ='" + myLogid + "'";
    ArrayList<Map<String, String>> list = EM_DBHelper.getEMDBHelper().queryBySql(sql);
    if (list == null || list.size() == 0)
      return "0"; 
    int result = NumberUtils.toInt(list.get(0).get("count"), 0);
    return (result > 99) ? "99+" : String.valueOf(result);
  }
  
  /**
   * Records a new message in RecentContact for the pair (id, toId). A new pair gets a row; an
   * existing row gets its last message and time refreshed. isHuiZhong true means the message does
   * not add to unread_num.
   */
  public void inserOrUpdateRecentContact(String id, String type, String message, boolean isHuiZhong, String messageFrom, String createTime, String toId) {
    String sql = "select count(*) as count from RecentContact where contact_id ='" + id + "' and receive_login_id ='" + toId + "' ";
    ArrayList<Map<String, String>> list = EM_DBHelper.getEMDBHelper().queryBySql(sql);
    Map<String, String> fileds = new HashMap<>();
    // The count query always returns a row. A count of 0, or a value toInt cannot parse, takes the
    // insert branch.
    if (list == null || NumberUtils.toInt(list.get(0).get("count"), 0) <= 0) {
      fileds.clear();
      fileds.put("contact_id", id);
      fileds.put("receive_login_id", toId);
      fileds.put("contact_type", type);
      fileds.put("last_message", message);
      fileds.put("create_time", createTime);
      if (messageFrom != null)
        fileds.put("from_name", messageFrom); 
      if (!isHuiZhong) {
        // A new conversation starts at 1 unread, or 0 when isHuiZhong is true.
        fileds.put("unread_num", "1");
      } else {
        fileds.put("unread_num", "0");
      } 
      EM_DBHelper.getEMDBHelper().insert("RecentContact", fileds);
    } else {
      // contact_id is spliced into the text while toId is bound to the "?" placeholder through the
      // extra argument of the helper calls.
      String where = " where contact_id ='" + id + "' and receive_login_id = ?";
      if (!isHuiZhong) {
        // For example, an existing row with unread_num 2 receiving a counted message ends at 3.
        fileds.put("unread_num", " +1");
        EM_DBHelper.getEMDBHelper().updateColumnNumber("RecentContact", fileds, where, toId);
      } 
      // Clearing here keeps the " +1" unread_num entry out of the following plain update.
      fileds.clear();
      fileds.put("last_message", message);
      fileds.put("create_time", createTime);
      if (messageFrom != null)
        fileds.put("from_name", messageFrom); 
      EM_DBHelper.getEMDBHelper().update("RecentContact", fileds, where, toId);
    } 
  }
  
  /**
   * Marks one conversation as read for the current user by setting its unread_num to "0".
   */
  public void updateRecentByLoginId(String loginId) {
    Map<String, String> fileds = new HashMap<>();
    fileds.put("unread_num", "0");
    String where = " where contact_id = '" + loginId + "' and receive_login_id ='" + Constants.lowerUser() + "' ";
    EM_DBHelper.getEMDBHelper().update("RecentContact", fileds, where);
  }
  
  /**
   * A null type lists every visible group; otherwise only that group_type. Both are ordered by
   * join_time, and each group is filled with its members' avatar URLs.
   */
  public ArrayList<ChatGroupBean> queryGroupByType(String type) {
    ArrayList<ChatGroupBean> result = new ArrayList<>();
    String where = null;
    if (type != null) {
      where = " where group_type ='" + type + "' and is_show ='1' order by join_time";
    } else {
      where = " where is_show ='1' order by join_time";
    } 
    ArrayList<Map<String, String>> qArrayList = EM_DBHelper.getEMDBHelper().query("ChatGroup", null, where, null, null);
    for (Map<String, String> map : qArrayList) {
      ArrayList<String> headUrls = queryHeaderUrlsByGroupID(map.get("_id"));
      ChatGroupBean bean = new ChatGroupBean();
      bean.setGroupId(map.get("_id"));
      bean.setGroupName(map.get("group_name"));
      bean.setJointime(map.get("join_time"));
      bean.setSubject(map.get("subject"));
      bean.setType(map.get("group_type"));
      bean.setHeaderUrls(headUrls);
      result.add(bean);
    } 
    return result;
  }
  
  public String queryQunZuCount(String type) {
    // Returns the count as text, or null if the helper returns no row.
    String sql = "select count(*) as count from ChatGroup where group_type ='" + type + "' and is_show ='1' ";
    ArrayList<Map<String, String>> qArrayList = EM_DBHelper.getEMDBHelper().queryBySql(sql);
    return qArrayList.isEmpty() ? null : qArrayList.get(0).get("count");
  }
  
  public void updateGroupIsShow(String isShow, String groupID) {
    Map<String, String> fileds = new HashMap<>();
    fileds.put("is_show", isShow);
    String where = null;
    // A null groupID leaves where null, so is_show changes on every ChatGroup row.
    if (groupID != null)
      where = " where _id ='" + groupID + "' "; 
    EM_DBHelper.getEMDBHelper().update("ChatGroup", fileds, where);
  }
  
  public void deleteRecentByGroupID(String groupID) {
    String where = null;
    // A null groupID deletes every RecentContact row. There is no receive_login_id filter in
    // either case, so all users' entries for that contact go.
    if (groupID != null)
      where = "contact_id ='" + groupID + "' "; 
    EM_DBHelper.getEMDBHelper().delete("RecentContact", where);
  }
  
  public ArrayList<Map<String, String>> queryGroupMemebersByGroupID(String groupID) {
    // The inner join with loginid != '' keeps only members that resolve to a person with a login
    // id. group by then keeps one row per person.
    String sql = "select loginid,ID,HeaderURL,Name,group_id from ChatGroupPerson inner join HrmResource on person_id = loginid where group_id = '" + groupID + "' and loginid != '' group by loginid,ID";
    ArrayList<Map<String, String>> list = EM_DBHelper.getEMDBHelper().queryBySql(sql);
    return list;
  }
  
  public ArrayList<Map<String, String>> queryGroupMemebersByGroupID(String groupID, int offSize) {
    // Unlike the one-argument form, the left join keeps members with no HrmResource row (their
    // person columns are null). There is no ordering, so which offSize rows come back is up to
    // SQLite.
    String sql = "select loginid,ID,HeaderURL,Name,group_id from ChatGroupPerson left join HrmResource on person_id = loginid where group_id = '" + groupID + "' limit 0," + offSize + " ";
    ArrayList<Map<String, String>> list = EM_DBHelper.getEMDBHelper().queryBySql(sql);
    return list;
  }
  
  public String queryGroupMemberCount(String groupID) {
    String sql = "select Count(person_id) as count from ChatGroupPerson where group_id ='" + groupID + "' ";
    ArrayList<Map<String, String>> list = EM_DBHelper.getEMDBHelper().queryBySql(sql);
    // get(0) relies on the helper returning the single row that an aggregate query always yields.
    int result = NumberUtils.toInt(list.get(0).get("count"), 0);
    return String.valueOf(result);
  }
  
  /**
   * Returns one entry per group member, in loginid order: a thumbnail download URL, or "" when the
   * member has no HeaderURL. Keeping the blanks keeps positions aligned with the members.
   */
  public ArrayList<String> queryHeaderUrlsByGroupID(String groupID) {
    String sql = "select HrmResource.HeaderURL from ChatGroupPerson inner join HrmResource on ChatGroupPerson.person_id = HrmResource.loginid where ChatGroupPerson.group_id ='" + groupID + "' order by HrmResource.loginid";
    ArrayList<Map<String, String>> list = EM_DBHelper.getEMDBHelper().queryBySql(sql);
    ArrayList<String> result = new ArrayList<>();
    for (int i = 0; i < list.size(); i++) {
      String header = list.get(i).get("HeaderURL");
      if (header != null && header.trim().length() > 0) {
        // String.replace swaps every "client" in serverAdd for "downloadpic". For example, a base
        // of "<host>/client" becomes "<host>/downloadpic?url=<header>&thumbnail=1".
        result.add(Constants.serverAdd.replace("client", "downloadpic") + "?url=" + header + "&thumbnail=1");
        continue;
      } 
      result.add("");
    } 
    return result;
  }
  
  public void updateHrmResourceByLoginID(String loginID, String value) {
    Map<String, String> fileds = new HashMap<>();
    fileds.put("selected", value);
    // Sets selected on every row sharing this login id, not just one ID.
    String where = " where loginid = '" + loginID + "'";
    EM_DBHelper.getEMDBHelper().update("HrmResource", fileds, where);
  }
  
  public ArrayList<Map<String, String>> querySharedFilesByGroupID(String groupID) {
    String where = " where group_id ='" + groupID + "' ";
    // Every GroupShareFile row recorded for the group, in the helper's default order.
    ArrayList<Map<String, String>> list = EM_DBHelper.getEMDBHelper().query("GroupShareFile", null, where, null, null);
    return list;
  }
  
  /**
   * Group members keyed by loginid for quick lookup while rendering messages; if two rows share a
   * loginid, the later one wins.
   */
  public Map<String, Map<String, String>> queryMembersByGroupID(String groupID) {
    Map<String, Map<String, String>> retMap = new HashMap<>();
    String sql = "select HrmResource.loginid,HrmResource.Name,HrmResource.HeaderURL,HrmResource.ID from ChatGroupPerson inner join HrmResource on ChatGroupPerson.person_id = HrmResource.loginid where ChatGroupPerson.group_id ='" + groupID + "' ";
    ArrayList<Map<String, String>> queryList = EM_DBHelper.getEMDBHelper().queryBySql(sql);
    for (Map<String, String> map : queryList)
      retMap.put(map.get("loginid"), map); 
    return retMap;
  }
  
  public String queryLoginIDByID(String ID) {
    ArrayList<String> columns = new ArrayList<>();
    columns.add("loginid");
    String where = " where ID ='" + ID + "'";
    ArrayList<Map<String, String>> reArrayList = EM_DBHelper.getEMDBHelper().query("HrmResource", columns, where, null, null);
    // Returns the first login id for the ID, or null when nothing matches.
    return (reArrayList != null && reArrayList.size() > 0) ? reArrayList.get(0).get("loginid") : null;
  }
  
  public ArrayList<Map<String, String>> queryContactPeople() {
    // Distinct people the current user has message records with. MessageRecord.contact_id holds
    // the other party's login id for one-to-one chats.
    String sql = "select HrmResource.ID,HrmResource.ID,HrmResource.loginid,HrmResource.Name,HrmResource.title,HrmResource.DepartmentName,HrmResource.SubCompanyName,HrmResource.HeaderURL from HrmResource inner join MessageRecord on HrmResource.loginid = MessageRecord.contact_id where MessageRecord.receive_login_id ='" + Constants.lowerUser() + "' group by HrmResource.loginid";
    ArrayList<Map<String, String>> resContactList = EM_DBHelper.getEMDBHelper().queryBySql(sql);
    return resContactList;
  }
  
  public ArrayList<ChatGroupBean> queryContactRoom(String type) {
    // Groups of the given type that the current user has messages in, one entry per group. The
    // type is set from the argument rather than read from the row.
    String sql = "select ChatGroup._id,ChatGroup.group_name,ChatGroup.subject,ChatGroup.join_time from ChatGroup inner join MessageRecord on ChatGroup._id = MessageRecord.contact_id where ChatGroup.group_type ='" + type + "' and MessageRecord.receive_login_id='" + Constants.lowerUser() + "' group by ChatGroup._id";
    ArrayList<Map<String, String>> resList = EM_DBHelper.getEMDBHelper().queryBySql(sql);
    ArrayList<ChatGroupBean> resultArrayList = new ArrayList<>();
    for (Map<String, String> map : resList) {
      ArrayList<String> headUrls = queryHeaderUrlsByGroupID(map.get("_id"));
      ChatGroupBean bean = new ChatGroupBean();
      bean.setGroupId(map.get("_id"));
      bean.setGroupName(map.get("group_name"));
      bean.setJointime(map.get("join_time"));
      bean.setSubject(map.get("subject"));
      bean.setType(type);
      bean.setHeaderUrls(headUrls);
      resultArrayList.add(bean);
    } 
    return resultArrayList;
  }
  
  public void clearChatHistory() {
    // Empties MessageRecord for every user, then RecentContact as well.
    EM_DBHelper.getEMDBHelper().delete("MessageRecord", null);
    clearRecentMessage();
  }
  
  public void clearRecentMessage() {
    // Deletes every RecentContact row, for all receivers.
    EM_DBHelper.getEMDBHelper().delete("RecentContact", null);
  }
  
  public void updateSubjectByGroupID(String newSubject, String groupId) {
    // Writes the new subject into ChatGroup; the map is cleared only after the helper call has
    // used it.
    String where = " where _id ='" + groupId + "'";
    Map<String, String> fileds = new HashMap<>();
    fileds.put("subject", newSubject);
    EM_DBHelper.getEMDBHelper().update("ChatGroup", fileds, where);
    fileds.clear();
  }
  
  /**
   * Removes one conversation for the current user only: its messages and its recent-list entry.
   */
  public void deleteRecordByChatId(String chatId) {
    String where = "contact_id ='" + chatId + "' and receive_login_id ='" + Constants.lowerUser() + "' ";
    EM_DBHelper.getEMDBHelper().delete("MessageRecord", where);
    String recetWhere = "contact_id ='" + chatId + "' and receive_login_id ='" + Constants.lowerUser() + "' ";
    EM_DBHelper.getEMDBHelper().delete("RecentContact", recetWhere);
  }
  
  public void deleteGroupMemeber(String groupID, String loginid) {
    // Removes a single membership row; the ChatGroup row itself is untouched.
    String where = "group_id ='" + groupID + "' and person_id ='" + loginid + "'";
    EM_DBHelper.getEMDBHelper().delete("ChatGroupPerson", where);
  }
  
  public Map<String, String> queryNotice() {
    // The notice entry in the current user's recent list, or null when there is none.
    String where = " where contact_id ='notice' and receive_login_id= '" + Constants.lowerUser() + "' ";
    ArrayList<Map<String, String>> noticeList = EM_DBHelper.getEMDBHelper().query("RecentContact", null, where, null, null);
    return (noticeList != null && noticeList.size() > 0) ? noticeList.get(0) : null;
  }
  
  // Finds visible rooms whose member set consists of exactly the given login ids
  public ArrayList<Map<String, String>> queryExistRoom(String... loginids) {
    // The inner subquery keeps groups in which the number of rows matching the given ids equals
    // loginids.length. The outer query then counts all of each group's members and requires the
    // same number, so rooms with extra members are excluded. For example, ids a and b match a room
    // {a,b}, but not {a,b,c}, whose count is 3. A repeated id raises length above the possible
    // matches, so nothing is found.
    StringBuffer sql = new StringBuffer();
    sql.append("select COUNT(*) as count,group_id,group_name,group_type,subject ");
    sql.append(" from chatGroupPerson inner join chatGroup on group_id = _id  where group_type = 'room' and is_show='1'  and group_id ");
    sql.append("in (select group_id from chatGroupPerson ");
    sql.append("where person_id in (");
    for (int i = 0; i < loginids.length; i++) {
      sql.append("'" + loginids[i] + "'");
      if (i < loginids.length - 1)
        sql.append(","); 
    } 
    sql.append(") group by group_id ");
    sql.append(" having count =" + loginids.length + ") ");
    sql.append(" group by group_id having count =" + loginids.length);
    ArrayList<Map<String, String>> list = EM_DBHelper.getEMDBHelper().queryBySql(sql.toString());
    return list;
  }
  
  public ArrayList<Map<String, String>> queryPersonByPYName(String PYName) {
    ArrayList<Map<String, String>> list = null;
    if (PYName != null) {
      ArrayList<String> columns = new ArrayList<>();
      columns.add("Name");
      columns.add("DepartmentName");
      columns.add("mobile");
      columns.add("ID");
      columns.add("loginid");
      String where = " where FullPYName like '%" + PYName + "%' ";
      list = EM_DBHelper.getEMDBHelper().query("HrmResource", columns, where, null, null);
    } 
    return list;
  }
  
  // Looks up the message in the RongCloud local store of the sender; true if any match has direction "0"
  public boolean searchMsgFromTable(Context context, String msg_id, String sendId) {
    // Matching is a substring search for msg_id anywhere in the stored content.
    String sql = "select message_direction from RCT_MESSAGE where content like '%" + msg_id + "%'";
    // The database file sits under the app's files directory, in a folder named by the
    // RONG_CLOUD_APP_KEY meta value and then by sendId.
    String dbPath = "/data/data/" + context.getPackageName() + "/files/" + ActivityUtil.getMetaValue(context, "RONG_CLOUD_APP_KEY") + "/" + sendId + "/storage";
    SQLiteDatabase db = null;
    try {
      // openOrCreateDatabase creates the file when it is absent instead of failing.
      db = SQLiteDatabase.openOrCreateDatabase(dbPath, null, null);
      ArrayList<Map<String, String>> data = ActivityUtil.queryBySql(sql, db);
      // The two single-row branches give the same answer the loop would. Overall the result is
      // true exactly when some matching row has message_direction "0", and false for no matches or
      // any exception.
      if (data != null && data.size() > 0) {
        if (data.size() == 1 && data.get(0).get("message_direction").equals("1")) {
          db.close();
          return false;
        } 
        if (data.size() == 1 && data.get(0).get("message_direction").equals("0")) {
          db.close();
          return true;
        } 
        for (Map<String, String> item : data) {
          if (item.get("message_direction").equals("0")) {
            db.close();
            return true;
          } 
        } 
        db.close();
        return false;
      } 
      db.close();
      return false;
    } catch (Exception e) {
      e.printStackTrace();
      // On failure the handle is closed only if it was opened, so an exception during the open
      // itself simply returns false.
      if (db != null && db.isOpen())
        db.close(); 
      return false;
    } 
  }
  
  // Writes a synced message directly into the RongCloud local store of the sender
  public boolean InsertBigData2Table(SyncMessage message, Context context, String msgcontent) {
    // The eleven placeholders are bound in column order below; positions 3, 4, 9 and 11 get fixed
    // values, and the rest come from the message.
    String sql = "insert into RCT_MESSAGE(target_id,category_id,message_direction,read_status,receive_time,send_time,clazz_name,content,send_status,sender_id,extra_column1) values(?,?,?,?,?,?,?,?,?,?,?)";
    SQLiteDatabase db = null;
    try {
      // The target file is chosen by message.sender_id, under the same app-key folder that
      // searchMsgFromTable reads.
      db = SQLiteDatabase.openOrCreateDatabase("/data/data/" + context.getPackageName() + "/files/" + ActivityUtil.getMetaValue(context, "RONG_CLOUD_APP_KEY") + "/" + message.sender_id + "/storage", null, null);
      SQLiteStatement stat = db.compileStatement(sql);
      // The insert commits only because setTransactionSuccessful runs before endTransaction. On an
      // exception the catch ends the transaction without that mark, so the insert is rolled back.
      db.beginTransaction();
      stat.bindString(1, message.targetId);
      stat.bindString(2, message.categoryId);
      stat.bindString(3, "0");
      stat.bindString(4, "1");
      stat.bindString(5, message.receive_time);
      stat.bindString(6, message.send_time);
      stat.bindString(7, message.clazz_name);
      stat.bindString(8, msgcontent);
      stat.bindString(9, "30");
      stat.bindString(10, message.sender_id);
      stat.bindString(11, "1");
      stat.executeInsert();
      db.setTransactionSuccessful();
      db.endTransaction();
      db.close();
      return true;
    } catch (Exception e) {
      e.printStackTrace();
      // Cleanup runs only for a handle that is still open; an open transaction is ended first,
      // then the database is closed.
      if (db != null && db.isOpen()) {
        if (db.inTransaction())
          db.endTransaction(); 
        db.close();
      } 
      return false;
    } 
  }
  
  /**
   * Name of a departed member from QuitMembers; returns "" when nothing matches, unlike
   * queryQuitUrlByID, which returns null.
   */
  public String queryQuitNameByID(String id) {
    ArrayList<String> columns = new ArrayList<>();
    columns.add("Name");
    String where = " where ID ='" + id + "' ";
    ArrayList<Map<String, String>> result = EM_DBHelper.getEMDBHelper().query("QuitMembers", columns, where, null, null);
    return (result.size() > 0) ? result.get(0).get("Name") : "";
  }
  
  public String queryQuitUrlByID(String id) {
    ArrayList<String> columns = new ArrayList<>();
    columns.add("HeaderURL");
    String where = " where ID ='" + id + "' ";
    ArrayList<Map<String, String>> result = EM_DBHelper.getEMDBHelper().query("QuitMembers", columns, where, null, null);
    return (result.size() > 0) ? result.get(0).get("HeaderURL") : null;
  }
  
  public ArrayList<Map<String, String>> queryPeoplePositionById(String id) {
    // id is appended without quotes, so it must be a bare number for the comparison to parse.
    String sql = "select HrmResource.Name,HrmResource.title,HrmResource.HeaderURL from HrmResource where HrmResource.ID=" + id;
    return EM_DBHelper.getEMDBHelper().queryBySql(sql);
  }
  
  /**
   * Sets readSatue for the current user's notices in one conversation. A non-blank noticeId
   * narrows the update to that recodeId (unquoted); otherwise every matching notice changes.
   */
  public void UpdateReadStatus(String conversationId, String noticeId, String readStatus) {
    String where = " where userId = '" + Constants.contactItem.id + "'  and conversationId = '" + conversationId + "' ";
    if (!ActivityUtil.isNull(noticeId))
      where = where + " and  recodeId = " + noticeId; 
    Map<String, String> map = new HashMap<>();
    map.put("readSatue", readStatus);
    EM_DBHelper.getEMDBHelper().update("PushblicNotic", map, where);
  }
  
  public ArrayList<Map<String, String>> queryUnreadPublicNotice(String conversationId, String readStatus) {
    // Returns the user's notices in the conversation whose readSatue is still null, latest
    // sendTime first.
    String sql = "select * from PushblicNotic where userId = '" + Constants.contactItem.id + "'  and conversationId = '" + conversationId + "'  and readSatue is null order by sendTime desc ";
    ArrayList<Map<String, String>> data = EM_DBHelper.getEMDBHelper().queryBySql(sql);
    return data;
  }
  
  /**
   * Applies the new avatar URL to both HrmResource and RecentBrowse rows with this ID. The
   * returned flag reflects only the HrmResource update.
   */
  public boolean updataFaceImgByID(String id, String url) {
    Map<String, String> columns = new HashMap<>();
    columns.put("HeaderURL", url);
    String where = " where ID ='" + id + "' ";
    boolean updataURL = EM_DBHelper.getEMDBHelper().update("HrmResource", columns, where);
    EM_DBHelper.getEMDBHelper().update("RecentBrowse", columns, where);
    return updataURL;
  }
}
