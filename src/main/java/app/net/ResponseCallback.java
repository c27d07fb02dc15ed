package app.net;

/**
 * The result of one HttpUtil2 request, delivered on the main thread. HttpUtil2 calls onSuccess and
 * onFailure; callers override those or their onNext/onError forms, which they lead to.
 */
public abstract class ResponseCallback<T> {
    public void onStart() {
    }

    public void onNext(T result) {
    }

    public void onError(Exception e) {
    }

    public void onSuccess(T result) {
        onNext(result);
    }

    public void onFailure(Exception e) {
        onError(e);
    }
}
