/*
 * Shows the logged-in user's blog entries in a pull-to-refresh list that also loads more at the
 * bottom, fetching pages from the server on a background thread and handing results to the UI
 * through mHandler. onCreateView builds the view once, and setBlogListViewAdapter attaches the
 * adapter and listeners and starts the first load. initBlogListDatas and loadMoreDatas both go
 * through sendRequest and jsonToObject4BlogList, which parses entries, locations and comments and
 * moves the paging cursor (hasNext, endDateStr). blogListDatas is the one list the adapter reads;
 * broadcasts arriving in onReceiveResponse patch it in place.
 */
package com.calvivik.pad.blog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvivik.pad.R;
import com.calvivik.pad.WorkCenterPadActivity;
import com.calvivik.view.blog.BlogConstant;
import com.calvivik.view.blog.BlogBaseFragment;
import com.calvivik.view.blog.adapter.BlogMyBlogAdapter;
import com.calvivik.view.blog.common.BlogInfo;
import com.calvivik.view.blog.common.BlogLocation;
import com.calvivik.view.blog.common.DiscussInfo;
import com.calvivik.view.http.EMobileHttpClientData;
import com.calvivik.view.util.Constants;
import com.calvivik.view.util.ExceptionWorkAndToast;
import com.calvivik.view.widget.PullRefreshAndBottomLoadListView;
import com.calvivik.view.widget.RefreshableListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyBlogFragment extends BlogBaseFragment implements
		RefreshableListView.OnRefreshListener,
		PullRefreshAndBottomLoadListView.OnLoadMoreDataListener,
		RefreshableListView.ListViewScrollListener,
		PullRefreshAndBottomLoadListView.OnLoadMoreDataListenerException {

	/**
	 * Message codes for mHandler: success carries the parsed list in msg.obj, re-login restarts
	 * the first load, and failure only ends the loading state.
	 */
	private static final int REQUEST_CODE_SUCCESS = 100;
	private static final int REQUEST_CODE_RELOGIN = 101;
	private static final int REQUEST_CODE_FAILURE = 102;
	private TextView tvBack;
	private PullRefreshAndBottomLoadListView lvBlogListView;
	private BlogMyBlogAdapter myBlogAdapter;

	/**
	 * Written by jsonToObject4BlogList on the worker thread before the success message is sent, so
	 * the handler sees the value for the same page.
	 */
	private boolean hasNext;

	private LinearLayout mLoadingLayout;
	private Context context;

	private View rootView;
	private boolean isFromWorkCenter;

	/**
	 * Given to the adapter by reference, so every clear, add or replace here must be followed by
	 * notifyDataSetChanged for the list view to match.
	 */
	private ArrayList<BlogInfo> blogListDatas = new ArrayList<BlogInfo>();

	/**
	 * Paging cursor sent with each request. Empty asks for the newest page; after each parse it
	 * holds the server's "enddatestr", so the next bottom load continues from there. onRefresh
	 * empties it again.
	 */
	private String endDateStr = "";

	private String currentUserId; // 当前登录人的id
	private String imageUrl; // 头像地址
	private String jobTitle; // 职位
	private String deptName; // 部门名字
	private String subName; // 分部名字
	private String blogEnable; // 是否可写博客
	private String todayIsSubmit; // 是否提交
	private String attentionCount;
	private String attentionMeCount;
	private String status;
	private String sex; // 性别
	private String blogCount;

	private String isCurrentUser;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		context = activity;

		// The inflated view is kept across calls, so reopening the fragment reuses the loaded list
		// instead of fetching it again.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.blog_my_blog_view, container,
					false);
			initViews();
			initParams();
			setBlogListViewAdapter();
			registerListener();
			// myBlogAdapter is already set by the call above, so this second call passes its null
			// check and does nothing.
			if (isFromWorkCenter == true) {

				setBlogListViewAdapter();
			}
		}

		// A view can have only one parent; detaching the cached view from its old container avoids
		// an IllegalStateException when the caller adds it again.
		ViewGroup p = (ViewGroup) rootView.getParent();
		if (p != null) {
			p.removeView(rootView);
		}
		getArguments();
		return rootView;
	}

	public void setFromWorkCenter() {
		isFromWorkCenter = true;
	}

	private void initViews() {
		tvBack = (TextView) rootView.findViewById(R.id.top_back);
		mLoadingLayout = (LinearLayout) rootView
				.findViewById(R.id.fullscreen_loading_style);
		// The full-screen loader stays up and the list stays hidden until mHandler gets a success
		// or failure message.
		mLoadingLayout.setVisibility(View.VISIBLE);
		lvBlogListView = (PullRefreshAndBottomLoadListView) rootView
				.findViewById(R.id.blog_my_blog_view_lv_weibolist);
		// 默认情况下隐藏,加载完数据后显示listView
		lvBlogListView.setVisibility(View.GONE);
	}

	private void initParams() {

	}

	private void initBlogListDatas() {

		// The network call runs off the main thread; results reach the UI only through mHandler.
		new Thread(new Runnable() {

			@Override
			public void run() {
				JSONObject jsonObject = null;
				try {
					// Refresh type 1 asks for the first page and also makes the parser read the
					// profile fields.
					jsonObject = sendRequest(1);

					if (mHandler != null) {
						// The clear is posted to the main thread, where the adapter reads the
						// list. It is queued before the success message below, so old entries are
						// removed before the new ones are added. If sendRequest throws, nothing is
						// cleared and the old entries stay.
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								blogListDatas.clear();
								if (myBlogAdapter != null) {
									myBlogAdapter.notifyDataSetChanged();
								}
							}
						});
					}
					ArrayList<BlogInfo> list = jsonToObject4BlogList(jsonObject,
							1);

					if (mHandler != null) {
						mHandler.obtainMessage(REQUEST_CODE_SUCCESS, list)
								.sendToTarget();
					}
				} catch (Exception e) {
					// Passes request code 1, the code that doAfterReceiveErrorData treats as a
					// refresh failure.
					showException(jsonObject, 1, e);
				}

			}
		}).start();
	}

	/**
	 * Created during field initialisation, so it runs on the thread that builds the fragment, and
	 * handleMessage can touch views.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REQUEST_CODE_SUCCESS:
				if (msg.obj != null) {
					blogListDatas.addAll((ArrayList<BlogInfo>) msg.obj);
				}
				mLoadingLayout.setVisibility(View.GONE);
				lvBlogListView.setVisibility(View.VISIBLE);
				// 数据加载完显示listView
				if (myBlogAdapter != null) {
					myBlogAdapter.notifyDataSetChanged();
				}
				// hasNext tells the list view whether to offer the bottom "load more" control.
				if (hasNext) {
					// 显示下拉加载更多控件
					lvBlogListView.setHasNext(true);
				} else {
					lvBlogListView.setHasNext(false);
				}
				lvBlogListView.onRefreshComplete();
				break;
			// Starts the whole first-page load again, including the clear.
			case REQUEST_CODE_RELOGIN:
				initBlogListDatas();
				break;
			// Ends the spinner and refresh state without touching blogListDatas, so whatever was
			// shown before stays visible.
			case REQUEST_CODE_FAILURE:
				mLoadingLayout.setVisibility(View.GONE);
				lvBlogListView.setVisibility(View.VISIBLE);
				lvBlogListView.onRefreshComplete();
				break;
			}
		}
	};

	private JSONObject sendRequest(int refreshType) throws Exception {

		// Asks for pages of 20 entries for the user in Constants.contactItem, scoped by the base
		// class's moduleid and scopeid.
		return EMobileHttpClientData.getMyBlogInfos(Constants.contactItem.id, moduleid, scopeid,
				20 + "", endDateStr, refreshType);
	}

	private void setBlogListViewAdapter() {
		// The null check makes this run only once: listeners are wired and the first load starts a
		// single time per adapter.
		if (null == myBlogAdapter) {
			mLoadingLayout.setVisibility(View.VISIBLE);
			lvBlogListView.setVisibility(View.GONE);
			myBlogAdapter = new BlogMyBlogAdapter(activity, moduleid, scopeid,
					blogListDatas);

			lvBlogListView.setAdapter(myBlogAdapter);
			lvBlogListView.setonRefreshListener(this);
			lvBlogListView.setLoadMoreDataListener(this);
			lvBlogListView.setListViewScrollListener(this);
			lvBlogListView.setLoadMoreDataListenerException(this);

			initBlogListDatas();
		}
	}

	/**
	 * Throws on any missing required key or bad number, so a malformed response loses the whole
	 * page. The caller then reports it through showException.
	 */
	private ArrayList<BlogInfo> jsonToObject4BlogList(JSONObject jsonObject,
			int refreshType) throws Exception {
		ArrayList<BlogInfo> list = new ArrayList<BlogInfo>();

		// "ishavenext" is trimmed and parsed, so " 1" gives hasNext true, "0" gives false, and
		// non-numeric text throws NumberFormatException.
		int iShaveNext = Integer.valueOf(jsonObject.getString("ishavenext")
				.trim());
		hasNext = (iShaveNext == 1);
		currentUserId = jsonObject.getString("currentuserid");
		endDateStr = jsonObject.getString("enddatestr");

		// Profile fields are read only on a refresh (type 1); bottom loads (type 2) leave them as
		// they were.
		if (refreshType == 1) {
			todayIsSubmit = jsonObject.getString("todayIssubmit");
			blogEnable = jsonObject.getString("blogEnable");
			status = jsonObject.getString("status");
			isCurrentUser = jsonObject.getString("isCurrentUser");

			JSONObject userInfoObj = jsonObject.getJSONObject("userInfo");
			attentionCount = userInfoObj.getString("attentionCount");
			attentionMeCount = userInfoObj.getString("attentionMeCount");
			blogCount = userInfoObj.getString("blogCount"); // 博客数
			deptName = userInfoObj.getString("deptName");
			subName = userInfoObj.getString("subName");
			jobTitle = userInfoObj.getString("jobtitle");
			imageUrl = userInfoObj.getString("imageUrl");
			sex = userInfoObj.getString("sex");

		}
		// The entries key is spelled "discessList" in the response.
		JSONArray jsonArray = jsonObject.getJSONArray("discessList");

		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsobj = jsonArray.getJSONObject(i);

			BlogInfo blogInfo = new BlogInfo();
			blogInfo.setId(jsobj.getString("id"));
			blogInfo.setManagerId(jsobj.getString("managerid"));
			blogInfo.setImageUrl(jsobj.getString("imageurl"));
			// 是否补录
			blogInfo.setIsReplenish(jsobj.getString("isReplenish"));
			blogInfo.setUserId(jsobj.getString("userid"));
			blogInfo.setName(jsobj.getString("username"));
			blogInfo.setDuty(jsobj.getString("jobtitle"));
			blogInfo.setIsNew(jsobj.getString("isnew"));
			blogInfo.setCreateDate(jsobj.getString("createdate"));
			blogInfo.setCreateTime(jsobj.getString("createtime"));

			// Mood is optional: a missing "appItemVo" leaves it null rather than failing the
			// entry.
			try {
				JSONObject moodJson = jsobj.getJSONObject("appItemVo");
				blogInfo.setMood(moodJson.getString("id"));
			} catch (Exception e) {
				blogInfo.setMood(null);

			}
			String content = jsobj.getString("content");
			// Every "<div" becomes "<br", so "<div>a</div>" becomes "<br>a</div>" and each block
			// opener turns into a line break.
			if (content.contains("<div")) {
				content = content.replace("<div", "<br");
			}
			if (content.contains("<div/>")) {
				content = content.replace("<div", "<br/>");
			}
			blogInfo.setContent(content);
			blogInfo.setExponent(jsobj.getString("score"));
			blogInfo.setIsHasLocation(jsobj.getString("isHasLocation"));
			blogInfo.setLastUpdatetime(jsobj.getString("lastUpdatetime"));
			blogInfo.setWorkDate(jsobj.getString("workdate"));
			blogInfo.setComeFrom(jsobj.getString("comefrom"));

			// 正文信息
			try {
				// The rich body is optional. Any failure here is swallowed and leaves the HTML,
				// text and image fields unset.
				JSONObject joContent = jsobj.getJSONObject("contents");
				String htmlContent = joContent.getString("htmlstr");
				if (htmlContent.contains("<div")) {
					htmlContent = htmlContent.replace("<div", "<br");
				}
				if (htmlContent.contains("<div/>")) {
					htmlContent = htmlContent.replace("<div", "<br/>");
				}
				blogInfo.setHtmlContent(htmlContent);
				blogInfo.setTextContent(joContent.getString("textstr"));
				blogInfo.setImageIds(joContent.getString("imageids"));
			} catch (Exception ex) {
			}
			// 手机定位
			try {
				JSONArray jaLocation = jsobj.getJSONArray("locationList");
				if (jaLocation != null) {
					ArrayList<BlogLocation> locationList = new ArrayList<BlogLocation>();
					for (int j = 0; j < jaLocation.length(); j++) {
						JSONObject object = jaLocation.getJSONObject(j);
						BlogLocation location = new BlogLocation();
						location.setLocationAddress(object
								.getString("locationName"));
						location.setCreateTime(object.getString("createtime"));
						// "location" holds "latitude,longitude", so "31.2,121.5" gives latitude
						// "31.2" and longitude "121.5". A value without a comma throws
						// ArrayIndexOutOfBounds, which the catch below absorbs. In that case the
						// whole location list is dropped for this entry, because setLocationList
						// is never reached.
						String latLng = object.getString("location");
						if (latLng != null) {
							String[] latLngParts = latLng.split(",");
							location.setLatitude(latLngParts[0]);
							location.setLongitude(latLngParts[1]);
						}
						locationList.add(location);
					}
					blogInfo.setLocationList(locationList);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// 评论
			ArrayList<DiscussInfo> discussList = new ArrayList<DiscussInfo>();

			// Unlike the optional parts above, a missing "replyVoArray" throws out of the method
			// and loses the page.
			JSONArray ja = jsobj.getJSONArray("replyVoArray");
			for (int j = 0; j < ja.length(); j++) {
				JSONObject jo = ja.getJSONObject(j);
				DiscussInfo discussInfo = new DiscussInfo();
				discussInfo.setBeDiscussantId(jo.getString("bediscussantid"));
				discussInfo.setComeFrom(jo.getString("comefrom"));
				discussInfo.setCommentType(jo.getString("commentType"));
				discussInfo.setContent(jo.getString("content"));
				discussInfo.setCreateDate(jo.getString("createdate"));
				discussInfo.setCreateTime(jo.getString("createtime"));
				discussInfo.setDiscussantId(jo.getString("discussid"));
				discussInfo.setId(jo.getString("id"));
				discussInfo.setImageUrl(jo.getString("imageurl"));
				discussInfo.setName(jo.getString("username"));
				discussInfo.setUserId(jo.getString("userid"));
				discussInfo.setWorkDate(jo.getString("workdate"));
				discussList.add(discussInfo);
			}
			blogInfo.setDiscussInfos(discussList);
			list.add(blogInfo);
		}
		return list;
	}

	private void registerListener() {
		tvBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Back only works when the host is WorkCenterPadActivity, which removes this
				// fragment from its right pane; in any other host the tap is ignored.
				if (activity instanceof WorkCenterPadActivity) {
					((WorkCenterPadActivity) activity)
							.removeRightFragMent(MyBlogFragment.this);
				}
			}
		});
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public void onStart() {
		super.onStart();
	}

	public void onResume() {
		super.onResume();
	}

	public void onStop() {
		super.onStop();
	}

	public void onPause() {
		super.onPause();
	}

	public void onDestroy() {
		super.onDestroy();
	}

	public void onDestroyView() {
		// Hides the list before the view is torn down; the cached rootView still holds it for the
		// next onCreateView.
		if (lvBlogListView != null) {
			lvBlogListView.setVisibility(View.GONE);
		}
		super.onDestroyView();
	}

	@Override
	public View leftMenuId() {
		return null;
	}

	@Override
	public void updateMenu() {

	}

	@Override
	public void firstNotLoadedDestroy() {

	}

	/**
	 * Applies changes made on other screens, chosen by the "RequestCode" extra, without reloading
	 * from the server.
	 */
	protected void onReceiveResponse(final Intent intent) {
		if (intent != null) {
			int requestCode = intent.getIntExtra("RequestCode", -1);
			if (requestCode == BlogConstant.SEND_BROADCAST_CODE_4_DISCUSS) {
				DiscussInfo discussInfo = (DiscussInfo) intent
						.getSerializableExtra("DiscussInfo");
				String workDate = intent.getStringExtra("WorkDate");
				String blogId = intent.getStringExtra("BlogId");
				if (blogListDatas != null) {
					if (discussInfo != null) {
						for (BlogInfo blogInfo : blogListDatas) {
							// An entry is matched by work date and by user id, the latter compared
							// with the "BlogId" extra. Only the first match gets the new comment.
							if (blogInfo.getWorkDate().equals(workDate)
									&& blogInfo.getUserId().equals(blogId)) {
								ArrayList<DiscussInfo> list = blogInfo
										.getDiscussInfos();
								if (list == null) {
									list = new ArrayList<DiscussInfo>();
									blogInfo.setDiscussInfos(list);
								}
								list.add(discussInfo);
								if (myBlogAdapter != null) {
									myBlogAdapter.notifyDataSetChanged();
								}
								break;
							}
						}
					}
				}
			} else if (requestCode == BlogConstant.SEND_BROADCAST_CODE_4_DELETE_COMMENT) {
				// Removes at most one comment with this id from each entry.
				String id = intent.getStringExtra("ID");
				for (BlogInfo blogInfo : blogListDatas) {
					ArrayList<DiscussInfo> lists = blogInfo.getDiscussInfos();
					for (DiscussInfo discussInfo : lists) {
						if (discussInfo.getId().equals(id)) {
							lists.remove(discussInfo);
							// Leaving the loop right after remove stops the for-each iterator from
							// running on a modified list, which would throw
							// ConcurrentModificationException.
							break;
						}
					}
				}
				if (myBlogAdapter != null) {
					myBlogAdapter.notifyDataSetChanged();
				}
			} else if (requestCode == BlogConstant.SEND_BROADCAST_CODE_4_WRITE_BLOG || requestCode == 1) {
				BlogInfo blogInfo = (BlogInfo) intent
						.getSerializableExtra("BlogInfo");
				String workDate = intent.getStringExtra("WorkDate");
				String blogId = intent.getStringExtra("BlogId");
				int operationType = intent.getIntExtra("OperationType", -1);
				// Operation types 0 and 2, and separately 1, all replace the first entry with the
				// same work date and user id by the received BlogInfo. Nothing is added when no
				// entry matches.
				if (operationType == 0 || operationType == 2) {
					for (int i = 0; i < blogListDatas.size(); i++) {
						if (blogListDatas.get(i).getWorkDate().equals(workDate)
								&& blogListDatas.get(i).getUserId()
										.equals(blogId)) {
							blogListDatas.set(i, blogInfo);
							if (myBlogAdapter != null) {
								myBlogAdapter.addAll(blogListDatas);
								lvBlogListView.setAdapter(myBlogAdapter);
							}
							// Returning stops after the first replacement.
							return;
						}
					}
				} else if (operationType == 1) {
					for (int i = 0; i < blogListDatas.size(); i++) {
						if (blogListDatas.get(i).getWorkDate().equals(workDate)
								&& blogListDatas.get(i).getUserId()
										.equals(blogId)) {
							blogListDatas.set(i, blogInfo);
							if (myBlogAdapter != null) {
								myBlogAdapter.addAll(blogListDatas);
								lvBlogListView.setAdapter(myBlogAdapter);
							}
							return;
						}
					}
				}
			}
		}
	}

	@Override
	public void moreDataException(Exception e) {
		// Shows a toast for errors raised while loading more at the bottom.
		ExceptionWorkAndToast.ExceptionToast(activity, e);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisiableItem,
			int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public ArrayList loadMoreDatas() throws Exception {
		ArrayList<BlogInfo> list = null;
		if (!hasNext) {
			lvBlogListView.setHasNext(false);
		} else {
			lvBlogListView.setHasNext(true);
			JSONObject jsonObject = sendRequest(2);
			try {
				list = jsonToObject4BlogList(jsonObject, 2);
			} catch (Exception e) {
				showException(jsonObject, 2, e);
			}
		}
		return list;
	}

	@Override
	public void onRefresh() {
		// Resetting the cursor makes the refresh ask for the newest page instead of continuing
		// after the last one.
		endDateStr = "";
		initBlogListDatas();
	}

	@Override
	protected void doAfterReceiveErrorData(int requestCode) {
		// Only refresh failures (code 1) hide the loader; other codes are ignored here.
		if (requestCode == 1) { // 刷新数据时发生错误
			if (mHandler != null) {
				mHandler.sendEmptyMessage(REQUEST_CODE_FAILURE);
			}
		}
	}
}
