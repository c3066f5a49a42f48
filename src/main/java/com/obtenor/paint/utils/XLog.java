/*
 * Logging helper that sends each message to Android's logcat under one shared tag. Once
 * initLogFile has opened a file under the app's data directory, each message is also written there
 * with a timestamp and a <br> separator. Until that stream exists, writeToLog returns at once, so
 * earlier messages reach logcat only. All state is static, and the stream is flushed after every
 * 21st write.
 */
package com.obtenor.paint.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public class XLog {

    public static final boolean DEBUT_TIME = false;
    final static boolean DEBUG = true;
    public static String TAG = "paint";
    private static File logFile;
    /**
     * Counts file writes since the last flush; it goes back to zero once it passes 20.
     */
    private static int contentCount;
    private static FileOutputStream logFileOutputStream;

    public static void dbg(String format) {
        String msg = "" + format;
        Log.d(TAG, msg);
        writeToLog(msg);
    }

    public static void dbg(String format, Object... args) {
        String msg = String.format(format, args);
        Log.d(TAG, msg);
        writeToLog(msg);
    }

    public static void error(String msg) {
        String text = "" + msg;
        Log.d(TAG, text);
        writeToLog(text);
        postReport(msg);
    }

    public static void error(String msg, Throwable e) {
        // Unlike the one-argument overload, this one does not call postReport.
        String msgEx = msg + ": " + Utils.getStackTrace(e);
        Log.d(TAG, msgEx);
        writeToLog(msgEx);
    }

    public static File getLogFile() {
        return logFile;
    }

    public static void info(String msg) {
        msg = "" + msg;
        Log.i(TAG, msg);
        writeToLog(msg);
    }

    public static void initLogFile(Context context) {
        // The log lives at log/note.log inside the app's private data directory, and mkdirs
        // creates that folder on first run.
        logFile = new File(context.getApplicationInfo().dataDir + "/log/note.log");
        logFile.getParentFile().mkdirs();
        long size = 0;
        if (logFile.exists()) {
            size = logFile.length();
        }

        // Append while the log is under 5 MB, otherwise start it over
        try {
            logFileOutputStream = new FileOutputStream(logFile, size < 5 * 1024 * 1024);
        } catch (FileNotFoundException e) {
            // On failure the stream stays null, which turns off file logging in writeToLog.
            Log.d(TAG, "logfile", e);
        }
    }

    public static void postError(Throwable e) {
    }

    public static void postReport(final String msg) {
    }

    private static void writeToLog(final String str) {
        if (str == null) {
            return;
        }

        if (logFile == null || logFileOutputStream == null) {
            return;
        }

        logFile.getParentFile().mkdirs();

        try {
            // The timestamp comes from Date's default toString, and getBytes uses the platform's
            // default charset.
            String data = new Date() + ":" + str + "<br>";
            logFileOutputStream.write(data.getBytes());
            // 保存20句后，写入文件
            if (++contentCount > 20) {
                logFileOutputStream.flush();
                contentCount = 0;
            }
        } catch (IOException e) {
        }
    }
}
