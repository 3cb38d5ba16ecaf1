/*
 * Reads a find result's global score and an iterator over its occurrences by calling two native
 * interface functions. Each method rejects a null target and looks up the interface handle from
 * the engine and target native references. It then puts both references into a fresh GetParameters
 * list and invokes the function by its index. A bad return value (a negative score or a zero
 * reference) makes the method call Library.getError for that engine. Nothing is cached, so every
 * call looks up the interface again.
 */
package com.zensatro.myscript.internal.inksearch;

import com.zensatro.myscript.engine.Engine;
import com.zensatro.myscript.engine.EngineObject;
import com.zensatro.myscript.engine.InvalidOperationException;
import com.zensatro.myscript.engine.LimitExceededException;
import com.zensatro.myscript.inksearch.OccurrenceIterator;
import com.zensatro.myscript.internal.engine.EngineObjectFactory;
import com.zensatro.myscript.internal.engine.Library;
import com.zensatro.myscript.internal.engine.ParameterList;

public final class IFindResultInvoker {
	private static final int GET_GLOBAL_SCORE;
	private static final int GET_OCCURRENCES;
	/**
	 * Identifier of the find-result interface, resolved once when the class loads and used for
	 * every interface lookup.
	 */
	private static final int IFACE;

	static {
		IFACE = VO_INKSEARCH_I.VO_IFindResult.getValue();
		// Function indices within the interface: 0 reads the score and 1 returns the occurrence
		// iterator.
		GET_GLOBAL_SCORE = 0;
		GET_OCCURRENCES = 1;
	}

	public final float getGlobalScore(EngineObject object)
			throws NullPointerException, IllegalStateException,
			InvalidOperationException {
		if (object == null) {
			throw new NullPointerException(
					"invalid target: null is not allowed");
		}

		long engineReference = object.getEngine().getNativeReference();
		long targetReference = object.getNativeReference();
		long interfaceHandle = Library.getInterface(engineReference, targetReference,
				IFACE);
		// A new argument list per call keeps concurrent calls from sharing native arguments.
		IFindResultInvoker.GetParameters getParameters = new IFindResultInvoker.GetParameters();
		getParameters.engine.set(engineReference);
		getParameters.target.set(targetReference);

		float score = Library.invokeFloatInterfaceFunction(engineReference, interfaceHandle,
				GET_GLOBAL_SCORE, getParameters);

		// a negative score signals a native error
		if (score < 0.0F) {
			Library.getError(engineReference);
		}

		return score;
	}

	public final OccurrenceIterator getOccurrences(
			EngineObject object)
			throws NullPointerException, IllegalStateException,
			InvalidOperationException, LimitExceededException {
		if (object == null) {
			throw new NullPointerException(
					"invalid target: null is not allowed");
		}

		Engine engine = object.getEngine();
		long engineReference = engine.getNativeReference();
		long targetReference = object.getNativeReference();
		long interfaceHandle = Library.getInterface(engineReference,
				targetReference, IFACE);
		IFindResultInvoker.GetParameters getParameters = new IFindResultInvoker.GetParameters();
		getParameters.engine.set(engineReference);
		getParameters.target.set(targetReference);

		long resultReference = Library.invokeLongInterfaceFunction(engineReference,
				interfaceHandle, GET_OCCURRENCES, getParameters);
		if (resultReference == 0L) {
			Library.getError(engineReference);
		}

		// Only evaluated when assertions are enabled; it checks the native type matches the
		// constant used for the wrapper and cast below.
		assert (VO_INKSEARCH_T.VO_OccurrenceIterator.getValue() == Library
				.getType(engineReference, resultReference));

		return (OccurrenceIterator) EngineObjectFactory.create(engine,
				VO_INKSEARCH_T.VO_OccurrenceIterator.getValue(), resultReference);
	}

	/**
	 * The engine and target references are the only arguments both functions take, so one list
	 * type serves both.
	 */
	private static final class GetParameters extends ParameterList {
		final ParameterList.OpaquePointer engine = new ParameterList.OpaquePointer();
		final ParameterList.OpaquePointer target = new ParameterList.OpaquePointer();

		public GetParameters() {
		}
	}
}
