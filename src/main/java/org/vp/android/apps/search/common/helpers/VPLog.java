/*
 * Static wrappers that forward a tag and a message to android.util.Log at the debug, info, warning
 * and error levels.
 */
package org.vp.android.apps.search.common.helpers;

import android.util.Log;

/**
 * App log: passes every message through to android.util.Log.
 */
public class VPLog {

    public static void d(String tag, String msg) {
        // String.valueOf turns a null message into the text "null" before it reaches Log.
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
