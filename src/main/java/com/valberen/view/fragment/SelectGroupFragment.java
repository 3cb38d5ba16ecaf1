/*
 * Shows the members of a private chat or a discussion as a list and lets the user pick people into
 * a horizontal strip of round chips. onCreateView reads targetId and ConversationType from the
 * arguments and builds the views. loadData then fills dataList on a background task and installs
 * the adapter in its callback. Each pick is held in three places that must stay in step: the
 * "selected" key of the row map, the addViews map with its chip views in select_add, and the
 * HrmResource row written through SQLTransaction with an order index from
 * ChatSelectPeopleActivity.selectOrderIndex. Results from ChatSelectPeopleActivity rebuild the
 * strip, and leaving the screen reports whether anything changed.
 */
package com.valberen.view.fragment;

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
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.R;
import com.calvivik.view.AsynImage.cache.ImageLoader;
import com.calvivik.view.ChatSelectPeopleActivity;
import com.calvivik.view.adapter.WorkCenterHRListAdapter;
import com.calvivik.view.base.BaseFragment;
import com.calvivik.view.listener.WorkCenetrAddressListViewListener;
import com.calvivik.view.listener.WorkCenterSearchTextWatcher;
import com.calvivik.view.sqlite.EM_DBHelper;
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

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Discussion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * 描述: 选择群组成员
 *
 * @className: SelectGroupFragment.java
 */
public class SelectGroupFragment extends BaseFragment implements View.OnClickListener, LetterSideBar.OnTouchingLetterChangedListener {

    /**
     * When this is set and holds an adapter, notifyListData refreshes that adapter instead of the
     * main list adapter.
     */
    private WorkCenterSearchTextWatcher textWatch;
    private SwipeListView listView;

    // 选择框
    private LinearLayout select_add;
    private RelativeLayout ll_select; // 全选
    private ImageView iv_select;
    private HorizontalScrollView buttom_scoll; // 选择人数和滑动框
    private TextView select_sure;// "确定"

    private View load_view;// 数据加载框
    private AnimationDrawable loadingAnim;// 数据加载动画效果

    private TextView titleText;

    /**
     * Created only in loadData's success callback, so it is null until loading finishes; every use
     * checks for null.
     */
    private WorkCenterHRListAdapter adapter;

    /**
     * Pixel margin applied to all four sides of each chip; it is read from a dimension resource in
     * intiView.
     */
    private int select_iamge_margin; // 选择框的边距

    private LetterSideBar letter_sidebar;

    /**
     * Request code for ChatSelectPeopleActivity, and the value onActivityResult matches before it
     * does anything.
     */
    private final int ADD_SMG = 100;
    private final int MINUS_SMG = 100;

    /**
     * On the PRIVATE path the text before the first "|" is the HrmResource ID; on any other path
     * the whole value is the discussion ID passed to RongIM.
     */
    private String targetId;
    /**
     * PRIVATE selects the single-person path in loadData; any other value, including null, goes to
     * the discussion lookup.
     */
    private Conversation.ConversationType conType;

    // 用户数据
    public ArrayList<Map<String, String>> dataList = new ArrayList<>(1);

    /**
     * Gates the selection strip: the strip views are only looked up when this is true, and the
     * adapter and swipe listener receive it too.
     */
    private boolean isSelectMode = true;// 是否为选择模式

    /**
     * Maps user ID to its chip view. It must mirror the children of select_add, so every removal
     * updates both; insertion order matches the chip order.
     */
    private Map<String, View> addViews = new LinkedHashMap<String, View>(1);// 已经添加到选择框的数据

    /**
     * Flipped by each tap on ll_select and used by SelectMembers to choose between "1" and "0".
     */
    private boolean isAllSelect = false; // 全部选中
    /**
     * True only while a select-all pass runs. It is set in onClick and cleared in SelectMembers'
     * callback, and while set it makes addSelect add-only or remove-only instead of toggling.
     */
    private boolean isClickAll = false; // 未点击全选

    // 操作是否产生了数据
    private boolean isOperationData;

    public SelectGroupFragment() {
        super();
    }

