/*
 * Static helpers with no state of their own, each taking the PanelManager whose board, pages,
 * history and listeners it reads and changes. Drawing runs in layers: the page's content is first
 * loaded through loadContent, then drawBackground lays down the colour, the PDF or custom
 * background and the pattern, with drawPageHighlights on request, and pm.drawMaterialsFiltered
 * puts the ink on top inside the page's clip. Inserting builds a material and ties it to a new
 * action in addInserted, which records it in the history and redraws; the event for the room is
 * sent last.
 */
package com.obtenor.paint;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.pdf.PdfRenderer;

import com.obtenor.paint.action.DeleteAction;
import com.obtenor.paint.action.InsertImageAction;
import com.obtenor.paint.action.InsertTextAction;
import com.obtenor.paint.bitmapcache.NoteFileUtils;
import com.obtenor.paint.bitmapcache.PdfOcrIndexer;
import com.obtenor.paint.drawable.Image;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.drawable.MultiText;
import com.obtenor.paint.gson.BackgroundType;
import com.obtenor.paint.gson.LinkInfo;
import com.obtenor.paint.gson.NoteInfo;
import com.obtenor.paint.stream.FileSource;
import com.obtenor.paint.utils.FileUtils;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The jobs a panel hands on: drawing pages and previews, fitting pages to the screen, inserting
 * text, links and images, the selection's order and deletion, redo, and new notes and folders.
 */
class PanelDispatcher {

    /** Search matches are marked in this translucent yellow. */
    private static final int HIGHLIGHT_COLOR = Color.argb(80, 255, 214, 0);

    // ---------------------------------------------------------------- drawing

    /**
     * A page's background on canvas, for the page shown with matrix: its colour, then the PDF
     * page (document pages) or the custom background, then the grid, lines or dots of its
     * background mode (moving with the page when it is movable). srcRect (screen) limits the
     * drawing, applyClip keeps it inside the page; needHighLight adds the search marks.
     */
    static void drawBackground(PanelManager pm, PdfRenderer renderer, NoteInfo noteInfo, Canvas canvas, NotePage page,
                               Rect srcRect, TransformMatrix matrix, boolean needHighLight, boolean applyClip) {
        if (page == null || canvas == null) {
            return;
        }
        // Paired with the restore at the end, so neither clip nor any later state leaks into the
        // caller's canvas.
        canvas.save();
        if (srcRect != null) {
            canvas.clipRect(srcRect);
        }
        // Intersects with srcRect when both are given, so drawing stays inside the screen area and
        // the page at once.
        if (applyClip) {
            RectF clip = pm.getClipRect(page, matrix);
            if (clip != null) {
                canvas.clipRect(clip);
            }
        }
        // The colour goes first as the bottom layer; everything after paints over it.
        canvas.drawColor(pm.getBackgroundColor(page));
        int index = pm.indexOfPages(page);
        // A document page without a renderer or note info skips the PDF and falls through to the
        // custom background test.
        if (page.isDocument() && renderer != null && noteInfo != null) {
            pm.renderHelper.drawPage(canvas, noteInfo, page, renderer, index, pm.getWidth(), pm.getHeight(), null, matrix);
        } else if (page.hasCustomBackground()) {
            pm.drawPageBitmap(page, canvas, matrix);
        }
        if (BackgroundType.get(page.getBackgroundMode()) != BackgroundType.empty) {
            int width = pm.getWidth() > 0 ? pm.getWidth() : canvas.getWidth(); // no board yet: the preview's size
            int height = pm.getHeight() > 0 ? pm.getHeight() : canvas.getHeight();
            canvas.save();
            // Example: a 1920×1080 board with interval 40 gives cell 48; offsetX 100 leaves 100 %
            // 48 = 4, so the pattern shifts by −52. A negative offset such as −20 keeps its sign
            // under %, shifting by 20 − 48 = −28. The extra two cells of width and height keep the
            // shifted pattern covering the whole area.
            if (page.isBackgroundGridMovable() && page.getBackgroundGridInterval() > 0) {
                // the pattern moves with the page by whole cells, so it looks fixed to it
                float cell = Math.max(width, height) / (float) page.getBackgroundGridInterval();
                canvas.translate(-(matrix.offsetX % cell) - cell, -(matrix.offsetY % cell) - cell);
                width += (int) (2 * cell);
                height += (int) (2 * cell);
            }
            pm.drawBackgroundPattern(canvas, page, pm.getBackgroundGridColor(page), width, height);
            canvas.restore();
        }
        if (needHighLight) {
            // Drawn after the pattern and still inside the same clips, so marks sit above the
            // background but below the ink drawn later.
            drawPageHighlights(pm, renderer, canvas, noteInfo, page, srcRect, matrix);
        }
        canvas.restore();
    }

