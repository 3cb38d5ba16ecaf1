/*
 * Shows one workflow form in a WebView and connects it to native approval controls. The page talks
 * back through the showhtml and mobileInterface bridges and through emobile: URLs caught in
 * shouldOverrideUrlLoading. Bridge calls run off the main thread, so they become Message objects
 * for handler, which fills the bottom operation buttons, the SelectPicPopupWindow and the paged
 * approval-log list. Photos, handwriting, recordings and annotations upload asynchronously. Their
 * server keys are gathered in upLoad and pictureUpload until clickOperition passes them to
 * setSign2Form ahead of the chosen operation's callback. Static fields shared with
 * MainFlowActivity are reset in initDate and finish.
 */
package com.calvivik.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomButtonsController;

import com.artifex.mupdfdemo.AnnotatePDFActivity;
import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.R;
import com.calvivik.view.base.BaseActivity;
import com.calvivik.view.base.OptionApproveMoreAdapter;
import com.calvivik.view.bean.Attachment;
import com.calvivik.view.bean.OperationBean;
import com.calvivik.view.bean.OptionApproveBean;
import com.calvivik.view.common.CameraTool;
import com.calvivik.view.http.EMobileHttpClient;
import com.calvivik.view.scan.CaptureActivity;
import com.calvivik.view.sqlite.SQLTransaction;
import com.calvivik.view.task.Callback;
import com.calvivik.view.task.EMobileTask;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.AnimationUtil;
import com.calvivik.view.util.Constants;
import com.calvivik.view.util.ContentTypeToExtension;
import com.calvivik.view.util.DownLoadFile;
import com.calvivik.view.util.HandSighManager;
import com.calvivik.view.util.ImageUtil;
import com.calvivik.view.util.ImageUtils;
import com.calvivik.view.util.LocalUtil;
import com.calvivik.view.util.StringUtil;
import com.calvivik.view.util.WebViewCookieManager;
import com.calvivik.view.widget.ClickSldingDrawer;
import com.calvivik.view.widget.DelImageView;
import com.calvivik.view.widget.GridViewAdapter;
import com.calvivik.pad.widget.HandWritingHistoryView;
import com.calvivik.view.widget.PullRefreshAndBottomLoadListView;
import com.calvivik.view.widget.RefreshableListView;
import com.calvivik.view.widget.ResizeLinearLayout;
import com.calvivik.view.widget.SelectPicPopupWindow;
import com.stay.pull.lib.PullToRefreshWebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 底部工作流 WebViewClient 、WebChromeClient对象用于解析 http://emobile 开头的JS功能
 * 
 */
@SuppressLint("JavascriptInterface")
public class FlowActivity extends BaseActivity implements View.OnClickListener, LocalUtil.LocalListener, RefreshableListView.OnRefreshListener, PullRefreshAndBottomLoadListView.OnLoadMoreListener {

	/**
	 * 当前图片的路径
	 */
	public static String currentPicturePath;
	
	/**
	 * 当前印章的路径
	 */
	public static String currentSignPath;
	
	/**
	 * 当前录音文件的路径
	 */
	public static String currentRecordPath;
	
	/**
	 * 流程跟踪（签字意见）列表
	 */
	private List<OptionApproveBean> optionApproves = new ArrayList<OptionApproveBean>();

	/**
	 * 底部工作流栏
	 */
	private View workFlow_bottom;

	/**
	 * 详细信息
	 */
	private ClickSldingDrawer drawer;
	
	/**
	 * webview
	 */
	private WebView webView;

	/**
	 * 页面数字签字顶部view
	 */
	private SelectPicPopupWindow menuWindow;

	/**
	 * 页面url
	 */
	private String url;

	/**
	 * 标题
	 */
	private String title;

	/**
	 * 模块id
	 */
	private String moduleid;

	/**
	 * 模块范围id
	 */
	private String scopeid;

	/**
	 * 流程节点id
	 */
	private String detailid;

	/**
	 * 底部操作按钮
	 */
	private List<OperationBean> operations = new ArrayList<OperationBean>();
	
	/**
	 * Message codes from 90 to 110 are the what values sent to handler. Each code is distinct, so
	 * a message matches at most one branch of handleMessage. WORK_FLOW_TIP carries the text of an
	 * emobile:Message: reply as its object.
	 */
	private final int WORK_FLOW_TIP = 110;
	/**
	 * Both codes push a flag string reported by the page into an existing popup and mark the form
	 * finished there.
	 */
	private final int UPDATE_POP_AnnexUpload = 109;
	private final int UPDATE_POP_SignatureAppendfix = 108;
	/**
	 * Sent by the form's resize listener with arg1 set to SOFT_INPUT_SMALL or SOFT_INPUT_BIG.
	 */
	private final int SOFT_INPUT_STATE = 107;
	
	/**
	 * 更新电子签章图片
	 */
	private final int UPDATE_ELECT_IMAGE = 106;

	/**
	 * 开始提交流程
	 */
	private final int FLOW_SATART = 105;
	/**
	 * 提交流程后操作
	 */
	private final int FLOW_DO_FINISH = 104;
	/**
	 * 加载更多 流程跟踪
	 */
	private final int MORE_LIST_VIEW = 103;
	
	/**
	 * Sent after the startup script batch and after attachment data arrives. It hides the loading
	 * text, registers MainFlowActivity's head menu listener and closes any pending submit dialog.
	 */
	private final int WEBVIEW_FINISHED = 102;
	
	/**
	 * Sent when the page reports hasOperation as "true"; the handler then asks the page for its
	 * operation list.
	 */
	private final int WEBVIEW_LOAD_JS = 101;

	/**
	 * 更新 流程跟踪
	 */
	private final int UPDATA_LIST_VIEW = 100;

	/**
	 * 更新 写字/拍照上传 文本
	 */
	private final int UPDATA_SELECTED_IMAGE = 99;
	
	/**
	 * 更新底部
	 */
	private final int UPDATA_BOTTOM_BUTTOM= 98;
	
	/**
	 * 更新录音文本
	 */
	private final int UPDATA_VOICE= 97;
	
	/**
	 * 更新签名
	 */
	private final int UPDATA_SELECTED_HANDSIGN = 96;
	
	/**
	 * 选择图库/相机 请求码
	 */
	private final int REQUEST_CODE_PHOTO_WEBVIEW = 95;
	/**
	 * 选择图库/相机 请求码
	 */
	private final int REQUEST_CODE_CAMMER_WEBVIEW = 94;
	
	/**
	 * 更新 标题
	 */
	private final int UPDATE_TITLE = 93;
	
	/**
	 * Creates a LocalUtil on the main thread; the position comes back through onLocationChanged.
	 */
	private final int GET_LOCAL = 92;
	
	/**
	 * 清空未读
	 */
	private final int CLEAR_UNRAAD = 91;
	
	/**
	 * Delivers the latest coordinates to the page function named by an emobile:gps: URL.
	 */
	private final int DOGPS_JS = 90;
	
	// 加载/下载提示
	private TextView loading;

	PullToRefreshWebView mPullRefreshWebView;

	/**
	 * Shown while an operation is being submitted. FLOW_SATART creates it at most once, and every
	 * close sets it back to null, so a non-null value means a submit is pending.
	 */
	private ProgressDialog doFlowDialog;

	/**
	 * 表单是否加载完成
	 */
	private boolean isFormFinished = false;

	/**
	 * 表单签字意见是否必填
	 */
	private boolean isFormSignature = false;

	/**
	 * 必须 输入签字意见
	 */
	private boolean isMustInputRemark = false;

	/**
	 * 图片Url
	 */
	public static String pictureUrl;

	/**
	 * 状态Url
	 */
	public static String satueUrl;

	/**
	 * 手写轨迹
	 */
	public static List<HandWritingHistoryView.DrawPath> mPathList;

	/*---------------判断webview 是否已经加载完成-----------------*/
	public static boolean isLoaded = false;
	/**
	 * Read from the launching intent. When true, the first load calls the page's reloadData, and
	 * its reply leads to the CLEAR_UNRAAD broadcast.
	 */
	private boolean isUnread = false;
	
	/**
	 * Guards the one-time batch of page queries in onProgressChanged; for new workflows the batch
	 * runs on every complete load regardless.
	 */
	private boolean isFirstLoadJs = true;
	
	/**签字意见附件（手写签名、录音）上传key*/
	public Map<String, String> upLoad = new HashMap<String, String>(1);
	/**
	 * Local file of the handwritten signature, or null when the file was missing;
	 * UPDATA_SELECTED_HANDSIGN passes it to menuWindow.
	 */
	private String handSignImagePath;
	
	// 图片上传 map
	private Map<String, String> pictureUpload = new HashMap<String, String>(1);
	
	private Map<String, String> signUpload = new HashMap<String, String>(1);
	
	private Map<String, String> singUpload = new HashMap<String, String>(1);
	
	/**
	 * Created on the first page of approval logs; later pages only notify it, and finish releases
	 * its media players.
	 */
	private OptionApproveMoreAdapter adapter;
	private PullRefreshAndBottomLoadListView listView;
	/**
	 * Paging state from the last log response. pageindex is null before the first response and
	 * after onRefresh, so the next response replaces the list instead of extending it. An
	 * ishavenext of "0" stops loadMore.
	 */
	private String pagesize = "-1";
	private String pageindex;
	private String ishavenext;
	private RelativeLayout mMoreView;
	/**
	 * 使用照相机拍照获取图片 
	 */
	private CameraTool cameraTool;
	/**
	 * Handle view of the sliding drawer.
	 */
	private View drag;
	
	/**
	 * 操作pop
	 */
	private PopupWindow morePw;

	/**
	 * Set inside the more button's listener. Until the button has been tapped once, each
	 * UPDATA_BOTTOM_BUTTOM with arg1 3 attaches a new listener.
	 */
	private boolean moreHasListener;

	/**
	 * Flag string from getSignatureAppendfix, forwarded unchanged to menuWindow; isAnnexUpload
	 * works the same way through getIsAnnexUpload.
	 */
	private String isSignatureAppendfix;

	/**
	 * Read from the intent. When true, the approval log and status queries are skipped and the
	 * sign-content loader is hidden. Server view.jsp links load as client.jsp, and the startup
	 * query batch repeats on every complete load.
	 */
	private boolean isNewWorkFlow;

	private String isAnnexUpload;
	
	private TextView loadSignContent;

	/**
	 * Default remark text reported by the page; clickOperition uses it when the user typed no sign
	 * content.
	 */
	private String signContetnFromSystem;

	/**
	 * Non-null only while a location request is active. GET_LOCAL creates it, and it is destroyed
	 * after a position is delivered or in finish.
	 */
	private LocalUtil loaclUtil;

	/**
	 * Written by onLocationChanged on the main thread and polled by getLocation on the JavaScript
	 * bridge thread, hence volatile; 0 means no position yet.
	 */
	private volatile double latitude, longitude;

	private File mfile;

	private String imagePath;

	/**
	 * Last picture or recording path. UPDATA_SELECTED_IMAGE decodes its thumbnail from this field,
	 * not from the message object.
	 */
	private String selectedImagePath;

	/**
	 * Common phrases string from getWorkflowPhrases, handed to the popup when it is first built.
	 */
	private String phrase;

	/**
	 * Holds the key of the latest upload started by a method that assigns it. The background call
	 * writes it and the main-thread callback reads it.
	 */
	private String uploadKey;

	/**
	 * Key, "emobile:upload:" plus the server key, of the photo whose thumbnail is pending;
	 * UPDATA_SELECTED_IMAGE consumes and clears it.
	 */
	private String currPicUploadKey;

	/**
	 * Screen size in pixels, the target size when uploadImg decodes a gallery image.
	 */
	private int winWidth;
	private int winHeight;
	
	/**
	 * Root form layout. Its resize events drive SOFT_INPUT_STATE, and its height is part of the
	 * value passed to initPopView.
	 */
	private ResizeLinearLayout top;
	private PopupWindow upLoadPop;
	/**
	 * Page-driven upload state: jsMethod and spanID come from the emobile URL that opened the
	 * popup and receive the result, and clearJsMethod is called by the popup's clear button.
	 */
	private String jsMethod;
	private String clearJsMethod;
	private String spanID;
	
