/*
 * Stand-in for Xiaomi push's com.xiaomi.mipush.sdk.MiPushMessage (vendor SDK, not served by any
 * registry): a pushed message handed to PushMessageReceiver. The app reads none of its fields.
 */
package com.xiaomi.mipush.sdk;

public class MiPushMessage {
}
