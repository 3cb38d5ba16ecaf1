/*
 * Runs the login screen. It closes the chat, push and database connections left from an earlier
 * session, restores the saved server, user and password, and offers a drop-down of past logins.
 * Leaving the server field or picking a history row calls getConfig, which fetches the server
 * config in the background and stores the footer text and logo. The login button calls dologin,
 * which logs in off the main thread. It then either opens face verification, whose result
 * onActivityResult handles, or calls doafterlogin directly. Some server error codes open a dialog
 * that collects one extra credential and runs dologin again; doafterlogin saves the login state
 * and history and opens the main work center screen.
 */
package com.calvivik.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calvivik.pad.FrameActivity;
import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.R;
import com.calvivik.pad.WorkCenterPadActivity;
import com.calvivik.view.AsynImage.cache.ImageLoader;
import com.calvivik.view.base.BaseActivity;
import com.calvivik.view.bean.ConfigResult;
import com.calvivik.view.common.ObjectToFile;
import com.calvivik.view.http.EMobileHttpClient;
import com.calvivik.view.http.EMobileHttpClientData;
import com.calvivik.view.push.MessageService;
import com.calvivik.view.push.xmpp.XmppConnection;
import com.calvivik.view.sqlite.EM_DBHelper;
import com.calvivik.view.sqlite.EM_DataBase;
import com.calvivik.view.task.EMobileTask;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.AppClose;
import com.calvivik.view.util.CalUtil;
import com.calvivik.view.util.Constants;
import com.calvivik.view.util.EmobileSK;
import com.calvivik.view.util.ExceptionWorkAndToast;
import com.calvivik.view.util.KeyUtils;
import com.calvivik.view.util.StringUtil;
import com.calvivik.view.util.WebViewCookieManager;
import com.calvivik.view.widget.RemoteImageView;
import com.sangfor.ssl.SangforAuth;

import io.rong.imkit.RongIM;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.http.conn.HttpHostConnectException;

/**
 * Shares state between UI callbacks and background tasks through fields: isGetConfig,
 * configResult, the authcode/dynapass/tokenpass extras and the stashed *temp values. It also
 * writes static Constants and FrameActivity fields that later screens read.
 */
public class LoginActivity extends BaseActivity {
	private final static String TAG = "LoginActivity";
	/**
	 * Each entry is a comma-separated line, either "server,user" or
	 * "server,user,encryptedPass,autoLoginFlag,date". onResume reads the list, and
	 * saveUserLogininfo and the adapter's delete button rewrite it.
	 */
	private List<String> serverAddList;// 历史登陆记录
	/**
	 * Built on the first click of the history button and reused afterwards; stays null until then.
	 */
	private PopupWindow pop;
	LayoutInflater mInflater;
	private EditText username;
	private EditText password;
	private EditText chooseserver;
	private ImageView selectBtn;
	private Button loginbtn;
	private ImageView logo;
	private WebView cleanWebView;
	/**
	 * Set to this activity in _onCreate; background callbacks use it as their context.
	 */
	public LoginActivity loginActivity = null;

	private TextView loginpageinfo;
	private String serverVersion;
	private SelectAdapter adapter;
	private String currServerName;
	private String currPassWork;
	private String currUserName;
	private ImageLoader mImageLoader;
	/**
	 * True only after a config fetch succeeded for the current server text. Any edit of the server
	 * field resets it, so the next blur or login fetches again.
	 */
	private boolean isGetConfig = false;
	private LinearLayout linearLayout5;
	/**
	 * Copied into dologin's task and passed on to doafterlogin, where true selects the auto-login
	 * branch.
	 */
	private boolean needShowAutoBox = false;
	/**
	 * Taken from the launching intent; it is true when the extra is absent.
	 */
	private boolean shouldAutoPass = true;
	private View selectButton_layout;
	private static final int BIGGER = 1;
	private static final int SMALLER = 2;
	private static final int MSG_RESIZE = 1;

