/*
 * Pairs an int attribute name with its Value in an immutable holder that defines no equals or
 * hashCode of its own.
 */
package com.elnovex.eink.style;

import com.elnovex.dom.Value;

public final class UnknownAttribute {
	
	private final int mName;
	private final Value mValue;

	public UnknownAttribute(int name, Value value) {
		mValue = value;
		mName = name;
	}

	public int getName() {
		return mName;
	}

	public Value getValue() {
		return mValue;
	}
}
