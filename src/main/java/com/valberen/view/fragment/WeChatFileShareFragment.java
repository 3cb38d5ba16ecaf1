/*
 * Shows the files shared in one chat group and lets the user upload, download, delete and expand
 * them. onActivityCreated loads the group's file rows from SQLite and binds them through
 * MyAdapter, and a broadcast receiver, registered in onStart and removed in onStop, reloads them
 * when the broadcast's roomID matches this group. A file picked through FileChooserActivity or the
 * camera tool arrives in onActivityResult, which uploads it over HTTP in an AsyncTask behind a
 * progress dialog. A successful upload or delete sends "<fileupdate/>" to the group's multi-user
 * chat. The adapter, its listeners and the receiver all share dataList and the isExpand array,
 * which holds one expansion flag per row.
 */
package com.valberen.view.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.R;
import com.calvivik.pad.WorkCenterPadActivity;
import com.calvivik.view.DownLoadActivity;
import com.calvivik.view.bean.ChatGroupBean;
import com.calvivik.view.common.CameraToolForFragment;
import com.calvivik.view.filechooser.FileChooserActivity;
import com.calvivik.view.filechooser.utils.FileUtils;
import com.calvivik.view.http.CustomMultipartEntity;
import com.calvivik.view.http.EMobileHttpClientData;
import com.calvivik.view.sqlite.SQLTransaction;
import com.calvivik.view.util.Constants;
import com.calvivik.view.xmpp.DeleteSharedFileIQ;
import com.calvivik.view.xmpp.XmppConnection;
import com.calvivik.view.xmpp.XmppGroups;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Map;

import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smackx.muc.MultiUserChat;

public class WeChatFileShareFragment extends ChatBaseFragment {
	
