/*
 * Shows a searchable, paged contact list for the module and scope named in the launching intent,
 * and opens a contact's details when a row is tapped. All loading goes through one pull-to-refresh
 * listener. onRefresh fetches page 1 with the current search text and replaces listItems, while
 * onLoadPageItemList fetches the next page and appends it. Both run the HTTP call off the UI
 * thread through EMobileTask.doAsync and update the list in their callbacks. The paging fields
 * currentpage, pagesize and hasnext are shared by both loaders and are overwritten from every
 * response. The mode button and the row taps build server URLs whose shape depends on the prefix
 * of Constants.serverVersion.
 */
package com.calvivik.pad;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvivik.view.WebViewActivity;
import com.calvivik.view.adapter.ListAdapter;
import com.calvivik.view.base.BaseLoginedActivity;
import com.calvivik.view.bean.ContactItem;
import com.calvivik.view.bean.ContactsPage;
import com.calvivik.view.bean.ListItem;
import com.calvivik.view.http.EMobileHttpClientData;
import com.calvivik.view.task.Callback;
import com.calvivik.view.task.EMobileTask;
import com.calvivik.view.util.AppClose;
import com.calvivik.view.util.Constants;
import com.calvivik.view.util.ExceptionWorkAndToast;
import com.calvivik.view.util.VoiceUtil;
import com.markupartist.android.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.concurrent.Callable;

public class MainContacts extends BaseLoginedActivity {
	
