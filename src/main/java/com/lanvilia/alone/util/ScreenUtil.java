package com.lanvilia.alone.util;

import android.content.Context;
import android.util.DisplayMetrics;

public class ScreenUtil {
    /**
     * Returns the width in pixels, read from the context's resources.
     */
    public static int getScreenWidth(Context context) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        int screenHeight = context.getResources().getDisplayMetrics().heightPixels;

        return screenHeight;
    }
}
