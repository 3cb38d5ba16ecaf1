/*
 * Shows another user's blog page with three tabs: that user's posts, the users they follow, and
 * the users following them. Each tab's list view, adapter and first fetch are set up only the
 * first time the tab is selected. A background thread fetches JSON through EMobileHttpClientData
 * and parses it into model objects. It then posts the list replacement to mHandler and sends a
 * request-code message, which hides the loading view and ends the refresh. The first blog response
 * also carries the follow status, which picks the permission or no-permission layout and sets the
 * follow menu. A local broadcast adds new comments to matching loaded posts.
 */
package com.calvivik.view.blog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvivik.pad.R;
import com.calvivik.view.blog.adapter.BlogAttentionMeAdapter;
import com.calvivik.view.blog.adapter.BlogMyBlogAdapter;
import com.calvivik.view.blog.common.AttentionInfo;
import com.calvivik.view.blog.common.BlogInfo;
import com.calvivik.view.blog.common.BlogLocation;
import com.calvivik.view.blog.common.DiscussInfo;
import com.calvivik.view.http.EMobileHttpClientData;
import com.calvivik.view.util.Constants;
import com.calvivik.view.util.ExceptionWorkAndToast;
import com.calvivik.view.widget.PullRefreshAndBottomLoadListView;
import com.calvivik.view.widget.RefreshableListView;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance is the refresh, scroll, load-more and load-more-exception listener for all three
 * list views, so every such callback decides which list it serves by reading currentSelectIndex.
 */
