/*
 * Supplies one device id per process, cached in a static field and persisted in preferences under
 * key_device_id. The provider resolves the id under a class-level lock the first time it is
 * needed. After that it returns the cached value.
 */
package com.lanvilia.alone.util;

import android.content.Context;

import com.velnelia.opalyer.antiaddictionkit.CgAntiAddiction;
import com.velnelia.opalyer.antiaddictionkit.util.HttpUtil;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class DeviceIdHelper {

    /**
     * volatile, so a thread that sees a non-null value outside the lock also sees the string
     * written inside it.
     */
    private static volatile String cachedDeviceId;

    public static final DeviceIdProvider provider = new DeviceIdProvider();

    static {
        EmptyContextMapper mapper = EmptyContextMapper.INSTANCE;
    }

    public static final String getCachedDeviceId() {
        return cachedDeviceId;
    }

    public static final void setCachedDeviceId(String deviceId) {
        cachedDeviceId = deviceId;
    }

    public static final class DeviceIdProvider {
        private DeviceIdProvider() {

        }

        // Uses the stored id, else the user name without "mx", else a generated phone id.
        public final String getDeviceId(Context context) {
            // A null context returns an empty id and leaves the cache untouched.
            if (context == null) {
                return "";
            } else {
                if (getCachedDeviceId() == null) {
                    synchronized (DeviceIdHelper.class) {
                        // Checked again inside the lock, so two threads that both saw null resolve
                        // the id only once.
                        if (getCachedDeviceId() == null) {
                            String storedId = PrefsUtil.getString(context, "key_device_id", "");
                            DeviceIdHelper.setCachedDeviceId(storedId);
                            CharSequence cached = getCachedDeviceId();
                            boolean isEmpty = cached == null || cached.length() == 0;
                            if (isEmpty) {
                                String result;

                                try {
                                    String userName = CgAntiAddiction.getInstance().getUserName(context);
                                    Intrinsics.checkNotNullExpressionValue(userName, "getInstance().getUserName(context)");
                                    // Removes every occurrence of "mx", matching case: "mx12mx3"
                                    // becomes "123".
                                    result = StringsKt.replace(userName, "mx", "", false);
                                } catch (Throwable error) {
                                    result = "";
                                }

                                DeviceIdHelper.setCachedDeviceId(result);
                                String fromUserName = getCachedDeviceId();
                                isEmpty = fromUserName == null || fromUserName.length() == 0;
                                if (isEmpty) {
                                    DeviceIdHelper.setCachedDeviceId(HttpUtil.generatePhoneId(context));
                                }

                                // Persisted only after a new id is derived, so later launches read
                                // it back from preferences and keep the same value.
                                PrefsUtil.putString(context, "key_device_id", getCachedDeviceId());
                            }
                        }
                    }
                }

                String deviceId = getCachedDeviceId();
                // Throws NullPointerException if the cache is still null at this point.
                Intrinsics.checkNotNull(deviceId);
                return deviceId;
            }
        }
    }
}
