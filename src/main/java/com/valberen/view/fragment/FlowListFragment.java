/*
 * Shows one module and scope's workflow list in a swipe list, fetched page by page through the
 * getwfpages call and filtered by keyword, type popup and advanced-search fields. Every kind of
 * refresh (the first one queued from onAttach, a keyword search, a type pick, an advanced-search
 * result, a broadcast or onResume) asks list_view to refresh, with this fragment registered as its
 * refresh listener, and so reaches onRefresh, loadData and loadDataFromeServer. The refresh
 * callback replaces listItems, rebuilds the adapter and caches the list in a file that initView
 * reads back. Paging fields and listtypes are rewritten by each response and read by loadMoreDatas
 * and the type popup. Batch submission can first collect a signature opinion, then posts the
 * checked ids.
 */
package com.valberen.view.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.R;
import com.calvivik.pad.WorkCenterPadActivity;
import com.calvivik.view.ListAdvanceSearchActivity;
import com.calvivik.view.SubMigSignActivity;
import com.calvivik.view.WebViewActivity;
import com.calvivik.view.adapter.FlowListAdapter;
import com.calvivik.view.adapter.WorkCenterContionPopAdapter;
import com.calvivik.view.base.BaseFragment;
import com.calvivik.view.bean.FlowListItem;
import com.calvivik.view.bean.ListCondition;
import com.calvivik.view.bean.WorkCenterBean;
import com.calvivik.view.blog.adapter.ListConditionAdapter;
import com.calvivik.view.common.ObjectToFile;
import com.calvivik.view.http.EMobileHttpClient;
import com.calvivik.view.sqlite.EM_DBHelper;
import com.calvivik.view.task.Callback;
import com.calvivik.view.task.EMobileTask;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.CalUtil;
import com.calvivik.view.util.Constants;
import com.calvivik.view.util.ExceptionWorkAndToast;
import com.calvivik.view.util.SettingsManager;
import com.calvivik.view.widget.BaseSwipeListViewListener;
import com.calvivik.view.widget.PopLayout;
import com.calvivik.view.widget.PullRefreshAndBottomLoadListView;
import com.calvivik.view.widget.RefreshableListView;
import com.calvivik.view.widget.SwipeListView;
import com.calvivik.view.widget.WorkCenterPopWindow;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the list's refresh, load-more and load-more-error listener and as click listener for its
 * own buttons, so all these callbacks read and write the same filter and paging fields.
 */
