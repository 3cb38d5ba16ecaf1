/*
 * Shows one module scope's workflow items as a pull-to-refresh, load-more list, fed by paged
 * server requests and cached to a file between sessions. onCreateView builds the view and fills
 * listItems from the cache file, then onViewCreated posts a message whose handler installs the
 * adapter and starts the page-one load. Refreshes replace listItems, while loadMoreDatas fetches
 * the following page and rewrites the cache. listItems is shared by the adapter, the item click
 * listener, a local broadcast receiver that edits single items, and a hidden WebView that preloads
 * detail pages.
 */
package com.valberen.view.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.calvivik.pad.R;
import com.calvivik.view.WorkCenterSettingActivity;
import com.calvivik.view.adapter.ListAdapter;
import com.calvivik.view.adapter.WorkCenterContionPopAdapter;
import com.calvivik.view.base.BaseFragment;
import com.calvivik.view.bean.ListItem;
import com.calvivik.view.bean.WorkCenterBean;
import com.calvivik.view.bean.WorkCenterMenuBean;
import com.calvivik.view.bean.WorkflowItem;
import com.calvivik.view.bean.WorkflowsPage;
import com.calvivik.view.common.ObjectToFile;
import com.calvivik.view.exception.ServerMessageException;
import com.calvivik.view.http.EMobileHttpClientData;
import com.calvivik.view.listener.FragmentListListener;
import com.calvivik.view.task.Callback;
import com.calvivik.view.task.EMobileTask;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.Constants;
import com.calvivik.view.util.ExceptionWorkAndToast;
import com.calvivik.view.widget.PopLayout;
import com.calvivik.view.widget.PullRefreshAndBottomLoadListView;
import com.calvivik.view.widget.RefreshableListView;
import com.calvivik.view.widget.WorkCenterPopWindow;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Acts as its own listener for the list widget's refresh, load-more, scroll and load-more-error
 * events, and for clicks on the search and right-side views.
 */
public class ListFragment extends BaseFragment implements RefreshableListView.OnRefreshListener, PullRefreshAndBottomLoadListView.OnLoadMoreDataListener, View.OnClickListener, RefreshableListView.ListViewScrollListener, PullRefreshAndBottomLoadListView.OnLoadMoreDataListenerException {
    public ListAdapter listAdapter;
    private static final int LOAD_DATA_LISTVIEW = 3;
    private static final int TYPE_ON_REFRESH = 1;//刷新
    private static final int TYPE_ON_MORE = 2;//加载更多
    private AsyncTask firstLoadAysTask;
    private View head;
    private View leftview;
    private View searchbtn;
    private TextView titleText;
    /**
     * Page index reported by the last server response; loadMoreDatas asks for this value plus one,
     * so after a reply with pageindex "1" the next request is for page "2".
     */
    private int currentpage = 1;
    private int pagesize;
    private String itemCount;
    private EditText keytext;
    protected List<ListItem> listItems = new ArrayList<ListItem>();
    private String pagecount;
    private View rightview;
    /**
     * Parsed from the response's ishavenext; zero tells the list widget there is no further page,
     * any other value enables bottom loading.
     */
    private int hasnext;
    private int firstVisibleItem;
    private int visibleItemCount;
    private PullRefreshAndBottomLoadListView list_view;
    
