package com.zensatro.im;

import java.util.AbstractList;
import java.util.List;

/**
 * A manager that is responsible for the loading and lifetime management of Languages.
 * 
 * The list of available languages can be obtained using the getLanguageNames() method. Individual languages can be
 * obtained using the getLanguage() method.
 * 
 * The current language list can be refreshed by calling the refreshLanguageList() method.
 */
public final class LanguageManager
{
	/**
	 * The parent Engine.
	 */
	private final Engine engine;

	/**
	 * The native LanguageManagerHandle structure's address.
	 */
	long handle;

	/**
	 * The unmodifiable list of language names.
	 */
	private List<String> languageNames = new AbstractList<String>()
	{
		// Each call goes to the native library, so the names change after refreshLanguageList()
		// without a new list being fetched.
		@Override
		public String get(final int index)
		{
			engine.checkNotDestroyed();
			checkNotDestroyed();
			final String name = NativeLibrary.getLanguageNameAt(engine.handle, handle, index);
			if (name == null)
				throw NativeLibrary.getErrorException(engine.handle);
			return name;
		}

		@Override
		public int size()
		{
			engine.checkNotDestroyed();
			checkNotDestroyed();
			final int languageCount = NativeLibrary.getLanguageCount(engine.handle, handle);
			// -1 is the native failure marker for the language count.
			if (languageCount == -1)
				throw NativeLibrary.getErrorException(engine.handle);
			return languageCount;
		}
	};

	/**
	 * Constructor.
	 * 
	 * @param engin
	 *            the parent Engine
	 * @param handler
	 *            the value of the native LanguageManagerHandle structure's address
	 */
	LanguageManager(final Engine engin, final long handler)
	{
		this.engine = engin;
		this.handle = handler;
	}

	/**
	 * Ensures that this LanguageManager has not been destroyed.
	 * 
	 * @throws IllegalStateException
	 *             if this LanguageManager is destroyed
	 */
	void checkNotDestroyed() throws IllegalStateException
	{
		if (handle == 0)
			throw new IllegalStateException("object destroyed");
	}

	/**
	 * Destroys this LanguageManager.
	 * 
	 * Calling this method multiple times on the same LanguageManager has no effect.
	 * 
	 * @throws NativeException
	 *             if either this LanguageManager's parent Engine or this LanguageManager has been unexpectedly
	 *             destroyed
	 */
	public final void destroy() throws NativeException, IllegalStateException
	{
		// Repeated calls do nothing. The handle is cleared only after the native destroy succeeds.
		if (handle != 0)
		{
			engine.checkNotDestroyed();
			if (!NativeLibrary.destroyLanguageManager(engine.handle, handle))
				throw NativeLibrary.getErrorException(engine.handle);
			handle = 0;
		}
	}

	/**
	 * This is a fallback on garbage collection; exceptions thrown here are discarded by the
	 * finalizer.
	 */
	@Override
	protected void finalize() throws Throwable
	{
		destroy();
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
	 * Gets a Language from its default name.
	 * 
	 * @param name
	 *            the name of the Language
	 * @return the Language with the specified name
	 * @throws NullPointerException
	 *             if the specified name is null.
	 * @throws IllegalArgumentException
	 *             if the specified name is empty.
	 * @throws NativeException
	 *             if either this LanguageManager's parent Engine or this LanguageManager has been unexpectedly
	 *             destroyed
	 * @throws IllegalStateException
	 *             if this LanguageManager is destroyed
	 * @see #refreshLanguageList() for the case of a new language to be loaded at run-time
	 */
	public Language getLanguage(final String name) throws NullPointerException, NativeException, IllegalStateException
	{
		if (name == null)
			throw new NullPointerException("invalid argument: name is null");
		if (name.length() == 0)
			throw new IllegalArgumentException("invalid argument: name is empty");
		engine.checkNotDestroyed();
		checkNotDestroyed();
		final long handler = NativeLibrary.getLanguage(engine.handle, handle, name);
		// A handle of 0 means the native lookup failed.
		if (handler == 0)
			throw NativeLibrary.getErrorException(engine.handle);
		// Every call returns a new Language that owns its own native handle. The caller should
		// call destroy() on it; otherwise the native handle is released only when the Language is
		// finalized.
		return new Language(engine, handler);
	}

	/**
	 * Gets the unmodifiable list of the names of all the handwriting recognition languages that are currently
	 * available.
	 * 
	 * @return the unmodifiable list of the names of all the handwriting recognition languages that are currently
	 *         available
	 * @see #refreshLanguageList() for the case of one of these languages to be updated at run-time
	 */
	public List<String> getLanguageNames()
	{
		// No destroyed check is made here; the list's get and size check on each access.
		return languageNames;
	}

	/**
	 * Queries whether this LanguageManager has been destroyed.
	 * 
	 * @return <code>true</code> if this LanguageManager has been destroyed
	 */
	public final boolean isDestroyed()
	{
		return handle == 0;
	}

	/**
	 * Updates the list of the usable handwriting recognition languages.
	 * 
	 * @throws NativeException
	 *             if either this LanguageManager's parent Engine or this LanguageManager has been unexpectedly
	 *             destroyed
	 * @throws IllegalStateException
	 *             if this LanguageManager is destroyed
	 * @see #getLanguageNames()
	 */
	public void refreshLanguageList() throws NativeException, IllegalStateException
	{
		engine.checkNotDestroyed();
		checkNotDestroyed();
		if (!NativeLibrary.refreshLanguageList(engine.handle, handle))
			throw NativeLibrary.getErrorException(engine.handle);
	}
}