    /** The search matches found on a page, marked on canvas where matrix shows the page. */
    static void drawPageHighlights(PanelManager pm, PdfRenderer renderer, Canvas canvas, NoteInfo noteInfo, NotePage page,
                                   Rect srcRect, TransformMatrix matrix) {
        if (page == null || canvas == null || page.getRecognizedRegions().isEmpty()) {
            return;
        }
        Paint paint = new Paint();
        paint.setColor(HIGHLIGHT_COLOR);
        paint.setStyle(Paint.Style.FILL);
        canvas.save();
        if (srcRect != null) {
            canvas.clipRect(srcRect);
        }
        for (PdfOcrIndexer.OcrBlock block : page.getRecognizedRegions()) {
            // A copy, so the union below never enlarges the stored block.bounds.
            Rect bounds = new Rect(block.bounds);
            for (PdfOcrIndexer.OcrRegion region : block.regions) {
                for (android.graphics.Point p : region.points) {
                    // Grows the box to take in every point of every region in the block, so one
                    // rectangle covers the whole match.
                    bounds.union(p.x, p.y);
                }
            }
            // A box still empty after the unions has nothing to mark.
            if (bounds.isEmpty()) {
                continue;
            }
            // Corners are in page units and go through the same matrix as the page, so marks
            // follow pan and zoom.
            canvas.drawRect(pm.toScreenPosX(bounds.left, matrix), pm.toScreenPosY(bounds.top, matrix),
                    pm.toScreenPosX(bounds.right, matrix), pm.toScreenPosY(bounds.bottom, matrix), paint);
        }
        canvas.restore();
    }

    /**
     * A whole page on canvas as matrix shows it: background, then its materials. False when the
     * page's content could not be read.
     */
    static boolean drawPageContent(PanelManager pm, NotePage page, Canvas canvas, TransformMatrix matrix) {
        if (page == null || !loadContent(page)) {
            return false;
        }
        // Background with applyClip on and no highlights; the ink below gets its own clip because
        // drawBackground restores its canvas state before returning.
        drawBackground(pm, pm.peekPdfRenderer(), pm.getNoteInfo(), canvas, page, null, matrix, false, true);
        canvas.save();
        RectF clip = pm.getClipRect(page, matrix);
        if (clip != null) {
            canvas.clipRect(clip);
        }
        // A copy of the list is drawn, so the materials are read from a snapshot rather than the
        // page's own list.
        pm.drawMaterialsFiltered(canvas, matrix, new ArrayList<>(page.getMaterials()), null, true);
        canvas.restore();
        return true;
    }

    // ---------------------------------------------------------------- previews and bitmaps

    /**
     * Page pageIndex as a bitmap, at most maxW×maxH (scaled down, never up). cut takes the area of
     * its content only, otherwise that area together with one screen from the origin; a fixed
     * page is taken whole. moveShape, when given, gets the area (page units) and the scale. The
     * given bitmap is reused when it has the right size. Null when there is no such page or no
     * memory.
     */
    static Bitmap getPageBitmap(PanelManager pm, int pageIndex, boolean cut, Bitmap bitmap, int maxW, int maxH,
                                PanelManager.MoveShape moveShape) {
        NotePage page = pm.getPage(pageIndex);
        if (page == null || !loadContent(page)) {
            return null;
        }
        List<Material> materials = new ArrayList<>(page.getMaterials());
        Rect rect;
        // A fixed page is always taken at its full page size, whatever cut says.
        if (pm.isFixedPageMode()) {
            rect = new Rect(0, 0, (int) pm.getFixedPageWidth(page, pageIndex), (int) pm.getFixedPageHeight(page, pageIndex));
        } else {
            // With cut the rectangle starts empty so only the ink counts; without it one screen
            // from the origin is always included.
            rect = cut ? new Rect() : new Rect(0, 0, pm.getWidth(), pm.getHeight());
            for (Material material : materials) {
                // Invalid materials do not widen the area.
                if (material.isValid()) {
                    rect.union(material.rect());
                }
            }
            // A page with no valid ink still yields one screen.
            if (rect.isEmpty()) {
                rect.set(0, 0, pm.getWidth(), pm.getHeight());
            }
        }
        // Still empty here when a fixed page has no size, or the board has no size yet.
        if (rect.isEmpty()) {
            return null;
        }
        // The scale only ever shrinks. Example: a 3000×1000 area with maxW 1500 and maxH 400 gives
        // 0.5 from the width; 1000 × 0.5 = 500 is over 400, so the scale becomes 0.4 and the
        // bitmap 1200×400.
        float scale = 1f;
        if (maxW > 0 && rect.width() > maxW) {
            scale = maxW / (float) rect.width();
        }
        if (maxH > 0 && rect.height() * scale > maxH) {
            scale = maxH / (float) rect.height();
        }
        if (moveShape != null) {
            moveShape.rect.set(rect);
            moveShape.scale = scale;
        }
        // At least one pixel each way, as Bitmap.createBitmap rejects a zero size.
        int w = Math.max(1, (int) (rect.width() * scale));
        int h = Math.max(1, (int) (rect.height() * scale));
        try {
            if (bitmap == null || bitmap.isRecycled() || bitmap.getWidth() != w || bitmap.getHeight() != h) {
                bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            }
        } catch (OutOfMemoryError e) {
            XLog.error("page bitmap " + w + "x" + h);
            return null;
        }
        TransformMatrix matrix = new TransformMatrix();
        matrix.scaleX = scale;
        matrix.scaleY = scale;
        // Offsets of rect's corner times scale put the area's top left at the bitmap's origin.
        matrix.offsetX = rect.left * scale;
        matrix.offsetY = rect.top * scale;
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(pm.getBackgroundColor(page));
        // applyClip is off: the bitmap is already sized to the area, so the whole of it is drawn.
        drawBackground(pm, pm.peekPdfRenderer(), pm.getNoteInfo(), canvas, page, null, matrix, false, false);
        pm.drawMaterialsFiltered(canvas, matrix, materials, null, true);
        return bitmap;
    }

