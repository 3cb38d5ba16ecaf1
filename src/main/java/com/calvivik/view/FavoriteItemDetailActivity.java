/*
 * Shows one saved chat message in full and lets the user change its importance level, forward it,
 * move it to another directory or delete it. onCreate reads a MsgCollectionBean from the intent,
 * and initview renders it by msg_type: as a server thumbnail, as a decoded local image, as a
 * tap-to-play voice clip, or as plain text. A bottom menu switches between forward/move/delete and
 * a confirm-delete state purely through view visibility. Importance edits and deletes run as
 * EMobileTask background calls. Importance and location changes are kept in fields and returned as
 * "update_bean" when the back view is clicked, while a successful delete returns result code 1213
 * and finishes.
 */
package com.calvivik.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valberen.view.fragment.BaseDialogActivity;
import com.calvivik.pad.R;
import com.calvivik.view.AsynImage.cache.ImageLoader;
import com.calvivik.view.bean.MsgCollectionBean;
import com.calvivik.view.sqlite.SQLTransaction;
import com.calvivik.view.task.Callback;
import com.calvivik.view.task.EMobileTask;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.Constants;
import com.calvivik.view.util.StringUtil;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import io.rong.imlib.model.MessageContent;
import io.rong.message.ImageMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * 收藏项详细内容
 */
