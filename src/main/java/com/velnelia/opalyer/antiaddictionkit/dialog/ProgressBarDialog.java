/*
 * Full-screen, non-cancelable loading spinner that keeps a reference count, so overlapping
 * requests share one dialog. `showProgress()` increments the count and shows the dialog.
 * `dismissProgress()` decrements it and dismisses only when it drops to zero or below. The
 * animated `ImageView` is built lazily the first time `onCreate` needs it.
 */
package com.velnelia.opalyer.antiaddictionkit.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.hhcoco.wangliang.mylibrary.R;

import kotlin.Lazy;
import kotlin.LazyKt;

import java.util.concurrent.atomic.AtomicInteger;

public final class ProgressBarDialog extends Dialog {
    public ProgressBarDialog(Context context) {
        super(context, R.style.CustomProgressDialog);
        // Built on first `getLoadView()` call. The cast requires `loading_animation` to be an
        // `AnimationDrawable`, and the animation is started before the view is attached.
        loadViewLazy = LazyKt.lazy(() -> {
            ImageView view = new ImageView(context);
            view.setImageResource(R.drawable.loading_animation);
            view.setScaleType(ImageView.ScaleType.FIT_CENTER);
            AnimationDrawable animation = (AnimationDrawable) view.getDrawable();
            animation.start();
            return view;
        });
    }

    private final Lazy<View> loadViewLazy;

    private View getLoadView() {
        return loadViewLazy.getValue();
    }

    /**
     * Outstanding `showProgress()` calls. Example: two shows then one dismiss leaves 1 and the
     * spinner stays; the second dismiss reaches 0 and closes it.
     */
    private final AtomicInteger loadingCount = new AtomicInteger(0);

    private final AtomicInteger loadendCount = new AtomicInteger(0);

    /**
     * Atomic decrement keeps the count consistent if callbacks arrive on different threads.
     */
    public final void dismissProgress() {
        int count = loadingCount.decrementAndGet();
        if (count <= 0) {
            if (loadingCount.get() < 0) {
                loadingCount.set(0);
            }
            dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLoadView());
        Window window = getWindow();
        WindowManager.LayoutParams params = window != null ? window.getAttributes() : null;
        if (params != null) {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        if (params != null) {
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        if (params != null) {
            // Replaces the whole flag set rather than adding to it; touch events outside the
            // window go to windows behind it.
            params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        }
        if (window != null) {
            window.setAttributes(params);
        }
        // Back and outside touches cannot hide the spinner, so only `dismissProgress()` reaching
        // zero closes it.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    public final void showProgress() {
        loadingCount.incrementAndGet();
        show();
    }
}
