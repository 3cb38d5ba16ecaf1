package com.calvivik.pad;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.calvivik.view.RongIMLocationActivity;

import com.calvivik.view.bean.GroupsItem;
import com.calvivik.view.bean.MenuItem;
import com.calvivik.view.common.FileUtils;
import com.calvivik.view.http.EMobileHttpClient;
import com.calvivik.view.rongmessage.AttachmentDownLoadMsg;
import com.calvivik.view.rongmessage.CommonNotifyMsg;
import com.calvivik.view.rongmessage.CustomShareMessage;
import com.calvivik.view.rongmessage.MsgStatusTagMessage;
import com.calvivik.view.rongmessage.QuiteDiscussionMsg;
import com.calvivik.view.rongmessage.RCPublicNoticeMessage;
import com.calvivik.view.rongmessage.ShareUserInfoCardMsg;
import com.calvivik.view.widget.AttachmentDownloadMsgProvider;
import com.calvivik.view.widget.CustomShareMsgProvider;
import com.calvivik.view.widget.DingCommondMsgProvider;
import com.calvivik.view.widget.DocMsgInputProvider;
import com.calvivik.view.widget.FlowMsgInputProvider;
import com.calvivik.view.widget.NewCameraInputProvider;
import com.calvivik.view.widget.NewImageExtendProvider;
import com.calvivik.view.widget.NewImageMessageProvider;
import com.calvivik.view.widget.NewRichContentMessage;
import com.calvivik.view.widget.NewRichContentMsgProvider;
import com.calvivik.view.widget.NewTextMessageItemProvider;
import com.calvivik.view.widget.NewVoiceInputProvider;
import com.calvivik.view.widget.NewVoiceMessageItemProvider;
import com.calvivik.view.widget.NoticeInputProvider;
import com.calvivik.view.widget.NoticeMessageItemProvider;
import com.calvivik.view.widget.PenPaintInputProvider;
import com.calvivik.view.widget.ShareUserInfoCardMsgProvider;
import com.calvivik.view.widget.UserCardInputProvider;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import io.rong.imkit.RongContext;
import io.rong.imkit.RongIM;
import io.rong.imkit.widget.provider.InputProvider;
import io.rong.imkit.widget.provider.LocationInputProvider;
import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The application. It holds what every screen shares: the preferences, the HTTP client with the
 * session, the modules and groups of the logged-in user, and the login of this process.
 */
public class EMobileApplication extends Application {

	public static EMobileApplication mApplication;

	public static SharedPreferences mPref;

	public static EMobileHttpClient mClient;

	/** App groups from the login reply. */
	public static List<GroupsItem> appGroups;

	/** Modules from the login reply. */
	public static List<MenuItem> navItems;

	/** Groups whose app order the user changed. */
	public static List<String> modifyGroupsIDs = new ArrayList<String>();

	/** The server asks for the user's own security check (login flag selfsecurity). */
	public static boolean selfsecurity;

	/** People or documents picked on a selection screen, read back by the screen that opened it. */
	private ArrayList<Map<String, String>> selectedList;

	private String userName;

	private String passWord;

	private String serverAdd;

	/** Login id of the person whose chat is open, so that its messages don't notify. */
	private String chatToLoginId;

	private String RYappKey;

	/** Where the picked place goes when the chat's location plug-in opens the map (RongIMLocationActivity). */
	private RongIM.LocationProvider.LocationCallback lastLocationCallback;

