/*
 * Shows a paged blog feed with pinned date headers, fed by JSON from EMobileHttpClientData. The
 * first page loads on a worker thread: sendRequest fetches it, jsonToObject turns it into BlogInfo
 * objects and updates the paging fields, and the handler then refills datas on the handler's
 * thread. Pull-to-refresh resets currentIndex to 1 and reloads, while load-more raises it and
 * requests mode 2; failures roll it back. Intents passed to onReceiveResponse edit datas in place.
 * The pinned-header callbacks compare each entry's createDate with the date captured in
 * initParmas.
 */
package com.calvivik.pad.blog;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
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
import com.calvivik.view.blog.PinnedHeaderListView;
import com.calvivik.view.blog.adapter.BlogHomePageAdapter;
import com.calvivik.view.blog.common.BlogInfo;
import com.calvivik.view.blog.common.BlogLocation;
import com.calvivik.view.blog.common.DiscussInfo;
import com.calvivik.view.http.EMobileHttpClientData;
import com.calvivik.view.util.CalUtil;
import com.calvivik.view.util.Constants;
import com.calvivik.view.util.ExceptionWorkAndToast;
import com.calvivik.view.widget.PullRefreshAndBottomLoadListView;
import com.calvivik.view.widget.RefreshableListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers itself in initListView as the list's refresh, load-more, load-more-error, scroll and
 * pinned-header callback.
 */
