/*
 * Renders chat messages carrying a CustomShareMessage as a typed share card, and wires the card's
 * taps and long press. newView inflates the row once and stores its subviews in a ViewHolder set
 * as the view tag. bindView reads that tag and parses the JSON extra for msg_id and sharetype. It
 * then picks texts, visibility and bubble backgrounds by type and message direction, and attaches
 * handlers that open documents, workflows or tasks, plus a popup for delete and favorite.
 * getContentSummary builds the one-line preview from the same sharetype field. The context saved
 * in newView is reused by bindView and every listener, so newView must run before bindView.
 */
package com.calvivik.view.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.R;
import com.calvivik.pad.WorkCenterPadActivity;
import com.calvivik.view.MsgReadDetailActivity;
import com.calvivik.view.WebViewActivity;
import com.calvivik.view.rongmessage.CustomShareMessage;
import com.calvivik.view.sqlite.SQLTransaction;
import com.calvivik.view.task.Callback;
import com.calvivik.view.task.EMobileTask;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.CalUtil;
import com.calvivik.view.util.Constants;
import com.calvivik.view.util.StringUtil;
import com.google.gson.Gson;

import io.rong.imkit.RongContext;
import io.rong.imkit.RongIM;
import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.utils.AndroidEmoji;
import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The annotation ties this provider to CustomShareMessage content, so the IM kit's message list
 * routes those messages here.
 */
