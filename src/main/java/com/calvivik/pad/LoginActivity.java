/*
 * Drives the login screen: it restores the saved server address, user name, remembered password
 * and checkbox states from preferences. When the server field changes focus it fetches that
 * server's configuration (logo, footer text, background), and it runs the login itself on a
 * background task. Each typed address is normalised into the shared Constants.serverAdd URL before
 * a request. A successful login writes credentials and settings back to preferences and records
 * the server/user pair in the private file serverAdd.txt, which onResume reloads into
 * serverAddList for the pop-up chooser drawn by SelectAdapter. A failed login whose message
 * carries certain codes opens a dialog for a captcha, dynamic password or token, then calls
 * dologin again with that value.
 */
package com.calvivik.pad;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calvivik.view.AsynImage.AsyncImageLoader;
import com.calvivik.view.AsynImage.AsyncImageLoader.ILoadImageCallback;
import com.calvivik.view.base.BaseActivity;
import com.calvivik.view.bean.MenuItem;
import com.calvivik.view.bean.ModuleGroup;
import com.calvivik.view.http.EMobileHttpClientData;
import com.calvivik.view.task.Callback;
import com.calvivik.view.task.EMobileTask;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.AppClose;
import com.calvivik.view.util.Constants;
import com.calvivik.view.util.EmobileSK;
import com.calvivik.view.util.ExceptionWorkAndToast;
import com.calvivik.view.util.KeyUtils;
import com.calvivik.view.util.WebViewCookieManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.http.conn.HttpHostConnectException;

/**
 * 登录界面
 */
public class LoginActivity extends BaseActivity  {
	
	private static final String TAG = "LoginActivity";
	//登录按钮
	private Button loginbtn;
	//选择服务器按钮
	private Button selectBtn;
	//服务器地址
	public static EditText chooseserver;
	//用户名
	private EditText username;
	//用户密码
	private EditText password;
	//选择框
	private boolean isShowPop;
	/**
	 * Inflater for the server pop-up layout placed in FrameActivity.rightArea; SelectAdapter keeps
	 * its own inflater for the rows.
	 */
	private LayoutInflater mInflater;
	//自动登录
	private CheckBox autoLogin;
	//记住密码
	private CheckBox remPassWord;
	//logo
	private ImageView logo;
	//登录页面文字信息
	private TextView loginpageinfo;

	/**
	 * True once EMobileHttpClientData.getConfig succeeded for the current address; it is written
	 * from background tasks and reset by any edit of the server field, so the next focus change or
	 * login fetches the configuration again.
	 */
	private boolean isGetConfig = false;
	
	//用于清除WebView的缓存和历史
	private WebView cleanWebView;
	
	/**
	 * Set to the running instance in _onCreate; the async tasks, toasts and dialogs below use it
	 * as their Context.
	 */
	public static LoginActivity loginActivity = null;
	
	/**
	 * Captcha answer passed to EMobileHttpClientData.login; filled from the security dialog and
	 * emptied by the login button.
	 */
	private String authcode;
	/**
	 * Dynamic password from the security dialog, handled the same way as authcode.
	 */
	private String dynapass;
	/**
	 * Token password from the security dialog, handled the same way as authcode.
	 */
	private String tokenpass;
	
