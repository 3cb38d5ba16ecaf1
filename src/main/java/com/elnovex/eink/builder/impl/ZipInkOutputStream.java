/*
 * Gives ink builders named entry streams that all write into one EoxmlWriter. Each getOutputStream
 * call returns a light wrapper that passes whole byte arrays to the writer under the entry name
 * and refuses single-byte writes. The writer is closed by close() only when this object opened it
 * from a file name or File; a writer that was passed in stays open for its owner.
 */
package com.elnovex.eink.builder.impl;

import com.elnovex.eink.builder.InkOutputStream;
import com.elnovex.util.eoxml.EoxmlFactory;
import com.elnovex.util.eoxml.EoxmlWriter;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public class ZipInkOutputStream implements InkOutputStream {
    private final EoxmlWriter mWriter;
    /**
     * True when the writer came from outside; close() then leaves it open.
     */
    private final boolean mRefence;
    static class ZipOutputStream extends OutputStream {
        private final String mEntryName;
        private final EoxmlWriter mWriter;
        /**
         * Counts the array writes on this entry stream; checkError2 compares it with 1 before each
         * write.
         */
        private int mCount = 0; 

        public ZipOutputStream(EoxmlWriter writer, String entryName) {
            this.mEntryName = entryName;
            this.mWriter = writer;
        }

        /**
         * Does nothing, so closing an entry stream leaves the shared writer open and other entries
         * can still be written.
         */
        @Override
        public void close() throws IOException {
        }

        @Override
        public void write(byte[] buffer) throws IOException {
         checkError2();
         mCount++;
         this.mWriter.write(mEntryName, buffer);
        }

        @Override
        public void write(byte[] buffer, int offset, int count) throws IOException {
         checkError2();
         mCount++;
            this.mWriter.write(mEntryName, buffer, offset, count);
        }
        @Override
        public void write(int oneByte) throws IOException {
            // Single-byte writes are refused; callers must hand over whole arrays.
            throw new IOException("can't write one byte");
        }
        private void checkError2() throws IOException {
                if (mCount > 1) {
         	    throw new IOException("only write once");
         	}
        }
    }

    public ZipInkOutputStream(String filename, String appName) throws IOException {
        mWriter = EoxmlFactory.getWriter(filename, appName);
        mRefence = false;
    }

    public ZipInkOutputStream(File file, String appName) throws IOException {
        mWriter = EoxmlFactory.getWriter(file, appName);
        mRefence = false;
    }

    public ZipInkOutputStream(EoxmlWriter writer) {
        mWriter = writer;
        mRefence = true;
    }

    @Override
    public void close() throws IOException {
        if (!mRefence) {
            mWriter.close();
        }

    }

    @Override
    public OutputStream getOutputStream(String itemName) {
        return new ZipOutputStream(mWriter, itemName);
    }


    public EoxmlWriter getWriter() {
        return mWriter;
    }

}
