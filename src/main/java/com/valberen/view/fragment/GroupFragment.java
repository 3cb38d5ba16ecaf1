/*
 * Shows an organization tree of people plus a search list, and in select mode lets the user pick
 * people, who appear as avatars in a horizontal strip while each choice is written through
 * SQLTransaction. loadData runs in the background to fill the shared AddressFragment.allUserList
 * and fetch the saved selection, then on the main thread wires the search watcher, tree adapter
 * and swipe listeners and rebuilds the avatars. Clicks from map rows (doOtherClick) and tree nodes
 * (doOtherClickForOrigan) toggle a person, keeping the database flag, the in-memory
 * "selected"/checked state, addViews and the strip in step. isOperationData records that the
 * selection changed, so leaving by back reports updateSelectedDate to the caller.
 */
package com.valberen.view.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.R;
import com.calvivik.pad.WorkCenterPadActivity;
import com.calvivik.view.AsynImage.cache.ImageLoader;
import com.calvivik.view.ChatSelectPeopleActivity;
import com.calvivik.view.OrderSelectedPeopleActivity;
import com.calvivik.view.adapter.WorkCenterGroupAdapter;
import com.calvivik.view.base.BaseFragment;
import com.calvivik.view.bean.Node;
import com.calvivik.view.listener.WorkCenetrAddressListViewListener;
import com.calvivik.view.listener.WorkCenterSearchTextWatcher;
import com.calvivik.view.sqlite.SQLTransaction;
import com.calvivik.view.task.Callback;
import com.calvivik.view.task.EMobileTask;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.Constants;
import com.calvivik.view.util.ExceptionWorkAndToast;
import com.calvivik.view.util.SettingsManager;
import com.calvivik.view.widget.SwipeListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Serves two modes from the same layout: browsing inside the pad's center pane when isSelectMode
 * is false, and picking people, either one or many, when it is true.
 */
public class GroupFragment extends BaseFragment implements android.view.View.OnClickListener{
	
	private TextView top_back;
	
	private TextView titleText;

	/**
	 * No arguments are attached, so onCreateView finds a null bundle and the fragment opens in
	 * browse mode.
	 */
	public static final  BaseFragment newInstance(){
		BaseFragment fragment  = new GroupFragment();
		return fragment;
	}
	
	/**
	 * Becomes true on any toggle or reset, even in browse mode, and is never cleared here;
	 * top_back and the back key use it to add the updateSelectedDate extra.
	 */
	private boolean isOperationData;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
	    // A missing bundle leaves all three flags false; the mode must be known before the views
	    // below are looked up.
	    Bundle bundler = getArguments();
		View rootView = inflater.inflate(R.layout.work_center_origantion_layout_new, null);
		
		if (bundler != null) {
			isSelectMode = bundler.getBoolean("isSelectMode");
			isSingleSelecte = bundler.getBoolean("isSingleSelecte", false);
			shouldOrder = getArguments().getBoolean("shouldOrder", false);
		}
		
