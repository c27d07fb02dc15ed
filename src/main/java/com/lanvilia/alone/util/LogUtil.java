/*
 * Thin wrappers over android.util.Log, reached through the shared LogPrinter. debug logs at debug
 * level and error logs at error level, and each throws if tag or content is null.
 */
package com.lanvilia.alone.util;

import android.util.Log;

import kotlin.jvm.internal.Intrinsics;

public final class LogUtil {

    public static final LogPrinter shared = new LogPrinter();

    public static final class LogPrinter {
        public final void debug(String tag, String content) {
            Intrinsics.checkNotNullParameter(tag, "tag");
            Intrinsics.checkNotNullParameter(content, "content");
            Log.d(tag, content);
        }

        public final void error(String tag, String content) {
            Intrinsics.checkNotNullParameter(tag, "tag");
            Intrinsics.checkNotNullParameter(content, "content");
            Log.e(tag, content);
        }


        private LogPrinter() {
        }
    }
}
