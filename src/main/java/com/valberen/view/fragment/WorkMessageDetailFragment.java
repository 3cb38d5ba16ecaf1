/*
 * Shows a paged list of work messages for one conversation target and loads older pages as the
 * user scrolls to the top. Rows come from one of three sources, chosen by the creation bundle: the
 * local PushblicNotic table for category "6", the local FlowStatus table for flow lists, or RongIM
 * history messages for everything else. Every source is turned into string maps that
 * MessageDetailAdapter renders. loadData is the single loader; isLoading and pendingReload keep
 * loads one at a time, and lastMessageId is the paging cursor. The broadcast receiver and
 * getUntreatedFlowStateFromServer sync flow rows with the server's statuses and rebroadcast
 * changes so every open instance updates.
 */
package com.valberen.view.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.R;
import com.calvivik.pad.WorkCenterPadActivity;
import com.calvivik.view.WebViewActivity;
import com.calvivik.view.WorkCenterActivity;
import com.calvivik.view.adapter.MessageDetailAdapter;
import com.calvivik.view.base.BaseFragment;
import com.calvivik.view.bean.MenuItem;
import com.calvivik.view.http.EMobileHttpClient;
import com.calvivik.view.sqlite.EM_DBHelper;
import com.calvivik.view.sqlite.MessageDatabaseManager;
import com.calvivik.view.sqlite.SQLTransaction;
import com.calvivik.view.task.Callback;
import com.calvivik.view.task.EMobileTask;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.CalUtil;
import com.calvivik.view.util.Constants;
import com.calvivik.view.util.StringUtil;

import io.rong.imkit.RongContext;
import io.rong.imkit.RongIM;
import io.rong.imkit.model.Event;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.TextMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Hosted by WorkCenterPadActivity: item clicks cast the activity to it to open details in its
 * panes, so another host would fail at the cast.
 */
