/*
 * Stand-in for Kinggrid's iAppOffice (com.kinggrid.iappoffice.IAppOffice, vendor jar that drives a
 * customised WPS, not served by any registry). It keeps the settings and opens the file in WPS when
 * one is installed; without WPS, appOpen sends Kinggrid's "com.kinggrid.notfind.office" broadcast.
 */
package com.kinggrid.iappoffice;

import java.io.File;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;

public class IAppOffice {

	private static final String[] WPS_PACKAGES = { "cn.wps.moffice_eng", "com.kingsoft.moffice_pro" };

	private final Activity activity;
	private String copyRight;
	private boolean editMode;
	private String fileType;
	private String userName;
	private String fileName;
	private boolean reviseMode;
	private boolean clearTrace;
	private String fileProviderAuthor;
	private String wpsPackage;

	public IAppOffice(Activity activity) {
		this.activity = activity;
	}

	public void setCopyRight(String copyRight) {
		this.copyRight = copyRight;
	}

	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
	}

	public void init() {
		wpsPackage = null;
		PackageManager pm = activity.getPackageManager();
		for (String pkg : WPS_PACKAGES) {
			try {
				pm.getPackageInfo(pkg, 0);
				wpsPackage = pkg;
				return;
			} catch (PackageManager.NameNotFoundException e) {
				// try the next edition
			}
		}
	}

	public boolean isWPSInstalled() {
		return wpsPackage != null;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setIsReviseMode(boolean reviseMode) {
		this.reviseMode = reviseMode;
	}

	public void setIsClearTrace(boolean clearTrace) {
		this.clearTrace = clearTrace;
	}

	public void setFileProviderAuthor(String fileProviderAuthor) {
		this.fileProviderAuthor = fileProviderAuthor;
	}

	public void appOpen(boolean edit) {
		if (wpsPackage == null || copyRight == null || fileName == null || !new File(fileName).exists()) {
			activity.sendBroadcast(new Intent("com.kinggrid.notfind.office"));
			return;
		}
		Intent intent = new Intent(edit && editMode ? Intent.ACTION_EDIT : Intent.ACTION_VIEW);
		intent.setPackage(wpsPackage);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION
				| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		Uri uri = fileProviderAuthor == null ? Uri.fromFile(new File(fileName))
				: FileProvider.getUriForFile(activity, fileProviderAuthor, new File(fileName));
		String ext = fileType == null ? "" : fileType.replace(".", "").toLowerCase();
		String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		intent.setDataAndType(uri, mime == null ? "application/octet-stream" : mime);
		intent.putExtra("UserName", userName);
		intent.putExtra("EnterReviseMode", reviseMode);
		intent.putExtra("ClearTrace", clearTrace);
		intent.putExtra("ThirdPackage", activity.getPackageName());
		activity.startActivity(intent);
	}
}
