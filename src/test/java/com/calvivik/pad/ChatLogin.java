package com.calvivik.pad;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.calvivik.view.WorkCenterActivity;
import com.calvivik.view.bean.MenuItem;
import com.calvivik.view.http.EMobileHttpClientData;
import com.calvivik.view.sqlite.EM_DBHelper;
import com.calvivik.view.sqlite.EM_DataBase;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.Constants;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Chat tests: a seeded user logs in on the stand-in server as the login screen does (getconfig,
 * login, the user's database), and the chat connects with the token the main screen asks for.
 */
public final class ChatLogin {

	private ChatLogin() {
	}

	@SuppressWarnings("unchecked")
	public static void login(String user, String password) throws Exception {
		EMobileApplication app = EMobileApplication.mApplication;
		// a device's storage card, where the app keeps its menus (ObjectToFile)
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Constants.serverAdd = TestEnv.serverAddress() + "/client.do";
		EMobileHttpClientData.getConfig("5.0", Constants.serverAdd);
		WorkCenterActivity.navItems = (List<MenuItem>) EMobileHttpClientData.login(app, user, password, "5.0", "udid-" + user, "",
				"android", "15", "zh", "CN", "", "", "", false).get("modules");
		String dataBaseName = (Constants.serverAdd + Constants.contactItem.id).replace(".", "").replace("/", "")
				.replace(":", "").replace("https", "").replace("http", "");
		EMobileApplication.mPref.edit().putString("dataBaseName", dataBaseName).commit();
		EM_DBHelper.getEMDBHelper().closeDB();
		EM_DataBase.checkSHUDB(app, dataBaseName);
	}

	/** Logs in and connects the chat as the main screen does: gettoken with "<id>|<ryudid>", then connect. */
	public static void loginAndConnect(String user, String password) throws Exception {
		login(user, password);
		RongIMClient.getInstance().disconnect();
		String ryudid = EMobileApplication.mPref.getString("ryudid", "");
		JSONObject reply = EMobileApplication.mClient.postAndGetJson(Constants.serverAdd + "?method=gettoken",
				new BasicNameValuePair("userid", Constants.contactItem.id + "|" + ryudid),
				new BasicNameValuePair("userName", Constants.contactItem.lastname),
				new BasicNameValuePair("sessionkey", Constants.sessionKey));
		RongIM.connect(ActivityUtil.getDataFromJson(reply, "token"), null);
		waitFor(new Condition() {
			@Override
			public boolean holds() {
				return RongIM.getInstance().getCurrentConnectionStatus() == RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED;
			}
		});
	}

	/** The chat id of a seeded user: "<id>|<ryudid>". */
	public static String rongId(String id) {
		return id + "|" + EMobileApplication.mPref.getString("ryudid", "");
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	public static void waitFor(Condition condition) throws Exception {
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.holds())
				return;
			Thread.sleep(10);
		}
		throw new AssertionError("timed out");
	}
}
