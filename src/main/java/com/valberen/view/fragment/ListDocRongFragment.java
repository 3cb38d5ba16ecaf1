/*
 * Shows a paged, searchable list of documents fetched as JSON from a server and lets the user tick
 * rows on or off. Pull-to-refresh and keyword searches go through loadData, which runs
 * downloadData on an AsyncTask and merges the parsed rows into dataList for the adapter. Load-more
 * goes through loadMoreDatas, which calls downloadData directly. Both paths share pageIndex,
 * hasNext and keyWord. Which documents are selected is read from the host activity's selectedList,
 * and each tap is reported to the activity's mHandler.
 */
package com.valberen.view.fragment;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvivik.pad.R;
import com.calvivik.view.ListDocRongActivity;
import com.calvivik.view.adapter.SwipeBaseAdapter;
import com.calvivik.view.base.BaseFragment;
import com.calvivik.view.base.DocBaseFragment;
import com.calvivik.view.common.ObjectToFile;
import com.calvivik.view.http.EMobileHttpClient;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.CalUtil;
import com.calvivik.view.util.Constants;
import com.calvivik.view.util.JSonUtil;
import com.calvivik.view.util.StringUtil;
import com.calvivik.view.widget.PullRefreshAndBottomLoadListView;
import com.calvivik.view.widget.RefreshableListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnLoadMoreDataListener so that the list widget can ask loadMoreDatas for the next
 * page.
 */
public class ListDocRongFragment extends DocBaseFragment implements PullRefreshAndBottomLoadListView.OnLoadMoreDataListener {

    private ListAdapter adapter;
    private PullRefreshAndBottomLoadListView list_view;
    private ListDocRongActivity listDocRongActivity;

    /**
     * Picks the request shape in downloadData: 0 filters by columnid and 1 uses the fixed column
     * -4. Any other value leaves the URL null.
     */
    private int index ;
    private String columnid;

    /**
     * Backing rows for the adapter. Each map holds id, show1 (subject), show2 (formatted creation
     * time), creator and an optional selected flag that is "1" or "".
     */
    public ArrayList<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
    /**
     * Cleared after every successful load; refreshData reloads already-loaded data only while this
     * is true.
     */
    public boolean isSearchConditionChanged = true;
    private boolean hasLoadedData;

    /**
     * Last page requested. downloadData increments it before the request and decrements it on
     * failure, so a retry asks for the same page. For example, after page 2 it is 2, load-more
     * asks for 3, and a server error puts it back to 2.
     */
    private int pageIndex = 0;

    // 下拉加载数据
    private boolean hasNext;
    /**
     * Last trimmed filter text seen by getKeyWord, kept so that a change in the text can be
     * detected.
     */
    private String keyWord = "";

    /**
     * index defaults to 0 and columnid to null until setData is called; the first load starts in
     * onCreateView.
     */
    public static final BaseFragment newInstance() {
        BaseFragment fragment = new ListDocRongFragment();
        return fragment;
    }

