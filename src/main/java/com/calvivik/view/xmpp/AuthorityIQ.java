/*
 * IQ carrying one boolean, serialised as a settings element whose functionnotice child has value
 * true or false; AuthorityProvider sets it from the server reply.
 */
package com.calvivik.view.xmpp;

import org.jivesoftware.smack.packet.IQ;

public class AuthorityIQ extends IQ {

	private boolean authoritiy;
	
	@Override
	public String getChildElementXML() {
		String elementXML = "";
		// The two branches differ only in the value attribute.
		if(authoritiy)
			elementXML = "<settings xmlns=\"http://weaver.com.cn/ecology/mobilesetting\" ><functionnotice  value=\"true\"></functionnotice></settings>";
		else
			elementXML = "<settings xmlns=\"http://weaver.com.cn/ecology/mobilesetting\" ><functionnotice  value=\"false\"></functionnotice></settings>";
				
		return elementXML;
	}
	
	public boolean isAuthoritiy() {
		return authoritiy;
	}

	public void setAuthoritiy(boolean authoritiy) {
		this.authoritiy = authoritiy;
	}
}
