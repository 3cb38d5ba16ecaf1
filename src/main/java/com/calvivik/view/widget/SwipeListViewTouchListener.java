/*
 * Decides for each gesture whether the list or a row's child handles it, drags the touched row's
 * front view with translationX, and animates it to its final place. State that lasts across
 * gestures lives in opened (position to side) and checked (chosen positions). Per-gesture state is
 * set on ACTION_DOWN and read by the later move and up events, so onTouch must see a gesture's
 * down before its other events. placeRows reapplies opened to recycled rows after layout, skipping
 * the row being dragged and front views still animating.
 */
package com.calvivik.view.widget;

import android.graphics.Rect;
import android.util.SparseBooleanArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;

import com.calvivik.pad.R;

/**
 * Touch handling of SwipeListView. A row is swiped by moving its R.id.front child sideways over
 * its R.id.back child. A row that is swiped past half of its open distance opens (REVEAL),
 * is dismissed (DISMISS) or toggles its choice (CHOICE); otherwise it slides back.
 */
public class SwipeListViewTouchListener implements View.OnTouchListener {

	private final SwipeListView listView;
	/**
	 * These package-private fields are written by SwipeListView's setters.
	 */
	int swipeMode = SwipeListView.SWIPE_MODE_BOTH;
	int swipeActionLeft = SwipeListView.SWIPE_ACTION_REVEAL;
	int swipeActionRight = SwipeListView.SWIPE_ACTION_REVEAL;
	/**
	 * Offsets are in pixels, and the open distance is the front view's width minus the offset:
	 * with a width of 480 and offsetLeft 320, an open row's front sits 160 px to the left.
	 */
	float offsetLeft;
	float offsetLeft2;
	float offsetRight;
	long animationTime = 200;
	boolean swipeOpenOnLongPress;
	SwipeListViewListener swipeListViewListener;
	SwipeListView.OffSet offSet;
	LongPressedListener longPressedListener;

	/** Open rows: position to true when the front view was moved to the right. */
	private final SparseBooleanArray opened = new SparseBooleanArray();
	/**
	 * Holds the chosen positions. Only true values are stored, so size() is the count of chosen
	 * rows.
	 */
	private final SparseBooleanArray checked = new SparseBooleanArray();
	private final int slop;
	/**
	 * This is the position under the current gesture's down point. It is INVALID_POSITION when the
	 * point is outside every row, and then no long press is queued.
	 */
	private int downPosition = AdapterView.INVALID_POSITION;
	private View frontView;
	private float downX;
	private float downY;
	private boolean swiping;
	/**
	 * Set once the finger passes the slop in either direction; after that, neither a click nor a
	 * long press fires for the gesture.
	 */
	private boolean moved;
	/**
	 * Set by the long-press runnable; the rest of that gesture then neither drags nor clicks.
	 */
	private boolean longPressDone;
	/**
	 * This is the swipe mode for the current row: the list's mode, unless onChangeSwipeMode
	 * returned 0 or more.
	 */
	private int rowMode;
	/**
	 * Holds the front views with a running slide; placeRows leaves them alone so it does not jump
	 * them mid-animation.
	 */
	private final java.util.Set<View> animating = new java.util.HashSet<View>();

	private final Runnable longPressRunnable = new Runnable() {
		@Override
		public void run() {
			// Runs after the long-press timeout counted from ACTION_DOWN, and does nothing once
			// the finger has passed the slop.
			if (moved || downPosition == AdapterView.INVALID_POSITION) {
				return;
			}
			longPressDone = true;
			if (longPressedListener != null) {
				longPressedListener.longPressed();
			} else if (swipeOpenOnLongPress && frontView != null && !isOpened(downPosition)) {
				boolean right = rowMode == SwipeListView.SWIPE_MODE_RIGHT;
				notifyStartOpen(downPosition, right);
				moveTo(frontView, downPosition, true, right);
			}
		}
	};

	public SwipeListViewTouchListener(SwipeListView listView) {
		this.listView = listView;
		slop = ViewConfiguration.get(listView.getContext()).getScaledTouchSlop();
	}

