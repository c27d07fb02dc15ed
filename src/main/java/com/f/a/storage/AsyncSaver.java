/*
 * Runs FileCache.saveString on a new thread as a hidden, non-appending save, then sets the
 * volatile loaded flag; a caller can poll isLoaded before calling invoke, which runs the V8
 * callback with Engine.jsArgs on the callback's own runtime.
 */
package com.f.a.storage;

import com.eclipsesource.v8.V8Function;
import com.f.core.Engine;

public class AsyncSaver {

    private V8Function callback;
    private volatile boolean loaded;

    public AsyncSaver(final String path, final String content, V8Function callback) {

        this.callback = callback;
        this.loaded = false;

        new Thread(new Runnable() {
            public void run() {

                FileCache.getInstance().saveString(path, content, false, true);

                loaded = true;
            }
        }).start();
    }

    public void invoke() {
        if (this.callback != null) {
            this.callback.call(this.callback.getRuntime(), Engine.jsArgs);
        }
    }

    public boolean isLoaded() {
        return this.loaded;
    }
}
