/*
 * Drives a system pen service through reflection. checkPen locates the service binder and caches
 * Method handles for its pen calls; each public wrapper calls checkPen first, then invokes the
 * cached method on gPen with the caller's package name. Because a failed lookup leaves requestPen
 * null, the lookup is tried again on every call until it succeeds. Every wrapper catches all
 * exceptions: getters fall back to a fixed default and setters do nothing, so only isValid and
 * requestPen's boolean tell a caller whether the service was reached.
 */
package com.elnovex.util;

import android.graphics.Color;
import android.os.ServiceManager;
import android.os.ServiceManagerNative;
import android.util.Log;

import com.android.internal.statusbar.IStatusBarService;
import com.elnovex.aidls.IPenManager;

import java.lang.reflect.Method;

/**笔操作工具类*/
public final class PenUtilsOld {

    /**
     * Service object the cached Methods are invoked on, set by checkPen together with them; a
     * non-null requestPen marks the whole cache as ready.
     */
    private static Object gPen = null;
    private static Method requestPen = null;
    private static Method getCurrentPen = null;
    private static Method getCurrentPenColor = null;
    private static Method getCurrentPenWidth = null;
    private static Method getPenCount = null;
    private static Method setSinglePen = null;
    private static Method setCurrentPen = null;
    private static Method setAllPen = null;
    private static Method getAllPen = null;

    /**
     * True once the service and all its methods have been resolved; it starts the lookup if that
     * has not yet succeeded.
     */
    public static boolean isValid() {
        return checkPen();
    }

