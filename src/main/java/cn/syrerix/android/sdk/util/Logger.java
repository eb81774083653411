/*
 * Thin static pass-throughs to android.util.Log that keep the tag, message and throwable
 * unchanged.
 */
package cn.syrerix.android.sdk.util;

import android.util.Log;

public class Logger {

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
