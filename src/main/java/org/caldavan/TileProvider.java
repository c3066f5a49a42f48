/*
 * Contract between an opened office document and whatever paints it: the document itself, plus its
 * total width and height in pixels.
 */
package org.caldavan;

import org.caldavan.kit.Document;

/**
 * An office document opened for painting: the document, and its whole size in pixels (all parts
 * one under another for a text document).
 */
public interface TileProvider {

    Document getDocument();

    int getPageWidth();

    int getPageHeight();
}
