/*
 * Bridges Java calls on an occurrence-iterator engine object to a native interface. Every public
 * method follows the same order: reject a null target, read the engine and target native
 * references, look up the interface for IFACE on that target, fill a ParameterList subclass with
 * those references, and invoke one function by its numeric index. A zero handle, a false flag, -1
 * or a negative score is treated as failure and passed to Library.getError with the engine
 * reference. Methods that fetch variable-length data call the same function twice, first to learn
 * the length and then to fill a buffer of that size.
 */
package com.zensatro.myscript.internal.inksearch;

import com.zensatro.myscript.engine.Charset;
import com.zensatro.myscript.engine.Engine;
import com.zensatro.myscript.engine.EngineObject;
import com.zensatro.myscript.engine.InvalidObjectException;
import com.zensatro.myscript.engine.InvalidOperationException;
import com.zensatro.myscript.engine.LimitExceededException;
import com.zensatro.myscript.inksearch.OccurrenceCharacterIterator;
import com.zensatro.myscript.internal.engine.EngineObjectFactory;
import com.zensatro.myscript.internal.engine.IIteratorInvoker;
import com.zensatro.myscript.internal.engine.Int8;
import com.zensatro.myscript.internal.engine.Library;
import com.zensatro.myscript.internal.engine.ParameterList;
import com.zensatro.myscript.internal.engine.voString;
import com.zensatro.myscript.internal.hwr.voInputRange;
import com.zensatro.myscript.internal.hwr.voInputRangeElement;

import java.io.UnsupportedEncodingException;

public final class IOccurrenceIteratorInvoker extends IIteratorInvoker {

	/**
	 * Function indexes within the interface; each public method passes exactly one of these to a
	 * Library.invoke...InterfaceFunction call.
	 */
	private static final int GET_CHARACTERS = 6;

	private static final int GET_INPUT_RANGE = 4;

	private static final int GET_LABEL = 2;

	private static final int GET_QUERY_INDEX = 7;

	private static final int GET_SCORE = 3;

	private static final int GET_SEARCH_UNIT = 5;

	/**
	 * Interface identifier passed to Library.getInterface by every method; it is assigned once, in
	 * the static block, from VO_INKSEARCH_I.
	 */
	private static final int IFACE;

