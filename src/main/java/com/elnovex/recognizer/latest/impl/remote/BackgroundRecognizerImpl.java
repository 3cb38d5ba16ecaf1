/*
 * Runs handwriting recognition on its own HandlerThread while callers submit strokes from their
 * own thread. Each submit hands strokes to recognize, which adds them to the current Session. A
 * new Session posts one add-strokes message, so strokes submitted before the handler thread takes
 * that message are recognized together and reported once through the EventListener. cancel, clear
 * and the property setters end the open session and queue their work behind it, while dispose
 * jumps the queue and stops the thread. mCurrentSession is shared by both threads and only touched
 * under the lock on this.
 */
package com.elnovex.recognizer.latest.impl.remote;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.elnovex.recognizer.latest.BackgroundRecognizer;
import com.elnovex.recognizer.latest.EventListener;
import com.elnovex.recognizer.latest.Result;
import com.elnovex.recognizer.latest.helper.EmptyObject;
import com.elnovex.recognizer.latest.impl.FloatArrayRecognizerImpl;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class BackgroundRecognizerImpl extends FloatArrayRecognizerImpl implements
        BackgroundRecognizer {

    private static final int MESSAGE_ADD_STROKES = 0;

    private static final int MESSAGE_CANCEL = 1;

    private static final int MESSAGE_CLEAR = 2;

    private static final int MESSAGE_DISPOSE = 3;

    private final IdGenerator mIdGenerator = new IdGenerator();

    private SimpleRecognizerImpl mActualRecognizer;

    private Session mCurrentSession;

    private ServiceHandler mServiceHandler;

    private EventListener mEventListener = EmptyObject.EMPTY_EVENT_LISTENER;

    public BackgroundRecognizerImpl(RecognizerFactoryImpl.FutureRecognizer futureIRecognizer) {
        mActualRecognizer = new SimpleRecognizerImpl(futureIRecognizer);

        HandlerThread thread = new HandlerThread("BackgroundRecognizer");
        thread.start();
        mServiceHandler = new ServiceHandler(this, thread.getLooper());
    }

    @Override
    protected void finalize() throws Throwable {
        dispose();

        super.finalize();
    }

    public void cancel() {
        // remove unfinished message.
        mServiceHandler.removeMessages(MESSAGE_ADD_STROKES);

        clearStrokes();
        endSession();

        Message msg = mServiceHandler.obtainMessage(MESSAGE_CANCEL);
        // onCancel receives the last id handed out by submit, or 0 if none was issued yet.
        msg.arg1 = mIdGenerator.current();

        mServiceHandler.sendMessage(msg);
    }

    private void handleCancel(Message msg) {
        mEventListener.onCancel(getSessionId(msg));
    }

    private static int getSessionId(Message msg) {
        return msg.arg1;
    }

    public void setEventListener(EventListener eventListener) {
        mEventListener = eventListener != null ? eventListener : EmptyObject.EMPTY_EVENT_LISTENER;
    }

    public int submit() {
        // Returns -1 when there were no strokes, otherwise the id from Session.addStrokes.
        int sessionId = super.submit();

        clearStrokes();

        return sessionId;
    }

    private void endSession() {
        synchronized (this) {
            mCurrentSession = null;
        }
    }

    @Override
    protected int recognize(float[][] data) {
        synchronized (this) {
            // Only the first submit after a session ends creates a Session and posts its message;
            // later submits join it until the handler thread detaches it.
            if (mCurrentSession == null) {
                mCurrentSession = new Session();
            }

            return mCurrentSession.addStrokes(data);
        }
    }

    private void handleAddStrokes(Message msg) {
        // Runs on the handler thread. Once the session is detached under the lock, the next
        // recognize call starts a new Session with its own message. The identity check leaves
        // alone a newer session created after this one was ended by clear.
        Session session = (Session) msg.obj;

        synchronized (this) {
            if (mCurrentSession == session) {
                mCurrentSession = null;
            }
        }

        float[][] strokes = session.getStrokes();
        if (strokes.length != 0) {
            int id = session.getId();

            mActualRecognizer.recognize(strokes);
            Result result = mActualRecognizer.getResult();
            mEventListener.onComplete(id, result);
        }
    }

    @Override
    public void clear() {
        endSession();
        super.clear();

        // Unlike cancel, clear leaves a queued add-strokes message in place, so that batch is
        // still recognized before the actual recognizer is cleared.
        Message msg = mServiceHandler.obtainMessage(MESSAGE_CLEAR);
        mServiceHandler.sendMessage(msg);
    }

    public void setCharacterSet(final int characterSet) {
        setProperty(new Runnable() {
            public void run() {
                mActualRecognizer.setCharacterSet(characterSet);
            }
        });
    }

    public void setInputType(final int inputType) {
        setProperty(new Runnable() {
            public void run() {
                mActualRecognizer.setInputType(inputType);
            }
        });
    }

    public void dispose() {
        if (mServiceHandler != null) {
            Message msg = mServiceHandler.obtainMessage(MESSAGE_DISPOSE);
            // The actual recognizer travels in the message so it can still be disposed if the
            // handler finds the outer object already collected.
            msg.obj = mActualRecognizer;
            // At the front of the queue, dispose runs before any queued strokes or property tasks,
            // and those are dropped when the looper quits.
            mServiceHandler.sendMessageAtFrontOfQueue(msg);
            // With the handler nulled, a second dispose, such as the one from finalize, posts
            // nothing.
            mServiceHandler = null;
        }
    }

    private void handleDispose() {
        mActualRecognizer.dispose();
        mActualRecognizer = null;

        // Runs on the handler thread, so myLooper is that thread's looper and quitting it ends the
        // thread.
        Looper.myLooper().quit();
    }

    public void setLanguage(final int language) {
        setProperty(new Runnable() {
            public void run() {
                mActualRecognizer.setLanguage(language);
            }
        });
    }

    private void setProperty(Runnable task) {
        // Flushing pending strokes and clearing first means the posted task runs only after the
        // strokes already submitted have been recognized.
        submit();
        clear();

        mServiceHandler.post(task);
    }

    public void setSentenceCandidateSize(final int size) {
        setProperty(new Runnable() {
            public void run() {
                mActualRecognizer.setSentenceCandidateSize(size);
            }
        });
    }

    public void setCharacterCandidateSize(final int size) {
        setProperty(new Runnable() {
            public void run() {
                mActualRecognizer.setCharacterCandidateSize(size);
            }
        });
    }

    private class Session {

        private final ArrayList<float[]> mWaitingStrokes = new ArrayList<float[]>();

        private int mId;

        public Session() {
            Message msg = mServiceHandler.obtainMessage(MESSAGE_ADD_STROKES);
            msg.obj = this;

            mServiceHandler.sendMessage(msg);
        }

        public int addStrokes(float[][] strokes) {
            // Each call takes a fresh id and the session keeps only the latest, so a session
            // joined by three submits reports only the third id.
            mId = mIdGenerator.next();

            for (int i = 0; i < strokes.length; i++) {
                mWaitingStrokes.add(strokes[i]);
            }
            return mId;
        }

        public float[][] getStrokes() {
            return mWaitingStrokes.toArray(EmptyObject.EMPTY_FLOAT_ARRAY_ARRAY);
        }

        public int getId() {
            return mId;
        }
    }

    private static class ServiceHandler extends Handler {

        /**
         * A weak reference means the handler alone does not keep the recognizer reachable.
         */
        private final WeakReference<BackgroundRecognizerImpl> mRecognizer;

        public ServiceHandler(BackgroundRecognizerImpl r, Looper looper) {
            super(looper);

            mRecognizer = new WeakReference<BackgroundRecognizerImpl>(r);
        }

        @Override
        public void handleMessage(Message msg) {
            BackgroundRecognizerImpl recognizer = mRecognizer.get();
            // Messages other than dispose are dropped here; disposal relies on msg.obj because the
            // outer object's fields are no longer reachable.
            if (recognizer == null) {
                // The recognizer is no longer reachable; only dispose still has work to do.
                if (msg.what == MESSAGE_DISPOSE) {
                    ((SimpleRecognizerImpl) msg.obj).dispose();
                    getLooper().quit();
                }
                return;
            }
            switch (msg.what) {
            case MESSAGE_ADD_STROKES:
                recognizer.handleAddStrokes(msg);
                break;
            case MESSAGE_CANCEL:
                recognizer.handleCancel(msg);
                break;
            case MESSAGE_CLEAR:
                recognizer.mActualRecognizer.clear();
                break;
            case MESSAGE_DISPOSE:
                recognizer.handleDispose();
                break;
            default:
                break;
            }
        }
    }

    private class IdGenerator {

        private static final int MIN_COUNT = 1;

        private static final int MAX_COUNT = 1000000;

        private int mCurrentId = 0;

        public int next() {
            incrementCount();
            return mCurrentId;
        }

        public int current() {
            return mCurrentId;
        }

        private void incrementCount() {
            ++mCurrentId;
            // Ids run from 1 to 999999: after 999999 the increment reaches 1000000 and wraps to 1,
            // so 0 is seen only before the first next.
            if (mCurrentId == MAX_COUNT) {
                mCurrentId = MIN_COUNT;
            }
        }
    }
}
