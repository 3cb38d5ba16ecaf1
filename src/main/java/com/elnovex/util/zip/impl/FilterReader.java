package com.elnovex.util.zip.impl;

import android.util.Log;

import com.elnovex.util.zip.ZipEntry;
import com.elnovex.util.zip.ZipReader;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Reads a zip archive through one RandomAccessFile. Entries are indexed by name, either from the
 * central directory or, in recovery mode, from local headers.
 */
public class FilterReader implements ZipReader, ZipConstants {

	public static final int OPEN_READ = 1;
    private final ZipEntryImpl.LittleEndianReader mLer = new ZipEntryImpl.LittleEndianReader();
    
    protected ZipEntryImpl mCurrentEntry;

    /**
     * Keeps archive order. A duplicate name replaces the stored entry but keeps the first one's
     * position.
     */
    private final LinkedHashMap<String, ZipEntry> mEntries = new LinkedHashMap<String, ZipEntry>();

    private final String mFileName;
    private RandomAccessFile mRaf;
    /**
     * -1 until a non-directory entry is seen, then the method of the first such entry.
     */
    private int mCompressMethod = -1;
    private boolean mEncrypt = false;
    
    String mPassword;

    public FilterReader(File file) throws IOException {
        mFileName = file.getPath();
        SecurityManager security = System.getSecurityManager();
        if (security != null) {
            security.checkRead(mFileName);
        }
        this.mRaf = new RandomAccessFile(mFileName, "r");
        boolean opened = false;
        try {
            readCentralDir();
            opened = true;
        } finally {
            if (!opened) {
                mRaf.close();
            }
        }
    }
    
    public FilterReader(File file,int method) throws IOException {
    	// Only OPEN_READ is accepted, and it selects the local-header scan.
    	if(method != OPEN_READ){
    		throw new IOException("method != RECOVERY");
    	}
    	mFileName = file.getPath();
        SecurityManager security = System.getSecurityManager();
        if (security != null) {
            security.checkRead(mFileName);
        }
        this.mRaf = new RandomAccessFile(mFileName, "r");
        readCentralDir2();
    }

    public FilterReader(String filename) throws IOException {
        this(new File(filename));
    }

    /**
     * Closes this ZIP file.
     *
     * @throws IOException if an IOException occurs.
     */
    public void close() throws IOException {
        // mRaf is cleared under the same lock that readers hold, so a read in progress finishes
        // before the file closes.
        RandomAccessFile raf = this.mRaf;
        if (raf != null) { // Only close initialized instances
            synchronized (raf) {
                mRaf = null;
                raf.close();
            }
        }
    }

	public byte[] read(String entryName) throws IOException {
		byte[] buf = null;
		ZipEntryImpl ze = (ZipEntryImpl) getEntry(entryName);
		if (ze == null) {
			Log.e("ZIP", "entry not found. file:" + mFileName + " entry:" + entryName);
		} else {
			int size = (int) ze.getSize();
			// A zero or negative size returns null, the same as a missing entry.
			if (size <= 0) {
				Log.e("ZIP", "entry not found. file:" + mFileName + " entry:" + entryName + " size:" + size);
			} else {
				InputStream is = getInputStream(ze);
				try {
				int chunkSize = Math.min(size, TEMP_BUFFER_SIZE);
				ByteArrayOutputStream bos = new ByteArrayOutputStream(chunkSize);
				byte[] chunk = new byte[chunkSize];
				int count = 0;
				while (count < size) {
					// Never asks for more than the remaining size, so nothing past the entry is
					// consumed.
					int n = is.read(chunk, 0, Math.min(chunk.length, size - count));
					if (n <= 0) {
						break;
					}
					bos.write(chunk, 0, n);
					count += n;
				}
				// A short read throws rather than returning truncated data.
				if (count != size) {
					throw new IOException("read size != entry size");
				}
				buf = bos.toByteArray();
				} finally {
					if (is instanceof ZipInflaterInputStream) {
						is.close();
					}
				}
			}
		}
		return buf;
	}

    /**
     * Returns an enumeration of the ZIP file entries.
     *
     * @return an enumeration of the ZIP file entries.
     * @throws IllegalStateException if this ZIP file has been closed.
     */
    public Enumeration<? extends ZipEntry> entries() {
        checkNotClosed();
        final Iterator<ZipEntry> iterator = mEntries.values().iterator();

        return new Enumeration<ZipEntry>() {
            public boolean hasMoreElements() {
                checkNotClosed();
                return iterator.hasNext();
            }

            public ZipEntry nextElement() {
                checkNotClosed();
                return iterator.next();
            }
        };
    }

