package com.zensatro.myscript.inksearch;

/**
 * This exception should be thrown when attempting to search an indexer that hasn't been set.
 * 
 */
public final class MissingIndexException extends RuntimeException {
	/**
	 * Extends RuntimeException, so search calls can throw it without declaring it and callers are
	 * not forced to catch it.
	 */
	private static final long serialVersionUID = 1L;

	public MissingIndexException() {
		super();
	}
	
	public MissingIndexException(String message) {
		super(message);
	}
	
	public MissingIndexException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public MissingIndexException(Throwable cause) {
		super(cause);
	}
}
