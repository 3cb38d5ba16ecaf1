/*
 * Stand-in for Huawei HMSAgent's com.huawei.android.hms.agent.push.handler.GetTokenHandler (vendor
 * SDK, not served by any registry).
 */
package com.huawei.android.hms.agent.push.handler;

import com.huawei.hms.support.api.push.TokenResult;

public interface GetTokenHandler {

	void onResult(int rtnCode, TokenResult tokenResult);
}