public class FavoriteItemDetailActivity extends BaseDialogActivity
		implements View.OnClickListener {

	private TextView tv_back, tv_commonly, tv_detail, tv_forward, tv_menu,
			tv_change_directory, tv_delete, tv_cancel, tv_sender_name,
			tv_collection_time;
	private LinearLayout ll_menu;
	private View view_transparent;
	private ImageView iv_sender_head, iv_detail;
	/**
	 * Request code for CollectionDirectoryActivity; onActivityResult accepts the reply only
	 * together with result code 2222.
	 */
	private final static int MOVE_COLLECTION_MSG = 4;
	/**
	 * Pending changes: a non-empty value means the item was changed here, and the tv_back handler
	 * copies it into the bean before returning it.
	 */
	private String updateLocation = null;
	private String updateImportant = null;
	private MsgCollectionBean msgCollectionBean;
	private Activity activity;
	/**
	 * important_status holds the current level as "1", "2" or "3", which the popup compares
	 * against list position + 1.
	 */
	private String important_status, favid;
	/**
	 * Kept in a field, instead of only the local in initview, so that onDestroy can release the
	 * voice player.
	 */
	private MediaPlayer mediaPlayer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_favorite_item_detail);
		activity = this;
		// The caller must supply a bundle extra "item" that holds a parcelable "bean"; if the
		// bundle is absent, the next line throws.
		Bundle bundle = getIntent().getBundleExtra("item");
		msgCollectionBean = bundle.getParcelable("bean");
		important_status = msgCollectionBean.important_status;
		favid = msgCollectionBean.favid;
		// initview must run before setImportanStatus, because it assigns tv_commonly, which
		// setImportanStatus styles.
		initview();
		setImportanStatus(important_status);
	}

	@Override
	protected void onDestroy() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			// Nulling after release keeps a later call from touching the released player.
			mediaPlayer = null;
		}
		super.onDestroy();
	}

	/**
	 * Maps a level to the badge's label, colour and background: "2" is attention, "3" is
	 * important, and any other non-null value falls back to common and rewrites important_status
	 * to "1". A null status changes nothing.
	 */
	private void setImportanStatus(String status) {
		if (status != null) {
			if (status.equals("2")) {
				important_status = "2";
				tv_commonly.setText(getString(R.string.attention));
				tv_commonly.setTextColor(
						getResources().getColor(R.color.favorite_item_detail_attention));
				tv_commonly.setBackgroundResource(
						R.drawable.favorite_item_detaile_attention_bg);
			} else if (status.equals("3")) {
				important_status = "3";
				tv_commonly.setText(getString(R.string.important));
				tv_commonly.setTextColor(
						getResources().getColor(R.color.favorite_item_detail_important));
				tv_commonly.setBackgroundResource(
						R.drawable.favorite_item_detaile_important_bg);
			} else {
				important_status = "1";
				tv_commonly.setText(getString(R.string.commonly));
				tv_commonly.setTextColor(
						getResources().getColor(R.color.subscribe_item_text_color));
				tv_commonly.setBackgroundResource(
						R.drawable.favorite_item_detaile_commonly_bg);
			}
		}

	}

	private void initview() {
		tv_back = (TextView) findViewById(R.id.tv_back);
		tv_back.setOnClickListener(this);
		tv_menu = (TextView) findViewById(R.id.tv_menu);
		tv_menu.setOnClickListener(this);

		RelativeLayout rl_radio_content = (RelativeLayout) findViewById(R.id.rl_radio_content);
		final TextView tv_radio_length = (TextView) findViewById(R.id.tv_radio_length);

		tv_sender_name = (TextView) findViewById(R.id.tv_sender_name);
		String name = SQLTransaction.getInstance()
				.queryNameByID(msgCollectionBean.sender_id);
		tv_sender_name.setText(name);
		tv_collection_time = (TextView) findViewById(R.id.tv_collection_time);
		String collection_time = msgCollectionBean.collection_time;
		// Shows only the text before the first space, so a value like "day time" displays "day"; a
		// value without a space is shown whole.
		if (collection_time.contains(" ")) {
			int indexOf = collection_time.indexOf(" ");
			String substring = collection_time.substring(0, indexOf);
			tv_collection_time.setText(substring);
		} else {
			tv_collection_time.setText(collection_time);
		}

		tv_commonly = (TextView) findViewById(R.id.tv_commonly);
		tv_commonly.setOnClickListener(this);
		tv_detail = (TextView) findViewById(R.id.tv_detail);
		iv_sender_head = (ImageView) findViewById(R.id.iv_sender_head);
		setHeaderUrl(iv_sender_head, msgCollectionBean.head_url);
		ll_menu = (LinearLayout) findViewById(R.id.ll_menu);
		view_transparent = findViewById(R.id.view_transparent);
		view_transparent.setOnClickListener(this);
		tv_forward = (TextView) findViewById(R.id.tv_forward);
		tv_forward.setOnClickListener(this);
		tv_change_directory = (TextView) findViewById(R.id.tv_change_directory);
		tv_change_directory.setOnClickListener(this);
		tv_delete = (TextView) findViewById(R.id.tv_delete);
		tv_delete.setOnClickListener(this);
		tv_cancel = (TextView) findViewById(R.id.tv_cancel);
		tv_cancel.setOnClickListener(this);
		iv_detail = (ImageView) findViewById(R.id.iv_detail);
		iv_detail.setOnClickListener(this);
		// An image with a favid is loaded as a thumbnail from the server: the download URL is
		// built by replacing "client" with "downloadpic" in the server address and passing favid
		// as the url parameter.
		if ("RC:ImgMsg"
				.equals(msgCollectionBean.msg_type) && StringUtil.isNotEmpty(favid)) {
			iv_detail.setVisibility(View.VISIBLE);
			tv_detail.setVisibility(View.GONE);
			rl_radio_content.setVisibility(View.GONE);
			String imgUrl = Constants.serverAdd.replace("client", "downloadpic") + "?url=" + favid + "&thumbnail=1";
			com.calvivik.view.AsynImage.cache.ImageLoader loader = com.calvivik.view.AsynImage.cache.ImageLoader
					.getInstance(activity);
			loader.DisplayImage(imgUrl, iv_detail, false,
					R.drawable.blog_photo_failure);
		} else if ("RC:ImgMsg"
				.equals(msgCollectionBean.msg_type)) {
			iv_detail.setVisibility(View.VISIBLE);
			tv_detail.setVisibility(View.GONE);
			rl_radio_content.setVisibility(View.GONE);
			String path = ActivityUtil.getPathFromBase64(this,
					msgCollectionBean.collection_content, "" + System.currentTimeMillis());
			com.nostra13.universalimageloader.core.ImageLoader loader = com.nostra13.universalimageloader.core.ImageLoader
					.getInstance();
			ImageLoadingListener imageLoadingListener = null;
			loader.displayImage("file:///" + path, iv_detail,
					imageLoadingListener);
		} else if ("RC:VcMsg"
				.equals(msgCollectionBean.msg_type)) {
			rl_radio_content.setVisibility(View.VISIBLE);
			iv_detail.setVisibility(View.GONE);
			tv_detail.setVisibility(View.GONE);
			try {
				JSONObject obj = new JSONObject(msgCollectionBean.extra);
				tv_radio_length.setText(
						ActivityUtil.getDataFromJson(obj, "duration") + "秒");
				final MediaPlayer media = new MediaPlayer();
				mediaPlayer = media;
				final String path = ActivityUtil.getPathFromBase64(activity,
						msgCollectionBean.contentHtml, System.currentTimeMillis() + "");
				final AnimationDrawable drawable = (AnimationDrawable) getResources()
						.getDrawable(R.drawable.rc_an_voice_receive);
				// When playback ends, the player is stopped and the speaker animation halted and
				// hidden.
				media.setOnCompletionListener(
						new MediaPlayer.OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mp) {
								mp.stop();
								drawable.stop();
								drawable.setVisible(false, false);
							}
						});
				// Tapping toggles playback. reset returns the player to idle, which setDataSource
				// requires, so the same clip can be replayed after a stop; prepare loads the file
				// synchronously.
				rl_radio_content.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (msgCollectionBean.contentHtml != null) {
							if (media.isPlaying()) {
								drawable.stop();
								media.stop();
							} else {
								final ImageView iv_radio_icon = (ImageView) view
										.findViewById(R.id.iv_radio_icon);
								iv_radio_icon.setImageDrawable(drawable);
								drawable.start();
								try {
									media.reset();
									media.setDataSource(path);
									media.prepare();
									media.start();
								} catch (Exception ex) {
									ex.printStackTrace();
									drawable.stop();
									DisplayToast("语音播放失败");
								}

							}
						}
					}
				});

			} catch (Exception e) {
				e.printStackTrace();

			}

		} else {
			rl_radio_content.setVisibility(View.GONE);
			iv_detail.setVisibility(View.GONE);
			tv_detail.setVisibility(View.VISIBLE);
			tv_detail.setText(msgCollectionBean.collection_content);
		}
	}

	private void setHeaderUrl(ImageView iv, String headUrl) {
		// Uses the same thumbnail URL scheme as the image detail, with headUrl as the url
		// parameter.
		String imageUrl = Constants.serverAdd.replace("client", "downloadpic") + "?url=" + headUrl + "&thumbnail=1";
		ImageLoader.getInstance(this).DisplayImage(imageUrl, iv, false,
				R.drawable.widget_dface_loading);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tv_back:
				// A result is set only when importance or location changed; otherwise the activity
				// finishes without one.
				if (StringUtil.isNotEmpty(updateImportant) || StringUtil.isNotEmpty(updateLocation)) {
					Intent resultIntent = new Intent();
					if (StringUtil.isNotEmpty(updateLocation)) {
						msgCollectionBean.collection_location = updateLocation;
					}
					if (StringUtil.isNotEmpty(updateImportant)) {
						msgCollectionBean.important_status = updateImportant;
					}

					Bundle bund = new Bundle();
					bund.putParcelable("update", msgCollectionBean);
					resultIntent.putExtra("update_bean", bund);
					setResult(Activity.RESULT_OK, resultIntent);
				}
				finish();
				break;
			case R.id.tv_commonly:
				createImportantDialog();
				break;
			case R.id.tv_forward:
				ArrayList<MessageContent> msgData = new ArrayList<MessageContent>();

				VoiceMessage voiceMsg = null;
				String type = msgCollectionBean.msg_type;
				// Builds a list with one message matching the item type. For an image, the
				// thumbnail URI is parsed from the content and the local URI is favid or a freshly
				// decoded file. Any other type forwards an empty list.
				if (type.equals("RC:ImgMsg")) {

					String img_thumUri = msgCollectionBean.collection_content;
					Uri thumUri = Uri.parse(img_thumUri);
					String img_localUri = StringUtil.isNotEmpty(msgCollectionBean.favid)
							? msgCollectionBean.favid
							: "file://" + ActivityUtil.getPathFromBase64(this,
									msgCollectionBean.collection_content,
									"" + System.currentTimeMillis());
					Uri localUri = Uri.parse(img_localUri);
					ImageMessage img = ImageMessage.obtain(thumUri, localUri);
					msgData.add(img);
				} else if (type.equals("RC:TxtMsg")) {
					TextMessage txtmsg = new TextMessage(
							msgCollectionBean.collection_content);
					msgData.add(txtmsg);
				} else if (type.equals("RC:VcMsg")) {
					try {
						JSONObject obj = new JSONObject(msgCollectionBean.extra);
						int duration = Integer.parseInt(
								ActivityUtil.getDataFromJson(obj, "duration"));
						voiceMsg = VoiceMessage.obtain(
								Uri.parse(ActivityUtil.getPathFromBase64(this,
										msgCollectionBean.contentHtml,
										"" + System.currentTimeMillis())),
								duration);
					} catch (Exception e) {
						e.printStackTrace();
						// On a voice parsing failure, break leaves the switch without opening the
						// resend screen, and the menu stays open.
						break;
					}

					msgData.add(voiceMsg);
				}
				Intent resendIntent = new Intent(activity, ResendListActivity.class);
				resendIntent.putParcelableArrayListExtra("list_msg_data",
						msgData);
				startActivity(resendIntent);
				setMenuVisibility(View.GONE);
				break;
			case R.id.tv_change_directory:
				ArrayList<String> data = new ArrayList<String>();
				data.add(msgCollectionBean.id);
				Intent intent = new Intent(this,
						CollectionDirectoryActivity.class);
				// Passes the item's current location and a one-element id list; the chosen
				// location comes back through onActivityResult.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("item_location",
						msgCollectionBean.collection_location);
				intent.putStringArrayListExtra("move_data", data);
				startActivityForResult(intent, MOVE_COLLECTION_MSG);
				break;
			case R.id.tv_delete:
				// Delete takes two taps. After tv_menu opens the menu, forward is visible, so
				// setDeleate is false: the label becomes "confirm deletion" and forward/move are
				// hidden. The next tap finds forward gone, so the server delete runs.
				if (v.getId() == R.id.tv_delete) {
					if (setDeleate()) {
						setMenuVisibility(View.GONE);
						EMobileTask.doAsync(activity, null,
								getString(R.string.doc_net_request),
								new Callable<Boolean>() {
									@Override
									public Boolean call() throws Exception {
										boolean delStatus = ActivityUtil
												.deleteCollectMsg(
														msgCollectionBean.id);
										return delStatus;
									}
								}, new Callback<Boolean>() {
									@Override
									public void onCallback(Boolean pCallbackValue) {
										if (!pCallbackValue) {
											DisplayToast(getString(R.string.delete_failed));
										} else {
											DisplayToast(getString(R.string.doc_delete_success));
											Intent delete = new Intent();
											Bundle bund = new Bundle();
											bund.putParcelable("delete", msgCollectionBean);
											delete.putExtra("delete_bean", bund);
											// Result code 1213, with the bean under "delete_bean",
											// tells the caller which item was removed.
											setResult(1213, delete);
											finish();
										}
									}
								}, new Callback<Exception>() {

									@Override
									public void onCallback( Exception pCallbackValue) {
										DisplayToast(getString(R.string.delete_failed));
									}

								}, false, true);
					}
					tv_delete.setText(getResources().getString(R.string.confirm_deletion));
					setForwardVisibility(View.GONE);
					break;
				}
			// Opening the menu always resets it to the first delete stage: forward and move shown,
			// label back to "delete".
			case R.id.tv_menu:
				setForwardVisibility(View.VISIBLE);
				tv_delete.setText(R.string.delete);
				setMenuVisibility(View.VISIBLE);
				break;
			case R.id.tv_cancel:
				setMenuVisibility(View.GONE);
				break;
			case R.id.view_transparent:
				setMenuVisibility(View.GONE);
				break;
			case R.id.iv_detail:
				// The full image opens only for server images. Its path is looked up in the
				// ImageLoader file cache under the same thumbnail URL used when it was displayed.
				if (StringUtil.isNotEmpty(favid)) {
					String imgUrl = Constants.serverAdd.replace("client", "downloadpic") + "?url=" + favid + "&thumbnail=1";
					String imgPath = ImageLoader.getInstance(activity).getFileCache()
							.getFile(imgUrl).getPath();
					ActivityUtil.openPicture(activity, imgPath);
				}
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result 2222 means the item was moved; the new location is kept until tv_back returns it
		// to the caller.
		if (requestCode == MOVE_COLLECTION_MSG
				&& resultCode == 2222) {
			String newLocation = data.getStringExtra("new_msg_location");
			updateLocation = newLocation;
			setMenuVisibility(View.GONE);
		}
	}

	private void setMenuVisibility(int visible) {
		ll_menu.setVisibility(visible);
	}

	private void setForwardVisibility(int visible) {
		tv_forward.setVisibility(visible);
		tv_change_directory.setVisibility(visible);
	}

	/**
	 * True only in the confirm stage: delete visible while forward is hidden.
	 */
	private boolean setDeleate() {
		int deleateVisibillity = tv_delete.getVisibility();
		int forwardVisibillity = tv_forward.getVisibility();
		return deleateVisibillity == View.VISIBLE && forwardVisibillity == View.GONE;
	}

	/**
	 * Sends the new level on a background task. On true it records updateImportant and restyles
	 * the badge; false, null or an exception show a failure toast and leave the level unchanged.
	 */
	private void editImportantLevel(final String editLevel) {
		EMobileTask.doAsync(activity, null,
				getString(R.string.doc_net_request),
				new Callable<Boolean>() {
					@Override
					public Boolean call() throws Exception {
						boolean delStatus = ActivityUtil.editImportantLevel(
								msgCollectionBean.id, editLevel);
						return delStatus;
					}
				}, new Callback<Boolean>() {
					@Override
					public void onCallback(Boolean pCallbackValue) {
						if (pCallbackValue != null && pCallbackValue) {
							updateImportant = editLevel;
							DisplayToast("重要程度变更成功");
							setImportanStatus(editLevel);
						} else {
							DisplayToast("重要程度变更失败");
						}
					}
				}, new Callback<Exception>() {

					@Override
					public void onCallback( Exception pCallbackValue) {
					
						DisplayToast("重要程度变更失败");
					}

				}, false, true);
	}

	/**
	 * Pops up a three-entry level list below the badge, 300 px wide and shifted 130 px left. List
	 * position p maps to level p + 1, so picking "important" at position 2 sends "3". Picking the
	 * current level only shows a toast and keeps the popup open.
	 */
	private void createImportantDialog() {
		final View view = View.inflate(activity,
				R.layout.collect_important_edit, null);
		final PopupWindow pop = new PopupWindow(view, 300,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);

		// Tapping the popup's root view, outside the list rows, dismisses it.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (pop != null) {
					pop.dismiss();
				}

			}
		});
		ListView listview = (ListView) view.findViewById(R.id.listview);
		List<String> data = new ArrayList<String>();
		data.add(getString(R.string.general));
		data.add(getString(R.string.collection_attention));
		data.add(getString(R.string.important));
		PopAdapter popadapter = new PopAdapter(data);
		listview.setAdapter(popadapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if ((position + 1 + "").equals(important_status)) {
					DisplayToast("重要程度相同");
				} else {
					pop.dismiss();
					editImportantLevel(position + 1 + "");
				}

			}
		});
		pop.setOutsideTouchable(true);
		pop.setFocusable(true);
		pop.setBackgroundDrawable(getResources()
				.getDrawable(R.drawable.collect_msg_detail));
		pop.showAsDropDown(tv_commonly, -130, 0);

	}

	/**
	 * Supplies the level rows; the icon is chosen by position 0 to 2, and the divider line is
	 * hidden on the last row.
	 */
	private class PopAdapter extends BaseAdapter {

		public PopAdapter(List<String> data) {
			super();
			this.data = data;
		}

		private List<String> data;

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView,
				ViewGroup parent) {
			Holder holder;
			// Inflates a row only when no recycled view is offered, and caches its child views in
			// a Holder tag for reuse.
			if (convertView == null) {
				convertView = View.inflate(activity,
						R.layout.msg_level_item, null);
				holder = new Holder();
				holder.image = (ImageView) convertView
						.findViewById(R.id.iv_icon);
				holder.text = (TextView) convertView
						.findViewById(R.id.tv_text);
				// The divider id comes from the io.rong.imkit R class, not from this app's R.
				holder.tv_line = (TextView) convertView
						.findViewById(io.rong.imkit.R.id.tv_line);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			if (position == 0) {
				holder.image.setImageResource(R.drawable.common_level);
				holder.tv_line.setVisibility(View.VISIBLE);
			} else if (position == 1) {
				holder.image.setImageResource(R.drawable.attention_level);
				holder.tv_line.setVisibility(View.VISIBLE);
			} else if (position == 2) {
				holder.image.setImageResource(R.drawable.importat_level);
				holder.tv_line.setVisibility(View.GONE);
			}
			holder.text.setText(data.get(position));
			return convertView;
		}

	}

	/**
	 * Per-row view cache stored as the row's tag so getView skips repeated findViewById calls.
	 */
	class Holder {
		ImageView image;
		TextView text;
		TextView tv_line;
	}
}
