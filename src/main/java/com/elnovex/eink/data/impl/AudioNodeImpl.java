/*
 * Graphics node that stores an audio name, which its setter saves and its getter returns
 * unchanged, and exposes a public mValue field.
 */
package com.elnovex.eink.data.impl;

import com.elnovex.dom.Value;
import com.elnovex.eink.data.AudioNode;

public class AudioNodeImpl extends GraphicsNodeImpl implements AudioNode {
	/**
	 * 录音名称
	 */
	private String mAudioName;
	public Value mValue;
	
	@Override
	public void setAudioName(String audioName) {
		mAudioName = audioName;
	}
	
	@Override
	public String getAudioName() {
		return mAudioName;
	}
	
}
