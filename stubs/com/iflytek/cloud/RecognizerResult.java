/*
 * Stand-in for iFlytek MSC's com.iflytek.cloud.RecognizerResult (vendor speech SDK, not served by
 * any registry).
 */
package com.iflytek.cloud;

public class RecognizerResult {

	private final String resultString;

	public RecognizerResult(String resultString) {
		this.resultString = resultString;
	}

	public String getResultString() {
		return resultString;
	}
}
