/*
 * Encrypts zip entry data with AES-256 and authenticates it with an HMAC, following the AES
 * extra-field layout for zip entries. The code needs this call order: setPassword(), then
 * init(entry), which derives keys from a fresh random salt and marks the entry as encrypted. Next
 * comes writeHeader(), which emits the salt and verification bytes, then the array write() calls
 * that pass data through mEncoder, and finally writeFooter(), which appends the truncated HMAC.
 */
package com.elnovex.util.zip.impl;

import com.elnovex.utils.latest.encryption.AesHmac;

import java.io.IOException;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Random;

public class AESOutputStream extends Encoding implements ZipConstants {

    /**
     * AES extra field: header id 0x9901, data size 7, vendor version 2,
     * vendor id "AE", strength 3 (AES-256), compression method 0.
     */
    private static final int AES_FALG = 0x99;
    private static final int AES_SIZE = 0x07;
    private static final int AES_VEND0 = 0x41;// 'A'
    private static final int AES_VEND1 = 0x45;// 'E'

    /**
     * Only the first 10 of the 20 HMAC bytes are written as the authentication code.
     */
    static final int AUTHEN_CODE_SIZE = 10;
    static final int HMAC_SIZE = 20; // 160 bit
    /**
     * 2*32+2 = 66 derived bytes: 32 for the AES key, 32 for the MAC key and 2 for password
     * verification.
     */
    static final int KEY_PKDF_SIZE = 2*AESOutputStream.KEY_SIZE_BYTE+2; 

    static final int KEY_SIZE_BIT = 256;
    static final int KEY_SIZE_BYTE = KEY_SIZE_BIT / 8;

    private static final Random RANDOM = new SecureRandom();
    
    private String mPassword;
    /**
     * Refilled with 16 random bytes on every init(), so each entry gets its own derived keys.
     */
    private final byte[] mSalt = new byte[16];
    private final byte[] mVerification = new byte[2];

    private final byte[] mHmacResult = new byte[HMAC_SIZE];
    private final AesHmac mEncoder = new AesHmac();
    private final byte[] mAesKey = new byte[KEY_SIZE_BYTE];
    private final byte[] mMacKey = new byte[KEY_SIZE_BYTE];

    public AESOutputStream(OutputStream out) {
        super(out);
    }

    public void close() throws IOException {
        super.close();
    }

    public void write(byte[] buffer) throws IOException {
        write(buffer, 0, buffer.length);
    }

    /**
     * The bounds checks allow offset == buffer.length only with length 0. The range written out is
     * the buffer as mEncoder.encrypt leaves it.
     */
    public void write(byte[] buffer, int offset, int length) throws IOException {

        if (offset > buffer.length || offset < 0) {
            throw new ArrayIndexOutOfBoundsException("Offset out of bounds: " + offset);
        }
        if (length < 0 || length > buffer.length - offset) {
            throw new ArrayIndexOutOfBoundsException("Length out of bounds: " + length);
        }

        mEncoder.encrypt(buffer, offset, length);

        out.write(buffer, offset, length);
    }

    /**
     * Single-byte writes are rejected, so callers must always write byte arrays.
     */
    public void write(int oneByte) throws IOException {
        throw new IOException("it doesn't support");
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    @Override
    public void init(Object entry) throws IOException {

        // init() needs setPassword() to have been called with a non-null password first.
        if (mPassword == null) {
            throw new IllegalArgumentException((mPassword == null ? "password == null" :
                "salt == null"));
        }

        RANDOM.nextBytes(mSalt);

        final byte[] key = new byte[KEY_PKDF_SIZE];

        AesHmac.pbkdf2Hmac(mPassword, mSalt, key);
        


        // Splits the 66-byte PBKDF2 output in order: bytes 0–31 for AES, 32–63 for the MAC, and
        // 64–65 for verification.
        System.arraycopy(key, 0, mAesKey, 0, KEY_SIZE_BYTE);
        System.arraycopy(key, KEY_SIZE_BYTE, mMacKey, 0, KEY_SIZE_BYTE);
        System.arraycopy(key, KEY_SIZE_BYTE * 2, mVerification, 0, 2);

        mEncoder.init(mAesKey, mMacKey);

        // The entry must be a ZipEntryImpl, otherwise the cast throws ClassCastException.
        final ZipEntryImpl ze = (ZipEntryImpl)entry;
        // 这两个字段，在打开文件必须屏蔽掉
        ze.setCrc(0);
        // ORing in 1 sets the general-purpose encryption bit and keeps any other flags already
        // set.
        ze.setFlags(ze.getFlags() | 1);
        
        //有些zip工具使用extra field的内容来判断文件是否是使用AES加密 
        byte[] extra = new byte[]{
        		(byte)0x01, (byte)0x99, //AES_FALG
        		(byte)0x07, (byte)0x00, //AES_SIZE
        		(byte)0x02, (byte)0x00, //vendor version 2
        		(byte)AES_VEND0, (byte)AES_VEND1, // "AE"
        		(byte)0x03, //属性:3
        		(byte)0x00, (byte)0x00 //compress Method 
        };
        ze.setExtra(extra);
    }

    @Override
    public void writeHeader() throws IOException {
        // Puts 18 bytes before the ciphertext: the 16-byte salt, then the 2 verification bytes.
        out.write(mSalt);
        out.write(mVerification);
    }


    /**
     * mEncoder.doFinal() fills the 20-byte mHmacResult, and only its first AUTHEN_CODE_SIZE bytes
     * follow the ciphertext.
     */
    @Override
    public int writeFooter() throws IOException {
        // copy HMAC hash to "authentication code" field
        mEncoder.doFinal(mHmacResult);

        out.write(mHmacResult, 0, AUTHEN_CODE_SIZE);

        return 0;
    }

    @Override
    String getPassword() {
        return mPassword;
    }
}
