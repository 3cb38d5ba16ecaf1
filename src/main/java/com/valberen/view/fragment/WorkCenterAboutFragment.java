/*
 * Builds an about screen in onCreateView showing the device ID, the server version, the client
 * version, a website link and an optional logo. The close button pops the fragment back stack.
 */
package com.valberen.view.fragment;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvivik.pad.R;
import com.calvivik.view.AsynImage.cache.ImageLoader;
import com.calvivik.view.base.BaseFragment;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.Constants;

public class WorkCenterAboutFragment extends BaseFragment {
	private View view;
	private TextView EMobileVersion, EMobileServerVersion, webSite;
	public WorkCenterAboutFragment aboutActivity = null;
	private ImageView logo;
	private TextView close, deviceid;
	private ImageLoader loader;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		view = inflater.inflate(R.layout.work_center_about, null);
		// The loader is created here because the logo step further down uses it.
		loader = ImageLoader.getInstance(activity);
		logo = (ImageView) findViewById(R.id.logo);
		EMobileVersion = (TextView) findViewById(R.id.setAccount);
		deviceid = (TextView) findViewById(R.id.deviceid);
		deviceid.setText(getString(R.string.deviceid) + activity.getDeviceId_2());

		EMobileServerVersion = (TextView) findViewById(R.id.server_version);
		EMobileServerVersion.setText(getString(R.string.server_version) + Constants.serverVersion);
		webSite = (TextView) findViewById(R.id.company_website);
		String downloadUrl = Constants.config.downloadUrl;
		if (ActivityUtil.isNull(downloadUrl)) {
			webSite.setText(Html.fromHtml(getString(R.string.website) + "<a href=\"http://www.vendor.example/mobile\">www.vendor.example/mobile</a> "));
		} else {
			webSite.setText(Html.fromHtml(getString(R.string.website) + "<a href=\"http://" + downloadUrl + "\">" + downloadUrl + "</a> "));
		}
		// Without this movement method, the anchor would be drawn but not clickable.
		webSite.setMovementMethod(LinkMovementMethod.getInstance());
		String logoAdd = activity.mPref.getString("logoAdd", "");
		// The logo is fetched only when the "logoAdd" preference is non-empty; otherwise the
		// layout's image stays.
		if (logoAdd.length() > 0) {
			loader.DisplayImage(logoAdd, logo, false, R.drawable.work_center_login_combg);
		}
		close = (TextView) findViewById(R.id.close);
		close.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getFragmentManager().popBackStack();
			}
		});

		// If getVersionName throws, the exception is swallowed and the version text keeps its
		// layout value.
		try {
			EMobileVersion.setText(getResources().getString(
					R.string.current_client_version)
					+ activity.getVersionName());
		} catch (Exception e) {
		}
		return view;
	}

	@Override
	public View leftMenuId() {
		return null;
	}

	@Override
	public void firstNotLoadedDestroy() {

	}
	@Override
	public void updateMenu() {

	}
	
	private View findViewById(int id){
		return view.findViewById(id);
	}
	
}
