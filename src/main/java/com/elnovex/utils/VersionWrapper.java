/*
 * Reads and sets whether notifications are enabled for a package by calling INotificationManager
 * methods through reflection. It probes for the method variant the running system provides: one
 * taking just the package name, or one that also takes the package's uid. The uid comes from
 * PackageManager. If the package is unknown it is -1, and the uid-based variant is skipped.
 */
package com.elnovex.utils;

import android.app.INotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;

import java.lang.reflect.Method;

public class VersionWrapper {
    /**
     * Flags 0 ask only for the basic ApplicationInfo. An unknown package gives -1, which both
     * public methods treat as a signal to skip the call.
     */
    private static int getApplicationUid(Context context, String pkgName) {
        PackageManager pm = context.getPackageManager();
        int uid = -1;
        try {
            ApplicationInfo ai = pm.getApplicationInfo(pkgName, 0);
            uid = ai.uid;
        } catch (NameNotFoundException e) {
            uid = -1;
            e.printStackTrace();
        }
        return uid;
    }

    public static boolean areNotificationsEnabledForPackage(Context context, INotificationManager notificationService,
            String pkgName) {
        boolean ret = false;
        Class<?>[] argsTypes;
        Method method;
        // 判断是否为Android 4.2
        argsTypes = new Class<?>[] { String.class };
        method = CommonUtils
                .isFunctionExist(notificationService.getClass(), "areNotificationsEnabledForPackage", argsTypes);
        // A null probe result counts as absent. The uid variant is tried only when the name-only
        // form is missing, and if neither is found the result stays false.
        if (method != null) {
            ret = (Boolean) CommonUtils.invokeFunction(notificationService, method, new Object[] { pkgName });
        } else {
            // 判断是否为Android 4.3
            argsTypes = new Class<?>[] { String.class, int.class };
            method = CommonUtils
                    .isFunctionExist(notificationService.getClass(), "areNotificationsEnabledForPackage", argsTypes);
            if (method != null) {
                int uid = getApplicationUid(context, pkgName);
                if (uid != -1) {
                    ret = (Boolean) CommonUtils.invokeFunction(notificationService, method, new Object[] { pkgName,
                            uid });
                }
            }
        }
        return ret;
    }

    public static void setNotificationsEnabledForPackage(Context context, INotificationManager notificationService,
            String pkgName, boolean enabled) {
        Class<?>[] argsTypes;
        Method method;
        // 判断是否为Android 4.2
        argsTypes = new Class<?>[] { String.class, boolean.class };
        method = CommonUtils
                .isFunctionExist(notificationService.getClass(), "setNotificationsEnabledForPackage", argsTypes);
        // Unlike the getter, the setter probes the two variants independently, so if both exist
        // both are invoked.
        if (method != null) {
            CommonUtils.invokeFunction(notificationService, method, new Object[] { pkgName, enabled });
        }
        // 判断是否为Android 4.3
        argsTypes = new Class<?>[] { String.class, int.class, boolean.class };
        method = CommonUtils
                .isFunctionExist(notificationService.getClass(), "setNotificationsEnabledForPackage", argsTypes);
        if (method != null) {
            // The uid is looked up only after the three-argument variant is found, so systems
            // without it never query PackageManager here.
            int uid = getApplicationUid(context, pkgName);
            if(uid != -1) {
                CommonUtils.invokeFunction(notificationService, method, new Object[] { pkgName, uid, enabled });
            }
        }
    }
}
