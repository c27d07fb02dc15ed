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
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 基类对话框
 */
public class BaseActivityDialog extends Dialog {

    private final Lazy viewDelegate;

    private final int layoutId;

    public final View getView() {
        return (View)this.viewDelegate.getValue();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(this.getView());
        int x = ScreenUtils.getScreenHeight(this.getContext());
        int screenWidth = ScreenUtils.getScreenWidth(this.getContext());
        boolean isLandScape = screenWidth > x;
        Window win = this.getWindow();
        View decor = win != null ? win.getDecorView() : null;
        if (isLandScape && Build.VERSION.SDK_INT >= 19 && decor != null) {
            decor.setSystemUiVisibility(4102);
        }

        WindowManager.LayoutParams lp = win != null ? win.getAttributes() : null;
        CgAntiAddiction kitManager = CgAntiAddiction.getInstance();
        Intrinsics.checkNotNullExpressionValue(kitManager, "CgAntiAddiction.getInstance()");
        int gameWidth = kitManager.getGameWidth();
        CgAntiAddiction kitManager2 = CgAntiAddiction.getInstance();
        Intrinsics.checkNotNullExpressionValue(kitManager2, "CgAntiAddiction.getInstance()");
        int h = kitManager2.getGameHeight();
        if (gameWidth != 0 && h != 0 && gameWidth > screenWidth / 5 && h > x / 5) {
            if (lp != null) {
                lp.width = gameWidth;
            }

            if (lp != null) {
                lp.height = h;
            }
        } else {
            if (lp != null) {
                lp.width = -1;
            }

            if (lp != null) {
                lp.height = -1;
            }
        }

        if(lp != null){
            lp.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        }
        if(win != null){
            win.setAttributes(lp);
        }
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        BaseActivityDialog.dialogManager.add(this);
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
        class ViewInflater extends Lambda<View> implements Function0<View> {
            ViewInflater(Context context) {
                super(0);
                this.context = context;
            }

            final Context context;

            public final View invoke() {
                return LayoutInflater.from(this.context).inflate(layoutId, null);
            }
        }
        this.viewDelegate = LazyKt.lazy((Function0)(new ViewInflater(context)));
    }

    public static final class Companion {
        private Companion() {
        }

        public final void clear() {


            Iterator iterator = BaseActivityDialog.dialogManager.iterator();

            while(iterator.hasNext()) {
                BaseActivityDialog element = (BaseActivityDialog)iterator.next();
                element.dismiss();
            }

            BaseActivityDialog.dialogManager.clear();
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    public static final Companion Companion = new Companion((DefaultConstructorMarker)null);
    private static final ArrayList<BaseActivityDialog> dialogManager = new ArrayList();
}
