/*
 * Checks that CrashHandler, once init has been called, writes an uncaught exception into a log
 * file in external storage and still hands the same exception to whichever default handler was in
 * place when init ran. The crash is raised on a fresh thread that is joined. The finally block
 * restores the global handlers even if the join fails. The log is written apart from the join, so
 * the test then polls the file up to 100 times, 50 ms apart, which is about 5 s.
 */
package com.lanvilia.alone.util;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    @Test
    public void anUncaughtCrashIsWrittenToTheLogFileAndPassedToTheSystemHandler() throws Exception {
        // The system's handler, which ends the process on a device, is in place when the app
        // installs its own; a thread then dies with an exception nobody catches.
        Throwable[] passedOn = new Throwable[1];
        // Stands in for the system handler; the one-slot array lets the lambda record what reaches
        // it.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn[0] = e);
        CrashHandler.getInstance().init(RuntimeEnvironment.getApplication());
        IllegalStateException boom = new IllegalStateException("boom in the game thread");
        Thread crashing = new Thread(() -> {
            throw boom;
        });
        try {
            crashing.start();
            crashing.join();
        } finally {
            // With the default cleared, calling init again leaves CrashHandler chaining to null
            // instead of this test's recorder, which would otherwise outlive the test.
            Thread.setDefaultUncaughtExceptionHandler(null);
            CrashHandler.getInstance().init(RuntimeEnvironment.getApplication());
        }
        // Same instance, not just an equal message: the handler passed the original throwable on.
        assertSame(boom, passedOn[0]);

        File log = new File(Environment.getExternalStorageDirectory(), "1/muxi_log.txt");
        String text = "";
        // Stops as soon as the text mentions boom; an absent file reads as empty and the loop
        // keeps waiting.
        for (int i = 0; i < 100 && !text.contains("boom"); i++) {
            Thread.sleep(50);
            text = log.exists() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
        }
        assertTrue(text, text.contains("IllegalStateException: boom in the game thread"));
    }
}
