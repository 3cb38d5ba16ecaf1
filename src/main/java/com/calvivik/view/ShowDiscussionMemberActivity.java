/*
 * Shows a searchable, letter-indexed list of people read from the local HrmResource table, in one
 * of three modes picked in onCreate. Ids passed as "dingMemIds" give an editable receiver list,
 * ids passed as "users" give a read-only list, and otherwise the members of the Rong IM discussion
 * named by targetId are fetched. Each mode fills the static lists ResultStore (full set) and
 * listDatas (shown set) and installs a new showMemberAdapter on the static list_view. The search
 * watcher refilters listDatas from ResultStore, and the side bar scrolls to a letter. A swiped
 * row's delete button removes the person locally or from the discussion, and the back button hands
 * the removals to the caller through setResult.
 */
package com.calvivik.view;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.valberen.view.fragment.BaseDialogActivity;
import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.R;
import com.calvivik.view.AsynImage.cache.ImageLoader;
import com.calvivik.view.adapter.SwipeBaseAdapter;
import com.calvivik.view.bean.ContactItem;
import com.calvivik.view.sqlite.EM_DBHelper;
import com.calvivik.view.sqlite.SQLTransaction;
import com.calvivik.view.task.Callback;
import com.calvivik.view.task.EMobileTask;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.Constants;
import com.calvivik.view.util.SettingsManager;
import com.calvivik.view.util.StringUtil;
import com.calvivik.view.widget.BaseSwipeListViewListener;
import com.calvivik.view.widget.LetterSideBar;
import com.calvivik.view.widget.RoundImageView;
import com.calvivik.view.widget.SwipeListView;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Discussion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Listens for clicks only to handle the back button, and for side-bar touches to scroll to a
 * letter.
 */
