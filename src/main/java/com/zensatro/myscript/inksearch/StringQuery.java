package com.zensatro.myscript.inksearch;

import com.zensatro.myscript.engine.Charset;
import com.zensatro.myscript.engine.Engine;
import com.zensatro.myscript.engine.InvalidObjectException;
import com.zensatro.myscript.engine.LimitExceededException;
import com.zensatro.myscript.engine.OutOfMemoryException;
import com.zensatro.myscript.internal.engine.Int8;
import com.zensatro.myscript.internal.engine.Library;
import com.zensatro.myscript.internal.engine.Pointer;
import com.zensatro.myscript.internal.engine.voString;
import com.zensatro.myscript.internal.inksearch.VO_INKSEARCH_T;
import com.zensatro.myscript.internal.inksearch.voStringQueryInitializer;

import java.io.UnsupportedEncodingException;

/**
 * The {@code StringQuery} class represents queries that search for a word, a sequence of words, 
 * or the pattern that a sequence of words constitute.
 * 
 */
public final class StringQuery extends Query {

	/**
	 * Package-private, so callers outside the package use one of the create overloads.
	 */
	StringQuery(Engine parentEngine, long nativeReference) throws NullPointerException, IllegalArgumentException {
		super(parentEngine, nativeReference);
	}

	/**
	 * Creates a {@code StringQuery} object from a string of characters getting a specified engine.
	 * 
	 * @param parentEngine the parent engine
	 * @param charset the charset in which bytes will be interpreted
	 * @param bytes an array of bytes used as the query's string
	 * @param matchCase if {@code true} it will match the case of the search pattern
	 * @param matchAccent if {@code true} it will match the accentuation of the search pattern
	 * @param interpretWildcards if {@code true} it will interpret wildcard characters in the string
	 * @return the new {@code StringQuery} object
	 * @throws NullPointerException
	 * @throws IllegalStateException if the parent engine has been aborted or closed an unspecified time ago
	 * @throws InvalidObjectException if the engine and the charset do not match
	 */
	public final static StringQuery create(Engine parentEngine, Charset charset, byte[] bytes, 
	                                       boolean matchCase, boolean matchAccent, boolean interpretWildcards) 
		throws NullPointerException, IllegalStateException, InvalidObjectException, LimitExceededException, OutOfMemoryException {
		
		// check arguments consistancy
		if (parentEngine == null) {
			throw new NullPointerException("invalid parent engine: null is not allowed");
		}
		if (charset == null) {
			throw new NullPointerException("invalid charset: null is not allowed");
		}
		// This runs after the null check, so the engine comparison never dereferences a null
		// charset.
		if (charset.getEngine() != parentEngine) {
			throw new InvalidObjectException("invalid charset: parent engine mismatch");
		}
		if (bytes == null) {
			throw new NullPointerException("invalid string: null is not allowed");
		}
		// An empty array is rejected with IllegalArgumentException, which is unchecked.
		if (bytes.length == 0) {
			throw new IllegalArgumentException("invalid string: empty string is not allowed");
		}
		
		// create the underlying native initializer
		final voStringQueryInitializer initializer = new voStringQueryInitializer();

		final voString string = new voString();
		// The native string receives the bytes and their count. byteCount counts bytes, not
		// characters.
		string.bytes.set(Int8.newArray(bytes)[0]);
		string.byteCount.set(bytes.length);
		initializer.charset.set(charset.getNativeReference());
		initializer.string.set(string);
		// The native initializer takes the flags as the integers 0 or 1.
		initializer.matchCase.set(matchCase ? 1 : 0);
		initializer.matchAccent.set(matchAccent ? 1 : 0);
		initializer.interpretWilcards.set(interpretWildcards ? 1 : 0);

		// create reference
		final long nativeReference = Library.createObject(parentEngine.getNativeReference(),
		                                                  VO_INKSEARCH_T.VO_StringQuery.getValue(),
		                                                  new Pointer(initializer));

		return new StringQuery(parentEngine, nativeReference);
	}
	
	
	/**
	 * Creates a {@code StringQuery} object from a string of characters getting a specified engine.
	 * 
	 * @param parentEngine the parent engine
	 * @param str the string used as search pattern
	 * @param matchCase if {@code true} it will match the case of the search pattern
	 * @param matchAccent if {@code true} it will match the accentuation of the search pattern
	 * @param interpretWildcards if {@code true} it will interpret wildcard characters in the string
	 * @return the new {@code StringQuery} object
	 * @throws NullPointerException
	 * @throws IllegalStateException if the parent engine has been aborted or closed an unspecified time ago
	 */
	public final static StringQuery create(Engine parentEngine, String str, 
	                                       boolean matchCase, boolean matchAccent, boolean interpretWildcards) 
		throws NullPointerException, IllegalStateException, LimitExceededException, OutOfMemoryException {
		
		// check arguments consistancy
		if (parentEngine == null) {
			throw new NullPointerException("invalid parent engine: null is not allowed");
		}
		if (str == null) {
			throw new NullPointerException("invalid string: null is not allowed");
		}
		// Emptiness is checked on characters before encoding. A non-empty string always gives at
		// least one UTF-8 byte.
		if (str.length() == 0) {
			throw new IllegalArgumentException("invalid string: empty string is not allowed");
		}
		
		// create the underlying native initializer
		final voStringQueryInitializer initializer = new voStringQueryInitializer();

		final voString string = new voString();
		try {
			// byteCount is the UTF-8 length: "café" has 4 characters but encodes to 5 bytes.
			final byte[] bytes = str.getBytes("UTF-8");
			string.bytes.set(Int8.newArray(bytes)[0]);
			string.byteCount.set(bytes.length);
		}
		catch (UnsupportedEncodingException ex) {
			throw new AssertionError("i hate Java checked exceptions !");
		}
		initializer.string.set(string);
		initializer.matchCase.set(matchCase ? 1 : 0);
		initializer.matchAccent.set(matchAccent ? 1 : 0);
		initializer.interpretWilcards.set(interpretWildcards ? 1 : 0);

		// create reference
		final long nativeReference = Library.createObject(parentEngine.getNativeReference(),
		                                                  VO_INKSEARCH_T.VO_StringQuery.getValue(),
		                                                  new Pointer(initializer));

		return new StringQuery(parentEngine, nativeReference);
	}
	
}