	private View mainView;
	private ChatGroupBean chatGroupBean;
	/**
	 * Shared-file rows for this group, each a map read in getView by the keys file_id, file_name,
	 * file_size, file_uploader_name, create_time and login_id.
	 */
	private ArrayList<Map<String, String>> dataList;
	private ListView mListView;
	private LayoutInflater layoutInflater;
	/**
	 * Per-row expanded state, indexed like dataList; a new array is built each time a MyAdapter is
	 * constructed.
	 */
	private boolean[] isExpand;
	private ProgressDialog progressDialog;
	private CameraToolForFragment cameraTool;
	/**
	 * Request code for FileChooserActivity, handled apart from codes 1130 and 1131, which go to
	 * the camera tool.
	 */
	private final int REQUEST_CODE = 6384;
	/**
	 * Byte length of the multipart body being uploaded; the progress listener divides by it.
	 */
	private long totalSize;
	/**
	 * The current user and the group admin; getView compares them to decide who sees the delete
	 * button.
	 */
	private String myLoginID;
	private String adminLoginID;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mainView = inflater.inflate(R.layout.chat_file_share_layout, null);
		return mainView;
	}

	/**
	 * Requires a ChatGroupBean under the "room" argument; the group id, name and type all come
	 * from it.
	 */
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		chatGroupBean = (ChatGroupBean) getArguments().getSerializable("room");
		dataList = SQLTransaction.getInstance().querySharedFilesByGroupID(
				chatGroupBean.getGroupId());
		findViewById(R.id.back).setOnClickListener(onClickListener);
		findViewById(R.id.upload_file).setOnClickListener(onClickListener);
		layoutInflater = LayoutInflater.from(getActivity());
		mListView = (ListView) findViewById(R.id.file_list);

		MyAdapter myAdapter = new MyAdapter();
		mListView.setAdapter(myAdapter);
		// For the admin parse below, a group name "Team|||alice" yields "alice"; with no "|||",
		// indexOf returns -1, so the substring starts at index 2.
		myLoginID = Constants.lowerUser();
		// the group admin's login id follows the "|||" separator in the group name
		adminLoginID = chatGroupBean.getGroupName().substring(
				chatGroupBean.getGroupName().indexOf("|||") + 3);
		
		// The camera tool reports results back to this fragment; cropping is turned off.
		cameraTool = new CameraToolForFragment(this);
		cameraTool.setCrop(false, 320, 320);
	}

	public void onStart() {
		super.onStart();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.calvivik.pad.shareFileInfo");
		// The receiver is registered on the application context, so it must be unregistered on
		// that same context. onStop does this, and each onStart registers it again.
		getActivity().getApplicationContext().registerReceiver(receiver, filter);
	}

	public void onStop() {
		super.onStop();
		// Closes an upload dialog that is still showing when the fragment stops, so it does not
		// outlive the screen.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		// Pairs with the registration in onStart.
		getActivity().getApplicationContext().unregisterReceiver(receiver);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK results are handled; path stays null unless one of the cases below sets
		// it.
		if (resultCode == Activity.RESULT_OK) {
			String path = null;
			switch (requestCode) {
			case 1130:
			case 1131:
				if (cameraTool != null) {
					cameraTool.onActivityResult(requestCode, resultCode, data);
					path = cameraTool.getCachePath();
				}
				break;
			case REQUEST_CODE:
				if (resultCode == Activity.RESULT_OK && data != null) {
					Uri uri = data.getData();
					try {
						path = FileUtils.getPath(getActivity(), uri);
					} catch (Exception e) {
						Log.e("FileSelectorTestActivity", "File select error", e);
					}

				}
				break;
			}
			
			// A null or blank path means nothing was picked, so no upload starts.
			if (path != null && path.trim().length() > 0) {
				new AsyncTask<String, Integer, String>() {

					protected void onPreExecute() {
						progressDialog = new ProgressDialog(getActivity());
						progressDialog
								.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						progressDialog.setMessage("文件上传...");
						progressDialog.setCancelable(false);
						progressDialog.show();
						super.onPreExecute();
					}

					@Override
					protected String doInBackground(String... params) {
						String scope = EMobileApplication.mPref.getString(
								"scopeid", "");
						// The name is the text after the last "/": "/sdcard/docs/report.pdf" gives
						// "report.pdf", and a path with no slash is used whole.
						String fileName = params[0].substring(
								params[0].lastIndexOf("/") + 1, params[0].length()).trim();
						try {
							CustomMultipartEntity multipartContent = new CustomMultipartEntity(
									new CustomMultipartEntity.ProgressListener() {

										@Override
										public void transferred(long num) {
											Integer[] integers = new Integer[1];
											// Percent sent, for example 512 of 2048 bytes gives
											// 25.
											integers[0] = (int) ((num / (float) totalSize) * 100);
											publishProgress(integers);
										}
									});
							multipartContent.addPart("uploadFileName",
									new StringBody(fileName, Charset
											.defaultCharset()));
							multipartContent.addPart("uploadFile", new FileBody(
									new File(params[0])));
							// Set after both parts are added and before uploadSharedFiles sends
							// the entity, so transferred() divides by the full body length.
							totalSize = multipartContent.getContentLength();

							// A non-null reply counts as success in onPostExecute; any exception
							// falls through to return null, which shows the failure toast.
							return EMobileHttpClientData.uploadSharedFiles("12",
									scope, chatGroupBean.getGroupId(),
									"image/png", fileName, multipartContent);
						} catch (Exception e) {
							e.printStackTrace();
						}
						return null;
					}

					protected void onProgressUpdate(Integer... progress) {
						progressDialog.setProgress(progress[0]);
					}

					protected void onPostExecute(String result) {
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
						// The local list is not reloaded here; the room message announces that the
						// files changed.
						if (result != null) {
							MultiUserChat multiUserChat = XmppGroups.getGroups()
									.getMuChatByID(chatGroupBean.getGroupId());
							if (multiUserChat != null) {
								try {
									multiUserChat.sendMessage("<fileupdate/>");
								} catch (XMPPException e) {
									e.printStackTrace();
								} catch (SmackException.NotConnectedException e) {
									e.printStackTrace();
								}
							}
						} else {
							Toast.makeText(getActivity(), "上传失败！",
									Toast.LENGTH_SHORT).show();
						}

						super.onPostExecute(result);
					}
				}.execute(path);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts for other rooms are ignored.
			if (intent.getStringExtra("roomID").equals(chatGroupBean.getGroupId())) {
				dataList = SQLTransaction.getInstance()
						.querySharedFilesByGroupID(chatGroupBean.getGroupId());
				MyAdapter myAdapter = new MyAdapter();
				// A fresh adapter rebuilds isExpand for the new row count, so every row starts
				// collapsed again.
				mListView.setAdapter(myAdapter);
			}
		}
	};

	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.back:
				// The back button closes this fragment only when the hosting activity is a
				// WorkCenterPadActivity; otherwise it does nothing.
				if (activity instanceof WorkCenterPadActivity) {
					((WorkCenterPadActivity) activity)
							.removeRightFragMent(WeChatFileShareFragment.this);
				}
				break;
			case R.id.upload_file:
				Intent intent = new Intent(getActivity(),
						FileChooserActivity.class);
				startActivityForResult(intent, REQUEST_CODE);
				break;
			}
		}
	};

	class MyAdapter extends BaseAdapter {

		public MyAdapter() {
			// A null list still gets a one-element array, but getCount returns 0, so the array is
			// never read.
			if (dataList == null) {
				isExpand = new boolean[1];
			} else {
				isExpand = new boolean[dataList.size()];
			}
		}

		@Override
		public int getCount() {
			return dataList == null ? 0 : dataList.size();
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
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			// Recycled row views keep their ViewHolder in the view tag, so the lookups run once
			// per inflated row.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = layoutInflater.inflate(
						R.layout.chat_file_share_item, null);
				holder.deleteFile = convertView.findViewById(R.id.delete_file);
				holder.toggle = (ImageView) convertView.findViewById(R.id.toggle);
				holder.fileName = (TextView) convertView
						.findViewById(R.id.file_name);
				holder.fileSize = (TextView) convertView
						.findViewById(R.id.file_size);
				holder.fileDescription = (TextView) convertView
						.findViewById(R.id.file_description);
				holder.detailLayout = convertView.findViewById(R.id.detail_layout);
				holder.topLayout = convertView.findViewById(R.id.top_layout);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Applied on every bind because a recycled view still shows the state of the row it
			// last held.
			if (isExpand[position]) {
				holder.detailLayout.setVisibility(View.VISIBLE);
				holder.toggle.setImageResource(R.drawable.wechat_up);
			} else {
				holder.detailLayout.setVisibility(View.GONE);
				holder.toggle.setImageResource(R.drawable.wechat_down);
			}
			final Map<String, String> fileInfo = dataList.get(position);
			holder.fileName.setText(Html.fromHtml("<u>"
					+ fileInfo.get("file_name") + "</u>"));
			holder.fileSize.setText("大小:" + fileInfo.get("file_size"));
			holder.fileDescription.setText(fileInfo.get("file_uploader_name")
					+ " " + fileInfo.get("create_time"));

			// In a "group" room the admin can delete any row and others only their own uploads. In
			// any other room type, only the uploader's rows show the button.
			if (chatGroupBean.getType().equals("group")) {
				if (adminLoginID.equals(myLoginID)) {
					holder.deleteFile.setVisibility(View.VISIBLE);
				} else {
					if (myLoginID.equals(fileInfo
							.get("login_id"))) {
						holder.deleteFile.setVisibility(View.VISIBLE);
					} else {
						holder.deleteFile.setVisibility(View.GONE);
					}
				}
			} else {
				if (myLoginID.equals(fileInfo.get("login_id"))) {
					holder.deleteFile.setVisibility(View.VISIBLE);
				} else {
					holder.deleteFile.setVisibility(View.GONE);
				}
			}

			// The listeners are set again on each bind so the captured position and fileInfo
			// belong to the row now shown.
			holder.deleteFile.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							getActivity());
					builder.setTitle("删除文件");
					builder.setNegativeButton(
							getResources().getString(R.string.cancel), null);
					builder.setPositiveButton(
							getResources().getString(R.string.sure),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// The server is asked to delete the file by file_id with an IQ
									// of type SET.
									DeleteSharedFileIQ deleteSharedFileIQ = new DeleteSharedFileIQ(
											fileInfo.get("file_id"));
									deleteSharedFileIQ.setType(IQ.Type.SET);
									try {
										XmppConnection.getConnection()
												.sendPacket(deleteSharedFileIQ);
									} catch (SmackException.NotConnectedException e) {
										e.printStackTrace();
										Toast.makeText(getActivity(), "删除失败！",
												Toast.LENGTH_SHORT).show();
										return;
									}
									// Once the IQ is sent, the local row is removed without
									// waiting for a reply. The room is then told that the file
									// list changed.
									dataList.remove(position);
									// Shifts the flags after the removed row one slot left and
									// clears the last slot. For example, length 4 with position 1
									// copies flags 2 and 3 into 1 and 2, then sets flag 3 to
									// false; the array keeps its length.
									System.arraycopy(isExpand, position + 1, isExpand,
											position, isExpand.length - position - 1);
									isExpand[isExpand.length - 1] = false;
									notifyDataSetChanged();

									MultiUserChat multiUserChat = XmppGroups.getGroups()
											.getMuChatByID(chatGroupBean.getGroupId());
									if (multiUserChat != null) {
										try {
											multiUserChat.sendMessage("<fileupdate/>");
										} catch (XMPPException e) {
											e.printStackTrace();
										} catch (SmackException.NotConnectedException e) {
											e.printStackTrace();
										}
									}
								}
							});
					builder.show();
				}
			});

			holder.fileName.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(),
							DownLoadActivity.class);
					Map<String, String> map = dataList.get(position);
					// The "/client.do" part is removed from the server address, then download.do
					// is called with the file id and the URL-encoded file name.
					String downUrl = Constants.serverAdd.replace("/client.do", "")
							+ "/download.do?fileid=" + map.get("file_id")
							+ "&filename="
							+ URLEncoder.encode(map.get("file_name"));
					intent.putExtra("url", downUrl);
					intent.putExtra("isContainSession", false);
					startActivity(intent);
				}
			});

			// A new listener is made on each bind so it holds the current row view and position.
			holder.toggle.setOnClickListener(new ExpandOnClickListener(
					convertView, position));

			return convertView;
		}

		class ExpandOnClickListener implements View.OnClickListener {

			View convertView;
			int position;

			public ExpandOnClickListener(View connvert, int position) {
				convertView = connvert;
				this.position = position;
			}

			@Override
			public void onClick(View v) {
				// The holder comes from the tag of the row view captured at bind time. The image,
				// the visibility and the stored flag change together, so the next bind of that
				// position shows the same state.
				ViewHolder holder = (ViewHolder) convertView.getTag();
				if (isExpand[position]) {
					holder.toggle.setImageResource(R.drawable.wechat_down);
					holder.detailLayout.setVisibility(View.GONE);
					isExpand[position] = false;
				} else {
					holder.toggle.setImageResource(R.drawable.wechat_up);
					holder.detailLayout.setVisibility(View.VISIBLE);
					isExpand[position] = true;
				}
			}

		}

		class ViewHolder {
	
			public View deleteFile;
			public ImageView toggle;
			public TextView fileName;
			public TextView fileSize;
			public TextView fileDescription;
			public View detailLayout;
			public View topLayout;
		}
	}

	/**
	 * This and the other chat hooks below have empty bodies, so these calls do nothing on this
	 * screen.
	 */
	@Override
	public void send(String contentString) {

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

	/**
	 * Returns the view inflated in onCreateView, and null before that has run.
	 */
	@Override
	public View getMainView() {
		return mainView;
	}

	@Override
	public void onListItemSelected(String value, int number) {

	}
}
