package ad.helper;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * A countdown on the main thread that can be paused. start() begins it or resumes it from the time
 * left; it does nothing while running or once finished. onTick gets the milliseconds left, first
 * at once and then each time the time left reaches a whole interval, so a late tick shows no
 * skipped second.
 */
public abstract class CountdownTimer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final long interval;
    private long remaining;
    private long step;
    private long stepStart;
    private boolean running;
    private boolean finished;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            remaining -= step;
            step = 0;
            if (remaining <= 0) {
                running = false;
                finished = true;
                onFinish();
                return;
            }
            onTick(remaining);
            step = remaining % interval == 0 ? interval : remaining % interval;
            stepStart = SystemClock.elapsedRealtime();
            handler.postDelayed(this, step);
        }
    };

    public CountdownTimer(long millisInFuture, long interval) {
        this.remaining = millisInFuture;
        this.interval = interval;
    }

    public abstract void onTick(long millisUntilFinished);

    public abstract void onFinish();

    public CountdownTimer start() {
        if (running || finished) {
            return this;
        }
        running = true;
        step = 0;
        tick.run();
        return this;
    }

    public void pause() {
        if (!running) {
            return;
        }
        handler.removeCallbacks(tick);
        remaining -= Math.min(step, SystemClock.elapsedRealtime() - stepStart);
        step = 0;
        running = false;
    }

    public void cancel() {
        handler.removeCallbacks(tick);
        running = false;
    }

    public boolean isFinished() {
        return finished;
    }
}
