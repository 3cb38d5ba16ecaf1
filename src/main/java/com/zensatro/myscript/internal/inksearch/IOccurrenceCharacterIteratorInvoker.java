/*
 * Adds two functions of the occurrence-character iterator interface to those inherited from
 * IIteratorInvoker: one reads a character's label and one reads its input range. Both use a
 * two-call pattern on one parameter list. The first call runs with a zero count and no buffer, and
 * the native side writes back the size it needs. Then an array of that size is allocated and
 * linked into the same structure, and the second call fills it. Either call returning false leads
 * to Library.getError. One label overload decodes the bytes as UTF-8; the other takes an engine
 * Charset and returns the raw bytes.
 */
package com.zensatro.myscript.internal.inksearch;

import com.zensatro.myscript.engine.Charset;
import com.zensatro.myscript.engine.EngineObject;
import com.zensatro.myscript.engine.InvalidObjectException;
import com.zensatro.myscript.engine.InvalidOperationException;
import com.zensatro.myscript.internal.engine.IIteratorInvoker;
import com.zensatro.myscript.internal.engine.Int8;
import com.zensatro.myscript.internal.engine.Library;
import com.zensatro.myscript.internal.engine.ParameterList;
import com.zensatro.myscript.internal.engine.voString;
import com.zensatro.myscript.internal.hwr.voInputRange;
import com.zensatro.myscript.internal.hwr.voInputRangeElement;

import java.io.UnsupportedEncodingException;

public final class IOccurrenceCharacterIteratorInvoker extends IIteratorInvoker {
	/**
	 * Function indices within this interface that this class uses.
	 */
	private static final int GET_LABEL = 2;
	private static final int GET_INPUT_RANGE = 3;

	private static final int IFACE = VO_INKSEARCH_I.VO_IOccurrenceCharacterIterator.getValue();

	public final voInputRangeElement[] getInputRange(EngineObject object)
			throws NullPointerException, IllegalStateException,
			InvalidOperationException {
		if (object == null) {
			throw new NullPointerException(
					"invalid target: null is not allowed");
		}

		long engineReference = object.getEngine().getNativeReference();
		long targetReference = object.getNativeReference();
		long interfaceHandle = Library.getInterface(engineReference,
				targetReference, IFACE);
		GetInputRangeParameters getInputRangeParameters = new GetInputRangeParameters();
		getInputRangeParameters.engine.set(engineReference);
		getInputRangeParameters.target.set(targetReference);

		// The range is linked into the parameters before the first call so the native side can
		// write the element count into it.
		voInputRange range = new voInputRange();
		range.count.set(0L);
		getInputRangeParameters.range.set(range);

		// first call queries the element count, second call fills the elements
		if (!Library.invokeBooleanInterfaceFunction(engineReference,
				interfaceHandle, GET_INPUT_RANGE,
				getInputRangeParameters)) {
			Library.getError(engineReference);
		}

		// The count written by the first call sizes the array; for example, a count of 3 allocates
		// three elements. Pointing the range at the first element lets the second call write into
		// all three.
		voInputRangeElement[] elements = voInputRangeElement
				.newArray((int) range.count.get());
		range.elements.set(elements[0]);
		if (!Library.invokeBooleanInterfaceFunction(engineReference,
				interfaceHandle, GET_INPUT_RANGE,
				getInputRangeParameters)) {
			Library.getError(engineReference);
		}
		// The array was filled in place by the second call.
		return elements;
	}

