/*
 * Represents a raster image placed on the drawing panel. Its pixels live in a file named by
 * imagePath, and its position comes from composing the inherited move and shape matrices with the
 * current view matrix. A process-wide static cache, shared by every instance, keeps a bounded list
 * of decoded bitmaps keyed by file path in memory. It also mirrors each one into a disk file under
 * tempImageDir, named by the MD5 of the path. Drawing loads through that cache, decodes very large
 * images on a worker thread, and recycles any bitmap that did not end up cached. Serialization
 * writes the image bytes inline, followed by width, height, a -1 marker and the move matrix;
 * reading reverses this into a new temp file, with a separate path for an older layout that stored
 * a file name instead.
 */
package com.obtenor.paint.drawable;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

import com.obtenor.paint.PaintView;
import com.obtenor.paint.PanelManager;
import com.obtenor.paint.TransformMatrix;
import com.obtenor.paint.stream.DataReader;
import com.obtenor.paint.stream.OutputSink;
import com.obtenor.paint.utils.BitmapUtils;
import com.obtenor.paint.utils.FileUtils;
import com.obtenor.paint.utils.PanelUtils;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class Image extends Material {

    /**
     * Directory for disk-cache files (MD5 of the image path plus ".bc") and for images read from a
     * stream; initCacheDir deletes its contents once per process.
     */
    public static final String tempImageDir = PanelManager.SD_DIR + "/note/tmpimage/";
    /**
     * Written after width and height by writeImageData; readObject reads it where it expects a
     * transform count, and since -1 fails the 0..5 check it reads the move matrix instead.
     */
    private static final int PIXEL_REF = -1;
    /**
     * Most bitmaps kept in the in-memory list; initCacheDir replaces the default of 8 with a value
     * scaled to the heap limit.
     */
    private static int maxCacheSize = 8;
    /**
     * Background decodes started by draw and not yet finished, counted across all instances;
     * drawDelayed uses it to tell the last one apart.
     */
    private static int pendingDrawCount;
    /**
     * Longest side, in pixels, allowed when the path constructor decodes a source file.
     */
    public static int maxImageSize = 2048;
    /**
     * 48x27 bitmap created by initCacheDir, used by the path constructor when the source cannot be
     * decoded.
     */
    private static Bitmap placeholderBitmap;
    /**
     * In-memory cache entries keyed by image path, shared by all instances; lookups, clears and
     * removals lock on this list.
     */
    private static List<CacheEntry> bitmapCache = new ArrayList<>();
    /**
     * Guards initCacheDir so the size calculation and directory wipe happen once.
     */
    private static boolean initialized = false;

    static {
        // Creates a .nomedia marker in the note directory so Android's media scanner skips it; a
        // failure to create it is ignored.
        File f = new File(PanelManager.NOTE_FILE_DIR + "/.nomedia");
        if (!f.exists()) {
            f.getParentFile().mkdirs();
            try {
                f.createNewFile();
            } catch (IOException e) {
            }
        }
        placeholderBitmap = null;
        // One-time cache setup at class load, which also replaces the null placeholder set just
        // above.
        initCacheDir();
        pendingDrawCount = 0;
    }

    /**
     * Not serialized; readObject and the constructors that take image data build an anti-aliased
     * Paint here, and it stays null otherwise, including when the path constructor returns early.
     */
    private transient Paint paint;

    /**
     * File holding this image's pixels: a resource PNG, a temp file, the source path, or null when
     * the path constructor found no source.
     */
    private String imagePath;

    /**
     * Untransformed pixel rectangle (0, 0, width, height) that the move, shape and view matrices
     * map onto the panel.
     */
    private Rect bounds = new Rect();

    /**
     * View matrix from the latest draw that deferred decoding; drawDelayed converts its clip
     * through it and clears it after the last pending decode.
     */
    private TransformMatrix pendingMatrix = null;

    /**
     * Set when draw queues a background decode for this image, so draws made while it decodes do
     * not queue another.
     */
    private boolean isDrawPending = false;

    /**
     * Pixel width; 0 means unknown, in which case getImageWidth falls back to the cached bitmap.
     */
    private int width = 0;

    private int height = 0;

    public Image() {
    }

    /**
     * Copies the image file's bytes to the sink behind a length prefix, falling back to a
     * createTempPath file when imagePath does not exist. Returns false when no file exists or any
     * exception is raised, which makes writeImageData encode the bitmap as PNG instead.
     */
    private boolean writeBitmapFileTo(OutputSink oos) {
        try {
            File file = new File(imagePath);
            if (!file.exists()) {
                file = new File(createTempPath());
            }
            int bufferSize = 8096;
            byte[] buffer = new byte[bufferSize];
            if (file.exists()) {
                FileInputStream fis = new FileInputStream(file);
                // The length prefix tells readObject how many bytes to copy into its temp file.
                Utils.writeToStream(fis.available(), oos);
                while (fis.available() > 0) {
                    int count = fis.read(buffer);
                    if (count > 0) {
                        oos.write(buffer, 0, count);
                    }
                }
                fis.close();
                return true;
            }

        } catch (Exception e) {
            XLog.error("writeImageFile", e);
        }
        return false;
    }

    /**
     * Linear search over a snapshot copy of the list, under the list's lock. Each hit increments
     * the entry's refCount, so every lookup counts as a use, including those made only to test
     * presence.
     */
    private static CacheEntry findCacheEntry(String key) {
        if (key != null && bitmapCache != null) {
            synchronized (bitmapCache) {
                for (CacheEntry entry : new ArrayList<>(bitmapCache)) {
                    if (entry != null && key.equals(entry.key)) {
                        entry.refCount++;
                        return entry;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Recycles a bitmap only when no cache entry exists for its key, so a bitmap the cache still
     * hands out is left alone; used after drawing and saving.
     */
    public static void recycleIfUncached(Bitmap bmp, String key) {
        if (findCacheEntry(key) == null && bmp != null && !bmp.isRecycled()) {
            bmp.recycle();
        }
    }

    /**
     * Recycles the cached bitmap but leaves the entry in the list, holding the recycled bitmap.
     */
    public static void recycleCachedBitmap(String key) {
        CacheEntry entry = findCacheEntry(key);
        if (entry != null && entry.bitmap != null && !entry.bitmap.isRecycled()) {
            entry.bitmap.recycle();
        }
    }

    /**
     * Recycles every cached bitmap and empties the list; the ".bc" files on disk remain.
     */
    public static void clearBitmapCache() {
        synchronized (bitmapCache) {
            for (CacheEntry entry : bitmapCache) {
                if (entry.bitmap != null && !entry.bitmap.isRecycled()) {
                    entry.bitmap.recycle();
                }
            }
            bitmapCache.clear();
        }
    }

    /**
     * Deletes both the disk-cache file and the memory entry for the key; returns true for any
     * non-null key, even if nothing was cached.
     */
    public static boolean removeCacheEntry(String key) {
        initCacheDir();
        if (key == null) {
            return false;
        }
        CacheEntry cacheEntry = findCacheEntry(key);
        try {
            String cacheName = tempImageDir + Utils.getMD5(key) + ".bc";
            File file = new File(cacheName);
            if (file.exists()) {
                file.delete();
            }
        } catch (NoSuchAlgorithmException e) {
        }
        if (cacheEntry != null) {
            Bitmap bmp = null;
            // The bitmap is detached inside the lock and recycled after it, so a caller still
            // holding the entry reads null rather than a bitmap about to be recycled.
            synchronized (bitmapCache) {
                if (cacheEntry.bitmap != null && !cacheEntry.bitmap.isRecycled()) {
                    bmp = cacheEntry.bitmap;
                    cacheEntry.bitmap = null;
                }
                bitmapCache.remove(cacheEntry);
            }
            if (bmp != null && !bmp.isRecycled()) {
                bmp.recycle();
            }
        }
        return true;
    }

    /**
     * Maps bitmap pixels to screen: first the move matrix, then the shape scale and offset, then
     * the view scale and the negated view offset. With an identity move, shape scale 0.5 and
     * offset (100, 50), and view scale 2 and offset (10, 0), pixel (200, 100) goes to (200, 100)
     * and then to (390, 200). Rotation is not included; callers add it around the rectangle's
     * centre.
     */
    private Matrix getMatrix(TransformMatrix viewMatrix) {
        float scaleX = viewMatrix.scaleX;
        float scaleY = viewMatrix.scaleY;
        Matrix extraMatrix = new Matrix();
        Matrix extraMatrix2 = new Matrix();
        extraMatrix2.postConcat(mMoveMatrix);
        extraMatrix.reset();
        extraMatrix.setTranslate(mShapeMatrix.offsetX, mShapeMatrix.offsetY);
        // preScale after setTranslate scales first and translates second, so the offset is not
        // multiplied by the scale.
        extraMatrix.preScale(mShapeMatrix.scaleX, mShapeMatrix.scaleY);

        extraMatrix2.postConcat(extraMatrix);

        extraMatrix.reset();
        extraMatrix.setTranslate(-viewMatrix.offsetX, -viewMatrix.offsetY);
        extraMatrix.preScale(scaleX, scaleY);

        extraMatrix2.postConcat(extraMatrix);
        return extraMatrix2;
    }

    /**
     * @return 新的Image资源名字
     */
    public static String newImagePath(String resPath) {
        // Builds resPath/image/ plus a new value from Utils.getUUID32() and .png; each call gives
        // a new name, so the previous file stays in place.
        return resPath + "/image/" + Utils.getUUID32() + ".png";
    }

    /**
     * Looks in memory first, then in the disk cache, then decodes the file itself. A bitmap from
     * either of the last two is added through putBitmapCache, which also writes it to the disk
     * cache. Returns null for a null path or when all three fail.
     */
    public static Bitmap loadBitmap(String imagePath) {
        initCacheDir();
        if (imagePath == null) {
            return null;
        }
        Bitmap bitmap = null;
        CacheEntry entry = findCacheEntry(imagePath);
        if (entry != null && entry.bitmap != null) {
            bitmap = entry.bitmap;
        } else {
            bitmap = restoreBitmapCache(imagePath);
            if (bitmap != null) {
                putBitmapCache(bitmap, imagePath);
            } else {
                bitmap = BitmapUtils.getBitmapFromFile(imagePath);
                if (bitmap != null) {
                    putBitmapCache(bitmap, imagePath);
                }
            }
        }
        return bitmap;
    }

    /**
     * Memory-only lookup that never reads disk; returns null when there is no entry, and an
     * entry's bitmap may itself be null or recycled.
     */
    public static Bitmap getCachedBitmap(String imagePath) {
        initCacheDir();
        if (imagePath == null) {
            return null;
        }
        Bitmap bitmap = null;
        CacheEntry entry = findCacheEntry(imagePath);
        if (entry != null) {
            bitmap = entry.bitmap;
        }
        return bitmap;
    }

    private String createTempPath() {
        // Name is "im_", the element id, an underscore and five characters of a new id (substring
        // 3..8), inside tempImageDir.
        return tempImageDir + "im_" + getId() + "_" + Utils.getUUID32().substring(3, 8);
    }

    /**
     * Same composition as getMatrix: move, then shape scale and offset, then view scale and
     * negated view offset, with no rotation.
     */
    private Matrix buildMatrix(TransformMatrix viewMatrix) {

        float scaleX = viewMatrix.scaleX;
        float scaleY = viewMatrix.scaleY;
        Matrix extraMatrix = new Matrix();
        Matrix extraMatrix2 = new Matrix();
        extraMatrix2.postConcat(mMoveMatrix);
        extraMatrix.reset();
        extraMatrix.setTranslate(mShapeMatrix.offsetX, mShapeMatrix.offsetY);
        extraMatrix.preScale(mShapeMatrix.scaleX, mShapeMatrix.scaleY);

        extraMatrix2.postConcat(extraMatrix);

        extraMatrix.reset();
        extraMatrix.setTranslate(-viewMatrix.offsetX, -viewMatrix.offsetY);
        extraMatrix.preScale(scaleX, scaleY);
        extraMatrix2.postConcat(extraMatrix);

        return extraMatrix2;

    }

    /**
     * Sizes the in-memory cache from the heap limit as (max heap in MB - 130) / 10, with a minimum
     * of 8. A 512 MB heap gives 38.2, stored as 38; a 192 MB heap gives 6.2, which is raised to 8.
     * Then deletes the files in tempImageDir, so disk-cache files from an earlier run are removed.
     */
    static void initCacheDir() {
        if (initialized) {
            return;
        }
        placeholderBitmap = Bitmap.createBitmap(48, 27, Bitmap.Config.ARGB_8888);
        Runtime run = Runtime.getRuntime();
        long byteUsable = run.maxMemory();
        int capacity = (int) (((float) (1.0 * byteUsable / (1024 * 1024)) - 130) / 10);
        if (capacity < 8) {
            capacity = 8;
        }
        maxCacheSize = capacity;
        File dir = new File(tempImageDir);
        // listFiles is only called once the directory is known to be readable and writable.
        if (dir.canRead() && dir.canWrite() && dir.exists()) {
            File[] sub = dir.listFiles();
            for (File file : sub) {
                file.delete();
            }
        }
        initialized = true;
    }

    /**
     * Runs on the worker thread queued by draw. It decodes the full-size image as mutable, caches
     * it and decrements pendingDrawCount. If other decodes remain, it draws this bitmap into the
     * given canvas and requests a screen update for its rectangle; the last one to finish instead
     * clears pendingMatrix and asks for a full redraw. With two pending, the first to finish sees
     * 1 and draws locally, and the second sees 0 and redraws everything.
     */
    private void drawDelayed(final TransformMatrix viewMatrix, final Canvas canvas, Object arg) throws Exception{
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = 1;
        opts.inJustDecodeBounds = false;
        opts.inMutable = true;
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath, opts);
        putBitmapCache(bitmap, imagePath);
        PanelManager manager = getPanelManager();
        int remaining = --pendingDrawCount;
        if (manager != null) {
            if (remaining > 0) {
                // The clip is converted with the view matrix saved at deferral time, while the
                // bitmap is drawn with the matrix this call was given.
                Rect clip = rect();
                manager.rectToScreenPos(clip, pendingMatrix);
                if (bitmap != null && !bitmap.isRecycled()) {
                    Matrix viewMatrix2 = getMatrix(viewMatrix);
                    Rect actualRect = rect();
                    getPanelManager().rectToScreenPos(actualRect, viewMatrix);
                    float angle = getAndroidRotationAngle();
                    viewMatrix2.postRotate(angle, actualRect.left + actualRect.width() / 2, actualRect.top + actualRect.height() / 2);
                    canvas.drawBitmap(bitmap, viewMatrix2, paint);
                }
                manager.drawScreen(clip);
            } else {
                pendingMatrix = null;
                manager.reDraw();
                manager.drawScreenDelay(10);
            }
        }
        // Keeps the bitmap if putBitmapCache stored it in memory; otherwise it is recycled.
        recycleIfUncached(bitmap, imagePath);
    }

    /**
     * Reads the disk-cache file named by the MD5 of the path; any failure is logged and yields
     * null.
     */
    public static Bitmap restoreBitmapCache(String imagePath) {
        Bitmap bitmap = null;
        try {
            String cacheName = tempImageDir + Utils.getMD5(imagePath) + ".bc";
            bitmap = BitmapUtils.restoreBitmapFromCache(cacheName);
        } catch (NoSuchAlgorithmException | IOException e) {
            XLog.error("save bitmap to cache", e);
        }
        return bitmap;
    }

    private static void saveBitmapCache(final Bitmap bitmap, final String imagePath) {
        try {
            String cacheName = tempImageDir + Utils.getMD5(imagePath) + ".bc";
            BitmapUtils.saveBitmapToCache(bitmap, cacheName);
        } catch (NoSuchAlgorithmException | IOException e) {
            XLog.error("save bitmap to cache", e);
        }
    }

    /**
     * Non-forcing add: when the memory list is full and a disk-cache file for the path already
     * exists, nothing is written.
     */
    public static void putBitmapCache(final Bitmap bitmap, final String imagePath) {
        putCacheEntry(bitmap, imagePath, false);
    }

    /**
     * If an entry exists, this only swaps in a non-null bitmap. Otherwise, below maxCacheSize the
     * bitmap is added to memory and saved to disk; at or above it, the bitmap is only saved to
     * disk, and not at all when replace is false and a disk file already exists. The
     * findCacheEntry call also raises an existing entry's refCount.
     */
    public static void putCacheEntry(final Bitmap bitmap, final String imagePath, boolean replace) {
        initCacheDir();
        CacheEntry cacheEntry = findCacheEntry(imagePath);
        if (cacheEntry != null) {
            if (bitmap != null) {
                cacheEntry.bitmap = bitmap;
            }
            return;
        }

        if (bitmapCache.size() >= maxCacheSize) {
            if (!replace) {
                try {
                    String cacheName = tempImageDir + Utils.getMD5(imagePath) + ".bc";
                    if (new File(cacheName).exists()) {
                        return;
                    }
                } catch (NoSuchAlgorithmException e) {
                }
            }
            saveBitmapCache(bitmap, imagePath);
        } else {
            bitmapCache.add(new CacheEntry(imagePath, bitmap));
            saveBitmapCache(bitmap, imagePath);
        }
    }

    public static void reserved(int data2) {
    }

    /**
     * Writes the base fields, then a length-prefixed image (the file's raw bytes, or a PNG
     * encoding when the file cannot be copied), then width and height. With no usable bitmap it
     * writes a single 0 instead. The -1 marker and the move matrix follow in both cases, which is
     * the layout readObject expects.
     */
    public boolean writeImageData(OutputSink oos) throws IOException {
        long time1 = System.currentTimeMillis();
        super.writeObject(oos);
        Datas datas = new Datas();
        Bitmap bmp = loadBitmap(getImagePath());
        if (bmp == null || bmp.isRecycled()) {
            // Second attempt decodes straight from the file, bypassing the cache, when the cached
            // bitmap is missing or recycled.
            bmp = BitmapUtils.getBitmapFromFile(getImagePath());
        }
        if (bmp != null && !bmp.isRecycled()) {
            datas.width = bmp.getWidth();
            datas.height = bmp.getHeight();
            if (!writeBitmapFileTo(oos)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                try {
                    oos.write(Utils.intToByteArray(out.size()));
                    out.writeTo(oos.asOutputStream());
                } catch (Exception e) {
                    oos.write(0);
                }
            }
            // Width and height were copied into datas before this, because the bitmap may be
            // recycled here.
            recycleIfUncached(bmp, getImagePath());
            oos.write(Utils.intToByteArray(datas.width));
            oos.write(Utils.intToByteArray(datas.height));
        } else {
            oos.write(Utils.intToByteArray(0));
        }
        oos.write(Utils.intToByteArray(PIXEL_REF));
        saveMoveMatrix(oos);
        return true;
    }

    /**
     * Saves the bitmap as a new PNG under the resource directory, then adopts its size and path
     * and drops the old path's cache entry. If the write fails, nothing about this image changes.
     */
    public void setBitmap(Bitmap bmp) {
        String newPath = newImagePath(getResPath());
        try {
            BitmapUtils.saveBitmapToPngFile(bmp, newPath);
            width = bmp.getWidth();
            height = bmp.getHeight();
            bounds.set(0, 0, width, height);
            removeCacheEntry(imagePath);
            this.imagePath = newPath;
        } catch (IOException e1) {
            XLog.error("convert bimtap", e1);
        }
    }

    /**
     * Adopts another image file. It copies the file to a new resource path when the current file
     * is missing or lives in a different directory; otherwise it uses the given path directly.
     * Returns false when the source is missing, cannot be decoded or cannot be copied. On success
     * it drops the old path's cache entry and takes the size from the decoded bitmap.
     */
    public boolean replaceImageFile(String imagePath) {
        File srcFile = new File(imagePath);
        if (!srcFile.exists()) {
            return false;
        }
        Bitmap bmp = BitmapUtils.getBitmapFromFile(imagePath);
        if (bmp == null) {
            return false;
        }
        File oldFile = new File(this.imagePath);
        if (!oldFile.exists() || !srcFile.getParent().equals(oldFile.getParent())) {
            String newPath = newImagePath(getResPath());
            try {
                FileUtils.copyFile(srcFile, new File(newPath));
                this.imagePath = newPath;
            } catch (IOException e1) {
                XLog.error("convertBitmap", e1);
                return false;
            }
        } else {
            this.imagePath = imagePath;
        }
        removeCacheEntry(oldFile.getAbsolutePath());
        width = bmp.getWidth();
        height = bmp.getHeight();
        bounds.set(0, 0, width, height);
        return true;
    }

    /**
     * Draws through the cache. When nothing is cached and immediate drawing is off, images wider
     * or taller than 1536 pixels are decoded on a worker thread and this call returns without
     * drawing; smaller ones are decoded here and cached. The bitmap is drawn with getMatrix plus a
     * rotation about the centre of the element's screen rectangle, then recycled unless cached.
     */
    @Override
    public void draw(final Canvas canvas, final TransformMatrix viewMatrix) {
        Bitmap bitmap = loadBitmap(imagePath);
        long time0 = Utils.currentTime();
        if (bitmap == null && !isDrawImmediate()) {
            if (width > 1536 || height > 1536) {
                this.pendingMatrix = viewMatrix;
                // Only one background decode per image is queued; later draws only update
                // pendingMatrix.
                if (isDrawPending) {
                    return;
                }
                ++pendingDrawCount;
                isDrawPending = true;
                Utils.runInNewThread(arg -> {
                    drawDelayed(viewMatrix, canvas, arg);
                });
                return;
            } else {
                bitmap = BitmapFactory.decodeFile(imagePath);
                if (bitmap != null) {
                    putBitmapCache(bitmap, imagePath);
                }
            }
        }
        if (bitmap == null) {
            // Reached when immediate drawing is on or the decode above failed; a bitmap decoded
            // here is not added to the cache, so it is recycled after drawing.
            bitmap = BitmapFactory.decodeFile(imagePath);
        }
        if (getPanelManager() != null) {
            Matrix viewMatrix2 = getMatrix(viewMatrix);
            Rect actualRect = rect();
            getPanelManager().rectToScreenPos(actualRect, viewMatrix);
            float angle = getAndroidRotationAngle();
            // Rotating after the full mapping, about the screen rectangle's centre, turns the
            // image in place on screen.
            viewMatrix2.postRotate(angle, actualRect.left + actualRect.width() / 2, actualRect.top + actualRect.height() / 2);
            if (bitmap != null) {
                canvas.drawBitmap(bitmap, viewMatrix2, paint);
            }
        }
        recycleIfUncached(bitmap, imagePath);
    }

    /**
     * Also drops the memory and disk-cache copies; the image file itself is left in place.
     */
    @Override
    public void free() {
        super.free();
        removeCacheEntry(this.imagePath);
    }

    /**
     * Integer form of getActualRectF, produced by PanelUtils.rectFtoRect.
     */
    public Rect getActualRect() {
        Rect outerRect = new Rect();
        RectF boundsRect = getActualRectF();
        return PanelUtils.rectFtoRect(boundsRect, outerRect, 2);
    }

    /**
     * Maps bounds through the move and shape matrices only, giving the unrotated rectangle in
     * panel coordinates. For example, bounds of 400x300 with an identity move, scale 0.5 and
     * offset (100, 50) give (100, 50, 300, 200).
     */
    public RectF getActualRectF() {
        RectF outerRect = new RectF();
        Matrix matrix = new Matrix();
        Matrix extraMatrix = new Matrix();
        matrix.postConcat(mMoveMatrix);
        extraMatrix.reset();
        extraMatrix.setTranslate(mShapeMatrix.offsetX, mShapeMatrix.offsetY);
        extraMatrix.preScale(mShapeMatrix.scaleX, mShapeMatrix.scaleY);
        matrix.postConcat(extraMatrix);
        PanelUtils.rectToRectF(new Rect(bounds), outerRect, 0);
        matrix.mapRect(outerRect);
        return outerRect;
    }

    /**
     * Memory cache only; returns null when the bitmap is not currently cached.
     */
    public Bitmap getBitmap() {
        return getCachedBitmap(getImagePath());
    }

    /**
     * When rotated, tests the point against the four rotated corners, built with a new default
     * view matrix; any exception counts as a miss. When unrotated, it uses the integer rect, so x
     * and y are truncated toward zero first.
     */
    @Override
    public boolean inMaterial(final float x, final float y) {
        boolean res;
        if (getAngle() != 0) {
            try {
                PointF point = new PointF(x, y);
                TransformMatrix temp = new TransformMatrix();
                List<PointF> cornerPoints = getCornerPoints(temp);
                res = PanelUtils.isPointInPolygon(point, cornerPoints);
            } catch (Exception e) {
                res = false;
            }
        } else {
            Rect rect = rect();
            res = rect.contains((int) x, (int) y);
        }
        return res;
    }

    @Override
    public boolean intersect(final Rect refRect) {
        Rect rect = getActualRect();
        return PanelUtils.isRectImpact(refRect, rect);
    }

    @Override
    public boolean intersectRegion(Region selectedRegion) {
        return false;
    }

    /**
     * Reports whether the segment crosses an edge of the image outline. Unrotated, the four edges
     * of getActualRectF are tested. Rotated, each corner is turned about the rectangle's centre,
     * and the left, top, right and bottom edges are rebuilt from the turned points.
     */
    @Override
    public boolean isCross(final float x1, final float y1, final float x2, final float y2) {
        boolean res = false;
        if (getAngle() == 0) {
            RectF rectFf = getActualRectF();
            res = PanelUtils.isIntersectLine(x1, y1, x2, y2, rectFf.left, rectFf.top, rectFf.left, rectFf.bottom)
                    || PanelUtils.isIntersectLine(x1, y1, x2, y2, rectFf.left, rectFf.top, rectFf.right, rectFf.top)
                    || PanelUtils.isIntersectLine(x1, y1, x2, y2, rectFf.right, rectFf.top, rectFf.right, rectFf.bottom)
                    || PanelUtils.isIntersectLine(x1, y1, x2, y2, rectFf.left, rectFf.bottom, rectFf.right, rectFf.bottom);
        } else {
            TransformMatrix viewMatrix = new TransformMatrix();
            Matrix matrix = buildMatrix(viewMatrix);
            Rect rect2 = new Rect(bounds);
            RectF rectF = new RectF();
            PanelUtils.rectToRectF(rect2, rectF, 0);
            matrix.mapRect(rectF);

            Matrix p = new Matrix();
            float angle = getAndroidRotationAngle();
            p.postRotate(angle, rectF.left + rectF.width() / 2, rectF.top + rectF.height() / 2);

            RectF rect = new RectF();
            float[] p1 = new float[2];
            float[] p2 = new float[2];
            float[] p3 = new float[2];
            float[] p4 = new float[2];
            p1[0] = rectF.left;
            p1[1] = rectF.top;
            p.mapPoints(p1);
            p2[0] = rectF.right;
            p2[1] = rectF.bottom;
            p.mapPoints(p2);
            p3[0] = rectF.right;
            p3[1] = rectF.top;
            p.mapPoints(p3);
            p4[0] = rectF.left;
            p4[1] = rectF.bottom;
            p.mapPoints(p4);

            res = PanelUtils.isIntersectLine(x1, y1, x2, y2, p1[0], p1[1], p4[0], p4[1])
                    || PanelUtils.isIntersectLine(x1, y1, x2, y2, p1[0], p1[1], p3[0], p3[1])
                    || PanelUtils.isIntersectLine(x1, y1, x2, y2, p3[0], p3[1], p2[0], p2[1])
                    || PanelUtils.isIntersectLine(x1, y1, x2, y2, p4[0], p4[1], p2[0], p2[1]);
        }
        return res;
    }

    @Override
    public boolean isInRegion(final PanelManager manager, final Region region) {
        Rect regionRect = manager.rectToScreenPos(getActualRect());
        return PanelUtils.regionContainsRect(region, regionRect);
    }

    public String getImagePath() {
        return this.imagePath;
    }

    /**
     * Uses the stored height first; when that is 0, the cached bitmap's height; otherwise 0.
     */
    public int getImageHeight() {
        if (height != 0) {
            return height;
        }
        Bitmap imageBmp = getCachedBitmap(this.imagePath);
        if (imageBmp != null && !imageBmp.isRecycled()) {
            return imageBmp.getHeight();
        }
        return 0;
    }

    /**
     * Copies the file into newResPath/image under a new name and only then switches the resource
     * path and imagePath; the old file is kept. Returns false when the current file is missing or
     * the copy throws.
     */
    @Override
    public boolean moveResPath(final String newResPath) {
        File file = new File(this.imagePath);
        if (!file.exists()) {
            return false;
        }
        try {
            String newPath = newImagePath(newResPath);
            File newFile = new File(newPath);
            newFile.getParentFile().mkdirs();
            FileUtils.copyFile(file, newFile);
            setResPath(newResPath);
            this.imagePath = newPath;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public List<PointF> getCornerPoints(TransformMatrix viewMatrix) {
        return getCornerPointsAt(viewMatrix, 0);
    }

    /**
     * Maps bounds with buildMatrix, then turns each corner about the mapped rectangle's centre by
     * the element's rotation. The list runs top-left, top-right, bottom-right, bottom-left (before
     * rotation), so consecutive points form the outline's edges.
     */
    public List<PointF> getCornerPointsAt(TransformMatrix viewMatrix, int angle) {
        Matrix matrix = buildMatrix(viewMatrix);
        Rect rect2 = new Rect(bounds);
        RectF rectF = new RectF();
        PanelUtils.rectToRectF(rect2, rectF, 0);
        matrix.mapRect(rectF);

        Matrix p = new Matrix();

        p.postRotate(getAndroidRotationAngle(), rectF.left + rectF.width() / 2, rectF.top + rectF.height() / 2);

        float[] p1 = new float[2];
        float[] p2 = new float[2];
        float[] p3 = new float[2];
        float[] p4 = new float[2];
        p1[0] = rectF.left;
        p1[1] = rectF.top;
        p.mapPoints(p1);
        p2[0] = rectF.right;
        p2[1] = rectF.bottom;
        p.mapPoints(p2);
        p3[0] = rectF.right;
        p3[1] = rectF.top;
        p.mapPoints(p3);
        p4[0] = rectF.left;
        p4[1] = rectF.bottom;
        p.mapPoints(p4);

        List<PointF> pointFS = new ArrayList<>();
        pointFS.add(new PointF(p1[0], p1[1]));
        pointFS.add(new PointF(p3[0], p3[1]));
        pointFS.add(new PointF(p2[0], p2[1]));
        pointFS.add(new PointF(p4[0], p4[1]));

        return pointFS;
    }

    /**
     * Same fallback order as getImageHeight: stored width, then cached bitmap, then 0.
     */
    public int getImageWidth() {
        if (width != 0) {
            return width;
        }
        Bitmap imageBmp = getCachedBitmap(this.imagePath);
        if (imageBmp != null && !imageBmp.isRecycled()) {
            return imageBmp.getWidth();
        }
        return 0;
    }

    /**
     * Reads the layout written by writeImageData. A first int of 1 marks the older layout, handled
     * by readLegacyImage. A positive size copies that many bytes into a new temp file and then
     * reads width and height; 0 skips image data. The next int, when 0 to 5, counts shape matrices
     * to read; any other value, including the -1 from writeImageData, makes it read the move
     * matrix instead.
     */
    @Override
    public boolean readObject(final DataReader ois) throws IOException {
        super.readObject(ois);
        byte[] buf = new byte[4];
        Datas datas = new Datas();

        int imageSize = Utils.readInputStreamInt(ois, buf);
        if (imageSize == 1) {
            return readLegacyImage(ois);
        }
        if (imageSize > 0) {
            imagePath = createTempPath();
            File file = new File(this.imagePath);
            if (file.exists()) {
                file.delete();
            }
            try {
                file.getParentFile().mkdirs();
                file.createNewFile();
            } catch (Exception e) {
            }
            OutputStream os = new FileOutputStream(this.imagePath);
            byte[] buffer = new byte[8192];
            int bufferSize = imageSize;
            while (bufferSize > 0) {
                // Reads at most a buffer's worth or the bytes still owed; end of stream stops the
                // copy before imageSize bytes have been written.
                int len = ois.read(buffer, 0, bufferSize > buffer.length ? buffer.length : bufferSize);
                if (len <= 0) {
                    break;
                }
                bufferSize -= len;
                os.write(buffer, 0, len);
            }
            os.flush();
            os.close();
            datas.width = Utils.readInputStreamInt(ois, buf);
            datas.height = Utils.readInputStreamInt(ois, buf);
            this.width = datas.width;
            this.height = datas.height;
            bounds.set(0, 0, width, height);
        }
        paint = new Paint();
        paint.setAntiAlias(true);

        int count = Utils.readInputStreamInt(ois, buf);
        if (count > -1 && count <= 5) {
            for (int i = 0; i < count; i++) {
                TransformMatrix matrix = new TransformMatrix();
                try {
                    matrix.readObject(ois);
                } catch (Exception e) {
                    // A matrix that fails to read ends the loop; the ones read before it are kept.
                    break;
                }
                mShapeMatrixs.add(matrix);
            }
            resetMoveMatrix();
        } else {
            setMoveMatrix(ois);
        }
        setColorable(false);
        return true;
    }

    @Override
    public boolean writeObject(OutputSink oos) throws IOException {
        return writeImageData(oos);
    }

    /**
     * Unrotated, returns the actual rectangle; rotated, returns the axis-aligned box around that
     * rectangle turned about its centre. A 200x100 rectangle at 90 degrees becomes 100x200 around
     * the same centre.
     */
    @Override
    public Rect rect() {
        if (getAngle() == 0) {
            return getActualRect();
        }

        RectF f = getActualRectF();
        Matrix matrix = new Matrix();
        matrix.postRotate(getAndroidRotationAngle(), f.centerX(), f.centerY());
        matrix.mapRect(f);
        return PanelUtils.rectF2Rect(f);
    }

    public boolean hasBitmapCached() {
        return getCachedBitmap(imagePath) != null;
    }

    @Override
    public void transform(TransformMatrix matrix) {
        // Replaces the shape matrix with a copy of the given one rather than composing with it.
        mShapeMatrix.copyFrom(matrix);
    }

    @Override
    public void transform(Matrix matrix) {
    }

    @Override
    public boolean isImageType() {
        return true;
    }

    /**
     * Older layout: the stream holds a file name relative to the resource directory instead of the
     * image bytes. If that file is missing or lies outside the directory, only the last folder and
     * the file name are kept, so "a/b/image/x.png" becomes resPath/image/x.png. If the result
     * still lies outside, reading fails with an IOException. Non-positive stored sizes are
     * replaced by decoding just the file's bounds.
     */
    public boolean readLegacyImage(final DataReader ois) throws IOException {
        byte[] buf = new byte[4];
        Datas datas = new Datas();

        imagePath = Utils.readInputStreamString(ois);
        imagePath = getResPath() + "/" + imagePath;

        File file = new File(imagePath);
        if (!file.exists() || !isInResPath(imagePath)) {
            String dirPath = FileUtils.getParentPath(imagePath);
            String dirName = FileUtils.getFileName(dirPath);
            String fileName = FileUtils.getFileName(imagePath);
            imagePath = getResPath() + "/" + dirName + "/" + fileName;
        }
        if (!isInResPath(imagePath)) {
            throw new IOException("image path outside resource dir");
        }

        datas.width = Utils.readInputStreamInt(ois, buf);
        datas.height = Utils.readInputStreamInt(ois, buf);

        if ((datas.width <= 0 || datas.height <= 0)) {
            File imageFile = new File(imagePath);
            if (imageFile.exists()) {
                final BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                // inJustDecodeBounds fills outWidth and outHeight without allocating pixels.
                BitmapFactory.decodeFile(imagePath, options);
                datas.width = options.outWidth;
                datas.height = options.outHeight;
            }
        }
        width = datas.width;
        height = datas.height;
        bounds.set(0, 0, width, height);
        // Reads and discards one int before the move matrix.
        Utils.readInputStreamInt(ois, buf);
        setMoveMatrix(ois);
        setColorable(false);
        return true;
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links, against the resource
     * directory plus a trailing separator, so "/res2/x" does not pass for a base of "/res". Any
     * IOException counts as outside.
     */
    private boolean isInResPath(String path) {
        try {
            String base = new File(String.valueOf(getResPath())).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Imports an image file. It decodes the file capped at maxImageSize per side, or uses the
     * placeholder, saves it to a new resource path or to the source path, and caches it. It then
     * scales the image uniformly to fit maxWidth and maxHeight, where 0 means no limit, and places
     * it at left, top. A 2000x1000 image with both limits at 800 gets factors 0.4 and 0.8; the
     * smaller, 0.4, is used on both axes, giving 800x400. If the source file is missing, it
     * returns with no path, size or paint.
     */
    public Image(final PanelManager manager, final String resPath, final String imagePath,
                 float left, float top, float maxWidth, float maxHeight) {
        super(manager);
        mManager = new WeakReference<>(manager);
        File file = new File(imagePath);
        this.setResPath(resPath);
        if (!file.exists()) {
            return;
        }
        if (getResPath() != null && !getResPath().isEmpty()) {
            this.imagePath = newImagePath(getResPath());
        } else {
            this.imagePath = imagePath;
        }
        Bitmap originBmp = null;
        try {
            Float scale = 1.0f;
            originBmp = BitmapUtils.getBitmapFromFile(imagePath, maxImageSize, maxImageSize, scale);
            if (originBmp == null) {
                originBmp = placeholderBitmap;
            }
            this.width = originBmp.getWidth();
            this.height = originBmp.getHeight();
            // With no resource path, this writes the decoded, possibly downscaled bitmap over the
            // source file itself.
            BitmapUtils.saveBitmapToFile(originBmp, this.imagePath);
            putBitmapCache(originBmp, this.imagePath);
            bounds.set(0, 0, width, height);
        } catch (IOException e1) {
            XLog.error("save bitmap to tmp file");
        } catch (OutOfMemoryError e) {
            originBmp = null;
            XLog.error("Create Image Failed: " + Utils.getStackTrace(e));
        }
        paint = new Paint();
        paint.setAntiAlias(true);
        if (originBmp != null) {
            TransformMatrix viewMatrix = new TransformMatrix();
            int bmpWidth = originBmp.getWidth();
            int bmpHeight = originBmp.getHeight();
            if (maxWidth != 0 && maxWidth < bmpWidth) {
                viewMatrix.scaleX = maxWidth / bmpWidth;
            }
            if (maxHeight != 0 && maxHeight < bmpHeight) {
                viewMatrix.scaleY = maxHeight / bmpHeight;
            }
            // Both axes take the smaller factor, so the aspect ratio is kept.
            if (viewMatrix.scaleX < viewMatrix.scaleY) {
                viewMatrix.scaleY = viewMatrix.scaleX;
            } else {
                viewMatrix.scaleX = viewMatrix.scaleY;
            }
            // These raw values stay as the offset unless the device is a pad; the 20-pixel
            // defaults below take effect only through the pad branch.
            viewMatrix.offsetX = left;
            viewMatrix.offsetY = top;
            if (manager.isFixedPageMode()) {
                RectF clipRect = manager.getClipRect();
                if (left <= 0) {
                    left = clipRect.left + 20;
                }
                if (top <= 0) {
                    top = 20;
                }
            } else {
                if (left <= 0) {
                    left = 20;
                }
                if (top <= 0) {
                    top = 20;
                }
            }
            // On pads, the possibly adjusted screen position is converted to image coordinates by
            // the manager.
            if (PaintView.isPad()) {
                if (manager.isFixedPageMode()) {
                    viewMatrix.offsetX = manager.toImagePosX(left);
                    viewMatrix.offsetY = manager.toImagePosY(top);
                } else {
                    viewMatrix.offsetX = manager.toImagePosX(left);
                    viewMatrix.offsetY = manager.toImagePosY(top);
                }
            }
            doTransform(viewMatrix);
        }
        resetMoveMatrix();
        setColorable(false);
    }

    /**
     * Places an in-memory bitmap, scaled uniformly to fit three quarters of the panel, or of the
     * current fixed page in fixed-page mode. It then saves the bitmap under the resource
     * directory, or as a temp file named by the current time, and caches it. For a 1200x1600 page
     * the limits are 900x1200, so an 1800x2400 bitmap gets 0.5 on both axes. A null bitmap leaves
     * no path or size set.
     */
    public Image(final PanelManager manager, final String resPath, Bitmap bitmap, float left, float top) {
        super(manager);
        mManager = new WeakReference<>(manager);
        this.setResPath(resPath);
        paint = new Paint();
        paint.setAntiAlias(true);
        if (bitmap != null) {
            width = bitmap.getWidth();
            height = bitmap.getHeight();
            bounds.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
            TransformMatrix viewMatrix = new TransformMatrix();
            viewMatrix.offsetX = left;
            viewMatrix.offsetY = top;
            int bmpWidth = bitmap.getWidth();
            int bmpHeight = bitmap.getHeight();
            float limitWidth = manager.getWidth() / 4 * 3;
            float limitHeight = manager.getHeight() / 4 * 3;
            if (manager.isFixedPageMode()) {
                limitWidth = manager.getFixedPageWidth(manager.getPdfRenderer(), manager.getCurrentPage()) / 4.0F * 3.0F;
                limitHeight = manager.getFixedPageHeight(manager.getPdfRenderer(), manager.getCurrentPage()) / 4.0F * 3.0F;
            }
            if (limitWidth != 0 && limitWidth < bmpWidth) {
                viewMatrix.scaleX = limitWidth / bmpWidth;
            }
            if (limitHeight != 0 && limitHeight < bmpHeight) {
                viewMatrix.scaleY = limitHeight / bmpHeight;
            }
            if (viewMatrix.scaleX < viewMatrix.scaleY) {
                viewMatrix.scaleY = viewMatrix.scaleX;
            } else {
                viewMatrix.scaleX = viewMatrix.scaleY;
            }
            if (PaintView.isPad()) {
                if (manager.isFixedPageMode()) {
                    RectF clipRect = manager.getClipRect();
                    // Non-positive positions default to 20 pixels inside the clip rectangle, or to
                    // 20 when the clip starts at 0 or less.
                    if (left <= 0) {
                        left = clipRect.left > 0 ? clipRect.left + 20 : 20;
                    }
                    if (top <= 0) {
                        top = clipRect.top > 0 ? clipRect.top + 20 : 20;
                    }
                    viewMatrix.offsetX = manager.toImagePosX(left);
                    viewMatrix.offsetY = manager.toImagePosY(top);
                } else {
                    viewMatrix.offsetX = manager.toImagePosX(left);
                    viewMatrix.offsetY = manager.toImagePosY(top);
                }
            }
            doTransform(viewMatrix);
            resetMoveMatrix();

            if (getResPath() != null && !getResPath().isEmpty()) {
                this.imagePath = newImagePath(getResPath());
            } else {
                this.imagePath = tempImageDir + System.currentTimeMillis();
            }
            try {
                BitmapUtils.saveBitmapToFile(bitmap, this.imagePath);
                putBitmapCache(bitmap, this.imagePath);
            } catch (IOException e) {
                XLog.error("save bitmap to tmp file");
            }
        }
        setColorable(false);
    }

    public Image(final PanelManager manager) {
        super(manager);
        setColorable(false);
    }

    /**
     * Holder for width and height while reading or writing.
     */
    public static class Datas implements Serializable {
        public int width;
        public int height;

        public Datas() {
            new ArrayList<>();
        }
    }

    /**
     * One memory-cache slot: the image path as key, its decoded bitmap (set to null on removal),
     * and how many times findCacheEntry has returned it.
     */
    static class CacheEntry {

        Bitmap bitmap = null;
        String key = null;
        int refCount = 0;

        public CacheEntry(String key, Bitmap bitmap) {
            this.key = key;
            this.bitmap = bitmap;
        }

    }

}
