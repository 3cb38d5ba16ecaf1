/*
 * Shows the members of a chat group or room from the local SQLite store, and lets the user add or
 * remove members by sending XMPP IQ packets. onCreate reads the room extras, loads the members
 * with SQLTransaction into dataList, and binds MyAdatper to the list. It also registers a receiver
 * that reloads the list. Adding a member goes through HrMainActivity; on return, onResume merges
 * the people picked there with the current members and sends the full set. Removing a member needs
 * edit mode, which the confirm button toggles; a row's delete button sends a removal IQ and then
 * drops that row locally. The adapter reads dataList and isEditMode from the activity on every
 * redraw.
 */
package com.calvivik.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.HrMainActivity;
import com.calvivik.pad.R;
import com.calvivik.view.AsynImage.cache.ImageLoader;
import com.calvivik.view.sqlite.SQLTransaction;
import com.calvivik.view.util.Constants;
import com.calvivik.view.xmpp.RemoveGroupMemberIQ;
import com.calvivik.view.xmpp.SendGroupMembersIQ;
import com.calvivik.view.xmpp.XmppConnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.IQ;

public class RoomMembersActivity extends Activity {

	private TextView goBackButton;
	private TextView addPeople;
	private ListView dragSortListView;
	private String roomID;
	private MyAdatper myAdatper;
	private String myLoginID;
	private Button comfirmButton;
	private boolean isEditMode;
	private String roomType;
	private boolean isAdmin;
	private ArrayList<Map<String, String>> dataList;

