/*
 * Shows a module's workflow items in a pull-to-refresh list, with paging, keyword search and a
 * form for creating a new workflow. A refresh always fetches page 1 in the background and replaces
 * listItems; a load-more asks for the page after currentpage and appends. The background work and
 * the UI callbacks share the currentpage, pagesize and hasnext fields. Tapping an item opens its
 * page either as a separate activity or inside FrameActivity.rightArea, depending on the Android
 * SDK level. Broadcasts and refresh() then either mark that item read, re-check it, or reload the
 * whole list.
 */
package com.calvivik.pad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvivik.view.WebViewActivity;
import com.calvivik.view.MainFlowActivity;
import com.calvivik.view.adapter.ListAdapter;
import com.calvivik.pad.adapter.ModuleNavAdapter;
import com.calvivik.pad.adapter.ModuleNavShowAllAdapter;
import com.calvivik.pad.listener.MouduleNavClickListener;
import com.calvivik.view.base.BaseLoginedActivity;
import com.calvivik.view.bean.ListItem;
import com.calvivik.view.bean.WorkflowItem;
import com.calvivik.view.bean.WorkflowsPage;
import com.calvivik.view.common.MobileVersion;
import com.calvivik.view.http.EMobileHttpClientData;
import com.calvivik.view.task.EMobileTask;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.AppClose;
import com.calvivik.view.util.Constants;
import com.calvivik.view.util.ExceptionWorkAndToast;
import com.calvivik.view.util.VoiceUtil;
import com.markupartist.android.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * All setup happens in _onCreate rather than onCreate, and it reports through its boolean whether
 * the base class accepted the logged-in start.
 */
