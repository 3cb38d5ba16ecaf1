/*
 * IQ holding one client key string, written as the value attribute of an empty clientkey element;
 * ClientKeyProvider fills it when parsing.
 */
package com.calvivik.view.xmpp;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public class ClientKeyIQ extends IQ {
	private String clientKey;

	public String getClientKey() {
		return clientKey;
	}

	public void setClientKey(String clientKey) {
		this.clientKey = clientKey;
	}
	
	public ClientKeyIQ(){}
	
	public ClientKeyIQ(String clientKey){
		this.clientKey = clientKey;
	}

	@Override
	public String getChildElementXML() {
		// The key is XML-escaped before it goes into the attribute.
		return "<clientkey xmlns=\"http://weaver.com.cn/ecology/clientkey\" value=\""+StringUtils.escapeForXML(clientKey)+"\"></clientkey>";
	}

}
