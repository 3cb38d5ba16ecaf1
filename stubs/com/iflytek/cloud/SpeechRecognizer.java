/*
 * Stand-in for iFlytek MSC's com.iflytek.cloud.SpeechRecognizer (vendor speech SDK with a native
 * engine, not served by any registry). There is no speech engine here: listening starts, and the
 * listener is then told on the main thread that no engine is available; no result is ever given.
 */
package com.iflytek.cloud;

import java.util.HashMap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class SpeechRecognizer {

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final HashMap<String, String> params = new HashMap<String, String>();
	private boolean listening;

	private SpeechRecognizer() {
	}

	public static SpeechRecognizer createRecognizer(Context context, final InitListener listener) {
		SpeechRecognizer recognizer = new SpeechRecognizer();
		if (listener != null) {
			recognizer.handler.post(new Runnable() {
				@Override
				public void run() {
					listener.onInit(SpeechError.ERROR_NO_ENGINE);
				}
			});
		}
		return recognizer;
	}

	public boolean setParameter(String key, String value) {
		if (value == null) {
			params.remove(key);
		} else {
			params.put(key, value);
		}
		return true;
	}

	public int startListening(final RecognizerListener listener) {
		listening = true;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!listening) {
					return;
				}
				listening = false;
				if (listener != null) {
					listener.onError(new SpeechError(SpeechError.ERROR_NO_ENGINE, "no engine"));
				}
			}
		});
		return 0;
	}

	public boolean isListening() {
		return listening;
	}

	public void stopListening() {
		listening = false;
	}

	public void cancel() {
		listening = false;
	}

	public boolean destroy() {
		listening = false;
		handler.removeCallbacksAndMessages(null);
		return true;
	}
}