public class MainWorkflow extends BaseLoginedActivity {
	/**
	 * The item last opened from the list; refresh() re-fetches it to update its unread flag or
	 * drop it from the list.
	 */
	private ListItem activeItem;
	public static int MAIN_WORK_FLOW_WHAT = 115;
	public MainWorkflow mainWorkflow;
	@Override
	public boolean _onCreate(Bundle savedInstanceState) {
		AppClose.getInstance().Add(this);
		setContentView(R.layout.main_content);
		mainWorkflow = this;
		// The layout is set before the base check, but the receiver, listeners and first load are
		// set up only when super._onCreate returns true.
		if (super._onCreate(savedInstanceState)) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(ActivityUtil.UPDATE_LISTVIEW_FROM_WEBBIEW);
			filter.addAction("com.calvivik.pad.refreshLeftListReceiver");
			// Both actions go to refreshListReceiver, which onDestroy unregisters.
			registerReceiver(this.refreshListReceiver, filter);
			Intent intent = getIntent();
			
			//搜索
			searchbtn = (ImageButton) findViewById(R.id.searchbtn);
			final View content_main = findViewById(R.id.content_main);
			// Drawable alpha runs from 0 to 255, so 180 leaves the content background partly
			// transparent.
			content_main.getBackground().setAlpha(180);
			keytext = (EditText) findViewById(R.id.search_input);
			keytext.setHint(R.string.input_title_key_word);
			
			final String moduleid = intent.getStringExtra("moduleid");
			final String scopeid = intent.getStringExtra("scopeid");
			String lable = intent.getStringExtra("lable");
			//标签
			TextView title = (TextView) findViewById(R.id.text_detail_top_middle);  
			title.setText(lable);
			mLoadingLayout = (LinearLayout)findViewById(R.id.fullscreen_loading_style);
			mCreateWorkflow = (Button) findViewById(R.id.create_workflow);
			// The create button appears only when Constants.createworkflow is 1 and the server
			// version compares below 4.0, for example 3.9.
			if(Constants.createworkflow == 1 && new MobileVersion(Constants.serverVersion).compareTo("4.0") < 0){
				mCreateWorkflow.setVisibility(View.VISIBLE);
				mCreateWorkflow.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent wfIntent = new Intent();
						wfIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						wfIntent.setClass(mainWorkflow, WebViewActivity.class);
						// detailid is left empty in this URL because the page is for a new
						// workflow rather than an existing one.
						String url = Constants.serverAdd+
								"?sessionkey="+Constants.sessionKey+"&method=getpage&module="+moduleid+"&scope="+scopeid+
								"&detailid=";
						wfIntent.putExtra("url", url);
						wfIntent.putExtra("moduleid",moduleid);
						wfIntent.putExtra("scopeid",scopeid);
						wfIntent.putExtra("title",mR.getString(R.string.create_workflow_title));
						// This setClass replaces the one a few lines up, so
						// FrameActivity.frameActivity is the package context used for the intent.
						wfIntent.setClass(FrameActivity.frameActivity, WebViewActivity.class);
						if("1".equals(Constants.config.workflowview)){
							wfIntent.putExtra("isNewWorkFlow", true);
						}
						
						// On SDK 17 and above the page starts as its own activity flagged with
						// isDisplayRight. Below that, it is embedded in the frame's right pane.
						if(getAndroidSDKVersion() >= 17){
							wfIntent.putExtra("isDisplayRight", true);  
							startActivity(wfIntent);
						}
						else{
							// The URL serves as the local activity id, and the right pane's old
							// views are removed before the new decor view is added at full size.
							View Webview = FrameActivity.frameActivity.getLocalActivityManager().startActivity(url,wfIntent).getDecorView();
							FrameActivity.rightArea.removeAllViews();
							FrameActivity.rightArea.addView(Webview,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
						}
					}
				});
			}
			ImageButton voicebtn = (ImageButton)findViewById(R.id.voicebtn);
			vu = new VoiceUtil(this, voicebtn, keytext, "请说出流程标题关键字");
			
			//模块列表
			navmenu = (GridView) findViewById(R.id.navmenu);
			// The "workflow" adapters are held in the static fields mna and mnasaa, and the nav
			// click listener is given both.
			mna = new ModuleNavAdapter("workflow");
			mnasaa = new ModuleNavShowAllAdapter("workflow");
			navmenu.setAdapter(mna);
			navmenu.setOnItemClickListener(new MouduleNavClickListener(mna,mnasaa));
			
			//下拉列表
			list = (PullToRefreshListView) findViewById(R.id.wflist);
			// The list stays hidden until the first refresh or load-more callback shows it.
			list.setVisibility(View.GONE);
			list.setOnItemClickListener(new WorkflowItemClickListener());
			listAdapter = new ListAdapter(this, listItems, list, R.drawable.nopic, 0, false);
			list.setAdapter(listAdapter);
			//实现预加载
			if("1".equals(Constants.config.preload)){
				list.setOnScrollListener(new AbsListView.OnScrollListener(){
					@Override
					public void onScrollStateChanged(AbsListView view, int scrollState) {
						// Preloading runs only once scrolling stops and the first visible row is
						// past position 0.
						if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && firstVisibleItem > 0){
							List<String> urlList = new ArrayList<String>();
							// Because list positions run one ahead of listItems, index starts at
							// firstVisibleItem - 1. With firstVisibleItem 3 and visibleItemCount
							// 5, indices 2 to 5 give four URLs, and preLoadUrl gets start index 2.
							for(int index = firstVisibleItem - 1; index < firstVisibleItem + visibleItemCount - 2; index++){
								urlList.add(getUrl(index));
							}
							preLoadUrl(urlList, firstVisibleItem - 1);
						}
					}
					@Override
					public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
						// onScroll only stores the latest positions; onScrollStateChanged reads
						// them when scrolling stops.
						MainWorkflow.this.firstVisibleItem = firstVisibleItem;
						MainWorkflow.this.visibleItemCount = visibleItemCount;
					}
				});
			}
			//刷新
			listRefreshListener = new PullToRefreshListView.OnRefreshListener() {
				@Override
				public void onRefresh() {
					EMobileTask.doAsync(
							mainWorkflow, 
							null, 
							null,
							new Callable<ArrayList<ListItem>>() {
								@Override
								public ArrayList<ListItem> call() throws Exception {
									String key = keytext.getText().toString();
									ArrayList<ListItem> items_tmp = new ArrayList<ListItem>();
									// Page "1" is requested with an empty page size, and the
									// current text in the search box becomes the title keyword.
									// The server's reply then sets currentpage, pagesize and
									// hasnext.
									WorkflowsPage mwf = EMobileHttpClientData.getModuleWorkflows("getwfpages",moduleid,scopeid,"1","",key,"");
									// A non-numeric page field makes Integer.parseInt throw, which
									// ends call() before it returns any items.
									currentpage = Integer.parseInt(mwf.pageindex);
									pagesize = Integer.parseInt(mwf.pagesize);
									hasnext = Integer.parseInt(mwf.ishavenext);
									for(WorkflowItem wfi : mwf.WorkflowItems){
										ListItem item_1 = new ListItem();
										item_1.setIconStr(wfi.creatorpic);
										item_1.setName(wfi.wftitle);
										// desc is set only when the workflow type is non-empty, as
										// "[type] current state: status".
										if(!wfi.wftype.equals("")){
											//[工作流名称] 当前状态：xxx
											item_1.setDesc("[" + wfi.wftype
													+ "] " + getResources().getString(R.string.current_state) + "："
													+ wfi.status);
										}
										// With a creation time, desc1 lists the creator, receive
										// time and creation time; without one, it holds only the
										// creator.
										if (!wfi.createtime.equals("")) {
											//申请人 接收时间 申请时间
											item_1.setDesc1(getResources().getString(R.string.creater)
													+ "：" + wfi.creator+ " "
													+ getResources().getString(R.string.receipt_time) + ":" + wfi.recivetime + " "
													+ getResources().getString(R.string.creation_time) + ":" + wfi.createtime);
										} else {
											item_1.setDesc1(wfi.creator);
										}
										item_1.setItemid(wfi.wfid);
										item_1.setIsnew(wfi.isnew);//是否是未阅流程
										item_1.setModuleid(moduleid);
										item_1.setScopeid(scopeid);
										items_tmp.add(item_1);
									}
									return items_tmp;
								}
							},
							new com.calvivik.view.task.Callback<ArrayList<ListItem>>() {
								@Override
								public void onCallback(ArrayList<ListItem> items_tmp) {
									mLoadingLayout.setVisibility(View.GONE);
									list.setVisibility(View.VISIBLE);
									// The list is cleared and refilled in place, which keeps the
									// ListAdapter built over listItems pointing at the same list
									// object.
									listItems.clear();
									listItems.addAll(items_tmp);
									// A hasnext of 0 tells the list there is no further page; any
									// other value allows load-more.
									if (hasnext == 0) {
										list.hasNext(false);
									} else {
										list.hasNext(true);
									}
									FrameActivity.pw = null;
									//更新主导航文字菜单
									MainActivity.navAdapter.notifyDataSetChanged();
									list.onRefreshComplete();
									// After a full reload, preloading starts from item 0.
									preLoad(0);
								}
							},
							new com.calvivik.view.task.Callback<Exception>(){
								@Override
								public void onCallback(Exception pCallbackValue) {
									// On failure the old items stay, the loading view is hidden,
									// and the refresh indicator is closed.
									mLoadingLayout.setVisibility(View.GONE);
									list.setVisibility(View.VISIBLE);
									if (hasnext == 0) {
										list.hasNext(false);
									} else {
										list.hasNext(true);
									}
									ExceptionWorkAndToast.ExceptionToast(mainWorkflow, pCallbackValue);
									list.onRefreshComplete();
								}
							});
				}
				@Override
				public void onLoadPageItemList() {
					EMobileTask.doAsync(
							mainWorkflow, 
							null, 
							null,
							new Callable<ArrayList<ListItem>>() {
								@Override
								public ArrayList<ListItem> call() throws Exception {
									String key = keytext.getText().toString();
									ArrayList<ListItem> items_tmp = new ArrayList<ListItem>();
									// Asks for currentpage + 1 with the page size the server
									// returned, so page 2 follows a refresh that reported page 1.
									WorkflowsPage mwf = EMobileHttpClientData.getModuleWorkflows("getwfpages",moduleid,scopeid,(currentpage + 1)+"",pagesize+"",key,"");
									currentpage = Integer.parseInt(mwf.pageindex);
									pagesize = Integer.parseInt(mwf.pagesize);
									hasnext = Integer.parseInt(mwf.ishavenext);
									for(WorkflowItem wfi : mwf.WorkflowItems){
										ListItem item_1 = new ListItem();
										item_1.setIconStr(wfi.creatorpic);
										item_1.setName(wfi.wftitle);
										if(!wfi.wftype.equals("")){
											//[工作流名称] 当前状态：xxx
											item_1.setDesc("[" + wfi.wftype
													+ "] " + getResources().getString(R.string.current_state) + "："
													+ wfi.status);
										}
										if (!wfi.createtime.equals("")) {
											//申请人 接收时间 申请时间
											item_1.setDesc1(getResources().getString(R.string.creater)
													+ "：" + wfi.creator+ " "
													+ getResources().getString(R.string.receipt_time) + ":" + wfi.recivetime + " "
													+ getResources().getString(R.string.creation_time) + ":" + wfi.createtime);
										} else {
											item_1.setDesc1(wfi.creator);
										}
										item_1.setItemid(wfi.wfid);
										item_1.setIsnew(wfi.isnew);//是否是未阅流程
										item_1.setModuleid(moduleid);
										item_1.setScopeid(scopeid);
										items_tmp.add(item_1);
									}
									return items_tmp;
								}
							},
							new com.calvivik.view.task.Callback<ArrayList<ListItem>>() {
								@Override
								public void onCallback(ArrayList<ListItem> items_tmp) {
									// firstIndex is the last item before the append; with 20 items
									// loaded it is 19, and preloading resumes from there.
									int firstIndex = 0;
									if(!listItems.isEmpty()){
										firstIndex = listItems.size() - 1;
									}
									// When load-more itself delivers page 1, the list is shown
									// here, because no refresh callback has done so.
									if(currentpage == 1){
										mLoadingLayout.setVisibility(View.GONE);
										list.setVisibility(View.VISIBLE);
										FrameActivity.pw = null;
										//更新主导航文字菜单
										MainActivity.navAdapter.notifyDataSetChanged();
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
							},
							 new com.calvivik.view.task.Callback<Exception>(){
								@Override
								public void onCallback(Exception pCallbackValue) {
									mLoadingLayout.setVisibility(View.GONE);
									list.setVisibility(View.VISIBLE);
									if (hasnext == 0) {
										list.hasNext(false);
									} else {
										list.hasNext(true);
									}
									ExceptionWorkAndToast.ExceptionToast(mainWorkflow, pCallbackValue);
									list.onMoreComplete();
								}
							});
				}
			};
			list.setOnRefreshListener(listRefreshListener);
			// Starts the first load as soon as setup is done.
			list.onRefresh();
			searchbtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					doSearch();
				}
			});
			return true;
		} else {
			return false;
		}
	}
	/**
	 * Reads the ids and title from the tapped row's hidden text views, not from the ListItem, to
	 * build the page URL and intent extras.
	 */
	public class WorkflowItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(
				AdapterView<?> parent,
				View view,
				int position, 
				long id) {
			try{
				// The list view's positions run one ahead of listItems, so position 1 maps to
				// listItems index 0. A tap on the header or footer row, which has no item, is
				// ignored.
				currItem = listItems.get(position-1);
			}catch(Exception ex){
				ex.printStackTrace();
				return;
			}
			// The tapped row must include the page_list_item_* views, or findViewById returns null
			// here.
			String id2 = ((TextView)view.findViewById(R.id.page_list_item_id)).getText().toString();
			String scopeid = ((TextView)view.findViewById(R.id.page_list_item_scope)).getText().toString();
			String modeleid = ((TextView)view.findViewById(R.id.page_list_item_module)).getText().toString();
			String titlestr = ((TextView)view.findViewById(R.id.page_list_item_title)).getText().toString();
			String url = Constants.serverAdd+"?sessionkey="+Constants.sessionKey+"&method=getpage&detailid="+id2+"&module="+modeleid+"&scope="+scopeid;
			Intent intent = new Intent();
			intent.putExtra("url",url);
			intent.putExtra("scope", scopeid);
			intent.putExtra("module",modeleid);
			// view.MainFlowActivity reads the ids under these names
			intent.putExtra("scopeid", scopeid);
			intent.putExtra("moduleid", modeleid);
			intent.putExtra("detailid", id2);
			intent.putExtra("title", titlestr);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			// A workflowview config of "1" opens MainFlowActivity; any other value opens the plain
			// WebViewActivity.
			if("1".equals(Constants.config.workflowview)){
				intent.setClass(FrameActivity.frameActivity, MainFlowActivity.class);
			} else {
				intent.setClass(FrameActivity.frameActivity, WebViewActivity.class);  
			}
			// Uses the same position-1 offset as above.
			activeItem = listItems.get(position-1);
			
			// Uses the same SDK-17 split as the create button: a separate activity, or the page
			// embedded in the frame's right pane.
			if(getAndroidSDKVersion() >= 17){
				intent.putExtra("isDisplayRight", true);  
				startActivity(intent);
			}
			else{
				View Webview = FrameActivity.frameActivity.getLocalActivityManager().startActivity(url,intent).getDecorView();
				FrameActivity.rightArea.removeAllViews();
				FrameActivity.rightArea.addView(Webview,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			}
		}
	}
	
	@Override
	public void refresh() {
		if (activeItem != null && listAdapter != null) {
			final String detailid = activeItem.getItemid();
			final String moduleid = activeItem.getModuleid();
			final String scopeid = activeItem.getScopeid();
			EMobileTask.doAsync(
					mainWorkflow, 
					null,
					null,
					new Callable<WorkflowItem>() {
						@Override
						public WorkflowItem call() throws Exception {
							return EMobileHttpClientData.getWorkflowItem(moduleid, scopeid, detailid);
						}
					}, 
					new com.calvivik.view.task.Callback<WorkflowItem>() {
						@Override
						public void onCallback(WorkflowItem wi) {
							// A null reply removes the item from the list; otherwise only its
							// unread flag is updated from the server.
							if(wi == null){
								listItems.remove(activeItem);
							}else{
								activeItem.setIsnew(wi.isnew);
							}
							listAdapter.notifyDataSetChanged();
						}
					}, 
					new com.calvivik.view.task.Callback<Exception>() {
						@Override
						public void onCallback(Exception pCallbackValue) {
							ExceptionWorkAndToast.ExceptionToast(mainWorkflow, pCallbackValue);
						}
					});
		}
		// super.onResume runs whether or not a re-fetch was started.
		super.onResume();
	}

	public GridView navmenu;
	private VoiceUtil vu;
	private PullToRefreshListView list;
	public  WorkflowsPage initList;
	private LinearLayout mLoadingLayout;
	private PullToRefreshListView.OnRefreshListener listRefreshListener;
	/**
	 * currentpage, pagesize and hasnext are written in the background calls and read in the UI
	 * callbacks and the next load-more.
	 */
	private int currentpage;
	private int pagesize;
	/**
	 * A value of 0 means the server reported no next page.
	 */
	private int hasnext;
	private ImageButton searchbtn;
	private EditText keytext;
	/**
	 * firstVisibleItem and visibleItemCount are the last values from onScroll, read by the preload
	 * step.
	 */
	private int firstVisibleItem;
	private int visibleItemCount;
	private Button mCreateWorkflow;
	
	@Override
	protected void onDestroy() {
		// Unregisters the receiver that _onCreate registered.
		unregisterReceiver(refreshListReceiver);
		super.onDestroy();
	}
	
	@Override
	protected String getUrl(int index) {
		return Constants.serverAdd+"?sessionkey="+Constants.sessionKey+"&method=getpage&detailid="+listItems.get(index).getItemid()+"&module="+listItems.get(index).getModuleid()+"&scope="+listItems.get(index).getScopeid();
	}
	@Override
	public void showResult(int requestCode, int resultCode, Intent data) {
		vu.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void doSearch() {
		mLoadingLayout.setVisibility(View.VISIBLE);
		list.setVisibility(View.GONE);
		list.onRefresh();
		 InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		 imm.hideSoftInputFromWindow(keytext.getWindowToken(), 0);
	}
	/**
	 * Handles the two actions registered in _onCreate.
	 */
	private BroadcastReceiver refreshListReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(ActivityUtil.UPDATE_LISTVIEW_FROM_WEBBIEW.equals(intent.getAction()) || "com.calvivik.pad.refreshLeftListReceiver".equals(intent.getAction())){
				// With notifyUnRead set, only the item last tapped is marked read, as "0".
				// Otherwise the whole list reloads, provided the views exist.
				if (intent.getBooleanExtra("notifyUnRead", false)) {
					if(currItem != null){
						currItem.setIsnew("0");
						listAdapter.notifyDataSetChanged();
					}
				}else if(mLoadingLayout != null && list != null){
					mLoadingLayout.setVisibility(View.VISIBLE);
					list.setVisibility(View.GONE);	
					list.onRefresh();
				}
			}
		}
	};
	/**
	 * The static adapters hold the last instance's "workflow" nav adapters and are shared by every
	 * instance of this class.
	 */
	public static ModuleNavAdapter mna;
	public static ModuleNavShowAllAdapter mnasaa;
}
