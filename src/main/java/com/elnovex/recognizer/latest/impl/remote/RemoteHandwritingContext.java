/*
 * Base for client-side handwriting contexts backed by a remote object that may not exist yet.
 * Property setters store the value locally and, only when it changed, rerun the initializer, which
 * sends the whole property bundle to the remote side if that object is ready. The same initializer
 * is registered with the Future object, so the bundle is applied again when the remote object is
 * created or recreated after a reconnect.
 */
package com.elnovex.recognizer.latest.impl.remote;

import android.os.Bundle;
import android.os.RemoteException;

import com.elnovex.recognizer.latest.impl.FloatArrayHandwritingContext;

public abstract class RemoteHandwritingContext extends FloatArrayHandwritingContext {

    protected Properties           mProperties = new Properties();
    /**
     * Sends every stored property at once, not only the changed one; while the remote object is
     * pending it does nothing, because creation runs it again later.
     */
    protected Runnable mInitializer = new Runnable() {
                                        @Override
                                        public void run() {
                                            if (mFutureRemoteObject.isReady()) {
                                                try {
                                                    remoteSetProperties(mProperties.getBundle());
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    };

    protected RecognizerFactoryImpl.FutureRemoteObject mFutureRemoteObject;
    
    public RemoteHandwritingContext(RecognizerFactoryImpl.FutureRemoteObject futureRemoteObject) {
        mFutureRemoteObject = futureRemoteObject;
        mFutureRemoteObject.setInitializer(mInitializer);
    }
    
    protected abstract void remoteClear() throws RemoteException, Exception;
    protected abstract void remoteSetProperties(Bundle properties) throws RemoteException, Exception;

    @Override
    public void clear() {
        super.clear();
        
        // Local strokes are always cleared; the remote clear is skipped while the remote object is
        // pending.
        if (mFutureRemoteObject.isReady()) {
            try {
                remoteClear();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setCharacterSet(int characterSet) {
        if (characterSet != mProperties.getCharacterSet()) {
            mProperties.setCharacterSet(characterSet);
            mInitializer.run();
        }
    }

    @Override
    public void setInputType(int inputType) {
        if (inputType != mProperties.getInputType()) {
            mProperties.setInputType(inputType);
            mInitializer.run();
        }
    }

    @Override
    public void dispose() {
        try {
        	// The null check and clearing the field make a repeated dispose do nothing.
        	if (mFutureRemoteObject != null) {
	            mFutureRemoteObject.dispose();
	            mFutureRemoteObject = null;
        	}
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public void setLanguage(int language) {
        if (language != mProperties.getLanguage()) {
            mProperties.setLanguage(language);
            mInitializer.run();
        }
    }
}
