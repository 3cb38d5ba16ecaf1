/*
 * Shows the fans of the user whose id is Constants.contactItem.id in a pull-to-refresh list,
 * requesting 20 rows per page. The first page and each refresh are fetched on a worker thread,
 * parsed into AttentionInfo rows and posted to mHandler, which swaps the shown rows and hides the
 * loading layout. loadMoreDatas returns later pages to its caller. The page index and has-next
 * flag are shared state: the parser overwrites them from each response, load-more advances the
 * index before requesting, and the error paths step it back. Tapping a row opens a blog screen in
 * the right pane.
 */
package com.calvivik.pad.blog;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvivik.pad.R;
import com.calvivik.pad.WorkCenterPadActivity;
import com.calvivik.view.blog.BlogBaseFragment;
import com.calvivik.view.blog.adapter.BlogAttentionMeAdapter;
import com.calvivik.view.blog.common.AttentionInfo;
import com.calvivik.view.http.EMobileHttpClientData;
import com.calvivik.view.util.Constants;
import com.calvivik.view.util.ExceptionWorkAndToast;
import com.calvivik.view.widget.PullRefreshAndBottomLoadListView;
import com.calvivik.view.widget.PullRefreshAndBottomLoadListView.OnLoadMoreDataListener;
import com.calvivik.view.widget.PullRefreshAndBottomLoadListView.OnLoadMoreDataListenerException;
import com.calvivik.view.widget.RefreshableListView.ListViewScrollListener;
import com.calvivik.view.widget.RefreshableListView.OnRefreshListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 我的粉丝，复用的以前表结构，名称上都改为AttentionMe 其实对应的是粉丝的意思
 */