	/**
	 * Set to the newest instance in _onCreate and used as the Context for async tasks, toasts and
	 * intents built inside the anonymous and inner classes.
	 */
	public static MainContacts mainContacts = null;
	private EditText keytext;
    private PullToRefreshListView list;
    public ContactsPage initList;
    @SuppressWarnings("unused")
	private int currentpage,pagesize,hasnext;
    /**
     * The same list object is handed to the ListAdapter, so the callbacks change it in place
     * rather than replacing it.
     */
    private ArrayList<ListItem> listItems = new ArrayList<ListItem>();
    private ImageButton searchbtn;
    private Button contactsMode;
    LinearLayout mLoadingLayout;
    private VoiceUtil vu;
    @Override
	public boolean _onCreate(Bundle savedInstanceState) {
    	AppClose.getInstance().Add(this);
        setContentView(R.layout.main_content);
        mainContacts = this;
		// Only when the base class's _onCreate returns true are the views and listeners set up;
		// otherwise this method returns false with nothing wired.
		if(super._onCreate(savedInstanceState)) {
			Intent intent = this.getIntent();
			View content_main = this.findViewById(R.id.content_main);
			// 180 of 255 leaves the background about 71 percent opaque.
			content_main.getBackground().setAlpha(180);
			searchbtn = (ImageButton)findViewById(R.id.searchbtn);
			keytext = (EditText) findViewById(R.id.search_input);
			keytext.setHint("请输入编号/姓名/姓名拼音简写");
			contactsMode = (Button)findViewById(R.id.contactsMode);
			ImageButton voicebtn = (ImageButton) findViewById(R.id.voicebtn);
			// The VoiceUtil is bound to voicebtn and keytext, and it receives its activity results
			// through showResult.
			vu = new VoiceUtil(MainContacts.this, voicebtn, keytext, "请说出他的名字");
			contactsMode.setVisibility(View.VISIBLE);
			
			// These are final so that the listeners below can capture them, and they are read once
			// per creation.
			final String moduleid=intent.getStringExtra("moduleid");
			final String scopeid=intent.getStringExtra("scopeid");
			final String lable=intent.getStringExtra("lable");
			
			TextView title = (TextView)findViewById(R.id.text_detail_top_middle);
			title.setText(lable);

			mLoadingLayout = (LinearLayout) findViewById(R.id.fullscreen_loading_style);

			list=(PullToRefreshListView)findViewById(R.id.wflist);
			// The list stays hidden until a load callback, success or failure, hides
			// mLoadingLayout and shows the list.
			list.setVisibility(View.GONE);
			list.setOnItemClickListener(new ContactItemClickListener());
		    list.setAdapter(new ListAdapter(this,listItems, list, R.drawable.nohead, 0, true));
		    
		    list.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
				public void onRefresh() {
					// Requests page "1" with an empty pagesize, so the page size used afterwards
					// is whatever the server reports back.
					EMobileTask.doAsync(mainContacts, null, null,
						new Callable<ArrayList<ListItem>>() {
							public ArrayList<ListItem> call() throws Exception {
								String key = keytext.getText().toString();
								ArrayList<ListItem> items_tmp = new ArrayList<ListItem>();

								ContactsPage cp = EMobileHttpClientData.getContacts(moduleid, scopeid, "1", "", key);
								// Example: a response with pageindex "1", pagesize "20" and
								// ishavenext "1" leaves currentpage=1, pagesize=20 and hasnext=1.
								// A non-numeric field makes parseInt throw, which ends call() with
								// an exception.
								currentpage = Integer.parseInt(cp.pageindex);
								pagesize = Integer.parseInt(cp.pagesize);
								hasnext = Integer.parseInt(cp.ishavenext);
								for(ContactItem ci : cp.contactItems){
									ListItem item = new ListItem();
									item.setIconStr(ci.msgerurl);
									// A non-empty jobtitle gives a name such as "Lee   --
									// Clerk"; an empty one gives just "Lee".
									if(!"".equals(ci.jobtitle)){
										item.setName(ci.lastname + "   --   " + ci.jobtitle);
									}else{
										item.setName(ci.lastname);
									}
									item.setDesc(ci.subcom);
									item.setDesc1(ci.dept);
									item.setItemid(ci.id);
									item.setModuleid(moduleid);
									item.setScopeid(scopeid);
									// The para order matches the query names that
									// ContactItemClickListener appends: para1 mobile, para2
									// telephone, and so on through para11 location.
									item.setPara1(ci.mobile);
									item.setPara2(ci.telephone);
									item.setPara3(ci.email);
									item.setPara4(ci.lastname);
									item.setPara5(ci.dept);
									item.setPara6(ci.subcom);
									item.setPara7(ci.jobtitle);
									item.setPara8(ci.msgerurl);
									item.setPara9(ci.manager);
									item.setPara10(ci.status);
									item.setPara11(ci.location);

									items_tmp.add(item);
								}
								return items_tmp;
							}
						},
						new Callback<ArrayList<ListItem>>(){
							public void onCallback(ArrayList<ListItem> items_tmp) {
								mLoadingLayout.setVisibility(View.GONE);
								list.setVisibility(View.VISIBLE);
								// Clears before adding, so a refresh or a new search drops every
								// page loaded earlier.
								listItems.clear();
								listItems.addAll(items_tmp);
								
								// Only a hasnext of exactly 0 disables load-more; any other value
								// enables it.
								if(hasnext == 0){
									list.hasNext(false);
								} else {
									list.hasNext(true);
								}
								list.onRefreshComplete();
							}
						},
						new Callback<Exception>(){
							public void onCallback(Exception value) {
								mLoadingLayout.setVisibility(View.GONE);
								list.setVisibility(View.VISIBLE);
								// Reuses the last known hasnext, since call() may have failed
								// before it updated the field. The list is shown again so the user
								// can pull to retry.
								if(hasnext == 0){
									list.hasNext(false);
								} else {
									list.hasNext(true);
								}
								ExceptionWorkAndToast.ExceptionToast(mainContacts, value);
								list.onRefreshComplete();
							}
						});
				}
				public void onLoadPageItemList() {
					EMobileTask.doAsync(mainContacts, null, null,
						new Callable<ArrayList<ListItem>>() {
							public ArrayList<ListItem> call() throws Exception {
								String key = keytext.getText().toString();
								ArrayList<ListItem> items_tmp = new ArrayList<ListItem>();

								// Example: with currentpage=2 and pagesize=20 this asks for page
								// "3" with size "20". The returned pageindex then replaces
								// currentpage.
								ContactsPage cp = EMobileHttpClientData.getContacts(moduleid, scopeid, (currentpage + 1) + "", pagesize + "", key);
								currentpage = Integer.parseInt(cp.pageindex);
								pagesize = Integer.parseInt(cp.pagesize);
								hasnext = Integer.parseInt(cp.ishavenext);
								for(ContactItem ci : cp.contactItems){
									ListItem item = new ListItem();
									item.setIconStr(ci.msgerurl);
									if(!"".equals(ci.jobtitle)){
										item.setName(ci.lastname + "   --   " + ci.jobtitle);
									}else{
										item.setName(ci.lastname);
									}
									item.setDesc(ci.subcom);
									item.setDesc1(ci.dept);
									item.setItemid(ci.id);
									item.setModuleid(moduleid);
									item.setScopeid(scopeid);
									item.setPara1(ci.mobile);
									item.setPara2(ci.telephone);
									item.setPara3(ci.email);
									item.setPara4(ci.lastname);
									item.setPara5(ci.dept);
									item.setPara6(ci.subcom);
									item.setPara7(ci.jobtitle);
									item.setPara8(ci.msgerurl);
									item.setPara9(ci.manager);
									item.setPara10(ci.status);
									item.setPara11(ci.location);
									items_tmp.add(item);
								}
								return items_tmp;
							}
						},
						new Callback<ArrayList<ListItem>>(){
							public void onCallback(ArrayList<ListItem> items_tmp) {
								// The loading layout is hidden here only when the response
								// reported page 1.
								if(currentpage == 1){
									mLoadingLayout.setVisibility(View.GONE);
									list.setVisibility(View.VISIBLE);
								}
								if(hasnext == 0){
									list.hasNext(false);
								} else {
									list.hasNext(true);
								}
								// Appends, unlike onRefresh, so earlier pages stay in place.
								listItems.addAll(items_tmp);
								list.onMoreComplete();
							}
						},
						new Callback<Exception>(){
							public void onCallback(Exception value) {
								mLoadingLayout.setVisibility(View.GONE);
								list.setVisibility(View.VISIBLE);
								if(hasnext == 0){
									list.hasNext(false);
								} else {
									list.hasNext(true);
								}
								ExceptionWorkAndToast.ExceptionToast(mainContacts, value);
								list.onMoreComplete();
							}
						});
				}
			});
		    // Starts the first page-1 load at once, using whatever text is in the search box.
		    list.onRefresh();
			searchbtn.setOnClickListener(new View.OnClickListener(){
				public void onClick(View view){
					doSearch();
				}
			});
			contactsMode.setOnClickListener(new View.OnClickListener(){
				public void onClick(View view){
					Intent intent = new Intent();
					intent.setClass(mainContacts, WebViewActivity.class);
					// Requires serverAdd to contain "client.do", because substring(0, -1) would
					// throw. Example: "host/app/client.do" with module M and scope S gives
					// "host/app/address/list2.do?module=M&scope=S".
					String url=Constants.serverAdd.substring(0, Constants.serverAdd.indexOf("client.do"))+"address/list2.do?module=" + moduleid + "&scope=" + scopeid+"";
					// A version starting with "4." replaces that URL with a getpage call on
					// serverAdd that carries the session key.
					if(Constants.serverVersion.indexOf("4.") == 0) {
						url = Constants.serverAdd + "?method=getpage&sessionkey=" + Constants.sessionKey + "&module=" + moduleid + "&scope=" + scopeid+"";
					}
		    		intent.putExtra("url", url);
		    		intent.putExtra("module",moduleid);
		    		intent.putExtra("scopeid",scopeid);
		    		intent.putExtra("title",lable);
		    		intent.putExtra("iscontact","contact");
		    		// First tries to select an existing tab tagged moduleid+scopeid+"web", for
		    		// example "73web". If the current tag still differs, no such tab existed, so
		    		// one is added with this intent and then selected.
		    		MainActivity.mHost.setCurrentTabByTag(moduleid+scopeid+"web");
		    		if(!(moduleid+scopeid+"web").equals(MainActivity.mHost.getCurrentTabTag())) {
		    			MainActivity.mHost.addTab(MainActivity.mHost.newTabSpec(moduleid+scopeid+"web").setIndicator(moduleid+scopeid+"web").setContent(intent));
		    			MainActivity.mHost.setCurrentTabByTag(moduleid+scopeid+"web");
		    		}
				}
			});

