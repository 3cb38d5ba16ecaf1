/*
 * Shows a paged, selectable list of workflow records fetched from the server and filtered by
 * search fields held on the host ListFlowRongActivity. A pull-to-refresh reaches onRefresh, which
 * calls loadData. loadData runs loadDataFromeServer for page 1 in an async task, and the refresh
 * callback then replaces dataList and rebuilds the adapter. A bottom load calls loadMoreDatas,
 * which fetches the next page using the paging state left by the previous response. Selection is
 * shared with the activity's selectedData list: tapping a row toggles its "selected" flag and adds
 * or removes it there, and notifyData re-syncs the flags from that list.
 */
package com.valberen.view.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.R;
import com.calvivik.view.ListFlowRongActivity;
import com.calvivik.view.adapter.SwipeBaseAdapter;
import com.calvivik.view.base.BaseFragment;
import com.calvivik.view.http.EMobileHttpClient;
import com.calvivik.view.task.Callback;
import com.calvivik.view.task.EMobileTask;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.CalUtil;
import com.calvivik.view.util.Constants;
import com.calvivik.view.util.ExceptionWorkAndToast;
import com.calvivik.view.util.StringUtil;
import com.calvivik.view.widget.PullRefreshAndBottomLoadListView;
import com.calvivik.view.widget.RefreshableListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 流程列表
 */
public class ListFlowRongFragment extends BaseFragment implements RefreshableListView.OnRefreshListener, PullRefreshAndBottomLoadListView.OnLoadMoreDataListener, PullRefreshAndBottomLoadListView.OnLoadMoreDataListenerException {

    /**
     * Request kinds passed through loadData and the callbacks; TYPE_ON_REFRESH also sends
     * isneedgetwfids=1 and gets the replacing callback.
     */
    private static final int TYPE_ON_REFRESH = 1;
    private static final int TYPE_ON_MORE = 2;

    private PullRefreshAndBottomLoadListView list_view;
    private ListFlowRongActivity activity;
    private ListAdapter adapter;
    private AsyncTask task;

    /**
     * Paging state overwritten by every server response; hasnext 0 makes loadMoreDatas skip the
     * fetch.
     */
    private int currentpage =1;
    private int pagesize;
    private int hasnext;
    /**
     * Rows behind the adapter; each map holds id, show1 (title), show2 (formatted create time),
     * creator and selected ("1" when checked, empty or absent otherwise).
     */
    private ArrayList<Map<String,String>> dataList = new ArrayList<Map<String,String>>();
    /**
     * Set only after a successful refresh; refreshData uses it to choose between a first load and
     * a reload.
     */
    private boolean hasLoadedData;
    /**
     * Tab position given through setData: 0 uses module 9 and loads on view creation, 1 uses
     * module 1, 2 uses module 8, 3 uses module 1 with isallwf=1 and wftitle/wfid fields.
     */
    private int index;


    /**
     * index stays 0 until setData is called.
     */
    public static final BaseFragment newInstance(){
        BaseFragment fragment = new ListFlowRongFragment();
        return fragment;
    }


    /**
     * Must run before the view is created and before any load, since onViewCreated and
     * loadDataFromeServer both read index.
     */
    public void setData(int t){
        index = t;
    }
    /**
     * 是否搜索条件有改变
     */
    public boolean isSearchConditionChanged = true;

