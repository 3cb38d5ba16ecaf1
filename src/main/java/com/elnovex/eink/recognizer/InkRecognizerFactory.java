/*
 * Adapts a recognizer library to the Ink recognizer interfaces. createRecognizer gets a remote
 * factory once, installs its engine with the given context and returns an adaptor sharing that
 * factory. The adaptor lazily creates a background recognizer for streamed strokes and a simple
 * one for synchronous recognition, configures the character set on each, and wraps library
 * results, ranges and listener callbacks in adaptor types. dispose uninstalls the engine using the
 * context from the most recent createRecognizer call.
 */
package com.elnovex.eink.recognizer;

import android.content.Context;
import android.os.RemoteException;

import com.elnovex.recognizer.latest.BackgroundRecognizer;
import com.elnovex.recognizer.latest.EventListener;
import com.elnovex.recognizer.latest.InputRange;
import com.elnovex.recognizer.latest.Recognizer;
import com.elnovex.recognizer.latest.RecognizerFactory;
import com.elnovex.recognizer.latest.Result;
import com.elnovex.recognizer.latest.SimpleRecognizer;
import com.elnovex.recognizer.latest.helper.EmptyObject;
import com.elnovex.recognizer.latest.helper.FloatArrayStroke;
import com.elnovex.recognizer.latest.helper.RecognizerImplementations;

import java.io.IOException;
import java.util.List;

public class InkRecognizerFactory {
	private RecognizerFactory mActualFactory;
	private Context mContext;
	
	public InkRecognizer createRecognizer(Context context) {
		if(mActualFactory == null) {
			// Kept across calls; dispose clears it, so the next call fetches a new implementation.
			mActualFactory = RecognizerImplementations.getRemoteImplementation();
		}
		try {
			// Overwritten on every call, so dispose uninstalls with the last context passed in.
			mContext = context;
			mActualFactory.installEngine(context);
		} catch (IOException e) {
			// An install failure is only printed; an adaptor is still returned.
			e.printStackTrace();
		} 
		return new RecognizerAdaptor(mActualFactory);
	}
	
	public void dispose() {
		if(mActualFactory != null) {
			mActualFactory.uninstallEngine(mContext);
			mActualFactory = null;
			mContext = null;
		}
	}
	
	/**
	 * Each adaptor owns its two recognizers and the gesture flag; several adaptors may share one
	 * factory.
	 */
	private static final class RecognizerAdaptor implements InkRecognizer {
		private RecognizerFactory mFactory ;
		private BackgroundRecognizer mBackgroundRecognizer;
		private SimpleRecognizer mSimpleRecognizer;
		/**
		 * Starts true, so recognizers created before any setGestureSupport call include the
		 * gesture flags.
		 */
		private boolean mSupportGesture = true;
		
		public RecognizerAdaptor(RecognizerFactory gFactory) {
			mFactory = gFactory;
		}
		
		@Override
		public void setEventListener(InkEventListener listener) {
			// Creates the background recognizer on first use, and wraps the listener in a new
			// adaptor on every call.
			getBackgroundRecognizer().setEventListener(new EventListenerAdaptor(listener));
		}
		
		/**
		 * After a RemoteException this throws IllegalStateException and tries again on the next call.
		 */
		private BackgroundRecognizer getBackgroundRecognizer() {
			if(mBackgroundRecognizer == null) {
				try {
					mBackgroundRecognizer = mFactory.createBackgroundRecognizer();
					configRecognizer(mBackgroundRecognizer);
				} catch (RemoteException e) {
					e.printStackTrace();
					throw new IllegalStateException(e);
				}
			}
			
			return mBackgroundRecognizer;
		}
		
		
		/**
		 * Starts from the base value on each call, so turning gestures off drops those bits
		 * instead of leaving them set from before.
		 */
		private void configRecognizer(Recognizer recognizer) {
			// Base character set flags, plus the gesture flags when enabled
			int characterSets = 51838983;
			if(mSupportGesture) {
				characterSets = characterSets | 0x30;
			}
			recognizer.setCharacterSet(characterSets);
		}

	    @Override
	    public int addStroke(float[] stroke){
			getBackgroundRecognizer().addStroke(new FloatArrayStroke(stroke));
			// Each stroke is submitted right after it is added, and the value from submit is
			// returned unchanged.
			return getBackgroundRecognizer().submit();
	    }

	    @Override
	    public void clear(){
			getBackgroundRecognizer().clear();
	    }

	    @Override
	    public void stop(){
			getBackgroundRecognizer().cancel();
	    }

