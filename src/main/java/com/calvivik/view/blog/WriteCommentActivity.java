/*
 * Writes a blog comment or reply and submits it to the server. The intent supplies the title, an
 * optional user name to mention, the comment type, the blog and related ids, and a request code.
 * onCreate finds the views, pre-fills a coloured "@name" mention and registers listeners. On
 * confirm, canSubmitBlogReply checks and rewrites the text, and saveBlogReply posts it on a worker
 * thread. mHandler then broadcasts the returned DiscussInfo and finishes, or only dismisses the
 * progress dialog on failure. Speech dictation appends the recognized text and drives a
 * ClipDrawable volume meter, and every back path asks for confirmation before discarding non-blank
 * text.
 */
package com.calvivik.view.blog;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ClipDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.Selection;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calvivik.pad.R;
import com.calvivik.view.blog.common.BlogInfo;
import com.calvivik.view.blog.common.DiscussInfo;
import com.calvivik.view.common.JsonParser;
import com.calvivik.view.http.EMobileHttpClientData;
import com.calvivik.view.util.Constants;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechConstant;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class WriteCommentActivity extends BlogBaseActivty implements View.OnClickListener {

	/**
	 * Message codes for mHandler: success broadcasts the result, relogin submits again, failure
	 * only dismisses the progress dialog.
	 */
	private static final int REQUEST_CODE_SUCCESS = 100;
	private static final int REQUEST_CODE_RELOGIN = 101;
	private static final int REQUEST_CODE_FAILURE = 102;
	private TextView tvBack, tvTitle, tvSure;
	private EditText etContent;
	private ProgressDialog progressDialog;
	/**
	 * content holds the text to send; canSubmitBlogReply rewrites it and the worker thread in
	 * saveBlogReply reads it.
	 */
	private String title, userName, content;
	private InputMethodManager imm;
	private String relatedid, commentType;
	private String moduleid, scopeid;
	private BlogInfo blogInfo;
	private DiscussInfo discussInfo;
	/**
	 * Copied from blogInfo, with blogId taken from getUserId; both stay null when no BlogInfo was
	 * passed.
	 */
	private String workDate, blogId;
	/**
	 * HTML span for the mention, set only when userName is non-null.
	 */
	private String prefix;
	/**
	 * Echoed back in the result broadcast; -1 when the caller gave none.
	 */
	private int requestCode;
	private boolean isCurrentUser = true;// 全局变量，添加评论的人是否是当前人
	private ImageButton ibRecordStart;// 语音输入
	private View frame_loading;// 语音输入正在识别中
	private ImageView voiceInputLoading;// 语音识别加载动画
	private TextView tipTextView;// 语音识别操作提示
	private SpeechRecognizer iatRecognizer;// 语音识别器
	private ClipDrawable mClipDrawable;
	private Animation voiceLoadAnimation;// 语音识别加载动画

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.blog_write_comment);

		Intent intent = getIntent();
		title = intent.getStringExtra("TITLE");
		userName = intent.getStringExtra("NAME");
		commentType = intent.getStringExtra("CommentType");
		blogInfo = (BlogInfo) intent.getSerializableExtra("BlogInfo");
		requestCode = intent.getIntExtra("RequestCode", -1);
		moduleid = intent.getStringExtra("moduleid");
		scopeid = intent.getStringExtra("scopeid");
		isCurrentUser = intent.getBooleanExtra("isCurrentUser", true);
		relatedid = intent.getStringExtra("Relatedid");

		initViews();
		// initViews must run first, since initParmas writes into tvTitle, etContent and
		// tipTextView.
		initParmas();
		registerListener();
	}

	private void initViews() {
		tvBack = (TextView) findViewById(R.id.back);
		tvTitle = (TextView) findViewById(R.id.blog_main_tv_title);
		tvSure = (TextView) findViewById(R.id.sure);
		etContent = (EditText) findViewById(R.id.blog_write_comment_et_writeContext);
		ibRecordStart = (ImageButton) findViewById(R.id.btn_record_start);
		frame_loading = findViewById(R.id.frame_loading);
		voiceInputLoading = (ImageView) findViewById(R.id.image_loading);
		voiceLoadAnimation = AnimationUtils.loadAnimation(this, R.anim.voiceinput_loading);
		tipTextView = (TextView) findViewById(R.id.blog_write_comment_tv_tip_textview);
		ImageView voiceWeave = (ImageView) findViewById(R.id.image_volume1);
		mClipDrawable = (ClipDrawable) voiceWeave.getDrawable();
		stopLoadingAnimation();
	}

	private void initParmas() {
		imm = (InputMethodManager) this.getSystemService(Service.INPUT_METHOD_SERVICE);
		if (title != null) {
			tvTitle.setText(title);
		}

		if (userName != null) {
			// Html.fromHtml turns the font tag into coloured text, and the cursor is moved after
			// the mention.
			prefix = "<font color=#017bff>@" + userName + "</font>";
			etContent.setText(Html.fromHtml(prefix));
			Selection.setSelection(etContent.getText(), etContent.getText().length());
		}

		// A missing or empty related id is sent as "0".
		if (relatedid == null || relatedid.equals("")) {
			relatedid = "0";
		}

		if (blogInfo != null) {
			workDate = blogInfo.getWorkDate();
			blogId = blogInfo.getUserId();
		}

		tipTextView.setText(getResources().getString(R.string.click_talk));
	}

	private void registerListener() {
		tvBack.setOnClickListener(this);
		tvSure.setOnClickListener(this);
		ibRecordStart.setOnClickListener(this);
		etContent.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// When the cursor sits just after the mention, delete(sIndex, eIndex) removes all
				// but its last character, and returning false lets the normal delete remove that
				// one, so a single backspace clears the whole mention. For userName "Li": mention
				// "@Li", sIndex 0, eIndex 2; with the cursor at 3, "@L" is cut here and "i" by the
				// default delete.
				if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
					Editable editable = etContent.getEditableText();
					String content = editable.toString();
					if (userName != null) {
						String mention = "@" + userName;
						if (content.contains(mention)) {
							int sIndex = content.indexOf("@");
							int eIndex = sIndex + mention.length() - 1;
							int startPosition = etContent.getSelectionStart();
							if (startPosition == eIndex + 1) {
								etContent.getText().delete(sIndex, eIndex);
							}
						}
					}
				}
				return false;
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			hideSoftInput();
			content = etContent.getText().toString();
			// Blank text closes at once; otherwise a confirmation dialog is shown.
			if (StringUtils.isBlank(content.trim())) {
				onBackPressed();
			} else {
				showDialog("提示：", "放弃本次已编辑的内容？");
			}

			break;
		case R.id.btn_record_start:
			iatRecognizer = SpeechRecognizer.createRecognizer(this, null);
			// If the recognizer reports it is listening, dictation stops and the tip and overlay
			// are reset; otherwise dictation starts.
			if (iatRecognizer.isListening()) {
				iatRecognizer.stopListening();
				tipTextView.setText(getResources().getString(R.string.click_talk));
				stopLoadingAnimation();
			} else {
				showIatInvisble();
			}
			break;
		case R.id.sure:
			if (canSubmitBlogReply()) {
				hideSoftInput();
				saveBlogReply();
			}
			break;
		}
	}

	private void startLoadingAnimation() {
		voiceInputLoading.clearAnimation();
		frame_loading.setVisibility(View.VISIBLE);
		voiceInputLoading.startAnimation(voiceLoadAnimation);
	}

	private void stopLoadingAnimation() {
		frame_loading.setVisibility(View.GONE);
		voiceInputLoading.clearAnimation();
	}

	private boolean canSubmitBlogReply() {
		boolean canSubmit = true;
		content = etContent.getText().toString();
		if (StringUtils.isBlank(content.trim())) {
			Toast.makeText(this, getString(R.string.please_input_keywork), Toast.LENGTH_LONG).show();
			canSubmit = false;
		} else {
			if (content.contains("<")) {
				content = content.replaceAll("<", "&lt;");
			}

			if (userName != null) {
				if (content.contains("@" + userName)) {
					content = content.replace("@" + userName, prefix);
				} else {
					content += prefix;
				}
			}
		}
		return canSubmit;
	}

	private void saveBlogReply() {
		// Does not open a second dialog while one is showing; the dialog cannot be cancelled by
		// the user.
		if (progressDialog == null || !progressDialog.isShowing()) {
			progressDialog = ProgressDialog.show(this, null, "正在保存中...", false, false);
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject jsonObject = null;
				try {
					// Runs off the UI thread; a missing field or a network error goes to
					// showException along with whatever response was received, and only success
					// posts a message to mHandler.
					jsonObject = EMobileHttpClientData.saveBlogReplyInfos(Constants.contactItem.id,
							moduleid, scopeid, content, blogId, workDate, commentType, relatedid);
					discussInfo = jsonToObject(jsonObject);
					if (mHandler != null) {
						mHandler.sendEmptyMessage(REQUEST_CODE_SUCCESS);
					}
				} catch (Exception e) {
					showException(jsonObject, e);
				}
			}
		}).start();
	}

	/**
	 * Expects a "replyItem" object; any missing key makes getString throw, which the caller's
	 * catch handles. The discussant id comes from the "discussid" key.
	 */
	private DiscussInfo jsonToObject(JSONObject jsonObject) throws Exception {
		DiscussInfo discussInfo = new DiscussInfo();
		JSONObject js = jsonObject.getJSONObject("replyItem");

		discussInfo.setBeDiscussantId(js.getString("bediscussantid"));
		discussInfo.setComeFrom(js.getString("comefrom"));
		discussInfo.setCommentType(js.getString("commentType"));
		discussInfo.setContent(js.getString("content"));
		discussInfo.setCreateDate(js.getString("createdate"));
		discussInfo.setCreateTime(js.getString("createtime"));
		discussInfo.setDiscussantId(js.getString("discussid"));
		discussInfo.setId(js.getString("id"));
		discussInfo.setImageUrl(js.getString("imageurl"));
		discussInfo.setName(js.getString("username"));
		discussInfo.setUserId(js.getString("userid"));
		discussInfo.setWorkDate(js.getString("workdate"));
		return discussInfo;
	}

	/**
	 * Handles messages on the thread that created it, so the dialog and toast calls run on the UI
	 * thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case REQUEST_CODE_SUCCESS:
				if (progressDialog != null) {
					progressDialog.dismiss();
				}

				if (discussInfo == null) {
					Toast.makeText(WriteCommentActivity.this, "提交失败！", Toast.LENGTH_LONG).show();
				} else {
					Intent intent = new Intent();
					// Listeners receive the original request code, the new reply, and the work
					// date and blog id, after which the screen closes.
					intent.setAction("com.calvivik.pad.blog.broadcast");
					intent.putExtra("RequestCode", requestCode);
					intent.putExtra("DiscussInfo", discussInfo);
					intent.putExtra("WorkDate", workDate);
					intent.putExtra("BlogId", blogId);
					sendBroadcast(intent);
					finish();
				}
				break;

			case REQUEST_CODE_RELOGIN:
				saveBlogReply();
				break;

			case REQUEST_CODE_FAILURE:
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				break;
			}
		};
	};

	private void showDialog(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		// Cancel only closes the dialog; confirm finishes the activity through onBackPressed.
		builder.setNegativeButton(getString(R.string.cancel), null);
		builder.setPositiveButton(getString(R.string.sure),
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						onBackPressed();
					}
				});

		builder.create().show();
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	protected void onDestroy() {
		// Releases the recognizer so no listening session outlives the activity.
		if (iatRecognizer != null) {
			iatRecognizer.cancel();
			iatRecognizer.destroy();
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag;

		// Back is consumed (true) so the default handling cannot close the screen before the
		// blank-text check.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			content = etContent.getText().toString().trim();
			if (StringUtils.isBlank(content)) {
				onBackPressed();
			} else {
				showDialog("提示：", "放弃本次已编辑的内容？");
			}

			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}

		return flag;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A touch on the window background hides the keyboard, but only when a focused view with a
		// window token exists.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
				hideSoftInput();
			}
		}

		return super.onTouchEvent(event);
	}

	/**
	 * Expects a focused view, as onTouchEvent checks before calling.
	 */
	private void hideSoftInput() {
		imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
	}

	@Override
	protected void doAfterReceiveErrorData(int type) {
		if (mHandler != null) {
			mHandler.sendEmptyMessage(REQUEST_CODE_FAILURE);
		}
	}

	/**
	 * 开始语音听写（不弹出识别窗口）
	 */
	private void showIatInvisble() {
		// Configures dictation in the "iat" domain at a 16000 Hz sample rate with the cloud
		// grammar cleared, and changes the tip to tap-to-end.
		iatRecognizer = SpeechRecognizer.createRecognizer(this, null);
		iatRecognizer.setParameter(com.iflytek.cloud.SpeechConstant.CLOUD_GRAMMAR, null);
		iatRecognizer.setParameter(SpeechConstant.DOMAIN, "iat");
		iatRecognizer.setParameter(SpeechConstant.SAMPLE_RATE, "16000");
		tipTextView.setText(getString(R.string.click_to_end));
		iatRecognizer.startListening(recognizerListener);
	}

	RecognizerListener recognizerListener = new RecognizerListener() {
		// oldvolume and level persist between volume callbacks, so the meter moves smoothly
		// instead of jumping.
		int oldvolume = 0;
		int level = 3000;

		@Override
		public void onBeginOfSpeech() {
		}

		@Override
		public void onEndOfSpeech() {
			// After speech ends, the loading overlay stays visible until the final result arrives.
			startLoadingAnimation();
		}

		@Override
		public void onResult(RecognizerResult results, boolean isLast) {
			// Each partial result is parsed and appended at the cursor end; the last one resets
			// the tip, the overlay and the meter level.
			String text = JsonParser.parseIatResult(results.getResultString());

			etContent.append(text);
			etContent.setSelection(etContent.length());
			if (isLast) {
				tipTextView.setText(getString(R.string.click_talk));
				stopLoadingAnimation();
				mClipDrawable.setLevel(1000);
			}
		}

		@Override
		public void onVolumeChanged(int volume, byte[] data) {
			// Louder than the previous volume adds 700, otherwise subtract 150, then clamp to
			// 3000..8000 and add or subtract 100 at random, so the final level lies in 2900..8100
			// of the ClipDrawable's 0..10000. From 3000 with rising volume: 3700, then 3600 or
			// 3800.
			if (volume > oldvolume) {
				level += 700;
			} else {
				if (volume <= oldvolume) {
					level -= 150;
				}
			}

			if (level > 8000) {
				level = 8000;
			}

			if (level < 3000) {
				level = 3000;
			}

			int ran = (int) (Math.random() * 10);
			if (level <= 8000 && level >= 3000) {
				if (ran < 5) {
					level += 100;
				} else {
					level -= 100;
				}
			}

			mClipDrawable.setLevel(level);
			oldvolume = volume;
		}

		@Override
		public void onError(SpeechError err) {
			// On an error the tip and loading overlay are reset, so the user can start again.
			tipTextView.setText(getString(R.string.click_talk));
			stopLoadingAnimation();
		}

		@Override
		public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
		}
	};
}
