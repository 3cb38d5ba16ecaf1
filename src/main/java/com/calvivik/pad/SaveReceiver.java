/*
 * Handles a broadcast carrying a save location by setting isWpsSave to true and storing the
 * SavePath extra as wpsSavePath in shared preferences; the OpenFile and ThirdPackage values are
 * read but not kept.
 */
package com.calvivik.pad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SaveReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		intent.getExtras().getString("OpenFile");
		intent.getExtras().getString("ThirdPackage");
		String path = intent.getExtras().getString("SavePath");
		
		EMobileApplication.mPref.edit().putBoolean("isWpsSave", true).commit();
		EMobileApplication.mPref.edit().putString("wpsSavePath", path).commit();
	}

}
