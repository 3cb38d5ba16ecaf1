package com.valberen.view.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.R;
import com.calvivik.pad.WorkCenterPadActivity;
import com.calvivik.view.ResendListActivity;
import com.calvivik.view.RongIMLocationActivity;
import com.calvivik.view.base.BaseFragment;
import com.calvivik.view.bean.ContactItem;
import com.calvivik.view.bean.PublicNoticeInfo;
import com.calvivik.view.blog.photo.Bimp;
import com.calvivik.view.common.CameraTool;
import com.calvivik.view.http.EMobileHttpClient;
import com.calvivik.view.rongmessage.AttachmentDownLoadMsg;
import com.calvivik.view.rongmessage.CustomShareMessage;
import com.calvivik.view.rongmessage.MsgStatusTagMessage;
import com.calvivik.view.rongmessage.RCPublicNoticeMessage;
import com.calvivik.view.rongmessage.ShareUserInfoCardMsg;
import com.calvivik.view.sqlite.EM_DBHelper;
import com.calvivik.view.sqlite.SQLTransaction;
import com.calvivik.view.task.EMobileTask;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.CalUtil;
import com.calvivik.view.util.Constants;
import com.calvivik.view.util.StringUtil;
import com.calvivik.view.widget.NewRichContentMessage;
import com.google.gson.Gson;

import io.rong.imkit.RongContext;
import io.rong.imkit.RongIM;
import io.rong.imkit.fragment.ConversationFragment;
import io.rong.imkit.fragment.MessageInputFragment;
import io.rong.imkit.fragment.UriFragment;
import io.rong.imkit.model.Event;
import io.rong.imkit.widget.adapter.MessageListAdapter;
import io.rong.imkit.widget.provider.TextInputProvider;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Discussion;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;
import io.rong.message.ImageMessage;
import io.rong.message.LocationMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 会话页面
 */
