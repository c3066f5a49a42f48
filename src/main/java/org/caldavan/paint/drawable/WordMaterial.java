/*
 * Shows one page of a word-processing document as a bitmap material on the drawing panel, with
 * per-page pen strokes drawn on top. Pages are rendered from a TileProvider's Document into ARGB
 * bitmaps. The current page is held in the Image cache under a key built from the material id,
 * while background threads render later pages in batches to files listed in mImagePaths. The
 * constructor starts loading page 0 on a new thread and sizes a placeholder matrix, and draw shows
 * tmpBitmap until a page is cached. mLoadSem keeps batch caching and on-demand page loads from
 * rendering at the same time, and readObject reads back what writeObject writes, in the same
 * order.
 */
package org.caldavan.paint.drawable;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.ArrayMap;

import com.obtenor.paint.PanelManager;
import com.obtenor.paint.TransformMatrix;
import com.obtenor.paint.drawable.FunPen;
import com.obtenor.paint.drawable.Image;
import com.obtenor.paint.drawable.Pen;
import com.obtenor.paint.stream.DataReader;
import com.obtenor.paint.stream.OutputSink;
import com.obtenor.paint.utils.BitmapUtils;
import com.obtenor.paint.utils.PanelUtils;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import org.caldavan.TileProvider;
import org.caldavan.TileProviderFactory;
import org.caldavan.kit.Document;
import org.caldavan.kit.LibreOfficeKit;

public class WordMaterial extends OfficeMaterial {
    private Document mDocument ;
    private int mPageIndex;
    /**
     * Set to true by draw and never reset here; background loads ask the manager to redraw only
     * after the material has been drawn.
     */
    private boolean drawIt;

    /**
     * Number of pages rendered per caching batch in cachePageRange.
     */
    private int loadCacheCount;
    /**
     * True while loadOfficeDocument runs, so loadInBackground does not start another waiting
     * thread.
     */
    private boolean loadingOffice;
    /**
     * Exclusive end of the page range already handled by cachePageRange; no new batch starts once
     * it reaches the page count.
     */
    private AtomicInteger mLoadedCache;
    /**
     * Maps a page index to the file its rendered bitmap was saved to; the entry is added even when
     * rendering returned null.
     */
    private Map<Integer, String> mImagePaths;

    /**
     * A single permit that serialises cachePageRange and the slow path of setPageIndex, so only
     * one of them renders a page at a time.
     */
    private Semaphore mLoadSem;

    /**
     * Sets defaults only; no file path is set and no loading is started.
     */
    public WordMaterial(PanelManager panelManager) {
        super(panelManager);
        drawIt = false;
        mPageIndex = 0;
        loadCacheCount = 2;
        loadingOffice = false;
        mLoadedCache = new AtomicInteger(0);

        mImagePaths = new ArrayMap<>();
        mLoadSem = new Semaphore(1);
    }

    public WordMaterial(Activity activity, PanelManager panelManager,
                        String filePath) {
        super(panelManager);
        drawIt = false;
        mPageIndex = 0;
        loadCacheCount = 2;
        loadingOffice = false;
        mLoadedCache = new AtomicInteger(0);

        mImagePaths = new ArrayMap<>();
        mLoadSem = new Semaphore(1);

        XLog.dbg("new WordMaterial: " + filePath);

        mFilePath = filePath;
        mManager = new WeakReference<>(panelManager);

        mActivity = activity;

        // Rendering runs off the calling thread; the rest of the constructor only sizes the
        // placeholder and does not wait for it.
        Utils.runInNewThread(o -> loadInitialPage(panelManager, o));

        int imageStartX = 0;
        int imageStartY = 0;
        int screenWidth = DEFAULT_WIDTH;
        int screenHeight = DEFAULT_HEIGHT;
        // In landscape the material starts a sixth of the way in from the top-left corner,
        // otherwise at the screen origin, converted to image coordinates.
        if (screenWidth > screenHeight) {
            imageStartX = (int)panelManager.toImagePosX(screenWidth/6 * 1);
            imageStartY = (int)panelManager.toImagePosY(screenHeight/6 * 1);
        } else {
            imageStartX = (int) panelManager.toImagePosX(0);
            imageStartY = (int) panelManager.toImagePosY(0);
        }

        TransformMatrix matrix = new TransformMatrix();

        // Integer division happens before the multiply, so a width of 1000 gives 333 * 2 = 666.
        int maxWidth = screenWidth / 3 * 2;
        int maxHeight = screenHeight / 3 * 2;
        int w, h;
        float scaleX = 1.0f, scaleY = 1.0f;
        boolean needScale = false;
        w = tmpBitmap.getWidth();
        h = tmpBitmap.getHeight();

        // Each axis gets its own shrink factor only when the placeholder exceeds two thirds of the
        // screen on that axis; a zero limit turns the check off.
        if (maxWidth != 0 && maxWidth < w) {
            scaleX = (float) maxWidth / w;
            needScale = true;
        }

        if (maxHeight != 0 && maxHeight < h) {
            scaleY = (float) maxHeight / h;
            needScale = true;
        }

        // The smaller factor is applied to both axes so the aspect ratio is kept and both sides
        // fit; for example, 1200x600 against limits of 800x600 gives scaleX 0.667 and scaleY 1, so
        // 0.667 is used on both.
        if (needScale) {
            if (scaleX < scaleY) {
                matrix.scaleX = scaleX;
                matrix.scaleY = scaleX;
            }
            else {
                matrix.scaleX = scaleY;
                matrix.scaleY = scaleY;
            }
        }

        matrix.offsetX = imageStartX;
        matrix.offsetY = imageStartY;

        mShapeMatrixs.add(matrix);
        resetMoveMatrix();
    }

