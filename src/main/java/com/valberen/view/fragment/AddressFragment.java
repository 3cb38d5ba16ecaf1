/*
 * Shows an address-book screen: a grid of category tiles above a swipe list of recent contacts,
 * with an optional select mode in which picked people appear as round avatars in a bottom strip.
 * onCreateView reads the mode flags from the arguments, builds the title bar and tile list, and
 * calls loadData. loadData queries the database on a background task and then, on the main thread,
 * builds the header grid once and installs a new list adapter, swipe listener and search watcher.
 * A selection is kept in several places at once: the addViews map, the children of select_add, the
 * "selected" key of each person map, and the database through SQLTransaction.updateHrmResource.
 * Screens opened with request code 100 report back through onActivityResult, which refreshes the
 * list, rebuilds the selection or closes the host activity.
 */
package com.valberen.view.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.R;
import com.calvivik.pad.WorkCenterPadActivity;
import com.calvivik.view.AddressDeatilActivity;
import com.calvivik.view.AddressWeXinGroupActivity;
import com.calvivik.view.AsynImage.cache.ImageLoader;
import com.calvivik.view.OrderSelectedPeopleActivity;
import com.calvivik.view.adapter.WorkCenterHRListAdapter;
import com.calvivik.view.base.BaseFragment;
import com.calvivik.view.listener.WorkCenetrAddressListViewListener;
import com.calvivik.view.listener.WorkCenterSearchTextWatcher;
import com.calvivik.view.sqlite.EM_DBHelper;
import com.calvivik.view.sqlite.SQLTransaction;
import com.calvivik.view.task.Callback;
import com.calvivik.view.task.EMobileTask;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.Constants;
import com.calvivik.view.util.ExceptionWorkAndToast;
import com.calvivik.view.util.SettingsManager;
import com.calvivik.view.util.StringUtil;
import com.calvivik.view.widget.SwipeListView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.Callable;

/**
 * The fragment is both the click listener for its own buttons and avatars and the target that list
 * helpers call back through doOtherClick. The mode flags are fixed once onCreateView has read
 * them.
 */
public class AddressFragment extends BaseFragment implements OnClickListener{
	private View                          all_person_layout, same_dept_layout, organization_layout, subordinate_layout ,  common_group_layout, wei_xin_group_layout;
	private HorizontalScrollView buttom_scoll;
	/**
	 * This holds the highest order index stored so far. Each new selection is stored with
	 * ++selectOrderIndex, so people keep the order in which they were picked. loadData resets it
	 * from getSelectMaxOrderIndex.
	 */
	public int selectOrderIndex;
	private TextView clear_single_selected, order_button;
	
	/**
	 * The instance has no arguments yet. The caller must set them before the view is created,
	 * because onCreateView reads getArguments() without a null check.
	 */
	public static final BaseFragment newInstance(){
		BaseFragment fragment = new AddressFragment();
		return fragment;
	}

	/**
	 * The views are bound first because initView and loadData use them. initAddressDATA must fill
	 * the tile lists before loadData's callback builds the grid adapter from them.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		this.view = inflater.inflate(R.layout.address_fragment_layout, null);
		address_search_layout = view.findViewById(R.id.address_search_layout);
		condition_text = (EditText) view.findViewById(R.id.condition_text);
		load_view = view.findViewById(R.id.load_view);
		loadingAnim = (AnimationDrawable) view.findViewById(R.id.anim).getBackground();
		listView = (SwipeListView) view.findViewById(R.id.userListView);
		Bundle bundler = getArguments();
		// shouldOrder makes the order button visible after a load unless single-select is on.
		// shouldGetSelectedData controls whether leaving the screen reports "updateSelectedDate"
		// and whether loadData keeps earlier selections in the database.
		shouldOrder = getArguments().getBoolean("shouldOrder", false);
		shouldGetSelectedData  = bundler.getBoolean("shouldGetSelectedData", false);
		isSelectMode =  bundler.getBoolean("isSelectMode", false);
		isSingleSelecte =  bundler.getBoolean("isSingleSelecte" , false);
		// When no title argument is given, the select_person string is used. titleStr is also
		// passed on to every detail screen this fragment opens.
		titleStr =  bundler.getString("title", getString(R.string.select_person));
		initView();
		initAddressDATA();
		initSwipeListView(listView);
		listView.removeFooterView();
		loadData(true);
		return view;
	}

	private boolean shouldOrder;
	private boolean shouldGetSelectedData;
	private boolean isSelectMode;
	private boolean isSingleSelecte;
	/**
	 * This becomes true once the user toggles someone in doOtherClick or removes an avatar. The
	 * back key, the back button and the confirm button report changed data only when it is set.
	 */
	private boolean isOperationData;
	private View address_search_layout;
	private EditText condition_text;
	private View view;
	private WorkCenterSearchTextWatcher textWatch;
	
