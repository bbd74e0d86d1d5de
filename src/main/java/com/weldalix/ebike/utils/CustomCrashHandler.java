/*
 * Process-wide crash hook: setCustomCrashHanler() stores a context and installs the single
 * instance as the default uncaught-exception handler, keeping the handler it replaces. On a crash,
 * uncaughtException() writes the stack trace to a timestamped file under the app's files
 * directory, then passes the same thread and exception to that earlier handler. It must be
 * installed before a crash so that mContext is set.
 */
package com.weldalix.ebike.utils;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Writes the stack trace of an uncaught exception to files/crash/crash-<millis>.txt, then hands
 * the exception on to the handler that was installed before.
 */
public class CustomCrashHandler implements Thread.UncaughtExceptionHandler {

    private static final CustomCrashHandler INSTANCE = new CustomCrashHandler();
    /**
     * The handler in place before installation. It may be null, in which case nothing runs after
     * the file is written.
     */
    private Thread.UncaughtExceptionHandler mDefaultHandler;
    private Context mContext;

    private CustomCrashHandler() {
    }

    public static CustomCrashHandler getInstance() {
        return INSTANCE;
    }

    public void setCustomCrashHanler(Context context) {
        mContext = context;
        // A second call (a new Application in the same process) must not make this its own previous handler.
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        File dir = new File(mContext.getFilesDir(), "crash");
        // The mkdirs() result is not checked. If the folder cannot be made, the FileWriter below
        // fails, the IOException is ignored, and the earlier handler still runs.
        dir.mkdirs();
        // The millisecond stamp gives each crash its own file, and try-with-resources flushes and
        // closes the writer before the chain continues.
        try (PrintWriter pw = new PrintWriter(new FileWriter(new File(dir, "crash-" + System.currentTimeMillis() + ".txt")))) {
            e.printStackTrace(pw);
        } catch (IOException ignored) {
        }
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(t, e);
        }
    }
}
