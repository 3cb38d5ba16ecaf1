package com.calvivik.view.base;

import android.app.AlertDialog;
import android.app.LocalActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.R;
import com.calvivik.view.http.EMobileHttpClient;
import com.calvivik.view.task.Callback;
import com.calvivik.view.task.EMobileTask;
import com.calvivik.view.upgrade.DownLoadManager;
import com.calvivik.view.upgrade.UpdataInfo;
import com.calvivik.view.upgrade.UpdataInfoParser;
import com.calvivik.view.util.Constants;
import com.calvivik.view.widget.LockPatternUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

/**
 * Base of the app's screens. Subclasses do their setup in _onCreate, which onCreate calls once
 * the shared fields (preferences, resources, gesture lock) are in place. Screens that host
 * other activities' windows (the tab screens) use getLocalActivityManager, which is run through
 * this activity's life cycle as ActivityGroup does.
 */
@SuppressWarnings("deprecation")
public class BaseActivity extends FragmentActivity {

	public SharedPreferences mPref;

	public Resources mR;

	public LockPatternUtils mLockPatternUtils;

	protected InputMethodManager imm;

	protected ProgressDialog progressDialog;

	private LocalActivityManager mLocalActivityManager;

	private static boolean shouldOpenLock;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPref = EMobileApplication.mPref;
		mR = getResources();
		mLockPatternUtils = new LockPatternUtils(this);
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		mLocalActivityManager = new LocalActivityManager(this, true);
		mLocalActivityManager.dispatchCreate(savedInstanceState != null
				? savedInstanceState.getBundle("android:states") : null);
		_onCreate(savedInstanceState);
	}

	/**
	 * The screen's setup. Returns whether the subclass may go on with its own.
	 */
	protected boolean _onCreate(Bundle savedInstanceState) {
		return true;
	}

	public LocalActivityManager getLocalActivityManager() {
		return mLocalActivityManager;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Bundle state = mLocalActivityManager.saveInstanceState();
		if (state != null) {
			outState.putBundle("android:states", state);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mLocalActivityManager.dispatchResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mLocalActivityManager.dispatchPause(isFinishing());
	}

	@Override
	protected void onStop() {
		super.onStop();
		mLocalActivityManager.dispatchStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		dismissProgrssDialog();
		mLocalActivityManager.dispatchDestroy(isFinishing());
	}

	public void DisplayToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	public void showProgrssDialog(String title, String message) {
		if (isFinishing()) {
			return;
		}
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setIndeterminate(true);
		}
		progressDialog.setTitle(title);
		progressDialog.setMessage(message);
		progressDialog.show();
	}

	public void dismissProgrssDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Runs pCallable off the UI thread (see EMobileTask), with a progress dialog showing message
	 * when showDialog is set.
	 */
	public <T> void doAsync(Callable<T> pCallable, Callback<T> pCallback,
			Callback<Exception> pExceptionCallback, boolean showDialog, String message) {
		EMobileTask.doAsync(this, null, message, pCallable, pCallback, pExceptionCallback, false, showDialog);
	}

	/**
	 * Whether the app may run here: on a device that is not rooted (no su binary), or where the
	 * server allows rooted devices (config isAllowJailBreakForLocation).
	 */
	public boolean isAllowJailBreakForLocation() {
		if (Constants.config != null && Constants.config.isAllowJailBreakForLocation) {
			return true;
		}
		String[] paths = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su",
				"/system/bin/failsafe/su", "/data/local/su", "/data/local/xbin/su", "/data/local/bin/su"};
		for (String path : paths) {
			if (new File(path).exists()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Checks for a newer client in the background; offers it only when there is one.
	 */
	public void checkVersion2() {
		checkVersion(false);
	}

	/**
	 * Checks for a newer client in the background and tells the user the result.
	 */
	public void checkVersion() {
		checkVersion(true);
	}

	/**
	 * The update address answers {"version":..,"url":..}. A different version than this client's
	 * is offered for download and installation; when the server demands the update (login flag
	 * forceUpdate), the screen closes if the user declines.
	 */
	private void checkVersion(final boolean tellResult) {
		final String updateUrl = getString(R.string.update_url);
		EMobileTask.doAsync(this, null, null, new Callable<UpdataInfo>() {
			@Override
			public UpdataInfo call() throws Exception {
				UpdataInfo info = UpdataInfoParser.getUpdataInfo(EMobileApplication.mClient.get(updateUrl), getResources());
				return info.getVersion().equals(getVersionName()) ? null : info;
			}
		}, new Callback<UpdataInfo>() {
			@Override
			public void onCallback(UpdataInfo info) {
				if (info != null) {
					showUpdateDialog(info);
				} else if (tellResult) {
					DisplayToast(getString(R.string.no_new_version));
				}
			}
		}, new Callback<Exception>() {
			@Override
			public void onCallback(Exception e) {
				if (tellResult) {
					DisplayToast(getString(R.string.check_version_fail));
				}
			}
		});
	}

	private void showUpdateDialog(final UpdataInfo info) {
		if (isFinishing()) {
			return;
		}
		final boolean force = Constants.config != null && Constants.config.forceUpdate;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.prompt));
		builder.setMessage(info.getDescription());
		builder.setCancelable(!force);
		builder.setPositiveButton(getString(R.string.sure), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				downLoadApk(info.getUrl());
			}
		});
		builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (force) {
					finish();
				}
			}
		});
		builder.show();
	}

	private void downLoadApk(final String url) {
		final ProgressDialog pd = new ProgressDialog(this);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setMessage(getString(R.string.downloading));
		pd.show();
		new Thread() {
			@Override
			public void run() {
				try {
					final File file = DownLoadManager.getFileFromServer(url, pd);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							pd.dismiss();
							if (file == null) {
								DisplayToast(getString(R.string.download_fail_try_again));
								return;
							}
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
							startActivity(intent);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							pd.dismiss();
							DisplayToast(getString(R.string.download_fail_try_again));
						}
					});
				}
			}
		}.start();
	}

	/**
	 * Whether the gesture lock is to be asked for (again) when the app comes back.
	 */
	public boolean shouldOpenLock() {
		return shouldOpenLock;
	}

	public void setShouldOpenLock(boolean shouldOpenLock) {
		BaseActivity.shouldOpenLock = shouldOpenLock;
	}

	/**
	 * Appends content as one line to the app's file filename (named with "new" before it on SDK 28 and up).
	 */
	protected boolean saveFileToDateDir(String filename, String content) {
		FileOutputStream fos = null;
		try {
			fos = openFileOutput(dateDirName(filename), Context.MODE_APPEND);
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fos));
			writer.write(content + "\n");
			writer.flush();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}

	private String dateDirName(String filename) {
		return Build.VERSION.SDK_INT >= 28 ? "new" + filename : filename;
	}

	/**
	 * The lines of the app's file filename, as saveFileToDateDir names it; none when it doesn't exist.
	 */
	protected List<String> readFileFromDateDir(String filename) {
		List<String> list = new ArrayList<String>();
		FileInputStream fis = null;
		try {
			fis = openFileInput(dateDirName(filename));
			BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
			String data;
			while ((data = reader.readLine()) != null) {
				list.add(data);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return list;
	}

	/**
	 * The external storage directory, or null when it is not mounted.
	 */
	public String getSDPath() {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return Environment.getExternalStorageDirectory().toString();
		}
		return null;
	}

	/**
	 * Writes bm as <fileName>.png (an existing file is overwritten) under the storage root plus
	 * dir, or under the app's image folder there; null when there is no storage or the write
	 * fails. The bitmap is recycled afterwards.
	 */
	public File saveBitmapToSdCard(Bitmap bm, String dir, String fileName) {
		String sdRoot = getSDPath();
		if (sdRoot == null) {
			DisplayToast("No SDCard!");
			return null;
		}
		String dirPath = sdRoot + (dir != null && !"".equals(dir) ? dir : "/Android/data/com.calvivik.view/image/");
		if (fileName == null || "".equals(fileName)) {
			fileName = "temp_image";
		}
		new File(dirPath).mkdirs();
		File file = new File(dirPath, fileName + ".png");
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			bm.compress(Bitmap.CompressFormat.PNG, 50, fos);
			fos.flush();
		} catch (IOException e) {
			e.printStackTrace();
			file = null;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			bm.recycle();
		}
		return file;
	}

	public void hideOrShowSoftInput(boolean isShow, EditText view) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (isShow) {
			imm.showSoftInput(view, 0);
		} else {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * Height of the status bar in pixels; 0 where the system doesn't say.
	 */
	public int getStatusHeight() {
		int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
		return id > 0 ? getResources().getDimensionPixelSize(id) : 0;
	}

	public int getAndroidSDKVersion() {
		return Build.VERSION.SDK_INT;
	}

	public String getVersionName() throws Exception {
		PackageInfo packInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		return packInfo.versionName;
	}

	/**
	 * The phone's device id, or the serial number where the phone doesn't give it.
	 */
	public String getDeviceId_2() {
		String deviceid = null;
		try {
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			deviceid = tm.getDeviceId();
		} catch (Exception e) {
			// no permission to read the phone state
		}
		if (null == deviceid) {
			deviceid = Build.SERIAL;
		}
		return deviceid;
	}

	/**
	 * The SIM's serial number; null where the phone doesn't give it.
	 */
	public String getToken() {
		try {
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			return tm.getSimSerialNumber();
		} catch (Exception e) {
			// no permission to read the phone state
			return null;
		}
	}

	public String getClientOs() {
		return Build.ID;
	}

	public String getClientOsVer() {
		return Build.VERSION.RELEASE;
	}

	public String getLanguage() {
		return Locale.getDefault().getLanguage();
	}

	public String getCountry() {
		return Locale.getDefault().getCountry();
	}

	/**
	 * Ends the session and goes back to the login screen, where the password must be typed
	 * again.
	 */
	public void loginOut() {
		EMobileHttpClient.sendLogOut();
		mPref.edit().putBoolean("autoLogin", false).putBoolean("hasLogined", false).commit();
		Intent intent = new Intent();
		intent.setClassName(this, "com.calvivik.view.LoginActivity");
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	/**
	 * Search screens start their search here.
	 */
	public void doSearch() {
	}

	/**
	 * A tab screen hands the result of an activity it started on to the tab's activity here.
	 */
	public void showResult(int requestCode, int resultCode, Intent data) {
	}
}
