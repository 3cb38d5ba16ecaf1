package com.calvivik.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;

import com.valberen.view.fragment.BaseDialogActivity;
import com.calvivik.pad.R;
import com.calvivik.view.util.StringUtil;

/**
 * Editor of a new group notice: the text typed is handed back under "Notice_Input_str" with
 * result code 0, which the conversation sends as the notice. Back returns no data.
 */
public class NewNoticeEditActivity extends BaseDialogActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_notice_edit);
		((TextView) findViewById(R.id.title)).setText(R.string.notice);
		final EditText input = (EditText) findViewById(R.id.notice_input);
		findViewById(R.id.top_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.sure).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String text = input.getText().toString().trim();
				if (StringUtil.isEmpty(text)) {
					return;
				}
				Intent data = new Intent();
				data.putExtra("Notice_Input_str", text);
				setResult(RESULT_CANCELED, data);
				finish();
			}
		});
	}
}