    /**
     * A page drawn into a width×height preview (the given bitmap when it has that size): fitted in
     * with matrix null, otherwise as matrix shows it, offset by (cutX, cutY); canvas, when given,
     * is the one to draw on. maxWidth and maxHeight cap the preview's size.
     */
    static Bitmap getPagePreview(PanelManager pm, PdfRenderer renderer, NoteInfo noteInfo, NotePage page, int pageIndex,
                                 Canvas canvas, Bitmap bitmap, int width, int height, int cutX, int cutY,
                                 int maxWidth, int maxHeight, TransformMatrix matrix) {
        if (page == null || !loadContent(page)) {
            return null;
        }
        // Both caps keep the aspect ratio, with integer division. Example: 1600×1200 with maxWidth
        // 800 becomes 800×600; maxHeight 500 then makes it 800 × 500 / 600 = 666 wide, so 666×500.
        if (maxWidth > 0 && width > maxWidth) {
            height = height * maxWidth / width;
            width = maxWidth;
        }
        if (maxHeight > 0 && height > maxHeight) {
            width = width * maxHeight / height;
            height = maxHeight;
        }
        if (width <= 0 || height <= 0) {
            return null;
        }
        // No out-of-memory catch here, unlike getPageBitmap.
        if (bitmap == null || bitmap.isRecycled() || bitmap.getWidth() != width || bitmap.getHeight() != height) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        // A canvas from the caller is drawn on as given; the returned bitmap is still the one
        // sized above.
        if (canvas == null) {
            canvas = new Canvas(bitmap);
        }
        // The caller's matrix is copied, so adding the cut offsets never changes it.
        TransformMatrix view = matrix != null ? new TransformMatrix(matrix)
                : getSuitFixedPageMatrix(pm, renderer, page, pageIndex, width, height);
        view.offsetX += cutX;
        view.offsetY += cutY;
        // White is painted first, then the page's own background colour over it.
        canvas.drawColor(Color.WHITE);
        drawBackground(pm, renderer, noteInfo, canvas, page, null, view, false, true);
        canvas.save();
        RectF clip = pm.getClipRect(page, view);
        if (clip != null) {
            canvas.clipRect(clip);
        }
        pm.drawMaterialsFiltered(canvas, view, new ArrayList<>(page.getMaterials()), null, true);
        canvas.restore();
        return bitmap;
    }

    /** A PDF page with its ink fitted into a width×height preview. */
    static Bitmap getPdfPagePreview(PanelManager pm, PdfRenderer renderer, NoteInfo info, NotePage page, int index,
                                    Canvas canvas, Bitmap bitmap, int width, int height) {
        // Zero caps and zero cut offsets with a null matrix: the page is fitted whole into
        // width×height.
        return getPagePreview(pm, renderer, info, page, index, canvas, bitmap, width, height, 0, 0, 0, 0, null);
    }

