// Stand-in for LibreOfficeKit's Java binding (org.libreoffice.kit, renamed org.caldavan.kit in this
// project): a document opened by the office engine, with its parts (pages or slides), its size in
// twips (1/1440 inch) and tile painting. Only Office.documentLoad makes one, and without the office
// engine (not part of this build) it never does; every member needs the engine behind the handle.
package org.caldavan.kit;

import java.nio.ByteBuffer;

public class Document {

    private final ByteBuffer handle;

    Document(ByteBuffer handle) {
        this.handle = handle;
    }

    public int getParts() {
        // Throws IllegalStateException, as every member here does; LibreOfficeKit's Document asks
        // the native engine through the handle instead.
        throw noEngine();
    }

    public void setPart(int part) {
        throw noEngine();
    }

    public long getDocumentWidth() {
        throw noEngine();
    }

    public long getDocumentHeight() {
        throw noEngine();
    }

    /**
     * Paints the document area (tilePosX, tilePosY, tileWidth, tileHeight), in twips, scaled into
     * buffer as canvasWidth x canvasHeight pixels of 4 bytes.
     */
    public void paintTile(ByteBuffer buffer, int canvasWidth, int canvasHeight,
                          int tilePosX, int tilePosY, int tileWidth, int tileHeight) {
        throw noEngine();
    }

    private IllegalStateException noEngine() {
        return new IllegalStateException("no office engine for document " + handle);
    }
}
