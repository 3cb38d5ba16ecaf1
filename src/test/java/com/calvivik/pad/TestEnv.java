package com.calvivik.pad;

import server.StandInServer;

/**
 * Shared test support: the stand-in company server (server.StandInServer), started once per JVM
 * on a free loopback port. Robolectric loads test classes anew in each of its sandboxes, so the
 * port is kept in a system property, and a sandbox that finds it uses the running server.
 */
public final class TestEnv {

	private static final String PORT_PROPERTY = "calvivik.test.standin.port";

	private TestEnv() {
	}

	public static synchronized int serverPort() {
		String port = System.getProperty(PORT_PROPERTY);
		if (port == null) {
			final StandInServer server = StandInServer.start(0);
			port = String.valueOf(server.getPort());
			System.setProperty(PORT_PROPERTY, port);
			Runtime.getRuntime().addShutdownHook(new Thread() {
				@Override
				public void run() {
					server.stop();
				}
			});
		}
		return Integer.parseInt(port);
	}

	/** What a user types as the server address on the login screen. */
	public static String serverAddress() {
		return "http://127.0.0.1:" + serverPort();
	}
}
