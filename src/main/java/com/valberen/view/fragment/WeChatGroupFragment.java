/*
 * Shows one XMPP group's chat and sends text to it. onActivityCreated reads the "room" argument,
 * sets the title and fills dataList with the group's stored messages. ChatAdapter draws those
 * rows. send builds a message row, wraps the text in TextFlow markup and sends it to the room's
 * MultiUserChat. Pass or fail, it stores the row in MessageRecord and appends it to dataList so it
 * shows at once. The position, image, voice and list-selection callbacks do nothing here.
 */
package com.valberen.view.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calvivik.pad.R;
import com.calvivik.pad.WorkCenterPadActivity;
import com.calvivik.view.bean.ChatGroupBean;
import com.calvivik.view.sqlite.SQLTransaction;
import com.calvivik.view.util.Constants;
import com.calvivik.view.util.StringUtil;
import com.calvivik.view.xmpp.XmppGroups;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.util.Base64Encoder;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * The chat of an XMPP group ("room" argument, a ChatGroupBean): the group's stored messages, and
 * text typed here sent to the group's room and stored as sent rows, as the person chat does.
 */
public class WeChatGroupFragment extends ChatBaseFragment {
	/**
	 * Kept from onCreateView because onActivityCreated looks its children up through it and
	 * getMainView returns it.
	 */
	private View mainView;
	private ChatGroupBean chatGroupBean;
	private String groupId;
	private EditText contentEditText;
	private ListView chatListView;
	/**
	 * The one list shared by ChatAdapter and send. It is cleared and refilled on each
	 * onActivityCreated, and send appends to it.
	 */
	private final ArrayList<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
	private ChatAdapter chatAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mainView = inflater.inflate(R.layout.we_chat_group, null);
		return mainView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The arguments must carry a ChatGroupBean under "room"; groupId then keys both the stored
		// messages and the room lookup.
		chatGroupBean = (ChatGroupBean) getArguments().getSerializable("room");
		groupId = chatGroupBean.getGroupId();
		TextView titleView = (TextView) mainView.findViewById(R.id.text_wechat_top_middle);
		String subject = chatGroupBean.getSubject();
		// A subject is used only if it has non-blank text, and it is shown trimmed. For example,
		// the subject "  " falls back to the group name.
		titleView.setText(subject != null && subject.trim().length() > 0 ? subject.trim() : chatGroupBean.getGroupName());
		mainView.findViewById(R.id.btn_wechat_top_leftBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back only removes this pane when the host is WorkCenterPadActivity; in any other
				// host it does nothing.
				if (activity instanceof WorkCenterPadActivity) {
					((WorkCenterPadActivity) activity).removeRightFragMent(WeChatGroupFragment.this);
				}
			}
		});
		contentEditText = (EditText) mainView.findViewById(R.id.et_sendmessage);
		mainView.findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String text = contentEditText.getText().toString();
				// Text that is only whitespace is not sent and stays in the field. Other text is
				// sent untrimmed.
				if (text.trim().length() > 0) {
					send(text);
				}
			}
		});
		chatListView = (ListView) mainView.findViewById(R.id.wechat_list);
		chatAdapter = new ChatAdapter();
		chatListView.setAdapter(chatAdapter);
		dataList.clear();
		// Loads the stored rows for this group and the current user, then scrolls to the last row.
		dataList.addAll(SQLTransaction.getInstance().getContent(groupId, -1, Constants.lowerUser()));
		chatAdapter.notifyDataSetChanged();
		chatListView.setSelection(dataList.size() - 1);
	}

	@Override
	public View getMainView() {
		return mainView;
	}

	@Override
	public void send(String contentString) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("uuid", StringUtil.getUid());
		map.put("create_date", StringUtil.getCurrentDateString("yyyy-MM-dd HH:mm:ss"));
		map.put("content_type", "0");
		map.put("content", contentString);
		map.put("contact_id", groupId);
		map.put("receive_login_id", Constants.lowerUser());
		map.put("from_login_id", Constants.lowerUser());
		// A create_type of "1" marks the row as one's own, which ChatAdapter uses to right-align
		// it; both login ids are the current user.
		map.put("create_type", "1");
		try {
			// The text is HTML-escaped so that characters such as < or & cannot break the
			// surrounding TextFlow markup.
			String content = "<TextFlow color=\"#000000\" fontFamily=\"Microsoft YaHei\" fontSize=\"14\" fontStyle=\"normal\" fontWeight=\"normal\" textDecoration=\"none\" whiteSpaceCollapse=\"preserve\" version=\"3.0.0\" xmlns=\"http://ns.adobe.com/textLayout/2008\"><span>"
					+ TextUtils.htmlEncode(contentString) + "</span></TextFlow>";
			MultiUserChat muChat = XmppGroups.getGroups().getMuChatByID(groupId);
			// The payload is the base64 of the markup, then the literal separator "|[|(time)|]|",
			// then the same create_date string that is stored with the row.
			muChat.sendMessage(Base64Encoder.getInstance().encode(content) + "|[|(time)|]|" + map.get("create_date"));
			map.put("send_status", "0");
		} catch (Exception e) {
			e.printStackTrace();
			map.put("send_status", "1");
		}
		// The field is cleared whether or not the send succeeded.
		contentEditText.setText("");
		SQLTransaction.getInstance().insert("MessageRecord", map);
		dataList.add(map);
		chatAdapter.notifyDataSetChanged();
		chatListView.setSelection(dataList.size() - 1);
	}

	@Override
	public void sendPosition(String positison, String latLon) {
	}

	@Override
	public void sendImage(String imagePath) {
	}

	@Override
	public void sendVoice(String imagePath) {
	}

	@Override
	public void onListItemSelected(String value, int number) {
	}

	/** One row a message: who and when, then the text; own messages are right aligned. */
	private class ChatAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return dataList.size();
		}

		@Override
		public Object getItem(int position) {
			return dataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are reused, so every view is reset below, gravity included; otherwise a
			// recycled row would keep the previous message's alignment.
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.we_chat_group_item, null);
			}
			Map<String, String> row = dataList.get(position);
			boolean mine = "1".equals(row.get("create_type"));
			TextView info = (TextView) convertView.findViewById(R.id.tv_time);
			TextView text = (TextView) convertView.findViewById(R.id.content_text);
			// Own rows show only the date. Other rows show the sender, two spaces, then the date,
			// and a null sender leaves just the date.
			String from = mine ? "" : row.get("from_login_id");
			info.setText((from == null ? "" : from + "  ") + row.get("create_date"));
			text.setText(row.get("content"));
			int gravity = mine ? android.view.Gravity.RIGHT : android.view.Gravity.LEFT;
			info.setGravity(gravity);
			text.setGravity(gravity);
			return convertView;
		}
	}
}
