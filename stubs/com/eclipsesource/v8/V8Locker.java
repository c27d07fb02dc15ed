/*
 * Stand-in for J2V8's V8Locker (com.eclipsesource.v8), part of a J2V8 API stand-in that runs the
 * scripts on Rhino: records which thread holds the runtime's lock.
 */
package com.eclipsesource.v8;

public class V8Locker {
    private Thread thread;

    V8Locker() {}

    /** Takes the lock for the current thread; another thread holding it is an error. */
    public synchronized void acquire() {
        if (thread != null && thread != Thread.currentThread()) {
            throw new Error("Invalid V8 thread access: the locker is held by " + thread);
        }
        thread = Thread.currentThread();
    }

    /** Gives the lock up; only the holding thread may do so, and releasing a free lock does nothing. */
    public synchronized void release() {
        if (thread == null) {
            return;
        }
        if (thread != Thread.currentThread()) {
            throw new Error("Invalid V8 thread access: the locker is held by " + thread);
        }
        thread = null;
    }
}