    /**
     * 描述: 创建实例
     *
     * @return BaseFragment
     */
    public static final BaseFragment newInstance() {
        // No arguments are attached here; targetId, ConversationType and selectedIDs must be
        // supplied in a Bundle set on the returned fragment.
        BaseFragment fragment = new SelectGroupFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.select_group_people_layout, null);
        // When there are no arguments, targetId and conType both stay null.
        Bundle bundler = getArguments();
        if (bundler != null) {
            targetId = bundler.getString("targetId");
            conType = (Conversation.ConversationType) bundler.getSerializable("ConversationType");
        }
        // intiView must run first, because loadData uses load_view, loadingAnim and listView,
        // which are only found there.
        intiView(view);
        loadData();
        return view;
    }

    /**
     * 描述:responsed by activity.
     *
     * @param requestCode
     * @param resultCode
     * @param data
     * @method onActivityResult
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Three outcomes are handled: RESULT_OK closes the host activity; a result carrying
        // updateSelectedDate clears and re-marks the rows; any other result only adds marks.
        if (requestCode == ADD_SMG) {
            if (resultCode == Activity.RESULT_OK) {
                // The picker confirmed, so the host activity is finished as well without setting a
                // result of its own.
                activity.finish();
            } else if (data != null && data.getBooleanExtra("updateSelectedDate", false)) {// 更新数据
                // The spinner is shown while the query runs; both the success callback and the
                // error callback hide it again.
                load_view.setVisibility(View.VISIBLE);
                EMobileTask.doAsync(getActivity(), null, null, new Callable<ArrayList<Map<String, String>>>() {

                    @Override
                    public ArrayList<Map<String, String>> call() throws Exception {
                        // Rows in dataList are cleared here and marked "1" when found. The list
                        // returned from the query, not dataList, is what rebuilds the chip strip.
                        ArrayList<Map<String, String>> selectList = SQLTransaction.getInstance().selectedList("SelectedOrder");
                        if (dataList != null && dataList != null) {
                            // Each row with an ID is checked against every selected row, so 200
                            // rows and 10 picks take up to 2000 comparisons.
                            for (Map<String, String> map : dataList) {
                                String id = map.get("ID");
                                if (id != null) {
                                    // Clearing first lets a person who was deselected in the other
                                    // screen lose their mark; otherwise an old "1" would stay.
                                    map.put("selected", "");
                                    for (Map<String, String> map2 : selectList) {
                                        if (id.equals(map2.get("ID"))) {
                                            map.put("selected", "1");
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        return selectList;
                    }
                }, new Callback<ArrayList<Map<String, String>>>() {

                    @Override
                    public void onCallback(ArrayList<Map<String, String>> pCallbackValue) {
                        // The row maps were changed in place by the background task, so the list
                        // must be redrawn.
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        load_view.setVisibility(View.GONE);
                        changeSelectFromOther(pCallbackValue);
                        // The handler ignores the message code; any message scrolls the strip to
                        // its right end, where the newest chip is.
                        handler.sendEmptyMessage(1);
                        load_view.setVisibility(View.GONE);
                    }
                }, new Callback<Exception>() {

                    @Override
                    public void onCallback(Exception pCallbackValue) {
                        load_view.setVisibility(View.GONE);
                        ExceptionWorkAndToast.ExceptionToast(activity, pCallbackValue);
                    }
                });
            } else {
                // Here rows only gain marks. Existing "1" values are not cleared as in the branch
                // above, so earlier picks stay marked.
                load_view.setVisibility(View.VISIBLE);
                EMobileTask.doAsync(getActivity(), null, null, new Callable<ArrayList<Map<String, String>>>() {

                    @Override
                    public ArrayList<Map<String, String>> call() throws Exception {
                        ArrayList<Map<String, String>> selectList = SQLTransaction.getInstance().selectedList("SelectedOrder");
                        if (dataList != null && dataList != null) {
                            for (Map<String, String> map : dataList) {
                                String id = map.get("ID");
                                if (id != null) {
                                    for (Map<String, String> map2 : selectList) {
                                        if (id.equals(map2.get("ID"))) {
                                            map.put("selected", "1");
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        return selectList;
                    }
                }, new Callback<ArrayList<Map<String, String>>>() {

                    @Override
                    public void onCallback(ArrayList<Map<String, String>> pCallbackValue) {
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        load_view.setVisibility(View.GONE);
                        changeSelectFromOther(pCallbackValue);
                        handler.sendEmptyMessage(1);
                        load_view.setVisibility(View.GONE);
                    }
                }, new Callback<Exception>() {

                    @Override
                    public void onCallback(Exception pCallbackValue) {
                        load_view.setVisibility(View.GONE);
                        ExceptionWorkAndToast.ExceptionToast(activity, pCallbackValue);
                    }
                });
            }
        }
        // The result is handed to the superclass after the local handling.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 描述：修改列表的数据
     *
     * @method notifyListData
     */
    private void notifyListData() {
        // Only one adapter is refreshed: the search watcher's adapter when present, otherwise the
        // full list adapter.
        if (textWatch != null && textWatch.getAdapter() != null) {
            textWatch.getAdapter().notifyDataSetChanged();
        } else if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 描述：添加选择
     *
     * @param people
     * @method addSelect
     */
    private void addSelect(Map<String, String> people) {
        // Three modes, chosen by isAllSelect and isClickAll. A select-all pass only adds missing
        // chips, a deselect-all pass only removes existing ones, and otherwise a tap toggles. A
        // newly built chip is animated and appended at the end; removals never reach that step.
        String userId = people.get("ID");
        // Rows without an ID are skipped, so no chip is keyed by a null or empty ID.
        if (ActivityUtil.isNull(userId)) {
            return;
        }
        View view = null;
        if (isAllSelect && isClickAll) {// 已经全选，且在全选模式下，添加到选择框的时候只判断是否已经添加，只要没添加则添加到选择框
            if (!addViews.containsKey(userId)) {
                view = View.inflate(activity, R.layout.round_image, null);
                // tag_first carries the user ID and tag_second the row map; onClick's round_layout
                // case reads both to undo the pick and clear the row's mark.
                view.setTag(R.id.tag_first, userId);
                view.setTag(R.id.tag_second, people);
                String headUrl = people.get("HeaderURL");
                ImageView image = (ImageView) view.findViewById(R.id.image);
                // Without an avatar URL the image is hidden and a text badge is shown instead.
                if (ActivityUtil.isNull(headUrl)) {
                    image.setVisibility(View.GONE);
                    TextView round_text = (TextView) view.findViewById(R.id.round_text);
                    round_text.setVisibility(View.VISIBLE);
                    String name = people.get("Name");
                    if (name == null) {
                        name = "";
                    }
                    // Only the last two characters are shown: a three-character name "ABC" becomes
                    // "BC", while names of two characters or fewer are shown whole.
                    if (name.length() > 2) {
                        name = name.substring(name.length() - 2, name.length());
                    }
                    round_text.setText(name);
                } else {
                    // The download address comes from the server address with every "client"
                    // replaced by "downloadpic", then the avatar path and thumbnail=1 as query
                    // parameters.
                    String imageUrl = Constants.serverAdd.replace("client", "downloadpic") + "?url=" + people.get("HeaderURL") + "&thumbnail=1";
                    ImageLoader.getInstance(activity).DisplayImage(imageUrl, image, false, R.drawable.widget_dface_loading);
                }
                // Chip taps go to onClick, which removes the chip and clears the person's
                // selection.
                view.setOnClickListener(this);
                addViews.put(userId, view);
            }
        } else if (!isAllSelect && isClickAll) {// 取消了全选，则需要把已经在选择框内的数据删除；而且在全选模式下，选择框内是不会存在非选中人员的
            // Deselect-all pass: only chips that exist are removed, and view stays null so nothing
            // is appended.
            if (addViews.containsKey(userId)) {
                View view2 = addViews.get(userId);
                select_add.removeView(view2);
                addViews.remove(userId);
            }
        } else {// 单个添加或删除
            // Toggle mode: an existing chip means the person is being unpicked, so the chip is
            // removed and the method returns before the append step.
            if (addViews.containsKey(userId)) {
                view = addViews.get(userId);
                select_add.removeView(view);
                addViews.remove(userId);
                return;
            } else {
                // Builds the chip the same way as the select-all branch above.
                view = View.inflate(activity, R.layout.round_image, null);

                view.setTag(R.id.tag_first, userId);
                view.setTag(R.id.tag_second, people);

                String headUrl = people.get("HeaderURL");
                ImageView image = (ImageView) view.findViewById(R.id.image);
                if (ActivityUtil.isNull(headUrl)) {
                    image.setVisibility(View.GONE);
                    TextView round_text = (TextView) view.findViewById(R.id.round_text);
                    round_text.setVisibility(View.VISIBLE);
                    String name = people.get("Name");
                    if (name == null) {
                        name = "";
                    }
                    if (name.length() > 2) {
                        name = name.substring(name.length() - 2, name.length());
                    }
                    round_text.setText(name);
                } else {
                    String imageUrl = Constants.serverAdd.replace("client", "downloadpic") + "?url=" + people.get("HeaderURL") + "&thumbnail=1";
                    ImageLoader.getInstance(activity).DisplayImage(imageUrl, image, false, R.drawable.widget_dface_loading);
                }
                view.setOnClickListener(this);
                addViews.put(userId, view);
            }
        }

        if (view != null) {
            // The chip fades in from half to full opacity over 1000 ms.
            AlphaAnimation animation = new AlphaAnimation(0.5f, 1.0f);// 设置由淡变浊
            animation.setDuration(1000);
            view.startAnimation(animation);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(select_iamge_margin, select_iamge_margin, select_iamge_margin, select_iamge_margin);
            // New chips always go to the end of the strip, which is why callers then post a
            // message to scroll it right.
            select_add.addView(view, params);
        }
    }

    // 把选择框滚动到最右端
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // buttom_scoll is only looked up in select mode, so it can be null here.
            if (buttom_scoll != null) {
                buttom_scoll.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
            }
        }
    };

    /**
     * 描述：更新已经选中的人员数量
     *
     * @method updateSelectNum
     */
    private void updateSelectNum() {
        String numStr;
        // The shown count is capped at 99: 120 chips show "(99)", no chips show "(0)", and 37
        // chips show "(37)".
        if (select_add.getChildCount() <= 0) {
            numStr = "0";
        } else if (select_add.getChildCount() > 99) {
            numStr = "99";
        } else {
            numStr = select_add.getChildCount() + "";
        }
        select_sure.setText(getString(R.string.sure) + "(" + numStr + ")");
    }

    private void intiView(View view) {

        // Outside select mode the strip fields stay null, and methods that use them must not run.
        if (isSelectMode) {
            view.findViewById(R.id.select_layout).setVisibility(View.VISIBLE);

            buttom_scoll = (HorizontalScrollView) view.findViewById(R.id.buttom_scoll);
            select_sure = (TextView) view.findViewById(R.id.select_sure);
            select_sure.setOnClickListener(this);

            select_add = (LinearLayout) view.findViewById(R.id.select_add);
            select_iamge_margin = getResources().getDimensionPixelSize(R.dimen.select_iamge_margin);

            ll_select = (RelativeLayout) view.findViewById(R.id.ll_select);
            iv_select = (ImageView) view.findViewById(R.id.iv_select);
            ll_select.setOnClickListener(this);
        }

        view.findViewById(R.id.rl_receiver).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the picker with shouldGetSelectedData; its result comes back to
                // onActivityResult under ADD_SMG.
                Intent intent = new Intent(getActivity(), ChatSelectPeopleActivity.class);
                intent.putExtra("shouldGetSelectedData", true);
                startActivityForResult(intent, ADD_SMG);
            }
        });

        view.findViewById(R.id.top_back).setOnClickListener(this);
        titleText = (TextView) view.findViewById(R.id.title);
        titleText.setText(title);
        load_view = view.findViewById(R.id.load_view);
        // The anim view's background must be an AnimationDrawable or this cast fails.
        loadingAnim = ((AnimationDrawable) view.findViewById(R.id.anim).getBackground());

        listView = (SwipeListView) view.findViewById(R.id.userListView);
        initSwipeListView(listView);

        // The footer is removed, so the list shows only member rows.
        listView.removeFooterView();
        // 长按不做处理
        listView.setLongPressedListener(new SwipeListViewTouchListener.LongPressedListener() {
            @Override
            public void longPressed() {

            }
        });

        letter_sidebar = (LetterSideBar) view.findViewById(R.id.allperson_letter_sidebar);
        // Sidebar touches arrive in onTouchingLetterChanged, which scrolls the list.
        letter_sidebar.setOnTouchingLetterChangedListener(this);

    }

    /**
     * 描述：加载数据
     *
     * @method loadData
     */
    @SuppressWarnings("unchecked")
    private void loadData() {
        // dataList is cleared before either path refills it, so a reload never shows rows twice.
        load_view.setVisibility(View.VISIBLE);
        // The animation is started here and stopped only in onDestroy; hiding load_view in the
        // callbacks does not stop it.
        loadingAnim.start();
        dataList.clear();

        if (conType == Conversation.ConversationType.PRIVATE) {
            EMobileTask.doAsync(activity, null, null, new Callable<ArrayList<Map<String, String>>>() {
                @Override
                public ArrayList<Map<String, String>> call() throws Exception {
                    // The private-chat targetId is expected to contain "|"; the ID is the text
                    // before the first one, so "1024|abc" gives "1024".
                    int i = targetId.indexOf("|");
                    String targetIds = targetId.substring(0, i);
                    ArrayList<Map<String, String>> selectedList = new ArrayList<Map<String, String>>();
                    // The person cache is a static list shared through AddressFragment. It is
                    // filled from the database only when it is null or empty.
                    if (AddressFragment.allUserList == null || AddressFragment.allUserList.isEmpty()) {
                        AddressFragment.allUserList = new ArrayList<Map<String, String>>(1);
                        AddressFragment.allUserList.addAll(SQLTransaction.getInstance().queryHRAllPeopelForWorkCenter());
                    }
                    // Every person is reset to unselected first. The order counter then restarts
                    // from the largest stored order index, so new picks are numbered after it.
                    SQLTransaction.getInstance().resetPeopleUnseletect();
                    ChatSelectPeopleActivity.selectOrderIndex = SQLTransaction.getInstance().getSelectMaxOrderIndex();

                /*
                 * 如果SelectGroupFragment收到外界传来了"selectedIDs"数据，则将其设置为选中。
				 */
                    ArrayList<String> selectedIDs = getArguments().getStringArrayList("selectedIDs");
                    if (selectedIDs != null) {
                        for (String userID : selectedIDs) {
                            // Pre-increment gives each passed ID the next index: with a stored
                            // maximum of 5, three IDs get orders 6, 7 and 8.
                            SQLTransaction.getInstance().updateHrmResource(userID, "1", ++ChatSelectPeopleActivity.selectOrderIndex + "");
                        }
                    }
                    // Single quotes in the ID are doubled so they cannot end the SQL literal; for
                    // example O'Neil becomes O''Neil.
                    String sql = "select ID,Name,PYName,HeaderURL, SubCompanyName,DepartmentName, title, mobile, tel, email, "
                            + " managerName,statusName,locationName,managerID,DepartmentID,PYName "
                            + " from HrmResource " + " where ID = '" + targetIds.replace("'", "''") + "' ";

                    ArrayList<Map<String, String>> list = EM_DBHelper.getEMDBHelper().queryBySql(sql);
                    if (list != null && !list.isEmpty()) {
                        // Only the first matching row is used.
                        Map<String, String> map = list.get(0);
                        // A row is marked and sent to the chip strip only if its ID was passed in
                        // selectedIDs.
                        if (selectedIDs != null && selectedIDs.contains(targetIds)) {
                            map.put("selected", "1");
                            selectedList.add(map);
                        }

                        // dataList is filled on the background thread; the adapter that reads it
                        // is only built afterwards, in the callback.
                        dataList.add(map);
                    }
                    return selectedList;
                }
            }, new Callback<ArrayList<Map<String, String>>>() {

                @Override
                public void onCallback(ArrayList<Map<String, String>> pCallbackValue) {
                    // Callback order: chips are rebuilt from the returned picks, the strip is
                    // scrolled, the spinner is hidden, and then the adapter and swipe listener are
                    // built over dataList.
                    changeSelectFromOther(pCallbackValue);
                    handler.sendEmptyMessage(1);
                    load_view.setVisibility(View.GONE);
                    adapter = new WorkCenterHRListAdapter(activity, SelectGroupFragment.this, dataList, dataList, isSelectMode, false);
                    listView.setAdapter(adapter);
                    WorkCenetrAddressListViewListener swipeListener = new WorkCenetrAddressListViewListener(activity, dataList, isSelectMode);
                    swipeListener.setBaseFragment(SelectGroupFragment.this);
                    listView.setSwipeListViewListener(swipeListener);
                }
            }, new Callback<Exception>() {

                @Override
                public void onCallback(Exception pCallbackValue) {
                    // Failures are reported as a toast.
                    ExceptionWorkAndToast.ExceptionToast(activity, pCallbackValue);
                }
            });
        } else {
            // Discussion path: the member list comes from RongIM, and the database work starts
            // only in onSuccess.
            RongIM.getInstance().getRongIMClient().getDiscussion(targetId, new RongIMClient.ResultCallback<Discussion>() {
                @Override
                public void onSuccess(final Discussion dicussion) {
                    EMobileTask.doAsync(activity, null, null, new Callable<ArrayList<Map<String, String>>>() {

                        @Override
                        public ArrayList<Map<String, String>> call() throws Exception {
                            ArrayList<Map<String, String>> selectedList = new ArrayList<Map<String, String>>();
                            if (AddressFragment.allUserList == null || AddressFragment.allUserList.isEmpty()) {
                                AddressFragment.allUserList = new ArrayList<Map<String, String>>(1);
                                AddressFragment.allUserList.addAll(SQLTransaction.getInstance().queryHRAllPeopelForWorkCenter());
                            }
                            SQLTransaction.getInstance().resetPeopleUnseletect();
                            ChatSelectPeopleActivity.selectOrderIndex = SQLTransaction.getInstance().getSelectMaxOrderIndex();

                        /*
                         * 如果SelectGroupFragment收到外界传来了"selectedIDs"数据，则将其设置为选中。
				         */
                            ArrayList<String> selectedIDs = getArguments().getStringArrayList("selectedIDs");
                            if (selectedIDs != null) {
                                for (String userID : selectedIDs) {
                                    SQLTransaction.getInstance().updateHrmResource(userID, "1", ++ChatSelectPeopleActivity.selectOrderIndex + "");
                                }
                            }

                            if (dicussion != null) {
                                List<String> allList = dicussion.getMemberIdList();
                                // Each member ID is cut at its first "|", the same way as targetId
                                // on the private path.
                                for (String id : allList) {
                                    int i = id.indexOf("|");
                                    String teaDetailId = id.substring(0, i);
                                    String sql = "select ID,Name,PYName,HeaderURL, SubCompanyName,DepartmentName, title, mobile, tel, email, "
                                            + " managerName,statusName,locationName,managerID,DepartmentID,PYName "
                                            + " from HrmResource " + " where ID = '" + teaDetailId.replace("'", "''") + "' ";

                                    ArrayList<Map<String, String>> list = EM_DBHelper.getEMDBHelper().queryBySql(sql);
                                    if (list != null && !list.isEmpty()) {
                                        Map<String, String> map = list.get(0);
                                        if (selectedIDs != null && selectedIDs.contains(teaDetailId)) {
                                            map.put("selected", "1");
                                            selectedList.add(map);

                                        }

                                        dataList.add(map);
                                    }
                                }
                                // Rows are sorted by PYName using String.compareTo, which is
                                // case-sensitive. Rows with a null PYName go first; for example
                                // null, "li", "wang".
                                Collections.sort(dataList, new Comparator<Map<String, String>>() {

                                    private String getPYname(Map<String, String> t) {
                                        return t.get("PYName");
                                    }

                                    @Override
                                    public int compare(Map<String, String> lhs, Map<String, String> rhs) {
                                        String d1 = getPYname(lhs);
                                        String d2 = getPYname(rhs);
                                        // -1-小于，0-等于，1-大于
                                        int show = 0;
                                        if (d2 == null && d1 == null) {
                                            show = 0;
                                        } else if (d2 == null) {
                                            show = 1;
                                        } else if (d1 == null) {
                                            show = -1;
                                        } else {
                                            show = d1.compareTo(d2);
                                        }
                                        return show;
                                    }
                                });
                            }
                            return selectedList;
                        }
                    }, new Callback<ArrayList<Map<String, String>>>() {

                        @Override
                        public void onCallback(ArrayList<Map<String, String>> pCallbackValue) {
                            changeSelectFromOther(pCallbackValue);
                            handler.sendEmptyMessage(1);
                            load_view.setVisibility(View.GONE);
                            adapter = new WorkCenterHRListAdapter(activity, SelectGroupFragment.this, dataList, dataList, isSelectMode, false);
                            listView.setAdapter(adapter);
                            WorkCenetrAddressListViewListener swipeListener = new WorkCenetrAddressListViewListener(activity, dataList, isSelectMode);
                            swipeListener.setBaseFragment(SelectGroupFragment.this);
                            listView.setSwipeListViewListener(swipeListener);
                        }
                    }, new Callback<Exception>() {

                        @Override
                        public void onCallback(Exception pCallbackValue) {
                            ExceptionWorkAndToast.ExceptionToast(activity, pCallbackValue);
                        }
                    });
                }

                @Override
                public void onError(RongIMClient.ErrorCode e) {
                    // The fragment may be detached by the time RongIM answers, so the toast is
                    // shown only while an activity is attached.
                    if (getActivity() != null) {
                        ActivityUtil.DisplayToast(getActivity(), getString(R.string.request_failed));
                    }
                }
            });
        }

    }

    /**
     * 描述：从其他页面改变选中的人的状态之后，所做的改变
     *
     * @param pCallbackValue
     * @method changeSelectFromOther
     */
    private void changeSelectFromOther(ArrayList<Map<String, String>> pCallbackValue) {
        // Outside select mode, results from other screens leave the strip untouched.
        if (isSelectMode) {
            // A null list leaves the current chips untouched. Any other list replaces
            // them all. Because addViews is cleared first, each addSelect call adds a chip, but a
            // repeated ID toggles its chip back off.
            if (pCallbackValue != null) {
                addViews.clear();
                select_add.removeAllViews();
                for (Map<String, String> map : pCallbackValue) {
                    String userId = map.get("ID");
                    if (ActivityUtil.isNull(userId)) {
                        continue;
                    }
                    addSelect(map);
                    handler.sendEmptyMessage(1);
                }
                // The count label is updated once, after all chips are rebuilt.
                updateSelectNum();
            }
        }
    }

    @Override
    public void doOtherClick(Object obj) {
        // Called with a tapped row map. The flag makes back navigation report updateSelectedDate
        // so the caller reloads.
        isOperationData = true;
        // 点击了人员
        Map<String, String> people = (Map<String, String>) obj;
        if (isSelectMode) {
            if (people != null) {
                String userId = people.get("ID");
                if (ActivityUtil.isNull(userId)) {
                    return;
                }
                // 在添加之前判断这个人是否已经选中了
                if ("1".equals(people.get("selected"))) {
                    // 为true，则撤销选中操作，即把这个人从选中的数据中移除
                    View view = addViews.get(userId);
                    // Unpicking keeps all three stores in step: the chip is removed, the database
                    // row is set to "0", the row mark is cleared, and the list is redrawn.
                    select_add.removeView(view);
                    addViews.remove(userId);
                    updateSelectNum();
                    SQLTransaction.getInstance().updateHrmResource(userId, "0");
                    people.put("selected", "");
                    notifyListData();
                    return;
                }
                // The row was not marked, so in toggle mode this normally adds a chip.
                addSelect(people);
                handler.sendEmptyMessage(1);
            }
        }
        updateSelectNum();
        // The database row gets "1" and the next order index; for example, with the counter at 8
        // the row stores 9.
        SQLTransaction.getInstance().updateHrmResource(people.get("ID"), "1", (++ChatSelectPeopleActivity.selectOrderIndex) + "");
        people.put("selected", "1");
        notifyListData();

    }

    public void setWorkCenterTitleRightDrawable(int drawId) {
        Drawable img_off2 = null;
        // -1 clears the right-hand drawable. Otherwise bounds are set to the drawable's minimum
        // size, because setCompoundDrawables draws nothing without bounds.
        if (drawId != -1) {
            img_off2 = getResources().getDrawable(drawId);
            img_off2.setBounds(0, 0, img_off2.getMinimumWidth(), img_off2.getMinimumHeight());
        }
        titleText.setCompoundDrawables(null, null, img_off2, null);
    }

    @Override
    public void onDestroy() {
        // Stops the animation started in loadData and empties dataList, which the adapter and
        // swipe listener were built over.
        if (loadingAnim != null) {
            loadingAnim.stop();
        }
        if (dataList != null) {
            dataList.clear();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and finishes the host activity. After any change it returns
        // RESULT_CANCELED with updateSelectedDate, the same flag this fragment's onActivityResult
        // checks. Other keys go to the superclass.
        boolean result = true;
        if (KeyEvent.KEYCODE_BACK == keyCode && activity != null) {
            if (isOperationData) {
                Intent intent = new Intent();
                intent.putExtra("updateSelectedDate", true);
                activity.setResult(Activity.RESULT_CANCELED, intent);
            }
            activity.finish();
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Behaves the same as the back key in onKeyDown.
            case R.id.top_back:
                if (activity != null) {
                    if (isOperationData) {
                        Intent intent = new Intent();
                        intent.putExtra("updateSelectedDate", true);
                        activity.setResult(Activity.RESULT_CANCELED, intent);
                    }
                    activity.finish();
                }
                break;
            case R.id.select_sure: // "确定"
                // commit writes operationStatus synchronously before the activity finishes with
                // RESULT_OK.
                EMobileApplication.mPref.edit().putString("operationStatus", "0").commit();
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
                // The slide transition is applied after finish so it animates the closing screen.
                activity.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                break;
            case R.id.round_layout: // 点击选择框内的人员，撤销选择
                // Chip tap: the chip is removed, the person's database row is set to "0", and the
                // row map carried in tag_second loses its mark.
                if (v.getTag(R.id.tag_first) != null) {
                    String userId = v.getTag(R.id.tag_first).toString();
                    select_add.removeView(v);
                    addViews.remove(userId);
                    updateSelectNum();
                    SQLTransaction.getInstance().updateHrmResource(userId, "0");
                    if (v.getTag(R.id.tag_second) != null) {
                        ((Map<String, String>) v.getTag(R.id.tag_second)).put("selected", "");
                        notifyListData();
                    }
                }
                isOperationData = true;
                break;
            case R.id.ll_select: // 全选或全不选
                // isClickAll is set before SelectMembers so that its addSelect calls run add-only
                // or remove-only; the callback resets it.
                isClickAll = true;
                if (isAllSelect) {
                    iv_select.setImageResource(R.drawable.work_center_push_unselect);
                    isAllSelect = false;
                } else {
                    iv_select.setImageResource(R.drawable.work_center_push_select);
                    isAllSelect = true;
                }
                SelectMembers();
                break;
            default:
                break;
        }
    }

    private void SelectMembers() {
        // The background pass writes the same value ("1" for select all, "0" for clear) to every
        // row's database entry and row map. The callback then passes each row to addSelect. For
        // example, with three rows and select all, all three get "1", and chips are added only for
        // people without one.
        EMobileTask.doAsync(activity, null, null, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                String selectType;
                if (isAllSelect) {
                    selectType = "1";
                } else {
                    selectType = "0";
                }
                for (Map<String, String> map : dataList) {
                    String id = map.get("ID");
                    Map<String, String> paraMap = new HashMap<String, String>();
                    paraMap.put("selected", selectType);
                    String where = " where ID = '" + id + "'";
                    EM_DBHelper.getEMDBHelper().update("HrmResource", paraMap, where);
                    map.remove("selected");
                    map.put("selected", selectType);
                }
                return true;
            }
        }, new Callback<Boolean>() {

            @Override
            public void onCallback(Boolean pCallbackValue) {
                if (adapter != null) {
                    // The adapter gets the same list again before redrawing, so it shows the
                    // rewritten marks.
                    adapter.setDataList(dataList);
                    adapter.notifyDataSetChanged();
                }
                for (Map<String, String> map : dataList) {
                    addSelect(map);
                }
                updateSelectNum();
                // Returns addSelect to toggle mode for later single taps.
                isClickAll = false;
            }
        });
    }

    /**
     * 描述：滑动框的相关设置
     *
     * @param listView
     * @method initSwipeListView
     */
    private void initSwipeListView(SwipeListView listView) {

        // Swipe behaviour comes from the shared SettingsManager; both offsets are stored in dp and
        // converted to pixels here.
        SettingsManager settings = SettingsManager.getInstance();
        listView.setSwipeMode(settings.getSwipeMode());
        listView.setSwipeActionLeft(settings.getSwipeActionLeft());
        listView.setSwipeActionRight(settings.getSwipeActionRight());
        listView.setOffsetLeft(ActivityUtil.convertDpToPixel(activity, settings.getSwipeOffsetLeft()));
        listView.setOffsetRight(ActivityUtil.convertDpToPixel(activity, settings.getSwipeOffsetRight()));
        listView.setAnimationTime(settings.getSwipeAnimationTime());
        listView.setSwipeOpenOnLongPress(settings.isSwipeOpenOnLongPress());
    }

    @Override
    public View leftMenuId() {
        // This screen has no left menu view.
        return null;
    }

    /**
     * 描述：字母选中
     *
     * @param letter
     */
    @Override
    public void onTouchingLetterChanged(String letter) {
        // The target row is the number of rows with an empty PYName plus the rows whose first
        // character's value is below the letter's value plus 32, the ASCII gap between upper- and
        // lower-case letters. On a list sorted by PYName, this is the first row at or after the
        // letter. "a" jumps straight to row 0 once a non-empty PYName is reached.
        if (ActivityUtil.isNull(letter)) {
            return;
        }
        int allChar = 0;
        int p = 0;
        if (dataList == null || dataList.isEmpty()) {
            return;
        }
        int size = dataList.size();
        String temString = null;
        for (int i = 0; i < size; i++) {
            temString = dataList.get(i).get("PYName");
            if (temString == null || temString.length() == 0) {
                allChar++;
                continue;
            }
            if ("a".equals(letter)) {
                allChar = 0;
                break;
            }
            if (ActivityUtil.character2ASCII(temString.substring(0, 1)) < ActivityUtil.character2ASCII(letter) + 32) {
                allChar++;
            }
        }
        if (allChar >= 0) {
            p = allChar;
        }
        // The computed row is scrolled to the top of the list.
        listView.setSelectionFromTop(p, 0);
    }

    @Override
    public void firstNotLoadedDestroy() {

    }

    @Override
    public void updateMenu() {

    }
}
