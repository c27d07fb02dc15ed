/*
 * Installs one process-wide handler for uncaught exceptions. init remembers whichever default
 * handler was installed before and puts this one in its place. On a crash, uncaughtException turns
 * the exception and its cause chain into text, hands the text to TestLogger and then passes the
 * crash to the remembered handler. init must run before any crash, because the stored context and
 * the previous handler come only from init.
 */
package com.lanvilia.alone.util;

import android.content.Context;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static CrashHandler instance;
    private Context context;
    private Thread.UncaughtExceptionHandler defaultHandler;

    /**
     * Double-checked creation: the first check, made without the lock, skips locking once the
     * instance exists.
     */
    public static CrashHandler getInstance() {
        if (instance == null) {
            synchronized (CrashHandler.class) {
                if (instance == null) {
                    instance = new CrashHandler();
                }
            }
        }
        return instance;
    }

    public void init(Context context) {

        this.context = context;
        //获取系统默认的UncaughtException处理器
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // Skipping itself keeps a second init from recording this handler as its own fallback,
        // which would make uncaughtException call itself without end.
        if (current != this) {
            defaultHandler = current;
        }
        //设置该CrashHandler为程序的默认处理器
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /**
     * 这个是最关键的函数，当程序中有未被捕获的异常，系统将会自动调用#uncaughtException方法 thread为出现未捕获异常的线程，ex为未捕获的异常，有了ex我们就可以得到异常信息。
     */
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // The report is handed to TestLogger, which writes it on another thread; the crash then
        // goes on to the system's default handler, which ends the process.
        String crashReport = buildCrashReport(context, ex);
        TestLogger.shared.writeLog(context, crashReport);
        // When there was no earlier handler, handling stops here after logging.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }

    /**
     * 收集程序崩溃的错误信息
     */
    private String buildCrashReport(Context context, Throwable ex) {
        Map map = new HashMap();
        StringBuffer sb = new StringBuffer();

        for (Object o : map.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            sb.append((String) entry.getKey() + "=" + (String) entry.getValue()
                    + "\n");
        }

        // 保存异常信息
        StringWriter w = new StringWriter();
        PrintWriter pw = new PrintWriter(w);

        // Prints the trace of the exception and then of each cause in turn; a chain of A caused by
        // B gives two printouts.
        do {
            ex.printStackTrace(pw);
            ex = ex.getCause();
        } while (ex != null);

        // Closing flushes the PrintWriter, so the StringWriter holds the full text.
        pw.close();
        return w.toString();
    }

}
