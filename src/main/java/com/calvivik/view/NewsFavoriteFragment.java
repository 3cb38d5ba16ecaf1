/*
 * Shows the user's favorite documents as a paged list that can be filtered by keyword, loading
 * JSON pages from the server into a swipeable list in the right-hand pane. Opening the view starts
 * a refresh, and the refresh listener calls loadData, which runs loadDataWithoutThread on an
 * AsyncTask. That method builds the request URL, moves pageIndex forward and turns the "list"
 * array into beans. Each edit in the header search box restarts paging from the first page. The
 * list's bottom-load callback calls loadMoreDatas while hasNext holds. pageIndex, hasNext and
 * keyWord are shared between the UI thread and the background loads.
 */
package com.calvivik.view;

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
import android.widget.Toast;

import com.calvivik.pad.R;
import com.calvivik.pad.WorkCenterPadActivity;
import com.calvivik.view.adapter.DocFavoriteAdapter;
import com.calvivik.view.base.BaseFragment;
import com.calvivik.view.bean.DocFavoriteBean;
import com.calvivik.view.http.EMobileHttpClient;
import com.calvivik.view.util.ActivityUtil;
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

public class NewsFavoriteFragment extends BaseFragment implements
		SwipeListViewListener, PullRefreshAndBottomLoadListView.OnLoadMoreDataListener,
		View.OnClickListener {

	private SwipeListView swipeListView;
	/**
	 * Backs the adapter. onClickFrontView subtracts one from list positions to index into it,
	 * because the search header sits above the first row.
	 */
	private List<DocFavoriteBean> data = new ArrayList<DocFavoriteBean>(1);
	private DocFavoriteAdapter adapter;
	/**
	 * Taken from the server's "ishavenext" on each successful page and checked by loadMoreDatas
	 * before fetching again.
	 */
	private boolean hasNext;
	/**
	 * Number of the last page loaded. loadDataWithoutThread increments it before building the
	 * request, so a value of 0 means the next request asks for page 1.
	 */
	private int pageIndex = 0;
	/**
	 * Last trimmed filter text. getKeyWord updates it, and loadMoreDatas reuses it as it stands.
	 */
	private String keyWord = "";

	private EditText filterEditText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.doc_for_super_search_layout,
				null);
		// Both values go into every request URL, so the fragment expects arguments to be set
		// before it is shown.
		moduleid = getArguments().getString("moduleid");
		scopeid = getArguments().getString("scopeid");

		((TextView) rootView.findViewById(R.id.title))
				.setText(R.string.work_center_menu_doc_favorite);
		rootView.findViewById(R.id.back).setOnClickListener(this);

		swipeListView = (SwipeListView) rootView.findViewById(R.id.lsit_view);
		// Must run after swipeListView is assigned, since the header is added to its headView.
		addHeaderView();
		swipeListView
				.setonRefreshListener(new RefreshableListView.OnRefreshListener() {

					@Override
					public void onRefresh() {
						// Every pull-to-refresh reloads from the first page with the current
						// filter text.
						loadData(true, getKeyWord());
					}
				});

		swipeListView.setSwipeListViewListener(this);
		swipeListView.setLoadMoreDataListener(this);
		adapter = new DocFavoriteAdapter(getActivity(), data);
		swipeListView.setAdapter(adapter);
		swipeListView.setHasNext(false);
		initSwipeListView(swipeListView);

		// Starts the refresh state and fires the listener above, which performs the first load.
		swipeListView.onRefreshStart();
		swipeListView.onRefresh();
		return rootView;
	}

	private void addHeaderView() {
		View view = View.inflate(getActivity(), R.layout.work_center_search,
				null);
		filterEditText = (EditText) view.findViewById(R.id.condition_text);
		// Each change to the text calls search, so typing restarts loading. loadData cancels the
		// previous task so only the latest keyword's results arrive.
		filterEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				search();
			}
		});
		swipeListView.headView.addView(view);
	}

	/**
	 * 获取EditText中的关键词
	 */
	public String getKeyWord() {
		// 当keyword中的关键词和编辑框中的不相同时
		if (null != filterEditText
				&& !keyWord.equals(filterEditText.getText().toString().trim())) {
			// A changed keyword restarts paging. For example, after page 3 was loaded for "a",
			// typing "ab" sets pageIndex to 0, so the next request asks for page 1.
			pageIndex = 0;
			keyWord = filterEditText.getText().toString().trim();
		}
		return keyWord;
	}

	private TextView.OnEditorActionListener myOnEditorActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				// 使视图获得焦点
				v.requestFocus();
				search();
			}
			return true;
		}
	};

	/**
	 * Resets paging and triggers the refresh listener, which calls loadData(true, ...).
	 */
	private void search() {
		pageIndex = 0;
		swipeListView.onRefreshStart();
		swipeListView.onRefresh();
	}

	private AsyncTask<Void, Void, ArrayList<DocFavoriteBean>> task;

	/** 加载数据 */
	private void loadData(final boolean isFirstLoad, final String keyWord) {
		// A cancelled AsyncTask does not call onPostExecute, so results for an older keyword are
		// never added to data.
		if (null != task) {
			task.cancel(true);
		}
		task = null;
		task = new AsyncTask<Void, Void, ArrayList<DocFavoriteBean>>() {

			@Override
			protected ArrayList<DocFavoriteBean> doInBackground(
					Void... params) {
				// A first load always restarts at page 1, even if a load-more changed pageIndex in
				// the meantime.
				if (isFirstLoad) {
					pageIndex = 0;
				}
				return loadDataWithoutThread(keyWord);
			}

			@Override
			protected void onPostExecute(
					ArrayList<DocFavoriteBean> result) {
				// A null result comes from a failed request or a response without "list". It
				// leaves the shown rows unchanged, but the refresh indicators are still finished
				// below.
				if (null != result) {
					// A first load replaces the rows; any other load appends to them.
					if (isFirstLoad) {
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
				swipeListView.onRefreshComplete();
				swipeListView.upEvent();
				super.onPostExecute(result);
			}
		};
		task.execute();
	}

	private ArrayList<DocFavoriteBean> loadDataWithoutThread(String keyWord) {
		ArrayList<DocFavoriteBean> list = null;
		JSONObject data = null;
		// Incremented before the request. If the request fails, the catch block decrements it
		// again, so a retry asks for the same page.
		pageIndex++;
		String URL;
		try {
			if (null == keyWord) {
				URL = Constants.serverAdd + "?method=getjson&sessionkey="
						+ Constants.sessionKey + "&module=" + moduleid
						+ "&scope=" + scopeid + "&func=favorite&pageindex="
						+ pageIndex;
			} else {
				URL = Constants.serverAdd + "?method=getjson&sessionkey="
						+ Constants.sessionKey + "&module=" + moduleid
						+ "&scope=" + scopeid + "&func=favorite&docsubject="
						+ URLEncoder.encode(keyWord, "UTF-8") + "&pageindex=" + pageIndex;
			}
			// A synchronous network call, so this method must only be called off the UI thread.
			data = EMobileHttpClient.getInstance(getActivity()).getAndGetJson(
					URL);
		} catch (Exception e1) {
			// This runs on a background thread and the fragment may already be detached. The toast
			// is therefore posted to the UI thread, and only when an activity still exists.
			final android.app.Activity act = getActivity();
			if (null != act) {
				act.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(act, "获取服务器数据失败", Toast.LENGTH_SHORT)
								.show();
					}
				});
			}
			e1.printStackTrace();
			pageIndex--;
		}
		if (null != data) {
			// Only the exact string "1" means more pages exist; any other or missing value stops
			// load-more.
			hasNext = "1".equals(JSonUtil.getString(data, "ishavenext"));
			// The server's page number overrides the local counter. For example, "4" sets it to 4,
			// while a missing or non-numeric value keeps the current count, such as 2.
			pageIndex = NumberUtils.toInt(
					JSonUtil.getString(data, "pageindex"), pageIndex);
			JSONArray array = JSonUtil.getJSONArray(data, "list");

			if (array != null) {
				list = new ArrayList<DocFavoriteBean>();
			} else {
				// Returns null rather than an empty list, so the caller leaves the existing rows
				// alone.
				return null;
			}
			for (int i = 0; i < array.length(); i++) {
				// A malformed entry is skipped and the remaining entries are still parsed.
				try {
					JSONObject obj = array.getJSONObject(i);
					DocFavoriteBean favorite = new DocFavoriteBean();
					favorite.setDocid(JSonUtil.getString(obj, "docid"));
					favorite.setDoccreatedate(JSonUtil
							.getString(obj, "doccreatedate"));
					favorite.setOwner(JSonUtil.getString(obj, "owner"));
					favorite.setDoctype(JSonUtil.getString(obj, "doctype"));
					favorite.setOwnerid(JSonUtil.getString(obj, "ownerid"));
					favorite.setIsnew(JSonUtil.getString(obj, "isnew"));
					favorite.setOwnermobile(JSonUtil.getString(obj, "ownermobile"));
					favorite.setDocsubject(JSonUtil.getString(obj, "docsubject"));
					list.add(favorite);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return list;
	}

	private void initSwipeListView(SwipeListView swipeListView) {
		DisplayMetrics dm = ActivityUtil.getDisplayMetrics(getActivity());
		SettingsManager settings = SettingsManager.getInstance();
		swipeListView.setSwipeMode(settings.getSwipeMode());
		swipeListView.setSwipeActionLeft(settings.getSwipeActionLeft());
		swipeListView.setSwipeActionRight(settings.getSwipeActionRight());
		// Left offset is three fifths of the screen width minus 125dp. On a 1280px-wide screen at
		// density 1 that is 768 − 125 = 643px.
		swipeListView.setOffsetLeft(3 * dm.widthPixels / 5
				- ActivityUtil.convertDpToPixel(getActivity(), 125.0F));
		swipeListView.setOffsetRight(ActivityUtil.convertDpToPixel(
				getActivity(), settings.getSwipeOffsetRight()));
		swipeListView.setAnimationTime(settings.getSwipeAnimationTime());
		swipeListView.setSwipeOpenOnLongPress(settings
				.isSwipeOpenOnLongPress());
	}

	private String moduleid;
	private String scopeid;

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
		// With a configured web document viewer, the row opens as a web page; otherwise the native
		// document fragment is opened by id.
		if(Constants.config != null && Constants.config.hasWebDoc){
			// Derives the web page address by stripping "/client.do" from the server address.
			String webdocurl = Constants.serverAdd.replace("/client.do","") + "/mobile/plugin/networkdisk/docDetail.jsp?docid="
					+ data.get(position - 1).getDocid() + "&isFromNews=1";
			Bundle args = new Bundle();
			args.putString("url", webdocurl);
			((WorkCenterPadActivity) activity).addFragment("", "", "", webdocurl,
					data.get(position - 1).getDocid(), R.id.right, false, args);
		}else{
			Bundle args = new Bundle();
			args.putString("documentid", data.get(position - 1).getDocid());
			((WorkCenterPadActivity) getActivity()).addFragment(
					"2", scopeid, "", "", data
							.get(position - 1).getDocid(), R.id.right,
					false, args);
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

	@Override
	public void onDestroy() {
		// Cancels a pending load so it cannot update the list after the fragment is destroyed.
		if (null != task) {
			task.cancel(true);
		}
		task = null;
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			// Back only removes the fragment when it is hosted by WorkCenterPadActivity; in any
			// other host it does nothing.
			if (getActivity() instanceof WorkCenterPadActivity) {
				((WorkCenterPadActivity) getActivity())
						.removeRightFragMent(this);
			}
			break;
		default:
			break;
		}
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
	 * Fetches the next page synchronously with the stored keyWord rather than rereading the edit
	 * box. It returns null when there is no next page, and the returned page is not added to data
	 * by this method.
	 */
	@Override
	public ArrayList loadMoreDatas() throws Exception {
		ArrayList<DocFavoriteBean> result = null;
		if (!hasNext) {
			swipeListView.setHasNext(false);
		} else {
			swipeListView.setHasNext(true);
			result = loadDataWithoutThread(keyWord);
		}
		return result;
	}
}
