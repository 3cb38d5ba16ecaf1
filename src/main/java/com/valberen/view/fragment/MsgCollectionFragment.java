/*
 * Shows the current user's saved messages in a pull-to-refresh list that pages from the server,
 * draws each row according to its message type, and in an edit mode lets the user select rows to
 * resend, move, delete or re-rate. initView first fills listData from a cache file, then posts
 * LOAD_DATA_LISTVIEW to the handler, which sets up the adapter and starts a page-1 request.
 * loadDataFromeServer runs on a worker thread and updates currentpage and hasnext. The refresh
 * callback then replaces listData, while a load-more page is appended through the handler. The
 * adapter and every batch action share listData and the selection list OprationData, and the
 * results of the detail, move and search screens come back through onActivityResult to patch
 * listData.
 */
package com.valberen.view.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvivik.pad.R;
import com.calvivik.pad.WorkCenterPadActivity;
import com.calvivik.view.AsynImage.cache.ImageLoader;
import com.calvivik.view.CollectSearchActivity;
import com.calvivik.view.CollectionDirectoryActivity;
import com.calvivik.view.DownLoadActivity;
import com.calvivik.view.FavoriteItemDetailActivity;
import com.calvivik.view.ResendListActivity;
import com.calvivik.view.RongIMLocationActivity;
import com.calvivik.view.adapter.SwipeBaseAdapter;
import com.calvivik.view.base.BaseFragment;
import com.calvivik.view.bean.ContactItem;
import com.calvivik.view.bean.MsgCollectionBean;
import com.calvivik.view.common.ObjectToFile;
import com.calvivik.view.rongmessage.AttachmentDownLoadMsg;
import com.calvivik.view.rongmessage.CustomShareMessage;
import com.calvivik.view.rongmessage.ShareUserInfoCardMsg;
import com.calvivik.view.sqlite.SQLTransaction;
import com.calvivik.view.task.Callback;
import com.calvivik.view.task.EMobileTask;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.CalUtil;
import com.calvivik.view.util.Constants;
import com.calvivik.view.util.ExceptionWorkAndToast;
import com.calvivik.view.util.StringUtil;
import com.calvivik.view.widget.NewRichContentMessage;
import com.calvivik.view.widget.PullRefreshAndBottomLoadListView;
import com.calvivik.view.widget.RefreshableListView;
import com.calvivik.view.widget.RoundImageView;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import io.rong.imkit.widget.AsyncImageView;
import io.rong.imlib.model.MessageContent;
import io.rong.message.ImageMessage;
import io.rong.message.LocationMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONObject;

/**
 * Serves as its own click listener, refresh listener and load-more listener. onRefresh always
 * restarts at page 1, while loadMoreDatas continues from currentpage, so paging state lives in
 * fields shared between the worker thread and the UI thread.
 */
