/*
 * Hosts a recognition engine behind a bound Android service and gives every client a binder
 * factory that creates recognizer, index builder and searcher stubs. The subclass supplies the
 * RecognizerFactory; its engine is installed in onCreate and uninstalled when the service object
 * is finalized. Every stub shares that one factory. Each recognizer stub owns its own
 * SimpleRecognizer and forwards the client's strokes, properties, clear, result and dispose calls
 * to it.
 */
package com.elnovex.recognizer.latest.impl.remote;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.elnovex.recognizer.latest.RecognizerFactory;
import com.elnovex.recognizer.latest.SimpleRecognizer;
import com.elnovex.recognizer.latest.helper.FloatArrayStroke;
import com.elnovex.recognizer.latest.impl.remote.search.IIndexBuilder;
import com.elnovex.recognizer.latest.impl.remote.search.IIndexBuilderStub;
import com.elnovex.recognizer.latest.impl.remote.search.ISearcher;
import com.elnovex.recognizer.latest.impl.remote.search.ISearcherStub;

import java.io.IOException;

public abstract class RecognitionService extends Service {
    private static final boolean DEBUG = true;
    private static final String  TAG   = "RecognitionService";

    /**
     * Called once while this object's fields are initialized, which happens before the subclass
     * constructor body runs, so the returned factory must not depend on state that the subclass
     * constructor sets.
     */
    protected abstract RecognizerFactory getRecognizerFactory();
    
    private final RecognizerFactory mFactory = getRecognizerFactory();

    @Override
    public void onCreate() {
        try {
            // The engine must be installed before any binder call can build stubs; a failure is
            // turned into an unchecked exception so the service is not created without an engine.
            mFactory.installEngine(getBaseContext());
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException("Install recognize engine failed.");
        }

        if (DEBUG) {
            Log.d(TAG, "create service");
        }
    }

    @Override
    public void onDestroy() {
        // Only requests a collection; the engine stays installed until finalize uninstalls it.
        System.gc();
        if (DEBUG) {
            Log.d(TAG, "destroy service.");
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        if (DEBUG) {
            Log.d(TAG, "disconnected successfully.");
        }
        
        // Hint Clear
        System.gc();
        // The default Service implementation returns false, so onRebind is not requested for later
        // connections.
        return super.onUnbind(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (DEBUG) {
            Log.d(TAG, "connected successfully.");
        }
        
        // All clients receive this same binder; per-client state lives only in the stubs it
        // creates.
        return mBinder;
    }
    
    @Override protected void finalize() throws Throwable {
        // Pairs with the installEngine call in onCreate.
        mFactory.uninstallEngine(getBaseContext());
        super.finalize();
    }
    
    /**
     * Each call builds a fresh stub around the shared factory, so two callers never share a
     * recognizer instance.
     */
    private final IRecognizerFactory.Stub mBinder = new IRecognizerFactory.Stub() {
        
        @Override
        public IRecognizer createRecognizer() throws RemoteException {
            return new IRecognizerStub(mFactory);
        }

        @Override
        public IIndexBuilder createIndexBuilder() throws RemoteException {
        	return new IIndexBuilderStub(mFactory);
        }

		@Override
		public ISearcher createSearcher() throws RemoteException {
			return new ISearcherStub(mFactory);
		}
    };

    /**
     * Server-side adapter for one remote recognizer. The SimpleRecognizer is created eagerly, and
     * a RuntimeException from creation is logged and rethrown so that it reaches the binder
     * caller.
     */
    protected static class IRecognizerStub extends IRecognizer.Stub {
        private SimpleRecognizer mRecognizer;

        public IRecognizerStub(RecognizerFactory factory) throws RemoteException {
            try {
                mRecognizer = factory.createSimpleRecognizer();
            } catch (RuntimeException e) {
                e.printStackTrace();
                throw e;
            }
        }

        @Override
        public void addStroke(Strokes strokes) throws RemoteException {
            // Each call carries a whole batch of strokes, which are appended and then submitted
            // together before the call returns.
            FloatArrayStroke.addStrokesTo(mRecognizer, strokes.getData());
            mRecognizer.submit();
        }

        @Override
        public void clear() throws RemoteException {
            mRecognizer.clear();
        }

        @Override
        public ResultImpl getResult() throws RemoteException {
            try {
                // Copies the local result into a Parcelable ResultImpl so that it can be
                // marshalled back to the client.
                return new ResultImpl(mRecognizer.getResult());
            } catch (RuntimeException e) {
                e.printStackTrace();
                throw e;
            }
        }

        @Override
        public void dispose() throws RemoteException {
            // Clearing the field makes dispose idempotent, so the extra call from finalize does
            // nothing after a client has already disposed.
            if (mRecognizer != null) {
                mRecognizer.dispose();
                mRecognizer = null;
                if (DEBUG) {
                    Log.d(TAG, "dispose recognizer");
                }
            }
        }

        @Override
        protected void finalize() throws Throwable {
            if (DEBUG) {
                Log.d(TAG, "recyle recognizer stub");
            }
            // Releases the recognizer when the client never called dispose.
            dispose();
            super.finalize();
        }

        /**
         * Holds the latest property bundle; traverse reports its values through mTraverseCallback,
         * which forwards each one to the recognizer.
         */
        private final Properties mProperties = new Properties();

        @Override
        public void setProperties(Bundle properties) throws RemoteException {
            mProperties.setBundle(properties);
            mProperties.traverse(mTraverseCallback);
        }

        private final Properties.TraverseCallback mTraverseCallback = new Properties.TraverseCallback() {
            @Override
            public void onInputType(int inputType) {
                mRecognizer.setInputType(inputType);
            }

            @Override
            public void onCharacterSet(int characterSet) {
                mRecognizer.setCharacterSet(characterSet);
            }

            @Override
            public void onLanguage(int language) {
                mRecognizer.setLanguage(language);
            }

            @Override
            public void onSentenceCandidateSize(int size) {
                mRecognizer.setSentenceCandidateSize(size);
            }

            @Override
            public void onCharacterCandidateSize(int size) {
                mRecognizer.setCharacterCandidateSize(size);
            }
        };
    }
}
