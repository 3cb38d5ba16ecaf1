/*
 * Computes the SHA-1 digest of a string's UTF-8 bytes and returns it as 40 lower-case hex digits.
 */
package com.calvivik.view.util;

import java.security.MessageDigest;

/**
 * SHA-1 digest as lower-case hex, used to sign requests.
 */
public class DigestUtils {

	public static String shaHex(String data) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(data.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff turns negative bytes into 0 to 255, so each byte gives exactly
				// two digits, for example -1 becomes "ff".
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
