package com.lanvilia.alone.analytics;

import android.content.Context;

import com.lanvilia.alone.R;
import com.lanvilia.alone.util.LogUtil;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import e.z.d.g_2;

import java.util.HashMap;

/**
 * A single shared tracker instance; its methods pass straight through to the Umeng SDK.
 */
public final class UmengAnalytics {

    public static final UmengTracker tracker = new UmengTracker();

    private static final String analyticsTag = "MxUmeng";
    private static final String eventNameKey = "event_name";


    public static final class UmengTracker {
        private UmengTracker() {
        }

        public final String getUmid(Context context) {
            g_2.e(context, "context");
            String umidString = UMConfigure.getUMIDString(context);
            g_2.d(umidString, "getUMIDString(context)");
            return umidString;
        }

        public final String getEventNameKey() {
            return eventNameKey;
        }

        public final String getTag() {
            return analyticsTag;
        }

        public final void preInit(Context appContent) {
            g_2.e(appContent, "appContent");
            UMConfigure.preInit(appContent, "YOUR_UMENG_APP_KEY", appContent.getString(R.string.umeng_channel));
        }

        public final void init(Context appContent) {
            g_2.e(appContent, "appContent");
            UMConfigure.init(appContent, UMConfigure.DEVICE_TYPE_PHONE, "");
            UMConfigure.setLogEnabled(false);
            UMConfigure.setProcessEvent(true);
            UMConfigure.setEncryptEnabled(true);
        }

        public final void onResume(Context context) {
            g_2.e(context, "context");
            MobclickAgent.onResume(context);
        }

        public final void onPause(Context context) {
            g_2.e(context, "context");
            MobclickAgent.onPause(context);
        }

        public final void killProcess(Context context) {
            g_2.e(context, "context");
            MobclickAgent.onKillProcess(context);
        }


        public final void onEvent(Context context, String key, HashMap<String, Object> attMap) {
            g_2.e(context, "context");
            g_2.e(key, "key");
            g_2.e(attMap, "attMap");
            MobclickAgent.onEventObject(context, key, attMap);
        }

        /**
         * The event name travels inside the attribute map under event_name. The rest of the map is
         * sent as the event's attributes.
         */
        public final String trackEvent(Context context, HashMap<?, ?> attMap) {
            g_2.e(context, "context");
            g_2.e(attMap, "attMap");
            try {
                Object eventName = attMap.get(tracker.getEventNameKey());
                // The key is removed before the name is validated, so the caller's map loses it
                // even when nothing is sent.
                attMap.remove(tracker.getEventNameKey());

                // Reports the outcome as a status string instead of throwing: the missing-name
                // text, success, or key error for a name that is not a String.
                if (eventName == null) {
                    return tracker.getEventNameKey() + " is etmpty";
                } else if (eventName instanceof String) {
                    // This cast is unchecked, so keys of any type reach the SDK unchanged.
                    tracker.onEvent(context, (String) eventName, (HashMap<String, Object>) attMap);
                    return "success";
                } else {
                    return "key error";
                }

            } catch (Exception e) {
                // Any failure is logged and returned as text beginning with error, so callers
                // never see an exception.
                e.printStackTrace();
                LogUtil.shared.error(tracker.getTag(), e.toString());
                return "error" + e;
            }
        }
    }
}
