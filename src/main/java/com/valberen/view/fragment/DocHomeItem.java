/*
 * Shows one column of documents as a paged, swipe-enabled list with a keyword filter, loading each
 * page from the server on a background thread. On the first onCreateView the rows are taken from a
 * copy cached on disk under module, scope and column, and a refresh is started. Pull-to-refresh
 * and the search methods go through loadData, while the list's bottom loading goes through
 * loadMoreDatas. Both of these share loadDataWithoutThread, which moves pageIndex and sets hasNext
 * from each response. Pausing or hiding the page cancels a running load and sets loadCut so that
 * the load runs again later.
 */
package com.valberen.view.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.calvivik.pad.R;
import com.calvivik.pad.WorkCenterPadActivity;
import com.calvivik.view.adapter.DocHomeAdapter;
import com.calvivik.view.base.DocBaseFragment;
import com.calvivik.view.base.OnDocHomeListener;
import com.calvivik.view.bean.DocHomeBean;
import com.calvivik.view.common.ObjectToFile;
import com.calvivik.view.http.EMobileHttpClient;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.CalUtil;
import com.calvivik.view.util.Constants;
import com.calvivik.view.util.JSonUtil;
import com.calvivik.view.util.SettingsManager;
import com.calvivik.view.util.StringUtil;
import com.calvivik.view.widget.PullRefreshAndBottomLoadListView;
import com.calvivik.view.widget.RefreshableListView;
import com.calvivik.view.widget.SwipeListView;
import com.calvivik.view.widget.SwipeListViewListener;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DocHomeItem extends DocBaseFragment implements OnDocHomeListener,
        SwipeListViewListener, PullRefreshAndBottomLoadListView.OnLoadMoreDataListener, View.OnClickListener, TextWatcher {
    private static final String TAG = "DocHomeItem";
    private SwipeListView swipeListView;
    private View rootView;
    private DocHomeAdapter adapter;
    /**
     * Last part of the cache key and of each request; the adapter is created with a flag that is
     * true only when it equals "-4".
     */
    private String columnid;
    /**
     * Called on the UI thread after the server answers with result "error"; may be null.
     */
    private Callbacks dataChangeCallbacks;
    /**
     * False until the first onCreateView; a later onCreateView reuses rootView and the rows, so
     * the cache is not read twice.
     */
    private boolean isFirst;
    /**
     * Load started by loadData; a new loadData cancels the previous one first.
     */
    private AsyncTask<Void, Void, ArrayList<DocHomeBean>> task;
    // Whether a pause or hide cut a load short; onResume or being shown loads again.
    private boolean loadCut;
    private int X;
    private int Y;
    private final int DOC_DETAIL_REQUEST_CODE = 100;

    /**
     * Rows shown by the adapter; list positions are one ahead of indexes here (see
     * onClickFrontView).
     */
    private List<DocHomeBean> data = new ArrayList<DocHomeBean>(1);
    /**
     * Taken from the last page's ishavenext; read by onPostExecute and loadMoreDatas.
     */
    private boolean hasNext;
    /**
     * Number of the last page loaded; 0 means none, so the next request asks for page 1.
     */
    private int pageIndex = 0;
    private EditText filterEditText;
    /**
     * Trimmed filter text of the last load; loadMoreDatas reuses it so that later pages match the
     * rows shown.
     */
    private String keyWord = "";

    // 软键盘搜索键触发搜索
    private TextView.OnEditorActionListener myOnEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                hideSoftInput();
                v.clearFocus();
                searchByKeyWordk();
            }
            return true;
        }
    };

    /**
     * Implemented by the host, which is told when the server reports an error result.
     */
    public interface Callbacks {
        /**
         * 数据
         */
        public void dataChange();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The view is inflated once and reused, so a recreated view keeps its filter box and its
        // text.
        if (null == rootView) {
            rootView = inflater.inflate(R.layout.doc_home_item_layout, container, false);
            addHeaderView();
        }
        swipeListView = (SwipeListView) findViewById(R.id.lsit_view);
        swipeListView.setonRefreshListener(new RefreshableListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData(true, getKeyWord());
            }
        });
        swipeListView.setSwipeListViewListener(this);
        swipeListView.setLoadMoreDataListener(this);
        swipeListView.setHasNext(false);
        // A new adapter over the same data list, so rows survive recreation of the view.
        adapter = new DocHomeAdapter(getActivity(), data, "-4".equals(columnid));
        swipeListView.setAdapter(adapter);
        initSwipeListView(swipeListView);
        findViewById(R.id.to_top_btn).setOnClickListener(this);
        // First creation only: with no rows, start a network refresh, then add cached rows at
        // once; when the refresh succeeds it clears these rows and puts the fresh page in their
        // place.
        if (!isFirst) {
            isFirst = !isFirst;
            if (data.size() == 0) {
                swipeListView.onRefreshStart();
                swipeListView.onRefresh();
            }
            initData();

        }
        // A kept rootView may still hang under its old container, and a view can have only one
        // parent.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }

        return rootView;
    }

    //初始化List数据视图
    private void initData() {
        // Reads the list that the last successful refresh wrote under getUUID(); null or empty
        // leaves the rows unchanged.
        List<DocHomeBean>  datas=(List<DocHomeBean>) ObjectToFile.readObject(getUUID());
        if (datas != null && !datas.isEmpty()) {
            data.addAll(datas);
        }
        adapter.notifyDataSetChanged();
    }


    /**
     * Cache key, e.g. module "3", scope "7", column "-4" gives "3,7,-4".
     */
    private String getUUID() {
        return moduleid + "," + scopeid + "," + columnid;
    }

    private void addHeaderView() {
        filterEditText = (EditText) rootView.findViewById(R.id.condition_text);
        filterEditText.addTextChangedListener(this);
    }

    /**
     * When the box text differs from the stored keyword, ignoring case and outer spaces, resets
     * pageIndex to 0 and stores the new text, so a new search starts at page 1.
     */
    private String getKeyWord() {
        if (null != filterEditText && !keyWord.equalsIgnoreCase(filterEditText.getText().toString().trim())) {
            pageIndex = 0;
            keyWord = filterEditText.getText().toString().trim();
        }
        return keyWord;
    }

    /**
     * 加载数据
     */
    private void loadData(final boolean reFreash, final String keyWord) {
        // A cancelled AsyncTask runs onCancelled instead of onPostExecute, so the old load never
        // adds rows.
        if (task != null)
            task.cancel(true);
        task = null;
        task = new AsyncTask<Void, Void, ArrayList<DocHomeBean>>() {

            @Override
            protected ArrayList<DocHomeBean> doInBackground(Void... arg0) {
                if (reFreash)
                    pageIndex = 0;
                return loadDataWithoutThread(keyWord);
            }

            @Override
            protected void onPostExecute(ArrayList<DocHomeBean> result) {
                // 更新UI
                if (null != result) {
                    if (reFreash) {
                        // Only a refreshed first page is cached, so the next start shows what the
                        // last refresh returned.
                        ObjectToFile.writeObject(result, getUUID());
                        data.clear();
                    }
                    data.addAll(result);
                    adapter.notifyDataSetChanged();
                    if (!hasNext) {
                        swipeListView.setHasNext(false);
                    } else {
                        swipeListView.setHasNext(true);
                    }
                }
                // Also runs for a null result, so a failed load does not leave the indicator
                // showing.
                swipeListView.onRefreshComplete();
                swipeListView.upEvent();
                super.onPostExecute(result);
            }

        }.execute();
    }

    @Override
    public void onPause() {
        // A cancelled task skips onPostExecute, so the indicator is closed here; loadCut is set
        // only if the task had not finished.
        if (task != null) {
            loadCut = task.getStatus() != AsyncTask.Status.FINISHED;
            task.cancel(true);
            swipeListView.onRefreshComplete();
        }
        task = null;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reruns the cut load through the list's refresh, as on first creation.
        if (loadCut) {
            loadCut = false;
            swipeListView.onRefreshStart();
            swipeListView.onRefresh();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Same cancel-and-remember steps as onPause, for a tab hidden by a pager. Before the view
        // exists task is null, so swipeListView is not touched.
        if (!isVisibleToUser) {
            if (task != null) {
                loadCut = task.getStatus() != AsyncTask.Status.FINISHED;
                task.cancel(true);
                swipeListView.onRefreshComplete();
            }
            task = null;
        } else if (loadCut) {
            loadCut = false;
            swipeListView.onRefreshStart();
            swipeListView.onRefresh();
        }
    }

    /**
     * 加载数据
     */
    private ArrayList<DocHomeBean> loadDataWithoutThread(String keyWord) {
        ArrayList<DocHomeBean> resultdatas = null;
        String url;
        JSONObject dataObject = null;
        // Pages count from 1. The counter is raised before the request and lowered again on an
        // exception or an error text, so a failed page is asked for again next time.
        pageIndex += 1;
        try {
            if (StringUtil.isEmpty(keyWord)) {
                url = Constants.serverAdd
                        + "?method=getjson&sessionkey=" + Constants.sessionKey
                        + "&module=" + moduleid
                        + "&scope=" + scopeid
                        + "&func=gethome"
                        + "&columnid=" + columnid
                        + "&pageindex=" + pageIndex;
            } else {
                // Same request plus docsubject, the keyword encoded as a query value.
                url = Constants.serverAdd
                        + "?method=getjson&sessionkey=" + Constants.sessionKey
                        + "&module=" + moduleid
                        + "&scope=" + scopeid
                        + "&func=gethome"
                        + "&columnid=" + columnid
                        + "&docsubject=" + Uri.encode(keyWord)
                        + "&pageindex=" + pageIndex;
            }

            // Any exception here leaves dataObject null, so the method returns null.
            dataObject = EMobileHttpClient.getInstance(getActivity())
                    .getAndGetJson(url);
        } catch (Exception e) {
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    ActivityUtil.DisplayToast(activity, activity.getString(R.string.failed_to_get_data_form_server));
                }
            });
            e.printStackTrace();
            pageIndex -= 1;
        }

        if (dataObject != null) {
            String result = JSonUtil.getString(dataObject, "result");
            // An error result empties a separate cache keyed by scope and notifies the host.
            if (result.equals("error")) {
                ObjectToFile.writeObject(new ArrayList<DocHomeBean>(), "Document_Capital_Channels_new_" + scopeid);
                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        if (dataChangeCallbacks != null) {
                            dataChangeCallbacks.dataChange();
                        }
                    }
                });
                return null;
            }
            String errorno = JSonUtil.getString(dataObject, "errorno");
            // An errorno without error text does not stop parsing; with text, the text is shown
            // and the page number is given back.
            if (!StringUtils.isEmpty(errorno)) {
                final String error = JSonUtil.getString(dataObject, "error");
                if (!StringUtils.isEmpty(error)) {
                    runOnUi(new Runnable() {

                        @Override
                        public void run() {
                            ActivityUtil.DisplayToast(getActivity(), error);

                        }
                    });
                    pageIndex -= 1;
                    return null;
                }
            }
            String hasnext = JSonUtil.getString(dataObject, "ishavenext");
            // Only "1" means more pages; a missing or other value ends paging.
            hasNext = "1".equals(hasnext);
            // The server's page number wins when it parses as an int; e.g. "4" sets 4, while ""
            // keeps the local 3.
            pageIndex = NumberUtils.toInt(JSonUtil.getString(dataObject, "pageindex"), pageIndex);

            JSONArray listArray = JSonUtil.getJSONArray(dataObject, "list");
            if (listArray != null) {
                resultdatas = new ArrayList<DocHomeBean>();

                // A malformed entry is skipped, so a page can hold fewer rows than the server
                // sent.
                for (int i = 0; i < listArray.length(); i++) {
                    try {
                        JSONObject item = listArray.getJSONObject(i);
                        DocHomeBean docHomeBean = new DocHomeBean();
                        docHomeBean.setDocid(JSonUtil.getString(item, "docid"));
                        docHomeBean.setDoccreatedate(CalUtil.transTimeStr(JSonUtil.getString(item, "doccreatedate"))
                        );
                        docHomeBean.setDocstatus(JSonUtil.getString(item, "docstatus"));
                        docHomeBean.setDocstatusid(JSonUtil.getString(item, "docstatusid"));
                        docHomeBean.setOwner(JSonUtil.getString(item, "owner"));// 创建人
                        docHomeBean.setDoctype(JSonUtil.getString(item, "doctype"));
                        docHomeBean.setOwnerid(JSonUtil.getString(item, "ownerid"));// 创建人id
                        docHomeBean.setIsnew("1".equals(JSonUtil.getString(item, "isnew")));
                        docHomeBean.setOwnermobile(JSonUtil.getString(item, "ownermobile"));// 电话
                        docHomeBean.setDocsubject(JSonUtil.getString(item, "docsubject"));
                        docHomeBean.setLoginid(JSonUtil.getString(item, "ownerloginid"));
                        resultdatas.add(docHomeBean);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

        }
        return resultdatas;
    }

    /**
     * Usable only once rootView has been inflated.
     */
    private View findViewById(int viewId) {
        return rootView.findViewById(viewId);
    }

    /** The load runs on a worker thread, which the page may have left meanwhile: then nothing is shown. */
    private void runOnUi(Runnable r) {
        Activity a = getActivity();
        if (a != null) {
            a.runOnUiThread(r);
        }
    }

    private void initSwipeListView(SwipeListView listView) {
        SettingsManager settings = SettingsManager.getInstance();
        listView.setSwipeMode(settings.getSwipeMode());
        listView.setSwipeActionLeft(settings.getSwipeActionLeft());
        listView.setSwipeActionRight(settings.getSwipeActionRight());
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
    public void onStartOpen(int position, int action, boolean right) {
    }

    @Override
    public void onStartClose(int position, boolean right) {

    }

    /**
     * 点击事件处理
     */
    @Override
    public void onClickFrontView(final int position) {
        // Position 0 is not a row; position n opens data[n - 1].
        if (position >= 1) {
            DocHomeBean docHomeBean = data.get(position - 1);
            if (docHomeBean != null) {
                // With web documents enabled, the server's detail page is opened by URL in the
                // right pane; otherwise the document id goes to a native detail fragment. Both
                // pass the string module,scope,docid.
                if (null != Constants.config && Constants.config.hasWebDoc) {
                    // The base is the server address with "/client.do" removed, followed by the
                    // detail page path and the docid.
                    String webdocurl = Constants.serverAdd.replace("/client.do", "") + "/mobile/plugin/networkdisk/docDetail.jsp?docid=" + docHomeBean.getDocid();
                    Bundle bundle = new Bundle();
                    bundle.putString("url", webdocurl);
                    ((WorkCenterPadActivity) activity).addFragment("", "", "", webdocurl, moduleid + "," + scopeid + "," + docHomeBean.getDocid(), R.id.right, true, bundle);
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putString("documentid", docHomeBean.getDocid());
                    ((WorkCenterPadActivity) activity).addFragment(moduleid, scopeid, "", "", moduleid + "," + scopeid + "," + docHomeBean.getDocid(), R.id.right, true, bundle);
                }

                // The new mark is cleared only in memory, not in the cached list.
                if (docHomeBean.isIsnew()) {
                    docHomeBean.setIsnew(!docHomeBean.isIsnew());
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Here data is the Intent parameter, not the row list; the returned documentid is removed
        // from the adapter.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case DOC_DETAIL_REQUEST_CODE:
                    String docid = data.getStringExtra("documentid");
                    if (StringUtil.isNotEmpty(docid)) {
                        adapter.removeItem(docid);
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
    public int onChangeSwipeMode(int position) {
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

    /**
     * 加载更多
     */
    @Override
    public ArrayList loadMoreDatas() throws Exception {
        // Stops at the last page; otherwise loads the next page with the stored keyword, not the
        // text in the box.
        if (!hasNext) {
            swipeListView.setHasNext(false);
            return null;
        } else {
            swipeListView.setHasNext(true);
            return loadDataWithoutThread(keyWord);
        }
    }

    @Override
    public View leftMenuId() {
        return null;
    }

    @Override
    public void firstNotLoadedDestroy() {
    }

    @Override
    public void updateMenu() {
    }


    public void searchByKeyWordk() {
        // A running load is not cancelled: the user is asked to retry, and the page count is kept.
        if (swipeListView.isLoading) {
            ActivityUtil.DisplayToast(activity,
                    getString(R.string.loading_data_please_try_to_load));
        } else {
            // The refresh listener then reads the filter box through getKeyWord and loads page 1.
            pageIndex = 0;
            swipeListView.onRefreshStart();
            swipeListView.onRefresh();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Every edit, deletion included, starts a search; an edit made during a load only shows
        // the retry message.
        searchByKeyWordk();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.to_top_btn:
                // Jumping needs at least one row.
                if (data.size() > 0) {
                    swipeListView.setSelection(0);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void SetOnDocHomeObject(String moduleid, String scopeid, String columnid, Callbacks dataChangeCallbacks) {
        this.moduleid = moduleid;
        this.scopeid = scopeid;
        this.columnid = columnid;
        this.dataChangeCallbacks = dataChangeCallbacks;
    }
}
