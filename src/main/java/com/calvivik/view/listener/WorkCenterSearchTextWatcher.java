/*
 * Filters a contact list as the user types into a search box. For non-blank text, onTextChanged
 * filters allDatas with ActivityUtil.filterByKeyContact. When the key is single-byte, it moves
 * PYName prefix matches to the front, marks entries selected from addViews in select mode, and
 * installs a new WorkCenterHRListAdapter. For blank text it restores either the recent-contacts
 * list (indexTag 0) or listDatas. The swipe listener always gets the same list as the adapter, and
 * the optional hide/show views swap visibility between search and normal mode. Any exception is
 * printed and leaves the previous adapter on the list.
 */
package com.calvivik.view.listener;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.calvivik.view.adapter.WorkCenterHRListAdapter;
import com.calvivik.view.base.BaseFragment;
import com.calvivik.view.sqlite.SQLTransaction;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.widget.SwipeListView;

import java.util.ArrayList;
import java.util.Map;

public class WorkCenterSearchTextWatcher implements TextWatcher {

	private Activity activity;
	private BaseFragment baseFragment;
	private SwipeListView listView;
	private WorkCenetrAddressListViewListener swipeListener;
	private ArrayList<Map<String, String>> listDatas;
	private ArrayList<Map<String, String>> allDatas;
	private View letterSideBar;
	/**
	 * Read once, at construction, from the sidebar's visibility and reapplied to the adapter when
	 * the search text is cleared.
	 */
	private boolean isLetterSideBarInitVisible = false; //非搜索 默认加载侧边栏是否可显示
	/**
	 * 0 makes blank text show the recent-contacts list; any other value shows listDatas.
	 */
	private int indexTag;
	private boolean isSingleSelecte;
	private boolean isSelectMode;
	private Map<String, View> addViews;
	private WorkCenterHRListAdapter adapter;
	private View hideViewWhenSearching;
	private View showViewWhenSearching;
	public WorkCenterSearchTextWatcher(Activity activity,BaseFragment baseFragment,SwipeListView listView, ArrayList<Map<String, String>> listDatas,
			ArrayList<Map<String, String>> allDatas,View letterSideBar,
			WorkCenetrAddressListViewListener swipeListener, int indexTag,
			boolean isSelectMode, boolean isSingleSelecte) {
		this.activity = activity;
		this.baseFragment =baseFragment;
		this.listView = listView;
		this.listDatas = listDatas;
		this.allDatas = allDatas;
		this.letterSideBar = letterSideBar;
		this.swipeListener = swipeListener;
		this.isSelectMode = isSelectMode;
		this.isSingleSelecte = isSingleSelecte;
		if(letterSideBar!=null&&letterSideBar.getVisibility() == View.VISIBLE){
			isLetterSideBarInitVisible = true;
		}
		this.indexTag = indexTag;
	}

