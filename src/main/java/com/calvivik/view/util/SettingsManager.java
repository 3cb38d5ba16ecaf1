package com.calvivik.view.util;

/**
 * The swipe behaviour shared by the swipeable lists: rows open to the left and reveal their
 * buttons, leaving the given offsets (in dp) of the front view in sight.
 */
public class SettingsManager {

	/** The values of SwipeListView.SWIPE_MODE_LEFT and SWIPE_ACTION_REVEAL. */
	private static final int SWIPE_MODE_LEFT = 3;
	private static final int SWIPE_ACTION_REVEAL = 0;

	private static SettingsManager instance;

	private int swipeMode = SWIPE_MODE_LEFT;
	private int swipeActionLeft = SWIPE_ACTION_REVEAL;
	private int swipeActionRight = SWIPE_ACTION_REVEAL;
	private float swipeOffsetLeft = 80f;
	private float swipeOffsetRight = 80f;
	private long swipeAnimationTime = 0;
	private boolean swipeOpenOnLongPress = false;

	public static synchronized SettingsManager getInstance() {
		if (instance == null) {
			instance = new SettingsManager();
		}
		return instance;
	}

	public int getSwipeMode() {
		return swipeMode;
	}

	public int getSwipeActionLeft() {
		return swipeActionLeft;
	}

	public int getSwipeActionRight() {
		return swipeActionRight;
	}

	public float getSwipeOffsetLeft() {
		return swipeOffsetLeft;
	}

	public float getSwipeOffsetRight() {
		return swipeOffsetRight;
	}

	public long getSwipeAnimationTime() {
		return swipeAnimationTime;
	}

	public boolean isSwipeOpenOnLongPress() {
		return swipeOpenOnLongPress;
	}
}
