/*
 * Builds and runs the settings screen of one group chat: its subject, a paged grid of members, a
 * mute toggle, the shared-file count, clearing history, and leaving or dissolving the group.
 * onActivityCreated reads the ChatGroupBean argument, takes the default subject and admin login id
 * from the group name split at "|||", and picks a PageMode. It then starts a background task that
 * loads the members from the local database. When that finishes, initViewPager, Init_Point and
 * Init_Data build the pages, the dots and the adapter, in that order. The receiver registered in
 * onStart reruns that same chain when membership changes, and also keeps the subject and file
 * count current. Member and room actions go out as Smack XMPP packets, and the local database is
 * updated alongside them.
 */
package com.valberen.view.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.R;
import com.calvivik.pad.WorkCenterPadActivity;
import com.calvivik.view.adapter.ChatGridAdapter;
import com.calvivik.view.adapter.ViewPagerAdapter;
import com.calvivik.view.bean.ChatGroupBean;
import com.calvivik.view.sqlite.SQLTransaction;
import com.calvivik.view.util.Constants;
import com.calvivik.view.widget.CustomViewPage;
import com.calvivik.view.widget.MyGridView;
import com.calvivik.view.widget.RoundImageView;
import com.calvivik.view.xmpp.LeaveGroupIQ;
import com.calvivik.view.xmpp.QuerySharedFileIQ;
import com.calvivik.view.xmpp.RemoveGroupMemberIQ;
import com.calvivik.view.xmpp.SendGroupMembersIQ;
import com.calvivik.view.xmpp.XmppConnection;
import com.calvivik.view.xmpp.XmppGroups;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * This fragment is passed as the FuncItem to every ChatGridAdapter it creates. The callbacks at
 * the end of the class share deleteMode, pageMode and the member list with those adapters.
 */
public class ChatGroupSettingFragment extends ChatBaseFragment implements ChatGridAdapter.FuncItem {

    public final static int LEAVE_ROOM = 0x65;

    private LinearLayout layout_point = null;
    private View mainView;
    /**
     * Mirrors the boolean preference "notice" plus the group id. It defaults to true when no value
     * has been stored yet.
     */
    private boolean isNotify;

    private RadioButton roomName;
    private TextView comfirmBtn;
    private EditText subjectEditText;

    private ViewSwitcher switcher;
    /**
     * True while the ViewSwitcher shows its second child, the subject editor. room_name, a
     * successful confirm and back each flip it together with the switcher, so the two must be
     * changed as a pair.
     */
    private boolean isShowNext;
    private CustomViewPage viewPager;// 对应的viewPager

    /**
     * Read from the "room" argument. Its group name must contain "|||": the text before the first
     * occurrence is the default subject and the text after it is the admin login id.
     */
    private ChatGroupBean chatGroupBean;

    private AsyncTask<Void, Void, Void> loadMembersTask;

    /**
     * Member rows keyed by column name; "loginid" and "group_id" are the keys used here. The load
     * task assigns it on a worker thread and the receiver on the main thread. Removals edit it in
     * place.
     */
    private List<Map<String, String>> dataList;

    /**
     * Flipped by changeMode and read back by isDelete. It is shared by every page's adapter, so
     * delete mode applies to all pages at once.
     */
    private boolean deleteMode;

    private List<ChatGridAdapter> gridAdapters;
    private ArrayList<ImageView> pointViews;// 存放点的集合
    private ArrayList<View> pageViews;// Viewpager数据源
    /**
     * One list per real page. Each is a copy of that page's slice of dataList plus the trailing
     * "add"/"del" function cells.
     */
    private List<List<Map<String, String>>> pageDataList;
    private ViewPagerAdapter viewPagerAdapter;

    private RadioButton noticeSet;// 消息免打扰设置
    private RadioButton shareFiles;

    // 每页显示的成员数
    private int pageSize = 1;
    /**
     * Init_Data restores this page after a rebuild, but only if it still exists. Otherwise the
     * pager falls back to the first real page.
     */
    private int current = 0;// 当前页索引（viewPager中的位置减1）
    private String myLoginID;
    /**
     * Example: a group name "Team|||u01" gives the default subject "Team" and the admin id "u01".
     */
    private String adminLoginID;
    /**
     * Decides how many of the 18 cells on each page are reserved for function buttons. Add
     * reserves 1, AddAndRomve reserves 2 and None reserves 0.
     */
    private PageMode pageMode = PageMode.None;


