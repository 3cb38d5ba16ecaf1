/*
 * Collects a text reply to a document or comment, with optional photos and speech dictation, and
 * posts it to the server. Photos live in the shared static Bimp.selectedMap, which maps a file
 * path to a bitmap. The camera result or the album picker fills it, and the grid redraws from it
 * on every onResume. Confirming runs uploadPhoto, whose background task uploads each photo,
 * registers it to get an image file id, then sends one reply request with the text, the reply
 * target and the joined ids. The type of the task's result decides in onPostExecute which extras
 * go back to the caller before the activity finishes.
 */
package com.calvivik.view;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build.VERSION;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valberen.view.fragment.BaseDialogActivity;
import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.R;
import com.calvivik.view.bean.Comment;
import com.calvivik.view.blog.PhotoActivity;
import com.calvivik.view.blog.SelectPictureBucketActivity;
import com.calvivik.view.blog.adapter.GridAdapter;
import com.calvivik.view.blog.photo.Bimp;
import com.calvivik.view.blog.pop.MyPopupWindow;
import com.calvivik.view.common.JsonParser;
import com.calvivik.view.http.EMobileHttpClient;
import com.calvivik.view.http.EMobileHttpClientData;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.CalUtil;
import com.calvivik.view.util.CommentFactory;
import com.calvivik.view.util.Constants;
import com.calvivik.view.util.JSonUtil;
import com.calvivik.view.util.StringUtil;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 文档反馈页面
 */
public class DocFeedBackActivity extends BaseDialogActivity implements OnClickListener {
	/**
	 * Holds at most one running submit task; uploadPhoto cancels any earlier one before starting a
	 * new one.
	 */
	private AsyncTask<Void, Void, Object> uploadTask;
	private EditText feebackEditText;
	private InputMethodManager imm;
	private TextView tip;
	private View bottomBtnLayout;
	private String documentid;

	private ProgressDialog progressDialog;

	private GridView mGridView;
	private GridAdapter gridAdapter;
	private TextView feedback_upload_image;

	/**
	 * Set by photo() just before the camera starts, and read back in onActivityResult to find the
	 * captured file, so it must survive until the camera returns.
	 */
	private String photoPath = "";

	/**
	 * Document or reply id from the "id" extra; it is sent as replyid or replydocid, and it is the
	 * first choice for replyNodeId.
	 */
	private String toFeedbackID;
	// 是否是从 查看签到轨迹 页面跳转而来
	private boolean isFromMapSign;
	/**
	 * Read from the intent in onCreate, so it is never null when the task unboxes it; when true, a
	 * successful non-list reply is turned into a full Comment and not a docid map.
	 */
	private Boolean isNewListFeedBack;

	private String replaydoccount;// 回复数量

	/**
	 * Null when replying straight to the document; when set, it decides replytype, rownerid,
	 * replymainid and the input hint.
	 */
	private Comment mComment;// 将要回复的Comment
	/**
	 * Optional; appended as lastReplyid only in the hasPraise branch, and only when
	 * ActivityUtil.isNull rejects it as empty.
	 */
	private String lastReplyid; // 新评论中 此值用于回复评论

	// ---------------------------------讯飞
	// start----------------------------------//
	private View rlVoiceLayout, frame_loading;

	private ImageView ivVoiceBack, voiceInputLoading;
	private ImageButton ibRecordStart;

	private Animation voiceLoadAnimation;
	private TextView tipTextView;
	/**
	 * 讯飞语音相关
	 */
	// 语音听写对象
	private SpeechRecognizer iatRecognizer;
    /**
     * Level 0 to 10000 sets how much of the volume wave image is drawn; the listener below moves
     * it with the microphone volume.
     */
    private ClipDrawable mClipDrawable;// 讯飞语音图标

