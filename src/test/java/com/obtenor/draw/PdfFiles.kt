/*
 * Builds small PDFs with PDFBox for the tests and counts dark pixels in bitmaps, so a test can
 * check that a rendered page really shows its text. make writes one A4 page per string and, when
 * titles are given, an outline whose i-th title opens page i. inked counts the pixels that are
 * both dark in red and mostly opaque.
 */
package com.obtenor.draw

import android.graphics.Bitmap
import android.graphics.Color
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem
import java.io.File

/** PDF files the tests make, and how much of a picture is dark (ink). */
object PdfFiles {

    /** A4 pages, one per text, each with its text in large letters at the top left; outline entries point at pages 1, 2, ... */
    fun make(file: File, vararg pages: String, outline: List<String> = emptyList()): File {
        // use closes the document after saving, and also when adding pages or saving throws.
        PDDocument().use { doc ->
            for (text in pages) {
                val page = PDPage(PDRectangle.A4)
                doc.addPage(page)
                PDPageContentStream(doc, page).use {
                    it.beginText()
                    it.setFont(PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD), 40f)
                    // PDF y grows upward, so 40-point text starting at (50, 720) on the
                    // 842-point-high A4 page sits near its top left.
                    it.newLineAtOffset(50f, 720f)
                    it.showText(text)
                    it.endText()
                }
            }
            if (outline.isNotEmpty()) {
                val root = PDDocumentOutline()
                // Titles map to pages by index, so each title i needs a page i to exist.
                outline.forEachIndexed { i, title ->
                    root.addLast(PDOutlineItem().apply {
                        this.title = title
                        destination = PDPageFitDestination().apply { page = doc.getPage(i) }
                    })
                }
                doc.documentCatalog.documentOutline = root
            }
            // Creates missing folders so save can write into a fresh test directory.
            file.parentFile?.mkdirs()
            doc.save(file)
        }
        return file
    }

    /**
     * A null or recycled bitmap counts as no ink.
     */
    fun inked(bm: Bitmap?): Int {
        if (bm == null || bm.isRecycled) return 0
        val px = IntArray(bm.width * bm.height)
        bm.getPixels(px, 0, bm.width, 0, 0, bm.width, bm.height)
        // A pixel counts when red is below 128 and alpha above 128: opaque black 0xFF000000
        // counts, while white, fully transparent and pure red pixels do not.
        return px.count { Color.red(it) < 128 && Color.alpha(it) > 128 }
    }
}
