/*
 * Stores the player settings in one private SharedPreferences file and reads them back. Both
 * methods choose the typed accessor from the runtime class of the value or default they are given.
 * This makes the caller's default the only statement of a key's type: a value written as an
 * Integer must be read back with an Integer default.
 */
package com.e4a.runtime.components.impl.android.u65b0u767eu5ea6u4e91u64adu653eu5668u7c7bu5e93;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the component's settings in one preferences file, each value under its own type.
 */
public class SharedPreferencesUtils {

    private static final String FILE_NAME = "bdcloud_player_settings";

    public static void setParam(Context context, String key, Object value) {
        SharedPreferences.Editor editor =
                context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit();
        // A value of any other type, including null, writes nothing. The editor is still applied,
        // with no change.
        if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        }
        // apply writes to disk in the background, but the new value is visible to the next read at
        // once.
        editor.apply();
    }

    /**
     * Reads the value back by the type of the default, which is returned when the key is absent.
     */
    public static Object getParam(Context context, String key, Object defaultValue) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        // For example, after setParam(context, "orientation", 0), getParam(context, "orientation",
        // -1) returns Integer 0. A default of a type not listed here is returned as it is, without
        // reading the file.
        if (defaultValue instanceof String) {
            return sp.getString(key, (String) defaultValue);
        } else if (defaultValue instanceof Integer) {
            return sp.getInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultValue);
        } else if (defaultValue instanceof Float) {
            return sp.getFloat(key, (Float) defaultValue);
        } else if (defaultValue instanceof Long) {
            return sp.getLong(key, (Long) defaultValue);
        }
        return defaultValue;
    }
}
