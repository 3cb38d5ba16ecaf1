// Stand-in for the RongCloud IM SDK's event bus (io.rong.eventbus.EventBus): a posted event reaches each registered
// object's public onEvent(T) at once and its onEventMainThread(T) on the main thread, for every T the event is.
package io.rong.eventbus;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class EventBus {
	private final List<Object> subscribers = new ArrayList<Object>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public synchronized void register(Object subscriber) {
		if (!subscribers.contains(subscriber))
			subscribers.add(subscriber);
	}

	public synchronized void unregister(Object subscriber) {
		subscribers.remove(subscriber);
	}

	public void post(final Object event) {
		List<Object> targets;
		synchronized (this) {
			targets = new ArrayList<Object>(subscribers);
		}
		for (final Object subscriber : targets) {
			for (final Method method : subscriber.getClass().getMethods()) {
				Class<?>[] params = method.getParameterTypes();
				if (params.length != 1 || !params[0].isInstance(event))
					continue;
				if ("onEvent".equals(method.getName())) {
					invoke(method, subscriber, event);
				} else if ("onEventMainThread".equals(method.getName())) {
					if (Looper.myLooper() == Looper.getMainLooper()) {
						invoke(method, subscriber, event);
					} else {
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								invoke(method, subscriber, event);
							}
						});
					}
				}
			}
		}
	}

	private static void invoke(Method method, Object subscriber, Object event) {
		try {
			method.invoke(subscriber, event);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
