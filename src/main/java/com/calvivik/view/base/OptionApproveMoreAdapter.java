/*
 * Binds a list of approval-opinion records to list rows, one record per row, each with the
 * operator's avatar, department and name, time, remark and routing text. getView fills a recycled
 * row and then calls doWork three times to build link lists for documents, workflows and
 * attachments from JSON arrays, doSing for a Base64 audio note, handSign for a Base64 handwritten
 * signature image, and electrSign for up to three signature images loaded from the server. Decoded
 * files, media players, timers and play state are cached in maps keyed by row position, so the
 * same file and player are reused when a row is bound again. Avatar URLs are cached per operator
 * id so the database is queried once per operator.
 */
package com.calvivik.view.base;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.calvivik.pad.R;
import com.calvivik.pad.WorkCenterPadActivity;
import com.calvivik.view.AsynImage.cache.ImageLoader;
import com.calvivik.view.DownLoadActivity;
import com.calvivik.view.adapter.SwipeBaseAdapter;
import com.calvivik.view.bean.OptionApproveBean;
import com.calvivik.view.listener.OpenImageClickListener;
import com.calvivik.view.sqlite.SQLTransaction;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.Constants;
import com.calvivik.view.util.ImageUtils;
import com.calvivik.view.util.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends SwipeBaseAdapter, whose isSliding() is passed to every image load so the loader can act
 * on whether the list is scrolling.
 */
public class OptionApproveMoreAdapter extends SwipeBaseAdapter{

    /**
     * The caller's list itself is kept, not a copy, so addAll appends to the caller's list as
     * well.
     */
    private List<OptionApproveBean> optionApproves;
    private Context context;
    private ImageLoader mImageLoader;
    /**
     * Mode codes passed to doWork to pick which row builder handles each JSON element.
     */
    private static final int WEN_DANG_MODE = 0;
    private static final int FU_JIAN_MODE = 1;
    private static final int LIU_CHENG_MODE = 2;
    private String moduleid;
    private String scopeid;
    /**
     * Maps keyed by row position: recorded audio file path, handwritten-sign drawable, its file
     * path, the row's MediaPlayer, paused flag, finished flag, and the running progress Timer.
     * Keys are only valid while positions do not shift, which holds when rows are only appended
     * through addAll.
     */
    private Map<Integer, String> localMusic = new HashMap<Integer, String>(1);
    private Map<Integer, Drawable> localHand = new HashMap<Integer, Drawable>(1);
    private Map<Integer, String> localPath = new HashMap<Integer, String>(1);
    private	Map<Integer, MediaPlayer> localPlay = new HashMap<Integer, MediaPlayer>(1);
    private	Map<Integer, Boolean> localPause = new HashMap<Integer, Boolean>(1);
    private	Map<Integer, Boolean> localOver = new HashMap<Integer, Boolean>(1);
    /**
     * Avatar URL per operator id; a null result from the database is stored too, so a missing
     * avatar is not queried again.
     */
    private Map<String, String> headUrlMap = new HashMap<String, String>(1);
    private Map<Integer, Timer> localTimer = new HashMap<Integer, Timer>(1);

    public OptionApproveMoreAdapter(Context context,
                                    List<OptionApproveBean> optionApproves,String moduleid, String scopeid) {
        super();
        this.context = context;
        this.optionApproves = optionApproves;
        this.moduleid = moduleid;
        this.scopeid = scopeid;
        mImageLoader = ImageLoader.getInstance(context);
    }

    /**
     * Appends the new beans and refreshes the list; existing positions stay the same, so the
     * position-keyed caches still match their rows.
     */
    @Override
    public void addAll(List addList) {
        optionApproves.addAll(addList);
        notifyDataSetChanged();
    }



    @Override
    public int getCount() {
        return optionApproves.size();
    }

    @Override
    public Object getItem(int i) {
        return optionApproves.get(i);
    }

