/*
 * Shows a right-aligned reply panel for a ding. On save, it posts the typed text to the server and
 * replaces the local DingWork and DingReply rows for that ding with the copy the server returns.
 * onCreate sizes the panel and wires the back, save and outside-touch handlers, each of which
 * closes the panel with a slide-down transition. Saving runs off the UI thread through
 * EMobileTask.doAsync, and the success callback broadcasts the ding id locally before closing.
 */
package com.calvivik.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvivik.pad.R;
import com.calvivik.view.base.BaseActivity;
import com.calvivik.view.http.EMobileHttpClientData;
import com.calvivik.view.sqlite.EM_DBHelper;
import com.calvivik.view.task.EMobileTask;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.ExceptionWorkAndToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

public class DingReplyEditActivity extends BaseActivity implements
		View.OnClickListener {

	private DingReplyEditActivity activity;

	private EditText input_edittext;
	private View center;

	private Intent intent;

	private InputMethodManager imm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.gravity = Gravity.RIGHT;
		setContentView(R.layout.new_notice_layout);
		overridePendingTransition(R.anim.push_bottom_in, R.anim.push_bottom_out);
		activity = this;
		intent = getIntent();
		center = findViewById(R.id.center);
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// The panel width is 35% of the display width; for example, 1280 pixels gives 448.
		int widthcenter = wm.getDefaultDisplay().getWidth() * 35 / 100;
		RelativeLayout.LayoutParams linearParams = (RelativeLayout.LayoutParams) center
				.getLayoutParams(); // 取控件center当前的布局参数
		linearParams.width = widthcenter;
		center.setLayoutParams(linearParams);
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		input_edittext = (EditText) findViewById(R.id.input_edittext);
		TextView title = (TextView) findViewById(R.id.tip);
		title.setText(getResources().getString(R.string.doc_feedback_writting));
		findViewById(R.id.iv_back).setOnClickListener(this);
		findViewById(R.id.iv_save).setOnClickListener(this);
		// Any touch on the surrounding layout hides the keyboard and closes the panel; returning
		// false leaves the event to other handlers.
		findViewById(R.id.diss_layout).setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					hideSoftInput();
					finish();
					overridePendingTransition(R.anim.push_bottom_out, 0);
					return false;
				}
			});
	}

	/**
	 * Hides the keyboard for whichever view has focus, but only when the input method reports that
	 * it is active.
	 */
	private void hideSoftInput() {
		InputMethodManager imm = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm.isActive()) {
			imm.hideSoftInputFromWindow(activity.getCurrentFocus()
					.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	@Override
	public void onClick(View owner) {
		switch (owner.getId()) {
		case R.id.iv_back:
			hideSoftInput();
			finish();
			overridePendingTransition(R.anim.push_bottom_out, 0);
			break;
		case R.id.iv_save:
			final String inputTxt = input_edittext.getText().toString();
			// Empty input stops here with a toast, and nothing is sent.
			if (ActivityUtil.isNull(inputTxt)) {
				DisplayToast(getString(R.string.content_is_empty));
				return;
			}
			// The ding id comes from the "dingID" extra and is sent with the text and the
			// "addreplay" action.
			final String dingId = intent.getStringExtra("dingID");
			EMobileTask.doAsync(activity, null,
					getString(R.string.doc_net_request),
					new Callable<Boolean>() {
						@Override
						public Boolean call() throws Exception {
							JSONObject object = EMobileHttpClientData
									.setData2Services(DingReplyEditActivity.this.activity,
											inputTxt, dingId, "addreplay",
											"/mobile/plugin/ding/postjson.jsp");
							// A null response writes nothing but still returns true, so the
							// success callback runs.
							if (object != null) {
								JSONObject dingObj = object
										.getJSONObject("ding");
								String content = dingObj.getString("content");
								JSONArray ReciversArray = dingObj
										.getJSONArray("dingRecivers");
								JSONArray ReplysArray = dingObj
										.getJSONArray("dingReplys");
								String dingId = dingObj.getString("id");
								String messageId = dingObj
										.getString("messageid");
								String operateDate = dingObj
										.getString("operateDate");
								// The value is discarded, but getString still throws when the key
								// is missing, which fails the task.
								dingObj.getString("replyUpdate");
								String conversationId = dingObj
										.getString("scopeid");
								String sendId = dingObj.getString("sendid");
								// 转义单引号，用于拼接SQL
								String safeDingId = dingId.replace("'", "''");
								// Outer transaction. The begin and end pairs inside the two delete
								// branches nest within it.
								EM_DBHelper.getEMDBHelper().getSQLDatabase()
										.beginTransactionNonExclusive();
								try {
								// 删除旧的
								String sql = "select * from DingWork where service_ding_msgId = '"
										+ safeDingId + "'";
								// Old DingWork rows for this ding are deleted only when the query
								// finds any, so the table is rebuilt from the response.
								ArrayList<Map<String, String>> queryData = EM_DBHelper
										.getEMDBHelper().queryBySql(sql);
								if (queryData.size() != 0) {
									EM_DBHelper.getEMDBHelper()
											.getSQLDatabase()
											.beginTransactionNonExclusive();
									EM_DBHelper.getEMDBHelper().delete(
											"DingWork",
											"service_ding_msgId = '" + safeDingId
													+ "'");
									EM_DBHelper.getEMDBHelper()
											.getSQLDatabase()
											.setTransactionSuccessful();
									EM_DBHelper.getEMDBHelper()
											.getSQLDatabase().endTransaction();
								}
								// 删除原有回复（所有的 ）
								String sql1 = "select * from DingReply where servicer_dingId = '"
										+ safeDingId + "'";
								ArrayList<Map<String, String>> ReplysData = EM_DBHelper
										.getEMDBHelper().queryBySql(sql1);
								if (ReplysData.size() != 0) {
									EM_DBHelper.getEMDBHelper()
											.getSQLDatabase()
											.beginTransactionNonExclusive();
									EM_DBHelper.getEMDBHelper().delete(
											"DingReply",
											"servicer_dingId = '" + safeDingId
													+ "'");
									EM_DBHelper.getEMDBHelper()
											.getSQLDatabase()
											.setTransactionSuccessful();
									EM_DBHelper.getEMDBHelper()
											.getSQLDatabase().endTransaction();
								}

								// 数据库过程
								// One DingWork row is written per receiver, each repeating the
								// ding's content, sender and time.
								for (int i = 0; i < ReciversArray.length(); i++) {
									JSONObject jsonObject = ReciversArray
											.getJSONObject(i);
									String confirm = jsonObject
											.getString("confirm");
									String ReceiverId = jsonObject
											.getString("userid");
									Map<String, String> map = new HashMap<String, String>();
									map.put("conversationid",
											conversationId);
									map.put("messageId",
											messageId);
									map.put("service_ding_msgId",
											dingId);
									map.put("ding_sendId", sendId);
									map.put("ding_confirm",
											confirm);
									map.put("ding_content",
											content);
									map.put("ding_time",
											operateDate);
									map.put("ding_reciver",
											ReceiverId);

									EM_DBHelper.getEMDBHelper().insert(
											"DingWork", map);

								}
								// Each reply row takes its ding id from the reply's own "dingid"
								// field rather than from the top-level id.
								for (int i = 0; i < ReplysArray.length(); i++) {
									JSONObject jsonObject = ReplysArray
											.getJSONObject(i);
									Map<String, String> map = new HashMap<String, String>();
									map.put("reply_content",
											jsonObject.getString("content"));
									map.put("reply_date",
											jsonObject
													.getString("operate_date"));
									map.put("reply_user_id",
											jsonObject.getString("userid"));
									map.put("servicer_dingId",
											jsonObject.getString("dingid"));
									EM_DBHelper.getEMDBHelper().insert(
											"DingReply",
											map);
								}

								// The deletes and the receiver and reply inserts are committed
								// together in a single transaction.
								EM_DBHelper.getEMDBHelper().getSQLDatabase()
										.setTransactionSuccessful();
								} finally {
								// The finally block ends the outer transaction even when parsing
								// or a write throws; without setTransactionSuccessful, every
								// change in it is rolled back.
								EM_DBHelper.getEMDBHelper().getSQLDatabase()
										.endTransaction();
								}
							}

							return true;
						}

					}, new com.calvivik.view.task.Callback<Boolean>() {
						@Override
						public void onCallback(Boolean pCallbackValue) {
							// Runs only after the call succeeds. Failures show a toast and leave
							// the panel open. The detail pane reloads the replies; the list marks the ding.
							LocalBroadcastManager.getInstance(activity).sendBroadcast(
									new Intent("Ding_Reply_Update_Tag").putExtra("service_ding_id", dingId));
							finish();
							overridePendingTransition(R.anim.push_bottom_out, 0);
						}
					}, new com.calvivik.view.task.Callback<Exception>() {
						@Override
						public void onCallback(Exception pCallbackValue) {
							// Errors from the request or the database writes are shown as a toast
							// by ExceptionWorkAndToast.
							ExceptionWorkAndToast.ExceptionToast(
									DingReplyEditActivity.this, pCallbackValue);
						}
					}, false, true);
			break;
		default:
			break;
		}
	}

	/**
	 * Back closes the panel with the slide-down transition, and the key is then still passed to
	 * the base handler.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.push_bottom_out, 0);
		}
		return super.onKeyDown(keyCode, event);
	}
}
