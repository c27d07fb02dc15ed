/*
 * Reads the secure ANDROID_ID setting through CgInitContentProvider.appContext, so that context
 * must be set before getDeviceId runs.
 */
package ad.helper;

import android.provider.Settings;

import com.velnelia.cgad.util.CgInitContentProvider;

/**
 * The device's ANDROID_ID.
 */
public class DeviceIds {
    public static String getDeviceId() {
        return Settings.Secure.getString(CgInitContentProvider.appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
