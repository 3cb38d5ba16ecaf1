/*
 * Shows the settings pane for one chat conversation and carries out its actions. Two layouts are
 * possible. A discussion gets a title, up to six member heads, add-member and member-list entries,
 * an address-book toggle kept on the server, and a quit button. Any other type gets a private
 * layout whose grid opens a contact card or starts the people picker. The target id and
 * conversation type live in static fields set by the two-argument constructor, so every instance
 * shares them. onCreateView must run before init, because init uses the views found there. Picker
 * and member-list results come back through onActivityResult, which either redraws the heads or
 * creates a discussion or adds members. A local broadcast receiver updates the title after it is
 * edited elsewhere.
 */
package com.valberen.view.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.R;
import com.calvivik.pad.WorkCenterPadActivity;
import com.calvivik.view.AsynImage.cache.ImageLoader;
import com.calvivik.view.ChatSelectPeopleActivity;
import com.calvivik.view.DiscussionTitleActivity;
import com.calvivik.view.ShowDiscussionMemberActivity;
import com.calvivik.view.base.BaseFragment;
import com.calvivik.view.bean.ContactItem;
import com.calvivik.view.http.EMobileHttpClient;
import com.calvivik.view.rongmessage.QuiteDiscussionMsg;
import com.calvivik.view.sqlite.SQLTransaction;
import com.calvivik.view.task.Callback;
import com.calvivik.view.task.EMobileTask;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.AppClose;
import com.calvivik.view.util.Constants;
import com.calvivik.view.util.StringUtil;
import com.calvivik.view.widget.RoundImageView;

import io.rong.imkit.RongIM;
import io.rong.imkit.fragment.ClearConversationMsgFragment;
import io.rong.imkit.fragment.ConversationAddMemberFragment;
import io.rong.imkit.fragment.SetConversationNotificationFragment;
import io.rong.imkit.fragment.SetConversationToTopFragment;
import io.rong.imkit.fragment.UriFragment;
import io.rong.imkit.model.RongGridView;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Discussion;
import io.rong.imlib.model.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Fragment hosted by WorkCenterPadActivity as a right-hand pane. It is its own click listener, but
 * only for the discussion content row.
 */
public class ConversationSettingFragment extends BaseFragment implements View.OnClickListener {
    /**
     * The lint suppression allows a fragment with a non-default constructor. The arguments go into
     * static fields rather than a Bundle, so they outlive this instance and are seen by any later
     * instance.
     */
    @SuppressLint("ValidFragment")
    public ConversationSettingFragment(String mTargetId, Conversation.ConversationType conversationType) {
        targetId = mTargetId;
        mConversationType = conversationType;
    }

    /**
     * Leaves the static target id and type as the last two-argument constructor set them, so an
     * instance built this way shows the most recent conversation.
     */
    public ConversationSettingFragment() {
    }

    /**
     * For private conversations the grid handler expects the form "<id>|<suffix>". For discussions
     * it is the discussion id passed to the client calls.
     */
    private static String targetId;
    private static Conversation.ConversationType mConversationType;
    /**
     * Request code for ChatSelectPeopleActivity, used by both the add-member text and the grid.
     * Request code 1, used for the member list, is handled separately in onActivityResult.
     */
    private static final int ADD_NEW_MEMBER_FOR_CONVERSATION = 1010;

    /**
     * Created and registered only in the discussion branch of onCreateView, so it stays null for
     * other conversation types.
     */
    private EditSuccessBroadCastReceiver receiver;
    /**
     * Member ids from the last successful discussion load. They are used to recount members after
     * deletions and stay null until that load returns.
     */
    private List<String> memberIds;
    private String targetIds;
    private Button mDeleteBtn;
    private TextView tv_discussion_total, tv_discussion_title, tv_add_member, tv_NO1_name, tv_NO2_name, tv_NO3_name, tv_NO4_name, tv_NO5_name, tv_NO6_name,
            round_text1, round_text2, round_text3, round_text4, round_text5, round_text6;
    private RoundImageView rI_NO1, rI_NO2, rI_NO3, rI_NO4, rI_NO5, rI_NO6;
    private LinearLayout ll_discussion_tip;
    private RelativeLayout rl_discussion_content, rl_discussion_title;
    private View view, add_address_layout;
    private static final String TAG = ConversationSettingFragment.class.getSimpleName();
    /**
     * Mirrors the server's address-book status for this discussion. It is set by the status
     * request and flipped only after a toggle succeeds.
     */
    private boolean isAddToAddress;
    private ImageView add_to_address;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The type chooses both the layout and which views exist. Discussion-only fields stay null
        // for other types.
        if (mConversationType == Conversation.ConversationType.DISCUSSION) {
            view = inflater.inflate(R.layout.discussion_setting_fr, container, false);

            //变更讨论组主题需要刷新
            IntentFilter filter = new IntentFilter("Edit_Discussion_Title_Success");
            // Registered with the activity's LocalBroadcastManager. It is released in onDestroy,
            // and a view recreated on the same instance first releases the earlier receiver.
            if (receiver != null) {
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
            }
            receiver=new EditSuccessBroadCastReceiver();
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, filter);

