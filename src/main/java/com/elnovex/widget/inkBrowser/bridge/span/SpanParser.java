/*
 * Encodes spans with their offsets into a byte array and decodes them back. A SpanSerializer is
 * chosen by span class when writing and by its integer name when reading. Each record is the name,
 * start and end as big-endian ints, followed by the serializer's own payload. Serializer and
 * Deserializer are inner classes that share the parser's two lookup tables, which init fills at
 * construction.
 */
package com.elnovex.widget.inkBrowser.bridge.span;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

public class SpanParser {
	private Hashtable<Integer, SpanSerializer> integerMaps = new Hashtable<Integer, SpanSerializer>();
	private Hashtable<Class, SpanSerializer> classMaps = new Hashtable<Class, SpanSerializer>();

	private Deserializer mDeserializer = new Deserializer();
	private Serializer mSerializer = new Serializer();

	public SpanParser() {
		init();
	}

	private void init() {
		addSpanSerilaizer(new ForegroundColorSpanSerializer());

	}

	public Serializer getSerializer() {
		return mSerializer;
	}

	public Deserializer getDeserializer() {
		return mDeserializer;
	}

	public boolean isSupportedSpan(Object ob) {
		return (getSpanSerilaizer(ob) != null);
	}

	private void addSpanSerilaizer(SpanSerializer sl) {
		// Registered in both tables so a span can be found by class on write and by name on read.
		integerMaps.put(sl.getSpanName(), sl);
		classMaps.put(sl.getSpanClass(), sl);
	}

	SpanSerializer getSpanSerilaizer(int spanName) {
		return integerMaps.get(spanName);
	}

	SpanSerializer getSpanSerilaizer(Object ob) {
		// Looks up the exact runtime class, so subclasses of a registered span class are not
		// found.
		return classMaps.get(ob.getClass());
	}

	public class Serializer {
		private ByteArrayOutputStream bios = new ByteArrayOutputStream(100);
		private DataOutputStream output = new DataOutputStream(bios);

		public void clear() {
			bios.reset();
		}

		public void addSpan(Object ob, int start, int end) {
			SpanSerializer sl = getSpanSerilaizer(ob);
			if (sl == null) {
				throw new RuntimeException("unsupport save span class :"
						+ ob.getClass().getName());
			}
			try {
				output.writeInt(sl.getSpanName());
				output.writeInt(start);
				output.writeInt(end);
				sl.writeObject(ob, output);

			} catch (IOException e) {
				throw new RuntimeException("add span error");
			}
		}

		/**
		 * Returns everything added since the last clear or serialize and then resets, so each
		 * result holds only that batch.
		 */
		public byte[] serialize() {
			byte[] ret = bios.toByteArray();
			bios.reset();
			return ret;
		}
	}

	public class Deserializer {
		private ByteArrayInputStream bios;
		private DataInputStream input;
		private int start;
		private int end;
		private Object span;

		public void clear() {
			start = 0;
			end = -1;
			span = null;
			input = null;
		}

		/**
		 * Must run before hasNext or next, which read from the stream it sets up.
		 */
		public void load(byte[] data) {
			clear();
			bios = new ByteArrayInputStream(data);
			input = new DataInputStream(bios);
		}

		public boolean hasNext() {
			// Counts any remaining byte as a further record, so a truncated trailing record sends
			// next into a failed read.
			return bios.available() > 0;
		}

		public Object next() {

			try {
				int name = input.readInt();
				SpanSerializer sl = getSpanSerilaizer(name);
				if (sl == null) {
					throw new RuntimeException("unsupport span name = " + name);
				}
				start = input.readInt();
				end = input.readInt();
				span = sl.readObject(input);
			} catch (IOException e) {
				// A failed read, such as a truncated record, yields null, while start and end may
				// keep values read before the failure.
				span = null;
			}

			return span;
		}

		public Object getSpan() {
			return span;
		}

		public int getStart() {
			return start;
		}

		public int getEnd() {
			return end;
		}

	}
}
