/*
 * Shows one module's items as a pull-to-refresh list, loads them page by page from the server, and
 * opens a tapped item in an embedded web or chat view. _onCreate reads the module, scope and label
 * from the launching intent and wires the search box, the optional nav grid and the list
 * listeners. It then calls list.onRefresh() to fetch the first page. Each fetch runs on a worker
 * through EMobileTask.doAsync and stores the paging state (currentpage, pagesize, hasnext) in
 * fields that the success and error callbacks read to set the list footer. A click swaps the
 * started activity's window into FrameActivity.rightArea and keeps the clicked item so refresh()
 * can clear its new flag.
 */
package com.calvivik.pad;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvivik.view.WebViewActivity;
import com.calvivik.view.adapter.ListAdapter;
import com.calvivik.pad.adapter.ModuleNavAdapter;
import com.calvivik.pad.adapter.ModuleNavShowAllAdapter;
import com.calvivik.pad.listener.MouduleNavClickListener;
import com.calvivik.view.base.BaseLoginedActivity;
import com.calvivik.view.bean.ListItem;
import com.calvivik.view.bean.NewListItem;
import com.calvivik.view.bean.NewListPage;
import com.calvivik.view.http.EMobileHttpClientData;
import com.calvivik.view.task.EMobileTask;
import com.calvivik.view.util.AppClose;
import com.calvivik.view.util.Constants;
import com.calvivik.view.util.ExceptionWorkAndToast;
import com.calvivik.view.util.VoiceUtil;
import com.markupartist.android.widget.PullToRefreshListView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class MainList extends BaseLoginedActivity {

	LinearLayout search;
	private PullToRefreshListView list;
	private String moduleid;
	private ImageButton searchbtn;
	private EditText keytext;
	private LinearLayout mLoadingLayout;
	/**
	 * Page index last reported by the server; the next load-more request asks for currentpage + 1.
	 */
	private int currentpage;
	/**
	 * Page size last reported by the server, sent back on load-more requests; the first refresh
	 * sends an empty size instead.
	 */
	private int pagesize;
	/**
	 * 0 means the server reported no further page; any other value lets the list offer load-more.
	 * It stays at its default 0 until a response arrives.
	 */
	private int hasnext;
	private String itemCount;
	private VoiceUtil vu;
	public static ModuleNavAdapter mna;
	public static ModuleNavShowAllAdapter mnasaa;
	private GridView navmenu;
	/**
	 * Cached by onScroll so onScrollStateChanged can work out which rows were visible when
	 * scrolling stopped.
	 */
	private int firstVisibleItem;
	private int visibleItemCount;
	/**
	 * Row opened by the last click, used by refresh() to mark it as read.
	 */
	private ListItem activeItem;
	/**
	 * Self reference that the anonymous listeners and callbacks pass to EMobileTask and the toast
	 * helper as the activity.
	 */
	public  MainList mainList;

	/** Called when the activity is first created. */
	public boolean _onCreate(Bundle savedInstanceState) {
		// Registration and the layout are set before super._onCreate; if the base returns false,
		// the rest of the wiring is skipped and false is returned.
		AppClose.getInstance().Add(this);
		setContentView(R.layout.main_content);
		mainList = this;
		
		if (super._onCreate(savedInstanceState)) {
			Intent intent = getIntent();
			View content_main = findViewById(R.id.content_main);
			// Drawable alpha runs from 0 to 255, so 180 leaves the background about 70% opaque.
			content_main.getBackground().setAlpha(180);
			searchbtn = (ImageButton) findViewById(R.id.searchbtn);
			keytext = (EditText) findViewById(R.id.search_input);
			keytext.setHint(getResources().getString(R.string.input_title_key_word));
			moduleid = intent.getStringExtra("moduleid");
			final String scopeid = intent.getStringExtra("scopeid");
			final String lable = intent.getStringExtra("lable");
			TextView title = (TextView)findViewById(R.id.text_detail_top_middle);
			title.setText(lable);
			mLoadingLayout = (LinearLayout) findViewById(R.id.fullscreen_loading_style);
			search = (LinearLayout) findViewById(R.id.search);
			ImageButton voicebtn = (ImageButton) findViewById(R.id.voicebtn);
			vu = new VoiceUtil(this, voicebtn, keytext,getResources().getString(R.string.speak_title_key_word));
			navmenu = (GridView)findViewById(R.id.navmenu);
			// The intent must carry "moduleid", or this equals call throws; module "12" gets no
			// nav grid and its static adapters keep whatever values they already had.
			if(this.moduleid.equals("12")){
				navmenu.setVisibility(GridView.GONE);
			}else{
				navmenu.setVisibility(GridView.VISIBLE);
				mna = new ModuleNavAdapter("list");
				mnasaa = new ModuleNavShowAllAdapter("list");
				navmenu.setAdapter(mna);
				navmenu.setOnItemClickListener(new MouduleNavClickListener(mna, mnasaa));
			}
			list = (PullToRefreshListView) findViewById(R.id.wflist);
			// Kept hidden behind the loading layout until the first refresh callback makes it
			// visible.
			list.setVisibility(View.GONE);
			list.setOnItemClickListener(new ContactItemClickListener());
			listAdapter = new ListAdapter(this, listItems, list,R.drawable.nopic, 0, false);
			list.setAdapter(listAdapter);
			if("1".equals(Constants.config.preload)){
				list.setOnScrollListener(new AbsListView.OnScrollListener() {
					
					@Override
					public void onScrollStateChanged(AbsListView view, int scrollState) {
						List<String> urlList = new ArrayList<String>();
						
						if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE ){
							// Adapter positions are one ahead of listItems indexes, as the click
							// handler's position - 1 also shows. Example: firstVisibleItem 3 and
							// visibleItemCount 6 give indexes 2 to 6, five URLs, preloaded from
							// index 2.
							if(firstVisibleItem>0){
								for (int i = firstVisibleItem - 1; i < firstVisibleItem+ visibleItemCount - 2; i++) {
									urlList.add(getUrl(i));
								}
								preLoadUrl(urlList, firstVisibleItem - 1);
								return;
							}
						}
					}
					
					@Override
					public void onScroll(AbsListView view, int firstVisibleItem,	int visibleItemCount, int totalItemCount) {
						// Only records the values; the preload waits for the idle scroll state.
						MainList.this.firstVisibleItem = firstVisibleItem;
						MainList.this.visibleItemCount = visibleItemCount;
					}
				});
			}
			list.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

				public void onRefresh() {

					EMobileTask.doAsync(mainList, null, null, new Callable<ArrayList<ListItem>>() {
						public ArrayList<ListItem> call() throws Exception {
							String key = keytext.getText().toString();
							ArrayList<ListItem> items_tmp = new ArrayList<ListItem>();
							// Always asks for page "1" with an empty page size and the current
							// search text, so a refresh restarts paging.
							NewListPage nlp = EMobileHttpClientData.getList(moduleid, scopeid, "1", "",key);
							// These fields are written on the worker and read later by the
							// callbacks. If parseInt throws on a non-numeric value, the fields
							// assigned before it keep their new values and no items are returned.
							currentpage = Integer.parseInt(nlp.pageindex);
							pagesize = Integer.parseInt(nlp.pagesize);
							hasnext = Integer.parseInt(nlp.ishavenext);
							itemCount = nlp.count;
							Log.i("MainWorkflow", itemCount + ",hasnext : "
									+ hasnext);
							for (NewListItem nli : nlp.lists) {
								ListItem item = new ListItem();
								item.setIconStr(nli.image);
								item.setName(nli.subject);
								item.setDesc1(nli.description);
								item.setItemid(nli.id);
								item.setIsnew(nli.isnew);
								item.setModuleid(moduleid);
								item.setScopeid(scopeid);
								items_tmp.add(item);
							}
							return items_tmp;
						}
					}, new com.calvivik.view.task.Callback<ArrayList<ListItem>>() {
						public void onCallback(ArrayList<ListItem> items_tmp) {
							mLoadingLayout.setVisibility(View.GONE);
							list.setVisibility(View.VISIBLE);
							// Replaces the whole list, so a refresh never keeps rows from earlier
							// pages or an earlier search.
							listItems.clear();
							listItems.addAll(items_tmp);
							if (hasnext == 0) {
								list.hasNext(false);
							} else {
								list.hasNext(true);
							}
							list.onRefreshComplete();
							// Preloads from the top, since the list was just replaced.
							preLoad(0);
						}
					}, new com.calvivik.view.task.Callback<Exception>() {
						public void onCallback(Exception pCallbackValue) {
							mLoadingLayout.setVisibility(View.GONE);
							list.setVisibility(View.VISIBLE);
							// hasnext still holds the last successful value, or 0 if nothing has
							// loaded yet, so the footer shows no more pages after a first failure.
							if (hasnext == 0) {
								list.hasNext(false);
							} else {
								list.hasNext(true);
							}
							ExceptionWorkAndToast.ExceptionToast(mainList,pCallbackValue);
							list.onRefreshComplete();
						}
					});
				}

				public void onLoadPageItemList() {
					EMobileTask.doAsync(mainList, null, null, new Callable<ArrayList<ListItem>>() {
						public ArrayList<ListItem> call() throws Exception {
							String key = keytext.getText().toString();
							ArrayList<ListItem> items_tmp = new ArrayList<ListItem>();
							NewListPage nlp = EMobileHttpClientData.getList(
									moduleid, scopeid, currentpage + 1 + "",pagesize + "", key);
							currentpage = Integer.parseInt(nlp.pageindex);
							pagesize = Integer.parseInt(nlp.pagesize);
							hasnext = Integer.parseInt(nlp.ishavenext);
							itemCount = nlp.count;
							for (NewListItem nli : nlp.lists) {
								ListItem item = new ListItem();
								item.setIconStr(nli.image);
								item.setName(nli.subject);
								item.setDesc1(nli.description);
								item.setItemid(nli.id);
								item.setIsnew(nli.isnew);
								item.setModuleid(moduleid);
								item.setScopeid(scopeid);
								items_tmp.add(item);
							}
							return items_tmp;
						}
					}, new com.calvivik.view.task.Callback<ArrayList<ListItem>>() {
						public void onCallback(ArrayList<ListItem> items_tmp) {
							int firstIndex = 0;
							if(!MainList.this.listItems.isEmpty()){
								// Index of the last row before the append. With 20 rows loaded,
								// preloading starts at index 19.
								firstIndex = MainList.this.listItems.size() - 1;
							}
							// Covers a load-more that returns the first page while the loading
							// layout is still showing.
							if (currentpage == 1) {
								mLoadingLayout.setVisibility(View.GONE);
								list.setVisibility(View.VISIBLE);
							}
							if (hasnext == 0) {
								list.hasNext(false);
							} else {
								list.hasNext(true);
							}
							listItems.addAll(items_tmp);
							list.onMoreComplete();
							preLoad(firstIndex);
						}
					}, new com.calvivik.view.task.Callback<Exception>() {
						public void onCallback(Exception pCallbackValue) {
							pCallbackValue.printStackTrace();
							mLoadingLayout.setVisibility(View.GONE);
							list.setVisibility(View.VISIBLE);
							if (hasnext == 0) {
								list.hasNext(false);
							} else {
								list.hasNext(true);
							}
							ExceptionWorkAndToast.ExceptionToast(mainList,pCallbackValue);
							list.onMoreComplete();
						}
					});

				}
			});
			// Starts the first fetch; the list stays hidden until its callback runs.
			list.onRefresh();
			searchbtn.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					doSearch();
				}
			});
			return true;
		} else
			return false;
	}
    
	/**
	 * Builds the detail page URL for the listItems entry at index, with the same query as the
	 * click handler. For module "12" it returns null.
	 */
	protected String getUrl(int index) {
		String module = listItems.get(index).getModuleid();
		String url = null;
		if (!"12".equals(module)) {
			url = Constants.serverAdd
					+ "?sessionkey="
					+ Constants.sessionKey
					+ "&method=getpage"
					+"&detailid="
					+ listItems.get(index).getItemid()	
					+"&module="
					+ module
					+ "&scope="
					+ listItems.get(index).getScopeid();
		}
		return url;
	}

	/**
	 * Calls the base onResume directly, then clears the new flag of the last opened item and
	 * redraws the list so its marker disappears.
	 */
	public void refresh() {
		super.onResume();
		if (activeItem != null && listAdapter != null) {
			activeItem.setIsnew("0");
			listAdapter.notifyDataSetChanged();
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Lets VoiceUtil take its speech result first; it fills keytext when the result is its
		// own.
		vu.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Shows the loading layout and triggers the same refresh as a pull, which reads keytext. So a
	 * search is a refresh filtered by the typed key, and it restarts at page 1.
	 */
	public void doSearch() {
		mLoadingLayout.setVisibility(LinearLayout.VISIBLE);
		list.setVisibility(View.GONE);
		list.onRefresh();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(keytext.getWindowToken(), 0); // 强制隐藏键盘
	}

	/**
	 * Entry point for callers outside the activity that receive a result meant for the voice
	 * search.
	 */
	public void showResult(int requestCode, int resultCode, Intent data) {
		vu.onActivityResult(requestCode, resultCode, data);
	}

	public class ContactItemClickListener implements AdapterView.OnItemClickListener  {
		public void onItemClick(final AdapterView<?> parent,
				final android.view.View view, int position, long rowId) {
			// Once an item is opened the nav grid stays hidden.
			navmenu.setVisibility(GridView.GONE);
			// Row identifiers come from the row's text views, not from listItems, so they reflect
			// what the adapter bound to that row.
			String id = ((TextView) view.findViewById(R.id.page_list_item_id))
					.getText().toString();
			String scopeid = ((TextView) view
					.findViewById(R.id.page_list_item_scope)).getText()
					.toString();
			String moduleid = ((TextView) view
					.findViewById(R.id.page_list_item_module)).getText()
					.toString();
			String titlestr = ((TextView) view
					.findViewById(R.id.page_list_item_title)).getText()
					.toString();
			String url = Constants.serverAdd + "?sessionkey="
					+ Constants.sessionKey + "&method=getpage" + "&detailid="
					+ id + "&module=" + moduleid + "&scope=" + scopeid;
			Intent intent = new Intent();
			intent.putExtra("url", url);
			intent.putExtra("title", titlestr);
			intent.putExtra("moduleid", moduleid);
			intent.putExtra("scopeid", scopeid);
			intent.putExtra("detailid", id);
			// Servers whose version starts with "3." or "2." get an address-book URL built from
			// eleven extra row fields; "4." gets a user lookup URL. These URLs only reach the
			// started activity when the module is "12", because the other branch rebuilds the
			// getpage URL.
			if(Constants.serverVersion.indexOf("3.")==0||Constants.serverVersion.indexOf("2.")==0){
				String para1 = ((TextView) view
						.findViewById(R.id.para1)).getText().toString();
				String para2 = ((TextView) view
						.findViewById(R.id.para2)).getText().toString();
				String para3 = ((TextView) view
						.findViewById(R.id.para3)).getText().toString();
				String para4 = ((TextView) view
						.findViewById(R.id.para4)).getText().toString();
				String para5 = ((TextView) view
						.findViewById(R.id.para5)).getText().toString();
				String para6 = ((TextView) view
						.findViewById(R.id.para6)).getText().toString();
				String para7 = ((TextView) view
						.findViewById(R.id.para7)).getText().toString();
				String para8 = ((TextView) view
						.findViewById(R.id.para8)).getText().toString();
				String para9 = ((TextView) view
						.findViewById(R.id.para9)).getText().toString();
				String para10 = ((TextView) view
						.findViewById(R.id.para10)).getText().toString();
				String para11 = ((TextView) view
						.findViewById(R.id.para11)).getText().toString();
					// Expects serverAdd to contain "client.do"; otherwise indexOf returns -1 and
					// substring throws.
					url = Constants.serverAdd
						.substring(0, Constants.serverAdd
								.indexOf("client.do"));
					url = url + "address/view.jsp?sessionkey="
						+ Constants.sessionKey + "&id=" + id + "&module="
						+ moduleid + "&scope=" + scopeid;
					url = url + "&mobile=" + URLEncoder.encode(para1);
					url = url + "&telephone=" + URLEncoder.encode(para2);
					url = url + "&email=" + URLEncoder.encode(para3);
					url = url + "&lastname=" + URLEncoder.encode(para4);
					url = url + "&dept=" + URLEncoder.encode(para5);
					url = url + "&subcom=" + URLEncoder.encode(para6);
					url = url + "&jobtitle=" + URLEncoder.encode(para7);
					url = url + "&msgerurl=" + URLEncoder.encode(para8);
					url = url + "&manager=" + URLEncoder.encode(para9);
					url = url + "&status=" + URLEncoder.encode(para10);
					url = url + "&location=" + URLEncoder.encode(para11);
					intent.putExtra("url", url);
			}else if(Constants.serverVersion.indexOf("4.")==0){
					url = Constants.serverAdd + "?method=getuser"
						+ "&userid=" + id;
					Log.i("webviewactivity",url);
					intent.putExtra("url", url);
					// position - 1 skips the list's leading row so the index matches listItems.
					intent.putExtra("icon", listItems.get(position-1).getIconStr());
			}
			if(moduleid!=null&&moduleid.equals("12")){
				intent.putExtra("image", ((ListItem) listAdapter.getItem(position-1)).getIconStr());
				intent.setClass(mainList, WeChatActivity.class);
				// The URL serves as the embedded activity's id, so opening the same URL again
				// reuses that id in the local activity manager.
				View weixinView = getLocalActivityManager().startActivity(url,intent).getDecorView();
				// The right pane holds one view at a time: the previous detail view is removed
				// before the new one is added.
				FrameActivity.rightArea.removeAllViews();
				FrameActivity.rightArea.addView(weixinView, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			}else{
				url = Constants.serverAdd + "?sessionkey="
					+ Constants.sessionKey + "&method=getpage" + "&detailid="
					+ id + "&module=" + moduleid + "&scope=" + scopeid;
					intent.putExtra("url", url);
				// CLEAR_TOP is set only for the web view branch, not for the chat branch.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.setClass(mainList, WebViewActivity.class);
				View Webview = getLocalActivityManager().startActivity(url,intent).getDecorView();
				FrameActivity.rightArea.removeAllViews();
				FrameActivity.rightArea.addView(Webview, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			}
			// Recorded after the view is shown so refresh() can later mark this row as read.
			activeItem = listItems.get(position - 1);
		}
	}
}
