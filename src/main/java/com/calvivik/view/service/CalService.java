/*
 * Keeps a local schedule table in step with the server: when started with a non-empty "scope"
 * extra, it fetches the schedule entries from one year back to one year ahead and rewrites the
 * SCHEDULEDATA table with them. onStartCommand stores the extras in fields. updateCalDatabse works
 * out the window through CalUtil. updateSchduleDate then runs the HTTP request and the database
 * writes on a new thread, so the caller returns at once. The delete and all the inserts share one
 * transaction, so a failure part way through keeps the old rows.
 */
package com.calvivik.view.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.calvivik.view.http.EMobileHttpClient;
import com.calvivik.view.sqlite.EM_DBHelper;
import com.calvivik.view.util.CalUtil;
import com.calvivik.view.util.Constants;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/***
 * 日历后台任务，主要是进行日历数据的更新。
 * 
 *
 */
public class CalService extends Service {
	
	/**
	 * Holds the "scope" extra from the latest start; it is sent to the server as the scope
	 * parameter of the list request.
	 */
	private String scope;
	private String touser;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if(intent != null){
			try{
				scope = intent.getStringExtra("scope");
				touser = intent.getStringExtra("touser");
				// A missing or empty scope means no sync for this start.
				if(scope != null && !"".equals(scope)){
					this.updateCalDatabse();
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void updateCalDatabse(){
		
		// Each bound is computed from a fresh Calendar for now, so the window is about two years
		// wide around the current time.
		updateSchduleDate(scope,CalUtil.getPreYearTime(Calendar.getInstance()),CalUtil.getNextYearTime(Calendar.getInstance()));
	}
	
	/**
	 * 更新日程数据
	 * @param scope 详细ID 或地址
	 * @param fromdate 起始时间
	 * @param enddate 结束时间
	 * 
	 * */
	
	private void updateSchduleDate(final String scope,final String fromdate,final String enddate) {
		 new Thread(new Runnable() {
			@Override
			public void run() {
				 try{
				if (scope != null && !"".equals(scope)) {
					List<String> ids = null;
					// ids collects each fetched record id only when CalUtil reports a local
					// calendar; otherwise it stays null and the add below is skipped.
					if(CalUtil.hasLocalCal(getBaseContext())){
						ids = new ArrayList<String>(1);
					}
					
					// Only spaces are encoded, turned into %20, in scope, the dates and the
					// session key; no other character is escaped.
					String url = new StringBuilder(String.valueOf(Constants.serverAdd)).append(
							"?method=getjson&module=4&scope=").append(scope)
							.append("&func=list&fromdate=").append(fromdate)
							.append("&enddate=").append(enddate).append(
									"&sessionkey=").append(Constants.sessionKey)
							.toString().replaceAll(" ", "%20");
					EMobileHttpClient emHttpClient = EMobileHttpClient.getInstance(getBaseContext());
					// A reply without a "data" array throws before the transaction starts; the
					// exception is caught below and the table is left as it was.
					JSONArray datas = emHttpClient.getAndGetJson(url).getJSONArray("data");
				    
						EM_DBHelper.getSQLDatabase().beginTransaction();
					try{
					// A null where clause deletes every row, so the table ends up holding only
					// this fetch's records.
					EM_DBHelper.getEMDBHelper().delete("SCHEDULEDATA",null);
					for (int i = 0; i < datas.length(); i++) {
						JSONObject obj = (JSONObject) datas.get(i);
						Map<String,String> map = new HashMap<String,String>();
						String id = getDataFromJson(obj, "id");
						if(ids != null){
							ids.add(id);
						}
						map.put("id", id);
						// Title and notes go through the escaping overload; every other field is
						// stored as read.
						map.put("title", getDataFromJson(obj, "title",true));
						map.put("startdate", getDataFromJson(obj, "startdate"));
						map.put("enddate", getDataFromJson(obj, "enddate"));
						map.put("createdate",
								getDataFromJson(obj, "createdate"));
						map.put("creatorid", getDataFromJson(obj, "creatorid"));
						map.put("creator", getDataFromJson(obj, "creator"));
						map.put("notes",getDataFromJson(obj, "notes",true));
						map.put("urgentlevel", getDataFromJson(obj,
								"urgentlevel"));
						map.put("touser", getDataFromJson(obj, "touser"));
						map.put("scheduletype", getDataFromJson(obj,
								"scheduletype"));
						map.put("alarmtype", getDataFromJson(obj, "alarmtype"));
						map.put("alarmstart", getDataFromJson(obj, "alarmstart"));
						map.put("alarmend", getDataFromJson(obj, "alarmend"));
						map.put("canFinish", getDataFromJson(obj, "canFinish"));
						map.put("canEdit", getDataFromJson(obj, "canEdit"));
						EM_DBHelper.getEMDBHelper().insert("SCHEDULEDATA",map);
						map.clear();
					}
					
					// This is reached only if every insert succeeded; otherwise endTransaction
					// rolls back the delete as well.
					EM_DBHelper.getSQLDatabase().setTransactionSuccessful();
					}finally{
					EM_DBHelper.getSQLDatabase().endTransaction();
					}
					
				}
				 }catch(Exception e){
					 e.printStackTrace();
				 }
			}
		}).start();
}
	
	/**
	 * 从Json对象中获取数据
	 * @param json
	 * @param field
	 * 
	 * */
	private String getDataFromJson(JSONObject json,String field,boolean escape){
		String result;
		try{
			result = getDataFromJson(json, field);
			if(escape){
				
				// "/" is doubled first so the slashes added by the later replacements are not
				// doubled again; for example "a_b's" becomes "a/_b''s".
				result = result.replace("/", "//").replace("'", "''").replace("[", "/[").replace("]", "/]")
						.replace("%", "/%").replace("&", "/&")
						.replace("_", "/_").replace("(", "/(").replace(")", "/)");
			}
		}catch(Exception e){
			e.printStackTrace();
			result = "";
		}
		return result;
	}
	
	private String getDataFromJson(JSONObject json,String field){
		String result;
		try{
			result= json.getString(field);
			// A JSON null read through getString comes back as the text "null", which is stored as
			// empty; a missing key also gives "".
			if("null".equals(result)){
				result = "";
			}
		}catch(Exception e){
			e.printStackTrace();
			result = "";
		}
		return result;
	}

}
