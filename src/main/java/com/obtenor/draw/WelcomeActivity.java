/*
 * Holds two process-wide static fields, false and empty by default, which any code can read or set
 * without an instance of the activity.
 */
package com.obtenor.draw;

import android.app.Activity;

/**
 * The meeting sign-in screen: whether its user signed in, and the name to show in a room. This
 * app has no such screen and nothing signs in through it, so a join goes by the room code and the
 * customer name (PadActivity.joinMeeting).
 */
public class WelcomeActivity extends Activity {
    public static boolean mIsAuthenticated = false;
    public static String mNickName = "";
}
