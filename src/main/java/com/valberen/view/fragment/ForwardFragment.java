/*
 * Lets the user pick people to forward a message to and then opens a one-to-one or group chat that
 * carries the forward bundle. A background AsyncTask loads every person into a ListView; a text
 * filter, a letter side bar and a ViewSwitcher over a group list all work from that loaded list.
 * Selection state lives in the SQLTransaction singleton, and the adapter reports changes through
 * mHandler, which refreshes the count label and enables the confirm button. On confirm, one
 * selected person opens a person chat, while two or more first create a room off the main thread
 * and then open a group chat.
 */
package com.valberen.view.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.calvivik.pad.R;
import com.calvivik.pad.WorkCenterPadActivity;
import com.calvivik.view.adapter.ForwardGroupAdapter;
import com.calvivik.view.adapter.ForwardListAdapter;
import com.calvivik.view.bean.ChatGroupBean;
import com.calvivik.view.sqlite.SQLTransaction;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.widget.LetterSideBar;
import com.calvivik.view.widget.LetterSideBar.OnTouchingLetterChangedListener;

import java.util.ArrayList;
import java.util.Map;

/**
 * 转发
 * 
 */
public class ForwardFragment extends ChatBaseFragment {
    private ListView allPeopleListView;

    /**
     * Replaced with a new list by every load in initData, so the adapter only sees fresh data once
     * onPostExecute calls setAllDataList.
     */
    private ArrayList<Map<String, String>> allpeopleList;

    private boolean isNext;// 中转方向

    private ViewSwitcher viewswitcher;

    private ArrayList<ChatGroupBean> groupList;// 特定类型的群列表

    private ListView groupListView;

    private TextView selecTextView;// 选择的数目

    private EditText filterEditText;// 过滤查询框

    private View confirmBtn;// 确定按钮

    /**
     * Holds the single people-loading task; initData and onStop cancel it, so a superseded or
     * stopped load never reaches onPostExecute.
     */
    private AsyncTask<Void, Void, Void> loadThread;

    // 首字母
    private LetterSideBar letterSideBar;

    private Animation scaleAnimation;

    /**
     * Reassigned on every filter keystroke, so the handler and scroll listener must read this
     * field each time rather than keep an earlier adapter.
     */
    private ForwardListAdapter mForwardListAdapter;

    private View mainView;

    private Bundle bundle;// 转发的信息

    /**
     * Created with no Looper argument, so it runs on the looper of the thread that builds the
     * fragment; the group-loading thread relies on it to get back to the UI.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                case 1000:// 选择数目变化
                    // The count comes from SQLTransaction, not the adapter; for example, after the
                    // last person is unticked the count is 0 and the confirm button turns off
                    // again.
                    int selectedCount = SQLTransaction.getInstance()
                            .getSelectedCount();
                    confirmBtn.setEnabled(selectedCount > 0);
                    selecTextView.setText(selectedCount + "");
                    selecTextView.startAnimation(scaleAnimation);
                    break;
                // Shows the whole unfiltered list, whatever the filter box holds.
                case 1:
                    mForwardListAdapter.setAllDataList(allpeopleList);
                    mForwardListAdapter.setDataList(allpeopleList);
                    mForwardListAdapter.notifyDataSetChanged();
                    selecTextView.setText(SQLTransaction.getInstance()
                            .getSelectedCount()
                            + "");
                    break;
                case 2:// 群列表加载完成
                    ForwardGroupAdapter forwardGroupAdapter = new ForwardGroupAdapter(
                            groupList, getActivity(), bundle);
                    groupListView.setAdapter(forwardGroupAdapter);
                    break;
                default:
                    break;
            }
            // Calling super after the switch still lets Handler route the message to any callback
            // or handleMessage.
            super.dispatchMessage(msg);
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result for request 100 triggers a reload of the people list; other
        // codes are ignored.
        if (resultCode==Activity.RESULT_OK) {
            switch (requestCode) {
                case 100:
                    this.initData();
                    break;
                default:
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * listview滚动停止监听
     */
    private OnScrollListener mScrollListener = new OnScrollListener() {

        /**
         * {@inheritDoc}
         */
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // The adapter is told it is busy only during a fling, and it is refreshed on every
            // state change so rows can redraw once the fling ends.
            switch (scrollState) {
                case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                    mForwardListAdapter.setFlagBusy(false);
                    break;
                case OnScrollListener.SCROLL_STATE_IDLE:
                    mForwardListAdapter.setFlagBusy(false);
                    break;
                case OnScrollListener.SCROLL_STATE_FLING:
                    mForwardListAdapter.setFlagBusy(true);
                    break;
            }
            mForwardListAdapter.notifyDataSetChanged();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount) {

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated with no parent, so the layout's root layout params are not applied.
        mainView = inflater.inflate(R.layout.forward_layout, null);
        return mainView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initViews also starts the first load, so the views must exist before the AsyncTask's
        // onPostExecute touches them.
        this.initViews();
        scaleAnimation = AnimationUtils.loadAnimation(getActivity(),
                R.anim.scale);
        SQLTransaction.getInstance().resetPeopleUnseletect();// 初始化selected状态
        // The fragment must be created with arguments, or this throws NullPointerException; it is
        // read after initViews but before any confirm or group click uses it.
        bundle = getArguments().getBundle("forward");
    }

