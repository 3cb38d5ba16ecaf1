/*
 * Parses a settings reply into an AuthorityIQ. The flag is set from the value attribute of the
 * functionnotice tag, and parsing stops at the closing settings tag.
 */
package com.calvivik.view.xmpp;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class AuthorityProvider implements IQProvider {

	public AuthorityProvider() {
	}

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		boolean done = false;
		AuthorityIQ iq = new AuthorityIQ();
		while (!done) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				if (parser.getName().equals("functionnotice")) { // 权限
					String value = parser.getAttributeValue("", "value");
					// Only the exact string true gives true; a missing attribute (null), TRUE or
					// any other value gives false.
					boolean isAuthoritiy = "true".equals(value)  ? true : false;
					iq.setAuthoritiy(isAuthoritiy);
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				if (parser.getName().equals("settings")) { // 结束
					done = true;
				}
			}
		}
		return iq;
	}
}
