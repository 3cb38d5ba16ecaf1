/*
 * Hosts the tablet frame: a left sliding panel into which either LoginActivity or MainActivity is
 * embedded as a child activity view, plus a right area and header controls exposed through static
 * fields so other classes can reach them. Which one is embedded depends on whether static navItems
 * has been filled. It also offers a background-picker popup whose children map by position to
 * background indices, and forwards successful activity results to every registered activity that
 * implements OnTabActivityResultListener.
 */
package com.calvivik.pad;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calvivik.view.widget.RemoteImageView;
import com.calvivik.view.LoginActivity;
import com.calvivik.view.base.BaseActivity;
import com.calvivik.view.base.OnTabActivityResultListener;
import com.calvivik.view.bean.MenuItem;
import com.calvivik.view.bean.ModuleGroup;
import com.calvivik.view.util.AppClose;
import com.calvivik.view.util.Constants;

import java.util.List;

public class FrameActivity extends BaseActivity {

	private static final String TAG="FrameActivity";
	/**
	 * Set to the latest created instance in _onCreate; the static view fields below are also
	 * replaced on every creation.
	 */
	public static FrameActivity frameActivity = null;
	public static List<MenuItem> navItems;
	public static List<ModuleGroup> groupItems;

	public static Panel leftAreaPanel;
	public static LinearLayout leftLine;
	public static LinearLayout rightArea;
	
	public static GridView navmenu;
	public static ImageView setting;
	public static ImageView changeBg;
	public static ImageView newBtn;
	public static TextView username;
	public static TextView jobtitle;
	public static RemoteImageView persionIcon;
	private PopupWindow popupBg;
	private View pView;
	public static LinearLayout panelContent;
	// 左侧主功能操作面板的宽度
	public static int LEFT_CONTENT_WIDTH;

	// 存储全局popup window变量的static变量
	public static PopupWindow pw;

	// 背景切换
	public static ImageView bgimg;

	@Override
	public boolean _onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "_onCreate");
        //从资源中获取左侧面板的宽度
		LEFT_CONTENT_WIDTH = getResources().getDimensionPixelSize(R.dimen.left_pane_width);
		// The activity is registered with AppClose and published statically before the base setup,
		// so both happen even when super._onCreate returns false and the rest of the setup is
		// skipped.
		AppClose.getInstance().Add(this);
		frameActivity = this;
		if (!super._onCreate(savedInstanceState)) {
			return false;
		}
		AppClose.setCurrentBg(frameActivity);
		setContentView(R.layout.frame);
		Constants.osVersion = getClientOsVer();
		leftLine = (LinearLayout) findViewById(R.id.nav);
		panelContent = (LinearLayout) findViewById(R.id.panelContent);
		leftAreaPanel = (Panel) findViewById(R.id.leftAreaPanel);
		rightArea = (LinearLayout) findViewById(R.id.rightArea);
		navmenu = (GridView) findViewById(R.id.navmenu);
		setting = (ImageView) findViewById(R.id.setting);
		changeBg = (ImageView) findViewById(R.id.frame_change_bg);
		newBtn = (ImageView) findViewById(R.id.frame_quick_action);
		username = (TextView) findViewById(R.id.username);
		jobtitle = (TextView) findViewById(R.id.jobtitle);
		persionIcon=(RemoteImageView) findViewById(R.id.main_persionIcon);


		pView = getLayoutInflater().inflate(R.layout.change_bg_pop, null);
		// bgimg belongs to the popup layout inflated here, not to the frame layout, so it exists
		// before the popup is first shown.
		bgimg = (ImageView) pView.findViewById(R.id.iv10);

		Intent mIntent = new Intent();
		// A null navItems means the navigation data is not loaded yet, so the login screen is
		// embedded; otherwise the main menu is. Either view replaces the panel's children at the
		// fixed left width and full height.
		if (navItems == null) {
			mIntent.setClass(this, LoginActivity.class);
			View loginView = getLocalActivityManager().startActivity("Login", mIntent).getDecorView();
			panelContent.removeAllViews();
			// The child fills the panel height.
			panelContent.addView(loginView,new ViewGroup.LayoutParams(LEFT_CONTENT_WIDTH,ViewGroup.LayoutParams.MATCH_PARENT));
			leftAreaPanel.setOpen(true, false);
		}else{

			mIntent.setClass(frameActivity,MainActivity.class);
			View mainview = getLocalActivityManager().startActivity("Main", mIntent).getDecorView();
			panelContent.removeAllViews();
			panelContent.addView(mainview,new ViewGroup.LayoutParams(LEFT_CONTENT_WIDTH,ViewGroup.LayoutParams.MATCH_PARENT));
			leftAreaPanel.setOpen(true, false);
		}
		return true;
	}

	private void changeBg(View change_bg_pop) {
		LinearLayout ll_change_bg = (LinearLayout) change_bg_pop.findViewById(R.id.change_bg_linear);
		for (int i = 0; i < ll_change_bg.getChildCount(); i++) {
			ll_change_bg.getChildAt(i).setOnClickListener(new ChangeOnclick(i));
		}
	}

	public void showBgPop(){
		// The popup is built once and reused; a background drawable is set because PopupWindow
		// needs one for outside touches to dismiss it.
		if (null == popupBg) {
			popupBg = new PopupWindow(pView,
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, false);
			popupBg.setBackgroundDrawable(new BitmapDrawable());
			popupBg.setOutsideTouchable(true);
		}
		// Click listeners are attached again on each show, one per child of change_bg_linear, each
		// bound to its child index.
		changeBg(pView);
		popupBg.showAtLocation((View) findViewById(R.id.main),Gravity.BOTTOM, 0, -10000);
	}

	class ChangeOnclick implements View.OnClickListener {
		int index;

		public ChangeOnclick(int index) {
			this.index = index;
		}

		@Override
		public void onClick(View arg0) {
			// The index is the child's position in change_bg_linear and is passed to
			// AppClose.doChangeBkg as the background choice before the popup closes.
			AppClose.doChangeBkg(index);
			popupBg.dismiss();
		}

	}
	
	@Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
        // Only RESULT_OK results are handled: each registered activity implementing
        // OnTabActivityResultListener receives the same request code and data, and super is called
        // only in this case.
        if(resultCode == Activity.RESULT_OK) {  
        	for(Activity activity:AppClose.getInstance().getActivitys()){
        		if(activity instanceof OnTabActivityResultListener){
        			OnTabActivityResultListener o = (OnTabActivityResultListener)activity;
        			o.onTabActivityResult(requestCode, resultCode, data);
            	}
        	}
            super.onActivityResult(requestCode, resultCode, data);
        }  
    }
	

	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
	}
	
}
