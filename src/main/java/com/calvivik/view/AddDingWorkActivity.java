/*
 * Creates a "ding" work item. It collects receivers, a reminder style and text, posts them to the
 * server, and stores the returned records in local tables. The screen has two modes. With the
 * "isFromCreate" extra it starts a fresh item, optionally seeded with one user id; without that
 * extra it works from a chat Message, shows that message's text read-only and preloads the
 * receivers who have not yet read it from MsgReadStatus. The receiver set lives in peoples, and
 * its ids are copied into hasSelectedIds to preselect people in the picker screens. That set is
 * replaced by initView, by onResume after a people pick, and by onActivityResult after the member
 * list. The sure button joins the ids and calls SetDatas2Service, which finishes the activity once
 * the request completes.
 */
package com.calvivik.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valberen.view.fragment.BaseDialogActivity;
import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.R;
import com.calvivik.view.AsynImage.cache.ImageLoader;
import com.calvivik.view.sqlite.EM_DBHelper;
import com.calvivik.view.sqlite.SQLTransaction;
import com.calvivik.view.task.Callback;
import com.calvivik.view.task.EMobileTask;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.Constants;
import com.calvivik.view.util.ExceptionWorkAndToast;
import com.calvivik.view.util.StringUtil;
import com.calvivik.view.widget.RoundImageView;
import com.google.gson.Gson;

import io.rong.imlib.model.Message;
import io.rong.message.TextMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One onClick serves every clickable view that initView registers, switching on the view id.
 */
