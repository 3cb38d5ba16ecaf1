/*
 * Stand-in for iFlytek MSC's com.iflytek.cloud.SpeechError (vendor speech SDK, not served by any
 * registry). The stand-in engines report their errors through it.
 */
package com.iflytek.cloud;

public class SpeechError extends Exception {

	private static final long serialVersionUID = 1L;

	/** Code reported by every stand-in engine: there is no speech engine on this build. */
	public static final int ERROR_NO_ENGINE = 21001;

	private final int errorCode;

	public SpeechError(int errorCode, String description) {
		super(description);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

	/** The description, with the code when asked for it. */
	public String getPlainDescription(boolean withCode) {
		return withCode ? getMessage() + " (" + errorCode + ")" : getMessage();
	}
}
