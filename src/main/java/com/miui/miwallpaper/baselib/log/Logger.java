/*
 * Wraps android.util.Log so each message gets a fixed prefix on its tag and is written only while
 * the compile-time DEBUG flag is true. Every level method checks isLoggable and then resolves the
 * tag through getTag. printToLog builds a call-stack dump and sends it through d, so the same flag
 * gates it. saveLog2File appends text to a file on the AsyncTask thread pool and does not check
 * the flag.
 */
package com.miui.miwallpaper.baselib.log;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.miui.miwallpaper.baselib.utils.FileUtils;

public class Logger {

    private static final String TAG_PREFIX = "MiWallpaper-";
    private static final String DEFAULT_TAG = "Default";

    public static final boolean DEBUG = true;

    private Logger() {
    }

    public static void v(String tag, String string) {
        if (Logger.isLoggable()) {
            Log.v(Logger.getTag(tag), string);
        }
    }

    public static void d(String tag, String string) {
        if (Logger.isLoggable()) {
            Log.d(Logger.getTag(tag), string);

        }
    }

    public static void i(String tag, String string) {
        if (Logger.isLoggable()) {
            Log.i(Logger.getTag(tag), string);
        }
    }

    public static void w(String tag, String string) {
        if (Logger.isLoggable()) {
            Log.w(Logger.getTag(tag), string);
        }
    }

    public static void e(String tag, String string) {
        if (Logger.isLoggable()) {
            Log.e(Logger.getTag(tag), string);
        }
    }

    public static void e(String tag, String string, Throwable e) {
        if (Logger.isLoggable()) {
            Log.e(Logger.getTag(tag), string, e);
        }
    }

    private static boolean isLoggable() {
        return DEBUG;
    }

    private static String getTag(String tag) {
        // A null or empty tag falls back to the default name, so d(null, msg) logs under
        // MiWallpaper-Default. Any other tag is appended as given, so Render becomes
        // MiWallpaper-Render.
        return TextUtils.isEmpty(tag) ? (TAG_PREFIX + DEFAULT_TAG) : (TAG_PREFIX + tag);
    }

    public static void printToLog(String tag) {
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        String str = "";
        // Walks every frame the current thread reports, starting at the top, and puts each
        // class.method() pair on its own indented line.
        for (int i = 0; i < stackTrace.length; i++) {
            str += " \u00A0 " + stackTrace[i].getClassName() + "." + stackTrace[i].getMethodName() + "()\n";
        }

        d(tag, tag + " \u00A0 :\n" + str);

    }

    public static void saveLog2File(String savaPath, String log) {
        // The write runs on a pool thread, so the caller does not wait for it and gets no report
        // of when or whether it finished.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                FileUtils.writeFile(savaPath, log, true);
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
