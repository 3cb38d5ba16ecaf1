/*
 * Shows the people the current contact follows, either for one follow group picked from a
 * drop-down on the title or across all groups by a keyword typed in the search field. Full loads
 * run on background threads. They post their parsed rows back through mHandler, and a request
 * counter drops any answer that a newer load has already replaced. Each parsed reply also
 * overwrites the shared page index and has-next flag, which the bottom "load more" path then reads
 * and advances. onCreate must bind the views and set groupId to "all" before initListView starts
 * the first load and the group-list fetch.
 */
package com.calvivik.view.blog;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvivik.pad.R;
import com.calvivik.view.bean.ScreenInfo;
import com.calvivik.view.blog.adapter.BlogMyAttentionAdapter;
import com.calvivik.view.blog.common.AttentionGroup;
import com.calvivik.view.blog.common.AttentionInfo;
import com.calvivik.view.blog.pop.BlogPopMenu;
import com.calvivik.view.common.DensityUtil;
import com.calvivik.view.http.EMobileHttpClientData;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.Constants;
import com.calvivik.view.util.ExceptionWorkAndToast;
import com.calvivik.view.util.SettingsManager;
import com.calvivik.view.widget.BaseSwipeListViewListener;
import com.calvivik.view.widget.PullRefreshAndBottomLoadListView;
import com.calvivik.view.widget.RefreshableListView;
import com.calvivik.view.widget.SwipeListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BlogMyAttentionActivty extends BlogBaseActivty implements
		View.OnClickListener, RefreshableListView.OnRefreshListener,
		PullRefreshAndBottomLoadListView.OnLoadMoreDataListener,
		RefreshableListView.ListViewScrollListener, PullRefreshAndBottomLoadListView.OnLoadMoreDataListenerException {

	/**
	 * Message codes for mHandler. Success shows the list, refreshes the rows and passes on whether
	 * more pages exist; failure only hides the loading layout and ends the pull-to-refresh.
	 */
	private static final int REQUEST_CODE_SUCCESS = 100;
	private static final int REQUEST_CODE_RELOGIN = 101;
	private static final int REQUEST_CODE_FAILURE = 102;

	private SwipeListView myAttentionListView;
	private EditText etSearch;
	private BlogMyAttentionAdapter mAttentionAdapter;
	private ArrayList<AttentionInfo> attentionListDatas = new ArrayList<AttentionInfo>();
	private ArrayList<AttentionGroup> attentionGroupsDatas = new ArrayList<AttentionGroup>();
	private String moduleid, scopeid;
	private int pageCount4MyAttention;
	private LinearLayout mLoadingLayout;
	private String groupId;
	private boolean hasNext4MyAttention;
	/**
	 * One-based page index. Full loads reset it to 1, loadMoreDatas increments it, errors from
	 * load-more roll it back, and every parsed reply overwrites it with the server's "pageindex".
	 */
	private int currentIndex4MyAttention = 1;
	/**
	 * Bumped on the UI thread by each full load. Example: typing "a" then "ab" starts loads 1 and
	 * 2, and if load 1 answers last, applyListResult discards it because 1 no longer equals
	 * requestSeq.
	 */
	private int requestSeq;
	/**
	 * Empty or null means group mode; otherwise load-more pages through the keyword search.
	 */
	private String searchKey;
	private TextView tvBack, tvTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		super.onCreate(savedInstanceState);
		// Registers with BlogActivityUtil, whose closeActivity is called when the user taps their
		// own row.
		BlogActivityUtil.getInstance().addActivity(this);
		setContentView(R.layout.blog_attention_layout);
		Intent intent = getIntent();
		moduleid = intent.getStringExtra("moduleid");
		scopeid = intent.getStringExtra("scopeid");
		// The order matters: the views must exist before initParmas sets the hint, and groupId
		// must be "all" before initListView issues the first group request that reads it.
		initViews();
		initParmas();
		initListView();
		registerListener();
	}

	@Override
	protected void doAfterReceiveErrorData(int requestCode) {
		// The codes match the ones passed to showException: 1 from full loads, which ends the
		// loading state, and 2 from loadMoreDatas, which undoes its page increment so the next
		// load-more asks for the same page again.
		if (requestCode == 1) {
			if (mHandler != null) {
				mHandler.sendEmptyMessage(REQUEST_CODE_FAILURE);
			}
		} else if (requestCode == 2) {
			currentIndex4MyAttention--;
		}
	}

	/**
	 * 组
	 */
	private void showAttentionGroupPop() {
		// Builds one map per group with the keys name, id, count and userId. List order matches
		// attentionGroupsDatas, because onItemClick uses the menu index directly on that list.
		ArrayList<Map<String, String>> itemList = new ArrayList<Map<String, String>>();
		for (AttentionGroup group : attentionGroupsDatas) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("name", group.getGroupName());
			map.put("id", group.getId());
			map.put("count", group.getCount());
			map.put("userId", group.getUserId());
			itemList.add(map);

		}
		final BlogPopMenu popMenu = new BlogPopMenu(this, itemList, tvTitle);
		// Replaces the title listener set in registerListener, so from here on a title tap opens
		// the group drop-down.
		tvTitle.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				popMenu.showAsDropDown(v);
			}
		});
		popMenu.setBlogPopMenuOnItemClickListener(onItemClickListener);
	}

	private BlogPopMenu.BlogPopMenuOnItemClickListener onItemClickListener = new BlogPopMenu.BlogPopMenuOnItemClickListener() {

		// Shows the chosen group's name, makes it the current groupId and reloads page 1. The list
		// is hidden behind the loading layout until a handler message arrives.
		public void onItemClick(int index) {
			tvTitle.setText(attentionGroupsDatas.get(index).getGroupName());
			groupId = attentionGroupsDatas.get(index).getId();
			initDatasByGroup(groupId);
			mLoadingLayout.setVisibility(View.VISIBLE);
			myAttentionListView.setVisibility(View.GONE);
		}
	};

	/**
	 * Created on the UI thread during field initialisation, so its posted runnables and messages
	 * run on the main thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REQUEST_CODE_SUCCESS:
				mLoadingLayout.setVisibility(View.GONE);
				myAttentionListView.setVisibility(View.VISIBLE);
				if (mAttentionAdapter != null) {
					mAttentionAdapter.notifyDataSetChanged();
				}
				// Tells the list view whether bottom loading should still offer another page,
				// using the flag set by the last parsed reply.
				if (hasNext4MyAttention) {
					myAttentionListView.setHasNext(true);
				} else {
					myAttentionListView.setHasNext(false);
				}
				myAttentionListView.onRefreshComplete();
				break;
			case REQUEST_CODE_FAILURE:
				mLoadingLayout.setVisibility(View.GONE);
				myAttentionListView.setVisibility(View.VISIBLE);
				myAttentionListView.onRefreshComplete();
				break;
			}
		}

	};

	/**
	 * 按组获取我的关注列表数据
	 * 
	 * @param groupIdStr
	 */
	private void initDatasByGroup(String groupIdStr) {
		// The worker reads this field when it runs, so this reset makes it request page 1.
		currentIndex4MyAttention = 1;
		final int seq = ++requestSeq;
		new Thread(new Runnable() {

			@Override
			public void run() {
				JSONObject jsonObject = null;
				try {
					jsonObject = sendAttentionListRequest(currentIndex4MyAttention);
					final ArrayList<AttentionInfo> list = jsonToObject4MyAttention(jsonObject);
					if (mHandler != null) {
						// The runnable is queued before the success message on the same handler,
						// so the rows are replaced before the success case hides the loading view
						// and notifies the adapter. The success message is sent even for a stale
						// sequence.
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								applyListResult(seq, list);
							}
						});
						mHandler.sendEmptyMessage(REQUEST_CODE_SUCCESS);
					}
				} catch (Exception e) {
					// Any failure in the request or the parse goes through showException with code
					// 1; nothing is posted.
					showException(jsonObject, 1, e);
				}
			}
		}).start();
	}

	private JSONObject sendAttentionListRequest(int currentIndex4MyAttention) throws Exception {
		// Uses the currently selected groupId, a page size of 20 and an empty search string.
		return EMobileHttpClientData.getMyAttentionInfosByGroup(Constants.contactItem.id, moduleid, scopeid, groupId, String.valueOf(20), String.valueOf(currentIndex4MyAttention), "");
	}

	/**
	 * 关键字搜索
	 * 
	 * @param searchKey
	 */
	private void initDatasForSearch(final String searchKey) {
		currentIndex4MyAttention = 1;
		final int seq = ++requestSeq;
		new Thread(new Runnable() {

			@Override
			public void run() {
				JSONObject jsonObject = null;
				try {
					jsonObject = sendSearchAttentionListRequest(currentIndex4MyAttention, searchKey);
					final ArrayList<AttentionInfo> list = jsonToObject4MyAttention(jsonObject);
					if (mHandler != null) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								applyListResult(seq, list);
							}
						});
						mHandler.sendEmptyMessage(REQUEST_CODE_SUCCESS);
					}
				} catch (Exception e) {
					showException(jsonObject, 1, e);
				}
			}
		}).start();
	}

	/** Replaces the rows on the UI thread with the answer of the latest load only. */
	private void applyListResult(int seq, ArrayList<AttentionInfo> list) {
		// A newer full load has started since this one, so its result is dropped.
		if (seq != requestSeq) {
			return;
		}
		// Replaces rather than appends; a null list leaves the rows empty.
		attentionListDatas.clear();
		if (list != null) {
			attentionListDatas.addAll(list);
		}
		if (mAttentionAdapter != null) {
			mAttentionAdapter.notifyDataSetChanged();
		}
	}

	private JSONObject sendSearchAttentionListRequest(int currentIndex4MyAttention, String searchStr) throws Exception {
		// Keyword search always queries group "all" with a page size of 1000, whatever group is
		// selected in the title.
		return EMobileHttpClientData.getMyAttentionInfosByGroup(Constants.contactItem.id, moduleid, scopeid, "all", String.valueOf(1000), String.valueOf(currentIndex4MyAttention), searchStr);
	}

	private void initListView() {
		initSwipeListView(myAttentionListView);
		mAttentionAdapter = new BlogMyAttentionAdapter(this, moduleid, scopeid,
				attentionListDatas);
		myAttentionListView.setAdapter(mAttentionAdapter);
		myAttentionListView
				.setSwipeListViewListener(new MyAttentionListClickListener());
		myAttentionListView.setonRefreshListener(this);
		myAttentionListView.setLoadMoreDataListener(this);
		myAttentionListView.setLoadMoreDataListenerException(this);
		// 初始化数据
		mLoadingLayout.setVisibility(View.VISIBLE);
		myAttentionListView.setVisibility(View.GONE);
		// The first page and the group list are fetched on two independent threads.
		initDatasByGroup(groupId);
		initAttentionGroupListDatas();
	}

	class MyAttentionListClickListener extends BaseSwipeListViewListener {

		@Override
		public void onClickFrontView(int position) {
			// Positions from the swipe listener are one ahead of attentionListDatas, so position 1
			// maps to the first entry.
			AttentionInfo attentionInfo = attentionListDatas.get(position - 1);
			// Tapping your own row sends two broadcasts and closes through BlogActivityUtil; any
			// other row opens OthersBlogActivity with that user and the same module and scope.
			if (attentionInfo.getUserId().equals(Constants.contactItem.id)) {
				Intent intent = new Intent();
				intent.setAction("com.calvivik.pad.blog.broadcast");
				intent.putExtra("RequestCode", BlogConstant.SEND_BROADCAST_CODE_4_MYSELF);
				sendBroadcast(intent);
				Intent it = new Intent(
						"com.calvivik.pad.updatalistformWebView");
				it.putExtra("RequestCode", BlogConstant.SEND_BROADCAST_CODE_4_MYSELF);
				sendBroadcast(it);
				BlogActivityUtil.getInstance().closeActivity();
			} else {
				Intent intent = new Intent(BlogMyAttentionActivty.this,
						OthersBlogActivity.class);
				intent.putExtra("userName", attentionInfo.getUserName());
				intent.putExtra("userId", attentionInfo.getUserId());
				intent.putExtra("moduleid", moduleid);
				intent.putExtra("scopeid", scopeid);
				startActivity(intent);
			}
		}
	}

	private JSONObject sendAttentionGroupListRequest() throws Exception {
		return EMobileHttpClientData.getGroupListRequest(Constants.contactItem.id, moduleid, scopeid);
	}

	private void initAttentionGroupListDatas() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject jsob = sendAttentionGroupListRequest();
					// The shared group list is cleared and refilled on this worker thread;
					// showAttentionGroupPop later reads it on the UI thread.
					attentionGroupsDatas.clear();
					ArrayList<AttentionGroup> list = jsonToObject4AttentionGroups(jsob);
					if (list != null) {
						attentionGroupsDatas.addAll(list);
						// The arrow icon and the drop-down are only set up when at least one group
						// came back. If the parse fails, the exception is only printed and the
						// title stays plain.
						if (attentionGroupsDatas.size() > 0) {
							runOnUiThread(new Runnable() {
								 @Override
								 public void run() {
									 tvTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.navigationbar_arrow_down, 0);
									 tvTitle.setCompoundDrawablePadding(DensityUtil.dip2px(BlogMyAttentionActivty.this, 10.0F));
									 showAttentionGroupPop();
								 }
							});
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	private ArrayList<AttentionGroup> jsonToObject4AttentionGroups(JSONObject jsob) throws Exception {
		ArrayList<AttentionGroup> packatge = new ArrayList<AttentionGroup>();
		// Every group entry must carry id, userid, groupname and count; a missing key makes
		// org.json throw and the whole parse fails.
		JSONArray groupListArray = jsob.getJSONArray("groupList");
		for (int i = 0; i < groupListArray.length(); i++) {
			JSONObject jObject = groupListArray.getJSONObject(i);
			AttentionGroup attentionGroup = new AttentionGroup();
			attentionGroup.setId(jObject.getString("id"));
			attentionGroup.setUserId(jObject.getString("userid"));
			attentionGroup.setGroupName(jObject.getString("groupname"));
			attentionGroup.setCount(jObject.getString("count"));
			packatge.add(attentionGroup);
		}
		return packatge;
	}

	/**
	 * 我的关注数据列表
	 * 
	 * @param jsob
	 * @return
	 * @throws Exception
	 */
	private ArrayList<AttentionInfo> jsonToObject4MyAttention(JSONObject jsob) throws Exception {
		ArrayList<AttentionInfo> persons = new ArrayList<AttentionInfo>();
		// Besides returning rows, this overwrites the shared paging fields. The values arrive as
		// strings, so a non-numeric one throws NumberFormatException.
		pageCount4MyAttention = Integer.valueOf(jsob.getString("pagecount"));
		currentIndex4MyAttention = Integer.valueOf(jsob.getString("pageindex"));
		// Trimmed before parsing, so " 1 " yields 1 and means another page exists; any other
		// number means none.
		hasNext4MyAttention = Integer.valueOf(jsob.getString("ishavenext")
				.trim()) == 1;
		// Each row needs all eight keys read below, or the parse throws.
		final JSONArray attentionArray = jsob.getJSONArray("attentionList");
		for (int i = 0; i < attentionArray.length(); i++) {
			JSONObject jsobj = attentionArray.getJSONObject(i);
			AttentionInfo attentionInfo = new AttentionInfo();
			attentionInfo.setDeptName(jsobj.getString("deptName"));
			attentionInfo.setImageUrl(jsobj.getString("imageUrl"));
			attentionInfo.setIsNew(jsobj.getString("isnew"));
			attentionInfo.setJobTitle(jsobj.getString("jobtitle"));
			attentionInfo.setSex(jsobj.getString("sex"));
			attentionInfo.setSubName(jsobj.getString("subName"));
			attentionInfo.setUserId(jsobj.getString("userid"));
			attentionInfo.setUserName(jsobj.getString("username"));
			persons.add(attentionInfo);
		}
		return persons;
	}

	/**
	 * 初始化左右滑动按钮
	 * 
	 * @param slv
	 */
	private void initSwipeListView(SwipeListView slv) {
		SettingsManager settings = SettingsManager.getInstance();
		slv.setSwipeMode(settings.getSwipeMode());
		slv.setSwipeActionLeft(settings.getSwipeActionLeft());
		slv.setSwipeActionRight(settings.getSwipeActionRight());
		ScreenInfo screenInfo = new ScreenInfo(this);
		// 3/5 屏幕宽度
		slv.setOffsetLeft(screenInfo.getWidthPixels() * 3 / 5);
		// The right offset is stored in dp and converted to pixels, unlike the left offset, which
		// comes from the screen width.
		slv.setOffsetRight(ActivityUtil.convertDpToPixel(this, settings.getSwipeOffsetRight()));
		slv.setAnimationTime(settings.getSwipeAnimationTime());
		slv.setSwipeOpenOnLongPress(settings.isSwipeOpenOnLongPress());
	}

	/**
	 * 初始化控件
	 */
	private void initViews() {
		tvBack = (TextView) findViewById(R.id.back);
		tvTitle = (TextView) findViewById(R.id.blog_attention_layout_tv_title);
		mLoadingLayout = (LinearLayout) findViewById(R.id.fullscreen_loading_style);
		myAttentionListView = (SwipeListView) findViewById(R.id.blog_attention_layout_lv_myAttentionList);
		etSearch = (EditText) findViewById(R.id.condition_text);
	}

	private void initParmas() {
		groupId = "all";
		etSearch.setHint(getString(R.string.please_input_keywork));
	}

	private void registerListener() {
		tvTitle.setOnClickListener(this);
		tvBack.setOnClickListener(this);
		etSearch.addTextChangedListener(textWatcher);
	}

	@Override
	public void onClick(View v) {
		// Only the back view is handled here; title taps reach this method only until
		// showAttentionGroupPop installs its own listener.
		switch (v.getId()) {
		case R.id.back:
			onBackPressed();
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isKeyDownRet = false;
		// The back key is routed to onBackPressed and reported as consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBackPressed();
			isKeyDownRet = true;
		} else {
			isKeyDownRet = super.onKeyDown(keyCode, event);
		}
		return isKeyDownRet;
	}

	@Override
	public void moreDataException(Exception e) {
		// Undoes the increment made in loadMoreDatas so the failed page is requested again.
		currentIndex4MyAttention--;
		ExceptionWorkAndToast.ExceptionToast(this, e);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onScroll(AbsListView view, int firstVisiableItem,
			int visibleItemCount, int totalItemCount) {

	}

	@Override
	public ArrayList loadMoreDatas() throws Exception {
		ArrayList<AttentionInfo> list = null;
		if (!hasNext4MyAttention) {
			myAttentionListView.setHasNext(false);
		} else {
			myAttentionListView.setHasNext(true);
			currentIndex4MyAttention++;
			JSONObject jsonObject = TextUtils.isEmpty(searchKey) ? sendAttentionListRequest(currentIndex4MyAttention) : sendSearchAttentionListRequest(currentIndex4MyAttention, searchKey);
			try {
				list = jsonToObject4MyAttention(jsonObject);
			} catch (Exception e) {
				showException(jsonObject, 2, e);
			}
		}
		return list;
	}

	@Override
	public void onRefresh() {
		currentIndex4MyAttention = 1;
		// A refresh re-reads the search field, so it repeats the current search or group view from
		// page 1.
		searchKey = etSearch.getText().toString();
		if (TextUtils.isEmpty(searchKey)) {
			initDatasByGroup(groupId);
		} else {
			initDatasForSearch(searchKey);
		}
	}

	private final TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Each edit starts a new full load, and requestSeq keeps only the latest result.
			// Whitespace-only text counts as empty and returns to the group view, while non-blank
			// text is stored untrimmed.
			if (s.toString().trim().length() > 0) {
				searchKey = s.toString();
				initDatasForSearch(searchKey);
			} else {
				searchKey = "";
				initDatasByGroup(groupId);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

}
