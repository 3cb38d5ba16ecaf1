/*
 * Lets the user send a custom share message about a workflow or a document, passed in through
 * Intent extras, to one of the RongIM client's recent conversations. onCreate reads the extras,
 * then initView wires the listeners, then initData fills conversationList. That list is read
 * directly by ChatAdapter and is rewritten by the search filter and by onResume. Tapping a row
 * opens ShowDialog, and confirming there runs addShareMsgRecord, which asks for share permission
 * in the background and then sends the message. When the operationStatus preference is "0" on
 * resume, people read from the database are turned into a new private conversation or a
 * discussion, and the same dialog is shown.
 */
package com.calvivik.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valberen.view.fragment.BaseDialogActivity;
import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.R;
import com.calvivik.view.rongmessage.CustomShareMessage;
import com.calvivik.view.sqlite.EM_DBHelper;
import com.calvivik.view.sqlite.SQLTransaction;
import com.calvivik.view.task.EMobileTask;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.Constants;
import com.calvivik.view.util.StringUtil;

import io.rong.imkit.RongIM;
import io.rong.imkit.widget.AsyncImageView;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Discussion;
import io.rong.imlib.model.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import net.sourceforge.pinyin4j.PinyinHelper;

/**
 * Acts as the click handler for the close and new-share views and as the TextWatcher of the search
 * field, so all three are wired to this instance in initView.
 */
public class ShareActivity extends BaseDialogActivity implements View.OnClickListener,TextWatcher{
	
	/**
	 * Stays null until initData finds at least one conversation, so code that notifies it must
	 * check for null first.
	 */
	private ChatAdapter adapter;
	
	private String flowTitle;
	private String url;
	private String moduleid;
	private String scopeid;
	private String detailid;
	private String documentId;
	/**
	 * Chooses the branch in addShareMsgRecord: "CUSTOM_SHARE_MSG_TYPE_WORKFLOW" or
	 * "CUSTOM_SHARE_MSG_TYPE_DOCUMENT". Any other value leaves the message with no content or
	 * extra and canShareMsg unchanged.
	 */
	private String share_msg_type;
	private EditText condition_text;
	private RelativeLayout rl_no_data;
	private ListView chat_listview;
	private LinearLayout ll_share_new;
	/**
	 * Backing list for ChatAdapter. initData, onTextChanged and onResume mutate it in place, so
	 * the adapter must be notified after each change.
	 */
	private List<Conversation> conversationList = new ArrayList<Conversation>();

