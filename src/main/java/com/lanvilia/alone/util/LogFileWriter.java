/*
 * A Kotlin no-argument function that writes one captured string to muxi_log.txt in a folder named
 * 1 on external storage; TestLogger runs it on its own thread. The file and its parent folders are
 * created when absent. Any failure is caught and logged under TestLogger's tag instead of being
 * thrown.
 */
package com.lanvilia.alone.util;

import android.os.Environment;
import android.util.Log;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import java.io.File;
import java.io.FileOutputStream;
import kotlin.text.Charsets;

final class LogFileWriter extends Lambda implements Function0 {
    final String value;

    LogFileWriter(String value) {
        super(0);
        this.value = value;
    }

    @Override
    public Object invoke() {
        this.writeFile();
        return Unit.INSTANCE;
    }

    public final void writeFile() {
        String content = this.value;

        try {
            String path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "1" + File.separator + "/muxi_log.txt";
            File file = new File(path);
            if (!file.exists()) {
                file.getParentFile().mkdirs();
                file.createNewFile();
            }

            Log.d(TestLogger.getTag(), "file" + path);
            byte[] bytes = content.getBytes(Charsets.UTF_8);
            Intrinsics.checkNotNullExpressionValue(bytes, "this as java.lang.String).getBytes(charset)");
            // Opened without append, so each write replaces the file's previous contents.
            // try-with-resources closes the stream even if the write fails.
            try (FileOutputStream write = new FileOutputStream(file)) {
                write.write(bytes);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
            Log.d(TestLogger.getTag(), "file" + ex);
        }

    }
}
