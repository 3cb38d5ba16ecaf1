package com.zensatro.myscript.inksearch;

import com.zensatro.myscript.engine.Engine;
import com.zensatro.myscript.engine.LimitExceededException;
import com.zensatro.myscript.engine.OutOfMemoryException;
import com.zensatro.myscript.internal.engine.Library;
import com.zensatro.myscript.internal.inksearch.VO_INKSEARCH_T;

/**
 * The {@code StructuredInputSlimIndexer} indexes structured ink input, i.e. ink input for
 * which input items aggregate the information of several input components.
 * 
 */
public final class StructuredInputSlimIndexer extends Indexer {

	StructuredInputSlimIndexer(Engine parentEngine, long nativeReference) throws NullPointerException, IllegalArgumentException {
		super(parentEngine, nativeReference);
	}

	/**
	 * No initializer is needed: the native object is created from the engine reference and the
	 * type id alone.
	 */
	public final static StructuredInputSlimIndexer create(Engine parentEngine) 
	throws NullPointerException, IllegalStateException, LimitExceededException, OutOfMemoryException {
		// check arguments consistancy
		if (parentEngine == null) {
			// Checked here so a null engine fails with a clear message rather than at
			// getNativeReference.
			throw new NullPointerException("invalid parent engine: null is not allowed");
		}
		
		// create reference
		final long nativeReference = Library.createObject(parentEngine.getNativeReference(),
		                                                  VO_INKSEARCH_T.VO_StructuredInputSlimIndexer.getValue());

		return new StructuredInputSlimIndexer(parentEngine, nativeReference);
	}

}
