/*
 * Shows a paged, keyword-searchable list fetched as JSON and lets the user pick items in single or
 * multi selection mode, starting from ids and names passed in the launching Intent. onCreate seeds
 * the adapter's selection history map (idItem) and starts the first DownLoadAsy. Searching,
 * tapping the search icon or scrolling to the footer starts further tasks, which mark each row
 * from that map and hand the rows to CommonListAdapter. The adapter reports selection changes to
 * mHandler, which updates the counter badge. The selected-items screen returns its edits through
 * the application's selected list, which onActivityResult copies back into the history map.
 */
package com.calvivik.pad;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.calvivik.pad.adapter.CommonListAdapter;
import com.calvivik.view.base.BaseHrActivity;
import com.calvivik.view.http.EMobileHttpClient;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 该Activity提供了公共的列表选择，包括单选和多选两种形式。
 */
public class CommonListActivity extends BaseHrActivity {

	private ImageButton goBackButton;
	private ImageView search_image;
	private Button comfirmButton;
	private EditText filterEditText;
	private InputMethodManager imm;
	private CommonListAdapter mAdapter;
	private ListView listView;
	private String urlString;
	private String[] selectePeople, selectePeopleName;
	private TextView selecTextView, selectedButton;
	/**
	 * pageNo is the last page loaded successfully, with 0 meaning none yet; selecteNum is the
	 * running count shown in the badge in multi mode.
	 */
	private int pageSize = 20, pageNo = 0, selecteNum = 0;
	private Animation scaleAnimation;
	/**
	 * firstTime starts false and becomes true after the first load finishes, so the view switcher
	 * flips only once; isFromWeb stays true until the selected screen returns result code 30.
	 */
	private boolean hasNext, isLoading, firstTime,isFromWeb=true;
	private ViewSwitcher mViewSwitcher;
	private View listviewFooter;
	private TextView listview_foot_more;
	private ProgressBar listview_foot_progress;
	/**
	 * Selected items keyed by id, each value holding "id", "show1" and "selected"; it is refreshed
	 * from the adapter's getHistorySelected before each new search.
	 */
	private Map<String, Map<String, String>> idItem;
	private DownLoadAsy mTask;
	private boolean isSingleMode;// 单选模式或多选模式
	private String title="";
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1000:
				// In single mode arg1 is shown as the count itself, while in multi mode it is
				// added to the running total, for example 3 selected plus an arg1 of -1 shows 2.
				if (isSingleMode) {
					selecTextView.setText(msg.arg1 + "");
				} else {
					selecteNum += msg.arg1;
					selecTextView.setText(selecteNum + "");
				}
				selecTextView.startAnimation(scaleAnimation);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		idItem = new HashMap<String, Map<String, String>>();
		Intent mIntent = getIntent();
		// Selected ids and names arrive as comma-separated strings and are paired by index; a null
		// or blank extra yields an empty array rather than null, so later loops simply do nothing.
		String tmps = mIntent.getStringExtra("selectedPeople");
		if (tmps != null && tmps.trim().length() > 0) {
			selectePeople = tmps.split(",");
		} else {
			selectePeople = new String[0];
		}
		String tmpsName = mIntent.getStringExtra("selectedName");
		if (tmpsName != null && tmpsName.trim().length() > 0) {
			selectePeopleName = tmpsName.split(",");
		} else {
			selectePeopleName = new String[0];
		}

		setContentView(R.layout.common_list_layout);
		
		title = mIntent.getStringExtra("title");
		if(title != null && !"".equals(title)) {
			TextView titleText = (TextView)findViewById(R.id.title);
			titleText.setText(title);
		}
		scaleAnimation = AnimationUtils.loadAnimation(this, R.anim.scale);
		mViewSwitcher = (ViewSwitcher) findViewById(R.id.common_list_switcher);

