/*
 * Base for polled tasks: subclasses set finished, and update, called repeatedly, hands result to
 * the listener once and then resets.
 */
package com.network;

import com.f.core.JsonListener;

import org.json.JSONObject;

public class CallbackTask {

    protected JsonListener listener = null;
    protected boolean started = false;
    protected boolean finished = false;
    protected JSONObject result = new JSONObject();

    /**
     * After a reset, finished stays true and there is no listener, so later update calls deliver
     * nothing.
     */
    protected void reset() {
        listener = null;
        started = false;
        finished = true;
        result = null;
    }

    public void start() {

    }

    public void update() {
        if (finished) {
            if (listener != null) listener.onJsonReady(result);
            reset();
        }
    }

    public boolean isFinished() {
        return finished;
    }
}
