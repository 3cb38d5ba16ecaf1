/*
 * Declares the native entry points that the wrapper classes call, plus the translation of native
 * error codes into Java exceptions. Each call takes the engine handle first, then the handle of
 * the object it acts on. A wrapper such as Language checks the call's failure value (false, 0,
 * null or -1). It then passes the same engine handle to getErrorException, which fetches the error
 * code in a second native call and builds the exception the wrapper throws.
 */
package com.zensatro.im;

/**
 * The final class holding all the native methods, i.e. defined in the native library.
 */
final class NativeLibrary
{
	static final native boolean addStroke(long engineHandle, long recognizerHandle, float[] coordinates);

	static final native boolean addWordsToDictionary(long engineHandle, long dictionaryHandle, char[] words, int wordCount);

	static final native boolean cancel(long engineHandle, long recognizerHandle);

	static final native boolean commit(long engineHandle, long recognizerHandle);

	static final native long createDictionary(long engineHandle);

	static final native long createEngine(byte[] licence, String provisioning, String language);

	static final native long createLanguageManager(long engineHandle, String subdirectory, String resourcePath);

	static final native long createRecognizer(long engineHandle, long languageHandle, String modeName, String platform);

	static final native boolean destroyDictionary(long engineHandle, long dictionaryHandle);

	static final native void destroyEngine(long engineHandle);

	/**
	 * Takes the stub object rather than handles; NativeEventListenerStub calls it only while its
	 * callback field is nonzero.
	 */
	static final native boolean destroyEventListenerStub(NativeEventListenerStub eventListenerStub);

	/**
	 * Language.destroy treats false as failure and clears its handle to 0 only after this returns
	 * true.
	 */
	static final native boolean destroyLanguage(long engineHandle, long languageHandle);

	static final native boolean destroyLanguageManager(long engineHandle, long languageManagerHandle);

	static final native boolean destroyRecognizer(long engineHandle, long recognizerHandle);

	static final native boolean destroyResult(long engineHandle, long resultHandle);

	static final native boolean flowSync(long engineHandle, long recognizerHandle, int syncId);

	/**
	 * Private, so the raw code is reachable only through getErrorException; the value is compared
	 * against the voimErrorCode constants.
	 */
	private static final native int getError(long engineHandle);

	/**
	 * Builds the exception matching the last error reported by the native library.
	 * 
	 * @param engineHandle
	 *            the value of the native VOIMEngine structure's address
	 * @return the exception matching the reported error
	 */
	static final RuntimeException getErrorException(final long engineHandle)
	{
		// The code is read once and matched against each constant; exactly one exception is built
		// per call.
		final int error = getError(engineHandle);
		final RuntimeException e;
		switch (error)
		{
		// A failure value with no recorded error still yields an exception, so a caller's throw
		// statement never receives null.
		case NativeConstants.voimErrorCode.NO_ERROR:
			e = new InternalErrorException("No error reported by native library");
			break;
		case NativeConstants.voimErrorCode.INVALID_VALUE:
			e = new IllegalArgumentException("Illegal argument reported by native library");
			break;
		// This is how Language's index-based methods produce their declared
		// IndexOutOfBoundsException: the native call returns its error value and the wrapper
		// throws this.
		case NativeConstants.voimErrorCode.INVALID_INDEX:
			e = new IndexOutOfBoundsException("Index out-of-bounds reported by native library");
			break;
		case NativeConstants.voimErrorCode.INVALID_OPERATION:
			e = new IllegalStateException("Illegal state reported by native library");
			break;
		// This is the package's NativeException subclass, not java.lang.OutOfMemoryError, so it is
		// unchecked and catchable as a RuntimeException.
		case NativeConstants.voimErrorCode.OUT_OF_MEMORY:
			e = new OutOfMemoryException("Memory allocation failure reported by native library");
			break;
		case NativeConstants.voimErrorCode.IO_FAILURE:
			e = new IOFailureException("I/O failure reported by native library");
			break;
		case NativeConstants.voimErrorCode.INTERNAL_ERROR:
			e = new InternalErrorException("Internal error reported by native library");
			break;
		// Unrecognised codes keep their number in the message, for example code 5 gives "Unknown
		// error reported by native library: #5".
		default:
			e = new InternalErrorException("Unknown error reported by native library: #"
					+ error);
			break;
		}
		// The exception is returned rather than thrown, so each caller writes throw at the call
		// site and the compiler sees that branch end.
		return e;
	}

