/*
 * Edits the name of the discussion passed in the "discussion" extra. The field starts with the
 * current name. On confirm, the trimmed text is compared with that name, and only a changed name
 * is sent to RongIM, whose success callback broadcasts the change locally and closes the screen.
 * The back button, the back key and an unchanged name simply close the screen with the slide-right
 * animation.
 */
package com.calvivik.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.valberen.view.fragment.BaseDialogActivity;
import com.calvivik.pad.R;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Discussion;

/**
 * 讨论组名称修改
 */

public class DiscussionTitleActivity extends BaseDialogActivity implements
		View.OnClickListener {

	private TextView back, srue;
	private EditText et_title;
	private Discussion discussion;
	/**
	 * Held so the anonymous RongIM callback can use the activity as its Context.
	 */
	private DiscussionTitleActivity activity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		setContentView(R.layout.activity_discussion_title);
		activity = this;
		discussion = getIntent().getParcelableExtra("discussion");
		initView();
		initData();
	}

	private void initView() {
		et_title = (EditText) findViewById(R.id.et_title);
		back = (TextView) findViewById(R.id.back);
		srue = (TextView) findViewById(R.id.srue);
		back.setOnClickListener(this);
		srue.setOnClickListener(this);
	}

	private void initData() {
		et_title.setText(discussion.getName());
		// Places the cursor after the last character of the prefilled name.
		et_title.setSelection(discussion.getName().length());
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			if (activity != null) {
				finish();
				overridePendingTransition(R.anim.push_right_in,
						R.anim.push_right_out);
			}
			break;
		case R.id.srue:
			final String newTitle = et_title.getText().toString().trim();
			// The comparison uses the trimmed text, so adding only leading or trailing spaces
			// counts as no change and closes without a server call.
			if (!newTitle.equals(discussion.getName())) {
				RongIM.getInstance().setDiscussionName(discussion.getId(),
						newTitle, new RongIMClient.OperationCallback() {

							@Override
							public void onSuccess() {
								// Listeners registered for "Edit_Discussion_Title_Success" get the
								// new name in "newTitle" and the discussion in "targetId". The
								// screen only closes after the server accepts it.
								Intent intent = new Intent(
										"Edit_Discussion_Title_Success");
								intent.putExtra("newTitle", newTitle);
								intent.putExtra("targetId", discussion.getId());
								LocalBroadcastManager.getInstance(activity)
										.sendBroadcast(intent);
								finish();
								overridePendingTransition(
										R.anim.push_right_in,
										R.anim.push_right_out);

							}

							@Override
							public void onError(RongIMClient.ErrorCode errorCode) {
								// 修改失败了
								Toast.makeText(activity, "修改失败", Toast.LENGTH_SHORT)
										.show();
							}
						});
			} else {
				finish();
				overridePendingTransition(R.anim.push_right_in,
						R.anim.push_right_out);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Closes with the same slide-right animation as the back button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (activity != null) {
				finish();
				overridePendingTransition(R.anim.push_right_in,
						R.anim.push_right_out);
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
