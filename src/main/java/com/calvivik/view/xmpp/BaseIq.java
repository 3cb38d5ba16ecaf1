/*
 * Abstract IQ base whose subclasses supply their child element through childXML; the iqType
 * integer lets providers mark which kind of reply was parsed (GroupInfoProvider sets 4,
 * OnlineProvider sets 0).
 */
package com.calvivik.view.xmpp;

import org.jivesoftware.smack.packet.IQ;

/**
 * 自定义IQ的基类，子类通过childXML提供子元素内容
 */
public abstract class BaseIq extends IQ {
	/**
	 * Stays -1 when no provider has set a type.
	 */
	protected int iqType = -1;//默认-1

	public int getIqType() {
		return iqType;
	}

	public void setIqType(int iqType) {
		this.iqType = iqType;
	}
	
	@Override
	public String getChildElementXML() {
		return childXML();
	}
	
	public abstract String childXML();
}
