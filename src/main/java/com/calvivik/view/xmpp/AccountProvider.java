/*
 * Smack IQ provider that reads a user list reply into an AccountUsersIQ. parseIQ pulls parser
 * events, adds the id attribute of every user start tag, and returns at the closing users tag.
 */
package com.calvivik.view.xmpp;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class AccountProvider implements IQProvider {

	public AccountProvider() {
	}

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		boolean done = false;
		AccountUsersIQ iq = new AccountUsersIQ();
		// Reading stops only at a closing users tag, so the parser must reach one.
		while (!done) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				if (parser.getName().equals("user")) { // 人员
					String id = parser.getAttributeValue("", "id");
					iq.addUser(id);
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				if (parser.getName().equals("users")) { // 结束
					done = true;
				}
			}
		}
		return iq;
	}
}
