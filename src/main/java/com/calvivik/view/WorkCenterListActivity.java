/*
 * Shows a paged list of workflow items for the module and scope passed in the launching intent. It
 * first fills the list from a file cache and then refreshes it from the server. A handler message
 * queued during creation builds the adapter over the shared listItems and starts a page-1 load
 * through loadData, whose background callable runs loadDataFromeServer; that method updates the
 * paging fields and rewrites the cache file before the refresh callback replaces listItems.
 * Further pages come through loadMoreDatas, driven by the stored page index and hasnext flag. A
 * broadcast receiver marks items read or removes them, and a hidden WebView can preload detail
 * pages for visible rows.
 */
package com.calvivik.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import com.calvivik.pad.R;
import com.calvivik.view.adapter.ListAdapter;
import com.calvivik.view.base.BaseActivity;
import com.calvivik.view.bean.ListItem;
import com.calvivik.view.bean.WorkflowItem;
import com.calvivik.view.bean.WorkflowsPage;
import com.calvivik.view.common.ObjectToFile;
import com.calvivik.view.exception.ServerMessageException;
import com.calvivik.view.http.EMobileHttpClientData;
import com.calvivik.view.listener.FragmentListListener;
import com.calvivik.view.task.Callback;
import com.calvivik.view.task.EMobileTask;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.Constants;
import com.calvivik.view.util.ExceptionWorkAndToast;
import com.calvivik.view.widget.PullRefreshAndBottomLoadListView;
import com.calvivik.view.widget.RefreshableListView;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * 工作流模块的二级列表页面
 *
 */
public class WorkCenterListActivity extends BaseActivity implements RefreshableListView.OnRefreshListener, PullRefreshAndBottomLoadListView.OnLoadMoreDataListener, View.OnClickListener, RefreshableListView.ListViewScrollListener, PullRefreshAndBottomLoadListView.OnLoadMoreDataListenerException{

	/**
	 * Page index reported by the last server response; loadMoreDatas requests this value plus one.
	 */
	private int currentpage = 1;

	/**
	 * Total page count from the server, recorded only when a load-more response arrives.
	 */
	private String pagecount;

	private String itemCount;

	/**
	 * Page size reported by the server; the starting value 15 matches the literal "15" used by
	 * every page-1 request.
	 */
	private int pagesize = 15;

	/**
	 * Parsed from the server's ishavenext; 0 turns bottom loading off, and any other value keeps
	 * it on.
	 */
	private int hasnext;

	/**
	 * The single list shared by the adapter and the item click listener, so it is cleared and
	 * refilled in place rather than reassigned, keeping both views of the data in step.
	 */
	protected List<ListItem> listItems = new ArrayList<ListItem>();

	private PullRefreshAndBottomLoadListView list_view;


	/**
	 * Null until the handler's first-load message runs; the receiver and the preload progress
	 * callback do nothing while it is null.
	 */
	public ListAdapter listAdapter;

	private View searchbtn;

	private EditText keytext;
	private View head;

	private TextView titileView;

	private View top_back;

	/**
	 * 对象文件名
	 */
	private String objectFileName;

	/**
	 * Read from the launching intent; used in the cache file name and in server requests, and
	 * stamped onto every item so broadcasts can be matched to rows.
	 */
	protected String moduleid;

	protected String scopeid;

	private AsyncTask firstLoadAysTask;

	/**
	 * At most one hidden preload WebView exists at a time: preLoadUrl destroys the previous one
	 * before creating a new one, and onDestroy releases the last.
	 */
	private WebView preloadWebView;

	/**
	 * @Description 更新ListView类型: 重新加载
	 */
	private static final int TYPE_ON_REFRESH = 1;
	/**
	 * @Description 更新ListView类型: 加载更多
	 */
	private static final int TYPE_ON_MORE = 2;
	/**
	 * @Description 首次加载ListView
	 */
	private static final int LOAD_DATA_LISTVIEW = 3;