	public WorkCenterSearchTextWatcher(Activity activity,BaseFragment baseFragment, SwipeListView listView,
			ArrayList<Map<String, String>> listDatas, ArrayList<Map<String, String>> allDatas, View letterSideBar,
			WorkCenetrAddressListViewListener swipeListener,
			boolean isSelectMode, boolean isSingleSelecte) {
		this.activity = activity;
		this.baseFragment = baseFragment;
		this.listView = listView;
		this.listDatas = listDatas;
		this.allDatas = allDatas;
		this.letterSideBar = letterSideBar;
		this.swipeListener = swipeListener;
		this.isSelectMode = isSelectMode;
		this.isSingleSelecte = isSingleSelecte;
		if(letterSideBar!=null&&letterSideBar.getVisibility() == View.VISIBLE){
			isLetterSideBarInitVisible = true;
		}
		// -12 is not 0, so this constructor always restores listDatas on blank text.
		this.indexTag = -12;
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		try {
			// Text of only whitespace counts as blank and restores the normal list.
			if (s != null && s.toString().trim().length() > 0) {
				if(hideViewWhenSearching != null){
					hideViewWhenSearching.setVisibility(View.GONE);
				}
				if(showViewWhenSearching != null){
					showViewWhenSearching.setVisibility(View.VISIBLE);
				}
				
				ArrayList<Map<String, String>> StoreResult = new ArrayList<Map<String, String>>();
				ArrayList<Map<String, String>> result = new ArrayList<Map<String, String>>();

				// Search always filters allDatas, not listDatas.
				result = ActivityUtil.filterByKeyContact(s.toString(), allDatas);
				String key = s.toString();
				StoreResult = new ArrayList<Map<String, String>>();
				//处理以后首字母跟在最前面。。。
				if(key.getBytes().length==key.length()){
					char keyChar [] = key.toCharArray();
					for(Map<String, String> people:result){
						String P_Y_NAME = people.get("PYName");
						char PYNChar [] = P_Y_NAME.toCharArray();
						// Keys longer than one character are moved forward only when PYName starts
						// with the whole key.
						if(keyChar.length>1){
							if(P_Y_NAME.indexOf(key)==0){
								// Inserting at index 0 reverses the order of the matches: if A
								// then B match, the list starts B, A.
								StoreResult.add(0,people);
							}else{
								StoreResult.add(people);
							}
						}else{
							// In the single-character case, people with an empty PYName are added
							// at the end. A missing PYName throws, and the catch then skips setAdapter.
							if(PYNChar.length>0){//比较全拼首字母
								// This compares only the first character and is case-sensitive, so
								// "L" does not match a PYName starting with "l".
								if(keyChar[0]==PYNChar[0]){
									StoreResult.add(0,people);
								}else{
									StoreResult.add(people);
								}
							}else{
								StoreResult.add(people);
							}
						}
						// Flags are written into each result map; with addViews null, every entry
						// gets "" (not selected).
						if (isSelectMode) {
							if (addViews != null
									&& addViews.containsKey(people
											.get("ID"))) {
								people.put("selected", "1");
							} else {
								people.put("selected", "");
							}
						}
					}
				}else{
					// Non-ASCII keys keep the filter order and skip the selected marking.
					StoreResult = result;
				}

				swipeListener.setListData(StoreResult);
				adapter = new WorkCenterHRListAdapter(activity, baseFragment, StoreResult,
						StoreResult, key,isSelectMode, isSingleSelecte);
				// The hint stays off while search results are shown.
				adapter.setShouldShowChartHint(false);
			} else {
				if (indexTag == 0) {
					// The recent list is read again on every clear and is not re-marked for
					// selection.
					ArrayList<Map<String, String>> recentlistDatas = SQLTransaction
							.getInstance().getRecentListData();
					adapter = new WorkCenterHRListAdapter(activity, baseFragment, recentlistDatas,
									recentlistDatas,isSelectMode,isSingleSelecte);
					swipeListener.setListData(recentlistDatas);

				} else {
					// Before listDatas is shown again, its selected flags are synced with addViews
					// by "ID"; this is skipped when addViews is unset.
					if (isSelectMode) {
						if (addViews != null) {
							for (Map<String, String> people : listDatas) {
								if (addViews != null
										&& addViews.containsKey(people
												.get("ID"))) {
									people.put("selected","1");
								} else {
									people.put("selected","");
								}
							}
						}
					}
					adapter = new WorkCenterHRListAdapter(activity, baseFragment, listDatas, listDatas,isSelectMode,isSingleSelecte);
					swipeListener.setListData(listDatas);

				}
				
				// Restores the hint to the sidebar visibility recorded at construction.
				adapter.setShouldShowChartHint(isLetterSideBarInitVisible); //退出搜索，状态还原

				if(hideViewWhenSearching != null){
					hideViewWhenSearching.setVisibility(View.VISIBLE);
				}
				if(showViewWhenSearching != null){
					showViewWhenSearching.setVisibility(View.GONE);
				}
					
			}
			// A new adapter is installed on every text change.
			listView.setAdapter(adapter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}
	
	@Override
	public void afterTextChanged(Editable s) {
	}
	
	public void setHideViewWhenSearching(View hideViewWhenSearching) {
		this.hideViewWhenSearching = hideViewWhenSearching;
	}
	public void setShowViewWhenSearching(View showViewWhenSearching) {
		this.showViewWhenSearching = showViewWhenSearching;
	}
	public WorkCenterHRListAdapter getAdapter(){
		return adapter;
	}
	/**
	 * Keys are matched against each entry's "ID" to set the "selected" flag on the next text
	 * change.
	 */
	public void setAddViews(Map<String, View> addViews) {
		this.addViews = addViews;
	}
	
	
	private void updateBySelect() {
	}
}