public class MsgCollectionFragment extends BaseFragment implements OnClickListener, RefreshableListView.OnRefreshListener,
        PullRefreshAndBottomLoadListView.OnLoadMoreDataListener {

    private ImageView iv_up_bottom_line;
    private TextView right_text;
    private PullRefreshAndBottomLoadListView listView;
    private LinearLayout ll_bottom_button;
    private RelativeLayout rl_important_level;
    private RelativeLayout rl_no_data;
    /**
     * Holds the page number of the last request that returned. loadDataFromeServer sets it, so
     * loadMoreDatas asks for currentpage+1, and a refresh sets it back to 1.
     */
    private int currentpage = 1;
    /**
     * Serves both as the page size sent to the server and as the threshold for hasnext. A reply of
     * exactly 8 items means another page may exist, while 5 items marks the last page.
     */
    private int pagesize = 8;
    /**
     * Written on the worker thread by loadDataFromeServer and cleared by the exception callback.
     * Read by the refresh callback and by loadMoreDatas to decide whether the list footer offers
     * more.
     */
    private boolean hasnext = false;
    /**
     * While true, each row shows a checkbox and a tap on the row toggles its selection instead of
     * opening the item.
     */
    private boolean isEditMode = false;
    private CollectionAdapter adapter;
    /**
     * Backing list read directly by CollectionAdapter. It is seeded from the cache file, replaced
     * by refresh and search, appended by load-more, and patched in place by the delete, importance
     * and detail results. Each change needs notifyDataSetChanged on the UI thread.
     */
    private List<MsgCollectionBean> listData = new ArrayList<MsgCollectionBean>();
    /**
     * Holds the beans selected in edit mode. Membership goes through contains and remove, so
     * MsgCollectionBean equality decides what counts as selected. The list is cleared on entering
     * edit mode and after the batch actions.
     */
    private List<MsgCollectionBean> OprationData = new ArrayList<MsgCollectionBean>();
    /**
     * LOAD_DATA_LISTVIEW is a handler message code. TYPE_ON_REFRESH and TYPE_ON_MORE are mode
     * flags for loadData. MOVE_COLLECTION_MSG and OPEN_DETAIL_MAG are request codes for
     * startActivityForResult, used next to the literal 100 for search.
     */
    private static final int LOAD_DATA_LISTVIEW = 1;
    private static final int TYPE_ON_REFRESH = 2;
    private static final int TYPE_ON_MORE = 3;
    private static final int MOVE_COLLECTION_MSG = 4;
    private static final int OPEN_DETAIL_MAG = 5;
    /**
     * Keeps the AsyncTask started by the handler's first load.
     */
    private AsyncTask firstLoadAysTask;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false, because the fragment's returned view is attached by
        // the framework, not by the inflater.
        View view = inflater.inflate(R.layout.msg_collection_activity, container, false);
        // initView needs the inflated view to find its children, and it also schedules the first
        // load.
        initView(view);
        
        return view;
    }

    /**
     * Wraps one page request in EMobileTask. The Callable fetches off the UI thread, and model
     * picks which success callback handles the result. The exception callback is shared by both
     * modes. The returned task lets the caller keep a handle on it.
     */
    private AsyncTask loadData(int model, String currPage,String pageSize) {
        return EMobileTask.doAsyncReturnAsyTask(getActivity(), null, null, 
        asyncCallableOnFresh( currPage,pageSize,model), 
        asyncCallbackOnFresh(model),
        asyncCallbackExceptionOnFresh(model));
    }
    /**
     * Defers the fetch to call(), so the request runs wherever EMobileTask invokes the Callable.
     * The parameters are final so the anonymous class can capture them.
     */
    private Callable<ArrayList<MsgCollectionBean>> asyncCallableOnFresh(final String currentPage,final String pageSize,final int type) {
        return new Callable<ArrayList<MsgCollectionBean>>(){
            @Override
            public ArrayList<MsgCollectionBean> call() throws Exception {
                return loadDataFromeServer(currentPage,pageSize,type);
            }   
        };
    }
    
    /**
     * Fetches one page for Constants.contactItem.id and updates currentpage and hasnext. The
     * refresh task calls it through its Callable, and loadMoreDatas calls it directly. For
     * example, with pagesize 8, a reply of 8 items sets hasnext true, while a reply of 3 items, or
     * a null or empty reply, sets it false. It returns the server list as it came back.
     */
    private ArrayList<MsgCollectionBean> loadDataFromeServer(String page,String pageSize,int type){
        // The result of requestCollectionMsg is cast to ArrayList. Constants.contactItem must
        // already be set, since its id is read here.
        final ArrayList<MsgCollectionBean> collectionMsg = (ArrayList<MsgCollectionBean>) ActivityUtil.requestCollectionMsg(Constants.contactItem.id, page, pageSize);
        // Parsed from the page string after the request, so a request that throws leaves
        // currentpage unchanged. A non-numeric page throws NumberFormatException.
        currentpage=Integer.parseInt(page);
        if(type == TYPE_ON_MORE)
        {
            if(collectionMsg != null && collectionMsg.size() > 0)
            {
                // A full page suggests more data follows, so load-more stays enabled.
                if(collectionMsg.size() == pagesize)
                {
                    hasnext = true;
                }
                else{
                    hasnext = false;
                }
                // Only the load-more path appends, on the UI thread through the handler, since
                // this runs on the worker while the list reads listData. It writes the whole
                // accumulated list to "collection_msg_data", the same file initView reads on the
                // next start. A refresh replaces listData in its callback instead and does not
                // write the file.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listData.addAll(collectionMsg);
                        adapter.notifyDataSetChanged();
                        ObjectToFile.writeObject(listData,"collection_msg_data");
                    }
                });
            }
            else{
                // An empty or null load-more reply ends paging, and nothing is posted to listData.
                hasnext = false;
            }
        }
        else{
            // Refresh computes hasnext by the same rule but leaves listData to the refresh
            // callback.
            if(collectionMsg != null && collectionMsg.size() > 0)
            {
                if(collectionMsg.size() == pagesize)
                {
                    hasnext = true;
                }
                else{
                    hasnext = false;
                }
            }
            else{
                hasnext = false;
            }
        }
        // For load-more, the posted runnable also adds this same list's items to listData.
        return collectionMsg;
    }
    
    /**
     * Chooses a success callback by mode: TYPE_ON_REFRESH gets the handler that rebuilds the list.
     * The refresh callback touches views directly.
     */
    private Callback<ArrayList<MsgCollectionBean>> asyncCallbackOnFresh(final int type) {
        return type == TYPE_ON_REFRESH ? new Callback<ArrayList<MsgCollectionBean>>() {
            @Override 
            public void onCallback(ArrayList<MsgCollectionBean> items_tmp) {
               // Mirrors hasnext onto the list footer, so a short first page hides the load-more
               // row.
               if(!hasnext){
                   listView.setHasNext(false);
               }
               else{
                   listView.setHasNext(true);
               }
               // A non-empty reply replaces the whole list and shows it. An empty or null reply
               // shows the rl_no_data view and hides the list, leaving listData as it was.
               if (items_tmp!=null&&items_tmp.size()!=0) {
                   rl_no_data.setVisibility(View.GONE);
                   listView.setVisibility(View.VISIBLE);
                   listData.clear();
                   listData.addAll(items_tmp);
                   // items_tmp can be cleared after addAll, because listData now holds its own
                   // references to the beans.
                   items_tmp.clear();
                   // Builds a fresh adapter and sets it, instead of only notifying the old one.
                   adapter = new CollectionAdapter();
                   listView.setAdapter(adapter);
                   listView.onRefreshComplete();
                   if(listView.getVisibility()!=View.VISIBLE){
                       listView.setVisibility(View.VISIBLE);
                   }
               }
               else{
                   // Ends the pull-to-refresh indicator on the empty path too, so the header does
                   // not stay in its loading state.
                   listView.onRefreshComplete();
                   rl_no_data.setVisibility(View.VISIBLE);
                   listView.setVisibility(View.GONE);
               }  
            }
        } : type == TYPE_ON_MORE ? new Callback<ArrayList<MsgCollectionBean>>() {
            
            // loadDataFromeServer already hands the page to listData through the handler, so this
            // callback has nothing left to do. Any type other than refresh or load-more gets a null
            // callback.
            @Override 
            public void onCallback(ArrayList<MsgCollectionBean> items_tmp) {
            }
        } 
        : null;
    }
    
    /**
     * Handles a failed page request in either mode: it turns paging off, closes the refresh header
     * and shows the exception through ExceptionWorkAndToast.
     */
    private Callback<Exception> asyncCallbackExceptionOnFresh(final int type) {
        return new Callback<Exception>() {
            @Override
            public void onCallback(Exception pCallbackValue) {
                hasnext = false;
                listView.setHasNext(false);
                listView.onRefreshComplete();
                ExceptionWorkAndToast.ExceptionToast(getActivity(),  pCallbackValue);
            }
        };
    }
    /**
     * Binds views and click listeners, makes the search field act as a button, shows any cached
     * list, and schedules the first server load through the handler.
     */
    private void initView(View view) {
        TextView title=(TextView) view.findViewById(R.id.title);
        rl_no_data = (RelativeLayout) view.findViewById(R.id.rl_no_data);
        iv_up_bottom_line= (ImageView) view.findViewById(R.id.iv_up_bottom_line);
        right_text=(TextView) view.findViewById(R.id.right_text);
        listView = (PullRefreshAndBottomLoadListView) view.findViewById(R.id.list_view);
        listView.setonRefreshListener(this);
        listView.setLoadMoreDataListener(this);
        ll_bottom_button=(LinearLayout) view.findViewById(R.id.ll_bottom_button);
        RelativeLayout rl_resend = (RelativeLayout) view.findViewById(R.id.rl_resend);
        RelativeLayout rl_remove = (RelativeLayout) view.findViewById(R.id.rl_remove);
        RelativeLayout rl_delete = (RelativeLayout) view.findViewById(R.id.rl_delete);
        rl_important_level = (RelativeLayout) view.findViewById(R.id.rl_important_level);
        EditText condition_text=(EditText) view.findViewById(R.id.condition_text);
        // Hides the soft keyboard and sets TYPE_NULL, so tapping condition_text never types. The
        // tap instead reaches onClick, which opens CollectSearchActivity.
        InputMethodManager inputManager =
                (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE); 
                inputManager.hideSoftInputFromWindow(condition_text.getWindowToken(), 0); 
        condition_text.setInputType(InputType.TYPE_NULL);
        right_text.setVisibility(View.VISIBLE);
        right_text.setTextSize(14);
        right_text.setText(getString(R.string.select));
        title.setText(getString(R.string.my_collections));
        right_text.setOnClickListener(this);
        rl_resend.setOnClickListener(this);
        rl_remove.setOnClickListener(this);
        rl_important_level.setOnClickListener(this);
        rl_delete.setOnClickListener(this);
        condition_text.setOnClickListener(this);
        // Reads the list that the load-more runnable writes to "collection_msg_data", so the
        // previous session's rows can show before the server replies. A null or empty read leaves
        // listData empty.
        ArrayList<MsgCollectionBean> object = (ArrayList<MsgCollectionBean>) ObjectToFile.readObject("collection_msg_data");
        if(object!=null&&!object.isEmpty())
        {
            listData.addAll(object);
        }
        // Sending a message rather than loading inline runs the adapter setup and first request
        // from the handler after initView has returned.
        handler.sendEmptyMessage(LOAD_DATA_LISTVIEW);
    }

    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * builds the fragment. loadDataFromeServer posts to it so that listData changes from a
     * load-more happen on that thread.
     */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg) 
        {
            switch (msg.what) 
            {
                case LOAD_DATA_LISTVIEW:
                    // The first adapter is created here. onClick and the other callbacks call
                    // adapter.notifyDataSetChanged, so they depend on this message having been
                    // handled.
                    adapter = new CollectionAdapter();
                    listView.setAdapter(adapter);
                    listView.setHasNext(false);
                    // Shows the refresh header before starting the page-1 request, so the list
                    // appears to be loading while the cached rows are already visible.
                    listView.onRefreshStart();
                    firstLoadAysTask = loadData(TYPE_ON_REFRESH,"1",pagesize+"");
                    break;
            }
        }
    };
    
    /**
     * Returns no side-menu view for this fragment.
     */
    @Override
    public View leftMenuId() {
        return null;
    }

    @Override
    public void updateMenu() {

    }

    /**
     * Row adapter over listData. Each bind shows one content block chosen by msg_type, then sets
     * the date, the folder label, the edit-mode checkbox and the click listeners.
     */
    private class CollectionAdapter extends SwipeBaseAdapter
    {
        
        @Override
        public int getCount() {
            // Both branches yield listData.size(), so an empty list gives 0 rows.
            return listData.size() == 0 ? 0 : listData.size();
        }

        @Override
        public Object getItem(int position) {
            return listData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Uses the position as the row id, so ids are not stable across list changes.
            return position;
        }

        /**
         * Rows are recycled through ViewHolder. Each type branch therefore sets the visibility of
         * the content blocks it uses, and the listeners are reassigned on every bind so they close
         * over the current bean.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row inflates collection_msg_item and caches every subview in a holder stored
            // as the view's tag.
            if(convertView == null)
            {
                holder= new ViewHolder();
                convertView = View.inflate(getActivity(), R.layout.collection_msg_item,null);
                holder.front=(RelativeLayout) convertView.findViewById(R.id.front);
                holder.user_icon = (RoundImageView) convertView.findViewById(R.id.user_icon);
                holder.round_text = (TextView) convertView.findViewById(R.id.round_text);
                holder.tv_username = (TextView) convertView.findViewById(R.id.tv_username);
                holder.tv_important = (TextView)convertView.findViewById(R.id.tv_important);
                holder.tv_collection_time = (TextView)convertView.findViewById(R.id.tv_collection_time);
                holder.image_content = (ImageView)convertView.findViewById(R.id.image_content);
                holder.txt_content = (TextView)convertView.findViewById(R.id.txt_content);
                holder.tv_line1 = (TextView) convertView.findViewById(R.id.tv_line1);
                holder.file_name = (TextView) convertView.findViewById(R.id.file_name);
                holder.im_check = (ImageView) convertView.findViewById(R.id.im_check);
                // The checkbox tag stores the drawable id that stands for its current state. The
                // click handlers read this tag to decide whether a tap selects or deselects.
                holder.im_check.setTag(R.drawable.work_center_push_unselect);
                holder.rl_file_content = (RelativeLayout)convertView.findViewById(R.id.rl_file_content); 
                holder.un_move_layout=(RelativeLayout)convertView.findViewById(R.id.un_move_layout);
                holder.rl_msg_content = (RelativeLayout) convertView.findViewById(R.id.rl_msg_content);
                holder.rl_userInfo_card = (RelativeLayout) convertView.findViewById(R.id.rl_userInfo_card);
                holder.tv_user_name = (TextView)convertView.findViewById(R.id.tv_user_name);
                holder.tv_department = (TextView)convertView.findViewById(R.id.tv_department);
                holder.ri_headicon = (RoundImageView)convertView.findViewById(R.id.ri_headicon);
                holder.round_text1 = (TextView) convertView.findViewById(R.id.round_text1);
                holder.ll_rich_text = (LinearLayout) convertView.findViewById(R.id.ll_rich_text);
                holder.rich_icon = (ImageView) convertView.findViewById(R.id.rich_icon);
                holder.rich_title = (TextView) convertView.findViewById(R.id.rich_title);
                holder.rl_location_content = (RelativeLayout) convertView.findViewById(R.id.rl_location_content);
                holder.rc_location_img = (AsyncImageView)convertView.findViewById(R.id.rc_location_img);
                holder.rc_location = (TextView)convertView.findViewById(R.id.rc_location);
                holder.rl_docflow_content = (RelativeLayout) convertView.findViewById(R.id.rl_docflow_content);
                holder.iv_docflow_icon = (ImageView) convertView.findViewById(R.id.iv_docflow_icon);
                holder.tv_docflow_title = (TextView) convertView.findViewById(R.id.tv_docflow_title);
                holder.rl_radio_content = (RelativeLayout) convertView.findViewById(R.id.rl_radio_content);
                holder.tv_radio_length = (TextView) convertView.findViewById(R.id.tv_radio_length);
                holder.rl_att_content = (RelativeLayout)convertView.findViewById(R.id.rl_att_content);
                holder.iv_att_icon=(ImageView)convertView.findViewById(R.id.iv_att_icon);
                holder.tv_att_title=(TextView)convertView.findViewById(R.id.tv_att_title);
                holder.tv_att_size=(TextView)convertView.findViewById(R.id.tv_att_size);
                convertView.setTag(holder);
            }
            else{
                holder= (ViewHolder) convertView.getTag();
                // A recycled row starts unselected. The edit-mode block below then sets the tag
                // from OprationData.
                holder.im_check.setTag(R.drawable.work_center_push_unselect);
            }
            final MsgCollectionBean collectionBean= listData.get(position);
            // Builds the avatar URL by replacing every "client" in Constants.serverAdd with
            // "downloadpic" and appending head_url and thumbnail=1. head_url is appended as is,
            // without URL encoding.
            String imageUrl = Constants.serverAdd.replace("client", "downloadpic") + "?url=" + collectionBean.head_url + "&thumbnail=1";
            ImageLoader.getInstance(getActivity()).DisplayImage(imageUrl,holder.user_icon, false, R.drawable.widget_dface_loading);
            // The sender's display name comes from the local database by sender_id, not from the
            // bean.
            holder.tv_username.setText(SQLTransaction.getInstance().queryNameByID(collectionBean.sender_id));
            // The importance codes match the popup: "1" hides the badge, "2" shows the attention
            // badge and "3" shows the important badge. They are the values createImportantDialog
            // writes as position+1.
            String level = collectionBean.important_status;
            if(level.equals("1")){
                holder.tv_important.setVisibility(View.GONE);
            }
            else if(level.equals("2")){
                holder.tv_important.setVisibility(View.VISIBLE);
                holder.tv_important.setBackgroundResource(R.drawable.collection_attention_bg);
                holder.tv_important.setText(getString(R.string.collection_attention));
                holder.tv_important.setTextColor(Color.parseColor("#ffb000"));
            }
            else if(level.equals("3")){
                holder.tv_important.setVisibility(View.VISIBLE);
                holder.tv_important.setBackgroundResource(R.drawable.collection_import_bg);
                holder.tv_important.setText(getString(R.string.important));
                holder.tv_important.setTextColor(Color.parseColor("#ff574d"));
            }
            // For an image message, a non-empty favid means collection_content is Base64 image
            // data. Without favid, collection_content is used as an image URI.
            if(collectionBean.msg_type.equals("RC:ImgMsg"))
            {
                holder.rl_msg_content.setBackgroundResource(0);
                holder.image_content.setVisibility(View.VISIBLE);
                holder.rl_radio_content.setVisibility(View.GONE);
                holder.rl_docflow_content.setVisibility(View.GONE);
                holder.rl_location_content.setVisibility(View.GONE);
                holder.ll_rich_text.setVisibility(View.GONE);
                holder.rl_att_content.setVisibility(View.GONE);
                // The tap opens the file that the custom ImageLoader's file cache maps to the
                // thumbnail URL built from favid. It does nothing when favid is empty.
                holder.image_content.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        String ImgUrl= "";
                        if(StringUtil.isNotEmpty(collectionBean.favid)){
                            ImgUrl= Constants.serverAdd.replace("client", "downloadpic") + "?url="+collectionBean.favid + "&thumbnail=1";
                            ImageLoader loader = ImageLoader.getInstance(getActivity());
                            String imgPath = loader.getFileCache().getFile(ImgUrl).getPath();
                            ActivityUtil.openPicture(getActivity(),imgPath);
                        }
                    }
                   
                });
                holder.txt_content.setVisibility(View.GONE);
                holder.rl_userInfo_card.setVisibility(View.GONE);
                if(StringUtil.isNotEmpty(collectionBean.favid)){
                String path = ActivityUtil.getPathFromBase64(getActivity(),collectionBean.collection_content,"RCImgMsg"+collectionBean.favid);
                ImageLoadingListener listener = null;
                com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage("file:///"+path, holder.image_content,listener);
                }
                else{
                        holder.image_content.setImageURI(Uri.parse(collectionBean.collection_content));
                }
            }
            else if(collectionBean.msg_type.equals("RC:TxtMsg") || collectionBean.msg_type.equals("RC:PublicNoticeMsg"))
            {
                holder.rl_msg_content.setBackgroundResource(0);
                holder.image_content.setVisibility(View.GONE);
                holder.rl_location_content.setVisibility(View.GONE);
                holder.rl_docflow_content.setVisibility(View.GONE);
                holder.rl_radio_content.setVisibility(View.GONE);
                holder.txt_content.setVisibility(View.VISIBLE);
                holder.ll_rich_text.setVisibility(View.GONE);
                holder.rl_userInfo_card.setVisibility(View.GONE);
                holder.rl_att_content.setVisibility(View.GONE);
                holder.txt_content.setText(collectionBean.collection_content);
            }
            else if(collectionBean.msg_type.contains("FW:CustomShareMsg")) {
                holder.rl_msg_content.setBackgroundResource(0);
                holder.image_content.setVisibility(View.GONE);
                holder.rl_radio_content.setVisibility(View.GONE);
                holder.rl_location_content.setVisibility(View.GONE);
                holder.rl_docflow_content.setVisibility(View.VISIBLE);
                holder.txt_content.setVisibility(View.GONE);
                holder.ll_rich_text.setVisibility(View.GONE);
                holder.rl_userInfo_card.setVisibility(View.GONE);
                holder.rl_att_content.setVisibility(View.GONE);
                holder.tv_docflow_title.setTextColor(Color.parseColor("#65B1F5"));
                if (collectionBean.msg_type.contains("_workflow")) {
                    holder.tv_docflow_title.setText(collectionBean.collection_content);
                    holder.iv_docflow_icon.setImageResource(R.drawable.collection_flow_icon);
                } else if (collectionBean.msg_type.contains("_doc")) {
                    holder.tv_docflow_title.setText(collectionBean.collection_content);
                    holder.iv_docflow_icon.setImageResource(R.drawable.collection_doc_icon);
                }
            }
            else if(collectionBean.msg_type.equals("FW:PersonCardMsg")){
                holder.rl_msg_content.setBackgroundResource(0);
                holder.image_content.setVisibility(View.GONE);
                holder.rl_radio_content.setVisibility(View.GONE);
                holder.rl_location_content.setVisibility(View.GONE);
                holder.rl_docflow_content.setVisibility(View.GONE);
                holder.ll_rich_text.setVisibility(View.GONE);
                holder.txt_content.setVisibility(View.GONE);
                holder.rl_att_content.setVisibility(View.GONE);
                holder.rl_userInfo_card.setVisibility(View.VISIBLE);
                holder.rl_userInfo_card.setBackgroundResource(R.drawable.userinfo_collection_bg);
                final String userId = collectionBean.favid;
                if(StringUtil.isNotEmpty(userId)){
                    
                    // Expects at least one row for the id, since get(0) is read directly; an empty
                    // result makes get(0) throw.
                    ArrayList<Map<String, String>> PeopleInfo = SQLTransaction.getInstance().queryPeoplePositionById(userId);
                    final String headUrl = PeopleInfo.get(0).get("HeaderURL");
                    final String name = collectionBean.collection_content;
                    holder.tv_user_name.setText(name);
                    holder.tv_department.setText(PeopleInfo.get(0).get("title"));
                    // Without a head URL, the last two characters of the name act as a text
                    // avatar. For example, "abcd" shows "cd", and a name of two characters or
                    // fewer shows whole.
                    if(StringUtil.isEmpty(headUrl)){
                        holder.ri_headicon.setImageResource(R.drawable.widget_dface_loading);
                        holder.ri_headicon.setVisibility(View.GONE);
                        String operationName = name;
                        if(operationName.length() > 2){
                            operationName = operationName.substring(operationName.length()-2, operationName.length());
                        }
                        
                        holder.round_text1.setText(operationName);
                        holder.round_text1.setVisibility(View.VISIBLE);
                       
                    }
                    else{
                        holder.round_text1.setVisibility(View.GONE);
                        holder.ri_headicon.setVisibility(View.VISIBLE);
                        // Uses the same downloadpic URL scheme as the sender avatar, applied to
                        // the card's HeaderURL.
                        String iconUrl = Constants.serverAdd.replace("client", "downloadpic") + "?url=" + headUrl + "&thumbnail=1";
                        ImageLoader.getInstance(getActivity()).DisplayImage(iconUrl,holder.ri_headicon, false);
                    }
                }
            }
            else if(collectionBean.msg_type.equals("FW:richTextMsg")){
            	holder.rl_msg_content.setBackgroundResource(0);
            	holder.rl_location_content.setVisibility(View.GONE);
            	holder.rl_radio_content.setVisibility(View.GONE);
            	holder.rl_docflow_content.setVisibility(View.GONE);
            	holder.image_content.setVisibility(View.GONE);
            	holder.ll_rich_text.setVisibility(View.VISIBLE);
                holder.txt_content.setVisibility(View.GONE);
                holder.rl_userInfo_card.setVisibility(View.GONE);
                holder.rl_att_content.setVisibility(View.GONE);
                holder.rich_title.setText(collectionBean.collection_content);
                if(collectionBean.extra != null){
                	try {
                		JSONObject obj = new JSONObject(collectionBean.extra);
                		ActivityUtil.getDataFromJson(obj, "url");
                		String imgurl = ActivityUtil.getDataFromJson(obj, "imageurl");
                		String imgBase64 = ActivityUtil.getDataFromJson(obj, "image");
                		// Chooses the icon source: only imageurl set loads it by URL, only the
                		// Base64 image set decodes it, and both or neither fall back to
                		// share_link_img.
                		if(StringUtil.isEmpty(imgBase64) && StringUtil.isNotEmpty(imgurl)){
                		    ImageLoader.getInstance(getActivity()).DisplayImage(imgurl,holder.rich_icon,false);
                		}
                		else if(StringUtil.isNotEmpty(imgBase64) && StringUtil.isEmpty(imgurl)){
                		    // Decodes with Base64.DEFAULT. BitmapFactory returns null for bytes
                		    // that are not an image, which leaves rich_icon showing no bitmap.
                		    byte[] decode = Base64.decode(imgBase64, android.util.Base64.DEFAULT);
                            Bitmap bitmap = BitmapFactory.decodeByteArray(decode, 0, decode.length);
                            holder.rich_icon.setImageBitmap(bitmap);
                        }
                		else{
                		    holder.rich_icon.setImageResource(R.drawable.share_link_img);
                		}

					} catch(Exception e){
						e.printStackTrace();
					}
                }
            }
            else if(collectionBean.msg_type.equals("RC:VcMsg")){
                holder.rl_msg_content.setBackgroundResource(0);
                holder.image_content.setVisibility(View.GONE);
                holder.rl_radio_content.setVisibility(View.VISIBLE);
                holder.rl_location_content.setVisibility(View.GONE);
                holder.rl_docflow_content.setVisibility(View.GONE);
                holder.ll_rich_text.setVisibility(View.GONE);
                holder.txt_content.setVisibility(View.GONE);
                holder.rl_userInfo_card.setVisibility(View.GONE);
                holder.rl_att_content.setVisibility(View.GONE);
                // Each row view keeps one MediaPlayer across binds, and takes a new one only while
                // the old one still plays a recycled row's voice. Each bind creates its own audio
                // file name and animation, and the listeners below close over them. setOnClickListener
                // replaces the listener a recycled row had from its previous bind.
                try {
                    JSONObject obj = new JSONObject(collectionBean.extra);
                    // Reads the duration from the extra JSON and shows it with a unit suffix.
                    holder.tv_radio_length.setText(ActivityUtil.getDataFromJson(obj, "duration")+ "秒");
                    if(holder.media == null || holder.media.isPlaying()){
                        holder.media = new MediaPlayer();
                    }
                    final MediaPlayer media = holder.media;
                    // Writes the voice Base64 from contentHtml to a file named by the current
                    // millisecond time, so each bind produces a new file.
                    final String path = ActivityUtil.getPathFromBase64(getActivity(),collectionBean.contentHtml,System.currentTimeMillis()+"");
                    final AnimationDrawable drawable = (AnimationDrawable) getResources().getDrawable(R.drawable.rc_an_voice_receive);
                    // When playback ends, the player is stopped and the animation halted. Because
                    // stop leaves the player needing a reset, the play path calls reset before
                    // setDataSource.
                    media.setOnCompletionListener(new OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            mp.stop();
                            drawable.stop();
                            drawable.setVisible(false, false);
                            
                        }
                    });
                    holder.rl_radio_content.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A row with no voice data ignores taps, with no animation and no
                            // player change.
                            if(collectionBean.contentHtml == null){
                                return;
                            }
                            // A tap while playing stops both the animation and the player.
                            // Otherwise the tap installs the animation on iv_radio_icon inside the
                            // tapped block and starts playback.
                            if(media.isPlaying()){
                                drawable.stop();
                                media.stop();
                            }
                            else{    
                                ImageView img = (ImageView) v.findViewById(R.id.iv_radio_icon);
                                img.setImageDrawable(drawable);
                                drawable.start();
                                try {
                                    // reset returns a previously used player to the idle state
                                    // that setDataSource requires. prepare is synchronous and runs
                                    // on the click thread, and any failure is only printed.
                                    media.reset();
                                    media.setDataSource(path);
                                    media.prepare();
                                    media.start();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else if(collectionBean.msg_type.equals("RC:LBSMsg"))
            {
                holder.rl_msg_content.setBackgroundResource(0);
                holder.rl_location_content.setVisibility(View.VISIBLE);
                holder.image_content.setVisibility(View.GONE);
                holder.rl_radio_content.setVisibility(View.GONE);
                holder.rl_docflow_content.setVisibility(View.GONE);
                holder.ll_rich_text.setVisibility(View.GONE);
                holder.txt_content.setVisibility(View.GONE);
                holder.rl_userInfo_card.setVisibility(View.GONE);
                holder.rl_att_content.setVisibility(View.GONE);
                String path = ActivityUtil.getPathFromBase64(getActivity(),collectionBean.contentHtml,System.currentTimeMillis()+"");
                ImageLoadingListener listener = null;
                com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage("file:///"+path, holder.rc_location_img,listener);
                holder.rc_location.setText(collectionBean.collection_content);
            }
            else if(collectionBean.msg_type.equals("FW:attachmentMsg")){
                holder.rl_msg_content.setBackgroundResource(0);
                holder.rl_att_content.setVisibility(View.VISIBLE);
                holder.rl_location_content.setVisibility(View.GONE);
                holder.image_content.setVisibility(View.GONE);
                holder.rl_radio_content.setVisibility(View.GONE);
                holder.rl_docflow_content.setVisibility(View.GONE);
                holder.ll_rich_text.setVisibility(View.GONE);
                holder.txt_content.setVisibility(View.GONE);
                holder.rl_userInfo_card.setVisibility(View.GONE);
            	try{
            		String title=collectionBean.collection_content;
                    holder.tv_att_title.setText(title);
                    JSONObject OBJ = new JSONObject(collectionBean.extra);
                    // The icon comes from the extension of the file name held in
                    // collection_content.
                    String extension = ActivityUtil.getFileExtension(title);
                    holder.iv_att_icon.setImageResource(ActivityUtil.getResoureID(extension));
                    // NumberUtils.toInt yields 0 for a missing or non-numeric filesize. Worked
                    // examples: 500 shows "500B", 5000 shows "4.0K" because integer 5000/1024 is
                    // 4, and 3000000 shows "2M" because 3000000/1024/1024 is 2 in integer
                    // division.
                    int filesize = NumberUtils.toInt(ActivityUtil.getDataFromJson(OBJ, "filesize"));
                    if(filesize < 1024){
                        holder.tv_att_size.setText(filesize + "B");
                    }
                    else if(filesize/1024 < 1024 && filesize/1024 >= 1){
                        holder.tv_att_size.setText((double) (filesize/1024) + "K");
                    }
                    else{
                        holder.tv_att_size.setText(filesize/1024/1024 + "M");
                    }
                    
                } catch (Exception e) {
                    e.printStackTrace();
                }
            	
            }

            // Compares the first three elements of the two date arrays. If they all match, the row
            // shows the "today" string; otherwise it shows the date formatted by
            // CalUtil.getDataStr.
            int[] CollectdateArr = CalUtil.getDateTimeArr(collectionBean.collection_time);
            int[] NowdateArr = CalUtil.getDateTimeArr(CalUtil.getCurrDateStr());
            if(CollectdateArr[0] == NowdateArr[0] && CollectdateArr[1] == NowdateArr[1] && CollectdateArr[2] == NowdateArr[2])
            {
                holder.tv_collection_time.setText(getString(R.string.today));
            }
            else{
                holder.tv_collection_time.setText(CalUtil.getDataStr(CollectdateArr));
            }
            // collection_location is the folder the item is filed in. An empty value hides the
            // folder label.
            if(StringUtil.isEmpty(collectionBean.collection_location))
            {
                holder.rl_file_content.setVisibility(View.GONE);
            }
            else{
                holder.rl_file_content.setVisibility(View.VISIBLE);
                holder.file_name.setText(collectionBean.collection_location);
            }
            // In edit mode, the checkbox image and its tag both follow membership in OprationData,
            // so a recycled row shows the right state for its new bean.
            if(isEditMode)
            {
                holder.im_check.setVisibility(View.VISIBLE);
                if(OprationData != null && OprationData.size() > 0)
                {
                    if(OprationData.contains(collectionBean))
                    {
                        holder.im_check.setImageResource(R.drawable.work_center_push_select);
                        holder.im_check.setTag(R.drawable.work_center_push_select);
                    }else
                    {
                        holder.im_check.setImageResource(R.drawable.work_center_push_unselect);
                        holder.im_check.setTag(R.drawable.work_center_push_unselect);
                    }
                }
                else{
                    holder.im_check.setImageResource(R.drawable.work_center_push_unselect);
                    holder.im_check.setTag(R.drawable.work_center_push_unselect);
                }
            }
            else{
                holder.im_check.setVisibility(View.GONE);
            }
            // Toggles selection on the tap area using the checkbox tag, without checking
            // isEditMode.
            holder.un_move_layout.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // v.findViewById searches only the tapped view's subtree, so im_check must sit
                    // inside un_move_layout for this lookup to find it.
                    ImageView img_check = (ImageView) v.findViewById(R.id.im_check);
                    int Now_im_check_id = (Integer) img_check.getTag();
                    if(Now_im_check_id == R.drawable.work_center_push_select)
                    {
                        img_check.setImageResource(R.drawable.work_center_push_unselect);
                        img_check.setTag(R.drawable.work_center_push_unselect);
                        // Removes every entry equal to this bean. Adding happens only when absent,
                        // so each bean appears at most once in the selection.
                        while(OprationData.contains(collectionBean))
                        {
                            OprationData.remove(collectionBean);
                        }
                    }
                    else{
                        img_check.setImageResource(R.drawable.work_center_push_select);
                        img_check.setTag(R.drawable.work_center_push_select);
                        if(!OprationData.contains(collectionBean))
                        {
                            OprationData.add(collectionBean);
                        }
                    }
                }
            });
            // Taps on the folder label run an empty listener.
            holder.rl_file_content.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    
                }
            });
            // In edit mode a tap toggles the selection just as the tap area does. Otherwise it
            // opens the item in a way that depends on msg_type.
            holder.front.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if(isEditMode)
                    {
                        ImageView img_check = (ImageView) v.findViewById(R.id.im_check);
                        int Now_im_check_id = (Integer) img_check.getTag();
                        if(Now_im_check_id == R.drawable.work_center_push_select)
                        {
                            img_check.setImageResource(R.drawable.work_center_push_unselect);
                            img_check.setTag(R.drawable.work_center_push_unselect);
                            while(OprationData.contains(collectionBean))
                            {
                                OprationData.remove(collectionBean);
                            }
                        }
                        else{
                            img_check.setImageResource(R.drawable.work_center_push_select);
                            img_check.setTag(R.drawable.work_center_push_select);
                            if(!OprationData.contains(collectionBean))
                            {
                                OprationData.add(collectionBean);
                            }
                        }
                    }
                    else{
                        String msg_type = collectionBean.msg_type;
                        if(msg_type.contains("FW:CustomShareMsg"))
                        {// 分享消息
                            if(msg_type.contains("_doc")){
                                Bundle bundle=new Bundle();
                                bundle.putString("documentid", collectionBean.favid);
                                ((WorkCenterPadActivity)getActivity()).addFragment("2", null, null, null, collectionBean.favid, R.id.right,false,bundle);
                               
                            } else if(msg_type.contains("_workflow")){//流程
                                // The workflow page URL carries the current session key and the
                                // favorite's id as detailid. It is handed to a "collection_flow"
                                // fragment in the same pane.
                                String url = Constants.serverAdd + "?method=getpage&sessionkey=" + Constants.sessionKey + "&detailid=" + collectionBean.favid;
                                Bundle bundle=new Bundle();
                                bundle.putString("url", url);
                                ((WorkCenterPadActivity)getActivity()).addFragment("collection_flow", null, null, url, collectionBean.favid, R.id.right,false,bundle);
                            }
                        }
                        else if(msg_type.equals("FW:PersonCardMsg")){//人员卡片
                            // Opens the contact screen with only the id filled in, taken from
                            // favid.
                            ContactItem item = new ContactItem();
                            item.id = collectionBean.favid;
                            ActivityUtil.openAddress(getActivity(),item,false);
                        }
                        else if(msg_type.equals("FW:richTextMsg")){//富文本
							try {
								JSONObject obj = new JSONObject(collectionBean.extra);
				    		    // The link target comes from the "url" field of extra. The intent
				    		    // starts only if some activity can handle it, and JSON errors are
				    		    // printed.
				    		    Uri uri = Uri.parse(ActivityUtil.getDataFromJson(obj, "url"));
				    		    Intent intent = new Intent(Intent.ACTION_VIEW,uri);
				    		    if(ActivityUtil.isExistIntentCanResponse(intent,getActivity())){
				    		        startActivity(intent);
                                }
							} catch (Exception e) {
								e.printStackTrace();
							}
                        }
                        else if(msg_type.equals("RC:LBSMsg")){
                                try {
									JSONObject OBJ;
										OBJ = new JSONObject(collectionBean.extra);
									// Latitude and longitude come from extra, and the snapshot is
									// written to a fresh file. Together they build a
									// LocationMessage for RongIMLocationActivity.
									double lat = Double.parseDouble(ActivityUtil.getDataFromJson(OBJ, "latitude"));
	                                double lng = Double.parseDouble(ActivityUtil.getDataFromJson(OBJ, "longitude"));
	                                String path = ActivityUtil.getPathFromBase64(getActivity(),collectionBean.contentHtml,System.currentTimeMillis()+"");
	                                LocationMessage mesg = LocationMessage.obtain(lat, lng, collectionBean.collection_content, Uri.parse(path));
	                                Intent intent = new Intent(getActivity(), RongIMLocationActivity.class);
	                                intent.putExtra("location", mesg);
	                                startActivity(intent);
								} catch (Exception e) {
									e.printStackTrace();
								}
                             }

                        else if(msg_type.equals("FW:attachmentMsg")){//附件
                            // Turns "/client.do" into "/download.do" and adds the file id, the
                            // URL-encoded file name and from=social. The result is handed to
                            // DownLoadActivity with CLEAR_TOP.
                            String url = Constants.serverAdd.replace("/client.do", "/download.do") + "?fileid=" + collectionBean.favid+"&filename="+URLEncoder.encode(collectionBean.collection_content) + "&from=social";
                            Intent intent = new Intent(getActivity(),DownLoadActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("url", url);
                            startActivity(intent);
                            
                        }
                        else{
                            // Text, notice, image and voice items open the detail screen for a
                            // result. OPEN_DETAIL_MAG routes its update or delete reply back into
                            // listData.
                            Bundle bundle = new Bundle();
                            bundle.putParcelable("bean", collectionBean);
                            Intent intent = new Intent(getActivity(),FavoriteItemDetailActivity.class);
                            intent.putExtra("item", bundle);
                            startActivityForResult(intent, OPEN_DETAIL_MAG);
                        }
                    }
                }
            });
            return convertView;
        }
    }
    
    /**
     * Caches the subviews of one list row, keyed to the row through setTag.
     */
    class ViewHolder
    {
    	TextView tv_docflow_title;
        RelativeLayout front;
        RoundImageView user_icon;
        TextView round_text;
        TextView tv_username;
        TextView tv_important;
        TextView tv_collection_time;
        ImageView image_content;
        TextView txt_content;
        TextView tv_line1;
        TextView file_name;
        ImageView im_check;
        RelativeLayout rl_file_content;
        RelativeLayout un_move_layout;
        RelativeLayout rl_msg_content;
        RelativeLayout rl_userInfo_card;
        TextView tv_user_name;
        TextView tv_department;
        RoundImageView ri_headicon;
        TextView round_text1;
        LinearLayout ll_rich_text;
        ImageView rich_icon;
        TextView rich_title;
        RelativeLayout rl_location_content;
        AsyncImageView rc_location_img;
        TextView rc_location;
        RelativeLayout rl_docflow_content;
        ImageView iv_docflow_icon;
        RelativeLayout rl_radio_content;
        TextView tv_radio_length;
        RelativeLayout rl_att_content;
        ImageView iv_att_icon;
        TextView tv_att_title;
        TextView tv_att_size;
        /**
         * Created lazily by the voice branch and kept across binds of this row.
         */
        MediaPlayer media;
    }
    
    /**
     * Handles the title-bar toggle, the four bottom-bar actions and the search field. Every batch
     * action acts on OprationData.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.right_text:
                // Leaving edit mode hides the bar but keeps OprationData. The selection is cleared
                // when edit mode is next entered.
                if(isEditMode)
                {
                    isEditMode=false;
                    ll_bottom_button.setVisibility(View.GONE);
                    iv_up_bottom_line.setVisibility(View.GONE);
                    right_text.setText(getString(R.string.select));
                    right_text.setTextSize(14);
                }
                else{
                    isEditMode=true;
                    OprationData.clear();
                    ll_bottom_button.setVisibility(View.VISIBLE);
                    iv_up_bottom_line.setVisibility(View.VISIBLE);
                    right_text.setText(getString(R.string.cancel));
                    right_text.setTextSize(14);
                }
                // Redraws the rows so the checkboxes appear or disappear. This depends on adapter
                // having been set by the handler.
                adapter.notifyDataSetChanged();
                break;
            case R.id.rl_resend:
                // Converts each selected bean into a message object of the matching type. The list
                // is then handed to ResendListActivity as a parcelable extra. A bean whose type
                // matches no branch adds nothing.
                if (OprationData.size() != 0) {
                    ArrayList<MessageContent> msgData=new ArrayList<MessageContent>();
                    for(MsgCollectionBean bean : OprationData){
                        String type = bean.msg_type;
                        // An image is rebuilt with collection_content as its thumbnail URI and
                        // favid as its local URI.
                        if(type.equals("RC:ImgMsg")){
                            String img_thumUri = bean.collection_content;
                            android.net.Uri thumUri = android.net.Uri.parse(img_thumUri);
                            String img_localUri = bean.favid;
                            android.net.Uri localUri = android.net.Uri.parse(img_localUri);
                            ImageMessage img = ImageMessage.obtain(thumUri, localUri);  
                            msgData.add(img);
                        }
                        else if(type.equals("RC:TxtMsg")){
                            io.rong.message.TextMessage txtmsg=new TextMessage(bean.collection_content);
                            msgData.add(txtmsg);
                        }
                        else if (type.equals("FW:PersonCardMsg")) {//人员卡片
                            ShareUserInfoCardMsg cardMsg=new ShareUserInfoCardMsg();
                            cardMsg.setContent(bean.favid);
                            msgData.add(cardMsg);
                        }
                        else if(type.contains("FW:CustomShareMsg")){
                            CustomShareMessage shareMsg = new CustomShareMessage();
                            if(type.contains("_workflow")){
                                shareMsg.setContent(bean.collection_content);
                                shareMsg.setShareId(bean.favid);
                                shareMsg.setShareType("workflow");
                            }
                            else if(type.contains("_doc")){
                                shareMsg.setContent(bean.collection_content);
                                shareMsg.setShareId(bean.favid);
                                shareMsg.setShareType("doc");
                            }
                            msgData.add(shareMsg);
                        }
                        else if(type.equals("RC:PublicNoticeMsg")) {
                            TextMessage txtmsg=new TextMessage(bean.collection_content);
                            msgData.add(txtmsg);
                        }
                        else if(type.equals("FW:richTextMsg")){
                            NewRichContentMessage richMsg = new NewRichContentMessage();
                            richMsg.setContent(bean.collection_content);
                            richMsg.setExtra(bean.extra);
                            msgData.add(richMsg);
                        }
                        else if(type.equals("RC:VcMsg")){
                        	VoiceMessage voiceMsg = null;
                        	try {
                        		JSONObject obj = new JSONObject(bean.extra);
                        		// The duration is parsed as an int from extra, and the audio is
                        		// written to a fresh file whose URI the voice message points at.
                        		int duration = Integer.parseInt(ActivityUtil.getDataFromJson(obj, "duration"));
                        		voiceMsg = VoiceMessage.obtain(Uri.parse(ActivityUtil.getPathFromBase64(getActivity(),bean.contentHtml,System.currentTimeMillis()+"")), duration);
                        	} catch (Exception e) {
                        		e.printStackTrace();
                        	}
                        	msgData.add(voiceMsg);
                        }
                        else if(type.equals("RC:LBSMsg"))
                        {
                        	try {
                        		JSONObject OBJ = new JSONObject(bean.extra);
	                            double lat = Double.parseDouble(ActivityUtil.getDataFromJson(OBJ, "latitude"));
	                            double lng = Double.parseDouble(ActivityUtil.getDataFromJson(OBJ, "longitude"));
	                            String path = ActivityUtil.getLocationPathFromBase64(getActivity(),bean.contentHtml,System.currentTimeMillis()+"");
	                            LocationMessage locaMsg = LocationMessage.obtain(lat, lng, bean.collection_content, Uri.parse("file://" + path));
	                            locaMsg.setBase64(bean.contentHtml);
	                            msgData.add(locaMsg);
                        	} catch (Exception e) {
								e.printStackTrace();
							}
                        	
                        }
                        else if(type.equals("FW:attachmentMsg")){
                        	try {
                        		JSONObject OBJ = new JSONObject(bean.extra);
                                String filesize = ActivityUtil.getDataFromJson(OBJ, "filesize");
                                String filetype = ActivityUtil.getDataFromJson(OBJ, "filetype");
                                // Builds the extra JSON by string concatenation. For example,
                                // filesize "2048", filetype "pdf" and favid "77" give
                                // {"fileSize":"2048","fileType":"pdf","fileid":"77"}.
                                String extra="{\"fileSize\":\""+ filesize +"\",\"fileType\":\"" + filetype + "\",\"fileid\":\""+bean.favid+"\"}";
                                AttachmentDownLoadMsg attMsg = new AttachmentDownLoadMsg();
                                attMsg.setContent(bean.collection_content);
                                attMsg.setExtra(extra);
                                msgData.add(attMsg);
                        	} catch (Exception e) {
        						e.printStackTrace();
        					}
                        }
                        
                    }
                    Intent intent = new Intent(getActivity(),ResendListActivity.class);
                    intent.putParcelableArrayListExtra("list_msg_data", msgData);
                    startActivity(intent);
                }
                else
                {
                    Toast.makeText(getActivity(), "请选择条目", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.rl_remove:
                if(OprationData.size() > 0)
                {
                    // Only the ids of the selected items go to the folder screen. With exactly one
                    // item, its current folder is also sent as item_location.
                    ArrayList<String> data = new ArrayList<String>();
                    for(MsgCollectionBean item:OprationData){
                        data.add(item.id);
                    }
                    Intent intent = new Intent(getActivity(), CollectionDirectoryActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    if (OprationData.size() == 1) {
                        String location = OprationData.get(0).collection_location;
                        intent.putExtra("item_location", location);
                    }
                    intent.putStringArrayListExtra("move_data", data);
                    // A reply with result code 2222 is handled in onActivityResult, which leaves
                    // edit mode and reloads page 1.
                    startActivityForResult(intent, MOVE_COLLECTION_MSG);
                }
                else{
                    Toast.makeText(getActivity(), "请选择条目", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.rl_important_level:
                createImportantDialog();
                break;
            case R.id.rl_delete:
                if (OprationData.size()!=0) {
                    // Deletes the selected items one request at a time in the worker. The result
                    // list holds one Boolean per bean, in selection order.
                    EMobileTask.doAsync(getActivity(), null, getString(R.string.doc_net_request),
                            new Callable<List<Boolean>>() {

                                @Override
                                public List<Boolean> call() throws Exception {
                                    List<Boolean> result=new ArrayList<Boolean>();
                                    // Reads OprationData on the worker thread, so the selection is
                                    // expected to stay unchanged until the callback runs.
                                    for (MsgCollectionBean bean : OprationData) {
                                        boolean deleteCollectMsg = ActivityUtil.deleteCollectMsg(bean.id);
                                        result.add(deleteCollectMsg);
                                    }
                                    return result;
                                }
                            }, new Callback<List<Boolean>>() {

                                @Override
                                public void onCallback(List<Boolean> pCallbackValue) {
                                    // If any delete failed, listData is left untouched, including
                                    // the rows whose delete succeeded. Only full success removes
                                    // every selected bean from listData. Both paths then leave
                                    // edit mode.
                                    if (pCallbackValue.contains(false)) {
                                        Toast.makeText(getActivity(), "一条或多条数据删除失败", Toast.LENGTH_SHORT).show();
                                    }else{
                                        Toast.makeText(getActivity(), getString(R.string.doc_delete_success), Toast.LENGTH_SHORT).show();
                                        // removeAll matches by equals against the selected beans.
                                        listData.removeAll(OprationData);
                                        adapter.notifyDataSetChanged();
                                    }
                                    isEditMode = false;
                                    OprationData.clear();
                                    ll_bottom_button.setVisibility(View.GONE);
                                    iv_up_bottom_line.setVisibility(View.GONE);
                                    right_text.setText(getString(R.string.edit));
                                    right_text.setTextSize(14);     
                                }
                            }, new Callback<Exception>() {

                                @Override
                                public void onCallback(Exception pCallbackValue) {
                                    Toast.makeText(getActivity(), getString(R.string.delete_failed), Toast.LENGTH_SHORT).show();
                                    // On an exception, only the selection is cleared. Edit mode
                                    // and the bottom bar stay as they were.
                                    OprationData.clear();
                                }
                            }, false, true);
                }
                else{
                    Toast.makeText(getActivity(), "请选择条目", Toast.LENGTH_SHORT).show();
                }
               
                break;
            case R.id.condition_text:

               Intent intent =new Intent(getActivity(),CollectSearchActivity.class);
                // Request code 100 marks the search screen, whose RESULT_OK reply starts
                // SearchDataTask.
                startActivityForResult(intent, 100);
                break;
            default:
                break;
        }
    }
    /**
     * Routes four replies. A finished move reloads the list, a search runs the server search, and
     * a detail update or detail delete patches listData in place.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After a move, edit mode is cleared and page 1 is reloaded, since items may have changed
        // folders on the server.
        if(requestCode == MOVE_COLLECTION_MSG && resultCode == 2222)
        {
            isEditMode = false;
            OprationData.clear();
            ll_bottom_button.setVisibility(View.GONE);
            iv_up_bottom_line.setVisibility(View.GONE);
            right_text.setText(getString(R.string.edit));
            right_text.setTextSize(14);
            onRefresh();
        }
        else if(requestCode == 100 && resultCode==Activity.RESULT_OK){
            if(null!=data){
                // The search screen's four extras become the keyword, type, importance and folder
                // filters of the server search.
                String typeValue=data.getStringExtra("typeValue");
                String importantValue=data.getStringExtra("importantValue");
                String loacationValue=data.getStringExtra("loacationValue");
                String condition=data.getStringExtra("condition");
                SearchDataTask(condition, typeValue, importantValue, loacationValue);     
            }
        }
        else if(requestCode == OPEN_DETAIL_MAG && resultCode == Activity.RESULT_OK)
        {
            if(data != null)
            {
                // Expects the reply to carry an "update_bean" bundle, because getParcelable is
                // called on it directly.
                MsgCollectionBean updateBean = (MsgCollectionBean) data.getBundleExtra("update_bean").getParcelable("update");
                if(updateBean != null)
                {
                    // Finds the row by id and copies only the folder and importance. The loop
                    // stops at the first match.
                    for(MsgCollectionBean item: listData){
                        if(item.id.equals(updateBean.id))
                        {
                            item.collection_location = updateBean.collection_location;
                            item.important_status = updateBean.important_status;
                            break;
                        }
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        }
        else if(requestCode == OPEN_DETAIL_MAG && resultCode == 1213)
        {
            if(data != null)
            {
                MsgCollectionBean deleteBean = (MsgCollectionBean) data.getBundleExtra("delete_bean").getParcelable("delete");
                if(deleteBean != null)
                {
                    // remove matches by equals, so only a bean equal to a listData entry is
                    // removed.
                    listData.remove(deleteBean);
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    /**
     * Shows a popup of three importance levels below the button. Picking row p asks the server to
     * set level p+1 on each selected bean whose level differs from it.
     */
    private void createImportantDialog() {
        View view = View.inflate(getActivity(), R.layout.collect_important_edit, null);
        // The popup is 320 pixels wide and focusable. The x offset in showAsDropDown, half the
        // button's width minus 160, centres it on the button: a 200-pixel button gives an offset
        // of -60, so both centres sit at 100.
        final PopupWindow pop = new PopupWindow(view, 320, LayoutParams.WRAP_CONTENT, true);
        // A tap on the popup's root view, outside the list rows, dismisses it.
        view.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if(pop != null)
                {
                    pop.dismiss();
                }
            }
        });
        ListView listview = (ListView) view.findViewById(R.id.listview);
        List<String> data = new ArrayList<String>();
        data.add(getString(R.string.general));
        data.add(getString(R.string.collection_attention));
        data.add(getString(R.string.important));
        PopAdapter popadapter = new PopAdapter(data);
        listview.setAdapter(popadapter);
        listview.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                EMobileTask.doAsync(getActivity(), null, getString(R.string.doc_net_request),
                        new Callable<List<Boolean>>() {

                            @Override
                            public List<Boolean> call() throws Exception {
                                List<Boolean> list;
                                // Returns null when nothing is selected. Beans already at the
                                // chosen level are skipped, so an empty list means every selected
                                // bean already had that level.
                                if(OprationData.size() > 0)
                                {
                                    list = new ArrayList<Boolean>();
                                    for(MsgCollectionBean bean:OprationData)
                                    {
                                        // Row 0 maps to "1", row 1 to "2" and row 2 to "3", the
                                        // same codes the row badge reads.
                                        if(!bean.important_status.equals("" + (position+1)))
                                        {
                                            boolean level = ActivityUtil.editImportantLevel(bean.id,""+(position+1));
                                            list.add(level);
                                        }
                                     }
                                }
                                else{
                                    list = null;
                                }
                                return list;
                            }
                        }, new Callback<List<Boolean>>() {

                            @Override
                            public void onCallback(List<Boolean> pCallbackValue) {
                                pop.dismiss();
                                // A null result keeps edit mode and the selection, and so does an
                                // empty one. Both return before the mode reset below.
                                if (pCallbackValue == null) {
                                    Toast.makeText(getActivity(),"请选择条目", Toast.LENGTH_SHORT).show();
                                }
                                else if(pCallbackValue.size() == 0)
                                {
                                    Toast.makeText(getActivity(),"重要程度相同无需变更", Toast.LENGTH_SHORT).show();
                                }
                                else {
                                    if (pCallbackValue.contains(false)) {
                                        Toast.makeText(getActivity(), "一条或多条消息变更失败", Toast.LENGTH_SHORT).show();
                                    }
                                    else{
                                        Toast.makeText(getActivity(), "重要程度变更成功", Toast.LENGTH_SHORT).show();
                                        // Only full success writes the new level into the matching
                                        // listData rows by id. Partial failure leaves them
                                        // unchanged, but in both cases edit mode ends.
                                        for(MsgCollectionBean item :OprationData)
                                        {
                                            for(MsgCollectionBean data : listData)
                                            {
                                                if(item.id.equals(data.id))
                                                {
                                                    data.important_status=""+(position+1);
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                    isEditMode = false;
                                    OprationData.clear();
                                    ll_bottom_button.setVisibility(View.GONE);
                                    iv_up_bottom_line.setVisibility(View.GONE);
                                    right_text.setText(getString(R.string.edit));
                                    right_text.setTextSize(14);
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }, new Callback<Exception>() {

                            @Override
                            public void onCallback(Exception pCallbackValue) {
                                // On an exception the popup stays open and the selection is kept.
                                Toast.makeText(getActivity(), "重要程度变更失败", Toast.LENGTH_SHORT).show();
                            }
                        }, false, true);
            }
        });
        pop.setOutsideTouchable(true);
        pop.setFocusable(true);
        pop.setBackgroundDrawable(getResources().getDrawable(R.drawable.collect_level_bg));
        pop.showAsDropDown(rl_important_level, rl_important_level.getWidth()/2 - 160, 3);
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isActive()) {
            // getCurrentFocus must be non-null here, since its window token is read directly.
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);  
        }
    }
    
    /**
     * Adapter for the three importance rows. The position picks the icon, and the last row hides
     * its separator line.
     */
    private class PopAdapter extends BaseAdapter
    {
        private List<String> data;
        
        public PopAdapter(List<String> data)
        {
            this.data = data;
        }
        
        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            if(convertView == null)
            {
                convertView = View.inflate(getActivity(), R.layout.edit_level_item, null);
                holder = new Holder();
                holder.image = (ImageView) convertView.findViewById(R.id.iv_icon);
                holder.text = (TextView) convertView.findViewById(R.id.tv_text);
                // The separator id is resolved through the io.rong.imkit R class, not the app's
                // own R.
                holder.tv_line = (TextView) convertView.findViewById(io.rong.imkit.R.id.tv_line);
                convertView.setTag(holder);
            }
            else
            {
                holder = (Holder) convertView.getTag();
            }
            if(position == 0)
            {
                holder.image.setImageResource(R.drawable.common_level);
                holder.tv_line.setVisibility(View.VISIBLE);
            }
            else if(position == 1)
            {
                holder.image.setImageResource(R.drawable.attention_level);
                holder.tv_line.setVisibility(View.VISIBLE);
            }
            else if(position == 2)
            {
                holder.image.setImageResource(R.drawable.importat_level);
                holder.tv_line.setVisibility(View.GONE);
            }
            holder.text.setText(data.get(position));
            return convertView;
        }
    }
    
    class Holder
    {
        ImageView image;
        TextView text;
        TextView tv_line;
    }

    /**
     * Returns null without a request when hasnext is false. Otherwise it fetches page
     * currentpage+1, which loadDataFromeServer hands to listData on the UI thread. Errors are
     * logged and rethrown to the caller.
     */
    @Override
    public ArrayList<MsgCollectionBean> loadMoreDatas() throws Exception {
        try {
            ArrayList<MsgCollectionBean> list = null;
            if(!hasnext){
                listView.setHasNext(false);
            }
            else{
                listView.setHasNext(true);
                // TYPE_ON_MORE makes loadDataFromeServer post the append to listData itself. The
                // same page list is also returned here.
                list = loadDataFromeServer((currentpage+1) + "",pagesize+"",TYPE_ON_MORE);
            }
            return list;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        
    }
    /**
     * Always restarts at page 1 with the unfiltered server list. It is also called after a folder
     * move, and its task is not kept.
     */
    @Override
    public void onRefresh() {
        loadData(TYPE_ON_REFRESH,"1",pagesize+"");
    }
    
    @Override
    public void firstNotLoadedDestroy() {
    }
    /**
     * Replaces the list with server search results filtered by keyword, type, importance and
     * folder. Load-more is disabled and the results are not written to the cache file, so the next
     * pull-to-refresh returns to the unfiltered page 1.
     */
    private void SearchDataTask(final String keyStr,final String styleType,final String importantLevel,final String locationStr){
        EMobileTask.doAsync(getActivity(), null, getString(R.string.doc_net_request),
                new Callable<ArrayList<MsgCollectionBean>>() {
                    @Override
                    public ArrayList<MsgCollectionBean> call() throws Exception {
                        ArrayList<MsgCollectionBean> collectionMsg = ActivityUtil.SearchCollectionMsg(Constants.contactItem.id, keyStr,styleType, importantLevel, locationStr);
                        return collectionMsg;
                    }
                }, new Callback<ArrayList<MsgCollectionBean>>() {
                    @Override
                    public void onCallback(ArrayList<MsgCollectionBean> pCallbackValue) {
                         // Search results come as one list, so the load-more footer is turned off
                         // before they are shown.
                         listView.setHasNext(false);
                         listData.clear();
                         listData.addAll(pCallbackValue);
                         adapter.notifyDataSetChanged();
                         Toast.makeText(getActivity(), "搜索成功", Toast.LENGTH_SHORT).show();
                    }
                }, new Callback<Exception>() {
                    @Override
                    public void onCallback(Exception pCallbackValue) {
                        Toast.makeText(getActivity(), getString(R.string.request_failed) , Toast.LENGTH_SHORT).show();
                    }
                }, false, true);
    }
}