public class MsgConversationFragment extends BaseFragment implements
		RongIM.ConversationBehaviorListener, TextWatcher, View.OnClickListener {
	/**
	 * RongIM id of the peer or discussion. Code splits it at the first '|' and uses the left side
	 * as the user id, so '123|abc' gives '123'. When it is null, several paths recover it from the
	 * targetId query parameter of the first UriFragment in the activity.
	 */
	private String targetId;
	private Conversation.ConversationType mConversationType;

	/**
	 * Receiver keys that setSaveData writes into MsgReadStatus. For a private chat it is a
	 * one-element list holding targetId. The field is shared between calls, so each private send
	 * replaces it.
	 */
	private List<String> memberIdList;
	/**
	 * Only redraws the message list. It is registered both with LocalBroadcastManager and directly
	 * on the activity, and onDestroy unregisters it from both.
	 */
	private DingUpdateBroadeCast dingUpdateReciver;
	private EditSuccessBroadCastReceiver Editreceiver;
	private newNoticeBroadcastReceiver receiver;

	private ListView mList;
	private TextView tv_user_status;
	private View baseView;

	/**
	 * Copy of the HasUnreadNotice preference, refreshed by initData and by the new-notice
	 * receiver. Together with isShowPop it decides whether initUnreadNoticeData loads anything.
	 */
	private boolean hasUnreadNotice;
	private TextView title;
	private ImageView iv_notice;
	private RelativeLayout unRead_Notice_Page;
	private ViewPager vp_unread_notice;
	/**
	 * False only between a portrait long click and the next portrait click. That next click just
	 * sets it back to true instead of opening the contact.
	 */
	private boolean IsHeadLongPress = true;
	/**
	 * Last input text seen by afterTextChanged. A portrait long click appends the user's name to
	 * it, writes the result into the input, and then clears it.
	 */
	private String inputEditStr = "";

	/**
	 * True while the notice pager is shown, or is about to be filled in unread mode.
	 * initUnreadNoticeData loads unread notices when this is true and the full history when it is
	 * false.
	 */
	private boolean isShowPop = false;
	/**
	 * Set when the pager was filled from unread notices. Hiding the pager then marks the
	 * conversation's notices read once more, and each page change does the same.
	 */
	private boolean unreadTag = false;
	/**
	 * True while the notice icon shows the red new-notice image. The next time the pager is
	 * opened, the icon goes back to the normal image.
	 */
	private boolean isRedTip = false;
	/**
	 * Comma-separated user ids picked as @-mentions, for example '5,7'. They are sent as
	 * msg_at_userid in discussion texts containing '@', and the buffer is emptied in onSent after
	 * each discussion message.
	 */
	private StringBuffer atSb = new StringBuffer();
	/**
	 * Result of the last share-permission check. addShareMsgRecord overwrites it for every
	 * selected item.
	 */
	private boolean canShareMsg = false;
	/**
	 * Image-picker popup. onResume dismisses it when selected images are waiting to be sent.
	 */
	public PopupWindow picPopWondow;
	/**
	 * Text length before the latest edit, recorded only in discussions. afterTextChanged compares
	 * it with afterTextSize to detect a deletion.
	 */
	private int beforeTextSize = 0;
	private int afterTextSize = 0;
	/**
	 * Whether the text ended with a space just before the latest edit. A mention token ends with a
	 * space, so backspacing that space removes the whole token.
	 */
	private boolean isNullEndBeforDelete = false;
	private List<String> atList = new ArrayList<String>();
	/**
	 * Message code the handler uses to show a failed-share toast posted from the share task.
	 */
	private static final int SHARE_TO_MSG = 1;
	private static final int DING_WORK_REQUEST = 101;
	/**
	 * Comma-separated RongIM ids, each with a '|' in it. setDiscussionName and the menu listener
	 * use it when targetId is empty.
	 */
	private String targetIds;

	/**
	 * Stores both ids. A non-empty target id is also published to the static
	 * WorkCenterPadActivity.currentConversationTargetID.
	 */
	@SuppressLint("ValidFragment")
	public MsgConversationFragment(String mTargetId,
			Conversation.ConversationType conversationType) {
		this.targetId = mTargetId;
		this.mConversationType = conversationType;
		if (StringUtil.isNotEmpty(targetId))
			WorkCenterPadActivity.currentConversationTargetID = targetId;
	}

	/**
	 * Leaves targetId and the type null. initData then sets no title, and send paths fall back to
	 * the UriFragment's targetId.
	 */
	public MsgConversationFragment() {
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Plays the slide-in animation for the screen transition before the view is built.
		getActivity().overridePendingTransition(R.anim.push_left_in,
				R.anim.push_left_out);
		baseView = inflater.inflate(R.layout.conversation, container, false);
		// Subscribes to the RongIM event bus so that onEventMainThread receives online-status
		// events. onDestroy unregisters it.
		RongContext.getInstance().getEventBus().register(this);

		ConversationFragment fragment = (ConversationFragment) getChildFragmentManager()
				.findFragmentById(R.id.fr_fragment);
		try {
			Uri uri = Uri.parse("rong://" + getActivity().getApplicationInfo().packageName)
					.buildUpon()
					.appendPath("conversation")
					.appendPath(mConversationType.getName().toLowerCase())
					.appendQueryParameter("targetId", targetId).build();
			fragment.setUri(uri);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The child fragment's view must already exist. The list is kept so that the receivers and
		// setSaveData can redraw its rows with invalidateViews.
		mList = (ListView) fragment.getView().findViewById(
				R.id.rc_list);
		tv_user_status = (TextView) baseView
				.findViewById(R.id.tv_user_status);
		tv_user_status.setVisibility(View.GONE);
		TextView top_back = (TextView) baseView.findViewById(R.id.top_back);
		// Arguments must be set on the fragment. The back button appears, and removes this
		// fragment, only when isfromvoice is true.
		boolean isfromvoice = getArguments().getBoolean("isfromvoice");
		if (isfromvoice) {
			top_back.setVisibility(View.VISIBLE);
			top_back.setOnClickListener(this);
		}
		title = (TextView) baseView.findViewById(R.id.title);
		View menu_layout = baseView.findViewById(R.id.menu_layout);
		ImageView menu = (ImageView) baseView.findViewById(R.id.menu);
		menu_layout.setVisibility(View.VISIBLE);

		iv_notice = (ImageView) baseView.findViewById(R.id.iv_notice);
		ImageView iv_call = (ImageView) baseView.findViewById(R.id.iv_call);
		unRead_Notice_Page = (RelativeLayout) baseView
				.findViewById(R.id.rl_unread_notice);

		// Runs after the title view is found because initData writes into it. It may already open
		// the unread-notice pager.
		initData();

		// A private chat gets a person icon and a call button. Every other type gets a group icon
		// and the notice button.
		if (mConversationType == Conversation.ConversationType.PRIVATE) {
			menu.setImageResource(R.drawable.person_normal);
			iv_call.setVisibility(View.VISIBLE);
			iv_call.setOnClickListener(this);
		} else {
			menu.setImageResource(R.drawable.menu_qun_normal);
			iv_notice.setVisibility(View.VISIBLE);
			iv_notice.setOnClickListener(this);
		}

		// Routes message clicks, long clicks and portrait clicks to the callbacks in this class.
		RongIM.getInstance().setConversationBehaviorListener(this);
		menu_layout.setOnClickListener(new MenuOnClickListener());

		// The list fragment's adapter reports clicks on the warning icon next to a message. Such a
		// click deletes that message and, once the deletion reports true, sends its content again.
		io.rong.imkit.fragment.MessageListFragment listfragment = (io.rong.imkit.fragment.MessageListFragment) fragment.getChildFragmentManager().findFragmentById(android.R.id.list);
		MessageListAdapter adapter = listfragment.getAdapter();
		adapter.setOnItemHandlerListener(new MessageListAdapter.OnItemHandlerListener() {
			@Override
			public void onWarningViewClick(int position, final io.rong.imlib.model.Message warnMsg, View v) {
				if (warnMsg != null && warnMsg.getContent() != null) {
					final MessageContent content = warnMsg.getContent();
					RongIM.getInstance().deleteMessages(new int[]{warnMsg.getMessageId()}, new RongIMClient.ResultCallback<Boolean>() {
						@Override
						public void onSuccess(Boolean dele) {
							if (dele) {
								// An image is resent from its local file, or from its thumbnail
								// path when there is no local file. If both are null, nothing is
								// resent.
								if (content instanceof ImageMessage) {
									ImageMessage img = (ImageMessage) content;
									if (img.getLocalUri() != null)
										ActivityUtil.sendImageMessage(img.getLocalUri().getPath(), mConversationType, targetId, getContext());
									else if (img.getThumUri() != null)
										ActivityUtil.sendImageMessage(img.getThumUri().getPath(), mConversationType, targetId, getContext());
								} else {
									// Any other content is wrapped in a new Message for the same
									// target and type, and sent with empty callbacks.
									io.rong.imlib.model.Message msg = io.rong.imlib.model.Message.obtain(warnMsg.getTargetId(), warnMsg.getConversationType(), warnMsg.getContent());
									RongIM.getInstance().sendMessage(msg, null, null, new IRongCallback.ISendMessageCallback() {

										@Override
										public void onAttached(io.rong.imlib.model.Message message) {

										}

										@Override
										public void onSuccess(final io.rong.imlib.model.Message message) {
										}

										@Override
										public void onError(final io.rong.imlib.model.Message message, RongIMClient.ErrorCode errorCode) {
										}
									});
								}
							}

						}

						@Override
						public void onError(RongIMClient.ErrorCode errorCode) {

						}
					});
				}
			}
		});


		return baseView;
	}

	@Override
	public void onActivityCreated(Bundle bundle) {
		super.onActivityCreated(bundle);

		// Ding_Updata_tag arrives through LocalBroadcastManager, while Msg_Read_Status_Change is a
		// global broadcast registered on the activity. Both use the same receiver, which only
		// redraws the list.
		IntentFilter UpDatafilter = new IntentFilter("Ding_Updata_tag");
		dingUpdateReciver = new DingUpdateBroadeCast();
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				dingUpdateReciver, UpDatafilter);

		IntentFilter changStatusfilter = new IntentFilter(
				"Msg_Read_Status_Change");// 用于更新消息已读未读标记
		if (dingUpdateReciver == null) {
			dingUpdateReciver = new DingUpdateBroadeCast();
		}
		getActivity().registerReceiver(dingUpdateReciver, changStatusfilter);

		// Local broadcast sent after a discussion is renamed. The receiver applies the new title
		// only when the broadcast names this targetId.
		IntentFilter filter = new IntentFilter("Edit_Discussion_Title_Success");
		Editreceiver = new EditSuccessBroadCastReceiver();
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				Editreceiver, filter);

		// Local broadcast for a newly arrived notice. The receiver turns the notice icon red when
		// the HasUnreadNotice preference is set.
		IntentFilter fileter = new IntentFilter("Recevier_new_notice");
		receiver = new newNoticeBroadcastReceiver();
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				receiver, fileter);

		// Every outgoing message passes through onSend before it leaves. For all content except
		// MsgStatusTagMessage, it works out the receiver ids, writes a JSON extra with a fresh
		// uuid as msg_id, and calls setSaveData with the same uuid, so the sent message and its
		// MsgReadStatus row share an id.
		RongIM.getInstance().setSendMessageListener(new RongIM.OnSendMessageListener() {

			@Override
			public io.rong.imlib.model.Message onSend(final io.rong.imlib.model.Message sendMsg) {
				// 当输入框内容即将发送的时候回调
				MessageContent content = sendMsg.getContent();
				Conversation.ConversationType conversationType = sendMsg.getConversationType();
				String targetId = sendMsg.getTargetId();
				if (!(content instanceof MsgStatusTagMessage)) {
					String reciverIds = null;
					// A private chat's receiver is the peer's user id, the part of targetId before
					// '|'. For example, '12|x' gives '12'.
					if (conversationType == Conversation.ConversationType.PRIVATE) {
						String ryid = sendMsg.getTargetId();
						int indexOf = ryid.indexOf("|");
						String userId = ryid.substring(0, indexOf);
						reciverIds = userId;

					} else {
						// For groups, the receivers come from this conversation's newest
						// MsgReadStatus row (highest recodeId), whose msg_reciver_ids holds a JSON
						// list. Each entry is cut at '|' and the user's own id is appended, so
						// ["5|a","7|b"] with own id 9 gives '5,7,9'. With no earlier row,
						// reciverIds stays null and the extra carries the text null.
						String searchSql = "select msg_reciver_ids from MsgReadStatus where conversation_id = ? order by recodeId asc";
						ArrayList<Map<String, String>> Data = queryWithArgs(searchSql, targetId);
						if (Data != null && Data.size() > 0) {
							Map<String, String> map = Data.get(Data.size() - 1);
							String memberids = map.get("msg_reciver_ids");
							Gson gson = new Gson();
							List<String> memList = gson.fromJson(memberids, List.class);
							StringBuffer Memsb = new StringBuffer();
							for (String ryid : memList) {
								int indexOf = ryid.indexOf("|");
								String userId = ryid.substring(0, indexOf);
								Memsb.append(userId);
								Memsb.append(",");
							}
							Memsb.append(Constants.contactItem.id);
							reciverIds = Memsb.toString();
						}
					}
					String extraStr = null;
					// A text sent to a target containing any of these markers is returned
					// unchanged: it gets no extra and no read-status row.
					if (content instanceof TextMessage) {
						if (targetId == null || targetId.contains("|wf|")) {
							return sendMsg;
						}
						if (targetId != null && targetId.contains("|schedus")) {
							return sendMsg;
						}
						if (targetId != null && targetId.contains("|mails")) {
							return sendMsg;
						}
						if (targetId != null && targetId.contains("|meetting")) {
							return sendMsg;
						}
						if (targetId != null && targetId.contains("|ding")) {
							return sendMsg;
						}
						if (targetId != null && targetId.contains("|notice")) {
							return sendMsg;
						}
						if (targetId != null && targetId.contains("|doc")) {
							return sendMsg;
						}
						if (targetId != null && targetId.contains("SysNotice|")) {
							return sendMsg;
						}
						TextMessage txtMsg = (TextMessage) content;
						final String uuid = StringUtil.getUUID();

						// Mentions are attached only to discussion texts containing '@'. For
						// example, uuid u1, atSb '5,7' and receivers '5,7,9' give
						// {"msg_id":"u1","msg_at_userid":"5,7","receiverids":"5,7,9"}.
						if (txtMsg.getContent().contains("@") && conversationType == Conversation.ConversationType.DISCUSSION) {//引用消息的
							extraStr = setJsonStr(uuid, atSb.toString(), reciverIds);// 添加
						} else {
							extraStr = setJsonStr(uuid, null, reciverIds);// 添加
						}
						((TextMessage) sendMsg.getContent()).setExtra(extraStr);
						setSaveData(uuid, targetId, conversationType);


					} else if (content instanceof ImageMessage) {//图片消息
						// An image gets the same JSON plus imgUrl when its remote URI is already
						// known. If building that JSON throws, the extra keeps its previous value.
						ImageMessage ImageMsg = (ImageMessage) sendMsg.getContent();
						final String uuid = StringUtil.getUUID();

						extraStr = setJsonStr(uuid, null, reciverIds);
						if (ImageMsg.getRemoteUri() != null) {
							try {
								JSONObject obj = new JSONObject(extraStr);
								obj.put("imgUrl", ImageMsg.getRemoteUri().toString());
								((ImageMessage) sendMsg.getContent()).setExtra(obj.toString());
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							((ImageMessage) sendMsg.getContent()).setExtra(extraStr);
						}

						setSaveData(uuid, targetId, conversationType);
					} else if (content instanceof RCPublicNoticeMessage) {//公告消息---->新增已读未读标记

						// A notice gets the plain msg_id and receiverids JSON, with no mention
						// field.
						RCPublicNoticeMessage content1 = (RCPublicNoticeMessage) sendMsg.getContent();
						final String uuid = StringUtil.getUUID();
						extraStr = setJsonStr(uuid, null, reciverIds);
						((RCPublicNoticeMessage) sendMsg.getContent()).setExtra(extraStr);
						setSaveData(uuid, targetId, conversationType);
					} else if (content instanceof CustomShareMessage) {//分享消息
						// Share, user-card, attachment and rich messages already carry a JSON
						// extra, so msg_id and receiverids are merged into it. A missing or
						// malformed extra makes JSONObject throw, the extra keeps its old value,
						// and setSaveData still runs.
						CustomShareMessage cusMsg = (CustomShareMessage) content;
						final String uuid = StringUtil.getUUID();
						try {
							String jsonStr = cusMsg.getExtra();
							JSONObject obj = new JSONObject(jsonStr);
							obj.put("msg_id", uuid);
							obj.put("receiverids", reciverIds);
							((CustomShareMessage) sendMsg.getContent()).setExtra(obj.toString());
						} catch (JSONException e) {
							e.printStackTrace();
						}
						setSaveData(uuid, targetId, conversationType);
					} else if (content instanceof ShareUserInfoCardMsg) {//分享人员卡片
						ShareUserInfoCardMsg shareMsg = (ShareUserInfoCardMsg) content;
						final String uuid = StringUtil.getUUID();
						try {
							JSONObject obj = new JSONObject(shareMsg.getExtra());
							obj.put("msg_id", uuid);
							obj.put("receiverids", reciverIds);
							((ShareUserInfoCardMsg) sendMsg.getContent()).setExtra(obj.toString());
						} catch (Exception e) {
							e.printStackTrace();
						}
						setSaveData(uuid, targetId, conversationType);
					} else if (content instanceof AttachmentDownLoadMsg) {//附件下载
						AttachmentDownLoadMsg attachMsg = (AttachmentDownLoadMsg) content;
						final String uuid = StringUtil.getUUID();
						try {
							JSONObject obj = new JSONObject(attachMsg.getExtra());
							obj.put("msg_id", uuid);
							obj.put("receiverids", reciverIds);
							((AttachmentDownLoadMsg) sendMsg.getContent()).setExtra(obj.toString());
						} catch (Exception e) {
							e.printStackTrace();
						}
						setSaveData(uuid, targetId, conversationType);
					} else if (content instanceof VoiceMessage) {//语音消息
						// Voice and location messages get the same JSON as a text without
						// mentions.
						VoiceMessage message = (VoiceMessage) content;
						final String uuid = StringUtil.getUUID();
						try {
							extraStr = setJsonStr(uuid, null, reciverIds);
							((VoiceMessage) sendMsg.getContent()).setExtra(extraStr);
						} catch (Exception e) {
							e.printStackTrace();
						}
						setSaveData(uuid, targetId, conversationType);
					} else if (content instanceof NewRichContentMessage) {//图文消息
						NewRichContentMessage richMsg = (NewRichContentMessage) content;
						final String uuid = StringUtil.getUUID();
						try {
							JSONObject obj = new JSONObject(richMsg.getExtra());
							obj.put("msg_id", uuid);
							obj.put("receiverids", reciverIds);
							((NewRichContentMessage) sendMsg.getContent()).setExtra(obj.toString());
						} catch (Exception e) {
							e.printStackTrace();
						}
						setSaveData(uuid, targetId, conversationType);
					} else if (content instanceof LocationMessage) {//位置消息
						LocationMessage message = (LocationMessage) content;
						final String uuid = StringUtil.getUUID();
						try {
							extraStr = setJsonStr(uuid, null, reciverIds);
							((LocationMessage) sendMsg.getContent()).setExtra(extraStr);
						} catch (Exception e) {
							e.printStackTrace();
						}
						setSaveData(uuid, targetId, conversationType);
					}
				}
				// The same message object is returned, with its content's extra changed in place,
				// so the library sends it with the added fields.
				return sendMsg;
			}

			// atSb is cleared after every discussion send, whether it succeeded or failed, so the
			// mentions apply to one message only; atList is left as it is.
			@Override
			public boolean onSent(io.rong.imlib.model.Message sentMsg, RongIM.SentMessageErrorCode errorCode) {
				// 消息发送成功或者失败时回调
				if (sentMsg.getConversationType() == Conversation.ConversationType.DISCUSSION)
					atSb.delete(0, atSb.length());
				return false;
			}
		});
	}

	/**
	 * Writes the bitmap as a JPEG named after the current milliseconds into getFilePath's folder
	 * and returns its absolute path. It returns null if opening or writing the file fails.
	 */
	public String saveBitmap(Bitmap bitmap) {
		try {
			File f = new File(getFilePath(), System.currentTimeMillis() + ".jpg");
			if (f.exists()) {
				f.delete();
			}
			FileOutputStream out = new FileOutputStream(f);
			// Quality 20 of 100 gives a small file at the cost of image detail.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 20, out);
			out.flush();
			out.close();
			String bmpPath = f.getAbsolutePath();
			return bmpPath;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Copies a raw resource into getFilePath's folder as '<id>_rong.png' and returns that file. An
	 * existing file is reused without copying, and any failure returns null.
	 */
	public File getFileFromDrawable(int drawableId) {
		try {
			File f = new File(getFilePath(), drawableId + "_rong.png");
			if (!f.exists()) {
				InputStream is = getActivity().getResources().openRawResource(drawableId);

				FileOutputStream fos = new FileOutputStream(f);

				// Copies the resource in 8 KB chunks until read returns no more bytes.
				byte[] buffer = new byte[8192];
				int count = 0;
				while ((count = is.read(buffer)) > 0) {
					fos.write(buffer, 0, count);
					System.out.println("4");
				}
				fos.close();
				is.close();
			}

			return f;
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return null;
	}

	/**
	 * Uses a blog/photo folder under the external storage's Android/data tree when storage is
	 * mounted, and otherwise data/blog/photo under the app's files directory. The folder is
	 * created on each call.
	 */
	protected String getFilePath() {
		File sdDir = null;
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED); // 判断sd卡是否存在
		if (sdCardExist) {
			sdDir = Environment.getExternalStorageDirectory(); // 获取跟目录
		}
		String filePath = sdDir == null ? null : sdDir.toString();
		if (filePath == null) {
			File mFile = new File(getActivity().getFilesDir().getPath()
					+ "/data/blog/photo");
			mFile.mkdirs();
			filePath = getActivity().getFilesDir().getPath()
					+ "/data/blog/photo";
		} else {
			filePath += "/Android/data/com.calvivik.view/blog/photo";
			new File(filePath).mkdirs();
		}
		return filePath;
	}

	/**
	 * Sets the title. A private chat shows the local name of the peer (the id before '|'). A
	 * discussion starts with a generic label and replaces it with the discussion's name once
	 * RongIM answers, falling back to the label when the name is empty or the lookup fails.
	 */
	private void initData() {
		if (mConversationType != null) {
			if (mConversationType.toString().equals("PRIVATE")) {
				int indexOf = targetId.indexOf("|");
				String realId = targetId.substring(0, indexOf);
				String name = SQLTransaction.getInstance().queryNameByID(realId);
				title.setText(name);
			} else if (mConversationType.toString().equals("DISCUSSION")) {
				title.setText(getString(R.string.wexin_group_discussion_group));
				if (targetId != null) {
					// A pending unread-notice flag opens the notice pager right away in unread
					// mode, because isShowPop is set to true first.
					hasUnreadNotice = EMobileApplication.mPref.getBoolean("HasUnreadNotice", false);
					if (hasUnreadNotice) {
						isShowPop = true;
						initUnreadNoticeData();
					}
					RongIM.getInstance().getDiscussion(targetId, new RongIMClient.ResultCallback<Discussion>() {
						@Override
						public void onSuccess(Discussion discussion) {
							if (StringUtil.isNotEmpty(discussion.getName())) {
								title.setText(discussion.getName());
							} else {
								title.setText(getString(R.string.wexin_group_discussion_group));
							}
						}

						@Override
						public void onError(RongIMClient.ErrorCode errorCode) {
							title.setText(getString(R.string.wexin_group_discussion_group));
						}
					});
				} else if (targetIds != null) {
					// Without a targetId, the title is built from the member ids in targetIds.
					setDiscussionName(targetIds);
				} else {
					title.setText(getString(R.string.wexin_group_discussion_group));
				}
			}
		}
	}

	/**
	 * Joins the local names of the ids before each '|'. For example, '5|a,7|b' gives 'Ann,Bob'
	 * when those are the stored names. Every id must contain '|'.
	 */
	private void setDiscussionName(String targetIds) {
		StringBuilder sb = new StringBuilder();
		String[] ids = targetIds.split(",");
		for (int i = 0; i < ids.length; i++) {
			int indexOf = ids[i].indexOf("|");
			String realId = ids[i].substring(0, indexOf);
			sb.append(SQLTransaction.getInstance().queryNameByID(realId));
			if (i < ids.length - 1) {
				sb.append(",");
			}
		}
		title.setText(sb);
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
	 * Back finishes the hosting activity with the slide-out animation, then still passes the key
	 * to the base class.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && getActivity() != null) {
			getActivity().finish();
			getActivity().overridePendingTransition(R.anim.push_right_in,
					R.anim.push_right_out);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onMessageLinkClick(Context context, String s) {
		return false;
	}

	/**
	 * A location message opens RongIMLocationActivity with the location content as an extra. Other
	 * messages get no extra handling here.
	 */
	@Override
	public boolean onMessageClick(Context context, View view, final io.rong.imlib.model.Message currMessage) {
		if (currMessage.getContent() instanceof LocationMessage) {
			Intent intent = new Intent(context, RongIMLocationActivity.class);
			intent.putExtra("location", currMessage.getContent());
			context.startActivity(intent);
		}
		return false;
	}

	@Override
	public boolean onMessageLongClick(final Context context, View view, final io.rong.imlib.model.Message longMsg) {

		// Once the activity is finishing, or destroyed on API 17 and later (where isDestroyed
		// exists), no popup is shown.
		if (getActivity().isFinishing())
			return true;
		if (Build.VERSION.SDK_INT >= 17) {
			if (getActivity().isDestroyed())
				return true;
		}
		final MessageContent content = longMsg.getContent();
		// Notices, texts, shares and voice messages get no popup here, yet the long click is still
		// reported as handled.
		if (content instanceof RCPublicNoticeMessage || content instanceof TextMessage || content instanceof CustomShareMessage || content instanceof VoiceMessage) {

		} else {
			View v = View.inflate(getActivity(), R.layout.rong_conversation_popup, null);
			// A full-screen focusable popup whose root view dismisses it on any tap outside its
			// buttons.
			final PopupWindow pop = new PopupWindow(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (pop != null)
						pop.dismiss();
				}
			});
			pop.setOutsideTouchable(true);
			pop.setFocusable(true);
			pop.setBackgroundDrawable(new BitmapDrawable());
			// Deletes the message by id through RongIMClient without a result callback, then
			// closes the popup.
			v.findViewById(R.id.bt_delete_msg).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					int[] messageIds = new int[]{longMsg.getMessageId()};
					RongIMClient imclient = RongIM.getInstance().getRongIMClient();
					imclient.deleteMessages(messageIds);
					pop.dismiss();
				}
			});
			// Images and locations offer neither copy nor resend; attachments hide the same two
			// entries further down.
			if (content instanceof ImageMessage || content instanceof LocationMessage) {
				v.findViewById(R.id.ll_copy).setVisibility(View.GONE);
				v.findViewById(R.id.ll_resend_layout).setVisibility(View.GONE);
			}
			if (content instanceof LocationMessage) {
				final LocationMessage locationMsg = (LocationMessage) content;
				View ll_collection = v.findViewById(R.id.ll_collection);
				// The favourite entry appears only when Constants.config.favourite is true.
				if (Constants.config.favourite) {
					ll_collection.setVisibility(View.VISIBLE);
					v.findViewById(R.id.bt_collection_bt).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Builds a favourite record: the sender id before '|', the place name
							// as content, the coordinates as JSON, and the map image as base64 in
							// contentHtml. For example, 31.2 and 121.5 give
							// {"latitude":"31.2","longitude":"121.5"}. The location must have an
							// image URI.
							String RYId = longMsg.getSenderUserId();
							int indexOf = RYId.indexOf("|");
							final String userId = RYId.substring(0, indexOf);
							final Map<String, String> mapData = new HashMap<String, String>();
							Uri imgUri = locationMsg.getImgUri();
							String path = imgUri.getPath();
							final String locationBase64 = ActivityUtil.imageToBase64(path);
							final String extraStr = "{\"latitude\":\"" + locationMsg.getLat() + "\",\"longitude\":\"" + locationMsg.getLng() + "\"}";
							mapData.put("content", locationMsg.getPoi());
							mapData.put("favid", "");
							mapData.put("favtype", "" + 6);
							mapData.put("msgobjname", longMsg.getObjectName());
							mapData.put("senderid", userId);
							mapData.put("sendtime", "" + longMsg.getSentTime());
							mapData.put("extra", extraStr);
							mapData.put("contentHtml", locationBase64);

							// The upload runs as an EMobileTask with a progress text. A result
							// shows a success or failure toast and closes the popup; an exception
							// shows the failure toast and closes it too.
							EMobileTask.doAsync(getActivity(), null, getString(R.string.doc_net_request), new Callable<Boolean>() {
								@Override
								public Boolean call() throws Exception {
									Boolean isCollection = ActivityUtil.UpCollectionMsgData(mapData, Constants.contactItem.id);
									return isCollection;
								}
							}, new com.calvivik.view.task.Callback<Boolean>() {
								@Override
								public void onCallback(Boolean pCallbackValue) {
									if (pCallbackValue) {
										Toast.makeText(getActivity(), getString(R.string.doc_favorite_success), Toast.LENGTH_SHORT).show();
									} else {
										Toast.makeText(getActivity(), getString(R.string.collection_falied), Toast.LENGTH_SHORT).show();
									}
									pop.dismiss();
								}
							}, new com.calvivik.view.task.Callback<Exception>() {
								@Override
								public void onCallback(Exception pCallbackValue) {
									Toast.makeText(getActivity(), getString(R.string.collection_falied), Toast.LENGTH_SHORT).show();
									pop.dismiss();
								}
							}, false, true);
						}
					});
				} else {
					ll_collection.setVisibility(View.GONE);
				}
			}
			if (content instanceof AttachmentDownLoadMsg) {
				v.findViewById(R.id.ll_resend_layout).setVisibility(View.GONE);
				v.findViewById(R.id.ll_copy).setVisibility(View.GONE);
			}
			// Resend opens ResendListActivity with the message content as the content_msg extra.
			v.findViewById(R.id.bt_resend_msg).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(context, ResendListActivity.class);
					intent.putExtra("content_msg", content);
					startActivity(intent);
					pop.dismiss();
				}
			});
			// Shows the popup first and then hides the soft keyboard, so the keyboard does not
			// cover it.
			pop.showAtLocation(v, Gravity.CENTER, 0, 0);
			InputMethodManager imm = (InputMethodManager) context
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			// A keyboard the user opened explicitly stays up. The
			// activity must have a focused view here.
			if (imm.isActive()) {
				imm.hideSoftInputFromWindow(((Activity) context)
						.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
		return true;
	}

	/**
	 * Opens the contact page for the user id before '|' in the portrait's user id. A click that
	 * follows a long click only resets the flag.
	 */
	@Override
	public boolean onUserPortraitClick(Context context,
			Conversation.ConversationType conversationType, UserInfo userInfo) {
		try {
			if (IsHeadLongPress) {
				String userId = userInfo.getUserId();
				int indexOf = userId.indexOf("|");
				String realId = userId.substring(0, indexOf);

				ContactItem item = new ContactItem();
				item.id = realId;
				ActivityUtil.openAddress(getActivity(), item, false);
			} else {
				IsHeadLongPress = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public boolean onUserPortraitLongClick(Context context,
			Conversation.ConversationType conversationType, UserInfo userInfo) {
		final TextInputProvider textInputProvider = (TextInputProvider) RongContext
				.getInstance().getPrimaryInputProvider();
		if (conversationType == Conversation.ConversationType.DISCUSSION) {
			textInputProvider.setEditTextContent(inputEditStr + "@"
					+ userInfo.getName() + " ");
		} else {
			textInputProvider.setEditTextContent(inputEditStr
					+ userInfo.getName());
		}
		inputEditStr = "";

		IsHeadLongPress = false;
		if (conversationType == Conversation.ConversationType.DISCUSSION) {
			String userId = userInfo.getUserId();
			int indexOf = userId.indexOf("|");
			String realId = userId.substring(0, indexOf);
			if (atSb.length() > 0) {
				atSb.append("," + realId);
			} else {
				atSb.append(realId);
			}
			atList.add("@" + userInfo.getName());
		}
		return false;
	}

	class EditSuccessBroadCastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, android.content.Intent intent) {
			// Renames only the conversation that the broadcast names; an empty or different
			// targetId is ignored.
			String receiverTargetId = intent.getStringExtra("targetId");
			if (StringUtil.isNotEmpty(receiverTargetId)
					&& receiverTargetId.equals(targetId)) {
				String newTitle = intent.getStringExtra("newTitle");
				title.setText(newTitle);
			}
		}
	}

	class newNoticeBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, android.content.Intent intent) {
			// Re-reads the preference on each broadcast and turns the icon red only when it is
			// true.
			hasUnreadNotice = EMobileApplication.mPref.getBoolean("HasUnreadNotice", false);
			if (hasUnreadNotice) {
				iv_notice.setImageDrawable(getResources().getDrawable(R.drawable.new_notice_red));
				isRedTip = true;
			}
		}
	}

	public class DingUpdateBroadeCast extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, android.content.Intent intent) {
			// Redrawing visible rows lets the read marks reflect newly stored read-status data.
			if (mList != null) {
				mList.invalidateViews();
			}
		}
	}

	/**
	 * 文本的前后长度监听
	 */
	@Override
	public void afterTextChanged(Editable e) {
		// Removes a whole mention with one backspace. Example: before the edit the text is 'hi
		// @Tom ' (length 8, ending in a space); after it, 'hi @Tom' (length 7). The last '@' is at
		// index 3, so '@Tom' is cut out when atList holds it, leaving 'hi '. This only happens in
		// discussions, because only there does beforeTextChanged set the sizes.
		inputEditStr = e.toString();
		if (mConversationType != Conversation.ConversationType.PRIVATE) {
			try {
				String inputStr = e.toString();
				afterTextSize = ("" + e).length();
				if (afterTextSize < beforeTextSize
						&& inputStr.contains("@") && isNullEndBeforDelete) {
					int start = inputStr.lastIndexOf("@");
					int end = inputStr.length();
					String deleteContent = inputEditStr.substring(start, end);
					if (atList.contains(deleteContent)) {
						Editable replace = e.replace(start, end, "");
						String result = replace.toString();
						TextInputProvider textInputProvider = (TextInputProvider) RongContext
								.getInstance().getPrimaryInputProvider();
						// The shortened text is also written back through the input provider, and
						// the token is removed from atList so it is matched only once.
						textInputProvider.setEditTextContent(result);
						atList.remove(deleteContent);
					}
				} else if (afterTextSize >= beforeTextSize && inputStr.endsWith("@")) {

				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		// Records the length and the trailing-space state only for discussions. For other
		// non-private types, beforeTextSize stays 0, so nothing counts as a deletion.
		try {
			if (s != null
					&& mConversationType == Conversation.ConversationType.DISCUSSION) {
				beforeTextSize = ("" + s.toString()).length();
				isNullEndBeforDelete = s.toString().endsWith(" ");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void onResume() {
		super.onResume();
		// Each block below consumes a one-shot value that another screen left in shared
		// preferences. Each value is reset after use so that a later resume does not repeat the
		// action.
		final SharedPreferences Pref = EMobileApplication.mPref;
		boolean SelectFlowOrDoc = Pref.getBoolean("SelectFlowOrDoc", false);
		if (mConversationType == Conversation.ConversationType.DISCUSSION) {
			String IsAtMember = Pref.getString("IsAtMember", "");
			String oldString = "";
			View inputtext = getActivity().getCurrentFocus();
			if (inputtext != null && inputtext instanceof EditText) {
				EditText ed = (EditText) inputtext;
				Editable editableText = ed.getEditableText();
				oldString = editableText.toString();
			}
			// IsAtMember '0' means a member was picked to mention. It is set to '1' at once. '@'
			// plus AtName without spaces goes into atList, and the focused EditText's old text
			// followed by AtName goes into the input.
			if ("0".equals(IsAtMember)) {
				Pref.edit().putString("IsAtMember", "1").commit();
				String AtName = Pref.getString("AtName", "");
				String IsAtMemberId = Pref.getString("IsAtMemberId", "");

				TextInputProvider textInputProvider = (TextInputProvider) RongContext
						.getInstance().getPrimaryInputProvider();
				atList.add("@" + AtName.replace(" ", ""));
				textInputProvider.setEditTextContent(oldString + AtName);
				if (atSb.length() > 0) {
					atSb.append("," + IsAtMemberId);
				} else {
					atSb.append(IsAtMemberId);
				}
				Pref.edit().putString("IsAtMemberId", "").commit();// 清楚一次性数据
			}
		}
		try {
			// A handwritten image path is copied into a new time-named JPEG, sent, and then
			// cleared; a failed send shows a toast. If copying throws, the path is not cleared and
			// the next resume tries again.
			String HandImgFilePath = Pref.getString("HandImgFilePath", "");// 手写的附件
			if (!ActivityUtil.isNull(HandImgFilePath)) {
				// A discussion opened without targetId takes it from the targetId query of the
				// first fragment in the activity's support manager, which must be a UriFragment.
				if (mConversationType == Conversation.ConversationType.DISCUSSION && targetId == null) {
					UriFragment fragment = (UriFragment) getActivity().getSupportFragmentManager().getFragments().get(0);
					Uri uri = fragment.getUri();
					targetId = uri.getQueryParameter("targetId");
				}
				String dirPath = ActivityUtil.getFilePath(getActivity());
				File f = new File(dirPath, System.currentTimeMillis() + ".jpg");
				InputStream is = new FileInputStream(HandImgFilePath);
				FileOutputStream fos = new FileOutputStream(f);
				byte[] buffer = new byte[8192];
				int count = 0;
				while ((count = is.read(buffer)) > 0) {
					fos.write(buffer, 0, count);
				}
				fos.close();
				is.close();
				boolean isSend = ActivityUtil.sendImageMessage(f.getAbsolutePath(), mConversationType, targetId, getActivity());
				if (!isSend)
					ActivityUtil.DisplayToast(getActivity(), getString(R.string.Send_failed));
				Pref.edit().putString("HandImgFilePath", "").commit();
			}

			//是否发送图片
			Set<Entry<String, Bitmap>> entrySet = Bimp.selectedMap.entrySet();
			// The keys of Bimp.selectedMap are image file paths, and each one is sent. The picker
			// popup closes when there is at least one. The map is cleared after the loop even when
			// sends fail, but an exception skips the clear.
			Iterator<Entry<String, Bitmap>> itr = entrySet.iterator();
			if (itr.hasNext() && picPopWondow != null)
				picPopWondow.dismiss();
			while (itr.hasNext()) {
				String filePath = itr.next().getKey();//第一次文件存储路劲
				if (mConversationType == Conversation.ConversationType.DISCUSSION && targetId == null) {
					UriFragment fragment = (UriFragment) getActivity().getSupportFragmentManager().getFragments().get(0);
					Uri uri = fragment.getUri();
					targetId = uri.getQueryParameter("targetId");
				}
				boolean isSend = ActivityUtil.sendImageMessage(filePath, mConversationType, targetId, getActivity());
				if (!isSend)
					ActivityUtil.DisplayToast(getActivity(), getResources().getString(R.string.Send_failed));
			}
			Bimp.selectedMap.clear();

		} catch (Exception e1) {
			e1.printStackTrace();
		}

		final String operationStatus = Pref.getString("operationStatus", "2");// 从个人信息页面分享名片/1是选择返回
		boolean userCardclick = Pref.getBoolean("userCardclick", false);
		// A user-card share needs operationStatus '0', userCardclick true and no pending flow or
		// document share. Both flags are reset before the task starts so the share happens once.
		if ("0".equals(operationStatus) && !SelectFlowOrDoc && userCardclick) {
			Pref.edit().putString("operationStatus", "2").commit();
			Pref.edit().putBoolean("userCardclick", false).commit();
			EMobileTask.doAsync(getActivity(),
					null,
					getString(R.string.is_sharing),
					new Callable<ArrayList<Map<String, String>>>() {
						@Override
						public ArrayList<Map<String, String>> call() throws Exception {
							// In the task, each selected person from SelectedOrder is deleted from
							// RecentBrowse and inserted again without recodeId, all in one
							// transaction, and shouldUpdeRecent is set. Selections are reset
							// whether or not any were found.
							ArrayList<Map<String, String>> peoples = SQLTransaction
									.getInstance().selectedList("SelectedOrder");
							if (peoples != null) {
								EM_DBHelper.getEMDBHelper().getSQLDatabase()
										.beginTransactionNonExclusive();
								for (Map<String, String> people : peoples) {
									people.remove("recodeId");
									EM_DBHelper.getEMDBHelper().delete(
											"RecentBrowse",
											"ID=" + people.get("ID"));
									EM_DBHelper.getEMDBHelper().insert(
											"RecentBrowse", people);
								}
								EM_DBHelper.getEMDBHelper().getSQLDatabase()
										.setTransactionSuccessful();
								EM_DBHelper.getEMDBHelper().getSQLDatabase()
										.endTransaction();
								Pref.edit()
										.putBoolean("shouldUpdeRecent", true)
										.commit();
							}
							SQLTransaction.getInstance().resetPeopleUnseletect();// 将已选择的用户重置
							return peoples;
						}
					},
					new com.calvivik.view.task.Callback<ArrayList<Map<String, String>>>() {

						@Override
						public void onCallback(
								ArrayList<Map<String, String>> result) {
							// Only the first selected person is shared. The card's extra is
							// {"hrmCardid":"<ID>"} and its content is that person's local name. An
							// empty result shows the no_selected_people toast.
							if (result != null && !result.isEmpty()) {
								ShareUserInfoCardMsg msg = new ShareUserInfoCardMsg();
								Map<String, String> map = result.get(0);
								String id = map.get("ID");
								StringBuffer sb = new StringBuffer();
								sb.append("{\"hrmCardid\":\"" + id + "\"}");
								String extra = sb.toString();
								msg.setContent(SQLTransaction.getInstance().queryNameByID(id));
								msg.setExtra(extra);

								String pushContent = getString(R.string.Personnel_card);
								if (targetId == null) {
									UriFragment fragment = (UriFragment)
											getActivity().getSupportFragmentManager().getFragments().get(0);
									Uri uri = fragment.getUri();
									targetId = uri.getQueryParameter("targetId");
								}
								RongIM.getInstance().getRongIMClient().sendMessage(mConversationType, targetId, msg, pushContent, null, new RongIMClient.SendMessageCallback() {
									@Override
									public void onSuccess(Integer integer) {

									}

									@Override
									public void onError(Integer integer, RongIMClient.ErrorCode errorCode) {

									}
								}, new RongIMClient.ResultCallback<io.rong.imlib.model.Message>() {
									@Override
									public void onSuccess(io.rong.imlib.model.Message message) {

									}

									@Override
									public void onError(RongIMClient.ErrorCode errorCode) {

									}
								});
							} else {
								ActivityUtil.DisplayToast(getActivity(), getResources()
										.getString(R.string.no_selected_people));
							}
						}
					}, new com.calvivik.view.task.Callback<Exception>() {

						@Override
						public void onCallback(Exception pCallbackValue) {

						}
					}, false, true);
		}
		// Reset on every resume, so an operationStatus of '0' is honoured only on the resume right
		// after it was set.
		Pref.edit().putString("operationStatus", "2").commit();

		// A pending flow or document selection is shared through addShareMsgRecord and the
		// application's list is cleared. The flags are reset even when the list was empty.
		if (SelectFlowOrDoc) {
			boolean SelectFlowMsg = Pref.getBoolean("SelectFlowMsg", false);
			final ArrayList<Map<String, String>> selectItems = EMobileApplication.mApplication.getSelectedList();
			if (selectItems != null && selectItems.size() > 0) {
				addShareMsgRecord(SelectFlowMsg, selectItems);
				EMobileApplication.mApplication.setSelectedList(null);
			}
			if (SelectFlowMsg)
				Pref.edit().putBoolean("SelectFlowMsg", false).commit();
			Pref.edit().putBoolean("SelectFlowOrDoc", false).commit();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closes any progress dialog the hosting activity still shows before the receivers are
		// removed.
		if (activity != null) {
			activity.dismissProgrssDialog();
		}
		try {
			// Each receiver is unregistered from where it was registered, and dingUpdateReciver
			// from both places. Failures are only printed so that the event-bus unregister below
			// still runs.
			if (Editreceiver != null) {
				LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(Editreceiver);// 销毁广播
			}
			if (receiver != null) {
				LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
			}
			if (dingUpdateReciver != null) {
				LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(dingUpdateReciver);//销毁广播
				// also registered directly with the activity for read status changes
				getActivity().unregisterReceiver(dingUpdateReciver);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			RongContext.getInstance().getEventBus().unregister(this);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@SuppressWarnings("ResourceType")
	@Override
	public void onClick(View v) {
		// Back removes only this fragment from the pad activity's right-hand side.
		if (v.getId() == R.id.top_back) {
			((WorkCenterPadActivity) getActivity()).removeRightFragMent(this);
		}
		if (v.getId() == R.id.iv_notice) {
			// The notice button toggles the pager. Hiding an unread-mode pager marks the notices
			// read. Opening it clears the red icon and loads the history, because isShowPop is
			// false at that point.
			if (isShowPop) {
				unRead_Notice_Page.setVisibility(View.GONE);
				isShowPop = false;
				if (unreadTag) {// 未读公告更改标记
					SQLTransaction.getInstance().UpdateReadStatus(targetId, null, "0");
					unreadTag = false;
				}
			} else {
				if (isRedTip) {
					iv_notice.setImageDrawable(getResources().getDrawable(R.drawable.new_notice));
					isRedTip = false;
				}
				initUnreadNoticeData();
			}
		}
		if (v.getId() == R.id.iv_call) {
			// Looks up the peer by the id before '|' and passes the person's mobile field, plus
			// the no-cellphone message, to ActivityUtil.callTel. The person must be stored
			// locally, otherwise get(0) fails.
			int indexOf = targetId.indexOf("|");
			String realId = targetId.substring(0, indexOf);
			List<String> Ids = new ArrayList<String>();
			Ids.add(realId);
			ArrayList<Map<String, String>> PersonList = SQLTransaction.getInstance().queryPersonByID(Ids);
			ActivityUtil.callTel(getActivity(), PersonList.get(0).get("mobile"),
					getActivity().getResources().getString(R.string.no_cellphone));
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 1111 with result 0 returns the notice text under Notice_Input_str. It is sent as
		// an RCPublicNoticeMessage, and on success it is also posted to the server and stored
		// locally.
		if (requestCode == 1111 && resultCode == 0 && data != null) {//发布公告
			String Notice_Str = data.getStringExtra("Notice_Input_str");
			final RCPublicNoticeMessage msg = new RCPublicNoticeMessage();
			msg.setContent(Notice_Str);
			if (targetId == null) {
				UriFragment fragment = (UriFragment) getActivity().getSupportFragmentManager().getFragments().get(0);
				Uri uri = fragment.getUri();
				targetId = uri.getQueryParameter("targetId");
			}
			RongIM.getInstance()
					.getRongIMClient()
					.sendMessage(mConversationType, targetId, msg,
							getString(R.string.notice), null, new RongIMClient.SendMessageCallback() {

								@Override
								public void onSuccess(Integer messageId) {
									// The same formatted time goes to the server and into the
									// local row, so both copies of the notice agree.
									String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
											.format(new Date(System.currentTimeMillis()));
									final String sendId = Constants.contactItem.id;

									EMobileTask.doAsync(getActivity(), null, null, new Callable<JSONObject>() {
										@Override
										public JSONObject call() throws Exception {
											JSONObject obj = new JSONObject();
											EMobileHttpClient client = EMobileApplication.mClient;
											// The post address is the server address with its
											// /client.do part removed, followed by the
											// postjson.jsp path. The response is not used.
											String url = Constants.serverAdd.replace("/client.do", "") + "/mobile/plugin/rong/postjson.jsp";
											NameValuePair param = new BasicNameValuePair("operation", "addgroupnotice");
											NameValuePair param1 = new BasicNameValuePair("targetid", targetId);
											NameValuePair param2 = new BasicNameValuePair("sendid", sendId);
											NameValuePair param3 = new BasicNameValuePair("content", Notice_Str);
											NameValuePair param4 = new BasicNameValuePair("date", time);
											try {
												obj = client.postAndGetJson(url, param, param1, param2, param3, param4);
											} catch (Exception e) {
												e.printStackTrace();
											}
											return obj;
										}
									}, new com.calvivik.view.task.Callback<JSONObject>() {

										@Override
										public void onCallback(JSONObject pCallbackValue) {
										}
									});
									// The local PushblicNotic row is what initUnreadNoticeData
									// reads back when it shows the notice history.
									Map<String, String> map = new HashMap<String, String>();
									map.put("sendTime", time);
									map.put("msgContent", Notice_Str);
									map.put("conversationId", targetId);
									map.put("sendId", sendId);
									map.put("userId", Constants.contactItem.id);
									EM_DBHelper.getEMDBHelper().getSQLDatabase().beginTransactionNonExclusive();
									EM_DBHelper.getEMDBHelper().insert("PushblicNotic", map);
									EM_DBHelper.getEMDBHelper().getSQLDatabase().setTransactionSuccessful();
									EM_DBHelper.getEMDBHelper().getSQLDatabase().endTransaction();
								}

								@Override
								public void onError(Integer messageId, RongIMClient.ErrorCode e) {
								}
							}, new RongIMClient.ResultCallback<io.rong.imlib.model.Message>() {
								@Override
								public void onSuccess(io.rong.imlib.model.Message s) {
								}

								@Override
								public void onError(RongIMClient.ErrorCode errorCode) {
								}
							});
		}
		// A DING_WORK_REQUEST result of 5555 redraws the list so that changed rows are shown.
		if (requestCode == DING_WORK_REQUEST && resultCode == 5555 && mList != null) {
			mList.invalidateViews();
		}
		// Camera results (1130 or 1131 with RESULT_OK) are handed to CameraTool, and the file it
		// cached is sent as an image.
		if (resultCode == Activity.RESULT_OK && (requestCode == 1131 || requestCode == 1130)) {
			CameraTool cameraTool = CameraTool.getInstance(getActivity());
			cameraTool.onActivityResult(requestCode, resultCode, data);
			String path = cameraTool.getCachePath();
			boolean isSend = ActivityUtil.sendImageMessage(path, mConversationType, targetId, getActivity());
			if (!isSend)
				ActivityUtil.DisplayToast(getActivity(), getString(R.string.Send_failed));
		}
	}

	/**
	 * Fills the notice pager. When isShowPop is false it shows the full history, newest first, and
	 * marks the notices read. When isShowPop is true it shows only unread notices and sets
	 * unreadTag. The loading happens in an EMobileTask, and the views are built in its callback.
	 */
	private void initUnreadNoticeData() {
		final List<View> views = new ArrayList<>();
		// Nothing happens while the pager is already shown and no unread flag is set.
		if (hasUnreadNotice || !isShowPop) {
			vp_unread_notice = (ViewPager) baseView.findViewById(R.id.vp_unread_notice);
			final LinearLayout ll_unread_img_tip = (LinearLayout) baseView.findViewById(R.id.ll_unread_img_tip);
			ll_unread_img_tip.removeAllViews();
			final List<PublicNoticeInfo> ListNotices = new ArrayList<PublicNoticeInfo>();
			EMobileTask.doAsync(getActivity(), null, null, new Callable<ArrayList<Map<String, String>>>() {
						@Override
						public ArrayList<Map<String, String>> call() throws Exception {
							ArrayList<Map<String, String>> data;
							if (!isShowPop) {
								SQLTransaction.getInstance().UpdateReadStatus(targetId, null, "0");
								String sql = "select * from PushblicNotic where userId = ?  and conversationId = ?  order by sendTime desc ";
								data = queryWithArgs(sql, Constants.contactItem.id, targetId);
							} else {
								data = SQLTransaction.getInstance().queryUnreadPublicNotice(targetId, "0");
								unreadTag = true;
								SQLTransaction.getInstance().UpdateReadStatus(targetId, null, "0");
							}
							return data;
						}
					},
					new com.calvivik.view.task.Callback<ArrayList<Map<String, String>>>() {
						@Override
						public void onCallback(ArrayList<Map<String, String>> pCallbackValue) {
							if (pCallbackValue != null) {
								for (Map<String, String> map : pCallbackValue) {
									PublicNoticeInfo info = new PublicNoticeInfo();
									info.content = map.get("msgContent");
									info.sendId = map.get("sendId");
									info.sendTime = map.get("sendTime");
									info.noticeId = map.get("recodeId"); // 公告id用来标记已读状态
									ListNotices.add(info);
								}

								// At most five pages are built, taken from the front of the list.
								// Seven notices give pages 0 to 4.
								if (ListNotices.size() > 0) {
									if (ListNotices.size() <= 5) {
										for (int i = 0; i < ListNotices.size(); i++) {
											final View view = View.inflate(getActivity(),
													R.layout.notice_viewpager_item, null);
											TextView title = (TextView) view.findViewById(R.id.title);
											title.setAutoLinkMask(Linkify.WEB_URLS);
											title.setText(ListNotices.get(i).content);
											title.setMovementMethod(LinkMovementMethod.getInstance());
											TextView user_time = (TextView) view.findViewById(R.id.user_time);
											String sendUser = SQLTransaction
													.getInstance().queryNameByID(ListNotices.get(i).sendId);
											user_time.setText(sendUser + " " + getResources().getString(R.string.published_in) + "  "
													+ CalUtil.transTimeStr(ListNotices.get(i).sendTime));
											views.add(view);
										}

									} else {
										for (int i = 0; i < 5; i++) {
											final View view = View.inflate(getActivity(),
													R.layout.notice_viewpager_item, null);
											TextView title = (TextView) view.findViewById(R.id.title);
											title.setAutoLinkMask(Linkify.WEB_URLS);
											title.setText(ListNotices.get(i).content);
											title.setMovementMethod(LinkMovementMethod.getInstance());
											TextView user_time = (TextView) view.findViewById(R.id.user_time);
											String sendUser = SQLTransaction
													.getInstance().queryNameByID(ListNotices.get(i).sendId);
											user_time.setText(sendUser + " " + getResources().getString(R.string.published_in) + "  "
													+ CalUtil.transTimeStr(ListNotices.get(i).sendTime));
											views.add(view);
										}
									}
									// One 20-pixel dot per page; the first dot starts selected.
									ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(20, ViewGroup.LayoutParams.WRAP_CONTENT);
									for (int j = 0; j < views.size(); j++) {
										ImageView tip = new ImageView(getActivity());
										tip.setLayoutParams(params);
										if (j == 0)
											tip.setImageResource(R.drawable.notice_img_tip_select);
										else
											tip.setImageResource(R.drawable.notice_img_tip_unselect);
										ll_unread_img_tip.addView(tip);
									}

									vp_unread_notice.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
										@Override
										public void onPageScrolled(int position,
												float positionOffset,
												int positionOffsetPixels) {
										}

										// 判断选择的是哪个页面
										@Override
										public void onPageSelected(int position) {
											// Only the dot at the current position uses the
											// selected image.
											for (int i = 0; i < ll_unread_img_tip.getChildCount(); i++) {
												if (i == position) {
													ImageView childAt = (ImageView) ll_unread_img_tip
															.getChildAt(position);
													childAt.setImageResource(R.drawable.notice_img_tip_select);
												} else {
													ImageView childAt = (ImageView) ll_unread_img_tip
															.getChildAt(i);
													childAt.setImageResource(R.drawable.notice_img_tip_unselect);
												}
											}
											if (unreadTag) {
												SQLTransaction.getInstance().UpdateReadStatus(targetId, null, "0");
											}
										}

										@Override
										public void onPageScrollStateChanged(
												int state) {

										}
									});
									// Each page view is built once and reused by position.
									// instantiateItem also binds a tap on the page, which clears
									// HasUnreadNotice and opens the historical-notice fragment at
									// that page's position.
									vp_unread_notice
											.setAdapter(new PagerAdapter() {
												@Override
												public int getCount() {
													return views.size();
												}
												@Override
												public boolean isViewFromObject(
														View arg0, Object arg1) {
													return arg0 == arg1;
												}
												@Override
												public void destroyItem(
														ViewGroup container, int position,
														Object object) {
													container.removeView(views.get(position));
												}
												@Override
												public Object instantiateItem(
														final ViewGroup container, final int position) {
													container.addView(views.get(position));
													views.get(position).findViewById(R.id.rl_notice_parent)
															.setOnClickListener(
																	new View.OnClickListener() {
																		@Override
																		public void onClick(View v) {
																			EMobileApplication.mPref.edit()
																					.putBoolean("HasUnreadNotice", false)
																					.commit();
																			Bundle bundle = new Bundle();
																			bundle.putInt("chatType", 4);// 区分聊天类型
																			bundle.putInt("position", position);
																			bundle.putString("targetId", targetId);
																			bundle.putString("categoryId", "6");
																			bundle.putString("title", getString(R.string.Historical_announcement));
																			((WorkCenterPadActivity) getActivity()).addFragment("12", null,getString(R.string.Historical_announcement),null, targetId+"1", R.id.right, false, bundle);

																		}
																	});
													// An empty listener makes the title consume its own
													// taps, so tapping the notice text or its links does
													// not open the history.
													views.get(position).findViewById(R.id.title)
															.setOnClickListener(new View.OnClickListener() {
																@Override
																public void onClick(View v) {}});
													return views.get(position);
												}
											});
									unRead_Notice_Page.setVisibility(View.VISIBLE);
									isShowPop = true;

								} else {
									// With no notices, the history mode shows a single
									// no-announcement page, while the unread mode just hides the
									// pager.
									if (!isShowPop) {
										View historyView = View.inflate(getActivity(), R.layout.notice_history_tip_layout, null);
										TextView tv_history_tip = (TextView) historyView.findViewById(R.id.tv_history_tip);
										tv_history_tip.setText(R.string.no_announcement_msg);
										views.add(historyView);
										vp_unread_notice
												.setAdapter(new PagerAdapter() {
													@Override
													public int getCount() {
														return views.size();
													}

													@Override
													public boolean isViewFromObject(
															View arg0, Object arg1) {
														return arg0 == arg1;
													}

													@Override
													public void destroyItem(
															ViewGroup container,
															int position,
															Object object) {
														container.removeView(views.get(position));
													}

													@Override
													public Object instantiateItem(
															ViewGroup container,
															int position) {
														container.addView(views.get(position));
														return views.get(position);
													}
												});

										unRead_Notice_Page.setVisibility(View.VISIBLE);
										isShowPop = true;
									} else {
										unRead_Notice_Page.setVisibility(View.GONE);
										isShowPop = false;
									}
								}
							}
						}
					});
		}
	}

	/**
	 * Stores a MsgReadStatus row linking the message uuid to its receivers, in an EMobileTask. A
	 * private chat writes one row with [targetId] and redraws the list in the callback. Every
	 * other type, not only discussions, goes through getDiscussion.
	 */
	public void setSaveData(final String Msguuid, final String targetId, final Conversation.ConversationType type) {
		EMobileTask.doAsync(getActivity(), null, null, new Callable<Boolean>() {
					@Override
					public Boolean call() throws Exception {
						if (type == Conversation.ConversationType.PRIVATE) {
							memberIdList = new ArrayList<String>();
							memberIdList.add(targetId);
						} else {
							// For discussions, the member list arrives in this callback, which
							// writes its own MsgReadStatus row and refreshes the list. No row is
							// written after the call.
							RongIM.getInstance().getRongIMClient().getDiscussion(targetId, new RongIMClient.ResultCallback<Discussion>() {
								@Override
								public void onSuccess(Discussion discussion) {
									List<String> members = discussion.getMemberIdList();
									Gson gson = new Gson();
									String ryudid = EMobileApplication.mPref.getString("ryudid", "");
									// The user's own key, id plus '|' plus the ryudid preference,
									// is removed so that the sender is not counted as a receiver.
									members.remove(Constants.contactItem.id + "|" + ryudid);
									String memberids = gson.toJson(members);
									Map<String, String> map = new HashMap<String, String>();
									map.put("conversation_id", targetId);
									map.put("msg_only_uuid", Msguuid);
									map.put("msg_send_id", Constants.contactItem.id);
									map.put("msg_reciver_ids", memberids);
									EM_DBHelper.getEMDBHelper().getSQLDatabase().beginTransactionNonExclusive();
									EM_DBHelper.getEMDBHelper().insert("MsgReadStatus", map);
									EM_DBHelper.getEMDBHelper().getSQLDatabase().setTransactionSuccessful();
									EM_DBHelper.getEMDBHelper().getSQLDatabase().endTransaction();
									if (mList != null)
										mList.invalidateViews();
								}

								@Override
								public void onError(RongIMClient.ErrorCode errorCode) {

								}
							});
							return false;
						}
						if (memberIdList == null)
							return false;
						else {
							Gson gson = new Gson();
							String ryudid = EMobileApplication.mPref.getString("ryudid", "");
							if (type == Conversation.ConversationType.DISCUSSION)
								memberIdList.remove(Constants.contactItem.id + "|" + ryudid);
							String memberids = gson.toJson(memberIdList);
							Map<String, String> map = new HashMap<String, String>();
							map.put("conversation_id", targetId);
							map.put("msg_only_uuid", Msguuid);
							map.put("msg_send_id", Constants.contactItem.id);
							map.put("msg_reciver_ids", memberids);
							EM_DBHelper.getEMDBHelper().getSQLDatabase().beginTransactionNonExclusive();
							EM_DBHelper.getEMDBHelper().insert("MsgReadStatus", map);
							EM_DBHelper.getEMDBHelper().getSQLDatabase().setTransactionSuccessful();
							EM_DBHelper.getEMDBHelper().getSQLDatabase().endTransaction();
							return true;
						}
					}
				},
				new com.calvivik.view.task.Callback<Boolean>() {
					@Override
					public void onCallback(Boolean pCallbackValue) {
						if (pCallbackValue && mList != null)
							mList.invalidateViews();
					}
				});
	}

	/**
	 * Runs a parameterised query and returns each row as a column-to-string map. No rows, or any
	 * exception, give an empty list, and the cursor is closed in every case.
	 */
	private static ArrayList<Map<String, String>> queryWithArgs(String sql, String... args) {
		ArrayList<Map<String, String>> result = new ArrayList<Map<String, String>>();
		Cursor cursor = null;
		try {
			cursor = EM_DBHelper.getEMDBHelper().getSQLDatabase().rawQuery(sql, args);
			String[] columns = cursor.getColumnNames();
			while (cursor.moveToNext()) {
				Map<String, String> row = new HashMap<String, String>();
				for (int i = 0; i < columns.length; i++) {
					row.put(columns[i], cursor.getString(i));
				}
				result.add(row);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return result;
	}

	/**
	 * Builds the extra by string concatenation with no escaping, so the values are expected to be
	 * plain ids. A null or empty at_userId leaves out msg_at_userid, and a null reciverIds becomes
	 * the text null.
	 */
	public String setJsonStr(final String udid, final String at_userId, final String reciverIds) {
		StringBuffer sb = new StringBuffer();
		if (StringUtil.isEmpty(at_userId))
			sb.append("{\"msg_id\":\"" + udid + "\",\"receiverids\":\"" + reciverIds + "\"}");
		else
			sb.append("{\"msg_id\":\"" + udid + "\",\"msg_at_userid\":\""
					+ at_userId + "\",\"receiverids\":\"" + reciverIds + "\"}");
		return sb.toString();
	}

	public void onEventMainThread(Event.setUserOnlineStatusEvent resultEvent) {
		try {
			// Status is only shown for a known target whose id does not end with '|private'.
			if (StringUtil.isEmpty(targetId))
				return;
			if (targetId.endsWith("|private"))
				return;
		} catch (Exception e) {
			e.printStackTrace();
		}
		List<String> userIds = resultEvent.getUserIds();
		List<Constants.onlineStatusType> statusTypes = resultEvent
				.getStatusTypes();
		String ryudid = EMobileApplication.mPref.getString("ryudid", "");
		try {
			for (int i = 0; i < userIds.size(); i++) {
				// Event user ids carry no suffix, so each one gets '|' plus ryudid before it is
				// compared with targetId. The status at the same index is shown, and the loop
				// stops at the first match.
				if (targetId.equals(userIds.get(i) + "|" + ryudid)) {
					Constants.onlineStatusType onlineStatusType = statusTypes.get(i);
					if (tv_user_status != null) {
						tv_user_status.setVisibility(View.VISIBLE);
						if (onlineStatusType == Constants.onlineStatusType.PC_ONLINE) {
							tv_user_status.setText(getString(R.string.user_status_pc_online));
						} else if (onlineStatusType == Constants.onlineStatusType.MOBILE_ONLINE) {
							tv_user_status.setText(getString(R.string.user_status_mobile_online));
						} else if (onlineStatusType == Constants.onlineStatusType.OFFLINE) {
							tv_user_status.setText(getString(R.string.user_status_offline));
						} else if (onlineStatusType == Constants.onlineStatusType.AWAY) {
							tv_user_status.setText(getString(R.string.user_status_away));
						} else if (onlineStatusType == Constants.onlineStatusType.BUSY) {
							tv_user_status.setText(getString(R.string.user_status_busy));
						}
					}
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (tv_user_status != null)
				tv_user_status.setVisibility(View.GONE);
		}
	}

	private class MenuOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// isSetting is stored as true before any settings or profile screen is opened.
			EMobileApplication.mPref.edit().putBoolean("isSetting", true).commit();

			if (mConversationType == Conversation.ConversationType.PUBLIC_SERVICE ||
					mConversationType == Conversation.ConversationType.APP_PUBLIC_SERVICE) {
				RongIM.getInstance().startPublicServiceProfile(getActivity(),
						mConversationType, targetId);
			} else {
				if (!TextUtils.isEmpty(targetId)) {
					Uri uri = null;
					uri = Uri.parse("ecology://"+getActivity().getApplicationInfo().packageName)
							.buildUpon()
							.appendPath("conversationSetting")
							.appendPath(mConversationType.getName())
							.appendQueryParameter("targetId", targetId).build();
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(uri);
					startActivity(intent);
				} else {
					// Without a targetId, only a non-empty targetIds lets the code recover the id
					// from the UriFragment. If it is still empty, a create_failure toast is shown.
					if (!TextUtils.isEmpty(targetIds)) {
						UriFragment fragment = (UriFragment) getActivity().getSupportFragmentManager().getFragments().get(0);
						Uri uri = fragment.getUri();
						targetId = uri.getQueryParameter("targetId");
						if (!TextUtils.isEmpty(targetId)) {
							Uri newuri = Uri.parse("ecology://"+getActivity().getApplicationInfo().packageName)
									.buildUpon()
									.appendPath("conversationSetting")
									.appendPath(mConversationType.getName())
									.appendQueryParameter("targetId", targetId).build();
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(newuri);
							startActivity(intent);
						} else {
							ActivityUtil.DisplayToast(getActivity(), getString(R.string.create_failure));
						}
					}
				}
			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		try {

			// Removes the conversation fragment and its input and list fragments through this
			// fragment's own manager, each in its own transaction. Any failure is only printed.
			ConversationFragment	f = (ConversationFragment)getFragmentManager().findFragmentById(
					R.id.fr_fragment);
			if(f!=null) {
				MessageInputFragment mf = (MessageInputFragment)getFragmentManager().findFragmentById(android.R.id.toggle);
				io.rong.imkit.fragment.MessageListFragment ml = (io.rong.imkit.fragment.MessageListFragment)getFragmentManager().findFragmentById(android.R.id.list);
				if(mf!=null)
				{
					getFragmentManager().beginTransaction().remove(mf).commit();
				}
				if(ml!=null) {
					getFragmentManager().beginTransaction().remove(ml).commit();

				}
				getFragmentManager().beginTransaction().remove(f).commit();
			}

		}catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Shares the selected workflows (isFlowMsg) or documents as CustomShareMessages. A worker task
	 * checks share permission for each item and collects the messages it may send. The callback
	 * then sends them one by one and shows a toast for each result.
	 */
	public void addShareMsgRecord(boolean isFlowMsg, final ArrayList<Map<String, String>> selectItems) {
		EMobileTask.doAsync(getActivity(), null, getString(R.string.is_sharing),
				new Callable<List<CustomShareMessage>>() {
					@Override
					public List<CustomShareMessage> call() throws Exception {
						final List<CustomShareMessage> msgs = new ArrayList<>();
						if (isFlowMsg) {
							// Workflows use sharetype 'workflow' and permission kind '0';
							// documents further down use 'doc' and '1'.
							String sharetype = "workflow";
							if (mConversationType == Conversation.ConversationType.DISCUSSION) {
								final String sharegroupid = targetId;//分享的讨论组id
								final StringBuilder userids = new StringBuilder();//用,分割组成的字符串
								final CountDownLatch latch = new CountDownLatch(1);
								RongIM.getInstance().getRongIMClient().getDiscussion(sharegroupid, new RongIMClient.ResultCallback<Discussion>() {
									@Override
									public void onSuccess(Discussion discussion) {
										try {
											List<String> memberIdList = discussion.getMemberIdList();
											for (String id : memberIdList) {
												int indexOf = id.indexOf("|");
												String userId = id.substring(0, indexOf);
												userids.append(userId);
												userids.append(",");
											}
										} finally {
											latch.countDown();
										}
									}

									@Override
									public void onError(RongIMClient.ErrorCode errorCode) {
										latch.countDown();
									}
								});
								// getDiscussion answers through a callback, so the worker thread
								// waits until it has run before userids are read. If it fails,
								// resourceids stays null.
								latch.await();
								String resourceids = null;//可分享的人员id
								if (StringUtil.isNotEmpty(userids.toString())) {
									// The trailing comma is dropped: members ["5|a","7|b"] give
									// '5,7'. If the discussion lookup failed, resourceids stays
									// null.
									resourceids = userids.deleteCharAt(userids.length() - 1).toString();
								}
								for (int i = 0; i < selectItems.size(); i++) {
									String resourceid = selectItems.get(i).get("id");//可分享的流程id
									String title = selectItems.get(i).get("show1");//分享的流程标题
									final CustomShareMessage shareMsg = new CustomShareMessage();//构建自定义消息内容为shareid和sharetype
									// Each item's id becomes the shareid and its show1 field the
									// message text. Items that fail the permission check are
									// skipped with a toast.
									canShareMsg = ActivityUtil.setSharePermissionRequest("0", resourceid, sharegroupid, resourceids);
									StringBuffer sb = new StringBuffer();
									String content = title;
									sb.append("{\"shareid\":\"" + resourceid + "\",\"sharetype\":\"" + sharetype + "\"}");
									String extra = sb.toString();
									shareMsg.setContent(content);
									shareMsg.setExtra(extra);
									if (canShareMsg) {
										msgs.add(shareMsg);
									} else {
										// A single selected item gets a plain failure toast. With
										// several items, the toast names the 1-based position, for
										// example 2 for the second item.
										if (selectItems.size() == 1)
											setUIProgressToast(null);
										else
											setUIProgressToast("" + (i + 1));
									}
								}
							} else {
								// In a private chat, the people allowed to see the share are the
								// user and the peer, for example '9,12'.
								int indexOf = targetId.indexOf("|");
								String realId = targetId.substring(0, indexOf);
								String resourceids = Constants.contactItem.id + "," + realId;
								for (int i = 0; i < selectItems.size(); i++) {
									String resourceid = selectItems.get(i).get("id");//可分享的流程id
									String title = selectItems.get(i).get("show1");//分享的流程标题
									final CustomShareMessage shareMsg = new CustomShareMessage();//构建自定义消息内容为shareid和sharetype
									canShareMsg = ActivityUtil.setSharePermissionRequest("0", resourceid, null, resourceids);
									StringBuffer sb = new StringBuffer();
									String content = title;
									sb.append("{\"shareid\":\"" + resourceid + "\",\"sharetype\":\"" + sharetype + "\"}");
									String extra = sb.toString();
									shareMsg.setContent(content);
									shareMsg.setExtra(extra);
									if (canShareMsg) {
										msgs.add(shareMsg);
									} else {
										if (selectItems.size() == 1)
											setUIProgressToast(null);
										else
											setUIProgressToast("" + (i + 1));
									}
								}
							}
						} else {
							String sharetype = "doc";
							final StringBuilder userids = new StringBuilder();//用,分割组成的字符串
							if (mConversationType == Conversation.ConversationType.DISCUSSION) {
								final String sharegroupid = targetId;
								final CountDownLatch latch = new CountDownLatch(1);
								RongIM.getInstance().getRongIMClient().getDiscussion(sharegroupid, new RongIMClient.ResultCallback<Discussion>() {
									@Override
									public void onSuccess(Discussion discussion) {
										try {
											List<String> memberIdList = discussion.getMemberIdList();
											for (String id : memberIdList) {
												int indexOf = id.indexOf("|");
												String userId = id.substring(0, indexOf);
												userids.append(userId);
												userids.append(",");
											}
										} finally {
											latch.countDown();
										}
									}

									@Override
									public void onError(RongIMClient.ErrorCode errorCode) {
										latch.countDown();
									}
								});
								latch.await();
								String resourceids = null;//可分享的人员id
								if (StringUtil.isNotEmpty(userids.toString())) {
									resourceids = userids.deleteCharAt(userids.length() - 1).toString();
								}
								for (int i = 0; i < selectItems.size(); i++) {
									String resourceid = selectItems.get(i).get("id");
									String title = selectItems.get(i).get("show1");
									final CustomShareMessage shareMsg = new CustomShareMessage();//构建自定义消息内容为shareid和sharetype
									canShareMsg = ActivityUtil.setSharePermissionRequest("1", resourceid, sharegroupid, resourceids);
									StringBuffer sb = new StringBuffer();
									String content = title;
									sb.append("{\"shareid\":\"" + resourceid + "\",\"sharetype\":\"" + sharetype + "\"}");
									String extra = sb.toString();
									shareMsg.setContent(content);
									shareMsg.setExtra(extra);
									if (canShareMsg) {
										msgs.add(shareMsg);
									} else {
										if (selectItems.size() == 1)
											setUIProgressToast(null);
										else
											setUIProgressToast("" + (i + 1));
									}
								}
							} else {
								int indexOf = targetId.indexOf("|");
								String realId = targetId.substring(0, indexOf);
								String resourceids = Constants.contactItem.id + "," + realId;
								for (int i = 0; i < selectItems.size(); i++) {
									String resourceid = selectItems.get(i).get("id");
									String title = selectItems.get(i).get("show1");
									final CustomShareMessage shareMsg = new CustomShareMessage();//构建自定义消息内容为shareid和sharetype
									canShareMsg = ActivityUtil.setSharePermissionRequest("1", resourceid, null, resourceids);
									StringBuffer sb = new StringBuffer();
									String content = title;
									sb.append("{\"shareid\":\"" + resourceid + "\",\"sharetype\":\"" + sharetype + "\"}");
									String extra = sb.toString();
									shareMsg.setContent(content);
									shareMsg.setExtra(extra);
									if (canShareMsg) {
										msgs.add(shareMsg);
									} else {
										if (selectItems.size() == 1)
											setUIProgressToast(null);
										else
											setUIProgressToast("" + (i + 1));
									}
								}
							}
						}
						return msgs;
					}
				},
				new com.calvivik.view.task.Callback<List<CustomShareMessage>>() {
					@Override
					public void onCallback(final List<CustomShareMessage> pCallbackValue) {
						// Every permitted message is sent to this conversation with the same push
						// text. When more than one is sent, each success or failure toast is
						// prefixed with that message's 1-based position in the list.
						for (final CustomShareMessage customShareMessage : pCallbackValue) {
							RongIM.getInstance().getRongIMClient().sendMessage(mConversationType, targetId, customShareMessage, "[分享消息]", null, new RongIMClient.SendMessageCallback() {
								@Override
								public void onSuccess(Integer integer) {
									String tip = "";
									if (pCallbackValue.size() > 1) {
										int index = pCallbackValue.indexOf(customShareMessage) + 1;
										tip = "第" + index + "条";
									}
									ActivityUtil.DisplayToast(getActivity(), tip + getString(R.string.doc_share_success));
								}

								@Override
								public void onError(Integer integer, RongIMClient.ErrorCode errorCode) {
									String tip = "";
									if (pCallbackValue.size() > 1) {
										int index = pCallbackValue.indexOf(customShareMessage) + 1;
										tip = "第" + index + "条";
									}
									ActivityUtil.DisplayToast(getActivity(), tip + getString(R.string.share_faile));
								}
							}, new RongIMClient.ResultCallback<io.rong.imlib.model.Message>() {
								@Override
								public void onSuccess(io.rong.imlib.model.Message message) {

								}

								@Override
								public void onError(RongIMClient.ErrorCode errorCode) {

								}
							});
						}
					}
				}, new com.calvivik.view.task.Callback<Exception>() {
					@Override
					public void onCallback(Exception pCallbackValue) {

					}
				}, false, true);

	}

	/**
	 * Created with the no-argument Handler constructor, so it is bound to the looper of the thread
	 * that builds the fragment. This lets the share task post toasts through setUIProgressToast.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case SHARE_TO_MSG:
					// An empty index shows the generic share-failure text; otherwise the toast
					// names the failed item's position.
					String index = (String) msg.obj;
					if (StringUtil.isEmpty(index)) {
						ActivityUtil.DisplayToast(getActivity(), getString(R.string.share_faile));
					} else {
						ActivityUtil.DisplayToast(getActivity(), "第" + index + "条分享失败！");
					}
					break;
			}
		}
	};

	private void setUIProgressToast(String index) {
		// Wraps the optional item position in a SHARE_TO_MSG message for the handler, so that code
		// running in the share task never touches views itself.
		Message msg = Message.obtain();
		msg.what = SHARE_TO_MSG;
		msg.obj = index;
		handler.sendMessage(msg);
	}
}
