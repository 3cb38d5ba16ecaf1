/*
 * Declares the app's custom push permission names as string constants for code to reference.
 */
package com.calvivik.pad;

/**
 * 类名称：Manifest   
 */
public final class Manifest {

    public static final class permission {
        public static final String JPUSH_MESSAGE = "com.calvivik.pad.permission.JPUSH_MESSAGE";

        public static final String MIPUSH_RECEIVE = "com.calvivik.pad.permission.MIPUSH_RECEIVE";
    }
}
