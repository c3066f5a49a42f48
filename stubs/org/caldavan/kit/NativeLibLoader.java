// Stand-in for LibreOfficeKit's Java binding (org.libreoffice.kit, renamed org.caldavan.kit in this
// project): loads the office engine's native libraries. In this project the engine is the plug file
// that LibreOfficeKit.updateAssets loads with System.load just before calling load(), so there is
// nothing further to load; the office engine itself is not part of this build.
package org.caldavan.kit;

public final class NativeLibLoader {

    private NativeLibLoader() {
    }

    /** The engine's libraries are all in the plug file, already loaded by the caller. */
    public static void load() {
    }
}
