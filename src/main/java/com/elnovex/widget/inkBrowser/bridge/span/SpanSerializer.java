package com.elnovex.widget.inkBrowser.bridge.span;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Base for per-type span codecs. Subclasses supply the class and integer name used for lookup plus
 * typed read and write. writeObject and readObject give SpanParser untyped entry points, with an
 * unchecked cast to T on write.
 */
public abstract class SpanSerializer<T> {
	public abstract Class getSpanClass();

	public abstract int getSpanName();

	protected abstract void writeSpan(T span, DataOutput output)
			throws IOException;

	protected abstract T readSpan(DataInput input) throws IOException;

	public void writeObject(Object ob, DataOutput output) throws IOException {
		writeSpan((T) ob, output);
	}

	public Object readObject(DataInput input) throws IOException {
		return readSpan(input);
	}
}