    /**
     * The page a note file was left on, as a preview of at most maxWidth×maxHeight. Null when the
     * file cannot be read (a wrong password included).
     */
    static Bitmap getNotePreview(PanelManager pm, String notePath, Bitmap background, int width, int height,
                                 int maxWidth, int maxHeight) throws Exception {
        if (notePath == null || !new File(notePath).isFile()) {
            return null;
        }
        // The source is closed in the finally block even when restoreNote throws; other exceptions
        // from it reach the caller.
        FileSource source = new FileSource(notePath);
        DocumentInfo doc;
        try {
            doc = NoteFileUtils.restoreNote(pm, source, true);
        } finally {
            source.close();
        }
        if (doc == null || doc.pages.isEmpty()) {
            return null;
        }
        doc.noteInfo.setNotePath(notePath);
        // The stored page index is clamped into range: 7 with three pages gives 2, and −1 gives 0.
        int index = Math.max(0, Math.min(doc.noteInfo.pageIndex, doc.pages.size() - 1));
        NotePage page = doc.pages.get(index);
        // Ties the page to the restored note's info instead of whatever the board has open.
        page.setNoteInfo(doc.noteInfo);
        try {
            return getPagePreview(pm, doc.renderer, doc.noteInfo, page, index, null, background, width, height,
                    0, 0, maxWidth, maxHeight, null);
        } finally {
            // The renderer belongs to this preview only and is closed after drawing, whether or
            // not drawing succeeded.
            if (doc.renderer != null) {
                doc.renderer.close();
            }
        }
    }

    // ---------------------------------------------------------------- fitting pages

    /**
     * The view that shows a whole fixed page in width×height: as large as fits, centred.
     */
    static TransformMatrix getSuitFixedPageMatrix(PanelManager pm, PdfRenderer renderer, NotePage page, int index,
                                                  int width, int height) {
        TransformMatrix matrix = new TransformMatrix();
        // Bad input returns a new matrix left as constructed.
        if (page == null || width <= 0 || height <= 0) {
            return matrix;
        }
        float pageWidth = pm.getFixedPageWidth(renderer, page);
        float pageHeight = pm.getFixedPageHeight(renderer, page);
        if (pageWidth <= 0 || pageHeight <= 0) {
            return matrix;
        }
        // Example: a 600×800 page in 1200×1200 gives min(2, 1.5) = 1.5, a 900×1200 page, offsetX
        // (900 − 1200) / 2 = −150 and offsetY 0, so the page is centred across.
        float scale = Math.min(width / pageWidth, height / pageHeight);
        matrix.scaleX = scale;
        matrix.scaleY = scale;
        // screen x = page x * scale - offset: a negative offset moves the page right
        matrix.offsetX = (pageWidth * scale - width) / 2f;
        matrix.offsetY = (pageHeight * scale - height) / 2f;
        return matrix;
    }

    /** The view of a page at the given scale, centred on the screen. */
    static TransformMatrix getSuitScaleShapeMatrix(PanelManager pm, NotePage page, float scale) {
        TransformMatrix matrix = new TransformMatrix();
        matrix.scaleX = scale;
        matrix.scaleY = scale;
        if (page == null) {
            return matrix;
        }
        // Same centring rule as getSuitFixedPageMatrix, against the board's size; a null page
        // leaves the offsets as constructed.
        matrix.offsetX = (pm.getFixedPageWidth(pm.peekPdfRenderer(), page) * scale - pm.getWidth()) / 2f;
        matrix.offsetY = (pm.getFixedPageHeight(pm.peekPdfRenderer(), page) * scale - pm.getHeight()) / 2f;
        return matrix;
    }

    /** Across: the page's left edge at the screen's left, or the page centred when narrower. */
    static boolean fitPageToLeft(PanelManager pm, int index, TransformMatrix matrix) {
        return fitPage(pm, index, matrix, -1, 0);
    }

    /**
     * Across only: the page's right edge at the screen's right, or centred when narrower.
     */
    static boolean fitPageToRight(PanelManager pm, int index, TransformMatrix matrix) {
        return fitPage(pm, index, matrix, 1, 0);
    }

    /**
     * Start edges both ways: top left of the page at the screen's top left.
     */
    static boolean fitPageToTopLeft(PanelManager pm, int index, TransformMatrix matrix) {
        return fitPage(pm, index, matrix, -1, -1);
    }

    /**
     * Start across and end down: the page's bottom left corner in view.
     */
    static boolean fitPageToBottomLeft(PanelManager pm, int index, TransformMatrix matrix) {
        return fitPage(pm, index, matrix, -1, 1);
    }

    /**
     * Moves matrix so that page index shows its start (-1) or end (1) edge across (x) and down (y);
     * 0 leaves that direction. A side shorter than the screen is centred. True when it moved.
     */
    private static boolean fitPage(PanelManager pm, int index, TransformMatrix matrix, int x, int y) {
        NotePage page = pm.getPage(index);
        if (page == null || matrix == null) {
            return false;
        }
        // The old offsets are kept only to tell whether anything moved.
        float oldX = matrix.offsetX;
        float oldY = matrix.offsetY;
        if (x != 0) {
            matrix.offsetX = edgeOffset(pm.getFixedPageWidth(pm.peekPdfRenderer(), page) * matrix.scaleX, pm.getWidth(), x);
        }
        if (y != 0) {
            matrix.offsetY = edgeOffset(pm.getFixedPageHeight(pm.peekPdfRenderer(), page) * matrix.scaleY, pm.getHeight(), y);
        }
        // A tolerant float comparison, so rounding noise does not count as a move and trigger a
        // redraw.
        return !Utils.isFloatEqual(oldX, matrix.offsetX) || !Utils.isFloatEqual(oldY, matrix.offsetY);
    }

