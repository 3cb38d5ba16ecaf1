/*
 * Shows one tab of a paged list of DingWorkItem records read from the local SQLite store through
 * SQLTransaction, choosing the query by the position argument given to newInstance. loadData
 * fetches a page of loadCount rows through EMobileTask, reverses it and inserts it at the head of
 * listDatas, which DingAdapter renders. Scrolling back to the top while idle or flinging fetches
 * the next page, until a short page clears hasNext. Each row shows confirmation and reply state
 * for the current user in Constants.contactItem, and its buttons open details, open the
 * confirmation list, or post a confirmation to the server and rewrite that item's rows in the
 * DingWork and DingReply tables. Two receivers, registered in onCreate and unregistered in
 * onDestroy, mark an item that has a new reply and reload the list from page 1. isSureTag makes
 * the first update broadcast after a successful confirmation skip that reload.
 */
package com.valberen.view.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvivik.pad.R;
import com.calvivik.pad.WorkCenterPadActivity;
import com.calvivik.view.DingSureDetailActivity;
import com.calvivik.view.adapter.SwipeBaseAdapter;
import com.calvivik.view.bean.DingWorkItem;
import com.calvivik.view.bean.ReciverItem;
import com.calvivik.view.http.EMobileHttpClientData;
import com.calvivik.view.sqlite.EM_DBHelper;
import com.calvivik.view.sqlite.SQLTransaction;
import com.calvivik.view.task.Callback;
import com.calvivik.view.task.EMobileTask;
import com.calvivik.view.util.Constants;
import com.calvivik.view.util.ExceptionWorkAndToast;
import com.calvivik.view.widget.PullRefreshAndBottomLoadListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

public class SuperAwesomeCardFragment extends Fragment {
    
    /**
     * Built once in onCreateView, together with the header row that is shown while a page is
     * loading.
     */
    private PullRefreshAndBottomLoadListView list_view;
    private RelativeLayout rl_no_data;
    /**
     * The same list object is handed to DingAdapter, so loads change it in place and then call
     * notifyDataSetChanged; each new page is inserted at index 0.
     */
    private List<DingWorkItem> listDatas = new ArrayList<DingWorkItem>();
    private DingAdapter adapter;
    /**
     * Cleared when a page returns fewer than loadCount rows and set back to true only by
     * DingUpdateBroadeCast; while it is false, loadData and the scroll listener do nothing.
     */
    private boolean hasNext = true;
    /**
     * Guards against overlapping loads: loadData sets it before the query starts, and the result
     * and exception callbacks clear it.
     */
    private boolean isLoading;
    
    private ReplyTagBroadcast updateReplyTagreceiver;
    private static final String ARG_POSITION = "position";
    /**
     * Read from the arguments in onCreate: 0, 1 and any other value select the three different
     * queries in loadData, and 1 also makes rows show the current user's lastname as the sender.
     */
    private int position; // 标识被点击的是哪个item
    private int currIndex;// 当前加载到的位置
    /**
     * A page shorter than this ends paging; with 6, a page of 4 rows is the last one requested.
     */
    private int loadCount = 6;// 设定每次加载的数据条数
    /**
     * Cached root view: onCreateView inflates it and starts the first load only while this is
     * null, so a recreated view hierarchy reuses it without loading again.
     */
    private View view;
    private View headView;
    /**
     * Set after the server accepts a confirmation; DingUpdateBroadeCast then skips one reload and
     * resets the flag.
     */
    private boolean isSureTag = false;
    /**
     * Id of the item that last got a new reply according to ReplyTagBroadcast; the row whose
     * dingId equals it shows iv_reply_tag.
     */
    private String service_ding_id;
    private DingUpdateBroadeCast dingUpdateReciver;
    /**
     * 查询条数起始数
     */
    private int i = 1;
    
