/*
 * Renders text chat messages and adds a "ding" confirmation layer to messages whose extra field
 * holds JSON with a msg_id. newView inflates the row and caches its views in a ViewHolder tag.
 * bindView either draws a plain bubble, or looks up DingWork rows for the message and draws the
 * sender's unconfirmed count or the receiver's confirm button. Confirming posts to the server and
 * replaces the local DingWork and DingReply rows with the server copy. A long press opens a popup
 * to delete, copy, create a ding, resend or favorite. The context field is set by newView and read
 * by every listener made in bindView, so newView must run on this provider before bindView.
 */
package com.calvivik.view.widget;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.R;
import com.calvivik.view.AddDingWorkActivity;
import com.calvivik.view.DingSureDetailActivity;
import com.calvivik.view.MsgReadDetailActivity;
import com.calvivik.view.ResendListActivity;
import com.calvivik.view.bean.ReciverItem;
import com.calvivik.view.http.EMobileHttpClientData;
import com.calvivik.view.sqlite.EM_DBHelper;
import com.calvivik.view.sqlite.SQLTransaction;
import com.calvivik.view.task.Callback;
import com.calvivik.view.task.EMobileTask;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.Constants;
import com.calvivik.view.util.ExceptionWorkAndToast;
import com.calvivik.view.util.StringUtil;

import io.rong.imkit.RongIM;
import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.utils.AndroidEmoji;
import io.rong.imkit.widget.provider.TextMessageItemProvider;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.TextMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registered for TextMessage content, so every text message in a conversation is drawn by this
 * provider instead of the stock text provider it extends.
 */
@ProviderTag(messageContent = TextMessage.class)
public class NewTextMessageItemProvider extends TextMessageItemProvider {

	
	/**
	 * Request code for opening AddDingWorkActivity; the result goes to the hosting activity's
	 * onActivityResult, not to this provider.
	 */
	private static final int DING_WORK_REQUEST = 101;
	
	private ViewHolder holder;
	/**
	 * Captured in newView and used by all click, popup and async callbacks; the casts to Activity
	 * further down require it to be an Activity.
	 */
	private Context context;
	
	@Override
	public View newView(Context context, ViewGroup group) {
		this.context = context;
		// Inflating with a null parent means the root's layout parameters in the XML are not
		// applied until the list attaches the row.
		View view = LayoutInflater.from(context).inflate(R.layout.new_ding_item_txt, null);
		holder = new ViewHolder();
		// parent, tv_ding_txt and tv_readstatus are resolved from the library's R class, while
		// line and tv_unsave come from the app's R, so the layout must define ids from both.
		holder.parent = view.findViewById(io.rong.imkit.R.id.parent);
		holder.line = (ImageView) view.findViewById(R.id.line);
		holder.message = (TextView) view.findViewById(io.rong.imkit.R.id.tv_ding_txt);
		holder.unsave = (TextView) view.findViewById(R.id.tv_unsave);
		holder.tv_readstatus = (TextView) view.findViewById(io.rong.imkit.R.id.tv_readstatus);
		
		// Linkify.ALL turns web addresses, emails, phone numbers and map addresses into spans, and
		// LinkMovementMethod makes those spans clickable.
		holder.message.setAutoLinkMask(Linkify.ALL);
		holder.message.setMovementMethod(LinkMovementMethod.getInstance());
		// bindView reads the holder back from this tag instead of the holder field, so each
		// recycled row uses its own views.
		view.setTag(holder);
		return view;
	}

