/*
 * Full-screen, non-cancelable white cover, shown for a moment before play goes on without a login.
 */
package com.velnelia.opalyer.antiaddictionkit.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.hhcoco.wangliang.mylibrary.R;

public final class WhiteScreenDialog extends Dialog {
    public WhiteScreenDialog(Context context) {
        // The CustomProgressDialog style is passed to the Dialog constructor, so the window's look
        // comes from that resource before onCreate runs.
        super(context, R.style.CustomProgressDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = new View(getContext());
        view.setBackgroundColor(Color.WHITE);
        setContentView(view);
        // setLayout runs after setContentView, and only when a window exists, stretching the
        // dialog to the full screen rather than to the size of its content.
        Window window = getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        // With both flags off, neither Back nor a touch outside closes the dialog. Only
        // dismissProgress or dismiss does, so each showProgress needs a matching dismissProgress.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    /**
     * showProgress and dismissProgress only wrap show and dismiss.
     */
    public final void showProgress() {
        show();
    }

    public final void dismissProgress() {
        dismiss();
    }
}