    /**
     * Starts a refresh from code: the first branch covers a view that has never loaded and is not
     * loading, the second covers a reload after the search changed. Exceptions are printed and
     * swallowed.
     */
    public void refreshData(){
        try{

            if(list_view!=null&&!hasLoadedData&&!list_view.isLoading){
                // The fragment is registered as this list's refresh listener in onCreateView, so
                // the refresh started here is the one that leads to loadData.
                list_view.onRefreshStart();
                list_view.onRefresh();

            }else if (hasLoadedData&&isSearchConditionChanged) {
                list_view.onRefreshStart();
                list_view.onRefresh();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Re-syncs every row's selected flag from activity.selectedData when the activity marks the
     * selection changed; e.g. a row with id "7" becomes "1" if selectedData holds a map with id
     * "7", otherwise "". Nothing happens before the view exists or while a load runs.
     */
    public void notifyData() {
        if(list_view!=null&&adapter!=null&&!list_view.isLoading) {
            if(activity.isSelectedDataChanged) {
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
    }

    /**
     * Linear scan of selectedData comparing ids; a null id throws inside the try and the method
     * returns false.
     */
    private boolean isDataSelected(String id) {
        try{
            for (Map<String, String> selectData : activity.selectedData) {
                String mm = selectData.get("id");
                if (id.equals(selectData.get("id"))) {
                    return true;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The inflated list view is the fragment's whole root view.
        list_view = (PullRefreshAndBottomLoadListView)inflater.inflate(R.layout.rong_select_list_content,null);
        adapter = new ListAdapter();
        list_view.setAdapter(adapter);
        // Bottom loading stays off until the first refresh reports whether more pages exist.
        list_view.setHasNext(false);
        list_view.setonRefreshListener(this);
        list_view.setLoadMoreDataListener(this);
        list_view.setLoadMoreDataListenerException(this);
        list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // The clicked position is one ahead of dataList, so position 1 maps to row 0;
                // position 0 throws and is caught below.
                try{ Map<String,String> data = dataList.get(i-1);
                    String selected = data.get("selected");
                    if("1".equals(selected)){
                        data.put("selected", "");
                    }else {
                        data.put("selected", "1");
                    }
                    adapter.notifyDataSetChanged();
                    boolean hasContaint = false;
                    String dataId = data.get("id");
                    String s = data.get("show1");
                    // selected holds the value from before the toggle, so "1" means the row was
                    // just unchecked and is removed from selectedData by id; otherwise it is added
                    // unless an entry with the same id is already there.
                    if("1".equals(selected)){
                        for(int j = 0; j < activity.selectedData.size(); j++){
                            if(dataId.equals(activity.selectedData.get(j).get("id"))){
                               activity.selectedData.remove(j);
                            }
                        }
                    }else {
                        for (int j = 0; j < activity.selectedData.size(); j++) {
                            if (dataId.equals(activity.selectedData.get(j).get("id"))) {
                                hasContaint = true;
                            }
                        }
                        if (!hasContaint) {
                            activity.selectedData.add(data);
                        }
                    }
                    // Marks the change so notifyData in other tabs re-syncs, then shows the new
                    // selection count with the activity's scale animation.
                    activity.isSelectedDataChanged = true;
                    activity.selecTextView.setText("" + activity.selectedData.size());
                    activity.selecTextView.startAnimation(activity.scaleAnimation);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
        activity = (ListFlowRongActivity) getActivity();
        return list_view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only the first tab loads on its own; other tabs wait for refreshData.
        if(index == 0){
            refreshData();
        }

    }

    @Override
    public void onDestroyView() {
        // Cancelling with interruption stops a fetch whose result would touch a destroyed view;
        // nulling the field keeps onDestroy from cancelling the same task again.
        if (task != null) {
            task.cancel(true);
            task = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (task != null) {
            task.cancel(true);
            task = null;
        }
        super.onDestroy();
    }

    @Override
    public void onRefresh() {
        // A refresh always asks for page "1".
        loadData(TYPE_ON_REFRESH, "1", "");
    }
    @Override
    public ArrayList loadMoreDatas() throws Exception{
        ArrayList list = null;
        try {
            if (hasnext == 0) {
                list_view.setHasNext(false);
            } else {
                list_view.setHasNext(true);
                list = loadDataFromeServer(currentpage + 1 + "", pagesize + "", TYPE_ON_MORE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionWorkAndToast.ExceptionToast(activity,e);
        }
        return list;
    }

    @Override
    public void moreDataException(Exception e) {
        ExceptionWorkAndToast.ExceptionToast(activity,e);

    }

    /**
     * Keeps the AsyncTask so the destroy hooks can cancel it; model selects which success callback
     * runs, and the callable is always given an empty page size.
     */
    private void loadData(int model, String currPage, String pageSize) {
        task = EMobileTask.doAsyncReturnAsyTask(activity,null,getString(R.string.doc_net_request),asyncCallableOnFresh(scopeid,currPage,"",model),asyncCallbackOnFresh(model),asyncCallbackExceptionOnFresh(model),false,false);
    }

    private Callable<ArrayList<Map<String,String>>> asyncCallableOnFresh(String scopeid, final String currentPage, final String pageSize, final int type) {
        return new Callable<ArrayList<Map<String,String>>>() {
            @Override
            public ArrayList<Map<String,String>> call() throws Exception {
                return loadDataFromeServer(currentPage,pageSize,type);
            }
        };
    }

    /**
     * Builds the POST from the activity's search fields, updates the paging fields from the
     * response before parsing rows, and returns the parsed rows; on failure it prints the
     * exception and rethrows it.
     */
    private ArrayList<Map<String,String>> loadDataFromeServer(String currentPage, String pageSize,int type) throws Exception{
        try {
            String currKey = activity.keytext.getText().toString();
            ArrayList<Map<String,String>> items_tmp=new ArrayList<Map<String,String>>();

            EMobileHttpClient client = EMobileApplication.mClient;
            // The session key travels on the query string, while the remaining parameters go in
            // the POST body.
            String url = Constants.serverAdd+"?sessionkey="+Constants.sessionKey;
            //获取列表
            String moduleid = "9";
            if(index == 1){
                moduleid = "1";
            }else if(index == 2){
                moduleid = "8";
            }else if(index == 3){
                moduleid = "1";
                url+="&isallwf=1";
            }
            BasicNameValuePair method = new BasicNameValuePair("method","getwfpages");
            BasicNameValuePair module = new BasicNameValuePair("module", moduleid);
            BasicNameValuePair isbrow = new BasicNameValuePair("isbrow", "1");
            BasicNameValuePair keyword = new BasicNameValuePair("keyword", currKey);
            BasicNameValuePair pageindex = new BasicNameValuePair("pageindex", currentPage);
            BasicNameValuePair pagesize = new BasicNameValuePair("pagesize", pageSize);
            // A child selection of "-1" means no workflow filter, sent as an empty value.
            BasicNameValuePair workflowid = new BasicNameValuePair("workflowid", "-1".equals(activity.currChildSelectedId)?"":activity.currChildSelectedId);
            BasicNameValuePair workflowtypeid = new BasicNameValuePair("workflowtypeid", activity.getParentId());
            BasicNameValuePair requestmark = new BasicNameValuePair("requestmark", activity.flowId);
            BasicNameValuePair createid = new BasicNameValuePair("createid", activity.selects_user);
            BasicNameValuePair createdatestart = new BasicNameValuePair("createdatestart", activity.getSearchBeginTime());
            BasicNameValuePair createdateend = new BasicNameValuePair("createdateend", activity.getSearchEndTime());
            // Only a refresh asks the server to return workflow ids.
            BasicNameValuePair isneedgetwfids = new BasicNameValuePair("isneedgetwfids", type==TYPE_ON_REFRESH?"1":"");
            BasicNameValuePair isYJ = new BasicNameValuePair("archivestatus", activity.archivestatus + "");
            JSONObject object = client.postAndGetJson(url, method, module, isbrow, keyword, pageindex, pagesize,workflowid,workflowtypeid,requestmark,createid,createdatestart,createdateend,isneedgetwfids,isYJ);

            // Missing or non-numeric values fall back to page 1, page size 0 and no next page,
            // which stops further bottom loads.
            currentpage = NumberUtils.toInt(ActivityUtil.getDataFromJson(object,"pageindex"),1);
            this.pagesize = NumberUtils.toInt(ActivityUtil.getDataFromJson(object, "pagesize"), 0);
            hasnext = NumberUtils.toInt(ActivityUtil.getDataFromJson(object, "ishavenext"), 0);
            JSONArray jsonArray = ActivityUtil.getArrDataFromJson(object,"list");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonobject = jsonArray.getJSONObject(i);
                Map<String,String> map = new HashMap<String,String>();
                map.put("show2", CalUtil.transTimeStr(ActivityUtil.getDataFromJson(jsonobject, "createtime")));
                map.put("creator",ActivityUtil.getDataFromJson(jsonobject,"creator"));
                String id;
                // The all-workflows tab prefers wftitle and wfid, falling back to subject and id.
                if (index == 3) {

                        String wftitle;
                    if(jsonobject.has("wftitle")){
                        wftitle = ActivityUtil.getDataFromJson(jsonobject,"wftitle");
                    }else {
                        wftitle = ActivityUtil.getDataFromJson(jsonobject,"subject");
                    }
                    map.put("show1", wftitle);
                    id = ActivityUtil.getDataFromJson(jsonobject,"wfid");
                    if(StringUtil.isEmpty(id)){id = ActivityUtil.getDataFromJson(jsonobject,"id");}
                }else {
                    map.put("show1", ActivityUtil.getDataFromJson(jsonobject,"subject"));
                    id = ActivityUtil.getDataFromJson(jsonobject, "id");
                }
                map.put("id", id);
               // Re-marks rows already in the shared selection so a reload keeps their checkmarks;
               // unmatched rows get no selected key, which the adapter treats as unchecked.
               for(int j = 0; j < activity.selectedData.size(); j++){
                   Map<String,String> data = activity.selectedData.get(j);
                   if(id.equals(data.get("id"))){
                       map.put("selected","1");
                   }
               }
               items_tmp.add(map);
           }


            return items_tmp;
        }catch (Exception e){
            e.printStackTrace();
            // Rethrowing lets the async task report the failure through
            // asyncCallbackExceptionOnFresh.
            throw e;
        }
    }

    private Callback<ArrayList<Map<String,String>>> asyncCallbackOnFresh(final int type) {
        // A refresh gets a callback that replaces the list, TYPE_ON_MORE gets one with an empty
        // body, and any other type gets null.
        return type == TYPE_ON_REFRESH?new Callback<ArrayList<Map<String,String>>>(){

            @Override
            public void onCallback(ArrayList<Map<String,String>>  items_tmp) {
                isSearchConditionChanged = false;
                hasLoadedData = true;
                // Bottom loading is enabled only when the response said another page exists.
                if(hasnext==0){
                    list_view.setHasNext(false);
                }else{
                    list_view.setHasNext(true);
                }

                if(items_tmp!=null){
                    dataList.clear();
                    dataList.addAll(items_tmp);
                    // Clearing the temporary list is harmless because dataList already holds the
                    // same row maps.
                    items_tmp.clear();
                    // Setting a fresh adapter redraws the list from the replaced dataList.
                    adapter = new ListAdapter();
                    list_view.setAdapter(adapter);
                    list_view.onRefreshComplete();

                    if(list_view.getVisibility()!= View.VISIBLE){
                        list_view.setVisibility(View.VISIBLE);
                    }

                }
            }
        }:type == TYPE_ON_MORE?new Callback<ArrayList<Map<String,String>>>() {

            @Override
            public void onCallback(ArrayList<Map<String,String>>  items_tmp) {
            }
        }:null;
    }

    private Callback<Exception> asyncCallbackExceptionOnFresh(final int type) {
        return new Callback<Exception>() {
            @Override
            public void onCallback(final Exception pCallbackValue) {
                ListFlowRongFragment.this.doException(pCallbackValue);
            }
        };
    }

    /**
     * Turns bottom loading off, ends the refresh indicator and shows the error as a toast.
     */
    private void doException(Exception e) {
                hasnext = 0;
                list_view.setHasNext(false);
                list_view.onRefreshComplete();
        ExceptionWorkAndToast.ExceptionToast(activity, e);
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
     * Reads dataList directly, so any change to dataList needs notifyDataSetChanged or a new
     * adapter before it shows.
     */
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
            return position;
        }

        /**
         * Appends straight to dataList and redraws.
         */
        @Override
        public void addAll(List addList) {
            dataList.addAll(addList);
            this.notifyDataSetChanged();
        }

        @Override
        public View getView(int pPosition, View pConvertView, ViewGroup pParent) {
            ViewHolder holder;
            // Inflates a row only when no recycled view is offered; recycled rows reuse the
            // ViewHolder stored in their tag.
            if (pConvertView == null) {
                pConvertView = View.inflate(activity, R.layout.list_rong_select_item, null);
                holder = new ViewHolder();
                holder.checkBox = pConvertView.findViewById(R.id.check_box);
                holder.titleText = (TextView) pConvertView.findViewById(R.id.title_text);
                holder.timeText = (TextView) pConvertView.findViewById(R.id.time_text);
                pConvertView.setTag(holder);
            } else {
                holder = (ViewHolder) pConvertView.getTag();
            }
            Map<String,String> map = dataList.get(pPosition);
            // Every branch sets the background, so a recycled row never keeps the previous row's
            // check state.
            if("1".equals(map.get("selected"))){
                holder.checkBox.setBackgroundResource(R.drawable.check_box_selected);
            }else {
                holder.checkBox.setBackgroundResource(R.drawable.check_box_unselected);
            }
            holder.titleText.setText(map.get("show1"));
            // Missing creator or time values appear as the text "null" through string
            // concatenation.
            holder.timeText.setText(map.get("creator") +"  "+ map.get("show2"));

            return pConvertView;
        }
    }


    /**
     * Caches the three child views of a row so getView looks them up only once per inflated row.
     */
    class ViewHolder{
        public View checkBox;
        public TextView titleText;
        public TextView timeText;
    }
}