	static final native int getItemCandidateCompletedOffset(long engineHandle, long resultHandle, int itemIndex, int candidateIndex);

	static final native int getItemCandidateCount(long engineHandle, long resultHandle, int itemIndex);

	static final native String getItemCandidateLabel(long engineHandle, long resultHandle, int itemIndex, int candidateIndex);

	static final native int getItemCandidatePredictedOffset(long engineHandle, long resultHandle, int itemIndex, int candidateIndex);

	static final native float getItemCandidateScore(long engineHandle, long resultHandle, int itemIndex, int candidateIndex);

	static final native int getItemCount(long engineHandle, long resultHandle);

	static final native int getItemInkElementCount(long engineHandle, long resultHandle, int itemIndex);

	static final native int getItemInkElementFirstPoint(long engineHandle, long resultHandle, int itemIndex, int elementIndex);

	static final native int getItemInkElementFirstStroke(long engineHandle, long resultHandle, int itemIndex, int elementIndex);

	static final native int getItemInkElementLastPoint(long engineHandle, long resultHandle, int itemIndex, int elementIndex);

	static final native int getItemInkElementLastStroke(long engineHandle, long resultHandle, int itemIndex, int elementIndex);

	/**
	 * LanguageManager.getLanguage treats 0 as failure and otherwise wraps the value in a new
	 * Language.
	 */
	static final native long getLanguage(long engineHandle, long languageManagerHandle, String languageName);

	/**
	 * A null result is passed through by Language.getAttribute as "attribute not defined", not
	 * treated as an error.
	 */
	static final native String getLanguageAttribute(long engineHandle, long languageHandle, String attributeName);

	/**
	 * The language-name list's size() treats -1 as failure.
	 */
	static final native int getLanguageCount(long engineHandle, long languageManagerHandle);

	static final native String getLanguageFileName(long engineHandle, long languageHandle);

	static final native String getLanguageModeAttribute(long engineHandle, long languageHandle, int modeIndex, String attributeName);

	static final native int getLanguageModeCount(long engineHandle, long languageHandle);

	/**
	 * Language uses the result directly as an index into InputType.values(), so that enum's order
	 * must match voInputType 0 to 2; -1 means error.
	 */
	static final native int getLanguageModeInputType(long engineHandle, long languageHandle, int modeIndex);

	static final native String getLanguageModeNameAt(long engineHandle, long languageHandle, int modeIndex);

	/**
	 * Likewise indexed into ResultItemType.values(); CHARACTER is 0, WORD is 1 and -1 is the error
	 * value.
	 */
	static final native int getLanguageModeResultItemType(long engineHandle, long languageHandle, int modeIndex);

	static final native String getLanguageName(long engineHandle, long languageHandle);

	/**
	 * A null name signals failure to the language-name list's get().
	 */
	static final native String getLanguageNameAt(long engineHandle, long languageManagerHandle, int languageIndex);

	static final native long getResult(long engineHandle, long recognizerHandle, boolean waitCompletion, boolean withAlternativeWords);

	static final native boolean initEventListenerStub(NativeEventListenerStub eventListenerStub);

	/**
	 * Returns a voYesNo int rather than a boolean so that the error value -1 can be told apart
	 * from NO.
	 */
	static final native int isLanguageModeUsingUserDictionary(long engineHandle, long languageHandle, int modeIndex);

	static final native int isResultIntermediate(long engineHandle, long resultHandle);

	static final native boolean newInputItem(long engineHandle, long recognizerHandle);

	private NativeLibrary()
	{
		// Prevent instantiation of the final class.
	}

	static final native boolean refreshLanguageList(long engineHandle, long languageManagerHandle);

	static final native boolean setMode(long engineHandle, long recognizerHandle, String modeName, String languagePath);

	static final native boolean setNotificationCallback(long engineHandle, long recognizerHandle, long eventListenerStub,
			long callback);

	static final native boolean setPositionAndScaleIndicator(long engineHandle, long recognizerHandle, float xPosition, float yPosition,
			float scale);

	static final native boolean setUserDictionary(long engineHandle, long recognizerHandle, long dictionaryHandle);
}
