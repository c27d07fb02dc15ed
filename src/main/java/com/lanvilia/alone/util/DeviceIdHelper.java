package com.lanvilia.alone.util;

import android.content.Context;

import com.velnelia.opalyer.antiaddictionkit.CgAntiAddiction;
import com.velnelia.opalyer.antiaddictionkit.util.HttpUtil;

import e.l;
import e.m;
import e.z.d.g_2;

/**
 * The id is resolved from, in order: memory, stored preferences, the user name, and finally a
 * generated phone id.
 */
public final class DeviceIdHelper {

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
            // A null context returns an empty string and leaves the cache untouched.
            if (context == null) {
                return "";
            } else {
                // Double-checked locking. The volatile field lets this unlocked check see an id
                // that another thread set.
                if (getCachedDeviceId() == null) {
                    // The lock is a class object from another library. Any other code that
                    // synchronizes on it contends with this block.
                    synchronized (com.tds.common.j.a_2.class) {
                        if (getCachedDeviceId() == null) {
                            String storedId = PrefsUtil.getString3(context, "key_device_id", "");
                            DeviceIdHelper.setCachedDeviceId(storedId);
                            CharSequence cached = getCachedDeviceId();
                            // An empty stored value counts as missing.
                            boolean isEmpty = cached == null || cached.length() == 0;
                            if (isEmpty) {
                                Object result;

                                try {
                                    String userName = CgAntiAddiction.getInstance().getUserName(context);
                                    g_2.d(userName, "getInstance().getUserName(context)");
                                    result = l.constructor_impl(e.e0.d_2.j(userName, "mx", "", false, 4, null));
                                } catch (Throwable error) {
                                    result = l.constructor_impl(m.a(error));
                                }

                                // If the user name lookup threw, the id becomes empty, which falls
                                // through to the generated phone id.
                                DeviceIdHelper.setCachedDeviceId((String) (l.exceptionOrNull_impl(result) != null ? "" : result));
                                String fromUserName = getCachedDeviceId();
                                isEmpty = fromUserName == null || fromUserName.length() == 0;
                                if (isEmpty) {
                                    DeviceIdHelper.setCachedDeviceId(HttpUtil.generatePhoneId(context));
                                }

                                // Only a newly derived id is written back. Once stored, later
                                // calls and restarts return it unchanged.
                                PrefsUtil.putString(context, "key_device_id", getCachedDeviceId());
                            }
                        }
                    }
                }

                String deviceId = getCachedDeviceId();
                g_2.c(deviceId);
                return deviceId;
            }
        }
    }
}
