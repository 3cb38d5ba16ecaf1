/*
 * Writes numbers as text using 32 symbols, the digits 0-9 then A-V, five bits per character with
 * the most significant first, and reads such text back into a long. The fixed-width encoders pad
 * with '0' to cover a given bit count, while encodeWrap writes only the significant characters.
 * The byte-array encode and decode overloads throw NotImplementedException.
 */
package com.elnovex.util.eoxml;

import com.elnovex.util.NotImplementedException;

public final class Base32 {
	private final static char[] ENCODE = new char[]{
		'0', '1', '2', '3', '4', '5', '6', '7',
		'8', '9', 'A', 'B', 'C', 'D', 'E', 'F',
		'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N',
		'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V'
	};

	public static String encode(int n) {
		return encode(n, 32);
	}

	public static String encode(long n) {
		return encode(n, 64);
	}

	/**
	 * len comes in as a bit count and is rounded up to whole characters, so 32 gives 7 and 64
	 * gives 13. Characters are filled from the right, so encode(37, 32) yields "0000015" (37 =
	 * 1*32 + 5), and bits beyond the width are dropped.
	 */
	public static String encode(long n, int len) {
		len = (len + 4) / 5;

		final char[] buf = new char[len];
		for (int i = len - 1; i >= 0; i--) {
			buf[i] = Base32.ENCODE[(int) (n & 0x1F)];
			n >>= 5;
		}

		return new String(buf);
	}

	/**
	 * No padding is added: 37 gives "15". Because the loop runs only while n > 0, zero and
	 * negative numbers give an empty string.
	 */
	public static String encodeWrap(long n) {
		StringBuilder sb = new StringBuilder(13);
		while (n > 0) {
			sb.append(Base32.ENCODE[(int) (n & 0x1F)]);
			n >>= 5;
		}

		sb.reverse();
		return sb.toString();
	}

	public static byte[] encode(byte[] data, int offset, int len) {
		throw new NotImplementedException();
	}

	public static long decode(String base32) {
		return decode(base32.toCharArray(), 0, base32.length());
	}

	/**
	 * At most 13 characters are read, and each one shifts the earlier result left by 5 bits. For
	 * example, "15" gives 1*32 + 5 = 37, which reverses the encoders for the 0-9 and A-V symbols.
	 */
	public static long decode(char[] chars, int offset, int len) {
		long n = 0;

		len = len > 13 ? 13 : len;
		for (int i = 0; i < len; i++) {
			n <<= 5;
			n |= (long) Base32.indexOf(chars[offset + i]);
		}

		return n;
	}

	public static byte[] decode(byte[] buf, int offset, int len) {
		throw new NotImplementedException();
	}

	/**
	 * Digits map to 0-9 and uppercase letters to 10 onward; any other character, including
	 * lowercase letters, reads as 0.
	 */
	private static byte indexOf(char ch) {
		if ('0' <= ch && ch <= '9') {
			return (byte) (ch - '0');
		}
		else if ('A' <= ch && ch <= 'Z') {
			return (byte) (ch + 10 - 'A');
		}
		else {
			return (byte) 0;
		}
	}

	private Base32() {
	}
}
