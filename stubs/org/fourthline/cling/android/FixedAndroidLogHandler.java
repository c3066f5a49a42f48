/*
 * Stand-in for cling (org.fourthline.cling.android), not served by any registry: a
 * java.util.logging handler that writes each record to android.util.Log, tagged with the logger's
 * name (cut to the 23 characters Log allows) at the matching priority.
 */
package org.fourthline.cling.android;

import android.util.Log;

import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

public class FixedAndroidLogHandler extends Handler {
    private static final int MAX_TAG = 23;
    private static final Formatter MESSAGE = new SimpleFormatter();

    @Override
    public void publish(LogRecord record) {
        if (record == null || !isLoggable(record)) {
            return;
        }
        String tag = record.getLoggerName() == null ? "" : record.getLoggerName();
        if (tag.length() > MAX_TAG) {
            tag = tag.substring(tag.length() - MAX_TAG);
        }
        String message = MESSAGE.formatMessage(record);
        if (record.getThrown() != null) {
            message = message + "\n" + Log.getStackTraceString(record.getThrown());
        }
        Log.println(priority(record.getLevel()), tag, message == null ? "" : message);
    }

    static int priority(Level level) {
        int value = level.intValue();
        if (value >= Level.SEVERE.intValue()) return Log.ERROR;
        if (value >= Level.WARNING.intValue()) return Log.WARN;
        if (value >= Level.INFO.intValue()) return Log.INFO;
        if (value >= Level.FINE.intValue()) return Log.DEBUG;
        return Log.VERBOSE;
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }
}
