/*
 * Stand-in for the old support library's android.support.v4.app.FragmentActivity (not on Maven
 * Central). Glide 3.7.0 tests `context instanceof FragmentActivity`; no activity of the app is one.
 */
package android.support.v4.app;

public class FragmentActivity extends android.app.Activity {
}
