/*
 * Stand-in for OpenCV's Android loader (org.opencv.android, which the served OpenCV jar
 * org.openpnp:opencv lacks): initDebug loads the served OpenCV's native library
 * (nu.pattern.OpenCV.loadLocally: the jar's library for this OS and CPU) once and answers whether it
 * loaded.
 */
package org.opencv.android;

public class OpenCVLoader {
    private static Boolean loaded;

    public static synchronized boolean initDebug() {
        if (loaded == null) {
            try {
                nu.pattern.OpenCV.loadLocally();
                loaded = Boolean.TRUE;
            } catch (Throwable t) {
                loaded = Boolean.FALSE;
            }
        }
        return loaded;
    }
}
