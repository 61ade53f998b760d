/*
 * Debug logging under one tag, prefixed with the kit id.
 */
package com.baidu.cloud.vlkit.util;

import android.util.Log;

public class VLKitLog {
    public static void d(int vLKitId, String message) {
        Log.d("BDVLKit", "[" + vLKitId + "] " + message);
    }
}
