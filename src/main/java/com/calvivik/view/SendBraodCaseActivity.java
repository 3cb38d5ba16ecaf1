/*
 * Lets the user compose a broadcast with text, up to nine local photos, chosen receivers and
 * attached workflow and document items, then uploads the photos and posts everything to the
 * server. The image strip, the receiver panel and the flow/doc lists are each rebuilt from fields
 * that other screens feed back through onActivityResult or through preferences and application
 * state read in onResume. `imageList` always keeps a "-1" placeholder as its last entry, which
 * showPicture draws as the add button. sedMessage reads `hasSelectedIds`, `imageList`, `flowsMap`
 * and `docsMap` on a background task and builds comma-joined request parameters from them.
 */
package com.calvivik.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valberen.view.fragment.BaseDialogActivity;
import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.R;
import com.calvivik.view.bean.SheetItem;
import com.calvivik.view.blog.photo.Bimp;
import com.calvivik.view.common.CameraTool;
import com.calvivik.view.http.CustomMultipartEntity;
import com.calvivik.view.http.EMobileHttpClientData;
import com.calvivik.view.listener.OnSheetMyItemClickListner;
import com.calvivik.view.sqlite.EM_DBHelper;
import com.calvivik.view.sqlite.SQLTransaction;
import com.calvivik.view.task.EMobileTask;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.Constants;
import com.calvivik.view.util.JSonUtil;
import com.calvivik.view.util.StringUtil;
import com.calvivik.view.widget.IosDialog;
import com.calvivik.view.widget.RoundImageView;
import com.calvivik.view.widget.TakePicturePop;
import com.nostra13.universalimageloader.core.ImageLoader;

import io.rong.message.ImageMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity that acts as its own click and long-click listener for the header buttons, image tiles
 * and delete badges. It also receives photos picked from TakePicturePop through
 * onTakenPictureSend.
 */