		listView = (ListView) findViewById(R.id.userListView);
		listviewFooter = getLayoutInflater().inflate(R.layout.listview_footer,
				null);
		listView.addFooterView(listviewFooter);
		listview_foot_more = (TextView) listviewFooter
				.findViewById(R.id.listview_foot_more);
		listview_foot_progress = (ProgressBar) listviewFooter
				.findViewById(R.id.listview_foot_progress);

		selecTextView = (TextView) findViewById(R.id.textview_num);
		// The badge starts at the number of preselected ids, not at the number of name/id pairs
		// seeded below.
		selecTextView.setText("" + selectePeople.length);
		selecteNum = selectePeople.length;
		selectedButton = (TextView)this.findViewById(R.id.selectedButton);
		selectedButton.setOnClickListener(onClickListener);

		filterEditText = (EditText) findViewById(R.id.filter_edittext);
		filterEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				// The hint is cleared while focused and restored on blur; dispatchTouchEvent
				// clears focus when the box is blank, which brings the hint back.
				if (hasFocus) {
					filterEditText.setHint("");
				} else {
					filterEditText.setHint(getResources().getString(R.string.search));
				}
			}
		});
		filterEditText.setOnEditorActionListener(myOnEditorActionListener);
		search_image = (ImageView) findViewById(R.id.search_image);
		search_image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CloseSoftInput(filterEditText);
				// Selections are captured from the adapter before it is cleared, so a new search
				// starts from page 1 but keeps earlier picks; any running task is cancelled so its
				// rows are not appended to the new results.
				idItem = mAdapter.getHistorySelected();
				mAdapter.clear();
				pageNo = 0;
				if (mTask != null) {
					mTask.cancel(true);
				}
				mTask = new DownLoadAsy();
				mTask.execute();
			}
		});
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		comfirmButton = (Button) findViewById(R.id.comfirm);
		comfirmButton.setOnClickListener(onClickListener);

		goBackButton = (ImageButton) findViewById(R.id.back);
		goBackButton.setOnClickListener(onClickListener);

		// The url extra must already carry a query string, because parameters are appended with
		// "&"; a missing extra would yield the literal "null&pageSize=20".
		urlString = mIntent.getStringExtra("url") + "&pageSize=" + pageSize;
		isSingleMode = mIntent.getBooleanExtra("isSingleSelecte", false);
		mAdapter = new CommonListAdapter(mHandler, this, isSingleMode);
		listView.setAdapter(mAdapter);
		listView.setOnScrollListener(onScrollListener);

		// Preselected ids are written into the adapter's history map before the first download, so
		// rows with those ids come back marked as selected; pairing stops at the shorter of the
		// two arrays.
		idItem = mAdapter.getHistorySelected();
		for (int i = 0; i < selectePeopleName.length && i < selectePeople.length; i++) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("show1", selectePeopleName[i]);
			map.put("id", selectePeople[i]);
			map.put("selected", "1");
			idItem.put(selectePeople[i], map);
		}
		mTask = new DownLoadAsy();
		mTask.execute();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every touch-down while any view has focus hides the keyboard; the event is still passed
		// on, so taps on the list work normally.
		if (ev.getAction() == MotionEvent.ACTION_DOWN
				&& getCurrentFocus() != null) {
			// 如果点击空白区域，则关闭软键盘输入，且输入框输入为空时cleanfocus
			CloseSoftInput(getCurrentFocus());
			if (filterEditText.getText().toString().trim().length() == 0) {
				filterEditText.clearFocus();
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	protected void CloseSoftInput(View v) {
		// A view that is not attached to a window has no token, so hiding is skipped instead of
		// calling the input manager.
		if (v == null || v.getWindowToken() == null) {
			return;
		}
		imm.hideSoftInputFromWindow(v.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
	}

	private TextView.OnEditorActionListener myOnEditorActionListener = new TextView.OnEditorActionListener() {
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Only this action id triggers a search; it runs the same reset and reload as the
			// search icon, and returning true consumes every editor action.
			if (actionId == 3) {
				CloseSoftInput(filterEditText);
				v.requestFocus(); // 只有当获取焦点之后才会关闭软键盘
				
				idItem = mAdapter.getHistorySelected();
				mAdapter.clear();
				pageNo = 0;
				if (mTask != null) {
					mTask.cancel(true);
				}
				mTask = new DownLoadAsy();
				mTask.execute();
			}
			return true;
		}
	};

	// 0-255以外的字符按UTF-8字节进行百分号编码
	public String Utf8URLencode(String text) {
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c >= 0 && c <= 255) {
				result.append(c);
			} else {
				byte[] b = new byte[0];
				try {
					b = Character.toString(c).getBytes("UTF-8");
				} catch (Exception ex) {
				}
				for (int j = 0; j < b.length; j++) {
					int k = b[j];
					if (k < 0)
						k += 256;
					result.append("%"
							+ Integer.toHexString(k).toUpperCase());
				}
			}
		}
		return result.toString();
	}

	class DownLoadAsy extends
			AsyncTask<Void, Void, ArrayList<Map<String, String>>> {
		private int page;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The page number is captured on the UI thread; pageNo itself only advances in
			// onPostExecute after a successful load, so a failed request retries the same page
			// next time.
			page = pageNo + 1;
		}

		@Override
		protected ArrayList<Map<String, String>> doInBackground(Void... params) {
			ArrayList<Map<String, String>> tmpList = new ArrayList<Map<String, String>>();
			try {
				String keyWord = filterEditText.getText().toString().trim();
				// The keyword is read at run time and encoded as GBK, so each page request,
				// including scroll-triggered ones, uses the text currently in the filter box.
				String URL = urlString + "&pageno=" + page + "&keyword="
						+ URLEncoder.encode(keyWord, "gbk");

				JSONObject jobj = EMobileHttpClient
						.getInstance(CommonListActivity.this)
						.getAndGetJsonWithNoSession(URL);
				// hasNext is written from the background thread and read by onPostExecute and the
				// scroll listener; any exception, including a missing key, makes the task return
				// null.
				hasNext = jobj.getBoolean("hasNext");
				JSONArray jArray = jobj.getJSONArray("result");
				for (int i = 0; i < jArray.length(); i++) {
					JSONObject jo = (JSONObject) jArray.get(i);
					Map<String, String> tmp = new HashMap<String, String>();
					tmp.put("id", jo.getString("id"));
					tmp.put("show1", jo.getString("show1"));
					
					// 由web调起时，根据传入的已选人员标记选中状态
					if (isFromWeb) {
						// The loop rewrites "selected" on each pass and stops at the first
						// matching id, so it ends as "1" on a match and "0" otherwise; with no
						// preselected ids no "selected" key is set here.
						for (int a = 0; a < selectePeople.length; a++) {
							tmp.put("selected", tmp.get("id").equals(
									selectePeople[a]) ? "1" : "0");
							if (tmp.get("id").equals(selectePeople[a])) {
								break;
							}
						}
					}

					// 根据已选中的对象初始化名单中的选中状态
					Set<Entry<String, Map<String, String>>> entrys = idItem
							.entrySet();
					// A match in the history map forces "1" and overrides the result above, so
					// picks made in this screen survive paging and searching.
					for (Map.Entry<String, Map<String, String>> entry : entrys) {
						String key = entry.getKey();
						if (key != null && key.equals(tmp.get("id"))) {
							tmp.put("selected", "1");
							break;
						}
					}
					tmpList.add(tmp);
				}
				return tmpList;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(ArrayList<Map<String, String>> result) {
			super.onPostExecute(result);
			if (result == null) {
				Toast.makeText(CommonListActivity.this,
						R.string.request_failed, Toast.LENGTH_LONG).show();
			} else {
				// An empty result still advances pageNo, and a "no data" toast is shown instead of
				// adding rows.
				pageNo = page;
				if (result.size() > 0) {
					mAdapter.add(result);
				} else {
					Toast.makeText(CommonListActivity.this, "没有数据",
							Toast.LENGTH_LONG).show();
				}
			}
			listview_foot_progress.setVisibility(View.GONE);
			// The footer text is chosen from hasNext, even after a failed request, in which case
			// it keeps the value from the last successful response.
			if (!hasNext) {
				listview_foot_more.setText(R.string.load_full);
			} else {
				listview_foot_more.setText(R.string.pull_load_more);
			}
			isLoading = false;
			if (!firstTime) {
				mViewSwitcher.showNext();
				firstTime = true;
			}
		}
	}

	// 滑动事件监听
	private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Scrolling with an empty adapter never triggers loading; paging only starts once the
			// first page has produced rows.
			if (mAdapter.getCount() == 0) {
				return;
			}
			boolean isLastRow = false;
			try {
				// The footer is the last list item, so its position equals the last visible
				// position only when it is on screen; errors from getPositionForView leave
				// isLastRow false.
				if (view.getPositionForView(listviewFooter) == view
						.getLastVisiblePosition()) {
					isLastRow = true;
				}
			} catch (Exception e) {

			}
			// isLoading is set only on this path and cleared in onPostExecute, which blocks a
			// second page request until the current one finishes.
			if (isLastRow && hasNext && !isLoading) {
				isLoading = true;
				listview_foot_more.setText(R.string.load_ing);
				listview_foot_progress.setVisibility(View.VISIBLE);
				mTask = new DownLoadAsy();
				mTask.execute();
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

		}
	};

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.comfirm:
				// getSelected is called before the selection is confirmed and again before opening
				// the selected-items screen; "0" is stored as operationStatus on confirm and "2"
				// on back.
				mAdapter.getSelected();
				EMobileApplication.mPref.edit().putString("operationStatus", "0")
						.commit();
				closeAll();
				break;
			case R.id.selectedButton:
				mAdapter.getSelected();
				Intent intent = new Intent(CommonListActivity.this,
						SelectedCommonListActivity.class);
				intent.putExtra("title", title);
				startActivityForResult(intent, 100);
				overridePendingTransition(R.anim.in_from_right,R.anim.fade);
				break;
			case R.id.back:
				EMobileApplication.mPref.edit().putString("operationStatus", "2")
						.commit();
				// Going back clears the application's selected list as well as leaving the screen.
				EMobileApplication.mApplication.setSelectedList(null);
				finish();
				break;
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both result codes rebuild the badge and the history map from the application's selected
		// list; code 20 then closes this screen, while code 30 stays and stops marking rows from
		// the launch Intent so only the edited map decides selection.
		if (20 == resultCode) {
			mAdapter.notifyDataSetChanged();
			ArrayList<Map<String, String>> mSelectedList;
			mSelectedList = EMobileApplication.mApplication.getSelectedList();
			selecteNum = mSelectedList.size();
			selecTextView.setText(selecteNum + "");
			idItem = mAdapter.getHistorySelected();
			idItem.clear();
			for (int i = 0; i < mSelectedList.size(); i++) {
				idItem.put(mSelectedList.get(i).get("id"), mSelectedList.get(i));
			}
			mAdapter.getSelected();
			finish();
		} else if (30 == resultCode) {
			mAdapter.notifyDataSetChanged();
			ArrayList<Map<String, String>> mSelectedList;
			mSelectedList = EMobileApplication.mApplication.getSelectedList();
			selecteNum = mSelectedList.size();
			selecTextView.setText(selecteNum + "");
			idItem = mAdapter.getHistorySelected();
			idItem.clear();
			for (int i = 0; i < mSelectedList.size(); i++) {
				idItem.put(mSelectedList.get(i).get("id"), mSelectedList.get(i));
			}
			isFromWeb=false;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
