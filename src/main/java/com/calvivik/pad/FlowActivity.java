/*
 * Loads a workflow form page into a WebView and ties it to native approval controls. After the
 * page loads it calls back through the "showhtml" bridge object with its title, operation list,
 * remark settings and approval-log URL. Command URLs caught in shouldOverrideUrlLoading open
 * native pickers, start uploads or move to other screens. Background tasks upload photos, PDFs,
 * handwriting and voice files and collect the server keys in maps, which clickOperition turns into
 * a setSign2Form call before it runs the chosen operation's callback. Bridge calls and worker
 * threads pass UI work to the main-thread handler by message code, and the static fields are reset
 * on create and on destroy.
 */
package com.calvivik.pad;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewConfiguration;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;
import android.widget.ZoomButtonsController;

import com.artifex.mupdfdemo.AnnotatePDFActivity;
import com.calvivik.pad.MainFlowActivity.OnTabAactivityResultListener;
import com.calvivik.pad.MainFlowActivity.OnTabActivityOnResume;
import com.calvivik.pad.widget.ClickSldingDrawer;
import com.calvivik.pad.widget.DelImageView;
import com.calvivik.pad.widget.GridViewAdapter;
import com.calvivik.pad.widget.HandWritingHistoryView.DrawPath;
import com.calvivik.pad.widget.PullDrawListView;
import com.calvivik.pad.widget.PullDrawListView.OnRefreshListener;
import com.calvivik.pad.widget.SelectPicPopupWindow;
import com.calvivik.pad.widget.TopBottomLineayLayout;
import com.calvivik.view.base.BaseActivity;
import com.calvivik.view.base.OptionApproveMoreAdapter;
import com.calvivik.view.bean.OperationBean;
import com.calvivik.view.bean.OptionApproveBean;
import com.calvivik.view.common.CameraTool;
import com.calvivik.view.http.EMobileHttpClient;
import com.calvivik.view.sqlite.SQLTransaction;
import com.calvivik.view.task.Callback;
import com.calvivik.view.task.EMobileTask;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.AnimationUtil;
import com.calvivik.view.util.Constants;
import com.calvivik.view.util.ContentTypeToExtension;
import com.calvivik.view.util.DownLoadFile;
import com.calvivik.view.util.HandSighManager;
import com.calvivik.view.util.ImageUtils;
import com.calvivik.view.util.StringUtil;
import com.calvivik.view.util.WebViewCookieManager;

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

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the host's tab-result and tab-resume listeners, so a parent activity can pass
 * activity results and resume events down to this screen.
 */
