/*
 * Base class for full-window dialogs inflated from a layout resource. Each dialog is sized to the
 * game's dimensions when they are known, and open dialogs are tracked in a static list so
 * Companion.clear can dismiss them all. The view is inflated lazily on the first getView call.
 * onCreate sets the view as content, hides the system bars in landscape, sizes the window and adds
 * the dialog to the list. Its dismiss listener then removes the dialog from the list.
 */
package com.velnelia.opalyer.antiaddictionkit.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.hhcoco.wangliang.mylibrary.R;
import com.velnelia.opalyer.antiaddictionkit.CgAntiAddiction;
import com.velnelia.opalyer.antiaddictionkit.util.ScreenUtils;

import kotlin.Lazy;
import kotlin.LazyKt;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 基类对话框
 */
public class BaseActivityDialog extends Dialog {

    /**
     * Lazy so the layout is inflated once, on first access, with the constructor's context.
     */
    private final Lazy<View> viewDelegate;

    private final int layoutId;

    public final View getView() {
        return this.viewDelegate.getValue();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(this.getView());
        int screenHeight = ScreenUtils.getScreenHeight(this.getContext());
        int screenWidth = ScreenUtils.getScreenWidth(this.getContext());
        // Landscape means the screen is wider than it is tall; a square screen counts as portrait.
        boolean isLandScape = screenWidth > screenHeight;
        Window win = this.getWindow();
        View decor = win != null ? win.getDecorView() : null;
        // Sticky immersive full screen is applied only in landscape and only on API 19 or higher.
        if (isLandScape && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && decor != null) {
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }

        WindowManager.LayoutParams lp = win != null ? win.getAttributes() : null;
        int gameWidth = CgAntiAddiction.getInstance().getGameWidth();
        int gameHeight = CgAntiAddiction.getInstance().getGameHeight();
        // The game size is used only when both values are nonzero and each exceeds a fifth of the
        // screen. On a 1920x1080 screen that means width above 384 and height above 216; otherwise
        // the window fills the screen.
        if (gameWidth != 0 && gameHeight != 0 && gameWidth > screenWidth / 5 && gameHeight > screenHeight / 5) {
            if (lp != null) {
                lp.width = gameWidth;
            }

            if (lp != null) {
                lp.height = gameHeight;
            }
        } else {
            if (lp != null) {
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            }

            if (lp != null) {
                lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            }
        }

        if(lp != null){
            // Assignment replaces all existing window flags with FLAG_NOT_TOUCH_MODAL, so touches
            // outside the dialog reach the windows behind it.
            lp.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        }
        if(win != null){
            win.setAttributes(lp);
        }
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        // Registration happens here, not in the constructor, so only dialogs that have been
        // created are tracked.
        BaseActivityDialog.dialogManager.add(this);
        // A Dialog keeps one dismiss listener, so a subclass setting its own after this would stop
        // the dialog being removed from the list.
        this.setOnDismissListener((dialog) -> {
            try {
                dialogManager.remove(this);
            } catch (Throwable th) {
                // a failure to remove is ignored
            }

        });
    }

    public BaseActivityDialog(Context context, int layoutId) {
        super(context, R.style.CustomDialog);
        this.layoutId = layoutId;
        this.viewDelegate = LazyKt.lazy(() -> LayoutInflater.from(context).inflate(layoutId, null));
    }

    public static final class Companion {
        private Companion() {
        }

        public final void clear() {


            // Dismisses every tracked dialog, then empties the list directly instead of relying on
            // each dismiss listener to remove its entry.
            Iterator<BaseActivityDialog> iterator = BaseActivityDialog.dialogManager.iterator();

            while(iterator.hasNext()) {
                BaseActivityDialog element = iterator.next();
                element.dismiss();
            }

            BaseActivityDialog.dialogManager.clear();
        }
    }

    public static final Companion Companion = new Companion();
    /**
     * Static, so it holds references to open dialogs until they are dismissed or cleared.
     */
    private static final ArrayList<BaseActivityDialog> dialogManager = new ArrayList<>();
}