    /**
     * Handles the three actions registered in onStart. The subject and shared-file broadcasts are
     * applied only when their "roomID" extra equals this group's id. The member broadcast always
     * reloads this group's members from the database.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.calvivik.pad.subjectChange")) {
                if (intent.getStringExtra("roomID").equals(chatGroupBean.getGroupId())) {
                    roomName.setText(intent.getStringExtra("subject"));
                    subjectEditText.setText(intent.getStringExtra("subject"));
                }
            } else if (intent.getAction().equals("com.calvivik.pad.shareFileInfo")) {

                // The count comes from the "size" extra and shows 0 when the extra is absent.
                if (intent.getStringExtra("roomID").equals(chatGroupBean.getGroupId()))
                    shareFiles.setText("共享文件" + "(" + intent.getIntExtra("size", 0) + ")");
            } else if (intent.getAction().equals("com.calvivik.pad.RoomMembersActivity")) {
                // Clearing the old list does not affect pages already built, because getData
                // copied each slice into its own list.
                if (dataList != null)
                    dataList.clear();
                // This database query runs on the main thread, unlike the initial load.
                dataList = SQLTransaction.getInstance().queryGroupMemebersByGroupID(chatGroupBean.getGroupId());
                // When the query returns no rows, the pages and dots built earlier stay on screen
                // unchanged.
                if (dataList != null && dataList.size() > 0) {
                    initViewPager();
                    Init_Point();
                    Init_Data();
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated without a parent, so the root's layout parameters do not come from the
        // container.
        mainView = inflater.inflate(R.layout.chat_group_layout, null);
        return mainView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs before anything else on this screen. Later reads of selectedList in
        // onActivityResult therefore start from the state this call leaves.
        SQLTransaction.getInstance().resetPeopleUnseletect();
        chatGroupBean = (ChatGroupBean) getArguments().getSerializable("room");
        TextView title = (TextView) findViewById(R.id.title);
        TextView leaveRoom = (TextView) findViewById(R.id.leave_room);

        myLoginID = Constants.lowerUser();
        // indexOf finds the first "|||", and adding 3 skips the separator itself.
        adminLoginID = chatGroupBean.getGroupName().substring(chatGroupBean.getGroupName().indexOf("|||") + 3);
        leaveRoom.setOnClickListener(onClickListener);
        roomName = (RadioButton) findViewById(R.id.room_name);
        String subject = chatGroupBean.getSubject();
        // A missing or blank subject falls back to the name part before "|||". It is written back
        // into the bean so that later comparisons in the confirm handler see it.
        if (subject == null || subject.trim().length() == 0) {
            subject = chatGroupBean.getGroupName().substring(0, chatGroupBean.getGroupName().indexOf("|||"));
            chatGroupBean.setSubject(subject);
        }
        roomName.setText(subject);
        roomName.setOnClickListener(onClickListener);
        shareFiles = (RadioButton) findViewById(R.id.share_files);
        shareFiles.setOnClickListener(onClickListener);
        subjectEditText = (EditText) findViewById(R.id.change_subject);
        subjectEditText.setText(subject);
        comfirmBtn = (TextView) findViewById(R.id.comfirm);
        comfirmBtn.setOnClickListener(onClickListener);

        findViewById(R.id.clear_history).setOnClickListener(onClickListener);
        noticeSet = (RadioButton) findViewById(R.id.set_notify);
        isNotify = EMobileApplication.mPref.getBoolean("notice" + chatGroupBean.getGroupId(), true);
        noticeSet.setChecked(isNotify);
        noticeSet.setOnClickListener(onClickListener);
        findViewById(R.id.back).setOnClickListener(onClickListener);
        switcher = (ViewSwitcher) findViewById(R.id.view_switcher);

        // A "room" lets anyone add members. A "group" lets only its admin add and remove members,
        // and offers the admin dissolution instead of leaving. Any other type keeps PageMode.None
        // and the layout's default texts.
        if (chatGroupBean.getType().equals("room")) {
            title.setText("讨论组信息");
            leaveRoom.setText("退出讨论组");
            pageMode = PageMode.Add;
        } else if (chatGroupBean.getType().equals("group")) {
            title.setText("讨论群信息");
            if (myLoginID.equals(adminLoginID)) {
                pageMode = PageMode.AddAndRomve;
                leaveRoom.setText("解散讨论群");
            } else {
                leaveRoom.setText("退出讨论群");
                pageMode = PageMode.None;
                // Removing the compound drawables hides the edit cue. The room_name click handler
                // also refuses to open the editor for a group non-admin.
                roomName.setCompoundDrawables(null, null, null, null);
            }
        }

        viewPager = (CustomViewPage) findViewById(R.id.vp_contains);
        layout_point = (LinearLayout) findViewById(R.id.iv_image);

        // Built and started only here, so returning through onStop and onStart does not load
        // members again.
        loadMembersTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                QuerySharedFileIQ querySFIQ = new QuerySharedFileIQ(chatGroupBean.getGroupId());
                final XMPPConnection connection = XmppConnection.getConnection();
                // The shared-file query is sent only while connected, and its reply is not read
                // here. The member load below runs either way.
                if (connection.isConnected()) {
                    try {
                        connection.sendPacket(querySFIQ);
                    } catch (SmackException.NotConnectedException e) {
                        e.printStackTrace();
                    }
                }
                dataList = SQLTransaction.getInstance().queryGroupMemebersByGroupID(chatGroupBean.getGroupId());
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // The order matters. Init_Point sizes the dots from the pageViews that
                // initViewPager fills, and Init_Data uses both pageViews and pointViews.
                if (dataList != null && dataList.size() > 0) {
                    initViewPager();
                    Init_Point();
                    Init_Data();
                }
            }
        };
        loadMembersTask.execute();
    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.calvivik.pad.shareFileInfo");
        filter.addAction("com.calvivik.pad.subjectChange");
        filter.addAction("com.calvivik.pad.RoomMembersActivity");
        // Registered on the application context in onStart and unregistered on the same context
        // in onStop. Unregistering through a different context, or twice, throws
        // IllegalArgumentException.
        getActivity().getApplicationContext().registerReceiver(receiver, filter);
    }

    /**
     * Produces pageViews as a blank view, then one grid per page, then another blank view.
     * Example: 40 members in Add mode gives 17 per page, so 3 grids and 5 views. The lists are
     * reused and cleared, so gridAdapters only ever holds the adapters currently shown.
     */
    private void initViewPager() {
        if (pageViews == null)
            pageViews = new ArrayList<View>();
        else
            pageViews.clear();

        if (gridAdapters == null)
            gridAdapters = new ArrayList<>();
        else
            gridAdapters.clear();

        initViewPageData();
        /**
         * 添加空的view  左移动
         */
        View nullView1 = new View(getActivity());
        // 设置透明背景
        nullView1.setBackgroundColor(0x00000000);
        // The leading blank lets the user swipe past the first real page. onPageSelected in
        // Init_Data then moves the pager back onto a real page.
        pageViews.add(nullView1);

        // 设置成员
        // 往viewPager动态加载数据
        for (int i = 0; i < pageDataList.size(); i++) {
            MyGridView gridview = new MyGridView(getActivity());
            ChatGridAdapter gridAdapter = new ChatGridAdapter(pageDataList.get(i), this, "#2c2c2c");
            gridview.setAdapter(gridAdapter);
            gridAdapters.add(gridAdapter);
            // Six columns over at most 18 cells per page give at most three rows.
            gridview.setNumColumns(6);
            gridview.setBackgroundColor(Color.TRANSPARENT);
            gridview.setHorizontalSpacing(1);
            gridview.setVerticalSpacing(1);
            gridview.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            gridview.setCacheColorHint(0);
            gridview.setSelector(new ColorDrawable(Color.TRANSPARENT));
            gridview.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            gridview.setGravity(Gravity.CENTER);
            pageViews.add(gridview);
        }


        /**
         * 添加空的view  右移动
         */
        View nullView2 = new View(getActivity());
        // 设置透明背景
        nullView2.setBackgroundColor(0x00000000);
        // This trailing blank plays the same role at the right end.
        pageViews.add(nullView2);
    }