    /**
     * Listens on the local broadcast manager so another screen can report a change to one item,
     * identified by its detailid, without reloading the whole list.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() { 

        @Override  
        public void onReceive(Context context, Intent intent)  
        {
            // Ignores broadcasts that arrive before the list and adapter exist.
            if (listItems == null||listAdapter==null||intent==null) {
                return;
            }
            if("com.calvivik.pad.updatalistformWebView".equals(intent.getAction())){
                String moduleid = intent.getStringExtra("moduleid");
                String scopeid = intent.getStringExtra("scopeid");
                String detailid = intent.getStringExtra("detailid");
                String operation = intent.getStringExtra("operation");
                // All three ids are required to match an item; a broadcast missing any of them is
                // dropped.
                if(ActivityUtil.isNull(moduleid)||ActivityUtil.isNull(scopeid)||ActivityUtil.isNull(detailid)){
                    return;
                }
                // Only the first item whose id matches detailid is changed, and the loop returns
                // right after it, so removing from listItems inside the loop never skips an
                // element.
                for (int i = 0; i <  listItems.size(); i++) {
                    ListItem listItem=listItems.get(i);
                    if (detailid.equals(listItem.getItemid())) {
                        // "fresh" only clears the new flag when it is still "1"; "delete" removes
                        // the item; any other operation changes nothing but still triggers a
                        // redraw.
                        if ("1".equals(listItem.getIsnew())&&"fresh".equals(operation)) {
                            listItem.setIsnew("0");
                        }else if("delete".equals(operation)){
                            listItems.remove(listItem);
                        }
                        if (listAdapter!= null) {
                            listAdapter.notifyDataSetChanged();
                        } 
                        
                        return;
                    }
                }
            }  
        } 
    }; 
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View contentView = inflater.inflate(R.layout.work_center_list_content,
                null);
        head = contentView.findViewById(R.id.top_head);
        leftview = contentView.findViewById(R.id.leftview);
        titleText = (TextView) contentView.findViewById(R.id.title);
        titleText.setText(title);
        initListView(contentView);
        keytext = (EditText) contentView.findViewById(R.id.condition_text);
        keytext.setHint(getString(R.string.input_title_key_word));
        keytext.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Returning false lets the EditText still handle the
                // key.
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                    // Pressing Enter starts the same refresh as the search button, and the refresh
                    // reads keytext as the search key; returning false keeps the key event flowing
                    // to the field.
                    list_view.onRefreshStart();
                    list_view.onRefresh();
                }
                return false;
            }
        });
        searchbtn = contentView.findViewById(R.id.search_image);
        searchbtn.setOnClickListener(this);
        // The receiver is registered here and unregistered in onDestroy, both through the
        // application context's LocalBroadcastManager.
        IntentFilter filter=new IntentFilter();  
        filter.addAction("com.calvivik.pad.updatalistformWebView");  
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).registerReceiver(receiver, filter); 
        return contentView;
    }
    
    /**
     * Runs on the main thread, so the adapter setup and first load start after onViewCreated
     * returns rather than inside it.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(android.os.Message msg) {
            if (msg.what == LOAD_DATA_LISTVIEW) {
                // Shows the cached items read in initListView before the first server page
                // arrives.
                listAdapter=new ListAdapter(activity,listItems,list_view,R.drawable.nopic,0,false);
                list_view.setAdapter(listAdapter);
                list_view.onRefreshStart();
                // Kept so firstNotLoadedDestroy can cancel this first request if the fragment goes
                // away before any data has loaded.
                firstLoadAysTask = loadData(TYPE_ON_REFRESH, "1","15");
            }
        };
    };
    
    private void initListView(View contentView) {
        try {
            list_view = (PullRefreshAndBottomLoadListView) contentView
                    .findViewById(R.id.list_view);
            list_view.setonRefreshListener(this);
            list_view.setLoadMoreDataListener(this);
            list_view.setOnItemClickListener(new FragmentListListener(activity,moduleid,scopeid,listItems));
            list_view.setListViewScrollListener(this);
            objectFileName=(Constants.serverAdd+moduleid+scopeid).replace("/", "").replace(":", "").replace(".", "");
            // A missing or empty cache leaves listItems empty; any read or cast failure is only
            // printed, so the list still opens.
            ArrayList<ListItem> mList=(ArrayList<ListItem>)ObjectToFile.readObject(objectFileName);
            if (mList!=null &&!mList.isEmpty()) {
                listItems.addAll(mList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Defers the adapter creation and first load to the handler once the view hierarchy
        // exists.
        handler.sendEmptyMessage(LOAD_DATA_LISTVIEW);
    }
    
    public WorkCenterPopWindow pop;
    
    @Override
    public void updateMenu() {
        if (updateMenuListener != null) {
            menuDatas.clear();
            if (ActivityUtil.isFlow(moduleid)) {
                menuDatas.add(new WorkCenterMenuBean(moduleid, scopeid,
                        getString(R.string.flow_message_reminder),
                        R.drawable.work_center_tip_flow));
            }
            updateMenuListener.onUpdateMenu(menuDatas);
        }
    }

    /**
     * Wraps a server fetch of the given page in an async task whose success and failure callbacks
     * are picked by type; the fetch itself reads the search key and writes the cache.
     */
    private AsyncTask loadData(int type, String currPage, String pageSie) {
        AsyncTask task = EMobileTask.doAsyncReturnAsyTask(activity, null, null,
                asyncCallableOnFresh(scopeid, currPage, "", type),
                asyncCallbackOnFresh(type), asyncCallbackExceptionOnFresh(type));
        return task;
    }

