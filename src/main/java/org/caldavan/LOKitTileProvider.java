/*
 * Loads a document through the LibreOfficeKit handle once, at construction, and reports its size
 * in pixels by converting the document's twips at the screen's density. A failed load is logged
 * with the office's error, and every later call then returns null or 0.
 */
package org.caldavan;

import android.app.Activity;

import com.obtenor.paint.utils.XLog;

import org.caldavan.kit.Document;
import org.caldavan.kit.LibreOfficeKit;
import org.caldavan.kit.Office;

/**
 * Opens a document with LibreOfficeKit. When the office cannot open it the document is null and
 * both sizes are 0, which the materials treat as a failed load.
 */
public class LOKitTileProvider implements TileProvider {

    private static final float TWIPS_PER_INCH = 1440f;

    private final Office mOffice;
    private final Document mDocument;
    private final float mDpi;

    public LOKitTileProvider(Activity activity, String path) {
        mDpi = activity.getResources().getDisplayMetrics().densityDpi;
        mOffice = new Office(LibreOfficeKit.getLibreOfficeKitHandle());
        mDocument = mOffice.documentLoad(path);
        if (mDocument == null) {
            XLog.error("office load failed: " + mOffice.getError());
        }
    }

    @Override
    public Document getDocument() {
        return mDocument;
    }

    @Override
    public int getPageWidth() {
        return mDocument == null ? 0 : twipsToPixels(mDocument.getDocumentWidth());
    }

    @Override
    public int getPageHeight() {
        return mDocument == null ? 0 : twipsToPixels(mDocument.getDocumentHeight());
    }

    private int twipsToPixels(long twips) {
        // Twips are 1/1440 inch, so pixels = twips × dpi / 1440; for example, 14400 twips at 320
        // dpi gives 3200 px. The cast truncates toward zero.
        return (int) (twips * mDpi / TWIPS_PER_INCH);
    }
}
