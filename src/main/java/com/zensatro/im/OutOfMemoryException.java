package com.zensatro.im;

/**
 * An Out-of-Memory running error.
 */
public class OutOfMemoryException extends NativeException
{
	/**
	 * Required by the serialization interface.
	 */
	static final long serialVersionUID = 1L;

	/**
	 * Creates an out-of-memory exception.
	 * 
	 * @param message
	 *            the detailed message for this out-of-memory exception
	 */
	public OutOfMemoryException(final String message)
	{
		// This is a RuntimeException for native allocation failures, not
		// java.lang.OutOfMemoryError, so catch (Error) does not catch it.
		super(message);
	}

	/**
	 * Creates an out-of-memory exception.
	 * 
	 * @param message
	 *            the detailed message for this out-of-memory exception
	 * @param cause
	 *            the cause of this out-of-memory exception
	 */
	public OutOfMemoryException(final String message, final Throwable cause)
	{
		super(message, cause);
	}
}
