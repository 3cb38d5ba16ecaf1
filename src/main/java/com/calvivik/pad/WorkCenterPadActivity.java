/*
 * Runs the tablet main screen: a bottom tab row and quick-create strip on the left, and two panes,
 * center and right, each holding a stack of fragments whose last entry is the one on show.
 * onCreate either restores the saved navigation and user from files and logs in again, or goes
 * straight to doAfterLogin, which loads server settings, starts calendar sync and a ten-minute
 * sign-state timer, then loads HR data or connects to Rong IM. Tab clicks, app-pager items,
 * conversation clicks and incoming intents all end in addFragment, which reuses a fragment with
 * the same tag or builds one through getFragMent or getRightFragment. A send listener stamps
 * outgoing chat messages with a message id and receiver ids, and the chat token is fetched, cached
 * in preferences under the ryudid key and fetched again when rejected. Weakhander brings results
 * from background work back to the UI thread by message code.
 */
package com.calvivik.pad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valberen.view.fragment.AcountSettingFragment;
import com.valberen.view.fragment.AddCalFragment;
import com.valberen.view.fragment.AddressDetailFragment;
import com.valberen.view.fragment.AddressFragment;
import com.valberen.view.fragment.AddressShowFragment;
import com.valberen.view.fragment.AppFragment;
import com.valberen.view.fragment.CalFragment;
import com.valberen.view.fragment.ConversationNoticeFragment;
import com.valberen.view.fragment.ConversationSettingFragment;
import com.valberen.view.fragment.CreateFlowFragment;
import com.valberen.view.fragment.DingDetailFragment;
import com.valberen.view.fragment.DingListFragment;
import com.valberen.view.fragment.DocumentFragment;
import com.valberen.view.fragment.FlowListFragment;
import com.valberen.view.fragment.GroupFragment;
import com.valberen.view.fragment.ListFragment;
import com.valberen.view.fragment.MessageListFragment;
import com.valberen.view.fragment.MsgCollectionFragment;
import com.valberen.view.fragment.MsgConversationFragment;
import com.valberen.view.fragment.MyFragment;
import com.valberen.view.fragment.NewsFragment;
import com.valberen.view.fragment.OrganizationFragmentNew;
import com.valberen.view.fragment.PushSetFragment;
import com.valberen.view.fragment.RegistrationFragment;
import com.valberen.view.fragment.SignFragment;
import com.valberen.view.fragment.VoiceRecognizeFragment;
import com.valberen.view.fragment.VoiceRecognizeMainFragment;
import com.valberen.view.fragment.WebViewFragment;
import com.valberen.view.fragment.WorkCenterAboutFragment;
import com.valberen.view.fragment.WorkCenterCalSynFragment;
import com.valberen.view.fragment.WorkCenterChangeAccountFragment;
import com.valberen.view.fragment.WorkCenterFragment;
import com.valberen.view.fragment.WorkCenterMainUserInfoFragment;
import com.valberen.view.fragment.WorkCenterSettingFragment;
import com.valberen.view.fragment.WorkMessageMainFragment;
import com.calvivik.pad.blog.BlogDiscussMineFragment;
import com.calvivik.pad.blog.BlogHomePageFragment;
import com.calvivik.pad.blog.BlogMenuFragment;
import com.calvivik.pad.blog.BlogMyAttentionFragment;
import com.calvivik.pad.blog.BlogMyFansFragment;
import com.calvivik.pad.blog.MyBlogFragment;
import com.calvivik.pad.blog.OthersBlogFragment;
import com.calvivik.pad.workflow.MainFlowFragment;
import com.calvivik.view.AnnotationWithZoneActivity;
import com.calvivik.view.AsynImage.cache.ImageLoader;
import com.calvivik.view.DocCommentFragment;
import com.calvivik.view.DocCommentNewFragment;
import com.calvivik.view.DocDetailFragment;
import com.calvivik.view.DocForSuperSearchFragment;
import com.calvivik.view.LoginActivity;
import com.calvivik.view.NewsFavoriteFragment;
import com.calvivik.view.PickOrShowMapActvity;
import com.calvivik.view.WorkCenterActivity;
import com.calvivik.view.adapter.AppAdapter;
import com.calvivik.view.base.BaseActivity;
import com.calvivik.view.base.BaseFragment;
import com.calvivik.view.bean.ContactItem;
import com.calvivik.view.bean.Menu;
import com.calvivik.view.bean.MenuItem;
import com.calvivik.view.bean.QuickNews;
import com.calvivik.view.common.ObjectToFile;
import com.calvivik.view.exception.ServerMessageException;
import com.calvivik.view.http.EMobileHttpClient;
import com.calvivik.view.http.EMobileHttpClientData;
import com.calvivik.view.listener.WorkCenterAddListener;
import com.calvivik.view.push.MessageService;
import com.calvivik.view.rongmessage.AttachmentDownLoadMsg;
import com.calvivik.view.rongmessage.CustomShareMessage;
import com.calvivik.view.rongmessage.MsgStatusTagMessage;
import com.calvivik.view.rongmessage.RCPublicNoticeMessage;
import com.calvivik.view.rongmessage.ShareUserInfoCardMsg;
import com.calvivik.view.sqlite.EM_DBHelper;
import com.calvivik.view.sqlite.EM_DataBase;
import com.calvivik.view.sqlite.SQLTransaction;
import com.calvivik.view.task.EMobileTask;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.CalUtil;
import com.calvivik.view.util.Constants;
import com.calvivik.view.util.DigestUtils;
import com.calvivik.view.util.ExceptionWorkAndToast;
import com.calvivik.view.util.SignHelper;
import com.calvivik.view.util.StringUtil;
import com.calvivik.view.widget.AlertDialog;
import com.calvivik.view.widget.NewRichContentMessage;
import com.calvivik.view.widget.PagerIndexView;
import com.google.gson.Gson;
import com.xiaomi.mipush.sdk.MiPushClient;

import io.rong.eventbus.EventBus;
import io.rong.imkit.RongContext;
import io.rong.imkit.RongIM;
import io.rong.imkit.fragment.UriFragment;
import io.rong.imkit.model.UIConversation;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Discussion;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.ImageMessage;
import io.rong.message.LocationMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own sign listener, click listener, app-pager item listener and Rong IM
 * conversation-list listener, so the callbacks below are driven by SignHelper, the views wired in
 * initView and refreshBottomView, AppAdapter and the chat library.
 */