    private static float edgeOffset(float pageSize, float screenSize, int edge) {
        // Example: a 500 px page on a 1000 px screen gives −250, centred. A 1500 px page gives 0
        // for the start edge and 500 for the end edge.
        if (pageSize <= screenSize) {
            return (pageSize - screenSize) / 2f;
        }
        return edge < 0 ? 0f : pageSize - screenSize;
    }

    /** Shows page pageIndex from its top left corner. */
    static void scrollToLeftTop(PanelManager pm, int pageIndex) {
        scrollTo(pm, pageIndex, -1);
    }

    /** Shows page pageIndex from its bottom right corner. */
    static void scrollToRightBottom(PanelManager pm, int pageIndex) {
        scrollTo(pm, pageIndex, 1);
    }

    private static void scrollTo(PanelManager pm, int pageIndex, int edge) {
        if (pm.getPage(pageIndex) == null) {
            return;
        }
        // Switches pages only when needed, before the shape matrix is fitted.
        if (pageIndex != pm.getCurrentPageIndex()) {
            pm.setPage(pageIndex);
        }
        // The matrix update and both redraws happen only when the fit actually moved the view.
        if (fitPage(pm, pageIndex, pm.getShapeMatrix(), edge, edge)) {
            pm.getShapeMatrix().onUpdate();
            pm.reDrawBackground();
            pm.reDraw();
        }
    }

    /**
     * In continuous pages, the page under the screen point (x, y), or pageIndex when no page lies
     * there; otherwise pageIndex.
     */
    static int findSuitPageAtPoint(PanelManager pm, int pageIndex, float x, float y) {
        if (!pm.isContinuousFixedPages()) {
            return pageIndex;
        }
        // A one-slot array, because a lambda cannot assign a local variable; it keeps pageIndex
        // when no page's clip holds the point.
        final int[] found = {pageIndex};
        pm.iterateContinuousPages(pageIndex, true, true, false, (page, matrix, index) -> {
            RectF onScreen = pm.getClipRect(page, matrix);
            // The page's on-screen clip under its own matrix decides the hit, so the gaps between
            // continuous pages count as no page.
            if (onScreen != null && onScreen.contains(x, y)) {
                found[0] = index;
                return true;
            }
            return false;
        });
        return found[0];
    }

    // ---------------------------------------------------------------- inserting

    /**
     * Puts text on the current page, its top left at the screen point (x, y), in the pen's colour
     * and the given size, as one step of the history; sendEvent also sends it to the room. cursor
     * leaves the board in typing.
     */
    static boolean insertTextMaterial(PanelManager pm, String text, float size, float x, float y, boolean cursor,
                                      boolean sendEvent) {
        if (text == null || pm.getCurrentPage() == null) {
            return false;
        }
        // The screen point goes through toImagePosX/Y and is then multiplied by pm.getScale()
        // before it reaches MultiText.
        MultiText material = new MultiText(pm, text, pm.getPenColor(), size,
                pm.toImagePosX(x) * pm.getScale(), pm.toImagePosY(y) * pm.getScale());
        // Added and recorded as one step before typing mode is set and the event is sent.
        addInserted(pm, material, new InsertTextAction(material));
        pm.setTextWriting(cursor);
        if (sendEvent) {
            pm.sendInsertTextEvent(material);
        }
        return true;
    }

    /** Puts a link as underlined text at the screen point (x, y): its text is the link's content. */
    static MultiText insertLinkText(PanelManager pm, LinkInfo linkInfo, float x, float y, boolean sendEvent) {
        if (linkInfo == null || pm.getCurrentPage() == null) {
            return null;
        }
        // The size is MultiText's default text size times scaledDensity: a size of 16 at density 2
        // becomes 32 px.
        MultiText material = new MultiText(pm, linkInfo.content, pm.getPenColor(), MultiText.Companion.getTextSize()
                * pm.getContext().getResources().getDisplayMetrics().scaledDensity,
                pm.toImagePosX(x) * pm.getScale(), pm.toImagePosY(y) * pm.getScale());
        // The link flags are set before addInserted, so the material recorded in the history
        // already carries the link.
        material.setLinker(true);
        material.setLinkInfo(linkInfo);
        addInserted(pm, material, new InsertTextAction(material));
        if (sendEvent) {
            pm.sendInsertTextEvent(material);
        }
        return material;
    }