	/**
	 * The back key is consumed only when shouldGetSelectedData is set and an activity is attached;
	 * this returns true after finishing. All other keys, and back in other modes, go to the base
	 * class. The result is RESULT_CANCELED, but it carries the "updateSelectedDate" extra so the
	 * caller can still tell that the selection changed.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent arg1) {
		if (shouldGetSelectedData && KeyEvent.KEYCODE_BACK == keyCode && activity != null) {
			if (isOperationData) {
				Intent intent = new Intent();
				intent.putExtra("updateSelectedDate", true);
				activity.setResult(Activity.RESULT_CANCELED, intent);
					
			}
			activity.finish();
		} else 
			return super.onKeyDown(keyCode, arg1);
		
		return true;
	}

	private View leftview;

	private String titleStr;
	/**
	 * In select mode this shows a title bar with a back button and wires the bottom selection
	 * strip. Otherwise it shows the plain title and keeps leftview for leftMenuId. order_button,
	 * select_sure and select_add are bound only in select mode, and every later use of the last
	 * two is guarded by isSelectMode.
	 */
	private void initView() {
		clear_single_selected = (TextView) view.findViewById(R.id.clear_single_selected);
		clear_single_selected.setVisibility(View.GONE);
		if (isSelectMode) {
			view.findViewById(R.id.top_head).setVisibility(View.INVISIBLE);
			view.findViewById(R.id.top_title).setVisibility(View.VISIBLE);
			TextView title = (TextView) view
					.findViewById(R.id.title_address);
			title.setText(titleStr);
			View top_back = view.findViewById(R.id.top_back);
			top_back.setVisibility(View.VISIBLE);
			top_back.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (shouldGetSelectedData && isOperationData) {
						Intent intent = new Intent();
						intent.putExtra("updateSelectedDate", true);
						activity.setResult(Activity.RESULT_CANCELED, intent);
						
					}
					activity.finish();
				}
			});
			order_button = (TextView) view
					.findViewById(R.id.right_text);
		// In single-select mode the clear button appears only when exactly one non-empty ID was
		// passed in. Clicking it unmarks that person in the database and closes the activity with
		// RESULT_OK.
		if(isSingleSelecte){
			final ArrayList<String> selectedIDs = getArguments().getStringArrayList("selectedIDs");
			if (isSingleSelecte && selectedIDs != null && selectedIDs.size() == 1 && StringUtil.isNotEmpty(selectedIDs.get(0))) {
				clear_single_selected.setVisibility(View.VISIBLE);
				clear_single_selected.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						SQLTransaction.getInstance().updateHrmResource(selectedIDs.get(0), "0");
						// Every path that closes the screen after a confirmed choice writes
						// "operationStatus" as "0" first, just as doOtherClick and the select_sure
						// case do.
						EMobileApplication.mPref.edit().putString("operationStatus", "0").commit();
						activity.setResult(Activity.RESULT_OK);
						activity.finish();
						activity.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
					}
				});
			}
			}else{
			view.findViewById(R.id.select_layout).setVisibility(View.VISIBLE);
			order_button.setText("");
			order_button.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					startActivityForResult(new Intent(activity, OrderSelectedPeopleActivity.class), 100);
					
						
				}
			});
			}
			buttom_scoll = (HorizontalScrollView) view.findViewById(R.id.buttom_scoll);
		
			select_sure = (TextView) view
					.findViewById(R.id.select_sure);
			select_sure.setOnClickListener(this);
			select_add = (LinearLayout) view
					.findViewById(R.id.select_add);
			// This pixel margin is applied on all four sides of every avatar that addSelect places
			// in the strip.
			select_iamge_margin = getResources().getDimensionPixelSize(R.dimen.select_iamge_margin) ;
		} else {
			// Outside select mode the second setText overwrites the first, so the title always
			// shows the address_list string.
			leftview = view.findViewById(R.id.leftview);
			TextView title = (TextView) view
					.findViewById(R.id.title);
			title.setText(getArguments().getString("title", ""));
			title.setText(getResources().getString(R.string.address_list));
			view.findViewById(R.id.top_back).setVisibility(View.INVISIBLE);
		}
	}
	
	
	
	@Override
	public void onResume() {
		super.onResume();
		// The recent list is reloaded only outside select mode, and only when the shared
		// preference "shouldUpdeRecent" is set. loadData's callback sets it back to false, so each
		// time the flag is raised it causes one reload.
		if(!isSelectMode &&  EMobileApplication.mPref.getBoolean("shouldUpdeRecent", false))
		loadData(false);
	}
	/**
	 * Request code 100 is used both by the order screen and by the detail and group screens.
	 * RESULT_OK refreshes the list and then closes the host activity. An "updateSelectedDate"
	 * extra rebuilds the strip from the database. A "clearAllData" extra runs a full reload.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 100) {
			if (resultCode == Activity.RESULT_OK) {
				notifyListData();
				// The background step only waits 100 ms. The host activity is finished in the
				// success callback, after the progress message has been shown.
				EMobileTask.doAsync(activity, null, getString(R.string.being_processed_please_wait), new Callable<Boolean>() {
					public Boolean call() throws Exception {
						Thread.sleep(100);
						return true;
					}
				}, new Callback<Boolean>() {
							public void onCallback(Boolean result) {
								activity.finish();
								
							}; 
				}, 	new Callback<Exception>() {
					public void onCallback(Exception pCallbackValue) {
						
					} 
				});
				return;
			} else if (null != data && data.getBooleanExtra("updateSelectedDate", false)) {
				setLoadingVisible(true);
				// This runs in the background. It clears "selected" on every recent item, then
				// walks the SelectedOrder rows in order and uses the matching recentList map where
				// one exists, so that marking it "1" also shows in the list. Example: the selected
				// IDs are A and C and the recent list is A and B. The result is recent A
				// (selected=1) followed by the database row C, and B is left unselected.
				EMobileTask.doAsync(activity, null, null, new Callable<ArrayList<Map<String,String>>>() {
					
					@Override
					public ArrayList<Map<String,String>> call() throws Exception {
						ArrayList<Map<String,String>> result = new ArrayList<Map<String,String>>(1);
						ArrayList<Map<String, String>> list = SQLTransaction.getInstance().selectedList("SelectedOrder");

						try {
							for (Map map : recentList) {
								map.put("selected", "");
							}
							for (final Map<String, String> item : list) {
								final String id = item.get("ID");
								boolean isContainItem = false;
								for (final Map<String, String> people : recentList) {
									final String tempId = people.get("ID");
									// If a selected row has no ID, the call here throws. The catch
									// below then keeps whatever part of the result was built up to
									// that point.
									if (id.equals(tempId)) {
										isContainItem = true;
										people.put("selected", "1");
										result.add(people);
										break;
									} 
								}
								if (!isContainItem){
									result.add(item);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						return result;
					}
				}, new Callback<ArrayList<Map<String,String>>>() {

					@Override
					public void onCallback(
							ArrayList<Map<String,String>> result) {
						setLoadingVisible(false);
						// The strip is rebuilt from the result, the list redraws the new marks,
						// and the handler message scrolls the strip to its last avatar.
						changeSelectFromOther(result);
						notifyListData();
						handler.sendEmptyMessage(1);
					}
				}, new Callback<Exception>() {

					@Override
					public void onCallback(Exception pCallbackValue) {

					}
				});
			} else if (null != data && data.getBooleanExtra("clearAllData", false)) {
				loadData(false);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The strip and addViews are rebuilt in the order of the given list. A null or empty list
	 * leaves the current strip and count unchanged.
	 */
	private void changeSelectFromOther(ArrayList<Map<String, String>> peoples) {
		if(peoples != null && !peoples.isEmpty()) {
			addViews.clear();
			select_add.removeAllViews();
			for(Map<String, String> people:peoples) {
				addSelect(people);
			}
			updateSelectNum();
		}
	}
	

	/**
	 * isLoading is kept in step with the spinner, except that a reload sets it without the
	 * spinner. loadData uses it to refuse overlapping loads.
	 */
	private void setLoadingVisible(boolean isVisible) {
		isLoading = isVisible;
		if (isVisible) {
			loadingAnim.start();
			load_view.setVisibility(View.VISIBLE);
			address_search_layout.setVisibility(View.GONE);
			listView.setVisibility(View.GONE);
		}else {
			loadingAnim.stop();
			load_view.setVisibility(View.GONE);
			address_search_layout.setVisibility(View.VISIBLE);
			listView.setVisibility(View.VISIBLE);
		}
	}
	

	/**
	 * This keeps the running load task so that onDestroy can cancel it before the fragment goes
	 * away.
	 */
	private AsyncTask<?, ?, ?> task;
	/**
	 * This stays true until the first successful load callback has built the header grid. Until
	 * then loadData shows the spinner; after that, reloads keep the list visible.
	 */
	private boolean isFirstCreated = true;
	/**
	 * This holds the rows of the SelectedOrder table, where rows whose ID is also in the recent
	 * list are replaced by the recentList map. addSelected turns them into avatars on the first
	 * load.
	 */
	private ArrayList<Map<String, String>> selectDataFromDatabase;
	/**
	 * This maps a user ID to its avatar view. It is insertion-ordered and is kept in step with the
	 * children of select_add, so both must change together.
	 */
	private Map<String, View> addViews = new LinkedHashMap<String, View>(1);

	@Override
	public void onDestroy() {
		if (task != null) {
			task.cancel(true);
			task = null;
		}
		
		super.onDestroy();
	}
	
	private GridView addressGridview;

	/**
	 * addressData and addressImg are parallel lists: index i of the tile names matches index i of
	 * the icons. AddressAdapter reads both by position.
	 */
	private List<String> addressData = new ArrayList<String>();

	private List<Integer> addressImg = new ArrayList<Integer>();

	private AddressAdapter addressadapter;

	private WorkCenterHRListAdapter adapter;

	private TextView select_sure;

	private LinearLayout select_add;

	private int select_iamge_margin;

	private boolean isLoading;

	private SwipeListView listView;

	private View headView;

	private View load_view;

	private AnimationDrawable loadingAnim;
	
	/**
	 * This does nothing while the search box holds a keyword, so search results are not
	 * overwritten, or while another load is running. In select mode it empties the strip before
	 * reloading, because the callback or a later action rebuilds it.
	 */
	public void loadData(final boolean isFromCreate) {
		try {
			String keyWord = condition_text.getText().toString().trim();
			if (StringUtil.isNotEmpty(keyWord))
				return;
		} catch (final Exception e) {
			e.printStackTrace();
			return;
		}
			
		if (isLoading)
			return;

		if (isFirstCreated) {
			setLoadingVisible(true);
		} else {
			setLoadingVisible(false);
			isLoading = true;
		}

		if (isSelectMode) {
			if (select_add != null && select_add.getChildCount() > 0)
				select_add.removeAllViews();
			addViews.clear();
		}
		updateSelectNum();
		
		// On a reload an empty adapter is installed at once, so stale rows are not shown while the
		// background query runs.
		if (!isFromCreate) {
			WorkCenterHRListAdapter adapter = new WorkCenterHRListAdapter(activity, this,
					new ArrayList<Map<String, String>>(), new ArrayList<Map<String, String>>(),
					isSelectMode, isSingleSelecte);
			adapter.setShouldShowChartHint(false);
			listView.setAdapter(adapter);
		}
		
		task = EMobileTask.doAsyncReturnAsyTask(activity, null, null, new Callable<Boolean>() {
					public Boolean call() throws Exception {
						// Because allUserList is static, it is queried only when it is null or
						// empty, and from then on it is shared by every instance of this fragment.
						if (allUserList == null || allUserList.isEmpty())
							allUserList = SQLTransaction.getInstance().queryHRAllPeopelForWorkCenter();
						
						// Select mode clears the marks in memory. Unless shouldGetSelectedData is
						// set, it also unmarks everyone in the database. Passed-in IDs are
						// numbered after the current maximum: with a maximum of 4 and IDs x and y,
						// x is stored as 5, y as 6, and selectOrderIndex ends at 6.
						if (isSelectMode) {
							if (addViews != null) {
								for (Map<String, String> map : allUserList) {
									map.put("selected", "");
								}
							}
							if (!shouldGetSelectedData)
							SQLTransaction.getInstance().resetPeopleUnseletect();
							selectOrderIndex = SQLTransaction.getInstance().getSelectMaxOrderIndex();
							if (isFromCreate) {
								final ArrayList<String> selectedIDs = getArguments().getStringArrayList("selectedIDs");
								if (selectedIDs != null) 
									for (String id : selectedIDs)
										SQLTransaction.getInstance().updateHrmResource(id, "1", (++selectOrderIndex) + "");
							}
							selectDataFromDatabase = SQLTransaction.getInstance().selectedList("SelectedOrder");
						}
						// The recent list is rebuilt from the recent table. Each ID is looked up
						// in HrmResource and the first matching row is kept, so recent entries
						// whose person row is missing are dropped.
						recentList.clear();
						
						final ArrayList<Map<String, String>> tempRectList = SQLTransaction
								.getInstance().getRecentListData();
						if (tempRectList != null) {
							for (Map<String, String> map : tempRectList) {
								final String userId = map.get("ID");
								final String where = " where ID ='" + userId + "' ";
								ArrayList<Map<String, String>> item = EM_DBHelper
										.getEMDBHelper().query("HrmResource", null,
												where, null, " order by PYName,Name");
								if (item != null && !item.isEmpty())
									recentList.add(item.get(0));
							}
						}
						// Selected rows that are also recent are swapped for the recentList map.
						// The list and the strip then share one map object, so a change to
						// "selected" through either one shows in both.
						if (selectDataFromDatabase != null ) {
							final ArrayList<Map<String,String>> selectTemp  = new ArrayList<Map<String,String>>();
							for(final Map<String, String> selectData :selectDataFromDatabase) {
								final String selectDataId = selectData.get("ID");
								boolean hasInRecent = false;
								Map<String,String> recentDataTemp = null;
								for(final Map<String, String> recentData :recentList) {
									final String recentDataId = recentData.get("ID");
									if(selectDataId.equals(recentDataId)) {
										hasInRecent = true;
										recentDataTemp = recentData;
										break;
									}
								}
								
								if(hasInRecent) {
									selectTemp.add(recentDataTemp);
								} else {
									selectTemp.add(selectData);
								}
							}
							selectDataFromDatabase.clear();
							selectDataFromDatabase.addAll(selectTemp);
							selectTemp.clear();
						}
						if (tempRectList != null) tempRectList.clear();
						
						return true;
					}
					
				}, new Callback<Boolean>() {
					
					// This runs on the main thread after the query. The first time only, it
					// inflates the header grid and attaches it to the list. Every time, it
					// installs a new adapter, swipe listener and search watcher over the fresh
					// recentList.
					public void onCallback(Boolean result) {
					
						setLoadingVisible(false);
						if (isFirstCreated) {
							 	headView = View.inflate(activity, R.layout.address_headview, null);
								no_image = headView.findViewById(R.id.no_image);
								no_text = headView.findViewById(R.id.no_text);
								addressGridview = (GridView) headView.findViewById(R.id.address_gridview);
								addressadapter = new AddressAdapter(activity,addressData);
								addressGridview.setAdapter(addressadapter);
								// The grid sits inside the list header, so its height is set
								// explicitly from its rows, which lets the whole grid show without
								// scrolling inside itself.
								setGridViewHeightBasedOnChildren(addressGridview);
								addressGridview.setOnItemClickListener(new OnItemClickListener() {

									@Override
									public void onItemClick(
											AdapterView<?> parent, View view,
											int position, long id) {
										// The tile is chosen by comparing its display text with
										// the string resources, the same mapping onClick uses for
										// its layouts. The group chat tile is refused with a toast
										// while the resources are still loading for the first
										// time.
										String addressName=(String) addressadapter.getItem(position);
											if(getResources().getString(R.string.wei_xin_group).equals(addressName)&&ActivityUtil.isHResouceFirstNotLoaded()){
												ActivityUtil.DisplayToast(
														activity,
														getResources().getString(R.string.resourse_is_loading));
												return;
											} 
											Intent intent=new Intent();
											intent.putExtra("isSingleSelecte", isSingleSelecte);
											intent.putExtra("isSelectMode", isSelectMode);
											intent.putExtra("title", titleStr);
											intent.putExtra("shouldOrder",shouldOrder);
										if (addressName.equals(getResources().getString(R.string.same_dept))) {
											if (isSelectMode) {
												intent.setClass(activity, AddressDeatilActivity.class);
												intent.putExtra("currIndex", "-1");
												intent.putExtra("title",getString(R.string.same_dept));
											} else {
												Bundle bundle = new Bundle();
												bundle.putBoolean("secondAddress",true);
												bundle.putString("currIndex","-1");
												bundle.putString("title",getString(R.string.same_dept));
												((WorkCenterPadActivity) activity).addFragment("AddressFragmentTag","",getString(R.string.same_dept),"","AddressFragmentTag-1",R.id.center,false,bundle);
												return;
											}
										}else if (addressName.equals(getResources().getString(R.string.organization))) {
											if (isSelectMode) {
												intent.putExtra("currIndex", "-5");
												intent.setClass(activity, AddressDeatilActivity.class);
												intent.putExtra("title",getString(R.string.organization));
											} else {
												Bundle bundle = new Bundle();
												bundle.putBoolean("secondAddress",true);
												bundle.putString("currIndex","-5");
												bundle.putString("title",getString(R.string.organization));
												((WorkCenterPadActivity) activity).addFragment("AddressFragmentTag","",getString(R.string.organization),"","AddressFragmentTag-5",R.id.center,false,bundle);
												return;
											}
										}else if((addressName.equals(getResources().getString(R.string.all_person)))) {
											if ( isSelectMode ) {
												intent.putExtra("currIndex", "-3");
												intent.setClass(activity, AddressDeatilActivity.class);
												intent.putExtra("title",getString(R.string.all_person));
											} else {
												Bundle bundle = new Bundle();
												bundle.putBoolean("secondAddress",true);
												bundle.putString("currIndex","-3");
												bundle.putString("title",getString(R.string.all_person));
												((WorkCenterPadActivity) activity).addFragment("AddressFragmentTag","",getString(R.string.all_person),"","AddressFragmentTag-3",R.id.center,false,bundle);
												return;
											}
										}else if (addressName.equals(getResources().getString(R.string.subordinate))) {
											if (isSelectMode) {
												intent.putExtra("currIndex", "-2");
												intent.setClass(activity,AddressDeatilActivity.class);
												intent.putExtra("title",getString(R.string.subordinate));
											}else {
												Bundle bundle = new Bundle();
												bundle.putBoolean("secondAddress",true);
												bundle.putString("currIndex","-2");
												bundle.putString("title",getString(R.string.subordinate));
												((WorkCenterPadActivity) activity).addFragment("AddressFragmentTag","",getString(R.string.subordinate),"","AddressFragmentTag-2",R.id.center,false,bundle);
												return;
											}
										}else if(addressName.equals(getResources().getString(R.string.common_group))){
											if (isSelectMode) {
												intent.putExtra("currIndex", "-4");
												intent.setClass(activity,AddressDeatilActivity.class);
												intent.putExtra("title",getString(R.string.common_group));
												intent.putExtra("isGroup",true);
											}else {
												Bundle bundle = new Bundle();
												bundle.putBoolean("secondAddress",true);
												bundle.putString("currIndex","-4");
												bundle.putString("title",getString(R.string.common_group));
												((WorkCenterPadActivity) activity).addFragment("AddressFragmentTag","",getString(R.string.common_group),"","AddressFragmentTag-4",R.id.center,false,bundle);
												return;
											}
										}else if(addressName.equals(getResources().getString(R.string.wei_xin_group))){
											intent.putExtra("currIndex", "-7");
											intent.putExtra("title",getString(R.string.wei_xin_group));
											intent.setClass(activity, AddressWeXinGroupActivity.class);
										}
										startActivityForResult(intent, 100);
										
									}
								});
								listView.headView.addView(headView);
								isFirstCreated = false;
								// Avatars for the preselected people are added only after the
								// header exists, and only once, together with the header build.
								if (isSelectMode)
									addSelected();
							}
						
							if(recentList!=null||!recentList.isEmpty()){
								no_image.setVisibility(View.GONE);
								no_text.setVisibility(View.GONE);
							}
							
						// The empty-state image and text are shown only when the rebuilt recent
						// list has no entries.
						if ( (recentList == null || recentList.isEmpty()) ) {
							no_image.setVisibility(View.VISIBLE);
							no_text.setVisibility(View.VISIBLE);
						} else {
							no_image.setVisibility(View.GONE);
							no_text.setVisibility(View.GONE);
						}
							adapter = new WorkCenterHRListAdapter(activity, AddressFragment.this, recentList,
									recentList, isSelectMode, isSingleSelecte);
							adapter.setShouldShowChartHint(false);
							listView.setAdapter(adapter);
		
							WorkCenetrAddressListViewListener swipeListener = new WorkCenetrAddressListViewListener(
									activity, recentList, isSelectMode);
							swipeListener.setAddressFragment(AddressFragment.this);
							swipeListener.setBaseFragment(AddressFragment.this);
							// The listener is given the number of header rows as an offset, so
							// list positions past the header grid map to indices in recentList.
							swipeListener.setOffsetIndex(listView.getHeaderViewsCount());
							listView.setSwipeListViewListener(swipeListener);

							// The old watcher is removed first so that only one watcher acts on
							// the search field. Each load makes a new watcher that holds the new
							// lists.
							if (textWatch != null)
								condition_text.removeTextChangedListener(textWatch);
							textWatch = new WorkCenterSearchTextWatcher(
									activity, AddressFragment.this,
									listView, recentList, allUserList, null,
									swipeListener, isSelectMode, isSingleSelecte);
			

							// The watcher gets the same addViews map, so it sees the current
							// selection. It also hides the header grid while a search is shown.
							textWatch.setAddViews(addViews);
							textWatch.setHideViewWhenSearching(headView);
							condition_text.addTextChangedListener(textWatch);
							
							// Clearing this flag means onResume will not reload again until
							// something sets it.
							EMobileApplication.mPref.edit().putBoolean("shouldUpdeRecent", false).commit();
							// order_button is bound only in select mode, so this branch expects
							// shouldOrder to come together with isSelectMode.
							if (shouldOrder && !isSingleSelecte)
								order_button.setVisibility(View.VISIBLE);
						}
					 
		 			}, new Callback<Exception>() {
						
						@Override
						public void onCallback(Exception pCallbackValue) {
							// On failure the spinner is hidden, which also resets isLoading so a
							// later call can retry, and the error is shown as a toast.
							setLoadingVisible(false);
							ExceptionWorkAndToast.ExceptionToast(activity, pCallbackValue);
						} 
					});
	}

	private ArrayList<Map<String, String>> recentList = new ArrayList<Map<String, String>>(1);
	/**
	 * This list is static: it outlives a single fragment and is shared by the search watcher of
	 * every instance.
	 */
	public static ArrayList<Map<String, String>> allUserList = new ArrayList<Map<String, String>>(1);
	private View no_text;
	private View no_image;

	/**
	 * Any message scrolls the strip fully to the right so the newest avatar is visible. Because
	 * the scroll is posted, it runs on a later turn of the main thread, after the current click or
	 * callback has added the view.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			buttom_scoll.fullScroll(HorizontalScrollView.FOCUS_RIGHT) ;
		};
	};

	/**
	 * Rows without an ID are skipped. The count is updated after each avatar, and the strip
	 * scrolls once at the end.
	 */
	private void addSelected() {
			if (selectDataFromDatabase != null) {
				for (final Map<String, String> people : selectDataFromDatabase) {
					final String userId = people.get("ID");
					if (ActivityUtil.isNull(userId))
						continue;
					addSelect(people);
					updateSelectNum();
				}
				handler.sendEmptyMessage(1);
			}
	}
	
	@SuppressWarnings("unchecked")
	public void doOtherClick(final Object obj) {
		if (isSelectMode) {
			isOperationData = true;
			Map<String, String> people = (Map<String, String>) obj;
			
			if (people != null)  {
				final String userId = people.get("ID");
				if (ActivityUtil.isNull(userId)) {
					return;
				}
				if (isSingleSelecte) {
					for (Entry<String, View> entry : addViews.entrySet()) {
						if (!userId.equals(entry.getKey()))
							SQLTransaction.getInstance().updateHrmResource(entry.getKey(), "0");
					}
					SQLTransaction.getInstance().updateHrmResource(userId, "1");
					ActivityUtil.updateRecent(people);
					EMobileApplication.mPref.edit().putString("operationStatus", "0").commit();
					activity.setResult(Activity.RESULT_OK);
					activity.finish();
					activity.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
					return;
				}
				// Removing someone has to update the avatar, the addViews entry, the count, the
				// database flag and the map's "selected" key together, or the list and the strip
				// go out of step.
				if ("1".equals(people.get("selected"))) {
					select_add.removeView(addViews.get(userId));
					addViews.remove(userId);
					updateSelectNum();
					SQLTransaction.getInstance().updateHrmResource(userId, "0");
					people.put("selected", "");
					notifyListData();
					return;
				} 
				addSelect(people);
				handler.sendEmptyMessage(1);
			}
			people.put("selected", "1");
			updateSelectNum();
			notifyListData();
			// A new selection is stored with the next order index. If selectOrderIndex was 6, the
			// person is stored with 7 and the field becomes 7.
			SQLTransaction.getInstance().updateHrmResource(people.get("ID"), "1", (++selectOrderIndex) + "");
		}
	}

	/**
	 * The count is taken from the strip's children, not from addViews. Zero shows "0", 1 to 99
	 * show the number, and 100 or more show "99+", on both the confirm button and the order
	 * button.
	 */
	private void updateSelectNum() {
		if(isSelectMode) {
			String numStr;
			if (select_add.getChildCount() <= 0)
				numStr = "0";
			else if (select_add.getChildCount() > 99)
				numStr = "99+";
			else 
				numStr = select_add.getChildCount() + "";
			select_sure.setText(getString(R.string.sure) + "(" + numStr + ")");
			order_button.setText(getString(R.string.selected) + "(" + numStr + ")");
		}
	}
	
	/**
	 * If an avatar for this ID already exists, it is taken out and added again at the end, so no
	 * duplicate appears. A new avatar stores the ID and the person map as tags, and onClick reads
	 * them back to remove it.
	 */
	private void addSelect(Map<String, String> people) {
		final String userId = people.get("ID");
		if (ActivityUtil.isNull(userId))
			return;
		View view;
		if (addViews.containsKey(userId)) {
			view = addViews.get(userId);
			select_add.removeView(view);
		} else {
			view = View.inflate(activity, R.layout.round_image, null);
			view.setTag(R.id.tag_first, userId);
			view.setTag(R.id.tag_second, people);
			String headUrl = people.get("HeaderURL");
			ImageView image = (ImageView) view.findViewById(R.id.image);
			if (ActivityUtil.isNull(headUrl)) {
				image.setVisibility(View.GONE);
				TextView round_text = (TextView) view.findViewById(R.id.round_text);
				round_text.setVisibility(View.VISIBLE);
				String name  = people.get("Name");
				if (name == null)
					name = "";
				// With no head image, the last two characters of the name are shown. For example
				// "ABCDE" becomes "DE"; shorter names and a null name (shown as empty) are used as
				// they are.
				if (name.length() > 2) {
					name = name.substring(name.length() - 2, name.length());
				}
				round_text.setText(name);
			} else {
				// The image address is built from Constants.serverAdd with "client" replaced by
				// "downloadpic", followed by the HeaderURL value and the thumbnail flag.
				final String imageUrl =  Constants.serverAdd.replace("client", "downloadpic") + "?url=" + people.get("HeaderURL") + "&thumbnail=1";
				ImageLoader.getInstance(activity).DisplayImage(imageUrl, image, false, R.drawable.widget_dface_loading);
			}
			view.setOnClickListener(this);
			addViews.put(userId, view);
		}
		// Each time an avatar is added or moved, it fades from half to full opacity over 1000 ms.
		AlphaAnimation animation = new AlphaAnimation(0.5f, 1.0f);
		animation.setDuration(1000);
		view.startAnimation(animation);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(select_iamge_margin, select_iamge_margin, select_iamge_margin, select_iamge_margin);
		select_add.addView(view,params);
	}

	
	/**
	 * Only one adapter is refreshed: the search watcher's adapter when it has one, otherwise the
	 * recent-list adapter.
	 */
	private void notifyListData() {
		if (textWatch != null && textWatch.getAdapter() != null)
			textWatch.getAdapter().notifyDataSetChanged();
		else if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	/**
	 * While resources are still loading for the first time, every click except the group chat
	 * layout only shows a toast, including avatars and the confirm button. The category cases
	 * match the grid's tile handler. The avatar and confirm cases return before
	 * startActivityForResult.
	 */
	public void onClick(View v) {
		if (!(v.getId() == R.id.wei_xin_group_layout) && ActivityUtil.isHResouceFirstNotLoaded()) {
			ActivityUtil.DisplayToast(activity,
					getResources().getString(R.string.resourse_is_loading));
		} else {
			Intent intent=new Intent();
			intent.putExtra("isSingleSelecte", isSingleSelecte);
			intent.putExtra("isSelectMode", isSelectMode);
			intent.putExtra("title", titleStr);
			intent.putExtra("shouldOrder", shouldOrder);
		switch (v.getId()) {
		case R.id.same_dept_layout:
			if (isSelectMode) {
				intent.setClass(activity, AddressDeatilActivity.class);
				intent.putExtra("currIndex", "-1");
				intent.putExtra("title",getString(R.string.same_dept));
			} else {
				Bundle bundle = new Bundle();
				bundle.putBoolean("secondAddress",true);
				bundle.putString("currIndex","-1");
				bundle.putString("title",getString(R.string.same_dept));
				((WorkCenterPadActivity) activity).addFragment("AddressFragmentTag","",getString(R.string.same_dept),"","AddressFragmentTag-1",R.id.center,false,bundle);
				return;
			}
			break;
		case R.id.organization_layout:
			if (isSelectMode) {
				intent.putExtra("currIndex", "-5");
				intent.setClass(activity, AddressDeatilActivity.class);
				intent.putExtra("title",getString(R.string.organization));
			} else {
				Bundle bundle = new Bundle();
				bundle.putBoolean("secondAddress",true);
				bundle.putString("currIndex","-5");
				bundle.putString("title",getString(R.string.organization));
				((WorkCenterPadActivity) activity).addFragment("AddressFragmentTag","",getString(R.string.organization),"","AddressFragmentTag-5",R.id.center,false,bundle);
				return;
			}
			break;
		case R.id.subordinate_layout:
			if (isSelectMode) {
				intent.putExtra("currIndex", "-2");
				intent.setClass(activity,AddressDeatilActivity.class);
				intent.putExtra("title",getString(R.string.subordinate));
			}else {
				Bundle bundle = new Bundle();
				bundle.putBoolean("secondAddress",true);
				bundle.putString("currIndex","-2");
				bundle.putString("title",getString(R.string.subordinate));
				((WorkCenterPadActivity) activity).addFragment("AddressFragmentTag","",getString(R.string.subordinate),"","AddressFragmentTag-2",R.id.center,false,bundle);
				return;
			}
			break;
		case R.id.common_group_layout:
			if (isSelectMode) {
				intent.putExtra("currIndex", "-4");
				intent.setClass(activity,AddressDeatilActivity.class);
				intent.putExtra("title",getString(R.string.common_group));
				intent.putExtra("isGroup",true);
			}else {
				Bundle bundle = new Bundle();
				bundle.putBoolean("secondAddress",true);
				bundle.putString("currIndex","-4");
				bundle.putString("title",getString(R.string.common_group));
				((WorkCenterPadActivity) activity).addFragment("AddressFragmentTag","",getString(R.string.common_group),"","AddressFragmentTag-4",R.id.center,false,bundle);
				return;
			}
			break;
		case R.id.all_person_layout:
			if ( isSelectMode ) {
				intent.putExtra("currIndex", "-3");
				intent.setClass(activity, AddressDeatilActivity.class);
				intent.putExtra("title",getString(R.string.all_person));
			} else {
				Bundle bundle = new Bundle();
				bundle.putBoolean("secondAddress",true);
				bundle.putString("currIndex","-3");
				bundle.putString("title",getString(R.string.all_person));
				((WorkCenterPadActivity) activity).addFragment("AddressFragmentTag","",getString(R.string.all_person),"","AddressFragmentTag-3",R.id.center,false,bundle);
				return;
			}
			break;
		case R.id.wei_xin_group_layout:
			intent.putExtra("currIndex", "-7");
			intent.putExtra("title",getString(R.string.wei_xin_group));
			intent.setClass(activity, AddressWeXinGroupActivity.class);
			break;
		case R.id.round_layout:
			// The tags set in addSelect identify the person. Clearing "selected" on the shared map
			// also clears the mark in the list.
			if (v.getTag(R.id.tag_first) != null) {
				final String userId = v.getTag(R.id.tag_first).toString();
				select_add.removeView(v);
				addViews.remove(userId);
				updateSelectNum();
				SQLTransaction.getInstance().updateHrmResource(userId, "0");
				if (v.getTag(R.id.tag_second) != null) {
					((Map<String, String>)v.getTag(R.id.tag_second)).put("selected", "");
					notifyListData();
				}
			}
			isOperationData = true;
			return;
		case R.id.select_sure:
			// With changed data the result code is 8080 and carries "updateSelectedDate". Without
			// changes no result is set before finishing.
			if (shouldGetSelectedData && isOperationData) {
				Intent szIntent = new Intent();
				szIntent.putExtra("updateSelectedDate", true);
				getActivity().setResult(8080, szIntent);
			}
			EMobileApplication.mPref.edit().putString("operationStatus", "0").commit();
			activity.finish();
			activity.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			return;
			
		default:
			break;
		}
		
		startActivityForResult(intent, 100);
		}
	}

	

	
	/**
	 * The swipe behaviour comes from SettingsManager. Offsets are stored in dp and converted to
	 * pixels for this activity.
	 */
	private void initSwipeListView(SwipeListView listView) {
		SettingsManager settings = SettingsManager.getInstance();
		listView.setSwipeMode(settings.getSwipeMode());
		listView.setSwipeActionLeft(settings.getSwipeActionLeft());
		listView.setSwipeActionRight(settings.getSwipeActionRight());
		listView.setOffsetLeft(ActivityUtil.convertDpToPixel(activity, settings.getSwipeOffsetLeft()));
		listView.setOffsetRight(ActivityUtil.convertDpToPixel(activity, settings.getSwipeOffsetRight()));
		listView.setAnimationTime(settings.getSwipeAnimationTime());
		listView.setSwipeOpenOnLongPress(settings.isSwipeOpenOnLongPress());
		listView.setTag("address");
	}

	/**
	 * Tiles are added in a fixed order, each one behind its own config flag. The name and the icon
	 * are always added as a pair, so the two lists stay index-aligned. This runs once per
	 * onCreateView, because each call appends.
	 */
	private void initAddressDATA() {
		if (Constants.config.sameDepartmentshow) {
			addressData.add(getResources().getString(R.string.same_dept));
			addressImg.add(R.drawable.six_same_dept);
		}

		if (Constants.config.shouldShowOrganization) {
			addressData.add(getResources().getString(R.string.organization));
			addressImg.add(R.drawable.organization);
		}
		if (Constants.config.mysubordinateshow) {
			addressData.add(getResources().getString(R.string.subordinate));
			addressImg.add(R.drawable.subordinate);
		}

		if (Constants.config.commonGroupshow) {
			addressData.add(getResources().getString(R.string.common_group));
			addressImg.add(R.drawable.common_group);
		}

		if (Constants.config.allPeopleshow) {
			addressData.add(getResources().getString(R.string.all_person));
			addressImg.add(R.drawable.all_person);
		}
		if (!isSelectMode && Constants.config.groupChatshow) {
			addressData.add(getResources().getString(R.string.wei_xin_group));
			addressImg.add(R.drawable.wei_xin_group);
		}
	}

	/**
	 * leftview is set only outside select mode, so this returns null in select mode.
	 */
	@Override
	public View leftMenuId() {
		return leftview;
	}

	@Override
	public void firstNotLoadedDestroy() {
	}

	@Override
	public void updateMenu() {
	}

	/**
	 * This is an inner class because getView reads the fragment's addressImg by the same position
	 * it uses for datas.
	 */
	class AddressAdapter extends BaseAdapter {
		private List<String> datas;

		private Context context;

		private LayoutInflater inflater;

		private HashMap<Integer, View> rowViewCache = new HashMap<Integer, View>();

		public AddressAdapter(Context context, List<String> datas) {
			super();
			this.context = context;
			this.datas = datas;
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public Object getItem(int position) {
			return datas.get(position);
		}

		@Override
		public int getCount() {
			return datas.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			String itemName = datas.get(position);
			int itemImg = addressImg.get(position);
			ViewHolder holder;
			View view;
			// Views are cached per position in rowViewCache, and convertView is ignored. Each position is
			// inflated once and then reused as it was, so later changes to datas do not show on an
			// already built cell.
			if (rowViewCache.get(position) == null) {
				holder = new ViewHolder();
				view = inflater.inflate(R.layout.address_headview_item, null);
				holder.img = (ImageView) view
						.findViewById(R.id.address_item_img);
				holder.txt = (TextView) view
						.findViewById(R.id.address_item_txt);
				holder.img.setImageResource(itemImg);
				holder.txt.setText(itemName);
				view.setTag(holder);
				rowViewCache.put(position, view);
			} else {
				view = rowViewCache.get(position);
				holder = (ViewHolder) view.getTag();
			}
			return view;
		}

		class ViewHolder {
			public ImageView img;
			public TextView txt;
		}
	}

	/**
	 * The row count is the item count divided by the column count, rounded up. For example, 5
	 * tiles in 3 columns gives 5 % 3 = 2 > 0, so 2 rows. The height is then the measured heights
	 * of cells 0 and 1 plus one vertical spacing.
	 */
	public static void setGridViewHeightBasedOnChildren(GridView gridView) { 
        ListAdapter listAdapter = gridView.getAdapter();   
        if (listAdapter == null) {  
         return;  
        } 
        
        int totalHeight = 0;
        int numColumns =0;
        int verticalSpacing=0;
        Class<?> classZ =gridView.getClass();
        // column count and spacing are read from GridView's private fields
        try {
			// Column count and spacing are not available through public getters here, so they are
			// read reflectively. If that fails, the spacing stays 0 and one column is assumed.
			Field verticalSpacingtField = classZ.getDeclaredField("mRequestedNumColumns");  
			verticalSpacingtField.setAccessible(true);
			numColumns=(Integer) verticalSpacingtField.get(gridView);
			Field verticalSpacingField =classZ.getDeclaredField("mVerticalSpacing");  
			verticalSpacingField.setAccessible(true);
			verticalSpacing=(Integer) verticalSpacingField.get(gridView);
		} catch (Exception e) {
			e.printStackTrace();
			if (numColumns == 0)
				numColumns = 1;
		}  
		int row=0;
		if(listAdapter.getCount()%numColumns>0){
			row=listAdapter.getCount()/numColumns+1;
		}else{
			row=listAdapter.getCount()/numColumns;
		}
		for (int i = 0; i < row; i++) {  
            View listItem = listAdapter.getView(i, null, gridView); 
            // Measuring with 0 for both specs uses MeasureSpec.UNSPECIFIED, so each cell reports
            // its natural height with no size limit.
            listItem.measure(0, 0);   
            totalHeight += listItem.getMeasuredHeight();   
        }  
       ViewGroup.LayoutParams params = gridView.getLayoutParams();  
        // Spacing is added only between rows, so there is one gap fewer than the number of rows.
        params.height = totalHeight + verticalSpacing* (row - 1);
       
        gridView.setLayoutParams(params);  
    }  
	
}
