/*
 * Shows a workflow form page in a WebView inside the pad work-center activity and connects that
 * page to native approval features. The page URL comes from the fragment arguments. When loading
 * finishes, onPageFinished calls a batch of page functions, whose answers come back through the
 * bridge object registered as "showhtml". Those bridge methods post messages to the shared
 * Handler, which updates the operation buttons, the approval-log list, the signature popup and the
 * completion overlay on the main thread. Custom "emobile:" URLs are caught in
 * shouldOverrideUrlLoading to open pickers, scanners, selectors, uploads and downloads; their
 * results arrive in onActivityResult or onResume and go back to the page as JavaScript calls.
 * Upload keys wait in the upLoad and pictureUpload maps until clickOperition puts them into the
 * setSign2Form call that comes before the operation's own callback.
 */
package com.valberen.view.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LevelListDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.R;
import com.calvivik.pad.WorkCenterPadActivity;
import com.calvivik.pad.workflow.MainFlowFragment;
import com.calvivik.view.AnnotationWithZoneActivity;
import com.calvivik.view.ChatSelectPeopleActivity;
import com.calvivik.view.CommonListActivity;
import com.calvivik.view.DownLoadActivity;
import com.calvivik.view.ImagePagerActivity;
import com.calvivik.view.MenuItemData;
import com.calvivik.view.ShareActivity;
import com.calvivik.view.adapter.OptionApproveMoreAdapter;
import com.calvivik.view.base.BaseFragment;
import com.calvivik.view.bean.Attachment;
import com.calvivik.view.bean.ContactItem;
import com.calvivik.view.bean.OperationBean;
import com.calvivik.view.bean.OptionApproveBean;
import com.calvivik.view.bean.Upload;
import com.calvivik.view.blog.photo.Bimp;
import com.calvivik.view.common.CameraTool;
import com.calvivik.view.filechooser.FileChooserActivity;
import com.calvivik.view.http.CustomMultipartEntity;
import com.calvivik.view.http.EMobileHttpClient;
import com.calvivik.view.http.EMobileHttpClientData;
import com.calvivik.view.scan.CaptureActivity;
import com.calvivik.view.sqlite.EM_DBHelper;
import com.calvivik.view.sqlite.SQLTransaction;
import com.calvivik.view.task.Callback;
import com.calvivik.view.task.EMobileTask;
import com.calvivik.view.task.NewCallable;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.CalUtil;
import com.calvivik.view.util.Constants;
import com.calvivik.view.util.ContentTypeToExtension;
import com.calvivik.view.util.FileUtils;
import com.calvivik.view.util.HandSighManager;
import com.calvivik.view.util.ImageUtil;
import com.calvivik.view.util.LocationUtil;
import com.calvivik.view.util.StringUtil;
import com.calvivik.view.widget.DelImageView;
import com.calvivik.view.widget.GridViewAdapter;
import com.calvivik.pad.widget.HandWritingHistoryView;
import com.calvivik.view.widget.MonitorPopWindow;
import com.calvivik.view.widget.PullRefreshAndBottomLoadListView;
import com.calvivik.view.widget.RefreshableListView;
import com.calvivik.view.widget.SelectPicPopupWindowNew;
import com.calvivik.view.widget.TakePicturePop;
import com.calvivik.view.widget.TouchyWebView;

import io.rong.message.ImageMessage;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks on the shared operation views, refresh and load-more for the approval-log list,
 * and pictures sent back by the picture popup. Its scroll callbacks switch the floating bar that
 * jumps to the suggestions.
 */