    /**
     * Waits for LibreOfficeKit to initialise, polling every 500 ms up to 200 times (about 100
     * seconds), then renders page 0 whether or not the kit became ready.
     */
    private void loadOfficeDocument(Object lock) throws Exception {
        loadingOffice = true;
        int count = 200;
        while (count > 0 && !LibreOfficeKit.isInited()) {
            count --;
            try { Thread.sleep(500); } catch (Exception ex) { }
        }
        load(0, DEFAULT_WIDTH);
        loadingOffice = false;
        // A redraw is requested only if draw has already run, since otherwise nothing has been
        // shown yet.
        if (drawIt) {
            PanelManager manager = getPanelManager();
            if (null != manager) {
                manager.reDraw();
            }
        }
    }

    /**
     * Renders the next batch of pages, starting at mLoadedCache, into image files. The end is
     * clamped to pageCount - 1, so with five pages, a start of 0 and a batch of 2, it renders
     * pages 0 and 1 and records 2 as the new end.
     */
    private void cachePageRange(final int pageCount, Object lock) throws Exception {
        try {
            int index = mLoadedCache.get();
            mLoadSem.acquire();

            Bitmap bitmap = null;
            // File names combine an MD5 of the document path with the page index, so each page of
            // a document gets its own file.
            String md5 = Utils.getMD5(mFilePath);

            int end = index + loadCacheCount;
            if (end >= pageCount) {
                end = pageCount -1;
            }
            for(; index < end; ++index) {
                // Pages already in the map are skipped, so a batch that overlaps an earlier one
                // does not render them again.
                if (!this.mImagePaths.containsKey(index)) {
                    // The previous page's bitmap is passed back in to be reconfigured instead of
                    // allocating a new one; it has already been saved to its file by this point.
                    bitmap = loadPage(index, width, bitmap);
                    String p = tmpDir + md5 + "." + index;
                    this.mImagePaths.put(index, p);
                    if(bitmap != null) {
                        BitmapUtils.saveBitmapToFile(bitmap, p);
                    }
                    Thread.sleep(200);
                }
            }
            // Only the one reused bitmap remains after the loop, so a single recycle frees the
            // whole batch's pixel memory.
            if (bitmap != null) {
                bitmap.recycle();
            }
            mLoadedCache.set(end);
        } finally {
            mLoadSem.release();
        }
    }

    /**
     * There is one cache key per material, shared by whichever page is current, so switching pages
     * replaces the entry under the same key.
     */
    private String getCurBitmapPath() {
        return tmpDir + "docbm." + getId();
    }

    /**
     * Also refreshes mDocument from the provider as a side effect; returns null when no provider
     * exists for this activity and file.
     */
    private TileProvider getTileProvider() {
        TileProvider tileProvider = TileProviderFactory.getCurProvider(mActivity, mFilePath);
        if (tileProvider == null) {
            return null;
        }
        mDocument = tileProvider.getDocument();
        return tileProvider;
    }

    /**
     * If page 0 cannot be rendered yet, loading is handed to loadInBackground, which waits for the
     * office kit before trying again.
     */
    private void loadInitialPage(PanelManager panelManager, Object lock) throws Exception {
        Bitmap bitmap = load(0, DEFAULT_WIDTH);
        if(bitmap == null) {
            loadInBackground();
            return;
        }
        String p = getCurBitmapPath();
        Image.putBitmapCache(bitmap, p);
        Image.recycleIfUncached(bitmap, p);
        if (drawIt) {
            panelManager.reDraw();
        }
    }