		// Strip, confirm button and order button exist only in select mode; in browse mode these
		// fields stay null and every use of them is guarded by isSelectMode.
		if (isSelectMode) {
			
			order_button = (TextView) rootView.findViewById(R.id.right_text);
			// Multi-select shows the strip, and the order button opens the ordering screen under
			// request code 100, which onActivityResult handles.
			if (!isSingleSelecte) {
				rootView.findViewById(R.id.select_layout).setVisibility(View.VISIBLE);
				order_button.setText("");
				order_button.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						startActivityForResult(new Intent(activity,OrderSelectedPeopleActivity.class), 100);
					}
				});
			}
			
			buttom_scoll = (HorizontalScrollView) rootView.findViewById(R.id.buttom_scoll);
			select_sure = (TextView) rootView.findViewById(R.id.select_sure);
			select_sure.setOnClickListener(this);
			select_add = (LinearLayout) rootView.findViewById(R.id.select_add);
			// One pixel margin shared by every avatar added in addSelect and addSelectForNode.
			select_iamge_margin = getResources().getDimensionPixelSize(R.dimen.select_iamge_margin);
		}
		
		
		condition_text = (EditText) rootView.findViewById(R.id.condition_text);
		
		search_list_view = (SwipeListView) rootView.findViewById(R.id.search_list_view);
		// Both lists receive the same swipe settings and lose their footer.
		initSwipeListView(search_list_view);
		search_list_view.removeFooterView();
		load_view = rootView.findViewById(R.id.load_view);
		loadingAnim = (AnimationDrawable) rootView.findViewById(R.id.anim).getBackground();
		search_layout = rootView.findViewById(R.id.search);
		
		top_back = (TextView) rootView.findViewById(R.id.top_back);
		top_back.setOnClickListener(this);

		titleText = (TextView) rootView.findViewById(R.id.title);
		titleText.setText(title);
		
		listView = (SwipeListView) rootView.findViewById(R.id.userListView);
		initSwipeListView(listView);
		listView.removeFooterView();
		
		// Browse mode recolors the header; setBounds is needed because setCompoundDrawables draws
		// with the drawable's own bounds.
		if (!isSelectMode) {
			View headLayout = rootView.findViewById(R.id.head_layout);
			headLayout.setBackgroundColor(getResources().getColor(R.color.center_head_color));
			top_back.setTextColor(getResources().getColor(R.color.center_top_color));
			Drawable up = getResources().getDrawable(R.drawable.address_back);
			up.setBounds(0, 0, up.getMinimumWidth(), up.getMinimumHeight());
			top_back.setCompoundDrawables(up, null, null, null);
			titleText.setTextColor(getResources().getColor(R.color.center_top_color));
		}
        
		// true keeps the stored selection; only a reload from onActivityResult clears it.
		loadData(true);
		
		return rootView;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On a confirmed order the background step only sleeps 100 ms and returns true; the
		// success callback then resets operationStatus to "0", returns RESULT_OK and closes the
		// activity. Failures are ignored.
		if (resultCode == Activity.RESULT_OK && requestCode == 100) {
			//下单
			EMobileTask.doAsync(activity, null, getString(R.string.being_processed_please_wait), new Callable<Boolean>() {
				
				@Override
				public Boolean call() throws Exception {
					
					Thread.sleep(100);
					
					return true;
				}
			}, new Callback<Boolean>() {

				@Override
				public void onCallback(Boolean result) {
					EMobileApplication.mPref.edit().putString("operationStatus", "0").commit();
					activity.setResult(Activity.RESULT_OK);
					activity.finish();
					activity.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
				}
			}, new Callback<Exception>() {

				@Override
				public void onCallback(Exception arg0) {
				}
			});
		} else if (data != null && data.getBooleanExtra("clearAllData", false)) {
			loadData(false);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Shows the spinner and, in select mode, empties the strip and addViews first so restored
	 * people are not added twice; updateSelectNum then shows a count of 0 until the data arrives.
	 */
	private void loadData(final boolean isFromCreate) {
		
		load_view.setVisibility(View.VISIBLE);
		loadingAnim.start();
		
		if (isSelectMode) {
			if (select_add != null && select_add.getChildCount() > 0) {
				select_add.removeAllViews();
			}
			addViews.clear();
		}
		
		updateSelectNum();
		
		EMobileTask.doAsync(activity, null, null, new Callable<ArrayList<Map<String, String>>>() {

			@Override
			public ArrayList<Map<String, String>> call() throws Exception {
				
				// The user list is static and shared, so the database is queried only when it is
				// empty.
				if (AddressFragment.allUserList == null || AddressFragment.allUserList.isEmpty()) {
					AddressFragment.allUserList.addAll(SQLTransaction.getInstance()
							.queryHRAllPeopelForWorkCenter());
				}
				
				// Reset path: clears the selection in the database and blanks "selected" in every
				// cached map, so both lists show nobody chosen.
				if(!isFromCreate){
					SQLTransaction.getInstance().resetPeopleUnseletect();
					for(Map<String, String> map : AddressFragment.allUserList){
						map.put("selected", "");
					}
					isOperationData = true;
				}
				
				// The saved selection is handed to the callback, which restores it with
				// changeSelectFromOther.
				return SQLTransaction.getInstance().selectedList("SelectedOrder");
			}
		}, new Callback<ArrayList<Map<String, String>>>() {

			@Override
			public void onCallback(ArrayList<Map<String, String>> result) {
				
				// Runs on each load, so the old text watcher is removed first; otherwise a reload
				// would leave two watchers reacting to every keystroke.
				WorkCenetrAddressListViewListener searchSwipeListener = new WorkCenetrAddressListViewListener(activity, AddressFragment.allUserList, isSelectMode);
				search_list_view.setSwipeListViewListener(searchSwipeListener);
				searchSwipeListener.setBaseFragment(GroupFragment.this);
				if (textWatch != null)
					condition_text.removeTextChangedListener(textWatch);
				textWatch = new WorkCenterSearchTextWatcher(activity,  GroupFragment.this, search_list_view, 
						new ArrayList<Map<String,String>>(), AddressFragment.allUserList, null, searchSwipeListener, isSelectMode, isSingleSelecte);
				// While a query is typed the tree list is hidden and the search list shown; the
				// watcher shares addViews so it sees the same selection.
				textWatch.setHideViewWhenSearching(listView);
				textWatch.setShowViewWhenSearching(search_list_view);
				textWatch.setAddViews(addViews);
				condition_text.addTextChangedListener(textWatch);
				
				// The tree adapter receives Handler, through which it can post messages 100 and
				// 101.
				organizationAdapter = new WorkCenterGroupAdapter(activity, GroupFragment.this, Handler, null, listView, search_layout, isSelectMode, isSingleSelecte);
				organizationAdapter.setExpandedCollapsedIcon(R.drawable.sys_tree_tree_ex, R.drawable.sys_tree_tree_ec);
				listView.setAdapter(organizationAdapter);
				
				// A second listener for the tree, flagged as organization and tied to the adapter,
				// separate from the search listener above.
				WorkCenetrAddressListViewListener swipeListener = new WorkCenetrAddressListViewListener(activity, AddressFragment.allUserList, isSelectMode);
				swipeListener.setOrganization(true);
				swipeListener.setGroupAdapter(organizationAdapter);
				listView.setSwipeListViewListener(swipeListener);
				
				changeSelectFromOther(result);
				
				// order_button is only assigned in select mode, so shouldOrder matters only there
				// and never in single select.
				if (shouldOrder && !isSingleSelecte) {
					order_button.setVisibility(View.VISIBLE);
				}
			}
			
		}, new Callback<Exception>() {

			// On failure the spinner is stopped and hidden and the exception is shown as a toast.
			@Override
			public void onCallback(Exception pCallbackValue) {
				loadingAnim.stop();
				load_view.setVisibility(View.GONE);
				ExceptionWorkAndToast.ExceptionToast(activity, pCallbackValue);
			}
			
		});
	}
	
	/**
	 * 将已保存的已选人员放入已选框中
	 * @param peoples
	 */
	private void changeSelectFromOther(ArrayList<Map<String, String>> peoples) {
		// A null or empty list leaves the strip as loadData already cleared it.
		if (!isSelectMode) return;
		
		if (peoples != null && !peoples.isEmpty()) {
			addViews.clear();
			select_add.removeAllViews();
			for(Map<String, String> people : peoples) {
				addSelect(people);
			}
			updateSelectNum();
		}
	}
	
	/**
	 * Handles a person row. Single select commits at once: every other strip entry is reset to
	 * "0", this ID set to "1", the activity finishes. Multi-select toggles: a person with selected
	 * "1" is removed from the strip and set to "0"; otherwise it is added, the strip scrolls
	 * right, and it is stored as "1" with the next order index.
	 */
	@Override
	public void doOtherClick(Object pCallbackValue) {
		isOperationData = true;
		Map<String, String> people = (Map<String, String>) pCallbackValue;
		
		if (isSelectMode && people != null) {
			String userId = people.get("ID");
			// Rows without an ID are ignored, but isOperationData is already set.
			if (ActivityUtil.isNull(userId)) return;
			
			if (isSingleSelecte) {
				//单选模式下单击直接选人成功
				for (Map.Entry<String,View> entry : addViews.entrySet()) {
					if (!userId.equals(entry.getKey())) {
						SQLTransaction.getInstance().updateHrmResource(entry.getKey(), "0");
					}
				}
				SQLTransaction.getInstance().updateHrmResource(userId, "1"); 
				ActivityUtil.updateRecent(people);
				EMobileApplication.mPref.edit().putString("operationStatus", "0").commit();
				activity.setResult(Activity.RESULT_OK);
				activity.finish();
				activity.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
				return;
			} else if ("1".equals(people.get("selected"))) {
				//上面的一排人
				select_add.removeView(addViews.get(userId));
				addViews.remove(userId);
				updateSelectNum();
				
				SQLTransaction.getInstance().updateHrmResource(userId, "0");
				people.put("selected", "");
				
				notifyListData();
				return;
			} else {
				//往上面加人
				addSelect(people);
				Handler.sendEmptyMessage(101);
			}
			
			updateSelectNum();
			
			//底下的列表添加人。
			SQLTransaction.getInstance().updateHrmResource(people.get("ID"), "1", ""+(++ChatSelectPeopleActivity.selectOrderIndex));
			people.put("selected", "1");
			notifyListData();
		}
	}
	
	/**
	 * 单击树住 点击其中人员
	 * @param node 所点击人员信息
	 */
	public void doOtherClickForOrigan(Node node) {
		isOperationData = true;
		if (isSelectMode && node != null) {
			String userId = node.getValue();
			if (ActivityUtil.isNull(userId)) return;
			
			if (isSingleSelecte) {
				//单选模式下单击直接选人成功
				for (Map.Entry<String,View> entry : addViews.entrySet()) {
					if (!userId.equals(entry.getKey())) {
						SQLTransaction.getInstance().updateHrmResource(entry.getKey(), "0");
					}
				}
				SQLTransaction.getInstance().updateHrmResource(userId, "1"); 
				Map<String, String> people = new HashMap<String, String>();
				people.put("ID", userId);
				ActivityUtil.updateRecent(people);
				EMobileApplication.mPref.edit().putString("operationStatus", "0").commit();
				activity.setResult(Activity.RESULT_OK);
				activity.finish();
				activity.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			} else if (node.isChecked()) {
				//上面的一排人
				select_add.removeView(addViews.get(userId));
				addViews.remove(userId);
				updateSelectNum();
				
				SQLTransaction.getInstance().updateHrmResource(userId, "0");
				node.setChecked(false);;
				
				notifyListData();
				return;
			} else {
				//往上面加人
				addSelectForNode(node);
				Handler.sendEmptyMessage(101);
				updateSelectNum();
				//底下的列表添加人。
				SQLTransaction.getInstance().updateHrmResource(userId, "1", ""+(++ChatSelectPeopleActivity.selectOrderIndex));
				node.setChecked(true);
				notifyListData();
			}
			
		} 
		
	}
	
	/** 
	 * @param node 已选名单放入已选框中
	 */
	private void addSelectForNode(Node node) {
		String userId = node.getValue();
		if (ActivityUtil.isNull(userId)) return;
		
		View view = null;
		
		if (addViews.containsKey(userId)) {
			view = addViews.get(userId);
			select_add.removeView(view);
		} else {
			view = View.inflate(activity, R.layout.round_image, null);
			view.setTag(R.id.tag_first, userId);
			view.setTag(R.id.tag_second, node);
			
			String headUrl = node.getHeadUrl();
			ImageView image = (ImageView) view.findViewById(R.id.image);
			// Without a head URL the last two characters of the name are shown instead; "ABCDE"
			// (length 5) gives substring(3, 5) = "DE", a null name gives an empty label.
			if (ActivityUtil.isNull(headUrl)) {
				image.setVisibility(View.GONE);
				TextView round_text = (TextView) view.findViewById(R.id.round_text);
				round_text.setVisibility(View.VISIBLE);
				
				String name = node.getText();
				if (name == null) {
					name = "";
				}
				
				if (name.length() > 2) {
					name = name.substring(name.length() - 2, name.length());
				}
				round_text.setText(name);
			} else {
				// Every "client" in serverAdd becomes "downloadpic", and the head URL and
				// thumbnail=1 go in the query.
				String imageUrl = Constants.serverAdd.replace("client", "downloadpic") + "?url=" +  node.getHeadUrl() + "&thumbnail=1";
				ImageLoader.getInstance(activity).DisplayImage(imageUrl, image, false, 
						R.drawable.widget_dface_loading);
			}
			
			view.setOnClickListener(GroupFragment.this);
			addViews.put(userId, view);
		}
		
		// Each add or move fades the avatar from half to full opacity over 1000 ms.
		AlphaAnimation animation = new AlphaAnimation(0.5f, 1.0f);
		animation.setDuration(1000);
		view.startAnimation(animation);
		
		// The same margin is applied on all four
		// sides of each avatar.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(select_iamge_margin, select_iamge_margin, select_iamge_margin, select_iamge_margin);
		select_add.addView(view, params);
	}
	
	//修改选中人数
	private void updateSelectNum() {
		if (isSelectMode) {
			//选中人数
			String numStr;
			if (select_add.getChildCount() <= 0) {
				numStr = "0";
			} else if (select_add.getChildCount() > 99) {
				numStr = "99+";
			} else {
				numStr = select_add.getChildCount() + ""; 
			}
			select_sure.setText(getString(R.string.sure) + "(" + numStr + ")");
			order_button.setText(getString(R.string.selected) + "(" + numStr + ")");
		}
	}
	
	/**
	 * Map-based twin of addSelectForNode, reading ID, HeaderURL and Name and tagging the view with
	 * the map.
	 */
	private void addSelect(Map<String, String> people) {
		String userId = people.get("ID");
		if (ActivityUtil.isNull(userId)) return;
		
		View view = null;
		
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
				
				String name = people.get("Name");
				if (name == null) {
					name = "";
				}
				
				if (name.length() > 2) {
					name = name.substring(name.length() - 2, name.length());
				}
				round_text.setText(name);
			} else {
				String imageUrl = Constants.serverAdd.replace("client", "downloadpic") + "?url=" +  people.get("HeaderURL") + "&thumbnail=1";
				ImageLoader.getInstance(activity).DisplayImage(imageUrl, image, false, 
						R.drawable.widget_dface_loading);
			}
			
			view.setOnClickListener(GroupFragment.this);
			addViews.put(userId, view);
		}
		
		AlphaAnimation animation = new AlphaAnimation(0.5f, 1.0f);
		animation.setDuration(1000);
		view.startAnimation(animation);
		
		// The same margin is applied on all four
		// sides of each avatar.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(select_iamge_margin, select_iamge_margin, select_iamge_margin, select_iamge_margin);
		select_add.addView(view, params);
	}
	
	/**
	 * Both the search results and the tree are refreshed so a toggle made in one list shows in the
	 * other.
	 */
	private void notifyListData() {
		if (textWatch != null && textWatch.getAdapter() != null) {
			textWatch.getAdapter().notifyDataSetChanged();
		}
		if (organizationAdapter != null) {
			organizationAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void updateMenu() {
		
	}

	/**
	 * Confirm resets operationStatus and returns RESULT_OK; back in select mode returns
	 * RESULT_CANCELED, with updateSelectedDate only after a change; back in browse mode asks the
	 * host, cast to WorkCenterPadActivity, to remove this fragment.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.select_sure:
			
			//撤销下单状态。
			EMobileApplication.mPref.edit().putString("operationStatus", "0").commit();
			activity.setResult(Activity.RESULT_OK);
			activity.finish();
			activity.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);

		break;
		case R.id.top_back: {
			if (activity == null) return;
			if (isSelectMode) {
				//选人后返回
				if (isOperationData) {
					Intent intend = new Intent();
					intend.putExtra("updateSelectedDate", true);
					activity.setResult(Activity.RESULT_CANCELED, intend);
				}
				activity.finish();
			} else {
				((WorkCenterPadActivity)activity).removeCenterFragMent(this);
			}
			break;
		}
		}
	}
	
	@Override
	public void firstNotLoadedDestroy() {
		
	}
	
	/**
	 * keyCode 4 is KeyEvent.KEYCODE_BACK; it always finishes the activity in either mode and
	 * consumes the event, while other keys go to the base class.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		boolean resultBoolean  = true;
		
		if (4 == keyCode && activity != null) {
			//选人后返回
			if (isOperationData) {
				Intent intend = new Intent();
				intend.putExtra("updateSelectedDate", true);
				activity.setResult(Activity.RESULT_CANCELED, intend);
			}
			activity.finish();
		} else {
			resultBoolean  = super.onKeyDown(keyCode, event);
		}
		
		return resultBoolean;
	}
	
	/**
	 * 确定按钮
	 */
	private TextView select_sure;
	
	/**
	 * 搜索框
	 */
	private EditText condition_text;
	
	/**
	 * 右侧排序按钮
	 */
	private TextView order_button;
	
	/**
	 * 已经选择的人员
	 */
	private LinearLayout select_add;
	
	/**
	 * Holds the strip; message 101 scrolls it fully right so the newest avatar is visible.
	 */
	private HorizontalScrollView buttom_scoll;
	
	private View  search_layout;
	
	private SwipeListView listView;

	private SwipeListView search_list_view;
	
    private WorkCenterSearchTextWatcher textWatch;
    
    private boolean isSelectMode;
    
    private boolean isSingleSelecte;
    
    private boolean shouldOrder;
    
    /**
     * Keys are user IDs and values their avatar views, kept in insertion order and in step with
     * the strip's children; adding an existing ID reuses its view.
     */
    private Map<String,View> addViews = new LinkedHashMap<String,View>(1);
    
    private WorkCenterGroupAdapter organizationAdapter;
    
    private int select_iamge_margin;
    
    private View load_view;
    
    private AnimationDrawable loadingAnim;
    
	/**
	 * 100 停止加载动画，101 将已选框滚动到最右
	 */
	private android.os.Handler Handler = new android.os.Handler() {

		@Override
		public void handleMessage(android.os.Message msg) {
			if(msg.what == 100){
				loadingAnim.stop();
				load_view.setVisibility(View.GONE);
			}else if(msg.what == 101){
			buttom_scoll.fullScroll(View.FOCUS_RIGHT);
			}
		};
	};

	@Override
	public View leftMenuId() {
		return null;
	}
	
	/**
	 * Applies the shared swipe settings; the second left offset is screen width minus 120 dp in
	 * pixels, e.g. 720 on a 1080-pixel-wide screen where 120 dp is 360 px.
	 */
	private void initSwipeListView(SwipeListView listView) {
		DisplayMetrics dm = ActivityUtil.getDisplayMetrics(activity);
        
        SettingsManager settings = SettingsManager.getInstance();
        listView.setSwipeMode(settings.getSwipeMode());
        listView.setSwipeActionLeft(settings.getSwipeActionLeft());
        listView.setSwipeActionRight(settings.getSwipeActionRight());
        listView.setOffsetLeft(ActivityUtil.convertDpToPixel(activity, settings.getSwipeOffsetLeft()));
        listView.setOffsetLeft2(dm.widthPixels - ActivityUtil.convertDpToPixel(activity, 120f));
        listView.setOffsetRight(ActivityUtil.convertDpToPixel(activity, settings.getSwipeOffsetRight()));
        listView.setAnimationTime(settings.getSwipeAnimationTime());
        listView.setSwipeOpenOnLongPress(settings.isSwipeOpenOnLongPress());
	}
}
