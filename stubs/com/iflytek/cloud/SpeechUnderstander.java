/*
 * Stand-in for iFlytek MSC's com.iflytek.cloud.SpeechUnderstander (vendor speech SDK with a native
 * engine, not served by any registry). There is no engine here: understanding does not start and the
 * no-engine error code is returned.
 */
package com.iflytek.cloud;

import java.util.HashMap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class SpeechUnderstander {

	private final HashMap<String, String> params = new HashMap<String, String>();

	private SpeechUnderstander() {
	}

	public static SpeechUnderstander createUnderstander(Context context, final InitListener listener) {
		if (listener != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					listener.onInit(SpeechError.ERROR_NO_ENGINE);
				}
			});
		}
		return new SpeechUnderstander();
	}

	public boolean setParameter(String key, String value) {
		if (value == null) {
			params.remove(key);
		} else {
			params.put(key, value);
		}
		return true;
	}

	public int startUnderstanding(SpeechUnderstanderListener listener) {
		return SpeechError.ERROR_NO_ENGINE;
	}

	public boolean isUnderstanding() {
		return false;
	}

	public void stopUnderstanding() {
	}

	public void cancel() {
	}
}
