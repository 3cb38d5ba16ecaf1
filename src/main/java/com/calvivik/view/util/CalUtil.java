/*
 * Static helpers that move schedule data between three stores: a remote server reached over HTTP
 * with JSON replies, the local SQLite table SCHEDULEDATA reached through EM_DBHelper, and the
 * device calendar reached through ContentResolver. Server pulls fill SCHEDULEDATA. synchronToLocal
 * copies those rows into device events and stores each server id in the event's CUSTOM_APP_PACKAGE
 * column. synchronToEcology pushes device events to the server and writes the returned id into
 * that same column, so the column links the two sides. Dates travel as "yyyy-MM-dd HH:mm:ss" text
 * that getDateArr and getTimeArr split into int arrays, which the event writers turn back into
 * millis.
 */
package com.calvivik.view.util;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;

import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.R;
import com.calvivik.view.WorkCenterActivity;
import com.calvivik.view.bean.CalInfo;
import com.calvivik.view.bean.CalType;
import com.calvivik.view.bean.MenuItem;
import com.calvivik.view.calendarcard.CalManager;
import com.calvivik.view.http.EMobileHttpClient;
import com.calvivik.view.http.EMobileHttpClientData;
import com.calvivik.view.sqlite.EM_DBHelper;
import com.calvivik.view.sqlite.SQLTransaction;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member is static and the class keeps no fields. Its methods share the EM_DBHelper
 * singleton, plus the server address and session key read from Constants when they build request
 * URLs.
 */
@SuppressLint("InlinedApi")
public class CalUtil {
    //获取日期字符串 带年份、月份、日
    public static String getDataStr(Context context){
        // Formats the current instant in the default time zone.
        Date curDate = new Date();
        // The year, month and day resource strings go into the pattern unquoted, so
        // SimpleDateFormat reads them as pattern text between the yyyy, MM and dd fields.
        SimpleDateFormat formatter = new SimpleDateFormat ( "yyyy"+context.getString(R.string.year)+"MM"+context.getString(R.string.month)+"dd"+context.getString(R.string.day));
        return formatter.format(curDate);
    }
    //获取一个包含年月日的数组
    //格式年-月-日
    public static int[] getDateTimeArr(String d){
        // Returns {year, month, day} as written in the text, with month 1-based and not adjusted
        // for Calendar.
        int[] arr = new int[3];
        String newStr = d;
        // Only the text before the first space is kept, so a trailing time such as " 08:30:00" is
        // dropped. Text with no space is used whole.
        if(d.contains(" ")){
            newStr = d.substring(0,d.indexOf(" "));
        }else{
            newStr = d;
        }

        // A part with fewer than three dash fields or with non-digits throws inside the try and
        // yields {0,0,0}. A null argument already fails at d.contains above, outside the try, so
        // it throws instead.
        try{
            if(newStr!=null&&!"".equals(newStr)){
                arr[0] = Integer.parseInt(newStr.split("-")[0]);
                arr[1] = Integer.parseInt(newStr.split("-")[1]);
                arr[2] = Integer.parseInt(newStr.split("-")[2]);
            }else{
                arr[0] = 0;arr[1] = 0;arr[2] = 0;
            }
        }catch(Exception e){
            e.printStackTrace();
            arr[0] = 0;arr[1] = 0;arr[2] = 0;
        }
        return arr;
    }

    /**
     * Joins the values with "-" and adds no zero padding, so {5,3,7} becomes "5-3-7". A null or
     * empty array returns null.
     */
    public static String getDataStr(int[] data){
        if(data!=null&&data.length>0){
            StringBuffer sb = new StringBuffer();
            for(int i=0;i<data.length;i++){
                sb.append(data[i]);
                if(i<data.length-1){
                    sb.append("-");
                }
            }
            return sb.toString();
        }else{
            return null;
        }
    }
    //获取星期中文
    public static String getWeekStr(Context context){
        try{
            // The array is ordered Sunday first, to match Calendar's DAY_OF_WEEK numbering of 1
            // for Sunday through 7 for Saturday.
            String[] mWeek = {context.getString(R.string.sunday),context.getString(R.string.monday),context.getString(R.string.tuesday),
                    context.getString(R.string.wednesday),context.getString(R.string.thursday),context.getString(R.string.friday),
                    context.getString(R.string.saturday)};
            Calendar cal = Calendar.getInstance();
            // Subtracting 1 turns DAY_OF_WEEK into a 0-based index into mWeek, so Sunday maps to 0
            // and Saturday to 6. The guard below only clamps a value under 0.
            int w = cal.get(Calendar.DAY_OF_WEEK)-1;
            if(w<0){
                w = 0;
            }
            // Any failure, such as a missing string resource, is caught below and gives "".
            return mWeek[w];
        }catch (Exception e) {
            e.printStackTrace();
            return "";
        }

    }
    /**
     * Takes "date time" text and replaces the date part with a relative label when one applies,
     * keeping the time part after the first space. Text that cannot be split or labelled comes
     * back unchanged.
     */
    public static String transTimeStr(String time){
        try{
            // getDateArr returns zeros rather than throwing on bad text, so the length check
            // passes for any input. Malformed text only fails later, at the split of the time
            // part.
            int[] dateArr = CalUtil.getDateArr(time);
            if(dateArr.length >= 3) {
                Calendar cal = Calendar.getInstance();
                // Calendar months are 0-based, hence the -1. Calendar.getInstance keeps the
                // current clock time, so cal holds the parsed day at the present time of day.
                cal.set(dateArr[0], dateArr[1] - 1, dateArr[2]);

                // Needs a space in the text. Without one this index throws, and the catch returns
                // the original string.
                String endStr = time.split(" ")[1];
                if(isToday(cal)){
                    time = EMobileApplication.mApplication.getString(R.string.today) + " " + endStr;
                }else if(cal.compareTo(Calendar.getInstance()) <= 0){
                    // Steps cal back one day and tests that day against today. When the test
                    // fails, the add below restores the original day before the week check.
                    cal.add(Calendar.DAY_OF_YEAR, -1);

                    if(isToday(cal)) {
                        time = EMobileApplication.mApplication.getString(R.string.yesterday) + " " + endStr;
                    }else{
                        cal.add(Calendar.DAY_OF_YEAR, 1);

                        //本周开始(周日0点)之后的日期显示为星期
                        Calendar thisWeekCal = Calendar.getInstance();
                        // Moves to the Sunday of the current week at midnight. Which Sunday that
                        // is depends on the locale's first day of week, and milliseconds are not
                        // cleared.
                        thisWeekCal.set(Calendar.DAY_OF_WEEK,Calendar.SUNDAY);
                        thisWeekCal.set(Calendar.HOUR_OF_DAY,0);
                        thisWeekCal.set(Calendar.MINUTE,0);
                        thisWeekCal.set(Calendar.SECOND,0);
                        // Dates after that Sunday midnight get the full weekday name from
                        // getWeekString type 0. Older dates keep their date text.
                        if(cal.compareTo(thisWeekCal) > 0){
                            time = CalUtil.getWeekString(cal, 0)+" "+endStr;
                        }
                    }
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
            // time was reassigned only after the split succeeded, so this path returns the input,
            // or "" when the input was null.
            if(time == null) {
                time = "";
            }
        }

        return time;
    }
    /**
     * Maps DAY_OF_WEEK to a localized weekday name. Type 0 uses the plain resource names, type 1
     * uses the alternate set whose resource names end in 1, and any other type gives "".
     */
    public static String getWeekString(Calendar cal, int type) {
        String mDay = "";
        int week = cal.get(Calendar.DAY_OF_WEEK);
        if(type ==0) {
            switch (week) {
                case Calendar.SUNDAY:
                    mDay = EMobileApplication.mApplication.getString(R.string.sunday);
                    break;
                case Calendar.MONDAY:
                    mDay = EMobileApplication.mApplication.getString(R.string.monday);
                    break;
                case Calendar.TUESDAY:
                    mDay = EMobileApplication.mApplication.getString(R.string.tuesday);
                    break;
                case Calendar.WEDNESDAY:
                    mDay = EMobileApplication.mApplication.getString(R.string.wednesday);
                    break;
                case Calendar.THURSDAY:
                    mDay = EMobileApplication.mApplication.getString(R.string.thursday);
                    break;
                case Calendar.FRIDAY:
                    mDay = EMobileApplication.mApplication.getString(R.string.friday);
                    break;
                case Calendar.SATURDAY:
                    mDay = EMobileApplication.mApplication.getString(R.string.saturday);
                    break;
            }
        }else if(type == 1){
            switch (week) {
                case Calendar.SUNDAY:
                    mDay = EMobileApplication.mApplication.getString(R.string.sunday1);
                    break;
                case Calendar.MONDAY:
                    mDay = EMobileApplication.mApplication.getString(R.string.monday1);
                    break;
                case Calendar.TUESDAY:
                    mDay = EMobileApplication.mApplication.getString(R.string.tuesday1);
                    break;
                case Calendar.WEDNESDAY:
                    mDay = EMobileApplication.mApplication.getString(R.string.wednesday1);
                    break;
                case Calendar.THURSDAY:
                    mDay = EMobileApplication.mApplication.getString(R.string.thursday1);
                    break;
                case Calendar.FRIDAY:
                    mDay = EMobileApplication.mApplication.getString(R.string.friday1);
                    break;
                case Calendar.SATURDAY:
                    mDay = EMobileApplication.mApplication.getString(R.string.saturday1);
                    break;
            }
        }
        return mDay;
    }
    //获取上个月的最后时间 即上个月最后一天的23:59:59
    public static String getEndMonthTime(){
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//设置日期格式
        Calendar cal = Calendar.getInstance();
        // Moving back a month clamps the day when needed; for example, the 31st moves to the 30th
        // of a 30-day month. The next line then jumps to that month's real last day.
        cal.add(Calendar.MONTH, -1);
        // getActualMaximum reads the month cal is now in, so a leap-year February gives 29.
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);

        return df.format(cal.getTime());
    }
    public static String getPreMonthTime(){
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//设置日期格式
        Calendar cal = Calendar.getInstance();
        // In January this sets month -1, which the lenient Calendar resolves to December of the
        // previous year. Setting day 1 before getTime means a day such as 31 never overflows,
        // because Calendar recomputes its fields only when read.
        cal.set(Calendar.MONTH, cal.get(Calendar.MONTH)-1);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);

        return df.format(cal.getTime());
    }
    public static String getPreWeekBeginTime(){
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//设置日期格式
        Calendar cal = Calendar.getInstance();
        // The value is discarded. The call only forces Calendar to compute its fields before
        // DAY_OF_WEEK is set.
        cal.get(Calendar.DAY_OF_WEEK);
        // Value 1 is Calendar.SUNDAY, so cal moves to the Sunday of the current week as the locale
        // defines it. The line below then steps back seven days to the previous week's Sunday.
        cal.set(Calendar.DAY_OF_WEEK, 1);
        cal.add(Calendar.DAY_OF_MONTH, -7);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);