public class BlogHomePageFragment extends BlogBaseFragment implements
		RefreshableListView.OnRefreshListener,
		PullRefreshAndBottomLoadListView.OnLoadMoreDataListener,
		RefreshableListView.ListViewScrollListener,
		PullRefreshAndBottomLoadListView.OnLoadMoreDataListenerException,
		PinnedHeaderListView.PinnedHeaderAdapterListener {
	private TextView tvBack;
	private View rootView;
	private LinearLayout mLoadingLayout;
	private PinnedHeaderListView mListView;
	private BlogHomePageAdapter mAdapter;
	/**
	 * This one list instance is handed to the adapter, so code refills it in place rather than
	 * replacing it, then calls notifyDataSetChanged.
	 */
	private List<BlogInfo> datas = new ArrayList<BlogInfo>();
	/**
	 * Holds the page last requested; jsonToObject overwrites it with the server's pageindex, and
	 * error paths decrement it.
	 */
	private int pageCount, currentIndex = 1;
	/**
	 * Set from ishavenext on each parse, it decides whether loadMoreDatas makes a request at all.
	 */
	private boolean hasNext;
	// 用于判断是否需要悬停
	private Calendar calendar;
	/**
	 * Today's date as numbers, read once when the view is first built; month is 1-based to match
	 * createDate.
	 */
	private int year, month, day;
	private View headerView;
	// 未读数
	private int unReadNum;
	private static final int REQUEST_CODE_SUCCESS = 100,
			REQUEST_CODE_RELOGIN = 101, REQUEST_CODE_FAILURE = 102;

	/**
	 * The no-argument Handler binds to the looper of the thread that creates the fragment, so the
	 * UI updates below run there and not on the loader thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REQUEST_CODE_SUCCESS:
				// Clearing and refilling keeps the adapter's list reference valid; a null result
				// leaves the list empty.
				datas.clear();
				if (msg.obj != null)
					datas.addAll((ArrayList<BlogInfo>) msg.obj);
				mLoadingLayout.setVisibility(View.GONE);
				mListView.setVisibility(View.VISIBLE);
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
				if (hasNext) {
					mListView.setHasNext(true);
				} else {
					mListView.setHasNext(false);
				}
				// Runs on success and failure alike, so the pull-to-refresh indicator is always
				// dismissed.
				mListView.onRefreshComplete();
				break;
			case REQUEST_CODE_FAILURE:
				mLoadingLayout.setVisibility(View.GONE);
				mListView.setVisibility(View.VISIBLE);
				mListView.onRefreshComplete();
				break;
			case REQUEST_CODE_RELOGIN:
				// Repeats the load for the current currentIndex.
				initDatas();
				break;
			default:
				break;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);

		// The view is inflated and loaded only once; later calls return the cached rootView
		// without making a new request.
		if (rootView == null) {
			rootView = inflater.inflate(
					R.layout.blog_main_page_view, container, false);
			initViews();
			// initViews must run first because initListView and the loader use mListView and
			// mLoadingLayout.
			initParmas();
			initListView();
			initDatas();
			registerListener();
		}
		return rootView;
	}

	/**
	 * 初始化参数
	 */
	private void initParmas() {
		calendar = Calendar.getInstance();
		year = calendar.get(Calendar.YEAR);
		// Calendar.MONTH counts from 0, so the +1 makes a March date read 3, the way createDate
		// writes it.
		month = calendar.get(Calendar.MONTH) + 1;
		day = calendar.get(Calendar.DATE);
	}

	/**
	 * 初始化数据
	 */
	private void initDatas() {
		// The request and parsing run off the UI thread. The list is replaced and the adapter
		// notified when the handler runs the success message.
		new Thread(new Runnable() {

			@Override
			public void run() {
				JSONObject jsonObject = null;
				try {
					// Mode 1 marks a refresh; currentIndex is 1 on first load and after onRefresh.
					jsonObject = sendRequest(currentIndex, 1);
					ArrayList<BlogInfo> list = jsonToObject(jsonObject, 1);
					if (mHandler != null) {
						mHandler.obtainMessage(REQUEST_CODE_SUCCESS, list).sendToTarget();
					}
				} catch (Exception e) {
					// jsonObject stays null if the request itself threw, so showException receives
					// either the raw response or nothing.
					showException(jsonObject, 1, e);
				}
			}
		}).start();
	}

	/**
	 * 发送请求
	 * 
	 * @param pageIndex
	 * @param requestMode 1为刷新，2为加载
	 * @return JSONObject
	 * @throws Exception
	 */
	private JSONObject sendRequest(int pageIndex, int requestMode)
			throws Exception {
		// The page size is fixed at 20. moduleid and scopeid come from the base fragment.
		return EMobileHttpClientData.getBlogMainInfos(
				Constants.contactItem.id, moduleid, scopeid,
				String.valueOf(20),
				String.valueOf(pageIndex), requestMode);
	}

	/**
	 * 注册监听器
	 */
	private void registerListener() {
		tvBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Outside a WorkCenterPadActivity the back label does nothing.
				if (activity instanceof WorkCenterPadActivity) {
					((WorkCenterPadActivity) activity)
							.removeRightFragMent(BlogHomePageFragment.this);
				}
			}
		});
	}

	/**
	 * 初始化控件
	 */
	private void initViews() {
		tvBack = (TextView) rootView.findViewById(R.id.top_back);

		mLoadingLayout = (LinearLayout) rootView
				.findViewById(R.id.fullscreen_loading_style);
		// Loading stays visible and the list hidden until the handler gets a success or failure
		// message.
		mLoadingLayout.setVisibility(View.VISIBLE);
		mListView = (PinnedHeaderListView) rootView
				.findViewById(R.id.blog_mian_page_view_listview);
		mListView.setVisibility(View.GONE);
	}

	/**
	 * 解析JSON数据
	 * 
	 * @param jsonObject
	 * @param type 1为刷新，2为加载
	 * @return ArrayList<BlogInfo>
	 * @throws Exception
	 */
	private ArrayList<BlogInfo> jsonToObject(JSONObject jsonObject, int type)
			throws Exception {
		ArrayList<BlogInfo> list = new ArrayList<BlogInfo>();
		// The unread count is read only on refresh; a missing or non-string first element is
		// ignored and keeps the previous value.
		if (type == 1) {
			try {
				JSONArray ja = jsonObject.getJSONArray("menuItemCount");
				unReadNum = Integer.valueOf((String) ja.get(0));
			} catch (Exception e) {
			}
		}
		// These fields are written on the loader thread before the handler runs; a non-numeric
		// value throws NumberFormatException to the caller.
		pageCount = Integer.valueOf(jsonObject.getString("pagecount"));
		currentIndex = Integer.valueOf(jsonObject.getString("pageindex"));
		// Only a trimmed value of exactly 1 means another page exists, so " 1" gives true and "0"
		// gives false.
		hasNext = Integer.valueOf(jsonObject.getString("ishavenext").trim()) == 1 ? true
				: false;
		JSONArray jsonArray = jsonObject.getJSONArray("discussList");

		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsobj = jsonArray.getJSONObject(i);
			BlogInfo blogInfo = new BlogInfo();
			blogInfo.setId(jsobj.getString("id"));
			blogInfo.setImageUrl(jsobj.getString("imageurl"));
			blogInfo.setUserId(jsobj.getString("userid"));
			blogInfo.setName(jsobj.getString("username"));
			blogInfo.setDuty(jsobj.getString("jobtitle"));
			blogInfo.setManagerId(jsobj.getString("managerid"));
			blogInfo.setIsNew(jsobj.getString("isnew"));
			blogInfo.setCreateDate(jsobj.getString("createdate"));
			blogInfo.setCreateTime(jsobj.getString("createtime"));
			blogInfo.setIsReplenish(jsobj.getString("isReplenish"));// 补签日志
			try {
				// appItemVo is optional; when it is absent, mood becomes null.
				JSONObject moodJson = jsobj.getJSONObject("appItemVo");
				blogInfo.setMood(moodJson.getString("id"));
			} catch (Exception e) {
				blogInfo.setMood(null);// 心情（表情）图标ID
			}
			String content = (jsobj.getString("content"));

			// Every "<div" becomes "<br", so "<div>x</div>" turns into "<br>x</div>".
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
			ArrayList<DiscussInfo> discussList = new ArrayList<DiscussInfo>();
			try {
				// contents is optional; if a later key is missing, the setters already called keep
				// their values.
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
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				// A location must read "lat,lng": "31.2,121.4" splits into latitude 31.2 and
				// longitude 121.4. A value with no comma throws, and the catch drops that blog's
				// whole location list.
				JSONArray jaLocation = jsobj.getJSONArray("locationList");
				if (null != jaLocation) {
					ArrayList<BlogLocation> locationList = new ArrayList<BlogLocation>();
					for (int j = 0; j < jaLocation.length(); j++) {
						JSONObject object = jaLocation.getJSONObject(j);
						BlogLocation location = new BlogLocation();

						location.setLocationAddress(object
								.getString("locationName"));
						location.setCreateTime(object.getString("createtime"));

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
			} catch (Exception e) {
				e.printStackTrace();
			}

			// replyVoArray is required; the entry's comefrom is set on the blog after its replies.
			JSONArray ja = jsobj.getJSONArray("replyVoArray");
			for (int j = 0; j < ja.length(); j++) {
				JSONObject jo = ja.getJSONObject(j);

				DiscussInfo discussInfo = new DiscussInfo();
				discussInfo.setBeDiscussantId(jo.getString("bediscussantid")); // 回复评论使用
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
			blogInfo.setComeFrom(jsobj.getString("comefrom"));
			blogInfo.setDiscussInfos(discussList);
			list.add(blogInfo);
		}
		return list;
	}

	/**
	 * 初始化ListView
	 */
	private void initListView() {
		// The guard keeps the adapter, header and listeners from being set up twice.
		if (mAdapter == null) {
			mLoadingLayout.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.GONE);
			// The header is inflated with the list as parent only for layout params and stays
			// hidden until the list view shows it.
			headerView = activity.getLayoutInflater().inflate(
					R.layout.blog_listview_item_header, mListView, false);
			headerView.setVisibility(View.GONE);
			mListView.setPinnedHeader(headerView);
			mAdapter = new BlogHomePageAdapter(activity, moduleid, scopeid,
					datas);
			mListView.setPinnedHeaderAdapterListener(this);
			mListView.setAdapter(mAdapter);
			mListView.setonRefreshListener(this);
			mListView.setLoadMoreDataListener(this);
			mListView.setLoadMoreDataListenerException(this);
			mListView.setListViewScrollListener(this);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void firstNotLoadedDestroy() {
	}

	@Override
	public void onDestroyView() {
		if (mListView != null) {
			// Hides the list before the base class tears down the view; the cached rootView is
			// reused on the next onCreateView.
			mListView.setVisibility(View.GONE);
		}
		super.onDestroyView();
	}

	@Override
	protected void onReceiveResponse(Intent intent) {
		if (null != intent) {
			int requestCode = intent.getIntExtra("RequestCode", -1);
			if (requestCode == BlogConstant.SEND_BROADCAST_CODE_4_DISCUSS) {

				// 评论
				DiscussInfo discussInfo = (DiscussInfo) intent
						.getSerializableExtra("DiscussInfo");
				String workDate = intent.getStringExtra("WorkDate");
				String blogId = intent.getStringExtra("BlogId");

				if (null != this.datas && null != discussInfo) {

					// Only the first blog whose workDate matches and whose userId equals the
					// BlogId extra receives the new comment.
					for (BlogInfo bean : this.datas) {
						if (bean.getWorkDate().equals(workDate)
								&& bean.getUserId().equals(blogId)) {

							ArrayList<DiscussInfo> list = bean
									.getDiscussInfos();
							if (null == list) {
								list = new ArrayList<DiscussInfo>();
								bean.setDiscussInfos(list);
							}
							list.add(discussInfo);
							if (null != mAdapter) {
								mAdapter.notifyDataSetChanged();
							}
							break;
						}
					}
				}

			} else if (requestCode == BlogConstant.SEND_BROADCAST_CODE_4_MYSELF) {
				// 不处理
			} else if (requestCode == BlogConstant.SEND_BROADCAST_CODE_4_REFRESH_UNREAD_BLOGHOME) {
				int pos = intent.getIntExtra("position", -1);
				// The position indexes datas directly, and -1 means the extra was absent;
				// setIsNew("1") updates that one entry.
				if (pos != -1) {
					datas.get(pos).setIsNew("1");
					if (null != mAdapter) {
						mAdapter.notifyDataSetChanged();
					}
				}
			} else if (requestCode == BlogConstant.SEND_BROADCAST_CODE_4_DELETE_COMMENT) {
				// 评论列表

				String id = intent.getStringExtra("ID");

				for (BlogInfo bean : this.datas) {
					ArrayList<DiscussInfo> lists = bean.getDiscussInfos();
					// At most one comment per blog is removed. The break leaves the loop right
					// after remove, before the iterator can see the change.
					for (DiscussInfo discuss : lists) {
						if (discuss.getId().equals(id)) {
							lists.remove(discuss);
							break;
						}
					}
				}
				if (null != mAdapter) {
					mAdapter.notifyDataSetChanged();
				}
			} else if (requestCode == BlogConstant.SEND_BROADCAST_CODE_4_WRITE_BLOG) {
				BlogInfo blogInfo = (BlogInfo) intent
						.getSerializableExtra("BlogInfo");
				String workDate = intent.getStringExtra("WorkDate");
				String blogId = intent.getStringExtra("BlogId");
				int operationType = intent.getIntExtra("OperationType", -1);
				// Only operation types 0 and 2 replace an entry; the first match is swapped for
				// the received object and the adapter is reset with the whole list.
				if (operationType == 0 || operationType == 2) {
					for (int i = 0; i < this.datas.size(); i++) {
						if (this.datas.get(i).getWorkDate().equals(workDate)
								&& this.datas.get(i).getUserId()
										.equals(blogId)) {
							this.datas.set(i, blogInfo);
							if (null != mAdapter) {
								mAdapter.addAll(datas);
								mListView.setAdapter(mAdapter);
							}
							return;
						}
					}
				}
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisiableItem,
			int visibleItemCount, int totalItemCount) {
		// Only positions that fall inside the loaded data are passed on to the pinned header.
		if (firstVisiableItem < datas.size()) {

			if (view instanceof PinnedHeaderListView) {
				((PinnedHeaderListView) view)
						.controlPinnedHeader(firstVisiableItem);
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void moreDataException(Exception e) {
		// Undoes the increment made in loadMoreDatas before the failed request.
		currentIndex--;
		ExceptionWorkAndToast.ExceptionToast(activity, e);
	}

	@SuppressWarnings("rawtypes")
	@Override
	public ArrayList loadMoreDatas() throws Exception {
		ArrayList<BlogInfo> list = null;
		// With no next page it returns null without a request. A failing request propagates to the
		// caller, while a parse failure goes to showException with mode 2 and returns null.
		if (!hasNext) {
			mListView.setHasNext(false);

		} else {
			mListView.setHasNext(true);
			currentIndex++;
			JSONObject jsonObject = sendRequest(currentIndex, 2);
			try {
				list = jsonToObject(jsonObject, 2);
			} catch (Exception e) {
				showException(jsonObject, 2, e);
			}
		}
		return list;
	}

	@Override
	public void onRefresh() {
		// Hides the header and restarts from page 1; the handler later replaces the whole list.
		mListView.controlPinnedHeader(-1);
		currentIndex = 1;
		initDatas();
	}

	@Override
	protected void doAfterReceiveErrorData(int type) {

		// A refresh failure (type 1) sends the failure message so loading hides; a load-more
		// failure (type 2) rolls back the page index.
		if (type == 1) {

			if (mHandler != null) {
				mHandler.sendEmptyMessage(REQUEST_CODE_FAILURE);
			}
		} else if (type == 2) {
			currentIndex--;
		}
	}

	// 0：隐藏，1：显示，2：被推上去
	@Override
	public int getPinnedHeaderState(int position) {
		// List positions are offset by one from datas, so position 1 reads datas[0]. Position 0
		// throws on index -1 and returns 0. Entries from today return 0, entries followed by a
		// different day return 2, and others return 1. For dates A, A, B, position 2 returns 2.
		if (datas.size() == 0) {
			return 0;
		}
		if (position < 0 || position > datas.size()) {
			return 0;
		}
		BlogInfo blogInfo;
		try {
			blogInfo = datas.get(position - 1);
		} catch (Exception e) {
			return 0;
		}
		String createDate = blogInfo.getCreateDate();
		// createDate must be "year-month-day" with numeric parts; a malformed value throws out of
		// this method, since no catch surrounds it.
		String[] dateParts = createDate.split("-");
		int y = Integer.valueOf(dateParts[0]);
		int m = Integer.valueOf(dateParts[1]);
		int d = Integer.valueOf(dateParts[2]);
		if (year == y && month == m && day == d) {
			return 0;
		}
		if (isMove(position - 1)) {
			return 2;
		}
		return 1;
	}

	/**
	 * Returns true when the entry at position and the next one have different createDate strings.
	 * The last entry, or a position out of range, returns false.
	 */
	private boolean isMove(int position) {
		BlogInfo currentBlogInfo;
		BlogInfo nextBlogInfo;
		try {
			currentBlogInfo = datas.get(position);
			nextBlogInfo = datas.get(position + 1);
		} catch (Exception e) {
			return false;
		}
		if (currentBlogInfo != null && nextBlogInfo != null) {
			String date1 = currentBlogInfo.getCreateDate();
			String date2 = nextBlogInfo.getCreateDate();
			if (date1 != null && date2 != null) {
				return !(date1.equals(date2));
			}
		}
		return false;
	}

	@Override
	public void configurePinnedHeader(View headerView, int position, int alpaha) {
		// Builds the label "以下是M月D日/W\t提交的内容", where W is 昨天, 前天 or 周 plus CalUtil's weekday.
		// Today's entries hide the header instead.
		String headerValue = "";
		if (position > 0) {
			try {
				BlogInfo blogInfo = datas.get(position - 1);
				String createDate = blogInfo.getCreateDate();
				String[] dateParts = createDate.split("-");
				int y = Integer.valueOf(dateParts[0]);
				int m = Integer.valueOf(dateParts[1]);
				int d = Integer.valueOf(dateParts[2]);
				if (year == y && month == m && day == d) {
					headerValue = null;
					mListView.controlPinnedHeader(-1);
					return;
				}
				String week = "";
				if (CalUtil.isYesterday(y, m, d)
						|| CalUtil.isTheDayBeforeYesterday(y, m, d)) {
					if (CalUtil.isYesterday(y, m, d)) {
						week = "昨天";
					} else {
						week = "前天";
					}
				} else {
					week = "周"
							+ CalUtil.getWeekFromYearMonthDay(y, m, d);
				}
				headerValue = "以下是" + m + "月" + d + "日/" + week + "\t提交的内容";
			} catch (Exception e) {
				e.printStackTrace();
			}
			// An empty value means parsing failed, so the header keeps its previous text.
			if (!TextUtils.isEmpty(headerValue)) {
				TextView headerTextView = (TextView) headerView
						.findViewById(R.id.header);
				headerTextView.setText(headerValue);
			}
		} else {

			// Position 0 has no entry above it, so the header is hidden.
			mListView.controlPinnedHeader(-1);
		}
	}

	@Override
	public View leftMenuId() {
		return null;
	}
	@Override
	public void updateMenu() {
	}
}