    private void runPagesCache(Object lock) throws Exception {
        loadPagesCache();
    }

    /**
     * Starts a caching batch on a new thread unless every page has been covered; with no document
     * the page count is 0 and nothing starts.
     */
    private void loadPagesCache() {
        int pageCount = getPageCount();
        if (mLoadedCache.get() >=  pageCount) {
            return;
        }
        Utils.runInNewThread(o -> cachePageRange(pageCount, o));
    }

    /**
     * Records the new page and, when it comes within loadCacheCount pages of the cached end,
     * starts the next batch; for example, with cacheEnd 2 and a batch of 2, any page above 0
     * starts caching from page 2.
     */
    private void setDocumentPage(int pageIndex) {
        mPageIndex = pageIndex;
        int cacheEnd = mLoadedCache.get();
        int pageCount = getPageCount();
        if (cacheEnd >= pageCount) {
            return;
        }

        if (pageIndex > (cacheEnd - loadCacheCount)) {
            // should start cache
            Utils.runInNewThread(o -> runPagesCache(o));
        }
    }

    /**
     * Adds the stroke to the current page's list; the stroke is dropped when the page lists have
     * not been set up yet.
     */
    @Override
    public void addPen(Pen pen) {
        int size = mPens.size();
        int index = getPageIndex();
        if (index < size) {
            mPens.get(index).add(pen);
        }
    }

    /**
     * Marks the material as drawn and shows the cached page, or tmpBitmap while a background load
     * is started. It then draws the current page's pens clipped to the page's on-screen rectangle.
     * The cached bitmap is used only when loadOffice is set.
     */
    @Override
    public void draw(Canvas canvas, TransformMatrix pageMatrix) {
        drawIt = true;
        boolean fromCache = true;
        Bitmap bitmap;
        if (loadOffice) {
            bitmap = getBitmap();
        } else {
            bitmap = null;
        }
        if (null == bitmap || bitmap.isRecycled()) {
            fromCache = false;
            bitmap = tmpBitmap;
            loadInBackground();
        }

        loadIconBitmap(getContext());
        Matrix matrix = getMatrix(pageMatrix);
        PaintFlagsDrawFilter setfil = null;
        setfil = new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        canvas.setDrawFilter(setfil);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        canvas.drawBitmap(bitmap, matrix, paint);
        if (!mPens.isEmpty()) {
            List<Pen> pens;
            pens = mPens.get(getPageIndex());
            // The clip is saved and restored so pen clipping does not carry over into later
            // drawing on the same canvas.
            canvas.save();
            RectF dstf = new RectF();
            Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            PanelUtils.rectToRectF(src, dstf,0f);
            matrix.mapRect(dstf);
            canvas.clipRect(dstf);
            for (Pen pen : pens) {
                pen.draw(canvas, pageMatrix);
            }
            try {
                canvas.restore();
            } catch (Exception ignore) {}
            // Icons are drawn only over a real page, not over the placeholder, and only when the
            // material is not selected and the icons are ready.
            if (fromCache && !isSelected() && mIconsDone) {
                drawIcons(canvas, dstf, paint);
            }
        }
        // The cached bitmap is handed to recycleIfUncached under the same key it was loaded from;
        // the placeholder is never passed there.
        if (fromCache) {
            Image.recycleIfUncached(bitmap, getCurBitmapPath());
        }
    }

    /**
     * Draws the same bitmap and icons as draw, but without pens and without starting a background
     * load when the page is missing.
     */
    @Override
    public void drawWithoutPens(Canvas canvas, TransformMatrix pageMatrix) {
        boolean fromCache = true;
        Bitmap bitmap = getBitmap();
        if (null == bitmap || bitmap.isRecycled()) {
            fromCache = false;
            bitmap = tmpBitmap;
        }
        loadIconBitmap(getContext());
        Matrix matrix = getMatrix(pageMatrix);
        PaintFlagsDrawFilter setfil = null;
        setfil = new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        canvas.setDrawFilter(setfil);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        canvas.drawBitmap(bitmap, matrix, paint);
        RectF dstf = new RectF();
        Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        PanelUtils.rectToRectF(src, dstf,0f);
        matrix.mapRect(dstf);
        if (fromCache && !isSelected() && mIconsDone) {
            drawIcons(canvas, dstf, paint);
        }
        if (fromCache) {
            Image.recycleIfUncached(bitmap, getCurBitmapPath());
        }
    }

    /**
     * Also removes this material's page entry from the Image cache.
     */
    @Override
    public void free() {
        super.free();
        String p = getCurBitmapPath();
        Image.removeCacheEntry(p);
    }