        return df.format(cal.getTime());
    }
    public static String getPreWeekEndTime(){
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//设置日期格式
        Calendar cal = Calendar.getInstance();
        // The discarded get forces field computation, as in getPreWeekBeginTime, so the
        // DAY_OF_WEEK set works from the current week.
        cal.get(Calendar.DAY_OF_WEEK);
        cal.set(Calendar.DAY_OF_WEEK, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        // One second before this week's Sunday midnight gives 23:59:59 on the day before, the last
        // second of the previous week. Milliseconds are not printed.
        cal.add(Calendar.SECOND, -1);

        return df.format(cal.getTime());
    }

    public static String getTodayBeginTime(){
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//设置日期格式
        Calendar cal = Calendar.getInstance();
        // The date stays today and the clock is zeroed down to seconds. Milliseconds are not part
        // of the output.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);

        return df.format(cal.getTime());
    }

    public static String getTodayEndTime(){
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//设置日期格式
        Calendar cal = Calendar.getInstance();
        // Gives the last whole second of today in the same text form that SCHEDULEDATA queries
        // compare against.
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);

        return df.format(cal.getTime());
    }

    public static void reloadCalData(final Context context){
        // Runs on a new thread because it performs a network request and database writes. The
        // caller gets no result or completion signal, and every exception is only printed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    Calendar weekCalendar = CalManager.getInstance().getCalWeek();
                    // The window runs from Jan 1 of the year before the week shown by CalManager
                    // to Dec 31 of the year after it. A week in year N requests (N-1)-01-01
                    // through (N+1)-12-31. The scope comes from the menu item whose component is
                    // "4", matching module=4.
                    String url = Constants.serverAdd+"?method=getjson&module=4&scope="+getSceduleScopeId(WorkCenterActivity.navItems)
                            +"&func=list&fromdate="+getPreYearTime(weekCalendar)+"&enddate="+getNextYearTime(weekCalendar)+"&sessionkey="+Constants.sessionKey;
                    // Only spaces are encoded. The dates from getPreYearTime and getNextYearTime
                    // have none, so this matters only for other values in the URL.
                    url = url.replaceAll(" ", "%20");
                    EMobileHttpClient client = EMobileHttpClient.getInstance(context);
                    JSONObject jsonObject = client.getAndGetJson(url);

                    JSONArray datas = jsonObject.getJSONArray("data");

                    // The table wipe and all inserts share one transaction. If anything throws
                    // before setTransactionSuccessful, endTransaction in the finally rolls back
                    // both, and the previous rows stay.
                    EM_DBHelper.getEMDBHelper().getSQLDatabase().beginTransactionNonExclusive();
                    try{
                    // A null condition is passed so the whole table is cleared. The server reply
                    // then replaces the local cache completely instead of being merged into it.
                    EM_DBHelper.getEMDBHelper().delete("SCHEDULEDATA",null);
                    for(int i=0;i<datas.length();i++){
                        JSONObject obj = (JSONObject) datas.get(i);
                        Map<String,String> map = new HashMap<String,String>();
                        String id = ActivityUtil.getDataFromJson(obj,"id");
                        String alarmstart = ActivityUtil.getDataFromJson(obj,"alarmstart");
                        map.put("id", id);
                        map.put("title", ActivityUtil.getDataFromJson(obj,"title",true));
                        map.put("startdate", ActivityUtil.getDataFromJson(obj,"startdate"));
                        String enddateValue = ActivityUtil.getDataFromJson(obj,"enddate");
                        // A record with no end date gets a far-future end. Overlap queries such as
                        // hasSchedual, which test enddate against a range start, still match it.
                        if(enddateValue == null || "".equals(enddateValue)) {
                            enddateValue = "2999-12-31 00:00:00";
                        }
                        map.put("enddate", enddateValue);
                        map.put("createdate", ActivityUtil.getDataFromJson(obj,"createdate"));
                        map.put("creatorid", ActivityUtil.getDataFromJson(obj,"creatorid"));
                        map.put("creator", ActivityUtil.getDataFromJson(obj,"creator"));
                        map.put("notes", ActivityUtil.getDataFromJson(obj,"notes",true));
                        map.put("urgentlevel", ActivityUtil.getDataFromJson(obj,"urgentlevel"));
                        map.put("touser", ActivityUtil.getDataFromJson(obj,"touser"));
                        map.put("scheduletype", ActivityUtil.getDataFromJson(obj,"scheduletype"));
                        map.put("alarmtype", ActivityUtil.getDataFromJson(obj,"alarmtype"));
                        map.put("alarmstart",alarmstart);
                        map.put("alarmend", ActivityUtil.getDataFromJson(obj,"alarmend"));
                        map.put("canFinish", ActivityUtil.getDataFromJson(obj,"canFinish"));
                        map.put("canEdit", ActivityUtil.getDataFromJson(obj,"canEdit"));
                        EM_DBHelper.getEMDBHelper().insert("SCHEDULEDATA",map);
                        map.clear();
                    }
                    EM_DBHelper.getEMDBHelper().getSQLDatabase().setTransactionSuccessful();
                    }finally{
                    EM_DBHelper.getEMDBHelper().getSQLDatabase().endTransaction();
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }).start();

    }

    /**
     * Today's date in the default time zone, with no time part.
     */
    public static String getCurrDateStr(){
        SimpleDateFormat dateformat=new SimpleDateFormat("yyyy-MM-dd");
        return dateformat.format(new Date());
    }

    public static String getNumberStr(int number){
        try{
            String result = "";
            // Pads to two digits for time and date text, so 7 gives "07" and 12 gives "12".
            if(number < 10){
                result = "0"+number;
            }else{
                result = number+"";
            }
            return result;
        }catch(Exception e){
            e.printStackTrace();
        }
        return "";
    }
    /**
     * 获取时间字符串
     * @param hourOfDay
     * @param minOfHour
     * @return
     */
    public static String getTimeText(int hourOfDay, int minOfHour){
        String resulut = "";
        // Builds "HH:mm" with zero padding, so (9, 5) gives "09:05" and (14, 30) gives "14:30".
        if(hourOfDay <10)
            resulut +="0"+hourOfDay;
        else
            resulut +=""+hourOfDay;
        resulut+=":";
        if(minOfHour <10)
            resulut +="0"+minOfHour;
        else
            resulut +=""+minOfHour;
        return resulut;
    }

    /**
     * 获取日程模块(component为4)的scope
     * @param lists 菜单项
     * @return scope，找不到时返回空字符串
     */
    public static String getSceduleScopeId(List<MenuItem> lists){
        try{
            // Returns the scope of the first menu item whose component is "4". A null list throws
            // in the loop, and the catch turns that into "".
            for(MenuItem item:lists){
                if("4".equals(item.component)){
                    return item.scope;
                }
            }
            return "";
        }catch(Exception e){
            e.printStackTrace();
        }
        return "";
    }

    public static String transformToLong(String timeStr){
        try{
            // Expects "yyyy-MM-dd HH:mm..." text. Bad text does not reach the catch, because both
            // parsers return zero arrays, so the result is then the millis of that lenient zero
            // date rather than "".
            int[] date = CalUtil.getDateArr(timeStr);
            int[] time = CalUtil.getTimeArr(timeStr);
            Calendar beginTime = Calendar.getInstance();
            beginTime.set(date[0], date[1] - 1 , date[2] , time[0] , time[1]);
            // Seconds are zeroed, but milliseconds keep the current clock's value from
            // getInstance.
            beginTime.set(Calendar.SECOND,0);

            return beginTime.getTimeInMillis()+"";
        }catch(Exception e){
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 获取本地日程安排数据
     * @param context 上下文对象
     * @return 列表
     */
    @SuppressLint("InlinedApi")
    public static List<Map<String,String>> getLocalCalData(Context context,List<String> idList,String touser){
        // Starts as an empty list and is swapped for null when any step throws. A null result
        // therefore means failure, while an empty list means no events.
        List<Map<String,String>> list = null;
        list = new ArrayList<Map<String,String>>(1);
        try{
            ContentResolver cr = context.getContentResolver();
            // No selection is given, so rows come from every calendar on the device, not just the
            // one getFirstCalAccounts picks.
            Cursor cur =
                    cr.query(
                            Events.CONTENT_URI,
                            new String[]{
                                    Events._ID, Events.TITLE,
                                    Events.DTSTART, Events.DTEND,
                                    Events.DESCRIPTION,
                                    Events.CUSTOM_APP_PACKAGE
                            }/*Columns*/,
                            null/*selection*/, null, null
                    );
            try{
            // The finally below closes the cursor even when a row fails to convert.
            while (cur.moveToNext()) {
                cur.getString(5);
                Map<String,String> map = new HashMap<String,String>(1);
                String id = cur.getString(0);

                String title = cur.getString(1);
                String startdate = cur.getString(2);
                String enddate = cur.getString(3);

                map.put("calId", id);
                map.put("title", title);
                // DTSTART and DTEND hold epoch millis as text. An event with a null DTEND, which
                // recurring events can have, makes Long.parseLong throw, and the whole call then
                // returns null.
                map.put("startdate", (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(new Date(Long.parseLong(startdate))));
                map.put("enddate", (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(new Date(Long.parseLong(enddate))));
                map.put("notes",cur.getString(4));
                // Reminder minutes come from a separate Reminders query per event, and "" is used
                // when the event has none.
                map.put("alarmstart",getAlartStart(context, cur.getLong(0)));
                // The device has no values for these server-side fields, so fixed ones are used:
                // urgency 1, alarm type 4, and both permissions set to 1.
                map.put("urgentlevel", "1");
                map.put("alarmtype", "4");
                map.put("canFinish", "1");
                map.put("canEdit", "1");
                map.put("touser", touser);
                list.add(map);
            }
            }finally{
                cur.close();
            }
        }catch(Exception e){
            e.printStackTrace();
            list = null;
        }
        return list;
    }

    @SuppressLint("NewApi")
    public static List<CalInfo> loadAllLocalScheduleDate(Context context){
        List<CalInfo> calInfos = new ArrayList<CalInfo>(1);
        // Returns an empty list, not null, when the device has no usable calendar.
        if(hasLocalCal(context)) {
            Calendar cal = Calendar.getInstance();
            // The window runs from one year before now to one year after now. After the -1 the +2
            // lands one year ahead of today, at the same time of day.
            cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) - 1);
            String start = cal.getTimeInMillis() + "";
            cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) + 2);
            String end = cal.getTimeInMillis() + "";

            ContentResolver cr = context.getContentResolver();
            Cursor cur =
                    cr.query(
                            Events.CONTENT_URI,
                            new String[]{
                                    Events._ID, Events.TITLE, Events.DESCRIPTION,
                                    Events.DTSTART, Events.DTEND,Events.CUSTOM_APP_PACKAGE
                            }/*Columns*/,
                            "calendar_id=? and dtstart<=? and dtend>=? "/*selection*/,
                            new String[]{getFirstCalAccounts(context) + "", end, start},
                            null
                    );
            while (cur.moveToNext()) {
                CalInfo calInfo = new CalInfo();
                calInfo.setCalId(cur.getLong(0) + "");
                // Each column is read in its own try, so one bad value leaves that field at its
                // default or "" instead of dropping the whole event.
                try {
                    calInfo.setTitle(cur.getString(1));
                } catch (Exception e) {
                    calInfo.setTitle("");
                    e.printStackTrace();
                }
                try {
                    calInfo.setDescription(cur.getString(2));
                } catch (Exception e) {
                    calInfo.setDescription("");
                    e.printStackTrace();
                }
                try {
                    calInfo.setDtstart(Long.parseLong(cur.getString(3)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                //start year/month/day
                CalUtil.mkStart(calInfo);

                try {
                    calInfo.setDtend(Long.parseLong(cur.getString(4)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                //end_year/month/day
                CalUtil.mkEnd(calInfo);
                try{
                    // Holds the server schedule id for events already linked to it, and is null or
                    // empty for events created only on the device.
                    calInfo.setCustomAppPackage(cur.getString(5));
                }catch(Exception e){
                }

                calInfos.add(calInfo);
            }
            cur.close();
        }
        return calInfos;
    }

    /**
     * Finds the device event linked to a server schedule id by scanning the ±1-year window from
     * loadAllLocalScheduleDate. Returns the event _id, or null when the id is empty or no linked
     * event is found.
     */
    public static String schedualInCalEventId(String schedualId,Context context){
        if(!ActivityUtil.isNull(schedualId)){
            List<CalInfo> localList =  CalUtil.loadAllLocalScheduleDate(context);
            for(CalInfo local:localList){
                String customAppPackage = local.getCustomAppPackage();
                if(schedualId.equals(customAppPackage)){
                    return local.getCalId();
                }
            }
        }
        return null;
    }

    /**
     * Pushes each device event in the ±1-year window to the server. A linked event is sent as an
     * edit carrying the attributes cached in SCHEDULEDATA. An unlinked one is sent as a create,
     * and the returned id is written back to both the event and SCHEDULEDATA, so the next run
     * sends it as an edit.
     */
    public static void synchronToEcology(Context context ,String scopeid){
        String detailid = "";
        // The first schedule type in the local database is the default type for events that have
        // no cached row.
        CalType firstType = EM_DBHelper.getEMDBHelper().queryFirstType();
        String scheduletype = "0";
        if(firstType != null){
            scheduletype = firstType.getId();
        }
        if(Constants.contactItem.id != null) {
            String id = Constants.contactItem.id;
        }
        List<CalInfo> localList =  CalUtil.loadAllLocalScheduleDate(context);
        if(localList != null) {
            for (CalInfo info : localList) {
                String urgentlevel = "1";
                // Resets scheduletype for each event, because the edit branch below overwrites it
                // with the cached row's value.
                if(firstType != null){
                    scheduletype = firstType.getId();
                }
                String alarmtype = "1";
                String alarstart = "0";
                String alarmend = "0";
                // New events go to the current contact's id, or to "" when none is set.
                String selects_user = Constants.contactItem.id == null ? "" : Constants.contactItem.id;
                String operation = "";
                //已经同步
                if (!ActivityUtil.isNull(info.getCustomAppPackage())) {
                    operation = "edit";
                    detailid = info.getCustomAppPackage();
                    //获取本地数据
                    String where = "id=" + DatabaseUtils.sqlEscapeString(detailid);
                    List<CalInfo> temp = EM_DBHelper.getEMDBHelper().queryCal("SCHEDULEDATA", null, where, null, null);
                    // With no cached row, the edit still goes out, using the defaults set above.
                    if (temp != null && !temp.isEmpty()) {
                        CalInfo tempInfo = temp.get(0);
                        urgentlevel = tempInfo.getUrgentlevel() == null ? "1" : tempInfo.getUrgentlevel();
                        scheduletype = tempInfo.getScheduletype();
                        alarmtype = tempInfo.getAlarmtype() == null ? "1" : tempInfo.getAlarmtype();
                        alarstart = tempInfo.getAlarmstart();
                        alarmend = tempInfo.getAlarmend();
                        selects_user = tempInfo.getTouser();
                    }
                } else {
                    operation = "create";
                    // An empty detailid tells the server this is a new record. It also clears the
                    // id left over from a previous edited event.
                    detailid = "";
                }
                String url = Constants.serverAdd + "?method=postjson&module=4&scope=" + scopeid + "&operation=" + operation + "&sessionkey=" + Constants.sessionKey;
                // Epoch millis go back into the server's "yyyy-MM-dd HH:mm:ss" form in the default
                // time zone.
                String startTime = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(new Date(info.getDtstart()));
                String enddTime = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(new Date(info.getDtend()));
                JSONObject json = EMobileHttpClientData.doCal(url,
                        detailid, info.getTitle(), info.getDescription(), startTime, enddTime, urgentlevel, selects_user, scheduletype, alarmtype, alarstart, alarmend);

                //添加并且处理为同步
                if ("create".equals(operation)) {
                    String result_detailid = ActivityUtil.getDataFromJson(json, "detailid");
                    if (!ActivityUtil.isNull(result_detailid)) {
                        ContentResolver cr = context.getContentResolver();
                        ContentValues values = new ContentValues();
                        // Storing the new server id on the device event is what links the two.
                        // synchronToLocal and the next synchronToEcology match on this column.
                        values.put("customAppPackage", result_detailid);
                        cr.update(
                                CalendarContract.Events.CONTENT_URI, values,
                                "_id=?",
                                new String[]{info.getCalId()});
                    }
                    try {
                        String data = ActivityUtil.getDataFromJson(json, "data");
                        if (data != null && !"".equals(data) && !ActivityUtil.isNull(data)) {
                            EM_DBHelper.getEMDBHelper().getSQLDatabase().beginTransactionNonExclusive();

                            // The server's copy of the new record is cached under the returned
                            // detailid, so a later edit can read its urgency, type and alarm
                            // fields.
                            Map<String, String> map = CalUtil.getCalToMap(new JSONObject(data));
                            map.put("id", ActivityUtil.getDataFromJson(json, "detailid"));
                            EM_DBHelper.getEMDBHelper().insert("SCHEDULEDATA", map);
                            EM_DBHelper.getEMDBHelper().getSQLDatabase().setTransactionSuccessful();
                            EM_DBHelper.getEMDBHelper().getSQLDatabase().endTransaction();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            localList.clear();
        }

    }
    /**
     * Copies the server record fields that SCHEDULEDATA keeps, except id, which the caller adds.
     * Unlike the list loaders, it applies no default end date.
     */
    private static Map<String,String> getCalToMap(JSONObject json){
        Map<String,String> map = new HashMap<String,String>(1);
        map.put("title", ActivityUtil.getDataFromJson(json,"title",true));
        map.put("startdate",ActivityUtil.getDataFromJson(json,"startdate"));
        map.put("enddate", ActivityUtil.getDataFromJson(json, "enddate"));
        map.put("createdate", ActivityUtil.getDataFromJson(json, "createdate"));
        map.put("creatorid", ActivityUtil.getDataFromJson(json, "creatorid"));
        map.put("creator",ActivityUtil.getDataFromJson(json, "creator"));
        map.put("notes", ActivityUtil.getDataFromJson(json, "notes",true));
        map.put("urgentlevel", ActivityUtil.getDataFromJson(json, "urgentlevel"));
        map.put("touser", ActivityUtil.getDataFromJson(json, "touser"));
        map.put("scheduletype", ActivityUtil.getDataFromJson(json, "scheduletype"));
        map.put("alarmtype", ActivityUtil.getDataFromJson(json, "alarmtype"));
        map.put("alarmstart", ActivityUtil.getDataFromJson(json, "alarmstart"));
        map.put("alarmend", ActivityUtil.getDataFromJson(json, "alarmend"));
        map.put("canFinish", ActivityUtil.getDataFromJson(json, "canFinish"));
        map.put("canEdit", ActivityUtil.getDataFromJson(json, "canEdit"));
        return map;
    }

    public static void synchronToLocal(Context context){
        //进行同步操作
        List<CalInfo> localList =  CalUtil.loadAllLocalScheduleDate(context);
        // Only rows that carry a server id are copied to the device.
        List<CalInfo> calList = EM_DBHelper.getEMDBHelper().queryCal("SCHEDULEDATA",null,"id is not null and id <> \"\"",null,null);

        boolean shouldAdd = true;

        for(CalInfo cal : calList){
            String s = cal.getId() == null?"":cal.getId();
            // The date and time arrays are worked out once per row and passed to either the update
            // or the insert path.
            int[] eventBeginDate = CalUtil.getDateArr(cal.getStartdate());
            int[] eventBeginTime = CalUtil.getTimeArr(cal.getStartdate());
            int[] eventEndDate = CalUtil.getDateArr(cal.getEnddate());
            int[] eventEndTime = CalUtil.getTimeArr(cal.getEnddate());
            for(CalInfo local:localList){
                String customAppPackage = local.getCustomAppPackage();
                // A device event whose link column matches the row id gets updated in place
                // instead of being added a second time.
                if(customAppPackage != null && !"".equals(customAppPackage) && customAppPackage.equals(s)){
                    CalUtil.updateLocalCal(context, local.getCalId(), cal.getTitle(),
                            cal.getNotes(), eventBeginDate, eventBeginTime, eventEndDate,
                            eventEndTime, ActivityUtil.stringToInt(cal.getAlarmstart()));
                    shouldAdd = false;
                    break;
                }
            }
            if(shouldAdd){
                // No linked event was found, so a new one is inserted with the server id as its
                // link, which later runs then match.
                CalUtil.addEvent(context, cal.getTitle(),
                        cal.getNotes(), eventBeginDate, eventBeginTime, eventEndDate,
                        eventEndTime, ActivityUtil.stringToInt(cal.getAlarmstart()),cal.getId());
            }
            // Reset for the next row, because a match above left the flag false.
            shouldAdd = true;
        }

    }


    /**
     * 更新日历事件
     * @return
     */
    public static boolean updateLocalCal(Context context,String calIdStr,String eventName,String eventDescription,int[] eventBeginDate,int[] eventBeginTime,int[] eventEndDate,int[] eventEndTime,int reminderMinutus){
        // Reports true when there is no usable device calendar, so callers see the skip as
        // success.
        if(!hasLocalCal(context)){
            return true;
        }
        try{
            ContentResolver cr = context.getContentResolver();
            Calendar beginTime = Calendar.getInstance();
            // Month is 1-based in the arrays and 0-based in Calendar. Seconds and milliseconds
            // carry over from the current clock.
            beginTime.set(eventBeginDate[0], eventBeginDate[1] - 1, eventBeginDate[2], eventBeginTime[0],
                    eventBeginTime[1]);
            long startMillis = beginTime.getTimeInMillis();
            Calendar endTime = Calendar.getInstance();
            endTime.set(eventEndDate[0], eventEndDate[1] - 1, eventEndDate[2], eventEndTime[0],
                    eventEndTime[1]);
            long endMillis = endTime.getTimeInMillis();
            ContentValues values = new ContentValues();
            values.put(Events.DTSTART, startMillis);// 起始时间
            values.put(Events.DTEND, endMillis);// 终止时间
            values.put(Events.TITLE, eventName);// 标题
            values.put(Events.DESCRIPTION, eventDescription);// 描述
            // The event is also moved to the first calendar and given fixed Asia/Shanghai time
            // zones, which updateEvent does not do.
            values.put(Events.CALENDAR_ID, getFirstCalAccounts(context));   //日历Id
            values.put(Events.EVENT_TIMEZONE,"Asia/Shanghai");
            values.put(Events.EVENT_END_TIMEZONE,"Asia/Shanghai");

            cr.update(Events.CONTENT_URI,values,"_id=?",new String[] { calIdStr });

            ContentResolver reminderResolver = context.getContentResolver();
            ContentValues contentValues = new ContentValues();
            contentValues.put(Reminders.MINUTES,reminderMinutus);
            // Updates every reminder row of the event, so an event with several reminders gets the
            // same minutes on each.
            reminderResolver.update(Reminders.CONTENT_URI, contentValues,
                    Reminders.EVENT_ID+"=?" , new String[]{calIdStr});
            //更新数据库中的记录
            Map<String,String> map = new HashMap<String,String>();
            // The cached row keyed by calId is brought into line with the device event, storing
            // the times in the table's text form.
            map.put("title", ActivityUtil.transferredString(eventName));
            map.put("startdate",(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(new Date(startMillis)));
            map.put("enddate",(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(new Date(endMillis)));
            map.put("notes",ActivityUtil.transferredString(eventDescription));
            map.put("alarmstart",reminderMinutus+"");
            String where = " where calId = "+calIdStr;
            EM_DBHelper.getEMDBHelper().update("SCHEDULEDATA", map, where);
        }catch(Exception e){
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * 更新事件
     * @param context
     * @param eventid
     * @param eventName
     * @param eventDescription
     * @param eventBeginDate
     * @param eventBeginTime
     * @param eventEndDate
     * @param eventEndTime
     * @param reminderMinutus
     * @return
     */
    @SuppressLint("NewApi")
    public static boolean updateEvent(Context context,String eventid,String eventName,String eventDescription,int[] eventBeginDate,int[] eventBeginTime,
                                      int[] eventEndDate,int[] eventEndTime,int reminderMinutus){
        if(!hasLocalCal(context)){
            return true;
        }
        try{
            Calendar beginTime = Calendar.getInstance();
            beginTime.set(eventBeginDate[0], eventBeginDate[1] - 1, eventBeginDate[2], eventBeginTime[0],
                    eventBeginTime[1]);
            long startMillis = beginTime.getTimeInMillis();
            Calendar endTime = Calendar.getInstance();
            endTime.set(eventEndDate[0], eventEndDate[1] - 1, eventEndDate[2], eventEndTime[0],
                    eventEndTime[1]);
            long endMillis = endTime.getTimeInMillis();

            ContentResolver cr = context.getContentResolver();
            ContentValues values = new ContentValues();
            values.put(Events.DTSTART, startMillis);// 起始时间
            values.put(Events.DTEND, endMillis);// 终止时间
            values.put(Events.TITLE, eventName);// 标题
            values.put(Events.DESCRIPTION, eventDescription);// 描述
            // Returns false only when an exception is thrown. An update that matches no row still
            // returns true.
            cr.update(Events.CONTENT_URI,values,"_id=?",new String[] { eventid });

            ContentResolver reminderResolver = context.getContentResolver();
            ContentValues contentValues = new ContentValues();
            contentValues.put(Reminders.MINUTES,reminderMinutus);
            reminderResolver.update(Reminders.CONTENT_URI, contentValues,
                    Reminders.EVENT_ID+"=?" , new String[]{eventid});
        }catch(Exception e){
            e.printStackTrace();
            return false;
        }
        return true;
    }


    /**
     * 添加日历事件
     */
    @SuppressLint("NewApi")
    public static boolean addEvent(Context context,String eventName,String eventDescription,int[] eventBeginDate,int[] eventBeginTime,int[] eventEndDate,int[] eventEndTime,int reminderMinutus ,String CUSTOM_APP_PACKAGE) {
        if(!hasLocalCal(context)){
            return true;
        }
        try{
            // If no calendar id can be read this is 0, and the insert then uses calendar id 0.
            long calId = getFirstCalAccounts(context);
            Calendar beginTime = Calendar.getInstance();
            beginTime.set(eventBeginDate[0], eventBeginDate[1] - 1, eventBeginDate[2], eventBeginTime[0],
                    eventBeginTime[1]);
            long startMillis = beginTime.getTimeInMillis();
            Calendar endTime = Calendar.getInstance();
            endTime.set(eventEndDate[0], eventEndDate[1] - 1, eventEndDate[2], eventEndTime[0],
                    eventEndTime[1]);
            long endMillis = endTime.getTimeInMillis();
            ContentResolver cr = context.getContentResolver();
            ContentValues values = new ContentValues();
            values.put(Events.DTSTART, startMillis);// 起始时间
            values.put(Events.DTEND, endMillis);// 终止时间
            values.put(Events.TITLE, eventName);// 标题
            values.put(Events.DESCRIPTION, eventDescription);// 描述
            values.put(Events.CALENDAR_ID, calId);   //日历Id
            // The calendar provider requires EVENT_TIMEZONE on insert. Without it the insert
            // fails.
            values.put(Events.EVENT_TIMEZONE,"Asia/Shanghai");
            values.put(Events.EVENT_END_TIMEZONE,"Asia/Shanghai");
            if(CUSTOM_APP_PACKAGE != null && !"".equals(CUSTOM_APP_PACKAGE)) {
                values.put(Events.CUSTOM_APP_PACKAGE, CUSTOM_APP_PACKAGE);
            }
            // A null Uri here makes getLastPathSegment throw, and the method returns false.
            Uri uri = cr.insert(Events.CONTENT_URI, values);

            // get the event ID that is the last element in the Uri
            Long myEventsId = Long.parseLong(uri.getLastPathSegment());

            ContentResolver reminderResolver = context.getContentResolver();
            ContentValues reminderValues = new ContentValues();
            reminderValues.put(Reminders.MINUTES, reminderMinutus);
            reminderValues.put(Reminders.EVENT_ID, myEventsId);
            reminderValues.put(Reminders.METHOD, Reminders.METHOD_ALERT);

            // If this insert fails, the event added above stays in place while the method returns
            // false.
            reminderResolver.insert(Reminders.CONTENT_URI, reminderValues);
        }catch(Exception e){
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Returns the _id of the first row the Calendars query returns, in provider order since no
     * sort is given. It returns 0 when there are no calendars or the query fails, and only column
     * 0 is read.
     */
    private static long getFirstCalAccounts(Context context) {
        long calID = 0;
        try{
            String[] EVENT_PROJECTION = new String[] {
                    CalendarContract.Calendars._ID,
                    CalendarContract.Calendars.ACCOUNT_NAME,
                    CalendarContract.Calendars.CALENDAR_DISPLAY_NAME};
            ContentResolver cr = context.getContentResolver();
            Uri uri = CalendarContract.Calendars.CONTENT_URI;

            // 获取最先添加的日历账户 的_id
            Cursor cur = cr.query(uri, EVENT_PROJECTION, null, null, null);
            if (cur.moveToFirst()) {
                calID= cur.getLong(0);
            }
            cur.close();
        }catch(Exception e){
            e.printStackTrace();
            calID = 0;
        }
        return calID;
    }

    /**
     * The reverse lookup of the CUSTOM_APP_PACKAGE link: it gives the device event _id for a
     * server schedule id, or "" when there is none.
     */
    public static String getEventIdFromSchedualId(Context context,String id){
        Cursor cursor = null;
        try {
            ContentResolver cr = context.getContentResolver();
            cursor = cr.query(CalendarContract.Events.CONTENT_URI, new String[]{CalendarContract.Events._ID},
                    CalendarContract.Events.CUSTOM_APP_PACKAGE + "= ? ",new String[]{id},null);
            if (cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            if(cursor != null){
                cursor.close();
            }
        }
        return "";
    }

    /**
     * 删除数据库中的相关数据
     * @param where
     */
    public static void deleteCal(String where){
        EM_DBHelper.getEMDBHelper().delete("SCHEDULEDATA", where);
    }

    /**
     * 获取提醒时间
     * @param context 上下文对象
     * @param eventId 事件id
     * @return 提醒时间
     */
    @SuppressLint("InlinedApi")
    public static String getAlartStart(Context context,long eventId){
        try{
            ContentResolver cr = context.getContentResolver();
            Cursor cur =
                    cr.query(
                            Reminders.CONTENT_URI,
                            new String[]{Reminders.MINUTES},
                            Reminders.EVENT_ID + "=" + eventId,
                            null, null
                    );
            try{
            if (cur.moveToFirst()) {
                return cur.getString(0);
            }
            }finally{
                cur.close();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 判断设备中是否有日历账号
     * @return SDK版本高于15且有日历账号时返回true，否则返回false
     */
    public static boolean hasLocalCal(Context context){
        Cursor cursor = null;
        try {
            // Devices at API 15 or lower are treated as having no calendar, whatever accounts they
            // hold.
            if(Integer.valueOf(Build.VERSION.SDK) <= 15){
                return false;
            }
            ContentResolver resolver = context.getContentResolver();
            cursor = resolver.query(Calendars.CONTENT_URI, new String[] { "_id" }, null, null, null);
            // Any calendar row counts. Event writers then use the first one through
            // getFirstCalAccounts.
            if(cursor.getCount() > 0){
                return true;
            }else{
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            if(cursor != null){
                cursor.close();
            }
        }
        return false;
    }

    /**
     * True only when an event with that _id exists. A failed query counts as not existing.
     */
    public static boolean isExistCal(Context context,String eventId){
        Cursor cur = null;
        try {
            ContentResolver cr = context.getContentResolver();
            cur =
                    cr.query(
                            Events.CONTENT_URI,
                            new String[]{Events._ID},
                            Events._ID + "=?",
                            new String[]{eventId}, null
                    );
            if(cur.getCount() > 0){
                return true;
            }else{
                return false;
            }
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            if(cur != null){
                cur.close();
            }
        }
        return false;
    }

    /**
     * 通过日历发布日程安排 将提醒时间分钟转换为天、时、分
     * @param min 提醒分钟
     * @return 返回包含日、时、分的数组
     */
    public static int[] getYearMonthDayFromMin(String min){
        int[] arr = {0,0,0};
        try{
            int count = Integer.parseInt(min);
            int countMinInDay = 24*60;
            int day = count/countMinInDay;
            arr[0] = day;
            // Java's % keeps the sign of the dividend, so -90 gives {0,-1,-30}.
            int left_min = count%countMinInDay;
            int hour = left_min/60;
            arr[1] = hour;
            arr[2] = left_min%60;
        }catch(Exception e){
            e.printStackTrace();
            arr[0] = 0;arr[1] = 0;arr[2] = 0;
        }
        return arr;
    }

    /**
     * 删除日历事件、其提醒以及数据库中对应的记录
     * @param context
     * @param eventId
     * @return
     */
    public static boolean deleteEvent(Context context,String eventId){
        try{
            ContentResolver cr = context.getContentResolver();
            cr.delete(Events.CONTENT_URI, Events._ID + "= ?", new String[]{eventId+""});//删除该事件记录
            cr.delete(Reminders.CONTENT_URI, Reminders.EVENT_ID + "= ?", new String[]{eventId+""});//删除提醒
            deleteCal("calId="+eventId);
        }catch(Exception e){
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     *
     * @param scope 范围
     * @param fromdate 开始日期
     * @param enddate 结束日期
     * @param selectUser 所选人
     * @param isShare 是否分享
     * @return
     */
    public static boolean listRefreshMonthData(Context context,String scope,String fromdate,String enddate,String selectUser,String isShare){
        try{
            if(scope != null && !"".equals(scope)){
                // The two filters exclude each other. Any non-empty selectUser clears isShare, and
                // isShare "1" then clears selectUser.
                if(!"".equals(selectUser)){
                    isShare="";
                }
                if("1".equals(isShare)){
                    selectUser = "";
                }
                String url = Constants.serverAdd+"?method=getjson&module=4&scope="+scope
                        +"&func=list&fromdate="+fromdate+"&enddate="+enddate+"&sessionkey="
                        +Constants.sessionKey+"&selectUser="+selectUser+"&isShare="+isShare;
                url = url.replaceAll(" ", "%20");
                EMobileHttpClient client = EMobileHttpClient.getInstance(context);
                JSONObject jsonObject = client.getAndGetJson(url);
                JSONArray datas = jsonObject.getJSONArray("data");
                //刷新之前 首先将原来的数据删除
                String where = "startdate<=Datetime('"+enddate+"') and enddate>=Datetime('"+fromdate+"')";
                CalUtil.deleteCal(where);
                EM_DBHelper.getEMDBHelper().getSQLDatabase().beginTransactionNonExclusive();
                try{
                for(int i=0;i<datas.length();i++){
                    JSONObject obj = (JSONObject) datas.get(i);
                    String id = ActivityUtil.getDataFromJson(obj,"id");
                    SQLTransaction.getInstance();
                    // Skips ids already in the table. Inside the refreshed range the delete above
                    // has removed them, so this only guards rows outside it and duplicates in the
                    // reply.
                    if(!SQLTransaction.hasRecordInTable("SCHEDULEDATA","id",id)){
                        Map<String,String> map = new HashMap<String,String>();
                        String alarmstart = ActivityUtil.getDataFromJson(obj,"alarmstart");
                        map.put("id", ActivityUtil.getDataFromJson(obj,"id"));
                        map.put("title", ActivityUtil.getDataFromJson(obj,"title",true));
                        map.put("startdate", ActivityUtil.getDataFromJson(obj,"startdate"));
                        String enddateValue =  ActivityUtil.getDataFromJson(obj,"enddate");
                        if(enddateValue == null || "".equals(enddateValue)) {
                            enddateValue = "2999-12-31 00:00:00";
                        }
                        map.put("enddate", enddateValue);
                        map.put("createdate", ActivityUtil.getDataFromJson(obj,"createdate"));
                        map.put("creatorid", ActivityUtil.getDataFromJson(obj,"creatorid"));
                        map.put("creator", ActivityUtil.getDataFromJson(obj,"creator"));
                        map.put("notes", ActivityUtil.getDataFromJson(obj,"notes",true));
                        map.put("urgentlevel", ActivityUtil.getDataFromJson(obj,"urgentlevel"));
                        map.put("touser", ActivityUtil.getDataFromJson(obj,"touser"));
                        map.put("scheduletype", ActivityUtil.getDataFromJson(obj,"scheduletype"));
                        map.put("alarmtype", ActivityUtil.getDataFromJson(obj,"alarmtype"));
                        map.put("alarmstart",alarmstart);
                        map.put("alarmend", ActivityUtil.getDataFromJson(obj,"alarmend"));
                        map.put("canFinish", ActivityUtil.getDataFromJson(obj,"canFinish"));
                        map.put("canEdit", ActivityUtil.getDataFromJson(obj,"canEdit"));

                        EM_DBHelper.getEMDBHelper().insert("SCHEDULEDATA",map);
                        map.clear();
                    }
                }
                EM_DBHelper.getEMDBHelper().getSQLDatabase().setTransactionSuccessful();
                }finally{
                EM_DBHelper.getEMDBHelper().getSQLDatabase().endTransaction();
                }
            }
        }catch(Exception e){
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Merges a server date range into the cache without deleting anything first. Rows whose id is
     * already stored are left unchanged, so changed records are not refreshed here, unlike
     * listRefreshMonthData.
     */
    public static boolean updateSchduleDate(String scope,String fromdate,String enddate){
        try{
            if(scope != null && !"".equals(scope)){
                String url = Constants.serverAdd+"?method=getjson&module=4&scope="+scope
                        +"&func=list&fromdate="+fromdate+"&enddate="+enddate+"&sessionkey="+Constants.sessionKey;

                url = url.replaceAll(" ", "%20");
                // Uses the application-wide client rather than EMobileHttpClient.getInstance,
                // because no Context is passed in.
                EMobileHttpClient client = EMobileApplication.mClient;
                JSONObject jsonObject = client.getAndGetJson(url);

                JSONArray datas = jsonObject.getJSONArray("data");
                EM_DBHelper.getEMDBHelper().getSQLDatabase().beginTransactionNonExclusive();
                try{
                for(int i=0;i<datas.length();i++){
                    JSONObject obj = (JSONObject) datas.get(i);
                    String id = ActivityUtil.getDataFromJson(obj,"id");
                    SQLTransaction.getInstance();
                    if(!SQLTransaction.hasRecordInTable("SCHEDULEDATA","id",id)){
                        Map<String,String> map = new HashMap<String,String>();
                        String alarmstart = ActivityUtil.getDataFromJson(obj,"alarmstart");
                        map.put("id", ActivityUtil.getDataFromJson(obj,"id"));
                        map.put("title", ActivityUtil.getDataFromJson(obj,"title",true));
                        map.put("startdate", ActivityUtil.getDataFromJson(obj,"startdate"));
                        String enddateValue =  ActivityUtil.getDataFromJson(obj,"enddate");
                        if(enddateValue == null || "".equals(enddateValue)) {
                            enddateValue = "2999-12-31 00:00:00";
                        }
                        map.put("enddate", enddateValue);
                        map.put("createdate", ActivityUtil.getDataFromJson(obj,"createdate"));
                        map.put("creatorid", ActivityUtil.getDataFromJson(obj,"creatorid"));
                        map.put("creator", ActivityUtil.getDataFromJson(obj,"creator"));
                        map.put("notes", ActivityUtil.getDataFromJson(obj,"notes",true));
                        map.put("urgentlevel", ActivityUtil.getDataFromJson(obj,"urgentlevel"));
                        map.put("touser", ActivityUtil.getDataFromJson(obj,"touser"));
                        map.put("scheduletype", ActivityUtil.getDataFromJson(obj,"scheduletype"));
                        map.put("alarmtype", ActivityUtil.getDataFromJson(obj,"alarmtype"));
                        map.put("alarmstart",alarmstart);
                        map.put("alarmend", ActivityUtil.getDataFromJson(obj,"alarmend"));
                        map.put("canFinish", ActivityUtil.getDataFromJson(obj,"canFinish"));
                        map.put("canEdit", ActivityUtil.getDataFromJson(obj,"canEdit"));

                        EM_DBHelper.getEMDBHelper().insert("SCHEDULEDATA",map);
                        map.clear();
                    }
                }
                EM_DBHelper.getEMDBHelper().getSQLDatabase().setTransactionSuccessful();
                }finally{
                EM_DBHelper.getEMDBHelper().getSQLDatabase().endTransaction();
                }
            }
        }catch(Exception e){
            e.printStackTrace();
            return false;
        }
        return true;
    }


    public static String getPreYearTime(Calendar cal){
        // Works on a clone so the caller's calendar is not moved. The result is Jan 1 of the year
        // before, as zero-padded "yyyy-MM-dd".
        cal = (Calendar) cal.clone();
        cal.add(Calendar.YEAR, -1);
        cal.set(Calendar.MONTH,0);
        cal.set(Calendar.DAY_OF_MONTH, 1);

        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH)+1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        String monthStr = "";
        if(month< 10){
            monthStr = "0"+month;
        }else{
            monthStr = ""+month;
        }
        String dayStr = "";
        if(day< 10){
            dayStr = "0"+day;
        }else{
            dayStr = ""+day;
        }
        return year+"-"+monthStr+"-"+dayStr;
    }

    /**
     * 获取次年的最后一天
     * 先加两年并取当年1月1号，再减去一天
     * @param cal
     * @return
     */
    public static String getNextYearTime(Calendar cal){
        // Works on a clone. Jan 1 two years ahead minus one day is Dec 31 of the next year, so
        // year N gives (N+1)-12-31, whatever the day of the year cal is on.
        cal = (Calendar)cal.clone();
        cal.add(Calendar.YEAR, 2);
        cal.set(Calendar.MONTH, 0);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.add(Calendar.DAY_OF_MONTH, -1);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH)+1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        String monthStr = "";
        if(month< 10){
            monthStr = "0"+month;
        }else{
            monthStr = ""+month;
        }
        String dayStr = "";
        if(day< 10){
            dayStr = "0"+day;
        }else{
            dayStr = ""+day;
        }
        return year+"-"+monthStr+"-"+dayStr;
    }

    /**
     * Rebuilds "y-MM-dd HH:mm:00" from the arrays that getDateArr and getTimeArr return, padding
     * every part except the year and always writing 00 seconds. Arrays that are too short throw,
     * and the result is then "".
     */
    public static String getTimeStr(int[] data,int[] time){
        StringBuffer timeStr = new StringBuffer("");
        try{
            timeStr.append(data[0]+"-");
            if(data[1]<10){
                timeStr.append("0"+data[1]+"-");
            }else{
                timeStr.append(data[1]+"-");
            }
            if(data[2]< 10){
                timeStr.append("0"+data[2]+" ");
            }else{
                timeStr.append(data[2]+" ");
            }
            if(time[0]<10){
                timeStr.append("0"+time[0]+":");
            }else{
                timeStr.append(time[0]+":");
            }
            if(time[1]<10){
                timeStr.append("0"+time[1]+":");
            }else{
                timeStr.append(time[1]+":");
            }
            timeStr.append("00");
        }catch(Exception e){
            e.printStackTrace();
            return "";
        }
        return timeStr.toString();
    }

    /**
     * Reverses getYearMonthDayFromMin: (1, 1, 30) gives 1440 + 60 + 30 = 1530 minutes.
     */
    public static int getMinFromDate(int day,int hour,int min){
        return day*24*60+hour*60+min;
    }

    public static String getWeekFromYearMonthDay(int year,int month,int day){
        Calendar cal = Calendar.getInstance();
        // month is 1-based here and shifted for Calendar, which otherwise keeps the current time
        // of day.
        cal.set(year, month-1, day);
        return getWeekString(cal,0);
    }

    /**
     * Like getDateTimeArr, but null and empty input give {0,0,0} instead of throwing, and a
     * missing date field also falls back to zeros.
     */
    public static int[] getDateArr(String str){
        int[] arr = new int[3];
        try{
            if(str!=null&&!"".equals(str)){
                String dateStr = str.split(" ")[0];
                arr[0] = Integer.parseInt(dateStr.split("-")[0]);
                arr[1] = Integer.parseInt(dateStr.split("-")[1]);
                arr[2] = Integer.parseInt(dateStr.split("-")[2]);
            }else{
                arr[0] = 0;arr[1] = 0;arr[2] = 0;
            }
        }catch(Exception e){
            e.printStackTrace();
            arr[0] = 0;arr[1] = 0;arr[2] = 0;
        }
        return arr;
    }
    public static int[] getTimeArr(String str){
        int[] arr = new int[2];
        try{
            if(str!=null&&!"".equals(str)){
                // Needs a space before the time. Text that is only a date throws here and gives
                // {0,0}. Seconds after the second colon are ignored.
                String dateStr = str.split(" ")[1];
                arr[0] = Integer.parseInt(dateStr.split(":")[0]);
                arr[1] = Integer.parseInt(dateStr.split(":")[1]);
            }else{
                arr[0] = 0;arr[1] = 0;
            }
        }catch(Exception e){
            e.printStackTrace();
            arr[0] = 0;arr[1] = 0;
        }
        return arr;
    }

    private static void mkStart(CalInfo calInfo){
        try{
            // Only the date part of the formatted text is used, so the 12-hour hh field has no
            // effect. The fields follow the default time zone.
            String startdate = (new SimpleDateFormat("yyyy/MM/dd hh:mm")).format(new Date(calInfo.getDtstart()));
            String[] data = startdate.split(" ")[0].split("/");
            if(data.length == 3){
                calInfo.setStart_year(Integer.parseInt(data[0]));
                calInfo.setStart_month(Integer.parseInt(data[1]));
                calInfo.setStart_day(Integer.parseInt(data[2]));
            }
        }catch(Exception e){
            e.printStackTrace();
        }

    }

    private static void mkEnd(CalInfo calInfo){
        try{
            // Mirrors mkStart for the end instant. If dtend was never set, the fields come from
            // the CalInfo default.
            String enddate = (new SimpleDateFormat("yyyy/MM/dd hh:mm")).format(new Date(calInfo.getDtend()));
            String[] data = enddate.split(" ")[0].split("/");
            if(data.length == 3){
                calInfo.setEnd_year(Integer.parseInt(data[0]));
                calInfo.setEnd_month(Integer.parseInt(data[1]));
                calInfo.setEnd_day(Integer.parseInt(data[2]));
            }
        }catch(Exception e){
            e.printStackTrace();
        }

    }


    /**
     * True when any cached row overlaps the calendar's day, from 00:00:00 to 23:59:59. The
     * comparison is on text, so it holds only for rows stored in zero-padded "yyyy-MM-dd HH:mm:ss"
     * form.
     */
    public static boolean hasSchedual(Calendar cal){
        Cursor cursor = null;
        try{
            // Cloned so the caller's calendar keeps its time of day.
            cal = (Calendar) cal.clone();
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);

            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//设置日期格式
            String start_time = df.format(cal.getTime());
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);
            String end_time = df.format(cal.getTime());

            String sql = "select * from SCHEDULEDATA where startdate<=Datetime('"+end_time+"') and enddate>=Datetime('"+start_time+"')";
            cursor = EM_DBHelper.getEMDBHelper()
                    .getSQLDatabase()
                    .rawQuery(sql, null);
            // Any overlapping row, even one spanning many days, counts as a schedule on that day.
            // A failed query returns false.
            if(cursor.getCount() >= 1){
                return true;
            }
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            if(cursor != null){
                cursor.close();
            }
        }

        return false;
    }

    /**
     * Keeps the schedules whose start to end days include the given day, with month 1-based. Each
     * date is packed as year*10000 + month*100 + day, so month 3, day 5 gives a number ending in
     * 0305, and plain integer order then matches date order.
     */
    public static List<CalInfo> getDaySchedule(List<CalInfo> allShedules,int year,int month,int day){
        List<CalInfo> list = new ArrayList<CalInfo>(1);

        for(CalInfo calInfo:allShedules){
            // The year range test drops most non-matching entries before the packed comparison.
            if(year >= calInfo.getStart_year()&&year<= calInfo.getEnd_year()){
                if(year*10000+month*100+day >= calInfo.getStart_year()*10000+calInfo.getStart_month()*100+calInfo.getStart_day()
                        && year*10000+month*100+day <= calInfo.getEnd_year()*10000+calInfo.getEnd_month()*100+calInfo.getEnd_day()){
                    list.add(calInfo);
                }
            }
        }
        return list;
    }

    /**
     * 获取当前周的日程表
     * @param allShedules
     * @return
     */
    @SuppressLint("NewApi")
    public static List<CalInfo> loadWeekScheduleDate(Context context,List<CalInfo> allShedules ,Calendar cal){
        List<CalInfo> list = new ArrayList<CalInfo>(1);

        // Below API 14 the list is always empty.
        if(ActivityUtil.getAndroidSDKVersion()>=14){
            //遍历当前日历
            if(allShedules != null && !allShedules.isEmpty()){
                Calendar temp = (Calendar) cal.clone();
                // Walks seven days from cal onward and collects the schedules for each day. A
                // schedule spanning several of those days is added once per day it covers, so the
                // list can repeat entries.
                for(int i=0;i<7;i++){
                    if(i > 0){
                        temp.add(Calendar.DAY_OF_MONTH, 1);
                    }
                    int year = temp.get(Calendar.YEAR);
                    int month = temp.get(Calendar.MONTH)+1;
                    int day = temp.get(Calendar.DAY_OF_MONTH);
                    for(CalInfo calInfo:allShedules){
                        if(year >= calInfo.getStart_year()&&year<= calInfo.getEnd_year()){
                            if(year*10000+month*100+day >= calInfo.getStart_year()*10000+calInfo.getStart_month()*100+calInfo.getStart_day()
                                    && year*10000+month*100+day <= calInfo.getEnd_year()*10000+calInfo.getEnd_month()*100+calInfo.getEnd_day()){
                                list.add(calInfo);
                            }
                        }
                    }
                }
                // Clears only the local clone. The caller's calendar is not touched.
                temp.clear();
            }
        }

        return list;
    }


    /**
     * Compares year, month and day with the current date and ignores the time of day. The clear
     * calls reset only the local copy and do not change the result.
     */
    public static boolean isToday(Calendar cal){
        boolean result = false;
        Calendar curr_cal = (Calendar) Calendar.getInstance().clone();
        if(curr_cal.get(Calendar.YEAR) != cal.get(Calendar.YEAR)){
            curr_cal.clear();
        }else if(curr_cal.get(Calendar.MONTH) != cal.get(Calendar.MONTH)){
            curr_cal.clear();
        }else if(curr_cal.get(Calendar.DAY_OF_MONTH) != cal.get(Calendar.DAY_OF_MONTH)){
            curr_cal.clear();
        }else{
            result = true;
        }
        return result;
    }

    /**
     * Same weekday mapping as the resource-based overload, but it returns hard-coded one-character
     * names, for example "一" for Monday.
     */
    public static String getWeekString(Calendar cal) {
        String mDay = "";

        int week = cal.get(Calendar.DAY_OF_WEEK);
        switch (week) {
            case Calendar.SUNDAY:
                mDay = "日";
                break;
            case Calendar.MONDAY:
                mDay = "一";
                break;
            case Calendar.TUESDAY:
                mDay = "二";
                break;
            case Calendar.WEDNESDAY:
                mDay = "三";
                break;
            case Calendar.THURSDAY:
                mDay = "四";
                break;
            case Calendar.FRIDAY:
                mDay = "五";
                break;
            case Calendar.SATURDAY:
                mDay = "六";
                break;
        }
        return mDay;
    }


    /**
     * month is 1-based. Yesterday is taken from the current date, so month and year boundaries
     * follow Calendar arithmetic.
     */
    public static boolean isYesterday(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -1);

        int y = calendar.get(Calendar.YEAR);
        int m = calendar.get(Calendar.MONTH) + 1;
        int d = calendar.get(Calendar.DAY_OF_MONTH);

        if (y == year && m == month && d == day) {
            return true;
        } else {
            return false;
        }
    }
    /**
     * Converts to 1-based month form and defers to the int overload. The time of day is ignored.
     */
    public static boolean isYesterday(Calendar c) {
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH)+1;
        int date = c.get(Calendar.DAY_OF_MONTH);
        return isYesterday(year,month,date);
    }
    /**
     * The same test as isYesterday, two days back.
     */
    public static boolean isTheDayBeforeYesterday(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -2);

        int y = calendar.get(Calendar.YEAR);
        int m = calendar.get(Calendar.MONTH) + 1;
        int d = calendar.get(Calendar.DAY_OF_MONTH);

        if (y == year && m == month && d == day) {
            return true;
        } else {
            return false;
        }
    }
    /**
     * True when the calendar is at or after exactly four days before now, clock time included, not
     * at a day boundary.
     */
    public static boolean theDayBefore3DaysAgo(Calendar calendar) {
        Calendar calendar2 = Calendar.getInstance();
        calendar2.add(Calendar.DAY_OF_MONTH,-4);
        return calendar.compareTo(calendar2)>=0;
    }
    /**
     * Adds four days to a clone and compares it with now. That is the same test as
     * theDayBefore3DaysAgo, written from the other side.
     */
    public static boolean theDayAfter3DaysAgo(Calendar calendar) {
        calendar = (Calendar) calendar.clone();
        calendar.add(Calendar.DAY_OF_MONTH,4);
        Calendar calendar2 = Calendar.getInstance();
        return calendar.compareTo(calendar2)>=0;
    }
    /**
     * True when the calendar is at or after exactly eight days before now, clock time included.
     */
    public static boolean theDayBeforeWeekAgo(Calendar calendar) {
        Calendar calendar2 = Calendar.getInstance();
        calendar2.add(Calendar.DAY_OF_MONTH,-8);
        return calendar.compareTo(calendar2)>=0;
    }

    /**
     * Turns epoch millis text into "yyyy-MM-dd HH:mm:ss". It returns null when the text is not a
     * number.
     */
    public static String getformatData(String million){
        String s = null;
        try{
            Date date = new Date(Long.parseLong(million));
            SimpleDateFormat simpledateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            s = simpledateformat.format(date);
        }catch (Exception e){
            e.printStackTrace();
        }
        return s;
    }


    /**
     * Fetches one schedule record with func=getview. It returns null when id, scope or the session
     * key is empty, and also when the request throws.
     */
    public static JSONObject getSchedualDateWithId(String id,String scope){
        JSONObject jsonObject = null;
        if(ActivityUtil.isNull(id) || ActivityUtil.isNull(scope)){
            return jsonObject;
        }

        if(ActivityUtil.isNull(Constants.sessionKey)){
            return jsonObject;
        }
        // The server address comes from the stored "serverAddress" preference, not from
        // Constants.serverAdd as the other requests use.
        String urlString = EMobileApplication.mPref.getString("serverAddress", "")+"?method=getjson&module=4&scope="+scope
                +"&id="+id+"&func=getview&sessionkey="+Constants.sessionKey;
        EMobileHttpClient mClient = EMobileApplication.mClient;
        try {
            jsonObject = mClient.getAndGetJson(urlString);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

}