public class WorkMessageDetailFragment extends BaseFragment implements
		View.OnClickListener {

	private ListView listView;
	/**
	 * Rows shown by the adapter, oldest first; each page is prepended at index 0, so new pages of
	 * older rows go above the current ones.
	 */
	private ArrayList<Map<String, String>> datas = new ArrayList<Map<String, String>>();
	private MessageDetailAdapter adapter;
	private View headView;
	/**
	 * Cleared once a page returns fewer than loadCount items; after that, scrolling to the top no
	 * longer starts a load.
	 */
	private boolean hasNext = true;
	/**
	 * Page size, used as the SQL limit and as the RongIM history count.
	 */
	private int loadCount = 8;
	/**
	 * Paging cursor: the table branches ask for recodeId below it, and the RongIM branch passes it
	 * as the starting message id. Flow and category "6" lists start at Integer.MAX_VALUE so the
	 * first page matches every row.
	 */
	private int lastMessageId = -1;
	private String categoryId;
	private String headTitle;
	private String targetId;
	private boolean isFlow;
	private boolean isUntreated;
	/**
	 * Only the server status check is kept here, so onDestroy can cancel it; page loads are not
	 * tracked.
	 */
	private AsyncTask<?, ?, ?> task;
	/**
	 * True while a page load runs; set before the async call and cleared in both its success and
	 * error callbacks.
	 */
	private boolean isLoading;
	/**
	 * Set when a clearing reload is asked for during a running load, so that reload runs as soon
	 * as the current load ends instead of being dropped.
	 */
	private boolean pendingReload;
	/**
	 * Creation arguments held in a field rather than in fragment arguments; a fragment rebuilt
	 * through the no-argument constructor has none, and onCreateView then uses an empty bundle.
	 */
	private Bundle bundle;
	/**
	 * Marks the first load after creation or a refresh; it gates clearing unread status, the
	 * RongIM backfill of the flow table, and the first server status check.
	 */
	private boolean isFirstLoad = true;
	private View rl_no_data;

	public WorkMessageDetailFragment() {
		super();
	}

	/**
	 * Takes its arguments directly; the lint suppression is needed because fragments are expected
	 * to have only a no-argument constructor.
	 */
	@SuppressLint("ValidFragment")
	public WorkMessageDetailFragment(Bundle bundle) {
		super();
		this.bundle = bundle;
	}

	/**
	 * Creates the fragment with no bundle, so categoryId stays null and loadData returns at once,
	 * leaving the list empty.
	 */
	public static final BaseFragment newInstance() {
		BaseFragment fragment = new WorkMessageDetailFragment();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Returned unchanged when the host activity is gone, so nothing else is set up in that
		// case.
		View supreView = super.onCreateView(inflater, container,
				savedInstanceState);
		View view = null;
		// isDestroyed only exists from API 17, so the version check must run first and
		// short-circuit on older devices.
		if (activity != null && !activity.isFinishing()
				&& (Build.VERSION.SDK_INT < 17 || !activity.isDestroyed())) {
			// The receiver is registered here and unregistered in onDestroy; it listens for flow
			// refresh, flow status changes and delete operations reported from the web view.
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.calvivik.view.flowStatueChanged");
			filter.addAction("com.calvivik.pad.updatalistformWebView");
			filter.addAction("com.calvivik.view.flowRefresh");
			LocalBroadcastManager.getInstance(activity.getApplicationContext()).registerReceiver(receiver,
					filter);

			if (bundle == null) {
				bundle = new Bundle();
			}
			isFlow = bundle.getBoolean("isFlow");
			isUntreated = bundle.getBoolean("isUntreated");
			categoryId = bundle.getString("categoryId");
			headTitle = bundle.getString("headTitle");

			// These two lists page by a recodeId upper bound, so the cursor starts above every id;
			// the RongIM branch keeps the initial -1.
			if (isFlow || "6".equals(categoryId)) {
				lastMessageId = Integer.MAX_VALUE;
			}

			targetId = bundle.getString("targetId");
			view = inflater.inflate(R.layout.work_center_message_list_content, null);
			rl_no_data = view.findViewById(R.id.rl_no_data);

			listView = (ListView) view.findViewById(R.id.list_view);
			headView = (LinearLayout) inflater.inflate(
					R.layout.top_more_list_head, null);
			listView.addHeaderView(headView);
			adapter = new MessageDetailAdapter(activity, categoryId, datas);

			listView.setAdapter(adapter);

			// Category "6" restores the position passed in the bundle; the other lists select the
			// last row.
			if ("6".equals(categoryId)) {
				int position = bundle.getInt("position");//公告是reverse的
				listView.setSelection(position);
			} else {
				listView.setSelection(datas.size() - 1);
			}

			listView.setOnScrollListener(new AbsListView.OnScrollListener() {

				@Override
				public void onScrollStateChanged(AbsListView view,
												 int scrollState) {
					// Scroll events are ignored while a load runs or once no older page is left.
					if (!hasNext || isLoading) {
						return;
					}

					if (adapter != null && scrollState == SCROLL_STATE_IDLE) {
						adapter.notifyDataSetChanged();
					}

					if (isLoading) {
						return;
					}
					// Loads the next older page when the top row, which is the header, is visible
					// and the list is idle or flinging rather than being dragged.
					if (view.getFirstVisiblePosition() == 0
							&& scrollState != SCROLL_STATE_TOUCH_SCROLL) {// 下拉
						loadData(false);
					}
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
									 int visibleItemCount, int totalItemCount) {
				}
			});

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
										int position, long id) {
					// Position 0 is the header view, so list position p maps to datas index p - 1;
					// the header and any position past the data do nothing.
					if (datas != null && position > 0
							&& (position - 1) < datas.size()) {
						Map<String, String> item = datas.get(position - 1);

						String categoryId = item.get("categoryId");
						String detailId = item.get("detail");
						String moduleid = item.get("module");
						String scopeid = item.get("scope");
						String title = item.get("last_message");
						// Default detail URL for the server page; some categories below replace it
						// with their own.
						String url = Constants.serverAdd + "?sessionkey="
								+ Constants.sessionKey
								+ "&method=getpage&detailid=" + detailId
								+ "&module=" + moduleid + "&scope="
								+ scopeid;

						Intent intent = new Intent();
						intent.putExtra("moduleid", moduleid);
						intent.putExtra("scopeid", scopeid);
						intent.putExtra("detailid", detailId);
						intent.putExtra("title", title);
						intent.putExtra("isUnread", true);
						intent.putExtra("url", url);

						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						// Dispatches on the row's own categoryId; categories "1", "3" and "4" open
						// the detail URL in the right pane of the host activity.
						if ("1".equals(categoryId)) {// 流程
							Bundle bundle = new Bundle();
							bundle.putString("url", url);
							bundle.putString("title", title);
							bundle.putString("moduleid", moduleid);
							bundle.putString("scopeid", scopeid);
							bundle.putString("detailid", detailId);


							((WorkCenterPadActivity) activity).addFragment(moduleid, scopeid, title, url, (moduleid + "," + scopeid + "," + detailId), R.id.right, false, bundle);
						} else if ("3".equals(categoryId)) {
							// Removing "client.do" from the server address leaves its directory,
							// so a plugin path can be appended; a server address without that text
							// is used as it is.
							url = Constants.serverAdd.replace("client.do",
									"")
									+ "mobile/plugin/5/detail.jsp?module="
									+ moduleid + "&scope=" + scopeid
									+ "&id=" + detailId + "&title="
									+ URLEncoder.encode(title) + "&date=";

							Bundle bundle = new Bundle();
							bundle.putString("url", url);
							bundle.putString("title", title);
							bundle.putString("moduleid", moduleid);
							bundle.putString("scopeid", scopeid);
							bundle.putString("detailid", detailId);


							((WorkCenterPadActivity) activity).addFragment(moduleid, scopeid, title, url, (moduleid + "," + scopeid + "," + detailId), R.id.right, false, bundle);
						} else if ("4".equals(categoryId)) {// 邮件
							url = Constants.serverAdd.replace("client.do",
									"") + "mobile/plugin/email/EmailView.jsp?mailid=" + detailId;

							Bundle bundle = new Bundle();
							bundle.putString("url", url);
							bundle.putString("title", title);
							bundle.putString("moduleid", moduleid);
							bundle.putString("scopeid", scopeid);
							bundle.putString("detailid", detailId);

							((WorkCenterPadActivity) activity).addFragment(moduleid, scopeid, title, url, (moduleid + "," + scopeid + "," + detailId), R.id.right, false, bundle);
						} else if ("2".equals(categoryId)) {
							// Category "2" hands the intent to ActivityUtil.openAnSchudual with
							// the detail id instead of opening a pane.
							intent.setClass(activity, WebViewActivity.class);
							ActivityUtil.openAnSchudual(activity, detailId, intent);
						} else if ("10".equals(categoryId)) {//微社区
							// Category "10" rows carry a broadid, which becomes both the URL
							// parameter and the scope; this branch passes the fragment's own
							// bundle field.
							String broadid = item.get("broadid");
							url = Constants.serverAdd.replace("client.do", "") + "mobile/plugin/social/broadcastdetails.jsp?broadid=" + broadid;
							moduleid = "broad";
							scopeid = broadid;

							((WorkCenterPadActivity) activity).addFragment(moduleid, scopeid, title, url, (moduleid + "," + scopeid + "," + detailId), R.id.right, false, bundle);
						} else if ("7".equals(categoryId)) {//公告
							// Module "17" opens only when some navigation item has component "17";
							// without one, the click does nothing.
							if ("17".equals(item.get("module"))) {
								boolean find = false;

								for (MenuItem menuItem : WorkCenterActivity.navItems) {
									String component = menuItem.component;
									if ("17".equals(component)) {
										find = true;
										break;
									}
								}
								if (!find) {
									return;
								}

								Bundle bundle = new Bundle();
								bundle.putString("url", "");
								bundle.putString("title", title);
								bundle.putString("moduleid", moduleid + "_kaoqin");
								bundle.putString("scopeid", scopeid);
								bundle.putBoolean("isAllScreen", false);

								((WorkCenterPadActivity) activity).addFragment(moduleid, scopeid, title, url, (moduleid + "," + scopeid + "," + detailId), R.id.center, false, bundle);
							} else if ("-2".equals(moduleid)) {
								// For module "-2" the notice URL decides the target: a path
								// beginning with "/" is joined to the server root, an http or
								// https address first gets login parameters from the server, and
								// any other value opens in WebViewActivity.
								String url1 = item.get("notice_url");
								if (url1 != null) {
									if (url1.startsWith("/")) {
										url1 = Constants.serverAdd
												.replace("/client.do", "")
												+ url1;
										Bundle bundle = new Bundle();
										bundle.putString("url", url1);
										bundle.putString("title", title);
										bundle.putString("moduleid", moduleid);
										bundle.putString("scopeid", scopeid);
										bundle.putString("detailid", detailId);

										((WorkCenterPadActivity) activity).addFragment(moduleid, scopeid, title, url1, (moduleid + "," + scopeid + "," + detailId), R.id.right, true, bundle);
									} else if (url1.startsWith("http://") || url1.startsWith("https")) {
										// The URL and title are copied into final locals so the
										// anonymous callbacks can read them after this method
										// returns.
										final String allUrl = url1;
										final String itemTitle = title;

										// The server call runs off the UI thread; any failure
										// yields a null result, and the callback then opens the
										// original URL without extra parameters.
										EMobileTask.doAsync(getActivity(), null, null, new Callable<JSONObject>() {

											@Override
											public JSONObject call() {
												EMobileHttpClient client = EMobileApplication.mClient;

												String url = Constants.serverAdd
														.replace("/client.do", "")
														+ "/casToThridWeb.do";

												JSONObject object = null;
												try {
													object = client.postAndGetJson(url);
												} catch (Exception e) {
													e.printStackTrace();
												}
												return object;
											}
										}, new Callback<JSONObject>() {

											@Override
											public void onCallback(JSONObject pCallbackValue) {
												// Appends stamp, loginid and token with "&" if the
												// URL already has a query and with "?" if not. For
												// example, a URL ending "?a=1" gains
												// "&stamp=…&loginid=…&token=…".
												String newUrl = allUrl;
												if (pCallbackValue != null) {
													String loginId = ActivityUtil
															.getDataFromJson(pCallbackValue, "loginId");
													String stamp = ActivityUtil
															.getDataFromJson(pCallbackValue, "stamp");
													String token = ActivityUtil
															.getDataFromJson(pCallbackValue, "token");

													if (allUrl.contains("?")) {
														newUrl = allUrl + "&stamp=" + stamp + "&loginid=" + loginId + "&token=" + token;
													} else {
														newUrl = allUrl + "?stamp=" + stamp + "&loginid=" + loginId + "&token=" + token;
													}
												}
												Bundle itemBundle = new Bundle();
												itemBundle.putString("url", newUrl);
												itemBundle.putString("title", itemTitle);
												((WorkCenterPadActivity) activity).addFragment("", "", itemTitle, newUrl, "", R.id.right, false, itemBundle);
											}
										});

									} else {
										intent.putExtra("url", url1);
										intent.setClass(activity, WebViewActivity.class);
										startActivity(intent);
									}
								}
							} else {
								// Other category "7" rows treat notice_url as a path under the
								// server directory and open it in WebViewActivity.
								url = Constants.serverAdd.replace("client.do", "") + item.get("notice_url");
								intent.putExtra("url", url);
								intent.setClass(activity, WebViewActivity.class);
								startActivity(intent);
							}
						} else if ("8".equals(categoryId)) {//文档
							// Category "8" opens the document fragment in the right pane, keyed by
							// the detail id.
							Bundle bundle = new Bundle();
							bundle.putString("documentid", detailId);
							((WorkCenterPadActivity) getActivity()).addFragment("2", null, null, null, detailId, R.id.right, false, bundle);
						}
					}
				}

			});

			loadData(false);
		} else {
			view = supreView;
		}
		return view;
	}

	/**
	 * Loads one page on a background thread and prepends it in the callback; a true argument
	 * replaces the list instead, and callers set lastMessageId to Integer.MAX_VALUE first so the
	 * reload starts again from the newest rows.
	 */
	private void loadData(final boolean shouldClearDataBefore) {
		// A plain page request that comes during a load is dropped, and the next scroll repeats
		// it; a clearing reload is deferred through pendingReload.
		if (isLoading) {
			if (shouldClearDataBefore) {
				pendingReload = true;
			}
			return;
		}
		isLoading = true;
		// Without a category there is nothing to query, so the flag is reset here; otherwise no
		// later load could ever start.
		if (ActivityUtil.isNull(categoryId)) {
			isLoading = false;
			return;
		}
		// The header acts as a loading indicator while the page is fetched and is hidden again in
		// both callbacks.
		headView.setVisibility(View.VISIBLE);

		EMobileTask.doAsync(activity, null, null,
				new Callable<ArrayList<Map<String, String>>>() {
					public ArrayList<Map<String, String>> call() throws Exception {
						ArrayList<Map<String, String>> result = new ArrayList<Map<String, String>>();
						try {
							// Stays -1 in the table branches, so the end-of-data check below falls
							// back to the number of rows built.
							int fetchedCount = -1;
							// Marks the RongIM private conversation read once per fresh load, not
							// on every page.
							if (isFirstLoad) {
								RongIM.getInstance().getRongIMClient().clearMessagesUnreadStatus(Conversation.ConversationType.PRIVATE, targetId);
							}

							// Category "6" reads stored notices for the current user and target,
							// newest first, and resolves each sender id to a name.
							if ("6".equals(categoryId)) {
								String sql = "select * from PushblicNotic where userId = "
										+ sqlLiteral(Constants.contactItem.id)
										+ " and conversationId = "
										+ sqlLiteral(targetId) + " and recodeId < '" + lastMessageId + "'  order by sendTime desc  limit " + loadCount;

								ArrayList<Map<String, String>> list = EM_DBHelper
										.getEMDBHelper().queryBySql(sql);
								for (Map<String, String> item : list) {
									Map<String, String> map = new HashMap<String, String>(
											1);
									map.put("categoryId", categoryId);
									map.put("last_message", item.get("msgContent"));

									String userID = item.get("sendId");
									String userName = "";
									if (!ActivityUtil.isNull(userID)) {
										userName = SQLTransaction.getInstance().queryNameByID(userID);
									}

									map.put("from_name", userName);
									map.put("create_time",
											" "
													+ getResources().getString(
													R.string.published_in)
													+ "  "
													+ CalUtil.transTimeStr(item.get("sendTime")));
									// Each row moves the cursor, so after the loop it holds the
									// recodeId of the oldest row read; a value that is not a
									// number resets it to Integer.MAX_VALUE.
									lastMessageId = NumberUtils.toInt(
											item.get("recodeId"),
											Integer.MAX_VALUE);
									result.add(map);
								}
								// Rows were read newest first; reversing makes the page oldest
								// first, matching the list order and the prepend.
								Collections.reverse(result);
							} else if (isFlow) {
								String s = "select * from FlowStatus where target_id="
										+ sqlLiteral(targetId)
										+ " and recodeId < "
										+ lastMessageId
										+ " and extra1 ="
										+ sqlLiteral(Constants.contactItem.id)
										+ " order by recodeId desc limit "
										+ loadCount;
								String sql = "select * from FlowStatus where target_id="
										+ sqlLiteral(targetId) + " and recodeId < " + lastMessageId + " order by recodeId desc limit " + loadCount;
								if (isUntreated) {
									String s1 = "select * from FlowStatus where target_id="
											+ sqlLiteral(targetId)
											+ " and recodeId < "
											+ lastMessageId
											+ " and extra1 ="
											+ sqlLiteral(Constants.contactItem.id)
											+ " and FlowStatus is null order by recodeId desc limit "
											+ loadCount;
									sql =
											"select * from FlowStatus where target_id="
													+ sqlLiteral(targetId)
													+ " and recodeId < "
													+ lastMessageId
													+ " and FlowStatus is null order by recodeId desc limit "
													+ loadCount;
								}

								// The local name datas here hides the field of the same name, so
								// only the query result is used in this branch.
								ArrayList<Map<String, String>> datas = EM_DBHelper.getEMDBHelper().queryBySql(sql);
								// On the first load of a non-untreated flow list with no stored
								// rows, the table is filled from the last 100 RongIM messages,
								// each stored with FlowStatus "1", and then queried again.
								if (isFirstLoad && !isUntreated && datas.isEmpty()) {
									List<Message> list = RongIM.getInstance().getRongIMClient().getHistoryMessages(Conversation.ConversationType.PRIVATE, targetId, -1, 100);

									if (list != null && !list.isEmpty()) {
										// Walks the history from its last element to its first,
										// inserting one row per text message whose extra JSON has
										// a "para" object; a message that fails to parse is
										// skipped.
										for (int i = list.size() - 1; i >= 0; i--) {
											Message msessage = list.get(i);

											String extra = null;
											if (msessage.getContent() != null && msessage.getContent() instanceof TextMessage) {
												extra = ((TextMessage) msessage.getContent()).getExtra();
											}
											if (!ActivityUtil.isNull(extra)) {
												try {
													JSONObject jsonObject = new JSONObject(extra);
													JSONObject para = jsonObject.getJSONObject("para");
													final String detail = ActivityUtil.getDataFromJson(para, "detail");
													Map<String, String> fileds = new HashMap<String, String>(1);
													fileds.put("target_id", targetId);
													fileds.put("module", ActivityUtil.getDataFromJson(para, "module"));
													fileds.put("scope", ActivityUtil.getDataFromJson(para, "scope"));
													fileds.put("detail", detail);
													fileds.put("last_message", ActivityUtil.getDataFromJson(jsonObject, "alert"));
													fileds.put("from_name", ActivityUtil.getDataFromJson(para, "creater"));
													fileds.put("create_time", ActivityUtil.getDataFromJson(para, "receivetime"));
													fileds.put("FlowStatus", "1");
													fileds.put("extra1", Constants.contactItem.id);

													// Each insert runs in its own transaction.
													EM_DBHelper.getEMDBHelper().getSQLDatabase().beginTransactionNonExclusive();
													EM_DBHelper.getEMDBHelper().insert("FlowStatus", fileds);
													EM_DBHelper.getEMDBHelper().getSQLDatabase().setTransactionSuccessful();
													EM_DBHelper.getEMDBHelper().getSQLDatabase().endTransaction();
												} catch (Exception e) {
													e.printStackTrace();
												}
											}
										}
										datas = EM_DBHelper.getEMDBHelper().queryBySql(sql);
									}
								}

								// Rows come back in descending recodeId order; walking from the
								// end adds them in ascending order and reaches the smallest id
								// first.
								for (int j = datas.size() - 1; j >= 0; j--) {
									final Map<String, String> map = datas.get(j);
									// The first row handled has the smallest recodeId, so the next
									// page asks for ids below it. With ids 40, 39 and 38 returned,
									// the cursor becomes 38.
									if (j == datas.size() - 1) {
										lastMessageId = NumberUtils.toInt(map
												.get("recodeId"),
												Integer.MAX_VALUE);
									}
									// Stored times are reformatted for display, and each row is
									// tagged category "1" so clicks open it as a flow.
									map.put("create_time",
											CalUtil.transTimeStr(
													map.get("create_time")));
									map.put("categoryId", "1");
									result.add(map);
								}
							} else {
								// Asks RongIM for up to loadCount older messages from the cursor;
								// every message read moves the cursor to its own id.
								List<Message> list = RongIM
										.getInstance()
										.getRongIMClient()
										.getHistoryMessages(
												Conversation.ConversationType.PRIVATE,
												targetId, lastMessageId, loadCount);

								// fetchedCount counts the raw messages, so messages skipped by the
								// filters below do not end paging early.
								if (list != null) {
									fetchedCount = list.size();
									for (Message msessage : list) {
										MessageContent content = msessage.getContent();
										// For a target containing "SysNotice|", only messages
										// whose sender also contains it become rows; their sender
										// name is looked up from the extra JSON's senderid.
										if (targetId.contains("SysNotice|")) {
											if (msessage.getSenderUserId().contains("SysNotice|")) {

												String extra = ((TextMessage) content).getExtra();
												JSONObject json = new JSONObject(extra);
												String createId = ActivityUtil.getDataFromJson(json, "senderid");
												String createName = SQLTransaction.getInstance().queryNameByID(createId);

												Map<String, String> map = new HashMap<String, String>(1);
												map.put("module", null);
												map.put("scope", null);
												map.put("detail", null);
												map.put("last_message", ((TextMessage) content).getContent());
												map.put("notice_url", null);
												map.put("from_name", createName);
												map.put("categoryId", categoryId);
												map.put("create_time", CalUtil.transTimeStr(CalUtil.getformatData(msessage.getSentTime() + "")));

												result.add(map);
											}
										} else if (targetId.contains("|sysnotice")) {
											String extra = ((TextMessage) content).getExtra();
											JSONObject json = new JSONObject(extra);
											String createId = ActivityUtil.getDataFromJson(json, "senderid");
											String createName = SQLTransaction.getInstance().queryNameByID(createId);

											Map<String, String> map = new HashMap<String, String>(1);
											map.put("broadid", ActivityUtil.getDataFromJson(json, "broadid"));
											map.put("module", null);
											map.put("scope", null);
											map.put("detail", null);
											map.put("last_message", ActivityUtil.getDataFromJson(json, "plaintext"));
											map.put("notice_url", null);
											map.put("from_name", createName);
											map.put("categoryId", categoryId);
											map.put("create_time", CalUtil.transTimeStr(CalUtil.getformatData(msessage.getSentTime() + "")));

											result.add(map);
										} else {
											// Other targets read the title from "alert" and the
											// fields from the "para" object of the message's extra
											// JSON.
											String extra = ((TextMessage) content).getExtra();
											JSONObject json = new JSONObject(extra);
											String title = ActivityUtil.getDataFromJson(json, "alert");

											JSONObject para = json.getJSONObject("para");
											if (para != null) {
												String url = ActivityUtil.getDataFromJson(para, "url");

												String id;
												// The key that holds the row id depends on the
												// category: "detail" for "1" and "7", "docid" for
												// "8", "id" otherwise; category "7" also prefers
												// "fullurl" over "url" when it is present.
												if ("1".equals(categoryId) || "7".equals(categoryId)) {
													id = ActivityUtil.getDataFromJson(para, "detail");
													if ("7".equals(categoryId) && para.has("fullurl")) {
														url = ActivityUtil.getDataFromJson(para, "fullurl");
													}
												} else if ("8".equals(categoryId)) {
													id = ActivityUtil.getDataFromJson(para, "docid");
												} else {
													id = ActivityUtil.getDataFromJson(para, "id");
												}

												String time;
												// Uses the server's receive time when para has one,
												// otherwise the message's sent time formatted by
												// CalUtil.
												if (para.has("receivetime")) {
													time = ActivityUtil.getDataFromJson(para, "receivetime");
												} else {
													time = CalUtil.getformatData(msessage.getSentTime() + "");
												}

												Map<String, String> map = new HashMap<String, String>(1);
												map.put("module", ActivityUtil.getDataFromJson(para, "module"));
												map.put("scope", ActivityUtil.getDataFromJson(para, "scope"));
												map.put("detail", id);
												map.put("last_message", title);
												map.put("notice_url", url);
												map.put("from_name", ActivityUtil.getDataFromJson(para, "creater"));
												map.put("categoryId", categoryId);
												map.put("create_time", CalUtil.transTimeStr(time));

												result.add(map);
											}
										}
										lastMessageId = msessage.getMessageId();
									}
								}
								// Makes the page oldest first before it is prepended.
								Collections.reverse(result);
							}
							// A short page means no older data. For example, with loadCount 8, a
							// page of 5 clears hasNext.
							if ((fetchedCount >= 0 ? fetchedCount : result.size()) < loadCount) {
								hasNext = false;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						return result;
					}

				}, new Callback<ArrayList<Map<String, String>>>() {

					@Override
					public void onCallback(
							ArrayList<Map<String, String>> result) {
						// Number of rows prepended, used below to keep the view on the rows that
						// were on screen before.
						int addNum = result.size();

						if (shouldClearDataBefore) {
							datas.clear();
						}

						// Prepends the page, so older rows appear above the existing ones.
						datas.addAll(0, result);
						adapter.notifyDataSetChanged();

						// The +1 skips the header. After 8 rows are prepended, position 9 is the
						// row that was first before, and it is placed one header height from the
						// top so the view does not jump.
						listView.setSelectionFromTop(addNum + 1,
								headView.getHeight());
						headView.setVisibility(View.INVISIBLE);

						// The empty-state view is shown only while no rows are loaded.
						if (datas.isEmpty()) {
							rl_no_data.setVisibility(View.VISIBLE);
						} else {
							rl_no_data.setVisibility(View.GONE);
						}


						isLoading = false;

						// An untreated flow list asks the server for current statuses once its
						// first page is shown; the check needs rows to send.
						if (isFirstLoad && isFlow && isUntreated) {
							getUntreatedFlowStateFromServer();
						}
						isFirstLoad = false;
						// A reload deferred during this load now starts over from the newest rows;
						// isLoading is already false, so it is not deferred again.
						if (pendingReload) {
							pendingReload = false;
							lastMessageId = Integer.MAX_VALUE;
							loadData(true);
						}
					}
				},
				new Callback<Exception>() {

					// On failure the loading state and header are reset so later scrolls and
					// deferred reloads can still run.
					@Override
					public void onCallback(Exception pCallbackValue) {
						isLoading = false;
						headView.setVisibility(View.INVISIBLE);
						if (pendingReload) {
							pendingReload = false;
							lastMessageId = Integer.MAX_VALUE;
							loadData(true);
						}
					}
				});
	}

	/**
	 * Handles three local broadcasts, but only when this fragment shows a flow list; any exception
	 * inside is printed and ignored.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// A refresh empties the list and reloads from the newest row, with first-load
				// behaviour turned back on.
				if (isFlow
						&& "com.calvivik.view.flowRefresh".equals(intent
						.getAction())) {
					try {
						isFirstLoad = true;
						lastMessageId = Integer.MAX_VALUE;

						loadData(true);
						listView.setSelection(datas.size() - 1);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Status changes arrive either from getUntreatedFlowStateFromServer, with
				// hasManyDatas and id lists, or as a single detail with an updateFlowStatue flag.
				if (isFlow
						&& "com.calvivik.view.flowStatueChanged".equals(intent
								.getAction()) && (datas != null)) {
					String detail = intent.getStringExtra("detail");
					if (detail == null) {
						detail = "";
					}

					ArrayList<String> listDelete = intent
							.getStringArrayListExtra("listDelete");
					if (listDelete == null) {
						listDelete = new ArrayList<String>();
					}

					// For an untreated list, deletions reload the list from the table, and other
					// changes trigger a fresh server status check.
					if (isUntreated) {
						if (listDelete.isEmpty()) {
							getUntreatedFlowStateFromServer();
						} else {
							lastMessageId = Integer.MAX_VALUE;
							loadData(true);
						}
					} else {
						if (adapter == null)
							return;

						// The batch form applies the server results to rows in memory without
						// reloading.
						boolean hasManyDatas = intent.getBooleanExtra(
								"hasManyDatas", false);
						if (hasManyDatas) {
							ArrayList<String> listDetail = intent
									.getStringArrayListExtra("listDetail");
							ArrayList<String> listNode = intent
									.getStringArrayListExtra("listNode");
							ArrayList<String> listChecked = intent
									.getStringArrayListExtra("listChecked");
							List<Map<String, String>> saveTemp = new ArrayList<Map<String, String>>();

							// Rows already at FlowStatus "1" are left as they are; deletions are
							// collected and removed after the loop.
							for (Map<String, String> data : datas) {
								String currDetail = data.get("detail");
								if (!"1".equals(data.get("FlowStatus"))) {
									// Indexes below listDetail's size look in listDetail and mark
									// the row treated (status "1"); higher indexes look in
									// listChecked and mark it "3". listNode holds the treated
									// nodes followed by the checked nodes, so the same index finds
									// the node. For example, with listDetail [a, b] and
									// listChecked [c], index 2 matches c and reads
									// listNode.get(2).
									int checkedCount = (listChecked != null) ? listChecked.size() : 0;
									for (int i = 0; i < listDetail.size() + checkedCount; i++) {
										boolean isChecked = false;
										boolean isTreated = false;

										if ((i >= listDetail.size())
												&& (currDetail
														.equals(listChecked
																.get(i - listDetail.size())))) {
											isChecked = true;
										}

										if ((i < listDetail.size()) && currDetail.equals(listDetail.get(i))) {
											isTreated = true;
										}
										if (isChecked || isTreated) {
											// A missing node at that index counts as empty, and
											// the status is then applied without comparing nodes.
											String nodeId = null;
											try {
												nodeId = listNode.get(i);
											} catch (Exception e) {
												e.printStackTrace();
											}

											if (nodeId == null) {
												nodeId = "";
											}

											// A node that differs from the row's currentnodeid
											// means the result belongs to another step, so the row
											// keeps its status.
											if (!StringUtil.isEmpty(nodeId) && !nodeId.equals(data.get("currentnodeid"))) {
												break;
											}
											if (isChecked) {
												data.put("FlowStatus", "3");
											} else {
												data.put("FlowStatus", "1");
											}
											adapter.notifyDataSetChanged();
											break;
										}
									}
								}
								if (listDelete.contains(currDetail)) {
									saveTemp.add(data);
								}
							}
							// remove after iterating so the list is not modified mid-loop
							for (Map<String, String> item : saveTemp) {
								datas.remove(item);
								adapter.notifyDataSetChanged();
							}
						} else {
							// The single-detail form only starts a server status check for a
							// matching row that is not yet status "1" and only when
							// updateFlowStatue is true.
							for (Map<String, String> data : datas) {
								if (!"1".equals(data.get("FlowStatus"))) {
									if (detail.equals(data.get("detail"))) {
										boolean updateFlowStatue = intent
												.getBooleanExtra(
														"updateFlowStatue",
														false);
										if (updateFlowStatue) {
											getUntreatedFlowStateFromServer();
										}
									}
								}
							}
						}
					}
				} else if (isFlow
						&& "com.calvivik.pad.updatalistformWebView"
								.equals(intent.getAction())) {
					// A delete done in the web view starts a server status check, which removes
					// the deleted rows.
					String operation = intent
							.getStringExtra("operation");
					if ("delete".equals(operation)) {
						getUntreatedFlowStateFromServer();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};


	/**
	 * Sends the detail ids of all shown rows to the server and writes the returned statuses to the
	 * FlowStatus table. Then it broadcasts the changes, and it reloads the list if any row
	 * changed.
	 */
	private void getUntreatedFlowStateFromServer() {
		if ((datas == null) || (datas.size() == 0)) {
			return;
		}else {
			// The background thread reads this copy, so changes that the UI thread makes to datas
			// meanwhile cannot affect the request.
			final ArrayList<Map<String, String>> snapshot = new ArrayList<Map<String, String>>(datas);
			task = EMobileTask.doAsyncReturnAsyTask(activity, null, null, new Callable<Boolean>() {

				@Override
				public Boolean call() throws Exception {
					boolean hasDataTreated = false;

					// Joins the detail ids from last row to first with commas; rows with details
					// x, y and z give "z,y,x".
					String requestids = "";
					for (int i = snapshot.size() - 1; i >= 0; i--) {
						if (i == 0) {
							requestids += snapshot.get(i).get("detail");
						} else {
							requestids += snapshot.get(i).get("detail") + ",";
						}
					}
					// An empty id string means no request is sent and nothing changes.
					if (ActivityUtil.isNull(requestids)) {
						return false;
					}

					String url = Constants.serverAdd.replace(
							"/client.do", "")
							+ "/mobile/plugin/1/status/requestOperationStatus.jsp";
					EMobileHttpClient client = EMobileApplication.mClient;

					NameValuePair para = new BasicNameValuePair("requestids", requestids);
					JSONArray jsonArr = client.postAndGetJsonArray(url, para);

					if (jsonArr != null) {
						ArrayList<String> listNode = new ArrayList<String>();
						ArrayList<String> listDetail = new ArrayList<String>();
						ArrayList<String> listChecked = new ArrayList<String>();
						ArrayList<String> listDelete = new ArrayList<String>();
						ArrayList<String> listCheckedNode = new ArrayList<String>();
						for (int i = 0; i < jsonArr.length(); i++) {
							JSONObject jsonObject = jsonArr.getJSONObject(i);
							String operatelevel = ActivityUtil.getDataFromJson(jsonObject, "operatelevel");
							// Only three levels are acted on: "-1" deletes the row, "3" sets
							// status "3", and "2" sets status "1". Rows with any other level are
							// left unchanged.
							if ("3".equals(operatelevel) || "2".equals(operatelevel) || "-1".equals(operatelevel)) {
								final String requestid = ActivityUtil.getDataFromJson(jsonObject, "requestid");
								final String currentnodeid = ActivityUtil.getDataFromJson(jsonObject, "currentnodeid");

								// Each returned row is written in its own transaction.
								EM_DBHelper.getEMDBHelper().getSQLDatabase().beginTransactionNonExclusive(); // 开始事务
								if ("-1".equals(operatelevel)) {
									String where = "detail=" + sqlLiteral(requestid) + " and " + "currentnodeid" + " =" + sqlLiteral(currentnodeid) + " ";
									// With an empty node id, rows whose currentnodeid is null also
									// match, so they are updated or deleted too.
									if (StringUtil.isEmpty(currentnodeid)) {
										where = "detail=" + sqlLiteral(requestid) + " and (" + "currentnodeid" + " =" + sqlLiteral(currentnodeid) + " or  currentnodeid is null ) ";
									}
									EM_DBHelper.getEMDBHelper().delete("FlowStatus", where);
									listDelete.add(requestid);
								} else {
									Map<String, String> fileds = new HashMap<String, String>();
									if ("3".equals(operatelevel)) {
										fileds.put("FlowStatus", "3");
										listChecked.add(requestid);
										listCheckedNode.add(currentnodeid);
									} else {
										fileds.put("FlowStatus", "1");
										listDetail.add(requestid);
										listNode.add(currentnodeid);
									}
									String where = " where detail=" + sqlLiteral(requestid) + " and " + "currentnodeid" + " =" + sqlLiteral(currentnodeid) + " ";
									if (StringUtil.isEmpty(currentnodeid)) {
										where =
												" where detail=" + sqlLiteral(requestid) + " and (" + "currentnodeid" + " =" + sqlLiteral(currentnodeid) + " or  currentnodeid is null )";
									}

									EM_DBHelper.getEMDBHelper().update("FlowStatus", fileds, where);
								}
								EM_DBHelper.getEMDBHelper().getSQLDatabase().setTransactionSuccessful(); //设置事务成功完成
								EM_DBHelper.getEMDBHelper().getSQLDatabase().endTransaction();


								// Writes the server item and the request ids to a timestamped file
								// on external storage when it is mounted; any error while writing
								// is ignored.
								try {
									String PATH = Environment.getExternalStorageDirectory().getPath() + File.separator + "weaverlogcat" + File.separator + "flowstatue" + File.separator;
									DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
									long timestamp = System.currentTimeMillis();
									String time = formatter.format(new Date());
									String fileName = "crash-" + time + "-" + timestamp + ".txt";
									String saveData = jsonObject.toString() + "\n" + requestids;
									if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
										File dir = new File(PATH);
										if (!dir.exists()) {
											dir.mkdirs();
										}
										FileOutputStream fos = new FileOutputStream(PATH + fileName);
										fos.write(saveData.getBytes());
										fos.close();
									}
								} catch (Exception e) {

								}

								hasDataTreated = true;
							}
						}

						try {
							// Deleted ids are also removed from the stored flow messages, and an
							// event is posted on the RongIM event bus.
							if ((Constants.contactItem != null) && (listDelete != null) && (!listDelete.isEmpty())) {
								MessageDatabaseManager.getInstance().deleteflowMessage(targetId,listDelete);

								Event.deleteFlowMessageEvent deleteFlowMessageEvent = new Event.deleteFlowMessageEvent(targetId,listDelete);
								RongContext.getInstance().getEventBus().post(deleteFlowMessageEvent);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						if (!listDetail.isEmpty() || !listChecked.isEmpty() || (!listDelete.isEmpty())) {
							Intent intent = new Intent("com.calvivik.view.flowStatueChanged");
							// Checked nodes go after the treated ones, giving the index layout
							// that the receiver's batch loop depends on.
							listNode.addAll(listCheckedNode);
							intent.putStringArrayListExtra("listNode", listNode);
							intent.putStringArrayListExtra("listDetail", listDetail);
							intent.putStringArrayListExtra("listChecked", listChecked);
							intent.putStringArrayListExtra("listDelete", listDelete);
							intent.putExtra("hasManyDatas", true);
							LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
						}
					}
					return hasDataTreated;
				}
			}, new Callback<Boolean>() {

				@Override
				public void onCallback(Boolean result) {
					// When any row was deleted or changed, the list is reloaded from the newest
					// row so it matches the table.
					if(result){
						lastMessageId = Integer.MAX_VALUE;
						loadData(true);
					}
				}

			}, new Callback<Exception>() {

				@Override
				public void onCallback(Exception pCallbackValue) {

				}
			});
		}
	}

	/**
	 * Escapes a value into a quoted SQL literal, doubling any single quote, so O'Neil becomes
	 * 'O''Neil'. A null value becomes the text "null" in quotes.
	 */
	private static String sqlLiteral(String value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

	/**
	 * Cancels a running status check and unregisters the receiver; each step has its own try, so a
	 * failure in one does not stop the other.
	 */
	@Override
	public void onDestroy() {
		try {
			if (task != null) {
				task.cancel(true);
				task = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			LocalBroadcastManager.getInstance(activity.getApplicationContext()).unregisterReceiver(receiver);
		} catch (Exception e) {
			e.printStackTrace();
		}

		super.onDestroy();
	}

	@Override
	public View leftMenuId() {
		return null;
	}

	/**
	 * Only the top back control is handled, and it finishes the host activity.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.top_back:
				activity.finish();
				break;

			default:
				break;
		}
	}

	@Override
	public void updateMenu() {

	}

	@Override
	public void firstNotLoadedDestroy() {

	}
}
