package com.velnelia.opalyer.antiaddictionkit.util;

/** Result of an HttpUtil request, delivered on the UI thread. */
public interface NetCallback<T> {
    void onStart();

    void onNext(T t);

    void onError(Exception e);
}