public class SendBraodCaseActivity extends BaseDialogActivity implements
		View.OnClickListener, TakePicturePop.PictureSendListener, View.OnLongClickListener {
	private EditText content_edit;
	private LinearLayout taken_picture_layout;
	private TakePicturePop takePicturPop;
	private RelativeLayout rl_ding_work_content;
	private TextView tv_ding_work_total;
	/**
	 * User IDs of the chosen receivers. ShowDingWorkMember replaces the contents, and sedMessage
	 * joins them into the receiverIds parameter.
	 */
	private ArrayList<String> hasSelectedIds = new ArrayList<String>();
	private ImageView iv_member_down_line;
	private LinearLayout ll_NO1;
	private LinearLayout ll_NO2;
	private LinearLayout ll_NO3;
	private LinearLayout ll_NO4;
	private LinearLayout ll_NO5;
	private LinearLayout ll_NO6;
	private RoundImageView rI_NO1;
	private TextView tv_NO1_name;
	private RoundImageView rI_NO2;
	private TextView tv_NO2_name;
	private RoundImageView rI_NO3;
	private TextView tv_NO3_name;
	private RoundImageView rI_NO4;
	private TextView tv_NO4_name;
	private RoundImageView rI_NO5;
	private TextView tv_NO5_name;
	private RoundImageView rI_NO6;
	private TextView tv_NO6_name;

	/**
	 * Receiver rows with at least an "ID" key. It stays null until the background query in
	 * onResume assigns it.
	 */
	private ArrayList<Map<String, String>> peoples;
	/**
	 * Local image paths, newest first, always ending in the "-1" add-button placeholder, so the
	 * photo count is size() - 1.
	 */
	private ArrayList<String> imageList = new ArrayList<String>();

	/**
	 * Delete badges of the tiles currently shown. showPicture clears and refills it, and
	 * onLongClick reveals them all.
	 */
	private List<View> deleteViews = new ArrayList<View>();
	/**
	 * Attached document items and, below, attached workflow items; each map is read through its
	 * "id" and "show1" keys.
	 */
	private List<Map<String, String>> docsMap = new ArrayList<Map<String, String>>();
	private List<Map<String, String>> flowsMap = new ArrayList<Map<String, String>>();
	private LinearLayout flow_layout;
	private LinearLayout doc_layout;
	private ScrollView scrollview;

	/**
	 * setContentView runs before the base _onCreate. When the base returns false, the remaining
	 * setup is skipped but true is still returned.
	 */
	@Override
	protected boolean _onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.send_broadcase_layout);
		if (!super._onCreate(savedInstanceState)) {
			return true;
		}
		findViewById(R.id.top_back).setOnClickListener(this);
		((TextView) findViewById(R.id.title)).setText(R.string.send_broadcast);
		View viewSure = findViewById(R.id.sure);
		viewSure.setVisibility(View.VISIBLE);
		viewSure.setOnClickListener(this);
		content_edit = ((EditText) findViewById(R.id.content_edit));
		findViewById(R.id.rl_receiver).setOnClickListener(this);
		taken_picture_layout = ((LinearLayout) findViewById(R.id.taken_picture_layout));
		// Seeds the placeholder before the first render, so showPicture(null) draws only the add
		// button.
		imageList.add("-1");
		showPicture(null);

		rl_ding_work_content = (RelativeLayout) findViewById(R.id.rl_ding_work_content);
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
		findViewById(R.id.add_flow_and_doc).setOnClickListener(this);
		flow_layout = (LinearLayout) findViewById(R.id.flow_layout);
		doc_layout = (LinearLayout) findViewById(R.id.doc_layout);
		scrollview = (ScrollView) findViewById(R.id.scrollView);
		return true;
	}

	/**
	 * Checks that there is at least one receiver and some non-empty text, showing a toast and
	 * returning otherwise. It then runs uploads and the post on EMobileTask; the Boolean result
	 * drives the success or failure toast, and success finishes the activity.
	 */
	private void sedMessage() {

		if (hasSelectedIds == null || hasSelectedIds.isEmpty()) {
			ActivityUtil.DisplayToast(SendBraodCaseActivity.this,
					getString(R.string.selected_none));
			return;
		}
		final String content;
		if (content_edit.getText() == null) {
			content = "";
		} else {
			content = content_edit.getText().toString();
		}

		if (StringUtil.isEmpty(content)) {
			ActivityUtil.DisplayToast(this,
					getString(R.string.broadcast_tip));
			return;
		}
		EMobileTask.doAsync(SendBraodCaseActivity.this, null,
				getString(R.string.being_processed_please_wait),
				new Callable<Boolean>() {
					@Override
					public Boolean call() throws Exception {
						List<String> imageUploadIds = new ArrayList<String>();
						int i=0;
						// the last entry of imageList is the "-1" add-button placeholder
						for (i = 0; i < imageList.size() - 1; i++) {
							try {
								String testPath = imageList.get(i);
								String uploadKey = "";
								uploadKey = StringUtil.getUid();
								CustomMultipartEntity customEntity = new CustomMultipartEntity(
										new CustomMultipartEntity.ProgressListener() {
											@Override
											public void transferred(long num) {
											}
										});
								JSONObject json = EMobileHttpClientData
										.uploadImageForRong(uploadKey,
												testPath,
												SendBraodCaseActivity.this, customEntity);
								JSONArray uploadArray = json
										.getJSONArray("upload");
								if (uploadArray.length() < 1) {
									continue;
								}
								json = uploadArray.getJSONObject(0);
								uploadKey = ActivityUtil.getDataFromJson(json,
										"uploadKey");
								String fileName = ActivityUtil.getDataFromJson(
										json, "fileName");
								json = EMobileHttpClientData
										.sendCommentPhotoRequest(
												Constants.contactItem.id,
												fileName, uploadKey);
								String result = JSonUtil
										.getString(json, "result");
								if ("success".equals(result)) {
									String imageFileId = JSonUtil.getString(
											json, "imagefileid");
									imageUploadIds.add(imageFileId);
								}
							} catch (Exception e) {
								e.printStackTrace();
								continue;
							}
						}
						
						// Comma-joins without a trailing separator; for example IDs ["7","9"] give
						// "7,9", and an empty list gives "".
						String receiverIds = "";
						for(i=0;i<hasSelectedIds.size();i++){
							if(i!=hasSelectedIds.size()-1){
								receiverIds+=hasSelectedIds.get(i)+",";
							}else{
								receiverIds+=hasSelectedIds.get(i);
							}
						}
						
						String imageids = "";
						for(i=0;i<imageUploadIds.size();i++){
							if(i!=imageUploadIds.size()-1){
								imageids+=imageUploadIds.get(i)+",";
							}else{
								imageids+=imageUploadIds.get(i);
							}
						}
						
						// Workflow IDs and display names are joined in the same order, so the nth
						// name matches the nth ID. Document IDs and names below follow the same
						// rule.
						String wfids = "";
						String wfnames = "";
						for(i=0;i<flowsMap.size();i++){
							Map<String, String> map = flowsMap.get(i);
							if(i!=flowsMap.size()-1){
								wfids+=map.get("id")+",";
								wfnames+=map.get("show1")+",";
							}else{
								wfids+=map.get("id");
								wfnames+=map.get("show1");
							}
						}
						
						String docids = "";
						String docnames = "";
						for(i=0;i<docsMap.size();i++){
							Map<String, String> map = docsMap.get(i);
							if(i!=docsMap.size()-1){
								docids+=map.get("id")+",";
								docnames+=map.get("show1")+",";
							}else{
								docids+=map.get("id");
								docnames+=map.get("show1");
							}
						}
						
						// The endpoint is derived from the configured server address with its
						// "/client.do" suffix removed and the social operation path appended.
						String url = Constants.serverAdd.replace("/client.do",
								"")
								+ "/mobile/plugin/social/SocialMobileOperation.jsp?operation=sendBroadcast";

						NameValuePair receiverIdsValue = new BasicNameValuePair(
								"receiverIds", receiverIds);
						NameValuePair plaintextValue = new BasicNameValuePair(
								"plaintext", content);
						NameValuePair imageidsValue = new BasicNameValuePair(
								"imageids", imageids);
						NameValuePair wfidsValue = new BasicNameValuePair(
								"wfids", wfids);
						NameValuePair wfnameValue = new BasicNameValuePair(
								"wfnames", wfnames);
						NameValuePair docidsValue = new BasicNameValuePair(
								"docids", docids);
						NameValuePair docnamesValue = new BasicNameValuePair(
								"docnames", docnames);
						JSONObject jsonObject = EMobileApplication.mClient.postAndGetJson(url,
								receiverIdsValue, plaintextValue,
								imageidsValue, wfidsValue, wfnameValue,
								docidsValue, docnamesValue);
						// Only an "issuccess" value of exactly "true" counts as success; any other
						// value, or a missing one, reports failure.
						String issuccess = ActivityUtil.getDataFromJson(jsonObject, "issuccess");
						if("true".equals(issuccess)){
							return true;
						}else{
							return false;
						}
					}
				}, new com.calvivik.view.task.Callback<Boolean>() {
					@Override
					public void onCallback(Boolean result) {
						if(result){
							ActivityUtil.DisplayToast(SendBraodCaseActivity.this,
									getString(R.string.send_success));
							SendBraodCaseActivity.this.finish();
						}else{
							ActivityUtil.DisplayToast(SendBraodCaseActivity.this,
									getString(R.string.Send_failed));
						}
					}
				}, new com.calvivik.view.task.Callback<Exception>() {
					@Override
					public void onCallback(Exception pCallbackValue) {
						ActivityUtil.DisplayToast(SendBraodCaseActivity.this,
								getString(R.string.Send_failed));
					}
				}, false, true);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.top_back:
			finish();
			break;
		// Opens the receiver picker with the current IDs preselected. It is started without a
		// request code, so its answer does not come back through onActivityResult.
		case R.id.rl_receiver:
			Intent intent = new Intent(SendBraodCaseActivity.this,
					ChatSelectPeopleActivity.class);
			intent.putExtra("title", getString(R.string.select_the_recipient));
			if (hasSelectedIds != null && !hasSelectedIds.isEmpty()) {
				intent.putStringArrayListExtra("selectedIDs", hasSelectedIds);
			}
			this.startActivity(intent);
			break;
		// Opens the member list under request code 1011. onActivityResult expects result code 2020
		// with the remaining IDs.
		case R.id.rl_ding_work_content:
			Intent dingIntent = new Intent(SendBraodCaseActivity.this,
					ShowDiscussionMemberActivity.class);
			dingIntent.putStringArrayListExtra("dingMemIds", hasSelectedIds);
			startActivityForResult(dingIntent, 1011);
			break;
		case R.id.sure:
			sedMessage();
			break;
		// Removes the tapped path and re-renders. showPicture inserts at index 0, so the copy is
		// reversed first to keep the order. For example [y, x, -1] minus nothing becomes [-1, x,
		// y]; the "-1" is skipped as already present, then x and y are inserted at the front,
		// giving [y, x, -1] again.
		case R.id.blog_grid_item_delete:
			if (imageList == null || v.getTag() == null) {
				return;
			}
			@SuppressWarnings("unchecked")
			ArrayList<String> temp = (ArrayList<String>) imageList.clone();
			temp.remove(v.getTag().toString());
			Collections.reverse(temp);
			imageList.clear();
			imageList.add("-1");
			showPicture(temp);
			break;
		// Builds one ImageMessage per real photo, excluding the placeholder, and opens the pager
		// at the tapped photo's index. Paths deleted in the pager come back under request code 89.
		case R.id.blog_grid_item_imageView:
			if (imageList == null || imageList.isEmpty()) {
				return;
			}
			ArrayList<ImageMessage> listMessage = new ArrayList<ImageMessage>();
			int currPosition = 0;
			for (int i = 0; i < imageList.size() - 1; i++) {
				 String path = imageList.get(i);
				 if(path.equals(v.getTag().toString())){
					 currPosition = i;
				 }
				ImageMessage message = new ImageMessage();
				message.setLocalUri(Uri.parse("file:///" + path));
				message.setExtra(path);
				listMessage.add(message);
			}
			Intent it = new Intent(this, ImagePagerActivity.class);
			it.putExtra("isFromPhotoSelct", true);
			it.putParcelableArrayListExtra("image_messages", listMessage);
			it.putExtra("image_index", currPosition);
			startActivityForResult(it, 89);
			break;
		// Offers flow or document selection. The preference flags set here tell onResume which
		// list to merge the returned selection into; the flow case also clears any previous
		// application-level selection.
		case R.id.add_flow_and_doc:
			IosDialog Sheet = new IosDialog(this);
			List<SheetItem> sheetItems = new ArrayList<SheetItem>();
			SheetItem flowItem = new SheetItem(getString(R.string.flow), null, 1);
			SheetItem docItem = new SheetItem(getString(R.string.document), null, 2);
			sheetItems.add(flowItem);
			sheetItems.add(docItem);
			Sheet.setSheetItems(sheetItems,
					new OnSheetMyItemClickListner() {
						@Override
						public void onClickItem(int id) {
							Intent intent = new Intent();
							switch (id) {
							default:
								break;
							case 1: // flow
								EMobileApplication.mPref.edit()
										.putBoolean("SelectFlowMsg", true)
										.commit();
								EMobileApplication.mPref.edit()
										.putBoolean("SelectFlowOrDoc", true)
										.commit();
								EMobileApplication.mApplication.setSelectedList(null);
								intent.setClass(
										SendBraodCaseActivity.this,
										ListFlowRongActivity.class);
								startActivity(intent);
								break;
							case 2: // document
								EMobileApplication.mPref.edit()
										.putBoolean("SelectFlowOrDoc", true)
										.commit();
								intent.setClass(
										SendBraodCaseActivity.this,
										ListDocRongActivity.class);
								startActivity(intent);
								break;
							}
						}
					});
			Sheet.show();
			break;
			}
		}

	/**
	 * Merges new paths into `imageList` and redraws every tile from scratch. Paths already present
	 * are skipped. Insertion stops with a toast once the list reaches 10 entries, which is nine
	 * photos plus the placeholder.
	 */
	private void showPicture(List<String> datasImage) {
		taken_picture_layout.removeAllViews();
		deleteViews.clear();

		if (datasImage != null) {
			for (String string : datasImage) {
				if (!imageList.contains(string)) {
					if (imageList.size() < 10) {
						imageList.add(0, string);
					} else {
						ActivityUtil.DisplayToast(SendBraodCaseActivity.this,
								getString(R.string.upload_image_limited));
						break;
					}
				}
			}
		}
		// Tile side length is three fifths of the screen width minus the list image dimension,
		// split five ways. For example, a 1080-pixel-wide screen gives (648 - d) / 5 pixels, where
		// d is that dimension.
		DisplayMetrics ds = ActivityUtil
				.getDisplayMetrics(SendBraodCaseActivity.this);
		int everyWidth = (ds.widthPixels * 3 / 5 - getResources()
				.getDimensionPixelSize(R.dimen.size_list_image)) / 5;
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(everyWidth, everyWidth);
		LinearLayout linearLayout1 = new LinearLayout(SendBraodCaseActivity.this);
		LinearLayout linearLayout2 = null;
		if (imageList != null && !imageList.isEmpty()) {
			for (int i = 0; i < imageList.size(); i++) {
				View view = View.inflate(SendBraodCaseActivity.this,
						R.layout.blog_grid_item, null);
				view.setBackgroundColor(Color.parseColor("#00000000"));
				ImageView imageView = (ImageView) (view
						.findViewById(R.id.blog_grid_item_imageView));
				imageView.setPadding(4, 4, 4, 4);
				// The last entry is the placeholder and becomes the add button. It refuses with a
				// toast when the list already holds 10 entries, matching the limit above.
				if (i == imageList.size() - 1) {
					imageView.setImageResource(R.drawable.broad_cast_add_image);
					imageView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (imageList != null && imageList.size() >= 10) {
								ActivityUtil.DisplayToast(
										SendBraodCaseActivity.this,
										getString(R.string.upload_image_limited));
							} else {
								takePicturPop = new TakePicturePop(SendBraodCaseActivity.this);
								takePicturPop.showPop();
							}

						}
					});
				} else {
					imageView
							.setOnClickListener(SendBraodCaseActivity.this);
					String imagePath = imageList.get(i);
					imageView.setOnLongClickListener(SendBraodCaseActivity.this);
					imageView.setTag(imagePath);
					ImageLoader imageLoader = ImageLoader.getInstance();
					imageLoader.displayImage("file:///" + imagePath, imageView);

					View delView = view
							.findViewById(R.id.blog_grid_item_delete);
					delView.setOnClickListener(SendBraodCaseActivity.this);
					delView.setTag(imagePath);
					deleteViews.add(delView);
				}
				// The first five tiles go in the first row and the rest in a second row. With ten
				// entries, each row holds five tiles.
				if (i < 5) {
					linearLayout1.addView(view, params);
				} else {
					if (linearLayout2 == null) {
						linearLayout2 = new LinearLayout(
								SendBraodCaseActivity.this);
					}

					linearLayout2.addView(view, params);
				}
			}
		}
		taken_picture_layout.addView(linearLayout1);
		if (linearLayout2 != null) {
			taken_picture_layout.addView(linearLayout2);
		}
	}

	/**
	 * Reveals the delete badge on every tile, not only the pressed one. Returning true consumes
	 * the long press so no click follows.
	 */
	@Override
	public boolean onLongClick(View v) {
		for (View view : deleteViews) {
			view.setVisibility(View.VISIBLE);
		}
		return true;
	}

	@Override
	public void onTakenPictureSend(List<String> datas, int Taken_Request) {
		showPicture(datas);
	}

	/**
	 * Result handling depends on the request code. 1011 brings back the trimmed receiver list,
	 * 1131 a camera capture path from CameraTool, 89 the paths deleted in the image pager, and
	 * 1003 the annotated image at AnnotationWithZoneActivity.PATH.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1011 && resultCode == 2020) {
			ArrayList<String> deleteDingMembers = data
					.getStringArrayListExtra("deleteDingMember");
			ArrayList<Map<String, String>> datas = new ArrayList<Map<String, String>>();
			// An empty remaining list hides the receiver panel and drops every receiver. Otherwise
			// the rows are rebuilt with only their "ID" key, and all six head slots are cleared
			// before ShowDingWorkMember refills them.
			if (deleteDingMembers.size() == 0) {
				rl_ding_work_content.setVisibility(View.GONE);
				iv_member_down_line.setVisibility(View.GONE);
				peoples.clear();
				hasSelectedIds.clear();
			} else {
				for (String userid : deleteDingMembers) {
					Map<String, String> map = new HashMap<String, String>();
					map.put("ID", userid);
					datas.add(map);
				}
				peoples.clear();
				peoples.addAll(datas);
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
		} else if (resultCode == RESULT_OK
				&& requestCode == 1131) {
			CameraTool cameraTool = CameraTool
					.getInstance(SendBraodCaseActivity.this);
			cameraTool.onActivityResult(requestCode, resultCode, data);
			String path = cameraTool.getCachePath();
			List<String> listPath = new ArrayList<String>();
			listPath.add(path);
			showPicture(listPath);
		} else if (requestCode == 89
				&& data != null) {
			// Deleted paths are removed, then the survivors are re-rendered. Unlike the
			// delete-badge path there is no reverse here, so [y, x, -1] re-inserts as [x, y, -1].
			ArrayList<String> temp = data.getStringArrayListExtra("deleteData");
			if (temp != null) {
				for (String del : temp) {
					imageList.remove(del);
				}

				@SuppressWarnings("unchecked")
				ArrayList<String> temp1 = (ArrayList<String>) imageList.clone();
				imageList.clear();
				imageList.add("-1");
				showPicture(temp1);
			}
		} else if (resultCode == RESULT_OK && requestCode == 1003) {
			List<String> listPath = new ArrayList<String>();
			listPath.add(AnnotationWithZoneActivity.PATH);
			showPicture(listPath);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// An "operationStatus" of "0" triggers loading the selected people; a missing value
		// defaults to "2", which skips the load. The callback writes "2" back, so the load runs
		// once per selection.
		final String operationStatus = EMobileApplication.mPref.getString(
				"operationStatus", "2");
		if ("0".equals(operationStatus)) {
			EMobileTask.doAsync(SendBraodCaseActivity.this, null,
					getString(R.string.add_personnel),
					new Callable<ArrayList<Map<String, String>>>() {

						@Override
						public ArrayList<Map<String, String>> call()
								throws Exception {
							// Reads the selection from the "SelectedOrder" source. Each person is
							// written to "RecentBrowse" inside one transaction, deleting by ID
							// first so a repeat pick leaves a single row. The "recodeId" key is
							// dropped before insert, and "shouldUpdeRecent" is then raised.
							peoples = SQLTransaction
									.getInstance()
									.selectedList(
											"SelectedOrder");

							// store the selected people as recently browsed
							if (peoples != null) {
								EM_DBHelper.getEMDBHelper().getSQLDatabase()
										.beginTransactionNonExclusive();
								for (Map<String, String> people : peoples) {
									people.remove("recodeId");
									EM_DBHelper.getEMDBHelper()
											.delete("RecentBrowse",
													"ID=" + people.get("ID"));
									EM_DBHelper.getEMDBHelper()
											.insert("RecentBrowse",
													people);
								}
								EM_DBHelper.getEMDBHelper().getSQLDatabase()
										.setTransactionSuccessful();
								EM_DBHelper.getEMDBHelper().getSQLDatabase()
										.endTransaction();
								EMobileApplication.mPref.edit()
										.putBoolean("shouldUpdeRecent", true)
										.commit();
							}

							// Selection marks are reset even when nothing was selected, so the
							// next picker session starts empty.
							SQLTransaction.getInstance().resetPeopleUnseletect();
							return peoples;
						}
					}, new com.calvivik.view.task.Callback<ArrayList<Map<String, String>>>() {

						@Override
						public void onCallback(ArrayList<Map<String, String>> result) {
							if (result == null || result.size() == 0) {
								rl_ding_work_content.setVisibility(View.GONE);
								iv_member_down_line.setVisibility(View.GONE);
							} else {
								rl_ding_work_content.setVisibility(View.VISIBLE);
								iv_member_down_line
										.setVisibility(View.VISIBLE);
								ShowDingWorkMember(result);
							}
							EMobileApplication.mPref.edit()
									.putString("operationStatus", "2").commit();
						}
					}, new com.calvivik.view.task.Callback<Exception>() {

						@Override
						public void onCallback(Exception result) {
						}
					}, false, true);
		}
		// Photos chosen in another screen arrive through Bimp.selectedMap. It is cleared in
		// finally so the same paths are not merged again on the next resume, even if rendering
		// throws.
		try {
			Iterator<Map.Entry<String, Bitmap>> itr = Bimp.selectedMap.entrySet()
					.iterator();
			List<String> listPath = new ArrayList<String>();
			while (itr.hasNext()) {
				Map.Entry<String, Bitmap> entry = itr.next();
				String filePath = entry.getKey();
				listPath.add(filePath);
			}
			showPicture(listPath);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			Bimp.selectedMap.clear();
		}
		// "SelectFlowOrDoc" is set only by the action sheet. "SelectFlowMsg" tells whether the
		// application's selected list holds workflows (true) or documents (false).
		boolean SelectFlowOrDoc = EMobileApplication.mPref.getBoolean("SelectFlowOrDoc", false);
		if(SelectFlowOrDoc){
			boolean SelectFlowMsg = EMobileApplication.mPref.getBoolean("SelectFlowMsg", false);
			ArrayList<Map<String, String>> selectItems = EMobileApplication.mApplication
					.getSelectedList();
			if(selectItems != null && !selectItems.isEmpty()){
				ArrayList<Map<String, String>> temp = new ArrayList<Map<String,String>>();
				// Items with an empty "id" are dropped, and so are IDs already attached to the
				// target list. For example, picking IDs 3 and 5 while 3 is attached adds only 5.
				for(Map<String, String> map : selectItems){
					String resourceid = map.get("id");
					if(!StringUtil.isEmpty(resourceid)){
						boolean isContain = false;
						if(SelectFlowMsg){
							for(Map<String, String> map1 : flowsMap){
								if(resourceid.equals(map1.get("id"))){
									isContain = true;
									break;
								}
							}
							if(!isContain){
								temp.add(map);
							}
						}else{
							for(Map<String, String> map1 : docsMap){
								if(resourceid.equals(map1.get("id"))){
									isContain = true;
									break;
								}
							}
							if(!isContain){
								temp.add(map);
							}
						}
					}
				} 
				// Both flags are reset and the application selection is cleared after merging, so
				// later resumes do not attach the same items again.
				addDocOrFlow(SelectFlowMsg, temp);
				EMobileApplication.mApplication
				.setSelectedList(null);
			}
			if(SelectFlowMsg){
				EMobileApplication.mPref.edit()
						.putBoolean("SelectFlowMsg", false)
						.commit();
			}
			EMobileApplication.mPref.edit()
					.putBoolean("SelectFlowOrDoc", false)
					.commit();
		}
	}
	
	/**
	 * Adds one removable row per item to the flow or document container, makes the container
	 * visible and appends the items to the matching list. The close button removes both the row
	 * and its map, hiding the container once that list is empty. Null or empty input does nothing.
	 */
	private void addDocOrFlow(final boolean isFlow, ArrayList<Map<String, String>> datas) {
		if(datas != null && !datas.isEmpty()){
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(0, getResources().getDimensionPixelSize(R.dimen.list_tail_width), 0, 0);
			for(final Map<String, String> item : datas){
				final View view = View.inflate(this, R.layout.broadcast_add_item, null);
				TextView content = (TextView) view.findViewById(R.id.content);
				content.setText(item.get("show1"));
				View close = view.findViewById(R.id.close);
				close.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(isFlow){
							flow_layout.removeView(view);
							flowsMap.remove(item);
							if(flowsMap.isEmpty()){
								flow_layout.setVisibility(View.GONE);
							}
						}else{
							doc_layout.removeView(view);
							docsMap.remove(item);
							if(docsMap.isEmpty()){
								doc_layout.setVisibility(View.GONE);
							}
						}
					}
				});
				if(isFlow){
					flow_layout.addView(view, params);
				}else{
					doc_layout.addView(view, params);
				}
				view.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
					}
				});
			}
			if(isFlow){
				flow_layout.setVisibility(View.VISIBLE);
				flowsMap.addAll(datas);
			}else{
				doc_layout.setVisibility(View.VISIBLE);
				docsMap.addAll(datas);
				// Only the document branch scrolls to the bottom after adding rows.
				scrollview.fullScroll(ScrollView.FOCUS_DOWN);
			}
		}
	}

	/**
	 * Replaces `hasSelectedIds` with the rows' "ID" values and shows the count with the localized
	 * unit. Every slot is hidden first, and heads are then filled in order. For example, three
	 * receivers fill slots one to three, while eight receivers show the total as 8 but fill only
	 * the six slots.
	 */
	protected void ShowDingWorkMember(ArrayList<Map<String, String>> result) {
		List<String> userIds = new ArrayList<String>();
		for (Map<String, String> map : result) {
			String id = map.get("ID");
			userIds.add(id);
		}
		ll_NO1.setVisibility(View.INVISIBLE);
		ll_NO2.setVisibility(View.INVISIBLE);
		ll_NO3.setVisibility(View.INVISIBLE);
		ll_NO4.setVisibility(View.INVISIBLE);
		ll_NO5.setVisibility(View.INVISIBLE);
		ll_NO6.setVisibility(View.INVISIBLE);
		hasSelectedIds.clear();
		hasSelectedIds.addAll(userIds);
		tv_ding_work_total.setText(userIds.size() + getString(R.string.person));
		if (0 < userIds.size() && userIds.size() < 6) {
			switch (userIds.size()) {
			case 1:
				ll_NO1.setVisibility(View.VISIBLE);
				rI_NO1.setVisibility(View.VISIBLE);
				ShowMemberHead(userIds.get(0), rI_NO1, tv_NO1_name);
				break;
			case 2:
				ll_NO1.setVisibility(View.VISIBLE);
				ll_NO2.setVisibility(View.VISIBLE);
				rI_NO1.setVisibility(View.VISIBLE);
				rI_NO2.setVisibility(View.VISIBLE);
				ShowMemberHead(userIds.get(0), rI_NO1, tv_NO1_name);
				ShowMemberHead(userIds.get(1), rI_NO2, tv_NO2_name);
				break;
			case 3:
				ll_NO1.setVisibility(View.VISIBLE);
				ll_NO2.setVisibility(View.VISIBLE);
				ll_NO3.setVisibility(View.VISIBLE);
				rI_NO1.setVisibility(View.VISIBLE);
				rI_NO2.setVisibility(View.VISIBLE);
				rI_NO3.setVisibility(View.VISIBLE);
				ShowMemberHead(userIds.get(0), rI_NO1, tv_NO1_name);
				ShowMemberHead(userIds.get(1), rI_NO2, tv_NO2_name);
				ShowMemberHead(userIds.get(2), rI_NO3, tv_NO3_name);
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
				ShowMemberHead(userIds.get(0), rI_NO1, tv_NO1_name);
				ShowMemberHead(userIds.get(1), rI_NO2, tv_NO2_name);
				ShowMemberHead(userIds.get(2), rI_NO3, tv_NO3_name);
				ShowMemberHead(userIds.get(3), rI_NO4, tv_NO4_name);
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
				ShowMemberHead(userIds.get(0), rI_NO1, tv_NO1_name);
				ShowMemberHead(userIds.get(1), rI_NO2, tv_NO2_name);
				ShowMemberHead(userIds.get(2), rI_NO3, tv_NO3_name);
				ShowMemberHead(userIds.get(3), rI_NO4, tv_NO4_name);
				ShowMemberHead(userIds.get(4), rI_NO5, tv_NO5_name);
				break;
			}
		} else if (userIds.size() > 5) {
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
			ShowMemberHead(userIds.get(0), rI_NO1, tv_NO1_name);
			ShowMemberHead(userIds.get(1), rI_NO2, tv_NO2_name);
			ShowMemberHead(userIds.get(2), rI_NO3, tv_NO3_name);
			ShowMemberHead(userIds.get(3), rI_NO4, tv_NO4_name);
			ShowMemberHead(userIds.get(4), rI_NO5, tv_NO5_name);
			ShowMemberHead(userIds.get(5), rI_NO6, tv_NO6_name);
		}
	}

	/**
	 * The argument must be a String user ID. The name and face URL come from the local database,
	 * and the picture address is the server address with "client" replaced by "downloadpic",
	 * requesting a thumbnail.
	 */
	protected void ShowMemberHead(Object object, RoundImageView headview,
			TextView headName) {
		String id = (String) object;
		String name = SQLTransaction.getInstance().queryNameByID(id);
		String faceUrl = SQLTransaction.getInstance().queryFaceUrlByID(id);
		String imageUrl = Constants.serverAdd.replace("client", "downloadpic")
				+ "?" + "url=" + faceUrl + "&thumbnail=1";
		com.calvivik.view.AsynImage.cache.ImageLoader.getInstance(this).DisplayImage(imageUrl, headview, false);
		headName.setText(name);
	}
}
