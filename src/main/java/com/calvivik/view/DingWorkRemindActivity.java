/*
 * Lets the user choose whether a reminder is delivered in the application or by SMS, and returns
 * the choice to the caller. The current choice arrives in the "remind_style" extra and is marked
 * with a check. Tapping an option finishes with result code 2323 and puts that option's localized
 * label in "remind_style"; top_back finishes without setting a result.
 */
package com.calvivik.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valberen.view.fragment.BaseDialogActivity;
import com.calvivik.pad.R;

public class DingWorkRemindActivity extends BaseDialogActivity implements View.OnClickListener{

	private String remind_style ; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		setContentView(R.layout.add_ding_remind_style);
		remind_style = getIntent().getStringExtra("remind_style");

		initView();
	}
	
	private void initView() {
		((TextView)findViewById(R.id.title)).setText(R.string.tip_type);
		RelativeLayout rl_remind_app = (RelativeLayout) findViewById(R.id.rl_remind_app);
		RelativeLayout rl_remind_sms = (RelativeLayout) findViewById(R.id.rl_remind_sms);
		rl_remind_app.setOnClickListener(this);
		rl_remind_sms.setOnClickListener(this);
		ImageView iv_checked_app = (ImageView) findViewById(R.id.iv_checked_app);
		ImageView iv_checked_sms = (ImageView) findViewById(R.id.iv_checked_sms);
		// Any value other than the in_application label, including the SMS label, checks the SMS
		// row.
		if(remind_style.equals(getString(R.string.in_application))){
			iv_checked_app.setVisibility(View.VISIBLE);
		}else{
			iv_checked_sms.setVisibility(View.VISIBLE);
		}
		findViewById(R.id.top_back).setOnClickListener(this);	
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_remind_app:
			Intent appintent = new Intent();
			appintent.putExtra("remind_style", getString(R.string.in_application));
			// The returned value is the localized label itself, so the caller must compare it
			// against the same string resources.
			setResult(2323, appintent);
			finish();
			break;
		case R.id.rl_remind_sms:
			Intent smsintent = new Intent();
			smsintent.putExtra("remind_style", getString(R.string.sms_to));
			setResult(2323, smsintent);
			finish();
			break;
		case R.id.top_back:
			finish();
			break;
		default:
			break;
		}
	}
}
