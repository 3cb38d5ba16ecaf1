/*
 * Shows a news screen whose channel tabs come from a cached list and a server column list, with
 * one NewsItemFragment child per channel shown in R.id.news_item_frame. On resume with no
 * channels, init reads the cache file named by getStringChannelsID, fetches columns in an
 * AsyncTask, merges them, rebuilds the tab buttons and adds a child for the first channel.
 * Children live in newItemMap keyed by column id, and columnid names the visible one. Tab
 * switches, keyword searches and activity results all go through that key. dataChange removes
 * every child and refetches without reading the cache.
 */
package com.valberen.view.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.calvivik.pad.R;
import com.calvivik.pad.WorkCenterPadActivity;
import com.calvivik.view.DocSuperSearchActivity;
import com.calvivik.view.adapter.MenuWorkAdapter;
import com.calvivik.view.adapter.WorkCenterContionPopAdapter;
import com.calvivik.view.base.BaseFragment;
import com.calvivik.view.base.DocDragBaseFragment;
import com.calvivik.view.bean.ChannelItem;
import com.calvivik.view.bean.WorkCenterBean;
import com.calvivik.view.common.ObjectToFile;
import com.calvivik.view.http.EMobileHttpClient;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.Constants;
import com.calvivik.view.util.JSonUtil;
import com.calvivik.view.widget.DocHorizontalScrollView;
import com.calvivik.view.widget.PopLayout;
import com.calvivik.view.widget.WorkCenterPopWindow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsFragment extends DocDragBaseFragment implements View.OnClickListener, NewsItemFragment.Callbacks {
    
    /**
     * Set in each onCreateView call and used later by the click handlers and the popup menu, so
     * those must not run before the view is created.
     */
    private Activity activity;
    
    private MenuWorkAdapter adapter;
    
    /**
     * Column id of the child currently on screen; addFragment and replaceFragment set it, and
     * onActivityResult and the search action use it to find that child in newItemMap.
     */
    private String columnid;
    
    private View head;
    
    private View leftView;
    
    /**
     * Inflated only once, so later onCreateView calls return the same hierarchy and only rebind
     * the listeners; findViewById depends on it being non-null.
     */
    private View rootView;
    
    /**
     * Each column gets at most one child through replaceFragment, which reuses an existing entry,
     * so a column's state survives tab switches; dataChange empties it together with the child
     * fragments.
     */
    private Map<String, NewsItemFragment> newItemMap = new HashMap<String, NewsItemFragment>();
    
    /**
     * The channel fetch in progress; init cancels it before starting a new one so two fetches
     * never both rebuild the tabs.
     */
    private AsyncTask<Void, Void, ArrayList<ChannelItem>> task;
    
    /**搜索关键字编辑框*/
    private EditText filterEditText;
    
    public static final BaseFragment newInstance(){
        BaseFragment fragment = new NewsFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // title, scrollView and the view lookups below use fields of the base class, and the
        // lookups need rootView inflated first.
        super.onCreateView(inflater, container, savedInstanceState);
        if(rootView == null){
            rootView = inflater.inflate(R.layout.news_layout, container, false);
        }
        activity = getActivity();
        head = findViewById(R.id.top_head);
        leftView  = findViewById(R.id.leftview);
        findViewById(R.id.rightview).setOnClickListener(this);
        findViewById(R.id.sup_search).setOnClickListener(this);
        scrollView = (DocHorizontalScrollView)findViewById(R.id.hsv_view);
        findViewById(R.id.title_more).setOnClickListener(this);
        TextView titleText = (TextView) findViewById(R.id.title);
        titleText.setText(title);
        filterEditText = (EditText)findViewById(R.id.condition_text);
        filterEditText.setOnEditorActionListener(myOnEditorActionListener);
        return rootView;
    }
    
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // The result goes to the current column's child first. If no child exists for
            // columnid, that step is skipped and the 102 handling still runs.
            NewsItemFragment current = newItemMap.get(columnid);
            if (current != null) {
                current.onActivityResult(requestCode, resultCode, data);
            }
            if (data != null) {// 在这里对返回的data数据进行判断
                // 102 is the request code used by startActivityForResult for the header's search
                // button and the search menu entry in showMenuPop.
                if (resultCode == 102 && requestCode == 102) {

                    // Packs the search values and title returned by the search activity and asks
                    // the host activity to open the "-1007" pane in R.id.right. If "values" is
                    // missing, the call on bundleExtra throws, and the catch below only prints the
                    // exception.
                    Bundle bundle = new Bundle();

                    Bundle bundleExtra = data.getBundleExtra("values");
                    String title = data.getStringExtra("title");
                    bundle.putBundle("values", bundleExtra);
                    bundle.putString("title", title);
                    ((WorkCenterPadActivity) getActivity()).addFragment("-1007", null, title, null,
                            bundleExtra.toString(), R.id.right, true, bundle);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Loads the channel tabs. isReload false reads the cached list first, and isReload true keeps
     * the list already in memory, which dataChange has cleared. A non-empty list takes the first
     * branch, merging with the server result. An empty one takes the second branch, relying on the
     * server alone.
     */
    private void init(boolean isReload) {
        // Resets the base class's selected tab index, so the first channel is selected after a
        // rebuild.
        curIndex = 0;
        if (!isReload) {
            userChannelList = (ArrayList<ChannelItem>) ObjectToFile.readObject(getStringChannelsID());
        }
        if (userChannelList != null && userChannelList.size() != 0) {
            if (task != null) {
                task.cancel(true);
            }
        	
        	task = new AsyncTask<Void, Void, ArrayList<ChannelItem>>() {
                @Override
                protected ArrayList<ChannelItem> doInBackground(Void... params) {
                    ArrayList<ChannelItem> result = null;
                    JSONObject dataObject = null;
                    try {
                        // Column request built from the server address, session key, moduleid and
                        // scopeid, with func=getcolumn.
                        String url = Constants.serverAdd + "?method=getjson" + "&sessionkey="
                                + Constants.sessionKey + "&module=" + moduleid + "&scope=" + scopeid
                                + "&func=getcolumn";
                        dataObject = EMobileHttpClient.getInstance(getActivity()).getAndGetJson(url);
                    } catch (Exception e) {
                        try {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ActivityUtil.DisplayToast(getActivity(),
                                            getString(R.string.failed_to_get_data_form_server));
                                }

                            });
                            e.printStackTrace();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        
                    }

                    // Each entry of "list" becomes a ChannelItem from columnid and columnname. An
                    // entry that is not a JSONObject is skipped, and the parsed list, even an
                    // empty one, is written to the cache file.
                    if (dataObject != null) {
                        result = new ArrayList<ChannelItem>();
                        JSONArray jsonArray = JSonUtil.getJSONArray(dataObject, "list");
                        if (jsonArray != null) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                ChannelItem item = new ChannelItem();
                                try {
                                    JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                                    item.setId(JSonUtil.getString(jsonObject, "columnid"));
                                    item.setName(JSonUtil.getString(jsonObject, "columnname"));
                                    result.add(item);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }
                            ObjectToFile.writeObject(result, getStringChannelsID());
                        }
                    }
                    return result;
                }

                @Override
                protected void onPostExecute(ArrayList<ChannelItem> result) {
                    // Merge rule: a same-sized result replaces the cache only if some fetched id
                    // is missing from the cached ids. Cached [a,b] with fetched [b,a] keeps the
                    // cached order; fetched [a,c] replaces it. A different size always replaces
                    // it. A null or empty result changes nothing.
                    if(result != null && result.size() > 0){
                        if (userChannelList.size() == result.size()) {
                            List<String> idList = new ArrayList<String>();
                            List<String> cacheIdList = new ArrayList<String>();
                            for (ChannelItem channelItem : result) {
                                idList.add(channelItem.id);
                            }
                            for (ChannelItem channelItem : userChannelList) {
                                cacheIdList.add(channelItem.id);
                            }
                            if (!cacheIdList.containsAll(idList)) {
                                userChannelList.clear();
                                userChannelList.addAll(result);
                            }
                        } else {
                            userChannelList.clear();
                            userChannelList.addAll(result);
                        }
                    }
                    // Runs even when the fetch failed, so the cached tabs are still shown. The
                    // merged list is written back so the next start reads the same order.
                    reSetRadioButtons();
                    addFragment(userChannelList.get(0));
                    ObjectToFile.writeObject(userChannelList, getStringChannelsID());
                    super.onPostExecute(result);
                }
        	}.execute();
        	
        }else{
        	// No cached channels, so the list starts empty and is filled only by a non-empty
        	// server result. If the fetch fails, the list stays empty and the next onResume tries
        	// init(false) again.
        	userChannelList = new ArrayList<ChannelItem>();
        	
            if (task != null) {
                task.cancel(true);
            }
            task = new AsyncTask<Void, Void, ArrayList<ChannelItem>>() {
                @Override
                protected ArrayList<ChannelItem> doInBackground(Void... params) {
                    ArrayList<ChannelItem> result = null;
                    JSONObject dataObject = null;
                    try {
                        String url = Constants.serverAdd + "?method=getjson" + "&sessionkey="
                                + Constants.sessionKey + "&module=" + moduleid + "&scope=" + scopeid
                                + "&func=getcolumn";
                        dataObject = EMobileHttpClient.getInstance(getActivity()).getAndGetJson(url);
                    } catch (Exception e) {
                        // getActivity can be null once the fragment is detached, so the toast is
                        // posted only when a host exists.
                        Activity host = getActivity();
                        if (host != null) {
                            host.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ActivityUtil.DisplayToast(getActivity(),
                                            getString(R.string.failed_to_get_data_form_server));
                                }
                                
                            });
                        }
                        e.printStackTrace();
                    }
                    
                    if(dataObject != null){
                        result = new ArrayList<ChannelItem>();
                        JSONArray jsonArray = JSonUtil.getJSONArray(dataObject, "list");
                        if(jsonArray != null ){
                            for (int i = 0; i < jsonArray.length(); i++) {
                                ChannelItem item = new ChannelItem();
                                try {
                                    JSONObject jsonObject = (JSONObject)jsonArray.get(i);
                                    item.setId(JSonUtil.getString(jsonObject, "columnid"));
                                    item.setName(JSonUtil.getString(jsonObject, "columnname"));
                                    result.add(item);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                
                            }
                            ObjectToFile.writeObject(result, getStringChannelsID());
                        }
                    }
                    return result;
                }
                @Override
                protected void onPostExecute(ArrayList<ChannelItem> result) {
                    // Tabs and the first child appear only when the server returned at least one
                    // column; otherwise the screen stays empty.
                    if(result != null && result.size() > 0){
                        userChannelList.addAll(result);
                        reSetRadioButtons();
                        addFragment(result.get(0));
                    }
                    super.onPostExecute(result);
                }
            }.execute();
        }
    }

    /**
     * Adds a new child for item without hiding the others, so it relies on the frame being empty,
     * as after dataChange or on first load. It returns early when the host is gone, finishing or
     * destroyed; isDestroyed only exists from API 17.
     */
    private void addFragment(ChannelItem item) {
        Activity activity = getActivity();
        if(activity == null || activity.isFinishing() || (Build.VERSION.SDK_INT >=17 && activity.isDestroyed())){
            return ;
        }
        columnid = item.getId();
        FragmentTransaction fTransaction = getChildFragmentManager().beginTransaction();
        NewsItemFragment fragment = new NewsItemFragment(moduleid, scopeid, columnid, this);
        newItemMap.put(columnid,fragment);
        // commitAllowingStateLoss lets this run from onPostExecute after the state has been saved
        // without throwing.
        fTransaction.add(R.id.news_item_frame, fragment).commitAllowingStateLoss();
    }

    /**
     * Always reports the first data as loaded.
     */
    @Override
    public boolean hasFirstDataLoaded() {
        return true;
    }
    
    /**
     * Fetches only when no channels are loaded, so coming back to a screen that has tabs does not
     * refetch.
     */
    @Override
    public void onResume() {
        if (userChannelList == null || userChannelList.size() == 0) {
            init(false);
        }
        super.onResume();
    }
    
    /**
     * Looks up views in rootView rather than the fragment's view, so it works while onCreateView
     * is still running.
     */
    private View findViewById(int id){
        return rootView.findViewById(id);
    }

    /**
     * The search button starts DocSuperSearchActivity with request code 102, whose result
     * onActivityResult turns into a "-1007" pane. title_more anchors the base class popup at
     * doc_cap_top_layout.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.rightview:
            showMenuPop();
            break;
        case R.id.sup_search:
            Intent intent = new Intent(activity, DocSuperSearchActivity.class);
            intent.putExtra("moduleid", moduleid);
            intent.putExtra("scopeid", scopeid);
            intent.putExtra("title", title);
            startActivityForResult(intent, 102);
            break;
        case R.id.title_more:
            showPop(findViewById(R.id.doc_cap_top_layout));
            break;
        case R.id.top_back:
            activity.finish();
            break;
        default:
            break;
        }
    }

    /**
     * Lets the base class find its views in this fragment's layout.
     */
    @Override
    public View docGroupView(int id) {
        return findViewById(id);
    }
    
    /**
     * Switches tabs by hiding the visible child and then either showing the stored child for id or
     * creating one and storing it. columnid is updated between the two steps so later lookups
     * target the new tab.
     */
    @Override
    public void replaceFragment(String id) {
        Fragment fragment = newItemMap.get(columnid);
        getChildFragmentManager().beginTransaction().hide(fragment).commit();
        columnid = id;
        NewsItemFragment fragment1 = newItemMap.get(id);
        if(fragment1 == null){
            fragment1 = new NewsItemFragment(moduleid, scopeid, id, this);
            newItemMap.put(id, fragment1);
            getChildFragmentManager().beginTransaction().add(R.id.news_item_frame, fragment1).commit();
        }else{
            getChildFragmentManager().beginTransaction().show(fragment1).commit();
        }
    }

    /**
     * Key for the channel cache file. scopeid 3 and moduleid 7 give "News_Channels_3_7", so each
     * scope and module pair has its own cached tabs.
     */
    @Override
    public String getStringChannelsID() {
        return "News_Channels" + "_" + scopeid + "_" + moduleid;
    }
    
    @Override
        public void firstNotLoadedDestroy() {
            
        }

        /**
         * Removes every child in one transaction, then clears the map, the channel list and the
         * base class's radio buttons. init(true) then finds an empty list and goes straight to the
         * server branch, skipping the cache.
         */
        @Override
        public void dataChange() {
            FragmentTransaction removal = getChildFragmentManager().beginTransaction();
            for (NewsItemFragment item : newItemMap.values()) {
                removal.remove(item);
            }
            removal.commitAllowingStateLoss();
            newItemMap.clear();
            userChannelList.clear();
            rbtns.clear();
            init(true);
        }

        /**
         * Trimmed text of the filter box; the search action passes it to the current child.
         */
        @Override
        public String getKeyWord() {
            return filterEditText.getText().toString().trim();
        }

        @Override
        public void updateMenu() {
            
        }
        
        /**
         * Only the IME search action hides the keyboard and sends the keyword to the visible
         * child. The listener returns true for every action, so the editor never runs its own
         * default handling.
         */
        private TextView.OnEditorActionListener myOnEditorActionListener = new TextView.OnEditorActionListener() {
            
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // 隐藏软键盘
                    hideSoftInput();
                    v.requestFocus();
                    NewsItemFragment fragment = newItemMap.get(columnid);
                    if(fragment != null){
                        fragment.searchByKeyWordk(getKeyWord());
                    }
                }
                return true;
            }
        };
        
        /**
         * Built on the first showMenuPop call and reused after that, so the items and listener are
         * set only once.
         */
        private WorkCenterPopWindow menPop;
        /**
         * 弹出更多菜单
         */
        private void showMenuPop() {
            // Two entries: position 0 opens the news search with request code 102, like the header
            // button, and position 1 opens the favorites pane "-1008" in R.id.right through the
            // host activity.
            if (null == menPop) {
                List<WorkCenterBean> addressContonts = new ArrayList<WorkCenterBean>(1);
                // 搜索
                addressContonts.add(new WorkCenterBean(getString(R.string.search_news)));
                addressContonts.add(new WorkCenterBean(getString(R.string.work_center_menu_doc_favorite)));
                WorkCenterContionPopAdapter contionPopAdapter = new WorkCenterContionPopAdapter(activity, addressContonts, false);
                View view = LayoutInflater.from(activity).inflate(R.layout.contion_pop, null);
                PopLayout poplayout= (PopLayout) view.findViewById(R.id.poplayout);
                poplayout.setNorrowLeftPadding(getResources().getDimensionPixelSize(R.dimen.main_user_message));
                menPop = new WorkCenterPopWindow(activity, contionPopAdapter, view,R.dimen.work_center_top_pop_width);
                
                menPop.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (menPop != null) {
                            menPop.dismiss();
                        }
                        switch (position) {
                            case 0:
                                Intent intent = new Intent(NewsFragment.this.activity, DocSuperSearchActivity.class);
                                intent.putExtra("moduleid", moduleid);
                                intent.putExtra("scopeid", scopeid);
                                intent.putExtra("title", getString(R.string.search_news));
                                startActivityForResult(intent, 102);
                                break;
                            case 1:
                                Bundle bundle = new Bundle();
                                bundle.putString("moduleid", moduleid);
                                bundle.putString("scopeid", scopeid);
                                bundle.putString("title", getString(R.string.work_center_menu_doc_favorite));
                                ((WorkCenterPadActivity) getActivity()).addFragment("-1008", scopeid, title, null, moduleid, R.id.right, true, bundle);
                                break;
                            default:
                                break;
                        }
                        
                    }
                });
            }
            // xOff puts the popup's right edge at 35% of the screen width, for example 1280 px
            // wide gives 448, minus a 300 px popup gives 148. yOff is the arrow height minus the
            // line size, negated to pull the popup up over the header by that amount.
            WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            int widthcenter = wm.getDefaultDisplay().getWidth() * 35/100;
            int xOff = widthcenter - getResources().getDimensionPixelSize(R.dimen.work_center_top_pop_width);
            int yOff = getResources().getDimensionPixelSize(R.dimen.pop_norrow) - getResources().getDimensionPixelSize(R.dimen.pop_line_size);
            menPop.showAsDropDown(head,xOff,-yOff);
        }


        /**
         * The left header view the base class uses as the menu anchor.
         */
        @Override
        public View leftMenuId() {
            return leftView;
        }
    
    
}
