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

    public boolean isDisabled() {
        boolean result = this.delay <= 0 && this.period <= 0;
        return result;
    }

    public void tick() {

        long now = System.currentTimeMillis();

        // do we need to repeat this timed callback?
        if (this.period > 0) {
            if (now - lastTime >= this.period) {

                this.invokeCallback();

                lastTime += this.period;
            }
        }
        // do we need to run this timed callback once?
        else if (this.delay > 0) {
            // if duration has passed, then run and reset the timed callback
            if (now - lastTime >= this.delay) {

                this.invokeCallback();

                this.reset();
            }
        }
    }
}
