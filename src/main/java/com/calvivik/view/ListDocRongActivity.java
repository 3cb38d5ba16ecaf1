/*
 * Runs a two-tab document picker whose "all" and "mine" lists share one selection: selectedList
 * holds the picked row maps, and selecteNum counts them for textview_num. onCreate finds scopeid
 * in the work-center menu, builds the tab strip and pager, then fetches the column id in the
 * background and hands it to the first tab. Message 1000 on mHandler adds or removes rows. The
 * application object carries the selection between screens: "sure" and the bottom bar store
 * selectedList there, "back" stores null, and onResume reads it back. Advanced search comes back
 * through onActivityResult as a query url that the first tab reloads.
 */
package com.calvivik.view;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.valberen.view.fragment.BaseDialogActivity;
import com.valberen.view.fragment.ListDocRongFragment;
import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.R;
import com.calvivik.view.bean.ChannelItem;
import com.calvivik.view.bean.MenuItem;
import com.calvivik.view.http.EMobileHttpClient;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.Constants;
import com.calvivik.view.util.JSonUtil;
import com.calvivik.view.widget.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文档列表
 * 
 */
public class ListDocRongActivity extends BaseDialogActivity implements View.OnClickListener {

	/**
	 * Maps each tab position to its fragment. getItem fills it once per position, and the page,
	 * search and result handlers look fragments up here by currPosition.
	 */
	private SparseArray<ListDocRongFragment> fragmentArray = new SparseArray<ListDocRongFragment>(2);
	protected ArrayList<ChannelItem> userChannelList;
	/**
	 * Follows selectedList.size(): mHandler changes it by arg1 per add or removal, and onResume
	 * sets it back to the list size.
	 */
	private int selecteNum = 0;

	public ArrayList<Map<String, String>> selectedList = new ArrayList<Map<String, String>>();// 选中的列表
	public ArrayList<Map<String, String>> allList = new ArrayList<Map<String, String>>();// 全部列表

	public EditText filterEditText;// 过滤搜索框
	public String scopeid = "";// 文档首页ID
	private String moduleid = "3";
	private String columnid;// 栏目id

	private ViewPager pager;
	private MyPagerAdapter adapter;

	private int curIndex;
	private AsyncTask<Void, Void, ArrayList<ChannelItem>> task;
	private Animation scaleAnimation;

	private ImageView advanced_search;
	public String url;// 请求的url
	private String createId;// 创建者id
	public int currPosition = 0;

	private String[] TITLES;
	private PagerSlidingTabStrip tabs;
	public TextView textview_num;// 选中的数量
	public boolean isSelectedDataChanged;

