/*
 * Stand-in for Baidu face SDK's com.baidu.idl.face.platform.ui.utils.VolumeUtils (faceplatform-ui
 * module, not served by any registry): registers and drops the receiver that follows the volume.
 */
package com.baidu.idl.face.platform.ui.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

public class VolumeUtils {

	static final String VOLUME_CHANGED_ACTION = "android.media.VOLUME_CHANGED_ACTION";

	public static BroadcastReceiver registerVolumeReceiver(Context context, BroadcastReceiver receiver) {
		context.registerReceiver(receiver, new IntentFilter(VOLUME_CHANGED_ACTION));
		return receiver;
	}

	public static void unRegisterVolumeReceiver(Context context, BroadcastReceiver receiver) {
		if (receiver == null) {
			return;
		}
		try {
			context.unregisterReceiver(receiver);
		} catch (IllegalArgumentException e) {
			// not registered
		}
	}
}