    /**
     * 初始化点集合
     */
    private void Init_Point() {

        // Clearing both the list and the layout keeps dots from piling up each time the receiver
        // or a removal rebuilds the pages.
        if (pointViews == null)
            pointViews = new ArrayList<ImageView>();
        else
            pointViews.clear();
        layout_point.removeAllViews();

        // Creates one dot per entry in pageViews, blanks included. The dot indexes therefore line
        // up with pager positions.
        for (int i = 0; i < pageViews.size(); i++) {

            RoundImageView img_point = new RoundImageView(getActivity());
            img_point.setBackgroundResource(R.drawable.d1);

            LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            mParams.leftMargin = 10;// 点间距
            mParams.rightMargin = 10;
            // LinearLayout.LayoutParams take pixels, so each dot is 8 by 8 pixels with 10 pixels
            // of margin on each side.
            mParams.width = 8;// 点宽
            mParams.height = 8;// 点高

            layout_point.addView(img_point, mParams);// 添加点
            // 点不可见
            if (i == 0 || i == pageViews.size() - 1) {
                // The dots for the two blank views are created but hidden, which keeps the index
                // alignment without showing them.
                img_point.setVisibility(View.GONE);
            }
            // 当前正在展示的圆点样式
            if (i == 1) {
                // Position 1 is the first real page, so it is highlighted first. Init_Data may
                // then select another page and redraw the dots.
                img_point.setBackgroundResource(R.drawable.d2);
            }

            pointViews.add(img_point);// 放入圆点集合中
        }
    }

