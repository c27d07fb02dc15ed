package com.lanvilia.alone.util;

import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    @Test
    public void anUncaughtCrashIsWrittenToTheLogFile() throws Exception {
        // App.onCreate installed the handler; a thread dies with an exception nobody catches.
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("boom in the game thread");
        });
        crashing.start();
        crashing.join();

        File log = new File(Environment.getExternalStorageDirectory(), "1/muxi_log.txt");
        String text = "";
        for (int i = 0; i < 100 && !text.contains("boom"); i++) {
            Thread.sleep(50);
            text = log.exists() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
        }
        assertTrue(text, text.contains("IllegalStateException: boom in the game thread"));
    }
}
