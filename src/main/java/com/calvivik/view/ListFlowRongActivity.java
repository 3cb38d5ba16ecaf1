/*
 * A flow picker screen whose four tabbed ListFlowRongFragment pages share one set of search
 * filters held in this activity's fields. The filters are set in three ways: the keyword box, an
 * advanced-search screen started for a result, and a popup of workflow types read from the local
 * WorkFlowType table. Any filter change marks every cached page with isSearchConditionChanged and
 * refreshes only the visible one; onPageSelected refreshes a page when it is shown. Picked items
 * pass through EMobileApplication.mApplication's selected list: onResume reads it into
 * selectedData, the confirm button writes selectedData back before finishing, and both back paths
 * write null.
 */
package com.calvivik.view;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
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
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.valberen.view.fragment.BaseDialogActivity;
import com.valberen.view.fragment.ListFlowRongFragment;
import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.R;
import com.calvivik.view.adapter.ListConditionAdapter;
import com.calvivik.view.bean.ListCondition;
import com.calvivik.view.sqlite.EM_DBHelper;
import com.calvivik.view.task.Callback;
import com.calvivik.view.task.EMobileTask;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.ExceptionWorkAndToast;
import com.calvivik.view.widget.PagerSlidingTabStrip;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * 流程选择界面
 */
public class ListFlowRongActivity extends BaseDialogActivity implements View.OnClickListener{

	private ViewPager pager;
	private PagerSlidingTabStrip tabs;
	/**
	 * Four titles, one per tab; its length is the adapter's page count, and refreshData's loop
	 * bound of 4 matches it.
	 */
	private String[] TITLES;// 需要显示标签的数组
	/**
	 * Filled the first time the condition popup is built, and used from then on to lift the popup
	 * over the header as well as the search bar.
	 */
	private int work_center_head_heigh; // 记录下列表头部分的高度
	/**
	 * Keyed by tab position and filled lazily by MyPagerAdapter.getItem. A lookup for a page the
	 * pager has not created yet returns null, and the call on it then throws inside the
	 * surrounding try.
	 */
	private SparseArray<ListFlowRongFragment> fragmentArray = new SparseArray<ListFlowRongFragment>(
			2);// 缓存fragment的数组
	private MyPagerAdapter adapter;// 分页适配器

	// ---------存储从高级搜索那返回来的数据
	private final int ADVANCE_SEARCH_REQUEST_CODE = 100;
	/**
	 * Last keyword applied. When the box text differs from it, every other filter is reset before
	 * searching; when it matches, the filters are kept.
	 */
	private String currKey = "";
	public String flowId;
	public String selects_user = "";
	private String selects_user_name = "";
	/**
	 * 1 is both the reset value and the default read back from the advanced-search result.
	 */
	public int archivestatus = 1;
	/**
	 * Date range code read by the two time getters: 1 current week, 2 current month, 3 current
	 * quarter, 4 current year, 5 custom range from listCustomBeginTime/listCustomEndTime. Any
	 * other value gives empty times.
	 */
	private int currDatesSelect = 0;
	public EditText keytext;
	/**
	 * Index of the visible tab, kept in step by onPageSelected and forced to 3 after an advanced
	 * search.
	 */
	public int currPosition;

	private String listCustomBeginTime;
	private String listCustomEndTime;
	private View search_layout;

	public TextView selecTextView;
	/**
	 * Replaced in onResume by the application-wide selected list, or by a new empty list when that
	 * is null, so it is never left null after onResume.
	 */
	public ArrayList<Map<String, String>> selectedData = new ArrayList<Map<String, String>>();

	public Animation scaleAnimation; // 缩放效果

	public boolean isSelectedDataChanged; // 选择数据是否已经发生改变

	/**
	 * Built on first use by showConditionPop; onActivityResult sets it to null so the next opening
	 * rebuilds it with the new parent and child ids marked.
	 */
	private PopupWindow conditionPop;
	/**
	 * Index 0 is always the "all types" head with an empty flowId; the parent types follow in
	 * query order.
	 */
	private List<ListCondition> allParents = new ArrayList<ListCondition>();
	/**
	 * Every non-parent row of WorkFlowType; currChilds is cut from it each time a parent is
	 * chosen.
	 */
	private List<ListCondition> allChilds = new ArrayList<ListCondition>();
	/**
	 * Holds the "-1" head followed by the children of the chosen parent, or nothing when the head
	 * parent is chosen.
	 */
	private List<ListCondition> currChilds = new ArrayList<ListCondition>();// 当前可选的子选项
	private ListConditionAdapter canditonParentAdapter, canditonChildAdapter;
	/**
	 * List positions, not ids: currParentSelect indexes allParents and currChildSelect indexes
	 * currChilds.
	 */
	private int currParentSelect, currChildSelect;
	private EditText condition_text;
	public String currParentSelectId, currChildSelectedId;
	private String listtypestr;
	private String parentName;