            rl_discussion_content = (RelativeLayout) view.findViewById(R.id.rl_discussion_content);
            tv_discussion_title = (TextView) view.findViewById(R.id.tv_discussion_title);
            rl_discussion_title = (RelativeLayout) view.findViewById(R.id.rl_discussion_title);
            ll_discussion_tip = (LinearLayout) view.findViewById(R.id.ll_discussion_tip);
            tv_add_member = (TextView) view.findViewById(R.id.tv_add_member);
            TextView title = (TextView) view.findViewById(R.id.title);
            title.setText(getString(R.string.conversation_setting_data));
            initDiscussion();
            add_address_layout = view.findViewById(R.id.add_address_layout);
            add_to_address = (ImageView) view.findViewById(R.id.add_to_address);
            add_to_address.setEnabled(true);
            // Each tap sends one request that adds the discussion to the address book or removes
            // it, depending on the current state. The local state changes only if the server
            // reports success.
            add_to_address.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Runs the request in the background and shows the "being processed" message
                    // while it runs.
                    EMobileTask.doAsync(getActivity(), null, getString(R.string.being_processed_please_wait), new Callable<Boolean>() {
                        @Override
                        public Boolean call() throws Exception {
                            // Reads the title shown on screen. If it is empty, it falls back to
                            // the title the client has stored for the conversation, so the server
                            // always gets some title.
                            String title = tv_discussion_title.getText().toString();
                            if (ActivityUtil.isNull(title)) {
                                Conversation conversation = RongIM.getInstance().getRongIMClient().getConversation(Conversation.ConversationType.DISCUSSION, targetId);
                                title = conversation.getConversationTitle();
                            }
                            // The operation follows the current state: false sends "addgroupbook"
                            // and true sends "delgroupbook".
                            String operation = "addgroupbook";
                            if (isAddToAddress) {
                                operation = "delgroupbook";
                            }
                            EMobileHttpClient client = EMobileApplication.mClient;
                            // The plugin URL is built from the server address with its
                            // "/client.do" suffix removed, then the JSON endpoint path is
                            // appended.
                            String url = Constants.serverAdd.replace("/client.do", "") + "/mobile/plugin/rong/postjson.jsp?method=group&operation=" + operation + "&groupid=" + targetId;
                            NameValuePair para = new BasicNameValuePair("title", title);
                            // True only when the JSON "result" field is exactly the string "true".
                            // Any other value, or a missing field, counts as false.
                            return "true".equals(ActivityUtil.getDataFromJson(client.postAndGetJson(url, para), "result")) ? true : false;
                        }
                    }, new Callback<Boolean>() {
                        @Override
                        public void onCallback(Boolean result) {
                            // On a false result, nothing changes, neither the flag nor the icon.
                            // The error callback is empty, so a failed request leaves the toggle
                            // as it was.
                            if (result) {
                                isAddToAddress = !isAddToAddress;
                                if (isAddToAddress) {
                                    add_to_address.setImageResource(io.rong.imkit.R.drawable.rc_radio_button_on);
                                } else {
                                    add_to_address.setImageResource(io.rong.imkit.R.drawable.rc_radio_button_off);
                                }
                            }
                        }
                    }, new Callback<Exception>() {
                        @Override
                        public void onCallback(Exception callbackValue) {

                        }
                    }, false, true);
                }
            });
            // Asks the server whether this discussion is already in the address book, with no
            // progress message. The toggle row stays as the layout defines it until an answer
            // arrives.
            EMobileTask.doAsync(getActivity(), null, null, new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    EMobileHttpClient client = EMobileApplication.mClient;
                    String url = Constants.serverAdd.replace("/client.do", "") + "/mobile/plugin/rong/postjson.jsp?method=group&operation=getstatus&groupid=" + targetId;
                    return "true".equals(ActivityUtil.getDataFromJson(client.getAndGetJson(url), "result")) ? true : false;
                }
            }, new Callback<Boolean>() {
                @Override
                public void onCallback(Boolean result) {
                    // The row is shown only after the status is known, so the icon never shows a
                    // guessed state.
                    add_address_layout.setVisibility(View.VISIBLE);
                    isAddToAddress = result;
                    if (isAddToAddress) {
                        add_to_address.setImageResource(io.rong.imkit.R.drawable.rc_radio_button_on);
                    } else {
                        add_to_address.setImageResource(io.rong.imkit.R.drawable.rc_radio_button_off);
                    }
                }
            }, new Callback<Exception>() {
                @Override
                public void onCallback(Exception callbackValue) {

                }
            });
        } else {
            // Private and any other non-discussion types use this layout. Its grid is wired in
            // init.
            view = inflater.inflate(R.layout.rong_friend_setting, container, false);
            TextView title = (TextView) view.findViewById(R.id.title);
            title.setText(getString(R.string.conversation_private_setting));
        }

        // Back removes this pane only when the host is WorkCenterPadActivity. Under any other host
        // the tap does nothing.
        view.findViewById(R.id.top_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() instanceof WorkCenterPadActivity)
                    ((WorkCenterPadActivity) getActivity()).removeRightFragMent(ConversationSettingFragment.this);
            }
        });
        // Present in both layouts. init decides whether it is shown.
        mDeleteBtn = (Button) view.findViewById(R.id.de_fr_delete);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // init runs here, after onCreateView, because it needs mDeleteBtn, the discussion views
        // and the grid found there.
        init();
    }

    /**
     * Caches the six head slots. Each slot is a round image, a name text and a round_text used as
     * an initials avatar when there is no face URL.
     */
    private void initDiscussion() {
        tv_discussion_total = (TextView) view.findViewById(R.id.tv_discussion_total);
        rI_NO1 = (RoundImageView) view.findViewById(R.id.RI_NO1);
        tv_NO1_name = (TextView) view.findViewById(R.id.tv_NO1_name);
        round_text1 = (TextView) view.findViewById(R.id.round_text1);
        rI_NO2 = (RoundImageView) view.findViewById(R.id.RI_NO2);
        tv_NO2_name = (TextView) view.findViewById(R.id.tv_NO2_name);
        round_text2 = (TextView) view.findViewById(R.id.round_text2);
        rI_NO3 = (RoundImageView) view.findViewById(R.id.RI_NO3);
        tv_NO3_name = (TextView) view.findViewById(R.id.tv_NO3_name);
        round_text3 = (TextView) view.findViewById(R.id.round_text3);
        rI_NO4 = (RoundImageView) view.findViewById(R.id.RI_NO4);
        tv_NO4_name = (TextView) view.findViewById(R.id.tv_NO4_name);
        round_text4 = (TextView) view.findViewById(R.id.round_text4);
        rI_NO5 = (RoundImageView) view.findViewById(R.id.RI_NO5);
        tv_NO5_name = (TextView) view.findViewById(R.id.tv_NO5_name);
        round_text5 = (TextView) view.findViewById(R.id.round_text5);
        rI_NO6 = (RoundImageView) view.findViewById(R.id.RI_NO6);
        tv_NO6_name = (TextView) view.findViewById(R.id.tv_NO6_name);
        round_text6 = (TextView) view.findViewById(R.id.round_text6);
    }

    private void init() {
        // With an empty target id nothing discussion-related is set up. The grid listener below is
        // still attached for non-discussion types.
        if (StringUtil.isNotEmpty(targetId)) {
            if (mConversationType == Conversation.ConversationType.DISCUSSION) {
                mDeleteBtn.setVisibility(View.VISIBLE);
                // Fills the member count and heads asynchronously. The title is fetched by a
                // separate request further down.
                initDiscussionData(targetId);

                //讨论组新增成员
                tv_add_member.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), ChatSelectPeopleActivity.class);
                        startActivityForResult(intent, ADD_NEW_MEMBER_FOR_CONVERSATION);
                    }
                });

                //讨论组变更主题
                rl_discussion_title.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Fetches a fresh discussion object and passes it to the title editor. On
                        // error no screen opens. A broadcast named "Edit_Discussion_Title_Success"
                        // reaches EditSuccessBroadCastReceiver, which updates the title.
                        RongIM.getInstance().getDiscussion(targetId, new RongIMClient.ResultCallback<Discussion>() {
                            @Override
                            public void onSuccess(Discussion discussion) {
                                Intent intent = new Intent(getActivity(), DiscussionTitleActivity.class);
                                intent.putExtra("discussion", discussion);
                                startActivity(intent);
                            }

                            @Override
                            public void onError(RongIMClient.ErrorCode errorCode) {

                            }
                        });
                    }
                });
                // Routes taps on the member area to onClick, which opens the full member list.
                rl_discussion_content.setOnClickListener(this);
                // Loads the discussion name into the title row on its own, so the title can appear
                // before or after the heads.
                RongIM.getInstance().getRongIMClient().getDiscussion(targetId, new RongIMClient.ResultCallback<Discussion>() {
                        @Override
                        public void onError(RongIMClient.ErrorCode errorCode) {

                        }

                        @Override
                        public void onSuccess(Discussion discussion) {
                            tv_discussion_title.setText(discussion.getName());
                        }

                    }
                );
                // Quitting does several steps. It first sends a QuiteDiscussionMsg carrying the
                // discussion id. It then quits the discussion. Only after a successful quit does
                // it remove the local conversation, then tell the server to drop the address-book
                // entry, then show the address pane. A failure at any step ends the sequence
                // without feedback.
                mDeleteBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (RongIM.getInstance() != null) {

                            QuiteDiscussionMsg quiteMsg = new QuiteDiscussionMsg();
                            quiteMsg.setContent(targetId);
                            // The private target is the contact item's id joined to the stored
                            // "ryudid" with "|". onActivityResult treats that same id as the
                            // sender's own. The send is not awaited: quitDiscussion starts at
                            // once, whatever the send does.
                            RongIM.getInstance().getRongIMClient().sendMessage(Conversation.ConversationType.PRIVATE, Constants.contactItem.id + "|" + EMobileApplication.mPref.getString("ryudid", ""), quiteMsg, null, null, new RongIMClient.SendMessageCallback() {
                                @Override
                                public void onSuccess(Integer integer) {

                                }

                                @Override
                                public void onError(Integer integer, RongIMClient.ErrorCode errorCode) {

                                }
                            }, new RongIMClient.ResultCallback<Message>() {
                                @Override
                                public void onSuccess(Message message) {

                                }

                                @Override
                                public void onError(RongIMClient.ErrorCode errorCode) {

                                }
                            });

                            RongIM.getInstance().getRongIMClient().quitDiscussion(targetId, new RongIMClient.OperationCallback() {
                                @Override
                                public void onSuccess() {
                                    // Deletes the discussion from the local conversation list so
                                    // it no longer appears after quitting.
                                    RongIM.getInstance().getRongIMClient().removeConversation(Conversation.ConversationType.DISCUSSION, targetId, new RongIMClient.ResultCallback<Boolean>() {
                                        @Override
                                        public void onSuccess(Boolean aBoolean) {
                                            EMobileTask.doAsync(getActivity(), null, getString(R.string.being_processed_please_wait), new Callable<Boolean>() {
                                                @Override
                                                public Boolean call() throws Exception {
                                                    EMobileHttpClient client = EMobileApplication.mClient;
                                                    // Unlike the toggle, this URL is the full server
                                                    // address with the session key. The response is
                                                    // ignored and the call returns true, so the next
                                                    // step runs whenever the request does not throw.
                                                    String url = Constants.serverAdd + "?sessionkey=" + Constants.sessionKey + "&method=group&operation=delgroupbook&groupid=" + targetId;
                                                    client.getAndGetJson(url);
                                                    return true;
                                                }
                                            }, new Callback<Boolean>() {
                                                @Override
                                                public void onCallback(Boolean result) {
                                                    // The flag tells the address fragment it was opened
                                                    // from this chat flow. The cast requires the host to
                                                    // be WorkCenterPadActivity.
                                                    Bundle bundler = new Bundle();
                                                    bundler.putBoolean("isFromRong", true);
                                                    ((WorkCenterPadActivity) getActivity()).addFragment("AddressFragmentTag", "", "", "", "AddressFragmentTag", R.id.right, true, bundler);
                                                    // After the address pane is placed, every activity
                                                    // except the main one is closed.
                                                    AppClose.getInstance().closeExceptMain();
                                                }
                                            }, new Callback<Exception>() {
                                                @Override
                                                public void onCallback(Exception callbackValue) {
                                                }
                                            }, false, true);
                                        }

                                        @Override
                                        public void onError(RongIMClient.ErrorCode errorCode) {

                                        }
                                    });

                                }

                                @Override
                                public void onError(RongIMClient.ErrorCode errorCode) {

                                }
                            });

                        }
                    }
                });
            } else {
                // Only discussions can be quit, so other types hide the button.
                mDeleteBtn.setVisibility(View.GONE);
            }

        }
        // Non-discussion layouts have a grid. Position 0 opens the partner's contact card, and
        // every other position starts the people picker.
        if (mConversationType != Conversation.ConversationType.DISCUSSION) {
            RongGridView rc_list = (RongGridView) view.findViewById(R.id.rc_list);
            rc_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    if (i == 0) {
                        // This expects targetId in the form "<id>|<suffix>" and keeps the part
                        // before the first '|', e.g. "123|x" gives "123". The settings opened from
                        // a person's chat have no targetId, and then there is no card to open.
                        if (targetId == null) {
                            return;
                        }
                        // A targetId without "|" gives an index of -1 here.
                        int indexOf = targetId.indexOf("|");
                        String realId = targetId.substring(0, indexOf);
                        ContactItem item = new ContactItem();
                        item.id = realId;
                        ActivityUtil.openAddress(getActivity(), item, false);
                    } else {
                        if (targetId != null) {
                            // Re-reads the type from the last path segment of the host intent's
                            // data, upper-cased with Locale.US. For example "private" gives
                            // PRIVATE. This writes the shared static field, which decides the
                            // branch onActivityResult takes.
                            mConversationType = Conversation.ConversationType.valueOf(getActivity().getIntent().getData()
                                    .getLastPathSegment().toUpperCase(Locale.US));
                        }
                        Intent intent = new Intent(getActivity(), ChatSelectPeopleActivity.class);
                        startActivityForResult(intent, ADD_NEW_MEMBER_FOR_CONVERSATION);
                    }
                }
            });
        }
    }

    /**
     * The parameter shadows the static targetId. onActivityResult passes the id returned by the
     * member list.
     */
    private void initDiscussionData(final String targetId) {
        RongIM.getInstance().getRongIMClient().getDiscussion(targetId, new RongIMClient.ResultCallback<Discussion>() {

            @Override
            public void onError(RongIMClient.ErrorCode errorcode) {

            }

            @Override
            public void onSuccess(Discussion discussion) {
                // The callback can arrive after the fragment is detached. getString and the views
                // need it attached, so the result is dropped then.
                if (!isAdded()) {
                    return;
                }
                memberIds = discussion.getMemberIdList();
                // The count uses the full member list. The heads use the ids from
                // ActivityUtil.getMemberUserIds with the creator id, so the two can differ.
                tv_discussion_total.setText(memberIds.size() + " " + getString(R.string.person));
                List<String> userIds = ActivityUtil.getMemberUserIds(memberIds, discussion.getCreatorId());
                // Slots fill from the left, one per id, up to six. For example 4 ids fill slots 1
                // to 4, and 9 ids fill only slots 1 to 6. This method only makes slots visible, so
                // onActivityResult hides all six before calling it again.
                if (userIds.size() > 2 && userIds.size() < 6) {
                    switch (userIds.size()) {
                        case 3:
                            rI_NO1.setVisibility(View.VISIBLE);
                            rI_NO2.setVisibility(View.VISIBLE);
                            rI_NO3.setVisibility(View.VISIBLE);
                            ShowMemberHead(userIds.get(0), rI_NO1, tv_NO1_name, round_text1);
                            ShowMemberHead(userIds.get(1), rI_NO2, tv_NO2_name, round_text2);
                            ShowMemberHead(userIds.get(2), rI_NO3, tv_NO3_name, round_text3);
                            break;
                        case 4:
                            rI_NO1.setVisibility(View.VISIBLE);
                            rI_NO2.setVisibility(View.VISIBLE);
                            rI_NO3.setVisibility(View.VISIBLE);
                            rI_NO4.setVisibility(View.VISIBLE);
                            ShowMemberHead(userIds.get(0), rI_NO1, tv_NO1_name, round_text1);
                            ShowMemberHead(userIds.get(1), rI_NO2, tv_NO2_name, round_text2);
                            ShowMemberHead(userIds.get(2), rI_NO3, tv_NO3_name, round_text3);
                            ShowMemberHead(userIds.get(3), rI_NO4, tv_NO4_name, round_text4);
                            break;
                        case 5:
                            rI_NO1.setVisibility(View.VISIBLE);
                            rI_NO2.setVisibility(View.VISIBLE);
                            rI_NO3.setVisibility(View.VISIBLE);
                            rI_NO4.setVisibility(View.VISIBLE);
                            rI_NO5.setVisibility(View.VISIBLE);
                            ShowMemberHead(userIds.get(0), rI_NO1, tv_NO1_name, round_text1);
                            ShowMemberHead(userIds.get(1), rI_NO2, tv_NO2_name, round_text2);
                            ShowMemberHead(userIds.get(2), rI_NO3, tv_NO3_name, round_text3);
                            ShowMemberHead(userIds.get(3), rI_NO4, tv_NO4_name, round_text4);
                            ShowMemberHead(userIds.get(4), rI_NO5, tv_NO5_name, round_text5);
                            break;
                    }
                } else if (userIds.size() > 5) {

                    rI_NO1.setVisibility(View.VISIBLE);
                    rI_NO2.setVisibility(View.VISIBLE);
                    rI_NO3.setVisibility(View.VISIBLE);
                    rI_NO4.setVisibility(View.VISIBLE);
                    rI_NO5.setVisibility(View.VISIBLE);
                    rI_NO6.setVisibility(View.VISIBLE);
                    ShowMemberHead(userIds.get(0), rI_NO1, tv_NO1_name, round_text1);
                    ShowMemberHead(userIds.get(1), rI_NO2, tv_NO2_name, round_text2);
                    ShowMemberHead(userIds.get(2), rI_NO3, tv_NO3_name, round_text3);
                    ShowMemberHead(userIds.get(3), rI_NO4, tv_NO4_name, round_text4);
                    ShowMemberHead(userIds.get(4), rI_NO5, tv_NO5_name, round_text5);
                    ShowMemberHead(userIds.get(5), rI_NO6, tv_NO6_name, round_text6);
                } else if (userIds.size() == 2) {
                    rI_NO1.setVisibility(View.VISIBLE);
                    rI_NO2.setVisibility(View.VISIBLE);
                    ShowMemberHead(userIds.get(0), rI_NO1, tv_NO1_name, round_text1);
                    ShowMemberHead(userIds.get(1), rI_NO2, tv_NO2_name, round_text2);
                } else {
                    rI_NO1.setVisibility(View.VISIBLE);
                    ShowMemberHead(userIds.get(0), rI_NO1, tv_NO1_name, round_text1);
                }
            }
        });
    }

    /**
     * Resolves a name and face URL for one id from the local contact table. If there is no name,
     * it tries the table of people who have quit. If that is empty too, it asks the server in the
     * background and redraws the slot when the answer comes. Any exception is printed and the slot
     * keeps its previous content.
     */
    protected void ShowMemberHead(Object object, RoundImageView headview, TextView headName, TextView round_text) {
        try {
            // Callers pass the list's String ids. A value of another type throws, and the catch
            // below handles it.
            String id = (String) object;
            String name = SQLTransaction.getInstance().queryNameByID(id);
            String faceUrl = SQLTransaction.getInstance().queryFaceUrlByID(id);
            if (StringUtil.isEmpty(name)) {
                String quitName = SQLTransaction.getInstance().queryQuitNameByID(id);
                if (StringUtil.isEmpty(quitName)) {
                    // Server lookup for an id unknown to both tables. The drawing code after this
                    // block still runs first with the locally found values, and this callback
                    // overwrites the slot later.
                    EMobileTask.doAsync(getActivity(), null, null, new Callable<Map<String, String>>() {
                        @Override
                        public Map<String, String> call() throws Exception {
                            return ActivityUtil.requestQuitMember(getActivity(), id);

                        }
                    }, new Callback<Map<String, String>>() {
                        @Override
                        public void onCallback(Map<String, String> callbackValue) {
                            if (callbackValue != null) {
                                String name = callbackValue.get("Name");
                                String faceUrl = callbackValue.get("HeaderURL");
                                // Thumbnail URL: the first "client" in the server address becomes
                                // "downloadpic", and the face path and thumbnail=1 are appended as
                                // query parameters.
                                String imageUrl = Constants.serverAdd.replace("client", "downloadpic") + "?url=" + faceUrl + "&thumbnail=1";
                                if (StringUtil.isEmpty(faceUrl)) {
                                    headview.setVisibility(View.GONE);
                                    round_text.setVisibility(View.VISIBLE);
                                    // Initials avatar: names longer than two characters show their
                                    // last two, so "abcd" shows "cd". Shorter names show as they
                                    // are.
                                    if (name.length() > 2) {
                                        String subname = name.substring(name.length() - 2, name.length());
                                        round_text.setText(subname);
                                    } else {
                                        round_text.setText(name);
                                    }
                                } else {
                                    headview.setVisibility(View.VISIBLE);
                                    round_text.setVisibility(View.GONE);
                                    ImageLoader.getInstance(getActivity()).DisplayImage(imageUrl, headview, false);
                                }
                                headName.setText(name);
                            }
                        }
                    });
                } else {
                    // A person who has quit keeps the name and face URL stored when they left.
                    name = quitName;
                    faceUrl = SQLTransaction.getInstance().queryQuitUrlByID(id);
                }
            }
            String imageUrl = Constants.serverAdd.replace("client", "downloadpic") + "?url=" + faceUrl + "&thumbnail=1";
            // No face URL means the image is hidden and the round text shows the name's last two
            // characters instead.
            if (StringUtil.isEmpty(faceUrl)) {
                headview.setVisibility(View.GONE);
                round_text.setVisibility(View.VISIBLE);
                if (name.length() > 2) {
                    String subname = name.substring(name.length() - 2, name.length());
                    round_text.setText(subname);
                } else {
                    round_text.setText(name);
                }
            } else {
                headview.setVisibility(View.VISIBLE);
                round_text.setVisibility(View.GONE);
                ImageLoader.getInstance(getActivity()).DisplayImage(imageUrl, headview, false);
            }
            headName.setText(name);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onClick(View v) {
        // Only the discussion content row is registered with this listener.
        if (v.getId() == R.id.rl_discussion_content) {
            Intent intent = new Intent(getActivity(), ShowDiscussionMemberActivity.class);
            intent.putExtra("targetId", targetId);
            // Request code 1 pairs with result code 4444 in onActivityResult, which means members
            // were removed.
            startActivityForResult(intent, 1);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Member-list result: the data carries the discussion id and the ids that were removed.
        if (requestCode == 1 && resultCode == 4444) {
            if (data != null) {
                final String targetId = data.getStringExtra("targetId");
                ArrayList<String> deleteMemberIds = data.getStringArrayListExtra("deleteMemberIds");

                if (memberIds != null) {
                    // The new count is the old list size minus the removed ids. For example 8
                    // members with 2 removed gives "6人". This text uses a literal unit instead of
                    // the R.string.person resource used at first load.
                    tv_discussion_total.setText((memberIds.size() - deleteMemberIds.size()) + "人");
                }
                // All six slots are cleared before reloading. Otherwise slots beyond the new
                // member count would keep the heads of removed people.
                rI_NO1.setVisibility(View.INVISIBLE);
                round_text1.setVisibility(View.GONE);
                tv_NO1_name.setText("");
                rI_NO2.setVisibility(View.INVISIBLE);
                round_text2.setVisibility(View.GONE);
                tv_NO2_name.setText("");
                rI_NO3.setVisibility(View.INVISIBLE);
                round_text3.setVisibility(View.GONE);
                tv_NO3_name.setText("");
                rI_NO4.setVisibility(View.INVISIBLE);
                round_text4.setVisibility(View.GONE);
                tv_NO4_name.setText("");
                rI_NO5.setVisibility(View.INVISIBLE);
                round_text5.setVisibility(View.GONE);
                tv_NO5_name.setText("");
                rI_NO6.setVisibility(View.INVISIBLE);
                round_text6.setVisibility(View.GONE);
                tv_NO6_name.setText("");
                initDiscussionData(targetId);
            }
        } else if (requestCode == ADD_NEW_MEMBER_FOR_CONVERSATION) {
            //完成选人后创建讨论组
            String operationStatus = EMobileApplication.mPref.getString("operationStatus", "2");
            // Acts only when the stored "operationStatus" is "0". When the selection is non-empty
            // it is set back to "2" below, so the same selection is not applied twice.
            if ("0".equals(operationStatus)) {
                EMobileTask.doAsync(getActivity(), null, getString(R.string.create_chat), new Callable<ArrayList<Map<String, String>>>() {
                    @Override
                    public ArrayList<Map<String, String>> call() throws Exception {
                        // Reads the selected people in picker order, then clears the selection in
                        // the same background call so the next picker starts empty.
                        ArrayList<Map<String, String>> peoples = SQLTransaction.getInstance().selectedList("SelectedOrder");
                        //执行完后恢复所有选中人为不选中
                        SQLTransaction.getInstance().resetPeopleUnseletect();
                        return peoples;
                    }
                }, new Callback<ArrayList<Map<String, String>>>() {
                    @Override
                    public void onCallback(ArrayList<Map<String, String>> result) {
                        //创建讨论组
                        if (result != null && result.size() != 0) {
                            String ryudid = EMobileApplication.mPref.getString("ryudid", "");
                            List<String> targetUserIds = new ArrayList<String>();
                            StringBuilder sb = new StringBuilder();
                            for (int i = 0; i < result.size(); i++) {
                                // Each pick becomes "<ID>|<ryudid>", the same id form used for the
                                // sender. The names are joined with commas to make the discussion
                                // name, so picks "A" and "B" give "A,B".
                                String id = result.get(i).get("ID") + "|" + ryudid;
                                String name = result.get(i).get("Name");
                                targetUserIds.add(id);
                                sb.append(name);
                                if (i < result.size() - 1) {
                                    sb.append(",");
                                }
                            }
                            // The host intent's data carries the current conversation's targetId.
                            // In a private chat this is the partner, and in a discussion it is the
                            // discussion id.
                            String mDiscussionId = getActivity().getIntent().getData().getQueryParameter("targetId");
                            EMobileApplication.mPref.edit().putString("operationStatus", "2").commit();

                            //私聊界面选人后发起讨论组
                            if (mConversationType == Conversation.ConversationType.PRIVATE) {
                                String TargetId = mDiscussionId;
                                //判断目标用户和自己是否已在列表中
                                String senderUserId = Constants.contactItem.id + "|" + ryudid;
                                // With fewer than two picks, the partner is added and named, but
                                // only if neither the partner nor the user was picked. For example
                                // picking only X in a chat with P creates a discussion of X and P
                                // named "X,<P's name>". Otherwise a "member exists" toast is shown
                                // and nothing is created.
                                if (targetUserIds.size() < 2) {
                                    if (!targetUserIds.contains(TargetId) && !targetUserIds.contains(senderUserId)) {
                                        targetUserIds.add(TargetId);
                                        sb.append(",");
                                        // The partner id is cut before "|" to look up the display
                                        // name locally.
                                        int indexOf = TargetId.indexOf("|");
                                        String realId = TargetId.substring(0, indexOf);
                                        String targetName = SQLTransaction.getInstance().queryNameByID(realId);
                                        sb.append(targetName);
                                        RongIM.getInstance().createDiscussionChat(getActivity(), targetUserIds, sb.toString());
                                    } else {
                                        Toast.makeText(getActivity(), getResources().getString(R.string.member_exist), Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    //如果添加一个目标用户到讨论组
                                    if (!targetUserIds.contains(TargetId) && !targetUserIds.contains(senderUserId)) {
                                        targetUserIds.add(TargetId);
                                        RongIM.getInstance().createDiscussionChat(getActivity(), targetUserIds, sb.toString());
                                    } else {
                                        if (targetUserIds.contains(TargetId) && targetUserIds.contains(senderUserId)) {
                                            if (targetUserIds.size() > 2) {
                                                RongIM.getInstance().createDiscussionChat(getActivity(), targetUserIds, sb.toString());
                                            }
                                        } else if (targetUserIds.contains(TargetId)) {
                                            RongIM.getInstance().createDiscussionChat(getActivity(), targetUserIds, sb.toString());
                                        } else {
                                            targetUserIds.add(TargetId);
                                            RongIM.getInstance().createDiscussionChat(getActivity(), targetUserIds, sb.toString());
                                        }
                                    }
                                }
                            } else {
                                //讨论组增加人员
                                if (StringUtil.isEmpty(mDiscussionId)) {
                                    // If the host intent has no targetId, it is read from the URI
                                    // of the first fragment in the support manager, which must be
                                    // a UriFragment.
                                    UriFragment fragment = (UriFragment) getActivity().getSupportFragmentManager().getFragments().get(0);
                                    mDiscussionId = fragment.getUri().getQueryParameter("targetId");
                                }
                                // On success the settings pane closes. Any error, whatever its
                                // code, shows the "member exists" toast.
                                RongIM.getInstance().getRongIMClient().addMemberToDiscussion(mDiscussionId, targetUserIds, new RongIMClient.OperationCallback() {
                                    @Override
                                    public void onSuccess() {
                                        ((WorkCenterPadActivity) getActivity()).removeRightFragMent(ConversationSettingFragment.this);
                                    }

                                    @Override
                                    public void onError(RongIMClient.ErrorCode errorCode) {
                                        Toast.makeText(getActivity(), getResources().getString(R.string.member_exist), Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }

                        }
                    }
                }, new Callback<Exception>() {
                    @Override
                    public void onCallback(Exception callbackValue) {

                    }
                }, false, true);
            }
        }

    }

    /**
     * Hook required by BaseFragment. This pane supplies no left menu view.
     */
    @Override
    public View leftMenuId() {
        return null;
    }

    @Override
    public void firstNotLoadedDestroy() {

    }

    @Override
    public void updateMenu() {

    }

    /**
     * Removes the library's nested setting fragments by their container ids so they are not left
     * orphaned. commitAllowingStateLoss lets this run even after state was saved. The add-member
     * fragment is removed only for private conversations.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (mConversationType == Conversation.ConversationType.PRIVATE) {
            ConversationAddMemberFragment cf = (ConversationAddMemberFragment) getFragmentManager().findFragmentById(R.id.de_fr_add_friend);
            if (cf != null) {
                getFragmentManager().beginTransaction().remove(cf).commitAllowingStateLoss();
            }
        }
        ClearConversationMsgFragment cf1 = (ClearConversationMsgFragment) getFragmentManager().findFragmentById(R.id.de_fr_clear);
        if (cf1 != null) {
            getFragmentManager().beginTransaction().remove(cf1).commitAllowingStateLoss();
        }
        SetConversationNotificationFragment cf2 = (SetConversationNotificationFragment) getFragmentManager().findFragmentById(R.id.de_fr_set_conver);
        if (cf2 != null) {
            getFragmentManager().beginTransaction().remove(cf2).commitAllowingStateLoss();
        }
        SetConversationToTopFragment cf3 = (SetConversationToTopFragment) getFragmentManager().findFragmentById(R.id.de_fr_to_top);
        if (cf3 != null) {
            getFragmentManager().beginTransaction().remove(cf3).commitAllowingStateLoss();
        }
    }
/**
 * Releases the title receiver registered in onCreateView. Any exception from the unregister call
 * is printed and swallowed so destruction continues.
 */
@Override
public void onDestroy() {
    super.onDestroy();
    try {
        if (receiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        }
    } catch (Exception e) {
        e.printStackTrace();
    }

}
   /**
    * Inner class, so it writes straight to this fragment's title view. It is registered only for
    * discussions.
    */
   class EditSuccessBroadCastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Reads the new title from the "newTitle" extra of the broadcast.
            String newTitle = intent.getStringExtra("newTitle");

            tv_discussion_title.setText(newTitle);
        }
    }
}