	/**
	 * Callbacks from the speech recognizer started in showIatInvisble; recognized text is appended
	 * to the same field that confirm submits.
	 */
	private RecognizerListener recognizerListener = new RecognizerListener() {
	    //音量
        int oldvolume = 0;
        // State kept across callbacks of this listener object: the last volume seen and the
        // current clip level, starting at 3000.
        int level = 3000;
		@Override
		public void onBeginOfSpeech() {

		}

		@Override
		public void onEndOfSpeech() {
			// Speech has ended but text may still be coming back, so the loading spinner runs
			// until the last result arrives.
			startLoadingAnimation();
		}

		@Override
		public void onResult(RecognizerResult results, boolean isLast) {
			// Each partial result is appended, not replaced, and the cursor moves to the end so
			// later pieces follow it.
			String text = JsonParser.parseIatResult(results.getResultString());
			feebackEditText.append(text);
			feebackEditText.setSelection(feebackEditText.length());
			if (isLast) {
				tipTextView.setText(getResources().getString(R.string.click_speak));
				stopLoadingAnimation();
                // Level 1000 is below the 3000 floor used while listening, so the wave image drops
                // back to its idle size.
                mClipDrawable.setLevel(1000);
			}
		}

		@Override
		public void onError(SpeechError err) {
		}

		@Override
		public void onEvent(int eventType, int arg1, int arg2, Bundle arg3) {
		}

		@Override
		public void onVolumeChanged(int volume, byte[] bytes) {
            // Louder than last time adds 700, and equal or quieter takes off 150; for example 3000
            // with rising volume becomes 3700.
            if(volume > oldvolume) {
                level += 700;
            } else if(volume <= oldvolume){
                level -= 150;
            }
            // Clamps the level to 3000..8000 before the random step below.
            if(level > 8000) {
                level = 8000;
            }
            if(level < 3000) {
                level = 3000;
            }
            // Random plus or minus 100 so the wave moves even at steady volume; because this runs
            // after the clamp, the applied level can reach 2900 or 8100.
            int ran = (int)(Math.random()*10);
            if(level <= 8000 && level >= 3000) {
                if(ran < 5) {
                    level += 100;
                } else {
                    level -= 100;
                }
            }
            // The current volume is stored after the level is set, so the next callback compares
            // against it.
            mClipDrawable.setLevel(level);
            oldvolume = volume;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback_layout);
		// Used by hideSoftInput; it must be set before any click or touch handler can run.
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		tip = (TextView) findViewById(R.id.tip);
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.comfirm).setOnClickListener(this);
		findViewById(R.id.feedback_input_voice).setOnClickListener(this);

		feedback_upload_image = (TextView) findViewById(R.id.feedback_upload_image);
		feedback_upload_image.setOnClickListener(this);

		feebackEditText = (EditText) findViewById(R.id.input_edittext);
		feebackEditText.setOnClickListener(this);
		mGridView = (GridView) findViewById(R.id.doc_feedback_gridview);
		bottomBtnLayout = findViewById(R.id.btns_layout);
		bottomBtnLayout.setOnClickListener(this);

		initGridView();

		initVoice();

		// The comment, flag and reply id extras must be read before the hint is set and before any
		// submit, since uploadPhoto reads these fields.
		mComment = (Comment) getIntent().getSerializableExtra("comment");
		isNewListFeedBack = getIntent().getBooleanExtra("isNewListFeedBack", false);
		lastReplyid = getIntent().getStringExtra("lastReplyid");
		// With hasPraise on, the hint shows the name of the person being replied to after the
		// doc_feedback_text prefix.
		if (Constants.config.hasPraise && mComment != null) {
			feebackEditText.setHint(getString(R.string.doc_feedback_text) + mComment.getName());
		}

		toFeedbackID = getIntent().getStringExtra("id");
		documentid = getIntent().getStringExtra("documentid");

		// The intent's flags are compared with 1 as a whole; only an exact value of 1 switches the
		// title to write_reply.
		int flags = getIntent().getFlags();
		if (1 == flags) {
			tip.setText(R.string.write_reply);
		}

