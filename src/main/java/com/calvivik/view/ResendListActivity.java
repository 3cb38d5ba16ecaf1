/*
 * Lets the user forward content to an existing private or discussion conversation, or to a new
 * one, through the RongIM client. onCreate reads the intent to choose the payload: one message in
 * content, a list in collectionMsgData, an attachment, a user card, or text shared from another
 * app; shared text becomes a rich message asynchronously, and a share with no live login redirects
 * to login or welcome instead. initData fills conversationList, MyAdapter draws it, and
 * onTextChanged filters it in place. Tapping a row opens a confirm dialog that builds the final
 * message and sends it; attachments go through a server call first. onResume turns people picked
 * elsewhere into a conversation and opens the same dialog.
 */
package com.calvivik.view;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valberen.view.fragment.BaseDialogActivity;
import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.R;
import com.calvivik.view.bean.ContactItem;
import com.calvivik.view.http.EMobileHttpClient;
import com.calvivik.view.rongmessage.AttachmentDownLoadMsg;
import com.calvivik.view.rongmessage.CustomShareMessage;
import com.calvivik.view.rongmessage.RCPublicNoticeMessage;
import com.calvivik.view.rongmessage.ShareUserInfoCardMsg;
import com.calvivik.view.sqlite.EM_DBHelper;
import com.calvivik.view.sqlite.SQLTransaction;
import com.calvivik.view.task.Callback;
import com.calvivik.view.task.EMobileTask;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.AppClose;
import com.calvivik.view.util.Constants;
import com.calvivik.view.util.FileUtils;
import com.calvivik.view.util.StringUtil;
import com.calvivik.view.widget.NewRichContentMessage;