    /**
     * Returns the ZIP entry for the given name.
     *
     * @param entryName the name of the ZIP entry.
     * @return the ZIP entry for the given name.
     * @throws IllegalStateException if this ZIP file has been closed.
     */
    public ZipEntry getEntry(String entryName) {
        checkNotClosed();
        if (entryName == null) {
            throw new NullPointerException();
        }
        ZipEntry result = mEntries.get(entryName);
        if (result == null) {
            // Falls back to the directory form, e.g. "res" finds "res/".
            result = mEntries.get(entryName + "/");
        }
        return result;
    }

    /**
     * Returns an input stream for reading the contents of the specified zip
     * file entry.
     * 
     * 此方法会频繁调用skip()和read(), 所以不宜用BufferedInputStream（它不会判断跳过的大小）
     */
    public InputStream getInputStream(ZipEntry ze) throws IOException {
    	InputStream is = null;
        // The entry is looked up again by name. A name not in this archive gives null.
        ZipEntry entry = getEntry(ze.getName());
        if (entry != null) {
            final RandomAccessFile raf = this.mRaf;
            synchronized (raf) {
                // 28 = offset of the extra field length in the local file header
                RAFStream rafstrm = new RAFStream(raf, ((ZipEntryImpl) entry).mLocalHeaderRelOffset + 28L);
                is = rafstrm;

                {
                    // The local header is 30 bytes, so data starts at 30 + name length + this
                    // local extra length. That extra length can differ from the central
                    // directory's, so it is read here.
                    int localExtraLenOrWhatever = mLer.readShortLE(is);
                    // skip the name and this "extra" data or whatever it is:

                    rafstrm.skip(((ZipEntryImpl) entry).mNameLen + localExtraLenOrWhatever);
                    // Caps the stream at the compressed size so the inflater cannot read into the
                    // next entry.
                    rafstrm.mLength = rafstrm.mOffset
                            + ((ZipEntryImpl) entry).mCompressedSize;
                    
                    if (((ZipEntryImpl) entry).mCompressionMethod == 8) {
                        // Entry size clamped to 1024..65535, e.g. a 300-byte entry gets 1024 and a
                        // 1 MB entry gets 65535.
                        int bufSize = Math.max(1024,  (int) Math.min(entry.getSize(), 65535L));
                        is = new ZipInflaterInputStream(is, new Inflater(true), bufSize, entry);
                    } else if (((ZipEntryImpl) entry).mCompressionMethod == 99) { //AES加密
                    	is = new AESInputStream(raf, (int)rafstrm.mOffset, mPassword, (ZipEntryImpl) entry);
                    }
                }
            }
        }
        return is;
    }

    /**
     * Returns the file name for this ZIP file.
     *
     * @return the file name for this ZIP file.
     */
    public String getName() {
        return mFileName;
    }

    /**
     * Returns the number of ZIP file entries in this ZIP file.
     *
     * @return the number of ZIP file entries in this ZIP file.
     * @throws IllegalStateException if this ZIP file has been closed.
     */
    public int size() {
        checkNotClosed();
        return mEntries.size();
    }

 
    
    public void setPassword(String password) {
    	mPassword = password;
    }
    
    public boolean isEncrypt() {
    	return mEncrypt;
    }
  
    RandomAccessFile getRandomAccessFile() {
        return mRaf;
    }

    static final int ENDSIG_BUFFER_SIZE = 100;
    static final int GPBF_DATA_DESCRIPTOR_FLAG = 8;
    static final int GPBF_DATA_ENCRYPT_FLAG = 1;
    static final int GPBF_UTF8_FLAG = 2048;
    static final int MAX_BUFFER_SIZE = 65535;
    static final int MIN_BUFFER_SIZE = 1024;
    static final int TEMP_BUFFER_SIZE = 4096;
    