@ProviderTag(messageContent = CustomShareMessage.class)
public class CustomShareMsgProvider extends
		IContainerItemProvider.MessageProvider<CustomShareMessage> {

	/**
	 * Assigned in newView and used by bindView and every listener for resources and for starting
	 * activities. It is also cast to Activity and to WorkCenterPadActivity, so it must be the
	 * hosting activity.
	 */
	private Context context;
	private Gson gson = new Gson();
	/**
	 * Holds only the most recently created holder. bindView reads the holder from the view tag
	 * instead, so each recycled row keeps its own.
	 */
	private ViewHolder holder;

	@Override
	public View newView(Context context, ViewGroup group) {
		this.context = context;
		View view = LayoutInflater.from(context).inflate(
				R.layout.custom_flow_msg_layout, null);
		holder = new ViewHolder();
		holder.parent = view.findViewById(R.id.rl_parent);
		holder.tv_msg_type=(TextView) view.findViewById(R.id.tv_msg_type);
		holder.message = (TextView) view.findViewById(R.id.custom_flow_msg);
		holder.tv_readstatus = (TextView) view.findViewById(io.rong.imkit.R.id.tv_readstatus);
		holder.rl_read_detail=(RelativeLayout) view.findViewById(R.id.rl_read_detail);
		holder.ll_task_content=(LinearLayout) view.findViewById(R.id.ll_task_content);
		holder.task_title=(TextView) view.findViewById(R.id.task_title);
		holder.task_time=(TextView) view.findViewById(R.id.task_time);
		holder.task_create=(TextView) view.findViewById(R.id.task_create);
		holder.line=(ImageView) view.findViewById(R.id.line);
		view.setTag(holder);
		return view;
	}
	/**
	 * A plain field bag. There is one instance per inflated row, reached through that row's tag.
	 */
	class ViewHolder {
		TextView tv_msg_type;
		TextView message;
		TextView tv_readstatus;
		View parent;
		RelativeLayout rl_read_detail;
		LinearLayout ll_task_content;
		TextView task_title,task_time,task_create;
		ImageView line;
	}

	@Override
	public void bindView(View convertView, int i,
			final CustomShareMessage shareMessage, final UIMessage uiMessage) {
		// Uses the tag set in newView, so convertView must be a view that newView created.
		ViewHolder holder = (ViewHolder) convertView.getTag();
		
		String jsonContent = shareMessage.getExtra();
		// The message content serves as the card title for every share type.
		String title = shareMessage.getContent();
		String uuid = null;
		String shareType = null;
		JSONObject contentObj = null;
		try {
			
			// Only msg_id and sharetype are kept; the shareid and sendtime reads discard their
			// results.
			contentObj = new JSONObject(jsonContent);
			uuid = ActivityUtil.getDataFromJson(contentObj, "msg_id");
			ActivityUtil.getDataFromJson(contentObj, "shareid");
			shareType = ActivityUtil.getDataFromJson(contentObj, "sharetype");
			ActivityUtil.getDataFromJson(contentObj, "sendtime");
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		// contentObj stays null only when the extra failed to parse. In that case the row falls
		// back to a plain bubble showing the message's toString.
		if (contentObj == null) {
			if (uiMessage.getMessageDirection() == Message.MessageDirection.SEND) {
				holder.parent.setBackgroundResource(R.drawable.rc_ic_bubble_right);
			} else {
				holder.parent.setBackgroundResource(R.drawable.rc_ic_bubble_left);
			}
			holder.message.setVisibility(View.VISIBLE);
			holder.ll_task_content.setVisibility(View.GONE);
			// A recycled row may still carry listeners from an earlier share card; clearing them
			// keeps taps on this plain bubble inert.
			holder.message.setOnClickListener(null);
			holder.message.setOnLongClickListener(null);
			holder.rl_read_detail.setOnClickListener(null);
			holder.tv_readstatus.setOnClickListener(null);
			holder.ll_task_content.setOnClickListener(null);
			holder.message.setText(shareMessage.toString());
		} else {
			// doc, workflow and the fallback branch all show the title line, the divider and the
			// read-detail area, differing only in the header label. Only task swaps in the task
			// block and hides the others.
			if(shareType.equals("doc")){
				holder.message.setVisibility(View.VISIBLE);
				holder.ll_task_content.setVisibility(View.GONE);
				holder.line.setVisibility(View.VISIBLE);
				holder.rl_read_detail.setVisibility(View.VISIBLE);
				holder.tv_msg_type.setText(context.getResources().getString(R.string.news_or_doc));
				holder.message.setText(title);
			}else if(shareType.equals("workflow")){
				holder.message.setVisibility(View.VISIBLE);
				holder.ll_task_content.setVisibility(View.GONE);
				holder.line.setVisibility(View.VISIBLE);
				holder.rl_read_detail.setVisibility(View.VISIBLE);
				holder.tv_msg_type.setText(context.getResources().getString(R.string.flow));
				holder.message.setText(title);
			}else if(shareType.equals("task")){
				holder.message.setVisibility(View.GONE);
				holder.ll_task_content.setVisibility(View.VISIBLE);
				holder.line.setVisibility(View.GONE);
				holder.rl_read_detail.setVisibility(View.GONE);
				
				// Sender ids have the form userid|suffix, and the part before the first '|' is
				// looked up locally for the creator name. For example, "abc|xyz" gives "abc".
				String ryID = uiMessage.getSenderUserId();
				int index = ryID.indexOf("|");
				String userid = ryID.substring(0, index);
				
				holder.tv_msg_type.setText(context.getString(R.string.msg_task));
				holder.task_title.setText("任务标题："+title);
				// The sent time in milliseconds is concatenated into a string before CalUtil
				// formats it.
				holder.task_time.setText(context.getString(R.string.creation_time) + "："+ CalUtil.getformatData(""+uiMessage.getSentTime()));
				holder.task_create.setText(context.getString(R.string.creator)  +"："+SQLTransaction.getInstance().queryNameByID(userid));
			}else {
				holder.message.setVisibility(View.VISIBLE);
				holder.ll_task_content.setVisibility(View.GONE);
				holder.line.setVisibility(View.VISIBLE);
				holder.rl_read_detail.setVisibility(View.VISIBLE);
				holder.tv_msg_type.setText(context.getResources().getString(R.string.doc_share_text));
				holder.message.setText(title);
			}
			
			View parent = null;
			try {
				// Climbs four levels above the row view to the ancestor whose visibility shows or
				// hides the whole item. If any level is missing, the exception is printed and
				// parent stays null.
				parent = (View) convertView.getParent().getParent().getParent()
						.getParent();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			// The stored ryudid suffix joined to the current contact id forms this user's full
			// chat id. For example, id 7 and suffix "abc" give "7|abc".
			String RYudid = EMobileApplication.mPref.getString("ryudid", "");
			// 设置背景图片
			if (uiMessage.getMessageDirection() == Message.MessageDirection.SEND) {
				if (shareType.equals("doc")) {
					holder.parent.setBackgroundResource(R.drawable.doc_right);
				} else if (shareType.equals("workflow")) {
					holder.parent.setBackgroundResource(R.drawable.liucheng_right);
				} else if (shareType.equals("task")) {
					holder.parent.setBackgroundResource(R.drawable.task_right);
				} else {
					holder.parent.setBackgroundResource(R.drawable.doc_right);
				}
				// Sent cards always re-show the item, undoing a GONE left by an earlier bind of
				// this recycled row.
				parent.setVisibility(View.VISIBLE);
				
				// A message both sent by and addressed to this user's own chat id hides the read
				// status. Any other sent message shows it and lets ActivityUtil fill it from the
				// uuid, conversation type and target.
				if(uiMessage.getSenderUserId().equals(Constants.contactItem.id + "|"+ RYudid)&&uiMessage.getTargetId().equals(Constants.contactItem.id + "|"+ RYudid)){
					holder.tv_readstatus.setVisibility(View.GONE);
				}else{
					holder.tv_readstatus.setVisibility(View.VISIBLE);
					ActivityUtil.setSendMsgReadStatus(holder.tv_readstatus,	uuid, uiMessage.getConversationType(),uiMessage.getTargetId());
				}

			} else {
				// A received message whose sender equals this user's own chat id collapses the
				// item and returns before any listener is attached.
				parent.setVisibility(View.GONE);

				if (uiMessage.getSenderUserId().equals(Constants.contactItem.id + "|" + RYudid)) {
					parent.setVisibility(View.GONE);
					return;
				}
				parent.setVisibility(View.VISIBLE);
				if (shareType.equals("doc")) {
					holder.parent.setBackgroundResource(R.drawable.doc_left);
				} else if (shareType.equals("workflow")) {
					holder.parent.setBackgroundResource(R.drawable.liucheng_left);
				} else if (shareType.equals("task")) {
					holder.parent.setBackgroundResource(R.drawable.task_left);
				} else {
					holder.parent.setBackgroundResource(R.drawable.doc_left);
				}

				// Incoming cards never show a read status; checkReciveMsgReadStatus is handed the
				// uuid and the sender id.
				holder.tv_readstatus.setVisibility(View.GONE);
				ActivityUtil.checkReciveMsgReadStatus(uuid,	uiMessage.getSenderUserId());
			}

			// Only discussion conversations react. The msg_id is reparsed from the extra and
			// passed to the read-detail screen as Msg_Only_UUID.
			holder.tv_readstatus.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (uiMessage.getConversationType() == Conversation.ConversationType.DISCUSSION) {
						Intent intent = new Intent();
						try {
							JSONObject jsonObject = new JSONObject(shareMessage.getExtra());
							String msg_uuid=ActivityUtil.getDataFromJson(jsonObject, "msg_id") ;
							intent.putExtra("Msg_Only_UUID", msg_uuid);
							intent.setClass(context,MsgReadDetailActivity.class);
							context.startActivity(intent);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});
			
			// The task block opens the task detail page in WebViewActivity. It passes shareid as
			// detailid and as taskId in the url, and sharetitle from the extra (not the message
			// content) as the title.
			holder.ll_task_content.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					try {
						JSONObject jsono = new JSONObject(
								jsonContent);
						String detailId = ActivityUtil
								.getDataFromJson(jsono, "shareid");
						String title = ActivityUtil
								.getDataFromJson(jsono, "sharetitle");
						Intent intent = new Intent();
						intent.putExtra("detailid", detailId);
						intent.putExtra("title", title);
						intent.putExtra("isUnread", true);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

						// Only "client.do" is removed here, keeping the slash before it, whereas
						// the doc branches below strip "/client.do".
						String url = Constants.serverAdd.replace("client.do", "")
								+ "/mobile/plugin/task/taskDetail.jsp?taskId="
								+ detailId;
						intent.putExtra("url", url);
						intent.setClass(context,WebViewActivity.class);
						context.startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				
				}
			});

			// Reparses the extra on each tap rather than reusing bindView's locals. Docs open in
			// the activity's right pane: as a web page when the config enables web docs, otherwise
			// as a document fragment given the UIMessage and document id. Workflows open a getpage
			// url, and any other type shows a not-supported toast.
			holder.message.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String jsonStr = shareMessage.getExtra();
					String ClshareId = null, Cltitle = null, ClshareType = null;
					try {
						JSONObject contentObj = new JSONObject(jsonStr);
						ClshareId = ActivityUtil.getDataFromJson(contentObj, "shareid");
						Cltitle = shareMessage.getContent();
						ClshareType = ActivityUtil.getDataFromJson(contentObj, "sharetype");
					} catch (Exception e2) {
						e2.printStackTrace();
					}
					// Carries the session key and share id as query parameters; only the workflow
					// branch uses it.
					String ClUrl = Constants.serverAdd
							+ "?method=getpage&sessionkey=" + Constants.sessionKey
							+ "&detailid=" + ClshareId;
					if (ClshareType.equals("doc")) {
						if (Constants.config != null
								&& Constants.config.hasWebDoc) {
							// Strips "/client.do" together with its slash, then appends the
							// docDetail path with the share id and isFromNews=1.
							String webdocurl = Constants.serverAdd.replace("/client.do",
									"")+ "/mobile/plugin/networkdisk/docDetail.jsp?docid="+ ClshareId + "&isFromNews=1";

							Bundle bundle = new Bundle();
							bundle.putString("url", webdocurl);

							((WorkCenterPadActivity) context).addFragment(
									"", "", "", webdocurl, "2",
									R.id.right, false, bundle);
						} else {
							Bundle bundle = new Bundle();
							bundle.putParcelable("Share_Msg", uiMessage);
							bundle.putString("documentid", ClshareId);
							((WorkCenterPadActivity) context).addFragment("2",
									null, null, null,
									ClshareId,
									R.id.right, false, bundle);
						}

					} else if (ClshareType.equals("workflow")) {
						String shareurl = null;
						// The sharer is the sender id up to the first '|', and discussion shares
						// also pass the target id as sharegroupid. With an empty extra, shareurl
						// stays null and the fragment opens with a null url.
						if (!StringUtil.isEmpty(jsonStr)) {
							String senderUserId = uiMessage.getSenderUserId();
							int index = senderUserId.indexOf("|");
							String id = senderUserId.substring(0, index);
							if (uiMessage.getConversationType() == Conversation.ConversationType.DISCUSSION) {
								shareurl = ClUrl
										+ "&isfromchatshare=1&sharer=" + id
										+ "&sharegroupid="
										+ uiMessage.getTargetId();
							} else {
								shareurl = ClUrl
										+ "&isfromchatshare=1&sharer=" + id;
							}
						}
						// The same url is passed both in the bundle and as two addFragment
						// arguments.
						Bundle bundle = new Bundle();
						bundle.putString("url", shareurl);
						bundle.putString("title", Cltitle);
						((WorkCenterPadActivity) context).addFragment(
								"CustomShareMsgProvider",
								"CustomShareMsgProvider", Cltitle, shareurl,
								shareurl, R.id.right,
								false, bundle);
					} else {
						Toast.makeText(context, "暂不支持该类型消息打开", Toast.LENGTH_SHORT).show();
					}
				}
			});
			
			// Repeats the message tap handler, so tapping the read-detail area opens the same
			// document or workflow view. Changes to one handler need the same change in the other.
			holder.rl_read_detail.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					
					String jsonStr = shareMessage.getExtra();
					String ClshareId = null, Cltitle = null, ClshareType = null;
					try {
						JSONObject contentObj = new JSONObject(jsonStr);
						ClshareId = ActivityUtil.getDataFromJson(contentObj, "shareid");
						Cltitle = shareMessage.getContent();
						ClshareType = ActivityUtil.getDataFromJson(contentObj, "sharetype");
					} catch (Exception e2) {
						e2.printStackTrace();
					}
					String ClUrl = Constants.serverAdd
							+ "?method=getpage&sessionkey=" + Constants.sessionKey
							+ "&detailid=" + ClshareId;
					if (ClshareType.equals("doc")) {
						if (Constants.config != null
								&& Constants.config.hasWebDoc) {
							String webdocurl = Constants.serverAdd.replace("/client.do",
									"")+ "/mobile/plugin/networkdisk/docDetail.jsp?docid="+ ClshareId + "&isFromNews=1";

							Bundle bundle = new Bundle();
							bundle.putString("url", webdocurl);

							((WorkCenterPadActivity) context).addFragment(
									"", "", "", webdocurl, "2",
									R.id.right, false, bundle);
						} else {
							Bundle bundle = new Bundle();
							bundle.putParcelable("Share_Msg", uiMessage);
							bundle.putString("documentid", ClshareId);
							((WorkCenterPadActivity) context).addFragment("2",
									null, null, null,
									ClshareId,
									R.id.right, false, bundle);
						}

					} else if (ClshareType.equals("workflow")) {
						String shareurl = null;
						if (!StringUtil.isEmpty(jsonStr)) {
							String senderUserId = uiMessage.getSenderUserId();
							int index = senderUserId.indexOf("|");
							String id = senderUserId.substring(0, index);
							if (uiMessage.getConversationType() == Conversation.ConversationType.DISCUSSION) {
								shareurl = ClUrl
										+ "&isfromchatshare=1&sharer=" + id
										+ "&sharegroupid="
										+ uiMessage.getTargetId();
							} else {
								shareurl = ClUrl
										+ "&isfromchatshare=1&sharer=" + id;
							}
						}
						Bundle bundle = new Bundle();
						bundle.putString("url", shareurl);
						bundle.putString("title", Cltitle);
						((WorkCenterPadActivity) context).addFragment(
								"CustomShareMsgProvider",
								"CustomShareMsgProvider", Cltitle, shareurl,
								shareurl, R.id.right,
								false, bundle);
					} else {
						Toast.makeText(context, "暂不支持该类型消息打开", Toast.LENGTH_SHORT).show();
					}
				}
			});
			
			// Shows a full-screen, focusable popup with copy and resend hidden and delete and
			// favorite shown. Tapping the popup's root view dismisses it.
			holder.message
			.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					final View popupView = View.inflate(context, R.layout.rong_conversation_popup, null);
					final PopupWindow pop = new PopupWindow(popupView,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT, true);
					popupView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							if (pop != null) {
								pop.dismiss();
							}
						}
					});
					pop.setOutsideTouchable(true);
					pop.setFocusable(true);
					pop.setBackgroundDrawable(new BitmapDrawable());
					
					popupView.findViewById(R.id.ll_copy).setVisibility(View.GONE);
					popupView.findViewById(R.id.ll_resend_layout).setVisibility(View.GONE);
					popupView.findViewById(R.id.bt_delete_msg).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// Deletes only this message, by its local id, through the IM client,
							// then closes the popup.
							int[] messageIds = new int[1];
							messageIds[0] = uiMessage.getMessageId();
							RongIM.getInstance().getRongIMClient().deleteMessages(messageIds);
							pop.dismiss();
						}
					});
					popupView.findViewById(R.id.ll_collection).setVisibility(View.VISIBLE);
					popupView.findViewById(R.id.bt_collection_bt).setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View view) {
							// Builds the favorite payload: the content, shareid as favid, a fixed
							// favtype of "6", the object name joined to the sharetype, the sender
							// id prefix and the sent time. If the extra fails to parse, the map
							// keeps no entries and the upload still runs.
							String RYId = uiMessage.getSenderUserId();
							int index = RYId.indexOf("|");
							final String userId = RYId.substring(0, index);
							
							final Map<String, String> mapData = new HashMap<String, String>();
							try {
								JSONObject json = new JSONObject(shareMessage.getExtra());
								mapData.put("content", shareMessage.getContent());
								mapData.put("favid", ActivityUtil.getDataFromJson(json, "shareid"));
								mapData.put("favtype", "6");
								mapData.put("msgobjname", uiMessage.getObjectName()+"_" + ActivityUtil.getDataFromJson(json, "sharetype"));
								mapData.put("senderid", userId);
								mapData.put("sendtime", uiMessage.getSentTime()+"");
							} catch (Exception e) {
								e.printStackTrace();
							}
							// The upload runs off the UI thread. Both callbacks dismiss the
							// popup; the exception callback reports the failure.
							EMobileTask.doAsync(context,null,context.getString(R.string.doc_net_request),
									new Callable<Boolean>(){
										@Override
										public Boolean call() throws Exception {
											return ActivityUtil.UpCollectionMsgData(mapData,Constants.contactItem.id);
										}
									},
									new Callback<Boolean>(){
										@Override
										public void onCallback(Boolean pCallbackValue) {
											if(pCallbackValue){
												Toast.makeText(context, context.getString(R.string.doc_favorite_success), Toast.LENGTH_SHORT).show();
											}else{
												Toast.makeText(context, context.getString(R.string.collection_falied), Toast.LENGTH_SHORT).show();
											}
											pop.dismiss();
										}
									},new Callback<Exception>() {
										@Override
										public void onCallback(Exception pCallbackValue) {
											Toast.makeText(context, context.getString(R.string.collection_falied), Toast.LENGTH_SHORT).show();
											pop.dismiss();
										}
									},false,true);
						}
					});
					pop.showAtLocation(popupView, Gravity.CENTER, 0, 0);
					// Hides the soft keyboard when it is active and some view has focus, so it
					// does not sit over the popup.
					InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm.isActive() && ((Activity) context).getCurrentFocus() != null) {
						imm.hideSoftInputFromWindow(((Activity) context).getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
					}
					// Returning true consumes the long click.
					return true;
				}
			});
		}
	}

	/**
	 * Builds the conversation-list preview as "[label]:title", choosing the label by sharetype
	 * with the same mapping as the card header; a missing or unknown type gets the share label.
	 * Null data or null content returns null. A bad extra loses only the type, because the title
	 * is set before parsing. For example, sharetype "task" with title "Plan" gives "[task
	 * label]:Plan".
	 */
	@Override
	public Spannable getContentSummary(CustomShareMessage data) {
		if (data == null || data.getContent() == null) {
			return null;
		}
		String MsgData = data.getExtra();
		String Cltitle = data.getContent(), ClshareType = null;
		try {
			JSONObject obj = new JSONObject(MsgData);
			Cltitle = data.getContent();
			ClshareType = ActivityUtil.getDataFromJson(obj, "sharetype");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String tip;
		if ("doc".equals(ClshareType)) {
			tip = "["
					+ RongContext.getInstance().getResources()
							.getString(R.string.news_or_doc) + "]:";
		} else if ("workflow".equals(ClshareType)) {
			tip = "["
					+ RongContext.getInstance().getResources()
							.getString(R.string.flow) + "]:";
		} else if ("task".equals(ClshareType)) {
			tip = "["
					+ RongContext.getInstance().getResources()
							.getString(R.string.msg_task) + "]:";
		} else {
			tip = "["
					+ RongContext.getInstance().getResources()
							.getString(R.string.doc_share_text) + "]:";
		}
		return new SpannableString(AndroidEmoji.ensure(tip + Cltitle));
	}

	/**
	 * Left empty because all tap handling is attached to subviews in bindView.
	 */
	@Override
	public void onItemClick(View view, int position, CustomShareMessage content,
			UIMessage message) {

	}

	@Override
	public void onItemLongClick(View view, int position,
			final CustomShareMessage content, final UIMessage message) {

	}

}