    /**
     * Stores the tab index in the arguments Bundle, which onCreate reads back; a fragment built
     * without these arguments fails in onCreate, because getArguments() returns null.
     */
    public static SuperAwesomeCardFragment newInstance(int position) {
        SuperAwesomeCardFragment f = new SuperAwesomeCardFragment();
        Bundle b = new Bundle();
        b.putInt(ARG_POSITION, position);
        f.setArguments(b);
        return f;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Reply notices arrive through the process-local LocalBroadcastManager, while the update
        // broadcast below is registered on the activity as an ordinary broadcast; onDestroy
        // unregisters each through the same mechanism.
        IntentFilter filter = new IntentFilter("Ding_Reply_Update_Tag");
        updateReplyTagreceiver = new ReplyTagBroadcast();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateReplyTagreceiver, filter);
        
        IntentFilter UpDatafilter = new IntentFilter("Ding_Updata_tag");
        dingUpdateReciver = new DingUpdateBroadeCast();
        getActivity().registerReceiver(dingUpdateReciver, UpDatafilter);
        
        position = getArguments().getInt(ARG_POSITION);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (view == null) {
            view = inflater.inflate(R.layout.work_center_list_content, container, false);
            view.setBackgroundColor(getResources().getColor(R.color.grey8));
            //隐藏界面文字和搜索图标
            view.findViewById(R.id.head_layout).setVisibility(View.GONE);
            view.findViewById(R.id.ic_search).setVisibility(View.GONE);
            list_view = (PullRefreshAndBottomLoadListView) view.findViewById(R.id.list_view);
            rl_no_data = (RelativeLayout) view.findViewById(R.id.rl_no_data);
            // The header is added before setAdapter, so it occupies list position 0 and data rows
            // start at 1, which the selection offset in loadData's result callback relies on.
            headView = (LinearLayout) inflater.inflate(R.layout.top_more_list_head, null);
            headView.setBackgroundColor(getResources().getColor(R.color.grey8));
            list_view.addHeaderView(headView);
            list_view.setHasNext(false);
            
            AbsListView.OnScrollListener listener = new AbsListView.OnScrollListener() {
                
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    
                    // Paging is pulled from the top: when the list settles or flings while its
                    // first visible position is 0 (the header), the next page is requested. Touch
                    // scrolling is excluded, so loading waits until the finger lifts; an idle
                    // state also refreshes the adapter.
                    if (hasNext) {
                        if (!isLoading) {
                            if (adapter != null && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                                adapter.notifyDataSetChanged();
                            }
                            if (!isLoading && view.getFirstVisiblePosition() == 0 && scrollState != AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                                loadData();
                            }
                        }
                    }
                }
                
                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    
                }
                
            };
            list_view.setOnScrollListener(listener);
            
            // The adapter keeps a reference to listDatas itself, which loadData fills; the first
            // page is requested right after the adapter is attached.
            adapter = new DingAdapter(listDatas);
            list_view.setAdapter(adapter);
            loadData();
        }
        
        return view;
    }
    
    private void loadData() {
        // Returns at once while a load is running or after the last page; isLoading stays true
        // until one of the callbacks below clears it.
        if (!isLoading && hasNext) {
            isLoading = true;
            headView.setVisibility(View.VISIBLE);
            // doAsync is given the query as a Callable, a Callback for its resulting list and a
            // Callback for an Exception; the header row stays visible until one of them runs.
            EMobileTask.doAsync(getActivity(), null, null, new Callable<List<DingWorkItem>>() {
                
                @Override
                public List<DingWorkItem> call() throws Exception {
                    List<DingWorkItem> allDatas = new ArrayList<DingWorkItem>();
                    
                    // i is the 1-based page number and loadCount the page size for every query.
                    // Tab 0 and the fallback tab also resolve each sender's name by id; tab 1 does
                    // not, because its rows show the current user's lastname instead.
                    if (position == 0) {
                        allDatas = SQLTransaction.getInstance().queryNumberDingdataById(Constants.contactItem.id, i, loadCount);
                        for (DingWorkItem item : allDatas) {
                            String sendUserName = SQLTransaction.getInstance().queryNameByID(item.sendId);
                            item.sendUserName = sendUserName;
                        }
                        currIndex = allDatas.size();
                    } else if (position == 1) {
                        allDatas = SQLTransaction.getInstance().queryMyDingById(Constants.contactItem.id, i, loadCount);
                        currIndex = allDatas.size();
                    } else {
                        allDatas = SQLTransaction.getInstance().queryReciverDingById(Constants.contactItem.id, i, loadCount);
                        for (DingWorkItem item : allDatas) {
                            String sendUserName = SQLTransaction.getInstance().queryNameByID(item.sendId);
                            item.sendUserName = sendUserName;
                        }
                        currIndex = allDatas.size();
                    }
                    // Each reversed page is inserted as a block at index 0, so a page fetched
                    // later ends up above the pages fetched before it.
                    Collections.reverse(allDatas);    //Collections.reverse()可以翻转集合中的元素 
                    return allDatas;
                }
            }, new Callback<List<DingWorkItem>>() {
                
                @Override
                public void onCallback(List<DingWorkItem> result) {
                    //其次把当前页数据加入集合中
                    try {
                        // An empty first page means there is nothing to show, so the list is
                        // swapped for rl_no_data. An empty later page only hides the header and
                        // leaves i and hasNext unchanged, so the next qualifying scroll queries
                        // the same page again.
                        if (result == null || result.size() == 0) {
                            if (i == 1) {//此人从未收到过雇员活动
                                rl_no_data.setVisibility(View.VISIBLE);
                                list_view.setVisibility(View.GONE);
                                headView.setVisibility(View.INVISIBLE);
                                isLoading = false;
                            } else {
                                headView.setVisibility(View.INVISIBLE);
                                isLoading = false;
                            }
                        } else {
                            list_view.setVisibility(View.VISIBLE);
                            rl_no_data.setVisibility(View.GONE);
                            
                            int addNum = result.size();
                            // Only a short page ends paging. A full page of exactly loadCount rows
                            // keeps hasNext true, and if no more rows exist, the next request
                            // comes back empty.
                            if (addNum < loadCount) {
                                hasNext = false;
                            }
                            // The page is added only if at least one of its items is not already
                            // in the list by DingWorkItem.equals; a page that is wholly present is
                            // dropped, but i still advances.
                            if (!listDatas.containsAll(result)) {
                                listDatas.addAll(0, result);
                            }
                            
                            adapter.notifyDataSetChanged();
                            // Keeps the reading position instead of jumping to the new rows: with
                            // the header at 0 and 6 new rows at 1 to 6, the former first row is
                            // now at 7, and position 8 is placed headView's height from the top.
                            list_view.setSelectionFromTop(addNum + 2, headView.getHeight());
                            headView.setVisibility(View.INVISIBLE);
                            isLoading = false;
                            // The page number advances only after a non-empty result.
                            i++;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, new Callback<Exception>() {
                
                @Override
                public void onCallback(Exception pCallbackValue) {
                    // After a failed query, the list is hidden only if nothing was loaded before;
                    // earlier pages stay visible, and i and hasNext are unchanged, so a later
                    // scroll retries the same page.
                    headView.setVisibility(View.INVISIBLE);
                    if (listDatas == null || listDatas.isEmpty()) {
                        list_view.setVisibility(View.GONE);
                        rl_no_data.setVisibility(View.VISIBLE);
                    }
                    isLoading = false;
                }
            });
        }
    }
    
    /**
     * Binds each DingWorkItem to a ding_detail_item row through a Holder and wires the row's three
     * click targets to that item.
     */
    class DingAdapter extends SwipeBaseAdapter {
        
        public DingAdapter(List datas) {
            super();
            this.datas = datas;
        }
        
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            
            Holder holder;
            View view = convertView;
            // A new row caches its child views in a Holder stored as the view tag; a recycled
            // convertView reuses that Holder, so every visibility and drawable set below has to be
            // set again for each item.
            if (convertView == null) {
                holder = new Holder();
                view = View.inflate(getActivity(), R.layout.ding_detail_item, null);
                holder.title = (TextView) view.findViewById(R.id.title);
                holder.isnew = (ImageView) view.findViewById(R.id.isnew);
                holder.iv_reply_tag = (ImageView) view.findViewById(R.id.iv_reply_tag);
                holder.user_time = (TextView) view.findViewById(R.id.user_time);
                holder.reply_image = view.findViewById(R.id.reply_image);
                holder.reply_text_num = (TextView) view.findViewById(R.id.reply_text_num);
                holder.all_sure = (TextView) view.findViewById(R.id.all_sure);
                holder.reply_layout = (LinearLayout) view.findViewById(R.id.reply_layout);
                holder.sure_receive = view.findViewById(R.id.sure_receive);
                holder.all_sure_image = (ImageView) view.findViewById(R.id.all_sure_image);
                holder.progress = (ProgressBar) view.findViewById(R.id.progress);
                holder.reply_state_layout = (RelativeLayout) view.findViewById(R.id.reply_state_layout);
                holder.line = view.findViewById(R.id.line);
                holder.work_msg_time = (TextView) view.findViewById(R.id.work_msg_time);
                holder.sure_all_line = view.findViewById(R.id.sure_all_line);
                
                view.setTag(holder);
            } else {
                holder = (Holder) view.getTag();
            }
            
            final DingWorkItem item = (DingWorkItem) datas.get(position);
            // Clears state left by the previous item bound to this recycled row; the branches
            // below then show only what applies to this item.
            holder.all_sure.setCompoundDrawables(null, null, null, null);
            holder.progress.setVisibility(View.GONE);
            holder.sure_all_line.setVisibility(View.GONE);
            holder.line.setVisibility(View.GONE);
            holder.iv_reply_tag.setVisibility(View.INVISIBLE);
            // Only the item named by the last ReplyTagBroadcast gets the tag; equals with a null
            // service_ding_id is false, so no row shows it before any broadcast.
            if (item.dingId.equals(service_ding_id)) {
                holder.iv_reply_tag.setVisibility(View.VISIBLE);
            }
            holder.title.setText(item.dingContent);
            String sendUserName;
            // SuperAwesomeCardFragment.this.position is the tab index; the position parameter of
            // getView is the row index and shadows it.
            if (SuperAwesomeCardFragment.this.position == 1) {
                sendUserName = Constants.contactItem.lastname;
            } else {
                sendUserName = item.sendUserName;
            }
            holder.user_time.setText(sendUserName + "  " + item.dingTime);
            holder.work_msg_time.setText(item.dingTime);
            
            final List<DingWorkItem.DingReplysItem> dingReplys = item.dingReplys;
            final List<ReciverItem> dingRecivers = item.dingRecivers;
            String confirm = null;
            
            // Rows sent by the current user: the user's own confirm flag is looked up among the
            // recipients. It stays null when the sender is not a recipient, which leads to the
            // final else branch.
            if (item.sendId.equals(Constants.contactItem.id)) {
                for (ReciverItem reciverItem : dingRecivers) {
                    if (reciverItem.userid.equals(Constants.contactItem.id)) {
                        confirm = reciverItem.confirm;
                        break;
                    }
                }
                // A sender who is also an unconfirmed recipient sees only the confirm button and
                // the new marker, without reply or confirmation counts.
                if ("false".equals(confirm)) {
                    holder.reply_state_layout.setVisibility(View.GONE);
                    holder.sure_receive.setVisibility(View.VISIBLE);
                    holder.all_sure.setVisibility(View.GONE);
                    holder.all_sure_image.setVisibility(View.GONE);
                    holder.line.setVisibility(View.VISIBLE);
                    holder.isnew.setVisibility(View.VISIBLE);
                    holder.sure_all_line.setVisibility(View.GONE);
                    
                } else if ("true".equals(confirm)) {
                    // unSureList collects recipients whose confirm is "false"; in this branch the
                    // sender is a confirmed recipient, so the sender is not among them.
                    List<String> unSureList = new ArrayList<String>();
                    for (ReciverItem ReItem : dingRecivers) {
                        if (ReItem.confirm.equals("false")) {
                            unSureList.add(ReItem.userid);
                        }
                    }
                    holder.reply_state_layout.setVisibility(View.VISIBLE);
                    holder.sure_receive.setVisibility(View.GONE);
                    holder.all_sure.setVisibility(View.VISIBLE);
                    holder.all_sure_image.setVisibility(View.GONE);
                    holder.isnew.setVisibility(View.INVISIBLE);
                    holder.line.setVisibility(View.GONE);
                    holder.sure_all_line.setVisibility(View.VISIBLE);
                    
                    if (dingReplys.size() == 0 || dingReplys == null) {
                        holder.reply_text_num.setText(R.string.page_to_deatil);
                    } else {
                        holder.reply_text_num.setText(dingReplys.size() + getActivity().getResources().getQuantityString(R.plurals.response, dingReplys.size()));
                        
                    }
                    // With no unconfirmed recipients, the all-confirmed drawable is shown, bounded
                    // to its minimum size because setCompoundDrawables draws with the bounds as
                    // given.
                    if (unSureList.size() == 0) {//全部确认
                        Drawable dra = getResources().getDrawable(R.drawable.all_sure);
                        holder.all_sure.setText(R.string.confirmed_all);
                        holder.progress.setVisibility(View.GONE);
                        dra.setBounds(0, 0, dra.getMinimumWidth(), dra.getMinimumHeight());
                        holder.all_sure.setCompoundDrawables(dra, null, null, null);
                    } else {//未全部确认
                        holder.all_sure.setCompoundDrawables(null, null, null, null);
                        // When every recipient is unconfirmed, the progress bar stays hidden.
                        // Otherwise it shows confirmed over total: for example, 5 recipients with
                        // 2 unconfirmed give progress 3 of 5 and the text 2, the person plural and
                        // not_confirmed.
                        if (unSureList.size() == dingRecivers.size()) {
                            
                            holder.progress.setVisibility(View.GONE);
                            holder.all_sure.setText(unSureList.size()
                                    + getActivity().getResources().getQuantityString(R.plurals.person_or_persons, unSureList.size())
                                    + " " + getActivity().getResources().getString(R.string.not_confirmed));
                        } else {
                            
                            holder.progress.setVisibility(View.VISIBLE);
                            holder.progress.setMax(dingRecivers.size());
                            holder.progress.setProgress(dingRecivers.size() - unSureList.size());
                            holder.all_sure.setText(unSureList.size()
                                    + getActivity().getResources().getQuantityString(R.plurals.person_or_persons, unSureList.size())
                                    + " " + getActivity().getResources().getString(R.string.not_confirmed));
                        }
                    }
                } else {
                    holder.isnew.setVisibility(View.INVISIBLE);
                    holder.reply_state_layout.setVisibility(View.VISIBLE);
                    holder.sure_receive.setVisibility(View.GONE);
                    holder.all_sure.setVisibility(View.VISIBLE);
                    holder.all_sure_image.setVisibility(View.GONE);
                    holder.sure_all_line.setVisibility(View.VISIBLE);
                    holder.progress.setVisibility(View.GONE);
                    // Sender who is not a recipient: sureList counts recipients whose confirm is
                    // "true", and comparing its size with the recipient count picks all confirmed,
                    // none confirmed or some confirmed. With no recipients, both sizes are 0 and
                    // the all-confirmed case is taken.
                    List<String> sureList = new ArrayList<String>();
                    for (ReciverItem reciverItem : dingRecivers) {
                        if (reciverItem.confirm.equals("true")) {
                            sureList.add(reciverItem.confirm);
                        }
                    }
                    if (dingReplys.size() == 0 || dingReplys == null) {
                        
                        holder.reply_text_num.setText(R.string.page_to_deatil);
                    } else {
                        holder.reply_text_num.setText(dingReplys.size() + getActivity().getResources().getQuantityString(R.plurals.response, dingReplys.size()));
                        
                    }
                    if (sureList.size() == dingRecivers.size()) {//全部确认
                        Drawable dra = getResources().getDrawable(R.drawable.all_sure);
                        dra.setBounds(0, 0, dra.getMinimumWidth(), dra.getMinimumHeight());
                        holder.all_sure.setCompoundDrawables(dra, null, null, null);
                        holder.all_sure.setText(R.string.confirmed_all);
                        holder.progress.setVisibility(View.GONE);
                        
                    } else if (sureList.size() == 0) {//无人确认
                        
                        holder.progress.setVisibility(View.GONE);
                        holder.all_sure.setText(dingRecivers.size()
                                + getActivity().getResources().getQuantityString(R.plurals.person_or_persons, dingRecivers.size())
                                + " " + getActivity().getResources().getString(R.string.not_confirmed));
                        holder.all_sure.setCompoundDrawables(null, null, null, null);
                    } else {//部分人确认
                        
                        holder.progress.setVisibility(View.VISIBLE);
                        holder.progress.setMax(dingRecivers.size());
                        // Here progress is the confirmed count directly: for example, 2 of 5, with
                        // the text giving the 3 still unconfirmed.
                        holder.progress.setProgress(sureList.size());
                        holder.all_sure.setText(dingRecivers.size() - sureList.size()
                                + getActivity().getResources().getQuantityString(R.plurals.person_or_persons, dingRecivers.size() - sureList.size())
                                + " " + getActivity().getResources().getString(R.string.not_confirmed));
                        holder.all_sure.setCompoundDrawables(null, null, null, null);
                        
                    }
                }
            } else {
                // Rows sent by someone else: the current user's own flag decides between the
                // confirm button and the confirmed state, and any value other than "false" counts
                // as confirmed.
                for (ReciverItem reciverItem : dingRecivers) {
                    if (reciverItem.userid.equals(Constants.contactItem.id)) {
                        confirm = reciverItem.confirm;
                        break;
                    }
                }
                if (confirm.equals("false")) { //未确认
                    holder.isnew.setVisibility(View.VISIBLE);
                    holder.reply_state_layout.setVisibility(View.GONE);
                    holder.sure_receive.setVisibility(View.VISIBLE);
                    holder.all_sure.setVisibility(View.GONE);
                    holder.all_sure_image.setVisibility(View.GONE);
                    holder.line.setVisibility(View.VISIBLE);
                    holder.sure_all_line.setVisibility(View.GONE);
                    
                } else { //已确认
                    
                    // Confirmed recipients see all_sure_image instead of the all_sure count text,
                    // together with the reply count.
                    holder.isnew.setVisibility(View.INVISIBLE);
                    holder.reply_state_layout.setVisibility(View.VISIBLE);
                    holder.sure_receive.setVisibility(View.GONE);
                    holder.all_sure.setVisibility(View.GONE);
                    holder.line.setVisibility(View.GONE);
                    holder.sure_all_line.setVisibility(View.VISIBLE);
                    holder.all_sure_image.setVisibility(View.VISIBLE);
                    List<String> sureList = new ArrayList<String>();
                    for (ReciverItem reciverItem : dingRecivers) {
                        if (reciverItem.confirm.equals("true")) {
                            sureList.add(reciverItem.confirm);
                        }
                    }
                    if (dingReplys.size() == 0 || dingReplys == null) {
                        
                        holder.reply_text_num.setText(R.string.page_to_deatil);
                    } else {
                        holder.reply_text_num.setText(dingReplys.size() + getActivity().getResources().getQuantityString(R.plurals.response, dingReplys.size()));
                        
                    }
                }
            }
            
            // Listeners are set again on every bind, replacing those of the previous item on a
            // recycled row, so each closure acts on the current item.
            holder.reply_state_layout.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    //跳转到消息详情
                    v.findViewById(R.id.iv_reply_tag).setVisibility(View.INVISIBLE);
                    // The item id is passed both in the bundle under Reply_datas and as an
                    // argument to addFragment; the cast requires the host activity to be
                    // WorkCenterPadActivity.
                    Bundle bundle = new Bundle();
                    bundle.putString("Reply_datas", item.dingId);
                    ((WorkCenterPadActivity) getActivity()).addFragment("-1006", null, getActivity().getString(R.string.details), null, item.dingId, R.id.right, false, bundle);
                }
            });
            
            holder.all_sure.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    //跳转到确认详情界面
                    Intent intent = new Intent(getActivity(), DingSureDetailActivity.class);
                    // DingSureDetailActivity receives the item id under Service_ding_msg_id.
                    intent.putExtra("Service_ding_msg_id", item.dingId);
                    startActivity(intent);
                }
            });
            
            holder.sure_receive.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    //点击后向服务器确认接收，并更新本地数据库
                    EMobileTask.doAsync(getActivity(), null, getString(R.string.doc_net_request), new Callable<Boolean>() {
                        
                        @Override
                        public Boolean call() throws Exception {
                            // Posts a confirm action for this item's id to the ding plugin
                            // endpoint; a null response makes call return false, which leads to
                            // the retry toast, and the database is left untouched.
                            JSONObject object = EMobileHttpClientData.setData2Services(getActivity(),
                                    null, item.dingId, "confirm", "/mobile/plugin/ding/postjson.jsp");
                            if (object != null) {
                                // Every field is read with getString or getJSONArray, which throw
                                // JSONException when the key is missing, so a response lacking any
                                // of them stops before the database is touched; the replyUpdate
                                // value is discarded but still checked this way.
                                JSONObject dingObj = object.getJSONObject("ding");
                                
                                String content = dingObj.getString("content");
                                JSONArray ReciversArray = dingObj.getJSONArray("dingRecivers");
                                JSONArray ReplysArray = dingObj.getJSONArray("dingReplys");
                                String dingId = dingObj.getString("id");
                                String messageId = dingObj.getString("messageid");
                                String operateDate = dingObj.getString("operateDate");
                                dingObj.getString("replyUpdate");
                                String conversationId = dingObj.getString("scopeid");
                                String sendId = dingObj.getString("sendid");
                                // 转义单引号，用于拼接SQL
                                String safeDingId = dingId.replace("'", "''");
                                // Everything from here to the last endTransaction runs inside this
                                // outer transaction, committed only if setTransactionSuccessful is
                                // reached; the finally block ends it in every case, rolling back
                                // on an exception.
                                EM_DBHelper.getEMDBHelper().getSQLDatabase().beginTransactionNonExclusive();
                                try {
                                //如果数据库有一样的service_ding_msgId的消息了，删除数据
                                List<Map<String, String>> queryData;
                                
                                // Existing DingWork rows for this id are removed so the inserts
                                // below replace them instead of duplicating them; DingReply rows
                                // are handled the same way next.
                                String sql = "select * from DingWork where service_ding_msgId = " + "'" + safeDingId + "'";
                                queryData = EM_DBHelper.getEMDBHelper().queryBySql(sql);
                                if (queryData.size() != 0) {
                                    //说明有数据
                                    EM_DBHelper.getEMDBHelper().getSQLDatabase().beginTransactionNonExclusive();
                                    EM_DBHelper.getEMDBHelper().delete("DingWork", "service_ding_msgId = " + "'" + safeDingId + "'");
                                    EM_DBHelper.getEMDBHelper().getSQLDatabase().setTransactionSuccessful();
                                    EM_DBHelper.getEMDBHelper().getSQLDatabase().endTransaction();
                                }
                                String sql1 = "select * from DingReply where servicer_dingId = " + "'" + safeDingId + "'";
                                ArrayList<Map<String, String>> ReplysData = EM_DBHelper.getEMDBHelper().queryBySql(sql1);
                                if (ReplysData.size() != 0) {
                                    EM_DBHelper.getEMDBHelper().getSQLDatabase().beginTransactionNonExclusive();
                                    EM_DBHelper.getEMDBHelper().delete("DingReply", "servicer_dingId = " + "'" + safeDingId + "'");
                                    EM_DBHelper.getEMDBHelper().getSQLDatabase().setTransactionSuccessful();
                                    EM_DBHelper.getEMDBHelper().getSQLDatabase().endTransaction();
                                }
                                //保存数据库
                                // DingWork stores one row per recipient, repeating the ding's own
                                // fields on each row. The deletes and all inserts for both tables
                                // share one transaction.
                                for (int i = 0; i < ReciversArray.length(); i++) {
                                    JSONObject jsonObject = ReciversArray.getJSONObject(i);
                                    String confirm = jsonObject.getString("confirm");
                                    String ReceiverId = jsonObject.getString("userid");
                                    Map<String, String> map = new HashMap<String, String>();
                                    map.put("conversationid", conversationId);
                                    map.put("messageId", messageId);
                                    map.put("service_ding_msgId", dingId);
                                    map.put("ding_sendId", sendId);
                                    map.put("ding_confirm", confirm);
                                    map.put("ding_content", content);
                                    map.put("ding_time", operateDate);
                                    map.put("ding_reciver", ReceiverId);
                                    EM_DBHelper.getEMDBHelper().insert("DingWork", map);
                                }
                                // Each reply row is stored under the dingid carried by that
                                // reply's own JSON object.
                                for (int i = 0; i < ReplysArray.length(); i++) {
                                    JSONObject jsonObject = ReplysArray.getJSONObject(i);
                                    
                                    Map<String, String> map = new HashMap<String, String>();
                                    map.put("reply_content", jsonObject.getString("content"));
                                    
                                    map.put("reply_date", jsonObject.getString("operate_date"));
                                    map.put("reply_user_id", jsonObject.getString("userid"));
                                    map.put("servicer_dingId", jsonObject.getString("dingid"));
                                    EM_DBHelper.getEMDBHelper().insert("DingReply", map);
                                }
                                EM_DBHelper.getEMDBHelper().getSQLDatabase().setTransactionSuccessful();
                                } finally {
                                EM_DBHelper.getEMDBHelper().getSQLDatabase().endTransaction();
                                }
                            }
                            return object != null;
                        }
                    }, new Callback<Boolean>() {
                        
                        @Override
                        public void onCallback(Boolean pCallbackValue) {
                            // On success, only the in-memory recipient entry for the current user
                            // is set to "true" and the rows are redrawn, so the list matches the
                            // rewritten tables without a reload; isSureTag then makes the next
                            // update broadcast skip its reload.
                            if (pCallbackValue) {
                                for (ReciverItem RecItem : dingRecivers) {
                                    if (RecItem.userid.equals(Constants.contactItem.id)) {
                                        RecItem.confirm = "true";
                                        list_view.invalidateViews();
                                        isSureTag = true;
                                        break;
                                    }
                                }
                            } else {
                                Toast.makeText(SuperAwesomeCardFragment.this.getActivity(), getString(R.string.load_fail_try_again), Toast.LENGTH_SHORT).show();
                            }
                        }
                        
                    }, new Callback<Exception>() {
                        
                        @Override
                        public void onCallback(Exception pCallbackValue) {
                            // The Exception callback hands the error to ExceptionWorkAndToast.
                            ExceptionWorkAndToast.ExceptionToast(getActivity(), pCallbackValue);
                        }
                    }, false, true);
                }
            });
            return view;
        }
        
        /**
         * Child views of one row, looked up once when the row is inflated and kept in its tag.
         */
        class Holder {
            
            TextView title;
            TextView user_time;
            TextView work_msg_time;
            TextView reply_text_num;
            TextView all_sure;
            ImageView isnew;
            ImageView iv_reply_tag;
            ImageView all_sure_image;
            ProgressBar progress;
            LinearLayout reply_layout;
            View reply_image;
            View sure_receive;
            View line;
            View sure_all_line;
            RelativeLayout reply_state_layout;
        }
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both receivers were registered in onCreate, so each is removed here through the
        // mechanism it was registered with; any exception while unregistering is printed and
        // otherwise ignored.
        try {
            if (updateReplyTagreceiver != null) {
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateReplyTagreceiver);
            }
            if (dingUpdateReciver != null) {
                getActivity().unregisterReceiver(dingUpdateReciver);
            }
        } catch (Exception e) {
            
            e.printStackTrace();
        }
    }
    
    /**
     * Callback contract with one method for an item's reply data and one for its recipient list.
     */
    public interface setOnDingMsgDataListener {
        
        public void setDingReplyData(DingWorkItem item);
        
        public void setDingReciverData(List<ReciverItem> List);
    }
    
    public class DingUpdateBroadeCast extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            // Unless isSureTag is set, this discards all loaded rows and reloads from page 1 with
            // paging enabled again, although loadData does nothing if a load is already running.
            // When isSureTag is set, the broadcast is consumed and the flag cleared.
            if (!isSureTag) {
                listDatas.clear();
                hasNext = true;
                i = 1;
                loadData();
            } else {
                isSureTag = false;
            }
            
        }
        
    }
    
    /**
     * 接收广播，记录有新回复的消息id
     */
    public class ReplyTagBroadcast extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the latest id is kept, and a broadcast without the extra sets it to null; rows
            // pick up the change the next time they are bound.
            service_ding_id = intent.getStringExtra("service_ding_id");
        }
        
    }
}
