/*
 * Stores and reads plain values and JSON-serialized objects in one private preferences file.
 * getPrefs opens that file lazily from CgInitContentProvider.appContext, so that context must be
 * set before any method here runs. Writes go through apply, which updates the in-memory map at
 * once and saves to disk in the background.
 */
package ad.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.velnelia.cgad.util.CgInitContentProvider;

import java.util.Map;

/**
 * All values share one private preferences file, so count and getAll also include keys such as
 * the read record.
 */
public class PrefsHelper {
    public static int count() {
        return getPrefs().getAll().size();
    }

    public static <T> T getObject(String key, Class<T> clz) {
        // A missing key yields "" here, which becomes null just like a value that fails to parse.
        String json = getPrefs().getString(key, "");
        if (json == null || json.isEmpty()) {
            return null;
        }
        return JsonHelper.fromJson(json, clz);
    }

    public static void remove(String key) {
        // Skipping absent keys avoids opening an editor and scheduling a write for nothing.
        if (!getPrefs().contains(key)) {
            return;
        }
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.remove(key);
        editor.apply();
    }

    public static void putInt(String key, int value) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static <T> void putObject(String key, T object) {
        putString(key, JsonHelper.toJson(object));
    }

    public static void putString(String key, String value) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Missing keys read as 0, so a stored 0 and an absent key look the same.
     */
    public static int getInt(String key) {
        return getPrefs().getInt(key, 0);
    }

    public static Map<String, ?> getAll() {
        try {
            return getPrefs().getAll();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static volatile SharedPreferences prefs = null;

    /**
     * Double-checked locking: the volatile field lets calls after the first skip the lock once the
     * preferences are open.
     */
    public static SharedPreferences getPrefs() {
        if (prefs == null) {
            synchronized (PrefsHelper.class) {
                if (prefs == null) {
                    prefs = CgInitContentProvider.appContext.getSharedPreferences("CG_SDK_SP", Context.MODE_PRIVATE);
                }
            }
        }
        return prefs;
    }

    public static String getString(String key) {
        return getPrefs().getString(key, "");
    }
}
