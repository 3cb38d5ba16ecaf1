/*
 * Runs a screenshot session with a system service over two channels: direct proxy calls, and
 * Messenger messages. CustomToolbar sends icon bitmaps and titles to the service. startScreenShot
 * sends MSG_SHOW_PANEL with a reply Messenger bound to mHandler, through which the service reports
 * item clicks, saves and panel hiding. mListener acts as the session flag: setRect and the handle*
 * calls are forwarded only while it is set, and MSG_HIDE_PANEL clears it. mHandler is built with
 * the no-argument Handler constructor, so it runs on the looper of the thread that initialises
 * this class.
 */
package com.elnovex.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.ServiceManager;
import android.os.ServiceManagerNative;
import android.util.Log;
import android.util.Slog;

import com.elnovex.aidls.IScreenShot;

public class ScreenshotUtils {
	public static interface ActionListener {
		void onItemClick(int itemId);

		void onSave(Uri uri);
	}

	/**
	 * This is set only after the show message has been sent successfully and cleared on
	 * MSG_HIDE_PANEL. Every forwarding method checks it before contacting the service.
	 */
	private static ActionListener mListener;

	/**
	 * Replaced on each startScreenShot call with a Messenger for the handler the service exposes.
	 */
	private static Messenger mMessenger;

	/**
	 * Message codes shared with the service. 900 and 901 arrive from it, 902 is sent to it, and
	 * 903 ends the session.
	 */
	public static final int MSG_ON_ITEM_CLICK = 900;
	public static final int MSG_ON_SAVE = 901;
	public static final int MSG_SHOW_PANEL = 902;
	public static final int MSG_HIDE_PANEL = 903;

	private static Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_ON_ITEM_CLICK:
				if (mListener != null) {
					Log.d("ShotUtil", "util onItemClick index: " + msg.arg1);
					mListener.onItemClick(msg.arg1);
				}
				break;
			case MSG_ON_SAVE:
				if (mListener != null) {
					// The saved location arrives as a string under the "uri" key of the message
					// data and is parsed into a Uri before it reaches the listener.
					String uriStr = msg.getData().getString("uri");
					Log.d("ShotUtil", "util onSave uri: " + (uriStr == null ? "null" : uriStr));
					Uri uri = Uri.parse(uriStr);
					mListener.onSave(uri);
				}
				break;
			case MSG_HIDE_PANEL:
				if (mIcons != null) {
					for (Bitmap icon : mIcons) {
					}
				}
				// Clearing the listener ends the session. Later setRect or handle* calls are
				// ignored until startScreenShot is called again.
				mListener = null;
				break;
			default:
				break;
			}
		}
	};

	/**
	 * The proxy is not cached, so each call repeats the two-step lookup through "ebenservice".
	 */
	private static IScreenShot getScreenShot() {
		IScreenShot p = null;
		try {
			IBinder b = ServiceManager.getService("ebenservice");
			p = IScreenShot.Stub.asInterface(ServiceManagerNative.asInterface(b).getService("screenshot"));
		} catch (android.os.RemoteException ex) {
			throw new RuntimeException(ex);
		}
		if (p == null) {
			Slog.w("ShotUtil", "warning: no SCREENSHOT_SERVICE");
		}
		return p;
	}

	private static Bitmap[] mIcons;

	/**
	 * Resource ids are turned into bitmaps and strings before they are sent. A text id that is
	 * missing or cannot be resolved leaves that title null without stopping the loop. An icon that
	 * is not a BitmapDrawable throws a ClassCastException, which the outer catch handles, so
	 * nothing is sent.
	 */
	public static void CustomToolbar(Context context, int[] icons, int[] texts) {
		if (icons == null) {
			return;
		}

		try {
			int len = icons.length;
			Bitmap[] buffer = new Bitmap[len];
			String[] t = new String[len];

			Resources resources = context.getResources();
			for (int i = 0; i < len; i++) {
				Drawable d = resources.getDrawable(icons[i]);
				buffer[i] = ((BitmapDrawable) d).getBitmap();

				try {
					t[i] = resources.getString(texts[i]);
				} catch (Exception e) {
				}
			}
			// Stored before the remote call, so mIcons still changes even if CustomToolbar on the
			// service throws.
			mIcons = buffer;
			getScreenShot().CustomToolbar(buffer, t);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Order matters. The show message goes out first and the listener is assigned only after send
	 * returns, so a failed send leaves the previous listener in place.
	 */
	public static void startScreenShot(ActionListener listener) {
		try {
			mMessenger = new Messenger(getScreenShot().getMessenger());
			Message msg = Message.obtain(null, MSG_SHOW_PANEL);
			// The service uses this reply Messenger to post the 900, 901 and 903 messages back
			// into mHandler.
			msg.replyTo = new Messenger(mHandler);
			mMessenger.send(msg);
			mListener = listener;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Forwarded only while a session is active, so calls made before startScreenShot or after the
	 * panel hides are dropped.
	 */
	public static void setRect(Rect rect) {
		try {
			if (mListener != null) {
				getScreenShot().setRect(rect);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void handleFullScreen() {
		try {
			if (mListener != null) {
				getScreenShot().handleFullScreen();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void handleSave() {
		try {
			if (mListener != null) {
				getScreenShot().handleSave();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void handleShare() {
		try {
			if (mListener != null) {
				getScreenShot().handleShare();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void handleClose() {
		try {
			if (mListener != null) {
				getScreenShot().handleClose();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
