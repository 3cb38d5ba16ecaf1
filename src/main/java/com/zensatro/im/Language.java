package com.zensatro.im;

import java.util.AbstractList;
import java.util.List;

/**
 * Represents a language, containing a list of modes.
 * 
 * A mode defines a grammar that describes a set of words, their associated labels and the shape of their ink
 * representation. It also indicates the characteristics of the ink which are relevant for the word in this mode.
 * 
 * The up-to-date list of available languages can be obtained by using the getLanguageNames() method and a given
 * language is getting using the getLanguage() method. They are both methods of the LanguageManager class.
 */
public final class Language
{
	/**
	 * The parent Engine.
	 */
	private final Engine engine;

	/**
	 * The native VOIMLanguage structure's address.
	 */
	long handle;

	/**
	 * The unmodifiable list of mode names.
	 */
	private List<String> modeNames = new AbstractList<String>()
	{
		// Each call asks the native library, so the list always shows the current native state and
		// holds no copy. A failing lookup returns null and becomes the exception for the engine's
		// last native error.
		@Override
		public String get(final int index)
		{
			// The engine is checked before this Language because both handles go into every native
			// call.
			engine.checkNotDestroyed();
			checkNotDestroyed();
			final String name = NativeLibrary.getLanguageModeNameAt(engine.handle, handle, index);
			if (name == null)
				throw NativeLibrary.getErrorException(engine.handle);
			return name;
		}

		@Override
		public int size()
		{
			engine.checkNotDestroyed();
			checkNotDestroyed();
			final int modeCount = NativeLibrary.getLanguageModeCount(engine.handle, handle);
			// -1 is the native failure marker; any other value is used as the mode count.
			if (modeCount == -1)
				throw NativeLibrary.getErrorException(engine.handle);
			return modeCount;
		}
	};

	/**
	 * Constructor.
	 * 
	 * @param engin
	 *            the parent Engine
	 * @param handler
	 *            the value of the native VOIMLanguage structure's address
	 */
	Language(final Engine engin, final long handler)
	{
		// The handle is not validated. A handle of 0 gives an object that is already in the
		// destroyed state.
		this.engine = engin;
		this.handle = handler;
	}

	/**
	 * Gets the index of a mode based on its name.
	 * 
	 * @param name
	 *            the name of the mode
	 * @return the index of the mode (or <code>-1</code> if there is no such mode)
	 * @throws NullPointerException
	 *             if the specified name is null.
	 * @throws IllegalArgumentException
	 *             if the specified name is empty.
	 */
	private final int getModeIndex(final String name) throws NullPointerException, IllegalArgumentException
	{
		if (name == null)
			throw new NullPointerException("invalid argument: name is null");
		if (name.length() == 0)
			throw new IllegalArgumentException("invalid argument: name is empty");
		// The size is read once. Each get is a native call, so a lookup costs one native call per
		// mode up to the match. With duplicate names, the first match wins.
		for (int i = 0, c = modeNames.size(); i < c; ++i)
			if (modeNames.get(i).equals(name))
				return i;
		// Callers treat -1 as "no such mode" and turn it into an IllegalArgumentException.
		return -1;
	}

	/**
	 * Ensures that this Language has not been destroyed.
	 * 
	 * @throws IllegalStateException
	 *             if the Language is destroyed
	 */
	final void checkNotDestroyed() throws IllegalStateException
	{
		// A handle of 0 is the destroyed marker, and only destroy() sets it.
		if (handle == 0)
			throw new IllegalStateException("object destroyed");
	}

	/**
	 * Destroys this Language.
	 * 
	 * Calling this method multiple times on the same Language has no effect.
	 * 
	 * @throws NativeException
	 *             if either this Language's parent Engine or this Language has been unexpectedly destroyed
	 */
	public final void destroy() throws NativeException, IllegalStateException
	{
		// The guard makes repeated calls a no-op. The handle is cleared only after the native
		// destroy succeeds, so a failed destroy leaves the object live and it can be called again.
		if (handle != 0)
		{
			engine.checkNotDestroyed();
			if (!NativeLibrary.destroyLanguage(engine.handle, handle))
				throw NativeLibrary.getErrorException(engine.handle);
			handle = 0;
		}
	}

