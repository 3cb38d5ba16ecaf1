/*
 * Stand-in for iFlytek MSC's com.iflytek.cloud.InitListener (vendor speech SDK, not served by any
 * registry).
 */
package com.iflytek.cloud;

public interface InitListener {

	void onInit(int code);
}
