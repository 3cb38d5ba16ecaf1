package com.megvii.livenesslib.util;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvivik.pad.R;
import com.megvii.livenessdetection.Detector.DetectionType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The liveness actions of the face screen: their random order, and the prompt of the action to
 * do, shown over the camera preview.
 */
public class IDetection {

	public List<DetectionType> mDetectionSteps;
	/** Two prompt views: the current action's, and the one that slides out. */
	public View[] mAnimViews;
	public int mCurShowIndex = -1;

	private Activity activity;
	private RelativeLayout rootView;
	private Map<DetectionType, String> prompts = new ConcurrentHashMap<DetectionType, String>();

	public IDetection(Activity activity, RelativeLayout rootView) {
		this.activity = activity;
		this.rootView = rootView;
	}

	public void viewsInit() {
		mAnimViews = new View[2];
		for (int i = 0; i < mAnimViews.length; i++) {
			TextView view = new TextView(activity);
			view.setTextSize(20);
			view.setTextColor(Color.WHITE);
			view.setVisibility(View.INVISIBLE);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			params.bottomMargin = 120;
			rootView.addView(view, params);
			mAnimViews[i] = view;
		}
	}

	/** Loads each action's prompt (the screen runs this off the main thread). */
	public void animationInit() {
		prompts.put(DetectionType.BLINK, activity.getString(R.string.liveness_blink));
		prompts.put(DetectionType.MOUTH, activity.getString(R.string.liveness_mouth));
		prompts.put(DetectionType.POS_PITCH, activity.getString(R.string.liveness_pitch));
		prompts.put(DetectionType.POS_YAW, activity.getString(R.string.liveness_yaw));
	}

	/** A new order of actions: three of the four, at random. */
	public void detectionTypeInit() {
		List<DetectionType> types = new ArrayList<DetectionType>(Arrays.asList(DetectionType.BLINK,
				DetectionType.MOUTH, DetectionType.POS_PITCH, DetectionType.POS_YAW));
		Collections.shuffle(types);
		mDetectionSteps = new ArrayList<DetectionType>(types.subList(0, 3));
	}

	/** Shows the action to do now in the next prompt view; the other one is hidden. */
	public void changeType(DetectionType detectionType, long timeout) {
		mCurShowIndex = (mCurShowIndex + 1) % mAnimViews.length;
		for (int i = 0; i < mAnimViews.length; i++) {
			TextView view = (TextView) mAnimViews[i];
			if (i == mCurShowIndex) {
				String prompt = prompts.get(detectionType);
				view.setText(prompt != null ? prompt : "");
				view.setVisibility(View.VISIBLE);
			} else {
				view.setVisibility(View.INVISIBLE);
			}
		}
	}

	public void onDestroy() {
		for (View view : mAnimViews) {
			rootView.removeView(view);
		}
	}
}
