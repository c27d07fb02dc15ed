package com.velnelia.opalyer.antiaddictionkit;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

/** Base of the kit's screens: full screen, no title, in the orientation set on CgAntiAddiction. */
public class BaseActivity extends Activity {

    /** Time of the last accepted click (SystemClock.elapsedRealtime), for the screens' debounce. */
    protected long lastClick = 0L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(CgAntiAddiction.getInstance().getScreenOrientation() == Configuration.ORIENTATION_PORTRAIT
                ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        super.onCreate(savedInstanceState);
    }
}
