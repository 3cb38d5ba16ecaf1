/*
 * Shows a searchable, paged list of the user's favorite documents, fetched from the server as
 * JSON, in a list whose rows can be swiped. A refresh on the list calls loadData, whose AsyncTask
 * runs loadDataWithoutThread in the background and then replaces or appends to data on the UI
 * thread. The list's load-more callback, loadMoreDatas, calls loadDataWithoutThread directly for
 * the next page. The fields pageIndex, hasNext and keyWord are shared by both paths. An unfiltered
 * first page is cached to a file keyed by getUUID, and initData shows that cache while the list is
 * still empty.
 */
package com.valberen.view.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.calvivik.pad.R;
import com.calvivik.pad.WorkCenterPadActivity;
import com.calvivik.view.adapter.DocFavoriteAdapter;
import com.calvivik.view.base.DocBaseFragment;
import com.calvivik.view.bean.DocFavoriteBean;
import com.calvivik.view.common.ObjectToFile;
import com.calvivik.view.http.EMobileHttpClient;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.CalUtil;
import com.calvivik.view.util.Constants;
import com.calvivik.view.util.JSonUtil;
import com.calvivik.view.util.SettingsManager;
import com.calvivik.view.widget.PullRefreshAndBottomLoadListView;
import com.calvivik.view.widget.RefreshableListView;
import com.calvivik.view.widget.SwipeListView;
import com.calvivik.view.widget.SwipeListViewListener;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 收藏文档列表fragment
 * */
