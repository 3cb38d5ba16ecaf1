/*
 * Shows a list of people read from the local database, choosing its query by the index key passed
 * in the arguments: same department, subordinates by manager id, everyone, or one chosen group. In
 * select mode, tapping a row toggles that person's selected flag both in the database and in the
 * row's map. Each pick also appears as a round avatar view in a horizontal bar, and the bar's
 * child count drives the confirm and order labels. loadData runs the queries inside an EMobileTask
 * Callable, then rebuilds the adapter, swipe listener and search watcher around the shared
 * dataList. Backing out after any selection change returns RESULT_CANCELED with
 * "updateSelectedDate"; confirming returns RESULT_OK.
 */
package com.valberen.view.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.R;
import com.calvivik.pad.WorkCenterPadActivity;
import com.calvivik.view.AddressDeatilActivity;
import com.calvivik.view.AsynImage.cache.ImageLoader;
import com.calvivik.view.ChatSelectPeopleActivity;
import com.calvivik.view.OrderSelectedPeopleActivity;
import com.calvivik.view.adapter.WorkCenterContionPopAdapter;
import com.calvivik.view.adapter.WorkCenterHRListAdapter;
import com.calvivik.view.base.BaseFragment;
import com.calvivik.view.bean.WorkCenterBean;
import com.calvivik.view.listener.WorkCenetrAddressListViewListener;
import com.calvivik.view.listener.WorkCenterSearchTextWatcher;
import com.calvivik.view.sqlite.SQLTransaction;
import com.calvivik.view.task.Callback;
import com.calvivik.view.task.EMobileTask;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.Constants;
import com.calvivik.view.util.ExceptionWorkAndToast;
import com.calvivik.view.util.SettingsManager;
import com.calvivik.view.widget.LetterSideBar;
import com.calvivik.view.widget.SwipeListView;
import com.calvivik.view.widget.SwipeListViewTouchListener;
import com.calvivik.view.widget.WorkCenterPopWindow;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class AddressDetailFragment extends BaseFragment implements View.OnClickListener,LetterSideBar.OnTouchingLetterChangedListener { 
    
    /**录入查询字符串*/
    private EditText condition_text;
    private TextView order_button;
    /**列表视图*/
    private SwipeListView listView;
    private WorkCenterHRListAdapter adapter;
    private HorizontalScrollView buttom_scoll;
    private WorkCenterSearchTextWatcher textWatch;
    /**加载提示信息父layout*/
    private View load_view;
    private TextView top_back;
    private TextView titleText;
    private TextView select_sure;
    private LinearLayout select_add;
    private int select_iamge_margin ;
    private AnimationDrawable loadingAnim;
    private LetterSideBar letter_sidebar;
    /**
     * The four index keys. loadData compares currIndex against them to pick its query, and
     * HrmGroup_Index also makes the title open the group drop-down.
     */
    private final String Same_Dept_Index = "-1";
    private final String Sub_Index = "-2";
    private final String All_Index = "-3";
    private final String HrmGroup_Index = "-4";
    /**标记是否是选择模式*/
    private boolean isSelectMode;
    /**
     * Rows shown in the list, shared by reference with the adapter, swipe listener and search
     * watcher, so it is cleared and refilled rather than replaced.
     */
    public ArrayList<Map<String,String>> dataList = new ArrayList<Map<String,String>>(1);
    /**
     * Used only when there are no arguments; with arguments, a missing "currIndex" key gives null
     * here, which matches none of the four keys.
     */
    private String currIndex = Same_Dept_Index;
    /**
     * Groups for the group view, queried once when empty; the first is marked selected.
     */
    private List<WorkCenterBean> addressContonts = new ArrayList<WorkCenterBean>(1);
    /**
     * -1 means no group is chosen; loadData queries group members only when this is 0 or more.
     */
    private int currGroupId = -1;
    /**
     * Set by every select or unselect and by a reload with isFromCreate false; back handling then
     * adds "updateSelectedDate" to the result.
     */
    private boolean isOperationData;
    private boolean shouldOrder;
    /**标记是否是单选*/
    private boolean isSingleSelecte;
    /**
     * Insertion-ordered map from user id to its avatar view in select_add, kept in step with
     * select_add's children so a selection can be removed by id.
     */
    private Map<String,View> addViews = new LinkedHashMap<String,View>(1);
    private WorkCenterPopWindow groupPop;
    
    public static final BaseFragment newInstance() {
        BaseFragment fragment = new AddressDetailFragment();
        return fragment;
    }
    
    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        
        View rootView = inflater.inflate(R.layout.address_detail_layout_new, null);
        
        Bundle bundler = getArguments();
        if(bundler != null){
            currIndex = bundler.getString("currIndex");
            isSelectMode = bundler.getBoolean("isSelectMode");
            isSingleSelecte = bundler.getBoolean("isSingleSelecte",false);
            // shouldOrder reveals the order button after loading, but only in multi-select.
            shouldOrder = getArguments().getBoolean("shouldOrder",false);
        }
        
        intiView(rootView);
        
        // Outside select mode the header takes the centre colours and a back arrow; setBounds is
        // needed because setCompoundDrawables draws the drawable with the bounds it already has.
        if(!isSelectMode){
            View headLayout = rootView.findViewById(R.id.head_layout);
            headLayout.setBackgroundColor(getResources().getColor(R.color.center_head_color));
            top_back.setTextColor(getResources().getColor(R.color.center_top_color));
            Drawable drawable = getResources().getDrawable(R.drawable.address_back);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            top_back.setCompoundDrawables(drawable, null, null, null);
            titleText.setTextColor(getResources().getColor(R.color.center_top_color));
        }
        
        // isFromCreate true keeps whatever selections the database already holds.
        loadData(true);
        
        return rootView;
    }
    
    @Override
    public void doOtherClick(Object obj){
        // Only select mode reacts to row taps; obj is the tapped row's map.
        if(isSelectMode){
            isOperationData = true;
            final Map<String,String> people = (Map<String,String>)obj;
            if(people != null){
                final String userId = people.get("ID");
                // Single select: every other id held in addViews is set to "0" in the database,
                // this one is set to "1" in the background task, and the activity finishes with
                // RESULT_OK, so one tap completes the choice.
                if (isSingleSelecte) 
                {
                    for (Map.Entry<String, View> entry : addViews.entrySet()) 
                    {
                        if(!userId.equals(entry.getKey()))
                        {
                            SQLTransaction.getInstance().updateHrmResource(entry.getKey(), "0");
                        }
                    }
                    
                    EMobileTask.doAsync(activity, null,
                            getString(R.string.being_processed_please_wait), new Callable<Boolean>(){
                                @Override
                                public Boolean call() throws Exception {
                                    Thread.sleep(300);
                                    SQLTransaction.getInstance().updateHrmResource(userId, "1");
                                    // The same "operationStatus" = "0" preference is written on
                                    // every path that finishes with RESULT_OK (here, in
                                    // onActivityResult and on select_sure).
                                    EMobileApplication.mPref.edit().putString("operationStatus","0").commit();
                                    return true;
                                }
                            }, new Callback<Boolean>() {
                                @Override
                                public void onCallback(final Boolean result) {
                                    activity.setResult(Activity.RESULT_OK);
                                    activity.finish();
                                    activity.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                                }
                            }, new Callback<Exception>() {
                                @Override
                                public void onCallback(Exception pCallbackValue) {}
        
                    }, false, true);
                    
                    
                    return ;
                }
                // Multi-select ignores rows without an ID.
                if(ActivityUtil.isNull(userId)){
                    return ;
                }
                // A row already flagged "1" is deselected: its avatar is removed, the count is
                // refreshed, the database row is set to "0", and the map flag is cleared so the
                // adapter redraws the row unchecked.
                if("1".equals(people.get("selected"))){
                    select_add.removeView(addViews.get(userId));
                    addViews.remove(userId);
                    updateSelectNum();
                    SQLTransaction.getInstance().updateHrmResource(userId,"0");
                    
                    people.put("selected", "");
                    notifyListData();
                    
                    return ;
                }else {
                    // Otherwise an avatar is added, and message 1 scrolls the bar to its right
                    // end, where addSelect appends.
                    addSelect(people);
                    handler.sendEmptyMessage(1);
                }
                
                people.put("selected", "1");
                updateSelectNum();
                notifyListData();
                
                // The counter is incremented before it is stored as the third value; for example,
                // with selectOrderIndex at 4 this stores "5", and the next pick stores "6".
                SQLTransaction.getInstance().updateHrmResource(people.get("ID"),"1",++ChatSelectPeopleActivity.selectOrderIndex + "");
                
            }
        }
    }
    
    /**
     * Prefers the search watcher's adapter whenever it has one, falling back to the fragment's own
     * adapter, so whichever holds the edited row maps is redrawn.
     */
    private void notifyListData() {
        if(textWatch != null&&textWatch.getAdapter()!=null){
            textWatch.getAdapter().notifyDataSetChanged();
        }else{
            if(adapter != null){
                adapter.notifyDataSetChanged();
            }
        }
    }
    
    @SuppressLint("InflateParams")
    private void addSelect(Map<String,String> people) {
        String userId = people.get("ID");
        if(!ActivityUtil.isNull(userId)){
            View view = null;
            if(addViews.containsKey(userId)){
                view = addViews.get(userId);
                select_add.removeView(view);
            }else{
                view = View.inflate(activity, R.layout.round_image, null);
                view.setTag(R.id.tag_first, userId);
                view.setTag(R.id.tag_second, people);
                String headUrl = people.get("HeaderURL");
                ImageView image = (ImageView)view.findViewById(R.id.image);
                // Without a header URL the avatar shows the name's last two characters; for
                // example, "ABCD" gives "CD", and a null name gives an empty label.
                if(ActivityUtil.isNull(headUrl)){
                    image.setVisibility(View.GONE);
                    TextView round_text = (TextView)view.findViewById(R.id.round_text);
                    round_text.setVisibility(View.VISIBLE);
                    String name = people.get("Name");
                    if(name == null){
                        name = "";
                    }
                    if(name.length() > 2){
                        name = name.substring(name.length()- 2,name.length());                        
                    }
                    round_text.setText(name);
                }else{
                    // The image URL is the server address with "client" replaced by "downloadpic",
                    // then the header URL as the url parameter and thumbnail=1.
                    String imageUrl = Constants.serverAdd.replace("client", "downloadpic")+"?url="+people.get("HeaderURL")+"&thumbnail=1";
                    ImageLoader.getInstance(activity).DisplayImage(imageUrl,image,false,R.drawable.widget_dface_loading);
                    
                }
                view.setOnClickListener(this);
                addViews.put(userId, view);
            }
            
            // Fades the avatar in from half opacity over 1000 ms.
            AlphaAnimation animation = new AlphaAnimation(0.5F, 1.0F);
            animation.setDuration(1000);
            view.startAnimation(animation);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(select_iamge_margin, select_iamge_margin, select_iamge_margin, select_iamge_margin);
            select_add.addView(view,params);
        }
    }
    
    /**
     * Label count from select_add's children: 0 or fewer gives "0", more than 99 gives "99+", and
     * 5 gives "(5)" after both labels.
     */
    private void updateSelectNum(){
        if(isSelectMode){
            String numStr;
            if(select_add.getChildCount() <= 0){
                numStr = "0";
            }else if(select_add.getChildCount() > 99){
                numStr = "99+";
            }else{
                numStr = select_add.getChildCount()+"";
            }
            select_sure.setText(getString(R.string.sure)+"("+numStr+")");
            order_button.setText(getString(R.string.selected) + "(" +numStr + ")");
        }
    }
    
    private void intiView(View view) {
        // The selection views are looked up only in select mode and stay null otherwise, which is
        // why updateSelectNum and loadData check isSelectMode or select_add before using them.
        if(isSelectMode){
            order_button = (TextView) view.findViewById(R.id.right_text);
            // Multi-select shows the selection bar and wires the order button to
            // OrderSelectedPeopleActivity with request code 100, which onActivityResult answers.
            if(!isSingleSelecte)
            {
                view.findViewById(R.id.select_layout).setVisibility(View.VISIBLE);
                
                order_button.setText("");
                order_button.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        startActivityForResult(new Intent(activity,OrderSelectedPeopleActivity.class), 100);
                    }
                });
            }
            buttom_scoll = (HorizontalScrollView)view.findViewById(R.id.buttom_scoll);
            select_sure = (TextView) view.findViewById(R.id.select_sure);
            select_sure.setOnClickListener(this);
            select_add = (LinearLayout) view.findViewById(R.id.select_add);
            select_iamge_margin = getResources().getDimensionPixelSize(R.dimen.select_iamge_margin);
        }
        top_back = (TextView) view.findViewById(R.id.top_back);
        top_back.setOnClickListener(this);
        titleText = (TextView) view.findViewById(R.id.title);
        titleText.setText(title);
        condition_text = (EditText) view.findViewById(R.id.condition_text);
        load_view = view.findViewById(R.id.load_view);
        loadingAnim = (AnimationDrawable) view
                .findViewById(R.id.anim).getBackground();
        listView = (SwipeListView)view.findViewById(R.id.userListView);
        initSwipeListView(listView);
        listView.removeFooterView();
        listView.setLongPressedListener(new SwipeListViewTouchListener.LongPressedListener() {
            @Override
            public void longPressed() {}
        });
        letter_sidebar = (LetterSideBar) view.findViewById(R.id.allperson_letter_sidebar);
        letter_sidebar.setOnTouchingLetterChangedListener(this);
        // Only the group view makes the title clickable.
        if(HrmGroup_Index.equals(currIndex)){
            titleText.setOnClickListener(this);
        }
    }
    
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When the ordering screen returns OK for request 100, this screen also finishes with
        // RESULT_OK once a 100 ms task completes. Any other result whose data has "clearAllData"
        // true reloads with isFromCreate false, which clears every selection.
        if(resultCode == Activity.RESULT_OK && requestCode == 100){
            EMobileTask.doAsync(activity, null,
                    getString(R.string.being_processed_please_wait), new Callable<Boolean>(){
                        @Override
                        public Boolean call() throws Exception {
                            Thread.sleep(100);
                            return true;
                        }
                    }, new Callback<Boolean>() {
                        @Override
                        public void onCallback(final Boolean result) {
                            EMobileApplication.mPref.edit().putString("operationStatus","0").commit();
                            activity.setResult(Activity.RESULT_OK);
                            activity.finish();
                            activity.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                        }
                    }, new Callback<Exception>() {
                        @Override
                        public void onCallback(Exception pCallbackValue) {}
            });
        }else{
            
            if(data != null){
                if(data.getBooleanExtra("clearAllData", false)){
                    loadData(false);
                }
            }
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }
  //初始化数据
  private void loadData(final boolean isFromCreate) {
      // The loading overlay stays visible until either callback hides it.
      load_view.setVisibility(View.VISIBLE);
      loadingAnim.start();
      
      
      // The avatar bar is emptied first; the success callback rebuilds it from the database's
      // selected rows.
      if(isSelectMode && select_add != null && select_add.getChildCount() > 0){
          select_add.removeAllViews();
          addViews.clear();
      }
      updateSelectNum();
      
      // Filled inside the Callable and copied into dataList only in the success callback, so the
      // list the adapters hold changes in one place.
      final ArrayList<Map<String,String>> loadedList = new ArrayList<Map<String,String>>();
      EMobileTask.doAsync(activity, null, null, new Callable<ArrayList<Map<String, String>>>() {
          @Override
          public ArrayList<Map<String, String>> call() throws Exception {
              // The shared allUserList is filled from the database only when it is empty, then
              // reused by the All view and by the search watcher.
              if(AddressFragment.allUserList == null || AddressFragment.allUserList.isEmpty()){
                  AddressFragment.allUserList.addAll(SQLTransaction.getInstance().queryHRAllPeopelForWorkCenter());
              }
              // A reload not coming from creation clears every selection in the database and in
              // the shared list's maps, and counts as a change for the back result.
              if(!isFromCreate){
                  SQLTransaction.getInstance().resetPeopleUnseletect();
                  for (Map<String,String> map : AddressFragment.allUserList) {
                      map.put("selected", "");
                  }
                  isOperationData = true;
              }
              loadedList.clear();
              // Same department uses the logged-in contact's deptId, looking it up from the
              // database when it is empty; Sub matches managerID against the contact's id and adds
              // nothing if there is no id.
              if(Same_Dept_Index.equals(currIndex)){
                  if(Constants.contactItem == null || ActivityUtil.isNull(Constants.contactItem.deptId)){
                      Constants.contactItem.deptId = SQLTransaction.getInstance().getLoginedDeptId();
                  }
                  loadedList.addAll(SQLTransaction.getInstance().queryHRAllPeopelForWorkCenter(
                          " DepartmentID = '" + Constants.contactItem.deptId + "' "));
              }else if(Sub_Index.equals(currIndex)){
                  if(Constants.contactItem != null && !ActivityUtil.isNull(Constants.contactItem.id)){
                      loadedList.addAll(SQLTransaction.getInstance().queryHRAllPeopelForWorkCenter(
                              " managerID = '" + Constants.contactItem.id + "' "));
                  }
              }else if(All_Index.equals(currIndex)){
                  loadedList.addAll(AddressFragment.allUserList);
              }else if(HrmGroup_Index.equals(currIndex)){
                  // Groups are queried once; the first group is marked selected and its index
                  // becomes currGroupId, so the first open shows that group's members.
                  if(addressContonts.isEmpty()){
                      ArrayList<WorkCenterBean> hrmGroups = SQLTransaction.getInstance().queryHrmGroupForAddress();
                      if(hrmGroups != null && !hrmGroups.isEmpty()){
                          addressContonts.addAll(hrmGroups);
                          addressContonts.get(0).setSelected(true);
                          currGroupId = addressContonts.get(0).getIndex();
                      }
                  }
                  if(currGroupId >= 0){
                     loadedList.clear();
                     loadedList.addAll(SQLTransaction.getInstance().queryHrmResourceByGroup(currGroupId + ""));
                  }
              }
              // The Callable returns the rows the database currently marks as selected, not the
              // list rows; the callback rebuilds the avatars from them.
              return SQLTransaction.getInstance().selectedList("SelectedOrder");
          }
      }, new Callback<ArrayList<Map<String, String>>>() {
          @Override
          public void onCallback(final ArrayList<Map<String, String>> result) {
              dataList.clear();
              dataList.addAll(loadedList);
              changeSelectFromOther(result);
              handler.sendEmptyMessage(1);
              loadingAnim.stop();
              load_view.setVisibility(View.GONE);
              // The adapter, swipe listener and watcher are rebuilt on every load over the same
              // dataList; the old watcher is removed first so the field keeps a single watcher.
              adapter = new WorkCenterHRListAdapter(activity, AddressDetailFragment.this, dataList, dataList, isSelectMode,isSingleSelecte);
              listView.setAdapter(adapter);
              WorkCenetrAddressListViewListener swipeListener = new WorkCenetrAddressListViewListener(activity,dataList,isSelectMode);
              swipeListener.setBaseFragment(AddressDetailFragment.this);
              listView.setSwipeListViewListener(swipeListener);
              if(textWatch != null){
                  condition_text.removeTextChangedListener(textWatch);
              }
              textWatch = new WorkCenterSearchTextWatcher(activity,
                      AddressDetailFragment.this,
                      listView, dataList, AddressFragment.allUserList,letter_sidebar,
                      swipeListener,isSelectMode,isSingleSelecte);
              textWatch.setAddViews(addViews);
              condition_text.addTextChangedListener(textWatch);
              
              // A down arrow marks the title as a drop-down once groups exist; opening it switches
              // to an up arrow.
              if(HrmGroup_Index.equals(currIndex)&&addressContonts != null && !addressContonts.isEmpty()){
                  setWorkCenterTitleRightDrawable(R.drawable.navigationbar_arrow_down);
              }
              if(shouldOrder&&!isSingleSelecte){
                  order_button.setVisibility(View.VISIBLE);
              }
          }
      }, new Callback<Exception>() {
          @Override
          public void onCallback(Exception pCallbackValue) {
              // On failure the overlay is hidden and the exception is shown as a toast; dataList
              // keeps its previous rows.
              loadingAnim.stop();
              load_view.setVisibility(View.GONE);
              ExceptionWorkAndToast.ExceptionToast(activity, pCallbackValue);
          }
      });
  
     
      
  }
  
  /**
   * Replaces all avatars with the given selected rows in their list order; a null or empty result
   * leaves the bar as loadData already emptied it.
   */
  private void changeSelectFromOther(ArrayList<Map<String, String>> peoples){
      if(isSelectMode){
          if(peoples != null && !peoples.isEmpty()){
              addViews.clear();
              select_add.removeAllViews();
              for (Map<String, String> map : peoples) {
                  addSelect(map);
              }
              updateSelectNum();
          }
      }
  }
  
  /**
   * A drawId of -1 clears the title's right drawable.
   */
  public void setWorkCenterTitleRightDrawable(int drawId){
      Drawable img_off2 = null;
      if(drawId != -1){
          img_off2 = getResources().getDrawable(drawId);
          img_off2.setBounds(0, 0, img_off2.getMinimumWidth(),img_off2.getMinimumHeight());
      }
      if(titleText != null){
          titleText.setCompoundDrawables(null, null, img_off2, null);
      }
  }
  
    @Override
    public void onDestroy() {
        if(loadingAnim != null){
            loadingAnim.stop();            
        }
        // Clears the rows that the adapter shares.
        if(dataList != null){
            dataList.clear();
        }
        super.onDestroy();
    }
    
    @Override
    public View leftMenuId() {
      return null;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key finishes the activity in every mode, adding "updateSelectedDate" once data
        // changed, and reports the key as handled; other keys go to the base class.
        boolean ret = true;
        if(KeyEvent.KEYCODE_BACK == keyCode&&null!=activity){
            if(isOperationData){
                Intent intent = new Intent();
                intent.putExtra("updateSelectedDate", true);
                activity.setResult(Activity.RESULT_CANCELED, intent);
            }
            activity.finish();
        }else{
            ret=super.onKeyDown(keyCode, event);
        }
        return ret;
        
    }
    
    @Override
    public void updateMenu() {

    }
    
    @Override
    public void firstNotLoadedDestroy() {
        
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // Tapping an avatar undoes that pick: it removes the view and map entry, sets the database
        // row to "0", and clears the row map's flag so the list redraws.
        case R.id.round_layout:
            if(v.getTag(R.id.tag_first) != null){
                String userId = v.getTag(R.id.tag_first).toString();
                select_add.removeView(v);
                addViews.remove(userId);
                updateSelectNum();
                
                SQLTransaction.getInstance().updateHrmResource(userId,"0");
                        
                if(v.getTag(R.id.tag_second) != null){
                    ((Map<String,String>)v.getTag(R.id.tag_second)).put("selected", "");
                    notifyListData();
                }
                
            }
            isOperationData = true;
            break;
        // Confirms the current selection, which is already stored in the database.
        case R.id.select_sure:
            EMobileApplication.mPref.edit().putString("operationStatus","0").commit();
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
            activity.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            break;
        // Outside select mode, the screen closes itself when hosted by AddressDeatilActivity;
        // otherwise it asks the WorkCenterPadActivity to remove this fragment.
        case R.id.top_back:
            if(activity!=null){
                if(isSelectMode){
                    if(isOperationData){
                        Intent intent = new Intent();
                        intent.putExtra("updateSelectedDate", true);
                        activity.setResult(Activity.RESULT_CANCELED, intent);
                    }
                    activity.finish();
                }else{
                    if(activity instanceof AddressDeatilActivity){
                        activity.finish();
                    }else{
                        ((WorkCenterPadActivity)activity).removeCenterFragMent(this);
                    }
                }
            }
            break;
        // The group list's title drops down its groups; the one picked is marked and its people
        // are loaded.
        case R.id.title:
            if(addressContonts.isEmpty()){
                break;
            }
            // The popup is built on the first tap and reused. Picking an item marks only that
            // group, stores its index and reloads with isFromCreate true, so the selections are
            // kept.
            if(groupPop == null){
                final WorkCenterContionPopAdapter groupAdapter = new WorkCenterContionPopAdapter(activity, addressContonts, true);
                groupPop = new WorkCenterPopWindow(activity, groupAdapter, R.layout.contion_pop, R.dimen.work_center_top_pop_width);
                groupPop.setTextView(titleText);
                groupPop.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        for (int i = 0; i < addressContonts.size(); i++) {
                            addressContonts.get(i).setSelected(i == position);
                        }
                        groupAdapter.notifyDataSetChanged();
                        groupPop.dismiss();
                        currGroupId = addressContonts.get(position).getIndex();
                        loadData(true);
                    }
                });
            }
            groupPop.showAsDropDown(titleText);
            setWorkCenterTitleRightDrawable(R.drawable.navigationbar_arrow_up);
            break;
        default:
            break;
        }
    }
    
    /**
     * Swipe behaviour comes from SettingsManager, with the offsets converted from dp to pixels.
     */
    private void initSwipeListView(SwipeListView listView){
        SettingsManager settings = SettingsManager.getInstance();
        
        listView.setSwipeMode(settings.getSwipeMode());
        listView.setSwipeActionLeft(settings.getSwipeActionLeft());
        listView.setSwipeActionRight(settings.getSwipeActionRight());
        
        listView.setOffsetLeft(ActivityUtil.convertDpToPixel(activity, settings.getSwipeOffsetLeft()));
        listView.setOffsetRight(ActivityUtil.convertDpToPixel(activity, settings.getSwipeOffsetRight()));
        
        listView.setAnimationTime(settings.getSwipeAnimationTime());
        listView.setSwipeOpenOnLongPress(settings.isSwipeOpenOnLongPress());
    }
    
    
    /**
     * 点击右侧字母导航
     */        
    @Override
    public void onTouchingLetterChanged(String s) {
        if(!ActivityUtil.isNull(s)){
            int num = 0;
            if(dataList == null || dataList.isEmpty()){
                return;
            }
            // Rows with a null or empty PYName are skipped. For the others, num counts first
            // characters whose character2ASCII value is below the touched letter's value plus 32,
            // and "a" resets it to 0. For example, three counted rows scroll the list to position
            // 3.
            for (int i = 0; i < dataList.size(); i++) {
                String temString = dataList.get(i).get("PYName");
                if (temString != null) {
                    if (temString.length() == 0) {
                        continue;
                    }
                    if ("a".equals(s)) {
                        num = 0;
                    } else if (ActivityUtil.character2ASCII(temString.substring(0, 1)) < ActivityUtil
                            .character2ASCII(s) + 32) {
                        num++;
                    }
                }
            }
            listView.setSelectionFromTop(num, 0);
        }
    }
    
  //-----------------------handlers----------------------------------------------
    /** 滚动已选人员栏到最右侧 */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // buttom_scoll exists only in select mode, hence the null check.
            if(buttom_scoll!=null)
                buttom_scoll.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
        }
    };
}