	private View drawer_bottom_line;
	
	/**
	 * The drawer's open and close listeners switch this arrow and the separator line above.
	 */
	private ImageView drawer_tip_image;

	/**
	 * arg1 values of SOFT_INPUT_STATE: SMALL when the form got shorter, BIG otherwise.
	 */
	private int SOFT_INPUT_SMALL = 1;
	private int SOFT_INPUT_BIG = 2;

	/**
	 * Upload key of the current image annotation. Only one is kept: a new annotation removes this
	 * key from pictureUpload first.
	 */
	private String lastImageAnnotateKey = null;
	
	private boolean isClickButton = false;
	
	/**
	 * Callback of the tapped operation; it is cleared right after clickOperition runs.
	 */
	private String callBack = null;
	
	/**
	 * Name of the page function waiting for coordinates. DOGPS_JS calls it once and clears it, and
	 * onLocationChanged only sends DOGPS_JS while it is set.
	 */
	private String gpsCallBaceMeth;
	/**
	 * Top of the visible window frame at creation time, added into the value passed to
	 * initPopView.
	 */
	private int statusBarHeight;
	private String operationType = "";
	
	/**
	 * Third segment of the last emobile command URL. For Browser it names the source, HRMRESOURCE
	 * or a relative list path; onResume reads it together with the two callback names and then
	 * clears all three.
	 */
	private String innerInputId;
	
	/**
	 * 提交流程后是否删除列表中的该项
	 */
	private boolean shouldRemoveItemAfterDoFlow = false;

	private String inputID;
	/**
	 * Page function names from segments 6 and 7 of a Browser URL; onResume passes them back to
	 * setBrowserData.
	 */
	private String callbackFunction1;
	private String callbackFunction2;

	/**
	 * Returns false when the base class declines or when any step throws. initDate must clear
	 * static state from an earlier flow before initWebView starts loading. Handler messages caused
	 * by the load are processed on the main thread only after this method returns, so initView has
	 * already set up the views they touch.
	 */
	@Override
	public boolean _onCreate(Bundle savedInstanceState) {
		boolean result = false;
		try {
			if (super._onCreate(savedInstanceState)) {
				setContentView(R.layout.flow);
				Intent intent = getIntent();
				url = intent.getStringExtra("url");
				title = intent.getStringExtra("title");
				moduleid = intent.getStringExtra("moduleid");
				scopeid = intent.getStringExtra("scopeid");
				detailid = intent.getStringExtra("detailid");
				isNewWorkFlow = intent.getBooleanExtra("isNewWorkFlow", false);
				isUnread = intent.getBooleanExtra("isUnread", false);
				Log.i("wcstest", "flow activity............");
				initDate();
				initWebView();
				initView();
				Rect frame = new Rect();
				getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
				statusBarHeight = frame.top;
				result = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Resets the static fields shared with MainFlowActivity so values from an earlier flow do not
	 * carry over; the attachment list is emptied before the page sends new data.
	 */
	private void initDate(){
		MainFlowActivity.clearAttachmentsListData();
		currentRecordPath = null;
		satueUrl = null;
		pictureUrl = null;
		isLoaded = false;
	}

	/**
	 * Wires the views of the flow layout, so it must run after setContentView. The listeners
	 * registered here act on state that page callbacks fill in later.
	 */
	private void initView() {
		
		loadSignContent = (TextView) findViewById(R.id.load_sign_content);
		if (isNewWorkFlow) {
			loadSignContent.setVisibility(View.GONE);
		}
		drag = findViewById(R.id.sign);
		drawer_tip_image = (ImageView)findViewById(R.id.drawer_tip_image);
		
		top = (ResizeLinearLayout)findViewById(R.id.form_two_main);
		top.setOnResizeListener(new ResizeLinearLayout.OnResizeListener() {
			
			@Override
			public void OnResize(int w, int h, int oldw, int oldh) {
				if (MainFlowActivity.bottom_operation != null) {
					int h1 = Math.abs(oldh - oldw);
					if( h1!= MainFlowActivity.bottom_operation.getHeight()){
						int arg1 = SOFT_INPUT_BIG;
						if (h < oldh) {
							arg1 = SOFT_INPUT_SMALL;
						}
						Message msg = new Message();
						msg.what = SOFT_INPUT_STATE;
						msg.arg1 = arg1;
						handler.sendMessage(msg);
					}
				}
			}
		});
		if (cameraTool== null ){
			cameraTool= CameraTool.getInstance(this);
		}
		// Cropping is turned off; the two 320 values are only passed through to CameraTool.
		cameraTool.setCrop(false, 320, 320);
		loading = (TextView) findViewById(R.id.load_webview);
		listView = (PullRefreshAndBottomLoadListView)findViewById(R.id.expandListView);
		listAddFreshAndMore();
		
		mMoreView = (RelativeLayout)View.inflate(this, R.layout.pull_to_refresh_footer, null);
		mMoreView.setOnClickListener(new OnClickMoreListener());

		// 展开流程按钮
		workFlow_bottom = findViewById(R.id.workFlow_bottom);
		workFlow_bottom.setOnClickListener(this);
		// 侧边划开栏
		drawer = (ClickSldingDrawer) findViewById(R.id.sliding);
		drawer_bottom_line =  findViewById(R.id.drawer_bottom_line);
		drawer.setHandlerView(drag);
		drawer.setTouchView(workFlow_bottom);
		drawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
			
			@Override
			public void onDrawerClosed() {
				drawer_tip_image.setImageResource(R.drawable.up);
				drawer_bottom_line.setVisibility(View.INVISIBLE);
			}
		});
		drawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
			
			@Override
			public void onDrawerOpened() {
				drawer_tip_image.setImageResource(R.drawable.down);
				drawer_bottom_line.setVisibility(View.VISIBLE);
			}
		});
		
