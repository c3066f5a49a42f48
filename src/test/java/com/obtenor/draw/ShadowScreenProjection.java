/*
 * Fakes screen capture for tests. getMediaProjection gives a projection only for an OK result that
 * carries data, and that projection's createVirtualDisplay draws the static screen view once into
 * the given surface and returns. Tests set screen before the display is created; later changes to
 * the view are not mirrored.
 */
package com.obtenor.draw;

import android.content.Intent;
import android.graphics.Canvas;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.view.Surface;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * The host's screen projection for the tests: a granted MediaProjectionManager hands out a
 * projection whose virtual display mirrors the screen (the view a test puts in {@link #screen},
 * drawn once) into the surface it is given, as the system's mirror does with the real screen.
 * Register with @Config(shadows = ShadowScreenProjection.class, ShadowScreenProjection.ShadowProjection.class).
 */
@Implements(MediaProjectionManager.class)
public class ShadowScreenProjection {

    /** What the screen shows. */
    public static View screen;

    @Implementation
    protected MediaProjection getMediaProjection(int resultCode, Intent resultData) {
        // A result other than RESULT_OK, or no result data, yields no projection.
        if (resultCode != android.app.Activity.RESULT_OK || resultData == null) return null;
        return Shadow.newInstanceOf(MediaProjection.class);
    }

    @Implements(MediaProjection.class)
    public static class ShadowProjection {
        @Implementation
        protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
                                                      Surface surface, VirtualDisplay.Callback callback, Handler handler) {
            // The surface lends a canvas for one frame; unlockCanvasAndPost hands the drawn frame
            // on to whatever reads the surface.
            Canvas canvas = surface.lockHardwareCanvas();
            // With no screen view set, an empty frame is still posted.
            if (screen != null) screen.draw(canvas);
            surface.unlockCanvasAndPost(canvas);
            return null;
        }
    }
}
