package ad.helper;

import android.provider.Settings;

import com.velnelia.cgad.util.CgInitContentProvider;

import java.util.UUID;

/**
 * The device's ANDROID_ID, or else a random id made once and kept in the SDK's preferences.
 */
public class DeviceIds {
    public static String getDeviceId() {
        String id = Settings.Secure.getString(CgInitContentProvider.appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id != null && !id.isEmpty()) {
            return id;
        }
        id = PrefsHelper.getString2("KEY_OF_DEVICE_ID");
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            PrefsHelper.putString("KEY_OF_DEVICE_ID", id);
        }
        return id;
    }
}
