/*
 * Shows a workflow form page from the server in a WebView and connects it to native controls on
 * the tablet. The page calls back through the JavaScript object "showhtml" to report operations,
 * form flags, option-list URLs and submit results. The main-thread handler turns those reports,
 * identified by the message codes below, into UI changes. Files captured natively (camera,
 * gallery, handwriting, voice, PDF and image annotation) are uploaded in the background, and the
 * returned keys are stored in upLoad and pictureUpload. When the user taps an operation,
 * clickOperition packs the opinion text and those keys into a setSign2Form call and then asks the
 * page to start the flow. Links from the page whose URL contains "emobile:" are dispatched to date
 * and time pickers, the QR scanner, people or list pickers, and the upload popup.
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
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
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

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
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
import com.calvivik.view.util.LocationUtil;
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

import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类描述：WebView Fragment
 *
 */
@SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
public class FlowWebFragment extends BaseFlowFragment implements View.OnClickListener,AMapLocationListener,RefreshableListView.OnRefreshListener,PullRefreshAndBottomLoadListView.OnLoadMoreListener {

	// 自定义滑动侧滑抽屉
	private ClickSldingDrawer mClickSldingDrawer;
	// 滑动侧滑抽屉主布局
	private RelativeLayout mSldingDrawerSignLayout;
	// 滑动侧滑抽屉标签箭头
	private ImageView mDrawerTipImage;
	// 签字意见加载提示
	private TextView mTVSignContentLoading;

	// Anchor for showing the signature opinion popup. Its height is also used to place the image
	// upload popup.
	private ResizeLinearLayout mResizeLinearLayout;

	// WebView数据加载提示
	private TextView mTVLoading;
	// 流程webview
	private WebView mWebView;
	// 主页面布局
	private View rootView;
	//签字意见ListView
	private PullRefreshAndBottomLoadListView mListView;
	//签字意见ListVeiw适配器
	private OptionApproveMoreAdapter adapter;
	// 操作栏
	private LinearLayout llWorkFlowBottom;
	private RelativeLayout mMoreView;
	private boolean moreHasListener;


	// Cleared on the first progress-100 event, so the batch of page queries in onProgressChanged
	// runs once per fragment unless isNewWorkFlow is set.
	private boolean isFirstLoadJs = true;// 是否第一次加载js方法

	/**
	 * 传递的参数{moduleid,scopeid,workflowId(请求ID)}
	 * **/
	private String url;
	private String title;
	private String moduleid;
	private String scopeid;
	private String detailid;
	private String ishavenext;
	private String isSignatureAppendfix;
	private String isAnnexUpload;
	private String signContetnFromSystem;
	private String phrase;
	private boolean isFormSignature;
	private boolean isMustInputRemark;
	// Filled by getAllAttachmentsData and handed to the head menu listener each time
	// WEBVIEW_FINISHED is handled.
	private ArrayList<Attachment> attachmentsList = new ArrayList<Attachment>();
	private boolean isNewWorkFlow = false;
	private boolean isUnread = false;
	// Static, so its value is shared by every instance. uploadVoice reads it to find the
	// recording, and initParmas resets it to null for each new view.
	public static String currentRecordPath;
    /**表单是否加载完成*/
	private boolean isFormFinished;
	/**是否加载完js*/
	public static boolean isLoaded;
	// Static path list, cleared in onDestroy.
	public static List<HandWritingHistoryView.DrawPath> mPathList;
	// Static URLs that the page reports through getFlowPicture and getState. They are reset in
	// initParmas and onDestroy, so a new fragment does not show the previous request's values.
	public static String pictureUrl;
	public static String satueUrl;
	/**存储 签字意见列表集合*/
	private List<OptionApproveBean> optionApproves= new ArrayList<OptionApproveBean>();
	// Operations parsed by getOperation. The first six drive the bottom buttons, and the same list
	// instance is passed to SignatureOpinionPop when the popup is built.
	private List<OperationBean>operations=new ArrayList<OperationBean>();
	//底部按钮
	private RadioButton mRbFirst,mRbSecond,mRbThird,mRbFourth,mRbFifth,mRbSixth;
	//底部按钮父布局
	private View mainFlowFootView;

	// Given to the head menu; receives attachmentsList once the page has loaded or its attachments
	// are parsed.
	private MainFlowFragment.IMainFlowHeadMenuListener mainFlowHeadMenuListener;
	/**添加监听*/
	public void addMainFlowHeadMenuListener(MainFlowFragment.IMainFlowHeadMenuListener listener){
		this.mainFlowHeadMenuListener=listener;
	}
	// Message codes for the handler below; each value only has to be distinct from the others in
	// that switch. REQUEST_CODE_PHOTO_WEBVIEW and REQUEST_CODE_CAMMER_WEBVIEW are activity request
	// codes, passed to cameraTool and matched in onActivityResult.
	private final int WORK_FLOW_TIP=110;
	private final int UPDATE_POP_AnnexUpload=109;
	private final int UPDATE_POP_SignatureAppendfix=108;
	private final int SOFT_INPUT_STATE=107;
	private final int UPDATE_ELECT_IMAGE=106;
	private final int FLOW_SATART=105;
	private final int FLOW_DO_FINISH=104;
	private final int MORE_LIST_VIEW=103;
	private final int WEBVIEW_FINISHED=102;
	private final int WEBVIEW_LOAD_JS=101;
	private final int UPDATA_LIST_VIEW=100;
	private final int UPDATA_SELECTED_IMAGE=99;
	private final int UPDATA_BOTTOM_BUTTON=98;
	private final int UPDATA_VOICE=97;
	private final int UPDATA_SELECTED_HANDSIGN=96;
	private final int REQUEST_CODE_PHOTO_WEBVIEW=95;
	private final int REQUEST_CODE_CAMMER_WEBVIEW=94;
	private final int UPDATE_TITLE=93;
	private final int GET_LOCAL=92;
	private final int CLEAR_UNREAD=91;
	private final int DOGPS_JS=90;
	private int SOFT_INPUT_SMALL=1;
	private int SOFT_INPUT_BIG=2;

	/**webView上传图片工具类*/
	private CameraToolForFragment cameraTool;
	private SignatureOpinionPop signatureOpinionPop;
	// innerInputId, jsMethod and inputID are all set from segment 2 of the last "emobile:" link
	// the page opened. jsMethod is the page function that receives picker, scan and upload
	// results, and spanID is segment 3.
	private String innerInputId;
	private String inputID;
	private String spanID;
	private String jsMethod;
	private String clearJsMethod;
	private String uploadKey;
	// Set when a camera or gallery upload for the opinion popup succeeds.
	// handler4UpdataSelectedImage consumes it, attaching it to the thumbnail, and then clears it.
	private String currPicUploadKey;
	private String handSignImagePath;
	private String selectedImagePath;//获取到的图片路径
	private LocationUtil loaclUtil;
	// Set by an "emobile:gps:<function>" link. handler4DoGpsJS calls this page function with the
	// position and then nulls the field, so each link gets one answer.
	private String gpsCallBaceMeth;
	// Written by onLocationChanged and polled by getLocation on the JavaScript bridge thread.
	// volatile makes the writes visible there, and 0 in either field means "no fix yet".
	private volatile double longitude;
	private volatile double latitude;
	private int screenWidth;
	private int screenHeight;
	private int statusBarHeight;
	// Set by clickOperition from the operation type. If it is true when a success result arrives,
	// the list screen is told to delete this item.
	private boolean shouldRemoveItemAfterDoFlow=false;
	/**存储上传图片:md5，本地*/
	public Map<String, String> upLoad=new HashMap<String, String>(1);
	// Maps "emobile:upload:<server key>" to the local file path for images and PDFs attached to
	// the opinion. The same map is shared with SignatureOpinionPop.
	private Map<String, String> pictureUpload=new HashMap<String, String>(1);
	private Map<String, String> signUpload = new HashMap<String, String>(1);
	private Map<String, String> singUpload = new HashMap<String, String>(1);

	public static String currentSignPath;
	public static String currentPicturePath;
	// pageindex null means the next option-list response is a refresh of the first page. Otherwise
	// it holds the page index returned by the last response and is used by loadMore.
	private String pagesize = "-1";
	private String pageindex;
	// Holds the last page of opinions that loadOptionList parsed. It is filled by a runnable
	// posted to the handler and then appended by MORE_LIST_VIEW.
	List<OptionApproveBean> temp=new ArrayList<OptionApproveBean>();
	// Created with the no-argument constructor, so it runs on the looper of the thread that
	// constructs the fragment. Bridge methods and worker threads send messages here so that view
	// changes happen on that thread.
	private Handler handler= new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_TITLE:
				handler4UpdateTitle(msg);
				break;
			case WORK_FLOW_TIP:
				handler4WorkFlowTip(msg);
				break;
			case UPDATE_POP_AnnexUpload:
				// If the popup does not exist yet, nothing is applied here; openOperation passes
				// the stored isAnnexUpload and isSignatureAppendfix values when it builds the
				// popup.
				if(signatureOpinionPop!=null){
					signatureOpinionPop.setIsAnnexUpload(isAnnexUpload);
					signatureOpinionPop.setFormFinished(true);
					if(signatureOpinionPop!=null)
						signatureOpinionPop.setScrollViewBackground();
				}
				break;
			case UPDATE_POP_SignatureAppendfix:
				if(signatureOpinionPop!=null){
					signatureOpinionPop.setIsSignatureAppendfix(isSignatureAppendfix);
					signatureOpinionPop.setFormFinished(true);
					if(signatureOpinionPop!=null)
						signatureOpinionPop.setScrollViewBackground();
				}
				break;
			case FLOW_DO_FINISH:
				handler4FlowDoFinish(msg);
				break;
			case MORE_LIST_VIEW:
				handler4MoreListView();
				break;
			case WEBVIEW_FINISHED:
				handler4WebviewFinished();
				break;
			case WEBVIEW_LOAD_JS:
				// Asks the page for its operation list. The page answers through getOperation,
				// which fills the bottom buttons.
				mWebView.loadUrl("javascript:window.showhtml.getOperation(window.getOperationList());");
				break;
			case UPDATA_LIST_VIEW:
				handler4UpdataListView();
				break;
			case UPDATA_SELECTED_IMAGE:
				handler4UpdataSelectedImage(msg);
				if(signatureOpinionPop!=null)
					signatureOpinionPop.setScrollViewBackground();
				break;
			case UPDATA_BOTTOM_BUTTON:
				handler4UpdataBottomButton(msg);
				break;
			case UPDATA_VOICE:
				// A non-null obj means a recording was uploaded and its key stored under "sing",
				// so the voice row is shown. Null hides it.
				if(msg.obj!=null){
					if(signatureOpinionPop!=null){
						signatureOpinionPop.setVoiceLayoutVisable(View.VISIBLE);
						signatureOpinionPop.setScrollViewBackground();
					}
				}else {
					if(signatureOpinionPop!=null){
						signatureOpinionPop.setVoiceLayoutVisable(View.GONE);
						signatureOpinionPop.setScrollViewBackground();
					}
				}