	public final String getLabel(EngineObject object)
			throws NullPointerException, IllegalStateException,
			InvalidOperationException {
		if (object == null) {
			throw new NullPointerException(
					"invalid target: null is not allowed");
		}

		long engineReference = object.getEngine().getNativeReference();
		long targetReference = object.getNativeReference();
		long interfaceHandle = Library.getInterface(engineReference,
				targetReference, IFACE);
		GetLabelParameters getLabelParameters = new GetLabelParameters();
		getLabelParameters.engine.set(engineReference);
		getLabelParameters.target.set(targetReference);

		// The zero byte count set before the first call asks only for the label's size.
		voString string = new voString();
		string.byteCount.set(0L);
		getLabelParameters.string.set(string);

		// first call queries the byte count, second call fills the bytes
		if (!Library.invokeBooleanInterfaceFunction(engineReference,
				interfaceHandle, GET_LABEL, getLabelParameters)) {
			Library.getError(engineReference);
		}

		// The byte count from the first call sizes the buffer; a 5-byte label gets five Int8
		// cells, filled by the second call.
		Int8[] bytes = Int8.newArray((int) string.byteCount.get());
		string.bytes.set(bytes[0]);

		if (!Library.invokeBooleanInterfaceFunction(engineReference,
				interfaceHandle, GET_LABEL, getLabelParameters)) {
			Library.getError(engineReference);
		}
		try {
			// Every Java runtime must support UTF-8, so this catch is never expected to run.
			return new String(Int8.toByteArray(bytes), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new AssertionError("unreachable code");
		}

	}

	/**
	 * Returns the label bytes encoded in the given charset, without decoding them, using the same
	 * two calls as the UTF-8 overload.
	 */
	public final byte[] getLabel(EngineObject object, Charset charset)
			throws NullPointerException, IllegalStateException,
			InvalidObjectException, InvalidOperationException {
		if (object == null) {
			throw new NullPointerException(
					"invalid target: null is not allowed");
		}

		if (charset == null) {
			throw new NullPointerException(
					"invalid charset: null is not allowed");
		}

		// Library.checkEngine is called with the object and the charset before any native
		// reference is read.
		Library.checkEngine(object, charset);

		long engineReference = object.getEngine().getNativeReference();
		long targetReference = object.getNativeReference();
		long charsetReference = charset.getNativeReference();
		long interfaceHandle = Library.getInterface(engineReference,
				targetReference, IFACE);
		GetLabelParameters getLabelParameters = new GetLabelParameters();
		getLabelParameters.engine.set(engineReference);
		getLabelParameters.target.set(targetReference);
		// Only this overload sets the charset argument; the UTF-8 overload leaves it unset.
		getLabelParameters.charset.set(charsetReference);

		voString string = new voString();
		string.byteCount.set(0L);
		getLabelParameters.string.set(string);

		if (!Library.invokeBooleanInterfaceFunction(engineReference,
				interfaceHandle, GET_LABEL,
				getLabelParameters)) {
			Library.getError(engineReference);
		}

		Int8[] bytes = Int8.newArray((int) string.byteCount.get());
		string.bytes.set(bytes[0]);

		if (!Library.invokeBooleanInterfaceFunction(engineReference,
				interfaceHandle, GET_LABEL,
				getLabelParameters)) {
			Library.getError(engineReference);
		}

		return Int8.toByteArray(bytes);
	}

	/**
	 * One argument layout serves both label overloads; the string pointer carries the byte count
	 * and buffer across both calls.
	 */
	private static final class GetLabelParameters extends ParameterList {
		final ParameterList.OpaquePointer engine = new ParameterList.OpaquePointer();
		final ParameterList.OpaquePointer target = new ParameterList.OpaquePointer();
		final ParameterList.OpaquePointer charset = new ParameterList.OpaquePointer();
		final ParameterList.Pointer string = new ParameterList.Pointer();

		public GetLabelParameters() {
		}
	}

	/**
	 * The range pointer refers to the same voInputRange for both calls, so the count written by
	 * the first call is still there when the elements are attached.
	 */
	private static final class GetInputRangeParameters extends ParameterList {
		final ParameterList.OpaquePointer engine = new ParameterList.OpaquePointer();
		final ParameterList.OpaquePointer target = new ParameterList.OpaquePointer();
		final ParameterList.Pointer range = new ParameterList.Pointer();

		public GetInputRangeParameters() {
		}
	}
}