    /**
     * scopeid is an inherited field; downloadData and getUUID read it.
     */
    public void setData(int index, String columnid, String scopeid) {
        this.index = index;
        this.columnid = columnid;
        this.scopeid = scopeid;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The inflated root is the list itself and is returned as the fragment's view.
        list_view = (PullRefreshAndBottomLoadListView) inflater.inflate(R.layout.rong_select_list_content, null);

        // Stays off until a response reports ishavenext as "1".
        list_view.setHasNext(false);
        adapter = new ListAdapter();
        list_view.setAdapter(adapter);
        list_view.setLoadMoreDataListener(this);

        // The host must be a ListDocRongActivity, otherwise this cast throws; downloadData reads
        // its url, filterEditText and selectedList.
        listDocRongActivity = (ListDocRongActivity) getActivity();

        // refreshData below may trigger another refresh, but loadData cancels any task still
        // running, so only the latest request fills the list.
        loadData(true, getKeyWord());
        list_view.setonRefreshListener(new RefreshableListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData(true, getKeyWord());
            }
        });
        refreshData();
        return list_view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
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

    @Override
    public void onDestroyView() {
        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so a late response
        // cannot touch list_view after the view is gone.
        if (task != null) {
            task.cancel(true);
            task = null;
        }
        super.onDestroyView();
    }

    private AsyncTask<Void, Void, ArrayList<Map<String, String>>> task;

    /**
     * With reFreash true, pageIndex is reset to 0 in the background, so downloadData's increment
     * requests page 1 and the result replaces dataList instead of being appended.
     */
    private void loadData(final boolean reFreash, final String keyWord) {
        if (task != null) {
            task.cancel(true);
        }
        task = null;

        task = new AsyncTask<Void, Void, ArrayList<Map<String, String>>>() {

            @Override
            protected ArrayList<Map<String, String>> doInBackground(Void... params) {
                if (reFreash) {
                    pageIndex = 0;
                }
                // getKeyWord is read again here, and it also resets pageIndex when the filter text
                // changed since the last load.
                return downloadData(getKeyWord());
            }

            @Override
            protected void onPostExecute(ArrayList<Map<String, String>> result) {
                // A null result means the request or the parse failed; the rows stay as they were,
                // but the refresh indicator is still ended below.
                if (result != null) {// 下拉刷新或加载数据都会返回数据
                    isSearchConditionChanged = false;
                    hasLoadedData = true;

                    if (reFreash) {// 下拉刷新数据
                        // Only refresh results are written, so the file keyed by getUUID holds the
                        // latest first page.
                        ObjectToFile.writeObject(result, getUUID());
                        dataList.clear();// 清空原有数据
                    }
                    dataList.addAll(result);
                    adapter.notifyDataSetChanged();
                    // hasNext was set by downloadData from the response's ishavenext.
                    if (!hasNext) {
                        list_view.setHasNext(false);
                    } else {
                        list_view.setHasNext(true);
                    }
                }

                // Runs on success and on failure so the pull header and the bottom loader never
                // stay spinning.
                list_view.onRefreshComplete();
                list_view.upEvent();
                super.onPostExecute(result);
            }

            ;

        }.execute();
    }

    /**
     * Combines scopeid with the fixed column -4; for example, scope "78" gives "selected3,78,-4".
     */
    private String getUUID() {
        return "selected3," + scopeid + "," + -4;
    }


    /**
     * Builds the URL, fetches JSON and turns each item into a row map. It returns null on an
     * exception, an "error" result, an error message, or a response without a list array. It runs
     * on the background thread when called from loadData.
     */
    protected ArrayList<Map<String, String>> downloadData(String keyWord) {
        pageIndex++;
        ArrayList<Map<String, String>> list = null;
        JSONObject dataObject = null;
        try {
            String url = null;
            // The default is written back to the field, so later requests and the cache key use 78
            // as well.
            if (StringUtil.isEmpty(scopeid)) {
                scopeid = "78";
            }
            // With an activity URL and no keyword, index 0 just appends pageindex to it. Otherwise
            // the URL is built from Constants.serverAdd with the keyword as docsubject.
            if (listDocRongActivity.url != null) {
                if (index != 1 && StringUtil.isEmpty(keyWord)) {
                    if (index == 0) {
                        url = (listDocRongActivity.url + "&pageindex=" + pageIndex);
                    } else if (index == 1) {
                        url = (listDocRongActivity.url + "&pageindex=" + pageIndex + "&columnid=-4");
                    }
                } else {
                    if (index == 1) {
                        // Uri.encode escapes the keyword; for example, keyword "a b" on page 2
                        // yields "...&columnid=-4&docsubject=a%20b&pageindex=2".
                        url = (Constants.serverAdd + "?method=getjson&sessionkey=" + Constants.sessionKey + "&module=3&scope=" + scopeid + "&func=gethome&columnid=-4&docsubject=" + Uri.encode(keyWord) + "&pageindex=" + pageIndex);
                    } else if (index == 0) {
                        url = (Constants.serverAdd + "?method=getjson&sessionkey=" + Constants.sessionKey + "&module=3&scope=" + scopeid + "&func=gethome&columnid=" + columnid + "&docsubject=" + Uri.encode(keyWord) + "&pageindex=" + pageIndex);
                    }
                }
            } else {
                // Without an activity URL and without a keyword, docsubject is sent empty.
                if (StringUtil.isEmpty(keyWord)) {
                    if (index == 1) {
                        url = (Constants.serverAdd + "?method=getjson&sessionkey=" + Constants.sessionKey + "&module=3&scope=" + scopeid + "&func=gethome&columnid=-4&docsubject=&pageindex=" + pageIndex);
                    } else if (index == 0) {
                        url = (Constants.serverAdd + "?method=getjson&sessionkey=" + Constants.sessionKey + "&module=3&scope=" + scopeid + "&func=gethome&columnid=" + columnid + "&docsubject=&pageindex=" + pageIndex);
                    }
                } else {
                    if (index == 1) {
                        url = (Constants.serverAdd + "?method=getjson&sessionkey=" + Constants.sessionKey + "&module=3&scope=" + scopeid + "&func=gethome&columnid=-4&docsubject=" + Uri.encode(keyWord) + "&pageindex=" + pageIndex);
                    } else if (index == 0) {
                        url = (Constants.serverAdd + "?method=getjson&sessionkey=" + Constants.sessionKey + "&module=3&scope=" + scopeid + "&func=gethome&columnid=" + columnid + "&docsubject=" + Uri.encode(keyWord) + "&pageindex=" + pageIndex);
                    }
                }
            }
            dataObject = EMobileHttpClient.getInstance(getActivity()).getAndGetJson(url);
        } catch (Exception e) {
            // This is a background thread, so the toast is posted to the UI thread; the decrement
            // undoes the increment at the top.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ActivityUtil.DisplayToast(activity, activity
                            .getString(R.string.failed_to_get_data_form_server));
                }
            });
            e.printStackTrace();
            pageIndex--;
        }

        if (dataObject != null) {
            // An "error" result rolls the page back and returns null, so onPostExecute keeps the
            // current rows.
            if (JSonUtil.getString(dataObject, "result").equals("error")) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
                pageIndex--;
                return null;
            } else {
                String errorno = JSonUtil.getString(dataObject, "errorno");
                // A non-empty errorno aborts only when an error text is also present; with an
                // empty text the response is parsed normally.
                if (!StringUtils.isEmpty(errorno)) {
                    final String error = JSonUtil.getString(dataObject, "error");
                    if (!StringUtils.isEmpty(error)) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ActivityUtil.DisplayToast(getActivity(), error);
                            }
                        });
                        pageIndex--;
                        return null;
                    }
                }
            }

            // The server's pageindex replaces the local counter when it parses as an int;
            // NumberUtils.toInt returns the current value for null or non-numeric text.
            pageIndex = NumberUtils.toInt(JSonUtil.getString(dataObject, "pageindex"), pageIndex);
            // Only the exact string "1" means more pages exist.
            hasNext = "1".equals(JSonUtil.getString(dataObject, "ishavenext"));
            JSONArray listArray = JSonUtil.getJSONArray(dataObject, "list");

            if (listArray != null) {// 如果有返回数据再更新
                list = new ArrayList<Map<String, String>>();
                for (int i = 0; i < listArray.length(); i++) {
                    try {
                        HashMap<String, String> map = new HashMap<String, String>();
                        JSONObject item = listArray.getJSONObject(i);

                        // Marks a row as selected when its docid matches any id in the activity's
                        // selectedList, so ticks survive reloads and paging.
                        for (int j = 0; j < listDocRongActivity.selectedList.size(); j++) {
                            Map<String, String> data = listDocRongActivity.selectedList.get(j);
                            if (JSonUtil.getString(item, "docid").equals(data.get("id"))) {
                                map.put("selected", "1");
                            }
                        }

                        map.put("creator", ActivityUtil.getDataFromJson(item, "owner"));
                        map.put("id", JSonUtil.getString(item, "docid"));
                        map.put("show1", JSonUtil.getString(item, "docsubject"));
                        map.put("show2", CalUtil.transTimeStr(JSonUtil.getString(item, "doccreatedate")));

                        list.add(map);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return list;
    }

    @Override
    public ArrayList loadMoreDatas() throws Exception {
        ArrayList<Map<String, String>> list = null;

        if (!hasNext) {
            list_view.setHasNext(false);

        } else {
            list_view.setHasNext(true);
            list = downloadData(keyWord);
        }

        return list;
    }

    /**
     * Trims the activity's filter text. When it differs from the stored keyword, pageIndex is
     * reset to 0 so the new search starts at page 1. With no filter field, the last keyword is
     * kept.
     */
    private String getKeyWord() {
        if (listDocRongActivity.filterEditText != null && !keyWord.equals(listDocRongActivity.filterEditText.getText().toString().trim())) {
            pageIndex = 0;
            this.keyWord = listDocRongActivity.filterEditText.getText().toString().trim();
        }
        return keyWord;
    }

    /**
     * Resets the page and starts a refresh through the list, whose refresh listener calls loadData
     * with the current filter text.
     */
    public void searchByKeyWordk() {
        this.pageIndex = 0;
        list_view.onRefreshStart();
        list_view.onRefresh();
    }

    public void refreshData() {
        try {
            // The first branch covers a first load once the list is idle. The second reloads
            // already-loaded data after isSearchConditionChanged was set.
            if (list_view != null && !list_view.isLoading && !hasLoadedData) {// 如果列表已经不再刷新，并且未曾加载过数据，则加载数据
                list_view.onRefreshStart();
                list_view.onRefresh();
            } else if (hasLoadedData && isSearchConditionChanged) {// 如果筛选条件发生变化，则加载数据
                list_view.onRefreshStart();
                list_view.onRefresh();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Re-syncs every row's selected flag with the activity's selectedList. It is skipped while the
     * list is loading.
     */
    public void notifyData() {
        if (list_view != null && adapter != null &&  !list_view.isLoading) {
            for (Map<String, String> data : dataList) {
                if (isDataSelected(data.get("id"))) {
                    data.put("selected", "1");
                } else {
                    data.put("selected", "");
                }
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Any exception, such as a null id, is caught and the row counts as not selected.
     */
    private boolean isDataSelected(String id) {
        try {
            for (Map<String, String> map : listDocRongActivity.selectedList) {
                if (id.equals(map.get("id"))) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Caches a row's child views in its tag so that recycled rows skip findViewById.
     */
    class ViewHolder {
        public View checkBox;
        public TextView titleText;// 标题
        public TextView timeText;// 发送时间
    }

    class ListAdapter extends SwipeBaseAdapter {

        @Override
        public int getCount() {
            return dataList.size();
        }

        @Override
        public Object getItem(int position) {
            return dataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id, so ids are not stable across reloads.
            return position;
        }

        @Override
        public void addAll(List addList) {
            dataList.addAll(addList);
            notifyDataSetChanged();
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            ViewHolder holder;
            // Recycled views carry their holder in the tag set on first inflation.
            if (view == null) {
                view = View.inflate(activity, R.layout.list_rong_select_item, null);
                holder = new ViewHolder();
                holder.checkBox = view.findViewById(R.id.check_box);
                holder.titleText = (TextView) view.findViewById(R.id.title_text);
                holder.timeText = (TextView) view.findViewById(R.id.time_text);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            final Map<String, String> map = dataList.get(position);

            // Only "1" shows as ticked; a missing or empty flag shows unticked.
            if ("1".equals(map.get("selected"))) {
                holder.checkBox.setBackgroundResource(R.drawable.check_box_selected);
            } else {
                holder.checkBox.setBackgroundResource(R.drawable.check_box_unselected);
            }

            String titleStr = map.get("show1");
            String timeStr = map.get("show2");

            holder.titleText.setText(titleStr);
            // The second line shows the creator, two spaces, then the formatted time.
            holder.timeText.setText(map.get("creator") + "  " + timeStr);

            // The click listener is set again on every bind so that it refers to this row's
            // current position.
            final View view2 = holder.checkBox;
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // A tap flips the row's selected flag and checkbox image at once. It then
                    // sends message 1000 to the activity's handler with the row map as obj and
                    // arg1 set to 1 for add or -1 for remove.
                    Message message = new Message();
                    message.what = 1000;
                    if (!"1".equals(dataList.get(position).get("selected"))) {
                        dataList.get(position).put("selected", "1");
                        view2.setBackgroundResource(R.drawable.check_box_selected);
                        message.obj = dataList.get(position);
                        message.arg1 = 1;//添加到选中列表
                    } else {
                        dataList.get(position).put("selected", "");
                        view2.setBackgroundResource(R.drawable.check_box_unselected);
                        message.obj = dataList.get(position);
                        message.arg1 = -1;//从选中列表中移除
                    }
                    listDocRongActivity.mHandler.sendMessage(message);
                }
            });

            return view;
        }

    }

}
