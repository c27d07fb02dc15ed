package com.velnelia.opalyer.antiaddictionkit.util;

import android.content.Context;

import com.lanvilia.alone.util.ScreenUtil;

/** ScreenUtil's screen size, plus dp to pixels. */
public class ScreenUtils extends ScreenUtil {
    public static int dp2px(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