@SuppressLint("JavascriptInterface")
public class FlowFragment extends BaseFragment implements View.OnClickListener,
        RefreshableListView.OnRefreshListener, PullRefreshAndBottomLoadListView.OnLoadMoreListener,
        TakePicturePop.PictureSendListener
        , RefreshableListView.ListViewScrollListener {

    /**
     * Share button in the centre operation area. CAN_SHARE_MSG shows either this button or
     * share_botton, depending on whether the feedback button is visible and whether flow
     * operations exist.
     */
    public View center_share_botton;

    public View share_botton;
    /**
     * Centre area shown when the page reports no operations (UPDATA_BOTTOM_BUTTOM with arg1 -1)
     * and hidden once operation buttons exist. The emobile:controlBottomOperArea URL is handled
     * only when this view is non-null.
     */
    public View center_operation;
    public View center_forwarding_botton;

    /**
     * Icon switched between the small and large drawables when scal_layout hides or shows the
     * activity's centre pane.
     */
    public ImageView scal_image;


    /**
     * Root layout of the inflated page. It anchors the operation and overflow popups, and the
     * WebView keeps it as its parent reference.
     */
    private View top;

    public View scal_layout;

    /**
     * Opens the monitor popup. SHOW_RIGHT_MENU makes it visible only after getOperation has filled
     * mMonitorDatas.
     */
    public View menu_layout;

    /**
     * Bottom operation bar. The page can hide it or show it through emobile:controlBottomOperArea,
     * and its height is the offset of the upload popup above the bottom edge.
     */
    public View bottom_operation;

    /**
     * Opens the signature and operation popup in normal mode. UPDATA_BOTTOM_BUTTOM makes it
     * visible once at least one operation exists.
     */
    public View feed_back_btn;

    /**
     * Quick-forward button. QUICK_FORWARK gives it the click action of the type "4" operation, and
     * it is shown only when such an operation was found.
     */
    public View forwarding_botton;

    /**
     * Either created in code and added as the first list header, or taken from the layout for new
     * workflows or when the operation list is off; initWebView makes the choice.
     */
    private TouchyWebView webView;

    /**
     * Floating bar shown while the top of the list is on screen. Tapping it scrolls the list down
     * toward the approval log.
     */
    private View flow_suggest_bottom;

    /**
     * List that holds the WebView header (when used), the suggestions header, and the approval-log
     * rows from loadOptionList.
     */
    private PullRefreshAndBottomLoadListView listView;

    /**
     * 图片选择按钮PopupWindow
     */
    private SelectPicPopupWindowNew menuWindow;

    /**
     * Page URL from the arguments. loadUrl appends the belongs-to user parameters to it.
     * shouldOverrideUrlLoading compares links with it so that a fromRequestid link back to this
     * page does not open a new fragment.
     */
    public String url;

    public String moduleid;

    public String scopeid;

    public String detailid;

    /**
     * Belongs-to user id and user type. Every page load appends them, and they are also passed to
     * the adapter, the share intent and the delete broadcast.
     */
    public String belongtouserid;

    public String f_weaver_belongto_usertype;

    /**
     * Data list of the approval-log adapter. UPDATA_LIST_VIEW replaces its contents with the first
     * page; later pages are appended through loadMoreCompleted.
     */
    private List<OptionApproveBean> optionApproves = new ArrayList<OptionApproveBean>();


    /**
     * Flow operations other than type "4", filled by getOperation. The first two are bound to
     * flow_one and flow_two, the first three drive UPDATA_BOTTOM_BUTTOM, and index 3 onward fills
     * the overflow grid in initPop.
     */
    private List<OperationBean> operations = new ArrayList<OperationBean>();

    /**
     * Holds at most one forward operation. It comes from the "forwardoperation" array, or from the
     * array named by an operation's forwardoperationkey. While forwarding, the popup shows it in
     * place of the normal operations.
     */
    private List<OperationBean> forwardoperation = new ArrayList<OperationBean>();

    private PopupWindow morePw;

    /**
     * Copied from the last option-list response; "0" means the server has no further page, which
     * stops loadMore and disables the list's has-next state.
     */
    private String ishavenext;

    /**
     * Title view. The page can disable it and hide it with emobile:hideFlowSelect.
     */
    public TextView titleTextView;

    /**
     * Buttons bound by FlOW_SHOW_ONE to the first and second operations.
     */
    public TextView flow_one;

    public TextView flow_two;

    /**
     * Fourth field of the last emobile URL, when that URL has more than three fields. Upload
     * results and the clear action pass it back so the page knows which element to update.
     */
    private String spanID;

    /**
     * Page callback names taken from fields 6 and 7 of a Browser URL. onResume sends the selection
     * to them through setBrowserData and then clears them, together with innerInputId.
     */
    private String callbackFunction1;

    private String callbackFunction2;

    /**
     * Third field of the last emobile URL. For Browser it is either "HRMRESOURCE" or a path
     * appended to the server root; for openUserinfo it is the contact id.
     */
    private String innerInputId;

    /**
     * Set true after the first round of page queries in onPageFinished. A popup created after that
     * gets the flag when it is built.
     */
    private boolean isFormFinished = false;

    /**
     * Path of the hand-signature image handed to the popup by UPDATA_SELECTED_HANDSIGN;
     * removeHandSign and a missing file set it to null.
     */
    public String handSignImagePath;

    private File mfile;

    private String imagePath;

    /**
     * Flags reported by the page through getIsAnnexUpload and getSignatureAppendfix. They are
     * passed to the popup when it is created and again by the UPDATE_POP_* messages.
     */
    private String isAnnexUpload;

    private String isSignatureAppendfix;

    /**
     * Remark text read from the page. clickOperition uses it as the sign content when the popup's
     * text box is empty.
     */
    private String signContetnFromSystem;

    /**
     * Set by the page through showhtml and passed to the popup when it is created. The bridge
     * methods can set these flags to true but do not clear them.
     */
    private boolean isFormSignature;

    private boolean isMustInputRemark;

    /**
     * Raw phrase string from getWorkflowPhrases, handed to the popup for the phrase picker.
     */
    private String phrase;

    private AnimationDrawable loadingAnim;

    /**
     * Raw JSON from the last getOperation call, kept so updateForwardOperation can read another
     * forward array from it later.
     */
    private String operationStr;

    private View loading;
    private String flowTitle;
    /**
     * Name of the page function that receives the result of the current emobile request: the time,
     * date, scan, upload or download result. The next emobile URL overwrites it, so a late result
     * goes to whichever function was named last.
     */
    private String jsMethod;

    private String fileid;

    private AnimationDrawable commpetedAnim;

    /**
     * Top of the window's visible frame, measured in onCreateView; it is the status bar height
     * used in popup placement.
     */
    private int statusBarHeight;

    /**
     * Upload chooser popup (camera, album, file, clear, cancel). initPopView builds it once; after
     * that, each call toggles it.
     */
    private PopupWindow upLoadPop;

    /**
     * Page function from field 5 of an upload URL. The clear option calls it with spanID to empty
     * the target element.
     */
    private String clearJsMethod;

    /**
     * When true, the WebView comes from the layout instead of a list header, the state,
     * option-list and share queries are skipped, view.jsp links are rewritten to client.jsp, and
     * the page queries run on every finished load.
     */
    private boolean isNewWorkFlow = false;

    /**
     * Static and therefore shared by every instance. initDate resets it and onPageFinished sets
     * it, so it reflects the most recently loaded flow page.
     */
    public static boolean isLoaded = false;

    /**
     * Flow picture URL reported by the page and kept in static fields; onDestroy and initDate
     * reset them.
     */
    public static String pictureUrl;

    /**
     * Recording path that uploadVoice reads. This class only resets it to null in initDate.
     */
    public static String currentRecordPath;
    /**
     * Set by both uploadHand variants to the uploaded hand-signature path.
     */
    public static String currentSignPath;

    /**
     * In this class it is only read by onDestroy, where a non-null value lets satueUrl be cleared.
     */
    public static List<HandWritingHistoryView.DrawPath> mPathList;


    /**
     * Location client. GET_LOCAL creates it on the main thread, and it is destroyed after a fix is
     * handled. While it is non-null, a new request reuses it and does not create a second client.
     */
    private LocationUtil locationUtil;

    /**
     * Coordinates and address from the location picker result (request 11). clickOperition needs
     * them when isAddLocation is "1" or "2".
     */
    private String jing;

    private String wei;

    private String location_address;

    private String address;

    /**
     * Written by the location listener and polled by getLocation on the JavaScript bridge thread,
     * hence volatile. A value of 0.0 in either coordinate means no fix yet.
     */
    private volatile double longitude;

    private volatile double latitude;

    /**
     * Page function that receives the GPS result. The listener posts DOGPS_JS only while this is
     * set, and DOGPS_JS clears it after calling.
     */
    private String gpsCallBaceMeth;

    /**
     * Locate status from the page. "2" makes a location mandatory before an operation runs; "1"
     * adds it only when one is present.
     */
    private String isAddLocation;

    /**
     * Form field id from emobile:gpsbyfieldid. When set, DOGPS_JS passes it as the first argument
     * and uses the field result format.
     */
    private String fieldid;

    private View view;

    public static String satueUrl;

    /**
     * Shared camera helper from CameraTool.getInstance. onActivityResult uses it for request codes
     * 1130, 1131 and the two webview codes, and its cache path is the uploaded image.
     */
    private CameraTool cameraTool;

    private String callBack;

    private String operationType = "";

    private String docid;
    private String inputID;
    /**
     * Document and file ids from fields 3 and 4 of a download URL. After an edited file is
     * uploaded they go back to the page, and docId is also passed to the check-in function.
     */
    public String docId;
    public String fileId;
    /**
     * Check-in function from field 7 of a download URL. When it is empty, the 5566 result uses
     * "checkInDoc".
     */
    private String fileCheckOutJS;

    /**
     * Receives the attachment list on every WEBVIEW_FINISHED message.
     */
    private MainFlowFragment.IMainFlowHeadMenuListener mainFlowHeadMenuListener;

    /**
     * From the arguments. When true, onPageFinished asks the page to reloadData, which leads to
     * the CLEAR_UNRAAD "fresh" broadcast.
     */
    private boolean isUnread;
    /**
     * Set by clickOperition for operation types 0, 1, 2, 3, 5 and 10. A successful FLOW_DO_FINISH
     * then broadcasts a delete so list screens drop this item.
     */
    public boolean shouldRemoveItemAfterDoFlow = false;
    /**
     * Monitor operations from the "Monitoroperation" array. The monitor popup created in onClick
     * holds this list.
     */
    private ArrayList<OperationBean> mMonitorDatas = new ArrayList<OperationBean>();
    private MonitorPopWindow mMontionPop;
    /**
     * Set by WEBVIEW_LOAD_JS from the page's hasOperation answer. CAN_SHARE_MSG uses it to choose
     * where the share button goes and whether to hide the bottom bar.
     */
    private boolean canFlowOperation;

    /**
     * Makes onPageFinished run the batch of page queries on the first finished load only, unless
     * the flow is a new workflow.
     */
    private boolean isFirstLoadJs = true;

    /**
     * Cleared in onPause and set in onResume. The download listener ignores downloads while it is
     * false.
     */
    private boolean isFragmentVisible = true;

    /**
     * Not read in the visible methods of this class.
     */
    private int autoflag = 0;

    /**
     * Voice and hand-signature uploads for the remark. Key "sign" holds the hand signature and key
     * "sing" the recording, each as "emobile:upload:" plus the server key; clickOperition adds
     * them to setSign2Form.
     */
    public Map<String, String> upLoad = new HashMap<String, String>(1);

    /**
     * Maps "emobile:upload:" keys to local paths of remark images and PDFs. The same map object is
     * handed to the popup. clickOperition lists its entries as key;filename pairs.
     */
    private Map<String, String> pictureUpload = new HashMap<String, String>(1);

    private static final int FILE_NOT_EXISTS = 2001;
    private static final int INVALID_FILE_FORMAT = 2003;
    private static final int FAILED_TO_LOAD_LIB = 4001;
    private static final int FAILED_TO_INIT = 3001;
    /**
     * Request code for cebx downloads. Its result uploads the file path returned in "cebxpath".
     */
    public static final int OPENBYWAFA = 1112;

    public FlowFragment() {

    }

    public void addMainFlowHeadMenuListener(MainFlowFragment.IMainFlowHeadMenuListener listener) {
        mainFlowHeadMenuListener = listener;
    }

    /**
     * 设置由外部布局传入的操作栏及标题控件
     */
    public void setOperationView(View scal_layout, ImageView scal_image, View menu_layout,
                                 View bottom_operation, View feed_back_btn,
                                 View forwarding_botton, View share_botton, View center_operation,
                                 View center_forwarding_botton, View center_share_botton, TextView titleTextView, TextView flow_one, TextView flow_two) {
        this.menu_layout = menu_layout;
        this.bottom_operation = bottom_operation;
        this.feed_back_btn = feed_back_btn;
        this.forwarding_botton = forwarding_botton;
        this.share_botton = share_botton;
        this.center_operation = center_operation;
        this.center_forwarding_botton = center_forwarding_botton;
        this.center_share_botton = center_share_botton;
        this.scal_layout = scal_layout;
        this.scal_image = scal_image;
        this.titleTextView = titleTextView;
        this.flow_one = flow_one;
        this.flow_two = flow_two;
    }

    /**
     * The caller must attach an arguments Bundle before the fragment is shown, because
     * onCreateView reads from getArguments() without a null check.
     */
    public static final BaseFragment newInstance() {
        FlowFragment fragment = new FlowFragment();
        return fragment;
    }

    /**
     * Looks inside the inflated root view, so it works only after onCreateView has assigned view.
     */
    private View findViewById(int id) {
        return view.findViewById(id);
    }

    /**
     * Order matters here: initDate resets the static state first, initWebView creates or finds the
     * WebView, and initView then adds that WebView as a list header and wires the buttons.
     */
    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Android requires enableSlowWholeDocumentDraw before any WebView is created, and
        // inflating the layout can create one, so this runs before inflate.
        if (Constants.config != null) {
            if (Constants.config.isShowAllWebView) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    WebView.enableSlowWholeDocumentDraw();
                }
            }
        }
        view = inflater.inflate(R.layout.flow_new, null);
        // Keys read: url, moduleid, scopeid, detailid, title, belongtouserid and
        // f_weaver_belongto_usertype, plus the isNewWorkFlow and isUnread flags, which default to
        // false.
        Bundle intent = getArguments();
        url = intent.getString("url");
        moduleid = intent.getString("moduleid");
        scopeid = intent.getString("scopeid");
        detailid = intent.getString("detailid");
        flowTitle = intent.getString("title");
        belongtouserid = intent.getString("belongtouserid");
        f_weaver_belongto_usertype = intent
                .getString("f_weaver_belongto_usertype");
        isNewWorkFlow = intent.getBoolean("isNewWorkFlow", false);
        isUnread = intent.getBoolean("isUnread", false);
        initDate();
        initWebView();
        initView();
        //计算状态栏高度
        Rect frame = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        statusBarHeight = frame.top;

        return view;
    }

    /**
     * Opens the overflow grid of operations from index 3 onward; see initPop.
     */
    public void bottomMoreClick() {
        initPop();
    }

    /**
     * Clears static state that a previous instance may have left, so a new page does not show an
     * old record path, state URL or picture URL.
     */
    private void initDate() {
        currentRecordPath = null;
        satueUrl = null;
        pictureUrl = null;
        isLoaded = false;
    }


    /**
     * center_share_botton, share_botton and feed_back_btn get listeners without null checks, so
     * setOperationView must have supplied them.
     */
    private void initView() {
        if (menu_layout != null) {
            menu_layout.setOnClickListener(this);
        }
        if (scal_layout != null) {
            scal_layout.setOnClickListener(this);
        }

        center_share_botton.setOnClickListener(this);
        share_botton.setOnClickListener(this);

        flow_suggest_bottom = findViewById(R.id.flow_suggest_bottom);
        flow_suggest_bottom.setOnClickListener(this);
        flow_doing = findViewById(R.id.flow_doing);
        flow_complete = findViewById(R.id.flow_complete);
        complete_text = (TextView) findViewById(R.id.complete_text);
        flow_complete_anim = findViewById(R.id.flow_complete_anim);
        commpetedAnim = (AnimationDrawable) flow_complete_anim.getBackground();

        feed_back_btn.setOnClickListener(this);
        listView = (PullRefreshAndBottomLoadListView) findViewById(R.id.list_view);
        // The WebView becomes a list header only under the same condition that made initWebView
        // create it in code, so the form and the approval log scroll as one list.
        if (!isNewWorkFlow && Constants.config.showLoadOperationList) {
            listView.addHeaderView(webView);
        }
        listView.shoudMoreTouchToChild = true;

        adapter = new OptionApproveMoreAdapter(this, optionApproves, moduleid, scopeid, belongtouserid, f_weaver_belongto_usertype);
        listView.setAdapter(adapter);
        // No load-more until the first option-list page arrives; UPDATA_LIST_VIEW and
        // MORE_LIST_VIEW set this from ishavenext.
        listView.setHasNext(false);
        listAddFreshAndMore();
        if (cameraTool == null) {
            cameraTool = CameraTool.getInstance(activity);
        }
        // Cropping is turned off for camera pictures taken from this page; the 320 by 320 size
        // goes with that crop setting.
        cameraTool.setCrop(false, 320, 320);
        this.loading = findViewById(R.id.load_webview);
        // The loading animation runs until WEBVIEW_FINISHED hides the view and stops it.
        this.loadingAnim = (AnimationDrawable) findViewById(R.id.anim).getBackground();
        loadingAnim.start();
    }

    /**
     * Builds the overflow grid from operations index 3 onward. It needs at least three operations,
     * because the grid array size is operations.size() - 3: with five operations the grid shows
     * entries 3 and 4.
     */
    private void initPop() {
        if (this.morePw == null || !this.morePw.isShowing()) {
            LayoutInflater inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View mMenuView = inflater.inflate(R.layout.menu, null);
            // A tap on the full-screen menu background dismisses the popup.
            mMenuView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (morePw != null) {
                        morePw.dismiss();
                    }
                }
            });
            GridView mMenuGrid = (GridView) mMenuView
                    .findViewById(R.id.menuGridChange);
            String[] menu_name_array1;
            menu_name_array1 = new String[operations.size() - 3];
            int j = 0;
            for (int i = 3; i < operations.size(); i++) {
                menu_name_array1[j] = operations.get(i).getName();
                j++;
            }

            LevelListDrawable levelListDrawable1 = (LevelListDrawable) getResources()
                    .getDrawable(R.drawable.menu_image_list1);

            MenuItemData mMenuItemData1 = new MenuItemData(
                    levelListDrawable1, menu_name_array1,
                    menu_name_array1.length);

            GridViewAdapter mGridViewAdapter = new GridViewAdapter(activity, mMenuItemData1);
            mMenuGrid.setAdapter(mGridViewAdapter);
            mMenuGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                    // Grid positions are offset by the three operations already shown in the
                    // bottom bar: position 0 runs operations.get(3).
                    int parentsIndex = position + 3;
                    try {
                        callBack = operations.get(parentsIndex).getCallback();
                        operationType = operations.get(parentsIndex).getType();
                        if (callBack != null) {
                            clickOperition(callBack, operationType, operations.get(parentsIndex).getForwardoperationkey());
                            // Cleared after use so a stale callback is not kept once the operation
                            // has run.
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
            morePw = new PopupWindow(mMenuView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            morePw.setTouchable(true);
            morePw.setFocusable(true);
            morePw.setOutsideTouchable(true);
            // A non-null background drawable lets the popup close on an outside touch.
            morePw.setBackgroundDrawable(new ColorDrawable(0));
        }
        morePw.showAtLocation(top, Gravity.BOTTOM, 0, 0);

    }

    @Override
    public void onRefresh() {
        pageindex = null;
        webView.loadUrl("javascript:window.showhtml.getOptionUrl(window.getRemarkUrl(0));");
    }

    @Override
    public void loadMore() {
        if (webView != null && pageindex != null && !"".equals(pageindex) && !"0".equals(ishavenext)) {
            webView.loadUrl("javascript:window.showhtml.getOptionUrl(window.getRemarkUrl(" + this.pageindex + "));");
        }
    }

    private void listAddFreshAndMore() {
        listView.setOnLoadMoreListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.share_botton:
            case R.id.center_share_botton:
                // When the share check passes, ShareActivity gets the title, URL and ids of this
                // flow with a workflow share type; otherwise a toast reports the error.
                if (ActivityUtil.isWeiXinConnect()) {
                    Intent intent = new Intent(activity, ShareActivity.class);
                    intent.putExtra("title", flowTitle);
                    intent.putExtra("url", url);
                    intent.putExtra("moduleid", moduleid);
                    intent.putExtra("scopeid", scopeid);
                    intent.putExtra("detailid", detailid);
                    intent.putExtra("share_msg_type", "CUSTOM_SHARE_MSG_TYPE_WORKFLOW");
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                } else {
                    activity.DisplayToast(getString(R.string.wexin_exception));
                }
                break;
            case R.id.feed_back_btn:
                // Opens the operation popup and switches it out of forward mode, so it shows the
                // normal operations.
                openOperation(null);
                if (menuWindow != null) {
                    menuWindow.setForward(false);
                }
                break;
            case R.id.menu_layout:
                if (mMontionPop == null) {
                    mMontionPop = new MonitorPopWindow(this, mMonitorDatas);
                }
                mMontionPop.showPop();
                break;
            case R.id.scal_layout:
                // Toggles the activity's centre pane. The icon shows the small drawable while the
                // pane is hidden and the large one while it is visible.
                int visibility = ((WorkCenterPadActivity) activity).center.getVisibility();
                if (visibility == View.VISIBLE) {
                    if (scal_image != null) {
                        scal_image.setBackground(getResources().getDrawable(R.drawable.flow_small));
                    }
                    ((WorkCenterPadActivity) activity).center.setVisibility(View.GONE);
                } else if (visibility == View.GONE) {
                    if (scal_image != null) {
                        scal_image.setBackground(getResources().getDrawable(R.drawable.flow_large));
                    }
                    ((WorkCenterPadActivity) activity).center.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.flow_suggest_bottom:
                // Scrolls the list down to position 2, toward the approval log below the header
                // views.
                listView.setSelection(2);
                break;
            default:
                break;
        }
    }

    /**
     * Builds the popup when needed and shows it at the top of the root layout, together with the
     * activity's dim overlay. listView.focusedAways stays set until the popup's dismiss listener
     * clears it.
     */
    private void openOperation(String msg) {
        try {
            createSelectPopWindow();
            if (!menuWindow.isShowing()) {
                menuWindow.showAtLocation(top, Gravity.TOP, 0, 0);
                ((WorkCenterPadActivity) activity).getMontmorilloniteView().setVisibility(View.VISIBLE);
            }
            listView.focusedAways = true;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Creates the popup only once. Phrase, flags and sign content are copied at creation time;
     * later changes reach it only through the UPDATE_POP_* messages or direct setters. The width
     * is 60% of the screen, for example 1228 px on a 2048 px wide display.
     */
    private void createSelectPopWindow() {
        if (menuWindow == null) {
            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay()
                    .getMetrics(dm);

            LayoutInflater inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View mMenuView = inflater.inflate(R.layout.work_flow_new, null);
            WindowManager windowManager = activity.getWindowManager();
            Display d = windowManager.getDefaultDisplay();
            int screenWidth = d.getWidth();
            int screenHeight = d.getHeight();
            double heigth = (double) (screenHeight - statusBarHeight) * 1.0;
            int i1 = (int) (heigth);
            int width = (int) (screenWidth * 0.6);

            menuWindow = new SelectPicPopupWindowNew(this, mMenuView, operations, phrase, width);
            menuWindow.setWebView(webView);
            menuWindow.setFormFinished(isFormFinished);
            menuWindow.setSignContentSystem(signContetnFromSystem);
            menuWindow.setPictureUpload(pictureUpload);
            menuWindow.setIsAnnexUpload(isAnnexUpload);
            menuWindow.setIsSignatureAppendfix(isSignatureAppendfix);
            menuWindow.setFormSignature(isFormSignature);
            menuWindow.setMustInputRemark(isMustInputRemark);
            menuWindow.setIsAddLocation(isAddLocation);
            menuWindow.setPhrase(phrase);
            // On dismiss, the normal operations are restored in the popup, replacing any forward
            // operation, and the bottom buttons are sent again.
            menuWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    listView.focusedAways = false;
                    menuWindow.setOperations(operations);
                    updateBottomMenu(operations);

                    ((WorkCenterPadActivity) activity).getMontmorilloniteView().setVisibility(View.GONE);

                }
            });
        }
    }

    /**
     * Bridge object exposed to the page as "mobileInterface". Its methods run on the WebView's
     * JavaScript bridge thread, so getLocation may block without freezing the UI.
     */
    class MobileInterface {
        @JavascriptInterface
        public String getClientVersion() {
            // Returns the device API level as a string, for example "19".
            return Build.VERSION.SDK_INT + "";
        }

        @JavascriptInterface
        public String getLocation() {
            String locationInfo = "";
            try {
                // A non-zero ALLOW_MOCK_LOCATION setting makes the method return an empty result
                // without asking for a location.
                boolean isOpenMockLocation = (Settings.Secure.getInt(activity.getContentResolver(),
                        Settings.Secure.ALLOW_MOCK_LOCATION, 0) != 0);
                if (isOpenMockLocation) {
                    locationInfo = "";
                } else {
                    if (locationUtil == null) {
                        handler.sendEmptyMessage(GET_LOCAL);
                    }
                    // 阻塞等待定位回调写入经纬度
                    // no fix within the location client's own 30 s request timeout: the page gets ""
                    int waited = 0;
                    do {
                        // Each loop adds 100 to waited before sleeping, so the return happens when
                        // waited reaches 30100, after 300 sleeps of 100 ms. The loop also ends as
                        // soon as both coordinates are non-zero.
                        if ((waited += 100) > 30000) {
                            return locationInfo;
                        }
                        Thread.sleep(100);
                    } while (latitude == 0.000000 || longitude == 0.000000);

                    // Formatting today's date and parsing it back drops the time of day: at 15:42
                    // local time, date is the epoch milliseconds of 00:00 today.
                    SimpleDateFormat dateFormat = new SimpleDateFormat(
                            "yyyy-MM-dd");
                    String currentdate = dateFormat.format(new Date());
                    long date = dateFormat.parse(currentdate).getTime();
                    locationInfo = date + "," + latitude + "," + longitude;
                    // The client is destroyed and the coordinates zeroed, so the next call waits
                    // for a fresh fix instead of returning this one.
                    if (locationUtil != null) {
                        locationUtil.destroyLocation();
                        locationUtil = null;
                    }
                    latitude = 0.000000;
                    longitude = 0.000000;
                }
            } catch (Exception e) {
                e.printStackTrace();
                locationInfo = "";
            }
            return locationInfo;
        }
    }


    /**
     * Configures the WebView, its clients and the bridge objects, and loads the page last, so the
     * handlers are in place before the first callback.
     */
    private void initWebView() {
        top = findViewById(R.id.form_two_main);
        // The WebView is created in code when it will be a list header; otherwise the layout's
        // detail_webview is made visible and used directly.
        if (!isNewWorkFlow && Constants.config.showLoadOperationList) {
            webView = new TouchyWebView(activity);
        } else {
            webView = (TouchyWebView) findViewById(R.id.detail_webview);
            webView.setVisibility(View.VISIBLE);
        }
        webView.parent = top;
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setBackgroundColor(getResources().getColor(R.color.transparent));
        // On KitKat and later, network images are blocked until onPageFinished unblocks them, so
        // the form text can render first.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            webView.getSettings()
                    .setBlockNetworkImage(false);
        } else {
            webView.getSettings()
                    .setBlockNetworkImage(true);
        }
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.getSettings().setBuiltInZoomControls(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.getSettings().setDisplayZoomControls(false);
        }
        // Cache mode LOAD_NO_CACHE fetches the form again on every load. Geolocation is enabled
        // here, and the chrome client below grants it.
        webView.getSettings().setSavePassword(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setGeolocationEnabled(true);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                                        String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancelling means a page with a certificate error does not load.
                handler.cancel();
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                if (url.contains(".googleapis.com")) {
                    return new WebResourceResponse(null, null, null);
                } else if (url.contains(".10010.com")) {
                    return new WebResourceResponse(null, null, null);
                } else if (url.contains(".189.com")) {
                    return new WebResourceResponse(null, null, null);
                } else if (url.contains(".10086.com")) {
                    return new WebResourceResponse(null, null, null);
                }
                return super.shouldInterceptRequest(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url != null) {

                    // Hides the completion overlay, for example after a submission the page wants
                    // to continue.
                    if (url.startsWith("emobile:hiddenSubmitWaitInfo") && flow_complete != null) {
                        flow_complete.setVisibility(View.GONE);
                        return true;
                    }

                    // Disables the title and hides it so it can no longer be tapped.
                    if (url.contains("emobile:hideFlowSelect")) {
                        if (titleTextView != null) {
                            titleTextView.setOnClickListener(null);
                            titleTextView.setEnabled(false);
                            titleTextView.setVisibility(View.INVISIBLE);
                        }
                        return true;
                    }

                    if (url.startsWith("emobile:controlBottomOperArea:") && center_operation != null) {
                        // Field 2 after splitting on ':' selects the action:
                        // "emobile:controlBottomOperArea:hidden" hides the bar and closes the
                        // popup; "...:show" shows it again.
                        String[] spits = url.split(":");
                        if ("hidden".equals(ActivityUtil.getStringFromArray(spits,
                                2))) {
                            bottom_operation.setVisibility(View.GONE);
                            if (menuWindow != null) {
                                menuWindow.dismiss();
                            }
                        } else if ("show".equals(ActivityUtil.getStringFromArray(spits,
                                2))) {
                            bottom_operation.setVisibility(View.VISIBLE);
                        }
                        return true;
                    }
                    // Field 2 is the page callback. The result comes later through the location
                    // listener and DOGPS_JS. If a client already exists, only the callback name
                    // changes and the running request delivers it.
                    if (url.startsWith("emobile:gps:")) {
                        boolean isOpenMockLocation = (Settings.Secure.getInt(activity.getContentResolver(),
                                Settings.Secure.ALLOW_MOCK_LOCATION, 0) != 0);
                        if (isOpenMockLocation) {
                            ActivityUtil.DisplayToast(activity, getString(R.string.close_mock_location));
                        } else {
                            String[] spits = url.split(":");
                            gpsCallBaceMeth = ActivityUtil.getStringFromArray(spits, 2);
                            if (locationUtil == null) {
                                handler.sendEmptyMessage(GET_LOCAL);
                            }
                        }
                        return true;
                    }
                    // Like emobile:gps, but field 3 names the form field, which makes DOGPS_JS
                    // call back with the field id and its "time,longitude,latitude,address"
                    // format.
                    if (url.startsWith("emobile:gpsbyfieldid:")) {
                        boolean isOpenMockLocation = (Settings.Secure.getInt(activity.getContentResolver(),
                                Settings.Secure.ALLOW_MOCK_LOCATION, 0) != 0);
                        if (isOpenMockLocation) {
                            ActivityUtil.DisplayToast(activity, getString(R.string.close_mock_location));
                        } else {
                            String[] spits = url.split(":");
                            gpsCallBaceMeth = ActivityUtil.getStringFromArray(spits, 2);
                            fieldid = ActivityUtil.getStringFromArray(spits, 3);
                            if (locationUtil == null) {
                                handler.sendEmptyMessage(GET_LOCAL);
                            }
                        }
                        return true;
                    }
                    // This check does not return, so the URL then reaches the generic emobile
                    // branch below, where "attachmentsReadyMessage" matches no operation.
                    if (url != null && url.contains("emobile:attachmentsReadyMessage")) {
                        view.loadUrl("javascript:window.showhtml.getAllAttachmentsData(window.getAllAttachmentsData());");
                    }
                    // Document and location-track links open in the right pane of the activity.
                    // With hasWebDoc and a detailid, the URL is first rewritten to the
                    // network-disk detail page for that document.
                    if (url != null && (url.contains("mobile/plugin/2/view.jsp") || url.contains("mobile/plugin/1/showLocationTrack.jsp"))) {
                        String temp = url.substring(url.indexOf("?") + 1);
                        String moduleid = ActivityUtil.getRequestParameter(temp, "module");
                        String scopeid = ActivityUtil.getRequestParameter(temp, "scope");
                        if (Constants.config != null && Constants.config.hasWebDoc) {
                            String documentid = ActivityUtil.getRequestParameter(temp, "detailid");
                            if (StringUtil.isNotEmpty(documentid)) {
                                url = Constants.serverAdd.replace("/client.do", "") + "/mobile/plugin/networkdisk/docDetail.jsp?docid=" + documentid;
                            }

                        }

                        Bundle bundle = new Bundle();
                        bundle.putBoolean("isFromFlowActivity", true);
                        // The centre pane's visibility is saved before addFragment and applied
                        // again after it, so opening a linked page keeps the pane's state.
                        int visibility = ((WorkCenterPadActivity) activity).center.getVisibility();
                        ((WorkCenterPadActivity) activity).addFragment(moduleid, scopeid, getString(R.string.document), url, "fromFlowFragment", R.id.right, false, bundle);
                        ((WorkCenterPadActivity) activity).center.setVisibility(visibility);
                        return true;
                    } else if (url != null && url.contains("fromRequestid=") && !url.equals(FlowFragment.this.url)) {
                        String temp = url.substring(url.indexOf("?") + 1);
                        String moduleid = ActivityUtil.getRequestParameter(temp, "module");
                        String scopeid = ActivityUtil.getRequestParameter(temp, "scope");
                        String detailid = ActivityUtil.getRequestParameter(temp, "detailid");

                        int visibility = ((WorkCenterPadActivity) activity).center.getVisibility();

                        ((WorkCenterPadActivity) activity).addFragment(moduleid, scopeid, "", url, moduleid + "," + scopeid + "," + detailid, R.id.right, false, null);
                        ((WorkCenterPadActivity) activity).center.setVisibility(visibility);
                        return true;
                    } else if (url != null && url.startsWith("http://emobile/") && url.startsWith("http://emobile/workflow")) {
                        String temp = url.substring(url.indexOf("?") + 1);
                        String moduleid = ActivityUtil.getRequestParameter(temp, "module");
                        String scopeid = ActivityUtil.getRequestParameter(temp, "scope");
                        String detailid = ActivityUtil.getRequestParameter(temp, "detailid");
                        String pageUrl = Constants.serverAdd + "?method=getpage&sessionkey=" + Constants.sessionKey + "&module=" + moduleid + "&scope=" + scopeid + "&detailid=" + detailid;
                        int visibility = ((WorkCenterPadActivity) activity).center.getVisibility();
                        ((WorkCenterPadActivity) activity).addFragment(moduleid, scopeid, "", pageUrl, moduleid + "," + scopeid + "," + detailid, R.id.right, false, null);
                        ((WorkCenterPadActivity) activity).center.setVisibility(visibility);
                        return true;
                    }
                    // Opens the signature popup so the user can enter the remark signature.
                    if (url.contains("emobile:inputRemarksign")) {
                        openOperation(getResources().getString(R.string.signature_required));
                        return true;
                    }
                    if (url.contains("emobile:") || url.contains("emobile@@TYLLKFGF@@")) {
                        // Fields are split on ':' unless the alternate "@@TYLLKFGF@@" separator
                        // appears anywhere, in which case it is the separator instead. Field 1 is
                        // the operation; field 2 goes into innerInputId, jsMethod and inputID
                        // together.
                        String[] urlMarks = url.split(":");
                        if (url.indexOf("@@TYLLKFGF@@") != -1) {
                            urlMarks = url.split("@@TYLLKFGF@@");
                        }
                        String operate = ActivityUtil.getStringFromArray(urlMarks, 1);

                        innerInputId = ActivityUtil
                                .getStringFromArray(urlMarks, 2);
                        jsMethod = ActivityUtil.getStringFromArray(urlMarks,
                                2);
                        inputID = ActivityUtil
                                .getStringFromArray(urlMarks, 2);
                        if (urlMarks.length > 3) {
                            spanID = ActivityUtil.getStringFromArray(urlMarks,
                                    3);
                        }
                        // Example: "emobile:calender_time:cb:08-30:f1" gives jsMethod "cb", a
                        // preset of 08:30 and target field "f1". A malformed time falls back to
                        // the current time.
                        if ("calender_time".equals(operate)) {
                            String timeStr = ActivityUtil.getStringFromArray(
                                    urlMarks, 3);
                            String[] timeArr = timeStr.split("-");
                            final String field = ActivityUtil.getStringFromArray(
                                    urlMarks, 4);
                            Calendar c = Calendar
                                    .getInstance();
                            try {
                                // toInt returns 0 for text that is not a number; a missing minute
                                // part throws at timeArr[1] and the catch falls back to now.
                                int hour = NumberUtils.toInt(timeArr[0],
                                        0);
                                int min = NumberUtils.toInt(timeArr[1],
                                        0);
                                c.set(Calendar.HOUR_OF_DAY, hour);
                                c.set(Calendar.MINUTE, min);
                            } catch (Exception e) {
                                c = Calendar.getInstance();
                            }
                            // 时间选择器对话框

                            new TimePickerDialog(activity,
                                    new TimePickerDialog.OnTimeSetListener() {
                                        // 设置时间
                                        public void onTimeSet(TimePicker view,
                                                              int hourOfDay, int minute) {
                                            String hourStr = hourOfDay + "";
                                            String minuteStr = minute + "";

                                            // Hours and minutes are zero-padded: 9 and 5 become
                                            // "09:05", and the page then gets cb('f1','09:05').
                                            if (hourOfDay < 10) {
                                                hourStr = "0" + hourStr;
                                            }
                                            if (minute < 10) {
                                                minuteStr = "0" + minuteStr;
                                            }
                                            String timeStr = hourStr + ":"
                                                    + minuteStr;
                                            String jss = jsMethod + "('" + field
                                                    + "','" + timeStr + "');";
                                            webView.loadUrl("javascript:"
                                                    + jss);

                                        }
                                    }, c
                                    .get(Calendar.HOUR_OF_DAY), c
                                    .get(Calendar.MINUTE), true).show();
                        } else if ("calender_date".equals(operate)) {
                            final String field = ActivityUtil.getStringFromArray(
                                    urlMarks, 4);
                            String dataStr = ActivityUtil.getStringFromArray(
                                    urlMarks, 3);
                            Calendar c = Calendar
                                    .getInstance();

                            // Field 3 is a year-month-day preset and field 4 the target field. An
                            // empty preset or a failed parse leaves today selected.
                            if (!ActivityUtil
                                    .isNull(dataStr)) {

                                String[] datas = dataStr.split("-");

                                try {
                                    int year = NumberUtils.toInt(
                                            datas[0],
                                            0);
                                    int month = NumberUtils.toInt(
                                            datas[1],
                                            0);
                                    int day = NumberUtils.toInt(
                                            datas[2],
                                            0);
                                    // Calendar months are zero-based, so the month from the page
                                    // is reduced by one.
                                    c.set(year, month - 1, day);
                                } catch (Exception e) {
                                    c = Calendar
                                            .getInstance();
                                }

                            }
                            // 日期选择对话框
                            new DatePickerDialog(activity,
                                    new DatePickerDialog.OnDateSetListener() {
                                        // 设置日期
                                        public void onDateSet(DatePicker view,
                                                              int year, int monthOfYear, int dayOfMonth) {

                                            // The picker's zero-based month is raised by one and
                                            // zero-padded, so the page gets year-MM-dd with
                                            // two-digit month and day.
                                            int i1 = monthOfYear + 1;
                                            String monthStr = i1 + "";
                                            if (i1 < 10) {
                                                monthStr = "0" + monthStr;
                                            }
                                            String day = dayOfMonth + "";
                                            if (dayOfMonth < 10) {
                                                day = "0" + dayOfMonth;
                                            }

                                            String dataStr = year + "-" + monthStr
                                                    + "-" + day;

                                            String jss = jsMethod + "('"
                                                    + field + "','"
                                                    + dataStr + "');";
                                            webView.loadUrl("javascript:"
                                                    + jss);

                                        }
                                    }, c
                                    .get(Calendar.YEAR), c
                                    .get(Calendar.MONTH), c
                                    .get(Calendar.DAY_OF_MONTH)).show();
                        } else if ("QRCode".equals(operate)) {
                            // The scan result comes back to onActivityResult under request code
                            // 2222 and is passed to jsMethod.
                            Intent intent = new Intent(activity,
                                    CaptureActivity.class);
                            startActivityForResult(intent, 2222);
                        } else if ("speech".equals(operate)) {
                            // The input id here is field 3. The page reads the input's value with
                            // jQuery and passes it to jsinterface.set under the key "speak_set".
                            inputID = ActivityUtil.getStringFromArray(urlMarks, 3);
                            String jqueryStrs = "var inputVal = $('#" + inputID
                                    + "').val();";
                            jqueryStrs += "window.jsinterface.set('speak_set',inputVal)";
                            webView.loadUrl("javascript:" + jqueryStrs);
                        } else if ("Browser".equals(operate)) {
                            try {
                                callbackFunction1 = ActivityUtil.getStringFromArray(urlMarks, 6);
                                callbackFunction2 = ActivityUtil.getStringFromArray(urlMarks, 7);

                                // HRMRESOURCE opens the people selector. Field 4 holds the
                                // preselected ids separated by commas, and field 3 "0" means
                                // single select. The chosen people are read back from the
                                // SelectedOrder table in onResume.
                                if (innerInputId.equals("HRMRESOURCE")) {
                                    SQLTransaction.getInstance().resetPeopleUnseletect();
                                    String[] selectedIDs = urlMarks[4].split(",");
                                    ArrayList<String> selectedIDsList = new ArrayList<String>();
                                    if (selectedIDs != null && selectedIDs.length > 0) {
                                        for (int i = 0; i < selectedIDs.length; i++) {
                                            selectedIDsList.add(selectedIDs[i]);
                                        }
                                    }

                                    Intent intent = new Intent(activity, ChatSelectPeopleActivity.class);
                                    intent.putExtra("shouldOrder", true);
                                    intent.putExtra("isSingleSelecte", "0".equals(urlMarks[3]));
                                    if (!selectedIDsList.isEmpty()) {
                                        intent.putStringArrayListExtra("selectedIDs", selectedIDsList);
                                    }
                                    startActivity(intent);
                                } else {
                                    // Other browser types open a common list at the server root
                                    // plus field 2. Fields 8 and 9 (title and selected names) are
                                    // URL-decoded, and field 10 "UTF-8" adds the enCode extra.
                                    String urlHead = Constants.serverAdd.replace("/client.do", "");
                                    String browserUrl = urlHead + innerInputId;
                                    String title = URLDecoder.decode(
                                            ActivityUtil.getStringFromArray(urlMarks, 8),
                                            "UTF-8");
                                    Intent intent = new Intent(activity,
                                            CommonListActivity.class);
                                    intent.putExtra("title", title);
                                    intent.putExtra("url", browserUrl);
                                    intent.putExtra("isSingleSelecte", "0"
                                            .equals(ActivityUtil.getStringFromArray(urlMarks, 3)));
                                    intent.putExtra("selectedPeople", ActivityUtil
                                            .getStringFromArray(urlMarks, 4));

                                    String selectedName = URLDecoder.decode(
                                            ActivityUtil.getStringFromArray(urlMarks, 9),
                                            "UTF-8");
                                    String encode = ActivityUtil.getStringFromArray(
                                            urlMarks, 10);
                                    if ("UTF-8".equalsIgnoreCase(encode)) {
                                        intent.putExtra("enCode", "UTF-8");
                                    }
                                    intent.putExtra("selectedName", selectedName);
                                    startActivity(intent);
                                    // The application's selected list is cleared right after the
                                    // list screen is started, so onResume later reads only what
                                    // that screen stored.
                                    EMobileApplication.mApplication.setSelectedList(null);
                                }
                            } catch (UnsupportedEncodingException e1) {
                                e1.printStackTrace();
                            }
                        } else if ("download".equals(operate)) {
                            // Download fields: 2 is the page callback, 3 the document id, 4 the
                            // file id, 5 the file path relative to the server root, and 7, when
                            // present, the check-in function.
                            String url1 = urlMarks[5];
                            jsMethod = urlMarks[2];

                            docId = urlMarks[3];
                            fileId = urlMarks[4];
                            try {
                                fileCheckOutJS = urlMarks[7];
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            String officeUrl = Constants.serverAdd.replace("/client.do", "") + url1;
                            // The file type is found by searching the whole lowercased emobile URL
                            // for an extension, not just the path field.
                            String extension = url.toLowerCase();
                            Intent intent = new Intent(FlowFragment.this.getActivity(), DownLoadActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("url", officeUrl.trim().replace(" ", ""));
                            intent.putExtra("isEidt", true);
                            if (extension.contains("cebx")) {
                                intent.putExtra("isOpenByWafa", true);
                                startActivityForResult(intent, OPENBYWAFA);
                            } else if (extension.contains(".wps") || extension.contains(".doc") || extension.contains(".docx") || extension.contains(".xls") ||
                                    extension.contains(".xlsx") || extension.contains(".ppt") || extension.contains(".txt") || extension.contains(".pptx")) {
                                // Constants.officeEditMode selects the editor extra: "1" and "2"
                                // each force one editor. "0" and other values use isOpenByYZoffice
                                // when the checked package is installed and isOpenByWPS otherwise.
                                if (Constants.officeEditMode.equals("0")) {
                                    if (ActivityUtil.checkPackage("com.yozo.office", activity)) {
                                        intent.putExtra("isOpenByYZoffice", true);
                                    } else {
                                        intent.putExtra("isOpenByWPS", true);
                                    }
                                } else if (Constants.officeEditMode.equals("1")) {
                                    intent.putExtra("isOpenByYZoffice", true);
                                } else if (Constants.officeEditMode.equals("2")) {
                                    intent.putExtra("isOpenByIappOffice", true);
                                } else {
                                    if (ActivityUtil.checkPackage("com.yozo.office", activity)) {
                                        intent.putExtra("isOpenByYZoffice", true);
                                    } else {
                                        intent.putExtra("isOpenByWPS", true);
                                    }
                                }
                                startActivityForResult(intent, 0);
                            } else if (extension.contains(".ofd")) {
                                startActivityForResult(intent, 0);
                            } else {
                                Toast.makeText(activity, "没有相应的软件打开该文件或改文件格式不对", Toast.LENGTH_SHORT).show();
                            }
                        } else if ("upload".equals(operate)) {
                            // Upload needs more than five fields: field 4 is parsed as a height
                            // and field 5 names the page's clear function, which the popup's clear
                            // option calls.
                            if (urlMarks.length > 5) {
                                int high = Integer.parseInt(urlMarks[4]);
                                clearJsMethod = urlMarks[5];

                                initPopView(top.getHeight() + high + statusBarHeight, high);
                            }
                        } else if ("openUserinfo".equals(operate)) {
                            ContactItem item = new ContactItem();
                            item.id = FlowFragment.this.innerInputId;
                            ActivityUtil.openAddress(FlowFragment.this.getActivity(), item, true);

                        } else if ("imgCarousel".equals(operate)) {
                            try {
                                int positon = 0;
                                String jsonStr = url.substring(url.indexOf("["), url.lastIndexOf("]") + 1);
                                JSONArray jsonArr = new JSONArray(jsonStr);
                                ArrayList<ImageMessage> result = new ArrayList<ImageMessage>();
                                for (int i = 0; i < jsonArr.length(); i++) {
                                    ImageMessage message = new ImageMessage();
                                    message.setRemoteUri(Uri.parse(jsonArr.getString(i)));
                                    result.add(message);
                                }
                                try {
                                    String positionStr = url.substring(url.lastIndexOf(":") + 1, url.length());
                                    positon = NumberUtils.toInt(positionStr, 0);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                Intent intent = new Intent(activity, ImagePagerActivity.class);
                                intent.putParcelableArrayListExtra("image_messages", result);
                                intent.putExtra("image_index", positon);
                                startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if ("PageFinishLoad".equals(operate)) {
                            // Only the exact URL "emobile:PageFinishLoad:0" asks the page for its
                            // operation list.
                            if ("emobile:PageFinishLoad:0".equals(url)) {
                                webView.loadUrl("javascript:window.showhtml.getOperation(window.getOperationList());");
                            }
                        }
                    } else if (url != null && url.contains("/mobilemode/")) {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("isFromFlowActivity", true);

                        final int visibility = ((WorkCenterPadActivity) activity).center.getVisibility();
                        ((WorkCenterPadActivity) activity).addFragment("isFromFlowActivity", "isFromFlowActivity", "", url, "fromFlowFragment", R.id.right, false, bundle);
                        ((WorkCenterPadActivity) activity).center.setVisibility(visibility);
                    } else {
                        // New workflows use the client.jsp variant of view.jsp links.
                        if (url.contains("view.jsp") && isNewWorkFlow) {
                            url = url.replace("view.jsp", "client.jsp");
                        }
                        // Links on the server's host load inside this WebView; other links go to
                        // the system viewer, and a failure to start it is only logged.
                        if (isServerUrl(url)) {
                            view.loadUrl(url);
                        } else {
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                return true;
            }

            // Runs after every page load: marks the page loaded, hides the spinner, unblocks
            // images and asks the page for its submit result. On the first load, or every load for
            // new workflows, it also runs the page-query batch. It always ends by sending the body
            // HTML to doFiinish.
            public void onPageFinished(WebView view, String url) {
                view.requestFocus();
                view.setFocusable(true);
                view.setFocusableInTouchMode(true);
                isLoaded = true;
                if (loading != null && loading.getVisibility() != View.GONE) {
                    loading.setVisibility(View.GONE);
                }
                // WEBVIEW_FINISHED also stops the loading animation and hands the attachments to
                // the head menu listener.
                handler.sendEmptyMessage(WEBVIEW_FINISHED);
                webView.getSettings().setBlockNetworkImage(
                        false);
                super.onPageFinished(view, url);
                if (!activity.isFinishing()) {
                    // The page's submit result goes to showhtml.submitResult, which posts
                    // FLOW_DO_FINISH; the handler shows an outcome only when the result contains
                    // at least one ':'.
                    view.loadUrl("javascript:window.showhtml.submitResult(window.submitResult());");

                    if (isFirstLoadJs || isNewWorkFlow) {
                        if (!isNewWorkFlow) {
                            if (Constants.config.showLoadOperationList) {
                                view.loadUrl("javascript:window.showhtml.getOptionUrl(window.getRemarkUrl(0));");
                            }
                            view.loadUrl("javascript:window.showhtml.getState(window.getWfStatusUrl());");
                        }
                        view.loadUrl("javascript:window.showhtml.hasOperation(window.hasOperation());");
                        view.loadUrl("javascript:window.showhtml.getFlowPicture(window.getWfPicUrl());");
                        view.loadUrl("javascript:window.showhtml.isFormSignature(window.isFormSignature());");
                        view.loadUrl("javascript:window.showhtml.isMustInputRemark(window.isMustInputRemark());");
                        // detailid is put into a single-quoted JavaScript string, so the page's
                        // locate status is asked for this record.
                        view.loadUrl("javascript:window.showhtml.getLocateStatus(window.getLocateStatus(\'" + detailid + "\'));");
                        view.loadUrl("javascript:window.showhtml.getWorkflowPhrases(window.getWorkflowPhrases());");
                        view.loadUrl("javascript:window.showhtml.getIsAnnexUpload(window.getIsAnnexUpload());");
                        view.loadUrl("javascript:window.showhtml.getSignatureAppendfix(window.getSignatureAppendfix());");
                        view.loadUrl("javascript:window.showhtml.getSignContetnFromSystem(window.getRemarkString());");
                        view.loadUrl("javascript:window.showhtml.getProcessStateUrl(window.getWfStatusUrl4hv());");
                        if (isUnread) {
                            view.loadUrl("javascript:window.showhtml.reloadData(window.reloadData());");
                        }
                        // After the batch, isFormFinished is set so a popup created later starts
                        // in the finished state.
                        isFirstLoadJs = false;
                        isFormFinished = true;
                    }
                }
                // The body HTML is checked in doFiinish for the invalid-session responses.
                view.loadUrl("javascript:window.showhtml.doFiinish(document.body.innerHTML);");

            }
        });
        webView.setOnTouchListener(new View.OnTouchListener() {

            // On touch down and up the WebView takes focus again, so form inputs can get keyboard
            // focus while the WebView sits inside the list. Returning false lets the WebView still
            // handle the touch.
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        v.clearFocus();
                        v.requestFocus();
                        v.setFocusable(true);
                        v.setFocusableInTouchMode(true);
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedIcon(WebView view, Bitmap icon) {
                super.onReceivedIcon(view, icon);
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Every origin is granted geolocation; the false argument means the grant is not
                // remembered.
                callback.invoke(origin, true, false);
                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }
        });
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        // Both bridge objects must be added before loadUrl below, so the page can call them during
        // its first load.
        webView.addJavascriptInterface(new MobileInterface(), "mobileInterface");
        webView.addJavascriptInterface(new WebViweFinishDo(), "showhtml");
        try {
            // The user agent carries the app version name and the Android release; the page can
            // use it to recognise this client.
            webView.getSettings()
                    .setUserAgentString(
                            "E-Mobile/"
                                    + activity.getVersionName()
                                    + " (Linux;U;AndroidPad "
                                    + Build.VERSION.RELEASE
                                    + ";zh-CN;Nexus One Build.FRG83;Android 2.2.1) AppleWebKit/553.1(KHTML,like Gecko) Version/4.0 Mobile Safari/533.1");
        } catch (Exception e) {

            e.printStackTrace();
        }
        webView.setDownloadListener(new MyWebViewDownLoadListener());
        loadUrl(url);
    }

    /**
     * Compares only host names, ignoring case, scheme and port. Two URLs on the same host match
     * even when one uses http and the other https. A null URL, a null server address or a URL
     * without a host gives false.
     */
    private boolean isServerUrl(String url) {
        if (url == null || Constants.serverAdd == null) {
            return false;
        }
        String host = Uri.parse(url).getHost();
        String serverHost = Uri.parse(Constants.serverAdd).getHost();
        return host != null && serverHost != null && host.equalsIgnoreCase(serverHost);
    }

    /**
     * Appends the belongs-to parameters with '&', so the URL is expected to have a query already:
     * "...?a=1" becomes "...?a=1&f_weaver_belongto_userid=...&f_weaver_belongto_usertype=...".
     */
    public void loadUrl(String url) {
        String s = url + "&f_weaver_belongto_userid=" + belongtouserid
                + "&f_weaver_belongto_usertype=" + f_weaver_belongto_usertype;
        webView.loadUrl(s);
    }

    @Override
    public void onPause() {
        super.onPause();
        isFragmentVisible = false;
    }


    /**
     * Gives popups and adapters the host activity to use as their dialog context.
     */
    public Context getDialogContext() {
        return activity;
    }


    /**
     * The first call builds the chooser and shows it above the bottom bar; later calls dismiss it
     * when showing and show it again when hidden.
     */
    @SuppressWarnings("deprecation")
    private void initPopView(int high, int t) {
        if (upLoadPop == null) {

            LinearLayout popView = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.flow_pop_upload, null);
            LinearLayout carmeLin = (LinearLayout) popView.findViewById(R.id.lin_takephoto);
            carmeLin.requestFocus();
            carmeLin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The camera needs both the permission check and mounted external storage. The
                    // picture returns under REQUEST_CODE_CAMMER_WEBVIEW and is uploaded by
                    // uploadDataInWeb2.
                    if (ActivityUtil.hasPermission(activity, Manifest.permission.CAMERA, EMobileApplication.mApplication.getString(R.string.no_cammer_permission))) {
                        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {//存在sd卡
                            if (ActivityUtil.hasPermission(getActivity(), Manifest.permission.CAMERA, getString(R.string.no_cammer_permission))) {
                                cameraTool.setUseTimeName(true);
                                cameraTool.takePicture(REQUEST_CODE_CAMMER_WEBVIEW);
                            }
                        } else {
                            ActivityUtil.DisplayToast(activity, getString(R.string.common_msg_take_photo_failure));
                        }
                        if (upLoadPop != null && upLoadPop.isShowing()) {
                            upLoadPop.dismiss();
                        }
                    }

                }
            });

            LinearLayout ablumLin = (LinearLayout) popView.findViewById(R
                    .id.lin_ablum);
            ablumLin.requestFocus();
            ablumLin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The chosen image returns under REQUEST_CODE_PHOTO_WEBVIEW and follows the
                    // same upload path as the camera picture.
                    Intent intent = new Intent(Intent.ACTION_PICK, null);
                    intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            "image/*");
                    startActivityForResult(intent, REQUEST_CODE_PHOTO_WEBVIEW);
                    if (upLoadPop != null && upLoadPop.isShowing()) {
                        upLoadPop.dismiss();
                    }
                }
            });
            LinearLayout fileUpload = (LinearLayout) popView.findViewById(R.id.file_upload);
            fileUpload.requestFocus();
            fileUpload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The chosen file returns under ActivityUtil.REQUEST_CODE_FILE and is uploaded
                    // by uploadFileInWeb2.
                    Intent intent = new Intent(activity, FileChooserActivity.class);
                    startActivityForResult(intent, ActivityUtil.REQUEST_CODE_FILE);
                    if (upLoadPop != null && upLoadPop.isShowing()) {
                        upLoadPop.dismiss();
                    }

                }
            });
            LinearLayout clearLin = (LinearLayout) popView.findViewById
                    (R.id.lin_clear);
            clearLin.requestFocus();
            clearLin
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Calls the clear function from the upload URL with the target span,
                            // for example clearFn('span1').
                            String jss = clearJsMethod + "('" + spanID + "');";
                            webView.loadUrl("javascript:"
                                    + jss);
                            if (upLoadPop != null && upLoadPop.isShowing()) {
                                upLoadPop.dismiss();
                            }
                        }
                    });
            LinearLayout cancelLin = (LinearLayout) popView.findViewById
                    (R.id.lin_cancel);
            cancelLin.requestFocus();
            cancelLin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (upLoadPop != null && upLoadPop.isShowing()) {
                        upLoadPop.dismiss();
                    }
                }
            });
            upLoadPop = new PopupWindow(popView, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            popView.requestFocus();
            upLoadPop.setFocusable(true);
            upLoadPop.setTouchable(true);
            upLoadPop.setOutsideTouchable(true);
            // A background drawable is required for setOutsideTouchable to close the popup.
            upLoadPop.setBackgroundDrawable(new BitmapDrawable());
            upLoadPop.showAtLocation(webView, Gravity.BOTTOM, 0,
                    bottom_operation.getHeight());
        } else {
            if (upLoadPop.isShowing()) {
                upLoadPop.dismiss();
            } else {
                if (!upLoadPop.isShowing()) {
                    upLoadPop.showAtLocation(webView, Gravity.BOTTOM, 0,
                            bottom_operation.getHeight());
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        isFragmentVisible = true;
        String operationStatus = EMobileApplication.mPref.getString("operationStatus", "2");
        // Only a stored operationStatus of "0" (the default is "2") makes the forward block run.
        if (!"0".equals(operationStatus)) {

            ;
        } else {
            // The forward selection is applied only when the popup is in forward mode and a
            // forward operation exists.
            if (menuWindow != null && menuWindow.isForward() && !forwardoperation.isEmpty()) {
                ArrayList<Map<String, String>> peoples = SQLTransaction.getInstance().selectedList("SelectedOrder");
                StringBuffer ids = new StringBuffer();
                StringBuffer names = new StringBuffer();
                if (peoples != null) {
                    // Inside one transaction, each selected person is deleted from RecentBrowse
                    // and inserted again, after dropping the recodeId key, so the table holds one
                    // row per ID. The ids are joined with commas: people 7 and 9 give "7,9".
                    EM_DBHelper.getEMDBHelper().getSQLDatabase().beginTransactionNonExclusive();
                    for (int i = 0; i < peoples.size(); i++) {
                        Map<String, String> people = peoples.get(i);
                        if (i < peoples.size() - 1) {
                            ids.append(people.get("ID"));
                            ids.append(",");
                            names.append(people.get("Name"));
                            names.append(",");
                        } else {
                            ids.append(people.get("ID"));
                            names.append(people.get("Name"));
                        }
                        people.remove("recodeId");
                        EM_DBHelper.getEMDBHelper().delete("RecentBrowse", "ID=" + people.get("ID"));
                        EM_DBHelper.getEMDBHelper().insert("RecentBrowse", people);
                    }
                    EM_DBHelper.getEMDBHelper().getSQLDatabase().setTransactionSuccessful();
                    EM_DBHelper.getEMDBHelper().getSQLDatabase().endTransaction();
                    // Tells other screens that the recent-contacts list changed.
                    EMobileApplication.mPref.edit().putBoolean("shouldUpdeRecent", true).commit();
                }
                // Opens the popup again in forward mode with the chosen users; the people table is
                // then reset.
                openOperation(null);
                menuWindow.setForward(true);
                menuWindow.setOperations(forwardoperation);
                menuWindow.setSelectsUserAndName(ids.toString(), names.toString(), peoples);
                SQLTransaction.getInstance().resetPeopleUnseletect();
            }
        }

        if (callbackFunction1 != null && callbackFunction2 != null && innerInputId != null) {
            String function;
            if (innerInputId.equals("HRMRESOURCE")) {

                ArrayList<Map<String, String>> peoples = SQLTransaction.getInstance().selectedList("SelectedOrder");
                StringBuffer ids = new StringBuffer();
                StringBuffer names = new StringBuffer();
                if (peoples != null) {
                    for (int i = 0; i < peoples.size(); i++) {
                        Map<String, String> people = peoples.get(i);
                        if (i < peoples.size() - 1) {
                            ids.append(people.get("ID"));
                            ids.append(",");
                            names.append(people.get("Name"));
                            names.append(",");
                        } else {
                            ids.append(people.get("ID"));
                            names.append(people.get("Name"));
                        }

                        EM_DBHelper.getEMDBHelper().delete("RecentBrowse", "ID=" + people.get("ID"));
                        EM_DBHelper.getEMDBHelper().insert("RecentBrowse", people);
                    }
                }


                // operationStatus is read here before it is reset to "2" below, so the page gets
                // the value the selector stored. For example:
                // setBrowserData("f1","f2","7,9","A,B",0).
                function = "setBrowserData(\"" + callbackFunction1 + "\",\""
                        + callbackFunction2 + "\",\"" + ids.toString() + "\",\""
                        + names.toString() + "\"," + EMobileApplication.mPref.getString("operationStatus", "0") + ")";
                SQLTransaction.getInstance().resetPeopleUnseletect();


            } else {
                // Non-people browsers use the "id" and "show1" keys of the application's selected
                // list.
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
                function = "setBrowserData(\"" + callbackFunction1 + "\",\""
                        + callbackFunction2 + "\",\"" + ids.toString() + "\",\""
                        + names.toString() + "\"," + EMobileApplication.mPref.getString("operationStatus", "0") + ")";

            }
            if (webView != null && function != null) {
                // The call is wrapped in workFlowBegin, so the page's return value reaches the
                // same handler used for operation results.
                webView.loadUrl("javascript:window.showhtml.workFlowBegin(window."
                        + function + ");");
            }
        }
        // Clearing these means a later resume does not send the same selection twice.
        callbackFunction1 = null;
        callbackFunction2 = null;
        innerInputId = null;
        EMobileApplication.mPref.edit().putString("operationStatus", "2").commit();
        try {
            // The keys of Bimp.selectedMap are image paths. They are uploaded, and the finally
            // block empties the map even when the upload cannot start.
            Iterator<Map.Entry<String, Bitmap>> itr = Bimp.selectedMap.entrySet().iterator();
            List<String> listPath = new ArrayList<String>();
            while (itr.hasNext()) {
                Map.Entry<String, Bitmap> entry = itr.next();
                String filePath = entry.getKey();
                listPath.add(filePath);
            }
            uploadImgFromCammerTool(listPath);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Bimp.selectedMap.clear();
        }
        EMobileApplication.mPref.edit().putString("operationStatus", "2").commit();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 11 returns the picked location text and its coordinates, which clickOperition
        // later uses.
        if (requestCode == 11 && data != null) {
            if (menuWindow != null) {
                menuWindow.setLocationText(data.getStringExtra("location_text"));
                location_address = data.getStringExtra("location_text");
                jing = data.getStringExtra("jing");
                wei = data.getStringExtra("wei");
            }
        } else if (requestCode == 89 && data != null) {
            if (menuWindow != null) {
                menuWindow.deleteImage(data.getStringArrayListExtra("deleteData"));
            }
        } else if (requestCode == 1111 && resultCode == Activity.RESULT_OK) {
            String pdfPath = data.getStringExtra("pdfPath");
            String uploadKey = data.getStringExtra("uploadKey");
            if (uploadKey != null) {
                pictureUpload.remove(uploadKey);
                if (menuWindow != null) {
                    menuWindow.removePdfByTag(uploadKey);
                }
            }
            uploadPDFAnnotation(pdfPath);
        } else if (requestCode == 2222 && resultCode == Activity.RESULT_OK) {
            String jss = jsMethod + "(" + JSONObject.quote(data.getAction()).replace("%", "\\u0025") + ");";
            webView.loadUrl("javascript:"
                    + jss);
        } else if (resultCode == Activity.RESULT_OK && requestCode == 1001) {
            uploadImgFromAnnotation(AnnotationWithZoneActivity.PATH);
        } else if (resultCode == Activity.RESULT_OK && requestCode == 1003) {
            // The picture popup is closed before the image is uploaded.
            if (menuWindow != null && menuWindow.takePicturPop != null) {
                menuWindow.takePicturPop.window.dismiss();
            }
            List<String> listPath = new ArrayList<String>();
            listPath.add(AnnotationWithZoneActivity.PATH);
            uploadImgFromCammerTool(listPath);
        } else if (resultCode == Activity.RESULT_OK && (requestCode == 1131 || requestCode == 1130)) {
            // Camera-tool results (1130 or 1131) are processed first so getCachePath returns the
            // new image.
            cameraTool.onActivityResult(requestCode, resultCode, data);
            String path = cameraTool.getCachePath();
            List<String> listPath = new ArrayList<String>();
            listPath.add(path);
            uploadImgFromCammerTool(listPath);
        } else if (resultCode == Activity.RESULT_OK && requestCode == 100) {
            // An empty signature manager removes the stored signature; otherwise the signature
            // file is uploaded.
            HandSighManager sighHandManager = HandSighManager.getInstance();
            if (sighHandManager.isEmpty()) {
                menuWindow.setSignHand(null);
                upLoad.remove("sign");
            } else {
                uploadHand();
            }
        } else if (resultCode == Activity.RESULT_OK && requestCode == 4) {
            uploadVoice();
        } else if (requestCode == REQUEST_CODE_PHOTO_WEBVIEW || requestCode == REQUEST_CODE_CAMMER_WEBVIEW) {
            try {
                cameraTool.onActivityResult(requestCode, resultCode, data);
                String path = cameraTool.getCachePath();
                cameraTool.clearPath();
                uploadDataInWeb2(path);
            } catch (Exception e) {
                ActivityUtil.DisplayToast(activity, getString(R.string.upload_failure));
                e.printStackTrace();
            }
        } else if (requestCode == OPENBYWAFA && resultCode == Activity.RESULT_OK) {
            try {
                String cebxpath = data.getStringExtra("cebxpath");
                uploadcebx(cebxpath);
            } catch (Exception e) {

            }
        } else if (requestCode == 1222) {
            uploadHand(resultCode);
        } else if (resultCode == 5566 && data != null) {

            if (StringUtil.isEmpty(fileCheckOutJS)) {
                fileCheckOutJS = "checkInDoc";
            }
            String jss = fileCheckOutJS + "('" + docId + "');";
            webView.loadUrl("javascript:"
                    + jss);

            if (data.getBooleanExtra("isOpenByWPS", false)) {
                boolean isWpsSave = EMobileApplication.mPref.getBoolean("isWpsSave", false);
                if (isWpsSave) {
                    String wpsSavePath = EMobileApplication.mPref.getString("wpsSavePath", "");
                    uploadcebx(wpsSavePath);
                }
            } else {
                uploadcebx(data.getStringExtra("officePath"));
            }
        } else if (requestCode == ActivityUtil.REQUEST_CODE_FILE && data != null) {
            try {
                // FileUtils.getPath turns the chosen content URI into a file path before the
                // upload.
                Uri uri = data.getData();
                String path = FileUtils.getPath(activity, uri);
                uploadFileInWeb2(path);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uploads a non-empty file and, when the server returns an uploadKey, tells the page through
     * jsMethod(fileName, 'emobile:upload:key', spanID). Missing or zero-length files are skipped
     * silently.
     */
    private void uploadFileInWeb2(final String path) {
        if (path != null) {
            try {
                File file = new File(path);
                if (file != null) {
                    if (file.length() != 0) {
                        EMobileTask.doAsyncProgress(activity, null,
                                getResources().getString(R.string.uploading),
                                new NewCallable<String>() {

                                    @Override
                                    public String call(CustomMultipartEntity multipartEntity) throws Exception {
                                        JSONObject json = EMobileHttpClientData.uploadImageForRong(StringUtil.getUid(), path, activity, multipartEntity);
                                        JSONArray jsonArray = json.getJSONArray("upload");
                                        if (jsonArray.length() > 0) {
                                            try {
                                                json = jsonArray.getJSONObject(0);
                                                // The key is written to the shared uploadKey field
                                                // on the worker thread and read by the success
                                                // callback to build the page call.
                                                uploadKey = json.getString("uploadKey");
                                                if (!StringUtil.isEmpty(uploadKey)) {
                                                    return FileUtils.getFileName(path);
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        return null;
                                    }
                                }, new Callback<String>() {

                                    @Override
                                    public void onCallback(String pCallbackValue) {
                                        if (StringUtil.isEmpty(pCallbackValue)) {
                                            ActivityUtil.DisplayToast(activity, getString(R.string.upload_failure));
                                        } else {
                                            String jss = jsMethod + "('" + pCallbackValue + "' ," + "'emobile:upload:" + uploadKey + "', '" + spanID + "');";
                                            webView.loadUrl("javascript:"
                                                    + jss);
                                            if (upLoadPop != null && upLoadPop.isShowing()) {
                                                upLoadPop.dismiss();
                                            }
                                        }
                                    }
                                }, new Callback<Exception>() {
                                    @Override
                                    public void onCallback(Exception pCallbackValue) {
                                        ActivityUtil.DisplayToast(activity, getString(R.string.upload_failure));
                                    }
                                }, false);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uploads the signature image from the fixed path when the signing screen returned OK; any
     * other result removes the stored signature. The success callback refreshes the popup even
     * when the upload returned nothing.
     */
    private void uploadHand(int resultCode) {
        if (resultCode == Activity.RESULT_OK) {
            File imageFile = new File("/mnt/sdcard/ecology/com.calvivik.pad/image/handwrite.jpg");
            if (imageFile != null) {
                handSignImagePath = imageFile.getAbsolutePath();
            }
            currentSignPath = handSignImagePath;
            activity.showProgrssDialog("正在上传...", "请稍等...");
            EMobileTask.doAsync(activity, null, null, new Callable<String>() {
                @Override
                public String call() throws Exception {
                    uploadKey = StringUtil.getUid();
                    EMobileHttpClient client = EMobileApplication.mClient;
                    String url = Constants.serverAdd + "?sessionkey=" + Constants.sessionKey;
                    Map<String, String> params = new HashMap<String, String>();
                    String uploadContentType = "image/png";
                    // The name sent is URL-encoded and the content type is fixed at image/png.
                    params.put("uploadFileName", URLEncoder.encode(imageFile.getName(), "utf-8"));
                    params.put("uploadContentType", uploadContentType);
                    params.put("uploadKey", uploadKey);
                    params.put("method", "upload");
                    JSONObject object;
                    try {
                        object = client.uploadMediaFile(url, params, imageFile);
                    } catch (Exception e) {
                        Log.i("handsign", "手写签批上传失败" + e.getMessage());
                        return null;
                    }
                    JSONArray jsonArray = object.getJSONArray("upload");
                    if (jsonArray.length() > 0) {
                        try {
                            JSONObject json = jsonArray.getJSONObject(0);
                            String uploadKey = json.getString("uploadKey");
                            if (uploadKey != null && !"".equals(uploadKey)) {
                                // The signature is stored under "sign" only when the server
                                // returned a non-empty key.
                                upLoad.put("sign", "emobile:upload:" + uploadKey);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (jsonArray != null) {
                        Log.i("handsign", "上传成功");
                        return imageFile.getName();
                    } else {
                        Log.i("handsign", "上传失败");
                        return null;
                    }
                }
            }, new Callback<String>() {
                @Override
                public void onCallback(String pCallbackValue) {
                    Message msg = new Message();
                    msg.what = UPDATA_SELECTED_HANDSIGN;
                    msg.obj = "sign";
                    handler.sendMessage(msg);
                    activity.dismissProgrssDialog();
                    if (pCallbackValue == null) {
                        activity.DisplayToast("保存失败");
                    }
                }
            }, new Callback<Exception>() {

                @Override
                public void onCallback(Exception pCallbackValue) {
                    activity.dismissProgrssDialog();
                    activity.DisplayToast("上传失败");
                }
            });
        } else {
            removeHandSign();
        }
    }

    /**
     * Drops the stored signature and its path, then has the handler clear the popup's signature
     * preview.
     */
    public void removeHandSign() {
        upLoad.remove("sign");
        Message msg = new Message();
        msg.what = UPDATA_SELECTED_HANDSIGN;
        msg.obj = "sign";
        handSignImagePath = null;
        handler.sendMessage(msg);
    }

    @Override
    public void onTakenPictureSend(List<String> listPath, int Taken_Request) {
        // Pictures chosen for the page go straight into the page through uploadListDataInWeb;
        // others are attached to the remark through uploadImgFromCammerTool.
        if (FlowFragment.this.REQUEST_CODE_PHOTO_WEBVIEW == Taken_Request) {

            uploadListDataInWeb(listPath);
        } else {
            uploadImgFromCammerTool(listPath);
        }
    }


    /**
     * Uploads the images one after another and maps each returned key to a generated name, in
     * selection order. The callback then calls jsMethod(name, 'emobile:upload:key', spanID) for
     * each pair.
     */
    private void uploadListDataInWeb(final List<String> listPath) {
        if (listPath != null && !listPath.isEmpty()) {
            try {
                EMobileTask.doAsync(activity, null, getResources().getString(R.string.being_processed_please_wait),
                        new Callable<Map<String, String>>() {
                            @Override
                            public Map<String, String> call() throws Exception {
                                Map<String, String> result = new LinkedHashMap<String, String>();
                                for (int i = 0; i < listPath.size(); i++) {

                                    String path = listPath.get(i);
                                    uploadKey = StringUtil.getUid();
                                    EMobileHttpClient client = EMobileApplication.mClient;
                                    String url = Constants.serverAdd + "?sessionkey=" + Constants.sessionKey;
                                    Map<String, String> params = new HashMap<String, String>();
                                    String uploadContentType = "image/png";
                                    String filename = ActivityUtil.getFileNamefromPath(path);
                                    if (StringUtil.isNotEmpty(filename)) {
                                        params.put("uploadFileName", URLEncoder.encode(filename, "utf-8"));
                                    } else {
                                        params.put("uploadFileName", URLEncoder.encode(path, "utf-8"));
                                    }
                                    params.put("uploadContentType", uploadContentType);
                                    params.put("uploadKey", uploadKey);
                                    params.put("method", "upload");
                                    try {
                                        JSONObject object = client.uploadMediaFile(url, params, new File(path));
                                        JSONArray jsonArray = object.getJSONArray("upload");
                                        if (jsonArray.length() > 0) {
                                            JSONObject json = jsonArray.getJSONObject(0);
                                            uploadKey = ActivityUtil.getDataFromJson(json, "uploadKey");
                                            if (!StringUtil.isEmpty(uploadKey)) {
                                                Date date = new Date();
                                                SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
                                                // The name is a yyyyMMddHHmmss stamp, then the list
                                                // index, then the text after the path's last dot:
                                                // the second image of a jpg pair becomes
                                                // "<stamp>1.jpg".
                                                String fileName = format.format(date);
                                                String suffix = "";
                                                String[] arr = path.split("\\.");
                                                if (arr.length > 0) {
                                                    suffix = "." + arr[arr.length - 1];
                                                }
                                                result.put(uploadKey, fileName + i + suffix);
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                return result;
                            }
                        }, new Callback<Map<String, String>>() {
                            @Override
                            public void onCallback(Map<String, String> map) {
                                for (Map.Entry<String, String> entry : map.entrySet()) {
                                    String jss = jsMethod + "('" + entry.getValue() + "' ," + "'emobile:upload:" + entry.getKey() + "', '" + spanID + "');";

                                    webView.loadUrl("javascript:"
                                            + jss);
                                    try {
                                        // Waits 800 ms between successive page calls.
                                        Thread.sleep(800);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }

                            }
                        }, new Callback<Exception>() {
                            @Override
                            public void onCallback(Exception pCallbackValue) {
                                ActivityUtil.DisplayToast(activity, getResources().getString(R.string.upload_failure));
                            }
                        }, false, true);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Uploads one picture taken or picked for the page and returns a timestamp name with
     * cameraTool.imageType appended. The key from the server replaces the one generated here when
     * present.
     */
    private void uploadDataInWeb2(final String path) {
        if (path != null) {
            try {
                EMobileTask.doAsync(activity, null, getResources().getString(R.string.being_processed_please_wait),
                        new Callable<String>() {
                            @Override
                            public String call() throws Exception {
                                uploadKey = StringUtil.getUid();
                                EMobileHttpClient client = EMobileApplication.mClient;
                                String url = Constants.serverAdd + "?sessionkey=" + Constants.sessionKey;
                                Map<String, String> params = new HashMap<String, String>();
                                String uploadContentType = "image/png";
                                String filename = ActivityUtil.getFileNamefromPath(path);
                                if (StringUtil.isNotEmpty(filename)) {
                                    params.put("uploadFileName", URLEncoder.encode(filename, "utf-8"));
                                } else {
                                    params.put("uploadFileName", URLEncoder.encode(path, "utf-8"));
                                }
                                params.put("uploadContentType", uploadContentType);
                                params.put("uploadKey", uploadKey);
                                params.put("method", "upload");
                                JSONArray jsonArray = client.uploadMediaFile(url, params, new File(path)).getJSONArray("upload");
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
                                return fileName + cameraTool.imageType;
                            }
                        }, new Callback<String>() {
                            @Override
                            public void onCallback(String pCallbackValue) {
                                // Sends the name, the upload key and the target span to the page,
                                // then closes the upload chooser.
                                String jss = jsMethod + "('" + pCallbackValue + "' ," + "'emobile:upload:" + uploadKey + "', '" + spanID + "');";
                                webView.loadUrl("javascript:"
                                        + jss);
                                if (upLoadPop != null && upLoadPop.isShowing()) {
                                    upLoadPop.dismiss();
                                }
                            }
                        }, new Callback<Exception>() {
                            @Override
                            public void onCallback(Exception pCallbackValue) {
                                ActivityUtil.DisplayToast(activity, getString(R.string.upload_failure));
                            }
                        }, false, true);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }


    /**
     * Uploads remark images. An image counts as uploaded only when the server echoes the key that
     * was sent. Each success is recorded in pictureUpload and sent to the handler as a thumbnail.
     */
    private void uploadImgFromCammerTool(final List<String> listPath) {
        if (listPath != null && !listPath.isEmpty()) {
            try {
                EMobileTask.doAsync(activity, null, getResources().getString(R.string.being_processed_please_wait),
                        new Callable<Upload>() {
                            @Override
                            public Upload call() throws Exception {
                                boolean hasImageUploadedSuccess = false;
                                for (String tempPath : listPath) {
                                    String uploadKey = StringUtil.getUid();
                                    EMobileHttpClient client = EMobileApplication.mClient;
                                    String url = Constants.serverAdd + "?sessionkey=" + Constants.sessionKey;
                                    Map<String, String> params = new HashMap<String, String>();
                                    String uploadContentType = "image/png";
                                    String filename = ActivityUtil.getFileNamefromPath(tempPath);
                                    if (StringUtil.isNotEmpty(filename)) {
                                        params.put("uploadFileName", URLEncoder.encode(filename, "utf-8"));
                                    } else {
                                        params.put("uploadFileName", URLEncoder.encode(tempPath, "utf-8"));
                                    }
                                    params.put("uploadContentType", uploadContentType);
                                    params.put("uploadKey", uploadKey);
                                    params.put("method", "upload");
                                    JSONObject object = client.uploadMediaFile(url, params, new File(tempPath));
                                    JSONArray jsonArray = object.getJSONArray("upload");
                                    if (jsonArray.length() > 0) {
                                        try {
                                            JSONObject json = jsonArray.getJSONObject(0);
                                            if (uploadKey.equals(json.getString("uploadKey"))) {
                                                hasImageUploadedSuccess = true;
                                                Upload upload = new Upload();
                                                upload.uploadKey = "emobile:upload:" + uploadKey;
                                                upload.path = tempPath;
                                                pictureUpload.put(upload.uploadKey, upload.path);
                                                Message msg = new Message();
                                                msg.what = UPDATA_SELECTED_IMAGE;
                                                msg.obj = upload;
                                                handler.sendMessage(msg);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                // After at least one success and an 800 ms pause, a null message
                                // adds the add-photo tile after the thumbnails.
                                if (hasImageUploadedSuccess) {
                                    Thread.sleep(800);
                                    Message msg = new Message();
                                    msg.what = UPDATA_SELECTED_IMAGE;
                                    msg.obj = null;
                                    handler.sendMessage(msg);
                                }
                                return null;
                            }
                        }, new Callback<Upload>() {
                            @Override
                            public void onCallback(Upload upload) {

                            }
                        }, new Callback<Exception>() {
                            @Override
                            public void onCallback(Exception pCallbackValue) {
                                ActivityUtil.DisplayToast(activity, getString(R.string.upload_failure));
                            }
                        }, false, true);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }


    /**
     * Uploads an annotated PDF and returns the server key, or the locally generated key when the
     * server sent none. The callback records it in pictureUpload, opens the popup and shows the
     * PDF there.
     */
    private void uploadPDFAnnotation(final String path) {
        if (path != null) {
            try {
                EMobileTask.doAsync(activity, null, getResources().getString(R.string.being_processed_please_wait),
                        new Callable<String>() {
                            @Override
                            public String call() throws Exception {
                                String uploadKey = StringUtil.getUid();
                                EMobileHttpClient client = EMobileApplication.mClient;
                                String url = Constants.serverAdd + "?sessionkey=" + Constants.sessionKey;
                                Map<String, String> params = new HashMap<String, String>();
                                String uploadContentType = "image/png";
                                String filename = ActivityUtil.getFileNamefromPath(path);
                                if (StringUtil.isNotEmpty(filename)) {
                                    params.put("uploadFileName", URLEncoder.encode(filename, "utf-8"));
                                } else {
                                    params.put("uploadFileName", URLEncoder.encode(path, "utf-8"));
                                }
                                params.put("uploadContentType", uploadContentType);
                                params.put("uploadKey", uploadKey);
                                params.put("method", "upload");
                                JSONObject object = client.uploadMediaFile(url, params, new File(path));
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
                            @Override
                            public void onCallback(String pCallbackValue) {
                                if (pCallbackValue != null) {
                                    pictureUpload.put("emobile:upload:" + pCallbackValue, path);
                                    openOperation(null);
                                    menuWindow.setPdf(path, "emobile:upload:" + pCallbackValue);
                                }
                            }
                        }, new Callback<Exception>() {
                            @Override
                            public void onCallback(Exception pCallbackValue) {
                                ActivityUtil.DisplayToast(activity, getString(R.string.upload_failure));
                            }
                        }, false, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 标记 记录上一张上传文件的key
     */
    private String lastImageAnnotateKey = null;

    /**
     * Uploads an annotated image, replaces the previous annotation entry, and shows a thumbnail at
     * one fifth of each side: 1000 by 800 becomes 200 by 160.
     */
    private void uploadImgFromAnnotation(final String path) {
        if (path != null) {
            try {
                EMobileTask.doAsync(activity, null, getResources().getString(R.string.being_processed_please_wait),
                        new Callable<String>() {
                            @Override
                            public String call() throws Exception {
                                String uploadKey = StringUtil.getUid();
                                EMobileHttpClient client = EMobileApplication.mClient;
                                String url = Constants.serverAdd + "?sessionkey=" + Constants.sessionKey;
                                Map<String, String> params = new HashMap<String, String>();
                                String uploadContentType = "image/png";
                                String filename = ActivityUtil.getFileNamefromPath(path);
                                if (StringUtil.isNotEmpty(filename)) {
                                    params.put("uploadFileName", URLEncoder.encode(filename, "utf-8"));
                                } else {
                                    params.put("uploadFileName", URLEncoder.encode(path, "utf-8"));
                                }
                                params.put("uploadContentType", uploadContentType);
                                params.put("uploadKey", uploadKey);
                                params.put("method", "upload");
                                JSONArray jsonArray = client.uploadMediaFile(url, params, new File(path)).getJSONArray("upload");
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
                            @Override
                            public void onCallback(String pCallbackValue) {
                                if (pCallbackValue != null) {
                                    if (lastImageAnnotateKey != null) {
                                        pictureUpload.remove(lastImageAnnotateKey);
                                    }
                                    lastImageAnnotateKey = "emobile:upload:" + pCallbackValue;
                                    pictureUpload.put("emobile:upload:" + pCallbackValue, path);
                                    Bitmap bitmap = BitmapFactory.decodeFile(path);
                                    if (bitmap != null) {
                                        Bitmap newBitmap = ImageUtil.zoomBitmap(bitmap, bitmap.getWidth() / 5, bitmap.getHeight() / 5);
                                        bitmap.recycle();
                                        menuWindow.setAnnotation(0, "emobile:upload:" + pCallbackValue, path, newBitmap);
                                    }
                                }
                            }
                        }, new Callback<Exception>() {
                            @Override
                            public void onCallback(Exception pCallbackValue) {
                                ActivityUtil.DisplayToast(activity, getString(R.string.upload_failure));
                            }
                        }, false, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uploads the hand-signature image from its fixed external-storage path. When the file is
     * missing, the stored signature is removed and the preview cleared.
     */
    private void uploadHand() {
        String sd = Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/Android/data/com.calvivik.view/image/";
        imagePath = sd + "handwriting.jpg";
        mfile = new File(imagePath);
        if (mfile.exists() && mfile != null) {
            imagePath = mfile.getPath();
            File imageFile = mfile;
            handSignImagePath = imagePath;
            currentSignPath = handSignImagePath;
            EMobileTask.doAsync(activity, null, getResources().getString(R.string.being_processed_please_wait), new Callable<String>() {
                @Override
                public String call() throws Exception {
                    uploadKey = StringUtil.getUid();
                    EMobileHttpClient client = EMobileApplication.mClient;
                    String url = Constants.serverAdd + "?sessionkey=" + Constants.sessionKey;
                    Map<String, String> params = new HashMap<String, String>();
                    String uploadContentType = "image/png";
                    params.put("uploadFileName", URLEncoder.encode(imageFile.getName(), "utf-8"));
                    params.put("uploadContentType", uploadContentType);
                    params.put("uploadKey", uploadKey);
                    params.put("method", "upload");
                    JSONObject object;
                    try {
                        object = client.uploadMediaFile(url, params, imageFile);
                    } catch (Exception e) {
                        // A network failure returns null, which the success callback reports as an
                        // upload failure.
                        return null;
                    }
                    JSONArray jsonArray = object.getJSONArray("upload");
                    if (jsonArray.length() > 0) {
                        try {
                            JSONObject json = jsonArray.getJSONObject(0);
                            String uploadKey = json.getString("uploadKey");
                            if (uploadKey != null && !"".equals(uploadKey)) {
                                upLoad.put("sign", "emobile:upload:" + uploadKey);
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
                    if (ActivityUtil.isNull(pCallbackValue)) {
                        ActivityUtil.DisplayToast(activity, getString(R.string.upload_failure));
                    } else {
                        Message msg = new Message();
                        msg.what = UPDATA_SELECTED_HANDSIGN;
                        msg.obj = "sign";
                        handler.sendMessage(msg);
                    }
                }
            }, new Callback<Exception>() {
                @Override
                public void onCallback(Exception pCallbackValue) {
                    ActivityUtil.DisplayToast(activity, getString(R.string.upload_failure));
                }
            }, false, true);
        } else {
            upLoad.remove("sign");
            Message msg = new Message();
            msg.what = UPDATA_SELECTED_HANDSIGN;
            msg.obj = "sign";
            handSignImagePath = null;
            handler.sendMessage(msg);
        }
    }

    /**
     * Uploads the recording at currentRecordPath as audio/amr and stores it under the "sing" key.
     * The handler then shows the voice row, or hides it after a failure or when there is no
     * recording.
     */
    private void uploadVoice() {
        if (currentRecordPath != null) {
            final File recordFile = new File(currentRecordPath);
            EMobileTask.doAsync(activity, null, getString(R.string.being_processed_please_wait), new Callable<String>() {
                @Override
                public String call() throws Exception {
                    uploadKey = StringUtil.getUid();
                    EMobileHttpClient client = EMobileApplication.mClient;
                    String url = Constants.serverAdd + "?sessionkey=" + Constants.sessionKey;
                    uploadKey = StringUtil.getUid();
                    Map<String, String> params = new HashMap<String, String>();
                    String uploadContentType = "audio/amr";
                    params.put("uploadFileName", URLEncoder.encode(recordFile.getName(), "utf-8"));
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
                            if (uploadKey != null && !"".equals(uploadKey)) {
                                upLoad.put("sing", "emobile:upload:" + uploadKey);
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
                    // A null result hides the voice row and removes any stored "sing" entry.
                    msg.obj = pCallbackValue == null ? null : "sing";
                    handler.sendMessage(msg);
                    if (pCallbackValue == null) {
                        upLoad.remove("sing");
                        ActivityUtil.DisplayToast(activity, getString(R.string.save_failure));
                    }
                }
            }, new Callback<Exception>() {
                @Override
                public void onCallback(Exception pCallbackValue) {
                    ActivityUtil.DisplayToast(activity, getString(R.string.upload_failure));
                }

            }, false, true);
        } else {
            upLoad.remove("sing");
            Message msg = new Message();
            msg.what = UPDATA_VOICE;
            msg.obj = null;
            handler.sendMessage(msg);
        }
    }

    /**
     * Runs an operation. It first sends the location when required, then handles forward setup
     * (type "4") or the forward check (type "6"). It then builds setSign2Form from the remark,
     * signature, recording and pictures, and finally calls the operation's callback through
     * workFlowBegin.
     */
    public void clickOperition(final String callback, final String type, String forwardoperationkey) {

        if ("2".equals(isAddLocation)) {
            // With "2" a location is mandatory; without coordinates or with the placeholder
            // address text the user is told to insert one and nothing runs.
            if (jing == null || wei == null || location_address.equals(getResources().getString(R.string.insert_location))) {
                ActivityUtil.DisplayToast(activity, "请插入位置");
                return;
            } else {
                // The page gets "millis,longitude,latitude,address" from the location picker
                // result.
                webView.loadUrl("javascript:window.showhtml.getRemarkLocation(window.getRemarkLocation(\'" + System.currentTimeMillis() + "," + jing + "," + wei + "," + location_address + "\'));");

            }
        } else if ("1".equals(isAddLocation)) {
            if (jing == null || wei == null || location_address.equals(getResources().getString(R.string.insert_location))) {

            } else {
                webView.loadUrl("javascript:window.showhtml.getRemarkLocation(window.getRemarkLocation(\'" + System.currentTimeMillis() + "," + jing + "," + wei + "," + location_address + "\'));");

            }
        }

        // Type "4" with a forward operation: the forward data is reloaded for this operation's
        // key, then the popup is opened again when users are already chosen; otherwise the people
        // selector opens and onResume finishes the step.
        if (forwardoperation != null && !forwardoperation.isEmpty() && "4".equals(type)) {
            if (!ActivityUtil.isNull(forwardoperationkey)) {
                updateForwardOperation(forwardoperationkey);
            }

            if (menuWindow != null && !"".equals(menuWindow.getSelects_user())) {
                openOperation(null);
                menuWindow.setForward(true);
                menuWindow.setOperations(forwardoperation);
            } else {
                createSelectPopWindow();
                menuWindow.setForward(true);
                EMobileApplication.mPref.edit().putBoolean("isSingleSelecte", false).commit();
                Intent intent = new Intent();
                intent = new Intent(activity, ChatSelectPeopleActivity.class);
                intent.putExtra("title", getString(R.string.select_forwarding_people));
                startActivity(intent);
            }

        } else {

            // In forward mode, type "6" needs at least one chosen user; with none it shows a
            // notice, opens the selector again and stops.
            if (!forwardoperation.isEmpty() && "6".equals(type) && menuWindow != null && menuWindow.isForward() && !forwardoperation.isEmpty()) {
                if (ActivityUtil.isNull(menuWindow.getSelects_user())) {
                    ActivityUtil.DisplayToast(activity, getString(R.string.selected_none));
                    Intent intent = new Intent(activity, ChatSelectPeopleActivity.class);
                    intent.putExtra("title", getString(R.string.select_forwarding_people));
                    startActivity(intent);
                    return;
                }
            } else {
                if (menuWindow != null) {
                    menuWindow.setForward(false);
                }
            }

            String setSignJs;
            if (menuWindow != null && menuWindow.getSignContent() != null && menuWindow.getSignContent().getText().toString() != null
                    && !"".equals(menuWindow.getSignContent().getText().toString())) {
                // Line breaks become <br> and single quotes &#39;, so the text stays valid inside
                // the single-quoted JavaScript argument.
                String content = menuWindow.getSignContent().getText().toString().replace("\n", "<br>").replace("\r", "<br>").replace("'", "&#39;");
                setSignJs = "setSign2Form('" + content + "',";
            } else if (signContetnFromSystem != null && !"".equals(signContetnFromSystem)) {
                String content = signContetnFromSystem.replace("\n", "<br>").replace("\r", "<br>").replace("'", "&#39;");
                setSignJs = "setSign2Form('" + content + "',";
            } else {
                setSignJs = "setSign2Form(null,";
            }
            // With a signature K1, no recording and two pictures, the result is:
            // setSign2Form(null,'emobile:upload:K1;handwrite.png',null,null,'emobile:upload:P1;a.jpg,emobile:upload:P2;b.jpg').
            if (upLoad.containsKey("sign")) {
                setSignJs += "'" + upLoad.get("sign") + ";handwrite.png',";
            } else {
                setSignJs += null + ",";
            }

            if (upLoad.containsKey("sing")) {
                setSignJs += "'" + upLoad.get("sing") + ";record.mp3',";
            } else {
                setSignJs += null + ",";
            }
            setSignJs += null + ",";

            if (pictureUpload.isEmpty()) {
                setSignJs += null + ")";
            } else {

                // Images deleted in the popup are removed from pictureUpload before the list is
                // built.
                if (menuWindow != null && !menuWindow.getDeleteImageUplaodkey().isEmpty()) {
                    List<String> deleteImageUploads = menuWindow.getDeleteImageUplaodkey();
                    for (String delete : deleteImageUploads) {
                        pictureUpload.remove(delete);
                    }
                }
                setSignJs += "'";
                for (Map.Entry<String, String> entry : pictureUpload.entrySet()) {
                    String path = entry.getValue();
                    String name = path.substring(path.lastIndexOf("/") + 1, path.length());
                    String str = entry.getKey() + ";" + name + ",";
                    setSignJs += str;
                }
                // If deletion emptied the map, the trailing quote is cut off and "null)" is added,
                // so the argument list stays valid.
                if (pictureUpload.isEmpty()) {
                    setSignJs = setSignJs.substring(0, setSignJs.length() - 1) + "null)";
                } else {
                    setSignJs = setSignJs.substring(0, setSignJs.length() - 1);
                    setSignJs += "')";
                }
            }

            // These types end the flow step, so success later removes the item from lists and the
            // popup closes now.
            if ("0".equals(type) || "2".equals(type) || "3".equals(type)
                    || "1".equals(type) || "5".equals(type) || "10".equals(type)) {
                shouldRemoveItemAfterDoFlow = true;
                if (menuWindow != null) {
                    menuWindow.dismiss();
                }
            } else {
                shouldRemoveItemAfterDoFlow = false;
            }
            // The page evaluates setSign2Form first; its return value goes to showhtml.test, which
            // does nothing.
            webView.loadUrl("javascript:window.showhtml.test(window." + setSignJs + ");");
            if ("6".equals(type)) {
                // Forward submission sends the chosen users and names to the forward operation's
                // two page callbacks.
                OperationBean operation = forwardoperation.get(0);
                String function = "setForwardBrowserData(\"" + operation.getCallbackFunction1() + "\",\""
                        + operation.getCallbackFunction2() + "\",\"" + menuWindow.getSelects_user() + "\",\""
                        + menuWindow.getSelects_user_name() + "\",0)";
                webView.loadUrl("javascript:window.showhtml.workFlowBegin(window."
                        + function + ");");
            } else {
                // The operation's callback expression is evaluated, and its result is routed by
                // workFlowBegin: "true" starts the processing overlay, "emobile:Message:..." shows
                // a tip, other text updates the signature image.
                webView.loadUrl("javascript:window.showhtml.workFlowBegin(window."
                        + callback + ");");
            }
        }


    }

    private OptionApproveMoreAdapter adapter;
    /**
     * Null means the next option-list response is a first page. After each response it holds the
     * server's pageindex for the next loadMore.
     */
    private String pageindex;

    /**
     * Filled from the page by getAllAttachmentsData and given to the head menu listener on
     * WEBVIEW_FINISHED.
     */
    private ArrayList<Attachment> attachmentsList = new ArrayList<Attachment>();


    private ProgressDialog doFlowDialog;

    private View flow_doing;

    private View flow_complete;

    private TextView complete_text;

    private View flow_complete_anim;

    /**
     * True when getOperation found a type "4" operation; it decides whether the forward buttons
     * are shown.
     */
    private boolean isHashForWard = false;


    /**
     * Main-thread handler that every bridge method and worker posts to.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            // Messages that arrive after the activity is finishing or destroyed, or after this
            // fragment is detached, are dropped.
            if (activity.isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed()) || !isAdded()) {
                return;
            }
            if (msg.what == GET_PROCESSSTATE_URL) {
                // The state URL is also put into a static field of ProcessStateFragment, where
                // that fragment can read it.
                process_state_url = msg.obj.toString();
                ProcessStateFragment.process_state_url = process_state_url;
            } else if (msg.what == UPDATE_TITLE) {

            } else if (msg.what == WORK_FLOW_TIP) {//流程提示
                // The text is field 2 of the message: "emobile:Message:Saved" shows "Saved", but
                // "emobile:Message:a:b" shows only "a".
                String content = msg.obj.toString();
                if (content != null) {
                    String[] s = content.split(":");
                    String message = ActivityUtil.getStringFromArray(s, 2);
                    ActivityUtil.DisplayToast(activity, message);
                }
            } else if (msg.what == UPDATE_ELECT_IMAGE) {
                if (menuWindow != null) {
                    // The value is "markId:Empty" or a full image URL built by workFlowBegin.
                    menuWindow.setElectImageVisible(msg.obj.toString());
                }
            } else if (msg.what == FLOW_SATART) {
                // Closes the popup and shows the overlay with the "processing" text, and the
                // spinner instead of the result animation.
                if (menuWindow != null) {
                    menuWindow.dismiss();
                }
                if (flow_complete != null) {
                    if (complete_text != null) {
                        complete_text.setText(R.string.being_processed_please_wait);
                    }
                    if (flow_complete != null) {
                        flow_complete.setVisibility(View.VISIBLE);
                        flow_complete_anim.setVisibility(View.GONE);
                        flow_doing.setVisibility(View.VISIBLE);
                    }
                }
            } else if (msg.what == FlOW_SHOW_ONE) {
                // Binds the first operation to flow_one and, when there are two or more, the
                // second to flow_two; with no operations nothing changes.
                if (operations == null || operations.size() == 0) {
                } else {
                    final OperationBean operationBean = operations.get(0);
                    flow_one.setVisibility(View.VISIBLE);
                    flow_one.setText(operationBean.getName());
                    flow_one.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            clickOperition(operationBean.getCallback(), operationBean.getType(), operationBean.getForwardoperationkey());
                        }
                    });
                    if (operations.size() >= 2) {
                        final OperationBean operationBean2 = operations.get(1);
                        flow_two.setVisibility(View.VISIBLE);
                        flow_two.setText(operationBean2.getName());
                        flow_two.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                clickOperition(operationBean2.getCallback(), operationBean2.getType(), operationBean2.getForwardoperationkey());
                            }
                        });
                    }
                }
            } else if (msg.what == FLOW_DO_FINISH) {

                if (doFlowDialog != null) {
                    doFlowDialog.cancel();
                    doFlowDialog.dismiss();
                    doFlowDialog = null;
                }
                if (menuWindow != null) {
                    menuWindow.dismiss();
                }
                // The result must contain at least one ':'; the part before the first ':' decides
                // the outcome: "true:..." is success, anything else failure, and a result with no
                // ':' shows nothing.
                String str = msg.obj.toString();
                if (str != null) {
                    String[] restults = str.split(":");
                    String score = ActivityUtil.getStringFromArray(restults, 2);
                    String cost = ActivityUtil.getStringFromArray(restults, 3);
                    if (restults.length > 1) {
                        String tip;
                        if ("true".equals(restults[0])) {
                            if (isAdded()) {
                                tip = getResources().getString(R.string.flow_scuess);
                            } else {
                                tip = "流程处理成功";
                            }
                            // The delete broadcast goes out both through the system and through
                            // LocalBroadcastManager, carrying the ids of this record.
                            if (shouldRemoveItemAfterDoFlow) {
                                Intent it = new Intent("com.calvivik.pad.updatalistformWebView");
                                it.putExtra("moduleid", moduleid);
                                it.putExtra("scopeid", scopeid);
                                it.putExtra("detailid", detailid);
                                it.putExtra("operation", "delete");
                                it.putExtra("belongtouserid", belongtouserid);
                                it.putExtra("f_weaver_belongto_usertype", f_weaver_belongto_usertype);
                                activity.sendBroadcast(it);

                                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(it);

                            }
                            if (commpetedAnim != null) {
                                // Loads a fresh success animation drawable, because the field
                                // still holds the old one.
                                flow_complete_anim.setBackgroundResource(R.drawable.commpeted_anim);
                                commpetedAnim = (AnimationDrawable) flow_complete_anim.getBackground();
                            }
                            ((WorkCenterPadActivity) activity).center.setVisibility(View.VISIBLE);
                            ((WorkCenterPadActivity) activity).removeRightFragMent((BaseFragment) getParentFragment());

                        } else {
                            if (isAdded()) {
                                tip = getResources().getString(R.string.flow_failed);
                            } else {
                                tip = "流程处理失败";
                            }

                            if (commpetedAnim != null) {
                                flow_complete_anim.setBackgroundResource(R.drawable.commpeted_anim_failed);
                                commpetedAnim = (AnimationDrawable) flow_complete_anim.getBackground();
                            }
                            // On failure the overlay is hidden again after 1.5 s through
                            // FLOW_FAILED.
                            handler.sendEmptyMessage(FLOW_FAILED);

                        }
                        if (flow_complete != null) {
                            flow_doing.setVisibility(View.GONE);
                            complete_text.setText(tip);
                            flow_complete_anim.setVisibility(View.VISIBLE);
                            commpetedAnim.start();
                            flow_complete.setVisibility(View.VISIBLE);
                        }
                    }

                }

            } else if (msg.what == FLOW_FAILED) {
                // Waits 1500 ms on a worker thread, then hides the completion overlay.
                EMobileTask.doAsync(activity, null, null, new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        Thread.sleep(1500);
                        return true;
                    }
                }, new com.calvivik.view.task.Callback<Boolean>() {
                    @Override
                    public void onCallback(Boolean result) {
                        if (flow_complete != null) {
                            flow_complete.setVisibility(View.GONE);
                        }
                    }
                }, new com.calvivik.view.task.Callback<Exception>() {
                    @Override
                    public void onCallback(Exception pCallbackValue) {
                    }
                });
            } else if (msg.what == UPDATE_POP_AnnexUpload) {
                // The popup gets the new flag and is marked finished, so it can use the values the
                // page has just reported.
                if (menuWindow != null) {
                    menuWindow.setIsAnnexUpload(isAnnexUpload);
                    menuWindow.setFormFinished(true);
                }
            } else if (msg.what == UPDATE_POP_SignatureAppendfix) {
                if (menuWindow != null) {
                    menuWindow.setIsSignatureAppendfix(isSignatureAppendfix);
                    menuWindow.setFormFinished(true);
                }
            } else if (msg.what == UPDATA_LIST_VIEW) {
                // Adds the suggestions header and replaces the data with the first page. The
                // floating bar stays visible while the last visible position is 3 or less, and the
                // scroll listener is registered only now.
                headViewSecond = View.inflate(activity, R.layout.sign_second_head, null);
                listView.addHeaderView(headViewSecond);
                optionApproves.clear();
                optionApproves.addAll((List<OptionApproveBean>) msg.obj);
                adapter.notifyDataSetInvalidated();
                listView.setHasNext(true);
                if ("0".equals(ishavenext)) {
                    listView.setHasNext(false);
                    listView.loadMoreCompleted(null);
                }
                if (listView.getLastVisiblePosition() <= 3) {
                    flow_suggest_bottom.setVisibility(View.VISIBLE);
                    headViewSecond.setVisibility(View.INVISIBLE);
                } else {
                    flow_suggest_bottom.setVisibility(View.INVISIBLE);
                    headViewSecond.setVisibility(View.VISIBLE);
                }
                listView.setListViewScrollListener(FlowFragment.this);
                if ("0".equals(ishavenext)) {
                    if (listView.isHasNext()) {
                        listView.setHasNext(false);
                    }
                }
            } else if (msg.what == MORE_LIST_VIEW) {
                // Keeps the list's focusedAways set during the append while the popup is open, and
                // clears it afterwards.
                if (menuWindow != null && menuWindow.isShowing()) {
                    listView.focusedAways = true;
                }
                if ("0".equals(ishavenext)) {
                    listView.setHasNext(false);
                } else {
                    listView.setHasNext(true);
                }
                listView.loadMoreCompleted((List<OptionApproveBean>) msg.obj);
                listView.focusedAways = false;
            } else if (msg.what == UPDATA_BOTTOM_BUTTOM) {
                // arg1 -1 means no operations, so the centre area (and its forward button when a
                // forward exists) is shown; any other arg1 shows the feedback button and hides the
                // centre buttons.
                if (msg.arg1 == -1) {
                    if (center_operation != null) {
                        center_operation.setVisibility(View.VISIBLE);
                    }
                    if (isHashForWard) {
                        if (center_forwarding_botton != null) {
                            center_forwarding_botton.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    if (feed_back_btn != null) {
                        feed_back_btn.setVisibility(View.VISIBLE);
                        if (center_operation != null) {
                            center_operation.setVisibility(View.GONE);
                        }
                        if (center_forwarding_botton != null) {
                            center_forwarding_botton.setVisibility(View.GONE);
                        }

                        if (isHashForWard) {
                            if (forwarding_botton != null) {
                                forwarding_botton.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
                // arg2 1 marks the last message of a batch, and only that one asks the page
                // whether sharing is allowed.
                if (msg.arg2 == 1) {
                    webView.loadUrl("javascript:window.showhtml.getCanShare(window.getCanShare());");
                }

            } else if (msg.what == CAN_SHARE_MSG) {
                if ("true".equals(msg.obj)) {
                    if (center_operation != null) {
                        // With the feedback button visible, share goes next to it. Otherwise the
                        // centre share button is used when the centre area is hidden or there are
                        // no flow operations.
                        if (feed_back_btn != null && feed_back_btn.getVisibility() == View.VISIBLE) {
                            share_botton.setVisibility(View.VISIBLE);
                            center_share_botton.setVisibility(View.GONE);

                        } else {
                            if (center_operation.getVisibility() == View.GONE || !canFlowOperation) {
                                center_operation.setVisibility(View.VISIBLE);
                                center_share_botton.setVisibility(View.VISIBLE);
                                share_botton.setVisibility(View.GONE);
                            } else {
                                share_botton.setVisibility(View.VISIBLE);
                                center_share_botton.setVisibility(View.GONE);
                            }

                        }
                    }
                } else {
                    // Sharing not allowed, operations possible but none listed and no forward: the
                    // whole bottom bar is hidden.
                    if (canFlowOperation && !isHashForWard && operations.isEmpty()) {
                        if (bottom_operation != null) {
                            bottom_operation.setVisibility(View.GONE);

                        }
                    }
                }
            } else if (msg.what == UPDATA_SELECTED_IMAGE) {
                // Updates arriving before the popup exists are dropped.
                if (menuWindow == null) {
                    return;
                }
                if (msg.obj != null) {
                    Upload upload = (Upload) msg.obj;
                    String imagePath = upload.path;
                    Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
                    if (bitmap != null) {
                        // Thumbnails are one fifth of each side; the full bitmap is recycled once
                        // scaled.
                        Bitmap newBitmap = ImageUtil.zoomBitmap(bitmap, bitmap.getWidth() / 5, bitmap.getHeight() / 5);
                        bitmap.recycle();
                        DelImageView imageView = (DelImageView) View.inflate(activity, R.layout.picture_image, null);
                        imageView.setImageBitmap(newBitmap);
                        menuWindow.setPichureLayout(imageView, upload.uploadKey, imagePath);
                    }
                } else {
                    // A null message appends the add-photo tile after the thumbnails.
                    DelImageView addPhoto = new DelImageView(activity);
                    addPhoto.setImageResource(R.drawable.blog_addpic_unfocused);
                    addPhoto.isAddPhoto = true;
                    menuWindow.setPichureLayout(addPhoto, null, null);
                    return;
                }
            } else if (msg.what == UPDATA_SELECTED_HANDSIGN) {
                menuWindow.setSignHand(handSignImagePath);
            } else if (msg.what == UPDATA_VOICE) {
                if (msg.obj != null) {
                    menuWindow.setSingLayoutVisable(View.VISIBLE);
                } else {
                    menuWindow.setSingLayoutVisable(View.GONE);
                }
                return;
            } else if (msg.what == WEBVIEW_LOAD_JS) {

                // "true" marks the flow as operable and asks the page for its operation list.
                if ("true".equals(msg.obj.toString())) {
                    canFlowOperation = true;
                    webView.loadUrl("javascript:window.showhtml.getOperation(window.getOperationList());");
                } else {
                    canFlowOperation = false;

                }
            } else if (msg.what == WEBVIEW_FINISHED) {
                if (loading != null && loading.getVisibility() != View.GONE) {
                    loading.setVisibility(View.GONE);
                }
                if (loadingAnim != null) {
                    loadingAnim.stop();
                }
                if (mainFlowHeadMenuListener != null) {
                    mainFlowHeadMenuListener.registerHeadMenuListener(attachmentsList);
                }
                if (doFlowDialog != null) {
                    doFlowDialog.cancel();
                    doFlowDialog.dismiss();
                    doFlowDialog = null;
                }
            } else if (msg.what == GET_LOCAL) {
                // The location client is created here so its construction runs on the main thread,
                // even when the request came from the bridge thread.
                locationUtil = new LocationUtil(activity, locationListener);
            } else if (msg.what == DOGPS_JS) {
                try {
                    // Without a field id the page gets "dayStart,latitude,longitude,address"; with
                    // one it gets (fieldid, "nowMillis,longitude,latitude,address"). The two
                    // formats put the coordinates in opposite order.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    String currentdate = dateFormat.format(new Date());
                    long date = dateFormat.parse(currentdate).getTime();
                    String resultStr = date + "," + latitude + "," + longitude + "," + address;
                    String jss = gpsCallBaceMeth + "('" + resultStr + "');";
                    if (!ActivityUtil.isNull(fieldid)) {
                        resultStr = System.currentTimeMillis() + "," + longitude + "," + latitude + "," + address;
                        jss = gpsCallBaceMeth + "('" + fieldid + "','" + resultStr
                                + "');";
                    }
                    webView.loadUrl("javascript:" + jss);
                    gpsCallBaceMeth = null;
                    // The client is destroyed and the field id and address reset, so the next
                    // request starts fresh.
                    if (locationUtil != null) {
                        locationUtil.destroyLocation();
                        locationUtil = null;
                        fieldid = "";
                        address = "";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (msg.what == CLEAR_UNRAAD) {
                // Tells list screens to refresh this record, for example after the page marked it
                // read.
                Intent it = new Intent("com.calvivik.pad.updatalistformWebView");
                it.putExtra("moduleid", moduleid);
                it.putExtra("scopeid", scopeid);
                it.putExtra("detailid", detailid);
                it.putExtra("operation", "fresh");
                activity.sendBroadcast(it);

            } else if (msg.what == QUICK_FORWARK) {
                if (msg.obj == null || forwarding_botton == null) {
                    return;
                }


                // Both forward buttons run the same type "4" operation.
                final OperationBean operation = (OperationBean) msg.obj;
                View.OnClickListener listenter = new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        String callback = operation.getCallback();
                        String operationType = operation.getType();
                        String forwardoperationkey = operation.getForwardoperationkey();
                        clickOperition(callback, operationType, forwardoperationkey);
                    }
                };
                forwarding_botton.setOnClickListener(listenter);
                center_forwarding_botton.setOnClickListener(listenter);
            } else if (msg.what == SHOW_RIGHT_MENU) {
                // The monitor button appears only when monitor operations exist.
                if (mMonitorDatas == null || mMonitorDatas.isEmpty() || menu_layout == null) {

                } else {
                    menu_layout.setVisibility(View.VISIBLE);
                }
            }
        }
    };
    /**
     * Message codes for the handler above; each must differ from the others in the handler.
     */
    private static final int FLOW_FAILED = 113;
    private static final int FlOW_SHOW_ONE = 114;
    private static final int SHOW_RIGHT_MENU = 112;
    private static final int QUICK_FORWARK = 111;
    private static final int WORK_FLOW_TIP = 110;
    private static final int UPDATE_POP_AnnexUpload = 109;
    private static final int UPDATE_POP_SignatureAppendfix = 108;
    private static final int UPDATE_ELECT_IMAGE = 106;
    private static final int FLOW_SATART = 105;
    private static final int FLOW_DO_FINISH = 104;
    private static final int MORE_LIST_VIEW = 103;
    private static final int WEBVIEW_FINISHED = 102;
    private static final int WEBVIEW_LOAD_JS = 101;
    private static final int UPDATA_LIST_VIEW = 100;
    private static final int UPDATA_SELECTED_IMAGE = 99;
    private static final int UPDATA_BOTTOM_BUTTOM = 98;
    private static final int UPDATA_VOICE = 97;
    private static final int UPDATA_SELECTED_HANDSIGN = 96;
    /**
     * Not read in the visible methods of this class.
     */
    public static final int WafaResultCode = 10;


    /**
     * Stores each non-null fix in the volatile fields. DOGPS_JS is posted only when both
     * coordinates are non-zero and a page callback is waiting; getLocation polls the fields
     * without that callback.
     */
    AMapLocationListener locationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation loc) {
            if (loc != null) {
                latitude = loc.getLatitude();
                longitude = loc.getLongitude();
                address = loc.getAddress();
                if (0.000000 != latitude && 0.000000 != longitude) {
                    if (!ActivityUtil.isNull(gpsCallBaceMeth)) {
                        handler.sendEmptyMessage(DOGPS_JS);
                    }
                }
            }

        }
    };


    /**
     * Request codes of the upload popup's album and camera options; onTakenPictureSend also
     * compares the photo code.
     */
    private static final int REQUEST_CODE_PHOTO_WEBVIEW = 95;
    private static final int REQUEST_CODE_CAMMER_WEBVIEW = 94;
    private static final int UPDATE_TITLE = 93;
    private static final int GET_PROCESSSTATE_URL = 26;
    /**
     * Copy of the process-state URL from the page, also put into ProcessStateFragment by
     * GET_PROCESSSTATE_URL.
     */
    private String process_state_url = "";
    private static final int GET_LOCAL = 92;
    private static final int CLEAR_UNRAAD = 91;
    private static final int DOGPS_JS = 90;
    /**
     * Instance constants, unlike the handler codes above; CAN_SHARE_MSG is a handler code too.
     */
    public final int DELETE_IMAGE = 89;
    public final int CAN_SHARE_MSG = 88;
    public final int LOCATION_FLAG = 11;

    /**
     * Bridge object registered as "showhtml"; the page sends its answers here. Its methods run on
     * the JavaScript bridge thread, so UI work goes through the handler, while plain fields such
     * as phrase are set here and read later.
     */
    public class WebViweFinishDo {

        /**
         * Created together with this object in initWebView on the main thread, so its logout call
         * runs there.
         */
        Handler loginOUtHandler = new Handler() {
            public void handleMessage(android.os.Message msg) {
                ActivityUtil.loginOutOrShowGeust();
            }

            ;
        };

        @JavascriptInterface
        public void doFiinish(String html) {

            if (html != null) {
                String error = "<pre style=\"word-wrap: break-word; white-space: pre-wrap;\">{\"error\":\"错误: 当前用户信息无效，请重新登录(005)\",\"errorno\":\"005\"}</pre>";
                if (error.equals(html)) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
                            webView.clearCache(true);
                        }
                    });
                    SharedPreferences.Editor editor = EMobileApplication.mPref.edit();
                    editor.putBoolean("autoLogin", false);
                    editor.commit();
                } else if (EMobileApplication.selfsecurity && html.contains("{\"error\":\"142\",\"errorno\":\"142\"}")) {
                    loginOUtHandler.sendEmptyMessage(100);
                }
            }
        }

        @JavascriptInterface
        public void getAllAttachmentsData(String context) {
            try {
                attachmentsList.clear();
                JSONArray jsonArray = new JSONObject(context).getJSONArray("fileattach");
                for (int i = 0; i < jsonArray.length(); i++) {
                    Attachment attachment = new Attachment();
                    JSONObject jobj = jsonArray.getJSONObject(i);
                    String fileTitle = jobj.getString("filetitle");
                    if (fileTitle == null || fileTitle.equals("")) {
                        continue;
                    }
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
            Message msg = new Message();
            msg.what = WEBVIEW_FINISHED;
            handler.sendMessage(msg);
        }

        @JavascriptInterface
        public void test(String context) {

        }

        @JavascriptInterface
        public void getRemarkLocation(String context) {
        }

        @JavascriptInterface
        public void reloadData(String context) {
            handler.sendEmptyMessage(CLEAR_UNRAAD);
        }

        @JavascriptInterface
        public void getRequestTitle(String context) {
            Message msg = new Message();
            msg.what = UPDATE_TITLE;
            msg.obj = context;
            handler.sendMessage(msg);
        }

        @JavascriptInterface
        public void getProcessStateUrl(String context) {
            Message msg = new Message();
            msg.what = GET_PROCESSSTATE_URL;
            msg.obj = context;
            handler.sendMessage(msg);
        }

        @JavascriptInterface
        public void getSignContetnFromSystem(String context) {
            // Stored directly; clickOperition reads it later on the main thread.
            signContetnFromSystem = context;

        }

        @JavascriptInterface
        public void workFlowBegin(String context) {
            if ("true".equals(context)) {
                Message msg = new Message();
                msg.what = FLOW_SATART;
                handler.sendMessage(msg);
            } else if ("false".equals(context) || "undefined".equals(context)) {

            } else if (context != null && context.startsWith("emobile:Message:")) {
                Message msg = new Message();
                msg.what = WORK_FLOW_TIP;
                msg.obj = context;
                handler.sendMessage(msg);
            } else {
                if (context != null && !"".equals(context)) {
                    Message msg = new Message();
                    msg.what = UPDATE_ELECT_IMAGE;
                    if ("markId:Empty".equals(context)) {
                        msg.obj = "markId:Empty";
                    } else {
                        msg.obj = Constants.serverAdd.replace("/client.do", "") + context;
                    }
                    handler.sendMessage(msg);
                }
            }
        }

        @JavascriptInterface
        public void submitResult(String content) {
            Message msg = new Message();
            msg.obj = content;
            msg.what = FLOW_DO_FINISH;
            handler.sendMessage(msg);
        }


        @JavascriptInterface
        public void getIsAnnexUpload(String context) {
            isAnnexUpload = context;
            Message msg = new Message();
            msg.what = UPDATE_POP_AnnexUpload;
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


        @JavascriptInterface
        public void getOptionUrl(String optionUrl) {

            // Starts the background load of the approval-log page whose URL the page built.
            loadOptionList(optionUrl);
        }

        @JavascriptInterface
        public void getCanShare(String context) {
            // New workflows skip the share decision.
            if (!isNewWorkFlow) {
                Message msg = new Message();
                msg.obj = context;
                msg.what = CAN_SHARE_MSG;
                handler.sendMessage(msg);
            }
        }

        @JavascriptInterface
        public void hasOperation(String hasOperation) {
            // Only "true" is forwarded, so canFlowOperation keeps its default false when the page
            // answers otherwise.
            if ("true".equals(hasOperation)) {
                Message msg = new Message();
                msg.obj = hasOperation;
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

        @JavascriptInterface
        public void getLocateStatus(String context) {
            isAddLocation = context;
        }


        @JavascriptInterface
        public void getOperation(final String operation) {
            // Parsing runs on the main thread through the handler, so the operation lists change
            // only on the thread that reads them.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        isHashForWard = false;
                        operationStr = operation;
                        JSONObject json = new JSONObject(operation);
                        // When "operations" is missing or empty, the "Urgeoperation" array is used
                        // instead.
                        JSONArray jsonArr = ActivityUtil.getArrDataFromJson(json, "operations");
                        if (jsonArr == null || jsonArr.length() == 0) {
                            jsonArr = ActivityUtil.getArrDataFromJson(json, "Urgeoperation");
                        }
                        operations.clear();
                        for (int i = 0; i < jsonArr.length(); i++) {
                            JSONObject jsonObject = jsonArr.getJSONObject(i);
                            OperationBean operationBean = new OperationBean();
                            operationBean.setName(ActivityUtil.getDataFromJson(jsonObject, "name"));
                            operationBean.setCallback(ActivityUtil.getDataFromJson(jsonObject, "callback"));
                            String type = ActivityUtil.getDataFromJson(jsonObject, "type");
                            operationBean.setType(type);

                            operationBean.setForwardoperationkey(ActivityUtil.getDataFromJson(jsonObject, "forwardoperationkey"));

                            // A type "4" operation becomes the quick-forward action and is kept
                            // out of operations.
                            if ("4".equals(type)) {
                                Message msg = new Message();
                                msg.what = QUICK_FORWARK;
                                msg.obj = operationBean;
                                handler.sendMessage(msg);
                                isHashForWard = true;
                            }
                            if (!"4".equals(type)) {
                                operations.add(operationBean);
                            }


                        }

                        JSONArray forwardoperationArr = ActivityUtil.getArrDataFromJson(json, "forwardoperation");
                        forwardoperation.clear();
                        if (forwardoperationArr != null && forwardoperationArr.length() > 0) {
                            // Only the first forward entry is kept, with its two page callback
                            // names.
                            JSONObject jsonObject = forwardoperationArr.getJSONObject(0);
                            OperationBean operationBean = new OperationBean();
                            operationBean.setName(ActivityUtil.getDataFromJson(jsonObject, "name"));
                            operationBean.setCallback(ActivityUtil.getDataFromJson(jsonObject, "callback"));
                            operationBean.setType(ActivityUtil.getDataFromJson(jsonObject, "type"));
                            operationBean.setCallbackFunction1(ActivityUtil.getDataFromJson(jsonObject, "callbackFunction1"));
                            operationBean.setCallbackFunction2(ActivityUtil.getDataFromJson(jsonObject, "callbackFunction2"));
                            forwardoperation.add(operationBean);
                        }

                        JSONArray monitorArray = ActivityUtil.getArrDataFromJson(json, "Monitoroperation");
                        mMonitorDatas.clear();
                        if (monitorArray != null && monitorArray.length() > 0) {
                            for (int i = 0; i < monitorArray.length(); i++) {
                                JSONObject jsonObject = monitorArray.getJSONObject(i);
                                OperationBean operationBean = new OperationBean();
                                operationBean.setName(ActivityUtil.getDataFromJson(jsonObject, "name"));
                                operationBean.setCallback(ActivityUtil.getDataFromJson(jsonObject, "callback"));
                                operationBean.setType(ActivityUtil.getDataFromJson(jsonObject, "type"));
                                mMonitorDatas.add(operationBean);
                            }
                            handler.sendEmptyMessage(SHOW_RIGHT_MENU);
                        }
                        // After the lists are rebuilt, flow_one and flow_two are bound and the
                        // bottom buttons are sent again.
                        handler.sendEmptyMessage(FlOW_SHOW_ONE);
                        updateBottomMenu(operations);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Loads one approval-log page on a new thread and asks for 80 by 80 images. It posts
     * UPDATA_LIST_VIEW for a non-empty first page and MORE_LIST_VIEW otherwise. On failure it ends
     * the refresh or load-more and shows a toast.
     */
    private void loadOptionList(final String optionUrl) {

        if (optionUrl == null || "".equals(optionUrl)) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    EMobileHttpClient client = EMobileHttpClient.getInstance(activity);
                    String urlHead = Constants.serverAdd.replace("/client.do", "");
                    String url = urlHead + optionUrl +
                            "&imageWidth=80" +
                            "&imageHeight=80";
                    JSONObject json = client.getAndGetJson(url);

                    // Stored before the message is posted, so the handler sees the new ishavenext
                    // value.
                    ishavenext = ActivityUtil.getDataFromJson(json, "ishavenext");

                    JSONArray jsonArr = ActivityUtil.getArrDataFromJson(json, "logs");
                    final List<OptionApproveBean> loaded = new ArrayList<OptionApproveBean>();
                    String currLoginId = "";
                    if (Constants.contactItem != null) {
                        currLoginId = Constants.contactItem.id;
                    }
                    for (int i = 0; i < jsonArr.length(); i++) {
                        JSONObject jsonObj = jsonArr.getJSONObject(i);
                        OptionApproveBean opertionApprove = new OptionApproveBean();
                        opertionApprove.setOperatorId(ActivityUtil.getDataFromJson(jsonObj, "operatorId"));
                        opertionApprove.setNodeName(ActivityUtil.getDataFromJson(jsonObj, "nodeName"));
                        opertionApprove.setOperatorDept(ActivityUtil.getDataFromJson(jsonObj, "operatorDept"));
                        opertionApprove.setRemarkLocation(ActivityUtil.getDataFromJson(jsonObj, "remarkLocation"));
                        String operatorName;
                        // Entries written by the logged-in user show the localised "me" text
                        // instead of the operator's name.
                        if (!ActivityUtil.isNull(currLoginId) && currLoginId.equals(opertionApprove.getOperatorId())) {
                            operatorName = getString(R.string.me);
                        } else {
                            operatorName = ActivityUtil.getDataFromJson(jsonObj, "operatorName");
                        }
                        opertionApprove.setOperatorName(operatorName);
                        String date = ActivityUtil.getDataFromJson(jsonObj, "operateDate");
                        String time = ActivityUtil.getDataFromJson(jsonObj, "operateTime");
                        // Date and time are joined with a space before CalUtil formats them for
                        // display.
                        opertionApprove.setOperateTime(CalUtil.transTimeStr(date + " " + time));
                        opertionApprove.setRemark(ActivityUtil.getDataFromJson(jsonObj, "remark").replace("&reg;", "®"));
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

                    // An empty first page goes to MORE_LIST_VIEW, so the suggestions header is not
                    // added.
                    if (pageindex == null && !loaded.isEmpty()) {
                        Message msg = new Message();
                        msg.what = UPDATA_LIST_VIEW;
                        msg.obj = loaded;
                        handler.sendMessage(msg);
                    } else {
                        Message msg = new Message();
                        msg.what = MORE_LIST_VIEW;
                        msg.obj = loaded;
                        handler.sendMessage(msg);
                    }
                    // Updated after posting, so loadMore uses the server's next page index.
                    pageindex = ActivityUtil.getDataFromJson(json, "pageindex");
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.post(new Runnable() {
                        public void run() {
                            // The failure handling uses pageindex to tell a failed refresh from a
                            // failed load-more.
                            if (pageindex == null) {
                                listView.onRefreshComplete();
                            } else {
                                listView.loadMoreCompleted(null);
                            }
                            ActivityUtil.DisplayToast(activity, "加载失败");
                        }
                    });
                }
            }
        }).start();

    }


    @Override
    public void onDestroy() {
        if (adapter != null) {
            adapter.getLoacaPath().clear();
            adapter.getLocalPause().clear();
            for (Map.Entry<Integer, MediaPlayer> play : adapter.getLocalPlay().entrySet()) {
                if (play.getValue().isPlaying()) {
                    play.getValue().stop();
                }
                play.getValue().release();
            }
            adapter.getLocalPlay().clear();
        }
        if (this.upLoad != null) {
            this.upLoad.clear();
        }
        if (this.pictureUpload != null) {
            pictureUpload.clear();
        }
        if (menuWindow != null) {
            menuWindow.getSignContent().setText("");
        }
        // satueUrl is cleared only when mPathList is non-null; pictureUrl is cleared either way.
        if (mPathList != null) {
            satueUrl = null;
        }

        pictureUrl = null;
        if (locationUtil != null) {
            locationUtil.destroyLocation();
            locationUtil = null;
        }
        HandSighManager manager = HandSighManager.getInstance();
        manager.removeAll();
        super.onDestroy();

    }

    /**
     * 获取转发相应的render数据
     *
     * @param key
     */
    private void updateForwardOperation(String key) {
        try {
            if (!ActivityUtil.isNull(operationStr)) {
                JSONObject json = new JSONObject(operationStr);
                JSONArray forwardoperationArr = ActivityUtil.getArrDataFromJson(json, key);
                forwardoperation.clear();
                if (forwardoperationArr != null && forwardoperationArr.length() > 0) {
                    JSONObject jsonObject = forwardoperationArr.getJSONObject(0);
                    OperationBean operationBean = new OperationBean();
                    operationBean.setName(ActivityUtil.getDataFromJson(jsonObject, "name"));
                    operationBean.setCallback(ActivityUtil.getDataFromJson(jsonObject, "callback"));
                    operationBean.setType(ActivityUtil.getDataFromJson(jsonObject, "type"));
                    operationBean.setCallbackFunction1(ActivityUtil.getDataFromJson(jsonObject, "callbackFunction1"));
                    operationBean.setCallbackFunction2(ActivityUtil.getDataFromJson(jsonObject, "callbackFunction2"));
                    forwardoperation.add(operationBean);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sends one message for each of the first three operations, at most. The last of them has arg2
     * 1, and one more message with arg1 3 follows when there are more. With five operations: arg1
     * 0, 1, 2 (arg2 1 on 2), then 3. No operations sends arg1 -1 with arg2 1.
     */
    private void updateBottomMenu(List<OperationBean> operations) {
        if (!operations.isEmpty()) {
            int count;
            if (operations.size() > 3) {
                count = 3;
            } else {
                count = operations.size();
            }
            for (int i = 0; i < count; i++) {
                Message msg = new Message();
                msg.what = UPDATA_BOTTOM_BUTTOM;
                msg.arg1 = i;
                if (i == count - 1) {
                    msg.arg2 = 1;
                }
                msg.obj = operations.get(i);
                handler.sendMessage(msg);
            }
            if (operations.size() > 3) {
                Message msg = new Message();
                msg.arg1 = 3;
                msg.what = UPDATA_BOTTOM_BUTTOM;
                handler.sendMessage(msg);
            }
        } else {
            Message msg = new Message();
            msg.what = UPDATA_BOTTOM_BUTTOM;
            msg.arg1 = -1;
            msg.arg2 = 1;
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisiableItem, int visibleItemCount, int totalItemCount) {
        // Up to three rows visible from the top: first 0 with 3 visible gives 3, so the floating
        // bar shows and the second header hides.
        if (firstVisiableItem + visibleItemCount <= 3) {
            if (flow_suggest_bottom.getVisibility() == View.INVISIBLE) {
                flow_suggest_bottom.setVisibility(View.VISIBLE);
            }
            if (headViewSecond.getVisibility() == View.VISIBLE) {
                headViewSecond.setVisibility(View.INVISIBLE);
            }
        } else {
            if (flow_suggest_bottom.getVisibility() == View.VISIBLE) {
                flow_suggest_bottom.setVisibility(View.INVISIBLE);
            }
            if (headViewSecond.getVisibility() == View.INVISIBLE) {
                headViewSecond.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Assigned by UPDATA_LIST_VIEW before that message registers the scroll listener, so onScroll
     * has it available.
     */
    private View headViewSecond;

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public View leftMenuId() {
        return null;
    }

    @Override
    public void firstNotLoadedDestroy() {

    }

    @Override
    public void updateMenu() {

    }

    /**
     * Passes WebView downloads to DownLoadActivity unless the fragment is paused. PDF downloads
     * return under request code 1111 so an annotated copy can be uploaded.
     */
    private class MyWebViewDownLoadListener implements DownloadListener {
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {

            if (!isFragmentVisible) {
                return;
            }
            Intent intent = new Intent(activity, DownLoadActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Links outside /mobile/plugin get the WebView's cookies for that URL, so the download
            // request carries the same session.
            if (!url.contains("/mobile/plugin")) {
                CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(getActivity());
                cookieSyncManager.sync();
                CookieManager cookieManager = CookieManager.getInstance();
                String cookie = cookieManager.getCookie(url);
                intent.putExtra("cookie", cookie);
            }
            intent.putExtra("url", url);
            intent.putExtra("extension", ContentTypeToExtension.TranContentType(mimetype));

            // The file name comes from the "filename" parameter of the lowercased URL.
            String fileName = ActivityUtil.getRequestParameterForUrl(url.toLowerCase(Locale.getDefault()), "filename");
            if (fileName != null && fileName.endsWith(".pdf")) {
                // 链接中带 isEdit=0 时以只读方式打开pdf
                boolean isOnlyReadMode = false;
                if (url.toString().contains("isEdit")) {
                    if (url.toString().contains("isEdit=0")) {
                        isOnlyReadMode = true;
                    } else if (url.toString().contains("isEdit=1")) {
                        isOnlyReadMode = false;
                    }
                }
                intent.putExtra("isOnlyReadMode", isOnlyReadMode);
                startActivityForResult(intent, 1111);

            } else {
                activity.startActivity(intent);
            }
        }
    }

    /**
     * Shared by several uploads: written on worker threads and read in their callbacks. Uploads
     * that overlap overwrite one another's value.
     */
    private String uploadKey;

    /**
     * Uploads an edited document or a cebx file and then calls jsMethod(fileId, docId,
     * 'emobile:upload:key'). When the server returns no key, the locally generated one is sent. A
     * progress dialog stays up until either callback runs.
     */
    private void uploadcebx(final String path) {
        if (path != null) {
            try {
                activity.showProgrssDialog("正在上传...", "请稍等...");
                EMobileTask.doAsync(getActivity(), null, null, new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        uploadKey = StringUtil.getUid();
                        EMobileHttpClient client = EMobileApplication.mClient;
                        String url = Constants.serverAdd + "?sessionkey=" + Constants.sessionKey;
                        Map<String, String> params = new HashMap<String, String>();
                        String uploadContentType = "image/png";
                        String filename = ActivityUtil.getFileNamefromPath(path);
                        if (StringUtil.isNotEmpty(filename)) {
                            params.put("uploadFileName", URLEncoder.encode(filename, "utf-8"));
                        } else {
                            params.put("uploadFileName", URLEncoder.encode(path, "utf-8"));
                        }
                        params.put("uploadContentType", uploadContentType);
                        params.put("uploadKey", uploadKey);
                        params.put("method", "upload");

                        JSONArray jsonArray = client.uploadMediaFile(url, params, new File(path)).getJSONArray("upload");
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
                    @Override
                    public void onCallback(String pCallbackValue) {
                        String jss = jsMethod + "('" + fileId + "' ," + "'" + docId + "' ,'emobile:upload:" + uploadKey + "');";
                        webView.loadUrl("javascript:"
                                + jss);
                        if (upLoadPop != null && upLoadPop.isShowing()) {
                            upLoadPop.dismiss();
                        }
                        FlowFragment.this.activity.dismissProgrssDialog();
                    }
                }, new Callback<Exception>() {
                    @Override
                    public void onCallback(Exception pCallbackValue) {
                        FlowFragment.this.activity.dismissProgrssDialog();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
