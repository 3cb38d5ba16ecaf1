/*
 * Runs in the background to poll the server every three minutes for pushed messages and to turn
 * them into status-bar notifications. updataLOG starts a thread that sleeps, fetches through
 * getMessage, parses the reply into NotifyMessage objects and posts them to mHandler. The handler
 * rebroadcasts each message as an in-app "notice" broadcast and starts the next poll, so only one
 * poll is ever pending. mNoticeReceiver turns those broadcasts into chat or workflow
 * notifications. Tapping a chat notification while logged in sends a "chat" broadcast, which loads
 * WeChatActivity into FrameActivity's right area. On a start while not logged in, with workflow
 * view enabled, it also syncs HR data and builds the organisation tree into OrganizationActivity's
 * static fields.
 */
package com.calvivik.view.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;

import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.FrameActivity;
import com.calvivik.view.LoginActivity;
import com.calvivik.pad.OrganizationActivity;
import com.calvivik.pad.R;
import com.calvivik.pad.WeChatActivity;
import com.calvivik.view.bean.Node;
import com.calvivik.view.bean.NotifyMessage;
import com.calvivik.view.http.EMobileHttpClientData;
import com.calvivik.view.sqlite.SQLTransaction;
import com.calvivik.view.util.Constants;
import com.calvivik.view.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotifyingService extends Service {


	protected static final String TAG = "NotifyingService";

	/**
	 * Set from the "flag" extra of the latest start that is not a flow start; it decides where
	 * chat notification taps go and whether the HR sync runs.
	 */
	private boolean isLogign = false;
	/**
	 * Bumped on each posted notification, so each one gets its own notification id and each chat
	 * one gets its own PendingIntent request code.
	 */
	private int noticeID = 0;
	/**
	 * Volatile because poll threads read it while onDestroy writes it on the main thread.
	 */
	private volatile boolean stopped = false;
	
	private PackageInfo packInfo = null;
	/**
	 * Filled by addPeople with person ID to person node, then handed to OrganizationActivity.
	 */
	private Map<String , Node> selecteMap;

	/**
	 * Falls back to Build.SERIAL when the telephony device id is null; getMessage sends the result
	 * as the udid parameter.
	 */
	protected String getDeviceId_2() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String deviceid = tm.getDeviceId();
		if (null == deviceid) {
			deviceid = Build.SERIAL;
		}
		return deviceid;
	}

	/**
	 * msgType is 1 (chat) when the message has a fromID and 0 (workflow) otherwise; the package is
	 * set so the broadcast stays inside this app.
	 */
	public static void sendBroadCast(Context context, NotifyMessage notice) {
		Intent intent = new Intent("com.calvivik.pad.notice");
		intent.putExtra("fromID", notice.getFromID());
		intent.putExtra("alert", notice.getAlert());
		intent.putExtra("fromName", notice.getFromName());
		intent.putExtra("toID", notice.getToID());
		if(notice.getFromID()!=null){ //聊天
			intent.putExtra("msgType", 1);
		}else{ //流程
			intent.putExtra("msgType", 0);
		}
		intent.setPackage(context.getPackageName());
		context.sendBroadcast(intent);
	}

	/**
	 * Created on the service's main thread, so results from the poll threads are handled there.
	 * Overriding dispatchMessage means every message posted here restarts the poll cycle.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			if (stopped) {
				return;
			}

			// 1000 marks a poll result; msg.obj is null when the fetch failed or its "msg" array
			// could not be read, and then nothing is broadcast.
			if (msg.what == 1000) {
				ArrayList<NotifyMessage> gpushSyncMsg = (ArrayList<NotifyMessage>) msg.obj;
				if (gpushSyncMsg != null) {
					for (int i = 0; i < gpushSyncMsg.size(); i++) {
						sendBroadCast(NotifyingService.this, gpushSyncMsg.get(i));
					}
				}
			}
			updataLOG();
			super.dispatchMessage(msg);
		}
	};

	private void updataLOG() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try{
					// 180000 ms is three minutes between polls; an interrupt just ends the wait
					// early.
					Thread.sleep(180000);
				}catch(Exception e) {
				}
				// Checked after the sleep so a service destroyed during the wait neither fetches
				// nor posts again.
				if (stopped) {
					return;
				}
				Message msg = new Message();
				msg.what = 1000;
				JSONObject object = getMessage();
				if (object != null) {
					try {
						JSONArray msgObj = object.getJSONArray("msg");
						ArrayList<NotifyMessage> nms = new ArrayList<NotifyMessage>();
						for (int i = 0; i < msgObj.length(); i++) {
							NotifyMessage nm = new NotifyMessage();
							try {
								JSONObject jsobj = msgObj.getJSONObject(i);
								// Each item needs vibrate, sound, alert, badge and para; if any of
								// these is missing, only that item is dropped.
								nm.setVibrate(jsobj.getString("vibrate"));
								nm.setSound(jsobj.getString("sound"));
								nm.setAlert(jsobj.getString("alert"));
								nm.setBadge(jsobj.getInt("badge"));
								JSONObject paras = jsobj.getJSONObject("para");
								// fromID is read first, so when it is missing none of the three
								// sender fields is set; a missing toID keeps fromID and fromName.
								try{
									nm.setFromID(paras.getString("fromID"));
									nm.setFromName(paras.getString("fromName"));
									nm.setToID(paras.getString("toID"));
								}catch (Exception e) {
								}
								nms.add(nm);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						// 回调了我的handle消息中
						msg.obj = nms;
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Posted even when the fetch failed, so the handler still schedules the next poll.
				mHandler.sendMessage(msg);
			}
		}).start();
	}


	private JSONObject getMessage() {

		JSONObject result = null;
		HttpURLConnection conn = null;

		try {
			
			// An empty or bad "serverAddress" preference throws here; the catch logs it and the
			// method returns null.
			URL url  = new URL(EMobileApplication.mPref
					.getString("serverAddress", ""));
			conn = (HttpURLConnection) url.openConnection();
			conn.addRequestProperty("Accept-Charset", "utf-8;q=0.7,*;q=0.7");
			conn.addRequestProperty("Accept-Language", new StringBuilder(
					Locale.getDefault().getLanguage()).append("-")
					.append(Locale.getDefault().getCountry()).append(",zh;q=0.5")
					.toString());
			// packInfo is read here, and a failed lookup in onCreate leaves it null; the exception
			// that follows is caught and yields null.
			conn.addRequestProperty("User-Agent","E-Mobile/"+this.packInfo.versionName+" (Linux;U;Android 2.2.1;zh-CN;Nexus One Build.FRG83) AppleWebKit/553.1(KHTML,like Gecko) Version/4.0 Mobile Safari/533.1");
			conn.setRequestMethod("POST");
			conn.setConnectTimeout(10000);
			// Connecting may take up to 10 s, but each read gives up after 2 s.
			conn.setReadTimeout(2000);
			conn.setDoOutput(true);
			StringBuffer params = new StringBuffer();
			// The body is "method=pullmsg&udid=<device id>" in the platform default charset, with
			// no URL encoding.
			params.append("method").append("=").append("pullmsg").append("&")
					.append("udid").append("=").append(getDeviceId_2());
			byte[] bytes = params.toString().getBytes();
			conn.getOutputStream().write(bytes);
			InputStream inStream = conn.getInputStream();
			result = StringUtil.String2Json(new String(readInputStream(inStream), "utf-8"));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}

		return result;
	}

	/**
	 * Copies the stream in 1024-byte chunks until read returns -1, then closes both streams.
	 */
	public byte[] readInputStream(InputStream inStream) throws Exception {
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = -1;
		while ((len = inStream.read(buffer)) != -1) {
			outStream.write(buffer, 0, len);
		}
		byte[] data = outStream.toByteArray();
		outStream.close();
		inStream.close();
		return data;

	}

	@Override
	public void onCreate() {
		super.onCreate();

		getDeviceId_2();
		// 消息广播
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.calvivik.pad.notice");
		filter.addAction("com.calvivik.pad.chat");
		// 两个动作都只由本应用发出（通知广播与通知栏的 PendingIntent），不接收其他应用的广播
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mNoticeReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mNoticeReceiver, filter);
		}
		// The first poll starts before packInfo is assigned; it only reads packInfo after its
		// 180-second sleep.
		updataLOG();
		
		try {
			this.packInfo = this.getPackageManager().getPackageInfo(
					this.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// A null intent returns START_STICKY without changing isLogign or starting the sync.
		if (intent == null)
			return START_STICKY;
		
		// Taps on workflow notifications restart the service with flow=true; such starts change
		// nothing.
		boolean flow = intent.getBooleanExtra("flow", false);// 查看流程
		if (flow) {
			return super.onStartCommand(intent, flags, startId);
		}
		
		// Tests isLogign before this intent's "flag" is read, so the value from the previous start
		// decides whether to sync.
		if(!isLogign && "1".equals(Constants.config.workflowview)) {//没有在线,同步一次，用于流程中选择人身份
			new Thread(new Runnable(){
				@Override
				public void run() {
					try {
						// 开始同步人资源信息
						EMobileHttpClientData.hrSyncData(NotifyingService.this);
						//注意此处必须加载
						if (OrganizationActivity.node == null){
							// The tree is built only while OrganizationActivity.node is null, so
							// later starts reuse the first tree.
							SQLTransaction.getInstance().resetPeopleUnseletect();
							// A fresh map is needed before hrTreeData, because addPeople writes
							// into it while the tree is built.
							selecteMap = new HashMap<String, Node>();
							OrganizationActivity.node = hrTreeData();
							OrganizationActivity.selecteMap = selecteMap;
						}
					}catch(Exception e) {
						
					}
				}
			}).start();
		}
		
		isLogign = intent.getBooleanExtra("flag", false);

		return super.onStartCommand(intent, flags, startId);
	}

	
	/**
	 * The first row of the top-company query becomes the root; an empty result throws, which the
	 * sync thread's catch absorbs, leaving node null.
	 */
	private Node hrTreeData() {
		Node topNode;
		// 顶级公司信息
		ArrayList<Map<String, String>> topCompanyList = SQLTransaction.getInstance().queryORGNTopName();

		// 添加顶级节点的值
		topNode = new Node(topCompanyList.get(0).get("Name"),
				topCompanyList.get(0).get("ID"));
		topNode.setIcon(R.drawable.house);
		topNode.setCheckBox(false);
		// "0" is used as the parent ID for top-level subcompanies, not the root's own ID.
		addSubCompany(topNode, "0"); // 递归添加子节点的公司
		return topNode;
	}
	
	/**
	 * @Title： addSubCompany @Description: 递归查找子节点
	 * @param supSubCompany
	 * @param supSubCompanyID
	 */
	private void addSubCompany(final Node supSubCompany, final String supSubCompanyID) {
		//查找节点ID父类为 supSubCompanyID 的全部子节点
		ArrayList<Map<String, String>> childSubCompanyList = SQLTransaction.getInstance().queryORGNSubCompany(supSubCompanyID);
		Node childSubCompany;
		//如果有子节点
		for (int i = 0; i < childSubCompanyList.size(); i++) {
			childSubCompany = new Node(childSubCompanyList.get(i).get("Name"),childSubCompanyList.get(i).get("ID"));
			childSubCompany.setCheckBox(false);
			childSubCompany.setIcon(R.drawable.house);
			childSubCompany.setParent(supSubCompany);

			// 递归添加子公司,查询子节点的子节点并加入到对应的子节点中
			addSubCompany(childSubCompany, childSubCompanyList.get(i).get("ID"));
			// 添加子公司下面的部门
			addDepartment(childSubCompany, childSubCompanyList.get(i).get("ID"), "0");
			
			// Each child joins its parent only after its own subcompanies, departments and people
			// are attached, building the tree depth-first.
			supSubCompany.add(childSubCompany);
		}
	}

	/**
	 * @Title： addDepartment @Description: 为每个公司添加部门信息
	 * @param supSubCompany
	 * @param supSubCompanyID
	 * @param supDepartmentID
	 */
	private void addDepartment(final Node supSubCompany,final String supSubCompanyID, final String supDepartmentID) {
		// Departments are matched by company and parent department; "0" selects the company's
		// top-level departments.
		ArrayList<Map<String, String>> departList = SQLTransaction.getInstance().queryORGNDepartment(supSubCompanyID, supDepartmentID);
		Node departNode;
		// 查询一家公司中有多少部门
		for (int i = 0; i < departList.size(); i++) {
			departNode = new Node(departList.get(i).get("Name"),departList.get(i).get("ID"));
			departNode.setCheckBox(false);
			departNode.setIcon(R.drawable.house);
			departNode.setParent(supSubCompany);
			//添加部门的子部门
			addDepartment(departNode, supSubCompanyID, departList.get(i).get("ID"));
			//添加部门人员
			addPeople(departNode, departList.get(i).get("SubCompanyID"));
			supSubCompany.add(departNode);
		}

	}

	/**
	 * @Title： addPeople @Description: 添加部门人员
	 * @param departNode
	 * @param subCompanyID
	 */
	private void addPeople(final Node departNode, final String subCompanyID) {
		Node peopleNode;
		// People are looked up by the department row's SubCompanyID and the department node's ID.
		ArrayList<Map<String, String>> peopleList = SQLTransaction.getInstance().queryORGNPeople(subCompanyID,departNode.getValue(), null);

		for (int i = 0; i < peopleList.size(); i++) {
			peopleNode = new Node(peopleList.get(i).get("Name"), peopleList.get(i).get("ID"));
			peopleNode.setIcon(R.drawable.widget_dface_loading);
			peopleNode.setParent(departNode);
			peopleNode.setChecked(false);
			peopleNode.setHeadUrl(peopleList.get(i).get("HeaderURL"));
			// A repeated person ID replaces the earlier map entry, but both nodes stay in the
			// tree.
			selecteMap.put(peopleNode.getValue(), peopleNode);
			departNode.add(peopleNode);
		}

	}

	BroadcastReceiver mNoticeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing msgType counts as 0 (workflow); values other than 0 and 1 post nothing.
			if ("com.calvivik.pad.notice".equals(intent.getAction())) {
				int msgType = intent.getIntExtra("msgType", 0); // 1:聊天(需要区分谁和谁，方便记录聊天记录)
				if (msgType == 1) {
					String alert = intent.getStringExtra("alert");
					String fromName = intent.getStringExtra("fromName");
					String formId = intent.getStringExtra("fromID");
					showWeiXinNotification1(alert, fromName, formId,WeChatActivity.class);
				} else if (msgType == 0) {
					showFlowNotification1(intent.getStringExtra("alert"));
				}
			}else if("com.calvivik.pad.chat".equals(intent.getAction())) {
				// Reuses the incoming broadcast intent, which carries title, detailid and moduleid
				// from showWeiXinNotification1, to start WeChatActivity inside FrameActivity; it
				// needs FrameActivity.frameActivity and rightArea to be set.
				intent.setClass(context, WeChatActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// The URL serves as the LocalActivityManager id, so each detailid gets its own
				// embedded activity.
				String strUrl = new StringBuilder(String.valueOf(Constants.serverAdd)).append("?method=getuser&userid=").append(intent.getStringExtra("detailid")).toString();
				View view = FrameActivity.frameActivity.getLocalActivityManager().startActivity(strUrl, intent).getDecorView();
				FrameActivity.rightArea.removeAllViews();
				FrameActivity.rightArea.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
			}
		}
	};

	protected void showWeiXinNotification(String message, String fromName, String fromID) {
		CharSequence tickerText = message; // 在状态栏的提示(slide)
		CharSequence contentTitle = "来自" + fromName + "消息)";
		CharSequence contentText = message;
		Notification notification = new Notification(R.drawable.icon, tickerText,System.currentTimeMillis());

		// 定义Notification的message
		Intent intent = new Intent(this, LoginActivity.class);
		intent.putExtra("title", fromName);
		intent.putExtra("detailid", fromID);
		intent.putExtra("moduleid", "12");
		intent.putExtra("scope", "");
		intent.putExtra("image", "");
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
		notification.defaults |= Notification.DEFAULT_SOUND; // 声音默认
		notification.defaults |= Notification.DEFAULT_VIBRATE; // 震动默认
		notification.defaults |= Notification.DEFAULT_LIGHTS; // 呼吸灯默认
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.flags |= Notification.FLAG_NO_CLEAR;
		notification.setLatestEventInfo(this, contentTitle, contentText, contentIntent);
	}

	protected void showFlowNotification1(String message) {
		NotificationManager m_NotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification();

		notification.icon = R.drawable.icon;
		notification.tickerText = "";
		// DEFAULT_ALL turns on the default sound, vibration and lights.
		notification.defaults = Notification.DEFAULT_ALL;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		notification.audioStreamType = Notification.STREAM_DEFAULT;

		// Request code 0 with no flags, so all workflow notifications share one PendingIntent that
		// restarts this service with flow=true.
		Intent m_Intent = new Intent(this, NotifyingService.class);
		m_Intent.putExtra("flow", true);
		PendingIntent contentIntent = PendingIntent.getService(this, 0, m_Intent, 0);
		notification.setLatestEventInfo(this, "新消息",message, contentIntent);
		// Post-increment: the first notification gets id 0 and the next 1, so earlier ones are not
		// replaced.
		m_NotificationManager.notify(noticeID++, notification);
	}

	protected void showWeiXinNotification1(String message, String fromName, String fromID,Class<?> mActivity) {
		NotificationManager m_NotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification();
		notification.icon = R.drawable.icon;
		// The ticker always reports one message, whatever has piled up.
		notification.tickerText = fromName + "来了" + 1 + "条消息";
		notification.defaults = Notification.DEFAULT_ALL;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		notification.audioStreamType = Notification.STREAM_DEFAULT;
		
		Intent notifyIntent;
		// When logged in, a tap sends the "chat" broadcast handled by mNoticeReceiver; otherwise
		// it opens LoginActivity.
		if(isLogign) {
			notifyIntent = new Intent();
			notifyIntent.putExtra("title", fromName);
			notifyIntent.putExtra("detailid", fromID);
			notifyIntent.putExtra("moduleid", "12");
			notifyIntent.setAction("com.calvivik.pad.chat");
		}else {
			notifyIntent = new Intent(this, LoginActivity.class);
		}
		// Using noticeID as the request code keeps each chat notification's PendingIntent, and its
		// extras, separate from the others.
		PendingIntent mPendingIntent = isLogign ? PendingIntent.getBroadcast(this, noticeID, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT)
				: PendingIntent.getActivity(this, noticeID, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(this, "新消息",message, mPendingIntent);
		m_NotificationManager.notify(noticeID++, notification);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		// stopped is set first so sleeping poll threads and the handler stop the cycle; queued
		// poll results are then dropped and the receiver from onCreate is unregistered.
		stopped = true;
		mHandler.removeCallbacksAndMessages(null);
		unregisterReceiver(mNoticeReceiver);
		super.onDestroy();
	}
}
