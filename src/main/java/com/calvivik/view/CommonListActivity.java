/*
 * Shows a paged, searchable list loaded as JSON from a URL passed in the Intent, lets the user
 * pick one or many rows, and reports the choice through the application object and shared
 * preferences. onCreate seeds the adapter's selected map from comma-separated id and name extras.
 * DownLoadAsy then fetches one page at a time as the list is scrolled to its footer. A search
 * clears the list, resets the page counter and bumps a generation counter so that late results
 * from an earlier search are dropped. The adapter reports selection changes back through mHandler,
 * and a child screen can replace the whole selection through onActivityResult.
 */
package com.calvivik.view;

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
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.valberen.view.fragment.BaseDialogActivity;
import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.R;
import com.calvivik.view.adapter.CommonListAdapter;
import com.calvivik.view.http.EMobileHttpClient;
import com.calvivik.view.util.HRActivityManager;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class CommonListActivity extends BaseDialogActivity {
	private CommonListAdapter mAdapter;
	private ListView listView;
	/**
	 * Selected rows keyed by id, taken from the adapter's history; each value holds at least "id",
	 * "show1" and "selected".
	 */
	private Map<String, Map<String, String>> idItem;

	private EditText filterEditText;
	private InputMethodManager imm;
	private TextView comfirmButton, selectedButton, goBackButton;
	private String urlString;

	private int pageSize = 20;
	/**
	 * Last page asked for. DownLoadAsy increments it before each request, so 0 means no page yet
	 * and the first request sends pageno=1.
	 */
	private int pageNo = 0;
	/**
	 * Set from the server's "hasNext" flag on each page; it gates further scroll loading and picks
	 * the footer text.
	 */
	private boolean hasNext;

	private View listviewFooter;
	private TextView listview_foot_more;
	private ProgressBar listview_foot_progress;
	/**
	 * True while a scroll-triggered page load is running, so a second end-of-list scroll does not
	 * start another one.
	 */
	private boolean isLoading;

	private ViewSwitcher mViewSwitcher;
	/**
	 * Becomes true after the first completed load, so the view switcher leaves its first child
	 * exactly once.
	 */
	private boolean firstTime;
	private boolean isSingleMode;
	/**
	 * While true, each fetched row is also checked against the ids passed in the Intent; result
	 * code 30 turns it off so that only idItem decides the mark.
	 */
	private boolean isFromWeb = true;
	private String[] selectePeople, selectePeopleName;
	/**
	 * Running count of selected rows in multi-select mode, shown in selecTextView.
	 */
	private int selecteNum = 0;
	private TextView selecTextView;
	private String title = "";
	private ImageView search_image;
	/**
	 * Charset used to URL-encode the search keyword; it stays GBK unless the "enCode" extra equals
	 * UTF-8, ignoring case.
	 */
	private String enCode = "GBK";
	private Animation scaleAnimation;
	/**
	 * Incremented by each new search. Every DownLoadAsy copies it when created and ignores its own
	 * result if the value has since moved on.
	 */
	private int searchGen;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		HRActivityManager.getInstance().add(this);
		idItem = new HashMap<String, Map<String, String>>();
		Intent intent = getIntent();

		String enC = intent.getStringExtra("enCode");
		if ("UTF-8".equalsIgnoreCase(enC)) {
			enCode = "UTF-8";
		}

		// Ids and names arrive as parallel comma-separated lists; an absent or blank extra becomes
		// an empty array, so later loops simply skip.
		String selected = intent.getStringExtra("selectedPeople");
		if (selected != null && selected.trim().length() > 0) {
			selectePeople = selected.split(",");
		} else {
			selectePeople = new String[] {};
		}

		String selectedName = intent.getStringExtra("selectedName");
		if (selectedName != null && selectedName.trim().length() > 0) {
			selectePeopleName = selectedName.split(",");
		} else {
			selectePeopleName = new String[] {};
		}

		setContentView(R.layout.common_list_layout);

		title = intent.getStringExtra("title");
		if (title != null && !"".equals(title)) {
			TextView titleText = (TextView) findViewById(R.id.title);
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
		// The badge starts at the number of passed ids, not the number of names.
		selecTextView.setText("" + selectePeople.length);
		selecteNum = selectePeople.length;
		selectedButton = (TextView) findViewById(R.id.selectedButton);
		selectedButton.setOnClickListener(onClickListener);
		filterEditText = (EditText) findViewById(R.id.filter_edittext);
		filterEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					filterEditText.setHint("");
				} else {
					filterEditText.setHint(getResources().getString(
							R.string.search));
				}
			}
		});
		filterEditText.setOnEditorActionListener(myOnEditorActionListener);
		search_image = (ImageView) findViewById(R.id.search_image);
		search_image.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CloseSoftInput(filterEditText);
				// Same reset as the keyboard search action. The selections are kept in idItem
				// before the list is cleared, the page counter restarts, and the generation bump
				// makes any older load still in progress discard its result.
				idItem = mAdapter.getHistorySelected();
				mAdapter.clear();
				pageNo = 0;
				searchGen++;
				new DownLoadAsy().execute();

			}
		});
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		comfirmButton = (TextView) findViewById(R.id.comfirm);
		comfirmButton.setOnClickListener(onClickListener);
		goBackButton = (TextView) findViewById(R.id.back);
		goBackButton.setOnClickListener(onClickListener);
		// The passed URL must already hold a query string, because parameters are appended with
		// '&'; with pageSize 20 the suffix is "&pageSize=20".
		urlString =  intent.getStringExtra("url") + "&pageSize=" + pageSize;
		isSingleMode = intent.getBooleanExtra("isSingleSelecte", false);
		mAdapter = new CommonListAdapter(mHandler, CommonListActivity.this,
				isSingleMode);
		listView.setAdapter(mAdapter);
		listView.setOnScrollListener(onScrollListener);

		idItem = mAdapter.getHistorySelected();
		// Pairs ids with names by position up to the shorter list. For example, ids "a,b,c" with
		// names "x,y" seed entries for a and b only, each marked selected.
		for (int i = 0; i < selectePeopleName.length && i < selectePeople.length; i++) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("show1", selectePeopleName[i]);
			map.put("id", selectePeople[i]);
			map.put("selected", "1");
			idItem.put(selectePeople[i], map);
		}
		// First page load; until it completes, the view switcher keeps showing its first child.
		new DownLoadAsy().execute();
	}

	/**
	 * Consumes every key by returning true; only a first, non-repeated back press closes the
	 * screen, with a slide-to-right transition.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			finish();
			overridePendingTransition(R.anim.push_right_in,
					R.anim.push_right_out);
		}
		return true;
	}

	/**
	 * Loads the next page when scrolling stops with the footer as the last visible row, the server
	 * said more pages exist, and no load is already running; an empty adapter never triggers it.
	 */
	private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (mAdapter.getCount() != 0) {
				boolean scrollEnd = false;
				// A failure from getPositionForView counts as not being at the end.
				try {
					if (view.getPositionForView(listviewFooter) == view
							.getLastVisiblePosition())
						scrollEnd = true;
				} catch (Exception e) {
					scrollEnd = false;
				}
				if (scrollEnd && hasNext && !isLoading) {
					isLoading = true;
					listview_foot_more.setText(R.string.load_ing);
					listview_foot_progress.setVisibility(View.VISIBLE);
					new DownLoadAsy().execute();
				}
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

		}
	};

	private TextView.OnEditorActionListener myOnEditorActionListener = new TextView.OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

			// Only IME_ACTION_SEARCH runs a search. All other actions are still consumed because the
			// method returns true.
			if (actionId == EditorInfo.IME_ACTION_SEARCH)
			{
				CloseSoftInput(filterEditText);
				v.requestFocus();
				idItem = mAdapter.getHistorySelected();
				mAdapter.clear();
				pageNo = 0;
				searchGen++;
				new DownLoadAsy().execute();
			}
			return true;
		}
	};

	/**
	 * 线程加载
	 */
	class DownLoadAsy extends
			AsyncTask<Void, Void, ArrayList<Map<String, String>>> {
		/**
		 * Captured on the UI thread when the task is created, which ties this task's result to the
		 * search that started it.
		 */
		private final int gen = searchGen;

		@Override
		protected ArrayList<Map<String, String>> doInBackground(Void... params) {
			ArrayList<Map<String, String>> list = new ArrayList<Map<String, String>>();
			try {
				// The counter is advanced in the background; for example, after two loaded pages
				// the third request sends pageno=3 with the current filter text as keyword.
				pageNo++;
				String keyWord = filterEditText.getText().toString().trim();
				String URL = urlString;
				URL = URL + "&pageno=" + pageNo + "&keyword="
						+ URLEncoder.encode(keyWord, enCode);
				JSONObject json = EMobileHttpClient.getInstance(
						CommonListActivity.this).getAndGetJson(URL);
				hasNext = json.getBoolean("hasNext");
				JSONArray jsonArray = json.getJSONArray("result");
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject item = (JSONObject) jsonArray.get(i);
					Map<String, String> map = new HashMap<String, String>();
					map.put("id", item.getString("id"));
					map.put("show1", item.getString("show1"));
					// "show2" is optional. A missing key or failed read stores an empty string;
					// otherwise the trimmed value is stored.
					try {
						String show2 = StringUtils.trimToEmpty(item
								.getString("show2"));
						map.put("show2", show2);
					} catch (Exception e) {
						map.put("show2", "");
					}

					// Marks a row "1" on its first id match among the passed ids and "0"
					// otherwise; with no passed ids, the key is not set here at all.
					if (isFromWeb) {
						for (int j = 0; j < selectePeople.length; j++) {
							if (map.get("id").equals(selectePeople[j])) {
								map.put("selected", "1");
								break;
							} else {
								map.put("selected", "0");
							}
						}
					}

					// Any id already in idItem overrides the check above, so a row picked on an
					// earlier page or in an earlier search shows as selected again.
					for (Map.Entry<String, Map<String, String>> entry : idItem
							.entrySet()) {
						String key = entry.getKey();
						if (key == null) {
							continue;
						}

						if (key.equals(map.get("id"))) {
							map.put("selected", "1");
							break;
						}
					}
					list.add(map);
				}
			} catch (Exception e) {
				e.printStackTrace();
				list = null;
			}
			return list;

		}

		// 当完成后执行加载
		@Override
		protected void onPostExecute(ArrayList<Map<String, String>> result) {
			super.onPostExecute(result);
			// Results of a superseded search are dropped before they touch pageNo, the adapter or
			// the footer.
			if (gen != searchGen) {
				return;
			}
			if (result == null) {
				// The failed page is asked for again on the next scroll to the end.
				pageNo--;
				Toast.makeText(CommonListActivity.this, R.string.request_failed, Toast.LENGTH_LONG)
						.show();
			} else {
				if (result.size() > 0) {
					mAdapter.add(result);
				}
			}
			// The footer text reflects hasNext as left by the latest request, including a failed
			// one.
			listview_foot_progress.setVisibility(View.GONE);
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

	/**
	 * Case 1000 comes from the adapter. In single mode arg1 is the count and is shown directly;
	 * otherwise arg1 is added to the running total, so 3 selected plus an arg1 of 1 shows 4.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1000:
				if (isSingleMode) {
					selecTextView.setText("" + msg.arg1);
				} else {
					selecteNum = selecteNum + msg.arg1;
					selecTextView.setText("" + selecteNum);
				}
				selecTextView.startAnimation(scaleAnimation);
				break;
			}
		};
	};

	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.back:
				// Back stores status "2" and clears the shared selection list; confirm asks the
				// adapter to publish its selection and stores "0".
				EMobileApplication.mPref.edit()
						.putString("operationStatus", "2").commit();
				EMobileApplication.mApplication.setSelectedList(null);
				finish();
				break;
			case R.id.comfirm:
				mAdapter.getSelected();
				EMobileApplication.mPref.edit()
						.putString("operationStatus", "0").commit();
				finish();

				break;

			case R.id.selectedButton:
				// The adapter publishes the current selection first, so the child screen, opened
				// with request code 100, can show it.
				mAdapter.getSelected();
				Intent intent = new Intent(CommonListActivity.this,
						SelectedCommonListActivity.class);
				intent.putExtra("title", title);
				startActivityForResult(intent, 100);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Every touch-down hides the keyboard for the focused view; an empty filter field also loses
	 * focus so that its hint comes back.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN)
			if (getCurrentFocus() != null) {
				CloseSoftInput(getCurrentFocus());
				if (filterEditText.getText().toString().trim().length() == 0)
					filterEditText.clearFocus();
			}
		return super.dispatchTouchEvent(event);
	}

	/**
	 * Does nothing when the view is null or not attached to a window.
	 */
	protected void CloseSoftInput(View v) {
		if (v != null && v.getWindowToken() != null)
			imm.hideSoftInputFromWindow(v.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * Keeps characters 0 to 255 unchanged and percent-encodes the UTF-8 bytes of any other
	 * character, so U+4E2D gives "%E4%B8%AD"; a negative byte such as -28 has 256 added and
	 * becomes E4.
	 */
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
					result.append("%" + Integer.toHexString(k).toUpperCase());
				}
			}
		}
		return result.toString();
	}

	/**
	 * Result codes 20 and 30 both rebuild the count and idItem from the application's selected
	 * list, keyed by id. Code 20 then publishes the selection through the adapter and closes this
	 * screen; code 30 stays open and stops the Intent-passed ids from marking rows.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (20 == resultCode) {
			mAdapter.notifyDataSetChanged();
			ArrayList<Map<String, String>> selectArrayList = EMobileApplication.mApplication
					.getSelectedList();
			selecteNum = selectArrayList.size();
			selecTextView.setText("" + selecteNum);
			idItem = mAdapter.getHistorySelected();
			idItem.clear();
			for (int i = 0; i < selectArrayList.size(); i++) {
				idItem.put(selectArrayList.get(i).get("id"),
						selectArrayList.get(i));
			}
			mAdapter.getSelected();
			finish();
		} else if (30 == resultCode) {
			mAdapter.notifyDataSetChanged();
			ArrayList<Map<String, String>> selectArrayList = EMobileApplication.mApplication
					.getSelectedList();
			selecteNum = selectArrayList.size();
			selecTextView.setText("" + selecteNum);
			idItem = mAdapter.getHistorySelected();
			idItem.clear();
			for (int i = 0; i < selectArrayList.size(); i++) {
				idItem.put(selectArrayList.get(i).get("id"),
						selectArrayList.get(i));
			}
			isFromWeb = false;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
