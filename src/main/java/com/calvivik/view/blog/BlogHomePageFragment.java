package com.calvivik.view.blog;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvivik.pad.R;
import com.calvivik.view.blog.adapter.BlogHomePageAdapter;
import com.calvivik.view.blog.common.BlogInfo;
import com.calvivik.view.blog.common.BlogLocation;
import com.calvivik.view.blog.common.DiscussInfo;
import com.calvivik.view.blog.listener.BlogTabsSelectListener;
import com.calvivik.view.blog.listener.UpdataUnReadNumListener;
import com.calvivik.view.http.EMobileHttpClientData;
import com.calvivik.view.util.CalUtil;
import com.calvivik.view.util.Constants;
import com.calvivik.view.util.ExceptionWorkAndToast;
import com.calvivik.view.widget.BadgeView;
import com.calvivik.view.widget.PullRefreshAndBottomLoadListView;
import com.calvivik.view.widget.RefreshableListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BlogHomePageFragment extends BlogBaseFragment implements RefreshableListView.OnRefreshListener, PullRefreshAndBottomLoadListView.OnLoadMoreDataListener,
        RefreshableListView.ListViewScrollListener, PullRefreshAndBottomLoadListView.OnLoadMoreDataListenerException, PinnedHeaderListView.PinnedHeaderAdapterListener {

    private PinnedHeaderListView mListView;

    private LinearLayout mLoadingLayout;

    private List<BlogInfo> datas = new ArrayList<BlogInfo>();

    private View headerView;

    private BlogHomePageAdapter mAdapter;

    private int currentIndex = 1;

    private boolean hasNext;

    private int unReadNum;

    private int year;

    private int month;

    private int day;

    private Calendar calendar;

    private int pageCount;

    private boolean mHasLoadedOnce = false;

    private BlogTabsSelectListener blogTabsSelectListener;

    private BadgeView badgeView;

    private UpdataUnReadNumListener unReadNumListener = new UpdataUnReadNumListener() {

        @Override
        public void updata(String type, int pos) {

            if (type.equals("1")) {
                datas.get(pos).setIsNew("1");
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
                unReadNum--;
                setUnReadNum();

            }

        }

        @Override
        public void onException(Exception e) {

        }

    };

    private static final int REQUEST_CODE_SUCCESS = 100;

    private static final int REQUEST_CODE_RELOGIN = 101;

    private static final int REQUEST_CODE_FAILURE = 102;

    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REQUEST_CODE_SUCCESS:
                    datas.clear();
                    if (msg.obj != null) {
                        datas.addAll((ArrayList<BlogInfo>) msg.obj);
                    }
                    mLoadingLayout.setVisibility(View.GONE);
                    mListView.setVisibility(View.VISIBLE);
                    setUnReadNum();
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                    if (hasNext) {
                        mListView.setHasNext(true);

                    } else {
                        mListView.setHasNext(false);

                    }
                    mListView.onRefreshComplete();
                    break;
                case REQUEST_CODE_RELOGIN:
                    initDatas();
                    break;
                case REQUEST_CODE_FAILURE:
                    mLoadingLayout.setVisibility(View.GONE);
                    mListView.setVisibility(View.VISIBLE);
                    mListView.onRefreshComplete();
                    break;

                default:
                    break;
            }
        }

    };

    public void setBlogTabsSelectListener(BlogTabsSelectListener blogTabsSelectListener) {
        this.blogTabsSelectListener = blogTabsSelectListener;
    }

    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setUserVisibleHint(true);

        if (rootView == null) {

            rootView = inflater.inflate(R.layout.blog_main_page_view, container, false);
            initViews();
            initParmas();
            initListView();
            initDatas();
            registerListener();
        }

        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }

        return rootView;
    }

    private void initParmas() {
        calendar = Calendar.getInstance();
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH) + 1;
        day = calendar.get(Calendar.DATE);

    }

    public void setBadgeView(BadgeView badgeView) {
        this.badgeView = badgeView;

    }

    private void initDatas() {

        new Thread(new Runnable() {

            @Override
            public void run() {
                JSONObject jsonObject = null;
                try {
                    jsonObject = sendRequest(currentIndex, 1);

                    ArrayList<BlogInfo> list = jsonToObject(jsonObject, 1);

                    if (mHandler != null) {
                        mHandler.obtainMessage(REQUEST_CODE_SUCCESS, list).sendToTarget();

                    }

                } catch (Exception e) {
                    showException(jsonObject, 1, e);

                }
            }
        }).start();

    }

    private JSONObject sendRequest(int pageIndex, int type) throws Exception {
        return EMobileHttpClientData.getBlogMainInfos(Constants.contactItem.id, moduleid, scopeid, 20 + "", pageIndex + "", type);
    }

    private void setUnReadNum() {
        if (badgeView != null) {
            if (unReadNum > 0) {
                if (unReadNum < 100) {
                    try {
                        badgeView.setText(String.valueOf(unReadNum));
                    } catch (NumberFormatException e) {

                    }
                } else {
                    badgeView.setText("99+");
                }
                badgeView.show();
            } else {
                badgeView.hide();
            }
        }

    }

    private void registerListener() {

    }

    private void initViews() {

        mLoadingLayout = (LinearLayout) rootView.findViewById(R.id.fullscreen_loading_style);
        mLoadingLayout.setVisibility(View.VISIBLE);
        mListView = (PinnedHeaderListView) rootView.findViewById(R.id.blog_mian_page_view_listview);
        mListView.setVisibility(View.GONE);

    }

    private ArrayList<BlogInfo> jsonToObject(JSONObject jsonObject, int type) throws Exception {
        ArrayList<BlogInfo> list = new ArrayList<BlogInfo>();
        if (type == 1) {
            try {
                JSONArray ja = jsonObject.getJSONArray("menuItemCount");
                unReadNum = Integer.valueOf((String) ja.get(0));
            } catch (Exception e) {
            }

        }

        pageCount = Integer.valueOf(jsonObject.getString("pagecount"));
        currentIndex = Integer.valueOf(jsonObject.getString("pageindex"));
        // 判断下一页是否为空
        hasNext = Integer.valueOf(jsonObject.getString("ishavenext").trim()) == 1 ? true : false;// 0：没有下一页，1：有下一页
        JSONArray blogInfos = jsonObject.getJSONArray("discussList");

        for (int i = 0; i < blogInfos.length(); i++) {
            JSONObject jsobj = blogInfos.getJSONObject(i);
            BlogInfo blogInfo = new BlogInfo();

            blogInfo.setId(jsobj.getString("id"));

            blogInfo.setImageUrl(jsobj.getString("imageurl"));

            blogInfo.setUserId(jsobj.getString("userid"));
            blogInfo.setName(jsobj.getString("username"));
            blogInfo.setDuty(jsobj.getString("jobtitle"));

            blogInfo.setManagerId(jsobj.getString("managerid"));
            blogInfo.setIsNew(jsobj.getString("isnew"));
            blogInfo.setCreateDate(jsobj.getString("createdate"));
            blogInfo.setCreateTime(jsobj.getString("createtime"));
            blogInfo.setIsReplenish(jsobj.getString("isReplenish"));// 是否是补写日志的标识

            try {
                JSONObject moodJson = jsobj.getJSONObject("appItemVo");
                blogInfo.setMood(moodJson.getString("id"));
            } catch (Exception e) {
                blogInfo.setMood(null);
            }

            String content = jsobj.getString("content");
            if (content.contains("<div")) {
                content = content.replace("<div", "<br");
            }

            if (content.contains("<div/>")) {
                content = content.replace("<div", "<br/>");
            }
            blogInfo.setContent(content);

            blogInfo.setExponent(jsobj.getString("score"));

            blogInfo.setIsHasLocation(jsobj.getString("isHasLocation"));
            blogInfo.setLastUpdatetime(jsobj.getString("lastUpdatetime"));
            blogInfo.setWorkDate(jsobj.getString("workdate"));

            ArrayList<DiscussInfo> discussList = new ArrayList<DiscussInfo>();

            try {
                JSONObject joContent = jsobj.getJSONObject("contents");
                String htmlContent = joContent.getString("htmlstr");
                if (htmlContent.contains("<div")) {
                    htmlContent = htmlContent.replace("<div", "<br");
                }

                if (htmlContent.contains("<div/>")) {
                    htmlContent = htmlContent.replace("<div", "<br/>");
                }
                blogInfo.setHtmlContent(htmlContent);
                blogInfo.setTextContent(joContent.getString("textstr"));
                blogInfo.setImageIds(joContent.getString("imageids"));
            } catch (Exception e) {
                e.printStackTrace();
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

    private void initListView() {

        if (mAdapter == null) {

            mLoadingLayout.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);

            headerView = getActivity().getLayoutInflater().inflate(R.layout.blog_listview_item_header, mListView, false);
            headerView.setVisibility(View.GONE);
            mListView.setPinnedHeader(headerView);
            mAdapter = new BlogHomePageAdapter(getActivity(), moduleid, scopeid, datas);
            mListView.setPinnedHeaderAdapterListener(this);
            mListView.setAdapter(mAdapter);
            mListView.setonRefreshListener(this);
            mListView.setLoadMoreDataListener(this);
            mListView.setLoadMoreDataListenerException(this);
            mListView.setListViewScrollListener(this);

        }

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
    protected void onReceiveResponse(Intent intent) {
        if (intent != null) {
            int requestCode = intent.getIntExtra("RequestCode", -1);
            if (requestCode == BlogConstant.SEND_BROADCAST_CODE_4_DISCUSS) {
                DiscussInfo discussInfo = (DiscussInfo) intent.getSerializableExtra("DiscussInfo");
                String workDate = intent.getStringExtra("WorkDate");
                String blogId = intent.getStringExtra("BlogId");

                if (datas != null && discussInfo != null) {
                    for (BlogInfo blogInfo : datas) {

                        if ((blogInfo.getWorkDate()).equals(workDate) && blogInfo.getUserId().equals(blogId)) {
                            ArrayList<DiscussInfo> copyInfos = blogInfo.getDiscussInfos();
                            if (copyInfos == null) {
                                copyInfos = new ArrayList<DiscussInfo>();
                                blogInfo.setDiscussInfos(copyInfos);
                            }
                            copyInfos.add(discussInfo);
                            if (mAdapter != null) {
                                mAdapter.notifyDataSetChanged();
                            }
                            break;
                        }

                    }
                }

            } else if (requestCode == BlogConstant.SEND_BROADCAST_CODE_4_MYSELF) {
                if (blogTabsSelectListener != null) {
                    blogTabsSelectListener.selectTabs(1);
                }

            }

        }

    }

    @Override
    public void onRefresh() {

        mListView.controlPinnedHeader(-1);
        currentIndex = 1;
        initDatas();

    }

    @Override
    public void onScroll(AbsListView view, int firstVisiableItem, int visibleItemCount, int totalItemCount) {
        if (firstVisiableItem < datas.size() && view instanceof PinnedHeaderListView) {
            ((PinnedHeaderListView) view).controlPinnedHeader(firstVisiableItem);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void moreDataException(Exception e) {
        currentIndex--;
        ExceptionWorkAndToast.ExceptionToast(getActivity(), e);
    }

    @Override
    public ArrayList loadMoreDatas() throws Exception {
        JSONObject jsonObject;
        ArrayList<BlogInfo> list = null;
        if (!hasNext) {

            mListView.setHasNext(false);
        } else {
            mListView.setHasNext(true);
            currentIndex++;
            jsonObject = sendRequest(currentIndex, 2);
            try {
                list = jsonToObject(jsonObject, 2);
            } catch (Exception e) {
                showException(jsonObject, 2, e);
            }
        }
        return list;
    }

    @Override
    protected void doAfterReceiveErrorData(int type) {
        if (type == 1) {
            if (mHandler != null) {
                mHandler.sendEmptyMessage(REQUEST_CODE_FAILURE);

            }
        } else if (type == 2) {
            currentIndex--;
        }

    }

    // 0: header hidden, 1: header shown, 2: header pushed up by the next date group
    @Override
    public int getPinnedHeaderState(int position) {
        if (datas.size() == 0 || position < 0 || position > datas.size()) {
            return 0;

        }

        BlogInfo blogInfo;

        try {
            blogInfo = datas.get(position - 1);
        } catch (Exception e) {
            return 0;
        }

        String[] dateParts = blogInfo.getCreateDate().split("-");
        int y = Integer.valueOf(dateParts[0]);
        int m = Integer.valueOf(dateParts[1]);
        int d = Integer.valueOf(dateParts[2]);

        if (year == y && month == m && day == d) {

            return 0;
        }
        return isMove(position - 1) ? 2 : 1;
    }

    private boolean isMove(int position) {

        BlogInfo currentBlogInfo;
        BlogInfo nextBlogInfo;
        String date1;
        String date2;
        try {
            currentBlogInfo = datas.get(position);
            nextBlogInfo = datas.get(position + 1);

            if (currentBlogInfo == null || nextBlogInfo == null) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }

        date1 = currentBlogInfo.getCreateDate();
        date2 = nextBlogInfo.getCreateDate();

        if (date1 == null || date2 == null) {
            return false;
        }

        return !date1.equals(date2);
    }

    @Override
    public void configurePinnedHeader(View headerView, int position, int alpaha) {
        String headerValue = "";

        if (position > 0) {
            try {
                BlogInfo blogInfo = datas.get(position - 1);

                String[] dateParts = blogInfo.getCreateDate().split("-");
                int y = Integer.valueOf(dateParts[0]);
                int m = Integer.valueOf(dateParts[1]);
                int d = Integer.valueOf(dateParts[2]);

                if (year == y && month == m && day == d) {
                    headerValue = null;
                    mListView.controlPinnedHeader(-1);
                } else {
                    String week;

                    if (CalUtil.isYesterday(y, m, d) || (CalUtil.isTheDayBeforeYesterday(y, m, d))) {
                        week = CalUtil.isYesterday(y, m, d) ? "昨天" : "前天";
                    } else {
                        week = "周" + CalUtil.getWeekFromYearMonthDay(y, m, d);
                    }

                    headerValue = "以下是" + m + "月" + d + "日/" + week + "\t提交的内容";
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            if (!TextUtils.isEmpty(headerValue)) {
                TextView headerTextView = (TextView) headerView.findViewById(R.id.header);
                headerTextView.setText(headerValue);
            }

        } else {
            mListView.controlPinnedHeader(-1);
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
