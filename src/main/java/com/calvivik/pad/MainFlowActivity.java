/*
 * Hosts a workflow screen made of three child activities embedded as tabs (flow, chart and state),
 * under a title bar with a close button and a slide menu that switches tabs. onCreate reads the
 * launch extras, builds the views and then the tabs, and passes the url, title, ids and workflow
 * flag on to the flow tab. The TabHost and several views sit in public static fields so other
 * classes can reach them. clear() nulls those fields and resets FlowActivity's static state when
 * the screen closes. Activity results and resume events are passed on to the current tab's
 * activity through two callback interfaces.
 */
package com.calvivik.pad;

import android.app.Activity;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.TextView;

import com.calvivik.pad.widget.SlideGuideMenu;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.AnimationUtil;
import com.calvivik.view.util.AppClose;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class MainFlowActivity extends TabActivity implements View.OnClickListener {

	private String url;
	private String title;
	private String moduleid;
	private String scopeid;
	private PopupWindow pw;
	private boolean isFromRelative;
	private boolean isNewWorkFlow;
	private TextView titleTextView;
	public static TabHost tabHost;

	private ImageButton topBack;
	private TabHost.TabSpec tabSpec;
	private View right_close;
	public static RadioButton first, second, third, more;
	public static LinearLayout scrollHead;

	public static View bottom_operation;
	public static SlideGuideMenu slideGuideMenu;
	private float mCurrentCheckedRadioLeft;
	private ImageView mImageView;
	private List<String> list = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		AppClose.getInstance().Add(this);
		super.onCreate(savedInstanceState);
		
		IntentFilter filter = new IntentFilter("com.calvivik.pad.updateTitle");
		registerReceiver(receiver, filter);
		
		// From API 17 the window is narrowed to the width of FrameActivity.rightArea and pinned to
		// the right edge. The right_close handler in onClick makes the same version split.
		if(getAndroidSDKVersion()>=17){
			WindowManager.LayoutParams p = getWindow().getAttributes();
			p.width = FrameActivity.rightArea.getWidth();
			p.gravity = Gravity.RIGHT;
			getWindow().setAttributes(p);
		}
		
		setContentView(R.layout.main_flow_activity);
		// The extras must be read before initView and initHost, because initView shows title and
		// initHost copies these values into the tab intents.
		Intent intent = getIntent();
		url = intent.getStringExtra("url");
		title = intent.getStringExtra("title");
		moduleid = intent.getStringExtra("moduleid");
		scopeid = intent.getStringExtra("scopeid");
		isFromRelative = intent.getBooleanExtra("isFromRelative", false);
		isNewWorkFlow = intent.getBooleanExtra("isNewWorkFlow", false);
		View.inflate(this, R.layout.phase, null);
		initView();
		initHost();
	}

	public interface OnTabAactivityResultListener {
		public void onTabActivityResult(int requestCode, int resultCode,
				Intent data);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The current tab's activity is resolved on each call, so the result goes to whichever tab
		// is showing at that moment.
		Activity activity = getLocalActivityManager().getCurrentActivity();
		// 将返回结果转发给当前标签页的Activity
		OnTabAactivityResultListener onTabAactivityResultListener = (OnTabAactivityResultListener) activity;
		onTabAactivityResultListener.onTabActivityResult(requestCode,
				resultCode, data);
	}

	public interface OnTabActivityOnResume {
		public void onTabActivityOnResume();
	}

	@Override
	protected void onResume() {
		// Only the flow tab is notified, and this happens before super.onResume.
		Activity activity = getLocalActivityManager().getCurrentActivity();
		if (activity instanceof FlowActivity) {// 如果当前是FlowActivity则通知其恢复
			OnTabActivityOnResume onTabAactivityOnResume = (OnTabActivityOnResume) activity;
			onTabAactivityOnResume.onTabActivityOnResume();
		}
		super.onResume();
	}

	
	private void initView() {
		View main_flow_id = findViewById(R.id.main_flow_id);
		// An alpha of 180 out of 255 leaves the background about 70 percent opaque.
		main_flow_id.getBackground().setAlpha(180);
		bottom_operation = findViewById(R.id.bottom_operation);
		first = (RadioButton) findViewById(R.id.first);
		second = (RadioButton) findViewById(R.id.second);
		third = (RadioButton) findViewById(R.id.third);
		scrollHead = (LinearLayout) findViewById(R.id.scroll_head);
		titleTextView = (TextView) findViewById(R.id.title);
		titleTextView.setText(title);
		more = (RadioButton) findViewById(R.id.more);
		slideGuideMenu = (SlideGuideMenu) findViewById(R.id.slideGuideMenu);
		slideGuideMenu.setOnSlideGuideClick(new SlideGuideMenu.SlideGuideClick() {
			@Override
			public void onSlideGuideClick(int p) {
				// tabHost is static and is set to null by clear(), so a menu tap that arrives
				// after closing is ignored.
				if (null != tabHost) {
					tabHost.setCurrentTab(p);
				}
			}
		});
		topBack = (ImageButton) findViewById(R.id.top_back);
		// The back button is hidden but still gets the listener, so finish() remains wired to it
		// if it is shown.
		topBack.setVisibility(View.GONE);
		topBack.setOnClickListener(this);

		right_close = (View) findViewById(R.id.right_close);
		right_close.setVisibility(View.VISIBLE);
		right_close.setOnClickListener(this);

	}

	@SuppressWarnings("static-access")
	private void initHost() {
		Intent firstIntent = new Intent(this, FlowActivity.class);
		firstIntent.putExtra("url", url);
		firstIntent.putExtra("title", title);
		firstIntent.putExtra("moduleid", moduleid);
		firstIntent.putExtra("scopeid", scopeid);
		firstIntent.putExtra("isNewWorkFlow", isNewWorkFlow);
		// Both URLs start out as empty strings for a fresh flow tab.
		firstIntent.putExtra("satueUrl", "");
		firstIntent.putExtra("pictureUrl", "");
		tabHost = getTabHost();
		// Tabs get indexes in the order they are added: 0 is FlowActivity, 1 is ChartActivity and
		// 2 is StateActivity. setCurrentTab from the slide menu uses these indexes.
		tabSpec = tabHost.newTabSpec("first").setIndicator("first")
				.setContent(firstIntent);
		tabHost.addTab(tabSpec);

		Intent secondIntent = new Intent(this, ChartActivity.class);
		tabSpec = tabHost.newTabSpec("second").setIndicator("second")
				.setContent(secondIntent);
		tabHost.addTab(tabSpec);
		
		
		
		Intent thirdIntent = new Intent(this, StateActivity.class);
		thirdIntent.putExtra("isNewWorkFlow", isNewWorkFlow);
		
		tabSpec = tabHost.newTabSpec("third").setIndicator("third")
				.setContent(thirdIntent);
		tabHost.addTab(tabSpec);
		tabHost.setCurrentTab(0);

	}

	/**
	 * The receiver updates the title once and then unregisters itself, so later title broadcasts
	 * are ignored. The later unregister calls in clear and onDestroy then throw, and their
	 * try/catch absorbs this.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent!=null){
				String title = intent.getStringExtra("title");
				titleTextView.setText(title);
				unregisterReceiver(receiver);
			}
		}
		
	};
	
	/**
	 * Parses the legacy string form of the SDK level. If parsing fails it returns 0, which sends
	 * callers down the pre-17 branch.
	 */
	public int getAndroidSDKVersion() {   
        int version = 0;   
        try {   
            version = Integer.valueOf(Build.VERSION.SDK);   
        } catch (NumberFormatException e) {   
            e.printStackTrace();   
        }   
        return version;   
    } 
	
	
	/**
	 * Resets static state shared with other classes. unregisterReceiver comes last, so all of the
	 * resets happen even when it throws because the receiver is already gone.
	 */
	private void clear() {
		try {
			tabHost = null;
			scrollHead = null;
			bottom_operation = null;
			first = null;
			second = null;
			third = null;
			more = null;
			slideGuideMenu = null;
			FlowActivity.currentRecordPath=null;
			FlowActivity.currentPicturePath =null;
			FlowActivity.currentSignPath =null;
			FlowActivity.satueUrl=null;
			FlowActivity.pictureUrl=null;
			FlowActivity.isLoaded = false;
			unregisterReceiver(receiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.top_back:
			finish();
			break;
		case R.id.right_close:
			// From API 17 the screen is its own window and is simply finished. Below that, it
			// clears the handwriting, empties the shared right area and resets state, without
			// calling finish.
			if(getAndroidSDKVersion()>=17){
				finish();
			}else{
				ActivityUtil.clearHandWriting();
				FrameActivity.rightArea.removeAllViews();
				clear();
			}
			break;

		default:
			break;
		}
	}

	private void showOrHidePop(View parent, boolean isBackGroundLight) {
		if (pw.isShowing()) {
			pw.dismiss();

		} else {
			pw.showAtLocation(parent, Gravity.TOP, 0, parent.getHeight());
		}
	}

	public void finish() {
		// clear runs before super.finish, so the static references are already null while the
		// activity is still closing.
		clear();
		super.finish();
	}

	protected void onPause() {
		// The stored transition animations are applied only when both ids are non-zero.
		if (AnimationUtil.ANIM_IN != 0 && AnimationUtil.ANIM_OUT != 0) {
			super.overridePendingTransition(AnimationUtil.ANIM_IN,
					AnimationUtil.ANIM_OUT);
			AnimationUtil.clear();
		}
		super.onPause();
	}

	protected void onDestroy() {
		try {
			// The receiver may already have been unregistered by onReceive or clear. The exception
			// from a repeated unregister is caught, so super.onDestroy still runs.
			unregisterReceiver(receiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

}