    /**
     * 请求硬件笔
     * 
     * @param packageName
     *            包名(保证唯一性)
     * @param isOn
     *            true表示打开
     * @return true表示调用成功
     */
    public static boolean requestPen(String packageName, boolean isOn) {
        try {
            if (checkPen()) {
                if (requestPen != null) {
                    // true is returned only when the reflective call did not throw; a failure in
                    // the service arrives as an exception caught below.
                    requestPen.invoke(gPen, packageName, isOn);
                    return true;
                }
            }
            Log.e("PenUtilsOld", "requestPen = null");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 获得当前笔ID
     * 
     * @param packageName
     *            包名(保证唯一性)
     * @return 笔的ID
     */
    public static int getCurrentPen(String packageName) {
        try {
            if (checkPen()) {
                if (getCurrentPen != null) {
                    // A null result would fail on unboxing and be caught, giving the default 0.
                    Integer ret = (Integer) getCurrentPen.invoke(
                        gPen, packageName);
                    return ret;
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * 获得当前笔颜色
     * 
     * @param packageName
     *            包名(保证唯一性)
     * @return 颜色值
     */
    public static int getCurrentPenColor(String packageName) {
        try {
            if (checkPen()) {
                if (getCurrentPenColor != null) {
                    Integer ret = (Integer) getCurrentPenColor.invoke(
                        gPen, packageName);
                    return ret;
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // Black is the fallback when the service or the method is unavailable or the call fails.
        return Color.BLACK;
    }

    /**
     * 获得当前笔画线宽度
     * 
     * @param packageName
     *            包名(保证唯一性)
     * @return 线宽度
     */
    public static float getCurrentPenWidth(String packageName) {
        try {
            if (checkPen()) {
                if (getCurrentPenWidth != null) {
                    Float ret = (Float) getCurrentPenWidth.invoke(
                        gPen, packageName);
                    return ret;
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // 2.5 is the fallback line width.
        return 2.5f;
    }

    /**
     * 获得笔的数目
     * 
     * @param packageName
     *            包名(保证唯一性)
     * @return 数目
     */
    public static int getPenCount(String packageName) {
        try {
            if (checkPen()) {
                if (getPenCount != null) {
                    Integer ret = (Integer) getPenCount.invoke(gPen,
                        packageName);
                    return ret;
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // Reports one pen when the count cannot be read.
        return 1;
    }

    /**
     * 设置一支笔的参数
     * 
     * @param packageName
     *            包名(保证唯一性)
     * @param id
     *            笔ID
     * @param color
     *            颜色
     * @param width
     *            线宽度
     */
    public static void setSinglePen(String packageName, int id, int color,
            float width) {
        try {
            if (checkPen()) {
                if (setSinglePen != null) {
                    setSinglePen.invoke(gPen, packageName, id, color,
                        width);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置当前笔参数
     * 
     * @param packageName
     *            包名(保证唯一性)
     * @param id
     *            笔ID
     * @param color
     *            颜色
     * @param width
     *            线宽度
     */
    public static void setCurrentPen(String packageName, int id, int color,
            float width) {
        try {
            if (checkPen()) {
                if (setCurrentPen != null) {
                    setCurrentPen.invoke(gPen, packageName, id, color,
                        width);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置所有笔参数
     * 
     * @param packageName
     *            包名(保证唯一性)
     * @param colors
     *            对应笔的颜色
     * @param widths
     *            对应线宽度
     */
    public static void setAllPen(String packageName, int[] colors,
            float[] widths) {
        try {
            if (checkPen()) {
                if (setAllPen != null) {
                    // The colors and widths arrays are passed as they are and correspond by index.
                    setAllPen.invoke(gPen, packageName, colors, widths);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取所有笔参数
     * 
     * @param packageName
     *            包名(保证唯一性)
     * @param colors
     *            对应笔的颜色
     * @param widths
     *            对应笔线宽度
     */
    public static void getAllPen(String packageName, int[] colors,
            float[] widths) {
        try {
            if (checkPen()) {
                if (getAllPen != null) {
                    // The caller's arrays are handed to the service method as they are; this
                    // method itself writes nothing into them.
                    getAllPen.invoke(gPen, packageName, colors, widths);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the full lookup only while requestPen is null. It tries the status bar service first;
     * if getting that service, its class or its requestPen method throws, it falls back to the
     * penmanager service reached through ebenservice. A null binder makes gPen null and getClass
     * throw, which also leads to the fallback. Once requestPen is found, the other methods are
     * resolved from the same class, and if any of them is missing, requestPen is cleared so that
     * the next call starts over.
     */
    private static boolean checkPen() {
        if (requestPen == null) {
            Class<?> c;
            try {
                gPen = IStatusBarService.Stub
                    .asInterface(ServiceManager
                        .getService("statusbar"));
                c = gPen.getClass();
                requestPen = c.getMethod("requestPen", new Class[] {
                        String.class, boolean.class });
            }
            catch (Exception e) {
                // 状态栏服务不可用时改从 penmanager 服务获取
                try {
                    gPen = IPenManager.Stub
                        .asInterface(ServiceManagerNative
                            .asInterface(ServiceManager
                                .getService("ebenservice"))
                                .getService("penmanager"));
                    c = gPen.getClass();
                    requestPen = c.getMethod("requestPen", new Class[] {
                            String.class, boolean.class });
                }
                catch (Exception ex) {

                    // Both services failed; returning false leaves the cache unset, so a later
                    // call tries again.
                    requestPen = null;

                    return false;
                }
            }
            try {
                getCurrentPen = c.getMethod("getCurrentPen",
                    new Class[] { String.class });
                getCurrentPenColor = c.getMethod("getCurrentPenColor",
                    new Class[] { String.class });
                getCurrentPenWidth = c.getMethod("getCurrentPenWidth",
                    new Class[] { String.class });
                getPenCount = c.getMethod("getPenCount",
                    new Class[] { String.class });
                setSinglePen = c.getMethod("setSinglePen", new Class[] {
                        String.class, int.class, int.class, float.class });
                setCurrentPen = c.getMethod("setCurrentPen",
                    new Class[] { String.class, int.class, int.class,
                            float.class });
                setAllPen = c.getMethod("setAllPen", new Class[] {
                        String.class, int[].class, float[].class });
                getAllPen = c.getMethod("getAllPen", new Class[] {
                        String.class, int[].class, float[].class });
            }
            catch (Exception e) {
                e.printStackTrace();
                // Clearing requestPen keeps the cache all-or-nothing; Methods resolved before the
                // failure stay set but go unused while checkPen returns false.
                requestPen = null;
            }
        }
        return requestPen != null ? true : false;
    }

    private PenUtilsOld() {
    }

}
