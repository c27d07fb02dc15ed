/*
 * Wraps the Umeng analytics SDK behind one shared UmengTracker. preInit and init configure
 * UMConfigure, and onResume and onPause forward session events to MobclickAgent. trackEvent turns
 * a generic map into a named custom event: it takes the event name out of the map under the
 * event_name key and sends the remaining entries as attributes through onEvent. It reports the
 * outcome as a status string instead of throwing.
 */
package com.lanvilia.alone.analytics;

import android.content.Context;

import com.lanvilia.alone.R;
import com.lanvilia.alone.util.LogUtil;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import kotlin.jvm.internal.Intrinsics;

import java.util.HashMap;

public final class UmengAnalytics {

    /**
     * The single shared instance; the private constructor keeps callers on this field, and
     * trackEvent reads its keys through it.
     */
    public static final UmengTracker tracker = new UmengTracker();

    private static final String analyticsTag = "MxUmeng";
    private static final String eventNameKey = "event_name";


    public static final class UmengTracker {
        private UmengTracker() {
        }

        public final String getUmid(Context context) {
            Intrinsics.checkNotNullParameter(context, "context");
            String umidString = UMConfigure.getUMIDString(context);
            Intrinsics.checkNotNullExpressionValue(umidString, "getUMIDString(context)");
            return umidString;
        }

        public final String getEventNameKey() {
            return eventNameKey;
        }

        public final String getTag() {
            return analyticsTag;
        }

        public final void preInit(Context appContext) {
            Intrinsics.checkNotNullParameter(appContext, "appContext");
            // The app key and the channel are given only here; the channel is read from the
            // umeng_channel string resource.
            UMConfigure.preInit(appContext, "YOUR_UMENG_APP_KEY", appContext.getString(R.string.umeng_channel));
        }

        public final void init(Context appContext) {
            Intrinsics.checkNotNullParameter(appContext, "appContext");
            // init passes no key of its own. It then turns off SDK logging, turns on subprocess
            // event collection and turns on encrypted transport.
            UMConfigure.init(appContext, UMConfigure.DEVICE_TYPE_PHONE, "");
            UMConfigure.setLogEnabled(false);
            UMConfigure.setProcessEvent(true);
            UMConfigure.setEncryptEnabled(true);
        }

        public final void onResume(Context context) {
            Intrinsics.checkNotNullParameter(context, "context");
            MobclickAgent.onResume(context);
        }

        public final void onPause(Context context) {
            Intrinsics.checkNotNullParameter(context, "context");
            MobclickAgent.onPause(context);
        }

        public final void killProcess(Context context) {
            Intrinsics.checkNotNullParameter(context, "context");
            MobclickAgent.onKillProcess(context);
        }


        public final void onEvent(Context context, String key, HashMap<String, Object> attMap) {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(key, "key");
            Intrinsics.checkNotNullParameter(attMap, "attMap");
            MobclickAgent.onEventObject(context, key, attMap);
        }

        /**
         * Removes the event_name entry from the caller's map before sending, so the map is changed
         * even when the call fails. Example: {event_name="buy", price=6} sends event "buy" with
         * {price=6} and returns "success". A non-String name such as 5 returns "key error". A
         * missing name returns the key text followed by a short note.
         */
        public final String trackEvent(Context context, HashMap<?, ?> attMap) {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(attMap, "attMap");
            try {
                Object eventName = attMap.get(tracker.getEventNameKey());
                attMap.remove(tracker.getEventNameKey());

                if (eventName == null) {
                    return tracker.getEventNameKey() + " is etmpty";
                } else if (eventName instanceof String) {
                    // The cast is unchecked, so any non-String keys left in the map reach the SDK
                    // unchanged.
                    tracker.onEvent(context, (String) eventName, (HashMap<String, Object>) attMap);
                    return "success";
                } else {
                    return "key error";
                }

            } catch (Exception e) {
                // Any exception, including one thrown by the SDK, is printed, logged under the
                // MxUmeng tag and returned as text that starts with "error".
                e.printStackTrace();
                LogUtil.shared.error(tracker.getTag(), e.toString());
                return "error" + e;
            }
        }
    }
}
