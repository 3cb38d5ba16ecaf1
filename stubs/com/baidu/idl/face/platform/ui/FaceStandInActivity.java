/*
 * Shared body of the Baidu face stand-ins (FaceDetectActivity, FaceLivenessActivity; Baidu's face
 * SDK is a vendor jar with a native engine that no registry serves). There is no face engine and no
 * camera here: the screen shows the SDK page's controls (back bar with title, and the hidden bottom
 * bar of the collection page), and each detection run that finds no face ends, after
 * DETECT_TIMEOUT_MS, with FaceStatusNewEnum.DetectRemindCodeTimeout, as the SDK's does.
 */
package com.baidu.idl.face.platform.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.idl.face.platform.FaceStatusNewEnum;
import com.baidu.idl.face.platform.IDetectStrategy;
import com.baidu.idl.face.platform.ui.utils.VolumeUtils;
import com.calvivik.pad.R;

abstract class FaceStandInActivity extends Activity {

	static final long DETECT_TIMEOUT_MS = 15000;

	protected View mRootView;
	protected Camera mCamera;
	protected boolean mIsCompletion;
	protected String mBmpStr = "";
	protected BroadcastReceiver mVolumeReceiver;
	protected IDetectStrategy mIDetectStrategy;

	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private final Runnable mTimeout = new Runnable() {
		@Override
		public void run() {
			onDetectTimeout();
		}
	};

	/** Reports a run that found no face, through the subclass's completion callback. */
	abstract void onDetectTimeout();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Context context = this;
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		LinearLayout bar = new LinearLayout(context);
		bar.setId(R.id.face_back);
		TextView back = new TextView(context);
		back.setId(R.id.back_text);
		back.setText("<");
		bar.addView(back);
		TextView title = new TextView(context);
		title.setId(R.id.tv_title);
		bar.addView(title);
		root.addView(bar);
		View preview = new View(context);
		root.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
		LinearLayout bottom = new LinearLayout(context);
		bottom.setId(R.id.collection_bottom);
		bottom.setVisibility(View.GONE);
		TextView complete = new TextView(context);
		complete.setId(R.id.complete_text);
		bottom.addView(complete);
		TextView again = new TextView(context);
		again.setId(R.id.re_collection);
		bottom.addView(again);
		root.addView(bottom);
		mRootView = root;
		setContentView(root);
		mIDetectStrategy = new IDetectStrategy() {
			@Override
			public void reset() {
				mIsCompletion = false;
			}
		};
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mVolumeReceiver == null) {
			mVolumeReceiver = VolumeUtils.registerVolumeReceiver(this, new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
				}
			});
		}
		startPreview();
	}

	@Override
	protected void onPause() {
		super.onPause();
		VolumeUtils.unRegisterVolumeReceiver(this, mVolumeReceiver);
		mVolumeReceiver = null;
		stopPreview();
	}

	protected void startPreview() {
		mHandler.removeCallbacks(mTimeout);
		mHandler.postDelayed(mTimeout, DETECT_TIMEOUT_MS);
	}

	protected void stopPreview() {
		mHandler.removeCallbacks(mTimeout);
	}
}
