// Stand-in for the RongCloud IM SDK (io.rong.imlib.IRongCallback): the send callbacks of RongIM.sendMessage.
package io.rong.imlib;

import io.rong.imlib.model.Message;

public interface IRongCallback {

	interface ISendMessageCallback {
		void onAttached(Message message);

		void onSuccess(Message message);

		void onError(Message message, RongIMClient.ErrorCode errorCode);
	}
}
