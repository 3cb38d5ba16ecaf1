/*
 * Stand-in for iFlytek MSC's com.iflytek.cloud.UnderstanderResult (vendor speech SDK, not served by
 * any registry).
 */
package com.iflytek.cloud;

public class UnderstanderResult {

	private final String resultString;

	public UnderstanderResult(String resultString) {
		this.resultString = resultString;
	}

	public String getResultString() {
		return resultString;
	}
}