	/**
	 * This runs when the object is garbage collected. Any exception thrown here, for example
	 * because the engine was destroyed first, is discarded by the finalizer.
	 */
	@Override
	protected void finalize() throws Throwable
	{
		destroy();
	}

	/**
	 * Gets a global attribute of this Language.
	 * 
	 * @param name
	 *            the name of the attribute to query
	 * @return the value of the specified attribute or <code>null</code> if this attribute is not defined
	 * @throws NullPointerException
	 *             if the specified name is null.
	 * @throws IllegalArgumentException
	 *             if the specified name is empty.
	 * @throws NativeException
	 *             if either this Language's parent Engine or this Language has been unexpectedly destroyed
	 * @throws IllegalStateException
	 *             if the Language is destroyed
	 */
	public final String getAttribute(final String name) throws NativeException, IllegalStateException
	{
		if (name == null)
			throw new NullPointerException("invalid argument: name is null");
		if (name.length() == 0)
			throw new IllegalArgumentException("invalid argument: name is empty");
		engine.checkNotDestroyed();
		checkNotDestroyed();
		// A null result means the attribute is not defined. It is returned as is instead of being
		// turned into an exception.
		return NativeLibrary.getLanguageAttribute(engine.handle, handle, name);
	}

	/**
	 * Gets the parent Engine.
	 * 
	 * @return the parent Engine
	 */
	public Engine getEngine()
	{
		return engine;
	}

	/**
	 * Gets the file name of this Language.
	 * 
	 * @return the file name of this Language
	 * @throws NativeException
	 *             if either this Language's parent Engine or this Language has been unexpectedly destroyed
	 * @throws IllegalStateException
	 *             if the Language is destroyed
	 */
	public final String getFileName() throws NativeException, IllegalStateException
	{
		engine.checkNotDestroyed();
		checkNotDestroyed();
		final String fileName = NativeLibrary.getLanguageFileName(engine.handle, handle);
		if (fileName == null)
			throw NativeLibrary.getErrorException(engine.handle);
		return fileName;
	}

	/**
	 * Gets a local attribute of a mode.
	 * 
	 * @param modeIndex
	 *            the index of the mode (from <code>0</code> to <code>getModeNames().size() - 1</code>)
	 * @param name
	 *            the name of the attribute to query
	 * @return the value of the specified attribute or <code>null</code> if this attribute is not defined
	 * @throws IndexOutOfBoundsException
	 *             if the mode index is invalid
	 * @throws NullPointerException
	 *             if the specified name is null.
	 * @throws IllegalArgumentException
	 *             if the specified name is empty.
	 * @throws NativeException
	 *             if either this Language's parent Engine or this Language has been unexpectedly destroyed
	 * @throws IllegalStateException
	 *             if the Language is destroyed
	 */
	public final String getModeAttribute(final int modeIndex, final String name) throws IndexOutOfBoundsException, NullPointerException,
			IllegalArgumentException, NativeException, IllegalStateException
	{
		if (name == null)
			throw new NullPointerException("invalid argument: attribute name is null");
		if (name.length() == 0)
			throw new IllegalArgumentException("invalid argument: attribute name is empty");
		engine.checkNotDestroyed();
		checkNotDestroyed();
		// The mode index is not range-checked here; the native call reports an invalid index.
		return NativeLibrary.getLanguageModeAttribute(engine.handle, handle, modeIndex, name);
	}

	/**
	 * Gets a local attribute of a mode.
	 * 
	 * @param modeName
	 *            the name of the mode
	 * @param attributeName
	 *            the name of the attribute to query
	 * @return the value of the specified attribute or <code>null</code> if this attribute is not defined
	 * @throws NullPointerException
	 *             if the specified mode name is null.
	 * @throws IllegalArgumentException
	 *             if the specified mode name is empty, or if there is no such mode.
	 * @throws NativeException
	 *             if either this Language's parent Engine or this Language has been unexpectedly destroyed
	 * @throws IllegalStateException
	 *             if the Language is destroyed
	 */
	public final String getModeAttribute(final String modeName, final String attributeName) throws NativeException,
			IllegalStateException
	{
		// getModeIndex rejects a null or empty name. Through modeNames.size() it also runs both
		// destroyed checks before the native call below.
		final int index = getModeIndex(modeName);
		if (index == -1)
			throw new IllegalArgumentException("no such mode: " + modeName);
		return NativeLibrary.getLanguageModeAttribute(engine.handle, handle, index, attributeName);
	}