public class DocFavoriteFragment extends DocBaseFragment implements
		DocumentFragment.OnCapitalListener, SwipeListViewListener,PullRefreshAndBottomLoadListView.OnLoadMoreDataListener {

	private DocFavoriteAdapter adapter;
	/**
	 * Backing list handed to the adapter; every change to it here is followed by
	 * notifyDataSetChanged so the rows stay in step.
	 */
	private List<DocFavoriteBean> data = new ArrayList<DocFavoriteBean>(1);
	private SwipeListView swipeListView;
	//重写了SwipeListView，swipeListView对应的是SwipeListView
	private AsyncTask<Void, Void, ArrayList<DocFavoriteBean>> task;
	// Whether a pause cut a load short; onResume loads again.
	private boolean loadCut;
	private EditText filterEditText; 
	//文档标题
	private int pageIndex = 0; 
	//页数
	private DisplayMetrics dm; 
	private View rootView;
	/**
	 * Set only from the server's "ishavenext" field, and read by onPostExecute and loadMoreDatas
	 * to decide whether another page may be requested.
	 */
	private boolean hasNext; // 是否有下一页
	/**
	 * Starts empty rather than null, so with an empty filter field getKeyWord sees no change and
	 * leaves pageIndex alone.
	 */
	private String keyWord="";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		dm = ActivityUtil.getDisplayMetrics(getActivity());
		// The inflated root is kept across calls, so the layout and the text listener are set up
		// only once; later calls reuse it and detach it from any old parent below.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.doc_favorite_layout, container,
					false);
			addHeaderView();
		}
		swipeListView=(SwipeListView) findViewById(R.id.lsit_view);
		swipeListView.setSwipeListViewListener(this);
		swipeListView.setLoadMoreDataListener(this);
		// No further page is offered until the first response sets hasNext.
		swipeListView.setHasNext(false);
		swipeListView.setonRefreshListener(new RefreshableListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Passing true makes the background step reset pageIndex to 0, so the request asks
				// for page 1 and the result replaces data.
				loadData(true,getKeyWord());
			}
		});
		// A new adapter is built on each call but wraps the same data list, so rows already loaded
		// survive view recreation.
		adapter = new DocFavoriteAdapter(getActivity(), data);
		swipeListView.setAdapter(adapter);
		initSwipeListView(swipeListView);// 初始化左右滑动的效果
		ViewGroup.LayoutParams params = rootView.getLayoutParams();
		// 获取当前控件的布局对象
		params.width = dm.widthPixels+getResources().getDimensionPixelSize(R.dimen.list_tail_width);
		// 宽度设置为屏幕宽度加上列表尾部宽度
		ViewGroup parentView = (ViewGroup) rootView.getParent();
		// A reused rootView may still be attached from an earlier creation, and a view cannot have
		// two parents.
		if (parentView != null)
			parentView.removeView(rootView);
		return rootView;
	}

	private void addHeaderView() {
		filterEditText=(EditText) rootView.findViewById(R.id.condition_text);
		// Every edit runs search, so each typed character restarts the list from its first page
		// unless a load is already running.
		filterEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			@Override
			public void afterTextChanged(Editable s) {
				search();
			}
		});
	}
	
	public String getKeyWord(){
		// Resets paging only when the trimmed text differs from the last keyword; an unchanged
		// filter keeps the current page.
		if(filterEditText!=null&&!keyWord.equals(filterEditText.getText().toString().trim())){
			pageIndex=0;
			keyWord=filterEditText.getText().toString().trim();
		}
		return keyWord;
	}

	@Override
	public void setSearchLisObject(DocBaseFragment.OnClickSearchListener onclickSearchListener) {
		// Only the first listener is kept; later calls are ignored.
		if (this.onClickSearchListener == null) {
			this.onClickSearchListener = onclickSearchListener;
		}
	}
	/**
	 * 键盘样式设为搜索类型，所以监听键盘上的搜索键（ACTION_SEARCH为搜索标识），搜索事件调用搜索方法
	 * */
	private TextView.OnEditorActionListener myOnEditorActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) { // 键盘回车事件
			// actid为3时，表明为“搜索”或“前往”事件
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				hideSoftInput();
				v.requestFocus();
				search();// 进行搜索操作的方法
			}
			// Returns true for every action, so the editor consumes all of them, not only search.
			return true;
		}
	};
	
	public void search(){
		// While a load is running, a toast is shown instead of starting a second refresh.
		if (swipeListView.isLoading) {
			ActivityUtil.DisplayToast(activity, getString(R.string.loading_data_please_try_to_load));
		} else {
			pageIndex = 0;
			swipeListView.onRefreshStart();
			swipeListView.onRefresh();
		}
	}

	private void loadData(final boolean isFirstLoad,final String keyWord) {
		// Cancelling with interruption means the old task's onPostExecute is not run, so only the
		// newest request can change data.
		if (task != null)
			task.cancel(true);
		task = null;
		task = new AsyncTask<Void, Void, ArrayList<DocFavoriteBean>>() {
			@Override
			protected ArrayList<DocFavoriteBean> doInBackground(Void... params) {
				// Runs on the background thread; loadDataWithoutThread then increments it, so a
				// first load asks for pageindex=1.
				if(isFirstLoad){
					pageIndex = 0;
				}
				return loadDataWithoutThread(keyWord);
			}

			@Override
			protected void onPostExecute(ArrayList<DocFavoriteBean> result) {
				// A null result (request failure or no "list" array) leaves the rows untouched,
				// but the refresh state is still ended below.
				if (result != null) {
					if(isFirstLoad){
						// 缓存第一页数据到文件
						if (keyWord == null || keyWord.length() == 0)
							ObjectToFile.writeObject(result, getUUID());
						// On a first load the new page replaces the old rows; later loads only
						// append.
						data.clear();
					}
					data.addAll(result);
					adapter.notifyDataSetChanged();
					if (!hasNext) {
						swipeListView.setHasNext(false);
					} else {
						swipeListView.setHasNext(true);
					}
				}
				// Runs whether or not data arrived, so the pull-to-refresh indicator never stays
				// stuck.
				swipeListView.onRefreshComplete();
				swipeListView.upEvent();
				super.onPostExecute(result);
			}
		}.execute();
	}

	private ArrayList<DocFavoriteBean> loadDataWithoutThread(String keyWord) {
		JSONObject jObject = null;
		ArrayList<DocFavoriteBean> loadList = null;
		// The counter is advanced before the request; on failure it is stepped back, e.g. 1
		// returns to 0, so a retry asks for the same page.
		pageIndex++;
		try {
			String url ;
			if(keyWord==null){
				url = Constants.serverAdd + "?method=getjson&sessionkey="
						+ Constants.sessionKey + "&module=" + moduleid
						+ "&scope=" + scopeid
						+ "&func=favorite"+"&pageindex=" + pageIndex;
			}else{
				// An empty keyword still takes this branch and sends an empty docsubject
				// parameter.
				url = Constants.serverAdd + "?method=getjson&sessionkey="
						+ Constants.sessionKey + "&module=" + moduleid
						+ "&scope=" + scopeid
						+ "&func=favorite&docsubject=" + URLEncoder.encode(keyWord, "UTF-8") + "&pageindex=" + pageIndex;
			}
			jObject = EMobileHttpClient.getInstance(getActivity()).getAndGetJson(url);
		} catch (Exception e) {
			// This method runs off the UI thread from loadData, so the toast is posted to the UI
			// thread.
			activity.runOnUiThread(new Runnable(){ 
				@Override
				public void run() {
					ActivityUtil.DisplayToast(activity, activity.getString(R.string.failed_to_get_data_form_server));
				}
			});
			e.printStackTrace();
			pageIndex--;
		}
		if (jObject != null) {
			// Only the exact string "1" counts as having a next page; a missing or other value
			// ends paging.
			hasNext = "1".equals(JSonUtil.getString(jObject, "ishavenext"));
			// The server's page number wins when it parses; for a missing or non-numeric value
			// toInt keeps the local count, e.g. "3" gives 3 and "" keeps the current value.
			pageIndex = NumberUtils.toInt(
					JSonUtil.getString(jObject, "pageindex"), pageIndex);

			JSONArray jArray = JSonUtil.getJSONArray(jObject, "list");
			// No "list" field yields null, while an empty array yields an empty list that still
			// clears data on a first load.
			if (jArray != null) {
				loadList = new ArrayList<DocFavoriteBean>();
				for (int i = 0; i < jArray.length(); i++) {
					// Each entry has its own try block, so one malformed entry is skipped and the
					// rest are kept.
					try {
						JSONObject jObj = jArray.getJSONObject(i);
						DocFavoriteBean docFavoriteBean = new DocFavoriteBean();
						docFavoriteBean.setDocid(JSonUtil.getString(jObj,
								"docid"));
						docFavoriteBean.setDoccreatedate(CalUtil
								.transTimeStr(JSonUtil.getString(jObj,
										"doccreatedate")));
						docFavoriteBean.setOwner(JSonUtil.getString(jObj,
								"owner"));
						docFavoriteBean.setDoctype(JSonUtil.getString(jObj,
								"doctype"));
						docFavoriteBean.setOwnerid(JSonUtil.getString(jObj,
								"ownerid"));
						docFavoriteBean.setIsnew(JSonUtil.getString(jObj,
								"isnew"));
						docFavoriteBean.setOwnermobile(JSonUtil.getString(jObj,
								"ownermobile"));
						docFavoriteBean.setDocsubject(JSonUtil.getString(jObj,
								"docsubject"));

						loadList.add(docFavoriteBean);
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}

			}
		}
		return loadList;
	}

	/**
	 * 当前fragment是否显示
	 * */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		// Checks isVisible() rather than the passed flag; when visible with no rows it starts a
		// refresh and meanwhile shows any cached first page.
		if (isVisible()) {
			if (data.size() == 0) {
				swipeListView.onRefreshStart();
				swipeListView.onRefresh();
			}
			initData();
		} else {// 当前fragment不显示
			// When hidden, any running load is cancelled so its result is dropped.
			if (task != null) {// 结束线程
				task.cancel(true);
			}
			task = null;
		}
		super.setUserVisibleHint(isVisibleToUser);
	}

	private void initData() {
		// Cached rows are used only when nothing is loaded yet, so they never overwrite fresh
		// server data.
		if (data == null || !data.isEmpty()) {
			return;// 已加载则不执行
		}
		@SuppressWarnings("unchecked")
		List<DocFavoriteBean> tempList = (List<DocFavoriteBean>) ObjectToFile
				.readObject(getUUID());
		// 从文件中获取当前url对应的数据并显示
		if (tempList != null) {
			data.clear();
			data.addAll(tempList);
			adapter.notifyDataSetChanged();
		}

	}

	/**
	 * The key combines moduleid and scopeid, so each module and scope pair keeps its own cached
	 * first page.
	 */
	private String getUUID() {
		// 根据其请求的第一页连接作为唯一标示从文件读取缓存（用moduleid和scopeid 判断）
		return moduleid + "," + scopeid + ",doc_favorite";
	}

	@Override
	public void updateMenu() {

	}

	@Override
	public View leftMenuId() {
		return null;
	}

	@Override
	public void onPause() {
		// Cancelling on pause stops a late result from touching the list while the fragment is not
		// active; onResume loads again.
		if (task != null) {
			// Marks a reload only when the task had not finished; a completed load is not repeated
			// on resume.
			loadCut = task.getStatus() != AsyncTask.Status.FINISHED;
			task.cancel(true);
			// The cancelled task will not reach onPostExecute, so the refresh state is ended here
			// instead.
			swipeListView.onRefreshComplete();
			swipeListView.upEvent();
		}
		task = null;
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Restarts from the first page because the cut load's page was never shown.
		if (loadCut) {
			loadCut = false;
			swipeListView.onRefreshStart();
			swipeListView.onRefresh();
		}
	}

	@Override
	public void firstNotLoadedDestroy() {

	}

	private void initSwipeListView(SwipeListView listView) {

		// Get settings
		SettingsManager settings = SettingsManager.getInstance();
		listView.setSwipeMode(settings.getSwipeMode());
		listView.setSwipeActionLeft(settings.getSwipeActionLeft());
		listView.setSwipeActionRight(settings.getSwipeActionRight());
		// Both swipe offsets are 83dp converted to pixels for the current screen.
		listView.setOffsetLeft(ActivityUtil.convertDpToPixel(getActivity(), 83f));
		listView.setOffsetRight(ActivityUtil.convertDpToPixel(getActivity(), 83f));
		listView.setAnimationTime(settings.getSwipeAnimationTime());
		listView.setSwipeOpenOnLongPress(settings.isSwipeOpenOnLongPress());
	}

	@Override
	public void onOpened(int position, boolean toRight) {

	}

	@Override
	public void onClosed(int position, boolean fromRight) {

	}

	@Override
	public void onListChanged() {

	}

	@Override
	public void onMove(int position, float x) {

	}

	@Override
	public void onStartOpen(int position, int action, boolean right) {

	}

	@Override
	public void onStartClose(int position, boolean right) {

	}

	@Override
	public void onClickFrontView(int position) {
		if(Constants.config !=null && Constants.config.hasWebDoc) {
			/** 支持网络版 */
			String serverAdd = Constants.serverAdd.replace("/client.do","");
			// List positions are one ahead of data indexes: position 1 opens data.get(0).
			final  String  webdocurl = serverAdd +"/mobile/plugin/networkdisk/docDetail.jsp?docid="+data.get(position-1).getDocid();
			Bundle bundle = new Bundle();
			bundle.putString("url", webdocurl);
			((WorkCenterPadActivity) activity).addFragment("", "", "",
					webdocurl, moduleid + "," + scopeid + ","
							+ data.get(position-1).getDocid(), R.id.right, true, bundle);
		}else {
			// Without the web document option, the document id is passed in a bundle to a fragment
			// opened with the module and scope.
			Bundle bundle = new Bundle();
			bundle.putString("documentid", data.get(position-1).getDocid());
			((WorkCenterPadActivity) activity).addFragment(moduleid,
					scopeid, "", "", moduleid + "," + scopeid + ","
							+ data.get(position-1).getDocid(), R.id.right, true, bundle);
		}
	}

	@Override
	public void onClickBackView(int position) {
	}

	@Override
	public void onDismiss(int[] reverseSortedPositions) {

	}

	@Override
	public int onChangeSwipeMode(int position) {
		// Returns -1 for every position.
		return -1;
	}

	@Override
	public void onChoiceChanged(int position, boolean selected) {

	}

	@Override
	public void onChoiceStarted() {

	}

	@Override
	public void onChoiceEnded() {

	}

	@Override
	public void onFirstListItem() {

	}

	@Override
	public void onLastListItem() {

	}

	private View findViewById(int id) {
		return rootView.findViewById(id);
	}

	@Override
	public ArrayList loadMoreDatas() throws Exception {
		ArrayList<DocFavoriteBean> loadList = null;
		// With no next page, no request is made and null is returned.
		if (!hasNext) {
			swipeListView.setHasNext(false);
		} else
		{
			swipeListView.setHasNext(true);
			// Runs the request synchronously in the caller and uses the stored keyWord, not the
			// field's current text, so paging keeps the filter that loaded the earlier pages.
			loadList = loadDataWithoutThread(keyWord);
		}
		return loadList;
	}
}
