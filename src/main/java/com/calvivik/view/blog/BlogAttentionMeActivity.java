/*
 * Shows the paged list of users who follow the current user, for the moduleid and scopeid passed
 * in the intent. onCreate builds the views, binds the adapter and listeners, then calls initDatas.
 * initDatas fetches a page on a worker thread and hands the parsed rows to mHandler, which
 * replaces the shared list on the main thread. Pull-to-refresh resets to page 1 and reloads, while
 * loadMoreDatas fetches the next page synchronously and returns it. Failures go through the
 * inherited showException, which calls back into doAfterReceiveErrorData with type 1 for full
 * loads and type 2 for next-page loads.
 */
package com.calvivik.view.blog;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvivik.pad.R;
import com.calvivik.view.blog.adapter.BlogAttentionMeAdapter;
import com.calvivik.view.blog.common.AttentionInfo;
import com.calvivik.view.http.EMobileHttpClientData;
import com.calvivik.view.util.Constants;
import com.calvivik.view.util.ExceptionWorkAndToast;
import com.calvivik.view.widget.PullRefreshAndBottomLoadListView;
import com.calvivik.view.widget.RefreshableListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class BlogAttentionMeActivity extends BlogBaseActivty implements View.OnClickListener,
        RefreshableListView.OnRefreshListener, PullRefreshAndBottomLoadListView.OnLoadMoreDataListener,
        RefreshableListView.ListViewScrollListener,
        PullRefreshAndBottomLoadListView.OnLoadMoreDataListenerException {

    /**
     * Message codes for mHandler; worker threads post them so view changes happen on the main
     * thread, where the activity and its handler are created.
     */
    private static final int REQUEST_CODE_SUCCESS = 100;
    private static final int REQUEST_CODE_RELOGIN = 101;
    private static final int REQUEST_CODE_FAILURE = 102;

    private TextView tvBack;
    private TextView tvTitle;
    private PullRefreshAndBottomLoadListView attentionMeListView;
    private LinearLayout mLoadingLayout;
    private BlogAttentionMeAdapter mAttentionMeAdapter;

    // 该模块所需的数据
    private ArrayList<AttentionInfo> attentionMeListDatas = new ArrayList<AttentionInfo>();
    /**
     * Both come from the launching intent, are null if the extra is absent, and are passed
     * unchanged to the adapter and to every request.
     */
    private String moduleid;
    private String scopeid;

    // 分页相关的3个重要参数
    private int pageCount4AttentionMe;
    /**
     * Page number for the next request; starts at 1, is overwritten from the server's pageindex
     * after each parse and is incremented before a next-page request.
     */
    private int currentIndex4AttentionMe = 1;
    /**
     * Set from ishavenext on each parse; loadMoreDatas only requests another page while it is
     * true.
     */
    private boolean hasNext4AttentionMe;

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REQUEST_CODE_SUCCESS:
                    // A full load replaces every row, so a refresh after scrolling through several
                    // pages drops back to just the returned page.
                    attentionMeListDatas.clear();
                    if (msg.obj != null) {
                        attentionMeListDatas.addAll((ArrayList<AttentionInfo>) msg.obj);
                    }
                    mLoadingLayout.setVisibility(View.GONE);
                    attentionMeListView.setVisibility(View.VISIBLE);
                    if (mAttentionMeAdapter != null) {
                        mAttentionMeAdapter.notifyDataSetChanged();
                    }
                    if (hasNext4AttentionMe) {
                        attentionMeListView.setHasNext(true);
                    } else {
                        attentionMeListView.setHasNext(false);
                    }
                    attentionMeListView.onRefreshComplete();
                    break;
                // Reloads the page at the current index without resetting it to 1.
                case REQUEST_CODE_RELOGIN:
                    initDatas();
                    break;
                case REQUEST_CODE_FAILURE:
                    mLoadingLayout.setVisibility(View.GONE);
                    attentionMeListView.setVisibility(View.VISIBLE);
                    attentionMeListView.onRefreshComplete();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered so BlogActivityUtil.closeActivity can finish this screen along with the other
        // blog screens.
        BlogActivityUtil.getInstance().addActivity(this);
        setContentView(R.layout.blog_attention_me_layout);
        Intent intent = getIntent();
        moduleid = intent.getStringExtra("moduleid");
        scopeid = intent.getStringExtra("scopeid");
        initViews();
        initParmas();
        initListView();
        registerListener();
    }

    private void initListView() {
        mAttentionMeAdapter = new BlogAttentionMeAdapter(this, moduleid, scopeid,
                attentionMeListDatas);
        attentionMeListView.setAdapter(mAttentionMeAdapter);
        attentionMeListView.setonRefreshListener(this);
        attentionMeListView.setLoadMoreDataListener(this);
        attentionMeListView.setListViewScrollListener(this);
        attentionMeListView.setLoadMoreDataListenerException(this);
        // The loading view stays up and the list stays hidden until mHandler gets a success or
        // failure message.
        mLoadingLayout.setVisibility(View.VISIBLE);
        attentionMeListView.setVisibility(View.GONE);
        initDatas();
    }

    private JSONObject sendRequest(int pageIndex) throws Exception {
        // Page size and index go over as strings; for example page 3 sends "20" and "3".
        // Constants.contactItem must be set before this runs, since its id is read here.
        JSONObject jsonObject = EMobileHttpClientData.getAttentionMeInfos(
                Constants.contactItem.id, moduleid, scopeid, String.valueOf(BlogConstant.PAGE_SIZE),
                String.valueOf(pageIndex));
        return jsonObject;
    }

    /**
     * Runs the request off the main thread and replaces the whole list with the page at
     * currentIndex4AttentionMe. The list is replaced on the handler after parsing, so a parse
     * error leaves its rows as they were.
     */
    private void initDatas() {
        new Thread(new Runnable() {
            JSONObject jsonObject;

            public void run() {
                try {
                    jsonObject = sendRequest(currentIndex4AttentionMe);
                    // The list is replaced on the handler after parsing.
                    ArrayList<AttentionInfo> list = jsonToObject4AttentionMe(jsonObject);
                    if (mHandler != null) {
                        mHandler.obtainMessage(REQUEST_CODE_SUCCESS, list).sendToTarget();
                    }
                } catch (Exception e) {
                    // jsonObject is still null when the request itself threw, so the original
                    // exception is shown; type 1 makes doAfterReceiveErrorData send the failure
                    // message that hides the loading view.
                    showException(jsonObject, 1, e);
                }
            }
        }).start();
    }

    /**
     * 执行一些出错时必要的动作
     */
    protected void doAfterReceiveErrorData(int type) {
        // Type 1 is a failed full load; type 2 is a failed next page, whose index is stepped back
        // so the same page is requested again. Other values, such as
        // BLOG_SHOW_EXCEPTION_CODE_NULL, do nothing.
        if (type == 1) {
            if (mHandler != null) {
                mHandler.sendEmptyMessage(REQUEST_CODE_FAILURE);
            }
        } else if (type == 2) {
            currentIndex4AttentionMe--;
        }
    }

    private ArrayList<AttentionInfo> jsonToObject4AttentionMe(JSONObject jsonObject)
           throws Exception {

        ArrayList<AttentionInfo> list = new ArrayList<AttentionInfo>();

        pageCount4AttentionMe = Integer.valueOf(jsonObject.getString("pagecount"));
        currentIndex4AttentionMe = Integer.valueOf(jsonObject.getString("pageindex"));
        // Trimmed before Integer.valueOf, so " 1 " counts as having a next page; any other number
        // means none, and a non-numeric value throws.
        hasNext4AttentionMe = Integer.valueOf(jsonObject.getString("ishavenext").trim()) == 1;

        // The three page fields are written before the rows are read, so a missing row key
        // throwing here still leaves them updated from this response.
        JSONArray jsonArray = jsonObject.getJSONArray("attentionMeList");
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsobj = jsonArray.getJSONObject(i);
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

    private void initViews() {
        tvBack = (TextView) findViewById(R.id.back);
        tvTitle = (TextView) findViewById(R.id.blog_attention_layout_tv_title);
        mLoadingLayout = (LinearLayout) findViewById(R.id.fullscreen_loading_style);
        attentionMeListView = (PullRefreshAndBottomLoadListView) findViewById(R.id.blog_attention_layout_lv_AttentionMeList);
    }

    private void initParmas() {

    }

    private void registerListener() {
        tvTitle.setOnClickListener(this);
        tvBack.setOnClickListener(this);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            default:
                break;
        }
    }

    /**
     * Back is always consumed and routed to onBackPressed; other keys fall through to the default
     * handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;// 默认不消耗事件
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            result = true;// 消耗返回键事件
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    public void onRefresh() {
        // Resetting to 1 makes initDatas fetch the first page, which then replaces the whole list.
        currentIndex4AttentionMe = 1;
        initDatas();
    }

    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {

    }

    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @SuppressWarnings("unchecked")
    @Override
    public ArrayList loadMoreDatas() throws Exception {
        ArrayList<AttentionInfo> list = null;

        // Without a next page, no request is made and null is returned.
        if (!hasNext4AttentionMe) {
            // 没有下一页
            attentionMeListView.setHasNext(false);
        } else {
            attentionMeListView.setHasNext(true);
            // 如果有下一页，则加载下一页
            currentIndex4AttentionMe++;
            // The index is raised before the request; if sendRequest throws here, outside the try,
            // the exception leaves this method with the index already raised.
            JSONObject jsonObject = sendRequest(currentIndex4AttentionMe);
            // 注意，在更新currentIndex的时候，要注意执行发生的结果，如果失败，则需要currentIndex--，
            // 如果成功，则直接把数据添加
            try {
                // A parse failure goes to showException with type 2, which steps the index back
                // unless it takes the re-login branch; null is then returned.
                list = jsonToObject4AttentionMe(jsonObject);
            } catch (Exception e) {
                showException(jsonObject, 2, e);
            }
        }
        return list;
    }

    @Override
    public void moreDataException(Exception e) {
        // Steps the page index back by one, undoing the increment in loadMoreDatas, then shows the
        // exception as a toast.
        currentIndex4AttentionMe--;
        ExceptionWorkAndToast.ExceptionToast(this, e);
    }
}
