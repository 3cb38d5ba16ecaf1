package com.zensatro.myscript.inksearch;

import com.zensatro.myscript.engine.Charset;
import com.zensatro.myscript.engine.Engine;
import com.zensatro.myscript.engine.InvalidObjectException;
import com.zensatro.myscript.engine.Iterator;
import com.zensatro.myscript.internal.hwr.voInputRangeElement;
import com.zensatro.myscript.internal.inksearch.IOccurrenceCharacterIteratorInvoker;

/**
 * The {@code OccurrenceCharacterIterator} class allows browsing characters found in a word occurrence.
 * It is the type of object returned by the function 
 * {@link OccurrenceIterator#getCharacters()}.
 * 
 */
public final class OccurrenceCharacterIterator extends Iterator {

	/**
	 * Package-private. Callers get instances from OccurrenceIterator.getCharacters, which wraps a
	 * native reference that already exists.
	 */
	OccurrenceCharacterIterator(Engine parentEngine, long nativeReference) throws NullPointerException, IllegalArgumentException {
		super(parentEngine, nativeReference);
	}

	/**
	 * One invoker is shared by every character iterator, and each call passes the iterator itself
	 * as the target.
	 */
	private static final IOccurrenceCharacterIteratorInvoker iOccurrenceCharacterIteratorInvoker = new IOccurrenceCharacterIteratorInvoker();
	
	/**
	 * Returns the input range describing the occurrence character's pointed to by the iterator.  
	 * 
	 * @return the input range. Never {@code null}; may be empty
	 * @throws IllegalStateException the iterator does not point to an occurrence character yet or has reached the end of its bounds
	 */
	final
	public com.zensatro.myscript.hwr.InputRange getInputRange()  throws IllegalStateException {
	    // Each native element is copied into the public hwr types. Both locators keep unit,
	    // component and item index in that order. An empty native array gives an empty range,
	    // never null.
	    voInputRangeElement[] nativeElements =  iOccurrenceCharacterIteratorInvoker.getInputRange(this);
		com.zensatro.myscript.hwr.InputRangeElement[] elements = new com.zensatro.myscript.hwr.InputRangeElement[nativeElements.length];
		for(int i = 0; i < elements.length; i++){
			com.zensatro.myscript.hwr.InputItemLocator first = new com.zensatro.myscript.hwr.InputItemLocator(nativeElements[i].first.unitIndex.get(), nativeElements[i].first.componentIndex.get(), nativeElements[i].first.itemIndex.get());
			com.zensatro.myscript.hwr.InputItemLocator last = new com.zensatro.myscript.hwr.InputItemLocator(nativeElements[i].last.unitIndex.get(), nativeElements[i].last.componentIndex.get(), nativeElements[i].last.itemIndex.get());
			elements[i] = new com.zensatro.myscript.hwr.InputRangeElement(first, last);
		}
		return new com.zensatro.myscript.hwr.InputRange(elements);
	}
	
	/**
	 * Returns the label of the underneath occurrence character object the iterator points to. 
	 * 
	 * @param charset the desired charset in which the label of the character will get expressed
	 * @return the label encoded as a byte array
	 * @throws NullPointerException an argument is {@code null}
	 * @throws IllegalStateException the iterator does not point to an occurrence yet or has reached the end of its bounds
	 * @throws InvalidObjectException the argument does not belong to the parent engine
	 */
	final
	public byte[] getLabel(Charset charset) throws NullPointerException, IllegalStateException, InvalidObjectException {
		return iOccurrenceCharacterIteratorInvoker.getLabel(this, charset);
	}

	/**
	 * Returns the label of the underneath occurrence character object the iterator points to. 
	 * 
	 * @return the label encoded in UTF8
	 * @throws IllegalStateException the iterator does not point to an occurrence yet or has reached the end of its bounds
	 */
	final
	public String getLabel() throws IllegalStateException {
		// Unlike the charset overload, this returns a Java String directly, with no charset
		// argument to check against the engine.
		return iOccurrenceCharacterIteratorInvoker.getLabel(this);
	}

}
