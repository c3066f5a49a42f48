/*
 * Loads the chai native library on first use, exposing init and split.
 */
package com.obtenor.paint;

// Wrapper for native library
public class ChAi {

    static {
        System.loadLibrary("chai");
    }

    public static native int init();

    public static native long[] split(long srcAddr, int page);
}
