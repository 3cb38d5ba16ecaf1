/*
 * Stand-in for Sangfor's SSL VPN SDK client com.sangfor.ssl.SangforAuth (vendor jar with a native
 * tunnel, not served by any registry). No tunnel is built: the login answers from its settings,
 * the system property "sangfor.vpn.accounts" ("name:password,name2:password2"; none by default).
 * Results reach the IVpnDelegate on the main thread with the SDK's codes: 1 init ok, -2 init
 * failed, 2 with next auth 17 logged in, -1 login failed, 3 logged out; vpnQueryStatus() is 5 while
 * logged in.
 */
package com.sangfor.ssl;

import java.util.HashMap;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class SangforAuth {

	public static final String ACCOUNTS_PROPERTY = "sangfor.vpn.accounts";

	private static final int RESULT_VPN_INIT_SUCCESS = 1;
	private static final int RESULT_VPN_INIT_FAIL = -2;
	private static final int RESULT_VPN_AUTH_SUCCESS = 2;
	private static final int RESULT_VPN_AUTH_FAIL = -1;
	private static final int RESULT_VPN_AUTH_LOGOUT = 3;
	private static final int AUTH_TYPE_NONE = 0;
	private static final int AUTH_TYPE_PASSWORD = 1;
	private static final int AUTH_NEXT_NONE = 17;
	private static final int STATUS_OFFLINE = 0;
	private static final int STATUS_INITED = 1;
	private static final int STATUS_ONLINE = 5;

	private static SangforAuth instance;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final HashMap<String, String> loginParams = new HashMap<String, String>();
	private IVpnDelegate delegate;
	private int moduleUsed;
	private int status = STATUS_OFFLINE;
	private String error = "";

	private SangforAuth() {
	}

	public static synchronized SangforAuth getInstance() {
		if (instance == null) {
			instance = new SangforAuth();
		}
		return instance;
	}

	public void init(Application application, Context context, IVpnDelegate delegate, int mode) throws SFException {
		if (delegate == null) {
			throw new SFException("no delegate");
		}
		this.delegate = delegate;
		this.moduleUsed = mode;
	}

	public void setLoginParam(String key, String value) {
		loginParams.put(key, value);
	}

	/**
	 * The address is only range-checked and the answer comes at once, with nothing sent to the
	 * host, unlike the SDK, which must reach the VPN gateway before it reports init success.
	 */
	public boolean vpnInit(long host, int port) {
		if (host == 0 || port <= 0 || port > 65535) {
			error = "invalid VPN address";
			answer(RESULT_VPN_INIT_FAIL, AUTH_TYPE_NONE);
			return false;
		}
		if (status != STATUS_ONLINE) {
			status = STATUS_INITED;
		}
		answer(RESULT_VPN_INIT_SUCCESS, AUTH_TYPE_NONE);
		return true;
	}

	/**
	 * Only name-and-password login can succeed in this stub; any other auth type is refused with
	 * "auth type not supported", whereas the SDK carries out its other auth types.
	 */
	public boolean vpnLogin(int authType) {
		if (status == STATUS_OFFLINE) {
			error = "VPN not initialised";
			answer(RESULT_VPN_AUTH_FAIL, authType);
			return false;
		}
		if (authType == AUTH_TYPE_PASSWORD && accepts(loginParams.get("NamePasswordAuth.name"),
				loginParams.get("NamePasswordAuth.password"))) {
			status = STATUS_ONLINE;
			error = "";
			answer(RESULT_VPN_AUTH_SUCCESS, AUTH_NEXT_NONE);
		} else {
			error = authType == AUTH_TYPE_PASSWORD ? "wrong user name or password" : "auth type not supported";
			answer(RESULT_VPN_AUTH_FAIL, authType);
		}
		return true;
	}

	public void vpnLogout() {
		if (status == STATUS_ONLINE) {
			status = STATUS_OFFLINE;
			answer(RESULT_VPN_AUTH_LOGOUT, AUTH_TYPE_NONE);
		}
	}

	public int vpnQueryStatus() {
		return status;
	}

	public String vpnGeterr() {
		return error;
	}

	public int getModuleUsed() {
		return moduleUsed;
	}

	private static boolean accepts(String name, String password) {
		if (name == null || password == null || name.length() == 0) {
			return false;
		}
		String accounts = System.getProperty(ACCOUNTS_PROPERTY, "");
		for (String account : accounts.split(",")) {
			int colon = account.indexOf(':');
			if (colon > 0 && account.substring(0, colon).trim().equals(name)
					&& account.substring(colon + 1).equals(password)) {
				return true;
			}
		}
		return false;
	}

	private void answer(final int result, final int authType) {
		final IVpnDelegate target = delegate;
		if (target == null) {
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				target.vpnCallback(result, authType);
			}
		});
	}
}
