/*
 * Runs Task objects either on a fresh thread per call or on the main looper through one shared
 * Handler, immediately or after a delay given in milliseconds.
 */
package ad.helper;

import android.os.Handler;
import android.os.Looper;

import app.task.Task;

public class TaskDispatcher {
    public Handler mainHandler = new Handler(Looper.getMainLooper());

    public void runInBackground(final Task task) {
        // Each call starts its own unpooled thread, so nothing limits how many tasks run at once.
        final Thread thread = new Thread() {
            @Override
            public void run() {
                task.run();
            }
        };
        thread.start();
    }

    public void runDelayed(final Task task, long delay) {
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                task.run();
            }
        }, delay);
    }

    public void runOnMainThread(final Task task) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                task.run();
            }
        });
    }
}
