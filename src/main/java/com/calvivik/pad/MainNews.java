/*
 * Shows a paged, searchable news list and opens a tapped item's detail page. Setup runs in
 * _onCreate only when the base login check passes: it wires the views, registers a broadcast
 * receiver and triggers the first pull-to-refresh. Refresh fetches page 1 and load-more fetches
 * the next page, both through EMobileTask with the search text as key, and their callbacks replace
 * or extend listItems. The paging fields currentpage, pagesize and hasnext are written while
 * parsing each reply and read by the callbacks and by the next load-more request. A tap opens the
 * detail URL either as a new activity or embedded in FrameActivity's right pane, depending on the
 * SDK level.
 */
package com.calvivik.pad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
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
import com.calvivik.view.bean.NewsItem;
import com.calvivik.view.bean.NewsPage;
import com.calvivik.view.http.EMobileHttpClientData;
import com.calvivik.view.task.EMobileTask;
import com.calvivik.view.util.AppClose;
import com.calvivik.view.util.Constants;
import com.calvivik.view.util.ExceptionWorkAndToast;
import com.calvivik.view.util.VoiceUtil;
import com.markupartist.android.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class MainNews extends BaseLoginedActivity {
	private PullToRefreshListView list;
	private GridView  navmenu;
	private LinearLayout mLoadingLayout;
	private ListItem activeItem;
	private EditText keytext;
	private ImageButton searchbtn;
	/**
	 * Paging state parsed from the last successful reply; hasnext is 0 when the server reports no
	 * further page, and pagesize is echoed back on load-more.
	 */
	private int currentpage;
	private int pagesize;
	private int hasnext;
	private MainNews mainNews;
	/**
	 * Updated on every scroll event and read only when scrolling stops, to choose which rows to
	 * preload.
	 */
	private int firstVisibleItem;
	private int visibleItemCount;
	private VoiceUtil vu;
	/**
	 * Static so the nav grid's click listener and other code can switch between the short and
	 * show-all adapters.
	 */
	public static ModuleNavAdapter mna;
	public static ModuleNavShowAllAdapter mnasaa;
	/**
	 * Both actions are handled alike: with notifyUnRead true only the last tapped item is marked
	 * read, otherwise the whole list is reloaded behind the loading overlay.
	 */
	private BroadcastReceiver refreshListReceiver=new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if("com.calvivik.pad.refreshListReceiver".equals(intent.getAction())
					||"com.calvivik.pad.refreshLeftListReceiver".equals(intent.getAction())){
				if (intent.getBooleanExtra("notifyUnRead", false)) {
					// currItem is only set by a row tap, so a read notice before any tap is
					// ignored.
					if (currItem!=null) {
						currItem.setIsnew("0");
						listAdapter.notifyDataSetChanged();
					}
				}else {
					// Guards against a broadcast that arrives before setup has assigned these
					// views.
					if (mLoadingLayout!=null && list!=null) {
						mLoadingLayout.setVisibility(View.VISIBLE);
						list.setVisibility(View.GONE);
						list.onRefresh();
					}
				}
			}
		}
	};
	@Override
	public boolean _onCreate(Bundle savedInstanceState) {
		AppClose.getInstance().Add(this);
		setContentView(R.layout.main_content);
		mainNews=this;
		// The layout must already be set, because the rest of setup looks up views in it; a false
		// result from the base class skips all wiring and is passed on.
		if(super._onCreate(savedInstanceState))
		{
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.calvivik.pad.refreshListReceiver");
			filter.addAction("com.calvivik.pad.refreshLeftListReceiver");
			// Registered only on successful setup; onDestroy unregisters it.
			registerReceiver(refreshListReceiver, filter);
			Intent intent = this.getIntent();
			View content_main=findViewById(R.id.content_main);
		        Drawable d=content_main.getBackground();
		        // setAlpha takes 0 to 255, so 180 leaves the panel background about 70% opaque.
		        d.setAlpha(180);
			searchbtn = (ImageButton) findViewById(R.id.searchbtn);
			keytext = (EditText) findViewById(R.id.search_input);
			keytext.setHint("请输入新闻标题关键字");
			// moduleid and scopeid are captured by both fetch callables and stamped on every item,
			// so getUrl and the tap handler can build detail URLs.
			String moduleid = intent.getStringExtra("moduleid");
			String scopeid = intent.getStringExtra("scopeid");
			String lable = intent.getStringExtra("lable");
			TextView title = (TextView) findViewById(R.id.text_detail_top_middle);
			title.setText(lable);
			mLoadingLayout = (LinearLayout) findViewById(R.id.fullscreen_loading_style);
			ImageButton voicebtn=(ImageButton)findViewById(R.id.voicebtn);
			// VoiceUtil writes recognised speech into keytext; its result arrives through
			// showResult.
			vu=new VoiceUtil(this,voicebtn,keytext,"请说出新闻标题关键字");
			navmenu = (GridView) findViewById(R.id.navmenu);
			navmenu.setVisibility(View.GONE);
			mna=new ModuleNavAdapter("news");
			mnasaa=new ModuleNavShowAllAdapter("news");
			navmenu.setAdapter(mna);
			navmenu.setOnItemClickListener(new MouduleNavClickListener(mna,mnasaa));
			list = (PullToRefreshListView) findViewById(R.id.wflist);
			list.setVisibility(View.GONE);
			list.setOnItemClickListener(new ContactItemClickListener());
			listAdapter = new ListAdapter(this, listItems, list, R.drawable.nopic, 1, false);
			list.setAdapter(listAdapter);
			
			// Preloading of detail pages is wired only when the config flag is exactly "1".
			if("1".equals(Constants.config.preload))
			{
				list.setOnScrollListener(new AbsListView.OnScrollListener() {
			         
			         @Override
			         public void onScrollStateChanged(AbsListView view, int scrollState) {
			                //滑动停止
			        	 if ((scrollState ==AbsListView.OnScrollListener.SCROLL_STATE_IDLE) && firstVisibleItem>0) {

			                  List<String> urlList=new ArrayList<String>();
			                  // List positions are one ahead of listItems indices, so with
			                  // firstVisibleItem 3 and visibleItemCount 5 this collects indices 2
			                  // to 5, leaving out the last visible row.
			                  for(int i = MainNews.this.firstVisibleItem-1;i<MainNews.this.firstVisibleItem+MainNews.this.visibleItemCount -2;i++){  
			                     urlList.add(MainNews.this.getUrl(i));
			                   }   
			                   preLoadUrl(urlList,MainNews.this.firstVisibleItem-1);
			        	  }          
			                
			         }
					@Override
					public void onScroll(AbsListView view, int firstVisibleItem,
							int visibleItemCount, int totalItemCount) {
						MainNews.this.firstVisibleItem=firstVisibleItem;
						MainNews.this.visibleItemCount=visibleItemCount;					
					}


		});
		}
			list.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
				@Override
				public void onRefresh() {
					EMobileTask.doAsync(mainNews, null, null, new Callable<ArrayList<ListItem>>() {

						@Override
						public ArrayList<ListItem> call() throws Exception {
							// The search box is read at fetch time, so a search is just a refresh
							// with text in the box.
							String key =keytext.getText().toString();
							ArrayList<ListItem> items_tmp = new ArrayList<ListItem>();
							// Page "1" with an empty page size lets the reply decide the page size
							// used by later load-more calls; parseInt throws on a missing or
							// non-numeric field, failing the fetch.
							NewsPage np = EMobileHttpClientData.getNews(moduleid, scopeid, "1", "", key);
							currentpage=Integer.parseInt(np.pageindex);
							pagesize=Integer.parseInt(np.pagesize);
							hasnext=Integer.parseInt(np.ishavenext);
							for (NewsItem ni : np.news) {
								ListItem item_1 = new ListItem();
								item_1.setIconStr(ni.docimg);
								item_1.setName(ni.docsubject);
								// With an owner, desc shows the owner and desc1 a labelled
								// creation time; with an empty owner, desc1 holds the bare
								// creation time and desc is left unset.
								if(!"".equals(ni.owner))
								{
									item_1.setDesc(getResources().getString(R.string.owner) + ":" + ni.owner);
									item_1.setDesc1(getResources().getString(R.string.creation_time) + ":" + ni.createtime);
								}
								else
									item_1.setDesc1(ni.createtime);
								item_1.setItemid(ni.docid);
								item_1.setIsnew(ni.isnew);
								item_1.setModuleid(moduleid);
								item_1.setScopeid(scopeid);
								items_tmp.add(item_1);
							}
							return items_tmp;
						}
									
						
					}, new com.calvivik.view.task.Callback<ArrayList<ListItem>>(){
						@Override
						public void onCallback(
								ArrayList<ListItem> items_tmp) {
							mLoadingLayout.setVisibility(View.GONE);
							list.setVisibility(View.VISIBLE);
							// A refresh replaces the list rather than merging, so rows loaded by
							// earlier load-more calls are dropped.
							listItems.clear();
							listItems.addAll(items_tmp);
							// hasNext(false) stops the list from offering load-more once the
							// server reports the last page.
							if(hasnext==0)
								list.hasNext(false);
							else
								list.hasNext(true);
							list.onRefreshComplete();
							preLoad(0);
						}													
					}, new com.calvivik.view.task.Callback<Exception>() {
						@Override
						public void onCallback(Exception pCallbackValue) {
							mLoadingLayout.setVisibility(View.GONE);
							list.setVisibility(View.VISIBLE);
							// The error path reuses whatever hasnext the last parse left, which
							// may come from an earlier reply.
							if(hasnext==0)
								list.hasNext(false);
							else
								list.hasNext(true);
							ExceptionWorkAndToast.ExceptionToast(mainNews,pCallbackValue);
							list.onRefreshComplete();
						}						
					});
				}
				@Override
			    public void onLoadPageItemList()
			    {
			    	EMobileTask.doAsync(mainNews, null, null, new Callable<ArrayList<ListItem>>() {

						@Override
						public ArrayList<ListItem> call() throws Exception {
							String key =keytext.getText().toString();
							ArrayList<ListItem> items_tmp = new ArrayList<ListItem>();
							// Requests the page after the current one with the server's page size,
							// e.g. currentpage 2 and pagesize 10 send "3" and "10".
							NewsPage np = EMobileHttpClientData.getNews(moduleid,scopeid,currentpage+1+"",pagesize+"",key);
							currentpage=Integer.parseInt(np.pageindex);
							pagesize=Integer.parseInt(np.pagesize);
							hasnext=Integer.parseInt(np.ishavenext);
							for (NewsItem ni : np.news) {
								ListItem item_1 = new ListItem();
								item_1.setIconStr(ni.docimg);
								item_1.setName(ni.docsubject);
								if(!"".equals(ni.owner))
								{
								item_1.setDesc(getResources().getString(R.string.owner) + ":" + ni.owner);
								item_1.setDesc1(getResources().getString(R.string.creation_time) + ":" + ni.createtime);
								}
								else
									item_1.setDesc1(ni.createtime);
								item_1.setItemid(ni.docid);
								item_1.setIsnew(ni.isnew);
								item_1.setModuleid(moduleid);
								item_1.setScopeid(scopeid);
								items_tmp.add(item_1);
							}
							return items_tmp;
						}
									
						
					}, new com.calvivik.view.task.Callback<ArrayList<ListItem>>(){
						@Override
						public void onCallback(
								ArrayList<ListItem> items_tmp) {
							// Records the last index before appending, e.g. 20 existing items give
							// 19, so preloading starts at the join between old and new rows.
							int firstIndex=0;
							if(!listItems.isEmpty())
								firstIndex=listItems.size()-1;
							// The overlay is hidden here only when the reply reports page 1; for
							// later pages it is already hidden.
							if(currentpage==1)
							{
								mLoadingLayout.setVisibility(View.GONE);
								list.setVisibility(View.VISIBLE);
							}
							if(hasnext==0)
								list.hasNext(false);
							else
								list.hasNext(true);
							listItems.addAll(items_tmp);
							list.onMoreComplete();
							preLoad(firstIndex);
						}													
					}, new com.calvivik.view.task.Callback<Exception>() {
						@Override
						public void onCallback(Exception pCallbackValue) {
							mLoadingLayout.setVisibility(View.GONE);
							list.setVisibility(View.VISIBLE);
							if(hasnext==0)
								list.hasNext(false);
							else
								list.hasNext(true);
							ExceptionWorkAndToast.ExceptionToast(mainNews,pCallbackValue);
							list.onMoreComplete();
						}						
					});
			    }
			    
			});
			// Starts the first load; the result arrives later through the refresh callbacks above.
			list.onRefresh();
			searchbtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					doSearch();
				}
			});
			return true;
		}
		return false;
	}
	@Override
	public void refresh() {
		// activeItem is the row last opened, so returning to this screen marks it read before the
		// base resume logic runs.
		if (activeItem!=null && listAdapter!=null) {
			activeItem.setIsnew("0");
			listAdapter.notifyDataSetChanged();
		}
		super.onResume();
	}
	@Override
	protected void onDestroy() {
		unregisterReceiver(refreshListReceiver);
		super.onDestroy();
	}
	@Override
	protected String getUrl(int i) {
		String url=Constants.serverAdd+
				"?sessionkey="+Constants.sessionKey+
				"&method=getpage&detailid="+listItems.get(i).getItemid()+
				"&module="+listItems.get(i).getModuleid()+
				"&scope="+listItems.get(i).getScopeid();
		return url;
	}
	@Override
	public void showResult(int requestCode,int resultCode,Intent data){
		vu.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void doSearch()
	{
		// Shows the overlay, reloads page 1 with the current keytext and then hides the soft
		// keyboard.
		mLoadingLayout.setVisibility(View.VISIBLE);
		list.setVisibility(View.GONE);
		list.onRefresh();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(keytext.getWindowToken(), 0);
			
	}
		/**
		 * Opens the tapped row's detail page; the ids come from hidden TextViews in the row view
		 * rather than from the list item.
		 */
		public class ContactItemClickListener implements AdapterView.OnItemClickListener {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int arg2, long arg3) {
				try {
					// The click position is one ahead of the listItems index, so position 0 has no
					// item; a tap on the header or footer row, which has none, is ignored.
					currItem = listItems.get(arg2-1);
				} catch (Exception e) {
					e.printStackTrace();
					// An out-of-range position throws, is logged and ends the tap with nothing
					// opened.
					return;
				}
				String id = ((TextView) view.findViewById(R.id.page_list_item_id)).getText().toString();
				String scopeid = ((TextView) view.findViewById(R.id.page_list_item_scope)).getText().toString();
				String modeleid = ((TextView) view.findViewById(R.id.page_list_item_module)).getText().toString();
				String titlestr =((TextView) view.findViewById(R.id.page_list_item_title)).getText().toString();
				String url=Constants.serverAdd+
						"?sessionkey="+Constants.sessionKey+
						"&method=getpage&detailid="+id+
						"&module="+modeleid+
						"&scope="+scopeid;
				Intent intent = new Intent();
				intent.putExtra("isNotFlow", true);
				intent.putExtra("url", url);
				intent.putExtra("scope", scopeid);
				intent.putExtra("module", modeleid);
				intent.putExtra("title",titlestr);
				// CLEAR_TOP makes an already running WebViewActivity come to the top instead of
				// stacking a second copy.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.setClass(mainNews, com.calvivik.view.WebViewActivity.class);
	    		// Kept so refresh can clear the item's unread flag after the detail view closes.
	    		activeItem=listItems.get(arg2-1);
				// From API 17 the detail opens as its own activity with isDisplayRight set; below
				// that it is run through FrameActivity's LocalActivityManager with the URL as its
				// id, and its window replaces whatever rightArea held.
				if(getAndroidSDKVersion()>=17){
					intent.putExtra("isDisplayRight", true);
					startActivity(intent);
				}else{
					View Webview = FrameActivity.frameActivity.getLocalActivityManager().startActivity(url,intent).getDecorView();
					FrameActivity.rightArea.removeAllViews();
					FrameActivity.rightArea.addView(Webview,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
				}
		}
	}
}