	public interface LongPressedListener {
		public void longPressed();
	}

	boolean isOpened(int position) {
		// indexOfKey tells a row open to the left, which is stored as false, apart from a row that
		// is not open, which get() alone cannot.
		return opened.indexOfKey(position) >= 0;
	}

	boolean isOpenedToRight(int position) {
		// This is meaningful only when isOpened is true, because a missing key also gives false.
		return opened.get(position);
	}

	boolean isSwiping() {
		return swiping;
	}

	/** Distance a row's front view travels when it opens. Below zero: the row does not swipe. */
	float openDistance(int position, boolean right, View front) {
		// Falls back to the list's width while the front view is not yet measured.
		int width = front.getWidth() > 0 ? front.getWidth() : listView.getWidth();
		if (right) {
			return width - offsetRight;
		}
		float offset = offsetLeft;
		if (offSet != null) {
			// OffSet replaces both offsetLeft and offsetLeft2 for left swipes. A leftOffSet of 0
			// makes this method return -1, which blocks left swipes on that row.
			offset = offSet.leftOffSet(position);
			if (offset <= 0) {
				return -1;
			}
		} else if (offsetLeft2 > 0 && front.getParent() instanceof View) {
			View back = ((View) front.getParent()).findViewById(R.id.back);
			if (back != null && visibleChildren(back) == 1) {
				offset = offsetLeft2;
			}
		}
		return width - offset;
	}

	private int visibleChildren(View back) {
		if (!(back instanceof android.view.ViewGroup)) {
			// A back view that is not a group counts as one action.
			return 1;
		}
		android.view.ViewGroup group = (android.view.ViewGroup) back;
		int n = 0;
		for (int i = 0; i < group.getChildCount(); i++) {
			if (group.getChildAt(i).getVisibility() == View.VISIBLE) {
				n++;
			}
		}
		return n;
	}

