/*
 * Handles the text of a scanned QR code passed in the "qr" extra. A code starting with
 * "ecologylogin:" shows a PC-login panel whose button sends the key to the server through scanQR.
 * A "/mobile/plugin/" path is opened in WebViewActivity on the configured server and this screen
 * closes. Any other text is shown with options to copy it or to open it in a browser.
 */
package com.calvivik.view;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.R;
import com.calvivik.view.base.BaseActivity;
import com.calvivik.view.common.CopyOrPaste;
import com.calvivik.view.http.EMobileHttpClient;
import com.calvivik.view.util.Constants;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WorkCenterQRScanActvitiy extends BaseActivity {
	private String qrResult;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		setContentView(R.layout.work_center_qrscan_layout);
		((TextView) findViewById(R.id.title))
				.setText(R.string.scan);
		findViewById(R.id.top_back).setOnClickListener(onClickListener);
		qrResult = getIntent().getStringExtra("qr");
		// For example, "ecologylogin:abc123" leaves qrResult as "abc123", the key that scanQR
		// sends as loginkey.
		if(qrResult!=null&&qrResult.startsWith("ecologylogin:")){
			qrResult = qrResult.substring(qrResult.indexOf("ecologylogin:")+"ecologylogin:".length());
			findViewById(R.id.login_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.pc_login).setOnClickListener(onClickListener);
		}else if(qrResult!=null&&qrResult.startsWith("/mobile/plugin/")){
			// The plugin path is appended to the server address with "/client.do" removed.
			String url = Constants.serverAdd.replace("/client.do", "")+qrResult;
			Intent intent = new Intent(WorkCenterQRScanActvitiy.this, WebViewActivity.class);
			intent.putExtra("url", url);
			startActivity(intent);
			finish();
		}else{
			TextView linkAddr = (TextView) findViewById(R.id.link_addr);
			linkAddr.setText(qrResult);
			findViewById(R.id.edit_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.copy_text).setOnClickListener(onClickListener);
			findViewById(R.id.open_in_explorer).setOnClickListener(onClickListener);
		}
	}

	@Override
	public void onBackPressed() {
		// RESULT_OK is returned on both the system back key and the top back button.
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * The GET request runs in doInBackground. An exception there is printed and leaves the result
	 * null.
	 */
	private void scanQR(final String qr) {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				EMobileHttpClient eClient = EMobileApplication.mClient;
				String url = Constants.serverAdd.replace("client.do", "")+"/mobile/plugin/login/QCLoginManagerOperation.jsp?loginkey="+qr;
				String result = null;
				try {
					result = eClient.get(url);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return result;
			}
			
			@Override
			protected void onPostExecute(String result) {
				// Only a body of "1" after trimming counts as success; any other body or a null
				// result shows the failure toast. The screen closes in both cases.
				if(result!=null&&"1".equals(result.trim())){
					finish();
					Toast.makeText(WorkCenterQRScanActvitiy.this, "登录成功", Toast.LENGTH_SHORT).show();
				}else{
					finish();
					Toast.makeText(WorkCenterQRScanActvitiy.this, "登录失败", Toast.LENGTH_SHORT).show();
				}
				super.onPostExecute(result);
			}
		}.execute();
	}
	
	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.top_back:
				setResult(RESULT_OK);
				finish();
				break;
			case R.id.copy_text:
				CopyOrPaste.copy(qrResult, WorkCenterQRScanActvitiy.this);
				Toast.makeText(WorkCenterQRScanActvitiy.this, "已复制", Toast.LENGTH_SHORT).show();
				finish();
				break;
			case R.id.open_in_explorer:
				String regex = "^(https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]";
				Pattern patt = Pattern.compile(regex);
				// A null result is matched as an empty string, which fails and shows the
				// invalid-URL toast.
				Matcher matcher = patt.matcher(qrResult == null ? "" : qrResult);
				if(matcher.matches()) {
					Intent intent = new Intent();
					intent.setAction("android.intent.action.VIEW");
					Uri content_url = Uri.parse(qrResult);
					intent.setData(content_url);
					startActivity(intent);
				}else {
					Toast.makeText(WorkCenterQRScanActvitiy.this, "不是合法的URL", Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.pc_login:
				scanQR(qrResult);
				break;
			}
		}
	};
}