	    @Override
	    public InkResult recognizeSynchronous(List<float[]> strokes){
	    	SimpleRecognizer recognizer = getSimpleRecognizer();
	    	// Cleared first so strokes from an earlier synchronous call are not recognized again.
	    	recognizer.clear();
			// Passing an empty float[][] makes toArray return a float[][] sized to the list.
			FloatArrayStroke.addStrokesTo(recognizer, 
					strokes.toArray(EmptyObject.EMPTY_FLOAT_ARRAY_ARRAY));
			return new ResultAdaptor(recognizer.getResult());
	    }
	    
	    private SimpleRecognizer getSimpleRecognizer() {
	    	if(mSimpleRecognizer==null) {
	    		try {
	    			mSimpleRecognizer = mFactory.createSimpleRecognizer();
	    			configRecognizer(mSimpleRecognizer);
	    		} catch (RemoteException e) {
	    			e.printStackTrace();
	    			throw new IllegalStateException(e);
				}
	    	}
	    	return mSimpleRecognizer;
	    }
	    
	    @Override
	    public void setGestureSupport(boolean support){
	    	mSupportGesture = support;
	    	// Only recognizers that already exist are reconfigured; the others read the flag when
	    	// they are created.
	    	if(mBackgroundRecognizer != null) {
	    		configRecognizer(mBackgroundRecognizer);
	    	}
	    	if(mSimpleRecognizer != null){
	    		configRecognizer(mSimpleRecognizer);
	    	}
	    }

	    @Override
	    public void dispose(){
	    	if(mBackgroundRecognizer != null) {
	    		mBackgroundRecognizer.dispose();
	    		// Reset to null so the next call recreates and reconfigures the recognizer lazily.
	    		mBackgroundRecognizer = null;
	    	}
	    	if(mSimpleRecognizer != null) {
	    		mSimpleRecognizer.dispose();
	    		mSimpleRecognizer = null;
	    	}
	    }

	    private static final class ResultAdaptor implements InkResult {
	    	private Result mResult;
	    	public ResultAdaptor(Result result) {
	    		mResult = result;
	    	}

	    	@Override
	    	public InkInputRange[] splitStrokesByCharacters() {
	    		InputRange[] inputRanges = mResult.splitStrokesByCharacters();
	    		int length = inputRanges.length;
	    		InkInputRange[] adaptors = new InkInputRange[length];
	    		for(int i=0; i<length; i++) {
	    			// Each library range is wrapped in its own adaptor, keeping the order and
	    			// length.
	    			adaptors[i] = new InputRangeAdaptor(inputRanges[i]);
	    		}
	    		return adaptors;
	    	}

	    	@Override
	    	public String[] getCharCandidates(int whichChar) {
	    		// whichChar indexes straight into the candidate table, so a value outside it
	    		// throws ArrayIndexOutOfBoundsException.
	    		return mResult.getCharCandidates()[whichChar];
	    	}

	    	@Override
	    	public String getBestResult() {
	    		return mResult.getBestCandidate();
	    	}
	    }
	    
	    private static final class EventListenerAdaptor implements EventListener {
	    	private InkEventListener mActualListener;
	    	public EventListenerAdaptor(InkEventListener listener) {
	    		mActualListener = listener;
	    	}

	    	@Override
	    	public void onCancel(int sessionID) {
	    		mActualListener.onCancel(sessionID);
	    	}

	    	@Override
	    	public void onComplete(int sessionID, Result result) {
	    		// The library result is wrapped so the listener only ever sees InkResult.
	    		mActualListener.onComplete(sessionID, new ResultAdaptor(result));
	    	}
	    }

	    /**
	     * Each of the four getters forwards with argument 0, so no other index of the wrapped
	     * range can be reached through this type.
	     */
	    private static final class InputRangeAdaptor implements InkInputRange {
	    	private InputRange mInputRange;
	    	public InputRangeAdaptor(InputRange inputRange) {
	    		mInputRange = inputRange;
	    	}

	    	@Override
	    	public int getStartStroke() {
	    		return mInputRange.getStartStroke(0);
	    	}

	    	@Override
	    	public int getEndStroke() {
	    		return mInputRange.getEndStroke(0);
	    	}

	    	@Override
	    	public int getStartPoint() {
	    		return mInputRange.getStartPoint(0);
	    	}

	    	@Override
	    	public int getEndPoint() {
	    		return mInputRange.getEndPoint(0);
	    	}

	    }

	}
}
