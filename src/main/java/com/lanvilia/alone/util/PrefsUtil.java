/*
 * Reads and writes strings in one private SharedPreferences file, whose name comes from prefsName.
 */
package com.lanvilia.alone.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsUtil {

    /**
     * Public and mutable: changing it sends all later reads and writes to a different file.
     */
    public static String prefsName = "why";

    public static String getString(
            Context context,
            String key,
            String defaultValue
    ) {
        SharedPreferences sp = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        return sp.getString(key, defaultValue);
    }

    public static boolean putString(Context context, String key, String value) {
        SharedPreferences sp = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putString(key, value);
        // commit writes synchronously and returns whether the write succeeded.
        return edit.commit();
    }

}
