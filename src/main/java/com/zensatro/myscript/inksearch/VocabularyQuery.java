/*
 * Builds a native vocabulary query from a vocabulary resource owned by the same engine. The static
 * create method checks the engine and the vocabulary, puts the vocabulary's native handle into a
 * vocabulary-query initializer, asks the native library to create the object of this query type
 * under the engine, and wraps the resulting handle in a VocabularyQuery.
 */
package com.zensatro.myscript.inksearch;

import com.zensatro.myscript.engine.Engine;
import com.zensatro.myscript.engine.InvalidObjectException;
import com.zensatro.myscript.engine.LimitExceededException;
import com.zensatro.myscript.engine.NotCompiledException;
import com.zensatro.myscript.engine.OutOfMemoryException;
import com.zensatro.myscript.hwr.Vocabulary;
import com.zensatro.myscript.internal.engine.Library;
import com.zensatro.myscript.internal.engine.Pointer;
import com.zensatro.myscript.internal.inksearch.VO_INKSEARCH_T;
import com.zensatro.myscript.internal.inksearch.voVocabularyQueryInitializer;

/**
 * The {@code VocabularyQuery} class represents a query that searches sequences of words present in a vocabulary resource only.
 * 
 */
public final class VocabularyQuery extends Query {

	/**
	 * Package-private, so callers outside this package get instances from create, which supplies a
	 * handle issued by the native library.
	 */
	VocabularyQuery(Engine parentEngine, long nativeReference) throws NullPointerException, IllegalArgumentException {
		super(parentEngine, nativeReference);
	}

	public final static VocabularyQuery create(Engine parentEngine, Vocabulary vocabulary) 
		throws NullPointerException, IllegalStateException, InvalidObjectException, NotCompiledException, LimitExceededException, OutOfMemoryException {
		// check arguments consistancy
		if (parentEngine == null) {
			throw new NullPointerException("invalid parent engine: null is not allowed");
		}
		// This null check must precede the engine comparison, which calls getEngine() on the
		// vocabulary.
		if (vocabulary == null) {
			throw new NullPointerException("invalid vocabulary resource: null is not allowed");
		}
		// Identity comparison: the vocabulary must come from this exact Engine instance.
		if (parentEngine != vocabulary.getEngine()) {
			throw new InvalidObjectException("invalid vocabulary resource: parent engine mismatch");
		}
		
		// create the underlying native initializer
		final voVocabularyQueryInitializer initializer = new voVocabularyQueryInitializer();

		// Only the vocabulary's native handle goes into the initializer.
		initializer.vocabulary.set(vocabulary.getNativeReference());

		// create reference
		final long nativeReference = Library.createObject(parentEngine.getNativeReference(),
		                                                  VO_INKSEARCH_T.VO_VocabularyQuery.getValue(),
		                                                  new Pointer(initializer));

		return new VocabularyQuery(parentEngine, nativeReference);
	}
}