public class AddDingWorkActivity extends BaseDialogActivity implements View.OnClickListener {
	private TextView tv_remind_style;
	/**
	 * Holds the last style returned by DingWorkRemindActivity. The label tv_remind_style, not this
	 * field, is what SetDatas2Service reads to pick noticetype.
	 */
	private String remind_style;
	private ImageView iv_member_down_line;
	private TextView tv_ding_work_total;
	private EditText inputEdit;
	private RelativeLayout rl_ding_work_content;
	// 提醒方式请求码
	private static final int SET_REMIND_STYLE = 1010;
	//钉工作人员请求码
	private static final int DING_WORK_MEMBERS = 1011;
	private Intent intent;
	/**
	 * msg and txtmsg are only filled when the launching intent has no "isFromCreate" extra.
	 */
	private Message msg;
	private TextMessage txtmsg;
	private boolean isFromCreate;
	private String userCardId;
	/**
	 * The "msg_id" value from the TextMessage extra JSON, used as the MsgReadStatus lookup key.
	 */
	private String msgUUID;
	/**
	 * Six fixed avatar slots; slot N shows the Nth receiver id in ShowDingWorkMember.
	 */
	private LinearLayout ll_NO1,ll_NO2,ll_NO3,ll_NO4,ll_NO5,ll_NO6;
	private RoundImageView rI_NO1,rI_NO2,rI_NO3,rI_NO4,rI_NO5,rI_NO6;
	private TextView tv_NO1_name,tv_NO2_name,tv_NO3_name,tv_NO4_name,tv_NO5_name,tv_NO6_name;
	/**
	 * The receiver set sent on sure; each map has at least an "ID" key.
	 */
	private ArrayList<Map<String, String>> peoples;
	/**
	 * Receiver ids passed as preselection to ShowDiscussionMemberActivity and
	 * ChatSelectPeopleActivity; ShowDingWorkMember rewrites it to match what is shown.
	 */
	private ArrayList<String> hasSelectedIds = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_ding_work_activity);
		intent = getIntent();
		// The presence of the extra, not its value, chooses between create mode and message mode.
		if(intent.hasExtra("isFromCreate")){
				isFromCreate = intent.getBooleanExtra("isFromCreate", false);
			if(intent.hasExtra("People_Card_Bing")){
				userCardId = intent.getStringExtra("People_Card_Bing");
			}
		}else{
			// Message mode needs a "Message" parcelable whose content is a TextMessage.
			msg = intent.getParcelableExtra("Message");
			txtmsg = (TextMessage) msg.getContent();
			try {
				// If the extra is not valid JSON, msgUUID stays null, and the later queries then
				// compare against the text "null" because of String.valueOf.
				msgUUID = ActivityUtil.getDataFromJson(new JSONObject(txtmsg.getExtra()), "msg_id");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Cleared before initView, because initView may refill it through ShowDingWorkMember.
		hasSelectedIds.clear();
		initView();
	}


	private void initView() {
		TextView title = (TextView) findViewById(R.id.title);
		TextView sure = (TextView) findViewById(R.id.sure);
		TextView top_back = (TextView) findViewById(R.id.top_back);
		tv_remind_style = (TextView) findViewById(R.id.tv_remind_style);
		RelativeLayout rl_warmming_style = (RelativeLayout) findViewById(R.id.rl_warmming_style); 
		rl_warmming_style.setOnClickListener(this);
		RelativeLayout rl_receiver = (RelativeLayout) findViewById(R.id.rl_receiver);
		top_back.setOnClickListener(this);
		rl_receiver.setOnClickListener(this);
		inputEdit = (EditText) findViewById(R.id.input_edittext);
		rl_ding_work_content = (RelativeLayout) findViewById(R.id.rl_ding_work_content);
		// Create mode keeps the text editable and hides the receiver panel unless a user card id
		// was passed in.
		if(isFromCreate){
			inputEdit.setFocusable(true);
			if(StringUtil.isEmpty(userCardId)){
				rl_ding_work_content.setVisibility(View.GONE);
			}
		}else{
			// In message mode the reminder label starts as the sms_to string and the message text
			// cannot be edited.
			tv_remind_style.setText(getResources().getString(R.string.sms_to));
			inputEdit.setText(txtmsg.getContent());
			inputEdit.setFocusable(false);

		}
		sure.setOnClickListener(this);
		sure.setVisibility(View.VISIBLE);
		title.setText(getResources().getString(R.string.create_nail_work));
		rl_ding_work_content.setOnClickListener(this);
		iv_member_down_line = (ImageView) findViewById(R.id.iv_member_down_line);
		tv_ding_work_total = (TextView) findViewById(R.id.tv_ding_work_total);
		ll_NO1 = (LinearLayout) findViewById(R.id.ll_NO1);
		ll_NO2 = (LinearLayout) findViewById(R.id.ll_NO2);
		ll_NO3 = (LinearLayout) findViewById(R.id.ll_NO3);
		ll_NO4 = (LinearLayout) findViewById(R.id.ll_NO4);
		ll_NO5 = (LinearLayout) findViewById(R.id.ll_NO5);
		ll_NO6 = (LinearLayout) findViewById(R.id.ll_NO6);
		rI_NO1 = (RoundImageView) findViewById(R.id.RI_NO1);
		tv_NO1_name = (TextView) findViewById(R.id.tv_NO1_name);
		rI_NO2 = (RoundImageView) findViewById(R.id.RI_NO2);
		tv_NO2_name = (TextView) findViewById(R.id.tv_NO2_name);
		rI_NO3 = (RoundImageView) findViewById(R.id.RI_NO3);
		tv_NO3_name = (TextView) findViewById(R.id.tv_NO3_name);
		rI_NO4 = (RoundImageView) findViewById(R.id.RI_NO4);
		tv_NO4_name = (TextView) findViewById(R.id.tv_NO4_name);
		rI_NO5 = (RoundImageView) findViewById(R.id.RI_NO5);
		tv_NO5_name = (TextView) findViewById(R.id.tv_NO5_name);
		rI_NO6 = (RoundImageView) findViewById(R.id.RI_NO6);
		tv_NO6_name = (TextView) findViewById(R.id.tv_NO6_name);
		// In message mode the panel is shown first; initDingReciver hides it again if every
		// receiver has already read the message.
		if(!isFromCreate){
			rl_ding_work_content.setVisibility(View.VISIBLE);
			iv_member_down_line.setVisibility(View.VISIBLE);
			initDingReciver();
		}else{
			// A preset user becomes the only receiver; for example, userCardId "42" gives peoples
			// [{ID=42}], one avatar slot, and the count label "1" plus the plural word.
			if(!StringUtil.isEmpty(userCardId)){
				rl_ding_work_content.setVisibility(View.VISIBLE);
				iv_member_down_line.setVisibility(View.VISIBLE);
				peoples = new ArrayList<Map<String, String>>();
				peoples.clear();
				ArrayList<Map<String, String>> datas = new ArrayList<Map<String, String>>();
				Map<String, String> map = new HashMap<String, String>();
				map.put("ID", userCardId);
				datas.add(map);
				peoples.addAll(datas);
				ShowDingWorkMember(datas);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Opens the current member list; the edited list comes back with result code 2020 in
		// onActivityResult.
		case R.id.rl_ding_work_content:
			Intent dingIntent = new Intent(this,ShowDiscussionMemberActivity.class);
			dingIntent.putStringArrayListExtra("dingMemIds", hasSelectedIds);
			startActivityForResult(dingIntent, DING_WORK_MEMBERS);
			break;
		case R.id.rl_receiver:
			// For a chat message, the preselection is recomputed as receivers minus readers, using
			// the same read-status row that initDingReciver uses.
			if(msg != null){
				// 转义单引号，防止SQL注入
				String Readsql ="select * from MsgReadStatus where msg_only_uuid = '"+String.valueOf(msgUUID).replace("'", "''")+"' ";
				ArrayList<Map<String, String>> readData = EM_DBHelper.getEMDBHelper().queryBySql(Readsql);
				if(readData != null && readData.size() != 0){
					String ReadIds = readData.get(0).get("has_read_user_ids");
					String ReciverIds = readData.get(0).get("msg_reciver_ids");
					Gson gson = new Gson();
					// Each stored entry is "id|otherId"; Gson yields a plain List, which is cast
					// to List<String> here.
					List<String> ReciverList = gson.fromJson(ReciverIds, List.class);
					List<String> ReadList = gson.fromJson(ReadIds, List.class);
					if(ReciverList == null)
						ReciverList = new ArrayList<String>();
					if(ReadList != null)
						ReciverList.removeAll(ReadList);
					hasSelectedIds.clear();
					for (String RongId : ReciverList) {
						// Keeps the part before "|"; for example, "17|abc" gives "17". An entry
						// without "|" gives indexOf -1, and substring then throws.
						int indexOf = RongId.indexOf("|");
						String id = RongId.substring(0, indexOf);
						hasSelectedIds.add(id);
					}
				}
			}
			// Started without a result code; the selection made there is picked up in onResume
			// when the operationStatus preference is "0".
			Intent intent = new Intent(this,ChatSelectPeopleActivity.class);
			if(hasSelectedIds != null || hasSelectedIds.size() != 0)
				intent.putStringArrayListExtra("selectedIDs", hasSelectedIds);
			// In message mode the picker is limited to the chat's group, using the message's
			// target id and conversation type.
			if(!isFromCreate){ 
				intent.putExtra("isSelectGroup", true);
				intent.putExtra("targetId", msg.getTargetId());
				intent.putExtra("ConversationType", msg.getConversationType());
			}
			startActivity(intent);
			break;
		case R.id.rl_warmming_style:
			// Sends the current label so the remind screen can show it; the choice returns with
			// result code 2323.
			Intent RemindIntent = new Intent(this,DingWorkRemindActivity.class);
			RemindIntent.putExtra("remind_style", tv_remind_style.getText().toString());
			startActivityForResult(RemindIntent, SET_REMIND_STYLE);
			break;
		case R.id.top_back:
			hasSelectedIds.clear();
			AddDingWorkActivity.this.finish();
			break;
		case R.id.sure:
			// Nothing is sent without at least one receiver.
			if(peoples == null || peoples.isEmpty()){
				ActivityUtil.DisplayToast(this ,getString(R.string.selected_none));
			}else{
				StringBuilder sb = new StringBuilder();
				for (Map<String,String> selectMap : peoples) {
					String selectId = selectMap.get("ID");
					sb.append(selectId);
					sb.append(",");
				}
				// Drops the trailing comma; ids 3 and 8 build "3,8," and become "3,8". The empty
				// check above guarantees at least one character to drop.
				String receiverids = sb.substring(0, sb.length()-1);
				if(isFromCreate){
					String inputTxt = inputEdit.getText().toString();
					// Create mode needs typed text; an empty field shows a toast and sends
					// nothing.
					if(ActivityUtil.isNull(inputTxt)){
						DisplayToast(getResources().getString(R.string.content_is_empty));
						return;
					}
					SetDatas2Service(inputTxt,null,null,receiverids);
				}else{
					// Message mode re-reads msg_id from the extra and uses the conversation target
					// id as scopeid; any parse error is only printed, and nothing is sent.
					TextMessage txtMsg;
					try {
						txtMsg = (TextMessage) msg.getContent();
						JSONObject obj = new JSONObject(txtMsg.getExtra());
						String udid = ActivityUtil.getDataFromJson(obj, "msg_id");
						SetDatas2Service(txtmsg.getContent(), msg.getTargetId(), udid,receiverids);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			break;
		default:
			break;
		}
	}


	@Override
	protected void onResume() {
		super.onResume();
		// The default "2" means no pending selection; only "0" triggers a reload.
		String operationStatus = EMobileApplication.mPref.getString("operationStatus", "2");
		if("0".equals(operationStatus)){
			EMobileTask.doAsync(this,null,"添加人员中",new Callable<ArrayList<Map<String, String>>>() {
				@Override
				public ArrayList<Map<String, String>> call() throws Exception {
					// Runs off the UI thread and replaces peoples with the rows selected in
					// SelectedOrder.
					peoples = SQLTransaction.getInstance().selectedList("SelectedOrder");
					if(peoples != null) {
						// Each selected person is moved into RecentBrowse by deleting any row with
						// that ID and then inserting the row again, all inside one transaction.
						EM_DBHelper.getEMDBHelper().getSQLDatabase().beginTransactionNonExclusive();
						for (Map<String, String> map : peoples) {
							// recodeId is removed before the insert so that column is not copied
							// into RecentBrowse.
							map.remove("recodeId");
							EM_DBHelper.getEMDBHelper().delete("RecentBrowse", "ID=" + map.get("ID"));
							EM_DBHelper.getEMDBHelper().insert("RecentBrowse", map);
						}
						EM_DBHelper.getEMDBHelper().getSQLDatabase().setTransactionSuccessful();
						EM_DBHelper.getEMDBHelper().getSQLDatabase().endTransaction();
						// Marks the recent list as changed for other screens that read
						// shouldUpdeRecent.
						EMobileApplication.mPref.edit().putBoolean("shouldUpdeRecent", true).commit();
					}
					// Clears the selection flags so the next pick starts empty.
					SQLTransaction.getInstance().resetPeopleUnseletect();
					return peoples;
				}
			},new Callback<ArrayList<Map<String,String>>>() {

				@Override
				public void onCallback(ArrayList<Map<String, String>> result) {
					// An empty or null result hides the receiver panel.
					if(result != null && result.size() != 0){
						rl_ding_work_content.setVisibility(View.VISIBLE);
						iv_member_down_line.setVisibility(View.VISIBLE);
						ShowDingWorkMember(result);
					}else{
						rl_ding_work_content.setVisibility(View.GONE);
						iv_member_down_line.setVisibility(View.GONE);
					}
					// Set back to "2" so the reload runs once per pick and not on every resume.
					EMobileApplication.mPref.edit().putString("operationStatus", "2").commit();
				}
			}, new Callback<Exception>() {

				// Failures in the background load are not shown to the user.
				@Override
				public void onCallback(Exception pCallbackValue) {
				}
			},false,true);
		}
	}

	protected void ShowDingWorkMember(ArrayList<Map<String, String>> result) {
		List<String> userIds = new ArrayList<String>();
		for (Map<String, String> map : result) {
			String id = map.get("ID");
			userIds.add(id);
		}
		// All six slots are hidden first, so slots left from a longer earlier list do not remain
		// visible.
		ll_NO1.setVisibility(View.INVISIBLE);
		ll_NO2.setVisibility(View.INVISIBLE);
		ll_NO3.setVisibility(View.INVISIBLE);
		ll_NO4.setVisibility(View.INVISIBLE);
		ll_NO5.setVisibility(View.INVISIBLE);
		ll_NO6.setVisibility(View.INVISIBLE);
		hasSelectedIds.clear();
		hasSelectedIds.addAll(userIds);
		// The count covers every id, even those past the sixth slot; for 3 ids the label is "3"
		// followed by the plural word for that quantity.
		tv_ding_work_total.setText(userIds.size()+getResources().getQuantityString(R.plurals.person_or_persons, userIds.size()));
		// From one to five ids fill exactly that many slots in order.
		if(userIds.size() > 0 && userIds.size() < 6){
			switch (userIds.size()) {
			case 1:
				ll_NO1.setVisibility(View.VISIBLE);
				rI_NO1.setVisibility(View.VISIBLE);
				ShowMemberHead(userIds.get(0), rI_NO1,tv_NO1_name);
				break;
			case 2:
				ll_NO1.setVisibility(View.VISIBLE);
				ll_NO2.setVisibility(View.VISIBLE);
				rI_NO1.setVisibility(View.VISIBLE);
				rI_NO2.setVisibility(View.VISIBLE);
				ShowMemberHead(userIds.get(0), rI_NO1,tv_NO1_name);
				ShowMemberHead(userIds.get(1), rI_NO2,tv_NO2_name);
				break;
			case 3:
				ll_NO1.setVisibility(View.VISIBLE);
				ll_NO2.setVisibility(View.VISIBLE);
				ll_NO3.setVisibility(View.VISIBLE);
				rI_NO1.setVisibility(View.VISIBLE);
				rI_NO2.setVisibility(View.VISIBLE);
				rI_NO3.setVisibility(View.VISIBLE);
				ShowMemberHead(userIds.get(0), rI_NO1,tv_NO1_name);
				ShowMemberHead(userIds.get(1), rI_NO2,tv_NO2_name);
				ShowMemberHead(userIds.get(2), rI_NO3,tv_NO3_name);
				break;
			case 4:
				ll_NO1.setVisibility(View.VISIBLE);
				ll_NO2.setVisibility(View.VISIBLE);
				ll_NO3.setVisibility(View.VISIBLE);
				ll_NO4.setVisibility(View.VISIBLE);
				rI_NO1.setVisibility(View.VISIBLE);
				rI_NO2.setVisibility(View.VISIBLE);
				rI_NO3.setVisibility(View.VISIBLE);
				rI_NO4.setVisibility(View.VISIBLE);
				ShowMemberHead(userIds.get(0), rI_NO1,tv_NO1_name);
				ShowMemberHead(userIds.get(1), rI_NO2,tv_NO2_name);
				ShowMemberHead(userIds.get(2), rI_NO3,tv_NO3_name);
				ShowMemberHead(userIds.get(3), rI_NO4,tv_NO4_name);
				break;
			case 5:
				ll_NO1.setVisibility(View.VISIBLE);
				ll_NO2.setVisibility(View.VISIBLE);
				ll_NO3.setVisibility(View.VISIBLE);
				ll_NO4.setVisibility(View.VISIBLE);
				ll_NO5.setVisibility(View.VISIBLE);
				rI_NO1.setVisibility(View.VISIBLE);
				rI_NO2.setVisibility(View.VISIBLE);
				rI_NO3.setVisibility(View.VISIBLE);
				rI_NO4.setVisibility(View.VISIBLE);
				rI_NO5.setVisibility(View.VISIBLE);
				ShowMemberHead(userIds.get(0), rI_NO1,tv_NO1_name);
				ShowMemberHead(userIds.get(1), rI_NO2,tv_NO2_name);
				ShowMemberHead(userIds.get(2), rI_NO3,tv_NO3_name);
				ShowMemberHead(userIds.get(3), rI_NO4,tv_NO4_name);
				ShowMemberHead(userIds.get(4), rI_NO5,tv_NO5_name);
				break;
			default:
				break;
			}
		}else if(userIds.size() > 5){
			ll_NO1.setVisibility(View.VISIBLE);
			ll_NO2.setVisibility(View.VISIBLE);
			ll_NO3.setVisibility(View.VISIBLE);
			ll_NO4.setVisibility(View.VISIBLE);
			ll_NO5.setVisibility(View.VISIBLE);
			ll_NO6.setVisibility(View.VISIBLE);
			rI_NO1.setVisibility(View.VISIBLE);
			rI_NO2.setVisibility(View.VISIBLE);
			rI_NO3.setVisibility(View.VISIBLE);
			rI_NO4.setVisibility(View.VISIBLE);
			rI_NO5.setVisibility(View.VISIBLE);
			rI_NO6.setVisibility(View.VISIBLE);
			ShowMemberHead(userIds.get(0), rI_NO1,tv_NO1_name);
			ShowMemberHead(userIds.get(1), rI_NO2,tv_NO2_name);
			ShowMemberHead(userIds.get(2), rI_NO3,tv_NO3_name);
			ShowMemberHead(userIds.get(3), rI_NO4,tv_NO4_name);
			ShowMemberHead(userIds.get(4), rI_NO5,tv_NO5_name);
			ShowMemberHead(userIds.get(5), rI_NO6,tv_NO6_name);
		}
	}


	/**
	 * 显示成员的头像
	 * @param object 成员id
	 * @param headview 头像控件
	 * @param headName 姓名控件
	 */
	protected void ShowMemberHead(Object object, RoundImageView headview, TextView headName) {
		// The argument must be a String id; its name and face path are looked up locally.
		String id = (String) object;
		String name  = SQLTransaction.getInstance().queryNameByID(id);
		String faceUrl  = SQLTransaction.getInstance().queryFaceUrlByID(id);
		// The picture URL is built by replacing "client" in the server address with "downloadpic"
		// and requesting the thumbnail of faceUrl.
		String imageUrl = Constants.serverAdd.replace("client", "downloadpic")+"?url="+faceUrl+"&thumbnail=1";
		ImageLoader.getInstance(this).DisplayImage(imageUrl, headview, false);
		headName.setText(name);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 2323 carries the chosen reminder style, which then drives noticetype when
		// posting.
		if(requestCode == SET_REMIND_STYLE && resultCode == 2323){
			remind_style = data.getStringExtra("remind_style");
			tv_remind_style.setText(remind_style);
		}
		// Result code 2020 carries the ids that remain selected; they become the new receiver set.
		if(requestCode == DING_WORK_MEMBERS && resultCode == 2020){
			ArrayList<String> deleteDingMembers = data.getStringArrayListExtra("deleteDingMember");
			ArrayList<Map<String, String>> datas = new ArrayList<Map<String,String>>();
			// An empty list hides the panel and clears peoples, so sure then reports that nobody
			// is selected.
			if(deleteDingMembers.size() == 0){
				rl_ding_work_content.setVisibility(View.GONE);
				iv_member_down_line.setVisibility(View.GONE);
				peoples.clear();
			}else{
				for (String userid : deleteDingMembers) {
					Map<String, String> map = new HashMap<String, String>();
					map.put("ID", userid);
					datas.add(map);
				}
				peoples.clear();
				peoples.addAll(datas);
				// Avatars and names are blanked here because ShowDingWorkMember only hides the
				// containers and leaves old names in place.
				rI_NO1.setVisibility(View.INVISIBLE);
				tv_NO1_name.setText("");
				rI_NO2.setVisibility(View.INVISIBLE);
				tv_NO2_name.setText("");
				rI_NO3.setVisibility(View.INVISIBLE);
				tv_NO3_name.setText("");
				rI_NO4.setVisibility(View.INVISIBLE);
				tv_NO4_name.setText("");
				rI_NO5.setVisibility(View.INVISIBLE);
				tv_NO5_name.setText("");
				rI_NO6.setVisibility(View.INVISIBLE);
				tv_NO6_name.setText("");
				ShowDingWorkMember(datas);
			}
		}
	}
	
	/**
	 * 把数据保存到服务器
	 * @param content 消息内容 
	 * @param scopeid  消息发送至的目标id(如果是在聊天窗体中点钉，该参数为会话id  0)
	 * @param msgId    消息的唯一标识  （即TextMessage里面extra里面的id）
	 * @param ReceiversIs 钉工作接收者id
	 */
	public void SetDatas2Service(final String content,final String scopeid,final String msgId,final String ReceiversIs) {
		// Posts in the background; the Boolean result chooses the success or failure toast, and
		// exceptions go to the third callback.
		EMobileTask.doAsync(this,null,getString(R.string.doc_net_request),new Callable<Boolean>(){

			@Override
			public Boolean call() throws Exception {
				JSONObject json = new JSONObject();
				// The endpoint is the server address with "/client.do" removed, followed by the
				// ding plugin path.
				String url = Constants.serverAdd.replace("/client.do", "")+"/mobile/plugin/ding/postjson.jsp";
				NameValuePair para = new BasicNameValuePair("content", content);
				NameValuePair para0 = new BasicNameValuePair("scopeid", scopeid);
				NameValuePair para1 = new BasicNameValuePair("messageid", msgId);
				NameValuePair para2 = new BasicNameValuePair("dingRecivers",ReceiversIs);
				NameValuePair para3 = new BasicNameValuePair("method","create");
				NameValuePair para4;
				// noticetype is "0" only when the label equals the in_application string; any
				// other label, including sms_to, sends "1".
				if(tv_remind_style.getText().toString().equals(getString(R.string.in_application))){
					para4 = new BasicNameValuePair("noticetype","0");
				}else{
					para4 = new BasicNameValuePair("noticetype","1");
				}
				json = EMobileApplication.mClient.postAndGetJson(url, para,para0,para1,para2,para3,para4);
				// A null response becomes false and shows the failure toast.
				if (json == null)
					return false;
				else{
					// A missing key throws JSONException, which the error callback reports.
					JSONObject dingObj = json.getJSONObject("ding");
					String content = dingObj.getString("content");
					JSONArray ReciversArray = dingObj.getJSONArray("dingRecivers");
					JSONArray ReplysArray = dingObj.getJSONArray("dingReplys");
					String dingId = dingObj.getString("id");
					String messageId = dingObj.getString("messageid");
					String operateDate = dingObj.getString("operateDate");
					String replyUpdate = dingObj.getString("replyUpdate");
					String conversationId = dingObj.getString("scopeid");
					String sendId = dingObj.getString("sendid");
					// The receiver rows and reply rows are written in one transaction; the finally
					// block ends it, so a throw rolls back every insert.
					EM_DBHelper.getEMDBHelper().getSQLDatabase().beginTransactionNonExclusive();
					try {
					// One DingWork row is written per receiver, and each repeats the shared ding
					// fields with that receiver's confirm flag.
					for (int i = 0; i < ReciversArray.length(); i++) {
						JSONObject jsonObject = ReciversArray.getJSONObject(i);
						String confirm = jsonObject.getString("confirm");
						String ReceiverId = jsonObject.getString("userid");
						Map<String, String> map = new HashMap<>();
						map.put("conversationid", conversationId);
						map.put("messageId", messageId);
						map.put("service_ding_msgId", dingId);
						map.put("ding_sendId", sendId);
						map.put("ding_confirm", confirm);
						map.put("ding_content", content);
						map.put("ding_time", operateDate);
						map.put("ding_reciver", ReceiverId);
						EM_DBHelper.getEMDBHelper().insert("DingWork", map);
					}
					// Every reply in the response is stored in DingReply and linked by the server
					// ding id.
					for (int i = 0; i < ReplysArray.length(); i++) {
						JSONObject jsonObject = ReplysArray.getJSONObject(i);
						Map<String, String> map = new HashMap<>();
						map.put("reply_content", jsonObject.getString("content"));
						map.put("reply_date", jsonObject.getString("operate_date"));
						map.put("reply_user_id", jsonObject.getString("userid"));
						map.put("servicer_dingId", jsonObject.getString("dingid"));
						EM_DBHelper.getEMDBHelper().insert("DingReply", map);
					}
					EM_DBHelper.getEMDBHelper().getSQLDatabase().setTransactionSuccessful();
					} finally {
						EM_DBHelper.getEMDBHelper().getSQLDatabase().endTransaction();
					}
				}
				return true;
			}
		}, new Callback<Boolean>() {
			@Override
			public void onCallback(Boolean result) {
				// The screen finishes after either toast. In message mode, success also returns
				// result code 5555 with the receiver count.
				if (result == false){
					DisplayToast(getString(R.string.create_Bing_faile));
				}else{
					DisplayToast(getString(R.string.create_Bing_success));
					if(!isFromCreate){
						Intent intentsure = new Intent();
						intentsure.putExtra("dingMembers", peoples.size());
						AddDingWorkActivity.this.setResult(5555, intentsure);
					}
				}
				AddDingWorkActivity.this.finish();
			}
		},new Callback<Exception>() {
			@Override
			public void onCallback(Exception pCallbackValue) {
				// On an exception a toast is shown and the activity stays open.
				ExceptionWorkAndToast.ExceptionToast(AddDingWorkActivity.this, pCallbackValue);
			}
		},false,true);
	}
	
	/**
	 * Fills the receiver set with those who have not read the message, leaving out the current
	 * user.
	 */
	public void initDingReciver() {
	if(msg != null){
		// 转义单引号，防止SQL注入
		String Readsql ="select distinct has_read_user_ids,msg_reciver_ids from MsgReadStatus where msg_only_uuid = '"+String.valueOf(msgUUID).replace("'", "''")+"' ";
		ArrayList<Map<String, String>> readData = EM_DBHelper.getEMDBHelper().queryBySql(Readsql);
		if(readData != null && readData.size() != 0){
			String ReadIds = readData.get(0).get("has_read_user_ids");
			String ReciverIds = readData.get(0).get("msg_reciver_ids");
			Gson gson = new Gson();
			List<String> ReciverList = gson.fromJson(ReciverIds, List.class);
			List<String> ReadList = gson.fromJson(ReadIds, List.class);
			if(ReciverList == null)
				ReciverList = new ArrayList<String>();
			if(ReadList != null && ReciverList != null)
				ReciverList.removeAll(ReadList);
			// The current user's entry is contactItem.id plus "|" plus the "ryudid" preference.
			// For example, receivers ["1|a","2|b","3|c"], read ["2|b"] and self "3|c" leave
			// ["1|a"], so the receiver ID is 1.
			if(ReciverList.contains(Constants.contactItem.id+"|"+EMobileApplication.mPref.getString("ryudid", "")))
				ReciverList.remove(Constants.contactItem.id+"|"+EMobileApplication.mPref.getString("ryudid", ""));
			ArrayList<Map<String, String>> datas = new ArrayList<Map<String,String>>();
			for (String RongId : ReciverList) {
				int indexOf = RongId.indexOf("|");
				String id = RongId.substring(0, indexOf);
				Map<String, String> map = new HashMap<String, String>();
				map.put("ID", id);
				datas.add(map);
			}
			// If nobody is left, peoples stays unset and the panel is hidden, so sure shows the
			// selected_none toast.
			if(datas.size() == 0){
				rl_ding_work_content.setVisibility(View.GONE);
				iv_member_down_line.setVisibility(View.GONE);
			}else{
				peoples = new ArrayList<Map<String, String>>();
				peoples.clear();
				peoples.addAll(datas);
				ShowDingWorkMember(datas);
			}
		}
	  }
	}
}
