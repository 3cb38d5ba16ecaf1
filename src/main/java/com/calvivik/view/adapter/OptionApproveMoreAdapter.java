/*
 * Binds each OptionApproveBean in the inherited datas list to a reusable row. The row shows the
 * operator's avatar or initials, the operation time line and the remark, plus a collapsible child
 * section. That section holds node, operation and recipient lines, document, workflow and
 * attachment links, inline attachment thumbnails, a playable speech note, a hand-written
 * signature, sign images and a location. getView fills a ViewHolder and then hands each section to
 * a helper, which hides the section when its input is empty. Base64 payloads are written to
 * external storage by getPathFromBase64 and cached in maps keyed by row position or attachment
 * url, so rebinding a row reuses the file already written. Speech playback state is kept in
 * localPlay, localPause and localOver by position, and callers reach these maps through the
 * accessors at the end.
 */
package com.calvivik.view.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.ClipboardManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valberen.view.fragment.FlowFragment;
import com.calvivik.pad.R;
import com.calvivik.pad.WorkCenterPadActivity;
import com.calvivik.view.AsynImage.cache.ImageLoader;
import com.calvivik.view.DownLoadActivity;
import com.calvivik.view.ImagePagerActivity;
import com.calvivik.view.PickOrShowMapActvity;
import com.calvivik.view.WebViewActivity;
import com.calvivik.view.bean.ContactItem;
import com.calvivik.view.bean.OptionApproveBean;
import com.calvivik.view.listener.OpenImageClickListener;
import com.calvivik.view.sqlite.SQLTransaction;
import com.calvivik.view.task.Callback;
import com.calvivik.view.task.EMobileTask;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.Constants;
import com.calvivik.view.util.StringUtil;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import io.rong.message.ImageMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OptionApproveMoreAdapter extends SwipeBaseAdapter {
	/**
	 * doWork compares its model argument against these three constants to choose which link row
	 * builder to call for each JSON entry.
	 */
	private static final int LIU_CHENG_MODE = 2;

	private static final int FU_JIAN_MODE = 1;

	private static final int WEN_DANG_MODE = 0;

	/**
	 * Supplies the Activity in the constructor.
	 */
	private FlowFragment fragment;

	/**
	 * The fragment's Activity; doLiuCheng casts it to WorkCenterPadActivity, so a workflow link
	 * click needs that host activity.
	 */
	private Activity context;

	/**
	 * moduleid and scopeid are passed on to the document web view and to the workflow fragment.
	 */
	private String moduleid;

	private String scopeid;

	/**
	 * belongtouserid and f_weaver_belongto_usertype are appended as query parameters to workflow
	 * URLs in doLiuCheng.
	 */
	private String belongtouserid;

	private String f_weaver_belongto_usertype;

	/**
	 * Row position to mp3 path decoded from the speech base64 by doSing; the play click reads it
	 * as the data source, and getLoacaPath returns this map.
	 */
	private Map<Integer, String> localMusic = new HashMap<Integer, String>(1);

	/**
	 * Row position to the png path of the decoded hand-written signature, so handSign decodes each
	 * position only once.
	 */
	private Map<Integer, String> localPath = new HashMap<Integer, String>(1);

	/**
	 * Row position to the MediaPlayer created on the first play click; keeping it lets later
	 * clicks pause and resume the same player.
	 */
	private Map<Integer, MediaPlayer> localPlay = new HashMap<Integer, MediaPlayer>(
			1);

	/**
	 * Set to true on pause and false on start or completion; this class only writes it, and
	 * callers read it through getLocalPause.
	 */
	private Map<Integer, Boolean> localPause = new HashMap<Integer, Boolean>(1);

	/**
	 * A key present here means that position's player already has a data source and is prepared;
	 * true after playback completes, so the next click only calls start.
	 */
	private Map<Integer, Boolean> localOver = new HashMap<Integer, Boolean>(1);

	/**
	 * Operator id to face url from SQLTransaction; null and empty results are stored too, so the
	 * database is queried once per operator.
	 */
	private Map<String, String> headUrlMap = new HashMap<String, String>(1);
	
	/**
	 * Attachment url to the local png decoded from its inline base64 data. The LinkedHashMap keeps
	 * insertion order.
	 */
	private Map<String, String> fujianImageMap = new LinkedHashMap<String, String>();
	
	/**
	 * Localized word from R.string.yu, placed between operation type and time in the time line.
	 */
	private String at;

	/**
	 * The app's own loader for remote images such as avatars and sign images; local files are
	 * shown with the universal image loader instead.
	 */
	private ImageLoader mImageLoader;

	/**
	 * fragment.getActivity() is used at once for the image loader and the string resource, so the
	 * fragment must already be attached to an Activity.
	 */
	public OptionApproveMoreAdapter(FlowFragment fragment,
			List<OptionApproveBean> optionApproves, String moduleid,
			String scopeid, String belongtouserid,
			String f_weaver_belongto_usertype) {
		super();
		this.fragment = fragment;
		this.context = this.fragment.getActivity();
		this.datas = optionApproves;
		this.moduleid = moduleid;
		this.scopeid = scopeid;
		this.belongtouserid = belongtouserid;
		this.f_weaver_belongto_usertype = f_weaver_belongto_usertype;
		this.mImageLoader = ImageLoader.getInstance(this.context);
		at = context.getString(R.string.yu);
	}

	/**
	 * Standard holder reuse: views are looked up once per inflated row and kept in the tag. Every
	 * section is then reset on each call because a recycled row still shows the previous bean.
	 */
	@Override
	public View getView(int position, View view, ViewGroup viewgroup) {
		ViewHolder holder = null;
		if (null == view) {
			holder = new ViewHolder();
			view = View.inflate(context, R.layout.grid_item_parent, null);
			holder.head = (ImageView) view.findViewById(R.id.head);
			holder.depart_person = (TextView) view
					.findViewById(R.id.depart_person);
			holder.time = (TextView) view.findViewById(R.id.time);
			holder.sign = (TextView) view.findViewById(R.id.sign);
			holder.node = (TextView) view.findViewById(R.id.jiedian);
			holder.operateType = (TextView) view.findViewById(R.id.caozuo);
			holder.receivedPersons = (TextView) view
					.findViewById(R.id.jieshouren);
			holder.parentWendang = view.findViewById(R.id.third);
			holder.wenDang = (LinearLayout) view
					.findViewById(R.id.wendang_parent);
			holder.parentLiuCheng = view.findViewById(R.id.fourth);
			holder.liuCheng = (LinearLayout) view
					.findViewById(R.id.liucheng_parent);
			holder.parentFujian = view.findViewById(R.id.five);
			holder.fujian_parent_image = (LinearLayout) view.findViewById(R.id.fujian_parent_image);
			holder.fujian = (LinearLayout) view
					.findViewById(R.id.fujian_parent);
			holder.parentSing = view.findViewById(R.id.six);
			holder.signParent = view.findViewById(R.id.eight);
			holder.locationview = view.findViewById(R.id.location_layout);
			holder.play = (ImageView) view.findViewById(R.id.play);
			holder.voice_time = (TextView) view
					.findViewById(R.id.voice_time);
			holder.voice_anim = (ImageView) view
					.findViewById(R.id.voice_anim);
			holder.handSignImage = (ImageView) view
					.findViewById(R.id.hand_sign_content_pic);
			holder.electParent = view.findViewById(R.id.seven);
			holder.remarkSign = (ImageView) view
					.findViewById(R.id.remarkSign);
			holder.electImage = (ImageView) view
					.findViewById(R.id.electril_sign);
			holder.customSign = (ImageView) view
					.findViewById(R.id.customSign);
			holder.childView = view.findViewById(R.id.childView);
			holder.flag = (ImageView) view.findViewById(R.id.flag);
			holder.bottom_line = view.findViewById(R.id.bottom_line); 
			holder.round_text = (TextView) view.findViewById(R.id.round_text);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		// These finals are captured by the click listeners created below, so each listener acts on
		// this row's child view, flag and bean.
		final View finalflag = holder.flag;
		final OptionApproveBean optionApprove = (OptionApproveBean) this.datas
				.get(position);
		final View finalChildView = holder.childView;
		// Only the last row shows the bottom divider; INVISIBLE keeps its space on the other rows.
		if(position == (getCount() - 1)) {
			holder.bottom_line.setVisibility(View.VISIBLE);
		} else {
			holder.bottom_line.setVisibility(View.INVISIBLE);
		}

		// Expansion state lives on the bean, not the view, so a recycled row shows the state of
		// the bean it now displays.
		if (optionApprove.isChildShow) {
			finalChildView.setVisibility(View.VISIBLE);
			finalflag.setBackgroundResource(R.drawable.flag_up);
		} else {
			finalChildView.setVisibility(View.GONE);
			finalflag.setBackgroundResource(R.drawable.flag_down);
		}

		String operaterId = optionApprove.getOperatorId();
		String headUrl;
		if (operaterId != null && !"".equals(operaterId)) {
			if (headUrlMap.containsKey(operaterId)) {
				headUrl = headUrlMap.get(operaterId);
			} else {
				headUrl = SQLTransaction.getInstance().queryFaceUrlByID(
						operaterId);
				headUrlMap.put(operaterId, headUrl);
			}
			if (headUrl != null && !"".equals(headUrl)) {
				String persionUrl = Constants.serverAdd.replace("client",
						"downloadpic")
						+ "?url=" + headUrl + "&thumbnail=1";
				mImageLoader.DisplayImage(persionUrl, holder.head,isSliding());
				holder.round_text.setText("");
				holder.head.setVisibility(View.VISIBLE);
				holder.round_text.setVisibility(View.GONE);
			} else {
				// Without a face url the avatar is hidden and a round text shows the last two
				// characters of the name, e.g. "ABC" becomes "BC"; names of two characters or
				// fewer are shown whole.
				holder.head.setImageResource(R.drawable.widget_dface_loading);
				holder.head.setVisibility(View.GONE);
				String operationName = optionApprove.getOperatorName();
				if(operationName.length() > 2) {
					operationName = operationName.substring(operationName.length() - 2, operationName.length());
				}
				holder.round_text.setText(operationName);
				holder.round_text.setVisibility(View.VISIBLE);
			}
		} else {
			// With no operator id there is nothing to show or open, so both the avatar and the
			// initials are hidden.
			holder.head.setVisibility(View.GONE);
			holder.round_text.setVisibility(View.GONE);
		}
		// One listener is shared by avatar and initials; it opens the operator's contact page by
		// id and does nothing when the id is empty.
		android.view.View.OnClickListener headListener = new android.view.View.OnClickListener() {
			public void onClick(View v) {
				if (optionApprove != null
						&& !ActivityUtil.isNull(optionApprove.getOperatorId())) {
					ContactItem item = new ContactItem();
					item.id = optionApprove.getOperatorId();
					ActivityUtil.openAddress(context, item, false);
				}
			}
		};
		holder.head.setOnClickListener(headListener);
		holder.round_text.setOnClickListener(headListener);
		holder.depart_person.setText(optionApprove.getOperatorName());
		holder.time.setText(optionApprove.getOperateType() + " " + at + " "
				+ optionApprove.getOperateTime());

		if (ActivityUtil.isNull(optionApprove.getRemark())) {
			holder.sign.setVisibility(View.GONE);
		} else {
			holder.sign.setVisibility(View.VISIBLE);
		}
		
		holder.sign.setText(optionApprove.getRemark());
		// Long-pressing the remark copies its text to the clipboard and shows a toast; returning
		// false leaves the long-press unconsumed.
		holder.sign.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				try {
					if (v instanceof TextView) {
						ClipboardManager cm = (ClipboardManager) context
								.getSystemService(Context.CLIPBOARD_SERVICE);
						cm.setText(((TextView) v).getText());
						ActivityUtil.DisplayToast(context,
								context.getString(R.string.copied_to_clipboard));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return false;
			}
		});
		// A plain tap on the remark toggles the child section, the same as tapping the row.
		holder.sign.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				openOrCloseBottom(finalChildView, finalflag, optionApprove);
			}
		});
		
		// Each line is built as "label:value" so that setTextOperationText can grey the part up to
		// the colon.
		setTextOperationText(context.getResources().getString(R.string.node)
				+ ":" + optionApprove.getNodeName(), holder.node);
		setTextOperationText(context.getResources().getString(R.string.operation)
				+ ":" + optionApprove.getOperateType(), holder.operateType);
		setTextOperationText(context.getResources().getString(R.string.recipient)
				+ ":" + optionApprove.getReceivedPersons(), holder.receivedPersons);

		// Tapping anywhere on the row toggles the child section and flips the flag arrow.
		view.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				openOrCloseBottom(finalChildView, finalflag, optionApprove);
			}
		});
		// document
		doWork(view, holder.parentWendang, holder.wenDang,
				optionApprove.getSignDocHtmls(),
				OptionApproveMoreAdapter.WEN_DANG_MODE);
		// liucheng
		doWork(view, holder.parentLiuCheng, holder.liuCheng,
				optionApprove.getSignWorkFlowHtmls(),
				OptionApproveMoreAdapter.LIU_CHENG_MODE);
		// fujian
		doWorkForFujian(view, holder.parentFujian, holder.fujian_parent_image,
				holder.fujian, optionApprove.getAnnexDocHtmls(),
				OptionApproveMoreAdapter.FU_JIAN_MODE);
		// audio
		doSing(view, optionApprove.getSpeechAttachment(), holder.parentSing,
				holder.play, holder.voice_anim, holder.voice_time, position);
		// hand sign
		handSign(view, holder.signParent, holder.handSignImage,
				optionApprove.getHandWrittenSign(), position);
		// electronic sign
		electrSign(view, holder.electParent, holder.remarkSign,
				holder.electImage, holder.customSign,
				optionApprove.getRemarkSign(),
				optionApprove.getEletriSignature(),
				optionApprove.getCustomSign());
		// location
		showLocation(optionApprove.getRemarkLocation(), holder.locationview);
		return view;
	}

	/**
	 * Greys characters 0 through the first colon, e.g. "Node:Approve" greys "Node:" (span 0 to 5).
	 * With no colon, indexOf gives -1 and the span is empty.
	 */
	private void setTextOperationText(String textStr, TextView textView) {
		SpannableStringBuilder style = new SpannableStringBuilder(textStr);
		style.setSpan(new ForegroundColorSpan(Color.parseColor("#858585")), 0,
				textStr.indexOf(":") + 1,
				Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		textView.setText(style);
	}
	
	/**
	 * Decides by the view's current visibility and writes the result back to isChildShow, so
	 * getView restores the same state after recycling.
	 */
	private void openOrCloseBottom(View finalChildView, View finalflag, OptionApproveBean optionApprove) {
		if (finalChildView.getVisibility() == View.VISIBLE) {
			finalChildView.setVisibility(View.GONE);
			finalflag.setBackgroundResource(R.drawable.flag_down);
			optionApprove.isChildShow = false;
		} else {
			finalChildView.setVisibility(View.VISIBLE);
			finalflag.setBackgroundResource(R.drawable.flag_up);
			optionApprove.isChildShow = true;
		}
	}

	/**
	 * Entries without a "data" field become tappable download rows through doFuJian. Entries with
	 * base64 data become thumbnails in the image grid, decoded once per url into cache/fimage
	 * under a name derived from the url.
	 */
	private void doWorkForFujian(View view, View parent,
			LinearLayout fujian_parent_image, LinearLayout fujian_layout,
			String dosJson, int model) {
		if (dosJson == null || "".equals(dosJson)) {
			parent.setVisibility(View.GONE);
			fujian_layout.setVisibility(View.GONE);
			fujian_parent_image.setVisibility(View.GONE);
			return;
		}
		try {
			parent.setVisibility(View.VISIBLE);
			fujian_parent_image.setVisibility(View.VISIBLE);
			fujian_layout.setVisibility(View.VISIBLE);
			// Both containers are cleared because a recycled holder still holds the previous
			// bean's attachments.
			fujian_parent_image.removeAllViews();
			fujian_layout.removeAllViews();
			
			JSONArray jsonArr = new JSONArray(dosJson);
			
			List<ImageItem> list = new ArrayList<ImageItem>();
			for (int i = 0; i < jsonArr.length(); i++) {
				JSONObject jobj = jsonArr.getJSONObject(i);
				String name = ActivityUtil.getDataFromJson(jobj, "name");
				String url = ActivityUtil.getDataFromJson(jobj, "url");
				String data = ActivityUtil.getDataFromJson(jobj, "data");
				if (ActivityUtil.isNull(data)) {
					doFuJian(fujian_layout, name, url);
				} else {
					ImageItem item = new ImageItem();
					item.url = url;
					// The per-url map skips decoding when this url was already written during this
					// adapter's life; getPathFromBase64 also reuses a file over 100 bytes under
					// the same name.
					String path = fujianImageMap.get(url);
					if(ActivityUtil.isNull(path)) {
						try {
							// Line breaks inside the server's base64 are removed before decoding.
							data = data.replace("\n", "");
							path = getPathFromBase64(data, "cache/fimage", ActivityUtil.getEnglishOrNomberForString(url), ".png");
							fujianImageMap.put(url, path);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					item.path = path;
					list.add(item);
				}
			}
			// The grid is built once after the loop, from the image entries only, in JSON order.
			addImageView(fujian_parent_image, list);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Lays images out three per row; rows is the ceiling of size/3, e.g. 7 images give 2 full rows
	 * plus 1. In the last row, cell 0 shows index 6 and cells 1 and 2 (indexes 7 and 8) are made
	 * invisible.
	 */
	private void addImageView(LinearLayout layout, final List<ImageItem> datas) {
		LayoutInflater inflater = LayoutInflater.from(context);
		int rows = datas.size() / 3;
		if(datas.size() % 3 != 0) {
			rows++;
		}
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, context.getResources()
						.getDimensionPixelSize(R.dimen.map_grid_image_height));

		params.setMargins(0, 0, 0, 0);
		for (int i = 0; i < rows; i++) {
			LinearLayout viewItem = (LinearLayout) inflater.inflate(
					R.layout.map_grid_item, null);
			for (int j = 0;j < viewItem.getChildCount(); j++) {
				ImageView child = (ImageView) viewItem.getChildAt(j);
				// The index uses a stride of 3, matching the three-per-row count used for rows.
				final int indexInUrls = i * 3 + j;
				if (indexInUrls < datas.size()) {
					child.setVisibility(View.VISIBLE);
					child.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (datas != null && !datas.isEmpty()) {
								// On tap, the whole list is turned into ImageMessages off the UI
								// thread, each with the local file as thumbnail and the server url
								// plus session key as remote uri. ImagePagerActivity then opens at
								// the tapped cell's index.
								EMobileTask.doAsync(context, null, context
										.getString(R.string.loading),
										new Callable<ArrayList<ImageMessage>>() {
											@Override
											public ArrayList<ImageMessage> call()
													throws Exception {
												ArrayList<ImageMessage> result = new ArrayList<ImageMessage>();
												for (ImageItem item : datas) {
													ImageMessage message = new ImageMessage();
													message.setThumUri(Uri
															.parse("file:///"
																	+ item.path));
													message.setRemoteUri(Uri
															.parse(Constants.serverAdd
																	.replace(
																			"/client.do",
																			"")
																	+ ActivityUtil
																			.transformUrl(item.url)
																	+ "&sessionkey="
																	+ Constants.sessionKey));
													result.add(message);
												}
												return result;
											}
										},
										new Callback<ArrayList<ImageMessage>>() {

											@Override
											public void onCallback(
													ArrayList<ImageMessage> result) {
												Intent intent = new Intent(
														context,
														ImagePagerActivity.class);
												intent.putParcelableArrayListExtra(
														"image_messages",
														result);
												intent.putExtra("image_index",
														indexInUrls);
												context.startActivity(intent);
											}
										}, new Callback<Exception>() {

											@Override
											public void onCallback(
													Exception pCallbackValue) {

											}

										}, false, true);
							}

						}
					});
					com.nostra13.universalimageloader.core.ImageLoader loader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
					loader.displayImage(
							"file:///" + datas.get(indexInUrls).path,
							child);
				} else {
					// INVISIBLE keeps the unused cells' space so a partial last row keeps the same
					// layout.
					child.setVisibility(View.INVISIBLE);
				}
			}
			layout.addView(viewItem, params);
		}
	}

	/**
	 * url is the attachment's server url; path is the local decoded png, which may be null when
	 * decoding failed.
	 */
	class ImageItem {
		String url;
		String path;
	}

	/**
	 * Adds one link row per JSON entry, using the builder chosen by model; the section is hidden
	 * when the JSON is null or empty.
	 */
	private void doWork(View view, View parent, LinearLayout layout,
			String dosJson, int model) {

		if (dosJson == null || "".equals(dosJson)) {
			parent.setVisibility(View.GONE);
			layout.setVisibility(View.GONE);
			return;
		}
		try {
			parent.setVisibility(View.VISIBLE);
			layout.setVisibility(View.VISIBLE);
			// Clears the previous bean's links left in a recycled row.
			if (layout.getChildCount() > 0) {
				layout.removeAllViews();
			}
			JSONArray jsonArr = new JSONArray(dosJson);
			for (int i = 0; i < jsonArr.length(); i++) {

				JSONObject jobj = jsonArr.getJSONObject(i);
				final String name = ActivityUtil.getDataFromJson(jobj, "name"); // 标题
				final String url = ActivityUtil.getDataFromJson(jobj, "url");
				// 地址

				if (model == OptionApproveMoreAdapter.WEN_DANG_MODE) {
					doWenDang(layout, name, url);
				} else if (OptionApproveMoreAdapter.LIU_CHENG_MODE == model) {
					doLiuCheng(layout, name, url);
				} else if (OptionApproveMoreAdapter.FU_JIAN_MODE == model) {
					doFuJian(layout, name, url);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Expects exactly four comma-separated fields: index 1 longitude, 2 latitude, 3 address, and
	 * index 0 is not read. For example "x,116.4,39.9,Street" opens the map at lat 39.9, lon 116.4;
	 * an address containing a comma changes the count and hides the view.
	 */
	private void showLocation(String locationtext, View view) {
		if (locationtext == null || locationtext.length() == 0
				|| locationtext.split(",").length != 4) {
			view.setVisibility(View.GONE);
			return;
		}
		view.setVisibility(View.VISIBLE);
		final String[] locations = locationtext.split(",");
		TextView location_text = (TextView) view
				.findViewById(R.id.location_text);
		location_text.setText(ActivityUtil.getStringFromArray(locations, 3));
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent mapIntent = new Intent(context,
						PickOrShowMapActvity.class);
				Double.parseDouble("1.0");
				mapIntent.putExtra("lat", Double.parseDouble(locations[2]));
				mapIntent.putExtra("lon", Double.parseDouble(locations[1]));
				mapIntent.putExtra("addr", locations[3] + "");
				mapIntent.putExtra("title",
						context.getResources().getString(R.string.location));
				context.startActivity(mapIntent);
			}
		});
	}

	/**
	 * Adds a link row labelled with the entry name; a tap opens DownLoadActivity with the absolute
	 * download url, and an empty url makes the tap do nothing.
	 */
	private void doFuJian(LinearLayout layout, final String contentType,
			final String url) {
		final TextView textView = (TextView) View.inflate(context,
				R.layout.fujian, null);
		textView.setText(" " + contentType);
		textView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				if (!ActivityUtil.isNull(url)) {
					Intent intent = new Intent(context, DownLoadActivity.class);
					String downLoadPath = Constants.serverAdd.replace(
							"/client.do", "")
							+ ActivityUtil.transformUrl(url);
					// If DownLoadActivity is already in the task, the activities above it are
					// cleared instead of stacking another copy.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("url", downLoadPath);
					context.startActivity(intent);
				}
			}
		});

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		layout.addView(textView, params);

	}

	/**
	 * A tap opens the related workflow as a fragment in R.id.right of the host activity. The
	 * bundle url swaps view.jsp for client.jsp and appends the belongto parameters, while
	 * addFragment itself receives the raw url and the tag "moduleid,scopeid,_relativeflow".
	 */
	private void doLiuCheng(LinearLayout layout, final String name,
			final String url) {
		final TextView textView = (TextView) View.inflate(context,
				R.layout.liucheng, null);
		textView.setText(" " + name);
		textView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				Bundle bundle = new Bundle();
				bundle.putString("url", Constants.serverAdd.replace(
						"/client.do", "")
						+ url.replace("view.jsp", "client.jsp")
						+ "&f_weaver_belongto_userid=" + belongtouserid
						+ "&f_weaver_belongto_usertype="
						+ f_weaver_belongto_usertype);
				bundle.putString("title", name);
				bundle.putString("moduleid", moduleid);
				bundle.putString("scopeid", scopeid);
				bundle.putString("belongtouserid", belongtouserid);
				((WorkCenterPadActivity) context).addFragment(moduleid, scopeid, name, url, (moduleid + "," + scopeid + ",_relativeflow"), R.id.right, true, bundle);
			}

		});
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		layout.addView(textView, params);

	}

	/**
	 * A tap opens the document in WebViewActivity using the server root plus the relative url;
	 * notDoLeftButtom is passed as true.
	 */
	private void doWenDang(LinearLayout layout, final String name,
			final String url) {
		final TextView textView = (TextView) View.inflate(context,
				R.layout.wendang, null);
		textView.setText(" " + name);
		textView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent(context, WebViewActivity.class);
				intent.putExtra("url", Constants.serverAdd.replace(
						"/client.do", "")
						+ url);
				intent.putExtra("title", name);
				intent.putExtra("moduleid", moduleid);
				intent.putExtra("scopeid", scopeid);
				intent.putExtra("notDoLeftButtom", true);
				context.startActivity(intent);
			}

		});
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		layout.addView(textView, params);
	}

	/*
	 * 电子印章
	 */
	private void electrSign(View view, View electParent, ImageView remarkSign,
			ImageView electImage, ImageView customSignImage,
			String remarkSignUrl, String electUrl, String customSignUrl) {
		if (ActivityUtil.isNull(electUrl) && ActivityUtil.isNull(remarkSignUrl)
				&& ActivityUtil.isNull(customSignUrl)) {
			electParent.setVisibility(View.GONE);
			remarkSign.setVisibility(View.GONE);
			electImage.setVisibility(View.GONE);
			customSignImage.setVisibility(View.GONE);
		} else {
			electParent.setVisibility(View.VISIBLE);

			if (remarkSignUrl == null || "".equals(remarkSignUrl)) {
				remarkSign.setVisibility(View.GONE);
			} else {
				remarkSign.setVisibility(View.VISIBLE);
				String imageUrl = Constants.serverAdd
						.replace("/client.do", "") + remarkSignUrl;

				if (imageUrl != null && !"".equals(imageUrl)) {
					mImageLoader.DisplayImage(imageUrl, remarkSign,isSliding(),
							R.drawable.blog_photo_failure);
				}
				OpenImageClickListener listener = new OpenImageClickListener(
						context, mImageLoader.getFileCache().getSavePath(
								imageUrl));
				remarkSign.setOnClickListener(listener);
			}

			if (electUrl == null || "".equals(electUrl)) {
				electImage.setVisibility(View.GONE);
			} else {
				electImage.setVisibility(View.VISIBLE);
				String imageUrl = Constants.serverAdd
						.replace("/client.do", "") + electUrl;

				if (imageUrl != null && !"".equals(imageUrl)) {
					mImageLoader.DisplayImage(imageUrl, electImage,isSliding(),
							R.drawable.blog_photo_failure);
				}
				OpenImageClickListener listener = new OpenImageClickListener(
						context, mImageLoader.getFileCache().getSavePath(
								imageUrl));
				electImage.setOnClickListener(listener);
			}

			if (customSignUrl == null || "".equals(customSignUrl)) {
				customSignImage.setVisibility(View.GONE);
			} else {

				customSignImage.setVisibility(View.VISIBLE);
				String imageUrl = Constants.serverAdd
						.replace("/client.do", "") + customSignUrl;

				if (imageUrl != null && !"".equals(imageUrl)) {
					mImageLoader.DisplayImage(imageUrl, customSignImage,isSliding(),
							R.drawable.blog_photo_failure);
				}
				OpenImageClickListener listener = new OpenImageClickListener(
						context, mImageLoader.getFileCache().getSavePath(
								imageUrl));
				customSignImage.setOnClickListener(listener);
			}
		}
	}

	/*
	 * 手写签字
	 */
	private void handSign(View view, View signParent,
			ImageView handSignImage, String handContent, final int index) {

		// With content, the signature is decoded once per row position into the image folder under
		// a generated name; later bindings of the same position reuse the stored path.
		if (handContent == null || "".equals(handContent)) {
			signParent.setVisibility(View.GONE);
			handSignImage.setVisibility(View.GONE);
		} else {
			try {
				signParent.setVisibility(View.VISIBLE);
				handSignImage.setVisibility(View.VISIBLE);
				String path = null;
				//如果文件已下载好则直接获取
				if(localPath.containsKey(index)) {
					path = localPath.get(index);
				} else {
					// Removes the data-URI prefix so only the raw base64 is decoded.
					String base64cord = handContent.replace(
							"data:image/png;base64,", "");
					path = getPathFromBase64(base64cord, "image", null, ".png");
					// When storage is missing, getPathFromBase64 returns null and the image is
					// left without a new source.
					if (path == null || "".equals(path)) {
						return;
					}
					localPath.put(index, path);
				}
				
				OpenImageClickListener listener = new OpenImageClickListener(
						context, path);
				handSignImage.setOnClickListener(listener);
				com.nostra13.universalimageloader.core.ImageLoader loader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
				ImageLoadingListener loadingListener = null;
				loader.displayImage("file:///" + path, handSignImage,
						loadingListener);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// 语音回执
	private void doSing(View view, String base64cord, View parent,
			final ImageView play, final ImageView voice_anim,
			final TextView voice_time, final int index) {
		// Hides the voice section when there is no speech payload.
		if (base64cord == null || "".equals(base64cord)) {
			parent.setVisibility(View.GONE);
			return;
		}

		parent.setVisibility(View.VISIBLE);

		try {
			String path;
			MediaPlayer mediaPlayer;
			//路径的暂存
			if(localMusic.containsKey(index)) {
				path = localMusic.get(index);
			} else {
				// The mp3 is decoded once per position; a null path (no storage) is not stored.
				path = getPathFromBase64(base64cord, "record", null, ".mp3");
				if (path != null && !"".equals(path)) {
					localMusic.put(index, path);
				}
			}
			
			//mediaPlayer的暂存
			if(localPlay.containsKey(index)) {
				mediaPlayer = localPlay.get(index);
			} else {
				// A temporary player is prepared only to read the duration, e.g. 12500 ms shows as
				// 12"; it is released at once unless the player came from localPlay.
				mediaPlayer = new MediaPlayer();
				mediaPlayer.reset();
				mediaPlayer.setDataSource(path);
				mediaPlayer.prepare();
			}
			
			voice_time.setText(mediaPlayer.getDuration() / 1000 + "\"");
			if (!localPlay.containsKey(index)) {
				mediaPlayer.release();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		// Click cycle: the first tap creates and stores the player, sets the data source and
		// prepares it. A tap while playing pauses, and the next tap resumes without re-preparing
		// because localOver now holds the key. After completion, localOver is true and a tap calls
		// start again on the prepared player.
		parent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The voice_anim background must be an AnimationDrawable; it runs while audio
				// plays and stops on pause or completion.
				final AnimationDrawable voiceAnim = (AnimationDrawable) voice_anim
						.getBackground();
				//播放器的暂存
				if (!localPlay.containsKey(index)) {
					MediaPlayer mediaPlayer = new MediaPlayer();
					localPlay.put(index, mediaPlayer);
				}

				try {
					if (localPlay.get(index).isPlaying()) {
						localPlay.get(index).pause();
						localPause.put(index, true);
						voiceAnim.stop();
						play.setImageResource(R.drawable.play_new);
					} else {
						voiceAnim.start();
						play.setImageResource(R.drawable.pause_new);
						//对之前播放和暂停的暂存
						if (!localOver.containsKey(index)) {
							localPlay.get(index).setDataSource(
									localMusic.get(index));
							localPlay.get(index).prepare();
						}
						localPlay.get(index).start();
						

						localPause.put(index, false);
						localOver.put(index, false);
						
						localPlay.get(index).setOnCompletionListener(
								new MediaPlayer.OnCompletionListener() {
									@Override
									public void onCompletion(MediaPlayer mp) {
										localPause.put(index, false);
										localOver.put(index, true);
										voiceAnim.stop();
										play.setImageResource(R.drawable.play_new);
									}
								});
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});

	}

	/**
	 * Returns null after a toast when external storage is not mounted. Otherwise writes into
	 * Android/data/com.calvivik.view/<folder>/ on external storage, using the given name or
	 * StringUtil.getUid() plus the extension.
	 */
	private String getPathFromBase64(String base64cord, String folder,
			String filename, String fileLastName) throws Exception {
		String path;
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED); // 判断sd卡是否存在
		if (!sdCardExist) {
			Toast.makeText(context, "找不到存储设备", 2000).show();
			path = null;
		} else {

			File dir = new File(Environment.getExternalStorageDirectory()
					+ "/Android/data/com.calvivik.view/" + folder + "/");
			// 判断文件目录是否存在
			if (!dir.exists()) {
				dir.mkdirs();
			}
			String fileName = null;
			if (ActivityUtil.isNull(filename)) {
				fileName = StringUtil.getUid();
			} else {
				fileName = filename;
			}
			File file = new File(dir, fileName + fileLastName);

			// 如果文件已存在，且大于100字节则可以认为文件下载完成
			if (file.exists() && file.length() > 100) {
				path = file.getAbsolutePath();

			} else {
				// Base64.DEFAULT decoding throws IllegalArgumentException on malformed input, and
				// that exception reaches the caller's catch.
				byte[] buffer = Base64.decode(base64cord, Base64.DEFAULT);
				FileOutputStream fos;
				if (base64cord != null) {
					fos = new FileOutputStream(file);
					try {
						fos.write(buffer);
					} finally {
						fos.close();
					}
				}
				path = file.getAbsolutePath();
			}
		}

		return path;
	}

	/**
	 * Holds every view getView needs, so findViewById runs only when a row is first inflated.
	 */
	class ViewHolder {

		ImageView head;

		TextView depart_person;

		TextView time;

		TextView sign;

		ImageView play;

		TextView voice_time;

		ImageView voice_anim;

		TextView node;

		TextView operateType;

		TextView receivedPersons;

		View parentWendang;

		View parentLiuCheng;

		View parentFujian;
		
		LinearLayout fujian_parent_image;

		LinearLayout wenDang;

		LinearLayout liuCheng;

		LinearLayout fujian;

		View parentSing;

		View locationview;

		ImageView handSignImage;

		View signParent;

		View electParent;

		ImageView remarkSign;

		ImageView electImage;

		ImageView customSign;

		View childView;

		ImageView flag;
		
		View bottom_line;
		
		TextView round_text;

	}

	/**
	 * Returns the live map of speech mp3 paths (localMusic, not localPath), so callers see and
	 * change the adapter's own state.
	 */
	public Map<Integer, String> getLoacaPath() {
		return localMusic;
	}

	/**
	 * Exposes the live players so a caller can stop or release them, for example when the screen
	 * closes.
	 */
	public Map<Integer, MediaPlayer> getLocalPlay() {
		return localPlay;
	}

	public Map<Integer, Boolean> getLocalPause() {
		return localPause;
	}

	/**
	 * The play click reads this field at click time, so a replaced map takes effect on the next
	 * tap.
	 */
	public void setLocalOver(Map<Integer, Boolean> localOver) {
		this.localOver = localOver;
	}

}
