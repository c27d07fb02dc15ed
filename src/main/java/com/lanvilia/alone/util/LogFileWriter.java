package com.lanvilia.alone.util;

import android.os.Environment;
import android.util.Log;

import e.l;
import e.m;
import e.s;
import e.z.c.a_2;
import e.z.d.g_2;
import e.z.d.h_2;

import java.io.File;
import java.io.FileOutputStream;

final class LogFileWriter extends h_2 implements a_2 {
    final String value;

    LogFileWriter(String value) {
        super(0);
        this.value = value;
    }

    @Override
    public Object invoke() {
        this.writeFile();
        return s.a;
    }

    public final void writeFile() {
        String content = this.value;
        Object result;

        try {
            String path = "" + Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "1" + File.separator + "/muxi_log.txt";
            File file = new File(path);
            // Only the file is created here. The directory named 1 must already exist.
            if (!file.exists()) {
                file.createNewFile();
            }

            Log.d(TestLogger.getTag(), "file" + path);
            byte[] bytes = content.getBytes(e.e0.c_2.a);
            g_2.d(bytes, "this as java.lang.String).getBytes(charset)");
            // The file is opened without append, so each write replaces the whole file and only
            // the latest report remains.
            FileOutputStream write = new FileOutputStream(file);
            write.write(bytes);
            write.close();
            result = l.constructor_impl(s.a);
        } catch (Throwable error) {
            // Every failure is caught and only logged, so a failed write never throws out of this
            // task.
            result = l.constructor_impl(m.a(error));
        }

        Throwable ex = l.exceptionOrNull_impl(result);
        if (ex != null) {
            ex.printStackTrace();
            Log.d(TestLogger.getTag(), "file" + ex);
        }

    }
}
