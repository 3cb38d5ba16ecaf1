/*
 * Shows the workflows a user can start, as an expandable list of groups that each hold child
 * entries, and lets a search term narrow that list. The initial load from onActivityCreated, and
 * later loads from the keyboard search action or the search icon, all go through loadData.
 * loadData runs an AsyncTask that fetches and parses JSON from the server, and onPostExecute
 * refills flowList and the adapter. Tapping a child entry builds a page URL from the server
 * address and asks the hosting WorkCenterPadActivity to open it in its right-hand pane. The task
 * field makes sure only the most recent load can update the views.
 */
package com.valberen.view.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.calvivik.pad.R;
import com.calvivik.pad.WorkCenterPadActivity;
import com.calvivik.view.adapter.CreateFlowAdapter;
import com.calvivik.view.base.BaseFragment;
import com.calvivik.view.bean.CreateFlowChildBean;
import com.calvivik.view.bean.CreateFlowMainBean;
import com.calvivik.view.http.EMobileHttpClient;
import com.calvivik.view.util.Constants;
import com.calvivik.view.util.JSonUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateFlowFragment extends BaseFragment{
	
	private View mainView;
	private ExpandableListView listview;
	/**
	 * Holds the load currently in flight; loadData and onDestroyView cancel it, and a cancelled
	 * AsyncTask never delivers onPostExecute, so an older response cannot overwrite a newer one or
	 * touch destroyed views.
	 */
	private AsyncTask<Void, Void, ArrayList<CreateFlowMainBean>> task;
	/**
	 * The same list instance is cleared and refilled on each load, so the adapter built from it
	 * keeps seeing current data.
	 */
	private ArrayList<CreateFlowMainBean> flowList;
	private EditText filterEditText;
	private View edit_layout;
	private TextView title;
	private View loading;
	private CreateFlowAdapter mAdapter;
	
	/**
	 * Returns true for every editor action, so actions other than search are consumed and do
	 * nothing.
	 */
	private TextView.OnEditorActionListener myOnEditorActionListener= new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId,
				KeyEvent event) {
			if(actionId==EditorInfo.IME_ACTION_SEARCH) {
				activity.hideOrShowSoftInput(false, filterEditText);
				v.requestFocus();
				String key=filterEditText.getText().toString().trim();
				loadData(key);
			}
			return true;
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Inflated without a parent; the private findViewById helper reads from mainView, so this
		// assignment must come before any lookup below.
		mainView = inflater.inflate(R.layout.create_flow_layout, null);
		title=(TextView)findViewById(R.id.title);
		title.setText(R.string.create_workflow_title);
		listview=(ExpandableListView)findViewById(R.id.listview);
		edit_layout=findViewById(R.id.edit_layout);
		// Stays hidden until the first load finishes, when onPostExecute makes it visible.
		edit_layout.setVisibility(View.INVISIBLE);
		loading=findViewById(R.id.loading);
		filterEditText=(EditText)findViewById(R.id.filter_edittext);
		filterEditText.setOnEditorActionListener(myOnEditorActionListener);
		listview.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// flowList is null until the first load completes, and positions may be stale
				// after a reload, so both are checked before indexing.
				if(null==flowList||groupPosition>=flowList.size()){
					return false;
				}
				CreateFlowMainBean parentBean=flowList.get(groupPosition);
				ArrayList<CreateFlowChildBean> childs=parentBean.getChildBeans();
				if(null==childs||childPosition>=childs.size()){
					return false;
				}
				CreateFlowChildBean childBean=childs.get(childPosition);
				String url=childBean.getUrl();
				String moduleid="";
				String scopeid="";
				// The "/client.do" suffix is dropped from the server address, the child's relative
				// url is appended, and "view.jsp" becomes "client.jsp"; for example
				// "base/client.do" plus "/a/view.jsp" gives "base/a/client.jsp".
				url=Constants.serverAdd.replace("/client.do", "")+url; 					
				url = url.replace("view.jsp", "client.jsp");
				Bundle bundle=new Bundle();
				bundle.putString("url", url);
				bundle.putBoolean("isNewWorkFlow", true);
				bundle.putString("moduleid", moduleid);
				bundle.putString("scopeid", scopeid);
				bundle.putString("title", getString(R.string.create_workflow_title));
				// The page opens only inside WorkCenterPadActivity; the key passed is moduleid,
				// scopeid and url joined by commas, which is ",,url" here because both ids are
				// empty.
				if (activity instanceof WorkCenterPadActivity) {
					((WorkCenterPadActivity)activity).addFragment(moduleid, scopeid, getString(R.string.create_workflow_title), url, moduleid+","+scopeid+","+url, R.id.right, true, bundle);
				}
				return false;
			}
		});
		findViewById(R.id.search_image).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.hideOrShowSoftInput(false, filterEditText);
				v.requestFocus();
				String key=filterEditText.getText().toString().trim();
				loadData(key);
			}
		});
		return mainView;
	}
	
	@Override
	public void onActivityCreated(Bundle bundle) {
		super.onActivityCreated(bundle);
		// A null keyword requests the unfiltered list.
		loadData(null);
	}
	
	private View findViewById(int id){
		return mainView.findViewById(id);
	}
	
	@Override
	public View leftMenuId() {
		return findViewById(R.id.leftview);
	}
	
	@Override
	public void updateMenu() {
		
	}
	
	@Override
	public void firstNotLoadedDestroy() {
		
	}  
	
	@Override
	public void onDestroyView() {
		if(null!=task){
			task.cancel(false);
			task=null;
		}
		super.onDestroyView();
	}
	
	@SuppressWarnings("deprecation")
	
	private void loadData(final String keyWord) {
		listview.setVisibility(View.INVISIBLE);
		loading.setVisibility(View.VISIBLE);
		loading.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.loading_animation));
		// Cancelling the old task is enough; the field is overwritten just below.
		if(null!=task){
			task.cancel(false);
		}
		task=new AsyncTask<Void, Void, ArrayList<CreateFlowMainBean>>(){
			@Override
			protected ArrayList<CreateFlowMainBean> doInBackground(Void... params) {
				try{
					String url;
					// Only null omits the parameter; a search on blank input trims to "" and still
					// sends "?keyword=" with an empty value.
					if(keyWord==null){
						url=Constants.serverAdd.replace("/client.do","/mobile/plugin/1/createwfdata.jsp");
					}else{
						url=Constants.serverAdd.replace("/client.do","/mobile/plugin/1/createwfdata.jsp?keyword="+URLEncoder.encode(keyWord,"UTF-8"));
					}
					JSONObject json=EMobileHttpClient.getInstance(getActivity()).getAndGetJson(url);
					String errorno=JSonUtil.getString(json, "errorno");
					JSONArray jsonArray;
					// A non-blank errorno makes the result null, which onPostExecute shows as an
					// empty list.
					if(!StringUtils.isBlank(errorno)){
						return null;
					}
					ArrayList<CreateFlowMainBean> list=new ArrayList<CreateFlowMainBean>();
					// Each top-level key is a group id whose value is an array of children; a key
					// whose value is not an array throws JSONException, which is caught here so
					// only that key is skipped.
					for(@SuppressWarnings("unchecked")Iterator<String> iterator=json.keys();iterator.hasNext();){
					     try {
							String key=iterator.next();
							 jsonArray=json.getJSONArray(key);
							 CreateFlowMainBean createFlowMainBean=new CreateFlowMainBean();
							 for(int i=0;i<jsonArray.length();i++){
								JSONObject object=(JSONObject) jsonArray.get(i);
								// The group is added only when its first element is read, so a key
								// with an empty array produces no group, and the group's typename
								// comes from the first element alone.
								if(i==0){  
									 createFlowMainBean.setId(key);
									 createFlowMainBean.setTypename(object.getString("typename"));
									 list.add(createFlowMainBean); 
								 }
								 // If an element lacks "id", "name" or "url", the exception ends
								 // this group early, but the group keeps the children already
								 // added.
								 CreateFlowChildBean createFlowChildBean=new CreateFlowChildBean();
								 createFlowChildBean.setId(object.getString("id"));
								 createFlowChildBean.setName(object.getString("name"));  
								 createFlowChildBean.setUrl(object.getString("url"));
								 createFlowMainBean.addCreateFlowChildBean(createFlowChildBean);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					return list; 
				}catch(Exception e){
					e.printStackTrace();
					try{
						return null;
					}catch(Exception e2){
					}
				}
				return null;
			}
			@Override 
			protected void onPostExecute(ArrayList<CreateFlowMainBean> results) {
				if (null!=flowList) {
					flowList.clear();
				}else{
					flowList=new ArrayList<CreateFlowMainBean>();
				}
				if(null!=results){
					flowList.addAll(results);
				}
				
				listview.setVisibility(View.VISIBLE);
				// The adapter is created only once a load returns data; after that it is updated
				// even with an empty result, so a search with no matches clears the list.
				if(flowList.size()>0||null!=mAdapter){
					if (null==mAdapter) {
						mAdapter=new CreateFlowAdapter(flowList,CreateFlowFragment.this);
						listview.setAdapter(mAdapter);
					}else{
						mAdapter.setFlowList(flowList);
						mAdapter.notifyDataSetChanged();
					}
				}
				
				edit_layout.setVisibility(View.VISIBLE);
				loading.clearAnimation();
				loading.setVisibility(View.GONE);
				super.onPostExecute(results);
			}
		};
		task.execute();
	}
}