	/** Whether view, or a view inside it, is shown and clickable at the list's point (x, y). */
	private boolean clickableAt(View view, int x, int y) {
		Rect rect = new Rect();
		view.getDrawingRect(rect);
		// Converts the view's own rectangle into list coordinates so it can be compared with the
		// event's point.
		listView.offsetDescendantRectToMyCoords(view, rect);
		if (view.getVisibility() != View.VISIBLE || !rect.contains(x, y)) {
			return false;
		}
		// A clickable view found on the way down the tree decides the answer; its children are not
		// searched.
		if (view.isClickable() || view.isLongClickable()) {
			return true;
		}
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				if (clickableAt(group.getChildAt(i), x, y)) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN: {
				swiping = false;
				moved = false;
				longPressDone = false;
				downX = event.getX();
				downY = event.getY();
				// pointToPosition returns a list position; the child index is that position minus
				// the first visible position.
				downPosition = listView.pointToPosition((int) downX, (int) downY);
				frontView = null;
				if (downPosition != AdapterView.INVALID_POSITION) {
					View child = listView.getChildAt(downPosition - listView.getFirstVisiblePosition());
					if (child != null) {
						// A row without an R.id.front child leaves frontView null, so it is never
						// swiped, though its taps still reach its children.
						frontView = child.findViewById(R.id.front);
					}
					rowMode = swipeMode;
					if (swipeListViewListener != null) {
						int mode = swipeListViewListener.onChangeSwipeMode(downPosition);
						if (mode >= 0) {
							rowMode = mode;
						}
					}
					// Any runnable left from an earlier gesture is removed before a new one is
					// queued.
					listView.removeCallbacks(longPressRunnable);
					listView.postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout());
				}
				// The list takes a touch on a closed row unless a view of its front takes it,
				// so the back view's actions under the front are reached only on an open row.
				return frontView != null && !isOpened(downPosition) && !clickableAt(frontView, (int) downX, (int) downY);
			}
			case MotionEvent.ACTION_MOVE: {
				// With no front view, or after a long press has fired, the gesture is never
				// swiped; it only watches the slop so it can drop the pending long press.
				if (frontView == null || longPressDone) {
					if (!longPressDone && (Math.abs(event.getX() - downX) > slop || Math.abs(event.getY() - downY) > slop)) {
						moved = true;
						listView.removeCallbacks(longPressRunnable);
					}
					return false;
				}
				float dx = event.getX() - downX;
				float dy = event.getY() - downY;
				if (!swiping) {
					if (Math.abs(dx) > slop || Math.abs(dy) > slop) {
						moved = true;
						listView.removeCallbacks(longPressRunnable);
					}
					// A swipe starts only when the horizontal move passes the slop and exceeds the
					// vertical one; otherwise false is returned so the list can scroll.
					if (Math.abs(dx) > slop && Math.abs(dx) > Math.abs(dy) && rowMode != SwipeListView.SWIPE_MODE_NONE) {
						swiping = true;
						if (isOpened(downPosition)) {
							// A drag on an open row is reported as the start of a close, whichever
							// way the row is dragged.
							notifySartClose(downPosition);
						} else {
							notifyStartOpen(downPosition, dx > 0);
						}
						// Keeps the list and its parents from taking the rest of this gesture for
						// vertical scrolling.
						listView.requestDisallowInterceptTouchEvent(true);
					} else {
						return false;
					}
				}
				// A drag on an open row starts from its open place: a row open 160 px to the left
				// (base -160) dragged 40 px right sits at -120.
				float base = 0;
				if (isOpened(downPosition)) {
					boolean right = isOpenedToRight(downPosition);
					base = right ? openDistance(downPosition, true, frontView) : -openDistance(downPosition, false, frontView);
				}
				float x = base + dx;
				// Movement toward a side that the row's mode forbids, or whose openDistance is
				// negative, is held at 0. The far end has no limit, so the front view can follow
				// the finger past its open place.
				if (x > 0 && (rowMode == SwipeListView.SWIPE_MODE_LEFT || openDistance(downPosition, true, frontView) < 0)) {
					x = 0;
				}
				if (x < 0 && (rowMode == SwipeListView.SWIPE_MODE_RIGHT || openDistance(downPosition, false, frontView) < 0)) {
					x = 0;
				}
				frontView.setTranslationX(x);
				if (swipeListViewListener != null) {
					swipeListViewListener.onMove(downPosition, x);
				}
				return true;
			}
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL: {
				listView.removeCallbacks(longPressRunnable);
				if (frontView == null) {
					return false;
				}
				if (swiping) {
					swiping = false;
					float x = frontView.getTranslationX();
					boolean right = x > 0;
					float distance = openDistance(downPosition, right, frontView);
					// The side comes from the final translation, not from where the drag began.
					// With a distance of 160, a release at -90 opens the row to the left and a
					// release at -70 slides it back.
					boolean open = distance > 0 && Math.abs(x) > distance / 2;
					int action = right ? swipeActionRight : swipeActionLeft;
					if (open && action == SwipeListView.SWIPE_ACTION_DISMISS) {
						dismiss(frontView, downPosition, right);
					} else if (open && action == SwipeListView.SWIPE_ACTION_CHOICE) {
						toggleChoice(downPosition);
						moveTo(frontView, downPosition, false, right);
					} else {
						moveTo(frontView, downPosition, open, right);
					}
					return true;
				}
				// A tap counts only on ACTION_UP, with no move past the slop and no long press, so
				// a cancel never clicks.
				if (event.getActionMasked() == MotionEvent.ACTION_UP && !moved && !longPressDone) {
					// Tapping an open row reports a back-view click and slides the row closed
					// toward the side it was open on.
					if (isOpened(downPosition)) {
						if (swipeListViewListener != null) {
							swipeListViewListener.onClickBackView(downPosition);
						}
						moveTo(frontView, downPosition, false, isOpenedToRight(downPosition));
						return true;
					}
					if (swipeListViewListener != null) {
						swipeListViewListener.onClickFrontView(downPosition);
					}
				}
				// Returning false lets the tap continue to the base list's own handling.
				return false;
			}
			default:
				return false;
		}
	}

	private void notifyStartOpen(int position, boolean right) {
		if (swipeListViewListener != null) {
			swipeListViewListener.onStartOpen(position, right ? swipeActionRight : swipeActionLeft, right);
		}
	}

	private void notifySartClose(int position) {
		if (swipeListViewListener != null) {
			swipeListViewListener.onStartClose(position, isOpenedToRight(position));
		}
	}

	private void toggleChoice(int position) {
		// onChoiceStarted fires when the first row is chosen and onChoiceEnded when the last one
		// is cleared; onChoiceChanged fires on every toggle in between.
		boolean wasEmpty = checked.size() == 0;
		boolean selected = !checked.get(position);
		if (selected) {
			checked.put(position, true);
		} else {
			checked.delete(position);
		}
		if (swipeListViewListener != null) {
			if (wasEmpty && selected) {
				swipeListViewListener.onChoiceStarted();
			}
			swipeListViewListener.onChoiceChanged(position, selected);
			if (!wasEmpty && checked.size() == 0) {
				swipeListViewListener.onChoiceEnded();
			}
		}
	}

	private void dismiss(final View front, final int position, boolean right) {
		float width = front.getWidth() > 0 ? front.getWidth() : listView.getWidth();
		// The row's open state is dropped at once, while onDismiss fires only after the slide. The
		// front view is then set back to 0, so the reused view is not left off-screen.
		opened.delete(position);
		animating.add(front);
		front.animate().translationX(right ? width : -width).setDuration(animationTime).withEndAction(new Runnable() {
			@Override
			public void run() {
				animating.remove(front);
				front.setTranslationX(0);
				if (swipeListViewListener != null) {
					swipeListViewListener.onDismiss(new int[] { position });
				}
			}
		});
	}

	/** Slides a row's front view open (to the given side) or closed, and reports it when done. */
	void moveTo(final View front, final int position, final boolean open, final boolean right) {
		float target = 0;
		if (open) {
			target = right ? openDistance(position, true, front) : -openDistance(position, false, front);
			// opened is updated before the animation starts, so isOpened and placeRows already see
			// the final state while the row is still moving.
			opened.put(position, right);
		} else {
			opened.delete(position);
		}
		animating.add(front);
		front.animate().translationX(target).setDuration(animationTime).withEndAction(new Runnable() {
			@Override
			public void run() {
				animating.remove(front);
				if (swipeListViewListener != null) {
					if (open) {
						swipeListViewListener.onOpened(position, right);
					} else {
						swipeListViewListener.onClosed(position, right);
					}
				}
			}
		});
	}

	void closeOpenedItems() {
		int first = listView.getFirstVisiblePosition();
		// The loop runs backwards because moveTo and delete remove entries as it goes. Rows
		// without a visible view are simply forgotten, with no close callback.
		for (int i = opened.size() - 1; i >= 0; i--) {
			int position = opened.keyAt(i);
			boolean right = opened.valueAt(i);
			View child = listView.getChildAt(position - first);
			View front = child == null ? null : child.findViewById(R.id.front);
			if (front != null) {
				moveTo(front, position, false, right);
			} else {
				opened.delete(position);
			}
		}
	}

	/** Sets each visible row's front view to its open or closed place, after rows are recycled. */
	void placeRows() {
		int first = listView.getFirstVisiblePosition();
		for (int i = 0; i < listView.getChildCount(); i++) {
			int position = first + i;
			// The row under the finger keeps its dragged position.
			if (swiping && position == downPosition) {
				continue;
			}
			View front = listView.getChildAt(i).findViewById(R.id.front);
			if (front == null || animating.contains(front)) {
				continue;
			}
			float x = 0;
			if (isOpened(position)) {
				boolean right = isOpenedToRight(position);
				x = right ? openDistance(position, true, front) : -openDistance(position, false, front);
			}
			front.setTranslationX(x);
		}
	}

	void reset() {
		// Clears the state only; visible front views keep their translation until the next
		// placeRows.
		opened.clear();
		checked.clear();
	}
}