    @Override
    public void firstNotLoadedDestroy() {
        // If the first page is still loading, the pending task is cancelled and the fragment is
        // torn down; once data has loaded it is only paused.
        if ((!hasFirstDataLoaded()) && (firstLoadAysTask != null)) {
            firstLoadAysTask.cancel(true);
            firstLoadAysTask = null;
            onDestroy();
        } else {
            onPause();
        }
    }

    private Callable<ArrayList<ListItem>> asyncCallableOnFresh(
            final String scopeid, final String currentPage,
            final String pageSize, final int type) {
        return new Callable<ArrayList<ListItem>>() {
            public ArrayList<ListItem> call() throws Exception {
                ArrayList<ListItem> result = loadDataFromeServer(scopeid,
                        currentPage, pageSize, type);
                return result;
            }
        };

    }

    /**
     * 初始化，首次得到数据后使用回调函数
     */
    private Callback<ArrayList<ListItem>> asyncCallbackOnFresh(final int type) {
        // The refresh callback replaces the whole list with the page just fetched; hasnext was set
        // by loadDataFromeServer during that fetch, so it already describes this page.
        if (type == TYPE_ON_REFRESH) {
            return new Callback<ArrayList<ListItem>>() {
                @Override
                public void onCallback(ArrayList<ListItem> items_tmp) {
                    setHasFirstDataLoaded(true);
                    if(hasnext==0){
                        list_view.setHasNext(false);
                    }else{
                        list_view.setHasNext(true);
                    }
                    // A null result means the fetch failed with an error other than a server
                    // message, so the current items stay shown and only the refresh indicator is
                    // closed.
                    if (items_tmp != null) {
                        listItems.clear();
                        listItems.addAll(items_tmp);
                        // The fetched list is emptied after its items are copied so only listItems
                        // holds them.
                        items_tmp.clear();
                        // A new adapter is set instead of notifying the old one, which also resets
                        // the list to the fresh data.
                        listAdapter = new ListAdapter(activity, listItems, list_view, R.drawable.nopic, 0,
                                false);
                        list_view.setAdapter(listAdapter);
                        if (list_view.getVisibility() != View.VISIBLE) {
                            list_view.setVisibility(View.VISIBLE);
                        }
                    }
                    // Called on both branches so the pull-to-refresh header never stays spinning.
                    list_view.onRefreshComplete();
                }
            };
        } else if (type == TYPE_ON_MORE) {
            // Load-more results reach the list through loadMoreDatas' return value, so this
            // callback has nothing to do.
            return new Callback<ArrayList<ListItem>>() {
                @Override
                public void onCallback(ArrayList<ListItem> items_tmp) {
                }
            };
        }
        // Any type other than refresh or load-more gets no success callback.
        return null;
    }

    private Callback<Exception> asyncCallbackExceptionOnFresh(final int type) {
        return new Callback<Exception>() {

            @Override
            public void onCallback(Exception pCallbackValue) {
                // A failed first load still counts as loaded, so firstNotLoadedDestroy will pause
                // instead of cancelling.
                setHasFirstDataLoaded(true);
                doException(pCallbackValue);
            }

        };
    }
    
    private void doException(Exception pCallbackValue){
        // Shared by the refresh failure callback and moreDataException; it restores the load-more
        // state and closes the refresh indicator before showing any message.
        if(hasnext==0){
            list_view.setHasNext(false);
        }else{
            list_view.setHasNext(true);
        }
        list_view.onRefreshComplete();
        // 加载当前页失败的话，显示异常信息
        if (pCallbackValue instanceof ServerMessageException) {
            String exceptionStr = pCallbackValue.getMessage().trim();
            ExceptionWorkAndToast.ExceptionToast(activity, pCallbackValue);
        }
    }

