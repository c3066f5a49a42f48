// Stand-in for Pdfium (com.shockwave.pdfium, PdfiumAndroid): opens, measures and renders PDF pages.
// The work is handed on to Apache PDFBox: the document is read from the file descriptor, page
// count and sizes come from PDFBox, and a page is rendered with PDFBox's PDFRenderer (java.awt,
// headless) into a BufferedImage whose pixels are copied into the Android Bitmap.
// Sizes are pixels at the screen density of the Context given to the constructor (a PDF point is
// 1/72 inch), taking the page's /Rotate into account.
package com.shockwave.pdfium;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.ParcelFileDescriptor;
import android.util.DisplayMetrics;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class PdfiumCore {

    private static final float POINTS_PER_INCH = 72f;

    static {
        // PDFBox renders through java.awt; there is no display here.
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true");
        }
    }

    private final int mCurrentDpi;

    public PdfiumCore(Context ctx) {
        int dpi = 0;
        if (ctx != null) {
            DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
            dpi = metrics == null ? 0 : metrics.densityDpi;
        }
        mCurrentDpi = dpi > 0 ? dpi : DisplayMetrics.DENSITY_DEFAULT;
    }

    /**
     * Reads the whole document behind fd (from its start, whatever the descriptor's position) and
     * opens it. The descriptor stays open and belongs to the caller.
     */
    public PdfDocument newDocument(ParcelFileDescriptor fd) throws IOException {
        if (fd == null) {
            throw new IOException("no file descriptor");
        }
        // Copies the whole file into memory, at most Integer.MAX_VALUE bytes, for PDFBox, whereas
        // PdfiumAndroid gives the descriptor itself to native Pdfium; no password overload here.
        FileChannel channel = new FileInputStream(fd.getFileDescriptor()).getChannel();
        long size = channel.size();
        if (size > Integer.MAX_VALUE) {
            throw new IOException("file too large: " + size);
        }
        ByteBuffer data = ByteBuffer.allocate((int) size);
        while (data.hasRemaining()) {
            if (channel.read(data, data.position()) < 0) {
                break;
            }
        }
        return new PdfDocument(Loader.loadPDF(data.array()), fd);
    }

    /** Releases what PDFBox holds for the document; the caller's descriptor stays open. */
    public void closeDocument(PdfDocument doc) {
        // Locks only this document and leaves the descriptor open, unlike PdfiumAndroid, which
        // serializes calls on one shared lock and also closes the document's ParcelFileDescriptor
        // here.
        synchronized (doc) {
            try {
                doc.document.close();
            } catch (IOException ignored) {
                // Nothing is left to release.
            }
        }
    }

    public int getPageCount(PdfDocument doc) {
        synchronized (doc) {
            return doc.document.getNumberOfPages();
        }
    }

    /**
     * Checks that the page exists and returns its handle (its index here). PDFBox reads pages on
     * demand, so nothing has to be kept open.
     */
    public long openPage(PdfDocument doc, int pageIndex) {
        // Returns the page index as the handle, unlike PdfiumAndroid, which opens and caches a
        // native page and returns its pointer.
        synchronized (doc) {
            page(doc, pageIndex);
            return pageIndex;
        }
    }

    public int getPageWidth(PdfDocument doc, int index) {
        synchronized (doc) {
            return toPixels(pageSize(page(doc, index))[0]);
        }
    }

    public int getPageHeight(PdfDocument doc, int index) {
        synchronized (doc) {
            return toPixels(pageSize(page(doc, index))[1]);
        }
    }

    /**
     * Draws the page, scaled to drawSizeX x drawSizeY pixels with its top left at (startX, startY)
     * of the bitmap, over what the bitmap already holds (the page's own background is not filled).
     * The part outside the bitmap is clipped.
     */
    public void renderPageBitmap(PdfDocument doc, Bitmap bitmap, int pageIndex,
                                 int startX, int startY, int drawSizeX, int drawSizeY) {
        if (bitmap == null || drawSizeX <= 0 || drawSizeY <= 0) {
            return;
        }
        // the part of the drawing area that lies in the bitmap
        int left = Math.max(startX, 0);
        int top = Math.max(startY, 0);
        int right = Math.min(startX + drawSizeX, bitmap.getWidth());
        int bottom = Math.min(startY + drawSizeY, bitmap.getHeight());
        if (left >= right || top >= bottom) {
            return;
        }
        int w = right - left;
        int h = bottom - top;
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, left, top, w, h);

        // PDFBox clears the page area with the Graphics' background first, so the page is drawn
        // on a clear layer of its own, then laid over the bitmap's pixels.
        BufferedImage layer = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        synchronized (doc) {
            float[] size = pageSize(page(doc, pageIndex));
            Graphics2D g = layer.createGraphics();
            try {
                g.setBackground(new Color(0, 0, 0, 0));
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                g.translate(startX - left, startY - top);
                doc.renderer().renderPageToGraphics(pageIndex, g,
                        drawSizeX / size[0], drawSizeY / size[1]);
            } catch (IOException e) {
                throw new IllegalStateException("render page " + pageIndex + " failed", e);
            } finally {
                g.dispose();
            }
        }
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, w, h, pixels, 0, w);
        Graphics2D over = image.createGraphics();
        over.drawImage(layer, 0, 0, null);
        over.dispose();
        image.getRGB(0, 0, w, h, pixels, 0, w);
        bitmap.setPixels(pixels, 0, w, left, top, w, h);
    }

    private static PDPage page(PdfDocument doc, int index) {
        int count = doc.document.getNumberOfPages();
        if (index < 0 || index >= count) {
            throw new IndexOutOfBoundsException("page " + index + " of " + count);
        }
        return doc.document.getPage(index);
    }

    /** Width and height in points as the page is shown: its crop box, turned by /Rotate. */
    private static float[] pageSize(PDPage page) {
        PDRectangle box = page.getCropBox();
        float width = box.getWidth();
        float height = box.getHeight();
        int rotation = ((page.getRotation() % 360) + 360) % 360;
        if (rotation == 90 || rotation == 270) {
            return new float[] {height, width};
        }
        return new float[] {width, height};
    }

    private int toPixels(float points) {
        return (int) (points * mCurrentDpi / POINTS_PER_INCH);
    }
}