	/**
	 * Gets the expected input type for a mode.
	 * 
	 * @param modeIndex
	 *            the index of the mode
	 * @return the expected input type for this mode
	 * @throws IndexOutOfBoundsException
	 *             if the mode index is invalid
	 * @throws NativeException
	 *             if either this Language's parent Engine or this Language has been unexpectedly destroyed
	 * @throws IllegalStateException
	 *             if the Language is destroyed
	 */
	public final InputType getModeInputType(final int modeIndex) throws IndexOutOfBoundsException, NativeException, IllegalStateException
	{
		engine.checkNotDestroyed();
		checkNotDestroyed();
		final int inputType = NativeLibrary.getLanguageModeInputType(engine.handle, handle, modeIndex);
		// ERR (-1) must be caught before indexing values(); otherwise values()[-1] would throw
		// ArrayIndexOutOfBoundsException.
		if (inputType == NativeConstants.voInputType.ERR)
			throw NativeLibrary.getErrorException(engine.handle);
		// The native value is used as an ordinal, so InputType must be declared in the same order
		// as the voInputType constants (0, 1, 2).
		return InputType.values()[inputType];
	}

	/**
	 * Gets the expected input type for a mode.
	 * 
	 * @param modeName
	 *            the name of the mode
	 * @return the expected input type for this mode
	 * @throws NullPointerException
	 *             if the specified mode name is null.
	 * @throws IllegalArgumentException
	 *             if the specified mode name is empty, or if there is no such mode.
	 * @throws NativeException
	 *             if either this Language's parent Engine or this Language has been unexpectedly destroyed
	 * @throws IllegalStateException
	 *             if the Language is destroyed
	 */
	public final InputType getModeInputType(final String modeName) throws NativeException, NullPointerException, IllegalArgumentException,
			IllegalStateException
	{
		final int index = getModeIndex(modeName);
		if (index == -1)
			throw new IllegalArgumentException("no such mode: " + modeName);
		return getModeInputType(index);
	}

	/**
	 * Gets the unmodifiable list of the mode names.
	 * 
	 * @return the unmodifiable list of the mode names
	 */
	public List<String> getModeNames()
	{
		// These checks run once, when the list is fetched. The list repeats them on every get and
		// size.
		engine.checkNotDestroyed();
		checkNotDestroyed();
		// The same live list instance is returned on every call; it is not a snapshot.
		return modeNames;
	}

	/**
	 * Gets the type of items that will be created by a mode.
	 * 
	 * @param modeIndex
	 *            the index of the mode
	 * @return the type of items that will be created by this mode
	 * @throws IndexOutOfBoundsException
	 *             if the mode index is invalid
	 * @throws NativeException
	 *             if either this Language's parent Engine or this Language has been unexpectedly destroyed
	 * @throws IllegalStateException
	 *             if the Language is destroyed
	 */
	public final ResultItemType getModeResultItemType(final int modeIndex) throws IndexOutOfBoundsException, NativeException,
			IllegalStateException
	{
		engine.checkNotDestroyed();
		checkNotDestroyed();
		final int resultItemType = NativeLibrary.getLanguageModeResultItemType(engine.handle, handle, modeIndex);
		if (resultItemType == NativeConstants.voResultItemType.ERR)
			throw NativeLibrary.getErrorException(engine.handle);
		// This is an ordinal mapping, so ResultItemType must be declared in voResultItemType order
		// (CHARACTER = 0, WORD = 1).
		return ResultItemType.values()[resultItemType];
	}

