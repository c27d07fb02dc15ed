/*
 * Listens for the system-dialog-closing broadcast and maps its "reason" extra to the listener's
 * two callbacks. The listener may be set or replaced at any time, because onReceive reads the
 * field on each broadcast.
 */
package ad.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * Tells its listener when the Home or Recent apps key closes the system dialogs. start() registers
 * once however often it is called; stop() unregisters.
 */
public class HomeWatcher {
    public interface HomeListener {
        void onHomePressed();

        void onRecentPressed();
    }

    private final Context context;
    private HomeListener listener;
    private BroadcastReceiver receiver;

    public HomeWatcher(Context context) {
        this.context = context;
    }

    public void setOnHomePressListener(HomeListener listener) {
        this.listener = listener;
    }

    public void start() {
        // A non-null receiver means one is registered; start() after stop() registers a fresh one.
        if (receiver != null) {
            return;
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String reason = intent.getStringExtra("reason");
                // Broadcasts with no reason, or that arrive while no listener is set, are dropped,
                // and reasons other than the two below are ignored.
                if (listener == null || reason == null) {
                    return;
                }
                if (reason.equals("homekey")) {
                    listener.onHomePressed();
                } else if (reason.equals("recentapps")) {
                    listener.onRecentPressed();
                }
            }
        };
        IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        // From API 33 this overload takes a flag, and RECEIVER_EXPORTED lets broadcasts from
        // outside the app reach the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    public void stop() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            // Clearing the field lets start() register again and makes a second stop() do nothing.
            receiver = null;
        }
    }
}