    /** An image file put on the current page; see insertImageFitPage. */
    static boolean insertImageFromPath(PanelManager pm, String path, boolean fitPage, float x, float y) {
        // takePictureMode is false, so fitPage caps the image at three quarters.
        return insertImageFitPage(pm, path, fitPage, false, x, y);
    }

    /**
     * An image file put on the current page as one step of the history, its top left at the
     * screen point (x, y) (0 or less: near the page's top left). fitPage keeps it within three
     * quarters of the page (or screen); a photo just taken (takePictureMode) fits the whole page.
     * False when the file is missing or is no image.
     */
    static boolean insertImageFitPage(PanelManager pm, String path, boolean fitPage, boolean takePictureMode,
                                      float x, float y) {
        NotePage page = pm.getCurrentPage();
        if (page == null || path == null || !new File(path).isFile()) {
            return false;
        }
        // Both stay 0 when fitPage is false.
        float maxWidth = 0;
        float maxHeight = 0;
        if (fitPage) {
            boolean fixed = pm.isFixedPageMode();
            // A fixed page uses its size in page units; otherwise the screen divided by the scale.
            // Example: 1920×1080 at scale 2 gives 960×540, and three quarters of that is 720×405.
            maxWidth = fixed ? pm.getFixedPageWidth(pm.peekPdfRenderer(), page) : pm.getWidth() / pm.getScale();
            maxHeight = fixed ? pm.getFixedPageHeight(pm.peekPdfRenderer(), page) : pm.getHeight() / pm.getScale();
            if (!takePictureMode) {
                maxWidth = maxWidth * 3 / 4;
                maxHeight = maxHeight * 3 / 4;
            }
        }
        // Only positive coordinates are converted from screen to page; 0 or less is passed through
        // unchanged.
        Image image = new Image(pm, page.getResPath(), path, x > 0 ? pm.toImagePosX(x) : x,
                y > 0 ? pm.toImagePosY(y) : y, maxWidth, maxHeight);
        // An empty rectangle, as from a file that is not an image, aborts before anything is
        // recorded.
        if (image.rect().isEmpty()) {
            return false;
        }
        addInserted(pm, image, new InsertImageAction(image));
        // Unlike text, the image event is always sent; there is no flag.
        pm.sendInsertImageEvent(image);
        return true;
    }