		// Any touch on this outer area hides the keyboard and closes the page without submitting;
		// returning false does not consume the event.
		findViewById(R.id.diss_layout).setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hideSoftInput();
				finish();
				return false;
			}
		});

		isFromMapSign = getIntent().getBooleanExtra("isFromMapSign", false);
		// In this mode the add-image action goes straight to the camera (see
		// createPhotoSelectPop), so the label says so.
		if (isFromMapSign) {
			feedback_upload_image.setText(R.string.taking_pictures);
		}

		// Starts the camera at once when asked; the photo is added in onActivityResult and shown
		// by onResume.
		if (getIntent().getBooleanExtra("shouldOpenPhotoAuto", false)) {
			photo();
		}
	}

	/**
	 * Binds the voice panel, which stays hidden until feedback_input_voice is clicked, and takes
	 * the wave image's ClipDrawable for the listener.
	 */
	private void initVoice() {
		rlVoiceLayout = findViewById(R.id.doc_feedback_ll_voice_layout);
		ibRecordStart = (ImageButton) findViewById(R.id.btn_record_start);
		ibRecordStart.setOnClickListener(this);
		ivVoiceBack = (ImageView) findViewById(R.id.doc_feedback_voiceBack);
		ivVoiceBack.setOnClickListener(this);

		frame_loading = findViewById(R.id.frame_loading);
		voiceInputLoading = (ImageView) findViewById(R.id.image_loading);
		voiceLoadAnimation = AnimationUtils.loadAnimation(this, R.anim.voiceinput_loading);
		tipTextView = (TextView) findViewById(R.id.doc_feedback_voice_tip);

		ImageView voiceWeave = (ImageView) findViewById(R.id.image_volume1);
        // The image's drawable must be a ClipDrawable in the layout, or this cast throws.
        mClipDrawable = (ClipDrawable) voiceWeave.getDrawable();
		// Makes sure the loading frame starts hidden.
		stopLoadingAnimation();
	}

	// --------------------讯飞相关------------------------end-----------------

	private void hideSoftInput() {
		// 隐藏软键盘
		if (imm.isActive() && getCurrentFocus() != null) {
			// The window token comes from the focused view, which is why the caller checks for
			// focus first.
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public void finish() {
		super.finish();
	}

	/**
	 * The adapter shows one cell per selected bitmap; the cell at index selectedMap.size(), right
	 * after the last image, acts as the add-photo cell in both listeners.
	 */
	private void initGridView() {
		gridAdapter = new GridAdapter(this);
		mGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		mGridView.setAdapter(gridAdapter);
		mGridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A tap while delete icons are shown only leaves delete mode, except when nothing
				// is selected and the first cell is tapped, which opens the picker.
				boolean isShowDeleteIcon = ((GridAdapter) parent.getAdapter()).isShowDeleteIcon();
				if (isShowDeleteIcon) {
					gridAdapter.setShowDeleteIcon(false);
					gridAdapter.notifyDataSetChanged();

					if (Bimp.selectedMap.size() == 0 && position == 0) {
						createPhotoSelectPop();
					}
				} else {
					// With 2 images selected, position 2 is the add cell and opens the picker,
					// while positions 0 and 1 open PhotoActivity at that index.
					if (position == Bimp.selectedMap.size()) {
						createPhotoSelectPop();
					} else {
						Intent intent = new Intent(DocFeedBackActivity.this, PhotoActivity.class);
						intent.putExtra("ID", position);
						startActivity(intent);
					}
				}
			}
		});
		mGridView.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// A long press on an image toggles delete icons for the whole grid; a long press
				// on the add cell does nothing but is still consumed.
				if (position != Bimp.selectedMap.size()) {
					boolean isShowDeleteIcon = ((GridAdapter) parent.getAdapter()).isShowDeleteIcon();
					if (isShowDeleteIcon) {
						isShowDeleteIcon = false;
					} else {
						isShowDeleteIcon = true;
					}
					gridAdapter.setShowDeleteIcon(isShowDeleteIcon);
					gridAdapter.notifyDataSetChanged();
				}
				return true;
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		showImageGridView();
	}

	/**
	 * Rebuilds the grid from the shared selection on every resume, so images added by the camera,
	 * the album or PhotoActivity appear.
	 */
	private void showImageGridView() {
		List<Bitmap> list = new ArrayList<Bitmap>();
		List<String> keyList = new ArrayList<String>();
		Iterator<Entry<String, Bitmap>> itr = Bimp.selectedMap.entrySet().iterator();
		while (itr.hasNext()) {
			Entry<String, Bitmap> entry = itr.next();
			Bitmap bitmap = entry.getValue();
			list.add(bitmap);

			String key = entry.getKey();
			keyList.add(key);
		}

		// The grid is made visible once there is an image; this method never hides it again.
		if (list.size() > 0) {
			mGridView.setVisibility(View.VISIBLE);
		}
		if (gridAdapter != null) {
			gridAdapter.setDatas(list);
			// Resets delete mode and passes a key list parallel to the bitmap list, so index i in
			// both refers to the same map entry.
			gridAdapter.setShowDeleteIcon(false);
			gridAdapter.setKeyList(keyList);
			gridAdapter.notifyDataSetChanged();
		}
	}

	private void createPhotoSelectPop() {
		// The map sign-in flow offers only the camera; otherwise a popup anchored on the bottom
		// bar offers the album or the camera.
		if (isFromMapSign) {
			photo();
		} else {
			final MyPopupWindow popupWindow = new MyPopupWindow(DocFeedBackActivity.this, bottomBtnLayout);
			popupWindow.getButton1().setText(getResources().getString(R.string.select_from_album));
			popupWindow.getButton2().setText(getResources().getString(R.string.taking_pictures));
			popupWindow.getButton1().setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The album flow adds to Bimp.selectedMap on its own side; this page picks the
					// change up in onResume.
					Intent intent = new Intent(DocFeedBackActivity.this, SelectPictureBucketActivity.class);
					startActivity(intent);

					popupWindow.dismiss();
				}
			});
			popupWindow.getButton2().setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					photo();

					popupWindow.dismiss();
				}
			});
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Request 1000 is the camera capture started by photo(); a cancelled capture is ignored.
		case 1000:
			if (resultCode == RESULT_OK) {
				// Adds only while fewer than 9 images are selected, so at most 9 can be added
				// here; at 9 a limit toast is shown.
				if (Bimp.selectedMap.size() < 9) {
					// The file at photoPath is resized first, and the bitmap is then built from
					// the resized file.
					ActivityUtil.resizePic(photoPath, 98);
					Bitmap bm = createBitmap(photoPath);
					if (bm != null) {
						// Keyed by file path, so the same path again would replace its bitmap and
						// not add a new entry.
						Bimp.selectedMap.put(photoPath, bm);
					}
				} else {
					Toast.makeText(getApplicationContext(), R.string.upload_image_limited, Toast.LENGTH_SHORT).show();
				}
			}
			break;
		}
	}

	/**
	 * Wraps Bimp.revitionImageSize so an IOException yields null and not a crash.
	 */
	private Bitmap createBitmap(String path) {
		Bitmap bm = null;
		try {
			// Returns null when the image cannot be read; the caller then leaves it out of the
			// selection map.
			bm = Bimp.revitionImageSize(path);

		} catch (IOException e) {
			e.printStackTrace();
		}
		return bm;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A touch that no child view handled hides the keyboard when a focused view has a
			// window.
			if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
				hideSoftInput();
			}
			break;
		default:
			break;
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Starts the camera, writing into a new file whose path is kept in photoPath for
	 * onActivityResult.
	 */
	private void photo() {
		Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The name is the current time in milliseconds plus .jpg, so each capture gets its own
		// file.
		File file = new File(getFilePath(), String.valueOf(System.currentTimeMillis()) + ".jpg");
		photoPath = file.getPath();
		Uri imageUri;
		if (VERSION.SDK_INT >= 24) {
			openCameraIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			// This authority must match a FileProvider declared for the app, or getUriForFile
			// throws.
			imageUri = FileProvider.getUriForFile(this, "com.calvivik.pad.fileProvider", file);// 通过FileProvider创建一个content类型的Uri
		} else {
			imageUri = Uri.fromFile(file);
		}

		openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		startActivityForResult(openCameraIntent, 1000);
	}

	/**
	 * Returns the photo folder, creating it if needed: under external storage when it is mounted,
	 * otherwise under the app's private files directory.
	 */
	private String getFilePath() {
		File sdDir = null;
		boolean sdCardExist = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
		if (sdCardExist) {
			sdDir = Environment.getExternalStorageDirectory();// 获取跟目录
		}
		String filePath = sdDir == null ? null : sdDir.toString();
		// filePath is null only when external storage is not mounted.
		if (filePath == null) {
			File mFile = new File(getFilesDir().getPath() + "/data/blog/photo");
			mFile.mkdirs();
			filePath = getFilesDir().getPath() + "/data/blog/photo";
		} else {
			// The mkdirs result is not checked; a failure would show up only when the camera or
			// saveBitmap writes.
			filePath = filePath + "/Android/data/com.calvivik.view/blog/photo";
			new File(filePath).mkdirs();
		}
		return filePath;
	}

	/**
	 * Shows the progress dialog, then uploads every selected image and posts the reply on a
	 * background thread; onPostExecute closes the dialog and reports or returns the result.
	 */
	private void uploadPhoto(final String feedback) {
		// The dialog is created once, cannot be cancelled, and is reused on later submits.
		if (progressDialog == null) {
			progressDialog = ProgressDialog.show(this, null, getResources().getString(R.string.doc_net_request), false, false);
		} else {
			progressDialog.show();
		}
		if (uploadTask != null) {
			uploadTask.cancel(true);
			uploadTask = null;
		}
		// Image file ids from the server, in map order, later joined into the imagefileids
		// parameter.
		final ArrayList<String> docidList = new ArrayList<String>();
		uploadTask = new AsyncTask<Void, Void, Object>() {

			@Override
			protected Object doInBackground(Void... params) {
				Iterator<Entry<String, Bitmap>> itr = Bimp.selectedMap.entrySet().iterator();
				EMobileHttpClient client = EMobileApplication.mClient;
				while (itr.hasNext()) {
					Entry<String, Bitmap> entry = itr.next();
					String filePath = entry.getKey();
					// Keeps only the part after the last slash, for example a path ending in
					// /photo/123.jpg gives 123.jpg.
					String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);

					// A new uploadKey is made for each file and sent with the upload; the key the
					// server returns is what is registered next.
					String uploadKey = StringUtil.getUid();
					String url = Constants.serverAdd + "?sessionkey=" + Constants.sessionKey;
					Map<String, String> uploadParams = new HashMap<String, String>();
					String uploadContentType = "image/jpg";
					uploadParams.put("uploadFileName", fileName);
					uploadParams.put("uploadContentType", uploadContentType);
					uploadParams.put("uploadKey", uploadKey);
					uploadParams.put("method", "upload");

					File file = new File(filePath);
					// 1 * 1024 * 1024 = 1,048,576 bytes. Larger files have their in-memory bitmap
					// written out again as a .JPEG in the photo folder, and that copy is uploaded.
					if (file.length() > 1 * 1024 * 1024) {
						File compressed = saveBitmap(entry.getValue(), fileName);
						if (compressed != null) {
							file = compressed;
						}
					}

					JSONObject object = null;
					String uploadkey = null;
					String name = null;
					try {
						// Any failure from here to the parsing of upload[0] stops the whole task
						// with "1#", and later images are not sent.
						object = client.uploadMediaFile(url, uploadParams,
								file);

						JSONArray jsonArray = object.getJSONArray("upload");
						JSONObject json = jsonArray.getJSONObject(0);

						uploadkey = json.getString("uploadKey");
						name = json.getString("fileName");
					} catch (Exception e) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(getApplicationContext(), getString(R.string.failed_to_get_data_form_server), Toast.LENGTH_SHORT).show();
							}
						});
						e.printStackTrace();
						return "1#";
					}

					try {
						// Registers the uploaded file for the current user; only a "success"
						// result adds an imagefileid, other results skip the image quietly.
						JSONObject jsonObject = EMobileHttpClientData.sendCommentPhotoRequest(Constants.contactItem.id, name, uploadkey);
						String result = JSonUtil.getString(jsonObject, "result");
						if ("success".equals(result)) {
							docidList.add(JSonUtil.getString(jsonObject, "imagefileid"));
						}
					} catch (Exception e) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(getApplicationContext(), getString(R.string.failed_to_get_data_form_server), Toast.LENGTH_SHORT).show();
							}
						});
						e.printStackTrace();
						// An exception while registering stops the task with "2#".
						return "2#";
					}
				}

				StringBuffer urlBuffer = new StringBuffer();
				// Replies go to a JSP under the server root, found by removing "/client.do" from
				// the client address.
				urlBuffer.append(Constants.serverAdd.replace("/client.do", ""));
				// With hasPraise the saveReply endpoint is used, with reply, document and owner
				// ids; otherwise a reply document is created under replydocid.
				if (Constants.config.hasPraise) {
					urlBuffer.append("/mobile/plugin/2/reply/operDocReplyJSON.jsp?operation=saveReply&newdocreply=1");
					urlBuffer.append("&replyid=" + toFeedbackID);
					urlBuffer.append("&documentid=" + documentid);

					String replyuserid = null;
					// When the target comment has a replyuserid, that user becomes rownerid and
					// its replymainid is sent; otherwise the current user's id is used.
					if (mComment != null && !ActivityUtil.isNull(mComment.replyuserid)) {
						replyuserid = mComment.replyuserid;
						urlBuffer.append("&replymainid=" + mComment.replymainid);
					} else {
						replyuserid = Constants.contactItem.id;
					}
					urlBuffer.append("&rownerid=" + replyuserid);

					if (!ActivityUtil.isNull(lastReplyid)) {
						urlBuffer.append("&lastReplyid=" + lastReplyid);
					}
				} else {
					urlBuffer.append("/mobile/plugin/2/operDocJSON.jsp?operation=createdoc");
					urlBuffer.append("&replydocid=" + toFeedbackID);
				}
				// The text is URL-encoded so spaces, & and non-ASCII characters survive in the
				// query.
				urlBuffer.append("&docsubject=" + URLEncoder.encode(feedback));
				// Falls back to the comment's id when no document id came in the intent.
				String replyNodeId = toFeedbackID;// 被回复的文档id
				if (ActivityUtil.isNull(replyNodeId) && mComment != null) {
					replyNodeId = mComment.getId();
				}
				urlBuffer.append("&replyNodeId=" + replyNodeId);
				// 0 means no target comment, 1 a comment with no children, 2 a comment that
				// already has children; this value also picks the response format below.
				int replytype = 0;
				if (mComment != null) {
					if (mComment.getChildren() == null || mComment.getChildren().isEmpty()) {
						replytype = 1;
					} else {
						replytype = 2;
					}
				}
				urlBuffer.append("&replytype=" + replytype);
				// Joins the ids with commas and no trailing comma, for example 11 and 12 give
				// &imagefileids=11,12.
				if (docidList.size() > 0) {
					urlBuffer.append("&imagefileids=");
					for (int i = 0; i < docidList.size(); i++) {
						if (i != docidList.size() - 1) {
							urlBuffer.append(docidList.get(i) + ",");
						} else {
							urlBuffer.append(docidList.get(i));
						}
					}
				}

				try {
					// For this case the server answers with the whole reply list as a JSON array,
					// and not one object.
					if (Constants.config.hasPraise && replytype == 1) {
						JSONArray jsonArr = client.getAndGetJsonArray(urlBuffer
								.toString());
						// The shared CommentFactory list is cleared and refilled from the
						// response, so other screens reading it see the new list.
						CommentFactory.getInstance().clear();
						ArrayList<Comment> list = new ArrayList<Comment>();
						for (int i = 0; i < jsonArr.length(); i++) {
							JSONObject object;
							object = jsonArr.getJSONObject(i);

							// 记录回复数量
							replaydoccount = ActivityUtil.getDataFromJson(
									object, "replaydoccount");

							Comment comment = new Comment();
							comment.replyuserid = ActivityUtil
									.getDataFromJson(object, "ownerid");
							comment.id = ActivityUtil.getDataFromJson(object,
									"documentid");
							comment.headerUrl = ActivityUtil.getDataFromJson(
									object, "ownerurl");
							comment.name = ActivityUtil.getDataFromJson(object,
									"ownername");
							// Date and time are joined with a space and then passed to
							// CalUtil.transTimeStr.
							comment.date = ActivityUtil.getDataFromJson(object,
									"doccreatedate")
									+ " "
									+ ActivityUtil.getDataFromJson(object,
											"doccreatetime");
							comment.date = CalUtil.transTimeStr(comment.date);
							comment.content = ActivityUtil.getDataFromJson(
									object, "docsubject");
							comment.favorite = "true".equals(ActivityUtil
									.getDataFromJson(object, "isfavourite"));
							comment.canread = "true".equals(ActivityUtil
									.getDataFromJson(object, "canread"));
							comment.isHave = "true".equals(ActivityUtil
									.getDataFromJson(object, "isHave"));
							comment.replytype = ActivityUtil.getDataFromJson(
									object, "replytype");
							comment.rownername = ActivityUtil.getDataFromJson(
									object, "rownername");
							comment.replymainid = ActivityUtil
									.getDataFromJson(object, "replymainid");

							// 点赞信息
							try {
								JSONObject json = object
										.getJSONObject("praiseInfo");
								comment.isPraised = "1".equals(ActivityUtil
										.getDataFromJson(json, "isPraise"));
								JSONArray users = json.getJSONArray("users");
								// The praise count is the number of users in praiseInfo; if
								// praiseInfo is missing, only the praise fields stay unset.
								comment.praiseCount = users.length();
							} catch (Exception e) {
								e.printStackTrace();
							}

							// 相关图片
							try {
								JSONArray array = object
										.getJSONArray("aboutImgs");
								if (array != null && array.length() > 0) {
									comment.aboutImgs = new String[array
											.length()];
									for (int i1 = 0; i1 < array.length(); i1++) {
										try {
											JSONObject jsonObject = array
													.getJSONObject(i1);
											// Each image entry is an object whose first key is
											// kept as the image reference; an entry that fails to
											// parse leaves its slot null.
											String key = jsonObject.keys().next().toString()
													+ "";
											comment.aboutImgs[i1] = key;
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}

							list.add(comment);
						}
						// replaydoccount now holds the value from the last array element, and the
						// ArrayList result tells onPostExecute to ask the caller to reload.
						CommentFactory.getInstance().setData(list);
						return list;
					} else {
						JSONObject object = client
								.getAndGetJson(urlBuffer.toString());
						// A null response is treated like a parse failure, "3#".
						if (object == null) {
							return "3#";
						}
						String reuslt = JSonUtil.getString(object, "result");
						if ("success".equals(reuslt)) {
							// The list screen wants the new reply as a full Comment; other callers
							// get only docid and replaydoccount in a map.
							if (isNewListFeedBack) {
								replaydoccount = ActivityUtil.getDataFromJson(
										object, "replaydoccount");
								Comment comment = new Comment();
								comment.replyuserid = ActivityUtil
										.getDataFromJson(object, "ownerid");
								comment.id = ActivityUtil.getDataFromJson(
										object, "documentid");
								comment.headerUrl = ActivityUtil
										.getDataFromJson(object, "ownerurl");
								comment.name = ActivityUtil.getDataFromJson(
										object, "ownername");
								comment.date = ActivityUtil.getDataFromJson(
										object, "doccreatedate")
										+ " "
										+ ActivityUtil.getDataFromJson(object,
												"doccreatetime");
								comment.date = CalUtil
										.transTimeStr(comment.date);
								comment.content = ActivityUtil
										.getDataFromJson(object, "docsubject");
								comment.favorite = "true"
										.equals(ActivityUtil
												.getDataFromJson(object,
														"isfavourite"));
								comment.canread = "true".equals(ActivityUtil
										.getDataFromJson(object, "canread"));
								comment.isHave = "true".equals(ActivityUtil
										.getDataFromJson(object, "isHave"));
								comment.replytype = ActivityUtil
										.getDataFromJson(object, "replytype");
								comment.rownername = ActivityUtil
										.getDataFromJson(object, "rownername");
								comment.replymainid = ActivityUtil
										.getDataFromJson(object, "replymainid");

								// 点赞信息
								try {
									JSONObject json = object
											.getJSONObject("praiseInfo");
									comment.isPraised = "1".equals(ActivityUtil
											.getDataFromJson(json, "isPraise"));
									comment.praiseCount = json.getJSONArray(
											"users").length();
								} catch (Exception e) {
									e.printStackTrace();
								}

								// 相关图片
								try {
									JSONArray array = object
											.getJSONArray("aboutImgs");
									if (array != null && array.length() > 0) {
										comment.aboutImgs = new String[array
												.length()];
										for (int i = 0; i < array.length(); i++) {
											try {
												JSONObject jsonObject = array
														.getJSONObject(i);
												String key = jsonObject.keys().next().toString() + "";
												comment.aboutImgs[i] = key;
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
								}

								return comment;
							} else {
								Map<String, String> resultMap = new HashMap<String, String>();
								resultMap.put("docid", JSonUtil.getString(
										object, "docid"));
								resultMap.put("replaydoccount", JSonUtil
										.getString(object, "replaydoccount"));
								return resultMap;
							}
						} else {
							// A result other than success is returned as it is; onPostExecute
							// shows request_failed for it.
							return reuslt;
						}
					}
				} catch (Exception e) {
					// Any exception while sending or parsing the reply shows a toast and falls
					// through to return "3#".
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getApplicationContext(), getString(R.string.failed_to_get_data_form_server), Toast.LENGTH_SHORT).show();
						}
					});
					e.printStackTrace();
				}
				return "3#";
			}

			@Override
			protected void onPostExecute(Object result) {
				// The dialog is closed before any branch, so it never stays open after the task
				// ends.
				progressDialog.dismiss();

				// A String is an error code: "1#" upload, "2#" registration, "3#" reply or parse
				// failure; any other text not starting with success shows request_failed.
				if (result instanceof String) {
					String reString = (String) result;
					if (reString.startsWith("1#")) {
						Toast.makeText(getApplicationContext(), "文件上传失败",
								Toast.LENGTH_SHORT).show();
					} else if (reString.startsWith("2#")) {
						Toast.makeText(getApplicationContext(), "中转失败",
								Toast.LENGTH_SHORT).show();
					} else if (reString.startsWith("3#")) {
						Toast.makeText(getApplicationContext(), "json解析失败",
								Toast.LENGTH_SHORT).show();
					} else if (!reString.startsWith("success")) {
						Toast.makeText(getApplicationContext(),
								R.string.request_failed, Toast.LENGTH_SHORT)
								.show();
					}
				} else if (result instanceof Map) {
					// Holds the docid and replaydoccount strings put in by the task.
					Map<String, String> reMap = (Map<String, String>) result;
					Toast.makeText(getApplicationContext(),
							R.string.feedback_success_tip, Toast.LENGTH_SHORT)
							.show();
					Intent data = new Intent();
					// Builds the new reply on the device, with the current user's name and the
					// local time, and attaches it under the target comment.
					Comment childComment = new Comment();
					childComment.setName(Constants.contactItem.lastname);
					childComment.setCanread(true);
					childComment.setCanreply(true);
					childComment.setContent(feedback);
					childComment.setId(reMap.get("docid"));
					childComment.setDate(StringUtil.getCurrentDateString("yyyy-MM-dd HH:mm:ss"));
					childComment.setParent(mComment);
					// Without a target comment the child keeps a null parent and is not added
					// anywhere.
					if (mComment != null) {
						mComment.add(childComment);
					}
					data.putExtra("comment", childComment);
					data.putExtra("replaydoccount", reMap.get("replaydoccount"));
					// 标记 在回复列表中 新回复 数量
					data.putExtra("replayNum", 1);
					setResult(RESULT_OK, data);

					DocFeedBackActivity.this.finish();
				} else if (result instanceof Comment) {
					// 需要回调 当前子回复
					Intent data = new Intent();
					// The Comment came from the server in the isNewListFeedBack branch;
					// replaydoccount was set by the task before it returned.
					data.putExtra("comment", (Comment) result);
					data.putExtra("replaydoccount", replaydoccount);
					setResult(RESULT_OK, data);

					DocFeedBackActivity.this.finish();
				} else if (result instanceof ArrayList) {
					Intent data = new Intent();
					setResult(RESULT_OK, data);
					// replyNode tells the caller the reply list was rebuilt in CommentFactory and
					// not passed back.
					data.putExtra("replyNode", true);
					data.putExtra("replaydoccount", replaydoccount);
					DocFeedBackActivity.this.finish();
				}

				super.onPostExecute(result);
			}
		};
		uploadTask.execute();
	}

	/**
	 * Writes the bitmap into the photo folder as picName plus ".JPEG", for example 123.jpg becomes
	 * 123.jpg.JPEG; returns null on failure, and the caller then uploads the original file.
	 */
	public File saveBitmap(Bitmap bm, String picName) {
		try {
			// Deleting an old file of the same name first means the new bytes are not appended to
			// a previous copy.
			File file = new File(getFilePath(), picName + ".JPEG");
			if (file.exists()) {
				file.delete();
			}
			FileOutputStream out = new FileOutputStream(file);
			// Quality 90 applies to the in-memory bitmap, which createBitmap built through
			// Bimp.revitionImageSize.
			bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
			out.close();
			return file;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Handles every view click bound in onCreate and initVoice.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			hideSoftInput();
			finish();
			break;
		case R.id.comfirm:
			hideSoftInput();
			String feedback = feebackEditText.getText().toString().trim();
			// The trimmed text must not be empty, even when images are selected.
			if (feedback.length() > 0) {
				uploadPhoto(feedback);
			}else {
				Toast.makeText(getApplicationContext(), R.string.title_null,Toast.LENGTH_SHORT).show();
			}
			break;

		case R.id.feedback_upload_image:
			hideSoftInput();
			createPhotoSelectPop();
			break;

		case R.id.btns_layout:
			hideSoftInput();
			break;
		case R.id.feedback_input_voice:
			hideSoftInput();
			// The voice panel takes the place of the bottom button bar; voiceBack or a tap on the
			// input field swaps them back.
			bottomBtnLayout.setVisibility(View.GONE);
			rlVoiceLayout.setVisibility(View.VISIBLE);
			break;
		case R.id.btn_record_start:
			// Does nothing unless RECORD_AUDIO is granted; ActivityUtil.hasPermission gets the
			// no_audio_permission message to use.
			if (ActivityUtil.hasPermission(this, Manifest.permission.RECORD_AUDIO, EMobileApplication.mApplication.getString(R.string.no_audio_permission))) {
				// A fresh recognizer is made here; if it reports listening, dictation stops and
				// the tip resets, otherwise showIatInvisble starts a session.
				iatRecognizer = SpeechRecognizer.createRecognizer(this, null);
				if (iatRecognizer.isListening()) {
					iatRecognizer.stopListening();
					tipTextView.setText(getResources().getString(R.string.click_speak));
					stopLoadingAnimation();
				} else {
					showIatInvisble();
				}
			}
			break;
		case R.id.doc_feedback_voiceBack:
		case R.id.input_edittext:
			// 显示底部按钮，隐藏语音输入并停止听写
			bottomBtnLayout.setVisibility(View.VISIBLE);
			rlVoiceLayout.setVisibility(View.GONE);
			// Null until the record button was first pressed with permission granted.
			if (iatRecognizer != null && iatRecognizer.isListening()) {
				iatRecognizer.stopListening();
				tipTextView.setText(getResources().getString(R.string.click_speak));
				stopLoadingAnimation();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Creates a recognizer, sets dictation mode ("iat" domain, 16000 Hz sample rate), shows
	 * click_over, and starts listening with recognizerListener.
	 */
	private void showIatInvisble() {
		iatRecognizer = SpeechRecognizer.createRecognizer(this, null);
		iatRecognizer.setParameter("cloud_grammar", null);

		// 设置听写领域
		iatRecognizer.setParameter("domain", "iat");
		// 音频采样率
		iatRecognizer.setParameter("sample_rate", "16000");

		tipTextView.setText(getResources().getString(R.string.click_over));
		iatRecognizer.startListening(recognizerListener);
	}

    private void startLoadingAnimation() {
        // Clearing first makes a restart begin the animation from the start.
        voiceInputLoading.clearAnimation();
        frame_loading.setVisibility(View.VISIBLE);
        voiceInputLoading.startAnimation(voiceLoadAnimation);
    }

    private void stopLoadingAnimation() {
        frame_loading.setVisibility(View.GONE);
        voiceInputLoading.clearAnimation();
    }

	@Override
	protected void onDestroy() {
		// Clears the shared image selection when this page goes away, so the next feedback page
		// starts with no images; the recognizer is cancelled before it is destroyed.
		Bimp.clearDatas();
		if (iatRecognizer != null) {
			iatRecognizer.cancel();
			iatRecognizer.destroy();
		}
		super.onDestroy();
	}
}