public class FlowListFragment extends BaseFragment implements RefreshableListView.OnRefreshListener,
		PullRefreshAndBottomLoadListView.OnLoadMoreDataListener, View.OnClickListener,
		PullRefreshAndBottomLoadListView.OnLoadMoreDataListenerException {

	/**
	 * A refresh asks the server for type ids (isneedgetwfids=1) and replaces the whole list;
	 * TYPE_ON_MORE fetches the page after currentpage.
	 */
	private static final int TYPE_ON_REFRESH = 1;
	private static final int TYPE_ON_MORE = 2;
	/**
	 * Request codes told apart in onActivityResult: 100 returns advanced-search filters, 101
	 * returns a signature opinion.
	 */
	private final int ADVANCE_SEARCH_REQUEST_CODE = 100;
	/**
	 * Message the handler turns into an empty adapter plus the first refresh.
	 */
	private final static int LOAD_DATA_LISTVIEW = 3;
	private final int FLOW_SIGN_REQUEST = 101;
	/**
	 * Paging state from the last response: a missing pageindex gives 1, a missing pagesize or
	 * ishavenext gives 0, and hasnext 0 stops loadMoreDatas from requesting.
	 */
	private int pagesize;
	private int currentpage = 1;
	private int hasnext;
	protected List<FlowListItem> listItems = new ArrayList<FlowListItem>();
	private SwipeListView list_view;
	public FlowListAdapter listAdapter;
	private View view;
	private PopupWindow conditionPop;
	private View search_layout;
	private View condition_layout;
	private View advanced_search;
	private EditText keytext;
	private View searchbtn;

	/**
	 * allParents is the left popup column: an all-types head row, then only parent types that own
	 * at least one listed child.
	 */
	private List<ListCondition> allParents = new ArrayList<ListCondition>();
	/**
	 * Child types whose id appears in listtypes, across all parents.
	 */
	private List<ListCondition> allChilds = new ArrayList<ListCondition>();
	/**
	 * Right popup column for the chosen parent, always headed by a row with flowId -1.
	 */
	private List<ListCondition> currChilds = new ArrayList<ListCondition>();
	private ListConditionAdapter canditonParentAdapter;
	private ListConditionAdapter canditonChildAdapter;
	private View head;
	private boolean isneedremark;//移动端是否需要签字意见
	private String signMark = "";//签字意见
	private View menu_layout;
	/**
	 * Request id filter set by advanced search and sent as detailid on every request.
	 */
	private String flowRequestId = "";
	private String flowId;
	private String selects_user = "";
	private String selects_user_name = "";
	/**
	 * Built in initView from moduleid and scopeid, so each module and scope keeps its own cached
	 * list.
	 */
	private String objectFileName;//获取最后一次列表
	/**
	 * Archive filter; 1 is the value it returns to when the keyword changes or advanced search
	 * sends none.
	 */
	private int archivestatus = 1;
	/**
	 * Date range choice read by getSearchBeginTime and getSearchEndTime; only 5 uses the custom
	 * begin and end fields.
	 */
	private int currDatesSelect = 0;
	private String listCustomBeginTime;
	private String listCustomEndTime;
	/**
	 * Comma-separated child type ids from the last refresh response; isFlowCanShow splits it to
	 * decide which types the popup lists.
	 */
	private String listtypes;
	/**
	 * May carry a 1000000 offset, which getParentId strips before sending.
	 */
	private String currParentSelectId;
	private String currChildSelectedId;
	private String listtypestr;
	/**
	 * Filled by isFlowCanShow with the parent ids of listed children; isParentCanShow looks
	 * parents up here.
	 */
	private Set<String> listtypesParents = new TreeSet<String>();

	/**
	 * Positions in the popup columns; currParentSelect 0 is the all-types row.
	 */
	private int currParentSelect;
	private int currChildSelect;

	private View leftview;
	/**
	 * Keyword sent with the last request; compared with the text box to decide whether a search
	 * resets the other filters.
	 */
	private String currKey = "";

	private View bottom_layout;
	/**常用语*/
	private String phrase="";
	
	/**
	 * Read when the popup is first built and used to lift it above the header.
	 */
	private int work_center_head_heigh;
	/**
	 * Name of the chosen parent type, shown as listtypestr when the child all-types row is picked.
	 */
	private String parentName;

	public static final BaseFragment newInstance() {
		BaseFragment fragment = new FlowListFragment();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Inflated with no parent; the returned tree is the fragment's whole view.
		view = inflater.inflate(R.layout.work_center_list_content_advance,
				null);
		// Must run before the key listener can fire, since it sets list_view, which the listener
		// reads.
		initView(view);
		bottom_layout = view.findViewById(R.id.bottom_layout);
		
		view.findViewById(R.id.batch_submission).setOnClickListener(this);
		view.findViewById(R.id.cancle).setOnClickListener(this);
		search_layout = view.findViewById(R.id.search_layout);

		condition_layout = view.findViewById(R.id.condition_layout);
		condition_layout.setVisibility(View.VISIBLE);
		condition_layout.setOnClickListener(this);

		advanced_search = view.findViewById(R.id.advanced_search);
		advanced_search.setVisibility(View.VISIBLE);
		advanced_search.setOnClickListener(this);

		keytext = (EditText) view.findViewById(R.id.condition_text);
		keytext.setHint(getString(R.string.input_title_key_word));
		keytext.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// While a load runs the key is ignored. Returning
				// false lets the EditText still handle the key.
				if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
					if (list_view.isLoading) {
						return false;
					}
					// A changed keyword clears every other filter back to its default, so a new
					// search covers all types, dates and creators; searching the same keyword
					// again keeps them. Example: currKey "report", box "invoice" resets; box
					// "report" does not.
					if(currKey==null)	currKey="";
					if(!currKey.equals(keytext.getText().toString())){
						currParentSelect=0;
						currChildSelect=0;
						currParentSelectId="";
						currChildSelectedId = "";
						flowId = "";
						selects_user="";
						selects_user_name="";
						archivestatus=1;
						currDatesSelect = 0;
						listCustomBeginTime = "";
						listCustomEndTime = "";
						listtypes="";
						parentName="";
						listtypestr="";
					}
					// doSearch repeats the loading check and shows a toast in that case.
					doSearch();
				}
				return false;
			}
		});
		searchbtn = view.findViewById(R.id.search_image);
		searchbtn.setOnClickListener(this);
		// 注册广播，我的请求列表的webview发送未读时
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.calvivik.pad.updatalistformWebView");
		// Registered on the application context, which is the same context onDestroy unregisters
		// from.
		activity.getApplicationContext().registerReceiver(receiver, filter);
		
		// Default shown name for the type filter until a parent is picked.
		parentName=getString(R.string.all_type);
		return view;
	}
	private void initView(View view) {
		try {
			head = view.findViewById(R.id.head);
			leftview = view.findViewById(R.id.leftview);

			menu_layout = view.findViewById(R.id.rightview);
			menu_layout.setVisibility(View.VISIBLE);
			menu_layout.setOnClickListener(this);
			
			
			TextView titleText = (TextView) view.findViewById(R.id.title);
			titleText.setText(title);
			list_view = (SwipeListView) view.findViewById(R.id.list_view);
			
			
			initSwipeListView(list_view);
			list_view.setonRefreshListener(this);
			list_view.setLoadMoreDataListener(this);
			list_view.setLoadMoreDataListenerException(this);
			list_view.setSwipeListViewListener(new FlowListClickListenter());
			ArrayList<FlowListItem> object = null;
			try {
				// Reads the list cached by the last successful refresh; a read failure is only
				// logged so the screen still opens, just empty.
				objectFileName = "FlowFragment_" + moduleid + "_" + scopeid;
				object = (ArrayList<FlowListItem>) ObjectToFile
						.readObject(objectFileName);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// An adapter is set here only for a non-empty cache; otherwise the LOAD_DATA_LISTVIEW
			// message supplies one.
			if (object != null && !object.isEmpty()) {
				listItems.addAll(object);
				listAdapter = new FlowListAdapter(activity, listItems,list_view);
				list_view.setAdapter(listAdapter);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	
	/**
	 * Copies swipe mode, actions, animation time and long-press behaviour from SettingsManager;
	 * the two offsets are stored in dp and converted to pixels for this activity.
	 */
	private void initSwipeListView(SwipeListView listView) {
		SettingsManager settings = SettingsManager.getInstance();
		listView.setSwipeMode(settings.getSwipeMode());
		listView.setSwipeActionLeft(settings.getSwipeActionLeft());
		listView.setSwipeActionRight(settings.getSwipeActionRight());
		listView.setOffsetLeft(ActivityUtil.convertDpToPixel(activity, settings.getSwipeOffsetLeft()));
		listView.setOffsetRight(ActivityUtil.convertDpToPixel(activity, settings.getSwipeOffsetRight()));
		listView.setAnimationTime(settings.getSwipeAnimationTime());
		listView.setSwipeOpenOnLongPress(settings.isSwipeOpenOnLongPress());
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The message is queued rather than handled here, so the first adapter and refresh are set
		// up later by handleMessage on the handler's thread, not inside onAttach.
		handler.sendEmptyMessage(LOAD_DATA_LISTVIEW);
	}

	@Override
	public void onResume() {
		// A static flag on WorkCenterPadActivity asks for a fresh load whenever this fragment
		// resumes.
		if(WorkCenterPadActivity.isflowRefresh){
			list_view.onRefreshStart();
			list_view.onRefresh();
		}
		super.onResume();
		if (list_view != null) {
			list_view.upEvent();
		}
	}

	@Override
	public void firstNotLoadedDestroy() {
		onPause();
	}

	/**
	 * Builds the background callable plus success and error callbacks for one request type and
	 * hands them to EMobileTask.doAsync with the network-request message.
	 */
	private void loadData(int model, String currPage, String pageSize) {
		EMobileTask.doAsync(
				activity,
				null,
				getString(R.string.doc_net_request),
				asyncCallableOnFresh(scopeid, currPage, "", model),
				asyncCallbackOnFresh(model),
				asyncCallbackExceptionOnFresh(model), false, false);
	}

	/**
	 * Wraps loadDataFromeServer in a Callable so the fetch runs as the task's work; arguments are
	 * captured as final values at creation.
	 */
	private Callable<ArrayList<FlowListItem>> asyncCallableOnFresh(
			final String scopeid, final String currentPage,
			final String pageSize, final int type) {
		return new Callable<ArrayList<FlowListItem>>() {
			@Override
			public ArrayList<FlowListItem> call() throws Exception {
				return loadDataFromeServer(scopeid, currentPage, pageSize, type);
			}
		};
	}

	/**
	 * Picks the success callback by type; any type other than the two constants gets null.
	 */
	private Callback<ArrayList<FlowListItem>> asyncCallbackOnFresh(final int type) {
		if (type == TYPE_ON_REFRESH)
			return new Callback<ArrayList<FlowListItem>>() {
				@Override
				public void onCallback(ArrayList<FlowListItem> items_tmp) {
					// hasnext was set by loadDataFromeServer from the same response before this
					// callback runs.
					if (hasnext == 0) {
						list_view.setHasNext(false);
					} else {
						list_view.setHasNext(true);
					}
					if (items_tmp != null) 
					{
						// A null result leaves the old list and adapter untouched.
						listItems.clear();
						listItems.addAll(items_tmp);
						items_tmp.clear();
						// Carries the old adapter's batch flag over, so a refresh while batch
						// submission is open keeps the checkboxes in batch mode on the new
						// adapter.
						boolean shouldShowBatch=false;
						if(listAdapter!=null && listAdapter.shouldShowBatch)
							shouldShowBatch=true;
						listAdapter = new FlowListAdapter(activity, listItems,list_view);
						listAdapter.shouldShowBatch=shouldShowBatch;
						list_view.setAdapter(listAdapter);
						
						list_view.onRefreshComplete();
						if (list_view.getVisibility() != View.VISIBLE) {
							list_view.setVisibility(View.VISIBLE);
						}
						// Caches the refreshed list under objectFileName, which initView reads on
						// the next creation.
						ObjectToFile.writeObject(listItems,objectFileName);
					}
				}
			};
		else if (type == TYPE_ON_MORE)
			return new Callback<ArrayList<FlowListItem>>() {
				@Override
				public void onCallback(ArrayList<FlowListItem> items_tmp) {
				
				}
			};
		else
			return null;

	}

	private Callback<Exception> asyncCallbackExceptionOnFresh(final int type) {
		return new Callback<Exception>() {
			@Override
			public void onCallback(Exception pCallbackValue) {
				doException(pCallbackValue);
			}
		};
	}

	private void doException(Exception e) {
		// With hasnext 0, loadMoreDatas makes no request until a refresh succeeds and sets it
		// again.
		hasnext=0;
		list_view.setHasNext(false);
		list_view.onRefreshComplete();
		ExceptionWorkAndToast.ExceptionToast(activity, e);
	}

	/**
	 * 获得二级类型的父Id
	 * @return
	 */
	private String getParentId() {
		// Ids above 1000000 lose that offset: 1000012 is sent as 12, 12 stays 12. A null, empty or
		// non-numeric id becomes 0 through NumberUtils.toInt.
		String s="";
		try {
			int num=NumberUtils.toInt(currParentSelectId, 0);
			if(num>1000000){
				num=num-1000000;
			}
			s=""+num;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return  s;
	}

	/**
	 * @param scopeid
	 * @param currentPage
	 * @param pageSize
	 * @param type
	 * @return
	 * @throws Exception
	 */
	private ArrayList<FlowListItem> loadDataFromeServer(String scopeid,
			String currentPage, String pageSize, int type) throws Exception {
		try {
			// Read at request time, so load-more pages use the current box text as well, and
			// currKey always records the keyword last sent.
			currKey=keytext.getText().toString();
			ArrayList<FlowListItem> items_tmp = new ArrayList<FlowListItem>();
			EMobileHttpClient client = EMobileApplication.mClient;
			// Session key goes in the query string; all other parameters are posted.
			String url = Constants.serverAdd + "?sessionkey="+ Constants.sessionKey;
			// 方法名
			NameValuePair para = new BasicNameValuePair("method", "getwfpages");
			// 模块id
			NameValuePair para1 = new BasicNameValuePair("module", moduleid);
			// 范围id
			NameValuePair para2 = new BasicNameValuePair("scope", scopeid);
			// 关键字
			NameValuePair para3 = new BasicNameValuePair("keyword", currKey);
			// 页数
			NameValuePair para4 = new BasicNameValuePair("pageindex", currentPage);
			// 每页数据条数
			NameValuePair para5 = new BasicNameValuePair("pagesize", pageSize);
			// 流程id
			NameValuePair para6 = new BasicNameValuePair("workflowid", "-1".equals(currChildSelectedId)?"":currChildSelectedId);
			// 类型id
			NameValuePair para7 = new BasicNameValuePair("workflowtypeid", getParentId());
			//流程编号
			NameValuePair para8=new BasicNameValuePair("requestmark", flowId);
			// 创建人id
			NameValuePair para9 = new BasicNameValuePair("createid", selects_user);
			// 开始日期
			NameValuePair para10 = new BasicNameValuePair("createdatestart",getSearchBeginTime());
			// 结束日期
			NameValuePair para11 = new BasicNameValuePair("createdateend",getSearchEndTime());
			// 是否需要获取typeid
			NameValuePair para12 = new BasicNameValuePair("isneedgetwfids",type==TYPE_ON_REFRESH?"1":"");
			/**归档状态*/
			NameValuePair para13 = new BasicNameValuePair("archivestatus",""+archivestatus);
			NameValuePair para14 = new BasicNameValuePair("detailid",flowRequestId);
			// The child all-types row id -1 goes out as an empty workflowid, and isneedgetwfids is
			// 1 only on refresh, so listtypes comes back only then.
			JSONObject object = client.postAndGetJson(url, para, para1, para2,
					para3, para4, para5, para6, para7, para8, para9, para10,
					para11, para12, para13, para14);
			// These fields drive paging and the batch path: loadMoreDatas asks for currentpage +
			// 1, and isneedremark is true only for the string "1".
			currentpage = NumberUtils.toInt(ActivityUtil.getDataFromJson(object, "pageindex"), 1);
			pagesize = NumberUtils.toInt(ActivityUtil.getDataFromJson(object, "pagesize"), 0);
			hasnext = NumberUtils.toInt(ActivityUtil.getDataFromJson(object, "ishavenext"), 0);
			isneedremark="1".equals(ActivityUtil.getDataFromJson(object, "isneedremark"));
			// Each array entry becomes one FlowListItem carrying this request's moduleid and
			// scopeid.
			JSONArray jsonArray = ActivityUtil.getArrDataFromJson(object, "list");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonobject = jsonArray.getJSONObject(i);
				FlowListItem item = new FlowListItem();
				item.name = ActivityUtil.getDataFromJson(jsonobject, "subject");
				item.itemid = ActivityUtil.getDataFromJson(jsonobject, "id");
				item.isnew = ActivityUtil.getDataFromJson(jsonobject, "isnew");
				item.moduleid=moduleid;
				item.scopeid=scopeid;
				// Only the exact string "true" marks an item for batch submission; batchSubmit
				// skips all others.
				item.canmultisubmit="true".equals(ActivityUtil.getDataFromJson(jsonobject, "canmultisubmit"));
				item.creater = ActivityUtil.getDataFromJson(jsonobject, "creator");
				item.createtime = ActivityUtil.getDataFromJson(jsonobject, "createtime");
				// The raw createtime is replaced by CalUtil.transTimeStr's form of it.
				item.createtime = CalUtil.transTimeStr(item.createtime);
				
				item.wftype = ActivityUtil.getDataFromJson(jsonobject, "wftype");
				item.creatorid = ActivityUtil.getDataFromJson(jsonobject, "creatorid");
				item.formsignaturemd5 = ActivityUtil.getDataFromJson(jsonobject,"formsignaturemd5");
				item.url = ActivityUtil.getDataFromJson(jsonobject, "url");
				
				item.f_weaver_belongto_userid = ActivityUtil.getDataFromJson(jsonobject,"f_weaver_belongto_userid");
				item.f_weaver_belongto_usertype = ActivityUtil.getDataFromJson(jsonobject,"f_weaver_belongto_usertype");
				items_tmp.add(item);
			}
			ArrayList<FlowListItem> fileObject=new ArrayList<FlowListItem>();
			// listtypes is replaced only on refresh responses, so load-more pages keep the type
			// list of the last refresh.
			if (type == TYPE_ON_REFRESH) {
				listtypes = ActivityUtil.getDataFromJson(object, "listtypes");
			} else if (type == TYPE_ON_MORE) {
				if (listItems != null && !listItems.isEmpty()) {
					fileObject.addAll(listItems);
				}
			}
			if (items_tmp != null && !items_tmp.isEmpty()) {
				fileObject.addAll(items_tmp);
			}
			
			// Returns only this page's items; the caller merges or replaces them.
			return items_tmp;
		} catch (Exception e) {
			e.printStackTrace();
			// Logged and rethrown so the failure reaches the caller.
			throw e;
		}
	}
	
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Skips the message once the activity is finishing or, from API 17 where isDestroyed
			// exists, destroyed, so views of a dead activity are never touched.
			if (activity!=null&&!activity.isFinishing()&&(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1||!activity.isDestroyed())) 
			{
				switch (msg.what) {
				case LOAD_DATA_LISTVIEW:
					// A fresh adapter over listItems (possibly the cached items) with hasNext
					// false until the first response sets it, then the first refresh starts.
					listAdapter = new FlowListAdapter(activity, listItems,list_view);
					list_view.setAdapter(listAdapter);
					list_view.setHasNext(false);
					list_view.onRefreshStart();
					list_view.onRefresh();
					break;
				}
			}
		};
	};

	@Override
	public void onRefresh() {
		// Dropping the popup makes showConditionPop rebuild it from the new listtypes; a refresh
		// always asks for page 1.
		conditionPop = null;
		loadData(TYPE_ON_REFRESH, 1+"", "");
	}

	@Override
	public ArrayList loadMoreDatas() throws Exception {
		ArrayList list=null;
		try {
			if (hasnext == 0) {
				list_view.setHasNext(false);
			} else {
				list_view.setHasNext(true);
				list=loadDataFromeServer(scopeid, currentpage + 1 + "", pagesize
						+ "", TYPE_ON_MORE);
			}
		} catch (Exception e) {
			e.printStackTrace();
			ExceptionWorkAndToast.ExceptionToast(activity, e);
		}
		return list;
	}

	private WorkCenterPopWindow pop;

	private void showPopMenu() {
		// Only moduleid "1" gets the menu; it holds a single entry, built once and reused on later
		// taps.
		if ("1".equals(moduleid)) 
		{
			if (pop == null) 
			{
				List<WorkCenterBean> addressContonts = new ArrayList<WorkCenterBean>(1);
				
				if ("1".equals(moduleid))
					addressContonts.add(new WorkCenterBean(
							getString(R.string.batch_submission)));

				WorkCenterContionPopAdapter contionPopAdapter = new WorkCenterContionPopAdapter(
						activity, addressContonts, false);
				View view = LayoutInflater.from(activity).inflate(
						R.layout.contion_pop, null);
				PopLayout poplayout = (PopLayout) view
						.findViewById(R.id.poplayout);
				poplayout
						.setNorrowLeftPadding(getResources()
								.getDimensionPixelSize(
										R.dimen.main_user_message));
				pop = new WorkCenterPopWindow(activity, contionPopAdapter,
						view, R.dimen.work_center_top_pop_width);
				pop.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						pop.dismiss();
						// Position 0 is the batch-submission entry, which turns batch mode on.
						if(position==0){
							showBatchViewVisible(true);
						}
					}
				});
			}
			WindowManager wm = (WindowManager) activity
					.getSystemService(Context.WINDOW_SERVICE);
			// Places the popup so its right edge sits at 35% of the screen width: on a 1280 px
			// wide screen with a 300 px popup, xOff is 448 - 300 = 148. It is lifted by
			// pop_norrow.
			int widthcenter = wm.getDefaultDisplay().getWidth() * 35 / 100;
			int xOff = widthcenter
					- getResources().getDimensionPixelSize(
							R.dimen.work_center_top_pop_width);
			int yOff = getResources().getDimensionPixelSize(R.dimen.pop_norrow);
			pop.showAsDropDown(head, xOff, -yOff);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancle:
			showBatchViewVisible(false);
			break;
		case R.id.batch_submission:
			// isneedremark comes from the last response; when set, a signature opinion is
			// collected before the confirmation dialog.
			if(isneedremark){
				openSign();
			}else{
				batchSubmit();
			}
			break;
		case R.id.rightview:
			showPopMenu();
			break;
		case R.id.search_image:
			// Same reset rule as the Enter key: a changed keyword clears all other filters.
			if(currKey==null)	currKey="";
			if(!currKey.equals(keytext.getText().toString())){
				currParentSelect=0;
				currChildSelect=0;
				currParentSelectId="";
				currChildSelectedId = "";
				flowId = "";
				selects_user="";
				selects_user_name="";
				archivestatus=1;
				currDatesSelect = 0;
				listCustomBeginTime = "";
				listCustomEndTime = "";
				listtypes="";
				parentName="";
				listtypestr="";
			}
			doSearch();
			break;
		case R.id.condition_layout:
			// Filters cannot be changed while a load runs; the user gets a toast instead.
			if (list_view != null && list_view.isLoading) {
				ActivityUtil.DisplayToast(activity, activity.getString(R.string.loading_data_please_try_to_load));
				return;
			}
			showConditionPop();
			break;
		case R.id.advanced_search:
			if (list_view != null && list_view.isLoading) {
				ActivityUtil.DisplayToast(activity, activity.getString(R.string.loading_data_please_try_to_load));
				return;
			}
			// Passes all current filters so the search screen opens with them; custom dates go
			// only with choice 5, request id only for moduleid "-1005", and the archive option
			// only for modules 8 and 9.
			Intent intent=new Intent(activity,ListAdvanceSearchActivity.class);
			intent.putExtra("listtypes", listtypes);
			intent.putExtra("keywork", keytext.getText().toString());
			intent.putExtra("flowId", flowId);
			if("-1005".equals(moduleid)){
				intent.putExtra("flowRequestId", flowRequestId);
				intent.putExtra("shouldShowRequest", true);
			}
			intent.putExtra("selects_user", selects_user);
			intent.putExtra("selects_user_name", selects_user_name);
			intent.putExtra("archivestatus", archivestatus);
			intent.putExtra("currDatesSelect", currDatesSelect);
			intent.putExtra("currParentSelectId", currParentSelectId);
			intent.putExtra("currChildSelectedId", currChildSelectedId);
			intent.putExtra("listtypestr", listtypestr);
			if(currDatesSelect==5){
				intent.putExtra("listCustomBeginTime", listCustomBeginTime);
				intent.putExtra("listCustomEndTime", listCustomEndTime);
			}
			if("8".equals(moduleid)||"9".equals(moduleid)){
				intent.putExtra("shouldShowAchive", true);
			}else{
				intent.putExtra("shouldShowAchive", false);
			}
			startActivityForResult(intent,ADVANCE_SEARCH_REQUEST_CODE);
			break;
		case R.id.list_condition_pop:
			// list_condition_pop is the popup's root view, whose click listener is this fragment,
			// so tapping its background closes it.
			conditionPop.dismiss();
			break;
		case R.id.top_back:
			activity.finish();
			break;
		default:
			break;
		}
	}
	private void batchSubmit(){
		// On confirm the task collects ids of items that are both batch-capable and checked: ids 5
		// and 9 build "5,9," and are sent as "5,9". With no such item it returns the no-data
		// message without a request.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    builder.setTitle(getResources().getString(R.string.prompt));
	    builder.setMessage(getString(R.string.sure_batch_submission));
	    builder.setPositiveButton(getString(R.string.sure), new DialogInterface.OnClickListener() 
	    {
	        @Override
	        public void onClick(DialogInterface dialog, int which) 
	        {
	        	EMobileTask.doAsync(
						activity,
						null,
						getString(R.string.being_processed_please_wait),
						new Callable<String>() 
						{
							@Override
							public String call() throws Exception {
								try {
									List<FlowListItem> datas=listAdapter.getDatas();
									String multiSubIds="";
									if(datas!=null){
										for (FlowListItem item : datas) {
											if(item.canmultisubmit){
												if(item.isCheckSubmit){
													multiSubIds+=item.itemid+",";
												}
											}
										}
									}
									if("".equals(multiSubIds)){
										return activity.getString(R.string.no_batch_submission_data);
									}
									EMobileHttpClient client = EMobileApplication.mClient;
									// RequestListOperation.jsp lives beside client.do, so its URL
									// is serverAdd with "/client.do" removed.
									String url = Constants.serverAdd.replace("/client.do", "") + "/mobile/plugin/1/list/RequestListOperation.jsp?";
									NameValuePair para3 = new BasicNameValuePair("multiSubIds", multiSubIds.substring(0, multiSubIds.length()-1));
									NameValuePair para4 = new BasicNameValuePair("remark", signMark);
									NameValuePair para5 = new BasicNameValuePair("isfrommobile", "1");
									
									JSONObject jsonobj=client.postAndGetJson(url, para3,para4,para5);
									String result = ActivityUtil.getDataFromJson(jsonobj, "result");
									// Only result "1" counts as success; any other value returns
									// the failure message.
									if("1".equals(result)){
										return activity.getString(R.string.submission_success);
									}else{
										return activity.getString(R.string.submission_failed);
									}
								} catch (Exception e) {
									e.printStackTrace();
									throw e;
								}
							}
						}, 
						new Callback<String>()
						{
							@Override
							public void onCallback(String pCallbackValue) {
								ActivityUtil.DisplayToast(activity, pCallbackValue);
								// Success is recognised by comparing the returned text with the
								// success string; then batch mode closes and the list reloads from
								// the top.
								if(activity.getString(R.string.submission_success).equals(pCallbackValue)){
									showBatchViewVisible(false);
									list_view.setSelection(0);
									list_view.onRefreshStart();
									list_view.onRefresh();
								}
							}
						},
						new Callback<Exception>() {
							@Override
							public void onCallback(Exception pCallbackValue) {
								ExceptionWorkAndToast.ExceptionToast(activity, pCallbackValue);
							}
						}, false, true);
	        }
	    });
	    // A null listener on the negative button just dismisses the dialog.
	    builder.setNegativeButton(getResources().getString(R.string.cancel), null);
	    builder.create();
	    builder.show();
	}

	private void openSign() {
		ActivityUtil.DisplayToast(activity, getString(R.string.signature_required));
		// Common phrases are fetched once: while phrase is empty the JSON is loaded, stored as
		// text, and the signature screen opens afterwards; later calls open it at once. A null
		// response leaves phrase empty, so the next call fetches again.
		if(ActivityUtil.isNull(phrase)){
			EMobileTask.doAsync(activity, null,
					getString(R.string.loading_common_language_instructions),
					new Callable<Boolean>() {

						@Override
						public Boolean call() throws Exception {
							EMobileHttpClient client = EMobileHttpClient
									.getInstance(activity);
							String urlHead = Constants.serverAdd.replace(
									"/client.do", "");
							String url = urlHead
									+ "/mobile/plugin/1/list/PhraseJson.jsp";
							JSONObject json = client.getAndGetJson(url);
							if (json != null) {
								phrase =json.toString();
							}
							return true;
						}

					}, new Callback<Boolean>() {

						@Override
						public void onCallback(Boolean pCallbackValue) {
							// The opinion comes back in onActivityResult under FLOW_SIGN_REQUEST.
							Intent intent=new Intent(activity,SubMigSignActivity.class);
							intent.putExtra("markmsg", signMark);
							intent.putExtra("phrase", phrase);
							//是否隐藏下方按钮
                            intent.putExtra("shouldHiddenBottom",true);
                            intent.putExtra("title", getString(R.string.signature_opinion));
                            startActivityForResult(intent,FLOW_SIGN_REQUEST);
						}
					}, new Callback<Exception>() {

						@Override
						public void onCallback(Exception pCallbackValue) {
							ExceptionWorkAndToast.ExceptionToast(activity,
									pCallbackValue);
						}
					}, false, true);
		}else{
			Intent intent=new Intent(activity,SubMigSignActivity.class);
			intent.putExtra("markmsg", signMark);
			intent.putExtra("phrase", phrase);
			//是否隐藏下方按钮
            intent.putExtra("shouldHiddenBottom",true);
            intent.putExtra("title", getString(R.string.signature_opinion));
            startActivityForResult(intent,FLOW_SIGN_REQUEST);
		}
	}

	private String getSearchBeginTime() {
		try {
			String result = "";
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// Choices: 0 none, 1 this week, 2 this month, 3 this quarter, 4 this year, 5 custom.
			// Setting DAY_OF_WEEK moves within the current week, taken as Sunday to Saturday
			// whatever the default locale.
			Calendar cal = Calendar.getInstance();
			cal.setFirstDayOfWeek(Calendar.SUNDAY);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			// 本周
			if (currDatesSelect == 1) {
				// Moving to Sunday at 00:00:00 gives the start of this week.
				cal.set(Calendar.DAY_OF_WEEK,Calendar.SUNDAY);
				result = format.format(cal.getTime());
			}
			// 当月
			else if (currDatesSelect == 2) {
				cal.set(Calendar.DAY_OF_MONTH, 1);
				result = format.format(cal.getTime());
			}
			// 本季度
			else if (currDatesSelect == 3) {
				// MONTH is zero-based: May is 4, 4 % 3 = 1, so the month becomes 3 (April), the
				// quarter's first month.
				int currentMonth = cal.get(Calendar.MONTH);
				currentMonth = currentMonth % 3;
				cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) - currentMonth);
				cal.set(Calendar.DAY_OF_MONTH, 1);
				result = format.format(cal.getTime());
			}
			// 当年
			else if (currDatesSelect == 4) {
				cal.set(Calendar.MONTH, 0);
				cal.set(Calendar.DAY_OF_MONTH, 1);
				result = format.format(cal.getTime());
			}
			// 自定义
			else if (currDatesSelect == 5) {
				result = listCustomBeginTime;
			}
			// Only the date part is returned. Choice 0 returns an empty string; a null custom time
			// throws on split and the catch also returns an empty string.
			return result.split(" ")[0];// yyyy-MM-dd
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	private String getSearchEndTime() {
		try {
			String result = "";
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Calendar cal = Calendar.getInstance();
			// Same week rule as getSearchBeginTime, with the time set to 23:59:59 so the end is
			// the last second of its day.
			cal.setFirstDayOfWeek(Calendar.SUNDAY);
			cal.set(Calendar.HOUR_OF_DAY, 23);
			cal.set(Calendar.MINUTE, 59);
			cal.set(Calendar.SECOND, 59);
			// 本周
			if (currDatesSelect == 1) {
				cal.set(Calendar.DAY_OF_WEEK,Calendar.SATURDAY);
				result = format.format(cal.getTime());
			}
			// 当月
			else if (currDatesSelect == 2) {
				cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
				result = format.format(cal.getTime());
			}
			// 本季度
			else if (currDatesSelect == 3) {
				int currentMonth = cal.get(Calendar.MONTH);
				currentMonth = currentMonth % 3;
				// Day 1 is set with the month so the following getActualMaximum reads the target
				// month and day 31 cannot roll over a 30-day month. May (4) gives 4 - 1 + 2 = 5,
				// June, whose last day is 30.
				cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) - currentMonth + 2, 1);
				cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
				result = format.format(cal.getTime());
			}
			// 当年
			else if (currDatesSelect == 4) {
				// December always has 31 days, so the year ends on its last day.
				cal.set(Calendar.MONTH, 11);
				cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
				result = format.format(cal.getTime());
			}
			// 自定义
			else if (currDatesSelect == 5) {
				result = listCustomEndTime;
			}
			return result.split(" ")[0];// yyyy-MM-dd
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Copies the advanced-search fields back; custom dates are replaced only for choice 5,
		// then the list reloads from the top.
		if (resultCode == Activity.RESULT_OK&& requestCode == ADVANCE_SEARCH_REQUEST_CODE&&intent!=null) {
			keytext.setText(intent.getStringExtra("keywork"));
			flowId = intent.getStringExtra("flowId");
			flowRequestId = intent.getStringExtra("flowRequestId");
			selects_user=intent.getStringExtra("selects_user");
			selects_user_name=intent.getStringExtra("selects_user_name");
			archivestatus=intent.getIntExtra("archivestatus", 1);
			currDatesSelect=intent.getIntExtra("currDatesSelect", 0);
			if(currDatesSelect==5){
				listCustomBeginTime=intent.getStringExtra("listCustomBeginTime");
				listCustomEndTime=intent.getStringExtra("listCustomEndTime");
			}
			currParentSelectId=intent.getStringExtra("currParentSelectId");
			currChildSelectedId=intent.getStringExtra("currChildSelectedId");
			listtypestr=intent.getStringExtra("listtypestr");
			
			list_view.setSelection(0);
			list_view.onRefreshStart();
			list_view.onRefresh();
		}
		else if (resultCode == Activity.RESULT_OK&& requestCode == FLOW_SIGN_REQUEST&&intent!=null) {
			// An empty opinion reopens the signature screen, so batch submission with required
			// remarks never runs without one.
			signMark=intent.getStringExtra("markmsg");
			if(ActivityUtil.isNull(signMark)){
				openSign();
			}else{
				batchSubmit();
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Bottom bar and adapter batch flag change together; onClickFrontView reads that flag to
	 * decide between checking an item and opening it.
	 */
	public void showBatchViewVisible(boolean isshow) {
		if (isshow) {
			bottom_layout.setVisibility(View.VISIBLE);
		} else {
			bottom_layout.setVisibility(View.GONE);
		}
		if (listAdapter != null) {
			listAdapter.setShouldShowBatch(isshow);
		}
	}
	
	private void showConditionPop() {
		// The popup is built at most once per refresh, since onRefresh sets it to null; building
		// loads the type tree from SQLite in a task and shows the popup in its callback.
		if (conditionPop == null) {
			View view = View.inflate(activity, R.layout.list_condition_pop_layout, null);
			view.setOnClickListener(this);
			final ListView left_listview = (ListView) view.findViewById(R.id.left_listview);
			final ListView right_listview = (ListView) view.findViewById(R.id.right_listview);
			
			left_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Acts only on a new position. For a real parent it rebuilds the right column:
					// the -1 head row, then that parent's children, keeping the earlier child
					// choice. Example: parent "7" with children 21 and 22 and currChildSelectedId
					// "22" gives [head, 21, 22] and currChildSelect 2.
					if(currParentSelect!=position&&canditonParentAdapter!=null&&position<allParents.size()){
						canditonParentAdapter.selecItemFromPosition(position);

						String parentFlowId = allParents.get(position).flowId;
						if (parentFlowId == null)
							parentFlowId = "";
						
						currParentSelect=position;
						currParentSelectId = parentFlowId;
						currChilds.clear();
						ListCondition childHead = new ListCondition();
						if (position!=0) {
							childHead.flowId = "-1";
							childHead.name = getString(R.string.all_type);
							if (childHead.flowId.equals(currChildSelectedId)) {
								childHead.isSelected = true;
							}
							currChilds.add(childHead);
							currChildSelect=0;
							for (int i = 0; i < allChilds.size(); i++) 
							{
								ListCondition item = allChilds.get(i);
								item.isSelected = false;
								if (!ActivityUtil.isNull(currChildSelectedId)&& currChildSelectedId.equals(item.flowId)) {
									item.isSelected = true;
								}
								if (parentFlowId.equals(item.parentId)) {
									if (item.isSelected) {
										currChildSelect=currChilds.size();
									}
									currChilds.add(item);
								}
							}
						}
						canditonChildAdapter = new ListConditionAdapter(activity,currChilds, false);
						right_listview.setAdapter(canditonChildAdapter);
						right_listview.setSelection(currChildSelect);
						parentName=allParents.get(position).name;
					}
					// The all-types row needs no second choice: it clears both ids, closes the
					// popup and reloads at once.
					if (position == 0) 
					{
						right_listview.setVisibility(View.GONE);
						currParentSelectId = "";
						currChildSelectedId = "";
						conditionPop.dismiss();
						list_view.onRefreshStart();
						list_view.onRefresh();
						parentName=getString(R.string.all_type);
						listtypestr=parentName;
					}else{
						right_listview.setVisibility(View.VISIBLE);
					}
				}
			});
			right_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
					// Position 0 is the child head row, whose flowId -1 loadDataFromeServer sends
					// as an empty workflowid.
					if(currChildSelect==0||(currChildSelect!=position&&canditonParentAdapter!=null)){
						canditonChildAdapter.selecItemFromPosition(position);
						currChildSelect=position;
					}
					if (currChilds != null && position<currChilds.size()) 
					{
						ListCondition condition=currChilds.get(position);
						currChildSelectedId = condition.flowId;
						listtypestr=condition.name;
					}
					// With the head row chosen, the shown type name falls back to the parent's
					// name.
					if(currChildSelect==0){
						listtypestr=parentName;
					}
					if (conditionPop != null) {
						conditionPop.dismiss();
					}
					list_view.onRefreshStart();
					list_view.onRefresh();
				}
			});
			// Full-screen and focusable, so it covers the list while open.
			conditionPop = new PopupWindow(view, ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT, true);
			conditionPop.setOutsideTouchable(false);
			conditionPop.setBackgroundDrawable(new BitmapDrawable());
			work_center_head_heigh=getResources().getDimensionPixelSize(R.dimen.work_center_head_hight);
			EMobileTask.doAsync(activity, "", "", new Callable<Boolean>() {
				@Override
				public Boolean call() throws Exception {
					Cursor cursor=null;
					try {
						// All lists are cleared first because each rebuild reloads the whole tree.
						listtypesParents.clear();
						currChilds.clear();
						allParents.clear();
						allChilds.clear();
						List<ListCondition> allParentsTemp=new ArrayList<ListCondition>();
						
						ListCondition parentHead = new ListCondition();
						parentHead.flowId = "";
						parentHead.name = getString(R.string.all_type);
						if (ActivityUtil.isNull(currParentSelectId)) {
							parentHead.isSelected = true;
						}
						allParents.add(parentHead);
						
						// Display order comes from dsporder, then name, then id.
						String sql="select id,name,isParent,parent from WorkFlowType order by dsporder,name,id";
						cursor = EM_DBHelper.getEMDBHelper().getSQLDatabase().rawQuery(sql,null);
						while (cursor.moveToNext()) {
							ListCondition conditon = new ListCondition();
							conditon.flowId = getValue(cursor, "id");
							// Marks the stored parent or child id so the earlier choice is shown
							// again.
							if (!ActivityUtil.isNull(currParentSelectId)&& currParentSelectId.equals(conditon.flowId)) {
								conditon.isSelected = true;
							}
							conditon.name = getValue(cursor, "name");
							conditon.isParent = "1".equals(getValue(cursor,"isParent"));
							
							// Parents are only buffered here; they are filtered after the loop,
							// since a parent is shown only once a listed child has added its id to
							// listtypesParents.
							if (conditon.isParent) {
								allParentsTemp.add(conditon);
							} else {
								conditon.parentId = getValue(cursor, "parent");
								if (isFlowCanShow(conditon)) {
									allChilds.add(conditon);
								}
							}
						}
						//父层
						int selectedIndex=1;
						for (int j = 0; j < allParentsTemp.size(); j++) {
							ListCondition item=allParentsTemp.get(j);
							if(isParentCanShow(item.flowId)){
								allParents.add(item);
								if(item.isSelected){
									currParentSelect=selectedIndex;
								}
								selectedIndex++;
							}
						}
						
					} catch (Exception e) {
						e.printStackTrace();
					}finally{
						if (cursor != null && !cursor.isClosed()) {
							cursor.close();
						}
					}
					// The callback ignores the returned value.
					return null;
				}

				/**
				 * 二层
				 * @param conditon
				 * @return
				 */
				private boolean isFlowCanShow(ListCondition conditon) {
					try {
						String[] arr=listtypes.split(",");
						for (int i = 0; i < arr.length; i++) {
							if(conditon.flowId.equals(arr[i])){
								listtypesParents.add(conditon.parentId);
								return true;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					return false;
				}
				
				// True only when flowId equals a parent id recorded by isFlowCanShow.
				private boolean isParentCanShow(String flowId){
					try {
						 for (String item : listtypesParents) {
							 if(flowId.equals(item))  return true;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					return false;
				}

				// A null column, a literal "null" text or a failed read gives an empty string.
				private String getValue(Cursor cursor, String key) {
					String string = "";
					try {
						string = cursor.getString(cursor.getColumnIndex(key));
						if (string == null|| "null".equals(string)) {
							string = "";
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					return string;
				}
			}, new Callback<Boolean>() {
				@Override
				public void onCallback(Boolean pCallbackValue) {
					// Both columns get item height times the parent count, capped at
					// list_advance_pop_height; e.g. 5 parents at 48 px give 240 px unless the cap
					// is lower.
					int hight=allParents==null? 0 :allParents.size();
					int hights=getResources().getDimensionPixelSize(R.dimen.list_advance_pop_item_height)*hight;
					if(hights>getResources().getDimensionPixelSize(R.dimen.list_advance_pop_height)) hights=getResources().getDimensionPixelSize(R.dimen.list_advance_pop_height);
					left_listview.getLayoutParams().height=hights;
					right_listview.getLayoutParams().height=hights;
					
					canditonParentAdapter = new ListConditionAdapter(activity,allParents, true);
					left_listview.setAdapter(canditonParentAdapter);
					canditonChildAdapter = new ListConditionAdapter(activity,currChilds, false);
					right_listview.setAdapter(canditonChildAdapter);
					if(currChilds==null||currChilds.isEmpty()){
						right_listview.setVisibility(View.GONE);
					}
					if (conditionPop != null) {
						// Drawn over the search bar, lifted by its height plus the header height.
						conditionPop.showAsDropDown(search_layout,0,-search_layout.getHeight()-work_center_head_heigh);
					}
					
					// Replays a stored parent choice: currParentSelect is reset to 0 first because
					// the left listener ignores its current position, so the performed click
					// rebuilds currChilds.
					if(currParentSelect!=0){
						int tempIndex=currParentSelect;
						currParentSelect=0;
						left_listview.performItemClick(left_listview, tempIndex, tempIndex);
						left_listview.setSelection(tempIndex);
					}
				}
			}, new Callback<Exception>() {
				@Override
				public void onCallback(Exception e) {
					ExceptionWorkAndToast.ExceptionToast(activity, e);
				}
			}, false, true);
		} else {
			// A popup kept from the same refresh is shown again without reloading.
			conditionPop.showAsDropDown(search_layout, 0, -search_layout.getHeight()-work_center_head_heigh);
		}
	}
	
	public void doSearch() {
		// While loading, the search is refused with a toast.
		if (list_view != null && list_view.isLoading) {
			ActivityUtil.DisplayToast(activity,activity.getString(R.string.loading_data_please_try_to_load));
			return;
		}
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard before the refresh starts.
        imm.hideSoftInputFromWindow(keytext.getWindowToken(), 0); 
		list_view.onRefreshStart();
		list_view.onRefresh();
	}
	
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts that arrive before an adapter exists are ignored.
			if (listItems == null || listAdapter == null) {
				return;
			}
			if (intent != null) {
				if ("com.calvivik.pad.updatalistformWebView".equals(intent.getAction())) {
					list_view.onRefreshStart();
					list_view.onRefresh();
				}
			}
		}
	};

	@Override
	public void onDestroy() {
        try {
        	// Exceptions, e.g. for a receiver that is no longer registered, are only logged.
        	activity.getApplicationContext().unregisterReceiver(receiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	@Override
	public void moreDataException(Exception e) {
		ExceptionWorkAndToast.ExceptionToast(activity,e);
	}
	
	/**
	 * 获取左侧menu对象
	 */
	@Override
	public View leftMenuId() {
		return leftview;
	}

	@Override
	public void updateMenu() {
		
	}
	
	class FlowListClickListenter extends BaseSwipeListViewListener {
	
		@Override
		public void onClickFrontView(int position) {
			// Positions are one-based against listItems: position 1 is listItems index 0. In batch
			// mode a tap toggles the check instead of opening the item.
			if(listAdapter!=null&&listAdapter.shouldShowBatch){
				listAdapter.checkSubmit(position-1);
			}else{
				if (listAdapter != null) {
					listAdapter.currSelectedIndex=position-1;
					listAdapter.notifyDataSetChanged();
				}
				
				// Positions out of range after the highlight update stop here.
				if(listItems==null||position<1||position-1>=listItems.size()) return;
				final FlowListItem item=listItems.get(position-1);
				final Intent	intent = new Intent();
				intent.putExtra("moduleid", moduleid);
				intent.putExtra("scopeid", scopeid);
				intent.putExtra("detailid", item.itemid);
				intent.putExtra("belongtouserid", item.f_weaver_belongto_userid);
				intent.putExtra("f_weaver_belongto_usertype", item.f_weaver_belongto_usertype);
				
				/**提前同步cookies*/
				ActivityUtil.asyCookies();
				// Without an item URL, the getpage URL is built and opened in the right pane under
				// the key moduleid,scopeid,itemid; isUnread is true for isnew "1".
				if (ActivityUtil.isNull(item.url)) {
					String url = Constants.serverAdd
							+ "?sessionkey="
							+ Constants.sessionKey
							+ "&method=getpage&detailid="
							+ item.itemid
							+ "&module="
							+ moduleid
							+ "&scope=" + scopeid;
					Bundle bundle = new Bundle();
					bundle.putString("url", url);
					bundle.putString("title", item.name);
					bundle.putString("moduleid", moduleid);
					bundle.putString("scopeid", scopeid);
					bundle.putString("detailid", item.itemid);
					bundle.putString("f_weaver_belongto_usertype", item.f_weaver_belongto_usertype);
					bundle.putString("belongtouserid", item.f_weaver_belongto_userid);
					bundle.putBoolean("isUnread", "1".equals(item.isnew));
					((WorkCenterPadActivity) activity).addFragment(
							moduleid,
							scopeid,
							item.name,
							url,
							moduleid + "," + scopeid
									+ "," + item.itemid,
									R.id.right, true, bundle);
				} else {
					final EMobileHttpClient client = EMobileApplication.mClient;
					EMobileTask.doAsync(
							activity,
							null,
							getResources().getString(R.string.being_processed_please_wait),
							new Callable<String>() 
							{
								@Override
								public String call() throws Exception {
									String thridurl = item.url;
									// 第三方地址
									final String[] url2 = { Constants.serverAdd.replace("/client.do","/casToThridWeb.do") };
									if (thridurl.contains("secret")) {
										String secret = ActivityUtil.getRequestParameterForUrl(
												thridurl, "secret");
										url2[0] = url2[0] + "?"
												+ "secret=" + secret;
										thridurl = thridurl.replace("&secret="
												+ secret, "");
									}
									JSONObject jsonObject = null;
									try {
										jsonObject = client.getAndGetJson(url2[0]);
									} catch (Exception e) {
										e.printStackTrace();
										throw e;
									}
									String loginId = ActivityUtil.getDataFromJson(jsonObject, "loginId");
									String token = ActivityUtil.getDataFromJson(jsonObject, "token");
									String stamp = ActivityUtil.getDataFromJson(jsonObject, "stamp");
									String s;
									// Login values join an existing query with &, otherwise they
									// start a new one after "?".
									if (thridurl.contains("?")) {
										s=thridurl + "&loginid=" + loginId + "&stamp=" + stamp + "&token="+ token;
									} else {
										thridurl=thridurl.trim();
										s=thridurl + "?" + "&loginid=" + loginId + "&stamp=" + stamp+ "&token=" + token;
									}
									return s;
								}
							},
							new Callback<String>()
							{
								@Override
								public void onCallback(String result) {
									// The signed URL opens in WebViewActivity with the ids already
									// placed on the intent.
									intent.putExtra("url", result);
									intent.setClass(activity, WebViewActivity.class);
									intent.putExtra("isNewWorkFlow", true);
									startActivity(intent);
								}
							}, 
							new Callback<Exception>() {
								@Override
								public void onCallback(Exception pCallbackValue) {
									ExceptionWorkAndToast.ExceptionToast(activity, pCallbackValue);
								}
							}, false, true);
				}
			}
		}
	}
}