    private ArrayList<ListItem> loadDataFromeServer(String scopeid,
            String currentPage, String pageSize, int type) throws Exception {
        try {

            // The search field is read on every fetch, so refresh, Enter, search button and
            // load-more all filter by the current key.
            String key = keytext.getText().toString();
            ArrayList<ListItem> list = new ArrayList<ListItem>();
            WorkflowsPage mwf = EMobileHttpClientData.getModuleWorkflows(
                    "getwfpages", moduleid, scopeid, currentPage, pageSize, key,
                    "");
            // Paging state is parsed from the response; a non-numeric value throws
            // NumberFormatException, which the catch below turns into a null result.
            currentpage = Integer.parseInt(mwf.pageindex);
            pagesize = Integer.parseInt(mwf.pagesize);
            itemCount = mwf.count;
            hasnext = Integer.parseInt(mwf.ishavenext);
            for (WorkflowItem wfi : mwf.WorkflowItems) {
                ListItem li = new ListItem();
                li.setIconStr(wfi.creatorpic);
                li.setName(wfi.wftitle);
                // The type and status line is set only when wftype is non-empty; the creator line
                // carries receipt and creation times only when createtime is non-empty, otherwise
                // just the creator name.
                if (!wfi.wftype.equals("")) {
                    li.setDesc("[" + wfi.wftype + "] " + getString(R.string.current_state)+"：" + wfi.status);
                }
                if (!wfi.createtime.equals("")) {
                    li.setDesc1(getString(R.string.creater)+"："+wfi.creator+" "+getString(R.string.receipt_time)+":"+wfi.recivetime+" "+getString(R.string.creation_time)+":"+wfi.createtime);
                } else {
                    li.setDesc1(wfi.creator);
                }
                li.setItemid(wfi.wfid);
                li.setIsnew(wfi.isnew);
                li.setModuleid(moduleid);
                li.setScopeid(scopeid);
                list.add(li);
            }
            ArrayList<ListItem> fileObject=new ArrayList<ListItem>();
            // The cache holds what the list will show: on refresh only the new page, on load-more
            // the existing items followed by the new page.
            if(type==TYPE_ON_REFRESH){
                
            }else if(type==TYPE_ON_MORE){
                pagecount = mwf.pagecount;
                if (listItems != null&&!listItems.isEmpty()) {
                    fileObject.addAll(listItems);
                }
            }
            if (list != null&&!list.isEmpty()) {
                fileObject.addAll(list);
            }
            // The cache is written even when the page is empty, so an empty refresh leaves an
            // empty cache for the next start.
            ObjectToFile.writeObject(fileObject, objectFileName);
            
            return list;
        } catch (Exception e) {
            e.printStackTrace();
            if (e instanceof ServerMessageException) {
                throw e;
            }
        }
        return null;
    }
    
    @Override
    public void onRefresh() {
        // Pull-down always reloads page one with a size of 15 and runs through the refresh
        // callback.
        AsyncTask task = loadData(TYPE_ON_REFRESH, "1","15");
    }

