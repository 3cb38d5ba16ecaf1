/*
 * Shows chat images full screen in a swipeable pager whose title reads "current/total", with an
 * optional grid of thumbnails under month headers for jumping to any image. The `messages` list
 * backs both the pager adapter and the grid adapter, and `pagerPosition` tracks the current page;
 * the page listener, the history loader and the delete action all update it. With
 * `isFromPhotoSelct` set, the window shrinks and a delete action removes the current image and
 * records it in `deleteData`, which `finish` returns as the result. Otherwise, when a `targetId`
 * is passed, a background task loads that conversation's image history, groups it by month and
 * opens the pager on the tapped message.
 */
package com.calvivik.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calvivik.pad.R;
import com.calvivik.view.AsynImage.cache.ImageLoader;
import com.calvivik.view.base.BaseActivity;
import com.calvivik.view.bean.ScreenInfo;
import com.calvivik.view.bean.SelectImageMessage;
import com.calvivik.view.photobrowse.HackyViewPager;
import com.calvivik.view.photobrowse.ImageDetailFragment;
import com.calvivik.view.task.Callback;
import com.calvivik.view.task.EMobileTask;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.CalUtil;
import com.calvivik.view.widget.stickygridheaders.StickyGridHeadersGridView;
import com.calvivik.view.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.ImageMessage;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * 图片查看
 */
public class ImagePagerActivity extends BaseActivity{

    /**
     * Intent keys for the starting page index and for a parcelable `ArrayList<ImageMessage>`
     * supplied by the caller.
     */
    public static final String EXTRA_IMAGE_INDEX = "image_index";
    public static final String EXTRA_IMAGE_MESSAGES = "image_messages";

    private HackyViewPager mPager;
    private GridAdapter gridAdapter;
    private PopupWindow window;
    /**
     * Shared data for both adapters: each entry wraps an `ImageMessage` plus the section number
     * that the sticky grid uses for its headers.
     */
    private ArrayList<SelectImageMessage> messages = new ArrayList<>();

    private StickyGridHeadersGridView gridview;
    /**
     * Pixel height of each grid thumbnail cell, set in `onCreate` from the screen width.
     */
    private int gridHeight;
    private TextView indicator;
    /**
     * Index of the page in view; it is read by the grid click handler and by the delete action,
     * which removes the entry at this index.
     */
    private int pagerPosition;
    private DisplayMetrics dm;
    private ImageLoader loader;
    private View head_layout;
    private View to_grid_view;
    private String targetId;
    /**
     * Handle to the history-loading task, so `finish` can cancel it if the activity closes before
     * loading ends.
     */
    private AsyncTask loadHistoryTask;

    private TextView title;
    private boolean isFromPhotoSelct;
    /**
     * Passed to every `ImageDetailFragment`; it defaults to true unless the intent says otherwise.
     */
    private boolean isUrl = true;

    /**
     * Extra strings of images deleted in selection mode, returned to the caller under the key
     * "deleteData".
     */
    private ArrayList<String> deleteData = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isFromPhotoSelct = getIntent().getBooleanExtra("isFromPhotoSelct",false);
        // In selection mode the activity window is resized before the layout is set, to 3/5 of the
        // screen width and 4/5 of its height, using integer maths (a 1280x800 screen gives a
        // 768x640 window).
        if(isFromPhotoSelct){
            android.view.WindowManager.LayoutParams p = getWindow().getAttributes();
            ScreenInfo screenInfo = new ScreenInfo(this);
            p.width = screenInfo.getWidthPixels() * 3/5;
            p.height = screenInfo.getHeightPixels() * 4/5;
            p.gravity = Gravity.CENTER;
            getWindow().setAttributes(p);
        }
        setContentView(R.layout.image_detail_pager_new);
        to_grid_view = findViewById(R.id.to_grid_view);
        head_layout = findViewById(R.id.activity_head_layout);