public class WorkCenterPadActivity extends BaseActivity implements
		SignHelper.SignFinsihListener, View.OnClickListener, AppAdapter.PagerOnClickListener,
		RongIM.ConversationListBehaviorListener {
	/**
	 * Filled by refreshCreateView with one icon per quick-create entry; while it still has no
	 * children, that method may also insert the Ding entry into the shared quick-create list.
	 */
	private LinearLayout add_layout;
	private View showOrHideLeft, left;
	private ImageView showOrHideLeftDrawable;
	public View new_layout;
	public View create_in;
	private TextView sign;
	/**
	 * Made visible when the sign button opens the map, and hidden at the start of
	 * onActivityResult, so it covers the screen only while that activity is open.
	 */
	public View montmorilloniteView;
	public FrameLayout center;
	public FrameLayout right;
	private ImageView user_head;
	private TextView user_name, data_text;
	/**
	 * Holds the five tab views in layout order; refreshBottomView binds bottom_menu entry i to
	 * bottoms[i], so that list must have at most five entries or the index runs past the array.
	 */
	private RelativeLayout bottoms[] = new RelativeLayout[5];
	private AppAdapter appAdapter;
	public ViewPager app_center_pager;
	public PagerIndexView pagerindex;
	/**
	 * Static flag set true whenever addFragment re-shows an existing fragment with a matching tag,
	 * and set false when getFragMent builds a new list or flow-list fragment.
	 */
	public static boolean isflowRefresh = false;

	private Thread gotoThirdApp;
	public static boolean isCalRefresh = false;
	/**
	 * Static so the handler can copy them, with the token, into the launch intent of a third-party
	 * app.
	 */
	public static String loginId = "";
	public static String stamp = "";
	public static String gotoApptoken = "";
	/**
	 * Saved from the clicked app item before ActivityUtil.gotoApp runs; the handler's
	 * GETPACKAGESUCCESS / GETPACKAGEERRO branch reads them to launch the package or open andr_url.
	 */
	private String appPackage;
	private String andr_url;
	private Conversation.ConversationType mConversationType;
	private String mTargetId;
	/**
	 * Set true when the handler processes DATA_LOAD_SUCCESS, just before it calls doAfterLogin
	 * again; doAfterLogin then takes the chat-connect branch instead of loading HR data once more.
	 */
	private boolean isFromHRourse;
	/**
	 * Set by refreshCreateView from the navigation items and never reset to false here, so once a
	 * module is seen it stays enabled for this activity; hasSchudual gates calendar sync in
	 * doAfterLogin.
	 */
	boolean hasFlow = false;
	boolean hasWeibo = false;
	boolean hasSchudual = false;
	boolean hasMeeting = false;
	boolean hasEmail = false;

	public View getMontmorilloniteView() {
		return montmorilloniteView;
	}

	public void setMontmorilloniteView(View montmorilloniteView) {
		this.montmorilloniteView = montmorilloniteView;
	}

	/**
	 * Pane stacks: the last element is the fragment on show, which getCurrentCenterFragment and
	 * getCurrentRightFragment return and which the remove methods re-show after popping.
	 */
	private List<Fragment> centerFragments = new ArrayList<Fragment>();
	public List<Fragment> rightFragments = new ArrayList<Fragment>();
	/**
	 * Cached single instances that getFragMent hands out again, so the "my" and address views keep
	 * their state across tab switches.
	 */
	private BaseFragment my;
	private BaseFragment address;
	private SignHelper signHelper;
	private boolean isCheckin;

	/**
	 * Message codes for weakhander: REFRESH_SIGN_STATE is posted every ten minutes by signThread,
	 * Receive_Weixin opens the chat module, and UPLOA_EDIT_PIETURE is a request code checked in
	 * onActivityResult.
	 */
	private final int REFRESH_SIGN_STATE = 100;
	private final int Receive_Weixin = 101;
	private final int UPLOA_EDIT_PIETURE = 88;

	private Thread signThread;
	private ImageLoader mImageLoader;

	/**
	 * Created by the field initializer, so it already exists when onCreate hands it to
	 * ActivityUtil and to the threads started there.
	 */
	private final Weakhander weakhander = new Weakhander(this);

	/**
	 * Turns the chat library's unread-count callback into a "com.rongim.unreadNum" broadcast,
	 * which the receiver below shows as the tab badge; it is attached only after a successful
	 * connect.
	 */
	public RongIM.OnReceiveUnreadCountChangedListener mCountListener = new RongIM.OnReceiveUnreadCountChangedListener() {
		@Override
		public void onMessageIncreased(int count) {
			Intent intent = new Intent();
			intent.setAction("com.rongim.unreadNum");
			intent.putExtra("totalUnreadCount", count);
			sendBroadcast(intent);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MiPushClient.registerPush(this, "YOUR_MIPUSH_APP_ID", "YOUR_MIPUSH_APP_KEY");
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		setContentView(R.layout.work_center_pad_main);
		mImageLoader = ImageLoader.getInstance(this);
		initView();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.rongim.unreadNum");
		// Registered before any login work so unread counts are caught from the start; finish and
		// onDestroy unregister it.
		registerReceiver(receiver, filter);
		registerReceiver(netReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		// Cleared on every start; it is set true again after the contact picker reorders
		// RecentBrowse, marking the recent list as changed.
		EMobileApplication.mPref.edit()
				.putBoolean("shouldUpdeRecent", false).commit();
		boolean shouldReLogin = getIntent().getBooleanExtra("shouldReLogin",
				false);
		// Null static navigation means the process was started fresh; the saved menu and user are
		// read back from files, and an empty menu sends the user to the login screen with
		// hasLogined cleared.
		if (WorkCenterActivity.navItems == null) {
			WorkCenterActivity.navItems = (List<MenuItem>) ObjectToFile
					.readObject("navItems.dat");
			Constants.contactItem = (ContactItem) ObjectToFile
					.readObject("userInfo.dat");
			if (WorkCenterActivity.navItems == null
					|| WorkCenterActivity.navItems.size() == 0) {
				Intent mainIntent = new Intent(WorkCenterPadActivity.this,
						LoginActivity.class);
				SharedPreferences.Editor editor = EMobileApplication.mPref.edit();
				editor.putBoolean("hasLogined", false);
				editor.commit();

				startActivity(mainIntent);
				this.finish();
				return;
			}
			// Logs in again; on success asyncReLoginCallback prepares the database and sends
			// DATA_LOAD_SUCCESS, which runs doAfterLogin; on failure asyncReLoginExceptionCallback
			// returns to the login screen.
			ActivityUtil.Login(WorkCenterPadActivity.this,
					asyncReLoginCallback(), asyncReLoginExceptionCallback());
		} else {
			if (shouldReLogin) {
				ActivityUtil.Login(WorkCenterPadActivity.this,
						asyncReLoginCallback(), asyncReLoginExceptionCallback());
			} else {
				// With face collection configured, the verification screen opens with request code
				// 7246 before the main setup in doAfterLogin continues.
				if (Constants.config.shouldCollectionFace) {
					ActivityUtil.openConectionFaceVertify(this, 7246, null, 0,
							0);
				}
				doAfterLogin();
				// After switching accounts the HR data is loaded again through the handler, in
				// addition to what doAfterLogin does.
				if (getIntent().getBooleanExtra("isFromAccountChange", false)) {
					ActivityUtil.loadHrData(WorkCenterPadActivity.this,
							weakhander);
				}
			}
		}
		// A throwaway WebView is created only so its cache can be cleared.
		ActivityUtil.clearWebViewCache(this, new WebView(this));
		try {
			// Every outgoing message other than MsgStatusTagMessage gets a fresh msg_id and a
			// receiverids list in its extra; the message is changed in place and returned, so the
			// library sends the stamped version. Any exception while installing the listener is
			// ignored.
			RongIM.getInstance().setSendMessageListener( new RongIM.OnSendMessageListener() {
				@Override
				public Message onSend(Message message) {

					MessageContent MsgContent = message.getContent();
					Conversation.ConversationType conversationType = message.getConversationType();
					String targetId = message.getTargetId();
					String reciverIds = null;
					if(!(MsgContent instanceof MsgStatusTagMessage)){
						// Private target ids have the form "userId|ryudid" and the receiver is the
						// part before the first "|"; for example "1024|a7" gives "1024". Such ids
						// are expected to contain "|".
						if(conversationType == Conversation.ConversationType.PRIVATE){
							String ryid = message.getTargetId();
							int indexOf = ryid.indexOf("|");
							reciverIds = ryid.substring(0, indexOf);
						}else{
							// For a discussion, the newest MsgReadStatus row for this conversation
							// is used (ascending recodeId, so the last element), its JSON member
							// list is cut to user ids and the sender's own id is appended:
							// ["12|a","15|a"] with own id 7 gives "12,15,7". With no row,
							// reciverIds stays null.
							String searchSql = "select msg_reciver_ids from MsgReadStatus where conversation_id = '"+escapeSql(targetId)+"' order by recodeId asc";
							ArrayList<Map<String, String>> Data = EM_DBHelper.getEMDBHelper().queryBySql(searchSql);
							if(Data != null && Data.size() > 0){
								Map<String, String> map = Data.get(Data.size()-1);
								String memberids = map.get("msg_reciver_ids");
								Gson gson = new Gson();
								List<String> memList = gson.fromJson(memberids, List.class);
								StringBuffer Memsb = new StringBuffer();
								for(String ryid : memList){
									int indexOf = ryid.indexOf("|");
									String userId = ryid.substring(0, indexOf);
									Memsb.append(userId);
									Memsb.append(",");

								}
								Memsb.append(Constants.contactItem.id);
								reciverIds = Memsb.toString();
							}
						}
						// Text messages in system conversations (flow, schedule, mail, meeting,
						// ding, notice, document, system notice) keep their extra untouched; only
						// ordinary chats are stamped.
						if (MsgContent instanceof TextMessage) {
							if(targetId != null && (!targetId.contains("|wf|")&& !targetId.contains("|schedus")
									&& !targetId.contains("|mails")	&& !targetId.contains("|meetting")
									&& !targetId.contains("|ding")	&& !targetId.contains("|notice")	&& !targetId.contains("|doc")
									&& !targetId.contains("SysNotice|"))){
								TextMessage Msg = (TextMessage) MsgContent;
								String uuid = StringUtil.getUUID();
								String extraStr = setJsonStr(uuid, null,reciverIds);
								((TextMessage) message.getContent()).setExtra(extraStr);
							}
						}else if(MsgContent instanceof ImageMessage){
							ImageMessage ImageMsg = (ImageMessage) message.getContent();
							String uuid = StringUtil.getUUID();
								String extraStr = setJsonStr(uuid, null,reciverIds);
								// Images that already have a remote URI also record it as imgUrl
								// in the extra; without one only msg_id and receiverids are
								// written.
								if (ImageMsg.getRemoteUri() != null) {
									try {
										JSONObject obj = new JSONObject(extraStr);
										obj.put("imgUrl", ImageMsg.getRemoteUri().toString());
										((ImageMessage) message.getContent()).setExtra(obj.toString());
									} catch (Exception e) {
										e.printStackTrace();
									}
								}else {
									((ImageMessage) message.getContent()).setExtra(extraStr);
								}
						}else if(MsgContent instanceof  RCPublicNoticeMessage){
							RCPublicNoticeMessage content = (RCPublicNoticeMessage) message.getContent();
							String uuid = StringUtil.getUUID();
							String extraStr = setJsonStr(uuid, null,reciverIds);
							((RCPublicNoticeMessage) message.getContent()).setExtra(extraStr);
						}else if (MsgContent instanceof CustomShareMessage) {
							CustomShareMessage cusMsg = (CustomShareMessage) MsgContent;
							String uuid = StringUtil.getUUID();
							String jsonStr = cusMsg.getExtra();
							try {
								JSONObject obj = new JSONObject(jsonStr);
								obj.put("msg_id", uuid);
								obj.put("receiverids", reciverIds);
								((CustomShareMessage) message.getContent()).setExtra(obj.toString());
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else if (MsgContent instanceof ShareUserInfoCardMsg) {
							ShareUserInfoCardMsg ShareMsg = (ShareUserInfoCardMsg) MsgContent;
							String uuid = StringUtil.getUUID();
							try {
								JSONObject obj = new JSONObject(ShareMsg.getExtra());
								obj.put("msg_id", uuid);
								obj.put("receiverids", reciverIds);
								((ShareUserInfoCardMsg) message.getContent()).setExtra(obj.toString());
							} catch (Exception e) {
								e.printStackTrace();
							}
						}else if(MsgContent instanceof AttachmentDownLoadMsg){
							AttachmentDownLoadMsg AttachMsg = (AttachmentDownLoadMsg) MsgContent;
							String uuid = StringUtil.getUUID();
							try {
								JSONObject obj = new JSONObject(AttachMsg.getExtra());
								obj.put("msg_id", uuid);
								obj.put("receiverids", reciverIds);
								((AttachmentDownLoadMsg) message.getContent()).setExtra(obj.toString());
							} catch (Exception e) {
								e.printStackTrace();
							}
						}else if(MsgContent instanceof VoiceMessage){
							VoiceMessage VoiceMsg = (VoiceMessage) MsgContent;
							String uuid = StringUtil.getUUID();
							try {
								String extraStr = setJsonStr(uuid, null,reciverIds);
								((VoiceMessage) message.getContent()).setExtra(extraStr);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}else if(MsgContent instanceof NewRichContentMessage){
							NewRichContentMessage RCMsg = (NewRichContentMessage) MsgContent;
								String uuid = StringUtil.getUUID();
									try {
										JSONObject obj = new JSONObject(RCMsg.getExtra());
										obj.put("msg_id", uuid);
										obj.put("receiverids", reciverIds);
										((NewRichContentMessage) message.getContent()).setExtra(obj.toString());
									} catch (Exception e) {
										e.printStackTrace();
									}
						}else if(MsgContent instanceof LocationMessage){
							LocationMessage VoiceMsg = (LocationMessage) MsgContent;
							String uuid = StringUtil.getUUID();
							try {
								String extraStr = setJsonStr(uuid, null,reciverIds);
								((LocationMessage) message.getContent()).setExtra(extraStr);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					return message;
				}

				@Override
				public boolean onSent(Message arg0, RongIM.SentMessageErrorCode arg1) {
					// Returning false leaves the library's own handling of the sent result
					// unchanged.
					return false;
				}
			});

		}catch (Exception e){

		}
	}

	/**
	 * Builds the extra JSON by string concatenation: udid "a1", no at-user and receivers "12,7"
	 * give {"msg_id":"a1","receiverids":"12,7"}; a null receiver list is written as the text
	 * "null".
	 */
	public String setJsonStr(String udid, String at_userId,String reciverIds) {
		StringBuffer sb = new StringBuffer();
		if (StringUtil.isEmpty(at_userId)) {
			sb.append("{\"msg_id\":\"" + udid + "\",\"receiverids\":\""+reciverIds+"\"}");
		} else {
			sb.append("{\"msg_id\":\"" + udid + "\",\"msg_at_userid\":\""
					+ at_userId + "\",\"receiverids\":\""+reciverIds+"\"}");
		}

		return sb.toString();
	}

	/*
	 * 转义SQL字符串字面量中的单引号
	 * */
	private static String escapeSql(String value) {
		// Doubles each single quote so the value can sit inside a quoted SQL literal: O'Neil
		// becomes O''Neil. Null passes through as null.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Bound by refreshBottomView to the badge of the tab whose menu id is "1"; it stays null until
	 * then, which the unread receiver checks.
	 */
	private TextView unreadText;

	/**
	 * Reads the saved bottom_menu list and binds entry i to bottoms[i], looking up its label and
	 * icon views by the resource names "text_i" and "iv_text_i". The entry whose defaultItem is
	 * "1" is clicked at the end, which runs doBottom and fills the panes; if several are marked,
	 * the last one wins.
	 */
	private void refreshBottomView() {
		List<Menu> navList = (List<Menu>) ObjectToFile
				.readObject("bottom_menu");
		if (navList != null && !navList.isEmpty()) {
			View currSelectView = null;
			for (int i = 0; i < navList.size(); i++) {
				Menu menu = navList.get(i);
				RelativeLayout layout = bottoms[i];
				layout.setOnClickListener(this);
				layout.setTag(menu);
				layout.setVisibility(View.VISIBLE);
				if ("1".equals(menu.defaultItem)) {
					currSelectView = layout;
				}

				TextView textView = (TextView) findViewById(getResources()
						.getIdentifier("text_"+i, "id", "com.calvivik.pad"));
				ImageView imageView = (ImageView) findViewById(getResources()
						.getIdentifier("iv_text_"+i, "id", "com.calvivik.pad"));
				textView.setText(menu.displayname);
				Resources resources = getResources();
				// Ids outside "1" to "5" keep the work icon set here.
				int resId = R.drawable.work_center_bottom_work_unselected;
				if ("1".equals(menu.id)) {
					resId = R.drawable.work_center_bottom_work_unselected;
					unreadText = (TextView) findViewById(getResources().getIdentifier("main_unread_"+i, "id", "com.calvivik.pad"));
				}else if ("2".equals(menu.id)) {
					resId = R.drawable.work_center_left_top;
				} else if ("3".equals(menu.id)) {
					resId = R.drawable.work_center_left_address;
				} else if ("4".equals(menu.id)) {
					resId = R.drawable.work_center_bottom_my_unselected;
				} else if ("5".equals(menu.id)) {
					resId = R.drawable.work_center_bottom_discover_unselected;
				}

				Drawable drawable = resources.getDrawable(resId);
				if (drawable != null) {
					drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
					imageView.setImageDrawable(drawable);
				}
			}

			if (currSelectView != null) {
				currSelectView.performClick();
			}
		}
	}

	/**
	 * Fetches the sign type from the server in the background and stores the office edit mode, key
	 * and revision flag in Constants; an empty reply or any exception leaves officeEditMode as "".
	 */
	public void getOfficeEditMode() {
		doAsync(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				NameValuePair param = new BasicNameValuePair("method",
						"getSignType");
				JSONObject job = EMobileHttpClient.getInstance(
						WorkCenterPadActivity.this).postAndGetJson(
						Constants.serverAdd, param);
				if (job != null && StringUtil.isNotEmpty(job.toString())) {
					Constants.officeEditMode = ActivityUtil.getDataFromJson(
							job, "androidsign");
					Constants.iappCopyRight = ActivityUtil.getDataFromJson(job,
							"androidkey");
					Constants.editModeIsRevision = ActivityUtil.getDataFromJson(job, "editModeIsRevision");
				} else {
					Constants.officeEditMode = "";
				}
				return true;
			}
		}, new com.calvivik.view.task.Callback<Boolean>() {
			@Override
			public void onCallback(Boolean pCallbackValue) {

			}
		}, new com.calvivik.view.task.Callback<Exception>() {
			@Override
			public void onCallback(Exception pCallbackValue) {
				Constants.officeEditMode = "";
			}
		}, false, "");
	}

	/**
	 * Post-login setup in a fixed order: cookies, server settings, version check and schema check
	 * first, then sign state, user name and avatar, quick-create icons, calendar sync, the Ding
	 * seed and sign timer thread, and finally HR data or the chat connection.
	 */
	private void doAfterLogin() {
		CookieSyncManager.createInstance(this);
		ActivityUtil.asyCookies();
		getOfficeEditMode();
		checkVersion2();
		initMobileData(true);
		// The bottom tabs are only bound here once HR data has been synced; otherwise they stay as
		// laid out.
		boolean hr_asy = EMobileApplication.mPref.getBoolean("hr_asy", false);
		if (hr_asy) {
			refreshBottomView();
		}
		signHelper = new SignHelper(this, this);
		signHelper.requestSignState();
		user_name.setText(Constants.contactItem.lastname);
		if (!ActivityUtil.isNull(Constants.contactItem.msgerurl)) {
			// Avatar URL is the server address with "/client.do" removed plus the relative
			// msgerurl, so a server address ending in "/client.do" and msgerurl "/img/a.png" give
			// the base followed by "/img/a.png".
			String userHeadUrl = Constants.serverAdd.replace("/client.do", "")
					+ Constants.contactItem.msgerurl;

			mImageLoader.DisplayImage(userHeadUrl, user_head, false);
		}

		// Must run before the hasSchudual check below, because it is what sets that flag from the
		// navigation items.
		refreshCreateView();
		if (hasSchudual) {
			// Sync switches are stored per server and user, keyed by server address plus user name
			// plus the switch name.
			String servierUser = EMobileApplication.mPref.getString("serverAdd", "")
					+ EMobileApplication.mPref.getString("username", "");
			final boolean shouldToPhone = mPref.getBoolean(servierUser
					+ "calAutoToPhone", false);
			final boolean shouldToServer = mPref.getBoolean(servierUser
					+ "calAutoToEmobile", false);
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						if (shouldToPhone) {
							// the events of a year back to a year ahead, fetched first as the push service's sync does
							ActivityUtil.updateSchduleDate(WorkCenterPadActivity.this, CalUtil.getSceduleScopeId(WorkCenterActivity.navItems),
									CalUtil.getPreYearTime(Calendar.getInstance()), CalUtil.getNextYearTime(Calendar.getInstance()));
							CalUtil.synchronToLocal(WorkCenterPadActivity.this);
						}
						// Pushes local calendar changes to the server for the schedule scope found
						// in the navigation items; sync errors are only printed.
						if (shouldToServer) {
							CalUtil.synchronToEcology(
									WorkCenterPadActivity.this, CalUtil
											.getSceduleScopeId(WorkCenterActivity.navItems));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();

		}
		ActivityUtil.openFlowFromPush(WorkCenterPadActivity.this);

		// Stops a timer left by an earlier call, because doAfterLogin can run twice (directly and
		// again after DATA_LOAD_SUCCESS).
		if (signThread != null) {
			signThread.interrupt();
			signThread = null;
		}

		// Seeds the local Ding tables and then loops forever posting REFRESH_SIGN_STATE every
		// 600000 ms (ten minutes); interrupt() makes sleep throw InterruptedException, which ends
		// the loop through the catch.
		signThread = new Thread(new Runnable() {
			@Override
			public void run() {

				try {
					String Dingsql = " select count(*) from DingWork";
					String DingReplySql = "select count(*) from DingReply";
					ArrayList<Map<String, String>> dingReplyData = EM_DBHelper.getEMDBHelper().queryBySql(DingReplySql);
					ArrayList<Map<String, String>> dingData = EM_DBHelper.getEMDBHelper().queryBySql(Dingsql);
					// The single row's column is named "count(*)"; an empty DingWork table
					// triggers a full download.
					if(dingData.get(0).get("count(*)").equals("0")){
						JSONObject loadDingData = EMobileHttpClientData.loadDingData(WorkCenterPadActivity.this);
						insertDingDatas(loadDingData);
					}else if(!dingData.get(0).get("count(*)").equals("0")&&dingReplyData.get(0).get("count(*)").equals("0")){
						JSONObject loadDingData = EMobileHttpClientData.loadDingData(WorkCenterPadActivity.this);
						String deleteSql = "delete from DingWork";
						EM_DBHelper.getEMDBHelper().getSQLDatabase().beginTransactionNonExclusive();
						EM_DBHelper.getEMDBHelper().getSQLDatabase().execSQL(deleteSql);
						EM_DBHelper.getEMDBHelper().getSQLDatabase().setTransactionSuccessful();
						EM_DBHelper.getEMDBHelper().getSQLDatabase().endTransaction();
						insertDingDatas(loadDingData);
					}
					while (true) {
						Thread.sleep(1000 * 60 * 10);
						if(weakhander!=null){
						weakhander.sendEmptyMessage(REFRESH_SIGN_STATE);
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
		signThread.start();

		// Until HR data has been synced, the HR loader runs with its progress dialog flag set;
		// after that, or on the second pass, the cached chat token is used, or fetched when
		// missing.
		if (!isFromHRourse && !EMobileApplication.mPref.getBoolean("hr_asy", false)) {
			EMobileApplication.mPref.edit().putBoolean("shouldShowHrLoadDialog", true).commit();
			ActivityUtil.loadHrData(WorkCenterPadActivity.this, weakhander);
		} else {
			// The chat token is cached in preferences under the ryudid value itself as the key.
			String ryudid = EMobileApplication.mPref.getString("ryudid","");
			String Token = EMobileApplication.mPref.getString(ryudid, "");
			if (StringUtil.isEmpty(Token)) {
				getConnectToken(EMobileApplication.mPref, ryudid);
			} else {
				ConnectRongIM(Token);
			}
		}
	}

	private void refreshCreateView() {
		// performClick goes through onClick, which toggles the left panel, so with hideLeftMenu on
		// each call flips the panel from its current state (shown at first, so it starts hidden).
		if (Constants.config.hideLeftMenu) {
			showOrHideLeft.setVisibility(View.VISIBLE);
			showOrHideLeft.performClick();
		} else {
			showOrHideLeft.setVisibility(View.GONE);
		}

		if (WorkCenterActivity.navItems != null) {
			boolean hasDingBang = false;
			for (int i = 0; i < WorkCenterActivity.navItems.size(); i++) {
				MenuItem menu = WorkCenterActivity.navItems
						.get(i);
				String component = menu.component;
				if (ActivityUtil.isNull(component)) {
					component = menu.module;
				}
				// The else-if chain sets at most one flag per item, and a flag already true is
				// skipped, so a later branch can still match the same item.
				if (!hasFlow && ActivityUtil.isFlow(component)) {
					hasFlow = true;
				} else if (!hasWeibo && "11".equals(component)) {
					hasWeibo = true;
				} else if (!hasSchudual && "4".equals(component)) {
					hasSchudual = true;
				} else if (!hasMeeting && "5".equals(component)) {
					hasMeeting = true;
				} else if (!hasEmail && "13".equals(component)) {
					hasEmail = true;
				}
				// The Ding entry is only offered when the message center is enabled and the
				// navigation contains module "-1002".
				if (Constants.config.messagecenter && "-1002".equals(component)) {
					hasDingBang = true;
				}
			}
			// Inserted only while the strip is still empty: at index 0 of an empty quick-create
			// list, otherwise at index 1 so the first entry keeps its place.
			if (add_layout != null && add_layout.getChildCount() == 0
					&& hasDingBang) {
				QuickNews quickNews = new QuickNews();
				quickNews.module = "-1002";
				quickNews.componentid = "-1002";
				quickNews.label = getString(R.string.create_nail_work);
				if (WorkCenterActivity.qList != null) {
					if (WorkCenterActivity.qList.isEmpty()) {
						WorkCenterActivity.qList.add(0, quickNews);
					} else {
						WorkCenterActivity.qList.add(1, quickNews);
					}

				}
			}
		}
		// Rebuilds the strip from the shared list, one fixed-width icon per entry, each wired to a
		// WorkCenterAddListener for its item.
		if (WorkCenterActivity.qList != null
				&& !WorkCenterActivity.qList.isEmpty()) {
			add_layout.removeAllViews();
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			int width = getResources().getDimensionPixelSize(
					R.dimen.work_center_bottom_new_layout_width);
			params.width = width;
			for (int i = 0; i < WorkCenterActivity.qList.size(); i++) {
				QuickNews item = WorkCenterActivity.qList.get(i);
				String componentid = item.componentid;
				if (ActivityUtil.isNull(componentid)) {
					componentid = item.module;
				}
				ImageView view = new ImageView(this);
				// Default icon is the flow icon; weibo, schedule and mail get their own only when
				// that module is enabled, and meeting keeps the default.
				int imgId = R.drawable.work_center_new_liucheng;
				if ("11".equals(componentid) && hasWeibo) {
					imgId = R.drawable.work_center_new_weibo;
				} else if ("4".equals(componentid) && hasSchudual) {
					imgId = R.drawable.work_center_new_schedual;
				} else if ("5".equals(componentid) && hasMeeting) {
					// 会议沿用默认图标
				} else if ("13".equals(componentid) && hasEmail) {
					imgId = R.drawable.work_center_mail_new;
				} else if ("12".equals(componentid)) {
					imgId = R.drawable.work_center_weixin_new;
				} else if ("-1002".equals(componentid)) {
					imgId = R.drawable.work_center_ding_new;
				} else if ("-1006".equals(componentid)) {
					imgId = R.drawable.send_broadcast;
				}
				view.setImageResource(imgId);
				view.setOnClickListener(new WorkCenterAddListener(this, item));
				add_layout.addView(view, params);
			}
		}
	}

	private void initView() {
		showOrHideLeft = findViewById(R.id.showOrHideLeft);
		showOrHideLeft.setOnClickListener(this);
		showOrHideLeft.setAlpha((float) 0.8);
		left = findViewById(R.id.left);
		showOrHideLeftDrawable = (ImageView) findViewById(R.id.showOrHideLeftDrawable);
		add_layout = (LinearLayout) findViewById(R.id.add_layout);
		new_layout = findViewById(R.id.new_layout);
		new_layout.setOnClickListener(this);
		create_in = findViewById(R.id.create_in);
		create_in.setOnClickListener(this);
		sign = (TextView) findViewById(R.id.sign);
		sign.setOnClickListener(this);
		montmorilloniteView = findViewById(R.id.work_center_pad_main_montmorillonite);
		center = (FrameLayout) findViewById(R.id.center);
		final WindowManager wm = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);
		// Center pane is fixed at 35% of the display width and the full display height: a
		// 1280-pixel-wide display gives 448 pixels.
		int widthcenter = (wm.getDefaultDisplay().getWidth() * 35) / 100;
		int heightcenter = wm.getDefaultDisplay().getHeight() ;

		RelativeLayout.LayoutParams linearParams = (RelativeLayout.LayoutParams) center
				.getLayoutParams();
		linearParams.height = heightcenter;
		linearParams.width = widthcenter;

		center.setLayoutParams(linearParams);
		right = (FrameLayout) findViewById(R.id.right);
		user_head = (ImageView) findViewById(R.id.user_head);
		user_name = (TextView) findViewById(R.id.user_name);
		data_text = (TextView) findViewById(R.id.data_text);
		data_text.setText(ActivityUtil.getDataStr(this));
		bottoms[0] = (RelativeLayout) findViewById(R.id.my_work);
		bottoms[1] = (RelativeLayout) findViewById(R.id.app_center);
		bottoms[2] = (RelativeLayout) findViewById(R.id.address);
		bottoms[3] = (RelativeLayout) findViewById(R.id.sing);
		bottoms[4] = (RelativeLayout) findViewById(R.id.setting);
		app_center_pager = (ViewPager) findViewById(R.id.app_center_pager);
		pagerindex = (PagerIndexView) findViewById(R.id.pagerindex);
		pagerindex.setModle(PagerIndexView.Horizontal_Modle);
		// Keeps the page indicator in step with the app-center pager's selected page.
		app_center_pager
				.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

					public void onPageScrollStateChanged(int arg0) {

					}

					public void onPageScrolled(int arg0, float arg1, int arg2) {

					}

					public void onPageSelected(int index) {
						pagerindex.setCurrIndex(index);
					}
				});

	}

	/**
	 * Public variant of setCenterVisible, for fragments that show or hide the center pane; it only
	 * touches the view when the visibility changes.
	 */
	public void setCenterVisiable(int visable) {
		if (center.getVisibility() != visable) {
			center.setVisibility(visable);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(montmorilloniteView!=null){
			montmorilloniteView.setVisibility(View.GONE);
		}
		// Request 3210 is face verification. On failure, one compare failure or one to three
		// liveness failures offer a retry that passes the counts back; anything else logs out. For
		// example vertifyFailedCount 2 with liveFailedCount 0 goes straight to loginOut.
		if (RESULT_OK == resultCode && requestCode == 3210
				&& data != null) {

			boolean isSuccess = data.getBooleanExtra("isSuccess", false);
			if (!isSuccess) {
				final int vertifyFailedCount = data.getIntExtra(
						"vertifyFailedCount", 0);
				final int liveFailedCount = data.getIntExtra("liveFailedCount",
						0);
				if (vertifyFailedCount == 1
						|| (liveFailedCount >= 1 && liveFailedCount <= 3)) {
					final AlertDialog dialog = new AlertDialog(this);
					dialog.builder();
					if (vertifyFailedCount == 1) {
						dialog.setMsg(getString(R.string.face_compare_failed));
					} else {
						dialog.setMsg(getString(R.string.operation_timo_out));
					}

					dialog.setTitle(getString(R.string.tip));
					dialog.setCancelable(false);
					dialog.setNegativeButton(
							getString(R.string.quit_vertify),
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									loginOut();
								}
							});
					dialog.setPositiveButton(
							getString(R.string.try_again),
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									ActivityUtil.openFaceVertify(
											WorkCenterPadActivity.this, 3210,
											null, vertifyFailedCount,
											liveFailedCount);
								}
							});
					dialog.show();
				} else {
					loginOut();
				}
			}
		} else {
			// Successful results from other requests are forwarded to the top right-pane fragment,
			// which started most of them.
			if (resultCode == RESULT_OK) {
				if(rightFragments!=null){
					int position=rightFragments.size()-1;
					if(rightFragments!=null&&rightFragments.size()!=0&&position<rightFragments.size()){
						rightFragments.get(rightFragments.size() - 1)
								.onActivityResult(requestCode, resultCode, data);
					}
				}
			}
			if (resultCode == RESULT_OK
					&& requestCode == UPLOA_EDIT_PIETURE) {
				List<String> listPath = new ArrayList<String>();
				listPath.add(AnnotationWithZoneActivity.PATH);
			} else {
				// A cancelled request 1111 is forwarded only when the top right fragment is a
				// conversation view.
				if(resultCode== RESULT_CANCELED && requestCode==1111){
					if(rightFragments!=null&&rightFragments.get(rightFragments.size() - 1) instanceof MsgConversationFragment){
						rightFragments.get(rightFragments.size() - 1)
								.onActivityResult(requestCode, resultCode, data);
					}
				}

				// Request 4545 is the contact picker for a new chat; an operationStatus of "0"
				// means people were chosen. The status is reset to "2" both before the work and
				// after, so a later result does not repeat it.
				if(requestCode == 4545){
					String operationStatus = EMobileApplication.mPref.getString("operationStatus", "2");
					if("0".equals(operationStatus)){
						EMobileApplication.mPref.edit().putString("operationStatus","2").commit();
						EMobileTask.doAsync(this, null, getString(R.string.create_chat), new Callable<ArrayList<Map<String, String>>>() {
							@Override
							public ArrayList<Map<String, String>> call() throws Exception {
								// Each chosen person is moved to the front of RecentBrowse by
								// deleting and reinserting the row, with recodeId dropped so the
								// old key is not reused, all in one transaction.
								ArrayList<Map<String, String>> peoples = SQLTransaction.getInstance().selectedList("SelectedOrder");
								if(peoples!=null){
										EM_DBHelper.getEMDBHelper().getSQLDatabase().beginTransactionNonExclusive();
										for (Map<String, String> people  : peoples) {
											people.remove("recodeId");
											EM_DBHelper.getEMDBHelper().delete("RecentBrowse", "ID="+people.get("ID"));
											EM_DBHelper.getEMDBHelper().insert("RecentBrowse", people);
										}
										EM_DBHelper.getEMDBHelper().getSQLDatabase().setTransactionSuccessful();
										EM_DBHelper.getEMDBHelper().getSQLDatabase().endTransaction();
										EMobileApplication.mPref.edit().putBoolean("shouldUpdeRecent", true).commit();
								}
								// The picker selection is cleared whatever the outcome, so the
								// next pick starts empty.
								SQLTransaction.getInstance().resetPeopleUnseletect();
								return peoples;
							}
						}, new com.calvivik.view.task.Callback<ArrayList<Map<String, String>>>() {
							@Override
							public void onCallback(ArrayList<Map<String, String>> result) {
								if(result!=null&&!result.isEmpty()){
									// More than 500 people is refused; a single pick of oneself
									// only shows a toast; otherwise every chat id is "ID|ryudid"
									// and the title joins the names with commas.
									if(result.size()>500){
										ActivityUtil.DisplayToast(WorkCenterPadActivity.this, "创建失败，群成员超过上限");
									}else if(result.size()==1 && result.get(0).get("loginid").equals(Constants.user)){
										Toast.makeText(WorkCenterPadActivity.this, getString(R.string.wexin_self_to_self), Toast.LENGTH_SHORT).show();
										EMobileApplication.mPref.edit().putString("operationStatus","2").commit();
									}
									else{
										String ryudid = EMobileApplication.mPref.getString("ryudid", "");
										List<String> targetUserIds = new ArrayList<>();
										StringBuilder sb = new StringBuilder();
										for (int i = 0; i < result.size(); i++) {
											String id = result.get(i).get("ID")+"|"+ryudid;
											String name = result.get(i).get("Name");
											targetUserIds.add(id);
											sb.append(name);
											if (i < result.size() - 1) {
												sb.append(",");
											}
										}
										// If the app-center pager is on show, the first tab is
										// selected first so the chat opens inside the message
										// view.
										if(app_center_pager!=null&&app_center_pager.getVisibility()==View.VISIBLE){
											app_center_pager.setVisibility(View.GONE);
											pagerindex.setVisibility(View.GONE);
											doBottom(bottoms[0]);
										}
										// One id opens a private chat; two ids where one is the
										// user's own also open a private chat with the other,
										// titled with that person's name; anything else creates a
										// discussion. For example own id 7 plus 12 gives a private
										// chat with "12|ryudid".
										if (targetUserIds.size() == 1) {
											RongIM.getInstance().startPrivateChat(WorkCenterPadActivity.this, targetUserIds.get(0), sb.toString());
										} else {
											if (targetUserIds.size() == 2 && targetUserIds.contains(Constants.contactItem.id + "|" + ryudid)) {
												targetUserIds.remove(Constants.contactItem.id + "|" + ryudid);
												String id = targetUserIds.get(0);
												String title = null;
												for (int i = 0; i < result.size(); i++) {
													String tagId = result.get(i).get("ID");
													if ((tagId + "|" + ryudid).equals(id)) {
														title = result.get(i).get("Name");
														break;
													}
												}
												RongIM.getInstance().startPrivateChat(WorkCenterPadActivity.this, id, title);
											} else {
												RongIM.getInstance().createDiscussionChat(WorkCenterPadActivity.this, targetUserIds, sb.toString());
											}
										}
									}
								}else{
									ActivityUtil.DisplayToast(WorkCenterPadActivity.this,getResources().getString(R.string.no_selected_people));
								}
							}
							},new com.calvivik.view.task.Callback<Exception>() {
								@Override
								public void onCallback(Exception pCallbackValue) {}
							}, false, true);
					}
					EMobileApplication.mPref.edit().putString("operationStatus","2").commit();
				}
				// Only reached outside the face and edit-picture branches, so those results are
				// not passed to the base class.
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// A null view gives id 0, which matches no branch, so onClick(null) changes nothing.
		int id = 0;
		if (v != null) {
			id = v.getId();
		}
		if (id == R.id.sign) {
			// The overlay stays up while the map screen is open for signing; onActivityResult
			// hides it.
			montmorilloniteView.setVisibility(View.VISIBLE);
			Intent mapIntent = new Intent(this, PickOrShowMapActvity.class);
			mapIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			mapIntent.putExtra("isForSign", true);
			startActivityForResult(mapIntent, 999);
		} else if (id == R.id.create_in) {
			new_layout.setVisibility(View.VISIBLE);
			create_in.setVisibility(View.INVISIBLE);
		} else if (id == R.id.new_layout) {
			new_layout.setVisibility(View.GONE);
			create_in.setVisibility(View.VISIBLE);
		}

		else {
			if (id == R.id.showOrHideLeft) {
				// state 0 means the left panel is shown; each click flips between hidden with the
				// right arrow and shown with the left arrow.
				if (state == 0) {
					left.setVisibility(View.GONE);
					state = 1;
					showOrHideLeftDrawable
							.setImageResource(R.drawable.right_undo);
				} else {
					state = 0;
					left.setVisibility(View.VISIBLE);
					showOrHideLeftDrawable
							.setImageResource(R.drawable.left_undo);
				}
			}
			// Only the five tab views go on to doBottom; other ids fall through.
			if (v != null) {
				switch (v.getId()) {
				case R.id.my_work:
				case R.id.app_center:
				case R.id.address:
				case R.id.sing:
				case R.id.setting:
					doBottom(v);
					break;
				default:
					break;
				}
			}
		}

	}

	/**
	 * Left-panel toggle state read by onClick: 0 shown, 1 hidden.
	 */
	private int state = 0;
	/**
	 * 底部按钮被选中的处理
	 */

	private void doBottom(View v) {
		// Resetting the open-conversation id lets the next conversation click go through even if
		// it targets the same chat.
		currentConversationTargetID = "-999";
		Menu menu = (Menu) v.getTag();
		if (menu != null) {
			for (int i = 0; i < bottoms.length; i++) {
				// Tabs without a menu tag are skipped; the matching tab is highlighted, every
				// other tagged tab gets the normal background.
				if (bottoms[i].getTag() != null) {
					Menu temp = (Menu) bottoms[i].getTag();
					if (menu.id.equals(temp.id)) {
						bottoms[i].setBackgroundResource(R.color.work_center_select_bg);
						if ("1".equals(menu.id)) {
							boolean shouldRemoveList = false;
							int size = centerFragments.size();
							// The message center replaces the center stack only when a calendar is
							// on top; otherwise it is pushed or re-shown over the existing pages.
							if (size != 0) {
								Fragment topFragment = centerFragments.get(size - 1);
								shouldRemoveList = topFragment instanceof CalFragment;
							}
							addFragment("MessageCenterTag", "",
									getString(R.string.message_center), "",
									"message_center", R.id.center,
									shouldRemoveList, null);

							// The right pane gets the address view in chat mode, replacing
							// whatever the right stack held.
							Bundle bundler = new Bundle();
							bundler.putBoolean("isFromRong", true);
							addFragment("AddressFragmentTag", "", "", "", "AddressFragmentTag",
									R.id.right, true, bundler);

						} else if ("2".equals(menu.id)) {
							// The app tab uses the whole width: center hidden and the app grid in
							// the right pane.
							Bundle bundle = new Bundle();
							bundle.putBoolean("isAllScreen", true);
							bundle.putBoolean("shouldCloseCenter", true);
							addFragment("AppFragmentTag", "", "", "", "AppFragmentTag",
									R.id.right, true, bundle);

						} else if ("3".equals(menu.id)) {
							addFragment("AddressFragmentTag", "", "", "", "AddressFragmentTag",
									R.id.center, false, null);
							addFragment("AddressFragmentTag", "", "", "", "AddressFragmentTag",
									R.id.right, true, null);

						} else if ("4".equals(menu.id)) {
							addFragment("MyFragmentTag", "", "", "", "MyFragmentTag",
									R.id.center, false, null);
							// Module "6" resolves in getRightFragment to the user info view,
							// stacked beside the "my" page.
							addFragment("6", "", "", "", "MyFragmentTag", R.id.right,
									true, null);

						} else {
							// Any other tab opens its configured URL full width in the right pane,
							// tagged "test_test" plus the menu id so each tab has its own page.
							Bundle bundle = new Bundle();
							bundle.putBoolean("isAllScreen", true);
							bundle.putBoolean("shouldCloseCenter", true);
							addFragment("test", "test", temp.displayname,
									temp.url, "test_test" + temp.id,
									R.id.right, false, bundle);

						}
						// The app tab is the only one that leaves the app-center pager visible.
						if (!"2".equals(menu.id)) {
							app_center_pager.setVisibility(View.GONE);
							pagerindex.setVisibility(View.GONE);
						}
					} else {
						bottoms[i].setBackgroundResource(R.drawable.work_center_item_bg);
					}
				}
			}
			// Unread counts are refreshed on every tab change.
			ActivityUtil.loadUnReadData(weakhander, false);
		}
	}

	/**
	 * Opens an app-center item. Module "-4" launches a third-party app through the handler; every
	 * other item picks a tag and pane, opens its page and, for flow, Ding and document modules, a
	 * companion view in the right pane.
	 */
	@Override
	public void onItemClick(final MenuItem item) {
		String moduleid = item.component;
		if ("-4".equals(moduleid)) {
			appPackage = item.andr;
			andr_url = item.andr_url;
			gotoThirdApp = ActivityUtil.gotoApp(weakhander,
					WorkCenterPadActivity.this);
		} else {
			app_center_pager.setVisibility(View.GONE);
			pagerindex.setVisibility(View.GONE);
			if (ActivityUtil.isNull(moduleid)) {
				moduleid = item.module;
			}

			// Tags normally combine module and scope, so "7" with scope "3" gives "7,3"; Ding,
			// calendar and weibo use the module alone, and "-1003" becomes "-1003_kaoqin".
			String tagString = moduleid + "," + item.scope;
			if ("-1002".equals(moduleid)) {
				tagString = moduleid;
			}
			if ("4".equals(moduleid) || "11".equals(moduleid)) {
				tagString = moduleid;
			}
			if ("-1003".equals(moduleid)) {
				tagString = moduleid + "_kaoqin";
			}
			int id = R.id.center;
			String url = "";
			Bundle bundle = null;
			// NumberUtils.toInt gives 0 for non-numeric ids, so such ids, module 5, ids below 1
			// and ids of 13 or more open a full-width server page in the right pane. For example
			// "12" stays in the center, "13" goes right.
			if (NumberUtils.toInt(moduleid) == NumberUtils.toInt("5")
					|| (NumberUtils.toInt(moduleid) < 1 || NumberUtils
					.toInt(moduleid) >= 13)) {
				id = R.id.right;
				url = Constants.serverAdd + "?method=getpage&sessionkey="
						+ Constants.sessionKey + "&module=" + item.module
						+ "&title=%26%2324037%3B%26%2320316%3B%26%2324494%3B%26%2334180%3B&scope="
						+ item.scope;
				bundle = new Bundle();
				bundle.putBoolean("shouldCloseCenter", true);
				bundle.putBoolean("isAllScreen", true);
				bundle.putBoolean("isFromApp", true);
			}
			// Module 16 already passed the check above (16 is at least 13), so the bundle exists
			// here.
			if (NumberUtils.toInt(moduleid) == 16) {
				id = R.id.right;
				bundle.putBoolean("isAllScreen", true);
			}
			// These modules were sent right by the check above (17 is at least 13, the others are
			// below 1), so the bundle exists; they are pulled back into the center with no URL.
			if (NumberUtils.toInt(moduleid) == 17 || NumberUtils.toInt(moduleid) == -1003 || NumberUtils.toInt(moduleid) == -1002 || NumberUtils.toInt(moduleid) == -1001 || NumberUtils.toInt(moduleid) == -1004 || NumberUtils.toInt(moduleid) == -1005) {
				id = R.id.center;
				bundle.putBoolean("isAllScreen", false);
				url = "";
			}
			// Module "-5", and "-1988" when it has a URL, load the item's relative URL on the
			// server base instead of the generic page.
			if ("-5".equals(moduleid) || (!StringUtil.isEmpty(item.url) && "-1988".equals(moduleid))) {
				url = Constants.serverAdd.replace("/client.do", "") + item.url;
			}
			addFragment(moduleid, item.scope, item.lable, url, tagString, id,
					true, bundle);
			// Flow modules and Ding also open the address view in the right pane, with a flag
			// telling it which module opened it.
			if (ActivityUtil.isFlow(moduleid)) {
				Bundle bd = new Bundle();
				bd.putBoolean("isFromFlow", true);
				addFragment("AddressFragmentTag", "", "", "", "AddressFragmentTag", R.id.right,
						true, bd);
			}
			if(NumberUtils.toInt(moduleid) == -1002){
				Bundle bd = new Bundle();
				bd.putBoolean("isFromDing", true);
				addFragment("AddressFragmentTag", "", "", "", "AddressFragmentTag", R.id.right,
						true, bd);
			}

			// Document modules "2" and "3" open the address view in news mode.
			if("2".equals(moduleid )||"3".equals(moduleid)) {
				Bundle bd = new Bundle();
				bd.putBoolean("isNewS", true);
				addFragment("AddressFragmentTag", "", "", "", "AddressFragmentTag", R.id.right,
						true, bd);
			}

			onClick(null);
		}
	}

	private void setCenterVisible(int visible) {
		if (visible != center.getVisibility()) {
			center.setVisibility(visible);
		}

	}

	/**
	 * Pops a right-pane fragment and shows the one below it. An emptied stack brings back the app
	 * pager when the center is hidden; when a non-document web page from the app is closed over
	 * another web page, only the center and pager are restored.
	 */
	public void removeRightFragMent(BaseFragment fragment) {
		try {
			currentConversationTargetID = "-999";
			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();
			if (fragment != null) {
				ft.remove(fragment);
				ft.commitAllowingStateLoss();
				rightFragments.remove(fragment);
				// The add-calendar page hides the center, so closing it brings the center back.
				if (fragment instanceof AddCalFragment) {
					setCenterVisible(View.VISIBLE);
				}
			}

			if (rightFragments == null || rightFragments.isEmpty()) {
				if (center.getVisibility() != (View.VISIBLE)) {
					app_center_pager.setVisibility(View.VISIBLE);
					pagerindex.setVisibility(View.VISIBLE);
				}
				return;
			}
			final Fragment showFragment = rightFragments.get(rightFragments
					.size() - 1);

			boolean isRightIsWebViewFragment = false;
			boolean isDocDetail = false;
			if (fragment != null && fragment instanceof WebViewFragment) {
				isRightIsWebViewFragment = true;
				isDocDetail = ((WebViewFragment) fragment).isDocDetail;
			}
			if (showFragment instanceof WebViewFragment
					&& isRightIsWebViewFragment && !isDocDetail) {
				if (((WebViewFragment) showFragment).isFromApp()
						&& ((WebViewFragment) fragment).isFromApp()) {
					setCenterVisible(View.VISIBLE);
					app_center_pager.setVisibility(View.VISIBLE);
					pagerindex.setVisibility(View.VISIBLE);
				}
				return;
			}
			ft = getSupportFragmentManager().beginTransaction();
			ft.setCustomAnimations(R.anim.push_right_in, R.anim.push_right_out,
					R.anim.push_left_in, R.anim.push_left_out);
			// onResume is called by hand because show() on a hidden fragment does not resume it.
			showFragment.onResume();
			ft.show(showFragment);
			ft.commitAllowingStateLoss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Pops a center-pane fragment and re-shows the new top; an empty stack leaves the pane blank.
	 */
	public void removeCenterFragMent(BaseFragment fragment) {
		try {
			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();
			if (fragment != null) {
				ft.setCustomAnimations(R.anim.push_right_in,
						R.anim.push_right_out, R.anim.push_left_in,
						R.anim.push_left_out);
				ft.remove(fragment);
				ft.commitAllowingStateLoss();
				centerFragments.remove(fragment);
			}
			// When nothing is left there is no fragment to show, so the method stops after the
			// removal.
			if (centerFragments == null || centerFragments.isEmpty()) {
				return;
			}

			ft = getSupportFragmentManager().beginTransaction();
			ft.setCustomAnimations(R.anim.push_right_in, R.anim.push_right_out,
					R.anim.push_left_in, R.anim.push_left_out);

			Fragment showFragment = centerFragments.get(centerFragments.size() - 1);
			showFragment.onResume();
			ft.show(showFragment);
			ft.commitAllowingStateLoss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获得当前右端fragment
	 */
	public Fragment getCurrentRightFragment() {
		if (rightFragments == null || rightFragments.isEmpty()) {
			return null;
		}
		return rightFragments.get(rightFragments.size() - 1);

	}

	/**
	 * 获得当前顶层fragment
	 */
	public Fragment getCurrentCenterFragment() {
		if (centerFragments == null || centerFragments.isEmpty()) {
			return null;
		}
		return centerFragments.get(centerFragments.size() - 1);
	}

	/**
	 * Removes every right-pane fragment in its own transaction, calls onDestroy on each by hand
	 * and empties the stack; an empty stack returns at once.
	 */
	public void removeRightAll() {
		try {
			if (rightFragments == null || rightFragments.isEmpty()) {
				return;
			}

			for (int i = 0; i < rightFragments.size(); i++) {
				getSupportFragmentManager().beginTransaction();
				FragmentTransaction ft = getSupportFragmentManager()
						.beginTransaction();
				ft.remove(rightFragments.get(i));
				ft.commitAllowingStateLoss();
			}
			for (int i = 0; i < rightFragments.size(); i++) {
				Fragment ft = rightFragments.get(i);
				if (ft != null) {
					ft.onDestroy();
				}
			}
			rightFragments.clear();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows or creates the fragment for a tag in the given pane. framelayoutId must be R.id.center
	 * or R.id.right. A fragment in that pane's stack with the same tag is re-shown and moved to
	 * the top; otherwise one is created, right pane at once and center pane after a 200 ms delay.
	 * shouldRemoveList drops every other fragment in the stack instead of hiding it.
	 */
	public void addFragment(final String moduleid, final String scopeid,
			final String title, final String url, final String tagString,
			final int framelayoutId, final boolean shouldRemoveList,
			Bundle bundle) {
		try {
			List<Fragment> list = null;
			// isAllScreen hides the center pane; no bundle or a false flag shows it.
			if (bundle != null) {
				boolean isAllScreen = bundle.getBoolean("isAllScreen");
				if (isAllScreen) {
					setCenterVisible(View.GONE);
				} else {
					setCenterVisible(View.VISIBLE);
				}
			} else {
				setCenterVisible(View.VISIBLE);
			}
			// Opening anything in the center clears the whole right pane first.
			if (framelayoutId == R.id.center) {
				removeRightAll();
				list = centerFragments;
			} else if (framelayoutId == R.id.right) {
				list = rightFragments;
			}
			FragmentTransaction ft;
			Fragment returnFragment = null;
			boolean isContaintFragment = false;
			// Scans the whole stack: null entries are skipped, and reaching an OthersBlogFragment
			// ends the scan, leaving the entries after it untouched.
			for (Fragment fragment : list) {
				if (fragment == null)
					continue;
				if (fragment instanceof OthersBlogFragment) {
					break;
				}
				ft = getSupportFragmentManager().beginTransaction();
				if (framelayoutId == R.id.right) {
					ft.setCustomAnimations(R.anim.push_left_in,
							R.anim.push_left_out, R.anim.push_right_in,
							R.anim.push_right_out);
				}
				// With an empty tag nothing in the stack is touched.
				if (tagString.length() != 0) {
					if (((BaseFragment) fragment).equalsTag(tagString)) {
						isflowRefresh = true;
						isCalRefresh = true;
						fragment.onResume();
						if(fragment instanceof VoiceRecognizeMainFragment){
							((VoiceRecognizeMainFragment)fragment).showVoiceVisible();
						}
						ft.show(fragment);
						ft.commitAllowingStateLoss();
						isContaintFragment = true;
						returnFragment = fragment;
						// Re-showing the blog menu also reopens the blog home page in the right
						// pane.
						if (fragment instanceof BlogMenuFragment) {
							addFragment(moduleid, scopeid, "",
									"",
									"IDENTIFIER_4_BLOG_HOME_PAGE", R.id.right, false, null);
						}
						continue;
					}
					// Fragments tagged "4" (calendar) are always removed rather than hidden.
					if (shouldRemoveList
							|| ((BaseFragment) fragment).equalsTag("4")) {
						ft.remove(fragment);
					} else {
						fragment.onPause();
						ft.hide(fragment);
					}
					ft.commitAllowingStateLoss();
				}
			}
			// Moving the found fragment to the end makes it the top of the stack.
			if (!shouldRemoveList && returnFragment != null) {
				list.remove(returnFragment);
				list.add(returnFragment);
			}
			// The non-matching fragments were removed in the loop, so the stack keeps only the
			// re-shown one, or becomes empty.
			if (shouldRemoveList) {
				list.clear();
				if (returnFragment != null) {
					list.add(returnFragment);
				}
			}
			if (!isContaintFragment) {
				if (bundle == null) {
					bundle = new Bundle();
				}
				// A new fragment gets everything it needs as arguments, including the tag later
				// compared by equalsTag and whether chat is connected.
				bundle.putString("moduleid", moduleid);
				bundle.putString("scopeid", scopeid);
				bundle.putString("title", title);
				bundle.putString("tag", tagString);
				bundle.putInt("fragmentLocation", framelayoutId);
				bundle.putString("url", url);
				bundle.putBoolean("isRongConnected",isRongConnected);
				final Bundle putBundler = bundle;
				// Right-pane fragments are added immediately; if getRightFragment finds nothing,
				// nothing is added or pushed.
				if (framelayoutId == R.id.right) {
					final Fragment fragment = getRightFragment(putBundler);
					ft = getSupportFragmentManager().beginTransaction();
					ft.setCustomAnimations(R.anim.push_left_in,
							R.anim.push_left_out, R.anim.push_right_in,
							R.anim.push_right_out);
					if (fragment != null) {
						fragment.setArguments(putBundler);
						ft.add(framelayoutId, fragment);
						ft.commitAllowingStateLoss();
						rightFragments.add(fragment);
					}
					return;
				}
				// Center-pane fragments are built after a 200 ms background wait, on the callback.
				EMobileTask.doAsync(WorkCenterPadActivity.this, null, null, new Callable<Boolean>() {
					@Override
					public Boolean call() throws Exception {
						Thread.sleep(200);
						return true;
					}
				}, new com.calvivik.view.task.Callback<Boolean>() {
					@Override
					public void onCallback(Boolean result) {
						try {
							// The activity may have finished during the wait, in which case
							// nothing is added.
							if (!WorkCenterPadActivity.this.isFinishing()) {
								Fragment fragment;
								if (framelayoutId == R.id.right) {
									fragment = getRightFragment(putBundler);
								} else {
									fragment = getFragMent(putBundler);
									// Opening the blog menu also opens its right-pane page: "my
									// attention" when the one-shot preference flag is set (and
									// clears it), otherwise the blog home page.
									if (fragment instanceof BlogMenuFragment) {
										if (EMobileApplication.mPref.getBoolean("isMyAttention", false)) {
											EMobileApplication.mPref.edit().putBoolean("isMyAttention", false).commit();
											addFragment(moduleid, scopeid, "", "", "IDENTIFIER_4_MY_ATTENTION", R.id.right, false, null);
										} else {
											addFragment(moduleid, scopeid, "", "", "IDENTIFIER_4_BLOG_HOME_PAGE", R.id.right, false, null);
										}
									}
								}
								FragmentTransaction ft = WorkCenterPadActivity.this.getSupportFragmentManager().beginTransaction();
								if (fragment != null) {
									fragment.setArguments(putBundler);
									ft.add(framelayoutId, fragment);
								}
								ft.commitAllowingStateLoss();
								// The new fragment is pushed even when it is null (the scan skips
								// nulls); once a stack reaches four entries the oldest is dropped
								// from it, so [A,B,C] plus D becomes [B,C,D].
								if (framelayoutId == R.id.center) {
									centerFragments.add(fragment);
									if (centerFragments.size() >= 4) {
										Fragment remobeObj = centerFragments.get(0);
										ft.remove(remobeObj);
										centerFragments.remove(remobeObj);
									}
								} else {
									rightFragments.add(fragment);
									if (rightFragments.size() >= 4) {
										Fragment remobeObj = rightFragments.get(0);
										rightFragments.remove(remobeObj);
										ft.remove(remobeObj);
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, new com.calvivik.view.task.Callback<Exception>() {
					@Override
					public void onCallback(Exception pCallbackValue) {}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Maps the bundle to a center-pane fragment. A non-empty URL wins first (flow create page or
	 * web view); then module and config flags choose, with the address and "my" fragments reused
	 * from the cached fields. An unknown module gives null.
	 */
	public BaseFragment getFragMent(Bundle bundle) {
		BaseFragment fragment = null;
		String moduleid = bundle.getString("moduleid");
		String url = bundle.getString("url");
		if (!ActivityUtil.isNull(url)) {
			if (ActivityUtil.isFlow(moduleid)) {
				fragment = new CreateFlowFragment();
			} else {

				fragment = new WebViewFragment();
			}
		} else if (Constants.config.hasDocCenter && "2".equals(moduleid)) {
			fragment = new NewsFragment();
		} else if (Constants.config.hasDocCenter && "3".equals(moduleid)) {
			fragment = new DocumentFragment();
		} else if ("2".equals(moduleid) || "3".equals(moduleid)) {
			isflowRefresh = false;
			fragment = new ListFragment();
		} else if (ActivityUtil.isFlow(moduleid)) {
			isflowRefresh = false;
			if (Constants.config.hasAdvanceFlow) {
				fragment = new FlowListFragment();
			} else {
				fragment = new ListFragment();
			}
		} else if ("-1003".equals(moduleid)) {
			fragment = new RegistrationFragment();
		} else if ("WorkCenterTag".equals(moduleid)) {
			fragment = new WorkCenterFragment();
		} else if ("MessageCenterTag".equals(moduleid)) {
			if (Constants.config.messagecenter) {
				fragment = new MessageListFragment();
			} else {
				fragment = new WorkCenterFragment();
			}
		} else if ("AddressFragmentTag".equals(moduleid)) {
			// The second-level address view picks organization for currIndex "-5", groups for "-4"
			// and address details otherwise.
			if (bundle.getBoolean("secondAddress", false)) {
				if ("-5".equals(bundle.getString("currIndex"))) {
					fragment = OrganizationFragmentNew.newInstance();
				} else if ("-4".equals(bundle.getString("currIndex"))) {

					fragment = GroupFragment.newInstance();

				} else {
					fragment = AddressDetailFragment.newInstance();
				}
			} else {
				if (address == null) {
					address = new AddressFragment();
				}
				fragment = address;
			}
		} else if ("SettingTag".equals(moduleid)) {
			fragment = new WorkCenterSettingFragment();
		} else if (("-1002").equals(moduleid)) {
			fragment = new DingListFragment();
		} else if (("4").equals(moduleid)) {
			fragment = new CalFragment();
		} else if ("11".equals(moduleid)) {
			fragment = new BlogMenuFragment();
		} else if ("-1001".equals(moduleid)) {
			fragment = new VoiceRecognizeMainFragment();
		} else if (("17").equals(moduleid)) {
			fragment = SignFragment.newInstance();
		} else if ("MyFragmentTag".equals(moduleid)) {
			if (my == null) {
				my = MyFragment.newInstance();
			}
			fragment = my;
		} else if ("AcountSettingFragment".equals(moduleid)) {
			fragment = AcountSettingFragment.newInstance();
		} else if ("WorkCenterChangeAccountFragment".equals(moduleid)) {
			fragment = WorkCenterChangeAccountFragment.newInstance();
		}
		return fragment;
	}

	/**
	 * Maps the bundle to a right-pane fragment. Tags are checked before module ids, and the first
	 * matching branch wins, so for example modules "2" and "3" resolve to comments, document
	 * detail or a web view before the later flow branch is reached. An unmatched bundle gives
	 * null.
	 */
	public Fragment getRightFragment(Bundle bundle) {
		Fragment fragment = null;
		String moduleid = bundle.getString("moduleid");
		String url = bundle.getString("url");
		String tagString = bundle.getString("tag");

		// Address and app views are chosen by tag alone, whatever the module.
		if ("AddressFragmentTag".equals(tagString)) {
			fragment = AddressShowFragment.newInstance();
		} else if ("AppFragmentTag".equals(tagString)) {
			fragment = AppFragment.newInstance();
		} else if (("4").equals(moduleid)) {
			fragment = new AddCalFragment();
		} else if (("17").equals(moduleid)) {
			fragment = SignFragment.newInstance();
		} else if ("WorkCenterChangeAccountFragment".equals(tagString)) {
			fragment = new WorkCenterChangeAccountFragment();
		} else if ("AcountSettingFragment".equals(tagString)) {
			fragment = AcountSettingFragment.newInstance();
		} else if ("VoiceRcognizeTag".equals(tagString)) {
			fragment = new VoiceRecognizeFragment();
		} else if ("PushSetFragmentTag".equals(tagString)) {
			fragment = new PushSetFragment();
		}else if("WorkCenterCalSynFragmentTag".equals(tagString)){
			fragment = new WorkCenterCalSynFragment();
		}else if("WorkCenterAboutActivityTag".equals(tagString)){
			fragment = new WorkCenterAboutFragment();
		}else if ("-1007".equals(moduleid)) {
			DocForSuperSearchFragment superSearch = new DocForSuperSearchFragment();
			fragment = superSearch;
			superSearch.setArguments(bundle);
		}else if("-1008".equals(moduleid)){
			NewsFavoriteFragment newsfavorite = new NewsFavoriteFragment();
			newsfavorite.setArguments(bundle);
			fragment = newsfavorite;
		}
		else if (bundle.getBoolean("isComment")
				&& ("2".equals(moduleid) || "3".equals(moduleid))) {
			// With praise enabled, comments on documents use the newer comment view.
			if(Constants.config.hasPraise){
				fragment = new DocCommentNewFragment();
			}else{
				fragment = new DocCommentFragment();
			}
		} else if (Constants.config.hasDocCenter
				&& (!ActivityUtil
				.isNull(bundle.getString("documentid")))) {
			fragment = new DocDetailFragment();
		} else if (Constants.config.hasDocCenter
				&& ("2".equals(moduleid) || "3".equals(moduleid))) {
			fragment = new DocDetailFragment();
		} else if ("2".equals(moduleid) || "3".equals(moduleid)) {
			fragment = new WebViewFragment();
		} else if (tagString != null && tagString.endsWith("create")) {
			fragment = new WebViewFragment();
		} else if ("6".equals(moduleid)) {
			fragment = new WorkCenterMainUserInfoFragment();
		} else if (("-1002").equals(moduleid)) {
			DingListFragment dinglist = new DingListFragment();
			fragment = dinglist;
			dinglist.setArguments(bundle);
		} else if ("-1006".equals(moduleid)) {
			DingDetailFragment detailFrg = new DingDetailFragment();
			fragment = detailFrg;
			detailFrg.setArguments(bundle);
		}else if("18".equals(moduleid)){
			fragment = new MsgCollectionFragment();
		}else if ("12".equals(moduleid)) {
			// For the chat module, chatType picks the view: 0 private conversation, 1 discussion,
			// 3 settings (conType 0 private, else discussion), 2 work message list and 4 notices;
			// any other value returns null.
			int type = bundle.getInt("chatType", -1);
			String mTargetId = bundle.getString("mTargetId");
			if (type == 0) {
				return new MsgConversationFragment(mTargetId, Conversation.ConversationType.PRIVATE);
			}
			if (type == 1) {
				return new MsgConversationFragment(mTargetId,Conversation.ConversationType.DISCUSSION);
			}
			if (type==3){
				int conType = bundle.getInt("conType");
				return conType==0 ? new ConversationSettingFragment(mTargetId, Conversation.ConversationType.PRIVATE):
						new ConversationSettingFragment(mTargetId, Conversation.ConversationType.DISCUSSION);
			}
			if (type==2){
				WorkMessageMainFragment frag = new WorkMessageMainFragment();
				frag.setArguments(bundle);
				return frag;
			}
			if (type == 4) {
				ConversationNoticeFragment cf = new ConversationNoticeFragment();
				cf.setArguments(bundle);
				return cf;
			}
		} else if ("1".equals(moduleid) || "7".equals(moduleid)
				|| "8".equals(moduleid) || "9".equals(moduleid)
				|| "10".equals(moduleid)
				|| "2".equals(moduleid) || "3".equals(moduleid)
				|| bundle.getBoolean("isNewWorkFlow")
				|| "collection_flow".equals(moduleid)
				|| "CustomShareMsgProvider".equals(moduleid)
				|| "flow".equals(moduleid)) {
			// Flow pages opened from the flow list itself use a plain web view; the others use the
			// main flow view.
			if (tagString != null && tagString.equals("fromFlowFragment")) {
				fragment = new WebViewFragment();
			} else {
				fragment = new MainFlowFragment();
			}

		} else if ("11".equals(moduleid)) {
			// Blog pages are told apart by the fixed identifiers passed as tags.
			if (tagString.equals("IDENTIFIER_4_BLOG_HOME_PAGE")) {
				fragment = new BlogHomePageFragment();
			} else if (tagString.equals("IDENTIFIER_4_BLOG_DISCUSS_MINE")) {
				fragment = new BlogDiscussMineFragment();
			} else if (tagString.equals("IDENTIFIER_4_MY_BLOG")) {
				fragment = new MyBlogFragment();
			} else if (tagString.equals("IDENTIFIER_4_MY_ATTENTION")) {
				fragment = new BlogMyAttentionFragment();
			} else if (tagString.equals("IDENTIFIER_4_MY_FANS")) {
				fragment = new BlogMyFansFragment();
			} else if (tagString.equals("IDENTIFIER_4_OTHERS_BLOG")) {
				fragment = new OthersBlogFragment();
			}
		}
		else if (!ActivityUtil.isNull(url)) {
			fragment = new WebViewFragment();
		}
		return fragment;
	}

	/**
	 * Time of the last counted back press and whether a first press is waiting for a second one.
	 */
	private long firstTimeToLong;
	private boolean pressedFirstBack;

	/**
	 * Back needs two presses within 3000 ms to send the task to the background. Press at 0 ms
	 * shows a toast; press at 2000 ms moves to background; a second press at 4000 ms instead
	 * re-arms and shows the toast again. Other keys go to the base class.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (pressedFirstBack) {
				pressedFirstBack = false;
				long currLong = System.currentTimeMillis();
				if (currLong - firstTimeToLong < 3000) {
					firstTimeToLong = currLong;
					// 程序隐藏到后台
					flag = moveTaskToBack(true);

				} else {
					pressedFirstBack = true;
					firstTimeToLong = System.currentTimeMillis();
					Toast.makeText(this,
							getString(R.string.click_back_again_to_the_desktop),
							Toast.LENGTH_LONG).show();
				}
			} else {
				pressedFirstBack = true;
				firstTimeToLong = System.currentTimeMillis();
				Toast.makeText(this,
						getString(R.string.click_back_again_to_the_desktop), Toast.LENGTH_LONG)
						.show();
			}
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	/**
	 * Runs after a re-login. A disallowed jailbroken device gets the 2001 dialog and nothing else;
	 * a finished or destroyed activity is left alone; a failed login does nothing here.
	 */
	private com.calvivik.view.task.Callback<Boolean> asyncReLoginCallback() {

		return new com.calvivik.view.task.Callback<Boolean>() {
			@Override
			public void onCallback(Boolean logined) {
				if (!isAllowJailBreakForLocation()) {
					weakhander.sendEmptyMessage(2001);
					return;
				}
				if (isFinishing()
						|| (Build.VERSION.SDK_INT >= 17 && isDestroyed())) {
					return;
				}

				if (!logined) {
				} else {
					CookieSyncManager.createInstance(WorkCenterPadActivity.this);
					ActivityUtil.asyCookies();
					// The per-user database name is built from server address plus user id with
					// dots, slashes and colons removed, then "https" and "http" removed, "https"
					// first so no stray "s" is left: "srv.a:80/c" with id "7" gives "srva80c7".
					String dataBaseName = Constants.serverAdd
							+ Constants.contactItem.id;
					dataBaseName = dataBaseName.replace(".", "");
					dataBaseName = dataBaseName.replace("/", "");
					dataBaseName = dataBaseName.replace(":", "");
					dataBaseName = dataBaseName.replace("https", "");
					dataBaseName = dataBaseName.replace("http", "");
					mPref.edit().putString("dataBaseName", dataBaseName)
							.commit();
					EM_DataBase.checkSHUDB(WorkCenterPadActivity.this,
							dataBaseName);

					// HR data is loaded without a handler, and DATA_LOAD_SUCCESS is sent straight
					// away, so doAfterLogin runs next.
					ActivityUtil.loadHrData(WorkCenterPadActivity.this, null);
					weakhander
							.sendEmptyMessage(ActivityUtil.DATA_LOAD_SUCCESS);
					ActivityUtil.openFlowFromPush(WorkCenterPadActivity.this);
					// Face collection opens verification with request code 7246.
					if (Constants.config.shouldCollectionFace) {
						ActivityUtil.openConectionFaceVertify(
								WorkCenterPadActivity.this, 7246, null, 0, 0);
					} else if (Constants.config.isOpenPadFace
							&& (Constants.config.faceStatusEdit || Constants.config.forceopen)) {
						try {
							String.format(
									getString(R.string.face_verity),
									Constants.contactItem.lastname);
						} catch (Exception e) {
							String completeWords = "系统启用了人脸验证,将拍摄脸部进行身份验证,请确保是 "
									+ Constants.contactItem.lastname + " 本人操作";
						}
					}
				}
			}
		};
	}

	/**
	 * Reports a failed re-login and returns to the login screen with hasLogined cleared.
	 */
	private com.calvivik.view.task.Callback<Exception> asyncReLoginExceptionCallback() {

		return new com.calvivik.view.task.Callback<Exception>() {

			@Override
			public void onCallback(Exception e) {

				// The message is cut at the first "@" (error-number suffix) and then to the text
				// between ":" and "(": "ServerMessageException: bad password(3)@12" becomes " bad
				// password". A null message yields the text "null".
				String message = "" + e.getMessage();
				int errorNoIndex = message.indexOf("@");
				if (errorNoIndex > 0) {
					message = message.substring(0, errorNoIndex);
				}
				int startIndex = message.indexOf(":");
				int endIndex = message.indexOf("(");
				if (startIndex > 0 && endIndex > 0 && endIndex > startIndex) {
					message = message.substring(startIndex + 1, endIndex);
				}
				// IllegalStateException shows no toast; a "null" message is replaced by the
				// no-network text.
				if (!(e instanceof IllegalStateException)) {
					if ("null".equals(message)) {
						message = getString(R.string.no_wifi_or_server_error);
					}
					Toast.makeText(WorkCenterPadActivity.this, message,
							Toast.LENGTH_LONG).show();
				}
				Intent mainIntent = new Intent(WorkCenterPadActivity.this,
						LoginActivity.class);
				SharedPreferences.Editor editor = EMobileApplication.mPref.edit();
				editor.putBoolean("hasLogined", false);
				editor.commit();

				WorkCenterPadActivity.this.startActivity(mainIntent);
				WorkCenterPadActivity.this.finish();
			}
		};
	}

	/**
	 * Runs on the main thread and dispatches by message code; it reads and changes the activity's
	 * fields through the activity reference it takes when created.
	 */
	private static class Weakhander extends Handler {
		private WeakReference<WorkCenterPadActivity> workCenterPadActivityWeakReference;
		private WorkCenterPadActivity workCenterPadActivity;

		public Weakhander(WorkCenterPadActivity workCenterPadActivity) {
			 this.workCenterPadActivityWeakReference = new WeakReference<>
			 (workCenterPadActivity);
			 this.workCenterPadActivity = workCenterPadActivityWeakReference
			 .get();
		}

		@Override
		public void handleMessage(android.os.Message msg) {

			// Code 2001 shows the rooted-device dialog and finishes the activity after 2 seconds
			// even if the dialog is not confirmed.
			if (msg.what == 2001) {
				android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
						workCenterPadActivity);
				builder.setTitle(workCenterPadActivity.getResources()
						.getString(R.string.prompt));
				builder.setCancelable(false);
				builder.setMessage(workCenterPadActivity
						.getString(R.string.mobile_rooted));
				builder.setPositiveButton(
						workCenterPadActivity.getResources().getString(
								R.string.sure),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								workCenterPadActivity.finish();

							}
						});
				builder.create();
				builder.show();
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						workCenterPadActivity.finish();
					}
				}, 2000);
			}

			// Opens the first navigation item with module "12" in the center pane and restores the
			// collapsed create button.
			if (msg.what == workCenterPadActivity.Receive_Weixin) {
				for (MenuItem item : WorkCenterActivity.navItems) {
					if ("12".equals(item.module)) {
						String moduleid = item.module;
						String tagString = item.module + "," + item.scope;
						workCenterPadActivity.addFragment(moduleid,
								item.scope, item.lable, "", tagString,
								R.id.center, false, null);
						workCenterPadActivity.new_layout
								.setVisibility(View.INVISIBLE);
						workCenterPadActivity.create_in
								.setVisibility(View.VISIBLE);
						break;
					}
				}
			}

			// After HR data loads, doAfterLogin runs again in chat-connect mode and the app-center
			// pager adapter is built once, with the indicator reset to page 0.
			if (msg.what == ActivityUtil.DATA_LOAD_SUCCESS) {
				workCenterPadActivity.isFromHRourse = true;
				workCenterPadActivity.doAfterLogin();
				if (workCenterPadActivity.appAdapter == null) {
					workCenterPadActivity.appAdapter = new AppAdapter(
							workCenterPadActivity,
							workCenterPadActivity);
					workCenterPadActivity.app_center_pager
							.setAdapter(workCenterPadActivity.appAdapter);
					workCenterPadActivity.app_center_pager.invalidate();
					workCenterPadActivity.pagerindex
							.setCount(workCenterPadActivity.appAdapter
									.getCount());
					workCenterPadActivity.pagerindex.setCurrIndex(0);
				}
			} else if (msg.what == ActivityUtil.UPDA_UNREAD_MSG
					|| msg.what == ActivityUtil.UPDA_RIGHT_MENU
					|| msg.what == ActivityUtil.UPDA_WORKCENTER_MYATTENTION) {
				// 这些更新在此不做处理
			} else if (msg.what == workCenterPadActivity.REFRESH_SIGN_STATE) {

				// Every timer tick replaces the sign helper and asks for the current sign state.
				if (workCenterPadActivity.signHelper != null) {
					workCenterPadActivity.destoryLockHelper();
				}
				workCenterPadActivity.signHelper = new SignHelper(
						workCenterPadActivity,
						workCenterPadActivity);
				workCenterPadActivity.signHelper.requestSignState();
			}
			else if (msg.what ==workCenterPadActivity.GET_TOKEN_ERRO){
				ActivityUtil.DisplayToast(workCenterPadActivity, "获取token失败");
			}else if (msg.what ==workCenterPadActivity.GET_TOKEN_SUCCESS){
				String ryudid = EMobileApplication.mPref.getString("ryudid", "");
				EMobileApplication.mPref.edit().putString(ryudid, workCenterPadActivity.token).commit();
				workCenterPadActivity.ConnectRongIM(workCenterPadActivity.token);
			}
			else if (msg.what == ActivityUtil.GETPACKAGESUCCESS
					|| msg.what == ActivityUtil.GETPACKAGEERRO) {
				// An installed package is launched with loginId, stamp and token extras; otherwise
				// andr_url opens in a viewer if some app can handle it; otherwise a dialog says
				// the app is not installed.
				if (!ActivityUtil.isNull(workCenterPadActivity.appPackage)
						&& ActivityUtil.checkPackage(
						workCenterPadActivity.appPackage,
						workCenterPadActivity)) {
					Intent intent = workCenterPadActivity
							.getPackageManager()
							.getLaunchIntentForPackage(
									workCenterPadActivity.appPackage);
					intent.putExtra("loginId",
							WorkCenterPadActivity.loginId);
					// 时间戳
					intent.putExtra("stamp", WorkCenterPadActivity.stamp);
					intent.putExtra("token",
							workCenterPadActivity.token);
					workCenterPadActivity.startActivity(intent);
				} else if (workCenterPadActivity.andr_url != null
						&& workCenterPadActivity.andr_url.length() != 0) {
					Intent intent = new Intent();
					intent.setAction("android.intent.action.VIEW");
					Uri content_url = Uri
							.parse(workCenterPadActivity.andr_url
									.trim());
					intent.setData(content_url);
					if (ActivityUtil.isExistIntentCanResponse(intent,
							workCenterPadActivity)) {
						workCenterPadActivity.startActivity(intent);
					}
				} else {
					android.app.AlertDialog ad = new android.app.AlertDialog.Builder(
							workCenterPadActivity).create();
					ad.setTitle(workCenterPadActivity
							.getString(R.string.prompt));
					ad.setMessage("未安装此应用,请去应用商店下载");
					ad.setButton(
							workCenterPadActivity
									.getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {
								}
							});
					ad.show();
				}
			}
		}
	}

    /**
     * Stops the sign timer and unregisters the unread receiver before finishing; errors from
     * either are printed and finishing continues.
     */
    @Override
	public void finish() {
		try {
			if (signThread != null) {
				signThread.interrupt();
			}
			signThread = null;
			unregisterReceiver(receiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.finish();
	}

	/**
	 * A successful sign-in flips the button to sign-out once; later successes leave it. Any
	 * message from the helper is shown in a dialog.
	 */
	@Override
	public void onSignedFinish(boolean isSuccess, String msg) {
		destoryLockHelper();
		if (isSuccess) {
			if (!isCheckin) {
				isCheckin = !isCheckin;
				sign.setText(getString(R.string.sign_out));
			}
		}
		if (!ActivityUtil.isNull(msg)) {
			ActivityUtil.sureDialog(this, getString(R.string.prompt), msg);
		}
	}

	/**
	 * Shows the sign button only when checking in is allowed, labelled by the current state; the
	 * helper is released either way.
	 */
	@Override
	public void onSignStateChanged(boolean isEnableCheckin, boolean isCheckin) {
		if (isEnableCheckin) {
			sign.setVisibility(View.VISIBLE);
			this.isCheckin = isCheckin;
			if (isCheckin) {
				sign.setText(getString(R.string.sign_out));
			} else {
				sign.setText(getString(R.string.sign_in));
			}
		} else {
			sign.setVisibility(View.INVISIBLE);
		}
		destoryLockHelper();

	}

	@Override
	public void showAccountChange() {
	}

	/**
	 * Releases the helper and clears the field so the next request creates a new one.
	 */
	private void destoryLockHelper() {
		if (signHelper != null) {
			signHelper.destory();
			signHelper = null;
		}
	}

	private String token;
	/**
	 * Target id of the conversation on show, with "-999" meaning none; onConversationClick ignores
	 * a click on the same id, and tab changes and right-pane pops reset it.
	 */
	public static String currentConversationTargetID = "-999";

	/**
	 * True after a successful connect and false after a token rejection; passed to new fragments
	 * as isRongConnected.
	 */
	private boolean isRongConnected;

	/*
	 * 融云连接(Token失效,重连次数限制七次.)
	 * */
	public void ConnectRongIM(String Token) {
		// The conversation-list listener is set on every call, even when the token is empty and no
		// connect happens.
		RongIM.setConversationListBehaviorListener(this);
		if (ActivityUtil.isNull(Token)) {
			return;
		}

		// An existing connection is kept; connect is not called again while the status is
		// CONNECTED.
		if (RongIM.getInstance() != null
				&& RongIM.getInstance().getRongIMClient() != null) {
			RongIMClient.ConnectionStatusListener.ConnectionStatus status = RongIM.getInstance().getRongIMClient().getCurrentConnectionStatus();
			if (status == RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED) {
				return;
			}

		}
		RongIM.connect(Token, new RongIMClient.ConnectCallback() {
			@Override
			public void onSuccess(String userId) {
				try {
					// Success resets the token retry counter, broadcasts IS_RONG_IM_CONNECTED and
					// starts unread counting for private and discussion chats.
					isRongConnected = true;
					requestTokenCount = 0;
                    Intent intent = new Intent("IS_RONG_IM_CONNECTED");
					sendBroadcast(intent);
					RongIM.getInstance().enableNewComingMessageIcon(true);
					RongIM.getInstance().enableUnreadMessageIcon(true);
					RongIM.getInstance().setOnReceiveUnreadCountChangedListener(mCountListener,
							Conversation.ConversationType.PRIVATE, Conversation.ConversationType.DISCUSSION);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(RongIMClient.ErrorCode errorCode) {
				DisplayToast("ErrorCode:"+errorCode);
			}

			@Override
			public void onTokenIncorrect() {
				// A rejected token is erased from the cache and fetched again, unless the openfire
				// module is on or seven fetches have been counted since the last success.
				isRongConnected = false;
				SharedPreferences pref = EMobileApplication.mPref;
				String ryudid = pref.getString("ryudid", "");
				pref.edit().putString(ryudid, "").commit();
				if(!Constants.config.isOpenfireModule && requestTokenCount < 7){
					getConnectToken(pref, ryudid);
				}
			}
		});
	}

	/**
	 * Incremented in getConnectToken's success callback, but only when the message center is on; a
	 * successful connect sets it back to 0.
	 */
	private int requestTokenCount = 0; // token 获取的次数，规定获取成功后归0 ；重试次数为 7 次

	/*
	 *getConnectToken(融云获取TOKEN)
	 **/
	public final int GET_TOKEN_ERRO = 900;
	/**
	 * Codes handled by Weakhander: token failure shows a toast, token success caches and connects.
	 */
	public final int GET_TOKEN_SUCCESS = 901;
	public boolean isGetingToken; // 正在获取token中...
	public void getConnectToken(final SharedPreferences pref,
			final String ryudid) {
		// Only one token request runs at a time; isGetingToken is cleared in both callbacks.
		if (!isGetingToken) {
			isGetingToken = true;
			try {
				// Tells chat views that a connection attempt is starting.
				RongContext.getInstance().getEventBus().post(RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTING);
			} catch (Exception e) {
				e.printStackTrace();
			}
			EMobileTask.doAsync(this, null, null, new Callable<String>() {
				@Override
				public String call() throws Exception {
					String newOrold = pref.getString("newOrold", "");
					// "ryudidNew", or the openfire module, asks this server for the token;
					// "ryudid" asks the cloud endpoint directly; any other value, or an empty
					// ryudid, makes no request and returns the token field as it stands.
					if ((StringUtil.isNotEmpty(newOrold) && newOrold.equals("ryudidNew") || Constants.config.isOpenfireModule) && !ActivityUtil.isNull(ryudid)) {
						String newUrl = Constants.serverAdd+"?method=gettoken";
						if (Constants.config.isOpenfireModule) {
							newUrl =  Constants.serverAdd+"?method=getopenfiretoken";
						}
						EMobileHttpClient mClient = EMobileApplication.mClient;
						JSONObject jsonOBJ = new JSONObject();
						try {
							// The chat user id is the contact id and ryudid joined by "|", the
							// same form used in private target ids.
							NameValuePair param = new BasicNameValuePair("userid", Constants.contactItem.id+"|"+ryudid);
							NameValuePair param1 = new BasicNameValuePair("userName", Constants.contactItem.lastname);
							NameValuePair param2 = new BasicNameValuePair("portraitUri", Constants.headpic);
							NameValuePair param3 = new BasicNameValuePair("sessionkey", Constants.sessionKey);
							jsonOBJ = mClient.postAndGetJson(newUrl, param,param1,param2,param3);
							if (jsonOBJ != null) {
								// The server's mutiMessage value is stored whatever happens to the
								// token.
								EMobileApplication.mPref.edit().putString("mutiMessage",ActivityUtil.getDataFromJson(jsonOBJ,"mutiMessage")).commit();
								token = ActivityUtil.getDataFromJson(jsonOBJ, "token");
								if (StringUtil.isEmpty(token)) {
									// An empty token becomes an exception so the catch can build a
									// message from the reply's error fields.
									throw new ServerMessageException("");
								}
								EMobileApplication.mPref.edit().putString(ryudid, token).commit();
							}
						} catch (Exception e) {
							e.printStackTrace();
							// The error text gets "@" plus the error number when present, the form
							// the exception callbacks split on; an empty text rethrows the
							// original exception.
							String logMsg = ActivityUtil.getDataFromJson(jsonOBJ, "error");
							String logMsgId = ActivityUtil.getDataFromJson(jsonOBJ, "errorno");
							if ("".equals(logMsg)) {
								logMsg = e.getMessage();
							}
							if (!"".equals(logMsgId)) {
								logMsg = logMsg + "@" + logMsgId;
							}
							if (ActivityUtil.isNull(logMsg)) {
								throw e;
							} else {
								throw new ServerMessageException(logMsg);
							}
						}
					} else if (StringUtil.isNotEmpty(newOrold) && newOrold.equals("ryudid") && !ActivityUtil.isNull(ryudid)) {
						// 创建url
						String url = "https://cloud.vendor.example/api.do";
						Random rd = new Random();
						Integer.toString(rd.nextInt());
						String timestamp = Long.toString(System.currentTimeMillis());
						StringBuilder sb = new StringBuilder();
						// The request signature is DigestUtils.shaHex of a fixed prefix, ryudid
						// and the millisecond timestamp, and the same timestamp is sent as a
						// header.
						sb.append("YOUR_SIGN_PREFIX").append(ryudid).append(timestamp);
						String sign = DigestUtils.shaHex(sb.toString());
						PrintWriter out = null;
						BufferedReader in = null;
						String result = null;
						String id = Constants.contactItem.id + "|" + ryudid;
						String name = Constants.contactItem.lastname;
						String portraitUri = Constants.headpic;
						StringBuilder sbParam = new StringBuilder();
						Map<String, String> paras = new HashMap<String, String>();
						paras.put("userId", id);
						paras.put("name", name);
						paras.put("portraitUri", portraitUri);
						JSONObject oj = new JSONObject(paras);
						// Form body: method=getToken and content set to the URL-encoded JSON of
						// userId, name and portraitUri.
						sbParam.append("method=").append(URLEncoder.encode( "getToken", "UTF-8"));
						sbParam.append("&content=").append(URLEncoder.encode(oj.toString(), "UTF-8"));
						try {
							/**
							 * 创建一个HttpURLConnection,设置连接超时时间
							 */
							HttpURLConnection httpConn = (HttpURLConnection) new URL(url).openConnection();
							// Connect timeout is 35 seconds; no read timeout is set.
							httpConn.setConnectTimeout(35000);
							// 不缓存
							httpConn.setUseCaches(false);
							// 设置请求方式
							httpConn.setRequestMethod("POST");
							// 设置请求头(udid、时间戳、签名)
							httpConn.setRequestProperty("udid", ryudid);
							httpConn.setRequestProperty("timestamp", timestamp);
							httpConn.setRequestProperty("sign", sign);
							httpConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
							httpConn.setRequestProperty("formal", "1");
							httpConn.setDoOutput(true);
							httpConn.setDoInput(true);
							out = new PrintWriter(httpConn.getOutputStream());
							out.print(sbParam);
							out.flush();
							// 根据URLConnection对象获取输入流
							in = new BufferedReader(new InputStreamReader(httpConn.getInputStream()));
							String line = null;
							// result starts as null, so concatenation yields "null" followed by
							// the body; substring(4) strips those four characters. A body of
							// {"result":...} thus becomes "null{"result":...}" and then the body
							// again.
							while ((line = in.readLine()) != null) {
								result += line;
							}
							result = result.substring(4);
							// The reply nests a JSON string inside result.result, which is parsed
							// again; only code "200" stores the token. Failures here are printed
							// and the old token field is returned.
							JSONObject resultObj = new JSONObject(result);
							resultObj = resultObj.getJSONObject("result");
							result = resultObj.getString("result");
							JSONObject innerObj = new JSONObject(result);
							String code = ActivityUtil.getDataFromJson(innerObj, "code");
							if (code.equals("200")) {
								token = ActivityUtil.getDataFromJson(innerObj, "token");
								EMobileApplication.mPref.edit().putString(ryudid, token).commit();
							}
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							try {
								if (out != null) {
									out.close();
								}
								if (in != null) {
									in.close();
								}
							} catch (IOException ex) {
								ex.printStackTrace();
							}
						}
					}
					return token;
				}
			}, new com.calvivik.view.task.Callback<String>() {
				@Override
				public void onCallback(String pCallbackValue) {
					// Connects only when the message center is on; each such attempt counts toward
					// the seven-fetch limit.
					if(Constants.config!=null && Constants.config.messagecenter ){
						requestTokenCount++;
						ConnectRongIM(pCallbackValue);
					}
					isGetingToken = false;
				}
			}, new com.calvivik.view.task.Callback<Exception>() {
				@Override
				public void onCallback(Exception pCallbackValue) {
					ExceptionWorkAndToast.ExceptionToast(WorkCenterPadActivity.this, pCallbackValue);
					isGetingToken = false;
					try {
						// If a connection already exists the failure toast is all that happens.
						if(RongIM.getInstance()!=null && RongIM.getInstance().getCurrentConnectionStatus()== RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED){
							return;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// With no token at all, chat views are told the connection is down.
					if (ActivityUtil.isNull(token)) {
						try{
							EventBus eventBus = RongContext.getInstance().getEventBus();
							eventBus.post(RongIMClient.ConnectionStatusListener.ConnectionStatus.DISCONNECTED);
							ActivityUtil.DisplayToast(WorkCenterPadActivity.this, "token 获取为空");
						}catch (Exception e){
							e.printStackTrace();
						}
					}
				}
			});
		}
	}

	/**
	 * The first connectivity broadcast received while logged in is ignored; later connected
	 * broadcasts may reconnect chat.
	 */
	public boolean isFistNetReceive = true;
	private NetReceiver netReceiver = new NetReceiver();
	private class NetReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			ConnectivityManager connectMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mobNetInfo = connectMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo wifiNetInfo = connectMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			// No network means both infos missing, the present ones not connected, or both present
			// and unavailable; that shows the "no network" toast.
			if ((mobNetInfo == null && wifiNetInfo == null)
					||(mobNetInfo == null && wifiNetInfo != null && !wifiNetInfo.isConnected())
					||(wifiNetInfo == null && mobNetInfo != null && !mobNetInfo.isConnected())
					||(mobNetInfo != null && !mobNetInfo.isConnected() &&  wifiNetInfo != null && !wifiNetInfo.isConnected())
					||(mobNetInfo != null && !mobNetInfo.isAvailable() &&  wifiNetInfo != null && !wifiNetInfo.isAvailable())
					) {
				DisplayToast(getResources().getString(R.string.net_not_work));
			} else {
				try {
					if (EMobileApplication.mPref.getBoolean("hasLogined", false)) {
						if (isFistNetReceive) {
							isFistNetReceive = false;
						} else if ((mobNetInfo != null && mobNetInfo.isConnected())
								|| (wifiNetInfo != null && wifiNetInfo.isConnected())) {
							RongIMClient.ConnectionStatusListener.ConnectionStatus currentConnectionStatus = RongIMClient.getInstance().getCurrentConnectionStatus();
							// Reconnect runs only with the openfire module and a chat status of
							// unavailable or disconnected: no token fetches one, otherwise a login
							// thread that never connected is stopped and chat connects with the
							// cached token.
							if ((currentConnectionStatus == RongIMClient.ConnectionStatusListener.ConnectionStatus.NETWORK_UNAVAILABLE
									|| currentConnectionStatus == RongIMClient.ConnectionStatusListener.ConnectionStatus.DISCONNECTED)
									&& Constants.config != null && Constants.config.isOpenfireModule) {
								if (StringUtil.isEmpty(token)) {
									SharedPreferences pref = EMobileApplication.mPref;
									String ryudid = pref.getString("ryudid", "");
									getConnectToken(pref, ryudid);
								} else if (Constants.config.isOpenfireModule && MessageService.getInstance() != null
										&& !MessageService.getInstance().hasConnectedOnce()) {
									try {
										MessageService.getInstance().destoryLoginThread();
										ConnectRongIM(token);
									} catch (Exception e) {
										e.printStackTrace();
									}
								} else if (!Constants.config.isOpenfireModule) {
									ConnectRongIM(token);
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void initMobileData(final boolean isLogined) {
		EMobileTask.doAsync(this, null, null, new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				try {
					if (!isLogined) {
						return false;
					}
					try {
							String tableSql = "PRAGMA table_info(FlowStatus)";
							ArrayList<Map<String, String>> data = EM_DBHelper.getEMDBHelper().queryBySql(tableSql);
							if (data != null) {
							boolean isContainFlowbelongto = false; //判断是否含有主表所属应用字段（belongto）
							boolean isContainFlowNodeId = false;  //判断是否含有主表节点应用字段（currentnodeId）
								for (Map<String, String> map : data) {
									String cluomname = map.get("name");
									if ("belongto".equals(cluomname)) {
										isContainFlowbelongto = true;
									}if ("currentnodeid".equals(cluomname)) {
										isContainFlowNodeId = true;
								}if(isContainFlowbelongto && isContainFlowNodeId){
									break;
								}
								}
								data.clear();
								if(!isContainFlowbelongto){
									tableSql = "alter table FlowStatus add belongto text ";
									EM_DBHelper.getEMDBHelper().queryBySql(tableSql);
								}
								if(!isContainFlowNodeId){
									tableSql = "alter table FlowStatus add currentnodeid text ";
									EM_DBHelper.getEMDBHelper().queryBySql(tableSql);
								}
							}
					}catch(Exception e){
						e.printStackTrace();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return true;
			}
		}, new com.calvivik.view.task.Callback<Boolean>() {
			@Override
			public void onCallback(Boolean result) {
			}
		}, new com.calvivik.view.task.Callback<Exception>() {
			@Override
			public void onCallback(Exception pCallbackValue) {

			}
		});
	}

	/**
	 * Returning true tells the chat list the click was handled here; false lets it open its
	 * default view. Discussions do background bookkeeping and return false; system conversations
	 * open the work message list in the right pane; ordinary private chats return false.
	 */
	@Override
	public boolean onConversationClick(final Context context,View view, final UIConversation sation) {
		final String targetId = sation.getConversationTargetId();
		// A second click on the conversation already open is swallowed.
		if(currentConversationTargetID.equals(targetId)){
			return true;
		}
		currentConversationTargetID  = targetId;
		Conversation.ConversationType conversationType = sation.getConversationType();
		if (conversationType == Conversation.ConversationType.DISCUSSION){

			// The map instance is rebuilt before a chat opens.
			ActivityUtil.DestoryMapInstance(ActivityUtil.getMap());
			ActivityUtil.createMapInstance();

			EMobileTask.doAsync(this, null, null, new Callable<String>() {
				@Override
				public String call() throws Exception {
					EM_DBHelper.getEMDBHelper().getSQLDatabase().beginTransactionNonExclusive();
					// Opening a discussion clears its stored @-mentions and strips the "someone at
					// you" marker from the row text.
					EM_DBHelper.getEMDBHelper().delete("AtMsgData","target_Id = '"+escapeSql(targetId)+"'");
					EM_DBHelper.getEMDBHelper().getSQLDatabase().setTransactionSuccessful();
					EM_DBHelper.getEMDBHelper().getSQLDatabase().endTransaction();

					Spannable content = sation.getConversationContent();
					if(content.toString().contains(getResources().getString(R.string.someone_at_you))){
						String newStr = content.toString().replace(getResources().getString(R.string.someone_at_you),"");
						SpannableStringBuilder builder = new SpannableStringBuilder(newStr);
						sation.setConversationContent(builder);
					}
					SharedPreferences mPref = EMobileApplication.mPref;
					// Group notices are downloaded once per discussion, marked by a preference
					// keyed by the target id.
					String notice_sync_Id = mPref.getString(targetId, "");
					if (StringUtil.isEmpty(notice_sync_Id)) {
						AsyncNoticeDatas(targetId);
						mPref.edit().putString(targetId, targetId).commit();
					}
					String searchSql = "select msg_reciver_ids from MsgReadStatus where conversation_id = '"+escapeSql(targetId)+"' order by recodeId asc";
					ArrayList<Map<String, String>> Data = EM_DBHelper.getEMDBHelper().queryBySql(searchSql);
					// With no member row yet, the discussion's members (minus the user) are stored
					// in MsgReadStatus, where the send listener reads receiver ids.
					if(Data == null || Data.size() == 0){
						RongIM.getInstance().getRongIMClient().getDiscussion(targetId, new RongIMClient.ResultCallback<Discussion>() {
							@Override
							public void onSuccess(Discussion discussion) {
								List<String> memberIdList = discussion.getMemberIdList();
								Gson gson = new Gson();
								String ryudid = EMobileApplication.mPref.getString("ryudid","");
								memberIdList.remove(Constants.contactItem.id+"|"+ryudid);
								String memberids = gson.toJson(memberIdList);

								Map<String,String> map = new HashMap<>();
								map.put("conversation_id",targetId);
								map.put("msg_reciver_ids",memberids);

								EM_DBHelper.getEMDBHelper().getSQLDatabase().beginTransactionNonExclusive();
								EM_DBHelper.getEMDBHelper().insert("MsgReadStatus",map);
								EM_DBHelper.getEMDBHelper().getSQLDatabase().setTransactionSuccessful();
								EM_DBHelper.getEMDBHelper().getSQLDatabase().endTransaction();
							}

							@Override
							public void onError(RongIMClient.ErrorCode errorCode) {

							}
						});
					}

					return null;
				}
			}, new com.calvivik.view.task.Callback<String>() {
				@Override
				public void onCallback(String pCallbackValue) {

				}
			});
			return false;
		}
		String title = "";
		String categoryId;
		// Each system target pattern maps to a category id and title; flow titles come from the
		// row title or, failing that, wftypename in the last message's extra.
		if (targetId.contains("|wf|")) {
			categoryId = "1";
			try {
				String uiConversationTitle = sation.getUIConversationTitle();
				if (StringUtil.isNotEmpty(uiConversationTitle)) {
					title = uiConversationTitle;
				} else {
					Conversation conversation = RongIM.getInstance()
							.getConversation(Conversation.ConversationType.PRIVATE, targetId);
					TextMessage textMsg = (TextMessage) conversation.getLatestMessage();
					String extra = textMsg.getExtra();
					JSONObject object = new JSONObject(extra);
					JSONObject para = (JSONObject) object.get("para");
					title = ActivityUtil.getDataFromJson(para, "wftypename");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (targetId.endsWith("|schedus")) {
			categoryId = "2";
			title = getString(R.string.schedule);
		} else if (targetId.endsWith("|mails")) {
			categoryId = "4";
			title = getString(R.string.address_email);
		} else if (targetId.endsWith("|meetting")) {
			categoryId = "3";
			title = getString(R.string.meeting);
		}else if(targetId.contains("|notice")){
			categoryId = "7";
			String uiConversationTitle = sation.getUIConversationTitle();
			if(StringUtil.isNotEmpty(uiConversationTitle)){
				title = uiConversationTitle;
			} else {
				title = getString(R.string.remind);
			}
		}  else if(targetId.endsWith("|doc")){
			categoryId = "8";
			title = getString(R.string.document);
		 } else if(targetId.contains("SysNotice|")){
			categoryId = "9";
			title = getString(R.string.system_notice);
		}else if(targetId.endsWith("|ding")){
			// Ding conversations open the Ding list in the right pane without clearing it and
			// count as handled.
			Bundle bundle = new Bundle();
			bundle.putBoolean("isMessageCenterDing", true);
			bundle.putString("targetId", targetId);
			addFragment("-1002", null,getString(R.string.peg), null, "-1002",R.id.right, false, bundle);
			return true;
		} else if(targetId.contains("|sysnotice")){
			categoryId = "10";
			title = getString(R.string.system_notice);
		} else {
			// Ordinary chats: with openfire on, the online status of non-private targets is
			// requested before the library opens the chat.
			currentConversationTargetID = targetId;
			if(Constants.config !=null && Constants.config.isOpenfireModule && !targetId.endsWith("|private")){
				try {
					List<String> ids = new ArrayList<>();
					ids.add(targetId);
					ActivityUtil.getUserOnlineStatus(ids);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			ActivityUtil.DestoryMapInstance(ActivityUtil.getMap());
			ActivityUtil.createMapInstance();
			return false;
		}
		// chatType 2 makes getRightFragment build the work message list for this category.
		Bundle bundle = new Bundle();
		bundle.putInt("chatType", 2);
		bundle.putString("mTargetId", targetId);
		bundle.putString("categoryId", categoryId);
		bundle.putString("targetId", targetId);
		bundle.putString("title", title);
		addFragment("12", "", title, "", targetId, R.id.right,
				true, bundle);
		return true;
	}

	/**
	 * Downloads a discussion's group notices and replaces its local rows: old rows for the target
	 * are deleted, then each notice is inserted unread ("0") for the current user in one
	 * transaction.
	 */
	private void AsyncNoticeDatas(final String targetId){
		EMobileTask.doAsync(this, null, null, new Callable<JSONObject>() {
			@Override
			public JSONObject call() throws Exception {
				EMobileHttpClient client = EMobileApplication.mClient;
				String url = Constants.serverAdd.replace("/client.do","")+"/mobile/plugin/rong/postjson.jsp";
				NameValuePair param = new BasicNameValuePair("operation","getgroupnotice");
				NameValuePair param1 = new BasicNameValuePair("targetid",targetId);
				return client.postAndGetJson(url,param,param1);
			}
		}, new com.calvivik.view.task.Callback<JSONObject>() {
			@Override
			public void onCallback(JSONObject pCallbackValue) {
				if(pCallbackValue !=null ){
					try {
						JSONArray listArray = pCallbackValue.getJSONArray("list");
						String sql = "select * from PushblicNotic where conversationId = '"+escapeSql(targetId)+"'";
						ArrayList<Map<String, String>> NoticeData = EM_DBHelper.getEMDBHelper().queryBySql(sql);
						if(NoticeData.size() != 0 ){
							EM_DBHelper.getEMDBHelper().getSQLDatabase().beginTransactionNonExclusive();
							EM_DBHelper.getEMDBHelper().delete("PushblicNotic","conversationId = '"+escapeSql(targetId)+"'");
							EM_DBHelper.getEMDBHelper().getSQLDatabase().setTransactionSuccessful();
							EM_DBHelper.getEMDBHelper().getSQLDatabase().endTransaction();
						}
						EM_DBHelper.getEMDBHelper().getSQLDatabase().beginTransactionNonExclusive();
						for(int i =0;i<listArray.length();i++){
							JSONObject itemObj = (JSONObject) listArray.get(i);
							String content = itemObj.getString("content");
							String sendTime = itemObj.getString("date");
							String sendId = itemObj.getString("sendid");
							// The conversation id stored for each row is the one in the reply
							// item, not the method's argument.
							String targetId = itemObj.getString("targetid");
							Map<String,String> map = new HashMap<String,String>();
							map.put("sendTime",sendTime);
							map.put("msgContent",content);
							map.put("conversationId",targetId);
							map.put("sendId",sendId);
							map.put("userId",Constants.contactItem.id);
							map.put("readSatue","0");
							EM_DBHelper.getEMDBHelper().insert("PushblicNotic",map);
						}
						EM_DBHelper.getEMDBHelper().getSQLDatabase().setTransactionSuccessful();
						EM_DBHelper.getEMDBHelper().getSQLDatabase().endTransaction();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * Stores a Ding download in one transaction: one DingWork row per receiver of each Ding and
	 * one DingReply row per reply. A JSONException skips setTransactionSuccessful, so
	 * endTransaction rolls everything back. No list key, or a null object, writes nothing.
	 */
	public void insertDingDatas(JSONObject obj) {
		if (obj != null && obj.has("list")) {
			try {
				JSONArray listArray = obj.getJSONArray("list");
				EM_DBHelper.getEMDBHelper().getSQLDatabase().beginTransactionNonExclusive();
				for (int i = 0; i < listArray.length(); i++) {
					JSONObject itemObj = (JSONObject) listArray.get(i);
					String content = itemObj.getString("content");
					String servicedingId = itemObj.getString("id");
					String messageId = itemObj.getString("messageid");
					String operateDate = itemObj.getString("operateDate");
					String conversationId = itemObj.getString("scopeid");
					String sendId = itemObj.getString("sendid");
					JSONArray Recivers = itemObj.getJSONArray("dingRecivers");
					JSONArray Replys = itemObj.getJSONArray("dingReplys");
					for (int j = 0; j < Recivers.length(); j++) {
						Map<String, String> map = new HashMap<String, String>();
						JSONObject ReObj = (JSONObject) Recivers.get(j);
						String confirm = ReObj.getString("confirm");
						String userId = ReObj.getString("userid");
						map.put("conversationid", conversationId);
						map.put("ding_confirm", confirm);
						map.put("ding_content", content);
						map.put("ding_sendId", sendId);
						map.put("ding_time", operateDate);
						map.put("ding_reciver", userId);
						map.put("messageId", messageId);
						map.put("service_ding_msgId", servicedingId);
						EM_DBHelper.getEMDBHelper().insert("DingWork", map);
					}
					for (int m = 0; m < Replys.length(); m++) {
						Map<String, String> map = new HashMap<String, String>();
						JSONObject ReplysObj = (JSONObject) Replys.get(m);
						String ReplyContent = ReplysObj.getString("content");
						String ReplyDingId = ReplysObj.getString("dingid");
						String ReplyData = ReplysObj.getString("operate_date");
						String ReplyUserId = ReplysObj.getString("userid");
						map.put("reply_content", ReplyContent);
						map.put("reply_date", ReplyData);
						map.put("reply_user_id", ReplyUserId);
						map.put("servicer_dingId", ReplyDingId);
						EM_DBHelper.getEMDBHelper().insert("DingReply", map);
					}
				}
				EM_DBHelper.getEMDBHelper().getSQLDatabase().setTransactionSuccessful();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			EM_DBHelper.getEMDBHelper().getSQLDatabase().endTransaction();
		}
	}

	/**
	 * Long clicks are left to the chat library.
	 */
	@Override
	public boolean onConversationLongClick(Context context,View view, UIConversation conversation) {
		return false;
	}

	/**
	 * A portrait click is treated as a click on a conversation built from the type and id, so it
	 * follows the same routing.
	 */
	@Override
	public boolean onConversationPortraitClick(Context context,
			Conversation.ConversationType conversationType, String targetId) {
		boolean flag = false;
		try {
			flag = onConversationClick(context, null, UIConversation.obtain(
					Conversation.obtain(conversationType, targetId, null), false));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return flag;
	}

	@Override
	public boolean onConversationPortraitLongClick(Context context,
			Conversation.ConversationType conversationType, String targetId) {
		return false;
	}

	/**
	 * Chat intents carry the target in the "targetId" query parameter and the type in the last
	 * path segment, upper-cased: "discussion" gives DISCUSSION. A discussion without a target but
	 * with "targetIds" takes the target from the first fragment's URI. Errors are printed and the
	 * intent is ignored.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		setIntent(intent);
		try{
			mTargetId = intent.getData().getQueryParameter("targetId");
			mConversationType = Conversation.ConversationType.valueOf(
					intent.getData().getLastPathSegment().toUpperCase(Locale.US));
			if(mConversationType == Conversation.ConversationType.DISCUSSION && StringUtil.isEmpty(mTargetId)){
				String tarIds = intent.getData().getQueryParameter("targetIds");
				if(!StringUtil.isEmpty(tarIds)){
					UriFragment fragment = (UriFragment) getSupportFragmentManager().getFragments().get(0);
					Uri uri = fragment.getUri();
					mTargetId = fragment.getUri().getQueryParameter("targetId");
				}else{
					DisplayToast("创建群组失败!");
				}
			}
			enterFragment(mConversationType,mTargetId);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/*
	 * 消息类型判断、进入对应的界面
	 * */
	private void enterFragment(Conversation.ConversationType mConversationType, String mTargetId){
		// isSetting is a one-shot flag: when set, the conversation's settings page opens over the
		// right stack and the flag is cleared; otherwise the chat opens, replacing the right
		// stack.
		SharedPreferences sp = EMobileApplication.mPref;
		boolean isSetting = sp.getBoolean("isSetting",false);
		String title = "会话";
		Bundle bundle = new Bundle();
		int type = mConversationType == Conversation.ConversationType.PRIVATE ?  0 : 1;
		if (isSetting){
			int conType = type==0 ?0:1;
			type = 3;
			bundle.putInt("conType", conType);
			sp.edit().putBoolean("isSetting",false).commit();
			bundle.putInt("chatType", type);
			bundle.putString("mTargetId", mTargetId);
			addFragment("12", "", title, "", mTargetId,R.id.right, false, bundle);
		}else{
			bundle.putInt("chatType", type);
			bundle.putString("mTargetId", mTargetId);
			addFragment("12", "", title, "", mTargetId,R.id.right, true, bundle);
		}
	}

	/**
	 * Stops the sign timer and unregisters both receivers; a failure to unregister is printed.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (signThread != null) {
			signThread.interrupt();
		}
		try {
			unregisterReceiver(netReceiver);
			if (receiver != null) {
				unregisterReceiver(receiver);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows the unread total on the first tab's badge: 0 or less hides it, above 99 shows "99+".
	 * Before that tab is bound, broadcasts are ignored.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String action = intent.getAction();
				if ("com.rongim.unreadNum".equals(action)) {
					if (unreadText != null) {
						int UnreadNum = intent.getIntExtra("totalUnreadCount", 0);
						if (UnreadNum <= 0) {
							unreadText.setVisibility(View.GONE);
						} else {
							if (UnreadNum > 99) {
								unreadText.setVisibility(View.VISIBLE);
								unreadText.setText("99+");
							} else {
								unreadText.setVisibility(View.VISIBLE);
								unreadText.setText("" + UnreadNum);
							}
						}
					}
				}
			}
		}
	};
}