    @Override
    public Bitmap getBitmap() {
        String p = getCurBitmapPath();
        return Image.loadBitmap(p);
    }

    @Override
    public int getPageCount() {
        // Returns zero until a document has been obtained, which makes setPageIndex ignore every
        // index.
        return (mDocument == null ? 0 : mDocument.getParts());
    }

    @Override
    public int getPageIndex() {
        return mPageIndex;
    }

    /**
     * Renders a page and stores it in the Image cache under this material's key. It then remembers
     * the width for later page loads and starts caching further pages. Returns null without
     * touching the cache when rendering fails.
     */
    public Bitmap load(final int index, int width) {
        long ms = System.currentTimeMillis();
        Bitmap bitmap;
        XLog.dbg("load word, " + width);

        bitmap = loadPage(index, width, null);
        if(bitmap == null) {
            XLog.error("load Word failed");
            return null;
        }

        String p = getCurBitmapPath();
        Image.putBitmapCache(bitmap, p);
        Image.recycleIfUncached(bitmap, p);

        this.width = width;
        XLog.dbg("load Word done: " + (System.currentTimeMillis() - ms));
        loadPagesCache();
        return bitmap;
    }

    @Override
    public void loadInBackground() {
        if (loadingOffice) {
            return;
        }
        Utils.runInNewThread(o -> loadOfficeDocument(o));
    }

