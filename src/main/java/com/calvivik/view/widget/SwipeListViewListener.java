package com.calvivik.view.widget;

/**
 * Events of a SwipeListView row. Positions are list positions, headers included.
 */
public interface SwipeListViewListener {

	public void onOpened(int position, boolean toRight);

	public void onClosed(int position, boolean fromRight);

	public void onListChanged();

	public void onMove(int position, float x);

	public void onStartOpen(int position, int action, boolean right);

	public void onStartClose(int position, boolean right);

	public void onClickFrontView(int position);

	public void onClickBackView(int position);

	public void onDismiss(int[] reverseSortedPositions);

	/** Returns the swipe mode for the row, or -1 to keep the list's mode. */
	public int onChangeSwipeMode(int position);

	public void onChoiceChanged(int position, boolean selected);

	public void onChoiceStarted();

	public void onChoiceEnded();

	public void onFirstListItem();

	public void onLastListItem();
}