public class OthersBlogActivity extends BlogBaseActivty implements
		RefreshableListView.OnRefreshListener,
		RefreshableListView.ListViewScrollListener, View.OnClickListener,
		PullRefreshAndBottomLoadListView.OnLoadMoreDataListenerException,
		PullRefreshAndBottomLoadListView.OnLoadMoreDataListener {
	/** 请求码（她关注的请求成功） */
	private static final int REQUEST_CODE_SUCCESS_4_SHEATTENTION = 200;
	/** 请求码（她关注的请求需要重新登陆） */
	private static final int REQUEST_CODE_RELOGIN_4_SHEATTENTION = 201;
	/** 请求码（她关注的请求失败） */
	private static final int REQUEST_CODE_FAILURE_4_SHEATTENTION = 202;
	/** 请求码（关注她的请求成功） */
	private static final int REQUEST_CODE_SUCCESS_4_ATTENTIONSHE = 300;
	/** 请求码（关注她的请求需要重新登陆） */
	private static final int REQUEST_CODE_RELOGIN_4_ATTENTIONSHE = 301;
	/** 请求码（关注她的请求失败） */
	private static final int REQUEST_CODE_FAILURE_4_ATTENTIONSHE = 302;
	/** 请求码（日志请求成功） */
	private static final int REQUEST_CODE_SUCCESS_4_BLOGLIST = 100;
	/** 请求码（日志请求需要重新登陆） */
	private static final int REQUEST_CODE_RELOGIN_4_BLOGLIST = 101;
	/** 请求码（日志请求失败） */
	private static final int REQUEST_CODE_FAILURE_4_BLOGLIST = 102;
	/** 取消关注 */
	private static final int MENU_TAG_CANCEL = 2;
	/** 添加关注 */
	private static final int MENU_TAG_ADD = 1;

	/**
	 * Created once by setBlogListViewAdapter around blogListDatas; a non-null value is also the
	 * marker that the blog tab has been set up.
	 */
	private BlogMyBlogAdapter myBlogAdapter;
	/**
	 * Index 0 is the blog list, 1 the followed-users list and 2 the followers list, filled in
	 * initParams; topButtonsSelect relies on this order to show exactly the list at the selected
	 * index.
	 */
	private ListView[] lvTabsListViews = new ListView[3];
	private PullRefreshAndBottomLoadListView lvBlogListView;// 我的日志
	private PullRefreshAndBottomLoadListView lvSheAttentionListView;// 我的关注
	private PullRefreshAndBottomLoadListView lvAttentionSheListView;// 关注我的
	private BlogAttentionMeAdapter sheAttentionAdapter;
	private BlogAttentionMeAdapter attentionSheAdapter;
	/**
	 * These lists are shared by reference with their adapters, so they are cleared and refilled in
	 * place on the main thread rather than reassigned.
	 */
	private ArrayList<BlogInfo> blogListDatas = new ArrayList<BlogInfo>();
	private ArrayList<AttentionInfo> sheAttentionListDatas = new ArrayList<AttentionInfo>();
	private ArrayList<AttentionInfo> attentionSheListDatas = new ArrayList<AttentionInfo>();
	/**
	 * Active tab, using the same 0/1/2 numbering as lvTabsListViews; it starts at 0 because
	 * onCreate sets up and loads the blog tab first.
	 */
	private int currentSelectIndex = 0;
	private LinearLayout llBlogLayout;// 日志
	private LinearLayout layoutTop;
	private LinearLayout llSheAttentionLayout;// 我的关注
	private LinearLayout llAttentionSheLayout;// 关注我的
	/**
	 * The two permission layouts are shown one at a time, chosen from status when the blog
	 * response arrives in mHandler.
	 */
	private LinearLayout llNoPermissionLayout;
	private RelativeLayout rlHasPermissionLayout;
	private LinearLayout mLoadingLayout;
	private ImageView ivBlogIcon;
	private ImageView ivSheAttentionIcon;
	private ImageView ivAttentionSheIcon;
	private TextView tvBlog;
	private TextView tvSheAttention;
	private TextView tvAttentionShe;
	private TextView tvBlogNum;
	private TextView tvSheAttentionNum;
	private TextView tvAttentionSheNum;
	private ImageView ivApplyIcon;
	private TextView tvNoPermissionInfo;
	private Button btnApplyAttention;
	/**
	 * Profile values filled from a first-page blog response (load type 1) and shown by
	 * setTopButtonInfos; they stay null until that response is parsed.
	 */
	private String todayIsSubmit;
	private String blogEnable;
	/**
	 * Follow/permission status from the blog response; it is written on the worker thread and then
	 * read by mHandler, where a value above 0 grants the post view and specific values choose the
	 * menu.
	 */
	private String status;
	private String isCurrentUser;
	private String attentionCount;
	private String deptName;
	private String subName;
	private String jobTitle;
	private String imageUrl;
	private String blogCount;
	private String sex;
	private String attentionMeCount;
	/**
	 * Each flag is true only when the last parsed "ishavenext" equals 1; loadMoreDatas skips the
	 * request when its tab's flag is false.
	 */
	private boolean hasNext;
	private boolean hasNext4SheAttention;
	private boolean hasNext4AttentionShe;
	/**
	 * Page numbers start at 1, are raised before each load-more request, overwritten by the
	 * server's "pageindex" after a successful parse, and lowered again when a load-more fails.
	 */
	private int pageIndex4SheAttention = 1;
	private int pageIndex4AttentionShe = 1;
	private int pageCount4SheAttention;
	private int pageCount4AttentionShe;
	private TextView tvBack;
	private TextView tvTitle;
	private TextView tvMenu;

	private Context context;
	private String moduleid;
	private String scopeid;
	private String userId;
	private String userName;
	private String currentUserId;
	/**
	 * Cursor for blog paging, overwritten from "enddatestr" on every parse; onRefresh sets it back
	 * to empty so the next request starts over at the first page.
	 */
	private String endDateStr = "";
	/**
	 * Kept so onDestroy can unregister the same instance from LocalBroadcastManager.
	 */
	private BroadcastReceiver receiver;

	/**
	 * Order matters: the extras are read first because the first blog fetch uses userId, moduleid
	 * and scopeid. initViews must run before initParams fills the tab array and before
	 * setBlogListViewAdapter touches the list and loading views.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BlogActivityUtil.getInstance().addActivity(this);
		setContentView(R.layout.blog_others_main_layout);
		Intent intent = getIntent();
		// A missing userName extra ends up as the literal title "null" through initParams.
		userName = intent.getStringExtra("userName");
		userId = intent.getStringExtra("userId");
		moduleid = intent.getStringExtra("moduleid");
		scopeid = intent.getStringExtra("scopeid");
		registerReceiver();
		initViews();
		initParams();
		setBlogListViewAdapter();
		registerListener();

	}

	/**
	 * Looks up every view; the full-screen loading view is made visible here and stays up until a
	 * request-code message in mHandler hides it.
	 */
	private void initViews() {
		tvBack = (TextView) findViewById(R.id.back);
		tvTitle = (TextView) findViewById(R.id.blog_others_main_tv_title);
		tvMenu = (TextView) findViewById(R.id.menu);
		// The menu tag must always hold an Integer because onClick unboxes it; MENU_TAG_CANCEL is
		// only a starting value until the blog status sets the real one.
		tvMenu.setTag(MENU_TAG_CANCEL);
		layoutTop = (LinearLayout) findViewById(R.id.blog_others_main_layout_ll_top);
		llBlogLayout = (LinearLayout) findViewById(R.id.blog_others_main_layout_ll_weibo);
		llSheAttentionLayout = (LinearLayout) findViewById(R.id.blog_others_main_layout_ll_myAttention);
		llAttentionSheLayout = (LinearLayout) findViewById(R.id.blog_others_main_layout_ll_attentionMe);
		ivBlogIcon = (ImageView) findViewById(R.id.blog_others_main_layout_iv_weiboIcon);
		ivSheAttentionIcon = (ImageView) findViewById(R.id.blog_others_main_layout_iv_myAttentionIcon);
		ivAttentionSheIcon = (ImageView) findViewById(R.id.blog_others_main_layout_iv_attentionMeIcon);
		tvBlog = (TextView) findViewById(R.id.blog_others_main_layout_tv_weibo);
		tvSheAttention = (TextView) findViewById(R.id.blog_others_main_layout_tv_myAttention);
		tvAttentionShe = (TextView) findViewById(R.id.blog_others_main_layout_tv_attentionMe);
		tvBlogNum = (TextView) findViewById(R.id.blog_others_main_layout_tv_weiboNum);
		tvSheAttentionNum = (TextView) findViewById(R.id.blog_others_main_layout_tv_myAttentionNum);
		tvAttentionSheNum = (TextView) findViewById(R.id.blog_others_main_layout_tv_attentionMeNum);
		llNoPermissionLayout = (LinearLayout) findViewById(R.id.blog_others_main_ll_no_permission_layout);
		ivApplyIcon = (ImageView) findViewById(R.id.blog_others_main_iv_applyIcon);
		tvNoPermissionInfo = (TextView) findViewById(R.id.blog_others_main_tv_descriptionInfo);
		btnApplyAttention = (Button) findViewById(R.id.blog_others_main_btn_applyAttention);
		rlHasPermissionLayout = (RelativeLayout) findViewById(R.id.blog_others_main_rl_has_permission_layout);
		mLoadingLayout = (LinearLayout) findViewById(R.id.fullscreen_loading_style);
		mLoadingLayout.setVisibility(View.VISIBLE);
		// 我的日志
		lvBlogListView = (PullRefreshAndBottomLoadListView) findViewById(R.id.blog_others_main_layout_lv_weibolist);
		// 我的关注
		lvSheAttentionListView = (PullRefreshAndBottomLoadListView) findViewById(R.id.blog_others_main_layout_lv_SheAttentionList);
		// 关注我的
		lvAttentionSheListView = (PullRefreshAndBottomLoadListView) findViewById(R.id.blog_others_main_layout_lv_attentionSheList);
	}

	/**
	 * The title falls back to the string "null" when no name was passed; the array slots fix which
	 * list each tab index controls.
	 */
	private void initParams() {
		tvTitle.setText(userName == null ? "null" : userName + "");
		lvTabsListViews[0] = lvBlogListView;
		lvTabsListViews[1] = lvSheAttentionListView;
		lvTabsListViews[2] = lvAttentionSheListView;

	}

	/**
	 * String concatenation turns an unparsed count into text, so a null blogCount is displayed as
	 * "null" rather than throwing.
	 */
	private void setTopButtonInfos() {
		tvBlogNum.setText(blogCount + "");// 日志
		tvSheAttentionNum.setText(attentionCount + ""); // 我的关注
		tvAttentionSheNum.setText(attentionMeCount + "");// 关注我的
		if (!StringUtils.isBlank(sex) && sex.equals("0"))
		{
			tvSheAttention.setText("");
			tvAttentionShe.setText("");
		} else {
			tvSheAttention.setText("");
			tvAttentionShe.setText("");
		}
	}

	/**
	 * True only for a status that parses to an integer above 0. For example, "3" gives true, while
	 * "0", "-1", null or "abc" give false; the NumberFormatException is swallowed so a malformed
	 * status reads as no permission.
	 */
	private boolean hasPermissionAttention(String status) {
		boolean res = false;
		if (status != null) {
			try {
				if (Integer.valueOf(status) > 0) {
					res = true;
				}
			} catch (NumberFormatException e) {
				res = false;
			}
		}
		return res;
	}

	/**
	 * Requests 20 posts for userId starting after endDateStr; requestType 1 marks a first-page
	 * load and 2 a load-more, and the parse step uses the same value.
	 */
	private JSONObject sendBlogListRequest(int requestType) throws Exception {
		return EMobileHttpClientData.getMyBlogInfosById(
				Constants.contactItem.id, moduleid, scopeid,
				String.valueOf(20), endDateStr,
				requestType, userId);

	}

	/**
	 * Runs the first-page blog fetch off the main thread. Posts are parsed only when status is
	 * above 0, but the success message is sent either way, so mHandler can switch to the
	 * no-permission view when the status denies access. Any failure goes to showException with
	 * load type 1.
	 */
	private void initBlogListDatas() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject jsonObject = null;
				try {
					jsonObject = sendBlogListRequest(1);
					status = jsonObject.getString("status");
					int statusNum = Integer.valueOf(status);
					if (statusNum > 0) {
						final ArrayList<BlogInfo> blist = jsonToObject4BlogList(
								jsonObject, 1);
						// The post is queued on mHandler before the success message, so the list
						// is already refilled when the message handler calls notifyDataSetChanged
						// and updates the has-next state.
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								// A first-page load replaces the whole list, so a pull refresh
								// does not duplicate posts already shown.
								blogListDatas.clear();
								if (blist != null) {
									blogListDatas.addAll(blist);
								}
								if (myBlogAdapter != null) {
									myBlogAdapter.notifyDataSetChanged();
								}
							}
						});
					}
					if (mHandler != null) {
						mHandler.sendEmptyMessage(REQUEST_CODE_SUCCESS_4_BLOGLIST);
					}
				} catch (Exception e) {
					showException(jsonObject, 1, e);
				}
			}
		}).start();
	}

	/**
	 * Undoes a failed request for the active tab. Load type 1 (first page) sends the failure
	 * message so the loading view and refresh indicator are cleared. Load type 2 (load more)
	 * lowers the page number that loadMoreDatas raised before the request. The blog tab keeps no
	 * page counter, so its load-more needs no rollback.
	 */
	@Override
	protected void doAfterReceiveErrorData(int loadType) {
		if (currentSelectIndex == 0) {
			if (loadType == 1) {
				if (mHandler != null) {
					mHandler.sendEmptyMessage(REQUEST_CODE_FAILURE_4_BLOGLIST);
				}
			}
		} else if (currentSelectIndex == 1) {
			if (loadType == 1) {
				if (mHandler != null) {
					mHandler.sendEmptyMessage(REQUEST_CODE_FAILURE_4_SHEATTENTION);
				}
			} else if (loadType == 2) {
				pageIndex4SheAttention--;
			}
		} else if (currentSelectIndex == 2) {
			if (loadType == 1) {
				if (mHandler != null) {
					mHandler.sendEmptyMessage(REQUEST_CODE_FAILURE_4_ATTENTIONSHE);
				}
			} else if (loadType == 2) {
				pageIndex4AttentionShe--;
			}
		}
	}

	/**
	 * Turns one blog response into BlogInfo objects. Paging fields are read on every call, and
	 * profile fields only when loadType is 1. The mood, contents and location sections are caught
	 * per post, so a missing one leaves that field unset but keeps the post. A missing required
	 * key or reply array throws out of the whole parse.
	 */
	private ArrayList<BlogInfo> jsonToObject4BlogList(JSONObject jsonObject,
			int loadType) throws Exception {
		ArrayList<BlogInfo> blogarProvider = new ArrayList<BlogInfo>();
		String ishavenext = jsonObject.getString("ishavenext");
		// "1" (after trimming, so " 1 " also counts) gives true, any other number gives false, and
		// non-numeric text throws NumberFormatException to the caller.
		hasNext = Integer.valueOf(ishavenext.trim()) == 1 ? true : false;
		currentUserId = jsonObject.getString("currentuserid");
		// Stored before the posts are built, so the next load-more continues from the end date
		// this response reported.
		endDateStr = jsonObject.getString("enddatestr");
		// Only a first-page response carries the user's profile and status, so load-more responses
		// leave these fields as they were.
		if (loadType == 1) {
			todayIsSubmit = jsonObject.getString("todayIssubmit");
			blogEnable = jsonObject.getString("blogEnable");
			status = jsonObject.getString("status");
			isCurrentUser = jsonObject.getString("isCurrentUser");
			JSONObject userInfoObj = jsonObject.getJSONObject("userInfo");
			attentionCount = userInfoObj.getString("attentionCount");
			attentionMeCount = userInfoObj.getString("attentionMeCount");
			blogCount = userInfoObj.getString("blogCount");
			deptName = userInfoObj.getString("deptName");
			subName = userInfoObj.getString("subName");
			jobTitle = userInfoObj.getString("jobtitle");
			imageUrl = userInfoObj.getString("imageUrl");
			sex = userInfoObj.getString("");
		}
		JSONArray jsonArray = jsonObject.getJSONArray("discessList");
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsobj = jsonArray.getJSONObject(i);
			BlogInfo blogInfo = new BlogInfo();

			blogInfo.setId(jsobj.getString(""));
			blogInfo.setManagerId(jsobj.getString("managerid"));
			blogInfo.setImageUrl(jsobj.getString("imageurl"));
			blogInfo.setIsReplenish(jsobj.getString("isReplenish"));
			blogInfo.setUserId(jsobj.getString("userid"));
			blogInfo.setName(jsobj.getString("username"));
			blogInfo.setDuty(jsobj.getString("jobtitle"));
			blogInfo.setIsNew(jsobj.getString("isnew"));
			blogInfo.setCreateDate(jsobj.getString("createdate"));
			blogInfo.setCreateTime(jsobj.getString("createtime"));
			// A post without the nested mood object gets a null mood instead of aborting the whole
			// page.
			try {
				// 心情
				JSONObject moodJson = jsobj.getJSONObject("appItemVo");
				blogInfo.setMood(moodJson.getString(""));
			} catch (Exception e) {
				blogInfo.setMood(null);
			}
			String content = jsobj.getString("content");
			// Every "<div" substring is removed, for example "<div class=a>x" becomes "
			// class=a>x".
			if (content.contains("<div")) {
				content = content.replace("<div", "");
			}
			if (content.contains("<div/>")) {
				content = content.replace("<div", "");
			}
			blogInfo.setContent(content);
			blogInfo.setExponent(jsobj.getString("score"));
			blogInfo.setIsHasLocation(jsobj.getString("isHasLocation"));
			blogInfo.setLastUpdatetime(jsobj.getString("lastUpdatetime"));
			blogInfo.setWorkDate(jsobj.getString("workdate"));
			blogInfo.setComeFrom(jsobj.getString("comefrom"));
			// If the "contents" object or one of its keys is missing, the stack trace is printed
			// and the post keeps no HTML, text or image ids, but is still added.
			try {
				JSONObject joContent = jsobj.getJSONObject("contents");
				String htmlContent = joContent.getString("");
				if (htmlContent.contains("<div")) {
					htmlContent = htmlContent.replace("<div", "");
				}
				if (htmlContent.contains("<div/>")) {
					htmlContent = htmlContent.replace("<div", "");
				}
				blogInfo.setHtmlContent(htmlContent);
				blogInfo.setTextContent(joContent.getString("textstr"));
				blogInfo.setImageIds(joContent.getString("imageids"));
			} catch (Exception e) {
				e.printStackTrace();
			}

			// The "location" value is split at the comma into latitude then longitude, for example
			// "31.2,121.4" gives "31.2" and "121.4". A value without a comma throws on the second
			// index and is caught below, so that post gets no location list at all.
			try {
				JSONArray jaLocation = jsobj.getJSONArray("locationList");
				if (jaLocation != null) {
					ArrayList<BlogLocation> lArrayList = new ArrayList<BlogLocation>();
					JSONObject object;
					BlogLocation location;
					for (int i1 = 0; i1 < jaLocation.length(); i1++) {
						object = jaLocation.getJSONObject(i1);
						location = new BlogLocation();
						// latitude,longitude
						location.setLocationAddress(object
								.getString("locationName"));
						location.setCreateTime(object.getString("createtime"));
						String latLng = object.getString("location");
						if (latLng != null) {
							String latLngParts[] = latLng.split(",");
							location.setLatitude(latLngParts[0]);
							location.setLongitude(latLngParts[1]);
						}
						lArrayList.add(location);
					}
					blogInfo.setLocationList(lArrayList);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// The reply array sits outside any try block, so a post without "replyVoArray" makes
			// the whole page parse fail.
			ArrayList<DiscussInfo> discussDatas = new ArrayList<DiscussInfo>();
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
				discussInfo.setId(jo.getString(""));
				discussInfo.setImageUrl(jo.getString("imageurl"));
				discussInfo.setName(jo.getString("username"));
				discussInfo.setUserId(jo.getString("userid"));
				discussInfo.setWorkDate(jo.getString("workdate"));

				discussDatas.add(discussInfo);
			}
			blogInfo.setDiscussInfos(discussDatas);

			blogarProvider.add(blogInfo);
		}
		return blogarProvider;
	}

	/**
	 * One-time setup of the blog tab, guarded by the adapter being null, so returning to tab 0
	 * later neither reloads nor resets the list. The list and top bar stay hidden until the first
	 * response decides which layout to show.
	 */
	private void setBlogListViewAdapter() {
		if (myBlogAdapter == null) {
			mLoadingLayout.setVisibility(View.VISIBLE);
			lvBlogListView.setVisibility(View.GONE);
			layoutTop.setVisibility(View.GONE);
			myBlogAdapter = new BlogMyBlogAdapter(this, moduleid, scopeid,
					blogListDatas);
			myBlogAdapter.setIsCurrentUser(false);
			lvBlogListView.setAdapter(myBlogAdapter);
			lvBlogListView.setonRefreshListener(this);
			lvBlogListView.setLoadMoreDataListener(this);
			lvBlogListView.setListViewScrollListener(this);
			lvBlogListView.setLoadMoreDataListenerException(this);
			initBlogListDatas();
		}

	}

	/**
	 * Back, menu and apply clicks go to onClick, while the three tab headers go to mListener,
	 * which changes tabs.
	 */
	private void registerListener() {
		tvBack.setOnClickListener(this);
		tvMenu.setOnClickListener(this);
		llBlogLayout.setOnClickListener(mListener);
		llSheAttentionLayout.setOnClickListener(mListener);
		llAttentionSheLayout.setOnClickListener(mListener);
		btnApplyAttention.setOnClickListener(this);
	}

	/**
	 * Shows only the list at selectPos and gives that tab the highlighted icon; a value outside 0
	 * to 2 would hide every list and leave the icons as they were.
	 */
	private void topButtonsSelect(int selectPos) {
		for (int i = 0; i < lvTabsListViews.length; i++) {
			if (i == selectPos) {
				lvTabsListViews[i].setVisibility(View.VISIBLE);
			} else {
				lvTabsListViews[i].setVisibility(View.GONE);
			}
		}
		if (selectPos == 0) {
			ivBlogIcon.setImageResource(R.drawable.blog_blog_hot);
			ivSheAttentionIcon.setImageResource(R.drawable.blog_my_attention);
			ivAttentionSheIcon.setImageResource(R.drawable.blog_attention_me);
		} else if (selectPos == 1) {
			ivBlogIcon.setImageResource(R.drawable.blog_blog);
			ivSheAttentionIcon
					.setImageResource(R.drawable.blog_my_attention_hot);
			ivAttentionSheIcon.setImageResource(R.drawable.blog_attention_me);
		} else if (selectPos == 2) {
			ivBlogIcon.setImageResource(R.drawable.blog_blog);
			ivSheAttentionIcon.setImageResource(R.drawable.blog_my_attention);
			ivAttentionSheIcon
					.setImageResource(R.drawable.blog_attention_me_hot);
		}
	}

	/**
	 * Sets up the followed-users tab the first time it is chosen, using the same lazy pattern as
	 * the blog tab; the first fetch asks for pageIndex4SheAttention, which is still 1 at that
	 * point.
	 */
	private void setSheAttentionListAdapter() {
		if (sheAttentionAdapter == null) {
			mLoadingLayout.setVisibility(View.VISIBLE);
			lvSheAttentionListView.setVisibility(View.GONE);
			sheAttentionAdapter = new BlogAttentionMeAdapter(this, moduleid,
					scopeid, sheAttentionListDatas);
			lvSheAttentionListView.setAdapter(sheAttentionAdapter);
			lvSheAttentionListView.setonRefreshListener(this);
			lvSheAttentionListView.setLoadMoreDataListener(this);
			lvSheAttentionListView.setListViewScrollListener(this);
			lvSheAttentionListView.setLoadMoreDataListenerException(this);
			initSheAttentionListDatas();
		}
	}

	/**
	 * Asks for 20 followed users of userId on the given page.
	 */
	private JSONObject sendSheAttentionRequest(int pageIndex) throws Exception {
		return EMobileHttpClientData
				.getMyAttentionInfos(userId, moduleid, scopeid, String
						.valueOf(20), String
						.valueOf(pageIndex));
	}

	/**
	 * Loads one page of followed users and replaces the whole list with it. There is no permission
	 * check here, and failures are passed to showException as load type 1.
	 */
	private void initSheAttentionListDatas() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject jsonObject = null;
				try {
					jsonObject = sendSheAttentionRequest(pageIndex4SheAttention);
					final ArrayList<AttentionInfo> jsonDatas = jsonToObject4SheAttention(jsonObject);
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							sheAttentionListDatas.clear();
							if (jsonDatas != null) {
								sheAttentionListDatas.addAll(jsonDatas);
							}
							if (sheAttentionAdapter != null) {
								sheAttentionAdapter.notifyDataSetChanged();
							}
						}
					});
					if (mHandler != null) {
						mHandler.sendEmptyMessage(REQUEST_CODE_SUCCESS_4_SHEATTENTION);
					}
				} catch (Exception e) {
					showException(jsonObject, 1, e);
				}
			}
		}).start();
	}

	/**
	 * Besides building the items, this overwrites the local page number with the server's
	 * "pageindex"; for example, after a load-more that asked for page 3, a reply of "3" keeps the
	 * counter at 3 for the next increment.
	 */
	private ArrayList<AttentionInfo> jsonToObject4SheAttention(
			JSONObject jsonObject) throws Exception {
		ArrayList<AttentionInfo> jsonDatas = new ArrayList<AttentionInfo>();
		String pageCount = jsonObject.getString("pagecount");
		String pageIndex = jsonObject.getString("pageindex");
		pageCount4SheAttention = Integer.valueOf(pageCount);
		pageIndex4SheAttention = Integer.valueOf(pageIndex);
		String ishavenext = jsonObject.getString("ishavenext");
		hasNext4SheAttention = Integer.valueOf(ishavenext.trim()) == 1 ? true
				: false;

		JSONArray jsonArray = jsonObject.getJSONArray("attentionList");
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsobj = jsonArray.getJSONObject(i);
			AttentionInfo attInfo = new AttentionInfo();

			attInfo.setDeptName(jsobj.getString("deptName"));
			attInfo.setImageUrl(jsobj.getString("imageUrl"));
			attInfo.setIsNew(jsobj.getString("isnew"));
			attInfo.setJobTitle(jsobj.getString("jobtitle"));
			attInfo.setSex(jsobj.getString(""));
			attInfo.setSubName(jsobj.getString("subName"));
			attInfo.setUserId(jsobj.getString("userid"));
			attInfo.setUserName(jsobj.getString("username"));
			jsonDatas.add(attInfo);
		}
		return jsonDatas;
	}

	/**
	 * Sets up the followers tab on its first selection, following the same steps as the other two
	 * tabs.
	 */
	private void setAttentionSheListAdapter() {
		if (attentionSheAdapter == null) {
			mLoadingLayout.setVisibility(View.VISIBLE);
			lvAttentionSheListView.setVisibility(View.GONE);
			attentionSheAdapter = new BlogAttentionMeAdapter(this, moduleid,
					scopeid, attentionSheListDatas);
			lvAttentionSheListView.setAdapter(attentionSheAdapter);
			lvAttentionSheListView.setonRefreshListener(this);
			lvAttentionSheListView.setLoadMoreDataListener(this);
			lvAttentionSheListView.setListViewScrollListener(this);
			lvAttentionSheListView.setLoadMoreDataListenerException(this);
			initAttentionSheListDatas();
		}
	}

	/**
	 * Asks for 20 followers of userId on the given page.
	 */
	private JSONObject sendAttentionSheRequest(int pageIndex) throws Exception {
		return EMobileHttpClientData.getAttentionMeInfos(userId, moduleid,
				scopeid, String.valueOf(20), String
						.valueOf(pageIndex));
	}

	/**
	 * Loads one page of followers into attentionSheListDatas, replacing earlier contents, then
	 * sends the followers success message.
	 */
	private void initAttentionSheListDatas() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject jsonObject = null;
				try {
					jsonObject = sendAttentionSheRequest(pageIndex4AttentionShe);
					final ArrayList<AttentionInfo> jsonDatas = jsonToObject4AttentionShe(jsonObject);
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							attentionSheListDatas.clear();
							if (jsonDatas != null) {
								attentionSheListDatas.addAll(jsonDatas);
							}
							if (attentionSheAdapter != null) {
								attentionSheAdapter.notifyDataSetChanged();
							}
						}
					});
					if (mHandler != null) {
						mHandler.sendEmptyMessage(REQUEST_CODE_SUCCESS_4_ATTENTIONSHE);
					}
				} catch (Exception e) {
					showException(jsonObject, 1, e);
				}
			}
		}).start();
	}

	/**
	 * Parses a followers page the same way as the followed-users parser, but reads
	 * "attentionMeList" and updates the followers paging fields.
	 */
	private ArrayList<AttentionInfo> jsonToObject4AttentionShe(
			JSONObject jsonObject) throws Exception {
		ArrayList<AttentionInfo> jsonDatas = new ArrayList<AttentionInfo>();
		String pageCount = jsonObject.getString("pagecount");
		String pageIndex = jsonObject.getString("pageindex");
		pageCount4AttentionShe = Integer.valueOf(pageCount);
		pageIndex4AttentionShe = Integer.valueOf(pageIndex);
		String ishavenext = jsonObject.getString("ishavenext");
		hasNext4AttentionShe = Integer.valueOf(ishavenext.trim()) == 1 ? true
				: false;
		JSONArray jsonArray = jsonObject.getJSONArray("attentionMeList");
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsobj = jsonArray.getJSONObject(i);
			AttentionInfo attInfo = new AttentionInfo();

			attInfo.setDeptName(jsobj.getString("deptName"));
			attInfo.setImageUrl(jsobj.getString("imageUrl"));
			attInfo.setIsNew(jsobj.getString("isnew"));
			attInfo.setJobTitle(jsobj.getString("jobtitle"));
			attInfo.setSex(jsobj.getString(""));
			attInfo.setSubName(jsobj.getString("subName"));
			attInfo.setUserId(jsobj.getString("userid"));
			attInfo.setUserName(jsobj.getString("username"));

			jsonDatas.add(attInfo);
		}
		return jsonDatas;
	}

	/**
	 * Handles the back text, the apply-to-follow button and the follow menu; the menu's Integer
	 * tag decides whether a tap cancels or adds the follow.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// 返回键
		case R.id.back:
			this.onBackPressed();
			break;
		// 申请关注
		case R.id.blog_others_main_btn_applyAttention:
			sendRequstAttentionReq();
			break;
		// 添加/取消关注
		case R.id.menu:
			int menuTag = (Integer) tvMenu.getTag();
			if (menuTag == MENU_TAG_CANCEL) {
				sendCancelAttentionRequest();
			} else if (menuTag == MENU_TAG_ADD) {
				sendAddAttentionRequest();
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Sends the unfollow request off the main thread. Only a "1" status flips the menu tag to
	 * MENU_TAG_ADD, so the next tap follows again. Other statuses leave the menu unchanged with no
	 * message. Any exception, including a null response, shows a toast on the UI thread.
	 */
	private void sendCancelAttentionRequest() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject jsonObject = EMobileHttpClientData
							.sendCancelAttentionRequest(Constants.contactItem.id,
									moduleid, scopeid, userId);
					String resultStatus = jsonObject.getString("status");
					if (resultStatus.equals("1")) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								tvMenu.setTag(MENU_TAG_ADD);
								tvMenu.setText("");
							}
						});
					}
				} catch (Exception e) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Toast.makeText(OthersBlogActivity.this, "",
									Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}).start();
	}

	/**
	 * 添加关注
	 */
	public void sendAddAttentionRequest() {
		// Mirror of the cancel request: a "1" status sets the tag back to MENU_TAG_CANCEL, and any
		// exception shows a toast.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject jsonObject = EMobileHttpClientData
							.sendAddAttentionRequest(Constants.contactItem.id,
									moduleid, scopeid, userId);
					String resultStatus = jsonObject.getString("status");
					if (resultStatus.equals("1")) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								tvMenu.setTag(MENU_TAG_CANCEL);
								tvMenu.setText("");
							}
						});
					}
				} catch (Exception e) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Toast.makeText(OthersBlogActivity.this, "",
									Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Sends a follow application for a user whose page is not viewable. A null response is
	 * ignored. A "1" status swaps the apply icon and shows a toast. Other statuses do nothing
	 * visible.
	 */
	private void sendRequstAttentionReq() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject jsonObject = EMobileHttpClientData
							.sendRequestAttentionRequest(Constants.contactItem.id,
									moduleid, scopeid, userId);
					if (jsonObject != null) {
						String resultStatus = jsonObject.getString("status");
						if (resultStatus.equals("1")) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									ivApplyIcon
											.setImageResource(R.drawable.blog_gou);
									Toast.makeText(
											OthersBlogActivity.this,
											"",
											Toast.LENGTH_LONG).show();
								}
							});
						}
					}
				} catch (Exception e) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(OthersBlogActivity.this, "",
									Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}).start();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * The receiver is unregistered before the superclass teardown, so no broadcast reaches this
	 * activity after it is destroyed.
	 */
	@Override
	protected void onDestroy() {
		if (receiver != null) {
			unregisterReceiver();
		}
		super.onDestroy();
	}

	/**
	 * Called with an exception from a load-more. The followed-users and followers tabs roll back
	 * the page number that loadMoreDatas raised before the failed request. The blog tab has
	 * nothing to roll back. Every case shows a toast built from the exception.
	 */
	@Override
	public void moreDataException(Exception exception) {
		if (currentSelectIndex == 0) {
		} else if (currentSelectIndex == 1) {
			pageIndex4SheAttention--;
		} else if (currentSelectIndex == 2) {
			pageIndex4AttentionShe--;
		}
		ExceptionWorkAndToast.ExceptionToast(OthersBlogActivity.this, exception);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	/**
	 * Tab header clicks. Tapping the tab that is already active does nothing, and the first tap on
	 * a tab also creates its adapter and starts its first fetch.
	 */
	private View.OnClickListener mListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			// 我的日志
			case R.id.blog_others_main_layout_ll_weibo:
				if (currentSelectIndex != 0) {
					currentSelectIndex = 0;// 点击日志的时候currentSelectIndex的赋初值
					topButtonsSelect(currentSelectIndex);
					setBlogListViewAdapter();

				}
				break;
			// 我的关注
			case R.id.blog_others_main_layout_ll_myAttention:
				if (currentSelectIndex != 1) {
					currentSelectIndex = 1;
					topButtonsSelect(currentSelectIndex);
					setSheAttentionListAdapter();
				}
				break;
			// 关注我的
			case R.id.blog_others_main_layout_ll_attentionMe:
				if (currentSelectIndex != 2) {
					currentSelectIndex = 2;
					topButtonsSelect(currentSelectIndex);
					setAttentionSheListAdapter();
				}
				break;
			default:
				break;

			}
		}
	};

	/**
	 * Returns the next page for the active tab, or null when that tab has no next page or its
	 * parse fails. A failure in the request itself is not caught here and propagates to the
	 * caller. A parse failure is handed to showException with load type 2.
	 */
	@Override
	public ArrayList loadMoreDatas() throws Exception {
		ArrayList moreItems = null;
		switch (currentSelectIndex) {
		case 0:
			if (!hasNext) {
				lvBlogListView.setHasNext(false);
			} else {
				lvBlogListView.setHasNext(true);
				// The blog tab pages by the endDateStr cursor from the previous parse, so there is
				// no counter to advance.
				JSONObject jsonObject = sendBlogListRequest(2);
				try {
					moreItems = jsonToObject4BlogList(jsonObject, 2);
				} catch (Exception e) {
					showException(jsonObject, 2, e);
				}

			}
			break;
		case 1:
			if (!hasNext4SheAttention) {
				lvSheAttentionListView.setHasNext(false);
			} else {
				lvSheAttentionListView.setHasNext(true);
				// The page number is raised before the request, for example from 1 to 2, which is
				// why both failure paths lower it again.
				pageIndex4SheAttention++;
				JSONObject jsonObject = sendSheAttentionRequest(pageIndex4SheAttention);
				try {
					moreItems = jsonToObject4SheAttention(jsonObject);
				} catch (Exception e) {
					showException(jsonObject, 2, e);
				}
			}
			break;
		case 2:
			if (!hasNext4AttentionShe) {
				lvAttentionSheListView.setHasNext(false);
			} else {
				lvAttentionSheListView.setHasNext(true);
				pageIndex4AttentionShe++;
				JSONObject jsonObject = sendAttentionSheRequest(pageIndex4AttentionShe);
				try {
					moreItems = jsonToObject4AttentionShe(jsonObject);
				} catch (Exception e) {
					showException(jsonObject, 2, e);
				}
			}
			return moreItems;
		default:
			break;
		}

		return moreItems;
	}

	/**
	 * The hardware back key is consumed and treated like the on-screen back text; every other key
	 * goes to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.onBackPressed();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Created on the activity's thread, so message handling and posted runnables run on the UI
	 * thread, which the worker threads rely on for every view change.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			// After a followers load, hides the loading view, shows the list, updates the list's
			// has-next state from the parsed flag and ends the pull-refresh indicator.
			case REQUEST_CODE_SUCCESS_4_ATTENTIONSHE:
				mLoadingLayout.setVisibility(View.GONE);
				lvAttentionSheListView.setVisibility(View.VISIBLE);
				if (attentionSheAdapter != null) {
					attentionSheAdapter.notifyDataSetChanged();
				}
				if (hasNext4AttentionShe) {
					lvAttentionSheListView.setHasNext(true);
				} else {
					lvAttentionSheListView.setHasNext(false);
				}
				lvAttentionSheListView.onRefreshComplete();
				break;
			case REQUEST_CODE_FAILURE_4_ATTENTIONSHE:
				mLoadingLayout.setVisibility(View.GONE);
				lvAttentionSheListView.setVisibility(View.VISIBLE);

				lvAttentionSheListView.onRefreshComplete();
				break;
			case REQUEST_CODE_RELOGIN_4_ATTENTIONSHE:
				initAttentionSheListDatas();
				break;
			// Handles every blog first-page load, including pull refreshes, so the permission
			// layout and follow menu are decided again each time.
			case REQUEST_CODE_SUCCESS_4_BLOGLIST: {
				mLoadingLayout.setVisibility(View.GONE);
				if (hasPermissionAttention(status)) {
					// Statuses "3" and "4" mean the user is already followed, so the menu
					// unfollows. "1" and "2" make it follow. "5" and any other positive value hide
					// the menu.
					if (status.equals("3") || status.equals("4")) {
						tvMenu.setVisibility(View.VISIBLE);
						tvMenu.setText("");
						tvMenu.setTag(MENU_TAG_CANCEL); // 为关注状态
					} else if (status.equals("1") || status.equals("2")) {
						tvMenu.setVisibility(View.VISIBLE);
						tvMenu.setText("");
						tvMenu.setTag(MENU_TAG_ADD);// 添加关注
					} else if (status.equals("5")) {
						tvMenu.setVisibility(View.GONE);
					} else {
						tvMenu.setVisibility(View.GONE);
					}
					setTopButtonInfos();
					layoutTop.setVisibility(View.VISIBLE);// 我的日志 我的关注 关注我的 的布局
					rlHasPermissionLayout.setVisibility(View.VISIBLE);
					lvBlogListView.setVisibility(View.VISIBLE);// 日志内容
					if (myBlogAdapter != null) {
						myBlogAdapter.notifyDataSetChanged();
					}
					if (hasNext) {
						lvBlogListView.setHasNext(true);
					} else {
						lvBlogListView.setHasNext(false);
					}
					lvBlogListView.onRefreshComplete();

				} else {
					llNoPermissionLayout.setVisibility(View.VISIBLE);
					rlHasPermissionLayout.setVisibility(View.GONE);
					if (status != null) {
						if (status.equals("0")) {
							btnApplyAttention.setVisibility(View.VISIBLE);
							tvNoPermissionInfo.setText("" + userName + "");
						} else if (status.equals("-1")) {
							btnApplyAttention.setVisibility(View.GONE);
							tvNoPermissionInfo.setText("" + userName + "");
						}
					}
				}
			}
				break;
			case REQUEST_CODE_RELOGIN_4_BLOGLIST: {
				initBlogListDatas();
			}
				break;
			// A failed first blog load only clears the loading view and refresh indicator; the top
			// bar and list stay in whatever visibility they already had.
			case REQUEST_CODE_FAILURE_4_BLOGLIST: {
				mLoadingLayout.setVisibility(View.GONE);
				lvBlogListView.onRefreshComplete();

			}
				break;
			case REQUEST_CODE_FAILURE_4_SHEATTENTION:
				mLoadingLayout.setVisibility(View.GONE);
				lvSheAttentionListView.setVisibility(View.VISIBLE);

				lvSheAttentionListView.onRefreshComplete();

				break;
			// Same steps as the followers success case, applied to the followed-users list and its
			// flag.
			case REQUEST_CODE_SUCCESS_4_SHEATTENTION:
				mLoadingLayout.setVisibility(View.GONE);
				lvSheAttentionListView.setVisibility(View.VISIBLE);
				if (sheAttentionAdapter != null) {
					sheAttentionAdapter.notifyDataSetChanged();
				}
				if (hasNext4SheAttention) {
					lvSheAttentionListView.setHasNext(true);
				} else {
					lvSheAttentionListView.setHasNext(false);
				}
				lvSheAttentionListView.onRefreshComplete();
				break;
			case REQUEST_CODE_RELOGIN_4_SHEATTENTION:
				initSheAttentionListDatas();
				break;
			default:
				break;
			}

		}
	};

	/**
	 * Pull-to-refresh resets the active tab's paging cursor (empty end date, or page 1) and
	 * reloads it from the start.
	 */
	@Override
	public void onRefresh() {
		switch (currentSelectIndex) {
		case 0:
			endDateStr = "";// 把之前存在end_date清空，实际上就是此时顶部刷新，设置成空，因为有下拉刷新。
			initBlogListDatas();
			break;
		case 1:
			pageIndex4SheAttention = 1;// 她关注的来说，顶部刷新，只需要加载第一页。
			initSheAttentionListDatas();
			break;
		case 2:
			pageIndex4AttentionShe = 1;
			initAttentionSheListDatas();
			break;
		default:
			break;
		}

	}

	/**
	 * Listens on LocalBroadcastManager, so only broadcasts sent inside this app with this action
	 * reach onReceiveResponse.
	 */
	private void registerReceiver() {
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				onReceiveResponse(intent);
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.calvivik.pad.blog.broadcast");
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
				filter);
	}

	private void unregisterReceiver() {
		if (receiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(
					receiver);
		}
	}

	/**
	 * Only handles the comment broadcast. It finds the first loaded post whose work date equals
	 * "WorkDate" and whose user id equals "BlogId", appends the comment, creating the list if
	 * needed, and stops at that match. With no match, nothing changes.
	 */
	private void onReceiveResponse(Intent intent) {
		if (intent != null) {
			int requestCode = intent.getIntExtra("RequestCode", -1);
			if (requestCode == BlogConstant.SEND_BROADCAST_CODE_4_DISCUSS) {
				DiscussInfo discussInfo = (DiscussInfo) intent
						.getSerializableExtra("DiscussInfo");
				String wDate = intent.getStringExtra("WorkDate");
				String blogId = intent.getStringExtra("BlogId");
				if (blogListDatas != null && discussInfo != null) {
					for (BlogInfo blogInfo : blogListDatas) {
						if (blogInfo.getWorkDate().equals(wDate)
								&& blogInfo.getUserId().equals(blogId)) {
							ArrayList<DiscussInfo> dInfos = blogInfo
									.getDiscussInfos();
							if (dInfos == null) {
								dInfos = new ArrayList<DiscussInfo>();
								blogInfo.setDiscussInfos(dInfos);
							}
							dInfos.add(discussInfo);
							if (myBlogAdapter != null) {
								myBlogAdapter.notifyDataSetChanged();
							}
							break;
						}
					}
				}
			}
		}
	}
}
