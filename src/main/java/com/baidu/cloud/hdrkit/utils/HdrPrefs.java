/*
 * Stores and reads typed values in one private SharedPreferences file named "hdrkir-data", which
 * every method opens through the given Context. A value written by a save method is read back by
 * the matching get method under the same key. A missing key yields a fixed default (0, "", false
 * or 0f), and hasKey tells an absent key apart from a stored default.
 */
package com.baidu.cloud.hdrkit.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences 的简单封装实现类
 */
public class HdrPrefs {

    /**
     * Call this before getBoolean or another getter when a stored default value must be told apart
     * from a key that was never saved.
     */
    public static boolean hasKey(Context ctx, String key) {
        SharedPreferences sharedPreferences = ctx.getSharedPreferences("hdrkir-data",
                Context.MODE_PRIVATE);
        return sharedPreferences.contains(key);
    }

    public static void saveInt(Context ctx, String key, int value) {
        SharedPreferences sharedPreferences = ctx.getSharedPreferences("hdrkir-data",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(key, value);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a later get in the same process already sees the new value.
        editor.apply();
    }

    /**
     * save
     */
    public static void saveString(Context ctx, String key, String value) {
        SharedPreferences sharedPreferences = ctx.getSharedPreferences("hdrkir-data",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        //用putString的方法保存数据
        editor.putString(key, value);
        // 提交当前数据
        editor.apply();
    }

    public static void saveBoolean(Context ctx, String key, boolean value) {
        SharedPreferences sharedPreferences = ctx.getSharedPreferences("hdrkir-data",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static void saveFloat(Context ctx, String key, float value) {
        SharedPreferences sharedPreferences = ctx.getSharedPreferences("hdrkir-data",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putFloat(key, value);
        // 提交当前数据
        editor.apply();
    }

    public static int getInt(Context ctx, String key) {
        SharedPreferences sharedPreferences = ctx.getSharedPreferences("hdrkir-data",
                Context.MODE_PRIVATE);
        return sharedPreferences.getInt(key, 0);
    }

    public static String getString(Context ctx, String key) {
        SharedPreferences sharedPreferences = ctx.getSharedPreferences("hdrkir-data",
                Context.MODE_PRIVATE);
        // If the key was stored with another type, SharedPreferences throws ClassCastException
        // here; the same holds for the other getters.
        return sharedPreferences.getString(key, "");
    }

    public static boolean getBoolean(Context ctx, String key){
        SharedPreferences sharedPreferences = ctx.getSharedPreferences("hdrkir-data",
                Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(key, false);
    }

    public static float getFloat(Context ctx, String key) {
        SharedPreferences sharedPreferences = ctx.getSharedPreferences("hdrkir-data",
                Context.MODE_PRIVATE);
        return sharedPreferences.getFloat(key, 0);
    }
}