				break;
			case UPDATA_SELECTED_HANDSIGN://获取根据手签信令加载手签图片
				if(signatureOpinionPop!=null){
					signatureOpinionPop.setSignHand(handSignImagePath);
					signatureOpinionPop.setScrollViewBackground();
				}
				break;
			case FLOW_SATART:
				// Shows at most one non-cancelable progress dialog. FLOW_DO_FINISH or
				// WEBVIEW_FINISHED dismisses it and nulls the field.
				if(doFlowDialog==null)
				doFlowDialog = ProgressDialog.show(activity, "正在处理...",
						"请稍等...", true, false);
				break;
			case UPDATE_ELECT_IMAGE:
				if(signatureOpinionPop!=null){
					signatureOpinionPop.setElectImageVisible(msg.obj.toString());

					if(signatureOpinionPop!=null)
						signatureOpinionPop.setScrollViewBackground();
				}

				break;
				case CLEAR_UNREAD: //清除未读标记
					handler4ClearUnRead();
					break;
				case DOGPS_JS:
					handler4DoGpsJS();
					break;
				// Both the "emobile:gps:" link and getLocation route here, so the location client
				// is created on the handler thread with this fragment as its listener.
				case GET_LOCAL: //先初始化定位类
					loaclUtil = new LocationUtil(activity,FlowWebFragment.this);
					break;
			default:
				break;
			}
		}
	};


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results without an Intent are ignored even when RESULT_OK, so every branch below depends
		// on the launched activity returning data.
		if (data == null)
			return;
		// Request 100 is the handwriting screen. An empty HandSighManager clears the drawn sign
		// from the popup and from upLoad; otherwise the saved image is uploaded.
		if (requestCode == 100) {
			if (resultCode == Activity.RESULT_OK) {
				HandSighManager sighHandManager = HandSighManager.getInstance();
				if(sighHandManager.isEmpty()){
					if(signatureOpinionPop!=null){
						signatureOpinionPop.setSignHand(null);
						signatureOpinionPop.setScrollViewBackground();
					}
					upLoad.remove("sign");
				}else{
					uploadHand();
				}
			}
		} else if(requestCode == 1001 && resultCode == 1001){
			// Annotation result 1001 carries no path in the Intent; the image is read from
			// AnnotationWithZoneActivity's static PATH.
			uploadImgFromAnnotation(AnnotationWithZoneActivity.PATH);
		}else if (resultCode == Activity.RESULT_OK
				&& requestCode == 4) {
			uploadVoice();
		} else if (resultCode == Activity.RESULT_OK&& (requestCode == 1131 ||requestCode ==1130)) {
			cameraTool.onActivityResult(requestCode, resultCode, data);
			String path=cameraTool.getCachePath();
			uploadImgFromCammerTool(path);
		}else if(requestCode==1111 && resultCode==1111){
			String pdfPath=data.getStringExtra("pdfPath");
			String uploadKey=data.getStringExtra("uploadKey");
			if(uploadKey!=null){
				pictureUpload.remove(uploadKey);
				signatureOpinionPop.removePdfByTag(uploadKey);
			}
			uploadPDFAnnotation(pdfPath);
		}
		else if(requestCode==2222&&resultCode==Activity.RESULT_OK){
			String qrText = data.getAction();
			if(qrText!=null)
				qrText=qrText.replace("\\","\\\\").replace("'","\\'").replace("\n","\\n").replace("\r","\\r").replace("%","\\x25").replace("\u2028","\\u2028").replace("\u2029","\\u2029");
			String scanQRCode = jsMethod+"('"+qrText+"');";
			mWebView.loadUrl("javascript:"+scanQRCode);
		}else if(requestCode==REQUEST_CODE_PHOTO_WEBVIEW||requestCode==REQUEST_CODE_CAMMER_WEBVIEW){
			try {
				cameraTool.onActivityResult(requestCode, resultCode, data);
				String path=cameraTool.getCachePath();
				uploadDataInWeb2(path);
			} catch (Exception e) {
				ActivityUtil.DisplayToast(activity, "上传失败");
				e.printStackTrace();
			}
		}
	}

	// Uploads an image for a form field, then calls jsMethod(fileName, 'emobile:upload:<key>',
	// spanID) in the page and closes the upload popup. The file name passed to the page is a
	// yyyyMMddHHmmss timestamp plus ".png", not the local file name.
	private void uploadDataInWeb2(final String path) {
		if(path!=null){
			try{
				showProgrssDialog("正在上传...", "请稍等...");
				EMobileTask.doAsync(activity, null, null,new Callable<String>() {
					@Override
					public String call() throws Exception {
						// uploadKey is a field here: it is written on the worker thread and read
						// by the success callback to build the page call.
						uploadKey=StringUtil.getUid();
						EMobileHttpClient client=EMobileApplication.mClient;
						String url=Constants.serverAdd+"?sessionkey="+Constants.sessionKey;
						Map<String,String> params=new HashMap<String, String>();
						String uploadContentType="image/png";
						params.put("uploadFileName", path);
						params.put("uploadContentType", uploadContentType);
						params.put("uploadKey", uploadKey);
						params.put("method","upload");
						JSONObject result=client.uploadMediaFile(url,params,new File(path));
						// If the server returns at least one entry, its uploadKey replaces the
						// locally generated one. With an empty array the generated uid is kept.
						JSONArray arr=result.getJSONArray("upload");
						if(arr.length()>0){
							try {
								JSONObject json=arr.getJSONObject(0);
								uploadKey=json.getString("uploadKey");
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						Date date = new Date(); 
						SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss"); 
						String fileName=format.format(date);
						return fileName+".png";
					}
				}, new Callback<String>() {
					@Override
					public void onCallback(String pCallbackValue) {
						dismissProgrssDialog();
						String js=jsMethod+"('"+pCallbackValue+"' ,'emobile:upload:"+uploadKey+"', '"+spanID+"');";
						mWebView.loadUrl("javascript:"+js);
						if(upLoadPop!=null && upLoadPop.isShowing()){
							upLoadPop.dismiss();
						}
					}
				},new Callback<Exception>() {
					@Override
					public void onCallback(Exception pCallbackValue) {
						dismissProgrssDialog();
						ActivityUtil.DisplayToast(activity, "上传失败");
					}
				});
			}catch(Exception e){
				currPicUploadKey=null;
				e.printStackTrace();
			}
		}
	}

	// Uploads an annotated PDF. On success it maps the key to the path in pictureUpload and lists
	// the PDF in the opinion popup.
	private void uploadPDFAnnotation(final String path) {
		if(path!=null){
			try{
				showProgrssDialog("正在上传...", "请稍等...");
				EMobileTask.doAsync(activity, null, null,new Callable<String>() {
					@Override
					public String call() throws Exception {
						String uploadKey=StringUtil.getUid();
						EMobileHttpClient client=EMobileApplication.mClient;
						String url=Constants.serverAdd+"?sessionkey="+Constants.sessionKey;
						Map<String,String> params=new HashMap<String, String>();
						String uploadContentType="image/png";
						params.put("uploadFileName", path);
						params.put("uploadContentType", uploadContentType);
						params.put("uploadKey", uploadKey);
						params.put("method","upload");
						JSONObject result=client.uploadMediaFile(url,params,new File(path));
						JSONArray arr=result.getJSONArray("upload");
						if(arr.length()>0){
							try {
								JSONObject json=arr.getJSONObject(0);
								uploadKey=json.getString("uploadKey");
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
							pictureUpload.put("emobile:upload:"+pCallbackValue,path);
							// Makes sure the popup exists before setPdf. openOperation does
							// nothing until the page has loaded and the footer is visible, in
							// which case only pictureUpload records the PDF.
							openOperation(null);
							if(signatureOpinionPop!=null){
								signatureOpinionPop.setPdf(path,"emobile:upload:"+pCallbackValue);
								signatureOpinionPop.setScrollViewBackground();
							}
						}
						dismissProgrssDialog();
					}
				},new Callback<Exception>() {
					@Override
					public void onCallback(Exception pCallbackValue) {
						dismissProgrssDialog();
						ActivityUtil.DisplayToast(activity, "上传失败");
					}
				});
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * 拍照回调之后坐的操作
	 * @param path
	 */
	private void uploadImgFromCammerTool(final String path) {
		if(path!=null){
			try{
				showProgrssDialog("正在上传...", "请稍等...");
				EMobileTask.doAsync(activity, null, null,new Callable<String>() {
					@Override
					public String call() throws Exception {
						selectedImagePath=path;
						currentPicturePath=path;
						String uploadKey=StringUtil.getUid();
						EMobileHttpClient client=EMobileApplication.mClient;
						String url=Constants.serverAdd+"?sessionkey="+Constants.sessionKey;
						Map<String,String> params=new HashMap<String, String>();
						String uploadContentType="image/png";
						params.put("uploadFileName", path);
						params.put("uploadContentType", uploadContentType);
						params.put("uploadKey", uploadKey);
						params.put("method","upload");
						JSONObject result=client.uploadMediaFile(url,params,new File(path));
						JSONArray arr=result.getJSONArray("upload");
						if(arr.length()>0){
							try {
								JSONObject json=arr.getJSONObject(0);
								uploadKey=json.getString("uploadKey");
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
							pictureUpload.put("emobile:upload:"+pCallbackValue,path);
							// Stored for the handler, which attaches this key to the new thumbnail
							// so that deleting the thumbnail can remove the right pictureUpload
							// entry.
							currPicUploadKey="emobile:upload:"+pCallbackValue;
							Message msg=new Message();
							msg.what=UPDATA_SELECTED_IMAGE;
							msg.obj=path;
							handler.sendMessage(msg);
						}
						dismissProgrssDialog();
					}
				},new Callback<Exception>() {
					@Override
					public void onCallback(Exception pCallbackValue) {
						dismissProgrssDialog();
						ActivityUtil.DisplayToast(activity, "上传失败");
					}
				});
			}catch(Exception e){
				currPicUploadKey=null;
				e.printStackTrace();
			}
		}
	}

	// Uploads currentRecordPath and stores the server key under "sing". With no recording path,
	// any previous voice entry is cleared and the voice row hidden.
	private void uploadVoice(){
		if(currentRecordPath!=null){
			final File recordFile=new File(currentRecordPath);
			if(recordFile!=null){
				selectedImagePath=recordFile.getAbsolutePath();
			}
			showProgrssDialog("正在上传...", "请稍等...");
			EMobileTask.doAsync(activity, null, null,new Callable<String>() {
				@Override
				public String call() throws Exception {
					uploadKey=StringUtil.getUid();
					EMobileHttpClient client=EMobileApplication.mClient;
					String url=Constants.serverAdd+"?sessionkey="+Constants.sessionKey;
					uploadKey=StringUtil.getUid();
					Map<String,String> params=new HashMap<String, String>();
					String uploadContentType="audio/amr";
					params.put("uploadFileName", recordFile.getName());
					params.put("uploadContentType", uploadContentType);
					params.put("uploadKey", uploadKey);
					params.put("method","upload");
					JSONObject result;
					try {
						// An upload exception returns null. The success callback then treats null
						// as a failure, removes "sing" and shows a toast.
						result = client.uploadMediaFile(url,params,recordFile);
					} catch (Exception e) {
						e.printStackTrace();
						return null;
					}
					JSONArray arr=result.getJSONArray("upload");
					if(arr.length()>0){
						try {
							JSONObject json=arr.getJSONObject(0);
							String uploadKey=json.getString("uploadKey");
							// Only a non-empty server key is recorded, so "sing" is absent when
							// the server returns no key.
							if(uploadKey!=null&&!"".equals(uploadKey))
								upLoad.put("sing", "emobile:upload:"+uploadKey);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					return recordFile.getName();
				}
			}, new Callback<String>() {
				@Override
				public void onCallback(String pCallbackValue) {
					Message msg=new Message();
					msg.what=UPDATA_VOICE;
					if(pCallbackValue==null)
						upLoad.remove("sing");
					msg.obj=pCallbackValue==null?null:"sing";
					handler.sendMessage(msg);
					dismissProgrssDialog();
					if(pCallbackValue==null){
						ActivityUtil.DisplayToast(activity, "保存失败");
					}
				}
			},new Callback<Exception>() {
				@Override
				public void onCallback(Exception pCallbackValue) {
					dismissProgrssDialog();
					ActivityUtil.DisplayToast(activity, "上传失败");
				}
			});
		}else{
			upLoad.remove("sing");
			Message msg=new Message();
			msg.what=UPDATA_VOICE;
			msg.obj=null;
			handler.sendMessage(msg);
		}
	}


	// Uploads an annotated image. Each success replaces the previous annotation key in
	// pictureUpload, so only the latest annotated image is submitted.
	private void uploadImgFromAnnotation(final String path){
		if(path!=null){
			try{
				showProgrssDialog("正在上传...", "请稍等...");
				EMobileTask.doAsync(activity, null, null,new Callable<String>() {
					@Override
					public String call() throws Exception {
						String uploadKey=StringUtil.getUid();
						EMobileHttpClient client=EMobileApplication.mClient;
						String url=Constants.serverAdd+"?sessionkey="+Constants.sessionKey;
						Map<String,String> params=new HashMap<String, String>();
						String uploadContentType="image/png";
						params.put("uploadFileName", path);
						params.put("uploadContentType", uploadContentType);
						params.put("uploadKey", uploadKey);
						params.put("method","upload");
						JSONObject result=client.uploadMediaFile(url,params,new File(path));
						JSONArray arr=result.getJSONArray("upload");
						if(arr.length()>0){
							try {
								JSONObject json=arr.getJSONObject(0);
								uploadKey=json.getString("uploadKey");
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
							if(lastImageAnnotateKey!=null)
								pictureUpload.remove(lastImageAnnotateKey);
							// Remembered so the next annotation upload can remove this entry from
							// pictureUpload.
							lastImageAnnotateKey="emobile:upload:"+pCallbackValue;
							pictureUpload.put("emobile:upload:"+pCallbackValue,path);
							Bitmap bitmap=BitmapFactory.decodeFile(path);
							if(bitmap==null)
								return;
							// The thumbnail is one fifth of the original in each dimension; for
							// example, 1000x800 becomes 200x160. The full bitmap is then recycled.
							Bitmap zipbitmap=ImageUtil.zoomBitmap(bitmap, bitmap.getWidth()/5, bitmap.getHeight()/5);
							bitmap.recycle();
							if(signatureOpinionPop!=null) {
								signatureOpinionPop.setAnnotation(0, "emobile:upload:" + pCallbackValue, path, zipbitmap);
								signatureOpinionPop.setScrollViewBackground();
							}
						}
						dismissProgrssDialog();
					}
				},new Callback<Exception>() {
					@Override
					public void onCallback(Exception pCallbackValue) {
						dismissProgrssDialog();
						ActivityUtil.DisplayToast(activity, "上传失败");
					}
				});
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	private String lastImageAnnotateKey=null; 
	
	// Reads the handwriting image from a fixed file under external storage. The popup shows it at
	// once, and the upload stores the server key under "sign". If the file is absent, "sign" is
	// removed and handSignImagePath is nulled, so the handler clears the image in the popup.
	private void uploadHand(){
		String sd = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/Android/data/com.calvivik.view/image/";
		imagePath = sd + "/" + "handwriting" + ".jpg";
		mfile = new File(imagePath);

		if(mfile.exists() && mfile!=null){
			imagePath = mfile.getPath();
			final File imageFile=mfile;
			signatureOpinionPop.setSignHand(imagePath);
			handSignImagePath=imagePath;
			currentSignPath=handSignImagePath;
			showProgrssDialog("正在上传...", "请稍等...");
			EMobileTask.doAsync(activity, null, null,new Callable<String>() {
				@Override
				public String call() throws Exception {
					uploadKey=StringUtil.getUid();
					EMobileHttpClient client=EMobileApplication.mClient;
					String url=Constants.serverAdd+"?sessionkey="+Constants.sessionKey;
					Map<String,String> params=new HashMap<String, String>();
					String uploadContentType="image/png";
					params.put("uploadFileName", imageFile.getName());
					params.put("uploadContentType", uploadContentType);
					params.put("uploadKey", uploadKey);
					params.put("method","upload");
					JSONObject result;
					try {
						result = client.uploadMediaFile(url,params,imageFile);
					} catch (Exception e) {
						// An upload exception yields null; the callback's isNull check turns that
						// into a failure toast.
						return null;
					}
					JSONArray arr=result.getJSONArray("upload");
					if(arr.length()>0){
						try {
							JSONObject json=arr.getJSONObject(0);
							String uploadKey=json.getString("uploadKey");
							if(uploadKey!=null&&!"".equals(uploadKey))
								upLoad.put("sign", "emobile:upload:"+uploadKey);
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
					if(ActivityUtil.isNull(pCallbackValue)){
						ActivityUtil.DisplayToast(activity, "上传失败");
					}else{
						Message msg=new Message();
						msg.what=UPDATA_SELECTED_HANDSIGN;
						msg.obj="sign";
						handler.sendMessage(msg);
					}
				}
			},new Callback<Exception>() {
				@Override
				public void onCallback(Exception pCallbackValue) {
					dismissProgrssDialog();
					ActivityUtil.DisplayToast(activity, "上传失败");
				}
			});
		}else{
			upLoad.remove("sign");
			Message msg=new Message();
			msg.what=UPDATA_SELECTED_HANDSIGN;
			msg.obj="sign";
			handSignImagePath=null;
			handler.sendMessage(msg);
		}
	}
	private void  handler4UpdateTitle(Message msg){
	}



	/**
	 * 显示流程返回的提示信息
	 */
	private void handler4WorkFlowTip(Message msg) {
		// The page sends "emobile:Message:<text>[:...]", and segment 2 of the split on ':' is
		// shown. For example, "emobile:Message:Saved" shows "Saved"; a colon inside the text
		// shortens it.
		String content=msg.obj.toString();
		if(content!=null){
			String []s=content.split(":");
			String message=ActivityUtil.getStringFromArray(s, 2);
			ActivityUtil.getStringFromArray(s, 3);
			ActivityUtil.DisplayToast(activity, message);
		}
	}

	// Handles every submitResult report. It dismisses the progress dialog, then reads
	// "<ok>:<x>:<reopen>:<newDetailId>". For example, "true:x:true:42" shows the success toast,
	// may broadcast a delete, closes the popup and, in WorkCenterPadActivity, replaces this
	// fragment's parent with one loading detail 42.
	private void handler4FlowDoFinish(Message msg) {
		if(doFlowDialog!=null){
			doFlowDialog.cancel();
			doFlowDialog.dismiss();
			doFlowDialog=null;
		}
		String str=msg.obj.toString();
		if(str!=null){
			String tip="";
			String []restults=str.split(":");
			String shouluReOpen=ActivityUtil.getStringFromArray(restults, 2);
			String newDetailId=ActivityUtil.getStringFromArray(restults, 3);
			// With one segment or fewer, neither branch runs and the toast text stays empty.
			if(restults.length>1){
				if("true".equals(restults[0])){
					tip=getResources().getString(R.string.flow_scuess);
					if(shouldRemoveItemAfterDoFlow){
						Intent it=new Intent("com.calvivik.pad.updatalistformWebView");
						it.putExtra("moduleid", moduleid);
						it.putExtra("scopeid", scopeid);
						it.putExtra("detailid", detailid);
						it.putExtra("operation", "delete");
						activity.sendBroadcast(it);
					}
				}else{
					tip=getResources().getString(R.string.flow_failed);
				}
			}
			ActivityUtil.DisplayToast(activity, tip);

			String s="";
			// A new getpage URL is built only when segment 2 is "true". Otherwise s stays empty
			// and the parent fragment is removed without a replacement.
			if("true".equals(shouluReOpen)){
				s=Constants.serverAdd+"?sessionkey="+Constants.sessionKey+"&method=getpage&detailid="+newDetailId+"&module="+moduleid+"&scope="+scopeid;
			}
			if(signatureOpinionPop!=null && signatureOpinionPop.isShowing()){
				signatureOpinionPop.dismiss();
			}
			if(activity instanceof WorkCenterPadActivity){
				((WorkCenterPadActivity)activity).removeRightFragMent((BaseFragment)getParentFragment());
				if(!"".equals(s)){
					((WorkCenterPadActivity)activity).addFragment(moduleid, scopeid, "", s,moduleid+","+scopeid+","+newDetailId, R.id.right,false,null);
				}
			}
		}
	}

	// The first call creates the adapter over optionApproves, which the posted runnable has
	// already refilled. Later calls refresh it. ishavenext "0" from the server turns off loading
	// more pages.
	private void handler4UpdataListView(){
		if(mTVSignContentLoading.getVisibility() != View.GONE){
			mTVSignContentLoading.setVisibility(View.GONE);
		}
		if(adapter==null){
			adapter=new OptionApproveMoreAdapter(activity, optionApproves, moduleid, scopeid);
			mListView .setAdapter(adapter);
			if("0".equals(ishavenext)){
				mListView .setHasNext(false);
				mListView .loadMoreCompleted(null);
			}
		}else{
			if("0".equals(ishavenext)){
				mListView.setHasNext(false);
			}else{
				mListView.setHasNext(true);
			}
			adapter.notifyDataSetChanged();
			mListView .onRefreshComplete();
		}
		if("0".equals(ishavenext)&&mListView .isHasNext()){
			mListView.setHasNext(false);
		}
	}

	// Appends the page held in temp. The posted runnable in loadOptionList fills temp before this
	// message is handled, because both were queued on the same handler in that order.
	private void handler4MoreListView(){
		if("0".equals(ishavenext)){
			mListView .setHasNext(false);
			optionApproves.addAll(temp);
		}else{
			mListView.setHasNext(true);
			optionApproves.addAll(temp);
		}
		mListView.loadMoreCompleted(null);
	}

	/**更新tab 状态*/
	private void  handler4UpdataBottomButton(Message msg){
		if(llWorkFlowBottom!=null&&llWorkFlowBottom.getVisibility()!=View.VISIBLE)
			llWorkFlowBottom.setVisibility(View.VISIBLE);

		// arg1 is the slot index set by getOperation (0–5); each slot maps to one of the six
		// footer RadioButtons.
		int i=msg.arg1;
		if(i<6){
			OperationBean operationBean=(OperationBean)msg.obj;
			if(i==0){
				setButtomVisable(mRbFirst,operationBean);
			}else if(i==1){
				setButtomVisable(mRbSecond,operationBean);
			}else if(i==2){
				setButtomVisable(mRbThird,operationBean);
			}else if(i==3){
				setButtomVisable(mRbFourth,operationBean);
			}else if(i==4){
				setButtomVisable(mRbFifth,operationBean);
			}else if(i==5){
				setButtomVisable(mRbSixth,operationBean);
			}
		}

	}

	// Builds a one-fifth-size thumbnail from selectedImagePath and adds it to the popup under
	// currPicUploadKey. msg.obj only supplies the path stored with the view.
	private void  handler4UpdataSelectedImage(Message msg){
		if(selectedImagePath!=null){
			String imagePath=msg.obj.toString();
			Bitmap bmp = BitmapFactory.decodeFile(selectedImagePath);
			if(bmp!=null){
				Bitmap thumbBmp=ImageUtil.zoomBitmap(bmp, bmp.getWidth()/5, bmp.getHeight()/5);
				bmp.recycle();
				DelImageView imgView=(DelImageView) View.inflate(activity, R.layout.picture_image, null);
				imgView.setImageBitmap(thumbBmp);
				signatureOpinionPop.setPictureLayout(imgView,currPicUploadKey,imagePath);

				currPicUploadKey=null;
				
			}
		}
	}

	// Sent once when the page first finishes loading and again after attachments are parsed, so
	// the head menu listener is registered again with the filled list.
	private void handler4WebviewFinished(){
		if(mainFlowHeadMenuListener!=null)
			mainFlowHeadMenuListener.registerHeadMenuListener(attachmentsList);
		if(mTVLoading!=null&&mTVLoading.getVisibility()!=View.GONE)
			mTVLoading.setVisibility(View.GONE);
		if(doFlowDialog!=null){
			doFlowDialog.cancel();
			doFlowDialog.dismiss();
			doFlowDialog=null;
		}
	}
	// Answers a pending "emobile:gps:" link with "<millis>,<latitude>,<longitude>", then stops
	// location updates. Formatting and re-parsing yyyy-MM-dd drops the time of day, so millis is
	// local midnight of the current day.
	private void handler4DoGpsJS(){
		if(gpsCallBaceMeth==null)
			return;
		try {
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			String currentdate=dateFormat.format(new Date());
			long timeMillis=dateFormat.parse(currentdate).getTime();
			String resultStr=timeMillis+","+latitude+","+this.longitude;
			String jss=gpsCallBaceMeth+"('"+resultStr+"');";
			mWebView.loadUrl("javascript:"+jss);
			gpsCallBaceMeth=null;
			if(loaclUtil!=null){
				loaclUtil.destroyLocation();
				loaclUtil=null;

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Tells the list screen to refresh this item, using the same broadcast as the delete path with
	// operation "fresh".
	private void handler4ClearUnRead(){
		Intent it=new Intent("com.calvivik.pad.updatalistformWebView");
		it.putExtra("moduleid", moduleid);
		it.putExtra("scopeid", scopeid);
		it.putExtra("detailid", detailid);
		it.putExtra("operation", "fresh");
		activity.sendBroadcast(it);
	}

	// Maps the operation type to an icon: "0" submit, "1" return, "2" and "3" variant submit
	// icons, "4" forwarding, "5" recycling. Other types get no icon. The button is shown and wired
	// only after setMainFlowFootView has supplied the footer.
	private void setButtomVisable(RadioButton button,OperationBean operation){
		if(activity!=null){
			Resources res=activity.getResources();
			Drawable drawa = null;
			String type=operation.getType();
			if("0".equals(type)){
				drawa=res.getDrawable(R.drawable.flow_pad_submit);
			}else if("2".equals(type)){
				drawa=res.getDrawable(R.drawable.flow_pad_submit_no);
			}else if("3".equals(type)){
				drawa=res.getDrawable(R.drawable.flow_pad_submit_yes);
			}else if("4".equals(type)){
				drawa=res.getDrawable(R.drawable.flow_pad_forwarding);
			}else if("1".equals(type)){
				drawa=res.getDrawable(R.drawable.flow_pad_return);
			}else if("5".equals(type)){
				drawa=res.getDrawable(R.drawable.flow_pad_recycing);
			}
			if(button!=null&&mainFlowFootView!=null){
				mainFlowFootView.setVisibility(View.VISIBLE);
				if(drawa!=null){
					drawa.setBounds(0, 0, drawa.getMinimumWidth(), drawa.getMinimumHeight());
					button.setCompoundDrawables(null, drawa, null, null);
					button.setCompoundDrawablePadding(DensityUtil.dip2px(activity, 10));
				}
				String butName=operation.getName();
				final String callback=operation.getCallback();
				final String operationtype=operation.getType();
				button.setText(butName);
				button.setVisibility(View.VISIBLE);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						clickOperition(callback,operationtype);
					}
				});
			}
		}

	}

	/**
	 * 提交请求
	 * @param callback 回调函数
	 * @param type 操作类型
	 */
	public void clickOperition(String callback,String type) {
		String setSignJs="";
		if(signatureOpinionPop!=null&&signatureOpinionPop.getEtContent()!=null&&signatureOpinionPop.getEtContent().getText().toString()!=null
				&&!"".equals(signatureOpinionPop.getEtContent().getText().toString())){
			String content=signatureOpinionPop.getEtContent().getText().toString();
			// 转义后放入js单引号字符串
			content=content.replace("\\","\\\\").replace("'","\\'");
			content=content.replace("\n","<br>").replace("\r","<br>");
			setSignJs="setSign2Form('"+content+"',";
		}else{
			// With no typed text, the remark text the page supplied through
			// getSignContetnFromSystem is used; if that is empty too, null is sent.
			if(signContetnFromSystem!=null&&!"".equals(signContetnFromSystem)){
				String content=signContetnFromSystem;
				content=content.replace("\\","\\\\").replace("'","\\'");
				content=content.replace("\n","<br>").replace("\r","<br>");
				setSignJs="setSign2Form('"+content+"',";
			}else{
				setSignJs="setSign2Form(null,";
			}
		}
		if(upLoad.containsKey("sign")){
			setSignJs=setSignJs+"'"+upLoad.get("sign")+";handwrite.png',";
		}else{
			setSignJs=setSignJs+"null,";
		}
		if(upLoad.containsKey("sing")){
			setSignJs=setSignJs+"'"+upLoad.get("sing")+";record.mp3',";
		}else{
			setSignJs=setSignJs+"null,";
		}
		setSignJs=setSignJs+"null,";
		if(pictureUpload.isEmpty())
			setSignJs=setSignJs+"null)";
		else
		{
			// Pictures the user deleted in the popup are dropped from pictureUpload before
			// serialising. If all were deleted, the fifth argument becomes an empty string.
			if(signatureOpinionPop!=null &&!signatureOpinionPop.getDeleteImageUplaodkey().isEmpty()){
				List<String> deleteImageUploads=signatureOpinionPop.getDeleteImageUplaodkey();
				for (String delete : deleteImageUploads) {
					pictureUpload.remove(delete);
				}
			}

			setSignJs=setSignJs+"'";
			for (Map.Entry<String, String> entry : pictureUpload.entrySet()) {
				String path=entry.getValue();
				// Only the file name after the last '/' is sent next to each key.
				String name=path.substring(path.lastIndexOf("/")+1,path.length());
				String str=entry.getKey()+";"+name+",";
				setSignJs=setSignJs+str;
			}
			if(setSignJs.endsWith(","))
				setSignJs=setSignJs.substring(0,setSignJs.length()-1);
			setSignJs=setSignJs+"')";
		}
		// Types 0, 1, 2, 3 and 5 mark the list item for removal on success; type 4 and any other
		// type leave it.
		if("0".equals(type)||"2".equals(type)||"3".equals(type)||"1".equals(type)||"5".equals(type)){
			shouldRemoveItemAfterDoFlow=true;
		}else{
			shouldRemoveItemAfterDoFlow=false;
		}
		// The first call runs setSign2Form in the page, passing its return value to the empty test
		// bridge method. The second runs the operation callback, and workFlowBegin receives the
		// result.
		mWebView.loadUrl("javascript:window.showhtml.test(window."+setSignJs+");");
		String doFLow="javascript:window.showhtml.workFlowBegin(window."+callback+");";
		mWebView.loadUrl(doFLow);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// The inflated view is kept in rootView. When the view is re-created, the same WebView and
		// state are reused, and the view is only detached from its old parent before returning.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.workflow_flow, container,
					false);
			Bundle bundler=getArguments();
			url = bundler.getString("url");
			title = bundler.getString("title");
			moduleid = bundler.getString("moduleid");
			scopeid = bundler.getString("scopeid");
			detailid=bundler.getString("detailid");
			isNewWorkFlow = bundler.getBoolean("isNewWorkFlow");
			isUnread=bundler.getBoolean("isUnread");
			// Order matters: initParmas uses views found by initViews, and registerListener needs
			// the WebView and list view.
			initViews();
			initParmas();
			initWebView();
			initDatas();
			registerListener();
		}
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}
		return rootView;
	}

	public boolean isMainFlowFootViewNull(){
		return mainFlowFootView==null;
	}

	public void setMainFlowFootViewVisible(){
		if(mainFlowFootView!=null)
			mainFlowFootView.setVisibility(View.VISIBLE);
	}

	// Expects six buttons in footer order. With fewer, the array index exception is swallowed, so
	// the slots already assigned keep the new buttons and later slots keep their previous values.
	public void setMainFlowFootView(View footView,RadioButton ...rbs){
		mainFlowFootView=footView;
		try {
			mRbFirst=rbs[0];
			mRbSecond=rbs[1];
			mRbThird=rbs[2];
			mRbFourth=rbs[3];
			mRbFifth=rbs[4];
			mRbSixth=rbs[5];
		} catch (Exception e) {
		}
	}
	private void initViews() {
		mResizeLinearLayout=(ResizeLinearLayout) rootView.findViewById(R.id.workflow_flow_top);
		mTVLoading = (TextView) rootView.findViewById(R.id.workflow_flow_tv_loading);
		mWebView = (WebView) rootView.findViewById(R.id.workflow_flow_webview);
		mClickSldingDrawer = (ClickSldingDrawer) rootView.findViewById(R.id.workflow_flow_sldingDrawer);
		mSldingDrawerSignLayout = (RelativeLayout) rootView.findViewById(R.id.workflow_flow_rl_sign);
		mDrawerTipImage = (ImageView) rootView.findViewById(R.id.workflow_flow_iv_tipImage);
		mTVSignContentLoading = (TextView) rootView.findViewById(R.id.workflow_flow_tv_signContentLoading);
		mListView = (PullRefreshAndBottomLoadListView) rootView.findViewById(R.id.expandListView);

		llWorkFlowBottom = (LinearLayout) rootView.findViewById(R.id.workflow_flow_ll_signLayout);
	}

	@SuppressWarnings("deprecation")
	private void initParmas() {
		WindowManager windowManager =  activity.getWindowManager();
		Display d = windowManager.getDefaultDisplay();
    	screenWidth = d.getWidth();
    	screenHeight = d.getHeight();
    	Rect frame = new Rect();
		this.activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);  
		// Top of the visible display frame, used as the status bar height in popup sizing.
		statusBarHeight = frame.top;
		currentRecordPath = null;
		satueUrl = null;
		pictureUrl = null;
		isLoaded=false;
		
		// A new workflow never loads the opinion list (onProgressChanged skips getRemarkUrl), so
		// its loading hint is hidden.
		if(isNewWorkFlow){
			mTVSignContentLoading.setVisibility(View.GONE);
		}
		if(cameraTool==null)
			cameraTool=new CameraToolForFragment(getParentFragment());
		cameraTool.setCrop(false, 320, 320);	
		setClickSldingDrawerAttr();
	}

	/**
	 * 此处设置签字区域滑动属性
	 */
	private void setClickSldingDrawerAttr() {
		// The sign layout acts as the drawer handle, and the arrow image flips on open and close.
		mClickSldingDrawer.setHandlerView(mSldingDrawerSignLayout);
		mClickSldingDrawer.setTouchView(llWorkFlowBottom);
		mClickSldingDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
			public void onDrawerClosed() {
				mDrawerTipImage.setImageResource(R.drawable.flow_up);
			}
		});
		mClickSldingDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
			public void onDrawerOpened() {
				mDrawerTipImage.setImageResource(R.drawable.flow_down);
			}
		});
	}

	private void initWebView() {
		mWebView.setBackgroundColor(0);
		initWebViewSetting(mWebView);
		setWebViewClient(mWebView);
		setWebChromeClient(mWebView);
		mWebView.requestFocus();
		// The cookie is set before the first loadUrl so the initial request carries the session.
		WebViewCookieManager.setCookie(activity,url);
		mWebView.loadUrl(url);
	}

	private void setWebChromeClient(final WebView webView) {
		webView.setWebChromeClient(new WebChromeClient() {
			// Every progress-100 event asks the page for submitResult, which feeds
			// handler4FlowDoFinish. The larger query batch runs on the first such event, or on
			// every one for a new workflow.
			public void onProgressChanged(WebView view, int newProgress) {
				if (newProgress == 100) {
					view.loadUrl("javascript:window.showhtml.submitResult(window.submitResult());");
					if(isFirstLoadJs||isNewWorkFlow){
						// Existing requests also fetch the opinion-list URL (page 0) and the
						// status URL; a new workflow has neither.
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
						if(isUnread) {
							view.loadUrl("javascript:window.showhtml.reloadData(window.reloadData());");
						}
						// isLoaded gates openOperation, and isFormFinished is handed to the popup
						// when it is built.
						isLoaded=true;
						isFirstLoadJs=false;
						isFormFinished=true;
						Message msg=new Message();
						msg.what=WEBVIEW_FINISHED;
						handler.sendMessage(msg);
					}
				}

				super.onProgressChanged(view, newProgress);
			}

		});

	}
	private  int winWidth;
	private  int winHeight;
	private void setWebViewClient(final WebView webView) {
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler,
					SslError error) {
				// Any certificate error cancels the load.
				handler.cancel();
			}

			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view,
					String url) {
				// Requests whose URL contains one of these four host fragments get an empty
				// response instead of being fetched.
				if (url.contains(".googleapis.com"))
					return new WebResourceResponse(null, null, null);
				if(url.contains(".10010.com"))
					return new WebResourceResponse(null, null, null);
				if(url.contains(".189.com")) 
					return new WebResourceResponse(null, null, null);
				if(url.contains(".10086.com"))
					return new WebResourceResponse(null, null, null);
				return super.shouldInterceptRequest(view, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(final WebView webView, String url) {
				if(url!=null){
					if(url.startsWith("emobile:gps:")){
						// Format "emobile:gps:<function>". A location client is created only if
						// none exists; onLocationChanged then triggers DOGPS_JS.
						String [] spits=url.split(":");
						 gpsCallBaceMeth=ActivityUtil.getStringFromArray(spits, 2);
						if(loaclUtil!=null)
						{
							//do nothing
						}else{
							handler.sendEmptyMessage(GET_LOCAL);

						}
					} else  {
						// The page announces that its attachments are ready, and the list is
						// pulled through getAllAttachmentsData.
						if (url != null && url.contains("emobile:attachmentsReadyMessage")){
							webView.loadUrl("javascript:window.showhtml.getAllAttachmentsData(window.getAllAttachmentsData());");
						}
						if (url != null
								&& url.contains("mobile/plugin/2/view.jsp")) {
							String temp = url.substring(url.indexOf("?") + 1);
							String moduleid = ActivityUtil.getRequestParameter(temp,
									"module");
							String scopeid = ActivityUtil.getRequestParameter(temp,
									"scope");
							ActivityUtil.getRequestParameter(temp,
									"detailid");
							Bundle bundle=new Bundle();
							bundle.putBoolean("isFromFlowActivity", true);
							((WorkCenterPadActivity)activity).addFragment(moduleid, scopeid, "文档", url,"fromFlowFragment", R.id.right,false,bundle);
						}else if (url != null && url.contains("fromRequestid=")
								&& !url.equals(FlowWebFragment.this.url)) {
							String temp = url.substring(url.indexOf("?") + 1);
							String moduleid = ActivityUtil.getRequestParameter(temp,
									"module");
							String scopeid = ActivityUtil.getRequestParameter(temp,
									"scope");
							String detailid=ActivityUtil.getRequestParameter(temp, "detailid");
							((WorkCenterPadActivity)activity).addFragment(moduleid, scopeid, "", url,moduleid+","+scopeid+","+detailid, R.id.right,false,null);
						}else if(url != null && url.startsWith("http://emobile/")&&url.startsWith("http://emobile/workflow")){
							String temp = url.substring(url.indexOf("?") + 1);
							String moduleid = ActivityUtil.getRequestParameter(temp,
									"module");
							String scopeid = ActivityUtil.getRequestParameter(temp,
									"scope");
							String detailid=ActivityUtil.getRequestParameter(temp, "detailid");
							
							String s=Constants.serverAdd+"?method=getpage&sessionkey="+Constants.sessionKey+"&module="+moduleid+"&scope="+scopeid+"&detailid="+detailid;
							((WorkCenterPadActivity)activity).addFragment(moduleid, scopeid, "", s,moduleid+","+scopeid+","+detailid, R.id.right,false,null);
						}
						else if(url.contains("emobile:inputRemarksign")){//如果没有填写意见无法打开签字意见
							openOperation("签字意见必填");
						}else if(url.contains("emobile:")||url.contains("emobile@@TYLLKFGF@@")){
							// Segments are split on ':' or, if present, on "@@TYLLKFGF@@". For
							// example, "emobile:calender_time:fn:09-30:fieldA" gives operate
							// calender_time, jsMethod fn, time 09-30 and field fieldA.
							String[] urlMarks = url.split(":");
							if(url.indexOf("@@TYLLKFGF@@")!=-1){
								 urlMarks = url.split("@@TYLLKFGF@@");
							}
							String operate = ActivityUtil.getStringFromArray(urlMarks,1);
							innerInputId = ActivityUtil.getStringFromArray(urlMarks,2);
							jsMethod = ActivityUtil.getStringFromArray(urlMarks,2);
							inputID = ActivityUtil.getStringFromArray(urlMarks,2);
							// spanID is updated only when a fourth segment exists; otherwise the
							// value from an earlier link stays.
							if(urlMarks.length>3){
							spanID = ActivityUtil.getStringFromArray(urlMarks,3);
							}
							if("calender_time".equals(operate)){
								String timeStr =  ActivityUtil.getStringFromArray(urlMarks,3);
								String[] timeArr = timeStr.split("-");
								final String field = ActivityUtil.getStringFromArray(urlMarks,4);
								Calendar c = Calendar.getInstance();
								try{
									// NumberUtils.toInt gives 0 for text that is not a number. A
									// missing minute part throws, and the catch falls back to the
									// current time. For example, "09-30" opens the picker at
									// 09:30.
									int hour = NumberUtils.toInt(timeArr[0],0);
									int min = NumberUtils.toInt(timeArr[1],0);
									c.set(Calendar.HOUR_OF_DAY, hour);
									c.set(Calendar.MINUTE, min);
								}catch(Exception e){
									c =Calendar.getInstance();
								}
								new TimePickerDialog(activity,
										new TimePickerDialog.OnTimeSetListener() {
									public void onTimeSet(
											TimePicker view,
											int hourOfDay, int minute) {
										String hourStr = hourOfDay+"";
										String minuteStr = minute+"";
										if(hourOfDay<10){
											hourStr = "0"+hourStr;
										}
										if(minute<10){
											minuteStr="0"+minuteStr;
										}
										// Hours and minutes are zero-padded, so 9:5 is sent as
										// fn('fieldA','09:05').
										String timeStr = hourStr
												+ ":" + minuteStr;
										String jss=jsMethod+"('"+field+"','"+timeStr+"');";
										webView.loadUrl("javascript:"+jss);
									}
								}, c.get(Calendar.HOUR_OF_DAY),
								c.get(Calendar.MINUTE), true).show();
							}else if("calender_date".equals(operate)){
								final String field = ActivityUtil.getStringFromArray(urlMarks,4);
								String dataStr = ActivityUtil.getStringFromArray(urlMarks,3);
								Calendar c = Calendar.getInstance();	//年月日
								if(!ActivityUtil.isNull(dataStr)){
									String[] datas = dataStr.split("-");		
									try{
										int year = NumberUtils.toInt(datas[0],0);    
										int month = NumberUtils.toInt(datas[1],0);    
										int day = NumberUtils.toInt(datas[2],0);
										// Calendar months are zero-based, so month-1 here and +1
										// in onDateSet keep the page's 1-based yyyy-MM-dd. An
										// empty date segment leaves today.
										c.set(year, month-1, day);  
									}catch(Exception e){
										c = Calendar.getInstance();
									}
								}
								new DatePickerDialog(activity,
										new DatePickerDialog.OnDateSetListener() {
									public void onDateSet(
											DatePicker view,
											int year, int monthOfYear,
											int dayOfMonth) {
										monthOfYear = monthOfYear+1;
										String monthStr = monthOfYear+"";
										if(monthOfYear<10){
											monthStr = "0"+monthStr;
										}
										String day = dayOfMonth+"";
										if(dayOfMonth<10){
											day = "0"+dayOfMonth;
										}
										String dataStr = year + "-"+ monthStr + "-"+ day;
										String jss=jsMethod+"('"+field+"','"+dataStr+"');";
										webView.loadUrl("javascript:"+jss);
									}
								}, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
								c.get(Calendar.DAY_OF_MONTH)).show();
							}else if("QRCode".equals(operate)){
								Intent intent = new Intent(activity,CaptureActivity.class);
								// Started through the parent fragment with request 2222, which
								// onActivityResult here handles by passing the text to jsMethod.
								getParentFragment().startActivityForResult(intent,2222);
							}else if("palette".equals(operate)){
								if(getSDPath()== null){
									Toast.makeText(activity, "NO SDcard!", Toast.LENGTH_SHORT).show();
								}
								
							}else if("speech".equals(operate)){
								// For speech, segment 3 is the input id; the page script reads
								// that input's value and hands it on.
								inputID = ActivityUtil.getStringFromArray(urlMarks,3);
								String jqueryStrs = "var inputVal = $('#"+inputID+"').val();";
								jqueryStrs +="window.jsinterface.set('speak_set',inputVal)";
								webView.loadUrl("javascript:"+jqueryStrs);
							}else if("Browser".equals(operate)){
								try {
									 // Segments 6 and 7 name the page functions that onResume
									 // later calls with the selection. Segment 3 "0" means single
									 // selection, and segment 4 holds the preselected ids.
									 callbackFunction1 = ActivityUtil.getStringFromArray(urlMarks,6);
									 callbackFunction2 = ActivityUtil.getStringFromArray(urlMarks,7);
									if("HRMRESOURCE".equals(innerInputId)){
										SQLTransaction.getInstance().resetPeopleUnseletect();
										String [] selectedIDs= urlMarks[4].split(",");
										if(selectedIDs!=null && selectedIDs.length>0){
											for (int i = 0; i < selectedIDs.length; i++) {
												// For people selection, the local table is reset and
												// each preselected id is marked with its order,
												// starting at 1, which selectedList("SelectedOrder")
												// reads back in onResume.
												SQLTransaction.getInstance().updateHrmResource(selectedIDs[i],"1",""+(i+1));
											}
										}
										EMobileApplication.mPref.edit().putBoolean("isSingleSelecte","0".equals(urlMarks[3])).commit();
										Intent intent=new Intent(activity,HrMainActivity.class);
										startActivity(intent);
									}else{
										// Other lists load from the server base without
										// "/client.do" plus segment 2. Segments 8 and 9 are
										// URL-encoded title and preselected names.
										String urlHead = Constants.serverAdd.replace("/client.do", "")+innerInputId;
										String title = URLDecoder.decode(ActivityUtil.getStringFromArray(urlMarks,8),"UTF-8");
										 Intent intent=new Intent(activity,CommonListActivity.class);
										 intent.putExtra("title", title);
										 intent.putExtra("url", urlHead);
										 intent.putExtra("isSingleSelecte", "0".equals(ActivityUtil.getStringFromArray(urlMarks,3)));
										 intent.putExtra("selectedPeople", ActivityUtil.getStringFromArray(urlMarks,4));
											String selectedName=URLDecoder.decode(ActivityUtil.getStringFromArray(urlMarks,9),"UTF-8");
											intent.putExtra("selectedName", selectedName);
											startActivity(intent);
											// The shared selection is cleared after starting the
											// list screen, so onResume reads only what that screen
											// sets.
											EMobileApplication.mApplication.setSelectedList(null);
									}
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}
							}else if("upload".equals(operate)){
								// Needs at least six segments: segment 4 is a pixel offset added
								// to the popup position, and segment 5 is the page function used
								// by "clear".
								if(urlMarks.length>5){
									int high = Integer.parseInt(urlMarks[4]);
									clearJsMethod =  urlMarks[5];
									initPopView(mResizeLinearLayout.getHeight()+high+statusBarHeight,high);
								}
							}
						}else{
							String target=url;
							// For new workflows a view.jsp link is redirected to client.jsp.
							if(url.contains("view.jsp")&&isNewWorkFlow){
								target=url.replace("view.jsp", "client.jsp");
							}
							if(isServerPage(target)){
								webView.loadUrl(target);
							}else{
								try {
									Intent intent=new Intent(Intent.ACTION_VIEW, Uri.parse(target));
									startActivity(intent);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}						
					}
				}
				return true;
			}
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Hands the body HTML to doFiinish, which checks it for the invalid-session error
				// page.
				view.loadUrl("javascript:window.showhtml.doFiinish(document.body.innerHTML);");
			}
		});

	}
	/**只有流程页面所在服务器的页面在本WebView中打开，其他页面交给系统浏览器*/
	private boolean isServerPage(String target){
		// A URL without a host (for example a relative or "mailto:" URL) is not a server page. The
		// host match ignores case, so "HOST.example" equals "host.example".
		String host=Uri.parse(target).getHost();
		if(host==null)
			return false;
		String pageHost=url==null?null:Uri.parse(url).getHost();
		String serverHost=Constants.serverAdd==null?null:Uri.parse(Constants.serverAdd).getHost();
		return host.equalsIgnoreCase(pageHost)||host.equalsIgnoreCase(serverHost);
	}
	/**webview中图片点击上传pop*/
	private PopupWindow upLoadPop;
	// The first call builds the popup and shows it; later calls toggle it. The position is fixed
	// at x = screenWidth/2 + half of 120 dp, so on a 1280-wide screen at density 2 it is 640+120 =
	// 760, with y at mid-height.
	private void initPopView(int high,int t) {
		if(upLoadPop==null){
			LinearLayout popView=(LinearLayout)LayoutInflater.from(activity).inflate(R.layout.flow_pop_upload, null);
			LinearLayout carmeLin = (LinearLayout) popView.findViewById(R.id.lin_takephoto);
			carmeLin.requestFocus();
			carmeLin.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					 if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
						 cameraTool.setUseTimeName(true);
						 cameraTool.takePicture(REQUEST_CODE_CAMMER_WEBVIEW);
					 }else{
						 Toast.makeText(activity, R.string.common_msg_nosdcard, Toast.LENGTH_LONG).show();
					 }
				}
			});
			LinearLayout ablumLin = (LinearLayout) popView.findViewById(R.id.lin_ablum);
			ablumLin.requestFocus();
			ablumLin.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					 cameraTool.setUseTimeName(true);
					 cameraTool.getPictureFromGallery(REQUEST_CODE_PHOTO_WEBVIEW);
				}
			});
			LinearLayout clearLin = (LinearLayout) popView.findViewById(R.id.lin_clear);
			clearLin.requestFocus();
			clearLin.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// "Clear" calls the page's clear function with the span id and closes the
					// popup.
					String scanQRCode = clearJsMethod+"('"+spanID+"');";
					mWebView.loadUrl("javascript:"+scanQRCode);
					if(upLoadPop!=null && upLoadPop.isShowing()){
						upLoadPop.dismiss();
					}
				}
			});
			LinearLayout cancelLin = (LinearLayout) popView.findViewById(R.id.lin_cancel);
			cancelLin.requestFocus();
			cancelLin.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if(upLoadPop!=null && upLoadPop.isShowing()){
						upLoadPop.dismiss();
					}
				}
			});
			upLoadPop= new PopupWindow(popView, ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			popView.requestFocus();
			upLoadPop.setFocusable(true); 
			upLoadPop.setTouchable(true);
			upLoadPop.setOutsideTouchable(true);
			upLoadPop.setBackgroundDrawable(new BitmapDrawable());
			upLoadPop.showAtLocation(mWebView, Gravity.NO_GRAVITY, screenWidth/2+DensityUtil.dip2px(activity, 120)/2, screenHeight/2);
		}else{
			if(upLoadPop.isShowing()){
				upLoadPop.dismiss();
			}else if(!upLoadPop.isShowing()){
				upLoadPop.showAtLocation(mWebView, Gravity.NO_GRAVITY, screenWidth/2+DensityUtil.dip2px(activity, 120)/2, screenHeight/2);
			}
		}
	}
	// Does nothing until the page has loaded and the footer is visible. The popup is built once,
	// with the flags known at that moment, and shown at the bottom of mResizeLinearLayout over the
	// activity's overlay view.
	private void openOperation(String msg){
	if(isLoaded && mainFlowFootView!=null && mainFlowFootView.getVisibility()==View.VISIBLE){
			if(signatureOpinionPop==null){
				LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
				View view = inflater.inflate(R.layout.signature_opinion_pop_layout, null);
				// Full visible height below the status bar and 60% of the width; for example,
				// 1280x800 with a 40 px bar gives 768x760.
				int height = (int)(((screenHeight)-statusBarHeight) * 1.0 ); 
				int width = (int)(screenWidth*0.6); 
				signatureOpinionPop = new SignatureOpinionPop(activity,this,view,width,height,operations,isFormSignature,phrase);
				signatureOpinionPop.setWebView(mWebView);
				signatureOpinionPop.setCameraTool(cameraTool);
				signatureOpinionPop.setFormFinished(isFormFinished);
				signatureOpinionPop.setSignContentSystem(signContetnFromSystem);
				signatureOpinionPop.setPictureUpload(pictureUpload);
				signatureOpinionPop.setIsAnnexUpload(isAnnexUpload);
				signatureOpinionPop.setIsSignatureAppendfix(isSignatureAppendfix);
				signatureOpinionPop.setMustInputRemark(isMustInputRemark);
			}
			if(!signatureOpinionPop.isShowing()){
				if(activity instanceof WorkCenterPadActivity)
					((WorkCenterPadActivity)activity).getMontmorilloniteView().setVisibility(View.VISIBLE);
				signatureOpinionPop.showAtLocation(mResizeLinearLayout,Gravity.BOTTOM, 0, 0);
			}
		}
	}

	private File mfile;
	private String imagePath;
	private ProgressDialog doFlowDialog;


	// JavaScript, DOM storage and no caching. Two bridges are registered: "mobileInterface"
	// (version and location) and "showhtml" (all page reports). A custom user agent identifies the
	// client to the server.
	private void initWebViewSetting(WebView webView) {
		webView.getSettings().setBuiltInZoomControls(true);
		disableZoomController(webView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);

		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		webView.getSettings().setSavePassword(false);
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		webView.addJavascriptInterface(new MobileInterface(), "mobileInterface");
		webView.addJavascriptInterface(new WebViweFinishDo(), "showhtml");
		try {
			String ua="E-Mobile/"+getVersionName()+" (Linux;U;AndroidPad "+Build.VERSION.RELEASE+";zh-CN;Nexus One Build.FRG83;Android 2.2.1) AppleWebKit/553.1(KHTML,like Gecko) Version/4.0 Mobile Safari/533.1";
			webView.getSettings().setUserAgentString(ua);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**隐藏webview的缩放按钮*/
	@SuppressLint("NewApi")
	private void disableZoomController(WebView webView) {
		// From API 11, setDisplayZoomControls hides the buttons. Older versions reach the zoom
		// controller by reflection and hide its container; any failure is only logged.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
			webView.getSettings().setDisplayZoomControls(false);
		else
			try {
				Class<?> webview = Class.forName("android.webkit.WebView");
				Method method = webview.getMethod("getZoomButtonsController");
				ZoomButtonsController controller = (ZoomButtonsController) method.invoke(webView);
				controller.getContainer().setVisibility(View.GONE);
			}
		catch (Exception e) {
			e.printStackTrace();
		}
	}


	private class MobileInterface {
		MobileInterface() {
		}

		@JavascriptInterface
		public String  getClientVersion()
		{
			return Build.VERSION.SDK_INT+"";
		}
		@JavascriptInterface
		public String getLocation(){
				String resultStr="";
				try {
					if(loaclUtil==null)
						handler.sendEmptyMessage(GET_LOCAL);
					// no fix within the location client's own 30 s request timeout: the page gets ""
					for(int waited=100;;waited+=100){
						Thread.sleep(100);
						if(latitude==0||longitude==0){
							if(waited>=30000)
								return resultStr;
							continue;
						}else{
							break;
						}
					}
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
					String currentdate=dateFormat.format(new Date());
					long timeMillis=dateFormat.parse(currentdate).getTime();
					resultStr=timeMillis+","+latitude+","+longitude;
					if(loaclUtil!=null){
						loaclUtil.destroyLocation();
						loaclUtil=null;
					}
					latitude=0;
					longitude=0;
				} catch (Exception e) {
					e.printStackTrace();
					resultStr="";
				}
			return resultStr;
		}
	}



	private void initDatas() {
	}
	private void registerListener() {
		// Downloads, pull-to-refresh, load-more and taps on the bottom bar are routed to this
		// fragment.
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
		default:
			break;
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	private String callbackFunction1;
	private String callbackFunction2;

	@Override
	public void onResume() {
		super.onResume();
		String  function=null;
		if(callbackFunction1!=null&&callbackFunction2!=null&&innerInputId!=null){
			if(innerInputId.equals("HRMRESOURCE")){
				ArrayList<Map<String, String>> peoples=SQLTransaction.getInstance().selectedList("SelectedOrder");
				StringBuffer ids=new StringBuffer();
				StringBuffer names=new StringBuffer();
				if(peoples!=null){
					for (int i = 0; i < peoples.size(); i++) {
						if(i<peoples.size()-1){
							ids.append(peoples.get(i).get("ID"));
							ids.append(",");
							names.append(peoples.get(i).get("Name"));
							names.append(",");
						}else{
							ids.append(peoples.get(i).get("ID"));
							names.append(peoples.get(i).get("Name"));
						}
					}
				}
				function="setBrowserData(\""+callbackFunction1+"\",\""+callbackFunction2+"\",\""+ids.toString()+"\",\""+names.toString()+"\","+EMobileApplication.mPref.getString("operationStatus", "0")+")";
			}else{
				ArrayList<Map<String, String>> selectItems=EMobileApplication.mApplication.getSelectedList();
				StringBuffer ids=new StringBuffer();
				StringBuffer names=new StringBuffer();
				if(selectItems!=null){
					for (int i = 0; i < selectItems.size(); i++) {
						if(i<selectItems.size()-1){
							ids.append(selectItems.get(i).get("id"));
							ids.append(",");
							names.append(selectItems.get(i).get("show1"));
							names.append(",");
						}else{
							ids.append(selectItems.get(i).get("id"));
							names.append(selectItems.get(i).get("show1"));
						}
					}
				}
				function="setBrowserData(\""+callbackFunction1+"\",\""+callbackFunction2+"\",\""+ids.toString()+"\",\""+names.toString()+"\","+EMobileApplication.mPref.getString("operationStatus", "0")+")";
			}
			if(mWebView!=null&&function!=null){
				mWebView.loadUrl("javascript:window.showhtml.workFlowBegin(window."+function+");");
			}
		}
		callbackFunction1=null;
		callbackFunction2=null;
		innerInputId=null;
	}

	@Override
	public void onPause() {
		super.onPause();
		try{
			Rect rect=ActivityUtil.getRectOnScreen(llWorkFlowBottom);
			DisplayMetrics dm=ActivityUtil.getDisplayMetrics(activity);
			// Toggles the soft keyboard when the bottom bar's bottom edge sits more than 200 px
			// above the screen's bottom edge, which happens when the layout has been pushed up.
			if(inputMethodManager!=null&& rect!=null && dm!=null&& rect.bottom<(dm.heightPixels-200)){
				inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
			}
		}catch(Exception e){
			e.printStackTrace();
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the drawer first, then the opinion popup. Returning true consumes every key,
		// including keys other than back.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mClickSldingDrawer != null && mClickSldingDrawer.isOpened()) {
				mClickSldingDrawer.animateClose();
			} else if(signatureOpinionPop != null && signatureOpinionPop.isShowing()){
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

	@Override
	public void onDestroy() {
		// Stops and releases the adapter's media players and clears its local caches. It then
		// empties the upload maps, the shared static paths and URLs, location updates and the
		// handwriting manager before the superclass runs.
		if(adapter!=null){
			adapter.getLoacaPath().clear();
			adapter.getLocalHand().clear();
			adapter.getLocalPause().clear();
			for (Map.Entry<Integer, MediaPlayer> play: adapter.getLocalPlay().entrySet()){
					if(play.getValue().isPlaying()){
						play.getValue().stop();
					}
					play.getValue().release();
			}
			adapter.getLocalPlay().clear();
		}
		if(upLoad!=null)
			upLoad.clear();
		if(pictureUpload!=null)
			pictureUpload.clear();
		if(signatureOpinionPop!=null)
			signatureOpinionPop.getEtContent().setText("");
		if(mPathList!=null)
			mPathList.clear();

		satueUrl=null;
		pictureUrl=null;
		if(loaclUtil!=null){
			loaclUtil.destroyLocation();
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

	@Override
	public void onRefresh() {
		// Nulling pageindex marks the next loadOptionList response as a refresh of page 0.
		pageindex=null;
		mWebView.loadUrl("javascript:window.showhtml.getOptionUrl(window.getRemarkUrl(0));");
	}

	@Override
	public void loadMore() {
		// Asks for the page index from the last response, only if that response supplied one and
		// ishavenext was not "0".
		if(mWebView!=null&&pageindex!=null&&!"".equals(pageindex)&&!"0".equals(ishavenext))
			mWebView.loadUrl("javascript:window.showhtml.getOptionUrl(window.getRemarkUrl("+pageindex+"));");
	}
	
	private class MyWebViewDownLoadListener implements DownloadListener {
		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			Intent intent = new Intent(activity, DownLoadActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);// 目标Activity之上所有任务栈内的Activity都被清空
			intent.putExtra("url", url);
			intent.putExtra("extension", ContentTypeToExtension.TranContentType(mimetype));
			// A PDF opened while the bottom bar is shown is opened for annotation through the
			// parent with request 1111, whose result is uploaded in onActivityResult. Other files
			// are just downloaded.
			if(url.toLowerCase().endsWith(".pdf")&&llWorkFlowBottom!=null&&llWorkFlowBottom.isShown()){
				intent.putExtra("isOnlyReadMode", false);
				getParentFragment().startActivityForResult(intent, 1111);
			}else
				startActivity(intent);
		}
	}

	/**获取签字意见列表*/
	private void loadOptionList(final String optionUrl) {
		// Fetches on a new thread. The relative URL from the page is appended to the server base
		// without "/client.do". An empty or null URL does nothing.
		if(optionUrl!=null&&!"".equals(optionUrl)){
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						EMobileHttpClient client=EMobileHttpClient.getInstance(activity);
						String urlHead = Constants.serverAdd.replace("/client.do", "");
						String url=urlHead+optionUrl;
						JSONObject json=client.getAndGetJson(url);
						// ishavenext is written on this worker thread and read by the handler when
						// the list message arrives.
						ishavenext=ActivityUtil.getDataFromJson(json, "ishavenext");
						JSONArray jsonArr = ActivityUtil.getArrDataFromJson(json, "logs");
						final List<OptionApproveBean> loaded=new ArrayList<OptionApproveBean>();
						for(int i=0;i<jsonArr.length();i++){
							JSONObject jsonObj = jsonArr.getJSONObject(i);
							OptionApproveBean opertionApprove=new OptionApproveBean();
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
							opertionApprove.setSpeechAttachment(ActivityUtil.getDataFromJson(jsonObj, "speechAttachment"));
							opertionApprove.setEletriSignature(ActivityUtil.getDataFromJson(jsonObj, "eletriSignature"));
							opertionApprove.setRemarkSign(ActivityUtil.getDataFromJson(jsonObj, "remarkSign"));
							opertionApprove.setCustomSign(ActivityUtil.getDataFromJson(jsonObj, "customSign"));
							opertionApprove.setSignDocHtmls(ActivityUtil.getDataFromJson(jsonObj, "signDocHtmls"));
							opertionApprove.setSignWorkFlowHtmls(ActivityUtil.getDataFromJson(jsonObj, "signWorkFlowHtmls"));
							opertionApprove.setAnnexDocHtmls(ActivityUtil.getDataFromJson(jsonObj, "annexDocHtmls"));
							loaded.add(opertionApprove);
						}
						// Captured before pageindex is overwritten at the end of this run, so the
						// posted runnable and the chosen message both follow this request's mode.
						final boolean refresh=pageindex==null;
						// Posted before the list message on the same handler, so temp and
						// optionApproves are filled before handler4UpdataListView or
						// handler4MoreListView reads them.
						handler.post(new Runnable() {
							@Override
							public void run() {
								temp.clear();
								temp.addAll(loaded);
								if(refresh){
									optionApproves.clear();
									optionApproves.addAll(temp);
								}
							}
						});
						if(pageindex==null){
							Message msg=new Message();
							msg.what=UPDATA_LIST_VIEW;
							handler.sendMessage(msg);
						}
						else{
							Message msg=new Message();
							msg.what=MORE_LIST_VIEW;
							handler.sendMessage(msg);
						}
						// Stored for the next loadMore; these come from the response, not from the
						// request.
						pagesize = ActivityUtil.getDataFromJson(json, "pagesize");
						pageindex = ActivityUtil.getDataFromJson(json, "pageindex");
					} catch (Exception  e) {
						e.printStackTrace();
					}
				}
			}).start();
			
		}

	}
	// 存储得到的定位信息
	@Override
	public void onLocationChanged(AMapLocation aMapLocation) {
		// Coordinates are stored for getLocation, and a pending "emobile:gps:" callback is
		// answered through DOGPS_JS.
		if (aMapLocation != null) {
			longitude = aMapLocation.getLongitude();
			latitude = aMapLocation.getLatitude();
			if(gpsCallBaceMeth!=null)
				handler.sendEmptyMessage(DOGPS_JS);
		}
	}
	// Methods here are called by the page on the WebView's bridge thread, so those that touch
	// views send or post work to the handler.
	class WebViweFinishDo{
		@JavascriptInterface
		public void doFiinish(String html){
			String error="<pre style=\"word-wrap: break-word; white-space: pre-wrap;\">{\"error\":\"错误: 当前用户信息无效，请重新登录(005)\",\"errorno\":\"005\"}</pre>";
			if(error.equals(html)) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						mWebView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
						mWebView.clearCache(true);
					}
				});
				SharedPreferences.Editor editor = EMobileApplication.mPref.edit();
				editor.putBoolean("autoLogin", false);
				editor.commit();
			}
		}
		@JavascriptInterface
		public void getAllAttachmentsData(String context){
			// Rebuilt from scratch on each call. Entries with an empty "filetitle" are skipped,
			// and a JSON error keeps the entries parsed so far.
			attachmentsList .clear();

			try {
				JSONArray jsonArray = new JSONObject(context).getJSONArray("fileattach");
				for(int i = 0; i < jsonArray.length(); i++) {
					Attachment attachment = new Attachment();
					JSONObject jobj=jsonArray.getJSONObject(i);
					String fileTitle  = jobj.getString("filetitle");
					if(fileTitle ==null || fileTitle .equals(""))
						continue;
					attachment.setFileTitle(fileTitle);
					attachment.setFileAuthor(jobj.getString("fileauthor"));
					attachment.setFileCreatetime(jobj.getString("filecreatetime"));
					attachment.setFileId(jobj.getString("fileid"));
					attachment.setFiletype(jobj.getString("filetype"));
					attachment.setFileUrl(jobj.getString("fileurl"));
					attachmentsList.add(attachment);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Message msg=new Message();
			msg.what=WEBVIEW_FINISHED;
			handler.sendMessage(msg);
		}
		@JavascriptInterface
		public void test(String context){
		}

		/** 有新数据 */
		@JavascriptInterface
		public void reloadData(String context) {
			// The page reports new data, so the list screen is told to refresh this item.
			handler.sendEmptyMessage(CLEAR_UNREAD);
		}

		@JavascriptInterface
		public void getRequestTitle(String context){
			Message msg=new Message();
			msg.what=UPDATE_TITLE;
			msg.obj=context;
			handler.sendMessage(msg);
		}

		@JavascriptInterface
		public void getSignContetnFromSystem(String context){
			signContetnFromSystem=context;
		}

		@JavascriptInterface
		public void workFlowBegin(String context){
			if("true".equals(context)){
				Message msg=new Message();
				msg.what=FLOW_SATART;
				handler.sendMessage(msg);
			}else if("false".equals(context)
					||"undefined".equals(context)
					){
			}else if(context!=null&&context.startsWith("emobile:Message:")){
				Message msg=new Message();
				msg.what=WORK_FLOW_TIP;
				msg.obj=context;
				handler.sendMessage(msg);
			}else{
				if(context!=null&&!"".equals(context)){
					Message msg=new Message();
					msg.what=UPDATE_ELECT_IMAGE;
					if("markId:Empty".equals(context)){
						msg.obj="markId:Empty";
					}else{
						msg.obj=Constants.serverAdd.replace("/client.do","")+context;
					}
					handler.sendMessage(msg);
				}
			}
		}

		@JavascriptInterface
		public void submitResult(String content){
			Message msg=new Message();
			msg.obj=content;
			msg.what=FLOW_DO_FINISH;
			handler.sendMessage(msg);
		}

		@JavascriptInterface
		public void getIsAnnexUpload(String context){
			isAnnexUpload=context;
			Message msg=new Message();
			msg.what=UPDATE_POP_AnnexUpload;
			handler.sendMessage(msg);
		}

		@JavascriptInterface
		public void getSignatureAppendfix(String context){
			isSignatureAppendfix=context;
			Message msg=new Message();
			msg.what=UPDATE_POP_SignatureAppendfix;
			handler.sendMessage(msg);
		}
		@JavascriptInterface
		public void doSignChapter(String context) {
		}
		@JavascriptInterface
		public void openSignDialog(String context) {
		}
		@JavascriptInterface
		public void getOptionUrl(String optionUrl) {
			// Called for the first page on load or refresh, and with a page index from loadMore.
			loadOptionList(optionUrl);
		}

		@JavascriptInterface
		public void hasOperation(String hasOperation) {
			// Only "true" triggers the request for the operation list.
			if("true".equals(hasOperation)){
				Message msg=new Message();
				msg.what=WEBVIEW_LOAD_JS;
				handler.sendMessage(msg);
			}
		}

		@JavascriptInterface
		public void getState(String context) {
			satueUrl=context;
		}
		@JavascriptInterface
		public void getFlowPicture(String context) {
			pictureUrl=context;
		}

		@JavascriptInterface
		public void isFormSignature(String context) {
			// Only "true" sets the flag; other values leave an earlier true in place.
			if("true".equals(context))
				isFormSignature=true;
		}


		@JavascriptInterface
		public void isMustInputRemark(String context) {
			if("true".equals(context))
				isMustInputRemark=true;
		}

		@JavascriptInterface
		public void getWorkflowPhrases(String context) {
			phrase=context;
		}

	/**
	 * 获取操作
	 */
		@JavascriptInterface
		public void getOperation(final String operation) {
			// Parsing and button updates run on the handler thread, so operations is not rebuilt
			// while the footer reads it.
			handler.post(new Runnable() {
				@Override
				public void run() {
					try {
						 JSONObject json = new JSONObject(operation);
						 JSONArray jsonArr= json.getJSONArray("operations");
						 operations.clear();
						 for (int i = 0; i < jsonArr.length(); i++) {
							 JSONObject jobj=jsonArr.getJSONObject(i);
							 OperationBean operationBean=new OperationBean();
							 operationBean.setName(jobj.getString("name"));
							 operationBean.setCallback(jobj.getString("callback"));
							 operationBean.setType(jobj.getString("type"));
							 operations.add(operationBean);
						}
						if(!operations.isEmpty()){
							// At most six buttons are filled; with eight operations, slots 0–5 get
							// the first six, and the other two keep their place in operations.
							int i=6;
							if(operations.size()<=6)i=operations.size();
							for (int j = 0; j < i; j++) {
								Message msg=new Message();
								msg.what=UPDATA_BOTTOM_BUTTON;
								msg.arg1=j;
								msg.obj=operations.get(j);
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


}
