// Stand-in for the RongCloud IM SDK (io.rong.imkit.utils.IVoiceHandler): plays a voice message's file with MediaPlayer.
package io.rong.imkit.utils;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

public interface IVoiceHandler {

	interface OnPlayListener {
		void onPlay(Context context, boolean storageExist, int playStatus);

		void onStop();

		void onCover(boolean limited);

		void onFinish();
	}

	Uri getCurrentPlayUri();

	void play(Context context, Uri uri, int playStatus);

	void setPlayListener(OnPlayListener listener);

	void stop();

	class VoiceHandler implements IVoiceHandler {
		private Context context;
		private MediaPlayer player;
		private Uri currentUri;
		private OnPlayListener listener;

		public VoiceHandler(Context context) {
			this.context = context;
		}

		@Override
		public Uri getCurrentPlayUri() {
			return currentUri;
		}

		@Override
		public void setPlayListener(OnPlayListener listener) {
			this.listener = listener;
		}

		@Override
		public void play(Context context, Uri uri, int playStatus) {
			stop();
			currentUri = uri;
			boolean exists = uri != null && uri.getPath() != null && new java.io.File(uri.getPath()).exists();
			if (listener != null)
				listener.onPlay(context, exists, playStatus);
			if (!exists)
				return;
			try {
				player = new MediaPlayer();
				player.setDataSource(context, uri);
				player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						release();
						if (listener != null)
							listener.onFinish();
					}
				});
				player.prepare();
				player.start();
			} catch (Exception e) {
				e.printStackTrace();
				release();
				if (listener != null)
					listener.onStop();
			}
		}

		@Override
		public void stop() {
			if (currentUri == null)
				return;
			release();
			if (listener != null)
				listener.onStop();
		}

		private void release() {
			currentUri = null;
			if (player != null) {
				try {
					player.release();
				} catch (Exception e) {
					e.printStackTrace();
				}
				player = null;
			}
		}
	}
}
