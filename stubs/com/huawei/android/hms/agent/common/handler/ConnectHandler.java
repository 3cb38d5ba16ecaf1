/*
 * Stand-in for Huawei HMSAgent's com.huawei.android.hms.agent.common.handler.ConnectHandler (vendor
 * SDK, not served by any registry).
 */
package com.huawei.android.hms.agent.common.handler;

public interface ConnectHandler {

	void onConnect(int rst);
}