	/**
	 * Gets the type of items that will be created by a mode.
	 * 
	 * @param modeName
	 *            the name of the mode
	 * @return the type of items that will be created by this mode
	 * @throws NullPointerException
	 *             if the specified mode name is null.
	 * @throws IllegalArgumentException
	 *             if the specified mode name is empty, or if there is no such mode.
	 * @throws NativeException
	 *             if either this Language's parent Engine or this Language has been unexpectedly destroyed
	 * @throws IllegalStateException
	 *             if the Language is destroyed
	 */
	public final ResultItemType getModeResultItemType(final String modeName) throws NativeException, NullPointerException, IllegalArgumentException,
			IllegalStateException
	{
		final int index = getModeIndex(modeName);
		if (index == -1)
			throw new IllegalArgumentException("no such mode: " + modeName);
		return getModeResultItemType(index);
	}

	/**
	 * Gets the name of this Language.
	 * 
	 * @return the name of this Language
	 * @throws NativeException
	 *             if either this Language's parent Engine or this Language has been unexpectedly destroyed
	 * @throws IllegalStateException
	 *             if the Language is destroyed
	 */
	public final String getName() throws NativeException, IllegalStateException
	{
		engine.checkNotDestroyed();
		checkNotDestroyed();
		final String name = NativeLibrary.getLanguageName(engine.handle, handle);
		if (name == null)
			throw NativeLibrary.getErrorException(engine.handle);
		return name;
	}

	/**
	 * Indicates whether a mode exists.
	 * 
	 * @param modeName
	 *            the name of the mode
	 * @return <code>true</code> if the mode exists
	 * @throws NullPointerException
	 *             if the specified mode name is null.
	 * @throws IllegalArgumentException
	 *             if the specified mode name is empty.
	 */
	public final boolean hasMode(final String modeName) throws NullPointerException, IllegalArgumentException
	{
		// A null or empty name throws instead of returning false.
		return getModeIndex(modeName) != -1;
	}

	/**
	 * Queries whether this Language has been destroyed.
	 * 
	 * @return <code>true</code> if this Language has been destroyed
	 */
	public final boolean isDestroyed()
	{
		return handle == 0;
	}

	/**
	 * Indicates whether the user dictionaries are used by the specified mode.
	 * 
	 * @param modeIndex
	 *            the index of the mode
	 * @return <code>true</code> if the user dictionaries are used by this mode
	 * @throws IndexOutOfBoundsException
	 *             if the mode index is invalid
	 * @throws NativeException
	 *             if either this Language's parent Engine or this Language has been unexpectedly destroyed
	 * @throws IllegalStateException
	 *             if the Language is destroyed
	 */
	public final boolean isModeUsingUserDictionary(final int modeIndex) throws IndexOutOfBoundsException, NativeException, IllegalStateException
	{
		engine.checkNotDestroyed();
		checkNotDestroyed();
		final int yesNo = NativeLibrary.isLanguageModeUsingUserDictionary(engine.handle, handle, modeIndex);
		// The native answer has three states; ERR must be handled before the YES comparison.
		if (yesNo == NativeConstants.voYesNo.ERR)
			throw NativeLibrary.getErrorException(engine.handle);
		// Only YES gives true; NO and any other non-ERR value give false.
		return yesNo == NativeConstants.voYesNo.YES;
	}

	/**
	 * Indicates whether the user dictionaries are used by the specified mode.
	 * 
	 * @param modeName
	 *            the name of the mode
	 * @return <code>true</code> if the user dictionaries are used by this mode
	 * @throws NullPointerException
	 *             if the specified mode name is null.
	 * @throws IllegalArgumentException
	 *             if the specified mode name is empty, or if there is no such mode.
	 * @throws NativeException
	 *             if either this Language's parent Engine or this Language has been unexpectedly destroyed
	 * @throws IllegalStateException
	 *             if the Language is destroyed
	 */
	public final boolean isModeUsingUserDictionary(final String modeName) throws NativeException, IllegalStateException, NullPointerException,
			IllegalArgumentException
	{
		final int index = getModeIndex(modeName);
		if (index == -1)
			throw new IllegalArgumentException("no such mode: " + modeName);
		return isModeUsingUserDictionary(index);
	}
}
