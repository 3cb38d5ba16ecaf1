/*
 * Shows the about panel: once base setup succeeds it fills labels for the device identifier, the
 * server version and the client version. It also shows a tappable website link and a logo loaded
 * from a saved address. Its OK button empties FrameActivity's right-hand area, and the back key
 * switches the main tab host to the settings module.
 */
package com.calvivik.pad;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.calvivik.view.widget.RemoteImageView;
import com.calvivik.view.base.BaseLoginedActivity;
import com.calvivik.view.util.AppClose;
import com.calvivik.view.util.Constants;

public class AboutActivity extends BaseLoginedActivity {

	public AboutActivity aboutActivity = null;
	private TextView EMobileVersion;
	private TextView webSite;
	private TextView deviceid;
	private TextView EMobileServerVersion;
	private RemoteImageView logo;
	private View ok;

	@Override
	public boolean _onCreate(Bundle savedInstanceState) {
		// Registered with AppClose before base setup, so registration happens even when that setup
		// fails and false is returned.
		AppClose.getInstance().Add(this);
		aboutActivity = this;
		setContentView(R.layout.about);

		if (super._onCreate(savedInstanceState)) {
			View main_about = findViewById(R.id.main_about);
			// Alpha 180 out of 255 leaves the panel background roughly 70% opaque.
			main_about.getBackground().setAlpha(180);// 透明度
			
			logo = (RemoteImageView) this.findViewById(R.id.logo);
			EMobileVersion = (TextView) this.findViewById(R.id.setAccount);
			deviceid = (TextView) this.findViewById(R.id.deviceid);
			try {
				// Any exception from getDeviceId_2 is only logged, and the label keeps its layout
				// text.
				deviceid.setText("\u6807\u8bc6\u7801\uff1a"
						+ getDeviceId_2());
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			EMobileServerVersion = (TextView) this.findViewById(R.id.server_version);
			EMobileServerVersion.setText("\u670d\u52a1\u5668\u7248\u672c\uff1a" + Constants.serverVersion);
			webSite = (TextView) this.findViewById(R.id.company_website);
			webSite.setText(Html.fromHtml("网址: <a href=\"" + "http://www.company.example/app" + "\">"
					 + "www.company.example/app"  + "</a> "));
			// Without LinkMovementMethod, the link span built by Html.fromHtml would be drawn but
			// would not respond to taps.
			webSite.setMovementMethod(LinkMovementMethod.getInstance());

			String logoAdd = mPref.getString("logoAdd", "");
			logo.setDefaultImage(R.drawable.com_logo);
			logo.setImageUrl(logoAdd);
			ok = this.findViewById(R.id.ok);
			ok.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FrameActivity.rightArea.removeAllViews();
				}
			});
			try {
				EMobileVersion.setText(getResources().getString(
						R.string.current_client_version) + getVersionName());
			} catch (Exception e) {
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			MainActivity.mHost.setCurrentTabByTag(Constants.SETTING_MODULE);
			return true;
		}
		return super.onKeyDown(keyCode, event);

	}
}