    /**
     * 数据加载
     */
    private void Init_Data() {
        // A new adapter is set on every rebuild, so the pager always reflects the current
        // pageViews.
        viewPagerAdapter = new ViewPagerAdapter(pageViews);
        viewPager.setAdapter(viewPagerAdapter);
        // 恢复到上次显示的页面
        if (pageViews.size() - 2 > current) {
            viewPager.setCurrentItem(current + 1);
        } else {
            viewPager.setCurrentItem(1);
        }

        viewPager.setOnPageChangeListener(new CustomViewPage.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Stores the real-page index. While a blank is selected it is briefly -1 or equal
                // to the page count.
                current = position - 1;
                draw_Point(position);// 当前展示点
                // 如果当前位置是第一与最后一 则重新定向到有元素的位置上
                if (position == pointViews.size() - 1 || position == 0) {
                    if (position == 0) {
                        viewPager.setCurrentItem(position + 1);

                        ImageView pv = pointViews.get(1);
                        pv.setBackgroundResource(R.drawable.d2);

                    } else {
                        viewPager.setCurrentItem(position - 1);

                        ImageView pv = pointViews.get(position - 1);
                        pv.setBackgroundResource(R.drawable.d2);

                    }
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
    }

    // 当前点跟随滑动改变
    public void draw_Point(int index) {
        // Starts at 1 because dot 0 belongs to the hidden leading blank. The hidden trailing dot
        // is included and ends up highlighted only when its blank is selected.
        for (int i = 1; i < pointViews.size(); i++) {
            if (index == i) {
                pointViews.get(i).setBackgroundResource(R.drawable.d2);
            } else {
                pointViews.get(i).setBackgroundResource(R.drawable.d1);
            }
        }
    }

    /**
     * 初始化pageView
     */
    private void initViewPageData() {
        // Example: 33 members in AddAndRomve mode gives 16 per page. ceil(33 / 16.0) is 3 pages,
        // holding 16, 16 and 1 members plus "add" and "del" on each. Multiplying by 1.0 forces
        // floating-point division so ceil can round up.
        pageSize = 18;
        if (pageMode == PageMode.Add)
            pageSize -= 1;
        else if (pageMode == PageMode.AddAndRomve)
            pageSize -= 2;
        final int pageCount = (int) Math.ceil(dataList.size() / (pageSize * 1.0));
        // With an empty dataList pageCount is 0, so no pages are added.
        if (pageDataList == null)
            pageDataList = new ArrayList<List<Map<String, String>>>();
        else
            pageDataList.clear();

        for (int i = 0; i < pageCount; i++)
            pageDataList.add(getData(i, dataList));
    }

    /**
     * initViewPageData,得到每页的数据
     *
     * @param page 索引
     * @param find 全部成员
     * @return List<Map < String, String>>
     */
    private List<Map<String, String>> getData(int page, List<Map<String, String>> find) {
        // Example: page 2 with pageSize 16 and 33 members gives start 32. The end of 48 is clipped
        // to 33, so the page holds one member.
        final int startIndex = page * pageSize;
        int endIndex = startIndex + pageSize;
        if (endIndex > find.size())
            endIndex = find.size();
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        // Copies the slice into a new list, so later edits to dataList do not change pages already
        // built.
        list.addAll(find.subList(startIndex, endIndex));
        // The function cells go on every page, not only the last. pageSize already subtracted
        // them, so no page exceeds 18 cells.
        if (pageMode == PageMode.Add) {
            Map<String, String> object = new HashMap<String, String>();
            object.put("loginid", "add");
            list.add(object);
        } else if (pageMode == PageMode.AddAndRomve) {
            Map<String, String> object = new HashMap<String, String>();
            object.put("loginid", "add");
            list.add(object);

            object = new HashMap<String, String>();
            object.put("loginid", "del");
            list.add(object);
        }
        return list;
    }

    @Override
    public void onStop() {
        super.onStop();
        // cancel(true) also interrupts a running background step. Clearing the field drops the
        // task, because it is never restarted.
        if (loadMembersTask != null) {
            loadMembersTask.cancel(true);
            loadMembersTask = null;
        }
        getActivity().getApplicationContext().unregisterReceiver(receiver);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for request code 1000 is handled. That result sends a full
        // member list to the server.
        if (resultCode == Activity.RESULT_OK && requestCode == 1000) {
            final XMPPConnection connection = XmppConnection.getConnection();
            if (connection.isConnected()) {
                final QuerySharedFileIQ querySFIQ = new QuerySharedFileIQ(chatGroupBean.getGroupId());
                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            connection.sendPacket(querySFIQ);
                        } catch (SmackException.NotConnectedException e1) {

                            e1.printStackTrace();
                        }
                        // Merges the newly selected people with the existing members in a map
                        // keyed by login id, which removes duplicates. Nothing is sent when nobody
                        // was selected.
                        ArrayList<Map<String, String>> selectedPeople = SQLTransaction.getInstance().selectedList();
                        if (selectedPeople != null && selectedPeople.size() > 0) {
                            Map<String, String> loginIds = new HashMap<String, String>();
                            for (Map<String, String> m : selectedPeople) {
                                loginIds.put(m.get("loginid"), m.get("loginid"));
                            }
                            for (Map<String, String> m1 : dataList) {
                                loginIds.put(m1.get("loginid"), m1.get("loginid"));
                            }
                            // The IQ carries the whole merged membership as a SET, not only the
                            // newly added people.
                            SendGroupMembersIQ query = new SendGroupMembersIQ(chatGroupBean.getGroupId(), loginIds);
                            query.setType(IQ.Type.SET);
                            try {
                                connection.sendPacket(query);
                            } catch (SmackException.NotConnectedException e) {
                                e.printStackTrace();
                            }
                        }
                        return null;
                    }
                }.execute();
            }
        }
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.leave_room:
                    dialog();
                    break;
                case R.id.clear_history:
                    clearHistoryDialog();
                    break;
                case R.id.comfirm:
                    // The name is trimmed before checking, so a name of only spaces is rejected
                    // with a toast.
                    final String subject = subjectEditText.getText().toString().trim();
                    if (subject.length() == 0) {
                        Toast.makeText(getActivity(), "名称不能空", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Only acts while the editor is shown and the name really changed. Otherwise
                    // the confirm click does nothing and the editor stays open.
                    if (isShowNext && subject.length() > 0 && !subject.equals(chatGroupBean.getSubject())) {
                        new AsyncTask<Void, Void, Boolean>() {

                            @Override
                            protected Boolean doInBackground(Void... params) {
                                // A missing chat object makes the call below throw. The broad
                                // catch turns that into false, which shows the failure toast.
                                MultiUserChat cMultiUserChat = XmppGroups.getGroups().getMuChatByID(chatGroupBean.getGroupId());
                                try {
                                    cMultiUserChat.changeSubject(subject);
                                    return true;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                return false;
                            }

                            @Override
                            protected void onPostExecute(Boolean result) {
                                if (result) {
                                    // Only the bean and the editor are updated here. In this
                                    // class, roomName changes its text only through the
                                    // subjectChange broadcast.
                                    chatGroupBean.setSubject(subject);
                                    isShowNext = !isShowNext;
                                    switcher.showPrevious();
                                    comfirmBtn.setVisibility(View.GONE);
                                    hideOrShowSoftInput(false, subjectEditText);
                                } else
                                    Toast.makeText(getActivity(), "修改失败", Toast.LENGTH_SHORT).show();
                                super.onPostExecute(result);
                            }
                        }.execute();
                    }
                    break;
                case R.id.room_name:
                    // Editing is open to any member of a "room" but only to the admin of a
                    // "group".
                    if (myLoginID.equals(adminLoginID) || chatGroupBean.getType().equals("room")) {
                        switcher.showNext();
                        isShowNext = !isShowNext;
                        comfirmBtn.setVisibility(View.VISIBLE);
                    }
                    break;
                case R.id.set_notify:
                    isNotify = !isNotify;
                    noticeSet.setChecked(isNotify);
                    // commit writes synchronously, so the stored value matches isNotify before the
                    // handler returns.
                    EMobileApplication.mPref.edit().putBoolean("notice" + chatGroupBean.getGroupId(), isNotify).commit();
                    break;
                case R.id.share_files:
                    Bundle bundle = new Bundle();
                    bundle.putInt("chatType", 5);
                    bundle.putSerializable("room", chatGroupBean);
                    ((WorkCenterPadActivity) getActivity()).addFragment("12", "", "", "", "12,WeChatFileShareFragment", R.id.right,
                            false, bundle);
                    break;
                case R.id.back:
                    // The first back press leaves the editor if it is open. Only a back press with
                    // the editor closed removes the fragment.
                    hideOrShowSoftInput(false, subjectEditText);
                    if (isShowNext) {
                        isShowNext = !isShowNext;
                        switcher.showPrevious();
                        comfirmBtn.setVisibility(View.GONE);
                    } else {
                        if (activity instanceof WorkCenterPadActivity)
                            ((WorkCenterPadActivity) activity).removeRightFragMent(ChatGroupSettingFragment.this);
                    }
                    break;
            }
        }

    };