        //调用者传过来的图片
        ArrayList<ImageMessage> temp  = getIntent().getParcelableArrayListExtra(EXTRA_IMAGE_MESSAGES);
        if(temp!=null){
            for (ImageMessage item : temp){
                SelectImageMessage sItem = new SelectImageMessage();
                sItem.imageMessage = item;
                messages.add(sItem);
            }
        }
        //用于选择图片
        if(isFromPhotoSelct){
            head_layout.setVisibility(View.VISIBLE);
            to_grid_view.setVisibility(View.GONE);
            title = (TextView)findViewById(R.id.title);
            title.setVisibility(View.VISIBLE);
            final View delete_layout = findViewById(R.id.delete_layout);
            delete_layout.setVisibility(View.VISIBLE);
            delete_layout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showClearPop();
                }
            });
        }else{
            to_grid_view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The grid adapter is created on the first open only, then scrolled to the
                    // last thumbnail; later opens just show the grid again.
                    if(gridAdapter == null){
                        gridAdapter = new GridAdapter();
                        gridview.setAdapter(gridAdapter);
                        gridview.setSelection(messages.size()-1);
                    }
                    grid_layout.setVisibility(View.VISIBLE);
                    head_layout.setVisibility(View.VISIBLE);
                }
            });
        }
        loader = ImageLoader.getInstance(this);
        dm = ActivityUtil.getDisplayMetrics(this);
        // Each thumbnail cell is one third of the screen width tall; a 1080-pixel-wide screen
        // gives 360-pixel cells.
        gridHeight = dm.widthPixels / 3;
        overridePendingTransition(R.anim.none, R.anim.none);

        //聊天会话id，用来查询数据库
        targetId = getIntent().getStringExtra("targetId");
        pagerPosition = getIntent().getIntExtra(EXTRA_IMAGE_INDEX, 0);

        // This is the same view as `title`, so in both modes the page counter is written into the
        // header title.
        indicator = (TextView) findViewById(R.id.title);
        // The counter starts at "1/size", or "0/0" when no images were passed, whatever the start
        // index is.
        int currIndex = 0;
        if(!messages.isEmpty()){
            currIndex = 1;
        }
        CharSequence text = getString(R.string.viewpager_indicator, currIndex, messages.size());
        indicator.setText(text);
        isUrl = getIntent().getBooleanExtra("isUrl",true);

        mPager = (HackyViewPager) findViewById(R.id.pager);
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }
            @Override
            public void onPageSelected(int arg0) {
                // Page numbers are shown 1-based, so page index 4 of 10 displays as "5/10", while
                // `pagerPosition` keeps the 0-based index.
                CharSequence text = getString(R.string.viewpager_indicator, arg0+1, mPager.getAdapter().getCount());
                indicator.setText(text);
                pagerPosition = arg0;
            }
            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });
        // A saved position replaces the intent's start index; the history loader below resets it
        // to 0 and then recounts it.
        if (savedInstanceState != null) {
            pagerPosition = savedInstanceState.getInt(STATE_POSITION);
        }
        grid_layout = findViewById(R.id.grid_layout);
        gridview = (StickyGridHeadersGridView) findViewById(R.id.gridview);
        // While the grid is flung or dragged, `gridIsSliding` makes `getView` show a placeholder
        // instead of decoding uncached thumbnails; when scrolling stops, `notifyDataSetChanged`
        // binds the visible cells again so that they decode.
        gridview.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    case OnScrollListener.SCROLL_STATE_IDLE:
                        gridIsSliding = false;
                        if(gridAdapter!=null){
                            gridAdapter.notifyDataSetChanged();
                        }
                        break;
                    case OnScrollListener.SCROLL_STATE_FLING:
                    case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        gridIsSliding = true;
                        break;
                }
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        // The grid and pager share the same indices, so a grid position maps directly to a page;
        // tapping the current image only closes the grid.
        gridview.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                head_layout.setVisibility(View.GONE);
                if (pagerPosition == position) {
                    if(grid_layout!=null)grid_layout.setVisibility(View.GONE);
                    return;
                } else {
                    mPager.setCurrentItem(position);
                    //稍等翻页完成后再隐藏网格
                    EMobileTask.doAsync(ImagePagerActivity.this, null, null, new Callable<Boolean>() {
                        public Boolean call() throws Exception {
                            Thread.sleep(500);
                            return true;
                        }
                    }, new Callback<Boolean>() {
                        public void onCallback(Boolean pCallbackValue) {
                            if(grid_layout!=null)grid_layout.setVisibility(View.GONE);
                        }
                    }, new Callback<Exception>() {
                        public void onCallback(Exception pCallbackValue) {

                        }
                    });
                }
            }
        });

        findViewById(R.id.top_back).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The header back button closes the activity in selection mode; otherwise it only
                // hides the header and grid and returns to the pager.
                if(isFromPhotoSelct){
                    finish();
                }else{
                    head_layout.setVisibility(View.GONE);
                    grid_layout.setVisibility(View.GONE);
                }
            }
        });

        // With no conversation id, the pager is built at once from the images in the intent.
        if(ActivityUtil.isNull((targetId))){
            ImagePagerAdapter mAdapter = new ImagePagerAdapter(getSupportFragmentManager(), messages);
            mPager.setAdapter(mAdapter);
            mPager.setCurrentItem(pagerPosition);
        }else{
            final View loading = findViewById(R.id.loading);
            loading.setVisibility(View.VISIBLE);

            // In history mode a loading view covers the pager until the background task returns
            // the conversation's image messages.
            loadHistoryTask = EMobileTask.doAsyncReturnAsyTask(this, null, null, new Callable<ArrayList<SelectImageMessage>>() {
                @SuppressLint("SimpleDateFormat")
                public ArrayList<SelectImageMessage> call() throws Exception {
                    // `pagerPosition` is recounted here as the index of the tapped message within
                    // the loaded list, which replaces any saved or intent index.
                    pagerPosition = 0;
                    boolean hasFindIndex = false;
                    ArrayList<SelectImageMessage> imagemessages = new ArrayList<>();
                    try{
                        //聊天类型
                        Conversation.ConversationType conversationType = (Conversation.ConversationType) getIntent().getSerializableExtra("conversationType");

                        //当前点击的图片messages
                        Message currMessage = (Message) getIntent().getParcelableExtra("currMessage");

                        Calendar calendar = Calendar.getInstance();
                        int year = calendar.get(Calendar.YEAR);
                        // `Calendar.MONTH` counts from 0, so 1 is added to compare it with
                        // `arr[1]`, the month taken from the "yyyy-MM-dd" text.
                        int month = calendar.get(Calendar.MONTH)+1;

                        if(conversationType!=null&&currMessage!=null){
                            //用聊天类型和会话id获取历史图片消息
                            List<Message> result = RongIM.getInstance().getRongIMClient().getHistoryMessages(conversationType, targetId, "RC:ImgMsg", -1, Integer.MAX_VALUE);
                            Collections.reverse(result);
                            if(result!=null){
                                // Section numbers start at 1, and each new month label gets the
                                // next number; a label seen again reuses its first number through
                                // `sectionMap`.
                                int section = 1;
                                Map<String,Integer> sectionMap = new HashMap<>();
                                for (int i=0;i < result.size(); i++) {
                                    Message message = result.get(i);
                                    if (message.getContent() == null||!(message.getContent() instanceof ImageMessage))continue;
                                    ImageMessage imageMessage = (ImageMessage)message.getContent();

                                    int[] arr = CalUtil.getDateArr(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(message.getSentTime())));

                                    String timeTip;

                                    // Messages from the current year and month get the "this
                                    // month" string; any other month gets "year/month", so month 7
                                    // of an earlier year becomes "<year>/7". The label is stored
                                    // in the message's extra and used as the grid header text.
                                    if(year == arr[0]){
                                        if(month == arr[1]){
                                            timeTip = getString(R.string.this_month);
                                        }else{
                                            timeTip = arr[0] + "/" + arr[1] ;
                                        }
                                    }else{
                                        timeTip = arr[0] + "/" + arr[1] ;
                                    }

                                    imageMessage.setExtra(timeTip);
                                    SelectImageMessage selectImageMessage = new SelectImageMessage();
                                    selectImageMessage.imageMessage = imageMessage;
                                    if(sectionMap.containsKey(timeTip)){
                                        selectImageMessage.section = sectionMap.get(timeTip);
                                    }else{
                                        selectImageMessage.section = section;
                                        sectionMap.put(timeTip,section);
                                        section++;
                                    }
                                    imagemessages.add(selectImageMessage);

                                    // The position counts only the messages that pass the image
                                    // check above, and it stops at the tapped message's id. With
                                    // images A, B and C and C tapped, it ends at 2.
                                    if(!hasFindIndex){
                                        if(currMessage.getMessageId()==message.getMessageId()){
                                            hasFindIndex = true;
                                        }else{
                                            pagerPosition++;
                                        }
                                    }

                                }
                            }
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    // Any exception is printed and whatever was collected so far is returned, so
                    // the pager still opens, with fewer or no images.
                    return imagemessages;
                }
            }, new Callback<ArrayList<SelectImageMessage>>() {
                public void onCallback(ArrayList<SelectImageMessage> imagemessages) {
                    // Loaded images are appended after any from the intent, then the pager adapter
                    // is built and moved to the computed position.
                    messages.addAll(imagemessages);
                    ImagePagerAdapter mAdapter = new ImagePagerAdapter(getSupportFragmentManager(), messages);
                    mPager.setAdapter(mAdapter);
                    mPager.setCurrentItem(pagerPosition);

                    loading.setVisibility(View.GONE);
                }
            }, new Callback<Exception>() {
                public void onCallback(Exception pCallbackValue) {

                }
            });
        }
    }

    /**
     * Shows a full-screen popup from the bottom with a delete button that removes the image now in
     * view.
     */
    private void showClearPop() {
        View view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.select_clear, null);
        window = new PopupWindow(view, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        window.setFocusable(true);
        window.setBackgroundDrawable(new BitmapDrawable());
        window.setAnimationStyle(R.style.mypopwindow_anim_style);
        window.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);

        // Tapping anywhere on the popup's root view closes it without deleting.
        view.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                window.dismiss();
            }
        });

        TextView clear_all = (TextView) view.findViewById(R.id.clear_all);
        clear_all.setText(R.string.delete);
        clear_all.findViewById(R.id.clear_all).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                try{
                    window.dismiss();
                    // The current image's extra string is recorded before the entry is removed, so
                    // the caller learns which image was dropped.
                    ImageMessage message = messages.get(pagerPosition).imageMessage;
                    deleteData.add(message.getExtra());
                    messages.remove(pagerPosition);

                    // The position steps back one page unless it is already 0. Deleting page 2 of
                    // 3 leaves page 1, while deleting page 0 stays on 0, which now holds the
                    // former second image.
                    if(pagerPosition>0){
                        pagerPosition--;
                    }
                    int currIndex = 0;
                    if(!messages.isEmpty()){
                        currIndex = 1;
                    }
                    // As at startup, the counter is reset to "1/size" after a delete, or to "0/0"
                    // once the list is empty.
                    CharSequence text = getString(R.string.viewpager_indicator, currIndex, messages.size());
                    indicator.setText(text);

                    // A new adapter is set so that the pager rebuilds its pages from the shortened
                    // list and does not keep fragments for the removed entry.
                    ImagePagerAdapter mAdapter = new ImagePagerAdapter(getSupportFragmentManager(), messages);
                    mPager.setAdapter(mAdapter);
                    mPager.setCurrentItem(pagerPosition);

                    // Deleting the last image returns `deleteData` with `RESULT_CANCELED` and
                    // closes the activity.
                    if(messages.isEmpty()){
                        Intent data = new Intent();
                        data.putStringArrayListExtra("deleteData",deleteData);
                        setResult(Activity.RESULT_CANCELED, data);
                        finish();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(isFromPhotoSelct){
                finish();
            }else{
                if(grid_layout.getVisibility() == View.VISIBLE){
                    head_layout.setVisibility(View.GONE);
                    grid_layout.setVisibility(View.GONE);
                }else{
                    finish();
                }
            }
            return true;
        }else{
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void finish() {
        if(loadHistoryTask != null){
            loadHistoryTask.cancel(true);
            loadHistoryTask = null;
        }
        if(isFromPhotoSelct){
            Intent data = new Intent();
            data.putStringArrayListExtra("deleteData",deleteData);
            setResult(Activity.RESULT_CANCELED, data);
        }
        super.finish();
        overridePendingTransition(R.anim.none,R.anim.none);
    }

    /**
     * Creates one `ImageDetailFragment` per image; as a state pager adapter it can release pages
     * that are off screen.
     */
    private class ImagePagerAdapter extends FragmentStatePagerAdapter {

        public ArrayList<SelectImageMessage> fileList;

        public ImagePagerAdapter(FragmentManager fm, ArrayList<SelectImageMessage> fileList) {
            super(fm);
            // Keeps the list reference as given; callers pass `messages`, so the adapter sees
            // entries added or removed there.
            this.fileList = fileList;
        }

        @Override
        public int getCount() {
            return fileList == null ? 0 : fileList.size();
        }

        @Override
        public Fragment getItem(int position) {
            ImageMessage message = fileList.get(position).imageMessage;
            return ImageDetailFragment.newInstance(message, isUrl);
        }
    }

    private static final String STATE_POSITION = "STATE_POSITION";
    /**
     * True while the grid is being scrolled by touch or fling; it is set by the grid's scroll
     * listener.
     */
    private boolean gridIsSliding;
    private View grid_layout;

    /**
     * Grid of thumbnails over `messages`, with sticky headers grouped by each entry's section id
     * and titled with its month label.
     */
    class GridAdapter extends BaseAdapter implements StickyGridHeadersSimpleAdapter {

        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public Object getItem(int position) {
            return messages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            // New cells are square-cropped `ImageView`s of height `gridHeight`; recycled views are
            // reused as they are.
            if(view == null){
                view = new ImageView(ImagePagerActivity.this);
                AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, gridHeight);
                view.setLayoutParams(params);
                ((ImageView)view).setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
            ImageMessage imageMessage = messages.get(position).imageMessage;
            String url = null;
            if (imageMessage.getThumUri() != null) {
                url = imageMessage.getThumUri().toString();
                // Turns the encoded "%7C" back into "|" so the key matches entries in the memory
                // cache.
                url = url.replace("%7C","|");
                Bitmap bitmap = loader.getMemoryCache().get(url);
                if (bitmap == null) {
                    // A thumbnail that is not in the cache gets the failure placeholder during
                    // scrolling. When idle, it is decoded from disk, cached under the same key and
                    // shown.
                    if(gridIsSliding){
                        ((ImageView)view).setImageResource(R.drawable.blog_photo_failure);
                    }else{
                        File file = new File(url.replace("file:///",""));
                        bitmap = loader.decodeFile(file,false);
                        loader.getMemoryCache().put(url,bitmap);
                        ((ImageView)view).setImageBitmap(bitmap);
                    }
                }else {
                    ((ImageView)view).setImageBitmap(bitmap);
                }
            } else if (imageMessage.getLocalUri() != null) {
                // Without a thumbnail, the local URI is tried before the remote one; both go
                // through the loader with the failure placeholder.
                url = imageMessage.getLocalUri().toString();
                loader.DisplayImage(url,(ImageView)view,false,R.drawable.blog_photo_failure);
            } else if (imageMessage.getRemoteUri() != null) {
                url = imageMessage.getRemoteUri().toString();
                loader.DisplayImage(url, (ImageView) view, false,R.drawable.blog_photo_failure);
            }
            return view;
        }

        @Override
        public long getHeaderId(int i) {
            return messages.get(i).section;
        }

        @Override
        public View getHeaderView(int i, View view, ViewGroup viewGroup) {
            Hold holder;
            if (view == null) {
                view = View.inflate(ImagePagerActivity.this, R.layout.grid_stick_head, null);
                holder = new Hold();
                holder.tipText = (TextView) view.findViewById(R.id.header);
                view.setTag(holder);
            } else {
                holder = (Hold) view.getTag();
            }
            ImageMessage imageMessage = messages.get(i).imageMessage;
            holder.tipText.setText(imageMessage.getExtra());
            return view;
        }

        class Hold {
            TextView tipText;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_POSITION, mPager.getCurrentItem());
    }

}