    // Recovery mode: walks the local file headers one after another instead of using the central directory.
    private void readCentralDir2() throws IOException{
    	
		// 22 bytes is the smallest end-of-central-directory record.
		if (mRaf.length() < 22) {
			throw new IOException("too short to be Zip(" + mRaf.length() + "): " + mFileName);
		}
		
		byte[] buf = new byte[MIN_BUFFER_SIZE];
		int curOffset = 0;
		int length = (int) mRaf.length();
		ZipEntryImpl ze;
		do{	
			mRaf.seek(curOffset); 
 
			// At least the 28 bytes up to the extra-length field are needed to parse a header.
			if (mRaf.read(buf) < 28) {
				return;
			}
			
			// 0x04034b50 is the local file header signature "PK\3\4"; any other value ends the
			// scan.
			if (ZipEntryImpl.toInt(buf, 0) != 0x04034b50L) {
				return;  // 以免有垃圾数据，但再检查一次
			}
        
            try{
            	ze = new ZipEntryImpl(buf, curOffset);
            }catch(IOException e){
            	e.printStackTrace();
            	return;
            }
            mEntries.put(ze.getName(), ze);
			
			// The next header follows the 30-byte header, the name, the extra field and the
			// compressed data.
			curOffset += 30 + ze.mNameLen + ze.mCompressedSize;
			if(ze.mExtra != null)
				curOffset +=  ze.mExtra.length;
		
		if (!ze.isDirectory()) {
                if (mCompressMethod == -1) {
                    mCompressMethod = ze.getMethod();
                }
			
			if(!mEncrypt)
				mEncrypt = (ze.getMethod() == 99);
            }
            
		} while (curOffset <= length);

		// The last entry ran past the end of the file, so its sizes are cut by the overrun, e.g.
		// curOffset 1100 with length 1000 trims 100. AES entries are left as they are.
		if (ze.mCompressionMethod != 99) {
			ze.mSize -= (curOffset - length);
			ze.mCompressedSize -= (curOffset - length);
		}
    }

    
    private void readCentralDir() throws IOException {

        // First looks for the end record signature "PK\5\6" in the last 64 bytes.
        int scanLen = (int) Math.min(64L, mRaf.length());
        long scanOffset = mRaf.length() - scanLen;
        if (scanLen < 22) {
            throw new IOException("too short to be Zip(" + mRaf.length() + "): " + mFileName);
        }

        byte[] tempBuf = new byte[scanLen];

        mRaf.seek(scanOffset);
        mRaf.read(tempBuf);

        int i = 0;
        // i stops at scanLen - 4 so i + 3 stays inside the buffer.
        for (; i < scanLen - 3; ++i) {
            if (tempBuf[i] == 'P' && tempBuf[i + 1] == 'K'
                    && tempBuf[i + 2] == '\005' && tempBuf[i+3] == '\006') {
                mRaf.seek(scanOffset + i + 4);
                break;
            }
        }

        if (i < scanLen - 3) {
            // scanning found end of central header
        } else {
            // Widens the search by 64 KiB to cover an archive comment of up to 65535 bytes.
            scanOffset -= 0x0000ffff + 1; // add 64k into scan length

            if (scanOffset < 0) {
                scanOffset = 0;
            }

            tempBuf = new byte[0x0000ffff + 3];
            mRaf.seek(scanOffset);

            int bytesRead = mRaf.read(tempBuf);

            i = bytesRead - 4;
            // Scans backwards so the match nearest the end of the file wins.
            for (; i > 0; --i) {
                if (tempBuf[i] == 'P' && tempBuf[i + 1] == 'K'
                        && tempBuf[i + 2] == '\005' && tempBuf[i+3] == '\006') {
                    mRaf.seek(scanOffset + i + 4);
                    break;
                }
            }

            if (i <= 0) {
                throw new IOException("EOCD not found; not a Zip archive?" + getName());
            }
        }

        // The file pointer sits just past the signature, so the fields below are read in
        // end-record order.
        RAFStream rafStrm = new RAFStream(mRaf, mRaf.getFilePointer());

        BufferedInputStream bin = new BufferedInputStream(rafStrm, 22);

        int diskNumber = mLer.readShortLE(bin);
        int diskWithCentralDir = mLer.readShortLE(bin);
        int numEntries = mLer.readShortLE(bin);
        int totalNumEntries = mLer.readShortLE(bin);
        
        // Central directory size is not used.
        mLer.readIntLE(bin);
        long centralDirOffset = mLer.readIntLE(bin);

        // Comment length is not used.
        mLer.readShortLE(bin);
        
        // Only single-disk archives are accepted.
        if ((numEntries != totalNumEntries) || (diskNumber != 0) ||
                (diskWithCentralDir != 0)) {
            throw new IOException("spanned archives not supported");
        }

        RAFStream rafStrm2 = new RAFStream(mRaf, centralDirOffset);
        BufferedInputStream bin2 = new BufferedInputStream(rafStrm2, TEMP_BUFFER_SIZE);

        for (i = 0; i < numEntries; ++i) {
            ZipEntryImpl newEntry = new ZipEntryImpl(mLer, bin2);
            
            mEntries.put(newEntry.getName(), newEntry);                  
            
            if (!newEntry.isDirectory()) {
                if (mCompressMethod == -1) {
                    mCompressMethod = newEntry.getMethod();
                }
            
                if(!mEncrypt)
				    mEncrypt = (newEntry.getMethod() == 99);
            }

        }
    }

