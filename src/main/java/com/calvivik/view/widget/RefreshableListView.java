/*
 * Adds a pull-to-refresh header to a ListView and runs it as a small state machine: DONE,
 * PULL_TO_REFRESH, RELEASE_TO_REFRESH and REFRESHING. A pull counts only while the first row is
 * visible, which onScroll records in isTop. The refresh view's height grows with half the finger's
 * travel during a move. ACTION_UP or ACTION_CANCEL then either starts the refresh and calls the
 * listener, or collapses the header. The header stays open in REFRESHING until onRefreshComplete
 * is called, and no pull is tracked meanwhile.
 */
package com.calvivik.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calvivik.pad.R;

/**
 * List view with a pull-to-refresh header. Pulling down at the top of the list shows the header;
 * releasing it far enough starts a refresh, which ends with onRefreshComplete. headView is the
 * header container: the refresh indicator is its first child, callers may add their own views.
 */
public class RefreshableListView extends ListView implements AbsListView.OnScrollListener {

	/**
	 * States of the header; changeState sets the text, progress bar and height for each.
	 */
	private static final int DONE = 0;
	private static final int PULL_TO_REFRESH = 1;
	private static final int RELEASE_TO_REFRESH = 2;
	private static final int REFRESHING = 3;
	/** The pulled distance is divided by this, so the header follows the finger slower. */
	private static final int RATIO = 2;

	/**
	 * Public flag that no code here reads or writes.
	 */
	public boolean isLoading;
	public LinearLayout headView;
	private LinearLayout refreshView;
	private TextView tipsText;
	private ProgressBar progressBar;
	/**
	 * Height of a full pull: 60 dp, e.g. 120 px at density 2, since pad is 10 dp.
	 */
	private int refreshHeight;
	private int touchSlop;
	private int state = DONE;
	/**
	 * A negative value means no pull start has been recorded for this gesture.
	 */
	private float startY = -1;
	/**
	 * Kept up to date by onScroll; true while the first row is the top visible item.
	 */
	private boolean isTop = true;
	private OnRefreshListener refreshListener;
	private ListViewScrollListener scrollListener;

	public RefreshableListView(Context context) {
		super(context);
		init(context);
	}

	public RefreshableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public RefreshableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		int pad = (int) (10 * context.getResources().getDisplayMetrics().density);
		refreshHeight = pad * 6;
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		headView = new LinearLayout(context);
		headView.setOrientation(LinearLayout.VERTICAL);
		refreshView = new LinearLayout(context);
		refreshView.setGravity(Gravity.CENTER);
		refreshView.setPadding(0, pad, 0, pad);
		progressBar = new ProgressBar(context);
		progressBar.setVisibility(View.GONE);
		tipsText = new TextView(context);
		tipsText.setText(R.string.widgets_pull_to_refresh);
		refreshView.addView(progressBar, new LinearLayout.LayoutParams(pad * 3, pad * 3));
		refreshView.addView(tipsText);
		headView.addView(refreshView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, refreshHeight));
		// The header starts collapsed; only a pull or a refresh gives it height.
		setRefreshHeight(0);
		// Not selectable, so it takes no clicks or focus as a list item.
		addHeaderView(headView, null, false);
		setOnScrollListener(this);
	}

	private void setRefreshHeight(int height) {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) refreshView.getLayoutParams();
		lp.height = height;
		refreshView.setLayoutParams(lp);
		// At height 0 the view is also GONE, so it takes no space at all.
		refreshView.setVisibility(height > 0 ? View.VISIBLE : View.GONE);
	}

	private void changeState(int newState) {
		state = newState;
		switch (state) {
			case PULL_TO_REFRESH:
				progressBar.setVisibility(View.GONE);
				tipsText.setText(R.string.widgets_pull_to_refresh);
				break;
			case RELEASE_TO_REFRESH:
				progressBar.setVisibility(View.GONE);
				tipsText.setText(R.string.widgets_release_to_refresh);
				break;
			case REFRESHING:
				progressBar.setVisibility(View.VISIBLE);
				tipsText.setText(R.string.widgets_refreshing);
				setRefreshHeight(refreshHeight);
				break;
			default:
				progressBar.setVisibility(View.GONE);
				tipsText.setText(R.string.widgets_pull_to_refresh);
				setRefreshHeight(0);
				break;
		}
	}

	public void setAdapter(BaseAdapter adapter) {
		super.setAdapter(adapter);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			// The start is recorded only when the list is already at its top.
			startY = isTop ? ev.getY() : -1;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				startY = isTop ? ev.getY() : -1;
				break;
			case MotionEvent.ACTION_MOVE:
				// A refresh in progress, or no listener, turns the pull gesture off.
				if (state == REFRESHING || refreshListener == null) {
					break;
				}
				// The list reached the top during this gesture, so the pull is measured from this
				// point.
				if (startY < 0 && isTop) {
					startY = ev.getY();
				}
				if (startY >= 0) {
					// Half the finger's travel: at density 2 a 300 px drag gives 150, past 120, so
					// release would refresh.
					int pulled = (int) (ev.getY() - startY) / RATIO;
					if (pulled > 0) {
						if (ev.getY() - startY > touchSlop) {
							// The finger has left the row: the list drops its tap, so the release clicks nothing.
							MotionEvent cancel = MotionEvent.obtain(ev);
							cancel.setAction(MotionEvent.ACTION_CANCEL);
							super.onTouchEvent(cancel);
							cancel.recycle();
						}
						// Capped at twice the full height: a 500 px drag gives 250 but shows 240.
						setRefreshHeight(Math.min(pulled, refreshHeight * 2));
						changeState(pulled >= refreshHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH);
						// Super skips subclass overrides of setSelection and keeps the list at its
						// first row.
						super.setSelection(0);
						// The move is not passed to the ListView, so the list does not scroll
						// while pulling.
						return true;
					} else if (state != DONE) {
						// Pulling back above the start point collapses the header again.
						changeState(DONE);
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				upEvent();
				// Clears the start so the next gesture must record its own.
				startY = -1;
				break;
			default:
				break;
		}
		return super.onTouchEvent(ev);
	}

	/**
	 * Ends a pull: a header pulled past its height starts the refresh, a shorter pull is dropped.
	 * A running refresh is left as it is.
	 */
	public void upEvent() {
		if (state == RELEASE_TO_REFRESH) {
			onRefreshStart();
			onRefresh();
		} else if (state == PULL_TO_REFRESH) {
			changeState(DONE);
		}
	}

	/** Shows the header in its refreshing state. */
	public void onRefreshStart() {
		changeState(REFRESHING);
	}

	/** Asks the listener for new data. */
	public void onRefresh() {
		if (refreshListener != null) {
			refreshListener.onRefresh();
		}
	}

	public void onRefreshComplete() {
		changeState(DONE);
	}

	public void setonRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	public void setListViewScrollListener(ListViewScrollListener scrollListener) {
		this.scrollListener = scrollListener;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollListener != null) {
			scrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Position 0 is the header, so isTop means the header row is visible.
		isTop = firstVisibleItem == 0;
		if (scrollListener != null) {
			scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}

	public interface OnRefreshListener {
		public void onRefresh();
	}

	public interface ListViewScrollListener {
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);

		public void onScrollStateChanged(AbsListView view, int scrollState);
	}
}
