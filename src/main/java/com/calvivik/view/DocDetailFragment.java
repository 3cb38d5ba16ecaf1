/*
 * Shows one document's detail screen inside the pad layout. Once the view exists, a background
 * task fetches the document's JSON from the server and builds a DocDetailBean holding metadata and
 * a list of attachment maps. The result fills the header views, adds attachment rows and a WebView
 * that loads the document's view URL; the first finished page load flips the switcher to the
 * content and enables the share and praise buttons. The menu, delete, favourite and praise actions
 * each call the server and update the bean or counters on success, and onActivityResult folds
 * counts back from the feedback screen. The AsyncTask fields are restarted on reuse and cancelled
 * in onDestroy.
 */
package com.calvivik.view;

import android.app.Activity;
import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources.NotFoundException;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebSettings.RenderPriority;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;
import android.widget.ZoomButtonsController;

import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.R;
import com.calvivik.pad.WorkCenterPadActivity;
import com.calvivik.view.AsynImage.cache.ImageLoader;
import com.calvivik.view.base.BaseFragment;
import com.calvivik.view.bean.DocDetailBean;
import com.calvivik.view.http.EMobileHttpClient;
import com.calvivik.view.sqlite.SQLTransaction;
import com.calvivik.view.task.Callback;
import com.calvivik.view.task.EMobileTask;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.Constants;
import com.calvivik.view.util.ContentTypeToExtension;
import com.calvivik.view.util.JSonUtil;
import com.calvivik.view.util.StringUtil;
import com.calvivik.view.widget.TouchyWebView;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;