public class BlogMyFansFragment extends BlogBaseFragment implements
		OnClickListener, OnRefreshListener,
		OnLoadMoreDataListener, ListViewScrollListener,
		OnLoadMoreDataListenerException {

	/**
	 * Message codes for mHandler: success carries the parsed page in msg.obj, relogin repeats the
	 * first-page request, and failure only ends the loading state.
	 */
	private static final int REQUEST_CODE_SUCCESS = 100;
	private static final int REQUEST_CODE_RELOGIN = 101;
	private static final int REQUEST_CODE_FAILURE = 102;

	private View rootView;
	// 返回
	private TextView tvBack;
	// 标题
	private TextView tvTitle;

	/**
	 * 加载过程中的布局
	 */
	private LinearLayout mLoadingLayout;
	// 粉丝的上拉刷新ListView
	private PullRefreshAndBottomLoadListView attentionMeListView;
	private BlogAttentionMeAdapter mAttentionMeAdapter;

	// 粉丝列表数据dataList
	private ArrayList<AttentionInfo> attentionMeListDatas = new ArrayList<AttentionInfo>();
	// 粉丝请求服务器的相关参数
	private int pageCount4AttentionMe;
	/**
	 * Pages are numbered from 1; onRefresh resets to it, and each parsed response replaces it with
	 * the server's pageindex.
	 */
	private int currentIndex4AttentionMe = 1;
	private boolean hasNext4AttentionMe;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);
		// The view tree is built and the first request started only once; later calls reuse the
		// cached rootView.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.blog_attention_me_layout,
					container, false);
			// 初始化UI布局
			initViews(rootView);
			// 初始化数据信息
			initParmas();
			// 初始化列表
			initListView();
			// 注册事件
			registerListener();
		}
		// A cached view may still be attached to its previous container, and Android does not
		// allow a view to have two parents, so it is detached before being returned.
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}
		return rootView;
	}

	/**
	 * 初始化列表布局
	 */
	@SuppressWarnings("unchecked")
	private void initListView() {
		// The adapter holds the same list object that mHandler clears and refills, so
		// notifyDataSetChanged is enough to redraw after a load.
		mAttentionMeAdapter = new BlogAttentionMeAdapter(activity, moduleid,
				scopeid, attentionMeListDatas);
		attentionMeListView.setAdapter(mAttentionMeAdapter);
		attentionMeListView.setonRefreshListener(this);
		attentionMeListView.setLoadMoreDataListener(this);
		attentionMeListView.setListViewScrollListener(this);
		attentionMeListView.setLoadMoreDataListenerException(this);
		mLoadingLayout.setVisibility(View.VISIBLE);
		attentionMeListView.setVisibility(View.GONE);
		initDatas();
	}

	// 请求我的粉丝列表，每页20条
	private JSONObject sendRequest(int index) throws Exception {
		String pageSize = String.valueOf(20);
		String pageIndex = String.valueOf(index);
		JSONObject jsonObject = EMobileHttpClientData.getAttentionMeInfos(
				Constants.contactItem.id, moduleid, scopeid, pageSize,
				pageIndex);
		return jsonObject;
	}

	/**
	 * 初始化加载第一屏数据
	 */
	private void initDatas() {
		new Thread(new Runnable() {

			// Kept as a Runnable field so the catch block can pass the received response to
			// showException; it is still null when sendRequest itself throws.
			JSONObject jsonObject;

			@Override
			public void run() {
				try {
					jsonObject = sendRequest(currentIndex4AttentionMe);
					// The list is replaced on the handler after parsing, so if parsing throws the
					// list keeps its rows when the failure message hides the loading layout.
					ArrayList<AttentionInfo> arrayList = jsonToObject4AttentionMe(jsonObject);
					if (mHandler != null) {
						mHandler.obtainMessage(REQUEST_CODE_SUCCESS, arrayList).sendToTarget();
					}
				} catch (Exception e) {
					// Event code 1 marks the first-page path; doAfterReceiveErrorData handles 1 as
					// the initial load and 2 as load-more.
					showException(jsonObject, 1, e);
				}

			}
		}).start();
	}

	@Override
	protected void doAfterReceiveErrorData(int accessEvent) {
		if (accessEvent == 1) {// 初始化状况
			if (mHandler != null) {
				mHandler.sendEmptyMessage(REQUEST_CODE_FAILURE);
			}
		} else if (accessEvent == 2) {// 上拉加载状况
			// Undoes the increment from loadMoreDatas: for example, index 3 became 4 for the
			// failed request and returns to 3, so the next pull asks for page 4 again.
			currentIndex4AttentionMe--;
		}
	}

	// 我的粉丝的解析 AttentionMe的方法名不影响客户端实际显示的内容
	private ArrayList<AttentionInfo> jsonToObject4AttentionMe(
			JSONObject jsonObject) throws Exception {
		// This local list shadows the field, so parsing never touches the rows on screen; the
		// caller decides whether to replace or append.
		ArrayList<AttentionInfo> attentionMeListDatas = new ArrayList<AttentionInfo>();
		// Paging state is overwritten from the response, so currentIndex follows the server's
		// pageindex rather than the number that was requested.
		pageCount4AttentionMe = Integer.valueOf(jsonObject
				.getString("pagecount"));
		currentIndex4AttentionMe = Integer.valueOf(jsonObject
				.getString("pageindex"));
		String ishavenext = jsonObject.getString("ishavenext");
		// Only a trimmed value of 1 means more pages: ' 1' gives true and '0' gives false, while a
		// non-numeric value throws and fails the whole parse.
		hasNext4AttentionMe = Integer.valueOf(ishavenext.trim()) == 1;
		JSONArray zanListArray = jsonObject.getJSONArray("attentionMeList");
		// Every field is read with getString, so one row missing any key fails the whole page
		// instead of skipping that row.
		for (int i = 0; i < zanListArray.length(); i++) {
			JSONObject jsobj = zanListArray.getJSONObject(i);
			AttentionInfo attentionInfo = new AttentionInfo();
			attentionInfo.setDeptName(jsobj.getString("deptName"));
			attentionInfo.setImageUrl(jsobj.getString("imageUrl"));
			attentionInfo.setIsNew(jsobj.getString("isnew"));
			attentionInfo.setJobTitle(jsobj.getString("jobtitle"));
			attentionInfo.setSex(jsobj.getString("sex"));
			attentionInfo.setSubName(jsobj.getString("subName"));
			attentionInfo.setUserId(jsobj.getString("userid"));
			attentionInfo.setUserName(jsobj.getString("username"));

			attentionMeListDatas.add(attentionInfo);
		}
		return attentionMeListDatas;
	}

	@Override
	protected void onReceiveResponse(Intent intent) {

	}

	/**
	 * 初始化UI布局
	 * 
	 * @param view
	 */
	private void initViews(View view) {
		tvBack = (TextView) view.findViewById(R.id.back);
		tvTitle = (TextView) view
				.findViewById(R.id.blog_attention_layout_tv_title);
		mLoadingLayout = (LinearLayout) view
				.findViewById(R.id.fullscreen_loading_style);
		attentionMeListView = (PullRefreshAndBottomLoadListView) view
				.findViewById(R.id.blog_attention_layout_lv_AttentionMeList);
	}

	/**
	 * 初始传入 Fragment 的参数数据
	 * 
	 */
	private void initParmas() {

	}

	/**
	 * 注册事件
	 */
	private void registerListener() {
		tvTitle.setOnClickListener(this);
		// Back closes this fragment only when the host is WorkCenterPadActivity; in any other
		// activity the tap does nothing.
		tvBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (activity instanceof WorkCenterPadActivity) {
					((WorkCenterPadActivity) activity).removeRightFragMent(BlogMyFansFragment.this);
				}
			}
		});
		
		attentionMeListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Subtracts one so that list position 1 maps to data index 0.
				AttentionInfo attentionInfo = attentionMeListDatas
						.get(position - 1);
				// A row whose user id equals Constants.contactItem.id opens IDENTIFIER_4_MY_BLOG
				// with no extras; any other row opens IDENTIFIER_4_OTHERS_BLOG and passes that
				// user's name, id and image URL.
				if (attentionInfo.getUserId().equals(Constants.contactItem.id)) {
					Bundle extras = null;
					if (activity instanceof WorkCenterPadActivity) {
						((WorkCenterPadActivity) activity).addFragment(moduleid, scopeid, "", "",
							"IDENTIFIER_4_MY_BLOG", R.id.right, false, extras);
					}
				} else {
					Bundle extras = new Bundle();
					extras.putString("userName", attentionInfo.getUserName());
					extras.putString("userId", attentionInfo.getUserId());
					extras.putString("imageUrl", attentionInfo.getImageUrl());
					if (activity instanceof WorkCenterPadActivity) {
						((WorkCenterPadActivity) activity).addFragment(moduleid, scopeid, "", "",
							"IDENTIFIER_4_OTHERS_BLOG", R.id.right, false, extras);
					}
				}
			}
		});
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public View leftMenuId() {
		return null;
	}

	@Override
	public void onRefresh() {
		// A refresh always restarts at page 1, and the success message replaces the whole list, so
		// pages appended earlier are dropped.
		currentIndex4AttentionMe = 1;
		initDatas();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisiableItem,
			int visibleItemCount, int totalItemCount) {

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	/**
	 * 上拉加载更多
	 */
	@Override
	public ArrayList loadMoreDatas() throws Exception {
		ArrayList<AttentionInfo> attentionMeListDatas = null;
		// When there is no next page, nothing is requested and null is returned.
		if (!hasNext4AttentionMe) {
			attentionMeListView.setHasNext(false);
		} else {
			attentionMeListView.setHasNext(true);
			// The index is advanced before the request so that the next page number is sent;
			// moreDataException or error event 2 steps it back if the load fails.
			currentIndex4AttentionMe = currentIndex4AttentionMe + 1;

			// Unlike parse errors, a failure thrown by sendRequest is not caught here and leaves
			// the method as an exception.
			JSONObject jsonObject = sendRequest(currentIndex4AttentionMe);
			// 得到AttentionInfo集合，直接传入更新界面
			try {
				attentionMeListDatas = jsonToObject4AttentionMe(jsonObject);
			} catch (Exception e) {
				showException(jsonObject,2, e);
			}
		}
		return attentionMeListDatas;
	}

	@Override
	public void moreDataException(Exception exception) {
		// Rolls back the increment from loadMoreDatas, then shows the exception as a toast.
		currentIndex4AttentionMe--;
		ExceptionWorkAndToast.ExceptionToast(activity, exception);
	}

	// 刷新UI界面
	private Handler mHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case REQUEST_CODE_SUCCESS:
				// Clearing before adding makes each success show exactly the parsed page; a null
				// payload leaves the list empty.
				attentionMeListDatas.clear();
				if (msg.obj != null) {
					attentionMeListDatas.addAll((ArrayList<AttentionInfo>) msg.obj);
				}
				mLoadingLayout.setVisibility(View.GONE);
				attentionMeListView.setVisibility(View.VISIBLE);
				// 通知界面更新
				if (mAttentionMeAdapter != null) {
					mAttentionMeAdapter.notifyDataSetChanged();
				}
				if (hasNext4AttentionMe) {
					attentionMeListView.setHasNext(true);
				} else {
					attentionMeListView.setHasNext(false);
				}
				// Ends the pull-to-refresh indicator for both the first load and later refreshes.
				attentionMeListView.onRefreshComplete();
				break;
			case REQUEST_CODE_RELOGIN:
				initDatas();
				break;
			case REQUEST_CODE_FAILURE:
				// Failure leaves the rows and the has-next flag unchanged and only ends the
				// loading and refresh states.
				mLoadingLayout.setVisibility(View.GONE);
				attentionMeListView.setVisibility(View.VISIBLE);
				if (mAttentionMeAdapter != null) {
					mAttentionMeAdapter.notifyDataSetChanged();
				}
				attentionMeListView.onRefreshComplete();
				break;
			default:
				break;
			}
		};
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed here and never reaches the base class handler.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

    @Override
    public void firstNotLoadedDestroy() {

    }

    @Override
    public void updateMenu() {

    }
}