	/**
	 * Replaces dataList with a fresh database query whenever a broadcast with the action
	 * registered in onCreate arrives, so membership changes made elsewhere show up here.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			dataList = SQLTransaction.getInstance().queryGroupMemebersByGroupID(
					roomID);
			myAdatper.notifyDataSetChanged();
		}

	};

	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.back:
				finish();
				break;
			case R.id.comfirm:
				// The label is chosen from the old mode before the flag flips. The redraw then
				// makes getView show or hide each row's delete button.
				if (isEditMode) {
					comfirmButton.setText("编辑");
				} else {
					comfirmButton.setText("完成");
				}
				isEditMode = !isEditMode;
				myAdatper.notifyDataSetChanged();
				break;
			case R.id.selectedButton:
				// The people picked there are sent to the room in onResume.
				EMobileApplication.mPref.edit().putBoolean("isSingleSelecte", false).commit();
				startActivity(new Intent(RoomMembersActivity.this, HrMainActivity.class));
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Only a fling marks the adapter busy, so rows drawn during a fling pass true to
	 * ImageLoader.DisplayImage. Idle and touch scrolling clear the flag, and the redraw lets those
	 * rows be bound again with it cleared.
	 */
	private AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				myAdatper.setFlagBusy(false);
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				myAdatper.setFlagBusy(false);
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
				myAdatper.setFlagBusy(true);
				break;
			default:
				break;
			}
			myAdatper.notifyDataSetChanged();
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

		}
	};

	@Override
	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			dataList = (ArrayList<Map<String, String>>) savedInstanceState
					.getSerializable("dataList");
		}
		setContentView(R.layout.room_members_layout);
		Intent intent = getIntent();
		roomID = intent.getStringExtra("roomID");
		roomType = intent.getStringExtra("roomType");
		isAdmin = intent.getBooleanExtra("isAdmin", false);
		addPeople = (TextView) findViewById(R.id.selectedButton);
		// The bottom bar holding the add button is hidden only for a "group" whose user is not
		// admin; in a "room" every user keeps it.
		if (roomType.equals("group") && !isAdmin) {
			findViewById(R.id.bottom).setVisibility(View.GONE);
		}
		addPeople.setOnClickListener(onClickListener);
		myLoginID = Constants.lowerUser();
		dataList = SQLTransaction.getInstance().queryGroupMemebersByGroupID(
				roomID);
		dragSortListView = (ListView) findViewById(R.id.dragSortListView);
		myAdatper = new MyAdatper();
		dragSortListView.setAdapter(myAdatper);
		dragSortListView.setOnScrollListener(mScrollListener);
		comfirmButton = (Button) findViewById(R.id.comfirm);
		final TextView title = (TextView) findViewById(R.id.title);
		// In a "room" the edit button is always hidden, so delete buttons never appear there; in
		// other room types only admins get it.
		if (roomType.equals("room")) {
			comfirmButton.setVisibility(View.GONE);
			title.setText("组成员");
		} else {
			title.setText("群成员");
			if (isAdmin) {
				comfirmButton.setVisibility(View.VISIBLE);
			} else {
				comfirmButton.setVisibility(View.GONE);
			}
		}
		comfirmButton.setOnClickListener(onClickListener);
		goBackButton = (TextView) findViewById(R.id.back);
		goBackButton.setOnClickListener(onClickListener);
		// Clears earlier selection flags, so onResume does not treat stale picks from the people
		// picker as new members.
		SQLTransaction.getInstance().resetPeopleUnseletect();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.calvivik.pad.RoomMembersActivity");
		// Unregistered in onDestroy, so the receiver lives exactly as long as this activity.
		registerReceiver(receiver, filter);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		// Runs on every resume, including the first start; with nothing selected it sends nothing.
		ArrayList<Map<String, String>> selectMaps = SQLTransaction
				.getInstance().selectedList("SelectedOrder");
		if (selectMaps != null && selectMaps.size() > 0) {
			// Merge newly selected people with the current members and send the full list
			final Map<String, String> selectMap = new HashMap<String, String>();
			// The map is keyed by loginid, so a person who is both selected and already a member
			// is sent once. For example, members a and b plus selected b and c send a, b and c.
			for (Map<String, String> map : selectMaps) {
				selectMap.put(map.get("loginid"), map.get("loginid"));
			}
			for (Map<String, String> map : dataList) {
				selectMap.put(map.get("loginid"), map.get("loginid"));
			}
			SendGroupMembersIQ iq = new SendGroupMembersIQ(roomID, selectMap);
			iq.setType(IQ.Type.SET);
			try {
				XmppConnection.getConnection().sendPacket(iq);
				// The selection is reset only after a successful send, so after a failure the
				// picks stay and are sent again on the next resume.
				SQLTransaction.getInstance().resetPeopleUnseletect();
			} catch (SmackException.NotConnectedException e) {
				e.printStackTrace();
				Toast.makeText(this, "网络未连接，添加成员失败", Toast.LENGTH_SHORT).show();
			}
		}
		super.onResume();
	};

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the current list so it can be read back from the bundle in onCreate.
		outState.putSerializable("dataList", dataList);
	};

	/**
	 * Sends the removal with the row's own group_id and loginid. The row is dropped locally only
	 * after sendPacket returns; when not connected, the exception leaves the list unchanged and
	 * reaches the caller.
	 */
	private void removeItem(int position) throws SmackException.NotConnectedException {
		RemoveGroupMemberIQ removeGroupMemberIQ = new RemoveGroupMemberIQ(
				dataList.get(position).get("group_id"), dataList.get(position)
						.get("loginid"));
		removeGroupMemberIQ.setType(IQ.Type.SET);
		XmppConnection.getConnection().sendPacket(removeGroupMemberIQ);
		dataList.remove(position);
		myAdatper.notifyDataSetChanged();
	}

	class MyAdatper extends BaseAdapter {

		private boolean mBusy = false;

		private android.view.View.OnClickListener deleteClickListener = new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The tag is the row position set in the last getView call, read at click time.
				int index = (Integer) v.getTag();
				try {
					removeItem(index);
				} catch (SmackException.NotConnectedException e) {
					e.printStackTrace();
				}
			}
		};
		private ImageLoader mImageLoader;

		public MyAdatper() {
			mImageLoader = ImageLoader.getInstance(RoomMembersActivity.this);
		}

		@Override
		public int getCount() {
			// A null list gives an empty view instead of a crash.
			return dataList == null ? 0 : dataList.size();
		}

		@Override
		public Map<String, String> getItem(int position) {
			return dataList != null ? dataList.get(position) : dataList
					.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// Inflates a row only when there is no recycled view; otherwise the cached holder
			// saves repeated findViewById calls.
			if (convertView == null) {
				convertView = LayoutInflater.from(RoomMembersActivity.this)
						.inflate(R.layout.room_member_item, null);
				viewHolder = new ViewHolder();
				viewHolder.deleteButton = (Button) convertView
						.findViewById(R.id.click_remove);
				viewHolder.userFace = (ImageView) convertView
						.findViewById(R.id.user_face);
				viewHolder.nameTextView = (TextView) convertView
						.findViewById(R.id.user_name);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// A missing or blank HeaderURL shows the placeholder image. Otherwise a thumbnail URL
			// is built: "client" in the server address becomes "downloadpic", and the HeaderURL
			// value and thumbnail=1 are added as query parameters.
			if (dataList.get(position).get("HeaderURL") != null
					&& dataList.get(position).get("HeaderURL").trim().length() > 0) {
				final String imageUrl = Constants.serverAdd.replace("client", "downloadpic") + "?url=" + dataList.get(position).get("HeaderURL").toString()
						+ "&thumbnail=1";
				mImageLoader.DisplayImage(imageUrl, viewHolder.userFace, mBusy);
			} else {
				viewHolder.userFace
						.setImageResource(R.drawable.widget_dface_loading);
			}
			// The row whose loginid equals the logged-in user never gets a delete button, so users
			// cannot remove themselves. A missing loginid is compared as "".
			if (isEditMode) {
				if (StringUtils.defaultString(dataList.get(position).get("loginid"), "")
						.equals(myLoginID)) {
					viewHolder.deleteButton.setVisibility(View.GONE);
				} else {
					viewHolder.deleteButton.setVisibility(View.VISIBLE);
				}
			} else {
				viewHolder.deleteButton.setVisibility(View.GONE);
			}
			viewHolder.nameTextView.setText(dataList.get(position)
					.get("Name"));
			// The position tag and listener are set on every bind, because a recycled view still
			// carries the position of its previous row.
			viewHolder.deleteButton.setTag(position);
			viewHolder.deleteButton.setOnClickListener(deleteClickListener);
			return convertView;
		}

		public void setFlagBusy(boolean busy) {
			mBusy = busy;
		}
	}

	/**
	 * Holds one row's child views, stored as the row view's tag.
	 */
	private final class ViewHolder {
		public ImageView userFace;
		public TextView nameTextView;
		public Button deleteButton;
	}
}