	/**
	 * Returns false without building the UI when the base class's _onCreate refuses. The theme,
	 * the error display and the adapter are set up before that check.
	 */
	@Override
	public boolean _onCreate(Bundle savedInstanceState) {
		// Translucent status must be cleared and system-bar drawing enabled before
		// setStatusBarColor tints the bar with the login background color.
		if (Build.VERSION.SDK_INT >= 21) {
			setTheme(android.R.style.Theme_DeviceDefault_Light_NoActionBar);
			Window window = getWindow();
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			// 需要SDK21
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(getResources().getColor(R.color.work_center_login_bg));
		}
		AppClose.setCurrentBg(this);// 设置背景图
		Intent intent = getIntent();
		shouldAutoPass = intent.getBooleanExtra("shouldAutoPass", true);

		// An error string from the launching intent is toasted. Only when it is null or empty does
		// the isServerMessageException flag show the invalid-user dialog instead.
		if (intent != null) {
			String error = intent.getStringExtra("error");
			boolean isServerMessageException = intent.getBooleanExtra("isServerMessageException", false);
			if (error != null && !error.equals("")) {
				DisplayToast(error);
			} else {
				if (isServerMessageException) {
					new AlertDialog.Builder(this).setTitle("错误: " + "当前用户信息无效，请重新登录(005)").setPositiveButton(getApplication().getString(R.string.ok), null).show();
				}
			}
		}

		loginActivity = this;
		adapter = new SelectAdapter();
		if (super._onCreate(savedInstanceState)) {
			mImageLoader = ImageLoader.getInstance(this);
			setContentView(R.layout.login);

			// Each teardown step has its own try block, so one failing does not skip the others.
			// Together they drop the chat connection, the XMPP connection and the local database
			// of a previous session.
			try {
				if (RongIM.getInstance() != null) {
					RongIM.getInstance().disconnect(false);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				if (XmppConnection.getConnection() != null) {
					XmppConnection.closeConnection();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				EM_DBHelper.getEMDBHelper().closeDB();
			} catch (Exception e) {
				e.printStackTrace();
			}

			// 清空登录线程
			MessageService.getInstance().destoryLoginThread();
			// Together with destroying the login thread above, this puts the push service back
			// into a not-yet-connected state before the next login.
			MessageService.getInstance().setHasConnectedOnce(false);

			mInflater = LayoutInflater.from(this);
			linearLayout5 = (LinearLayout) findViewById(R.id.linearLayout5);
			logo = (ImageView) findViewById(R.id.logo);
			loginpageinfo = (TextView) findViewById(R.id.loginpageinfo);
			// 换一下logo圖片
			if (mPref.getString("logoAdd", "").length() > 0) {
				mImageLoader.DisplayImage(mPref.getString("logoAdd", ""), logo, false, R.drawable.work_center_login_combg_pad);
			}
			loginpageinfo.setText(mPref.getString("loginPageInfo", ""));
			// 服务器地址
			chooseserver = (EditText) findViewById(R.id.chooseserver);
			// 登录按钮
			loginbtn = (Button) findViewById(R.id.login);
			// 用户名
			username = (EditText) findViewById(R.id.username);
			// 密码
			password = (EditText) findViewById(R.id.password);
			// 历史记录的时候用的
			selectBtn = (ImageView) findViewById(R.id.selectButton);
			selectButton_layout = findViewById(R.id.selectButton_layout);
			// Toggles the history drop-down. The first click builds the popup at linearLayout5's
			// width and anchors it below that layout, offset by one line height. Later clicks only
			// show or dismiss the same instance. The arrow icon points down while the popup is
			// shown, and the dismiss listener turns it back up.
			selectButton_layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (pop == null) {
						// 弹出下拉选框
						selectBtn.setImageResource(R.drawable.work_center_push_down);
						LinearLayout view = (LinearLayout) mInflater.inflate(R.layout.pop, null);
						ListView listView = (ListView) view.findViewById(R.id.poplist);
						listView.setAdapter(adapter);
						Button close = (Button) view.findViewById(R.id.pop_close);
						close.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (pop != null && pop.isShowing()) {
									pop.dismiss();
								}
							}
						});
						pop = new PopupWindow(view, linearLayout5.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
						pop.setFocusable(true);
						pop.setTouchable(true);
						pop.setOutsideTouchable(true);
						listView.requestFocus();
						// A non-null background drawable is what lets outside touches dismiss the
						// popup on older platform versions.
						pop.setBackgroundDrawable(new BitmapDrawable());
						pop.showAsDropDown(linearLayout5, 0, getResources().getDimensionPixelSize(R.dimen.work_center_line_height));
						pop.setOnDismissListener(new PopupWindow.OnDismissListener() {
							@Override
							public void onDismiss() {
								selectBtn.setImageResource(R.drawable.work_center_push_up);
							}
						});
					} else {
						if (pop.isShowing()) {
							pop.dismiss();

						} else if (!pop.isShowing()) {
							selectBtn.setImageResource(R.drawable.work_center_push_down);
							pop.showAsDropDown(linearLayout5, 0, getResources().getDimensionPixelSize(R.dimen.work_center_line_height));
						}
					}
				}
			});

			// With nothing saved, the default server string resource is returned. When the value
			// equals that resource it is shown only as a hint, so the field stays empty.
			currServerName = mPref.getString("serverAdd", getResources().getString(R.string.server));
			if (getResources().getString(R.string.server).equals(currServerName)) {
				chooseserver.setHint(currServerName);
			} else {
				chooseserver.setText(currServerName);
			}
			chooseserver.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				// Runs on both gain and loss of focus. Blank text warns only on loss; otherwise
				// getConfig runs, and it skips empty text and a server that was already fetched.
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					String serverAdd = chooseserver.getText().toString();
					if (serverAdd.trim().equals("") && !hasFocus/* 失去焦点 */) {
						DisplayToast(getResources().getString(R.string.server));
						return;
					} else {
						getConfig(serverAdd);
					}
				}
			});
			chooseserver.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					// Clearing the flag on every edit makes a changed address get its config
					// fetched again.
					isGetConfig = false;
				}
			});

			currUserName = mPref.getString("username", "");
			username.setText(currUserName);

			// getPsw decrypts the stored password when it was saved in the newer encrypted form.
			this.currPassWork = getPsw();
			password.setText(currPassWork);
			serverVersion = mPref.getString("serverVersion", null);

			findViewById(R.id.vpn_login).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					SangforAuth sfAuth = SangforAuth.getInstance();
					Intent intent = new Intent();
					// The vpnisok extra is true only when the VPN status query returns 5.
					int status = sfAuth.vpnQueryStatus();
					if (5 == status) {
						intent.putExtra("vpnisok", true);
					} else {
						intent.putExtra("vpnisok", false);
					}
					intent.setClass(LoginActivity.this, VPNLoginActivity.class);
					startActivity(intent);
				}
			});

			loginbtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Clears the extra credentials of an earlier attempt, so a plain click sends
					// only user and password. The error dialogs set one of them and call dologin
					// directly, skipping this reset.
					authcode = "";
					dynapass = "";
					tokenpass = "";
					dologin();
				}
			});

			// Loading an empty page and then clearing cache and history wipes WebView data left
			// from an earlier session.
			if (cleanWebView == null) {
				cleanWebView = new WebView(this);
			}
			cleanWebView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
			cleanWebView.clearCache(true);
			cleanWebView.clearHistory();
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected void onResume() {
		// The history list is reloaded on every resume. When the file is absent the list is empty.
		super.onResume();

		String addPath;
		if (Build.VERSION.SDK_INT >= 28) {
			addPath = getFilesDir() + "/newserverAdd.txt";
		} else {
			addPath = getFilesDir() + "/serverAdd.txt";
		}

		File file = new File(addPath);
		if (file.exists()) {
			serverAddList = readFileFromDateDir("serverAdd.txt");
		} else {
			serverAddList = new ArrayList<String>();
		}
		// An empty list hides the history button; nothing in this method makes it visible again.
		if (serverAddList == null || serverAddList.isEmpty()) {
			selectButton_layout.setVisibility(View.INVISIBLE);
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	private void getConfig(String serverAdd) {
		if (serverAdd != null) {
			if ("".equals(serverAdd)) {

			} else if (isGetConfig && serverAdd.equals(mPref.getString("serverAdd", ""))) {

			} else {
				if (serverAdd.indexOf("https://") != -1) {
					Constants.serverAdd = serverAdd + "/client.do";
				} else if (serverAdd.indexOf("http://") != -1) {
					Constants.serverAdd = serverAdd + "/client.do";
				} else {
					Constants.serverAdd = "http://" + serverAdd + "/client.do";
				}
				// The normalized address is saved as serverAddress at once, before the fetch
				// result is known.
				mPref.edit().putString("serverAddress", Constants.serverAdd).commit();
				EMobileTask.doAsync(loginActivity, null, null, new Callable<String>() {
					@Override
					public String call() throws Exception {
						String clientVer = getVersionName();
						// 获取服务器配置
						configResult = EMobileHttpClientData.getConfig(clientVer, Constants.serverAdd);
						// isGetConfig is written on the background thread, and the success
						// callback reads it to choose which preferences to write.
						isGetConfig = configResult.isScuess;
						return isGetConfig ? "true" : "false";
					}
				}, new com.calvivik.view.task.Callback<String>() {
					@Override
					public void onCallback(String s) {
						SharedPreferences.Editor editor = mPref.edit();
						// On success the logo and footer are stored and getlogoAddress is posted,
						// so the handler reloads the logo. On failure both are cleared, so
						// branding from another server is not shown.
						if (isGetConfig) {
							loginpageinfo.setText(Constants.config.footext);
							editor.putString("logoAdd", Constants.config.logo);
							editor.putString("loginPageInfo", Constants.config.footext);
							editor.commit();
							handler.sendEmptyMessage(getlogoAddress);
						} else {
							editor.putString("logoAdd", "");
							editor.putString("loginPageInfo", "");
							editor.commit();
							loginpageinfo.setText("");
						}
					}
				}, new com.calvivik.view.task.Callback<Exception>() {
					@Override
					public void onCallback(Exception e) {
						SharedPreferences.Editor editor = mPref.edit();
						editor.commit();
						ExceptionWorkAndToast.ExceptionToast(loginActivity, e);
					}
				});
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 3210 is the request code this class passes to ActivityUtil.openFaceVertify; every other
		// result goes to the base class.
		if (Activity.RESULT_OK == resultCode && requestCode == 3210 && data != null) {
			// 1. 是否比对成功
			boolean isSuccess = data.getBooleanExtra("isSuccess", false);
			if (isSuccess) {
				// Uses the values stashed by dologin's success callback, because the verification
				// screen ran in between.
				doafterlogin(usertemp, needShowAutoBoxtemp, serverAddtemp, passtemp);
			} else {
				int vertifyFailedCount = data.getIntExtra("vertifyFailedCount", 0);
				int liveFailedCount = data.getIntExtra("liveFailedCount", 0);
				// A retry dialog appears only when vertifyFailedCount is exactly 1 or
				// liveFailedCount is between 1 and 3. If both apply, the compare-failure message
				// wins. For example, counts 0 and 2 give the timeout message, while counts 0 and 4
				// give no dialog and leave the user on this screen.
				if (vertifyFailedCount == 1 || (liveFailedCount >= 1 && liveFailedCount <= 3)) {
					final com.calvivik.view.widget.AlertDialog dialog = new com.calvivik.view.widget.AlertDialog(this);
					dialog.builder();
					if (vertifyFailedCount == 1) {
						dialog.setMsg(getString(R.string.face_compare_failed));
					} else {
						dialog.setMsg(getString(R.string.operation_timo_out));
					}

					dialog.setTitle(getString(R.string.tip));
					dialog.setCancelable(false);
					dialog.setNegativeButton(getString(R.string.quit_vertify), new View.OnClickListener() {
						@Override
						public void onClick(View view) {
						}
					});
					dialog.setPositiveButton(getString(R.string.try_again), new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// Passes the current failure counts back, so the verification screen
							// keeps counting from them.
							ActivityUtil.openFaceVertify(LoginActivity.this, 3210, null, vertifyFailedCount, liveFailedCount);
						}
					});
					dialog.show();
				}
			}

		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Stashed by the login success callback so onActivityResult can finish the login after face
	 * verification.
	 */
	private boolean needShowAutoBoxtemp;
	private String serverAddtemp;
	private String passtemp;
	private String usertemp;
	/**
	 * Extra credentials sent with every login call. They are blank after a button click and set by
	 * the error dialogs before a retry.
	 */
	private String authcode;
	private String dynapass;
	private String tokenpass;

	/**
	 * Checks that user and password are filled in and normalizes the server address the same way
	 * getConfig does. It then logs in on a background task behind a loading dialog. The task
	 * stores client details in Constants, fetches the config if none has been fetched, checks the
	 * device before and after the request, and saves the module list and user info to files. A
	 * false return stops the success path.
	 */
	private void dologin() {
		final String user = username.getText().toString();
		final String pass = password.getText().toString();

		hideOrShowSoftInput(false, password);

		if (user.trim().equals("")) {
			DisplayToast(getResources().getString(R.string.please_input_username));
			return;
		} else if (pass.trim().equals("")) {
			DisplayToast(getResources().getString(R.string.please_input_password));
			return;
		} else {
			final String serverAdd = chooseserver.getText().toString();
			if (serverAdd.indexOf("https://") != -1) {
				Constants.serverAdd = serverAdd + "/client.do";
			} else if (serverAdd.indexOf("http://") != -1) {
				Constants.serverAdd = serverAdd + "/client.do";
			} else {
				Constants.serverAdd = "http://" + serverAdd + "/client.do";
			}
			// Copied into a final local so the callbacks use the value from the moment of the
			// click.
			final boolean needShowAutoBox = this.needShowAutoBox;
			// 保存的application，只要在application被杀前有效即可
			EMobileApplication.mApplication.setUserName(user);
			EMobileApplication.mApplication.setPassWord(pass);

			loginActivity.doAsync(new Callable<Boolean>() {
				@Override
				public Boolean call() throws Exception {
					boolean logined = false;// false则下面的不继续
					String clientVersion = getVersionName();
					String deviceid = getDeviceId_2();
					String token = getToken();
					String clientOs = getClientOs();
					String clientOsVer = getClientOsVer();
					String language = getLanguage();
					String country = getCountry();

					Constants.clientVersion = clientVersion;
					Constants.deviceid = deviceid;
					Constants.token = token;
					Constants.clientOs = clientOs;
					Constants.clientOsVer = clientOsVer;
					Constants.language = language;
					Constants.country = country;
					Constants.user = user;
					Constants.pass = pass;

					Map<String, List<?>> result;
					// Fetches the config only when no successful fetch is recorded, for example
					// when the user typed a server and pressed login without leaving the field.
					if (!isGetConfig) {
						configResult = EMobileHttpClientData.getConfig(clientVersion, Constants.serverAdd);
						isGetConfig = configResult.isScuess;
					}

					// root检测
					if (!isAllowJailBreakForLocation()) {
						handler.sendEmptyMessage(2001);
						return logined;
					}

					EMobileHttpClient.getInstance(LoginActivity.this);
					result = EMobileHttpClientData.login(LoginActivity.this, user, pass, clientVersion, deviceid, token, clientOs, clientOsVer, language, country, authcode, dynapass, tokenpass);
					// The module and group lists from the login result are shared statically with
					// the screens opened next.
					WorkCenterActivity.navItems = (List) result.get("modules");
					FrameActivity.navItems = WorkCenterActivity.navItems;
					FrameActivity.groupItems = (List) result.get("groups");
					if (!isAllowJailBreakForLocation()) {
						handler.sendEmptyMessage(2001);
						return logined;
					}
					// 存入文件，后面使用
					ObjectToFile.writeObject(WorkCenterActivity.navItems, "navItems.dat");
					ObjectToFile.writeObject(Constants.contactItem, "userInfo.dat");

					logined = true;
					return logined;
				}
			}, new com.calvivik.view.task.Callback<Boolean>() {
				@Override
				public void onCallback(Boolean logined) {
					
					if(logined){
						usertemp = user;
						needShowAutoBoxtemp = needShowAutoBox;
						serverAddtemp = serverAdd;
						passtemp = pass;
						// When the config enables pad face verification and requires it, the
						// session stays marked as logged out until verification succeeds.
						// doafterlogin then runs from onActivityResult.
						if(Constants.config.isOpenPadFace && Constants.config.shouldFaceVertify){
							//人脸识别
							mPref.edit().putBoolean("isLoginOut", true).commit();
							mPref.edit().putBoolean("hasLogined", false).commit();
							String tipStr;
							try {
								// Falls back to a fixed text if formatting the string resource
								// throws.
								tipStr = String.format(getString(R.string.face_verity), Constants.contactItem.lastname);
							} catch (Exception e) {
								tipStr = "系统启用了人脸验证,将拍摄脸部进行身份验证,请确保是 " + Constants.contactItem.lastname + " 本人操作";
							}
							ActivityUtil.openFaceVertify(LoginActivity.this,3210,tipStr,0,0);
						}else{
							doafterlogin(user,needShowAutoBox,serverAdd,pass);
						}
						
					}
					
				}
			}, new com.calvivik.view.task.Callback<Exception>() {
				@Override
				public void onCallback(Exception e) {
					// On failure the branding preferences are rewritten according to whether a
					// config fetch succeeded.
					SharedPreferences.Editor editor = mPref.edit();
					if (isGetConfig) {
						loginpageinfo.setText(Constants.config.footext);
						editor.putString("logoAdd", Constants.config.logo);
						editor.putString("loginPageInfo", Constants.config.footext);
					} else {
						editor.putString("logoAdd", "");
						editor.putString("loginPageInfo", "");
						loginpageinfo.setText("");
					}
					editor.commit();
					String message = e.getMessage();
					// The message is split on "@", and its second part is used as an error code.
					// Null messages and refused connections skip the dialog and only toast. For
					// example, "text@112" gives errCode "112" and the image-code dialog.
					if (message != null && !(e instanceof HttpHostConnectException)) {
						String s[] = message.split("@");
						String errCode = "";
						if (s.length >= 2) {
							errCode = ActivityUtil.getStringFromArray(s, 1);
							ActivityUtil.getStringFromArray(s, 0);
						}

						final Dialog dialog = new Dialog(loginActivity);
						dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						dialog.setCanceledOnTouchOutside(false);
						dialog.setContentView(R.layout.security_authority_dialog);

						TextView title = (TextView) dialog.findViewById(R.id.title);
						final EditText et = (EditText) dialog.findViewById(R.id.sad_editText);
						RemoteImageView authcodeImage = (RemoteImageView) dialog.findViewById(R.id.sad_image);
						Button sadBtn = (Button) dialog.findViewById(R.id.sad_btn);
						Button cancelBtn = (Button) dialog.findViewById(R.id.cancel_btn);
						cancelBtn.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						});
						// Codes 112 and 113 show an image loaded from the server address with
						// "client" replaced by "authcode". A timestamp query is added so the image
						// is fetched fresh each time. The entered text becomes authcode.
						if (errCode.equals("112") || errCode.equals("113")) {
							title.setText(getString(R.string.please_enter_the_verification_code));
							authcodeImage.setVisibility(View.VISIBLE);
							authcodeImage.setImageUrl(Constants.serverAdd.replace("client", "authcode") + "?r=" + new Date().getTime());
							sadBtn.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									String result = et.getText().toString().trim();
									if ("".equals(result)) {
										DisplayToast("请输入内容！");
									} else {
										authcode = result;
										hideOrShowSoftInput(false, et);
										dialog.dismiss();
										dologin();
									}
								}
							});
							dialog.show();
						} else if (errCode.equals("100") || errCode.equals("106")) {
							title.setText(getString(R.string.please_enter_the_dynamic_password));
							authcodeImage.setVisibility(View.GONE);
							sadBtn.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									String result = et.getText().toString().trim();
									if ("".equals(result)) {
										DisplayToast("请输入内容！");
									} else {
										dynapass = result;
										dialog.dismiss();
										dologin();
									}
								}
							});
							dialog.show();
						} else if (errCode.equals("108") || errCode.equals("109")) {
							title.setText(getString(R.string.please_enter_the_password_token));
							sadBtn.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									String result = et.getText().toString().trim();
									if ("".equals(result)) {
										DisplayToast("请输入内容！");
									} else {
										tokenpass = result;
										dialog.dismiss();
										dologin();
									}
								}
							});
							dialog.show();
						}
					}
					// The toast appears for every exception, even when a credential dialog was
					// opened.
					ExceptionWorkAndToast.ExceptionToast(loginActivity, e);
				}
			}, true, getResources().getString(R.string.login_loading));
		}
	}
	
	private void doafterlogin(String user,boolean needShowAutoBox,String serverAdd,String pass){
		String dataBaseName = (Constants.serverAdd + Constants.contactItem.id).replace(".", "").replace("/", "").replace(":", "").replace("https", "").replace("http", "");
		mPref.edit().putString("dataBaseName", dataBaseName).commit();
		EM_DataBase.checkSHUDB(this, dataBaseName);// 进行ddl的修改
		WebViewCookieManager.setCookie(loginActivity);
		if (cleanWebView == null) {
			cleanWebView = new WebView(this);
		}
		cleanWebView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
		cleanWebView.clearCache(true);
		cleanWebView.clearHistory();

		SharedPreferences.Editor editor = mPref.edit();
		editor.putString("username", user);
		// 自动登录
		if (needShowAutoBox) {
			boolean rempass = true;
			boolean autologin = true;
			if (rempass) {
				editor.putString("password", "");
			}else{
				editor.putString("password", "");
			}
			editor.putBoolean("remPassword", rempass);
			editor.putBoolean("autoLogin", autologin);
			saveUserLogininfo(rempass, serverAdd, user, pass, autologin);

		} else {
			// 记住密码
			String encryPassWork = "";
			
			try {
				if (!StringUtil.isEmpty(pass))
					encryPassWork = EmobileSK
							.encryptEmobileSK(
									getString(R.string.emobileSuperKey),
									pass);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			
			editor.putString("password", encryPassWork);
			editor.putBoolean("isUseNewPsw", true);
			saveUserLogininfo(true, serverAdd, user, pass, false);
		}
		// Saves the server text as typed, not the normalized client.do address.
		editor.putString("serverAdd", serverAdd);
		EMobileApplication.mPref.edit().putString("originalServer", serverAdd).apply();
		// 存储服务器版本号
		if (Constants.serverVersion != null && !Constants.serverVersion.equals("")) {
			editor.putString("serverVersion", Constants.serverVersion);
		}
		editor.putBoolean("hasLogined", true);
		editor.putBoolean("isLoginOut", false);
		loginpageinfo.setText(Constants.config.footext);
		editor.putString("logoAdd", Constants.config.logo);
		editor.putString("loginPageInfo", Constants.config.footext);
		// The head picture URL swaps "client" for "downloadpic" in the server address.
		if (!Constants.headpic.equals(""))
			editor.putString("userHeadpic", Constants.serverAdd.replace("client", "downloadpic") + "?url=" + Constants.headpic);
		editor.commit();

		Intent mainIntent = new Intent(this, WorkCenterPadActivity.class);
		mainIntent.putExtra("isFromMobile", true);
		mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(mainIntent);
		// finish() removes the login screen, so back from the main screen does not return here.
		finish();
	}

	// 传入参数用户名，密码和服务器地址。 判断是不是一样。如果一样，继续判断密码是不是一样。 密码不一样就更新，密码是空就直接返回
	private void saveUserLogininfo(boolean rempass, String serverAdd, String user, String pass, boolean isAutologin) {
		boolean ishaved = false;// 是不是有过这个
		boolean passOutDate = false;// 是不是过期了
		int m = -1;// 获取位置

		// serverAddList must not be null here; onResume always sets it before a login can finish.
		for (int i = 0; i < serverAddList.size(); i++) {
			String info = serverAddList.get(i);
			// 从,之前开始找，这个服务地址是从开头找
			String serverAddre = info.substring(0, info.indexOf(','));
			// 从，后面开始截取用户名。有可能没有第二个","
			String userNa; // 用户名
			String paS;// 密码
			if (info.indexOf(',', info.indexOf(',') + 1) == -1) {
				userNa = info.substring(info.indexOf(',') + 1);
				paS = "";
			} else {
				userNa = info.substring(info.indexOf(',') + 1, info.indexOf(',', info.indexOf(',') + 1));
				paS = info.substring(info.indexOf(',', info.indexOf(',') + 1) + 1).trim();
			}
			if (serverAdd.equals(serverAddre) && userNa.equals(user)) {
				// 判断密码是否一样
				ishaved = true;
				m = i;
				if (pass == null) {
					passOutDate = true;
				} else if (pass.equals("")) {
					return; // 密码为空。直接返回
				} else if (!paS.equals(pass)) {// 密码不同
					// 判断记住密码的情况
					if (rempass) {
						passOutDate = true;
					}
				}

				// With duplicate entries, m ends at the last match.
				String[] infos = info.split(",");
				if (infos.length == 3) {
					passOutDate = true;
				}
				if (infos.length >= 4) {
					if (!Boolean.toString(isAutologin).equals(infos[3])) {
						passOutDate = true;
					}
				}
			}
		}

		if (ishaved && passOutDate) {
			// 先删除旧的，然后存一个新的
			serverAddList.remove(m);
			String srverNew = serverAdd + "," + user + "," + EmobileSK.encryptEmobileSK(getString(R.string.emobileSuperKey), pass) + "," + isAutologin + "," + CalUtil.getCurrDateStr();// 增加登录日期
			serverAddList.add(srverNew);
			adapter.notifyDataSetChanged();
			String addPath = getFilesDir() + "/serverAdd.txt";
			if (Build.VERSION.SDK_INT >= 28) {
				addPath = getFilesDir() + "/newserverAdd.txt";
			}
			File file = new File(addPath);
			if (file.exists()) {
				file.delete();
			}
			for (String add : serverAddList) {
				saveFileToDateDir("serverAdd.txt", add);
			}
		}

		// 没有这个服务器和用户的记录时，加入新的记录
		if (!ishaved) {
			// A new entry without rempass stores only server and user, so its history row fills no
			// password.
			if (rempass) {
				saveFileToDateDir("serverAdd.txt", serverAdd + "," + user + "," + EmobileSK.encryptEmobileSK(getString(R.string.emobileSuperKey), pass) + "," + isAutologin + "," + CalUtil.getCurrDateStr());// 增加登录日期
			} else {
				saveFileToDateDir("serverAdd.txt", serverAdd + "," + user);
			}

		}
	}

	/**
	 * Key presses within 1000 ms of the previous one are swallowed. The search key runs
	 * checkVersion, and back closes an open history popup before the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (KeyUtils.isFastDoubleClick(1000)) {
			return false;
		}
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			checkVersion();
		}
		if (keyCode == KeyEvent.KEYCODE_BACK && pop != null && pop.isShowing()) {
			pop.dismiss();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Creates a WebView if needed only to clear its cache, SSL choices and history, then destroys
	 * it before super.onDestroy.
	 */
	@Override
	protected void onDestroy() {
		if (cleanWebView == null) {
			cleanWebView = new WebView(loginActivity);
		}
		cleanWebView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
		cleanWebView.clearCache(true);
		cleanWebView.clearMatches();
		cleanWebView.clearSslPreferences();
		cleanWebView.clearHistory();
		cleanWebView.destroy();
		cleanWebView = null;
		super.onDestroy();
	}

	/**
	 * isUseNewPsw marks an encrypted stored password; otherwise the raw preference value is
	 * returned. A decryption failure leaves the result "".
	 */
	private String getPsw(){
		String passWord = "";
		try {
			if(mPref.getBoolean("isUseNewPsw", false)){
				passWord = EmobileSK.decryptEmobileSK(getString(R.string.emobileSuperKey), mPref.getString("password", ""));
			}else{
				passWord = mPref.getString("password", "");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return passWord;
	}

	// 历史记录中加密保存的密码；旧版本存的明文原样返回
	private String getFilePsw(String paS) {
		// The adapter calls this with the third history field of each row.
		return EmobileSK.decryptStoredEmobileSK(getString(R.string.emobileSuperKey), paS);
	}

	private ConfigResult configResult;
	/**
	 * Posted after a successful config fetch so the logo reloads on the main thread.
	 */
	private final int getlogoAddress = 22;

	/**
	 * Created on the main thread, so messages posted from background tasks run their UI work here.
	 * Code 2001 shows a dialog that cannot be cancelled, and the screen finishes after two seconds
	 * even without a tap.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2001:
				AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
				builder.setTitle(LoginActivity.this.getResources().getString(R.string.prompt));
				builder.setCancelable(false);
				builder.setMessage(getString(R.string.mobile_rooted));
				builder.setPositiveButton(LoginActivity.this.getResources().getString(R.string.sure), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						LoginActivity.this.finish();
					}
				});
				builder.create();
				builder.show();
				new Handler().postDelayed(new Runnable() {
					// 延迟两秒自动退出程序
					@Override
					public void run() {
						LoginActivity.this.finish();
					}

				}, 2 * 1000);
				break;
			case getlogoAddress:
				if (mPref.getString("logoAdd", "").length() > 0) {
					mImageLoader.DisplayImage(mPref.getString("logoAdd", ""), logo, false, R.drawable.work_center_login_combg_pad);
				}
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Shows serverAddList as rows. A row click fills the form and may log in; the delete button
	 * removes the entry and rewrites the file.
	 */
	class SelectAdapter extends BaseAdapter {
		LayoutInflater mInflater = LayoutInflater.from(LoginActivity.this);

		public SelectAdapter() {
		}

		@Override
		public int getCount() {
			// Depends on onResume having set the list before the popup can open.
			return serverAddList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Field 0 is the server, 1 the user, 2 the encrypted password and 4 the last login
			// date. Field 3, the auto-login flag, is read on click.
			final String info = serverAddList.get(position);
			String[] strs = info.split(",");
			final String serverAdd = ActivityUtil.getStringFromArray(strs, 0);
			final String user = ActivityUtil.getStringFromArray(strs, 1);
			final String pass = getFilePsw(ActivityUtil.getStringFromArray(strs, 2));
			String lastTime = ActivityUtil.getStringFromArray(strs, 4);
			Holder holder;
			// Recycled rows reuse their Holder from the view tag instead of looking the children
			// up again.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.popup, null);
				holder = new Holder();

				holder.view = (TextView) convertView.findViewById(R.id.server_add);
				holder.usernameView = (TextView) convertView.findViewById(io.rong.imkit.R.id.user_name);
				holder.button = convertView.findViewById(R.id.delete_server);
				holder.last_logined = (TextView) convertView.findViewById(R.id.last_logined);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			if (holder != null) {
				convertView.setId(position);
				holder.setId(position);

				holder.view.setText(serverAdd);
				holder.usernameView.setText(user);
				if (ActivityUtil.isNull(lastTime)) {
					holder.last_logined.setText("");
				} else {
					holder.last_logined.setText(getString(R.string.lastLogined) + lastTime);
				}
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						// Fills the form and fetches config, then logs in at once when field 3 is
						// exactly "true". Shorter entries only fill the form.
						pop.dismiss();
						password.setText(pass);
						chooseserver.setText(serverAdd);
						username.setText(user);
						getConfig(serverAdd);

						// 如果是自动登陆的情况，直接进入主页面。
						String[] infos = info.split(",");
						// 标记是不是自动登陆为"true"的时候才进入主页面
						if (infos.length >= 4) {
							if ("true".equals(infos[3])) {
								dologin();
							}
						}
					}
				});

				holder.button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Removes by the position captured when the row was bound;
						// notifyDataSetChanged rebinds the rows, so later positions shift down.
						serverAddList.remove(position);
						adapter.notifyDataSetChanged();
						if (pop.isShowing()) {
							pop.showAtLocation(linearLayout5, Gravity.CENTER, 0, 0);
						}
						// The popup closes once the last entry is gone.
						if (serverAddList.size() == 0 && pop.isShowing()) {
							pop.dismiss();
						}
						// The file is rebuilt from the remaining list, the same way
						// saveUserLogininfo rebuilds it.
						String addPath = getFilesDir() + "/serverAdd.txt";
						if (Build.VERSION.SDK_INT >= 28) {
							addPath = getFilesDir() + "/newserverAdd.txt";
						}
						File file = new File(addPath);
						if (file.exists()) {
							file.delete();
						}
						for (String add : serverAddList) {
							saveFileToDateDir("serverAdd.txt", add);
						}
					}
				});
			}
			return convertView;
		}

		/**
		 * setId gives the server text view and the delete button the row position.
		 */
		class Holder {
			TextView view;
			TextView usernameView;
			View button;
			TextView last_logined;

			void setId(int position) {
				view.setId(position);
				button.setId(position);
			}
		}
	};
}
