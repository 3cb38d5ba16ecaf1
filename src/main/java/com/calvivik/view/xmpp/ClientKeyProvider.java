/*
 * Builds a ClientKeyIQ from the parser's current element without advancing the parser: if that
 * element is clientkey, its value attribute becomes the key, and otherwise the key stays null.
 */
package com.calvivik.view.xmpp;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class ClientKeyProvider implements IQProvider {

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		ClientKeyIQ iq = new ClientKeyIQ();
		if (parser.getName().equals("clientkey")) { // 客户端密钥
			String clientKey = parser.getAttributeValue("", "value");
			iq.setClientKey(clientKey);
		}
		return iq;
	}

}
