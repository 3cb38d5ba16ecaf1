/*
 * Stand-in for iFlytek MSC's com.iflytek.cloud.SpeechSynthesizer (vendor speech SDK with a native
 * engine, not served by any registry). Nothing is spoken: speaking begins and completes at once, on
 * the main thread, so the caller's flow goes on.
 */
package com.iflytek.cloud;

import java.util.HashMap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class SpeechSynthesizer {

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final HashMap<String, String> params = new HashMap<String, String>();

	private SpeechSynthesizer() {
	}

	public static SpeechSynthesizer createSynthesizer(Context context, final InitListener listener) {
		SpeechSynthesizer synthesizer = new SpeechSynthesizer();
		if (listener != null) {
			synthesizer.handler.post(new Runnable() {
				@Override
				public void run() {
					listener.onInit(SpeechError.ERROR_NO_ENGINE);
				}
			});
		}
		return synthesizer;
	}

	public boolean setParameter(String key, String value) {
		if (value == null) {
			params.remove(key);
		} else {
			params.put(key, value);
		}
		return true;
	}

	public int startSpeaking(String text, final SynthesizerListener listener) {
		handler.removeCallbacksAndMessages(null);
		if (listener != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					listener.onSpeakBegin();
					listener.onSpeakProgress(100, 0, 0);
					listener.onCompleted(null);
				}
			});
		}
		return 0;
	}

	public void stopSpeaking() {
		handler.removeCallbacksAndMessages(null);
	}

	public boolean destroy() {
		handler.removeCallbacksAndMessages(null);
		return true;
	}
}
