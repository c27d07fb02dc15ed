package com.velnelia.opalyer.antiaddictionkit.util;

import android.os.Handler;
import android.os.Looper;

/** Runs tasks on the UI thread (now or delayed) or on a new background thread. */
public class ThreadSwitchHelper {
    private static final ThreadSwitchHelper instance = new ThreadSwitchHelper();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static ThreadSwitchHelper getInstance() {
        return instance;
    }

    public void doOnUiThread(final Func0 func) {
        doOnUiThread(func, 0L);
    }

    public void doOnUiThread(final Func0 func, long delayMs) {
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                func.call();
            }
        }, delayMs);
    }

    public void doInBackGround(final Func0 func) {
        new Thread() {
            @Override
            public void run() {
                func.call();
            }
        }.start();
    }
}
