/*
 * A shared entry point that hands text to LogFileWriter on a new thread. It also provides the tag
 * that the writer logs under.
 */
package com.lanvilia.alone.util;

import android.content.Context;

import kotlin.concurrent.ThreadsKt;
import kotlin.jvm.internal.Intrinsics;

public final class TestLogger {

    public static final TestLogger shared = new TestLogger();

    private static final String tag = "TestEnhanceUtil";

    public static final String getTag() {
        return tag;
    }

    // Writes the value to the log file on a new background thread.
    public final void writeLog(Context context, String value) {
        Intrinsics.checkNotNullParameter(context, "context");
        // A null value writes nothing and starts no thread.
        if (value == null) {
            return;
        }
        // Starts at once as a non-daemon, unnamed thread with its priority left unchanged. Each
        // call starts its own thread, so when writes overlap, the one that finishes last leaves
        // its text in the file.
        ThreadsKt.thread(
                true,
                false,
                null,
                null,
                -1,
                new LogFileWriter(value)
        );

    }


    private TestLogger() {
    }
}