import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DocDetailFragment extends BaseFragment implements
        OnClickListener {
    /**
     * Root view inflated in onCreateView; the private findViewById helper searches only inside it,
     * so no lookups work before onCreateView has run.
     */
    private View view;
    /**
     * Anchor whose on-screen position decides where the menu popup is placed.
     */
    private View topBar;
    private ImageView scal_image;

    /**
     * Read from the fragment arguments and put into every request URL this class builds: load,
     * delete, favourite, praise and attachment download.
     */
    private String documentid;

    /**
     * Created only after the detail data arrives, so it is null until then; the back button checks
     * for that before hiding it.
     */
    private TouchyWebView webView;

    private LinearLayout content_layout;

    private View detailLayout;

    private ImageView expandTool;

    private TextView title;
    private TextView ownerName;
    private TextView readedSum;
    private TextView feedbackSum;

    private ImageView userinfoHeader;

    private TextView lastModifier;

    private TextView lastModifierData;

    private TextView creator;
    private TextView creatordate;

    private TextView directory;

    /**
     * Flipped exactly once, on the first onPageFinished, to replace the loading child with the
     * content.
     */
    private ViewSwitcher mSwitcher;

    /**
     * Stays null until a load returns a bean; the menu, favourite and delete code dereference it
     * without checks, so they rely on the menu button being enabled only after loading.
     */
    private DocDetailBean detailBean;

    /**
     * Kept so that init and onDestroy can cancel a running load before it posts results to a dead
     * view.
     */
    private AsyncTask<Void, Void, DocDetailBean> task;

    private AsyncTask<Void, Void, String> deleteTask;

    /**
     * Rebuilt from scratch on every menu tap, so it always reflects the bean's current favourite
     * and delete permissions.
     */
    private PopupWindow menuPopupWindow;

    /**
     * Set in initDataView from R.id.menu and made visible with a click listener only when the page
     * first finishes loading.
     */
    private View share;

    private AsyncTask<Void, Void, Object> shareTask;
    private AsyncTask<Void, Void, String> favorTask;

    // 是否要分享
    private boolean isToShare;
    /**
     * Passed unchanged to addFlags on the feedback intent.
     */
    private final int flags = 1;

    /**
     * Comes from the isAllScreen argument. When true, the scale toggle is hidden and the back
     * button leaves the centre panel alone.
     */
    private boolean isAllScreen;

    private RelativeLayout scal_layout;

    // 点赞
    private ImageView praise;

    private TextView praise_sum_text;

    /**
     * Initialised from the size of the praise users array and then moved by one on each successful
     * praise toggle or feedback sync.
     */
    private int praise_sum;

    /**
     * Written on the load task's background thread from praiseInfo.isPraise, and read on the UI
     * thread to choose the icon and the praise/unpraise operation.
     */
    private boolean isPraiseed;

    /**
     * Present when the document was opened from a shared chat message; it switches the load URL to
     * the chat-share form carrying the sharer id.
     */
    private Message share_Msg;

    /**
     * User ids of everyone who praised the document. Cleared and refilled on each successful load
     * and handed to the member list when the count is tapped.
     */
    private ArrayList<String> userList = new ArrayList<String>();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated without a parent; the layout params come from wherever the fragment manager
        // attaches the view.
        view = inflater.inflate(R.layout.doc_detail_layout, null);
        topBar = findViewById(R.id.we_chat_top);
        // Arguments are read without a null check, so the fragment must always be created with a
        // Bundle.
        Bundle mArgument = getArguments();
        isAllScreen = mArgument.getBoolean("isAllScreen", false);
        share_Msg = (Message) mArgument.getParcelable("Share_Msg");
        documentid = mArgument.getString("documentid");

        findViewById(R.id.back).setOnClickListener(this);
        content_layout = (LinearLayout) findViewById(R.id.content_layout);
        title = (TextView) findViewById(R.id.doc_detail_title);
        ownerName = (TextView) findViewById(R.id.owner_name);
        readedSum = (TextView) findViewById(R.id.readed_sum);
        feedbackSum = (TextView) findViewById(R.id.feedback_sum);
        feedbackSum.setOnClickListener(this);
        lastModifier = (TextView) findViewById(R.id.last_modifier);
        lastModifierData = (TextView) findViewById(R.id.last_modifier_data);
        creator = (TextView) findViewById(R.id.creator);
        creatordate = (TextView) findViewById(R.id.creator_date);

        directory = (TextView) findViewById(R.id.directory);
        userinfoHeader = (ImageView) findViewById(R.id.userinfo_icon);
        detailLayout = findViewById(R.id.create_detail_layout);
        expandTool = (ImageView) findViewById(R.id.expand_tool);
        expandTool.setOnClickListener(this);
        findViewById(R.id.feed_back_btn).setOnClickListener(this);

        mSwitcher = (ViewSwitcher) findViewById(R.id.detail_switcher);
        scal_layout = (RelativeLayout) view.findViewById(R.id.scal_layout);
        // The null check lets a layout without the scale control still inflate. When it exists, it
        // is shown and clickable only outside all-screen mode.
        if (scal_layout != null) {
            if (!isAllScreen) {
                scal_layout.setVisibility(View.VISIBLE);
                scal_layout.setOnClickListener(this);
            } else {
                scal_layout.setVisibility(View.GONE);
            }
        }
        scal_image = (ImageView) view.findViewById(R.id.scal_image);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loading starts here rather than in onCreateView, so every view the task's callbacks
        // touch is already looked up.
        init();
    }

    /**
     * Looks only inside the fragment's own root view, so ids from the hosting activity are never
     * matched.
     */
    private View findViewById(int id) {
        return view.findViewById(id);
    }

    /**
     * Builds the document WebView in code, configures agent, images, cache, zoom, JavaScript
     * bridge and download handling, and inserts it as child 0 of content_layout so it sits above
     * the attachment area.
     */
    @SuppressWarnings("deprecation")
    private void initWebView() {
        webView = new TouchyWebView(activity);
        webView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        // Any exception while building the custom agent string is printed, and the WebView keeps
        // its default agent.
        try {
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

        // 页面加载完成前是否阻止网络图片，加载完成后统一放开
        if (Build.VERSION.SDK_INT < 19) {
            webView.getSettings().setBlockNetworkImage(false);
        } else {
            webView.getSettings().setBlockNetworkImage(true);
        }
        webView.getSettings().setRenderPriority(RenderPriority.HIGH);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webView.getSettings().setSavePassword(false);
        webView.getSettings().setJavaScriptEnabled(true);
        // LOAD_NO_CACHE makes each open fetch the document page fresh from the server.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setBuiltInZoomControls(true);
        disableZoomController(webView);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        // The name "showhtml" must match the window.showhtml reference in the javascript: URL run
        // from onPageFinished.
        webView.addJavascriptInterface(new WebViweFinishDo(), "showhtml");
        webView.setDownloadListener(new MyWebViewDownLoadListener());
        webView.setWebViewClient(new WebViewClient() {
            // Per-client guard so that the switcher flip and the share/praise setup run only once,
            // even though onPageFinished fires again for later navigations in this WebView.
            boolean isShowNext;

            @Override
            public void onPageFinished(WebView view, String url) {
                // Lifts the image block set in initWebView for API 19 and above; on older versions
                // it is already false.
                webView.getSettings().setBlockNetworkImage(false);
                super.onPageFinished(view, url);
                if (!isShowNext) {
                    isShowNext = !isShowNext;
                    mSwitcher.showNext();
                    // 分享
                    share.setVisibility(View.VISIBLE);
                    share.setOnClickListener(DocDetailFragment.this);
                    // The praise button gets its listener only under the same three conditions
                    // that make initDataView assign praise_sum_text, so praiseClick can update
                    // that text view safely.
                    if (detailBean != null && detailBean.isCanreply() && Constants.config.hasPraise) {
                        // 点赞
                        praise.setVisibility(View.VISIBLE);
                        praise.setOnClickListener(DocDetailFragment.this);
                    }
                }
                // Runs the page's own window.reloadData() and passes its return value to the
                // bridge's reloadData method.
                view.loadUrl("javascript:window.showhtml.reloadData(window.reloadData());");
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                try {
                    handler.cancel();
                    activity.dismissProgrssDialog();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // Any request whose URL contains .googleapis.com gets an empty response instead of
                // going to the network, so such page resources never load.
                if (url.contains(".googleapis.com")) {
                    return new WebResourceResponse(null, null, null);
                } else
                    return super.shouldInterceptRequest(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        content_layout.addView(webView, 0);
    }

    private void webViewLoadUrl(String url) {
        webView.loadUrl(url);
    }

    // 禁用缩放控制
    private void disableZoomController(WebView webView) {
        // From API 11, hiding the on-screen zoom buttons is a plain setting, and pinch zoom stays
        // on through setBuiltInZoomControls. Older versions fall back to reflection.
        if (Build.VERSION.SDK_INT >= 11) {
            webView.getSettings().setDisplayZoomControls(false);
        } else {
            getControlls();
        }
    }

    // 通过反射获取缩放按钮控制器
    private void getControlls() {
        try {
            Class<?> webview = Class.forName("android.webkit.WebView");
            Method method = webview.getMethod("getZoomButtonsController");
            ZoomButtonsController controller = (ZoomButtonsController) method
                    .invoke(webView);
            controller.getContainer().setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels any running load before starting a new one, so only the latest result reaches
     * onPostExecute.
     */
    private void init() {
        if (task != null) {
            task.cancel(true);
            task = null;
        }
        task = new AsyncTask<Void, Void, DocDetailBean>() {

            @Override
            protected DocDetailBean doInBackground(Void... params) {
                JSONObject dataObject = null;
                String url = "";
                String jsp = "getDocJSON.jsp";
                try {
                    // With the praise feature on, the reply-aware endpoint is used, and its
                    // response is expected to carry praiseInfo.
                    if (Constants.config.hasPraise){
                        jsp = "reply/getDocReplyJSONForData.jsp";
                    }
                    if (share_Msg == null) {
                        // The base is serverAdd with "/client.do" removed. For documentid 42
                        // without a shared message, the path becomes
                        // /mobile/plugin/2/getDocJSON.jsp?operation=doc&documentid=42.
                        url = Constants.serverAdd.replace("/client.do", "")
                                + "/mobile/plugin/2/" + jsp
                                + "?operation=doc&documentid="
                                + documentid;
                    } else {
                        // The sharer id is the part of the sender id before the first "|". A
                        // sender id without "|" makes substring throw, which lands in the catch
                        // below and leaves dataObject null.
                        String rongId = share_Msg.getSenderUserId();
                        int index = rongId.indexOf("|");
                        String id = rongId.substring(0, index);
                        // Discussion-group shares also pass the group as sharegroupid. Without the
                        // praise feature, the operation=doc parameter is left out.
                        if (share_Msg.getConversationType() == Conversation.ConversationType.DISCUSSION) {
                            if (Constants.config.hasPraise){
                                url = Constants.serverAdd.replace("/client.do", "")
                                        + "/mobile/plugin/2/" + jsp
                                        + "?operation=doc&documentid="
                                        + documentid + "&isfromchatshare=1&sharer=" + id + "&sharegroupid=" + share_Msg.getTargetId();
                            }else{
                                url = Constants.serverAdd.replace("/client.do", "")
                                        + "/mobile/plugin/2/" + jsp
                                        + "?documentid="
                                        + documentid + "&isfromchatshare=1&sharer=" + id + "&sharegroupid=" + share_Msg.getTargetId();
                            }
                        } else {
                            if (Constants.config.hasPraise){
                                url = Constants.serverAdd.replace("/client.do", "")
                                        + "/mobile/plugin/2/" + jsp
                                        + "?operation=doc&documentid="
                                        + documentid + "&isfromchatshare=1&sharer=" + id;
                            }else{
                                url = Constants.serverAdd.replace("/client.do", "")
                                        + "/mobile/plugin/2/" + jsp
                                        + "?documentid="
                                        + documentid + "&isfromchatshare=1&sharer=" + id;
                            }
                        }
                    }
                    dataObject = EMobileHttpClient.getInstance(activity).getAndGetJson(url);
                } catch (Exception e) {
                    // On failure, a toast is posted to the UI thread only while the fragment is
                    // still added, because getString needs an attached fragment. dataObject stays
                    // null, so null is returned and nothing is shown.
                    try {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // 其实是得不到结果，getString需要先用isAdded()
                                if (isAdded()) {
                                    Toast.makeText(getActivity(), getString(R.string.failed_to_get_data_form_server), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });

                        e.printStackTrace();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
                DocDetailBean bean = null;
                // A response with exactly two keys, one of them "error", counts as a server error.
                // Everything else non-null is parsed as document data.
                if (dataObject != null && !(dataObject.length() == 2 && dataObject.has("error"))) {
                    // 点赞
                    try {
                        // getJSONObject throws when praiseInfo is missing; the catch keeps the
                        // previous praise state and count, and parsing continues.
                        JSONObject praises = dataObject.getJSONObject("praiseInfo");
                        if (praises != null) {
                            isPraiseed = "1".equals(ActivityUtil.getDataFromJson(praises, "isPraise"));
                            JSONArray usersJosnArray = praises.getJSONArray("users");
                            // The praise count is simply the number of entries in users, e.g.
                            // three user objects give praise_sum 3.
                            praise_sum = usersJosnArray.length();
                            userList.clear();
                            for (int i = 0; i < usersJosnArray.length(); i++) {
                                JSONObject item = usersJosnArray.getJSONObject(i);
                                userList.add(ActivityUtil.getDataFromJson(item, "userid"));
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    bean = new DocDetailBean();
                    bean.setTitle(JSonUtil.getString(dataObject, "docsubject"));
                    bean.setIsfavourite(JSonUtil.getString(dataObject, "isfavourite").equals("true"));
                    bean.setCanreply(JSonUtil.getString(dataObject, "canreply").equals("true"));
                    bean.setViewurl(JSonUtil.getString(dataObject, "viewurl"));
                    bean.setContenturl(JSonUtil.getString(dataObject, "contenturl"));
                    bean.setCreator(JSonUtil.getString(dataObject, "doccreatername"));
                    bean.setCreatedDate(JSonUtil.getString(dataObject, "doccreatedate"));
                    bean.setCreatedTime(JSonUtil.getString(dataObject, "doccreatetime"));
                    bean.setLastModifiedDate(JSonUtil.getString(dataObject, "doclastmoddate"));
                    bean.setLastModifiedTime(JSonUtil.getString(dataObject, "doclastmodtime"));
                    bean.setLastModifier(JSonUtil.getString(dataObject, "doclastmodusername"));
                    bean.setOwnerId(JSonUtil.getString(dataObject, "ownerid"));
                    bean.setOwnerName(JSonUtil.getString(dataObject, "ownername"));
                    bean.setReadedSum(JSonUtil.getString(dataObject, "readcount"));
                    bean.setFeedbackSum(JSonUtil.getString(dataObject, "replaydoccount"));
                    bean.setDirectory(JSonUtil.getString(dataObject, "allparentname"));
                    JSONArray contentArray = JSonUtil.getJSONArray(dataObject, "contentlist");
                    JSONArray attachmentArray = JSonUtil.getJSONArray(dataObject, "attachmentlist");
                    bean.setOwnerHeaderUrl(JSonUtil.getString(dataObject, "ownerurl"));
                    bean.setCandel(JSonUtil.getString(dataObject, "candel"));
                    // Content files and attachments share one list, content entries first, and
                    // each becomes a map with the same keys.
                    ArrayList<Map<String, String>> items = new ArrayList<Map<String, String>>();

                    if (contentArray != null && contentArray.length() > 0) {
                        for (int i = 0; i < contentArray.length(); i++) {
                            JSONObject item = null;
                            try {
                                // An entry that is not a JSON object is printed and skipped, so
                                // the list can be shorter than the array.
                                item = contentArray.getJSONObject(i);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (item != null) {
                                Map<String, String> map = new HashMap<String, String>();
                                // 以字节为单位
                                int fileSize = NumberUtils.toInt(JSonUtil.getString(item, "imagefilesize"), 0);
                                map.put("file_byte_size", fileSize + "");
                                // Whole units with integer division: 1572864 bytes gives
                                // 1572864/1024/1024 = 1 and "1M", 2048 gives "2K", and exactly
                                // 1024 is not above the limit, so it stays "1024".
                                if (fileSize > 1024 * 1024) {
                                    fileSize = fileSize / 1024 / 1024;
                                    map.put("file_size", fileSize + "M");
                                } else if (fileSize > 1024) {
                                    fileSize = fileSize / 1024;
                                    map.put("file_size", fileSize + "K");
                                } else {
                                    map.put("file_size", fileSize + "");
                                }

                                map.put("file_name", JSonUtil.getString(item, "imagefilename"));
                                map.put("file_type", JSonUtil.getString(item, "docfiletype"));
                                map.put("imagefileid", JSonUtil.getString(item, "imagefileid"));
                                items.add(map);
                            }
                        }
                    }
                    if (attachmentArray != null && attachmentArray.length() > 0) {
                        for (int i = 0; i < attachmentArray.length(); i++) {
                            JSONObject item = null;
                            try {
                                item = attachmentArray.getJSONObject(i);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (item != null) {
                                Map<String, String> map = new HashMap<String, String>();
                                // 以字节为单位
                                int fileSize = NumberUtils.toInt(JSonUtil.getString(item, "imagefilesize"), 0);
                                map.put("file_byte_size", fileSize + "");
                                if (fileSize > 1024 * 1024) {
                                    fileSize = fileSize / 1024 / 1024;
                                    map.put("file_size", fileSize + "M");
                                } else if (fileSize > 1024) {
                                    fileSize = fileSize / 1024;
                                    map.put("file_size", fileSize + "K");
                                } else {
                                    map.put("file_size", fileSize + "");
                                }

                                map.put("file_name", JSonUtil.getString(item, "imagefilename"));
                                map.put("file_type", JSonUtil.getString(item, "docfiletype"));
                                map.put("imagefileid", JSonUtil.getString(item, "imagefileid"));
                                items.add(map);
                            }
                        }
                    }
                    bean.setItems(items);
                } else if (dataObject != null && dataObject.length() == 2) {
                    try {
                        final String error = dataObject.getString("error");
                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                activity.DisplayToast(error);
                                activity.finish();
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return bean;
            }

            @Override
            protected void onPostExecute(DocDetailBean result) {
                // A null result, whether from a failed request or an error response, leaves the
                // screen as it is.
                if (result != null) {
                    detailBean = result;
                    String url = Constants.serverAdd.replace("/client.do", "") + result.getViewurl();
                    // Without reply permission, the whole bottom bar with the feedback button is
                    // hidden.
                    if (!detailBean.isCanreply()) {
                        findViewById(R.id.bottom_layout).setVisibility(View.GONE);
                    }
                    // initDataView must run before the WebView loads, because onPageFinished uses
                    // the share and praise views that initDataView looks up.
                    initDataView();
                    // The argument is true when the bean has no content or attachment items, so
                    // attachment rows are added only when there is something to list.
                    addWebView(!(detailBean.getItems()!=null && detailBean.getItems().size()!=0));
                    webViewLoadUrl(url);
                }
                super.onPostExecute(result);
            }

        };
        task.execute();
    }

    /**
     * Attachment rows go into attach_layout before the WebView is created; the WebView itself is
     * always added.
     */
    private void addWebView(boolean isNoAttachMent) {
        if (!isNoAttachMent) {
            LinearLayout childLayout = (LinearLayout) findViewById(R.id.attach_layout);
            addAttachmentViews(childLayout);
        }
        initWebView();
    }

    /**
     * Fills the header from detailBean and sets up the share, praise and praise-count views. It is
     * called only from onPostExecute with a non-null bean, which the unchecked getters below rely
     * on.
     */
    private void initDataView() {
        share = findViewById(R.id.menu);
        // 获赞
        praise = (ImageView) findViewById(R.id.praise);
        // Praise is hidden when replies are not allowed, and onPageFinished later shows it only
        // when both replies and the praise feature are on.
        if (detailBean == null || !detailBean.isCanreply()) {
            praise.setVisibility(View.GONE);
        }
        if (isPraiseed) {
            praise
                    .setImageResource(R.drawable.praised_white);
        }

        // The count view is set up only with the praise feature on and replies allowed. The inner
        // check repeats the outer condition, so its else branch is never taken here.
        if (Constants.config.hasPraise && detailBean != null && detailBean.isCanreply()) {
            praise_sum_text = (TextView) findViewById(R.id.praise_sum);
            if (detailBean != null && detailBean.isCanreply()) {
                praise_sum_text.setVisibility(View.VISIBLE);
                praise_sum_text.setText("(" + praise_sum + ")");
                praise_sum_text.setOnClickListener(this);
            } else {
                praise_sum_text.setVisibility(View.GONE);
            }
        }
        if(detailBean == null || !detailBean.isCanreply()) {
        	feedbackSum.setVisibility(View.GONE);
        }
        title.setText(detailBean.getTitle());
        ownerName.setText(detailBean.getOwnerName());
        readedSum.setText("(" + detailBean.getReadedSum() + ")");
        feedbackSum.setText("(" + detailBean.getFeedbackSum() + ")");
        lastModifier.setText(detailBean.getLastModifier());
        // Date and time arrive as separate fields and are joined with a single space.
        lastModifierData.setText(detailBean.getLastModifiedDate() + " " + detailBean.getLastModifiedTime());
        creator.setText(detailBean.getCreator());
        creatordate.setText(detailBean.getCreatedDate() + " " + detailBean.getCreatedTime());
        directory.setText(detailBean.getDirectory());
        // The loading placeholder stays when the owner has no avatar URL.
        userinfoHeader.setImageResource(R.drawable.widget_dface_loading);

        if (detailBean.getOwnerHeaderUrl() != null && detailBean.getOwnerHeaderUrl().trim().length() > 0) {
            // Here only "client" is replaced, so a serverAdd ending in /client.do becomes
            // /downloadpic.do, and the owner URL is passed as a thumbnail request.
            String imageUrl = Constants.serverAdd.replace("client", "downloadpic")
                    + "?url=" + detailBean.getOwnerHeaderUrl() + "&thumbnail=1";
            ImageLoader mImageLoader = ImageLoader.getInstance(activity);
            mImageLoader.DisplayImage(imageUrl, userinfoHeader, false);
        }
    }

    /**
     * Adds one vertical, bottom-aligned container to the given layout, and inflates one clickable
     * row per item in detailBean's list, showing icon, name and formatted size.
     */
    private void addAttachmentViews(LinearLayout detailContent) {
        LinearLayout parentLayout = new LinearLayout(activity);
        parentLayout.setGravity(Gravity.BOTTOM);
        parentLayout.setOrientation(LinearLayout.VERTICAL);
        detailContent.addView(parentLayout, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));

        ArrayList<Map<String, String>> items = detailBean.getItems();
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                final Map<String, String> map = items.get(i);
                View item = LayoutInflater.from(activity).inflate(R.layout.doc_detail_item, null);
                ImageView iconImageView = (ImageView) item.findViewById(R.id.left_icon);
                // 设置图片对应后缀名的icon
                iconImageView.setImageResource(ActivityUtil.getResoureID(map.get("file_name").trim().toLowerCase()));
                TextView docName = (TextView) item.findViewById(R.id.doc_name);
                docName.setText(map.get("file_name"));
                TextView docSize = (TextView) item.findViewById(R.id.doc_size);
                docSize.setText(map.get("file_size"));
                // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: each row fills the width and wraps
                // its height.
                parentLayout.addView(item, new LayoutParams(
                        -1, -2));
                item.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(activity, DownLoadActivity.class);
                        // The download URL uses the same stripped base plus download.do with the
                        // file id and the URL-encoded name, e.g. fileid 7 and "a b.doc" give
                        // fileid=7&filename=a+b.doc.
                        String downUrl = Constants.serverAdd.replace("/client.do",
                                "")
                                + "/download.do?fileid="
                                + map.get("imagefileid")
                                + "&filename="
                                + URLEncoder.encode(map.get("file_name"));
                        intent.putExtra("url", downUrl);
                        // Unlike the WebView download path, no cookie is attached here, and the
                        // raw byte size goes along as filesize.
                        intent.putExtra("isContainSession", false);
                        intent.putExtra("isFromDocDetail", true);
                        intent.putExtra("docfileid", map.get("imagefileid"));
                        intent.putExtra("filesize", map.get("file_byte_size"));
                        startActivity(intent);
                    }
                });
            }
        }
    }

    @Override
    public void onDestroy() {
        if (task != null) {
            task.cancel(true);
            task = null;
        }
        if (shareTask != null) {
            shareTask.cancel(true);
            shareTask = null;
        }
        if (deleteTask != null) {
            deleteTask.cancel(true);
            deleteTask = null;
        }
        if (favorTask != null) {
            favorTask.cancel(true);
            favorTask = null;
        }
        super.onDestroy();
    }

    /**
     * Builds and shows the document menu anchored under the top bar, offering the original
     * document, share, favourite toggle and, if allowed, delete. It needs detailBean, because the
     * favourite icon and delete visibility come from it.
     */
    private void createMenuPop() {
        final View view = LayoutInflater.from(activity).inflate(
                R.layout.doc_detail_menu_layout, null);
        menuPopupWindow = new PopupWindow(view, getResources()
                .getDimensionPixelSize(R.dimen.doc_detail_pop_width),
                LayoutParams.WRAP_CONTENT);
        menuPopupWindow.setFocusable(true);
        menuPopupWindow.setTouchable(true);
        menuPopupWindow.setOutsideTouchable(true);
        // A background drawable, here fully transparent, lets taps outside the focusable popup
        // dismiss it.
        menuPopupWindow.setBackgroundDrawable(new ColorDrawable(0));

        // 原文
        view.findViewById(R.id.doc_orginal).setOnClickListener(
                new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        menuPopupWindow.dismiss();

                        // The original is opened only when the bean has a content URL; the popup
                        // is dismissed either way.
                        if (detailBean != null
                                && !TextUtils.isEmpty(detailBean.getContenturl())) {
                            String url = Constants.serverAdd.replace("/client.do",
                                    "")
                                    + detailBean.getContenturl();
                            Intent intent = new Intent(activity,
                                    WebViewActivity.class);
                            intent.putExtra("url", url);
                            intent.putExtra("title", "");
                            startActivity(intent);
                        }
                    }
                });
        // 分享
        view.findViewById(R.id.doc_share).setOnClickListener(
                new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // isToShare blocks a second share launch until onResume resets it on
                        // return.
                        if (isToShare) {
                            return;
                        }
                        // If ActivityUtil.isWeiXinConnect() returns false, a toast is shown and
                        // the popup stays open.
                        if (!ActivityUtil.isWeiXinConnect()) {
                            activity.DisplayToast(getString(R.string.wexin_exception));
                            return;
                        }
                        menuPopupWindow.dismiss();
                        // 重置人员选择状态
                        SQLTransaction.getInstance().resetPeopleUnseletect();
                        EMobileApplication.mPref.edit()
                                .putBoolean("isSingleSelecte", false).commit();
                        isToShare = !isToShare;
                        EMobileApplication.mPref.getInt(
                                "hrmbtnshow", 1);
                        Intent intent = new Intent(getActivity(),
                                ShareActivity.class);
                        intent.putExtra("title", detailBean.getTitle());
                        intent.putExtra("documentid", documentid);
                        intent.putExtra("share_msg_type", "CUSTOM_SHARE_MSG_TYPE_DOCUMENT");
                        startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                    }
                });

        final TextView collectTextView = (TextView) view
                .findViewById(R.id.doc_detail_pop_collect_text);
        // 设置收藏状态
        Drawable collectDrawable;
        // The icon mirrors the bean's current favourite state; favorite() swaps it after a
        // successful toggle.
        if (detailBean.isIsfavourite()) {
            collectDrawable = getResources().getDrawable(
                    R.drawable.doc_detail_collected);
        } else {
            collectDrawable = getResources().getDrawable(
                    R.drawable.doc_detail_uncollected);
        }
        // setCompoundDrawables draws using the drawable's own bounds, so they are set to its
        // minimum size first.
        collectDrawable.setBounds(0, 0,
                collectDrawable.getMinimumWidth(),
                collectDrawable.getMinimumHeight());
        collectTextView.setCompoundDrawables(collectDrawable, null, null,
                null);// 设置上下左右的图片,顺序为左,上,右,下,不设置为null
        // 收藏、取消收藏
        view.findViewById(R.id.doc_favorite).setOnClickListener(
                new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        menuPopupWindow.dismiss();

                        favorite(collectTextView);
                    }
                });
        // The delete entry is shown only when candel is exactly the string "true".
        if (!"true".equals(detailBean.getCandel())) {
            view.findViewById(R.id.doc_delete).setVisibility(View.GONE);
        } else {
            // 删除
            view.findViewById(R.id.doc_delete).setOnClickListener(
                    new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            menuPopupWindow.dismiss();
                            deleteDialog();
                        }
                    });
        }


        int[] location = new int[2];
        topBar.getLocationOnScreen(location);
        // Right-aligns the popup: x is screen width minus popup width, e.g. 1280 minus 300 gives
        // 980.
        int w = ActivityUtil.getDisplayMetrics(activity).widthPixels
                - getResources().getDimensionPixelSize(
                R.dimen.doc_detail_pop_width);

        // y puts the popup just below the title bar: the bar's top on screen plus the title
        // height.
        int h = location[1] + getResources()
                .getDimensionPixelSize(R.dimen.chat_title_height);
        menuPopupWindow.showAtLocation(topBar, Gravity.NO_GRAVITY, w, h);
        menuPopupWindow.update();
    }

    @Override
    public void onResume() {
        // Returning from ShareActivity resets the flag set by the share button, so sharing can be
        // started again.
        if (isToShare) {
            isToShare = !isToShare;

            if (EMobileApplication.mPref.getString("operationStatus", "").equals(
                    "0")) {

            }
        }

        super.onResume();
    }

    /**
     * Asks for confirmation first; only the positive button starts deleteDocument, and both
     * buttons dismiss the dialog.
     */
    private void deleteDialog() {
        Builder builder = new Builder(activity);
        builder.setMessage(getResources().getString(R.string.is_detelte_document_tip));
        builder.setTitle(getResources().getString(R.string.prompt));
        builder.setPositiveButton(getResources().getString(R.string.sure), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                deleteDocument();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel),
                new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * Sends a deletedoc request for this document. The result is "success", the server's error
     * text, or null on any exception; onPostExecute turns each into a matching toast.
     */
    private void deleteDocument() {
        if (deleteTask != null) {
            deleteTask.cancel(true);
            deleteTask = null;
        }
        deleteTask = new AsyncTask<Void, Void, String>() {

            @Override
            protected void onPreExecute() {
                // A missing string resource is printed instead of stopping the task before it
                // starts.
                try {
                    activity.showProgrssDialog("", getResources().getString(R.string.please_waiting));
                    super.onPreExecute();
                } catch (NotFoundException e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected void onPostExecute(String result) {
                activity.dismissProgrssDialog();
                if (result == null) {
                    activity.DisplayToast(getResources().getString(
                            R.string.request_failed));
                } else if (result.equals("success")) {
                    activity.DisplayToast(getResources().getString(
                            R.string.doc_delete_success));
                } else {
                    activity.DisplayToast(result);
                }
                super.onPostExecute(result);
            }

            @Override
            protected String doInBackground(Void... params) {
                String url = Constants.serverAdd.replace("/client.do", "")
                        + "/mobile/plugin/2/operDocJSON.jsp?documentid="
                        + documentid + "&operation=deletedoc";
                try {
                    JSONObject dataObject = EMobileHttpClient.getInstance(activity).getAndGetJson(url);
                    // The result key is read first. Any value other than "success" makes the
                    // server's error message the result, which is then shown as is.
                    if (dataObject.getString("result").equals("success")) {
                        return dataObject.getString("result");
                    } else {
                        return dataObject.getString("error");
                    }
                } catch (Exception e) {
                    // On an exception, a toast is posted from the background thread and null is
                    // returned, so onPostExecute adds a request_failed toast as well.
                    try {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                activity.DisplayToast(getString(R.string.failed_to_get_data_form_server));
                            }
                        });
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    e.printStackTrace();
                }
                return null;
            }
        };
        deleteTask.execute();
    }

    /**
     * Toggles the user's praise on the server through EMobileTask. The operation comes from the
     * current isPraiseed, and both replyid and documentid carry the document id with replytype 0.
     */
    private void praiseClick() {
        EMobileTask.doAsync(activity, null, getString(R.string.doc_net_request),
                new Callable<Boolean>() {//耗时操作，线程
                    @Override
                    public Boolean call() throws Exception {
                        String operation = "praise";
                        if (isPraiseed) {
                            operation = "unpraise";
                        }
                        String url = Constants.serverAdd.replace("/client.do", "")
                                + "/mobile/plugin/2/reply/operDocReplyJSON.jsp?operation="
                                + operation + "&replyid="
                                + documentid + "&replytype=0&documentid="+documentid;
                        // Only a result field equal to "success" counts; any other reply returns
                        // false, and the main-thread callback then changes nothing.
                        if ("success".equals(ActivityUtil.getDataFromJson(EMobileApplication.mClient.getAndGetJson(url), "result"))) {
                            return true;
                        }
                        return false;

                    }
                }, new Callback<Boolean>() {//返回结果，在主线程中运行。
                    @Override
                    public void onCallback(Boolean result) {
                        if (result) {
                            // Local state changes only after server success. Praising adds one and
                            // swaps to the filled icon, unpraising subtracts one, e.g. 4 becomes 5
                            // or 3.
                            isPraiseed = !isPraiseed;
                            if (isPraiseed) {
                                praise_sum = praise_sum + 1;
                                praise.setImageResource(R.drawable.praised_white);
                            } else {
                                praise_sum = praise_sum - 1;
                                praise.setImageResource(R.drawable.praise_white);
                            }
                            praise_sum_text.setText("(" + praise_sum + ")");
                        }
                    }
                }, new Callback<Exception>() {//异常回调，在主线程中运行

                    // Exceptions from the request are delivered here and ignored, so a failed
                    // toggle leaves the icon and count untouched.
                    @Override
                    public void onCallback(Exception pCallbackValue) {
                    }
                }, false, true);
    }

    @Override
    public void onClick(View v) {
        // Central click handler for the back, expand, feedback, count, menu, praise and scale
        // views registered in onCreateView, onPageFinished and initDataView.
        switch (v.getId()) {
            case R.id.back:
                // The WebView is hidden before the fragment is removed; it is null if the back
                // button is pressed before loading finishes.
                if (webView != null) {
                    webView.setVisibility(View.INVISIBLE);
                }
                // Outside all-screen mode, a centre panel collapsed by the scale toggle is shown
                // again before this fragment is removed. This path casts the activity to
                // WorkCenterPadActivity without a check.
                if (!isAllScreen) {
                    int mVisibility = ((WorkCenterPadActivity) this.activity).center.getVisibility();
                    if (mVisibility == View.GONE) {
                        ((WorkCenterPadActivity) this.activity).center.setVisibility(View.VISIBLE);
                    }
                }
                if (activity instanceof WorkCenterPadActivity) {
                    ((WorkCenterPadActivity) activity).removeRightFragMent(this);
                }
                break;
            case R.id.expand_tool:
                // Toggles the creator and modifier details and swaps the arrow icon to match.
                if (detailLayout.getVisibility() != View.VISIBLE) {
                    expandTool.setImageResource(R.drawable.document_more_up);
                    detailLayout.setVisibility(View.VISIBLE);
                } else {
                    expandTool.setImageResource(R.drawable.document_more_down);
                    detailLayout.setVisibility(View.GONE);
                }
                break;

            case R.id.feed_back_btn:
                if (detailBean == null) {
                    break;
                }
                // Opens the feedback screen with request code 1000, which onActivityResult uses to
                // refresh the reply count. With the praise feature on, the new list mode is
                // requested.
                if (detailBean.isCanreply()) {
                    Intent mIntent2 = new Intent(activity,
                            DocFeedBackActivity.class);
                    mIntent2.putExtra("id", documentid);
                    mIntent2.addFlags(flags);
                    if (Constants.config.hasPraise){
                        mIntent2.putExtra("isNewListFeedBack",true);
                        mIntent2.putExtra("documentid",documentid);
                    }
                    startActivityForResult(mIntent2, 1000);
                } else {
                    activity.DisplayToast(getResources().getString(R.string.no_permission_to_reply));
                }
                break;
            case R.id.feedback_sum:
                // Opens the comment list as a fragment in the right pane, passing the current
                // praise state and reply permission through the bundle.
                Bundle mBundle = new Bundle();
                mBundle.putBoolean("isComment", true);
                mBundle.putString("documentid", documentid);
                // 点赞
                mBundle.putBoolean("isPraiseed", isPraiseed);
                if (detailBean != null && detailBean.isCanreply()) {
                    mBundle.putBoolean("canreply", true);
                }
                ((WorkCenterPadActivity) activity).addFragment(
                        moduleid, scopeid, "", "",
                        StringUtil.getUUID(), R.id.right, false, mBundle);
                break;
            case R.id.menu:
                createMenuPop();
                break;
            case R.id.praise:
                praiseClick();
                break;
            case R.id.praise_sum://点过赞的人的列表
                Intent intent = new Intent(getActivity(), ShowDiscussionMemberActivity.class);
                intent.putStringArrayListExtra("users", userList);
                startActivity(intent);
                break;
            // Toggles the centre panel to widen or narrow this pane. Hiding the panel shows the
            // flow_small icon, showing it shows flow_large, and other visibility values are
            // ignored.
            case R.id.scal_layout:
                int visibility = ((WorkCenterPadActivity) this.activity).center.getVisibility();
                if (visibility == View.VISIBLE) {
                    if (scal_image!=null){
                        scal_image.setBackground(getResources().getDrawable(R.drawable.flow_small));
                    }
                    ((WorkCenterPadActivity) this.activity).center.setVisibility(View.GONE);
                } else if (visibility == View.GONE) {
                    if (scal_image!=null){
                        scal_image.setBackground(getResources().getDrawable(R.drawable.flow_large));
                    }
                    ((WorkCenterPadActivity) this.activity).center
                            .setVisibility(View.VISIBLE);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results with data are handled; request codes other than the three below
        // are ignored.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1000:
                    // The feedback screen returns the new reply total as a string, which replaces
                    // the shown count.
                    feedbackSum.setText("("
                            + data.getStringExtra("replaydoccount") + ")");
                    break;
                case 1001:
                    // Keeps the bean's favourite flag when the extra is missing.
                    boolean favorite = data.getBooleanExtra("favorite", detailBean.isIsfavourite());
                    detailBean.setIsfavourite(favorite);
                    break;
                case 1003:
                    String total = data.getStringExtra("replaydoccount");
                    // Without a total, the new reply count is added to the shown one, e.g. "(5)"
                    // plus replayNum 2 gives "(7)". Unparsable text counts as 0.
                    if (total == null) {
                        int replayNum = data.getIntExtra("replayNum", 0);
                        String oldReplayStr = feedbackSum.getText().toString().replace("(", "").replace(")", "").trim();
                        int oldReplayNum = NumberUtils.toInt(oldReplayStr, 0);
                        total = (oldReplayNum + replayNum) + "";
                    }
                    feedbackSum.setText("(" + total + ")");
                    // 点赞
                    if (Constants.config.hasPraise) {
                        boolean isPraiseedFromFeedBack = data.getBooleanExtra("isPraiseed", false);
                        // The count is moved by one only when the returned praise state differs
                        // from the local one, so repeated results do not drift the total.
                        if (isPraiseedFromFeedBack != isPraiseed) {
                            if (isPraiseedFromFeedBack) {
                                praise_sum++;
                            } else {
                                praise_sum--;
                            }
                            praise_sum_text.setText("(" + praise_sum + ")");
                            isPraiseed = isPraiseedFromFeedBack;
                        }
                        if (isPraiseed) {
                            praise.setImageResource(R.drawable.praised_white);
                        } else {
                            praise.setImageResource(R.drawable.praise_white);
                        }
                    }
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Toggles the document's favourite state on the server. On success it flips the bean's flag,
     * shows a toast and swaps the icon on the given popup text view.
     */
    private void favorite(final TextView collectTextView) {
        if (favorTask != null) {
            favorTask.cancel(true);
            favorTask = null;
        }
        favorTask = new AsyncTask<Void, Void, String>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                activity.showProgrssDialog("", getResources().getString(
                        R.string.please_waiting));
            }

            @Override
            protected String doInBackground(Void... params) {
                String url = null;
                // The operation depends on the state at request time: undocollect when already a
                // favourite, docollect otherwise.
                if (detailBean.isIsfavourite()) {
                    url = Constants.serverAdd.replace("/client.do",
                            "")
                            + "/mobile/plugin/2/operDocJSON.jsp?documentid="
                            + documentid + "&operation=undocollect";
                } else {
                    url = Constants.serverAdd.replace("/client.do",
                            "")
                            + "/mobile/plugin/2/operDocJSON.jsp?documentid="
                            + documentid + "&operation=docollect";
                }
                try {
                    JSONObject dataObject = EMobileHttpClient.getInstance(activity).getAndGetJson(url);
                    return dataObject.getString("result");
                } catch (Exception e) {
                    // On failure, a toast is posted and null is returned, so onPostExecute also
                    // shows request_failed.
                    try {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                activity.DisplayToast(getString(R.string.failed_to_get_data_form_server));
                            }
                        });
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    e.printStackTrace();
                }
                return null;

            }

            @Override
            protected void onPostExecute(String result) {
                activity.dismissProgrssDialog();
                if (result == null) {
                    activity.DisplayToast(getResources().getString(
                            R.string.request_failed));
                } else if (result.equals("success")) {
                    // The bean is flipped only after server success, so the next menu opens with
                    // the right icon and the next request picks the opposite operation.
                    detailBean
                            .setIsfavourite(!detailBean.isIsfavourite());
                    if (detailBean.isIsfavourite()) {
                        activity.DisplayToast(getResources()
                                .getString(
                                        R.string.doc_favorite_success));
                    } else {
                        activity.DisplayToast(getResources()
                                .getString(
                                        R.string.undo_favorite_success));
                    }
                    /**
                     * 设置 collectTextView 收藏功能的icon
                     */
                    Drawable collectDrawable;
                    if (detailBean.isIsfavourite()) {
                        collectDrawable = getResources().getDrawable(
                                R.drawable.doc_detail_collected);
                    } else {
                        collectDrawable = getResources().getDrawable(
                                R.drawable.doc_detail_uncollected);
                    }
                    collectDrawable.setBounds(0, 0,
                            collectDrawable.getMinimumWidth(),
                            collectDrawable.getMinimumHeight());
                    collectTextView.setCompoundDrawables(collectDrawable, null,
                            null, null);// 设置上下左右的图片,顺序为左,上,右,下,不设置为null
                } else {
                    // Any result other than "success" is shown as the message text.
                    activity.DisplayToast(result);
                }
            }
        };

        favorTask.execute();
    }

    @Override
    public View leftMenuId() {

        // Returns no left menu view.
        return null;
    }

    @Override
    public void updateMenu() {

    }

    @Override
    public void firstNotLoadedDestroy() {

    }

    /**
     * Bridge exposed to page JavaScript as "showhtml"; both methods have empty bodies, so calls
     * from the page have no effect on the app.
     */
    class WebViweFinishDo {

        @JavascriptInterface
        public void doFiinish(String html) {
        }

        @JavascriptInterface
        public void reloadData(String data) {
        }
    }

    /**
     * Hands WebView downloads to DownLoadActivity, passing URL, MIME type and the derived file
     * extension.
     */
    private class MyWebViewDownLoadListener implements DownloadListener {

        @Override
        public void onDownloadStart(String url, String userAgent,
                                    String contentDisposition, String mimetype, long contentLength) {
            Intent intent = new Intent(activity, DownLoadActivity.class);
            // Only URLs outside /mobile/plugin get the WebView's cookie for that URL, after a
            // cookie sync, so the download activity can send the same session.
            if (!url.contains("/mobile/plugin")) {
                CookieSyncManager cookieSyncManager = CookieSyncManager
                        .createInstance(activity);
                cookieSyncManager.sync();
                CookieManager cookieManager = CookieManager.getInstance();
                String cookie = cookieManager.getCookie(url);
                intent.putExtra("cookie", cookie);
            }
            // CLEAR_TOP brings back an existing DownLoadActivity in the task and finishes the
            // activities above it, instead of stacking another copy on top.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("url", url);
            intent.putExtra("mimetype", mimetype);
            intent.putExtra("extension",
                    ContentTypeToExtension.TranContentType(mimetype));

            startActivity(intent);
        }
    }
}
