/*
 * Stand-in for Huawei HMS push's com.huawei.hms.support.api.push.TokenResult (vendor SDK, not served
 * by any registry). The token itself reaches the app through PushReceiver.onToken.
 */
package com.huawei.hms.support.api.push;

public class TokenResult {
}
