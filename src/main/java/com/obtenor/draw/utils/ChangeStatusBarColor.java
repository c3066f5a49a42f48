/*
 * Gives an activity's status bar the app's background_color. It uses dark status-bar icons when
 * that colour is pure white, and lets the content's first child lay out without system-window
 * padding. Below Lollipop it changes nothing.
 */
package com.obtenor.draw.utils;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.view.ViewCompat;

import com.obtenor.draw.R;

public class ChangeStatusBarColor {

    public static void setColor(Activity activity) {
        Window window = activity.getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setStatusBarColor only takes effect once translucency is cleared and the window
            // draws its own system-bar backgrounds.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            int color = activity.getResources().getColor(R.color.background_color);
            // Only exact opaque white matches; the call replaces all other UI visibility flags.
            if (color == Color.WHITE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
            try {
                window.setStatusBarColor(color);
            } catch (Exception ignored) {

            }
            // The first child of the content container is null before setContentView, and is then
            // skipped.
            ViewGroup contentView = window.findViewById(android.R.id.content);
            View rootView = contentView.getChildAt(0);
            if (rootView != null) {
                ViewCompat.setFitsSystemWindows(rootView, false);
                // Requesting insets again makes the fitsSystemWindows change take effect right
                // away.
                ViewCompat.requestApplyInsets(rootView);
            }
        }
    }
}
