package com.lanvilia.alone.util;

import android.content.Context;

import e.z.d.g_2;

public final class TestLogger {

    public static final TestLogger shared = new TestLogger();

    private static final String tag = "TestEnhanceUtil";

    /**
     * LogFileWriter logs under this tag as well.
     */
    public static final String getTag() {
        return tag;
    }

    // Writes the value to the log file on a new background thread.
    public final void writeLog(Context context, String value) {
        g_2.e(context, "context");
        // A null report is dropped, so nothing is written.
        if (value == null) {
            return;
        }
        e.v.a_2.b(
                false,
                false,
                null,
                null,
                0,
                new LogFileWriter(value),
                31,
                null
        );

    }


    private TestLogger() {
    }
}