	@Override
	protected boolean _onCreate(Bundle savedInstanceState) {
		boolean isSuccess = false;
		// Nothing is set up and false is returned when base setup fails.
		if (super._onCreate(savedInstanceState)) {
			setContentView(R.layout.work_center_list_content);

			Intent intent = getIntent();
			// Must be read before initListView, which builds the cache file name and the click
			// listener from these ids.
			moduleid = intent.getStringExtra("moduleid");
			scopeid = intent.getStringExtra("scopeid");

			head = findViewById(R.id.head);
			head.setVisibility(View.VISIBLE);

			top_back = findViewById(R.id.top_back);
			top_back.setOnClickListener(this);

			titileView = (TextView) findViewById(R.id.title);
			String title = intent.getStringExtra("title");
			titileView.setText(title);

			// 1 初始化ListView
			initListView();

			keytext = (EditText) findViewById(R.id.search_input);
			keytext.setHint(getString(R.string.input_title_key_word));

			searchbtn = findViewById(R.id.searchbtn);
			searchbtn.setOnClickListener(this);

			IntentFilter filter = new IntentFilter();
			filter.addAction(ActivityUtil.UPDATE_LISTVIEW_FROM_WEBBIEW);
			// Paired with unregisterReceiver in onDestroy.
			registerReceiver(receiver, filter);

			// Queued rather than called directly, so adapter creation and the first load run on
			// the main loop after _onCreate returns.
			handler.sendEmptyMessage(LOAD_DATA_LISTVIEW);
			isSuccess = true;
		}
		return isSuccess;
	}

