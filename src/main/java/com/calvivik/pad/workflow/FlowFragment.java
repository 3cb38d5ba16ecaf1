/*
 * Shows one workflow form in a WebView inside a pad layout and links the page's JavaScript to
 * native features. When a load reaches 100%, the WebChromeClient asks the page for its settings.
 * The answers come back through the showhtml bridge on WebView threads and go to the Handler,
 * which updates views on the main thread. Custom URLs caught in shouldOverrideUrlLoading open
 * pickers, a scanner, selectors, an upload popup and location lookup, and return results by
 * calling a page function named in the URL. Handwriting, voice and image results from
 * onActivityResultListener are uploaded first, and clickOperition passes their server keys to the
 * page. The approval history is fetched page by page on a worker thread and merged into the list
 * on the main thread.
 */
package com.calvivik.pad.workflow;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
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
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ZoomButtonsController;

import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.HrMainActivity;
import com.calvivik.pad.R;
import com.calvivik.pad.WorkCenterPadActivity;
import com.calvivik.pad.workflow.pop.SignatureOpinionPop;
import com.calvivik.view.AnnotationWithZoneActivity;
import com.calvivik.view.CommonListActivity;
import com.calvivik.view.DownLoadActivity;
import com.calvivik.view.base.BaseFragment;
import com.calvivik.view.base.OptionApproveMoreAdapter;
import com.calvivik.view.bean.Attachment;
import com.calvivik.view.bean.OperationBean;
import com.calvivik.view.bean.OptionApproveBean;
import com.calvivik.view.common.CameraToolForFragment;
import com.calvivik.view.common.DensityUtil;
import com.calvivik.view.http.EMobileHttpClient;
import com.calvivik.view.scan.CaptureActivity;
import com.calvivik.view.sqlite.SQLTransaction;
import com.calvivik.view.task.Callback;
import com.calvivik.view.task.EMobileTask;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.Constants;
import com.calvivik.view.util.ContentTypeToExtension;
import com.calvivik.view.util.HandSighManager;
import com.calvivik.view.util.ImageUtil;
import com.calvivik.view.util.LocalUtil;
import com.calvivik.view.util.StringUtil;
import com.calvivik.view.util.WebViewCookieManager;
import com.calvivik.view.widget.ClickSldingDrawer;
import com.calvivik.view.widget.DelImageView;
import com.calvivik.pad.widget.HandWritingHistoryView;
import com.calvivik.view.widget.PullRefreshAndBottomLoadListView;
import com.calvivik.view.widget.RefreshableListView;
import com.calvivik.view.widget.ResizeLinearLayout;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lint is suppressed for the two bridges added in initWebViewSetting and for enabling JavaScript.
 * The fragment is also the click, location, pull-to-refresh and load-more listener for its own
 * views.
 */
@SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled" })
public class FlowFragment extends BaseFlowFragment implements View.OnClickListener, LocalUtil.LocalListener,
		RefreshableListView.OnRefreshListener, PullRefreshAndBottomLoadListView.OnLoadMoreListener {
	// Inflated once and reused by later onCreateView calls.
	private View rootView;
	// Footer holding the operation buttons, supplied by the host through setMainFlowFootView
	// rather than inflated here; openOperation shows the signature popup only while it is visible.
	private View mainFlowFootView;

	private ResizeLinearLayout mResizeLinearLayout;
	private TextView mTVLoading;
	private WebView mWebView;
	private ClickSldingDrawer mClickSldingDrawer;
	private RelativeLayout mSldingDrawerSignLayout;
	private TextView mTVSignContentLoading;
	private ImageView mDrawerTipImage;
	private PullRefreshAndBottomLoadListView mListView;
	private LinearLayout llWorkFlowBottom;
	// Set by addMainFlowHeadMenuListener; receives attachmentsList each time WEBVIEW_FINISHED is
	// handled.
	private MainFlowFragment.IMainFlowHeadMenuListener mainFlowHeadMenuListener;
	private RelativeLayout mMoreView;

	// Read once from the arguments in onCreateView. url is the form page loaded by initWebView;
	// the three ids go into the list-update broadcasts and the reopen URL.
	private String url;
	private String title;
	private String moduleid;
	private String scopeid;
	private String detailid;
	// When true, the opinion-history and status calls are skipped, the page setup calls repeat on
	// every full load, and links to view.jsp are rewritten to client.jsp.
	private boolean isNewWorkFlow = false;

	// Message codes for handler, each distinct. 95 and 94 below are instead request codes for the
	// upload popup's camera and album picks.
	private final int WORK_FLOW_TIP = 110;
	private final int UPDATE_POP_AnnexUpload = 109;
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
	private final int UPDATA_BOTTOM_BUTTON = 98;
	private final int UPDATA_VOICE = 97;
	private final int UPDATA_SELECTED_HANDSIGN = 96;
	private final int REQUEST_CODE_PHOTO_WEBVIEW = 95;
	private final int REQUEST_CODE_CAMMER_WEBVIEW = 94;
	private final int UPDATE_TITLE = 93;
	private final int GET_LOCAL = 92;
	private final int CLEAR_UNREAD = 91;
	private final int DOGPS_JS = 90;

	// Key of the latest upload. The worker tasks write it and the uploadDataInWeb2 success
	// callback reads it back.
	private String uploadKey;
	// jsMethod is the page function named in field 2 of the last emobile: URL, called back by the
	// pickers, the scanner result and uploadDataInWeb2; jsMethod1 is the upload popup's clear
	// callback.
	private String jsMethod;
	private String jsMethod1;
	// Both point to the handwriting image that uploadHand checks and uploads.
	private File mfile;
	private String imagePath;
	private LocalUtil loaclUtil;
	// Written by onLocationChanged and polled by MobileInterface.getLocation on a bridge thread,
	// hence volatile; zero in either field counts as no position yet.
	private volatile double longitude;
	private volatile double latitude;
	private boolean isMustInputRemark;
	// Filled by getAllAttachmentsData and handed to the head menu listener.
	private ArrayList<Attachment> attachmentsList=new ArrayList<Attachment>();

	// innerInputId, callbackFunction1 and callbackFunction2 carry a Browser selection over to
	// onResume, which clears all three after use.
	private String innerInputId;

	private boolean isUnread = false;
	// optionApproves backs the history adapter and is changed on the main thread; operations holds
	// the parsed operation buttons and is passed to the signature popup when it is built.
	private List<OptionApproveBean> optionApproves = new ArrayList<OptionApproveBean>();
	private List<OperationBean> operations = new ArrayList<OperationBean>();
	private SignatureOpinionPop signatureOpinionPop;


	// Limits the page setup calls in onProgressChanged to the first full load, unless
	// isNewWorkFlow is set.
	private boolean isFirstLoadJs = true;

	private OptionApproveMoreAdapter adapter;
	private String pageindex;
	// Server keys of the handwriting and voice uploads, under "sign" and "sing"; clickOperition
	// turns each into a setSign2Form argument.
	public Map<String, String> upLoad = new HashMap<String, String>(1);
	// Maps "emobile:upload:" plus server key to the local file path for pictures, annotations and
	// PDFs; the same map object is handed to the signature popup.
	private Map<String, String> pictureUpload = new HashMap<String, String>(1);
	private Map<String, String> signUpload = new HashMap<String, String>(1);
	private Map<String, String> singUpload = new HashMap<String, String>(1);
	private String pagesize = "-1";
	// Rows of the most recent history page, written on the loader thread and appended to
	// optionApproves by handler4MoreListView.
	List<OptionApproveBean> temp = new ArrayList<OptionApproveBean>();

	// 状态栏的高度
	private int statusBarHeight;
	// 窗口的宽度
	private int winWidth;
	// 窗口高度
	private int winHeight;
	// Page callback named by an emobile:gps: URL; handler4DoGpsJS calls it once and then clears
	// it.
	private String gpsCallBaceMeth;

	// Phrases text from getWorkflowPhrases, passed to the signature popup when it is first built.
	private String phrase;

	// Created once in initParmas for the parent fragment, so camera and gallery results go to the
	// parent and come back through onActivityResultListener.
	private CameraToolForFragment cameraTool;

	// Static, so shared by every instance; initParmas and onDestroy reset satueUrl, pictureUrl and
	// isLoaded.
	public static String currentPicturePath;

	public static String satueUrl;

	public static String pictureUrl;

	// Set true once the first page setup run has been queued; openOperation does nothing before
	// that.
	public static boolean isLoaded;

	public static String currentSignPath;

	// Cleared in onDestroy.
	public static List<HandWritingHistoryView.DrawPath> mPathList;

	public static String currentRecordPath;
	// Remark text from the page's getRemarkString; clickOperition uses it when the popup's text
	// box is empty.
	private String signContetnFromSystem;
	private String isAnnexUpload;
	private String isSignatureAppendfix;
	// Field 3 of the last emobile: URL when it has more than three fields; passed back to the
	// upload and clear callbacks.
	private String spanID;
	private String callbackFunction1;
	private String callbackFunction2;

	// selectedImagePath is the file the next UPDATA_SELECTED_IMAGE decodes. currPicUploadKey is
	// the key shown with it, cleared once the thumbnail is added.
	private String selectedImagePath;
	private String currPicUploadKey;
	private String handSignImagePath;
	private boolean isFormSignature;
	// Turns true with the first page setup run and is passed to the popup when it is created.
	private boolean isFormFinished;
	private boolean moreHasListener;
	// Shown on FLOW_SATART and closed by FLOW_DO_FINISH or WEBVIEW_FINISHED.
	private ProgressDialog doFlowDialog;
	// Set by clickOperition from the operation type; when true, a successful finish broadcasts a
	// delete for this item.
	private boolean shouldRemoveItemAfterDoFlow;
	// "0" from the history response means there is no further page.
	private String ishavenext;
	private String inputID;
	// Display size taken in initParmas; used to place and size both popups.
	private int screenWidth;
	private int screenHeight;
	// The six footer buttons from setMainFlowFootView, picked by index 0 to 5 in
	// handler4UpdataBottomButton.
	private RadioButton mRbFirst,mRbSecond,mRbThird,mRbFourth,mRbFifth,mRbSixth;
	private PopupWindow upLoadPop;
	
	private int SOFT_INPUT_SMALL = 1;
	private int SOFT_INPUT_BIG = 2;

	// Dotted identifiers pass, so a name taken from a URL can be put in front of an argument list
	// as is. For example "setVal" and "form.set" match, while "set(1)" and "a b" do not.
	private static final Pattern JS_FUNCTION_NAME = Pattern
			.compile("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*");

	private static boolean isJsFunctionName(String name) {
		return name != null && JS_FUNCTION_NAME.matcher(name).matches();
	}

	private static String jsString(String value) {
		return JSONObject.quote(String.valueOf(value)).replace("%", "\\u0025");
	}
	
	// The parent fragment forwards activity results here. The request code picks the branch, and
	// several branches also check a custom result code.
	public MainFlowFragment.IOnActivityResultListener onActivityResultListener = new MainFlowFragment.IOnActivityResultListener(){
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			Log.i("wcstest", "flowfragment onActivityResult..........");
			Log.i("wcstest", "requestCode == " + requestCode);
			// 手写签名
			if (requestCode == 100) {
				// An empty HandSighManager means the drawing was cleared, so the popup's hand
				// image and the "sign" key are dropped instead of uploading.
				if (resultCode == Activity.RESULT_OK) {
					HandSighManager sighHandManager = HandSighManager.getInstance();
					if (sighHandManager.isEmpty()) {
						if (signatureOpinionPop != null) {
							signatureOpinionPop.setSignHand(null);
							signatureOpinionPop.setScrollViewBackground();
						}
						upLoad.remove("sign");
					} else {
						uploadHand();
					}
				}
			} else if (requestCode == 1001 && resultCode == 1001) {
				// The annotation screen returns result code 1001, and its image is read from the
				// static AnnotationWithZoneActivity.PATH.
				uploadImgFromAnnotation(AnnotationWithZoneActivity.PATH);
			}
			// 录音
			else if ((resultCode == Activity.RESULT_OK) && (requestCode == 4)) {
				uploadVoice();
			}
			// 拍照
			else if (resultCode == Activity.RESULT_OK && (requestCode == 1131 || requestCode == 1130)) {
				// cameraTool has to process the result first so that getCachePath returns the new
				// file.
				cameraTool.onActivityResult(requestCode, resultCode, data);
				String path = cameraTool.getCachePath();
				uploadImgFromCammerTool(path);
			} else if (requestCode == 1111) {
				// DownLoadActivity returns 1111 with the annotated PDF path. A returned uploadKey
				// names the earlier upload of that PDF, which is removed from pictureUpload and
				// from the popup before the new file is uploaded.
				if (resultCode == 1111) {
					String pdfPath = data.getStringExtra("pdfPath");
					String uploadKey = data.getStringExtra("uploadKey");
					if (uploadKey != null) {
						pictureUpload.remove(uploadKey);
						signatureOpinionPop.removePdfByTag(uploadKey);
					}
					uploadPDFAnnotation(pdfPath);
				}
			}

			else if (requestCode == 2222
					&& resultCode == Activity.RESULT_OK) {
				// The scanned text arrives as the intent action and goes, quoted, to the page
				// function named when the scanner was opened.
				if (isJsFunctionName(jsMethod)) {
					String jss = jsMethod + "(" + jsString(data.getAction()) + ");";
					mWebView.loadUrl("javascript:" + jss);
				}
			} else if (requestCode == REQUEST_CODE_PHOTO_WEBVIEW
					|| requestCode == REQUEST_CODE_CAMMER_WEBVIEW) {
				// Camera or album picks from the upload popup go to uploadDataInWeb2; any
				// exception here ends in a failure toast.
				try {
					cameraTool.onActivityResult(requestCode, resultCode, data);
					String path = cameraTool.getCachePath();
					uploadDataInWeb2(path);
				} catch (Exception ex) {
					ActivityUtil.DisplayToast(activity, "上传失败");
					ex.printStackTrace();
				}
			}
		}
	};

	// Runs on the main thread; bridge methods and worker threads send messages here to touch
	// views. Several cases check signatureOpinionPop because it exists only after openOperation
	// first builds it.
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case UPDATE_TITLE:
				handler4UpdateTitle(msg);
				break;
			case WORK_FLOW_TIP:
				handler4WorkFlowTip(msg);
				break;
			case FLOW_DO_FINISH:
				handler4FlowDoFinish(msg);
				break;
			case UPDATA_LIST_VIEW:
				handler4UpdataListView();
				break;
			case MORE_LIST_VIEW:
				handler4MoreListView();
				break;
			case WEBVIEW_FINISHED:
				handler4WebviewFinished();
				break;
			case WEBVIEW_LOAD_JS:
				// Asks the page for its operation list; the answer comes back through
				// getOperation.
				mWebView.loadUrl("javascript:window.showhtml.getOperation(window.getOperationList());");
				break;
			case UPDATA_BOTTOM_BUTTON:
				handler4UpdataBottomButton(msg);
				break;
			case DOGPS_JS:
				handler4DoGpsJS();
				break;
			case CLEAR_UNREAD:
				handler4ClearUnRead();
				break;
			case GET_LOCAL:
				// LocalUtil is created on the main thread and reports positions through
				// onLocationChanged.
				loaclUtil = new LocalUtil(activity, FlowFragment.this);
				break;
			case UPDATA_SELECTED_IMAGE:
				handler4UpdataSelectedImage(msg);
				if (signatureOpinionPop != null) {
					signatureOpinionPop.setScrollViewBackground();
				}
				break;
			case UPDATA_VOICE:
				// A null obj means the voice upload failed or there is no recording, so the voice
				// row is hidden.
				if (msg.obj == null) {
					if (signatureOpinionPop != null) {
						signatureOpinionPop.setVoiceLayoutVisable(View.GONE);
						signatureOpinionPop.setScrollViewBackground();
					}
				} else {
					if (signatureOpinionPop != null) {
						signatureOpinionPop.setVoiceLayoutVisable(View.VISIBLE);
						signatureOpinionPop.setScrollViewBackground();
					}
				}
				break;
			case UPDATA_SELECTED_HANDSIGN:
				if (signatureOpinionPop != null) {
					signatureOpinionPop.setSignHand(handSignImagePath);
					signatureOpinionPop.setScrollViewBackground();
				}
				break;
			case UPDATE_ELECT_IMAGE:
				if (signatureOpinionPop != null) {
					// obj is either "markId:Empty" or a full image URL built in workFlowBegin.
					signatureOpinionPop.setElectImageVisible(msg.obj.toString());
					if (signatureOpinionPop != null) {
						signatureOpinionPop.setScrollViewBackground();
					}
				}
				break;
			case UPDATE_POP_SignatureAppendfix:
				if (signatureOpinionPop != null) {
					signatureOpinionPop.setIsSignatureAppendfix(isSignatureAppendfix);
					signatureOpinionPop.setFormFinished(true);
					if (signatureOpinionPop != null) {
						signatureOpinionPop.setScrollViewBackground();
					}
				}
				break;
			case UPDATE_POP_AnnexUpload:
				if (signatureOpinionPop != null) {
					signatureOpinionPop.setIsAnnexUpload(isAnnexUpload);
					signatureOpinionPop.setFormFinished(true);
					if (signatureOpinionPop != null) {
						signatureOpinionPop.setScrollViewBackground();
					}
				}
				break;
			case FLOW_SATART:
				// Only one dialog at a time; a second start message while it is shown does
				// nothing.
				if (doFlowDialog == null) {
					doFlowDialog = ProgressDialog.show(activity, "正在处理...",
						"请稍等...", true, false);
				}
				break;
				
			default:
				break;
			}
		};
	};
	// Key of the last uploaded annotation image, so that a newer annotation replaces it in
	// pictureUpload.
	private String lastImageAnnotateKey = null;

	public void addMainFlowHeadMenuListener(MainFlowFragment.IMainFlowHeadMenuListener listener) {
		mainFlowHeadMenuListener = listener;
	}

	
	
	// Uploads an image picked from the upload popup and reports it to jsMethod as (file name,
	// "emobile:upload:" + key, spanID). The file name sent is a new timestamp of the form
	// yyyyMMddHHmmss.png, 14 digits plus the extension, not the picked file's name.
	private void uploadDataInWeb2(final String path) {
		if (path != null) {
			try {
				showProgrssDialog("正在上传...", "请稍等...");
				EMobileTask.doAsync(activity, null, null, new Callable<String>() {
					@Override
					public String call() throws Exception {
						// A local uid is sent as the request key, and the server's key from
						// upload[0] replaces it when present; the other upload methods follow the
						// same steps.
						uploadKey = StringUtil.getUid();
						EMobileHttpClient client = EMobileApplication.mClient;
						String url  = Constants.serverAdd + "?sessionkey="
								+ Constants.sessionKey;
						File file = new File(path);
						Map<String, String> params = new HashMap<String, String>();
						String uploadFileName = path;
						String uploadContentType = "image/png";
						params.put("uploadFileName",uploadFileName);
						params.put("uploadContentType", uploadContentType);
						params.put("uploadKey",uploadKey);
						params.put("method","upload");
						// getJSONArray throws JSONException out of call() when the response has no
						// "upload" array.
						JSONObject json = client.uploadMediaFile(url, params, file);
						JSONArray jArray = json.getJSONArray("upload");
						if(jArray.length()>0){
							try {
								JSONObject obj=jArray.getJSONObject(0);
								 uploadKey=obj.getString("uploadKey");
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						Date date = new Date();
						SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
						String formate2 = format.format(date);
						String fileName = formate2 + ".png";
						return fileName;
					}
				}, new Callback<String>() {
					@Override
					public void onCallback(String pCallbackValue) {
						dismissProgrssDialog();
						if (isJsFunctionName(jsMethod)) {
							String jss = jsMethod + "(" + jsString(pCallbackValue) + " ," + jsString("emobile:upload:" + uploadKey) + ", " + jsString(spanID) + ");";
							mWebView.loadUrl("javascript:" + jss);
						}
						// The popup closes only on success; after a failure it stays open for
						// another try.
						if (upLoadPop != null && upLoadPop.isShowing()) {
							upLoadPop.dismiss();
						}
					}
				}, new Callback<Exception>() {


					@Override
					public void onCallback(Exception pCallbackValue) {
						dismissProgrssDialog();
						ActivityUtil.DisplayToast(activity, "上传失败");
					}

				});
			} catch (Exception e) {
				currPicUploadKey = null;
				e.printStackTrace();
			}
		}

	}

	// Uploads the annotated PDF returned by DownLoadActivity, stores it in pictureUpload under its
	// server key, then opens the signature popup and shows the PDF there.
	private void uploadPDFAnnotation(final String path) {
		if (path != null) {
			try {
				showProgrssDialog("正在上传...", "请稍等...");
				EMobileTask.doAsync(activity, null, null, new Callable<String>() {
					@Override
					public String call() throws Exception {
						String uploadKey = StringUtil.getUid();
						EMobileHttpClient client = EMobileApplication.mClient;
						String url  = Constants.serverAdd + "?sessionkey="
								+ Constants.sessionKey;
						File file = new File(path);
						Map<String, String> params = new HashMap<String, String>();
						String uploadFileName = path;
						String uploadContentType = "image/png";
						params.put("uploadFileName",uploadFileName);
						params.put("uploadContentType", uploadContentType);
						params.put("uploadKey",uploadKey);
						params.put("method","upload");
						JSONObject json = client.uploadMediaFile(url, params, file);
						JSONArray jArray = json.getJSONArray("upload");
						if(jArray.length()>0){
							try {
								JSONObject obj=jArray.getJSONObject(0);
								 uploadKey=obj.getString("uploadKey");
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						return uploadKey;
					}
				}, new Callback<String>() {
					@Override
					public void onCallback(String pCallbackValue) {
						if(pCallbackValue!=null){
							// The prefixed key is stored so that clickOperition can send it
							// unchanged.
							pictureUpload.put("emobile:upload:"+pCallbackValue,path);
							// openOperation does nothing before the first load or while the footer
							// is hidden; in that case the PDF stays in pictureUpload but is not
							// shown in a popup.
							openOperation(null);
							if(signatureOpinionPop!=null){
								signatureOpinionPop.setPdf(path,"emobile:upload:"
										+ pCallbackValue);
								signatureOpinionPop.setScrollViewBackground();
							}
						}
						dismissProgrssDialog();
					}
				}, new Callback<Exception>() {

					@Override
					public void onCallback(Exception pCallbackValue) {
						dismissProgrssDialog();
						ActivityUtil.DisplayToast(activity, "上传失败");

					}

				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}
	// Uploads a camera or gallery picture for the signature popup. selectedImagePath and
	// currPicUploadKey are set before UPDATA_SELECTED_IMAGE so the handler can show the thumbnail
	// together with its key.
	private void uploadImgFromCammerTool(final String path){
		if (path != null) {
			try {
				showProgrssDialog("正在上传...", "请稍等...");
				EMobileTask.doAsync(activity, null, null, new Callable<String>() {
					@Override
					public String call() throws Exception {
						selectedImagePath = path;
						currentPicturePath = path;
						String uploadKey = StringUtil.getUid();
						EMobileHttpClient client = EMobileApplication.mClient;
						String url  = Constants.serverAdd + "?sessionkey="
								+ Constants.sessionKey;
						File file = new File(path);
						Map<String, String> params = new HashMap<String, String>();
						String uploadFileName = path;
						String uploadContentType = "image/png";
						params.put("uploadFileName",uploadFileName);
						params.put("uploadContentType", uploadContentType);
						params.put("uploadKey",uploadKey);
						params.put("method","upload");
						JSONObject json = client.uploadMediaFile(url, params, file);
						JSONArray jArray = json.getJSONArray("upload");
						if(jArray.length()>0){
							try {
								JSONObject obj=jArray.getJSONObject(0);
								uploadKey=obj.getString("uploadKey");
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						return uploadKey;
					}
				}, new Callback<String>() {
					@Override
					public void onCallback(String pCallbackValue) {
						// With a null key nothing is stored; the dialog closes either way.
						if(pCallbackValue!=null){
							pictureUpload.put("emobile:upload:"+pCallbackValue,path);
							currPicUploadKey="emobile:upload:"+pCallbackValue;
							Message msg = new Message();
							msg.what = UPDATA_SELECTED_IMAGE;
							msg.obj = path;
							handler.sendMessage(msg);
						}
						dismissProgrssDialog();
					}
				}, new Callback<Exception>() {

					@Override
					public void onCallback(Exception pCallbackValue) {
						dismissProgrssDialog();
						ActivityUtil.DisplayToast(activity, "上传失败");

					}

				});
			} catch (Exception e) {
				currPicUploadKey=null;
				e.printStackTrace();
			}
		}
	}
	
	// Uploads the recording at currentRecordPath as audio/amr and stores its key under "sing";
	// with no recording, the key is dropped and the voice row is hidden.
	private void uploadVoice(){
		if(currentRecordPath!=null){
			final File recordFile = new File(currentRecordPath);
			if (recordFile != null) {
				selectedImagePath = recordFile.getAbsolutePath();

				showProgrssDialog("正在上传...", "请稍等...");
				EMobileTask.doAsync(activity, null, null, new Callable<String>() {
					@Override
					public String call() throws Exception {
						
						uploadKey = StringUtil.getUid();
						
						EMobileHttpClient client = EMobileApplication.mClient;
						String url  = Constants.serverAdd + "?sessionkey="
								+ Constants.sessionKey;
						JSONObject json = null;
						File file = recordFile;
						uploadKey = StringUtil.getUid();
						Map<String, String> params = new HashMap<String, String>();
						String uploadFileName = file.getName();
						String uploadContentType = "audio/amr";
						params.put("uploadFileName",uploadFileName);
						params.put("uploadContentType", uploadContentType);
						params.put("uploadKey",uploadKey);
						params.put("method","upload");
						
						// A failed request returns null instead of throwing, so the success
						// callback treats it as a save failure.
						try {
							json = client.uploadMediaFile(url, params, file);
						} catch (Exception e) {
							e.printStackTrace();
							return null;
						}
						JSONArray jArray = json.getJSONArray("upload");
						if(jArray.length()>0){
							try {
								JSONObject obj=jArray.getJSONObject(0);
								 String key = obj.getString("uploadKey");
								// An empty key is not stored, but the task still returns the file
								// name and the voice row is shown.
								if (key!=null&&!"".equals(key)) {
									upLoad.put("sing", "emobile:upload:"+key);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						return recordFile.getName();
					}
				}, new Callback<String>() {
					@Override
					public void onCallback(String pCallbackValue) {
						Message msg = new Message();
						msg.what = UPDATA_VOICE;
						// obj only signals success or failure; the handler reads nothing else from
						// it.
						msg.obj = pCallbackValue == null ? null : "sing";
						handler.sendMessage(msg);
						dismissProgrssDialog();
						if (pCallbackValue == null) {
							upLoad.remove("sing");
							ActivityUtil.DisplayToast(activity, "保存失败");
						}
					}
				}, new Callback<Exception>() {

					@Override
					public void onCallback(Exception pCallbackValue) {
						dismissProgrssDialog();
						ActivityUtil.DisplayToast(activity, "上传失败");

					}

				});

			}
		}
		else {
			upLoad.remove("sing");
			Message msg = new Message();
			msg.what = UPDATA_VOICE;
			msg.obj = null;
			handler.sendMessage(msg);
		}
		
	}
	
	// Uploads an annotated image. Only the newest annotation stays in pictureUpload because the
	// previous key is removed first.
	private void uploadImgFromAnnotation(final String path) {
		if (path != null) {
			try {
				showProgrssDialog("正在上传...", "请稍等...");
				EMobileTask.doAsync(activity, null, null, new Callable<String>() {
					@Override
					public String call() throws Exception {
						String uploadKey = StringUtil.getUid();
						EMobileHttpClient client = EMobileApplication.mClient;
						String url  = Constants.serverAdd + "?sessionkey="
								+ Constants.sessionKey;
						File file = new File(path);
						Map<String, String> params = new HashMap<String, String>();
						String uploadFileName = path;
						String uploadContentType = "image/png";
						params.put("uploadFileName",uploadFileName);
						params.put("uploadContentType", uploadContentType);
						params.put("uploadKey",uploadKey);
						params.put("method","upload");
						JSONObject json = client.uploadMediaFile(url, params, file);
						JSONArray jArray = json.getJSONArray("upload");
						if(jArray.length()>0){
							try {
								JSONObject obj=jArray.getJSONObject(0);
								uploadKey=obj.getString("uploadKey");
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						return uploadKey;
					}
				}, new Callback<String>() {
					@Override
					public void onCallback(String pCallbackValue) {

						if(pCallbackValue!=null){
							if(lastImageAnnotateKey!=null){
								pictureUpload.remove(lastImageAnnotateKey);
							}
							lastImageAnnotateKey = "emobile:upload:"+pCallbackValue;
							
							pictureUpload.put("emobile:upload:"+pCallbackValue,path);
							Bitmap bitmap = BitmapFactory.decodeFile(path);
				    		if (bitmap == null) {
				    			return ;
				    		} else {
				    			// The thumbnail is a fifth of each side, for example 1600x1200
				    			// becomes 320x240; the full bitmap is recycled right after
				    			// scaling.
				    			Bitmap newBitmap = ImageUtil.zoomBitmap(bitmap, bitmap.getWidth()/5, bitmap.getHeight()/5);
				    			bitmap.recycle();
				    			if(signatureOpinionPop!=null){
									signatureOpinionPop.setAnnotation(0,"emobile:upload:"
											+ pCallbackValue, path, newBitmap);
									signatureOpinionPop.setScrollViewBackground();
								}
				    		}
							
							
						}
						dismissProgrssDialog();
					}
				}, new Callback<Exception>() {

					@Override
					public void onCallback(Exception pCallbackValue) {
						dismissProgrssDialog();
						ActivityUtil.DisplayToast(activity, "上传失败");
					}

				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// Uploads the handwriting image kept at a fixed path under external storage and stores its key
	// under "sign". If the file is absent, the key and the shown hand image are cleared.
	private void uploadHand() {
		String sd = Environment.getExternalStorageDirectory().getAbsolutePath()
				+ "/Android/data/com.calvivik.view/image/";
		imagePath = sd + "/handwriting" + ".jpg";
		mfile = new File(imagePath);
		if (mfile.exists() && mfile != null) {
			imagePath = mfile.getPath();
			
			// The popup shows the drawing at once, before the upload ends; a failed upload only
			// shows a toast and leaves the image in place.
			signatureOpinionPop.setSignHand(imagePath);
			handSignImagePath = imagePath;
			currentSignPath=handSignImagePath;
			final File imageFile = mfile;
			showProgrssDialog("正在上传...", "请稍等...");
			EMobileTask.doAsync(activity, null, null, new Callable<String>() {
				@Override
				public String call() throws Exception {
					uploadKey = StringUtil.getUid();

					EMobileHttpClient client = EMobileApplication.mClient;
					String url = Constants.serverAdd + "?sessionkey="
							+ Constants.sessionKey;
					File file = imageFile;
					Map<String, String> params = new HashMap<String, String>();
					String uploadFileName = file.getName();
					String uploadContentType = "image/png";
					JSONObject json = null;
					params.put("uploadFileName", uploadFileName);
					params.put("uploadContentType", uploadContentType);
					params.put("uploadKey", uploadKey);
					params.put("method", "upload");
					// A failed request returns null, so the callback shows a failure toast instead
					// of sending UPDATA_SELECTED_HANDSIGN.
					try {
						json = client.uploadMediaFile(url, params, file);
					} catch (Exception e) {

						return null;
					}
					JSONArray jArray = json.getJSONArray("upload");
					if (jArray.length() > 0) {
						try {
							JSONObject obj = jArray.getJSONObject(0);
							String key = obj.getString("uploadKey");
							if (key != null && !"".equals(key)) {
								upLoad.put("sign", "emobile:upload:" + key);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					return imageFile.getName();
				}
			}, new Callback<String>() {
				@Override
				public void onCallback(String pCallbackValue) {
					dismissProgrssDialog();
					if(!ActivityUtil.isNull(pCallbackValue)){
						Message msg = new Message();
						msg.what = UPDATA_SELECTED_HANDSIGN;
						msg.obj = "sign";
						handler.sendMessage(msg);
					}else {
						 ActivityUtil.DisplayToast(activity, "上传失败");
					}
					
				}
			}, new Callback<Exception>() {

				@Override
				public void onCallback(Exception pCallbackValue) {
					dismissProgrssDialog();
					ActivityUtil.DisplayToast(activity, "上传失败");
				}

			});
		} else {
			upLoad.remove("sign");
			Message msg = new Message();
			msg.what = UPDATA_SELECTED_HANDSIGN;
			msg.obj = "sign";
			// Cleared so that UPDATA_SELECTED_HANDSIGN passes null to setSignHand.
			handSignImagePath=null;
			handler.sendMessage(msg);
		}
	}

	private void handler4UpdateTitle(Message msg) {
	}

	// obj is colon-separated text starting with emobile:Message:, and field 2 is the toast. For
	// example "emobile:Message:Saved:1" shows "Saved"; a colon inside the message cuts it short.
	private void handler4WorkFlowTip(Message msg) {
		String content = msg.obj.toString();
		if (content != null) {
			String[] s = content.split(":");
			String message = ActivityUtil.getStringFromArray(s, 2);

			String flag = ActivityUtil.getStringFromArray(s, 3);

			ActivityUtil.DisplayToast(activity, message);

		}
	}

	// Treats the submit result as colon-separated fields: field 0 "true" means success, field 2
	// "true" asks to reopen, and field 3 is the new detail id. For example "true:x:true:88" shows
	// the success text, may broadcast a delete of this item, then closes this form and opens
	// detailid 88 in the right pane.
	private void handler4FlowDoFinish(Message msg) {
		if (doFlowDialog != null) {
			doFlowDialog.cancel();
			doFlowDialog.dismiss();
			doFlowDialog = null;
		}
		String str = msg.obj.toString();
		if (str != null) {
			String[] restults = str.split(":");
			String shouluReOpen = ActivityUtil.getStringFromArray(restults, 2);
			String newDetailId = ActivityUtil.getStringFromArray(restults, 3);
			String tip = "";
			// Success needs at least two fields. With one field, such as "true" alone, the toast
			// text stays empty.
			if (restults.length > 1) {
				if ("true".equals(restults[0])) {
					tip = getResources().getString(R.string.flow_scuess);
					if (shouldRemoveItemAfterDoFlow) {
						Intent it = new Intent(
								ActivityUtil.UPDATE_LISTVIEW_FROM_WEBBIEW);
						it.putExtra("moduleid", moduleid);
						it.putExtra("scopeid", scopeid);
						it.putExtra("detailid", detailid);
						it.putExtra("operation",
								ActivityUtil.UPDATE_LISTVIEW_DELETE);
						activity.sendBroadcast(it);
					}
				} else {
					tip = getResources().getString(R.string.flow_failed);
				}
			}
			ActivityUtil.DisplayToast(activity, tip);

			String reopenLocateUrl = "";
			if ("true".equals(shouluReOpen)) {
				reopenLocateUrl = Constants.serverAdd + "?sessionkey=" + Constants.sessionKey +
						"&method=getpage&detailid=" + newDetailId + "&module=" + moduleid + "&scope=" + scopeid;
			}
			
			if (signatureOpinionPop != null && signatureOpinionPop.isShowing()) {
				signatureOpinionPop.dismiss();
			}
			// Only a WorkCenterPadActivity host gets its right pane replaced; any other host keeps
			// this form open.
			if (activity instanceof WorkCenterPadActivity) {
				((WorkCenterPadActivity) activity).removeRightFragMent((BaseFragment) this.getParentFragment());
				if (!"".equals(reopenLocateUrl)) {
					((WorkCenterPadActivity) activity).addFragment(moduleid, scopeid, "", reopenLocateUrl, moduleid + "," + scopeid + "," + newDetailId, R.id.right, false, null);
				}
			}
		}
	}
	
	// On the first page, creates the adapter over optionApproves; later refreshes notify it and
	// end pull-to-refresh. ishavenext "0" turns bottom loading off in both cases.
	private void handler4UpdataListView() {
		if (mTVSignContentLoading.getVisibility() != View.GONE) {
			mTVSignContentLoading.setVisibility(View.GONE);
		}
		if (adapter == null) {
			adapter = new OptionApproveMoreAdapter(activity, optionApproves,
					moduleid, scopeid);
			mListView.setAdapter(adapter);
			
			if ("0".equals(ishavenext)) {
				mListView.setHasNext(false);
				mListView.loadMoreCompleted(null);
			}
		} else {
			if ("0".equals(ishavenext)) {
				mListView.setHasNext(false);
			} else {
				mListView.setHasNext(true);
			}
			adapter.notifyDataSetChanged();
			mListView.onRefreshComplete();
		}
		
		if ("0".equals(ishavenext) && mListView.isHasNext()) {
			mListView.setHasNext(false);
		}
	}

	// Appends the page held in temp and turns bottom loading on or off by ishavenext.
	private void handler4MoreListView() {
		if ("0".equals(ishavenext)) {
			mListView.setHasNext(false);
			optionApproves.addAll(temp);
		} else {
			mListView.setHasNext(true);
			optionApproves.addAll(temp);
		}
		mListView.loadMoreCompleted(null);
	}
	
	// arg1 is the operation's index; indexes of 6 and up are ignored because there are only six
	// buttons.
	private void handler4UpdataBottomButton(Message msg) {
		if(llWorkFlowBottom != null &&llWorkFlowBottom.getVisibility() != View.VISIBLE) llWorkFlowBottom.setVisibility(View.VISIBLE);
		
		final int i = msg.arg1;
		if (i < 6) {
			final OperationBean operationBean = (OperationBean) msg.obj;
			if (i == 0) {
				setButtomVisable(mRbFirst, operationBean);
			} else if (i == 1) {
				setButtomVisable(mRbSecond, operationBean);
			} else if (i == 2) {
				setButtomVisable(mRbThird, operationBean);
			} else if (i == 3) {
				setButtomVisable(mRbFourth, operationBean);
			} else if (i == 4) {
				setButtomVisable(mRbFifth, operationBean);
			} else if (i == 5) {
				setButtomVisable(mRbSixth, operationBean);
			}
		}
	}
	
	// Builds a deletable thumbnail from selectedImagePath, scaled to a fifth of each side, and
	// gives it to the popup with currPicUploadKey and the path from obj.
	private void handler4UpdataSelectedImage(Message msg) {
		if (selectedImagePath != null) {
			String imagePath=msg.obj.toString();
			Bitmap bitmap = BitmapFactory.decodeFile(selectedImagePath);
			if (bitmap != null) {
				Bitmap newBitmap = ImageUtil.zoomBitmap(bitmap, bitmap.getWidth() / 5, bitmap.getHeight() / 5);
				bitmap.recycle();
				DelImageView imageView = (DelImageView) View.inflate(activity, R.layout.picture_image, null);
				imageView.setImageBitmap(newBitmap);
				signatureOpinionPop.setPictureLayout(imageView,currPicUploadKey,imagePath);
				currPicUploadKey = null;
			}
		}
	}

	// Runs after the first setup run and again after each attachment list arrives, so the head
	// menu always gets the latest attachmentsList.
	private void handler4WebviewFinished() {
		if (mainFlowHeadMenuListener!=null) {
			mainFlowHeadMenuListener.registerHeadMenuListener(attachmentsList);
		}
		if (mTVLoading != null  && mTVLoading.getVisibility() != View.GONE) mTVLoading.setVisibility(View.GONE);
		if (doFlowDialog != null) {
			doFlowDialog.cancel();
			doFlowDialog.dismiss();
			doFlowDialog = null;
		}
	}

	// Sends the page local midnight of the current day in milliseconds, then latitude and
	// longitude, for example "<millis>,12.5,45.25", and stops location updates. The time of day
	// drops out because the formatted date string is parsed back.
	private void handler4DoGpsJS() {
		try {
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			String currentdate = dateFormat.format(new Date());
			long timeMillis = dateFormat.parse(currentdate).getTime();
			String resultStr = timeMillis + "," + latitude + "," + longitude;
			if (isJsFunctionName(gpsCallBaceMeth)) {
				String jss = gpsCallBaceMeth + "(" + jsString(resultStr) + ");";
				mWebView.loadUrl("javascript:" + jss);
			}
			gpsCallBaceMeth = null;
			if (loaclUtil != null) {
				loaclUtil.destory();
				loaclUtil = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Asks list screens to refresh this item, identified by module, scope and detail id.
	private void handler4ClearUnRead() {
		Intent it = new Intent(ActivityUtil.UPDATE_LISTVIEW_FROM_WEBBIEW);
		it.putExtra("moduleid", moduleid);
		it.putExtra("scopeid", scopeid);
		it.putExtra("detailid", detailid);
		it.putExtra("operation", ActivityUtil.UPDATE_LISTVIEW_FRESH);
		activity.sendBroadcast(it);
	}

	// Gives a footer button the icon for its operation type: types 0 to 5 each have one, and other
	// types keep the old icon. It also sets the name and a click that runs clickOperition with the
	// operation's callback and type.
	private void setButtomVisable(RadioButton button, OperationBean operation) {
		if (activity != null) {
			Resources res = activity.getResources();
			String type = operation.getType();
			Drawable drawable = null;
			if ("0".equals(type)) {
				drawable = res.getDrawable(R.drawable.flow_pad_submit);
			}
			else if ("2".equals(type)) {
				drawable = res.getDrawable(R.drawable.flow_pad_submit_no);
			}
			else if ("3".equals(type)) {
				drawable = res.getDrawable(R.drawable.flow_pad_submit_yes);
			}
			else if ("4".equals(type)) {
				drawable = res.getDrawable(R.drawable.flow_pad_forwarding);
			}
			else if ("1".equals(type)) {
				drawable = res.getDrawable(R.drawable.flow_pad_return);
			}
			else if ("5".equals(type)) {
				drawable = res.getDrawable(R.drawable.flow_pad_recycing);
			}
			
			if (button != null && mainFlowFootView != null) {
				mainFlowFootView.setVisibility(View.VISIBLE);
				if(drawable!= null){
					drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
					button.setCompoundDrawables(null, drawable, null, null);
					button.setCompoundDrawablePadding(DensityUtil.dip2px(activity, 10));
				}
				final String butName = operation.getName();
				final String callback = operation.getCallback();
				final String operationtype = operation.getType();
				button.setText(butName);
				button.setVisibility(View.VISIBLE);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						clickOperition(callback, operationtype);
					}
				});
			}
		}
	}
	
	
	// Builds a setSign2Form call with five arguments: remark text, handwriting key, voice key,
	// null, and the picture list. It then runs the chosen operation's callback through
	// workFlowBegin. The first loadUrl makes the page run setSign2Form before the operation; the
	// bridge method test that receives its result does nothing.
	public void clickOperition(String callback, String type) {
		String setSignJs = "";
		if (signatureOpinionPop != null && signatureOpinionPop.getEtContent() != null
				&& signatureOpinionPop.getEtContent().getText().toString() != null
				&& !"".equals(signatureOpinionPop.getEtContent().getText().toString())) {
			// Backslashes are escaped first so that the quote escapes added next are not doubled,
			// and line breaks become <br>; for example it's becomes it\'s.
			String content = signatureOpinionPop.getEtContent().getText().toString()
					.replace("\\", "\\\\").replace("'", "\\'")
					.replace("\n", "<br>").replace("\r", "<br>");
			setSignJs = "setSign2Form('" + content + "',";
		} else if (signContetnFromSystem != null && !"".equals(signContetnFromSystem)) {
			// Popup text takes precedence; the page's own remark is used only when the popup box
			// is empty.
			String content = signContetnFromSystem.replace("\\", "\\\\").replace("'", "\\'")
					.replace("\n", "<br>").replace("\r", "<br>");
			setSignJs = "setSign2Form('" + content + "',";
		} else {
			setSignJs = "setSign2Form(null,";
		}

		// Each key is sent as key;file name, for example 'emobile:upload:k1;handwrite.png'.
		if (upLoad.containsKey("sign")) {
			setSignJs += "'" + upLoad.get("sign") + ";handwrite.png" + "',";
		} else {
			setSignJs += "null,";
		}
		if (upLoad.containsKey("sing")) {
			setSignJs += "'" + upLoad.get("sing") + ";record.mp3" + "',";
		} else {
			setSignJs += "null,";
		}
		setSignJs += "null,";

		
		
		// Keys deleted in the popup are dropped first, then entries are joined as key;file-name
		// pairs with commas. For example {emobile:upload:a -> /x/p1.png} gives
		// 'emobile:upload:a;p1.png'. If the deletes empty the map, the last character removed is
		// the opening quote, leaving null).
		if (!pictureUpload.isEmpty()) {
			if (signatureOpinionPop!=null&&!signatureOpinionPop.getDeleteImageUplaodkey().isEmpty()) {
				List<String> deleteImageUploads = signatureOpinionPop.getDeleteImageUplaodkey();
				for (String delete : deleteImageUploads) {
					pictureUpload.remove(delete);
				}
			}
			
			setSignJs += "'";
			for (Map.Entry<String, String> entry : pictureUpload.entrySet()) {
				String path = entry.getValue();
				String name = path.substring(path.lastIndexOf("/")+1,path.length());
				String str = entry.getKey()+";"+name + ",";
				setSignJs += str;
			}
			if (pictureUpload.isEmpty()) {
				setSignJs = setSignJs.substring(0,setSignJs.length()-1) + "null)";
			} else {
				setSignJs = setSignJs.substring(0,setSignJs.length()-1);
				setSignJs += "')";
			}
		} else {
			setSignJs += "null)";
		}
		// Types 0, 1, 2, 3 and 5 remove the item from the list on success; type 4 and unknown
		// types keep it.
		if ("0".equals(type) || "2".equals(type) || "3".equals(type) || "1".equals(type) || "5".equals(type)) {
			shouldRemoveItemAfterDoFlow  = true;
		}
		else {
			shouldRemoveItemAfterDoFlow  = false;
		}
		// Both expressions get the window. prefix, so setSign2Form and the callback are looked up
		// on the page's global object.
		mWebView.loadUrl("javascript:window.showhtml.test(window."+ setSignJs+ ");");
		mWebView.loadUrl("javascript:window.showhtml.workFlowBegin(window."+ callback + ");");

	}
	

	// Inflates and sets up only on the first call; later calls return the same view. Setup runs in
	// order: views, then parameters that use those views, then the WebView that loads url, then
	// listeners.
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.workflow_flow, container, false);
			Bundle bundler = getArguments();
			url = bundler.getString("url");
			title = bundler.getString("title");
			moduleid = bundler.getString("moduleid");
			scopeid = bundler.getString("scopeid");
			detailid = bundler.getString("detailid");
			isNewWorkFlow = bundler.getBoolean("isNewWorkFlow");
			isUnread = bundler.getBoolean("isUnread");
			initViews();
			initParmas();
			initWebView();

			initDatas();

			registerListener();
		}

		// A reused view may still hang in the old container, and a view can have only one parent,
		// so it is detached before being returned.
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}
		return rootView;
	}
	
	public boolean isMainFlowFootViewNull() {
		return mainFlowFootView == null;
	}
	
	public void setMainFlowFootViewVisible() {
		if (mainFlowFootView != null) {
			mainFlowFootView.setVisibility(View.VISIBLE);
		}
	}

	// Takes the host's footer and up to six buttons in order. With fewer, the index error is
	// caught and the remaining button fields keep their earlier values.
	public void setMainFlowFootView(View view, RadioButton... rb) {		
		mainFlowFootView = view;
		try {
			mRbFirst = rb[0];
			mRbSecond = rb[1];
			mRbThird = rb[2];
			mRbFourth = rb[3];
			mRbFifth = rb[4];
			mRbSixth = rb[5];
		} catch (Exception e) {
		}
	}
	private void initViews() {
		mResizeLinearLayout = (ResizeLinearLayout) rootView.findViewById(R.id.workflow_flow_top);
		mTVLoading = (TextView) rootView.findViewById(R.id.workflow_flow_tv_loading);
		mWebView = (WebView) rootView.findViewById(R.id.workflow_flow_webview);
		mClickSldingDrawer = (ClickSldingDrawer) rootView.findViewById(R.id.workflow_flow_sldingDrawer);
		mSldingDrawerSignLayout = (RelativeLayout) rootView.findViewById(R.id.workflow_flow_rl_sign);
		mDrawerTipImage = (ImageView) rootView.findViewById(R.id.workflow_flow_iv_tipImage);
		mTVSignContentLoading = (TextView) rootView.findViewById(R.id.workflow_flow_tv_signContentLoading);
		mListView = (PullRefreshAndBottomLoadListView) rootView.findViewById(R.id.expandListView);
		llWorkFlowBottom = (LinearLayout) rootView.findViewById(R.id.workflow_flow_ll_signLayout);
	}

	// Reads the display size and status bar height, resets the static page state, and prepares the
	// camera tool with cropping off.
	private void initParmas() {
		WindowManager windowManager = activity.getWindowManager();
		Display d = windowManager.getDefaultDisplay(); // 为获取屏幕宽、高
		screenWidth = d.getWidth();
		screenHeight = d.getHeight();
		Rect frame = new Rect();
		activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		statusBarHeight = frame.top;
		
		currentRecordPath =null;
		satueUrl = null;
		pictureUrl = null;
		isLoaded = false;
		if (isNewWorkFlow) {
			mTVSignContentLoading.setVisibility(View.GONE);
		}
		if(cameraTool==null){
			cameraTool = new CameraToolForFragment(this.getParentFragment());
		}
		cameraTool.setCrop(false, 320, 320);
		setClickSldingDrawerAttr();
	}

	// The drawer is opened by the sign layout handle and touched through the bottom bar; the tip
	// arrow flips on open and close.
	private void setClickSldingDrawerAttr() {
		mClickSldingDrawer.setHandlerView(mSldingDrawerSignLayout);
		mClickSldingDrawer.setTouchView(llWorkFlowBottom);
		mClickSldingDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
			@Override
			public void onDrawerClosed() {
				mDrawerTipImage.setImageResource(R.drawable.flow_up);
			}
		});
		mClickSldingDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
			@Override
			public void onDrawerOpened() {
				mDrawerTipImage.setImageResource(R.drawable.flow_down);
			}
		});

	}

	// Cookies for url are set before loadUrl so that the first request carries them.
	private void initWebView() {
		mWebView.setBackgroundColor(0);
		initWebViewSetting(mWebView);
		setWebViewClient(mWebView);
		setWebChromeClient(mWebView);
		mWebView.requestFocus();
		WebViewCookieManager.setCookie(activity, url);
		mWebView.loadUrl(url);
	}

	private void setWebChromeClient(final WebView webView) {
		webView.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int newProgress) {

				if (newProgress == 100) { // web页面加载完毕
					// Asks for the submit result on every full load; the answer goes to
					// submitResult and then handler4FlowDoFinish.
					view.loadUrl("javascript:window.showhtml.submitResult(window.submitResult());");
					// Each call asks the page for one value, and the matching showhtml method
					// stores it or sends a message. The opinion-list and status calls are skipped
					// for a new workflow.
					if (isFirstLoadJs || isNewWorkFlow) {

						if (!isNewWorkFlow) {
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
						// These flags and WEBVIEW_FINISHED are set right after the calls are
						// queued, not after their answers arrive.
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
	}

	// Routes page navigation: app-specific URLs are handled natively and the rest load in this
	// WebView.
	private void setWebViewClient(final WebView webView) {
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				// Any certificate error cancels the load.
				handler.cancel();
			}
			
			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view,
					String url) {
				// Requests whose URL contains any of the four listed host fragments get an empty
				// response instead of loading.
				if (url.contains(".googleapis.com")
						|| url.contains(".10010.com")
						|| url.contains(".189.com")
						|| url.contains(".10086.com")) {
					return  new WebResourceResponse(null, null, null);
				}
				return super.shouldInterceptRequest(view, url);
			}


			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Always returns true, so every navigation is handled here; plain links load
				// through view.loadUrl in the last branch.
				if (url != null) {
					// emobile:gps:<callback> stores the callback from field 2 and starts location
					// on the main thread if it is not already running.
					if (url.startsWith("emobile:gps:")) {
						String[] spits = url.split(":");
						gpsCallBaceMeth = ActivityUtil.getStringFromArray(spits,2);
						if (loaclUtil == null) {
							handler.sendEmptyMessage(GET_LOCAL);
						}
					} else {
						// The attachments notice asks the page for its attachment JSON, which goes
						// to getAllAttachmentsData; the URL then continues through the checks
						// below.
						if (url!= null && url.contains("emobile:attachmentsReadyMessage")) {
							view.loadUrl("javascript:window.showhtml.getAllAttachmentsData(window.getAllAttachmentsData());");
							
						}
						 // Document links open in the right pane with isFromFlowActivity set;
						 // module, scope and detailid come from the query string.
						 if (url != null &&url.contains("mobile/plugin/2/view.jsp")) {
							String temp = url.substring(url.indexOf("?") + 1);
			                String moduleid = ActivityUtil.getRequestParameter(temp, "module");
			                String scopeid = ActivityUtil.getRequestParameter(temp, "scope");
			                String detailid = ActivityUtil.getRequestParameter(temp, "detailid");
							Bundle bundle = new Bundle();
			                bundle.putBoolean("isFromFlowActivity", true);
			                ((WorkCenterPadActivity) activity).addFragment(moduleid, scopeid, "文档", url,"fromFlowFragment", R.id.right, false, bundle);
						}
						else if (url != null && url.contains("fromRequestid=") && !url.equals(FlowFragment.this.url)) {
			                // Links carrying fromRequestid= open another request as a new
			                // fragment; the form's own url is left to the later branches.
			                String temp = url.substring(url.indexOf("?") + 1);
			                String moduleid = ActivityUtil.getRequestParameter(temp, "module");
			                String scopeid = ActivityUtil.getRequestParameter(temp, "scope");
			                String detailid = ActivityUtil.getRequestParameter(temp, "detailid");
			                ((WorkCenterPadActivity) activity).addFragment(moduleid, scopeid, "", url,moduleid + "," + scopeid + "," + detailid, R.id.right, false, null);
							} else if (url != null && url.startsWith("http://emobile/") && url.startsWith("http://emobile/workflow")) {
								String temp = url.substring(url.indexOf("?") + 1);
								String moduleid = ActivityUtil.getRequestParameter(temp, "module");
								String scopeid = ActivityUtil.getRequestParameter(temp, "scope");
								String detailid = ActivityUtil.getRequestParameter(temp, "detailid");
								String workflowUrl = Constants.serverAdd + "?method=getpage"
										+ "&sessionkey=" + Constants.sessionKey
										+ "&module=" + moduleid + "&scope=" + scopeid
										+ "&detailid=" + detailid;
		                    		((WorkCenterPadActivity) activity).addFragment(moduleid, scopeid, "", workflowUrl,moduleid + "," + scopeid + "," + detailid, R.id.right, false, null);
						    } else if (url.contains("emobile:inputRemarksign")) {
								// The page asks for a required remark, so the signature popup
								// opens.
								openOperation("签字意见必填");
							} else {
							
							// App commands are split on ':' or, when present, on the @@TYLLKFGF@@
							// separator, so that values can hold colons. Field 1 is the command.
							// Field 2 is kept as innerInputId, jsMethod and inputID, and field 3
							// as spanID when there are more than three fields.
							if (url.contains("emobile:") || url.contains("emobile@@TYLLKFGF@@")) {
								String[] urlMarks = url.split(":");
								if (url.indexOf("@@TYLLKFGF@@") != -1) {
									urlMarks = url.split("@@TYLLKFGF@@");
								}
								final String operate = ActivityUtil.getStringFromArray(urlMarks, 1);
								innerInputId = ActivityUtil.getStringFromArray(urlMarks, 2);
								jsMethod = ActivityUtil.getStringFromArray(urlMarks, 2);
								inputID = ActivityUtil.getStringFromArray(urlMarks, 2);
								
								if (urlMarks.length > 3) {
									spanID = ActivityUtil.getStringFromArray(urlMarks, 3);
								}
								
								// Field 3 is hour and minute joined by '-', for example "9-5", and
								// field 4 names the form field. Unparsable numbers become 0, and a
								// missing minute falls back to the current time.
								if ("calender_time".equals(operate)) {
									String timeStr = ActivityUtil.getStringFromArray(urlMarks, 3);
									String[] timeArr = timeStr.split("-");
									final String field = ActivityUtil.getStringFromArray(urlMarks, 4);
									Calendar c = Calendar.getInstance();
									try {
										int hour = NumberUtils.toInt(timeArr[0], 0);
										int min = NumberUtils.toInt(timeArr[1], 0);
										c.set(Calendar.HOUR_OF_DAY, hour);
										c.set(Calendar.MINUTE, min);
									} catch (Exception e) {
										c = Calendar.getInstance();
									}
									new TimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener() {
										@Override
										public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
											// Pads both parts to two digits, so 9 and 5 give
											// "09:05", then calls jsMethod(field, time).
											String hourStr = hourOfDay + "";
											String minuteStr = minute + "";
											if (hourOfDay < 10) {
												hourStr = "0" + hourStr;
											}
											if (minute < 10) {
												minuteStr = "0" + minuteStr;
											}
											String timeStr = hourStr + ":"
													+ minuteStr;
											if (isJsFunctionName(jsMethod)) {
												String jss = jsMethod + "(" + jsString(field) + "," + jsString(timeStr) + ");";
												webView.loadUrl("javascript:" + jss);
											}
										}
									}, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true).show();
								} 
								else if ("calender_date".equals(operate)) {
									// Field 3 is year, month and day joined by '-'. The month is
									// lowered by one because Calendar counts months from 0, and an
									// empty value opens the current day.
									final String field = ActivityUtil.getStringFromArray(urlMarks, 4);
									String dataStr = ActivityUtil.getStringFromArray(urlMarks, 3);
									Calendar c = Calendar.getInstance();
									if (!ActivityUtil.isNull(dataStr)) {
										String[] datas = dataStr.split("-");
										try {
											int year = NumberUtils.toInt(datas[0], 0);
											int month = NumberUtils.toInt(datas[1], 0);
											int day = NumberUtils.toInt(datas[2], 0);
											c.set(year, month - 1, day);
										} catch (Exception e) {
											c = Calendar.getInstance();
										}
									}
									new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
										@Override
										public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
											// The month gets its one back and both parts are
											// padded; for example monthOfYear 2 and day 7 give
											// -03-07.
											String month = (monthOfYear + 1) + "";
											if (monthOfYear + 1 < 10) {
												month = "0" + month;
											}
											String day = dayOfMonth + "";
											if (dayOfMonth < 10) {
												day = "0" + dayOfMonth;
											}
											String dataStr = year + "-" + month + "-" + day;
											if (isJsFunctionName(jsMethod)) {
												String jss = jsMethod + "(" + jsString(field) + "," + jsString(dataStr) + ");";
												webView.loadUrl("javascript:" + jss);
											}
										}
									}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
								} 
								else if ("QRCode".equals(operate)) {
									// Started from the parent fragment so that result 2222 comes
									// back through onActivityResultListener.
									Intent intent = new Intent(activity, CaptureActivity.class);
									getParentFragment().startActivityForResult(intent, 2222);
								}
								else if ("palette".equals(operate)) {
									// Only shows a toast when no storage path is found.
									String sanPath = getSDPath();
									if(sanPath==null){
										Toast.makeText(activity, "NO SDcard!", Toast.LENGTH_SHORT).show();
									}
								} else if ("speech".equals(operate)) {
									// Reads, with jQuery, the value of the input whose id is field
									// 3 and hands it to the page's jsinterface under speak_set;
									// the id is quoted with jsString.
									String speechId = ActivityUtil.getStringFromArray(urlMarks, 3);
									inputID = speechId;
									String jqueryStrs = "var inputVal = $('#' + " + jsString(inputID) + ").val();";
									jqueryStrs = jqueryStrs	+ "window.jsinterface.set('speak_set',inputVal)";
									webView.loadUrl("javascript:" + jqueryStrs);
								} else if ("Browser".equals(operate)) {
									try {
										
										// Browser fields: 3 is "0" for single selection, 4 the
										// selected ids, 6 and 7 the callbacks used in onResume,
										// and 8 and 9 the URL-encoded title and selected names.
										callbackFunction1 = ActivityUtil.getStringFromArray(urlMarks, 6);
										callbackFunction2 = ActivityUtil.getStringFromArray(urlMarks, 7);
										
										if ("HRMRESOURCE".equals(innerInputId)) {
											// Person picker: the local selection is reset and the
											// passed ids are marked selected in order 1, 2, 3 and
											// so on; then HrMainActivity opens.
											SQLTransaction.getInstance().resetPeopleUnseletect();
											String[] selectedIDs = urlMarks[4].split(",");
											if (selectedIDs!=null&&selectedIDs.length>0) {
												for (int i = 0; i < selectedIDs.length; i++) {
													SQLTransaction.getInstance().updateHrmResource(selectedIDs[i], "1", (i + 1) + "");
												}
											}
											EMobileApplication.mPref.edit().putBoolean("isSingleSelecte",
													"0".equals(urlMarks[3])	? true : false).commit();
											Intent intent = new Intent(activity, HrMainActivity.class);
											startActivity(intent);

										} else {
											// For other lists, the field 2 path is appended to the
											// server base without /client.do. onResume reads the
											// choice back from the application's selected list,
											// which is cleared right after the start.
											String urlHead = Constants.serverAdd.replace("/client.do", "") + innerInputId;
											String title = ActivityUtil.getStringFromArray(urlMarks, 8);
											title = URLDecoder.decode(title,"UTF-8");
											Intent intent = new Intent(activity,CommonListActivity.class);
											intent.putExtra("title", title);
											intent.putExtra("url", urlHead);
											intent.putExtra("isSingleSelecte","0".equals(ActivityUtil.getStringFromArray(urlMarks, 3)) ? true : false);
											intent.putExtra("selectedPeople", ActivityUtil.getStringFromArray(urlMarks, 4));
											
											String selectedName = ActivityUtil.getStringFromArray(urlMarks, 9);
											selectedName =  URLDecoder.decode(selectedName,"UTF-8");
											intent.putExtra("selectedName", selectedName);
											startActivity(intent);
											EMobileApplication.mApplication.setSelectedList(null);
										}
									} catch (UnsupportedEncodingException e) {
										e.printStackTrace();
									}
								}
								else if ("upload".equals(operate)) {
									// Upload needs at least six fields: field 4 is a height in
									// pixels and field 5 the clear callback. A non-number in field
									// 4 throws NumberFormatException.
									if(urlMarks.length>5){
										int high= Integer.parseInt(urlMarks[4]);
										jsMethod1=urlMarks[5];
										 
										initPopView(high+mResizeLinearLayout.getHeight()+statusBarHeight,high);
									}
								} 
							} else {
								// Other URLs load in this view; for a new workflow, view.jsp is
								// swapped for client.jsp.
								view.loadUrl(url.contains("view.jsp") && isNewWorkFlow
										? url.replace("view.jsp", "client.jsp") : url);
							}
						}

					}
				}
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Passes the body HTML to doFiinish after every page finish, so a session-expired
				// page can be detected.
				view.loadUrl("javascript:window.showhtml.doFiinish(document.body.innerHTML);");

			}
		});
	}
	
	// The first call builds the upload popup with camera, album, clear and cancel rows and shows
	// it; later calls toggle it. It is placed at x = half the screen width plus 60dp and y = half
	// the screen height; for example, width 1280 at density 2 gives x 760.
	private void initPopView(int high,int t){
		if(upLoadPop==null){
			LinearLayout  view = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.flow_pop_upload, null);
			LinearLayout carmeLin = (LinearLayout) view.findViewById(R.id.lin_takephoto);
			carmeLin.requestFocus();
			carmeLin.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The camera needs mounted external storage; its result returns with
					// REQUEST_CODE_CAMMER_WEBVIEW to uploadDataInWeb2.
					if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
						cameraTool.setUseTimeName(true);
						cameraTool.takePicture(REQUEST_CODE_CAMMER_WEBVIEW);
					} else {
						Toast.makeText(activity, R.string.common_msg_nosdcard, Toast.LENGTH_LONG).show();
					}
				}
			});
			LinearLayout ablumLin = (LinearLayout) view.findViewById(R.id.lin_ablum);
			ablumLin.requestFocus();
			ablumLin.setOnClickListener(new View.OnClickListener() {
				@Override  
				public void onClick(View v) {
					cameraTool.setUseTimeName(true);
					cameraTool.getPictureFromGallery(REQUEST_CODE_PHOTO_WEBVIEW);
				}
			});
			LinearLayout clearLin = (LinearLayout) view.findViewById(R.id.lin_clear);
			clearLin.requestFocus();
			clearLin.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clear calls the page's clear callback with spanID and then closes the popup.
					if (isJsFunctionName(jsMethod1)) {
						String jss = jsMethod1 + "(" + jsString(spanID) + ");";
						mWebView.loadUrl("javascript:" + jss);
					}
					if (upLoadPop != null && upLoadPop.isShowing()) {
						upLoadPop.dismiss();
					}
				}
			});
			
			LinearLayout cancelLin = (LinearLayout) view.findViewById(R.id.lin_cancel);
			cancelLin.requestFocus();
			cancelLin.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (upLoadPop != null && upLoadPop.isShowing()) {
						upLoadPop.dismiss();
					}
				}
			});
			upLoadPop = new PopupWindow(view,ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			view.requestFocus();
			upLoadPop.setFocusable(true);
			upLoadPop.setTouchable(true);
			upLoadPop.setOutsideTouchable(true);
			// A background drawable is set so that touches outside close the popup.
			upLoadPop.setBackgroundDrawable(new BitmapDrawable());
			upLoadPop.showAtLocation(mWebView,Gravity.NO_GRAVITY, screenWidth / 2 + DensityUtil.dip2px(activity, 120) / 2,
					screenHeight / 2 );
		}else if (upLoadPop.isShowing()) {
			upLoadPop.dismiss();
		}else if (!upLoadPop.isShowing()) {
			upLoadPop.showAtLocation(mWebView,Gravity.NO_GRAVITY, screenWidth / 2 + DensityUtil.dip2px(activity, 120) / 2,
					screenHeight / 2 );
		}
		
	}
	// Shows the signature popup only after the first load and while the footer is visible. The
	// popup is built once at 60% of the screen width and the full height below the status bar; for
	// example 1280x800 with a 50 px bar gives 768x750. Values known at build time are passed in,
	// and later ones reach it through the handler.
	private void openOperation(final String msg) {
		if (isLoaded) {
			if (mainFlowFootView != null && (mainFlowFootView.getVisibility() == View.VISIBLE)) {
				if (signatureOpinionPop == null) {
					LayoutInflater mLayoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View popView = mLayoutInflater.inflate(R.layout.signature_opinion_pop_layout, null);
					int popHeight = (int) ((screenHeight - statusBarHeight) * 1.0);
					int popWidth = (int) (screenWidth * 0.6);
					signatureOpinionPop = new SignatureOpinionPop(activity,
							this, popView, popWidth, popHeight, operations, isFormSignature,phrase);
					signatureOpinionPop.setWebView(mWebView);
					signatureOpinionPop.setCameraTool(cameraTool);
					signatureOpinionPop.setFormFinished(isFormFinished);
					signatureOpinionPop.setSignContentSystem(signContetnFromSystem);
					signatureOpinionPop.setPictureUpload(pictureUpload);
					signatureOpinionPop.setIsAnnexUpload(isAnnexUpload);
					signatureOpinionPop.setIsSignatureAppendfix(isSignatureAppendfix);
					signatureOpinionPop.setMustInputRemark(isMustInputRemark);
				}
				if (!signatureOpinionPop.isShowing()) {
					// The host view returned by getMontmorilloniteView is made visible before the
					// popup shows.
					if (activity instanceof WorkCenterPadActivity) {
						((WorkCenterPadActivity) activity).getMontmorilloniteView().setVisibility(View.VISIBLE);
					}
					signatureOpinionPop.showAtLocation(mResizeLinearLayout, Gravity.BOTTOM, 0, 0);
				}
			}
		}
	}

	// Turns JavaScript, DOM storage and plugins on, and the cache off, so each load goes to the
	// server. Two bridges are added: mobileInterface for version and location, and showhtml for
	// page results.
	private void initWebViewSetting(WebView webView) {
		webView.getSettings().setBuiltInZoomControls(true);
		disableZoomController(webView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);  
		boolean isNewWorkFlow = this.isNewWorkFlow;
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		webView.addJavascriptInterface(new MobileInterface(), "mobileInterface");
		webView.addJavascriptInterface(new WebViweFinishDo(), "showhtml");
		try {
			// The user agent starts with E-Mobile/ and the app version; if building it throws, the
			// default agent stays.
			String ua = "E-Mobile/" + getVersionName() + " (Linux;U;Android "
					+ "2.2.1;zh-CN;Nexus One Build.FRG83) AppleWebKit/553.1(KHTML,like Gecko) Version/4.0 Mobile Safari/533.1";
			webView.getSettings().setUserAgentString(ua);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The sync manager is created before cookies for url are synced.
		CookieSyncManager.createInstance(activity);
		ActivityUtil.asyCookies(url);
	}

	// Hides the zoom buttons while pinch zoom stays on. API 11 and later have a setting for this;
	// older versions reach the zoom controller through reflection.
	@SuppressLint("NewApi")
	private void disableZoomController(WebView webView) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			webView.getSettings().setDisplayZoomControls(false);
		} else {
			try {
				Class<?> webview = Class.forName("android.webkit.WebView");
				Method method = webview.getMethod("getZoomButtonsController");
				ZoomButtonsController ctrl = (ZoomButtonsController) method
						.invoke(webView);
				ctrl.getContainer().setVisibility(View.GONE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void initDatas() {
	}

	// Downloads go to MyWebViewDownLoadListener, the list reports pull and load-more here, and
	// tapping the bottom bar opens the signature popup.
	private void registerListener() {
		mWebView.setDownloadListener(new MyWebViewDownLoadListener());
		mListView.setonRefreshListener(this);
		mListView.setOnLoadMoreListener(this);

		llWorkFlowBottom.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.workflow_flow_ll_signLayout:
			openOperation(null);
			break;
		}
	}

	// Sends downloads to DownLoadActivity with a file extension derived from the MIME type. A PDF
	// opened while the bottom bar is on screen is started for result 1111 from the parent
	// fragment, so the annotated copy returns to onActivityResultListener; anything else opens
	// plainly.
	private class MyWebViewDownLoadListener implements DownloadListener {
		@Override
		public void onDownloadStart(String url, String userAgent,String contentDisposition, String mimetype, long contentLength) {
			Intent intent = new Intent(activity, DownLoadActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			String extension = ContentTypeToExtension.TranContentType(mimetype);
			intent.putExtra("url", url);
			intent.putExtra("extension", extension);
			if (url.toLowerCase().endsWith(".pdf") && llWorkFlowBottom!= null && llWorkFlowBottom.isShown()) {
				boolean isOnlyReadMode = false;
				intent.putExtra("isOnlyReadMode", isOnlyReadMode);
				getParentFragment().startActivityForResult(intent, 1111);
			} else {
				startActivity(intent);
			}
		}
	}

	// Bridge named mobileInterface; its methods run on a WebView background thread, not the main
	// thread.
	private class MobileInterface {
		@JavascriptInterface
		public String getClientVersion() {
			// Returns the platform SDK level as text, for example "19".
			return Build.VERSION.SDK_INT + "";
		}

		/**
		 * Blocks the calling bridge thread and polls every 100 ms; after 300 polls it returns an
		 * empty string. On success it returns local midnight in milliseconds with latitude and
		 * longitude, stops location, and zeroes both fields so the next call waits for a new
		 * position.
		 */
		@JavascriptInterface
		public String getLocation() {
			try {
				if (loaclUtil == null) {
					handler.sendEmptyMessage(GET_LOCAL);
				}
				// no fix within the location client's own 30 s request timeout: the page gets ""
				for (int waited = 100; ; waited += 100) {
					Thread.sleep(100);
					// A position at exactly 0 latitude or 0 longitude counts as none.
					if (latitude != 0 && longitude != 0) {
						break;
					}
					if (waited >= 30000) {
						return "";
					}
				}
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
				String currentdate = dateFormat.format(new Date());
				long timeMillis = dateFormat.parse(currentdate).getTime();
				String result = timeMillis + "," + latitude + "," + longitude;
				if (loaclUtil != null) {
					loaclUtil.destory();
					loaclUtil = null;
				
				}
				latitude = 0;
				longitude = 0;
				return result;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "";
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	// Returns from a Browser selection by building setBrowserData(callback1, callback2, ids,
	// names, status) and running it through workFlowBegin. People come from SelectedOrder with ID
	// and Name, other lists from the application's selected list with id and show1; for example,
	// two people give "1,2" and "A,B". The fields are cleared so this runs once per selection.
	@Override
	public void onResume() {
		super.onResume();
		String function = null;
		if (callbackFunction1!=null&&callbackFunction2!=null&&innerInputId!=null) {
			if (innerInputId.equals("HRMRESOURCE")) {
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
				// operationStatus is inserted without quotes and defaults to 0.
				function = "setBrowserData(" + jsString(callbackFunction1) + ","+ jsString(callbackFunction2) + "," + jsString(ids.toString()) 
						+ "," + jsString(names.toString()) + ","+ EMobileApplication.mPref.getString("operationStatus",
								"0") + ")";
			}
			else {
				ArrayList<Map<String, String>> selectItems = EMobileApplication.mApplication.getSelectedList();
				StringBuffer ids = new StringBuffer();
				StringBuffer names = new StringBuffer();
				if (selectItems!=null) {
					for (int i = 0; i < selectItems.size(); i++) {
						if (i < selectItems.size()-1) {
		 					ids.append(selectItems.get(i).get("id"));
							ids.append(",");
							names.append(selectItems.get(i).get("show1"));
							names.append(",");
						}
						else {
							ids.append(selectItems.get(i).get("id"));
							names.append(selectItems.get(i).get("show1"));
						}
					}
				}
				function = "setBrowserData(" + jsString(callbackFunction1) + ","+ jsString(callbackFunction2) + ","+ jsString(ids.toString()) 
						+ "," + jsString(names.toString()) + "," + EMobileApplication.mPref.getString("operationStatus", "0") + ")";
			}
			
			if (mWebView != null && function != null) {
				mWebView.loadUrl("javascript:window.showhtml.workFlowBegin(window."+ function + ");");
			}
		}
		callbackFunction1 = null;
		callbackFunction2 = null;
		innerInputId = null;

	}

	@Override
	public void onPause() { 
		super.onPause();
		try {
			Rect rect = ActivityUtil.getRectOnScreen(llWorkFlowBottom);
			DisplayMetrics dm = ActivityUtil.getDisplayMetrics(activity);
			// The soft keyboard is toggled when the bottom bar ends more than 200 px above the
			// bottom of the screen.
			if (inputMethodManager != null && rect != null && dm != null&& rect.bottom < dm.heightPixels - 200) {
				inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Always consumes the back key: it first closes an open drawer, otherwise dismisses the popup,
	// otherwise does nothing.
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mClickSldingDrawer!= null && mClickSldingDrawer.isOpened()) {
				mClickSldingDrawer.animateClose();
			} else if (signatureOpinionPop != null	&& signatureOpinionPop.isShowing()) {
				signatureOpinionPop.dismiss();
			} 
		}
		return true;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	// Stops and releases every media player held by the history adapter. It also clears the upload
	// keys, popup text, static page state and handwriting state, and stops location.
	@Override
	public void onDestroy() {
		if (adapter != null) {
			adapter.getLoacaPath().clear();
			adapter.getLocalHand().clear();
			adapter.getLocalPause().clear();
			for (Map.Entry<Integer, MediaPlayer> play : adapter.getLocalPlay().entrySet()) {
				if (play.getValue().isPlaying()) {
					play.getValue().stop();
				}
				play.getValue().release();
			}
			adapter.getLocalPlay().clear();
		}
		if (upLoad != null) {
			upLoad.clear();
		}
		if (pictureUpload != null) {
			pictureUpload.clear();

		}
		if (signatureOpinionPop != null) {
			signatureOpinionPop.getEtContent().setText("");
		}
		if (mPathList != null) {
			mPathList.clear();
		}

		satueUrl = null;
		pictureUrl = null;
		isLoaded = false;
		if (loaclUtil!=null) {
			loaclUtil.destory();
			loaclUtil=null;
		}
		HandSighManager manager = HandSighManager.getInstance();
		manager.removeAll();
		
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	// Pull-to-refresh: a null pageindex makes loadOptionList replace the list instead of appending
	// to it.
	@Override
	public void onRefresh() {
		pageindex = null;
		mWebView.loadUrl("javascript:window.showhtml.getOptionUrl(window.getRemarkUrl(0));");
	}

	// Asks for the next page only when a page index is known and the last response did not report
	// ishavenext 0.
	@Override
	public void loadMore() {
		if (mWebView != null &&  pageindex != null && !"".equals(pageindex) && !"0".equals(ishavenext)) {
			mWebView.loadUrl("javascript:window.showhtml.getOptionUrl(window.getRemarkUrl(" + pageindex + "));");
		} 
	}

	// Bridge named showhtml; the page calls these methods with the results of the setup and
	// operation calls. They run on a WebView background thread, so view work goes through handler.
	class WebViweFinishDo {
		/**
		 * Compares the body HTML with one exact error page. On a match, the view is emptied on the
		 * main thread and automatic login is switched off.
		 */
		@JavascriptInterface
		public void doFiinish(String html) {
			String error = "<pre style=\"word-wrap: break-word; white-space: pre-wrap;\">{\"error\":\"错误: "
					+ "当前用户信息无效，请重新登录(005)\",\"errorno\":\"005\"}</pre>";
			if (error.equals(html)) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						mWebView.loadDataWithBaseURL(null, "", "text/html", "utf-8",null);
						mWebView.clearCache(true);
					}
				});
				SharedPreferences.Editor editor = EMobileApplication.mPref.edit();
				editor.putBoolean("autoLogin", false);
				editor.commit();
			}
		}
		
		/**
		 * Rebuilds attachmentsList from the fileattach array and skips entries with empty titles;
		 * a missing key stops parsing but keeps the entries read so far. WEBVIEW_FINISHED is sent
		 * even after a parse error, so the head menu still gets the list.
		 */
		@JavascriptInterface
		public void getAllAttachmentsData(String context) {
			Log.i("wcstest", "json == " + context);
			attachmentsList.clear();
			JSONArray jsonArray;
			try {
				JSONObject jobj = new JSONObject(context);
				jsonArray = jobj.getJSONArray("fileattach");
				for (int i = 0; i < jsonArray.length(); i++) {
					Attachment attachment = new Attachment();
					JSONObject jobj2 = jsonArray.getJSONObject(i);
					String fileTitle = jobj2.getString("filetitle");
					if (fileTitle!= null &&!fileTitle.equals(""))
					{
						attachment.setFileTitle(fileTitle);
						attachment.setFileAuthor(jobj2.getString("fileauthor"));
						attachment.setFileCreatetime(jobj2.getString("filecreatetime"));
						attachment.setFileId(jobj2.getString("fileid"));
						attachment.setFiletype(jobj2.getString("filetype"));
						attachment.setFileUrl(jobj2.getString("fileurl"));
						attachmentsList.add(attachment);
					}
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			Message msg = new Message();
			msg.what = WEBVIEW_FINISHED;
			handler.sendMessage(msg);
		}
		
		/**
		 * Receives the result of setSign2Form from clickOperition; nothing is done with it.
		 */
		@JavascriptInterface
		public void test(String context) {
			
		}
		
		/**
		 * Called for unread items after setup and triggers the list refresh broadcast.
		 */
		@JavascriptInterface
		public void reloadData(String context) {
			handler.sendEmptyMessage(CLEAR_UNREAD);
		}

		@JavascriptInterface
		public void getRequestTitle(String context) {
			Message msg = new Message();
			msg.what = UPDATE_TITLE;
			msg.obj = context;
			handler.sendMessage(msg);
		}

		@JavascriptInterface
		public void getSignContetnFromSystem(String context) {
			signContetnFromSystem = context;

		}
		/**
		 * Result of a workflow call. "true" shows the progress dialog, "false" and "undefined" are
		 * ignored, and emobile:Message: texts become toasts. Any other non-empty text is an image
		 * path made absolute against the server base, except markId:Empty, which is passed on as
		 * is.
		 */
		@JavascriptInterface
		public void workFlowBegin(String context) {
			if ("true".equals(context)) {
				Message msg = new Message();
				msg.what = FLOW_SATART;
				handler.sendMessage(msg);
			} else if ("false".equals(context) || "undefined".equals(context)) {
				// nothing to do for a declined or undefined result
			} 
			else if (context != null && context.startsWith("emobile:Message:")) {
				Message msg = new Message();
				msg.what = WORK_FLOW_TIP;
				msg.obj = context;
				handler.sendMessage(msg);
			} 
			else if (context != null && !"".equals(context)) {
				Message msg = new Message();
				msg.what = UPDATE_ELECT_IMAGE;
				
				 if ("markId:Empty".equals(context)) {
					 msg.obj = "markId:Empty";
				 }
				else {
					msg.obj = (Constants.serverAdd.replace("/client.do", "") + context);
				}
				handler.sendMessage(msg);
			}
		}

		/**
		 * Forwards the submit result to handler4FlowDoFinish.
		 */
		@JavascriptInterface
		public void submitResult(String content) {
			Message msg = new Message();
			msg.obj = content;
			msg.what = FLOW_DO_FINISH;
			handler.sendMessage(msg);
		}

		/**
		 * Stores the flag and lets the handler pass it on to the popup, if one has been built.
		 */
		@JavascriptInterface
		public void getIsAnnexUpload(String context) {
			isAnnexUpload = context;
			Message msg = new Message();
			msg.what =UPDATE_POP_AnnexUpload;
			handler.sendMessage(msg);
		}
		
		@JavascriptInterface
		public void getSignatureAppendfix(String context) {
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

		/**
		 * The page gives a relative URL for the opinion history, which loadOptionList fetches.
		 */
		@JavascriptInterface
		public void getOptionUrl(String optionUrl) {
			loadOptionList(optionUrl);
		}

		/**
		 * "true" makes the handler ask the page for its operation list.
		 */
		@JavascriptInterface
		public void hasOperation(String hasOperation) {
			if ("true".equals(hasOperation)) {
				Message msg = new Message();
				msg.what = WEBVIEW_LOAD_JS;
				handler.sendMessage(msg);
			}
		}

		@JavascriptInterface
		public void getState(String context) {
			satueUrl = context;

		}

		@JavascriptInterface
		public void getFlowPicture(String context) {
			pictureUrl = context;
		}

		/**
		 * Only "true" sets the flag; any other value leaves an earlier true in place.
		 */
		@JavascriptInterface
		public void isFormSignature(String context) {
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

		/**
		 * Parses the operations on the main thread, replacing the list, and sends one button
		 * message for each of the first six. For example, 8 operations fill buttons 0 to 5, and
		 * the last two stay only in operations.
		 */
		@JavascriptInterface
		public void getOperation(final String operation) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					try {
						JSONObject json = new JSONObject(operation);
						Log.i("wcstest", "json ==" + json.toString());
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
							int count = operations.size() > 6 ? 6 : operations.size();
							for (int i = 0; i < count; i++) {
								Message msg = new Message();
								msg.what = UPDATA_BOTTOM_BUTTON;
								msg.arg1 = i;
								msg.obj = operations.get(i);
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

	// Called by LocalUtil with each position; getLocation and handler4DoGpsJS read these fields.
	@Override
	public void onLocationChanged(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	// Fetches one page of opinion history on a new thread. A null pageindex means a first load or
	// refresh: a copy of the page replaces optionApproves through handler.post, queued before
	// UPDATA_LIST_VIEW so the adapter sees the new rows. Otherwise MORE_LIST_VIEW appends temp.
	// pagesize and pageindex from the response are kept for the next loadMore, and any error is
	// only logged.
	private void loadOptionList(final String optionUrl) {
		if (optionUrl != null && !"".equals(optionUrl)) {
			new Thread(new Runnable() {
				public void run() {
	        		try {
	                EMobileHttpClient client = EMobileHttpClient.getInstance(activity);
	                // The relative URL is joined to the server address without its /client.do
	                // part.
	                String urlHead = Constants.serverAdd.replace("/client.do", "");
		            	String url = urlHead + optionUrl;
						JSONObject json = client.getAndGetJson(url);
						ishavenext = ActivityUtil.getDataFromJson(json,"ishavenext");
						JSONArray jsonArr = ActivityUtil.getArrDataFromJson(json,"logs");
						
						temp.clear();
						for (int i = 0; i < jsonArr.length(); i++) {
							JSONObject jsonObj = jsonArr.getJSONObject(i);
							OptionApproveBean opertionApprove = new OptionApproveBean();
							opertionApprove.setOperatorId(ActivityUtil.getDataFromJson(jsonObj,"operatorId"));
							opertionApprove.setNodeName(ActivityUtil.getDataFromJson(jsonObj,"nodeName"));
							opertionApprove.setOperatorDept(ActivityUtil.getDataFromJson(jsonObj,"operatorDept"));
							opertionApprove.setOperatorName(ActivityUtil.getDataFromJson(jsonObj,"operatorName"));
							opertionApprove.setOperateDate(ActivityUtil.getDataFromJson(jsonObj,"operateDate"));
							opertionApprove.setOperateTime(ActivityUtil.getDataFromJson(jsonObj,"operateTime"));
							opertionApprove.setRemark(ActivityUtil.getDataFromJson(jsonObj,"remark"));
							opertionApprove.setNodeId(ActivityUtil.getDataFromJson(jsonObj,"nodeId"));
							opertionApprove.setOperateType(ActivityUtil.getDataFromJson(jsonObj,"operateType"));
							opertionApprove.setReceivedPersons(ActivityUtil.getDataFromJson(jsonObj,"receivedPersons"));
							opertionApprove.setHandWrittenSign(ActivityUtil.getDataFromJson(jsonObj,"handWrittenSign"));
							opertionApprove.setSpeechAttachment(ActivityUtil.getDataFromJson(jsonObj,"speechAttachment"));
							opertionApprove.setEletriSignature(ActivityUtil.getDataFromJson(jsonObj,"eletriSignature"));
							opertionApprove.setRemarkSign(ActivityUtil.getDataFromJson(jsonObj,"remarkSign"));
							opertionApprove.setCustomSign(ActivityUtil.getDataFromJson(jsonObj,"customSign"));
							opertionApprove.setSignDocHtmls(ActivityUtil.getDataFromJson(jsonObj,"signDocHtmls"));
							opertionApprove.setSignWorkFlowHtmls(ActivityUtil.getDataFromJson(jsonObj,"signWorkFlowHtmls"));
							opertionApprove.setAnnexDocHtmls(ActivityUtil.getDataFromJson(jsonObj,"annexDocHtmls"));
							temp.add(opertionApprove);
						}
						if (pageindex == null) {
							final List<OptionApproveBean> loaded = new ArrayList<OptionApproveBean>(temp);
							handler.post(new Runnable() {
								public void run() {
									optionApproves.clear();
									optionApproves.addAll(loaded);
								}
							});
							Message msg = new Message();
							msg.what = UPDATA_LIST_VIEW;
							handler.sendMessage(msg);
						}
						else {
							Message msg = new Message();
							msg.what = MORE_LIST_VIEW;
							handler.sendMessage(msg);
						}
						pagesize = ActivityUtil.getDataFromJson(json,"pagesize");
						pageindex = ActivityUtil.getDataFromJson(json,"pageindex");
						
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
	}

}
