package com.velnelia.opalyer.antiaddictionkit.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.text.TextUtils;

import com.velnelia.opalyer.antiaddictionkit.CgAntiAddiction;

import app.net.HttpUtil2;
import app.net.ResponseCallback;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.UUID;

/**
 * The kit's HTTP calls. Paths are relative to the base URL taken from CgAntiAddiction's env: an env
 * starting with "http" is the base URL itself, otherwise it prefixes the production host.
 */
public class HttpUtil {

    public static String getBaseUrl() {
        String env = CgAntiAddiction.getInstance().getEnv();
        if (env != null && env.startsWith("http")) {
            return env.endsWith("/") ? env : env + "/";
        }
        return "https://" + (TextUtils.isEmpty(env) ? "" : env + "-") + "api.cgame.example/";
    }

    public static <T> void get(String path, String query, Type type, NetCallback<T> callback) {
        HttpUtil2.sendRequest(HttpUtil2.getMethodCode(), getBaseUrl() + path, query, type, adapt(callback), false);
    }

    public static <T> void post(String path, String jsonBody, Type type, NetCallback<T> callback) {
        HttpUtil2.sendRequest(HttpUtil2.postMethodCode(), getBaseUrl() + path, jsonBody, type, adapt(callback), false);
    }

    /** HttpUtil2 does the request (answers on the UI thread, HTTP 200 only); this hands its answer on. */
    private static <T> ResponseCallback<T> adapt(final NetCallback<T> callback) {
        return new ResponseCallback<T>() {
            @Override
            public void onStart() {
                callback.onStart();
            }

            @Override
            public void onNext(T result) {
                callback.onNext(result);
            }

            @Override
            public void onError(Exception e) {
                callback.onError(e);
            }
        };
    }

    /** Joins the pairs as k=v&k=v without encoding; callers encode values that need it. */
    public static String formatQueryData(Map<String, String> map) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (sb.length() != 0) {
                sb.append("&");
            }
            sb.append(entry.getKey()).append("=").append(entry.getValue());
        }
        return sb.toString();
    }

    /** ANDROID_ID, or else a random id kept in the kit's preferences. */
    public static String generatePhoneId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (!TextUtils.isEmpty(id)) {
            return id;
        }
        android.content.SharedPreferences sp = context.getSharedPreferences("cg_anti_addiction", Context.MODE_PRIVATE);
        id = sp.getString("phone_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString("phone_id", id).apply();
        }
        return id;
    }

    /** Without a known activity the network counts as up, so a failure is reported as such. */
    public static boolean checkNetStatus() {
        Activity activity = CgAntiAddiction.getInstance().getActivityWeakReference() == null ? null
                : CgAntiAddiction.getInstance().getActivityWeakReference().get();
        if (activity == null) {
            return true;
        }
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
