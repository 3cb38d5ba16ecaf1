/*
 * Hosts one workflow as a four-tab screen: the form, a chart, a state view and an attachment list,
 * each started as its own activity. onCreate registers the title receiver, copies the launch
 * extras, builds the header and the tabs, then makes itself the current flow in FlowManager. Many
 * views and the context sit in static fields so that static methods such as
 * registerHeadMenuListener can reach them; finish() clears them, asks FlowManager to open the
 * previous flow and then drops itself as the current one. The static attachment list is filled
 * through the static helpers, handed to the fourth tab when the tabs are built, and its size
 * decides whether the title menu offers that tab.
 */
package com.calvivik.view;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.TextView;

import com.calvivik.pad.R;
import com.calvivik.view.bean.Attachment;
import com.calvivik.view.common.DensityUtil;
import com.calvivik.view.util.AnimationUtil;
import com.calvivik.view.util.FlowManager;
import com.calvivik.view.widget.WorkflowMenuPop;

import java.util.ArrayList;
import java.util.List;

/**
 * 流程的宿主容器
 * 
 */
@SuppressWarnings("deprecation")
public class MainFlowActivity extends TabActivity implements
		View.OnClickListener {
	
	/**
	 * Static so the static title-menu listener can switch tabs; clear() sets it to null, so users
	 * must check it, as that listener does.
	 */
	public static TabHost tabHost;
	private TabHost.TabSpec tabSpec;
	private String url;
	private String title;
	private String moduleid;
	private String scopeid;
	private String detailid;
	private PopupWindow pw;
	private boolean isFromRelative;
	public static RadioButton first;
	public static RadioButton second;
	public static RadioButton third;
	public static RadioButton more;
	private ImageView mImageView;
	public static View bottom_operation;
	private float mCurrentCheckedRadioLeft;
	private static TextView titleTextView;
	private List<String> list=new ArrayList<String>();
	private View topBack;
	private static WorkflowMenuPop popMenu;
	/**
	 * Holds this activity for the static menu builder; clear() sets it back to null.
	 */
	private static Context context;
	private boolean isNewWorkFlow;
	private boolean isFromPush;
	private boolean isUnread;
	//附件管理
	private static ArrayList<Attachment> attachmentsList=new ArrayList<Attachment>();
	
	/**
	 * The list is static and outlives this activity; clear() leaves it in place, and this is the
	 * one method here that empties it.
	 */
	public static void clearAttachmentsListData(){
		attachmentsList.clear();
	}
	public static ArrayList<Attachment> getAttachmentsList(){
		return attachmentsList;
	}
	
	public static void addAttachmentsListData(Attachment attachments){
		attachmentsList.add(attachments);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		overridePendingTransition(R.anim.push_left_in,
		R.anim.push_left_out);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_flow_activity);
		
		context = this;
		
		IntentFilter filter = new IntentFilter("com.calvivik.pad.updateTitle");
		// Unregistered by the receiver itself on its first non-null broadcast, in clear() or
		// in onDestroy(); both catch the exception when it is already gone.
		registerReceiver(receiver, filter);
		
		Intent intent = getIntent();
		url = intent.getStringExtra("url");
		title = intent.getStringExtra("title");
		moduleid = intent.getStringExtra("moduleid");
		scopeid = intent.getStringExtra("scopeid");
		detailid = intent.getStringExtra("detailid");
		isFromRelative = intent.getBooleanExtra("isFromRelative",false);
		isNewWorkFlow = intent.getBooleanExtra("isNewWorkFlow",false);
		isFromPush = intent.getBooleanExtra("isFromPush",false);
		isUnread = intent.getBooleanExtra("isUnread",false);
		
		// 虚拟view主要为了加载样式
		View.inflate(MainFlowActivity.this,
		R.layout.phase, null);
		initView();
		initHost();
		// Registered only after the tabs exist; finish() later sets the current flow back to null.
		FlowManager manager = FlowManager.getInstance();
		manager.setCurrFlowActivity(this);
	}
	
	/**给流程标题添加监听事件*/
	public static void registerHeadMenuListener(){
		// Does nothing before initView has set the title view or after clear() has nulled it. The
		// menu is rebuilt on each call, so calling it again once attachments exist adds the fourth
		// entry.
		if(titleTextView!=null){
			final ArrayList<String> itemList = new ArrayList<String>();
			itemList.add("流程表单");
			itemList.add("流程图");
			itemList.add("流程状态");
			// Item order matches the tab order in initHost, so a menu position is used directly as
			// a tab index: picking the third entry, position 2, shows the state tab. The document
			// entry appears only when attachments exist, though its tab is always added.
			if(attachmentsList!=null&&attachmentsList.size()>0){
				itemList.add("文档资源");
			}
			
			popMenu = new WorkflowMenuPop(context,titleTextView,itemList);
			titleTextView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					popMenu.showAsDropDown(v);
				}
			});
			popMenu.setOnItemClickListener(new WorkflowMenuPop.OnItemClickListener() {
				
				@Override
				public void onItemClick(int position) {
					titleTextView.setText(itemList.get(position));
					// Guards against the null that clear() leaves behind.
					if(tabHost!=null){
						tabHost.setCurrentTab(position);
					}
				}
			});
		}
		
	}
	/***
	 * 初始化控件
	 */
	private void initView() {
		bottom_operation = findViewById(R.id.bottom_operation);
		first = (RadioButton) findViewById(R.id.first);
		second = (RadioButton) findViewById(R.id.second);
		third = (RadioButton) findViewById(R.id.third);
		titleTextView=(TextView) findViewById(R.id.title);
		// Puts a drawable on the right of the title, with a 10 dp gap converted to pixels for this
		// screen.
		titleTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.navigationbar_arrow_down, 0);
		titleTextView.setCompoundDrawablePadding(DensityUtil.dip2px(this, 10));
		titleTextView.setText("流程表单");	
		more = (RadioButton) findViewById(R.id.more);
		topBack = findViewById(R.id.top_back);
		topBack.setOnClickListener(this);
	}

	/***
	 * 初始化TabHost
	 */
	private void initHost() {
		// Only the form tab receives the flow's identifiers; its two URL extras start as empty
		// strings.
		Intent intent1 = new Intent(this, FlowActivity.class);
		intent1.putExtra("url", url);
		intent1.putExtra("title", title);
		intent1.putExtra("moduleid", moduleid);
		intent1.putExtra("scopeid", scopeid);
		intent1.putExtra("detailid", detailid);
		intent1.putExtra("isNewWorkFlow", isNewWorkFlow);
		intent1.putExtra("satueUrl", "");
		intent1.putExtra("pictureUrl", "");
		intent1.putExtra("isUnread", isUnread);
		
		tabHost = getTabHost();
		tabSpec = tabHost.newTabSpec("first").setIndicator("first")
				.setContent(intent1);
		tabHost.addTab(tabSpec);
		
		Intent intent2 = new Intent(this, ChartActivity.class);
		tabSpec = tabHost.newTabSpec("second").setIndicator("second")
				.setContent(intent2);
		tabHost.addTab(tabSpec);
		
		Intent intent3 = new Intent(this, StateActivity.class);
		intent3.putExtra("isNewWorkFlow", isNewWorkFlow);
		tabSpec = tabHost.newTabSpec("third").setIndicator("third")
				.setContent(intent3);
		tabHost.addTab(tabSpec);
		
		Intent intent4 = new Intent(this,AttachmentsListActivity.class);
		// Hands over the attachment list as it stands when the tabs are built.
		intent4.putExtra("attachmentsList", attachmentsList);
		tabSpec = tabHost.newTabSpec("fourth").setIndicator("fourth")
				.setContent(intent4);
		tabHost.addTab(tabSpec);
		
		// 设置默认标签页
		tabHost.setCurrentTab(0);
		
	}
	
	/** 注销资源 */
	private void clear() {
		// Every step shares one try, so the unregister comes last: if the receiver is already
		// gone, its exception skips none of the resets above.
		try {
			tabHost = null;
			bottom_operation = null;
			first = null;
			second = null;
			third = null;
			more = null;
			titleTextView = null;
			popMenu = null;
			context = null;
			// Also resets FlowActivity's static state, so the next flow starts with null paths and
			// isLoaded false.
			FlowActivity.currentRecordPath = null;
			FlowActivity.currentPicturePath = null;
			FlowActivity.currentSignPath = null;
			FlowActivity.satueUrl = null;
			FlowActivity.pictureUrl = null;
			FlowActivity.isLoaded=false;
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
		default:
			break;
		}
	}

	/**
	 * 关闭流程页面并将其交给流程管理器
	 */
	public void finishInSerivce() {
		// finish() has already run clear() and openPreFlow by the time this flow is handed to the
		// manager with its launch data.
		finish();
		FlowManager manager = FlowManager.getInstance();
		manager.addFlow(this, url, title, moduleid, scopeid, isFromRelative,isNewWorkFlow);
	}
	
	@Override
	public void finish() {
		InputMethodManager m = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Each link is checked because hiding the keyboard needs a window token and there may be
        // no focused view.
        if (m != null 
        		&& getWindow() != null 
        		&& getWindow().getCurrentFocus() != null 
        		&& getWindow().getCurrentFocus().getWindowToken() != null) {
        	m.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
        }
        
		// Static state is cleared and the previous flow opened before the manager forgets this
		// activity and the framework finishes it.
		clear();
		FlowManager manager = FlowManager.getInstance();
		manager.openPreFlow(this);
		manager.setCurrFlowActivity(null);
		super.finish();
        // Applied after super.finish(), giving the exit the right-push animation, the counterpart
        // of the left-push entry set in onCreate.
        this.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 返回键时关闭页面
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back goes through the overridden finish(), so the same keyboard, cleanup and
			// previous-flow steps run.
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/** 显示或隐藏pop层 */
	private void showOrHidePop(View view, boolean isShow) {
		if (pw.isShowing()) {
			pw.dismiss();
		} else {
			// 弹出在view的下方
			pw.showAtLocation(view, Gravity.TOP, 0, view.getHeight());
		}
	}
	
	@Override
	protected void onPause() {
		// AnimationUtil is cleared only when both ANIM_IN and ANIM_OUT are non-zero; if either is
		// zero nothing happens.
		if (AnimationUtil.ANIM_IN == 0 || AnimationUtil.ANIM_OUT == 0) {
		} else {
			AnimationUtil.clear();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		try {
			// Covers destruction that did not pass through finish(); the exception from an already
			// unregistered receiver is caught.
			unregisterReceiver(receiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context arg0, Intent data) {

			if(data!=null){
				String title = data.getStringExtra("title");
				MainFlowActivity.this.unregisterReceiver(receiver);
			}
		}
		
	};
}
