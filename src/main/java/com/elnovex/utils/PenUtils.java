/*
 * Static facade over a pen-settings service that is found in two steps: the "ebenservice" binder
 * is treated as a service manager, and "penmanager" is fetched from it. Each public method fetches
 * the cached proxy and forwards its arguments unchanged. When no service is found, the getters
 * return -1 and the setters do nothing. A RemoteException is rethrown as a RuntimeException, so
 * callers see remote failures as unchecked exceptions.
 */
package com.elnovex.utils;

import android.os.IBinder;
import android.os.ServiceManager;
import android.os.ServiceManagerNative;
import android.util.Slog;

import com.elnovex.aidls.IPenManager;

public class PenUtils {
	public static final String TAG = "PenManager";

	/**
	 * Shared by all methods through getPenManager. A null lookup result is not kept, so the next
	 * call tries the lookup again.
	 */
	private static IPenManager mPen;

	// 获取pen管理服务
	private static IPenManager getPenManager() {
		if (mPen == null) {
			try {
				// The outer binder is wrapped as a service manager, so the pen service is reached
				// through a second getService call, not registered directly.
				IBinder b = ServiceManager.getService("ebenservice");
				mPen = IPenManager.Stub.asInterface(ServiceManagerNative.asInterface(b).getService("penmanager"));
			} catch (android.os.RemoteException ex) {
				throw new RuntimeException(ex);
			}
			// This runs only when the lookup returned no proxy. The null is returned, and each
			// caller's null check turns it into a no-op or a -1.
			if (mPen == null) {
				Slog.w(TAG, "warning: no PEN_SERVICE");
			}
		}
		return mPen;
	}

	// 申请画笔
	public static void requestPen(String pkg, boolean isFirstTime) {
		try {
			IPenManager p = getPenManager();
			if (p != null) {
				p.requestPen(pkg, isFirstTime);
			}
		} catch (android.os.RemoteException ex) {
			throw new RuntimeException(ex);
		}
	}

	// 获取当前的画笔
	public static int getCurrentPen(String pkg) {
		try {
			IPenManager p = getPenManager();
			if (p != null) {
				return p.getCurrentPen(pkg);
			}
		} catch (android.os.RemoteException ex) {
			throw new RuntimeException(ex);
		}
		// -1 means no service was found; a value the service returns is passed through unchanged.
		return -1;
	}

	// 获得当前笔颜色
	public static int getCurrentPenColor(String pkg) {
		try {
			IPenManager p = getPenManager();
			if (p != null) {
				return p.getCurrentPenColor(pkg);
			}
		} catch (android.os.RemoteException ex) {
			throw new RuntimeException(ex);
		}
		return -1;
	}

	// 获得当前笔的宽度
	public static float getCurrentPenWidth(String pkg) {
		try {
			IPenManager p = getPenManager();
			if (p != null) {
				return p.getCurrentPenWidth(pkg);
			}
		} catch (android.os.RemoteException ex) {
			throw new RuntimeException(ex);
		}
		// A float sentinel is used so that the width getter follows the same -1 convention as the
		// int getters.
		return -1f;
	}

	// 获得画笔支持的数量
	public static int getPenCount(String pkg) {
		try {
			IPenManager p = getPenManager();
			if (p != null) {
				return p.getPenCount(pkg);
			}
		} catch (android.os.RemoteException ex) {
			throw new RuntimeException(ex);
		}
		return -1;
	}

	// 设置笔值
	public static void setSinglePen(String pkg, int index, int color, float width) {
		try {
			IPenManager p = getPenManager();
			if (p != null) {
				p.setSinglePen(pkg, index, color, width);
			}
		} catch (android.os.RemoteException ex) {
			throw new RuntimeException(ex);
		}
	}

	// 设置当前笔值
	public static void setCurrentPen(String pkg, int index, int color, float width) {
		try {
			IPenManager p = getPenManager();
			if (p != null) {
				p.setCurrentPen(pkg, index, color, width);
			}
		} catch (android.os.RemoteException ex) {
			throw new RuntimeException(ex);
		}
	}

	// 设置整个笔画(paint)值
	public static void setAllPen(String pkg, int[] colors, float[] widths) {
		try {
			IPenManager p = getPenManager();
			if (p != null) {
				p.setAllPen(pkg, colors, widths);
			}
		} catch (android.os.RemoteException ex) {
			throw new RuntimeException(ex);
		}
	}

	// 得到整个笔画(paint)值
	public static void getAllPen(String pkg, int[] outColors, float[] outWidths) {
		// The caller supplies both arrays and the service receives them directly. When no service
		// is found, they keep whatever the caller put in them.
		try {
			IPenManager p = getPenManager();
			if (p != null) {
				p.getAllPen(pkg, outColors, outWidths);
			}
		} catch (android.os.RemoteException ex) {
			throw new RuntimeException(ex);
		}
	}
}
