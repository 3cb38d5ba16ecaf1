/*
 * Shows the current user's blog discussion list in a pull-to-refresh list with paged loading of 20
 * entries per page. onCreateView builds the view once and reuses it afterwards. That first build
 * starts a background load of page 1 and broadcasts a request to refresh the unread count. Worker
 * threads parse the server JSON into BlogInfo objects and post them to mHandler, which replaces
 * datas on the handler's thread, while loadMoreDatas returns later pages straight to the list
 * widget. Broadcasts arriving in onReceiveResponse patch datas in place by adding or deleting a
 * reply or marking an entry new. currentIndex tracks the last requested page and is stepped back
 * when a page fails.
 */
package com.calvivik.pad.blog;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvivik.pad.R;
import com.calvivik.pad.WorkCenterPadActivity;
import com.calvivik.view.blog.BlogConstant;
import com.calvivik.view.blog.BlogBaseFragment;
import com.calvivik.view.blog.adapter.BlogDiscussMineAdapter;
import com.calvivik.view.blog.common.BlogInfo;
import com.calvivik.view.blog.common.BlogLocation;
import com.calvivik.view.blog.common.DiscussInfo;
import com.calvivik.view.http.EMobileHttpClientData;
import com.calvivik.view.util.Constants;
import com.calvivik.view.util.ExceptionWorkAndToast;
import com.calvivik.view.widget.PullRefreshAndBottomLoadListView;
import com.calvivik.view.widget.RefreshableListView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BlogDiscussMineFragment extends BlogBaseFragment implements RefreshableListView.OnRefreshListener,
        PullRefreshAndBottomLoadListView.OnLoadMoreDataListener,
        RefreshableListView.ListViewScrollListener,
        PullRefreshAndBottomLoadListView.OnLoadMoreDataListenerException{
    private PullRefreshAndBottomLoadListView mListView;
    private LinearLayout mLoadingLayout;
    private BlogDiscussMineAdapter mAdapter;//列表数据适配器
    private List<BlogInfo> datas = new ArrayList<BlogInfo>();//日志列表信息
    /**
     * A 1-based number for the last page requested. onRefresh resets it to 1, loadMoreDatas
     * increments it before each request, and the failure paths decrement it.
     */
    private int currentIndex = 1;//分页加载当前页号
    /**
     * Written by jsonToObject on background threads and read by mHandler and loadMoreDatas. It
     * keeps its previous value when ishavenext cannot be parsed.
     */
    private boolean hasNext;//是否还有新数据
    private View rootView;
    private TextView tvBack;//返回按钮
    private int unReadNum;//未读数

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // rootView survives across onCreateView calls, so the list and its data outlive view
        // recreation; the init steps run only on the first call.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.blog_discuss_my_view, container, false);
            initViews();
            initParams();
            initListView();
            registerListener();
            initRefreshUnreadNum();
        }
        // A reused view may still be attached to its previous container, and returning a view that
        // already has a parent makes the fragment add fail with IllegalStateException.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }

        return rootView;
    }

    /**
     * Asks for the blog discussion unread count to be refreshed by broadcasting the matching
     * request code; whoever listens performs the refresh.
     */
    private void initRefreshUnreadNum() {
        //请求广播刷新未读数
        Intent intent = new Intent();
        intent.setAction("com.calvivik.pad.blog.broadcast");
        intent.putExtra("RequestCode", BlogConstant.SEND_BROADCAST_CODE_4_REFRESH_UNREAD_BLOGDISCUSS);
        getActivity().sendBroadcast(intent);
    }

    private void initParams() {

    }

    private void registerListener() {

        //返回按钮事件监听
        tvBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Closes the fragment only when it is hosted by WorkCenterPadActivity; under any
                // other host the tap does nothing.
                if (activity instanceof WorkCenterPadActivity){
                    ((WorkCenterPadActivity)activity).removeRightFragMent(BlogDiscussMineFragment.this);
                }
            }
        });

    }

    /**
     * Loads the page number held in currentIndex on a new thread. Both the first load and
     * onRefresh set that to 1 beforehand, and the relogin message re-enters here too.
     */
    private void initDatas() {

        new Thread(new Runnable() {

            @Override
            public void run() {
                JSONObject jsonObject = null;
                try {
                    jsonObject = sendRequst(currentIndex);
                    // The list is replaced on the UI thread. If parsing throws, the current list
                    // is kept and the failure goes through showException with type 1.
                    ArrayList<BlogInfo> list = jsonToObject(jsonObject);
                    if (mHandler != null){
                        mHandler.obtainMessage(REQUEST_CODE_SUCCESS, list).sendToTarget();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showException(jsonObject, 1, e);
                }
            }
        }).start();
    }

    /**
     * Requests page pageIndex with a page size of 20 for the current contact and this fragment's
     * moduleid and scopeid. Network errors are thrown to the caller.
     */
    private JSONObject sendRequst(int pageIndex) throws Exception{
        return EMobileHttpClientData.getBlogDiscussListInfos(Constants.contactItem.id,
                moduleid, scopeid, String.valueOf(20), String.valueOf(pageIndex));
    }

    private void initViews() {
        tvBack = (TextView) rootView.findViewById(R.id.top_back);
        mLoadingLayout = (LinearLayout) rootView.findViewById(R.id.fullscreen_loading_style);
        // The loading layout stays visible and the list hidden until mHandler receives either a
        // success or a failure message.
        mLoadingLayout.setVisibility(View.VISIBLE);
        mListView = (PullRefreshAndBottomLoadListView) rootView.findViewById(R.id.blog_discuss_my_view_listview);
        mListView.setVisibility(View.GONE);
    }

    private void initListView() {
        // The null check makes adapter setup, listener wiring and the first load happen once per
        // fragment instance.
        if (mAdapter == null) {
            mAdapter = new BlogDiscussMineAdapter(activity, moduleid, scopeid, datas);
            mListView.setAdapter(mAdapter);
            //下拉刷新滑动监听
            mListView.setonRefreshListener(this);
            //分页加载监听
            mListView.setLoadMoreDataListener(this);
            //滑动监听
            mListView.setListViewScrollListener(this);
            //加载更多过程中异常监听
            mListView.setLoadMoreDataListenerException(this);

            initDatas();
        }
    }

    /**
     * Builds one BlogInfo per discussList element. Missing menuItemCount, ishavenext, appItemVo,
     * contents or locationList data is caught and the entry is still built. A missing discussList,
     * replyVoArray or any plain getString key throws and aborts the whole page.
     */
    private ArrayList<BlogInfo> jsonToObject(JSONObject jsonObject) throws Exception {
        ArrayList<BlogInfo> list = new ArrayList<BlogInfo>();

        //未读数
        try {
            JSONArray ja = jsonObject.getJSONArray("menuItemCount");
            // The second array element must be a string, e.g. "3" gives 3. A non-string or absent
            // element is caught and leaves unReadNum unchanged.
            unReadNum = Integer.valueOf((String) ja.get(1));
        } catch (Exception e){
            e.printStackTrace();
        }

        try {
            // The value is trimmed before parsing, so " 1 " counts as having a next page; any
            // other number means no next page.
            hasNext = Integer.valueOf(jsonObject.getString("ishavenext").trim()) == 1;
        } catch (Exception e){
            e.printStackTrace();
        }

        JSONArray jsonArray = jsonObject.getJSONArray("discussList");

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsobj = jsonArray.getJSONObject(i);
            BlogInfo blogInfo = new BlogInfo();
            blogInfo.setId(jsobj.getString("id"));
            blogInfo.setManagerId(jsobj.getString("managerid"));
            blogInfo.setImageUrl(jsobj.getString("imageurl"));
            blogInfo.setUserId(jsobj.getString("userid"));
            blogInfo.setName(jsobj.getString("username"));
            blogInfo.setDuty(jsobj.getString("jobtitle"));
            blogInfo.setIsNew(jsobj.getString("isnew"));
            blogInfo.setCreateDate(jsobj.getString("createdate"));
            blogInfo.setCreateTime(jsobj.getString("createtime"));

            try {
                JSONObject moodJson = jsobj.getJSONObject("appItemVo");
                blogInfo.setMood(moodJson.getString("id"));
            } catch (Exception e){
                blogInfo.setMood(null);
            }
            blogInfo.setContent(jsobj.getString("content"));
            blogInfo.setExponent(jsobj.getString("score"));
            blogInfo.setIsHasLocation(jsobj.getString("isHasLocation"));
            blogInfo.setLastUpdatetime(jsobj.getString("lastUpdatetime"));
            blogInfo.setWorkDate(jsobj.getString("workdate"));

            try {
                JSONObject joContent = jsobj.getJSONObject("contents");
                blogInfo.setHtmlContent(joContent.getString("htmlstr"));
                blogInfo.setTextContent(joContent.getString("textstr"));
                blogInfo.setImageIds(joContent.getString("imageids"));
            } catch (Exception e){
                e.printStackTrace();
            }
            try {
                JSONArray jaLocation = jsobj.getJSONArray("locationList");
                if (jaLocation != null ) {
                    ArrayList<BlogLocation> locationList = new ArrayList<BlogLocation>();
                    for (int j = 0; j < jaLocation.length(); j++) {
                        JSONObject object = jaLocation.getJSONObject(j);
                        BlogLocation location = new BlogLocation();
                        location.setLocationAddress(object.getString("locationName"));
                        location.setCreateTime(object.getString("createtime"));
                        // The value is "lat,lng", e.g. "31.2,121.4" sets latitude 31.2 and
                        // longitude 121.4. A value without a comma throws inside the loop, the
                        // outer catch swallows it, and that entry gets no location list at all.
                        String latLng = object.getString("location");
                        if (latLng != null) {
                            String[] latLngParts = latLng.split(",");
                            location.setLatitude(latLngParts[0]);
                            location.setLongitude(latLngParts[1]);
                        }
                        locationList.add(location);
                    }
                    blogInfo.setLocationList(locationList);
                }
            } catch (Exception e){
                e.printStackTrace();
            }

            // Replies keep the server's order; the discussid key fills the discussant id, and a
            // missing replyVoArray ends parsing for the page.
            ArrayList<DiscussInfo> discussList = new ArrayList<DiscussInfo>();
            JSONArray ja = jsobj.getJSONArray("replyVoArray");
            for (int j = 0; j < ja.length(); j++) {
                JSONObject jo = ja.getJSONObject(j);
                DiscussInfo discussInfo = new DiscussInfo();
                discussInfo.setBeDiscussantId(jo.getString("bediscussantid"));
                discussInfo.setComeFrom(jo.getString("comefrom"));
                discussInfo.setCommentType(jo.getString("commentType"));
                discussInfo.setContent(jo.getString("content"));
                discussInfo.setCreateDate(jo.getString("createdate"));
                discussInfo.setCreateTime(jo.getString("createtime"));
                discussInfo.setDiscussantId(jo.getString("discussid"));
                discussInfo.setId(jo.getString("id"));
                discussInfo.setImageUrl(jo.getString("imageurl"));
                discussInfo.setName(jo.getString("username"));
                discussInfo.setUserId(jo.getString("userid"));
                discussInfo.setWorkDate(jo.getString("workdate"));
                discussList.add(discussInfo);
            }
            blogInfo.setComeFrom(jsobj.getString("comefrom"));

            blogInfo.setDiscussInfos(discussList);
            list.add(blogInfo);
        }
        return list;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that creates the fragment, and
     * handleMessage runs there. That is why worker threads post results here instead of touching
     * views themselves.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case REQUEST_CODE_RELOGIN:
                    initDatas();
                    break;
                case REQUEST_CODE_SUCCESS:
                    // The success case replaces datas wholesale, so it fits page-1 loads only. A
                    // null payload leaves the list empty.
                    datas.clear();
                    if (msg.obj != null){
                        datas.addAll((ArrayList<BlogInfo>) msg.obj);
                    }
                    mLoadingLayout.setVisibility(View.GONE);
                    mListView.setVisibility(View.VISIBLE);

                    if (mAdapter != null){
                        mAdapter.notifyDataSetChanged();
                    }

                    // Tells the list widget whether its bottom loading may ask loadMoreDatas for
                    // another page.
                    if (hasNext) {
                        mListView.setHasNext(true);
                    } else {
                        mListView.setHasNext(false);
                    }

                    // The refresh indicator is ended on both the success and failure paths, so a
                    // pull-to-refresh never stays stuck open.
                    mListView.onRefreshComplete();
                    break;
                case REQUEST_CODE_FAILURE:
                    mLoadingLayout.setVisibility(View.GONE);
                    mListView.setVisibility(View.VISIBLE);
                    mListView.onRefreshComplete();
                    break;
            }
        }
    };

    private static final int REQUEST_CODE_RELOGIN = 101;
    private static final int REQUEST_CODE_SUCCESS = 100;
    private static final int REQUEST_CODE_FAILURE = 102;

    /**
     * Dispatches on the RequestCode extra, which defaults to -1 when absent; all changes edit
     * datas in place and then refresh the adapter.
     */
    @Override
    protected void onReceiveResponse(final Intent intent) {
        if (intent != null){
            int requestCode = intent.getIntExtra("RequestCode", -1);
            // Appends the new reply to the first entry whose workdate equals WorkDate and whose
            // user id equals the BlogId extra; later matching entries are left alone.
            if (requestCode == BlogConstant.SEND_BROADCAST_CODE_4_DISCUSS){
                DiscussInfo discussInfo = (DiscussInfo) intent.getSerializableExtra("DiscussInfo");
                String workDate = intent.getStringExtra("WorkDate");
                String blogId = intent.getStringExtra("BlogId");
                if (datas != null && discussInfo != null) {
                    for (BlogInfo blogInfo : datas) {
                        if(blogInfo.getWorkDate().equals(workDate) && blogInfo.getUserId().equals(blogId)){
                            ArrayList<DiscussInfo> list = blogInfo.getDiscussInfos();
                            if (list == null){
                                list = new ArrayList<DiscussInfo>();
                                blogInfo.setDiscussInfos(list);
                            }
                            list.add(discussInfo);
                            if (mAdapter != null){
                                mAdapter.notifyDataSetChanged();
                            }
                            break;
                        }
                    }
                }
            } else if (requestCode == BlogConstant.SEND_BROADCAST_CODE_4_MYSELF){

            } else if (requestCode == BlogConstant.SEND_BROADCAST_CODE_4_REFRESH_UNREAD_BLOGHOME){

                // position indexes datas directly, and -1 means no position was sent, so nothing
                // is changed.
                int pos = intent.getIntExtra("position", -1);
                if (pos != -1){
                    datas.get(pos).setIsNew("1");
                    if (mAdapter != null){
                        mAdapter.notifyDataSetChanged();
                    }
                }

            } else if (requestCode == BlogConstant.SEND_BROADCAST_CODE_4_DELETE_COMMENT){
                // Removes the first reply with this id from each entry's reply list. The break
                // right after remove also stops the for-each before it iterates a list it just
                // changed, which would throw ConcurrentModificationException.
                String id = intent.getStringExtra("ID");
                for (BlogInfo blogInfo : datas) {

                    ArrayList<DiscussInfo> lists = blogInfo.getDiscussInfos();
                    for (DiscussInfo discussInfo : lists) {
                        if (discussInfo.getId().equals(id)){
                            lists.remove(discussInfo);
                            break;
                        }

                    }
                }
                if (mAdapter != null){
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Called when loading more fails. It steps currentIndex back so the next attempt asks for the
     * same page: a failed page 3 leaves it at 2, and loadMoreDatas raises it to 3 again.
     */
    @Override
    public void moreDataException(Exception e) {

        currentIndex--;
        ExceptionWorkAndToast.ExceptionToast(activity, e);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisiableItem,
                         int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    /**
     * Runs the request on the calling thread and returns the parsed page. The return is null when
     * hasNext is false or parsing failed. Network errors propagate to the list's exception
     * listener, while parse errors go to showException with type 2.
     */
    @Override
    public ArrayList loadMoreDatas() throws Exception {
        ArrayList<BlogInfo> list = null;
        if (!hasNext) {
            mListView.setHasNext(false);
        } else {
            mListView.setHasNext(true);
            currentIndex++;
            JSONObject jsonObject = sendRequst(currentIndex);
            try {
                list = jsonToObject(jsonObject);
            } catch (Exception e) {
                showException(jsonObject, 2, e);
            }
        }

        return list;
    }

    /**
     * A pull-to-refresh restarts paging from page 1, and the success message then replaces the
     * whole list.
     */
    @Override
    public void onRefresh() {

        currentIndex = 1;
        initDatas();
    }

    /**
     * Type 1 comes from initDatas and posts a failure message, which hides the loading layout and
     * ends the refresh. Type 2 comes from loadMoreDatas and only rolls currentIndex back by one
     * page.
     */
    @Override
    protected void doAfterReceiveErrorData(int type) {
        if (type == 1) {
            if (mHandler != null){
                mHandler.sendEmptyMessage(REQUEST_CODE_FAILURE);
            }
        } else if (type == 2) {
            currentIndex--;
        }
    }

    @Override
    public View leftMenuId() {
        return null;
    }

    @Override
    public void updateMenu() {

    }


    @Override
    public void firstNotLoadedDestroy() {

    }
}
