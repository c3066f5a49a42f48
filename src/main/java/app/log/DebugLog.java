/*
 * Sends tagged messages to Android's debug log only while debugging is enabled.
 */
package app.log;

import android.util.Log;

public class DebugLog {

    private static boolean debugEnabled;

    public static void debug(String tag, String message) {

        if(debugEnabled) {
            Log.d(tag, message);
        }
    }
}
