/*
 * Runs a check every minute on the main thread for as long as the service lives. onStartCommand
 * restarts that chain, so the first check comes one minute after each start, and onDestroy ends
 * it.
 */
package com.velnelia.opalyer.antiaddictionkit.v2.timer;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.velnelia.opalyer.antiaddictionkit.CgAntiAddiction;
import com.velnelia.opalyer.antiaddictionkit.dialog.PlayLimitTipDialog;
import com.velnelia.opalyer.antiaddictionkit.util.DateUtil;

/**
 * Started by CgAntiAddiction.init. Every minute, for a logged-in minor outside the allowed hours,
 * it shows the play-limit dialog, whose only way out is to quit.
 */
public class LongRunningService extends Service {
    static final long TICK_MS = 60 * 1000L;

    /**
     * The handler uses the main looper, so the check and the dialog it may show both run on the UI
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            checkLimit();
            // Each run reposts itself after the check, which keeps the one-minute cycle going.
            handler.postDelayed(this, TICK_MS);
        }
    };

    private void checkLimit() {
        CgAntiAddiction kit = CgAntiAddiction.getInstance();
        Activity activity = kit.getActivityWeakReference() == null ? null : kit.getActivityWeakReference().get();
        int age = kit.getAge(this);
        // The age must be known and under 18, meaning 1 to 17, so an age of 0 or less is skipped.
        // A new dialog is built on each tick for as long as every condition holds.
        if (activity != null && !activity.isFinishing() && kit.isNeedAntiAddiction()
                && age > 0 && age < 18 && !DateUtil.INSTANCE.canPlay()) {
            new PlayLimitTipDialog(activity).build().show();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Removing the callback first stops repeated starts from running chains side by side.
        // START_STICKY lets the system restart the service after it is killed.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, TICK_MS);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(tick);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
