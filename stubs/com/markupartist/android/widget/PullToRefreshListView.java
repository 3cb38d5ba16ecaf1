/*
 * Stand-in for the customised pull-to-refresh list com.markupartist.android.widget
 * .PullToRefreshListView (a source copy that no registry serves). A ListView with one header row
 * (so item positions start at 1) and one footer row: pulling the list down at its top past the
 * header's height and letting go refreshes (OnRefreshListener.onRefresh, ended by
 * onRefreshComplete); reaching the end while hasNext(true) holds, or tapping the footer, loads the
 * next page (onLoadPageItemList, ended by onMoreComplete).
 */
package com.markupartist.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvivik.pad.R;

public class PullToRefreshListView extends ListView implements AbsListView.OnScrollListener {

	private static final int IDLE = 0;
	private static final int PULL = 1;
	private static final int RELEASE = 2;
	private static final int REFRESHING = 3;

	private TextView mHeader;
	private TextView mFooter;
	private OnRefreshListener mOnRefreshListener;
	private OnScrollListener mOnScrollListener;
	private int mState = IDLE;
	private int mHeaderHeight;
	private int mPad;
	private float mDownY = -1;
	private boolean mHasNext;
	private boolean mLoadingMore;

	public interface OnRefreshListener {

		void onRefresh();

		void onLoadPageItemList();
	}

	public PullToRefreshListView(Context context) {
		super(context);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mPad = (int) (12 * context.getResources().getDisplayMetrics().density);
		mHeader = new TextView(context);
		// a list row's parameters from the start, so its text may change before the first layout
		mHeader.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		mHeader.setGravity(Gravity.CENTER);
		mHeader.setText(R.string.sdk_stubs_pull_to_refresh);
		mHeader.setPadding(0, mPad, 0, mPad);
		mHeader.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		mHeaderHeight = mHeader.getMeasuredHeight();
		addHeaderView(mHeader, null, false);
		mFooter = new TextView(context);
		mFooter.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		mFooter.setGravity(Gravity.CENTER);
		mFooter.setText(R.string.sdk_stubs_load_more);
		mFooter.setPadding(0, mPad, 0, mPad);
		mFooter.setVisibility(View.GONE);
		mFooter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadMore();
			}
		});
		addFooterView(mFooter, null, false);
		showHeader(-mHeaderHeight);
		super.setOnScrollListener(this);
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		mOnRefreshListener = onRefreshListener;
	}

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		mOnScrollListener = l;
	}

	/** Starts a refresh, as a pull released past the header does. */
	public void onRefresh() {
		mState = REFRESHING;
		mHeader.setText(R.string.sdk_stubs_refreshing);
		showHeader(0);
		if (mOnRefreshListener != null) {
			mOnRefreshListener.onRefresh();
		}
	}

	public void onRefreshComplete() {
		mState = IDLE;
		mHeader.setText(R.string.sdk_stubs_pull_to_refresh);
		showHeader(-mHeaderHeight);
	}

	/** Whether another page can be loaded; the footer shows only while one can. */
	public void hasNext(boolean hasNext) {
		mHasNext = hasNext;
		mFooter.setVisibility(hasNext ? View.VISIBLE : View.GONE);
	}

	public void onMoreComplete() {
		mLoadingMore = false;
		mFooter.setText(R.string.sdk_stubs_load_more);
	}

	private void loadMore() {
		if (!mHasNext || mLoadingMore || mState == REFRESHING) {
			return;
		}
		mLoadingMore = true;
		mFooter.setText(R.string.sdk_stubs_loading);
		if (mOnRefreshListener != null) {
			mOnRefreshListener.onLoadPageItemList();
		}
	}

	private void showHeader(int top) {
		mHeader.setPadding(0, mPad + Math.max(top, 0), 0, mPad);
		mHeader.setVisibility(top <= -mHeaderHeight ? View.GONE : View.VISIBLE);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mState != REFRESHING) {
			switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mDownY = getFirstVisiblePosition() == 0 ? ev.getY() : -1;
				break;
			case MotionEvent.ACTION_MOVE:
				if (mDownY < 0 && getFirstVisiblePosition() == 0) {
					mDownY = ev.getY();
				}
				if (mDownY >= 0) {
					int pulled = (int) ((ev.getY() - mDownY) / 2);
					if (pulled > 0) {
						mState = pulled > mHeaderHeight ? RELEASE : PULL;
						mHeader.setText(mState == RELEASE ? R.string.sdk_stubs_release_to_refresh
								: R.string.sdk_stubs_pull_to_refresh);
						showHeader(pulled - mHeaderHeight);
					} else if (mState != IDLE) {
						mState = IDLE;
						showHeader(-mHeaderHeight);
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mDownY = -1;
				if (mState == RELEASE && ev.getActionMasked() == MotionEvent.ACTION_UP) {
					onRefresh();
				} else if (mState == PULL || mState == RELEASE) {
					onRefreshComplete();
				}
				break;
			default:
				break;
			}
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (mOnScrollListener != null) {
			mOnScrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (mOnScrollListener != null) {
			mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
		if (totalItemCount > getHeaderViewsCount() + getFooterViewsCount()
				&& firstVisibleItem + visibleItemCount >= totalItemCount) {
			loadMore();
		}
	}
}
