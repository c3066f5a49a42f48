// Stand-in for Pdfium (com.shockwave.pdfium, PdfiumAndroid): one open PDF document, as handed out by
// PdfiumCore.newDocument. It holds the document Apache PDFBox read from the caller's file
// descriptor; the caller keeps the descriptor and only passes this object back to PdfiumCore.
package com.shockwave.pdfium;

import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * Wraps a PDFBox document, not PdfiumAndroid's native document pointer; no Meta or Bookmark
 * classes.
 */
public class PdfDocument {

    final PDDocument document;
    final ParcelFileDescriptor parcelFileDescriptor;
    private PDFRenderer renderer;

    PdfDocument(PDDocument document, ParcelFileDescriptor fd) {
        this.document = document;
        this.parcelFileDescriptor = fd;
    }

    /** One renderer per document, made on first use (callers hold the document's lock). */
    PDFRenderer renderer() {
        if (renderer == null) {
            renderer = new PDFRenderer(document);
        }
        return renderer;
    }
}
