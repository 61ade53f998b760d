package com.baidu.cloud.hdrkit.utils;

import android.util.Log;

/**
 * All output goes under the fixed Android log tag "BDHdrKit"; the per-call tag and numbers are
 * only prefixed to the message.
 */
public class Logger {

    public static void info(String message) {
        Log.i("BDHdrKit", message);
    }

    public static void error(String message) {
        Log.e("BDHdrKit", message);
    }

    /**
     * The three debug variants format identically; only the parameter name differs.
     */
    public static void debugCoded(int code, String message) {
        Log.d("BDHdrKit", "[" + code + "] " + message);
    }

    public static void debugNumbered(int number, String message) {
        Log.d("BDHdrKit", "[" + number + "] " + message);
    }

    public static void debugIndexed(int index, String message) {
        Log.d("BDHdrKit", "[" + index + "] " + message);
    }

    public static void infoTagged(String tag, String message) {
        Log.i("BDHdrKit", "[" + tag + "] " + message);
    }

    public static void errorTagged(String tag, String message) {
        Log.e("BDHdrKit", "[" + tag + "] " + message);
    }

    public static void warnTagged(String tag, String message) {
        Log.w("BDHdrKit", "[" + tag + "] " + message);
    }
}
