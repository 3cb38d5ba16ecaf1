/*
 * Logs in to or out of an SSL VPN, and the "vpnisok" extra picks which panel is shown. A login
 * reads the address and credentials, splits the address into host and port, shows a loading dialog
 * and initialises the VPN SDK with this activity as its delegate. InitSslVpnTask resolves the host
 * off the main thread and starts SDK init, and the SDK then reports through vpnCallback, which
 * drives credential login step by step. On final success the address, username and encrypted
 * password are saved to shared preferences with "isusevpn" set, and the screen closes. The fields
 * vpnIP, VPN_PORT, vpnusername and vpnpassword are written in onClick and read later by the task
 * and callbacks.
 */
package com.calvivik.view;

import android.app.Dialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvivik.pad.EMobileApplication;
import com.calvivik.pad.R;
import com.calvivik.view.base.BaseActivity;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.EmobileSK;
import com.calvivik.view.util.StringUtil;
import com.sangfor.ssl.IVpnDelegate;
import com.sangfor.ssl.SFException;
import com.sangfor.ssl.SangforAuth;
import com.sangfor.ssl.common.VpnCommon;

import java.net.InetAddress;

public class VPNLoginActivity extends BaseActivity implements
		OnClickListener, IVpnDelegate{
	
	public String vpnIP;
	/**
	 * Reset to 443 on every parse, so a port typed in an earlier attempt does not carry over.
	 */
	public int VPN_PORT = 443;
	public InetAddress m_iAddr = null;
	public String editVpnIp;
	public String vpnusername;
	public String vpnpassword;
	public String TAG = "VPNTAG";
	private EditText vpn_ip,vpn_name,vpn_password;
	private Button vpn_login,vpn_logout;
	/**
	 * Chooses between the login form and the logged-in panel in initViewAction.
	 */
	private boolean vpnisok;
	private TextView title_vpnlogin,logined_vpnname;
	private LinearLayout layout_vpn_login,layout_vpn_logout,ll_title;
	private Dialog dialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vpn_login);
		vpnisok = getIntent().getBooleanExtra("vpnisok", false);
		initView();
	}

	private void initView() {
		title_vpnlogin = (TextView) findViewById(R.id.title_vpnlogin);
		layout_vpn_login = (LinearLayout) findViewById(R.id.layout_vpn_login);
		layout_vpn_logout = (LinearLayout) findViewById(R.id.layout_vpn_logout);
		vpn_ip = (EditText) findViewById(R.id.vpn_ip);
		// Prefills the form from values saved by doResourceRequest after the last successful
		// login.
		if (StringUtil.isNotEmpty(EMobileApplication.mPref.getString("vpnIP", ""))) {
			vpn_ip.setText(EMobileApplication.mPref.getString("vpnIP", ""));
		}
		vpn_name = (EditText) findViewById(R.id.vpn_name);
		if (StringUtil.isNotEmpty(EMobileApplication.mPref.getString("vpnusername", ""))) {
			vpn_name.setText(EMobileApplication.mPref.getString("vpnusername", ""));
		}
		vpn_password = (EditText) findViewById(R.id.vpn_password);
		vpn_login = (Button) findViewById(R.id.vpn_login);
		logined_vpnname = (TextView) findViewById(R.id.logined_vpnname);
		vpn_logout = (Button) findViewById(R.id.vpn_logout);
		ll_title = (LinearLayout) findViewById(R.id.divider_vpn);
		int color = Color.parseColor("#017afd");
		ll_title.setBackgroundColor(color);
		
		initViewAction();
	}

	private void initViewAction() {
		
		// When already logged in, only the logout panel shows, with the saved username.
		if (vpnisok) { // vpn已经登陆
			layout_vpn_login.setVisibility(View.GONE);
			layout_vpn_logout.setVisibility(View.VISIBLE);
			logined_vpnname.setText(EMobileApplication.mPref.getString("vpnusername", ""));
		} else { // vpn未登陆
			layout_vpn_login.setVisibility(View.VISIBLE);
			layout_vpn_logout.setVisibility(View.GONE);
		}
		
		vpn_logout.setOnClickListener(this);
		title_vpnlogin.setOnClickListener(this);;
		vpn_login.setOnClickListener(this);;
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_vpnlogin:
			finish();
			break;
		case R.id.vpn_login:
			editVpnIp = vpn_ip.getText().toString().trim();
			splitEditVpnIp(editVpnIp);
			vpnusername = vpn_name.getText().toString().trim();
			vpnpassword = vpn_password.getText().toString().trim();
			if (StringUtil.isEmpty(vpnIP)) {
				DisplayToast("请输入VPN地址");
				return;
			}
			if (StringUtil.isEmpty(vpnusername)) {
				DisplayToast("请输入VPN账号");
				return;
			}
			if (StringUtil.isEmpty(vpnpassword)) {
				DisplayToast("请输入VPN密码");
				return;
			}
			dialog = ActivityUtil.createLoadingDialog(this, "正在登录VPN...");
			dialog.show();
			operateVPN();
			break;
		case R.id.vpn_logout:
			// After logout, the status is queried at once; any value other than 5 counts as logged
			// out, clears "isusevpn" and swaps back to the login panel.
			SangforAuth sfAuth = SangforAuth.getInstance();
			sfAuth.vpnLogout();
			int status = sfAuth.vpnQueryStatus();
			// status 5: still connected
			if (5 != status) {
				EMobileApplication.mPref.edit().putBoolean("isusevpn", false).commit();
				DisplayToast("VPN注销成功");
				layout_vpn_login.setVisibility(View.VISIBLE);
				layout_vpn_logout.setVisibility(View.GONE);
			} else {
				DisplayToast("VPN注销失败");
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Initialises the SDK with this activity as delegate and a connect timeout of "25", then
	 * starts host resolution; an SFException ends the attempt through afterVPNFailed, which closes
	 * the loading dialog.
	 */
	public void operateVPN() {
		try {
			SangforAuth sfAuth = SangforAuth.getInstance();
			sfAuth.init(getApplication(), this,
					this, 1);
			sfAuth.setLoginParam("Auth.Connect.timeout", String.valueOf(25));
			initSslVpn();
		} catch (SFException exception) {
			exception.printStackTrace();
			afterVPNFailed("VPN登录失败");
		}
	}

	
	/**
	 * Returns true regardless; the real outcome arrives later through the task and vpnCallback.
	 */
	public boolean initSslVpn() {
		InitSslVpnTask initSslVpnTask = new InitSslVpnTask();
		initSslVpnTask.execute();
		return true;
	}

	@Override
	public void reloginCallback(int retcode, int socketid) {
	}

	/**
	 * Has an empty body, so the displayToast calls in vpnCallback show nothing; visible messages
	 * come only from DisplayToast.
	 */
	private void displayToast(String msg) {
	}

	/**
	 * authType 1 sets the name and password parameters before calling vpnLogin(1); 3 calls
	 * vpnLogin(3) with no parameters; other values do nothing. ret is only logged, and the login
	 * result comes back through vpnCallback.
	 */
	private void doVpnLogin(int authType) {
		Log.d(TAG , "doVpnLogin authType " +authType);
		boolean ret = false;
		SangforAuth sfAuth = SangforAuth.getInstance();
		switch (authType) {
		case 1: // name and password
			sfAuth.setLoginParam("NamePasswordAuth.name",vpnusername);
			sfAuth.setLoginParam("NamePasswordAuth.password", vpnpassword);
			ret = sfAuth.vpnLogin(1);
			break;
		case 3:
			ret = sfAuth.vpnLogin(3);
			break;
		default:
			break;
		}
		if (ret)
			Log.i(TAG, "success to call login method");
	}

	/**
	 * Drives the login state machine: code 1 starts name-password login; code 2 finishes through
	 * doResourceRequest when authMethod is 17, shows an SMS toast when it is 2 and otherwise
	 * chains doVpnLogin(authMethod); 5 also finishes; -1 and -2 fail through afterVPNFailed; other
	 * codes are only logged.
	 */
	@Override
	public void vpnCallback(int retCode, int authMethod) {
		
		SangforAuth sfAuth = SangforAuth.getInstance();
		
		switch (retCode) {
		case 1:
			Log.i(TAG ,"RESULT_VPN_INIT_SUCCESS, current vpn status is " + sfAuth.vpnQueryStatus());
			displayToast("RESULT_VPN_INIT_SUCCESS, current vpn status is " + sfAuth.vpnQueryStatus());
			doVpnLogin(1);
			break;
		case -2:
			Log.i(TAG, "RESULT_VPN_INIT_FAIL, error is " + sfAuth.vpnGeterr());
			displayToast("RESULT_VPN_INIT_FAIL, error is " + sfAuth.vpnGeterr());
			afterVPNFailed("VPN登录失败," + sfAuth.vpnGeterr());
			break;
		case 3:
			Log.i(TAG ,"RESULT_VPN_AUTH_LOGOUT");
			displayToast("RESULT_VPN_AUTH_LOGOUT");
			break;
		case 4:
			Log.i(TAG ,"RESULT_VPN_AUTH_CANCEL");
			displayToast("RESULT_VPN_AUTH_CANCEL");
			break;
		case 2:
			if (authMethod == 17) {
				Log.i(TAG ,"welcom to sangfor sslvpn!");
				displayToast("welcom to sangfor sslvpn!");
				
				if (1 == SangforAuth.getInstance().getModuleUsed()) {
				}
				
                doResourceRequest();
			} else {
				Log.i(TAG ,"auth success, and need next auth, next auth type is " + authMethod);
				displayToast("auth success, and need next auth, next auth type is " + authMethod);
					
				if (authMethod == 2) {	
					Toast.makeText(this, "you need send sms code.", Toast.LENGTH_LONG).show();				
				}
				else {
				  doVpnLogin(authMethod);		
				}
			}
			break;
		case -1:
			Log.i(TAG, "RESULT_VPN_AUTH_FAIL, error is " + sfAuth.vpnGeterr());
			displayToast("vpn登录失败");
			displayToast("RESULT_VPN_AUTH_FAIL, error is " + sfAuth.vpnGeterr());
			
			String error = "VPN登录失败," + sfAuth.vpnGeterr();
			afterVPNFailed(error);
			break;
		case -3:
			Log.i(TAG, "RESULT_VPN_L3VPN_FAIL, error is " + sfAuth.vpnGeterr());
			displayToast("RESULT_VPN_L3VPN_FAIL, error is " + sfAuth.vpnGeterr());
			break;
		case 5:
			Log.i(TAG ,"RESULT_VPN_L3VPN_SUCCESS");
			displayToast("RESULT_VPN_L3VPN_SUCCESS");
			
			doResourceRequest();
			break;
		case 12:
			Log.i(TAG ,"online");
			displayToast("online");
			break;
		case 13:
			Log.i(TAG ,"offline");
			displayToast("offline");
			break;
		default:
			Log.i(TAG ,"default result, vpn result is " + retCode);
			displayToast("default result, vpn result is " + retCode);
			break;
		}
	}

	@Override
	public void vpnRndCodeCallback(byte[] rndData) {
		
	}
	
	/**
	 * Saves the raw typed address with any scheme and port, so the prefill restores exactly what
	 * was entered; the password is stored encrypted with the emobileSuperKey string resource as
	 * key.
	 */
	private void doResourceRequest() {
		EMobileApplication.mPref.edit().putString("vpnIP", editVpnIp).commit();
		EMobileApplication.mPref.edit().putString("vpnusername", vpnusername).commit();
		EMobileApplication.mPref.edit().putString("vpnpassword", EmobileSK.encryptEmobileSK(getString(R.string.emobileSuperKey), vpnpassword)).commit();
		afterVPNSuccess();
	}
	
	/**
	 * Marks the VPN as in use, dismisses the loading dialog if it is showing and closes the
	 * screen.
	 */
	public void afterVPNSuccess(){
		EMobileApplication.mPref.edit().putBoolean("isusevpn", true).commit();
		DisplayToast("VPN登录成功");
		if(dialog != null && dialog.isShowing()){
			dialog.dismiss();
		}
		finish();
	}
	
	
	/**
	 * Leaves the screen open with the form filled so the user can retry.
	 */
	public void afterVPNFailed(String error){
		DisplayToast(error);
		if(dialog != null && dialog.isShowing()){
			dialog.dismiss();
		}
	}
	
	
	/**
	 * Resolves the host in doInBackground because InetAddress.getByName may do a DNS lookup, which
	 * Android forbids on the main thread; onPostExecute then calls the SDK on the main thread.
	 */
	class InitSslVpnTask extends AsyncTask<Void, Void, Boolean> 
	{
		InetAddress m_iAddr = null;

		@Override
		protected Boolean doInBackground(Void... voids) {
			try {
				// A failed lookup leaves m_iAddr null, which onPostExecute turns into an empty
				// host and a resolution-failure message.
				m_iAddr = InetAddress.getByName(vpnIP);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			SangforAuth sfAuth = SangforAuth.getInstance();
			String strHost = "";
			if (null != m_iAddr) {
				strHost = m_iAddr.getHostAddress();
			}

			if (TextUtils.isEmpty(strHost)) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						afterVPNFailed("解析VPN服务器地址失败");

					}
				});
			}
			else
			{

				// vpnInit takes the numeric address converted to a long; false fails at once,
				// while true waits for vpnCallback with the init result.
				if (!sfAuth.vpnInit(VpnCommon.ipToLong(strHost),
						VPN_PORT) ) 
				{
					afterVPNFailed("VPN登录失败," + sfAuth.vpnGeterr());
				} 
			}

		}
	}
	
	public void splitEditVpnIp(String s) {
		if (s.contains("https://"))
			vpnIP = s.replace("https://", "");
		else if (s.contains("http://"))
			vpnIP = s.replace("http://", "");
		else
			vpnIP = s;

		VPN_PORT = 443;
		if (vpnIP.contains(":")) {
			String[] tmp = vpnIP.split(":");
			vpnIP = tmp[0];
			try {
				VPN_PORT = Integer.parseInt(tmp[1]);
			} catch (Exception ex) {
				ex.printStackTrace();
				Toast.makeText(this, "请输入正确的VPN端口号", Toast.LENGTH_LONG).show();
			}
		}
	}

}
