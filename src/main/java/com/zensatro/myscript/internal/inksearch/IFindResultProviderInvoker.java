/*
 * Gets the find result held by a result-provider object through a single native interface function
 * at index 0. The target is checked for null and its interface handle is looked up. The engine and
 * target references are packed into a parameter list, and the function returns a native reference.
 * A zero reference triggers Library.getError; any other reference is wrapped as a FindResult
 * through EngineObjectFactory.
 */
package com.zensatro.myscript.internal.inksearch;

import com.zensatro.myscript.engine.Engine;
import com.zensatro.myscript.engine.EngineObject;
import com.zensatro.myscript.engine.InvalidOperationException;
import com.zensatro.myscript.engine.LimitExceededException;
import com.zensatro.myscript.inksearch.FindResult;
import com.zensatro.myscript.internal.engine.EngineObjectFactory;
import com.zensatro.myscript.internal.engine.Library;
import com.zensatro.myscript.internal.engine.ParameterList;

public final class IFindResultProviderInvoker {
	private static final int GET_RESULT;
	private static final int IFACE;

	static {
		IFACE = VO_INKSEARCH_I.VO_IFindResultProvider.getValue();
		GET_RESULT = 0;
	}

	public final FindResult getResult(EngineObject object)
			throws NullPointerException, IllegalStateException,
			InvalidOperationException, LimitExceededException {
		if (object == null) {
			throw new NullPointerException(
					"invalid target: null is not allowed");
		}

		// The Engine object is kept because the factory needs it, not just its native reference.
		Engine engine = object.getEngine();
		long engineReference = engine.getNativeReference();
		long targetReference = object.getNativeReference();
		long interfaceHandle = Library.getInterface(engineReference,
				targetReference, IFACE);
		IFindResultProviderInvoker.GetResultParameters getResultParameters = new IFindResultProviderInvoker.GetResultParameters();
		getResultParameters.engine.set(engineReference);
		getResultParameters.target.set(targetReference);

		long resultReference = Library.invokeLongInterfaceFunction(engineReference,
				interfaceHandle, GET_RESULT, getResultParameters);
		if (resultReference == 0L) {
			Library.getError(engineReference);
		}

		// With assertions enabled, this confirms the native object is of the find-result type
		// before the fixed type constant is used for wrapping.
		assert (VO_INKSEARCH_T.VO_FindResult.getValue() == Library.getType(
				engineReference, resultReference));

		// The factory is given the fixed find-result type, so the cast matches the wrapper it
		// builds.
		return (FindResult) EngineObjectFactory.create(engine,
				VO_INKSEARCH_T.VO_FindResult.getValue(), resultReference);
	}

	private static final class GetResultParameters extends ParameterList {
		final ParameterList.OpaquePointer engine = new ParameterList.OpaquePointer();
		final ParameterList.OpaquePointer target = new ParameterList.OpaquePointer();

		public GetResultParameters() {
		}
	}
}
