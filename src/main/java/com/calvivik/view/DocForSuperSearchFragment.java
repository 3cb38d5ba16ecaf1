/*
 * Shows paged document search results in a swipeable, pull-to-refresh list in the pad activity's
 * right pane. onCreateView builds a base search URL from the "values" argument bundle and starts a
 * refresh. The refresh listener runs loadData, which calls loadDataWithoutThread on an AsyncTask,
 * and the list's load-more callback calls loadDataWithoutThread too. Both paths share url,
 * pageIndex and hasNext: each fetch moves to the next page, reads the paging flags from the JSON
 * reply and maps each "list" entry to a DocHomeBean. Tapping a row opens that document in a new
 * fragment, as a web page or a native view depending on config.
 */
package com.calvivik.view;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.calvivik.pad.R;
import com.calvivik.pad.WorkCenterPadActivity;
import com.calvivik.view.adapter.DocHomeAdapter;
import com.calvivik.view.base.BaseActivity;
import com.calvivik.view.base.BaseFragment;
import com.calvivik.view.bean.DocHomeBean;
import com.calvivik.view.http.EMobileHttpClient;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.Constants;
import com.calvivik.view.util.JSonUtil;
import com.calvivik.view.util.SettingsManager;
import com.calvivik.view.widget.PullRefreshAndBottomLoadListView;
import com.calvivik.view.widget.RefreshableListView;
import com.calvivik.view.widget.SwipeListView;
import com.calvivik.view.widget.SwipeListViewListener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DocForSuperSearchFragment extends BaseFragment implements SwipeListViewListener,PullRefreshAndBottomLoadListView.OnLoadMoreDataListener,View.OnClickListener{
	private SwipeListView swipeListView;
	/**
	 * The same list instance is handed to DocHomeAdapter in onCreateView, so rows change only by
	 * mutating it and then calling notifyDataSetChanged.
	 */
	private List<DocHomeBean> data;
	private DocHomeAdapter adapter;
	/**
	 * Last page requested; 0 means nothing loaded yet, so the next fetch asks for page 1.
	 */
	private int pageIndex=0;
	private String url;
	/**
	 * Copied from the server's "ishavenext" flag after each successful reply; loadMoreDatas
	 * fetches only while it is true.
	 */
	private boolean hasNext;
	private Bundle searchvValues;
	/**
	 * The running refresh, kept so a newer refresh or onDestroy can cancel it.
	 */
	private AsyncTask<Void,Void,ArrayList<DocHomeBean>> task;
	private boolean isAllScreen;
	public DocForSuperSearchFragment() {
		data=new ArrayList<DocHomeBean>(1);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view=inflater.inflate(R.layout.doc_for_super_search_layout, null);
		Bundle bundle=getArguments();
		// May be null, in which case the URL carries only the method and func parameters.
		searchvValues=bundle.getBundle("values");
		String titleString=bundle.getString("title");
		isAllScreen=bundle.getBoolean("isAllScreen",false);
		TextView title = (TextView) view.findViewById(R.id.title);
		title.setText(titleString);
		view.findViewById(R.id.back).setOnClickListener(this);
		
		swipeListView=(SwipeListView) view.findViewById(R.id.lsit_view);
		
		swipeListView.setonRefreshListener(new RefreshableListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				loadData(true);
			}
		});
		swipeListView.setSwipeListViewListener(this);
		swipeListView.setLoadMoreDataListener(this);
		adapter=new DocHomeAdapter(getActivity(), data, false);
		swipeListView.setAdapter(adapter);
		swipeListView.setHasNext(false);
		initSwipeListView(swipeListView);
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append(Constants.serverAdd+"?method=getjson&func=search");
		if(searchvValues!=null){
			// Keys are appended as-is, but each value is URL-encoded as UTF-8, and a missing or
			// non-string value becomes empty; for example keyword "a b" is appended as
			// "&keyword=a+b".
			for(String key:searchvValues.keySet()){
				String value=searchvValues.getString(key,"");
				try {
					value=URLEncoder.encode(value,"UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				stringBuffer.append("&"+key+"="+value);
			}
		}
		// url must be set before the refresh below, because the refresh listener's loadData builds
		// its request from it.
		url=stringBuffer.toString();
		swipeListView.onRefreshStart();
		swipeListView.onRefresh();
		return view;
	}
	
	/**
	 * Applies the shared SettingsManager swipe settings, converting the stored left and right
	 * offsets from dp to pixels for this screen.
	 */
	private void initSwipeListView(SwipeListView swipeListView) {
		SettingsManager settings = SettingsManager.getInstance();
		swipeListView.setSwipeMode(settings.getSwipeMode());
		swipeListView.setSwipeActionLeft(settings.getSwipeActionLeft());
		swipeListView.setSwipeActionRight(settings.getSwipeActionRight());
		swipeListView.setOffsetLeft(ActivityUtil.convertDpToPixel(getActivity(), settings.getSwipeOffsetLeft()));
		swipeListView.setOffsetRight(ActivityUtil.convertDpToPixel(getActivity(), settings.getSwipeOffsetRight()));
		swipeListView.setAnimationTime(settings.getSwipeAnimationTime());
		swipeListView.setSwipeOpenOnLongPress(settings.isSwipeOpenOnLongPress());
	}
	
	private void loadData(final boolean isclearData){
		// A cancelled AsyncTask does not run onPostExecute, so an older request cannot append its
		// rows after this newer one.
		if(task!=null){
			task.cancel(true);
		}
		task = null;
		task=new AsyncTask<Void, Void, ArrayList<DocHomeBean>>() {
			@Override
			protected ArrayList<DocHomeBean> doInBackground(Void... params) {
				// Resetting to 0 lets loadDataWithoutThread's increment request page 1 again.
				if(isclearData) pageIndex = 0;
				return loadDataWithoutThread();
			}
			@Override
			protected void onPostExecute(ArrayList<DocHomeBean> result) {
				// A null result from a failed request or a reply without "list" keeps the current
				// rows, but the refresh indicator is still closed below.
				if(result!=null){
					if (isclearData) {
						data.clear();
					}
					data.addAll(result);
					adapter.notifyDataSetChanged();
					if(!hasNext){
						swipeListView.setHasNext(false);
					}else{
						swipeListView.setHasNext(true);
					}
					
				}
				swipeListView.onRefreshComplete();
				super.onPostExecute(result);
			}
		}.execute();
	}
	/**
	 * Cancelling here stops a late result from reaching the adapter and list view after the
	 * fragment is destroyed.
	 */
	@Override
	public void onDestroy() {
		if(task!=null){
			task.cancel(true);
		}
		task = null;
		super.onDestroy();
	}
	/**
	 * Blocking fetch of the next page. It returns null on a request failure or a missing "list",
	 * and an empty list when "list" has no entries.
	 */
	private ArrayList<DocHomeBean> loadDataWithoutThread() {
		ArrayList<DocHomeBean> temp=null;
		JSONObject jsonObject=null;
		// The counter moves before the request and steps back on failure, so a retry asks for the
		// same page: from 2 it requests 3, and on an exception it returns to 2.
		pageIndex++;
		StringBuilder builder = new StringBuilder();
		builder.append(url+"&pageindex="+pageIndex);
		try {
			jsonObject = EMobileHttpClient.getInstance(getActivity()).getAndGetJson(builder.toString());
		} catch (Exception e) {
			// This can run off the main thread, so the toast is posted to the UI thread, and it is
			// skipped when the fragment has no activity.
			final Activity act = getActivity();
			if (act != null) act.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					Toast.makeText(act, act.getString(R.string.failed_to_get_data_form_server), Toast.LENGTH_SHORT).show();
				}
			});
			e.printStackTrace();
			pageIndex--;
		}
		if(jsonObject!=null){
			hasNext = "1".equals(JSonUtil.getString(jsonObject, "ishavenext"));
			// The server's page number overrides the local counter; if it is missing or not
			// numeric, NumberUtils.toInt keeps the local value.
			pageIndex=NumberUtils.toInt(JSonUtil.getString(jsonObject, "pageindex"),pageIndex);
			JSONArray jsonArray=JSonUtil.getJSONArray(jsonObject, "list");
			if(jsonArray!=null){
				temp=new ArrayList<DocHomeBean>();
				for(int i=0;i<jsonArray.length();i++){
					// A malformed entry is skipped and the rest of the page is kept.
					try {
						JSONObject jObject=jsonArray.getJSONObject(i);
						DocHomeBean bean=new DocHomeBean();
						bean.setDocid(JSonUtil.getString(jObject, "docid"));
						bean.setDoccreatedate(JSonUtil.getString(jObject, "doccreatedate"));
						bean.setDocstatus(JSonUtil.getString(jObject, "docstatus"));
						bean.setDocstatusid(JSonUtil.getString(jObject, "docstatusid"));
						bean.setOwner(JSonUtil.getString(jObject, "owner"));
						bean.setDoctype(JSonUtil.getString(jObject, "doctype"));
						bean.setOwnerid(JSonUtil.getString(jObject, "ownerid"));
						// Only the string "1" marks a document as new; any other value or a
						// missing one gives false.
						bean.setIsnew("1".equals(JSonUtil.getString(jObject, "isnew")));
						bean.setOwnermobile(JSonUtil.getString(jObject, "ownermobile"));
						bean.setDocsubject(JSonUtil.getString(jObject, "docsubject"));
						bean.setLoginid(JSonUtil.getString(jObject, "ownerloginid"));
						temp.add(bean);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return temp;
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Asks the hosting activity to remove this fragment from its right pane.
		case R.id.back:
			((WorkCenterPadActivity)getActivity()).removeRightFragMent(this);
			break;
		}
	}
	@Override
	public ArrayList loadMoreDatas() throws Exception {
		ArrayList<DocHomeBean> temp=null;
		if(!hasNext){
			swipeListView.setHasNext(false);
		}else{
			swipeListView.setHasNext(true);
			temp=loadDataWithoutThread();
		}
		return temp;
		
	}
	@Override
	public View leftMenuId() {
		return null;
	}
	/**
	 * This and the other listener callbacks with empty bodies make swipe, choice and menu events
	 * have no effect in this list.
	 */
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
	public void onStartOpen(int position, int action, boolean right) {
		
	}
	@Override
	public void onStartClose(int position, boolean right) {
		
	}
	@Override
	public void onClickFrontView(int position) {
		// list positions are offset by one for the refresh header
		if(Constants.config!=null&&Constants.config.hasWebDoc){
			// A server address ending in "/client.do" loses that suffix before the docDetail page
			// path and the tapped row's docid are appended.
			String webdocurl=Constants.serverAdd.replace("/client.do","") + "/mobile/plugin/networkdisk/docDetail.jsp?docid=" + data.get(position - 1).getDocid();
			Bundle bundle = new Bundle();
			bundle.putString("url", webdocurl);
			bundle.putBoolean("isAllScreen", isAllScreen);
			// The inherited activity field is filled in here when it is still unset.
			if(activity == null)
				activity = (BaseActivity)getActivity();
			((WorkCenterPadActivity)activity).addFragment("", "", "", webdocurl, data.get(position - 1).getDocid(), R.id.right, false, bundle);
		}else{
			// Without web documents, the tapped docid is passed to the activity with the fragment
			// type "2" and no web URL.
			Bundle bundle = new Bundle();
			bundle.putBoolean("isAllScreen", isAllScreen);
			bundle.putString("documentid", data.get(position - 1).getDocid());
			((WorkCenterPadActivity)getActivity()).addFragment("2", null, "", "", data.get(position - 1).getDocid(), R.id.right, false, bundle);
		}
		
	}
	@Override
	public void onClickBackView(int position) {
		
	}
	@Override
	public void onDismiss(int[] reverseSortedPositions) {
		
	}
	@Override
	public int onChangeSwipeMode(int position) {
		// Returns -1 for every row, whatever its position.
		return -1;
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
	public void firstNotLoadedDestroy() {
		
	}
	@Override
	public void updateMenu() {
		
	}
}