			return true;
		}
		return false;
	}
    
    @Override 
	public void showResult(int requestCode, int resultCode, Intent data) {
    	// Forwards every activity result to VoiceUtil, which handles the speech result for
    	// keytext.
    	vu.onActivityResult(requestCode, resultCode, data);  
	}
	/**
	 * Reads the row's id, scope, module, title and contact fields back from TextViews inside the
	 * clicked row view. It then branches on the serverVersion prefix. For versions other than 2.x,
	 * 3.x or 4.x, the click builds nothing and launches nothing.
	 */
	public class ContactItemClickListener implements AdapterView.OnItemClickListener {
		public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long rowId) {
			String id = ((TextView) view.findViewById(R.id.page_list_item_id)).getText().toString();
			String scopeid= ((TextView) view.findViewById(R.id.page_list_item_scope)).getText().toString();
			String modeleid=((TextView) view.findViewById(R.id.page_list_item_module)).getText().toString();
			String titlestr = ((TextView) view.findViewById(R.id.page_list_item_title)).getText().toString();
			Intent intent = new Intent();
			intent.putExtra("title",titlestr);
			intent.putExtra("module",modeleid);
			intent.putExtra("scope", scopeid);
			String url="";
			// Both 2.x and 3.x open view.jsp, with every contact field passed as a query
			// parameter.
			if((Constants.serverVersion.indexOf("3.") == 0) || (Constants.serverVersion.indexOf("2.") == 0)) {
		    	String para1 = ((TextView) view.findViewById(R.id.para1)).getText().toString();
		    	String para2 = ((TextView) view.findViewById(R.id.para2)).getText().toString();
		    	String para3 = ((TextView) view.findViewById(R.id.para3)).getText().toString();
		    	String para4 = ((TextView) view.findViewById(R.id.para4)).getText().toString();
		    	String para5 = ((TextView) view.findViewById(R.id.para5)).getText().toString();
		    	String para6 = ((TextView) view.findViewById(R.id.para6)).getText().toString();
		    	String para7 = ((TextView) view.findViewById(R.id.para7)).getText().toString();
		    	String para8 = ((TextView) view.findViewById(R.id.para8)).getText().toString();
		    	String para9 = ((TextView) view.findViewById(R.id.para9)).getText().toString();
		    	String para10 = ((TextView) view.findViewById(R.id.para10)).getText().toString();
		    	String para11 = ((TextView) view.findViewById(R.id.para11)).getText().toString();
		    	// Example: with id 5, module M and scope S the URL begins
		    	// "host/app/address/view.jsp?sessionkey=K&id=5&module=M&scope=S".
		    	url=Constants.serverAdd.substring(0, Constants.serverAdd.indexOf("client.do"))+"address/view.jsp?sessionkey="+Constants.sessionKey+"&id="+id+"&module=" + modeleid + "&scope=" + scopeid;
		    	url+="&mobile="+java.net.URLEncoder.encode(para1);
	    		url+="&telephone="+java.net.URLEncoder.encode(para2);
	    		url+="&email="+java.net.URLEncoder.encode(para3);
	    		url+="&lastname="+java.net.URLEncoder.encode(para4);
	    		url+="&dept="+java.net.URLEncoder.encode(para5);
	    		url+="&subcom="+java.net.URLEncoder.encode(para6);
	    		url+="&jobtitle="+java.net.URLEncoder.encode(para7);
	    		// The para values are URL-encoded, so any & or = in one stays within its own
	    		// parameter.
	    		url+="&msgerurl="+java.net.URLEncoder.encode(para8);
	    		url+="&manager="+java.net.URLEncoder.encode(para9);
	    		url+="&status="+java.net.URLEncoder.encode(para10);
	    		url+="&location="+java.net.URLEncoder.encode(para11);
	    		intent.putExtra("url", url);
	    		intent.setClass(mainContacts, WebViewActivity.class);
	    		// From API 17 on, the page opens as a separate activity with isDisplayRight set.
	    		// Below that, its decor view is embedded in FrameActivity.rightArea through the
	    		// LocalActivityManager, keyed by the URL string.
	    		if(getAndroidSDKVersion() >= 17) {
	    			intent.putExtra("isDisplayRight", true);
		    		startActivity(intent);
		    	} else {
		    		View Webview=getLocalActivityManager().startActivity(url, intent).getDecorView();  
		    		FrameActivity.rightArea.removeAllViews();
		    		FrameActivity.rightArea.addView(Webview, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
		    	}
			}else if(Constants.serverVersion.indexOf("4.") == 0) {
				// For 4.x only the user id is sent. The remaining fields come from getuser, and
				// the icon is passed as an extra.
				url = Constants.serverAdd+"?method=getuser&userid="+id;
				Log.i("webviewactivity",url);
				intent.putExtra("url", url);
				// position is offset by one for the pull-to-refresh header row
				intent.putExtra("icon", listItems.get(position-1).getIconStr());
				intent.setClass(mainContacts, MainUserInfo.class);
				// The 4.x detail is always embedded in rightArea, whatever the SDK level,
				// replacing any view shown there before.
				View Webview = getLocalActivityManager().startActivity(url,intent).getDecorView();
				FrameActivity.rightArea.removeAllViews();
				FrameActivity.rightArea.addView(Webview, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
			}
		}      
	}
	
	@Override
	public void doSearch() {
		// Shows the loading layout and hides the list, then restarts the page-1 load through the
		// refresh listener, which reads keytext afresh.
		mLoadingLayout.setVisibility(View.VISIBLE);
		list.setVisibility(View.GONE);
		list.onRefresh();
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the soft keyboard after the search starts, so the results are not covered.
		imm.hideSoftInputFromWindow(keytext.getWindowToken(), 0);
	}
	
}
