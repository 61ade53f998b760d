/*
 * Writes Android log messages at info, error, debug and warn levels, all under the one log tag
 * "BDHdrKit". The tagged and debug variants put a bracketed tag or kit id in front of the message,
 * so debug(3, "x") logs "[3] x".
 */
package com.baidu.cloud.hdrkit.utils;

import android.util.Log;

public class Logger {

    public static void info(String message) {
        Log.i("BDHdrKit", message);
    }

    public static void error(String message) {
        Log.e("BDHdrKit", message);
    }

    public static void debug(int kitId, String message) {
        Log.d("BDHdrKit", "[" + kitId + "] " + message);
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
