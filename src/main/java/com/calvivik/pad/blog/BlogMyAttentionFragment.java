/*
 * Shows the signed-in user's followed people ("attention" list) in a pull-to-refresh list that
 * loads further pages at the bottom. A group load or a keyword search runs on a worker thread and
 * hands its rows to the handler's thread, where they replace the adapter's list. A separate worker
 * loads the follow groups and, if there are any, turns the title into a drop-down for switching
 * groups. Paging state is shared by all loads and is overwritten by whichever response is parsed
 * last. Tapping a row either broadcasts and closes for the user's own entry, or opens that
 * person's blog fragment.
 */
package com.calvivik.pad.blog;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvivik.pad.R;
import com.calvivik.pad.WorkCenterPadActivity;
import com.calvivik.view.bean.ScreenInfo;
import com.calvivik.view.blog.BlogActivityUtil;
import com.calvivik.view.blog.BlogConstant;
import com.calvivik.view.blog.BlogBaseFragment;
import com.calvivik.view.blog.adapter.BlogMyAttentionAdapter;
import com.calvivik.view.blog.common.AttentionGroup;
import com.calvivik.view.blog.common.AttentionInfo;
import com.calvivik.view.blog.pop.BlogPopMenu;
import com.calvivik.view.common.DensityUtil;
import com.calvivik.view.http.EMobileHttpClientData;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.Constants;
import com.calvivik.view.util.ExceptionWorkAndToast;
import com.calvivik.view.util.SettingsManager;
import com.calvivik.view.widget.BaseSwipeListViewListener;
import com.calvivik.view.widget.PullRefreshAndBottomLoadListView;
import com.calvivik.view.widget.RefreshableListView;
import com.calvivik.view.widget.SwipeListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

// 我的博客 -> 我的关注
public class BlogMyAttentionFragment extends BlogBaseFragment implements View.OnClickListener,RefreshableListView.OnRefreshListener,PullRefreshAndBottomLoadListView.OnLoadMoreDataListener,RefreshableListView.ListViewScrollListener,PullRefreshAndBottomLoadListView.OnLoadMoreDataListenerException{

	private TextView tvBack;
	private TextView tvTitle; 
	private LinearLayout mLoadingLayout;
	private EditText etSearch;
	private View rootView;
	private PullRefreshAndBottomLoadListView myAttentionListView;
	private BlogMyAttentionAdapter mAttentionAdapter;

	/**
	 * The adapter is built on this same list object, so it is only cleared and refilled in place;
	 * assigning a new list would leave the adapter showing the old one.
	 */
	private ArrayList<AttentionInfo> attentionListDatas = new ArrayList<AttentionInfo>();
	private ArrayList<AttentionGroup> attentionGroupsDatas = new ArrayList<AttentionGroup>();
	/**
	 * Only currentIndex4MyAttention is given a start value of 1; pageCount4MyAttention starts at
	 * 0. jsonToObject4MyAttention overwrites both with the server's pagecount and pageindex.
	 */
	private int pageCount4MyAttention,currentIndex4MyAttention = 1;
	private boolean hasNext4MyAttention;
	private String groupId;
	private String searchKey;
	/**
	 * Each first-page load takes the next value and carries it into applyListResult, which drops
	 * any result that is no longer the newest. For example, typing "a" and then "ab" starts loads
	 * 1 and 2; if load 1 finishes last, 1 != 2 and its rows are discarded.
	 */
	private int requestSeq;
	private final static int REQUEST_CODE_SUCCESS = 100;
	private final static int REQUEST_CODE_RELOGIN = 101;
	private final static int REQUEST_CODE_FAILURE = 102;
	/**
	 * The index is a position in attentionGroupsDatas, because showAttentionGroupPop builds the
	 * menu items in that list's order. The list is hidden behind the loading layout until the
	 * handler receives a success or failure message.
	 */
	private BlogPopMenu.BlogPopMenuOnItemClickListener onItemClickListener = new BlogPopMenu.BlogPopMenuOnItemClickListener() {
		@Override
		public void onItemClick(int index) {
			tvTitle.setText(attentionGroupsDatas.get(index).getGroupName());
			groupId = attentionGroupsDatas.get(index).getId();
			initDatasByGroup(groupId);
			mLoadingLayout.setVisibility(View.VISIBLE);
			myAttentionListView.setVisibility(View.GONE);
		}
	};

	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the fragment.
	 * Worker threads use it to reach that thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// The worker posts applyListResult before it sends this message, so on the same queue
			// the rows are already replaced when this runs. This case then syncs the bottom loader
			// with hasNext4MyAttention and ends the refresh animation.
			case REQUEST_CODE_SUCCESS: 
				mLoadingLayout.setVisibility(View.GONE);
				myAttentionListView.setVisibility(View.VISIBLE);
				if(mAttentionAdapter!=null){
					mAttentionAdapter.notifyDataSetChanged();					
				}
				if(hasNext4MyAttention){
					myAttentionListView.setHasNext(true);
				}else{
					myAttentionListView.setHasNext(false);
				}
				myAttentionListView.onRefreshComplete();
				break;
			case REQUEST_CODE_RELOGIN:
				