public class FlowActivity  extends BaseActivity implements OnClickListener,OnTabAactivityResultListener,OnTabActivityOnResume{
	private View top;
	// 操作集合
	private List<OptionApproveBean> optionApproves = new ArrayList<OptionApproveBean>();
	/**
	 * Adapter for the approval log list. It is created on the first UPDATA_LIST_VIEW message,
	 * reused for later pages, and its media players are released in onDestroy.
	 */
	private OptionApproveMoreAdapter adapter;
	/**
	 * Filled by getOperation from the page's JSON. The first three entries become the host's
	 * bottom buttons and the rest go into the "more" grid, which reads them from index 3 upward.
	 */
	private List<OperationBean> operations = new ArrayList<OperationBean>();
	private TopBottomLineayLayout drag;
	private ClickSldingDrawer drawer;
	private ImageView drawer_tip_image;
	private PullDrawListView listView;
	private TextView loadSignContent;
	private Button workFlow_bottom;
	private TextView loading;
	/**
	 * Only the bridge sets this, and only ever to true, so once a page reports it the flag stays
	 * on for the life of the activity.
	 */
	private boolean isMustInputRemark;
	private boolean hasOperation;
	private String uploadKey;
	private WebView webView;
	private ProgressDialog doFlowDialog;
	private PopupWindow upLoadPop;
	/**
	 * jsMethod holds field 2 of the last command URL and is called after a web upload finishes;
	 * jsMethod1 holds field 5 of an upload command and is called by the clear button. Each must
	 * pass isJsFunctionName before it is placed in script.
	 */
	private String jsMethod,jsMethod1;
	private String selectedImagePath;
	private File handWriterFile;
	private String handWriterPath;
	private String innerInputId;
	private String inputID;
	/**
	 * True until the first load reaches 100%, so the batch of page queries runs once per activity,
	 * except for new workflows, where it runs on every load.
	 */
	private boolean isFirstLoadJs = true;
	/**
	 * The key "sign" holds the handwriting upload and the key "sing" holds the voice upload, each
	 * as "emobile:upload:<key>". clickOperition checks for these keys to fill the second and third
	 * arguments of setSign2Form.
	 */
	public Map<String, String> upLoad = new HashMap<String, String>(1);
	/**
	 * Maps "emobile:upload:<key>" to the local file path of each uploaded picture, annotation
	 * image or PDF. clickOperition sends each key with the file name that follows the last slash
	 * of its path.
	 */
	private Map<String, String> pictureUpload = new HashMap<String, String>(1);
	private Map<String, String> signUpload = new HashMap<String, String>(1);
	private Map<String, String> singUpload = new HashMap<String, String>(1);
	private String signContetnFromSystem;
	private ViewSwitcher viewSwitcher;
	private SelectPicPopupWindow menuWindow;
	private RelativeLayout mMoreView;
	private String handSignImagePath;
	private String phrase;
	private String moduleid;
	private String scopeid;
	private String url;
	private String title;
	private String isAnnexUpload;
	private String isSignatureAppendfix;
	private CameraTool cameraTool;
	private boolean isFormFinished;
	private boolean isNewWorkFlow;
	private boolean isFormSignature;
	private String ishavenext;
	private String callbackFunction2;
	private String callbackFunction1;
	/**
	 * Static so other screens can read the status URL and chart URL that the page reports;
	 * initDate and onDestroy set them back to null.
	 */
	public static String satueUrl;
	public static String pictureUrl;
	/**
	 * Set when the page query batch has run. openOperation does nothing while this is false.
	 */
	public static boolean isLoaded;
	private TextView titleTextView;
	public static String currentSignPath;
	public static String currentRecordPath;
	public static String currentPicturePath;
	/**
	 * Field 3 of a command URL. It is handed back to the page's upload and clear callbacks so the
	 * page can find the element the command came from.
	 */
	private String spanID;
	List<OptionApproveBean> temp = new ArrayList<OptionApproveBean>();
	private String pagesize = "-1";
	/**
	 * Page index from the last log response. While it is null the next response is treated as a
	 * first page that replaces the list; otherwise the response is appended.
	 */
	private String pageindex;
	/**
	 * Message codes for the main handler, which branches on msg.what, so each value must stay
	 * distinct from the others.
	 */
	private final int WORK_FLOW_TIP = 110;
	private final int  UPDATE_POP_AnnexUpload = 109;
	private final int UPDATE_POP_SignatureAppendfix = 108;
	private final int SOFT_INPUT_STATE = 107;
	private final int UPDATE_ELECT_IMAGE = 106;
	private final int FLOW_SATART = 105;
	private final int FLOW_DO_FINISH = 104;
	private final int MORE_LIST_VIEW = 103;
	private final int WEBVIEW_FINISHED = 102;
	private final int WEBVIEW_LOAD_JS = 101;
	private final int UPDATA_LIST_VIEW = 100;
	private final int UPDATA_SELECTED_IMAGE = 99;
	private final int UPDATA_BOTTOM_BUTTOM = 98;
	private final int UPDATA_VOICE = 97;
	private final int UPDATA_SELECTED_HANDSIGN = 96;
	/**
	 * Request codes for the upload popup's album and camera buttons. onActivityResult compares the
	 * literal values 95 and 94, so changing these constants would send the results to other
	 * branches.
	 */
	private final int REQUEST_CODE_PHOTO_WEBVIEW = 95;
	private final int REQUEST_CODE_CAMMER_WEBVIEW = 94;
	private final int UPDATE_TITLE = 93;
	private int SOFT_INPUT_SMALL = 1;
	private int SOFT_INPUT_BIG = 2;
	/**
	 * Static list of handwriting paths. It is cleared and set to null both on create and on
	 * destroy, so strokes from an earlier form never carry over.
	 */
	public static List<DrawPath> mPathList;
	/**
	 * Becomes true on the first tap of the more button. Until then, each UPDATA_BOTTOM_BUTTOM
	 * message with index 3 sets a fresh click listener.
	 */
	private boolean moreHasListener;
	private PopupWindow morePw;
	@Override
	public boolean _onCreate(Bundle savedInstanceState) {
		// Returns false when the base class refuses creation or when any setup step throws, so the
		// caller can tell the screen did not come up.
		boolean create = false;
		try {
			if (super._onCreate(savedInstanceState)) {
				if (mPathList != null) {
					mPathList.clear();
					mPathList = null;
				}
				setContentView(R.layout.form3);
				Intent intent=getIntent();//--android中intent用于组件（Activity、Service、BroadcastReceiver）间传递的信息
				url=intent.getStringExtra("url");
				title=intent.getStringExtra("title");
				moduleid=intent.getStringExtra("moduleid");
				scopeid=intent.getStringExtra("scopeid");
				isNewWorkFlow=intent.getBooleanExtra("isNewWorkFlow", false);
				// The statics are reset before the page starts loading, because bridge calls made
				// during loading write them again.
				initDate();
				// The page starts loading here. initView runs afterwards and wires the list, whose
				// refresh listener sends script to this same web view.
				initWebView(intent);
				initView();
				// The top edge of the visible display frame is kept as the status bar height,
				// which is added to the reference point of the upload popup.
				Rect frame = new Rect();
				getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
				statusBarHeight = frame.top;
				create = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return create;
	}
	
	/**
	 * Clears the static record path, status URL and picture URL left by a previous form, and marks
	 * the page as not loaded.
	 */
	private void initDate() {
		currentRecordPath = null;
		satueUrl = null;
		pictureUrl = null;
		isLoaded=false;
	}

	/**

	 * 初始化界面

	 */
	private void initView() {

		//滑动
		loadSignContent=(TextView) findViewById(R.id.load_sign_content);
		// New workflows skip the approval-log query in onProgressChanged, so this loading text
		// would never be replaced and is hidden at once.
		if (isNewWorkFlow) {
			loadSignContent.setVisibility(View.GONE);
		}
		drag=(TopBottomLineayLayout) findViewById(R.id.sign);
		drawer_tip_image=(ImageView) findViewById(R.id.drawer_tip_image);
		top=findViewById(R.id.form_two_main);
		//实例化拍照工具
		if (cameraTool == null) {
			// The camera tool is created with the parent context so its results reach the host,
			// which forwards them here through onTabActivityResult.
			cameraTool = CameraTool.getInstance(getParent());
		}
		// Cropping is turned off; the 320 by 320 size is passed along with it.
		cameraTool.setCrop(false, 320, 320);
		//进度条
		loading = (TextView) findViewById(R.id.load_webview);

		listView=(PullDrawListView) findViewById(R.id.expandListView);
		//刷新更多
		listAddFreshAndMore();
		//更多动态刷新
		mMoreView=(RelativeLayout) View.inflate(this, R.layout.pull_to_refresh_footer, null);
		// Footer view for loading more rows; its click listener has an empty body.
		mMoreView.setOnClickListener(new OnClickMoreListener());
		//操作
		workFlow_bottom = (Button) findViewById(R.id.workFlow_bottom);
		workFlow_bottom.setOnClickListener(this);
		drawer= (ClickSldingDrawer) findViewById(R.id.sliding);
		// The drag layout acts as the drawer handle, and the operation button is registered as a
		// touch view so taps on it are not taken as drawer drags.
		drawer.setHandlerView(drag);
		//点击事件
		drawer.setTouchView(workFlow_bottom);
		
		//手柄
		drawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
			public void onDrawerClosed() {
				if (drag != null) {
					drag.setSholdDrawBotton(false);
					drag.invalidate();
				}
				drawer_tip_image.setImageResource(R.drawable.up);
			}
		});
		drawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
			public void onDrawerOpened() {
				if (drag != null) {
					drag.setSholdDrawBotton(true);
					drag.invalidate();
				}
				drawer_tip_image.setImageResource(R.drawable.down);
			}
		});	
		//获取系统默认的滑动速度
		ViewConfiguration.get(this);
		// The maximum fling velocity is stored together with the window size; winWidth and
		// winHeight later serve as the target size when picked images are decoded.
		mMaxVelocity = ViewConfiguration.getMaximumFlingVelocity();
		WindowManager winManager=(WindowManager) getSystemService(Context.WINDOW_SERVICE);
		winWidth =  winManager.getDefaultDisplay().getWidth();
		winHeight =  winManager.getDefaultDisplay().getHeight();
	}
	private void initPop() {
		View mMenuView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.menu, null);
		GridView mMenuGrid = (GridView) mMenuView.findViewById(R.id.menuGridChange);
		// Only the operations after the first three go into the grid. This relies on the index-3
		// message being sent, and that happens in getOperation only when there are more than three
		// operations.
		String[] menu_name_array1 = new String[operations.size() - 3];

		int j = 0;
		for (int i = 3; i < operations.size(); i++) {
			menu_name_array1[j] = operations.get(i).getName();
			j++;
		}

		LevelListDrawable levelListDrawable1 = (LevelListDrawable) getResources().getDrawable(R.drawable.menu_image_list1);
		MenuItemData mMenuItemData1 = new MenuItemData(levelListDrawable1, menu_name_array1, menu_name_array1.length);
		GridViewAdapter mGridViewAdapter = new GridViewAdapter(this, mMenuItemData1);
		mMenuGrid.setAdapter(mGridViewAdapter);
		mMenuGrid.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// Adding 3 to the grid position gives the operations index. With five operations
				// the grid holds two items, and tapping the second one runs operations.get(4).
				int parentsIndex = arg2 + 3;
				try {
					clickOperition(operations.get(parentsIndex).getCallback());
					morePw.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
		// Built again on every tap of the more button, so the grid always matches the current
		// operations list. The popup fills its parent and takes focus.
		morePw = new PopupWindow(mMenuView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
		morePw.setFocusable(true);
		morePw.setOutsideTouchable(false);
		morePw.setBackgroundDrawable(new BitmapDrawable());
		morePw.setAnimationStyle(R.style.AnimBottom_pop);

	}
	/**
	 * getHitRect gives coordinates relative to the parent, so the parent's screen position is
	 * added. Example: a parent at (100, 50) and a hit rect starting at (10, 20) give a rect
	 * starting at (110, 70). A view without a View parent uses its own location.
	 */
	public Rect getRectOnScreen(View view) {
		Rect rect = new Rect(); int[] location = new int[2];
		View parent = view; if (view.getParent() instanceof View) {
			parent = (View) view.getParent();
		}
		parent.getLocationOnScreen(location);
		view.getHitRect(rect);
		rect.offset(location[0], location[1]);
		return rect;
	}
	/**
	 * Toggles the more popup. When shown, it is placed at the top of the anchor's window with a y
	 * offset equal to the anchor's height.
	 */
	private void showOrHidePop(View view, boolean isShow) {
		if (morePw.isShowing()) {
			morePw.dismiss();
		} else {
			morePw.showAtLocation(view, Gravity.TOP, 0, view.getHeight());
		}
	}

	private void listAddFreshAndMore() {
		// A refresh sets pageindex to null before asking the page for log page 0. loadOptionList
		// then posts UPDATA_LIST_VIEW, and the list is replaced rather than extended.
		listView.setOnRefreshListener(new OnRefreshListener() {
			public void onRefresh() {
				pageindex = null;
				webView.loadUrl("javascript:window.showhtml.getOptionUrl(window.getRemarkUrl(0));");

			}
			public void onLoadPageItemList() {

				// Loading more happens only when a page index is known and the last response did
				// not report ishavenext as "0"; in every other case the request is dropped.
				if (webView != null && pageindex != null && !"".equals(pageindex) && !"0".equals(ishavenext)) {
					webView.loadUrl("javascript:window.showhtml.getOptionUrl(window.getRemarkUrl(" + pageindex + "));");
				}
			}
		});
	}




	@SuppressLint("NewApi")
	public void onClick(View view) {
		// Only the bottom operation button is handled; it opens the operation window.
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
	 * Builds the operation window on first use and shows it if it is hidden.
	 */
	private void openOperation(String msg) {
		try {
			// Works only after the page batch has set isLoaded and while the host's bottom
			// operation bar is visible; in any other state nothing appears.
			if (isLoaded && MainFlowActivity.bottom_operation != null && MainFlowActivity.bottom_operation.getVisibility() == View.VISIBLE) {
				// The window is built once and copies the state known at that moment. The handler
				// later pushes the annex-upload and signature-appendfix flags into an existing
				// window when the page reports them.
				if (menuWindow == null) {
					//实例化SelectPicPopupWindow

					//DisplayMetrics获得屏幕的分辨率的大小
					DisplayMetrics dm = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(dm);
					LayoutInflater inflater = (LayoutInflater) this
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View mMenuView = inflater.inflate(
							R.layout.work_flow_3, null);
					// The window width is taken from the host's right pane and the height from the
					// screen metrics.
					int width= FrameActivity.rightArea.getWidth();
					menuWindow = new SelectPicPopupWindow(FlowActivity.this,
							mMenuView,operations,phrase,width,dm.heightPixels);
					
					menuWindow.setWebView(webView);
					menuWindow.setCameraTool(cameraTool);
					menuWindow.setFormFinished(isFormFinished);
					menuWindow.setSignContentSystem(signContetnFromSystem);
					menuWindow.setPictureUpload(pictureUpload);
					menuWindow.setIsAnnexUpload(isAnnexUpload);
					menuWindow.setIsSignatureAppendfix(isSignatureAppendfix);
					menuWindow.setFormSignature(isFormSignature);
					menuWindow.setMustInputRemark(isMustInputRemark);
					menuWindow.setPhrase(phrase);
				}
				// 显示窗口
				if (!menuWindow.isShowing()) {
					// The window is shown only when it is not already visible, anchored to the
					// form layout at the top, with an x offset of half the right pane's width.
					menuWindow.showAtLocation(findViewById(R.id.form_two_main), 
							Gravity.TOP, FrameActivity.rightArea.getWidth()/2, 0); // 设置layout在PopupWindow中显示的位置
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@SuppressLint("JavascriptInterface")
	private String getStringFromArray(String[] parts, int index) {
		// Returns "" instead of throwing when the index is past the end, so optional fields of a
		// command URL read as empty. Example: "emobile:palette" splits on ':' into two parts, so
		// index 2 yields "".
		String result = "";
		try{
			result = parts[index];
		}catch(Exception e){
			e.printStackTrace();
		}
		return result;
	}

	private static String escapeJs(String value) {
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\\' || c == '\'' || c == '"' || c == '%' || c == '<' || c == '>'
					|| c < 0x20 || c == 0x2028 || c == 0x2029) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Accepts a plain or dotted identifier such as form.setValue and rejects any text with
	 * parentheses, spaces or quotes, so only a bare name is ever placed in front of "(".
	 */
	private static boolean isJsFunctionName(String name) {
		return name != null && name.matches("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*");
	}

	/**
	 * Compares only the host names, ignoring case, against the configured server address. A URL
	 * without a host, such as a relative path or a javascript: URL, gives false.
	 */
	private static boolean isServerUrl(String url) {
		String host = Uri.parse(url).getHost();
		String serverHost = Uri.parse(Constants.serverAdd).getHost();
		return host != null && host.equalsIgnoreCase(serverHost);
	}

	@SuppressLint({ "JavascriptInterface", "NewApi" })
	private void initWebView(Intent intent) {
		// The background is made transparent so the layout behind the page shows through.
		webView=(WebView) findViewById(R.id.webview);
		webView.setBackgroundColor(0x00000000);
		webView.getSettings().setJavaScriptEnabled(true);
		// New workflow forms always load from the network. Other forms use the cache first only
		// when the preload setting is "1".
		boolean isCache=intent.getBooleanExtra("isNewWorkFlow",false);
		if(isCache){
			webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		}else{
			if("1".equals(Constants.config.preload)){
				webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
			}else{
				webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			}
		}

		webView.setWebViewClient(new WebViewClient(){
			public void onReceivedError(WebView view, int errorCode, String description, 
					String failingUrl) {
				super.onReceivedError(view, errorCode,description,
						failingUrl);
			}
			public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
				// Any request whose URL contains ".googleapis.com" gets an empty response, so the
				// page never waits on that host.
				if(url.contains(".googleapis.com")) {
					return new WebResourceResponse(null, null, null);
				}
				return super.shouldInterceptRequest(view, url);
			}
			@SuppressWarnings("deprecation")
			public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
				// Document links open the document viewer, passing the module and scope values
				// parsed from the query string. The title is set to a fixed string.
				if (url != null && url.contains("mobile/plugin/2/view.jsp")) {
					String temp = url.substring(url.indexOf("?") + 1);
					String  moduleid = FlowActivity.this.getRequestParameter(temp, "module");
					String scopeid = FlowActivity.this.getRequestParameter(temp, "scope");
					Intent intent = new Intent(FlowActivity.this,WebViewActivity.class);
					intent.putExtra("isDisplayRight", true);
					intent.putExtra("url",url);
					intent.putExtra("title","文档");
					intent.putExtra("moduleid",moduleid);
					intent.putExtra("isFromFlowActivity",true);
					intent.putExtra("scopeid",scopeid);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					
					// On API 17 and above a normal activity is started. Below that level the
					// activity runs inside the host's LocalActivityManager, and its decor view
					// replaces the contents of the right pane.
					if (getAndroidSDKVersion() >= 17) {
						intent.putExtra("isDisplayRight", true);
						FlowActivity.this.startActivity(intent);
					}else{
						View Webview = FrameActivity.frameActivity.getLocalActivityManager().startActivity(url, intent).getDecorView();
						FrameActivity.rightArea.removeAllViews();
						FrameActivity.rightArea.addView(Webview, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
					}
				} else if(url!=null && url.startsWith("http://emobile/") && url.startsWith("http://emobile/workflow")){
					// Links to another workflow build a getpage URL on the server from the session
					// key and the module, scope and detailid values of the link, open it in the
					// flow screen, and then close this form. Example: module=1&scope=2&detailid=3
					// gives serverAdd?method=getpage&sessionkey=…&module=1&scope=2&detailid=3.
					String temp=url.substring(url.indexOf("?")+1);
					String moduleid=FlowActivity.this.getRequestParameter(temp, "module");
					String scopeid=FlowActivity.this.getRequestParameter(temp, "scope");
					String detailid=FlowActivity.this.getRequestParameter(temp, "detailid");
					Intent intent= new Intent();
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.setClass(FlowActivity.this, MainFlowActivity.class);
					String url_relative=Constants.serverAdd+"?method"+"=getpage"+"&sessionkey="+Constants.sessionKey+"&module="+
							moduleid+"&scope="+scopeid+"&detailid="+detailid;
					intent.putExtra("url", url_relative);
					intent.putExtra("moduleid", moduleid);
					intent.putExtra("scopeid", scopeid);
					intent.putExtra("title", mR.getString(R.string.create_workflow_title));
					if (getAndroidSDKVersion() >= 17) {
						intent.putExtra("isDisplayRight",true);
						FlowActivity.this.startActivity(intent);
					}else{
						View Webview = FrameActivity.frameActivity.getLocalActivityManager().startActivity(url_relative, intent).getDecorView();
						FrameActivity.rightArea.removeAllViews();
						FrameActivity.rightArea.addView(Webview, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
					}
					FlowActivity.this.finish();

				}else if(url.contains("emobile:inputRemarksign")){
					// A link that asks for a required remark opens the operation window so the
					// user can type one.
					openOperation("签字意见必填");
				}else if(!url.contains("emobile:") && !url.contains("emobile@@TYLLKFGF@@")){
					if(url != null && url.contains("fromRequestid=")){
						Class cls = WebViewActivity.class;
						if(url.contains("plugin/1/")){
							cls = MainFlowActivity.class;
						}
						Intent intent= new Intent(MainActivity.mainActivity,cls);
						intent.putExtra("url", url);
						intent.putExtra("moduleid", moduleid);
						intent.putExtra("scopeid", scopeid);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						if(getAndroidSDKVersion() >= 17){
							intent.putExtra("isDisplayRight", true);
							MainActivity.mainActivity.startActivity(intent);

							// Only plugin/1/ targets close this form after they are started, and
							// only on the API 17 path.
							if(url.contains("plugin/1/")){
								FlowActivity.this.finish();
							}
						}else{
							View Webview = FrameActivity.frameActivity.getLocalActivityManager().startActivity(Constants.serverAdd.replace("/client.do", "") +url.replace("view.jsp", "client.jsp"), intent).getDecorView();
							FrameActivity.rightArea.removeAllViews();
							FrameActivity.rightArea.addView(Webview, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
						}
					}else if(isServerUrl(url)){
						// For new workflows a view.jsp page is swapped for client.jsp, as on the
						// first load.
						view.loadUrl(url.contains("view.jsp") && isNewWorkFlow ? url.replace("view.jsp", "client.jsp") : url);
					}else{
						// When no installed app can handle the link, the exception is only printed
						// and the link is ignored.
						try {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
						} catch (ActivityNotFoundException e) {
							e.printStackTrace();
						}
					}
				}else{
					// Command URLs are split on ':' unless they contain the alternate separator,
					// which then replaces ':' so fields can hold colons. Field 1 is the operation
					// and field 2 serves as the inner input id, the JS method name and the input
					// id; field 3, when present, becomes spanID.
					String[] urlMarks = url.split(":");
					//使用重复分隔符
					if(url.indexOf("@@TYLLKFGF@@") != -1){
						urlMarks = url.split("@@TYLLKFGF@@");
					}
					String operate = getStringFromArray(urlMarks,1);
					innerInputId = getStringFromArray(urlMarks,2);
					jsMethod = getStringFromArray(urlMarks,2);
					inputID = getStringFromArray(urlMarks,2);
					if(urlMarks.length > 3){
						spanID = getStringFromArray(urlMarks,3);
					}



					// For handwriting this only checks for external storage and shows a toast when
					// there is none.
					if ("palette".equals(operate)) {// 手写签字
						if (getSDPath() == null) {
							DisplayToast("NO SDcard!");
						}
					} else if ("speech".equals(operate)) {// 语音
						//设置UI更新的文本
						inputID = getStringFromArray(urlMarks,3);
						// Speech reads its input id from field 3 and asks the page to pass that
						// input's current value to jsinterface.set. The id is escaped because it
						// is placed inside a quoted jQuery selector.
						String jqueryStrs = "var inputVal = $('#"+escapeJs(inputID)+"').val();";
						jqueryStrs += "window.jsinterface.set('speak_set',inputVal)";
						webView.loadUrl("javascript:"+jqueryStrs);
					} else if ("Browser".equals(operate)) {// 弹出框
						// Fields 6 and 7 are callback names used later by onTabActivityOnResume.
						// HRMRESOURCE opens the local people picker; any other value is a server
						// path for a list screen. Field 3 equal to "0" means single selection.
						try {
							callbackFunction1 = getStringFromArray(urlMarks,6);
							callbackFunction2 = getStringFromArray(urlMarks,7);
							if(innerInputId.equals("HRMRESOURCE")){
								SQLTransaction.getInstance().resetPeopleUnseletect();
								String[] selectedIDs = urlMarks[4].split(",");
								if (selectedIDs != null && selectedIDs.length > 0) {
									for (int i = 0; i < selectedIDs.length; i++) {
										// The comma-separated ids in field 4 are marked as
										// selected with order values 1, 2, 3 and so on, so the
										// picker starts from the current choice in its original
										// order.
										SQLTransaction.getInstance().updateHrmResource(selectedIDs[i],"1",""+(i+1));
									}
								}
								EMobileApplication.mPref.edit().putBoolean("isSingleSelecte", urlMarks[3].equals("0") ? true : false).commit();
								Intent intent = new Intent(getDialogContext(),OrganizationActivity.class);
								((Activity)getDialogContext()).startActivity(intent);
								overridePendingTransition(R.anim.in_from_right, R.anim.fade);
							}else{
								String  urlHead =Constants.serverAdd.replace("/client.do", "") +innerInputId;
								// Fields 8 and 9 hold URL-encoded UTF-8 text for the list title
								// and the names already selected.
								String title = URLDecoder.decode(getStringFromArray(urlMarks,8), "UTF-8");
								Intent intent = new Intent(getDialogContext(),CommonListActivity.class);
								intent.putExtra("title",title);
								intent.putExtra("url",urlHead);
								intent.putExtra("isSingleSelecte", getStringFromArray(urlMarks,3).equals("0") ? true : false);
								intent.putExtra("selectedPeople",  getStringFromArray(urlMarks,4));
								String selectedName = URLDecoder.decode(getStringFromArray(urlMarks,9),"UTF-8");
								intent.putExtra("selectedName", selectedName);
								getDialogContext().startActivity(intent);
								overridePendingTransition(R.anim.in_from_right, R.anim.fade);
								// The shared selection is cleared before the list screen returns,
								// so onTabActivityOnResume sees only what that screen stores.
								EMobileApplication.mApplication.setSelectedList(null);
							}
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					} else if ("upload".equals(operate)&&urlMarks.length>4) {// 上传
						// Upload commands need at least five fields. Field 4 must be an integer
						// pixel height; any other text throws NumberFormatException out of this
						// handler. Field 5 names the page function that the clear button calls.
						int high = Integer.parseInt(urlMarks[4]);
						jsMethod1 = urlMarks[5];
						// Example: with a drag height of 300 and field 4 equal to 200, the offset
						// is 200 − 100 = 100, so the popup appears 100 pixels below the top of the
						// web view's window.
						initPopView(drag.getHeight()/3  + high+statusBarHeight,high-drag.getHeight()/3);
					}
				}
				// Returning true for every URL stops the web view from navigating by itself; pages
				// on the configured server are loaded explicitly above.
				return true;
			}
		});
		//webview 加载js 回调
		webView.setWebChromeClient(new WebChromeClient(){
			public void onProgressChanged(WebView view, int newProgress) {
				// At 100% progress the page's submitResult is always forwarded, so a
				// FLOW_DO_FINISH message follows every completed load, including the reload after
				// an operation is submitted.
				if(newProgress == 100){
					view.loadUrl("javascript:window.showhtml.submitResult(window.submitResult());");
					// The query batch runs on the first completed load and on every load of a new
					// workflow. Each call passes a page function's result to the bridge method of
					// the same purpose. New workflows skip the log URL and the status URL.
					if(isFirstLoadJs || isNewWorkFlow){
						if(!isNewWorkFlow){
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
						view.loadUrl("javascript:window.showhtml.reloadData(window.reloadData());");
						// These flags let openOperation work and stop the batch from repeating.
						// WEBVIEW_FINISHED then hides the loading text and closes any open
						// progress dialog.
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

			public boolean onJsAlert(WebView view, String url, String message,
					final android.webkit.JsResult result) {
				// The dialog cannot be cancelled, so its button is the only way to confirm. The
				// page's alert call stays blocked until confirm runs. Returning true keeps the web
				// view from showing its own dialog.
				new AlertDialog.Builder(getDialogContext())
				.setTitle("提示")
				.setMessage(message)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						result.confirm();
					}
				}).setCancelable(false).create().show();

				return true;
			};

			public boolean onJsConfirm(WebView view, String url, String message,
					final android.webkit.JsResult result) {
				// OK confirms and Cancel cancels, so the page's confirm() returns true or false
				// according to the button pressed.
				new AlertDialog.Builder(getDialogContext())
				.setTitle("提示")
				.setMessage(message)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						result.confirm();
					}
				}).setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						result.cancel();
					}
				}).create().show();

				return true;
			};
		});
		// Pinch zoom is enabled, while disableZoomController hides the on-screen zoom buttons.
		webView.getSettings().setBuiltInZoomControls(true);
		disableZoomController(webView);
		webView.getSettings().setPluginState(WebSettings.PluginState.ON); 
		// Two bridge objects are exposed: "mobileInterface" gives the SDK level, and "showhtml"
		// receives every page callback used by this screen.
		webView.addJavascriptInterface(new MobileInterface(), "mobileInterface");
		webView.addJavascriptInterface(new WebViweFinishDo(), "showhtml");
		/**
		 * 修改ua
		 */

		try{
			// The user agent begins with E-Mobile/ and the app's version name, followed by a fixed
			// browser string.
			webView.getSettings().setUserAgentString("E-Mobile/"+getVersionName()+" (Linux;U;Android 2.2.1;zh-CN;Nexus One Build.FRG83) AppleWebKit/553.1(KHTML,like Gecko) Version/4.0 Mobile Safari/533.1");
		}catch(Exception e){
			e.printStackTrace();
		}
		webView.requestFocus();

		//添加下载
		webView.setDownloadListener(new MyWebViewDownLoadListener());
		// Downloads go through MyWebViewDownLoadListener. The helper sets cookies for the original
		// URL, and the code below adds JSESSIONID set to the session key for the URL that is
		// actually loaded.
		WebViewCookieManager.setCookie(this, url);

		// The rewrite happens before the session cookie is set, so the cookie is bound to the
		// client.jsp URL that is then loaded.
		if(url.contains("view.jsp") && isNewWorkFlow){
			url = url.replace("view.jsp", "client.jsp");
		}
		CookieSyncManager.createInstance(FlowActivity.this);//开启Cookies同步

		final CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);//设置接受cookies
		cookieManager.setCookie(url, "JSESSIONID=" + Constants.sessionKey);
		CookieSyncManager.getInstance().sync();//同步Cookies
		webView.loadUrl(url);

	}	
	private void disableZoomController(WebView webView) {
		// API 11 and above can hide the zoom buttons through settings; older versions fall back to
		// a reflective lookup.
		if(Build.VERSION.SDK_INT >= 11){
			webView.getSettings().setDisplayZoomControls(false);
		}else{
			getControlls();
		}
	}
	private void getControlls(){
		try {
			Class<?> webview = Class.forName("android.webkit.WebView");
			ZoomButtonsController controller = (ZoomButtonsController) webview.getMethod("getZoomButtonsController").invoke(this, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * When this screen runs inside a parent activity, dialogs and startActivityForResult go
	 * through the parent. Their results then reach the parent and come back here through
	 * onTabActivityResult.
	 */
	public Context getDialogContext() {
		Context contex = getParent();
		if (contex == null) {
			contex = this;
		}
		return contex;
	}
	
	/**
	 * @param ypoint
	 *            pw显示的参考点
	 * @param offSetY
	 *            偏移量
	 */
	@SuppressLint("InflateParams")
	private void initPopView(int ypoint, int offSetY) {
		// The popup is built and shown on the first upload command; later commands only toggle it.
		// Placement uses offSetY as the y offset from the top of the web view's window.
		if (upLoadPop == null) {
			LinearLayout popView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.pop_upload,null);
			LinearLayout carmeLin = (LinearLayout) popView.findViewById(R.id.lin_takephoto);
			carmeLin.requestFocus();
			carmeLin.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String status = Environment.getExternalStorageState();
					// Without mounted external storage only a toast is shown. With storage, the
					// camera starts through the dialog context with request code 94.
					if (status.equals(Environment.MEDIA_MOUNTED)) {
						//有储存卡
						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						((Activity) getDialogContext()).startActivityForResult(intent, REQUEST_CODE_CAMMER_WEBVIEW);
					} else {
						Toast.makeText(FlowActivity.this, R.string.common_msg_nosdcard, Toast.LENGTH_LONG).show();
					}
				}
			});
			LinearLayout ablumLin = (LinearLayout) popView.findViewById(R.id.lin_ablum);
			ablumLin.requestFocus();
			ablumLin.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The album picker asks for any image type with request code 95; both results
					// are handled by uploadDataInWeb.
					Intent intent = new Intent();
					intent.setType("image/*");
					intent.setAction(Intent.ACTION_GET_CONTENT);
					((Activity) getDialogContext()).startActivityForResult(intent, REQUEST_CODE_PHOTO_WEBVIEW);

				}
			});
			LinearLayout clearLin = (LinearLayout) popView.findViewById(R.id.lin_clear);
			clearLin.requestFocus();
			clearLin.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The clear button calls the page function from field 5 with the escaped
					// spanID and then closes the popup.
					if (isJsFunctionName(jsMethod1)) {
						String jss =jsMethod1+"('"+escapeJs(spanID)+"');";
						webView.loadUrl("javascript:"+jss);
					}
					if (upLoadPop != null && upLoadPop.isShowing()) {
						upLoadPop.dismiss();
					}
				}
			});
			LinearLayout cancelLin = (LinearLayout) popView.findViewById(R.id.lin_cancel);
			cancelLin.requestFocus();
			cancelLin.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					if (upLoadPop != null && upLoadPop.isShowing()) {
						upLoadPop.dismiss();
					}
				}
			});
			upLoadPop = new PopupWindow(popView, LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);

			popView.requestFocus();
			upLoadPop.setFocusable(true);
			upLoadPop.setTouchable(true);
			upLoadPop.setOutsideTouchable(true);
			upLoadPop.setBackgroundDrawable(new BitmapDrawable());
			// 菜单外围可点击
			upLoadPop.showAtLocation(webView, Gravity.TOP, 0, offSetY);
		} else {
			if (upLoadPop.isShowing()) {
				upLoadPop.dismiss();
			} else if (!upLoadPop.isShowing()) {
				upLoadPop.showAtLocation(webView, Gravity.TOP, 0, offSetY);
			}
		}
	}
	@Override
	public void onTabActivityOnResume() {
		// Runs only after a Browser command has set both callback names and the input id. Each
		// resume sends the selection once and then clears those fields, so later resumes do
		// nothing.
		if (callbackFunction1 != null && callbackFunction2 != null&& innerInputId != null) {
			String function = null;
			if(innerInputId.equals("HRMRESOURCE")){
				// Reads the people marked in the local table; a null result sends nothing to the
				// page.
				ArrayList<Map<String, String>> peoples = SQLTransaction.getInstance().selectedList("SelectedOrder");
				if(peoples != null){
					StringBuffer ids = new StringBuffer();
					StringBuffer names = new StringBuffer();
					if(peoples != null){
						// Ids and names are joined with commas and no trailing comma. Example:
						// people with ID 5 and 9 and names A and B give "5,9" and "A,B".
						for (int i = 0; i < peoples.size(); i++) {
							if(i < peoples.size()-1){
								ids.append(peoples.get(i).get("ID"));
								ids.append(",");
								names.append(peoples.get(i).get("Name")) ;
								names.append(",");
							}else{
								ids.append(peoples.get(i).get("ID"));
								names.append(peoples.get(i).get("Name"));
							}
						}
					}
					// The call is wrapped in showhtml.workFlowBegin, so its return value is
					// handled like an operation result. The operationStatus preference goes in
					// unquoted as the last argument, with "0" as the default.
					function = "setBrowserData(\""+escapeJs(callbackFunction1)+"\",\""+escapeJs(callbackFunction2)+"\",\""
							+escapeJs(ids.toString())+"\",\""+escapeJs(names.toString())+"\","+EMobileApplication.mPref.getString("operationStatus", "0")+")";
				}
				
			}else{
				ArrayList<Map<String, String>> selectItems = EMobileApplication.mApplication.getSelectedList();
				if(selectItems != null){
					StringBuffer ids = new StringBuffer();
					StringBuffer names = new StringBuffer();
					if(selectItems != null){
						for (int i = 0; i < selectItems.size(); i++) {
							if(i < selectItems.size()-1){
								ids.append(selectItems.get(i).get("id"));
								ids.append(",");
								names.append(selectItems.get(i).get("show1")) ;
								names.append(",");
							}else{
								ids.append(selectItems.get(i).get("id"));
								names.append(selectItems.get(i).get("show1"));
							}
						}
					}
					function = "setBrowserData(\""+escapeJs(callbackFunction1)+"\",\""+escapeJs(callbackFunction2)+"\",\""
							+escapeJs(ids.toString())+"\",\""+escapeJs(names.toString())+"\","+EMobileApplication.mPref.getString("operationStatus", "0")+")";
				}else{
					// When the list screen stored nothing, empty id and name strings are sent so
					// the page can clear the field.
					function = "setBrowserData(\""+escapeJs(callbackFunction1)+"\",\""+escapeJs(callbackFunction2)+"\",\"\",\"\","+EMobileApplication.mPref.getString("operationStatus", "0")+")";
				}
			}


			if (webView != null && function != null) {
				webView.loadUrl("javascript:window.showhtml.workFlowBegin(window."+function+");");
			}
		}

		// Reset on every resume, whether or not a call was sent.
		callbackFunction1 = null;
		callbackFunction2 = null;
		innerInputId = null;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The order of checks matters. A 1111 result from the PDF annotation screen drops the
		// earlier upload of that PDF from pictureUpload and from the window, then uploads the
		// edited file. Result code 1001 is tested before any request code, so any screen that
		// returns 1001 is treated as an image annotation.
		if (requestCode == 1111 && resultCode == 1111) {
			String pdfPath = data.getStringExtra("pdfPath");
			String uploadKey = data.getStringExtra("uploadKey");
			if(uploadKey != null){
				pictureUpload.remove(uploadKey);
				menuWindow.removePdfByTag(uploadKey);
			}
			 //上传PDF文件
			uploadPDFAnnotation(pdfPath);
		}else if(resultCode == 1001){
			uploadImgFromAnnotation(AnnotationActivity.PATH);
		}else  if (resultCode == Activity.RESULT_OK && (requestCode == 100131 || requestCode == 100130)) {
			// Results for the camera tool's request codes 100130 and 100131 let the tool save its
			// picture first; the cached path is then uploaded.
			cameraTool.onActivityResult(requestCode, resultCode, data);
			String path = cameraTool.getCachePath();
			uploadImgFromCammerTool(path);
		}else if(requestCode == HandWritingActivity.HandWriting_CODE && resultCode!=Activity.RESULT_OK) {
			// Any non-OK return from the handwriting screen is checked here. If the manager holds
			// strokes, the saved image is uploaded; otherwise the sign preview and the "sign" key
			// are cleared.
			HandSighManager sighHandManager= HandSighManager.getInstance();
			if (sighHandManager.isEmpty()) {//没有签名
				menuWindow.setSignHand(null);
				upLoad.remove("sign");
			} else{//有签名
				uploadHand();
			}
		}else if (resultCode == RESULT_OK && requestCode == 4) {
			// Request code 4 with an OK result uploads the current voice recording.
			uploadVoice();
		} else if (requestCode == 95 || requestCode == 94) {
			// Codes 94 and 95 come from the upload popup's camera and album buttons. A failure
			// shows a toast instead of crashing.
			try {
				uploadDataInWeb(data);
			} catch (Exception e) {
				DisplayToast("上传失败");
				e.printStackTrace();
			}
		}
	}
	/**
	 * Takes one of two paths. A content Uri from the album is read completely and decoded down to
	 * about window size. Without a Uri, the "data" bitmap extra from the camera is used. A null
	 * intent does nothing.
	 */
	public void uploadDataInWeb(Intent data) {
		if(data != null){
			final Uri mImageCaptureUri=data.getData();
			if (mImageCaptureUri!=null) {
				try {
					if(upLoadPop!=null&&upLoadPop.isShowing()){
						upLoadPop.dismiss();
					}
					showProgrssDialog("正在上传...", "请稍等...");
					EMobileTask.doAsync(this, null, null, new Callable<String>() {
						public String call() throws Exception {
							// The stream is closed in finally, so a read error does not leave it
							// open.
							Uri newUri = Uri.parse(mImageCaptureUri.toString());
							InputStream is = getContentResolver().openInputStream(newUri);
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							try {
								byte[] b = new byte[1024];
								int len = 0;
								while ((len = is.read(b, 0, b.length)) != -1) {
									baos.write(b, 0, len);
								}
							} finally {
								is.close();
							}
							byte[] buffer = baos.toByteArray();
							int imageViewWidth = winWidth;
							int imageViewHeight = winHeight;
							BitmapFactory.Options bitmapOptions = ImageUtils.decodeSample(buffer);
							Bitmap image = ImageUtils.decodeSampledBitmapFromByteArray(buffer,bitmapOptions,imageViewWidth, imageViewHeight);
							// A buffer that does not decode as an image returns null, and the
							// success callback then passes the text "null" to the page function.
							if (image == null) {
								return null;
							}

							SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
							Date date = new Date();
							String fileName = format.format(date);
							File imageFile = saveBitmapToSdCard(image, null, fileName);
							// The uploadKey field is written on the background thread and read
							// later by the success callback to build the key passed to the page.
							uploadKey = StringUtil.getUid();
							EMobileHttpClient client = EMobileApplication.mClient;
							String url = Constants.serverAdd + "?sessionkey=" + Constants.sessionKey;
							Map<String, String> params = new HashMap<String, String>();
							String uploadContentType = "image/png";
							params.put("uploadFileName", imageFile.getName());
							params.put("uploadContentType", uploadContentType);
							params.put("uploadKey", uploadKey);
							params.put("method", "upload");
							JSONObject object = client.uploadMediaFile(url, params, imageFile);
							JSONArray jsonArray = object.getJSONArray("upload");
							if (jsonArray != null) {
								Log.i("zhanglei", "上传成功");
							} else {
								Log.i("zhanglei", "上传失败");
							}
							return imageFile.getName();
						}
					}, new Callback<String>() {
						public void onCallback(String pCallbackValue) {
							dismissProgrssDialog();
							if (isJsFunctionName(jsMethod)) {
								// The page function receives the file name, "emobile:upload:<key>"
								// and spanID, each escaped. Example with key K, file f.png and
								// span s1: jsMethod('f.png' ,'emobile:upload:K', 's1').
								String jss =jsMethod+"('"+ escapeJs(pCallbackValue)+"' ,'emobile:upload:"+escapeJs(uploadKey)+"', '"+escapeJs(spanID)+"');";
								webView.loadUrl("javascript:"+jss);
							}
							//消除popwindow
							if (upLoadPop!=null&&upLoadPop.isShowing()) {
								upLoadPop.dismiss();
							}
						}
					}, new com.calvivik.view.task.Callback<Exception>() {


						public void onCallback(Exception pCallbackValue) {
							dismissProgrssDialog();
							DisplayToast("上传失败");
						}
					});
				}catch (Exception e) {
					e.printStackTrace();
				}
			}else{
				// The camera may return only a small bitmap in the "data" extra with no Uri; that
				// bitmap goes through the same save-and-upload steps.
				Bundle extras = data.getExtras();
				if (extras != null) {
					final Bitmap image = extras.getParcelable("data");
					try {
						if(upLoadPop!=null&&upLoadPop.isShowing()){
							upLoadPop.dismiss();
						}
						showProgrssDialog("正在上传...", "请稍等...");
						EMobileTask.doAsync(this, null, null, new Callable<String>() {
							public String call() throws Exception {
								if (image == null) {
									return null;
								}
								SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
								Date date = new Date();
								String fileName = format.format(date);
								File imageFile = saveBitmapToSdCard(image, null, fileName);
								uploadKey = StringUtil.getUid();
								EMobileHttpClient client = EMobileApplication.mClient;
								String url = Constants.serverAdd + "?sessionkey=" + Constants.sessionKey;
								Map<String, String> params = new HashMap<String, String>();
								String uploadContentType = "image/png";
								params.put("uploadFileName", imageFile.getName());
								params.put("uploadContentType", uploadContentType);
								params.put("uploadKey", uploadKey);
								params.put("method", "upload");
								JSONArray jsonArray = client.uploadMediaFile(url, params, imageFile).getJSONArray("upload");
								if (jsonArray != null) {
									Log.i("zhanglei", "上传成功");
								} else {
									Log.i("zhanglei", "上传失败");
								}
								return imageFile.getName();
							}
						}, new Callback<String>() {
							public void onCallback(String pCallbackValue) {
								dismissProgrssDialog();
								if (isJsFunctionName(jsMethod)) {
									String jss =jsMethod+"('"+ escapeJs(pCallbackValue)+"' ,'emobile:upload:"+escapeJs(uploadKey)+"', '"+escapeJs(spanID)+"');";
									webView.loadUrl("javascript:"+jss);
								}
								//消除popwindow
								if (upLoadPop!=null&&upLoadPop.isShowing()) {
									upLoadPop.dismiss();
								}

							}
						}, new com.calvivik.view.task.Callback<Exception>() {


							public void onCallback(Exception pCallbackValue) {
								dismissProgrssDialog();
								DisplayToast("上传失败");
							}
						});
					}catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

		}
	}


	@Override
	protected void showProgrssDialog(String title,String message) {
		// Uses the dialog context so the dialog attaches to the host window when this screen is
		// embedded. The dialog is indeterminate and cannot be cancelled.
		progressDialog = ProgressDialog.show(getDialogContext(), title,message, true, false);
	}



	
	/**

	 * 上传拍照工具生成的照片

	 */
	private void uploadImgFromCammerTool(final String path) {
		// A null path does nothing. The paths are recorded inside the task so the handler can
		// build a thumbnail once the upload succeeds.
		if(path != null){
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
						JSONArray jsonArray = client.uploadMediaFile(url,
								params, new File(path)).getJSONArray("upload");
						// When the server returns an entry, its uploadKey replaces the locally
						// generated one; otherwise the local key is used.
						if(jsonArray.length() > 0 ){
							try {
								JSONObject json = jsonArray.getJSONObject(0);
								uploadKey=json.getString("uploadKey");
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						if (jsonArray != null) {
							Log.i("zhanglei", "上传成功");
						} else {
							Log.i("zhanglei", "上传失败");
						}
						return uploadKey;
					}
				}, new Callback<String>() {
					public void onCallback(String pCallbackValue) {
						if (pCallbackValue != null) {
							// The key is stored as "emobile:upload:<key>" in pictureUpload.
							// currPicUploadKey hands it to the handler, which attaches it to the
							// new thumbnail and then clears it.
							pictureUpload.put("emobile:upload:" + pCallbackValue,
									path);
							currPicUploadKey = "emobile:upload:" + pCallbackValue;
							Message msg = new Message();
							msg.what = UPDATA_SELECTED_IMAGE;
							msg.obj = path;
							handler.sendMessage(msg);

						}
						dismissProgrssDialog();
					}

				}, new com.calvivik.view.task.Callback<Exception>() {


					public void onCallback(Exception pCallbackValue) {
						dismissProgrssDialog();
						DisplayToast("上传失败");
					}
				});
			} catch (Exception e) {
				// Reached only if starting the task throws; the pending key is dropped so no
				// thumbnail takes a stale key.
				currPicUploadKey = null;
				e.printStackTrace();
			}
		}
	}
	/**
	 * Key of the most recent camera-tool upload, waiting for the UPDATA_SELECTED_IMAGE message to
	 * pair it with its thumbnail.
	 */
	private String currPicUploadKey;
	/**
	 * Uploads an edited PDF the same way as a camera photo. On success it opens the operation
	 * window when allowed and attaches the file under its key, so a later annotation result can
	 * remove it by that key.
	 */
	private void uploadPDFAnnotation(final String path){
		if(path != null){
			try{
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
						JSONArray jsonArray = client.uploadMediaFile(url,
								params, new File(path)).getJSONArray("upload");
						if(jsonArray.length() > 0 ){
							try {
								JSONObject json = jsonArray.getJSONObject(0);
								uploadKey=json.getString("uploadKey");
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						if (jsonArray != null) {
							Log.i("zhanglei", "上传成功");
						} else {
							Log.i("zhanglei", "上传失败");
						}


						return uploadKey;
					}
				}, new Callback<String>() {
					public void onCallback(String pCallbackValue) {
						if (pCallbackValue != null) {
							pictureUpload.put("emobile:upload:" + pCallbackValue,path);
							openOperation(null);
							menuWindow.setPdf(path, "emobile:upload:" + pCallbackValue);
						}
						dismissProgrssDialog();
					}

				}, new com.calvivik.view.task.Callback<Exception>() {


					public void onCallback(Exception pCallbackValue) {
						dismissProgrssDialog();
						DisplayToast("上传失败");

					}
				});
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	/**
	 * Key of the latest image-annotation upload. Each new annotation removes the previous key, so
	 * pictureUpload holds at most one annotated image from this path.
	 */
	private String lastImageAnnotateKey = null;
	private void uploadImgFromAnnotation(final String path){



		if(path != null){
			try{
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

						JSONArray jsonArray = client.uploadMediaFile(url,
								params, new File(path)).getJSONArray("upload");
						if(jsonArray.length() > 0 ){
							try {
								JSONObject json = jsonArray.getJSONObject(0);
								uploadKey=json.getString("uploadKey");
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						if (jsonArray != null) {
							Log.i("zhanglei", "上传成功");
						} else {
							Log.i("zhanglei", "上传失败");
						}

						return uploadKey;
					}
				}, new Callback<String>() {
					public void onCallback(String pCallbackValue) {
						if (pCallbackValue != null) {
							if(lastImageAnnotateKey != null){
								pictureUpload.remove(lastImageAnnotateKey);
							}
							lastImageAnnotateKey = "emobile:upload:" + pCallbackValue;
							pictureUpload.put("emobile:upload:" + pCallbackValue,path);


							//处理显示的图片成缩略图
							Bitmap bitmap = BitmapFactory.decodeFile(path);
							if(bitmap == null){
								dismissProgrssDialog();
								return;
							}
							// The thumbnail is one fifth of the original in each direction.
							// Example: 1000 by 800 becomes 200 by 160. If the file does not
							// decode, the key stays in pictureUpload but no preview is added.
							Bitmap newBitmap = zoomBitmap(bitmap,bitmap.getWidth()/5,bitmap.getHeight()/5);
							bitmap.recycle();
							menuWindow.setAnnotation(0,"emobile:upload:" + pCallbackValue,path,newBitmap);
						}
						dismissProgrssDialog();
					}

				}, new com.calvivik.view.task.Callback<Exception>() {


					public void onCallback(Exception pCallbackValue) {
						dismissProgrssDialog();
						DisplayToast("上传失败");
					}
				});
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * 上传手写签字图片
	 */
	private void uploadHand() {
		// 判断是否有手写签字图片
		String sd = Environment.getExternalStorageDirectory().getAbsolutePath();
		// Looks for the fixed image file that the handwriting screen writes under the external
		// storage directory.
		handWriterPath = sd + "/Android/data/com.calvivik.view/image/";
		handWriterPath += "/" + "handwriting.jpg";
		handWriterFile = new File(handWriterPath);
		if (handWriterFile.exists() && handWriterFile != null) {
			handWriterPath = handWriterFile.getPath();// 得到文件的全路径
			final File imageFile = handWriterFile;
			// The preview is set before the upload starts, so it shows even if the upload fails.
			// The "sign" key is stored only when the server returns a non-empty key.
			menuWindow.setSignHand(handWriterPath);
			handSignImagePath = handWriterPath;
			currentSignPath = handSignImagePath;

			showProgrssDialog("正在上传...", "请稍等...");
			EMobileTask.doAsync(this, null, null, new Callable<String>() {
				public String call() throws Exception {
					uploadKey = StringUtil.getUid();

					EMobileHttpClient client = EMobileApplication.mClient;
					String url = Constants.serverAdd + "?sessionkey="+ Constants.sessionKey;
					Map<String, String> params = new HashMap<String, String>();

					String uploadContentType = "image/png";
					params.put("uploadFileName", imageFile.getName());
					params.put("uploadContentType", uploadContentType);
					params.put("uploadKey", uploadKey);
					params.put("method", "upload");
					JSONObject object;
					try {
						object = client.uploadMediaFile(url, params, imageFile);
					} catch (final Exception e) {


						// A network failure returns null, and the callback then shows a failure
						// toast.
						return null;
					}
					JSONArray jsonArray = object.getJSONArray("upload");
					if(jsonArray.length() > 0 ){
						try {
							JSONObject json = jsonArray.getJSONObject(0);
							String uploadKey=json.getString("uploadKey");
							if (uploadKey != null && !"".equals(uploadKey)) {
								upLoad.put("sign", "emobile:upload:"
										+ uploadKey);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					if (jsonArray != null) {
						Log.i("uploadhand", "上传成功");
					} else {
						Log.i("uploadhand", "上传失败");
						return null;
					}
					return imageFile.getName();
				}
			}, new Callback<String>() {
				public void onCallback(String pCallbackValue) {
					// UPDATA_SELECTED_HANDSIGN is posted whatever the result, so the preview is
					// always refreshed from handSignImagePath.
					Message msg = new Message();
					msg.what = UPDATA_SELECTED_HANDSIGN;
					msg.obj = "sign";
					handler.sendMessage(msg);

					if (pCallbackValue == null) {
						DisplayToast("上传失败");
					}
					dismissProgrssDialog();
				}

			}, new com.calvivik.view.task.Callback<Exception>() {


				public void onCallback(Exception pCallbackValue) {
					dismissProgrssDialog();
					DisplayToast("上传失败");

				}
			});
		} else {// 说明没有手写签字文件
			// With no file, the key is removed and handSignImagePath is set to null, so the same
			// message clears the preview.
			upLoad.remove("sign");
			Message msg = new Message();
			msg.what = UPDATA_SELECTED_HANDSIGN;
			msg.obj = "sign";
			handSignImagePath = null;
			handler.sendMessage(msg);
		}
	}
	/**
	 * 上传语音文件
	 */
	private void uploadVoice() {
		// Uses the static currentRecordPath. When it is null, the "sing" key is removed and
		// UPDATA_VOICE with a null obj hides the voice row.
		if (currentRecordPath != null) {
			final File recordFile = new File(currentRecordPath);
			if (recordFile != null) {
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
					if(jsonArray.length() > 0 ){
						try {
							JSONObject json = jsonArray.getJSONObject(0);
							String uploadKey=json.getString("uploadKey");
							if (uploadKey != null && !"".equals(uploadKey)) {
								// Stored under "sing", which clickOperition sends as the
								// record.mp3 attachment.
								upLoad.put("sing", "emobile:upload:"
										+ uploadKey);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					if (jsonArray != null) {
						Log.i("zhanglei", "上传成功");
					} else {
						Log.i("zhanglei", "上传失败");
						return null;
					}
					return recordFile.getName();
				}
			}, new Callback<String>() {
				public void onCallback(String pCallbackValue) {
					Message msg = new Message();
					msg.what = UPDATA_VOICE;
					// The obj is always "sing" here, so the handler shows the voice row even when
					// the toast reports a failure.
					msg.obj = "sing";
					handler.sendMessage(msg);
					dismissProgrssDialog();
					if (pCallbackValue == null) {
						DisplayToast("保存失败");
					}
				}

			}, new com.calvivik.view.task.Callback<Exception>() {


				public void onCallback(Exception pCallbackValue) {
					dismissProgrssDialog();
					DisplayToast("上传失败");

				}
			});
		} else {// 说明没有AMR文件
			upLoad.remove("sing");
			Message msg = new Message();
			msg.what = UPDATA_VOICE;
			msg.obj = null;
			handler.sendMessage(msg);
		}
	}




	/**

	 * 上传照片

	 * 
	 * @param isCammer
	 *            是否为拍照

	 */
	@SuppressLint("NewApi")
	private void uploadImg(final Intent data, final boolean isCammer) {
		// isCammer selects the bitmap from the "data" extra; otherwise the Uri is read and decoded
		// to about window size. The file name is returned on success, which posts
		// UPDATA_SELECTED_IMAGE with "photo".
		if(data != null){
			try {
				showProgrssDialog("正在上传...", "请稍等...");
				EMobileTask.doAsync(this, null, null, new Callable<String>() {
					public String call() throws Exception {
						Bitmap image = null;
						if (!isCammer) {
							Uri mImageCaptureUri=data.getData();
							if (mImageCaptureUri==null) {
								return null;
							}
							Uri newUri = Uri.parse(mImageCaptureUri.toString());
							InputStream is = getContentResolver().openInputStream(newUri);
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							byte[] b = new byte[1024];
							int len = 0;
							while ((len = is.read(b, 0, b.length)) != -1) {
								baos.write(b, 0, len);
							}

							byte[] buffer = baos.toByteArray();
							int imageViewWidth = winWidth;
							int imageViewHeight = winHeight;
							BitmapFactory.Options bitmapOptions = ImageUtils.decodeSample(buffer);
							image = ImageUtils.decodeSampledBitmapFromByteArray(buffer,bitmapOptions,imageViewWidth, imageViewHeight);

						} else {
							image = (Bitmap) data.getExtras().get("data");
						}
						if (image == null) {
							return null;
						}

						SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
						Date date = new Date();
						String fileName = format.format(date);
						File imageFile = saveBitmapToSdCard(image, null, fileName);
						selectedImagePath = imageFile.getAbsolutePath();
						currentPicturePath = selectedImagePath;
						uploadKey = StringUtil.getUid();

						EMobileHttpClient client = EMobileApplication.mClient;
						String url = Constants.serverAdd + "?sessionkey="+ Constants.sessionKey;
						Map<String, String> params = new HashMap<String, String>();

						String uploadContentType = "image/png";
						params.put("uploadFileName", imageFile.getName());
						params.put("uploadContentType", uploadContentType);
						params.put("uploadKey", uploadKey);
						params.put("method", "upload");
						JSONObject object = client.uploadMediaFile(url, params,
								imageFile);
						JSONArray jsonArray = object.getJSONArray("upload");
						if(jsonArray.length() > 0 ){
							try {
								JSONObject json = jsonArray.getJSONObject(0);
								json.getString("uploadKey");
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						if (jsonArray != null) {
							Log.i("zhanglei", "上传成功");
						} else {
							Log.i("zhanglei", "上传失败");
							return null;
						}
						return imageFile.getName();
					}
				}, new Callback<String>() {
					public void onCallback(String pCallbackValue) {
						if (pCallbackValue != null) {
							Message msg = new Message();
							msg.what = UPDATA_SELECTED_IMAGE;
							msg.obj = "photo";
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
	 * 手指的速率对象
	 */
	private VelocityTracker mVelocityTracker = null;
	private float beforeY, beforeX;
	private int winWidth, winHeight;
	private int mMaxVelocity;
	private int mPointerId;

	/**
	 * Top of the visible display frame measured in _onCreate; it is added to the upload popup's
	 * reference point.
	 */
	private int statusBarHeight;


	/**
	 * 得到手指的速率
	 * 
	 */
	private void acquireVelocityTracker(MotionEvent event) {

		// Creates the tracker on first use and adds the event. releaseVelocityTracker must follow
		// so the tracker is recycled.
		if (null == mVelocityTracker) {
			mVelocityTracker = VelocityTracker.obtain();
		}

		mVelocityTracker.addMovement(event);// addMovement将event加入到VelocityTracker类实例中

	}

	private void releaseVelocityTracker() {

		// The tracker is recycled and set to null, so the next acquire obtains a new one.
		if (null != mVelocityTracker) {

			mVelocityTracker.clear();

			mVelocityTracker.recycle();

			mVelocityTracker = null;

		}
	}

	@SuppressWarnings("deprecation")
	private void setButtomVisable(RadioButton bottom, OperationBean operation){
		Resources res = getResources();
		String type= operation.getType();
		Drawable draw = null;
		// The type code picks the icon: "0", "2" and "3" use the approve icon, "4" the forwarding
		// icon and "1" the refuse icon; any other type keeps the icon the button already has.
		if("0".equals(type) ||"2".equals(type) ||"3".equals(type)){
			draw =res.getDrawable(R.drawable.approve_selector); 
		}else if("4".equals(type) ){
			draw=res.getDrawable(R.drawable.forading_selector); 
		}else if("1".equals(type)){
			draw=res.getDrawable(R.drawable.refuse_selector); 
		}
		// Needs both the host button and the host's bottom bar; the bar is made visible as soon as
		// one button is bound.
		if(bottom != null && MainFlowActivity.bottom_operation != null){
			MainFlowActivity.bottom_operation.setVisibility(View.VISIBLE);
			if (draw != null) {
				draw.setBounds(0, 0, draw.getMinimumWidth(), draw.getMinimumHeight());
				bottom.setCompoundDrawables(null, draw, null, null);
			}
			// The callback is captured when the button is bound, so binding the button again
			// replaces the listener with the new operation.
			final String callbackFunction = operation.getCallback();
			
			String butNamr = operation.getName();
			bottom.setText(butNamr);
			bottom.setVisibility(View.VISIBLE);
			bottom.setOnClickListener(new View.OnClickListener() {

				public void onClick(View view) {
					clickOperition(callbackFunction);
				}
			});
		}
	}
	/**
	 * 全局的按钮功能，点了会明确执行内部json的callback 函数，无需自己填充参数
	 */
	public void clickOperition(String callback){
		// Builds window.setSign2Form(remark, handwriting, voice, null, attachments) and runs it
		// through showhtml.test. It then runs the operation callback through
		// showhtml.workFlowBegin, so the page sees the filled form before it evaluates the
		// operation. workFlowBegin's return then starts the progress dialog or shows a message.
		String setSignJs="";
		//添加签字意见
		String setSignJsPart1="setSign2Form(";
		// Text typed in the window wins over the system remark. Line breaks become <br>, and
		// backslashes and single quotes are escaped for the single-quoted string. Example: it's ok
		// plus a newline becomes 'it\'s ok<br>'. With no remark at all the argument is null.
		if (menuWindow != null && menuWindow.getSignContent()!=null && menuWindow.getSignContent().getText().toString()!= null && !"".equals(menuWindow.getSignContent().getText().toString())) {
			String content = menuWindow.getSignContent().getText().toString().replace("\n", "<br>").replace("\r", "<br>");
			// 转义后放入js单引号字符串
			content = content.replace("\\", "\\\\").replace("'", "\\'");
			setSignJsPart1 += ("'"+content+"',");
		}else{
			if(signContetnFromSystem != null && !"".equals(signContetnFromSystem)){
				String content = signContetnFromSystem.replace("\n", "<br>").replace("\r", "<br>");
				content = content.replace("\\", "\\\\").replace("'", "\\'");
				setSignJsPart1 += ("'"+content+"',");
			}else{
				setSignJsPart1 += ("null,");
			}
		}
		setSignJs = setSignJsPart1;
		// The handwriting and voice keys are sent with the fixed names handwrite.png and
		// record.mp3; a missing key sends null.
		if(upLoad.containsKey("sign")){
			setSignJs += ("'"+ upLoad.get("sign") +";handwrite.png"+"'"+",");
		}else{
			setSignJs += ("null,");
		}
		if(upLoad.containsKey("sing")){
			setSignJs += ("'"+ upLoad.get("sing")+";record.mp3" +"'"+",");
		}else{
			setSignJs += ("null,");
		}
		// The fourth argument is always null.
		setSignJs += ("null,");
		//拼接附件附件
		//图片和照片和线性文件上传提交
		if(!pictureUpload.isEmpty()){
			// Images deleted in the window are removed from pictureUpload for good before the
			// attachment list is built.
			if(menuWindow != null && !menuWindow.getDeleteImageUplaodkey().isEmpty()){
				List<String> deleteImageUploads = menuWindow.getDeleteImageUplaodkey();
				for (String delete : deleteImageUploads) {
					pictureUpload.remove(delete);
				}
			}

			setSignJs += ("'");
			// Each entry adds key;filename and a comma; the last comma is then cut off and the
			// quote closed. Example: one entry emobile:upload:K2 mapped to a path ending in /b.png
			// gives 'emobile:upload:K2;b.png').
			for (Map.Entry<String, String> entry : pictureUpload.entrySet()) {
				String path = entry.getValue();
				String name = path.substring(path.lastIndexOf("/")+1, path.length());
				String str = entry.getKey() + ";" +name +",";
				setSignJs += str;
			}
			// If the deletions emptied the map, the opening quote is cut instead and null is
			// passed.
			if (pictureUpload.isEmpty()) {
				setSignJs = setSignJs.substring(0, setSignJs.length()-1) + "null)";
			} else {
				setSignJs = setSignJs.substring(0, setSignJs.length()-1);
				setSignJs += ("')");
			}
		}else{
			setSignJs += ("null)");
		}
		// Full example: remark ok, a sign key K1 and nothing else gives
		// setSign2Form('ok','emobile:upload:K1;handwrite.png',null,null,null).
		webView.loadUrl("javascript:window.showhtml.test(window."+setSignJs+");");
		webView.loadUrl("javascript:window.showhtml.workFlowBegin(window."+callback+");");
	}

	/**
	 * 加载签字意见列表
	 */
	private void loadOptionList(final String optionUrl) {

		// A null or empty URL is ignored. The network call and parsing run on a plain thread, and
		// the results reach the list only through the handler.
		if ( optionUrl != null && !"".equals( optionUrl ))
		{
			new Thread(new Runnable() {
				public void run() {
					try {
						EMobileHttpClient client = EMobileHttpClient.getInstance(FlowActivity.this);
						// The base address loses its "/client.do" suffix, optionUrl is appended,
						// and then &sessionkey=… is added, so optionUrl must already carry a query
						// string.
						String  urlHead =Constants.serverAdd.replace("/client.do", "");
						String url = urlHead + optionUrl + "&sessionkey="
								+ Constants.sessionKey;
						JSONObject json = client.getAndGetJson(url);
						// ishavenext is written before the message is posted, so the handler sees
						// the value from this response.
						ishavenext = getDataFromJson(json, "ishavenext");
						JSONArray jsonArr = getArrDataFromJson(json);
						final List<OptionApproveBean> loaded = new ArrayList<OptionApproveBean>();
						for (int i = 0; i < jsonArr.length(); i++) {
							JSONObject jsonObj = jsonArr.getJSONObject(i);
							OptionApproveBean opertionApprove = new OptionApproveBean();
							opertionApprove.setOperatorId(getDataFromJson(jsonObj, "operatorId"));
							opertionApprove.setNodeName(getDataFromJson(jsonObj, "nodeName"));
							opertionApprove.setOperatorDept(getDataFromJson(jsonObj, "operatorDept"));
							opertionApprove.setOperatorName(getDataFromJson(jsonObj, "operatorName"));
							opertionApprove.setOperateDate(getDataFromJson(jsonObj, "operateDate"));
							opertionApprove.setOperateTime(getDataFromJson(jsonObj, "operateTime"));
							opertionApprove.setRemark(getDataFromJson(jsonObj, "remark"));
							opertionApprove.setNodeId(getDataFromJson(jsonObj, "nodeId"));
							opertionApprove.setOperateType(getDataFromJson(jsonObj, "operateType"));
							opertionApprove.setReceivedPersons(getDataFromJson(jsonObj, "receivedPersons"));
							opertionApprove.setHandWrittenSign(getDataFromJson(jsonObj, "handWrittenSign"));
							opertionApprove.setSpeechAttachment(getDataFromJson(jsonObj, "speechAttachment"));
							opertionApprove.setEletriSignature(getDataFromJson(jsonObj, "eletriSignature"));
							opertionApprove.setRemarkSign(ActivityUtil.getDataFromJson(jsonObj, "remarkSign"));
							opertionApprove.setCustomSign(ActivityUtil.getDataFromJson(jsonObj, "customSign"));
							opertionApprove.setSignDocHtmls(getDataFromJson(jsonObj, "signDocHtmls"));
							opertionApprove.setSignWorkFlowHtmls(getDataFromJson(jsonObj, "signWorkFlowHtmls"));
							opertionApprove.setAnnexDocHtmls(getDataFromJson(jsonObj, "annexDocHtmls"));
							loaded.add(opertionApprove);
						}

						// pageindex is updated only after the message is posted, so this test uses
						// the value from before this response: null means first page.
						if(pageindex == null){
							Message msg = new Message();
							msg.what = UPDATA_LIST_VIEW;
							msg.obj = loaded;
							handler.sendMessage(msg);
						}else{
							Message msg = new Message();
							msg.what = MORE_LIST_VIEW;
							msg.obj = loaded;
							handler.sendMessage(msg);

						}
						// The paging values of this response are stored on the worker thread for
						// the next load-more request.
						pagesize = getDataFromJson(json, "pagesize");
						pageindex = getDataFromJson(json, "pageindex");
					} catch (final Exception e) {
						e.printStackTrace();
						// The error path is posted to the main thread; the same pageindex rule
						// picks which list indicator to stop.
						handler.post(new Runnable() {
							public void run() {
								if (pageindex == null) {
									listView.onRefreshComplete();
								} else {
									listView.onMoreComplete();
								}
								DisplayToast("加载失败");
							}
						});
					} 
				}
			}).start();
		}
	}

	// 获取LOG(SubArr)
	@SuppressWarnings("unused")
	private JSONArray getArrDataFromJson(JSONObject json) {
		// A missing or non-array "logs" entry gives an empty array, so the list receives no rows
		// instead of an error.
		JSONArray jsonArray;
		try {
			jsonArray = json.getJSONArray("logs");
		} catch (JSONException e) {
			e.printStackTrace();
			jsonArray = new JSONArray();
		}
		return jsonArray;
	}

	// 获取LOG
	private String getDataFromJson(JSONObject json, String key) {
		// Returns "" for a missing key and for the text "null", which org.json's getString returns
		// for a JSON null value.
		String string = "";
		try {
			string = json.getString(key);
			if("null".equals(string)){
				string="";
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println(e);
		}
		return string;
	}

	@Override
	protected void onPause() {
		try {
			// The stored transition is applied once and then cleared, so it is not used again on a
			// later pause.
			if(AnimationUtil.ANIM_IN != 0 && AnimationUtil.ANIM_OUT != 0){
				super.overridePendingTransition(AnimationUtil.ANIM_IN,AnimationUtil.ANIM_OUT);
				AnimationUtil.clear();
			}


			//隐藏软键盘
			if(imm != null){
				// Hides the soft keyboard using the web view's window token.
				imm.hideSoftInputFromWindow(webView.getWindowToken(), 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		super.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bl = true;
		// Back first closes an open drawer, then an open operation window. With neither open, it
		// finishes the screen on API 17 and above and leaves the key to the base class below that
		// level, matching how screens are launched by API level.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(drawer != null && drawer.isOpened()){
				drawer.close();
				return bl;
			}
			if (menuWindow!=null&&menuWindow.isShowing()) {
				menuWindow.dismiss();
				return bl;
			}else if (getAndroidSDKVersion()>=17) {
				finish();
				return bl;
			}
		}
		bl = super.onKeyDown(keyCode, event);
		return bl;
	}
	
	@Override
	protected void onDestroy() {
		if(cameraTool != null){
			cameraTool = null;
		}
		if(adapter != null){
			adapter.getLoacaPath().clear();
			adapter.getLocalHand().clear();
			adapter.getLocalPause().clear();
			// Each media player in the adapter is stopped if it is playing and then released
			// before the map is cleared.
			for (Map.Entry<Integer, MediaPlayer> play : adapter.getLocalPlay().entrySet()) {
				if (play.getValue().isPlaying()) {
					play.getValue().stop();
				}
				play.getValue().release();
			}
			adapter.getLocalPlay().clear();
		}
		if(upLoad != null){
			upLoad.clear();
		}


		if(pictureUpload != null){
			pictureUpload.clear();
		}
		// Clears the remark text in the operation window so it is not reused.
		if(menuWindow != null){
			menuWindow.getSignContent().setText("");
		}

		if(mPathList != null){
			mPathList.clear();
		}
		satueUrl = null;
		pictureUrl = null;
		isLoaded = false;
		if (mPathList != null) {
			mPathList.clear();
			mPathList = null;
		}
		// Clears the stored handwriting after the static fields are reset.
		ActivityUtil.clearHandWriting();
		
		super.onDestroy();
	}

	/**
	 * Exposed to the page as "mobileInterface"; getClientVersion returns the SDK level as text,
	 * for example "19".
	 */
	class MobileInterface {
		@SuppressWarnings("deprecation")
		public String getClientVersion() {
			return "" + Build.VERSION.SDK_INT;
		}
	}


	private class OnClickMoreListener implements OnClickListener {
		public void onClick(View v) {

		}
	}
	/**
	 * Exposed to the page as "showhtml". Its methods are called on the web view's bridge thread
	 * rather than the main thread, so any work on views goes through the handler, while plain
	 * fields are assigned directly.
	 */
	public class WebViweFinishDo{
		@JavascriptInterface
		public void test(String context){
			//测试用的
			System.out.println(context);
		}
		/**
		 * The title goes to the handler, which broadcasts it with the action
		 * com.calvivik.pad.updateTitle.
		 */
		@JavascriptInterface
		public void getRequestTitle(String context){
			System.out.println(context);
			Message msg = new Message();
			msg.what = UPDATE_TITLE;
			msg.obj = context;
			handler.sendMessage(msg);
		}
		/**
		 * Broadcasts a list refresh with notifyUnRead set; the argument is only printed.
		 */
		@JavascriptInterface
		public void reloadData(String context){
			System.out.println(context);
			Intent intent = new Intent("com.calvivik.pad.refreshListReceiver");
			intent.putExtra("notifyUnRead",true);
			sendBroadcast(intent);
		}
		@JavascriptInterface
		public void getSignContetnFromSystem(String context){
			signContetnFromSystem = context;
		}
		@JavascriptInterface
		public void workFlowBegin(String context){
			// Result rules: "true" starts the progress dialog; "false", null or empty do nothing;
			// a value starting with "emobile:Message:" shows a tip dialog; any other value goes to
			// the operation window's electronic image.
			if("true".equals(context)){
				Message msg = new Message();
				msg.what = FLOW_SATART;
				handler.sendMessage(msg);
			}else if("false".equals(context)){
				return;
			}else if(context != null && context.startsWith("emobile:Message:")){
				Message msg = new Message();
				msg.what = WORK_FLOW_TIP;
				msg.obj = context;
				handler.sendMessage(msg);
			}else if(context == null || "".equals(context)){
				return;
			}else{
				Message msg = new Message();
				msg.what = UPDATE_ELECT_IMAGE;
				if("markId:Empty".equals(context)){
					msg.obj = "markId:Empty";
				}else{
					// "markId:Empty" is passed through unchanged; any other value is a
					// server-relative path. Example: /img/1.png becomes the base address without
					// "/client.do" followed by /img/1.png.
					msg.obj = Constants.serverAdd.replace("/client.do", "") + context;
				}
				handler.sendMessage(msg);
			}
		}
		/**
		 * The handler splits the content on ':' and treats a first part of "true" as success.
		 */
		@JavascriptInterface
		public void submitResult(String content){
			Message msg = new Message();
			msg.obj = content;
			msg.what = FLOW_DO_FINISH;
			handler.sendMessage(msg);
		}
		/**
		 * The field is set before the message, so an open operation window receives the new flag
		 * on the main thread.
		 */
		@JavascriptInterface
		public void getIsAnnexUpload(String context){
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
		public void doSignChapter(String context){
			System.out.println(context);
		}
		@JavascriptInterface
		public void openSignDialog(String context){
			System.out.print(context);
		}
		/**
		 * Passes the log URL to loadOptionList, which starts a worker thread.
		 */
		@JavascriptInterface
		public void getOptionUrl(String optionUrl) {
			loadOptionList(optionUrl);
		}
		/**
		 * Only "true" triggers the request for the operation list, which comes back through
		 * getOperation.
		 */
		@JavascriptInterface
		public void hasOperation(String hasOperation) {
			if("true".equals(hasOperation)){
				Message msg = new Message();
				msg.what = WEBVIEW_LOAD_JS;
				handler.sendMessage(msg);
			}
		}
		/**
		 * Stored in a static field so other screens can read the status URL.
		 */
		@JavascriptInterface
		public void getState(String context) {
			satueUrl = context;
		}
		@JavascriptInterface
		public void getFlowPicture(String context) {
			pictureUrl = context;
		}
		/**
		 * Only "true" changes the flag; other values leave it as it was.
		 */
		@JavascriptInterface
		public void isFormSignature(String context) {
			if("true".equals(context)){
				isFormSignature = true;
			}
		}
		@JavascriptInterface
		public void isMustInputRemark(String context) {
			if("true".equals(context)){
				isMustInputRemark = true;
			}
		}
		@JavascriptInterface
		public void getWorkflowPhrases(String context) {
			phrase = context;
		}
		@JavascriptInterface
		public void getOperation(final String operation) {
			// Parsing runs on the main thread because it clears and refills the operations list
			// that the UI reads. A missing name, callback or type throws JSONException and leaves
			// the list partly filled.
			handler.post(new Runnable() {
				@Override
				public void run() {
					try {
						JSONObject json = new JSONObject(operation);
						JSONArray jsonArr = json.getJSONArray("operations");
						operations.clear();
						for (int i = 0; i < jsonArr.length(); i++) {
							JSONObject jobj = jsonArr.getJSONObject(i);
							OperationBean operationBean = new OperationBean();
							operationBean.setName(jobj.getString("name"));
							operationBean.setCallback(jobj.getString("callback"));
							operationBean.setType(jobj.getString("type"));
							operations.add(operationBean);
						}
						if (!operations.isEmpty()) {
							int count=0;
							// At most three bottom buttons are bound. Example: five operations
							// send indexes 0, 1 and 2, then one more message with index 3 to show
							// the more button.
							if (operations.size() > 3) {
								count = 3;
							}else{
								count = operations.size();
							}
							for (int i = 0; i < count; i++) {
								Message msg = new Message();
								msg.what = UPDATA_BOTTOM_BUTTOM;
								msg.arg1 = i;
								msg.obj = operations.get(i);
								handler.sendMessage(msg);
							}
							if(operations.size()>3){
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
	/**
	 * Downloads a linked file on a worker thread and reports the result to loadHander in a Bundle.
	 */
	private class MyWebViewDownLoadListener implements DownloadListener {
		@Override
		public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
			final String contentType = mimetype;
			String onTime = "false";
			boolean readMode = false;
			doFlowDialog = ProgressDialog.show(getDialogContext(), null, mR.getString(R.string.downloading), true);
			doFlowDialog.show();
			// A PDF is recognised only by a URL ending in .pdf or .PDF. It opens read-only when
			// the operation button is not shown.
			if (url!=null&&(url.endsWith(".pdf") || url.endsWith(".PDF"))) {
				onTime = "true";
				if ((workFlow_bottom!=null&&workFlow_bottom.isShown())) {
					readMode = false;
				} else{
					readMode = true;
				}
			}
			final boolean isOnlyReadMode = readMode;
			final String s1 = onTime;
			final String downLoadPath = url;
			// The file name comes from the "filename" query parameter of the download URL.
			String str = url.substring(url.indexOf("?") + 1);
			String fileName = ActivityUtil.getRequestParameter(str, "filename");
			final String fileName1 = fileName;
			new Thread(){
				public void run() {
					Message message = loadHander.obtainMessage();  
					Bundle bundle = new Bundle();
					bundle.putString("fileName", fileName1);
					DownLoadFile downLoadFile = new DownLoadFile();
					if("true".equals(s1)){
						// PDFs use the PDF downloader and report "ok" with the saved path. Other
						// files report their saved path directly as downtip. An empty result
						// reports "serverError".
						String content = downLoadFile.downloadPdfFileByHttpClient(downLoadPath, ContentTypeToExtension.TranContentType(contentType));
						if(content != null && !"".equals(content)){
							message.setData(bundle);
							bundle.putString("downtip", "ok");
							bundle.putString("pdfPath", content);
							bundle.putBoolean("readMode", isOnlyReadMode);
						}else{
							bundle.putString("downtip", "serverError");
							message.setData(bundle);
						}
					}else{
						String content = downLoadFile.downloadFileByHttpClient(downLoadPath,ContentTypeToExtension.TranContentType(contentType));
						if(content != null && !"".equals(content)){
							bundle.putString("downtip", content);
							message.setData(bundle);
						}else{
							bundle.putString("downtip", "serverError");
							message.setData(bundle);
						}
					}
					// pdfTag tells loadHander whether to take the PDF branch.
					bundle.putString("pdfTag", s1);
					loadHander.sendMessage(message); 

				}
			}.start();
		}
	}
	public interface OnRefreshLeftList{
		public void onRefresthLeftList();
	}
	/**
	 * Main-thread dispatcher for bridge and worker results. The code tests are separate
	 * statements; only WORK_FLOW_TIP shuts out the others through its else.
	 */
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
				if (content != null) {
					// Example: "emobile:Message:Saved:Notice" gives the message "Saved" and the
					// title "Notice". A colon inside either text moves the fields.
					String[] s = content.split(":");
					String message = getStringFromArray(s, 2);
					String title = getStringFromArray(s, 3);
					// The key listener takes every key, including back, and the dialog cannot be
					// cancelled, so only the button closes it.
					new AlertDialog.Builder(getDialogContext())
					.setOnKeyListener(new DialogInterface.OnKeyListener() {
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							return true;
						}
					}).setCancelable(false).setTitle(title).setMessage(message)
					.setPositiveButton(getResources().getString(R.string.sure),
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create().show();
				}
			} else {
				if (msg.what == UPDATE_ELECT_IMAGE && menuWindow != null) {
					menuWindow.setElectImageVisible(msg.obj.toString());
				}
				// A progress dialog is shown only when none exists, so repeated starts do not
				// stack dialogs.
				if (msg.what == FLOW_SATART && doFlowDialog == null) {
					doFlowDialog = ProgressDialog.show(getDialogContext(), "正在处理...", "请稍等...", true, false);
				}
				// Closes the progress dialog and picks the tip from the text before the first
				// colon: "true" means success, anything else failure. Text with no colon leaves
				// the tip empty.
				if (msg.what == FLOW_DO_FINISH) {
					if (doFlowDialog != null) {
						doFlowDialog.cancel();
						doFlowDialog.dismiss();
						doFlowDialog = null;
					}
					String str = msg.obj.toString();
					if (str != null) {
						String tip = "";
						final String[] restults = str.split(":");
						if (restults.length > 1) {
							if ("true".equals(restults[0])) {
								tip = getResources().getString(R.string.flow_scuess);
							} else {
								tip = getResources().getString(R.string.flow_failed);
							}
						}
						new AlertDialog.Builder(getDialogContext())
						.setOnKeyListener(new DialogInterface.OnKeyListener() {
							public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
								return true;
							}
						}).setCancelable(false)
						.setTitle(getResources().getString(R.string.prompt))
						.setMessage(tip)
						.setPositiveButton(getResources().getString(R.string.sure),
								new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								if (menuWindow != null && menuWindow.isShowing()) {
									menuWindow.dismiss();
									menuWindow = null;
								}
								// After OK, the screen finishes on API 17 and above; below that
								// the right pane is emptied. A successful result also broadcasts a
								// list refresh.
								if (getAndroidSDKVersion() >= 17) {
									finish();
								} else {
									ActivityUtil.clearHandWriting();
									FrameActivity.rightArea.removeAllViews();
								}
								if (restults.length > 1 && "true".equals(restults[0])) {
									Intent intent = new Intent("com.calvivik.pad.refreshListReceiver");
									sendBroadcast(intent);
								}
							}
						}).create().show();
					}
				}
				// Pushes the annex and signature flags into an existing window and marks the form
				// as finished there.
				if (msg.what == UPDATE_POP_AnnexUpload) {
					if (menuWindow != null) {
						menuWindow.setIsAnnexUpload(isAnnexUpload);
						menuWindow.setFormFinished(true);
					}
				} else if (msg.what == UPDATE_POP_SignatureAppendfix && menuWindow != null) {
					menuWindow.setIsSignatureAppendfix(isSignatureAppendfix);
					menuWindow.setFormFinished(true);
				}
				// A first page replaces the list. The adapter is created once and reused, and
				// ishavenext "0" marks the list as complete.
				if (msg.what == UPDATA_LIST_VIEW) {
					optionApproves.clear();
					optionApproves.addAll((List<OptionApproveBean>) msg.obj);
					if (loadSignContent.getVisibility() != View.GONE) {
						loadSignContent.setVisibility(View.GONE);
					}
					if (adapter == null) {
						adapter = new OptionApproveMoreAdapter(getDialogContext(), optionApproves, moduleid, scopeid);
						listView.setAdapter(adapter);
						if ("0".equals(ishavenext)) {
							listView.setHasNext(false);
							listView.onMoreComplete(getResources().getText(R.string.load_full));
						}
					} else {
						if ("0".equals(ishavenext)) {
							listView.setHasNext(false);
						} else {
							listView.setHasNext(true);
						}
						adapter.notifyDataSetChanged();
						listView.onRefreshComplete();
					}
					if ("0".equals(ishavenext) && listView.isHasNext()) {
						listView.setHasNext(false);
					}
				} else if (msg.what == MORE_LIST_VIEW) {
					if ("0".equals(ishavenext)) {
						listView.setHasNext(false);
						optionApproves.addAll((List<OptionApproveBean>) msg.obj);
						listView.onMoreComplete(getResources().getText(R.string.load_full));
					} else {
						listView.setHasNext(true);
						optionApproves.addAll((List<OptionApproveBean>) msg.obj);
						listView.onMoreComplete();
					}
				} else if (msg.what == UPDATA_BOTTOM_BUTTOM) {
					if (workFlow_bottom != null && workFlow_bottom.getVisibility() == View.INVISIBLE) {
						workFlow_bottom.setVisibility(View.VISIBLE);
					}
					int i = msg.arg1;
					if (i < 3) {
						OperationBean operationBean = (OperationBean) msg.obj;
						if (i == 0) {
							setButtomVisable(MainFlowActivity.first, operationBean);
						} else if (i == 1) {
							setButtomVisable(MainFlowActivity.second, operationBean);
						} else if (i == 2) {
							setButtomVisable(MainFlowActivity.third, operationBean);
						}
					} else {
						MainFlowActivity.more.setVisibility(View.VISIBLE);
						if (!moreHasListener) {
							MainFlowActivity.more.setOnClickListener(new View.OnClickListener() {
								public void onClick(View arg0) {
									initPop();
									showOrHidePop(MainFlowActivity.bottom_operation, true);
									moreHasListener = true;
								}
							});
						}
					}
				} else if (msg.what == UPDATA_SELECTED_IMAGE) {
					// Builds a one-fifth thumbnail of selectedImagePath. It gives the thumbnail
					// the pending key and the path from msg.obj, then clears the key.
					if (selectedImagePath != null) {
						String imagePath = msg.obj.toString();
						Bitmap bitmap = BitmapFactory.decodeFile(selectedImagePath);
						if (bitmap != null) {
							Bitmap newBitmap = zoomBitmap(bitmap, bitmap.getWidth() / 5, bitmap.getHeight() / 5);
							bitmap.recycle();
							DelImageView imageView = (DelImageView) View.inflate(FlowActivity.this, R.layout.picture_image, null);
							imageView.setImageBitmap(newBitmap);
							menuWindow.setPichureLayout(imageView, currPicUploadKey, imagePath);
							currPicUploadKey = null;
						}
					}
				} else if (msg.what == UPDATA_SELECTED_HANDSIGN) {
					// A null handSignImagePath clears the signature preview.
					menuWindow.setSignHand(handSignImagePath);
				} else if (msg.what == UPDATA_VOICE) {
					if (msg.obj != null) {
						menuWindow.setSingLayoutVisable(View.VISIBLE);
					} else {
						menuWindow.setSingLayoutVisable(View.GONE);
					}
				} else if (msg.what == WEBVIEW_LOAD_JS) {
					// Asks the page for its operation list; the answer comes back through
					// getOperation.
					webView.loadUrl("javascript:window.showhtml.getOperation(window.getOperationList());");
				} else if (msg.what == WEBVIEW_FINISHED) {
					// Marks the host's flow tab as checked, hides the loading text and closes any
					// progress dialog.
					if (MainFlowActivity.slideGuideMenu != null) {
						MainFlowActivity.slideGuideMenu.getFlowButton().setTextColor(getResources().getColorStateList(R.drawable.menu_check_txt));
						MainFlowActivity.slideGuideMenu.getFlowButton().setChecked(true);
						MainFlowActivity.slideGuideMenu.getChartButton().setTextColor(getResources().getColorStateList(R.drawable.menu_check_txt));
						MainFlowActivity.slideGuideMenu.getStatueButton().setTextColor(getResources().getColorStateList(R.drawable.menu_check_txt));
					}
					if (loading != null && loading.getVisibility() != View.GONE) {
						loading.setVisibility(View.GONE);
					}
					if (doFlowDialog != null) {
						doFlowDialog.cancel();
						doFlowDialog.dismiss();
						doFlowDialog = null;
					}
				}
			}
		}
	};
	/**
	 * Overrides dispatchMessage, so every message is handled here whatever its code.
	 */
	private Handler loadHander = new Handler() {
		public void dispatchMessage(android.os.Message msg) {

			// Reads downtip: null shows a failure toast; "ok" with pdfTag "true" opens the PDF;
			// "serverError" and "error" show toasts; any other value is the path of a saved file.
			String  downtip = msg.getData().getString("downtip");
			String fileName = msg.getData().getString("fileName");
			if(downtip == null){
				FlowActivity.this.DisplayToast(mR.getString(R.string.download_fail_try_again));
			}else if (downtip.equals("ok") && "true".equals(msg.getData().getString("pdfTag"))) {
				// The annotation screen is started through the dialog context with request code
				// 1111. Its result comes back to the 1111 branch of onActivityResult.
				Bundle bundle = msg.getData();
				String pdfPath = bundle.getString("pdfPath");
				boolean readMode = bundle.getBoolean("readMode");
				if(pdfPath != null){
					File file = new File(pdfPath);
					if(file.exists()){
						Uri uri = Uri.parse(file.getAbsolutePath());
						Intent intent = new Intent(FlowActivity.this, AnnotatePDFActivity.class);
						intent.setAction(Intent.ACTION_VIEW);
						intent.setData(uri);
						intent.putExtra("readMode", readMode);
						//传PDF路径
						intent.putExtra("pdfPath", pdfPath);
						((Activity)getDialogContext()).startActivityForResult(intent, 1111);
					}
				}
			}else if(!downtip.equals("ok")){
				if(downtip.equals("serverError")){
					FlowActivity.this.DisplayToast(mR.getString(R.string.download_fail_try_again));
				}else if(downtip.equals("error")){
					FlowActivity.this.DisplayToast(mR.getString(R.string.file_format_error));
				}else{
					// The extension is chosen from the file name's type, and the file is renamed
					// with it before an app is asked to open it.
					String contentType = ActivityUtil.fileType(fileName);
					String path = downtip;
					Message message = handler.obtainMessage();  
					Bundle bundle = new Bundle();
					DownLoadFile downLoadFile = new DownLoadFile();
					File file = new File(path);
					file.renameTo(new File(path + ContentTypeToExtension.TranContentType(contentType)));
					path = path + ContentTypeToExtension.TranContentType(contentType);
					//如果contenttype为text/html则按网页文件打开
					if(contentType=="text/html"){
						try {
							Intent intent = downLoadFile.getHtmlFileIntent(path, contentType);
							// The viewer is started only when some installed app can handle the
							// intent.
							if(ActivityUtil.isExistIntentCanResponse(intent, FlowActivity.this)){
								FlowActivity.this.startActivity(intent);
							}
							bundle.putString("downtip", "ok");
						} catch (ActivityNotFoundException anf) {
							bundle.putString("downtip", "error");
						}	
					}else{
						try {
							Intent intent = downLoadFile.getFileIntent(path, contentType);
							if(ActivityUtil.isExistIntentCanResponse(intent, FlowActivity.this)){
								FlowActivity.this.startActivity(intent);
							}
							bundle.putString("downtip", "ok");
						} catch (ActivityNotFoundException anf) {
							bundle.putString("downtip", "error");
						}
					}
					message.setData(bundle);
				}			
				
			}
			// The download progress dialog is closed in every case.
			if(doFlowDialog != null){
				doFlowDialog.cancel();
				doFlowDialog = null;
			}
		};
	};
	
	
	/**
	 * Scales to the exact target size with filtering. Example: 1000 by 800 scaled to 200 by 160
	 * uses factors of 0.2 in each direction.
	 */
	private Bitmap zoomBitmap(Bitmap bitmap, int newWidth, int newHeight)
	{
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		
        Matrix matrix = new Matrix();
        
        float scaleWidth = ((float) newWidth) / w;   
        float scaleHeight = ((float) newHeight) / h; 
        
        matrix.postScale(scaleWidth, scaleHeight);
          
        Bitmap newbmp = Bitmap.createBitmap(bitmap, 0, 0, w, h,  matrix, true);   
        
        return newbmp;   

   }

	/**
	 * The host passes its activity results here, which covers requests started through
	 * getDialogContext.
	 */
	@Override
	public void onTabActivityResult(int requestCode, int resultCode,Intent data) {
		onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Returns the first value for the key, or null when the key is absent.
	 */
	private String getRequestParameter(String query, String key) {
		Map<String, List<String>> paras = parseRequestQuerys(query);
		return paras.get(key) == null ? null : paras.get(key).get(0);
	}
	
	/**
	 * Splits on '&' and then on the first '='. Example: "module=3&scope=7&module=4" maps module to
	 * [3, 4]. A pair without a value is skipped, a value may contain further '=' signs, and values
	 * are not URL-decoded.
	 */
	private Map<String, List<String>> parseRequestQuerys(String query) {
		Map<String, List<String>> paras = new HashMap<String, List<String>>();
	    String[] ss = StringUtils.split(query, '&');
	    for (String s : ss) {
	    	String[] para = StringUtils.split(s, "=", 2);
	        if (para == null || para.length != 2) {
	        	continue;
	        }
	        List<String> values = paras.get(para[0]);
	        if (values == null) {
	           	values = new ArrayList<String>();
	        }
	        values.add(para[1]);
	        paras.put(para[0], values);
	    }
	    return paras;
	}
}
