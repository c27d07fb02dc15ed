/*
 * getNetworkType yields a code and getNetworkTypeName turns it into a label, so the two pair up:
 * -1 gives NONE, Wi-Fi and mobile get their names, and any other type gives OTHER.
 */
package app.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The active network's ConnectivityManager type (1 = Wi-Fi, 0 = mobile), or -1 when offline.
 */
public class NetworkInfoHelper {
    public static int getNetworkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service counts as no active network, so both cases end in -1.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return -1;
        }
        return info.getType();
    }

    public static String getNetworkTypeName(int type) {
        switch (type) {
            case ConnectivityManager.TYPE_WIFI:
                return "WIFI";
            case ConnectivityManager.TYPE_MOBILE:
                return "MOBILE";
            case -1:
                return "NONE";
            default:
                return "OTHER";
        }
    }
}