    @Override
    public ArrayList loadMoreDatas() throws Exception {
        ArrayList result=null;
        try {
            // Called by the list widget when the bottom is reached; with no next page it returns
            // null without a request.
            if (hasnext == 0) {
                list_view.setHasNext(false);
            } else {
                list_view.setHasNext(true);
                // Requests the page after the last one received, using the page size the server
                // reported; the returned items are appended by the widget, not here.
                result = loadDataFromeServer(scopeid, (currentpage + 1) + "",
                        pagesize + "",TYPE_ON_MORE);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
            // Rethrown so the widget can pass it to moreDataException; other errors give a null
            // result.
            if (e1 instanceof ServerMessageException) {
                throw e1;
            }
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rightview:
                showPopMenu();
                break;
            case R.id.search_image:
                doSearch();
                break;
            default:
                break;
        }
    }

    private void showPopMenu() {
        // The pop window is built once and reused; its adapter starts with an empty list, and
        // picking any row closes it and opens the settings screen.
        if (pop == null) {
            List<WorkCenterBean> addressContonts = new ArrayList<WorkCenterBean>(
                    1);
            WorkCenterContionPopAdapter contionPopAdapter = new WorkCenterContionPopAdapter(
                    activity, addressContonts, false);
            View contionPopView = LayoutInflater.from(activity).inflate(
                    R.layout.contion_pop, null);
            PopLayout poplayout = (PopLayout) contionPopView
                    .findViewById(R.id.poplayout);
            poplayout.setNorrowLeftPadding(getResources()
                    .getDimensionPixelSize(R.dimen.main_user_message));
            pop = new WorkCenterPopWindow(activity, contionPopAdapter,
                    contionPopView, R.dimen.work_center_top_pop_width);
            pop.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                        int position, long id) {
                    pop.dismiss();

                    Intent intent = new Intent(activity,
                            WorkCenterSettingActivity.class);
                    // Asks the settings screen to open its push settings; FLAG_ACTIVITY_CLEAR_TOP
                    // reuses an existing instance and clears activities above it.
                    intent.putExtra("isOpenPushSetting", true);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            });
        }