    /**
     * A bitmap put on the current page as an image, at the screen point (percentX, percentY) (0 or
     * less: near the top left). With matrix (another page's view) the point is read through it.
     * fitPage and takePictureMode size it as insertImageFitPage does.
     */
    static Image insertBitmapImage(PanelManager pm, Bitmap bitmap, boolean fitPage, float percentX, float percentY,
                                   TransformMatrix matrix, boolean takePictureMode) {
        NotePage page = pm.getCurrentPage();
        if (page == null || bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        Image image = new Image(pm, page.getResPath(), bitmap, percentX, percentY);
        // Only with a matrix and a positive coordinate: the gap between the point read through
        // that matrix and the image's current top left is applied as a move through doTransform.
        if (matrix != null && (percentX > 0 || percentY > 0)) {
            TransformMatrix move = new TransformMatrix();
            move.offsetX = pm.toImagePosX(percentX, matrix) - image.rect().left;
            move.offsetY = pm.toImagePosY(percentY, matrix) - image.rect().top;
            image.doTransform(move);
        }
        // Shrinking to the page width happens only for a photo on a fixed page with fitPage set.
        // Example: 2000 px wide on a 1000 px page scales by 0.5; an image narrower than the page
        // is left as is.
        if (fitPage && takePictureMode && pm.isFixedPageMode()) {
            float pageWidth = pm.getFixedPageWidth(pm.peekPdfRenderer(), page);
            Rect rect = image.rect();
            if (rect.width() > pageWidth && rect.width() > 0) {
                TransformMatrix fit = new TransformMatrix();
                fit.scaleX = fit.scaleY = pageWidth / rect.width();
                image.doTransform(fit);
            }
        }
        addInserted(pm, image, new InsertImageAction(image));
        pm.sendInsertImageEvent(image);
        return image;
    }

    private static void addInserted(PanelManager pm, Material material, com.obtenor.paint.action.Action action) {
        // Action and material are linked both ways before the step is recorded.
        action.materials.add(material);
        material.addAction(action);
        // The history step is recorded against whatever pm.addMaterial returns for the new
        // material.
        pm.addAction(pm.addMaterial(material), action);
        pm.reDraw();
    }

    // ---------------------------------------------------------------- selection and history

    /**
     * Brings the materials to the front of the page, keeping their order; createEvent also tells
     * the room (action 1: up).
     */
    static boolean raiseSelectedMaterials(PanelManager pm, boolean createEvent, List<Material> list) {
        if (list == null || list.isEmpty()) {
            return false;
        }
        // A copy, so removing from the page's list cannot empty the caller's list when both are
        // the same list.
        List<Material> raised = new ArrayList<>(list);
        List<Material> materials = pm.getMaterials();
        // Removing and appending keeps the materials' relative order and puts them at the end of
        // the page's list. No history action is added.
        materials.removeAll(raised);
        materials.addAll(raised);
        pm.reDraw();
        if (createEvent) {
            // Event 21 carries the action code and the ids of the moved materials.
            pm.handleEventListener(21, null, idsEvent(1, raised));
        }
        return true;
    }

    /**
     * Deletes the selected materials from the page as one step of the history (undo brings them
     * back); fromSave also tells the room (action 3: delete). False when nothing is selected.
     */
    static boolean selectedDelete(PanelManager pm, boolean fromSave) {
        List<Material> selected = pm.getSelectedMaterials();
        if (selected == null || selected.isEmpty() || pm.getCurrentPage() == null) {
            return false;
        }
        // The deleted set is copied before unselectAllAndMaterial runs, so it does not depend on
        // what clearing the selection does to selected.
        List<Material> deleted = new ArrayList<>(selected);
        List<Material> materials = pm.getMaterials();
        // Snapshots before and after the removal make up the DeleteAction.
        List<Material> before = new ArrayList<>(materials);
        pm.unselectAllAndMaterial();
        pm.handleSelecteRelease(null);
        materials.removeAll(deleted);
        pm.addAction(pm.getCurrentPage(), new DeleteAction(before, new ArrayList<>(materials)));
        pm.reDraw();
        if (fromSave) {
            // Event 21 with action 3 and the ids of what was removed.
            pm.handleEventListener(21, null, idsEvent(3, deleted));
        }
        return true;
    }

    private static JSONObject idsEvent(int action, List<Material> materials) {
        JSONObject object = new JSONObject();
        // A failure while building the event is logged, and the object built so far is still
        // returned.
        try {
            object.put("action", action);
            JSONArray ids = new JSONArray();
            for (Material material : materials) {
                ids.put(material.getId());
            }
            object.put("ids", ids);
        } catch (Exception e) {
            XLog.error("material event", e);
        }
        return object;
    }

    /**
     * Does again the action undo last took back, and redraws the board; record also tells the
     * history's listener. False when there is nothing to redo (or the board is in a room).
     */
    static boolean redo(PanelManager pm, boolean record) {
        if (!pm.canRedo()) {
            return false;
        }
        ActionStack history = pm.getActions();
        // The action is read before history.redo() is called; if either step fails, the board is
        // left untouched.
        com.obtenor.paint.action.Action action = history == null ? null : history.current();
        if (action == null || !history.redo()) {
            return false;
        }
        // Applied to the board only after the stack has accepted the redo.
        action.redo(pm);
        if (record) {
            // With record the board goes through resetAfterUpdate; otherwise it is only marked as
            // changed.
            pm.resetAfterUpdate();
        } else {
            pm.setDirty(true);
        }
        pm.reDraw();
        return true;
    }

    // ---------------------------------------------------------------- notes and folders

    /**
     * A new note file with one empty page: title is the folder to put it in (it gets a generated
     * name) or the note file's own path. noteInfo, when given, describes the note (its type
     * included), otherwise a note of noteType; isFixedPage gives the page the note's page size. A
     * document note is built over the PDF file named by folder, which is copied into the note's
     * resources. The file is written at once; the open note stays as it is. Null when the file
     * cannot be written.
     */
    static DocumentInfo newNote(PanelManager pm, NoteInfo.NoteType noteType, String title, NoteInfo noteInfo,
                                String folder, boolean isFixedPage) {
        if (title == null || title.isEmpty()) {
            return null;
        }
        File target = new File(title);
        // A folder, or any path that is not a note path, gets a generated file name inside it:
        // /notes/work becomes /notes/work/ followed by the generated name.
        if (target.isDirectory() || !PanelManager.isNotePath(title)) {
            target = new File(title, NoteFileUtils.generateNoteFileName());
        }
        // An existing file is never reused; a fresh generated name is taken in the same folder.
        if (target.exists()) {
            target = new File(target.getParentFile(), NoteFileUtils.generateNoteFileName());
        }
        target.getParentFile().mkdirs();
        String path = target.getAbsolutePath();

        // A given noteInfo is changed in place: a new id, version, page index, path and, when it
        // has none, a name.
        NoteInfo info = noteInfo != null ? noteInfo : new NoteInfo();
        // noteType is used only when no noteInfo is given.
        if (noteInfo == null) {
            info.type = noteType;
        }
        info.id = NoteInfo.generalId();
        info.version = NoteInfo.NoteVersion.split;
        info.pageIndex = 0;
        info.setNotePath(path);
        if (info.name == null || info.name.isEmpty()) {
            info.name = FileUtils.getFileNameWithoutSuffix(path);
        }

        DocumentInfo doc = new DocumentInfo();
        doc.noteInfo = info;
        doc.filePath = path;
        doc.modified = true;
        doc.currentPageIndex = 0;
        NotePage page = new NotePage(pm);
        page.setNoteInfo(info);
        page.pageInfo.type = info.type == NoteInfo.NoteType.document ? NoteInfo.PageType.document : NoteInfo.PageType.paper;
        // Only a fixed page with a positive width and height takes the note's size.
        if (isFixedPage && info.width > 0 && info.height > 0) {
            page.pageInfo.width = info.width;
            page.pageInfo.height = info.height;
        }
        doc.pages.add(page);

        try {
            // A folder argument that is a file is taken as the PDF. info.pdf is set before
            // getPdfPath() is read, and the copy is made before the note is saved.
            if (folder != null && new File(folder).isFile()) {
                info.pdf = new File(folder).getName();
                File pdf = new File(info.getPdfPath());
                pdf.getParentFile().mkdirs();
                FileUtils.copyFile(new File(folder), pdf);
            }
            if (!NoteFileUtils.saveNote(pm, doc, path, "")) {
                return null;
            }
            NoteFileUtils.insertNoteFile(path, 0);
        } catch (Exception e) {
            XLog.error("new note " + path, e);
            return null;
        }
        return doc;
    }

    /**
     * Renames a folder of notes to newName (a name, in the same parent folder). An open note
     * inside follows its file; the cloud copy is renamed too when a cloud is set up.
     */
    static boolean renameNoteDir(PanelManager pm, String oldPath, String newName) {
        File old = new File(oldPath);
        // newName must be a single name: empty names, names with "/" and sources that are not
        // folders are refused.
        if (newName == null || newName.isEmpty() || newName.contains("/") || !old.isDirectory()) {
            return false;
        }
        File renamed = new File(old.getParentFile(), newName);
        // An existing target is never overwritten.
        if (renamed.exists()) {
            return false;
        }
        // The note records are renamed first and put back if the move on disk fails, so records
        // and disk stay in step.
        NoteFileUtils.renameNoteFile(old.getAbsolutePath(), renamed.getAbsolutePath());
        if (!old.renameTo(renamed)) {
            NoteFileUtils.renameNoteFile(renamed.getAbsolutePath(), old.getAbsolutePath());
            return false;
        }
        String notePath = new File(pm.getNotePath()).getAbsolutePath();
        // The "/" keeps /notes/a from matching /notes/ab. Example: renaming /n/a to /n/b moves an
        // open /n/a/x.note to /n/b/x.note.
        if (notePath.startsWith(old.getAbsolutePath() + "/")) {
            pm.changeNotePath(renamed.getAbsolutePath() + notePath.substring(old.getAbsolutePath().length()));
        }
        if (PanelManager.hasNetSyncUser()) {
            String from = PanelManager.removeNoteDir(old.getAbsolutePath());
            String to = PanelManager.removeNoteDir(renamed.getAbsolutePath());
            // The cloud rename runs on its own thread, and this method does not wait for it or see
            // its result.
            Utils.runInNewThread(o -> NoteCloudSync.renameItems(PanelManager.getNetSyncManager(), from, to));
        }
        return true;
    }

    /**
     * Whether today's prompt is still to be shown: true once a day, on the first call of that
     * day (the day is kept in the notes folder).
     */
    static boolean shouldShowPromptToday(PanelManager pm) {
        // Locale.US keeps the digits of the stored day the same in any language.
        String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        String marker = PanelManager.NOTE_DIR + "/.prompt";
        try {
            File file = new File(marker);
            // The stored text is trimmed before it is compared with today.
            if (file.isFile() && today.equals(Utils.readFromFile(marker).trim())) {
                return false;
            }
            file.getParentFile().mkdirs();
            // Writing today makes the rest of today's calls return false.
            Utils.writeToFile(marker, today);
        } catch (Exception e) {
            // Any read or write failure is logged and the method still returns true, so a marker
            // that cannot be written lets the prompt show on every call.
            XLog.error("prompt day", e);
        }
        return true;
    }

    private static boolean loadContent(NotePage page) {
        // Content already loaded is not read again.
        if (page.isContentLoaded()) {
            return true;
        }
        try {
            return page.loadContent(page.getFilePath());
        } catch (Exception e) {
            XLog.error("load page", e);
            return false;
        }
    }
}