	/**
	 * Wires the buttons, builds the tabs and pager, and installs the Enter-key search on the
	 * keyword box.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rong_select);
		scaleAnimation = AnimationUtils.loadAnimation(this, R.anim.scale);
		selecTextView = (TextView) findViewById(R.id.textview_num);
		findViewById(R.id.search_image).setOnClickListener(this);
		findViewById(R.id.sure).setOnClickListener(this);
		findViewById(R.id.selectedButton).setOnClickListener(this);

		search_layout = findViewById(R.id.search_layout);

		View advanced_search = findViewById(R.id.advanced_search);
		advanced_search.setVisibility(View.VISIBLE);
		advanced_search.setOnClickListener(this);
		findViewById(R.id.search_bottom_line).setVisibility(View.VISIBLE);
		findViewById(R.id.search_layout).setVisibility(View.VISIBLE);

		findViewById(R.id.top_back).setOnClickListener(this);

		View sure = findViewById(R.id.sure);
		sure.setVisibility(View.VISIBLE);
		sure.setOnClickListener(this);
		View condition_layout = findViewById(R.id.condition_layout);
		condition_layout.setVisibility(View.VISIBLE);
		condition_layout.setOnClickListener(this);
		
		// Both condition_text and keytext are looked up from R.id.condition_text, so they are the
		// same EditText.
		condition_text = (EditText)findViewById(R.id.condition_text);
		condition_text.setOnClickListener(this);
		((TextView)findViewById(R.id.title)).setText(R.string.Select_flow);
		
		tabs = (PagerSlidingTabStrip) findViewById(R.id.umeng_fb_help_tabs);
		TITLES = new String[] { getString(R.string.My_request),
			getString(R.string.To_dolist), getString(R.string.Handled),
			getString(R.string.All_flow) };
		tabs.setTextColor(getResources().getColor(R.color.cureblack));
		tabs.setTextSize(10);
		tabs.setSelectedTextColor(getResources().getColor(R.color.blue));
		tabs.setIndicatorHeight(getResources().getDimensionPixelSize(R.dimen.indicator));
		tabs.setUnderlineHeight(getResources().getDimensionPixelSize(R.dimen.underlin2));
		tabs.setDividerColorResource(R.color.transparent);
		pager = (ViewPager) findViewById(R.id.umeng_fb_help_pager);
		// Built before setViewPager so the tab strip can read the titles from the adapter.
		adapter = new MyPagerAdapter(getSupportFragmentManager());

		pager.setAdapter(adapter);
		tabs.setViewPager(pager);
		// 设置滑动条的颜色
		tabs.setIndicatorColor(getResources().getColor(R.color.blue));
		// 设置标签文字的大小
		tabs.setTextSize(getResources().getDimensionPixelSize(
				R.dimen.indicator_text_size));
		// 设置是否填充满
		tabs.setShouldExpand(true);
		// 设置内库的padding
		tabs.setTabPaddingLeftRight(getResources().getDimensionPixelSize(
				R.dimen.indicator));
		// 设置字体大小
		tabs.setTextSize(getResources().getDimensionPixelSize(
				R.dimen.work_list_head_height));
		// 设置监听要记得设置tab监听
		tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			// The fragment comes from the cache; refreshData reloads it if needed and notifyData
			// redraws it, presumably so selections made elsewhere show.
			@Override
			public void onPageSelected(int position) {
				try {
					currPosition = position;
					ListFlowRongFragment fragment = fragmentArray
							.get(position);
					fragment.refreshData();
					fragment.notifyData();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});

		keytext = (EditText) findViewById(R.id.condition_text);
		keytext.setHint(getString(R.string.input_title_key_word));
		// 搜索框添加监听器
		keytext.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
					if (currKey == null) {
						currKey = "";
					}
					// Example: last key "abc" and box text "abd" clears every advanced filter and
					// stores "abd"; the same text again keeps the filters and only reloads.
					if (!currKey.equals(keytext.getText().toString())) {
						currParentSelect = 0;
						currChildSelect = 0;
						currParentSelectId = "";
						currChildSelectedId = "";
						flowId = "";
						selects_user = "";
						selects_user_name = "";
						archivestatus = 1;
						currDatesSelect = 0;
						listCustomBeginTime = "";
						listCustomEndTime = "";
						parentName = "";
						listtypestr = "";
						currKey = keytext.getText().toString();
					}
					refreshData();
				}
				// Returning false leaves the key event to the default handling as well.
				return false;
			}
		});
	}

	/**
	 * Storing null in the shared selected list tells the caller that nothing was picked, the same
	 * as the top back button.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		EMobileApplication.mApplication.setSelectedList(null);
		finish();
	}

	/**
	 * The one listener for every button on the screen and for the popup's root view.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.top_back:
			EMobileApplication.mApplication.setSelectedList(null);
			finish();
			break;
		case R.id.search_image:
			if (currKey == null) {
				currKey = "";
			}
			if (!currKey.equals(keytext.getText().toString())) {
				currParentSelect = 0;
				currChildSelect = 0;
				currParentSelectId = "";
				currChildSelectedId = "";
				flowId = "";
				selects_user = "";
				selects_user_name = "";
				archivestatus = 1;
				currDatesSelect = 0;
				listCustomBeginTime = "";
				listCustomEndTime = "";
				parentName = "";
				listtypestr = "";
				currKey = keytext.getText().toString();
			}

			refreshData();
			break;
		case R.id.advanced_search:
			Intent intent = new Intent(this, ListAdvanceSearchActivity.class);
			intent.putExtra("isAllSelect", true);
			intent.putExtra("keywork", this.keytext.getText().toString());
			intent.putExtra("flowId", flowId);
			intent.putExtra("selects_user", selects_user);
			intent.putExtra("selects_user_name", selects_user_name);
			intent.putExtra("archivestatus", archivestatus);
			intent.putExtra("currDatesSelect", currDatesSelect);
			intent.putExtra("currParentSelectId", currParentSelectId);
			intent.putExtra("currChildSelectedId", currChildSelectedId);
			intent.putExtra("listtypestr", listtypestr);
			if (currDatesSelect == 5) {
				intent.putExtra("listCustomBeginTime", listCustomBeginTime);
				intent.putExtra("listCustomEndTime", listCustomEndTime);
			}
			intent.putExtra("shouldShowAchive", true);
			startActivityForResult(intent, ADVANCE_SEARCH_REQUEST_CODE);
			break;
		// The shared list is set before launching, so the selected-items screen reads the current
		// picks from it.
		case R.id.selectedButton:
			EMobileApplication.mApplication.setSelectedList(selectedData);
			Intent it = new Intent(this, SelectedCommonListActivity.class);
			it.putExtra("title", getString(R.string.Select_flow));
			startActivityForResult(it, ADVANCE_SEARCH_REQUEST_CODE);
			break;
		// Confirm hands selectedData to the caller through the shared list and closes.
		case R.id.sure:
			EMobileApplication.mApplication.setSelectedList(selectedData);
			finish();
			break;
		case R.id.condition_layout:
			showConditionPop();
			break;
		// The popup's root view; a tap that misses both lists lands here and closes the popup.
		case R.id.list_condition_pop:
			conditionPop.dismiss();
			break;
		case R.id.condition_text:
			condition_text.clearFocus();
			break;
		default:
			break;
		}
	}
	
	/**
	 * 刷新ListView数据
	 */
	private void refreshData()
	{
		try {
			for (int i = 0; i < 4; i++) {
				if (fragmentArray.get(i) != null) {
					fragmentArray.get(i).isSearchConditionChanged = true;
				}
			}
			ListFlowRongFragment fragment = fragmentArray
					.get(currPosition);
			fragment.refreshData();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Keeps one fragment per tab in fragmentArray so the activity can reach each page directly.
	 */
	public class MyPagerAdapter extends FragmentPagerAdapter {

		public MyPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return TITLES[position];
		}

		@Override
		public int getCount() {
			return TITLES.length;
		}

		/**
		 * The empty body skips FragmentPagerAdapter's detach, so pages that scroll out of range
		 * keep their views and the cached instances stay live.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
		}

		@Override
		public Fragment getItem(int position) {
			// getItem can be asked again for a position, and it returns the cached instance each
			// time; setData(position) tells a new page which tab it serves.
			if (fragmentArray.get(position) == null) {
				ListFlowRongFragment listFlowRongFragment = (ListFlowRongFragment) ListFlowRongFragment
						.newInstance();
				listFlowRongFragment.setData(position);
				fragmentArray.put(position, listFlowRongFragment);
			}
			return fragmentArray.get(position);
		}
	}

	/**
	 * Copies every filter back from the advanced-search screen, then shows the "all flows" tab
	 * (index 3) and reloads it.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (resultCode == RESULT_OK && requestCode == ADVANCE_SEARCH_REQUEST_CODE && data != null) {
			// The keyword is copied through the box so that currKey matches it, and a later search
			// with unchanged text does not reset these filters.
			keytext.setText(data.getStringExtra("keywork"));
			currKey = keytext.getText().toString();
			flowId = data.getStringExtra("flowId");
			selects_user = data.getStringExtra("selects_user");
			selects_user_name = data.getStringExtra("selects_user_name");
			archivestatus = data.getIntExtra("archivestatus", 1);
			currDatesSelect = data.getIntExtra("currDatesSelect", 0);
			if (currDatesSelect == 5) {
				listCustomBeginTime = data.getStringExtra("listCustomBeginTime");
				listCustomEndTime = data.getStringExtra("listCustomEndTime");
			}
			currParentSelectId = data.getStringExtra("currParentSelectId");
			currChildSelectedId = data.getStringExtra("currChildSelectedId");
			listtypestr = data.getStringExtra("listtypestr");
			conditionPop = null;
			// Writing "2" keeps onResume from finishing this screen, because onResume only
			// finishes on "0".
			EMobileApplication.mPref.edit().putString("operationStatus", "2").commit();
			if (currPosition != 3) {
				currPosition = 3;
			}
			pager.setCurrentItem(currPosition);
			ListFlowRongFragment fragment = fragmentArray.get(currPosition);
			// Only this tab is flagged here; the other tabs keep their flags as they were.
			fragment.isSearchConditionChanged = true;
			fragment.refreshData();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * An operationStatus of "0" in the preferences closes this screen, resetting the value to "2"
	 * first. Otherwise the shared selection is picked up; when it is null or empty, every cached
	 * page is redrawn and the counter badge is reset to "0" with the scale animation.
	 */
	protected void onResume() {
		super.onResume();
		if ("0".equals(EMobileApplication.mPref.getString("operationStatus", ""))) {
			EMobileApplication.mPref.edit().putString("operationStatus", "2").commit();
			finish();
		} else {
			ArrayList<Map<String, String>> selectDatas = EMobileApplication.mApplication
					.getSelectedList();
			if (selectDatas == null || selectDatas.isEmpty()) {
				// Uses get(i) with i running 0..size-1, so it assumes the cached pages sit at keys
				// 0,1,2… in order.
				for (int i = 0; i < fragmentArray.size(); i++) {
					ListFlowRongFragment fragment = fragmentArray.get(i);
					fragment.notifyData();
				}
				selecTextView.setText("0");
				selecTextView.startAnimation(scaleAnimation);
			}
			selectedData = selectDatas;
			if (selectedData == null) {
				selectedData = new ArrayList<Map<String, String>>();
			}
		}

	}
	
	/**
	 * 显示条件筛选层
	 */
	private void showConditionPop() {
		if (conditionPop == null) {
			View view = View.inflate(
					this,
					R.layout.list_condition_pop_layout, null);
			view.setOnClickListener(this);
			final ListView left_listview = (ListView) view
					.findViewById(R.id.left_listview);
			final ListView right_listview = (ListView) view
					.findViewById(R.id.right_listview);
			left_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Children are rebuilt only when a different parent is tapped; tapping the
					// current one just updates the visibility of the right list below.
					if (currParentSelect != position
							&& canditonParentAdapter != null) {
						if (position < allParents.size()) {
							canditonParentAdapter
									.selecItemFromPosition(position);

							String parentFlowId = allParents.get(position).flowId;
							if (parentFlowId == null) {
								parentFlowId = "";
							}
							currParentSelect = position;
							currParentSelectId = parentFlowId;
							// 清空当前子选择
							currChilds.clear();
							ListCondition childHead = new ListCondition();
							// The head parent gets no children, so currChilds stays empty and the
							// right list is hidden further down.
							if(position != 0){
								childHead.flowId = "-1";
								childHead.name = getString(R.string.all_type);
								if (childHead.flowId
										.equals(currChildSelectedId)) {
									childHead.isSelected = true;
								}
								currChilds.add(childHead);
								currChildSelect = 0;
								for (int i = 0; i < allChilds.size(); i++) {
									ListCondition item = allChilds.get(i);
									// Marks are cleared on every child, not only on this parent's,
									// so only the remembered child id ends up marked.
									item.isSelected = false;
									if (!ActivityUtil.isNull(currChildSelectedId)
											&& currChildSelectedId
													.equals(item.flowId)) {
										item.isSelected = true;
									}
									// Example: parent "7", children with parentId "7" and ids "12"
									// and "15", remembered child "15": currChilds becomes [head,
									// 12, 15] and currChildSelect becomes 2.
									if (parentFlowId.equals(item.parentId)) {
										if (item.isSelected) {
											// size() is read before the add, so it equals the
											// index the item is about to take.
											currChildSelect = currChilds.size();
										}
										currChilds.add(item);
									}
								}
							}
							canditonChildAdapter = new ListConditionAdapter(
									ListFlowRongActivity.this, currChilds, false);
							right_listview.setAdapter(canditonChildAdapter);
							right_listview.setSelection(currChildSelect);
							parentName = allParents.get(position).name;
						}
					}
					// Choosing "all types" clears both ids and searches at once, with no child
					// step.
					if(position == 0){
						right_listview.setVisibility(View.GONE);
						currParentSelectId = "";
						currChildSelectedId = "";
						conditionPop.dismiss();
						refreshData();
						parentName = getString(R.string.all_type);
						listtypestr =parentName;
					}else{
						right_listview.setVisibility(View.VISIBLE);
					}
				}
			});
			right_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// && binds tighter than ||, so the highlight moves when the current child is
					// the head, or when another position is tapped and the parent adapter exists.
					if ((currChildSelect == 0)
							|| currChildSelect != position
							&& canditonParentAdapter != null) {
						canditonChildAdapter.selecItemFromPosition(position);
						currChildSelect = position;
					}
					if (currChilds != null && position < currChilds.size()) {
						ListCondition condition = currChilds.get(position);
						// Tapping the head stores "-1" as the child id.
						currChildSelectedId = condition.flowId;
						listtypestr = condition.name;
					}
					// With the head selected, the label shown is the parent's name rather than
					// "all types".
					if(currChildSelect == 0){
						listtypestr = parentName;
					}
					if (conditionPop != null) {
						conditionPop.dismiss();
					}
					refreshData();
				}
			});
			// Focusable, full-screen popup; the empty BitmapDrawable gives it a background, which
			// older Android releases need before back-key and outside touches can close a
			// PopupWindow.
			conditionPop = new PopupWindow(view,
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT, true);
			conditionPop.setOutsideTouchable(false);
			conditionPop.setBackgroundDrawable(new BitmapDrawable());
			work_center_head_heigh = getResources().getDimensionPixelSize(
					R.dimen.work_center_head_hight);
			EMobileTask.doAsync(ListFlowRongActivity.this, "", getString(R.string.searching),
					new Callable<Boolean>() {
						public Boolean call() throws Exception {
							Cursor cursor = null;
							try {
								// The lists are cleared first so a rebuild does not add the types
								// twice.
								currChilds.clear();
								allParents.clear();
								allChilds.clear();
								List<ListCondition> allParentsTemp = new ArrayList<ListCondition>();
								ListCondition parentHead = new ListCondition();
								parentHead.flowId = "";
								parentHead.name = getString(R.string.all_type);
								// 表示全部类型
								if (ActivityUtil.isNull(currParentSelectId)) {
									parentHead.isSelected = true;
								}
								allParents.add(parentHead);
								// Ordered by dsporder, then name, then id, so the list order
								// follows the table's display order.
								String sql = "select id,name,isParent,parent from WorkFlowType order by dsporder,name,id";
								cursor = EM_DBHelper.getEMDBHelper()
										.getSQLDatabase().rawQuery(sql, null);
								while (cursor.moveToNext()) {
									ListCondition conditon = new ListCondition();
									conditon.flowId = getValue(cursor, "id");
									if (!ActivityUtil.isNull(currParentSelectId)
											&& currParentSelectId
													.equals(conditon.flowId)) {
										conditon.isSelected = true;
									}
									conditon.name = getValue(cursor, "name");
									// A type is a parent only when isParent is exactly "1"; every
									// other row, including empty ones, is treated as a child.
									conditon.isParent = "1"
											.equals(getValue(cursor, "isParent"));
									if (conditon.isParent) {
										allParentsTemp.add(conditon);
									} else {
										conditon.parentId = getValue(cursor,
												"parent");
										if (isFlowCanShow(conditon)) {
											allChilds.add(conditon);
										}
									}
								}
								// Counting starts at 1 because allParents[0] is the head, and it
								// only advances for shown parents. Example: shown parents A, B and
								// C with B marked gives currParentSelect 2.
								int selectedIndex = 1;
								for (int j = 0; j < allParentsTemp.size(); j++) {
									ListCondition item = allParentsTemp
											.get(j);
									if (isParentCanShow(item.flowId)) {
										allParents.add(item);
										if (item.isSelected) {
											currParentSelect = selectedIndex;
										}
										selectedIndex++;
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								if (cursor != null && !cursor.isClosed()) {
									cursor.close();
								}
							}
							return null;
						}

						// Returns "" for a SQL null, for the literal text "null", and for a
						// missing column, whose index -1 makes getString throw.
						private String getValue(Cursor cursor, String key) {
							String string = "";
							try {
								string = cursor.getString(cursor
										.getColumnIndex(key));
								if (string == null
										|| "null".equals(string)) {
									string = "";
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							return string;
						}

						// Every child passes.
						private boolean isFlowCanShow(
								ListCondition conditon) {
							return true;
						}

						// Every parent passes.
						private boolean isParentCanShow(String flowId) {
							return true;
						}
					}, new Callback<Boolean>() {
						@Override
						public void onCallback(Boolean pCallbackValue) {
							// Height is the row height times the number of parents, capped at the
							// popup's maximum height; with hypothetical rows of 48px, 5 parents
							// and a 400px cap, that is 240px.
							int showItemCount = (allParents == null) ? 0
									: allParents.size();
							int showHigh = getResources()
									.getDimensionPixelSize(
											R.dimen.list_advance_pop_item_height)
									* showItemCount;
							if (showHigh > getResources()
									.getDimensionPixelSize(
											R.dimen.list_advance_pop_height)) {
								showHigh = getResources()
										.getDimensionPixelSize(
												R.dimen.list_advance_pop_height);
							}
							left_listview.getLayoutParams().height = showHigh;
							right_listview.getLayoutParams().height = showHigh;
							canditonParentAdapter = new ListConditionAdapter(
									ListFlowRongActivity.this, allParents, true);
							left_listview.setAdapter(canditonParentAdapter);
							canditonChildAdapter = new ListConditionAdapter(
									ListFlowRongActivity.this, currChilds, false);
							right_listview.setAdapter(canditonChildAdapter);

							if (currChilds == null || currChilds.isEmpty()) {
								right_listview.setVisibility(View.GONE);
							}
							// The negative y offset pulls the dropdown up by the search bar's
							// height plus the header height, so it opens over them instead of
							// under the anchor.
							conditionPop
									.showAsDropDown(
											search_layout,
											0,
											-search_layout.getHeight()
													- work_center_head_heigh);
							// Replays a tap on the remembered parent so its children are built;
							// currParentSelect is zeroed first so the listener's "different
							// parent" check passes.
							if (currParentSelect != 0) {
								int tempIndex = currParentSelect;
								currParentSelect = 0;
								left_listview.performItemClick(left_listview,
										tempIndex, tempIndex);
								left_listview.setSelection(tempIndex);
							}
						}
					}, new Callback<Exception>() {
						@Override
						public void onCallback(Exception e) {
							ExceptionWorkAndToast.ExceptionToast(
									ListFlowRongActivity.this, e);
						}
					}, false, true);
		} else {
			conditionPop.showAsDropDown(search_layout, 0,
					-search_layout.getHeight() - work_center_head_heigh);
		}
	}
	
	/**
	 * Parses the chosen parent id, treats a missing or non-numeric value as 0, and takes 1000000
	 * off values above it. Examples: "1000023" gives "23", "45" gives "45", "" gives "0".
	 */
	public String getParentId()
	{
		String parentId = "";
		try {
			int parseInt = NumberUtils.toInt(currParentSelectId, 0);
			if(parseInt > 1000000)
				parseInt = parseInt - 1000000;
			parentId = "" + parseInt;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return parentId;
	}
	
	/**
	 * 获取查询开始时间
	 * 
	 * @return 数据搜索范围的开始时间
	 */
	public String getSearchBeginTime() {
		String beginTime = "";
		try {
			SimpleDateFormat formatter = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			Calendar cal = Calendar.getInstance();
			cal.setFirstDayOfWeek(Calendar.SUNDAY);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			if (currDatesSelect == 1) {
				// Under Calendar constants, DAY_OF_WEEK 1 is Sunday; with Sunday as the first day of
				// the week, the week starts on Sunday of the current week whatever the locale.
				cal.set(Calendar.DAY_OF_WEEK, 1);
				beginTime = formatter.format(cal.getTime());
			} else if (currDatesSelect == 2) {
				cal.set(Calendar.DAY_OF_MONTH, 1);
				beginTime = formatter.format(cal.getTime());
			} else if (currDatesSelect == 3) {
				// Month is 0-based. Example: August is 7, 7 % 3 is 1, so month 6 (July) is used
				// and the start is July 1.
				int month = cal.get(Calendar.MONTH);
				int currMonth = month % 3;
				cal.set(Calendar.MONTH, month - currMonth);
				cal.set(Calendar.DAY_OF_MONTH, 1);
				beginTime = formatter.format(cal.getTime());
			} else if (currDatesSelect == 4) {
				cal.set(Calendar.MONTH, 0);
				cal.set(Calendar.DAY_OF_MONTH, 1);
				beginTime = formatter.format(cal.getTime());
			}else if(currDatesSelect == 5){
				// The custom start is used as given; a null value throws at the split and the
				// result becomes "".
				beginTime = listCustomBeginTime;
			}
			// For a code outside 1 to 5, beginTime is still "" and the split returns "", so no
			// start date is applied.
			beginTime = beginTime.split(" ")[0];
		} catch (Exception e) {
			e.printStackTrace();
			beginTime = "";
		}
		return beginTime;
	}

	/**
	 * 获取查询结束时间
	 * 
	 * @return 数据搜索范围的结束时间
	 */
	public String getSearchEndTime() {
		String endTime = "";
		try {
			SimpleDateFormat formatter = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			Calendar cal = Calendar.getInstance();
			cal.setFirstDayOfWeek(Calendar.SUNDAY);
			cal.set(Calendar.HOUR_OF_DAY, 23);
			cal.set(Calendar.MINUTE, 59);
			cal.set(Calendar.SECOND, 59);
			if (currDatesSelect == 1) {
				// DAY_OF_WEEK 7 is Saturday, the last day of a week that starts on Sunday.
				cal.set(Calendar.DAY_OF_WEEK, 7);
				endTime = formatter.format(cal.getTime());
			} else if (currDatesSelect == 2) {
				// getActualMaximum gives the length of the current month, for example 29 for a
				// leap-year February.
				cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DATE));
				endTime = formatter.format(cal.getTime());
			} else if (currDatesSelect == 3) {
				int month = cal.get(Calendar.MONTH);
				int currMonth = month % 3;
				// Setting day 1 together with the month keeps a 31st from spilling into the next
				// month. Example: August gives month 8 (September), and getActualMaximum then
				// makes it September 30.
				cal.set(cal.get(Calendar.YEAR), month - currMonth + 2, 1);
				cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DATE));
				endTime = formatter.format(cal.getTime());
			} else if (currDatesSelect == 4) {
				// Month 11 is December, so the end date is December 31 of the current year.
				cal.set(Calendar.MONTH, 11);
				cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DATE));
				endTime = formatter.format(cal.getTime());
			} else if (currDatesSelect == 5) {
				endTime = listCustomEndTime;
			}
			// For a custom range only the part before the first space is kept.
			endTime = endTime.split(" ")[0];
		} catch (Exception e) {
			e.printStackTrace();
			endTime = "";
		}
		return endTime;
	}
}
