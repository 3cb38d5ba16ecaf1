/*
 * Shows document columns as tabs, each column's content being a DocHomeItem child fragment kept in
 * docItemMap by column id. The column list is read from a cache file named per scope and module,
 * fetched from the server on a background AsyncTask, then written back to that file. The fetch
 * state (task, reload, fetchCut) is shared by init, onPause, onResume and setUserVisibleHint, so a
 * fetch cut short by a pause or a hide is started again with the same isReload. dataChange removes
 * every page and starts over through init(true).
 */
package com.valberen.view.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calvivik.pad.R;
import com.calvivik.view.base.DocBaseFragment;
import com.calvivik.view.base.DocDragBaseFragment;
import com.calvivik.view.bean.ChannelItem;
import com.calvivik.view.common.ObjectToFile;
import com.calvivik.view.http.EMobileHttpClient;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.Constants;
import com.calvivik.view.util.JSonUtil;
import com.calvivik.view.widget.DocHorizontalScrollView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DocCapitalFragment extends DocDragBaseFragment implements DocumentFragment.OnCapitalListener,
		View.OnClickListener, DocHomeItem.Callbacks {
	
	private View rootView;
	/**
	 * One page per column id already added to the child fragment manager; replaceFragment reuses
	 * these entries by hiding and showing them instead of adding them again.
	 */
	private Map<String, DocHomeItem> docItemMap = new HashMap<String, DocHomeItem>();
	/**
	 * Id of the column page now shown; replaceFragment and onActivityResult use it as the key into
	 * docItemMap.
	 */
	private String columnid;
	/**
	 * At most one fetch is tracked: every init cancels the previous task before replacing it.
	 */
	private AsyncTask<Void, Void, ArrayList<ChannelItem>> task;
	// The last init's isReload, and whether a pause or hide cut its fetch short.
	private boolean reload;
	private boolean fetchCut;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater,container,savedInstanceState);
		// The inflated view is kept across view recreation, so it may still sit in an old
		// container; it is detached below because adding a view that has a parent throws
		// IllegalStateException.
		if(rootView == null){
			rootView = inflater.inflate(R.layout.doc_capital_layout, container,false);
		}
		scrollView = (DocHorizontalScrollView) findViewById(R.id.hsv_view);
		findViewById(R.id.title_more).setOnClickListener(this);
		init(false);
		ViewGroup mViewGroup = (ViewGroup) rootView.getParent();
		if (mViewGroup != null) {  
			mViewGroup.removeView(rootView);  
		}  
		return rootView;
	}
	
	/**
	 * Loads the column list from the per-scope cache file. A missing cache, or with isReload false
	 * one holding 0 or 1 entries, is rebuilt from the server. Otherwise the cached list is kept and
	 * only reconciled with the server.
	 */
	private void init(boolean isReload){
		curIndex = 0;
		reload = isReload;
		fetchCut = false;
		userChannelList = (ArrayList<ChannelItem>) ObjectToFile.readObject(getStringChannelsID());
		// With isReload true, only a missing cache takes this rebuild branch; a cache with 0 or 1
		// entries then goes to the reconcile branch instead.
		if(userChannelList==null || !isReload && (userChannelList.size() == 1 || userChannelList.size() == 0)){
			userChannelList = new ArrayList<ChannelItem>();
			if(task != null){
				task.cancel(true);
			}
			task = null;
			task = new AsyncTask<Void,Void,ArrayList<ChannelItem>>(){
				@Override
				protected ArrayList<ChannelItem> doInBackground(Void... params) {
					ArrayList<ChannelItem> channelItems = null;
					JSONObject jsonObject = null;
					try {
						String url = Constants.serverAdd + "?method=getjson&sessionkey=" + Constants.sessionKey
								+"&module=" + moduleid + "&scope=" + scopeid + "&func=getcolumn";
						jsonObject = EMobileHttpClient.getInstance(getActivity()).getAndGetJson(url);						
					}catch(Exception e){
						// doInBackground runs off the UI thread, so the toast is posted to it;
						// channelItems stays null and onPostExecute adds nothing from the server.
						getActivity().runOnUiThread(new Runnable() {
							public void run() {
								ActivityUtil.DisplayToast(activity, getString(R.string.failed_to_get_data_form_server));
							}
						});
						e.printStackTrace();
					}	
					if(jsonObject != null){
						channelItems = new ArrayList<ChannelItem>();
						JSONArray channelArray = JSonUtil.getJSONArray(jsonObject, "list");
						if(channelArray!=null){							
							// An element that fails to parse is skipped and the rest are kept.
							for(int i=0;i<channelArray.length();i++){
								ChannelItem channelItem = new ChannelItem();
								try {
									JSONObject temp = (JSONObject)channelArray.get(i);
									channelItem.setId(JSonUtil.getString(temp, "columnid"));									
									channelItem.setName(JSonUtil.getString(temp, "columnname"));
									channelItems.add(channelItem);
								} catch (JSONException e) {
									e.printStackTrace();
								}								
							}
						}						
					}					
					return channelItems;
				}
				@Override
				protected void onPostExecute(ArrayList<ChannelItem> result) {
					// The list was emptied just before this task started, so the server result
					// becomes the whole list.
					if(result!=null){
						userChannelList.addAll(result);
					}
					for (int i = 0; i < userChannelList.size(); i++) {
						if(userChannelList.get(i).getId().equals("-4")){
							userChannelList.remove(i);
						}
					}
					// The "-4" entry is always appended last. Example: server columns [a,b] give
					// [a,b,-4].
					ChannelItem channel = new ChannelItem();
					channel.setId("-4");
					channel.setName("doc_mine");
					channel.setCustom(false);
					userChannelList.add(channel);
					// The first column's page is added here because the list was empty when
					// onActivityCreated ran; the list is then cached so the next init can use it.
					reSetRadioButtons();	
					addFragment();
					ObjectToFile.writeObject(userChannelList, getStringChannelsID());
					super.onPostExecute(result);
				}
			}.execute();
		}else{
			if(task != null){
				task.cancel(true);
			}
			task = null;
			task = new AsyncTask<Void,Void,ArrayList<ChannelItem>>(){
				@Override
				protected ArrayList<ChannelItem> doInBackground(Void... params) {
					ArrayList<ChannelItem> channelItems = null;
					JSONObject jsonObject = null;
					try {
						String url = Constants.serverAdd + "?method=getjson&sessionkey=" + Constants.sessionKey
								+"&module=" + moduleid + "&scope=" + scopeid + "&func=getcolumn";
						jsonObject = EMobileHttpClient.getInstance(getActivity()).getAndGetJson(url);						
					}catch(Exception e){
						getActivity().runOnUiThread(new Runnable() {
							public void run() {
								ActivityUtil.DisplayToast(activity, getString(R.string.failed_to_get_data_form_server));
							}
						});
						e.printStackTrace();
					}
					if(jsonObject != null){
						channelItems = new ArrayList<ChannelItem>();
						JSONArray channelArray = JSonUtil.getJSONArray(jsonObject, "list");
						if(channelArray!=null){
							for(int i=0;i<channelArray.length();i++){
								ChannelItem channelItem = new ChannelItem();
								try {
									JSONObject temp = (JSONObject)channelArray.get(i);
									channelItem.setId(JSonUtil.getString(temp, "columnid"));
									channelItem.setName(JSonUtil.getString(temp, "columnname"));
									channelItems.add(channelItem);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}						
					}					
					return channelItems;
				}
				@Override
				protected void onPostExecute(ArrayList<ChannelItem> result) {
					// Stays 0 when the cached list holds no "-4" entry.
					int mine_flag = 0;
					if(result!=null){
						for (int i = 0; i < userChannelList.size(); i++) {
							if(userChannelList.get(i).getId().equals("-4")){
								mine_flag = i;
							}
						}
						// Same size means the cache holds the server columns plus one extra. The
						// cache is replaced only if some server id is missing from it. Example:
						// cache [b,a,-4] and server [a,b] pass containsAll, so the cached order is
						// kept.
						if(userChannelList.size() == result.size()+1){
							List<String> resId = new ArrayList<String>();
							List<String> cacheId = new ArrayList<String>();
							for(ChannelItem channelItem:result){
								resId.add(channelItem.id);
							}
							for(ChannelItem channelItem:userChannelList){
								cacheId.add(channelItem.id);
							}
							boolean ishaschanged = cacheId.containsAll(resId);
							if(!ishaschanged){
								ArrayList<ChannelItem> createChanItemList = new ArrayList<ChannelItem>();
								createChanItemList.addAll(result);
								userChannelList.clear();
								userChannelList.addAll(createChanItemList);
							}
						}else{
							ArrayList<ChannelItem> createChanItemList = new ArrayList<ChannelItem>();
							createChanItemList.addAll(result);
							userChannelList.clear();
							userChannelList.addAll(createChanItemList);
						}
						// After a replacement, "-4" is re-added when it is not at its old index.
						// Example: cache [a,b,-4] and server [a,c] give mine_flag 2 and list
						// [a,c]. The size then equals 2, so the check below appends it, giving
						// [a,c,-4]. A list shorter than that old index gets it appended too.
						for (int i = 0; i < userChannelList.size(); i++) {
							if(mine_flag == i){
								if(!userChannelList.get(i).getId().equals("-4")){
									ChannelItem channel = new ChannelItem();
								    channel.setId("-4");
								    channel.setName("doc_mine");
								    channel.setCustom(false);
								    userChannelList.add(channel);
								}
							}
						}
						if(mine_flag >= userChannelList.size()){
							ChannelItem channel = new ChannelItem();
						    channel.setId("-4");
						    channel.setName("doc_mine");
						    channel.setCustom(false);
						    userChannelList.add(channel);
						}
					}					
					// Unlike the rebuild branch, no page is added here: onActivityCreated already
					// added the first cached column.
					reSetRadioButtons();
					ObjectToFile.writeObject(userChannelList, getStringChannelsID());	
					super.onPostExecute(result);
				}
			}.execute();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
			// There may be no page for columnid, so the resulting exception is caught and printed
			// rather than crashing.
			docItemMap.get(columnid).onActivityResult(requestCode, resultCode, data);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Becoming invisible cancels any pending column fetch; becoming visible again starts it anew.
		if(!isVisibleToUser){
			if(task != null){
				// Only an unfinished task marks the fetch as cut, so a completed fetch is not
				// repeated on return.
				fetchCut = task.getStatus() != AsyncTask.Status.FINISHED;
				task.cancel(true);
			}	
			task = null;
		}else if(fetchCut){
			init(reload);
		}
	}
	

	@Override
	public void onPause() {
		// A fetch still running is cancelled here and started again in onResume.
		if(task != null){
			fetchCut = task.getStatus() != AsyncTask.Status.FINISHED;
			task.cancel(true);
		}
		task = null;
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if(fetchCut){
			init(reload);
		}
	}

	private View findViewById(int id){
		return this.rootView.findViewById(id);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// With no usable cache the list is still empty here; init's fetch adds the first column.
		if(userChannelList.size() != 0){
			addFragment();
		}
	}
	
	
	@Override
	public void replaceFragment(String id){
		// The current page is hidden first. A column's page is created and added only once, and
		// later switches just show it.
		DocHomeItem fragment = docItemMap.get(columnid);
		getChildFragmentManager().beginTransaction().hide(fragment).commit();
		columnid = id;
		DocHomeItem fragment1 = docItemMap.get(id);
		if(fragment1 == null){
			fragment1 = new DocHomeItem();
			fragment1.SetOnDocHomeObject(moduleid, scopeid, id,this);
			docItemMap.put(id, fragment1);
			getChildFragmentManager().beginTransaction()
				.add(R.id.doc_capital_content, fragment1)
				.commit();	
		}else{
			getChildFragmentManager().beginTransaction().show(fragment1).commit();
		}	
	} 

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.title_more:
			showPop(findViewById(R.id.doc_cap_top_layout));//弹出栏目选择框
			break;
		case R.id.sup_search:
			if(onClickSearchListener!=null){
				onClickSearchListener.onClickSearchListener();
			}
			break;
		default:
				break;
		}
	}


	@Override
	public View docGroupView(int id) {
		return findViewById(id);
	}


	@Override
	public String getStringChannelsID() {
		// Each scope and module pair gets its own cache file, and so its own column list.
		return "Document_Capital_Channels_new_"+scopeid+"_"+moduleid;
	}


	@Override
	public void dataChange() {
		// The old column pages are removed with their records, so the new page is not stacked over them.
		FragmentTransaction removal = getChildFragmentManager().beginTransaction();
		for (DocHomeItem item : docItemMap.values()) {
			removal.remove(item);
		}
		// commitAllowingStateLoss lets the removal go through even after the state has been saved.
		removal.commitAllowingStateLoss();
		docItemMap.clear();
		userChannelList.clear();//更新完成之后，要把之前的数据清空，否则会有重复数据
		rbtns.clear();
		// init reads the cache file synchronously before its fetch starts, so addFragment below
		// shows the first cached column right away.
		init(true);
		addFragment();
	}
	
	private void addFragment(){		
		// With an empty list, columnid keeps its previous value and a page is still created for
		// it.
		if(userChannelList != null && userChannelList.size()!=0){
			columnid=userChannelList.get(0).getId();
		}		
		FragmentTransaction fTransaction = getChildFragmentManager().beginTransaction();
		DocHomeItem  fragment = new DocHomeItem();
		fragment.SetOnDocHomeObject(moduleid, scopeid, columnid,this);
		docItemMap.put(columnid, fragment);
		fTransaction.add(R.id.doc_capital_content, fragment)
		.commitAllowingStateLoss();
	}


	@Override
	public void firstNotLoadedDestroy() {
		
	}


	@Override
	public View leftMenuId() {
		return null;
	}


	@Override
	public void setSearchLisObject(DocBaseFragment.OnClickSearchListener onClickSearchListener) {
		// Only the first listener is kept; later calls are ignored.
		if(this.onClickSearchListener ==null){
			this.onClickSearchListener = onClickSearchListener;
		}
	}

	@Override
	public void updateMenu() {}

}