				break;
			// Unhides the list and stops the refresh spinner, leaving whatever rows were already
			// shown.
			case REQUEST_CODE_FAILURE:
				mLoadingLayout.setVisibility(View.GONE);
				myAttentionListView.setVisibility(View.VISIBLE);
				myAttentionListView.onRefreshComplete();
				break;
			default:
				break;	
			}
		}
	};

	@Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
		super.onCreateView( inflater,  container,  savedInstanceState) ;
		// The view is inflated, wired and loaded only on the first call; later calls reuse the
		// cached rootView.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.blog_attention_layout, container, false);
			initViews(rootView);
			initParmas();
			initListView();
			registerListener();
		}
		// A view can have only one parent, so the cached view is detached from its old container
		// before it is returned for reattachment.
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}
		return rootView;
	}

	@Override
	protected void doAfterReceiveErrorData(int isFirstRequest) {
		if(1 == isFirstRequest){
			if (mHandler != null) {
				mHandler.sendEmptyMessage(REQUEST_CODE_FAILURE);
			}
		}else if(2 == isFirstRequest){
			currentIndex4MyAttention--;
		}
	}

		
	
	@Override
	public void onClick(View v) {
		
	}

	@Override
	protected void onReceiveResponse(Intent intent) {
		
	}
	

	/**
	 * 选择分组查看
	 */
	private void showAttentionGroupPop() {
		// Each group becomes one map with the keys name, id, count and userId, keeping list order
		// so that a menu index maps back to attentionGroupsDatas.
		ArrayList<Map<String, String>> itemList = new ArrayList<Map<String, String>>();
		for (AttentionGroup group : attentionGroupsDatas) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("name", group.getGroupName());
			map.put("id", group.getId());
			map.put("count", group.getCount());
			map.put("userId", group.getUserId());
			itemList.add(map);
		}
		final BlogPopMenu popMenu = new BlogPopMenu(activity, itemList, tvTitle);
		// Replaces the title's listener (the fragment's onClick, which does nothing) so that a tap
		// opens the popup under the title.
		tvTitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popMenu.showAsDropDown(v);
			}
		});
		popMenu.setBlogPopMenuOnItemClickListener(onItemClickListener);
	}
	
	
	/**
	 * Always fetches page 1. The sequence number is taken on the calling thread before the worker
	 * starts, so a later call always outranks this one.
	 */
	private void initDatasByGroup(final String groupId){
		currentIndex4MyAttention = 1;
		final int seq = ++requestSeq;
		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject jsonObject = null;
				try {
					jsonObject = sendAttentionListRequest(currentIndex4MyAttention);
					// The old rows are kept if the request or parsing throws.
					final ArrayList<AttentionInfo> list = jsonToObject4MyAttention(jsonObject);
					if (mHandler != null) {
						// The rows are applied through the handler, so the adapter's list is only
						// changed on the handler's thread.
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								applyListResult(seq, list);
							}
						});
						mHandler.sendEmptyMessage(REQUEST_CODE_SUCCESS);
					}
				} catch (Exception e) {
					showException(jsonObject, 1,e);
				}
			}
		}).start();
	}
	
	private JSONObject sendAttentionListRequest(int pageIndex) throws Exception {
		// Requests 20 rows per page with an empty keyword, using the groupId field; every caller
		// of initDatasByGroup passes that same field.
		return EMobileHttpClientData.getMyAttentionInfosByGroup(Constants.contactItem.id,moduleid,scopeid,groupId, String.valueOf(20), String.valueOf(pageIndex),"");
	}
	

	/**
	 * Runs on the handler's thread. A stale sequence leaves the rows untouched, and a null list
	 * clears them.
	 */
	private void applyListResult(int seq, ArrayList<AttentionInfo> list) {
		if (seq != requestSeq) {
			return;
		}
		attentionListDatas.clear();
		if (list != null) {
			attentionListDatas.addAll(list);
		}
		if (mAttentionAdapter != null) {
			mAttentionAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Uses the same counter as initDatasByGroup, so a late group result cannot overwrite a newer
	 * search result, or the reverse.
	 */
	private void initDatasForSearch(final String searchKey){
		currentIndex4MyAttention = 1;
		final int seq = ++requestSeq;
		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject jsonObject = null;
				try {
					jsonObject = sendSearchAttentionListRequest(currentIndex4MyAttention,searchKey);
					final ArrayList<AttentionInfo> list = jsonToObject4MyAttention(jsonObject);
					if (mHandler != null) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								applyListResult(seq, list);
							}
						});
						mHandler.sendEmptyMessage(REQUEST_CODE_SUCCESS);
					}
				} catch (Exception e) {
					showException(jsonObject, 1,e);
				}
			}
		}).start();
	}
	
	private JSONObject sendSearchAttentionListRequest(int pageIndex,String searchKey) throws Exception {
		// Searches always cover the "all" group with a page size of 1000, so one page normally
		// holds the whole result.
		return EMobileHttpClientData.getMyAttentionInfosByGroup(Constants.contactItem.id,moduleid,scopeid,"all", String.valueOf(1000), String.valueOf(pageIndex),searchKey);
	}
	
	/**
	 * The first page of the current group and the group list load on two independent threads;
	 * either may finish first.
	 */
	private void initListView(){
		mAttentionAdapter = new BlogMyAttentionAdapter(activity,moduleid,scopeid, attentionListDatas);
		myAttentionListView.setAdapter(mAttentionAdapter);
		myAttentionListView.setonRefreshListener(this);
		myAttentionListView.setLoadMoreDataListener(this);
		myAttentionListView.setListViewScrollListener(this);
		myAttentionListView.setLoadMoreDataListenerException(this);
		mLoadingLayout.setVisibility(View.VISIBLE);
		myAttentionListView.setVisibility(View.GONE);
		initDatasByGroup(groupId);
		initAttentionGroupListDatas();
	}

	private JSONObject sendAttentionGroupListRequest() throws Exception{
		return EMobileHttpClientData.getGroupListRequest(Constants.contactItem.id,moduleid,scopeid);
	}
	
	/**
	 * If the request or parsing throws, the error is only printed and the title gets no arrow or
	 * popup. attentionGroupsDatas may already have been cleared by then.
	 */
	private void initAttentionGroupListDatas(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject jsonObject = sendAttentionGroupListRequest();
					attentionGroupsDatas.clear();
					ArrayList<AttentionGroup> list = jsonToObject4AttentionGroups(jsonObject);
					if (null != list) {
						attentionGroupsDatas.addAll(list);
						if (attentionGroupsDatas.size() > 0) {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									tvTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.flow_title_down, 0);
									tvTitle.setCompoundDrawablePadding(DensityUtil.dip2px(activity, 10));
									showAttentionGroupPop();
								}
							});
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	/**
	 * Each of id, userid, groupname and count is read with getString. If any is missing, getString
	 * throws JSONException and the whole parse fails.
	 */
	private ArrayList<AttentionGroup> jsonToObject4AttentionGroups(JSONObject jsonObject) throws Exception { 
		ArrayList<AttentionGroup> list = new ArrayList<AttentionGroup>();
		JSONArray jsonArray = jsonObject.getJSONArray("groupList");
		JSONObject jObject;
		for (int i = 0; i < jsonArray.length(); i++) {
			jObject = jsonArray.getJSONObject(i);
			AttentionGroup attentionGroup = new AttentionGroup();
			attentionGroup.setId(jObject.getString("id"));
			attentionGroup.setUserId(jObject.getString("userid"));
			attentionGroup.setGroupName(jObject.getString("groupname"));
			attentionGroup.setCount(jObject.getString("count"));
			list.add(attentionGroup);
		}
		return list;
	}
	
	/**
	 * The paging fields are set before the rows are read, so they change even if a later row fails
	 * to parse. ishavenext is trimmed before conversion: " 1 " becomes 1, meaning true, and "0"
	 * means false. A non-numeric value makes Integer.valueOf throw NumberFormatException.
	 */
	private ArrayList<AttentionInfo> jsonToObject4MyAttention(JSONObject jsonObject) throws Exception { 
		ArrayList<AttentionInfo> list = new ArrayList<AttentionInfo>();
		pageCount4MyAttention = Integer.valueOf(jsonObject.getString("pagecount"));
		currentIndex4MyAttention =  Integer.valueOf(jsonObject.getString("pageindex"));
		hasNext4MyAttention = Integer.valueOf(jsonObject.getString("ishavenext").trim()) == 1?true:false;
		JSONArray jsonArray = jsonObject.getJSONArray("attentionList");
		JSONObject jsobj;
		for (int i = 0; i < jsonArray.length(); i++) {
			jsobj = jsonArray.getJSONObject(i);
			AttentionInfo attentionInfo = new AttentionInfo();
			attentionInfo.setDeptName(jsobj.getString("deptName"));
			attentionInfo.setImageUrl(jsobj.getString("imageUrl"));
			attentionInfo.setIsNew(jsobj.getString("isnew"));
			attentionInfo.setJobTitle(jsobj.getString("jobtitle"));
			attentionInfo.setSex(jsobj.getString("sex"));
			attentionInfo.setSubName(jsobj.getString("subName"));
			attentionInfo.setUserId(jsobj.getString("userid"));
			attentionInfo.setUserName(jsobj.getString("username"));
			list.add(attentionInfo);
		}
		return list;
	}

	private void initSwipeListView(SwipeListView listView) {
		SettingsManager settings = SettingsManager.getInstance();
		listView.setSwipeMode(settings.getSwipeMode());
		listView.setSwipeActionLeft(settings.getSwipeActionLeft());
		listView.setSwipeActionRight(settings.getSwipeActionRight());
		// The left offset is three fifths of the screen width. For example, 1280 px gives 1280 * 3
		// / 5 = 768 px.
		listView.setOffsetLeft(new ScreenInfo(activity).getWidthPixels() * 3 / 5);
		listView.setOffsetRight(ActivityUtil.convertDpToPixel(activity, settings.getSwipeOffsetRight()));
		listView.setAnimationTime(settings.getSwipeAnimationTime());
		listView.setSwipeOpenOnLongPress(settings.isSwipeOpenOnLongPress());
	}

	private void initViews(View view) {
		tvBack = (TextView) view.findViewById(R.id.back);
		tvTitle = (TextView) view.findViewById(R.id.blog_attention_layout_tv_title);
		mLoadingLayout = (LinearLayout) view.findViewById(R.id.fullscreen_loading_style);
		myAttentionListView = (PullRefreshAndBottomLoadListView) view.findViewById(R.id.blog_attention_layout_lv_myAttentionList);
		etSearch = (EditText) view.findViewById(R.id.condition_text);
	}

	/**
	 * "all" is the group that the first load in initListView requests, so this must run before
	 * initListView, as onCreateView orders it.
	 */
	private void initParmas() {
		groupId = "all";
		etSearch.setHint(activity.getString(R.string.please_input_keywork));
	}

	private void registerListener() {
		tvTitle.setOnClickListener(this);
		// Every text change starts a new first-page load; requestSeq keeps only the newest result.
		etSearch.addTextChangedListener(textWatcher);
		myAttentionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Rows start at list position 1, so position 1 is attentionListDatas[0].
				AttentionInfo attentionInfo = attentionListDatas.get(position-1);
				// For the signed-in user's own entry, two broadcasts with
				// SEND_BROADCAST_CODE_4_MYSELF are sent and the activity is closed. Any other
				// entry opens that user's blog in R.id.right, passing the name, id and image URL.
				if(attentionInfo.getUserId().equals(Constants.contactItem.id)){
					Intent intent = new Intent();
					intent.setAction("com.calvivik.pad.blog.broadcast");
					intent.putExtra("RequestCode", BlogConstant.SEND_BROADCAST_CODE_4_MYSELF);
					activity.sendBroadcast(intent);
					Intent it = new Intent("com.calvivik.pad.updatalistformWebView");
				    it.putExtra("RequestCode", BlogConstant.SEND_BROADCAST_CODE_4_MYSELF);
				    activity.sendBroadcast(it);
					BlogActivityUtil.getInstance().closeActivity();
				}else{
					Bundle bundle = new Bundle();
					bundle.putString("userName",attentionInfo.getUserName());
					bundle.putString("userId",attentionInfo.getUserId());
					bundle.putString("imageUrl", attentionInfo.getImageUrl());
					((WorkCenterPadActivity)activity).addFragment(moduleid,
 	 						scopeid,
 	 						"","",
 	 						"IDENTIFIER_4_OTHERS_BLOG", 
 	 						R.id.right, 
 	 						false,
 	 						bundle);	
				}
				
			}
		});
		
		tvBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Back is handled only when the host is a WorkCenterPadActivity; otherwise the tap
				// does nothing.
				if(activity instanceof WorkCenterPadActivity)
				((WorkCenterPadActivity)activity).removeRightFragMent(BlogMyAttentionFragment.this);
			}
		});

	}

	final private TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Text that is blank after trimming counts as no search. For example, "  " sets
			// searchKey to "" and reloads the current group, while " ab" searches with the
			// untrimmed text.
			if (s.toString().trim().length() > 0) {
				searchKey = s.toString();
				initDatasForSearch(searchKey);
			} else {
				searchKey = "";
				initDatasByGroup(groupId);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

		}

	};
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the back key, so it does not reach super.onKeyDown.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
		
	class MyAttentionListClickListener extends BaseSwipeListViewListener {

		public MyAttentionListClickListener() {
		}

		@Override
		public void onClickFrontView(int position) {
			// Same row mapping and own-versus-other handling as the list's item click listener.
			AttentionInfo attentionInfo = attentionListDatas.get(position-1);
			if(attentionInfo.getUserId().equals(Constants.contactItem.id)){
				Intent intent = new Intent();
				intent.setAction("com.calvivik.pad.blog.broadcast");
				intent.putExtra("RequestCode", BlogConstant.SEND_BROADCAST_CODE_4_MYSELF);
				activity.sendBroadcast(intent);
				Intent it = new Intent("com.calvivik.pad.updatalistformWebView");
			    it.putExtra("RequestCode", BlogConstant.SEND_BROADCAST_CODE_4_MYSELF);
			    activity.sendBroadcast(it);
				BlogActivityUtil.getInstance().closeActivity();
			}else{
				Bundle bundle = new Bundle();
				bundle.putString("userName",attentionInfo.getUserName());
				bundle.putString("userId",attentionInfo.getUserId());
				bundle.putString("imageUrl", attentionInfo.getImageUrl());
				((WorkCenterPadActivity)activity).addFragment(moduleid,
							scopeid,
							"","",
							"IDENTIFIER_4_OTHERS_BLOG", 
							R.id.right, 
							false,
							bundle);	
			}
		}
	}
	
	@Override
	public void moreDataException(Exception e) {
		// Undoes the increment made in loadMoreDatas before its request, and then shows the
		// exception as a toast.
		currentIndex4MyAttention--;
		ExceptionWorkAndToast.ExceptionToast(activity, e);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisiableItem,
			int visibleItemCount, int totalItemCount) {
		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}

	@Override
	public ArrayList loadMoreDatas() throws Exception {
		// Returns null when there is no next page or parsing fails. The page index is advanced
		// before the request. A throwing request leaves the method with the index already
		// advanced, and moreDataException steps it back. The search or group endpoint is chosen by
		// whether searchKey is empty.
		ArrayList<AttentionInfo> list = null;
		if(!hasNext4MyAttention){
			myAttentionListView.setHasNext(false);
		}else{
			myAttentionListView.setHasNext(true);
			currentIndex4MyAttention++;
			JSONObject jsonObject = TextUtils.isEmpty(searchKey) ? sendAttentionListRequest(currentIndex4MyAttention) : sendSearchAttentionListRequest(currentIndex4MyAttention, searchKey);
			try {
				list = jsonToObject4MyAttention(jsonObject);
			} catch (Exception e) {
				showException(jsonObject, 2,e);
			}
		}
		return list;
	}
	
	@Override
	public void onRefresh() {
		currentIndex4MyAttention = 1;
		// The keyword is re-read from the field, so the refresh repeats the current search, or the
		// group load if the field is empty.
		searchKey = etSearch.getText().toString();
		if (TextUtils.isEmpty(searchKey)) {
			initDatasByGroup(groupId);
		} else {
			initDatasForSearch(searchKey);
		}
	}

	@Override
	public View leftMenuId() {
		// Returns null, so this fragment supplies no left menu view.
		return null;
	}

	@Override
	public void firstNotLoadedDestroy() {

	}

	@Override
	public void updateMenu() {

	}
}
