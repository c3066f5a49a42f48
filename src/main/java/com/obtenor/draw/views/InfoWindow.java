/*
 * A popup window from the BasePopupWindow library that shows info_window_layout. It fades in and
 * out with the library's alpha animations, shortened to 100 ms. The constructors only forward size
 * and full-screen options to the base class.
 */
package com.obtenor.draw.views;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;

import com.obtenor.draw.R;

import razerdp.basepopup.BasePopupWindow;

public class InfoWindow extends BasePopupWindow {
    public InfoWindow(Context context) {
        super(context);
    }

    public InfoWindow(Context context, boolean fullScreen) {
        super(context, fullScreen);
    }

    public InfoWindow(Context context, int width, int height) {
        super(context, width, height);
    }

    public InfoWindow(Context context, int width, int height, boolean fullScreen) {
        super(context, width, height, fullScreen);
    }

    @Override
    public View onCreateContentView() {
        return createPopupById(R.layout.info_window_layout);
    }

    @Override
    protected Animation onCreateShowAnimation() {
        // true asks for the fade-in variant; the dismiss animation below passes false for the
        // fade-out.
        Animation animation = getDefaultAlphaAnimation(true);
        animation.setDuration(100);
        return animation;
    }

    @Override
    protected Animation onCreateDismissAnimation() {
        Animation animation = getDefaultAlphaAnimation(false);
        animation.setDuration(100);
        return animation;
    }
}
