package com.calvivik.view.xunfei;

import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SynthesizerListener;

/**
 * Narrows the synthesizer's callbacks to the start and the end of speaking. The end is also
 * reported when synthesis stops with an error, so a waiting dialogue always goes on.
 */
public abstract class MySynthesizerListener implements SynthesizerListener {

	public abstract void onSpeakStart();

	public abstract void onSpeakEnd();

	@Override
	public void onSpeakBegin() {
		onSpeakStart();
	}

	@Override
	public void onBufferProgress(int percent, int beginPos, int endPos, String info) {
	}

	@Override
	public void onSpeakPaused() {
	}

	@Override
	public void onSpeakResumed() {
	}

	@Override
	public void onSpeakProgress(int percent, int beginPos, int endPos) {
	}

	@Override
	public void onCompleted(SpeechError error) {
		onSpeakEnd();
	}
}
