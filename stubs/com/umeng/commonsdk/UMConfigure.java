// Stand-in for the Umeng common SDK (com.umeng.umsdk:common can't be had here): logs the settings it is
// given and keeps an id per device, created by init (after the user's consent), in the app's preferences.
package com.umeng.commonsdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

public class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;
    static final String TAG = "UMStandIn";
    private static final String PREFS = "umeng_stand_in";
    private static final String KEY_UMID = "umid";

    public static void preInit(Context context, String appKey, String channel) {
        Log.i(TAG, "preInit appKey=" + appKey + " channel=" + channel);
    }

    public static void init(Context context, int deviceType, String pushSecret) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs.getString(KEY_UMID, null) == null) {
            prefs.edit().putString(KEY_UMID, UUID.randomUUID().toString().replace("-", "")).commit();
        }
        Log.i(TAG, "init deviceType=" + deviceType + " umid=" + getUMIDString(context));
    }

    /** The device's id, or null before init. */
    public static String getUMIDString(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_UMID, null);
    }

    public static void setLogEnabled(boolean enabled) {
        Log.i(TAG, "setLogEnabled " + enabled);
    }

    public static void setProcessEvent(boolean enabled) {
        Log.i(TAG, "setProcessEvent " + enabled);
    }

    public static void setEncryptEnabled(boolean enabled) {
        Log.i(TAG, "setEncryptEnabled " + enabled);
    }
}
