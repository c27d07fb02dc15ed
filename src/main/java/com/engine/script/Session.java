package com.engine.script;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.f.core.JsonListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The platform side of the SAL_* calls: the host app (GameStarter) implements it and hands it to
 * ScriptBridge.setSession. A listener, where given, answers the script later.
 */
public interface Session {

    void openMenu(@Nullable JsonListener callback);

    /** Shows a rewarded ad described by the JSON text info. */
    @NonNull
    String openAdPage(@Nullable String info, @Nullable JsonListener callback) throws JSONException;

    void recharge();

    void onEvent(@Nullable JSONObject param, @Nullable JsonListener callback);

    @NonNull
    String getLocalData(@Nullable String param);

    void login(@Nullable JsonListener callback);

    void notifyJs(@NonNull String param, @NonNull JsonListener callback);

    @NonNull
    JSONObject getDeviceInfo();

    void share(@NonNull String content, @NonNull String title, @Nullable JsonListener callback);

    @NonNull
    JSONObject getPlatformInfo();

    void handleMessage(@NonNull String data, @Nullable JsonListener callback) throws JSONException;

    /** Receives the engine's crash reports (stack traces). */
    void logError(@Nullable String error);

    void onMessage(@Nullable String messageCode, @Nullable JsonListener callback);

    void exitGame();

    void onCallback(int commandCode, @NonNull JSONObject jsonObject, @Nullable JsonListener callback);

    void openWebView(@NonNull String url, @Nullable JsonListener callback);

    void pay(int itemId, @Nullable JSONObject itemInfo, @Nullable JsonListener callback);

    void callInput(@NonNull JSONObject info, @Nullable JsonListener callback);
}