    /**
     * Renders one page of the document into a bitmap of the requested width. Page height is taken
     * as the total height divided by the part count. A landscape page keeps the width and scales
     * the height. A portrait page uses the width as its height and narrows the width, so a
     * 1000x1414 page at width 800 becomes 565x800.
     */
    public Bitmap loadPage(final int index, int width, Bitmap bitmap) {
        TileProvider provider = getTileProvider();
        if (provider == null) {
            TileProviderFactory.releaseProvider();
            return null;
        }
        int pageWidthPx = provider.getPageWidth();
        int pageHeightAllPx = provider.getPageHeight();
        mDocument = provider.getDocument();
        if (mDocument == null) {
            XLog.error("null document");
            return null;
        }

        int maxIndex = mDocument.getParts();
        int pageHeightPx = pageHeightAllPx/maxIndex;
        int tempHeight = 0;
        if (pageWidthPx > pageHeightPx) {
            tempHeight = (int) (width * ((double)pageHeightPx / pageWidthPx));
        } else {
            tempHeight = width;
            width = (int) (width * ((double)pageWidthPx / pageHeightPx));
        }
        // Four bytes per pixel, to match the ARGB_8888 bitmap that receives the pixels.
        ByteBuffer buffer = ByteBuffer.allocateDirect(width * tempHeight * 4);
        int docWidthPx = (int) mDocument.getDocumentWidth();
        int docHeightPx = (int) mDocument.getDocumentHeight()/maxIndex;
        // When the part count changes, the pen lists are rebuilt with one empty list per page,
        // discarding any existing strokes.
        if (mPens.size() != maxIndex) {
            for (List<Pen> pens: mPens) {
                pens.clear();
            }
            mPens.clear();
            for (int i = 0; i < maxIndex; ++i) {
                mPens.add(new ArrayList<>());
            }
        }
        if (mDocument != null) {
            // Paints this page's band of the full document, starting at index times one page
            // height in document units.
            mDocument.paintTile(buffer, width, tempHeight, 0, index * docHeightPx, docWidthPx, docHeightPx);
        }
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(width, tempHeight, Bitmap.Config.ARGB_8888);
        } else {
            // A reused bitmap is reconfigured to the new size instead of being allocated again.
            bitmap.reconfigure(width, tempHeight, Bitmap.Config.ARGB_8888);
        }
        if (null == bitmap) {
            return null;
        }
        XLog.dbg("word index = %d, max page = %d, (%d, %d)", index, maxIndex, bitmap.getWidth(), bitmap.getHeight());
        try {
            bitmap.copyPixelsFromBuffer(buffer);
        } catch (IllegalArgumentException ex) {
            XLog.error("width (" + width + ") and height (" + tempHeight + ") must not be 0! (ToDo: likely timing issue)");
        }
        buffer.clear();
        // The provider is released after every page, so each loadPage call fetches it afresh.
        TileProviderFactory.releaseProvider();
        return bitmap;
    }

    /**
     * Reads, in order: the base fields, a length-prefixed copy of the document file, a page count,
     * and for each page a pen count followed by that many pens.
     */
    @Override
    public boolean readObject(DataReader dataReader) throws IOException {
        byte[] bytes = new byte[4];
        int contentlength;
        int count;
        super.readObject(dataReader);

        long ms = System.currentTimeMillis();
        // The document bytes go to a new file under tmpDir named from the current time and a
        // random suffix below 1000.
        mFilePath = tmpDir + ms + "." + Math.abs(new Random(ms).nextInt() % 1000);
        File matFile = new File(mFilePath);
        matFile.getParentFile().mkdirs();

        FileOutputStream fs = new FileOutputStream(mFilePath);
        contentlength = Utils.readInputStreamInt(dataReader, bytes);

        byte []buffer = new byte[8192];
        // Copies in chunks of at most 8192 bytes and stops early if the reader returns no data,
        // which leaves a shorter file.
        while (contentlength > 0) {
            count  = (contentlength > buffer.length  ? buffer.length : contentlength);
            count = dataReader.read(buffer, 0 , count );
            if (count <= 0) {
                break;
            }
            contentlength -= count;
            fs.write(buffer, 0, count);
        }
        fs.flush();
        fs.close();

        contentlength = Utils.readInputStreamInt(dataReader, bytes);
        // Pen lists are replaced wholesale, and each stored pen is read back as a FunPen.
        mPens.clear();
        if (contentlength > 0) {
            PanelManager manager = getPanelManager();
            for(int i = 0; i < contentlength; ++i) {
                List<Pen> pens = new ArrayList<>();
                int subIndex = Utils.readInputStreamInt(dataReader, bytes);
                for(int j = 0; j < subIndex; ++j) {
                    FunPen pen = new FunPen(manager);
                    pen.readObject(dataReader);
                    pens.add(pen);
                }
                mPens.add(pens);
            }
        }

        return true;
    }

    /**
     * Ignores the call when there is no manager or the index is outside the page count. A page
     * already cached to a file is loaded from there; otherwise it is rendered while holding
     * mLoadSem. In both cases the page change is passed to the manager only when sync is set and
     * the manager is in a room.
     */
    @Override
    public void setPageIndex(int pageIndex, boolean sync) {
        PanelManager manager = getPanelManager();
        if (manager == null) {
            return;
        }
        if (pageIndex < 0 || pageIndex >= getPageCount()) {
            return;
        }
        String p = getCurBitmapPath();
        // The map size is treated as the number of pages cached from page 0; if the file yields no
        // bitmap, the call falls through to rendering.
        if (pageIndex < mImagePaths.size()) {
            Bitmap bitmap = BitmapUtils.getBitmapFromFile(mImagePaths.get(pageIndex));
            if (bitmap != null) {
                Image.removeCacheEntry(p);
                Image.putCacheEntry(bitmap, p, true);
                Image.recycleIfUncached(bitmap, p);
                setDocumentPage(pageIndex);
                if (sync && manager.isInRoom()) {
                    manager.sendOfficeSetPage(this, getPageIndex());
                }
                return;
            }
        }
        // Rendering holds the permit so it cannot overlap a caching batch; load also starts a new
        // batch, and that thread waits for this permit.
        try {
            mLoadSem.acquire();
            Bitmap bitmap = load(pageIndex, this.width);
            Image.recycleCachedBitmap(p);
            Image.putBitmapCache(bitmap, p);
            Image.recycleIfUncached(bitmap, p);
            if (bitmap != null) {
                setDocumentPage(pageIndex);
            }
            if (sync && manager.isInRoom()) {
                manager.sendOfficeSetPage(this, getPageIndex());
            }
        } catch (InterruptedException ex) {
        } finally {
            mLoadSem.release();
        }
    }

    /**
     * Writes the base fields, then the document file's length as reported by available() followed
     * by its bytes, then the page count and, for each page, its pen count and pens.
     */
    @Override
    public boolean writeObject(OutputSink outputSink) throws IOException {
        super.writeObject(outputSink);

        FileInputStream fis = new FileInputStream(mFilePath);
        int count;
        byte[] bytes = new byte[8192];
        int contentlength;
        contentlength = fis.available();
        Utils.writeToStream(contentlength, outputSink);

        int read;
        while (contentlength > 0) {
            read = fis.read(bytes);
            outputSink.write(bytes, 0, read);
            contentlength -= read;
        }

        fis.close();

        contentlength = mPens.size();
        Utils.writeToStream(contentlength, outputSink);
        XLog.dbg(" write pen: " + contentlength);
        if (contentlength > 0) {
            for(int i = 0; i < contentlength; ++i) {
                List<Pen> pens = mPens.get(i);
                count = (pens == null ? 0 : pens.size());
                Utils.writeToStream(count, outputSink);
                for(Pen pen : pens) {
                    pen.writeObject(outputSink);
                }
            }
        }

        return true;
    }
}
