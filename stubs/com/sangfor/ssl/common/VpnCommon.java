/*
 * Stand-in for Sangfor's SSL VPN SDK helper com.sangfor.ssl.common.VpnCommon (vendor jar, not served
 * by any registry).
 */
package com.sangfor.ssl.common;

public class VpnCommon {

	/** Dotted IPv4 address to its 32-bit value; 0 when the text is no IPv4 address. */
	public static long ipToLong(String ip) {
		if (ip == null) {
			return 0;
		}
		String[] parts = ip.trim().split("\\.");
		if (parts.length != 4) {
			return 0;
		}
		long value = 0;
		try {
			for (String part : parts) {
				int b = Integer.parseInt(part);
				if (b < 0 || b > 255) {
					return 0;
				}
				value = (value << 8) | b;
			}
		} catch (NumberFormatException e) {
			return 0;
		}
		return value;
	}
}
