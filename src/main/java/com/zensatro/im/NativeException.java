package com.zensatro.im;

/**
 * An error reported by the native API.
 */
public class NativeException extends RuntimeException
{
	/**
	 * Required by the serialization interface.
	 */
	static final long serialVersionUID = 1L;

	/**
	 * Creates a native exception.
	 * 
	 * @param message
	 *            the detailed message for this native exception
	 */
	public NativeException(final String message)
	{
		// This is unchecked, so API methods need not declare it. OutOfMemoryException extends it.
		super(message);
	}

	/**
	 * Creates a native exception.
	 * 
	 * @param message
	 *            the detailed message for this native exception
	 * @param cause
	 *            the cause of this native exception
	 */
	public NativeException(final String message, final Throwable cause)
	{
		super(message, cause);
	}
}