    // 清空聊天记录对话框
    private void clearHistoryDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("确认清空历史记录吗？");
        builder.setTitle("提示");
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        SQLTransaction.getInstance().deleteRecordByChatId(chatGroupBean.getGroupId());
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        Intent intent = new Intent("com.calvivik.pad.WeChatGroupActivity.clearHistory");
                        intent.putExtra("roomID", chatGroupBean.getGroupId());
                        getActivity().sendBroadcast(intent);
                        // Runs after the deletion has finished, so whatever notifyRecent refreshes
                        // sees the cleared records.
                        notifyRecent();
                        super.onPostExecute(result);
                    }
                }.execute();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();

    }

    // 退出群提示框
    private void dialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // A group's admin dissolves the group, while everyone else only leaves. The message
        // mirrors the branch taken in the background task.
        if (chatGroupBean.getType().equals("group") && myLoginID.equals(adminLoginID)) {
            builder.setMessage("确认解散吗？");
        } else {
            builder.setMessage("确认退出吗？");
        }
        builder.setTitle("提示");
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        final MultiUserChat multiUserChat = XmppGroups.getGroups().getMuChatByID(chatGroupBean.getGroupId());
                        // When offline or when no chat object exists, nothing is sent and the
                        // cache is left as it is. The screen still closes in onPostExecute.
                        if (XmppConnection.getConnection().isConnected() && multiUserChat != null) {
                            if (chatGroupBean.getType().equals("room")) {
                                LeaveGroupIQ leaveGroupIQ = new LeaveGroupIQ(chatGroupBean.getGroupId(), null);
                                leaveGroupIQ.setType(IQ.Type.SET);
                                try {
                                    XmppConnection.getConnection().sendPacket(leaveGroupIQ);
                                    // leave() runs only after sendPacket returns normally, so a
                                    // send failure skips it.
                                    multiUserChat.leave();
                                } catch (SmackException.NotConnectedException e) {
                                    e.printStackTrace();
                                }
                            } else if (chatGroupBean.getType().equals("group")) {
                                if (myLoginID.equals(adminLoginID)) {
                                    try {
                                        // Destroying the room is the admin's dissolve action, and
                                        // here no leave IQ is sent. Any failure is only logged,
                                        // and the chat is still removed from the cache afterwards.
                                        multiUserChat.destroy("", null);
                                    } catch (XMPPException e) {
                                        e.printStackTrace();
                                    } catch (SmackException.NoResponseException e) {
                                        e.printStackTrace();
                                    } catch (SmackException.NotConnectedException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    LeaveGroupIQ leaveGroupIQ = new LeaveGroupIQ(chatGroupBean.getGroupId(), null);
                                    leaveGroupIQ.setType(IQ.Type.SET);
                                    try {
                                        XmppConnection.getConnection().sendPacket(leaveGroupIQ);
                                        multiUserChat.leave();
                                    } catch (SmackException.NotConnectedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            // Removes the chat from the XmppGroups cache whenever the block was
                            // entered, even if the leave or destroy call threw.
                            XmppGroups.getGroups().removeMuChat(chatGroupBean.getGroupId());
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        super.onPostExecute(result);
                        ((WorkCenterPadActivity) activity).removeRightAll();
                    }

                };
                task.execute();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    // 忽略不实现的监听接口
    @Override
    public void onListItemSelected(String selectedValue, int number) {
    }

    @Override
    public void send(String contentString) {
    }

    @Override
    public void sendPosition(String positison, String latLon) {
    }

    @Override
    public void sendImage(String imagePath) {
    }

    @Override
    public void sendVoice(String imagePath) {
    }

    @Override
    public boolean isDelete() {
        return deleteMode;
    }

    @Override
    public void changeMode() {
        deleteMode = !deleteMode;
        for (ChatGridAdapter gridAdapter : gridAdapters)
            gridAdapter.notifyDataSetChanged();
    }

    @Override
    public int getFunBtnCount() {
        if (pageMode == PageMode.AddAndRomve)
            return 2;
        else if (pageMode == PageMode.Add)
            return 1;
        else
            return 0;
    }

    @Override
    public void viewPagerChange(Map<String, String> remveMap) {
        RemoveGroupMemberIQ removeGroupMemberIQ = new RemoveGroupMemberIQ(remveMap.get("group_id"), remveMap.get("loginid"));
        removeGroupMemberIQ.setType(IQ.Type.SET);
        final XMPPConnection connection = XmppConnection.getConnection();
        if (connection.isConnected()) {
            try {
                connection.sendPacket(removeGroupMemberIQ);
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
            }
        }
        SQLTransaction.getInstance().deleteGroupMemeber(remveMap.get("group_id"), remveMap.get("loginid"));
        // List.remove uses equals, which for maps compares their entries. The map passed in must
        // therefore hold exactly the same entries as a row of dataList.
        dataList.remove(remveMap);
        // If the last member is removed, no pages are built and only the two blank views remain.
        // Init_Data then selects position 1, which is the trailing blank.
        initViewPager();
        Init_Point();
        Init_Data();
    }

    @Override
    public boolean isAdmin(String loginid) {
        // Only a "group" has an admin. For a "room" this always returns false.
        if (chatGroupBean.getType().equals("group") && loginid.equals(adminLoginID))
            return true;
        else
            return false;
    }

    @Override
    public View getMainView() {
        return mainView;
    }

    enum PageMode {
        Add, AddAndRomve, None
    }

}
