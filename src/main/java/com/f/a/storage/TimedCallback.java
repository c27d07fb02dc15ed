package com.f.a.storage;

import com.f.core.JsonListener;

public class TimedCallback {

    private JsonListener callback;
    private int delay;
    private int period;
    private long lastTime = 0;

    public TimedCallback(JsonListener callback, int delay, int period) {

        this.callback = callback;
        this.delay = delay;
        this.period = period;

        this.lastTime = System.currentTimeMillis();
    }

    private void invokeCallback() {
        if (this.callback != null) {
            this.callback.onJsonReady(null);
        }
    }

    public void reset() {
        this.callback = null;
        this.period = 0;
        this.delay = 0;
        this.lastTime = 0;
    }

    /**
     * A period of 0 or more repeats and a negative one runs once, so the zero-delay and zero-period
     * timers stay live until they have run; only reset() (which drops the callback) ends a timer.
     */
    public boolean isDisabled() {
        return this.callback == null;
    }

    public void tick() {

        long now = System.currentTimeMillis();

        // do we need to repeat this timed callback? (a period of 0 repeats every frame)
        if (this.period >= 0) {
            if (now - lastTime >= this.period) {

                this.invokeCallback();

                lastTime += this.period;
            }
        }
        // do we need to run this timed callback once? (a delay of 0 runs on the next frame)
        else {
            // if duration has passed, then run and reset the timed callback
            if (now - lastTime >= this.delay) {

                this.invokeCallback();

                this.reset();
            }
        }
    }
}
