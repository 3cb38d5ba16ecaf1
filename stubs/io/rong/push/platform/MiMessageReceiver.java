// Stand-in for the RongCloud IM SDK's Xiaomi push bridge (io.rong.push.platform.MiMessageReceiver): the app's receiver extends it.
package io.rong.push.platform;

import com.xiaomi.mipush.sdk.PushMessageReceiver;

public class MiMessageReceiver extends PushMessageReceiver {
}
