/*
 * Drives pull-to-refresh and load-more for the work-center SwipeListView. Both paths go through
 * loadDataFromeServer, which fetches one page of WorkflowItems filtered by the EditText text and
 * categoryid. It updates the shared paging fields from the response and writes a cache file.
 * onRefresh runs the fetch through EMobileTask and, in its callback, refills data and installs a
 * new adapter. loadMoreDatas calls the fetch directly and returns the page to the list view. Only
 * ServerMessageException reaches callers; other failures become a null result.
 */
package com.calvivik.view.listener;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.EditText;

import com.valberen.view.fragment.WorkCenterFragment;
import com.calvivik.view.adapter.WorkCenterAdapter;
import com.calvivik.view.bean.WorkflowItem;
import com.calvivik.view.bean.WorkflowsPage;
import com.calvivik.view.common.ObjectToFile;
import com.calvivik.view.exception.ServerMessageException;
import com.calvivik.view.http.EMobileHttpClientData;
import com.calvivik.view.task.Callback;
import com.calvivik.view.task.EMobileTask;
import com.calvivik.view.util.ExceptionWorkAndToast;
import com.calvivik.view.widget.PullRefreshAndBottomLoadListView;
import com.calvivik.view.widget.RefreshableListView;
import com.calvivik.view.widget.SwipeListView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class WorkCenterListViewRefreshListener implements RefreshableListView.OnRefreshListener,PullRefreshAndBottomLoadListView.OnLoadMoreDataListener{
	/**
	 * The type picks the result callback and decides whether the cache file holds only the new
	 * page or the existing rows plus the new page.
	 */
	private static final int TYPE_ON_REFRESH = 1;
	private static final int TYPE_ON_MORE = 2;
	private Activity activity;
	private WorkCenterAdapter adapter;
	private List<WorkflowItem> data;
	private SwipeListView listView;
	/**
	 * Overwritten by the server's pageindex on each fetch; load-more asks for currentpage+1.
	 */
	private int currentpage = 1; // 当前页
	// 每页显示大小，默认为15条记录
	private int pagesize = 15;
	private String itemCount;// 总数目
	private String pagecount;// 总页数
	/**
	 * 0 means no further page. It starts at 0, so load-more before any successful fetch reports no
	 * more data and sends no request.
	 */
	private int hasnext;// 后续是否还有数据
	/**
	 * Set by destory and checked after each network call, before any paging field changes.
	 */
	private boolean isDestory;
	private boolean hasLoadedData = false;
	private String workCenterListObjectFileName;//文件名
	private String categoryid;
    private EditText editText;
    private WorkCenterFragment fragment;
    
    /**
     * This constructor leaves fragment null, so refreshed adapters are not pushed to a fragment.
     */
    public WorkCenterListViewRefreshListener(Activity activity,
			WorkCenterAdapter adapter, List<WorkflowItem> data, SwipeListView listView,String workCenterListObjectFileName,EditText editText) {
		this.activity = activity;
		this.adapter = adapter;
		this.data = data;
		this.listView = listView;
		this.workCenterListObjectFileName = workCenterListObjectFileName;
		this.editText = editText;
	}
    public WorkCenterListViewRefreshListener(WorkCenterFragment fragment,Activity activity,
			WorkCenterAdapter adapter, List<WorkflowItem> data, SwipeListView listView,String workCenterListObjectFileName,EditText editText) {
    	this.fragment = fragment;
		this.activity = activity;
		this.adapter = adapter;
		this.data = data;
		this.listView = listView;
		this.workCenterListObjectFileName = workCenterListObjectFileName;
		this.editText = editText;
	}
	@Override
	public void onRefresh() {
		// Refresh always asks for page "1", using whatever pagesize the last response set.
		loadData(TYPE_ON_REFRESH, "1", pagesize+"");
	}


	@SuppressWarnings("rawtypes")
	@Override
	public ArrayList loadMoreDatas() throws Exception {
		ArrayList list = null;
		try {
			//首先判断是否有了最后一条
			if(hasnext==0){
				// The list view's has-next flag is set from the last response before any request;
				// for example, after page 2 the request is for page "3".
				listView.setHasNext(false);
			}else{
				listView.setHasNext(true);
				// 上拉时加载对应条目的数据(所有条目结束后,不要发生请求)
				list = loadDataFromeServer("",currentpage+1 +"",pagesize+"",TYPE_ON_MORE);
			}
		}catch(Exception e){
			e.printStackTrace();
			// Other exceptions are dropped, so the caller receives null.
			if(e instanceof ServerMessageException){
				throw e;
			}
		}
		return list;
	}
	
	/**
	 *  安全关闭,防止线程带来的引用adapter
	 */
	public void destory(){
		// Later fetch results are discarded because the worker throws when it sees this flag.
		isDestory = true;
	}
	private AsyncTask loadData(int model,String currPage,String pageSize) {
		// The callable runs in the background and one of the two callbacks receives its result or
		// exception; in the shown code this is only called with TYPE_ON_REFRESH.
		return EMobileTask.doAsyncReturnAsyTask(activity, null, null,
				asyncCallableOnFresh("",currPage,pageSize,model), asyncCallbackOnFresh(model),asyncCallbackExceptionOnFresh(model));
	}
	private Callback<Exception> asyncCallbackExceptionOnFresh(final int type) {
		return new Callback<Exception>() {
			public void onCallback(Exception pCallbackValue) {
				doException(pCallbackValue);
			}
		};
	}
	/**
	 * 异常处理
	 * 
	 * @param e
	 */
	private void doException(Exception e) {
		// On failure the has-next state comes from the last good response, and the refresh
		// indicator is ended so it does not keep spinning.
		if(hasnext==0){
			listView.setHasNext(false);
		}else{
			listView.setHasNext(true);
		}
		listView.onRefreshComplete();
		if (e instanceof ServerMessageException) {
			String message = e.getMessage().trim();
			ExceptionWorkAndToast.ExceptionToast(activity, e);
		}
	}
	private Callable<ArrayList<WorkflowItem>>  asyncCallableOnFresh(final String scopeid, final String currentPage,
			final String pageSize,final int type) {
		return new Callable<ArrayList<WorkflowItem>>() {
			
				public ArrayList<WorkflowItem>  call() throws Exception {
					return loadDataFromeServer(scopeid,currentPage, pageSize,type);
			}
		};
	}
	private Callback<ArrayList<WorkflowItem>> asyncCallbackOnFresh(final int type) {
		// The TYPE_ON_MORE callback is empty because loadMoreDatas hands its page back directly;
		// any other type gets null.
		if(type==TYPE_ON_REFRESH){
			return new Callback<ArrayList<WorkflowItem>>() {
				@Override
				public void onCallback(final ArrayList<WorkflowItem> items_tmp) {
					if(hasnext==0){
						listView.setHasNext(false);
					}else{
						listView.setHasNext(true);
					}
					
					// A null result, from a non-server failure or a discarded fetch, keeps the old
					// rows and only ends the refresh.
					if (items_tmp != null) {
						// The list is cleared and refilled in place, so other holders of the same
						// list see the new rows.
						data.clear();
						data.addAll(items_tmp);
						// A new adapter is built on every refresh, and fragment.listAdapter is
						// updated so the fragment points at the current one.
						adapter = new WorkCenterAdapter(activity,data);
						if(fragment != null){
							fragment.listAdapter = adapter;
						}
						listView.setAdapter(adapter);
					}
					listView.onRefreshComplete();
				}
			};
		}else if(type==TYPE_ON_MORE){
			return new Callback<ArrayList<WorkflowItem>>() {
				@Override
				public void onCallback(final ArrayList<WorkflowItem> items_tmp) {
				}
			};
		}
		return null;
		
	}
	
	private ArrayList<WorkflowItem> loadDataFromeServer(String scopeid,
			String currentPage, String pageSize,int type)throws Exception {
		try {
			// The current search text is sent as the filter key with every page request.
			String key = editText.getText().toString();
			ArrayList<WorkflowItem> list = new ArrayList<WorkflowItem>();
			WorkflowsPage mwf = EMobileHttpClientData.getModuleWorkflows(
					"getworkcenter","",scopeid, currentPage, pageSize,key,categoryid);
			// Throwing here skips the field updates and the cache write; the catch then returns
			// null.
			if(isDestory) throw new Exception("无效下载数据"); 
			// A non-numeric pageindex, pagesize or ishavenext throws NumberFormatException, which
			// is caught and turns into null.
			currentpage = Integer.parseInt(mwf.pageindex);
			pagesize = Integer.parseInt(mwf.pagesize);
			itemCount = mwf.count;
			hasnext = Integer.parseInt(mwf.ishavenext);
			list = (ArrayList<WorkflowItem>) mwf.WorkflowItems;
			// The cache gets only the new page on refresh, but the existing rows plus the new page
			// on load-more; for example, 15 shown rows and 15 new ones give 30 written.
			ArrayList<WorkflowItem> fileObject = new ArrayList<WorkflowItem>();
			if(type == WorkCenterListViewRefreshListener.TYPE_ON_REFRESH){
			}else if(type == WorkCenterListViewRefreshListener.TYPE_ON_MORE){
				pagecount = mwf.pagecount;
				if(data != null && !data.isEmpty()){
					fileObject.addAll(data);
				}
			}
			if(list != null && !list.isEmpty()){
				fileObject.addAll(list);
			}
			// The file is written before the result reaches any callback.
			ObjectToFile.writeObject(fileObject,workCenterListObjectFileName);
			return list;
		} catch (Exception e) {
			e.printStackTrace();
			if (e instanceof ServerMessageException) {
				throw e;
			}

		}
		// Reached only after a non-server exception.
		return null;
	}
	
	/**
	 * 设置分类id
	 * @param categoryid
	 */
	public void setCategoryid(String categoryid) {
		// The new id is applied on the next fetch; setting it does not start a reload.
		this.categoryid = categoryid;
	}

	public String getCategoryid() {
		return categoryid;
	}
}
