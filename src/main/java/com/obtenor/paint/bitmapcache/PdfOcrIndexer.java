/*
 * Builds OCR indexes for PDF files by rendering each page with Pdfium, running OCR through an
 * InferManager, and saving the results as JSON in a ".ocr" sidecar file next to the PDF.
 * updateAllPdfOcr gets one InferManager, walks the note directory recursively, and releases the
 * manager at the end. For each PDF, indexPdf reuses an existing sidecar if it is up to date and
 * resumes after the pages it already holds. Otherwise the PDF is indexed from page 0. The sidecar
 * is rewritten after every page, and indexing pauses while NoteFileUtils reports that a note is
 * being read.
 */
package com.obtenor.paint.bitmapcache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.ParcelFileDescriptor;

import com.baidu.ai.edge.core.infer.InferManager;
import com.obtenor.ocr.NoteOcrModel;
import com.obtenor.ocr.NoteOcrResultModel;
import com.obtenor.ocr.OcrManager;
import com.obtenor.ocr.PdfOcrModel;
import com.obtenor.paint.PanelManager;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;
import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PdfOcrIndexer {

    /** The directory of the OCR sidecars is made when a note opens, before any indexing. */
    public static void init() {
        new File(PanelManager.PDF_OCR_DOC_DIR).mkdirs();
    }

    public static void updateAllPdfOcr(Context context) {
        String pdfDocDir = PanelManager.PDF_DOC_DIR;
        File pdfdocfile = new File(pdfDocDir);

        String pdfOcrDir = PanelManager.PDF_OCR_DOC_DIR;

        XLog.dbg("start update pdf ocr, all");
        long curtime = System.currentTimeMillis();
        // A single manager is shared by every file in the walk and released only after the whole
        // tree has been indexed.
        InferManager manager = OcrManager.Companion.getInferManager(context);
        // The walk starts at the note file directory, not at the PDF document directory.
        indexPdfDir(context, manager, PanelManager.NOTE_FILE_DIR);
        OcrManager.Companion.releaseInferManager(manager);
        XLog.dbg("end pdf ocr indexes: " + (System.currentTimeMillis() - curtime));
    }

    public static void indexPdfDir(Context context, InferManager manager, String dir) {
        File dirfile = new File(dir);
        if (!dirfile.exists() || !dirfile.isDirectory()) {
            return;
        }
        // listFiles returns null on an I/O error or if access is denied; in that case the
        // directory is skipped.
        if (dirfile.listFiles() == null)
            return;

        for (File file : dirfile.listFiles()) {
            // The extension check ignores case, so "Scan.PDF" is indexed as well.
            if (file.isFile() && file.getName().toLowerCase().endsWith(".pdf")) {
                indexPdf(context, manager, file.getAbsolutePath());
                try {
                    // A short pause between files keeps OCR from running back to back.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
                continue;
            }
            if (file.isDirectory()) {
                indexPdfDir(context, manager, file.getAbsolutePath());
            }
        }
    }


    public static void indexPdf(Context context, InferManager manager, String pdfFile) {
        File file = new File(pdfFile);
        try {
            // A missing sidecar makes readFromFile throw IOException, which is caught below and
            // leads to a full index.
            Object pdfOcrModelObj = Utils.stringToGson(Utils.readFromFile(pdfFile + ".ocr"), PdfOcrModel.class);
            if (pdfOcrModelObj instanceof PdfOcrModel) {
                PdfOcrModel pdfOcrModel = (PdfOcrModel) pdfOcrModelObj;
                List<NoteOcrModel> nom = pdfOcrModel.getModels();
                // Each stored page model carries the PDF's lastModified time from when it was
                // built. The sidecar counts as fresh only if the file has not been changed since
                // the first model's time. An empty model list always causes a full re-index.
                if (!nom.isEmpty() && file.lastModified() <= nom.get(0).getDate()) {
                    XLog.dbg("#open renderer: " + Thread.currentThread().getName());
                    ParcelFileDescriptor fd = ParcelFileDescriptor.open(file,
                            ParcelFileDescriptor.MODE_READ_ONLY);
                    PdfiumCore pdfiumCore = new PdfiumCore(context);
                    int pages;
                    try {
                        PdfDocument pdfDocument = pdfiumCore.newDocument(fd);
                        try {
                            // The document is opened here only to count pages, and it is closed
                            // before any OCR runs.
                            pages = pdfiumCore.getPageCount(pdfDocument);
                        } finally {
                            pdfiumCore.closeDocument(pdfDocument);
                        }
                    } finally {
                        fd.close();
                    }
                    int readPages = nom.size();

                    // Stored models are taken as pages 0 to readPages-1. For example, a 10-page
                    // file with 6 models resumes at page 6, and one with 10 models returns at
                    // once.
                    if (pages <= readPages) {
                        return;
                    }

                    indexPdfPages(manager, context, file, readPages, pdfOcrModel);
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                    }
                    return;
                }
            }
        } catch (IOException e2) {
        }
        // This is reached when the sidecar is missing, unreadable, not a PdfOcrModel, empty or
        // stale. A new model is started, and the old sidecar is overwritten on the first
        // successful page.
        indexPdfFile(manager, context, file);
    }

    public static void indexPdfFile(InferManager manager, Context context, File file) {
        indexPdfPages(manager, context, file, 0, null);
    }

    public static void indexPdfPages(InferManager manager, Context context, File file, int startPage, PdfOcrModel pdfOcrModel) {
        if (!file.exists()) {
            return;
        }

        String ocrFile = file.getParent() + "/" + file.getName() + ".ocr";

        XLog.dbg("start update pdf ocr: " + file.getAbsolutePath());
        long curTime = System.currentTimeMillis();
        ParcelFileDescriptor fd = null;
        PdfiumCore pdfiumCore = null;
        PdfDocument pdfDocument = null;
        try {
            fd = ParcelFileDescriptor.open(file,
                    ParcelFileDescriptor.MODE_READ_ONLY);
            pdfiumCore = new PdfiumCore(context);
            pdfDocument = pdfiumCore.newDocument(fd);

            // A null model means indexing starts fresh, and the new model is keyed by the PDF's
            // absolute path.
            if (pdfOcrModel == null) {
                List<NoteOcrModel> nom = new ArrayList<>();
                pdfOcrModel = new PdfOcrModel(file.getAbsolutePath(), nom);
            }

            List<NoteOcrModel> nom = pdfOcrModel.getModels();

            int pages = pdfiumCore.getPageCount(pdfDocument);
            for (int i = startPage; i < pages; i ++) {
                XLog.dbg("start page: " + i);
                // Polls every 500 ms and does not start rendering a page until no note is being
                // read.
                while (NoteFileUtils.isReadingNote()) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                    }
                }

                pdfiumCore.openPage(pdfDocument, i);
                int width = pdfiumCore.getPageWidth(pdfDocument, i);
                int height = pdfiumCore.getPageHeight(pdfDocument, i);

                Bitmap pagebmp = Bitmap.createBitmap(width,
                        height, Bitmap.Config.ARGB_8888);
                // The bitmap is filled with white first, so transparent page areas reach OCR as
                // white, not black.
                new Canvas(pagebmp).drawColor(Color.WHITE);
                pdfiumCore.renderPageBitmap(pdfDocument, pagebmp, i, 0, 0,
                        width, height);
                List<NoteOcrResultModel> ocrResultModel = OcrManager.Companion.ocr(manager, context, i, pagebmp, 0.5f);
                // A null OCR result adds no model for that page, and the sidecar is not written
                // for it.
                if (ocrResultModel != null) {
                    nom.add(new NoteOcrModel(file.getAbsolutePath(), new Rect(0, 0, width, height), ocrResultModel, file.lastModified()));
                    long ocrTime = System.currentTimeMillis();
                    // The whole model is written again after each page, so pages finished before a
                    // crash or exception stay on disk.
                    Utils.writeToFile(ocrFile, Utils.gsonToString(pdfOcrModel));
                }
            }
        } catch (Exception e) {
            // Any failure stops this file only. It is logged, and the pages saved so far are kept.
            XLog.error("index " + file.getAbsolutePath() + " failed", e);
        } finally {
            // pdfDocument is non-null only after pdfiumCore was created, so closing through
            // pdfiumCore here cannot hit a null core.
            if (pdfDocument != null) {
                pdfiumCore.closeDocument(pdfDocument);
            }
            if (fd != null) {
                try {
                    fd.close();
                } catch (IOException e) {
                }
            }
        }
        XLog.dbg("end pdf ocr : " + (System.currentTimeMillis() - curTime));

    }

    public static void prepare() {
    }


    /**
     * Holds the bounding rectangle of a block of OCR text together with its regions.
     */
    public static class OcrBlock {
        public Rect bounds = new Rect();
        public List<OcrRegion> regions = new ArrayList<>();
    }

    /**
     * A region's outline, given as a list of integer points.
     */
    public static class OcrRegion {
        public List<Point> points = new ArrayList<>();
    }
}