        // Shown under the header shifted by the pop width and raised by the arrow height minus the
        // line size, so the arrow overlaps the header edge.
        int xOff = getResources().getDimensionPixelSize(R.dimen.flow_pop_width);
        int yOff = getResources().getDimensionPixelSize(R.dimen.pop_norrow)
                - getResources().getDimensionPixelSize(R.dimen.pop_line_size);
        pop.showAsDropDown(head, xOff, -yOff);
    }
    
    public void doSearch() {
        // Hides the keyboard first, then runs the same refresh path as a pull-down, which reads
        // keytext as the search key.
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(keytext.getWindowToken(), 0);
        list_view.onRefreshStart();
        list_view.onRefresh();
    }
    
    private String objectFileName;
    @Override
    public void onScroll(AbsListView view, int firstVisiableItem, int visibleItemCount,
            int totalItemCount) {
        // Keeps the visible window from the latest scroll event.
        firstVisibleItem=firstVisiableItem;
        this.visibleItemCount=visibleItemCount;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {}
    
    private WebView preloadWebView;

    /**
     * Loads detail pages for the visible rows one after another in a single hidden WebView;
     * negative arguments are ignored and a call replaces any WebView from an earlier call.
     */
    public synchronized void preLoadUrl(int firstLocal,int visibleItemCount){
        if (firstLocal<0||visibleItemCount<0) {
            return;
        }
        try {
            // The window is exclusive at maxIndex; for example firstLocal 4 and visibleItemCount 3
            // cover items 4, 5 and 6.
            final int maxIndex = firstLocal+visibleItemCount;
            if (preloadWebView != null) {
                // Only one preload WebView exists at a time, so the previous one is destroyed
                // before a new one is made.
                preloadWebView.destroy();
            }
            preloadWebView = new WebView(activity);
            final SoftReference<WebView> softWebView = new SoftReference<WebView>(preloadWebView);
            if (softWebView.get() == null) {
                return;
            }
            // Skips rows already marked preloaded; if item 4 is loaded and item 5 is not, loading
            // starts at 5.
            int currIndex=firstLocal;
            for (int i = firstLocal; i < maxIndex; i++) {
                if (!listItems.get(i).getIsPreLoaded()) {
                    break;
                }
                currIndex++;
            }
            // The tag carries the index of the row being loaded, which onProgressChanged reads to
            // know which item has finished.
            softWebView.get().setTag(currIndex);
            softWebView.get().setVisibility(View.GONE);
            softWebView.get().getSettings().setJavaScriptEnabled(true);
            softWebView.get().getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            // Cached content is used when present,
            // even if stale.
            softWebView.get().getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            softWebView.get().setWebChromeClient(new WebChromeClient() {

                @Override
                public synchronized void onProgressChanged(WebView view, int newProgress) {
                    try {
                        // At full progress the tagged item is marked preloaded and the adapter
                        // redrawn, then the next unloaded row in the window is loaded; rows
                        // already loaded are passed over, moving the tag along.
                        if (newProgress == 100) {
                            if (listItems == null || listItems.isEmpty() || listAdapter == null) {
                                return;
                            }
                            int itemIndex = (Integer) view.getTag();
                            listItems.get(itemIndex).setIsPreLoaded(true);
                            listAdapter.notifyDataSetChanged();
                            // Stops when the finished index lies beyond the window.
                            if (itemIndex > maxIndex) {
                                return;
                            }
                            itemIndex++;
                            for (int i = itemIndex; i < maxIndex; i++) {
                                if (!listItems.get(i).getIsPreLoaded()) {
                                    softWebView.get().setTag(i);
                                    softWebView.get().loadUrl(getUrl(i));
                                    break;
                                }
                                softWebView.get().setTag(i);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // Builds a fixed user agent string around the app version and Android release; a
            // failure only leaves the default agent.
            try {
                String versionName = ActivityUtil.getVersionName(activity);
                String android = "Linux;U;AndroidPad " + Build.VERSION.RELEASE + ";" + "zh-CN";
                StringBuilder sb = new StringBuilder();
                sb.append("E-Mobile/").append(versionName);
                sb.append(" (").append(android).append(";");
                sb.append("Nexus One").append(" ");
                sb.append("Build.FRG83");
                sb.append(";")
                        .append("Android 2.2.1")
                        .append(")");
                sb.append(" ")
                        .append("AppleWebKit/553.1(KHTML,like Gecko)")
                        .append(" ").append("Version/4.0").append(" ")
                        .append("Mobile Safari/533.1");
                softWebView.get().getSettings().setUserAgentString(sb.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
            softWebView.get().setWebViewClient(new WebViewClient() {
                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler,
                        SslError error) {
                    // Pages with certificate errors are not loaded.
                    handler.cancel();
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description,
                        String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                }

                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                    // Requests whose URL contains this host get an empty response instead of going
                    // to the network.
                    if (url.contains(".googleapis.com")) {
                        return new WebResourceResponse(null, null, null);
                    }
                    return super.shouldInterceptRequest(view, url);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Redirects and links stay inside this same hidden WebView.
                    view.loadUrl(url);
                    return true;
                }
            });
            // The session key is set as a JSESSIONID cookie for the first URL and synced before
            // loading, so the server sees the logged-in session.
            CookieSyncManager.createInstance(activity);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            String url = getUrl(currIndex);
            cookieManager.setCookie(url, "JSESSIONID=" + Constants.sessionKey);
            CookieSyncManager.getInstance().sync();
            softWebView.get().loadUrl(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    protected String getUrl(int index) {
        String url = null;
        // Returns null unless the session key and the item's id, module id and scope id are all
        // non-empty; otherwise builds a getpage request for that item.
        if (!"".equals(Constants.sessionKey) && !"".equals(listItems.get(index).getItemid()) && !"".equals(listItems.get(index).getScopeid())
                && !"".equals(listItems.get(index).getModuleid())) {

            url = Constants.serverAdd + "?sessionkey="
                    + Constants.sessionKey + "&method=getpage&detailid="
                    + listItems.get(index).getItemid()
                    + "&module="
                    + listItems.get(index).getModuleid()
                    + "&scope=" + listItems.get(index).getScopeid();
        }
        return url;
    }

    @Override
    public void onDestroy() {
        try {
            // Unregisters the receiver added in onCreateView; a failure here is printed and does
            // not stop the rest of the teardown.
            LocalBroadcastManager.getInstance(activity.getApplicationContext()).unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Destroys any preload WebView so it stops loading after the fragment is gone.
        if (preloadWebView != null) {
            preloadWebView.destroy();
            preloadWebView = null;
        }
        super.onDestroy();
    }

    @Override
    public void moreDataException(Exception e) {
        // Load-more failures reported by the list widget take the same path as refresh failures.
        doException(e);
    }

    @Override
    public View leftMenuId() {
        return leftview;
    }
}
