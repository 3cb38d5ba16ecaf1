/*
 * Client-side SimpleRecognizer that buffers strokes locally and sends them to a remote
 * IRecognizer. submit converts the buffered strokes to an array and sends them in one call.
 * getResult waits for the remote object, flushes pending strokes and fetches the result, falling
 * back to EMPTY_RESULT on any failure.
 */
package com.elnovex.recognizer.latest.impl.remote;

import android.os.Bundle;
import android.os.RemoteException;

import com.elnovex.recognizer.latest.Result;
import com.elnovex.recognizer.latest.SimpleRecognizer;
import com.elnovex.recognizer.latest.helper.EmptyObject;

public class SimpleRecognizerImpl
            extends RemoteHandwritingContext
            implements SimpleRecognizer {

    public SimpleRecognizerImpl(RecognizerFactoryImpl.FutureRecognizer futureIRecognizer) {
        super(futureIRecognizer);
        System.gc();
    }

    protected IRecognizer getIRecognizer() throws Exception {
        return (IRecognizer) mFutureRemoteObject.getRemoteObject();
    }

    @Override
    public int submit() {
        // While the remote object is pending, strokes stay buffered and 0 is returned; a later
        // submit or getResult sends them.
        if (mFutureRemoteObject.isReady() && !mStrokes.isEmpty()) {
            float[][] strokes = convertStrokeList2Array(mStrokes);
            int result = recognize(strokes);
            // Cleared after sending, so the same strokes are never sent twice.
            clearStrokes();
            return result;
        }
        return 0;
    }

    int recognize(float[][] xyz) {
        try {
            getIRecognizer().addStroke(new Strokes(xyz));
        } catch(Exception e) {
        	e.printStackTrace();
        }
        // Always returns 0; failures are only logged.
        return 0;
    }

    @Override
    public Result getResult() {
        Result result = null;
        try {
        	// Waits for the remote recognizer so the following submit sends buffered strokes
        	// instead of skipping them; a ServiceNotReadyException from here is caught below and
        	// yields EMPTY_RESULT.
        	mFutureRemoteObject.waitForReady();
            submit();
            result = getIRecognizer().getResult();
            
            // Checks whether result is failed to fetch
            if (result != null)
            	return result;
        } catch (Exception e) {
        	e.printStackTrace();
        }
    	// Returned when the remote result is null or when any step throws.
    	return EmptyObject.EMPTY_RESULT;
    }

    @Override
    public void setCharacterCandidateSize(int size) {
        if (size != mProperties.getCharacterCandidateSize()) {
            mProperties.setCharacterCandidateSize(size);
            mInitializer.run();
        }
    }

    @Override
    public void setSentenceCandidateSize(int size) {
        if (size != mProperties.getSentenceCandidateSize()) {
            mProperties.setSentenceCandidateSize(size);
            mInitializer.run();
        }
    }

    @Override
    protected void remoteSetProperties(Bundle properties) throws RemoteException, Exception {
        getIRecognizer().setProperties(properties);
    }

    @Override
    protected void remoteClear() throws RemoteException, Exception {
        getIRecognizer().clear();
    }
}