    private void initViews() {
        viewswitcher = (ViewSwitcher) findViewById(R.id.viewswitcher);
        findViewById(R.id.back).setOnClickListener(onClickListener);
        findViewById(R.id.select_group).setOnClickListener(onClickListener);
        findViewById(R.id.show_first).setOnClickListener(onClickListener);

        groupListView = (ListView) findViewById(R.id.group_listview);
        groupListView.setDividerHeight(0);
        filterEditText = (EditText) findViewById(R.id.filter_edittext);
        filterEditText.addTextChangedListener(mTextWatcher);
        // The hint is cleared while the box has focus and put back when focus leaves.
        filterEditText.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    filterEditText.setHint("");
                } else {
                    filterEditText.setHint(getResources().getString(
                            R.string.search));
                }
            }
        });

        letterSideBar = (LetterSideBar) findViewById(R.id.letter_sidebar);
        letterSideBar
                .setOnTouchingLetterChangedListener(new LetterListViewListener());
        // Starts disabled because nothing is selected yet; only message 1000 re-enables it.
        confirmBtn = findViewById(R.id.comfirm);
        confirmBtn.setEnabled(false);
        confirmBtn.setOnClickListener(onClickListener);
        selecTextView = (TextView) findViewById(R.id.textview_num);
        findViewById(R.id.selectedButton).setOnClickListener(onClickListener);

        allPeopleListView = (ListView) findViewById(R.id.content_list);

        // Both adapter lists start as the same empty list until the first load finishes.
        allpeopleList = new ArrayList<Map<String, String>>();
        mForwardListAdapter = new ForwardListAdapter(this, mHandler,
                allpeopleList, allpeopleList);

        allPeopleListView.setAdapter(mForwardListAdapter);
        allPeopleListView.setOnScrollListener(mScrollListener);

        SQLTransaction.getInstance().resetPeopleUnseletect();// 初始化selected状态
        this.initData();
    }

    /*
     * 进行首字母的索引
     */
    public int character2ASCII(String str) {
        // Joins the decimal char codes of every character and parses them, so "b" gives 98 and
        // "ab" gives 9798; an empty string or enough characters to pass int range makes parseInt
        // throw NumberFormatException.
        char[] ch = str.toCharArray();
        String digits = "";
        for (char c : ch) {
            digits += ((int) c);
        }
        return Integer.parseInt(digits);
    }

    /**
     * 初始化数据
     * 
     */
    private void initData() {
        // cancel(true) on a running task also interrupts its thread and routes completion to
        // onCancelled instead of onPostExecute.
        if (loadThread != null) {
            loadThread.cancel(true);
            loadThread = null;
        }
        loadThread = new AsyncTask<Void, Void, Void>() {

            // Runs off the main thread and writes the shared field directly; the UI reads it only
            // in onPostExecute.
            protected Void doInBackground(Void... params) {
                // 获取所有的人员信息
                allpeopleList = SQLTransaction.getInstance().queryHRAllPeopel();
                return null;
            }

            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                mForwardListAdapter.setAllDataList(allpeopleList);
                // Reapplies the current filter so a reload while the user is searching keeps
                // showing matches instead of the full list.
                String key = filterEditText.getText().toString();
                mForwardListAdapter.setDataList(key.trim().length() > 0
                        ? filterByKey(key) : allpeopleList);
                mForwardListAdapter.notifyDataSetChanged();
                selecTextView.setText(SQLTransaction.getInstance()
                        .getSelectedCount()
                        + "");
            }

        };
        loadThread.execute();
    }

    @Override
    public void onStop() {
        // Stopping the fragment drops any in-flight load so its onPostExecute cannot update views
        // of a stopped screen.
        if (loadThread != null) {
            loadThread.cancel(true);
            loadThread = null;
        }
        super.onStop();
    }

    private OnClickListener onClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.select_group:
                    isNext = !isNext ? true : false;
                    // The group list is requested before the switch animates, so the load can run
                    // during the slide.
                    showGroupView();
                    viewswitcher.setInAnimation(getActivity(), R.anim.push_left_in);
                    viewswitcher.setOutAnimation(getActivity(), R.anim.push_left_out);
                    viewswitcher.showNext();
                    break;
                case R.id.show_first:
                    isNext = !isNext ? true : false;
                    viewswitcher.setInAnimation(getActivity(), R.anim.push_right_in);
                    viewswitcher.setOutAnimation(getActivity(), R.anim.push_right_out);
                    viewswitcher.showPrevious();
                    break;
                case R.id.back:
                    // Selection is cleared before leaving so the next forward screen starts with
                    // nothing ticked.
                    SQLTransaction.getInstance().resetPeopleUnseletect();// 初始化selected状态
                    if (activity instanceof WorkCenterPadActivity) {
                        ((WorkCenterPadActivity) activity).removeRightFragMent(ForwardFragment.this);
                    }
                    break;
                case R.id.comfirm:// 点击确定建群
                    createRoomOrSendMsg();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 显示分组视图
     * 
     */
    private void showGroupView() {
        // Loads the groups only once, on a plain thread; the result goes to the UI thread through
        // message 2, which builds the adapter.
        if (groupList == null) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    // 查询所有与的群
                    groupList = SQLTransaction.getInstance().queryGroupByType(
                            null);
                    mHandler.sendEmptyMessage(2);
                }
            }).start();
        }
    }

    /**
     * 创建群(或一聊)
     * 
     */
    private void createRoomOrSendMsg() {

        // An empty selection does nothing here; the confirm button is normally disabled in that
        // case.
        ArrayList<Map<String, String>> selectArrayList = SQLTransaction
                .getInstance().selectedList("SelectedOrder");
        //选中的人数为1
        if (selectArrayList.size() == 1) {
            // One person means a direct chat: chatType 0 plus that person's loginid, with the
            // forward bundle nested under "forward".
            Bundle chatBundle = new Bundle();
            chatBundle.putBundle("forward", bundle);
            chatBundle.putString("loginid", selectArrayList.get(0).get("loginid"));
            chatBundle.putInt("chatType", 0);
            ((WorkCenterPadActivity)getActivity()).addFragment("12", "", "", "",
                    "12,ForwardPerson", R.id.right, true, chatBundle);
        } else if (selectArrayList.size() > 1) {
            // Two or more people need a room created first, which runs in the background.
            new AsyncTask<Void, Void, ChatGroupBean>() {

                private ProgressDialog mPD;
                @Override
                protected void onPreExecute() {
                    // The dialog is indeterminate and cancelable, so the user can dismiss it while
                    // the request continues.
                    mPD = ProgressDialog.show(getActivity(), null, "网络连接中...",true,true);
                    super.onPreExecute();
                }

                @Override
                protected ChatGroupBean doInBackground(Void ... params) {
                    return ActivityUtil.createRoom(selectArrayList, "room", null);
                }

                @Override
                protected void onPostExecute(ChatGroupBean result) {
                    // A null result means room creation failed; the user gets a toast and stays on
                    // this screen.
                    if (result != null) {
                        Bundle chatBundle = new Bundle();
                        chatBundle.putSerializable("room", result);
                        chatBundle.putBundle("forward", bundle);
                        chatBundle.putInt("chatType", 1);
                        ((WorkCenterPadActivity)getActivity()).addFragment("12", "", "", "",
                                "12,ForwardGroup", R.id.right, true, chatBundle);
                    } else {
                        Toast.makeText(getActivity(), "请求失败！", Toast.LENGTH_SHORT).show();
                    }
                    // Dismissed on both success and failure paths.
                    mPD.dismiss();
                    super.onPostExecute(result);
                }

            }.execute();
        }
    }

    private final TextWatcher mTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence text, int start, int before, int count) {
            if (text.toString().trim().length() > 0) {// 当查询内容不为空
                // A new adapter is built on each change, with the filtered list for display and
                // the full list kept as all data.
                mForwardListAdapter = new ForwardListAdapter(
                        ForwardFragment.this, mHandler,
                        filterByKey(text.toString()), allpeopleList);
            } else {// 显示所有
                mForwardListAdapter = new ForwardListAdapter(
                        ForwardFragment.this, mHandler, allpeopleList,
                        allpeopleList);
            }
            // Setting a new adapter resets the list's scroll position to the top.
            allPeopleListView.setAdapter(mForwardListAdapter);
        }

        @Override
        public void beforeTextChanged(CharSequence text, int start, int count,
                int after) {
        }

        @Override
        public void afterTextChanged(Editable text) {
        }
    };

    private ArrayList<Map<String, String>> filterByKey(String key) {
        // The key is used untrimmed, so "li " with a trailing space matches only names that
        // contain that space.
        ArrayList<Map<String, String>> ary = new ArrayList<Map<String, String>>();
        for (Map<String, String> map : allpeopleList) {
            // Case-sensitive prefix match on the pinyin or the plain name. An entry needs a
            // non-null Name whenever PYName is null or does not match, or this throws
            // NullPointerException.
            if ((map.get("PYName") != null && map.get("PYName").startsWith(key))
                    || map.get("Name").startsWith(key)) {
                ary.add(map);
            }
        }
        return ary;
    }

    /**
     * These chat-input callbacks required by ChatBaseFragment are no-ops here; the forwarded
     * content leaves this screen only inside the bundle passed to the chat opened by
     * createRoomOrSendMsg.
     */
    @Override
    public void onListItemSelected(String filePath, int type) {

    }

    @Override
    public void send(String token) {

    }

    @Override
    public void sendPosition(String address, String latlng) {

    }

    @Override
    public void sendImage(String fileName) {

    }

    @Override
    public void sendVoice(String fileName) {

    }

    @Override
    public View getMainView() {
        // Null until onCreateView has run.
        return mainView;
    }

    /**
     * Scrolls the list to the first entry for the letter touched on the side bar, counting over
     * whatever list is currently shown.
     */
    private class LetterListViewListener implements
            OnTouchingLetterChangedListener {

        @Override
        public void onTouchingLetterChanged(String s) {
            int position = 0;
            String key = filterEditText.getText().toString();
            // Rebuilds the filtered list the same way the adapter was built, so positions match
            // the rows on screen.
            ArrayList<Map<String, String>> shownList = key.trim().length() > 0 ? filterByKey(key) : allpeopleList;
            for (int i = 0; i < shownList.size(); i++) {
                String temString = shownList.get(i).get("PYName");
                // Entries with a null or empty PYName sort first, so they add to the position.
                if (temString == null || temString.length() == 0) {
                    position++;
                    continue;
                }
                // "a" jumps to the top; otherwise the +32 offset turns an uppercase ASCII letter
                // into its lowercase code, so for "C" (67+32=99) every entry whose pinyin starts
                // below 'c', such as 'a' or 'b', is counted.
                if ("a".equals(s)) {
                    position = 0;
                    break;
                } else if (character2ASCII(temString.substring(0, 1)) < character2ASCII(s) + 32) {
                    position++;
                }
            }
            // The counted position works as the target row only if the shown list is ordered by
            // pinyin.
            allPeopleListView.setSelectionFromTop(position, 0);
        }

    }
}
