/*
 * Replaces PdfRenderer in tests with PDFBox. The constructor reads the whole file descriptor into
 * memory and parses it. openPage builds Page objects whose shadows look pages up in their
 * renderer's document, and render draws a page into an Android bitmap through Java2D. Page sizes
 * come from the crop box, turned by the page's rotation. close releases the document and the
 * descriptor, after which openPage fails, so pages are used while their renderer is open.
 */
package com.obtenor.draw;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * The host's PDF renderer for the tests: android.graphics.pdf.PdfRenderer renders through the
 * device's pdfium, which Robolectric lacks, so its document, page sizes (points) and rendering
 * are handed on to Apache PDFBox here. Register with @Config(shadows = ShadowPdfRenderer.class,
 * ShadowPdfRenderer.ShadowPage.class).
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {

    static {
        // The static block runs when this shadow loads, before any BufferedImage is made here; a
        // headless value the test run already set is left as it is.
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
    }

    @RealObject private PdfRenderer real;
    private ParcelFileDescriptor input;
    /**
     * Package-private so that ShadowPage, reached through Shadow.extract, can use them; the
     * document is null after close.
     */
    PDDocument document;
    PDFRenderer renderer;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        if (input == null) throw new NullPointerException("input cannot be null");
        FileChannel channel = new FileInputStream(input.getFileDescriptor()).getChannel();
        // Sized from the channel so the whole file fits in one array for Loader.loadPDF.
        ByteBuffer data = ByteBuffer.allocate((int) channel.size());
        // read with an explicit position reads the file at the buffer's offset, so both advance
        // together; the loop stops when the buffer is full or at end of file (-1).
        while (data.hasRemaining() && channel.read(data, data.position()) >= 0) { }
        try {
            document = Loader.loadPDF(data.array());
        } catch (IOException e) {
            // Parse failures surface as IOException with the cause attached, so callers see the
            // same exception type as for an unreadable file.
            throw new IOException("file not in PDF format or corrupted", e);
        }
        renderer = new PDFRenderer(document);
        // input is kept only after parsing succeeded, so a failed constructor leaves nothing for
        // close to release.
        this.input = input;
    }

    @Implementation
    protected int getPageCount() {
        return document.getNumberOfPages();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        // close sets document to null, so opening a page afterwards fails here.
        if (document == null) throw new IllegalStateException("Already closed");
        if (index < 0 || index >= document.getNumberOfPages()) throw new IllegalArgumentException("Invalid page index");
        // Calls the Page constructor with (renderer, index), which runs ShadowPage.__constructor__
        // below and ties the page to this renderer.
        return Shadow.newInstance(PdfRenderer.Page.class, new Class<?>[] {PdfRenderer.class, int.class},
                new Object[] {real, index});
    }

    @Implementation
    protected void close() {
        // Errors while closing are swallowed, and both fields are nulled in every case, so a
        // second close does nothing.
        try {
            if (document != null) document.close();
            if (input != null) input.close();
        } catch (IOException ignored) {
        }
        document = null;
        input = null;
    }

    /**
     * Empty, so the real class's finalize never runs when the object is collected.
     */
    @Implementation
    protected void finalize() {
    }

    /** Width and height in points as the page shows: its crop box, turned by /Rotate. */
    static float[] size(PDPage page) {
        PDRectangle box = page.getCropBox();
        // Normalises negative and multi-turn values: -90 becomes 270 and 450 becomes 90.
        int rotation = ((page.getRotation() % 360) + 360) % 360;
        // A quarter turn swaps the sides: a 595x842 crop box with /Rotate 90 reports 842x595.
        return rotation == 90 || rotation == 270
                ? new float[] {box.getHeight(), box.getWidth()}
                : new float[] {box.getWidth(), box.getHeight()};
    }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        private ShadowPdfRenderer owner;
        private int index;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            // The page keeps its renderer's shadow, not the document, so it always reads the
            // renderer's current document.
            this.owner = Shadow.extract(renderer);
            this.index = index;
        }

        @Implementation
        protected int getIndex() {
            return index;
        }

        @Implementation
        protected int getWidth() {
            // Points are cut to whole units: 595.28 gives 595.
            return (int) size(owner.document.getPage(index))[0];
        }

        @Implementation
        protected int getHeight() {
            return (int) size(owner.document.getPage(index))[1];
        }

        /**
         * Draws the page over the bitmap's pixels inside destClip (the whole bitmap when null);
         * transform maps page points to bitmap pixels, and when null the page fills the clip.
         */
        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
            // A copy, because intersect changes its receiver and the caller's Rect must stay as
            // given.
            Rect clip = destClip != null ? new Rect(destClip) : new Rect(0, 0, destination.getWidth(), destination.getHeight());
            // A clip wholly outside the bitmap draws nothing.
            if (!clip.intersect(0, 0, destination.getWidth(), destination.getHeight())) return;
            float[] size = size(owner.document.getPage(index));
            AffineTransform at;
            if (transform != null) {
                float[] v = new float[9];
                transform.getValues(v);
                // Android's row-major values become AWT's (m00, m10, m01, m11, m02, m12); the
                // perspective entries are dropped.
                at = new AffineTransform(v[Matrix.MSCALE_X], v[Matrix.MSKEW_Y], v[Matrix.MSKEW_X],
                        v[Matrix.MSCALE_Y], v[Matrix.MTRANS_X], v[Matrix.MTRANS_Y]);
            } else {
                Rect fit = destClip != null ? destClip : new Rect(0, 0, destination.getWidth(), destination.getHeight());
                // Without a transform the page stretches over the clip as given (or the whole
                // bitmap), each axis on its own: a 595x842 page in a 1190x1684 bitmap scales by 2
                // both ways.
                at = new AffineTransform(fit.width() / size[0], 0, 0, fit.height() / size[1], fit.left, fit.top);
            }
            int w = clip.width(), h = clip.height();
            int[] pixels = new int[w * h];
            // Only the clip's pixels are copied, with stride w, so (0,0) in the images is the
            // clip's top-left corner.
            destination.getPixels(pixels, 0, w, clip.left, clip.top, w, h);
            BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            image.setRGB(0, 0, w, h, pixels, 0, w);
            // The page is drawn onto its own transparent layer, then laid over the old pixels, so
            // areas the page leaves empty keep the bitmap's content.
            BufferedImage layer = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = layer.createGraphics();
            try {
                g.setBackground(new java.awt.Color(0, 0, 0, 0));
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                // The clip offset is applied first and the page transform second, so page points
                // land in clip-local pixels.
                g.translate(-clip.left, -clip.top);
                g.transform(at);
                // Locks the shared document, so page renders from several threads never run
                // through it at the same time.
                synchronized (owner.document) {
                    // Scale 1: the transform set above alone maps points to pixels.
                    owner.renderer.renderPageToGraphics(index, g, 1f, 1f);
                }
            } catch (IOException e) {
                throw new IllegalStateException("render page " + index, e);
            } finally {
                g.dispose();
            }
            Graphics2D over = image.createGraphics();
            // drawImage blends with source-over by default, so the layer's semi-transparent edges
            // mix with the old pixels.
            over.drawImage(layer, 0, 0, null);
            over.dispose();
            image.getRGB(0, 0, w, h, pixels, 0, w);
            // Only the clip area is written back; pixels outside it are unchanged.
            destination.setPixels(pixels, 0, w, clip.left, clip.top, w, h);
        }

        @Implementation
        protected void close() {
        }

        @Implementation
        protected void finalize() {
        }
    }
}
