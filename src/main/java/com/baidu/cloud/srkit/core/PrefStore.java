/*
 * Stores and reads long values in one private SharedPreferences file shared by all keys;
 * ModelManager keeps its device power here.
 */
package com.baidu.cloud.srkit.core;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefStore {

    public static void putLong(Context ctx, String key, long value) {
        SharedPreferences sp = ctx.getSharedPreferences("srkit_spdata", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong(key, value);
        // apply persists asynchronously, though later reads in this process see the value at once.
        editor.apply();
    }

    public static long getLong(Context ctx, String key, long defValue) {
        SharedPreferences sp = ctx.getSharedPreferences("srkit_spdata", Context.MODE_PRIVATE);
        return sp.getLong(key, defValue);
    }

}