	public final OccurrenceCharacterIterator getCharacters(final EngineObject _target) throws NullPointerException, IllegalStateException, InvalidOperationException, LimitExceededException
	{
		if (_target == null) { throw new NullPointerException("invalid target: null is not allowed"); }
		final Engine engine = _target.getEngine();
		final long engineNative = engine.getNativeReference();
		final long targetNative = _target.getNativeReference();
		// The interface is looked up again on every call rather than cached, using the engine and
		// target references just read.
		final long iface = Library.getInterface(engineNative, targetNative, IFACE);
		
		final GetScoreSearchUnitOccurrenceCharacterIteratorParameters params = new GetScoreSearchUnitOccurrenceCharacterIteratorParameters();
		params.engine.set(engineNative);
		params.target.set(targetNative);
		
		{
			// A returned handle of 0 is the failure signal; any other value is a native object
			// that is wrapped below.
			long charactersNative = Library.invokeLongInterfaceFunction(engineNative, iface, GET_CHARACTERS, params);
			if (charactersNative == 0) { Library.getError(engineNative); }
			// With assertions enabled, checks that the native object's reported type is the one
			// the factory is asked to build, so the cast on the next line matches.
			assert VO_INKSEARCH_T.VO_OccurrenceCharacterIterator.getValue() == Library.getType(engineNative, charactersNative);
			return (OccurrenceCharacterIterator) EngineObjectFactory.create(engine, VO_INKSEARCH_T.VO_OccurrenceCharacterIterator.getValue(), charactersNative);
		}
	}
	public final voInputRangeElement[] getInputRange(final EngineObject _target) throws NullPointerException, IllegalStateException, InvalidOperationException
	{
		if (_target == null) { throw new NullPointerException("invalid target: null is not allowed"); }
		final long engineNative = _target.getEngine().getNativeReference();
		final long targetNative = _target.getNativeReference();
		final long iface = Library.getInterface(engineNative, targetNative, IFACE);
		
		final GetInputRangeParameters params = new GetInputRangeParameters();
		params.engine.set(engineNative);
		params.target.set(targetNative);
		{
			final voInputRange range = new voInputRange();
			// First pass: with a count of 0 and no element buffer, the native call only reports
			// how many elements exist.
			range.count.set(0);
			params.range.set(range);
			if (! Library.invokeBooleanInterfaceFunction(engineNative, iface, GET_INPUT_RANGE, params)) { Library.getError(engineNative); }
			// The array is sized from the count written back by the first call; for example, a
			// reported count of 3 gives three elements, and the first of them becomes the buffer
			// for the second call.
			final voInputRangeElement[] elements = voInputRangeElement.newArray((int) range.count.get());
			range.elements.set(elements[0]);
			// The second pass uses the same params, which still point at range, and fills the
			// array that is then returned.
			if (! Library.invokeBooleanInterfaceFunction(engineNative, iface, GET_INPUT_RANGE, params)) { Library.getError(engineNative); }
			return elements;
		}
	}
	public final String getLabel(final EngineObject _target) throws NullPointerException, IllegalStateException, InvalidOperationException
	{
		if (_target == null) { throw new NullPointerException("invalid target: null is not allowed"); }
		final long engineNative = _target.getEngine().getNativeReference();
		final long targetNative = _target.getNativeReference();
		final long iface = Library.getInterface(engineNative, targetNative, IFACE);
		// The charset slot is left unset here, unlike in the overload that takes a Charset, and
		// the bytes are decoded as UTF-8 below.
		final GetLabelParameters params = new GetLabelParameters();
		params.engine.set(engineNative);
		params.target.set(targetNative);
		{
			final voString string1 = new voString();
			// Same two-pass scheme as getInputRange: a byteCount of 0 asks for the length, then
			// the second call fills a byte buffer of that length.
			string1.byteCount.set(0);
			params.string.set(string1);
			if (! Library.invokeBooleanInterfaceFunction(engineNative, iface, GET_LABEL, params)) { Library.getError(engineNative); }
			final Int8[] elements = Int8.newArray((int) string1.byteCount.get());
			string1.bytes.set(elements[0]);
			if (! Library.invokeBooleanInterfaceFunction(engineNative, iface, GET_LABEL, params)) { Library.getError(engineNative); }
			try
			{
				return new String(Int8.toByteArray(elements), "UTF-8");
			}
			catch (final UnsupportedEncodingException e)
			{
				// Every Java platform must support UTF-8, so this branch cannot be reached; the
				// checked exception is turned into an AssertionError.
				throw new AssertionError("unreachable code");
			}
		}
	}
	/**
	 * Returns the label's raw bytes in the given charset instead of a decoded String; both
	 * arguments are null-checked and passed to Library.checkEngine before any native reference is
	 * read.
	 */
	public final byte[] getLabel(final EngineObject _target, final Charset _charset) throws NullPointerException, IllegalStateException, InvalidObjectException, InvalidOperationException
	{
		if (_target == null) { throw new NullPointerException("invalid target: null is not allowed"); }
		if (_charset == null) { throw new NullPointerException("invalid charset: null is not allowed"); }
		Library.checkEngine(_target, _charset);
		final long engineNative = _target.getEngine().getNativeReference();
		final long targetNative = _target.getNativeReference();
		final long charsetNative = _charset.getNativeReference();
		final long iface = Library.getInterface(engineNative, targetNative, IFACE);
		final GetLabelParameters params = new GetLabelParameters();
		params.engine.set(engineNative);
		params.target.set(targetNative);
		// Unlike the String overload, this one fills the charset handle for the native call.
		params.charset.set(charsetNative);
		{
			final voString string1 = new voString();
			string1.byteCount.set(0);
			params.string.set(string1);
			if (! Library.invokeBooleanInterfaceFunction(engineNative, iface, GET_LABEL, params)) { Library.getError(engineNative); }
			final Int8[] elements = Int8.newArray((int) string1.byteCount.get());
			string1.bytes.set(elements[0]);
			if (! Library.invokeBooleanInterfaceFunction(engineNative, iface, GET_LABEL, params)) { Library.getError(engineNative); }
			// The bytes are returned undecoded, because their encoding is whatever the given
			// charset produced.
			return Int8.toByteArray(elements);
		}
	}
	public final int getQueryIndex(final EngineObject _target) throws NullPointerException, IllegalStateException, InvalidOperationException
	{
		if (_target == null) { throw new NullPointerException("invalid target: null is not allowed"); }
		final long engineNative = _target.getEngine().getNativeReference();
		final long targetNative = _target.getNativeReference();
		final long iface = Library.getInterface(engineNative, targetNative, IFACE);
		
		final GetQueryIndexParameters params = new GetQueryIndexParameters();
		params.engine.set(engineNative);
		params.target.set(targetNative);
		
		{
			// The native result is a short widened to int; -1 is the failure value checked on the
			// next line.
			int searchUnit = Library.invokeShortInterfaceFunction(engineNative, iface, GET_QUERY_INDEX, params);
			if (searchUnit == -1) { Library.getError(engineNative); }
			return searchUnit;
		}
	}
	public final float getScore(final EngineObject _target) throws NullPointerException, IllegalStateException, InvalidOperationException
	{
		if (_target == null) { throw new NullPointerException("invalid target: null is not allowed"); }
		final long engineNative = _target.getEngine().getNativeReference();
		final long targetNative = _target.getNativeReference();
		final long iface = Library.getInterface(engineNative, targetNative, IFACE);
		final GetScoreSearchUnitOccurrenceCharacterIteratorParameters params = new GetScoreSearchUnitOccurrenceCharacterIteratorParameters();
		params.engine.set(engineNative);
		params.target.set(targetNative);
		{
			float score = Library.invokeFloatInterfaceFunction(engineNative, iface, GET_SCORE, params);
			// Any negative score is treated as failure; zero and positive values are returned as
			// they are.
			if (score < 0) { Library.getError(engineNative); }
			return score;
		}
	}
	public final short getSearchUnit(final EngineObject _target) throws NullPointerException, IllegalStateException, InvalidOperationException
	{
		if (_target == null) { throw new NullPointerException("invalid target: null is not allowed"); }
		final long engineNative = _target.getEngine().getNativeReference();
		final long targetNative = _target.getNativeReference();
		final long iface = Library.getInterface(engineNative, targetNative, IFACE);
		
		final GetScoreSearchUnitOccurrenceCharacterIteratorParameters params = new GetScoreSearchUnitOccurrenceCharacterIteratorParameters();
		params.engine.set(engineNative);
		params.target.set(targetNative);
		
		{
			// -1 is the failure value; every other short, including other negative values, is
			// returned unchanged.
			short searchUnit = Library.invokeShortInterfaceFunction(engineNative, iface, GET_SEARCH_UNIT, params);
			if (searchUnit == -1) { Library.getError(engineNative); }
			return searchUnit;
		}
	}
	/**
	 * Runs once when the class is initialized, before any method can read IFACE.
	 */
	static 
	{
		IFACE = VO_INKSEARCH_I.VO_IOccurrenceIterator.getValue();
	}
	/**
	 * Parameter block for GET_INPUT_RANGE; range points at the voInputRange whose count and
	 * elements the two calls exchange.
	 */
	private static final class GetInputRangeParameters extends ParameterList
	{
		final OpaquePointer engine = new OpaquePointer();
		final OpaquePointer target = new OpaquePointer();
		final Pointer       range  = new Pointer();

		public GetInputRangeParameters() {}
	}
	
	/**
	 * Shared by both getLabel overloads; charset is set only by the overload that takes a Charset.
	 */
	private static final class GetLabelParameters extends ParameterList
	{
		final OpaquePointer engine  = new OpaquePointer();
		final OpaquePointer target  = new OpaquePointer();
		final OpaquePointer charset = new OpaquePointer();
		final Pointer       string  = new Pointer();

		public GetLabelParameters() {}
	}
	
	/**
	 * Holds only the engine and target references; getCharacters, getScore and getSearchUnit all
	 * reuse it because their functions need nothing else.
	 */
	private static final class GetScoreSearchUnitOccurrenceCharacterIteratorParameters extends ParameterList
	{
		final OpaquePointer engine = new OpaquePointer();
		final OpaquePointer target = new OpaquePointer();

		public GetScoreSearchUnitOccurrenceCharacterIteratorParameters() {}
	}
	

	/**
	 * Has the same two fields as the block above and is used only by getQueryIndex.
	 */
	private static final class GetQueryIndexParameters extends ParameterList
	{
		final OpaquePointer engine = new OpaquePointer();
		final OpaquePointer target = new OpaquePointer();

		public GetQueryIndexParameters() {}
	}
	
	

}
