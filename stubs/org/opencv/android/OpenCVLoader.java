/*
 * Stand-in for OpenCV's Android helpers (org.opencv.android), which org.openpnp:opencv leaves
 * out: the library is loaded from the native build that jar carries for this machine.
 */
package org.opencv.android;

public class OpenCVLoader {
    private static Boolean loaded;

    /** Loads the OpenCV native library once; false when it cannot be loaded here. */
    public static synchronized boolean initDebug() {
        if (loaded == null) {
            try {
                nu.pattern.OpenCV.loadLocally();
                loaded = true;
            } catch (Throwable e) {
                loaded = false;
            }
        }
        return loaded;
    }
}
