/*
 * Wraps android.util.Log at debug, verbose, info, warning and error levels, each with and without
 * a Throwable. The caller passes its own class, whose simple name becomes the log tag, so logging
 * from PayUtil.class appears under the tag PayUtil. Every call is gated by the isDebug constant.
 */
package com.zenrotro.xtravel.util;

import android.util.Log;

public class LogUtils {
    /**
     * While this stays true everything is logged; with it false, every method here does nothing.
     */
    private static final boolean isDebug = true;

    /**
     * The tag comes from clazz.getSimpleName(), so clazz must be non-null while logging is
     * enabled.
     */
    public static void LOGD(Class clazz, String content) {
        if (isDebug) {
            Log.d(clazz.getSimpleName(), content);
        }
    }

    public static void LOGD(Class clazz, String content, Throwable e) {
        if (isDebug) {
            Log.d(clazz.getSimpleName(), content, e);
        }

    }

    public static void LOGV(Class clazz, String content) {
        if (isDebug) {
            Log.v(clazz.getSimpleName(), content);
        }
    }

    public static void LOGV(Class clazz, String content, Throwable e) {
        if (isDebug) {
            Log.v(clazz.getSimpleName(), content, e);
        }
    }

    public static void LOGI(Class clazz, String content) {
        if (isDebug) {
            Log.i(clazz.getSimpleName(), content);
        }
    }

    public static void LOGI(Class clazz, String content, Throwable e) {
        if (isDebug) {
            Log.i(clazz.getSimpleName(), content, e);
        }
    }

    public static void LOGW(Class clazz, String content) {
        if (isDebug) {
            Log.w(clazz.getSimpleName(), content);
        }
    }

    public static void LOGW(Class clazz, String content, Throwable e) {
        if (isDebug) {
            Log.w(clazz.getSimpleName(), content, e);
        }
    }

    public static void LOGE(Class clazz, String content) {
        if (isDebug) {
            Log.e(clazz.getSimpleName(), content);
        }
    }

    public static void LOGE(Class clazz, String content, Throwable e) {
        if (isDebug) {
            Log.e(clazz.getSimpleName(), content, e);
        }
    }
}
