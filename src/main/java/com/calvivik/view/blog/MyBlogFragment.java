/*
 * Shows a paged list of blog entries, fetched for the id in Constants.contactItem, in a
 * pull-to-refresh list that loads further pages at the bottom. The first page is fetched when the
 * view is created if setFromWorkCenter was called, or else the first time the fragment becomes
 * visible. A background thread requests the page and parses the JSON into BlogInfo rows with their
 * comments and locations, then hands them to mHandler, which fills blogListDatas and swaps the
 * loading view for the list. Parsing also stores the paging cursor and next-page flag that later
 * load-more requests read. Broadcasts passed to onReceiveResponse patch rows in place when a
 * comment is added or an entry is written.
 */
package com.calvivik.view.blog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;

import com.calvivik.pad.R;
import com.calvivik.view.blog.adapter.BlogMyBlogAdapter;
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

import org.json.JSONArray;
import org.json.JSONObject;

public class MyBlogFragment extends BlogBaseFragment implements RefreshableListView.OnRefreshListener,
        PullRefreshAndBottomLoadListView.OnLoadMoreDataListener, RefreshableListView.ListViewScrollListener,
        PullRefreshAndBottomLoadListView.OnLoadMoreDataListenerException {

    private Context context;
    private LinearLayout mLoadingLayout;
    private PullRefreshAndBottomLoadListView lvBlogListView;
    /**
     * Shared with the adapter, which is built over this same list object, so changes here show up
     * after notifyDataSetChanged. Only clear and addAll through mHandler keep all changes on one
     * thread.
     */
    private ArrayList<BlogInfo> blogListDatas = new ArrayList<BlogInfo>(); // 微博列表数据
    /**
     * Set from "ishavenext" by each parse. loadMoreDatas and the success handler read it to tell
     * the list whether another page exists.
     */
    private boolean hasNext;
    private String currentUserId;
    /**
     * Paging cursor sent with every request. An empty string asks for the first page. Each parse
     * overwrites it with the response's "enddatestr", and onRefresh resets it.
     */
    private String endDateStr = "";
    private BlogMyBlogAdapter myBlogAdapter;

    /**
     * Message codes for mHandler, not activity request codes.
     */
    private static final int REQUEST_CODE_SUCCESS = 100;
    private static final int REQUEST_CODE_RELOGIN = 101;
    private static final int REQUEST_CODE_FAILURE = 102;

    private View rootView;

    private boolean mHasLoadedOnce = false; // 是否已加载过数据

    private boolean isFromWorkCenter;  // 是否从工作中心进入，是则创建视图时立即加载数据

    /**
     * Lazy first load. It runs only when the view already exists (isVisible), the fragment is
     * becoming visible, and nothing has been loaded yet. So a pager that sets the hint before
     * onCreateView gets no load here.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        if (isVisible() && isVisibleToUser && !mHasLoadedOnce) {
            setBlogListViewAdapter();
            mHasLoadedOnce = true;
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached in rootView, so a later onCreateView reuses it with its
        // adapter and rows instead of reloading.
        super.onCreateView(inflater, container, savedInstanceState);
        context = getActivity();

        // 只在首次创建时初始化视图
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.blog_my_blog_view, container, false);
            initViews();
            initParams();
            registerListener();
            // setFromWorkCenter must be called before the first onCreateView. Otherwise loading
            // waits for setUserVisibleHint.
            if (isFromWorkCenter) {
                setBlogListViewAdapter();
                mHasLoadedOnce = true;
            }
        }

        // 缓存的rootView需要判断是否已经被加过parent，如果有parent需要从parent删除，要不然会发生这个rootview已经有parent的错误。
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        getArguments();

        return rootView;
    }

    /**
     * Only takes effect if called before the view is first created.
     */
    public void setFromWorkCenter() {
        isFromWorkCenter = true;
    }

    @Override
    protected void onReceiveResponse(Intent intent) {
        if (intent == null)
            return;

        // The request code picks which broadcast this is. A missing extra gives -1, which matches
        // neither branch, so the intent is ignored.
        int requestCode = intent.getIntExtra("RequestCode", -1);
        if (requestCode == BlogConstant.SEND_BROADCAST_CODE_4_DISCUSS) {
            // 添加评论的返回参数解析
            DiscussInfo discussInfo = (DiscussInfo) intent.getSerializableExtra("DiscussInfo");
            String workDate = intent.getStringExtra("WorkDate");
            String blogId = intent.getStringExtra("BlogId");
            if (blogListDatas == null || discussInfo == null) {
                return;
            }

            // A row matches when its work date equals "WorkDate" and its user id equals the
            // "BlogId" extra. Only the first match gets the comment, and with no match the comment
            // is dropped.
            Iterator<BlogInfo> iterator = blogListDatas.iterator();
            while (iterator.hasNext()) {
                BlogInfo item = iterator.next();
                if (item.getWorkDate().equals(workDate) && item.getUserId().equals(blogId)) {
                    ArrayList<DiscussInfo> discussList = item.getDiscussInfos();
                    if (discussList == null) {
                        discussList = new ArrayList<DiscussInfo>();
                        item.setDiscussInfos(discussList);
                    }

                    discussList.add(discussInfo);
                    if (myBlogAdapter != null) {
                        myBlogAdapter.notifyDataSetChanged();
                    }
                    break;
                }
            }
        } else if (requestCode == BlogConstant.SEND_BROADCAST_CODE_4_WRITE_BLOG) {
            BlogInfo blogInfo = (BlogInfo) intent.getSerializableExtra("BlogInfo");
            String workDate = intent.getStringExtra("WorkDate");
            String blogId = intent.getStringExtra("BlogId");
            int operationType = intent.getIntExtra("OperationType", -1);

            if (blogListDatas == null || blogInfo == null) {
                return;
            }

            // OperationType 0 means create: update a matching row or insert at the top. Any other
            // value, including -1 when the extra is missing, is treated as an edit.
            if (operationType == 0) {
                // 新建
                boolean isNew = false;
                for (int i = 0; i < blogListDatas.size(); i++) {
                    if (blogListDatas.get(i).getWorkDate().equals(workDate)
                            && blogListDatas.get(i).getUserId().equals(blogId)) {
                        // Fields are copied onto the existing object rather than replacing it. The
                        // row's discussion list is not copied, so comments already shown stay
                        // attached.
                        BlogInfo infoTmp = blogListDatas.get(i);
                        infoTmp.setId(blogInfo.getId());
                        infoTmp.setManagerId(blogInfo.getManagerId());
                        infoTmp.setImageUrl(blogInfo.getImageUrl());
                        infoTmp.setIsReplenish(blogInfo.getIsReplenish());
                        infoTmp.setUserId(blogInfo.getUserId());
                        infoTmp.setName(blogInfo.getName());
                        infoTmp.setDuty(blogInfo.getDuty());
                        infoTmp.setIsNew(blogInfo.getIsNew());
                        infoTmp.setCreateDate(blogInfo.getCreateDate());
                        infoTmp.setCreateTime(blogInfo.getCreateTime());
                        infoTmp.setMood(blogInfo.getMood());
                        infoTmp.setContent(blogInfo.getContent());
                        infoTmp.setExponent(blogInfo.getExponent());
                        infoTmp.setIsHasLocation(blogInfo.getIsHasLocation());
                        infoTmp.setLastUpdatetime(blogInfo.getLastUpdatetime());
                        infoTmp.setWorkDate(blogInfo.getWorkDate());
                        infoTmp.setComeFrom(blogInfo.getComeFrom());
                        infoTmp.setHtmlContent(blogInfo.getHtmlContent());
                        infoTmp.setTextContent(blogInfo.getTextContent());
                        infoTmp.setImageIds(blogInfo.getImageIds());
                        infoTmp.setLocationList(blogInfo.getLocationList());

                        if (myBlogAdapter != null) {
                            myBlogAdapter.notifyDataSetChanged();
                        }

                        isNew = true;
                        break;
                    }
                }

                if (!isNew) {
                    // No row for that date and user, so the new entry goes first in the list.
                    blogListDatas.add(0, blogInfo);
                }

                if (myBlogAdapter != null) {
                    myBlogAdapter.notifyDataSetChanged();
                }
            } else {
                // 编辑
                for (int i = 0; i < blogListDatas.size(); i++) {
                    if (blogListDatas.get(i).getWorkDate().equals(workDate)
                            && blogListDatas.get(i).getUserId().equals(blogId)) {
                        blogListDatas.set(i, blogInfo);
                        if (myBlogAdapter != null) {
                            myBlogAdapter.notifyDataSetChanged();
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * The list stays hidden behind the full-screen loading view until the first success or failure
     * message arrives.
     */
    private void initViews() {
        mLoadingLayout = (LinearLayout) rootView.findViewById(R.id.fullscreen_loading_style);
        mLoadingLayout.setVisibility(View.VISIBLE);

        lvBlogListView = (PullRefreshAndBottomLoadListView) rootView.findViewById(R.id.blog_my_blog_view_lv_weibolist);
        lvBlogListView.setVisibility(View.GONE);
    }

    private void registerListener() {

    }

    private void initParams() {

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
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void firstNotLoadedDestroy() {
    }

    @Override
    public void updateMenu() {

    }

    @Override
    public View leftMenuId() {
        return null;
    }

    /**
     * Loads the first page on a new thread. The network call and the JSON parse run off the UI
     * thread, while list changes are posted to mHandler. The clear is posted before the success
     * message, so the handler's queue clears old rows before the new ones are appended.
     */
    private void initBlogListDatas() {
        new Thread(new Runnable() {

            @Override
            public void run() {

                JSONObject jsonObject = null;

                try {
                    jsonObject = sendRequest(1);

                    // The list is cleared only after the request returns, so a failed request
                    // keeps the old rows; a parse failure after this point leaves the list empty.
                    // The list is changed on the handler's thread only.
                    if (mHandler != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                blogListDatas.clear();
                                if (myBlogAdapter != null) {
                                    myBlogAdapter.notifyDataSetChanged();
                                }
                            }
                        });
                    }

                    // Parsing with type 1 also refreshes hasNext, endDateStr, and the user summary
                    // fields as a side effect.
                    ArrayList<BlogInfo> blogListData = jsonToObject4BlogList(jsonObject, 1);

                    if (mHandler != null) {
                        mHandler.obtainMessage(REQUEST_CODE_SUCCESS, blogListData).sendToTarget();
                    }
                } catch (Exception e) {

                    // jsonObject is still null here if the request itself threw, so the base class
                    // sees no response body in that case.
                    showException(jsonObject, 1, e);
                }
            }

        }).start();
    }

    /**
     * Requests 20 rows per page starting at endDateStr. Type 1 means first page or refresh, and 2
     * means load more.
     */
    private JSONObject sendRequest(int type) throws Exception {

        return EMobileHttpClientData.getMyBlogInfos(Constants.contactItem.id, moduleid, scopeid, String.valueOf(20),
                endDateStr, type);
    }

    /**
     * Only a failed first-page load (type 1) ends the loading state. A type 2 failure sends no
     * message.
     */
    @Override
    protected void doAfterReceiveErrorData(int type) {
        if (type == 1) {
            if (mHandler != null) {
                mHandler.sendEmptyMessage(REQUEST_CODE_FAILURE);
            }
        }
    }

    /**
     * Filled only by a type 1 parse, on first load or refresh. A load-more leaves these values as
     * they were.
     */
    private String todayIsSubmit; // 登陆者是否已经提交微博
    private String blogEnable; // 是否可以发微博
    private String status; // 微博状态
    private String isCurrentUser; // 是否为当前登陆用户
    private String attentionCount; // 关注数（关注人员的个数）
    private String attentionMeCount;// 关注我的数（关注我的人员的个数）
    private String blogCount;// 发表微博的个数
    private String deptName;// 所在部门名称
    private String subName;// 所在分部名称
    private String jobTitle;// 职位
    private String imageUrl;// 头像
    private String sex;// 性别

    /**
     * Runs once: while myBlogAdapter is non-null, later calls do nothing. It wires this fragment
     * as refresh, load-more, scroll and load-more-error listener before starting the first load.
     */
    private void setBlogListViewAdapter() {
        if (myBlogAdapter == null) {
            mLoadingLayout.setVisibility(View.VISIBLE);
            lvBlogListView.setVisibility(View.GONE);
            // ListView列表数据初始化
            myBlogAdapter = new BlogMyBlogAdapter(getActivity(), moduleid, scopeid, blogListDatas);

            lvBlogListView.setAdapter(myBlogAdapter);

            lvBlogListView.setonRefreshListener(this);
            lvBlogListView.setLoadMoreDataListener(this);
            lvBlogListView.setListViewScrollListener(this);
            lvBlogListView.setLoadMoreDataListenerException(this);

            initBlogListDatas(); // 初始化加载数据
        }

    }

    /**
     * Missing required keys make the org.json getters throw, which fails the whole page. The mood,
     * contents and locationList sections are parsed separately so a bad one only affects that row.
     */
    private ArrayList<BlogInfo> jsonToObject4BlogList(JSONObject jsonObject, int type)
            throws Exception {
        ArrayList<BlogInfo> blogList = new ArrayList<BlogInfo>();
        JSONObject blogInfoObj = null;

        // For example "1 " trims to 1, giving true, while "0" gives false. A non-numeric value
        // throws and aborts the parse.
        hasNext = Integer.valueOf(jsonObject.getString("ishavenext").trim()) == 1 ? true : false; // 是否还有下一页，1代表有
        currentUserId = jsonObject.getString("currentuserid");
        // Stored before the rows are parsed, so the cursor advances even if a later row fails to
        // parse.
        endDateStr = jsonObject.getString("enddatestr"); // 载入更多时需要此参数

        if (type == 1) {
            todayIsSubmit = jsonObject.getString("todayIssubmit"); // 登陆者是否已经提交微博
            blogEnable = jsonObject.getString("blogEnable"); // 是否可以发微博
            status = jsonObject.getString("status"); // 微博状态
            isCurrentUser = jsonObject.getString("isCurrentUser"); // 是否为登陆用户

            blogInfoObj = jsonObject.getJSONObject("userInfo"); // 微博所有者的个人信息

            attentionCount = blogInfoObj.getString("attentionCount"); // 关注数（关注人员的个数）
            attentionMeCount = blogInfoObj.getString("attentionMeCount"); // 关注我的数（关注我的人员的个数）
            blogCount = blogInfoObj.getString("blogCount"); // 发表微博的个数
            deptName = blogInfoObj.getString("deptName"); // 所在部门
            subName = blogInfoObj.getString("subName"); // 所在分部
            jobTitle = blogInfoObj.getString("jobtitle"); // 职位
            imageUrl = blogInfoObj.getString("imageUrl"); // 头像图片
            sex = blogInfoObj.getString("sex"); // 性别
        }

        JSONArray jsonArray = jsonObject.getJSONArray("discessList");
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsobj = jsonArray.getJSONObject(i);
            BlogInfo blogInfo = new BlogInfo();

            blogInfo.setId(jsobj.getString("id"));// 微博id
            blogInfo.setManagerId(jsobj.getString("managerid"));// 微博管理者id
            blogInfo.setImageUrl(jsobj.getString("imageurl"));// 微博所属人头像
            blogInfo.setIsReplenish(jsobj.getString("isReplenish"));// 是否补写
            blogInfo.setUserId(jsobj.getString("userid"));// 微博所属人id
            blogInfo.setName(jsobj.getString("username"));// 微博所属人名字
            blogInfo.setDuty(jsobj.getString("jobtitle"));// 微博所属人 职务
            blogInfo.setIsNew(jsobj.getString("isnew"));// 是否为新建微博
            blogInfo.setCreateDate(jsobj.getString("createdate"));// 微博创建日期
            blogInfo.setCreateTime(jsobj.getString("createtime"));// 微博创建时间
            // No "appItemVo" object means no mood, stored as null.
            try {
                JSONObject moodJson = jsobj.getJSONObject("appItemVo");
                blogInfo.setMood(moodJson.getString("id"));// 微博心情图标id
            } catch (Exception e1) {
                blogInfo.setMood(null);// 无心情
            }

            blogInfo.setContent(jsobj.getString("content"));// 微博内容
            blogInfo.setExponent(jsobj.getString("score"));// 微博指数
            blogInfo.setIsHasLocation(jsobj.getString("isHasLocation"));// 是否有位置
            blogInfo.setLastUpdatetime(jsobj.getString("lastUpdatetime"));// 最后更新时间
            blogInfo.setWorkDate(jsobj.getString("workdate"));// 微博日期
            blogInfo.setComeFrom(jsobj.getString("comefrom")); // 微博来源
            // A failure partway leaves the earlier setters applied. For instance, if "htmlstr" is
            // present but "textstr" is missing, only the HTML content is set.
            try {
                JSONObject joContent = jsobj.getJSONObject("contents");
                blogInfo.setHtmlContent(joContent.getString("htmlstr"));
                blogInfo.setTextContent(joContent.getString("textstr"));
                blogInfo.setImageIds(joContent.getString("imageids"));
            } catch (Exception e) {
                // 忽略内容字段解析失败
            }

            try {
                JSONArray jaLocation = jsobj.getJSONArray("locationList");
                if (jaLocation != null) {
                    ArrayList<BlogLocation> locationList = new ArrayList<BlogLocation>();
                    for (int j = 0; j < jaLocation.length(); j++) {
                        JSONObject object = jaLocation.getJSONObject(j);
                        BlogLocation location = new BlogLocation();
                        location.setLocationAddress(object.getString("locationName"));
                        location.setCreateTime(object.getString("createtime"));

                        // "location" holds "latitude,longitude". For example "31.2,121.4" gives
                        // latitude "31.2" and longitude "121.4". A value without a comma throws,
                        // and the catch below then leaves this row with no location list at all.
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
            } catch (Exception e) {
                e.printStackTrace();
            }

            ArrayList<DiscussInfo> discussList = new ArrayList<DiscussInfo>();
            // "replyVoArray" is required. Without it the whole page fails, unlike the optional
            // sections above.
            JSONArray ja = jsobj.getJSONArray("replyVoArray");

            // 解析微博评论
            for (int j = 0; j < ja.length(); j++) {
                JSONObject jo = ja.getJSONObject(j);
                DiscussInfo discuss = new DiscussInfo();

                discuss.setBeDiscussantId(jo.getString("bediscussantid"));// 被评论人id
                discuss.setComeFrom(jo.getString("comefrom")); // 评论来源
                discuss.setCommentType(jo.getString("commentType")); // 评论类型
                discuss.setContent(jo.getString("content")); // 评论内容
                discuss.setCreateDate(jo.getString("createdate")); // 评论创建日期
                discuss.setCreateTime(jo.getString("createtime")); // 评论创建时间
                discuss.setDiscussantId(jo.getString("discussid")); // 评论人id
                discuss.setId(jo.getString("id")); // 评论id
                discuss.setImageUrl(jo.getString("imageurl")); // 评论人头像地址
                discuss.setName(jo.getString("username")); // 姓名
                discuss.setUserId(jo.getString("userid")); // 评论人id
                discuss.setWorkDate(jo.getString("workdate")); // 微博日期

                discussList.add(discuss);
            }

            blogInfo.setDiscussInfos(discussList);

            blogList.add(blogInfo);
        }

        return blogList;
    }

    /**
     * Shows a toast for errors the list view reports while loading more rows.
     */
    @Override
    public void moreDataException(Exception e) {
        ExceptionWorkAndToast.ExceptionToast(getActivity(), e);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisiableItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    /**
     * Called by the list view for the next page. It returns null when there is no next page or the
     * parse fails. The rows are returned to the list view, not added to blogListDatas here.
     */
    @Override
    public ArrayList loadMoreDatas() throws Exception {
        ArrayList tManagers = null;

        if (hasNext == false) { // 无更多数据
            lvBlogListView.setHasNext(false);
        } else {
            lvBlogListView.setHasNext(true);

            // Sends the cursor left by the previous parse. A network exception is not caught here
            // and propagates to the caller.
            JSONObject jsonObject = sendRequest(2); // 获取更多
            try {
                tManagers = jsonToObject4BlogList(jsonObject, 2);
            } catch (Exception e) {
                showException(jsonObject, 2, e);
            }

        }
        return tManagers;
    }

    /**
     * Resetting the cursor makes the reload start from the first page. Success then clears and
     * refills the list.
     */
    @Override
    public void onRefresh() {
        endDateStr = "";
        initBlogListDatas();
    }

    /**
     * new Handler() binds to the looper of the thread that constructs the fragment, so every case
     * below runs there.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REQUEST_CODE_SUCCESS: {
                    if (msg.obj != null) {
                        // Appends after the clear posted by initBlogListDatas. A null payload
                        // still hides the loading view and ends the refresh.
                        blogListDatas.addAll((ArrayList<BlogInfo>) msg.obj);
                    }
                    mLoadingLayout.setVisibility(View.GONE);
                    lvBlogListView.setVisibility(View.VISIBLE);

                    if (myBlogAdapter != null) {
                        myBlogAdapter.notifyDataSetChanged();
                    }

                    if (hasNext) {
                        lvBlogListView.setHasNext(true);
                    } else {
                        lvBlogListView.setHasNext(false);
                    }

                    lvBlogListView.onRefreshComplete();
                }
                    break;
                // Restarts the first-page load from the current endDateStr.
                case REQUEST_CODE_RELOGIN: {
                    // 重新加载数据
                    initBlogListDatas();
                }
                    break;
                case REQUEST_CODE_FAILURE: {
                    // 加载失败，结束加载状态
                    mLoadingLayout.setVisibility(View.GONE);
                    lvBlogListView.setVisibility(View.VISIBLE);
                    lvBlogListView.onRefreshComplete();
                }
                    break;
                default:
                    break;
            }
        }

    };

}
