package com.calvivik.view.push.xmpp;

import com.calvivik.view.util.Constants;
import com.calvivik.view.xmpp.AccountProvider;
import com.calvivik.view.xmpp.AuthorityProvider;
import com.calvivik.view.xmpp.ClientKeyProvider;
import com.calvivik.view.xmpp.GroupInfoProvider;
import com.calvivik.view.xmpp.OnlineProvider;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.util.StringUtils;

/**
 * The one connection to the chat (XMPP) server, shared by every chat screen and service. Host and
 * domain come from the server configuration (openfireHost, which may end in ":port", and
 * openfireDomain); SERVER_HOST stays null while no chat server is configured.
 */
public class XmppConnection {

	/** Port used when openfireHost names none. */
	private static final int DEFAULT_PORT = 5222;

	public static String SERVER_HOST;
	public static String SERVER_DOMAIN;

	private static XMPPTCPConnection connection;

	protected XmppConnection() {
	}

	private static void readConfig() {
		if (Constants.config != null && Constants.config.openfireHost != null && Constants.config.openfireHost.length() > 0) {
			SERVER_HOST = Constants.config.openfireHost;
			SERVER_DOMAIN = Constants.config.openfireDomain;
			if (SERVER_DOMAIN == null || SERVER_DOMAIN.length() == 0) {
				SERVER_DOMAIN = hostName(SERVER_HOST);
			}
		}
	}

	private static String hostName(String host) {
		int colon = host.lastIndexOf(':');
		return colon < 0 ? host : host.substring(0, colon);
	}

	private static int port(String host) {
		int colon = host.lastIndexOf(':');
		if (colon < 0) {
			return DEFAULT_PORT;
		}
		try {
			return Integer.parseInt(host.substring(colon + 1));
		} catch (NumberFormatException e) {
			return DEFAULT_PORT;
		}
	}

	/**
	 * The shared connection, made (not yet connected) on first use after a close.
	 */
	public static synchronized XMPPTCPConnection getConnection() {
		if (connection == null) {
			readConfig();
			if (SERVER_HOST == null) {
				return null;
			}
			ConnectionConfiguration config = new ConnectionConfiguration(hostName(SERVER_HOST), port(SERVER_HOST), SERVER_DOMAIN);
			config.setReconnectionAllowed(true);
			// the replies the chat services read as typed packets (UsersOnlineIQ, AccountUsersIQ, ...)
			ProviderManager.addIQProvider("users", "urn:calvivik:xmpp:online", new OnlineProvider());
			ProviderManager.addIQProvider("users", "http://weaver.com.cn/ecology/account", new AccountProvider());
			ProviderManager.addIQProvider("settings", "http://weaver.com.cn/ecology/mobilesetting", new AuthorityProvider());
			ProviderManager.addIQProvider("clientkey", "http://weaver.com.cn/ecology/clientkey", new ClientKeyProvider());
			ProviderManager.addIQProvider("rooms", "http://jabber.org/protocol/muc/room", new GroupInfoProvider());
			connection = new XMPPTCPConnection(config);
		}
		return connection;
	}

	public static synchronized boolean isConnected() {
		readConfig();
		return connection != null && connection.isConnected();
	}

	/**
	 * True when the connection is signed in as the given user.
	 */
	public static synchronized boolean isLogin(String user) {
		if (connection == null || !connection.isAuthenticated() || connection.getUser() == null || user == null) {
			return false;
		}
		return StringUtils.parseName(connection.getUser()).equalsIgnoreCase(user);
	}

	/**
	 * Disconnects and drops the connection; the next getConnection makes a new one.
	 */
	public static void closeConnection() {
		XMPPTCPConnection old;
		synchronized (XmppConnection.class) {
			old = connection;
			connection = null;
		}
		if (old != null && old.isConnected()) {
			try {
				old.disconnect();
			} catch (SmackException.NotConnectedException e) {
				e.printStackTrace();
			}
		}
	}

	public static void closeConnectionWithThread() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				closeConnection();
			}
		}).start();
	}

}