    /**
     * The position serves as the id, so ids are only stable while rows are not reordered or
     * removed.
     */
    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewgroup) {
        final OptionApproveBean optionApprove = optionApproves.get(i);
        ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            view = View.inflate(context, R.layout.grid_item_parent, null);
            holder.head = (ImageView)view.findViewById(R.id.head);
            holder.depart_person = (TextView)view.findViewById(R.id.depart_person);
            holder.time = (TextView)view.findViewById(R.id.time);
            holder.sign = (TextView)view.findViewById(R.id.sign);
            holder.node = (TextView)view.findViewById(R.id.jiedian);
            holder.operateType = (TextView)view.findViewById(R.id.caozuo);
            holder.receivedPersons = (TextView)view.findViewById(R.id.jieshouren);
            holder.parentWendang = view.findViewById(R.id.third);
            holder.wenDang = (LinearLayout)view.findViewById(R.id.wendang_parent);
            holder.parentLiuCheng = view.findViewById(R.id.fourth);
            holder.liuCheng = (LinearLayout)view.findViewById(R.id.liucheng_parent);
            holder.parentFujian = view.findViewById(R.id.five);
            holder.fujian = (LinearLayout)view.findViewById(R.id.fujian_parent);
            holder.parentSing = view.findViewById(R.id.six);
            holder.play = (ImageView)view.findViewById(R.id.play);
            holder.progress = (ProgressBar)view.findViewById(R.id.progressBar1);
            holder.signParent = view.findViewById(R.id.eight);
            holder.handSignImage = (ImageView)view.findViewById(R.id.hand_sign_content_pic);
            holder.electParent = view.findViewById(R.id.seven);
            holder.remarkSign = (ImageView)view.findViewById(R.id.remarkSign);
            holder.electImage = (ImageView)view.findViewById(R.id.electril_sign);
            holder.customSign = (ImageView)view.findViewById(R.id.customSign);
            holder.childView = view.findViewById(R.id.childView);
            holder.flag = (ImageView)view.findViewById(R.id.flag);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // Copies into final locals so the click listeners below can capture them.
        final View finalChildView = holder.childView;
        final View finalflag = holder.flag;
        // Every bind starts collapsed, because a recycled row may still be expanded from the
        // record it showed before.
        finalChildView.setVisibility(View.GONE);
        holder.flag.setBackgroundResource(R.drawable.flag_down);

        String operaterId = optionApprove.getOperatorId();
        // A blank operator id and a blank avatar URL both fall back to the loading placeholder
        // image.
        if(operaterId != null && !"".equals(operaterId)){
            String headUrl;
            if(headUrlMap.containsKey(operaterId)){
                headUrl = headUrlMap.get(operaterId);
            }else{
                headUrl =  SQLTransaction.getInstance().queryFaceUrlByID(operaterId);
                headUrlMap.put(operaterId, headUrl);
            }
            if(headUrl != null && !"".equals(headUrl)){
                String persionUrl = Constants.serverAdd.replace("client", "downloadpic")+"?url="+headUrl+"&thumbnail=1";
                mImageLoader.DisplayImage(persionUrl, holder.head, isSliding());
            }else{
                holder.head.setImageResource(R.drawable.widget_dface_loading);
            }

        }else{
            holder.head.setImageResource(R.drawable.widget_dface_loading);
        }
        holder.depart_person.setText(optionApprove.getOperatorDept() + "/" + optionApprove.getOperatorName());
        holder.time.setText(optionApprove.getOperateDate() + " " + optionApprove.getOperateTime());
        holder.sign.setText(optionApprove.getRemark());

        // A long press copies the remark text to the clipboard and shows a toast. Returning false
        // leaves the event unconsumed, so the click listener below can still run when the finger
        // lifts.
        holder.sign.setOnLongClickListener(new View.OnLongClickListener(){
            @Override
            public boolean onLongClick(View v) {
                try {
                    if(v instanceof TextView){
                        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                        cm.setText(((TextView) v).getText());
                        ActivityUtil.DisplayToast(context,context.getString(com.calvivik.pad.R.string.copied_to_clipboard));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }
        });


        // Tapping the remark or the whole row toggles the same detail panel and arrow icon.
        holder.sign.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                openOrCloseBottom(finalChildView, finalflag);
            }
        });
        holder.node.setText("节点:       "+optionApprove.getNodeName());
        holder.operateType.setText("操作:       "+optionApprove.getOperateType());
        holder.receivedPersons.setText("接收人:     "+optionApprove.getReceivedPersons());
        view.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                openOrCloseBottom(finalChildView, finalflag);
            }
        });
        // Every section is rebuilt or hidden on every bind, so a recycled row never keeps content
        // from a previous record.
        doWork(view,holder.parentWendang,holder.wenDang,optionApprove.getSignDocHtmls(), WEN_DANG_MODE);
        doWork(view,holder.parentLiuCheng,holder.liuCheng,optionApprove.getSignWorkFlowHtmls(), LIU_CHENG_MODE);
        doWork(view,holder.parentFujian,holder.fujian,optionApprove.getAnnexDocHtmls(), FU_JIAN_MODE);
        doSing(view,optionApprove.getSpeechAttachment(),holder.parentSing,holder.play,holder.progress, i);
        handSign(view,holder.signParent,holder.handSignImage,optionApprove.getHandWrittenSign(), i);
        electrSign(view,holder.electParent,holder.remarkSign,holder.electImage,holder.customSign,optionApprove.getRemarkSign(),optionApprove.getEletriSignature(),optionApprove.getCustomSign());

        return view;
    }

    /**
     * Flips the detail panel between VISIBLE and GONE and sets the arrow to match: flag_up when
     * open, flag_down when closed.
     */
    private void openOrCloseBottom(View finalChildView, View finalflag) {
        if (finalChildView.getVisibility() == View.VISIBLE) {
            finalChildView.setVisibility(View.GONE);
            finalflag.setBackgroundResource(R.drawable.flag_down);
        } else {
            finalChildView.setVisibility(View.VISIBLE);
            finalflag.setBackgroundResource(R.drawable.flag_up);
        }
    }

    /**
     * Shows the section and fills it with one TextView per element of the JSON array, reading
     * "name" and "url" from each element. A null or empty string hides the section. The model
     * value picks the builder; any other value shows the section with no entries.
     */
    private void doWork(View view, View parent, LinearLayout l,String dosJson,int model ){
        if(dosJson != null && !"".equals(dosJson)){
            try {
                parent.setVisibility(View.VISIBLE);
                l.setVisibility(View.VISIBLE);
                // Old entries are removed first, because the layout may come from a recycled row.
                if(l.getChildCount()>0){
                    l.removeAllViews();
                }
                JSONArray jsonArr = new JSONArray(dosJson);
                for(int i = 0 ; i < jsonArr.length(); i++){
                    JSONObject jobj = jsonArr.getJSONObject(i);
                    String name = ActivityUtil.getDataFromJson(jobj, "name");
                    String url = ActivityUtil.getDataFromJson(jobj, "url");
                    if(model == WEN_DANG_MODE){
                        doWenDang(l, name, url);
                    }else if(LIU_CHENG_MODE == model){
                        doLiuCheng(l, name, url);
                    }else if(FU_JIAN_MODE == model){
                        doFuJian(l, name, url);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }else{
            parent.setVisibility(View.GONE);
            l.setVisibility(View.GONE);
        }
    }

    /**
     * Adds one attachment entry. A tap opens DownLoadActivity with the full URL, built from the
     * server address with "/client.do" removed plus the transformed relative URL. A null or empty
     * url makes the tap do nothing.
     */
    private void doFuJian(LinearLayout l,final String contentType,final String url){
        TextView t = (TextView) View.inflate(context, R.layout.fujian, null);
        t.setText(" "+contentType);
        t.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                if(!ActivityUtil.isNull(url)){
                    Intent intent = new Intent(context, DownLoadActivity.class);
                    String downLoadPath = Constants.serverAdd.replace("/client.do","")+ ActivityUtil.transformUrl(url);
                    // CLEAR_TOP finishes any activities above an existing DownLoadActivity in the
                    // task, so that instance comes to the front and they are not stacked.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("url", downLoadPath);
                    context.startActivity(intent);
                }
            }

        });
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        l.addView(t,params);
    }

    /**
     * Adds one workflow entry. A tap rewrites "view.jsp" to "client.jsp" in the relative URL and
     * opens it as a fragment in R.id.right, tagged "moduleid,scopeid". This only happens when the
     * context is a WorkCenterPadActivity; otherwise the tap does nothing.
     */
    private void doLiuCheng(LinearLayout l,final String name,final String url){
        TextView t = (TextView) View.inflate(context, R.layout.liucheng, null);
        t.setText(" "+name);
        t.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                String urlString = Constants.serverAdd.replace("/client.do", "") + url.replace("view.jsp", "client.jsp");
                if(context instanceof WorkCenterPadActivity){
                    ((WorkCenterPadActivity) context).addFragment(moduleid, scopeid,
                            name, urlString, moduleid + "," + scopeid, R.id.right,false,null);
                }
            }

        });
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        l.addView(t,params);
    }

    /**
     * Adds one document entry. A tap opens the URL unchanged, relative to the server root, in
     * R.id.right, with the tag "fromFlowFragment" and a bundle setting isFromFlowActivity to true.
     * Like workflow entries, it only does this inside WorkCenterPadActivity.
     */
    private void doWenDang(LinearLayout l,final String name,final String url){
        TextView t = (TextView) View.inflate(context, R.layout.wendang, null);
        t.setText(" "+name);

        t.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                String urlString = Constants.serverAdd.replace("/client.do", "") + url;
                Bundle bundle = new Bundle();
                bundle.putBoolean("isFromFlowActivity", true);
                if(context instanceof WorkCenterPadActivity){
                    ((WorkCenterPadActivity) context).addFragment(moduleid, scopeid,
                            name, urlString, "fromFlowFragment", R.id.right,false,bundle);
                }
            }

        });
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        l.addView(t,params);
    }
    /**
     * 展示电子签章
     */
    @SuppressWarnings("deprecation")
    private void electrSign(View view,View electParent,ImageView remarkSignImage,ImageView electImage,ImageView customSignImage,String remarkSignUrl,String electUrl,String customSignUrl){
        // The container is hidden only when all three URLs are blank. Otherwise each image is
        // shown or hidden on its own, so a record with only an electronic signature shows just
        // that one image.
        if(ActivityUtil.isNull(electUrl)&&ActivityUtil.isNull(remarkSignUrl)&&ActivityUtil.isNull(customSignUrl)){
            electParent.setVisibility(View.GONE);
            remarkSignImage.setVisibility(View.GONE);
            electImage.setVisibility(View.GONE);
            customSignImage.setVisibility(View.GONE);
        }else{
            electParent.setVisibility(View.VISIBLE);
            if(remarkSignUrl != null && !"".equals(remarkSignUrl)){
                remarkSignImage.setVisibility(View.VISIBLE);
                String imageUrl = Constants.serverAdd.replace("/client.do","")+remarkSignUrl;
                if(imageUrl != null && !"".equals(imageUrl)){
                    // Failed downloads show blog_photo_failure. A tap passes the loader's cache
                    // file path for this URL to OpenImageClickListener, the same file the loader
                    // saves the downloaded image to.
                    mImageLoader.DisplayImage(imageUrl, remarkSignImage, isSliding(), R.drawable.blog_photo_failure);
                }
                remarkSignImage.setOnClickListener(new OpenImageClickListener(context, mImageLoader.getFileCache().getSavePath(imageUrl)));
            }else{
                remarkSignImage.setVisibility(View.GONE);
            }
            if(electUrl != null && !"".equals(electUrl)){
                electImage.setVisibility(View.VISIBLE);
                String imageUrl = Constants.serverAdd.replace("/client.do","")+electUrl;
                if(imageUrl != null && !"".equals(imageUrl)){
                    mImageLoader.DisplayImage(imageUrl, electImage, isSliding(), R.drawable.blog_photo_failure);
                }
                electImage.setOnClickListener(new OpenImageClickListener(context, mImageLoader.getFileCache().getSavePath(imageUrl)));
            }else{
                electImage.setVisibility(View.GONE);
            }
            if(customSignUrl != null && !"".equals(customSignUrl)){
                customSignImage.setVisibility(View.VISIBLE);
                String imageUrl = Constants.serverAdd.replace("/client.do","")+customSignUrl;
                if(imageUrl != null && !"".equals(imageUrl)){
                    mImageLoader.DisplayImage(imageUrl, customSignImage, isSliding(), R.drawable.blog_photo_failure);
                }
                customSignImage.setOnClickListener(new OpenImageClickListener(context, mImageLoader.getFileCache().getSavePath(imageUrl)));
            }else{
                customSignImage.setVisibility(View.GONE);
            }
        }

    }
    /**
     * 显示手写签字
     */
    @SuppressWarnings("deprecation")
    private void handSign(View view, View signParent,ImageView handSignImage, String handContent,int i){
        // On the first bind of a position, strips the "data:image/png;base64," prefix, writes the
        // decoded bytes to a new .png file and caches the drawable and path. Later binds reuse the
        // cached path, so the file is written only once. The image shown always comes from the
        // file path through ImageUtils.
        if(handContent != null && !"".equals(handContent)){
            try {
                String path = "";
                signParent.setVisibility(View.VISIBLE);
                handSignImage.setVisibility(View.VISIBLE);
                if(localHand.containsKey(i)){
                    Drawable drawable = localHand.get(i);
                    path = localPath.get(i);
                }else {
                    // For example "data:image/png;base64,iVBOR..." becomes "iVBOR...". Content
                    // without that prefix is decoded as it is.
                    String base64cord = handContent.replace("data:image/png;base64,", "");
                    path = getPathFromBase64(base64cord,"image",".png");
                    if(path != null && !"".equals(path)){
                        Drawable drawAble = Drawable.createFromPath(path);
                        localHand.put(i, drawAble);
                        localPath.put(i, path);
                    }else {
                        // With no external storage the path is null and the method returns here,
                        // so the section is visible but no image or click action is set for this
                        // bind.
                        return;
                    }
                }
                handSignImage.setOnClickListener(new OpenImageClickListener(context,path));
                handSignImage.setImageBitmap(ImageUtils.getBitmapByPath(path));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else {
            signParent.setVisibility(View.GONE);
            handSignImage.setVisibility(View.GONE);
        }
    }

    /**
     * Writes the Base64 audio once per position to a new .mp3 file and caches its path. It then
     * sets a play button that toggles between play and pause on a MediaPlayer per position, and
     * shows progress through a Timer and Handler.
     */
    private void doSing(View view,String base64cord,View parent,ImageView play,ProgressBar progress, int index){
        if(base64cord != null && !"".equals(base64cord)){
            parent.setVisibility(View.VISIBLE);
            try {
                String path = null;
                //---如果本地有缓存，就从localMusic中取出
                if(localMusic.containsKey(index)){
                    path = localMusic.get(index);
                }else {
                    path = getPathFromBase64(base64cord,"record",".mp3");
                    if(path != null && !"".equals(path)){
                        localMusic.put(index, path);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            play.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    if(!localPlay.containsKey(index)){
                        // Each position gets one player, created on its first tap and reused after
                        // that.
                        MediaPlayer mediaPlayer = new MediaPlayer();
                        localPlay.put(index, mediaPlayer);
                    }

                    // Created inside a click on the UI thread, so it runs on the main looper.
                    // Progress updates sent from the Timer thread therefore touch the views on the
                    // UI thread.
                    final Handler handler = new Handler(){
                        @Override
                        public void handleMessage(Message msg) {
                            // Message code 100 carries a progress percent in arg1. At 98 or more
                            // the bar resets to 0 and the button goes back to the play icon.
                            if(msg.what == 100){
                                progress.setProgress(msg.arg1);
                                if(msg.arg1 >= 98){
                                    progress.setProgress(0);
                                    play.setBackgroundResource(R.drawable.bofang2);
                                }
                            }
                        }
                    };
                    final Timer timer = new Timer();
                    // Every 100 ms while the player is playing, sends position*100/duration. For
                    // example, 49000 ms of 50000 gives 98, which is raised to 100 so the handler
                    // resets the bar.
                    final TimerTask timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            try {
                                if(localPlay.get(index)!=null && localPlay.get(index).isPlaying()){
                                    Message msg = new Message();
                                    msg.what = 100;
                                    msg.arg1 = localPlay.get(index).getCurrentPosition()*100/localPlay.get(index).getDuration();
                                    if(msg.arg1 >= 98){
                                        msg.arg1 = 100;
                                    }
                                    handler.sendMessage(msg);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }

                    };
                    try {
                        // Pausing: the timer made for this tap was never scheduled, and the one
                        // stored for this position is removed and cancelled, so progress updates
                        // stop.
                        if(localPlay.get(index).isPlaying()){
                            play.setBackgroundResource(R.drawable.bofang2);
                            localPlay.get(index).pause();
                            timer.cancel();
                            Timer runningTimer = localTimer.remove(index);
                            if(runningTimer != null){
                                runningTimer.cancel();
                            }
                            localPause.put(index, true);
                        }else {
                            play.setBackgroundResource(R.drawable.zanting2);
                            // The file is loaded and prepared only when the position has never
                            // been played. Once localOver holds the key, later starts reuse the
                            // prepared player, resuming after a pause or starting again after
                            // completion.
                            if(!localOver.containsKey(index)){
                                localPlay.get(index).setDataSource(localMusic.get(index));
                                localPlay.get(index).prepare();
                            }
                            localPlay.get(index).start();
                            localPause.put(index, false);
                            localOver.put(index, false);
                            play.setBackgroundResource(R.drawable.zanting2);
                            // Stores this tap's timer and cancels any earlier timer for the
                            // position, so only one progress timer runs per player.
                            Timer oldTimer = localTimer.put(index, timer);
                            if(oldTimer != null){
                                oldTimer.cancel();
                            }
                            timer.schedule(timerTask, 0, 100);
                            // Completion pushes the bar to 100, which the handler resets to 0,
                            // stops this tap's timer and marks the position finished and not
                            // paused.
                            localPlay.get(index).setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mp) {
                                    Message msg = new Message();
                                    msg.what = 100;
                                    msg.arg1 = 100;
                                    handler.sendMessage(msg);
                                    if(timer != null){
                                        timer.cancel();
                                    }
                                    if(timerTask != null){
                                        timerTask.cancel();
                                    }
                                    localPause.put(index, false);
                                    localOver.put(index, true);
                                }
                            });
                        }
                    } catch (Exception e) {
                        timer.cancel();
                        e.printStackTrace();
                    }

                }
            });

        }else {
            parent.setVisibility(View.GONE);
        }
    }
    /**
     * 将Base64内容写入文件并返回文件路径
     */
    @SuppressWarnings("unused")
    private String getPathFromBase64(String bs64,String folder,String fileLastName) throws Exception{
        // Returns null and shows a toast when external storage is not mounted. Otherwise it writes
        // the decoded bytes to <external storage>/Android/data/com.calvivik.view/<folder>/, naming
        // the file by StringUtil.getUid() plus the given suffix, and returns its absolute path.
        boolean sdCardExist = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
        String path = null;
        if(!sdCardExist){
            Toast.makeText(context, "找不到存储设备", 2000).show();
        }else{
            File dir = new File(Environment.getExternalStorageDirectory() +"/Android/data/com.calvivik.view/"+folder+"/");
            if(!dir.exists()){
                dir.mkdirs();
            }
            String filename = StringUtil.getUid();
            File file = new File(dir, filename+fileLastName);//文件路径
            // Flag 0 is Base64.DEFAULT. Malformed input throws IllegalArgumentException out to the
            // caller, before any file is created.
            byte[] buffer = Base64.decode(bs64, 0);
            if(bs64 != null){
                FileOutputStream fos = new FileOutputStream(file);
                // The finally block closes the stream even when the write fails; the exception
                // still goes up to the caller.
                try {
                    fos.write(buffer);
                } finally {
                    fos.close();
                }
            }
            path = file.getAbsolutePath();
        }
        return path;

    }


    /**
     * Returns the live map of recorded audio paths (localMusic), not localPath. These getters all
     * hand out the adapter's own maps, so changes made by the caller change the adapter's caches.
     */
    public Map<Integer, String> getLoacaPath(){
        return localMusic;
    }

    public Map<Integer, Drawable> getLocalHand(){
        return localHand;
    }

    /**
     * Gives callers the per-position players, for example to stop or release them from outside the
     * adapter.
     */
    public Map<Integer,MediaPlayer> getLocalPlay(){
        return localPlay;
    }

    public Map<Integer, Boolean> getLocalPause() {
        return localPause;
    }

    /**
     * Replaces the finished-flag map. Any position missing from the new map goes through
     * setDataSource and prepare again on its next play tap.
     */
    public void setLocalOver(Map<Integer, Boolean> localOver) {
        this.localOver = localOver;
    }

    /**
     * Holds the child views of one row once, so a rebind does not repeat the findViewById calls.
     */
    class ViewHolder{
        ImageView head;
        TextView depart_person;
        TextView time;
        TextView sign;
        TextView node;
        TextView operateType;
        TextView receivedPersons;
        View parentWendang;
        LinearLayout wenDang;
        View parentLiuCheng;
        LinearLayout liuCheng;
        View parentFujian;
        LinearLayout fujian;
        View parentSing;
        ImageView play;
        ProgressBar progress;
        View signParent;
        ImageView handSignImage;
        View electParent;
        ImageView remarkSign;
        ImageView electImage;
        ImageView customSign;
        View childView;
        ImageView flag;
    }
}
