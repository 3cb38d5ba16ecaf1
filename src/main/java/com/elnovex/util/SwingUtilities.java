/*
 * Runs Runnables on the main thread through a Handler bound to the main Looper: invokeLater posts
 * and returns at once, while invokeAndWait blocks the caller until the Runnable has run. Each
 * calling thread lazily gets its own UiHandler, kept in a ThreadLocal.
 */
package com.elnovex.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

public final class SwingUtilities {

    private static final ThreadLocal<UiHandler> sThreadLocal = new ThreadLocal<UiHandler>();

    private static class UiHandler extends Handler {
        Object lockObject = new Object();

        public UiHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void dispatchMessage(Message msg) {
            // Messages tagged with lockObject come from invokeAndWait; running them under the lock
            // and then notifying wakes the thread that is waiting.
            if(msg.obj == lockObject) {
                synchronized (lockObject) {
                    super.dispatchMessage(msg);
                    lockObject.notify();
                }
            } else {
                super.dispatchMessage(msg);
            }
        }
    }

    /**
     * Returns whether the current thread is the main (UI) thread.
     */
    public static boolean isEventDispatchThread() {
        return Looper.getMainLooper() == Looper.myLooper();
    }

    public static void invokeLater(Runnable doRun) {
        UiHandler handler = getUiHandler();
        handler.post(doRun);
    }

    public static void invokeAndWait(final Runnable doRun)
            throws InterruptedException {
        // On the main thread the Runnable runs directly, because waiting there would block the
        // Looper that has to run it.
        if(isEventDispatchThread()) {
            doRun.run();
        } else {
            UiHandler handler = getUiHandler();
            // The post happens while the lock is held, so the main thread cannot run the message
            // and notify until this thread is in wait(), which releases the lock; without this
            // order the notify could come first and the wait would never end.
            synchronized(handler.lockObject) {
                handler.postAtTime(doRun, handler.lockObject, SystemClock.uptimeMillis());
                handler.lockObject.wait();
            }
        }
    }

    private static UiHandler getUiHandler() {
        UiHandler handler = sThreadLocal.get();
        if (handler == null) {
            handler = new UiHandler(Looper.getMainLooper());
            sThreadLocal.set(handler);
        }
        return handler;
    }
}
