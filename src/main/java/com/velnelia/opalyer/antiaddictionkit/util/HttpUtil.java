package com.velnelia.opalyer.antiaddictionkit.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.text.TextUtils;

import com.velnelia.opalyer.antiaddictionkit.CgAntiAddiction;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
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
        send("GET", getBaseUrl() + path + "?" + query, null, type, callback);
    }

    public static <T> void post(String path, String jsonBody, Type type, NetCallback<T> callback) {
        send("POST", getBaseUrl() + path, jsonBody, type, callback);
    }

    private static <T> void send(final String method, final String url, final String body, final Type type,
                                 final NetCallback<T> callback) {
        final ThreadSwitchHelper threads = ThreadSwitchHelper.getInstance();
        threads.doOnUiThread(new Func0() {
            @Override
            public void call() {
                callback.onStart();
            }
        });
        threads.doInBackGround(new Func0() {
            @Override
            public void call() {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(8000);
                    connection.setRequestMethod(method);
                    connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                    if (body != null) {
                        connection.setDoOutput(true);
                        OutputStream out = connection.getOutputStream();
                        out.write(body.getBytes(StandardCharsets.UTF_8));
                        out.close();
                    }
                    int code = connection.getResponseCode();
                    if (code != 200) {
                        throw new Exception("错误响应:" + code);
                    }
                    InputStream in = connection.getInputStream();
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        bytes.write(buffer, 0, n);
                    }
                    final T result = CgGsonUtil.fromJson(bytes.toString("UTF-8"), type);
                    threads.doOnUiThread(new Func0() {
                        @Override
                        public void call() {
                            callback.onNext(result);
                        }
                    });
                } catch (final Exception e) {
                    threads.doOnUiThread(new Func0() {
                        @Override
                        public void call() {
                            callback.onError(e);
                        }
                    });
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        });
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
