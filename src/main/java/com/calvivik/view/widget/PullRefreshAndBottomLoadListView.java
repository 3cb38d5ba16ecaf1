/*
 * Adds a "load more" footer to a pull-to-refresh list and starts loading the next page, either
 * when a scroll stops with the footer in view or when the footer is touched. Each trigger sets
 * isLoading, shows the progress view and calls loadMoreData. loadMoreData either hands off to an
 * OnLoadMoreListener or runs OnLoadMoreDataListener through EMobileTask, which feeds
 * loadMoreCompleted. loadMoreCompleted appends rows to the SwipeBaseAdapter, sets the footer from
 * hasNext and clears isLoading, so every load must end there before another can start. Scroll
 * states are also passed to the adapter as a sliding flag.
 */
package com.calvivik.view.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calvivik.pad.R;
import com.calvivik.view.adapter.SwipeBaseAdapter;
import com.calvivik.view.task.Callback;
import com.calvivik.view.task.EMobileTask;
import com.calvivik.view.util.ActivityUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class PullRefreshAndBottomLoadListView extends RefreshableListView {

    private static final int MAX_Y_OVERSCROLL_DISTANCE = 200;
    /**
     * Message code for the handler, which sets the footer's visibility from hasNext.
     */
    private final int FootVisibleChangeMsg = 100;
    private int mMaxYOverscrollDistance;
    private TextView listview_foot_more;
    private View listview_foot_progress;
    /**
     * Used only when onLoadMoreListener is null, because loadMoreData checks that listener first.
     */
    private OnLoadMoreDataListener loadMoreDataListener;// 用于加载更多数据的Listener,这个Listener如果设置了的话,可以不用再添加数据.如果没有设置的话,当需要加载更多的时候,假定onLoadMoreListener一定有设置。
    private OnLoadMoreDataListenerException loadMoreDataListenerException;// 用于加载更多出现exception时的处理。
    private View listviewFooter;
    private boolean hasNext = true;
    private SwipeBaseAdapter adapter;
    private OnLoadMoreListener onLoadMoreListener;
    private Context context;
    /**
     * When true, gestures with more than one pointer are never intercepted and go to the child
     * views.
     */
    public boolean shoudMoreTouchToChild;
    /**
     * When true, isFocused always reports true and each finished load calls requestFocus.
     */
    public boolean focusedAways;
    /**
     * Created with no Looper, so it handles messages on the thread that built the view; setHasNext
     * goes through it and can therefore be called from any thread.
     */
    private Handler handler = new Handler() {
        @SuppressWarnings("deprecation")
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == FootVisibleChangeMsg) {
                if (hasNext) {
                    listviewFooter.setVisibility(View.VISIBLE);
                    listview_foot_more.setText(R.string.pull_load_more);
                } else {
                    listviewFooter.setVisibility(View.GONE);
                }
            }
        }
    };

    @Override
    public boolean isFocused() {
        if (focusedAways) {
            return true;
        }
        return super.isFocused();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean result = true;
        // With two or more pointers the parent still sees the event, but its answer is dropped and
        // false is returned.
        if (shoudMoreTouchToChild) {
            int pointerCount = ev.getPointerCount();
            if (pointerCount > 1) {
                super.onInterceptTouchEvent(ev);
                result = false;
            } else {
                result = super.onInterceptTouchEvent(ev);
            }
        } else {
            result = super.onInterceptTouchEvent(ev);
        }
        return result;
    }

    public PullRefreshAndBottomLoadListView(Context context) {
        super(context);
        this.context = context;
        initFoot();
    }

    public PullRefreshAndBottomLoadListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initFoot();
    }

    public PullRefreshAndBottomLoadListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initFoot();
    }

    private void initBounceListView() {

        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        final float density = metrics.density;
        // Converts the dp constant to pixels, e.g. 200 at density 2.0 gives 400.
        mMaxYOverscrollDistance = (int) (MAX_Y_OVERSCROLL_DISTANCE * density);
    }

    private void initFoot() {

        listviewFooter = View.inflate(context, R.layout.listview_footer, null);
        listviewFooter.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Pressing the footer starts the same load as reaching the bottom by scrolling,
                // with the same hasNext and isLoading guards.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (hasNext) {
                        if (!isLoading) {
                            isLoading = true;
                            listview_foot_more.setText(R.string.load_ing);
                            listview_foot_progress.setVisibility(View.VISIBLE);
                            loadMoreData();
                        }
                    }
                }
                // The press is only claimed on ACTION_UP; DOWN and MOVE return false.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    return true;
                }
                return false;
            }
        });
        addFooterView(listviewFooter);
        listview_foot_more = (TextView) listviewFooter.findViewById(R.id.listview_foot_more);
        listview_foot_more.setText(R.string.pull_load_more);
        listview_foot_progress = listviewFooter.findViewById(R.id.listview_foot_progress);
        listview_foot_progress.setVisibility(View.INVISIBLE);
    }

    @SuppressWarnings("deprecation")
    public void removeFooterView() {
        try {
            if (listviewFooter != null) {
                // On SDK 11 to 13 the footer is hidden before it is removed; any exception is
                // printed and ignored.
                if (ActivityUtil.getAndroidSDKVersion() >= 11 && ActivityUtil.getAndroidSDKVersion() <= 13) {
                    listviewFooter.setVisibility(View.GONE);
                }
                removeFooterView(listviewFooter);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        try {
            super.onScrollStateChanged(view, scrollState);
            if (adapter != null) {
                // Fling and touch scroll mark the adapter as sliding; idle clears the flag and
                // calls notifyDataSetChanged so the rows are redrawn in their idle state.
                switch (scrollState) {
                    case OnScrollListener.SCROLL_STATE_FLING: {
                        adapter.setSliding(true);
                        break;
                    }
                    case OnScrollListener.SCROLL_STATE_IDLE: {
                        adapter.setSliding(false);
                        adapter.notifyDataSetChanged();
                        break;
                    }
                    case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL: {
                        adapter.setSliding(true);
                        break;
                    }
                    default:
                        break;
                }
            }
            boolean scrollEnd = false;
            // Auto-loading runs only when at least one load listener is set, and stops early if
            // there is no adapter or it has no rows.
            if (loadMoreDataListener != null || onLoadMoreListener != null) { // 如果需要上拉加载.
                if (getAdapter() == null || getAdapter().getCount() == 0) { // 数据为空,不进行数据加载
                    return;
                }

                // 判断是否滚动到底部
                try {
                    // The bottom is reached when the footer is the last visible row and the list
                    // is idle or flinging, not being dragged.
                    if (view.getPositionForView(listviewFooter) == view.getLastVisiblePosition()
                            && scrollState != OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                        // Loads only if the list holds more rows than fit on screen, e.g. count 12
                        // with rows 5 to 11 visible (7 shown) qualifies, while count 8 with rows 0
                        // to 7 all visible does not.
                        if (view.getCount() > view.getLastVisiblePosition() - view.getFirstVisiblePosition() + 1) {
                            scrollEnd = true;
                        }
                    }
                } catch (Exception e) {
                    // If the footer's position can't be found, it counts as not at the bottom.
                    scrollEnd = false;
                }

                if (scrollEnd) { // 如果到了最底部,而且不是在加载状态
                    if (hasNext) {
                        if (!isLoading) {
                            isLoading = true;
                            listview_foot_more.setText(R.string.load_ing);
                            listview_foot_progress.setVisibility(View.VISIBLE);
                            loadMoreData();
                        }
                    }
                }
            }

        } catch (Exception e) {
        }

    }

    private void loadMoreData() {
        // A caller using OnLoadMoreListener must call loadMoreCompleted itself; otherwise
        // isLoading stays true and no further load can start.
        if (onLoadMoreListener != null) {
            onLoadMoreListener.loadMore();
        } else {
            EMobileTask.doAsync(context, null, null, new Callable<List>() {
                @Override
                public List call() throws Exception {
                    List newList = null;
                    // hasNext is checked again here, so if it turned false after the load began,
                    // null is returned and loadMoreCompleted adds nothing.
                    if (hasNext) {
                        newList = loadMoreDataListener.loadMoreDatas();
                    }
                    return newList;
                }
            }, new Callback<List>() {
                @Override
                public void onCallback(List list) {
                    loadMoreCompleted(list);
                }
            }, new Callback<Exception>() {
                @Override
                public void onCallback(Exception pCallbackValue) {
                    // The footer and isLoading are reset before the exception listener runs, so
                    // the list can load again even if no exception listener is set.
                    loadMoreCompleted(null);
                    if (loadMoreDataListenerException != null) {
                        loadMoreDataListenerException.moreDataException(pCallbackValue);
                    }
                }
            });
        }
    }

    /**
     * Rows are appended only when an adapter was set through setAdapter and the list is non-null
     * and non-empty. hasNext is not changed here, so callers set it with setHasNext to hide the
     * footer at the end.
     */
    public void loadMoreCompleted(List list) {
        if (focusedAways) {
            requestFocus();
        }
        if (adapter != null) {
            if (list != null && !list.isEmpty()) {
                adapter.addAll(list);
            }
        }
        listview_foot_progress.setVisibility(View.GONE);
        if (!hasNext) {
            listviewFooter.setVisibility(View.GONE);
            listview_foot_more.setText(R.string.load_full);
        } else {
            listviewFooter.setVisibility(View.VISIBLE);
            listview_foot_more.setText(R.string.pull_load_more);
        }
        isLoading = false;
        upEvent();

    }

    @Override
    public void setAdapter(BaseAdapter adapter) {
        super.setAdapter(adapter);
        // The cast throws ClassCastException for any adapter that is not a SwipeBaseAdapter, and
        // by then super.setAdapter has already run.
        this.adapter = (SwipeBaseAdapter) adapter;
    }

    public void setLoadMoreDataListener(OnLoadMoreDataListener loadMoreDataListener) {
        this.loadMoreDataListener = loadMoreDataListener;
    }

    public void setLoadMoreDataListenerException(OnLoadMoreDataListenerException loadMoreDataListenerException) {
        this.loadMoreDataListenerException = loadMoreDataListenerException;
    }

    public boolean isHasNext() {
        return hasNext;
    }

    public void setHasNext(boolean hasNext) {
        this.hasNext = hasNext;
        // The footer is updated through the handler, not directly.
        handler.sendEmptyMessage(FootVisibleChangeMsg);
    }

    public interface OnLoadMoreDataListener {
        @SuppressWarnings("rawtypes")
        public ArrayList loadMoreDatas() throws Exception;
    }

    public interface OnLoadMoreDataListenerException {
        public void moreDataException(Exception pCallbackValue);
    }

    @Override
    public void onRefreshComplete() {
        super.onRefreshComplete();
        listview_foot_progress.setVisibility(View.GONE);
        if (hasNext) {
            listviewFooter.setVisibility(View.VISIBLE);
            listview_foot_more.setText(R.string.pull_load_more);
        } else {
            listviewFooter.setVisibility(View.GONE);
            listview_foot_more.setText(R.string.load_full);
        }
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    public interface OnLoadMoreListener {
        public void loadMore();
    }

    /**
     * Kept separately from the adapter's sliding flag; the scroll handler only updates the
     * adapter's flag.
     */
    private boolean isSliding;

    public boolean isSliding() {
        return isSliding;
    }

    public void setSliding(boolean isSliding) {
        this.isSliding = isSliding;
    }

}
