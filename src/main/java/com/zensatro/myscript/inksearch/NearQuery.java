/*
 * Builds a native near-query object that combines two existing queries owned by one engine. The
 * static create method checks its arguments, fills a binary initializer with both sub-queries'
 * native references, asks the native library to create the object under the engine, then wraps the
 * returned handle.
 */
package com.zensatro.myscript.inksearch;

import com.zensatro.myscript.engine.Engine;
import com.zensatro.myscript.engine.InvalidObjectException;
import com.zensatro.myscript.engine.LimitExceededException;
import com.zensatro.myscript.engine.OutOfMemoryException;
import com.zensatro.myscript.internal.engine.Library;
import com.zensatro.myscript.internal.engine.Pointer;
import com.zensatro.myscript.internal.inksearch.VO_INKSEARCH_T;
import com.zensatro.myscript.internal.inksearch.voBinaryQueryInitializer;

/**
 * The {@code NearQuery} class represents ink search queries that describe desired ink search documents in boolean terms.
 * 
 */
public final class NearQuery extends Query {

	/**
	 * Package-private, so callers outside this package obtain instances through create, with a
	 * handle issued by the native library.
	 */
	NearQuery(Engine parentEngine, long nativeReference) throws NullPointerException, IllegalArgumentException {
		super(parentEngine, nativeReference);
	}

	public final static NearQuery create(Engine parentEngine, Query query1, Query query2) 
		throws NullPointerException, IllegalStateException, InvalidObjectException, LimitExceededException, OutOfMemoryException {
		// check arguments consistancy
		if (parentEngine == null) {
			throw new NullPointerException("invalid parent engine: null is not allowed");
		}
		// The null checks run before the engine checks, because calling getEngine() on a null
		// query would fail without these messages.
		if (query1 == null) {
			throw new NullPointerException("invalid first query: null is not allowed");
		}
		if (query2 == null) {
			throw new NullPointerException("invalid second query: null is not allowed");
		}
		// Reference comparison: each sub-query must belong to this exact Engine instance.
		if (query1.getEngine() != parentEngine) {
			throw new InvalidObjectException("invalid first query: parent engine mismatch");
		}
		if (query2.getEngine() != parentEngine) {
			throw new InvalidObjectException("invalid second query: parent engine mismatch");
		}
		
		// create the underlying native initializer
		final voBinaryQueryInitializer initializer = new voBinaryQueryInitializer();

		// Only the long native handles are copied into the initializer.
		initializer.query1.set(query1.getNativeReference());
		initializer.query2.set(query2.getNativeReference());

		// create reference
		final long nativeReference = Library.createObject(parentEngine.getNativeReference(),
		                                                  VO_INKSEARCH_T.VO_NearQuery.getValue(),
		                                                  new Pointer(initializer));

		return new NearQuery(parentEngine, nativeReference);
	}
}