	/**
	 * Only what 1000 is handled. With arg1 1 the map is added unless an equal map is already held.
	 * With arg1 -1 every held entry whose "id" matches is removed, and the count drops once for
	 * each, so two held copies of id 7 lower it by 2. Any other arg1 changes nothing but still
	 * redraws and animates the count.
	 */
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1000:
				Map<String, String> selectedMap = (Map<String, String>) msg.obj;
				if (msg.arg1 == 1) { // +1添加
					if (!selectedList.contains(selectedMap)) {
						selectedList.add(selectedMap);
						selecteNum = selecteNum + msg.arg1;
					}
				} else if (msg.arg1 == -1) { // -1移除
					for (int i = 0; i < selectedList.size(); i++) {
						String id = selectedList.get(i).get("id");
						if (selectedMap.get("id").equals(id)) {
							selectedList.remove(i);
							// Removal shifts the next entry into slot i, so stepping back makes
							// the loop check it instead of skipping it.
							i--;
							selecteNum = selecteNum + msg.arg1;
						}
					}
				}
				textview_num.setText("" + selecteNum);
				textview_num.startAnimation(scaleAnimation);
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rong_select);
		// 获取文档首页ID
		scopeid = getDocScopeId(WorkCenterActivity.navItems);
		advanced_search = (ImageView) findViewById(R.id.advanced_search);
		advanced_search.setVisibility(View.VISIBLE);
		advanced_search.setOnClickListener(this);
		View sure = findViewById(R.id.sure);
		sure.setVisibility(View.VISIBLE);
		sure.setOnClickListener(this);
		filterEditText = (EditText) findViewById(R.id.condition_text);
		filterEditText.setOnEditorActionListener(myOnEditorActionListener);
		findViewById(R.id.search_bottom_line).setVisibility(View.VISIBLE);
		findViewById(R.id.search_layout).setVisibility(View.VISIBLE);

		findViewById(R.id.top_back).setOnClickListener(this);
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(R.string.Select_document);

		tabs = (PagerSlidingTabStrip) findViewById(R.id.umeng_fb_help_tabs);
		// Sets both getCount and the titles, so the pager has exactly two positions, 0 and 1.
		TITLES = new String[] { getString(R.string.All_document), getString(R.string.My_document) };
		tabs.setTextColor(getResources().getColor(R.color.cureblack));
		tabs.setTextSize(10);
		tabs.setSelectedTextColor(getResources().getColor(R.color.blue));
		tabs.setIndicatorHeight(getResources().getDimensionPixelSize(R.dimen.indicator));
		tabs.setUnderlineHeight(getResources().getDimensionPixelSize(R.dimen.underlin2));
		tabs.setDividerColorResource(R.color.transparent);

		pager = (ViewPager) findViewById(R.id.umeng_fb_help_pager);
		adapter = new MyPagerAdapter(getSupportFragmentManager());
		pager.setAdapter(adapter);

		tabs.setViewPager(pager);
		tabs.setIndicatorColor(getResources().getColor(R.color.blue));
		tabs.setTextSize(getResources().getDimensionPixelSize(R.dimen.indicator_text_size));
		tabs.setShouldExpand(true);
		tabs.setTabPaddingLeftRight(getResources().getDimensionPixelSize(R.dimen.indicator));
		tabs.setTextSize(getResources().getDimensionPixelSize(R.dimen.work_list_head_height));
		tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				try {
					currPosition = position;
					ListDocRongFragment fragment = fragmentArray.get(currPosition);
					fragment.refreshData();
					fragment.notifyData();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		textview_num = (TextView) findViewById(R.id.textview_num);
		scaleAnimation = AnimationUtils.loadAnimation(this, R.anim.scale);

		findViewById(R.id.bottom).setOnClickListener(this);// 底部条
		// Started after the adapter is attached, so onPostExecute can find the first tab's
		// fragment if the pager has already created it.
		getColumnid();
	}

	/**
	 * 获取文档栏目id
	 */
	private void getColumnid() {
		// columnid is written on the background thread, and a fragment gets whatever value it
		// holds when getItem first creates it; a first tab created before the reply takes it in
		// onPostExecute and loads again.
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				JSONObject dataObject = null;
				try {
					// Module is fixed at "3", and scopeid goes in without encoding.
					String url = Constants.serverAdd + "?method=getjson&sessionkey=" + Constants.sessionKey
							+ "&module=" + moduleid + "&scope=" + scopeid + "&func=getcolumn";
					dataObject = EMobileHttpClient.getInstance(ListDocRongActivity.this).getAndGetJson(url);
				} catch (Exception e) {
					// A toast must be shown on the UI thread, so it is posted there. dataObject
					// stays null, and columnid keeps its earlier value, which is null on first
					// load.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							DisplayToast("获取服务器数据失败");
						}
					});
					e.printStackTrace();
				}
				if (dataObject != null) {
					JSONArray jsonArray = JSonUtil.getJSONArray(dataObject, "list");
					if (jsonArray != null) {
						// Each array element overwrites columnid, so with three entries the third
						// one's value is returned.
						for (int i = 0; i < jsonArray.length(); i++) {
							try {
								JSONObject jsonObject = (JSONObject) jsonArray.get(i);
								columnid = ActivityUtil.getDataFromJson(jsonObject, "columnid");
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}
				return columnid;
			}

			@Override
			protected void onPostExecute(String result) {
				// Only position 0 gets the column id here; position 1 keeps what it was given when
				// created. The search runs only once the fragment has a view.
				ListDocRongFragment fragment = fragmentArray.get(0);
				if (fragment != null) {
					fragment.setData(0, result, scopeid);
					if (fragment.getView() != null) {
						fragment.searchByKeyWordk();
					}
				}
			}
		}.execute();
	}

	public class MyPagerAdapter extends FragmentPagerAdapter {

		public MyPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Indexes TITLES directly, so positions must stay within 0..1.
			return TITLES[position];
		}

		@Override
		public int getCount() {
			return TITLES.length;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
		}

		@Override
		public Fragment getItem(int position) {
			// A fragment gets the columnid and scopeid current at creation, and later calls return
			// the same instance.
			if (fragmentArray.get(position) == null) {
				ListDocRongFragment listDocRongFragment = (ListDocRongFragment) ListDocRongFragment.newInstance();
				listDocRongFragment.setData(position, columnid, scopeid);
				fragmentArray.put(position, listDocRongFragment);
			}
			return fragmentArray.get(position);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.top_back:
			// A null list tells the caller that the screen was left without choosing.
			EMobileApplication.mApplication.setSelectedList(null);// 返回, 不保存选中列表
			finish();
			break;
		case R.id.sure:
			// 保存选中列表
			EMobileApplication.mApplication.setSelectedList(selectedList);
			finish();
			break;
		case R.id.advanced_search:// 高级搜索
			Intent intent = new Intent(this, DocSuperSearchActivity.class);
			intent.putExtra("moduleid", "3");
			intent.putExtra("scopeid", scopeid);
			intent.putExtra("isFromSelectDoc", true);
			intent.putExtra("createId", createId);
			// Request code 101 pairs with the result code 101 checked in onActivityResult.
			startActivityForResult(intent, 101);
			break;
		case R.id.condition_text:
			// 清除焦点
			filterEditText.clearFocus();
			break;
		case R.id.bottom:// 底部条
			// 保存选中列表
			EMobileApplication.mApplication.setSelectedList(selectedList);
			Intent it = new Intent(this, SelectedCommonListActivity.class);
			it.putExtra("title", getString(R.string.Select_document));
			// No result branch handles code 100; the returned selection is picked up in onResume
			// from the application object.
			startActivityForResult(it, 100);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Turns the returned bundle into a query: each key is appended raw and each value through
		// Uri.encode, so title "a b" becomes "&title=a%20b". createrid is kept so the next
		// advanced search reopens with the same creator.
		if (requestCode == 101 && resultCode == 101) {
			Bundle searchvValues = intent.getBundleExtra("values");
			Iterator<String> it = searchvValues.keySet().iterator();
			StringBuffer buffer = new StringBuffer();
			buffer.append(Constants.serverAdd + "?method=getjson&func=search");
			while (it.hasNext()) {
				String key = it.next();
				String value = searchvValues.getString(key, "");
				buffer.append("&" + key + "=" + Uri.encode(value));
			}
			createId = searchvValues.getString("createrid");
			url = buffer.toString();
			EMobileApplication.mPref.edit().putString("operationStatus", "2").commit();
			ListDocRongFragment baseFragment;
			// Positions are only 0 and 1, so both branches end on the first tab's fragment. From
			// the second tab, the pager is also switched back to the first.
			if (currPosition == 1) {
				pager.setCurrentItem(0);
				baseFragment = fragmentArray.get(0);
			} else {
				baseFragment = fragmentArray.get(currPosition);
			}
			baseFragment.isSearchConditionChanged = true;
			baseFragment.refreshData();
			baseFragment.notifyData();
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	protected void onResume() {
		// 如果操作状态为0, 关闭页面
		if ("0".equals(EMobileApplication.mPref.getString("operationStatus", ""))) {
			EMobileApplication.mPref.edit().putString("operationStatus", "2").commit();
			finish();
		} else {
			ArrayList<Map<String, String>> selectDatas = EMobileApplication.mApplication.getSelectedList();
			// An empty or missing selection clears the count, and each fragment is told to redraw
			// its rows.
			if (selectDatas == null || selectDatas.isEmpty()) {
				// Uses i as the key, which matches because keys are the positions 0 and 1.
				for (int i = 0; i < fragmentArray.size(); i++) {
					ListDocRongFragment fragment = fragmentArray.get(i);
					fragment.notifyData();
				}
				textview_num.setText("0");
				textview_num.startAnimation(scaleAnimation);
				selecteNum = 0;
			}
			// The application's list becomes this screen's selection, and null is replaced with an
			// empty list so mHandler and "sure" have a list to use.
			selectedList = selectDatas;
			if (selectedList == null) {
				selectedList = new ArrayList<Map<String, String>>();
			}
			selecteNum = selectedList.size();
			textview_num.setText("" + selecteNum);
		}
		super.onResume();
	}

	private TextView.OnEditorActionListener myOnEditorActionListener = new TextView.OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Only the search key starts a search on the current tab. Returning true consumes
			// every editor action, including others.
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				ListDocRongFragment fragment = fragmentArray.get(currPosition);
				fragment.hideSoftInput();
				v.clearFocus();
				fragment.searchByKeyWordk();// 关键字搜索
			}
			return true;
		}
	};
	private ArrayList<String> columnList = new ArrayList<String>();

	/**
	 * 获取文档展示 ID
	 * 
	 * 未找到文档模块或出错时返回空字符串
	 * */
	public String getDocScopeId(List<MenuItem> lists) {
		String id = "";
		try {
			// The first menu item of component "3", the same value as moduleid, gives the scope.
			// Later matches are ignored.
			for (MenuItem menuItem : lists) {
				if ("3".equals(menuItem.component)) {
					id = menuItem.scope;
					break;
				}
			}
		} catch (Exception e) {
			// A failure while iterating, such as a null list, leaves id empty.
			e.printStackTrace();
		}
		return id;
	}
}
