// Stand-in for LibreOfficeKit's Java binding (org.libreoffice.kit, renamed org.caldavan.kit in this
// project): the office engine behind a LibreOfficeKit handle. The engine is a whole native office
// program that is not part of this build, so no document can be loaded: documentLoad answers null,
// which is how the engine reports a document it could not open, and getError says why.
package org.caldavan.kit;

import java.nio.ByteBuffer;

public class Office {

    private final ByteBuffer handle;
    private String error;

    /** handle: the engine's handle, from LibreOfficeKit.getLibreOfficeKitHandle(). */
    public Office(ByteBuffer handle) {
        this.handle = handle;
    }

    /** Opens the document at path; null when it cannot be opened (getError tells why). */
    public Document documentLoad(String path) {
        error = handle == null
                ? "no LibreOfficeKit handle"
                : "no office engine in this build: cannot open " + path;
        return null;
    }

    /** Why the last documentLoad failed, or null. */
    public String getError() {
        return error;
    }
}
