/*
 * Reads and writes the kit's current user and env in a private preferences file. getUserInfo
 * prefers the stored JSON. When nothing is stored, it asks DataHelper once per process for a
 * shared user and copies any user found into the preferences. updateUserInfo writes one user to
 * three stores: the preferences, DataHelper and MySQLiteHelper's user table. With a null context,
 * every public method returns null or an empty string, or does nothing.
 */
package com.velnelia.opalyer.antiaddictionkit.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;

import com.velnelia.opalyer.antiaddictionkit.bean.LoginResult;
import com.velnelia.opalyer.antiaddictionkit.data.DataHelper;
import com.velnelia.opalyer.antiaddictionkit.data.MySQLiteHelper;
import com.velnelia.opalyer.antiaddictionkit.data.MySQLiteHelper.DBConstant;

/** The kit's preferences: the current user (as LoginResult JSON) and the env. */
public final class SharePreferenceUtil {
    public static final SharePreferenceUtil INSTANCE = new SharePreferenceUtil();

    private static final String NAME = "cg_anti_addiction";
    private static final String KEY_USER = "user_info";
    private static final String KEY_ENV = "env";

    /**
     * The flag is volatile so that other threads see the fallback has already been tried. It is
     * set before the lookup, so a lookup that finds nothing is not repeated until the process
     * restarts.
     */
    private volatile boolean sharedChecked = false;

    private SharePreferenceUtil() {
    }

    private SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /** The stored user; without one, once per process, the user that another CG game shares. */
    public LoginResult getUserInfo(Context context) {
        if (context == null) {
            return null;
        }
        String json = prefs(context).getString(KEY_USER, null);
        // A stored value wins even when it cannot be parsed. CgGsonUtil then gives null, and the
        // shared fallback is not tried.
        if (json != null) {
            return CgGsonUtil.fromJson(json, LoginResult.class);
        }
        if (sharedChecked) {
            return null;
        }
        sharedChecked = true;
        LoginResult shared = DataHelper.INSTANCE.getLoginResult(context);
        if (shared != null) {
            // Copying the shared user here means later calls take the stored branch and never
            // reach DataHelper again.
            prefs(context).edit().putString(KEY_USER, CgGsonUtil.toJson(shared)).apply();
        }
        return shared;
    }

    /** Stores the user in the preferences, the shared file and the database that CgUidContentProvider serves. */
    public void updateUserInfo(Context context, String loginResultJson) {
        // Parsing comes first, so a null context, or JSON that CgGsonUtil cannot read, stores
        // nothing in any of the three stores.
        LoginResult user = context == null ? null : CgGsonUtil.fromJson(loginResultJson, LoginResult.class);
        if (user == null) {
            return;
        }
        // The preferences keep the caller's JSON string exactly as given, while the other two
        // stores get fields of the parsed user.
        prefs(context).edit().putString(KEY_USER, loginResultJson).apply();
        DataHelper.INSTANCE.updateLoginResult(context, user);
        ContentValues cv = new ContentValues();
        cv.put(DBConstant.DB_TABLE_USER_COL_UUID, user.getUuid());
        cv.put(DBConstant.DB_TABLE_USER_COL_AGE, user.getAge());
        // uid is written in its String.valueOf form; for example, a uid of 42 is stored as "42".
        cv.put(DBConstant.DB_TABLE_USER_COL_UID, String.valueOf(user.getUid()));
        cv.put(DBConstant.DB_TABLE_USER_COL_USER_TIME, user.getTime());
        cv.put(DBConstant.DB_TABLE_USER_COL_USER_NAME, user.getLoginName());
        cv.put(DBConstant.DB_TABLE_USER_COL_USER_PWD, user.getLoginPassword());
        MySQLiteHelper.Companion.getInstance(context).insertOrUpdateUser(cv);
    }

    /** Nothing in the app counts play time, so there is nothing to reset. */
    public void resetPlayTime(Context context) {
    }

    public String getEnv(Context context) {
        // An unset env and a null context both give the empty string.
        return context == null ? "" : prefs(context).getString(KEY_ENV, "");
    }

    public void saveEnv(Context context, String env) {
        if (context != null) {
            prefs(context).edit().putString(KEY_ENV, env).apply();
        }
    }
}
