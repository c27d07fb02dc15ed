package com.lanvilia.alone.util;

import android.util.Log;

import e.z.d.g_2;

public final class LogUtil {

    public static final LogPrinter shared = new LogPrinter();

    /**
     * Thin wrappers over android.util.Log. The tag and content are passed through unchanged.
     */
    public static final class LogPrinter {
        public final void debug(String tag, String content) {
            g_2.e(tag, "tag");
            g_2.e(content, "content");
            Log.d(tag, content);
        }

        public final void error(String tag, String content) {
            g_2.e(tag, "tag");
            g_2.e(content, "content");
            Log.e(tag, content);
        }


        private LogPrinter() {
        }
    }
}
