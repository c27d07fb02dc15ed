package ad.helper;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * A countdown on the main thread that can be paused. start() begins it or resumes it from the time
 * left; it does nothing while running or once finished. onTick gets the milliseconds left, first
 * at once and then on each whole interval left.
 */
public abstract class CountdownTimer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final long interval;
    private long remaining;
    private long endTime;
    private boolean running;
    private boolean finished;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long left = endTime - SystemClock.elapsedRealtime();
            if (left <= 0) {
                running = false;
                finished = true;
                remaining = 0;
                onFinish();
                return;
            }
            onTick(left);
            long delay = left % interval;
            handler.postDelayed(this, delay == 0 ? interval : delay);
        }
    };

    public CountdownTimer(long millisInFuture, long interval) {
        this.remaining = millisInFuture;
        this.interval = interval;
    }

    public abstract void onTick(long millisUntilFinished);

    public abstract void onFinish();

    public synchronized CountdownTimer start() {
        if (running || finished) {
            return this;
        }
        running = true;
        endTime = SystemClock.elapsedRealtime() + remaining;
        handler.post(tick);
        return this;
    }

    public synchronized void pause() {
        if (!running) {
            return;
        }
        handler.removeCallbacks(tick);
        remaining = Math.max(0, endTime - SystemClock.elapsedRealtime());
        running = false;
    }

    public synchronized void cancel() {
        handler.removeCallbacks(tick);
        running = false;
    }

    public boolean isFinished() {
        return finished;
    }
}
