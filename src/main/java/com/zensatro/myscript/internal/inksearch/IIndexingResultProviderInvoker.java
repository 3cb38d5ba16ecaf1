/*
 * Gets the index produced by an indexing result provider through the native interface function at
 * index 0. The flow is the same as the other result providers: a null check, an interface lookup,
 * a parameter list carrying the engine and target references, then a call returning a native
 * reference. Unlike the find-result provider, this class passes the factory the type the native
 * object reports rather than a fixed constant, then casts the wrapper to Index.
 */
package com.zensatro.myscript.internal.inksearch;

import com.zensatro.myscript.engine.Engine;
import com.zensatro.myscript.engine.EngineObject;
import com.zensatro.myscript.engine.InvalidOperationException;
import com.zensatro.myscript.engine.LimitExceededException;
import com.zensatro.myscript.inksearch.Index;
import com.zensatro.myscript.internal.engine.EngineObjectFactory;
import com.zensatro.myscript.internal.engine.Library;
import com.zensatro.myscript.internal.engine.ParameterList;

public final class IIndexingResultProviderInvoker {
	private static final int GET_RESULT = 0;
	private static final int IFACE;

	static {
		IFACE = VO_INKSEARCH_I.VO_IIndexingResultProvider.getValue();
	}

	public final Index getResult(EngineObject object)
			throws NullPointerException, IllegalStateException,
			InvalidOperationException, LimitExceededException {
		if (object == null) {
			throw new NullPointerException(
					"invalid target: null is not allowed");
		}

		GetResultParameters getResultParameters = new GetResultParameters();
		Engine engine = object.getEngine();
		long engineReference = engine.getNativeReference();
		long targetReference = object.getNativeReference();
		long interfaceHandle = Library.getInterface(engineReference,
				targetReference, IFACE);
		getResultParameters.engine.set(engineReference);
		getResultParameters.target.set(targetReference);

		long resultReference = Library.invokeLongInterfaceFunction(engineReference,
				interfaceHandle, GET_RESULT, getResultParameters);
		// A zero reference means no index was returned, and the engine's error is fetched.
		if (resultReference == 0L) {
			Library.getError(engineReference);
		}

		// Reading the type at run time lets the factory build whatever wrapper matches the
		// returned object; the cast below then requires that wrapper to be an Index.
		int type = Library.getType(engineReference, resultReference);

		return (Index) EngineObjectFactory.create(engine, type, resultReference);
	}

	private static final class GetResultParameters extends ParameterList {
		final ParameterList.OpaquePointer engine = new ParameterList.OpaquePointer();
		final ParameterList.OpaquePointer target = new ParameterList.OpaquePointer();

		public GetResultParameters() {
		}
	}
}