	/**
	 * 初始化ListView参数
	 */
	private void initListView() {
		// Any failure, including an unreadable cache file, is printed and leaves listItems as it
		// was, so the list starts empty.
		try {
			list_view = (PullRefreshAndBottomLoadListView) findViewById(R.id.list_view);

			list_view.setonRefreshListener(this);
			list_view.setLoadMoreDataListener(this);
			list_view.setOnItemClickListener(new FragmentListListener(this, moduleid, scopeid, listItems));
			list_view.setListViewScrollListener(this);

			objectFileName = Constants.serverAdd + moduleid + scopeid;
			objectFileName = objectFileName.replace("/", "");
			objectFileName = objectFileName.replace(":", "");
			objectFileName = objectFileName.replace(".", "");

			@SuppressWarnings("unchecked")
			ArrayList<ListItem> object = (ArrayList<ListItem>) ObjectToFile.readObject(objectFileName);
			if (object != null && !object.isEmpty()) {
				listItems.addAll(object);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 加载网络数据
	 * @param type 类型: 重新刷新/加载更多
	 * @param currentPage 当前页
	 * @param pageSize 每页条数
	 * @return
	 */
	private AsyncTask loadData(int type, String currentPage, String pageSize) {
			// The callable runs loadDataFromeServer off the main thread; its result goes to the
			// success callback and any exception to the exception callback, both chosen by type.
			AsyncTask asyncTask = null;

			asyncTask = EMobileTask.doAsyncReturnAsyTask(this,
				null,
				null,
				asyncCallableOnFresh(scopeid, currentPage, pageSize, type),
				asyncCallbackOnFresh(type),
				asyncCallbackExceptionOnFresh(type));

			return asyncTask;
	}

	/**
	 * 获取数据
	 * @param scopeid
	 * @param currentPage
	 * @param pageSize
	 * @param type
	 * @return
	 */
	private Callable<ArrayList<ListItem>> asyncCallableOnFresh(final String scopeid, final String currentPage, final String pageSize, final int type) {
		return new Callable<ArrayList<ListItem>>() {
			@Override
			public ArrayList<ListItem> call() throws Exception {
				return loadDataFromeServer(scopeid, currentPage ,pageSize, type);
			}
		};
	}
	/**
	 * ListView更新成功回调函数
	 * @param type
	 * @return
	 */
	private Callback<ArrayList<ListItem>> asyncCallbackOnFresh(final int type) {
		Callback<ArrayList<ListItem>> callback = null;
		// Only TYPE_ON_REFRESH gets a callback that replaces the list; TYPE_ON_MORE gets an empty
		// one, and any other type gets null.
		if (type == TYPE_ON_REFRESH) {
			// 根据数据设置适配器
			callback = new Callback<ArrayList<ListItem>>() {
				@Override
				public void onCallback(ArrayList<ListItem> items_tmp) {
					// hasnext has already been updated by loadDataFromeServer before this callback
					// runs.
					if (hasnext == 0) {
						list_view.setHasNext(false);
					} else {
						list_view.setHasNext(true);
					}
					// A null result, produced when loadDataFromeServer swallows a non-server
					// error, keeps the old rows but still ends the refresh indicator.
					if (items_tmp != null) {
						listItems.clear();
						listItems.addAll(items_tmp);
						items_tmp.clear();
						// A new adapter is built on every refresh, and preloading restarts from
						// row 0.
						listAdapter = new ListAdapter(WorkCenterListActivity.this, listItems, list_view, R.drawable.nopic,0,false);
						list_view.setAdapter(listAdapter);
						preLoad(0);
					}
					list_view.onRefreshComplete();
					// Brings back the list that doSearch hid.
					if (list_view.getVisibility() != View.VISIBLE) {
						list_view.setVisibility(View.VISIBLE);
					}
				}
			};
		} else if (type == TYPE_ON_MORE) {
			callback = new Callback<ArrayList<ListItem>>() {
				@Override
				public void onCallback(ArrayList<ListItem> items_tmp) {
				}
			};
		}
		return callback;
	}
	/**
	 * ListView更新异常回调函数
	 * @param type
	 * @return
	 */
	private Callback<Exception> asyncCallbackExceptionOnFresh(final int type) {
		return new Callback<Exception>() {
			@Override
			public void onCallback(Exception pCallbackValue) {
				doException(pCallbackValue);
			}
		};
	}

	/**
	 * Ends loading exactly as a success does; only a ServerMessageException is shown as a toast,
	 * and other exceptions are otherwise silent.
	 */
	private void doException(Exception pCallbackValue) {
		if (hasnext == 0) {
			list_view.setHasNext(false);
		} else {
			list_view.setHasNext(true);
		}
		list_view.onRefreshComplete();
		if (list_view.getVisibility() != View.VISIBLE) {
			list_view.setVisibility(View.VISIBLE);
		}
		if (pCallbackValue instanceof ServerMessageException) {
			pCallbackValue.getMessage().trim();
			ExceptionWorkAndToast.ExceptionToast(WorkCenterListActivity.this, pCallbackValue);
		}
	}

	/**
	 * 从服务端获取ListView数据源
	 * 调用者(Caller):
	 * 1=onRefresh刷新时加载
	 * 2=LoadMore加载更多
	 */
	private ArrayList<ListItem> loadDataFromeServer(String scopeid, String currentPage, String pageSize, int type)
			throws Exception {
		// Returns null when any exception other than ServerMessageException occurs; those are
		// printed and swallowed, while server messages are rethrown to reach the exception
		// callback.
		ArrayList<ListItem> refreshItems = null;
		try {
			// The search box text goes into every request, so an empty box lists everything and a
			// filled one filters by title.
			String key = keytext.getText().toString();
			ArrayList<ListItem> list = new ArrayList<ListItem>();

			WorkflowsPage mwf = EMobileHttpClientData.getModuleWorkflows("getwfpages", moduleid, scopeid, currentPage, pageSize, key, "");

			// A non-numeric paging value throws here, leaving the fields updated only up to that
			// point and the result null.
			currentpage = Integer.parseInt(mwf.pageindex);
			pagesize = Integer.parseInt(mwf.pagesize);
			itemCount = mwf.count;
			hasnext = Integer.parseInt(mwf.ishavenext);

			// listview数据
			for (WorkflowItem wfi : mwf.WorkflowItems) {

				ListItem item = new ListItem();
				item.setIconStr(wfi.creatorpic);
				item.setName(wfi.wftitle);
				Log.i("MainWorkflow", "wfi.wftitle : "+wfi.wftitle);
				// The first description line is set only for a non-empty type, in the form "[type]
				// current-state label：status".
				if (!wfi.wftype.equals("")) {
					item.setDesc("[" + wfi.wftype + "] " + getString(R.string.current_state) + "：" + wfi.status);
				}
				// Without a creation time the second line holds only the creator; otherwise it
				// joins creator, receipt time and creation time.
				if (!wfi.createtime.equals("")) {
					String strDesc = getString(R.string.creater) + "：" + wfi.creator
							+ " " + getString(R.string.receipt_time) + ":" + wfi.recivetime + " "
							+ getString(R.string.creation_time) + ":" + wfi.createtime;
					item.setDesc1(strDesc);
				} else {
					item.setDesc1(wfi.creator);
				}
				item.setItemid(wfi.wfid);
				item.setIsnew(wfi.isnew);
				item.setModuleid(moduleid);
				item.setScopeid(scopeid);
				list.add(item);
			}

			// 文件对象缓存
			ArrayList<ListItem> fileObject = new ArrayList<ListItem>();

			// For load-more the cache holds existing rows plus the new page (15 cached + 15 new
			// writes 30); for a refresh it holds only the new page.
			if (type == TYPE_ON_MORE) {
				pagecount = mwf.pagecount;
				// 更多数据
				if (listItems != null && !listItems.isEmpty()) {
					fileObject.addAll(listItems);
				}
			}
			if (list != null && !list.isEmpty()) {
				fileObject.addAll(list);
			}
			// 将数据写入文件
			ObjectToFile.writeObject(fileObject, objectFileName);

			// 返回刷新数据
			refreshItems = list;
		} catch (Exception e) {
			e.printStackTrace();
			if (e instanceof ServerMessageException) {
				throw e;
			}
		}

		return refreshItems;
	}

	/**
	 * 下拉到列表刷新
	 */
	@Override
	public void onRefresh() {
		// A pull refresh always asks for page 1 with 15 items, whatever pagesize the server last
		// reported.
		loadData(TYPE_ON_REFRESH, "1", "15");
	}

	/**
	 * 设置listview下拉到最底后，显示的内容
	 */
	@Override
	public ArrayList loadMoreDatas() throws Exception {
		ArrayList<ListItem> list = null;
		try {
			// Returns null without a request when the server reported no next page.
			if (hasnext == 0) {
				list_view.setHasNext(false);
			} else {
				list_view.setHasNext(true);
				// For example currentpage 2 and pagesize 15 request page "3" with size "15".
				list = loadDataFromeServer(scopeid, String.valueOf(currentpage + 1), String.valueOf(pagesize), TYPE_ON_MORE);
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (e instanceof ServerMessageException) {
				throw e;
			}
		}
		return list;
	}

	/**
	 * 点击事件监听实现
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// 返回键
			case R.id.top_back:
				finish();
				break;
			case R.id.searchbtn:
				doSearch();
				break;
		}
	}


	/**
	 * 返回键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Back closes the activity directly and reports the key as handled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * 标题查询
	 */
	@Override
	public void doSearch() {
		// The list stays hidden until the refresh callback or the exception handling makes it visible again.
		list_view.setVisibility(View.INVISIBLE);
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(keytext.getWindowToken(), 0); // 强制隐藏键盘

		// Reuses the refresh path from page 1; loadDataFromeServer picks up the search text.
		loadData(TYPE_ON_REFRESH, "1", "15");
	}

	/**
	 * 注销列表刷新广播
	 */
	@Override
	public void onDestroy() {
		// The receiver is unregistered and the WebView destroyed before the base class tears down.
		unregisterReceiver(receiver);
		if (preloadWebView != null) {
			preloadWebView.destroy();
			preloadWebView = null;
		}
		super.onDestroy();
	};

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts arriving before the adapter exists are ignored.
			if (listItems == null || listAdapter == null || intent == null || !ActivityUtil.UPDATE_LISTVIEW_FROM_WEBBIEW.equals(intent.getAction())) {
				return;
			}

			boolean isUpdate = false;

			String moduleid = intent.getStringExtra("moduleid");
			String scopeid = intent.getStringExtra("scopeid");
			String detailid = intent.getStringExtra("detailid");
			String operation = intent.getStringExtra("operation");

			// Without both ids no row can match, so the broadcast is dropped.
			if (ActivityUtil.isNull(moduleid) || ActivityUtil.isNull(scopeid)) {
				return;
			}

			for (int i = 0; i < listItems.size(); i++) {
				ListItem item = listItems.get(i);
				String moduleid_ = item.getModuleid();
				String scopeid_ = item.getScopeid();
				String detailid_ = item.getItemid();
				// A row matches only when module, scope and item id all equal the extras; the
				// first match ends the loop.
				if (moduleid.equals(moduleid_) && scopeid.equals(scopeid_) && detailid.equals(detailid_)) {
					isUpdate = true;
					// A "fresh" operation on an unread row ("1") marks it read ("0"); a "delete"
					// operation removes the row, and the break right after keeps the removal from
					// disturbing the iteration.
					if ("1".equals(item.getIsnew()) && ActivityUtil.UPDATE_LISTVIEW_FRESH.equals(operation)) {
						item.setIsnew("0");
					} else if (ActivityUtil.UPDATE_LISTVIEW_DELETE.equals(operation)) {
						listItems.remove(item);
					}
					break;
				}
			}
			// 强制刷新
			if (isUpdate && listAdapter != null) {
				listAdapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * Last positions reported by onScroll, read when scrolling stops.
	 */
	private int firstVisibleItem;

	private int visibleItemCount;

	@Override
	public void onScroll(AbsListView view, int firstVisiableItem, int visibleItemCount, int totalItemCount) {
		this.firstVisibleItem = firstVisiableItem;
		this.visibleItemCount = visibleItemCount;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Preloading runs only when configured as "1", the list is idle (state 0) and the first
		// visible row is not row 0.
		if ("1".equals(Constants.config.preload)) {
			if (scrollState == 0) {// 停止滑动
				if (firstVisibleItem > 0) {
					List<String> urlList = new ArrayList<String>();
					for (int index = firstVisibleItem - 1; index < firstVisibleItem + visibleItemCount - 2; index++) {
						String url = getUrl(index);
						if (url != null) {
							urlList.add(url);
						}
					}
					// Starts one row above the first visible row; for example first 4 and count 6
					// call preLoadUrl(3, 4), which scans rows 3 to 6.
					preLoadUrl(firstVisibleItem - 1, visibleItemCount - 2);
					return;
				}
			}
		}
	}

	/**
	 * 默认显示前5条预加载
	 *
	 * @param firstLocal
	 */
	public synchronized void preLoad(int firstLocal) {
		// Preloads the first five rows once preloading is enabled and the list has items.
		if ("1".equals(Constants.config.preload) && listItems != null && !listItems.isEmpty()) {
			preLoadUrl(firstLocal, 5);
		}
	}

	/**
	 * 预加载预览
	 * @param firstLocal
	 * @param visibleItemCount
	 */
	public synchronized void preLoadUrl(int firstLocal, int visibleItemCount) {
		// Negative arguments are ignored.
		if (firstLocal < 0 || visibleItemCount < 0) {
			return;
		}
		try {
			final int maxIndex = firstLocal + visibleItemCount;

			// The old WebView is destroyed so that only one preload chain runs.
			if (preloadWebView != null) {
				preloadWebView.destroy();
			}
			preloadWebView = new WebView(this);
			final SoftReference<WebView> softWebView = new SoftReference<WebView>(preloadWebView);
			if (softWebView.get() != null) {
				// currIndex becomes the first row in range not yet preloaded; with rows 0 and 1
				// done and row 2 not, it is 2.
				int currIndex = firstLocal;
				for (int i = firstLocal; i < maxIndex; i++) {
					if (!listItems.get(i).getIsPreLoaded()) {// 已经加载过，直接跳过
						break;
					} else {
						currIndex++;
					}
				}
				// The tag carries the row index being loaded, which the progress callback reads
				// when the page finishes.
				softWebView.get().setTag(currIndex);
				softWebView.get().setVisibility(View.GONE);
				softWebView.get().getSettings().setJavaScriptEnabled(true);
				softWebView.get().getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
				softWebView.get().getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
				softWebView.get().setWebChromeClient(new WebChromeClient() {

					@Override
					public synchronized void onProgressChanged(WebView view, int newProgress) {
						try {

							// At 100% progress the tagged row is marked preloaded and redrawn,
							// then the tag moves to the next row not yet preloaded and its page is
							// loaded, chaining one page at a time.
							if (newProgress == 100 && listItems != null && !listItems.isEmpty() && listAdapter != null) {

								int itemIndex = (Integer) view.getTag();
								listItems.get(itemIndex).setIsPreLoaded(true);
								listAdapter.notifyDataSetChanged();

								if (itemIndex <= maxIndex) {
									for (int i = itemIndex+1; i <= maxIndex; i++) {
										ListItem item = listItems.get(i);
										if (!item.getIsPreLoaded()) {
											softWebView.get().setTag(i);
											softWebView.get().loadUrl(getUrl(i));
											break;
										} else {
											softWebView.get().setTag(i);
										}
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				});

				try {
					softWebView.get().getSettings().setUserAgentString("E-Mobile/" + ActivityUtil.getVersionName(this) + " (Linux;U;Android 2.2.1;zh-CN;Nexus One Build.FRG83) AppleWebKit/553.1(KHTML,like Gecko) Version/4.0 Mobile Safari/533.1");
				} catch (Exception e) {
					e.printStackTrace();
				}
				// An SSL error cancels the load, requests to googleapis.com get an empty response
				// instead of a fetch, and links open in this same hidden view.
				softWebView.get().setWebViewClient(new WebViewClient() {
					@Override
					public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
						handler.cancel();
					};

					@Override
					public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
						super.onReceivedError(view, errorCode, description, failingUrl);
					}

					@Override
					public android.webkit.WebResourceResponse shouldInterceptRequest(WebView view, String url) {
						if (url.contains(".googleapis.com")) {
							return new WebResourceResponse(null, null, null);
						} else {
							return super.shouldInterceptRequest(view, url);
						}
					};

					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						// 在当前WebView中打开链接，而不调用系统浏览器
						view.loadUrl(url);
						return true;
					};
				});
				// The session cookie is set for the first URL and synced before the load starts.
				CookieSyncManager.createInstance(this);
				CookieManager cookieManager = CookieManager.getInstance();
				cookieManager.setAcceptCookie(true);
				String url = getUrl(currIndex);
				cookieManager.setCookie(url, "JSESSIONID=" + Constants.sessionKey);
				CookieSyncManager.getInstance().sync();
				softWebView.get().loadUrl(url);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	protected String getUrl(int index) {
		String url = null;
		// Returns null when the session key or any of the row's ids is empty; otherwise, for
		// example, server "S", key "abc", item "9", module "7" and scope "2" give
		// "S?sessionkey=abc&method=getpage&detailid=9&module=7&scope=2".
		if (!"".equals(Constants.sessionKey) && !"".equals(listItems.get(index).getItemid())
				&& !"".equals(listItems.get(index).getScopeid()) && !"".equals(listItems.get(index).getModuleid())) {
			url = Constants.serverAdd + "?sessionkey=" + Constants.sessionKey + "&method=getpage&detailid="
					+ listItems.get(index).getItemid() + "&module=" + listItems.get(index).getModuleid() + "&scope="
					+ listItems.get(index).getScopeid();
		}
		return url;
	}

	@Override
	public void moreDataException(Exception e) {
		// Load-more errors get the same handling as refresh errors.
		doException(e);
	}

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Shows the cached rows at once, starts the refresh indicator and launches the page-1
			// load, keeping the task in firstLoadAysTask.
			if (msg.what == LOAD_DATA_LISTVIEW) {
				listAdapter = new ListAdapter(WorkCenterListActivity.this, listItems, list_view, R.drawable.nopic,0,false);
				list_view.setAdapter(listAdapter);
				list_view.onRefreshStart();
				firstLoadAysTask = loadData(TYPE_ON_REFRESH, "1", "15");
			}
		};

	};

}
