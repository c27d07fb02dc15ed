package com.velnelia.opalyer.antiaddictionkit;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * Base of the kit's screens, in the orientation set on CgAntiAddiction; their manifest theme makes
 * them full screen without a title.
 */
public class BaseActivity extends Activity {

    /** Time of the last accepted click (SystemClock.elapsedRealtime), for the screens' debounce. */
    protected long lastClick = 0L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setRequestedOrientation(CgAntiAddiction.getInstance().getScreenOrientation() == Configuration.ORIENTATION_PORTRAIT
                ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        super.onCreate(savedInstanceState);
    }
}
