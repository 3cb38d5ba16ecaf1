/*
 * Drawing runs through onPatternDetected, which uses firstPattern to tell a first drawing from a
 * confirming one. A wrong drawing posts clearPattern to wipe the view after a delay. Starting or
 * clearing a drawing, and closing the pane, cancel that post, so a stale clear never wipes newer
 * input.
 */
package com.valberen.view.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvivik.pad.R;
import com.calvivik.view.CreateGesturePasswordActivity;
import com.calvivik.view.base.BaseFragment;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.widget.LockPatternView;
import com.calvivik.view.widget.LockPatternView.Cell;

import java.util.ArrayList;
import java.util.List;

/**
 * Sets a new gesture (unlock) pattern: the pattern is drawn, then drawn again to confirm; when
 * both match it is saved through the activity's LockPatternUtils and the pane closes. A pattern
 * needs at least four dots.
 */
public class CreateGesturePasswordFragment extends BaseFragment implements LockPatternView.OnPatternListener {
	private static final int MIN_CELLS = 4;

	private View view;
	private LockPatternView lockView;
	private TextView tipView;
	/** The first drawing, kept until it is confirmed; null while none was drawn. */
	private List<Cell> firstPattern;

	/**
	 * One shared instance, so removeCallbacks can cancel exactly what showWrong posted.
	 */
	private final Runnable clearPattern = new Runnable() {
		@Override
		public void run() {
			lockView.clearPattern();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		view = inflater.inflate(R.layout.create_gesture_password, null);
		((TextView) view.findViewById(R.id.title)).setText(R.string.gesture_password_protected);
		tipView = (TextView) view.findViewById(R.id.gesture_tip);
		tipView.setText(R.string.beans_gesture_draw);
		lockView = (LockPatternView) view.findViewById(R.id.lock_view);
		lockView.setOnPatternListener(this);
		lockView.setTactileFeedbackEnabled(true);
		view.findViewById(R.id.top_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
		return view;
	}

	@Override
	public void onPatternStart() {
		lockView.removeCallbacks(clearPattern);
	}

	@Override
	public void onPatternCleared() {
		lockView.removeCallbacks(clearPattern);
	}

	@Override
	public void onPatternCellAdded(List<Cell> pattern) {
	}

	@Override
	public void onPatternDetected(List<Cell> pattern) {
		// A short drawing, say of three dots, leaves firstPattern as it is, so during confirmation
		// the user may simply draw again.
		if (pattern == null || pattern.size() < MIN_CELLS) {
			showWrong(R.string.beans_gesture_too_short);
			return;
		}
		if (firstPattern == null) {
			firstPattern = new ArrayList<Cell>(pattern);
			tipView.setText(R.string.beans_gesture_confirm);
			// The first drawing is wiped at once rather than shown as wrong, ready for the
			// confirming one.
			lockView.clearPattern();
			return;
		}
		// List equality asks for the same cells in the same order, so the same dots drawn in
		// another order fail. A mismatch drops the first drawing, and the user starts over.
		if (!firstPattern.equals(pattern)) {
			firstPattern = null;
			showWrong(R.string.beans_gesture_mismatch);
			return;
		}
		lockView.setDisplayMode(LockPatternView.DisplayMode.Correct);
		activity.mLockPatternUtils.saveLockPattern(pattern);
		// commit writes the flag before the pane closes.
		activity.mPref.edit().putBoolean("isOpenLocked", true).commit();
		ActivityUtil.DisplayToast(activity, getString(R.string.beans_gesture_saved));
		close();
	}

	private void showWrong(int tip) {
		tipView.setText(tip);
		lockView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
		// The wrong drawing stays on screen for 1000 ms, unless a new drawing starts first.
		lockView.postDelayed(clearPattern, 1000);
	}

	private void close() {
		lockView.removeCallbacks(clearPattern);
		// Hosted by its own activity, the pane ends that activity; otherwise the back stack is
		// popped.
		if (getActivity() instanceof CreateGesturePasswordActivity) {
			getActivity().finish();
		} else {
			getFragmentManager().popBackStack();
		}
	}

	@Override
	public View leftMenuId() {
		return null;
	}

	@Override
	public void firstNotLoadedDestroy() {
	}

	@Override
	public void updateMenu() {
	}
}
