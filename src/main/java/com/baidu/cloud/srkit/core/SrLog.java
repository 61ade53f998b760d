/*
 * Sends messages to the Android log under one fixed tag at info, warn or error level, optionally
 * prefixed with a bracketed code or sub-tag.
 */
package com.baidu.cloud.srkit.core;

import android.util.Log;

public class SrLog {

    public static void info(String info) {
        Log.i("BDSrKit", info);
    }

    public static void infoWithCode(int code, String info) {
        // Code 5 with text "ok" logs as "[5] ok".
        Log.i("BDSrKit", "[" + code + "] " + info);
    }

    public static void infoWithTag(String tag, String info) {
        Log.i("BDSrKit", "[" + tag + "] " + info);
    }

    public static void errorWithCode(int code, String error) {
        Log.e("BDSrKit", "[" + code + "] " + error);
    }

    public static void warn(String warn) {
        Log.w("BDSrKit", warn);
    }

}
