/*
 * Gives WebView a real layout size under Robolectric by sending its onMeasure and setFrame past
 * the shadow to View's own versions. The view then measures from its parent's specs and keeps the
 * frame its parent lays out.
 */
package com.obtenor.draw;

import android.view.View;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Robolectric's WebView hands its measure and frame to a browser engine that isn't there, so it
 * never gets a size; this one takes the size its parent gives it, as a device's WebView does.
 * Register with @Config(shadows = ShadowLaidOutWebView.class).
 */
@Implements(WebView.class)
public class ShadowLaidOutWebView extends ShadowWebView {

    @RealObject
    private WebView web;

    @Implementation
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // @Direct calls View's own onMeasure rather than the shadowed one, so there is no loop
        // back into this shadow; View sets the measured size from the specs.
        reflector(ViewReflector.class, web).onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        // View's result is passed on, so the normal size-change path runs when the frame moves or
        // resizes.
        return reflector(ViewReflector.class, web).setFrame(left, top, right, bottom);
    }

    @ForType(View.class)
    interface ViewReflector {
        @Direct
        void onMeasure(int widthMeasureSpec, int heightMeasureSpec);

        @Direct
        boolean setFrame(int left, int top, int right, int bottom);
    }
}