		// Screen size is read once here, for decoding images in uploadImg.
		WindowManager winManager=(WindowManager)getSystemService(Context.WINDOW_SERVICE);
        winWidth=winManager.getDefaultDisplay().getWidth();
        winHeight=winManager.getDefaultDisplay().getHeight();
	}

	/**
	 * 底部按钮个数超过3个，点击更多 动态生成pop menu
	 */
	private void initPop() {
		View mMenuView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.menu, null);
		GridView mMenuGrid = (GridView) mMenuView.findViewById(R.id.menuGridChange);

		String[] menu_name_array1 = new String[operations.size()-3];
		int j=0;
		for (int i = 3; i < operations.size(); i++) {
			menu_name_array1[j]=operations.get(i).getName();
			j++;
		}
		LevelListDrawable levelListDrawable1 = (LevelListDrawable) getResources().getDrawable(R.drawable.menu_image_list1);
		MenuItemData mMenuItemData1 = new MenuItemData(levelListDrawable1, menu_name_array1, menu_name_array1.length);
		GridViewAdapter mGridViewAdapter = new GridViewAdapter(this, mMenuItemData1);
		mMenuGrid.setAdapter(mGridViewAdapter);
		// popW可点击
		mMenuGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				int parentsIndex=arg2+3;
				try {
					isClickButton = true;
					callBack = operations.get(parentsIndex).getCallback();
					operationType = operations.get(parentsIndex).getType();
					// The callback is cleared after running so a later tap cannot reuse it.
					if(callBack != null){
						clickOperition(callBack,operationType);
						callBack = null;
					}
					if (morePw != null) {
						morePw.dismiss();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		// A background drawable is set because PopupWindow needs one to dismiss on a back press.
		morePw = new PopupWindow(mMenuView, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, true);
		morePw.setFocusable(true);
		morePw.setOutsideTouchable(false);
		morePw.setBackgroundDrawable(new BitmapDrawable());
		morePw.setAnimationStyle(R.style.AnimBottom_pop);
	}
	private class OnClickMoreListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
		}
	}
	
	/**
	 * getHitRect is relative to the parent, so the rect is shifted by the parent's screen
	 * position. Example: a parent at (0,100) and a hit rect of (10,20,60,80) give (10,120,60,180).
	 * A view whose parent is not a View uses its own location.
	 */
	public Rect getRectOnScreen(View view) {
		Rect rect = new Rect();
		int[] location = new int[2];
		View target = view;
		if (view.getParent() instanceof View) {
			target = (View) view.getParent();
		}
		target.getLocationOnScreen(location);
		view.getHitRect(rect);
		rect.offset(location[0], location[1]);
		return rect;
	}

	/**
	 * 显示或隐藏弹框
	 * 
	 * @param onView
	 */
	private void showOrHidePop(View onView, boolean isFresh) {
		if (morePw.isShowing()) {
			morePw.dismiss(); // 关闭
		} else {
			morePw.showAtLocation(onView, Gravity.TOP, 0, onView.getHeight()); // 显示
		}
	}

	/**
	 * Pull-to-refresh. Clearing pageindex makes loadOptionList treat the answer as page one and
	 * replace the list. The page builds the URL for index 0 and returns it through getOptionUrl.
	 */
	public void onRefresh() {
		pageindex = null;
		webView.loadUrl("javascript:window.showhtml.getOptionUrl(window.getRemarkUrl(0));");
	}

	/**
	 * Requests the page at pageindex only after a first response has set it, and only while
	 * ishavenext is not "0". Example: after a response with pageindex 2, this calls
	 * window.getRemarkUrl(2).
	 */
	public void loadMore() {
		if (webView != null && pageindex != null && !"".equals(pageindex)&&!"0".equals(ishavenext)) {
			webView.loadUrl("javascript:window.showhtml.getOptionUrl(window.getRemarkUrl("+pageindex+"));");
		}
	}
	/**
	 * 刷新和加载更多
	 */
	private void listAddFreshAndMore() {
		
		listView.setonRefreshListener(this);
		listView.setOnLoadMoreListener(this);
	}

	/**
	 * 点击详细信息栏展开。
	 */
	public void onClick(View view) {
		int id = view.getId();
		switch (id) {
		case R.id.workFlow_bottom:
			openOperation(null);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Shows the operation popup once the startup queries have run and the bottom bar is visible;
	 * otherwise it does nothing. The popup is built on first use with a snapshot of the flags,
	 * phrase and default remark known then. Later page values reach it only through the
	 * AnnexUpload and SignatureAppendfix messages.
	 */
	private void openOperation(String msg){
		try {
			if (isLoaded && MainFlowActivity.bottom_operation!=null&&MainFlowActivity.bottom_operation.getVisibility() == View.VISIBLE) {
				if (menuWindow==null) {
					DisplayMetrics dm = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(dm);
					// 实例化SelectPicPopupWindow
					View mMenuView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.work_flow_3, null);
					menuWindow = new SelectPicPopupWindow(this, mMenuView,operations,phrase,dm.heightPixels);
					menuWindow.setWebView(webView);
					menuWindow.setCameraTool(cameraTool);
					menuWindow.setFormFinished(isFormFinished);
					menuWindow.setSignContentSystem(signContetnFromSystem);
					menuWindow.setPictureUpload(pictureUpload);
					// 设置是否有附件
					menuWindow.setIsAnnexUpload(isAnnexUpload);
					menuWindow.setIsSignatureAppendfix(isSignatureAppendfix);
					menuWindow.setFormSignature(isFormSignature);
					menuWindow.setMustInputRemark(isMustInputRemark);
					menuWindow.setPhrase(phrase);
				}
				if (!menuWindow.isShowing()) {
					menuWindow.showAtLocation((View) findViewById(R.id.form_two_main),Gravity.TOP, 0, 0);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets up the WebView, its two clients and the two JavaScript interfaces before loading url.
	 * Cookies for url are synced first so the first request carries the session.
	 */
	private void initWebView() {
		// 创建WebView对象
		webView = (WebView) findViewById(R.id.webview);
		// 设置背景色透明，不设置该项会闪黑
		webView.setBackgroundColor(0);
		// 设置WebView支持缩放
		webView.getSettings().setBuiltInZoomControls(true);
		disableZoomController(webView);
		// 设置支持JavaScript脚本
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		getIntent().getBooleanExtra("isNewWorkFlow", false);
		// Caching is off, so every load fetches the form from the network.
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		CookieSyncManager.createInstance(this);
		ActivityUtil.asyCookies(url);
		webView.setWebViewClient(new WebViewClient() {
			
			// Cancelling stops loading any page that has a certificate error.
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				handler.cancel();
			}

			// Requests whose URL contains any of the four listed host fragments get an empty
			// response and never reach the network; all others load normally.
			public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
				if (url.contains(".googleapis.com")) {
					return new WebResourceResponse(null, null, null);
				} else if (url.contains(".10010.com")) {
					return new WebResourceResponse(null, null, null);
				} else if (url.contains(".189.com")) {
					return new WebResourceResponse(null, null, null);
				} else if (url.contains(".10086.com")) {
					return new WebResourceResponse(null, null, null);
				} else {
					return super.shouldInterceptRequest(view, url);
				}
			};

			/**
			 * 页面重定向
			 */
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.i("wcstest", "url == "+url);
				
				if(url != null){
						// Example: emobile:gps:onGps splits into emobile, gps and onGps, so onGps
						// becomes the callback. A location request starts only if none is running,
						// and the result arrives through onLocationChanged and DOGPS_JS.
						if (url.startsWith("emobile:gps:")) {
							String[] spits = url.split(":");
							gpsCallBaceMeth = ActivityUtil.getStringFromArray(spits, 2);
							if (loaclUtil==null) {
								handler.sendEmptyMessage(GET_LOCAL);
							}
							
						}else{
						// The page says its attachments are ready; the data comes back through
						// getAllAttachmentsData. This check does not end the chain, so the URL is
						// still tested below.
						if (url!= null&&url.contains("emobile:attachmentsReadyMessage")) {
							
							Log.i("wcstest", "getAllAttachmentsData().....");
							view.loadUrl("javascript:window.showhtml.getAllAttachmentsData(window.getAllAttachmentsData());");
						} 
						// Document links open in WebViewActivity, with module and scope read from
						// the query string after the first '?'.
						if (url!= null&&url.contains("mobile/plugin/2/view.jsp")) {
							String temp = url.substring(url.indexOf("?")+1);
							String moduleid = ActivityUtil.getRequestParameter(temp, "module");
							String scopeid = ActivityUtil.getRequestParameter(temp, "scope");
							
							Intent intent = new Intent(FlowActivity.this,WebViewActivity.class);
							intent.putExtra("url", url);
							intent.putExtra("title", "文档");
							intent.putExtra("moduleid",moduleid);
							intent.putExtra("isFromFlowActivity",true);
							intent.putExtra("scopeid",scopeid);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
							
						}else if (url!= null&&url.contains("fromRequestid=")) {
							String temp = url.substring(url.indexOf("?")+1);
							String moduleid = ActivityUtil.getRequestParameter(temp, "module");
							String scopeid = ActivityUtil.getRequestParameter(temp, "scope");
							
							Intent intent = new Intent();
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.setClass(FlowActivity.this, MainFlowActivity.class);
							intent.putExtra("url", url);
							intent.putExtra("moduleid", moduleid);
							intent.putExtra("scopeid", scopeid);
							startActivity(intent);
							finish();
							
						}else if (url != null && url.startsWith("http://emobile/") &&url.startsWith("http://emobile/workflow")) {
							String temp = url.substring(url.indexOf("?") + 1);
							String moduleid = ActivityUtil.getRequestParameter(temp, "module");
							String scopeid = ActivityUtil.getRequestParameter(temp, "scope");
							String detailid = ActivityUtil.getRequestParameter(temp, "detailid");
							Intent intent = new Intent();
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.setClass(FlowActivity.this, MainFlowActivity.class);
							String url_relative = Constants.serverAdd+ "?method=getpage&sessionkey="+ Constants.sessionKey + "&module="+ moduleid+ "&scope="+ scopeid+ "&detailid="+ detailid;
							intent.putExtra("url", url_relative);
							intent.putExtra("moduleid", moduleid);
							intent.putExtra("scopeid", scopeid);
							intent.putExtra("title", mR.getString(R.string.create_workflow_title));
							startActivity(intent);
							finish();
						} else if (url.contains("emobile:inputRemarksign")) {
							openOperation("签字意见必填");
						
						} else if (!url.contains("emobile:") && !url.contains("emobile@@TYLLKFGF@@")) {
							if (isServerUrl(url)) {
								view.loadUrl(url.contains("view.jsp") && isNewWorkFlow ? url.replace("view.jsp", "client.jsp") : url);
							} else {
								try {
									startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
								} catch (ActivityNotFoundException e) {
									e.printStackTrace();
								}
							}
						} else {
							
							// Segment 1 is the command. Segment 2 is copied into three fields, and
							// segment 3 into spanID when present. Example:
							// emobile:upload:fn:span1:120:clearFn gives command upload, jsMethod
							// fn and spanID span1.
							String[] urlMarks = url.split(":");
							if (url.indexOf("@@TYLLKFGF@@")!=-1) {
								urlMarks = url.split("@@TYLLKFGF@@");
							}
							String operate = ActivityUtil.getStringFromArray(urlMarks, 1);
							innerInputId = ActivityUtil.getStringFromArray(urlMarks,2);
							jsMethod = ActivityUtil.getStringFromArray(urlMarks, 2);
							inputID = ActivityUtil.getStringFromArray(urlMarks,2);
							if(urlMarks.length>3){
								spanID = ActivityUtil.getStringFromArray(urlMarks, 3);
							}
							// The scan result comes back under request code 2222 and is passed to
							// jsMethod.
							if ("QRCode".equals(operate)) {
								Intent intent = new Intent(FlowActivity.this,CaptureActivity.class);
								startActivityForResult(intent, 2222);
								
							} else if ("palette".equals(operate)) {
								// Only checks for external storage and shows a toast when there is
								// none.
								if (getSDPath() == null) {
									DisplayToast("NO SDcard!");
								}
							} else if ("speech".equals(operate)) {
								// Segment 3 names the input. Its value is read with jQuery and
								// handed to window.jsinterface.set; the id is escaped because it
								// sits inside a quoted selector.
								inputID = ActivityUtil.getStringFromArray(urlMarks, 3);
								String jqueryStrs = "var inputVal = $('#"+ escapeJsString(inputID) +"').val();";
								jqueryStrs = jqueryStrs + "window.jsinterface.set('speak_set',inputVal)";
								webView.loadUrl("javascript:" + jqueryStrs);
							} else if ("Browser".equals(operate)) {
								try {
									callbackFunction1 = ActivityUtil.getStringFromArray(urlMarks, 6);
									callbackFunction2 = ActivityUtil.getStringFromArray(urlMarks, 7);
									// For HRMRESOURCE the local people table is reset and the
									// preselected ids are marked. urlMarks[4] and urlMarks[3] are
									// read directly, so such a URL needs at least five segments.
									if(innerInputId.equals("HRMRESOURCE")){
										SQLTransaction.getInstance().resetPeopleUnseletect();
										String[] selectedIDs = urlMarks[4].split(",");
										if(selectedIDs!= null&&selectedIDs.length>0){
											for(int i=0;i<selectedIDs.length;i++){
												// Each preselected id gets its 1-based position as
												// its selection order; for example, ids 5,8 get
												// orders 1 and 2.
												SQLTransaction.getInstance().updateHrmResource(selectedIDs[i], "1", (i+1)+""); 
											}
										}
										//是否是单选  0是单选。
										EMobileApplication.mPref.edit().putBoolean("isSingleSelecte", "0".equals(urlMarks[3])).commit();
									}else{
										// Other sources open CommonListActivity on serverAdd
										// without /client.do, plus the path taken from segment 2.
										String urlHead = Constants.serverAdd.replace("/client.do", "")+ innerInputId;
										String title = URLDecoder.decode(ActivityUtil.getStringFromArray(urlMarks, 8), "UTF-8");
										Intent intent=new Intent(FlowActivity.this,CommonListActivity.class);
										intent.putExtra("title",title);
										intent.putExtra("url", urlHead );
										intent.putExtra("isSingleSelecte", ("0".equals(ActivityUtil.getStringFromArray(urlMarks, 3))));
										intent.putExtra("selectedPeople", ActivityUtil.getStringFromArray(urlMarks, 4));
										String selectedName = URLDecoder.decode(ActivityUtil.getStringFromArray(urlMarks, 9), "UTF-8");
										intent.putExtra("selectedName", selectedName);
										startActivity(intent);
										// startActivity returns at once, so the shared selection
										// is cleared before CommonListActivity stores a new one
										// for onResume.
										EMobileApplication.mApplication.setSelectedList(null);
									}
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}
								
							}else if ("upload".equals(operate) && urlMarks.length>5) {
								int high = Integer.parseInt(urlMarks[4]);
								clearJsMethod = urlMarks[5];
								initPopView(top.getHeight() + high + statusBarHeight,high);
							}  
						}
				}
				}

				return true;
			}

			// Sends the page body to doFiinish, which compares it with one fixed error body.
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				view.loadUrl("javascript:window.showhtml.doFiinish(document.body.innerHTML);");
				Log.i("wcstest", "webview onPageFinished()");
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				if (newProgress == 100) {
					view.loadUrl("javascript:window.showhtml.submitResult(window.submitResult());");
					if (isFirstLoadJs||isNewWorkFlow) {
						if(!isNewWorkFlow){//如果新流程不需要有审批意见
							view.loadUrl("javascript:window.showhtml.getOptionUrl(window.getRemarkUrl(0));");
							view.loadUrl("javascript:window.showhtml.getState(window.getWfStatusUrl());");
						}
						view.loadUrl("javascript:window.showhtml.getRequestTitle(window.getRequestTitle());");
						view.loadUrl("javascript:window.showhtml.hasOperation(window.hasOperation());");
						view.loadUrl("javascript:window.showhtml.getFlowPicture(window.getWfPicUrl());");
						view.loadUrl("javascript:window.showhtml.isFormSignature(window.isFormSignature());");
						view.loadUrl("javascript:window.showhtml.isMustInputRemark(window.isMustInputRemark());");
						view.loadUrl("javascript:window.showhtml.getWorkflowPhrases(window.getWorkflowPhrases());");
						view.loadUrl("javascript:window.showhtml.getIsAnnexUpload(window.getIsAnnexUpload());");
						view.loadUrl("javascript:window.showhtml.getSignatureAppendfix(window.getSignatureAppendfix());");
						view.loadUrl("javascript:window.showhtml.getSignContetnFromSystem(window.getRemarkString());");
						if (isUnread) {
							view.loadUrl("javascript:window.showhtml.reloadData(window.reloadData());");
						}
						isLoaded = true;
						isFirstLoadJs = false;
						isFormFinished = true;
						Message msg = new Message();
						msg.what = WEBVIEW_FINISHED;
						handler.sendMessage(msg);
					}
					
				}
				super.onProgressChanged(view, newProgress);
			}
		});

		// 是否支持插件
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		// 界面交互接口
		webView.addJavascriptInterface(new MobileInterface(), "mobileInterface");
		// The name "showhtml" must match the window.showhtml calls built throughout this class.
		webView.addJavascriptInterface(new WebViweFinishDo(), "showhtml");

		// 设置客户的标示
		try {
			// The user agent starts with E-Mobile/ and the value from getVersionName; if building
			// it throws, the default user agent stays.
			webView.getSettings().setUserAgentString( "E-Mobile/" + getVersionName()+ " (Linux;U;Android 2.2.1;zh-CN;Nexus One Build.FRG83) AppleWebKit/553.1(KHTML,like Gecko) Version/4.0 Mobile Safari/533.1");
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 取得焦点
		webView.requestFocus();
		// 自定义下载
		webView.setDownloadListener(new MyWebViewDownLoadListener());
		// 加载需要显示的网页
		WebViewCookieManager.setCookie(this, url);
		webView.loadUrl(url);
	}
	
	/**
	 * 转义拼接到JS字符串字面量中的内容
	 */
	private static String escapeJsString(String value) {
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder(text.length() + 16);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '\\': sb.append("\\\\"); break;
			case '\'': sb.append("\\'"); break;
			case '"': sb.append("\\\""); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '%': sb.append("\\x25"); break;
			case '<': sb.append("\\x3c"); break;
			case '>': sb.append("\\x3e"); break;
			case '\u2028': sb.append("\\u2028"); break;
			case '\u2029': sb.append("\\u2029"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	@SuppressLint("NewApi")
	private void disableZoomController(WebView webView) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			webView.getSettings().setDisplayZoomControls(false);
		} else {
			getControlls();
		}
	}
	
	/**
	 * Reaches the non-public getZoomButtonsController method of older WebView versions; if
	 * reflection fails, the buttons simply stay visible.
	 */
	private void getControlls() {
		try {
			Class<?> webview = Class.forName("android.webkit.WebView");
			ZoomButtonsController controller = (ZoomButtonsController) webview.getMethod("getZoomButtonsController").invoke(webView);
			controller.getContainer().setVisibility(View.GONE);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Compares only the hosts, ignoring case, scheme, port and path. A URL without a host, such as
	 * a relative or mailto link, counts as not being a server URL.
	 */
	private static boolean isServerUrl(String url) {
		String host = Uri.parse(url).getHost();
		String serverHost = Uri.parse(Constants.serverAdd).getHost();
		return host != null && host.equalsIgnoreCase(serverHost);
	}
	
	/**
	 * 返回一个作为父窗口的Context
	 * 
	 * @return
	 */
	public Context getDialogContext() {
		Context contex = null;
		contex = this.getParent();
		if (contex == null) {
			contex = this;
		}
		return contex;
	}
	
	//画面下占有的高度
	private void initPopView(int high,final int t) {
		if (upLoadPop == null) {
			LinearLayout popView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.pop_upload, null);
			LinearLayout carmeLin = (LinearLayout) popView.findViewById(R.id.lin_takephoto);
			carmeLin.requestFocus();
			carmeLin.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					// Camera capture needs mounted external storage. The photo returns as
					// REQUEST_CODE_CAMMER_WEBVIEW and goes to uploadDataInWeb2.
					if (Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED)) {
						cameraTool.setUseTimeName(true);
						cameraTool.takePicture(REQUEST_CODE_CAMMER_WEBVIEW);
					}else{
						Toast.makeText(FlowActivity.this, R.string.common_msg_nosdcard, Toast.LENGTH_LONG).show();
					}
				}
			});
			
			LinearLayout ablumLin = (LinearLayout) popView.findViewById(R.id.lin_ablum);
			ablumLin.requestFocus();
			ablumLin.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					// Gallery picks return as REQUEST_CODE_PHOTO_WEBVIEW, using a time-based file
					// name.
					cameraTool.setUseTimeName(true);
					cameraTool.getPictureFromGallery(REQUEST_CODE_PHOTO_WEBVIEW);
				}
			});
			
			LinearLayout clearLin = (LinearLayout) popView.findViewById(R.id.lin_clear);
			clearLin.requestFocus();
			clearLin.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					// Calls the page's clear function for the current span, e.g.
					// clearFn('span1');.
					String jss = clearJsMethod + "(" +"'" +escapeJsString(spanID) +"'" +");";
					webView.loadUrl("javascript:"+jss);
					if (upLoadPop != null && upLoadPop.isShowing()){
						upLoadPop.dismiss();
					}
				}
			});
			
			LinearLayout cancelLin = (LinearLayout) popView.findViewById(R.id.lin_cancel);
			cancelLin.requestFocus();
			cancelLin.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					if (upLoadPop != null && upLoadPop.isShowing()){
						upLoadPop.dismiss();
					}
				}
			});
			
			
			// Wrap-content size with a background drawable, so outside touches and the back key
			// can dismiss it.
			upLoadPop = new PopupWindow(popView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			popView.requestFocus();
			upLoadPop.setFocusable(true);
			upLoadPop.setTouchable(true);
			upLoadPop.setOutsideTouchable(true);
			upLoadPop.setBackgroundDrawable(new BitmapDrawable());
			upLoadPop.showAtLocation(webView, Gravity.BOTTOM, 0, MainFlowActivity.bottom_operation.getHeight());
		} else {
			if (upLoadPop.isShowing()) {
				upLoadPop.dismiss();
			}else if(!upLoadPop.isShowing()){
				upLoadPop.showAtLocation(webView, Gravity.BOTTOM, 0, MainFlowActivity.bottom_operation.getHeight());
			}
		}
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		String function = null;
		// js动态拼接,根据搜索的id寻找值
		if (callbackFunction1 != null && callbackFunction2 != null && innerInputId != null) {
			if(innerInputId.equals("HRMRESOURCE")){
				ArrayList<Map<String, String>> peoples = SQLTransaction.getInstance().selectedList("SelectedOrder");
				StringBuffer ids = new StringBuffer();
				StringBuffer names = new StringBuffer();
				if (peoples != null) {
					for (int i = 0; i < peoples.size(); i++) {
						if (i < peoples.size() - 1) {
							ids.append(peoples.get(i).get("ID"));
							ids.append(",");
							names.append(peoples.get(i).get("Name"));
							names.append(",");
						} else {
							ids.append(peoples.get(i).get("ID"));
							names.append(peoples.get(i).get("Name"));
						}
					}
				}
				// The operationStatus preference is appended unquoted, with "0" as the default.
				function = "setBrowserData(\"" + escapeJsString(callbackFunction1) + "\",\"" + escapeJsString(callbackFunction2) + "\",\"" + escapeJsString(ids.toString()) + "\",\"" + escapeJsString(names.toString()) + "\"," + EMobileApplication.mPref.getString("operationStatus", "0") + ")";
			}else{
				ArrayList<Map<String, String>> selectItems = EMobileApplication.mApplication.getSelectedList();
				StringBuffer ids = new StringBuffer();
				StringBuffer names = new StringBuffer();
				if (selectItems != null) {
					for (int i = 0; i < selectItems.size(); i++) {
						if (i < selectItems.size() - 1) {
							ids.append(selectItems.get(i).get("id"));
							ids.append(",");
							names.append(selectItems.get(i).get("show1"));
							names.append(",");
						} else {
							ids.append(selectItems.get(i).get("id"));
							names.append(selectItems.get(i).get("show1"));
						}
					}
				}
				
				function = "setBrowserData(\"" + escapeJsString(callbackFunction1) + "\",\"" + escapeJsString(callbackFunction2) + "\",\"" + escapeJsString(ids.toString()) + "\",\"" + escapeJsString(names.toString()) + "\"," + EMobileApplication.mPref.getString("operationStatus", "0") + ")";
			}
			if (webView != null && function != null) {
				// The call goes through workFlowBegin, so the page function's return value is
				// handled like an operation result.
				webView.loadUrl("javascript:window.showhtml.workFlowBegin(window." + function + ");");
			}
		}
		callbackFunction1 = null;
		callbackFunction2 = null;
		innerInputId = null;
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent datas) {
		if (requestCode == 1111&&resultCode==1111) {
			String pdfPath = datas.getStringExtra("pdfPath");
			String uploadKey = datas.getStringExtra("uploadKey");
			// A re-annotated PDF replaces the earlier one: its old key leaves pictureUpload and
			// the popup before the new file uploads.
			if (uploadKey!=null) {
				pictureUpload.remove(uploadKey);
				menuWindow.removePdfByTag(uploadKey);
			}
			uploadPDFAnnotation(pdfPath);
		}else if (requestCode == 2222 && resultCode == Activity.RESULT_OK) {// 二维码返回回调
			// The scanner returns the scanned text as the action string of the result intent.
			String jss = jsMethod + "('"+ escapeJsString(datas.getAction()) +"');";
			webView.loadUrl("javascript:" + jss);
		} else {
			if (requestCode == 1001&&resultCode==1001) {
				uploadImgFromAnnotation(AnnotationWithZoneActivity.PATH);
			}
			if(resultCode == Activity.RESULT_OK&& (requestCode == 1131||requestCode == 1130)){
				 // cameraTool must process the result first; getCachePath then gives the file it
				 // produced.
				 cameraTool.onActivityResult(requestCode, resultCode, datas);
				 String path = cameraTool.getCachePath();
				// 向服务器进行流程意见上传
				uploadImgFromCammerTool(path);
			} else if (requestCode == 100&&resultCode!=Activity.RESULT_OK) {// 签名返回回调
				HandSighManager sighHandManager = HandSighManager.getInstance();
				if(sighHandManager.isEmpty()){
					// 删除意见中的签字
					menuWindow.setSignHand(null);
					upLoad.remove("sign");
				}else{
					uploadHand();
				}
			} else if (resultCode == Activity.RESULT_OK && requestCode == 4) {// 录音返回回调
				uploadVoice();
			}else if(requestCode == REQUEST_CODE_PHOTO_WEBVIEW || requestCode == REQUEST_CODE_CAMMER_WEBVIEW){
				 try {
					 cameraTool.onActivityResult(requestCode, resultCode, datas);
					 String path = cameraTool.getCachePath();
					uploadDataInWeb2(path);
				 } catch (Exception e) {
					 DisplayToast("上传失败");
					 e.printStackTrace();
				 }
			}
		}
	}
	
	/**
	 * Uploads a picture the page asked for and reports it to jsMethod, e.g. fn('<time>.png'
	 * ,'emobile:upload:KEY', 'span1');. The key in the first entry of the upload array replaces
	 * the local one. The name is the current time formatted yyyyMMddHHmmss plus .png. A null path
	 * does nothing.
	 */
	private void uploadDataInWeb2(final String path) {
		if (path!=null) {
			try {
				showProgrssDialog("正在上传...", "请稍等...");
				EMobileTask.doAsync(this, null, null, new Callable<String>() {
					public String call() throws Exception {
						
						
						// uploadKey is a field so the success callback can read the key set here
						// on the background thread.
						uploadKey = StringUtil.getUid();
						EMobileHttpClient client = EMobileApplication.mClient;
						String url = Constants.serverAdd + "?sessionkey="+ Constants.sessionKey;

						Map<String, String> params = new HashMap<String, String>();
						String uploadContentType = "image/png";
						params.put("uploadFileName", path);
						params.put("uploadContentType", uploadContentType);
						params.put("uploadKey", uploadKey);
						params.put("method", "upload");

						// 上传图片
						JSONObject object = client.uploadMediaFile(url, params,new File(path));
						JSONArray jsonArray = object.getJSONArray("upload");
						if (jsonArray.length() > 0) {
							try {
								JSONObject json = jsonArray.getJSONObject(0);
								uploadKey = json.getString("uploadKey");
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
							Date date = new Date();
							SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
							String fileName = format.format(date);
						return fileName + ".png";
						
					}
				}, new Callback<String>() {
					public void onCallback(String pCallbackValue) {
						dismissProgrssDialog();
						String jss = jsMethod + "('"+ escapeJsString(pCallbackValue) + "' ," +"'emobile:upload:"+ escapeJsString(uploadKey) + "',"+ " '" +escapeJsString(spanID)+"'" +");";
						webView.loadUrl("javascript:" + jss);
						if(upLoadPop != null && upLoadPop.isShowing()){
							upLoadPop.dismiss();
						}
					}
				}, new Callback<Exception>() {
					public void onCallback(Exception pCallbackValue) {
						dismissProgrssDialog();
						DisplayToast("上传失败");
					}
				});
			} catch (Exception e) {
				currPicUploadKey = null;
				e.printStackTrace();
			}
		}
	}

	/**
	 * Uploads a remark photo. On success the path is stored in pictureUpload under emobile:upload:
	 * plus the server key, which clickOperition sends with the operation. UPDATA_SELECTED_IMAGE
	 * then adds a thumbnail to the popup.
	 */
	private void uploadImgFromCammerTool(final String path){
		if (path!=null) {
			try {
				showProgrssDialog("正在上传...", "请稍等...");
				EMobileTask.doAsync(this, null, null, new Callable<String>() {
					public String call() throws Exception {
						
						selectedImagePath = path;
						currentPicturePath = path;
						String uploadKey = StringUtil.getUid();
						EMobileHttpClient client = EMobileApplication.mClient;
						String url = Constants.serverAdd + "?sessionkey="+ Constants.sessionKey;
						
						Map<String, String> params = new HashMap<String, String>();
						String uploadContentType = "image/png";
						params.put("uploadFileName", path);
						params.put("uploadContentType", uploadContentType);
						params.put("uploadKey", uploadKey);
						params.put("method", "upload");
						
						// 上传图片
						JSONObject object = client.uploadMediaFile(url, params,new File(path));
						JSONArray jsonArray = object.getJSONArray("upload");
						if (jsonArray.length() > 0) {
							try {
								JSONObject json = jsonArray.getJSONObject(0);
								uploadKey = json.getString("uploadKey");
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						return uploadKey;
					}
				}, new Callback<String>() {
					public void onCallback(String pCallbackValue) {
						if (pCallbackValue!=null) {
							pictureUpload.put("emobile:upload:"+pCallbackValue, path);
							currPicUploadKey = "emobile:upload:"+pCallbackValue;
							Message msg = new Message();
							msg.what = UPDATA_SELECTED_IMAGE;
							msg.obj = path;
							handler.sendMessage(msg);
						}
						dismissProgrssDialog();
					}
				}, new Callback<Exception>() {
					public void onCallback(Exception pCallbackValue) {
						dismissProgrssDialog();
						DisplayToast("上传失败");
					}
				});
			} catch (Exception e) {
				currPicUploadKey = null;
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Uploads an annotated PDF the same way as the photos. openOperation runs first so that the
	 * popup exists, then the PDF is attached to it under its key.
	 */
	private void uploadPDFAnnotation(final String path) {
		if (path != null) {
			try {
				showProgrssDialog("正在上传...", "请稍等...");
				EMobileTask.doAsync(this, null, null, new Callable<String>() {
					public String call() throws Exception {

						String uploadKey = StringUtil.getUid();
						EMobileHttpClient client = EMobileApplication.mClient;
						String url = Constants.serverAdd + "?sessionkey="
								+ Constants.sessionKey;

						Map<String, String> params = new HashMap<String, String>();
						String uploadContentType = "image/png";
						params.put("uploadFileName", path);
						params.put("uploadContentType", uploadContentType);
						params.put("uploadKey", uploadKey);
						params.put("method", "upload");

						// 上传图片
						JSONObject object = client.uploadMediaFile(url, params,
								new File(path));
						JSONArray jsonArray = object.getJSONArray("upload");
						if (jsonArray.length() > 0) {
							try {
								JSONObject json = jsonArray.getJSONObject(0);
								uploadKey = json.getString("uploadKey");
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						return uploadKey;
					}
				}, new Callback<String>() {
					public void onCallback(String pCallbackValue) {
						if (pCallbackValue != null) {
							pictureUpload.put("emobile:upload:" + pCallbackValue,
									path);
							openOperation(null);
							menuWindow.setPdf(path,"emobile:upload:" + pCallbackValue);
						}
						dismissProgrssDialog();
					}
				}, new Callback<Exception>() {
					public void onCallback(Exception pCallbackValue) {
						dismissProgrssDialog();
						DisplayToast("上传失败");
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Uploads an image annotation and keeps only the newest. The thumbnail is one fifth of each
	 * side, e.g. 1000 by 800 becomes 200 by 160. A file that cannot be decoded leaves its key
	 * stored but adds no thumbnail.
	 */
	private void uploadImgFromAnnotation(final String path) {
		if (path!=null) {
			try {
				showProgrssDialog("正在上传...", "请稍等...");
				EMobileTask.doAsync(this, null, null, new Callable<String>() {
					public String call() throws Exception {
						
						
						String uploadKey = StringUtil.getUid();
						EMobileHttpClient client = EMobileApplication.mClient;
						String url = Constants.serverAdd + "?sessionkey="+ Constants.sessionKey;
						
						Map<String, String> params = new HashMap<String, String>();
						String uploadContentType = "image/png";
						params.put("uploadFileName", path);
						params.put("uploadContentType", uploadContentType);
						params.put("uploadKey", uploadKey);
						params.put("method", "upload");
						
						// 上传图片
						JSONObject object = client.uploadMediaFile(url, params,new File(path));
						JSONArray jsonArray = object.getJSONArray("upload");
						if (jsonArray.length() > 0) {
							try {
								JSONObject json = jsonArray.getJSONObject(0);
								uploadKey = json.getString("uploadKey");
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						if (jsonArray != null) {
							Log.i("annotationupload", "上传成功");
						}else{
							Log.i("annotationupload", "上传失败");
						}
						
						return uploadKey;
					}
				}, new Callback<String>() {
					public void onCallback(String pCallbackValue) {
						if (pCallbackValue!=null) {
							if (lastImageAnnotateKey!=null) {
								pictureUpload.remove(lastImageAnnotateKey);
							}
							lastImageAnnotateKey = "emobile:upload:"+pCallbackValue;
							pictureUpload.put("emobile:upload:"+pCallbackValue, path);
							Bitmap bitmap = BitmapFactory.decodeFile(path);
							if(bitmap == null){
								dismissProgrssDialog();
								return ;
							}
							Bitmap newBitmap = ImageUtil.zoomBitmap(bitmap, bitmap.getWidth() / 5, bitmap.getHeight() / 5);
							bitmap.recycle();
							menuWindow.setAnnotation(0,"emobile:upload:"+pCallbackValue,path, newBitmap);
						}
						dismissProgrssDialog();
					}
				}, new Callback<Exception>() {
					public void onCallback(Exception pCallbackValue) {
						dismissProgrssDialog();
						DisplayToast("上传失败");
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Uploads the handwriting pad's output from a fixed file. If the file exists, the popup shows
	 * it at once and the server key is stored as upLoad "sign". An upload exception returns null,
	 * which shows a failure toast. If the file is missing, the signature is dropped and the popup
	 * cleared.
	 */
	private void uploadHand(){
		final String sd = Environment.getExternalStorageDirectory().getAbsolutePath()
				+ "/Android/data/com.calvivik.view/image/";
		imagePath = sd + "/handwriting.jpg";
		mfile = new File(imagePath);
		if (mfile.exists()&&mfile!=null) {
			imagePath = mfile.getPath();
			final File imageFile = mfile;
			menuWindow.setSignHand(imagePath);
			handSignImagePath = imagePath;
			currentSignPath = handSignImagePath;
			showProgrssDialog("正在上传...", "请稍等...");
			EMobileTask.doAsync(this, null, null, new Callable<String>() {
				public String call() throws Exception {
					uploadKey = StringUtil.getUid();
					EMobileHttpClient client = EMobileApplication.mClient;
					String url = Constants.serverAdd + "?sessionkey="
							+ Constants.sessionKey;

					Map<String, String> params = new HashMap<String, String>();
					String uploadContentType = "image/png";
					params.put("uploadFileName", imageFile.getName());
					params.put("uploadContentType", uploadContentType);
					params.put("uploadKey", uploadKey);
					params.put("method", "upload");
					JSONObject object;
					try {
						object = client.uploadMediaFile(url, params, imageFile);
					} catch (Exception e) {
						return null;
					}
					JSONArray jsonArray = object.getJSONArray("upload");
					if (jsonArray.length() > 0) {
						try {
							JSONObject json = jsonArray.getJSONObject(0);
							String uploadKey = json.getString("uploadKey");
							if (uploadKey != null
									&& !"".equals(uploadKey)) {
								upLoad.put("sign", "emobile:upload:"
										+ uploadKey);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					if (jsonArray != null) {
						Log.i("uploadhand", "上传成功");
						return imageFile.getName();
					}
					Log.i("uploadhand", "上传失败");
					return null;
				}
			}, new Callback<String>() {
				@Override
				public void onCallback(String pCallbackValue) {
					dismissProgrssDialog();
					if (ActivityUtil.isNull(pCallbackValue)) {
						// 服务器问题
						DisplayToast("上传失败");
					} else {
						Message msg = new Message();
						msg.what = UPDATA_SELECTED_HANDSIGN;
						msg.obj = "sign";
						handler.sendMessage(msg);
					}

				}
			}, new Callback<Exception>() {
				public void onCallback(Exception pCallbackValue) {
					dismissProgrssDialog();
					DisplayToast("上传失败");
				}
			});
		}else{
			upLoad.remove("sign");
			Message msg = new Message();
			msg.what = UPDATA_SELECTED_HANDSIGN;
			msg.obj = "sign";
			handSignImagePath = null;
			handler.sendMessage(msg);
		}
	}

	/**
	 * Uploads the recording at currentRecordPath as audio/amr and stores its key as upLoad "sing",
	 * which clickOperition sends as record.mp3. UPDATA_VOICE shows the recording row when the
	 * upload returned a name and hides it otherwise. A failed upload also removes "sing"; with no
	 * recording path the row is hidden.
	 */
	private void uploadVoice() {
		if (currentRecordPath != null) {
			final File recordFile = new File(currentRecordPath);
			if(recordFile!= null){
				selectedImagePath = recordFile.getAbsolutePath();
			}
			showProgrssDialog("正在上传...", "请稍等...");
			EMobileTask.doAsync(this, null, null, new Callable<String>() {
				public String call() throws Exception {
					uploadKey = StringUtil.getUid();
					EMobileHttpClient client = EMobileApplication.mClient;
					String url = Constants.serverAdd + "?sessionkey="+ Constants.sessionKey;
					uploadKey = StringUtil.getUid();
					Map<String, String> params = new HashMap<String, String>();
					String uploadContentType = "audio/amr";
					params.put("uploadFileName", recordFile.getName());
					params.put("uploadContentType", uploadContentType);
					params.put("uploadKey", uploadKey);
					params.put("method", "upload");
					JSONObject object;
					try {
						object = client.uploadMediaFile(url, params, recordFile);
					} catch (Exception e) {
						e.printStackTrace();
						return null;
					}
					JSONArray jsonArray = object.getJSONArray("upload");
					if (jsonArray.length() > 0) {
						try {
							JSONObject json = jsonArray.getJSONObject(0);
							String uploadKey = json.getString("uploadKey");
							if (uploadKey != null
									&& !"".equals(uploadKey)) {
								upLoad.put("sing",
										"emobile:upload:" + uploadKey);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					if (jsonArray != null) {

						return recordFile.getName();
					}

					return null;
				}
			}, new Callback<String>() {
				@Override
				public void onCallback(String pCallbackValue) {

					Message msg = new Message();
					msg.what = UPDATA_VOICE;
					msg.obj = pCallbackValue == null ? null : "sing";
					handler.sendMessage(msg);
					dismissProgrssDialog();
					if (pCallbackValue ==null) {
						upLoad.remove("sing");
						DisplayToast("保存失败");
					} 
				}

			}, new Callback<Exception>() {
				public void onCallback(Exception pCallbackValue) {
					dismissProgrssDialog();
					DisplayToast("上传失败");

				}
			});
		} else {
			upLoad.remove("sing");
			Message msg = new Message();
			msg.what = UPDATA_VOICE;
			msg.obj = null;
			handler.sendMessage(msg);
		}
	}

	/**
	 * 系统拍照技术
	 * 
	 * @param data
	 */
	private void uploadImg(final Intent data,final boolean isCammer) {
		if (data!=null) {
			try {
				showProgrssDialog("正在上传...", "请稍等...");
				EMobileTask.doAsync(this, null, null, new Callable<String>() {
					public String call() throws Exception {
						Bitmap image;
						if (!isCammer) {
							Uri mImageCaptureUri = data.getData();
							if (mImageCaptureUri==null) {
								return null;
							}
							Uri newUri = Uri.parse(mImageCaptureUri.toString());
							InputStream is = getContentResolver().openInputStream(
									newUri);
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							try {
								byte[] b = new byte[1024];
								for (int len = 0; (len = is.read(b, 0, b.length)) != -1;) {
									baos.write(b, 0, len);
								}
							} finally {
								is.close();
							}

							byte[] buffer = baos.toByteArray();

							int imageViewWidth = winWidth;
							int imageViewHeight = winHeight;

							BitmapFactory.Options bitmapOptions = ImageUtils
									.decodeSample(buffer);

							image = ImageUtils.decodeSampledBitmapFromByteArray(
									buffer, bitmapOptions, imageViewWidth,
									imageViewHeight);

						} else {
							Bundle extras = data.getExtras();
							image = (Bitmap) extras.get("data");
						}
						if (image == null) {
							return null;
						}
						SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");

						Date date = new Date();

						String fileName = format.format(date);
						File imageFile = saveBitmapToSdCard(image, null, fileName);
						selectedImagePath = imageFile.getAbsolutePath();
						currentPicturePath  = selectedImagePath;
						uploadKey = StringUtil.getUid();
						EMobileHttpClient client = EMobileApplication.mClient;
						String url = Constants.serverAdd + "?sessionkey="+ Constants.sessionKey;

						Map<String, String> params = new HashMap<String, String>();
						String uploadContentType = "image/png";
						params.put("uploadFileName", imageFile.getName());
						params.put("uploadContentType", uploadContentType);
						params.put("uploadKey", uploadKey);
						params.put("method", "upload");

						// 上传图片
						JSONObject object = client.uploadMediaFile(url, params,imageFile);
						JSONArray jsonArray = object.getJSONArray("upload");
						if (jsonArray.length() > 0) {
							try {
								JSONObject json = jsonArray.getJSONObject(0);
								json.getString("uploadKey");
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						if (jsonArray != null) {
							Log.i("uploadimg", "上传成功");
						} else {
							Log.i("uploadimg", "上传失败");
						}
						return imageFile.getName();
					}
				}, new Callback<String>() {
					public void onCallback(String pCallbackValue) {
						if (pCallbackValue!=null) {
							Message msg = new Message();
							msg.what = UPDATA_SELECTED_IMAGE;
							msg.obj="photo";
							handler.sendMessage(msg);
						}
						
						dismissProgrssDialog();
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Fills one of MainFlowActivity's three operation buttons. The type picks the icon: 0, 2 and 3
	 * approve, 4 forward, 1 refuse, 5 recycle; any other type gets no icon. Nothing is shown when
	 * the button or the bar is null. A tap runs clickOperition with the operation's callback and
	 * type.
	 */
	private void setButtomVisable(RadioButton button,OperationBean operation) {
		Resources res = getResources();
		String type = operation.getType();
		Drawable drawable = null;
		if ("0".equals(type)||"2".equals(type)||"3".equals(type)) {
			drawable = res.getDrawable(R.drawable.approve_selector);
		} else if ("4".equals(type)) { // 转发
			drawable = res.getDrawable(R.drawable.forading_selector);
		} else if ("1".equals(type)) { // 不同意
			drawable = res.getDrawable(R.drawable.refuse_selector);
		} else if ("5".equals(type)) { // 回收
			drawable = res.getDrawable(R.drawable.recycling_selector);
		}
		if (button != null && MainFlowActivity.bottom_operation!=null) {
			MainFlowActivity.bottom_operation.setVisibility(View.VISIBLE);
			if (drawable != null) {
				 drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
				 button.setCompoundDrawables(null, drawable, null, null);
			}
			final String callback = operation.getCallback();
			final String butNamr = operation.getName();
			final String operationtype = operation.getType(); 
			button.setText(butNamr);
			button.setVisibility(View.VISIBLE);
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					Log.i("wcstest","ssssss");	
					isClickButton = true;
					callBack = callback;
					operationType = operationtype;
					if(callBack != null){
						Log.i("wcstest","ClickButton == "+callBack);	
						clickOperition(callBack,operationtype);
						callBack = null;
					}
					if (morePw != null) {
						morePw.dismiss();
					}
				}
			});
		}
	}
	
	/**
	 * Builds two JavaScript calls: first setSign2Form(remark, handwriting, recording, null,
	 * pictures), then the operation callback, whose return value goes to workFlowBegin. Typed text
	 * wins over the system default; backslashes and quotes are escaped, and line breaks become
	 * <br>. Example: remark ok, sign key K1 and picture K2 at /a/p.png give
	 * setSign2Form('ok','emobile:upload:K1;handwrite.png',null,null,'emobile:upload:K2;p.png').
	 */
	public void clickOperition(String callback,String type){
		String setSignJs = "";
		if (menuWindow!=null
				&& menuWindow.getSignContent()!=null
				&& menuWindow.getSignContent().getText().toString() != null&& !"".equals(menuWindow.getSignContent().getText().toString())) {
			// 转义引号和反斜杠，保证拼接出的JS字符串合法
			String content = menuWindow.getSignContent().getText().toString().replace("\\", "\\\\").replace("'", "\\'").replace("\n", "<br>").replace("\r", "<br>");
			setSignJs = "setSign2Form('"+content +"',";
		}else if(signContetnFromSystem!=null&&!"".equals(signContetnFromSystem)){
			String content = signContetnFromSystem.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "<br>").replace("\r", "<br>");
			setSignJs = "setSign2Form('"+content +"',";
		}else{
			setSignJs = "setSign2Form(null,";
		}
		if (upLoad.containsKey("sign")) {
			setSignJs += "'"+upLoad.get("sign") +";handwrite.png" +"',";
		}else{
			setSignJs += "null,";
		}
		if (upLoad.containsKey("sing")) {
			setSignJs += "'"+upLoad.get("sing") +";record.mp3"+ "',";
		}else{
			setSignJs += "null," ;
		}
		setSignJs += "null,";
		// Pictures deleted in the popup are removed first. If that empties the map, the opening
		// quote is cut off and null is passed instead.
		if (!pictureUpload.isEmpty()) {
			if (menuWindow!=null&&!menuWindow.getDeleteImageUplaodkey().isEmpty()) {
				List<String> deleteImageUploads = menuWindow.getDeleteImageUplaodkey();
				for (String delete : deleteImageUploads) {
					pictureUpload.remove(delete);
				}
			}
			setSignJs += "'";
			for (Map.Entry<String, String> entry : pictureUpload.entrySet()) {  
				String path = entry.getValue();
				path = path.substring(path.lastIndexOf("/")+1, path.length());
				String str = entry.getKey() +";" +path+",";  
				setSignJs += str;
				
			}  
			if (pictureUpload.isEmpty()) {
				setSignJs = setSignJs.substring(0, setSignJs.length() - 1) + "null)";
			} else {
				setSignJs = setSignJs.substring(0, setSignJs.length() - 1);
				setSignJs +="')";
			}
		}else{
			setSignJs +="null)";
		}
		// Types 0, 1, 2, 3 and 5 mark the item for removal from the list after a successful
		// submit; forward (4) and any other type keep it.
		if("0".equals(type)||"2".equals(type)||"3".equals(type)||"1".equals(type)||"5".equals(type)){
			shouldRemoveItemAfterDoFlow = true;
		}else{
			shouldRemoveItemAfterDoFlow = false;
		}
		webView.loadUrl("javascript:window.showhtml.test(window."+setSignJs+");");
		// Must follow the setSign2Form call so the form holds the remark and attachments before
		// the operation runs.
		webView.loadUrl("javascript:window.showhtml.workFlowBegin(window."+callback+");");
	}

	/**
	 * Methods called by the page as window.showhtml. They run on the WebView's JavaScript thread,
	 * so UI work is handed to handler.
	 */
	public class WebViweFinishDo {

		@JavascriptInterface
		public void doFiinish(String html) {
			String error = "<pre style=\"word-wrap: break-word; white-space: pre-wrap;\">{\"error\":\"错误: 当前用户信息无效，请重新登录(005)\",\"errorno\":\"005\"}</pre>";
			if (error.equals(html)) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
						webView.clearCache(true);
					}
				});
				SharedPreferences.Editor editor = EMobileApplication.mPref
						.edit();
				editor.putBoolean("autoLogin", false);
				editor.commit();
				Intent mainIntent = new Intent(FlowActivity.this,
						LoginActivity.class);
				mainIntent.putExtra("isServerMessageException", true);
				startActivity(mainIntent);
			}
		}
		
		@JavascriptInterface
		public void getAllAttachmentsData(String context) {
			Log.i("wcstest", "json == "+context);
			MainFlowActivity.clearAttachmentsListData();
			try {
				JSONArray jsonArray = new JSONObject(context).getJSONArray("fileattach");
				for (int i = 0; i < jsonArray.length(); i++) {
					Attachment attachment = new Attachment();
					JSONObject jobj = jsonArray.getJSONObject(i);
					String fileTitle = jobj.getString("filetitle");
					if (fileTitle==null||fileTitle.equals("")) {
						continue;
					}
					attachment.setFileTitle(jobj.getString("filetitle"));
					attachment.setFileAuthor(jobj.getString("fileauthor"));
					attachment.setFileCreatetime(jobj.getString("filecreatetime"));
					attachment.setFileId(jobj.getString("fileid"));
					attachment.setFiletype(jobj.getString("filetype"));
					attachment.setFileUrl(jobj.getString("fileurl"));
					MainFlowActivity.addAttachmentsListData(attachment);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Message msg = new Message();
			msg.what = WEBVIEW_FINISHED;
			handler.sendMessage(msg);
		}

		@JavascriptInterface
		public void test(String context) {
		}
		

		@JavascriptInterface
		public void reloadData(String context) {
			handler.sendEmptyMessage(CLEAR_UNRAAD);
		}

		/**
		 * 获取主页节点标题
		 * 
		 * @param context
		 */
		@JavascriptInterface
		public void getRequestTitle(String context) {
			System.out.println(context);
			Message msg = new Message();
			msg.what = UPDATE_TITLE;
			msg.obj = context;
			handler.sendMessage(msg);
		}

		/**
		 * 获取签字意见根据
		 * 
		 * @param context
		 */
		@JavascriptInterface
		public void getSignContetnFromSystem(String context) {
			// Stored without a message; clickOperition reads it on the main thread.
			signContetnFromSystem = context;
		}

		/**
		 * 确定 不同意 转发
		 * 
		 * @param context
		 */
		@JavascriptInterface
		public void workFlowBegin(String context) {
			if ("true".equals(context)) {
				Message msg = new Message();
				msg.what = FLOW_SATART;
				handler.sendMessage(msg);
			} else if ("false".equals(context)) {

			} else if(context!=null&&context.startsWith("emobile:Message:")){
				Message msg = new Message();
				msg.what = WORK_FLOW_TIP;
				msg.obj = context;
				handler.sendMessage(msg);
			}else{
				if(context==null || "".equals(context)){
					return ;
				}
				Message msg = new Message();
				msg.what = UPDATE_ELECT_IMAGE;
				if ("markId:Empty".equals(context)) {
					msg.obj = "markId:Empty";
				}else{
					msg.obj = Constants.serverAdd.replace("/client.do", "") + context;
				}
				handler.sendMessage(msg);
			}
		}

		/**
		 * 回调 流程提交结果
		 * 
		 * @param content
		 */
		@JavascriptInterface
		public void submitResult(String content) {
			// Passed on unchanged; FLOW_DO_FINISH parses it.
			Message msg = new Message();
			msg.obj = content;
			msg.what = FLOW_DO_FINISH;
			handler.sendMessage(msg);
		}
		
		@JavascriptInterface
		public void getIsAnnexUpload(String context){
			// Stored first so the handler, running later on the main thread, reads the new value.
			isAnnexUpload = context;
			Message msg = new Message();
			msg.what = UPDATE_POP_AnnexUpload;
			handler.sendMessage(msg);
		}
		
		@JavascriptInterface
		public void getSignatureAppendfix(String context){
			isSignatureAppendfix = context;
			Message msg = new Message();
			msg.what = UPDATE_POP_SignatureAppendfix;
			handler.sendMessage(msg);
		}

		@JavascriptInterface
		public void doSignChapter(String context) {

		}

		@JavascriptInterface
		public void openSignDialog(String context) {

		}

		// 加载签字意见列表
		@JavascriptInterface
		public void getOptionUrl(String optionUrl) {
			 // Receives a relative log URL built by window.getRemarkUrl; loadOptionList ignores
			 // null or empty values.
			 loadOptionList(optionUrl);
		}

		@JavascriptInterface
		public void hasOperation(String hasOperation) {
		 // Only "true" leads to fetching the operation list; other values leave the bottom bar
		 // unchanged.
		 if ("true".equals(hasOperation)) {
				Message msg = new Message();
				msg.what = WEBVIEW_LOAD_JS;
				handler.sendMessage(msg);
			}
		}

		// 流程状态Url
		@JavascriptInterface
		public void getState(String context) {
			// Stored in a static field; no message is sent.
			satueUrl = context;
		}

		// 流程图Url
		@JavascriptInterface
		public void getFlowPicture(String context) {
			pictureUrl = context;
		}

		@JavascriptInterface
		public void isFormSignature(String context) {
			// Only ever set to true; a later reply other than "true" does not reset it.
			// isMustInputRemark below behaves the same.
			if ("true".equals(context)) {
				isFormSignature = true;
			}
		}

		@JavascriptInterface
		public void isMustInputRemark(String context) {
			if ("true".equals(context)) {
				isMustInputRemark = true;
			}
		}

		@JavascriptInterface
		public void getWorkflowPhrases(String context) {
			phrase = context;
		}

		// 添加底部操作
		@JavascriptInterface
		public void getOperation(final String operation) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					try {
						JSONArray jsonArr = new JSONObject(operation).getJSONArray("operations");
						JSONObject jobj;
						operations.clear();
						// 迭代所有数据
						for (int i = 0; i < jsonArr.length(); i++) {
							jobj = jsonArr.getJSONObject(i);
							OperationBean operationBean = new OperationBean();
							operationBean.setName(jobj.getString("name"));
							operationBean.setCallback(jobj.getString("callback"));
							operationBean.setType(jobj.getString("type"));
							operations.add(operationBean);
						}

						if (!operations.isEmpty()) {
							int count = 0;
							if (operations.size()>3) {
								count = 3;
							}else{
								count = operations.size();
							}
							for (int i = 0; i <count; i++) {
								Message msg = new Message();
								msg.what = UPDATA_BOTTOM_BUTTOM;
								msg.arg1 = i;
								msg.obj = operations.get(i);
								handler.sendMessage(msg);
							}
							if (operations.size()>3) {
								Message msg = new Message();
								msg.arg1 = 3;
								msg.what = UPDATA_BOTTOM_BUTTOM;
								handler.sendMessage(msg);
							}
					
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		}
	}
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			if (msg.what == UPDATE_TITLE) {
				String title = msg.obj.toString();
				Intent intent = new Intent();
				intent.setAction("com.calvivik.pad.updateTitle");
				intent.putExtra("title", title);
				sendBroadcast(intent);
			}

			if (msg.what == WORK_FLOW_TIP) {
				String content = msg.obj.toString();
				if (content!=null) {
					// Example: emobile:Message:Saved shows Saved; anything after a further colon
					// is dropped.
					String[] s = content.split(":");
					String message=ActivityUtil.getStringFromArray(s, 2);
					String restuls = ActivityUtil.getStringFromArray(s, 3);
					ActivityUtil.DisplayToast(FlowActivity.this, message);
					
				}
				
			} else {
				// UI操作在主UI线程中执行
				if (msg.what == UPDATE_ELECT_IMAGE) {
					if(menuWindow != null){
						menuWindow.setElectImageVisible(msg.obj.toString());
					}
				}else if (msg.what == FLOW_SATART) {
					if (doFlowDialog==null) {
						doFlowDialog = ProgressDialog.show(FlowActivity.this,"正在处理...", "请稍等...", true,false);
					}

				} else if (msg.what == FLOW_DO_FINISH) {
					// Parses a result such as true:x:true:42. With at least two parts, index 0
					// picks the success or failure tip; index 2 "true" reopens the flow on the
					// detail id in index 3, here 42. For any non-null string the activity then
					// finishes.
					if (doFlowDialog!=null) {
						doFlowDialog.cancel();
						doFlowDialog.dismiss();
						doFlowDialog = null;
					}
					String str = msg.obj.toString();
					if (str != null) {
						String tip = "";
						String[] restults = str.split(":");
						String shouluReOpen = ActivityUtil.getStringFromArray(restults, 2);
						String newDetailId = ActivityUtil.getStringFromArray(restults, 3);
						if (restults!= null&&restults.length>1) {
							if ("true".equals(restults[0])) {
								tip = getResources().getString(R.string.flow_scuess);
								// Only successful operations flagged in clickOperition ask the
								// list screen to delete this item.
								if (shouldRemoveItemAfterDoFlow) {
									Intent it = new Intent(ActivityUtil.UPDATE_LISTVIEW_FROM_WEBBIEW);
									it.putExtra("moduleid", moduleid);
									it.putExtra("scopeid", scopeid);
									it.putExtra("detailid", detailid);
									it.putExtra("operation", ActivityUtil.UPDATE_LISTVIEW_DELETE);
									sendBroadcast(it);
								}
							}else{
								tip = getResources().getString(R.string.flow_failed);
							}
						}
						ActivityUtil.DisplayToast(FlowActivity.this, tip);
						if ("true".equals(shouluReOpen)) {
							Intent intent = new Intent();
							String url = Constants.serverAdd+"?sessionkey="+Constants.sessionKey+"&method=getpage&detailid="+newDetailId+"&module="+moduleid+"&scope="+scopeid;
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.setClass(FlowActivity.this, MainFlowActivity.class);
							intent.putExtra("url", url);
							intent.putExtra("moduleid", moduleid);
							intent.putExtra("scopeid", scopeid);
							startActivity(intent);
							finish();
						} else {
							finish();
						}
					}
				}  else if(msg.what == UPDATE_POP_AnnexUpload){
				 	if(menuWindow != null) {
						menuWindow.setIsAnnexUpload(isAnnexUpload);
						menuWindow.setFormFinished(true);
					}
				}else if(msg.what == UPDATE_POP_SignatureAppendfix){
					if(menuWindow != null){
						menuWindow.setIsSignatureAppendfix(isSignatureAppendfix);
						menuWindow.setFormFinished(true);		
					}
				}else if(msg.what == UPDATA_LIST_VIEW) {
					// A first-page response replaces the list and hides the loading text. The
					// adapter is created on the first response and afterwards only notified, and
					// an ishavenext of "0" turns loading more off.
					optionApproves.clear();
					optionApproves.addAll((List<OptionApproveBean>) msg.obj);
					if(loadSignContent.getVisibility()!=View.GONE){
						loadSignContent.setVisibility(View.GONE);
					}
					if (adapter == null) {
						adapter = new OptionApproveMoreAdapter(FlowActivity.this,optionApproves,moduleid,scopeid);
						listView.setAdapter(adapter);
						if ("0".equals(ishavenext)) {
							listView.setHasNext(false);
							listView.loadMoreCompleted(null);
						}
					} else {
						if ("0".equals(ishavenext)) {
							listView.setHasNext(false);
						}else{
							listView.setHasNext(true);
						}
						adapter.notifyDataSetChanged();
						listView.onRefreshComplete();
					}
					if ("0".equals(ishavenext)&& listView.isHasNext()) {
						listView.setHasNext(false);
					}
				}else if(msg.what == MORE_LIST_VIEW){
					// Appends the page and hands it to the list's loadMoreCompleted; hasNext
					// follows ishavenext.
					if ("0".equals(ishavenext)) {
						listView.setHasNext(false);
						optionApproves.addAll((List<OptionApproveBean>) msg.obj);
					} else {
						listView.setHasNext(true);
						optionApproves.addAll((List<OptionApproveBean>) msg.obj);
					}
					listView.loadMoreCompleted((List<OptionApproveBean>) msg.obj);
				}else if(msg.what == UPDATA_BOTTOM_BUTTOM){
					if(workFlow_bottom != null && workFlow_bottom.getVisibility() == View.INVISIBLE ){
						workFlow_bottom.setVisibility(View.VISIBLE);
					}
					// arg1 0 to 2 fill the three fixed buttons; 3 shows the more button, whose
					// listener builds a fresh menu on each tap.
					int i = msg.arg1;
					if (i<3) {
						OperationBean operationBean = (OperationBean) msg.obj;
						if (i==0) {
							setButtomVisable(MainFlowActivity.first,operationBean);
						}else if(i==1){
							setButtomVisable(MainFlowActivity.second,operationBean);
						}else if(i==2){
							setButtomVisable(MainFlowActivity.third,operationBean);
						}
					}else{
						if(MainFlowActivity.more != null){
							MainFlowActivity.more.setVisibility(View.VISIBLE);
							if (!moreHasListener) {
								MainFlowActivity.more.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View arg0) {
										initPop();
										showOrHidePop(MainFlowActivity.bottom_operation, true);
										moreHasListener = true;
									}
								});
							}
						}
					}
					
				}  else  if(msg.what == UPDATA_SELECTED_IMAGE){
					// The thumbnail is decoded from selectedImagePath, scaled to one fifth of each
					// side, and added to the popup under currPicUploadKey, which is then cleared.
					if (selectedImagePath!=null) {
						String imagePath = msg.obj.toString();
						Bitmap bitmap = BitmapFactory.decodeFile(selectedImagePath);
						if (bitmap!=null) {
							Bitmap newBitmap = ImageUtil.zoomBitmap(bitmap, bitmap.getWidth() / 5, bitmap.getHeight() / 5);
							bitmap.recycle();
							DelImageView imageView = (DelImageView)View.inflate(FlowActivity.this, R.layout.picture_image,null);
							imageView.setImageBitmap(newBitmap);
							menuWindow.setPichureLayout(imageView,currPicUploadKey, imagePath);
							currPicUploadKey = null;
						}
					}
				}else if(msg.what == UPDATA_SELECTED_HANDSIGN){
					menuWindow.setSignHand(handSignImagePath);
				}else if(msg.what == UPDATA_VOICE){
					// A non-null object means the recording uploaded.
					if (msg.obj!=null) {
						menuWindow.setSingLayoutVisable(View.VISIBLE);
					}else{
						menuWindow.setSingLayoutVisable(View.GONE);
					}
					
				}else if(msg.what == WEBVIEW_LOAD_JS){
					webView.loadUrl("javascript:window.showhtml.getOperation(window.getOperationList());");
				}else if(msg.what == WEBVIEW_FINISHED){
					Log.i("wcstest", "WEBVIEW_FINISHED handle......");
					// 获取数据回调完成后注册监听
					MainFlowActivity.registerHeadMenuListener();
					if (loading != null && loading.getVisibility() != View.GONE) {
						loading.setVisibility(View.GONE);
					}
					//判断是否是提交流程等待状态
					if (doFlowDialog!=null) {
						doFlowDialog.cancel();
						doFlowDialog.dismiss();
						doFlowDialog = null;
					}
				}else if (msg.what == GET_LOCAL) {
					// LocalUtil is built here on the main thread because getLocation and the URL
					// handler ask for it from elsewhere.
					loaclUtil = new LocalUtil(FlowActivity.this,FlowActivity.this);
				}else if (msg.what == DOGPS_JS) {
					// Formatting and parsing yyyy-MM-dd drops the time of day, so the sent time is
					// local midnight today in milliseconds, e.g. fn('<millis>,12.5,45.25');. The
					// callback and the location request are then cleared.
					try {
						SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
						String currentdate = dateFormat.format(new Date());
						long timeMillis = dateFormat.parse(currentdate).getTime();
						String resultStr = timeMillis+","+latitude+","+longitude;
						String jss = gpsCallBaceMeth + "('"+ resultStr +"');";
						webView.loadUrl("javascript:" + jss);
						gpsCallBaceMeth = null;
						if (loaclUtil!=null) {
							loaclUtil.destory();
							loaclUtil = null;
						}
					} catch (Exception e) {
						e.printStackTrace();
					} 
				}else if(msg.what == CLEAR_UNRAAD){
					// Asks the list screen to refresh the entry for this module, scope and detail.
					Intent it = new Intent(ActivityUtil.UPDATE_LISTVIEW_FROM_WEBBIEW);
					it.putExtra("moduleid", moduleid);
					it.putExtra("scopeid", scopeid);
					it.putExtra("detailid", detailid);
					it.putExtra("operation", ActivityUtil.UPDATE_LISTVIEW_FRESH);
					sendBroadcast(it);
				}
			}
		}
	};

	/**
	 * Fetches one page of approval logs on a new thread from serverAdd without /client.do, plus
	 * optionUrl, plus the session key. Whether the page replaces or extends the list depends on
	 * pageindex when the response arrives. On any error the list's refresh or load-more state is
	 * reset on the main thread and a toast is shown.
	 */
	private void loadOptionList(final String optionUrl) {
		if (optionUrl != null && !"".equals(optionUrl)) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					JSONObject json;
					try {
						EMobileHttpClient client = EMobileHttpClient.getInstance(FlowActivity.this);
						String urlHead = Constants.serverAdd.replace("/client.do", "");
						String url = urlHead + optionUrl + "&sessionkey="+ Constants.sessionKey;
						json = client.getAndGetJson(url);
						ishavenext = ActivityUtil.getDataFromJson(json, "ishavenext");
						JSONArray jsonArr = ActivityUtil.getArrDataFromJson(json, "logs");
						JSONObject jsonObj;
						final List<OptionApproveBean> loaded = new ArrayList<OptionApproveBean>();
						// 迭代所有数据
						for (int i = 0; i < jsonArr.length(); i++) {
							jsonObj = jsonArr.getJSONObject(i);
							OptionApproveBean opertionApprove = new OptionApproveBean();
							opertionApprove.setOperatorId(ActivityUtil.getDataFromJson(jsonObj, "operatorId"));
							opertionApprove.setNodeName(ActivityUtil.getDataFromJson(jsonObj, "nodeName"));
							opertionApprove.setOperatorDept(ActivityUtil.getDataFromJson(jsonObj, "operatorDept"));
							opertionApprove.setOperatorName(ActivityUtil.getDataFromJson(jsonObj, "operatorName"));
							opertionApprove.setOperateDate(ActivityUtil.getDataFromJson(jsonObj, "operateDate"));
							opertionApprove.setOperateTime(ActivityUtil.getDataFromJson(jsonObj, "operateTime"));
							opertionApprove.setRemark(ActivityUtil.getDataFromJson(jsonObj, "remark"));
							opertionApprove.setNodeId(ActivityUtil.getDataFromJson(jsonObj, "nodeId"));
							opertionApprove.setOperateType(ActivityUtil.getDataFromJson(jsonObj, "operateType"));
							opertionApprove.setReceivedPersons(ActivityUtil.getDataFromJson(jsonObj, "receivedPersons"));
							opertionApprove.setHandWrittenSign(ActivityUtil.getDataFromJson(jsonObj, "handWrittenSign"));
							opertionApprove.setSpeechAttachment(ActivityUtil.getDataFromJson(jsonObj,"speechAttachment"));
							opertionApprove.setEletriSignature(ActivityUtil.getDataFromJson(jsonObj,"eletriSignature"));
							opertionApprove.setRemarkSign(ActivityUtil.getDataFromJson(jsonObj,"remarkSign"));
							opertionApprove.setCustomSign(ActivityUtil.getDataFromJson(jsonObj,"customSign"));
							opertionApprove.setSignDocHtmls(ActivityUtil.getDataFromJson(jsonObj,"signDocHtmls"));
							opertionApprove.setSignWorkFlowHtmls(ActivityUtil.getDataFromJson(jsonObj,"signWorkFlowHtmls"));
							opertionApprove.setAnnexDocHtmls(ActivityUtil.getDataFromJson(jsonObj,"annexDocHtmls"));
							loaded.add(opertionApprove);
						}
						// pageindex still holds the previous response's value here, or null after
						// onRefresh; it is updated only after the message is sent.
						if(pageindex==null){
							Message msg=new Message();
							msg.what=UPDATA_LIST_VIEW;
							msg.obj=loaded;
							handler.sendMessage(msg);
						}else{
							Message msg=new Message();
							msg.what=MORE_LIST_VIEW;
							msg.obj=loaded;
							handler.sendMessage(msg);
						}
						pagesize = ActivityUtil.getDataFromJson(json, "pagesize");
						pageindex = ActivityUtil.getDataFromJson(json, "pageindex");
					} catch (Exception e) {
						e.printStackTrace();
						handler.post(new Runnable() {
							public void run() {
								if (pageindex == null) {
									listView.onRefreshComplete();
								} else {
									listView.loadMoreCompleted(null);
								}
								DisplayToast("加载失败");
							}
						});
					}
				}
			}).start();
		}
	}

	/**
	 * Applies any pending transition. It toggles the soft keyboard when the bottom bar ends more
	 * than 200 pixels above the screen bottom, e.g. a bar bottom of 1500 on a 1920-pixel screen is
	 * below 1720.
	 */
	@Override
	protected void onPause() {
		try {
            if (AnimationUtil.ANIM_IN != 0 && AnimationUtil.ANIM_OUT != 0) {
                super.overridePendingTransition(AnimationUtil.ANIM_IN,AnimationUtil.ANIM_OUT);
                AnimationUtil.clear();
            }
            Rect rect = ActivityUtil.getRectOnScreen(MainFlowActivity.bottom_operation);
            DisplayMetrics dm = ActivityUtil.getDisplayMetrics(this);
             if (imm != null && rect != null && dm != null && rect.bottom < dm.heightPixels - 200) {
                    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
             }
	     } catch (Exception e) {
	            e.printStackTrace();
	     }
	     super.onPause();
	 }

	/**
	 * Back closes the drawer, else the popup, else the activity. The method returns true for every
	 * key, so no key reaches the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (drawer!= null &&drawer.isOpened()) {
				drawer.animateClose();
			}else if (menuWindow != null && menuWindow.isShowing()) {
				menuWindow.dismiss();
			} else {
				finish();
			}
		}
		return true;
	}

	@Override
	public void finish() {
		if (adapter != null) {
			adapter.getLoacaPath().clear();
			adapter.getLocalHand().clear();
			adapter.getLocalPause().clear();
			for(Map.Entry<Integer, MediaPlayer> play : adapter.getLocalPlay().entrySet()){
				if (play.getValue().isPlaying()) {
					play.getValue().stop();
				}
				play.getValue().release();
			}
			adapter.getLocalPlay().clear();
		}
		if (upLoad!=null) {
			upLoad.clear();
		}
		if (pictureUpload!=null) {
			pictureUpload.clear();
		}
		if (menuWindow!= null) {
			menuWindow.getSignContent().setText("");
		}
		if (mPathList!=null) {
			mPathList.clear();
		}
		satueUrl = null;
		pictureUrl = null;
		isLoaded = false;
		if (loaclUtil!=null) {
			loaclUtil.destory();
			loaclUtil = null;
		}
		super.finish();
	}

	@Override
	protected void onDestroy() {
		HandSighManager manager = HandSighManager.getInstance();
		manager.removeAll();
		super.onDestroy();
	}

	/**
	 * 对Webview中的下载进行处理
	 * 
	 */
	private class MyWebViewDownLoadListener implements DownloadListener {
		public void onDownloadStart(String url, String userAgent,String contentDisposition, String mimetype, long contentLength) {
			Intent intent = new Intent(FlowActivity.this, DownLoadActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("url", url);
			String extension = ContentTypeToExtension.TranContentType(mimetype);
			intent.putExtra("extension", extension);
			if (url.toLowerCase().endsWith(".pdf") && workFlow_bottom != null && workFlow_bottom.isShown()) {
				intent.putExtra("isOnlyReadMode", false);
				startActivityForResult(intent, 1111);
			}else {
				startActivity(intent);
			}
		}

	}

	@Override
	public void onLocationChanged(double latitude, double longitude, String addr) {
		try {
			this.latitude = latitude;
			this.longitude = longitude;
			if (!ActivityUtil.isNull(gpsCallBaceMeth)) {
				handler.sendEmptyMessage(DOGPS_JS);
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Reads the download result bundle. A null downtip, serverError and error show toasts. ok with
	 * pdfTag "true" opens the PDF in AnnotatePDFActivity under request code 1111, and plain ok
	 * does nothing. Any other downtip is a downloaded file path: it is renamed with an extension
	 * for its type and opened if an app can handle it. Any submit dialog is then closed.
	 */
	private Handler loadHander = new Handler() {

		@SuppressLint("NewApi")
		@Override
		public void dispatchMessage(Message msg) {
			String downTip = msg.getData().getString("downtip");
			String fileName = msg.getData().getString("fileName");
			// 判断下载情况
			if (downTip == null) {
				// 下载失败
				DisplayToast(mR.getString(R.string.download_fail_try_again));
			} else if ((downTip.equals("ok"))&&"true".equals(msg.getData().getString("pdfTag"))) {
				Bundle bundle = msg.getData();
				String pdfPath = bundle.getString("pdfPath");
				boolean readMode = bundle.getBoolean("readMode");
				if (pdfPath!=null) {
					File file = new File(pdfPath);
					if (file != null&&file.exists()) {
						Uri uri = Uri.parse(file.getAbsolutePath());
						Intent intent = new Intent(FlowActivity.this, AnnotatePDFActivity.class);
						intent.setAction(Intent.ACTION_VIEW);
						intent.setData(uri);
						intent.putExtra("readMode", readMode);
						intent.putExtra("pdfPath", pdfPath);
						startActivityForResult(intent, 1111);
					}
				}
				
			} else if ((downTip.equals("ok"))) {
			} else if (downTip.equals("serverError")) {
				// 下载失败
				DisplayToast(mR.getString(R.string.download_fail_try_again));
			} else if (downTip.equals("error")) {
				// 文件类型不匹配
				DisplayToast(mR.getString(R.string.file_format_error));
			} else {
				String contentType = ActivityUtil.fileType(fileName);

				String path = downTip;

				Message message = handler.obtainMessage();
				Bundle bundle = new Bundle();

				DownLoadFile downLoadFile = new DownLoadFile();
				// 如果下载的是html的页面则修改相应的扩展名然后直接在浏览器中打开本地页面
				File file = new File(path);
				boolean ret = file.renameTo(new File(path
						+ ContentTypeToExtension.TranContentType(contentType)));

				path = path + ContentTypeToExtension.TranContentType(contentType);

				if (contentType == "text/html") {
					try {
						Intent intent = downLoadFile.getHtmlFileIntent(path,contentType);
						if (ActivityUtil.isExistIntentCanResponse(intent,FlowActivity.this)) {
							startActivity(intent);
						}
						bundle.putString("downtip", "ok");
					} catch (ActivityNotFoundException e) {
						bundle.putString("downtip", "error");
					}
				} else {
					try {
						Intent intent = downLoadFile.getFileIntent(path,contentType);
						if (ActivityUtil.isExistIntentCanResponse(intent,FlowActivity.this)) {
							startActivity(intent);
						}
						bundle.putString("downtip", "ok");
					} catch (ActivityNotFoundException e) {
						bundle.putString("downtip", "error");
					}
				}
				message.setData(bundle);
			}
			if(doFlowDialog != null){
				doFlowDialog.cancel();
				doFlowDialog = null;
			}
		}
	};
	/**
	 * 与JS交互的接口
	 * 
	 */
	class MobileInterface {
		// 获取当前Android客户端版本
		@JavascriptInterface
		public String getClientVersion() {
			// Returns the Android API level as text, e.g. "19".
			return Build.VERSION.SDK_INT + "";
		}
		@JavascriptInterface
		public String getLocation() {
			String location = "";
			try {
				if (loaclUtil==null) {
					handler.sendEmptyMessage(GET_LOCAL);
				}
				// no fix within the location client's own 30 s request timeout: the page gets ""
				for (int waited = 0; waited < 30000; waited += 100) {
					Thread.sleep(100);
					if (latitude!=0&&longitude!=0) {
						SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
						String currentdate = dateFormat.format(new Date());
						long timeMillis = dateFormat.parse(currentdate).getTime();
						location = timeMillis+","+latitude+","+longitude;
						 if (loaclUtil!=null) {
								loaclUtil.destory();
								loaclUtil = null;
						 }
						latitude = 0;
						longitude = 0;
						break;
					}
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			} 
			return location;
		}
		
		
	}
	
}