	@Override
	public void bindView(View v, int position, final TextMessage content, final UIMessage data) {
		final ViewHolder holder = (ViewHolder) v.getTag();
		// An empty extra marks a plain message: no DingWork lookup, no status label, no read
		// status and no long-press menu.
		if(StringUtil.isEmpty(content.getExtra())) {
			
			if (data.getMessageDirection() == Message.MessageDirection.SEND) {
				holder.parent.setBackgroundResource(R.drawable.rc_ic_bubble_right);
				holder.unsave.setVisibility(View.GONE);
				holder.line.setVisibility(View.GONE);
			} else {
				holder.parent.setBackgroundResource(R.drawable.rc_ic_bubble_left);
				holder.unsave.setVisibility(View.GONE);
				holder.line.setVisibility(View.GONE);
			}
			
			holder.message.setText(content.getContent());
			
			// The cast relies on the TextView holding spannable text, which the autolink mask set
			// in newView leads to; emoji spans are then applied in place.
			AndroidEmoji.ensure((Spannable) holder.message.getText());
			
			holder.tv_readstatus.setVisibility(View.GONE);
			// Rows are recycled, so a row that showed a ding message would otherwise keep that
			// message's long-press popup.
			holder.message.setOnLongClickListener(null);
			// Four parents up is the row container around this view; it is forced visible because
			// the ding branch may have hidden it on a recycled row.
			try {
				((View) v.getParent().getParent().getParent().getParent()).setVisibility(View.VISIBLE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// Stays null when the extra is not valid JSON; sqlEscape passes null through and the
			// concatenation then puts the text null inside the quotes.
			String msg_uuid = null;
			try {
				msg_uuid = ActivityUtil.getDataFromJson(new JSONObject(content.getExtra()), "msg_id");
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			holder.tv_readstatus.setVisibility(View.GONE);
			
			// Newest rows first by recodeId, so list.get(0) in the listeners is the latest row and
			// supplies the service_ding_msgId they use.
			String sql = "select * from DingWork where messageId = '" + sqlEscape(msg_uuid) + "' order by recodeId desc ";
			final ArrayList<Map<String, String>> list = EM_DBHelper.getEMDBHelper().queryBySql(sql);
			// Both lists come from the same rows; only a ding_confirm of exactly "false" counts as
			// unconfirmed. Rows with false, true, false give 2 unconfirmed and 3 receivers.
			final List<ReciverItem> UnreciverDatas = getUnReciverDatas(list);
			final List<ReciverItem> reciverDatas = getReciverDatas(list);
			
			View linearLayout = null;
			
			// The device id is joined to the contact id with "|" to form this user's chat id;
			// contact "123" and device "abc" give "123|abc".
			String RYudid = EMobileApplication.mPref.getString("ryudid", "");
			
			try {
				linearLayout = (View) v.getParent().getParent().getParent().getParent();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if (data.getMessageDirection() == Message.MessageDirection.SEND) {
				holder.unsave.setTextColor(context.getResources().getColor(R.color.ding_sure_text_color));
				// Without DingWork rows a sent message is an ordinary right bubble with no status
				// label.
				if(list == null || list.size() == 0) {
					holder.parent.setBackgroundResource(R.drawable.rc_ic_bubble_right);
					holder.unsave.setVisibility(View.GONE);
					holder.line.setVisibility(View.GONE);
				} else {
					holder.line.setVisibility(View.VISIBLE);
					holder.line.setImageResource(R.color.ding_down_line);
					holder.parent.setBackgroundResource(R.drawable.ding_work_right_bg);
					holder.unsave.setVisibility(View.VISIBLE);
					
					// With 3 unconfirmed receivers the label is "3", the plural text chosen for 3,
					// a space and the not_confirmed text; with none it is confirmed_all.
					if(UnreciverDatas.size() == 0 ) {
						holder.unsave.setText(context.getResources().getString(R.string.confirmed_all));
					} else {
						holder.unsave.setText(
								UnreciverDatas.size() 
								+  context.getResources().getQuantityString(R.plurals.person_or_persons, UnreciverDatas.size()) 
								+ " " + context.getResources().getString(R.string.not_confirmed));
					}
					
					// Opens the confirmation detail for the newest row's server ding id.
					holder.unsave.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent intent = new Intent();
							intent.putExtra("Service_ding_msg_id", list.get(0).get("service_ding_msgId"));				
							intent.setClass(context, DingSureDetailActivity.class);
							context.startActivity(intent);
						}
					});
				}
				
				linearLayout.setVisibility(View.VISIBLE);
				
				//检查获取已读未读
				if(data.getSenderUserId().equals(Constants.contactItem.id + "|" + RYudid)
						&& data.getTargetId().equals(Constants.contactItem.id + "|" + RYudid)) {
					// Sender and target both equal to this user's own id means a message to
					// oneself, so no read status is shown.
					holder.tv_readstatus.setVisibility(View.GONE);
				} else {
					holder.tv_readstatus.setVisibility(View.VISIBLE);
					// For other targets ActivityUtil fills the label from the msg_id, conversation
					// type and target id.
					ActivityUtil.setSendMsgReadStatus(holder.tv_readstatus, msg_uuid,data.getConversationType(),data.getTargetId());
				}
				
			} else {
				
				// Received branch: the row is hidden first, and if the sender id equals this
				// user's own id the method returns before the text and listeners are bound,
				// leaving it hidden.
				linearLayout.setVisibility(View.GONE);

				if(data.getSenderUserId().equals(Constants.contactItem.id + "|" + EMobileApplication.mPref.getString("ryudid", ""))) {
					linearLayout.setVisibility(View.GONE);
					return;
				}
				
				linearLayout.setVisibility(View.VISIBLE);
				holder.tv_readstatus.setVisibility(View.GONE);
				
				// Received dings use the grey divider and label color instead of the sender's
				// colors.
				holder.line.setImageResource(R.color.line_gre);
				holder.unsave.setTextColor(context.getResources().getColor(R.color.line_gre));
				
				// The loop stops at the first row whose receiver equals the current contact id;
				// rows for other users before it only reset to a plain bubble. With rows [other,
				// me(false)] the first resets and the second shows the confirm label. With no
				// match the last pass leaves a plain bubble.
				if(reciverDatas.size() != 0) {
					for(final ReciverItem recciverItem : reciverDatas) {
						//根据设置的id 对比用户id判断
						if(recciverItem.userid.equals(Constants.contactItem.id)) {
							holder.parent.setBackgroundResource(R.drawable.ding_work_left_bg);
							// Only the literal "false" is treated as unconfirmed; any other stored
							// value shows has_confirmed.
							if(recciverItem.confirm.equals("false")) {
								holder.unsave.setVisibility(View.VISIBLE);
								holder.line.setVisibility(View.VISIBLE);
								holder.unsave.setText(context.getString(R.string.is_confirmed));
								
								holder.unsave.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										//调用确认接口，并用返回的数据刷新本地的钉和回复
										
										holder.unsave.setText(context.getString(R.string.has_confirmed));
										
										// The label switches to has_confirmed before the request
										// runs. On failure a toast appears and the label returns to
										// is_confirmed.
										try {
											// The Callable runs as EMobileTask work with the
											// doc_net_request message; a false result or an
											// exception reaches the callbacks below, which put the
											// label back.
											EMobileTask.doAsync(context, null, context.getString(R.string.doc_net_request), new Callable<Boolean>() {

												@Override
												public Boolean call() throws Exception {
													// Posts the confirm action for the newest row's
													// server ding id; a null reply is reported as
													// failure without touching the database.
													JSONObject result = EMobileHttpClientData.setData2Services(context, null, list.get(0).get("service_ding_msgId"), "confirm", "/mobile/plugin/ding/postjson.jsp");
													if(result == null) {
														return false;
													}

													JSONObject ding = result.getJSONObject("ding");
													String content = ActivityUtil.getDataFromJson(ding,"content");
													JSONArray dingRecivers = ActivityUtil.getArrDataFromJson(ding, "dingRecivers");
													JSONArray dingReplys = ActivityUtil.getArrDataFromJson(ding, "dingReplys");
													String service_ding_msgId = ActivityUtil.getDataFromJson(ding, "id");
													String messageId = ActivityUtil.getDataFromJson(ding, "messageid");
													String time = ActivityUtil.getDataFromJson(ding, "operateDate");
													ActivityUtil.getDataFromJson(ding, "replyUpdate");
													String conversationid = ActivityUtil.getDataFromJson(ding, "scopeid");
													String sendId = ActivityUtil.getDataFromJson(ding, "sendid");
													
													// The server copy replaces local data: existing
													// DingWork and DingReply rows for this ding are
													// deleted and all fresh rows are inserted inside one
													// enclosing transaction.
													EM_DBHelper.getEMDBHelper().getSQLDatabase().beginTransactionNonExclusive();
													try {
													// Nested begin/end pairs sit inside the outer
													// transaction, so these deletes are committed only
													// when the outer transaction ends successfully.
													String sql = "select * from DingWork where service_ding_msgId = '" + sqlEscape(service_ding_msgId) + "'";
													ArrayList<Map<String, String>> results = EM_DBHelper.getEMDBHelper().queryBySql(sql);
													if(results.size() != 0) {
														EM_DBHelper.getEMDBHelper().getSQLDatabase().beginTransactionNonExclusive();
														EM_DBHelper.getEMDBHelper().delete("DingWork", "service_ding_msgId = '" + sqlEscape(service_ding_msgId) + "'");
														EM_DBHelper.getEMDBHelper().getSQLDatabase().setTransactionSuccessful();
														EM_DBHelper.getEMDBHelper().getSQLDatabase().endTransaction();
													}
													
													//清空所有的由service_ding_msgId到的数据
													String queryReplyBySd = "select * from DingReply where servicer_dingId = '" + sqlEscape(service_ding_msgId) + "'";
													// Replies are keyed by servicer_dingId, spelled as
													// the DingReply column is.
													ArrayList<Map<String, String>> repltList = EM_DBHelper.getEMDBHelper().queryBySql(queryReplyBySd);
													if(repltList.size() != 0) {
														EM_DBHelper.getEMDBHelper().getSQLDatabase().beginTransactionNonExclusive();
														EM_DBHelper.getEMDBHelper().delete("DingReply", "servicer_dingId = '" + sqlEscape(service_ding_msgId) + "'");
														EM_DBHelper.getEMDBHelper().getSQLDatabase().setTransactionSuccessful();
														EM_DBHelper.getEMDBHelper().getSQLDatabase().endTransaction();
													}
													
													
													EM_DBHelper.getEMDBHelper().getSQLDatabase().beginTransactionNonExclusive();
													try {
													// One DingWork row per receiver, each repeating the
													// ding-level fields; three receivers give three rows
													// sharing one service_ding_msgId.
													for(int i=0;i<dingRecivers.length();i++) {
														JSONObject obj = dingRecivers.getJSONObject(i);
														String confirm = ActivityUtil.getDataFromJson(obj, "confirm");
														String userid = ActivityUtil.getDataFromJson(obj, "userid");
														Map<String, String> datas = new HashMap<String, String>();
														datas.put("conversationid", conversationid);
														datas.put("messageId", messageId);
														datas.put("service_ding_msgId", service_ding_msgId);
														datas.put("ding_sendId", sendId);
														datas.put("ding_confirm", confirm);
														datas.put("ding_content", content);
														datas.put("ding_time", time);
														datas.put("ding_reciver", userid);
														EM_DBHelper.getEMDBHelper().insert("DingWork", datas);
													}
													
													// Each reply row takes its ding key from the reply's
													// own dingid field.
													for(int i=0;i<dingReplys.length();i++) {
														JSONObject obj = dingReplys.getJSONObject(i);
														Map<String, String> map = new HashMap<String, String>();
														map.put("reply_content", ActivityUtil.getDataFromJson(obj, "content"));
														map.put("reply_date", ActivityUtil.getDataFromJson(obj, "operate_date"));
														map.put("reply_user_id", ActivityUtil.getDataFromJson(obj, "userid"));
														map.put("servicer_dingId", ActivityUtil.getDataFromJson(obj, "dingid"));
														EM_DBHelper.getEMDBHelper().insert("DingReply", map);
													}
													// If an insert throws, this nested transaction ends
													// without being marked successful, which makes the
													// outer transaction roll back the deletes too; the
													// exception then reaches the exception callback.
													EM_DBHelper.getEMDBHelper().getSQLDatabase().setTransactionSuccessful();
													} finally {
														EM_DBHelper.getEMDBHelper().getSQLDatabase().endTransaction();
													}
													EM_DBHelper.getEMDBHelper().getSQLDatabase().setTransactionSuccessful();
													} finally {
														EM_DBHelper.getEMDBHelper().getSQLDatabase().endTransaction();
													}
													// The row on screen is not rebound here; the
													// has_confirmed label set before the request stays.
													return true;
												}
											}, new Callback<Boolean>() {

												@Override
												public void onCallback(Boolean pCallbackValue) {
													// On false the label returns to is_confirmed and a
													// short failure toast appears.
													if (!pCallbackValue) {
														holder.unsave.setText(context.getString(R.string.is_confirmed));
														Toast.makeText(
																context,
																"确认失败" ,
																Toast.LENGTH_SHORT)
																.show();
													}
												}
											}, new Callback<Exception>() {

												@Override
												public void onCallback(Exception pCallbackValue) {
													// The exception toast helper needs an Activity,
													// hence the cast of the captured context.
													holder.unsave.setText(context.getString(R.string.is_confirmed));
													ExceptionWorkAndToast.ExceptionToast((Activity)context, pCallbackValue);
												}
												
											},false,true);
										} catch (Exception e) {
											e.printStackTrace();
										}
										
									}
								});
								// Stops scanning once the current user's row has set the style.
								break;
							} else {
								holder.unsave.setVisibility(View.VISIBLE);
								// Already confirmed: the label is centered and shows
								// has_confirmed.
								holder.unsave.setGravity(Gravity.CENTER);
								holder.line.setVisibility(View.VISIBLE);
								holder.unsave.setText(context.getString(R.string.has_confirmed));
								break;
							}
						} else {
							//不在接受对象内
							//收进去  但是无线条   并且展示的是气泡
							holder.parent.setBackgroundResource(R.drawable.rc_ic_bubble_left);
							holder.unsave.setVisibility(View.GONE);
							holder.line.setVisibility(View.GONE);
						}
					}
				} else  {
					//未接收到钉，只展示气泡
					holder.parent.setBackgroundResource(R.drawable.rc_ic_bubble_left);
					holder.unsave.setVisibility(View.GONE);
					holder.line.setVisibility(View.GONE);
					
					// Only when the received message has no DingWork rows are the msg_id and
					// sender handed to checkReciveMsgReadStatus.
					ActivityUtil.checkReciveMsgReadStatus(msg_uuid,data.getSenderUserId());
				}
			}
			
