/*
 * Static note defaults: a magic number, two byte keys, a default zoom of 80, -1 as invalidIndex
 * and mode 1; only the two keys are final.
 */
package com.obtenor.paint;

public class NoteConstants2 {
    /**
     * The note ID.
     */
    public static int magicNumber = -5317;

    public static final byte[] noteKeyA          = {-52, 110, 111, 116, 101};
    public static final byte[] noteKeyB          = {-50, 110, 111, 116, 101};

    public static float  defaultZoom       = 80f;
    public static int    invalidIndex      = -1;

    /**
     * the default mode.
     */
    public static int defaultMode = 1;
}
