/*
 * Wraps a system service, fetched by name from the application context, and calls its password,
 * private-data and navigation-icon methods through reflection, so the code still runs where that
 * service or its methods are absent. A static initializer first reads the service name, two
 * password type keys and the pen panel icon type from an internal class found by name; if a read
 * fails, the field keeps its declared default. The constructor resolves the provider's methods
 * once into Method fields, and each wrapper invokes one of them, printing any failure and
 * returning false or -1. requestPen uses the insert and remove wrappers and replaces any pen panel
 * icon it inserted earlier, tracking it in a static id. The HDMI, network, wake lock, application
 * lock, side button and theme methods return fixed values and touch no state.
 */
package com.elnovex.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class FunctionManager {
	private static final String TAG = "FunctionManager";
	/**
	 * Result of getSystemService, possibly null; then no Method field is resolved and every
	 * wrapper returns its default through its catch block or null check.
	 */
	private final Object mProvider;
	/**
	 * Replaced by the static initializer when the internal class exposes SERVICE_NAME; class
	 * loading runs that initializer before getInstance can read it.
	 */
	public static String SERVICE_NAME = "elnovex-function";

	/**
	 * These stay null unless the static initializer reads them, and isSupportPasswordType requires
	 * both.
	 */
	public static String PASSWORD_TYPE_GLOBAL_SECURE = null;
	public static String PASSWORD_TYPE_VIRTUAL_SECURE = null;

	public static final String ACTION_PENPANEL_CLICK = "com.elnovex.PENPANELCLICK";
	/**
	 * Created lazily by getInstance with no synchronization; once it is set, later context
	 * arguments are ignored.
	 */
	private static FunctionManager mInstance = null;
	/**
	 * Id of the pen panel icon returned by insertCustomNavigationIcon, -1 when none is shown; it
	 * is static, so all instances share it.
	 */
	private static int idPenPanel = -1;
	public static final int REQUESTCODE_PENPANEL_CLICK = 1000;
	public static int BUTTON_ID_LOCK = 1;
	public static int BUTTON_ID_UNLOCK = 2;

	public static int NETWORK_TYPE_WIFI = 1;
	public static int NETWORK_TYPE_MOBILE = 2;
	public static int NETWORK_TYPE_ETHERNET = 3;
	
	public static int PASSWORD_TYPE_APPLICATIONLOCK = 1;
	public static int PASSWORD_TYPE_GLOBALSECURE = 2;
	public static int PASSWORD_TYPE_VIRTUALSECURE = 3;

	public static final String LOGIN_STATUS_GLOBAL_SECURE = "pwd.type.global_secure";
	public static final String LOGIN_STATUS_VIRTUAL_SECURE = "pwd.type.virual_secure";
	public static String ITEMNAME_CALLS = "calls";
	public static String ITEMNAME_MESSAGES = "messages";
	
	public static String ACTION_ACTIVITY_RESUME = "elnovex.intent.action.ACTION_ACTIVITY_RESUME";
	public static String ACTION_HOMEKEY_LONGPRESSED = "elnovex.intent.action.ACTION_HOMEKEY_LONGPRESSED";
	
	public static String ACTION_UPDATE_UNREADITEMS = "elnovex.intent.action.ACTION_UPDATE_UNREADITEMS";
	public static String ACTION_RFID_ENTER = "elnovex.intent.action.ACTION_RFID_ENTER";
	public static String ACTION_RFID_EXIT = "elnovex.intent.action.ACTION_RFID_EXIT";
	public static String ACTION_RFID_PRESSED = "elnovex.intent.action.ACTION_RFID_PRESSED";
	public static String ACTION_RFID_RELEASED = "elnovex.intent.action.ACTION_RFID_RELEASED";
	public static String ACTION_HDMI_PLUGIN = "elnovex.intent.action.ACTION_HDMI_PLUGIN";
	public static String ACTION_HDMI_PLUGOUT = "elnovex.intent.action.ACTION_HDMI_PLUGOUT";
	public static String ACTION_SET_PASSWORD = "elnovex.intent.action.ACTION_SET_PASSWORD";
	public static String ACTION_CHECK_PASSWORD = "elnovex.intent.action.ACTION_CHECK_PASSWORD";

	public static String EXTRA_TYPE = "type";
	public static String EXTRA_COUNT = "count";
	public static String EXTRA_ITEMNAME = "name";
	
	public static String EXTRA_PACKAGENAME = "packageName";
	public static String EXTRA_CLASSNAME = "className";
	public static String EXTRA_BUTTONID = "buttonId";

	/**
	 * Set in the constructor and left null when the provider lacks the method; the wrappers then
	 * catch the NullPointerException from invoke and return false.
	 */
	private Method hasCustomPassword;
	private Method getCustomData;
	private Method isPrivateDataVisible;
	private Method isHidePrivateDataEnabled;

	/**
	 * Read from STBTN_TYPE_PENPANEL in the static initializer; if that read fails it stays 0, and
	 * 0 is passed as the icon type.
	 */
	private static int PENPANEL_TYPE;

	/**
	 * Immutable value holder; the theme methods below take or return it but only return null or
	 * false.
	 */
	public static class ThemeInfo {

		private final String title;
		private final String version;
		private final long publishTime;
		private final String author;
		private final String description;

		public ThemeInfo(String title, String version, long publishTime, String author,
				String description) {
			this.title = title;
			this.version = version;
			this.publishTime = publishTime;
			this.author = author;
			this.description = description;
		}

		public String getTitle() {
			return title;
		}

		public String getAuthor() {
			return author;
		}

		public String getVersion() {
			return version;
		}

		public String getDescription() {
			return description;
		}

		public long getPublishTime() {
			return publishTime;
		}
	};

	/**
	 * Each lookup has its own try, so one missing method leaves the others usable; getMethod finds
	 * only public methods, inherited ones included.
	 */
	public FunctionManager(Object provider) {
		mProvider = provider;
		if (mProvider != null) {
			try {
				hasCustomPassword = mProvider.getClass().getMethod(
						"hasCustomPassword", String.class);
				hasCustomPassword.setAccessible(true);
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
			try {
				getCustomData = mProvider.getClass().getMethod("getCustomData",
						String.class);
				getCustomData.setAccessible(true);
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
			try {
				isPrivateDataVisible = mProvider.getClass().getMethod(
						"isPrivateDataVisible");
				isPrivateDataVisible.setAccessible(true);
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
			try {
				isHidePrivateDataEnabled = mProvider.getClass().getMethod(
						"isHidePrivateDataEnabled");
				isHidePrivateDataEnabled.setAccessible(true);
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}

			// Both navigation methods are looked up in one try and nulled together on failure, so
			// customNavigationValid and requestPen treat them as a single feature.
			try {
				removeCustomNavigationIcon = mProvider.getClass().getMethod("removeCustomNavigationIcon", int.class, int.class);
				insertCustomNavigationIcon = mProvider.getClass().getMethod("insertCustomNavigationIcon",int.class, Drawable.class, PendingIntent.class);
			} catch (Throwable e) {
				insertCustomNavigationIcon = null;
				removeCustomNavigationIcon = null;
				e.printStackTrace();
			}
		}
	}

	/**
	 * True only when the static initializer read both password type fields.
	 */
	public static boolean isSupportPasswordType() {
		return PASSWORD_TYPE_GLOBAL_SECURE != null
				&& PASSWORD_TYPE_VIRTUAL_SECURE != null;
	}

	/**
	 * If no service is registered under SERVICE_NAME, getSystemService returns null and the
	 * instance wraps null, so every call returns its default.
	 */
	public static FunctionManager getInstance(Context context) {
		if (null == mInstance) {
			mInstance = new FunctionManager(context.getApplicationContext()
					.getSystemService(SERVICE_NAME));
		}
		return mInstance;
	}

	/**
	 * The result is cast to Boolean and unboxed; a missing method, an exception thrown by the
	 * provider or a null result are all caught and give false.
	 */
	public boolean isHidePrivateDataEnabled() {
		boolean r = false;
		try {
			r = (Boolean) isHidePrivateDataEnabled.invoke(mProvider);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return r;
	}

	public boolean isPrivateDataVisible() {
		boolean r = false;
		try {
			r = (Boolean) isPrivateDataVisible.invoke(mProvider);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return r;
	}

	public boolean hasCustomPassword(String type) {
		boolean r = false;
		try {
			r = (Boolean) hasCustomPassword.invoke(mProvider, type);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return r;
	}

	/**
	 * Follows the same pattern as hasCustomPassword: any result that is not a non-null Boolean
	 * throws inside the try and yields false.
	 */
	public boolean getCustomData(String type) {
		boolean r = false;
		try {
			r = (Boolean) getCustomData.invoke(mProvider, type);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return r;
	}

	/**
	 * All field initializers run before the constructor body, so these nulls never overwrite what
	 * the constructor assigns, even though they are declared further down.
	 */
	private Method removeCustomNavigationIcon = null;
	private Method insertCustomNavigationIcon = null;

	/**
	 * With bEnable false, or no insert method, it removes the shown icon if there is one and a
	 * remove method exists, then resets the id; otherwise it only logs. Example: enable gives id
	 * 5; enable again removes 5 and stores the new id; disable then removes that id and sets -1.
	 */
	public final void requestPen(Context context, Drawable icon, boolean bEnable) {
		if ((!bEnable) || (null == insertCustomNavigationIcon)) {
			if ((idPenPanel != -1) && (null != removeCustomNavigationIcon)) {
				removeCustomNavigationIcon(PENPANEL_TYPE, idPenPanel);
				idPenPanel = -1;
			} else {
				Log.e(TAG, "requestPen error visible:" + bEnable
						+ ", insert:" + insertCustomNavigationIcon
						+ ", idPenPanel:" + idPenPanel
						+ ", remove:" + removeCustomNavigationIcon);
			}
		} else {
			// The old icon is removed first because idPenPanel is overwritten just below and would
			// otherwise lose its id.
			if (idPenPanel != -1) {
				removeCustomNavigationIcon(PENPANEL_TYPE,
						idPenPanel);
			}

			// A null icon is only logged and is still passed to the provider.
			if (null == icon) {
				Log.e(TAG, "requestPen icon = null");
			}

			// If insertion fails, the wrapper returns -1, which puts idPenPanel back to "no icon".
			idPenPanel = insertCustomNavigationIcon(PENPANEL_TYPE, icon,
					PendingIntent.getBroadcast(context.getApplicationContext(),
							REQUESTCODE_PENPANEL_CLICK, new Intent(
									ACTION_PENPANEL_CLICK), 0));

			if (idPenPanel == -1) {
				Log.e(TAG, "requestPen id = -1");
			}
		}
	}

	/**
	 * Checking insert alone is enough, since the constructor nulls both methods together.
	 */
	public final boolean customNavigationValid() {
		return null != insertCustomNavigationIcon;
	}

	/**
	 * Returns the provider's id, or -1 when the method is missing or the call throws, including
	 * unboxing a null result; -1 matches the sentinel idPenPanel uses.
	 */
	public final int insertCustomNavigationIcon(int type, Drawable icon,
			PendingIntent click) {
		if (null != insertCustomNavigationIcon) {
			try {
				return (Integer) insertCustomNavigationIcon.invoke(mProvider,
						type, icon, click);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return -1;
	}

	/**
	 * Failures are printed, not rethrown, so requestPen resets its id whether or not removal
	 * worked.
	 */
	public final void removeCustomNavigationIcon(int type, int id) {
		if (null != removeCustomNavigationIcon) {
			try {
				removeCustomNavigationIcon.invoke(mProvider, type, id);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	static {
		// Runs once at class load. If the class or its SERVICE_NAME field is missing, the outer
		// catches skip the other three reads; each of those has its own try, so one missing field
		// leaves the rest readable. Passing cls to get is harmless, since static fields ignore the
		// object argument.
		try {
			Class<?> cls = Class
					.forName("com.elnovex.internal.FunctionManager");
			Field field = cls.getField("SERVICE_NAME");
			SERVICE_NAME = (String) field.get(cls);

			try {
				field = cls.getField("PASSWORD_TYPE_GLOBAL_SECURE");
				PASSWORD_TYPE_GLOBAL_SECURE = (String) field.get(cls);
			} catch (Throwable e) {
				e.printStackTrace();
			}

			try {
				field = cls.getField("PASSWORD_TYPE_VIRTUAL_SECURE");
				PASSWORD_TYPE_VIRTUAL_SECURE = (String) field.get(cls);
			} catch (Throwable e) {
				e.printStackTrace();
			}

			try {
				field = cls
						.getField("STBTN_TYPE_PENPANEL");
				// getInt requires an int-compatible static field; any failure leaves PENPANEL_TYPE
				// at 0.
				PENPANEL_TYPE = field.getInt(cls);
			} catch (Throwable e) {
				e.printStackTrace();
			}

		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (Throwable e) {
			// Catching Throwable also covers errors thrown while Class.forName initializes the
			// internal class, so this class still loads.
			e.printStackTrace();
		}
	}

	/**
	 * The HDMI methods never consult the provider: the setter does nothing and the queries return
	 * false or null, so callers must handle null arrays.
	 */
	public void setHdmiEnabled(boolean enable) {
	}

	public boolean isHdmiEnabled() {
		return false;
	}

	public boolean isHdmiLineConnected() {
		return false;
	}

	public String[] getHdmiSupportedResolutions() {
		return null;
	}

	public boolean setHdmiCurrentResolution(String resolution) {
		return false;
	}

	public String getHdmiCurrentResolution() {
		return null;
	}

	/**
	 * Network usage and policy calls ignore their arguments and return false.
	 */
	public boolean setMobileDataUsage(long usage) {
		return false;
	}

	public boolean setNetworkPolicy(int uid, int networkType, boolean enable) {
		return false;
	}

	public boolean getNetworkPolicy(int uid, int networkType) {
		return false;
	}

	/**
	 * Always 300 seconds (5 * 60); setLongWakeLockTime below does not change it.
	 */
	public int getLongWakeLockTime() {
		final int T = 5 * 60;
		return T;
	}

	public void setLongWakeLockTime(int seconds) {
	}

	public int[] getLongWakeLockUids() {
		return null;
	}

	/**
	 * The application lock methods return false or null or do nothing, so isApplicationUnlocked
	 * reports no package as unlocked.
	 */
	public boolean isApplicationLockPasswordSetted() {
		return false;
	}

	public boolean isPackageInApplicationLockList(String packageName) {
		return false;
	}

	public String[] getPackagesInApplicationLockList() {
		return null;
	}

	public boolean addToApplicationLockList(String packageName) {
		return false;
	}

	public boolean addToApplicationLockList(String[] packageName) {
		return false;
	}

	public boolean removeFromApplicationLockList(String packageName) {
		return false;
	}

	public boolean removeFromApplicationLockList(String[] packageName) {
		return false;
	}

	public void clearApplicationLockList() {
	}

	public boolean isApplicationUnlocked(String packageName) {
		return false;
	}

	public void setApplicationLockState(String packageName, boolean bLocked) {
	}

	public void resetAllApplicationLockState() {
	}

	/**
	 * The side button setter is ignored and isSideButtonDisabled always reports false.
	 */
	public void setSideButtonDisabled(boolean disabled) {
	}

	public boolean isSideButtonDisabled() {
		return false;
	}

	boolean isPackageInSideButtonWhiteList(String packageName) {
		return false;
	}

	public String[] getPackagesInSideButtonWhiteList() {
		return null;
	}

	public boolean addToSideButtonWhiteList(String packageName) {
		return false;
	}

	public boolean addToSideButtonWhiteList(String[] packageName) {
		return false;
	}

	public boolean removeFromSideButtonWhiteList(String packageName) {
		return false;
	}

	public boolean removeFromSideButtonWhiteList(String[] packageName) {
		return false;
	}

	public boolean clearSideButtonWhiteList() {
		return false;
	}

	/**
	 * The theme methods return false or null; getLocalThemeList gives null, not an empty array.
	 */
	public boolean addToLocalThemeList(String zipFilePath) {
		return false;
	}

	public boolean removeFromLocalThemeList(String title,
			String version) {
		return false;
	}

	public boolean deleteFileFullly(String fp) {
		return false;
	}

	public boolean deleteDirectoryFully(String dir) {
		return false;
	}

	public boolean setCurrentTheme(FunctionManager.ThemeInfo t) {
		return false;
	}

	public boolean clearCurrentTheme() {
		return false;
	}

	public FunctionManager.ThemeInfo getCurrentTheme() {
		return null;
	}

	public FunctionManager.ThemeInfo[] getLocalThemeList() {
		return null;
	}
}
