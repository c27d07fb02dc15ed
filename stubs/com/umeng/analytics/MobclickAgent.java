// Stand-in for Umeng's MobclickAgent (com.umeng.umsdk:common can't be had here): every event and session
// call it is given is logged and appended, one JSON line each, to <files>/umeng/events.log.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;

public class MobclickAgent {
    private static final String TAG = "UMStandIn";

    private static File eventsFile(Context context) {
        return new File(context.getFilesDir(), "umeng/events.log");
    }

    public static void onResume(Context context) {
        // The SDK derives sessions and their lengths from resume and pause calls; here each call
        // is only a line naming the context's class.
        record(context, "$resume", Collections.singletonMap("page", context.getClass().getName()));
    }

    public static void onPause(Context context) {
        record(context, "$pause", Collections.singletonMap("page", context.getClass().getName()));
    }

    public static void onKillProcess(Context context) {
        record(context, "$kill_process", Collections.emptyMap());
    }

    public static void onEventObject(Context context, String eventId, Map<String, Object> map) {
        record(context, eventId, map);
    }

    private static synchronized void record(Context context, String eventId, Map<String, ?> map) {
        try {
            JSONObject line = new JSONObject();
            line.put("time", System.currentTimeMillis());
            line.put("event", eventId);
            line.put("attributes", new JSONObject(map == null ? Collections.emptyMap() : map));
            Log.i(TAG, line.toString());
            File file = eventsFile(context);
            file.getParentFile().mkdirs();
            try (FileWriter writer = new FileWriter(file, true)) {
                writer.write(line + "\n");
            }
        } catch (IOException | org.json.JSONException e) {
            Log.e(TAG, "event not kept: " + e);
        }
    }
}
