// Stand-in for the vendor's device drawing acceleration (com.xbh.whiteboard, a panel maker's system
// library): there is no accelerated panel here, so b (acceleration present) stays false and
// setSurfacePost has nothing to switch.
package com.xbh.whiteboard;

public class AccelerateDraw {

    /** Whether the device has the accelerated drawing surface. */
    public static boolean b = false;

    private static final AccelerateDraw INSTANCE = new AccelerateDraw();

    private boolean surfacePost = true;

    private AccelerateDraw() {
    }

    /** The single instance. */
    public static AccelerateDraw a() {
        return INSTANCE;
    }

    /** Turns posting of the drawing surface to the panel on or off (no panel here). */
    public void setSurfacePost(boolean post) {
        surfacePost = post;
    }
}
