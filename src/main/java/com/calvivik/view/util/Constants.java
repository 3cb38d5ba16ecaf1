package com.calvivik.view.util;

import com.calvivik.view.bean.Config;
import com.calvivik.view.bean.ContactItem;

import java.util.List;
import java.util.Map;

/**
 * The state of the running session, shared by all screens: the server address
 * ("&lt;base&gt;/client.do"), the session key, the server's configuration, the logged-in user and
 * the client description sent at login.
 */
public class Constants {

	/** Presence of a chat user. */
	public enum onlineStatusType {
		PC_ONLINE, MOBILE_ONLINE, OFFLINE, AWAY, BUSY
	}

	/** "&lt;base&gt;/client.do" of the server logged in to. */
	public static String serverAdd = "";

	public static String sessionKey = "";

	public static String serverVersion = "";

	/** Version of the device's system (BaseActivity.getClientOsVer). */
	public static String osVersion = "";

	/** The server's configuration from getconfig. */
	public static Config config = new Config();

	/** The logged-in user. */
	public static ContactItem contactItem = new ContactItem();

	public static String user = "";

	public static String pass = "";

	public static String headpic = "";

	/** 1 when the user may create workflows. */
	public static int createworkflow = 0;

	/** Office edit mode, key and revision mode from getSignType. */
	public static String officeEditMode = "";

	public static String iappCopyRight = "";

	public static String editModeIsRevision = "";

	/** Message categories of the message centre: id, typename, messageicon. */
	public static List<Map<String, String>> messageTypes;

	public static String clientVersion = "";

	public static String deviceid = "";

	public static String token = "";

	public static String clientOs = "";

	public static String clientOsVer = "";

	public static String language = "";

	public static String country = "";

	/** Module id of the address book (the login's module "6"). */
	public static final String ADDRESSBOOK_MODULE = "6";

	/** Tab and screen ids of the pad shell's own pages, which are no server modules. */
	public static final String SETTING_MODULE = "setting";

	public static final String ABOUT_MODULE = "about";

	public static final String MORE_MODULE = "more";

	/** The login id in lower case, as the chat tables store it. */
	public static String lowerUser() {
		return user == null ? "" : user.toLowerCase();
	}
}
