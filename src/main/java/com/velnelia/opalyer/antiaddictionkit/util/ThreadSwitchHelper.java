package com.velnelia.opalyer.antiaddictionkit.util;

import ad.helper.TaskDispatcher;

/** The kit's name for TaskDispatcher: tasks on the UI thread (now or delayed) or on a new background thread. */
public class ThreadSwitchHelper {
    private static final ThreadSwitchHelper instance = new ThreadSwitchHelper();
    private final TaskDispatcher dispatcher = new TaskDispatcher();

    public static ThreadSwitchHelper getInstance() {
        return instance;
    }

    public void doOnUiThread(final Func0 func) {
        dispatcher.runOnMainThread(func::call);
    }

    public void doOnUiThread(final Func0 func, long delayMs) {
        dispatcher.runDelayed(func::call, delayMs);
    }

    public void doInBackGround(final Func0 func) {
        dispatcher.runInBackground(func::call);
    }
}
