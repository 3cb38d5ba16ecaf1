/*
 * Shows a server web page from the "url" extra in a WebView and connects it to native features
 * through three JavaScript bridges: jsinterface, mobileInterface and showhtml. Page links that use
 * custom schemes are caught in shouldOverrideUrlLoading and open a handwriting pad, audio
 * recording or playback, a photo-upload popup, dial, SMS or mail screens, or workflow screens.
 * Each upload (handwriting PNG, recorded audio, photo) runs through EMobileTask.doAsync and then
 * calls a page function whose name is kept in jsMethod, passing an "emobile:upload:<key>"
 * reference. The fields jsMethod, inputID, spanID, uploadKey, speechFlag and paletteFlag carry
 * state from the intercepted URL to the later activity result or upload callback, so a matching
 * URL must set them before that work finishes. File downloads run on a worker thread and post
 * their outcome to the handler field, which renames the file and opens it.
 */
package com.calvivik.pad;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomButtonsController;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.calvivik.pad.adapter.GridViewAdapterColor;
import com.calvivik.pad.adapter.GridViewAdapterSize;
import com.calvivik.view.base.BaseLoginedActivity;
import com.calvivik.view.http.EMobileHttpClient;
import com.calvivik.view.task.Callback;
import com.calvivik.view.task.EMobileTask;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.AppClose;
import com.calvivik.view.util.Constants;
import com.calvivik.view.util.ContentTypeToExtension;
import com.calvivik.view.util.DownLoadFile;
import com.calvivik.view.util.ImageUtils;
import com.calvivik.view.util.JavascriptInterface;
import com.calvivik.view.util.StringUtil;
import com.calvivik.view.util.WebViewCookieManager;
import com.calvivik.pad.widget.HandWritingView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
public class WebViewActivity extends BaseLoginedActivity implements
		android.view.View.OnClickListener {
	private static final String TAG = "WebViewActivity";
	// Page address from the "url" extra; it is loaded in _onCreate and also receives the
	// JSESSIONID cookie.
	private String url;
	// Last URL that reached the final branch of shouldOverrideUrlLoading without returning
	// earlier.
	private String currUrl;
	private boolean isDisplayRight;
	private WebView webView;
	// Module id from the "module" extra, set to "" when absent, so later equals calls never see
	// null; it selects the window width, left-button behaviour and GPS use.
	private String moduleid;
	private String scopeid;
	private int winWidth;
	private int winHeight;
	// Set to this in _onCreate; the anonymous handlers and async callbacks use it as their Context
	// and as the activity that starts others.
	public WebViewActivity webViewActivity = null;
	// Container of the handwriting pad; it is shown or hidden by "sign:" and "emobile:palette"
	// links and by the pad's own buttons.
	private RelativeLayout sing;
	private HandWritingView mHandWriteEditor;
	private Button changePenBtn;
	private Button saveBtn;
	private ImageButton editorCloseBtn;
	private Button clearBtn;
	private Button revocationBtn;

	private LinearLayout optionsLinearLayout;
	private GridView optionGridView;
	private GridView colorGridView;
	private TextView percent;
	private TextView textSize;
	private TextView textColor;

	private GridViewAdapterSize adapterSize;
	private GridViewAdapterColor adapterColor;

	// True while the pad is open for an "emobile:palette" request; uploadBase64 checks it to write
	// an image tag, and saveData and the pad buttons reset it.
	boolean paletteFlag = false;
	// True from the speech request until the audio upload callback; onResume and handleAuduio use
	// it to decide whether a recording is waiting to be uploaded.
	boolean speechFlag = false;

	boolean isColor = false;
	// ARGB pen colours indexed by position in colorGridView, so index 0 (opaque black) is the
	// colour preselected in _onCreate.
	private final int[] colors = { 0xff000000, 0xffff0000, 0xff0000ff,
			0xffffff00, 0xff00ff00, 0xff888888 };

	// Pen widths indexed by position in optionGridView; tapping position 2, for example, sets
	// width 8.
	private final int[] sizes = { 2, 5, 8, 11, 14 };

	private boolean isclear = false;

	// Id of the page input element taken from the latest "emobile:" URL; the speech branch
	// overwrites it with the fourth URL segment.
	private String inputID;

	private TextView title;

	private Button leftbutton;

	private RelativeLayout top;

	// Top of the window's visible frame, read in _onCreate and added to the popup's position
	// arguments.
	private int statusBarHeight;

	private Button rightbutton;

	private boolean isFromFlowActivity;
	private LayoutInflater mInflater;

	// Upload popup, created lazily by initPopView; the upload branch sets it to null so each
	// "emobile:upload" link builds a fresh one.
	private PopupWindow pop;
	// Page element id passed back to the page in photo-upload and clear callbacks.
	private String spanID;
	// Name of the page function that receives upload results, taken from the third segment of an
	// "emobile:" URL.
	private String jsMethod;

	private LinearLayout mLoadingLayout;

	// Name of the page function that the popup's clear option calls with spanID; it comes from the
	// sixth URL segment.
	private String jsMethod1;

	// Set after a photo upload so that a later successful clear() calls setAppendix and closes the
	// popup instead of clearing handwriting or audio.
	private boolean isAttached;

	// Fresh id from StringUtil.getUid for each upload; clear() sends it as the uploadID to delete
	// and the player receives it.
	private String uploadKey;

	// Request code used when the audio player is started for a result, and matched in
	// onActivityResult.
	private int PLAY_AUDIO_REQUEST = 100;
	// Path of the current recording, shared statically; while it is null, onResume and
	// deleteRecordFile fall back to the default record.mp3 under the SD path.
	public static String currentRecordPath = null;

	// Key/value store that the page writes through window.jsinterface.set and native code reads
	// with js.get; its handler also receives message codes 2500 and 2600.
	JavascriptInterface js;
	boolean isNeedSave = true;
	boolean isOK = true;

	private String playOnlyValue;

	// True when the player was opened to play an existing file rather than to record; onResume
	// skips deleting the default file in that case.
	boolean isToPlay;
	public static final int UPDATA_LEFTBUTTON_TITLE = 2800;
	public static final String IS_BACK_EXIT = "back_exit";

	private boolean isNotFlow;

	private LocationManager locationManager;

	private LocationClient locationClient;
	private MobileLocationListener locationListener;
	// Last received coordinates; both stay 0.0 until the location listener gets its first fix.
	private double lat;
	private double lng;

	boolean isDialogShowed;
	// Set when the audio upload fails; clear() then skips the server delete if audio is being
	// cleared.
	boolean isUploadFailure;
	// Set when the player reports "clearAudio"; while it is true, onResume skips both the upload
	// and the time-limit dialog.
	private boolean isClearAudio;

	// Value of the page's speech input field; empty or null means no audio is stored on the server
	// yet.
	private String haveAudio;

	private ProgressDialog progressDialog;

	// Last progress value passed to onProgressChanged.
	int laststatus = 0;

	RelativeLayout webViewRoot;

	// Reads the intent extras and registers the bridge handler, then lets the base class decide
	// whether to go on; returning false stops before any view is set. On success it sizes the
	// window, binds the pad and header buttons, configures the WebView (user agent, cache,
	// cookies, zoom, clients, bridges), loads the URL, and starts GPS setup for module 11.
	@Override
	public boolean _onCreate(Bundle savedInstanceState) {
		// Registers with AppClose so a global close or logout can reach this activity; onDestroy
		// removes it.
		AppClose.getInstance().Add(this);

		// The handler is created before js exists, but handleMessage runs only after messages
		// arrive, when js has been assigned.
		js = new JavascriptInterface(new Handler() {
			@Override
			public void handleMessage(android.os.Message msg) {
				// Code 2500 follows the speech link, which had the page store its input value
				// under speak_set.
				if (msg.what == 2500) {
					// 录音
					haveAudio = js.get("speak_set");
					Log.i("devuser", "base64cord---->" + haveAudio);
					speechFlag = true;
					sing.setVisibility(View.GONE);
					String recordPath = getSDPath();

					if (recordPath != null) {
						File dir = new File(recordPath
								+ "/Android/data/com.calvivik.view/record/");

						if (!dir.exists()) {
							dir.mkdir();
						}
						// Every recording uses the same file name, so a new recording replaces any
						// older local one.
						currentRecordPath = dir.getPath() + "/record.mp3";
						// 开始录音了
						Intent intent = new Intent();
						// Empty field with a local file: play it with uploadFailure "1" so the
						// player treats it as not yet uploaded; with no file, record a new one. A
						// non-empty field plays the local file with uploadID, or records again if
						// no file exists.
						if (haveAudio == null || haveAudio.length() == 0) {
							isToPlay = false;
							File file = new File(currentRecordPath);

							if (file.exists()) {
								isToPlay = true;
								intent.putExtra("flag", "play");
								intent.putExtra("uploadFailure", "1");
								intent.putExtra("currentRecordPath",
										currentRecordPath);
								intent.setClass(webViewActivity,
										AudioRecordActivity.class);
								webViewActivity.startActivityForResult(intent,
										PLAY_AUDIO_REQUEST);

							} else {
								intent.putExtra("flag", "record");
								intent.putExtra("currentRecordPath",
										currentRecordPath);
								intent.setClass(webViewActivity,
										AudioRecordActivity.class);

								webViewActivity.startActivity(intent);
							}

						} else {
							File file = new File(currentRecordPath);
							if (!file.exists()) {
								isToPlay = false;
								intent.putExtra("flag", "record");
								intent.putExtra("currentRecordPath",
										currentRecordPath);
								intent.setClass(webViewActivity,
										AudioRecordActivity.class);

								webViewActivity.startActivity(intent);
							} else {
								isToPlay = true;
								// 播放录音
								intent.putExtra("flag", "play");
								intent.putExtra("uploadID", uploadKey);
								intent.putExtra("currentRecordPath",
										currentRecordPath);
								intent.setClass(webViewActivity,
										AudioRecordActivity.class);
								webViewActivity.startActivityForResult(intent,
										PLAY_AUDIO_REQUEST);
							}
						}
					} else {
						DisplayToast("No SDCard!");
					}
				} else if (msg.what == 2600) {
					isToPlay = true;
					// 播放转换后的二进制
					playOnlyValue = js.get("playonly_set");
					Log.i("devuser", "playonly_set---->" + playOnlyValue);
					if (playOnlyValue == null) {
						return;
					}
					String recordPath = getSDPath();
					if (recordPath != null) {
						File dir = new File(recordPath
								+ "/Android/data/com.calvivik.view/record/");
						if (!dir.exists()) {
							dir.mkdir();
						}
						final File file = new File(dir, "play.mp3");
						if (playOnlyValue != null
								&& playOnlyValue.contains("emobile:upload")) {
							// A reference such as "emobile:upload:abc" splits on ':' into three
							// parts, so GUID is "abc", and the file is fetched with
							// method=getupload.
							String[] urlMarks = playOnlyValue.split(":");
							String GUID = urlMarks[2];
							final String url = Constants.serverAdd
									+ "?method=getupload&uploadID=" + GUID
									+ "&sessionkey=" + Constants.sessionKey;
							Log.i("devuser", "url------>" + Constants.serverAdd
									+ "?method=getupload&uploadID=" + GUID);
							// The download runs off the UI thread; the callback closes the
							// progress dialog that the play link opened and starts the player on
							// the downloaded path, or shows a failure toast when DownloadMedia
							// returned null.
							EMobileTask
									.doAsync(
											webViewActivity,
											null,
											null,
											new Callable<String>() {

												@Override
												public String call()
														throws Exception {
													EMobileHttpClient client = EMobileApplication.mClient;
													String result = client
															.DownloadMedia(
																	url,
																	file.getAbsolutePath());
													if (result != null) {
														Log.i("devuser",
																"下载成功");
													} else {
														Log.i("devuser",
																"下载失败");
													}
													return result;
												}

											},
											new com.calvivik.view.task.Callback<String>() {

												@Override
												public void onCallback(
														String pCallbackValue) {
													dismissProgrssDialog();
													if (pCallbackValue != null) {
														Intent intent = new Intent();
														intent.putExtra("flag",
																"playOnly");
														intent.putExtra(
																"currentRecordPath",
																pCallbackValue);
														intent.setClass(
																webViewActivity,
																AudioRecordActivity.class);

														webViewActivity
																.startActivity(intent);
														Log.i("WebViewActivity",
																"uploadFile "
																		+ pCallbackValue);
													} else {
														DisplayToast("录音下载播放失败");
													}
												}
											});
						} else {
							// 将base64转换为二进制
							byte[] buffer = Base64
									.decode(playOnlyValue, Base64.DEFAULT);
							try {
								FileOutputStream fos = new FileOutputStream(
										file);
								fos.write(buffer);
								fos.close();
							} catch (Exception e) {
								e.printStackTrace();
							}
							dismissProgrssDialog();
							Intent intent = new Intent();
							intent.putExtra("flag", "playOnly");
							intent.putExtra("currentRecordPath",
									file.getAbsolutePath());
							intent.setClass(webViewActivity,
									AudioRecordActivity.class);

							webViewActivity.startActivity(intent);
						}
					} else {
						DisplayToast("No SDCard!");
					}
				}
				super.handleMessage(msg);
			}
		});
		webViewActivity = this;
		Intent intent = getIntent();
		url = intent.getStringExtra("url");
		isFromFlowActivity = intent.getBooleanExtra("isFromFlowActivity",
				false);
		isNotFlow = intent.getBooleanExtra("isNotFlow", false);
		String titleStr = intent.getStringExtra("title");
		moduleid = intent.getStringExtra("module");
		if (moduleid == null) {
			moduleid = "";
		}
		scopeid = intent.getStringExtra("scopeid");
		if (scopeid == null) {
			scopeid = "";
		}

		isDisplayRight = intent.getBooleanExtra("isDisplayRight", false);
		Log.i("WebViewActivity", "moduleid : " + moduleid + " , scopeid : "
				+ scopeid);
		// The base class can refuse (for example when the login state requires it); returning
		// false then leaves the activity without content.
		if (super._onCreate(savedInstanceState)) {
			// On API 17 and above, with isDisplayRight, the window is pinned to the right. Listed
			// modules take the right area's width; others take screen width minus the nav menu, so
			// 1280 px minus 200 px gives 1080.
			if (getAndroidSDKVersion() >= 17 && isDisplayRight) {
				// 在右边打开时设置窗口宽度和位置
				WindowManager.LayoutParams p = getWindow().getAttributes();
				if ("".equals(moduleid)
						|| moduleid.equals("1") || moduleid.equals("2")
						|| moduleid.equals("3") || moduleid.equals("6")
						|| moduleid.equals("7") || moduleid.equals("8")
						|| moduleid.equals("9") || moduleid.equals("10")
						|| moduleid.equals("12")) {

					p.width = FrameActivity.rightArea.getWidth();
				} else {

					DisplayMetrics dm = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(dm);
					p.width = dm.widthPixels
							- FrameActivity.navmenu.getWidth();
				}

				p.gravity = Gravity.RIGHT;
				getWindow().setAttributes(p);
			}

			setContentView(R.layout.show_detail);
			
			webViewRoot = (RelativeLayout) findViewById(R.id.webview_root);
			// Alpha 180 of 255 leaves the root background partly see-through.
			webViewRoot.getBackground().setAlpha(180);

			mLoadingLayout = (LinearLayout) findViewById(R.id.fullscreen_loading_style);
			title = (TextView) findViewById(R.id.text_detail_top_middle);
			webView = (WebView) findViewById(R.id.detail_webview);
			leftbutton = (Button) findViewById(R.id.btn_detail_top_leftBtn);
			rightbutton = (Button) findViewById(R.id.btn_detail_top_rightBtn);
			percent = (TextView) findViewById(R.id.current_percent);

			title.setText(titleStr);
			// 手写签批控件
			sing = (RelativeLayout) findViewById(R.id.detail_sign);
			mHandWriteEditor = (HandWritingView) findViewById(R.id.detail_inkEditior);
			mHandWriteEditor.emptyWall();
			// Any touch on the canvas hides the pen options; returning false lets the
			// HandWritingView still draw the stroke.
			mHandWriteEditor.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					optionsLinearLayout.setVisibility(View.GONE);
					return false;
				}
			});
			changePenBtn = (Button) findViewById(R.id.detail_change_pen_btn);
			saveBtn = (Button) findViewById(R.id.detail_save_btn);
			editorCloseBtn = (ImageButton) findViewById(R.id.detail_close_btn);
			clearBtn = (Button) findViewById(R.id.detail_clear_notes_btn);
			revocationBtn = (Button) findViewById(R.id.detail_revocation_note_btn);

			optionGridView = (GridView) findViewById(R.id.optionGridView);
			colorGridView = (GridView) findViewById(R.id.colorGridView);
			textSize = (TextView) findViewById(R.id.textsize);
			textColor = (TextView) findViewById(R.id.textcolor);

			optionsLinearLayout = (LinearLayout) findViewById(R.id.optionsLinearLayout);
			// Pen options start hidden; the change-pen button toggles them.
			optionsLinearLayout.setVisibility(View.INVISIBLE);

			adapterColor = new GridViewAdapterColor(this, colors);

			adapterColor.setCurrentIndex(0);

			adapterSize = new GridViewAdapterSize(this, sizes);

			// The column count equals the item count, so each grid shows its choices in a single
			// row.
			optionGridView.setNumColumns(adapterSize.getCount());
			optionGridView.setAdapter(adapterSize);
			optionGridView
					.setOnItemClickListener(new OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							mHandWriteEditor.setPaintSize(sizes[position]);
							adapterSize.setCurrentIndex(position);
							adapterSize.notifyDataSetChanged();
						}

					});

			colorGridView.setNumColumns(adapterColor.getCount());
			colorGridView.setAdapter(adapterColor);
			colorGridView
					.setOnItemClickListener(new OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							mHandWriteEditor.setPaintColor(colors[position]);
							adapterColor.setCurrentIndex(position);
							adapterColor.notifyDataSetChanged();
						}

					});

			// From a flow screen the button only closes: finish on API 17 and above, otherwise it
			// empties the shared right area. Other cases delete the recording, ask the page's
			// doLeftButton, and then close as the module rules decide.
			leftbutton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					if (isFromFlowActivity) {
						if (getAndroidSDKVersion() >= 17) {
							finish();
						} else {
							FrameActivity.rightArea
									.removeAllViews();
						}

					} else {
						deleteRecordFile();
						// The page's doLeftButton() result is stored under "doLeftButton" so it
						// can be read back below.
						webView.loadUrl("javascript:window.jsinterface.set('doLeftButton',window.doLeftButton())");
						try {
							// This pause gives the page script time to store its value before
							// js.get reads it.
							Thread.sleep(200);
						} catch (InterruptedException e) {
						}
						// For module -2 the view closes only when the page returned nothing, "",
						// "BACK" or "undefined"; any other answer leaves it open so the page can
						// handle the action itself.
						if ("-2".equals(moduleid)) {
							String doLeftButtonStr = js
									.get("doLeftButton");
							if (doLeftButtonStr == null
									|| doLeftButtonStr.equals("")
									|| doLeftButtonStr.equals("BACK")
									|| doLeftButtonStr
											.equals("undefined")) {
								if (getAndroidSDKVersion() >= 17
										&& isDisplayRight) {
									finish();
								} else {
									FrameActivity.rightArea
											.removeAllViews();
									mLoadingLayout
											.setVisibility(View.GONE);
									webView.setVisibility(webView.VISIBLE);
								}
							}
						}else if("6".equals(moduleid)){
							// Module 6 first selects the tab tagged moduleid+scopeid, opens the
							// left panel and dismisses the frame popup, then closes like the other
							// modules.
							MainActivity.mHost.setCurrentTabByTag(moduleid
									+ scopeid);
								
							FrameActivity.leftAreaPanel.setOpen(true, false);
							if (FrameActivity.pw != null
									&& !moduleid.equals(Constants.MORE_MODULE)) {
								FrameActivity.pw.dismiss();
							}
							if (getAndroidSDKVersion() >= 17
									&& isDisplayRight) {
								finish();
							} else {
								FrameActivity.rightArea
										.removeAllViews();
								mLoadingLayout
										.setVisibility(View.GONE);
								webView.setVisibility(webView.VISIBLE);
							}

						} else {

							if (getAndroidSDKVersion() >= 17
									&& isDisplayRight) {
								finish();
							} else {
								FrameActivity.rightArea
										.removeAllViews();
								mLoadingLayout
										.setVisibility(View.GONE);
								webView.setVisibility(webView.VISIBLE);
							}
						}
					}
				}
			});

			rightbutton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// The right button closes only when the page's doRightButton() result is null,
					// "" or "BACK".
					webView.loadUrl("javascript:window.jsinterface.set('doRightButton',window.doRightButton())");
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
					}
					String doRightButtonStr = js
							.get("doRightButton");
					if (doRightButtonStr == null
							|| doRightButtonStr.equals("")
							|| doRightButtonStr.equals("BACK")) {
						finish();
						mLoadingLayout.setVisibility(View.GONE);
						webView.setVisibility(webView.VISIBLE);
					}
				}
			});
			editorCloseBtn.setOnClickListener(this);
			clearBtn.setOnClickListener(this);
			revocationBtn.setOnClickListener(this);
			changePenBtn.setOnClickListener(this);
			saveBtn.setOnClickListener(this);

			// Colour 0 is fully transparent, so the root's translucent background shows through
			// the page.
			webView.setBackgroundColor(0);
			webView.getSettings().setBlockNetworkImage(false);
			try {
				// The server sees "E-Mobile/" plus the app version in front of a fixed browser
				// suffix; if getVersionName throws, the default user agent stays.
				String uastring = "E-Mobile/"
						+ getVersionName()
						+ " (Linux;U;Android 2.2.1;zh-CN;Nexus One Build.FRG83) AppleWebKit/553.1(KHTML,like Gecko) Version/4.0 Mobile Safari/533.1";

				webView.getSettings().setUserAgentString(uastring);
			} catch (Exception e) {
				e.printStackTrace();
			}

			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setBuiltInZoomControls(false);
			
			// New-workflow pages always bypass the cache; other pages read from cache first only
			// when the config's preload flag is "1".
			boolean isCache = intent.getBooleanExtra("isNewWorkFlow", false);
			if (isCache) {
				webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			} else {
				// 预先加载离线包
				if ("1".equals(Constants.config.preload)) {
					webView.getSettings().setCacheMode(
							WebSettings.LOAD_CACHE_ELSE_NETWORK);
				} else {
					webView.getSettings().setCacheMode(
							WebSettings.LOAD_NO_CACHE);
				}
			}

			// The session cookie is set for the page URL before loadUrl, so the first request
			// already carries JSESSIONID.
			CookieSyncManager.createInstance(this);
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptCookie(true);
			cookieManager.setCookie(url, "JSESSIONID="
					+ Constants.sessionKey);
			CookieSyncManager.getInstance().sync();

			// Built-in zoom is switched on to allow pinch zoom, and disableZoomController then
			// hides the on-screen buttons.
			webView.getSettings().setBuiltInZoomControls(true);
			disableZoomController(webView);
			// 启用插件
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);

			webView.setWebViewClient(new ListWebViewClient());
			webView.setWebChromeClient(new ListWebChromeClient());
			// The page reaches these objects as window.mobileInterface, window.showhtml and
			// window.jsinterface.
			webView.addJavascriptInterface(new MobileInterface(),
					"mobileInterface");
			webView.addJavascriptInterface(new WebViweFinishDo(), "showhtml");
			webView.setDownloadListener(new MyWebViewDownLoadListener());
			WebViewCookieManager.setCookie(webViewActivity, url);
			webView.addJavascriptInterface(js, "jsinterface");
			// Loading starts here; onProgressChanged reaching 100 later sets up the header buttons
			// and shows the page.
			webView.loadUrl(url);

			WindowManager winManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			// The window size becomes the decode target when photos are prepared for upload.
			winWidth = winManager.getDefaultDisplay().getWidth();
			winHeight = winManager.getDefaultDisplay().getHeight();

			top = (RelativeLayout) findViewById(R.id.top);
			Rect frame = new Rect();
			getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
			statusBarHeight = frame.top;
			// GPS is set up only for module 11 with config opengps "1"; onResume starts the client
			// under the same condition, so locationClient exists whenever it is started.
			if (moduleid != null && moduleid.equals("11")
					&& "1".equals(Constants.config.opengps)) {
				initGps();
			}
			return true;
		}

		return false;
	}

	/**
	 * 禁止WebView自带的缩放控制
	 * 
	 * @param webView
	 */
	private void disableZoomController(WebView webView) {
		// API 11 and above can hide the zoom buttons directly; older versions go through a
		// reflection lookup.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			webView.getSettings().setDisplayZoomControls(false);
		} else {
			getControlls();
		}
	}

	private void getControlls() {
		// Any reflection failure is printed and ignored, so the view keeps working without the
		// lookup.
		try {
			Class<?> webview = Class.forName("android.webkit.WebView");
			Method method = webview.getMethod("getZoomButtonsController");
			ZoomButtonsController controller = (ZoomButtonsController) method.invoke(this, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Builds the location client and registers the listener that fills lat and lng; locating
	// starts in onResume and stops in onDestroy.
	public void initGps() {
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		locationClient = new LocationClient(getApplication()); // 声明LocationClient类
		locationListener = new MobileLocationListener();

		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setAddrType("all");// 返回的定位结果包含地址信息
		option.setCoorType("bd09ll");// 返回的定位结果是百度经纬度
		option.setScanSpan(10000);// 设置发起定位请求的间隔时间为10000ms
		option.disableCache(true);// 禁止启用缓存定位
		option.setPriority(1);
		locationClient.setLocOption(option);
		locationClient.registerLocationListener(locationListener); // 注册监听函数

	}

	// Shown on resume after AudioRecordActivity reports the recording limit. OK uploads the
	// recording through handleAuduio; Cancel deletes the file so nothing is uploaded.
	protected void showRecodLimitTimeDialog() {
		// When the activity is embedded, its parent is used so the dialog attaches to the visible
		// window.
		Context context = getParent();
		if (context == null) {
			context = this;
		}
		AlertDialog.Builder builer = new AlertDialog.Builder(
				context);

		builer.setTitle("提示");
		builer.setMessage("超时，最多录300秒");

		builer.setPositiveButton(getResources().getString(R.string.sure),
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						handleAuduio();
					}
				});
		builer.setNegativeButton(getResources().getString(R.string.cancel),
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						File file = new File(currentRecordPath);
						if (file.exists()) {
							file.delete();
						}
					}
				});
		AlertDialog dialog = builer.create();
		isDialogShowed = true;
		dialog.show();
	}

	@Override
	protected void onResume() {
		Log.i("devuser",
				"WebViewActivity onresume------------isClearAudio----------------"
						+ isClearAudio);
		super.onResume();
		if (speechFlag && currentRecordPath == null && !isToPlay) {
			String path = null;
			String recordPath = getSDPath();

			if (recordPath != null) {
				File dir = new File(recordPath
						+ "/Android/data/com.calvivik.view/record/");

				if (!dir.exists()) {
					dir.mkdir();
				}
				path = dir.getPath() + "/record.mp3";
			}
			if (path != null) {
				File file = new File(path);
				if (file.exists()) {
					file.delete();
				}
			}
		}

		if (!isClearAudio) {
			if (speechFlag && AudioRecordActivity.isLimited) {
				showRecodLimitTimeDialog();
			} else {
				handleAuduio();
				if ("11".equals(moduleid)
						&& "1".equals(Constants.config.opengps)) {
					// 开始定位
					locationClient.start();
				}

			}
		}
	}

	/***
	 * GPS定位 设置提示框
	 */
	private void openGPS() {
		// Prompts only when the GPS provider is off; confirming opens the system location
		// settings.
		if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			Context context = getParent();
			if (context == null) {
				context = this;
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage("GPS定位未开启，是否确认开启？");
			builder.setTitle("提示");
			builder.setPositiveButton("确认",
					new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent myIntent = new Intent(
									Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							startActivity(myIntent);
							dialog.dismiss();
						}
					});
			builder.setNegativeButton("取消",
					new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// GPS未打开
							dialog.dismiss();
						}
					});
			builder.create().show();
		}
	}

	// Uploads the recording only when a speech request is pending and a path is set; after that
	// check it always passes the ecologyAttachment folder under external storage to delFiles.
	private void handleAuduio() {
		if (speechFlag && currentRecordPath != null) {
			final File recordFile = new File(currentRecordPath);
			showProgrssDialog("正在上传...", "请稍等...");
			EMobileTask.doAsync(webViewActivity, null, null,
					new Callable<String>() {

						@Override
						public String call() throws Exception {
							// uploadKey is set on the worker thread before the request; the
							// callback later reads the same value to build the page reference.
							uploadKey = StringUtil.getUid();
							EMobileHttpClient client = EMobileApplication.mClient;
							final String url = Constants.serverAdd
									+ "?sessionkey="
									+ Constants.sessionKey;
							Log.i("WebViewActivity", Constants.serverAdd + "/");
							Map<String, String> params = new HashMap<String, String>();
							String uploadContentType = "audio/amr";
							params.put("uploadFileName", recordFile.getName());
							params.put("uploadContentType", uploadContentType);
							params.put("uploadKey", uploadKey);
							params.put("method", "upload");
							JSONObject object;
							try {
								object = client.uploadMediaFile(url, params,
										recordFile);
							}  catch (Exception e) {
								return null;
							}

							// A response containing an "upload" array counts as success, and the
							// file name is returned as the callback value.
							if (object.getJSONArray("upload") != null) {
								Log.i("devuser", "上传成功");

								return recordFile.getName();
							} else {
								Log.i("devuser", "上传失败");
								return null;
							}

						}
					}, new Callback<String>() {

						@Override
						public void onCallback(String pCallbackValue) {
							dismissProgrssDialog();
							// speechFlag is cleared whatever the outcome, so onResume will not
							// upload the same recording again.
							speechFlag = false;
							if (pCallbackValue == null) {
								isUploadFailure = true;
								DisplayToast("保存失败");
							} else {
								// With jsMethod "setSpeechAttachment" and key "k1", the page runs
								// setSpeechAttachment('emobile:upload:k1');.
								String jss = jsMethod + "('emobile:upload:"
										+ uploadKey + "');";
								webView.loadUrl("javascript:" + jss);
								isUploadFailure = false;
								Log.i("WebViewActivity", "uploadFile "
										+ pCallbackValue);
							}
						}
					});

		}
		final String sdPath = Environment.getExternalStorageDirectory()
				.getPath();

		if (sdPath != null && !"".equals(sdPath)) {
			String filePath = sdPath + "/ecologyAttachment/";
			delFiles(filePath);
		}

	}

	@Override
	protected void onStop() {
		super.onStop();
		deleteRecordFile();
	}

	@Override
	protected void onDestroy() {
		AppClose.getInstance().Remove(this);
		deleteRecordFile();
		// locationClient is non-null only when initGps ran.
		if (locationClient != null) {
			// stops the locating that onResume starts
			locationClient.stop();
		}
		super.onDestroy();
	}

	// With no current path, it rebuilds the default path (creating the folder if needed) and
	// deletes record.mp3 there; otherwise it deletes the file at currentRecordPath. The static
	// path itself stays set.
	private void deleteRecordFile() {
		if (currentRecordPath == null) {
			String path = null;
			String recordPath = getSDPath();

			if (recordPath != null) {
				File dir = new File(recordPath
						+ "/Android/data/com.calvivik.view/record/");

				if (!dir.exists()) {
					dir.mkdir();
				}
				path = dir.getPath() + "/record.mp3";
				File file = new File(path);
				if (file.exists()) {
					file.delete();
				}
			}

		} else {
			File file = new File(currentRecordPath);
			if (file.exists()) {
				file.delete();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		Log.i("devuser", "onActivityResult------------------------");
		if (resultCode == RESULT_OK) {
			if (requestCode == PLAY_AUDIO_REQUEST) {
				// The player returns "clearAudio" when the user discards the recording; clear()
				// then removes the server copy and starts a new recording.
				if (data != null && data.getStringExtra("playerResult").equals("clearAudio")) {
					isClearAudio = true;
					clear();
				}
			} else if (requestCode == 2 || requestCode == 1) {
				if (data != null) {
					final Uri mImageCaptureUri = data.getData();
					if (mImageCaptureUri != null) {

						try {
							// The popup is closed before the progress dialog so the two do not
							// overlap.
							if (pop != null && pop.isShowing()) {
								pop.dismiss();
							}
							showProgrssDialog("正在上传...", "请稍等...");
							EMobileTask
									.doAsync(
											webViewActivity,
											null,
											null,
											new Callable<String>() {

												@Override
												public String call()
														throws Exception {
													// 读取外部存储
													Uri newUri = Uri.parse(mImageCaptureUri.toString());

													InputStream is = getContentResolver()
															.openInputStream(
																	newUri);

													ByteArrayOutputStream baos = new ByteArrayOutputStream();

													// The stream is copied in 1024-byte blocks until
													// read returns -1, so the whole image is in memory
													// before decoding.
													byte[] b = new byte[1024];
													while (true) {
														int len = is.read(b, 0,
																b.length);
														if (len == -1) {
															break;
														}

														baos.write(b, 0, len);
													}

													byte[] buffer = baos.toByteArray();
													int imageViewWidth = winWidth;
													int imageViewHeight = winHeight;
													// The bytes are decoded with the window width and
													// height passed as the target size, which keeps
													// large photos from being decoded at full
													// resolution.
													BitmapFactory.Options bitmapOptions = ImageUtils
															.decodeSample(buffer);
													Bitmap image = ImageUtils
															.decodeSampledBitmapFromByteArray(
																	buffer,
																	bitmapOptions,
																	imageViewWidth,
																	imageViewHeight);
													if (image != null) {
														// The yyyyMMddHHmmss pattern gives a 14-digit name
														// from the current time; two saves within the same
														// second get the same name.
														SimpleDateFormat formatter = new SimpleDateFormat(
																"yyyyMMddHHmmss");
														java.util.Date curDate = new java.util.Date(
																System.currentTimeMillis()); // 获取当前时间
														String fileName = formatter
																.format(curDate);
														final File imageFile = saveBitmapToSdCard(
																image, null,
																fileName);

														uploadKey = StringUtil
																.getUid();
														// isAttached is set here so a later clear() treats
														// the item as a photo attachment.
														isAttached = true;
														EMobileHttpClient client = EMobileApplication.mClient;
														final String url = Constants.serverAdd
																+ "?sessionkey="
																+ Constants.sessionKey;
														Log.i("WebViewActivity",
																"上传的网址是----->"
																		+ Constants.serverAdd
																		+ "/");
														Map<String, String> params = new HashMap<String, String>();
														String uploadContentType = "image/png";
														params.put(
																"uploadFileName",
																imageFile
																		.getName());
														params.put(
																"uploadContentType",
																uploadContentType);
														params.put(
																"uploadKey",
																uploadKey);
														params.put("method",
																"upload");
														// Upload exceptions are not caught inside call, so
														// they reach the Exception callback below.
														JSONObject object = client
																.uploadMediaFile(
																		url,
																		params,
																		imageFile);
														if (object
																.getJSONArray("upload") != null) {
															Log.i("devuser",
																	"上传成功");
														} else {
															Log.i("devuser",
																	"上传失败");
														}

														return imageFile
																.getName();
													} else {
														return null;
													}
												}
											}, new Callback<String>() {

												@Override
												public void onCallback(
														String pCallbackValue) {
													dismissProgrssDialog();
													// Builds a call such as fn('name.png'
													// ,'emobile:upload:k1', 'span1');. When call
													// returned null (image could not be decoded), the
													// first argument becomes 'null'.
													String jss = jsMethod
															+ "('"
															+ pCallbackValue
															+ "' ,'emobile:upload:"
															+ uploadKey
															+ "', '" + spanID
															+ "');";
													webView.loadUrl("javascript:"
															+ jss);
													if (pop != null
															&& pop.isShowing()) {
														pop.dismiss();
													}
													Log.i("WebViewActivity",
															"uploadFile "
																	+ pCallbackValue);
												}
											}, new Callback<Exception>() {

												// Failure closes the progress dialog and shows
												// "上传失败"; the page is not called.
												@Override
												public void onCallback(
														Exception pCallbackValue) {
													dismissProgrssDialog();
													DisplayToast("上传失败");
												}

											});
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {

						// Without a URI, the camera result may carry a thumbnail Bitmap under
						// "data", which is uploaded the same way.
						Bundle extras = data.getExtras();
						if (extras != null) {
							final Bitmap image = extras.getParcelable("data");
							try {
								if (pop != null && pop.isShowing()) {
									pop.dismiss();
								}

								showProgrssDialog("正在上传...", "请稍等...");
								EMobileTask.doAsync(webViewActivity, null,
										null, new Callable<String>() {

											@Override
											public String call()
													throws Exception {

												if (image != null) {
													SimpleDateFormat formatter = new SimpleDateFormat(
															"yyyyMMddHHmmss");
													java.util.Date curDate = new java.util.Date(
															System.currentTimeMillis()); // 获取当前时间
													String fileName = formatter
															.format(curDate);
													final File imageFile = saveBitmapToSdCard(
															image, null,
															fileName);

													uploadKey = StringUtil
															.getUid();
													isAttached = true;
													EMobileHttpClient client = EMobileApplication.mClient;
													final String url = Constants.serverAdd
															+ "?sessionkey="
															+ Constants.sessionKey;
													Log.i("WebViewActivity",
															"上传的网址是----->"
																	+ Constants.serverAdd + "/");
													Map<String, String> params = new HashMap<String, String>();
													String uploadContentType = "image/png";
													params.put(
															"uploadFileName",
															imageFile.getName());
													params.put(
															"uploadContentType",
															uploadContentType);
													params.put("uploadKey",
															uploadKey);
													params.put("method",
															"upload");
													JSONObject object = client
															.uploadMediaFile(
																	url,
																	params,
																	imageFile);
													if (object
															.getJSONArray("upload") != null) {
														Log.i("devuser",
																"上传成功");
													} else {
														Log.i("devuser",
																"上传失败");
													}

													return imageFile.getName();
												} else {
													return null;
												}
											}
										}, new Callback<String>() {

											@Override
											public void onCallback(
													String pCallbackValue) {
												dismissProgrssDialog();
												String jss = jsMethod + "('"
														+ pCallbackValue
														+ "' ,'emobile:upload:"
														+ uploadKey + "', '"
														+ spanID + "');";
												webView.loadUrl("javascript:"
														+ jss);
												if (pop != null
														&& pop.isShowing()) {
													pop.dismiss();
												}
												Log.i("WebViewActivity",
														"uploadFile "
																+ pCallbackValue);
											}
										}, new Callback<Exception>() {

											@Override
											public void onCallback(
													Exception pCallbackValue) {
												dismissProgrssDialog();
												DisplayToast("上传失败");
											}

										});
							} catch (Exception e) {
								e.printStackTrace();
							}

						}
					}
				} else {

					// This branch runs only when data is null, so extras is null and nothing is
					// uploaded.
					Bundle extras = data != null ? data.getExtras() : null;
					if (extras != null) {
						final Bitmap image = extras.getParcelable("data");
						try {
							if (pop != null && pop.isShowing()) {
								pop.dismiss();
							}

							showProgrssDialog("正在上传...", "请稍等...");
							EMobileTask.doAsync(webViewActivity, null, null,
									new Callable<String>() {

										@Override
										public String call() throws Exception {

											if (image != null) {
												SimpleDateFormat formatter = new SimpleDateFormat(
														"yyyyMMddHHmmss");
												java.util.Date curDate = new java.util.Date(
														System.currentTimeMillis()); // 获取当前时间
												String fileName = formatter
														.format(curDate);
												final File imageFile = saveBitmapToSdCard(
														image, null, fileName);

												uploadKey = StringUtil
														.getUid();
												isAttached = true;
												EMobileHttpClient client = EMobileApplication.mClient;
												final String url = Constants.serverAdd
														+ "?sessionkey="
														+ Constants.sessionKey;
												Log.i("WebViewActivity",
														"上传的网址是----->" + Constants.serverAdd
																+ "/");
												Map<String, String> params = new HashMap<String, String>();
												String uploadContentType = "image/png";
												params.put("uploadFileName",
														imageFile.getName());
												params.put(
														"uploadContentType",
														uploadContentType);
												params.put("uploadKey",
														uploadKey);
												params.put("method", "upload");
												JSONObject object = client
														.uploadMediaFile(url,
																params,
																imageFile);
												if (object
														.getJSONArray("upload") != null) {
													Log.i("devuser", "上传成功");
												} else {
													Log.i("devuser", "上传失败");
												}

												return imageFile.getName();
											} else {
												return null;
											}
										}
									}, new Callback<String>() {

										@Override
										public void onCallback(
												String pCallbackValue) {
											dismissProgrssDialog();
											String jss = jsMethod + "('"
													+ pCallbackValue
													+ "' ,'emobile:upload:"
													+ uploadKey + "', '"
													+ spanID + "');";
											webView.loadUrl("javascript:"
													+ jss);
											if (pop != null && pop.isShowing()) {
												pop.dismiss();
											}
											Log.i("WebViewActivity",
													"uploadFile "
															+ pCallbackValue);
										}
									}, new Callback<Exception>() {

										@Override
										public void onCallback(
												Exception pCallbackValue) {
											dismissProgrssDialog();
											DisplayToast("上传失败");
										}

									});
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				}
			}
		}
	}

	// The first call builds the popup with camera, album, clear and cancel options and shows it;
	// later calls on the same instance toggle it. Only t is used, as the y offset below the top of
	// the WebView.
	private void initPopView(int high, int t) {
		if (pop == null) {

			mInflater = LayoutInflater.from(this);
			final LinearLayout popView = (LinearLayout) mInflater.inflate(
					R.layout.pop_upload, null);
			LinearLayout carmeLin = (LinearLayout) popView
					.findViewById(R.id.lin_takephoto);
			carmeLin.requestFocus();
			carmeLin.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Log.i("devuser",
							"onclick carew-----------------------------------");
					// The camera is offered only with mounted external storage; otherwise a
					// no-SD-card toast is shown.
					if (Environment.getExternalStorageState().equals(
							Environment.MEDIA_MOUNTED)) {
						Intent intent = new Intent(
								android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

						startActivityForResult(intent, 1);
					} else {
						Toast.makeText(WebViewActivity.this,
								R.string.common_msg_nosdcard, Toast.LENGTH_LONG)
								.show();
					}

				}
			});

			LinearLayout ablumLin = (LinearLayout) popView
					.findViewById(R.id.lin_ablum);
			ablumLin.requestFocus();
			ablumLin.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setType("image/*");
					intent.setAction(Intent.ACTION_GET_CONTENT);
					startActivityForResult(intent, 2);
				}
			});

			LinearLayout clearLin = (LinearLayout) popView
					.findViewById(R.id.lin_clear);
			clearLin.requestFocus();
			clearLin.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.i("devuser", "isAttached is ---->" + isAttached);
					// The clear option hands spanID to the page's clear function, for example
					// clearFn('span1');.
					String jss = jsMethod1 + "('" + spanID + "');";
					webView.loadUrl("javascript:" + jss);
					if (pop != null && pop.isShowing()) {
						pop.dismiss();
					}
				}
			});

			LinearLayout cancelLin = (LinearLayout) popView
					.findViewById(R.id.lin_cancel);
			cancelLin.requestFocus();
			cancelLin.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (pop != null && pop.isShowing()) {
						pop.dismiss();
					}
				}
			});

			pop = new PopupWindow(popView, LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);

			popView.requestFocus();
			pop.setFocusable(true);
			pop.setTouchable(true);
			pop.setOutsideTouchable(true);
			// An empty background drawable lets outside touches dismiss the popup.
			pop.setBackgroundDrawable(new BitmapDrawable());// 取消Popupwindow周围背景
			pop.showAtLocation(webView, Gravity.TOP, 0, t);
		} else {
			if (pop.isShowing()) {
				pop.dismiss();
			} else if (!pop.isShowing()) {
				pop.showAtLocation(webView, Gravity.TOP, 0, t);
			}
		}
	}

	// Dialogs use the main activity unless this activity is on API 17 and above and opened from a
	// flow, or workflowview is not "1"; in those cases the activity itself is used.
	private Context getContext() {
		Context context = MainActivity.mainActivity;
		if ((getAndroidSDKVersion() >= 17 && (isFromFlowActivity || isNotFlow))
				|| !"1".equals(Constants.config.workflowview)) {
			context = this;
		}
	
		return context;
	}

	// Runs when a page finishes loading. Both header buttons are hidden and the four button keys
	// cleared so values from the previous page cannot leak in, then the page's getLeftButton() and
	// getRightButton() results are read.
	public void doJavaScript() {

		leftbutton.setVisibility(View.INVISIBLE);
		rightbutton.setVisibility(View.INVISIBLE);
		js.set("getLeftButton", null);
		js.set("getRightButton", null);
		js.set("doRightButton", null);
		js.set("doLeftButton", null);

		webView.evaluateJavascript("window.jsinterface.set('getLeftButton',window.getLeftButton())", null);
		// The page's bridge calls return before a script's result comes back, so both values are set
		// when the buttons are read here, on the UI thread.
		webView.evaluateJavascript("window.jsinterface.set('getRightButton',window.getRightButton())",
				new ValueCallback<String>() {
			@Override
			public void onReceiveValue(String value) {
				String getLeftButtonStr = js.get("getLeftButton");
				String[] getLeftButtonStrs = null;
				// A value like "1,Save" splits into ["1","Save"] and shows the button labelled
				// "Save"; any other value shows the left button with the default close label.
				if (getLeftButtonStr != null) {
					getLeftButtonStrs = getLeftButtonStr.split(",");
				}
				if (getLeftButtonStrs != null && getLeftButtonStrs.length > 0
						&& getLeftButtonStrs[0].equals("1")) {
					leftbutton.setText(getLeftButtonStrs[1]);
					leftbutton.setVisibility(View.VISIBLE);
				} else {
					leftbutton.setText(R.string.return_close);
					leftbutton.setVisibility(View.VISIBLE);
				}

				String getRightBtnStr = js.get("getRightButton");
				String[] getRightBtnStrs = null;
				if (getRightBtnStr != null) {
					getRightBtnStrs = getRightBtnStr.split(",");
				}

				// The right button appears only for a "1,<label>" answer; otherwise it stays
				// hidden from the reset above.
				if (getRightBtnStrs != null && getRightBtnStrs.length > 0
						&& getRightBtnStrs[0].equals("1")) {
					rightbutton.setText(getRightBtnStrs[1]);
					rightbutton.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	// Has the page store the input's value under "base64", waits 200 ms, and writes the decoded
	// bytes to file. The path is returned even when nothing was stored and no file was written.
	private String downloadBase64(File file, String inputID) throws Exception {
		String jqueryStrs = "var inputVal = $('#" + inputID + "').val();";
		jqueryStrs += "window.jsinterface.set('base64',inputVal)";
		webView.loadUrl("javascript:" + jqueryStrs);
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			
		}
		String base64cord = js.get("base64");

		if (base64cord != null) {
			// 将base64转换为二进制
			byte[] buffer = Base64.decode(base64cord, Base64.DEFAULT);
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(buffer);
			fos.close();
		}

		return file.getPath();
	}

	// Pushes a file into the page input inputID as base64 text, then writes an image tag (pad
	// mode) or a voice link (speech mode) into spanID. Returns "null" for a null file, "error" on
	// any exception, and "success" otherwise.
	private String uploadBase64(File file, WebView mWebView, String inputID,
			String spanID) {
		if (file == null) {
			return "null";
		} else {
			try {
				FileInputStream in = new FileInputStream(file);
				byte[] buffer = new byte[(int) file.length()];
				int length = in.read(buffer);
				String data = Base64.encodeToString(buffer, 0, length,
						Base64.DEFAULT);
				// Base64.DEFAULT inserts line breaks; removing the encoded %0A keeps each chunk a
				// one-line JavaScript string literal.
				data = URLDecoder.decode(URLEncoder.encode(data).replaceAll(
						"%0A", ""));
				String jqueryStr = "$('#" + inputID + "').val('');";
				webView.loadUrl("javascript:" + jqueryStr);
				int size = 100;
				// Data is appended in 100-character pieces; for 250 characters count is 2, the
				// remainder test raises it to 3, and the pieces are 0–100, 100–200 and 200–250.
				int count = data.length() / size;
				if (count % size > 0) {
					count += 1;
				}
				for (int i = 0; i < count; i++) {
					String d;
					if (i == count - 1) {
						d = data.substring(i * size, data.length());
					} else {
						d = data.substring(i * size, (i + 1) * size);
					}
					String appendInputVal = "$('#" + inputID + "').val($('#"
							+ inputID + "').val()+'" + d + "');";
					webView.loadUrl("javascript:" + appendInputVal);
				}

				String jss = "var inputVal = $('#" + inputID + "').val();";
				// 手写签批
				if (paletteFlag) {
					Log.i("devuser", "手写签批上传。。。。。。");
					jss += "$('#"
							+ spanID
							+ "').html('<img src=\"data:image/png;base64,'+inputVal+'\" />');";
				} else if (speechFlag) {
					Log.i("devuser", "语音上传。。。。。。");
					jss += "$('#"
							+ spanID
							+ "').html('<a href=\"emobile:play:"
							+ inputID
							+ "\">"
							+ "<img src=\"/images/icon_voice.png\" style=\"vertical-align: middle;margin:auto;\"/></a>');";
				}
				webView.loadUrl("javascript:" + jss);

				return "success";
			} catch (Exception e) {
				e.printStackTrace();
				return "error";
			}
		}

	}

	// Saves the pad drawing to a file and uploads it as image/png. On success the page gets
	// jsMethod('emobile:upload:<key>', '<getupload url>') so it can both store the reference and
	// show the image; on failure a "保存失败" toast is shown.
	private void saveData() {
		final File imageFile = mHandWriteEditor.savePicture(null, null);
		showProgrssDialog("正在上传...", "请稍等...");
		EMobileTask.doAsync(webViewActivity, null, null,
				new Callable<String>() {

					@Override
					public String call() throws Exception {
						uploadKey = StringUtil.getUid();
						EMobileHttpClient client = EMobileApplication.mClient;
						final String url = Constants.serverAdd
								+ "?sessionkey=" + Constants.sessionKey;
						Log.i("WebViewActivity", Constants.serverAdd + "/");
						Map<String, String> params = new HashMap<String, String>();
						String uploadContentType = "image/png";
						params.put("uploadFileName", imageFile.getName());
						params.put("uploadContentType", uploadContentType);
						params.put("uploadKey", uploadKey);
						params.put("method", "upload");
						JSONObject object;
						try {
							object = client.uploadMediaFile(url, params,
									imageFile);
						} catch (Exception e) {
							Log.i("devuser", "手写签批上传失败" + e.getMessage());
							return null;
						}
						if (object.getJSONArray("upload") != null) {
							Log.i("devuser", "上传成功");
							return imageFile.getName();
						} else {
							Log.i("devuser", "上传失败");
							return null;
						}
					}
				}, new Callback<String>() {

					@Override
					public void onCallback(String pCallbackValue) {
						dismissProgrssDialog();
						// The pad flag is cleared once the upload ends, whatever its result.
						paletteFlag = false;
						if (pCallbackValue == null) {
							DisplayToast("保存失败");
						} else {
							final String url = Constants.serverAdd
									+ "?sessionkey=" + Constants.sessionKey
									+ "&method=getupload&uploadID=" + uploadKey;
							Log.i("WebViewActivity", Constants.serverAdd
									+ "?method=getupload&uploadID=" + uploadKey + "/");
							String jss = jsMethod + "('emobile:upload:"
									+ uploadKey + "', '" + url + "');";
							webView.loadUrl("javascript:" + jss);
							Log.i("WebViewActivity", "uploadFile "
									+ pCallbackValue);
						}
					}
				});

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			deleteRecordFile();
			if (webView.canGoBack()) {
				// The pad is wiped and hidden because its strokes belong to the page being left.
				mHandWriteEditor.emptyWall();
				sing.setVisibility(View.GONE);
				mLoadingLayout.setVisibility(View.VISIBLE);
				webView.setVisibility(webView.INVISIBLE);
				webView.goBack();
			} else {
				if (getAndroidSDKVersion() >= 17 && isDisplayRight) {
					finish();
				} else {
					FrameActivity.rightArea.removeAllViews();
				}
			}
			return true;
			// 搜索键
		} else if (keyCode == KeyEvent.KEYCODE_SEARCH
				&& event.getRepeatCount() == 0) {
			Intent intent = new Intent(webViewActivity,
					SelectPicAlertActivity.class);
			startActivityForResult(intent, 1);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}

	}

	// Deletes the current upload on the server (method delupload) and, if the server returns "1",
	// clears the matching page field. After a failed audio upload there is nothing on the server,
	// so "1" is returned without a request; a request exception returns "0".
	private void clear() {
		EMobileTask.doAsync(webViewActivity, null, null,
				new Callable<String>() {

					@Override
					public String call() throws Exception {
						if (isUploadFailure && isClearAudio) {
							isUploadFailure = false;
							return "1";
						}
						EMobileHttpClient client = EMobileApplication.mClient;
						final String url = Constants.serverAdd
								+ "?sessionkey=" + Constants.sessionKey;
						Log.i("WebViewActivity", Constants.serverAdd + "/");
						Map<String, String> params = new HashMap<String, String>();
						params.put("uploadID", uploadKey);
						params.put("method", "delupload");
						JSONObject object;
						try {

							object = client.uploadMediaFile(url,
									params, null);
						} catch (Exception e) {
							e.printStackTrace();

							return "0";
						}
						String result = object.getString("result");

						if (result.equals("1")) {
							Log.i("devuser", "上传成功");
						} else {
							Log.i("devuser", "上传失败");
						}

						return result;

					}
				}, new Callback<String>() {

					@Override
					public void onCallback(String pCallbackValue) {
						// Only result "1" acts. A photo attachment clears setAppendix and returns;
						// otherwise handwriting is cleared unless audio is being cleared. In that
						// case the speech field is cleared, the file deleted, and recording starts
						// again.
						if (pCallbackValue.equals("1")) {
							if (isAttached) {
								Log.i("devuser", "清除附件js。。。。。。");
								String jss = "setAppendix('', '', '" + spanID
										+ "');";
								webView.loadUrl("javascript:" + jss);

								// 清除附件后关闭popupwindow
								if (pop != null && pop.isShowing()) {
									pop.dismiss();
								}
								isAttached = false;
								return;
							} else if (!isClearAudio) {
								String jss = "setHandWrittenSign('', '');";
								webView.loadUrl("javascript:" + jss);
							} else {
								String jss = "setSpeechAttachment('');";
								webView.loadUrl("javascript:" + jss);	
								// currentRecordPath is set whenever isClearAudio can be true,
								// because the player that reports clearAudio was started with that
								// path.
								File file = new File(currentRecordPath);
								if (file.exists()) {
									file.delete();
								}

								isClearAudio = false;
								// 清除后立刻重新录音
								speechFlag = true;
								sing.setVisibility(View.GONE);
								String recordPath = getSDPath();

								if (recordPath != null) {
									// 开始录音了
									isToPlay = false;
									File dir = new File(recordPath
											+ "/Android/data/com.calvivik.view/record/");

									if (!dir.exists()) {
										dir.mkdir();
									}
									currentRecordPath = dir.getPath()
											+ "/record.mp3";
									Intent intent = new Intent();
									// 录音
									intent.putExtra("flag", "record");
									intent.putExtra("currentRecordPath",
											currentRecordPath);
									intent.setClass(webViewActivity,
											AudioRecordActivity.class);

									webViewActivity.startActivity(intent);
								} else {
									DisplayToast("No SDCard!");
								}
							}

						}
						Log.i("WebViewActivity", "uploadFile " + pCallbackValue);
					}
				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.detail_change_pen_btn:
			if (optionsLinearLayout.getVisibility() == View.VISIBLE) {
				optionsLinearLayout.setVisibility(View.INVISIBLE);
			} else {
				optionsLinearLayout.setVisibility(View.VISIBLE);
			}

			break;
		case R.id.detail_clear_notes_btn:
			// Clearing only empties the canvas; nothing is sent to the server until save.
			isclear = true;
			mHandWriteEditor.emptyWall();
			break;
		case R.id.detail_revocation_note_btn:
			mHandWriteEditor.revocation();
			break;

		case R.id.detail_save_btn:
			paletteFlag = false;
			sing.setVisibility(View.GONE);
			Log.i("devuser", "mHandWriteEditor.mPathList.size() "
					+ mHandWriteEditor.mPathList.size());
			// An empty path list means nothing was drawn, so save turns into clear() and removes
			// the server copy instead of uploading a blank image.
			if (mHandWriteEditor.mPathList.size() != 0) {
				saveData();
			} else {
				clear();
			}
			break;

		case R.id.detail_close_btn:
			sing.setVisibility(View.GONE);
			paletteFlag = false;
			break;
		}
	}

	// Shows load progress as text such as "(45%)"; at 100 it sets up the header buttons, shows the
	// page, and passes the page's reloadData() result to showhtml.reloadData, which broadcasts a
	// list refresh.
	class ListWebChromeClient extends WebChromeClient {

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			percent.setText("(" + newProgress + "%)" + "");

			if (100 == newProgress) {
				doJavaScript();
				mLoadingLayout.setVisibility(View.GONE);
				webView.setVisibility(webView.VISIBLE);
				webView.requestFocus();
				 // 刷新列表
				 view.loadUrl("javascript:window.showhtml.reloadData(window.reloadData());");
			}
			laststatus = newProgress;

			super.onProgressChanged(view, newProgress);
		}

		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				final JsResult result) {
			Context context = getParent();
			if (context == null) {
				context = WebViewActivity.this;
			}
			new AlertDialog.Builder(context)
					.setTitle("提示")
					.setMessage(message)
					.setPositiveButton(android.R.string.ok,
							new AlertDialog.OnClickListener() {

								@Override
								public void onClick(
										DialogInterface dialogInterface, int i) {
									result.confirm();
								}
							}).setCancelable(false).create().show();
			return true;
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message,
				final JsResult result) {
			Context context = getParent();
			if (context == null) {
				context = WebViewActivity.this;
			}
			new AlertDialog.Builder(context)
					.setTitle("提示")
					.setMessage(message)
					.setPositiveButton(android.R.string.ok,
							new AlertDialog.OnClickListener() {

								@Override
								public void onClick(
										DialogInterface dialogInterface, int i) {
									result.confirm();
								}
							})
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									result.cancel();
								}
							}).create().show();

			return true;
		}

	}

	class ListWebViewClient extends WebViewClient {

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			// The default WebViewClient handling cancels the load when an SSL error occurs.
			super.onReceivedSslError(view, handler, error);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// After each page load, its body HTML goes to showhtml.doFiinish, which checks for the
			// invalid-session error and for workflow success text.
			view.loadUrl("javascript:window.showhtml.doFiinish(document.body.innerHTML);");
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// A load error hides both the loader and the page, shows a retry toast, and sets isOK
			// to false.
			mLoadingLayout.setVisibility(View.GONE);
			webView.setVisibility(View.GONE);
			DisplayToast(mR.getString(R.string.load_fail_try_again));
			isOK = false;
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view,
				String url) {
			// Requests to .googleapis.com hosts are answered locally with an empty response
			// instead of being fetched.
			if (url.contains(".googleapis.com")) {
				return new WebResourceResponse(null, null, null);
			}

			return super.shouldInterceptRequest(view, url);
		}

		/**
		 * An index out of range is caught and yields "", so callers see an empty segment rather
		 * than an exception.
		 */
		private String getStringFromArray(String[] str, int local) {
			String tipMsg = "";
			try {
				tipMsg = str[local];
			} catch (Exception e) {
				e.printStackTrace();
			}

			return tipMsg;
		}

		/**
		 * Returns the first value for key, or null when the key is absent.
		 */
		private String getRequestParameter(String query, String key) {
			Map<String, List<String>> paras = parseRequestQuerys(query);
			return paras.get(key) == null ? null : paras.get(key).get(0);
		}

		/**
		 * "a=1&b=2&a=3" gives a=[1,3] and b=[2]; "k=v=w" keeps "v=w" as the value. Pieces without
		 * a non-empty value, such as "x" or "k=", are skipped because StringUtils.split drops
		 * empty tokens. Values are not URL-decoded.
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

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.i("WebViewActivity", "" + "shouldOverrideUrlLoading url : "
					+ url);
			if (url != null && url.startsWith("http://emobile/")
					&& url.startsWith("http://emobile/workflow")) {
				String temp = url.substring(url.indexOf("?") + 1);
				String moduleid = getRequestParameter(temp, "module");
				String scopeid = getRequestParameter(temp, "scope");
				String detailid = getRequestParameter(temp, "detailid");
				Intent intent = new Intent();
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				intent.setClass(WebViewActivity.this,
						MainFlowActivity.class);

				String url_relative = Constants.serverAdd
						+ "?method=getpage" + "&sessionkey="
						+ Constants.sessionKey + "&module=" + moduleid
						+ "&scope=" + scopeid + "&detailid=" + detailid;

				intent.putExtra("url", url_relative);
				intent.putExtra("moduleid", moduleid);
				intent.putExtra("scopeid", scopeid);
				intent.putExtra("title",
						mR.getString(R.string.create_workflow_title));

				// API 17 and above starts a separate activity; older versions start it through the
				// frame's LocalActivityManager keyed by url and put its decor view into the right
				// area.
				if (getAndroidSDKVersion() >= 17) {
					WebViewActivity.this.startActivity(intent);
				} else {
					View Webview = FrameActivity.frameActivity
							.getLocalActivityManager()
							.startActivity(url, intent).getDecorView();
					FrameActivity.rightArea.removeAllViews();
					FrameActivity.rightArea.addView(Webview,
							new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.FILL_PARENT,
									LinearLayout.LayoutParams.FILL_PARENT));
				}

			} else {
				// These tests use contains, so a scheme anywhere in the URL matches. When no app
				// can handle the intent, the link is dropped and true is still returned.
				if (url.contains("tel:")) {
					Uri uri = Uri.parse(url);
					Intent it = new Intent(Intent.ACTION_DIAL, uri);
					if (!ActivityUtil.isExistIntentCanResponse(it,
							WebViewActivity.this)) {
						return true;
					}
					startActivity(it);
				} else if (url.contains("sms:")) {
					// replace changes every "sms" in the string, so "sms:123" becomes "smsto:123".
					Uri uri = Uri.parse(url.replace("sms", "smsto"));
					Intent it = new Intent(Intent.ACTION_SENDTO, uri);
					if (!ActivityUtil.isExistIntentCanResponse(it,
							WebViewActivity.this)) {
						return true;
					}
					startActivity(it);
				} else if (url.contains("mailto:")) {
					Uri uri = Uri.parse(url);
					Intent it = new Intent(Intent.ACTION_SENDTO, uri);
					if (!ActivityUtil.isExistIntentCanResponse(it,
							WebViewActivity.this)) {
						return true;
					}
					startActivity(it);
				} else if (url.contains("sign:")) {
					// 手写签批
					if (getSDPath() == null) {
						DisplayToast("NO SDcard!");
						return true;
					}
					if (!paletteFlag) {
						sing.setVisibility(View.VISIBLE);
					} else {
						sing.setVisibility(View.GONE);
						paletteFlag = false;
					}
					return true;
				} else if (url.contains("emobile:")) {
					// Segments are colon-separated: "emobile:upload:fn:span1:120:clearFn" gives
					// operation "upload", jsMethod and inputID "fn", spanID "span1", offset 120
					// and clear function "clearFn".
					String[] urlMarks = url.split(":");

					String operate = getStringFromArray(urlMarks, 1);
					jsMethod = getStringFromArray(urlMarks, 2);
					// 输入框ID
					inputID = getStringFromArray(urlMarks, 2);
					if (urlMarks.length > 3) {
						spanID = getStringFromArray(urlMarks, 3);
					}
					if ("palette".equals(operate)) {

						if (getSDPath() == null) {
							DisplayToast("NO SDcard!");
							return true;
						}
						if (!paletteFlag) {
							sing.setVisibility(View.VISIBLE);
							paletteFlag = true;
						} else {
							sing.setVisibility(View.GONE);
							paletteFlag = false;
						}
					} else if ("speech".equals(operate)) {
						// 获取对应jquery
						js.remove("speak_set");
						inputID = getStringFromArray(urlMarks, 3);
						String jqueryStrs = "var inputVal = $('#" + inputID
								+ "').val();";
						jqueryStrs += "window.jsinterface.set('speak_set',inputVal)";
						webView.loadUrl("javascript:" + jqueryStrs);
					} else if ("play".equals(operate)) {

						try {
							final String fieldSpeechAppend = getStringFromArray(
									urlMarks, 2);
							String jqueryStrs = "var inputVal = $('#"
									+ fieldSpeechAppend + "').val();";
							jqueryStrs += "window.jsinterface.set('playonly_set',inputVal)";
							webView.loadUrl("javascript:" + jqueryStrs);
							// This download dialog is closed by dismissProgrssDialog in the 2600
							// handler path once playback is ready.
							showProgrssDialog("正在下载...", "请稍等...");
							
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else if ("upload".equals(operate)) {
						Log.i("devuser", "clear js method--->" + jsMethod);

						if (urlMarks.length > 4) {
							int high = Integer
									.parseInt(getStringFromArray(urlMarks, 4));
							jsMethod1 = getStringFromArray(urlMarks, 5);
							Log.i("devuser", "clear js jsMethod1--->"
									+ jsMethod1);
							Log.i("devuser", "high------>" + high
									+ "top.getWidth()----->" + top.getHeight()
									+ "statusBarHeight----->" + statusBarHeight);
							// Clearing pop makes initPopView build and show a new popup rather
							// than toggling the old one.
							pop = null;
							// With offset 300, a header 80 px tall and a status bar of 25 px, the
							// calls pass 405 and 220; 220 becomes the popup's y offset.
							initPopView(high + top.getHeight()
									+ statusBarHeight, high - top.getHeight());
						}
					}
					return true;
				} else if (url.indexOf("login.do") != -1) {
					// A link to login.do means the session ended, so the base class's relogin
					// runs.
					webViewActivity.relogin();
					return true;
				} else {
					// With workflowview "1", a create link without detailid opens a new workflow
					// form, swapping view.jsp for client.jsp and setting isNewWorkFlow so the new
					// screen skips the cache.
					if ("1".equals(Constants.config.workflowview)
							&& (url.contains("method=create") && !url
									.contains("detailid="))) {
						Intent _intent = new Intent();
						_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						_intent.setClass(WebViewActivity.this,
								MainFlowActivity.class);
						_intent.putExtra("url",
								url.replace("view.jsp", "client.jsp"));
						_intent.putExtra("isNewWorkFlow", true);
						_intent.putExtra("moduleid", moduleid);
						_intent.putExtra("scopeid", scopeid);
						_intent.putExtra("title",
								mR.getString(R.string.create_workflow_title));

						if (getAndroidSDKVersion() >= 17) {
							WebViewActivity.this.startActivity(_intent);
							finish();

						} else {
							View Webview = FrameActivity.frameActivity
									.getLocalActivityManager()
									.startActivity(url, _intent).getDecorView();
							FrameActivity.rightArea.removeAllViews();
							FrameActivity.rightArea.addView(Webview,
									new LinearLayout.LayoutParams(
											LinearLayout.LayoutParams.FILL_PARENT,
											LinearLayout.LayoutParams.FILL_PARENT));
						}
						return true;
					} else if (getAndroidSDKVersion() < 17
							&& !Uri.parse(Constants.serverAdd).getHost().equalsIgnoreCase(Uri.parse(url).getHost())) {
						// 4.2以下网页可经注入的接口对象反射执行本应用代码，服务器以外的链接交给浏览器打开
						Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						// When no app can view the link, it is silently dropped.
						if (ActivityUtil.isExistIntentCanResponse(it,
								WebViewActivity.this)) {
							startActivity(it);
						}
					} else {
						view.loadUrl(url);
					}
				}

				// Only links that reach this point are recorded; those handled by an earlier
				// return leave currUrl unchanged.
				currUrl = url;
			}
			return true;
		}
	}

	// Methods the page calls as window.mobileInterface.*; the @JavascriptInterface annotation is
	// what exposes each one to the page.
	private class MobileInterface {
		@android.webkit.JavascriptInterface
		public String getLocation() {

			try {
				// 开始当前日期的0点0分0秒时间戳
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				String currentDate = sdf.format(new Date());

				long t1 = sdf.parse(currentDate).getTime();

			} catch (Exception e) {
				e.printStackTrace();
			}

			// Returns "lat,lng", for example "31.2,121.5", or "0.0,0.0" before the first fix.
			String result_str = lat + ",";
			result_str += lng;

			return result_str;
		}

		@android.webkit.JavascriptInterface
		public int chekGpsEnable() {
			int flag = 0;
			if (locationManager == null) {
				locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			}
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					openGPS();
				}
			});
			if (!locationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				flag = -1;
			}

			return flag;
		}

		@android.webkit.JavascriptInterface
		public void showBlogLocation(String discussid) {
			// Opens the location screen for the given discussion id, with a slide-left transition.
			Intent intent = new Intent(webViewActivity,
					ShowLocationActivity.class);
			intent.putExtra("discussid", discussid);
			startActivity(intent);
			overridePendingTransition(R.anim.push_left_in,
					R.anim.push_left_out);

		}

		@android.webkit.JavascriptInterface
		public String getClientVersion() {
			// Returns the platform API level as text, for example "19".
			return Build.VERSION.SDK_INT + "";
		}
	}

	class MobileLocationListener implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			// A null fix is ignored, so lat and lng keep their previous values.
			if (location != null) {
				lat = location.getLatitude();
				lng = location.getLongitude();
			}
		}

		@Override
		public void onReceivePoi(BDLocation poiLocation) {
		}
	}

	// Shows a progress dialog, takes the file name from the URL's "filename" query parameter, and
	// downloads on a new thread using the extension mapped from the MIME type. The result goes to
	// handler as "downtip" (path or status) and, on success, "fileName".
	private class MyWebViewDownLoadListener implements DownloadListener {
		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {

			Log.i("tag", "url=" + url);
			Log.i("tag", "userAgent=" + userAgent);
			Log.i("tag", "contentDisposition=" + contentDisposition);
			Log.i("tag", "mimetype=" + mimetype);
			Log.i("tag", "contentLength=" + contentLength);
			final String contentType = mimetype;
			progressDialog = ProgressDialog.show(getContext(), null,
					mR.getString(R.string.downloading), true);

			progressDialog.show();
			final String downLoadPath = url;
			final String requestQurey = url.substring(url.indexOf("?") + 1);
			final String fileName = ActivityUtil.getRequestParameter(
					requestQurey, "filename");

			new Thread() {
				public void run() {
					Message msg = handler.obtainMessage();
					Bundle bundle = new Bundle();
					DownLoadFile downLoad = new DownLoadFile();
					String flag = downLoad.downloadFileByHttpClient(
							downLoadPath,
							ContentTypeToExtension
									.TranContentType(contentType));
					// A null or empty result is reported as "serverError", and fileName is left
					// out of the bundle.
					if (flag == null || "".equals(flag)) {
						bundle.putString("downtip", "serverError");
						msg.setData(bundle);
					} else {
						bundle.putString("fileName", fileName);
						bundle.putString("downtip", flag);
						msg.setData(bundle);
					}
					handler.sendMessage(msg);
				}
			}.start();
		}
	}

	// dispatchMessage is overridden, so every message is handled here directly. The logout code
	// waits 1.5 s before logging out; all other messages carry a download outcome.
	private Handler handler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			if (msg.what == WebViweFinishDo.LOG_OUT_MSG) {
				try {
					Thread.sleep(1500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				AppClose.logOut(true);
				if (getAndroidSDKVersion() >= 17) {
					WebViewActivity.this.finish();
				}

			} else {
				// downtip = null 下载失败
				// downtip = ok 下载成功
				// downtip = 其他 文件格式不支持
				String downtip = msg.getData().getString("downtip");
				String fileName = msg.getData().getString("fileName");
				// 下载失败
				if (downtip == null) {
					DisplayToast(mR.getString(R.string.download_fail_try_again));
				} else {
					if (fileName != null) {
						String _type = ActivityUtil.fileType(fileName);
						if (_type == null) {
							DisplayToast(mR.getString(R.string.file_format_error));
							progressDialog.cancel();
							return;
						}

						Message message = handler.obtainMessage();
						Bundle bundle = new Bundle();
						DownLoadFile downFile = new DownLoadFile();
						File downLoadFile = new File(downtip);
						// The downloaded file gets the type's extension appended, so
						// "/sdcard/dl/abc" becomes "/sdcard/dl/abc" plus that extension, and the
						// renamed path is opened.
						downLoadFile
								.renameTo(new File(
										downtip
												+ ContentTypeToExtension
														.TranContentType(_type)));
						String filePath = (downtip + ContentTypeToExtension
								.TranContentType(_type));
						if (_type == "text/html") {
							try {
								Intent intent = downFile.getHtmlFileIntent(
										filePath, _type);
								// The viewer is started only when some app can handle the intent;
								// "ok" is recorded either way unless startActivity throws.
								if (ActivityUtil.isExistIntentCanResponse(
										intent, webViewActivity)) {
									startActivity(intent);
								}

								bundle.putString("downtip", "ok");
							} catch (ActivityNotFoundException e) {
								bundle.putString("downtip", "error");
							}
						} else {
							try {
								Intent intent = downFile.getFileIntent(
										filePath, _type);
								if (ActivityUtil.isExistIntentCanResponse(
										intent, webViewActivity)) {
									startActivity(intent);
								}
								bundle.putString("downtip", "ok");
							} catch (ActivityNotFoundException e) {
								bundle.putString("downtip", "error");
							}
						}
						message.setData(bundle);
					} else {
						if (!downtip.equals("ok")) {
							if (downtip.equals("serverError")) {
								DisplayToast(mR
										.getString(R.string.download_fail_try_again));
							} else if (downtip.equals("error")) {
								DisplayToast(mR
										.getString(R.string.file_format_error));
							} else {
								new AlertDialog.Builder(getContext())
										.setTitle(
												mR.getString(R.string.choose_file_style))
										.setSingleChoiceItems(
												new String[] { "1:docx",
														"2:xlsx", "3:doc",
														"4:xls", "5:ppt",
														"6:pptx", "7:pdf",
														"8:html", "9:txt",
														"10:png", "11:jpg",
														"12:gif", "13:chm",
														"14:zip", "15:rar" }, 0,
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														String contentType = null;
														if (which == 0) {
															contentType = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
														} else if (which == 1) {
															contentType = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
														} else if (which == 2) {
															contentType = "application/msword";
														} else if (which == 3) {
															contentType = "application/vnd.ms-excel";
														} else if (which == 4) {
															contentType = "application/vnd.ms-powerpoint";
														} else if (which == 5) {
															contentType = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
														} else if (which == 6) {
															contentType = "application/pdf";
														} else if (which == 7) {
															contentType = "text/html";
														} else if (which == 8) {
															contentType = "text/plain";
														} else if (which == 9) {
															contentType = "image/png";
														} else if (which == 10) {
															contentType = "image/jpeg";
														} else if (which == 11) {
															contentType = "image/gif";
														} else if (which == 12) {
															contentType = "application/x-chm";
														} else if (which == 13) {
															contentType = "application/zip";
														} else if (which == 14) {
															contentType = "application/x-rar-compressed";
														}

														Message message = handler
																.obtainMessage();
														Bundle bundle = new Bundle();
														DownLoadFile downFile = new DownLoadFile();

														File downLoadFile = new File(
																downtip);
														downLoadFile
																.renameTo(new File(
																		downtip
																				+ ContentTypeToExtension
																						.TranContentType(contentType)));
														String filePath = (downtip + ContentTypeToExtension
																.TranContentType(contentType));
														if (contentType == "text/html") {
															try {
																Intent intent = downFile
																		.getHtmlFileIntent(
																				filePath,
																				contentType);
																startActivity(intent);
																bundle.putString(
																		"downtip",
																		"ok");
															} catch (ActivityNotFoundException e) {
																bundle.putString(
																		"downtip",
																		"error");
															}
														} else {
															try {
																Intent intent = downFile
																		.getFileIntent(
																				filePath,
																				contentType);
																startActivity(intent);
																bundle.putString(
																		"downtip",
																		"ok");
															} catch (ActivityNotFoundException e) {
																bundle.putString(
																		"downtip",
																		"error");
															}
														}

														message.setData(bundle);
														dialog.dismiss();
													}
												}).show();
							}
						}
					}
				}
				// Every non-logout message ends here: the download dialog is cancelled and the
				// page made visible again.
				progressDialog.cancel();
				mLoadingLayout.setVisibility(View.GONE);
				webView.setVisibility(webView.VISIBLE);
			}
		}
	};

	// Bridge exposed to the page as window.showhtml; LOG_OUT_MSG is the code the handler treats as
	// a logout request.
	class WebViweFinishDo {
		public static final int LOG_OUT_MSG = 2700;

		@android.webkit.JavascriptInterface
		public void reloadData(String context) {
			System.out.println(context);
			// 通知列表要刷新了
			Intent intent = new Intent("com.calvivik.pad.refreshListReceiver");
			intent.putExtra("notifyUnRead", true);
			sendBroadcast(intent);

		}

		@android.webkit.JavascriptInterface
		public void doFiinish(String html) {
			String error = "<pre style=\"word-wrap: break-word; white-space: pre-wrap;\">{\"error\":\"错误: 当前用户信息无效，请重新登录(005)\",\"errorno\":\"005\"}</pre>";
			if (error.equals(html)) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
						webView.clearCache(true);
					}
				});
				Message msg = new Message();
				msg.what = LOG_OUT_MSG;
				handler.sendMessage(msg);
			} else if (html != null
					&& (html.contains("流程处理成功") || html.contains("流程提交成功"))) {

				// 流程处理或提交成功后通知列表刷新
				Intent intent = new Intent("com.calvivik.pad.refreshListReceiver");
				sendBroadcast(intent);
			}
		}
	}

}
