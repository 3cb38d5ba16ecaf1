/*
 * Shows a paged, searchable list of one document directory's contents, where each row is either a
 * subdirectory or a document, loaded ten per page from the server's category-tree JSON. The
 * constructor supplies the module, scope and directory ids and a selection callback. onCreateView
 * inflates the root view once and wires the SwipeListView. The first onActivityCreated attaches
 * the filter box, starts a refresh and restores the list cached on file under getUUID. A refresh
 * runs loadData on an AsyncTask, while load-more calls loadDataWithoutThread directly; both paths
 * share pageIndex, hasNext and keyWord. Tapping a directory passes it to Callbacks, and tapping a
 * document opens it in the right pane of WorkCenterPadActivity.
 */
package com.valberen.view.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.calvivik.pad.R;
import com.calvivik.pad.WorkCenterPadActivity;
import com.calvivik.view.adapter.DocDirectoryItemAdapter;
import com.calvivik.view.base.DocBaseFragment;
import com.calvivik.view.bean.DocDirBean;
import com.calvivik.view.bean.DocDireDataBean;
import com.calvivik.view.bean.DocHomeBean;
import com.calvivik.view.common.ObjectToFile;
import com.calvivik.view.http.EMobileHttpClient;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.CalUtil;
import com.calvivik.view.util.Constants;
import com.calvivik.view.util.JSonUtil;
import com.calvivik.view.util.SettingsManager;
import com.calvivik.view.util.StringUtil;
import com.calvivik.view.widget.PullRefreshAndBottomLoadListView.OnLoadMoreDataListener;
import com.calvivik.view.widget.RefreshableListView.OnRefreshListener;
import com.calvivik.view.widget.SwipeListView;
import com.calvivik.view.widget.SwipeListViewListener;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class DirectoryItemFragment extends DocBaseFragment implements SwipeListViewListener,OnLoadMoreDataListener,
																		OnClickListener,SwipeListView.OffSet{

	/**
	 * Number of the last page requested. loadDataWithoutThread increments it before each request,
	 * so a value of 0 means the next fetch asks for page 1. getKeyWord, search and a first load
	 * reset it to 0.
	 */
	private int pageIndex = 0;
	
	private DocDirectoryItemAdapter mAdapter;
	 
	private View rootView;
	/**
	 * Backing list shared by every adapter created here. A first load replaces its contents, and
	 * load-more appends to it.
	 */
	private List<DocDireDataBean> allList = new ArrayList<DocDireDataBean>();
	/**
	 * Last trimmed filter text. It starts as "", not null, so searches take the categoryname
	 * branch of the URL.
	 */
	private String keyWord = "";
	
	/**
	 * Updated from the server's ishavenext field, which must be "1", after each successful page;
	 * it decides whether load-more fetches anything.
	 */
	private boolean hasNext;
	private String directoryId;
	private EditText filterEditText;
	/**
	 * Makes the initial header setup, refresh and cache restore run only once per fragment
	 * instance.
	 */
	private boolean isFirst;
	private SwipeListView swipeListView;
	private Callbacks mListener;
	/**
	 * The refresh task currently in flight, kept so that a newer refresh can cancel it.
	 */
	private AsyncTask<Void,Void,ArrayList<DocDireDataBean>> task;
	
	/**
	 * No-argument constructor for framework re-creation; the ids and callback stay unset on this
	 * path.
	 */
	public DirectoryItemFragment() {}
		
	@SuppressLint("ValidFragment")
	public DirectoryItemFragment(String tmoduleid,String tscopeid,String tdirectoryId,Callbacks dataChangeCallbacks) {
		this.moduleid = tmoduleid;
		this.scopeid = tscopeid;
		this.directoryId = tdirectoryId;
		mListener = dataChangeCallbacks;
    }
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// The root view is kept across view re-creation, so it is inflated only the first time.
		if(rootView == null){
			rootView = inflater.inflate(R.layout.doc_home_item_layout, container, false);
		}
		swipeListView = (SwipeListView)findViewById(R.id.lsit_view);
		swipeListView.setonRefreshListener(new OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				// The refresh uses getKeyWord, which resets pageIndex to 0 when the filter text
				// has changed.
				loadData(true,getKeyWord());
				
			}
		});
		swipeListView.setSwipeListViewListener(this);
		swipeListView.setLoadMoreDataListener(this);
		swipeListView.setOffSet(this);
		// Load-more stays off until a page reports that more results exist.
		swipeListView.setHasNext(false);	
		
		mAdapter = new DocDirectoryItemAdapter(getActivity(),allList);
		swipeListView.setAdapter(mAdapter);
		initSwipeListView(swipeListView);
		
		findViewById(R.id.to_top_btn).setOnClickListener(this);
		// A kept rootView may still be attached to an earlier container, so it is detached before
		// being returned and added again.
		ViewGroup parent = (ViewGroup)rootView.getParent();
        if(parent != null){    
            parent.removeView(rootView);    
        }
		
		return rootView;
	}
	
	private void initData(){
			// Reads the list that loadData wrote on its last successful first-page load. A missing
			// or empty cache leaves allList untouched.
			List<DocDireDataBean> list = (List<DocDireDataBean>) ObjectToFile.readObject(getUUID());
			if(list != null && list.isEmpty() == false){
				allList.addAll(list);
				mAdapter.notifyDataSetChanged();
			}
	}
	
	private void addHeaderView(){
		filterEditText = (EditText)rootView.findViewById(R.id.condition_text);
		filterEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Every edit to the filter box triggers search, which restarts from page 1 with
				// the new text.
				search();
			}
		});
		
	}
	
	public String getKeyWord(){
		if(filterEditText != null){
			// The comparison ignores case. For example, with keyWord "abc" and box text " ABC ",
			// the trimmed text "ABC" matches, so neither pageIndex nor keyWord changes. Only a
			// real change resets the page counter.
			if(!keyWord.equalsIgnoreCase(filterEditText.getText().toString().trim())){
				pageIndex = 0;
				keyWord = filterEditText.getText().toString().trim();
			}
		}
		return keyWord;
	}
	
	private String getUUID(){
		// Builds the cache key. With moduleid "5", scopeid "2" and directoryId "17", the key is
		// "5,2,dirctioryitem_17". With an empty directoryId, the key ends in
		// "dirctioryitem_maindirect".
		return StringUtil.isEmpty(directoryId)?moduleid+","+scopeid+","+"dirctioryitem_maindirect":
										moduleid+","+scopeid+",dirctioryitem_"+directoryId;
	}
	
	@Override
	public void onActivityCreated(android.os.Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if(isFirst == false){
			isFirst = !isFirst;
			// The filter box is wired only when the list is empty, so in other cases
			// filterEditText stays null and getKeyWord returns the stored keyword. initData runs
			// after the refresh starts, and the refresh's first-load result later clears and
			// replaces what it adds.
			if(allList.size() == 0){
				addHeaderView();
				swipeListView.onRefreshStart();
				swipeListView.onRefresh();
			}
			initData();
		}
		
	}
	
	private void loadData(final boolean isFirstLoad,final String keyWord){
		if(task != null){
			// Cancelling the old task means its onPostExecute does not run, so only the latest
			// refresh updates the list.
			task.cancel(true);
		}
		task = null;
		task = new AsyncTask<Void, Void, ArrayList<DocDireDataBean>>(){
			
			@Override
			protected ArrayList<DocDireDataBean> doInBackground(Void... params) {
				if(isFirstLoad){
					// The page counter is reset inside the background work, so the request that
					// follows asks for page 1.
					pageIndex = 0;
				}
				return loadDataWithoutThread(keyWord);
			}
	        protected void onPostExecute(ArrayList<DocDireDataBean> result) {
	        	// A null result leaves the list as it was. Null comes back when there is no
	        	// activity, when the server answers "error", or when the request fails. The
	        	// refresh indicator is still closed below.
	        	if(result != null){
	        		if(isFirstLoad == true){
	        			// Only a first-page load is cached and replaces the list; any other load
	        			// appends to it.
	        			ObjectToFile.writeObject(result,getUUID());
	        			allList.clear();	        			
	        		}
	        		allList.addAll(result);
	        		mAdapter = new DocDirectoryItemAdapter(getActivity(),allList);
	        		swipeListView.setAdapter(mAdapter);
	        		
	        		if(hasNext == false){
						swipeListView.setHasNext(false);
					}else{
						swipeListView.setHasNext(true);
					}
	        	}
	        	
	        	swipeListView.onRefreshComplete();
	        	swipeListView.upEvent();
	        	super.onPostExecute(result);
	        }
		};
		task.execute();
	}
	
	
	
	private ArrayList<DocDireDataBean> loadDataWithoutThread(String keyWord) {
		ArrayList<DocDireDataBean> list = null;
		JSONObject dataObject = null;
		final Activity act = getActivity();
		if(act == null){
			return null;
		}
		// The counter moves forward before the URL is built. If the request throws, it is stepped
		// back. For example, a pageIndex of 2 requests page 3, and a failure restores it to 2 so
		// the same page is asked for again.
		pageIndex++;
		try {
			String url = "";
			// A null keyword leaves out categoryname. Any other keyword, including "", is
			// URL-encoded as UTF-8 and sent.
			if(keyWord == null){
				url = Constants.serverAdd.replace("/client.do", "")
						+ "/mobile/plugin/2/getCategoryTreeJSON.jsp?parentid="+directoryId+"&pagesize=10&pageindex="
						+ pageIndex + "&scope="+scopeid;
			}else{
				url = Constants.serverAdd.replace("/client.do", "")
						+ "/mobile/plugin/2/getCategoryTreeJSON.jsp?parentid="+directoryId+"&pagesize=10&categoryname="+URLEncoder.encode(keyWord, "UTF-8")+"&pageindex="
						+ pageIndex + "&scope="+scopeid;
			}

			dataObject = EMobileHttpClient.getInstance(act).getAndGetJson(url);
		} catch (Exception e) {
			e.printStackTrace();
			pageIndex--;
		}
		if (dataObject != null) {
			// On an "error" result, an empty list is written under a scope-based key that differs
			// from getUUID, a relogin toast is posted to the UI thread, and null is returned.
			if (JSonUtil.getString(dataObject, "result").equals("error")) {
				ObjectToFile.writeObject(new ArrayList<DocDireDataBean>(), "Document_Capital_Channels_new_" + scopeid);
				act.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ActivityUtil.DisplayToast(act,
								act.getResources().getString(R.string.relogin_for_data_changed_));
					}
				});
				return null;
			} else {
				hasNext = "1".equals(JSonUtil.getString(dataObject, "ishavenext"));
				// A pageindex from the server replaces the local counter when it parses as an int;
				// otherwise the local value is kept.
				pageIndex = NumberUtils.toInt(JSonUtil.getString(dataObject, "pageindex"), pageIndex);
				JSONArray listArray = JSonUtil.getJSONArray(dataObject,"list");
				if (listArray != null) {
					list = new ArrayList<DocDireDataBean>();
					for (int i = 0; i < listArray.length(); i++) {
						try {
							JSONObject item = listArray.getJSONObject(i);
							DocDireDataBean dataBean = new DocDireDataBean();
							// A showtype of "1" marks a directory row, with the directory fields
							// filled in. Any other value builds a document row.
							if ("1".equals(JSonUtil.getString(item, "showtype"))) {
								dataBean.setDirectory(true);
								DocDirBean dirBean = new DocDirBean();
								dataBean.setDirBean(dirBean);
								dirBean.setCancreate("true".equals(JSonUtil.getString(item, "cancreate")));
								dirBean.setCategoryname(JSonUtil.getString(item, "categoryname"));
								dirBean.setDocall(JSonUtil.getString(item, "docall"));
								dirBean.setDocnew(JSonUtil.getString(item, "docnew"));
								dirBean.setId(JSonUtil.getString(item, "id"));
							} else {
								dataBean.setDirectory(false);
								DocHomeBean bean = new DocHomeBean();
								bean.setDocid(JSonUtil.getString(item, "docid"));
								bean.setDoccreatedate(CalUtil.transTimeStr(JSonUtil.getString(item, "doccreatedate")));
								bean.setDocstatus(JSonUtil.getString(item, "docstatus"));
								bean.setDocstatusid(JSonUtil.getString(item, "docstatusid"));
								bean.setOwner(JSonUtil.getString(item, "owner"));
								bean.setDoctype(JSonUtil.getString(item, "doctype"));
								bean.setOwnerid(JSonUtil.getString(item, "ownerid"));
								bean.setIsnew("1".equals(JSonUtil.getString(item, "isnew")));
								bean.setOwnermobile(JSonUtil.getString(item, "ownermobile"));
								bean.setDocsubject(JSonUtil.getString(item, "docsubject"));
								bean.setLoginid(JSonUtil.getString(item, "ownerloginid"));
								dataBean.setDocuemntBean(bean);
							}
							list.add(dataBean);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		return list;
	}
	
	private View findViewById(int id){
		return rootView.findViewById(id);
	}
	
	private TextView.OnEditorActionListener myOnEditorActionListener = new TextView.OnEditorActionListener(){

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if(actionId == EditorInfo.IME_ACTION_SEARCH){
				hideSoftInput();
				v.clearFocus();
				search();
			}
			return true;
		}
		
	};

	
	public void search (){
		// While a load is running, the user gets a toast instead of a second refresh.
		if(swipeListView.isLoading == true){
			ActivityUtil.DisplayToast(this.activity,
					getString(R.string.loading_data_please_try_to_load));
		}else{
			pageIndex = 0;
			swipeListView.onRefreshStart();
			swipeListView.onRefresh();
		}
	}

	private void initSwipeListView(SwipeListView listView) {
		SettingsManager settings = SettingsManager.getInstance();
		listView.setSwipeMode(settings.getSwipeMode());
		listView.setSwipeActionLeft(settings.getSwipeActionLeft());
		listView.setSwipeActionRight(settings.getSwipeActionRight());
		// The swipe offsets are stored in dp in the settings and converted to pixels here.
		listView.setOffsetLeft(ActivityUtil.convertDpToPixel(getActivity(), settings.getSwipeOffsetLeft()));
		listView.setOffsetRight(ActivityUtil.convertDpToPixel(getActivity(), settings.getSwipeOffsetRight()));
		listView.setAnimationTime(settings.getSwipeAnimationTime());
		listView.setSwipeOpenOnLongPress(settings.isSwipeOpenOnLongPress());
	}

	@Override
	public void onOpened(int position, boolean toRight) {		
	}

	@Override
	public void onClosed(int position, boolean fromRight) {		
	}

	@Override
	public void onListChanged() {		
	}

	@Override
	public void onMove(int position, float x) {		
	}

	@Override
	public int onChangeSwipeMode(int position) {
		return -1;
	}

	@Override
	public void onStartOpen(int position, int action, boolean right) {		
	}

	@Override
	public void onStartClose(int position, boolean right) {		
	}

	@Override
	public void onClickFrontView(int position) {
		if(mListener != null){
			if(mAdapter != null){
				// The click position is one ahead of the adapter data, the same offset leftOffSet
				// uses, so position 1 maps to the first item.
				DocDireDataBean bean = (DocDireDataBean)mAdapter.getdatas().get(position-1);
				if(bean.isDirectory() && bean.getDirBean() != null){
					mListener.onFileSelected(bean.getDirBean());
					return;
				}else{
					
					// With web documents enabled, the document's docDetail page URL is opened in
					// the right pane. Otherwise a native document fragment is opened with the
					// documentid. Both use the key "moduleid,scopeid,docid".
					if(Constants.config != null && Constants.config.hasWebDoc){
						String webdocurl = Constants.serverAdd.replace("/client.do", "")
								+ "/mobile/plugin/networkdisk/docDetail.jsp?docid="+bean.getDocuemntBean().getDocid();
						Bundle bundle = new Bundle();
						bundle.putString("url",  webdocurl);
						((WorkCenterPadActivity) activity).addFragment("","","",webdocurl, 
							moduleid+","+scopeid+","+bean.getDocuemntBean().getDocid(), R.id.right, true,bundle);
					}else{
						Bundle bundle = new Bundle();
						bundle.putString("documentid", bean.getDocuemntBean().getDocid());
						((WorkCenterPadActivity) activity).addFragment(moduleid, scopeid, "", "",
                            moduleid+","+scopeid+","+bean.getDocuemntBean().getDocid(), R.id.right, true,bundle);
					}
				}
				// After a document is opened, its new flag is cleared locally and the row is
				// redrawn.
				if(bean.getDocuemntBean().isIsnew()){
					bean.getDocuemntBean().setIsnew(!bean.getDocuemntBean().isIsnew());
	    			mAdapter.notifyDataSetChanged();
	    		}
			}
		}
    }
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
            // Request code 1000 with a non-empty documentid extra removes that document from the
            // adapter.
            case 1000:
               String docid = data.getStringExtra("documentid");
               if(StringUtil.isNotEmpty(docid)){
            	   mAdapter.removeItem(docid);
               }
            
                break;
            }
        }
    }

	@Override
	public void onClickBackView(int position) {	
	}

	@Override
	public void onDismiss(int[] reverseSortedPositions) {	
	}

	@Override
	public void onChoiceChanged(int position, boolean selected) {	
	}

	@Override
	public void onChoiceStarted() {	
	}

	@Override
	public void onChoiceEnded() {	
	}

	@Override
	public void onFirstListItem() {		
	}

	@Override
	public void onLastListItem() {		
	}

	@Override
	public int leftOffSet(int position) {
		if(mAdapter != null){
			// Position 0 and an absent adapter both fall through to -1.
			if(position >= 1){
				DocDireDataBean bean = (DocDireDataBean)mAdapter.getItem(position-1);
				
				if(bean != null){
					DisplayMetrics dm = ActivityUtil.getDisplayMetrics(getActivity());
					if(bean.isDirectory()){
						// A directory that allows creation slides open to the screen width minus
						// 110 dp, while other directories get 0. For example, a 1080 px wide
						// screen at density 2 gives 1080 - 220 = 860.
						return bean.getDirBean().isCancreate()?dm.widthPixels-ActivityUtil.convertDpToPixel(getActivity(),110): 0;
					}else{
						SettingsManager settings = SettingsManager.getInstance();
						// Document rows use the configured left swipe offset.
						return ActivityUtil.convertDpToPixel(getActivity(), settings.getSwipeOffsetLeft());
					}
				}
			}
		}
		return -1;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.to_top_btn:
			// The list scrolls to the top only when it has items.
			if(allList.size() > 0){
				swipeListView.setSelection(0);
			}
			break;

		default:
			break;
		}
	}

	@Override
	public ArrayList loadMoreDatas() throws Exception {
		ArrayList<DocDireDataBean> list = null;
		// A fetch happens only when the last page reported more results; otherwise the method
		// returns null. It uses the stored keyWord, not the current box text.
		if(hasNext == false){
			swipeListView.setHasNext(false);
		}else{
			swipeListView.setHasNext(true);
			list = loadDataWithoutThread(keyWord);
		}
		return list;
	}

	/**
	 * Receives the subdirectory the user tapped.
	 */
	public interface Callbacks {
		void onFileSelected(DocDirBean bean);
	}

	@Override
	public View leftMenuId() {
		// No left menu view is provided.
		return null;
	}

    @Override
    public void updateMenu() {

    }

    @Override
    public void firstNotLoadedDestroy() {
    }

}