public class ShowDiscussionMemberActivity extends BaseDialogActivity
        implements View.OnClickListener, LetterSideBar.OnTouchingLetterChangedListener {
    /**
     * Ids removed from the Rong discussion. They are returned under "deleteMemberIds" with result
     * code 4444 when the user goes back.
     */
    private ArrayList<String> deleteMemberIds = new ArrayList<>();// 删除讨论组成员的ID
    /**
     * Taken from the "IsFrom@" extra. Only the exact string "true" turns row clicks into choosing
     * a member to @.
     */
    private String isFromAt;
    private String targetId;
    /**
     * Kept static so the static search watcher can reach the live screen. onDestroy clears this
     * field, adapter and list_view, while listDatas and ResultStore keep their rows until the next
     * load clears them.
     */
    private static ShowDiscussionMemberActivity activity;
    private static showMemberAdapter adapter;
    /**
     * Rows currently shown, possibly filtered. The adapter, the delete buttons and the side bar
     * all index into this list.
     */
    private static ArrayList<Map<String, String>> listDatas = new ArrayList<>();
    /**
     * Full unfiltered set for the current load. Clearing the search restores listDatas from it,
     * and deletions remove rows from both lists.
     */
    private static ArrayList<Map<String, String>> ResultStore = new ArrayList<>();
    /**
     * Ids from "dingMemIds". When non-null, this field selects receiver mode for the title, the
     * loader and the swipe mode.
     */
    private ArrayList<String> hasSelectedIds;

    /**
     * Set when a row is deleted in receiver mode. Back then returns deleteDingMembers with result
     * code 2020.
     */
    private boolean isDingWorkTag = false;
    /**
     * loadData(null) resets this to a copy of hasSelectedIds and each local delete removes one id,
     * so it holds the ids that remain.
     */
    private ArrayList<String> deleteDingMembers = new ArrayList<>();// 用于删除工作留言中的讨论组成员

    /**
     * Ids from the "users" extra. When non-null and "dingMemIds" is absent, the screen shows a
     * read-only list.
     */
    private ArrayList<String> docUserIds;
    private TextView top_back;
    private EditText search_edit;
    private View load_view;
    private LetterSideBar letter_sidebar;
    private static SwipeListView list_view;
    /**
     * Set only by initData's success callback, so it stays null in the other two modes. The delete
     * button and the creator badge branch on that null.
     */
    private Discussion discussion;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView; Android rejects window feature requests once content has
        // been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_show_dismember_layout);
        // Registered so that async callbacks and the static watcher can tell whether they still
        // belong to the live instance.
        activity = this;
        Intent intent = getIntent();
        if (intent.hasExtra("IsFrom@")) {
            isFromAt = intent.getStringExtra("IsFrom@");
        }
        if (intent.hasExtra("targetId")) {
            targetId = intent.getStringExtra("targetId");
        }
        // 从工作页面跳转过来时传入已选择的用户Id列表
        if (intent.hasExtra("dingMemIds")) {
            hasSelectedIds = intent.getStringArrayListExtra("dingMemIds");
        }

        //点赞人员
        if(intent.hasExtra("users")){
            docUserIds = intent.getStringArrayListExtra("users");
        }

        // The extras are read first because initview uses hasSelectedIds and docUserIds to pick
        // the title. Every loader also needs list_view and load_view, which initview creates.
        initview();
        // If both "dingMemIds" and "users" are present, "dingMemIds" wins.
        if (intent.hasExtra("dingMemIds")) {
            loadData(null);
        } else if(intent.hasExtra("users")){
            initDocData();
        }
        else {

            initData();
        }
    }

    @Override
    protected void onDestroy() {
        // A newer instance may already have replaced the statics, so they are cleared only when
        // they still point at this one.
        if (activity == this) {
            activity = null;
            adapter = null;
            list_view = null;
        }
        super.onDestroy();
    }

    /**
     * Runs on the calling thread with one query per id. Ids with no matching row are skipped, and
     * rows keep the order of the passed ids with no sort. If docUserIds is null nothing is loaded
     * and the loading view stays up.
     */
    private void initDocData(){
        if(docUserIds != null){
            ArrayList<Map<String, String>> DocResult = new ArrayList<>();
            for(String userId: docUserIds){
                // Single quotes are doubled, so an id such as O'N becomes O''N inside the literal.
                String where=" where ID ='" + escapeSqlLiteral(userId) + "' ";
                ArrayList<Map<String, String>> item = EM_DBHelper
                        .getEMDBHelper().query("HrmResource", null,
                                where, null, " order by PYName,Name");
                if(item != null && !item.isEmpty()){
                    // Only the first matching row is used for each id.
                    DocResult.add(item.get(0));
                }
            }

            ResultStore.clear();
            ResultStore.addAll(DocResult);
            listDatas.clear();
            listDatas.addAll(DocResult);
            adapter = new showMemberAdapter();
            list_view.setAdapter(adapter);
            load_view.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the rows in the background through EMobileTask.doAsync, then replaces both lists on
     * the callback. A null discussionInfo means receiver mode, which uses hasSelectedIds.
     * Otherwise the discussion's member ids are used.
     */
    private void loadData(final Discussion discussionInfo) {
        EMobileTask.doAsync(this, null, null, new Callable<ArrayList<Map<String, String>>>() {

            @Override
            public ArrayList<Map<String, String>> call() throws Exception {
                ArrayList<Map<String, String>> result = new ArrayList<>();
                List<String> UserIds;
                if (discussionInfo == null) {
                    UserIds = hasSelectedIds;
                    // Reset to the full selection so it later reflects only what survives local
                    // deletes.
                    deleteDingMembers.clear();
                    deleteDingMembers.addAll(hasSelectedIds);
                } else {
                    List<String> memberIdList = discussionInfo.getMemberIdList();
                    // Rong member ids carry a "|" suffix that is stripped to get HrmResource ids.
                    UserIds = getMemberUserIds(memberIdList);
                }
                for (String userId : UserIds) {
                    String where=" where ID ='" + escapeSqlLiteral(userId) + "' ";
                    ArrayList<Map<String, String>> item = EM_DBHelper
                            .getEMDBHelper().query("HrmResource", null,
                                    where, null, " order by PYName,Name");
                    if(item != null && !item.isEmpty()){
                        result.add(item.get(0));
                    }
                }
                // Sorts by PYName ascending with null PYName first, e.g. null, "li", "wang".
                // Letter headers in getView compare each row with the one before it.
                Collections.sort(result, new Comparator<Map<String, String>>() {
                    @Override
                    public int compare(Map<String, String> lhs, Map<String, String> rhs) {
                        String lhsValue = lhs.get("PYName");
                        String rhsValue = rhs.get("PYName");
                        if (rhsValue == null && lhsValue == null) {
                            return 0;
                        }
                        if (rhsValue == null) {
                            return 1;
                        }
                        if (lhsValue == null) {
                            return -1;
                        }
                        return lhsValue.compareTo(rhsValue);
                    }
                });
                return result;
            }
        }, new Callback<ArrayList<Map<String, String>>>() {

            @Override
            public void onCallback(ArrayList<Map<String, String>> result) {
                // Drops the result when this activity was destroyed or replaced while the query
                // ran.
                if (activity != ShowDiscussionMemberActivity.this) {
                    return;
                }
                ResultStore.clear();
                ResultStore.addAll(result);
                listDatas.clear();
                listDatas.addAll(result);
                // A fresh adapter is set on every load.
                adapter = new showMemberAdapter();
                list_view.setAdapter(adapter);
                load_view.setVisibility(View.GONE);
            }
        }, new Callback<Exception>() {
            @Override
            public void onCallback(Exception error) {
            }
        });
    }

    /**
     * Asks the Rong client for the discussion by targetId. On success it loads the members and
     * keeps the Discussion for the creator checks. On error it only shows a toast, so the loading
     * view stays visible.
     */
    private void initData() {
        RongIM.getInstance().getRongIMClient().getDiscussion(targetId, new RongIMClient.ResultCallback<Discussion>() {
            @Override
            public void onSuccess(Discussion discussionInfo) {
                loadData(discussionInfo);
                discussion = discussionInfo;
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorcode) {
                DisplayToast(getString(R.string.request_failed));
            }
        });
    }

    /**
     * Swipe behaviour comes from SettingsManager. For a 1080-pixel-wide screen, offsetLeft2 is
     * 1080*3/5 = 648, and offsetLeft is 648 minus 70dp in pixels, e.g. 648-210 = 438 at density 3.
     */
    private void initSwipeListView(SwipeListView listView) {
        SettingsManager settings = SettingsManager.getInstance();
        listView.setSwipeMode(settings.getSwipeMode());
        listView.setSwipeActionLeft(settings.getSwipeActionLeft());
        listView.setSwipeActionRight(settings.getSwipeActionRight());
        DisplayMetrics dm = ActivityUtil.getDisplayMetrics(this);
        // Uses the static activity, which onCreate sets before initview runs.
        listView.setOffsetLeft(dm.widthPixels * 3 / 5 - ActivityUtil.convertDpToPixel(activity, 70));
        listView.setOffsetLeft2(dm.widthPixels * 3 / 5);
        listView.setOffsetRight(ActivityUtil.convertDpToPixel(activity, settings.getSwipeOffsetRight()));
        listView.setAnimationTime(settings.getSwipeAnimationTime());
        listView.setSwipeOpenOnLongPress(settings.isSwipeOpenOnLongPress());
    }

    private void initview() {
        load_view = findViewById(R.id.load_view);
        View anim = findViewById(R.id.anim);
        AnimationDrawable loadingAnim = (AnimationDrawable) anim.getBackground();
        loadingAnim.start();
        top_back = (TextView) findViewById(R.id.top_back);
        top_back.setOnClickListener(this);
        search_edit = (EditText) findViewById(R.id.condition_text);
        DiscussionMemberSearchTextWatcher textWatch = new DiscussionMemberSearchTextWatcher();
        search_edit.addTextChangedListener(textWatch);
        TextView title = (TextView) findViewById(R.id.title);
        // The title follows the same precedence as the load modes: receiver, then read-only users,
        // then discussion members.
        if (hasSelectedIds != null) {
            title.setText(getString(R.string.receiver));
        } else if(docUserIds != null){
            // The read-only title appends the user count, e.g. the praise text followed by " 3"
            // for three users.
            title.setText(getString(R.string.praise)+" "+docUserIds.size());
        }else {
            title.setText(R.string.groups_member);
        }
        letter_sidebar = (LetterSideBar) findViewById(R.id.allperson_letter_sidebar);
        letter_sidebar.setOnTouchingLetterChangedListener(this);
        list_view = (SwipeListView) findViewById(R.id.list_view);
        initSwipeListView(list_view);
        list_view.setHasNext(false);// 隐藏列表展开的图标
        list_view.setSwipeListViewListener(new BaseSwipeListViewListener() {

            @Override
            public void onStartOpen(int position, int action, boolean right) {
            }

            @Override
            public void onStartClose(int position, boolean right) {
            }

            @Override
            public void onOpened(int position, boolean toRight) {
            }

            @Override
            public void onMove(int position, float x) {
            }

            @Override
            public void onListChanged() {
            }

            @Override
            public void onLastListItem() {
            }

            @Override
            public void onFirstListItem() {
            }

            @Override
            public void onDismiss(int[] reverseSortedPositions) {
            }

            @Override
            public void onClosed(int position, boolean fromRight) {
            }

            // Listener positions are treated as one past the listDatas index, hence position - 1
            // throughout.
            @Override
            public void onClickFrontView(int position) {
                // In @ mode, picking yourself only shows a toast. Otherwise the name with a
                // trailing space and the id are written to shared preferences, IsAtMember is set
                // to "0", and the screen closes so the caller can read them.
                if ("true".equals(isFromAt)) {
                    if (listDatas.get(position - 1).get("ID").equals(Constants.contactItem.id)) {
                        DisplayToast("不能@自己");
                    } else {
                        String AtName = listDatas.get(position - 1).get("Name");
                        EMobileApplication.mPref.edit().putString("IsAtMember", "0").commit();
                        EMobileApplication.mPref.edit().putString("AtName", AtName + " ").commit();
                        EMobileApplication.mPref.edit()
                                .putString("IsAtMemberId", listDatas.get(position - 1).get("ID")).commit();
                        finish();
                    }
                } else {
                    // Outside @ mode, a click opens the person's contact page by id.
                    ContactItem item = new ContactItem();
                    item.id = listDatas.get(position - 1).get("ID");
                    ActivityUtil.openAddress(activity, item,
                            false);
                }
            }

            @Override
            public void onClickBackView(int position) {
            }

            @Override
            public void onChoiceStarted() {
            }

            @Override
            public void onChoiceEnded() {
            }

            @Override
            public void onChoiceChanged(int position, boolean selected) {
            }

            // Decides the swipe mode per row. Receiver mode returns 3 and the read-only users list
            // returns 0. A discussion returns 3 only when the current user created it, the screen
            // is not in @ mode, and the row is not the current user; every other case returns 0.
            @Override
            public int onChangeSwipeMode(int position) {
                if (hasSelectedIds != null) {
                    return 3;
                }
                if(docUserIds != null){
                    return 0;
                }
                String creatorId = discussion.getCreatorId();
                // The creator id carries the same "|" suffix as member ids, so only the part
                // before it is compared.
                int indexOf = creatorId.indexOf("|");
                creatorId = creatorId.substring(0, indexOf);
                if (!creatorId.equals(Constants.contactItem.id)) {
                    return 0;
                }
                if ("true".equals(isFromAt)) {
                    return 0;
                } else if (listDatas.get(position - 1).get("ID").equals(Constants.contactItem.id)) {
                    return 0;
                }
                return 3;
            }

        });
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.top_back:
                // If any discussion members were removed, result 4444 carries their ids and the
                // targetId.
                if (deleteMemberIds.size() > 0) {
                    Intent intent = new Intent();
                    intent.putStringArrayListExtra("deleteMemberIds", deleteMemberIds);
                    intent.putExtra("targetId", this.targetId);
                    setResult(4444, intent);
                }

                // 有删除时把剩余的成员返回给上一页面
                if (isDingWorkTag) {
                    isDingWorkTag = false;
                    Intent localIntent = new Intent();
                    localIntent.putStringArrayListExtra("deleteDingMember", deleteDingMembers);
                    setResult(2020, localIntent);
                }
                finish();
                break;
        }
    }

    /**
     * 去掉ID后缀的ID集合
     */
    private List<String> getMemberUserIds(List<String> memberIds) {
        List<String> UserIds = new ArrayList<>();
        for (String id : memberIds) {
            int indexOf = id.indexOf("|");
            id = id.substring(0, indexOf);
            UserIds.add(id);
        }
        return UserIds;
    }

    /**
     * Doubles single quotes as SQL string literals require. Null passes through as null.
     */
    private static String escapeSqlLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    private ArrayList<Map<String, String>> getUsersByIds(List<String> userIds) {
        ArrayList<Map<String, String>> memberInfoList = new ArrayList<>();
        return SQLTransaction.getInstance().queryPersonByID(userIds);
    }


    /**
     * Reads the static listDatas directly, so any change to that list must be followed by
     * notifyDataSetChanged or a new setAdapter.
     */
    private class showMemberAdapter extends SwipeBaseAdapter {
        @Override
        public int getCount() {
            return listDatas.size();
        }

        @Override
        public Object getItem(int index) {
            return listDatas.get(index);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Recycled rows reuse their ViewHolder, so findViewById runs only once per inflated
            // row.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(activity, R.layout.discussion_members_item, null);
                holder.fontView = convertView.findViewById(R.id.front);
                holder.userinfo_icon = (RoundImageView) convertView.findViewById(R.id.userinfo_icon);
                holder.tv_name = (TextView) convertView.findViewById(R.id.lastname);
                holder.firstCharHintTextView = (TextView) convertView.findViewById(R.id.text_first_char_hint);
                holder.subcom = (TextView) convertView.findViewById(R.id.subcom);
                holder.jobtitle = (TextView) convertView.findViewById(R.id.jobtitle);
                holder.dept = (TextView) convertView.findViewById(R.id.dept);
                holder.round_text = (TextView) convertView.findViewById(R.id.round_text);
                holder.tv_createor = (TextView) convertView.findViewById(R.id.tv_createor);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The button is rebound on every bind because the captured position changes when the
            // row is recycled.
            Button bt_delete = (Button) convertView.findViewById(R.id.bt_delete);
            bt_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Receiver mode: the row is removed from both lists and its id from
                    // deleteDingMembers, and isDingWorkTag is set so back reports the remaining
                    // ids.
                    if (discussion == null) {
                        deleteDingMembers.remove(listDatas.get(position).get("ID"));
                        ResultStore.remove(listDatas.get(position));
                        listDatas.remove(position);
                        showMemberAdapter.this.notifyDataSetChanged();
                        isDingWorkTag = true;
                        list_view.closeOpenedItems();
                    } else {
                        // Discussion mode: the member id is rebuilt with "|" plus the stored
                        // "ryudid" preference. The row's map is captured first so the success
                        // callback removes that exact row even if indexes shift.
                        String ryudid = EMobileApplication.mPref.getString("ryudid", "");
                        final Map<String, String> member = listDatas.get(position);
                        RongIM.getInstance().getRongIMClient().removeMemberFromDiscussion(targetId,
                                listDatas.get(position).get("ID") + "|" + ryudid, new RongIMClient.OperationCallback() {

                                    @Override
                                    public void onSuccess() {
                                        DisplayToast(getString(R.string.doc_delete_success));
                                        deleteMemberIds.add(member.get("ID"));
                                        // Lists are updated only after the server confirms.
                                        // Re-setting the adapter refreshes the list, and the null
                                        // check covers a screen destroyed meanwhile.
                                        listDatas.remove(member);
                                        ResultStore.remove(member);
                                        if (list_view != null) {
                                            list_view.setAdapter(adapter);
                                        }
                                    }

                                    @Override
                                    public void onError(RongIMClient.ErrorCode errorcode) {
                                        DisplayToast(getString(R.string.delete_failed));
                                    }
                                });
                        // Swiped rows close right away, before the removal result arrives.
                        list_view.closeOpenedItems();
                    }
                }
            });
            Map<String, String> map = listDatas.get(position);
            String name = map.get("Name");
            String id = map.get("ID");
            String faceUrl = map.get("HeaderURL");
            String deptName = map.get("DepartmentName");
            String jobName = map.get("title");
            String subName = map.get("SubCompanyName");
            // Every "client" in the server address becomes "downloadpic", e.g. ".../client.do"
            // gives ".../downloadpic.do?url=<HeaderURL>&thumbnail=1".
            String imageUrl = Constants.serverAdd.replace("client", "downloadpic") + "?url=" + faceUrl + "&thumbnail=1";
            // Without a photo, the circle shows the name, cut to its last two characters when
            // longer, e.g. a three-character name shows characters two and three.
            if (StringUtil.isEmpty(faceUrl)){
                holder.userinfo_icon.setVisibility(View.GONE);
                holder.round_text.setVisibility(View.VISIBLE);
                if (name.length() > 2){
                    name = name.substring(name.length() - 2,name.length());
                }
                holder.round_text.setText(name);
            } else {
                holder.userinfo_icon.setVisibility(View.VISIBLE);
                holder.round_text.setVisibility(View.GONE);
                ImageLoader.getInstance(activity).DisplayImage(imageUrl, holder.userinfo_icon, isSliding(),
                        R.drawable.widget_dface_loading);
            }
            String fullName = map.get("Name");
            // Outside discussion mode the badge is INVISIBLE rather than GONE, so the row layout
            // keeps its space.
            if (discussion != null) {
                String creatorId = discussion.getCreatorId();
                // The creator ID still carries its "|suffix", so the ID is matched against the
                // part before the "|".
                if (StringUtil.isNotEmpty(creatorId)
                        && (creatorId.equals(id) || creatorId.startsWith(id + "|"))) {
                    holder.tv_createor.setVisibility(View.VISIBLE);
                }else {
                    holder.tv_createor.setVisibility(View.INVISIBLE);
                }
            }else {
                holder.tv_createor.setVisibility(View.INVISIBLE);
            }
            holder.tv_name.setText(fullName);
            holder.dept.setText(deptName);
            holder.jobtitle.setText(jobName);
            holder.subcom.setText(subName);

            // A letter header appears when the first PYName character differs from the previous
            // row's. A missing or blank PYName counts as '#', and row 0 compares against '#'. Rows
            // "li", "lu", "wang" get L on row 0, nothing on row 1 and W on row 2.
            char previewChar;
            int previewIndex = position - 1;
            if (previewIndex >= 0) {
                if ((listDatas.get(previewIndex).get("PYName") != null)
                        && (listDatas.get(previewIndex).get("PYName").trim().length() > 0)) {
                    previewChar = listDatas.get(previewIndex).get("PYName").charAt(0);
                } else {
                    previewChar = '#';
                }
            } else {
                previewChar = '#';
            }

            char currentChar;
            if ((map.get("PYName") != null) && (map.get("PYName").trim().length() > 0)) {
                currentChar = map.get("PYName").charAt(0);
            } else {
                currentChar = '#';
            }

            if (currentChar != previewChar) {
                holder.firstCharHintTextView.setVisibility(View.VISIBLE);
                // The header shows the character upper-cased in the default locale.
                holder.firstCharHintTextView.setText(String.valueOf(currentChar).toUpperCase(Locale.getDefault()));
            } else {
                holder.firstCharHintTextView.setVisibility(View.GONE);
            }
            return convertView;
        }
    }

    /**
     * Scrolls to the count of rows whose first PYName character, passed through character2ASCII,
     * is below the touched letter's value plus 32. Rows with empty PYName are left out of the
     * count. Touching "a" always scrolls to row 0.
     */
    @Override
    public void onTouchingLetterChanged(String s) {
        if (!ActivityUtil.isNull(s)) {
            int num = 0;
            if (listDatas != null && !listDatas.isEmpty()) {
                for (int i = 0; i < listDatas.size(); i++) {
                    String temString = listDatas.get(i).get("PYName");

                    if (temString != null && temString.length() != 0) {
                        if ("a".equals(s)) {
                            num = 0;
                        } else {
                            if (ActivityUtil.character2ASCII(temString.substring(0, 1)) < ActivityUtil
                                    .character2ASCII(s) + 32) {
                                num++;
                            }
                        }
                    }
                }
                // Puts row num at the top of the list with no offset.
                list_view.setSelectionFromTop(num, 0);
            }
        }

    }

    /**
     * Kept static, so it reaches only the static lists and adapter. It does nothing until some
     * load has created an adapter.
     */
    private static class DiscussionMemberSearchTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (adapter == null) {
                return;
            }
            String key = s.toString().trim();
            ArrayList<Map<String, String>> result = new ArrayList<>();
            result = ActivityUtil.filterByKeyContact(key, ResultStore);

            // An empty or blank key restores the full ResultStore.
            if (s == null || key.length() <= 0) {
                listDatas.clear();
                listDatas.addAll(ResultStore);
                adapter.notifyDataSetChanged();
            } else {
                // 按关键字过滤
                if (result != null) {
                    listDatas.clear();
                    listDatas.addAll(result);
                    adapter.notifyDataSetChanged();
                }
            }

        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    class ViewHolder {
        View fontView;
        RoundImageView userinfo_icon;
        TextView round_text;
        TextView tv_name;
        TextView firstCharHintTextView;
        TextView subcom;
        TextView jobtitle;
        TextView dept;
        TextView tv_createor; // 创建人
    }
}
