package com.zensatro.myscript.inksearch;

import com.zensatro.myscript.engine.Engine;
import com.zensatro.myscript.engine.LimitExceededException;
import com.zensatro.myscript.engine.OutOfMemoryException;
import com.zensatro.myscript.internal.engine.Library;
import com.zensatro.myscript.internal.engine.Pointer;
import com.zensatro.myscript.internal.engine.UInt8;
import com.zensatro.myscript.internal.inksearch.VO_INKSEARCH_T;
import com.zensatro.myscript.internal.inksearch.VO_UNSTRUCTUREDINPUTSLIMINDEXER_PROP;

/**
 * The {@code UnstructuredInputSlimIndexer} indexes unstructured ink input, i.e. input for
 * which input items provide information equivalent to their components' information.
 * 
 */
public final class UnstructuredInputSlimIndexer extends Indexer {

	UnstructuredInputSlimIndexer(Engine parentEngine, long nativeReference) throws NullPointerException, IllegalArgumentException {
		super(parentEngine, nativeReference);
	}

	/**
	 * No initializer is needed. The flag below is changed afterwards through the property calls.
	 */
	public final static UnstructuredInputSlimIndexer create(Engine parentEngine) 
	throws NullPointerException, IllegalStateException, LimitExceededException, OutOfMemoryException {
		// check arguments consistancy
		if (parentEngine == null) {
			throw new NullPointerException("invalid parent engine: null is not allowed");
		}
		
		// create reference
		final long nativeReference = Library.createObject(parentEngine.getNativeReference(),
		                                                  VO_INKSEARCH_T.VO_UnstructuredInputSlimIndexer.getValue());

		return new UnstructuredInputSlimIndexer(parentEngine, nativeReference);
	}

	/**
	 * Returns the boolean value of the "disable multiple lines" flag.
	 * 
	 * @return the boolean value of the "disable multiple lines" flag
	 * @throws IllegalStateException
	 */
	public final boolean getDisableMultipleLines() throws IllegalStateException {
		// The flag travels as one unsigned byte, and any nonzero value reads back as true.
		final UInt8 value = new UInt8();
		// This uses the slim indexer's own property enum, which is separate from the one
		// UnstructuredInputIndexer uses.
		Library.getProperty(getEngine().getNativeReference(),
		                    getNativeReference(),
		                    VO_UNSTRUCTUREDINPUTSLIMINDEXER_PROP.VO_DISABLE_MULTIPLE_LINES.getValue(), new Pointer(value));
		return value.get() != 0;
	}

	/**
	 * Resets the property "disable multiple lines" of the indexer to its default value.
	 * 
	 * @throws IllegalStateException
	 */
	public final void resetDisableMultipleLines() throws IllegalStateException {
		// Passing Pointer.NULL tells the native side to restore the default rather than write a
		// value.
		Library.setProperty(getEngine().getNativeReference(),
		                    getNativeReference(),
		                    VO_UNSTRUCTUREDINPUTSLIMINDEXER_PROP.VO_DISABLE_MULTIPLE_LINES.getValue(), Pointer.NULL);
	}

	/**
	 * Modifies the property "disable multiple lines" of the indexer.
	 * 
	 * @param disableMultipleLines
	 * @throws IllegalStateException
	 */
	public final void setDisableMultipleLines(boolean disableMultipleLines) throws IllegalStateException {
		// Only true writes 1. For false, the new UInt8 is passed as constructed.
		final UInt8 value = new UInt8();
		if (disableMultipleLines)
			value.set(1);
		Library.setProperty(getEngine().getNativeReference(),
		                    getNativeReference(),
		                    VO_UNSTRUCTUREDINPUTSLIMINDEXER_PROP.VO_DISABLE_MULTIPLE_LINES.getValue(), new Pointer(value));
	}
	
}
