package com.zensatro.myscript.inksearch;

import com.zensatro.myscript.internal.engine.TypeSafeEnum;
import com.zensatro.myscript.internal.inksearch.VO_INDEX_SIZE_ACCURACY_COMPROMISE;

/**
 * The {@code SizeAccuracyCompromise} type represents compromises that can be made between size and accuracy when creating a word index
 * or a partial word index.
 * 
 */
public final class SizeAccuracyCompromise extends TypeSafeEnum {
	private static final long serialVersionUID = 1L;

	/**
	 * Private, so values come only from the two constants or from make.
	 */
	private SizeAccuracyCompromise(int nativeEnum) {
		super(nativeEnum);
	}


	public static final SizeAccuracyCompromise make(int id) throws IllegalArgumentException {
		// Ids must fit in one unsigned byte: make(-1) and make(256) both throw.
		if ((id < 0) || (id > 255)) {
			throw new IllegalArgumentException("invalid level: must lie in the 0 ... 255 range");
		}
		else {
			// Known ids return the shared constants, so == works for them. Any other in-range id
			// gets a new instance on every call.
			if (id == MINIMIZE_SIZE.getValue()) {
				return MINIMIZE_SIZE;
			}
			else if (id == MAXIMIZE_ACCURACY.getValue()) {
				return MAXIMIZE_ACCURACY;
			}
			else {
				return new SizeAccuracyCompromise(id);
			}
		}
	}

	/**
	 * Minimizes index size to the detriment of accuracy.
	 */
	public static final SizeAccuracyCompromise MINIMIZE_SIZE = new SizeAccuracyCompromise(VO_INDEX_SIZE_ACCURACY_COMPROMISE.VO_MINIMIZE_INDEX_SIZE.getValue());

	/**
	 * Maximizes index accuracy to the detriment of size.
	 */
	public static final SizeAccuracyCompromise MAXIMIZE_ACCURACY = new SizeAccuracyCompromise(VO_INDEX_SIZE_ACCURACY_COMPROMISE.VO_MAXIMIZE_ACCURACY.getValue());
}