import io.rong.imkit.RongIM;
import io.rong.imkit.widget.AsyncImageView;
import io.rong.imlib.RongIMClient.CreateDiscussionCallback;
import io.rong.imlib.RongIMClient.ErrorCode;
import io.rong.imlib.RongIMClient.ResultCallback;
import io.rong.imlib.RongIMClient.SendMessageCallback;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Conversation.ConversationType;
import io.rong.imlib.model.Discussion;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.ImageMessage;
import io.rong.message.LocationMessage;
import io.rong.message.TextMessage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import net.sourceforge.pinyin4j.PinyinHelper;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ResendListActivity extends BaseDialogActivity implements View.OnClickListener, TextWatcher {

	/**
	 * Backing list for MyAdapter, shared by every path that changes the screen: initData rebuilds
	 * it, discussion-title callbacks append to it later, onTextChanged overwrites it with matches,
	 * and onResume inserts new conversations at index 0. Each change must be followed by
	 * adapter.notifyDataSetChanged.
	 */
	private List<Conversation> conversationList = new ArrayList<Conversation>();

	private ListView lv_conversation;
	/**
	 * Message to forward. It is set from the "content_msg" extra or later by the initRichMsgData
	 * callback, and the confirm dialogs overwrite it before sending. A row tap checks it for null
	 * to choose which ShowDialog overload to use.
	 */
	private MessageContent content;
	/**
	 * When non-null, the confirm dialog sends each entry of this list in turn and ignores the
	 * single-message path.
	 */
	private ArrayList<MessageContent> collectionMsgData;
	private MyAdapter adapter;
	
	/**
	 * Attachment share data from the intent. docfileid goes into both the message extra and the
	 * server request in sendFunjian; fileName becomes the message text.
	 */
	private boolean shareFujian;
	private String docfileid;
	private String fileName;
	private String filesize;

	/**
	 * When true, the dialog asks to send a business card, and the send path replaces content with
	 * a ShareUserInfoCardMsg built from userInfo.
	 */
	private boolean isUserCard = false;//是否是人事卡片
	private ContactItem userInfo;//人事卡片的用户
	
	/**
	 * Caches the row's child views so getView calls findViewById once per inflated row; the holder
	 * is kept in the row's tag.
	 */
	class ViewHolder {
		TextView tv_name;
		AsyncImageView userinfo_icon;
		ImageView botttom_line;
		TextView round_text;
	}

	/**
	 * Reads conversationList directly rather than a copy, so the rows always reflect the list's
	 * current contents after notifyDataSetChanged.
	 */
	class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return conversationList.size();
		}

		@Override
		public Object getItem(int position) {
			return conversationList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is just the position, so it changes when a search filters the list.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A null convertView means no row is being recycled, so a new row is inflated and its
			// holder stored; otherwise the stored holder is reused.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = View.inflate(ResendListActivity.this,
						R.layout.resend_list_item, null);
				holder.tv_name = (TextView) convertView
						.findViewById(R.id.tv_name);
				holder.userinfo_icon = (AsyncImageView) convertView
						.findViewById(R.id.ri_icon);
				holder.botttom_line = (ImageView) convertView
						.findViewById(R.id.botttom_line);
				holder.round_text = (TextView) convertView
						.findViewById(R.id.round_text);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final Conversation conversation = conversationList.get(position);
			final ConversationType conversationType = conversation
					.getConversationType();
			// Discussions show their stored title with the default discussion avatar and need no
			// database lookup.
			if (conversationType == ConversationType.DISCUSSION) {
				final String conversationTitle = conversation
						.getConversationTitle();
				holder.tv_name.setText(conversationTitle);
				holder.userinfo_icon
						.setAvatar(
								null,
								R.drawable.rc_default_discussion_portrait);//讨论组默认头像
			} else {
				// The default portrait is set first so a recycled row does not keep the previous
				// row's avatar.
				holder.userinfo_icon.setAvatar(null,R.drawable.rc_default_portrait);
				// Private target ids must contain "|"; the part before the first "|" is the user
				// id used for database lookups. For example "15|abc" gives "15". With no "|",
				// indexOf returns -1 and substring throws StringIndexOutOfBoundsException.
				String targetUserId = conversation.getTargetId();
				int indexOf = targetUserId.indexOf("|");
				String realId = targetUserId.substring(0, indexOf);
				String userName = SQLTransaction.getInstance().queryNameByID(
						realId);
				holder.tv_name.setText(userName);

				String faceUrlByID = SQLTransaction.getInstance()
						.queryFaceUrlByID(realId);
				// With no face URL, the avatar view is hidden and a round text badge shows the
				// name instead. Names longer than two characters are cut to their last two, so a
				// three-character name "ABC" shows "BC"; shorter names are shown whole.
				if (StringUtil.isEmpty(faceUrlByID)) {
					holder.userinfo_icon.setVisibility(View.GONE);
					if (StringUtil.isNotEmpty(userName)
							&& userName.length() > 2) {
						userName = userName.substring(userName.length() - 2,
								userName.length());
					}
					holder.round_text.setText(userName);
					holder.round_text.setVisibility(View.VISIBLE);
				} else {
					holder.round_text.setVisibility(View.GONE);
					holder.userinfo_icon.setVisibility(View.VISIBLE);
					// The avatar URL comes from the server address with every "client" replaced by
					// "downloadpic", plus the face path and a thumbnail flag. For example a server
					// address ending in "/client.do" gives
					// ".../downloadpic.do?url=<face>&thumbnail=1".
					String imageUrl = Constants.serverAdd.replace("client",
							"downloadpic") + "?url=" + faceUrlByID
							+ "&thumbnail=1";
					holder.userinfo_icon.setAvatar(imageUrl,R.drawable.rc_default_portrait);
				}
			}
			// The listener is set again on every getView call so a recycled row captures its
			// current conversation. With a non-null content, the two-argument dialog is used.
			// Otherwise the four-argument dialog is used, with the user's name looked up as a
			// fallback title for private chats.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if(content != null){
						ShowDialog(conversationType, conversation);
					}else{
						if (conversationType == ConversationType.PRIVATE) {
							String targetUserId = conversation.getTargetId();
							int indexOf = targetUserId.indexOf("|");
							String realId = targetUserId.substring(0, indexOf);
							String userName = SQLTransaction.getInstance()
									.queryNameByID(realId);
							ShowDialog(ResendListActivity.this, conversationType, conversation, userName);
						}else{
							ShowDialog(ResendListActivity.this, conversationType, conversation, null);
						}
					}
				}
			});

			// The last row's divider spans the full width; every other row's divider is inset by
			// padding_default on the left.
			if (position == conversationList.size() - 1) {
				holder.botttom_line.setPadding(0, 0, 0, 0);
			} else {
				holder.botttom_line.setPadding(ResendListActivity.this
						.getResources().getDimensionPixelSize(
								R.dimen.padding_default), 0, 0, 0);
			}
			return convertView;
		}
	}

	/**
	 * Checks the intent extras in a fixed order, and only the first match is used. With none of
	 * them, the list still loads, and content, collectionMsgData and the attachment fields stay
	 * unset.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_resend_list);
		Intent intent = getIntent();
		// A single message to forward. isUserCard is cleared so the dialog shows the plain send
		// prompt.
		if (intent.hasExtra("content_msg")) {
			MessageContent messageContent = intent
					.getParcelableExtra("content_msg");
			content = messageContent;
			isUserCard = false;
		} else if (intent.hasExtra("shareFujian")) {
			// An attachment to forward. The dialog later builds an AttachmentDownLoadMsg from
			// these three values.
			shareFujian = intent.getBooleanExtra("shareFujian", false);
			fileName = intent.getStringExtra("fileName");
			docfileid = intent.getStringExtra("docfileid");
			filesize = intent.getStringExtra("filesize");
		} else if(intent.hasExtra("userInfoCard")){
			// A card share. userInfo's lastname and id fill the card message when the user
			// confirms.
			userInfo = (ContactItem) intent.getSerializableExtra("userInfoCard");
			isUserCard = true;
		} else if (intent.hasExtra("list_msg_data")) {
			// A list of messages to forward together, sent one by one in the dialog.
			collectionMsgData = intent
					.getParcelableArrayListExtra("list_msg_data");
		} else if (Intent.ACTION_SEND.equals(intent.getAction())|| intent.hasExtra("share_form_brower")) {
			//如果消息连接已断开，则不继续处理分享
			if(!ActivityUtil.isWeiXinConnect() ){
				// Returning here skips initData and initView, so no conversations are loaded and
				// no list adapter or click handlers are set.
				return;
			}
			// Read from the app preferences; it defaults to false when the key was never written.
			boolean hasLogined = EMobileApplication.mPref.getBoolean(
					"hasLogined", false);
			if (intent.hasExtra("share_form_brower") && hasLogined) {
				Bundle bundleExtra = intent
						.getBundleExtra("share_form_brower");
				String title = bundleExtra.getString(Intent.EXTRA_SUBJECT);
				String text = bundleExtra.getString(Intent.EXTRA_TEXT);
				// Splits the shared text into a link and a title. If the text is exactly a URL,
				// the text is the link and the title is the subject, or the text again when there
				// is no subject. If the text contains a URL among other words, the URL is the
				// link; e.g. "Read this <url>" with no subject gives the link "<url>" and the
				// title "Read this ". With no URL, the whole text and the subject are passed as
				// they are.
				String url = ActivityUtil.getUrlfromString(text);
				if(StringUtil.isNotEmpty(url) && url.equals(text)){
					if(StringUtil.isEmpty(title)){
						initRichMsgData(text, text);
					}else{
						initRichMsgData(text, title);
					}
				}else if(StringUtil.isNotEmpty(url) && !url.equals(text)){
					if(StringUtil.isEmpty(title)){
						// String.replace removes every occurrence of the URL, not only the first.
						String replaceAll = text.replace(url, "");
						initRichMsgData(url, replaceAll);
					}else{
						initRichMsgData(url, title);
					}
				}else{
					initRichMsgData(text, title);
				}
			} else {
				// 检查程序是否仍在运行：已登录且在运行则直接处理分享内容，否则进入登录界面或欢迎界面
				ActivityManager m = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
				// The app counts as running when any of the first 100 tasks has its top or base
				// activity in package "com.calvivik.view".
				List<RunningTaskInfo> runningTaskInfos = m.getRunningTasks(100);
				// Set when any listed task belongs to the app's package. It decides below whether
				// the share proceeds and which screen to redirect to.
				boolean isRunning = false;
				for (RunningTaskInfo runningTaskInfo : runningTaskInfos) {
					if (runningTaskInfo.topActivity.getPackageName().equals("com.calvivik.view")
							|| runningTaskInfo.baseActivity.getPackageName().equals("com.calvivik.view")) {
						isRunning = true;
						break;
					}
				}
				Bundle extras = intent.getExtras();
				Intent loginIntent;
				// The share proceeds only when all three hold: the login flag, a running task, and
				// a non-empty session key. Any one missing sends the user to log in again.
				if (hasLogined && isRunning && StringUtil.isNotEmpty(Constants.sessionKey)) {
					// Uses the same link and title split as the "share_form_brower" branch above,
					// applied to the intent's own extras.
					String title = extras.getString(Intent.EXTRA_SUBJECT);
					String text = extras.getString(Intent.EXTRA_TEXT);
					String url = ActivityUtil.getUrlfromString(text);
					if(StringUtil.isNotEmpty(url) && url.equals(text)){
						if(StringUtil.isEmpty(title)){
							initRichMsgData(text, text);
						}else{
							initRichMsgData(text, title);
						}
					}else if(StringUtil.isNotEmpty(url) && !url.equals(text)){
						if(StringUtil.isEmpty(title)){
							String replaceAll = text.replace(url, "");
							initRichMsgData(url, replaceAll);
						}else{
							initRichMsgData(url, title);
						}
					}else{
						initRichMsgData(text, title);
					}
				} else {
					// 关闭所有界面，要求重新登录
					AppClose.getInstance(). Close();
					// Clears every notification posted by the app, since all of its screens have
					// just been closed.
					NotificationManager m_NotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
					m_NotificationManager.cancelAll();
					if (isRunning) {// 程序在后台没有被用户真正关闭
						loginIntent = new Intent(ResendListActivity.this,
								LoginActivity.class);
						// CLEAR_TOP brings an existing LoginActivity in the task forward and drops
						// the activities above it, instead of stacking a new one.
						loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					} else {
						// 程序已经被真正的关闭
						loginIntent = new Intent(ResendListActivity.this,
								WelcomeActivity.class);
					}
					// Passes the original share extras on, so the shared subject and text stay
					// available after login.
					loginIntent.putExtra("share_form_brower", extras);
					startActivity(loginIntent);
					// Finishing and returning here keeps initData and initView from running for a
					// screen that is closing.
					finish();
					return;
				}
			}
		}
		// initData runs before initView, so the adapter does not exist yet during the first load.
		// That is why the discussion-title callback checks adapter for null.
		initData();
		initView();
	}

	/**
	 * Rebuilds conversationList from the RongIM client's private and discussion conversations. It
	 * drops system-style targets and fills in missing titles. When the client is not connected, it
	 * only shows a toast and leaves the list as it was. Any exception is printed and swallowed, so
	 * the list keeps whatever was added before the failure.
	 */
	private void initData() {
		try {
			if(ActivityUtil.isWeiXinConnect()){
				
				 ConversationType[] types = new ConversationType[] {//获取移动端所有支持的类型，而没有企业端自定义的类型
	                        ConversationType.DISCUSSION,
	                        ConversationType.PRIVATE
	                };
				// A synchronous call to the client. It may return null, which leaves the list
				// empty after the clear below.
				List<Conversation> TotalconversationList = RongIM.getInstance().getRongIMClient().getConversationList(types);
				// Cleared before refilling, so repeated calls from onTextChanged do not duplicate
				// entries.
				conversationList.clear();
				if (TotalconversationList != null) {
					for (final Conversation conversation : TotalconversationList) {
						String targetId = conversation.getTargetId();
						// Skips any target whose id contains or ends with one of these markers, so
						// those conversations are never offered as forwarding targets.
						if(targetId.contains("|wf|")
								|| targetId.endsWith("|schedus")
								|| targetId.endsWith("|mails")
								|| targetId.endsWith("|meetting")
								|| targetId.endsWith("|ding")
								|| targetId.contains("|notice")
								|| targetId.endsWith("|doc") 
								|| targetId.contains("SysNotice|")
								|| targetId.contains("|sysnotice") ){
							continue;
						}
						String title = conversation.getConversationTitle();
						// Conversations without a title get one before being shown. A private chat
						// takes the name from getNameByRYID and is dropped when no name is found.
						// A discussion's name is fetched asynchronously, so it is appended at the
						// end of the list when the callback runs, after initData has returned; on
						// error it is never added.
						if (StringUtil.isEmpty(title)) {
							ConversationType conversationType = conversation
									.getConversationType();
							if (conversationType == ConversationType.PRIVATE) {
								title = ActivityUtil.getNameByRYID(targetId,
										null);
								if (StringUtil.isNotEmpty(title)) {
									conversation.setConversationTitle(title);
									conversationList.add(conversation);
								}
								// This continue skips the unconditional add below, so a private
								// chat named here is not added twice.
								continue;
							} else if (conversationType == ConversationType.DISCUSSION) {
								RongIM.getInstance().getDiscussion(targetId,
										new ResultCallback<Discussion>() {

											@Override
											public void onSuccess(
													Discussion arg0) {
												conversation
														.setConversationTitle(arg0
																.getName());
												conversationList
														.add(conversation);
												if (adapter != null) {
													adapter.notifyDataSetChanged();
												}
											}

											@Override
											public void onError(ErrorCode arg0) {
											}
										});
							}
							// Untitled discussions are added only from the callback above, never
							// here. Other untitled types are dropped.
							continue;
						}
						// Conversations that already have a title are added in the order the
						// client returned them.
						conversationList.add(conversation);
					}
				}
			}else{
				Toast.makeText(ResendListActivity.this, "消息未连接", Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Looks up the views, wires the back button, search box and new-member entry, and creates the
	 * adapter. It runs once, from onCreate.
	 */
	private void initView() {
		lv_conversation = (ListView) findViewById(R.id.lv_conversation);

		View back = findViewById(R.id.top_back);
		back.setOnClickListener(this);

		EditText condition_text = (EditText) findViewById(R.id.condition_text);
		// Each change to the search box runs onTextChanged, which reloads and filters
		// conversationList.
		condition_text.addTextChangedListener(this);

		TextView tv_new_member = (TextView) findViewById(R.id.tv_new_member);
		tv_new_member.setOnClickListener(this);

		adapter = new MyAdapter();
		lv_conversation.setAdapter(adapter);

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.top_back:
			finish();
			break;
		// Opens the people picker. Any selection is handled later in onResume, when the
		// "operationStatus" preference reads "0".
		case R.id.tv_new_member:
			Intent intent = new Intent(ResendListActivity.this,
					ChatSelectPeopleActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	/**
	 * Confirm dialog used when content was set before the tap. It differs from the four-argument
	 * overload in three ways: the title falls back to a database lookup, list sends toast errors,
	 * and no extra send data is attached. On confirm it builds the final message from the fields
	 * and sends it, or sends each entry of collectionMsgData.
	 */
	private void ShowDialog(ConversationType conversationType,Conversation conversation) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String tip;
		// isUserCard only changes the prompt text; the title that follows is the target's name.
		if(!isUserCard){
			tip = getResources().getString(R.string.sure_to_send_to)+":";
		}else{
			tip = getResources().getString(R.string.send_the_business_card_to)+":";
		}
		String title;
		// For a private chat with an empty title, the name is looked up from the part of the
		// target id before "|".
		if(conversationType == ConversationType.PRIVATE 
				&& StringUtil.isEmpty(conversation.getConversationTitle())){
			String targetId = conversation.getTargetId();
			int indexOf = targetId.indexOf("|");
			String realId = targetId.substring(0, indexOf);
			title = SQLTransaction.getInstance()
				.queryNameByID(realId);
		}else{
			title = conversation.getConversationTitle();
		}
		builder.setTitle(tip+title);
		builder.setPositiveButton(getString(R.string.sure),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(final DialogInterface dialog,
							int which) {
						// List mode: each entry is converted to a sendable message and sent
						// without waiting for the result. The loading dialog closes and the
						// activity finishes right after the loop, while the sends may still be in
						// flight.
						if (collectionMsgData != null) {
							dialog.dismiss();
							final Dialog loadDialog = ActivityUtil
									.createLoadingDialog(ResendListActivity.this,
											getString(R.string.being_processed_please_wait));
							loadDialog.show();
							for (MessageContent MsgContent : collectionMsgData) {
								String pushContent = "";
							    // Public notice messages are forwarded as plain text with their
							    // content; their push text stays empty.
							    if (MsgContent instanceof RCPublicNoticeMessage) {
							        RCPublicNoticeMessage pubMessage = (RCPublicNoticeMessage) MsgContent;
							        String msgContent = pubMessage.getContent();
									content = new TextMessage(msgContent);
							    }else if (MsgContent instanceof ShareUserInfoCardMsg) {
							        // Here the original card's content holds the user id. The new
							        // card shows the name looked up for that id and carries the id
							        // in its extra; e.g. id "42" gives {"hrmCardid":"42"}.
							        content = new ShareUserInfoCardMsg();
							        ShareUserInfoCardMsg pubMessage = (ShareUserInfoCardMsg) MsgContent;
							        String id = pubMessage.getContent();
							        ((ShareUserInfoCardMsg)content).setContent(SQLTransaction.getInstance().queryNameByID(id));
									String extraStr = "{\"hrmCardid\":\""+id+"\"}";
									((ShareUserInfoCardMsg)content).setExtra(extraStr);
									pushContent = "人事卡片消息";
								}else {
									// An image entry ends the whole loop. The rebuilt image goes
									// to setResendImageMsgCode, then the dialog closes, the
									// activity finishes and the method returns. Entries before it
									// were already sent; entries after it are not sent by this
									// loop.
									if (MsgContent instanceof ImageMessage) {
									content = MsgContent;
									    pushContent = getString(R.string.picture);
									    String thumPath = ActivityUtil.getPathFromBase64(ResendListActivity.this, ((ImageMessage) content).getThumUri().toString(),"RCImgMsg"+((ImageMessage) content).getLocalUri().toString());
	                                    Uri themUri = Uri.parse("file:///" + thumPath);
	                                    ImageMessage image = ImageMessage.obtain();
	                                    image.setLocalUri(((ImageMessage) content).getLocalUri());
	                                    image.setThumUri(themUri);
	                                    String url = (((ImageMessage) content).getRemoteUri() == null ? ((ImageMessage) content).getLocalUri()
	                                            .toString() : ((ImageMessage) content).getRemoteUri()).toString();
	                                    Uri remote = Uri.parse(url);
	                                    image.setRemoteUri(remote);
										content = image;
										ActivityUtil.setResendImageMsgCode(ResendListActivity.this, conversation.getTargetId(), conversation.getConversationType(), image);
										loadDialog.dismiss();
										finish();
										return;
									} else if (MsgContent instanceof TextMessage) {
										content = MsgContent;
										
									} else if(MsgContent instanceof CustomShareMessage){
									    CustomShareMessage sMsg = (CustomShareMessage) MsgContent;
									    String type = sMsg.getShareType();
									    String shareId = sMsg.getShareId();
									    String title = sMsg.getContent();
									    
									    content = new CustomShareMessage();
									    // Both "workflow" and "doc" copy the original content. Any
									    // other share type leaves the content unset and sends only
									    // the extra.
									    if(type.equals("workflow")){
									        ((CustomShareMessage) content).setContent(title);
                                            
									    } else if(type.equals("doc")){
                                            ((CustomShareMessage) content).setContent(title);
									    }
									    
									    StringBuffer sb = new StringBuffer();
									    // The extra carries the share id and type; e.g. id "7"
									    // with type "doc" gives {"shareid":"7","sharetype":"doc"}.
									    sb.append("{\"shareid\":\""+shareId+"\",\"sharetype\":\""+type+"\"}");
									    ((CustomShareMessage) content).setExtra(sb.toString());
									    
									}
									 else {
										content = MsgContent;
									}
								}
								// Sent with the push text chosen above and no push data. Failures
								// are reported as a toast of the error code only.
								RongIM.getInstance().getRongIMClient()
										.sendMessage(conversationType,
												conversation.getTargetId(),
												content,pushContent,
												null,
												new SendMessageCallback() {

													@Override
													public void onError(
															Integer integer,
															ErrorCode errorCode) {
														ResendListActivity.this.DisplayToast(""+errorCode);
													}

													@Override
													public void onSuccess(
															Integer integer) {
														
													}
												},
												new ResultCallback<Message>() {

													@Override
													public void onError(
															ErrorCode arg0) {
														
													}

													@Override
													public void onSuccess(
															Message arg0) {
														
													}
												});
							}
							loadDialog.dismiss();
							finish();
						} else {
							// Single-message mode. The steps run in order and later ones replace
							// content: a notice becomes text, then a card replaces it when
							// isUserCard is set, and an attachment replaces it when shareFujian is
							// set.
							dialog.dismiss();
							String pushContent = "";
							if (content instanceof RCPublicNoticeMessage) {
								RCPublicNoticeMessage pubMessage = (RCPublicNoticeMessage) content;
								String msgContent = pubMessage.getContent();
								content = new TextMessage(msgContent);
							} 
							if(isUserCard){
								content = new ShareUserInfoCardMsg();
								((ShareUserInfoCardMsg) content).setContent(userInfo.lastname);
								String extraStr = "{\"hrmCardid\":\""+userInfo.id+"\"}";
								((ShareUserInfoCardMsg) content).setExtra(extraStr);
								pushContent = "人事卡片消息";
							}
							if(shareFujian){//转发附件
								AttachmentDownLoadMsg msg = new AttachmentDownLoadMsg();
								msg.setContent(fileName);
								// Builds the attachment extra from the file id and size; e.g. "9"
								// and "1024" give {"fileid":"9","fileSize":"1024"}. A null value
								// is written as the text null.
								String extraStr = "{\"fileid\":\""+docfileid+"\",\"fileSize\":\""+filesize+"\"}";
								msg.setExtra(extraStr);
								content = msg;
								pushContent = getString(R.string.appendix);
								// For a private chat, the resource ids are the target's user id
								// plus the current user's id; e.g. target "15|abc" with own id "3"
								// gives "15,3".
								if(conversationType == ConversationType.PRIVATE){
									String resourceids = conversation.getTargetId();
									String[] temp = resourceids.split("\\|");
									resourceids = ActivityUtil.getStringFromArray(temp, 0);
									sendFunjian(conversation,resourceids+","+Constants.contactItem.id);
								}else if(conversationType == ConversationType.DISCUSSION){
									// For a discussion, the member list is fetched asynchronously.
									// Each member id is cut at "|" and followed by a comma; e.g.
									// members "15|abc" and "3|abc" give "15,3,". A fetch error
									// does nothing, so the attachment is not sent.
									RongIM.getInstance().getRongIMClient().getDiscussion
									(conversation.getTargetId(), new ResultCallback<Discussion>() {

										@Override
										public void onSuccess(Discussion arg0) {
											String resourceids = "";
											List<String> list = arg0.getMemberIdList();
											if(arg0 != null){
												for (int i = 0; i < list.size(); i++) {
													String id  =  ActivityUtil.getStringFromArray(list.get(i).split("\\|"), 0);
													if(i == list.size())
														resourceids+=id;
													else
														resourceids+=id+",";
												}
												sendFunjian(conversation,resourceids);
											}
											
										}

										@Override
										public void onError(ErrorCode arg0) {
											
										}
									});
								}
							}else{
								// Non-attachment sends show a loading dialog, which the image
								// branch or the send callbacks close.
								final Dialog loadDialog = ActivityUtil
										.createLoadingDialog(ResendListActivity.this,
												getString(R.string.being_processed_please_wait));
								loadDialog.show();
								// Images are not sent here. The thumbnail file's bytes are
								// Base64-encoded without line breaks into a new ImageMessage, with
								// the remote URI falling back to the local one. That image goes to
								// setResendImageMsgCode, and the screen finishes at once.
								if (content instanceof ImageMessage) {
									pushContent = getString(R.string.picture);
									File file = new File(((ImageMessage) content)
											.getThumUri().getPath());
									byte[] data = FileUtils.file2byte(file);
									ImageMessage image = ImageMessage.obtain();
									image.setBase64(Base64.encodeToString(data,
											Base64.NO_WRAP));// 转换成base64格式存储
									Uri thumuri = Uri.parse("file://"+((ImageMessage) content)
											.getThumUri().getPath());
									image.setThumUri(thumuri);
									String url = (((ImageMessage) content)
											.getRemoteUri() == null ? ((ImageMessage) content)
											.getLocalUri() : ((ImageMessage) content)
											.getRemoteUri()).toString();
									Uri remote = Uri.parse(url);
									image.setRemoteUri(remote);
									ActivityUtil.setResendImageMsgCode(ResendListActivity.this, conversation.getTargetId(), conversation.getConversationType(), image);
									loadDialog.dismiss();
									finish();
								} else {
									// The screen finishes only when the send succeeds. A failure
									// closes the loading dialog and shows the error code.
									RongIM.getInstance().getRongIMClient()
											.sendMessage(conversationType,
													conversation.getTargetId(),
													content,pushContent,
													null,
													new SendMessageCallback() {

														@Override
														public void onError(
																Integer integer,
																ErrorCode errorCode) {
															loadDialog
																	.dismiss();
															ResendListActivity.this.DisplayToast(""+errorCode);
														}

														@Override
														public void onSuccess(
																Integer integer) {
															loadDialog
																	.dismiss();
															finish();
														}
													},
													new ResultCallback<Message>() {

														@Override
														public void onError(
																ErrorCode arg0) {

														}

														@Override
														public void onSuccess(
																Message arg0) {

														}
													});
								}
							}
						}
					}


					// Asks the server whether the attachment may be shared, then sends the
					// message. The HTTP call runs in the Callable through EMobileTask.doAsync, and
					// the Boolean result goes to the callback. There, true sends content with the
					// appendix push text, and on success shows a toast and finishes; false shows
					// the no-permission toast. The exception callback and the send error callback
					// do nothing. content is read when the callback runs, so it must still hold
					// the attachment message then.
					private void sendFunjian(final Conversation conversation,final String resourceids) {
						EMobileTask.doAsync(ResendListActivity.this, null, getString(R.string.doc_net_request),
								new Callable<Boolean>() {

					                @Override
					                public Boolean call() throws Exception {
					                    boolean isSuccess = false;
					                    String targetId = conversation.getTargetId();
					                    String[] split = targetId.split("\\|");
					                    targetId = ActivityUtil.getStringFromArray(split, 0);
					                    // The endpoint is the server address with "/client.do"
					                    // removed plus the plugin path; e.g. ".../client.do"
					                    // becomes
					                    // ".../mobile/plugin/social/SocialMobileOperation.jsp".
					                    String url = Constants.serverAdd.replace("/client.do", "")+"/mobile/plugin/social/SocialMobileOperation.jsp";
					                    NameValuePair p = new BasicNameValuePair("operation","doShareIMFile");
					                    // shareid is the current user's contact id. targetid is
					                    // the conversation's id before "|", which for a discussion
					                    // is its whole id when it has no "|".
					                    NameValuePair p1 = new BasicNameValuePair("shareid",Constants.contactItem.id);
					                    NameValuePair p2 = new BasicNameValuePair("targetid",targetId);
					                    NameValuePair p4 = new BasicNameValuePair("fileid",docfileid);
					                    NameValuePair p5 = new BasicNameValuePair("resourceids",resourceids);
					                    EMobileHttpClient mClient =  EMobileApplication.mClient;
					                    String postAndGetJson = mClient.postAndGetJson(
					                            url, p, p1, p2,p4 ,p5).toString();
					                    String status = ActivityUtil.getDataFromJson(postAndGetJson, "status");
					                    // Only a status of exactly "1" counts as allowed; a
					                    // missing status is treated as refused, since
					                    // "1".equals(null) is false.
					                    if(("1").equals(status)){
					                    	isSuccess = true;
					                    }
					                    return isSuccess;
					                }

					            }, new Callback<Boolean>() {

					                @Override
					                public void onCallback(Boolean result) {
						                  if(result){
						                	  RongIM.getInstance().getRongIMClient().sendMessage(conversationType, conversation.getTargetId(), content, getString(R.string.appendix), null, new SendMessageCallback() {
						                          
						                          @Override
						                          public void onSuccess(Integer arg0) {
						                        	  ActivityUtil.DisplayToast(ResendListActivity.this , getString(R.string.doc_share_success));
						                        	  finish();
						                          }
						                          
						                          @Override
						                          public void onError(Integer arg0, ErrorCode arg1) {
						                          }
											}, new ResultCallback<Message>() {
												
												@Override
												public void onSuccess(Message arg0) {
													
												}
												
												@Override
												public void onError(ErrorCode arg0) {

												}
											});
										  }else{
											  ActivityUtil.DisplayToast(ResendListActivity.this, getString(R.string.no_share_permissions));
										  }
					                }
					            }, new Callback<Exception>() {

									@Override
									public void onCallback(Exception pCallbackValue) {
										
									}
								}, false, true);
					}
				});
		// Cancel only closes the dialog; content and the other fields stay as they are, so another
		// row can be chosen.
		builder.setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
	

	/**
	 * Confirm dialog used when content was null at tap time: cards, attachments, list forwards,
	 * and shares whose rich message has not arrived yet. The title falls back to disTitle when the
	 * conversation has none. The send paths match the two-argument overload, except that list
	 * sends attach extra send data and ignore send errors.
	 */
	private void ShowDialog(final Context context,final ConversationType conversationType,final Conversation conversation,final String disTitle) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String tip;
		if(!isUserCard){
			tip = getResources().getString(R.string.sure_to_send_to)+":";
		}else{
			tip = getResources().getString(R.string.send_the_business_card_to)+":";
		}
		String title;
		if(StringUtil.isEmpty(conversation.getConversationTitle())){
			title = disTitle;
		}else{
			title = conversation.getConversationTitle();
		}

		builder.setTitle(tip+title);
		builder.setPositiveButton(getString(R.string.sure),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(final DialogInterface dialog,
							int which) {
						// The same list loop as in the other overload. Here each entry's send
						// result is ignored, and the screen finishes right after the loop.
						if (collectionMsgData != null) {
							dialog.dismiss();
							final Dialog loadDialog = ActivityUtil
									.createLoadingDialog(ResendListActivity.this,
											getString(R.string.being_processed_please_wait));
							loadDialog.show();
							for (MessageContent MsgContent : collectionMsgData) {
								String pushContent = "";
							    if (MsgContent instanceof RCPublicNoticeMessage) {
							        RCPublicNoticeMessage pubMessage = (RCPublicNoticeMessage) MsgContent;
							        String msgContent = pubMessage.getContent();
									content = new TextMessage(msgContent);
							    }else if (MsgContent instanceof ShareUserInfoCardMsg) {
							        content = new ShareUserInfoCardMsg();
							        ShareUserInfoCardMsg pubMessage = (ShareUserInfoCardMsg) MsgContent;
							        String id = pubMessage.getContent();
							        ((ShareUserInfoCardMsg)content).setContent(SQLTransaction.getInstance().queryNameByID(id));
									String extraStr = "{\"hrmCardid\":\""+id+"\"}";
									((ShareUserInfoCardMsg)content).setExtra(extraStr);
									pushContent = "人事卡片消息";
								}else {
									if (MsgContent instanceof ImageMessage) {
									content = MsgContent;
									    pushContent = getString(R.string.picture);
									    String thumPath = ActivityUtil.getPathFromBase64(ResendListActivity.this, ((ImageMessage) content).getThumUri().toString(),"RCImgMsg"+((ImageMessage) content).getLocalUri().toString());
	                                    Uri themUri = Uri.parse("file:///" + thumPath);
	                                    ImageMessage image = ImageMessage.obtain();
	                                    image.setLocalUri(((ImageMessage) content).getLocalUri());
	                                    image.setThumUri(themUri);
	                                    String url = (((ImageMessage) content).getRemoteUri() == null ? ((ImageMessage) content).getLocalUri()
	                                            .toString() : ((ImageMessage) content).getRemoteUri()).toString();
	                                    Uri remote = Uri.parse(url);
	                                    image.setRemoteUri(remote);
										content = image;
										ActivityUtil.setResendImageMsgCode(ResendListActivity.this, conversation.getTargetId(), conversation.getConversationType(), image);
										loadDialog.dismiss();
										finish();
										return;
									} else if (MsgContent instanceof TextMessage) {
										content = MsgContent;
										
									} else if(MsgContent instanceof CustomShareMessage){
									    CustomShareMessage sMsg = (CustomShareMessage) MsgContent;
									    String type = sMsg.getShareType();
									    String shareId = sMsg.getShareId();
									    String title = sMsg.getContent();
									    
									    content = new CustomShareMessage();
									    if(type.equals("workflow")){
									        ((CustomShareMessage) content).setContent(title);
                                            
									    } else if(type.equals("doc")){
                                            ((CustomShareMessage) content).setContent(title);
									    }
									    
									    StringBuffer sb = new StringBuffer();
									    sb.append("{\"shareid\":\""+shareId+"\",\"sharetype\":\""+type+"\"}");
									    ((CustomShareMessage) content).setExtra(sb.toString());
									    
									}
									 else {
										content = MsgContent;
									}
								}
								// 位置消息不设置额外数据
								if (!(MsgContent instanceof LocationMessage)) {
								    // context is the activity itself at every call site of this
								    // overload. The extra data is set on content after it has been
								    // rebuilt, just before its send.
								    ActivityUtil.setExtraDataForNotInitSendListener(context,content,conversation.getTargetId(),conversationType);
								}
								
								RongIM.getInstance().getRongIMClient()
										.sendMessage(conversationType,
												conversation.getTargetId(),
												content,pushContent,
												null,
												new SendMessageCallback() {

													@Override
													public void onError(
															Integer integer,
															ErrorCode errorCode) {
														
													}

													@Override
													public void onSuccess(
															Integer integer) {
														
													}
												},
												new ResultCallback<Message>() {

													@Override
													public void onError(
															ErrorCode arg0) {
														
													}

													@Override
													public void onSuccess(
															Message arg0) {
														
													}
												});
							}
							loadDialog.dismiss();
							finish();
						} else {
							dialog.dismiss();
							String pushContent = "";
							if (content instanceof RCPublicNoticeMessage) {
								RCPublicNoticeMessage pubMessage = (RCPublicNoticeMessage) content;
								String msgContent = pubMessage.getContent();
								content = new TextMessage(msgContent);
							}
							// Same ordering as the other overload: a card replaces a converted
							// notice, and an attachment replaces both.
							if(isUserCard){
								content = new ShareUserInfoCardMsg();
								((ShareUserInfoCardMsg) content).setContent(userInfo.lastname);
								String extraStr = "{\"hrmCardid\":\""+userInfo.id+"\"}";
								((ShareUserInfoCardMsg) content).setExtra(extraStr);
								pushContent = "人事卡片消息";
							}
							if(shareFujian){//转发附件
								AttachmentDownLoadMsg msg = new AttachmentDownLoadMsg();
								msg.setContent(fileName);
								String extraStr = "{\"fileid\":\""+docfileid+"\",\"fileSize\":\""+filesize+"\"}";
								msg.setExtra(extraStr);
								content = msg;
								pushContent = getString(R.string.appendix);
								if(conversationType == ConversationType.PRIVATE){
									String resourceids = conversation.getTargetId();
									String[] temp = resourceids.split("\\|");
									resourceids = ActivityUtil.getStringFromArray(temp, 0);
									// Builds the same "target,self" resource id pair as the other
									// overload before asking the server.
									sendFunjian(conversation,resourceids+","+Constants.contactItem.id);
								}else if(conversationType == ConversationType.DISCUSSION){
									RongIM.getInstance().getRongIMClient().getDiscussion
									(conversation.getTargetId(), new ResultCallback<Discussion>() {

										@Override
										public void onSuccess(Discussion arg0) {
											String resourceids = "";
											List<String> list = arg0.getMemberIdList();
											if(arg0 != null){
												for (int i = 0; i < list.size(); i++) {
													String id  =  ActivityUtil.getStringFromArray(list.get(i).split("\\|"), 0);
													if(i == list.size())
														resourceids+=id;
													else
														resourceids+=id+",";
												}
												sendFunjian(conversation,resourceids);
											}
											
										}

										@Override
										public void onError(ErrorCode arg0) {
											
										}
									});
								}
							}else{
								final Dialog loadDialog = ActivityUtil
										.createLoadingDialog(ResendListActivity.this,
												getString(R.string.being_processed_please_wait));
								loadDialog.show();
								if (content instanceof ImageMessage) {
									pushContent = getString(R.string.picture);
									File file = new File(((ImageMessage) content)
											.getThumUri().getPath());
									byte[] data = FileUtils.file2byte(file);
									ImageMessage image = ImageMessage.obtain();
									image.setBase64(Base64.encodeToString(data,
											Base64.NO_WRAP));// 转换成base64格式存储
									Uri thumuri = Uri.parse("file://"+((ImageMessage) content)
											.getThumUri().getPath());
									image.setThumUri(thumuri);
									String url = (((ImageMessage) content)
											.getRemoteUri() == null ? ((ImageMessage) content)
											.getLocalUri() : ((ImageMessage) content)
											.getRemoteUri()).toString();
									Uri remote = Uri.parse(url);
									image.setRemoteUri(remote);
									ActivityUtil.setResendImageMsgCode(ResendListActivity.this, conversation.getTargetId(), conversation.getConversationType(), image);
									loadDialog.dismiss();
									finish();
								} else {
									// The screen finishes only when this send succeeds. A failure
									// closes the loading dialog and shows the error code.
									RongIM.getInstance().getRongIMClient()
											.sendMessage(conversationType,
													conversation.getTargetId(),
													content,pushContent,
													null,
													new SendMessageCallback() {

														@Override
														public void onError(
																Integer integer,
																ErrorCode errorCode) {
															loadDialog
																	.dismiss();
															ResendListActivity.this.DisplayToast(""+errorCode);
														}

														@Override
														public void onSuccess(
																Integer integer) {
															loadDialog
																	.dismiss();
															finish();
														}
													},
													new ResultCallback<Message>() {

														@Override
														public void onError(
																ErrorCode arg0) {

														}

														@Override
														public void onSuccess(
																Message arg0) {

														}
													});
								}
							}
						}
					}


					// Same server check and attachment send as the sendFunjian of the other
					// overload, capturing this overload's conversationType.
					private void sendFunjian(final Conversation conversation,final String resourceids) {
						EMobileTask.doAsync(ResendListActivity.this, null, getString(R.string.doc_net_request),
								new Callable<Boolean>() {

					                @Override
					                public Boolean call() throws Exception {
					                    boolean isSuccess = false;
					                    String targetId = conversation.getTargetId();
					                    String[] split = targetId.split("\\|");
					                    targetId = ActivityUtil.getStringFromArray(split, 0);
					                    String url = Constants.serverAdd.replace("/client.do", "")+"/mobile/plugin/social/SocialMobileOperation.jsp";
					                    NameValuePair p = new BasicNameValuePair("operation","doShareIMFile");
					                    NameValuePair p1 = new BasicNameValuePair("shareid",Constants.contactItem.id);
					                    NameValuePair p2 = new BasicNameValuePair("targetid",targetId);
					                    NameValuePair p4 = new BasicNameValuePair("fileid",docfileid);
					                    NameValuePair p5 = new BasicNameValuePair("resourceids",resourceids);
					                    EMobileHttpClient mClient =  EMobileApplication.mClient;
					                    String postAndGetJson = mClient.postAndGetJson(
					                            url, p, p1, p2,p4 ,p5).toString();
					                    String status = ActivityUtil.getDataFromJson(postAndGetJson, "status");
					                    if(("1").equals(status)){
					                    	isSuccess = true;
					                    }
					                    return isSuccess;
					                }

					            }, new Callback<Boolean>() {

					                @Override
					                public void onCallback(Boolean result) {
						                  if(result){
						                	  RongIM.getInstance().getRongIMClient().sendMessage(conversationType, conversation.getTargetId(), content, getString(R.string.appendix), null, new SendMessageCallback() {
						                          
						                          @Override
						                          public void onSuccess(Integer arg0) {
						                        	  ActivityUtil.DisplayToast(ResendListActivity.this , getString(R.string.doc_share_success));
						                        	  finish();
						                          }
						                          
						                          @Override
						                          public void onError(Integer arg0, ErrorCode arg1) {
						                          }
											}, new ResultCallback<Message>() {
												
												@Override
												public void onSuccess(Message arg0) {
													
												}
												
												@Override
												public void onError(ErrorCode arg0) {

												}
											});
										  }else{
											  ActivityUtil.DisplayToast(ResendListActivity.this, getString(R.string.no_share_permissions));
										  }
					                }
					            }, new Callback<Exception>() {

									@Override
									public void onCallback(Exception pCallbackValue) {
										
									}
								}, false, true);
					}
				});
		builder.setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
	
   /**
    * Acts only when the "operationStatus" preference reads "0"; its default is "2". The flag is
    * reset to "2" both before the work starts and at the end, so a later resume does not repeat
    * the selection.
    */
   @Override
   protected void onResume() {
       super.onResume();
       String operationStatus = EMobileApplication.mPref.getString("operationStatus", "2");
       if("0".equals(operationStatus)){
			// Reset before the async task starts, so a second resume during the task does not
			// start it again.
			EMobileApplication.mPref.edit().putString("operationStatus", "2").commit();
			EMobileTask.doAsync(this, null, "创建微信中", new Callable<ArrayList<Map<String, String>>>() {

				@Override
				public ArrayList<Map<String, String>> call() throws Exception {
					// In the background, each selected person from "SelectedOrder" is moved into
					// "RecentBrowse" in one transaction. The old row for that ID is deleted and
					// the map, minus its "recodeId" key, is inserted again. The "shouldUpdeRecent"
					// flag is then set.
					ArrayList<Map<String, String>> peoples = SQLTransaction.getInstance().selectedList("SelectedOrder");
					if (peoples != null) {
						EM_DBHelper.getEMDBHelper().getSQLDatabase().beginTransactionNonExclusive();// 开启事务
						for (Map<String, String> people : peoples) {
							people.remove("recodeId");
							EM_DBHelper.getEMDBHelper().delete("RecentBrowse", "ID=" + people.get("ID"));
							EM_DBHelper.getEMDBHelper().insert("RecentBrowse",people);
						}
						EM_DBHelper.getEMDBHelper().getSQLDatabase().setTransactionSuccessful();// 这里必须调用，保证事务执行
						EM_DBHelper.getEMDBHelper().getSQLDatabase().endTransaction();
						EMobileApplication.mPref.edit().putBoolean("shouldUpdeRecent", true).commit();
					}
					return peoples;
				}
			}, new Callback<ArrayList<Map<String, String>>>() {

				@Override
				public void onCallback(ArrayList<Map<String, String>> result) {
					// A null or empty selection shows the no-people toast.
					if (result != null && !result.isEmpty()) {
						// Selecting only yourself, matched by "loginid" against Constants.user, is
						// refused with a toast.
						if(result.size() == 1 && result.get(0).get("loginid").equals(Constants.user)){
							Toast.makeText(ResendListActivity.this, "不能转发自己", Toast.LENGTH_SHORT).show();
							EMobileApplication.mPref.edit().putString("operationStatus", "2").commit();
						}else{
							String ryudid = EMobileApplication.mPref.getString("ryudid", "");
							List<String> targetUserIds = new ArrayList<>();
							StringBuilder sb = new StringBuilder();
							for (int i = 0; i < result.size(); i++) {
								// Each target id is "<ID>|<ryudid>", and the names are joined with
								// commas; e.g. A with ID 5 and B with ID 8, with ryudid "d", give
								// ids ["5|d","8|d"] and the title "A,B".
								String id = result.get(i).get("ID") + "|" + ryudid;
								String name = result.get(i).get("Name");
								targetUserIds.add(id);
								sb.append(name);
								if (i < result.size() - 1)
									sb.append(",");
							}
							// One person gives a new private conversation, placed at the top of
							// the list, and the confirm dialog opens for it at once.
							if(targetUserIds.size() == 1){
								
								Conversation conversation = new Conversation();
								conversation.setConversationType(ConversationType.PRIVATE);
								conversation.setTargetId(targetUserIds.get(0));
								conversation.setConversationTitle(sb.toString());
								conversationList.add(0,conversation);
								adapter.notifyDataSetChanged();
									
								ShowDialog(ResendListActivity.this, ConversationType.PRIVATE, conversation,sb.toString());
							}else{
								// Two people where one is yourself is treated as a private chat
								// with the other. Their name comes from the row whose ID matches,
								// and the dialog opens without creating a discussion.
								if(targetUserIds.size() ==2 
										&& targetUserIds.contains(Constants.contactItem.id +"|" + ryudid) ){//选中了自己
									targetUserIds.remove(Constants.contactItem.id +"|" + ryudid);
									String id = targetUserIds.get(0);
									String title = null;
									for (int i = 0; i < result.size(); i++) {
										String tagId = result.get(i).get("ID");
										if((tagId+"|"+ryudid).equals(id)){
											title = result.get(i).get("Name");
											break;
										}
									}
									
									Conversation conversation = new Conversation();
									conversation.setConversationType(ConversationType.PRIVATE);
									conversation.setTargetId(id);
									conversation.setConversationTitle(title);
									conversationList.add(0,conversation);
									adapter.notifyDataSetChanged();
										
									ShowDialog(ResendListActivity.this, ConversationType.PRIVATE, conversation,title);
									return;
								}
								
								// Any other selection creates a discussion named after the joined
								// names. When it succeeds, it is added at the top of the list and
								// the dialog opens; an error does nothing.
								RongIM.getInstance().getRongIMClient().createDiscussion(sb.toString(), targetUserIds, new CreateDiscussionCallback() {

									@Override
									public void onSuccess(String arg0) {
										final Conversation conversation = Conversation.obtain(ConversationType.DISCUSSION, arg0,sb.toString());
										conversationList.add(0,conversation);
										adapter.notifyDataSetChanged();
										
										ShowDialog(ResendListActivity.this, ConversationType.DISCUSSION, conversation,sb.toString());
										
									}

									@Override
									public void onError(ErrorCode arg0) {
									}
								});
							}
						}
					}else{
						ActivityUtil.DisplayToast(ResendListActivity.this, getResources().getString(R.string.no_selected_people));
					}
				}
			}, new Callback<Exception>() {

				@Override
				public void onCallback(Exception pCallbackValue) {
					
				}
			}, false, true);
       }
       // Runs on every resume, whether or not a selection was handled above.
       EMobileApplication.mPref.edit().putString("operationStatus", "2").commit();
   }

	/**
	 * Each keystroke reloads the full list through initData and keeps only the matches. A key
	 * whose byte length equals its length under the default charset (UTF-8 on Android), so in
	 * practice an ASCII key, is matched against pinyin initials: a discussion title's initials
	 * from getPinYinHeadChar, or the person's PYName column for private chats. Other keys are
	 * matched against the raw title or user name. Exceptions are printed and the list keeps its
	 * current state.
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		try {
			// Trimmed, so a key of only spaces counts as empty and restores the full list.
			String key = s.toString().trim();
			if (s != null && key.length() > 0) {
				initData();
				List<Conversation> searchConversationList = new ArrayList<Conversation>();
				searchConversationList.clear();
				for (Conversation conversation : conversationList) {
					ConversationType conversationType = conversation.getConversationType();
					if (key.getBytes().length == key.length()) {
                        if (conversationType == ConversationType.DISCUSSION) {
                            String conversationTitle = conversation
                                    .getConversationTitle();
                            String headChar = getPinYinHeadChar(conversationTitle);
                            if (headChar.contains(key)) {
                                searchConversationList.add(conversation);
                            }
						} else {
							String targetId = conversation.getTargetId();
							int indexOf = targetId.indexOf("|");
							// The same "<userId>|..." target id rule as in getView; the part
							// before "|" selects the person row.
							String realId = targetId.substring(0, indexOf);
							List<String> ids = new ArrayList<String>();
							ids.add(realId);
							List<Map<String, String>> persons = SQLTransaction
									.getInstance().queryPersonByID(ids);

							// Only the first returned row's PYName is checked; with no row, the
							// conversation does not match.
							String PYN = (persons == null || persons.isEmpty()) ? null : persons.get(0)
									.get("PYName");
							if (PYN != null && PYN.contains(key)) {
								searchConversationList.add(conversation);
							}
						}
					} else {
						if (conversationType == ConversationType.DISCUSSION) {
                            if (conversation
                                    .getConversationTitle().contains(key)) {
                                searchConversationList.add(conversation);
                            }
                        } else {
                            String targetId = conversation.getTargetId();
                            int indexOf = targetId.indexOf("|");
                            String realId = targetId.substring(0, indexOf);
                            String userName = SQLTransaction.getInstance()
                                    .queryNameByID(realId);
                            if (userName != null && userName.contains(key)) {
                                searchConversationList.add(conversation);
                            }
                        }
					}
				}
				if(searchConversationList != null){
					// The filtered result replaces conversationList itself. Each keystroke first
					// reloads the full list through initData, so filtering starts from every
					// conversation.
					conversationList.clear();
					conversationList.addAll(searchConversationList);
					adapter.notifyDataSetChanged();
				}
			} else {
				// An empty key restores every conversation and redraws the list.
				initData();
				adapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
	}

	/**
	 * 获得中文汉字拼音的首字母，可以是简体和繁体，
	 * 对于多音字取第一个(声调也会被取消)，需要pinyin4j包的支持
	 * 对于不是汉字的字符 原样输出
	 * @param text
	 * @return
	 */
	public static String getPinYinHeadChar(String text) {

		// For each character, appends the first letter of its first pinyin reading as pinyin4j
		// returns it. Characters with no pinyin, where the array is null, are appended unchanged,
		// so their case is kept.
		String convert = "";
		for (int j = 0; j < text.length(); j++) {
			char word = text.charAt(j);
			// 提取汉字的首字母
			String[] pinyinArray = PinyinHelper.toHanyuPinyinStringArray(word);
			if (pinyinArray != null) {
				convert += pinyinArray[0].charAt(0);
			} else {
				convert += word;
			}
		}
		return convert;
	}
	/**
	 * 根据图片的地址 下载图片 
	 * @param Url 图片的网络路径
	 * @return bitmap类型的图片
	 * @throws Exception
	 */
    public static Bitmap getImage(String Url) throws Exception {
        try { 
            URL url = new URL(Url); 
            URLConnection connection = url.openConnection();
            // Header field 0 of an HTTP response is its status line. Any status line without "200"
            // in it raises an Exception that carries the line.
            String ErrorCode = connection.getHeaderField(0); 
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
            // 在JAVA中判断URL文件是否存在的方法:只能判断以http开头的, 
            if (ErrorCode.indexOf("200") < 0) 
                    throw new Exception("图片文件不存在或路径错误，错误代码：" + ErrorCode); 
            // A second connection reads the body, since the first was only used for the status
            // check.
            InputStream in = url.openStream();
            try {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                return bitmap;
            } finally {
                // The stream is closed even when decoding fails. decodeStream returns null for
                // data it cannot decode, and that null is returned.
                in.close();
            }
        } catch (IOException e) { 
            // The IOException is rethrown as a plain Exception with only its message, so callers
            // see one exception type.
            throw new Exception(e.getMessage()); 
        } 
        
    }
    /**
     * Builds the rich message for shared text. The background step downloads the page at text_url,
     * collects its image URLs, and keeps the first image source; any failure yields null. The
     * callback then sets content, so until it runs content stays null and a row tap takes the
     * null-content dialog.
     */
    private void initRichMsgData(final String text_url,final String title) {
        EMobileTask.doAsync(ResendListActivity.this, null, getString(R.string.being_loading),
                new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        String encodeString = null;
                    	try {
                    		    String html = ActivityUtil.getHTML(text_url);
                    			List<String> imageUrl = ActivityUtil.getImageUrl(html);
                                List<String> imageSrc = ActivityUtil.getImageSrc(imageUrl);
                                if(imageSrc != null && imageSrc.size() > 0)
                                	encodeString = imageSrc.get(0);
                    		
                    	} catch (Exception e) {
                    	    e.printStackTrace();
                    	}
                    	return encodeString;
                    }

                }, new Callback<String>() {

                    @Override
                    public void onCallback(String result) {
                    	// The extra holds the link, a literal null image and the found image URL;
                    	// e.g. "<url>" with no image gives
                    	// {"url":"<url>","image":"null","imageurl":"null"}.
                    	String extra = "{\"url\":\""+text_url+"\",\"image\":\""+null+"\",\"imageurl\":\""+result+"\"}";
                    	NewRichContentMessage richMsg = new NewRichContentMessage();
                        // The title becomes the visible text of the rich message.
                        richMsg.setContent(title);//设置消息内容
                        richMsg.setExtra(extra);
                        content = richMsg;
                    }
                }, new Callback<Exception>() {

					@Override
					public void onCallback(Exception pCallbackValue) {
					}
				}, false, true);
    }
}
