package com.zensatro.myscript.inksearch;

import com.zensatro.myscript.engine.Charset;
import com.zensatro.myscript.engine.Engine;
import com.zensatro.myscript.engine.InvalidObjectException;
import com.zensatro.myscript.engine.Iterator;
import com.zensatro.myscript.engine.LimitExceededException;
import com.zensatro.myscript.internal.hwr.voInputRangeElement;
import com.zensatro.myscript.internal.inksearch.IOccurrenceIteratorInvoker;

/**
 * The {@code OccurrenceIterator} class allows browsing occurrences found within one or more objects.
 * Occurrence iterators also provide additional information, such as the context in which the occurrence appeared
 * as well as the score of the occurrence.
 * <br> This class extends the class Iterator. Available functions are described in class {@link Iterator}.
 * Here is a basic example of how to sequentially iterate over all occurrences.
 * <pre><code>
 * void listOccurrences(OccurrenceIterator occurrences) {
 * 	// query the iterator to go to the first occurrence
 * 	occurrences.next();
 * 
 * 	// use hasNext() to steadily query the iterator whether it points to an actual Occurrence
 * 	while (occurrences.hasNext()) { 
 * 		// get the label (its text representation)
 * 		String label = occurrences.getLabel();
 * 
 * 		occurrences.next();
 * 	}
 * }
 * </code></pre> 
 * 
 */
public final class OccurrenceIterator extends Iterator {

	/**
	 * Package-private. Occurrence iterators are built only inside this package, around a native
	 * reference that already exists.
	 */
	OccurrenceIterator(Engine parentEngine, long nativeReference) throws NullPointerException, IllegalArgumentException {
		super(parentEngine, nativeReference);
	}
	
	/**
	 * One invoker is shared by every occurrence iterator, and each call passes the iterator itself
	 * as the target.
	 */
	private static final IOccurrenceIteratorInvoker iOccurrenceIteratorInvoker = new IOccurrenceIteratorInvoker();
	
	/**
	 * Returns the {@code OccurrenceCharacterIterator} pointing to the first character of the occurrence the occurrence iterator 
	 * points to.
	 * <br> The function {@link OccurrenceCharacterIterator#getLabel()} called on the 
	 * {@code OccurrenceCharacterIterator} will return the character's label, and the function
	 *  {@link OccurrenceCharacterIterator#getInputRange()}  
	 * will return the character's range.
	 * The following example shows how to read all characters that constitute an occurrence.  
	 * <pre><code>
	 * void Example1(OccurrenceIterator occurrence) throws IllegalStateException{
	 * 	OccurrenceCharacterIterator characters = occurrence.getCharacters();
	 * 	for (characters.next(); characters.hasNext(); characters.next()) {
	 * 	    String label = characters.getLabel();
	 * 	}
	 * }
	 * </code></pre> 
	 * 
	 * @return an {@link OccurrenceCharacterIterator} that enables browsing the sequence of characters constituting the occurrence. 
	 * Never {@code null}; may be empty
	 * @throws IllegalStateException the iterator does not point to an occurrence yet or has reached the end of its bounds
	 * @throws LimitExceededException the maximum number of iterators owned by the containing engine has been reached
	 */
	final
	public OccurrenceCharacterIterator getCharacters() throws IllegalStateException, LimitExceededException {
		// Returns a separate iterator over this occurrence's characters. As in the example above,
		// call next() on it before reading the first character.
		return iOccurrenceIteratorInvoker.getCharacters(this);
	}
	
	/**
	 * Returns the input range describing the underneath occurrence object the iterator points to.  
	 * 
	 * @return the input range. Never {@code null}; may be empty
	 * @throws IllegalStateException the iterator does not point to an occurrence yet or has reached the end of its bounds
	 */
	final
	public com.zensatro.myscript.hwr.InputRange getInputRange()  throws IllegalStateException {
	    // Each native element becomes one InputRangeElement with copied first and last locators.
	    // For example, unit 0, component 2, item 5 through unit 0, component 3, item 1 gives a
	    // single element with those two locators. An empty native array gives an empty range,
	    // never null.
	    voInputRangeElement[] nativeElements =  iOccurrenceIteratorInvoker.getInputRange(this);
		com.zensatro.myscript.hwr.InputRangeElement[] elements = new com.zensatro.myscript.hwr.InputRangeElement[nativeElements.length];
		for(int i = 0; i < elements.length; i++){
			com.zensatro.myscript.hwr.InputItemLocator first = new com.zensatro.myscript.hwr.InputItemLocator(nativeElements[i].first.unitIndex.get(), nativeElements[i].first.componentIndex.get(), nativeElements[i].first.itemIndex.get());
			com.zensatro.myscript.hwr.InputItemLocator last = new com.zensatro.myscript.hwr.InputItemLocator(nativeElements[i].last.unitIndex.get(), nativeElements[i].last.componentIndex.get(), nativeElements[i].last.itemIndex.get());
			elements[i] = new com.zensatro.myscript.hwr.InputRangeElement(first, last);
		}
		return new com.zensatro.myscript.hwr.InputRange(elements);
	}

	/**
	 * Returns the label of the underneath occurrence object the iterator points to. 
	 * 
	 * @param charset the desired charset in which the label of the character will get expressed
	 * @return the label encoded as a byte array
	 * @throws NullPointerException an argument is {@code null}
	 * @throws IllegalStateException the iterator does not point to an occurrence yet or has reached the end of its bounds
	 * @throws InvalidObjectException the argument does not belong to the parent engine
	 */
	final
	public byte[] getLabel(Charset charset) throws NullPointerException, IllegalStateException, InvalidObjectException {
		return iOccurrenceIteratorInvoker.getLabel(this, charset);
	}

	/**
	 * Returns the label of the underneath occurrence object the iterator points to. 
	 * 
	 * @return the label encoded in UTF8
	 * @throws IllegalStateException the iterator does not point to an occurrence yet or has reached the end of its bounds
	 */
	final
	public String getLabel() throws IllegalStateException {
		return iOccurrenceIteratorInvoker.getLabel(this);
	}
	
	/**
	 * Returns the index of the query that matched the underneath occurrence 
	 * object pointed by this iterator. Result available only in case of multi-queries.
	 * 
	 * @return the index of the query that matched the occurrence
	 * @throws IllegalStateException the iterator does not point to an occurrence yet or has reached the end of its bounds
	 */
	final
	public int getQueryIndex() throws IllegalStateException {
		return iOccurrenceIteratorInvoker.getQueryIndex(this);
	}

	/**
	 * Returns the score of the underneath occurrence object as a floating-point number between 0 and 1.
	 * Score close to 1 means that the corresponding occurrence was found with a high accuracy, while
	 * the lowest scores represent less accurate occurrences.
	 * 
	 * @return the score of the occurrence
	 * @throws IllegalStateException the iterator does not point to an occurrence yet or has reached the end of its bounds
	 */
	final
	public float getScore()  throws IllegalStateException {
		// The score is fetched from the native side on every call and is not cached in this
		// object.
		return iOccurrenceIteratorInvoker.getScore(this);
	}
	
	/**
	 * Returns the conversion unit the underneath occurrence object was found in.
	 * Result available only for structured input domain.
	 * 
	 * @return the conversion unit the occurrence was found in
	 * @throws IllegalStateException the iterator does not point to an occurrence yet or has reached the end of its bounds
	 */
	final
	public short getSearchUnit() throws IllegalStateException{
		// Returned as a short, so values above 32767 cannot be represented. Widen it before any
		// arithmetic that could exceed that range.
		return iOccurrenceIteratorInvoker.getSearchUnit(this);
	}
}