			// Text and emoji are set after the ding styling in both directions, except when the
			// early return above has fired.
			holder.message.setText(content.getContent());
			
			AndroidEmoji.ensure((Spannable) holder.message.getText());
			
			holder.message.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					
					final MessageContent messageContent = data.getContent();
					final TextMessage msg = (TextMessage) messageContent;
					
					View view = View.inflate(context, R.layout.rong_conversation_popup, null);
					// Full-screen, focusable popup; tapping anywhere on its backdrop view
					// dismisses it.
					final PopupWindow pop = new PopupWindow(view, LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.MATCH_PARENT, true);
					
					view.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if(pop != null) {
								pop.dismiss();
							}
						}
					});
					
					pop.setOutsideTouchable(true);
					pop.setFocusable(true);
					// A non-null background drawable lets the popup react to outside touches and
					// the back key on older platform versions.
					pop.setBackgroundDrawable(new BitmapDrawable());
					
					view.findViewById(R.id.bt_delete_msg).setOnClickListener(
							new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									// Deletes by the UIMessage's message id through the IM client,
									// then closes the popup.
									int[] messageIds = { data.getMessageId()};
									RongIM.getInstance().getRongIMClient().deleteMessages(messageIds);
									pop.dismiss();
								}
							});
					
					// The create-ding entry is made visible only for sent messages with no
					// DingWork rows, whose text is not an emoji and when hasBing returns true.
					if(data.getMessageDirection() == Message.MessageDirection.SEND) {
						if(list == null || list.size() == 0) {
							boolean isemoji = AndroidEmoji.isEmoji(msg.getContent());
							
							if(!isemoji && ActivityUtil.hasBing()) {
								view.findViewById(R.id.ll_dingwork).setVisibility(View.VISIBLE);
							}
						}
					}
					
					view.findViewById(R.id.bt_copy_msg).setOnClickListener(
							new View.OnClickListener() {
								@SuppressWarnings("deprecation")
								@Override
								public void onClick(View view) {
									// The clipboard service is cast to the deprecated
									// android.content.ClipboardManager, whose setText copies plain
									// text.
									ClipboardManager copy = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
									copy.setText(msg.getContent());
									pop.dismiss();
								}
							});
					
					view.findViewById(R.id.bt_ding_work).setOnClickListener(
							new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									// The whole UIMessage is passed as an extra, and the result is
									// delivered to the hosting activity under DING_WORK_REQUEST.
									Intent intent = new Intent(context,AddDingWorkActivity.class);
									intent.putExtra("Message", data);
									((Activity) context).startActivityForResult(intent, DING_WORK_REQUEST);
									pop.dismiss();
								}
							});
					
					view.findViewById(R.id.bt_resend_msg).setOnClickListener(
							new View.OnClickListener() {

								@Override
								public void onClick(View view) {
									Intent intent = new Intent();
									intent.setClass(context, ResendListActivity.class);
									// The resend screen receives the message content, not the
									// UIMessage.
									intent.putExtra("content_msg", messageContent);
									context.startActivity(intent);
									pop.dismiss();
								}
							});
					
					//收藏
					final View ll_collection = view.findViewById(R.id.ll_collection);
					ll_collection.setVisibility(View.VISIBLE);
					view.findViewById(R.id.bt_collection_bt).setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// The sender id is cut at its first "|"; "123|abc" gives the user id
							// "123".
							String RYId = data.getSenderUserId();
							int len = RYId.indexOf("|");
							String userId = RYId.substring(0,len);
							final Map<String, String> mapData = new HashMap<String, String>();
							mapData.put("content", msg.getContent());
							mapData.put("favid", "");
							// Favorite payload: type "6", empty favid, and the sent time as a
							// decimal string of milliseconds.
							mapData.put("favtype", "6");
							mapData.put("msgobjname", data.getObjectName());
							mapData.put("senderid", userId);
							mapData.put("sendtime", "" + data.getSentTime());
							EMobileTask.doAsync(
									context, 
									null, 
									context.getString(R.string.doc_net_request), 
									new Callable<Boolean>() {
										@Override
										public Boolean call() throws Exception {
											// The upload runs as task work and is tagged with the
											// current contact id.
											return ActivityUtil.UpCollectionMsgData(mapData,Constants.contactItem.id);
										}
							},new Callback<Boolean>() {
								
								@Override
								public void onCallback(Boolean pCallbackValue) {
									// Success or failure, a toast is shown and the popup closed;
									// the exception callback does the same.
									if(pCallbackValue) {
										Toast.makeText(
												context, 
												context.getString(R.string.doc_favorite_success),
												Toast.LENGTH_SHORT).show();
									} else {
										Toast.makeText(
												context, 
												context.getString(R.string.collection_falied),
												Toast.LENGTH_SHORT).show();
									}
									pop.dismiss();
								}
							},new Callback<Exception>() {

								@Override
								public void onCallback(Exception pCallbackValue) {
									Toast.makeText(
											context, 
											context.getString(R.string.collection_falied),
											Toast.LENGTH_SHORT).show();
									pop.dismiss();
								}
								
							}, false, true);
						}
					});

					// Shown centered over the window that holds the popup's own view.
					pop.showAtLocation(view, Gravity.CENTER, 0, 0);
					
					try {
						// getCurrentFocus can return null when nothing has focus; the catch keeps
						// that from escaping the long click.
						InputMethodManager imm = (InputMethodManager) context
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						if (imm.isActive()) {
							imm.hideSoftInputFromWindow(
									((Activity) context).getCurrentFocus()
											.getWindowToken(),
									InputMethodManager.HIDE_NOT_ALWAYS);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					// Returning false leaves the long click unconsumed, so other long-click
					// handling on the view can still run.
					return false;
				}
			});
			
			// Counts ACTION_DOWN events in pairs and resets the counters after every second press;
			// returning false leaves touches to the link movement method and long-click handling.
			holder.message.setOnTouchListener(new View.OnTouchListener() {
				
				int count = 0;
				int firClick = 0;
				int secClick = 0;
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(event.getAction() == MotionEvent.ACTION_DOWN) {
						count ++ ;
						if(count == 1) {
							firClick = (int) System.currentTimeMillis();
						} else if(count == 2){
							secClick = (int) System.currentTimeMillis();
							if(secClick - firClick < 1000) {
								//不处理
							}
							count = 0;
							firClick = 0;
							secClick = 0;
						}
					}
					return false;
				}
			});
			
			//read status
			holder.tv_readstatus.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Only discussion conversations open the read detail; the msg_id is parsed
					// again from the extra, and a parse failure just skips the screen.
					if(data.getConversationType() == Conversation.ConversationType.DISCUSSION) {
						//已读 未读详情
						Intent intent = new Intent();
						try {
							String msg_uuid = ActivityUtil.getDataFromJson(new JSONObject(content.getExtra()), "msg_id");
							intent.putExtra("Msg_Only_UUID", msg_uuid);
	
							intent.setClass(context, MsgReadDetailActivity.class);
							context.startActivity(intent);
						} catch (Exception e) {}
					}
				}
			});
		}
	}
	
	// 转义SQL字符串字面量中的单引号
	private static String sqlEscape(String value) {
		// Doubling single quotes lets the value sit inside a '...' SQL literal; O'Neil becomes
		// O''Neil, and null stays null.
		return value == null ? null : value.replace("'", "''");
	}
	
	@Override
	public Spannable getContentSummary(TextMessage data) {
		// Summary for the conversation list with emoji converted; a null message or null content
		// gives null.
		if (data != null) {
			// 消息中可能包含表情
			if (data.getContent() != null) {
				return new SpannableString(AndroidEmoji.ensure(data.getContent()));
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * Item click and long click do nothing here; the long-press menu is attached to the message
	 * TextView in bindView instead.
	 */
	@Override
	public void onItemClick(View view, int position, TextMessage content,UIMessage message) {
		
	}

	@Override
	public void onItemLongClick(View arg0, int arg1, TextMessage arg2,UIMessage arg3) {
		
	}

	/**
	 * Views cached per row; unsave is the ding status label and line the divider image shown above
	 * it.
	 */
	class ViewHolder {
		View parent;
		ImageView line;
		TextView message;
		TextView unsave;
		TextView tv_readstatus;
	}
	
	/**
	 * Builds receivers from DingWork rows, looking up face URL and name for each, and keeps only
	 * those whose ding_confirm is "false".
	 */
	public List<ReciverItem> getUnReciverDatas(ArrayList<Map<String, String>> list) {
		List<ReciverItem> data = new ArrayList<ReciverItem>();
		
		for(Map<String, String> map : list) {
			ReciverItem item = new ReciverItem();
			item.userid = map.get("ding_reciver");
			item.confirm = map.get("ding_confirm");
			item.headUrl = SQLTransaction.getInstance().queryFaceUrlByID(item.userid);
			item.userName = SQLTransaction.getInstance().queryNameByID(item.userid);
			if(item.confirm.equals("false")) {
				data.add(item);
			}
		}
		return data;
	}
	
	/**
	 * Same mapping as getUnReciverDatas but keeps every row, in the list's newest-first order.
	 */
	public List<ReciverItem> getReciverDatas(ArrayList<Map<String, String>> list) {
		List<ReciverItem> data = new ArrayList<ReciverItem>();
		for(Map<String, String> map : list) {
			ReciverItem item = new ReciverItem();
			item.userid = map.get("ding_reciver");
			item.confirm = map.get("ding_confirm");
			item.headUrl = SQLTransaction.getInstance().queryFaceUrlByID(item.userid);
			item.userName = SQLTransaction.getInstance().queryNameByID(item.userid);
			data.add(item);
		}
		return data;
	}
}
