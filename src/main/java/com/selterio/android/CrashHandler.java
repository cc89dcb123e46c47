/*
 * Uncaught-exception handler that appends each stack trace to crash.txt in the app folder and then
 * hands the exception to the handler that was in place before it.
 */
package com.selterio.android;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private final Thread.UncaughtExceptionHandler previous;

    public CrashHandler(Context context) {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // a new screen replaces the handler of the last one instead of chaining to it
        previous = current instanceof CrashHandler ? ((CrashHandler) current).previous : current;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            File dir = new File(AppStorage.basePath);
            // mkdirs is a no-op when the folder already exists; the writer opens in append mode,
            // so earlier crashes stay in the file.
            dir.mkdirs();
            PrintWriter out = new PrintWriter(new FileWriter(new File(dir, "crash.txt"), true));
            ex.printStackTrace(out);
            out.close();
        } catch (IOException e) {
        }
        // Passing the exception on lets the earlier handler's behaviour still run, such as ending
        // the process.
        if (previous != null)
            previous.uncaughtException(thread, ex);
    }
}
