package com.zensatro.im;

/**
 * The event listener stub used internally to call the native callback functions and transmit their parameters to the
 * EventListener class.
 */
class NativeEventListenerStub
{
	/**
	 * The parent Recognizer.
	 */
	private final Recognizer recognizer;

	/**
	 * The EventListener which methods will be called by callback function.
	 */
	private EventListener eventListener;

	/**
	 * The address of the native callback function for the current callback parameter.
	 */
	long callback;

	/**
	 * The current callback parameter.
	 */
	long callbackUserParameter;

	/**
	 * Creates the stub.
	 * 
	 * @param recognier
	 *            the parent Recognizer
	 */
	NativeEventListenerStub(final Recognizer recognier)
	{
		// A callback of 0 means no native callback exists yet; init() and destroy() both test it.
		recognizer = recognier;
		eventListener = null;
		callback = 0;
		callbackUserParameter = 0;
	}

	/**
	 * Destroys the callback function.
	 */
	synchronized void destroy()
	{
		// This is synchronized like init(), so creating and tearing down the callback cannot
		// interleave.
		if (callback != 0)
			NativeLibrary.destroyEventListenerStub(this);
	}

	@Override
	protected void finalize() throws Throwable
	{
		destroy();
	}

	/**
	 * Gets the EventListener attached to this NativeEventListenerStub.
	 * 
	 * @return the EventListener attached to this NativeEventListenerStub
	 */
	synchronized EventListener getEventListener()
	{
		return eventListener;
	}

	/**
	 * Initializes this NativeEventListenerStub by creating its native callback function if not already done.
	 */
	synchronized void init()
	{
		// Nothing happens while a callback exists. A native failure surfaces as an unchecked
		// RuntimeException.
		if (callback == 0)
			if (!NativeLibrary.initEventListenerStub(this))
				throw new RuntimeException("failed to initialize NativeEventListenerStub");
	}

	/**
	 * Called by NativeLibrary when the EventListener's onAddStroke method is called.
	 * 
	 * @param itemCount
	 *            the number of items in this Result
	 * @param strokeCount
	 *            the number of strokes in this Result
	 */
	final void onAddStroke(final int itemCount, final int strokeCount, final boolean succeeded)
	{
		// The listener is read once through the synchronized getter, so a concurrent
		// setEventListener cannot swap it during dispatch. With no listener the event is dropped,
		// including any failure.
		final EventListener el = getEventListener();
		if (el != null)
			if (succeeded)
				el.onAddStroke(itemCount, strokeCount);
			else
				el.onAddStrokeFailed(itemCount, strokeCount, NativeLibrary.getErrorException(recognizer.engine.handle));
	}

	/**
	 * Called by NativeLibrary when the EventListener's onCancel method is called.
	 */
	final void onCancel(final boolean succeeded)
	{
		final EventListener el = getEventListener();
		if (el != null)
			if (succeeded)
				el.onCancel();
			else
				el.onCancelFailed(NativeLibrary.getErrorException(recognizer.engine.handle));
	}

	/**
	 * Called by NativeLibrary when the EventListener's onCommit method is called.
	 */
	final void onCommit(final boolean succeeded)
	{
		final EventListener el = getEventListener();
		if (el != null)
			if (succeeded)
				el.onCommit();
			else
				el.onCommitFailed(NativeLibrary.getErrorException(recognizer.engine.handle));
	}

	/**
	 * Called by NativeLibrary when the EventListener's onFlowSync method is called.
	 * 
	 * @param syncId
	 *            the sync ID of this flow event
	 */
	final void onFlowSync(final int syncId)
	{
		final EventListener el = getEventListener();
		if (el != null)
			el.onFlowSync(syncId);
	}

	/**
	 * Called by NativeLibrary when the EventListener's onNewInputItem method is called.
	 */
	final void onNewInputItem(final boolean succeeded)
	{
		final EventListener el = getEventListener();
		if (el != null)
			if (succeeded)
				el.onNewInputItem();
			else
				el.onNewInputItemFailed(NativeLibrary.getErrorException(recognizer.engine.handle));
	}