    private void checkNotClosed() {
        if (mRaf == null) {
            throw new IllegalStateException("Zip file closed");
        }
    }
	// convert int to byte array, if more than out's size will throw out-of array exception.
	final static byte[] toByteArray(int in, byte[] out, int off) {
		int i = 0;
		out[off+i++] = (byte)(in);
		out[off+i++] = (byte)(in >> 8);
		out[off+i++] = (byte)(in >> 16);
		out[off+i++] = (byte)(in >> 24);
		return out;
	}

	// convert int to a new byte array of the given size, which must be at least 4.
	final static byte[] toByteArray(int in, int size) {
		byte[] out = new byte[size];
		return toByteArray(in, out, 0);
	}
	
    /**
     * An internal stream for reading from a zip file. This inflates the data from the file if
     * necessary.
     */
    static class ZipInflaterInputStream extends InflaterInputStream {

        /**
		 * Entry being inflated; its size is used by available().
		 */
        ZipEntry mEntry;
        long mBytesRead;
        boolean mClosed;

        // inherit fields: in, inf, buf
        public ZipInflaterInputStream(InputStream in, Inflater inf, int bsize, ZipEntry entry) {
            super(in, inf, bsize);

            mClosed = false;
            mBytesRead = 0;
            mEntry = entry;

        }
        
        /**
         * Loops until len bytes are read or EOF. Returns the count, or -1 if nothing was read,
         * which includes a request for 0 bytes.
         */
        @Override public int read(byte[] b, int off, int len) throws IOException {
            int bytesRead;
			/*
			 * aux is the requested count, used for flagging EOF.
			 */
			int aux = len;
			/*
			 * Attempt to fully read the specified amount of
			 * bytes until either EOF reached or write the
			 * specified count.
			 */
			while (len > 0) {
				bytesRead = super.read(b, off, len);
				if(bytesRead == -1) break;
				off += bytesRead;
				len -= bytesRead;
				mBytesRead += bytesRead;
				}
			/*
			 * Nothing read means EOF.
			 */
			return aux > len ? aux - len : -1;
        }
        
        @Override public int available() throws IOException {
            if (mClosed || super.available() == 0) {
                return 0;
            }
            // Remaining uncompressed bytes, from the entry size minus bytes already delivered.
            return (int) (mEntry.getSize() - mBytesRead);
        }

        @Override public void close() throws IOException {
            if (mClosed) {
                return;
            }
            // Makes a second close a no-op.
            mClosed = true;
            super.close();
            inf.end();
        }
    }

    /**
     * Several streams share one RandomAccessFile. Each keeps its own position and seeks under the
     * shared lock before every read.
     */
    static class RAFStream extends InputStream {
        RandomAccessFile mSharedRaf;
        long mOffset;    //current readed fp
        long mLength;

        public RAFStream(RandomAccessFile raf, long pos) throws IOException {
            super();
            mSharedRaf = raf;
            mOffset = pos;
            mLength = raf.length();
        }

        @Override
        public int available() throws IOException {
            return (mOffset < mLength ? (int)(mLength - mOffset) : 0);
        }

        @Override
        public int read() throws IOException {
            byte[] byteBuf = new byte[1];
            // Masking with 0xff makes byte 0xFF return 255 instead of -1.
            return read(byteBuf, 0, 1) == 1 ? byteBuf[0] & 0xff : -1;
        }

        @Override
        public int read(byte[] buffer, int off, int nbytes) throws IOException {
            synchronized (mSharedRaf) {
                mSharedRaf.seek(mOffset);
                if (nbytes > mLength - mOffset) {
                    nbytes = (int)(mLength - mOffset);
                }
                int result = mSharedRaf.read(buffer, off, nbytes);
                if (result > 0) {
                    mOffset += result;
                } else {
                    result = -1;
                }
                return result;
            }
        }

        @Override
        public long skip(long byteCount) throws IOException {
            // Moves the position without I/O, clamped at mLength. A negative count moves it
            // backwards.
            if (byteCount > mLength - mOffset){
                byteCount = mLength - mOffset;
            }
            mOffset += byteCount;
            return byteCount;
        }

    }
}