	/**
	 * Written on the background thread of addShareMsgRecord and read in its completion callback,
	 * which decides whether the message is sent.
	 */
	private boolean canShareMsg = false;
	private View no_text;
	private View no_image;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_layout);
		Intent intent = getIntent();
		flowTitle = intent.getStringExtra("title");
		url = intent.getStringExtra("url");
		moduleid = intent.getStringExtra("moduleid");
		scopeid = intent.getStringExtra("scopeid");
		detailid = intent.getStringExtra("detailid");
		documentId = intent.getStringExtra("documentid");
		share_msg_type = intent.getStringExtra("share_msg_type");
		// initView must run first because initData uses chat_listview and rl_no_data, which it
		// looks up.
		initView();
		initData();
	}
	
	private void initView() {
		findViewById(R.id.close).setOnClickListener(this);
		chat_listview = (ListView) findViewById(R.id.recent_chat_listview);
		ll_share_new = (LinearLayout) findViewById(R.id.ll_share_new);
		ll_share_new.setOnClickListener(this);
		rl_no_data = (RelativeLayout) findViewById(R.id.rl_no_data);
		condition_text = (EditText) findViewById(R.id.condition_text);
		condition_text.addTextChangedListener(this);

	}
	
	/**
	 * Rebuilds conversationList from the client only when the client exists and isWeiXinConnect is
	 * true; otherwise the list keeps its current contents.
	 */
	private void initData(){
		if (RongIM.getInstance() != null && RongIM.getInstance().getRongIMClient() != null) {
			if (ActivityUtil.isWeiXinConnect()) {
				List<Conversation> TotalconversationList = RongIM.getInstance().getRongIMClient().getConversationList();
				conversationList.clear();
				if(TotalconversationList != null && TotalconversationList.size() != 0){
					conversationList.addAll(TotalconversationList);
					// The loop walks the client's list but removes from the copy, so removing does
					// not disturb the iteration. A target id such as "a|doc" is dropped, and
					// "a|document" is dropped as well because the match uses contains.
					for(Conversation conversation :  TotalconversationList){
						String targetId = conversation.getTargetId();
						if(targetId.contains("|wf|") || targetId.contains("|schedus") || targetId.contains("|mails") ||
								targetId.contains("|meetting") || targetId.contains("|ding") || targetId.contains("|notice") ||
								targetId.contains("|doc") || targetId.contains("SysNotice|")){
							conversationList.remove(conversation);
						}
					}
					// Creates a new adapter on each call, so every search keystroke rebinds the
					// list view to a fresh adapter over the same shared list.
					adapter = new ChatAdapter();
					chat_listview.setAdapter(adapter);
				}else{
					// An empty or null client list hides the list and shows the no-data view.
					chat_listview.setVisibility(View.GONE);
					rl_no_data.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.close:
				finish();
				break;
			// Opens the people picker. Its outcome is read back in onResume through the
			// operationStatus preference and the SelectedOrder table.
			case R.id.ll_share_new:
				Intent intent = new Intent(ShareActivity.this,ChatSelectPeopleActivity.class);
				this.startActivity(intent);
				break;
		}
	}

	/**
	 * Reads conversationList live rather than keeping a copy, so positions always refer to the
	 * list's current contents.
	 */
	class ChatAdapter extends BaseAdapter{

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
			return position;
		}

		/**
		 * Recycles rows through a ViewHolder stored as the view tag, so findViewById runs only
		 * when a row is first inflated.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if(convertView == null){
				holder = new ViewHolder();
				convertView = View.inflate(ShareActivity.this, R.layout.resend_list_item, null);
				holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
				holder.userinfo_icon = (AsyncImageView) convertView.findViewById(R.id.ri_icon);
				holder.botttom_line = (ImageView) convertView.findViewById(R.id.botttom_line);
				holder.round_text = (TextView) convertView.findViewById(R.id.round_text);
				convertView.setTag(holder);
			}else {
				holder = (ViewHolder) convertView.getTag();
			}
			final Conversation conversation = conversationList.get(position);
			final Conversation.ConversationType conversationType = conversation.getConversationType();
			// Discussions show their own title with the default discussion portrait. Every other
			// type is treated as a person and looked up in the local database.
			if(conversationType == Conversation.ConversationType.DISCUSSION){
				String conversationTitle = conversation.getConversationTitle();
				holder.tv_name.setText(conversationTitle);
				holder.userinfo_icon.setAvatar(null,R.drawable.rc_default_discussion_portrait);
			}else{
				holder.userinfo_icon.setAvatar(null, R.drawable.widget_dface_loading);
				String targetUserId = conversation.getTargetId();
				// The part of the target id before the first "|" is the local person id, e.g.
				// "1001|x" gives "1001". An id without "|" makes substring throw.
				int indexOf = targetUserId.indexOf("|");
				String realId = targetUserId.substring(0,indexOf);
				String userName = SQLTransaction.getInstance().queryNameByID(realId);
				holder.tv_name.setText(userName);
				String faceUrlByID = SQLTransaction.getInstance().queryFaceUrlByID(realId);
				// Without a face URL the avatar is hidden and a text badge shows the last two
				// characters of the name, e.g. "ABCD" shows "CD". Names of two characters or fewer
				// are shown whole.
				if(StringUtil.isEmpty(faceUrlByID)){
					holder.userinfo_icon.setAvatar(null, R.drawable.widget_dface_loading);
					holder.userinfo_icon.setVisibility(View.GONE);
					if(StringUtil.isNotEmpty(userName) && userName.length()>2){
						userName = userName.substring(userName.length()-2,userName.length());
					}
					holder.round_text.setText(userName);
					holder.round_text.setVisibility(View.VISIBLE);
				}else{
					holder.round_text.setVisibility(View.GONE);
					holder.userinfo_icon.setVisibility(View.VISIBLE);
					// Every "client" in the server address is replaced with "downloadpic", and the
					// stored face path and thumbnail=1 are added as query parameters.
					String imageUrl =  Constants.serverAdd.replace("client", "downloadpic") + "?url=" + faceUrlByID + "&thumbnail=1";
					holder.userinfo_icon.setAvatar(imageUrl, R.drawable.rc_default_portrait);
				}
			}
			// The listener is set on each bind so that a recycled row captures the conversation at
			// its current position.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String name = null;
					// Only private conversations look up a name. It serves as the dialog title
					// when the conversation has no title of its own.
					if(conversationType == Conversation.ConversationType.PRIVATE) {
						String targetUserId = conversation.getTargetId();
						int indexOf = targetUserId.indexOf("|");
						String realId = targetUserId.substring(0, indexOf);
						name = SQLTransaction.getInstance().queryNameByID(realId);
					}
					ShowDialog(conversationType, conversation, name);
				}
			});
			// The last row's divider has no left padding, while the others are indented by
			// padding_default.
			if(position == conversationList.size()-1){
				holder.botttom_line.setPadding(0, 0, 0, 0);
			}else{
				holder.botttom_line.setPadding(getResources().getDimensionPixelSize(R.dimen.padding_default), 0, 0, 0);
			}
			return convertView;
		}

	}

	/**
	 * Caches a row's child views so getView can rebind a recycled row without searching for them
	 * again.
	 */
	class ViewHolder {
		TextView tv_name;
		ImageView botttom_line;
		AsyncImageView userinfo_icon;
		TextView round_text;
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (s != null) {
			try {
				String key = s.toString().trim();
				if (key != null && key.length() > 0) {
					initData();
					List<Conversation> searchConversationList = new ArrayList<Conversation>();
					searchConversationList.clear();
					for (Conversation conversation : conversationList) {
						Conversation.ConversationType conversationType = conversation.getConversationType();
						// Under UTF-8, the byte and char counts match only for ASCII input. "zs"
						// is 2 bytes and 2 chars, so it takes the pinyin path, while a single Han
						// character is 3 bytes and so takes the plain name path.
						if (key.getBytes().length == key.length()) {
							//纯ASCII输入时按拼音匹配
							if(conversationType == Conversation.ConversationType.DISCUSSION){
								String conversationTitle = conversation.getConversationTitle();
								String headChar = getPinYinHeadChar(conversationTitle);
								// The key is compared with the title's pinyin initials, as built
								// by getPinYinHeadChar, and the comparison is case-sensitive.
								if (headChar.contains(key)) {
									searchConversationList.add(conversation);
								}
							}else {
								String targetId = conversation.getTargetId();
								int indexOf = targetId.indexOf("|");
								String realId = targetId.substring(0, indexOf);
								List<String> ids = new ArrayList<String>();
								ids.add(realId);
								// Takes the PYName column of the first matching person row. If no
								// row exists, the conversation is skipped.
								List<?> persons = SQLTransaction.getInstance().queryPersonByID(ids);
								String PYN = (persons == null || persons.isEmpty()) ? null : (String) ((Map) persons.get(0)).get("PYName");
								if (PYN != null && PYN.contains(key)) {
									searchConversationList.add(conversation);
								}
							}
						}else{
							if(conversationType == Conversation.ConversationType.DISCUSSION){
								// Non-ASCII keys are matched as substrings of the discussion title
								// or of the person's stored name.
								if(conversation.getConversationTitle().contains(key)){
									searchConversationList.add(conversation);
									}
							}else{
								String targetId = conversation.getTargetId();
								int indexOf = targetId.indexOf("|");
								String realId = targetId.substring(0,indexOf);
								String userName = SQLTransaction.getInstance().queryNameByID(realId);
								if(userName != null && userName.contains(key)){
									searchConversationList.add(conversation);
								}
							}
						}

					}
					// Each change filters the full list reloaded through initData above, so
					// deleting characters widens the result again.
					if(searchConversationList!=null&&conversationList!=null&&adapter!=null){
						// The list is replaced in place only when an adapter exists. If initData
						// found no conversations, the adapter is still null and nothing is shown.
						conversationList.clear();
						conversationList.addAll(searchConversationList);
						adapter.notifyDataSetChanged();
					}
					
				}else {
					initData();
					adapter.notifyDataSetChanged();
				}
			} catch (Exception e) {
				// Any exception while filtering, for example from a target id without "|", is
				// printed and the list stays as it was at that point.
				e.printStackTrace();
			}
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void afterTextChanged(Editable s) {

	}
	
	/**
	 * Builds a string with one character per input character: the first letter of the first pinyin
	 * reading for Han characters, and the character itself otherwise. For example "中a" gives "za",
	 * because 中 reads "zhong1". Characters with several readings use only the first one.
	 */
	public static String getPinYinHeadChar(String str) {

		String convert = "";
		for (int j = 0; j < str.length(); j++) {
			char word = str.charAt(j);
			String[] pinyinArray = PinyinHelper.toHanyuPinyinStringArray(word);
			if (pinyinArray != null) {
				convert += pinyinArray[0].charAt(0);
			}else {
				convert += word;
			}
		}
		return convert;
	}
	
	
	/**
	 * The title uses the conversation's own title, or disconTitle when that is empty. The share is
	 * started only if the client reports CONNECTED when the user confirms; otherwise a toast is
	 * shown and nothing is sent.
	 */
	private void ShowDialog(final Conversation.ConversationType conversationType,final Conversation conversation,String disconTitle){
		AlertDialog.Builder builder = new AlertDialog.Builder(ShareActivity.this);
		if(StringUtil.isEmpty(conversation.getConversationTitle())){
			builder.setTitle("确定分享给：" + disconTitle);
		}else {
			builder.setTitle("确定分享给：" + conversation.getConversationTitle());
		}
		builder.setPositiveButton(getString(R.string.sure), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				//分享操作
				if (RongIM.getInstance() != null && RongIM.getInstance().getRongIMClient() != null) {
					RongIMClient.ConnectionStatusListener.ConnectionStatus status = RongIM.getInstance().getRongIMClient().getCurrentConnectionStatus();
					if(status == RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED){
						addShareMsgRecord(conversation);
					}else {
						DisplayToast("微信连接异常，请检查网络");
					}
				}else{
					DisplayToast("微信初始化中...");
				}
			}
		});
		builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog dialog = builder.create();
		// Touching outside the dialog closes it without sharing, just like the negative button.
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// A stored "0" signals that people were picked for a new share. The value is reset to "2"
		// at once so that a later resume does not repeat the work, and it is reset again at the
		// end of this method.
		String operationStatus = EMobileApplication.mPref.getString("operationStatus", "2");
		if("0".equals(operationStatus)){
			EMobileApplication.mPref.edit().putString("operationStatus", "2").commit();
			EMobileTask.doAsync(ShareActivity.this, null, "创建微信中", new Callable<ArrayList<Map<String,String>>>() {
				@Override
				public ArrayList<Map<String,String>> call() throws Exception {
					// Runs in the background. It copies each selected person into RecentBrowse by
					// deleting any row with the same ID and inserting the map without its recodeId
					// key, all in one transaction, then sets shouldUpdeRecent.
					ArrayList<Map<String,String>> selectedList = SQLTransaction.getInstance().selectedList("SelectedOrder");
					if(selectedList != null){
						EM_DBHelper.getEMDBHelper().getSQLDatabase().beginTransactionNonExclusive();
						for(Map<String,String> person : selectedList){
							person.remove("recodeId");
							EM_DBHelper.getEMDBHelper().delete("RecentBrowse", "ID=" + person.get("ID"));
							EM_DBHelper.getEMDBHelper().insert("RecentBrowse", person);
						}
						EM_DBHelper.getEMDBHelper().getSQLDatabase().setTransactionSuccessful();
						EM_DBHelper.getEMDBHelper().getSQLDatabase().endTransaction();
						EMobileApplication.mPref.edit().putBoolean("shouldUpdeRecent", true).commit();
					}
					return selectedList;
				}
			}, new com.calvivik.view.task.Callback<ArrayList<Map<String,String>>>() {
				@Override
				public void onCallback(ArrayList<Map<String,String>> result) {
					// An empty or null selection only shows a toast.
					if(result == null || result.isEmpty()){
						// 提示用户，没有选择任何人员
						ActivityUtil.DisplayToast(ShareActivity.this, getResources().getString(R.string.no_selected_people));
					}else {
						// A selection made up only of the current user is refused.
						if(result.size() == 1 && result.get(0).get("loginid").equals(Constants.user)){
							Toast.makeText(ShareActivity.this, "不能分享自己", Toast.LENGTH_SHORT).show();
							EMobileApplication.mPref.edit().putString("operationStatus", "2").commit();
						}else{
							String ryudid = EMobileApplication.mPref.getString("ryudid", "");
							final List<String> targetUserIds = new ArrayList<String>();
							final StringBuilder sb = new StringBuilder();
							int i;
							for(i = 0; i < result.size();i++){
								// Target ids are built as ID plus "|" plus the stored ryudid, and
								// names are joined with commas. IDs 7 and 9 named A and B with
								// ryudid "r" give "7|r", "9|r" and the title "A,B".
								String id = result.get(i).get("ID") + "|" + ryudid;
								String name = result.get(i).get("Name");
								targetUserIds.add(id);
								sb.append(name);
								if(i < result.size() - 1){
									sb.append(",");
								}
							}
							// A single person becomes a new private conversation placed first in
							// the list, and the dialog opens for it right away.
							if(targetUserIds.size() == 1){
								//一对一转发
								Conversation conversation = new Conversation();
								conversation.setConversationType(Conversation.ConversationType.PRIVATE);
								conversation.setTargetId(targetUserIds.get(0));
								conversation.setConversationTitle(sb.toString());
								conversationList.add(0,conversation);
								if(adapter ==null){
									chat_listview.invalidateViews();
								}else{
									adapter.notifyDataSetChanged();
								}
								ShowDialog(Conversation.ConversationType.PRIVATE,conversation,sb.toString());
							}else{
								// Two people, one of whom is the current contact, are also treated
								// as a private chat. The contact is removed, and the remaining id
								// is matched back to its row to get the title.
								if(targetUserIds.size() == 2 && targetUserIds.contains(Constants.contactItem.id+"|"+ryudid)){
									targetUserIds.remove(Constants.contactItem.id+"|"+ryudid);
									String id = targetUserIds.get(0);
									String title = null;
									for(i = 0; i < result.size();i++){
										String tagId = result.get(i).get("ID");
										if((tagId +"|"+ryudid).equals(id) ){
											title = result.get(i).get("Name");
											break;
										}
									}
									Conversation conversation = new Conversation();
									conversation.setConversationType(Conversation.ConversationType.PRIVATE);
									conversation.setTargetId(id);
									conversation.setConversationTitle(title);
									conversationList.add(0,conversation);
									if(adapter ==null){
										chat_listview.invalidateViews();
									}else{
										adapter.notifyDataSetChanged();
									}
									ShowDialog(Conversation.ConversationType.PRIVATE,conversation,title);
									return;
								}
								// 微信已连接时创建讨论组
								if (ActivityUtil.isWeiXinConnect()) {
									RongIM.getInstance().getRongIMClient().createDiscussion(sb.toString(), targetUserIds, new RongIMClient.CreateDiscussionCallback() {
										
										@Override
										public void onSuccess(String discussionId) {
											Conversation con = Conversation.obtain(Conversation.ConversationType.DISCUSSION,discussionId,sb.toString());
											conversationList.add(0,con);
											if(adapter ==null){
												chat_listview.invalidateViews();
											}else{
												adapter.notifyDataSetChanged();
											}
											ShowDialog(Conversation.ConversationType.DISCUSSION,con,sb.toString());
										}
										
										@Override
										public void onError(RongIMClient.ErrorCode errorCode) {
											
										}
									});
								}
							}
						}
					}
				}
			}, new com.calvivik.view.task.Callback<Exception>() {
				@Override
				public void onCallback(Exception pCallbackValue) {
					
				}
			}, false, true);
		}
		// Runs on every resume, so the flag is always back at "2" after this method.
		EMobileApplication.mPref.edit().putString("operationStatus", "2").commit();
	}
	
	/**
	 * Builds the message in the background. content is flowTitle and extra is a small JSON object
	 * with shareid and sharetype, and canShareMsg is set from setSharePermissionRequest, using "0"
	 * for workflows and "1" for documents. The callback then sends the message only if permission
	 * was granted.
	 */
	public void addShareMsgRecord(final Conversation conversation) {		
		EMobileTask.doAsync(ShareActivity.this, null, getString(R.string.is_sharing), new Callable<CustomShareMessage>() {

			public CustomShareMessage call() throws Exception {
				final CustomShareMessage shareMsg = new CustomShareMessage();
				if(share_msg_type.equals("CUSTOM_SHARE_MSG_TYPE_WORKFLOW")){
					String resourceid = detailid;
					String resourceids = null;
					final StringBuilder ids = new StringBuilder();
					final CountDownLatch latch = new CountDownLatch(1);
					String sharegroupid = null;
					// For a discussion, the member ids are cut before "|" and joined, so members
					// "3|r" and "5|r" give "3,5", and the discussion id is passed as sharegroupid.
					if(conversation.getConversationType() == Conversation.ConversationType.DISCUSSION){
						sharegroupid = conversation.getTargetId();
						RongIM.getInstance().getRongIMClient().getDiscussion(sharegroupid, new RongIMClient.ResultCallback<Discussion>() {

							@Override
							public void onSuccess(Discussion discussion) {
								try {
									List<String> memberIdList = discussion.getMemberIdList();
									for (String id : memberIdList) {
										int indexOf = id.indexOf("|");
										String userId = id.substring(0, indexOf);
										ids.append(userId).append(",");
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
						// getDiscussion answers through a callback, so this thread waits until
						// the callback has run before reading ids. If it fails, ids stays empty
						// and resourceids stays null.
						latch.await();
						if (StringUtil.isNotEmpty(ids.toString())) {
							resourceids = ids.deleteCharAt(ids.length() - 1).toString();
						}
						canShareMsg = ActivityUtil.setSharePermissionRequest("0",resourceid,sharegroupid,resourceids);
					}else {
						// For a private conversation, resourceids is the current contact id
						// followed by the target's local id, and sharegroupid stays null.
						int indexOf = conversation.getTargetId().indexOf("|");
						String realId = conversation.getTargetId().substring(0, indexOf);
						resourceids = Constants.contactItem.id+","+realId;
						canShareMsg = ActivityUtil.setSharePermissionRequest("0",resourceid,sharegroupid,resourceids);
					}
					
					// This local value hides the detailid field, which supplied resourceid above,
					// and is read from the url query instead. A url ending "?a=1&detailid=42"
					// gives the extra {"shareid":"42","sharetype":"workflow"}.
					String detailid = ActivityUtil.getRequestParameter(url.substring(url.indexOf("?")+1), "detailid");
					String sharetype = "workflow";
					StringBuffer sb = new StringBuffer();
					String content = flowTitle;
					sb.append("{\"shareid\":\"").append(detailid).append("\"").append(",\"sharetype\":\"").append(sharetype).append("\"}");
					String extra = sb.toString();
					shareMsg.setContent(content);
					shareMsg.setExtra(extra);
				}else if(share_msg_type.equals("CUSTOM_SHARE_MSG_TYPE_DOCUMENT")) {
					// The document branch follows the same permission steps as the workflow
					// branch, but uses documentId both as the resource and as the shareid, with
					// sharetype "doc".
					String resourceid = documentId;
					String resourceids = null;
					final StringBuilder ids = new StringBuilder();
					final CountDownLatch latch = new CountDownLatch(1);
					String sharegroupid = null;
					if(conversation.getConversationType() == Conversation.ConversationType.DISCUSSION){
						sharegroupid = conversation.getTargetId();
						RongIM.getInstance().getRongIMClient().getDiscussion(sharegroupid, new RongIMClient.ResultCallback<Discussion>() {

							@Override
							public void onSuccess(Discussion discussion) {
								try {
									List<String> memberIdList = discussion.getMemberIdList();
									for (String id : memberIdList) {
										int indexOf = id.indexOf("|");
										String userId = id.substring(0, indexOf);
										ids.append(userId).append(",");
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
						if (StringUtil.isNotEmpty(ids.toString())) {
							resourceids = ids.deleteCharAt(ids.length() - 1).toString();
						}
						canShareMsg = ActivityUtil.setSharePermissionRequest("1",resourceid,sharegroupid,resourceids);
					}else {
						int indexOf = conversation.getTargetId().indexOf("|");
						String realId = conversation.getTargetId().substring(0, indexOf);
						resourceids = Constants.contactItem.id+","+realId;
						canShareMsg = ActivityUtil.setSharePermissionRequest("1",resourceid,sharegroupid,resourceids);
					}
					String sharetype = "doc";
					StringBuffer sb = new StringBuffer();
					String content = flowTitle;
					sb.append("{\"shareid\":\"").append(documentId).append("\"").append(",\"sharetype\":\"").append(sharetype).append("\"}");
					String extra = sb.toString();
					shareMsg.setContent(content);
					shareMsg.setExtra(extra);
				}
				return shareMsg;
			}
		}, new com.calvivik.view.task.Callback<CustomShareMessage>() {

			@Override
			public void onCallback(CustomShareMessage pCallbackValue) {
				// Runs after the background work. If permission was denied, only a failure toast
				// is shown.
				if (canShareMsg) {
					final CustomShareMessage shareMessage = pCallbackValue;
					// Sends to the chosen conversation's type and target with a fixed push text
					// and no push data.
					RongIM.getInstance().getRongIMClient().sendMessage(conversation.getConversationType(), conversation.getTargetId(), shareMessage, "[分享消息]", null, new RongIMClient.SendMessageCallback() {

						@Override
						public void onSuccess(Integer messageId) {
							// The activity closes only after the client reports that the message
							// was sent.
							ShareActivity.this.finish();
							DisplayToast(getResources().getString(R.string.doc_share_success));
						}

						@Override
						public void onError(Integer messageId, RongIMClient.ErrorCode errorCode) {
							DisplayToast(getResources().getString(R.string.share_faile));
						}
					}, new RongIMClient.ResultCallback<Message>() {
			
			@Override
			public void onSuccess(Message arg0) {

			}
			
			@Override
			public void onError(RongIMClient.ErrorCode arg0) {
			}
		});
				}else {
					DisplayToast(getResources().getString(R.string.share_faile));
				}
			}
		}, new com.calvivik.view.task.Callback<Exception>() {

			@Override
			public void onCallback(Exception pCallbackValue) {
				// An exception in the background step is reported with the same failure toast as a
				// denied permission.
				DisplayToast(getResources().getString(R.string.share_faile));
			}
		},false,true);
		
	}
	
}
