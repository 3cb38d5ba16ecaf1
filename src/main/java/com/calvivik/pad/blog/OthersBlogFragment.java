/*
 * Shows the work blog of the user named in the fragment arguments, with three tabs: that user's
 * posts, the people they follow, and their followers. onCreateView reads the arguments once and
 * loads the post tab at once; each follow tab gets its adapter and first load only the first time
 * it is selected. Each load runs on a background thread that calls EMobileHttpClientData and
 * parses the JSON into model lists. It then posts the list swap to mHandler and sends a result
 * code, so the swap always runs before the UI update. Paging state per tab (a date cursor for
 * posts, a page index for the follow lists) is shared by refresh, load-more and the error
 * callbacks that roll it back. The menu and apply button send follow, unfollow and follow-request
 * calls whose results change the menu's tag and text.
 */
package com.calvivik.pad.blog;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvivik.pad.R;
import com.calvivik.pad.WorkCenterPadActivity;
import com.calvivik.view.AsynImage.cache.ImageLoader;
import com.calvivik.view.blog.BlogConstant;
import com.calvivik.view.blog.BlogBaseFragment;
import com.calvivik.view.blog.adapter.BlogAttentionMeAdapter;
import com.calvivik.view.blog.adapter.BlogMyBlogAdapter;
import com.calvivik.view.blog.common.AttentionInfo;
import com.calvivik.view.blog.common.BlogInfo;
import com.calvivik.view.blog.common.BlogLocation;
import com.calvivik.view.blog.common.DiscussInfo;
import com.calvivik.view.common.DensityUtil;
import com.calvivik.view.http.EMobileHttpClientData;
import com.calvivik.view.util.Constants;
import com.calvivik.view.util.ExceptionWorkAndToast;
import com.calvivik.view.widget.PullRefreshAndBottomLoadListView;
import com.calvivik.view.widget.RefreshableListView;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class OthersBlogFragment extends BlogBaseFragment implements
		RefreshableListView.OnRefreshListener,PullRefreshAndBottomLoadListView.OnLoadMoreDataListener,
		RefreshableListView.ListViewScrollListener,PullRefreshAndBottomLoadListView.OnLoadMoreDataListenerException,
		View.OnClickListener {
	private LinearLayout layoutTop;

	private TextView tvBack, tvTitle, tvMenu;
	private ImageView ivIcon;

	private LinearLayout llBlogLayout, llSheAttentionLayout,
			llAttentionSheLayout;

	private ImageView ivBlogIcon, ivSheAttentionIcon, ivAttentionSheIcon;

	private TextView tvAttentionShe, tvSheAttention, tvBlog;

	private TextView tvBlogNum, tvSheAttentionNum, tvAttentionSheNum;
	private LinearLayout mLoadingLayout;
	private PullRefreshAndBottomLoadListView lvBlogListView,
			lvSheAttentionListView, lvAttentionSheListView;

	private ImageView ivIndicator;

	/**
	 * Indexed by tab number (0 posts, 1 people this user follows, 2 followers); topButtonsSelect
	 * shows only the entry matching the selected index.
	 */
	private ListView[] lvTabsListViews = new ListView[3];

	/**
	 * Backs myBlogAdapter; it is cleared and refilled in place on the UI thread so the adapter
	 * keeps the same list reference.
	 */
	private ArrayList<BlogInfo> blogListDatas = new ArrayList<BlogInfo>();

	private ArrayList<AttentionInfo> sheAttentionListDatas = new ArrayList<AttentionInfo>();

	private ArrayList<AttentionInfo> attentionSheListDatas = new ArrayList<AttentionInfo>();

	private BlogMyBlogAdapter myBlogAdapter;

	private BlogAttentionMeAdapter sheAttentionAdapter,attentionSheAdapter;

	private Button btnApplyAttention;

	private View rootView;
	
	private String imageUrl;

	private Context context;

	/**
	 * 判断状态
	 */
	private String status;

	private RelativeLayout rlHasPermissionLayout;

	private LinearLayout llNoPermissionLayout;

	private TextView tvNoPermissionInfo;

	private ImageView ivApplyIcon;

	/** 用户ID */
	private String userId;

	/** sex */
	private String sex;

	private String userName;

	private String subName;

	private String jobTitle;

	private String deptName;

	/**
	 * 当前用户的ID
	 */
	private String currentUserId;

	private String isCurrentUser;

	/**
	 * 当前模块id
	 */
	private String moduleid;

	/**
	 * 当前作用域id
	 */
	private String scopeid;

	private int currentIndicatorLeft;

	/**
	 * 指示器宽度
	 */
	private int indicatorWidth;

	/**
	 * 微博总数
	 */
	private String blogCount;

	/**
	 * 关注总数
	 */
	private String attentionCount;

	/**
	 * 粉丝总数
	 */
	private String attentionMeCount;

	/**
	 * 今天是否发过
	 */
	private String todayIsSubmit;

	/**
	 * 微博功能是否开启
	 */
	private String blogEnable;

	/**
	 * Selected tab: 0 posts, 1 the "she attention" list, 2 the "attention she" list. Error and
	 * load-more callbacks branch on this value at the moment they run.
	 */
	private int currentSelectIndex = 0;

	private ImageLoader mImageLoader;

	/**
	 * Cursor for the post list: each parse stores the server's "enddatestr" here and the next
	 * request sends it back. onRefresh resets it to "" to start from the newest posts again.
	 */
	private String endDateStr = "";

	/**
	 * Page state for the "she attention" tab; the index is raised before a load-more request and
	 * lowered again by the error callbacks if that request fails.
	 */
	private int pageCount4SheAttention, pageIndex4SheAttention = 1;

	/**
	 * Set from each response's "ishavenext" field ("1" means true) and copied into the matching
	 * list view's setHasNext before it loads more.
	 */
	private boolean hasNext,hasNext4SheAttention,hasNext4AttentionShe;

	/**
	 * Page state for the "attention she" tab, kept the same way as the "she attention" fields.
	 */
	private int pageCount4AttentionShe,pageIndex4AttentionShe = 1;
	
	/**
	 * Message codes for mHandler: the hundreds digit names the tab (1 posts, 2 "she attention", 3
	 * "attention she") and the last digit is 0 for success, 1 for re-login, 2 for failure.
	 */
	private static final int REQUEST_CODE_SUCCESS_4_BLOGLIST = 100;
	private static final int REQUEST_CODE_RELOGIN_4_BLOGLIST = 101;
	private static final int REQUEST_CODE_FAILURE_4_BLOGLIST = 102;
	private static final int REQUEST_CODE_SUCCESS_4_SHEATTENTION = 200;
	private static final int REQUEST_CODE_RELOGIN_4_SHEATTENTION = 201;
	private static final int REQUEST_CODE_FAILURE_4_SHEATTENTION = 202;
	private static final int REQUEST_CODE_SUCCESS_4_ATTENTIONSHE = 300;
	private static final int REQUEST_CODE_RELOGIN_4_ATTENTIONSHE = 301;
	private static final int REQUEST_CODE_FAILURE_4_ATTENTIONSHE = 302;
	/**
	 * Values stored as the tag of tvMenu; onClick reads the tag to decide whether a tap adds or
	 * cancels the follow.
	 */
	private static final int MENU_TAG_ADD = 1;
	private static final int MENU_TAG_CANCEL = 2;
	/**
	 * Created with the no-argument constructor, so it runs messages on the looper of the thread
	 * that builds the fragment. Loader threads post their list swap here before sending the result
	 * code, and the queue runs them in that order.
	 */
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Success cases refresh the adapter and end the pull-to-refresh. Re-login cases simply
			// rerun the first load of that tab. Failure cases hide the loading overlay and end the
			// refresh without touching the data.
			switch (msg.what)
			{
				case REQUEST_CODE_SUCCESS_4_BLOGLIST:
					mLoadingLayout.setVisibility(View.GONE);

					// status is the value the last post-list response wrote; any value above zero
					// counts as having permission to view the posts.
					if (hasPermissionAttention(status))
					{
						// status "3" or "4" shows the menu as a cancel action, "1" or "2" as an
						// add action, and any other permitted value hides the menu.
						if (status.equals("3") || status.equals("4"))
						{
							tvMenu.setVisibility(View.VISIBLE);
							tvMenu.setText(getString(R.string.cancel_attention));
							tvMenu.setTag(MENU_TAG_CANCEL);
						}
						else if (status.equals("1") || status.equals("2"))
						{
							tvMenu.setVisibility(View.VISIBLE);
							tvMenu.setText("添加关注");
							tvMenu.setTag(MENU_TAG_ADD);
						}
						else if (status.equals("5"))
						{
							tvMenu.setVisibility(View.GONE);
						}
						else
						{
							tvMenu.setVisibility(View.GONE);
						}
						// The header, indicator and list were hidden by setBlogListViewAdapter
						// while the first load ran; they are shown only once a permitted response
						// has arrived.
						setTopButtonInfos();
						layoutTop.setVisibility(View.VISIBLE);
						ivIndicator.setVisibility(View.VISIBLE);
						rlHasPermissionLayout.setVisibility(View.VISIBLE);
						lvBlogListView.setVisibility(View.VISIBLE);
						if (myBlogAdapter != null)
						{
							myBlogAdapter.notifyDataSetChanged();
						}
						
						if (hasNext)
						{
							lvBlogListView.setHasNext(true);
						}
						else
						{
							lvBlogListView.setHasNext(false);
						}
						lvBlogListView.onRefreshComplete();
					}
					else
					{
						// No permission: the post area is swapped for the explanation panel.
						// Status "0" also shows the follow-request button, while "-1" hides it.
						llNoPermissionLayout.setVisibility(View.VISIBLE);
						rlHasPermissionLayout.setVisibility(View.GONE);
						// A null status leaves the panel text and button as they were in the
						// layout.
						if (status != null)
						{
							if (status.equals("0"))
							{
								btnApplyAttention.setVisibility(View.VISIBLE);
								tvNoPermissionInfo.setText("你当前不具有对" + userName + "工作微博的查看权限，"
										+ "请联系对方将微博分享给你或向他发关注申请！");
							}
							else if (status.equals("-1"))
							{
								btnApplyAttention.setVisibility(View.GONE);
								tvNoPermissionInfo.setText("你当前不具有对" + userName + "工作微博的查看权限，"
										+ "请联系对方将微博分享给你!");
							}
						}
					}
					break;
				case REQUEST_CODE_RELOGIN_4_BLOGLIST:
					initBlogListDatas();
					break;
				// A failed post refresh leaves blogListDatas unchanged and only stops the loading
				// indicators.
				case REQUEST_CODE_FAILURE_4_BLOGLIST:
					mLoadingLayout.setVisibility(View.GONE);
					lvBlogListView.onRefreshComplete();
					break;
				// The follow lists are hidden while their first load runs, so both success and
				// failure make them visible again.
				case REQUEST_CODE_SUCCESS_4_SHEATTENTION:
					mLoadingLayout.setVisibility(View.GONE);
					lvSheAttentionListView.setVisibility(View.VISIBLE);
					if(sheAttentionAdapter != null){
						sheAttentionAdapter.notifyDataSetChanged();
					}
					
					if(hasNext4SheAttention){
						lvSheAttentionListView.setHasNext(true);
					}else{
						lvSheAttentionListView.setHasNext(false);
					}
					lvSheAttentionListView.onRefreshComplete();
					break;
				case REQUEST_CODE_RELOGIN_4_SHEATTENTION:
					initSheAttentionListDatas();
					break;
				case REQUEST_CODE_FAILURE_4_SHEATTENTION:
					mLoadingLayout.setVisibility(View.GONE);
					lvSheAttentionListView.setVisibility(View.VISIBLE);
					lvSheAttentionListView.onRefreshComplete();
					break;
				case REQUEST_CODE_SUCCESS_4_ATTENTIONSHE:
					mLoadingLayout.setVisibility(View.GONE);
					lvAttentionSheListView.setVisibility(View.VISIBLE);
					if(attentionSheAdapter != null){
						attentionSheAdapter.notifyDataSetChanged();
					}
					
					if(hasNext4AttentionShe){
						lvAttentionSheListView.setHasNext(true);
					}else{
						lvAttentionSheListView.setHasNext(false);
					}
					lvAttentionSheListView.onRefreshComplete();
					break;
				case REQUEST_CODE_RELOGIN_4_ATTENTIONSHE:
					initAttentionSheListDatas();
					break;
				case REQUEST_CODE_FAILURE_4_ATTENTIONSHE:
					mLoadingLayout.setVisibility(View.GONE);
					lvAttentionSheListView.setVisibility(View.VISIBLE);
					lvAttentionSheListView.onRefreshComplete();
					break;
			}
		}
	};

	/**
	 * 指定按钮点击监听
	 */
	private View.OnClickListener mListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// Each tab reacts only when it is not already selected. Picking it moves the
			// indicator, and its set*Adapter call creates the adapter and starts the first load
			// only once.
			case R.id.blog_others_main_layout_ll_attentionMe:
				if (currentSelectIndex != 2) {
					currentSelectIndex = 2;
					topButtonsSelect(currentSelectIndex);
					setAttentionSheListAdapter();
				}
				break;

			case R.id.blog_others_main_layout_ll_myAttention:
				if (currentSelectIndex != 1) {
					currentSelectIndex = 1;
					topButtonsSelect(currentSelectIndex);
					setSheAttentionListAdapter();
				}
				break;

			case R.id.blog_others_main_layout_ll_weibo:
				if (currentSelectIndex != 0) {
					currentSelectIndex = 0;
					topButtonsSelect(currentSelectIndex);
					setBlogListViewAdapter();
				}
				break;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// The view and all its state are built once and reused. When the fragment is shown again,
		// the arguments are not reread and no new load starts.
		if (rootView == null) {
			rootView = inflater
					.inflate(R.layout.blog_others_main_layout, container,false);
			// Expects arguments holding "userName", "userId", "moduleid", "scopeid" and
			// "imageUrl". A fragment with no arguments bundle fails here.
			Bundle bundle = getArguments();
			userName = bundle.getString("userName");
			userId = bundle.getString("userId");
			moduleid = bundle.getString("moduleid");
			scopeid = bundle.getString("scopeid");
			imageUrl = bundle.getString("imageUrl");
			mImageLoader = ImageLoader.getInstance(activity);

			initViews(rootView);
			initParams();
			setBlogListViewAdapter();
			registerListener();
		}
		// 缓存的rootView需要判断是否已经被加过parent，如果有parent需要从parent删除，
		// 要不然会发生这个rootview已经有parent的错误。
		ViewGroup parent = (ViewGroup) rootView.getParent();
		// A cached rootView may still be attached to the container it was last added to. It is
		// detached first, because a view with a parent cannot be returned for attaching again.
		if (parent != null) {
			parent.removeView(rootView);
		}
		return rootView;
	}

	// 初始化控件
	private void initViews(View view) {
		// Only looks up views. initParams and the adapter setup that follow depend on every field
		// assigned here.
		tvBack = (TextView) view.findViewById(R.id.back);
		ivIcon = (ImageView) view
				.findViewById(R.id.blog_others_main_iv_icon);
		tvTitle = (TextView) view
				.findViewById(R.id.blog_others_main_tv_title);
		tvMenu = (TextView) view.findViewById(R.id.menu);
		// Default tag, so a tap on the menu before any response counts as a cancel.
		tvMenu.setTag(MENU_TAG_CANCEL);
		layoutTop = (LinearLayout) view
				.findViewById(R.id.blog_others_main_layout_ll_top);

		llBlogLayout = (LinearLayout) view
				.findViewById(R.id.blog_others_main_layout_ll_weibo);
		llSheAttentionLayout = (LinearLayout) view
				.findViewById(R.id.blog_others_main_layout_ll_myAttention);
		llAttentionSheLayout = (LinearLayout) view
				.findViewById(R.id.blog_others_main_layout_ll_attentionMe);

		ivBlogIcon = (ImageView) view
				.findViewById(R.id.blog_others_main_layout_iv_weiboIcon);
		ivSheAttentionIcon = (ImageView) view
				.findViewById(R.id.blog_others_main_layout_iv_myAttentionIcon);
		ivAttentionSheIcon = (ImageView) view
				.findViewById(R.id.blog_others_main_layout_iv_attentionMeIcon);

		tvBlog = (TextView) view
				.findViewById(R.id.blog_others_main_layout_tv_weibo);
		tvSheAttention = (TextView) view
				.findViewById(R.id.blog_others_main_layout_tv_myAttention);
		tvAttentionShe = (TextView) view
				.findViewById(R.id.blog_others_main_layout_tv_attentionMe);

		tvBlogNum = (TextView) view
				.findViewById(R.id.blog_others_main_layout_tv_weiboNum);
		tvSheAttentionNum = (TextView) view
				.findViewById(R.id.blog_others_main_layout_tv_myAttentionNum);
		tvAttentionSheNum = (TextView) view
				.findViewById(R.id.blog_others_main_layout_tv_attentionMeNum);

		llNoPermissionLayout = (LinearLayout) view
				.findViewById(R.id.blog_others_main_ll_no_permission_layout);
		ivApplyIcon = (ImageView) view
				.findViewById(R.id.blog_others_main_iv_applyIcon);
		tvNoPermissionInfo = (TextView) view
				.findViewById(R.id.blog_others_main_tv_descriptionInfo);
		btnApplyAttention = (Button) view
				.findViewById(R.id.blog_others_main_btn_applyAttention);
		rlHasPermissionLayout = (RelativeLayout) view
				.findViewById(R.id.blog_others_main_rl_has_permission_layout);

		mLoadingLayout = (LinearLayout) view
				.findViewById(R.id.fullscreen_loading_style);
		// The full-screen loading overlay stays up until the first result message hides it.
		mLoadingLayout.setVisibility(View.VISIBLE);
		
		lvBlogListView = (PullRefreshAndBottomLoadListView) view
				.findViewById(R.id.blog_others_main_layout_lv_weibolist);
		lvSheAttentionListView = (PullRefreshAndBottomLoadListView) view
				.findViewById(R.id.blog_others_main_layout_lv_SheAttentionList);
		lvAttentionSheListView = (PullRefreshAndBottomLoadListView) view
				.findViewById(R.id.blog_others_main_layout_lv_attentionSheList);

		ivIndicator = (ImageView) view
				.findViewById(R.id.blog_others_main_layout_iv_indicator);
	}

	// 初始化参数
	private void initParams() {
		// With no "userName" argument, the title shows the literal text "null".
		tvTitle.setText(userName == null ? "null"
				: (userName + getString(R.string.Work_micro_blog)));

		// Filled in tab order so topButtonsSelect can match the array index against
		// currentSelectIndex.
		lvTabsListViews[0] = lvBlogListView;
		lvTabsListViews[1] = lvSheAttentionListView;
		lvTabsListViews[2] = lvAttentionSheListView;

		if(imageUrl != null)
		{
			// Builds the avatar thumbnail URL by swapping "client" for "downloadpic" in the server
			// address and adding the image path with thumbnail=1.
			String url = Constants.serverAdd.replace("client",
					"downloadpic")
					+ "?url="
					+ imageUrl + "&thumbnail=1";
			mImageLoader.DisplayImage(url, ivIcon, false);
		}
		else
		{
			ivIcon.setImageResource(R.drawable.widget_dface_loading);
		}
		// 获取屏幕宽度
		WindowManager m = activity.getWindowManager();
		// Display.getWidth gives the width in pixels of the default display.
		Display d = m.getDefaultDisplay();
		int screenWidth = d.getWidth();
		// 指示器大小
		indicatorWidth = (screenWidth - DensityUtil.dip2px(activity, 480)) / 3;
		// Indicator width is what remains after the pixel value DensityUtil gives for 480 dp,
		// split over three tabs. For example, with a 1280-pixel screen and 480 pixels for the 480
		// dp, it is (1280 − 480) / 3 = 266 after integer division.
		ViewGroup.LayoutParams params = ivIndicator.getLayoutParams();
		// 强制设置Indicator的宽度
		params.width = indicatorWidth;
		ivIndicator.setLayoutParams(params);

	}
	
	// 设置微博、我关注、关注我的数量信息
	private void setTopButtonInfos() {
		// Counts come from the last refresh response; the "" prefix turns a null count into the
		// text "null" instead of throwing.
		tvBlogNum.setText("" + blogCount);
		tvSheAttentionNum.setText("" + attentionCount);
		tvAttentionSheNum.setText("" + attentionMeCount);

		// 性别
		if (!StringUtils.isBlank(sex) && sex.equals("0")) {
			tvSheAttention.setText(activity.getString(R.string.his_attention));
			tvAttentionShe.setText(activity.getString(R.string.his_fans));
		} else {
			tvSheAttention.setText(activity.getString(R.string.his_attention));
			tvAttentionShe.setText(activity.getString(R.string.his_fans));
		}

	}
	
	/**
	 * Parses status as an integer and returns true only when it is greater than zero. For example,
	 * "3" gives true, "0" and "-1" give false, and null or non-numeric text gives false without
	 * throwing.
	 */
	private boolean hasPermissionAttention(String status){
		boolean hasPermission = false;
		if(status != null){
			try{
				int permission = Integer.valueOf(status);
				if(permission > 0){
					hasPermission = true;
				}
			}catch(NumberFormatException e){
				
			}
		}
		return hasPermission;
	}
	
	/**
	 * 微博列表发送请求
	 * @param loadMoreDataType 1刷新  2加载更多
	 */
	private JSONObject sendBlogListRequest(int loadMoreDataType) throws Exception{
		// Asks for 20 posts of userId. The first argument is the id in Constants.contactItem,
		// endDateStr is the paging cursor, and loadMoreDataType is 1 for refresh or 2 for
		// load-more.
		JSONObject jsonObject = EMobileHttpClientData.getMyBlogInfosById(
				Constants.contactItem.id, moduleid, scopeid, String.valueOf(20), endDateStr, loadMoreDataType, userId);
		return jsonObject;
	}
	
	/**
	 * 初始化微博列表数据
	 */
	private void initBlogListDatas() {
		// Runs the request off the UI thread, since the HTTP call blocks.
		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject jsonObject = null;
				try {
					jsonObject = sendBlogListRequest(1);
					// status is stored before parsing so the success message can pick between the
					// post view and the no-permission panel. A null or non-numeric status throws
					// here and goes to showException.
					status = jsonObject.getString("status");
					// Without permission, the response is not parsed and the list is not replaced,
					// but the success message is still sent so the no-permission panel appears.
					if (Integer.valueOf(status)>0){
						final ArrayList<BlogInfo> list = jsonToObject4BlogList(jsonObject, 1);
						// The swap is posted before the success message is sent. Both go through
						// the same queue, so the adapter already sees the new list when the
						// success case runs.
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								blogListDatas.clear();
								if(list != null){
									blogListDatas.addAll(list);
								}
								if(myBlogAdapter != null){
									myBlogAdapter.notifyDataSetChanged();
								}
							}
						});
					}
					if(mHandler != null){
						mHandler.sendEmptyMessage(REQUEST_CODE_SUCCESS_4_BLOGLIST);
					}
				} catch (Exception e) {
					// Any failure, whether network, missing JSON field or number parsing, is
					// handed to showException as a refresh (type 1).
					showException(jsonObject, 1, e);
				}
			}
		}).start();
	}
	
	/**
	 * Reacts according to the tab selected at the moment it is called. A refresh error (1) sends
	 * that tab's failure message. A load-more error (2) undoes the page increment on the two
	 * follow tabs; the post tab pages by date, so it has nothing to undo.
	 */
	@Override
	protected void doAfterReceiveErrorData(int loadMoreDataType)
	{
		if(currentSelectIndex == 0)
		{
			if(loadMoreDataType == 1)
			{
				if(mHandler != null)
				{
					mHandler.sendEmptyMessage(REQUEST_CODE_FAILURE_4_BLOGLIST);
				}
			}
		}
		else if(currentSelectIndex == 1)
		{
			if(loadMoreDataType == 1)
			{
				if(mHandler != null)
				{
					mHandler.sendEmptyMessage(REQUEST_CODE_FAILURE_4_SHEATTENTION);
				}
			}else if(loadMoreDataType == 2)
			{
				// Undoes the ++ that loadMoreDatas applied before the request, so the next
				// load-more asks for the same page again.
				pageIndex4SheAttention --;
			}
		}
		else if(currentSelectIndex == 2)
		{
			if(loadMoreDataType == 1)
			{
				if(mHandler != null)
				{
					mHandler.sendEmptyMessage(REQUEST_CODE_FAILURE_4_ATTENTIONSHE);
				}
			}else if(loadMoreDataType == 2)
			{
				pageIndex4AttentionShe --;
			}
		}
	}

	/**
	 * Json转化成对应的数据模型对象
	 * 
	 * @param loadMoreDataType 1刷新  2加载更多
	 */
	private ArrayList<BlogInfo> jsonToObject4BlogList(JSONObject jsonObject, int loadMoreDataType) throws Exception
	{
		// Fills hasNext, currentUserId and endDateStr for every call, but fills the profile fields
		// and counts only on refresh (1). Any missing required field throws JSONException out of
		// the whole parse.
		ArrayList<BlogInfo> list = new ArrayList<BlogInfo>();
		// "ishavenext" is trimmed and parsed; only 1 sets hasNext, and non-numeric text throws.
		hasNext = Integer.valueOf(jsonObject.getString("ishavenext").trim()) == 1?true:false;

		// 当前用户ID
		currentUserId = jsonObject.getString("currentuserid");
		// Stored even on load-more, so each page moves the cursor forward for the next request.
		endDateStr = jsonObject.getString("enddatestr");


		if(loadMoreDataType == 1){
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
			sex = userInfoObj.getString("sex");
		}
		
		// The post array is read from the key "discessList".
		JSONArray jsonArray = jsonObject.getJSONArray("discessList");
		
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsobj = jsonArray.getJSONObject(i);
			BlogInfo blogInfo = new BlogInfo();
			blogInfo.setId(jsobj.getString("id"));
			blogInfo.setManagerId(jsobj.getString("managerid"));
			blogInfo.setImageUrl(jsobj.getString("imageurl"));
			blogInfo.setIsReplenish(jsobj.getString("isReplenish"));
			blogInfo.setUserId(jsobj.getString("userid"));
			blogInfo.setName(jsobj.getString("username"));
			blogInfo.setDuty(jsobj.getString("jobtitle"));
			blogInfo.setIsNew(jsobj.getString("isnew"));
			blogInfo.setCreateDate(jsobj.getString("createdate"));
			blogInfo.setCreateTime(jsobj.getString("createtime"));
			// 心情
			try {
				// The mood is optional: a missing "appItemVo" object leaves the mood null instead
				// of failing the post.
				JSONObject moodJson = jsobj.getJSONObject("appItemVo");
				blogInfo.setMood(moodJson.getString("id"));
			} catch (Exception e) {
				blogInfo.setMood(null);
			}
			String content = jsobj.getString("content");
			// Each "<div" opening is rewritten as "<br"; for example "<div>a</div>" becomes
			// "<br>a</div>".
			if(content.contains("<div"))
			{
				content = content.replace("<div", "<br");
			}
			
			if(content.contains("<div/>"))
			{
				content = content.replace("<div", "<br/>");
			}
			blogInfo.setContent(content);
			
			// 微博得分
			blogInfo.setExponent(jsobj.getString("score"));
			blogInfo.setIsHasLocation(jsobj.getString("isHasLocation"));
			blogInfo.setLastUpdatetime(jsobj.getString("lastUpdatetime"));
			blogInfo.setWorkDate(jsobj.getString("workdate"));
			blogInfo.setComeFrom(jsobj.getString("comefrom"));

			// 图文信息及图片id
			try {
				// The rich-content block is optional. If it is missing, the stack trace is printed
				// and the html, text and image-id fields stay unset.
				JSONObject joContent = jsobj.getJSONObject("contents");
				String htmlContent = joContent.getString("htmlstr");
				if(htmlContent.contains("<div"))
				{
					htmlContent = htmlContent.replace("<div", "<br");
				}
				
				if(htmlContent.contains("<div/>"))
				{
					htmlContent = htmlContent.replace("<div", "<br/>");
				}
				blogInfo.setHtmlContent(htmlContent);
				blogInfo.setTextContent(joContent.getString("textstr"));
				blogInfo.setImageIds(joContent.getString("imageids"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			// 经纬度信息
			try {
				// Location data is optional. Any failure inside this block, such as a missing key
				// or a value without a comma, leaves the post's location list unset.
				JSONArray jaLocation = jsobj.getJSONArray("locationList");
				if (jaLocation != null) {
					ArrayList<BlogLocation> locationList = new ArrayList<BlogLocation>();
					for (int j = 0; j < jaLocation.length(); j++) {
						JSONObject object = jaLocation.getJSONObject(j);
						BlogLocation location = new BlogLocation();
						location.setLocationAddress(object
								.getString("locationName"));
						location.setCreateTime(object.getString("createtime"));
						String latLng = object.getString("location");
						if (latLng != null) {
							// "location" is split on commas; the first part becomes the latitude
							// and the second the longitude.
							String[] latLngParts = latLng.split(",");
							location.setLatitude(latLngParts[0]);
							location.setLongitude(latLngParts[1]);
						}
						locationList.add(location);
					}
					blogInfo.setLocationList(locationList);
				}
			} catch (Exception e) {
				
			}

			// 评论list
			ArrayList<DiscussInfo> discussList = new ArrayList<DiscussInfo>();
			// Unlike the blocks above, "replyVoArray" is required. If it is missing, the whole
			// page fails to parse.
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
			
			// Posts keep the server's order in the returned list.
			list.add(blogInfo);
		}
		
		return list;
		
	}
	
	// 微博ListView适配器
	private void setBlogListViewAdapter() {
		// Only the first call does anything. It hides the list and header behind the loading
		// overlay, wires this fragment as refresh, load-more, scroll and error listener, and
		// starts the first load.
		if (myBlogAdapter == null) {
			mLoadingLayout.setVisibility(View.VISIBLE);
			lvBlogListView.setVisibility(View.GONE);
			layoutTop.setVisibility(View.GONE);
			ivIndicator.setVisibility(View.GONE);
			// The adapter wraps blogListDatas itself, so later in-place changes to that list show
			// after notifyDataSetChanged.
			myBlogAdapter = new BlogMyBlogAdapter(activity, moduleid, scopeid, blogListDatas);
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
	 * Back, menu and the apply button go to this fragment's onClick; the three tab headers go to
	 * mListener.
	 */
	private void registerListener() {
		tvBack.setOnClickListener(this);
		tvMenu.setOnClickListener(this);
		llBlogLayout.setOnClickListener(mListener);
		llSheAttentionLayout.setOnClickListener(mListener);
		llAttentionSheLayout.setOnClickListener(mListener);
		btnApplyAttention.setOnClickListener(this);
		// Opens the tapped follower. If it is the id in Constants.contactItem, the own-blog
		// fragment opens; otherwise another OthersBlogFragment opens in the right pane with that
		// user's name, id and image.
		lvAttentionSheListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The list position is shifted by one, so position 1 maps to element 0 of
				// attentionSheListDatas.
				AttentionInfo attentionInfo = attentionSheListDatas.get(position - 1);
				if(attentionInfo.getUserId().equals(Constants.contactItem.id)){
					if (activity instanceof WorkCenterPadActivity) {
						((WorkCenterPadActivity) activity).addFragment(
								moduleid, scopeid, "", "",
								"IDENTIFIER_4_MY_BLOG", R.id.right, false, null);
					}
				}else{
					Bundle bundle = new Bundle();
					bundle.putString("userName", attentionInfo.getUserName());
					bundle.putString("userId", attentionInfo.getUserId());
					bundle.putString("imageUrl", attentionInfo.getImageUrl());
					if (activity instanceof WorkCenterPadActivity) {
						((WorkCenterPadActivity) activity).addFragment(
								moduleid, scopeid, "", "",
								"IDENTIFIER_4_OTHERS_BLOG", R.id.right, false, bundle);
					}
				}
				
			}
		});
		
		// Same navigation for the "she attention" list, using sheAttentionListDatas with the same
		// one-position offset.
		lvSheAttentionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				AttentionInfo attentionInfo = sheAttentionListDatas.get(position - 1);
				if(attentionInfo.getUserId().equals(Constants.contactItem.id)){
					if (activity instanceof WorkCenterPadActivity) {
						((WorkCenterPadActivity) activity).addFragment(
								moduleid, scopeid, "", "",
								"IDENTIFIER_4_MY_BLOG", R.id.right, false, null);
					}
				}else{
					Bundle bundle = new Bundle();
					bundle.putString("userName", attentionInfo.getUserName());
					bundle.putString("userId", attentionInfo.getUserId());
					bundle.putString("imageUrl", attentionInfo.getImageUrl());
					if (activity instanceof WorkCenterPadActivity) {
						((WorkCenterPadActivity) activity).addFragment(
								moduleid, scopeid, "", "",
								"IDENTIFIER_4_OTHERS_BLOG", R.id.right, false, bundle);
					}
				}
				
			}
		});
	}

	// 顶部按钮选中效果设置
	private void topButtonsSelect(int selectPos) {
		// Only the list at the selected index stays visible; the other two are set to GONE.
		for (int i = 0; i < lvTabsListViews.length; i++) {
			lvTabsListViews[i]
					.setVisibility(i == selectPos ? View.VISIBLE : View.GONE);
		}
		if (selectPos == 0) {

			// Slides the indicator from where the previous selection left it to the tab's left
			// edge over 100 ms. fillAfter keeps it at the end point, and currentIndicatorLeft
			// records that point as the start of the next move.
			TranslateAnimation animation = new TranslateAnimation(
					currentIndicatorLeft, llBlogLayout.getLeft(), 0, 0);
			animation.setInterpolator(new LinearInterpolator());
			animation.setDuration(100);
			animation.setFillAfter(true);
			ivIndicator.startAnimation(animation);
			currentIndicatorLeft = llBlogLayout.getLeft();
			tvBlog.setTextColor(Color.parseColor("#4ac0a1"));
			tvSheAttention.setTextColor(Color.parseColor("#000000"));
			tvAttentionShe.setTextColor(Color.parseColor("#000000"));
		} else if (selectPos == 1) {
			TranslateAnimation animation = new TranslateAnimation(
					currentIndicatorLeft, llSheAttentionLayout.getLeft(), 0, 0);
			animation.setInterpolator(new LinearInterpolator());
			animation.setDuration(100);
			animation.setFillAfter(true);
			ivIndicator.startAnimation(animation);
			currentIndicatorLeft = llSheAttentionLayout.getLeft();
			tvBlog.setTextColor(Color.parseColor("#000000"));
			tvSheAttention.setTextColor(Color.parseColor("#4ac0a1"));
			tvAttentionShe.setTextColor(Color.parseColor("#000000"));
		} else if (selectPos == 2) {
			TranslateAnimation animation = new TranslateAnimation(
					currentIndicatorLeft, llAttentionSheLayout.getLeft(), 0, 0);
			animation.setInterpolator(new LinearInterpolator());
			animation.setDuration(100);
			animation.setFillAfter(true);
			ivIndicator.startAnimation(animation);
			currentIndicatorLeft = llAttentionSheLayout.getLeft();
			tvBlog.setTextColor(Color.parseColor("#000000"));
			tvSheAttention.setTextColor(Color.parseColor("#000000"));
			tvAttentionShe.setTextColor(Color.parseColor("#4ac0a1"));
		}
	}
	
	/**
	 * First selection of tab 1 builds its adapter over sheAttentionListDatas, registers the
	 * listeners and starts page-1 loading; later selections only switch visibility.
	 */
	private void setSheAttentionListAdapter(){
		if(sheAttentionAdapter == null){
			mLoadingLayout.setVisibility(View.VISIBLE);
			lvSheAttentionListView.setVisibility(View.GONE);
			sheAttentionAdapter = new BlogAttentionMeAdapter(activity, moduleid, scopeid, sheAttentionListDatas);
			lvSheAttentionListView.setAdapter(sheAttentionAdapter);
			lvSheAttentionListView.setonRefreshListener(this);
			lvSheAttentionListView.setLoadMoreDataListener(this);
			lvSheAttentionListView.setListViewScrollListener(this);
			lvSheAttentionListView.setLoadMoreDataListenerException(this);
			initSheAttentionListDatas();
		}
	}
	
	/**
	 * Requests 20 entries per page for the people userId follows.
	 */
	private JSONObject sendSheAttentionRequest(int pageIndex) throws Exception{
		return EMobileHttpClientData.getMyAttentionInfos(userId, moduleid, scopeid, String.valueOf(20), String.valueOf(pageIndex));
	}
	
	/**
	 * Loads the page in pageIndex4SheAttention (1 after setup or refresh) and replaces the whole
	 * list with it.
	 */
	private void initSheAttentionListDatas(){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				JSONObject jsonObject = null;
				try {
					jsonObject = sendSheAttentionRequest(pageIndex4SheAttention);
					// The list is replaced on the UI thread after parsing. A parse failure keeps
					// the previous contents.
					final ArrayList<AttentionInfo> list = jsonToObject4SheAttention(jsonObject);
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							sheAttentionListDatas.clear();
							if(list != null){
								sheAttentionListDatas.addAll(list);
							}
							if(sheAttentionAdapter != null){
								sheAttentionAdapter.notifyDataSetChanged();
							}
						}
					});
					if(mHandler != null){
						mHandler.sendEmptyMessage(REQUEST_CODE_SUCCESS_4_SHEATTENTION);
					}
				} catch (Exception e) {
					showException(jsonObject, 1, e);
				}
			}
		}).start();
	}

	/**
	 * Overwrites the page count, page index and hasNext flag with the server's values, so the
	 * server's "pageindex" takes precedence over the index that was requested.
	 */
	private ArrayList<AttentionInfo> jsonToObject4SheAttention(JSONObject jsonObject) throws Exception{
		ArrayList<AttentionInfo> list = new ArrayList<AttentionInfo>();
		pageCount4SheAttention = Integer.valueOf(jsonObject.getString("pagecount"));
		pageIndex4SheAttention = Integer.valueOf(jsonObject.getString("pageindex"));
		hasNext4SheAttention = Integer.valueOf(jsonObject.getString("ishavenext").trim()) == 1?true:false;
		JSONArray jsonArray = jsonObject.getJSONArray("attentionList");
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsobj = jsonArray.getJSONObject(i);
			AttentionInfo attentionInfo = new AttentionInfo();
			attentionInfo.setDeptName(jsobj.getString("deptName"));
			attentionInfo.setImageUrl(jsobj.getString("imageUrl"));
			attentionInfo.setIsNew(jsobj.getString("isnew"));
			attentionInfo.setJobTitle(jsobj.getString("jobtitle"));
			attentionInfo.setSex(jsobj.getString("sex"));
			attentionInfo.setSubName(jsobj.getString("subName"));
			attentionInfo.setUserId(jsobj.getString("userid"));
			attentionInfo.setUserName(jsobj.getString("username"));
			list.add(attentionInfo);
		}
		return list;
	}
	
	/**
	 * First selection of tab 2 builds the follower adapter and starts page-1 loading, the same way
	 * as tab 1.
	 */
	private void setAttentionSheListAdapter(){
		if(attentionSheAdapter == null){
			mLoadingLayout.setVisibility(View.VISIBLE);
			lvAttentionSheListView.setVisibility(View.GONE);
			attentionSheAdapter = new BlogAttentionMeAdapter(activity, moduleid, scopeid, attentionSheListDatas);
			lvAttentionSheListView.setAdapter(attentionSheAdapter);
			lvAttentionSheListView.setonRefreshListener(this);
			lvAttentionSheListView.setLoadMoreDataListener(this);
			lvAttentionSheListView.setListViewScrollListener(this);
			lvAttentionSheListView.setLoadMoreDataListenerException(this);
			initAttentionSheListDatas();
		}
	}
	
	/**
	 * Requests 20 entries per page for the users who follow userId.
	 */
	private JSONObject sendAttentionSheRequest(int pageIndex) throws Exception{
		return EMobileHttpClientData.getAttentionMeInfos(userId, moduleid, scopeid, String.valueOf(20), String.valueOf(pageIndex));
	}
	
	/**
	 * Same flow as initSheAttentionListDatas: the list swap is posted first, then the success
	 * message is sent, and parse errors keep the earlier list.
	 */
	private void initAttentionSheListDatas(){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				JSONObject jsonObject = null;
				try {
					jsonObject = sendAttentionSheRequest(pageIndex4AttentionShe);
					final ArrayList<AttentionInfo> list = jsonToObject4AttentionShe(jsonObject);
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							attentionSheListDatas.clear();
							if(list != null){
								attentionSheListDatas.addAll(list);
							}
							if(attentionSheAdapter != null){
								attentionSheAdapter.notifyDataSetChanged();
							}
						}
					});
					if(mHandler != null){
						mHandler.sendEmptyMessage(REQUEST_CODE_SUCCESS_4_ATTENTIONSHE);
					}
				} catch (Exception e) {
					showException(jsonObject, 1, e);
				}
			}
		}).start();
	}
	
	/**
	 * Like jsonToObject4SheAttention, but reads the "attentionMeList" array and keeps its own page
	 * fields.
	 */
	private ArrayList<AttentionInfo> jsonToObject4AttentionShe(JSONObject jsonObject) throws Exception{
		ArrayList<AttentionInfo> list = new ArrayList<AttentionInfo>();
		pageCount4AttentionShe = Integer.valueOf(jsonObject.getString("pagecount"));
		pageIndex4AttentionShe = Integer.valueOf(jsonObject.getString("pageindex"));
		hasNext4AttentionShe = Integer.valueOf(jsonObject.getString("ishavenext").trim()) == 1?true:false;
		JSONArray jsonArray = jsonObject.getJSONArray("attentionMeList");
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsobj = jsonArray.getJSONObject(i);
			AttentionInfo attentionInfo = new AttentionInfo();
			attentionInfo.setDeptName(jsobj.getString("deptName"));
			attentionInfo.setImageUrl(jsobj.getString("imageUrl"));
			attentionInfo.setIsNew(jsobj.getString("isnew"));
			attentionInfo.setJobTitle(jsobj.getString("jobtitle"));
			attentionInfo.setSex(jsobj.getString("sex"));
			attentionInfo.setSubName(jsobj.getString("subName"));
			attentionInfo.setUserId(jsobj.getString("userid"));
			attentionInfo.setUserName(jsobj.getString("username"));
			list.add(attentionInfo);
		}
		return list;
	}

	/**
	 * Handles the back, apply and menu taps; the tab headers go through mListener instead.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			// Back asks the hosting WorkCenterPadActivity to remove this fragment; under any other
			// activity the tap does nothing.
			if (activity instanceof WorkCenterPadActivity) {
				((WorkCenterPadActivity) activity).removeRightFragMent(this);
			}
			break;

		case R.id.blog_others_main_btn_applyAttention:
			sendRequstAttentionReq();
			break;
			
		case R.id.menu:
			// The tag is always set to one of the MENU_TAG values, first in initViews and later by
			// the result handlers.
			int tag = (Integer) tvMenu.getTag();
			if(tag == MENU_TAG_CANCEL){
				sendCancelAttentionRequest();
			}else if(tag == MENU_TAG_ADD){
				sendAddAttentionRequest();
			}
			break;
		}
	}
  /**
   * 取消关注请求
   */
	private void sendCancelAttentionRequest(){
		// Sends the unfollow on a worker thread. Only status "1" flips the menu to an add action.
		// Another status changes nothing, and an exception shows a failure toast.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					JSONObject jsonObject = EMobileHttpClientData.sendCancelAttentionRequest(Constants.contactItem.id, moduleid, scopeid, userId);
					if(jsonObject.getString("status").equals("1")){
						activity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								tvMenu.setTag(MENU_TAG_ADD);
								tvMenu.setText(getString(R.string.add_attention));
							}
						});
					}
				} catch (Exception e) {
					activity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							Toast.makeText(activity, getString(R.string.failure_to_cancel_attention), Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}).start();
	}
	
	/**
	 * Mirror of the cancel request: status "1" flips the menu back to a cancel action, and an
	 * exception shows the add-failure toast.
	 */
	public void sendAddAttentionRequest(){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					JSONObject jsonObject = EMobileHttpClientData.sendAddAttentionRequest(Constants.contactItem.id, moduleid, scopeid, userId);
					if(jsonObject.getString("status").equals("1")){
						activity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								tvMenu.setTag(MENU_TAG_CANCEL);
								tvMenu.setText(getString(R.string.cancel_attention));
							}
						});
					}
				} catch (Exception e) {
					activity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							Toast.makeText(activity, getString(R.string.failure_to_add_attention), Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}).start();
	}
	
	// 发送待申请关注请求
	private void sendRequstAttentionReq() {
		// Sends a follow request from the no-permission panel. On status "1" the apply icon
		// changes and a confirmation toast is shown. A null response or another status leaves the
		// panel as it is.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject jsonObject = EMobileHttpClientData
							.sendRequestAttentionRequest(
									Constants.contactItem.id, moduleid, scopeid,
									userId);
					if (jsonObject != null
							&& jsonObject.getString("status").equals("1")) {
						activity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								ivApplyIcon
										.setImageResource(R.drawable.blog_gou);
								Toast.makeText(activity, "您已向对方发送申请关注！",
										Toast.LENGTH_LONG).show();
							}
						});
					}
				} catch (Exception e) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(activity, "申请发送失败!", Toast.LENGTH_LONG)
									.show();
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Called when a load-more throws. Like the type-2 path of doAfterReceiveErrorData, it undoes
	 * the page increment on tabs 1 and 2 and leaves the post cursor alone, then shows a toast for
	 * the exception.
	 */
	@Override
	public void moreDataException(Exception e) {
		if(currentSelectIndex == 0)
		{
		}
		else if(currentSelectIndex == 1)
		{
			pageIndex4SheAttention --;
		}
		else if(currentSelectIndex == 2)
		{
			pageIndex4AttentionShe --;
			
		}
		ExceptionWorkAndToast.ExceptionToast(activity,e);
	}

	/**
	 * Scroll callbacks are required by ListViewScrollListener; this fragment needs no scroll
	 * handling.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisiableItem,
			int visibleItemCount, int totalItemCount) {
		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}

	/**
	 * Returns null, so this fragment supplies no left-menu view.
	 */
	@Override
	public View leftMenuId() {
		return null;
	}

	/**
	 * Called by the list views to fetch the next page of the selected tab. It returns null when
	 * there is no next page or when parsing fails; parse failures go to showException as a
	 * load-more (type 2).
	 */
	@Override
	public ArrayList loadMoreDatas() throws Exception {
		JSONObject jsonObject = null;
		ArrayList list = null;
		switch (currentSelectIndex) {
		case 0:
			// With no next page, the list is told so and no request is sent.
			if(!hasNext)
			{
				lvBlogListView.setHasNext(false);
			}
			else
			{
				lvBlogListView.setHasNext(true);
				// The post list pages by endDateStr, which the previous parse already advanced.
				jsonObject = sendBlogListRequest(2);
				try
				{
					return jsonToObject4BlogList(jsonObject, 2);
				}
				catch(Exception e)
				{
					showException(jsonObject, 2, e);
				}
			}
			break;

		case 1:
			if(!hasNext4SheAttention)
			{
				lvSheAttentionListView.setHasNext(false);
			}
			else
			{
				lvSheAttentionListView.setHasNext(true);
				// The index is raised before the request; a failure path lowers it again.
				pageIndex4SheAttention ++;
				jsonObject = sendSheAttentionRequest(pageIndex4SheAttention);
				try
				{
					return jsonToObject4SheAttention(jsonObject);
				}
				catch(Exception e)
				{
					showException(jsonObject, 2, e);
				}
			}
			break;

		case 2:
			if(!hasNext4AttentionShe)
			{
				lvAttentionSheListView.setHasNext(false);
			}
			else
			{
				lvAttentionSheListView.setHasNext(true);
				// This branch stores its result in list and returns it at the end, instead of
				// returning from inside the try like the other two.
				pageIndex4AttentionShe ++;
				jsonObject = sendAttentionSheRequest(pageIndex4AttentionShe);
				try
				{
					list = jsonToObject4AttentionShe(jsonObject);
				}
				catch(Exception e)
				{
					showException(jsonObject, 2, e);
				}
			}
			break;
		}
		return list;
	}
	
	/**
	 * Receives broadcasts. A new-comment broadcast adds the comment to the matching post in
	 * blogListDatas.
	 */
	@Override
	protected void onReceiveResponse(Intent intent)
	{
		// -1 marks a missing intent or extra, which never equals the comment code.
		int requestCode = -1;
		if (intent != null)
		{
			requestCode = intent.getIntExtra("RequestCode", -1);
		}
		
		if(requestCode == BlogConstant.SEND_BROADCAST_CODE_4_DISCUSS)
		{
			DiscussInfo discussInfo = (DiscussInfo) intent
					.getSerializableExtra("DiscussInfo");
			String workDate = intent.getStringExtra("WorkDate");
			String blogId = intent.getStringExtra("BlogId");

			if (blogListDatas != null && discussInfo != null)
			{
				for (BlogInfo blogInfo : blogListDatas)
				{
					// A post matches when its work date equals "WorkDate" and its user id equals
					// the "BlogId" extra. Only the first match gets the comment.
					if (blogInfo.getWorkDate().equals(workDate)
							&& blogInfo.getUserId().equals(blogId))
					{
						ArrayList<DiscussInfo> list = blogInfo
								.getDiscussInfos();

						// A post without a comment list gets a new one attached before the comment
						// is added.
						if (list == null)
						{
							list = new ArrayList<DiscussInfo>();
							blogInfo.setDiscussInfos(list);
						}
						list.add(discussInfo);
						if(myBlogAdapter != null){
							myBlogAdapter.notifyDataSetChanged();
						}
						break;
					}

				}
			}
		}
	}
	
	/**
	 * Intentionally empty; this fragment has nothing to release in this case.
	 */
	@Override
	public void firstNotLoadedDestroy()
	{
		
	}

	/**
	 * Intentionally empty; this fragment does not change the menu here.
	 */
	@Override
	public void updateMenu()
	{
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Back is consumed here, so it never reaches the base class.
		case KeyEvent.KEYCODE_BACK:
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Pull-to-refresh reloads only the selected tab from its start: the post cursor is cleared, or
	 * the page index goes back to 1.
	 */
	@Override
	public void onRefresh() {
		switch (currentSelectIndex) {
		case 0:
			// An empty cursor asks for the newest posts.
			endDateStr = "";
			initBlogListDatas();
			break;
		case 1:
			// The index must be reset before the load starts, because the loader thread reads it
			// when it builds the request.
			pageIndex4SheAttention = 1;
			initSheAttentionListDatas();
			break;
		case 2:
			pageIndex4AttentionShe = 1;
			initAttentionSheListDatas();
			break;
		}
	}
}
