/*
 * Counts the request body's bytes as it is written out. writeTo wraps the destination in a
 * counting filter, so every byte the superclass serializes passes through it. After each write,
 * the listener receives the running total rather than the increment.
 */
package com.calvivik.view.http;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

/**
 * A multipart request body that reports how many bytes have gone out while it is written.
 */
@SuppressWarnings("deprecation")
public class CustomMultipartEntity extends MultipartEntity {

	private final ProgressListener listener;

	public CustomMultipartEntity(ProgressListener listener) {
		super();
		this.listener = listener;
	}

	@Override
	public void writeTo(OutputStream outstream) throws IOException {
		super.writeTo(new CountingOutputStream(outstream, listener));
	}

	public static interface ProgressListener {
		void transferred(long num);
	}

	private static class CountingOutputStream extends FilterOutputStream {

		private final ProgressListener listener;
		/**
		 * Each writeTo call gets a new stream, so a repeated write starts counting again from 0.
		 */
		private long transferred;

		CountingOutputStream(OutputStream out, ProgressListener listener) {
			super(out);
			this.listener = listener;
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			// The base class's array write would send the bytes one at a time through write(int).
			// Writing straight to out avoids that and counts the chunk once.
			out.write(b, off, len);
			transferred += len;
			if (listener != null) {
				listener.transferred(transferred);
			}
		}

		@Override
		public void write(int b) throws IOException {
			out.write(b);
			transferred++;
			if (listener != null) {
				listener.transferred(transferred);
			}
		}
	}
}