	@Override
	public void onCreate() {
		super.onCreate();
		mApplication = this;
		mPref = getSharedPreferences("mPref", MODE_PRIVATE);
		mClient = EMobileHttpClient.getInstance(this);
		// the folder under which FileUtils keeps its cache and error log
		FileUtils.APP_BASE_PATH = getFilesDir().getPath();
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		// The chat: the kit, the app's own message kinds, how each kind shows in a conversation, and
		// the plug-ins of the input bar.
		RongIM.init(this);
		RongIM.registerMessageType(AttachmentDownLoadMsg.class);
		RongIM.registerMessageType(CommonNotifyMsg.class);
		RongIM.registerMessageType(CustomShareMessage.class);
		RongIM.registerMessageType(MsgStatusTagMessage.class);
		RongIM.registerMessageType(QuiteDiscussionMsg.class);
		RongIM.registerMessageType(RCPublicNoticeMessage.class);
		RongIM.registerMessageType(ShareUserInfoCardMsg.class);
		RongIM.registerMessageType(NewRichContentMessage.class);
		RongIM.registerMessageTemplate(new NewTextMessageItemProvider());
		RongIM.registerMessageTemplate(new NewImageMessageProvider());
		RongIM.registerMessageTemplate(new NewVoiceMessageItemProvider(this));
		RongIM.registerMessageTemplate(new NewRichContentMsgProvider());
		RongIM.registerMessageTemplate(new CustomShareMsgProvider());
		RongIM.registerMessageTemplate(new ShareUserInfoCardMsgProvider());
		RongIM.registerMessageTemplate(new AttachmentDownloadMsgProvider());
		RongIM.registerMessageTemplate(new NoticeMessageItemProvider());
		RongIM.registerMessageTemplate(new DingCommondMsgProvider());
		RongContext rongContext = RongContext.getInstance();
		RongIM.resetInputExtensionProvider(Conversation.ConversationType.PRIVATE, new InputProvider.ExtendProvider[] {
				new NewImageExtendProvider(rongContext), new NewCameraInputProvider(rongContext),
				new NewVoiceInputProvider(rongContext), new LocationInputProvider(rongContext),
				new PenPaintInputProvider(rongContext), new DocMsgInputProvider(rongContext),
				new FlowMsgInputProvider(rongContext), new UserCardInputProvider(rongContext) });
		RongIM.resetInputExtensionProvider(Conversation.ConversationType.DISCUSSION, new InputProvider.ExtendProvider[] {
				new NewImageExtendProvider(rongContext), new NewCameraInputProvider(rongContext),
				new NewVoiceInputProvider(rongContext), new LocationInputProvider(rongContext),
				new PenPaintInputProvider(rongContext), new DocMsgInputProvider(rongContext),
				new FlowMsgInputProvider(rongContext), new UserCardInputProvider(rongContext),
				new NoticeInputProvider(rongContext) });
		// The location plug-in opens the map; the place picked there comes back through lastLocationCallback.
		RongIM.setLocationProvider(new RongIM.LocationProvider() {
			@Override
			public void onStartLocation(Context context, LocationCallback callback) {
				setLastLocationCallback(callback);
				Intent intent = new Intent(context, RongIMLocationActivity.class);
				if (!(context instanceof Activity))
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		});
	}

	public ArrayList<Map<String, String>> getSelectedList() {
		return selectedList;
	}

	public void setSelectedList(ArrayList<Map<String, String>> selectedList) {
		this.selectedList = selectedList;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassWord() {
		return passWord;
	}

	public void setPassWord(String passWord) {
		this.passWord = passWord;
	}

	public String getServerAdd() {
		return serverAdd;
	}

	public void setServerAdd(String serverAdd) {
		this.serverAdd = serverAdd;
	}

	public String getChatToLoginId() {
		return chatToLoginId;
	}

	public void setChatToLoginId(String chatToLoginId) {
		this.chatToLoginId = chatToLoginId;
	}

	public void setRYappKey(String RYappKey) {
		this.RYappKey = RYappKey;
	}

	public RongIM.LocationProvider.LocationCallback getLastLocationCallback() {
		return lastLocationCallback;
	}

	public void setLastLocationCallback(RongIM.LocationProvider.LocationCallback lastLocationCallback) {
		this.lastLocationCallback = lastLocationCallback;
	}
}
