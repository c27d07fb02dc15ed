package com.velnelia.opalyer.antiaddictionkit.util;

/** A callback with one argument, e.g. whether a request succeeded. */
public interface Func1<T> {
    void call(T t);
}