	/**
	 * Called by NativeLibrary when the EventListener's onRecognitionEnd method is called.
	 */
	final void onRecognitionEnd(final boolean succeeded)
	{
		final EventListener el = getEventListener();
		if (el != null)
			if (succeeded)
				el.onRecognitionEnd();
			else
				el.onRecognitionFailed(NativeLibrary.getErrorException(recognizer.engine.handle));
	}

	/**
	 * Called by NativeLibrary when the EventListener's onRecognitionProgress method is called.
	 * 
	 * @param rFillProgress
	 *            the progress value for recognition fill
	 * @param sFillProgress
	 *            the progress value for search fill
	 */
	final void onRecognitionProgress(final int rFillProgress, final int sFillProgress)
	{
		final EventListener el = getEventListener();
		if (el != null)
			el.onRecognitionProgress(rFillProgress, sFillProgress);
	}

	/**
	 * Called by NativeLibrary when the EventListener's onRecognitionStart method is called.
	 * 
	 * @param itemCount
	 *            the number of items on which recognition will be performed
	 * @param strokeCount
	 *            the number of strokes on which recognition will be performed
	 * @param pointCount
	 *            the number of points on which recognition will be performed
	 */
	final void onRecognitionStart(final int itemCount, final int strokeCount, final int pointCount)
	{
		final EventListener el = getEventListener();
		if (el != null)
			el.onRecognitionStart(itemCount, strokeCount, pointCount);
	}

	/**
	 * Called by NativeLibrary when the EventListener's onSetMode method is called.
	 * 
	 * @param languageHandle
	 *            the handle of the current Language
	 * @param modeIndex
	 *            the index of the mode
	 */
	final void onSetMode(final long languageHandle, final int modeIndex, final boolean succeeded)
	{
		final EventListener el = getEventListener();
		if (el != null)
		{
			// This is a temporary wrapper over the native language handle. It is destroyed in the
			// finally block even if the name lookup or the listener throws, so the listener must
			// not keep or use the Language after it returns.
			final Language language = new Language(recognizer.engine, languageHandle);
			try
			{
				// This is a native lookup; an invalid index throws before the listener is called.
				final String modeName = language.getModeNames().get(modeIndex);
				if (succeeded)
					el.onSetMode(language, modeName);
				else
					el.onSetModeFailed(language, modeName, NativeLibrary.getErrorException(recognizer.engine.handle));
			}
			finally
			{
				language.destroy();
			}
		}
	}

	/**
	 * Called by NativeLibrary when the EventListener's onSetPositionAndScaleIndicator method is called.
	 * 
	 * @param x
	 *            the X coordinate
	 * @param y
	 *            the Y coordinate
	 * @param scale
	 *            the scale
	 */
	final void onSetPositionAndScaleIndicator(final float x, final float y, final float scale, final boolean succeeded)
	{
		final EventListener el = getEventListener();
		if (el != null)
			if (succeeded)
				el.onSetPositionAndScaleIndicator(x, y, scale);
			else
				el.onSetPositionAndScaleIndicatorFailed(x, y, scale, NativeLibrary.getErrorException(recognizer.engine.handle));
	}

	/**
	 * Called by NativeLibrary when the EventListener's onSetUserDictionary method is called.
	 * 
	 * @param dictionaryHandle
	 *            the handle of the current Dictionary
	 */
	final void onSetUserDictionary(final long dictionaryHandle, final boolean succeeded)
	{
		final EventListener el = getEventListener();
		if (el != null)
		{
			Dictionary dictionary = null;
			try
			{
				// A handle of 0 means no dictionary, and the listener then receives null.
				if (dictionaryHandle != 0)
					dictionary = new Dictionary(recognizer.engine, dictionaryHandle);
				if (succeeded)
					el.onSetUserDictionary(dictionary);
				else
					el.onSetUserDictionaryFailed(dictionary, NativeLibrary.getErrorException(recognizer.engine.handle));
			}
			finally
			{
				// The wrapper is destroyed after the listener returns, so the listener must not
				// keep it.
				if (dictionary != null)
					dictionary.destroy();
			}
		}
	}

	/**
	 * Sets the EventListener for this NativeEventListenerStub.
	 * 
	 * @param listener
	 *            the EventListener for this NativeEventListenerStub
	 */
	synchronized void setEventListener(final EventListener listener)
	{
		eventListener = listener;
	}
}
