/*
 * Stand-in for Sangfor's SSL VPN SDK exception com.sangfor.ssl.SFException (vendor jar, not served
 * by any registry).
 */
package com.sangfor.ssl;

public class SFException extends Exception {

	private static final long serialVersionUID = 1L;

	public SFException(String message) {
		super(message);
	}
}
