/*
 * Stand-in for aSmack's org.jivesoftware.smack.SmackAndroid, the Android bootstrap of the Smack
 * XMPP library; the served smack 4.0.7 jars have no such class. Smack 4.0.7 reads its
 * configuration and providers itself when SmackConfiguration is first loaded, so init only makes
 * sure that has happened, once.
 */
package org.jivesoftware.smack;

import android.content.Context;

public class SmackAndroid {

	private static SmackAndroid instance;

	private SmackAndroid() {
	}

	public static synchronized SmackAndroid init(Context context) {
		if (instance == null) {
			SmackConfiguration.getVersion();
			instance = new SmackAndroid();
		}
		return instance;
	}
}