	/**
	 * 初始化登录界面
	 */
	public boolean _onCreate(Bundle savedInstanceState) {
		// Registers with AppClose and publishes the instance through loginActivity before anything
		// else, so the error alert and later callbacks can reach it; the view setup below only
		// runs when BaseActivity._onCreate returns true, and that result is passed back to the
		// caller.
		Log.i(TAG, "_onCreate");
		AppClose.getInstance().Add(this);
		loginActivity = this;
		//服务器端校验用户信息 无效 提示从新登录
		Intent intent = getIntent();
		// The intent extra isServerMessageException means the server rejected the stored user
		// data, so an alert asks for a new login; it is shown even when the base setup then fails.
		if(intent!=null){
			boolean isServerMessageException = intent.getBooleanExtra("isServerMessageException", false);
			if(isServerMessageException){
				new AlertDialog.Builder(this).setTitle("错误: 当前用户信息无效，请重新登录(005)").setPositiveButton(getApplication().getString(R.string.sure), null).show();;
			}
		}
		
		if(super._onCreate(savedInstanceState)){
			setContentView(R.layout.login);
			
			View content_main = findViewById(R.id.loginRelativeLayout);
			// Alpha 180 of 255 leaves the panel about 70% opaque.
			content_main.getBackground().setAlpha(180);//透明度为0~255
			
			// The adapter must exist before onResume, which calls notifyDataSetChanged on it after
			// reloading serverAddList.
			adapter = new SelectAdapter();
			mInflater=LayoutInflater.from(this);
			
			logo=(ImageView) findViewById(R.id.logo);
			if(mPref.getString("logoAdd", "").length()>0){
				String logoName=mPref.getString("logoAdd", "").substring(mPref.getString("logoAdd", "").lastIndexOf("/")+1);
				//先从内存中取出，如果没有则先从sdcard中取出,如果还是没有则从网上下载
				Drawable logoDrawable = AsyncImageLoader.getIntance().loadDrawable(mPref.getString("logoAdd", ""),logoName,logo,
	                    new ILoadImageCallback() {
	                        @Override
	                        public void onObtainDrawable(Drawable drawable,ImageView imageView) {
	                            if (drawable!= null) {
	                            	imageView.setImageDrawable(drawable);
	                            }
	                        }
	                    });
	            // A drawable returned at once is applied here; the callback covers a drawable
	            // delivered later, so both paths set the image.
	            if (logoDrawable != null) {
	            	logo.setImageDrawable(logoDrawable);
	            }

			}
			
			loginpageinfo=(TextView) findViewById(R.id.loginpageinfo);
			// Footer text saved by the last successful configuration fetch; empty when none was
			// saved.
			loginpageinfo.setText(mPref.getString("loginPageInfo", ""));
			

			//初始化相关按钮
			remPassWord = (CheckBox) findViewById(R.id.remPassWord);
			autoLogin = (CheckBox) findViewById(R.id.autologin);
			//选择、输入服务器
			chooseserver = (EditText)findViewById(R.id.chooseserver);
			//登录
			loginbtn = (Button) findViewById(R.id.login);
			//服务器选择
			selectBtn = (Button) findViewById(R.id.selectButton);
			// Toggles the server chooser: the first click fills FrameActivity.rightArea with the
			// pop-up list, and the next click or the close button empties it; isShowPop remembers
			// which state is showing.
			selectBtn.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if(!isShowPop){
						isShowPop = true;
						LinearLayout view = (LinearLayout)mInflater.inflate(R.layout.pop,null);
						ListView listView = (ListView) view.findViewById(R.id.poplist);
						listView.setAdapter(adapter);

						// Clearing rightArea first keeps only one pop-up view in it at a time.
						FrameActivity.rightArea.removeAllViews();
						FrameActivity.rightArea.addView(view, new ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
								android.view.ViewGroup.LayoutParams.MATCH_PARENT));
						Button close = (Button) view.findViewById(R.id.pop_close);
						close.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								isShowPop = false;
								FrameActivity.rightArea.removeAllViews();						
							}
						});
					}else {
						isShowPop = false;
						FrameActivity.rightArea.removeAllViews();						
					}
					
				}
			});
			
			
			//用户名输入框
			username = (EditText) findViewById(R.id.username);
			//用户密码输入框
			password = (EditText) findViewById(R.id.password);
			
			
			
			 // The default value equals the hint text, so when no server was ever saved the field
			 // shows it as a hint instead of as content.
			 String serverName = mPref.getString("serverAdd", "请输入服务器地址");
			 //设置hint的内容
			 if("请输入服务器地址".equals(serverName)){
				 chooseserver.setHint(serverName);
			 }else {
				 //输入相关服务器信息
				 chooseserver.setText(serverName);
			 }
			 
			 //添加文本框监听
			 chooseserver.setOnFocusChangeListener(new OnFocusChangeListener() {
					
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						// Runs on both focus gain and loss; getConfig returns at once for empty
						// text and skips a fetch that already succeeded for the saved address.
						String serverAdd=chooseserver.getText().toString();
						if (!serverAdd.trim().equals("") || hasFocus){
							getConfig(serverAdd);
						}
					}
				});
			 
			chooseserver.addTextChangedListener(new TextWatcher() {				
				@Override
				public void onTextChanged(CharSequence s, int start, int before,int count) {
				
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,int after) {
					
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					// Any edit invalidates the fetched configuration, so getConfig and dologin
					// fetch it again for the new address.
					isGetConfig = false;	
				}
			});
			
			String user=mPref.getString("username", "");
			username.setText(user);
			//读取保存的密码
			String pass=getFilePsw(mPref.getString("password", ""));
			// The stored preference value goes through getFilePsw before it is shown.
			password.setText(pass);
			//自动登录
			autoLogin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
						// Auto login needs a stored password, so ticking it also ticks
						// remember-password; the listener below unticks auto login when
						// remember-password is cleared, so auto login is only ever on together
						// with remember-password.
						if (autoLogin.isChecked()) {
							remPassWord.setChecked(true);
						}
				}
			});
			//记住密码
			remPassWord.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
						if (!remPassWord.isChecked()) {
							autoLogin.setChecked(false);
						}
				}
			});
			// Remember-password is restored first; restoring auto login afterwards may tick it
			// again through the listener above.
			boolean remPassword=mPref.getBoolean("remPassword", false);
			remPassWord.setChecked(remPassword);
			boolean autologin=mPref.getBoolean("autoLogin", false);
			autoLogin.setChecked(autologin);
			// Auto login starts dologin during creation with the restored fields, before the login
			// button is wired and before onResume loads serverAddList.
			if(autologin==true){
				//自动登录
				dologin();
			}
			
			// isFromeLogout is read after the auto-login decision, so it only ticks the checkbox
			// and does not start a login here.
			boolean isFromLogout = mPref.getBoolean("isFromeLogout", false);
			if(isFromLogout){
				autoLogin.setChecked(true);
			}
			
			loginbtn.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					
					// Hides the keyboard, closes the chooser and empties the captcha, dynamic and
					// token values so a manual attempt starts without earlier challenge answers;
					// dologin is skipped when KeyUtils.isFastDoubleClick(5000) reports a repeat
					// tap.
					hideOrShowSoftInput(false, password);
					isShowPop = false;
					FrameActivity.rightArea.removeAllViews();
					authcode="";
					dynapass="";
					tokenpass="";
					//防止重复登录
					if(!KeyUtils.isFastDoubleClick(5000))
						dologin();
				}
			});
			
			// Loading empty HTML and clearing cache and history wipes WebView data left by a
			// previous session; the same steps run again after a successful login.
			if(cleanWebView==null){
				cleanWebView = new WebView(this);  
			}
			cleanWebView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
			cleanWebView.clearCache(true);
			cleanWebView.clearHistory();
			
			return true;
		}
		return false;
	}

	/**
	 * 保存输入的用户名登录信息
	 * @param rempass
	 * @param pass
	 */
	private void saveUserLogininfo(boolean rempass,String serverAdd,String user,String pass){
		//判断同一服务器同一用户的记录是否已存在，密码发生变化时更新文件中的密码信息
		boolean ishaved=false;
		// Records the server/user pair in serverAdd.txt, one line per entry as server,user or
		// server,user,encryptedPassword. A new pair adds a line. An existing line is replaced when
		// the password is null, when the remembered password changed, or when remembering was
		// turned off but a password is still stored.
		boolean passOutDate=false;
		int m=-1;
		// Scans every line; if several match, m ends on the last one.
		for (int i = 0; i < serverAddList.size(); i++) {
			//拆分字符串
			String info = serverAddList.get(i);
			String serverAddre=info.substring(0,info.indexOf(','));
			String userNa;
			String paS;
			if(info.indexOf(',',info.indexOf(',')+1)==-1){
				userNa=info.substring(info.indexOf(',')+1);
				paS="";
			}else{
				userNa=info.substring(info.indexOf(',')+1,info.indexOf(',',info.indexOf(',')+1));
				paS=info.substring(info.indexOf(',',info.indexOf(',')+1)+1).trim();
			}
			//判断服务器，用户名
			if(serverAdd.equals(serverAddre) && userNa.equals(user)){
				ishaved=true;
				m=i;
				//密码为null时直接更新记录
				if(pass==null){
					// A null password always marks the match for rewriting; continue skips the
					// comparison below, which would fail on null.
					passOutDate=true;
					continue;
				}
				// For a matching line an empty password returns at once, so nothing is written.
				if(pass.equals("")){
					return;
				}
				//对密码进行判断，是否一致
				if((!getFilePsw(paS).equals(pass) && rempass) || (!rempass && paS.length()>0)){
					// Example: with remember on, a stored line decrypting to old1 and a typed new1
					// is rewritten; with remember off and a password stored, the line is rewritten
					// without its password field.
					passOutDate=true;
					continue;
				}
				
			}		
		}
		// The old line is removed and the new one appended, so it moves to the bottom of the
		// chooser; the file is then deleted and rebuilt line by line because saveFileToDateDir
		// only appends.
		if(ishaved && passOutDate){
			//更新信息
			serverAddList.remove(m);
			String srverNew=rempass ? new StringBuilder().append(serverAdd).append(",").append(user).append(",").append(EmobileSK.encryptEmobileSK(getString(R.string.emobileSuperKey), pass)).toString()
					: new StringBuilder().append(serverAdd).append(",").append(user).toString();
			serverAddList.add(srverNew);
			adapter.notifyDataSetChanged();
			//更新文件中的内容
			String addPath=getFilesDir()+"/serverAdd.txt";
			File file = new File(addPath);
			if (file.exists())
				file.delete();
			for(String add : serverAddList) {
				saveFileToDateDir("serverAdd.txt", add);
			}
		}
		//不存在服务器信息，添加到文档中。文档中的存储结构:serverAdd,user,pass
		if (!ishaved) {
			// The password field is written only when remember-password is on, encrypted with the
			// key in R.string.emobileSuperKey.
			if(rempass)
				saveFileToDateDir("serverAdd.txt", new StringBuilder().append(serverAdd).append(",").append(user).append(",").append(EmobileSK.encryptEmobileSK(getString(R.string.emobileSuperKey), pass)).toString());
			else {
				saveFileToDateDir("serverAdd.txt", new StringBuilder().append(serverAdd).append(",").append(user).toString());
			}
			
			
		}
	}
	
	/**
	 * Lines of serverAdd.txt, loaded in onResume and shared by saveUserLogininfo and
	 * SelectAdapter; null until the first onResume.
	 */
	private List<String> serverAddList;
	
	//文件和设置中加密保存的密码，旧版本存的明文原样返回
	private String getFilePsw(String paS) {
		// Uses the same resource key that encryptEmobileSK uses when saving, so values written by
		// this class decrypt here.
		return EmobileSK.decryptStoredEmobileSK(getString(R.string.emobileSuperKey), paS);
	}
	
	@Override
	protected void onResume() {
		// Reloading on every resume keeps the chooser in step with serverAdd.txt.
		super.onResume();
		//初始化列表
		serverAddList = readFileFromDateDir("serverAdd.txt");
		adapter.notifyDataSetChanged();
	}
	
	protected List<String> readFileFromDateDir(String filename) {   
		// Returns each line of the named private file in order; a missing file or read error
		// yields an empty list rather than null, so callers can use size() directly.
		FileInputStream fos = null;   
		try {
			 fos = openFileInput(filename);
			 BufferedReader reader = new BufferedReader(new InputStreamReader(fos));
			 String data;
			 List<String> list = new ArrayList<String>();
			 while ((data = reader.readLine()) != null) {
				 list.add(data);
			}
			 return list;
		} catch (FileNotFoundException e) {   
			 e.printStackTrace();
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
		return new ArrayList<String>();
	}
	
	/**
	 * @param serverAdd
	 * 获取服务器配置信息
	 */
	private void getConfig(final String serverAdd){
		// Empty input returns at once, and a fetch is skipped when one already succeeded for the
		// address saved in preferences.
		if(serverAdd==null || "".equals(serverAdd)){
			return;
		}
		if(isGetConfig && serverAdd.equals(mPref.getString("serverAdd", ""))){
			return;
		}
		//若serveradd有值，拼接地址
		if(serverAdd.indexOf("https://")!=-1){
			//如果添加了正确的https地址或者http的地址
			Constants.serverAdd=serverAdd+"/client.do";
		}else if (serverAdd.indexOf("http://")!=-1) {
			Constants.serverAdd=serverAdd+"/client.do";
		}else {
			//增加了http://
			Constants.serverAdd="http://"+serverAdd+"/client.do";
		}
		// The fetch runs in the background and stores its outcome in isGetConfig; the callback
		// reads isGetConfig rather than the returned string.
		EMobileTask.doAsync(loginActivity, null, null, new Callable<String>(){
			public String call() throws Exception {
				String clientVer = getVersionName();
				isGetConfig = EMobileHttpClientData.getConfig(clientVer, Constants.serverAdd);
				return isGetConfig ? "true" : "false";
			}
		}, new Callback<String>() {
			public void onCallback(String result) {
				//判断是否需要进行版本的验证
				if(!mPref.getBoolean("noCheckVersion", false)){
					// The version check runs unless the noCheckVersion preference is set.
					checkVersion2();
				}
				SharedPreferences.Editor editor = mPref.edit();
				// On success the address, logo URL and footer from Constants.config are saved,
				// then the logo and footer are refreshed.
				if (isGetConfig) {
					editor.putString("serverAdd", serverAdd);
					editor.putString("logoAdd", Constants.config.logo);
					editor.putString("loginPageInfo", Constants.config.footext);
					editor.commit();
					//更新logo图片
					if(mPref.getString("logoAdd", "").length()>0){
						String logoName=mPref.getString("logoAdd", "").substring(mPref.getString("logoAdd", "").lastIndexOf("/")+1);
						//先从内存中取出，如果没有则先从sdcard中取出,如果还是没有则从网上下载
						Drawable logoDrawable = AsyncImageLoader.getIntance().loadDrawable(mPref.getString("logoAdd", ""),logoName,logo,
			                    new ILoadImageCallback() {
			                        @Override
			                        public void onObtainDrawable(Drawable drawable,ImageView imageView) {
			                            if (drawable!= null) {
			                            	imageView.setImageDrawable(drawable);
			                            }
			                        }
			                    });
			            if (logoDrawable != null) {
			            	logo.setImageDrawable(logoDrawable);
			            }
					}
					//登录页面footext显示
					loginpageinfo.setText(mPref.getString("loginPageInfo", ""));
				}else {
					// A failed fetch clears the saved address, logo and footer, so the footer is
					// shown empty.
					editor.putString("serverAdd", "");
					editor.putString("logoAdd", "");
					editor.putString("loginPageInfo", "");
					editor.commit();
					//更新logo图片
					if(mPref.getString("logoAdd", "").length()>0){
						String logoName=mPref.getString("logoAdd", "").substring(mPref.getString("logoAdd", "").lastIndexOf("/")+1);
						//先从内存中取出，如果没有则先从sdcard中取出,如果还是没有则从网上下载
						Drawable logoDrawable = AsyncImageLoader.getIntance().loadDrawable(mPref.getString("logoAdd", ""),logoName,logo,
			                    new ILoadImageCallback() {
			                        @Override
			                        public void onObtainDrawable(Drawable drawable,ImageView imageView) {
			                            if (drawable!= null) {
			                            	imageView.setImageDrawable(drawable);
			                            }
			                        }
			                    });
			            if (logoDrawable != null) {
			            	logo.setImageDrawable(logoDrawable);
			            }
					}
					//登录页面footext显示
					loginpageinfo.setText(mPref.getString("loginPageInfo", ""));
				}
			}
		}, new Callback<Exception>(){
			public void onCallback(Exception error) {
				// Fetch errors are only shown as a toast; preferences stay as they were.
				ExceptionWorkAndToast.ExceptionToast(loginActivity, error);
			}
		});
	}
	
	/**
	 * 用户登录
	 */
	private void dologin() {
		//获取用户名
		final String user = username.getText().toString();
		//获取密码
		final String pass = password.getText().toString();
		// Validates the fields, builds Constants.serverAdd from the server field and runs the
		// login in the background; a blank user name or password shows a toast and sends nothing.
		// The security dialog also calls this again, carrying the stored captcha, dynamic or token
		// value.
		hideOrShowSoftInput(false, password);
		if (user.trim().equals("")) {
			//提示输入用户名
			DisplayToast(getResources().getString(R.string.please_input_username));
		} else if (pass.trim().equals("")) {
			//提示输入密码
			DisplayToast(getResources().getString(R.string.please_input_password));
		} else {
		
			
			 // Same normalisation as in getConfig, repeated because a login can start without a
			 // focus change on the server field, as with auto login.
			 final String serverAdd = chooseserver.getText().toString();

			//若serveradd有值，拼接地址
				 if(serverAdd.indexOf("https://")!=-1){
					 //如果添加了正确的https地址或者http的地址
					 Constants.serverAdd=serverAdd+"/client.do";
				 }else if (serverAdd.indexOf("http://")!=-1) {
					 Constants.serverAdd=serverAdd+"/client.do";
				 }else {
					 //增加了http://
					 Constants.serverAdd="http://"+serverAdd+"/client.do";
				 }
			 // User name and plain password are kept on the application object before the request
			 // is sent.
			 EMobileApplication.mApplication.setUserName(user);
			 //保存密码到app全局变量
			 EMobileApplication.mApplication.setPassWord(pass);
		
				loginActivity.doAsync(new Callable<Boolean>() {
					public Boolean call() throws Exception {
						// When no fetch has succeeded for the current address, the configuration
						// is fetched first so Constants.config is filled for the callbacks.
						if (!isGetConfig) {
							isGetConfig = EMobileHttpClientData.getConfig(getVersionName(), Constants.serverAdd);
						}

						String clientVersion = getVersionName();
						String deviceid = getDeviceId_2();
						String token = getToken(); 
						String clientOs = getClientOs();//获取移动设备的操作系统
						String clientOsVer = getClientOsVer();//获取移动设备的操作系统版本
						String language = getLanguage();
						String country = getCountry();
						
						
						// The challenge fields are sent as they stand: empty after a login-button
						// click, holding the dialog answer on a retry.
						Map<String, List<?>> menuMap = EMobileHttpClientData.login(user, pass, clientVersion,
																					deviceid, token, 
																					clientOs, clientOsVer, 
																					language, country,
																					authcode,dynapass,tokenpass);
						
						
						// The menu returned by the server is published through FrameActivity's
						// static lists under the keys modules and groups.
						FrameActivity.navItems = (List<MenuItem>) menuMap.get("modules");
						 FrameActivity.groupItems = (List<ModuleGroup>) menuMap.get("groups");
					
						// call either returns true or throws, so every failure reaches the
						// exception callback below.
						return true;
					}
					
				}, new Callback<Boolean>() {
					public void onCallback(Boolean result) {
						// On success: sets the WebView cookie, wipes WebView cache and history,
						// then saves the login.
						if (result) {
							//登录成功，设置cookie
							WebViewCookieManager.setCookie(loginActivity);
							//清除webview中的缓存和历史
							if(cleanWebView==null){
								cleanWebView = new WebView(LoginActivity.this);  
							}
							
							cleanWebView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
							cleanWebView.clearCache(true);
							cleanWebView.clearHistory();
							
							
							
							SharedPreferences.Editor editor = mPref.edit();
							boolean rempass = remPassWord.isChecked();
							boolean autologin = autoLogin.isChecked();
							editor.putString("username", user);
							//如果用户登陆成功，把用户名和服务器记录下来
							
							saveUserLogininfo(rempass,serverAdd,user,pass);
							// The password is saved encrypted only when remember-password is on,
							// otherwise it is cleared; serverAdd keeps the text as typed while
							// serverAddress keeps the full client.do URL.
							if (rempass) {
								editor.putString("password", EmobileSK.encryptEmobileSK(getString(R.string.emobileSuperKey), pass));
								editor.putBoolean("isUseNewPsw", true);
							} else {
								editor.putString("password", "");
							}
							editor.putBoolean("remPassword", rempass);
							editor.putBoolean("autoLogin", autologin);
							editor.putString("serverAdd", serverAdd);
							
							editor.putString("serverAddress", Constants.serverAdd);
							
							editor.commit();
							
							// A config without bgimg hides FrameActivity.bgimg; otherwise the
							// image is loaded through the cache and its URL is added to
							// AppClose.bgPaths.
							if (Constants.config.bgimg == null) {
								//设置没有背景，则清空
								FrameActivity.bgimg.setVisibility(View.GONE);
							} else {
								FrameActivity.bgimg.setVisibility(View.VISIBLE);
								//从sdcard中获取图片，没有则下载，有则设置
								AsyncImageLoader imagLoader = AsyncImageLoader.getIntance();
								String fileName=Constants.config.bgimg.substring(Constants.config.bgimg.lastIndexOf("/")+1);
								Drawable cachedImage = imagLoader.loadDrawable(Constants.config.bgimg, fileName,FrameActivity.bgimg, new ILoadImageCallback() {
									@Override
									public void onObtainDrawable(Drawable drawable,
											ImageView imageView) {
										imageView.setImageDrawable(drawable);
									}
								});
								if (cachedImage != null) {
									FrameActivity.bgimg.setImageDrawable(cachedImage);
								}
								AppClose.bgPaths.add(Constants.config.bgimg);
							}
							//重新设置加载数据库Messages数据
							String dataBaseName = Constants.serverAdd.replace(".","").replace("/", "").replace(":", "")+LoginActivity.this.username.getText().toString();
							ActivityUtil.loadDataToDatabase(LoginActivity.this,dataBaseName);
							
							
						}
					}
				}, new Callback<Exception>() {
					// Runs on any failure. The typed address is saved even though login failed;
					// branding from the config is applied when a fetch succeeded, otherwise logo
					// and footer preferences are cleared.
					public void onCallback(Exception result) {
						SharedPreferences.Editor editor = mPref.edit();
						editor.putString("serverAdd", serverAdd);
						if (isGetConfig) {
							//更新logo图片
							String logoName=mPref.getString("logoAdd", "").substring(mPref.getString("logoAdd", "").lastIndexOf("/")+1);
							//先从内存中取出，如果没有则先从sdcard中取出,如果还是没有则从网上下载
							Drawable logoDrawable = AsyncImageLoader.getIntance().loadDrawable(mPref.getString("logoAdd", ""),logoName,logo,
				                    new ILoadImageCallback() {
				                        @Override
				                        public void onObtainDrawable(Drawable drawable,ImageView imageView) {
				                            if (drawable!= null) {
				                            	imageView.setImageDrawable(drawable);
				                            }
				                        }
				                    });
				            if (logoDrawable != null) {
				            	logo.setImageDrawable(logoDrawable);
				            }
				            //登录页面footext显示
							loginpageinfo.setText(Constants.config.footext);
							//设置自定义背景
							if (Constants.config.bgimg == null) {
								//设置没有背景，则清空
								FrameActivity.bgimg.setVisibility(View.GONE);
							} else {
								FrameActivity.bgimg.setVisibility(View.VISIBLE);
								//从sdcard中获取图片，没有则下载，有则设置
								AsyncImageLoader imagLoader = AsyncImageLoader.getIntance();
								String fileName=Constants.config.bgimg.substring(Constants.config.bgimg.lastIndexOf("/")+1);
								Drawable cachedImage = imagLoader.loadDrawable(Constants.config.bgimg, fileName,FrameActivity.bgimg, new ILoadImageCallback() {
									@Override
									public void onObtainDrawable(Drawable drawable,
											ImageView imageView) {
										imageView.setImageDrawable(drawable);
									}
								});
								if (cachedImage != null) {
									FrameActivity.bgimg.setImageDrawable(cachedImage);
								}
								// This path resets bgPaths to hold only the current background,
								// while the success path only adds to it.
								AppClose.bgPaths.clear();
								AppClose.bgPaths.add(Constants.config.bgimg);
							}
							editor.putString("logoAdd", Constants.config.logo);
							editor.putString("loginPageInfo", Constants.config.footext);
						}else {
							editor.putString("logoAdd", "");
							editor.putString("loginPageInfo", "");
							editor.commit();
							
							//更新logo图片
							if(mPref.getString("logoAdd", "").length()>0){
							String logoName=mPref.getString("logoAdd", "").substring(mPref.getString("logoAdd", "").lastIndexOf("/")+1);
							//先从内存中取出，如果没有则先从sdcard中取出,如果还是没有则从网上下载
							Drawable logoDrawable = AsyncImageLoader.getIntance().loadDrawable(mPref.getString("logoAdd", ""),logoName,logo,
				                    new ILoadImageCallback() {
				                        @Override
				                        public void onObtainDrawable(Drawable drawable,ImageView imageView) {
				                            if (drawable!= null) {
				                            	imageView.setImageDrawable(drawable);
				                            }
				                        }
				                    });
				            if (logoDrawable != null) {
				            	logo.setImageDrawable(logoDrawable);
				            }
							}
				            //登录页面footext显示
							loginpageinfo.setText("");
						}
						
						// One commit covers serverAdd and, when the config was fetched, the logo
						// and footer values.
						editor.commit();
												
						//显示用户登陆失败信息
						ExceptionWorkAndToast.ExceptionToast( LoginActivity.loginActivity,result);
						// Connection refusals, timeouts and exceptions without a message end with
						// the toast; other messages are searched for codes that ask for a second
						// factor.
						String exceptionMes=result.getMessage();
						if(exceptionMes!=null  && !(result instanceof HttpHostConnectException) && !(result instanceof SocketTimeoutException)){
							//根据错误信息弹出安全认证窗口
							final Dialog dialog = new Dialog(LoginActivity.loginActivity);
							dialog.setContentView(R.layout.security_authority_dialog);
							
							final EditText et = (EditText)dialog.findViewById(R.id.sad_editText);
							final ImageView authcodeImage=(ImageView) dialog.findViewById(R.id.sad_image);
							Button sadBtn = (Button)dialog.findViewById(R.id.sad_btn);
							
							//112、113：验证码；100、106：动态密码；108、109：密码令牌
							//验证码图片路径：serverAdd/authcode.do
							if(exceptionMes.indexOf("112")!=-1 || exceptionMes.indexOf("113")!=-1){
								//弹出窗口显示验证码
								dialog.setTitle("请输入验证码");
								// Codes are matched as substrings in the order captcha, dynamic
								// password, token, so only the first matching group is handled; a
								// message with both 112 and 100 opens the captcha dialog.
								authcodeImage.setVisibility(View.VISIBLE);
								//从网络下载图片
								AsyncImageLoader imagLoader = AsyncImageLoader.getIntance();
								String fileName=new StringBuilder().append(new Date().getTime()).toString();
								Drawable cachedImage = imagLoader.loadDrawable(new StringBuilder().append(Constants.serverAdd.replace("client","authcode")).append("?r=").append(fileName).toString(), fileName,authcodeImage, new ILoadImageCallback() {
									@Override
									public void onObtainDrawable(Drawable drawable,
											ImageView imageView) {
										imageView.setImageDrawable(drawable);
									}
								});
								if (cachedImage != null) {
									authcodeImage.setImageDrawable(cachedImage);
								}
								//授权操作：非空校验
								sadBtn.setOnClickListener(new OnClickListener() {
									
									@Override
									public void onClick(View v) {
										String result = et.getText().toString().trim();
										if("".equals(result)){
											DisplayToast("请输入内容！");
										}else{
											hideOrShowSoftInput(false, et);
											authcode=result;
											dialog.dismiss();
											// The retry calls dologin directly, so the
											// double-click guard is not applied and values from
											// earlier dialogs stay set alongside the new one.
											dologin();//重新走一遍登陆
										}
									}
								});
								dialog.show();
							}else if(exceptionMes.indexOf("100")!=-1 || exceptionMes.indexOf("106")!=-1){
								//弹出窗口让用户输入动态密码
								dialog.setTitle("请输入动态密码");
								//授权操作：非空校验
								sadBtn.setOnClickListener(new OnClickListener() {
									
									@Override
									public void onClick(View v) {
										String result = et.getText().toString().trim();
										if("".equals(result)){
											DisplayToast("请输入内容！");
										}else{
											// Stored for the retry; the captcha and token values
											// are left as they were.
											dynapass=result;
											dialog.dismiss();
											dologin();//重新走一遍登陆
										}
									}
								});
								dialog.show();
							}else if(exceptionMes.indexOf("108")!=-1 || exceptionMes.indexOf("109")!=-1){
								//弹出窗口让用户输入令牌密码
								dialog.setTitle("请输入密码令牌");
								//授权操作：非空校验
								sadBtn.setOnClickListener(new OnClickListener() {
									
									@Override
									public void onClick(View v) {
										String result = et.getText().toString().trim();
										if("".equals(result)){
											DisplayToast("请输入内容！");
										}else{
											// Same pattern for the token password.
											tokenpass=result;
											dialog.dismiss();
											dologin();//重新走一遍登陆
										}
									}
								});
								dialog.show();
							}
							
						}
					}
				}, true, getResources().getString(R.string.login_loading));
		}
	}
	
	/**
	 * 将文件保存到本地
	 * @param filename 结果将保存到名称为filename的文件中
	 * @param content 保存的内容
	 * @return 是否保存成功
	 */
	protected boolean saveFileToDateDir(String filename, String content) {   
		// Appends content and a newline to the private file, creating it when missing; returns
		// false when an IOException occurs.
		FileOutputStream fos = null;   
		try {   
			fos = openFileOutput(filename, Context.MODE_APPEND);   	
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fos));
			String s = new StringBuilder().append(content).append("\n").toString();
			writer.write(s);
			// The flush is needed because finally closes only the underlying stream, which would
			// not write out the BufferedWriter's buffer.
			writer.flush();
			Log.i("LoginDebug", "saveFileToDateDir---->" + filename);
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
	
	/**
	 * Shared by the chooser pop-up; created in _onCreate and refreshed whenever serverAddList
	 * changes.
	 */
	private SelectAdapter adapter;
	
	/**
	 * 服务器选择适配器 
	 *
	 */
	class SelectAdapter extends BaseAdapter{
		LayoutInflater mInflater;
		public SelectAdapter(){
			mInflater = LayoutInflater.from(LoginActivity.this);
		}
		/**
		 * Reads serverAddList directly, so the count follows edits to the list until the next
		 * reload in onResume.
		 */
		public int getCount() {
			Log.i("LoginDebug", "" + serverAddList.size());
			return serverAddList.size();
		}

		public Object getItem(int position) {
			// Rows are read by position in getView, so no item object is returned.
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			// Each row parses its line as saveUserLogininfo does, but decrypts the stored password
			// so a tap can fill the password field; a server,user line gives an empty password.
			String info = serverAddList.get(position);
			final String serverAdd=info.substring(0,info.indexOf(','));
			final String user;
			final String pass;
			if(info.indexOf(',',info.indexOf(',')+1)==-1){
				user=info.substring(info.indexOf(',')+1);
				pass="";
			}else{
				user=info.substring(info.indexOf(',')+1,info.indexOf(',',info.indexOf(',')+1));
				pass=getFilePsw(info.substring(info.indexOf(',',info.indexOf(',')+1)+1).trim());
			}
			
			Log.i("LoginDebug", "serverAdd--" + serverAdd + "user--" + user);
			Holder holder;
			// Rows are recycled through a Holder kept as the view tag, so findViewById only runs
			// for newly inflated rows.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.popup, null);
				holder = new Holder();
				holder.view = (TextView) convertView.findViewById(R.id.server_add);
				//初始化用户名
				holder.usernameView=(TextView) convertView.findViewById(R.id.user_name);
				holder.button = (Button) convertView.findViewById(R.id.delete_server);
				convertView.setTag(holder);
			} else {
				holder = (Holder)convertView.getTag();
			}
			if (holder != null) {
				convertView.setId(position);
				holder.setId(position);
				holder.view.setText(serverAdd);
				holder.usernameView.setText(user);
				// Tapping a row copies server, user name and password into the login fields and
				// closes the pop-up; setting the server text also resets isGetConfig through the
				// text watcher.
				convertView.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						chooseserver.setText(serverAdd);
						//同时将用户名和密码变过来
						username.setText(user);
						password.setText(pass);
						isShowPop = false;
						FrameActivity.rightArea.removeAllViews();
					}
				});
				holder.button.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
							// Removes the position captured at bind time; notifyDataSetChanged
							// rebinds rows with fresh positions, and the file is deleted and
							// rewritten from the remaining lines because saveFileToDateDir only
							// appends.
							serverAddList.remove(position);
							adapter.notifyDataSetChanged();
							//同时把文件中的内容删除，重新存储
							String addPath=getFilesDir()+"/serverAdd.txt";
							File file = new File(addPath);
							if (file.exists())
								file.delete();
							for(String add : serverAddList) {
								saveFileToDateDir("serverAdd.txt", add);
							}
					}
				});
			}
			return convertView;
		}
		/**
		 * Holds a row's views; setId gives the address text and the delete button the row position
		 * as their ids.
		 */
		class Holder{
			TextView view;
			TextView usernameView;
			Button button;
			void setId(int position){
				view.setId(position);
				button.setId(position);
			}
		}
	}
}
