package com.zensatro.myscript.inksearch;

/**
 * This exception should be thrown when attempting to search with a query that hasn't been set.
 * 
 */
public final class MissingQueryException extends RuntimeException {
	/**
	 * Extends RuntimeException, so search calls can throw it without declaring it and callers are
	 * not forced to catch it.
	 */
	private static final long serialVersionUID = 1L;

	public MissingQueryException() {
		super();
	}
	
	public MissingQueryException(String message) {
		super(message);
	}
	
	public MissingQueryException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public MissingQueryException(Throwable cause) {
		super(cause);
	}
}
